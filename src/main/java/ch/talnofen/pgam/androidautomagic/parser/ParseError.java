/*
 * Holds a message and a start and end offset in the script; toString adds the range, so a message
 * with offsets 4 and 9 ends in " (4-9)".
 */
package ch.talnofen.pgam.androidautomagic.parser;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

/**
 * A parse error over the characters start..end of the script.
 */
public class ParseError {

  @NotNull
  private final String message;
  private final int start;
  private final int end;

  public ParseError(@NonNls @NotNull String message, int start, int end) {
    this.message = message;
    this.start = start;
    this.end = end;
  }

  public int getStart() {
    return start;
  }

  public int getEnd() {
    return end;
  }

  @NotNull
  @Override
  public String toString() {
    return message + " (" + start + '-' + end + ')';
  }
}
