/*
 * Hosts a bundled web page as the wallet UI and backs it with native Ethereum work: biometric
 * unlock, wallet creation and import, price-checked NFC payments between two devices, ETH export,
 * and a local transaction history. The page calls in through the DiamondBridge JavaScript
 * interface. Native code answers by calling named window callbacks through callJs, and after most
 * changes it pushes the full nfcStateJson. Slow work runs on one single-thread executor, so
 * network calls and preference writes from different entry points never overlap. Each step of a
 * payment or receive is committed to the "diamond_wallet_prefs" SharedPreferences before the next
 * begins, so onResume or the bridge's refresh can resume an interrupted settlement.
 */
package com.dorvotor.diamondwallet

import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.cardemulation.CardEmulation
import android.nfc.tech.IsoDep
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.text.InputType
import android.util.Base64
import android.view.View
import android.view.WindowManager
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.EditText
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricManager.Authenticators.BIOMETRIC_STRONG
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import com.dorvotor.gtavi.ps5wallet.ChainNavigator
import com.dorvotor.gtavi.ps5wallet.RecoveryQrPayload
import com.dorvotor.gtavi.ps5wallet.WalletChain
import com.dorvotor.gtavi.ps5wallet.WalletConnectActivity
import com.dualscan.music.player.DiamondPlayerManager
import com.dualscan.music.player.data.DiamondCapsule
import com.dualscan.music.player.data.DiamondImport
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.codescanner.GmsBarcodeScannerOptions
import com.google.mlkit.vision.codescanner.GmsBarcodeScanning
import org.json.JSONArray
import org.json.JSONObject
import org.web3j.crypto.Keys
import java.math.BigDecimal
import java.math.BigInteger
import java.math.RoundingMode
import java.nio.charset.StandardCharsets
import java.util.Locale
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.abs
import kotlin.math.max

/**
 * Implements NfcAdapter.ReaderCallback to act as the reader side of a tap. While the activity is
 * resumed, setPreferredHceService makes DiamondHceService the card-emulation side. Content stays
 * invisible until a strong-biometric unlock succeeds.
 */
class EthereumWalletActivity : FragmentActivity(), NfcAdapter.ReaderCallback {
    companion object {
        /**
         * Snapshot reuse window: refreshWallet(false) pushes the cached snapshot instead of
         * fetching when its price is younger than 15 seconds.
         */
        private const val REFRESH_INTERVAL_MS = 15_000L
        /**
         * Largest gap, past or future, between now and a price quote's timestamp that
         * requireFreshPrice accepts.
         */
        private const val PRICE_QUOTE_MAX_AGE_MS = 120_000L
        /**
         * confirmPendingPayment and confirmExport reject a stored fee quote older than this, which
         * forces a fresh review.
         */
        private const val FEE_QUOTE_TTL_MS = 120_000L
        /**
         * Dividing the requested cents by this gives the 1% drift allowed in validatePaymentValue.
         */
        private const val PAYMENT_VALUE_TOLERANCE_DIVISOR = 100L
        /**
         * Floor for that drift, so small payments still get two cents of slack.
         */
        private const val MIN_PAYMENT_VALUE_TOLERANCE_CENTS = 2L
        /**
         * Upper bound on on-chain status lookups per refreshPendingHistorySettlements pass.
         */
        private const val MAX_PENDING_HISTORY_CHECKS = 10
        /**
         * History length kept by historyWithEntry: the new entry plus up to 23 older ones.
         */
        private const val MAX_HISTORY = 24

        // Leftover state of a removed deep-link payment integration.
        private const val REMOVED_DEEPLINK_SESSION_PREFIX = "TRUST-"
        /**
         * Keys deleted on every onCreate by clearRemovedDeepLinkQuote.
         */
        private val REMOVED_DEEPLINK_QUOTE_KEYS = arrayOf(
            "pending_trust_address",
            "pending_trust_usdc_amount",
            "pending_trust_amount_wei",
            "pending_trust_amount_usd_cents",
            "pending_trust_service_fee_wei",
            "pending_trust_base_fee_wei",
            "pending_trust_priority_fee_wei",
            "pending_trust_max_fee_wei",
            "pending_trust_price_micros",
            "pending_trust_source_uri",
            "pending_trust_quote_ts"
        )

        /**
         * Produces a 32-character uppercase hex session ID: a random UUID with its four dashes
         * removed.
         */
        private fun newSessionId(): String = UUID.randomUUID()
            .toString()
            .replace("-", "")
            .uppercase(Locale.US)

        /**
         * Recognises legacy session IDs. The prefix must be followed by text that UUID.fromString
         * accepts, so a bare prefix or any other suffix returns false.
         */
        private fun isRemovedIntegrationSessionId(value: String): Boolean {
            if (!value.startsWith(REMOVED_DEEPLINK_SESSION_PREFIX)) return false
            return runCatching {
                UUID.fromString(value.removePrefix(REMOVED_DEEPLINK_SESSION_PREFIX))
            }.isSuccess
        }

        /**
         * Parses a stored quote value. Null, blank, non-numeric, zero or negative input throws
         * IllegalStateException, and the confirm flows report that as a failure before anything is
         * signed.
         */
        private fun requiredBigInteger(value: String?): BigInteger {
            val parsed = value.orEmpty().toBigIntegerOrNull()
            check(parsed != null && parsed > BigInteger.ZERO) {
                "The stored transaction quote is invalid."
            }
            return parsed
        }

        /**
         * Converts user ETH text to wei exactly. Example: "0.5" has scale 1, so movePointRight(18)
         * gives 500000000000000000 wei. A negative scale from exponent input such as "1E+3" counts
         * as zero decimals. More than 18 decimals is rejected first, so the UNNECESSARY rounding
         * and toBigIntegerExact never throw for accepted input.
         */
        private fun ethTextToWei(raw: String): BigInteger {
            val eth = raw.trim().toBigDecimalOrNull()
                ?: error("Enter a valid ETH amount.")
            require(eth > BigDecimal.ZERO) { "The export amount must be greater than zero." }
            require(eth.scale().coerceAtLeast(0) <= 18) {
                "Ethereum supports at most 18 decimal places."
            }
            return eth.movePointRight(18).setScale(0, RoundingMode.UNNECESSARY).toBigIntegerExact()
        }

        /**
         * Falls back to a fixed text when the throwable has no message, so the page always
         * receives a message field.
         */
        private fun errorJson(error: Throwable) = errorJson(
            error.message ?: "U.S. Gamer UNO Ethereum Wallet operation failed."
        )

        private fun errorJson(message: String) = JSONObject().put("message", message)

        /**
         * Builds an ISO 7816-4 SELECT-by-name APDU: class 00, instruction A4, P1 04, P2 00, a
         * one-byte data length, the AID bytes, and a trailing Le of 00.
         */
        internal fun selectAid(aid: String): ByteArray {
            val payload = hexToBytes(aid)
            return byteArrayOf(0x00, 0xA4.toByte(), 0x04, 0x00, payload.size.toByte()) + payload + byteArrayOf(0x00)
        }

        /**
         * A peer counts as this app only if it answers the SELECT with success and a body that,
         * decoded as UTF-8, equals DIAMOND_BRAND exactly. A bare status word with no body is
         * rejected.
         */
        private fun isDiamondWallet(response: ByteArray): Boolean {
            if (!isSuccess(response) || response.size <= 2) return false
            val brand = String(response.copyOfRange(0, response.size - 2), StandardCharsets.UTF_8)
            return brand == DIAMOND_BRAND
        }

        /**
         * Checks for the trailing ISO 7816 status word 90 00. A response shorter than two bytes is
         * never a success.
         */
        private fun isSuccess(response: ByteArray): Boolean =
            response.size >= 2 &&
                response[response.size - 2] == 0x90.toByte() &&
                response[response.size - 1] == 0x00.toByte()

        /**
         * Spaces are removed before decoding, and each pair of characters becomes one byte.
         * Integer division drops an odd trailing character, and a non-hex pair throws
         * NumberFormatException.
         */
        private fun hexToBytes(hex: String): ByteArray {
            val clean = hex.replace(" ", "").uppercase(Locale.US)
            return ByteArray(clean.length / 2) { index ->
                clean.substring(index * 2, index * 2 + 2).toInt(16).toByte()
            }
        }
    }

    private lateinit var walletVault: WalletVault
    private lateinit var ethereumClient: EthereumClient
    private lateinit var playerManager: DiamondPlayerManager
    private lateinit var webView: WebView
    private var nfcAdapter: NfcAdapter? = null
    /**
     * One background thread for all network and settlement work. Tasks queued from NFC, the bridge
     * and lifecycle callbacks therefore run one after another, never in parallel.
     */
    private val worker = Executors.newSingleThreadExecutor()
    /**
     * Single-flight guard taken with compareAndSet. A refresh requested while one is running is
     * dropped, not queued.
     */
    private val refreshRunning = AtomicBoolean(false)
    /**
     * Held while a signed settlement is broadcast or polled; confirmPendingPayment and
     * recoverPendingNfcPayment share it.
     */
    private val pendingBroadcastRunning = AtomicBoolean(false)
    /**
     * Held while an incoming receipt is being checked on-chain, by either handleIncomingReceipt or
     * recoverPendingReceive.
     */
    private val pendingReceiveVerificationRunning = AtomicBoolean(false)
    /**
     * Set by the page through setReceiveEnabled. Reader mode is turned on only while this is true.
     */
    @Volatile private var readerRequested = false
    /**
     * True once the bundled asset page has finished loading. Before that, callJs and pushState do
     * nothing.
     */
    @Volatile private var webReady = false
    /**
     * Cleared by onStop and set only by a successful unlock prompt. It gates
     * resumeUnlockedApplication and handlePendingExternalRequests.
     */
    @Volatile private var appUnlocked = false
    @Volatile private var biometricDialogVisible = false
    /**
     * Set for both unlock and operation prompts. While true, onStop leaves the app unlocked and
     * authenticate refuses to open a second prompt.
     */
    @Volatile var authenticationRunning = false
    /**
     * Capsule read from an intent, held until the app is unlocked and the page is ready.
     */
    @Volatile private var pendingDiamondImport: DiamondImport? = null
    /**
     * Last fetched balance and price. refreshWallet reuses it, and a wallet import clears it.
     */
    @Volatile private var lastSnapshot: EthereumSnapshot? = null

    /**
     * The order matters. Legacy keys are cleared and storage is initialised before the vault and
     * client read preferences, and the WebView is created invisible so nothing shows before
     * biometric unlock.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val preferences = getSharedPreferences("diamond_wallet_prefs", MODE_PRIVATE)
        clearRemovedDeepLinkQuote(preferences)
        initializeDiamondStorage(preferences)
        walletVault = WalletVault(this)
        // When no key is stored, an empty string is passed; the client's configured flag is what
        // later code checks.
        ethereumClient = EthereumClient(
            preferences.getString("alchemy_api_key", "").orEmpty(),
            preferences.getString("alchemy_base_url", null)
        )
        // Player state changes are forwarded to the page as they happen.
        playerManager = DiamondPlayerManager(this) { state ->
            callJs("diamondPlayerStateChanged", state)
        }
        playerManager.connect()
        // An intent that launched the activity is captured now but acted on only after unlock.
        captureExternalIntent(intent)
        nfcAdapter = NfcAdapter.getDefaultAdapter(this)
        webView = WebView(this).apply {
            visibility = View.INVISIBLE
        }
        setContentView(webView)

        configureWebView()
        configureBackNavigation()
        // The page's onPageFinished callback finishes startup once this load completes.
        webView.loadUrl("file:///android_asset/ethereum.html")
    }

    /**
     * Each return to the foreground while locked hides the page and asks for biometrics again.
     * Otherwise NFC and pending work resume directly.
     */
    override fun onResume() {
        super.onResume()
        if (!appUnlocked) {
            webView.visibility = View.INVISIBLE
            requestApplicationUnlock()
        } else {
            resumeUnlockedApplication()
        }
    }

