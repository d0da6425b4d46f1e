package com.branonor.eap.openssl;

/**
 * Selectors for the TLS method, the certificate/key file type and the BIO type.
 */
public enum SSLTypes
{
	SSL_v23,
	TLSv1,
	TLSv1Server,
	TLSv1Client,
	DTLSv1,
	PEM,
	ASN1,
	DEFAULT,
	BIO_MEM
}
