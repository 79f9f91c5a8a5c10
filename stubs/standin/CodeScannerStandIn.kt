// Stand-in for Google Play services' code scanner, which Robolectric lacks: a Robolectric shadow of
// GmsBarcodeScanning whose scanner answers startScan with a QR code holding the text the stand-in camera was last
// shown (showCamera), or fails when it was shown nothing (null). The real client library stays in the build.
package standin

import android.content.Context
import com.google.android.gms.common.Feature
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.barcode.common.internal.BarcodeSource
import com.google.mlkit.vision.codescanner.GmsBarcodeScanner
import com.google.mlkit.vision.codescanner.GmsBarcodeScannerOptions
import com.google.mlkit.vision.codescanner.GmsBarcodeScanning
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.lang.reflect.Proxy

@Implements(GmsBarcodeScanning::class)
class CodeScannerStandIn {
    companion object {
        @Volatile private var shown: String? = null

        fun showCamera(text: String?) { shown = text }

        @JvmStatic @Implementation
        fun getClient(context: Context, options: GmsBarcodeScannerOptions): GmsBarcodeScanner = scanner

        private val scanner = object : GmsBarcodeScanner {
            override fun getOptionalFeatures(): Array<Feature> = emptyArray()
            override fun startScan(): Task<Barcode> = shown?.let { Tasks.forResult(qrCode(it)) }
                ?: Tasks.forException(IllegalStateException("The camera was shown no code."))
        }

        private fun qrCode(text: String) = Barcode(
            Proxy.newProxyInstance(BarcodeSource::class.java.classLoader, arrayOf(BarcodeSource::class.java)) { _, method, _ ->
                when (method.name) {
                    "getRawValue", "getDisplayValue" -> text
                    "getRawBytes" -> text.toByteArray()
                    "getFormat" -> Barcode.FORMAT_QR_CODE
                    "getValueType" -> Barcode.TYPE_TEXT
                    else -> null
                }
            } as BarcodeSource
        )
    }
}
