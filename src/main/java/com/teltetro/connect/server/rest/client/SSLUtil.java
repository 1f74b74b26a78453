/*
 * Lazily builds and caches one SSLSocketFactory whose trust manager accepts any certificate chain,
 * using double-checked locking on a volatile field so concurrent callers create it at most once. A
 * creation failure yields an empty Optional and leaves the field null, so the next call tries
 * again. Releasing clears the cache, so the following request builds a fresh factory.
 */
package com.teltetro.connect.server.rest.client;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Optional;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SSLUtil {

	private static final Logger log = LoggerFactory.getLogger(SSLUtil.class);

	/**
	 * volatile lets the unsynchronized first read see a factory fully assigned inside the lock.
	 */
	private static volatile SSLSocketFactory noChecksSSLSocketFactory = null;

	public static Optional<SSLSocketFactory> getNoChecksSSLFactory() {
		if(noChecksSSLSocketFactory == null) {
			synchronized(SSLUtil.class) {
				if(noChecksSSLSocketFactory == null) {
					try {
						noChecksSSLSocketFactory = createNoChecksFactory();
					} catch (Exception e) {
						log.error("Error creating no checks SSL socket factory");
						return Optional.empty();
					}
				}
			}
		}

		return Optional.of(noChecksSSLSocketFactory);
	}

	/**
	 * Takes the same class lock as creation, so a release cannot interleave with a build in
	 * progress.
	 */
	public static synchronized void releaseNoChecksSSLSocketFactory() {
		noChecksSSLSocketFactory = null;
		log.info("Successfully release no checks SSL socket factory");
	}

	protected static SSLSocketFactory createNoChecksFactory() throws NoSuchAlgorithmException, KeyManagementException {
		TrustManager[] trustAllCerts = new TrustManager[] {
				new X509TrustManager() {
					public X509Certificate[] getAcceptedIssuers() {
						return null;
					}
					public void checkClientTrusted(X509Certificate[] certs, String authType) {  }
					public void checkServerTrusted(X509Certificate[] certs, String authType) { }
				}
		};

		SSLContext result = SSLContext.getInstance("SSL");
		result.init(null, trustAllCerts, new SecureRandom());

		log.info("Successfully created new NoChecks SSL socket factory");

		return result.getSocketFactory();
	}
}
