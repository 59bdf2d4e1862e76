/*
 * Gson TypeToken that keeps the GsonResultBean<String> type argument available for runtime
 * deserialization.
 */
package com.misavan.hapseemate.fm.other

import com.google.gson.reflect.TypeToken
import com.misavan.own.md.old.GsonResultBean

class KeyFMStringResultTypeB : TypeToken<GsonResultBean<String>>()
