/*
 * Loads, or on first use creates, the RSA key pair and self-signed certificate the OPC UA client
 * presents, using Milo's certificate builder and the JDK keystore API. Both branches use the same
 * file name, alias and password, so a file written by one run is read back by the next. Call load
 * before either getter; until then both return null.
 */
package cn.talnezo.flowopcuaclient.service;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import org.eclipse.milo.opcua.stack.core.util.SelfSignedCertificateBuilder;
import org.eclipse.milo.opcua.stack.core.util.SelfSignedCertificateGenerator;

/**
 * Client certificate and key pair, kept in a PKCS12 keystore in the given folder: the first load
 * makes the folder and a self-signed certificate, later loads read it back, so a server that
 * trusted the certificate once goes on trusting it.
 */
public class KeyStoreLoader {
    private static final String APPLICATION_URI = "urn:htkj:flow-opcua:client";
    private static final String KEYSTORE_FILE = "flow-opcua-client.pfx";
    private static final String ALIAS = "client";
    private static final char[] PASSWORD = "flow-opcua-client".toCharArray();

    private X509Certificate clientCertificate;
    private KeyPair clientKeyPair;

    public KeyStoreLoader load(Path baseDir) throws Exception {
        Files.createDirectories(baseDir);
        Path file = baseDir.resolve(KEYSTORE_FILE);
        KeyStore keyStore = KeyStore.getInstance("PKCS12");

        // Only the file's existence is checked, so a damaged file or one stored under another
        // password makes keyStore.load throw instead of being made again.
        if (Files.exists(file)) {
            try (InputStream in = Files.newInputStream(file)) {
                keyStore.load(in, PASSWORD);
            }
            clientCertificate = (X509Certificate) keyStore.getCertificate(ALIAS);
            // The public key comes from the stored certificate, so the pair matches the
            // certificate a server has already seen.
            clientKeyPair = new KeyPair(clientCertificate.getPublicKey(), (PrivateKey) keyStore.getKey(ALIAS, PASSWORD));
        } else {
            clientKeyPair = SelfSignedCertificateGenerator.generateRsaKeyPair(2048);
            clientCertificate = new SelfSignedCertificateBuilder(clientKeyPair)
                    .setCommonName("flow-opcua-client")
                    .setApplicationUri(APPLICATION_URI)
                    .build();
            // A null stream sets up an empty keystore; setKeyEntry throws if the keystore was
            // never loaded.
            keyStore.load(null, PASSWORD);
            // The chain is this one certificate, and it is stored under the alias and password
            // that the read branch uses.
            keyStore.setKeyEntry(ALIAS, clientKeyPair.getPrivate(), PASSWORD, new X509Certificate[]{clientCertificate});
            try (OutputStream out = Files.newOutputStream(file)) {
                keyStore.store(out, PASSWORD);
            }
        }
        // Returning this lets a caller chain a getter onto load.
        return this;
    }

    public X509Certificate getClientCertificate() {
        return clientCertificate;
    }

    public KeyPair getClientKeyPair() {
        return clientKeyPair;
    }
}
