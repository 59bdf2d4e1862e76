/*
 * Stores alarm messages and lists them as EventBaseBean items, newest first by row id, with each
 * time formatted as "yyyy-MM-dd HH:mm:ss" in the local zone.
 */
package com.misavan.own.md.db

import com.misavan.own.md.old.EventBaseBean
import org.litepal.LitePal
import org.litepal.crud.LitePalSupport
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

// 报警消息表
class P2P : LitePalSupport() {

    companion object {
        // 全部消息，新的在前
        @JvmStatic
        fun onList(): List<EventBaseBean> {
            val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
            return LitePal.findAll(P2P::class.java).sortedByDescending { it.baseObjId }.map {
                // A row saved without a time shows the epoch, and every item starts at
                // isCheckOrVisi -1, not selectable.
                EventBaseBean(it.baseObjId, it.name, it.did, it.type, format.format(it.time ?: Date(0)), -1)
            }
        }
    }

    var name: String? = null // 设备名字

    var did: String? = null

    var type = 0 // 消息类型

    var time: Date? = null

    // 添加消息，返回 id
    fun onAdd(name: String?, did: String?, type: Int): Long {
        this.name = name
        this.did = did
        this.type = type
        this.time = Date()
        save()
        // save assigns baseObjId, so the returned id is the new row's.
        return baseObjId
    }
}
