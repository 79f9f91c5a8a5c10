// Stand-ins for NFC hardware that Robolectric lacks: the link between two phones (a reader's IsoDep reaching the
// other phone's HostApduService) and an NFC card (Ndef / NdefFormatable holding one NDEF message in memory).
package standin

import android.content.Context
import android.content.ContextWrapper
import android.nfc.NdefMessage
import android.nfc.Tag
import android.nfc.TagLostException
import android.nfc.cardemulation.HostApduService
import android.nfc.tech.IsoDep
import android.nfc.tech.Ndef
import android.nfc.tech.NdefFormatable
import android.nfc.tech.TagTechnology
import android.os.Bundle
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowBasicTagTechnology
import org.robolectric.shadows.ShadowIsoDep
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import java.io.IOException
import java.util.Collections
import java.util.IdentityHashMap

private val peers = Collections.synchronizedMap(IdentityHashMap<Tag, NfcPeer<*>>())
private val cards = Collections.synchronizedMap(IdentityHashMap<Tag, NfcCardStandIn>())

private fun newTag(tech: Int, extras: Bundle): Tag =
    Tag.createMockTag(byteArrayOf(4, 1, 2, 3), intArrayOf(TagTechnology.NFC_A, tech), arrayOf(Bundle(), extras), 0L)

/** The other phone: its HostApduService on its own app storage, reached through the tag its field presents. */
class NfcPeer<T : HostApduService>(serviceClass: Class<T>) {
    /** The other phone's storage: its SharedPreferences are its own. */
    val storage: Context = object : ContextWrapper(RuntimeEnvironment.getApplication()) {
        override fun getSharedPreferences(name: String, mode: Int) = baseContext.getSharedPreferences("peer_$name", mode)
    }
    val service: T = serviceClass.getDeclaredConstructor().newInstance().also {
        ReflectionHelpers.callInstanceMethod<Any>(it, "attachBaseContext", ClassParameter.from(Context::class.java, storage))
    }
    val tag: Tag = newTag(TagTechnology.ISO_DEP, Bundle()).also { peers[it] = this }

    /** When it holds for a command, the service handles it but its answer is lost in the field. */
    var loseAnswerTo: (ByteArray) -> Boolean = { false }

    fun exchange(command: ByteArray): ByteArray {
        val answer = service.processCommandApdu(command, null)
        if (loseAnswerTo(command)) throw TagLostException("The other phone left the field.")
        return answer
    }
}

/** An NFC card holding one NDEF message; unformatted cards present NdefFormatable instead of Ndef. */
class NfcCardStandIn(val maxSize: Int = 1024, writable: Boolean = true, var message: NdefMessage? = null, formatted: Boolean = true) {
    val tag: Tag = if (formatted) {
        newTag(TagTechnology.NDEF, Bundle().apply {
            putInt(Ndef.EXTRA_NDEF_MAXLENGTH, maxSize)
            putInt(Ndef.EXTRA_NDEF_CARDSTATE, if (writable) Ndef.NDEF_MODE_READ_WRITE else Ndef.NDEF_MODE_READ_ONLY)
            putInt(Ndef.EXTRA_NDEF_TYPE, Ndef.TYPE_2)
            putParcelable(Ndef.EXTRA_NDEF_MSG, message)
        })
    } else {
        newTag(TagTechnology.NDEF_FORMATABLE, Bundle())
    }.also { cards[it] = this }
}

@Implements(IsoDep::class)
class NfcLinkIsoDepShadow : ShadowIsoDep() {
    private var tag: Tag? = null

    @Implementation
    override fun __constructor__(tag: Tag) {
        this.tag = tag
        super.__constructor__(tag)
    }

    @Implementation
    override fun transceive(data: ByteArray): ByteArray = peers[tag]?.exchange(data) ?: super.transceive(data)
}

@Implements(Ndef::class)
class NfcCardNdefShadow : ShadowBasicTagTechnology() {
    @RealObject
    private lateinit var realNdef: Ndef

    private fun card() = cards[realNdef.tag] ?: throw IOException("No card is in the field.")

    @Implementation
    fun getNdefMessage(): NdefMessage? = card().message

    @Implementation
    fun writeNdefMessage(message: NdefMessage) {
        card().message = message
    }
}

@Implements(NdefFormatable::class)
class NfcCardFormatableShadow : ShadowBasicTagTechnology() {
    @RealObject
    private lateinit var realFormatable: NdefFormatable

    @Implementation
    fun format(message: NdefMessage) {
        (cards[realFormatable.tag] ?: throw IOException("No card is in the field.")).message = message
    }
}
