/*
 * Marker interface with no members, used as the parameter type of X509StoreSpi.engineInit.
 */
package ply.bouncycastle.x509;

public interface X509StoreParameters
{
}
