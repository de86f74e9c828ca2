/*
 * Makes a fresh 2048-bit RSA key pair and a self-signed SHA256withRSA certificate for CN=name,
 * valid from one day back for 365 days.
 */
package org.readium.nook.sdk.android.launcher.util

import android.content.Context
import android.util.Pair
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder
import java.math.BigInteger
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.cert.Certificate
import java.util.Date

/** Stand-in for the SDK launcher's TLS helper: makes the self-signed certificate of the local server. */
object NookAsyncSSLSocketWrapper {
    private const val DAY_MS = 24L * 60 * 60 * 1000

    @JvmStatic
    fun selfSignCertificate(context: Context?, name: String): Pair<KeyPair, Certificate> {
        val generator = KeyPairGenerator.getInstance("RSA")
        generator.initialize(2048)
        val keyPair = generator.generateKeyPair()
        val subject = X500Name("CN=$name")
        val now = System.currentTimeMillis()
        val builder = JcaX509v3CertificateBuilder(subject, BigInteger.valueOf(now), Date(now - DAY_MS),
            Date(now + 365 * DAY_MS), subject, keyPair.public)
        val signer = JcaContentSignerBuilder("SHA256withRSA").build(keyPair.private)
        val certificate = JcaX509CertificateConverter().getCertificate(builder.build(signer))
        return Pair(keyPair, certificate)
    }
}
