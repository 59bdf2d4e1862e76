/*
 * Builds the request that removes push mappings on the notification server. The mapping's push
 * kind selects the path. The mob path (UTF-8) unmaps by mid, by device id, or by friend plus
 * device id, depending on getMode(). The legacy path (GB2312) only unmaps by mid. Whenever a
 * required field is blank, the constructor returns without calling prepare().
 */
package com.misavan.own.net;

import com.misavan.own.box.DebugLog;
import com.misavan.own.box.StrUtils;
import com.misavan.own.box.ViewUtil;
import com.misavan.own.md.db.Mapping;
import com.misavan.own.md.net.UnMap;
import com.misavan.own.boot.ApiNet;

/**
 * 解除推送映射
 * 参数
 *  platform=ANDROID
 *  mid / did / friendId
 */

public final class UnMappingNet extends ApiNet<UnMap> {


    public UnMappingNet(Mapping mapping) {
        // Header params are built from the mapping itself, and the response is parsed as UnMap.
        super("https://notify.example/icp/unmapping.html", UnMap.class,new ViewUtil.UnMapParams(mapping),null);
        boolean isMob = mapping.getMob();
        if (isMob) {
            DebugLog.log("-----新推送>https://notify.example/icp/unmapping.html");
            this.contentType = "UTF-8";

            int state = mapping.getMode();
            // Modes other than 0, 1 and 2 match no case, so no parameters are set and prepare() is
            // never called.
            switch (state) {
                case 0://0：按mid
                    // A blank mid returns early, leaving the request unprepared.
                    if (StrUtils.isBlank(mapping.getMapping())) return;
                    DebugLog.log("-----新推送UnMappingNet000000>");
                    String[] values = {
                            "ANDROID",
                            mapping.getMapping()
                    };
                    String[] keys = { "platform", "mid" };
                    paramValues = values;
                    paramKeys = keys;
                    prepare();
                    break;
                case 1://1：指定某一个设备
                    if (StrUtils.isBlank(mapping.getDevice())) return;
                    DebugLog.log("-----新推送UnMappingNet111111>");
                    String[] values1 = {
                                "ANDROID",
                                mapping.getDevice()
                        };
                    String[] keys1 = {"platform", "did"};
                    paramValues = values1;
                    paramKeys = keys1;
                    prepare();
                    break;
                case 2://2：指定某一个好友
                    // Mode 2 needs both the device id and the friend id. If either is blank, no
                    // parameters are set.
                    if (!StrUtils.isBlank(mapping.getDevice()) && !StrUtils.isBlank(mapping.getFriend())) {
                        DebugLog.log("-----新推送UnMappingNet22222222>");
                        String[] values2 = {
                                "ANDROID",
                                mapping.getFriend(),
                                mapping.getDevice()
                        };
                        String[] keys2 = {"platform", "friendId", "did"};
                        paramValues = values2;
                        paramKeys = keys2;
                        prepare();
                    }
                    break;
            }
        } else {
            DebugLog.log("-----旧推送0000>https://notify.example/icp/unmapping.html");
            // The legacy path ignores the mode and needs only the mapping's mid.
            if (StrUtils.isBlank(mapping.getMapping())) return;
            DebugLog.log("-----旧推送1111>https://notify.example/icp/unmapping.html");
            this.contentType = "GB2312";

            String[] values = {
                    "ANDROID",
                    mapping.getMapping()
            };
            String[] keys = { "platform", "mid" };
            paramValues = values;
            paramKeys = keys;
            prepare();
        }
    }

}
