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

/**
 * Loads the icons of installed apps off the UI thread, then adds them to the picker grid and shows
 * the dialog.
 */
class ShortcutIconLoadTask extends BackgroundTask {

    final ShortcutIconClickListener outer;
    final ProgressDialog progressDialog;
    final View view;
    final AlertDialog[] dialogs;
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
      PackageManager packagemanager = outer.activity.getPackageManager();
      ArrayList arraylist = new ArrayList();
      // Only icons that are BitmapDrawable are collected; other drawable kinds are skipped.
      List<ApplicationInfo> list = packagemanager.getInstalledApplications(PackageManager.GET_META_DATA);
      for (ApplicationInfo applicationinfo : list)
      {
        Drawable drawable = applicationinfo.loadIcon(packagemanager);
        if (drawable instanceof BitmapDrawable)
        {
          arraylist.add(((BitmapDrawable) drawable).getBitmap());
        }
      }

      return arraylist;
    }

    @Override
    protected void onComplete() {
      try
      {
        ArrayList arraylist = (ArrayList)getResult();
        progressDialog.dismiss();
        if (arraylist != null)
        {
          TableLayout tablelayout = (TableLayout)view.findViewById(R.id.table_layout);
          // Icons are placed two per row; with an odd count the last row holds one icon, for
          // example 5 icons give 3 rows.
          for (int i = 0; i < arraylist.size(); i += 2)
          {
            TableRow tablerow = new TableRow(outer.activity);
            tablelayout.addView(tablerow, new android.widget.TableLayout.LayoutParams(-1, -2));
            ImageButton imagebutton = new ImageButton(outer.activity);
            ImageButton imagebutton1 = new ImageButton(outer.activity);
            tablerow.addView(imagebutton);
            outer.activity.bindIconBitmap(dialogs, imagebutton, width, (Bitmap)arraylist.get(i));
            if (i + 1 < arraylist.size())
            {
              tablerow.addView(imagebutton1);
              outer.activity.bindIconBitmap(dialogs, imagebutton1, width, (Bitmap)arraylist.get(i + 1));
            }
          }

        }
        builder.setNegativeButton(R.string.cancel, new ShortcutIconCancelListener(this));
        builder.setCancelable(true);
        android.app.AlertDialog alertdialog = builder.create();
        // The dialog is stored before show() so that icon listeners bound earlier can dismiss it
        // through dialogs[0].
        dialogs[0] = alertdialog;
        alertdialog.show();
      }
      catch (Throwable throwable)
      {
        if (ShortcutCreatorActivity.logger.isLoggable(Level.SEVERE))
        {
          java.util.logging.Logger logger = ShortcutCreatorActivity.logger;
          Level level = Level.SEVERE;
          logger.log(level, "Could not load icons", throwable);
        }
      }
    }
  }
