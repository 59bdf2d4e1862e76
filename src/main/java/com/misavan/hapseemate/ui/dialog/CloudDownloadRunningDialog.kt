/*
 * Shows a full-screen, non-cancellable progress dialog that downloads a list of OBS objects into
 * one file at path, then converts it through JNI into an .mp4 beside it. The constructor builds
 * the window and calls show(), which starts the background download at once. The inner view owns
 * the download task, the client and the channels, and it updates the progress bar and a flying
 * icon. The close button and the task's error handler share the aborted and cancelRequested flags,
 * delete both files, dismiss the dialog and post a RealCloudDownloadRunningDialog event whose flag
 * reports whether the .mp4 exists.
 */
package com.misavan.hapseemate.ui.dialog

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.os.Build
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import com.belsato.own.app.JNI
import com.obs.services.ObsClient
import com.obs.services.ObsConfiguration
import com.misavan.hapseemate.R
import com.misavan.hapseemate.ui.other.fragmentation.event.EventBusHolder
import com.misavan.own.app.Opera
import com.misavan.own.box.DebugLog
import com.misavan.own.box.ViewUtil
import com.misavan.own.md.mate.Ts

import java.io.File
import java.io.FileOutputStream
import java.nio.ByteBuffer
import java.nio.channels.Channels
import java.nio.channels.ReadableByteChannel
import java.nio.channels.WritableByteChannel
import java.util.concurrent.Future

import org.jetbrains.anko.dimen
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

/**
 * 云视频下载过程显示视图
 */
