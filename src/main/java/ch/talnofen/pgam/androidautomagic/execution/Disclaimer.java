/*
 * Pairs a disclaimer's severity, INFO or WARNING, with its text; both are set once in the
 * constructor and only read afterwards.
 */
package ch.talnofen.pgam.androidautomagic.execution;

import org.jetbrains.annotations.NotNull;

public class Disclaimer {

  @NotNull
  private DisclaimerType disclaimerType;
  @NotNull
  private CharSequence text;

  public Disclaimer(@NotNull DisclaimerType disclaimerType, @NotNull CharSequence text) {
    this.disclaimerType = disclaimerType;
    this.text = text;
  }

  @NotNull
  public DisclaimerType getDisclaimerType() {
    return disclaimerType;
  }

  @NotNull
  public CharSequence getText() {
    return text;
  }

  @Override
  public String toString() {
    // Wraps the text in single quotes without escaping any quotes it contains.
    return "Disclaimer{" +
           "disclaimerType=" + disclaimerType +
           ", text='" + text + '\'' +
           '}';
  }
}
