/*
 * Attaches help dialogs to views. setupHelpButton finds every view under the activity's
 * layout_root whose tag equals a given string, and makes each click show an HTML-formatted help
 * text in a dialog. setupHelpButtons wires four fixed tags, so the layout must contain
 * R.id.layout_root when it runs.
 */
package ch.talnofen.pgam.androidautomagic.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;

import ch.talnofen.pgam.androidautomagic.R;

import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;

public class HelpButtons {

  public static void setupHelpButtons(@NotNull final Activity activity) {
    HelpButtons.setupHelpButton(activity, "audio_source", R.string.audio_source_help);
    HelpButtons.setupHelpButton(activity, "duration", R.string.duration_help);
    HelpButtons.setupHelpButton(activity, "shell_command", R.string.shell_command_help);
    HelpButtons.setupHelpButton(activity, "byte_size", R.string.byte_size_help);
  }

  public static void setupHelpButton(@NotNull final Activity activity, String buttonTag, final int helpTextRes) {
    ArrayList<View> allViewsWithHelp = new ArrayList<View>();
    findViewsByTag(buttonTag, activity.findViewById(R.id.layout_root), allViewsWithHelp);

    for (View view : allViewsWithHelp) {
      // Setting the listener replaces any earlier click listener on the view.
      view.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // The help string is read and parsed as HTML at click time. The dialog closes on OK, and
          // the back key also closes it because it is cancelable.
          final AlertDialog dialog = new AlertDialog.Builder(activity)
              .setMessage(Html.fromHtml(activity.getString(helpTextRes)))
              .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
              })
              .setCancelable(true)
              .create();

          dialog.show();
        }
      });
    }
  }

  /**
   * Depth-first search that tests only views that are not ViewGroups. A container carrying the tag
   * is not matched itself; only its leaf descendants can be. Matches are appended in layout order.
   */
  private static void findViewsByTag(@NotNull Object tag, @NotNull View rootView, @NotNull ArrayList<View> result) {
    if (rootView instanceof ViewGroup) {
      ViewGroup viewGroup = (ViewGroup)rootView;
      int childCount = viewGroup.getChildCount();
      for (int i = 0; i < childCount; i++) {
        View childView = viewGroup.getChildAt(i);
        findViewsByTag(tag, childView, result);
      }
    }
    else {
      if (tag.equals(rootView.getTag())) {
        result.add(rootView);
      }
    }
  }

}
