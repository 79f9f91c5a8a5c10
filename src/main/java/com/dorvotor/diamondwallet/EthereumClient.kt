package com.dorvotor.diamondwallet

import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import org.web3j.crypto.Credentials
import org.web3j.crypto.Hash
import org.web3j.crypto.RawTransaction
import org.web3j.crypto.SignedRawTransaction
import org.web3j.crypto.TransactionDecoder
import org.web3j.crypto.TransactionEncoder
import org.web3j.protocol.Web3j
import org.web3j.protocol.core.DefaultBlockParameterName
import org.web3j.protocol.core.Response
import org.web3j.protocol.http.HttpService
import org.web3j.utils.Numeric
import java.math.BigDecimal
import java.math.BigInteger
import java.math.RoundingMode
import java.time.Instant

data class EthPriceQuote(val usdMicrosPerEth: Long, val updatedAtEpochMs: Long)

data class EthereumSnapshot(val address: String, val balanceWei: BigInteger, val price: EthPriceQuote)

data class GasQuote(
    val baseFeePerGas: BigInteger,
    val priorityFeePerGas: BigInteger,
    val maxFeePerGas: BigInteger,
    val transactionCount: Int
) {
    val estimatedTotalWei: BigInteger
        get() = baseFeePerGas.add(priorityFeePerGas).multiply(TRANSFER_GAS).multiply(transactionCount.toBigInteger())
    val maximumTotalWei: BigInteger
        get() = maxFeePerGas.multiply(TRANSFER_GAS).multiply(transactionCount.toBigInteger())
}

enum class TransferStatus { PENDING, CONFIRMED, FAILED }

data class PreparedNfcPayment(
    val paymentRawTransaction: String,
    val paymentTxHash: String,
    val serviceRawTransaction: String,
    val serviceTxHash: String
)

private val TRANSFER_GAS = BigInteger.valueOf(21_000)

// Alchemy's Ethereum mainnet JSON-RPC and Prices API; baseUrl points both at another host (a local stand-in).
class EthereumClient(apiKey: String, baseUrl: String? = null) {
    val configured = apiKey.isNotBlank()
    private val http = OkHttpClient()
    private val rpcUrl = (baseUrl?.trimEnd('/') ?: "https://eth-mainnet.g.alchemy.com") + "/v2/$apiKey"
    private val priceUrl = (baseUrl?.trimEnd('/') ?: "https://api.g.alchemy.com") +
        "/prices/v1/$apiKey/tokens/by-symbol?symbols=ETH"
    private val web3 = Web3j.build(HttpService(rpcUrl, http))

    private fun <T : Response<*>> T.checked(): T = apply {
        error?.let { throw IllegalStateException("The Ethereum node refused the request (${it.message}).") }
    }

    fun fetchEthUsdPrice(): EthPriceQuote {
        val body = http.newCall(Request.Builder().url(priceUrl).build()).execute().use { response ->
            check(response.isSuccessful) { "The ETH/USD price service answered HTTP ${response.code}." }
            response.body?.string().orEmpty()
        }
        val prices = JSONObject(body).getJSONArray("data").getJSONObject(0).getJSONArray("prices")
        val usd = (0 until prices.length()).map { prices.getJSONObject(it) }
            .firstOrNull { it.optString("currency").equals("usd", ignoreCase = true) }
            ?: error("The price service gave no ETH/USD price.")
        return EthPriceQuote(
            BigDecimal(usd.getString("value")).movePointRight(6).setScale(0, RoundingMode.HALF_UP).longValueExact(),
            Instant.parse(usd.getString("lastUpdatedAt")).toEpochMilli()
        )
    }

    fun snapshot(address: String) = EthereumSnapshot(address, balanceWei(address), fetchEthUsdPrice())

    fun balanceWei(address: String): BigInteger =
        web3.ethGetBalance(address, DefaultBlockParameterName.LATEST).send().checked().balance

    fun gasQuote(transactionCount: Int): GasQuote {
        val baseFee = web3.ethGetBlockByNumber(DefaultBlockParameterName.LATEST, false).send().checked()
            .block.baseFeePerGas
        val priorityFee = web3.ethMaxPriorityFeePerGas().send().checked().maxPriorityFeePerGas
        return GasQuote(baseFee, priorityFee, baseFee.shiftLeft(1).add(priorityFee), transactionCount)
    }

