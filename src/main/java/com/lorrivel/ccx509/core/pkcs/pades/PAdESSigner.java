/*
 * Supplies PDFBox with the bytes to write into a PDF signature field, in one of two modes fixed at
 * construction. A signer built from PAdES options turns them into CMS signature options once and,
 * in sign, has the context's signed document produce an encoded CMS signature over the streamed
 * content. A timestamper built from request options hashes the stream instead and asks a timestamp
 * authority for a DER-encoded token. The creatingTimestamp flag picks the branch in sign, and the
 * fields that belong to the other mode stay null.
 */
package com.lorrivel.ccx509.core.pkcs.pades;

import com.lorrivel.ccx509.CCX509Context;
import com.lorrivel.ccx509.CCX509Exception;
import com.lorrivel.ccx509.CCX509TimeStampException;
import com.lorrivel.ccx509.KeyType;
import com.lorrivel.ccx509.SignatureCreateOptions;
import com.lorrivel.ccx509.SignatureLevel;
import com.lorrivel.ccx509.SignedDocument;
import com.lorrivel.ccx509.TimestampRequestOptions;
import com.lorrivel.ccx509.core.X509Manager;
import com.lorrivel.ccx509.core.certs.CCX509Certificate;
import com.lorrivel.ccx509.core.crypto.CryptoConfig;
import com.lorrivel.ccx509.core.crypto.digests.DigestFactory;
import com.lorrivel.ccx509.core.crypto.digests.DigestUtils;
import com.lorrivel.ccx509.core.crypto.digests.Hash;
import com.lorrivel.ccx509.core.tsa.TimestampImpl;
import com.lorrivel.ccx509.pades.PAdESSignatureCreateOptions;

import java.io.IOException;
import java.io.InputStream;
import java.util.Objects;

import org.apache.pdfbox.pdmodel.interactive.digitalsignature.SignatureInterface;

import ply.bouncycastle.asn1.ASN1ObjectIdentifier;
import ply.bouncycastle.asn1.x509.AlgorithmIdentifier;
import ply.bouncycastle.asn1.x509.DigestInfo;

public class PAdESSigner implements SignatureInterface {
    
    
                    
    // fields
    private final CCX509Context ctx;
    private final PAdESSignatureCreateOptions padesSigOptions;
    private final SignatureCreateOptions cmsSigOptions;
    private final TimestampRequestOptions tsReqOptions;
    /**
     * True only for instances made by createTimestamper; then padesSigOptions and cmsSigOptions
     * are null, otherwise tsReqOptions is null.
     */
    private final boolean creatingTimestamp;        

    
// STATIC METHODS
    
    /**
     * Метод створення підписувача.
     * Під час створення формується встановлення деяких опцій СКП, на основі обраного рівня підпису.
     * Наприклад, при PAdES-B-B проставлення частки НКУ не передбачається (це формується на стадії ініціалізації
     *   СКП з опцією enableSignatureTimestamp(false)). Та ін.
     * 
     * @param ctx
     * @param padesSigOptions
     * @return 
     */
    public static PAdESSigner createSigner(final CCX509Context ctx, final PAdESSignatureCreateOptions padesSigOptions) {
        return new PAdESSigner(ctx, padesSigOptions);
    }
    
    /**
     * Only the server list of the given options is used, because the constructor builds new
     * request options around the certificate active for KeyType.SIGNATURE.
     */
    public static PAdESSigner createTimestamper(final CCX509Context ctx, final TimestampRequestOptions tsReqOptions) {
        return new PAdESSigner(ctx, tsReqOptions);
    }    
    
// CONSTRUCTORS
    
    private PAdESSigner(final CCX509Context ctx, final PAdESSignatureCreateOptions padesSigOptions) {
        this.ctx = Objects.requireNonNull(ctx);
        this.padesSigOptions = Objects.requireNonNull(padesSigOptions);
        
        this.tsReqOptions = null;
        this.creatingTimestamp = false;
        
        // Every level gets the complete certificate chain, PAdES-conformant output and the digest
        // algorithm string from the PAdES options; only the signature-timestamp flag depends on
        // the level.
        final SignatureLevel sigLevel = padesSigOptions.getSigLevel();
        
        // сформуєємо опції підпису
        SignatureCreateOptions.Builder builder = SignatureCreateOptions.getBuilder()
                .embedCertificates(SignatureCreateOptions.EmbedOption.COMPLETE_CERT_CHAIN)
                .setCreatePAdESConformantSignature(true)
                .setDigestAlgorithm(padesSigOptions.getDigestAlgorithmStr());
        
        // set signature timestamp option
        if (sigLevel == SignatureLevel.LEVEL_B_B) {
            // проставлення частки НКУ не передбачається (це формується на стадії ініціалізації 
            //     одночасно з подписом СКП)
            builder.enableSignatureTimestamp(false);            
        } 
        else {
            // Any level other than LEVEL_B_B, for example LEVEL_B_T, asks for a signature
            // timestamp during CMS creation.
            builder.enableSignatureTimestamp(true);            
        }
        
        // финализируем CMS sig options
        this.cmsSigOptions = builder.build();                      
    }
    
