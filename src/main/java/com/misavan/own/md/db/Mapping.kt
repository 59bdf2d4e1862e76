/*
 * Stores push mappings in a LitePal table. A row is either a did-mid pair the push server assigned
 * (mode 0) or an unlink request by device (mode 1) or by friend (mode 2). Rows with delete true
 * wait for the server to confirm, and the static helpers save rows or query them by device, mob
 * and delete.
 */
package com.misavan.own.md.db

import org.litepal.LitePal
import org.litepal.crud.LitePalSupport

// 推送映射表：设备 did 与推送服务器 mid 的对应
class Mapping : LitePalSupport() {

    companion object {

        // 按设备解除（mode 1），待 UnMappingNet 完成后删除
        @JvmStatic
        fun onSave(did: String?): Mapping = Mapping().apply {
            // Unlink rows carry no mid, and mob is always true, so UnMapParams accepts only status
            // "200" for them.
            device = did
            mob = true
            mode = 1
            delete = true
            save()
        }

        // 按好友解除（mode 2）
        @JvmStatic
        fun onSave(did: String?, friend: String?): Mapping = Mapping().apply {
            device = did
            this.friend = friend
            mob = true
            mode = 2
            delete = true
            save()
        }

        @JvmStatic
        fun onSave(did: String?, mid: String?, isMob: Boolean): Mapping = onSave(did, mid, isMob, false)

        // 保存 did-mid（mode 0），同一对只有一行
        @JvmStatic
        fun onSave(did: String?, mid: String?, isMob: Boolean, isDelete: Boolean): Mapping {
            // A null did or mid is queried as "", and an existing row for the same pair is updated
            // rather than a second one inserted, so each pair keeps one row.
            val list = LitePal.where("device = ? and mapping = ?", did ?: "", mid ?: "").limit(1).find(Mapping::class.java)
            val entry = if (list.isEmpty()) Mapping() else list.first()
            entry.device = did
            entry.mapping = mid
            entry.mob = isMob
            entry.mode = 0
            entry.delete = isDelete
            entry.sync = true
            entry.save()
            return entry
        }

        // 同步结果中其他设备的映射，直接保存；未随本设备同步，之后再同步
        @JvmStatic
        fun onSaveForNoSync(did: String?, mid: String?, isMob: Boolean): Mapping =
            onSave(did, mid, isMob).apply { sync = false; save() }

        @JvmStatic
        fun onDeviceList(did: String?): ArrayList<Mapping> =
            ArrayList(LitePal.where("device = ? and \"delete\" = 0", did ?: "").find(Mapping::class.java))

        @JvmStatic
        fun onDeviceList(did: String?, isMob: Boolean): ArrayList<Mapping> =
            ArrayList(LitePal.where("device = ? and mob = ? and \"delete\" = 0", did ?: "", if (isMob) "1" else "0")
                .find(Mapping::class.java))

        @JvmStatic
        fun onDeleteList(isDelete: Boolean): ArrayList<Mapping> =
            ArrayList(LitePal.where("\"delete\" = ?", if (isDelete) "1" else "0").find(Mapping::class.java))
    }

    var device: String? = null // did

    var mapping: String? = null // mid

    var friend: String? = null // 好友 id

    var mob = false // 新推送

    var mode = 0 // 0 按mid 1 按did 2 按好友

    var delete = false // 待解除

    /**
     * onSave sets this true, and onSaveForNoSync sets it back to false and saves a second time.
     */
    var sync = false // 已与推送服务器同步

}
