/*
 * Holds shared app state in a single lazily created instance: the known cameras, the selected
 * camera and Wi-Fi, several flags, the user id and a cached keyboard height. own() builds it under
 * a double-checked lock, and userID is read from preferences once, at construction.
 */
package com.misavan.own.app

import com.misavan.own.box.Prefs
import com.misavan.own.md.db.Wifi
import com.misavan.own.md.mate.CameraMate
import java.util.Vector

class OWN private constructor() {
    companion object {
        @Volatile
        private var own: OWN? = null

        @JvmStatic
        fun own(): OWN {
            if (own == null) {
                synchronized(OWN::class.java) { if (own == null) own = OWN() }
            }
            return own!!
        }
    }

    @JvmField
    var isNewApp = false

    val cameras: Vector<CameraMate> by lazy { Vector<CameraMate>() }

    /**
     * Returns the first camera in the list whose did equals the argument, or null if none does.
     */
    fun getHost(did: String?): CameraMate? {
        var host: CameraMate? = null
        for (mate in own().cameras) {
            if (mate.did == did) {
                host = mate
                break
            }
        }
        return host
    }

    @JvmField
    var isDebug = false
    /**
     * Taken from the "user_id" preference, which defaults to "0" when the key is unset.
     */
    var userID = Prefs.getString("user_id", "0").toInt()
    var camera: CameraMate? = null
    @JvmField
    var wifi: Wifi? = null
    @JvmField
    var logo = false
    @JvmField
    var version: String? = null
    private var keyboard = 0

    // Keyboard height, loaded from preferences the first time it is needed.
    fun onKeyBoard(): Int {
        if (keyboard == 0) keyboard = Prefs.getInt("p_keyboard")
        return keyboard
    }

    /**
     * Heights of zero or below are ignored, so this setter never clears the cached value.
     */
    fun onKeyBoard(height: Int) {
        if (height > 0) this.keyboard = height
    }
}
