/*
 * Finds which single OCSP responses in a set of basic responses apply to a certificate or a
 * certificate ID. Fast indexes every single response once in its constructor, keyed both by the
 * full CertID and by issuer-name hash plus serial, so later lookups are map reads that return at
 * most one answer. Thorough keeps only the response list and rescans it on each call, collecting
 * every match into a list or, for a certification path, into a map keyed by certificate. A
 * response whose list cannot be read is skipped by Thorough, but it makes Fast's constructor fail.
 */
package com.lorrivel.ccx509.core.ocsp;

import com.lorrivel.ccx509.CCX509OCSPException;
import com.lorrivel.ccx509.CCX509UnsupportedAlgorithmException;
import com.lorrivel.ccx509.core.certs.CCX509Certificate;
import com.lorrivel.ccx509.core.crypto.digests.DigestFactory;
import com.lorrivel.ccx509.core.crypto.digests.Hash;
import com.lorrivel.ccx509.core.pkix.CertificationPath;
import com.lorrivel.ccx509.core.utils.DebugHelper;
import com.lorrivel.ccx509.core.utils.Pair;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import ply.bouncycastle.asn1.ocsp.CertID;
import ply.bouncycastle.asn1.ocsp.SingleResponse;
import ply.bouncycastle.asn1.x509.AlgorithmIdentifier;

/**
 * Утилітарний клас для зіставлення об'єкта CCX509Certificate із об'єктом
 * SingleResponse.
 *
 */
public class OcspResponseAndCertificateMatcher {

  /**
   * Only the constructor fills these three collections, and both match methods only read them.
   */
  public static class Fast {
    /**
     * Holds every distinct hash algorithm seen in any CertID, in first-seen order; match(cert)
     * tries them in this order.
     */
    private final LinkedHashSet<AlgorithmIdentifier> completeDigestAlgs = new LinkedHashSet<>();

    private final LinkedHashMap<OcspCertID, OcspSingleResponseAndParent> ocspCertIdMap = new LinkedHashMap<>();

    private final LinkedHashMap<Pair<byte[], BigInteger>, OcspSingleResponseAndParent> nameHashAndSerialMap = new LinkedHashMap<>();

    public Fast(Collection<? extends BasicOcspResponse> ocspRespList) throws CCX509OCSPException {
      for (BasicOcspResponse basicResp : ocspRespList) {
        List<SingleResponse> singleRespList = basicResp.getResponseList();

        for (SingleResponse singleResp : singleRespList) {
          OcspCertID certId = OcspCertID.getInstance(singleResp.getCertID());
          // A later response with an equal CertID replaces the earlier one here, while putIfAbsent
          // below keeps the first response for the same name hash and serial.
          ocspCertIdMap.put(certId, new OcspSingleResponseAndParent(singleResp, basicResp));
          // The serial is stored as a positive BigInteger, the same type match(cert) takes from
          // the certificate.
          nameHashAndSerialMap.putIfAbsent(new Pair<>(certId.getIssuerNameHash().getOctets(), certId.getSerialNumber()
              .getPositiveValue()), new OcspSingleResponseAndParent(singleResp, basicResp));
          completeDigestAlgs.add(certId.getHashAlgorithm());
        }
      }
    }

    /**
     * Hashes the certificate's DER-encoded issuer name with each algorithm seen in the responses
     * and looks the hash up together with the serial; the first hit wins and null means no
     * response. Only the issuer name hash and the serial take part. Example: responses using SHA-1
     * and then SHA-256 give two hashes, tried in that order. An algorithm that DigestFactory
     * rejects throws out of the method and ends the search.
     */
    public OcspSingleResponseAndParent match(CCX509Certificate cert) throws CCX509UnsupportedAlgorithmException {
      byte[] issuerNameBytes = cert.getIssuerX500Principal().getEncoded();
      BigInteger serial = cert.getSerialNumber();

      for (AlgorithmIdentifier digestAlgId : completeDigestAlgs) {
        Hash digest = DigestFactory.getInstance(digestAlgId);
        digest.update(issuerNameBytes);
        byte[] hashedIssuerName = digest.doFinal();
        Pair<byte[], BigInteger> hashedIssuerNameAndSerial = new Pair<>(hashedIssuerName, serial);
        OcspSingleResponseAndParent respPair = nameHashAndSerialMap.get(hashedIssuerNameAndSerial);

        if (null != respPair) {
          return respPair;
        }
      }
      
      return null;
    }

