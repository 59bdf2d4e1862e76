/*
 * Captures GsonResultBean<Map<String, String>> as a full generic type for Gson deserialization.
 */
package com.misavan.hapseemate.fm.camera

import com.google.gson.reflect.TypeToken
import com.misavan.own.md.old.GsonResultBean

internal class CameraMapResultToken : TypeToken<GsonResultBean<Map<String, String>>>()
