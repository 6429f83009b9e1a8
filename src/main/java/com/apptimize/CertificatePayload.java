/*
 * Describes a signing certificate for diagnostics.
 */
package com.apptimize;

import java.security.cert.X509Certificate;

/** Diagnostic payload describing a signing certificate that did not match. */
class CertificatePayload {
    final X509Certificate certificate;

    CertificatePayload(X509Certificate certificate) {
        this.certificate = certificate;
    }

    @Override
    public String toString() {
        // Gives subject and issuer in the principal's default name form, and the serial number in
        // decimal.
        return "subject=" + certificate.getSubjectX500Principal().getName()
                + " issuer=" + certificate.getIssuerX500Principal().getName()
                + " serial=" + certificate.getSerialNumber();
    }
}
