/*
 * Keeps LitePal rows of devices, one per device string, which the unique column enforces. onAdd
 * creates or overwrites a row by that string and returns its row id. onName and onKey edit a row
 * by that id. onList turns every row into a CameraMate, carrying the same id as an Int, so callers
 * can pass it straight back to onName or onKey.
 */
package com.misavan.own.md.db

import com.misavan.own.box.DebugLog
import com.misavan.own.md.mate.CameraMate
import org.litepal.LitePal
import org.litepal.annotation.Column
import org.litepal.crud.LitePalSupport
import java.util.Date

// 设备表
class Device : LitePalSupport() {

    companion object {

        // 添加设备列表 设备ID 设备名字 分享/体验密钥
        @JvmStatic
        fun onAdd(
            device: String?,
            key: String?,
            mob: Boolean,
            type: String?,
            name: String?,
            access: Int,
            isShare: Boolean
        ): Long {
            // Looks the row up by device string; an existing row is overwritten in place and keeps
            // its row id.
            val list = LitePal.where("device = ?", device).limit(1).find(Device::class.java)
            val entry: Device =
                when (list == null || list.size == 0) {
                    true -> Device()
                    else -> list.first()
                }
            entry.device = device
            entry.key = key
            entry.mob = mob
            entry.name = name
            entry.type = type
            entry.access = access
            // The timestamp is refreshed on every call, not only when the row is first created.
            entry.time = Date()
            entry.isShare = isShare
            entry.save()
            // For a new row, save assigns baseObjId, so the id returned is the one that later
            // calls to onName and onKey take.
            return entry.baseObjId
        }

        @JvmStatic
        fun onName(id: Int, name: String?) {
            // An unknown id gives null and the call does nothing.
            val device = LitePal.find(Device::class.java, id.toLong())
            if (device != null) {
                device.name = name
                device.save()
            }
        }

        @JvmStatic
        fun onKey(id: Int, key: String?) {
            val device = LitePal.find(Device::class.java, id.toLong())
            if (device != null) {
                DebugLog.log("-----Device-onKey:access>" + device.access + ",isshare>" + device.isShare);
                device.key = key;
                device.save();
            }
        }

        /**
         * Like the two-argument onKey, but it also replaces the access value.
         */
        @JvmStatic
        fun onKey(id: Int, key: String?, access: Int) {
            val device = LitePal.find(Device::class.java, id.toLong())
            if (device != null) {
                DebugLog.log("-----Device-onKey:access>" + device.access + ",isshare>" + device.isShare);
                device.key = key;
                device.access = access;
                device.save();
            }
        }

        @JvmStatic
        fun onList(): ArrayList<CameraMate> {
            val list = LitePal.findAll(Device::class.java)
            val list2 = ArrayList<CameraMate>()
            var mate: CameraMate
            for (i in list) {
                // The row id is narrowed to Int to match the Int ids that onName and onKey accept.
                mate = CameraMate(
                    i.baseObjId.toInt(),
                    i.name,
                    i.device,
                    i.key,
                    i.type,
                    i.isShare)
                // The mob and access columns are not constructor arguments, so they are copied
                // onto the CameraMate afterwards.
                mate.isMobPush = i.mob
                mate.access = i.access
                list2.add(mate)
            }
            return list2
        }
    }

    /**
     * Uniqueness keeps a single row per device, which onAdd's limit(1) lookup relies on.
     */
    @Column(unique = true)
    var device: String? = null

    var name:String?=null ;//设备名字

    var type:String? = null; //设备类型

    var time: Date? = null;

    var key: String? = null //密码/密钥

    var access = 0 //允许访问

    var mob = false

    var isShare = false // 是不是被分享的

}
