/*
 * Holds elliptic-curve signature domain parameters over a binary field and converts them to and
 * from an ASN.1 sequence: optional version, field, a, b, order n and base point. Decoding checks
 * the version and element count and reads b and the base point in the byte order set by
 * littleEndian. It then passes everything to DSTUSignParamsFactory. toASN1Object writes the stored
 * parameters in the same order and reverses the bytes of b and the base point when littleEndian is
 * set.
 */
package ply.bouncycastle.asn1.dstu;

import com.lorrivel.DSTU4145Core.DSTUField;
import com.lorrivel.DSTU4145Core.DSTUInvalidDomainParamsException;
import com.lorrivel.DSTU4145Core.DSTUInvalidPolyException;
import com.lorrivel.DSTU4145Core.DSTUPoint;
import com.lorrivel.DSTU4145Core.DSTUSignParams;
import com.ixrodor.security.G28147Sblock;
import com.ixrodor.util.PLYUtils;

import java.math.BigInteger;

import ply.bouncycastle.asn1.ASN1Encodable;
import ply.bouncycastle.asn1.ASN1EncodableVector;
import ply.bouncycastle.asn1.ASN1OctetString;
import ply.bouncycastle.asn1.ASN1Sequence;
import ply.bouncycastle.asn1.DEREncodable;
import ply.bouncycastle.asn1.DERInteger;
import ply.bouncycastle.asn1.DERNull;
import ply.bouncycastle.asn1.DERObject;
import ply.bouncycastle.asn1.DEROctetString;
import ply.bouncycastle.asn1.DERSequence;
import ply.bouncycastle.asn1.DERTaggedObject;

public class DSTU4145ECBinary extends ASN1Encodable {
    protected int version;
    /**
     * Sets the byte order of the octet strings for b and the base point; when writing, true
     * reverses their bytes.
     */
    protected boolean littleEndian;
    protected DSTUSignParams ecBinary;

    public DSTUField getField() {
        return ecBinary.getField();
    }

    public BigInteger getA() {
        return ecBinary.getA();
    }

    public BigInteger getB() {
        return ecBinary.getB();
    }

    public BigInteger getN() {
        return ecBinary.getBasePointOrder();
    }

    public DSTUPoint getBP(boolean compress) {
        return ecBinary.getBasePoint(compress);
    }

    public DSTUSignParams getSignParams() throws DSTUInvalidPolyException, DSTUInvalidDomainParamsException {
        return ecBinary;
    }

    public static DSTU4145ECBinary getInstance(ASN1Sequence seq, boolean littleEndian) {
        return new DSTU4145ECBinary(seq, littleEndian);
    }

    public DSTU4145ECBinary(DSTUSignParams params, boolean littleEndian) {
        this.littleEndian = littleEndian;
        ecBinary = params;
    }

