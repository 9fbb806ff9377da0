/*
 * Runs one unit of work on a new thread while an indeterminate progress dialog is on screen. The
 * constructor builds and shows the dialog at once. execute() then runs doInBackground on a worker
 * thread and stores its return value or throwable in shared fields. It posts back to the calling
 * thread to run onPostExecute and dismiss the dialog. onPostExecute can read the outcome through
 * getResult, which rethrows any stored error.
 */
package ch.talnofen.pgam.androidautomagic.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import twitter4j.TwitterException;

/**
 * A background task with a progress dialog
 */
public abstract class ProgressTask {
    
    @NonNls
    static final Logger LOGGER = Logger.getLogger(ProgressTask.class.getName());
    
    @Nullable
    transient Object result;
    @Nullable
    transient Throwable error;
    @Nullable
    ProgressDialog progressDialog;

    /**
     * The dialog is shown here, before execute() is called; only cancelable dialogs get a
     * listener, which forwards to onCancel.
     */
    public ProgressTask(@NotNull Context context, String message, boolean cancelable) {
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(message);
        progressDialog.setCancelable(cancelable);
        if (cancelable) {
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    ProgressTask.this.onCancel();
                }
            });
        }
        progressDialog.setIndeterminate(true);
        progressDialog.show();
    }

    public void execute() {
        // A no-argument Handler binds to the calling thread's looper, so execute() must run on a
        // thread that has one; the post below lands back on that thread.
        final Handler handler = new Handler();
        new Thread(new Runnable() {
            public void run() {
                try {
                    result = doInBackground();
                } catch (Throwable e) {
                    error = e;
                }
                handler.post(new Runnable() {
                    public void run() {
                        // Runs before the dismiss, so the dialog is still showing while
                        // onPostExecute executes.
                        onPostExecute();

                        try {
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                            }
                        } catch (Exception e) {
                            if (LOGGER.isLoggable(Level.FINE)) {
                                LOGGER.log(Level.FINE, "Could not dismiss progress dialog", e);
                            }
                        }
                    }
                });
            }
        }).start();
    }

    public void onCancel() {
    }

    @SuppressWarnings("ThrowableInstanceNeverThrown")
    @Nullable
    public Object getResult() {
        try {
            // A stored error takes precedence over the result: if doInBackground threw an
            // IOException, that same IOException leaves here even though this method declares no
            // checked exceptions.
            if (error != null) throw error;
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
        
        return result;
    }

    protected abstract void onPostExecute();

    @Nullable
    public abstract Object doInBackground()
            throws com.dropbox.client2.exception.DropboxException, IOException, TwitterException;

    /**
     * The unchecked cast to the type parameter lets the original throwable escape unwrapped; the
     * RuntimeException return type only lets callers write throw.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }
}
