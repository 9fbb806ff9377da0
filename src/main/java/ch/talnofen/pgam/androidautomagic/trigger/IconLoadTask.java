/*
 * Background task that collects the bitmap icons of the installed applications, then adds them to
 * the picker layout and builds and shows the picker dialog. compute runs loadIcons. onComplete
 * closes the progress dialog and lays the icons out two per table row, binding each button through
 * NamedVariable.bindBitmapButton. It then stores the created dialog in the shared array so the
 * click listeners can dismiss it.
 */
package ch.talnofen.pgam.androidautomagic.trigger;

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

import ch.talnofen.pgam.androidautomagic.R;
import ch.talnofen.pgam.androidautomagic.util.BackgroundTask;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

class IconLoadTask extends BackgroundTask {

  final IconPickerClickListener outer;
  final ProgressDialog progressDialog;
  final View view;
  final AlertDialog[] dialogs;
  final String shortcutName;
  /**
   * Edge length in pixels that bindBitmapButton scales each app icon to for display in the picker.
   */
  final int iconSize;
  final AlertDialog.Builder dialogBuilder;

  IconLoadTask(IconPickerClickListener outer, ProgressDialog progressDialog, View view, AlertDialog[] dialogs, String shortcutName, int iconSize, AlertDialog.Builder dialogBuilder) {
    this.outer = outer;
    this.progressDialog = progressDialog;
    this.view = view;
    this.dialogs = dialogs;
    this.shortcutName = shortcutName;
    this.iconSize = iconSize;
    this.dialogBuilder = dialogBuilder;
  }

  @Override
  public Object compute() {
    return loadIcons();
  }

  public ArrayList loadIcons() {
    final PackageManager pm = outer.activity.getPackageManager();

    final List<ApplicationInfo> allApplications = pm.getInstalledApplications(PackageManager.GET_META_DATA);

    final ArrayList loadedIcons = new ArrayList();

    for (ApplicationInfo applicationInfo : allApplications) {
      final Drawable drawable = applicationInfo.loadIcon(pm);
      // Icons that are not plain BitmapDrawables are skipped, so the list can be shorter than the
      // number of installed applications.
      if (drawable instanceof BitmapDrawable) {
        final Bitmap icon = ((BitmapDrawable) drawable).getBitmap();
        loadedIcons.add(icon);
      }
    }
    return loadedIcons;
  }

  @Override
  protected void onComplete() {
    try {
      // The cast matches the ArrayList that compute returns from loadIcons.
      final ArrayList icons = (ArrayList) getResult();
      progressDialog.dismiss();
      // With a null result no app rows are added, but the picker with its fixed buttons is still
      // built and shown.
      if (icons != null) {
        final TableLayout tableLayout = (TableLayout) view.findViewById(R.id.table_layout);

        // two icons per table row
        for (int i = 0; i < icons.size(); i += 2) {
          final TableRow tableRow = new TableRow(outer.activity);
          tableLayout.addView(tableRow, new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));

          final ImageButton imageButton1 = new ImageButton(outer.activity);
          final ImageButton imageButton2 = new ImageButton(outer.activity);

          tableRow.addView(imageButton1);

          // Example: five icons give rows for i = 0, 2 and 4; the last row gets only imageButton1,
          // and imageButton2 is created but never added.
          outer.outer.bindBitmapButton(dialogs, outer.activity, imageButton1, shortcutName, iconSize, (Bitmap) icons.get(i));
          // an odd count leaves the last row with one icon
          if (i + 1 < icons.size()) {
            tableRow.addView(imageButton2);
            outer.outer.bindBitmapButton(dialogs, outer.activity, imageButton2, shortcutName, iconSize, (Bitmap) icons.get(i + 1));
          }
        }
      }

      dialogBuilder.setNegativeButton(R.string.cancel, new CancelClickListener(this));
      dialogBuilder.setCancelable(true);

      final AlertDialog dialog = dialogBuilder.create();

      // Both install listeners call dismiss on slot 0, so it must be filled before the dialog is
      // shown and its buttons become clickable.
      dialogs[0] = dialog;

      dialog.show();
    } catch (Throwable t) {
      if (NamedVariable.logger.isLoggable(Level.SEVERE)) {
        NamedVariable.logger.log(Level.SEVERE, "Could not load icons", t);
      }
    }
  }
}
