package com.dorvotor.gtavi.ps5wallet

import android.app.Activity
import android.content.Intent
import com.dorvotor.diamondwallet.EthereumWalletActivity
import com.dorvotor.unocredits.UnoCreditsActivity

object ChainNavigator {
    fun open(activity: Activity, chain: WalletChain) {
        val screen = when (chain) {
            WalletChain.ETHEREUM -> EthereumWalletActivity::class.java
            WalletChain.UNO_CREDITS -> UnoCreditsActivity::class.java
        }
        activity.startActivity(Intent(activity, screen))
        activity.finish()
    }
}
