// Stand-in for the WalletConnect screen: pairing needs the WalletConnect relay service and SDK, which this
// project does not ship. It shows the account a dApp would connect to (the active wallet's address) and goes back.
package com.dorvotor.gtavi.ps5wallet

import android.app.Activity
import android.os.Bundle
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.dorvotor.diamondwallet.WalletVault

class WalletConnectActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val address = WalletVault(this).address()
        val account = TextView(this).apply {
            text = if (address.isBlank()) "No Ethereum wallet exists yet. Create one before connecting a dApp."
            else "WalletConnect account:\n$address"
            setPadding(32, 32, 32, 32)
        }
        val back = Button(this).apply {
            text = "Back"
            setOnClickListener { finish() }
        }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(account)
            addView(back)
        })
    }
}