    public DSTU4145ECBinary (ASN1Sequence seq, boolean littleEndian) {
        this.littleEndian = littleEndian;

        int i = 0;
        int seqSize = seq.size();
        int requiredSeqSize;

        DEREncodable o = seq.getObjectAt(i);

        // An explicitly tagged first element is the version; it shifts every later index by one
        // and raises the expected size from 5 to 6.
        if (o instanceof DERTaggedObject) {
            i++;
            DERInteger versionInteger = DERInteger.getInstance((DERTaggedObject) o, true);
            version = versionInteger.getValue().intValue();
            requiredSeqSize = 6;
        } else {
            version = 0;
            requiredSeqSize = 5;
        }

        // Only version 0 is accepted, whether it is given explicitly or implied.
        if (version != 0) {
            throw new IllegalArgumentException("Неприпустима версія структури: " + version);
        }

        if (seqSize != requiredSeqSize) {
            throw new IllegalArgumentException("Неприпустима кількість об'єктів у структурі ( "
                    + seqSize + "). Очікується " + requiredSeqSize + " об'єктів.");
        }

        DSTU4145BinaryField field = new DSTU4145BinaryField((ASN1Sequence) seq.getObjectAt(i));
        i++;
        DERInteger asn1A = DERInteger.getInstance(seq.getObjectAt(i));
        i++;
        ASN1OctetString asn1B = DEROctetString.getInstance(seq.getObjectAt(i));
        i++;
        DERInteger asn1N = DERInteger.getInstance(seq.getObjectAt(i));
        i++;
        o = seq.getObjectAt(i);

        ASN1OctetString asn1Bp;
        // The base point may be encoded as NULL, in which case no point is passed to the factory.
        if (o instanceof ASN1OctetString) {
            asn1Bp = (ASN1OctetString) o;
        } else if (o instanceof DERNull) {
            asn1Bp = null;
        } else {
            throw new IllegalArgumentException("Невідомий об'єкт у полі 'bp' " + o.getClass().getName());
        }

        BigInteger a = asn1A.getPositiveValue();
        BigInteger n = asn1N.getPositiveValue();

        //Парсимо b, примусово невід'ємне значення
        BigInteger b;
        if (littleEndian) {
            b = PLYUtils.bytesToBigInteger(asn1B.getOctets(), 0, -1);
        } else {
            b = new BigInteger(1, asn1B.getOctets());
        }

        DSTUPoint bp;

        //Парсимо базову точку еліптичної кривої
        if (asn1Bp != null) {
            byte[] bpBytes = asn1Bp.getOctets();
            BigInteger bnX, bnY;
            // Rounds m up to a multiple of 8 before dividing: for m=163, 170 & ~7 gives 168, and
            // 168/8 gives 21 bytes.
            int maxLength = (field.getM() + 7 & ~7) / 8; //байт'ів на елемент базового поля

            if (bpBytes.length > maxLength && (bpBytes.length & 0x1) == 0) { //байтів більше ніж один елемент базового поля
                if (littleEndian) {
                    // For m=163, a 42-byte string splits into X from bytes 0 to 20 and Y from
                    // bytes 21 to 41.
                    bnX = PLYUtils.bytesToBigInteger(bpBytes, 0, bpBytes.length / 2);
                    bnY = PLYUtils.bytesToBigInteger(bpBytes, bpBytes.length / 2, bpBytes.length / 2);
                } else {
                    byte[] x = new byte[bpBytes.length / 2];
                    System.arraycopy(bpBytes, 0, x, 0, bpBytes.length / 2);
                    bnX = new BigInteger(1, x);
                    // The buffer is reused for Y only after X has been built from it.
                    System.arraycopy(bpBytes, bpBytes.length / 2, x, 0, bpBytes.length / 2);
                    bnY = new BigInteger(1, x);
                }
            } else {
                // Strings of at most one element's length, and odd-length strings, land here; they
                // carry only X, and Y is set to zero.
                bnY = BigInteger.ZERO;
                if (littleEndian) {
                    bnX = PLYUtils.bytesToBigInteger(bpBytes, 0, bpBytes.length);
                } else {
                    bnX = new BigInteger(1, bpBytes);
                }
            }

            bp = new DSTUPoint(bnX, bnY);
        } else {
            bp = null;
        }

        try {
            // A new S-box object is made for each decode and passed to the factory along with the
            // negated byte-order flag.
            G28147Sblock sbox = new G28147Sblock();
            ecBinary = DSTUSignParamsFactory.getInstance(field, a, b, n, bp, sbox, !littleEndian);
        } catch (DSTUInvalidDomainParamsException e) {
            // Both kinds of factory failure become IllegalArgumentException, with the original
            // exception as the cause.
            throw new IllegalArgumentException(e);
        } catch (DSTUInvalidPolyException e) {
            throw new IllegalArgumentException(e);
        }

    }

    public DERObject toASN1Object() {
        final ASN1EncodableVector vector = new ASN1EncodableVector();

        if (this.version != 0) {
            vector.add(new DERInteger(this.version));
        }

        // Rewrapping the field reuses DSTU4145BinaryField's encoding, so the field is written in
        // the trinomial or pentanomial shape that decoding expects.
        DSTU4145BinaryField field = new DSTU4145BinaryField(ecBinary.getField());

        vector.add(field.toASN1Object());
        vector.add(new DERInteger(ecBinary.getA()));

        // b is converted to bytes using the field degree m, then reversed for little-endian
        // output, matching how the decoding constructor reads it.
        byte[] bBytes = PLYUtils.BigIntegerToBigBytes(ecBinary.getB(), field.getM());
        if (this.littleEndian) {
            PLYUtils.reverse_array(bBytes, 0, bBytes.length);
        }
        vector.add(new DEROctetString(bBytes));

        vector.add(new DERInteger(ecBinary.getBasePointOrder()));

        // A missing base point is written as NULL, which the decoding constructor maps back to no
        // point.
        if (ecBinary.getBasePoint(false) != null) {
            byte[] bpBytes = ecBinary.getEncodedBP();
            if (this.littleEndian) {
                PLYUtils.reverse_array(bpBytes, 0, bpBytes.length);
            }
            DEROctetString ostr = new DEROctetString(bpBytes);
            vector.add(ostr);
        } else {
            vector.add(new DERNull());
        }

        return new DERSequence(vector);
    }
}
