package ch.talnofen.pgam.androidautomagic.execution;

import java.util.Set;

/**
 *
 * Interface to get the possible variable names of a variable source
 *
 *
 */
public interface VariableSource {
  /**
   * Raw set of the variable names this source can provide.
   */
  public Set getNames();

  public boolean isEnabled();
}
