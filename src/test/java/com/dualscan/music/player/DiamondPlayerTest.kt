/*
 * Robolectric tests of the Diamond audio player through two activities. An audio file shared into
 * the wallet activity is stored encrypted, played from that store and cleared. A scanned QR
 * capsule lands in the credits activity's store, while non-capsule text is refused. Radio stations
 * play, pause, resume, and unknown ones are refused. Every check reads the last JSON state the
 * activity pushed to its page.
 */
package com.dualscan.music.player

import android.app.Activity
import android.content.Intent
import android.net.Uri
import com.dorvotor.diamondwallet.EthereumWalletActivity
import com.dorvotor.gtavi.ps5wallet.bridgeOf
import com.dorvotor.gtavi.ps5wallet.launchUnlocked
import com.dorvotor.gtavi.ps5wallet.pageCalls
import com.dorvotor.gtavi.ps5wallet.waitFor
import com.dorvotor.unocredits.UnoCreditsActivity
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowMediaPlayer
import standin.CodeScannerStandIn
import java.io.File

@RunWith(RobolectricTestRunner::class)
class DiamondPlayerTest {
    @Before
    fun mediaKnown() = ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }

    /**
     * Parses the last recorded call to the named page function as JSON. It throws if none was
     * recorded.
     */
    private fun lastState(activity: Activity, name: String) = JSONObject(pageCalls(activity, name).last())

    @Test
    fun sharedAudioIsKeptEncryptedInTheVaultPlaysAndClears() {
        // 20 repeats make 400 bytes of recognisable plain audio, shared as an ACTION_SEND stream
        // with a file Uri.
        val audio = "plain capsule audio ".repeat(20).toByteArray()
        val shared = File(RuntimeEnvironment.getApplication().cacheDir, "song.wav").apply { writeBytes(audio) }
        val intent = Intent(Intent.ACTION_SEND).setType("audio/wav").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(shared))
        val activity = launchUnlocked(EthereumWalletActivity::class.java, intent)
        val imported = lastState(activity, "diamondPlayerStateChanged")
        assertTrue(imported.getBoolean("vaultReady"))
        assertEquals("song.wav", imported.getString("vaultTitle"))
        val stored = File(activity.filesDir, "diamond_vault.bin").readBytes()
        // ISO-8859-1 maps each byte to one char, so any unencrypted copy of the text would show up
        // as this substring.
        assertFalse(String(stored, Charsets.ISO_8859_1).contains("plain capsule audio"))

        val bridge = bridgeOf<EthereumWalletActivity.DiamondBridge>(activity, "DiamondNative")
        bridge.playEncryptedDiamondAudio()
        val playing = lastState(activity, "diamondPlayerStateChanged")
        assertEquals("vault", playing.getString("source"))
        assertTrue(playing.getBoolean("playing"))
        assertEquals("", playing.getString("error"))

        // Clearing also deletes diamond_vault.bin and stops playback.
        bridge.clearEncryptedDiamondAudio()
        val cleared = lastState(activity, "diamondPlayerStateChanged")
        assertFalse(cleared.getBoolean("vaultReady"))
        assertFalse(cleared.getBoolean("playing"))
        assertFalse(File(activity.filesDir, "diamond_vault.bin").exists())
    }

    @Test
    fun scannedHandoffCapsuleReachesTheVault() {
        val activity = launchUnlocked(UnoCreditsActivity::class.java)
        // The capsule has the form DIAMOND1, title, MIME type, Base64 data. Flag 0 is
        // Base64.DEFAULT.
        CodeScannerStandIn.showCamera("DIAMOND1|Handoff|audio/wav|" + android.util.Base64.encodeToString("tone".toByteArray(), 0))
        bridgeOf<UnoCreditsActivity.NfcBridge>(activity, "AndroidNfc").scanDiamondHandoff()
        waitFor { lastState(activity, "unoPlayerStateChanged").getString("vaultTitle") == "Handoff" }
        // Text that is not a capsule leaves an error in the player state instead of a vault entry.
        CodeScannerStandIn.showCamera("not a capsule")
        bridgeOf<UnoCreditsActivity.NfcBridge>(activity, "AndroidNfc").scanDiamondHandoff()
        waitFor { lastState(activity, "unoPlayerStateChanged").getString("error") == "Scan a QR that carries a Diamond capsule." }
    }

    @Test
    fun radioPlaysKnownStationsPausesResumesAndRefusesUnknownOnes() {
        val activity = launchUnlocked(UnoCreditsActivity::class.java)
        val bridge = bridgeOf<UnoCreditsActivity.NfcBridge>(activity, "AndroidNfc")
        fun state() = lastState(activity, "unoPlayerStateChanged")

        bridge.playGtaRadio("radio2")
        assertEquals("radio", state().getString("source"))
        assertTrue(state().getBoolean("playing"))
        // Each toggle flips playing, so two toggles end in the playing state again.
        bridge.toggleDiamondPlayback()
        assertFalse(state().getBoolean("playing"))
        bridge.toggleDiamondPlayback()
        assertTrue(state().getBoolean("playing"))

        // An unknown station id leaves a non-empty error.
        bridge.playGtaRadio("radio9")
        assertTrue(state().getString("error").isNotEmpty())
    }
}
