package ch.talnofen.pgam.androidautomagic.execution;

import org.jetbrains.annotations.NotNull;

/**
 * The interface to distinct between the value and the value that is being displayed.
 */
public interface DisplayableValue {

  /**
   * Separates the stored value from the text shown for it; formatMap in Variables prints this text
   * instead of the value.
   */
  public void setDisplayText(String displayText);

  @NotNull
  public String getDisplayText();
}
