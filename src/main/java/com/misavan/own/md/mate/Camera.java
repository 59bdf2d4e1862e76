/*
 * Holds one device record as a set of fields, all of boxed or reference type, so each stays null
 * until it is filled. CameraBag.onMates fills these records.
 */
package com.misavan.own.md.mate;

public final class Camera {
    public Integer id;
    public Integer masterId;
    public String uid;
    public String pwd;
    public String type;
    public String name;
    public String suitMsg;
    public String suitState;

    //share
    public Boolean isShareDevice;

    public Integer shareDeviceId;
    public Integer shareAccess;

    //云存储使用(obs)
    public Integer recordSwitch;
    public String bucketName;
}
