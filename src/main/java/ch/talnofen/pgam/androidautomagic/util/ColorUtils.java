package ch.talnofen.pgam.androidautomagic.util;

import android.graphics.Color;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Converts colors to and from the text that is stored in XML.
 */
public class ColorUtils {

  private ColorUtils() {
  }

  /**
   * Formats a color as #AARRGGBB, which parseColor reads back unchanged.
   */
  @NotNull
  public static String toHexString(int argb) {
    // %08X pads to eight upper-case digits so the alpha byte keeps its place: 0x00FF0000 gives
    // #00FF0000, not #FF0000.
    return String.format("#%08X", argb);
  }

  /**
   * Parses #RRGGBB, #AARRGGBB or a color name; null or unreadable text gives the fallback.
   */
  public static int parseColor(@Nullable String text, int fallback) {
    if (text == null) {
      return fallback;
    }
    try {
      // Trimmed because Color.parseColor rejects surrounding whitespace, which stored XML text may
      // carry.
      return Color.parseColor(text.trim());
    }
    catch (IllegalArgumentException e) {
      return fallback;
    }
  }
}
