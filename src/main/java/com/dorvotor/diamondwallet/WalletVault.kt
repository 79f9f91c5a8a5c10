package com.dorvotor.diamondwallet

import android.content.Context
import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import org.web3j.crypto.Bip32ECKeyPair
import org.web3j.crypto.Bip32ECKeyPair.HARDENED_BIT
import org.web3j.crypto.Credentials
import org.web3j.crypto.Keys
import org.web3j.crypto.MnemonicUtils
import java.security.KeyStore
import java.security.SecureRandom
import java.util.Locale
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

// The wallet's BIP-39 phrase, kept only AES-GCM encrypted under an Android keystore key that needs a strong biometric.
class WalletVault(context: Context) {
    private val preferences = context.getSharedPreferences("diamond_wallet_vault", Context.MODE_PRIVATE)

    fun hasWallet(): Boolean = preferences.contains("encrypted_mnemonic")

    fun address(): String = preferences.getString("address", "").orEmpty()

    fun createWallet(): Credentials =
        store(MnemonicUtils.generateMnemonic(ByteArray(16).also { SecureRandom().nextBytes(it) }))

    fun importWallet(mnemonic: String): Credentials {
        val words = mnemonic.trim().lowercase(Locale.US).split(Regex("\\s+"))
        val phrase = words.joinToString(" ")
        require(words.size in 12..24 && words.size % 3 == 0 && MnemonicUtils.validateMnemonic(phrase)) {
            "The recovery phrase is not a valid BIP-39 phrase of 12, 15, 18, 21 or 24 words."
        }
        return store(phrase)
    }

    fun revealMnemonic(): String {
        val sealed = Base64.decode(
            preferences.getString("encrypted_mnemonic", null) ?: error("No Ethereum wallet exists on this device."),
            Base64.NO_WRAP
        )
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.DECRYPT_MODE, key(), GCMParameterSpec(128, sealed, 0, 12))
        return String(cipher.doFinal(sealed, 12, sealed.size - 12), Charsets.UTF_8)
    }

    fun credentials(): Credentials = credentialsOf(revealMnemonic())

    fun ensureAuthenticationKey() {
        if (key() != null) return
        val spec = KeyGenParameterSpec.Builder(KEY_ALIAS, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
            .setKeySize(256)
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setUserAuthenticationRequired(true)
        if (Build.VERSION.SDK_INT >= 30) spec.setUserAuthenticationParameters(15, KeyProperties.AUTH_BIOMETRIC_STRONG)
        else @Suppress("DEPRECATION") spec.setUserAuthenticationValidityDurationSeconds(15)
        KeyGenerator.getInstance("AES", "AndroidKeyStore").apply { init(spec.build()) }.generateKey()
    }

    private fun store(phrase: String): Credentials {
        val credentials = credentialsOf(phrase)
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.ENCRYPT_MODE, checkNotNull(key()) { "The secure wallet key is missing." })
        val sealed = cipher.iv + cipher.doFinal(phrase.toByteArray(Charsets.UTF_8))
        check(
            preferences.edit()
                .putString("encrypted_mnemonic", Base64.encodeToString(sealed, Base64.NO_WRAP))
                .putString("address", Keys.toChecksumAddress(credentials.address))
                .commit()
        ) { "The wallet could not be saved." }
        return credentials
    }

    private fun key(): SecretKey? =
        KeyStore.getInstance("AndroidKeyStore").apply { load(null) }.getKey(KEY_ALIAS, null) as SecretKey?

    private fun credentialsOf(phrase: String): Credentials {
        val master = Bip32ECKeyPair.generateKeyPair(MnemonicUtils.generateSeed(phrase, ""))
        val path = intArrayOf(44 or HARDENED_BIT, 60 or HARDENED_BIT, HARDENED_BIT, 0, 0)
        return Credentials.create(Bip32ECKeyPair.deriveKeyPair(master, path))
    }

    private companion object {
        const val KEY_ALIAS = "diamond_wallet_mnemonic_key"
        const val TRANSFORMATION = "AES/GCM/NoPadding"
    }
}
