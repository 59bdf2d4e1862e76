// Stand-in for the Xiaomi update SDK's listener (com.xiaomi.market.sdk.XiaomiUpdateListener).
package com.xiaomi.market.sdk;

public interface XiaomiUpdateListener {
    void onUpdateReturned(int updateStatus, UpdateResponse updateInfo);
}
