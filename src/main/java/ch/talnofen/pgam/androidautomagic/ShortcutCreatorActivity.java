/*
 * Builds the screen that creates a home-screen shortcut which fires a named trigger. onCreate asks
 * the running ActionManagerService for its triggers, fills a spinner with the titles of the
 * NamedVariable ones, and attaches listeners to the icon, OK and cancel buttons. The fields
 * iconResource and iconBitmap hold the chosen icon: the icon picker listeners write them, and
 * ShortcutOkClickListener reads them, where iconResource -1 means iconBitmap is used. The bindIcon
 * helpers are called from the picker code to fill its grid buttons, and scaleBitmap sizes the
 * final bitmap icon.
 */
package ch.talnofen.pgam.androidautomagic;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.Toast;

import ch.talnofen.pgam.androidautomagic.trigger.NamedVariable;
import ch.talnofen.pgam.androidautomagic.trigger.Trigger;
import ch.talnofen.pgam.androidautomagic.service.ActionManagerService;
import ch.talnofen.pgam.androidautomagic.service.ActionManagerServiceHolder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.TreeSet;
import java.util.logging.Logger;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

@SuppressWarnings("HardCodedStringLiteral")
public class ShortcutCreatorActivity extends Activity {

  /**
   * Also used by ShortcutIconLoadTask to log failures while loading icons.
   */
  @NonNls
  static final Logger logger = Logger.getLogger(ShortcutCreatorActivity.class.getName());

  /**
   * Shows the currently chosen icon as its top compound drawable; both icon selection listeners
   * redraw it.
   */
  Button iconButton;

  /**
   * Drawable id of the chosen built-in icon, or -1 when an app icon bitmap was chosen instead;
   * onCreate sets a default.
   */
  int iconResource;
  /**
   * Full-size app icon that was chosen; set to null when a built-in resource icon is picked.
   */
  Bitmap iconBitmap;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.shortcut_creator_activity);

    // Canceled is the default result, so pressing back or finishing early hands no shortcut to the
    // caller.
    setResult(Activity.RESULT_CANCELED);

    Spinner triggerNameSpinner = findViewById(R.id.shortcut_title_spinner);

    ActionManagerService actionManagerService = ActionManagerServiceHolder.instance.getService();
    // Without the service there are no triggers to list, so the screen closes with the canceled
    // result and no listeners are attached.
    if (actionManagerService == null) {
      Toast.makeText(this, R.string.service_stopped_by_user_toast, Toast.LENGTH_LONG).show();
      finish();
    } else {
      // Case-insensitive set: it sorts the titles and merges titles that differ only in case, so
      // "Wifi" and "wifi" give one entry, the one added first.
      TreeSet<String> triggerNames = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);

      for (Trigger trigger : (Collection<Trigger>) actionManagerService.getTriggers().values()) {
        if (trigger instanceof NamedVariable) {
          NamedVariable namedVariable = (NamedVariable) trigger;
          triggerNames.add(namedVariable.getTitle());
        }
      }
      // An empty title would show as a blank spinner entry, so it is dropped.
      triggerNames.remove("");

      iconResource = R.drawable.ic_launcher_automagic_symbols_g;

      ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, new ArrayList<>(triggerNames));
      adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
      triggerNameSpinner.setAdapter(adapter);

      iconButton = findViewById(R.id.shortcut_icon_button);

      iconButton.setOnClickListener(new ShortcutIconClickListener(this, triggerNameSpinner));

      Button okButton = findViewById(R.id.ok_button);
      Button cancelButton = findViewById(R.id.cancel_button);

      // With no titles the spinner has no selection, so OK stays disabled and
      // ShortcutOkClickListener never reads a null name.
      okButton.setEnabled(!triggerNames.isEmpty());
      okButton.setOnClickListener(new ShortcutOkClickListener(this, triggerNameSpinner));

      cancelButton.setOnClickListener(new ShortcutCancelClickListener(this));
    }
  }

  /**
   * Draws the whole source into a size by size ARGB_8888 bitmap with filtering and dithering; the
   * aspect ratio is not kept, so a 96x48 source stretched to size 48 becomes 48x48.
   */
  public static Bitmap scaleBitmap(Bitmap bitmap, int size) {
    final Bitmap result = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
    final Canvas canvas = new Canvas(result);
    final Paint paint = new Paint();
    paint.setDither(true);
    paint.setFilterBitmap(true);
    final Rect src = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
    final Rect dst = new Rect(0, 0, size, size);
    canvas.drawBitmap(bitmap, src, dst, paint);
    return result;
  }

  /**
   * The dialogs array has one element that is filled only once the picker dialog exists, so the
   * listener reads it at click time.
   */
  final void bindIconResource(@NotNull AlertDialog[] dialogs, @NotNull ImageButton imageButton, final int resourceId) {
    imageButton.setImageResource(resourceId);
    imageButton.setOnClickListener(new ShortcutIconResourceClickListener(this, resourceId, dialogs));
  }

  /**
   * The button shows a copy scaled to size, but the listener gets the full-size bitmap, so the
   * final shortcut icon is scaled from the original.
   */
  final void bindIconBitmap(@NotNull AlertDialog[] dialogs, @NotNull ImageButton imageButton, int size,
                            @NotNull final Bitmap fullSizeIconBitmap) {
    final Bitmap iconBitmap = Bitmap.createScaledBitmap(fullSizeIconBitmap, size, size, true);

    imageButton.setImageBitmap(iconBitmap);
    imageButton.setOnClickListener(new ShortcutIconBitmapClickListener(this, fullSizeIconBitmap, iconBitmap, dialogs));
  }
}
