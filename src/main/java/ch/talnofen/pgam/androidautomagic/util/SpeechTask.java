/*
 * Carries one speech request: voice settings and text, the service used as Context and for
 * notifications, and five values passed unchanged to executor.onActionEnd when the speech ends or
 * fails. done records that the task has already been reported.
 */
package ch.talnofen.pgam.androidautomagic.util;

import ch.talnofen.pgam.androidautomagic.execution.ExecutionContext;
import ch.talnofen.pgam.androidautomagic.action.Action;
import ch.talnofen.pgam.androidautomagic.flow.ActionNode;
import ch.talnofen.pgam.androidautomagic.flow.Connection;
import ch.talnofen.pgam.androidautomagic.flow.Flow;
import ch.talnofen.pgam.androidautomagic.flow.FlowExecutionContext;
import ch.talnofen.pgam.androidautomagic.service.ActionManagerService;

import java.util.Locale;

import org.jetbrains.annotations.NotNull;

public class SpeechTask {

    /**
     * Receives onActionEnd, with target, subject, condition, resultSink and listener passed to it
     * in that order.
     */
    @NotNull
    Flow executor;
    @NotNull
    public FlowExecutionContext target;
    @NotNull
    public Connection subject;
    @NotNull
    public ActionNode condition;
    @NotNull
    public Action resultSink;
    @NotNull
    public ExecutionContext listener;

    @NotNull
    Locale locale;
    /**
     * 1f is the engine's normal pitch and rate; the constructor always overwrites both.
     */
    float pitch = 1f;
    float speechRate = 1f;
    boolean showNotification;
    @NotNull
    String text;
    /**
     * Context for notifications and, for the task that triggers engine creation, for the engine
     * itself.
     */
    ActionManagerService service;
    /**
     * Also serves as the request code of the stop notification's PendingIntent.
     */
    public int notificationId;
    /**
     * Set by SpeechManager once the task's end has been reported; it starts as false.
     */
    public boolean done;

    public SpeechTask(@NotNull Locale locale,
                      float pitch,
                      float speechRate,
                      boolean showNotification,
                      @NotNull String text,
                      ActionManagerService service,
                      @NotNull Flow executor,
                      @NotNull FlowExecutionContext target,
                      @NotNull Connection subject,
                      @NotNull ActionNode condition,
                      @NotNull Action resultSink,
                      @NotNull ExecutionContext listener,
                      int notificationId) {
        this.locale = locale;
        this.pitch = pitch;
        this.speechRate = speechRate;
        this.showNotification = showNotification;
        this.text = text;
        this.executor = executor;
        this.service = service;
        this.target = target;
        this.subject = subject;
        this.condition = condition;
        this.resultSink = resultSink;
        this.listener = listener;
        this.notificationId = notificationId;
        this.done = false;
    }
}
