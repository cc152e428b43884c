/*
 * Holds settings for requesting a timestamp: whether to ask for the server certificate, an ordered
 * set of server addresses, a flag for adding validation info, and an optional digest algorithm
 * OID. Instances are made only through the nested Builder. The builder starts from empty or unset
 * values, and it can copy another options object or a signature's timestamp options. It checks any
 * digest OID against the configured algorithms before accepting it.
 */
package com.lorrivel.ccx509;

import com.lorrivel.ccx509.core.crypto.CryptoAlgsConfig;
import com.lorrivel.ccx509.utils.TriStateBoolean;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import ply.bouncycastle.asn1.ASN1ObjectIdentifier;

public class TimestampRequestOptions {
    /**
     * Stays UNDEFINED until it is set, so the consumer can apply its own default.
     */
    private TriStateBoolean requestServerCertificate;
    private Set<String> serverList;
    private boolean addValidationInfo;
    private ASN1ObjectIdentifier digestAlgOid;

    private TimestampRequestOptions(TriStateBoolean requestServerCertificate,
            Set<String> serverList,
            boolean addValidationInfo,
            ASN1ObjectIdentifier digestAlgOid) {
        this.requestServerCertificate = requestServerCertificate;
        this.serverList = serverList;
        this.addValidationInfo = addValidationInfo;
        this.digestAlgOid = digestAlgOid;
    }

    public TriStateBoolean getRequestServerCertificate() {
        return this.requestServerCertificate;
    }

    public Set<? extends String> getServerList() {
        return this.serverList;
    }

    public final boolean getAddValidationInfo() {
        return this.addValidationInfo;
    }

    /**
     * Returns the dotted OID string, or null when no algorithm was chosen.
     */
    public final String getDigestAlgorithmStr() {
        if (null != digestAlgOid) {
            return digestAlgOid.getId();
        }
        return null;
    }

    public static final Builder getBuilder() {
        return new Builder();
    }

    public static class Builder {
        private TriStateBoolean requestServerCertificate;
        private Set<String> serverList;
        private boolean addValidationInfo;
        private ASN1ObjectIdentifier digestAlgOid;

        protected Builder() {
            this.requestServerCertificate = TriStateBoolean.UNDEFINED;
            // LinkedHashSet keeps the insertion order and drops duplicate server strings.
            this.serverList = new LinkedHashSet<>();
            this.addValidationInfo = false;
        }

        /**
         * Adds the source's servers to those already present, while the other three settings are
         * overwritten with the source's values.
         */
        public Builder deriveFrom(TimestampRequestOptions options) {
            this.serverList.addAll(options.getServerList());

            this.requestServerCertificate = options.getRequestServerCertificate();
            this.addValidationInfo = options.addValidationInfo;
            this.digestAlgOid = options.digestAlgOid;
            return this;
        }

        /**
         * Takes the servers and digest OID from the signature timestamp options. It resets the
         * certificate request to UNDEFINED and validation info to false.
         */
        public Builder deriveFrom(SignatureCreateOptions.TimestampOptions options) {
            this.serverList.addAll(options.getTSAServers());
            
            this.requestServerCertificate = TriStateBoolean.UNDEFINED;
            this.addValidationInfo = false;
            this.digestAlgOid = options.digestAlgOid;
            return this;
        }

        public Builder enableRequestServerCertificate(boolean enable) {
            // Maps true or false to a definite tri-state value, so the setting can no longer be
            // UNDEFINED after this call.
            this.requestServerCertificate = TriStateBoolean.valueOf(enable);
            return this;
        }

        public Builder addServerList(Collection<? extends String> serverList) {
            if (null != serverList) {
                this.serverList.addAll(serverList);
            }
            return this;
        }

        public Builder addServer(String server) {
            if (null != server) {
                this.serverList.add(server);
            }
            return this;
        }

        public final Builder setAddValidationInfo(boolean addValidationInfo) {
            this.addValidationInfo = addValidationInfo;
            return this;
        }

        /**
         * Null clears the algorithm. Otherwise the string must parse as an OID and must have a
         * descriptor in CryptoAlgsConfig. Either failure throws IllegalArgumentException and
         * leaves the previous value unchanged.
         */
        public Builder setDigestAlgorithm(String digestAlgOidStr) {
            if (null != digestAlgOidStr) {
                ASN1ObjectIdentifier digestAlgOid;
                try {            
                    digestAlgOid = new ASN1ObjectIdentifier(digestAlgOidStr);
                } catch (IllegalArgumentException e) {
                    throw new IllegalArgumentException(String.format("Неприпустиме значення алгоритму гешування: %s.", digestAlgOidStr));
                }

                CryptoAlgsConfig.DigestAlgDescriptor digestAlgDesc = CryptoAlgsConfig.getDigestDescriptorUnsafe(digestAlgOid);
                if (null == digestAlgDesc) {
                    throw new IllegalArgumentException(String.format("Непідтримуваний алгоритм гешування: %s.", digestAlgOidStr));
                }
                this.digestAlgOid = digestAlgOid;
            } else {
                this.digestAlgOid = null;
            }
            return this;
        }

        /**
         * The built options receive the builder's own set, so servers added to this builder later
         * also appear in the result.
         */
        public TimestampRequestOptions build() {
            return new TimestampRequestOptions(
                    this.requestServerCertificate,
                    this.serverList,
                    this.addValidationInfo,
                    this.digestAlgOid
            );
        }
    }
}