    /**
     * The NFC preference and reader mode are restored first. The page-dependent steps run only
     * once the page has loaded; if it has not, onPageFinished runs them instead.
     */
    private fun resumeUnlockedApplication() {
        setPreferredHceService(true)
        refreshReaderMode()
        if (webReady) {
            pushState()
            recoverPendingNfcPayment()
            recoverPendingReceive()
            // refreshWallet(false) may reuse a snapshot less than 15 seconds old.
            refreshWallet(false)
            handlePendingExternalRequests()
        }
    }

    /**
     * setIntent keeps getIntent current. The new capsule is imported immediately only when the app
     * is already unlocked and loaded; otherwise it waits.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        captureExternalIntent(intent)
        if (appUnlocked && webReady) handlePendingExternalRequests()
    }

    /**
     * Reader mode and the preferred-service setting are released while another app is in front.
     */
    override fun onPause() {
        nfcAdapter?.disableReaderMode(this)
        setPreferredHceService(false)
        super.onPause()
    }

    /**
     * Stops the worker, interrupting queued and running tasks, before tearing down the player and
     * the WebView.
     */
    override fun onDestroy() {
        worker.shutdownNow()
        playerManager.release()
        webView.removeJavascriptInterface("DiamondNative")
        webView.destroy()
        super.onDestroy()
    }

    /**
     * Locks the app whenever it leaves the screen. Configuration changes are exempt, and so is a
     * stop caused while a biometric prompt is running.
     */
    override fun onStop() {
        if (!isChangingConfigurations && !authenticationRunning) {
            appUnlocked = false
            webView.visibility = View.INVISIBLE
        }
        super.onStop()
    }

