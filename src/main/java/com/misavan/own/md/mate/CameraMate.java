/*
 * Carries the in-app state of one camera device: its identity and password, connection status,
 * image settings, share and cloud details, and a list of IoCtrl.SCamera entries. Identity is the
 * did alone, so equals and hashCode treat two instances with the same did as one device whatever
 * their other fields hold. Sets and maps of these objects therefore keep one entry per did.
 */
package com.misavan.own.md.mate;

import com.misavan.own.box.CloudArchiveManager;
import com.misavan.own.box.IoCtrl;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class CameraMate {

    /**
     * These are connection state codes from 0 to 5. DEV_DISCONNECT is 0, which matches an int
     * field's default.
     */
    public static final int DEV_DISCONNECT = 0;  // 连接断开
    public static final int DEV_CONNECTING = 1;  // 连接中
    public static final int DEV_CONNECTED = 2;   // 连接已建立
    public static final int DEV_PWD_WRONG = 3;   // 密码错误
    public static final int DEV_VERIFY_PWD = 4;  //  开始验证密码
    public static final int DEV_OVER_NUMBER =  5;  // 设备连接超过次数

    /*以下为CameraMate 变量列表 */
    public int id;
    /**
     * did and pw start empty, but every constructor overwrites them with what is passed, null
     * included.
     */
    public int ch = 0;          //channel
    public String did = "";     // did id
    public String pw = "";      // 密码
    public String dev_type;
    public String name = "";    // 设备名称
    public boolean isSupportMonthFlag = false; //设备是否支持月查询
    public boolean isSupportPlanFlag  = false; // 设备是否支持计划任务
    public boolean isWrongPwd   = false;
    public boolean isApMode     = false;
    public boolean isShareDevice = false;

    public boolean isResetFlag   = false;  //   设备是否支持2.0重置
    public boolean isRulerViewFlag = false;  // 设备是否支持显示标尺
    public boolean isCloudRecordFlag = false;  //设备是否支持云录像
    public boolean isLEDTime   = false;
    public boolean isLEDView   = false;

    public boolean isMobPush = false;
    public int online     = 1;        // 离线或在线
    public int guard      = -1;       // 布防状态
    public int phonestroetime   = 0;  // 手机存储时间
    public int devstoretime   = 0;    // 设备存储的时间
    public int bps      = 0;          // 比特率
    public int fps      = 0;          // 帧率
    public int h     = 0;             // 色调
    public int s   = 0;               // 饱和度
    public int b   = 0;               // 亮度
    public int c = 0;                 // 对比度
    public int envmode     = 0;       //  环境模式
    public int led_temp   = 0;        // LED灯模式
    public int power    = 0;
    public int shareDeviceId = 0;     // 分享设备Id
    public int shareMasterId = 0;     // 分享设备原主Id
    public int cloudSwitch = 1;
    public int access = 0;
    public String filename;
    public String path;
    /**
     * remoteId and cloudstatus start as non-empty strings rather than null.
     */
    public String remoteId = "-1";
    public String bucketName = "";
    public String cloudstatus = "-2";
    public CloudArchiveManager obsManager = null;

    /**
     * getPlatForm/setPlatForm and getPlatform/setPlatform are two name pairs for this same field.
     */
    public String platform = "ppcs";

    private boolean isCheck;

    /**
     * getCamList returns this list itself, so a caller that adds to the result or clears it
     * changes this device's list. addCamera accepts duplicates.
     */
    public List<IoCtrl.SCamera> sCamerasList = new ArrayList<>();

    public boolean isCheck() {
        return isCheck;
    }

    public void setIsCheck(boolean isCheck) {
        this.isCheck = isCheck;
    }

    public String getRemoteId() {
        return remoteId;
    }

    public void setPlatForm(String platform) {
        this.platform = platform;
    }

    public String getPlatForm() {
        return platform;
    }



    public void addCamera(IoCtrl.SCamera camera) {
        this.sCamerasList.add(camera);
    }

    public List<IoCtrl.SCamera> getCamList() {
        return sCamerasList;
    }

    public void clearCamList() {
        sCamerasList.clear();
    }

    public String getPlatform() {
        return platform;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    /**
     * Only the first two constructors set id. The three- and four-argument ones leave id at 0, and
     * the three-argument one leaves dev_type null.
     */
    public CameraMate(int id, String name, String did, String pw, String dev_type) {
        this.id = id;
        this.did = did;
        this.pw = pw;
        this.name = name;
        this.dev_type = dev_type;
    }

    public CameraMate(int id, String name, String did, String pw, String dev_type, boolean isShareDevice){
        this.id = id;
        this.did = did;
        this.pw = pw;
        this.name = name;
        this.dev_type = dev_type;
        this.isShareDevice = isShareDevice;
    }

    public CameraMate(String did, String pw, String name) {
        this.did = did;
        this.pw = pw;
        this.name = name;
    }

    public CameraMate(String did, String pw, String name, String dev_type) {
        this.did = did;
        this.pw = pw;
        this.name = name;
        this.dev_type = dev_type;
    }

    /**
     * Only did is compared, so two mates whose did is null are equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;
        CameraMate mate = (CameraMate) obj;
        return Objects.equals(did, mate.did);
    }

    /**
     * A null did hashes to 0, so mates that equals treats as the same also share a hash.
     */
    @Override
    public int hashCode() {
        return did != null ? did.hashCode() : 0;
    }
}
