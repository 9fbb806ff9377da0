package ch.talnofen.pgam.androidautomagic.colorpicker.views;

/**
 * Told of every color that the user picks in a ColorPickerView.
 */
public interface ColorListener {

  /**
   * Gets the color with its alpha, as getColor returns it, on every touch step.
   */
  void onColorChanged(int color);
}
