package com.talretia.presencepilot

import android.content.Context
import java.io.File
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.SecureRandom
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import java.security.spec.PKCS8EncodedKeySpec
import java.util.Base64

/**
 * The device's secrets, each made once and kept in the app's private storage: the database
 * password and the EC key pair that signs every event (the server checks with the public key sent
 * at registration).
 */
class Vault(context: Context) {
    private val dir = File(context.noBackupFilesDir, "vault")

    fun databasePassword(): String = String(read("database") {
        Base64.getEncoder().encode(ByteArray(32).also(SecureRandom()::nextBytes))
    })

    fun publicKey(): String = Base64.getEncoder().encodeToString(keys().second)

    /** Signs the exact string given; the result is Base64 DER. */
    fun sign(text: String): String = Signature.getInstance("SHA256withECDSA").run {
        initSign(keys().first)
        update(text.toByteArray(Charsets.UTF_8))
        Base64.getEncoder().encodeToString(sign())
    }

    /** The private key and the public key's X.509 encoding, kept together in one file. */
    private fun keys(): Pair<PrivateKey, ByteArray> {
        val (public, private) = String(read("device") {
            val pair = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()
            "${Base64.getEncoder().encodeToString(pair.public.encoded)}\n${Base64.getEncoder().encodeToString(pair.private.encoded)}".toByteArray()
        }).split("\n").map(Base64.getDecoder()::decode)
        return KeyFactory.getInstance("EC").generatePrivate(PKCS8EncodedKeySpec(private)) to public
    }

    /** Reads a secret, making and keeping it first when it is missing. */
    private fun read(name: String, make: () -> ByteArray): ByteArray = synchronized(Vault::class.java) {
        val file = File(dir, name)
        if (!file.exists()) {
            dir.mkdirs()
            val temporary = File(dir, "$name.new")
            temporary.writeBytes(make())
            check(temporary.renameTo(file)) { "Could not keep the device secret" }
        }
        file.readBytes()
    }

    companion object {
        /** Lowercase hex SHA-256. */
        fun sha(bytes: ByteArray): String =
            MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
    }
}
