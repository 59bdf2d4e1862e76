/*
 * Copies device-to-mid pairs from a server response into the local Mapping store. Each data
 * element's first key is a did and its first value is the mid. Blank pairs are skipped, pairs for
 * other devices are saved without sync, and the given mate's pair replaces that device's differing
 * mappings. Every exception is caught and printed, so saves that finished earlier stay in place.
 */
package com.misavan.own.md.net;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.misavan.own.box.DebugLog;
import com.misavan.own.box.StrUtils;
import com.misavan.own.md.db.Mapping;
import com.misavan.own.md.mate.CameraMate;
import com.misavan.own.net.UnMappingNet;

import java.util.Collection;
import java.util.List;
import java.util.Set;

public final class MidBag extends Base{

    public String alias;

    public JSONArray data;

    public String count;

    public void onSave(CameraMate mate, boolean isMob) {
        try {
            // A missing or empty count ends onSave before data is read.
            if (count == null || count.equals("")) return;
            int size = data.size();
            StringBuilder builder = new StringBuilder();
            for (int index = 0; index < size; ++index) {
                JSONObject jsonObject = data.getJSONObject(index);
                Set<String> strings = jsonObject.keySet();
                String did = strings.toArray()[0].toString();
                // builder lists the dids already handled, comma-separated, so a repeat is ignored:
                // after "A1," a second A1 element is skipped.
                if (builder.toString().contains(did)) continue;
                Collection<Object> values = jsonObject.values();
                String mid = values.toArray()[0].toString();
                if (StrUtils.isBlank(did) || StrUtils.isBlank(mid)) {
                    builder.append(did).append(",");
                    continue;
                }
                if(mate == null || !did.equals(mate.did)){
                    Mapping.onSaveForNoSync(did,mid,isMob);
                    builder.append(did).append(",");
                    continue;
                }
                // 设备列表中，判断并删除多个 mid的情况
                List<Mapping> mappings = Mapping.onDeviceList(mate.did);
                // Each stored mapping with a different mid is marked deleted, saved and passed to
                // UnMappingNet. A mapping equal to the new mid is kept.
                for (Mapping oldMapping : mappings) {
                    DebugLog.log("-------\u540c\u6b65\u4e2d\uff1aisshare:" + mate.isShareDevice+",mapping:"+mid);
                    // do not delete new mid
                    if (!mid.equals(oldMapping.getMapping()))  {
                        oldMapping.setDelete(true);
                        oldMapping.save();
                        // 注销这个设备
                        new UnMappingNet(oldMapping);
                    }
                }
                // update mid
                Mapping.onSave(did,mid,isMob);
                builder.append(did).append(",");
            }
            builder.setLength(0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
