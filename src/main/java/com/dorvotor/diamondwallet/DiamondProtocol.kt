package com.dorvotor.diamondwallet

import android.content.SharedPreferences
import java.math.BigInteger

const val DIAMOND_AID = "F04449414D4F4E44"
const val DIAMOND_BRAND = "DIAMOND-ETH-1"
val DIAMOND_READ_COMMAND = byteArrayOf(0x80.toByte(), 0xB0.toByte(), 0x00, 0x00, 0x00)
val DIAMOND_ACK_HEADER = byteArrayOf(0x80.toByte(), 0xD0.toByte(), 0x00, 0x00)

// The most payload bytes one read answers; a shorter answer is the last one.
const val DIAMOND_CHUNK_SIZE = 220

// Receives the disclosed $4.99 service fee of each NFC payment and export.
const val SERVICE_FEE_ADDRESS = "0x0CCB732711C30dB6CFe635bF88c34E00232fDA23"

data class DiamondPaymentRequest(
    val sessionId: String,
    val amountWei: BigInteger,
    val amountUsdCents: Long,
    val senderAddress: String,
    val usdMicrosPerEth: Long,
    val timestamp: Long
)

data class DiamondPaymentAck(val sessionId: String, val amountWei: BigInteger, val receiverAddress: String, val timestamp: Long)

data class DiamondPaymentReceipt(
    val sessionId: String,
    val amountWei: BigInteger,
    val receiverAddress: String,
    val paymentTxHash: String,
    val serviceTxHash: String,
    val timestamp: Long
)

data class PendingIncomingPayment(val request: DiamondPaymentRequest, val receipt: DiamondPaymentReceipt)

data class PendingSignedPayment(
    val sessionId: String,
    val amountWei: BigInteger,
    val amountUsdCents: Long,
    val serviceFeeWei: BigInteger,
    val receiverAddress: String,
    val paymentRawTransaction: String,
    val paymentTxHash: String,
    val serviceRawTransaction: String,
    val serviceTxHash: String,
    val preparedAt: Long,
    val isLegacyMigration: Boolean
)

fun isDiamondSessionId(value: String): Boolean = Regex("[0-9A-F]{32}").matches(value)

fun isEthereumAddress(value: String): Boolean = Regex("0x[0-9a-fA-F]{40}").matches(value)

fun isTransactionHash(value: String): Boolean = Regex("0x[0-9a-fA-F]{64}").matches(value)

fun matchesIncomingReceipt(request: DiamondPaymentRequest, receipt: DiamondPaymentReceipt, address: String): Boolean =
    request.sessionId == receipt.sessionId && request.amountWei == receipt.amountWei &&
        receipt.receiverAddress.equals(address, ignoreCase = true)

fun encodePaymentRequest(request: DiamondPaymentRequest): String = with(request) {
    listOf("DMREQ1", sessionId, amountWei, amountUsdCents, senderAddress, usdMicrosPerEth, timestamp).joinToString("|")
}

fun parsePaymentRequest(payload: String): DiamondPaymentRequest? {
    val parts = fields(payload, "DMREQ1", 7) ?: return null
    val request = DiamondPaymentRequest(
        parts[1], positiveWei(parts[2]) ?: return null, parts[3].toLongOrNull() ?: return null,
        parts[4], parts[5].toLongOrNull() ?: return null, parts[6].toLongOrNull() ?: return null
    )
    val valid = request.amountUsdCents > 0 && isEthereumAddress(request.senderAddress) &&
        request.usdMicrosPerEth > 0 && request.timestamp > 0
    return request.takeIf { valid }
}

fun encodePaymentAck(ack: DiamondPaymentAck): String = with(ack) {
    listOf("DMACK1", sessionId, amountWei, receiverAddress, timestamp).joinToString("|")
}

fun parsePaymentAck(payload: String): DiamondPaymentAck? {
    val parts = fields(payload, "DMACK1", 5) ?: return null
    val ack = DiamondPaymentAck(parts[1], positiveWei(parts[2]) ?: return null, parts[3], parts[4].toLongOrNull() ?: return null)
    return ack.takeIf { isEthereumAddress(it.receiverAddress) && it.timestamp > 0 }
}

fun encodePaymentReceipt(receipt: DiamondPaymentReceipt): String = with(receipt) {
    listOf("DMRCT1", sessionId, amountWei, receiverAddress, paymentTxHash, serviceTxHash, timestamp).joinToString("|")
}

fun parsePaymentReceipt(payload: String): DiamondPaymentReceipt? {
    val parts = fields(payload, "DMRCT1", 7) ?: return null
    val receipt = DiamondPaymentReceipt(
        parts[1], positiveWei(parts[2]) ?: return null, parts[3], parts[4], parts[5], parts[6].toLongOrNull() ?: return null
    )
    val valid = isEthereumAddress(receipt.receiverAddress) && isTransactionHash(receipt.paymentTxHash) &&
        isTransactionHash(receipt.serviceTxHash) && receipt.timestamp > 0
    return receipt.takeIf { valid }
}

private fun fields(payload: String, tag: String, count: Int): List<String>? =
    payload.trim().split("|").takeIf { it.size == count && it[0] == tag && isDiamondSessionId(it[1]) }

private fun positiveWei(text: String): BigInteger? = text.toBigIntegerOrNull()?.takeIf { it > BigInteger.ZERO }

fun SharedPreferences.Editor.clearPendingSendRequest(): SharedPreferences.Editor = apply {
    listOf(
        "outgoing_payment_request", "pending_send_session", "pending_send_amount_wei", "pending_send_amount_usd_cents",
        "pending_send_price_micros", "pending_service_fee_wei", "pending_base_fee_wei", "pending_priority_fee_wei",
        "pending_max_fee_wei", "pending_fee_quote_ts"
    ).forEach { remove(it) }
}

fun SharedPreferences.Editor.clearTransferState(): SharedPreferences.Editor = clearPendingSendRequest().apply {
    listOf(
        "ack_session_id", "ack_amount_wei", "ack_receiver_address", "ack_ts",
        "signed_payment_session", "signed_payment_origin", "signed_payment_amount_wei", "signed_payment_amount_usd_cents",
        "signed_service_amount_wei", "signed_payment_receiver", "signed_payment_raw", "signed_payment_hash",
        "signed_service_raw", "signed_service_hash", "signed_payment_accepted", "signed_service_accepted",
        "signed_receipt_ready", "signed_payment_ts",
        "receipt_session_id", "receipt_amount_wei", "receipt_receiver_address", "receipt_payment_tx", "receipt_service_tx",
        "receipt_ts"
    ).forEach { remove(it) }
}

fun SharedPreferences.Editor.clearPendingReceiveState(): SharedPreferences.Editor = apply {
    listOf(
        "pending_receive_session", "pending_receive_amount_wei", "pending_receive_payload", "pending_receive_ts",
        "pending_receive_receipt_payload"
    ).forEach { remove(it) }
}
