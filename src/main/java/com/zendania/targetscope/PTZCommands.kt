package com.zendania.targetscope

import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.Base64

/**
 * The ONVIF preset envelopes, in the form of MainActivity's move and stop envelopes. Index i is
 * Preset i + 1 of GlobalConfigValues.initPresets and names the preset token i + 1 in both arrays.
 */
object PTZCommands {
    private fun envelope(action: String, token: Int) = "<v:Envelope xmlns:i=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:d=\"http://www.w3.org/2001/XMLSchema\" xmlns:c=\"http://www.w3.org/2003/05/soap-encoding\" xmlns:v=\"http://www.w3.org/2003/05/soap-envelope\">\n\t<v:Header>\n\t\t<Action mustUnderstand=\"1\" xmlns=\"http://www.w3.org/2005/08/addressing\">http://www.onvif.org/ver20/ptz/wsdl/$action</Action>\n\t\t<Security xmlns=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd\">\n\t\t\t<UsernameToken>\n\t\t\t\t<Username>admin</Username>\n\t\t\t\t<Password Type=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-username-token-profile-1.0#PasswordDigest\">PASSWORD_DIGEST_PLACEHOLDER</Password>\n\t\t\t\t<Nonce EncodingType=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-soap-message-security-1.0#Base64Binary\">MWQ5MTkwNDQ0MzJjY2YzNg==</Nonce>\n\t\t\t\t<Created xmlns=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd\">2021-05-16T02:04:16Z</Created>\n\t\t\t</UsernameToken>\n\t\t</Security>\n\t</v:Header>\n\t<v:Body>\n\t\t<$action xmlns=\"http://www.onvif.org/ver20/ptz/wsdl\">\n\t\t\t<ProfileToken>PROFILE_000</ProfileToken>\n\t\t\t<PresetToken>$token</PresetToken>\n\t\t</$action>\n\t</v:Body>\n</v:Envelope>"

    /** The camera's admin password, for its RTSP session and for the envelopes' UsernameToken */
    const val PASSWORD = "YOUR_PASSWORD"

    /**
     * Gives an envelope's UsernameToken a fresh nonce and creation time and their PasswordDigest,
     * Base64(SHA-1(nonce + created + password)), so the camera takes no request for a replay.
     */
    fun sign(envelope: String): String {
        val nonce = ByteArray(16).also { SecureRandom().nextBytes(it) }
        val created = Instant.now().truncatedTo(ChronoUnit.SECONDS).toString()
        val digest = MessageDigest.getInstance("SHA-1").digest(nonce + created.toByteArray() + PASSWORD.toByteArray())
        fun String.fill(tag: String, value: String) = replace(Regex("(<$tag\\b[^>]*>)[^<]*")) { it.groupValues[1] + value }
        val base64 = Base64.getEncoder()
        return envelope.fill("Password", base64.encodeToString(digest)).fill("Nonce", base64.encodeToString(nonce)).fill("Created", created)
    }

    val editArray = Array(10) { envelope("SetPreset", it + 1) }
    val goToArray = Array(10) { envelope("GotoPreset", it + 1) }
}
