/*
 * Runs as a BackgroundTask that collects installed apps' bitmap icons and then adds them to the
 * picker grid. compute returns the list from loadIcons, and onComplete reads it back through
 * getResult. onComplete closes the progress dialog, puts the icons two per row into the grid's
 * table layout, and then creates and shows the picker dialog from the builder prepared by
 * ShortcutIconClickListener. The created dialog goes into the shared dialogs slot, which the icon
 * listeners use to close it.
 */
package ch.talnofen.pgam.androidautomagic;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TableLayout;
import android.widget.TableRow;

import ch.talnofen.pgam.androidautomagic.util.BackgroundTask;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

class ShortcutIconLoadTask extends BackgroundTask {

    final ShortcutIconClickListener outer;
    final ProgressDialog progressDialog;
    final View view;
    final AlertDialog[] dialogs;
    /**
     * Edge length in pixels that each app icon is scaled to for display in the grid.
     */
    final int width;
    final AlertDialog.Builder builder;

    ShortcutIconLoadTask(ShortcutIconClickListener clickListener, ProgressDialog progressDialog, View view, AlertDialog[] dialogs, int width, AlertDialog.Builder builder) {
      super();
      outer = clickListener;
      this.progressDialog = progressDialog;
      this.view = view;
      this.dialogs = dialogs;
      this.width = width;
      this.builder = builder;
    }

    @Override
    public Object compute() {
      return loadIcons();
    }

    @SuppressWarnings({"unchecked", "OverlyStrongTypeCast"})
    public ArrayList loadIcons() {
      PackageManager packageManager = outer.activity.getPackageManager();
      ArrayList icons = new ArrayList();
      List<ApplicationInfo> list = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);
      for (ApplicationInfo applicationInfo : list)
      {
        Drawable drawable = applicationInfo.loadIcon(packageManager);
        if (drawable instanceof BitmapDrawable)
        {
          icons.add(((BitmapDrawable) drawable).getBitmap());
        }
      }

      return icons;
    }

    @Override
    protected void onComplete() {
      try
      {
        ArrayList icons = (ArrayList)getResult();
        // Dismissed before the grid is built, whether or not a list came back.
        progressDialog.dismiss();
        // With no list, the picker still opens, showing only the built-in icons.
        if (icons != null)
        {
          TableLayout tableLayout = (TableLayout)view.findViewById(R.id.table_layout);
          // Icons are placed two per row; with an odd count the last row holds one icon, for
          // example 5 icons give 3 rows.
          for (int i = 0; i < icons.size(); i += 2)
          {
            TableRow tableRow = new TableRow(outer.activity);
            tableLayout.addView(tableRow, new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));
            ImageButton firstButton = new ImageButton(outer.activity);
            ImageButton secondButton = new ImageButton(outer.activity);
            tableRow.addView(firstButton);
            outer.activity.bindIconBitmap(dialogs, firstButton, width, (Bitmap)icons.get(i));
            if (i + 1 < icons.size())
            {
              tableRow.addView(secondButton);
              outer.activity.bindIconBitmap(dialogs, secondButton, width, (Bitmap)icons.get(i + 1));
            }
          }

        }
        // The dialog is cancelable, so both the cancel button and back close it without a
        // selection.
        builder.setNegativeButton(R.string.cancel, new ShortcutIconCancelListener(this));
        builder.setCancelable(true);
        AlertDialog dialog = builder.create();
        // Stored before show so that any grid button clicked afterwards can dismiss this dialog.
        dialogs[0] = dialog;
        dialog.show();
      }
      catch (Throwable throwable)
      {
        // Any exception while building or showing the picker is only logged, so the picker dialog
        // does not appear.
        if (ShortcutCreatorActivity.logger.isLoggable(Level.SEVERE))
        {
          ShortcutCreatorActivity.logger.log(Level.SEVERE, "Could not load icons", throwable);
        }
      }
    }
  }
