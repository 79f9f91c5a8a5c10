/*
 * Robolectric tests of the credits screen's NFC paths: sending through the HCE service by raw
 * APDUs, receiving from an NfcPeer phone with its own storage, writing, reading and wiping an
 * NfcCardStandIn card, and the bridge's SHA-256. start() gives each test a fresh unlocked activity
 * and its AndroidNfc bridge. Tests drive state through bridge setters or APDUs and read results
 * back from the status JSON, shared preferences and the calls the activity made into the page.
 * Before any tag is dispatched, a test first waits until the adapter reports reader mode, and
 * after dispatching it waits for the expected page call, since both happen asynchronously.
 */
package com.dorvotor.unocredits

import android.content.Intent
import android.content.SharedPreferences
import android.nfc.NdefMessage
import android.nfc.NdefRecord
import android.nfc.NfcAdapter
import com.dorvotor.gtavi.ps5wallet.bridgeOf
import com.dorvotor.gtavi.ps5wallet.enableNfc
import com.dorvotor.gtavi.ps5wallet.launchUnlocked
import com.dorvotor.gtavi.ps5wallet.pageCalls
import com.dorvotor.gtavi.ps5wallet.waitFor
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import standin.NfcCardStandIn
import standin.NfcPeer
import java.nio.charset.StandardCharsets

@RunWith(RobolectricTestRunner::class)
class UnoCreditsNfcTest {
    private lateinit var adapter: NfcAdapter
    private lateinit var activity: UnoCreditsActivity
    private lateinit var bridge: UnoCreditsActivity.NfcBridge
    /**
     * ISO 7816 status word 90 00. body() strips these two trailing bytes before decoding an
     * answer.
     */
    private val ok = byteArrayOf(0x90.toByte(), 0x00)

    @Before
    fun start() {
        adapter = enableNfc()
        activity = launchUnlocked(UnoCreditsActivity::class.java)
        bridge = bridgeOf(activity, "AndroidNfc")
    }

    private fun prefs(): SharedPreferences = activity.getSharedPreferences("uno_credits_hce_prefs", 0)
    private fun status() = JSONObject(bridge.getNfcStatus())
    /**
     * 32 uppercase hex digits, zero-padded: session(1) is 31 zeros followed by 1.
     */
    private fun session(n: Int) = "%032X".format(n)
    private fun packet(session: String, cents: Long): String {
        // The packet is this body plus a bar and the bridge's own sha256 of the body, so its hash
        // is built the same way the app hashes.
        val body = "UNOCP1|$session|$cents|1700000000000"
        return "$body|${bridge.sha256(body)}"
    }
    /**
     * The ack text is sent after UNO_ACK_HEADER, with a single length byte ahead of it. For
     * session(1) and 1250 cents the text is 72 bytes, so that byte is 72.
     */
    private fun ack(session: String, cents: Long) =
        UNO_ACK_HEADER + ("UNOCACK1|$session|$cents|peer-device|1700000000001").toByteArray().let { byteArrayOf(it.size.toByte()) + it }
    /**
     * Drops the trailing status word and decodes the rest as UTF-8.
     */
    private fun body(answer: ByteArray) = String(answer.copyOfRange(0, answer.size - 2), StandardCharsets.UTF_8)

