package com.belsato.own.app

import android.util.Log
import java.util.ArrayList

/**
 * @description Native ffmpeg command runner.
 */
class JNI private constructor() {

  companion object {
    init {
      System.loadLibrary("ffmpeg")
      System.loadLibrary("ffmpeg-cmd")
    }

    private val instance = lazy { JNI() }
    val lazyInstance: JNI get() = instance.value
  }

  /**
   * Run the ffmpeg command.
   *
   * @param cmd The ffmpeg command.
   */
  private external fun run(cmdLen: Int, cmd: Array<String?>): Int

  private external fun retrieveInfo(mediaPath: String): String

  private external fun isFinish(): Boolean

  private external fun getProgress(): Int

  private external fun getSpeed(): Double

  /**
   * Run the ffmpeg command.
   *
   * @param cmd The ffmpeg command.
   */
  fun execute(cmd: ArrayList<String>): Int {
    val cmdArray = arrayOfNulls<String>(cmd.size)
    Log.d("FFmpegCmd", "run: $cmd")
    return run(cmd.size, cmd.toArray(cmdArray))
  }

  /**
   * Complete progress listener.
   */
  interface ProgressListener {
    fun onProgress(progress: Int)
  }

  fun convertTsToMp4(tsPath: String, mp4Path: String, listener: ProgressListener) {
    val cmd = arrayListOf<String>()
    cmd.add("ffmpeg")
    cmd.add("")
    cmd.add("")
    cmd.add(tsPath)
    cmd.add("")
    cmd.add("copy")
    cmd.add("")
    cmd.add("aac_adtstoasc")
    cmd.add(mp4Path)
    listener.onProgress(execute(cmd))
  }

}
