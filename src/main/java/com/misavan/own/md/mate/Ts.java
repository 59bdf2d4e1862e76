/*
 * Identifies one stored recording segment by its bucket and object key, plus its channel, which
 * the constructor leaves at 0.
 */
package com.misavan.own.md.mate;

public final class Ts {
    public String bucketName;
    public String objectKey;

    //录制时间事件段所在的频道
    public int channel;

    //bucketName 桶
    //objectKey 文件名
    public Ts(String bucketName, String objectKey) {
        this.bucketName = bucketName;
        this.objectKey = objectKey;
    }

}
