package com.oblazo.android.commons.utils

import android.content.Context
import android.util.Base64

import com.oblazo.android.commons.models.KeyExchange

import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.PrivateKey
import java.security.PublicKey
import java.security.SecureRandom
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.X509EncodedKeySpec

import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Secure sending: the device keeps an RSA key pair; its public key goes to the platform sealed
 * for the application's public key, and pushes sealed for the device are opened with its private
 * key. A sealed value is a fresh AES-256 key wrapped with RSA-OAEP (securedKey) and the data
 * encrypted with it in AES-GCM as IV + ciphertext (securedData), each in Base64.
 */
class SecretDataUtils {

    /**
     * The Base64 body of a PEM key, without its armour lines and white space.
     */
    fun cleanKey(key: String): String {
        // Accepts PEM or bare Base64: the "-----BEGIN PUBLIC KEY-----" style lines and all line
        // breaks are dropped, leaving the Base64 body.
        return key.replace(Regex("-----(BEGIN|END)[A-Z ]*-----"), "").replace(Regex("\\s"), "")
    }

    /**
     * The device's key pair, made and stored on first use.
     */
    fun getKeyPair(context: Context): KeyPair? {
        return try {
            val publicKey = CorePreferenceUtils.getString(context, PREFS_PUBLIC_KEY)
            val privateKey = getPrivateKey(context)
            // Both halves must be stored. If either is missing, a new pair replaces both, and data
            // sealed for the old public key can no longer be opened.
            if (publicKey != null && privateKey != null) {
                KeyPair(publicKey(publicKey), privateKey)
            } else {
                // 2048-bit RSA with OAEP/SHA-1 carries at most 214 bytes per block, enough for the
                // 32-byte AES key that seal wraps.
                val generator = KeyPairGenerator.getInstance(RSA)
                generator.initialize(2048)
                val pair = generator.generateKeyPair()
                // The public half is written before the private one: X.509 and PKCS#8, each as
                // one-line Base64.
                CorePreferenceUtils.setString(context, PREFS_PUBLIC_KEY, encode(pair.public.encoded))
                CorePreferenceUtils.setString(context, PREFS_PRIVATE_KEY, encode(pair.private.encoded))
                pair
            }
        } catch (e: Exception) {
            // A stored key that no longer parses ends here and gives null; it is not replaced.
            Log(TAG, context).e(e.localizedMessage).writeLog()
            null
        }
    }

    fun getPrivateKey(context: Context): PrivateKey? {
        return try {
            CorePreferenceUtils.getString(context, PREFS_PRIVATE_KEY)?.let {
                KeyFactory.getInstance(RSA).generatePrivate(PKCS8EncodedKeySpec(decode(it)))
            }
        } catch (e: Exception) {
            Log(TAG, context).e(e.localizedMessage).writeLog()
            null
        }
    }

    /**
     * The device public key sealed for the application's public key (X.509, Base64).
     */
    fun getDeviceSecuredKeys(keyPair: KeyPair, serverPublicKey: String): KeyExchange? {
        return try {
            // The payload is the Base64 text of the device's X.509 public key, as UTF-8 bytes.
            seal(publicKey(cleanKey(serverPublicKey)), encode(keyPair.public.encoded).toByteArray(Charsets.UTF_8))
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    /**
     * @return the opened data, null when it can't be opened with this key
     */
    fun decryptPush(privateKey: PrivateKey?, securedKey: String, securedData: String): String? {
        return try {
            val rsa = Cipher.getInstance(RSA_MODE)
            rsa.init(Cipher.DECRYPT_MODE, privateKey)
            // The unwrapped bytes become the AES key, 32 of them when made by seal.
            val key = SecretKeySpec(rsa.doFinal(decode(securedKey)), AES)
            val data = decode(securedData)
            val aes = Cipher.getInstance(AES_MODE)
            // The first IV_SIZE bytes are the IV, the rest ciphertext ending in a 16-byte tag: 50
            // bytes give 22 bytes of text.
            aes.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, data, 0, IV_SIZE))
            String(aes.doFinal(data, IV_SIZE, data.size - IV_SIZE), Charsets.UTF_8)
        } catch (e: Exception) {
            // A null or wrong private key, altered data, or data shorter than the IV all end here
            // as null.
            e.printStackTrace()
            null
        }
    }

    private fun seal(publicKey: PublicKey, data: ByteArray): KeyExchange {
        val generator = KeyGenerator.getInstance(AES)
        generator.init(256)
        val key: SecretKey = generator.generateKey()
        // A fresh key and a fresh random IV on every call; GCM must never reuse an IV with the
        // same key.
        val iv = ByteArray(IV_SIZE).also { SecureRandom().nextBytes(it) }
        val aes = Cipher.getInstance(AES_MODE)
        aes.init(Cipher.ENCRYPT_MODE, key, GCMParameterSpec(128, iv))
        val rsa = Cipher.getInstance(RSA_MODE)
        rsa.init(Cipher.ENCRYPT_MODE, publicKey)
        // The IV goes in front of the ciphertext, the layout decryptPush reads.
        return KeyExchange(encode(rsa.doFinal(key.encoded)), encode(iv + aes.doFinal(data)))
    }

    private fun publicKey(key: String): PublicKey =
        KeyFactory.getInstance(RSA).generatePublic(X509EncodedKeySpec(decode(key)))

    private fun encode(bytes: ByteArray): String = Base64.encodeToString(bytes, Base64.NO_WRAP)

    /**
     * DEFAULT also accepts line breaks, so wrapped Base64 decodes too, while encode writes one
     * line (NO_WRAP).
     */
    private fun decode(text: String): ByteArray = Base64.decode(text, Base64.DEFAULT)

    companion object {
        private const val TAG = "[IND]SecretDataUtils"
        private const val PREFS_PUBLIC_KEY = "com.oblazo.prefs.devicePublicKey"
        private const val PREFS_PRIVATE_KEY = "com.oblazo.prefs.devicePrivateKey"
        private const val RSA = "RSA"
        // Both modes must match the other side exactly; values sealed with another mode or padding
        // will not open.
        private const val RSA_MODE = "RSA/ECB/OAEPWithSHA-1AndMGF1Padding"
        private const val AES = "AES"
        private const val AES_MODE = "AES/GCM/NoPadding"
        private const val IV_SIZE = 12
    }
}