    private fun configureWebView() {
        WebView.setWebContentsDebuggingEnabled(false)
        webView.webChromeClient = WebChromeClient()
        webView.webViewClient = object : WebViewClient() {
            // Only top-level navigations are checked. Returning true cancels any main-frame load
            // that is not a bundled asset, while subframe loads proceed.
            override fun shouldOverrideUrlLoading(
                view: WebView,
                request: WebResourceRequest
            ): Boolean {
                if (!request.isForMainFrame) return false
                return !isTrustedAssetUrl(request.url)
            }

            // A finished load of any other URL does not mark the page ready, so callJs stays
            // silent for it.
            override fun onPageFinished(view: WebView, url: String?) {
                if (!isTrustedAssetUrl(Uri.parse(url.orEmpty()))) return
                webReady = true
                if (appUnlocked) {
                    pushState()
                    // With no wallet, the page is told to show setup instead of refreshing.
                    if (walletVault.hasWallet()) {
                        recoverPendingNfcPayment()
                        recoverPendingReceive()
                        refreshWallet(true)
                    } else {
                        callJs("diamondWalletSetupRequired", JSONObject())
                    }
                    handlePendingExternalRequests()
                }
            }
        }
        // JavaScript is enabled for the bridge. File access is allowed so the asset page can load.
        // Cross-file and universal file access, content access, DOM storage and caching are all
        // off.
        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = false
            allowFileAccess = true
            allowContentAccess = false
            allowFileAccessFromFileURLs = false
            allowUniversalAccessFromFileURLs = false
            cacheMode = WebSettings.LOAD_NO_CACHE
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            safeBrowsingEnabled = true
        }
        // The bridge name must match the one the page calls; onDestroy removes the bridge by the
        // same name.
        webView.addJavascriptInterface(DiamondBridge(), "DiamondNative")
    }

    /**
     * Any failure while reading a capsule from the intent is swallowed. A null result leaves an
     * earlier pending capsule in place.
     */
    private fun captureExternalIntent(intent: Intent?) {
        if (intent == null) return
        val imported = try {
            DiamondCapsule.fromIntent(intent)
        } catch (_: Throwable) {
            null
        }
        if (imported != null) pendingDiamondImport = imported
    }

    /**
     * The capsule is taken and the field cleared before importing, so each capsule is imported at
     * most once.
     */
    private fun handlePendingExternalRequests() {
        if (!appUnlocked || !webReady) return
        pendingDiamondImport?.let {
            pendingDiamondImport = null
            playerManager.importCapsule(it)
        }
    }

    /**
     * Allows only one unlock attempt at a time. Without an enrolled strong biometric, the user can
     * only enrol one or close the app.
     */
    private fun requestApplicationUnlock() {
        if (authenticationRunning || biometricDialogVisible || isFinishing) return
        val manager = BiometricManager.from(this)
        if (manager.canAuthenticate(BIOMETRIC_STRONG) != BiometricManager.BIOMETRIC_SUCCESS) {
            showBiometricRequiredDialog()
            return
        }

        authenticationRunning = true
        BiometricPrompt(
            this,
            ContextCompat.getMainExecutor(this),
            object : BiometricPrompt.AuthenticationCallback() {
                // Success reveals the page and resumes NFC, recovery and refresh work.
                override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                    authenticationRunning = false
                    appUnlocked = true
                    webView.visibility = View.VISIBLE
                    resumeUnlockedApplication()
                }

                // Any error, including the Close button, leads to the blocking dialog rather than
                // another prompt.
                override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                    authenticationRunning = false
                    if (!isFinishing) showBiometricRequiredDialog()
                }
            }
        ).authenticate(
            BiometricPrompt.PromptInfo.Builder()
                .setTitle("Unlock U.S. Gamer UNO Ethereum Wallet")
                .setDescription("Strong biometric confirmation is required to open the wallet.")
                .setAllowedAuthenticators(BIOMETRIC_STRONG)
                .setNegativeButtonText("Close")
                .setConfirmationRequired(true)
                .build()
        )
    }

    /**
     * The dialog cannot be cancelled. Both buttons clear the visible flag before acting, so a
     * later onResume can prompt again.
     */
    private fun showBiometricRequiredDialog() {
        if (biometricDialogVisible || isFinishing) return
        biometricDialogVisible = true
        AlertDialog.Builder(this)
            .setTitle("Strong biometric required")
            .setMessage("Enroll a strong fingerprint or face biometric before using the Ethereum wallet.")
            .setCancelable(false)
            .setNegativeButton("Close App") { _, _ ->
                biometricDialogVisible = false
                finishAndRemoveTask()
            }
            .setPositiveButton("Biometric Settings") { _, _ ->
                biometricDialogVisible = false
                // From Build.VERSION_CODES.R on, enrolment can ask for a strong biometric
                // specifically; older versions open the general security settings.
                val intent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    Intent(Settings.ACTION_BIOMETRIC_ENROLL)
                        .putExtra(
                            Settings.EXTRA_BIOMETRIC_AUTHENTICATORS_ALLOWED,
                            BIOMETRIC_STRONG
                        )
                } else {
                    Intent(Settings.ACTION_SECURITY_SETTINGS)
                }
                // If no settings screen can be started, the app closes instead of staying stuck
                // behind the dialog.
                runCatching { startActivity(intent) }.onFailure { finishAndRemoveTask() }
            }
            .setOnDismissListener { biometricDialogVisible = false }
            .show()
    }

    /**
     * Accepts only file URLs under /android_asset/, the folder the page loads from.
     */
    private fun isTrustedAssetUrl(uri: Uri): Boolean =
        uri.scheme == "file" && uri.path.orEmpty().startsWith("/android_asset/")

    private fun configureBackNavigation() {
        onBackPressedDispatcher.addCallback(
            this,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    // Before the page is ready, back goes straight to the default handling.
                    if (!webReady) {
                        isEnabled = false
                        onBackPressedDispatcher.onBackPressed()
                        isEnabled = true
                        return
                    }

                    // The page can consume back by returning true from diamondHandleBack.
                    // evaluateJavascript reports the result as JSON text, so only the literal
                    // "true" counts.
                    webView.evaluateJavascript(
                        "window.diamondHandleBack ? window.diamondHandleBack() : false"
                    ) { result ->
                        if (result != "true") {
                            // The callback is disabled around the re-dispatch so the default
                            // behaviour runs instead of this callback again, then re-enabled for
                            // the next press.
                            isEnabled = false
                            onBackPressedDispatcher.onBackPressed()
                            isEnabled = true
                        }
                    }
                }
            }
        )
    }

    /**
     * Reader mode is reset on every call. It is re-enabled only when the page asked to receive and
     * NFC is on, polling NFC-A tags and skipping the NDEF check so the app's own APDUs reach the
     * peer directly.
     */
    private fun refreshReaderMode() {
        val adapter = nfcAdapter ?: return
        runCatching { adapter.disableReaderMode(this) }
        if (readerRequested && adapter.isEnabled) {
            adapter.enableReaderMode(
                this,
                this,
                NfcAdapter.FLAG_READER_NFC_A or NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK,
                null
            )
        }
    }

    /**
     * Called on an NFC thread. After a quick filter, the exchange moves to the worker so it is
     * ordered with other wallet work.
     */
    override fun onTagDiscovered(tag: Tag) {
        if (!readerRequested || !walletVault.hasWallet()) return
        val iso = IsoDep.get(tag)
        if (iso == null) {
            pushStatus("The other device is not presenting U.S. Gamer UNO Ethereum Wallet.")
            return
        }

        worker.execute {
            try {
                // An 8-second transceive timeout gives the peer time to answer. Any I/O failure
                // lands in the catch, which asks the user to tap again.
                iso.timeout = 8_000
                iso.connect()
                // The peer must identify itself before anything else is read; a wrong answer ends
                // the exchange without reading a payload.
                val selected = iso.transceive(selectAid(DIAMOND_AID))
                if (!isDiamondWallet(selected)) {
                    pushStatus("Rejected: this NFC device is not U.S. Gamer UNO Ethereum Wallet.")
                    return@execute
                }
                // The payload is tried first as a receipt, then as a request. A receipt completes
                // an earlier receive, and a request starts a new one.
                val payload = readHcePayload(iso)
                parsePaymentReceipt(payload)?.let {
                    handleIncomingReceipt(it)
                    return@execute
                }
                val request = parsePaymentRequest(payload)
                if (request == null) {
                    pushStatus("No U.S. Gamer UNO Ethereum Wallet payment request was found.")
                    return@execute
                }
                handleIncomingRequest(iso, payload, request)
            } catch (_: Exception) {
                pushStatus("Keep both devices together and tap Receive again.")
            } finally {
                // The connection is closed on every path, including the early returns.
                runCatching { iso.close() }
            }
        }
    }

    /**
     * Receiver side of a tap. Checks run in order: no receive already settling, the sender is not
     * this wallet, the request time is within 10 minutes of this clock, and the request value
     * still matches the live price. The request is stored only after the sender acknowledges the
     * returned address, so a failed ack leaves no pending state.
     */
    private fun handleIncomingRequest(iso: IsoDep, payload: String, request: DiamondPaymentRequest) {
        val preferences = getSharedPreferences("diamond_wallet_prefs", MODE_PRIVATE)
        if (pendingIncomingPayment(preferences) != null) {
            pushStatus("The previous received transaction is still settling on Ethereum.")
            return
        }
        val address = walletVault.address()
        if (request.senderAddress.equals(address, ignoreCase = true)) {
            pushStatus("A wallet cannot send ETH to itself over NFC.")
            return
        }
        // 10 × 60 000 ms is ten minutes. Because of abs, a request stamped in the future by a fast
        // sender clock is judged the same way as a past one.
        if (abs(System.currentTimeMillis() - request.timestamp) > 10 * 60_000L) {
            pushStatus("This NFC payment request expired. Ask the sender to create a new one.")
            return
        }
        try {
            validatePaymentValue(request, ethereumClient.fetchEthUsdPrice())
        } catch (error: Exception) {
            pushStatus(error.message ?: "Unable to validate the live ETH value for this payment.")
            return
        }

        val delivered = sendReceiveAck(
            iso,
            DiamondPaymentAck(request.sessionId, request.amountWei, address, System.currentTimeMillis())
        )
        if (!delivered) {
            pushStatus("The sender did not acknowledge this receive request. Tap again.")
            return
        }

        // commit writes synchronously. The old receipt payload is removed so a receipt from an
        // earlier session cannot pair with this request.
        preferences.edit()
            .putString("pending_receive_session", request.sessionId)
            .putString("pending_receive_amount_wei", request.amountWei.toString())
            .putString("pending_receive_payload", payload)
            .putLong("pending_receive_ts", System.currentTimeMillis())
            .remove("pending_receive_receipt_payload")
            .commit()

        callJs(
            "diamondIncomingRequest",
            JSONObject()
                .put("sessionId", request.sessionId)
                .put("amountUsdCents", request.amountUsdCents)
                .put("amountEth", EthereumClient.weiToEthString(request.amountWei, 8))
                .put("senderAddress", request.senderAddress)
        )
        pushStatus("Recipient address delivered. The sender must review and approve on-chain fees.")
    }

    /**
     * Reads the peer's payload in chunks, at most 32 reads. It stops on a non-success status, an
     * empty chunk, or a chunk shorter than DIAMOND_CHUNK_SIZE, so a payload that fills every chunk
     * exactly ends on the next empty or failed read. Bytes are joined before a single UTF-8
     * decode, so multibyte characters split across chunks survive.
     */
    private fun readHcePayload(iso: IsoDep): String {
        val collected = ArrayList<Byte>()
        for (attempt in 0 until 32) {
            val response = iso.transceive(DIAMOND_READ_COMMAND)
            if (!isSuccess(response)) break
            val chunk = response.copyOfRange(0, response.size - 2)
            if (chunk.isEmpty()) break
            collected.addAll(chunk.toList())
            // A short chunk is the last one.
            if (chunk.size < DIAMOND_CHUNK_SIZE) break
        }
        return String(collected.toByteArray(), StandardCharsets.UTF_8)
    }

    /**
     * The encoded ack must fit a one-byte length field; above 240 bytes nothing is sent and the
     * result is false. The command is DIAMOND_ACK_HEADER, then that length, then the data, and a
     * 90 00 reply means delivered.
     */
    private fun sendReceiveAck(iso: IsoDep, ack: DiamondPaymentAck): Boolean {
        val encoded = encodePaymentAck(ack).toByteArray(StandardCharsets.UTF_8)
        if (encoded.size > 240) return false
        val command = DIAMOND_ACK_HEADER + encoded.size.toByte() + encoded
        return isSuccess(iso.transceive(command))
    }

    /**
     * Runs on the worker from onTagDiscovered. The receipt is accepted only against the stored
     * request and is committed before any network check. It is then verified inline unless another
     * verification holds the flag; in that case, or if verification throws, the saved receipt
     * stays pending for recoverPendingReceive.
     */
    private fun handleIncomingReceipt(receipt: DiamondPaymentReceipt) {
        val preferences = getSharedPreferences("diamond_wallet_prefs", MODE_PRIVATE)
        val address = walletVault.address()
        val request = parsePaymentRequest(
            preferences.getString("pending_receive_payload", "").orEmpty()
        )
        // With no stored request there is nothing to match, so every receipt is rejected.
        if (request == null || !matchesIncomingReceipt(request, receipt, address)) {
            pushStatus("Rejected: this receipt does not match the pending NFC payment.")
            return
        }
        // If the commit fails, check throws. onTagDiscovered's catch handles it and asks the user
        // to tap again.
        check(
            preferences.edit()
                .putString(
                    "pending_receive_receipt_payload",
                    encodePaymentReceipt(receipt)
                )
                .commit()
        ) { "The incoming Ethereum receipt could not be saved safely." }
        notifyIncomingPending(receipt)
        pushState()
        if (pendingReceiveVerificationRunning.compareAndSet(false, true)) {
            try {
                verifyAndFinalizeIncomingPayment(
                    preferences,
                    PendingIncomingPayment(request, receipt)
                )
            } catch (_: Exception) {
                notifyIncomingPending(receipt)
                pushState()
            } finally {
                pendingReceiveVerificationRunning.set(false)
            }
        }
    }

    /**
     * Asks Ethereum whether the receipt's transaction moved the receipt amount from the request's
     * sender to this wallet. Pending changes nothing. Failed removes only the receipt, so
     * pendingIncomingPayment returns null and sending and new receives are allowed again.
     * Confirmed writes history and clears the receive state.
     */
    private fun verifyAndFinalizeIncomingPayment(
        preferences: SharedPreferences,
        pending: PendingIncomingPayment
    ) {
        val request = pending.request
        val receipt = pending.receipt
        when (
            ethereumClient.transferStatus(
                receipt.paymentTxHash,
                request.senderAddress,
                walletVault.address(),
                receipt.amountWei
            )
        ) {
            TransferStatus.PENDING -> {
                notifyIncomingPending(receipt)
                pushState()
                return
            }
            TransferStatus.FAILED -> {
                preferences.edit().remove("pending_receive_receipt_payload").commit()
                pushState()
                pushStatus("Rejected: Ethereum did not confirm the matching recipient transaction.")
                return
            }
            TransferStatus.CONFIRMED -> Unit
        }

        // The entry uses the confirmation time and the requested USD cents, while the wei amount
        // comes from the receipt.
        val now = System.currentTimeMillis()
        val history = historyWithEntry(
            type = "received",
            amountWei = receipt.amountWei,
            transactionHash = receipt.paymentTxHash,
            counterparty = request.senderAddress,
            amountUsdCents = request.amountUsdCents,
            timestamp = now,
            settled = true
        )
        // The removal of the pending receive keys, the completed markers and the history land in
        // one commit, so either all of them are saved or none are.
        check(
            preferences.edit()
                .clearPendingReceiveState()
                .putString("completed_receive_session", receipt.sessionId)
                .putString("completed_receive_payment_tx", receipt.paymentTxHash)
                .putString("transaction_history", history)
                .commit()
        ) { "Ethereum confirmed the received transaction, but its local history could not be saved." }
        callJs(
            "diamondIncomingConfirmed",
            JSONObject()
                .put("sessionId", receipt.sessionId)
                .put("amountUsdCents", request.amountUsdCents)
                .put("amountEth", EthereumClient.weiToEthString(receipt.amountWei, 8))
                .put("paymentTxHash", receipt.paymentTxHash)
        )
        pushState()
        refreshWallet(true)
    }

    private fun notifyIncomingPending(receipt: DiamondPaymentReceipt) {
        callJs(
            "diamondIncomingPending",
            JSONObject().put("sessionId", receipt.sessionId).put("paymentTxHash", receipt.paymentTxHash)
        )
    }

    /**
     * Re-checks a saved receive in the background. The flag is taken before queuing and released
     * only when the task ends, so overlapping triggers from onResume, page load and the bridge
     * queue a single check.
     */
    private fun recoverPendingReceive() {
        if (!walletVault.hasWallet() || !ethereumClient.configured) return
        val preferences = getSharedPreferences("diamond_wallet_prefs", MODE_PRIVATE)
        pendingIncomingPayment(preferences) ?: return
        if (!pendingReceiveVerificationRunning.compareAndSet(false, true)) return
        worker.execute {
            try {
                // Read again inside the task because the stored state can change while the task
                // waits in the queue.
                pendingIncomingPayment(preferences)?.let {
                    verifyAndFinalizeIncomingPayment(preferences, it)
                }
            } catch (_: Exception) {
                pushState()
            } finally {
                pendingReceiveVerificationRunning.set(false)
            }
        }
    }

    /**
     * A receive counts as pending only when the stored request and receipt both parse, the
     * separately stored session and wei amount equal the request's, and matchesIncomingReceipt
     * accepts the pair for this wallet. Any other combination returns null.
     */
    private fun pendingIncomingPayment(
        preferences: SharedPreferences
    ): PendingIncomingPayment? {
        val request = parsePaymentRequest(
            preferences.getString("pending_receive_payload", "").orEmpty()
        ) ?: return null
        val receipt = parsePaymentReceipt(
            preferences.getString("pending_receive_receipt_payload", "").orEmpty()
        ) ?: return null
        val session = preferences.getString("pending_receive_session", "").orEmpty()
        val amount = preferences.getString("pending_receive_amount_wei", "").orEmpty()
            .toBigIntegerOrNull()
        if (session != request.sessionId || amount != request.amountWei) return null
        if (!matchesIncomingReceipt(request, receipt, walletVault.address())) return null
        return PendingIncomingPayment(request, receipt)
    }

    /**
     * Without a wallet or a configured client, only the state is pushed. Example: with force false
     * and a cached price stamped 9 seconds ago, 9 000 < 15 000, so the cache is pushed and no
     * request is made.
     */
    private fun refreshWallet(force: Boolean) {
        if (!walletVault.hasWallet() || !ethereumClient.configured) {
            pushState()
            return
        }

        val cached = lastSnapshot
        if (!force &&
            cached != null &&
            System.currentTimeMillis() - cached.price.updatedAtEpochMs < REFRESH_INTERVAL_MS
        ) {
            pushSnapshot(cached)
            return
        }

        // A refresh that is already running absorbs this call; its finally block pushes the state
        // when it ends.
        if (!refreshRunning.compareAndSet(false, true)) return
        worker.execute {
            try {
                lastSnapshot = ethereumClient.snapshot(walletVault.address())
                // Pending history entries are polled in the same task after the balance is shown,
                // so a failure there is reported as a refresh failure.
                pushSnapshot(lastSnapshot!!)
                refreshPendingHistorySettlements()
            } catch (error: Exception) {
                callJs("diamondWalletRefreshFailed", errorJson(error))
            } finally {
                refreshRunning.set(false)
                pushState()
            }
        }
    }

    /**
     * Sends the balance both as wei and as 8-decimal ETH text. USD cents are derived from the
     * snapshot's price, given in micro-dollars per ETH.
     */
    private fun pushSnapshot(snapshot: EthereumSnapshot) {
        callJs(
            "diamondWalletUpdated",
            JSONObject()
                .put("address", snapshot.address)
                .put("balanceWei", snapshot.balanceWei.toString())
                .put("balanceEth", EthereumClient.weiToEthString(snapshot.balanceWei, 8))
                .put("usdMicrosPerEth", snapshot.price.usdMicrosPerEth)
                .put("priceUpdatedAt", snapshot.price.updatedAtEpochMs)
                .put(
                    "balanceUsdCents",
                    EthereumClient.weiToUsdCents(
                        snapshot.balanceWei,
                        snapshot.price.usdMicrosPerEth
                    )
                )
        )
    }

    /**
     * Sender side, step one: turns a USD cents amount into a stored payment request. It refuses
     * while a signed settlement or an incoming receive is pending and needs a price stamped within
     * 120 seconds of now. The balance must cover the amount, the fixed 499-cent service fee and
     * the gas quote's maximum. Earlier transfer state is cleared in the same commit that stores
     * the new request and fee quote.
     */
    private fun prepareNfcSend(rawUsdCents: String) {
        worker.execute {
            try {
                check(walletVault.hasWallet()) { "Set up the Ethereum wallet first." }
                val preferences = getSharedPreferences("diamond_wallet_prefs", MODE_PRIVATE)
                check(pendingSignedPayment(preferences) == null) {
                    "Finish the pending Ethereum settlement before starting another transfer."
                }
                check(pendingIncomingPayment(preferences) == null) {
                    "Wait for the received Ethereum transaction to settle before sending."
                }
                // Only a whole number of cents parses: "12.50" throws here, so the page must send
                // 1250.
                val usdCents = rawUsdCents.toLongOrNull() ?: error("Enter a valid USD amount.")
                require(usdCents > 0) { "The payment amount must be greater than zero." }

                // The snapshot supplies both the balance and the price used for every conversion
                // in this method.
                val snapshot = ethereumClient.snapshot(walletVault.address())
                requireFreshPrice(snapshot.price)
                val amountWei = EthereumClient.usdCentsToWei(usdCents, snapshot.price.usdMicrosPerEth)
                val usageFeeWei = EthereumClient.usdCentsToWei(
                    499L,
                    snapshot.price.usdMicrosPerEth
                )
                val gasQuote = ethereumClient.gasQuote(2)
                // Example: a 0.01 ETH amount, a 0.0015 ETH service fee and 0.0004 ETH of maximum
                // gas reserve 0.0119 ETH, and the balance must be at least that.
                val reservedWei = amountWei.add(usageFeeWei).add(gasQuote.maximumTotalWei)
                require(snapshot.balanceWei >= reservedWei) {
                    "Insufficient ETH for the payment, service fee, and maximum network gas."
                }

                val request = DiamondPaymentRequest(
                    newSessionId(),
                    amountWei,
                    usdCents,
                    walletVault.address(),
                    snapshot.price.usdMicrosPerEth,
                    System.currentTimeMillis()
                )
                preferences.edit()
                    .clearTransferState()
                    .putString("outgoing_payment_request", encodePaymentRequest(request))
                    .putString("pending_send_session", request.sessionId)
                    .putString("pending_send_amount_wei", request.amountWei.toString())
                    .putLong("pending_send_amount_usd_cents", request.amountUsdCents)
                    .putLong("pending_send_price_micros", request.usdMicrosPerEth)
                    .putString("pending_service_fee_wei", usageFeeWei.toString())
                    .putString("pending_base_fee_wei", gasQuote.baseFeePerGas.toString())
                    .putString("pending_priority_fee_wei", gasQuote.priorityFeePerGas.toString())
                    .putString("pending_max_fee_wei", gasQuote.maxFeePerGas.toString())
                    .putLong("pending_fee_quote_ts", System.currentTimeMillis())
                    .commit()

                lastSnapshot = snapshot
                callJs(
                    "diamondSendPrepared",
                    paymentQuoteJson(request, usageFeeWei, gasQuote, snapshot.price)
                )
                pushState()
            } catch (error: Exception) {
                callJs("diamondSendFailed", errorJson(error))
            }
        }
    }

    /**
     * Sender side, step two, once the receiver's acknowledgement is stored. It revalidates the
     * request against a fresh price, recomputes the service fee and gas, checks the live balance,
     * and overwrites only the fee keys and their timestamp. That timestamp starts the 120-second
     * window that confirmPendingPayment enforces.
     */
    private fun quotePendingPayment() {
        worker.execute {
            try {
                val preferences = getSharedPreferences("diamond_wallet_prefs", MODE_PRIVATE)
                check(pendingSignedPayment(preferences) == null) {
                    "Finish the pending Ethereum settlement before reviewing another transfer."
                }
                val request = parsePaymentRequest(
                    preferences.getString("outgoing_payment_request", "").orEmpty()
                ) ?: error("No pending U.S. Gamer UNO Ethereum Wallet payment.")
                val ack = pendingAck(preferences)
                    ?: error("Waiting for the receiving U.S. Gamer UNO Ethereum Wallet.")
                // Session and amount must both match, so an ack for a replaced request cannot be
                // used.
                require(ack.sessionId == request.sessionId && ack.amountWei == request.amountWei) {
                    "The NFC acknowledgement does not match this payment."
                }

                val currentPrice = ethereumClient.fetchEthUsdPrice()
                validatePaymentValue(request, currentPrice)
                val usageFeeWei = EthereumClient.usdCentsToWei(
                    499L,
                    currentPrice.usdMicrosPerEth
                )
                val gasQuote = ethereumClient.gasQuote(2)
                val requiredWei = request.amountWei.add(usageFeeWei).add(gasQuote.maximumTotalWei)
                val balanceWei = ethereumClient.balanceWei(walletVault.address())
                require(balanceWei >= requiredWei) {
                    "Insufficient ETH for the payment, service fee, and maximum network gas."
                }

                preferences.edit()
                    .putString("pending_service_fee_wei", usageFeeWei.toString())
                    .putString("pending_base_fee_wei", gasQuote.baseFeePerGas.toString())
                    .putString("pending_priority_fee_wei", gasQuote.priorityFeePerGas.toString())
                    .putString("pending_max_fee_wei", gasQuote.maxFeePerGas.toString())
                    .putLong("pending_fee_quote_ts", System.currentTimeMillis())
                    .commit()
                // The receiver address shown for review comes from the ack, not from the request.
                callJs(
                    "diamondPaymentReady",
                    paymentQuoteJson(request, usageFeeWei, gasQuote, currentPrice)
                        .put("receiverAddress", ack.receiverAddress)
                )
            } catch (error: Exception) {
                callJs("diamondSendFailed", errorJson(error))
            }
        }
    }

    /**
     * Sender side, step three. After biometric approval, it signs the payment and service-fee
     * transactions from the stored quote, so the signed fees are exactly those last shown. Both
     * raw transactions are committed before broadcasting. If the app dies after that commit,
     * pendingSignedPayment still finds them and recoverPendingNfcPayment resumes.
     */
    private fun confirmPendingPayment(sessionId: String) {
        authenticate(
            title = "Approve U.S. Gamer UNO Ethereum Wallet payment",
            description = "Confirm your identity to sign the Ethereum mainnet payment and disclosed service fee.",
            onError = { callJs("diamondSendFailed", errorJson(it)) }
        ) {
            worker.execute {
                // A second confirmation while a broadcast is in flight is reported and dropped.
                if (!pendingBroadcastRunning.compareAndSet(false, true)) {
                    callJs("diamondSendFailed", errorJson("Ethereum settlement is already in progress."))
                    return@execute
                }
                try {
                    val preferences = getSharedPreferences("diamond_wallet_prefs", MODE_PRIVATE)
                    check(pendingSignedPayment(preferences) == null) {
                        "A signed Ethereum settlement is already pending."
                    }
                    val request = parsePaymentRequest(
                        preferences.getString("outgoing_payment_request", "").orEmpty()
                    ) ?: error("No pending U.S. Gamer UNO Ethereum Wallet payment.")
                    require(request.sessionId == sessionId) { "The payment session changed. Review it again." }
                    val ack = pendingAck(preferences)
                        ?: error("The receiving wallet has not acknowledged this payment.")
                    require(ack.sessionId == request.sessionId && ack.amountWei == request.amountWei) {
                        "The NFC acknowledgement does not match this payment."
                    }
                    // With no stored timestamp, the default 0 makes the age enormous, so the check
                    // fails.
                    require(
                        System.currentTimeMillis() -
                            preferences.getLong("pending_fee_quote_ts", 0L) <=
                            FEE_QUOTE_TTL_MS
                    ) { "The network fee quote expired. Review the payment again." }

                    val serviceFeeWei = requiredBigInteger(
                        preferences.getString("pending_service_fee_wei", null)
                    )
                    val gasQuote = GasQuote(
                        requiredBigInteger(preferences.getString("pending_base_fee_wei", null)),
                        requiredBigInteger(preferences.getString("pending_priority_fee_wei", null)),
                        requiredBigInteger(preferences.getString("pending_max_fee_wei", null)),
                        2
                    )
                    val credentials = walletVault.credentials()
                    // The key unlocked by biometrics must belong to the address that created the
                    // request, so a request made by a wallet that has since been replaced is
                    // refused.
                    require(credentials.address.equals(request.senderAddress, ignoreCase = true)) {
                        "The active wallet does not match this payment request."
                    }
                    val signedPayment = ethereumClient.prepareNfcPayment(
                        credentials,
                        ack.receiverAddress,
                        request.amountWei,
                        serviceFeeWei,
                        gasQuote
                    )
                    storePreparedNfcPayment(
                        preferences,
                        request,
                        ack.receiverAddress,
                        serviceFeeWei,
                        signedPayment
                    )
                    // Broadcasting starts in the same task, under the same flag, right after the
                    // signed data is committed.
                    processPendingNfcPayment(preferences)
                } catch (error: Exception) {
                    reportSettlementFailure(error)
                } finally {
                    pendingBroadcastRunning.set(false)
                }
            }
        }
    }

    /**
     * All progress flags start false in the same commit as the signed data, so
     * processPendingNfcPayment always begins with the payment broadcast. A failed commit throws
     * before anything is broadcast.
     */
    private fun storePreparedNfcPayment(
        preferences: SharedPreferences,
        request: DiamondPaymentRequest,
        receiverAddress: String,
        serviceFeeWei: BigInteger,
        signedPayment: PreparedNfcPayment
    ) {
        val stored = preferences.edit()
            .putString("signed_payment_session", request.sessionId)
            .putString("signed_payment_origin", "nfc")
            .putString("signed_payment_amount_wei", request.amountWei.toString())
            .putLong("signed_payment_amount_usd_cents", request.amountUsdCents)
            .putString("signed_service_amount_wei", serviceFeeWei.toString())
            .putString("signed_payment_receiver", receiverAddress)
            .putString("signed_payment_raw", signedPayment.paymentRawTransaction)
            .putString("signed_payment_hash", signedPayment.paymentTxHash)
            .putString("signed_service_raw", signedPayment.serviceRawTransaction)
            .putString("signed_service_hash", signedPayment.serviceTxHash)
            .putBoolean("signed_payment_accepted", false)
            .putBoolean("signed_service_accepted", false)
            .putBoolean("signed_receipt_ready", false)
            .putLong("signed_payment_ts", System.currentTimeMillis())
            .commit()
        check(stored) { "Unable to save the signed Ethereum settlement safely." }
        pushState()
    }

    /**
     * Moves a stored settlement forward and can be rerun at any stage. Each broadcast is followed
     * by a commit of its accepted flag, so later runs skip transactions already accepted. The
     * receipt is staged once both are accepted, then both transfers are checked on-chain. Either
     * one failing throws and leaves the settlement stored. Both confirmed finalises it; otherwise
     * the page is told it is still confirming.
     */
    private fun processPendingNfcPayment(preferences: SharedPreferences) {
        val pending = pendingSignedPayment(preferences) ?: return
        callJs(
            "diamondSettlementResuming",
            JSONObject()
                .put("sessionId", pending.sessionId)
                .put("paymentTxHash", pending.paymentTxHash)
                .put("paymentAccepted", preferences.getBoolean("signed_payment_accepted", false))
        )

        // The payment goes out before the service fee. If submitting the payment throws, the
        // service transaction is not sent in this run.
        if (!preferences.getBoolean("signed_payment_accepted", false)) {
            ethereumClient.submitRawTransaction(
                pending.paymentRawTransaction,
                pending.paymentTxHash
            )
            // If this commit fails, the throw leaves the flag false, and the next run submits the
            // same signed transaction again.
            check(preferences.edit().putBoolean("signed_payment_accepted", true).commit()) {
                "The recipient transaction was accepted, but local settlement state could not be saved."
            }
        }
        if (!preferences.getBoolean("signed_service_accepted", false)) {
            ethereumClient.submitRawTransaction(
                pending.serviceRawTransaction,
                pending.serviceTxHash
            )
            check(preferences.edit().putBoolean("signed_service_accepted", true).commit()) {
                "The service-fee transaction was accepted, but local settlement state could not be saved."
            }
        }

        // The receipt is staged once both transactions were accepted, before either is confirmed.
        stageBroadcastReceipt(preferences, pending)
        val sender = walletVault.address()
        val paymentStatus = ethereumClient.transferStatus(
            pending.paymentTxHash,
            sender,
            pending.receiverAddress,
            pending.amountWei
        )
        val serviceStatus = ethereumClient.transferStatus(
            pending.serviceTxHash,
            sender,
            SERVICE_FEE_ADDRESS,
            pending.serviceFeeWei
        )

        // The throw reaches reportSettlementFailure, which finds the signed payment still stored
        // and reports it as pending.
        if (paymentStatus == TransferStatus.FAILED) {
            error("Ethereum marked the recipient transaction as failed. The saved settlement remains locked for review.")
        }
        if (serviceStatus == TransferStatus.FAILED) {
            error("Ethereum marked the service-fee transaction as failed. The saved settlement remains locked for review.")
        }

        // Any other mix of pending and confirmed keeps the settlement stored; it is polled again
        // on the next resume, refresh or retry.
        if (paymentStatus == TransferStatus.CONFIRMED && serviceStatus == TransferStatus.CONFIRMED) {
            finalizeConfirmedNfcPayment(preferences, pending)
            return
        }
        callJs(
            "diamondSettlementConfirming",
            JSONObject()
                .put("sessionId", pending.sessionId)
                .put("paymentTxHash", pending.paymentTxHash)
                .put("serviceTxHash", pending.serviceTxHash)
                .put("paymentConfirmed", paymentStatus == TransferStatus.CONFIRMED)
                .put("serviceConfirmed", serviceStatus == TransferStatus.CONFIRMED)
        )
        pushState()
    }

    /**
     * Runs once per settlement, guarded by signed_receipt_ready, and never for migrated
     * settlements. In one commit it clears the outgoing request and writes the receipt fields,
     * then tells the page the transactions were broadcast.
     */
    private fun stageBroadcastReceipt(
        preferences: SharedPreferences,
        pending: PendingSignedPayment
    ) {
        if (pending.isLegacyMigration || preferences.getBoolean("signed_receipt_ready", false)) return
        val staged = preferences.edit()
            .clearPendingSendRequest()
            .putString("receipt_session_id", pending.sessionId)
            .putString("receipt_amount_wei", pending.amountWei.toString())
            .putString("receipt_receiver_address", pending.receiverAddress)
            .putString("receipt_payment_tx", pending.paymentTxHash)
            .putString("receipt_service_tx", pending.serviceTxHash)
            .putLong("receipt_ts", System.currentTimeMillis())
            .putBoolean("signed_receipt_ready", true)
            .commit()
        check(staged) { "Ethereum accepted the settlement, but its NFC receipt could not be saved." }
        callJs(
            "diamondPaymentBroadcast",
            JSONObject()
                .put("sessionId", pending.sessionId)
                .put("paymentTxHash", pending.paymentTxHash)
                .put("serviceTxHash", pending.serviceTxHash)
        )
    }

    /**
     * Records the sent entry and clears the transfer state. The receipt fields are written again
     * in the same commit with the staged receipt_ts, or with the current time if none was staged.
     */
    private fun finalizeConfirmedNfcPayment(
        preferences: SharedPreferences,
        pending: PendingSignedPayment
    ) {
        if (pending.isLegacyMigration) {
            finalizeConfirmedLegacyPayment(preferences, pending)
            return
        }
        val now = System.currentTimeMillis()
        val receiptTimestamp = preferences.getLong("receipt_ts", now)
        val history = historyWithEntry(
            type = "sent",
            amountWei = pending.amountWei,
            transactionHash = pending.paymentTxHash,
            counterparty = pending.receiverAddress,
            amountUsdCents = pending.amountUsdCents,
            timestamp = now,
            settled = true
        )
        check(
            preferences.edit()
                .clearTransferState()
                .putString("receipt_session_id", pending.sessionId)
                .putString("receipt_amount_wei", pending.amountWei.toString())
                .putString("receipt_receiver_address", pending.receiverAddress)
                .putString("receipt_payment_tx", pending.paymentTxHash)
                .putString("receipt_service_tx", pending.serviceTxHash)
                .putLong("receipt_ts", receiptTimestamp)
                .putString("transaction_history", history)
                .commit()
        ) { "Ethereum confirmed the settlement, but its local history could not be saved." }

        callJs(
            "diamondPaymentSettled",
            JSONObject()
                .put("sessionId", pending.sessionId)
                .put("paymentTxHash", pending.paymentTxHash)
                .put("serviceTxHash", pending.serviceTxHash)
        )
        pushState()
        refreshWallet(true)
    }

    /**
     * Migrated settlements never staged a receipt, so finishing one only records history and
     * clears the transfer state.
     */
    private fun finalizeConfirmedLegacyPayment(
        preferences: SharedPreferences,
        pending: PendingSignedPayment
    ) {
        val now = System.currentTimeMillis()
        val history = historyWithEntry(
            type = "sent",
            amountWei = pending.amountWei,
            transactionHash = pending.paymentTxHash,
            counterparty = pending.receiverAddress,
            amountUsdCents = pending.amountUsdCents,
            timestamp = now,
            settled = true
        )
        check(
            preferences.edit()
                .clearTransferState()
                .putString("transaction_history", history)
                .commit()
        ) { "Ethereum confirmed the migrated settlement, but its local history could not be saved." }
        callJs(
            "diamondPaymentSettled",
            JSONObject()
                .put("sessionId", pending.sessionId)
                .put("paymentTxHash", pending.paymentTxHash)
                .put("serviceTxHash", pending.serviceTxHash)
        )
        pushState()
        refreshWallet(true)
    }

    /**
     * Resumes a stored settlement in the background. It returns at once without a configured
     * client or a valid stored settlement. The flag is taken before queuing, so overlapping
     * triggers start a single task.
     */
    private fun recoverPendingNfcPayment() {
        val preferences = getSharedPreferences("diamond_wallet_prefs", MODE_PRIVATE)
        if (!ethereumClient.configured || pendingSignedPayment(preferences) == null) return
        if (!pendingBroadcastRunning.compareAndSet(false, true)) return
        worker.execute {
            try {
                processPendingNfcPayment(preferences)
            } catch (error: Exception) {
                reportSettlementFailure(error)
            } finally {
                pendingBroadcastRunning.set(false)
            }
        }
    }

    /**
     * Picks the message based on what is stored after the error. With no signed settlement, the
     * send simply failed. Otherwise the signed transactions remain, and the page gets the retry
     * state with both accepted flags.
     */
    private fun reportSettlementFailure(error: Exception) {
        val preferences = getSharedPreferences("diamond_wallet_prefs", MODE_PRIVATE)
        val pending = pendingSignedPayment(preferences)
        if (pending == null) {
            callJs("diamondSendFailed", errorJson(error))
            return
        }
        callJs(
            "diamondSettlementPending",
            JSONObject()
                .put("message", error.message ?: "Ethereum settlement is waiting to retry.")
                .put("paymentTxHash", pending.paymentTxHash)
                .put("paymentAccepted", preferences.getBoolean("signed_payment_accepted", false))
                .put("serviceAccepted", preferences.getBoolean("signed_service_accepted", false))
        )
        pushState()
    }

    /**
     * Rebuilds the stored settlement and returns null unless every field is present and well
     * formed. That means a session of the right kind for its origin, positive amounts and cents, a
     * valid receiver address, two signed raw transactions with well-formed hashes, and a positive
     * preparation time. A missing origin counts as nfc. A non-null result is what blocks new
     * sends, exports and wallet replacement.
     */
    private fun pendingSignedPayment(preferences: SharedPreferences): PendingSignedPayment? {
        val session = preferences.getString("signed_payment_session", "").orEmpty()
        val amountWei = preferences.getString("signed_payment_amount_wei", "")
            .orEmpty()
            .toBigIntegerOrNull() ?: return null
        val amountUsdCents = preferences.getLong("signed_payment_amount_usd_cents", 0L)
        val serviceAmountWei = preferences.getString("signed_service_amount_wei", "")
            .orEmpty()
            .toBigIntegerOrNull() ?: return null
        val receiverAddress = preferences.getString("signed_payment_receiver", "").orEmpty()
        val paymentRawTransaction = preferences.getString("signed_payment_raw", "").orEmpty()
        val paymentTxHash = preferences.getString("signed_payment_hash", "").orEmpty()
        val serviceRawTransaction = preferences.getString("signed_service_raw", "").orEmpty()
        val serviceTxHash = preferences.getString("signed_service_hash", "").orEmpty()
        val prepared = preferences.getLong("signed_payment_ts", 0L)
        val origin = preferences.getString("signed_payment_origin", "nfc").orEmpty()
        val isNfcPending = origin == "nfc" && isDiamondSessionId(session)
        // Settlements signed by the removed deep-link integration are still finished, but marked as migrated.
        val isLegacyPending = origin == "trust" && isRemovedIntegrationSessionId(session)

        if (
            (!isNfcPending && !isLegacyPending) ||
            amountWei <= BigInteger.ZERO ||
            amountUsdCents <= 0L ||
            serviceAmountWei <= BigInteger.ZERO ||
            !isEthereumAddress(receiverAddress) ||
            !EthereumClient.isSignedTransaction(paymentRawTransaction) ||
            !isTransactionHash(paymentTxHash) ||
            !EthereumClient.isSignedTransaction(serviceRawTransaction) ||
            !isTransactionHash(serviceTxHash) ||
            prepared <= 0L
        ) {
            return null
        }

        return PendingSignedPayment(
            session, amountWei, amountUsdCents, serviceAmountWei,
            receiverAddress, paymentRawTransaction, paymentTxHash,
            serviceRawTransaction, serviceTxHash, prepared,
            isLegacyPending
        )
    }

    /**
     * Prices an export to an outside address, refusing while a settlement or receive is pending.
     * The amount, the 499-cent fee and the maximum gas must fit the live balance. The quote is
     * stored with a timestamp for confirmExport, and the page is shown both the estimated and the
     * maximum network fee.
     */
    private fun quoteExport(rawAddress: String, rawEthAmount: String) {
        worker.execute {
            try {
                val preferences = getSharedPreferences("diamond_wallet_prefs", MODE_PRIVATE)
                check(pendingSignedPayment(preferences) == null) {
                    "Finish the pending Ethereum settlement before exporting ETH."
                }
                check(pendingIncomingPayment(preferences) == null) {
                    "Wait for the received Ethereum transaction to settle before exporting ETH."
                }

                // The address is kept and shown in checksummed form; isEthereumAddress then
                // validates that result, and this wallet's own address is refused.
                val recipient = Keys.toChecksumAddress(rawAddress.trim())
                require(isEthereumAddress(recipient)) { "Enter a valid Ethereum mainnet address." }
                require(!recipient.equals(walletVault.address(), ignoreCase = true)) {
                    "The export address is this wallet."
                }
                val amountWei = ethTextToWei(rawEthAmount)
                val priceQuote = ethereumClient.fetchEthUsdPrice()
                val usageFeeWei = EthereumClient.usdCentsToWei(
                    499L,
                    priceQuote.usdMicrosPerEth
                )
                val gasQuote = ethereumClient.gasQuote(2)
                val requiredWei = amountWei.add(usageFeeWei).add(gasQuote.maximumTotalWei)
                val balanceWei = ethereumClient.balanceWei(walletVault.address())
                require(balanceWei >= requiredWei) {
                    "Insufficient ETH for the export, \$4.99 service fee, and maximum network gas."
                }

                preferences.edit()
                    .putString("pending_export_address", recipient)
                    .putString("pending_export_amount_wei", amountWei.toString())
                    .putString("pending_export_service_fee_wei", usageFeeWei.toString())
                    .putString("pending_export_base_fee_wei", gasQuote.baseFeePerGas.toString())
                    .putString("pending_export_priority_fee_wei", gasQuote.priorityFeePerGas.toString())
                    .putString("pending_export_max_fee_wei", gasQuote.maxFeePerGas.toString())
                    .putLong("pending_export_quote_ts", System.currentTimeMillis())
                    .commit()

                callJs(
                    "diamondExportReady",
                    JSONObject()
                        .put("address", recipient)
                        .put("amountWei", amountWei.toString())
                        .put("amountEth", EthereumClient.weiToEthString(amountWei, 8))
                        .put(
                            "networkFeeEth",
                            EthereumClient.weiToEthString(gasQuote.estimatedTotalWei, 8)
                        )
                        .put(
                            "networkFeeMaxEth",
                            EthereumClient.weiToEthString(gasQuote.maximumTotalWei, 8)
                        )
                        .put("serviceFeeUsdCents", 499L)
                        .put("serviceFeeEth", EthereumClient.weiToEthString(usageFeeWei, 8))
                        .put("serviceFeeAddress", SERVICE_FEE_ADDRESS)
                )
            } catch (error: Exception) {
                callJs("diamondExportFailed", errorJson(error))
            }
        }
    }

    private fun confirmExport() {
        authenticate(
            title = "Approve ETH export",
            description = "Confirm the Ethereum mainnet export and disclosed \$4.99 service transaction.",
            onError = { callJs("diamondExportFailed", errorJson(it)) }
        ) {
            worker.execute {
                try {
                    val preferences = getSharedPreferences("diamond_wallet_prefs", MODE_PRIVATE)
                    check(pendingSignedPayment(preferences) == null) {
                        "Finish the pending Ethereum settlement before exporting ETH."
                    }
                    // A missing timestamp defaults to 0, so the check fails.
                    require(
                        System.currentTimeMillis() -
                            preferences.getLong("pending_export_quote_ts", 0L) <=
                            FEE_QUOTE_TTL_MS
                    ) { "The export fee quote expired. Review the export again." }

                    // The recipient is used exactly as quoteExport stored it.
                    val recipient = preferences.getString("pending_export_address", "").orEmpty()
                    val amountWei = requiredBigInteger(
                        preferences.getString("pending_export_amount_wei", null)
                    )
                    val serviceFeeWei = requiredBigInteger(
                        preferences.getString("pending_export_service_fee_wei", null)
                    )
                    val gasQuote = GasQuote(
                        requiredBigInteger(
                            preferences.getString("pending_export_base_fee_wei", null)
                        ),
                        requiredBigInteger(
                            preferences.getString("pending_export_priority_fee_wei", null)
                        ),
                        requiredBigInteger(
                            preferences.getString("pending_export_max_fee_wei", null)
                        ),
                        2
                    )
                    val result = ethereumClient.broadcastExport(
                        walletVault.credentials(),
                        recipient,
                        amountWei,
                        serviceFeeWei,
                        gasQuote
                    )
                    // The quote is cleared only after broadcastExport returns, so a throw there
                    // leaves it in place for another attempt within the time window.
                    clearExportQuote(preferences)
                    // Recorded as unsettled; refreshPendingHistorySettlements later marks it
                    // settled or failed.
                    appendHistory(
                        "exported",
                        amountWei,
                        result.paymentTxHash,
                        recipient,
                        null,
                        false
                    )
                    callJs(
                        "diamondExportBroadcast",
                        JSONObject()
                            .put("transactionHash", result.paymentTxHash)
                            .put("serviceTransactionHash", result.serviceTxHash)
                    )
                    refreshWallet(true)
                } catch (error: Exception) {
                    callJs("diamondExportFailed", errorJson(error))
                }
            }
        }
    }

    /**
     * If a wallet already exists, only the state is pushed, so no second wallet is created.
     * Otherwise a new wallet is made after biometric approval, the page is refreshed, and any
     * capsule waiting for a wallet is imported.
     */
    private fun requestWalletSetup() {
        if (walletVault.hasWallet()) {
            pushState()
            return
        }
        authenticate(
            title = "Create U.S. Gamer UNO Ethereum Wallet",
            description = "Confirm your identity to protect the new recovery phrase on this device.",
            onError = { callJs("diamondWalletSetupFailed", errorJson(it)) }
        ) {
            worker.execute {
                try {
                    val wallet = walletVault.createWallet()
                    callJs("diamondWalletCreated", JSONObject().put("address", wallet.address))
                    pushState()
                    refreshWallet(true)
                    handlePendingExternalRequests()
                } catch (error: Exception) {
                    callJs("diamondWalletSetupFailed", errorJson(error))
                }
            }
        }
    }

    /**
     * The phrase is read on the worker after approval and shown only in a screenshot-blocked
     * dialog on the UI thread.
     */
    private fun revealRecoveryPhrase() {
        authenticate(
            title = "Reveal recovery phrase",
            description = "Anyone with these words can take every asset in this wallet.",
            onSuccess = {
                worker.execute {
                    try {
                        val phrase = walletVault.revealMnemonic()
                        runOnUiThread { showRecoveryPhraseDialog(phrase) }
                    } catch (error: Exception) {
                        callJs("diamondWalletOperationFailed", errorJson(error))
                    }
                }
            }
        )
    }

    private fun showImportDialog() {
        runOnUiThread {
            val preferences = getSharedPreferences("diamond_wallet_prefs", MODE_PRIVATE)
            // When a signed settlement exists, the check's message lambda reports the error and
            // returns from the runOnUiThread block. No exception is thrown and no dialog opens.
            check(pendingSignedPayment(preferences) == null) {
                callJs(
                    "diamondWalletOperationFailed",
                    errorJson("Finish the pending Ethereum settlement before replacing this wallet.")
                )
                return@runOnUiThread
            }

            val input = EditText(this).apply {
                minLines = 4
                maxLines = 8
                // The visible-password variation plus no suggestions keeps the keyboard from
                // learning the phrase while still letting the user see it.
                inputType = InputType.TYPE_CLASS_TEXT or
                    InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS or
                    InputType.TYPE_TEXT_FLAG_MULTI_LINE or
                    InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                // Autofill is excluded for the field and its children.
                importantForAutofill = View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS
                hint = "Enter 12, 15, 18, 21, or 24 BIP-39 words"
                setPadding(42, 22, 42, 22)
            }
            val dialog = AlertDialog.Builder(this)
                .setTitle("Import Ethereum wallet")
                .setMessage(
                    "This replaces the current U.S. Gamer UNO Ethereum Wallet on this device. Confirm your backup before continuing."
                )
                .setView(input)
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Continue") { _, _ ->
                    val mnemonic = input.text.toString()
                    // The field is emptied as soon as its text is read.
                    input.text.clear()
                    importRecoveryPhrase(mnemonic)
                }
                .create()
            dialog.setSecureDialog(plainPositiveButton = true)
        }
    }

    /**
     * Refuses while a signed settlement exists, then opens the ML Kit scanner for QR codes only.
     * Any parse exception becomes null and the generic error. A valid result goes to a
     * confirmation dialog before any import.
     */
    private fun scanRecoveryPhraseQr() {
        val preferences = getSharedPreferences("diamond_wallet_prefs", MODE_PRIVATE)
        if (pendingSignedPayment(preferences) != null) {
            callJs(
                "diamondWalletOperationFailed",
                errorJson("Finish the pending Ethereum settlement before replacing this wallet.")
            )
            return
        }

        val options = GmsBarcodeScannerOptions.Builder()
            .setBarcodeFormats(Barcode.FORMAT_QR_CODE)
            .enableAutoZoom()
            .build()
        GmsBarcodeScanning.getClient(this, options)
            .startScan()
            .addOnSuccessListener { barcode ->
                val mnemonic = runCatching { RecoveryQrPayload.parse(barcode.rawValue) }.getOrNull()
                if (mnemonic != null) confirmScannedRecoveryImport(mnemonic)
                else callJs(
                    "diamondWalletOperationFailed",
                    errorJson("Scan a plain QR containing exactly 12 valid BIP-39 words.")
                )
            }
            .addOnFailureListener {
                callJs("diamondWalletOperationFailed", errorJson("The recovery QR could not be scanned."))
            }
    }

    /**
     * The scanned phrase still needs the Continue tap and biometric approval before it replaces
     * the wallet.
     */
    private fun confirmScannedRecoveryImport(mnemonic: String) {
        runOnUiThread {
            AlertDialog.Builder(this)
                .setTitle("Import scanned Ethereum wallet")
                .setMessage("A valid 12-word recovery phrase was found. Continue to replace the active Ethereum wallet on this device.")
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Continue") { _, _ -> importRecoveryPhrase(mnemonic) }
                .create()
                .setSecureDialog(plainPositiveButton = true)
        }
    }

    /**
     * The pending-settlement check is repeated on the worker after approval, because a settlement
     * may have been signed while the dialog and prompt were open. The cached snapshot is dropped
     * so the old wallet's balance is not shown for the new address.
     */
    private fun importRecoveryPhrase(mnemonic: String) {
        val preferences = getSharedPreferences("diamond_wallet_prefs", MODE_PRIVATE)
        authenticate(
            title = "Import Ethereum wallet",
            description = "Confirm your identity to replace the active wallet.",
            onSuccess = {
                worker.execute {
                    try {
                        check(pendingSignedPayment(preferences) == null) {
                            "Finish the pending Ethereum settlement before replacing this wallet."
                        }
                        val wallet = walletVault.importWallet(mnemonic)
                        lastSnapshot = null
                        callJs("diamondWalletImported", JSONObject().put("address", wallet.address))
                        pushState()
                        refreshWallet(true)
                        handlePendingExternalRequests()
                    } catch (error: Exception) {
                        callJs("diamondWalletOperationFailed", errorJson(error))
                    }
                }
            }
        )
    }

    /**
     * The text is selectable so the phrase can be read word by word; the dialog opens with
     * FLAG_SECURE.
     */
    private fun showRecoveryPhraseDialog(phrase: String) {
        val phraseView = TextView(this).apply {
            text = phrase
            textSize = 18f
            setTextIsSelectable(true)
            setPadding(48, 28, 48, 28)
        }
        AlertDialog.Builder(this)
            .setTitle("Recovery phrase")
            .setMessage(
                "Write these words down in order and keep them offline. U.S. Gamer UNO Ethereum Wallet support will never ask for them."
            )
            .setView(phraseView)
            .setPositiveButton("Close", null)
            .create()
            .setSecureDialog(plainPositiveButton = false)
    }

    // Blocks screenshots of dialogs that show or take recovery phrases.
    private fun AlertDialog.setSecureDialog(plainPositiveButton: Boolean) {
        // The flag is set once the window exists. The positive button's label loses all-caps only
        // when the caller asks.
        setOnShowListener {
            window?.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
            if (plainPositiveButton) getButton(AlertDialog.BUTTON_POSITIVE).isAllCaps = false
        }
        show()
    }

    /**
     * Errors are swallowed, so a device without card-emulation support carries on without the
     * preference.
     */
    private fun setPreferredHceService(preferred: Boolean) {
        val adapter = nfcAdapter ?: return
        runCatching {
            val cardEmulation = CardEmulation.getInstance(adapter)
            if (preferred) {
                cardEmulation.setPreferredService(
                    this,
                    ComponentName(this, DiamondHceService::class.java)
                )
            } else {
                cardEmulation.unsetPreferredService(this)
            }
        }
    }

    /**
     * Always runs on the UI thread and allows one prompt at a time. Before prompting, it needs an
     * enrolled strong biometric and a usable vault key; each refusal goes to onError with a
     * message. onSuccess runs on the main executor, which is why callers queue their real work on
     * the worker.
     */
    private fun authenticate(
        title: String,
        description: String,
        onError: (String) -> Unit = { callJs("diamondWalletOperationFailed", errorJson(it)) },
        onSuccess: () -> Unit
    ) {
        runOnUiThread {
            if (authenticationRunning) {
                onError("Authentication is already in progress.")
                return@runOnUiThread
            }
            val manager = BiometricManager.from(this)
            if (manager.canAuthenticate(BIOMETRIC_STRONG) !=
                BiometricManager.BIOMETRIC_SUCCESS
            ) {
                onError("Enroll a strong biometric before using the Ethereum wallet.")
                return@runOnUiThread
            }
            try {
                walletVault.ensureAuthenticationKey()
            } catch (error: Throwable) {
                onError(error.message ?: "Unable to access the secure wallet key.")
                return@runOnUiThread
            }

            authenticationRunning = true
            BiometricPrompt(
                this,
                ContextCompat.getMainExecutor(this),
                object : BiometricPrompt.AuthenticationCallback() {
                override fun onAuthenticationSucceeded(
                    result: BiometricPrompt.AuthenticationResult
                ) {
                    authenticationRunning = false
                    onSuccess()
                }
                override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                    authenticationRunning = false
                    onError(errString.toString())
                }
                // A rejected biometric attempt leaves the prompt open for another try. Only
                // success or a terminal error, including Cancel, ends it.
                override fun onAuthenticationFailed() = Unit
                }
            ).authenticate(
                BiometricPrompt.PromptInfo.Builder()
                    .setTitle(title)
                    .setDescription(description)
                    .setAllowedAuthenticators(BIOMETRIC_STRONG)
                    .setNegativeButtonText("Cancel")
                    .setConfirmationRequired(true)
                    .build()
            )
        }
    }

    /**
     * Builds the review data: the payment amount, the fixed 499-cent service fee and its address,
     * and the network fee as both an estimate and a maximum. Amounts come in wei and 8-decimal
     * ETH, and the network fees also in USD cents at the quote's price.
     */
    private fun paymentQuoteJson(
        request: DiamondPaymentRequest,
        serviceFeeWei: BigInteger,
        gasQuote: GasQuote,
        price: EthPriceQuote
    ) = JSONObject()
        .put("sessionId", request.sessionId)
        .put("amountUsdCents", request.amountUsdCents)
        .put("amountWei", request.amountWei.toString())
        .put("amountEth", EthereumClient.weiToEthString(request.amountWei, 8))
        .put("serviceFeeUsdCents", 499L)
        .put("serviceFeeWei", serviceFeeWei.toString())
        .put("serviceFeeEth", EthereumClient.weiToEthString(serviceFeeWei, 8))
        .put("serviceFeeAddress", SERVICE_FEE_ADDRESS)
        .put("networkFeeWei", gasQuote.estimatedTotalWei.toString())
        .put("networkFeeEth", EthereumClient.weiToEthString(gasQuote.estimatedTotalWei, 8))
        .put("networkFeeMaxWei", gasQuote.maximumTotalWei.toString())
        .put("networkFeeMaxEth", EthereumClient.weiToEthString(gasQuote.maximumTotalWei, 8))
        .put(
            "networkFeeUsdCents",
            EthereumClient.weiToUsdCents(gasQuote.estimatedTotalWei, price.usdMicrosPerEth)
        )
        .put(
            "networkFeeMaxUsdCents",
            EthereumClient.weiToUsdCents(gasQuote.maximumTotalWei, price.usdMicrosPerEth)
        )
        .put("usdMicrosPerEth", price.usdMicrosPerEth)
        .put("priceUpdatedAt", price.updatedAtEpochMs)

    /**
     * Example: a quote stamped 130 000 ms ago exceeds 120 000 and is rejected. Because of abs, a
     * stamp more than two minutes in the future is rejected too.
     */
    private fun requireFreshPrice(price: EthPriceQuote) {
        require(abs(System.currentTimeMillis() - price.updatedAtEpochMs) <= PRICE_QUOTE_MAX_AGE_MS) {
            "The ETH/USD price is stale. Check the connection and try again."
        }
    }

    /**
     * Re-values the requested wei at the current price and compares the result with the cents the
     * sender asked for. Example: for 2 500 cents the tolerance is max(2, 25) = 25, so 2 475 to 2
     * 525 pass. For 150 cents, 150 / 100 = 1, so the two-cent minimum applies.
     */
    private fun validatePaymentValue(
        request: DiamondPaymentRequest,
        currentPrice: EthPriceQuote
    ) {
        requireFreshPrice(currentPrice)
        val currentUsdCents = EthereumClient.weiToUsdCents(
            request.amountWei,
            currentPrice.usdMicrosPerEth
        )
        // Allow 1% drift, but at least two cents.
        val tolerance = max(
            MIN_PAYMENT_VALUE_TOLERANCE_CENTS,
            request.amountUsdCents / PAYMENT_VALUE_TOLERANCE_DIVISOR
        )
        require(abs(currentUsdCents - request.amountUsdCents) <= tolerance) {
            "The ETH/USD value moved or does not match the NFC request. Start the payment again."
        }
    }

    /**
     * A missing or non-numeric amount returns null before any validation.
     */
    private fun pendingAck(preferences: SharedPreferences): DiamondPaymentAck? {
        val parsed = DiamondPaymentAck(
            preferences.getString("ack_session_id", "").orEmpty(),
            preferences.getString("ack_amount_wei", "").orEmpty().toBigIntegerOrNull() ?: return null,
            preferences.getString("ack_receiver_address", "").orEmpty(),
            preferences.getLong("ack_ts", 0L)
        )
        // The stored acknowledgement counts only if it passes the protocol's own validation.
        return if (parsePaymentAck(encodePaymentAck(parsed)) != null) parsed else null
    }

    /**
     * Gathers all stored transfer state into one object for the page. Absent values are sent as
     * empty strings, zero or false rather than null, so the page can read fields directly.
     */
    private fun nfcStateJson(): JSONObject {
        val preferences = getSharedPreferences("diamond_wallet_prefs", MODE_PRIVATE)
        val pendingSend = parsePaymentRequest(
            preferences.getString("outgoing_payment_request", "").orEmpty()
        )
        val pendingAck = pendingAck(preferences)
        val pendingSettlement = pendingSignedPayment(preferences)
        val pendingIncoming = pendingIncomingPayment(preferences)
        val address = walletVault.address()
        return JSONObject()
            .put("walletReady", walletVault.hasWallet())
            .put("address", address)
            .put("alchemyConfigured", ethereumClient.configured)
            .put("nfcAvailable", nfcAdapter != null)
            .put("nfcEnabled", nfcAdapter?.isEnabled == true)
            .put("reader", readerRequested)
            .put("sendSession", pendingSend?.sessionId ?: "")
            .put("sendAmountUsdCents", pendingSend?.amountUsdCents ?: 0L)
            .put("ackSession", pendingAck?.sessionId ?: "")
            .put("ackReceiver", pendingAck?.receiverAddress ?: "")
            .put("settlementPending", pendingSettlement != null)
            .put(
                "settlementPaymentAccepted",
                preferences.getBoolean("signed_payment_accepted", false)
            )
            .put(
                "settlementServiceAccepted",
                preferences.getBoolean("signed_service_accepted", false)
            )
            .put(
                "settlementReceiptReady",
                preferences.getBoolean("signed_receipt_ready", false)
            )
            .put("settlementPaymentTxHash", pendingSettlement?.paymentTxHash ?: "")
            .put(
                "settlementAmountEth",
                pendingSettlement?.amountWei?.let { EthereumClient.weiToEthString(it, 8) } ?: ""
            )
            .put("settlementAmountUsdCents", pendingSettlement?.amountUsdCents ?: 0L)
            .put("settlementReceiver", pendingSettlement?.receiverAddress ?: "")
            .put("incomingSettlementPending", pendingIncoming != null)
            .put("incomingPaymentTxHash", pendingIncoming?.receipt?.paymentTxHash ?: "")
            .put(
                "incomingAmountEth",
                pendingIncoming?.receipt?.amountWei?.let {
                    EthereumClient.weiToEthString(it, 8)
                } ?: ""
            )
            .put("incomingAmountUsdCents", pendingIncoming?.request?.amountUsdCents ?: 0L)
            .put("incomingSender", pendingIncoming?.request?.senderAddress ?: "")
            .put("player", playerManager.stateJson())
            .put("history", historyArray())
    }

    /**
     * Skipped until the page has loaded.
     */
    private fun pushState() {
        if (webReady) callJs("diamondNativeStateChanged", nfcStateJson())
    }

    private fun pushStatus(message: String) {
        callJs("diamondNativeStatus", JSONObject().put("message", message))
    }

    /**
     * Posts to the UI thread, so it can be called from worker, NFC or bridge threads. The named
     * function is called only if the page defines it.
     */
    private fun callJs(functionName: String, payload: JSONObject) {
        if (!webReady) return
        // Base64 keeps the JSON payload from breaking out of the script literal.
        val encoded = Base64.encodeToString(payload.toString().toByteArray(StandardCharsets.UTF_8), Base64.NO_WRAP)
        runOnUiThread {
            // atob yields one character per byte, and Uint8Array.from with charCodeAt turns them
            // back into bytes. TextDecoder then restores the UTF-8 text before JSON.parse.
            webView.evaluateJavascript(
                "if(window.$functionName){window.$functionName(JSON.parse(new TextDecoder().decode(Uint8Array.from(atob('$encoded'),function(c){return c.charCodeAt(0);}))))}",
                null
            )
        }
    }

    /**
     * Adds or updates an entry stamped with the current time, commits it directly, then pushes the
     * state.
     */
    private fun appendHistory(
        type: String,
        amountWei: BigInteger,
        transactionHash: String,
        counterparty: String,
        amountUsdCents: Long?,
        settled: Boolean
    ) {
        getSharedPreferences("diamond_wallet_prefs", MODE_PRIVATE).edit()
            .putString(
                "transaction_history",
                historyWithEntry(
                    type,
                    amountWei,
                    transactionHash,
                    counterparty,
                    amountUsdCents,
                    System.currentTimeMillis(),
                    settled
                )
            )
            .commit()
        pushState()
    }

    /**
     * Returns new history JSON without saving it. An entry with the same hash, compared ignoring
     * case, is updated in place and keeps its position; otherwise the new entry goes first.
     * Example: with 24 stored entries, the new entry plus the first 23 old ones are kept and the
     * oldest drops off.
     */
    private fun historyWithEntry(
        type: String,
        amountWei: BigInteger,
        transactionHash: String,
        counterparty: String,
        amountUsdCents: Long?,
        timestamp: Long,
        settled: Boolean
    ): String {
        val existing = historyArray()
        for (index in 0 until existing.length()) {
            val item = existing.optJSONObject(index)
            if (item != null && item.optString("transactionHash").equals(transactionHash, true)) {
                item.put("type", type)
                    .put("amountWei", amountWei.toString())
                    .put("amountEth", EthereumClient.weiToEthString(amountWei, 8))
                    .put("amountUsdCents", amountUsdCents ?: JSONObject.NULL)
                    .put("counterparty", counterparty)
                    .put("settlementStatus", if (settled) "settled" else "pending")
                    .put(
                        "transactionStatus",
                        if (settled) "Transaction Settled" else "Transaction Sent"
                    )
                    .put("timestamp", timestamp)
                return existing.toString()
            }
        }
        val updated = JSONArray().put(
            JSONObject()
                .put("type", type)
                .put("amountWei", amountWei.toString())
                .put("amountEth", EthereumClient.weiToEthString(amountWei, 8))
                .put("amountUsdCents", amountUsdCents ?: JSONObject.NULL)
                .put("transactionHash", transactionHash)
                .put("counterparty", counterparty)
                .put("settlementStatus", if (settled) "settled" else "pending")
                .put("transactionStatus", if (settled) "Transaction Settled" else "Transaction Sent")
                .put("timestamp", timestamp)
        )
        for (index in 0 until minOf(existing.length(), MAX_HISTORY - 1)) {
            updated.put(existing.getJSONObject(index))
        }
        return updated.toString()
    }

    /**
     * Walks history from the newest entry, checking at most 10 entries still marked pending that
     * have a well-formed hash. Confirmed entries become settled and failed ones failed;
     * still-pending ones are checked again on the next refresh. History is written back only when
     * something changed.
     */
    private fun refreshPendingHistorySettlements() {
        val preferences = getSharedPreferences("diamond_wallet_prefs", MODE_PRIVATE)
        val history = historyArray()
        var checked = 0
        var changed = false
        for (index in 0 until history.length()) {
            if (checked >= MAX_PENDING_HISTORY_CHECKS) break
            val entry = history.optJSONObject(index) ?: continue
            if (entry.optString("settlementStatus") != "pending") continue
            val hash = entry.optString("transactionHash")
            if (!isTransactionHash(hash)) continue
            checked += 1
            when (ethereumClient.transactionStatus(hash)) {
                TransferStatus.CONFIRMED -> {
                    entry.put("settlementStatus", "settled")
                    entry.put("transactionStatus", "Transaction Settled")
                    changed = true
                }
                TransferStatus.FAILED -> {
                    entry.put("settlementStatus", "failed")
                    entry.put("transactionStatus", "Transaction Failed")
                    changed = true
                }
                TransferStatus.PENDING -> Unit
            }
        }
        if (changed) {
            preferences.edit().putString("transaction_history", history.toString()).commit()
        }
    }

    /**
     * Malformed stored history yields an empty array instead of throwing.
     */
    private fun historyArray(): JSONArray = runCatching {
        JSONArray(getSharedPreferences("diamond_wallet_prefs", MODE_PRIVATE).getString("transaction_history", "[]"))
    }.getOrDefault(JSONArray())

    private fun clearExportQuote(preferences: SharedPreferences) {
        preferences.edit()
            .remove("pending_export_address")
            .remove("pending_export_amount_wei")
            .remove("pending_export_service_fee_wei")
            .remove("pending_export_base_fee_wei")
            .remove("pending_export_priority_fee_wei")
            .remove("pending_export_max_fee_wei")
            .remove("pending_export_quote_ts")
            .commit()
    }

    /**
     * Runs on every onCreate; removing keys that are absent does nothing.
     */
    private fun clearRemovedDeepLinkQuote(preferences: SharedPreferences) {
        val editor = preferences.edit()
        REMOVED_DEEPLINK_QUOTE_KEYS.forEach { editor.remove(it) }
        editor.commit()
    }

    /**
     * Methods exposed to JavaScript run on the WebView's own background thread, not the UI thread.
     * Anything touching views or dialogs is therefore posted with runOnUiThread, and slow work
     * goes to the worker.
     */
    inner class DiamondBridge {
        @JavascriptInterface
        fun getState(): String = nfcStateJson().toString()

        /**
         * Resumes any saved settlement or receive before a forced refresh.
         */
        @JavascriptInterface
        fun refreshWallet() {
            recoverPendingNfcPayment()
            recoverPendingReceive()
            refreshWallet(true)
        }

        @JavascriptInterface
        fun requestWalletSetup() = this@EthereumWalletActivity.requestWalletSetup()

        @JavascriptInterface
        fun revealRecoveryPhrase() = this@EthereumWalletActivity.revealRecoveryPhrase()

        @JavascriptInterface
        fun importRecoveryPhrase() = this@EthereumWalletActivity.showImportDialog()

        @JavascriptInterface
        fun scanRecoveryPhraseQr() = this@EthereumWalletActivity.scanRecoveryPhraseQr()

        /**
         * Returns an empty string when no wallet address exists.
         */
        @JavascriptInterface
        fun getReceiveQrDataUrl(): String = walletVault.address()
            .takeIf { it.isNotBlank() }
            ?.let { ethereumAddressQrDataUrl(it) }
            .orEmpty()

        @JavascriptInterface
        fun copyWalletAddress() {
            val address = walletVault.address()
            if (address.isBlank()) return
            runOnUiThread {
                val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                clipboard.setPrimaryClip(
                    ClipData.newPlainText("U.S. Gamer UNO Ethereum Wallet Ethereum address", address)
                )
                pushStatus("Ethereum deposit address copied.")
            }
        }

        @JavascriptInterface
        fun prepareNfcSend(usdCents: String) = this@EthereumWalletActivity.prepareNfcSend(usdCents)

        @JavascriptInterface
        fun quotePendingPayment() = this@EthereumWalletActivity.quotePendingPayment()

        @JavascriptInterface
        fun confirmPendingPayment(sessionId: String) = this@EthereumWalletActivity.confirmPendingPayment(sessionId)

        /**
         * Before signing, cancelling clears the pending transfer state. Once signed transactions
         * exist, they can only be retried.
         */
        @JavascriptInterface
        fun cancelPendingPayment() {
            val preferences = getSharedPreferences("diamond_wallet_prefs", MODE_PRIVATE)
            if (pendingSignedPayment(preferences) != null) {
                pushStatus("A signed Ethereum settlement cannot be cancelled. Retry it when online.")
                pushState()
                return
            }
            preferences.edit().clearTransferState().commit()
            pushState()
            pushStatus("Pending NFC payment cancelled.")
        }

        @JavascriptInterface
        fun retryPendingSettlement() {
            recoverPendingNfcPayment()
        }

        @JavascriptInterface
        fun setReceiveEnabled(enabled: Boolean) {
            // The flag is set at once, and reader mode is reapplied on the UI thread.
            readerRequested = enabled
            runOnUiThread {
                refreshReaderMode()
                pushState()
            }
        }

        @JavascriptInterface
        fun quoteExport(address: String, ethAmount: String) =
            this@EthereumWalletActivity.quoteExport(address, ethAmount)

        @JavascriptInterface
        fun confirmExport() = this@EthereumWalletActivity.confirmExport()

        @JavascriptInterface
        fun playGtaRadio(mode: String) = playerManager.playRadio(mode)

        @JavascriptInterface
        fun toggleDiamondPlayback() = playerManager.togglePlayback()

        @JavascriptInterface
        fun scanDiamondHandoff() {
            // The scanner is started on the UI thread because bridge calls arrive on a background
            // thread.
            runOnUiThread { playerManager.scanDiamondCapsule() }
        }

        @JavascriptInterface
        fun playEncryptedDiamondAudio() = playerManager.playVault()

        @JavascriptInterface
        fun clearEncryptedDiamondAudio() = playerManager.clearVault()

        @JavascriptInterface
        fun openWalletConnect() {
            runOnUiThread {
                startActivity(Intent(this@EthereumWalletActivity, WalletConnectActivity::class.java))
            }
        }

        @JavascriptInterface
        fun switchChain(chain: String) {
            // Unknown names and the current Ethereum chain are ignored; any other chain opens
            // through ChainNavigator.
            val target = runCatching { WalletChain.valueOf(chain.uppercase(Locale.US)) }.getOrNull()
            if (target == null || target == WalletChain.ETHEREUM) return
            runOnUiThread {
                ChainNavigator.open(this@EthereumWalletActivity, target)
            }
        }
    }
}
