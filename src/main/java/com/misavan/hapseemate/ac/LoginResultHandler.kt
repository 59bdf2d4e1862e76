/*
 * Handles the reply to the token check that LogoAC starts with FormPostTask(logoHandler, 1), so
 * only what 1 is processed. The reply text is parsed as a GsonResultBean holding a string map. On
 * status "0" it saves the user id to OWN and Prefs, saves any non-blank phone, email and pwd to
 * Prefs, and marks login verified. Any exception is swallowed, and login then stays unverified.
 */
package com.misavan.hapseemate.ac

import android.os.Handler
import android.os.Message
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.misavan.own.app.OWN
import com.misavan.own.box.Prefs
import com.misavan.own.box.StrUtils
import com.misavan.own.box.ViewUtil
import com.misavan.own.md.old.GsonResultBean

class LoginResultHandler : Handler(){
    /**
     * A TypeToken subclass captures the full generic type so Gson can build the nested map.
     */
    private class ResultMapType : TypeToken<GsonResultBean<Map<String, String>>>()

    override fun handleMessage(msg: Message) {
        when(msg.what){// 处理回传数据
            1 ->{
                val result = msg.obj
                if(result != null){
                    try{
                        val bean = Gson().fromJson<GsonResultBean<Map<String, String>>>(result.toString(), ResultMapType().type)
                        if("0" == bean.status){
                            val data = bean.data
                            // A missing data field throws here and is caught below. The id must be
                            // numeric: "42" becomes 42, while "abc" throws before anything is
                            // stored.
                            if(data!!["id"] != null){
                                OWN.own().userID = data["id"]!!.toInt()
                                Prefs.putString("user_id", data["id"]!!)
                            }
                            // Blank or missing fields are skipped, so previously saved values are
                            // kept.
                            if(!StrUtils.isBlank(data["phone"])){
                                Prefs.putString("user_phone", data["phone"])
                            }
                            if(!StrUtils.isBlank(data["email"])){
                                Prefs.putString("user_email", data["email"])
                            }
                            if(!StrUtils.isBlank(data["pwd"])){
                                Prefs.putString("user_pwd", data["pwd"])
                            }

                            ViewUtil.display.setLoginVerified(true)
                        }
                    }catch(_: Exception){
                    }
                }
            }
        }
    }

}
