// SKELETON (lead's placeholder so the build compiles; to be replaced whole)
package com.dualscan.music.player.data

import android.content.Intent

class DiamondImport(val title: String, val mimeType: String, val audio: ByteArray)

object DiamondCapsule {
    fun fromIntent(intent: Intent): DiamondImport? = null
}
