/*
 * Collects the Wi-Fi SSID and password a camera should join, and passes them, packed into one text
 * string, to QrCreateActivity. On resume, the SSID field is filled from the phone's current Wi-Fi
 * connection, and the password from any entry Wifi.onListTarget returns for that SSID. The start
 * button checks the SSID length and the trimmed password, records the pair, builds the string
 * (with a checksum prefix when a `_did` extra was given) and opens QrCreateActivity for request 3.
 * LAN search callbacks collect newly seen devices and, through the main-thread handler, open
 * NetActivity for request 2; an OK result from either child is passed back to the caller and this
 * screen finishes.
 */
package com.misavan.hapseemate.ac

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioManager
import android.net.ConnectivityManager
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.provider.Settings
import android.text.TextUtils
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.ixrelor.ipcam.lib.control.IpCamInterFace
import com.ixrelor.ipcam.lib.control.IpCamManager
import com.ixrelor.ipcam.lib.control.LanSearchData
import com.ixrelor.ipcam.lib.control.P2p_Action_Response
import com.misavan.hapseemate.R
import com.misavan.hapseemate.ui.dialog.common.LoadingDialog
import com.misavan.hapseemate.ui.other.TitleView
import com.misavan.own.app.OWN
import com.misavan.own.box.ActivityChecker
import com.misavan.own.box.AppInitializer
import com.misavan.own.box.DebugLog
import com.misavan.own.box.IoCtrl
import com.misavan.own.box.NetworkType
import com.misavan.own.box.StrUtils
import com.misavan.own.md.db.Wifi
import com.misavan.own.md.old.HiWifiSearchResult
import kotlinx.android.synthetic.main.ac_connectwifi.*
import org.jetbrains.anko.textSizeDimen
import kotlin.text.Charsets

class ConnectWifiAC : AppCompatActivity(),View.OnClickListener, IpCamInterFace {

