package prirelin.zhihufulib.ovcamera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Wi-Fi 相机: live video and capture over HTTP on the camera's address.
 * <p>
 * GET /led?v=0|1 switches the light (0 RGB white, 1 PL polarised) and GET /frame?w=N returns one
 * JPEG of N x N*3/4 pixels lit by the current light. The video polls /frame; the first frame
 * sends what 1 to the state handler and a failed request after that sends what 0.
 * <p>
 * The address is the device's IP in STA mode. In AP mode (openVideo(null)) it is the system
 * property "zhihufu.camera.host", default the device's hotspot address 192.168.2.103. The port is
 * the property "zhihufu.camera.port", default 8080.
 */
public class CameraUtils {
    /**
     * Live frames are small; captures are larger, and larger again for doctor records.
     */
    private static final int VIDEO_WIDTH = 320;

    private Context context;
    private boolean isDoctor;
    private boolean isMirror;
    private LinearLayout videoContainer;
    private Handler stateHandler;
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    private ImageView videoView;

    /**
     * Held for one exchange with the camera, so a capture's light switches are not mixed with
     * video frames.
     */
    private final Object cameraLock = new Object();
    private String cameraUrl;
    private volatile Thread videoThread;
    private volatile boolean openSuccess = false;
    private volatile boolean showVideo = false;
    private volatile boolean framePosted = false;
    private volatile int led = 0; //0.RGB 1.PL
    private volatile boolean ledChanged = false;

    /**
     * @param isMirror shows the live picture mirrored left to right
     * @param stateHandler what 1 when the video opens, what 0 when it cannot open or is lost
     */
    public CameraUtils(Context context, boolean isDoctor, LinearLayout videoContainer, boolean isMirror, Handler stateHandler) {
        this.context = context;
        this.videoContainer = videoContainer;
        this.isMirror = isMirror;
        this.stateHandler = stateHandler;
        reInit(isDoctor);
    }

    /**
     * Closes any video and puts a new, hidden picture view into the container. The light setting
     * is kept.
     */
    public void reInit(boolean isDoctor) {
        closeVideo();
        this.isDoctor = isDoctor;
        videoContainer.removeAllViews();
        videoView = new ImageView(context);
        videoView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        videoView.setScaleX(isMirror ? -1 : 1);
        videoView.setVisibility(View.INVISIBLE);
        videoContainer.addView(videoView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * Starts the video thread. The camera may need a moment after the Wi-Fi link comes up, so the
     * first frame is tried for about 5 s before what 0 is sent.
     *
     * @param ip the camera's address, null for the device's hotspot address
     */
    public void openVideo(String ip) {
        closeVideo();
        String host = ip != null ? ip : System.getProperty("zhihufu.camera.host", "192.168.2.103");
        cameraUrl = "http://" + host + ":" + Integer.getInteger("zhihufu.camera.port", 8080) + "/";
        ledChanged = true;
        videoThread = new Thread(new Runnable() {
            @Override
            public void run() {
                runVideo(Thread.currentThread());
            }
        });
        videoThread.start();
    }

    private void runVideo(Thread self) {
        boolean opened = false;
        int tries = 0;
        while (videoThread == self) {
            try {
                byte[] frame;
                synchronized (cameraLock) {
                    // The light is sent first on every open, so the camera matches getLed().
                    if (ledChanged) {
                        ledChanged = false;
                        request("led?v=" + led);
                    }
                    frame = request("frame?w=" + VIDEO_WIDTH);
                }
                if (videoThread != self) {
                    return;
                }
                if (!opened) {
                    opened = true;
                    stateHandler.sendEmptyMessage(1);
                }
                showFrame(frame, self);
                Thread.sleep(100);
            } catch (IOException e) {
                ledChanged = true;
                if (videoThread != self) {
                    return;
                }
                if (opened || ++tries >= 10) {
                    videoThread = null;
                    stateHandler.sendEmptyMessage(0);
                    return;
                }
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e1) {
                    return;
                }
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /**
     * Frames are drawn only after initVideo, and at most one waits for the UI thread at a time.
     */
    private void showFrame(byte[] frame, final Thread self) {
        if (!showVideo || framePosted) {
            return;
        }
        final Bitmap bitmap = BitmapFactory.decodeByteArray(frame, 0, frame.length);
        if (bitmap == null) {
            return;
        }
        framePosted = true;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                framePosted = false;
                if (showVideo && videoThread == self) {
                    videoView.setImageBitmap(bitmap);
                }
            }
        });
    }

    /**
     * Shows the picture view once the video has opened.
     */
    public void initVideo() {
        showVideo = true;
        videoView.setVisibility(View.VISIBLE);
    }

    /**
     * Stops the video without a what 0 message.
     */
    public void closeVideo() {
        Thread thread = videoThread;
        videoThread = null;
        openSuccess = false;
        showVideo = false;
        if (thread != null) {
            thread.interrupt();
        }
        if (videoView != null) {
            videoView.setVisibility(View.INVISIBLE);
        }
    }

    public boolean getOpenSuccess() {
        return openSuccess;
    }

    public void setOpenSuccess(boolean openSuccess) {
        this.openSuccess = openSuccess;
    }

    public int getLed() {
        return led;
    }

    /**
     * 0 RGB, 1 PL. The video thread sends it to the camera with its next frame.
     */
    public void setLed(int led) {
        this.led = led;
        ledChanged = true;
    }

    /**
     * Takes one RGB and one PL picture, saved as ZHFTemp() + name + "rgb" and + "pl", and puts the
     * light back. Runs on the caller's thread. The handler gets what 1 at the start, then what 0
     * with obj ArrayList{rgbPath, plPath}, or what 2 when the camera is not open or fails.
     */
    public void takePicture(String name, Handler handler) {
        handler.sendEmptyMessage(1);
        String rgbPath = ZHFFileUtils.ZHFTemp() + name + "rgb";
        String plPath = ZHFFileUtils.ZHFTemp() + name + "pl";
        String frame = "frame?w=" + (isDoctor ? 1280 : 640);
        try {
            if (videoThread == null) {
                throw new IOException("video closed");
            }
            synchronized (cameraLock) {
                request("led?v=0");
                save(request(frame), rgbPath);
                request("led?v=1");
                save(request(frame), plPath);
                request("led?v=" + led);
            }
            ArrayList<String> images = new ArrayList<>();
            images.add(rgbPath);
            images.add(plPath);
            handler.obtainMessage(0, images).sendToTarget();
        } catch (IOException e) {
            new File(rgbPath).delete();
            new File(plPath).delete();
            handler.sendEmptyMessage(2);
        }
    }

    private byte[] request(String path) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(cameraUrl + path).openConnection();
        connection.setConnectTimeout(3000);
        connection.setReadTimeout(10000);
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("camera answered " + connection.getResponseCode());
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            in.close();
            return out.toByteArray();
        } catch (IOException e) {
            connection.disconnect();
            throw e;
        }
    }

    private static void save(byte[] data, String path) throws IOException {
        FileOutputStream out = new FileOutputStream(path);
        try {
            out.write(data);
        } finally {
            out.close();
        }
    }
}
