/*
 * Checks the shell shared by the wallet and Uno Credits screens. Each screen loads its asset page
 * hidden, shows it only after a strong biometric, and otherwise shows a required dialog. The tests
 * also cover each bridge's chain switch, back handling that asks the page first, and the
 * WalletConnect screen.
 */
package com.dorvotor.gtavi.ps5wallet

import android.app.Activity
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.dorvotor.diamondwallet.EthereumWalletActivity
import com.dorvotor.unocredits.UnoCreditsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt

@RunWith(RobolectricTestRunner::class)
class ShellTest {
    /**
     * Maps each screen to its asset page. mapOf keeps this order, which the back test relies on
     * when it zips the keys with the handler names.
     */
    private val screens = mapOf<Class<out Activity>, String>(
        EthereumWalletActivity::class.java to "ethereum.html", UnoCreditsActivity::class.java to "uno_credits.html"
    )

    @Test
    fun eachScreenShowsItsPageOnlyAfterAStrongBiometric() {
        for ((screen, page) in screens) {
            // Built directly rather than through launchUnlocked, so the prompt is still pending
            // and the page must stay hidden.
            val activity = Robolectric.buildActivity(screen).setup().get()
            idleMain()
            assertEquals("file:///android_asset/$page", shadowOf(webViewOf(activity)).lastLoadedUrl)
            assertTrue(activity.assets.open(page).use { it.readBytes() }.isNotEmpty())
            assertEquals(View.INVISIBLE, webViewOf(activity).visibility)
            ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
            idleMain()
            assertEquals(View.VISIBLE, webViewOf(activity).visibility)
        }
    }

    @Test
    fun withoutAStrongBiometricTheRequiredDialogShows() {
        val manager = RuntimeEnvironment.getApplication().getSystemService(android.hardware.biometrics.BiometricManager::class.java)
        // No strong biometric can authenticate, so neither screen may reveal its page.
        Shadow.extract<ShadowBiometricManager>(manager).setCanAuthenticate(false)
        for (screen in screens.keys) {
            val activity = Robolectric.buildActivity(screen).setup().get()
            idleMain()
            assertEquals("Strong biometric required", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
            assertEquals(View.INVISIBLE, webViewOf(activity).visibility)
        }
    }

    @Test
    fun switchChainOpensTheOtherScreen() {
        val wallet = launchUnlocked(EthereumWalletActivity::class.java)
        // Each bridge's switchChain starts the other screen and finishes the current one.
        bridgeOf<EthereumWalletActivity.DiamondBridge>(wallet, "DiamondNative").switchChain("uno_credits")
        idleMain()
        assertEquals(UnoCreditsActivity::class.java.name, shadowOf(wallet).nextStartedActivity.component!!.className)
        assertTrue(wallet.isFinishing)

        val uno = launchUnlocked(UnoCreditsActivity::class.java)
        bridgeOf<UnoCreditsActivity.NfcBridge>(uno, "AndroidNfc").switchChain("ETHEREUM")
        idleMain()
        assertEquals(EthereumWalletActivity::class.java.name, shadowOf(uno).nextStartedActivity.component!!.className)
        assertTrue(uno.isFinishing)
    }

    @Test
    fun backIsOfferedToThePageFirst() {
        // Back first runs the page's handler. A "true" callback means the page took the back press
        // and the screen stays; "false" lets the screen finish.
        for ((screen, handler) in screens.keys.zip(listOf("diamondHandleBack", "unoHandleBack"))) {
            val activity = launchUnlocked(screen)
            val webView = shadowOf(webViewOf(activity))
            (activity as androidx.activity.ComponentActivity).onBackPressedDispatcher.onBackPressed()
            assertTrue(webView.lastEvaluatedJavascript.contains("window.$handler()"))
            webView.lastEvaluatedJavascriptCallback.onReceiveValue("true")
            assertFalse(activity.isFinishing)
            activity.onBackPressedDispatcher.onBackPressed()
            webView.lastEvaluatedJavascriptCallback.onReceiveValue("false")
            assertTrue(activity.isFinishing)
        }
    }

    @Test
    fun walletConnectShowsTheAccountStateAndGoesBack() {
        // No wallet is created here, so the WalletConnect screen opens on its no-wallet text, and
        // its button closes the screen.
        val wallet = launchUnlocked(EthereumWalletActivity::class.java)
        bridgeOf<EthereumWalletActivity.DiamondBridge>(wallet, "DiamondNative").openWalletConnect()
        idleMain()
        val intent = shadowOf(wallet).nextStartedActivity
        assertEquals(WalletConnectActivity::class.java.name, intent.component!!.className)
        val screen = Robolectric.buildActivity(WalletConnectActivity::class.java, intent).setup().get()
        val layout = screen.findViewById<android.view.ViewGroup>(android.R.id.content)!!.getChildAt(0) as LinearLayout
        assertTrue((layout.getChildAt(0) as TextView).text.startsWith("No Ethereum wallet exists yet."))
        (layout.getChildAt(1) as Button).performClick()
        assertTrue(screen.isFinishing)
    }
}