    @Test
    fun sendServesPayloadInChunksAndDebitsOnceOnTheMatchingAck() {
        val service = Robolectric.buildService(UnoCreditsHceService::class.java).create().get()
        bridge.setBalanceCents("5000")
        bridge.setOutgoingPayload("x".repeat(500))
        assertArrayEquals(ok, service.processCommandApdu(selectAid(UNO_CREDITS_AID), null))
        val chunks = List(3) { service.processCommandApdu(UNO_READ_COMMAND, null) }
        // 500 payload bytes come back as 220 + 220 + 60, each chunk carrying two more bytes for
        // the status word.
        assertEquals(listOf(222, 222, 62), chunks.map { it.size })

        val armed = packet(session(1), 1250)
        bridge.setOutgoingPayload(armed)
        service.processCommandApdu(selectAid(UNO_CREDITS_AID), null)
        assertEquals(armed, body(service.processCommandApdu(UNO_READ_COMMAND, null)))
        // An ack with the wrong amount (999) or the wrong session is refused. A matching ack
        // succeeds twice, yet the balance drops only once: 5000 - 1250 = 3750.
        assertFalse(isSuccess(service.processCommandApdu(ack(session(1), 999), null)))
        assertFalse(isSuccess(service.processCommandApdu(ack(session(2), 1250), null)))
        assertArrayEquals(ok, service.processCommandApdu(ack(session(1), 1250), null))
        assertArrayEquals(ok, service.processCommandApdu(ack(session(1), 1250), null))
        assertEquals("3750", bridge.getBalanceCents())
        assertTrue(status().getBoolean("ackNativeDebited"))
        assertTrue(status().getLong("ackTs") > 0)

        // Once the ack is taken, a fresh select and read serve a receipt for the acked session
        // instead of the armed payload.
        service.processCommandApdu(selectAid(UNO_CREDITS_AID), null)
        val receipt = parseDdUsdReceipt(body(service.processCommandApdu(UNO_READ_COMMAND, null)))!!
        assertEquals(DdUsdReceipt(session(1), 1250, "peer-device", true), receipt)

        // clearSendAck empties ackSession and zeroes ackTs.
        bridge.clearSendAck()
        assertEquals("", status().getString("ackSession"))
        assertEquals(0L, status().getLong("ackTs"))
        // Even when amounts match, an ack for session(1) is still refused after the clear, with a
        // payload re-armed at 1251 cents.
        bridge.setOutgoingPayload(armed.replace("|1250|", "|1251|"))
        assertFalse(isSuccess(service.processCommandApdu(ack(session(1), 1251), null)))
    }

    @Test
    fun receiveAcksTheSenderAndRecoversALostAckThroughTheReceipt() {
        // The peer's preferences are kept under a peer_ prefix, so its balance and pending send
        // stay apart from this activity's.
        val peer = NfcPeer(UnoCreditsHceService::class.java)
        val peerPrefs = peer.storage.getSharedPreferences("uno_credits_hce_prefs", 0)
        // Clears the peer's receipt_session_id, then arms an outgoing packet and a matching
        // pending send.
        fun arm(session: String, cents: Long) = peerPrefs.edit().remove("receipt_session_id").putString("outgoing_payload", packet(session, cents))
            .putString("pending_send_session", session).putLong("pending_send_amount_cents", cents).commit()
        peerPrefs.edit().putLong("balance_cents", 10_000).commit()
        bridge.setReaderEnabled(true)
        waitFor { shadowOf(adapter).isInReaderMode }

        arm(session(1), 700)
        shadowOf(adapter).dispatchTagDiscovered(peer.tag)
        waitFor { pageCalls(activity, "dd2wayReceiveNfcPayload").isNotEmpty() }
        assertEquals(packet(session(1), 700), pageCalls(activity, "dd2wayReceiveNfcPayload").single())
        assertEquals(session(1), prefs().getString("pending_receive_session", ""))
        // The peer is debited on the transfer: 10,000 - 700 = 9,300.
        assertEquals(9_300L, peerPrefs.getLong("balance_cents", 0))
        bridge.clearPendingReceive(session(1))
        assertNull(prefs().getString("pending_receive_session", null))

        arm(session(2), 300)
        // The peer still handles any command whose instruction byte is 0xD0, but the reader gets
        // TagLostException in place of its answer.
        peer.loseAnswerTo = { it[1] == 0xD0.toByte() }
        shadowOf(adapter).dispatchTagDiscovered(peer.tag)
        // The page is told to try again and gets no second payload, yet the peer has already
        // debited 300 (9,300 - 300 = 9,000).
        waitFor { pageCalls(activity, "dd2wayNativeStatus").lastOrNull()?.startsWith("Try Again") == true }
        assertEquals(1, pageCalls(activity, "dd2wayReceiveNfcPayload").size)
        assertEquals(9_000L, peerPrefs.getLong("balance_cents", 0))

        // With answers no longer lost, the next tap delivers the session(2) packet that the
        // earlier tap failed to hand over.
        peer.loseAnswerTo = { false }
        shadowOf(adapter).dispatchTagDiscovered(peer.tag)
        waitFor { pageCalls(activity, "dd2wayReceiveNfcPayload").size == 2 }
        assertEquals(packet(session(2), 300), pageCalls(activity, "dd2wayReceiveNfcPayload").last())
        // Clearing a pending receive records it as completed_receive_session.
        bridge.clearPendingReceive(session(2))
        assertEquals(session(2), prefs().getString("completed_receive_session", ""))
        // A further tap from the same peer is answered with the already-completed message instead
        // of a payload.
        shadowOf(adapter).dispatchTagDiscovered(peer.tag)
        waitFor { pageCalls(activity, "dd2wayNativeStatus").last() == "This transaction was previously completed successfully." }
    }

