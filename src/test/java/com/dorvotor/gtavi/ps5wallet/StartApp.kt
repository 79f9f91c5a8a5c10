package com.dorvotor.gtavi.ps5wallet

import com.dorvotor.diamondwallet.EthereumWalletActivity
import com.dorvotor.unocredits.UnoCreditsActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.AlchemyStandIn

/** Starts the app in its host here (README: `mvn -q test -Dtest=StartApp`): both screens, unlocked, and what each shows. */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val chain = AlchemyStandIn()
        try {
            enableNfc()
            useAlchemyStandIn(chain)
            // Nothing here is asserted: the test only prints the page each screen loaded and what
            // its bridge reports.
            val wallet = launchUnlocked(EthereumWalletActivity::class.java)
            println("EthereumWalletActivity shows ${shadowOf(webViewOf(wallet)).lastLoadedUrl}")
            println("DiamondNative.getState(): " + bridgeOf<EthereumWalletActivity.DiamondBridge>(wallet, "DiamondNative").getState())
            val uno = launchUnlocked(UnoCreditsActivity::class.java)
            println("UnoCreditsActivity shows ${shadowOf(webViewOf(uno)).lastLoadedUrl}")
            println("AndroidNfc.getNfcStatus(): " + bridgeOf<UnoCreditsActivity.NfcBridge>(uno, "AndroidNfc").getNfcStatus())
        } finally {
            // Closing in finally stops the node process even when a launch or a bridge call
            // throws.
            chain.close()
        }
    }
}
