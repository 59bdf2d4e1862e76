/*
 * Decodes H.264 frames with a MediaCodec that renders into a Surface wrapping this TextureView's
 * SurfaceTexture. The view first stores the texture when it becomes available. Each resolution
 * change through onFrameChange then starts or reconfigures the decoder and opens the frameReady
 * gate. After that, sendRawBuf copies each frame, decodes it and reports its timestamp or a
 * failure to the CameraViewCallback. When the texture is destroyed, the decoder is released and
 * then recreated on the next texture. A decode failure sets needsReset, which pauses decoding
 * until the next onFrameChange rebuilds the codec.
 */
package com.ixrelor.ipcam.lib.view.CameraOpenGLView;

import app.camera.p2p.LockedFrame;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;
import android.view.ViewGroup;

import com.ixrelor.ipcam.lib.control.Base_P2P_Api;
import com.ixrelor.ipcam.lib.control.FrameChangeInterface;

import java.nio.ByteBuffer;

public class TextureCameraView extends TextureView implements TextureView.SurfaceTextureListener, FrameChangeInterface {
    private static final int REGION_ID = 100;
    private SurfaceTexture surfaceTexture;
    private Surface surface;
    private byte[] frameData;
    private CameraViewCallback openGLCallback;
    private String deviceId;
    private ViewCallback mCallback;
    private boolean autoSize = false;
    private int videoWidth = 0;
    private int videoHeight = 0;
    private int viewWidth = 0;
    private int viewHeight = 0;
    private int decodeWay = 0;
    private MediaCodec decoder = null;
    /**
     * Counter used to build increasing presentation times for queued input buffers.
     */
    private int frameCount = 1;
    /**
     * Gates sendRawBuf. It is closed while the decoder is being reconfigured and set by
     * applyDecodeWay according to the decode mode.
     */
    private boolean frameReady = false;
    private boolean textureUpdated = false;
    private boolean supportZoom = true;
    private float multiZoomZeroTimesDistance = 0.0f;
    private float multiZoomCurrentDistance = 0.0f;
    private float multiZoomTimesNumber = 1.0f;
    private int maxZoom = 100;
    private float multiTouchDownX = 0.0f;
    private float multiTouchDownY = 0.0f;
    private float maxDistance = 300.0f;
    /**
     * Set after a failed decode when a callback is registered. While set, frames are not decoded,
     * and the next reconfigure replaces the codec instead of restarting it.
     */
    private boolean needsReset = false;
    /**
     * Records that a decoder existed when the texture was destroyed, so it is restarted when a
     * texture becomes available again.
     */
    private boolean resumeDecoder = false;
    // Resizes the view height to keep the video aspect ratio at the current view width.
    private Handler resizeHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            if (message.what != REGION_ID) {
                super.handleMessage(message);
            } else {
                try {
                    // Integer arithmetic keeps the aspect ratio. For example, a 1280x720 video at
                    // viewWidth 1080 gives 1080*720/1280 = 607. A zero videoWidth throws
                    // ArithmeticException, which the catch absorbs.
                    viewHeight = videoHeight * viewWidth / videoWidth;
                    setViewSize(viewWidth, viewHeight);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };
    private Context context;

    public TextureCameraView(Context context) {
        super(context);
        this.context = context;
        setSurfaceTextureListener(this);
    }

    public TextureCameraView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        this.context = context;
        setSurfaceTextureListener(this);
    }

    public void setmCallback(ViewCallback viewCallback) {
        this.mCallback = viewCallback;
    }

