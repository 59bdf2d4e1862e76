/*
 * Stores verification codes in LitePal, with one row per account and type pair. onAdd reuses that
 * row and stamps an expiry one minute ahead. onVerify returns the stored verify value, or an empty
 * string. onCheck returns the milliseconds left before expiry, or -1 when there is no row or the
 * time has run out.
 */
package com.misavan.own.md.db

import com.misavan.own.box.StrUtils
import org.litepal.LitePal
import org.litepal.crud.LitePalSupport
import java.util.Date

// 验证码
class Code : LitePalSupport() {
    companion object {
        // 添加新验证码
        @JvmStatic
        fun onAdd(account: String, code: String, verify: String, type: Int) {
            // limit(1) means that if duplicate rows exist for the pair, only the first one found
            // is overwritten.
            val list = LitePal.where("account = ? and type = ?", account, type.toString())
                .limit(1).find(Code::class.java)
            val record: Code =
                when (list == null || list.size == 0) {
                    true -> Code()
                    else -> list.first()
                }
            record.account = account
            record.code = code
            record.verify = verify
            record.type = type
            // Sets the expiry to now plus 60000 ms. For example, if onCheck runs 20 s after onAdd,
            // it returns about 40000.
            record.time = Date(System.currentTimeMillis() + 60 * 1000) // 等待1分钟
            record.save()
        }

        // 获取验证码
        @JvmStatic
        fun onVerify(account: String, type: Int): String {
            val list = LitePal.where("account = ? and type = ?", account, type.toString())
                .limit(1).find(Code::class.java)
            if (list == null || list.size == 0) {
                return ""
            }
            val verify = list.first().verify
            if (!StrUtils.isBlank(verify)) {
                // A blank verify falls through to the empty string below.
                return verify!!
            }
            return ""
        }

        // 检测真假 登录 重置密码 注册(短信+邮箱+手机号) 都用这个
        @JvmStatic
        fun onCheck(account: String, type: Int): Long {
            val list = LitePal.where("account = ? and type = ?", account, type.toString())
                .limit(1).find(Code::class.java)
            if (list == null || list.size == 0) { //如果历史没有
                return -1 // 这里是-1
            }
            // 再判断是否过时
            val time = System.currentTimeMillis()
            val date = list.first().time // 时间到期了
            // out is the number of milliseconds left. date!! throws if the row has no time set.
            val out = date!!.time - time; //数据库存储时间-当前时间，两个时间相差毫秒数
            if (out > 0) {
                return out
            }else if(out<(1000*60*10))//差别小于10分钟就删除
                list.first().delete();
            return -1
        }
    }

    // 帐号
    var account: String? = null

    var verify: String? = null

    // 验证码
    var code: String? = null

    /**
     * Together with account, this forms the lookup key in all three methods.
     */
    var type = 0 // 类型

    var time: Date? = null // 到期时间

}
