/*
 * Gives the Apache HTTP client TLS sockets taken from its own SSLContext, instead of from the
 * truststore handed to the superclass.
 */
package com.daltetra.android.http;

import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.SSLContext;

import org.apache.http.conn.ssl.SSLSocketFactory;

public class MySSLSocketFactory extends SSLSocketFactory {

    /**
     * SSLContext.getInstance runs as a field initializer, which is why the constructor declares
     * NoSuchAlgorithmException.
     */
    private SSLContext sslContext = SSLContext.getInstance("TLS");

    public MySSLSocketFactory(KeyStore truststore) throws NoSuchAlgorithmException, KeyManagementException,
            KeyStoreException, UnrecoverableKeyException {
        super(truststore);

        // null trust managers select the platform defaults, which validate the server certificate chain
        sslContext.init(null, null, null);
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException,
            UnknownHostException {
        // Both overrides take sockets from sslContext. This one layers TLS over an already
        // connected socket for the given host and port, and closes the underlying socket with it
        // when autoClose is true.
        return sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
    }

    @Override
    public Socket createSocket() throws IOException {
        return sslContext.getSocketFactory().createSocket();
    }

}
