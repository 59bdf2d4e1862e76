/*
 * Captures List<Map<String, String>> as a full generic type so Gson can deserialize into it.
 */
package com.misavan.hapseemate.fm.camera

import com.google.gson.reflect.TypeToken

internal class CameraMapListToken : TypeToken<List<Map<String, String>>>()
