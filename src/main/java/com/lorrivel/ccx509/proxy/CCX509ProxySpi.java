/*
 * Contract for sending encoded request bytes and getting response bytes back.
 */
package com.lorrivel.ccx509.proxy;

import java.io.IOException;

public interface CCX509ProxySpi {

	byte[] dispatch_request(byte[] request_bytes) throws IOException;

}
