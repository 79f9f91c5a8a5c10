package com.dorvotor.diamondwallet

import android.nfc.NfcAdapter
import com.dorvotor.gtavi.ps5wallet.bridgeOf
import com.dorvotor.gtavi.ps5wallet.enableNfc
import com.dorvotor.gtavi.ps5wallet.launchUnlocked
import com.dorvotor.gtavi.ps5wallet.pageCall
import com.dorvotor.gtavi.ps5wallet.pageCalls
import com.dorvotor.gtavi.ps5wallet.passBiometric
import com.dorvotor.gtavi.ps5wallet.useAlchemyStandIn
import com.dorvotor.gtavi.ps5wallet.waitFor
import org.json.JSONObject
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.web3j.crypto.Credentials
import standin.AlchemyStandIn
import standin.NfcPeer
import java.math.BigInteger
import java.nio.charset.StandardCharsets

@RunWith(RobolectricTestRunner::class)
class DiamondPaymentTest {
    companion object {
        private lateinit var chain: AlchemyStandIn

        @BeforeClass @JvmStatic
        fun startChain() { chain = AlchemyStandIn() }

        @AfterClass @JvmStatic
        fun stopChain() = chain.close()
    }

    /**
     * Wei in one ETH (10^18). Funded wallets get exactly this, so 0.1 ETH later equals oneEth
     * divided by ten.
     */
    private val oneEth = BigInteger.TEN.pow(18)
    /**
     * Built with the test instance, so the NFC features exist before the lazily launched activity
     * first looks up the adapter.
     */
    private val adapter: NfcAdapter = enableNfc()
    private val client by lazy { EthereumClient("stand-in", chain.baseUrl) }
    private val activity by lazy { useAlchemyStandIn(chain); launchUnlocked(EthereumWalletActivity::class.java) }
    /**
     * The page's JavaScript interface registered as DiamondNative, called here as the page would
     * call it.
     */
    private val bridge by lazy { bridgeOf<EthereumWalletActivity.DiamondBridge>(activity, "DiamondNative") }
    /**
     * The other phone's signer in the receive test: it is funded on the chain and signs the peer's
     * payment.
     */
    private val peerWallet = Credentials.create("0x41722a621b64a7d76e3b1e1648d6c78fd7457b50260fd9d158f37c8ffd9ebfb4")

    private fun call(name: String, count: Int = 1) = pageCall(activity, name, count)
    /**
     * Waits until any status message so far equals text, so an earlier identical message also
     * satisfies the wait.
     */
    private fun status(text: String) = waitFor { pageCalls(activity, "diamondNativeStatus").any { JSONObject(it).getString("message") == text } }
    /**
     * Re-read from the bridge on each call, so waits can see entries that arrive later.
     */
    private fun history() = JSONObject(bridge.getState()).getJSONArray("history")

    private fun fundedWallet(): String {
        bridge.requestWalletSetup()
        passBiometric()
        return call("diamondWalletCreated").getString("address").also { chain.fund(it, oneEth) }
    }

    /**
     * Sends one APDU and requires the ISO 7816 success status word 90 00. The bytes before it come
     * back as UTF-8 text, so a bare success gives the empty string.
     */
    private fun DiamondHceService.answer(command: ByteArray): String {
        val answer = processCommandApdu(command, null)
        assertTrue(isSuccessAnswer(answer))
        return String(answer.copyOfRange(0, answer.size - 2), StandardCharsets.UTF_8)
    }
    private fun isSuccessAnswer(answer: ByteArray) = answer.takeLast(2) == listOf(0x90.toByte(), 0x00.toByte())
    /**
     * Builds an ack APDU from DIAMOND_ACK_HEADER, the encoded ack's byte count as a single byte,
     * and then the bytes themselves.
     */
    private fun ackCommand(ack: DiamondPaymentAck) =
        encodePaymentAck(ack).toByteArray().let { DIAMOND_ACK_HEADER + it.size.toByte() + it }

