package com.lorrivel.ccx509;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

/**
 * Конфігурація центру сертифікації: імена центру, джерела сертифікатів
 * та адреси серверів OCSP.
 */
public class CertificateAuthorityConfig {

    /**
     * The three sets are fixed at construction; the builder keeps insertion order and drops
     * duplicates.
     */
    private Set<? extends X500Principal> authorityNames;
    private Set<? extends CertificateSourceProperties> certificateSources;
    private Set<String> ocspServers;

	
	/**
     	 * Будівельник для об'єкта CertificateAuthorityConfig
     	 */
    	public static class CertificateAuthorityConfigBuilder {
		
		private Set<X500Principal> authorityNames = new LinkedHashSet<X500Principal>();
		
		private Set<CertificateSourceProperties> certificateSources = new LinkedHashSet<CertificateSourceProperties>();

		private Set<String> ocspServers = new LinkedHashSet<String>();
		
		CertificateAuthorityConfigBuilder() {
			
		}
		
		/**
		 * Додає ім'я центру сертифікації.
		 * 
		 * @param name added authority name
		 * @return auth config builder
		 * 
		 * @throws NullPointerException if name is null
		 */
		public CertificateAuthorityConfigBuilder addName(X500Principal name) {
			if (null == name) throw new NullPointerException();
			authorityNames.add(name);
			return this;
		}
		
		/**
		 * Додає ім'я центру сертифікації у вигляді рядка.
		 * 
		 * @param name added authority name
		 * @return auth config builder
		 * 
		 * @throws NullPointerException if name is null
		 */
		public CertificateAuthorityConfigBuilder addName(String name) {
			if (null == name) throw new NullPointerException();
			authorityNames.add(new X500Principal(name));
			return this;
		}

		/**
		 * Додає джерело сертифікатів.
		 * 
		 * @param certSource джерело сертифікатів
		 * @return auth config builder
		 * 
		 * @throws NullPointerException if certSource is <b>null</b>
		 */
		public CertificateAuthorityConfigBuilder addCertificateSource(CertificateSourceProperties certSource) {
			if (null == certSource) throw new NullPointerException();
			certificateSources.add(certSource);
			return this;
		}
		
		/**
		 * Замінює список адрес серверів OCSP.
		 */
		public CertificateAuthorityConfigBuilder setOcspServers(Collection<String> ocspServers) {
			this.ocspServers.clear();
			// A null collection throws NullPointerException only after the existing servers have
			// been cleared, leaving the builder with an empty list.
			this.ocspServers.addAll(ocspServers);
			return this;
		}
		
		/**
		 * @return a new {@link CertificateAuthorityConfig} object
		 */
		public CertificateAuthorityConfig build() {
			// Authority names are optional, but at least one certificate source or OCSP server is
			// required.
			if (certificateSources.isEmpty() && ocspServers.isEmpty()) {
				throw new IllegalStateException("Не вказано жодного джерела сертифікатів та адресу сервера OCSP.");
			}
			return new CertificateAuthorityConfig(authorityNames, certificateSources, ocspServers);
		}
	}
	
	/**
	 * The name and source sets are copied, so further builder calls do not change a built config.
	 * The OCSP set is copied and wrapped read-only.
	 */
	CertificateAuthorityConfig(Set<? extends X500Principal> authorityNames, Set<? extends CertificateSourceProperties> certificateSources, Set<String> ocspServers) {
        this.authorityNames = new LinkedHashSet<X500Principal>(authorityNames);
        this.certificateSources = new LinkedHashSet<CertificateSourceProperties>(certificateSources);
        this.ocspServers = Collections.unmodifiableSet(new LinkedHashSet<String>(ocspServers));
    }

	
	public Set<? extends X500Principal> getNames() {
		return authorityNames;
	}

    public Set<? extends CertificateSourceProperties> getCertificateSources() {
		return certificateSources;
	}

    public Set<? extends String> getOcspServers() {
		return ocspServers;
	}

	public static CertificateAuthorityConfigBuilder getBuilder() {
		return new CertificateAuthorityConfigBuilder();
	}
 }
