/*
 * Click listener given to setAdapter that does nothing; showDebugDialog later replaces the list
 * view's item listener.
 */
package ch.talnofen.pgam.androidautomagic;

import android.content.DialogInterface;

class DebugRowClickListener
        implements DialogInterface.OnClickListener {

  final DebugActivity activity;


  DebugRowClickListener(DebugActivity debugActivity) {
    this.activity = debugActivity;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
  }
}
