/*
 * Supplies the shared state and default behaviour for triggers: a display name, an enabled flag,
 * an active flag and the set of flows the trigger starts. Subclasses supply onStart, onStop and
 * getDescription, and setActive calls the first two only when the active state really changes. The
 * static execute runs each enabled flow of a trigger with one execution context. If no flow ran,
 * it disables the trigger through the service. Ordering compares display names without regard to
 * case.
 */
package ch.talnofen.pgam.androidautomagic.trigger;

import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import ch.talnofen.pgam.androidautomagic.R;
import ch.talnofen.pgam.androidautomagic.TriggerActivity;
import ch.talnofen.pgam.androidautomagic.execution.Disclaimer;
import ch.talnofen.pgam.androidautomagic.execution.ExecutionContext;
import ch.talnofen.pgam.androidautomagic.flow.Flow;
import ch.talnofen.pgam.androidautomagic.logging.LogFormat;
import ch.talnofen.pgam.androidautomagic.service.ActionManagerService;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class AbstractTrigger implements
                                      Trigger {
  @NonNls
  @NotNull
  private static final Logger logger = Logger.getLogger(AbstractTrigger.class.getName());

  @NotNull
  protected String name = "";

  protected boolean enabled = true;
  /**
   * Holds the flows this trigger starts. Adding an equal flow twice keeps one entry, and the
   * iteration order is not fixed, so neither is the order in which execute runs the flows.
   */
  @NotNull
  private HashSet flows = new HashSet();

  protected boolean active = false;

  @Override
  public int compareTo(Object obj) {
    // The argument must be a Trigger, else the cast throws ClassCastException.
    return compareByName((Trigger) obj);
  }

  protected AbstractTrigger() {
  }

  @Override
  @Nullable
  public Disclaimer createEditor(@NotNull Context context) {
    return null;
  }

  @Override
  @NotNull
  public String getDisplayText() {
    return name;
  }

  @Override
  public void setDisplayText(@NotNull String name) {
    this.name = name;
  }

  @Override
  public boolean getEnabled() {
    return enabled;
  }

  @Override
  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }

  @Override
  public boolean isActive() {
    return active;
  }

  @Override
  public void setActive(boolean active, @NotNull ActionManagerService service) {
    // Callbacks fire only on a change: false to true runs onStart, true to false runs onStop, and
    // setting the same value again runs neither. The field is updated afterwards, so isActive
    // still reports the old state inside the callback.
    if (!this.active && active) {
      onStart(service);
    } else if (this.active && !active) {
      onStop(service);
    }
    this.active = active;
  }

  @Override
  public void addFlow(@NotNull Flow flow) {
    flows.add(flow);
  }

  @Override
  public void removeFlow(@NotNull Flow flow) {
    flows.remove(flow);
  }

  @Override
  @NotNull
  public Set getFlows() {
    // Returns a read-only view over the live set, so later addFlow and removeFlow calls show
    // through it.
    return Collections.unmodifiableSet(flows);
  }

  public static void execute(@NotNull ExecutionContext executionContext, @NotNull Trigger trigger) {
    // The guard skips building the log string when INFO is not logged.
    if (logger.isLoggable(Level.INFO)) {
      logger.log(Level.INFO, LogFormat.triggerToString(trigger) + " executes with executionContext = " + executionContext);
    }

    ActionManagerService service = executionContext.getActionManagerService();

    boolean atLeastOneFlowEnabled = false;
    // An empty flow set leaves the flag false, so a trigger with no flows is disabled as well.
    for (Object o : trigger.getFlows()) {
      Flow flow = (Flow) o;
      if (flow.isEnabled()) {
        if (logger.isLoggable(Level.INFO)) {
          logger.log(Level.INFO, LogFormat.describeItem(flow, trigger) + " executes...");
        }

        flow.execute(executionContext);
        atLeastOneFlowEnabled = true;
      }
    }

    // a trigger without any enabled flow is disabled
    if (!atLeastOneFlowEnabled) {
      // The service doubles as the Context for both the toast and the string lookup.
      Toast.makeText(service, service.getResources().getString(R.string.trigger_has_no_enabled_flows_message, trigger.getDisplayText()),
                     Toast.LENGTH_LONG).show();
      service.setTriggerEnabled(trigger, false);
    }
  }

  @Override
  public void showTriggerInfo(@NotNull TriggerActivity triggerActivity, @NotNull ViewGroup triggerArea, @Nullable Trigger trigger) {
    triggerActivity.setDefaultName(getDescription(triggerActivity));
  }

  @Override
  public void populateView(@NotNull ViewGroup triggerArea) {
  }

  @Override
  public void handleActivityResult(@NotNull TriggerActivity triggerActivity, @NotNull ViewGroup triggerArea, int requestCode, int resultCode,
      @Nullable Intent data) {
  }

  public int compareByName(Trigger obj) {
    // For example, "alarm" against "Boot" gives a negative value, so "alarm" sorts first.
    return getDisplayText().compareToIgnoreCase(obj.getDisplayText());
  }

  @Override
  public void onServiceBound(@NotNull ActionManagerService service) {
    // do nothing
  }

  @Override
  public void populateLayout(@NotNull TriggerActivity triggerActivity, @NotNull LinearLayout triggerLayout) {
    // do nothing
  }

  // variable names every trigger provides
  @Override
  public Set getNames() {
    // A new LinkedHashSet on each call keeps "trigger" before "triggertime", and the returned set
    // can be changed by the caller.
    return new LinkedHashSet(Arrays.asList("trigger", "triggertime"));
  }

  @Override
  public boolean isEnabled() {
    return false;
  }
}
