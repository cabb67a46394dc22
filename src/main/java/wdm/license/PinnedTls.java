/*
 * Builds a TLS socket factory that accepts a server only when the JVM's default trust store
 * accepts its chain and a pinned public-key fingerprint also matches. Pins are base64 SHA-256
 * digests of encoded public keys, as produced by fingerprint. A match can be any certificate in
 * the chain. It can also be a trusted issuer of the chain's last certificate, if that issuer's key
 * verifies the certificate's signature. Client checks and accepted issuers pass to the default
 * manager unchanged.
 */
package wdm.license;

import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

final class PinnedTls {
    private PinnedTls() { }

    /** Base64 of the SHA-256 digest of the certificate's public key. */
    static String fingerprint(X509Certificate cert) throws Exception {
        return Base64.getEncoder().encodeToString(
                MessageDigest.getInstance("SHA-256").digest(cert.getPublicKey().getEncoded()));
    }

    static SSLSocketFactory createPinnedSocketFactory(List<String> pins) throws Exception {
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // A null KeyStore makes the factory use the JVM's default trusted CAs.
        tmf.init((KeyStore) null);
        X509TrustManager defaultTm = null;
        for (TrustManager tm : tmf.getTrustManagers()) {
            // Keeps the last X509TrustManager the factory returns; every check below delegates to
            // it.
            if (tm instanceof X509TrustManager) defaultTm = (X509TrustManager) tm;
        }
        final X509TrustManager defaultTrust = defaultTm;

        // The default CA check runs first; the chain, or the trusted issuer of
        // its last certificate, must also carry one of the pinned keys.
        X509TrustManager pinning = new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                defaultTrust.checkClientTrusted(chain, authType);
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                // Throws first if the default CA check fails, so pins add to normal chain
                // validation and never replace it.
                defaultTrust.checkServerTrusted(chain, authType);
                try {
                    for (X509Certificate cert : chain) {
                        if (pins.contains(fingerprint(cert))) {
                            return;
                        }
                    }
                    // For a chain that does not contain a pinned key itself, the issuer of its
                    // last certificate is looked up among the accepted issuers by subject name.
                    X509Certificate leaf = chain[chain.length - 1];
                    for (X509Certificate issuer : defaultTrust.getAcceptedIssuers()) {
                        if (issuer.getSubjectX500Principal().equals(leaf.getIssuerX500Principal())
                                && pins.contains(fingerprint(issuer))) {
                            try {
                                // A name match alone is not enough; if the signature check fails,
                                // the loop tries the next issuer with the same subject.
                                leaf.verify(issuer.getPublicKey());
                                return;
                            } catch (Exception ignored) {
                            }
                        }
                    }
                } catch (Exception e) {
                    // Errors from hashing or lookup are wrapped so the handshake fails as a
                    // certificate error.
                    throw new CertificateException("pin check failed", e);
                }
                // Reached when neither pass finds a pin, so the handshake is refused.
                throw new CertificateException("license server certificate does not match the pinned keys");
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return defaultTrust.getAcceptedIssuers();
            }
        };

        SSLContext sc = SSLContext.getInstance("TLS");
        // Only the trust manager is replaced; null key managers and a null random source let the
        // provider pick its defaults.
        sc.init(null, new TrustManager[]{pinning}, null);
        return sc.getSocketFactory();
    }
}
