/*
 * Carries the settings for creating a XAdES signature: the target signature level, timestamp
 * settings and an optional digest algorithm OID. Instances come either from getDefaults or from
 * Builder, which validates the digest OID against CryptoAlgsConfig before build. Timestamp
 * settings pair a tri-state flag for using the TSA named in the signing certificate with a set of
 * TSA server addresses.
 */
package com.lorrivel.ccx509.xades;

import com.lorrivel.ccx509.SignatureLevel;
import com.lorrivel.ccx509.core.crypto.CryptoAlgsConfig;
import com.lorrivel.ccx509.utils.TriStateBoolean;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

import ply.bouncycastle.asn1.ASN1ObjectIdentifier;

/**
 * Опції створення підпису
 */
public class XAdESSignatureCreateOptions {
	private final SignatureLevel sigLevel;
	private final XAdESSignatureCreateOptions.TimestampOptions timestampOptions;
	private final ASN1ObjectIdentifier digestAlgOid;
	
	/**
	 * Shared defaults: level LEVEL_B_B, signing-certificate TSA set to TRUE, no servers and no
	 * digest algorithm. They differ from a fresh Builder, whose TSA flag starts UNDEFINED.
	 */
	private static final XAdESSignatureCreateOptions defaults = new XAdESSignatureCreateOptions(
			SignatureLevel.LEVEL_B_B,
			new TimestampOptions(TriStateBoolean.TRUE, Collections.emptySet()),
			null);
	
	public static final XAdESSignatureCreateOptions getDefaults() {
		return defaults;
	}

	public static class TimestampOptions {
		private TriStateBoolean useTSAFromSigningCertificate;
		private Set<String> tsaServers;
		
		protected TimestampOptions(TriStateBoolean useTSAFromSigningCertificate, Set<String> tsaServers) {
			this.useTSAFromSigningCertificate = Objects.requireNonNull(useTSAFromSigningCertificate);
			// The servers are copied into a LinkedHashSet that keeps the iteration order of the
			// given set. A null set makes this copy throw.
			this.tsaServers = new LinkedHashSet<>(tsaServers);
		}
		
		public TimestampOptions(TimestampOptions right) {
			this.useTSAFromSigningCertificate = right.useTSAFromSigningCertificate;
			// Unlike the protected constructor, this one shares the same server set object with
			// right instead of copying it.
			this.tsaServers = right.tsaServers;
		}
		
		public TriStateBoolean getUseTSAFromSigningCertificate() {
			return this.useTSAFromSigningCertificate;
		}
		
		public Collection<String> getTSAServers() {
			return this.tsaServers;
		}
		
		public boolean isTSAServerListDefined() {
			return !this.tsaServers.isEmpty();
		}
	}
	
	protected XAdESSignatureCreateOptions(
			SignatureLevel sigLevel, 
			TimestampOptions timestampOptions,
			ASN1ObjectIdentifier digestAlgOid
			) {
		this.sigLevel = Objects.requireNonNull(sigLevel);
		this.timestampOptions = timestampOptions;
		this.digestAlgOid = digestAlgOid;
	}
	
	public SignatureLevel getSignatureLevel() {
		return sigLevel;
	}
	
	public TimestampOptions getTimestampOptions() {
		return timestampOptions;
	}
	
	public Collection<String> getTSAServers() {
		return timestampOptions.tsaServers;
	}
	
	public boolean isTSAServerListDefined() {
		return !timestampOptions.tsaServers.isEmpty();
	}
	
	public final String getDigestAlgorithm() {
		// A null OID means no algorithm was chosen. Otherwise the dotted identifier string is
		// returned.
		if (null == digestAlgOid) {
			return null;
		}
		return digestAlgOid.getId();
	}
	
	public static Builder getBuilder() {
		return new Builder();
	}
	
	public static class Builder {
		private SignatureLevel sigLevel = SignatureLevel.LEVEL_B_B;
		private TriStateBoolean useTSAFromSigningCertificate = TriStateBoolean.UNDEFINED;
		/**
		 * Stays an empty immutable set until setTSAServers replaces it.
		 */
		private Set<String> tsaServers = Collections.emptySet();
		private ASN1ObjectIdentifier digestAlgOid = null;
		
		protected Builder() {};
		
		public Builder setUseTSAFromSigningCertificate(boolean enable) {
			useTSAFromSigningCertificate = TriStateBoolean.valueOf(enable);
			return this;
		}
		
		public Builder setTSAServers(Collection<String> tsaServerList) {
			// Each call replaces the earlier list rather than adding to it. A null list yields an
			// empty set, and duplicate addresses collapse into one.
			tsaServers = new HashSet<>();
			if (null != tsaServerList) {
				tsaServers.addAll(tsaServerList);
			}
			return this;
		}
		
		public Builder setSignatureLevel(SignatureLevel sigLevel) {
			// Null is not checked here, but build then fails in the options constructor's
			// requireNonNull.
			this.sigLevel = sigLevel;
			return this;
		}

		public Builder setDigestAlgorithm(String digestAlgOidStr) {
			if (null != digestAlgOidStr) {
				ASN1ObjectIdentifier digestAlgOid;
				try {
					digestAlgOid = new ASN1ObjectIdentifier(digestAlgOidStr);
				} catch (IllegalArgumentException e) {
					// Parse failures are rethrown with a message that names the rejected string.
					throw new IllegalArgumentException(String.format("Неприпустиме значення алгоритму гешування: %s.", digestAlgOidStr));
				}
				// A well-formed OID is still rejected when CryptoAlgsConfig has no descriptor for
				// it. Passing null clears any earlier choice.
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
		
		public XAdESSignatureCreateOptions build() {
			// Each build makes a new TimestampOptions whose constructor copies the server set, so
			// objects already built do not share that set with the builder.
			TimestampOptions timestampOptions = new TimestampOptions(useTSAFromSigningCertificate, tsaServers);
			return new XAdESSignatureCreateOptions(sigLevel, timestampOptions, digestAlgOid);
		}
	}
}
