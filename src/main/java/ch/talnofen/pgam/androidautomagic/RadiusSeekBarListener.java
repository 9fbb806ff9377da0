/*
 * Turns seek-bar movement into an overlay radius and redraws the map.
 */
package ch.talnofen.pgam.androidautomagic;

import android.widget.SeekBar;

class RadiusSeekBarListener implements SeekBar.OnSeekBarChangeListener {
   final LocationPickerActivity activity;
   RadiusSeekBarListener(LocationPickerActivity activity) {
      this.activity = activity;

   }
   /**
    * The radius is 10 to the power (progress + 1) / 100000, truncated. Progress 200000 gives 100,
    * progress 0 gives 1, and the maximum of 700000 gives 10000230.
    */
   public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
      // the seek bar works on a logarithmic scale of the radius
      activity.overlay.setRadius((int) Math.pow(10d, (activity.radiusSeekBar.getProgress() + 1) / 100000d));
      activity.mapView.postInvalidate();
   }
   public void onStartTrackingTouch(SeekBar seekBar) {
   }
   public void onStopTrackingTouch(SeekBar seekBar) {
   }
}
