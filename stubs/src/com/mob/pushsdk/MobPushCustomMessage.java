// Stand-in for MobPush's pass-through message (com.mob.pushsdk.MobPushCustomMessage); the stand-in never
// receives one, the class exists for the receiver interface.
package com.mob.pushsdk;

public class MobPushCustomMessage {
}
