/*
 * Handles the cancel button of the shortcut creator: it sets RESULT_CANCELED on the activity and
 * finishes it, so the caller gets no shortcut data.
 */
package ch.talnofen.pgam.androidautomagic;

import android.view.View;

class ShortcutCancelClickListener implements android.view.View.OnClickListener {

    final ShortcutCreatorActivity activity;

    ShortcutCancelClickListener(ShortcutCreatorActivity activity) {
      this.activity = activity;
    }

    @Override
    public void onClick(View view) {
      activity.setResult(ShortcutCreatorActivity.RESULT_CANCELED);
      activity.finish();
    }
  }
