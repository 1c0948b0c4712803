/*
 * Encrypts a text payload so that only the holder of a matching RSA private key can read it. The
 * receiving side calls generateKeyPair and shares publicKeyB64; the sender passes that string to
 * seal. seal encrypts the text with a fresh AES-256-GCM key and wraps that key with RSA-OAEP. open
 * reverses both steps with the private key.
 */
package com.obrivio.tv.data

import android.util.Base64
import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.PrivateKey
import java.security.PublicKey
import java.security.SecureRandom
import java.security.spec.X509EncodedKeySpec
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.json.JSONObject

/**
 * Hybrid RSA-OAEP + AES-256-GCM.
 * Envelope = { k: RSA-OAEP(aesKey), iv: 12 bytes, ct: AES-GCM(plaintext) }, all base64.
 */
object HouseholdCrypto {
    private const val RSA = "RSA/ECB/OAEPWithSHA-256AndMGF1Padding"
    private const val AES = "AES/GCM/NoPadding"
    /**
     * GCM appends this 128-bit tag to the ciphertext, and open must use the same length.
     */
    private const val GCM_TAG_BITS = 128

    /** Fresh 2048-bit RSA keypair. */
    fun generateKeyPair(): KeyPair =
        KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()

    /** Standard base64 of the X.509/SPKI public key. */
    fun publicKeyB64(kp: KeyPair): String =
        Base64.encodeToString(kp.public.encoded, Base64.NO_WRAP)

    /**
     * Expects the unwrapped base64 X.509 key that publicKeyB64 produces; malformed input throws.
     */
    private fun publicKeyFromB64(b64: String): PublicKey =
        KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(Base64.decode(b64, Base64.NO_WRAP)))

    /** Seal [plaintext] to the joiner's [joinerPubKeyB64] → {k, iv, ct} base64 envelope. */
    fun seal(plaintext: String, joinerPubKeyB64: String): JSONObject {
        // A new AES key for every envelope.
        val aesKey = KeyGenerator.getInstance("AES").run { init(256); generateKey() }
        // 12 bytes is the standard GCM nonce length.
        val iv = ByteArray(12).also { SecureRandom().nextBytes(it) }
        val gcm = Cipher.getInstance(AES).apply { init(Cipher.ENCRYPT_MODE, aesKey, GCMParameterSpec(GCM_TAG_BITS, iv)) }
        val ct = gcm.doFinal(plaintext.toByteArray(Charsets.UTF_8))
        // A 2048-bit OAEP/SHA-256 key can wrap up to 190 bytes, so the 32-byte AES key fits.
        val k = Cipher.getInstance(RSA).apply { init(Cipher.ENCRYPT_MODE, publicKeyFromB64(joinerPubKeyB64)) }
            .doFinal(aesKey.encoded)
        return JSONObject().apply {
            put("k", Base64.encodeToString(k, Base64.NO_WRAP))
            put("iv", Base64.encodeToString(iv, Base64.NO_WRAP))
            put("ct", Base64.encodeToString(ct, Base64.NO_WRAP))
        }
    }

    /** Open an {k, iv, ct} envelope with the matching PRIVATE key → plaintext. Throws on a bad tag. */
    fun open(sealed: JSONObject, privateKey: PrivateKey): String {
        // getString throws when k, iv or ct is missing.
        val k = Base64.decode(sealed.getString("k"), Base64.NO_WRAP)
        val iv = Base64.decode(sealed.getString("iv"), Base64.NO_WRAP)
        val ct = Base64.decode(sealed.getString("ct"), Base64.NO_WRAP)
        // A private key that does not match the sealing public key fails here.
        val aesKeyBytes = Cipher.getInstance(RSA).apply { init(Cipher.DECRYPT_MODE, privateKey) }.doFinal(k)
        val aesKey = SecretKeySpec(aesKeyBytes, "AES")
        val gcm = Cipher.getInstance(AES).apply { init(Cipher.DECRYPT_MODE, aesKey, GCMParameterSpec(GCM_TAG_BITS, iv)) }
        // doFinal checks the tag and throws if ct or iv was altered.
        return String(gcm.doFinal(ct), Charsets.UTF_8)
    }
}