    @Test
    fun nfcSendIsAckedQuotedSignedBroadcastAndSettled() {
        val sender = fundedWallet()
        // The fee address balance before the send, so a rise can be shown afterwards without
        // computing the fee.
        val feeBefore = client.balanceWei(SERVICE_FEE_ADDRESS)
        // The amount is in US cents: "2500" is read back as 2500 cents, which is $25.
        bridge.prepareNfcSend("2500")
        val prepared = call("diamondSendPrepared")
        assertEquals(SERVICE_FEE_ADDRESS, prepared.getString("serviceFeeAddress"))
        assertTrue(prepared.getString("serviceFeeEth").toBigDecimal().signum() > 0 && prepared.has("networkFeeEth"))

        val service = Robolectric.buildService(DiamondHceService::class.java).create().get()
        // Selecting the AID answers with the brand. A read then serves the prepared request, which
        // carries the prepared session id.
        assertEquals(DIAMOND_BRAND, service.answer(EthereumWalletActivity.selectAid(DIAMOND_AID)))
        val request = parsePaymentRequest(service.answer(DIAMOND_READ_COMMAND))!!
        assertEquals(prepared.getString("sessionId"), request.sessionId)
        assertEquals(2500L, request.amountUsdCents)

        // The receiver comes from a fixed key. Its balance is later expected to equal the paid
        // amount exactly.
        val receiver = Credentials.create("0x" + "11".repeat(32)).address
        val ack = DiamondPaymentAck(request.sessionId, request.amountWei, receiver, System.currentTimeMillis())
        // An ack one wei off and an ack for another session both get a non-success status. Only
        // the exact ack is accepted, and it gets an empty answer.
        assertFalse(isSuccessAnswer(service.processCommandApdu(ackCommand(ack.copy(amountWei = ack.amountWei.inc())), null)))
        assertFalse(isSuccessAnswer(service.processCommandApdu(ackCommand(ack.copy(sessionId = "0".repeat(32))), null)))
        assertEquals("", service.answer(ackCommand(ack)))

        // Quoting picks up the stored ack, so the ready payment names the receiver that the ack
        // gave.
        bridge.quotePendingPayment()
        assertEquals(receiver, call("diamondPaymentReady").getString("receiverAddress"))
        bridge.confirmPendingPayment(request.sessionId)
        passBiometric()
        val settled = call("diamondPaymentSettled")

        // After settlement, a fresh select makes the service serve the receipt in two reads, the
        // first 220 characters long, which are joined before parsing.
        service.answer(EthereumWalletActivity.selectAid(DIAMOND_AID))
        val servedReceipt = generateSequence { service.answer(DIAMOND_READ_COMMAND) }.take(2).toList()
        assertEquals(220, servedReceipt.first().length)
        val receipt = parsePaymentReceipt(servedReceipt.joinToString(""))!!
        assertEquals(settled.getString("paymentTxHash"), receipt.paymentTxHash)
        // The status check matches sender, receiver and exact value: the same hash with one more
        // wei reads as FAILED.
        assertEquals(TransferStatus.CONFIRMED, client.transferStatus(receipt.paymentTxHash, sender, receiver, request.amountWei))
        assertEquals(TransferStatus.FAILED, client.transferStatus(receipt.paymentTxHash, sender, receiver, request.amountWei.inc()))
        assertEquals(request.amountWei, client.balanceWei(receiver))
        // Only a rise is checked, because the test does not compute the service fee.
        assertTrue(client.balanceWei(SERVICE_FEE_ADDRESS) > feeBefore)
        waitFor { history().length() == 1 }
        assertEquals("sent", history().getJSONObject(0).getString("type"))
        assertEquals("settled", history().getJSONObject(0).getString("settlementStatus"))
    }

    @Test
    fun nfcReceiveAcksAPeerRequestAndConfirmsItsReceiptOnChain() {
        val address = fundedWallet()
        chain.fund(peerWallet.address, oneEth)
        // A second HCE service with its own storage stands in for the other phone. Its prefs hold
        // that phone's request, ack and receipt state.
        val peer = NfcPeer(DiamondHceService::class.java)
        val peerPrefs = peer.storage.getSharedPreferences("diamond_wallet_prefs", 0)
        // Wei for 1000 cents ($10), at the same price value that goes into the request.
        val amountWei = EthereumClient.usdCentsToWei(1000, 3_000_000_000)
        // Rewrites the peer's outgoing request and pending send state, then has the adapter
        // discover the peer's tag so the activity in reader mode reads it.
        fun offer(request: DiamondPaymentRequest) {
            peerPrefs.edit().clear().putString("outgoing_payment_request", encodePaymentRequest(request))
                .putString("pending_send_session", request.sessionId)
                .putString("pending_send_amount_wei", request.amountWei.toString()).commit()
            shadowOf(adapter).dispatchTagDiscovered(peer.tag)
        }
        val request = DiamondPaymentRequest("A".repeat(32), amountWei, 1000, peerWallet.address, 3_000_000_000, System.currentTimeMillis())
        // Reader mode must be on before a tag dispatch reaches the activity.
        bridge.setReceiveEnabled(true)
        waitFor { shadowOf(adapter).isInReaderMode }

        // Each of these offers breaks one rule and is refused with its own message: the sender is
        // this wallet, the timestamp is 11 minutes old, and 1200 cents is set against wei worth
        // 1000.
        offer(request.copy(senderAddress = address))
        status("A wallet cannot send ETH to itself over NFC.")
        offer(request.copy(timestamp = request.timestamp - 11 * 60_000L))
        status("This NFC payment request expired. Ask the sender to create a new one.")
        offer(request.copy(amountUsdCents = 1200))
        status("The ETH/USD value moved or does not match the NFC request. Start the payment again.")

        // The valid offer reaches the page and is acked by writing this wallet's address into the
        // peer's prefs, which is compared without case.
        offer(request)
        assertEquals(request.sessionId, call("diamondIncomingRequest").getString("sessionId"))
        assertTrue(address.equals(peerPrefs.getString("ack_receiver_address", ""), ignoreCase = true))

        // The peer signs and broadcasts a payment of valueWei, but its receipt always claims
        // amountWei. The activity therefore has to check the chain rather than the receipt.
        fun payAndShowReceipt(valueWei: BigInteger) {
            val gas = client.gasQuote(2)
            val paid = client.prepareNfcPayment(peerWallet, address, valueWei, BigInteger.ONE, gas)
            client.submitRawTransaction(paid.paymentRawTransaction, paid.paymentTxHash)
            peerPrefs.edit().putString("receipt_session_id", request.sessionId).putString("receipt_amount_wei", amountWei.toString())
                .putString("receipt_receiver_address", address).putString("receipt_payment_tx", paid.paymentTxHash)
                .putString("receipt_service_tx", paid.serviceTxHash).putLong("receipt_ts", System.currentTimeMillis()).commit()
            shadowOf(adapter).dispatchTagDiscovered(peer.tag)
        }
        // A payment one wei short on chain gets its receipt rejected; the exact amount then
        // confirms the incoming payment.
        payAndShowReceipt(amountWei.dec())
        status("Rejected: Ethereum did not confirm the matching recipient transaction.")
        payAndShowReceipt(amountWei)
        assertEquals(request.sessionId, call("diamondIncomingConfirmed").getString("sessionId"))
        assertEquals("received", history().getJSONObject(0).getString("type"))
    }

