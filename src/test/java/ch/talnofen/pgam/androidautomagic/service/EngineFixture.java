/*
 * Base class for engine tests. Each test instance launches the app to its ready state and keeps
 * its service. Builders create flows from the app's trigger, action and condition types and
 * register them with that service, returning nodes that link chains into a graph. Shortcut
 * triggers are fired through the same intent a launcher shortcut sends, and results are read from
 * the message log and from posted notifications.
 */
package ch.talnofen.pgam.androidautomagic.service;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import ch.talnofen.pgam.androidautomagic.AppHost;
import ch.talnofen.pgam.androidautomagic.action.Action;
import ch.talnofen.pgam.androidautomagic.action.WriteToLogAction;
import ch.talnofen.pgam.androidautomagic.condition.Condition;
import ch.talnofen.pgam.androidautomagic.flow.ActionNode;
import ch.talnofen.pgam.androidautomagic.flow.ConditionNode;
import ch.talnofen.pgam.androidautomagic.flow.Connection;
import ch.talnofen.pgam.androidautomagic.flow.ConnectionType;
import ch.talnofen.pgam.androidautomagic.flow.Direction;
import ch.talnofen.pgam.androidautomagic.flow.Flow;
import ch.talnofen.pgam.androidautomagic.flow.Node;
import ch.talnofen.pgam.androidautomagic.trigger.NamedVariable;
import ch.talnofen.pgam.androidautomagic.trigger.Trigger;

import java.util.List;

/** The program started at its flow list, with helpers that build flows of the app's own types and fire them. */
abstract class EngineFixture {

  static final String SHORTCUT = "ch.talnofen.pgam.androidautomagic.intent.action.TRIGGER_SHORTCUT";

  /**
   * JUnit makes a new instance for each test and these initializers run per instance, so every
   * test gets its own host and service.
   */
  final AppHost host = AppHost.launchReady();
  final ActionManagerService service = host.service();

  /** A shortcut trigger, fired as the launcher's shortcut does through the service. */
  NamedVariable shortcut(String title) {
    NamedVariable trigger = new NamedVariable();
    trigger.setTitle(title);
    // The description is read from the service before the trigger is registered with it.
    trigger.setDisplayText(trigger.getDescription(service));
    service.addTrigger(trigger);
    return trigger;
  }

  void fire(String title) {
    // The title travels in the name extra, and settling lets the triggered flows run before the
    // caller checks results.
    host.startService(new Intent(SHORTCUT).setClass(host.app, ActionManagerService.class).putExtra("name", title));
    host.settle();
  }

  Flow flow(String name, Trigger trigger) {
    Flow flow = new Flow();
    flow.setDisplayText(name);
    flow.getStartContainer().addItem(trigger);
    service.addFlow(flow);
    return flow;
  }

  ActionNode action(Flow flow, Action action, String name) {
    action.setDisplayText(name);
    // Actions are keyed by display name, so only the first action with a given name is registered.
    // Each node still keeps the object it was given. For example, two log nodes with the same text
    // register one action.
    if (service.getAction(name) == null) {
      service.addAction(action);
    }
    return new ActionNode(flow, action);
  }

  ActionNode log(Flow flow, String text) {
    WriteToLogAction action = new WriteToLogAction();
    action.setText(text);
    return action(flow, action, "log " + text);
  }

  ConditionNode condition(Flow flow, Condition condition, String name) {
    condition.setDisplayText(name);
    service.addCondition(condition);
    return new ConditionNode(flow, condition);
  }

  /**
   * Returns the target so calls chain, as in link(link(a, t, b), t, c).
   */
  static <T extends Node> T link(Node from, ConnectionType type, T to) {
    from.addLink(new Connection(to, type, Direction.SOUTH, Direction.NORTH));
    return to;
  }

  boolean logged(String text) {
    for (String line : service.getMessageLog()) {
      // A line matches if it contains the text anywhere, not only as a whole line.
      if (line.contains(text)) {
        return true;
      }
    }
    return false;
  }

  List<Notification> notifications() {
    return shadowOf((NotificationManager) host.app.getSystemService(android.content.Context.NOTIFICATION_SERVICE)).getAllNotifications();
  }

}