    fun transactionStatus(hash: String): TransferStatus {
        val receipt = web3.ethGetTransactionReceipt(hash).send().checked().transactionReceipt.orElse(null)
            ?: return TransferStatus.PENDING
        return if (receipt.isStatusOK) TransferStatus.CONFIRMED else TransferStatus.FAILED
    }

    fun transferStatus(hash: String, from: String, to: String, amountWei: BigInteger): TransferStatus {
        val status = transactionStatus(hash)
        if (status != TransferStatus.CONFIRMED) return status
        val tx = web3.ethGetTransactionByHash(hash).send().checked().transaction.orElse(null)
            ?: return TransferStatus.PENDING
        val matches = tx.from.equals(from, ignoreCase = true) && tx.to.equals(to, ignoreCase = true) &&
            tx.value == amountWei
        return if (matches) TransferStatus.CONFIRMED else TransferStatus.FAILED
    }

    fun prepareNfcPayment(
        credentials: Credentials,
        receiver: String,
        amountWei: BigInteger,
        serviceFeeWei: BigInteger,
        gasQuote: GasQuote
    ): PreparedNfcPayment {
        val nonce = web3.ethGetTransactionCount(credentials.address, DefaultBlockParameterName.PENDING).send()
            .checked().transactionCount
        fun sign(nonce: BigInteger, to: String, value: BigInteger): String = Numeric.toHexString(
            TransactionEncoder.signMessage(
                RawTransaction.createEtherTransaction(
                    1L, nonce, TRANSFER_GAS, to, value, gasQuote.priorityFeePerGas, gasQuote.maxFeePerGas
                ),
                credentials
            )
        )
        val payment = sign(nonce, receiver, amountWei)
        val service = sign(nonce.add(BigInteger.ONE), SERVICE_FEE_ADDRESS, serviceFeeWei)
        return PreparedNfcPayment(payment, Hash.sha3(payment), service, Hash.sha3(service))
    }

    fun submitRawTransaction(raw: String, expectedHash: String) {
        val response = web3.ethSendRawTransaction(raw).send()
        val error = response.error
        if (error == null) {
            check(response.transactionHash.equals(expectedHash, ignoreCase = true)) {
                "The Ethereum node answered another transaction hash than the signed one."
            }
            return
        }
        // A resubmitted transaction is refused ("already known", "nonce too low") but is on the node.
        check(web3.ethGetTransactionByHash(expectedHash).send().transaction.isPresent) {
            "The Ethereum node refused the transaction (${error.message})."
        }
    }

    fun broadcastExport(
        credentials: Credentials,
        recipient: String,
        amountWei: BigInteger,
        serviceFeeWei: BigInteger,
        gasQuote: GasQuote
    ): PreparedNfcPayment = prepareNfcPayment(credentials, recipient, amountWei, serviceFeeWei, gasQuote).also {
        submitRawTransaction(it.paymentRawTransaction, it.paymentTxHash)
        submitRawTransaction(it.serviceRawTransaction, it.serviceTxHash)
    }

    companion object {
        private val WEI_PER_CENT_MICROS = BigDecimal.TEN.pow(22)

        fun weiToEthString(wei: BigInteger, decimals: Int): String =
            BigDecimal(wei).movePointLeft(18).setScale(decimals, RoundingMode.DOWN).toPlainString()

        fun weiToUsdCents(wei: BigInteger, usdMicrosPerEth: Long): Long =
            BigDecimal(wei).multiply(BigDecimal.valueOf(usdMicrosPerEth))
                .divide(WEI_PER_CENT_MICROS, 0, RoundingMode.HALF_UP).longValueExact()

        fun usdCentsToWei(cents: Long, usdMicrosPerEth: Long): BigInteger =
            BigDecimal.valueOf(cents).multiply(WEI_PER_CENT_MICROS)
                .divide(BigDecimal.valueOf(usdMicrosPerEth), 0, RoundingMode.HALF_UP).toBigIntegerExact()

        fun isSignedTransaction(raw: String): Boolean =
            runCatching { Numeric.containsHexPrefix(raw) && TransactionDecoder.decode(raw) is SignedRawTransaction }
                .getOrDefault(false)
    }
}
