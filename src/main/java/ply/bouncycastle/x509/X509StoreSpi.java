/*
 * Store contract: engineInit takes store parameters, and engineGetMatches returns a Collection for
 * a given Selector.
 */
package ply.bouncycastle.x509;

import java.util.Collection;

import ply.bouncycastle.util.Selector;

public abstract class X509StoreSpi
{
    public abstract void engineInit(X509StoreParameters parameters);

    public abstract Collection engineGetMatches(Selector selector);
}
