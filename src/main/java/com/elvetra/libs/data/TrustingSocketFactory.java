/*
 * Supplies the Apache client's SSL socket factory with sockets made by a given SSLContext. Both
 * createSocket overrides delegate to that context's socket factory, so the trust and key settings
 * used are the context's.
 */
package com.elvetra.libs.data;

import java.io.IOException;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.SSLContext;

import org.apache.http.conn.ssl.SSLSocketFactory;

public class TrustingSocketFactory extends SSLSocketFactory {

	/**
	 * The TLS instance made here is replaced by the constructor's argument. Creating it is why the
	 * constructor declares NoSuchAlgorithmException.
	 */
	SSLContext sslContext = SSLContext.getInstance("TLS");

	public TrustingSocketFactory(SSLContext context, KeyStore truststore) throws NoSuchAlgorithmException,
			KeyManagementException, KeyStoreException, UnrecoverableKeyException {
		super(truststore);
		this.sslContext = context;
	}

	@Override
	public Socket createSocket() throws IOException {
		// Makes an unconnected socket from the supplied context. The other override layers TLS
		// over an existing socket for the given host and port.
		return this.sslContext.getSocketFactory().createSocket();
	}

	@Override
	public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
		return this.sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
	}

}
