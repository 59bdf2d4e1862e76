/*
 * Gson TypeToken that keeps the GsonResultBean<UserInfo> type argument available for runtime
 * deserialization.
 */
package com.misavan.hapseemate.fm.other

import com.google.gson.reflect.TypeToken
import com.misavan.own.md.old.GsonResultBean
import com.misavan.own.md.old.UserInfo

class KeyFMUserInfoResultType : TypeToken<GsonResultBean<UserInfo>>()