    /**
     * Exact lookup by full CertID, returning null when nothing was indexed under it; on duplicates
     * the last response indexed is returned.
     */
    public OcspSingleResponseAndParent match(OcspCertID certId) {
      OcspSingleResponseAndParent respPair = ocspCertIdMap.get(certId);
      return respPair;
    }
  }

  /**
   * Keeps its own copy of the response list and scans it on every call, returning all matches
   * instead of one.
   */
  public static class Thorough {
    private final List<BasicOcspResponse> ocspResponses;

    public Thorough(Collection<? extends BasicOcspResponse> ocspResponses) {
      this.ocspResponses = new ArrayList<>(Objects.requireNonNull(ocspResponses));
    }

    /**
     * Compares DER encodings byte for byte, so a match needs the same encoded hash algorithm as
     * well as equal hashes and serial. The result is empty, never null, when nothing matches.
     */
    public List<OcspSingleResponseAndParent> match(OcspCertID certId) {
      byte[] certIdBytes = certId.getDEREncoded();
      ArrayList<OcspSingleResponseAndParent> resultList = new ArrayList<>();

      for (BasicOcspResponse basicResp : ocspResponses) {
        try {
          Collection<? extends SingleResponse> singleRespList = basicResp.getResponseList();

          for (SingleResponse singleResp : singleRespList) {
            CertID respCertId = singleResp.getCertID();
            byte[] respCertIdBytes = respCertId.getDEREncoded();

            if (Arrays.equals(respCertIdBytes, certIdBytes)) {
              resultList.add(new OcspSingleResponseAndParent(singleResp, basicResp));
            }
          }
        } catch (CCX509OCSPException e) {
          if (DebugHelper.debugging()) {
            DebugHelper.error(String.format("Помилка у форматі відповіді OCSP: %s", e.getLocalizedMessage()));
            DebugHelper.error(e);
          }
        }
      }

      return resultList;
    }

    /**
     * Pairs each certificate with the next one in the path as its issuer, so for a path leaf,
     * intermediate, root only the leaf and the intermediate are looked up. Each single response's
     * own hash algorithm is used to build the CertID it is compared with. A certificate with no
     * match gets no map entry.
     */
    public Map<CCX509Certificate, List<OcspSingleResponseAndParent>> match(CertificationPath certPath) {
      List<? extends CCX509Certificate> certList = certPath.getCertificates();

      // A single certificate has no issuer in the path, so nothing can be matched.
      if (certList.size() < 2) {
        return Collections.emptyMap();
      }

      Map<CCX509Certificate, List<OcspSingleResponseAndParent>> resultMap = new LinkedHashMap<>();

      for (int index = 0; index < certList.size() - 1; index++) {
        CCX509Certificate cert = certList.get(index);
        CCX509Certificate issuerCert = certList.get(index + 1);

        try {
          for (BasicOcspResponse basicResp : ocspResponses) {
            try {
              Collection<? extends SingleResponse> singleRespList = basicResp.getResponseList();

              for (SingleResponse singleResp : singleRespList) {
                CertID respCertId = singleResp.getCertID();
                OcspCertID certId = OcspCertID.getInstance(respCertId.getHashAlgorithm(), cert, issuerCert);
                
                if (certId.equals(respCertId)) {
                  List<OcspSingleResponseAndParent> list = resultMap.get(cert);

                  if (null != list) {
                    list.add(new OcspSingleResponseAndParent(singleResp, basicResp));
                  } else {
                    list = new ArrayList<>();
                    list.add(new OcspSingleResponseAndParent(singleResp, basicResp));
                    resultMap.put(cert, list);
                  }
                }
              }
            } catch (CCX509OCSPException e) {
              if (DebugHelper.debugging()) {
                DebugHelper.error(String.format("Помилка у форматі відповіді OCSP: %s", e.getLocalizedMessage()));
                DebugHelper.error(e);
              }
            }
          }
        } catch (CCX509UnsupportedAlgorithmException e) {
          continue;
        }
      }

      return resultMap;
    }
  }
}