    private void resetState() {
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
        // The decoder is restarted with the video size stored before the texture loss. The stored
        // size is then overwritten with the new texture's pixel size.
        if (resumeDecoder) {
            resumeDecoder = false;
            startDecoder(videoWidth, videoHeight, texture);
            needsReset = false;
        }
        this.videoWidth = width;
        this.videoHeight = height;
        surfaceTexture = texture;
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {

    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        // Returning true lets TextureView release the SurfaceTexture; the decoder bound to it is
        // released here and restarted when a new texture becomes available.
        resumeDecoder = decoder != null;
        releaseDecoder();
        this.surfaceTexture = null;
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        textureUpdated = true;
    }

    @Override
    public void refreshDid(String did) {
        this.deviceId = did;
    }

    @Override
    public void sendRawBuf(Base_P2P_Api base_p2p_api, LockedFrame lockedFrame) {
        // Frames arriving while the gate is closed are dropped without decoding.
        if (frameReady && lockedFrame != null && base_p2p_api != null) {
            setFrameData(lockedFrame);
        }
    }

    @Override
    public boolean onFrameChange(Base_P2P_Api base_p2p_api, int width, int height) {
        this.deviceId = base_p2p_api.base_did;
        // Closes the gate so that frames arriving during the codec change are ignored.
        frameReady = false;
        if (decoder == null) {
            // With no decoder and no texture yet, the resolution change is refused, and the caller
            // gets false.
            if (surfaceTexture == null) return false;
            startDecoder(width, height, surfaceTexture);
        } else {
            reconfigureDecoder(width, height);
        }
        this.videoWidth = width;
        this.videoHeight = height;
        if (autoSize) {
            this.resizeHandler.sendEmptyMessage(REGION_ID);
        }
        try {
            // Blocks the calling thread for 150 ms after the codec change before reporting the new
            // resolution and reopening the gate.
            Thread.sleep(150);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        if (openGLCallback != null) {
            openGLCallback.onResolutionChanged(videoWidth, videoHeight);
        }
        frameReady = true;
        needsReset = false;
        return true;
    }

    private void reconfigureDecoder(int width, int height) {
        if (decoder == null) return;
        Log.i("aaaa", "OLD:" + videoWidth + "NEW:" + width);
        try {
            // After a decode failure, the old codec is discarded and a fresh, unconfigured one is
            // created. Otherwise, flush and stop return the existing codec to the uninitialized
            // state, so it can be configured again with the new size.
            if (needsReset) {
                decoder.release();
                decoder = MediaCodec.createDecoderByType("video/avc");
                Log.i("55555 hhhhhh", "RESET DECODE");
            } else {
                decoder.flush();
                decoder.stop();
            }
            MediaFormat format = MediaFormat.createVideoFormat("video/avc", width, height);
            try {
                // Reuses the Surface created in startDecoder. If configure or start fails here,
                // later decodeFrame calls throw and report failure.
                decoder.configure(format, surface, null, 0);
                decoder.start();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void startDecoder(int width, int height, SurfaceTexture texture) {
        // Exceptions are only logged. If configure fails, decoder may be left non-null but not
        // started.
        try {
            surface = new Surface(texture);
            decoder = MediaCodec.createDecoderByType("video/avc");
            MediaFormat format = MediaFormat.createVideoFormat("video/avc", width, height);
            format.setInteger(MediaFormat.KEY_PROFILE, 16);
            decoder.configure(format, surface, null, 0);
            decoder.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void releaseDecoder() {
        try {
            // Fields are nulled so that decoder == null reliably means no codec exists, which
            // onFrameChange and decodeFrame check.
            if (surface != null) {
                surface.release();
                surface = null;
            }
            if (decoder != null) {
                decoder.stop();
                decoder.release();
                decoder = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean decodeFrame(byte[] frame, int offset, int length) {
        try {
            if (decoder == null) return false;
            // A zero timeout makes this non-blocking. If no input buffer is free, the frame is
            // dropped, but output is still drained and true is returned.
            int inputIndex = decoder.dequeueInputBuffer(0L);
            if (inputIndex >= 0) {
                ByteBuffer buffer = decoder.getInputBuffers()[inputIndex];
                buffer.clear();
                buffer.put(frame, offset, length);
                // Presentation time is frameCount*30 microseconds. For example, the third queued
                // frame gets 90.
                decoder.queueInputBuffer(inputIndex, 0, length, frameCount * 30, 0);
                frameCount++;
            }
            MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
            // Renders every output buffer that is ready to the surface. The loop stops at the
            // first negative index (no output yet, or a format or buffer change) and reports
            // success.
            while (true) {
                int outputIndex = decoder.dequeueOutputBuffer(bufferInfo, 0L);
                if (outputIndex >= 0) {
                    decoder.releaseOutputBuffer(outputIndex, true);
                } else {
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public void captureBitmap() {
        // No texture update has happened yet, so the callback receives null. If getBitmap returns
        // null after an update, no callback is made.
        if (textureUpdated) {
            if (getBitmap() != null) {
                Bitmap viewBitmap = getBitmap();
                if (viewBitmap != null && openGLCallback != null) {
                    openGLCallback.onBitmap(viewBitmap);
                }
            }
        } else if (openGLCallback != null) {
            openGLCallback.onBitmap(null);
        }
    }

    public void setViewSize(int width, int height) {
        this.viewWidth = width;
        this.viewHeight = height;
        ViewGroup.LayoutParams params = getLayoutParams();
        if (params == null) {
            // Both dimensions are overwritten below anyway.
            params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        params.width = viewWidth;
        params.height = viewHeight;
        setLayoutParams(params);
    }

    /**
     * Besides sizing the view, enables automatic height adjustment through resizeHandler on each
     * later resolution change.
     */
    public void setAutoSize(int width, int height, boolean autoSize) {
        this.viewWidth = width;
        this.viewHeight = height;
        this.autoSize = autoSize;
        ViewGroup.LayoutParams params = getLayoutParams();
        if (params == null) {
            params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        params.width = viewWidth;
        params.height = viewHeight;
        setLayoutParams(params);
    }

    public void setOpenGLCamraInterface(CameraViewCallback callback) {
        this.openGLCallback = callback;
    }

    public void setIsSupportZoom(boolean supportZoom) {
        this.supportZoom = supportZoom;
    }

    public void setFrameData(LockedFrame lockedFrame) {
        // Copies exactly length bytes into a new array, so the decoder reads only the valid part
        // of the frame buffer.
        byte[] data = lockedFrame.data;
        this.frameData = new byte[lockedFrame.length];
        System.arraycopy(data, 0, this.frameData, 0, lockedFrame.length);

        // While needsReset is set, decoding is skipped but the timestamp is still reported. On a
        // failed decode, the timestamp is not reported.
        if (!needsReset) {
            if (!decodeFrame(frameData, 0, frameData.length)) {
                if (openGLCallback != null) {
                    openGLCallback.onDecodeFailed(deviceId);
                    needsReset = true;
                }
                return;
            }
        }

        if (openGLCallback != null) {
            openGLCallback.onTimestamp(lockedFrame.info.nTimeStamp);
        }
    }

    public void applyDecodeWay(Base_P2P_Api mBase) {
        deviceId = mBase.base_did;
        decodeWay = mBase.getDecodeWay();
        // Mode 0 accepts frames immediately. Modes 1 and 2 close the gate until onFrameChange
        // opens it.
        if (decodeWay == 0) {
            frameReady = true;
        } else if (decodeWay == 1) {
            frameReady = false;
        } else if (decodeWay == 2) {
            resetState();
            frameReady = false;
        }
    }

    public void attachP2pApi(Base_P2P_Api mBase) {
        applyDecodeWay(mBase);
    }

    public void takeSnapshot() {
        captureBitmap();
    }

    public interface ViewCallback {
    }
}
