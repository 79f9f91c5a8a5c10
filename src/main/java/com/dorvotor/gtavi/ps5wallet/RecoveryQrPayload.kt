package com.dorvotor.gtavi.ps5wallet

import org.web3j.crypto.MnemonicUtils
import java.util.Locale

object RecoveryQrPayload {
    fun parse(raw: String?): String {
        val words = raw.orEmpty().trim().lowercase(Locale.US).split(Regex("\\s+"))
        val phrase = words.joinToString(" ")
        require(words.size == 12 && MnemonicUtils.validateMnemonic(phrase)) {
            "The QR code does not hold exactly 12 valid BIP-39 words."
        }
        return phrase
    }
}
