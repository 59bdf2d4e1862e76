// Stand-in for the Xiaomi update SDK's update details (com.xiaomi.market.sdk.UpdateResponse); the
// stand-in never finds an update, so none is made.
package com.xiaomi.market.sdk;

public class UpdateResponse {
}
