package com.dorvotor.unocredits

import android.content.SharedPreferences
import android.nfc.cardemulation.HostApduService
import android.os.Bundle
import java.nio.charset.StandardCharsets

// The sender's side of an UNO Credits transfer: serves the armed payload (or, after the ack, its receipt) to the reader.
class UnoCreditsHceService : HostApduService() {
    private var served = ByteArray(0)
    private var offset = 0

    override fun processCommandApdu(commandApdu: ByteArray, extras: Bundle?): ByteArray {
        val prefs = getSharedPreferences("uno_credits_hce_prefs", MODE_PRIVATE)
        return when {
            commandApdu.contentEquals(selectAid(UNO_CREDITS_AID)) -> {
                offset = 0
                SW_OK
            }
            commandApdu.contentEquals(UNO_READ_COMMAND) -> {
                if (offset == 0) served = servedPayload(prefs).toByteArray(StandardCharsets.UTF_8)
                val end = minOf(offset + UNO_CHUNK_SIZE, served.size)
                val chunk = served.copyOfRange(offset, end)
                offset = end
                chunk + SW_OK
            }
            commandApdu.size > 5 && commandApdu.copyOfRange(0, 4).contentEquals(UNO_ACK_HEADER) ->
                if (acceptAck(prefs, String(commandApdu.copyOfRange(5, commandApdu.size), StandardCharsets.UTF_8))) SW_OK else SW_REFUSED
            else -> SW_UNKNOWN
        }
    }

    override fun onDeactivated(reason: Int) {
        offset = 0
    }

    private fun servedPayload(prefs: SharedPreferences): String {
        val receiptSession = prefs.getString("receipt_session_id", "").orEmpty()
        if (receiptSession.isEmpty()) return prefs.getString("outgoing_payload", "").orEmpty()
        return listOf(
            "UNOCR1",
            receiptSession,
            prefs.getLong("receipt_amount_cents", 0L).toString(),
            prefs.getString("receipt_receiver_device", "").orEmpty(),
            prefs.getLong("receipt_ts", 0L).toString(),
            if (prefs.getBoolean("receipt_completed", false)) "1" else "0"
        ).joinToString("|")
    }

    // UNOCACK1|session|amountCents|receiverDevice|timestamp, matching the armed send.
    private fun acceptAck(prefs: SharedPreferences, ack: String): Boolean {
        val parts = ack.split("|")
        if (parts.size != 5 || parts[0] != "UNOCACK1" || parts[3].isBlank()) return false
        val session = prefs.getString("pending_send_session", "").orEmpty()
        val amount = prefs.getLong("pending_send_amount_cents", 0L)
        if (session.isEmpty() || parts[1] != session || parts[2].toLongOrNull() != amount) return false
        if (prefs.getBoolean("ack_native_debited", false) && prefs.getString("ack_session_id", "") == session) return true
        val now = System.currentTimeMillis()
        val balance = prefs.getLong("balance_cents", 0L)
        return prefs.edit()
            .putString("ack_session_id", session)
            .putLong("ack_amount_cents", amount)
            .putString("ack_receiver_device", parts[3])
            .putLong("ack_ts", now)
            .putLong("balance_cents", (balance - amount).coerceAtLeast(0L))
            .putBoolean("ack_native_debited", true)
            .putString("receipt_session_id", session)
            .putLong("receipt_amount_cents", amount)
            .putString("receipt_receiver_device", parts[3])
            .putLong("receipt_ts", now)
            .putBoolean("receipt_completed", true)
            .commit()
    }

    private companion object {
        val SW_OK = byteArrayOf(0x90.toByte(), 0x00)
        val SW_REFUSED = byteArrayOf(0x69, 0x85.toByte())
        val SW_UNKNOWN = byteArrayOf(0x6D, 0x00)
    }
}
