/*
 * Checks recovery phrase handling through the page bridge: creation, reveal, import by dialog or
 * by scanned QR, then the receive QR and address copy. Each step that touches keys waits on a
 * biometric prompt, which the test passes or cancels. The stored address is read back through a
 * fresh WalletVault to see what actually changed.
 */
package com.dorvotor.diamondwallet

import android.app.AlertDialog
import android.content.ClipboardManager
import android.graphics.BitmapFactory
import android.hardware.biometrics.BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED
import android.util.Base64
import android.view.WindowManager.LayoutParams.FLAG_SECURE
import android.widget.EditText
import android.widget.TextView
import com.dorvotor.gtavi.ps5wallet.bridgeOf
import com.dorvotor.gtavi.ps5wallet.idleMain
import com.dorvotor.gtavi.ps5wallet.launchUnlocked
import com.dorvotor.gtavi.ps5wallet.pageCall
import com.dorvotor.gtavi.ps5wallet.waitFor
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowBiometricPrompt
import standin.CodeScannerStandIn

@RunWith(RobolectricTestRunner::class)
class WalletVaultTest {
    /**
     * A widely used development phrase and the checksummed address that importing it must produce.
     */
    private val known = "test test test test test test test test test test test junk"
    private val knownAddress = "0xf39Fd6e51aad88F6F4ce6aB8827279cffFb92266"
    /**
     * Launched with each test instance, so every test starts on an unlocked screen with its page
     * loaded.
     */
    private val activity = launchUnlocked(EthereumWalletActivity::class.java)
    private val bridge = bridgeOf<EthereumWalletActivity.DiamondBridge>(activity, "DiamondNative")
    /**
     * The vault returns the mixed-case form while the page reports the lowercase form, which is
     * why the checks ignore case.
     */
    private val address get() = WalletVault(activity).address()

    /**
     * Answers the prompt the code has just shown, either with success or with a user cancel and
     * its error.
     */
    private fun biometric(pass: Boolean = true) {
        idleMain()
        if (pass) ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        else ShadowBiometricPrompt.authenticateCurrentSessionWithError(BIOMETRIC_ERROR_USER_CANCELED, "Cancelled.")
        idleMain()
    }

    private fun call(name: String, count: Int = 1) = pageCall(activity, name, count)

    private fun dialog(): AlertDialog = ShadowAlertDialog.getLatestAlertDialog()

    /**
     * Opens the import dialog, types the phrase into its text field, confirms, and then answers
     * the biometric.
     */
    private fun importThroughDialog(phrase: String, pass: Boolean = true) {
        bridge.importRecoveryPhrase()
        (shadowOf(dialog()).view as EditText).setText(phrase)
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        biometric(pass)
    }

    private fun createWallet(): String {
        bridge.requestWalletSetup()
        biometric()
        return call("diamondWalletCreated").getString("address")
    }

    @Test
    fun createRevealAndImportPhrases() {
        val created = createWallet()
        assertTrue(created.equals(address, ignoreCase = true))

        bridge.revealRecoveryPhrase()
        biometric()
        waitFor { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        // The revealed phrase sits in a dialog with FLAG_SECURE set and has 12 words.
        assertTrue(dialog().window!!.attributes.flags and FLAG_SECURE != 0)
        val phrase = (shadowOf(dialog()).view as TextView).text.toString()
        assertEquals(12, phrase.split(" ").size)

        importThroughDialog(known)
        assertEquals(knownAddress.lowercase(), call("diamondWalletImported").getString("address"))
        assertEquals(knownAddress, address)
        // Importing the revealed phrase brings back the created address; it is the second import
        // event.
        importThroughDialog(phrase)
        assertEquals(created, call("diamondWalletImported", 2).getString("address"))
    }

    @Test
    fun invalidPhraseOrRefusedBiometricChangesNothing() {
        bridge.requestWalletSetup()
        // A cancelled biometric fails setup and leaves no wallet stored.
        biometric(pass = false)
        call("diamondWalletSetupFailed")
        assertFalse(WalletVault(activity).hasWallet())

        val created = createWallet()
        // A wrong phrase, then a right phrase with a cancelled biometric, both fail, and the vault
        // keeps the created wallet.
        importThroughDialog("twelve words that are not a recovery phrase at all in any way")
        call("diamondWalletOperationFailed")
        importThroughDialog(known, pass = false)
        call("diamondWalletOperationFailed", 2)
        assertTrue(created.equals(address, ignoreCase = true))
    }

    @Test
    fun scannedRecoveryQrImportsOnlyTwelveWords() {
        CodeScannerStandIn.showCamera("Not a recovery phrase.")
        bridge.scanRecoveryPhraseQr()
        idleMain()
        assertTrue(call("diamondWalletOperationFailed").getString("message").startsWith("Scan a plain QR"))

        // Scanned text is accepted in any letter case, with extra spaces and a line break, and
        // imports to the same address as the typed phrase.
        CodeScannerStandIn.showCamera("  TEST test test test test test\ntest test test test test junk ")
        bridge.scanRecoveryPhraseQr()
        idleMain()
        // The scan leads to a confirm dialog before the biometric.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        biometric()
        call("diamondWalletImported")
        assertEquals(knownAddress, address)
    }

    @Test
    fun receiveQrAndCopyGiveTheAddress() {
        val created = createWallet()
        // The QR comes as a PNG data URL. Its pixels are decoded with ZXing and must read back as
        // the wallet address.
        val png = Base64.decode(bridge.getReceiveQrDataUrl().removePrefix("data:image/png;base64,"), Base64.DEFAULT)
        val bitmap = BitmapFactory.decodeByteArray(png, 0, png.size)
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        val source = RGBLuminanceSource(bitmap.width, bitmap.height, pixels)
        val decoded = QRCodeReader().decode(BinaryBitmap(HybridBinarizer(source))).text
        assertTrue(decoded.equals(created, ignoreCase = true))

        bridge.copyWalletAddress()
        idleMain()
        val clipboard = activity.getSystemService(ClipboardManager::class.java)!!
        // The copied text matches the QR text exactly, letter case included.
        assertEquals(decoded, clipboard.primaryClip!!.getItemAt(0).text.toString())
    }
}
