/*
 * Sends an OCSP request to the given URL and returns the response, with close ending use of the
 * transport.
 */
package com.lorrivel.ccx509.core.ocsp;

import com.lorrivel.ccx509.CCX509OCSPException;

public interface OcspTransport {
  CCX509OCSPResponse transact(
      String url,
      CCX509OCSPRequest request) 
      throws CCX509OCSPException;

  void close();
}
