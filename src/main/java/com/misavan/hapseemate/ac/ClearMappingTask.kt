/*
 * Singleton Runnable that, when run, sets mode to 0 on every entry from Mapping.onDeleteList(true)
 * and passes each to UnMappingNet.
 */
package com.misavan.hapseemate.ac

import com.misavan.own.md.db.Mapping
import com.misavan.own.net.UnMappingNet

internal class ClearMappingTask private constructor() : Runnable{

    companion object {
        val instance = ClearMappingTask()
    }

    override fun run() {
        for(kill in Mapping.onDeleteList(true)){
            kill.mode = 0
            UnMappingNet(kill)
        }
    }
}
