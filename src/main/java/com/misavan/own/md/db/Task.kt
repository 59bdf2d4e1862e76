/*
 * Persists cloud deletions that are still to be done. onAdd saves one with a mode and a key, and
 * onCheckDelete returns every saved row whatever its mode.
 */
package com.misavan.own.md.db

import org.litepal.LitePal
import org.litepal.crud.LitePalSupport

// 待完成的云端删除
class Task : LitePalSupport() {

    companion object {
        @JvmStatic
        fun onAdd(mode: Int, key: String?): Task = Task().apply {
            this.mode = mode
            this.key = key
            save()
        }

        // 未完成的删除
        @JvmStatic
        fun onCheckDelete(): List<Task> = LitePal.findAll(Task::class.java)
    }

    var mode = 0 // 0 删除一天的云录像

    var key: String? = null

}
