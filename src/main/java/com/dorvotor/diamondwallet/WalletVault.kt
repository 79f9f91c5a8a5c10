// SKELETON (lead's placeholder so the build compiles; to be replaced whole)
package com.dorvotor.diamondwallet

import android.content.Context
import org.web3j.crypto.Credentials

class WalletVault(context: Context) {
    fun hasWallet(): Boolean = false
    fun address(): String = ""
    fun createWallet(): Credentials = TODO()
    fun importWallet(mnemonic: String): Credentials = TODO()
    fun revealMnemonic(): String = TODO()
    fun credentials(): Credentials = TODO()
    fun ensureAuthenticationKey(): Unit = TODO()
}
