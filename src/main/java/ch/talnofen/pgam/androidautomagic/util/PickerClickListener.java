/*
 * Starts a PackageLoadTask on each button click, handing it the activity's PackageManager and,
 * when needed, a progress dialog. The task, the adapter and ConfirmListener read its activity,
 * package cache and text field directly, so these fields are the shared state of one picker.
 */
package ch.talnofen.pgam.androidautomagic.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.EditText;

import ch.talnofen.pgam.androidautomagic.R;

import java.util.ArrayList;

final class PickerClickListener implements View.OnClickListener
{
    final Activity activity;
    final ArrayList packages;
    final EditText text;

    PickerClickListener(Activity activity, ArrayList packages, EditText text)
    {
        this.activity = activity;
        this.packages = packages;
        this.text = text;
    }

    @Override
    public void onClick(View view)
    {
        PackageManager packageManager = activity.getPackageManager();

        // the progress dialog is only needed when the package list has not been loaded yet
        ProgressDialog progressDialog =
                packages.isEmpty()
                        ? ProgressDialog.show
                        (
                                activity,
                                activity.getString(R.string.progress_loading_packages_title),
                                activity.getString(R.string.progress_loading_packages_message)
                        )
                        : null;
        // When the cache is already filled, the task gets null and skips the dismiss in
        // onComplete.
        new PackageLoadTask(this, packageManager, progressDialog).start();
    }
}
