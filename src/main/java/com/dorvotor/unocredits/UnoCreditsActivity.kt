/*
 * Shows a local HTML wallet page in a WebView behind a strong-biometric lock and connects it to
 * NFC, both for reading and acknowledging payloads from a peer device over IsoDep and for reading,
 * writing or wiping NDEF cards. The activity becomes unlocked only through the biometric prompt
 * started from onResume, onStop locks it again, and NFC reader mode or foreground dispatch is
 * enabled only while it is unlocked. The page drives every mode through the NfcBridge JavaScript
 * interface, which sets the volatile readerRequested, cardMode and cardWritePayload flags and then
 * calls refreshReaderMode. Tag work runs on one background executor and reports back to the page
 * through evaluateJavascript, while handshake, card and balance records live in one private
 * SharedPreferences file that both sides read and update.
 */
package com.dorvotor.unocredits

import android.app.AlertDialog
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.Uri
import android.nfc.NdefMessage
import android.nfc.NdefRecord
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.cardemulation.CardEmulation
import android.nfc.tech.IsoDep
import android.nfc.tech.Ndef
import android.nfc.tech.NdefFormatable
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.util.Base64
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.OnBackPressedCallback
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricManager.Authenticators.BIOMETRIC_STRONG
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import com.dorvotor.gtavi.ps5wallet.ChainNavigator
import com.dorvotor.gtavi.ps5wallet.WalletChain
import com.dualscan.music.player.DiamondPlayerManager
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Arrays
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import org.json.JSONObject

/**
 * Implements ReaderCallback so that, while reader mode is on, discovered tags arrive in
 * onTagDiscovered on an NFC thread rather than as intents.
 */
class UnoCreditsActivity : FragmentActivity(), NfcAdapter.ReaderCallback {
    private lateinit var webView: WebView
    private lateinit var playerManager: DiamondPlayerManager
    private var nfcAdapter: NfcAdapter? = null
    /**
     * A single thread runs every tag task in order, so a peer read and a card write never use the
     * radio at the same time.
     */
    private val exec: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * The volatile mode flags are written from the JavaScript bridge thread and read on the NFC
     * callback thread and the UI thread.
     */
    @Volatile private var readerRequested: Boolean = false
    /**
     * Holds one of "idle", "read", "write" or "wipe"; any value other than "idle" forces reader
     * mode and takes priority over peer reading.
     */
    @Volatile private var cardMode: String = "idle"
    /**
     * Holds the NDEF text armed for the next "write" or "wipe" tap; it is cleared after a
     * successful write or when the mode is cancelled.
     */
    @Volatile private var cardWritePayload: String = ""
    /**
     * Set only when a page under android_asset finishes loading; until then player state pushes
     * are dropped and the back key falls through to the default behaviour.
     */
    @Volatile private var webReady: Boolean = false
    @Volatile private var appUnlocked: Boolean = false
    /**
     * Stays true from the moment a prompt is shown until it succeeds or errors, so no second
     * prompt is stacked and onStop does not lock the app in between.
     */
    @Volatile private var authenticationRunning: Boolean = false
    @Volatile private var biometricDialogVisible: Boolean = false
    /**
     * Caches the key string from cardAppKeyMaterial, so the package manager and digests are only
     * consulted on the first encrypt or decrypt.
     */
    @Volatile private var cachedCardAppKeyMaterial: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        webView = WebView(this)
        // The page stays hidden until the biometric prompt succeeds, so nothing is shown before
        // unlock.
        webView.visibility = View.INVISIBLE
        setContentView(webView)

