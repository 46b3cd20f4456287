package com.calvilor.server;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * A self-signed certificate for 127.0.0.1 (made by the JDK's keytool) for the stand-ins that speak TLS
 * (the FTPS site, DropboxServer), and trust in it for this JVM's clients, as a device trusts the real sites.
 */
public class LoopbackCert {

	public static final String PASSWORD = "stand-in";

	public static synchronized File keyStore() throws Exception {
		File file = new File("target/loopback-cert.p12");
		if (!file.exists()) {
			file.getParentFile().mkdirs();
			Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
					"-keyalg", "RSA", "-keysize", "2048", "-alias", "loopback", "-dname", "CN=127.0.0.1",
					"-ext", "SAN=ip:127.0.0.1", "-validity", "3650", "-storetype", "PKCS12",
					"-keystore", file.getPath(), "-storepass", PASSWORD).inheritIO().start();
			if (keytool.waitFor() != 0)
				throw new IllegalStateException("keytool failed");
		}
		return file;
	}

	/** The default trust (TrustManagerFactory without a key store, HttpsURLConnection) takes this certificate. */
	public static void trust() throws Exception {
		File file = keyStore();
		System.setProperty("javax.net.ssl.trustStore", file.getAbsolutePath());
		System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD);
		System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(file)) {
			ks.load(in, PASSWORD.toCharArray());
		}
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(ks);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(null, tmf.getTrustManagers(), null);
		HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
	}
}
