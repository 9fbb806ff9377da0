/*
 * Uses the camera flash as a torch. The camera and the live instance are static and shared across
 * instances, so a new instance finishes the previous one and inherits its open camera.
 * surfaceCreated opens the camera once and attaches the preview surface, then surfaceChanged
 * switches the flash on and sends the task to the back. A touch finishes the screen. The current
 * instance's onDestroy, or the static finishAndRelease, turns the flash off and releases the
 * camera.
 */
package ch.talnofen.pgam.androidautomagic;

import android.app.Activity;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

import java.io.IOException;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.Nullable;

public class FlashlightActivity extends Activity implements SurfaceHolder.Callback {

    /**
     * Open camera shared by every instance; null until surfaceCreated opens it and again after
     * release.
     */
    @Nullable
    private static Camera camera;
    /**
     * Most recently created instance; onCreate replaces it and finishAndRelease clears it.
     */
    @Nullable
    private static FlashlightActivity currentInstance;

    @NonNls
    private static final Logger logger = Logger.getLogger(FlashlightActivity.class.getName());

    private SurfaceView surfaceView;
    private SurfaceHolder surfaceHolder;

    /**
     * Usable with no instance alive: switches the flash off, stops the preview and releases the
     * camera, then closes the screen with no transition. Clearing both statics means the finished
     * instance's onDestroy does not release a second time.
     */
    public static void finishAndRelease() {
        Camera currentCamera = camera;
        if (currentCamera != null) {
            Camera.Parameters parameters = currentCamera.getParameters();
            parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            currentCamera.setParameters(parameters);
            currentCamera.stopPreview();

            currentCamera.release();
            camera = null;
        }

        if (currentInstance != null) {
            currentInstance.finish();
            currentInstance.overridePendingTransition(0, 0);
            currentInstance = null;
        }
    }

    private void turnOffFlash() {
        Camera currentCamera = camera;
        if (currentCamera != null) {
            Camera.Parameters parameters = currentCamera.getParameters();
            parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            currentCamera.setParameters(parameters);
        }
    }

    /**
     * Starts the preview, then prefers torch mode and falls back to plain flash-on; if neither is
     * supported nothing changes. Parameters are written only when the mode differs from the
     * current one.
     */
    private void turnOnFlash() {
        Camera currentCamera = camera;
        if (currentCamera != null) {
            currentCamera.startPreview();
            final Camera.Parameters cameraParameters = currentCamera.getParameters();
            final List<String> supportedFlashModes = cameraParameters.getSupportedFlashModes();
            if (supportedFlashModes != null && supportedFlashModes.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
                if (!Camera.Parameters.FLASH_MODE_TORCH.equals(cameraParameters
                        .getFlashMode())) {
                    cameraParameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                    currentCamera.setParameters(cameraParameters);
                }
            } else if (supportedFlashModes != null && supportedFlashModes.contains(Camera.Parameters.FLASH_MODE_ON)) {
                if (!Camera.Parameters.FLASH_MODE_ON.equals(cameraParameters
                        .getFlashMode())) {
                    cameraParameters.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
                    currentCamera.setParameters(cameraParameters);
                }
            }
        } else {
            if (logger.isLoggable(Level.FINE)) {
                logger.log(Level.FINE, "Camera is not available");
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only one flashlight screen lives at a time; the earlier one is closed with no transition
        // animation.
        if (currentInstance != null) {
            currentInstance.finish();
            currentInstance.overridePendingTransition(0, 0);
        }
        currentInstance = this;

        // Keeps the display from sleeping while this screen is in front.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.flashlight_activity);

        LinearLayout layoutRoot = (LinearLayout) findViewById(R.id.layout_root);

        layoutRoot.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {

                // The isFinishing check stops further touch events from calling finish again.
                if (!isFinishing()) {
                    finish();
                    overridePendingTransition(0, 0);
                }

                return true;
            }
        });

        surfaceView = (SurfaceView) findViewById(R.id.surface_view);
        surfaceHolder = surfaceView.getHolder();
        surfaceHolder.addCallback(this);
        // Push-buffer surface type, as camera preview needs on older platform versions.
        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    @Override
    protected void onDestroy() {
        // An instance replaced by a newer one leaves the shared camera to that one.
        if (currentInstance == this) {
            turnOffFlash();

            Camera currentCamera = camera;
            if (currentCamera != null) {
                currentCamera.stopPreview();
                currentCamera.release();
                camera = null;
            }
        }
        super.onDestroy();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Runs once the surface has a size, after surfaceCreated attached the preview; the task
        // then moves to the back so the light stays on behind other apps.
        turnOnFlash();

        moveTaskToBack(true);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // A camera already opened by an earlier instance is reused. Camera.open throws
        // RuntimeException when the camera is busy or missing; camera then stays null and
        // turnOnFlash only logs.
        if (camera == null) {
            try {
                camera = Camera.open();
            } catch (RuntimeException e) {
                if (logger.isLoggable(Level.SEVERE)) {
                    logger.log(Level.SEVERE, "Could not open camera", e);
                }
            }
        }

        if (camera != null) {
            try {
                // A preview error is only logged; turnOnFlash still tries to light the flash.
                camera.setPreviewDisplay(holder);
            } catch (IOException e) {
                if (logger.isLoggable(Level.SEVERE)) {
                    logger.log(Level.SEVERE, "Could not set preview display", e);
                }
            }
        }
    }

    /**
     * Release happens in onDestroy or finishAndRelease, not when the surface goes away, so the
     * light can stay on after the task moves back.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // do nothing
    }
}
