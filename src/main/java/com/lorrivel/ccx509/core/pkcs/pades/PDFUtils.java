package com.lorrivel.ccx509.core.pkcs.pades;

import com.lorrivel.ccx509.CCX509Exception;
import com.lorrivel.ccx509.core.certs.CCX509Certificate;
import com.lorrivel.ccx509.core.ocsp.CCX509OCSPResponse;
import com.lorrivel.ccx509.core.utils.DebugHelper;

import java.io.IOException;
import java.security.cert.CertificateParsingException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSInputStream;
import org.apache.pdfbox.cos.COSObject;
import org.apache.pdfbox.cos.COSStream;

/**
 * Helpers for reading DSS-style arrays of embedded certificate and OCSP streams.
 */
public class PDFUtils {
    
    /**
     * SubFilter value marking a document timestamp signature field.
     */
    public static final String SUBFILTER_ETSI_RFC3161 = "ETSI.RFC3161";
            
    
    /**
     * Считывает массив СОS-объектов представляющих собой сертификаты с указанием ссылки
     * на каждый сертификат для последующих возможных преобразований.
     * @param certs массив СОS-объектов представляющих собой сертификаты.
     * @return map-коллекцию вида <сертификат, ссылка>.
     */
    public static Map<CCX509Certificate, COSStream> readCertsFromArray(COSArray certs) {
        
        // Insertion order follows the array order; a certificate that compares equal to an earlier
        // one replaces that entry's stream.
        final Map<CCX509Certificate, COSStream> certMap = new LinkedHashMap<>();
        
        // process certs
        for(Iterator<COSBase> it = certs.iterator(); it.hasNext(); ) {
            
            COSBase val = it.next();
            
            // only objects expected
            if (val instanceof COSObject) {

                COSObject obj = (COSObject)val;
                COSBase o = obj.getObject();                

                // only streams expected
                if (null != o && o instanceof COSStream) {
                    COSStream cosStream = (COSStream)o;
                    
                    try (COSInputStream is = cosStream.createInputStream()) {    
                        
                        //read cert
                        CCX509Certificate cert = CCX509Certificate.getInstance(is);                         
                        // A null parse result is dropped without logging.
                        if (null != cert)               
                            certMap.put(cert, cosStream);                                                
                    } 
                    catch (IOException | CertificateParsingException | IllegalArgumentException e) {                        
                        DebugHelper.error("Error parsing certificate from COSArray: " + e.getLocalizedMessage());
                    }
                } // if                           
            } // if                
            
            
        } // for
             
        return certMap;
    }   
       

    /**
     * Считывает массив СОS-объектов представляющих собой ответы сервера OCSP с указанием ссылки
     * на каждый ответ для последующих возможных преобразований.
     * @param ocsps массив СОS-объектов представляющих собой ответы OCSP.
     * @return map-коллекцию вида <OCSP-ответ, ссылка>.
     */
    public static Map<CCX509OCSPResponse, COSStream> readOcspsFromArray(COSArray ocsps) {
        
        final Map<CCX509OCSPResponse, COSStream> ocspRespMap = new LinkedHashMap<>();
        
        // process
        for(Iterator<COSBase> it = ocsps.iterator(); it.hasNext(); ) {
            
            COSBase val = it.next();
            
            // only objects expected
            if (val instanceof COSObject) {

                COSObject obj = (COSObject)val;
                COSBase o = obj.getObject();                

                // only streams expected
                if (null != o && o instanceof COSStream) {
                    COSStream cosStream = (COSStream)o;
                    
                    try (COSInputStream is = cosStream.createInputStream()) {    
                        
                        //read ocsp resp
                        CCX509OCSPResponse ocspResp = CCX509OCSPResponse.getInstance(is); 
                        
                        // Unlike certificates, the parsed response is stored without a null check.
                        ocspRespMap.put(ocspResp, cosStream); 
                    } 
                    catch (IOException | IllegalArgumentException | CCX509Exception e) {
                        DebugHelper.error("Error parsing OCSP response from COSArray: " + e.getLocalizedMessage());
                    }
                } // if                           
            } // if                            
        } // for
                 
        return ocspRespMap;
    }
}