        // Every state change reported by the player is forwarded to the page, and pushPlayerState
        // drops it while the page is not ready.
        playerManager = DiamondPlayerManager(this) { state -> pushPlayerState(state) }
        playerManager.connect()
        nfcAdapter = NfcAdapter.getDefaultAdapter(this)
        configureWebView()
        configureBackNavigation()
        webView.loadUrl("file:///android_asset/uno_credits.html")
    }

    override fun onResume() {
        super.onResume()
        // Each resume while locked hides the page again and asks for unlock, returning before any
        // NFC mode is enabled.
        if (!appUnlocked) {
            webView.visibility = View.INVISIBLE
            requestApplicationUnlock()
            return
        }
        resumeUnlockedApplication()
    }

    /**
     * Shared by onResume and the prompt's success callback: it first makes this app's card
     * emulation service preferred, then picks reader mode or foreground dispatch, then tells the
     * page the result.
     */
    private fun resumeUnlockedApplication() {
        setPreferredHceService(true)
        refreshReaderMode()
        pushNfcStatus()
    }

    override fun onPause() {
        // The dispatch call is wrapped so that a failure cannot keep reader mode and the preferred
        // service from being released.
        runCatching { nfcAdapter?.disableForegroundDispatch(this) }
        nfcAdapter?.disableReaderMode(this)
        setPreferredHceService(false)
        super.onPause()
    }

    override fun onStop() {
        // Locks the app again when it leaves the screen, unless the activity is only being
        // recreated for a configuration change or a prompt is still running.
        if (!isChangingConfigurations && !authenticationRunning) {
            appUnlocked = false
            webView.visibility = View.INVISIBLE
        }
        super.onStop()
    }

    override fun onDestroy() {
        // shutdownNow interrupts any tag task still running before the WebView it reports to is
        // destroyed.
        exec.shutdownNow()
        playerManager.release()
        webView.removeJavascriptInterface("AndroidNfc")
        webView.destroy()
        super.onDestroy()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Foreground dispatch brings the tag intent back to this same instance; setIntent makes
        // getIntent return it, and it is only acted on while unlocked.
        setIntent(intent)
        if (appUnlocked) handleForegroundNfcIntent(intent)
    }

    private fun requestApplicationUnlock() {
        // Stops a prompt from being started while one is already running, while the enrolment
        // dialog is up, or while the activity is finishing.
        if (authenticationRunning || biometricDialogVisible || isFinishing) return
        val manager = BiometricManager.from(this)
        // Without an enrolled strong biometric the wallet cannot be opened, and the user can only
        // enrol or close the app.
        if (manager.canAuthenticate(BIOMETRIC_STRONG) != BiometricManager.BIOMETRIC_SUCCESS) {
            showBiometricRequiredDialog()
            return
        }

        authenticationRunning = true
        val prompt = BiometricPrompt(
            this,
            ContextCompat.getMainExecutor(this),
            object : BiometricPrompt.AuthenticationCallback() {
                override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                    authenticationRunning = false
                    appUnlocked = true
                    webView.visibility = View.VISIBLE
                    resumeUnlockedApplication()
                }

                // Any error, including the "Close" negative button, leads to the blocking dialog
                // rather than into the wallet.
                override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                    authenticationRunning = false
                    if (!isFinishing) showBiometricRequiredDialog()
                }
            }
        )
        // Only strong biometrics are allowed, and confirmation is required, so a face match still
        // needs an explicit tap.
        prompt.authenticate(
            BiometricPrompt.PromptInfo.Builder()
                .setTitle("Unlock UNO Credits Game Wallet")
                .setDescription("Strong biometric confirmation is required to open the offline game wallet.")
                .setAllowedAuthenticators(BIOMETRIC_STRONG)
                .setNegativeButtonText("Close")
                .setConfirmationRequired(true)
                .build()
        )
    }

    private fun showBiometricRequiredDialog() {
        // Guarded so that repeated resumes do not stack copies of the non-cancelable dialog.
        if (biometricDialogVisible || isFinishing) return
        biometricDialogVisible = true
        AlertDialog.Builder(this)
            .setTitle("Strong biometric required")
            .setMessage("Enroll a strong fingerprint or face biometric before using UNO Credits.")
            .setCancelable(false)
            .setNegativeButton("Close App") { _, _ ->
                biometricDialogVisible = false
                finishAndRemoveTask()
            }
            .setPositiveButton("Biometric Settings") { _, _ ->
                biometricDialogVisible = false
                // On API 30 and later the user is sent straight to enrolment limited to strong
                // biometrics, and older versions open the general security settings instead.
                // Returning from settings calls onResume, which prompts again.
                val intent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    Intent(Settings.ACTION_BIOMETRIC_ENROLL).putExtra(
                        Settings.EXTRA_BIOMETRIC_AUTHENTICATORS_ALLOWED,
                        BIOMETRIC_STRONG
                    )
                } else {
                    Intent(Settings.ACTION_SECURITY_SETTINGS)
                }
                // If no settings screen can be opened there is no way to enrol, so the task is
                // closed.
                if (runCatching { startActivity(intent) }.isFailure) {
                    finishAndRemoveTask()
                }
            }
            .setOnDismissListener { biometricDialogVisible = false }
            .show()
    }

    @Suppress("SetJavaScriptEnabled")
    private fun configureWebView() {
        // Disable remote debugging of the wallet UI.
        WebView.setWebContentsDebuggingEnabled(false)
        webView.webChromeClient = WebChromeClient()
        webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                // Subframe loads are left alone, and a main-frame navigation is allowed only to an
                // android_asset file URL, so returning true cancels any other target.
                if (!request.isForMainFrame) return false
                return !isTrustedAssetUrl(request.url)
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                // A page from outside android_asset never marks the bridge ready and never
                // receives NFC or player state.
                if (!isTrustedAssetUrl(Uri.parse(url.orEmpty()))) return
                webReady = true
                pushNfcStatus()
                pushPlayerState(playerManager.stateJson())
            }
        }

        val settings = webView.settings
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
        settings.allowFileAccess = true
        settings.allowContentAccess = false
        // Pages loaded from file URLs cannot read other files or make cross-origin requests.
        settings.allowFileAccessFromFileURLs = false
        settings.allowUniversalAccessFromFileURLs = false
        settings.cacheMode = WebSettings.LOAD_DEFAULT
        // Lets the player's audio start without a tap on the page.
        settings.mediaPlaybackRequiresUserGesture = false
        settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
        settings.safeBrowsingEnabled = true

        // The bridge is registered under "AndroidNfc", the same name removed in onDestroy.
        webView.addJavascriptInterface(NfcBridge(this), "AndroidNfc")
    }

    private fun configureBackNavigation() {
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // Before the page is ready this callback disables itself and re-dispatches, so the
                // default back action runs instead of re-entering this handler. It then re-enables
                // itself for later presses.
                if (!webReady) {
                    isEnabled = false
                    onBackPressedDispatcher.onBackPressed()
                    isEnabled = true
                    return
                }
                // evaluateJavascript returns the result as JSON text, so only a handler that
                // returned boolean true yields "true", and a missing handler yields "false" and
                // falls through to the default back action.
                webView.evaluateJavascript("window.unoHandleBack ? window.unoHandleBack() : false") { result ->
                    if (result != "true") {
                        isEnabled = false
                        onBackPressedDispatcher.onBackPressed()
                        isEnabled = true
                    }
                }
            }
        })
    }

    private fun isTrustedAssetUrl(uri: Uri): Boolean {
        return uri.scheme == "file" && uri.path.orEmpty().startsWith("/android_asset/")
    }

    private fun refreshReaderMode() {
        val adapter = nfcAdapter ?: return
        // Both modes are cleared first so that after this call at most one of them is active.
        runCatching { adapter.disableReaderMode(this) }
        runCatching { adapter.disableForegroundDispatch(this) }
        // While locked, or with NFC switched off, both modes stay off.
        if (!appUnlocked || !adapter.isEnabled) return
        // Reader mode, listening only for NFC-A tags, is used for peer reads and for armed card
        // modes. Otherwise foreground dispatch only catches card-MIME tags, which leaves the
        // device free to emulate its card for a peer.
        if (readerRequested || cardMode != "idle") {
            adapter.enableReaderMode(this, this, NfcAdapter.FLAG_READER_NFC_A, null)
        } else {
            enableCardForegroundDispatch(adapter)
        }
    }

    private fun setPreferredHceService(preferred: Boolean) {
        val adapter = nfcAdapter ?: return
        // Called from onResume with true and from onPause with false, so the service is preferred
        // only while the activity is in the foreground, and any failure here is ignored.
        runCatching {
            val cardEmulation = CardEmulation.getInstance(adapter)
            if (preferred) {
                cardEmulation.setPreferredService(this, ComponentName(this, UnoCreditsHceService::class.java))
            } else {
                cardEmulation.unsetPreferredService(this)
            }
        }
    }

    private fun enableCardForegroundDispatch(adapter: NfcAdapter) {
        // SINGLE_TOP with CLEAR_TOP routes the dispatched tag to onNewIntent of this instance
        // instead of starting a new activity.
        val intent = Intent(this, javaClass).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        var pendingFlags = PendingIntent.FLAG_UPDATE_CURRENT
        // On API 31 and later the PendingIntent must be mutable so the system can attach the tag
        // extras.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) pendingFlags = pendingFlags or PendingIntent.FLAG_MUTABLE
        val pendingIntent = PendingIntent.getActivity(this, 0, intent, pendingFlags)
        // Only NDEF_DISCOVERED intents whose first record has the card MIME type are dispatched
        // here, and the null tech list adds no other match.
        val filters = arrayOf(IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED).apply {
            addCategory(Intent.CATEGORY_DEFAULT)
            try {
                addDataType("application/vnd.usgamer.unocredits.card")
            } catch (_: IntentFilter.MalformedMimeTypeException) {
            }
        })
        adapter.enableForegroundDispatch(this, pendingIntent, filters, null)
    }

    private fun handleForegroundNfcIntent(intent: Intent) {
        // Ignores every other action, including the launch intent.
        if (intent.action != NfcAdapter.ACTION_NDEF_DISCOVERED) return
        val tag = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.getParcelableExtra(NfcAdapter.EXTRA_TAG, Tag::class.java)
        } else {
            @Suppress("DEPRECATION") intent.getParcelableExtra<Tag>(NfcAdapter.EXTRA_TAG)
        }
        // A dispatched tag is always read, never written, because foreground dispatch is only
        // enabled when cardMode is "idle".
        if (tag != null) handleCardTag(tag, "read")
        pushNfcStatus()
    }

    override fun onTagDiscovered(tag: Tag) {
        // An armed card mode takes every tag, even while peer reading is also requested.
        if (cardMode != "idle") {
            handleCardTag(tag, cardMode)
            return
        }
        if (!readerRequested) return
        exec.execute {
            val iso: IsoDep = IsoDep.get(tag) ?: return@execute
            try {
                // Allows up to 6000 ms per transceive for the whole exchange with the peer.
                iso.timeout = 6000
                iso.connect()
                val response = iso.transceive(selectAid(UNO_CREDITS_AID))
                // A peer that does not answer the select with success is ignored without any
                // status message.
                if (!isSuccess(response)) return@execute
                val payload = readHcePayload(iso)
                // The payload is first tried as a receipt for a retried handshake. A receipt not
                // marked completed only produces a message. A completed one either re-delivers the
                // stored pending payload when receiver, session and amount all match, or reports
                // that the receive already finished.
                val receipt = parseDdUsdReceipt(payload)
                if (receipt != null) {
                    if (!receipt.completed) {
                        runOnUiThread { pushStatus("Receipt found, but this handshake is not marked completed.") }
                    } else {
                        val pendingPayload = pendingPayloadForReceipt(receipt)
                        if (pendingPayload != null) {
                            runOnUiThread {
                                deliverPayloadToWeb(pendingPayload)
                                pushStatus("NFC receive recovered. Same handshake completed.")
                            }
                        } else if (receiptWasCompleted(receipt)) {
                            runOnUiThread { pushStatus("This transaction was previously completed successfully.") }
                        } else {
                            runOnUiThread { pushStatus("No matching pending receive for this retry.") }
                        }
                    }
                    return@execute
                }
                // The pending receive is stored before the ack is sent, so if the ack fails or the
                // link drops, the next tap on the same sender can still recover the payload
                // through the receipt path.
                val parsedPacket = parseReadDdUsdPacket(payload)
                if (payload.isNotBlank() && parsedPacket != null) {
                    recordPendingReceive(payload, parsedPacket)
                    val ack = sendReceiveAck(iso, parsedPacket)
                    // The payload reaches the page only after the sender accepted the ack, and a
                    // blank or unparsable payload is dropped with no message.
                    if (ack) {
                        runOnUiThread { deliverPayloadToWeb(payload) }
                    } else {
                        runOnUiThread { pushStatus("Try Again: touch the same sender to finish this handshake.") }
                    }
                }
            } catch (_: Exception) {
                // Any I/O or parse failure, such as a tag that moved away, is reported as a retry
                // request, and the pending record stays in place.
                runOnUiThread { pushStatus("Try Again: touch the same sender to finish this handshake.") }
            } finally {
                try { iso.close() } catch (_: Exception) {}
            }
        }
    }

    private fun handleCardTag(tag: Tag, mode: String) {
        exec.execute {
            try {
                when (mode) {
                    "read" -> {
                        val payload = readCardPayload(tag)
                        // cardMode goes back to "idle" before refreshReaderMode runs, so the
                        // device returns to foreground dispatch unless peer reading is requested.
                        cardMode = "idle"
                        runOnUiThread {
                            refreshReaderMode()
                            pushNfcStatus()
                            if (payload.isBlank()) pushStatus("No UNO Credits card value found.") else deliverCardPayloadToWeb(payload)
                        }
                    }
                    "write", "wipe" -> {
                        // The armed payload is read once, so a change made by the bridge during
                        // the write does not affect this tap.
                        val payload = cardWritePayload
                        if (payload.isBlank()) {
                            cardMode = "idle"
                            runOnUiThread { refreshReaderMode(); pushNfcStatus(); pushStatus("No card payload is armed.") }
                            return@execute
                        }
                        // If the write throws, the catch below reports the error but keeps
                        // cardMode and the payload armed, so the next tap tries the same write
                        // again.
                        writeCardPayload(tag, payload)
                        // A wipe writes its payload to the card just like a write does, and only
                        // the record kept afterwards differs.
                        if (mode == "wipe") recordCardWipe(payload) else recordCardWrite(payload)
                        cardMode = "idle"
                        cardWritePayload = ""
                        runOnUiThread {
                            refreshReaderMode()
                            pushNfcStatus()
                            if (mode == "wipe") deliverCardWipeCompleteToWeb(payload) else deliverCardWriteCompleteToWeb(payload)
                        }
                    }
                }
            } catch (ex: Exception) {
                // Shows the exception's own text, for example "This NFC card is locked." from
                // writeCardPayload.
                runOnUiThread { pushStatus(ex.message ?: "NFC card action failed.") }
            }
        }
    }

    private fun readCardPayload(tag: Tag): String {
        // A tag without NDEF support reads as an empty string, which handleCardTag reports as no
        // value found.
        val ndef = Ndef.get(tag) ?: return ""
        try {
            ndef.connect()
            // Uses the live message when possible and falls back to the message cached at
            // discovery.
            val message = ndef.ndefMessage ?: ndef.cachedNdefMessage ?: return ""
            // The first matching record wins: either a MIME record of the card type, returned as
            // UTF-8, or a text record whose text starts with one of the three accepted prefixes.
            for (record in message.records) {
                if (record.tnf == NdefRecord.TNF_MIME_MEDIA &&
                    String(record.type, StandardCharsets.US_ASCII) == "application/vnd.usgamer.unocredits.card"
                ) return String(record.payload, StandardCharsets.UTF_8)
                val text = decodeTextRecord(record)
                if (text.startsWith("UNOCC1|") || text.startsWith("UNOCC2|") || text.startsWith("UNOCE1|")) return text
            }
            return ""
        } finally {
            try { ndef.close() } catch (_: Exception) {}
        }
    }

    private fun writeCardPayload(tag: Tag, payload: String) {
        val record = NdefRecord.createMime("application/vnd.usgamer.unocredits.card", payload.toByteArray(StandardCharsets.UTF_8))
        val message = NdefMessage(arrayOf(record))
        // For a short record the size is 3 header bytes plus the 39-byte type plus the payload, so
        // a 200-byte payload needs 242 bytes, and a card with a smaller maxSize is rejected.
        val needed = message.toByteArray().size
        val ndef = Ndef.get(tag)
        if (ndef != null) {
            try {
                ndef.connect()
                if (!ndef.isWritable) throw IllegalStateException("This NFC card is locked.")
                if (ndef.maxSize < needed) throw IllegalStateException("This NFC card is too small.")
                ndef.writeNdefMessage(message)
            } finally {
                try { ndef.close() } catch (_: Exception) {}
            }
            return
        }
        // A blank tag that can be formatted gets the message written as part of formatting, and
        // any other tag is refused with an exception.
        val formatable = NdefFormatable.get(tag) ?: throw IllegalStateException("This NFC card is not NDEF writable.")
        try {
            formatable.connect()
            formatable.format(message)
        } finally {
            try { formatable.close() } catch (_: Exception) {}
        }
    }

    private fun decodeTextRecord(record: NdefRecord): String {
        if (record.tnf != NdefRecord.TNF_WELL_KNOWN || !Arrays.equals(record.type, NdefRecord.RTD_TEXT)) return ""
        if (record.payload.isEmpty()) return ""
        // The low six bits of the status byte give the language-code length. For a payload of 0x02
        // 'e' 'n' 'H' 'i' the length is 2, and the text "Hi" starts at index 3.
        val languageLength = record.payload[0].toInt() and 0x3f
        // At least one text byte must follow the language code, and the text is always decoded as
        // UTF-8.
        if (record.payload.size <= 1 + languageLength) return ""
        return String(record.payload.copyOfRange(1 + languageLength, record.payload.size), StandardCharsets.UTF_8)
    }

    private fun recordCardWipe(payload: String) {
        // A payload that parseCardPacket cannot parse is not recorded, although the card was
        // already written. commit saves synchronously, so the following status push already shows
        // the record.
        val packet = parseCardPacket(payload) ?: return
        getSharedPreferences("uno_credits_hce_prefs", MODE_PRIVATE).edit()
            .putString("card_wipe_session_id", packet.sessionId)
            .putLong("card_wipe_amount_cents", packet.amountCents)
            .putLong("card_wipe_ts", System.currentTimeMillis())
            .putString("card_wipe_payload", payload)
            .commit()
    }

    private fun recordCardWrite(payload: String) {
        val packet = parseCardPacket(payload) ?: return
        getSharedPreferences("uno_credits_hce_prefs", MODE_PRIVATE).edit()
            .putString("card_write_session_id", packet.sessionId)
            .putLong("card_write_amount_cents", packet.amountCents)
            .putLong("card_write_ts", System.currentTimeMillis())
            .putString("card_write_payload", payload)
            .commit()
    }

    private fun receiverDeviceId(): String {
        // Identifies this device inside acks and receipts, with "android" used when the ID is
        // null.
        return Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID) ?: "android"
    }

    private fun recordPendingReceive(payload: String, packet: ReadDdUsdPacket) {
        // There is only one pending-receive slot, so a new receive replaces any earlier one that
        // was never cleared.
        getSharedPreferences("uno_credits_hce_prefs", MODE_PRIVATE).edit()
            .putString("pending_receive_session", packet.sessionId)
            .putLong("pending_receive_amount_cents", packet.amountCents)
            .putString("pending_receive_payload", payload)
            .putLong("pending_receive_ts", System.currentTimeMillis())
            .commit()
    }

    private fun pendingPayloadForReceipt(receipt: DdUsdReceipt): String? {
        val prefs = getSharedPreferences("uno_credits_hce_prefs", MODE_PRIVATE)
        val pendingSession = prefs.getString("pending_receive_session", "") ?: ""
        val pendingAmount = prefs.getLong("pending_receive_amount_cents", 0L)
        val pendingPayload = prefs.getString("pending_receive_payload", "") ?: ""
        val localReceiver = receiverDeviceId()
        // Receiver device, session and amount must all match. For example, a receipt for session
        // "s1" and 1250 cents matches only when the stored values are "s1" and 1250 on this
        // device.
        if (receipt.receiverDevice != localReceiver) return null
        if (pendingSession != receipt.sessionId || pendingAmount != receipt.amountCents) return null
        return pendingPayload.ifBlank { null }
    }

    /**
     * The completed record is written by clearPendingReceive, so this only matches receives that
     * the page confirmed.
     */
    private fun receiptWasCompleted(receipt: DdUsdReceipt): Boolean {
        val prefs = getSharedPreferences("uno_credits_hce_prefs", MODE_PRIVATE)
        val completedSession = prefs.getString("completed_receive_session", "") ?: ""
        val completedAmount = prefs.getLong("completed_receive_amount_cents", 0L)
        val localReceiver = receiverDeviceId()
        return receipt.receiverDevice == localReceiver &&
            completedSession == receipt.sessionId &&
            completedAmount == receipt.amountCents
    }

    private fun readHcePayload(iso: IsoDep): String {
        val builder = ArrayList<Byte>()
        // Asks for at most 32 chunks. Each response loses its last two status bytes, and reading
        // stops on a failure status, an empty body, or a body shorter than UNO_CHUNK_SIZE.
        for (i in 0 until 32) {
            val response = iso.transceive(UNO_READ_COMMAND)
            if (!isSuccess(response)) break
            val body = response.copyOfRange(0, response.size - 2)
            if (body.isEmpty()) break
            builder.addAll(body.toList())
            if (body.size < UNO_CHUNK_SIZE) break
        }
        // The chunks are joined before UTF-8 decoding, so a multi-byte character split across two
        // chunks still decodes correctly.
        return String(builder.toByteArray(), StandardCharsets.UTF_8)
    }

    private fun sendReceiveAck(iso: IsoDep, packet: ReadDdUsdPacket): Boolean {
        val receiverDevice = receiverDeviceId()
        // Produces text such as "UNOCACK1|s1|1250|<device id>|<millis>" for the sender to match
        // against its outgoing packet.
        val ackPayload = listOf(
            "UNOCACK1",
            packet.sessionId,
            packet.amountCents.toString(),
            receiverDevice,
            System.currentTimeMillis().toString()
        ).joinToString("|")
        val ackBytes = ackPayload.toByteArray(StandardCharsets.UTF_8)
        // The length goes out as a single byte after the header, so an ack over 240 bytes is never
        // sent and counts as a failed ack.
        if (ackBytes.size > 240) return false
        val resp = iso.transceive(UNO_ACK_HEADER + ackBytes.size.toByte() + ackBytes)
        return isSuccess(resp)
    }

    private fun deliverPayloadToWeb(payload: String) {
        // Base64 keeps quotes and newlines from breaking the script, and atob with TextDecoder
        // rebuilds the original UTF-8 text on the page.
        val encoded = Base64.encodeToString(payload.toByteArray(StandardCharsets.UTF_8), Base64.NO_WRAP)
        val js = """
            (function(){
              var bytes = Uint8Array.from(atob('$encoded'), function(c){ return c.charCodeAt(0); });
              var payload = new TextDecoder('utf-8').decode(bytes);
              window.dd2wayLastNfcPayload = payload;
              if (typeof window.dd2wayReceiveNfcPayload === 'function') window.dd2wayReceiveNfcPayload(payload);
            })();
        """.trimIndent()
        // The payload is also kept in dd2wayLastNfcPayload, so it is not lost if the page has not
        // yet defined its receive handler.
        webView.evaluateJavascript(js, null)
        pushStatus("NFC payload received")
    }

    private fun nfcStatusJson(): String {
        val adapter = nfcAdapter
        val prefs = getSharedPreferences("uno_credits_hce_prefs", MODE_PRIVATE)
        // "armed" in the snapshot means a non-blank outgoing payload is stored for the card
        // emulation side to send.
        val outgoing = prefs.getString("outgoing_payload", "").orEmpty()
        return JSONObject()
            .put("available", adapter != null)
            .put("enabled", adapter?.isEnabled == true)
            .put("hce", packageManager.hasSystemFeature(PackageManager.FEATURE_NFC_HOST_CARD_EMULATION))
            .put("armed", outgoing.isNotBlank())
            .put("reader", readerRequested)
            .put("cardMode", cardMode)
            .put("ackSession", prefs.getString("ack_session_id", "").orEmpty())
            .put("ackAmount", prefs.getLong("ack_amount_cents", 0L))
            .put("ackReceiver", prefs.getString("ack_receiver_device", "").orEmpty())
            .put("ackTs", prefs.getLong("ack_ts", 0L))
            .put("ackNativeDebited", prefs.getBoolean("ack_native_debited", false))
            .put("balanceCents", prefs.getLong("balance_cents", 0L))
            .put("cardWipeSession", prefs.getString("card_wipe_session_id", "").orEmpty())
            .put("cardWipeAmount", prefs.getLong("card_wipe_amount_cents", 0L))
            .put("cardWipeTs", prefs.getLong("card_wipe_ts", 0L))
            .put("cardWriteSession", prefs.getString("card_write_session_id", "").orEmpty())
            .put("cardWriteAmount", prefs.getLong("card_write_amount_cents", 0L))
            .put("cardWriteTs", prefs.getLong("card_write_ts", 0L))
            .toString()
    }

    private fun pushNfcStatus() {
        // The JSON is quoted once more into a JavaScript string literal, which the page turns back
        // into an object with JSON.parse. Like the other push helpers it calls evaluateJavascript
        // directly, so callers post it to the UI thread.
        val json = JSONObject.quote(nfcStatusJson())
        webView.evaluateJavascript("if(window.dd2wayNfcStatusChanged) window.dd2wayNfcStatusChanged(JSON.parse($json));", null)
    }

    private fun pushStatus(message: String) {
        val json = JSONObject.quote(message)
        webView.evaluateJavascript("if(window.dd2wayNativeStatus) window.dd2wayNativeStatus($json);", null)
    }

    private fun pushPlayerState(state: JSONObject) {
        // Pushes before the page is ready are dropped, and onPageFinished then sends the current
        // state, so the page still starts with it.
        if (!webReady) return
        val json = JSONObject.quote(state.toString())
        // Posts to the UI thread itself, because the player callback is not tied to any thread.
        runOnUiThread {
            webView.evaluateJavascript(
                "if(window.unoPlayerStateChanged) window.unoPlayerStateChanged(JSON.parse($json));",
                null
            )
        }
    }

    private fun deliverCardPayloadToWeb(payload: String) {
        val json = JSONObject.quote(payload)
        webView.evaluateJavascript("if(window.dd2wayCardReadPayload) window.dd2wayCardReadPayload($json);", null)
        pushStatus("NFC card read.")
    }

    private fun deliverCardWriteCompleteToWeb(payload: String) {
        val json = JSONObject.quote(payload)
        webView.evaluateJavascript("if(window.dd2wayCardWriteComplete) window.dd2wayCardWriteComplete($json);", null)
        pushStatus("NFC card write complete.")
    }

    private fun deliverCardWipeCompleteToWeb(payload: String) {
        val json = JSONObject.quote(payload)
        webView.evaluateJavascript("if(window.dd2wayCardWipeComplete) window.dd2wayCardWipeComplete($json);", null)
        pushStatus("NFC card pull complete.")
    }

    // Key material built from the package name, a digest of its signing certificate and the pepper digest.
    @Suppress("PackageManagerGetSignatures")
    private fun cardAppKeyMaterial(): String {
        cachedCardAppKeyMaterial?.let { return it }
        val signatureDigest = runCatching {
            val signatures = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                val info = packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNING_CERTIFICATES)
                if (info.signingInfo?.hasMultipleSigners() == true) {
                    info.signingInfo?.apkContentsSigners
                } else {
                    info.signingInfo?.signingCertificateHistory
                }
            } else {
                @Suppress("DEPRECATION")
                packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES).signatures
            }
            val raw = signatures?.firstOrNull()?.toByteArray() ?: packageName.toByteArray(StandardCharsets.UTF_8)
            MessageDigest.getInstance("SHA-256").digest(raw).joinToString("") { "%02x".format(it) }
        }.getOrElse {
            MessageDigest.getInstance("SHA-256").digest(packageName.toByteArray(StandardCharsets.UTF_8))
                .joinToString("") { "%02x".format(it) }
        }
        val pepperDigest = MessageDigest.getInstance("SHA-256").digest(CARD_APP_KEY_PEPPER_BYTES)
            .joinToString("") { "%02x".format(it) }
        return "$packageName|$signatureDigest|$pepperDigest".also { cachedCardAppKeyMaterial = it }
    }

    /**
     * The page calls these methods on the WebView's own background thread, so anything that
     * touches views or the WebView is posted to the UI thread.
     */
    class NfcBridge(private val activity: UnoCreditsActivity) {
        @JavascriptInterface
        fun switchChain(chain: String) {
            // The name is matched case-insensitively against WalletChain. Unknown names and the
            // current chain are ignored.
            val target = runCatching { WalletChain.valueOf(chain.uppercase(Locale.US)) }.getOrNull() ?: return
            if (target == WalletChain.UNO_CREDITS) return
            activity.runOnUiThread { ChainNavigator.open(activity, target) }
        }

        @JavascriptInterface fun getPlayerState(): String = activity.playerManager.stateJson().toString()
        @JavascriptInterface fun playGtaRadio(mode: String) { activity.playerManager.playRadio(mode) }
        @JavascriptInterface fun toggleDiamondPlayback() { activity.playerManager.togglePlayback() }
        @JavascriptInterface fun scanDiamondHandoff() { activity.runOnUiThread { activity.playerManager.scanDiamondCapsule() } }
        @JavascriptInterface fun playEncryptedDiamondAudio() { activity.playerManager.playVault() }
        @JavascriptInterface fun clearEncryptedDiamondAudio() { activity.playerManager.clearVault() }

        @JavascriptInterface
        fun hasBalanceCents(): Boolean = activity.getSharedPreferences("uno_credits_hce_prefs", MODE_PRIVATE).contains("balance_cents")

        @JavascriptInterface
        fun getBalanceCents(): String {
            // Reads 0 when no balance is stored and never returns a negative value.
            return activity.getSharedPreferences("uno_credits_hce_prefs", MODE_PRIVATE).getLong("balance_cents", 0L).coerceAtLeast(0L).toString()
        }

        @JavascriptInterface
        fun setBalanceCents(cents: String) {
            // Text that is not a number stores 0 and negatives are raised to 0, so "abc" and "-5"
            // both store 0 while "1250" stores 1250.
            val value = cents.toLongOrNull()?.coerceAtLeast(0L) ?: 0L
            activity.getSharedPreferences("uno_credits_hce_prefs", MODE_PRIVATE).edit().putLong("balance_cents", value).commit()
            activity.runOnUiThread { activity.pushNfcStatus() }
        }

        @JavascriptInterface
        fun applyDemoTestFundingIfNeeded(currentBalanceCents: String): String {
            activity.getSharedPreferences("uno_credits_hce_prefs", MODE_PRIVATE).edit()
                .putBoolean("uno_credits_demo_test_funding_disabled_v1", true)
                .commit()
            return "0"
        }

        @JavascriptInterface
        fun setOutgoingPayload(payload: String) {
            // Keeps at most the first 1900 characters.
            val capped = payload.take(1900)
            val packet = parseReadDdUsdPacket(capped)
            val prefs = activity.getSharedPreferences("uno_credits_hce_prefs", MODE_PRIVATE)
            // If this packet's session and amount already match the stored ack, nothing is
            // changed, so re-arming a send that was already acknowledged does not reset its ack or
            // receipt.
            val alreadyAcknowledged = packet?.let {
                (prefs.getString("ack_session_id", "") ?: "") == it.sessionId && prefs.getLong("ack_amount_cents", 0L) == it.amountCents
            } == true
            if (alreadyAcknowledged) {
                activity.runOnUiThread { activity.pushNfcStatus() }
                return
            }
            // Arming a new payload clears the debit flag and any earlier receipt, so the status
            // and receipt describe only this send.
            val editor = prefs.edit()
                .putString("outgoing_payload", capped)
                .remove("ack_native_debited")
                .remove("receipt_session_id")
                .remove("receipt_amount_cents")
                .remove("receipt_receiver_device")
                .remove("receipt_ts")
                .remove("receipt_completed")
            // The pending send is recorded only for a payload that parses as a packet, and
            // otherwise any older pending send is removed.
            if (packet != null) {
                editor.putString("pending_send_session", packet.sessionId)
                editor.putLong("pending_send_amount_cents", packet.amountCents)
            } else {
                editor.remove("pending_send_session")
                editor.remove("pending_send_amount_cents")
            }
            editor.commit()
            activity.runOnUiThread { activity.pushNfcStatus() }
        }

        @JavascriptInterface
        fun clearPendingReceive(sessionId: String) {
            val prefs = activity.getSharedPreferences("uno_credits_hce_prefs", MODE_PRIVATE)
            val pending = prefs.getString("pending_receive_session", "") ?: ""
            // Only the current pending session can be cleared. Its session and amount move to the
            // completed record, which receiptWasCompleted checks on later retries.
            if (pending != sessionId) return
            val amount = prefs.getLong("pending_receive_amount_cents", 0L)
            prefs.edit()
                .putString("completed_receive_session", pending)
                .putLong("completed_receive_amount_cents", amount)
                .putLong("completed_receive_ts", System.currentTimeMillis())
                .remove("pending_receive_session")
                .remove("pending_receive_amount_cents")
                .remove("pending_receive_payload")
                .remove("pending_receive_ts")
                .commit()
            activity.runOnUiThread { activity.pushNfcStatus() }
        }

        @JavascriptInterface
        fun getOutgoingPayload(): String {
            return activity.getSharedPreferences("uno_credits_hce_prefs", MODE_PRIVATE).getString("outgoing_payload", "").orEmpty()
        }

        @JavascriptInterface
        fun clearOutgoingPayload() {
            activity.getSharedPreferences("uno_credits_hce_prefs", MODE_PRIVATE).edit()
                .remove("outgoing_payload")
                .remove("pending_send_session")
                .remove("pending_send_amount_cents")
                .commit()
            activity.runOnUiThread { activity.pushNfcStatus() }
        }

        @JavascriptInterface
        fun clearSendAck() {
            activity.getSharedPreferences("uno_credits_hce_prefs", MODE_PRIVATE).edit()
                .remove("ack_session_id")
                .remove("ack_amount_cents")
                .remove("ack_receiver_device")
                .remove("ack_ts")
                .remove("ack_native_debited")
                .commit()
            activity.runOnUiThread { activity.pushNfcStatus() }
        }

        @JavascriptInterface
        fun setReaderEnabled(enabled: Boolean) {
            activity.readerRequested = enabled
            // Turning peer reading on cancels any armed card mode, because onTagDiscovered would
            // otherwise hand tags to the card path first. Turning it off leaves cardMode as it is.
            if (enabled) {
                activity.cardMode = "idle"
                activity.cardWritePayload = ""
            }
            activity.runOnUiThread {
                activity.refreshReaderMode()
                activity.pushNfcStatus()
            }
        }

        @JavascriptInterface
        fun getNfcStatus(): String = activity.nfcStatusJson()

        @JavascriptInterface
        fun openNfcSettings() {
            activity.runOnUiThread {
                runCatching { activity.startActivity(Intent(Settings.ACTION_NFC_SETTINGS)) }
            }
        }

        @JavascriptInterface
        fun sha256(text: String): String {
            val digest = MessageDigest.getInstance("SHA-256")
            // Returns lowercase hex, 64 characters for any input.
            return digest.digest(text.toByteArray(StandardCharsets.UTF_8)).joinToString("") { "%02x".format(it) }
        }

        @JavascriptInterface
        fun encryptCardPayload(plainText: String, pin: String, salt: String): String {
            return try {
                // A fresh random 12-byte nonce is used on every call, with a 128-bit GCM tag and a
                // key from deriveCardKey over the PIN, the salt and the app key material.
                val nonce = ByteArray(12).also { SecureRandom().nextBytes(it) }
                val cipher = Cipher.getInstance("AES/GCM/NoPadding")
                cipher.init(
                    Cipher.ENCRYPT_MODE,
                    deriveCardKey(pin, salt, activity.cardAppKeyMaterial()),
                    GCMParameterSpec(128, nonce)
                )
                val ciphertext = cipher.doFinal(plainText.toByteArray(StandardCharsets.UTF_8))
                // Returns "nonce|ciphertext" in Base64, or an empty string on any failure, and the
                // salt is not part of the output.
                Base64.encodeToString(nonce, Base64.NO_WRAP) + "|" + Base64.encodeToString(ciphertext, Base64.NO_WRAP)
            } catch (_: Exception) {
                ""
            }
        }

        @JavascriptInterface
        fun decryptCardPayload(packet: String, pin: String): String {
            return try {
                val text = packet.trim()
                val b64parts = text.split("|")
                // Expects five fields split on "|": "UNOCE1", a field this method does not read,
                // the salt, the nonce and the ciphertext.
                if (b64parts.size != 5 || b64parts[0] != "UNOCE1") return ""
                val salt = b64parts[2]
                val nonce = Base64.decode(b64parts[3], Base64.NO_WRAP)
                val ciphertext = Base64.decode(b64parts[4], Base64.NO_WRAP)
                val cipher = Cipher.getInstance("AES/GCM/NoPadding")
                cipher.init(
                    Cipher.DECRYPT_MODE,
                    deriveCardKey(pin, salt, activity.cardAppKeyMaterial()),
                    GCMParameterSpec(128, nonce)
                )
                // With a wrong PIN or salt the GCM tag check fails, and the exception makes the
                // result an empty string.
                String(cipher.doFinal(ciphertext), StandardCharsets.UTF_8)
            } catch (_: Exception) {
                ""
            }
        }

        @JavascriptInterface
        fun setCardReadEnabled(enabled: Boolean) = armCardMode(if (enabled) "read" else "idle", "")

        @JavascriptInterface
        fun setCardWritePayload(payload: String) = armCardMode("write", payload)

        @JavascriptInterface
        fun setCardWipePayload(payload: String) = armCardMode("wipe", payload)

        /**
         * Changes only the card fields and leaves readerRequested untouched. The UI update then
         * switches the device to reader mode for any mode other than "idle".
         */
        private fun armCardMode(mode: String, payload: String) {
            activity.cardMode = mode
            activity.cardWritePayload = payload
            activity.runOnUiThread {
                activity.refreshReaderMode()
                activity.pushNfcStatus()
            }
        }

        @JavascriptInterface
        fun cancelCardMode() {
            activity.cardMode = "idle"
            activity.cardWritePayload = ""
            activity.runOnUiThread {
                activity.refreshReaderMode()
                activity.pushNfcStatus()
            }
        }

        @JavascriptInterface
        fun clearCardWipe(sessionId: String) {
            val prefs = activity.getSharedPreferences("uno_credits_hce_prefs", MODE_PRIVATE)
            // Clears the wipe record only when the given session matches, so a stale call cannot
            // remove a newer record.
            if ((prefs.getString("card_wipe_session_id", "") ?: "") != sessionId) return
            prefs.edit()
                .remove("card_wipe_session_id")
                .remove("card_wipe_amount_cents")
                .remove("card_wipe_ts")
                .remove("card_wipe_payload")
                .commit()
            activity.runOnUiThread { activity.pushNfcStatus() }
        }

        @JavascriptInterface
        fun clearCardWrite(sessionId: String) {
            val prefs = activity.getSharedPreferences("uno_credits_hce_prefs", MODE_PRIVATE)
            // Like clearCardWipe, only a matching session clears the write record.
            if ((prefs.getString("card_write_session_id", "") ?: "") != sessionId) return
            prefs.edit()
                .remove("card_write_session_id")
                .remove("card_write_amount_cents")
                .remove("card_write_ts")
                .remove("card_write_payload")
                .commit()
            activity.runOnUiThread { activity.pushNfcStatus() }
        }
    }
}