    private var progressDialog: LoadingDialog? = null
    private var camManager: IpCamManager? = null
    /**
     * The uuid of the last device in the latest non-empty LAN search batch, whether or not that
     * device was already known; it is sent to NetActivity as `_did`.
     */
    private var lanDeviceId: String? = null
    /**
     * Read from the `_did` extra; when it is present, its checksum prefix leads the QR text.
     */
    private var deviceId: String? = null
    /**
     * Grows across LAN search callbacks and is not cleared here, so once any new device has been
     * added, every later callback takes the NetActivity path.
     */
    var wifiSearchResults: MutableList<HiWifiSearchResult> = ArrayList()
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.ac_connectwifi)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        setupTitle()

        camManager = IpCamManager.getInstance()
        // Without a manager instance, the screen stays open but no click listeners are attached,
        // so its buttons do nothing.
        if (camManager == null) {
            IoCtrl.showToast(this, getString(R.string.init_fail))
            return
        }

        tv_switch_wifi.setOnClickListener(this)
        tv_tip2.setOnClickListener(this)
        tv_tip2.setText(getString(R.string.wifi_demands) + " >")
        start_wifi_config.setOnClickListener(this)

        val intent = intent
        val bundle = intent.extras
        if (bundle != null) {
            deviceId = bundle.getString("_did")
        }

        // From API 28, reading the connected SSID needs fine location; a grant comes back through
        // onRequestPermissionsResult under code 200.
        if (Build.VERSION.SDK_INT>=28){
            if (ContextCompat.checkSelfPermission(this,Manifest.permission.ACCESS_FINE_LOCATION)!= PackageManager.PERMISSION_GRANTED){
                ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),200)
            }
        }

        if (!AppInitializer.isInitialized(applicationContext)) {
            DebugLog.log("")
            AppInitializer.initialize(applicationContext)
        }

    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Reruns the SSID lookup once fine location has been granted for request 200.
        if (requestCode==200&&grantResults.isNotEmpty()&&grantResults[0]== PackageManager.PERMISSION_GRANTED){
            getCurrentSsid()
        }
    }

    /**
     * Adds the bytes as signed values into an Int, formats the sum as lowercase hex and keeps the
     * first three digits; a sum of 700 gives 2bc, and a negative sum (from non-ASCII bytes) gives
     * eight-digit two's-complement hex, so -1 gives fff.
     */
    private fun checksumPrefix(data:ByteArray):String{
        var sum = 0;
        for (i in data.indices) {
            sum+=data[i]
        }
        val hex = Integer.toHexString(sum)
        return hex.substring(0,3)
    }

    /**
     * Tries WifiInfo.ssid first, then the Wi-Fi NetworkInfo extraInfo when that is null or the
     * platform placeholder `<unknown ssid>`, then the configured network whose id matches the
     * current one; the result is never null and is empty when nothing is found.
     */
    private fun getCurrentSsid(): String {
        DebugLog.log("这里Android 10 没有开GPS没法获取")
        var ssid: String? = null
        val wifiManager =
            applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        val wifiInfo = wifiManager.connectionInfo
        if (wifiInfo != null) {
            ssid = wifiInfo.ssid
            if (ssid == null) {
                val connectivityManager =
                    applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                val networkInfo = connectivityManager
                    .getNetworkInfo(ConnectivityManager.TYPE_WIFI)
                ssid = networkInfo!!.extraInfo
            } else if (ssid == "<unknown ssid>") {
                val connectivityManager =
                    applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                val networkInfo = connectivityManager
                    .getNetworkInfo(ConnectivityManager.TYPE_WIFI)
                ssid = networkInfo!!.extraInfo
            }
            if (ssid == null || ssid.length == 0) {
                val networkId = wifiInfo.networkId
                val configurationList = wifiManager.configuredNetworks
                if (configurationList != null && configurationList.size > 0) {
                    for (c in configurationList) {
                        if (c.networkId == networkId) {
                            ssid = c.SSID
                            break
                        }
                    }
                }
            }
            // The platform wraps SSIDs in double quotes when they decode as UTF-8, so "home" with
            // quotes becomes home; the leading and trailing quotes are stripped separately.
            if (ssid != null && ssid.startsWith("\"")) {
                ssid = ssid.substring(1, ssid.length)
            }
            if (ssid != null && ssid.endsWith("\"")) {
                ssid = ssid.substring(0, ssid.length - 1)
            }
        }
        if (ssid == null) {
            ssid = ""
        }
        Log.i(
            "",
            "wifissid：$ssid"
        )
        return ssid
    }

    private fun setupTitle(){
        val titleView = findViewById<TitleView>(R.id.acWifiConfigTitle)
        titleView.setTitleRes(R.string.wifi_connect)

        titleView.setBackClickListener(object : View.OnClickListener{
            override fun onClick(v: View) {
                closeActivity()
            }
        })
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        val audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager

        // Volume keys change the media stream and show the system volume UI, Back finishes, and
        // every other key is reported as handled, so no default handling runs.
        return when (keyCode) {
            KeyEvent.KEYCODE_VOLUME_UP -> {
                audioManager.adjustStreamVolume(
                    AudioManager.STREAM_MUSIC,
                    AudioManager.ADJUST_RAISE,
                    AudioManager.FLAG_SHOW_UI
                )
                true
            }
            KeyEvent.KEYCODE_VOLUME_DOWN -> {
                audioManager.adjustStreamVolume(
                    AudioManager.STREAM_MUSIC,
                    AudioManager.ADJUST_LOWER,
                    AudioManager.FLAG_SHOW_UI
                )
                true
            }
            KeyEvent.KEYCODE_BACK -> {
                closeActivity()
                true
            }
            else -> true
        }
    }

    private fun closeActivity() {
        finish()
    }

    override fun onClick(v: View) {
        when (v.id) {
            // Request codes 100 and 200 are not handled in onActivityResult; a return from Wi-Fi
            // settings is picked up by onResume reading the SSID again.
            R.id.tv_tip2 ->
                startActivityForResult(Intent(this, WifiConfigTipDetailActivity::class.java), 100)

            R.id.tv_switch_wifi -> {
                val intent = Intent(Settings.ACTION_WIFI_SETTINGS)
                startActivityForResult(intent, 200)
            }
            R.id.start_wifi_config -> {
                if (et_wifi_ssid.length() == 0) {
                    IoCtrl.showToast(this, getString(R.string.wifi_is_null))
                    return
                }
                // The limit matches the 32-octet SSID maximum of IEEE 802.11, but it is counted
                // here in UTF-16 characters.
                if (et_wifi_ssid.length() > 32) {
                    IoCtrl.showToast(this, getString(R.string.ssid_is_overflow))
                    return
                }

                val content = et_wifi_pwd.text.toString()

                // Works like String.trim, dropping characters at or below space from the front and
                // then the back; for "  ab " (length 5), st moves to 2, end falls from 4 to 3, and
                // the checked text is ab.
                var st = 0
                var end = content.length - 1
                var mark = false

                while (st <= end){
                    val index = if (mark) end else st
                    val match = content[index] <= ' '

                    if (!mark){
                        if (match)
                            st++
                        else
                            mark = true
                    }else{
                        if (match)
                            end--
                        else
                            break
                    }

                }

                // Only the trimmed copy is checked; the QR text and the stored pair below use the
                // password field exactly as typed.
                if (ActivityChecker.containsSpecialChar(content.subSequence(st, end + 1).toString())) {
                    IoCtrl.showToast(this, getString(R.string.check_pwd_contain_spec_char))
                    return
                }

                // The text is the uppercased checksum prefix, then S, then the SSID and password
                // run together; with prefix 2BC, SSID home and password pw1 it is 2BCShomepw1, and
                // with no device id it is Shomepw1.
                val text = ("" +
                        (if (this.deviceId != null) checksumPrefix(this.deviceId!!.toByteArray(Charsets.UTF_8)).toUpperCase() else "")+
                        "S" +
                        et_wifi_ssid.text + "" +
                        et_wifi_pwd.text + "").trimIndent()

                // Records the pair through Wifi.onCheckAdd; onResume later looks the SSID up with
                // Wifi.onListTarget to refill the password.
                OWN.own().wifi=Wifi.onCheckAdd(et_wifi_ssid.text.toString(),et_wifi_pwd.text.toString())
                val bundle = Bundle()
                // An empty password gets a trailing newline added to the text; a non-empty one is
                // passed unchanged.
                if (TextUtils.isEmpty(et_wifi_pwd.text.toString())) {
                    DebugLog.logInfo("---含有空密码，加换行符")
                    bundle.putString("", text + "\n")
                } else
                    bundle.putString("", text)

                val intent = Intent(this, QrCreateActivity::class.java)
                intent.putExtras(bundle)
                startActivityForResult(intent, 3)

            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Request 2 (NetActivity) and request 3 (QrCreateActivity) both forward an OK result and
        // its data to this screen's caller, then finish; any other result keeps the screen open.
        if (requestCode == 2) {
            if (resultCode == Activity.RESULT_OK) {
                setResult(Activity.RESULT_OK, data)
                finish()
            }
        } else if (requestCode == 3) {
            if (resultCode == Activity.RESULT_OK) {
                setResult(Activity.RESULT_OK, data)
                finish()
            }
        }
    }

    override fun onResume() {
        super.onResume()

        //显示当前连接的WiFi的SSID
        val currentSSID = getCurrentSsid()
        // getCurrentSsid returns an empty string rather than null, so both fields are overwritten
        // on every resume, the password with an empty string when no stored entry matches.
        if (null != currentSSID) {
            et_wifi_ssid.setText(currentSSID)
            val wifi = Wifi.onListTarget(currentSSID)
            if (wifi==null)
                et_wifi_pwd.setText("")
            else
                et_wifi_pwd.setText(wifi.key)
            StrUtils.moveCursorToEnd(et_wifi_ssid)
        }

        val nt = NetworkType.currentNetworkType()
        // For any network type other than 0 or 1, the configuration tip is shown at body text
        // size; otherwise it is hidden.
        if (nt != 0 && nt != 1){
            tv_tip.visibility = View.VISIBLE
            tv_tip.text = getString(R.string.ac_wificonfig_tip)
            tv_tip.textSizeDimen = R.dimen.text_body
        }else
            tv_tip.visibility = View.GONE
    }

    override fun onLanSearch(lanSearchDatas: ArrayList<LanSearchData>) {
        if (lanSearchDatas.size > 0) {
            for (lanSearchData in lanSearchDatas) {
                val hiChipCam = HiWifiSearchResult()
                hiChipCam.UID = lanSearchData.uuid
                // Overwritten on every entry, so after the loop it holds the last uuid in the
                // batch.
                this.lanDeviceId = lanSearchData.uuid
                hiChipCam.IP = lanSearchData.ip
                hiChipCam.PORT = lanSearchData.port
                val did = hiChipCam.UID

                // Devices whose uuid already matches a camera in OWN.own().cameras are not added.
                if (!isCameraExists(did)) {
                    wifiSearchResults.add(hiChipCam)
                }
            }
        }
        // Runs on the main thread and posts message 1 when any device has been collected so far,
        // otherwise message 0.
        runOnUiThread(object : Runnable {
            override fun run() {
                if (wifiSearchResults.size > 0) {
                    handler.sendEmptyMessage(1)
                    if (progressDialog != null) {
                        if (progressDialog!!.isShowing) {
                            progressDialog!!.cancel()
                        }
                    }
                } else {
                    handler.sendEmptyMessage(0)
                    Log.i(
                        "",
                        "================lanSerch2==================="
                    )
                }
            }
        })
    }

    @SuppressLint("HandlerLeak")
    private val handler = object : Handler() {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            if (progressDialog != null) {
                progressDialog!!.dismiss()
            }
            progressDialog = null
            if (msg.what == 0) {
                IoCtrl.showToast(this@ConnectWifiAC, getString(R.string.config_wifi_tip))
            } else if (msg.what == 1) {
                val intent = Intent(this@ConnectWifiAC, NetActivity::class.java)
                val bundle = Bundle()
                bundle.putString("_did", lanDeviceId)
                intent.putExtras(bundle)
                startActivityForResult(intent, 2)
            }
        }
    }

    /**
     * Linear scan comparing each saved camera's did to the given uuid by string equality.
     */
    private fun isCameraExists(did: String): Boolean {
        val cameras = OWN.own().cameras
        for (camera in cameras) {
            if (camera.did == did) {
                return true
            }
        }
        return false
    }

    /**
     * The remaining camera callbacks do nothing on this screen.
     */
    override fun onCmdIn(response: P2p_Action_Response) {}

    override fun onCmdOut(response: P2p_Action_Response) {}

    override fun onConnect(response: P2p_Action_Response) {}

    override fun onVideo(response: P2p_Action_Response) {}

}
