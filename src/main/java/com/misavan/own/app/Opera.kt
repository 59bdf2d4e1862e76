/*
 * Groups small message classes whose type alone names a screen action, with prefixes such as
 * Login, Main, Real, Camera, Save and Account marking the area they belong to. Most carry no data
 * and signal only by being created. The rest carry flags, counts, page indexes, ids, paths or
 * lists as read-only properties fixed at construction.
 */
package com.misavan.own.app

import com.misavan.own.md.mate.CameraMate
import com.misavan.own.md.mate.Ts
import com.misavan.own.md.old.EventBaseBean

object Opera {
    class LoginKeyBoard(val show: Boolean)
    class LoginSure
    class LoginPlaying(val playing: Boolean)
    class MainBottom(val show: Boolean)
    class MainBack
    class MainCamera
    class MainNews
    class MainSave
    class MainMe
    class MainKeyBoard(val show: Boolean)
    class MainBg(val special: Boolean)
    class MainChangeBg
    class MainSign(val pre: Int, val num: Int)
    class MainSync
    class MainClose
    class PrivacyAgree
    class PrivacyUnAgree
    /**
     * state defaults to false, so callers can pass only num.
     */
    class RealSign(val num: Int, val state: Boolean = false)
    /**
     * Both the result list and the path are nullable, so receivers must handle either being
     * absent.
     */
    class RealCloudDownloadDialog(val result: ArrayList<Ts>?, val path: String?)
    class RealCloudDownloadRunningDialog(val isOK: Boolean)
    class RealCloudDeleteRunningDialog(val isOK: Boolean)
    class RealCloudDeleteDialog(val sameKey: String?)
    /**
     * Bundles a light's enabled state, channel and on/off flag with an hour and minute.
     */
    class LightDialog(val enable: Boolean, val channel: Int, val isOpen: Boolean, val hour: Int, val minute: Int)
    class LightView(val position: Int, val isDelete: Boolean)
    class Temp
    class CloudClose
    class HostSettingLEDMode(val mode: Int)
    class HostSettingClose
    class ChangeAccountClose
    class LoginGuide
    class ForgetSue
    class ForgetSuee
    class CameraStyle(val isBig: Boolean)
    class CameraIP
    class CameraIPRefresh(val path: String, val device: String)
    class CameraDisConnect
    class CameraAdapterRefresh(val device: String?)
    /**
     * Pairs a yes/no outcome with the id string it concerns.
     */
    class CameraKeyError(val yes: Boolean, val id: String)
    class CameraDataBaseKeyError(val cameras: ArrayList<CameraMate>?)
    class NewsSelect()
    class NewsDelete()
    class NewsAdd(val data: EventBaseBean)
    class SaveSelect(val page: Int)
    class SaveResult(val page: Int)
    class SaveRefresh(val page: Int)
    class MeRefresh(val page: Int)
    class AccountRefresh()
    class AccountLogout()
    class AccountNewPhone()
    class AccountNewEmail()
    class KeyDialog()
    class KeyLogout()
    class RegisterLogout()
    class RegisterExist()
    class SaveDeletePhoto
    class SaveDeleteVideo
    class NetBox(val type: Int)
}
