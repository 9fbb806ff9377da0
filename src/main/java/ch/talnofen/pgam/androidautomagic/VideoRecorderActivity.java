package ch.talnofen.pgam.androidautomagic;

import android.app.Activity;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;

import ch.talnofen.pgam.androidautomagic.action.ActionStartRecordingVideo;
import ch.talnofen.pgam.androidautomagic.util.CameraUtils;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.jetbrains.annotations.NonNls;

/**
 * Shows the preview of the recording that ActionStartRecordingVideo has configured, and starts the
 * recorder once the preview surface exists. A tap, leaving the screen or the maximum duration ends
 * the recording and releases recorder and camera.
 */
public class VideoRecorderActivity extends Activity implements SurfaceHolder.Callback, MediaRecorder.OnInfoListener {

    @NonNls
    private static final Logger logger = Logger.getLogger(VideoRecorderActivity.class.getName());

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Nothing to show when the recording was already released.
        if (!ActionStartRecordingVideo.isRecording()) {
            finish();
            return;
        }

        // Keeps the preview visible for the whole recording instead of letting the screen time
        // out.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        SurfaceView surfaceView = new SurfaceView(this);
        // A tap ends the recording: finish() leads to onDestroy, which releases recorder and
        // camera.
        surfaceView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // Checking isFinishing keeps repeated taps from calling finish() more than once.
                if (!isFinishing()) {
                    finish();
                }
                return true;
            }
        });
        setContentView(surfaceView);

        SurfaceHolder surfaceHolder = surfaceView.getHolder();
        surfaceHolder.addCallback(this);
        // Push buffers are required for camera previews on older Android versions; newer versions
        // ignore the setting.
        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        MediaRecorder recorder = ActionStartRecordingVideo.getRecorder();
        Camera camera = ActionStartRecordingVideo.getCameraInstance();
        // Either one may already have been released between onCreate and surface creation;
        // finishing then leaves nothing to record.
        if (recorder == null || camera == null) {
            finish();
            return;
        }

        try {
            // Orientation is set before the preview starts, so the preview appears the right way
            // up from the first frame.
            CameraUtils.setCameraDisplayOrientation(this, ActionStartRecordingVideo.getCameraId(), camera);
            camera.setPreviewDisplay(holder);
            camera.startPreview();
            // The recorder can only take over a camera that this process has unlocked.
            camera.unlock();

            // The order is fixed: preview surface and listener first, then prepare, and start only
            // after prepare succeeded.
            recorder.setPreviewDisplay(holder.getSurface());
            recorder.setOnInfoListener(this);
            recorder.prepare();
            recorder.start();
        } catch (Exception e) {
            if (logger.isLoggable(Level.SEVERE)) {
                logger.log(Level.SEVERE, "Could not start recording video", e);
            }
            // On failure finish() leads to onDestroy, which releases what was set up.
            finish();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // do nothing
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The recording needs the preview surface, so it ends with it.
        ActionStartRecordingVideo.release();
    }

    @Override
    public void onInfo(MediaRecorder mr, int what, int extra) {
        // Reaching the maximum duration ends the screen like a tap. The isFinishing check avoids a
        // second finish.
        if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED && !isFinishing()) {
            finish();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the screen ends the recording, because this activity is never resumed.
        if (!isFinishing()) {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // Release may already have run from surfaceDestroyed. This call also covers exits where no
        // surface was ever created.
        ActionStartRecordingVideo.release();
        super.onDestroy();
    }
}
