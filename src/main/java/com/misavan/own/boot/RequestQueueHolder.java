/*
 * Holds one Volley RequestQueue for the whole process. initQueue must run with a Context before
 * any request class calls getQueue, which throws otherwise.
 */
package com.misavan.own.boot;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * 全局共用的RequestQueue
 */
public final class RequestQueueHolder {

    public static RequestQueue queue;

    /**
     * 使用queue前必须先调用！
     */
    public static void initQueue(Context context) {

        synchronized (RequestQueueHolder.class) {

            if (queue == null) {
                synchronized (RequestQueueHolder.class) {
                    if (queue == null) {
                        // 50MB 磁盘缓存
                        queue = Volley.newRequestQueue(context,
                                52428800);
                    }
                }
            }

            // Runs on every call, including repeat calls made after the queue already exists.
            queue.start();
        }
    }

    public static RequestQueue getQueue() {

        if (queue == null) {
            throw new RuntimeException("请先初始化queue");
        }

        return queue;
    }
}
