package com.ibm.jsse;

import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import javax.security.auth.x500.X500Principal;

/**
 * The issuer of a certificate as an X500Principal.
 */
final class PrincipalConverter {

    /**
     * The cast throws ClassCastException for a certificate that is not X.509. This gives the
     * issuer, not the subject.
     */
    static X500Principal convert(Certificate cert) {
        return ((X509Certificate) cert).getIssuerX500Principal();
    }
}
