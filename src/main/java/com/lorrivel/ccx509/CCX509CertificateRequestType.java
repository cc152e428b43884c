package com.lorrivel.ccx509;

/// @brief Список доступных форматов запросов сертификатов.
public enum CCX509CertificateRequestType
{
	PKCS10,		/// Формат CSR в PKCS#10.
	PKCS7		/// Формат CSR в PKCS#7.
	;
	
	@Override
	public String toString() {
		switch(this) {
			case PKCS10:	return "PKCS#10";
			case PKCS7:		return "PKCS#7";
		}
		
		// Reached only if a constant is added without a case above.
		throw new IllegalArgumentException();
	}
}
