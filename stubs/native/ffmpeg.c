/*
 * Stand-in for libffmpeg, the ffmpeg libraries that com.belsato.own.app.JNI loads before
 * libffmpeg-cmd. The command stand-in (ffmpeg_cmd.c) uses none of them, so this library is empty.
 */