    @Test
    fun refreshAndExportPutBothTransactionsOnChain() {
        val address = fundedWallet()
        bridge.refreshWallet()
        waitFor { pageCalls(activity, "diamondWalletUpdated").any { JSONObject(it).getString("balanceEth") == "1.00000000" } }
        assertEquals(300_000L, JSONObject(pageCalls(activity, "diamondWalletUpdated").last()).getLong("balanceUsdCents"))

        // Three failing quotes come in turn: a malformed address, this wallet's own address, and
        // 0.9999 ETH, which is refused as insufficient. The count argument picks each new failure
        // event.
        bridge.quoteExport("0x1234", "0.1")
        assertEquals("Enter a valid Ethereum mainnet address.", call("diamondExportFailed").getString("message"))
        bridge.quoteExport(address, "0.1")
        assertEquals("The export address is this wallet.", call("diamondExportFailed", 2).getString("message"))
        val recipient = "0x" + "22".repeat(20)
        bridge.quoteExport(recipient, "0.9999")
        assertTrue(call("diamondExportFailed", 3).getString("message").startsWith("Insufficient ETH for the export"))

        bridge.quoteExport(recipient, "0.1")
        assertEquals("0.10000000", call("diamondExportReady").getString("amountEth"))
        // Mining is paused so the export stays pending long enough to be seen. The finally block
        // turns mining back on even if an assertion fails, because later tests share the chain.
        chain.mining(false)
        val broadcast = try {
            bridge.confirmExport()
            passBiometric()
            call("diamondExportBroadcast").also {
                assertEquals("pending", history().getJSONObject(0).getString("settlementStatus"))
            }
        } finally {
            chain.mining(true)
        }
        // Each poll refreshes the wallet so it can notice the transaction once it is mined.
        waitFor { bridge.refreshWallet(); history().getJSONObject(0).getString("settlementStatus") == "settled" }
        // The recipient gets exactly 0.1 ETH, and the separate service transaction is also
        // confirmed.
        assertEquals(oneEth.divide(BigInteger.TEN), client.balanceWei(recipient))
        assertEquals(TransferStatus.CONFIRMED, client.transactionStatus(broadcast.getString("serviceTransactionHash")))
        waitFor { history().length() == 1 }
        assertEquals("exported", history().getJSONObject(0).getString("type"))
    }

    @Test
    fun aStalePriceIsRefused() {
        val stale = AlchemyStandIn(priceAgeSeconds = 600)
        try {
            useAlchemyStandIn(stale)
            val wallet = launchUnlocked(EthereumWalletActivity::class.java)
            val staleBridge = bridgeOf<EthereumWalletActivity.DiamondBridge>(wallet, "DiamondNative")
            staleBridge.requestWalletSetup()
            passBiometric()
            pageCall(wallet, "diamondWalletCreated")
            // Preparing a 100-cent send is refused because the price is stale.
            staleBridge.prepareNfcSend("100")
            assertEquals("The ETH/USD price is stale. Check the connection and try again.", pageCall(wallet, "diamondSendFailed").getString("message"))
        } finally {
            stale.close()
        }
    }
}