class CloudDownloadRunningDialog(
    val ac: Activity,
    val path: String,
    val results: ArrayList<Ts>
) : DialogInterface.OnKeyListener {
    /**
     * Built once in init; show() and dismiss() wrap every call to it in try/catch.
     */
    private val dialog: AlertDialog
    /**
     * Must be assigned before show() runs at the end of init, because show() calls
     * view.startDownload().
     */
    private val view: CloudDownloadRunningView

    init {
        var builder = AlertDialog.Builder(ac, R.style.ThemeOverlay_MaterialComponents_Dialog)
        builder.setOnKeyListener(this)
        builder.setCancelable(false)
        view = CloudDownloadRunningView(ac)
        builder.setView(view)
        dialog = builder.create()
        // The decor view gets a transparent background and no padding, and the layout is stretched
        // to MATCH_PARENT in both directions, so the inflated layout fills the whole screen.
        var window = dialog.window
        if (window != null) {
            var decorView = window.decorView
            decorView.setBackgroundColor(Color.TRANSPARENT)
            decorView.setPadding(0, 0, 0, 0)
            var windowAttributes = window.attributes
            windowAttributes.width = ViewGroup.LayoutParams.MATCH_PARENT
            windowAttributes.height = ViewGroup.LayoutParams.MATCH_PARENT
            window.attributes = windowAttributes
        }
        show()
    }

    /**
     * Returning true for a Back key-down consumes it, so together with setCancelable(false) the
     * dialog only closes from code or the close button.
     */
    override fun onKey(dialogInterface: DialogInterface, keyCode: Int, keyEvent: KeyEvent): Boolean {
        return keyEvent.action == KeyEvent.ACTION_DOWN && keyEvent.keyCode == KeyEvent.KEYCODE_BACK
    }

    /**
     * The download starts even if showing fails: a failed show falls back to hide(), and if that
     * also throws, the dialog is made cancelable.
     */
    fun show() {
        try {
            dialog.show()
        } catch (e: Exception) {
            try {
                dialog.hide()
            } catch (e: Exception) {
                dialog.setCancelable(true)
            }
        }
        view.startDownload()
    }

    /**
     * Checks isShowing first; it is called from several paths (close click, error handler,
     * conversion callback), so a second call is a no-op.
     */
    fun dismiss() {
        try {
            if (dialog.isShowing) {
                dialog.dismiss()
            }
        } catch (e: Exception) {
            try {
                dialog.hide()
            } catch (e: Exception) {
                dialog.setCancelable(true)
            }
        }
    }

    inner class CloudDownloadRunningView : RelativeLayout {
        /**
         * Set by whichever of the error handler or the close-click catch runs cleanup first, so
         * that cleanup and the failure event happen only once.
         */
        private var aborted = false
        /**
         * Ignores further clicks on close while one is being handled.
         */
        private var clickInProgress = false
        private var cancelRequested = false // 是否请求取消下载
        /**
         * Assigned by startDownload(), which runs before the user can press close; reading it
         * earlier would throw UninitializedPropertyAccessException.
         */
        private lateinit var running: Future<Unit>
        /**
         * The total horizontal travel of the fly icon at 100%.
         */
        private val flyDistance = ac.dimen(R.dimen.dl_cloud_download_fly)
        private val flyLayoutParams: ViewGroup.MarginLayoutParams
        private var obsClient: ObsClient? = null
        private var inputChannel: ReadableByteChannel? = null
        private var outputChannel: WritableByteChannel? = null

        private val targetPath : String

        constructor(context: Context) : super(context) {
            // Drops the last three characters and appends ".mp4", so "videos/clip.ts" becomes
            // "videos/clip.mp4".
            targetPath = path.substring(0, path.length - 3) + ".mp4"
            LayoutInflater.from(context).inflate(R.layout.dl_cloud_download_running, this)
            var fly = findViewById<ImageView>(R.id.dlCloudDownloadRunningFly)
            flyLayoutParams = fly.layoutParams as ViewGroup.MarginLayoutParams
            var close = findViewById<TextView>(R.id.dlCloudDownloadRunningClose)
            close.setOnClickListener {
                if (!clickInProgress) {
                    clickInProgress = true
                    // Below Android M only the flag is set; the download loop throws at the start
                    // of the next object, and the doAsync error handler does the cleanup.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                        // 仅标记取消，由下载循环在下一个分片前停止
                        cancelRequested = true
                    } else {
                        try {
                            cancelRequested = true
                            // Interrupts the background task; the finally block below then tears
                            // everything down without waiting for it.
                            running.cancel(true)
                            DebugLog.log("-----取消下载文件,path>" + path + ",targetpath>" + targetPath)
                        } catch (e: Exception) {
                            e.printStackTrace()
                            if (!aborted) {
                                aborted = true
                                dismiss()
                                EventBusHolder.of(ac).post(Opera.RealCloudDownloadRunningDialog(false))
                            }
                        } finally {
                            clickInProgress = false
                            // Removes the partial download and any converted output, then closes
                            // the channels and the client.
                            try {
                                DebugLog.log("-----删除文件。")
                                val f = File(path)
                                if (f.exists()) {
                                    f.delete()
                                }
                                val mp4 = File(targetPath)
                                if (mp4.exists()) {
                                    mp4.delete()
                                }
                                outputChannel?.close()
                                inputChannel?.close()
                                obsClient?.close()
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                            dismiss()
                            // SaveResult(1) is posted only on this user-cancel path, followed by
                            // the failure event.
                            EventBusHolder.of(ac).post(Opera.SaveResult(1))
                            EventBusHolder.of(ac).post(Opera.RealCloudDownloadRunningDialog(false))
                            clickInProgress = false
                        }
                    }
                }
            }
        }

        fun startDownload() {
            // In anko, the first lambda is the exception handler and the second is the task. If
            // the task throws, including the deliberate throw on cancellation, the handler closes
            // resources, deletes both files, dismisses the dialog and posts the failure event,
            // guarded by aborted.
            running = doAsync(
                    {
                        if (!aborted) {
                            aborted = true
                            try {
                                outputChannel?.close()
                                inputChannel?.close()
                                obsClient?.close()
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                            try {
                                val f = File(path)
                                if (f.exists()) {
                                    f.delete()
                                }
                                val mp4 = File(targetPath)
                                if (mp4.exists()) {
                                    mp4.delete()
                                }
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                            dismiss()
                            EventBusHolder.of(ac).post(Opera.RealCloudDownloadRunningDialog(false))
                        }
                    },
                    {
                        var configuration: ObsConfiguration = ObsConfiguration()
                        // The socket timeout is 300000 ms, which is five minutes, and the
                        // connection timeout is 5000 ms.
                        configuration.setSocketTimeout(300000) // 設置傳輸數據超時時間
                        configuration.setConnectionTimeout(5 * 1000) // 設置嘗試建立網絡連接超時時間
                        var progress = 0
                        var size = results.size
                        // Uses the access key, secret key and security token held in ViewUtil.
                        obsClient = ObsClient(ViewUtil.accessKey, ViewUtil.secretKey, ViewUtil.securityToken, "https://obs.cn-south-1.myhuaweicloud.com")
                        // A single 4096-byte buffer is reused for every object. Each read fills
                        // it, flip() exposes the filled bytes for write(), and clear() resets it
                        // for the next read.
                        var buf = ByteBuffer.allocate(4096)
                        // Opening path creates or truncates it, and every object in results is
                        // appended to it in list order.
                        outputChannel = Channels.newChannel(FileOutputStream(File(path)))
                        for (ts in results) {
                            // The cancel flag is checked only between objects, so an object that
                            // is already downloading finishes first.
                            if (cancelRequested) {
                                throw Exception()
                            }
                            var obsObject = obsClient!!.getObject(ts.bucketName, ts.objectKey)
                            inputChannel = Channels.newChannel(obsObject.getObjectContent())
                            while (inputChannel!!.read(buf) != -1) {
                                buf.flip()
                                outputChannel!!.write(buf)
                                buf.clear()
                            }
                            inputChannel!!.close()
                            // Progress is counted in whole objects using integer math: 3 of 8
                            // gives 300 / 8 = 37. An empty list skips the loop, so size is never
                            // used as a divisor.
                            progress++
                            uiThread {
                                updateProgress(progress * 100 / size)
                            }
                        }
                        // Both must be closed before conversion, so that the native code reads the
                        // complete file.
                        outputChannel!!.close()
                        obsClient!!.close()

                        // Converts the concatenated file at path into targetPath.
                        JNI.lazyInstance.convertTsToMp4(
                            path,
                            targetPath,
                            object : JNI.ProgressListener {
                                // Each call deletes the source file and dismisses the dialog at
                                // 100%. It then reports success only if the .mp4 file exists.
                                override fun onProgress(progress: Int) {
                                    clickInProgress = false
                                    var f = File(path)
                                    DebugLog.log("-----下载path>" + path)
                                    if (f.exists()) {
                                        f.delete()
                                    }
                                    uiThread {
                                        updateProgress(100)
                                        dismiss()
                                    }

                                    var mp4 = File(targetPath)
                                    DebugLog.log("-----下载targetPath>" + targetPath)
                                    if (mp4.exists()) {
                                        EventBusHolder.of(ac).post(Opera.RealCloudDownloadRunningDialog(true))
                                    } else {
                                        EventBusHolder.of(ac).post(Opera.RealCloudDownloadRunningDialog(false))
                                    }

                                }
                            })
                    }
            )
        }

        /**
         * Runs on the UI thread through uiThread. It sets the bar and the percentage text, and
         * moves the fly icon by flyDistance * progress / 100: for example, 200 px at 37% gives 74
         * px.
         */
        private fun updateProgress(progress: Int) {
            findViewById<ProgressBar>(R.id.dlCloudDownloadRunningProgress).progress = progress
            findViewById<TextView>(R.id.dlCloudDownloadRunningText).setText(progress.toString() + "%")
            val fly = findViewById<ImageView>(R.id.dlCloudDownloadRunningFly)
            flyLayoutParams.leftMargin = flyDistance * progress / 100
            fly.layoutParams = flyLayoutParams
            postInvalidateOnAnimation()
        }
    }
}
