/*
 * Maps each status icon constant to the Android drawable resource ID of its image, taken from the
 * generated R class; callers pick a constant and read the ID through getIconResource.
 */
package ch.talnofen.pgam.androidautomagic.execution;

import ch.talnofen.pgam.androidautomagic.R;

/**
 * An enumeration of all status icons
 */
public enum StatusIcon {
  /**
   * Declaration order fixes ordinal() and the order values() returns, so inserting a constant in
   * the middle shifts every later ordinal.
   */
  BATTERY(R.drawable.ic_stat_battery),
  CAR(R.drawable.ic_stat_car),
  CLOCK(R.drawable.ic_stat_clock),
  CLOUD(R.drawable.ic_stat_cloud),
  FACTORY(R.drawable.ic_stat_factory),
  FLASH(R.drawable.ic_stat_flash),
  GLOBE(R.drawable.ic_stat_globe),
  GRID(R.drawable.ic_stat_grid),
  GROUP(R.drawable.ic_stat_group),
  HEADSET(R.drawable.ic_stat_headset),
  HEART(R.drawable.ic_stat_heart),
  HOUSE(R.drawable.ic_stat_home),
  INFO(R.drawable.ic_stat_info),
  LABELS(R.drawable.ic_stat_labels),
  LIGHTBULB(R.drawable.ic_stat_lightbulb),
  LOCKED(R.drawable.ic_stat_locked),
  MAIL(R.drawable.ic_stat_mail),
  MAP(R.drawable.ic_stat_map),
  MICROPHONE(R.drawable.ic_stat_microphone),
  NOTIFICATION(R.drawable.ic_stat_notification),
  PERSON(R.drawable.ic_stat_person),
  QUESTION(R.drawable.ic_stat_question),
  SOUND_OFF(R.drawable.ic_stat_sound_off),
  SOUND_ON(R.drawable.ic_stat_sound_on),
  STAR_EMPTY(R.drawable.ic_stat_star_empty),
  STAR_FULL(R.drawable.ic_stat_star_full),
  STAR_HALF_FULL(R.drawable.ic_stat_star_half_full),
  THUMB_DOWN(R.drawable.ic_stat_thumb_down),
  THUMB_UP(R.drawable.ic_stat_thumb_up),
  UNLOCKED(R.drawable.ic_stat_unlocked),
  WARN(R.drawable.ic_stat_warn),
  NUMBER_ONE(R.drawable.ic_stat_number_one),
  NUMBER_TWO(R.drawable.ic_stat_number_two),
  NUMBER_THREE(R.drawable.ic_stat_number_three),
  CHAR_A(R.drawable.ic_stat_char_a),
  CHAR_B(R.drawable.ic_stat_char_b),
  CHAR_C(R.drawable.ic_stat_char_c);

  /**
   * Stores the resource ID given in each constant's declaration; enum constructors run once per
   * constant when the class loads.
   */
  StatusIcon(int iconResource) {
    this.iconResource = iconResource;
  }

  public int getIconResource() {
    return iconResource;
  }

  int iconResource;
}
