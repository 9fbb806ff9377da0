/*
 * Declares what every trigger offers: a name and description, an enabled flag, an active state
 * whose changes start and stop the trigger against the action manager service, the set of flows it
 * runs, and hooks for showing and editing it inside TriggerActivity. It also takes on the
 * variable-source, display, naming and comparison contracts of the interfaces it extends.
 */
package ch.talnofen.pgam.androidautomagic.trigger;

import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import ch.talnofen.pgam.androidautomagic.TriggerActivity;
import ch.talnofen.pgam.androidautomagic.execution.DisplayableValue;
import ch.talnofen.pgam.androidautomagic.execution.Disclaimer;
import ch.talnofen.pgam.androidautomagic.execution.VariableSource;
import ch.talnofen.pgam.androidautomagic.flow.Flow;
import ch.talnofen.pgam.androidautomagic.persistence.Nameable;
import ch.talnofen.pgam.androidautomagic.service.ActionManagerService;

import java.util.Set;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface Trigger extends VariableSource,
                                 DisplayableValue,
                                 Nameable,
                                 Comparable {

  /**
   * A shared zero-length array of names.
   */
  String[] NO_NAMES = new String[0];

  @Nullable
  Disclaimer createEditor(@NotNull Context context);

  @Nls
  @NotNull
  String getDescription(@NotNull Context context);

  void onStart(@NotNull ActionManagerService service);

  void onStop(@NotNull ActionManagerService service);

  void setEnabled(boolean flag);

  boolean getEnabled();

  /**
   * Takes the service so an implementation can pass it to onStart or onStop when the state flips.
   */
  void setActive(boolean active, @NotNull ActionManagerService service);

  boolean isActive();

  void addFlow(@NotNull Flow flow);

  void removeFlow(@NotNull Flow flow);

  @NotNull
  Set getFlows();

  void populateView(@NotNull ViewGroup triggerArea);

  void handleActivityResult(@NotNull TriggerActivity triggerActivity, @NotNull ViewGroup triggerArea, int requestCode, int resultCode,
      @Nullable Intent data);

  void showTriggerInfo(@NotNull TriggerActivity triggerActivity, @NotNull ViewGroup triggerArea, @Nullable Trigger trigger);

  void populateLayout(@NotNull TriggerActivity triggerActivity, @NotNull LinearLayout triggerLayout);

  void onServiceBound(@NotNull ActionManagerService service);
}
