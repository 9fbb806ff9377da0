/*
 * Opens an invisible activity whose only job is to set the window brightness from an intent and
 * then close itself. For the SCREEN_BRIGHTNESS action, the "brightness" extra on a 0 to 255 scale,
 * 127 when missing, becomes the window's screenBrightness fraction. The activity finishes 500 ms
 * after its view is laid out, on any touch, or after a 5 second timeout, whichever comes first;
 * each path checks isFinishing so that finish runs once. Transition animations are turned off on
 * entry and exit so the activity is not seen.
 */
package ch.talnofen.pgam.androidautomagic;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.jetbrains.annotations.NonNls;

public class ScreenBrightnessActivity extends Activity {
    @NonNls
    static final Logger logger = Logger.getLogger(ScreenBrightnessActivity.class.getName());

    @Override
    public void onCreate(Bundle savedInstanceState) {
        overridePendingTransition(0, 0);

        if (logger.isLoggable(Level.FINE)) {
            logger.log(Level.FINE, "Screen brightness activity launched");
        }

        final Intent intent = getIntent();
        if ((intent != null) && (intent.getAction() != null)) {
            final String action = intent.getAction();

            if (action.equals("ch.talnofen.pgam.androidautomagic.intent.action.SCREEN_BRIGHTNESS")) {
                final WindowManager.LayoutParams layoutParams = getWindow().getAttributes();

                // The float cast avoids integer division; for example 127 gives about 0.498 and
                // 255 gives 1.0, while integer division would give 0 for anything below 255.
                layoutParams.screenBrightness = ((float) intent.getIntExtra("brightness", 127)) / 255.0f;

                getWindow().setAttributes(layoutParams);
            }
        }

        final View view = new View(this) {

            @Override
            protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
                super.onLayout(changed, left, top, right, bottom);

                // onLayout can run more than once, and each run queues another close; the
                // isFinishing check inside run keeps later ones from acting.
                if (!isFinishing()) {
                    if (logger.isLoggable(Level.FINE)) {
                        logger.log(Level.FINE, "Screen brightness activity layout");
                    }

                    postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            if (!isFinishing()) {
                                if (logger.isLoggable(Level.FINE)) {
                                    logger.log(Level.FINE, "Closing screen brightness activity");
                                }

                                finish();
                                overridePendingTransition(0, 0);
                            }
                        }

                    }, 500);
                }
            }
        };

        view.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (!isFinishing()) {
                    if (logger.isLoggable(Level.FINE)) {
                        logger.log(Level.FINE, "Closing screen brightness activity on interaction");
                    }
                    
                    finish();
                    overridePendingTransition(0, 0);
                }
                // Returning true consumes the touch so it is not passed on.
                return true;
            }

        });
        setContentView(view);

        super.onCreate(savedInstanceState);

        // Fallback close in case the layout-based close never fires.
        view.postDelayed(new Runnable() {

            @Override
            public void run() {
                if (!isFinishing()) {
                    if (logger.isLoggable(Level.FINE)) {
                        logger.log(Level.FINE, "Closing screen brightness activity after timeout");
                    }
                    
                    finish();
                    overridePendingTransition(0, 0);
                }
            }

        }, 5000);
    }

}