    private PAdESSigner(final CCX509Context ctx, final TimestampRequestOptions tsReqOptions) {
        this.ctx = Objects.requireNonNull(ctx);
        // The argument is only null-checked; the stored field is a new options object made from
        // its server list and the active signing certificate.
        Objects.requireNonNull(tsReqOptions);
        
        this.padesSigOptions = null;
        this.creatingTimestamp = true;
        this.cmsSigOptions = null;
        
        // rebuild request options for the active signing certificate
        this.tsReqOptions = ctx.getX509Mgr().createTSARequestOptions(
                tsReqOptions.getServerList(),
                (CCX509Certificate)ctx.getActiveCertificateInfo(KeyType.SIGNATURE)
        );
    }    
    
    
// PUBLIC METHODS        
        
    @Override
    public byte[] sign(InputStream is) throws IOException {
        
        if (!creatingTimestamp) {

            final SignedDocument sdoc = ctx.create_signed_document(null);
            
            try {
                // The stream PDFBox passes in is the content to be signed, and it is signed with
                // the options prepared in the constructor; the encoded result is what PDFBox
                // embeds.
                sdoc.sign(is, this.cmsSigOptions);           
                byte[] signature = sdoc.get_encoded();

                return signature; 
            } catch (CCX509Exception e) {
                // SignatureInterface.sign may only throw IOException, so library errors are
                // wrapped with the original kept as cause.
                throw new IOException(e);
            }     
        } // if
        else {
            final X509Manager x509Mgr = ctx.getX509Mgr();           
            final CryptoConfig cryptoConfig = x509Mgr.getConfig().getCryptoConfig();
            // May be null; it is needed only when the request options name no digest algorithm.
            final CCX509Certificate signingCert = (CCX509Certificate)ctx.getActiveCertificateInfo(KeyType.SIGNATURE);             
            
            try {  
                // create timestamp
                
                // get needed digestAid
                final AlgorithmIdentifier tsDigestAlgId;
                final String digestAlgOidStr = this.tsReqOptions.getDigestAlgorithmStr();
                
                // An explicit OID string in the request options wins and is used with absent
                // parameters; otherwise the algorithm comes from the crypto config for the active
                // signing certificate, and with neither available a timestamp exception is thrown.
                if (null != digestAlgOidStr)
                    tsDigestAlgId = new AlgorithmIdentifier(new ASN1ObjectIdentifier(digestAlgOidStr), null);
                else {                    
                    if (null == signingCert)
                        throw new CCX509TimeStampException("Неможливо визначити алгоритм гешування для позначки часу оскільки відсутній діючий ключ ЦП.");

                    tsDigestAlgId = cryptoConfig.getDigestAlgId(signingCert, true);                   
                }  
                
                // get digest hash
                final Hash digest = DigestFactory.getInstance(tsDigestAlgId);
                // The stream is hashed with the same algorithm that the DigestInfo declares, so
                // the hash sent to the authority matches its stated algorithm.
                final byte[] digestBytes = DigestUtils.digestStream(is, digest);
                final DigestInfo digestInfo = new DigestInfo(tsDigestAlgId, digestBytes);
                
                // request timestamp
                final TimestampImpl timestamp = x509Mgr.createTimestamp(tsReqOptions, digestInfo);
                // The DER encoding of the token's signed document becomes the contents of the
                // signature field.
                byte[] timestampBytes = timestamp.getSignedDoc().getDEREncoded();

                return timestampBytes;                          
            } catch (CCX509Exception e) {
                throw new IOException("Помилка вироблення позначки часу: " + e.getLocalizedMessage(), e);
            }     
        } // else :: creating timestamp
    }    
    

// GETTERS    
    
    public SignatureCreateOptions getCMSSigOptions() { return cmsSigOptions; }
    /**
     * Both getters return null on a timestamper.
     */
    public PAdESSignatureCreateOptions getPAdESSigOptions() { return padesSigOptions; }   
    
}
