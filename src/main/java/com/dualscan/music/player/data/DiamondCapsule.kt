package com.dualscan.music.player.data

import android.content.Intent
import android.net.Uri
import android.util.Base64

/** A capsule's title and audio: the bytes themselves, or the shared file they are read from on import. */
class DiamondImport(val title: String, val audio: ByteArray?, val uri: Uri? = null)

/** Capsules come as an audio file shared to the app, or as text "DIAMOND1|title|audio MIME type|Base64 audio". */
object DiamondCapsule {
    /**
     * Only ACTION_SEND is handled. A plain-text share is parsed as a capsule; any other share
     * needs an audio MIME type and a stream URI.
     */
    fun fromIntent(intent: Intent): DiamondImport? {
        if (intent.action != Intent.ACTION_SEND) return null
        val type = intent.type.orEmpty()
        if (type == "text/plain") return parse(intent.getStringExtra(Intent.EXTRA_TEXT).orEmpty())
        @Suppress("DEPRECATION") val uri = intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)
        if (!type.startsWith("audio/") || uri == null) return null
        // The audio is not read here. When the URI has no last path segment, the title falls back
        // to "Shared audio".
        return DiamondImport(uri.lastPathSegment ?: "Shared audio", null, uri)
    }

    fun parse(text: String): DiamondImport? {
        val parts = text.trim().split("|")
        // There must be exactly four fields, so a "|" inside the title adds a field and the
        // capsule is refused.
        if (parts.size != 4 || parts[0] != "DIAMOND1" || !parts[2].startsWith("audio/")) return null
        return DiamondImport(parts[1], Base64.decode(parts[3], Base64.DEFAULT))
    }
}
