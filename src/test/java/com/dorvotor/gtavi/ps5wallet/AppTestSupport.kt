package com.dorvotor.gtavi.ps5wallet

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.nfc.NfcAdapter
import android.os.Looper
import android.util.Base64
import android.view.ViewGroup
import android.webkit.ValueCallback
import android.webkit.WebView
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowWebView
import standin.AlchemyStandIn
import standin.AndroidKeyStoreStandIn
import java.util.Collections

/** Keeps every script the activity hands its page (ShadowWebView keeps only the last). */
@Implements(WebView::class)
class RecordingWebViewShadow : ShadowWebView() {
    /**
     * Synchronized because the test thread reads the list while the activity may still be adding
     * to it.
     */
    val scripts: MutableList<String> = Collections.synchronizedList(ArrayList())

    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        scripts.add(script)
        // Calling super keeps the last-script and callback fields that ShellTest reads.
        super.evaluateJavascript(script, callback)
    }
}

/** Gives the host an enabled NFC adapter with card emulation; call before the first NFC look-up. */
fun enableNfc(): NfcAdapter {
    val app = RuntimeEnvironment.getApplication()
    shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
    shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_NFC_HOST_CARD_EMULATION, true)
    return NfcAdapter.getDefaultAdapter(app).also { shadowOf(it).setEnabled(true) }
}

/** Points the wallet at the Alchemy stand-in, as a run on this machine is set up; call before the launch. */
fun useAlchemyStandIn(standIn: AlchemyStandIn) {
    // commit() writes synchronously, so the values are in place before the activity reads them.
    RuntimeEnvironment.getApplication().getSharedPreferences("diamond_wallet_prefs", 0).edit()
        .putString("alchemy_api_key", "stand-in").putString("alchemy_base_url", standIn.baseUrl).commit()
}

fun passBiometric() {
    idleMain()
    ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
    idleMain()
}

/** The JSON of the [count]th call of window.[name], once the activity has made it. */
fun pageCall(activity: Activity, name: String, count: Int = 1): JSONObject {
    // The count is 1-based: count 2 waits for and returns the second call.
    waitFor { pageCalls(activity, name).size >= count }
    return JSONObject(pageCalls(activity, name)[count - 1])
}

fun idleMain() = shadowOf(Looper.getMainLooper()).idle()

/** Idles the main looper until [done] holds, while the activity's worker threads run. */
fun waitFor(timeoutMs: Long = 20_000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        idleMain()
        // A check that throws counts as not done, for example when the JSON is not there yet.
        if (runCatching(done).getOrDefault(false)) return
        check(System.currentTimeMillis() < end) { "Timed out waiting." }
        // The sleep lets worker threads progress between idles. check() throws
        // IllegalStateException once the timeout passes.
        Thread.sleep(20)
    }
}

/**
 * The page WebView must be the first child of the content view.
 */
fun webViewOf(activity: Activity): WebView =
    activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView

fun finishPageLoad(activity: Activity) {
    val webView = webViewOf(activity)
    // Fires the client's onPageFinished with the last loaded URL, so page-ready handling runs.
    shadowOf(webView).webViewClient.onPageFinished(webView, shadowOf(webView).lastLoadedUrl)
    idleMain()
}

/** Starts the screen as the app does, passes the strong biometric and finishes its page load. */
fun <T : Activity> launchUnlocked(screen: Class<T>, intent: Intent? = null): T {
    AndroidKeyStoreStandIn.install()
    val activity = Robolectric.buildActivity(screen, intent).setup().get()
    idleMain()
    // Passes the unlock prompt that the activity shows on start.
    ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
    idleMain()
    finishPageLoad(activity)
    return activity
}

@Suppress("UNCHECKED_CAST")
fun <T> bridgeOf(activity: Activity, name: String): T = shadowOf(webViewOf(activity)).getJavascriptInterface(name) as T

fun scriptsOf(activity: Activity): List<String> =
    Shadow.extract<RecordingWebViewShadow>(webViewOf(activity)).scripts.toList()

/**
 * Base64 JSON decoded through TextDecoder and passed straight to window.name(...).
 */
private val encodedCall = Regex("window\\.(\\w+)\\(JSON\\.parse\\(new TextDecoder\\(\\)\\.decode\\(Uint8Array\\.from\\(atob\\('([^']*)'")
/**
 * A Base64 payload decoded first and later passed as window.name(payload).
 */
private val deliveredPayload = Regex("atob\\('([^']*)'\\)[\\s\\S]*?window\\.(\\w+)\\(payload\\)")
/**
 * A quoted JS string literal, optionally wrapped in JSON.parse.
 */
private val quotedCall = Regex("if\\(window\\.(\\w+)\\) window\\.\\w+\\((?:JSON\\.parse\\()?(\"(?:[^\"\\\\]|\\\\.)*\")")

/** The arguments (JSON text or plain text) of each call of window.[name] that the activity made, oldest first. */
fun pageCalls(activity: Activity, name: String): List<String> = scriptsOf(activity).mapNotNull { script ->
    encodedCall.find(script)?.takeIf { it.groupValues[1] == name }?.let {
        return@mapNotNull String(Base64.decode(it.groupValues[2], Base64.NO_WRAP))
    }
    deliveredPayload.find(script)?.takeIf { it.groupValues[2] == name }?.let {
        return@mapNotNull String(Base64.decode(it.groupValues[1], Base64.NO_WRAP))
    }
    // Wrapping the literal in a JSON array unescapes it; the result is the call's raw argument
    // text.
    quotedCall.find(script)?.takeIf { it.groupValues[1] == name }?.let { JSONArray("[" + it.groupValues[2] + "]").getString(0) }
}
