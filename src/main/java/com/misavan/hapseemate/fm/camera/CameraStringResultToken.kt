/*
 * Captures GsonResultBean<String> as a full generic type so Gson can deserialize into it.
 */
package com.misavan.hapseemate.fm.camera

import com.google.gson.reflect.TypeToken
import com.misavan.own.md.old.GsonResultBean

internal class CameraStringResultToken : TypeToken<GsonResultBean<String>>()
