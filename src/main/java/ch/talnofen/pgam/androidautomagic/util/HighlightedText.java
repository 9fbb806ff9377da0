package ch.talnofen.pgam.androidautomagic.util;

import org.jetbrains.annotations.NotNull;

/**
 * A display text with the range start..end marked for highlighting.
 */
public class HighlightedText {

  @NotNull
  private final String text;
  /**
   * No check ties start and end to the text's length or order.
   */
  private final int start;
  private final int end;

  public HighlightedText(@NotNull String text, int start, int end) {
    this.text = text;
    this.start = start;
    this.end = end;
  }
}
