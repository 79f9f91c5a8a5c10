package com.dorvotor.diamondwallet

import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.Color
import android.util.Base64
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import java.io.ByteArrayOutputStream

fun initializeDiamondStorage(preferences: SharedPreferences) {
    if (!preferences.contains("transaction_history")) preferences.edit().putString("transaction_history", "[]").commit()
}

// A PNG QR image of the address, as a data: URL the page shows.
fun ethereumAddressQrDataUrl(address: String): String {
    val matrix = QRCodeWriter().encode(address, BarcodeFormat.QR_CODE, 512, 512)
    val pixels = IntArray(matrix.width * matrix.height) {
        if (matrix[it % matrix.width, it / matrix.width]) Color.BLACK else Color.WHITE
    }
    val bitmap = Bitmap.createBitmap(pixels, matrix.width, matrix.height, Bitmap.Config.ARGB_8888)
    val png = ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
    return "data:image/png;base64," + Base64.encodeToString(png, Base64.NO_WRAP)
}
