/*
 * Describes one light timer. The copy, the channel-only equality and the time ordering are what
 * lists of timers rely on.
 */
package com.misavan.own.md.mate;

import java.util.Comparator;

/**
 * 灯控定时：通道 1-8，时间，开/关。action 0 修改 1 添加 2 删除。同一通道即同一项
 */
public class Light {

    public int channel;
    public int hour;
    public int minute;
    public int action;
    public boolean mode;
    public String time;
    public boolean use;

    /**
     * A field-by-field copy, so editing it leaves the original untouched.
     */
    public Light onCopy() {
        Light light = new Light();
        light.channel = channel;
        light.hour = hour;
        light.minute = minute;
        light.action = action;
        light.mode = mode;
        light.time = time;
        light.use = use;
        return light;
    }

    @Override
    public boolean equals(Object o) {
        // Equality and the hash use only channel, so contains, indexOf or remove on a list finds
        // an item by channel even when its time or action differs.
        return o instanceof Light && ((Light) o).channel == channel;
    }

    @Override
    public int hashCode() {
        return channel;
    }

    /** 按时间先后排列 */
    public static class LightComparator implements Comparator<Light> {
        @Override
        public int compare(Light a, Light b) {
            // Orders by minutes since midnight: 7:30 is 450 and 8:05 is 485, so 7:30 sorts first.
            // Channel is ignored, and equal times compare as 0.
            return Integer.compare(a.hour * 60 + a.minute, b.hour * 60 + b.minute);
        }
    }
}
