/*
 * Click handler for the install-shortcut button that opens an icon picker for a launcher shortcut
 * named after the current title text. It fills ten fixed buttons with built-in icons right away,
 * shows a progress dialog, and starts an IconLoadTask. That task adds the installed app icons to
 * the same view, then creates and shows the dialog. The one-element dialog array is shared by
 * every button listener, so they can dismiss a dialog that only exists once the task finishes.
 */
package ch.talnofen.pgam.androidautomagic.trigger;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;

import ch.talnofen.pgam.androidautomagic.R;
import ch.talnofen.pgam.androidautomagic.TriggerActivity;

class IconPickerClickListener implements View.OnClickListener {
  final NamedVariable outer;
  final EditText titleEdit;
  final TriggerActivity activity;
  final ViewGroup group;

  IconPickerClickListener(NamedVariable namedVariable, EditText titleEditText, TriggerActivity activity, ViewGroup group) {
    this.outer = namedVariable;
    this.titleEdit = titleEditText;
    this.activity = activity;
    this.group = group;
  }

  @Override
  public void onClick(final View v) {
    // Read once per click, so later edits to the title do not change the name held by this
    // picker's listeners.
    final String shortcutName = titleEdit.getText().toString();

    final LayoutInflater li = activity.getLayoutInflater();
    final View view = li.inflate(R.layout.icon_grid, group, false);

    final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity)
        .setTitle(activity.getResources().getString(R.string.select_shortcut_icon_title))
        .setView(view);

    final AlertDialog[] dialog = {null};

    final Bitmap icon = ((BitmapDrawable) activity.getResources().getDrawable(R.drawable.ic_launcher_single_star_on)).getBitmap();
    // Only the width is used, as the square display size for app icons in the picker.
    final int iconSize = icon.getWidth();

    // Each fixed button gets a ShortcutInstallClickListener holding its drawable resource id, so
    // these shortcuts reference their icon by resource rather than carrying a bitmap.
    outer.bindIconButton(dialog, activity, (ImageButton) view.findViewById(R.id.icon_1_1), shortcutName, R.drawable.ic_launcher_single_star_on_g);
    outer.bindIconButton(dialog, activity, (ImageButton) view.findViewById(R.id.icon_1_2), shortcutName, R.drawable.ic_launcher_single_star_off_g);
    outer.bindIconButton(dialog, activity, (ImageButton) view.findViewById(R.id.icon_2_1), shortcutName, R.drawable.ic_launcher_airplane_on_g);
    outer.bindIconButton(dialog, activity, (ImageButton) view.findViewById(R.id.icon_2_2), shortcutName, R.drawable.ic_launcher_airplane_off_g);
    outer.bindIconButton(dialog, activity, (ImageButton) view.findViewById(R.id.icon_3_1), shortcutName, R.drawable.ic_launcher_gps_on_g);
    outer.bindIconButton(dialog, activity, (ImageButton) view.findViewById(R.id.icon_3_2), shortcutName, R.drawable.ic_launcher_gps_off_g);
    outer.bindIconButton(dialog, activity, (ImageButton) view.findViewById(R.id.icon_4_1), shortcutName, R.drawable.ic_launcher_gtt_on_g);
    outer.bindIconButton(dialog, activity, (ImageButton) view.findViewById(R.id.icon_4_2), shortcutName, R.drawable.ic_launcher_gtt_off_g);
    outer.bindIconButton(dialog, activity, (ImageButton) view.findViewById(R.id.icon_5_1), shortcutName, R.drawable.ic_launcher_wifi_on_g);
    outer.bindIconButton(dialog, activity, (ImageButton) view.findViewById(R.id.icon_5_2), shortcutName, R.drawable.ic_launcher_wifi_off_g);

    // Stays up until IconLoadTask.onComplete dismisses it.
    final ProgressDialog progressDialog = ProgressDialog.show(activity, activity.getString(R.string.progress_loading_icons_title),
        activity.getString(R.string.progress_loading_icons_message));

    final IconLoadTask iconLoadTask = new IconLoadTask(this, progressDialog, view, dialog, shortcutName, iconSize, alertDialogBuilder);

    iconLoadTask.start();
  }
}
