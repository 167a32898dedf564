package com.norneren.chat.crypto

import android.content.Context
import android.util.Base64
import android.util.Log
import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.spec.ECGenParameterSpec
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.X509EncodedKeySpec
import javax.crypto.Cipher
import javax.crypto.KeyAgreement
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * End-to-end encryption using ECDH P-256 + AES-256-GCM.
 *
 * Flow:
 * 1. The device generates an EC key pair once and stores it in SharedPreferences.
 * 2. The public key is exposed via [getPublicKeyBase64].
 * 3. When sending a message, [encrypt] derives a shared AES key via ECDH using the
 *    recipient's public key, then encrypts with AES-256-GCM.
 * 4. When receiving, [decrypt] reverses the process.
 */
object E2EECrypto {

    private const val PREFS_NAME = "tring_e2ee_keys"
    private const val KEY_PRIV   = "e2ee_private_key"
    private const val KEY_PUB    = "e2ee_public_key"

    private var localKeyPair: KeyPair? = null

    /** Restores the stored key pair or creates and stores a new one; returns the public key in Base64. */
    fun initialize(context: Context): String {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

        val existingPub  = prefs.getString(KEY_PUB,  null)
        val existingPriv = prefs.getString(KEY_PRIV, null)

        if (existingPub != null && existingPriv != null) {
            try {
                val keyFactory = KeyFactory.getInstance("EC")
                val pubKey  = keyFactory.generatePublic(
                    X509EncodedKeySpec(Base64.decode(existingPub, Base64.DEFAULT))
                )
                val privKey = keyFactory.generatePrivate(
                    PKCS8EncodedKeySpec(Base64.decode(existingPriv, Base64.DEFAULT))
                )
                localKeyPair = KeyPair(pubKey, privKey)
                return existingPub
            } catch (e: Exception) {
                Log.w("E2EE", "Key restore failed, generating fresh pair", e)
            }
        }

        // Generate fresh P-256 key pair
        val kpg = KeyPairGenerator.getInstance("EC")
        kpg.initialize(ECGenParameterSpec("secp256r1"))
        val kp = kpg.generateKeyPair()
        localKeyPair = kp

        val pubBase64  = Base64.encodeToString(kp.public.encoded,  Base64.NO_WRAP)
        val privBase64 = Base64.encodeToString(kp.private.encoded, Base64.NO_WRAP)

        prefs.edit()
            .putString(KEY_PUB,  pubBase64)
            .putString(KEY_PRIV, privBase64)
            .apply()

        return pubBase64
    }

    fun getPublicKeyBase64(): String? {
        return localKeyPair?.public?.encoded
            ?.let { Base64.encodeToString(it, Base64.NO_WRAP) }
    }

    /**
     * Derive a shared 256-bit AES key from the local private key and the
     * remote party's Base64-encoded public key.
     */
    fun deriveSharedKey(remotePublicKeyBase64: String): SecretKey {
        val kp = localKeyPair ?: error("Local E2EE private key not initialized")

        val remotePubKey = KeyFactory.getInstance("EC").generatePublic(
            X509EncodedKeySpec(Base64.decode(remotePublicKeyBase64, Base64.DEFAULT))
        )

        val ka = KeyAgreement.getInstance("ECDH")
        ka.init(kp.private)
        ka.doPhase(remotePubKey, true)
        val rawSecret = ka.generateSecret()

        // Derive 32-byte AES key via SHA-256
        val digest = MessageDigest.getInstance("SHA-256")
        val aesKeyBytes = digest.digest(rawSecret)

        return SecretKeySpec(aesKeyBytes, "AES")
    }

    /**
     * Encrypt a plaintext string for a specific recipient.
     * Returns a Base64-encoded `"e2ee:"` prefixed ciphertext bundle:
     *   [12-byte IV] [ciphertext + 16-byte GCM tag]
     */
    fun encrypt(plaintext: String, remotePublicKeyBase64: String): String {
        val aesKey = deriveSharedKey(remotePublicKeyBase64)
        val iv     = ByteArray(12).also { SecureRandom().nextBytes(it) }

        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, aesKey, GCMParameterSpec(128, iv))
        val ciphertextAndTag = cipher.doFinal(plaintext.toByteArray(Charsets.UTF_8))

        val bundle = iv + ciphertextAndTag
        return "e2ee:" + Base64.encodeToString(bundle, Base64.NO_WRAP)
    }

    /**
     * Decrypt a `"e2ee:"` prefixed ciphertext bundle produced by [encrypt].
     */
    fun decrypt(encryptedPayload: String, remotePublicKeyBase64: String): String {
        if (!encryptedPayload.startsWith("e2ee:")) return encryptedPayload

        val bundle           = Base64.decode(encryptedPayload.removePrefix("e2ee:"), Base64.DEFAULT)
        if (bundle.size < 12) return encryptedPayload // corrupt

        val iv               = bundle.copyOfRange(0, 12)
        val ciphertextAndTag = bundle.copyOfRange(12, bundle.size)
        val aesKey           = deriveSharedKey(remotePublicKeyBase64)

        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, aesKey, GCMParameterSpec(128, iv))
        val plaintext = cipher.doFinal(ciphertextAndTag)

        return String(plaintext, Charsets.UTF_8)
    }
}
