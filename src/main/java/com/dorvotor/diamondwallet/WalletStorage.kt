// SKELETON (lead's placeholder so the build compiles; to be replaced whole)
package com.dorvotor.diamondwallet

import android.content.SharedPreferences

fun initializeDiamondStorage(preferences: SharedPreferences) {
    if (!preferences.contains("transaction_history")) preferences.edit().putString("transaction_history", "[]").commit()
}

fun ethereumAddressQrDataUrl(address: String): String = TODO()
