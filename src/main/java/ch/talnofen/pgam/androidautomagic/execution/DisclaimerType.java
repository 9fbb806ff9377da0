package ch.talnofen.pgam.androidautomagic.execution;

/**
 * The type of a disclaimer.
 */
public enum DisclaimerType {
  /**
   * Only two severities exist; code switching on this enum must handle both.
   */
  INFO,
  WARNING
}
