package com.dorvotor.gtavi.ps5wallet

import android.view.View
import com.dorvotor.diamondwallet.EthereumWalletActivity
import com.dorvotor.unocredits.UnoCreditsActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ShellTest {
    @Test
    fun walletOpensAfterStrongBiometric() {
        val activity = launchUnlocked(EthereumWalletActivity::class.java)
        assertEquals(View.VISIBLE, webViewOf(activity).visibility)
        assertEquals(1, pageCalls(activity, "diamondWalletSetupRequired").size)
    }

    @Test
    fun unoOpensAfterStrongBiometric() {
        val activity = launchUnlocked(UnoCreditsActivity::class.java)
        assertEquals(View.VISIBLE, webViewOf(activity).visibility)
        println(pageCalls(activity, "dd2wayNfcStatusChanged"))
    }
}
