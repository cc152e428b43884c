/*
 * Key media for the IIT key file container: all behaviour comes from KeyMediaBase, and this class
 * only reports its container type.
 */
package com.lorrivel.ccx509.core.ctx;

import com.lorrivel.ccx509.CCX509KeyContainerIO;
import com.lorrivel.ccx509.KeyContainerType;

public class IITKeyMedia
        extends KeyMediaBase
{
    public IITKeyMedia(CCX509KeyContainerIO containerIO, KeyMediaProvider provider, String password) {
        super(containerIO, provider, password);
    }
    @Override
    public KeyContainerType getContainerType() {
        return KeyContainerType.CONTAINER_IIT_KEYDAT;
    }
}