    @Test
    fun cardWriteReadAndWipeGoThroughTheCard() {
        val card = NfcCardStandIn()
        val plain = "UNOCC1|${session(3)}|2500|1700000000000"
        // The sealed form is UNOCE1, the amount, the session, then the bridge's encryption of the
        // plain text under PIN 2468 and the session.
        val sealed = "UNOCE1|2500|${session(3)}|" + bridge.encryptCardPayload(plain, "2468", session(3))
        bridge.setCardWritePayload(sealed)
        // Write mode is set as soon as the payload is given, before any tag is in the field.
        assertEquals("write", status().getString("cardMode"))
        waitFor { shadowOf(adapter).isInReaderMode }
        shadowOf(adapter).dispatchTagDiscovered(card.tag)
        waitFor { pageCalls(activity, "dd2wayCardWriteComplete").isNotEmpty() }
        // The card's first NDEF record now holds the sealed text, and the mode drops back to idle.
        assertEquals(sealed, String(card.message!!.records[0].payload))
        assertEquals(session(3), status().getString("cardWriteSession"))
        assertEquals(2500L, status().getLong("cardWriteAmount"))
        assertEquals("idle", status().getString("cardMode"))

        bridge.setCardReadEnabled(true)
        waitFor { shadowOf(adapter).isInReaderMode }
        shadowOf(adapter).dispatchTagDiscovered(card.tag)
        waitFor { pageCalls(activity, "dd2wayCardReadPayload").isNotEmpty() }
        assertEquals(sealed, pageCalls(activity, "dd2wayCardReadPayload").single())
        // The right PIN gives back the plain text. A wrong PIN gives an empty string, not an
        // exception.
        assertEquals(plain, bridge.decryptCardPayload(sealed, "2468"))
        assertEquals("", bridge.decryptCardPayload(sealed, "1357"))

        bridge.setCardWipePayload("UNOCC2|${session(3)}|2500|1700000000001")
        waitFor { shadowOf(adapter).isInReaderMode }
        shadowOf(adapter).dispatchTagDiscovered(card.tag)
        waitFor { pageCalls(activity, "dd2wayCardWipeComplete").isNotEmpty() }
        assertEquals(2500L, status().getLong("cardWipeAmount"))
        bridge.clearCardWipe(session(3))
        assertEquals("", status().getString("cardWipeSession"))

        // A card tapped while no card mode is armed is read through the dispatched intent.
        val dispatched = Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, card.tag)
        // Called through reflection because Activity.onNewIntent is protected.
        ReflectionHelpers.callInstanceMethod<Unit>(activity, "onNewIntent", ClassParameter.from(Intent::class.java, dispatched))
        waitFor { pageCalls(activity, "dd2wayCardReadPayload").size == 2 }
        // The card read here holds the UNOCC2 wipe payload written above.
        assertTrue(pageCalls(activity, "dd2wayCardReadPayload").last().startsWith("UNOCC2|"))
    }

    @Test
    fun lockedCardIsRefusedAndCancelDisarms() {
        // A read-only card that already holds an unrelated text record.
        val locked = NfcCardStandIn(writable = false, message = NdefMessage(NdefRecord.createTextRecord("en", "hello")))
        bridge.setCardWritePayload("UNOCC1|${session(4)}|100|1")
        waitFor { shadowOf(adapter).isInReaderMode }
        shadowOf(adapter).dispatchTagDiscovered(locked.tag)
        waitFor { pageCalls(activity, "dd2wayNativeStatus").lastOrNull() == "This NFC card is locked." }
        // The refused write records no session, and cancelCardMode returns the mode to idle.
        assertEquals("", status().getString("cardWriteSession"))
        bridge.cancelCardMode()
        assertEquals("idle", status().getString("cardMode"))
    }

    @Test
    fun sha256OfAKnownText() {
        // The standard SHA-256 test vector for "abc", as lowercase hex.
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", bridge.sha256("abc"))
    }
}
