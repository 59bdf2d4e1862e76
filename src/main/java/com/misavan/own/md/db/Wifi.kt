/*
 * Remembers Wi-Fi networks used for setup, one row per SSID. onCheckAdd returns the saved row or a
 * new one with the newly entered key, and nothing is written until onMap stamps the time and
 * saves.
 */
package com.misavan.own.md.db

import org.litepal.LitePal
import org.litepal.annotation.Column
import org.litepal.crud.LitePalSupport
import java.util.Date

// 配网用过的 WiFi，配网成功后（onMap）才保存
class Wifi : LitePalSupport() {

    companion object {
        // 取已保存的或新建一条，密码换成本次输入的
        @JvmStatic
        fun onCheckAdd(ssid: String?, key: String?): Wifi {
            val wifi = onListTarget(ssid) ?: Wifi().apply { this.ssid = ssid }
            wifi.key = key
            return wifi
        }

        @JvmStatic
        fun onListTarget(ssid: String?): Wifi? =
            LitePal.where("ssid = ?", ssid ?: "").limit(1).find(Wifi::class.java).firstOrNull()
    }

    /**
     * Because onCheckAdd reuses the existing row, saving through it updates that row instead of
     * clashing on the unique SSID.
     */
    @Column(unique = true)
    var ssid: String? = null

    var key: String? = null // 密码

    var time: Date? = null

    fun onMap() {
        time = Date()
        save()
    }
}
