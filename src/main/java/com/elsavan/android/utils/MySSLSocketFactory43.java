/*
 * Subclasses the HttpClient SSL connection socket factory without adding behavior. Each
 * constructor forwards its arguments unchanged to the matching superclass constructor. The factory
 * is built either from an SSL context or from an existing SSL socket factory, optionally limiting
 * protocols and cipher suites.
 */
package com.elsavan.android.utils;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.conn.ssl.X509HostnameVerifier;

@SuppressWarnings("deprecation")
public class MySSLSocketFactory43 extends SSLConnectionSocketFactory {

	public MySSLSocketFactory43(SSLContext sslContext, X509HostnameVerifier hostnameVerifier) {
		super(sslContext, hostnameVerifier);
	}
	
	public MySSLSocketFactory43(SSLContext sslContext, String[] supportedProtocols, String[] supportedCipherSuites, X509HostnameVerifier hostnameVerifier) {
		super(sslContext, supportedProtocols, supportedCipherSuites, hostnameVerifier);
	}

	/**
	 * Leaves the host name verifier to the superclass default.
	 */
	public MySSLSocketFactory43(SSLContext sslContext) {
		super(sslContext);
	}
	
	public MySSLSocketFactory43(SSLSocketFactory tmp, String[] supportedProtocols, String[] supportedCipherSuites, X509HostnameVerifier hostnameVerifier) {
		super(tmp, supportedProtocols, supportedCipherSuites, hostnameVerifier);
	}

	public MySSLSocketFactory43(SSLSocketFactory tmp, X509HostnameVerifier hostnameVerifier) {
		super(tmp, hostnameVerifier);
	}

}
