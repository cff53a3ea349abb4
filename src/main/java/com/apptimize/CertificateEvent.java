/*
 * Wraps one X509 certificate; toString returns its subject's distinguished name as
 * X500Principal.getName formats it.
 */
package com.apptimize;

import java.security.cert.X509Certificate;

// The detail of a debuggable app's signing certificate that is not a debug certificate: its subject.
final class CertificateEvent {
    private final X509Certificate certificate;

    CertificateEvent(X509Certificate certificate) {
        this.certificate = certificate;
    }

    @Override
    public String toString() {
        return certificate.getSubjectX500Principal().getName();
    }
}
