/*
 * Opens the icon picker when the icon button is clicked. It inflates the grid layout, binds its
 * ten fixed buttons to built-in drawables, shows a progress dialog and starts
 * ShortcutIconLoadTask. That task adds the installed apps' icons, then creates and shows the
 * picker dialog. A single one-element array is shared by every grid button and the task, so the
 * dialog created later can be dismissed from any button.
 */
package ch.talnofen.pgam.androidautomagic;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Spinner;

class ShortcutIconClickListener implements View.OnClickListener {

  final ShortcutCreatorActivity activity;
  final Spinner spinner;

  ShortcutIconClickListener(ShortcutCreatorActivity activity, Spinner spinner) {
    this.activity = activity;
    this.spinner = spinner;
  }

  @Override
  public void onClick(View v) {
    // The spinner is passed only to supply layout parameters; false keeps the grid from being
    // attached to it.
    View gridView = activity.getLayoutInflater().inflate(R.layout.icon_grid, spinner, false);

    AlertDialog.Builder builder = (new AlertDialog.Builder(activity)).setTitle(activity.getResources().getString(R.string.select_shortcut_icon_title)).setView(gridView);
    // An array and not a local variable, because the dialog is created later in the task and the
    // listeners must see it once it exists.
    final AlertDialog dialogs[] = new AlertDialog[1];
    // App icons are scaled to the width of one built-in launcher bitmap so that they match the
    // fixed grid icons; the cast expects that drawable to be a BitmapDrawable.
    int iconSize = ((BitmapDrawable) activity.getResources().getDrawable(R.drawable.ic_launcher_single_star_on)).getBitmap().getWidth();
    activity.bindIconResource(dialogs, (ImageButton) gridView.findViewById(R.id.icon_1_1), R.drawable.ic_launcher_single_star_on_g);
    activity.bindIconResource(dialogs, (ImageButton) gridView.findViewById(R.id.icon_1_2), R.drawable.ic_launcher_single_star_off_g);
    activity.bindIconResource(dialogs, (ImageButton) gridView.findViewById(R.id.icon_2_1), R.drawable.ic_launcher_airplane_on_g);
    activity.bindIconResource(dialogs, (ImageButton) gridView.findViewById(R.id.icon_2_2), R.drawable.ic_launcher_airplane_off_g);
    activity.bindIconResource(dialogs, (ImageButton) gridView.findViewById(R.id.icon_3_1), R.drawable.ic_launcher_gps_on_g);
    activity.bindIconResource(dialogs, (ImageButton) gridView.findViewById(R.id.icon_3_2), R.drawable.ic_launcher_gps_off_g);
    activity.bindIconResource(dialogs, (ImageButton) gridView.findViewById(R.id.icon_4_1), R.drawable.ic_launcher_gtt_on_g);
    activity.bindIconResource(dialogs, (ImageButton) gridView.findViewById(R.id.icon_4_2), R.drawable.ic_launcher_gtt_off_g);
    activity.bindIconResource(dialogs, (ImageButton) gridView.findViewById(R.id.icon_5_1), R.drawable.ic_launcher_wifi_on_g);
    activity.bindIconResource(dialogs, (ImageButton) gridView.findViewById(R.id.icon_5_2), R.drawable.ic_launcher_wifi_off_g);
    // The progress dialog stays up while the app icons load; ShortcutIconLoadTask dismisses it
    // when it finishes.
    ProgressDialog progressdialog = ProgressDialog.show(activity, activity.getString(R.string.progress_loading_icons_title), activity.getString(R.string.progress_loading_icons_message));
    (new ShortcutIconLoadTask(this, progressdialog, gridView, dialogs, iconSize, builder)).start();
  }
}
