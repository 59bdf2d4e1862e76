/*
 * Function object whose every call builds a new Handler tied to the calling thread's Looper.
 */
package com.misavan.hapseemate.fm.other

import android.os.Handler

internal object KeyFMHandlerProvider : () -> Handler {
    override fun invoke() = Handler()
}
