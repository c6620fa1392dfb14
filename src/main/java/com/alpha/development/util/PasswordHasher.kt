package com.alpha.development.util

import android.util.Base64
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

/** Salted PBKDF2 password hashes, stored as "pbkdf2$iterations$salt$hash" with Base64 parts. */
object PasswordHasher {
    private const val PREFIX = "pbkdf2"
    private const val ITERATIONS = 100_000

    fun hash(password: String): String {
        val salt = ByteArray(16).also { SecureRandom().nextBytes(it) }
        return listOf(PREFIX, "$ITERATIONS", encode(salt), encode(derive(password, salt, ITERATIONS))).joinToString("$")
    }

    /** A stored value without the hash form was saved before hashing and is compared as it is. */
    fun verify(password: String, stored: String): Boolean {
        val parts = stored.split("$")
        if (parts.size != 4 || parts[0] != PREFIX) return password == stored
        val salt = Base64.decode(parts[2], Base64.NO_WRAP)
        return MessageDigest.isEqual(Base64.decode(parts[3], Base64.NO_WRAP), derive(password, salt, parts[1].toInt()))
    }

    private fun derive(password: String, salt: ByteArray, iterations: Int): ByteArray =
        SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
            .generateSecret(PBEKeySpec(password.toCharArray(), salt, iterations, 256)).encoded

    private fun encode(bytes: ByteArray): String = Base64.encodeToString(bytes, Base64.NO_WRAP)
}
