/*
 * Builder whose install passes the debug flag to FragmentManager's static logging switch, which
 * affects every fragment manager in the process; nothing changes until install is called.
 */
package com.misavan.hapseemate.ui.other.fragmentation

import androidx.fragment.app.FragmentManager

/** Global setup of the fragment stack: debug turns on the fragment manager's logging. */
class FragmentationConfig private constructor() {

    class Builder {
        private var debug = false

        fun setDebug(debug: Boolean): Builder {
            this.debug = debug
            return this
        }

        @Suppress("DEPRECATION")
        fun install() {
            FragmentManager.enableDebugLogging(debug)
        }
    }

    companion object {
        @JvmStatic
        fun builder() = Builder()
    }
}
