package com.dorvotor.diamondwallet

import android.content.SharedPreferences
import android.nfc.cardemulation.HostApduService
import android.os.Bundle
import java.nio.charset.StandardCharsets

// The sender's side of an NFC payment: serves the payment request (or, once broadcast, its receipt) and takes the ack.
class DiamondHceService : HostApduService() {
    private var served = ByteArray(0)
    private var offset = 0

    override fun processCommandApdu(commandApdu: ByteArray, extras: Bundle?): ByteArray {
        val prefs = getSharedPreferences("diamond_wallet_prefs", MODE_PRIVATE)
        return when {
            commandApdu.contentEquals(EthereumWalletActivity.selectAid(DIAMOND_AID)) -> {
                offset = 0
                DIAMOND_BRAND.toByteArray(StandardCharsets.UTF_8) + SW_OK
            }
            commandApdu.contentEquals(DIAMOND_READ_COMMAND) -> {
                if (offset == 0) served = servedPayload(prefs).toByteArray(StandardCharsets.UTF_8)
                val end = minOf(offset + DIAMOND_CHUNK_SIZE, served.size)
                val chunk = served.copyOfRange(offset, end)
                offset = end
                chunk + SW_OK
            }
            commandApdu.size > 5 && commandApdu.copyOfRange(0, 4).contentEquals(DIAMOND_ACK_HEADER) ->
                if (acceptAck(prefs, String(commandApdu.copyOfRange(5, commandApdu.size), StandardCharsets.UTF_8))) SW_OK else SW_REFUSED
            else -> SW_UNKNOWN
        }
    }

    override fun onDeactivated(reason: Int) {
        offset = 0
    }

    private fun servedPayload(prefs: SharedPreferences): String {
        val receiptSession = prefs.getString("receipt_session_id", "").orEmpty()
        if (receiptSession.isEmpty()) return prefs.getString("outgoing_payment_request", "").orEmpty()
        return encodePaymentReceipt(
            DiamondPaymentReceipt(
                receiptSession,
                prefs.getString("receipt_amount_wei", "").orEmpty().toBigIntegerOrNull() ?: return "",
                prefs.getString("receipt_receiver_address", "").orEmpty(),
                prefs.getString("receipt_payment_tx", "").orEmpty(),
                prefs.getString("receipt_service_tx", "").orEmpty(),
                prefs.getLong("receipt_ts", 0L)
            )
        )
    }

    private fun acceptAck(prefs: SharedPreferences, payload: String): Boolean {
        val ack = parsePaymentAck(payload) ?: return false
        if (ack.sessionId != prefs.getString("pending_send_session", "") ||
            ack.amountWei.toString() != prefs.getString("pending_send_amount_wei", "")
        ) return false
        return prefs.edit()
            .putString("ack_session_id", ack.sessionId)
            .putString("ack_amount_wei", ack.amountWei.toString())
            .putString("ack_receiver_address", ack.receiverAddress)
            .putLong("ack_ts", ack.timestamp)
            .commit()
    }

    private companion object {
        val SW_OK = byteArrayOf(0x90.toByte(), 0x00)
        val SW_REFUSED = byteArrayOf(0x69, 0x85.toByte())
        val SW_UNKNOWN = byteArrayOf(0x6D, 0x00)
    }
}
