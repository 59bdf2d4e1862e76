/*
 * Captures the same GsonResultBean<Map<String, String>> type as CameraMapResultToken, for Gson
 * deserialization.
 */
package com.misavan.hapseemate.fm.camera

import com.google.gson.reflect.TypeToken
import com.misavan.own.md.old.GsonResultBean

internal class CameraMapResultToken2 : TypeToken<GsonResultBean<Map<String, String>>>()
