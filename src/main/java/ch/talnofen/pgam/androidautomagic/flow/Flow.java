/*
 * Holds one automation graph: a start node carrying triggers, plus condition and action nodes
 * joined by typed connections. It runs that graph step by step. execute launches the start node's
 * links through executeElements. Each finished node reports back through onActionEnd or
 * onConditionEnd, which sorts it into the execution context's lists and calls continueExecution.
 * Once every expected end of a step has arrived, finishExecution is posted to a Handler and
 * gathers the next step's connections from those lists. continueExecution also applies a
 * per-minute emergency limit, and writeXml and readXml store the graph with generated node ids.
 */
package ch.talnofen.pgam.androidautomagic.flow;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;

import ch.talnofen.pgam.androidautomagic.R;
import ch.talnofen.pgam.androidautomagic.action.Action;
import ch.talnofen.pgam.androidautomagic.action.DoNothingAction;
import ch.talnofen.pgam.androidautomagic.condition.Condition;
import ch.talnofen.pgam.androidautomagic.condition.DoNothingCondition;
import ch.talnofen.pgam.androidautomagic.execution.DisplayableValue;
import ch.talnofen.pgam.androidautomagic.execution.ExecutionContext;
import ch.talnofen.pgam.androidautomagic.logging.LogFormat;
import ch.talnofen.pgam.androidautomagic.persistence.ImportState;
import ch.talnofen.pgam.androidautomagic.persistence.Nameable;
import ch.talnofen.pgam.androidautomagic.service.ActionManagerService;
import ch.talnofen.pgam.androidautomagic.trigger.Trigger;
import ch.talnofen.pgam.androidautomagic.util.AppException;
import ch.talnofen.pgam.androidautomagic.util.FormatUtils;
import ch.talnofen.pgam.androidautomagic.util.UtilityException;
import ch.talnofen.pgam.androidautomagic.util.WakeLockTracker;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Stack;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class Flow implements DisplayableValue, Nameable {

    @NonNls
    @NotNull
    private static final Logger LOG = Logger.getLogger(Flow.class.getName());

    /**
     * These paths are compared against the element-name stack that readXml builds. The stack
     * starts with "flow", so each path begins with it and names every enclosing element down to
     * the one being matched.
     */
    @NotNull
    private static final String[] NAME_PATH = {"flow", "name"};
    @NotNull
    private static final String[] LAST_EXECUTION_START_PATH = {"flow", "lastExecutionStartTime"};
    @NotNull
    private static final String[] ENABLED_PATH = {"flow", "enabled"};
    @NotNull
    private static final String[] TRIGGER_CONTAINER_PATH = {"flow", "triggercontainer"};
    /**
     * This path is three levels deep, so a trigger element only counts when it sits directly
     * inside a triggercontainer.
     */
    @NotNull
    private static final String[] TRIGGER_PATH = {"flow", "triggercontainer", "trigger"};
    @NotNull
    private static final String[] CONDITION_CONTAINER_PATH = {"flow", "conditioncontainer"};
    @NotNull
    private static final String[] ACTION_CONTAINER_PATH = {"flow", "actioncontainer"};
    @NotNull
    private static final String[] CONNECTION_PATH = {"flow", "connection"};
    @NotNull
    private static final String[] GROUP_PATH = {"flow", "group"};

    @NotNull
    private String name;
    /**
     * Optional; writeXml emits a group element only when this is non-null, and readXml only sets
     * it when one is present.
     */
    @Nullable
    private String group;
    private boolean enabled;
    /**
     * In the shown code this is only read in finishExecution, where a stopped flow suppresses the
     * error notification.
     */
    private boolean stopped = false;
    /**
     * Set when execute starts. isRecentlyExecuted treats start later than end as "still running".
     */
    private long lastExecutionStartTime;
    /**
     * Set whenever an execution ends, by stop or normal finish. readXml copies the start time into
     * it, so a freshly loaded flow never looks as if it is running.
     */
    private long lastExecutionEndTime;
    /**
     * Root of the graph. collectElements always starts here, so nodes not reachable through links
     * from this container are ignored by saving, copying and every lookup method.
     */
    @NotNull
    private CompositeNode startContainer = new CompositeNode(this);
    @NotNull
    private ArrayList executionListeners = new ArrayList();
    @NotNull
    private ArrayList changeListeners = new ArrayList();
    /**
     * Live execution contexts of this flow. execute adds one, and it is removed when that run ends
     * in continueExecution or finishExecution. Several runs can be present at once.
     */
    @NotNull
    private ArrayList executions = new ArrayList();

    /**
     * Times of recent continueExecution calls, appended in call order so the oldest is at the
     * head. Access is guarded by synchronizing on the list itself in checkEmergencyStop.
     */
    private final LinkedList executionTimestamps = new LinkedList();

    @Nullable
    public String getGroup() {
        return group;
    }

    public void setGroup(@Nullable String group) {
        this.group = group;
    }

    /**
     * Returns the field itself, so callers see and can change the list that the execution code
     * adds to and removes from.
     */
    @NotNull
    public ArrayList<FlowExecutionContext> getExecutions() {
        return executions;
    }

    public boolean isStopped() {
        return stopped;
    }

    public void setStopped(boolean stopped) {
        this.stopped = stopped;
    }

    /**
     * Leaves every field at its default. readXml or setDisplayText are expected to fill the name
     * afterwards.
     */
    public Flow() {
    }

    @NotNull
    public CompositeNode getStartContainer() {
        return startContainer;
    }

    /**
     * Rebuilds the node graph for a new flow. The new nodes point to the same Action and Condition
     * references as the old ones. Only name, enabled state, node bounds, triggers and connections
     * are carried over; group, timestamps and listeners are not.
     */
    public Flow(@NotNull Flow flow) {
        this.name = flow.name;
        this.enabled = flow.enabled;

        // The elements come in collectElements order, so the source start container is first and
        // every link target of a listed node is also listed.
        ArrayList elements = new ArrayList();
        flow.collectElements(elements);

        // Maps each source node to its counterpart. It is filled completely before any connection
        // is rebuilt, because a link may point to a node that appears later in the list.
        final HashMap newNodesMap = new HashMap();

        for (Object element1 : elements) {
            Node element = (Node) element1;
            if (element instanceof CompositeNode) {
                CompositeNode conditionNode = (CompositeNode) element;
                // The source's start container is matched to this flow's own startContainer, which
                // already exists. Its bounds and triggers are copied in, rather than creating a
                // second container.
                startContainer.getBounds().set(conditionNode.getBounds());
                List items = conditionNode.getItems();
                for (Object item : items) {
                    Trigger trigger = (Trigger) item;
                    startContainer.addItem(trigger);
                }
                newNodesMap.put(element, startContainer); // use the one which is already instantiated in any case
            } else if (element instanceof ConditionNode) {
                ConditionNode conditionNode = (ConditionNode) element;
                ConditionNode newNode = new ConditionNode(this, conditionNode.getCondition());
                newNode.getBounds().set(conditionNode.getBounds());
                newNodesMap.put(element, newNode);
            } else if (element instanceof ActionNode) {
                ActionNode actionNode = (ActionNode) element;
                ActionNode newNode = new ActionNode(this, actionNode.getAction());
                newNode.getBounds().set(actionNode.getBounds());
                newNodesMap.put(element, newNode);
            }
        }

        // Second pass: each source connection is recreated from the mapped source node to the
        // mapped target, keeping kind and both sides. Every target resolves, because
        // collectElements lists every node a listed node links to.
        for (Object element2 : elements) {
            Node element = (Node) element2;
            ArrayList links = element.getLinks();
            for (Object link1 : links) {
                Connection link = (Connection) link1;
                Node node = (Node) newNodesMap.get(link.getTarget());
                Connection newConnection = new Connection(node, link.getKind(), link.getFromSide(), link.getToSide());
                ((Node) newNodesMap.get(element)).addLink(newConnection);
            }
        }
    }

    @Override
    @NotNull
    public String getDisplayText() {
        return name;
    }

    @Override
    public void setDisplayText(@NotNull String text) {
        this.name = text;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Listeners hear about the change only when the value actually flips. Setting true on an
     * enabled flow does nothing beyond the assignment.
     */
    public void setEnabled(boolean enabled) {
        boolean previousState = this.enabled;
        this.enabled = enabled;
        if (previousState != enabled) {
            notifyEnabledChanged();
        }
    }

    /**
     * Duplicates are rejected using the listener's equals, so registering the same listener twice
     * still gives only one callback per event.
     */
    public void addChangeListener(@NotNull NodeListener listener) {
        if (!changeListeners.contains(listener)) {
            changeListeners.add(listener);
        }
    }

    public void removeChangeListener(@NotNull NodeListener listener) {
        changeListeners.remove(listener);
    }

    protected void notifyElementAdded(@NotNull Node node) {
        for (final Object o : changeListeners) {
            NodeListener listener = (NodeListener) o;
            listener.onNodeChanged(node);
        }
    }

    private void notifyEnabledChanged() {
        for (final Object o : changeListeners) {
            NodeListener listener = (NodeListener) o;
            listener.onFlowChanged(this);
        }
    }

    public void addExecutionListener(@NotNull FlowExecutionListener listener) {
        if (!executionListeners.contains(listener)) {
            executionListeners.add(listener);
        }
    }

    public void removeExecutionListener(@NotNull FlowExecutionListener listener) {
        executionListeners.remove(listener);
    }

    /**
     * Starts one run. The run is registered in executions and stamped with its start time.
     * Listeners are told it has entered the start node, and then the start container's links are
     * run as the first step. Later steps are driven by node callbacks, not by this method.
     */
    public void execute(@NotNull ExecutionContext executionContext) {
        if (LOG.isLoggable(Level.INFO)) {
            LOG.log(Level.INFO, LogFormat.flowToString(this) + " Starting to execute flow '" + getDisplayText() + "'");
        }

        // create execution context
        FlowExecutionContext flowExecutionContext = new FlowExecutionContext(executionContext.getActionManagerService(), this);
        executions.add(flowExecutionContext);
        lastExecutionStartTime = System.currentTimeMillis();

        // The start node receives both its flowId and sequence stamps here. Action and condition
        // nodes get flowId when entered and sequence when their end is reported.
        startContainer.setFlowId(System.currentTimeMillis());
        startContainer.setSequence(System.currentTimeMillis());

        executionContext.getActionManagerService().notifyFlowChanged(this);

        // notify listeners that the flow execution starts
        for (final Object executionListener : executionListeners) {
            FlowExecutionListener listener = (FlowExecutionListener) executionListener;
            listener.onNodeEntered(this, flowExecutionContext, executionContext);
        }

        // create list of connections to execute
        ArrayList firstExecution = startContainer.getLinks();

        // update execution context
        flowExecutionContext.setExecutionCount(firstExecution.size());

        // execute
        if (firstExecution.isEmpty()) {
            // With no links, there is nothing to call back. continueExecution then sees 0 expected
            // and 0 reported ends and posts finishExecution, which computes 0 new connections and
            // ends the run normally, saving flows and variables.
            continueExecution(flowExecutionContext, executionContext);
        } else {
            executeElements(flowExecutionContext, executionContext, firstExecution);
        }
    }

    /**
     * Enters the target of each connection in one step, dispatching on whether the target is an
     * action or a condition node. A node's end is counted only when onActionEnd or onConditionEnd
     * runs for it. Those callbacks may come before this loop moves on, so the execution count must
     * already be set.
     */
    private void executeElements(@NotNull FlowExecutionContext flowExecutionContext,
            @NotNull ExecutionContext executionContext,
            @NotNull ArrayList executions) {

        // One timestamp is shared by every connection and node entered in this batch, so they all
        // carry the same offset and flowId.
        final long timeOffset = System.currentTimeMillis();
        for (final Object execution : executions) {
            Connection connection = (Connection) execution;
            connection.setSourceOffset(timeOffset);
            connection.setTargetOffset(timeOffset);
            if (connection.getTarget() instanceof ActionNode) {
                ActionNode actionNode = (ActionNode) connection.getTarget();
                final Action action = actionNode.getAction();

                actionNode.setFlowId(timeOffset);
                executionContext.getActionManagerService().notifyFlowChanged(this);

                for (final Object executionListener : executionListeners) {
                    FlowExecutionListener listener = (FlowExecutionListener) executionListener;
                    listener.onActionEntered(this, flowExecutionContext, connection, action, executionContext);
                }
                if (LOG.isLoggable(Level.INFO)) {
                    LOG.log(Level.INFO, LogFormat.flowToString(this) + " Start executing action '" + action.getDisplayText() + '\'');
                }
                // Only SecurityException is caught here. It is turned into an AppException and
                // passed to onActionEnd at once, so the failed node still counts as ended and the
                // error stops the run after this step. Other exceptions propagate to the caller.
                try {
                    flowExecutionContext.getWakeLock().markChecked("before " + action.getDisplayText());
                    action.execute(this, flowExecutionContext, connection, actionNode, executionContext);
                } catch (SecurityException e) {
                    if (LOG.isLoggable(Level.SEVERE)) {
                        LOG.log(Level.SEVERE, "A security problem occurred while executing action", e);
                    }
                    AppException exception = new AppException("A security problem occurred while executing action", e);
                    onActionEnd(flowExecutionContext, connection, actionNode, action, exception, executionContext);
                }
            } else if (connection.getTarget() instanceof ConditionNode) {
                ConditionNode conditionNode = (ConditionNode) connection.getTarget();
                final Condition condition = conditionNode.getCondition();
                conditionNode.setFlowId(timeOffset);
                executionContext.getActionManagerService().notifyFlowChanged(this);

                for (final Object executionListener : executionListeners) {
                    FlowExecutionListener listener = (FlowExecutionListener) executionListener;
                    listener.onConditionEntered(this, flowExecutionContext, connection, condition, executionContext);
                }
                if (LOG.isLoggable(Level.INFO)) {
                    LOG.log(Level.INFO, LogFormat.flowToString(this) + " Start executing condition '" + condition.getDisplayText() + '\'');
                }
                try {
                    // The wake lock tracker is marked with a label naming the step about to run,
                    // as for actions above.
                    flowExecutionContext.getWakeLock().markChecked("before " + condition.getDisplayText());
                    condition.execute(this, flowExecutionContext, connection, conditionNode, executionContext);
                } catch (SecurityException e) {
                    if (LOG.isLoggable(Level.SEVERE)) {
                        LOG.log(Level.SEVERE, "A security problem occurred while executing condition", e);
                    }
                    AppException exception = new AppException("A security problem occurred while executing condition", e);
                    // A condition that failed this way is reported with result false. Its recorded
                    // exception makes finishExecution end the run instead of following the FALSE
                    // links.
                    onConditionEnd(flowExecutionContext, connection, conditionNode, condition, false, exception, executionContext);
                }
            }
        }
    }

    /**
     * Called when an action finishes, with exception null on success. It stamps the node, informs
     * listeners and the service, and adds the node to the pending list so that all of its links
     * run in the next step. It then lets continueExecution check whether the step is complete.
     */
    public void onActionEnd(@NotNull FlowExecutionContext flowExecutionContext,
            @NotNull Connection connection,
            @NotNull ActionNode actionNode,
            @NotNull Action action,
            @Nullable Throwable exception,
            @NotNull ExecutionContext executionContext) {
        if (LOG.isLoggable(Level.INFO)) {
            LOG.log(Level.INFO, LogFormat.flowToString(this) + " End executing action '" + action.getDisplayText() + '\'' + (exception != null ? " and exception " + exception.getMessage() : ""));
        }

        actionNode.setSequence(System.currentTimeMillis());
        executionContext.getActionManagerService().notifyFlowChanged(this);

        // The check compares against the main looper's thread. The AppException is recorded inside
        // the SEVERE logging check. Once recorded, it makes finishExecution end the run after this
        // step.
        if (Looper.getMainLooper().getThread() != Thread.currentThread()) {
            if (LOG.isLoggable(Level.SEVERE)) {
                AppException ex = new AppException("Executed must be called on the main thread");
                flowExecutionContext.addException(ex);
                LOG.log(Level.SEVERE, LogFormat.flowToString(this) + " Executed on wrong thread", ex);
            }
        }

        for (final Object executionListener : executionListeners) {
            FlowExecutionListener listener = (FlowExecutionListener) executionListener;
            // Listeners get this callback for every action end, successful or not. The exception
            // argument tells the two apart.
            listener.onActionFailed(this, flowExecutionContext, connection, action, exception, executionContext);
        }

        // Action nodes go into pendingItems. finishExecution follows all of their links, whatever
        // the connection kind.
        flowExecutionContext.getPendingItems().add(actionNode);
        if (exception != null) {
            flowExecutionContext.addException(exception);
        }
        continueExecution(flowExecutionContext, executionContext);
    }

    /**
     * Called when a condition finishes. A true result puts the node in completedItems, so its TRUE
     * links run next. A false result puts it in results, so its FALSE links run next. Any
     * exception is added to the context, which ends the run at the end of this step.
     */
    public void onConditionEnd(@NotNull FlowExecutionContext flowExecutionContext,
            @NotNull Connection connection,
            @NotNull ConditionNode conditionNode,
            @NotNull Condition condition,
            boolean result,
            @Nullable Throwable exception,
            @NotNull ExecutionContext executionContext) {
        if (LOG.isLoggable(Level.INFO)) {
            LOG.log(Level.INFO, LogFormat.flowToString(this) + " End executing condition '" + condition.getDisplayText() + "' with return value " + result + (exception != null ? " and exception " + exception.getMessage() : ""));
        }

        conditionNode.setSequence(System.currentTimeMillis());
        executionContext.getActionManagerService().notifyFlowChanged(this);

        for (final Object executionListener : executionListeners) {
            FlowExecutionListener listener = (FlowExecutionListener) executionListener;
            listener.onConditionEvaluated(this, flowExecutionContext, connection, condition, result, exception, executionContext);
        }

        if (result) {
            flowExecutionContext.getCompletedItems().add(conditionNode);
        } else {
            flowExecutionContext.getResults().add(conditionNode);
        }
        if (exception != null) {
            flowExecutionContext.addException(exception);
        }
        continueExecution(flowExecutionContext, executionContext);
    }

    /**
     * Runs at the start of a run and after every node end. It first applies the emergency limit
     * and the stop checks, which end the run immediately. Otherwise, when the reported ends match
     * the expected count, it schedules the step's finish. For example, with 3 connections in a
     * step, the first two ends do nothing and the third triggers finishExecution.
     */
    private void continueExecution(@NotNull final FlowExecutionContext flowExecutionContext,
            @NotNull final ExecutionContext executionContext) {
        flowExecutionContext.getWakeLock().markChecked("");

        final ActionManagerService service = executionContext.getActionManagerService();
        // This runs on every call, so each node end and each run start adds one timestamp to the
        // per-minute emergency window.
        boolean doStop = checkEmergencyStop(service);
        // A disposed context and a service that is no longer created both take the "Stop
        // requested" log branch below. Only the emergency limit logs the other message.
        if (doStop || flowExecutionContext.isDisposed() || !service.isCreated()) {
            lastExecutionEndTime = System.currentTimeMillis();
            executionContext.getActionManagerService().notifyFlowChanged(this);

            // Iterating over a copy lets a listener remove itself during onNodeExited without
            // disturbing this loop. The true argument marks this as an interrupted exit.
            for (final Object executionListener : new ArrayList(executionListeners)) {
                final FlowExecutionListener listener = (FlowExecutionListener) executionListener;
                listener.onNodeExited(this, flowExecutionContext, executionContext, true);
            }

            executions.remove(flowExecutionContext);
            flowExecutionContext.releaseWakeLock();

            if (doStop) {
                if (LOG.isLoggable(Level.WARNING)) {
                    LOG.log(Level.WARNING, LogFormat.flowToString(this) + " Emergency stop reached, stopping flow execution");
                }
            } else {
                if (LOG.isLoggable(Level.WARNING)) {
                    LOG.log(Level.WARNING, LogFormat.flowToString(this) + " Stop requested, stopping flow execution");
                }
            }
        } else if (flowExecutionContext.getExecutionCount() == flowExecutionContext.getPendingItems().size() + flowExecutionContext.getCompletedItems().size() + flowExecutionContext.getResults().size()) {
            // all connections of this step are done, finish the step asynchronously
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    finishExecution(flowExecutionContext, executionContext);
                }
            });
        }
    }

    /**
     * Closes the current step. It takes the three result lists and replaces them with empty ones,
     * so ends from the next step are counted separately. It counts the connections to follow, then
     * either runs them or ends the run. For example, one pending action with 2 links plus one true
     * condition with 1 TRUE link and 2 FALSE links gives 2 + 1 = 3.
     */
    final void finishExecution(@NotNull final FlowExecutionContext flowExecutionContext,
            @NotNull final ExecutionContext executionContext) {
        ArrayList pendingItems = flowExecutionContext.getPendingItems();
        ArrayList completedItems = flowExecutionContext.getCompletedItems();
        ArrayList results = flowExecutionContext.getResults();

        flowExecutionContext.setPendingItems(new ArrayList());
        flowExecutionContext.setCompletedItems(new ArrayList());
        flowExecutionContext.setResults(new ArrayList());

        int newExecutionCount = 0;
        for (final Object pendingItem : pendingItems) {
            ActionNode element = (ActionNode) pendingItem;
            ArrayList links = element.getLinks();
            newExecutionCount += links.size();
        }
        for (final Object completedItem : completedItems) {
            ConditionNode element = (ConditionNode) completedItem;
            ArrayList links = element.getLinksOfType(ConnectionType.TRUE);
            newExecutionCount += links.size();
        }
        for (final Object result : results) {
            ConditionNode element = (ConditionNode) result;
            ArrayList links = element.getLinksOfType(ConnectionType.FALSE);
            newExecutionCount += links.size();
        }
        // The new count is stored before any executeElements call. Nodes that end synchronously
        // inside those calls compare their ends against this value, so setting it later could
        // finish a step too early or never.
        flowExecutionContext.setExecutionCount(newExecutionCount);

        // Exceptions build up across steps and are never cleared here. Any error from any earlier
        // node ends the run, and so does reaching a step with no outgoing connections.
        if (flowExecutionContext.getExceptions().isEmpty() && newExecutionCount != 0) {
            if (LOG.isLoggable(Level.INFO)) {
                LOG.log(Level.INFO, LogFormat.flowToString(this) + " Flow continues executing with the next step.");
            }

            for (final Object pendingItem : pendingItems) {
                ActionNode element = (ActionNode) pendingItem;
                ArrayList links = element.getLinks();
                executeElements(flowExecutionContext, executionContext, links);
            }

            for (final Object completedItem : completedItems) {
                ConditionNode element = (ConditionNode) completedItem;
                ArrayList links = element.getLinksOfType(ConnectionType.TRUE);
                executeElements(flowExecutionContext, executionContext, links);
            }
            for (final Object result : results) {
                ConditionNode element = (ConditionNode) result;
                ArrayList links = element.getLinksOfType(ConnectionType.FALSE);
                executeElements(flowExecutionContext, executionContext, links);
            }
        } else {
            lastExecutionEndTime = System.currentTimeMillis();
            final ActionManagerService service = executionContext.getActionManagerService();
            service.notifyFlowChanged(this);
            for (final Object executionListener : new ArrayList(executionListeners)) {
                final FlowExecutionListener listener = (FlowExecutionListener) executionListener;
                listener.onNodeExited(this, flowExecutionContext, executionContext, false);
            }

            // Each exception adds one line: its message, or the class's simple name when the
            // message is null. For example, a UtilityException "x" plus an IOException without a
            // message give "x\nIOException\n". Because the IOException is not a UtilityException,
            // the notification is shown unless the flow is stopped.
            if (!flowExecutionContext.getExceptions().isEmpty()) {
                if (LOG.isLoggable(Level.WARNING)) {
                    LOG.log(Level.WARNING, LogFormat.flowToString(this) + " Flow ends execution due to errors");
                }

                StringBuilder errorString = new StringBuilder(256);
                boolean onlyUtilityErrors = true;
                for (final Object o : flowExecutionContext.getExceptions()) {
                    Throwable exception = (Throwable) o;
                    if (exception.getMessage() != null) {
                        errorString.append(exception.getMessage()).append('\n');
                    } else {
                        errorString.append(exception.getClass().getSimpleName()).append('\n');
                    }
                    if (LOG.isLoggable(Level.WARNING)) {
                        LOG.log(Level.WARNING, LogFormat.flowToString(this) + " Error:", exception);
                    }
                    if (!(exception instanceof UtilityException)) {
                        onlyUtilityErrors = false;
                    }
                }
                if (!onlyUtilityErrors && !isStopped()) {
                    service.showFlowNotification(
                            service.getString(R.string.flow_ended_with_an_error_title, getDisplayText()),
                            service.getResources().getString(R.string.flow_ended_with_an_error_message, errorString.toString()),
                            this, -1);
                }
            }

            if (LOG.isLoggable(Level.INFO)) {
                LOG.log(Level.INFO, LogFormat.flowToString(this) + " Flow ended.");
            }

            // Flows and variables are saved only on this normal or error ending. The emergency and
            // stop path in continueExecution does not save them.
            service.saveFlows(false, false);
            service.saveVariables();

            executions.remove(flowExecutionContext);
            flowExecutionContext.releaseWakeLock();
        }
    }

    /**
     * Keeps a sliding one-minute window of calls and returns whether this run must stop. For
     * example, with a limit of 3 and 2 recent entries, this call makes 3 and trips the limit. It
     * disables the flow, wakes the screen and notifies the user, then returns true. The next call
     * within the minute makes 4 and returns true without notifying again.
     */
    public boolean checkEmergencyStop(@NotNull final ActionManagerService service) {
        // emergency stop if count is reached within the last minute
        synchronized (executionTimestamps) {
            final long now = System.currentTimeMillis();

            // remove all executions from the list which are older than one minute
            for (Iterator iterator = executionTimestamps.iterator(); iterator.hasNext(); ) {
                Long executionTimestamp = (Long) iterator.next();
                if (executionTimestamp < now - 60 * 1000L) {
                    iterator.remove();
                } else {
                    break; // as the executions are ordered according to date inside the executionTimestamps list
                }
            }

            final int oldSize = executionTimestamps.size();
            executionTimestamps.add(Long.valueOf(now));
            final int newSize = executionTimestamps.size();

            // Comparing the old and new sizes makes the disabling and notification happen only on
            // the single call that reaches the limit. Later calls above the limit fall through to
            // the plain size test.
            if (oldSize < service.getEmergencyStopCount() && newSize >= service.getEmergencyStopCount()) {
                if (LOG.isLoggable(Level.FINE)) {
                    LOG.log(Level.FINE, LogFormat.flowToString(this) + " Execution timestamps = " + executionTimestamps);
                }
                if(LOG.isLoggable(Level.WARNING)) {
                    LOG.log(Level.WARNING, LogFormat.flowToString(this) + " Emergency stop count reached, disabling flow and current flow execution");
                }
                service.setFlowEnabled(this, false);

                final PowerManager pm = (PowerManager) service.getSystemService(Context.POWER_SERVICE);
                final String tag = LogFormat.flowToString(this) + " IOE";
                // The wake lock combines a full wake level with ACQUIRE_CAUSES_WAKEUP and is held
                // for 5000 ms, so the device turns on while the emergency notification is posted.
                final WakeLockTracker wakeLockTracker = new WakeLockTracker(service, pm.newWakeLock(PowerManager.FULL_WAKE_LOCK
                        | PowerManager.ACQUIRE_CAUSES_WAKEUP, tag), tag);
                wakeLockTracker.acquire(5000L);

                service.showFlowNotification(
                        service.getString(R.string.emergency_stop_title),
                        service.getString(R.string.emergency_stop_message, getDisplayText()),
                        this,
                        -1);
                return true;
            } else {
                return newSize > service.getEmergencyStopCount();
            }
        }
    }

    /**
     * Writes scalar fields first, then every reachable node, then every connection. Nodes get ids
     * "t1", "t2", ... in collectElements order, so the start container is always t1. For a graph
     * start → A → C, this gives triggercontainer t1, actioncontainer t2, conditioncontainer t3,
     * and connections t1→t2 and t2→t3.
     */
    @Override
    public void writeXml(final ActionManagerService service, @NotNull final XmlSerializer xmlSerializer) throws IOException {
        xmlSerializer.startTag("", "name").text(name).endTag("", "name");
        if (group != null) {
            xmlSerializer.startTag("", "group").text(group).endTag("", "group");
        }
        xmlSerializer.startTag("", "enabled").text(String.valueOf(enabled)).endTag("", "enabled");
        xmlSerializer.startTag("", "lastExecutionStartTime").text(String.valueOf(lastExecutionStartTime)).endTag("", "lastExecutionStartTime");
        xmlSerializer.startTag("", "lastExecutionEndTime").text(String.valueOf(lastExecutionEndTime)).endTag("", "lastExecutionEndTime");

        ArrayList elements = new ArrayList();
        collectElements(elements);

        // An identity map keys nodes by reference. Two distinct nodes get separate ids even if
        // their equals would treat them as the same.
        final IdentityHashMap elementToId = new IdentityHashMap();
        int i = 1;
        for (final Object element1 : elements) {
            Node element = (Node) element1;
            final String id = "t" + i++;
            elementToId.put(element, id);
            if (element instanceof CompositeNode) {
                CompositeNode triggerContainer = (CompositeNode) element;
                xmlSerializer.startTag("", "triggercontainer");
                xmlSerializer.attribute("", "id", id);
                // Positions are stored as the bounds' center, which readXml restores with
                // centerAt.
                xmlSerializer.attribute("", "x", String.valueOf(triggerContainer.getBounds().centerX()));
                xmlSerializer.attribute("", "y", String.valueOf(triggerContainer.getBounds().centerY()));
                for (final Object item : triggerContainer.getItems()) {
                    Trigger trigger = (Trigger) item;
                    // Triggers, conditions and actions are stored only by display text. readXml
                    // resolves them by that name through the service, so renaming one without
                    // updating references breaks the lookup.
                    xmlSerializer.startTag("", "trigger").text(trigger.getDisplayText()).endTag("", "trigger");
                }
                xmlSerializer.endTag("", "triggercontainer");
            } else if (element instanceof ConditionNode) {
                ConditionNode triggerContainer = (ConditionNode) element;
                xmlSerializer.startTag("", "conditioncontainer");
                xmlSerializer.attribute("", "id", id);
                xmlSerializer.attribute("", "x", String.valueOf(triggerContainer.getBounds().centerX()));
                xmlSerializer.attribute("", "y", String.valueOf(triggerContainer.getBounds().centerY()));
                xmlSerializer.text(triggerContainer.getCondition().getDisplayText());
                xmlSerializer.endTag("", "conditioncontainer");
            } else if (element instanceof ActionNode) {
                ActionNode triggerContainer = (ActionNode) element;
                xmlSerializer.startTag("", "actioncontainer");
                xmlSerializer.attribute("", "id", id);
                xmlSerializer.attribute("", "x", String.valueOf(triggerContainer.getBounds().centerX()));
                xmlSerializer.attribute("", "y", String.valueOf(triggerContainer.getBounds().centerY()));
                xmlSerializer.text(triggerContainer.getAction().getDisplayText());
                xmlSerializer.endTag("", "actioncontainer");
            }
        }

        // Connections are written after all nodes. readXml can then resolve both ids when a
        // connection element closes.
        for (final Object element2 : elements) {
            Node element = (Node) element2;
            ArrayList links = element.getLinks();
            final String fromId = (String) elementToId.get(element);
            for (final Object link1 : links) {
                Connection link = (Connection) link1;
                String toId = (String) elementToId.get(link.getTarget());
                xmlSerializer.startTag("", "connection");
                xmlSerializer.attribute("", "from", fromId);
                xmlSerializer.attribute("", "to", toId);
                xmlSerializer.attribute("", "type", link.getKind().name());
                xmlSerializer.attribute("", "sourcePosition", link.getFromSide().name());
                xmlSerializer.attribute("", "targetPosition", link.getToSide().name());
                xmlSerializer.endTag("", "connection");
            }
        }
    }

    /**
     * Depth-first walk from the start container that lists each reachable node once. For example,
     * if start links to A and B and A links to B, the order is start, A, B, because B is reached
     * through A first.
     */
    private void collectElements(@NotNull ArrayList elements) {
        elements.add(startContainer);
        collectElementsRecursive(elements, startContainer.getLinks());
    }

    private void collectElementsRecursive(@NotNull ArrayList elements, @NotNull ArrayList links) {
        final int size = links.size();
        for (int i = 0; i < size; i++) {
            Connection connection = (Connection) links.get(i);
            // The contains check uses equals and scans the list. It stops cycles and shared
            // targets from being visited again, at quadratic cost in node count.
            if (!elements.contains(connection.getTarget())) {
                elements.add(connection.getTarget());
                collectElementsRecursive(elements, connection.getTarget().getLinks());
            }
        }
    }

    /**
     * Replaces the graph with the one described by the parser. The caller must already have
     * consumed the flow start tag: the stack starts with "flow", and the loop ends when the
     * matching end tag empties it. Nodes must appear before connections that reference them. A
     * missing x or y attribute makes Float.parseFloat throw, and an unknown type or position name
     * makes valueOf throw.
     */
    @Override
    public void readXml(@NotNull final ActionManagerService service, @NotNull final XmlPullParser xmlPullParser, @NotNull ImportState importState)
            throws IOException, XmlPullParserException {
        startContainer = new CompositeNode(this);

        final Stack path = new Stack();
        path.push("flow");

        // Cleared on every start tag and appended on text events. At a leaf's end tag it holds
        // exactly that element's text.
        StringBuilder curText = new StringBuilder(100);
        final HashMap idToNode = new HashMap();

        // x, y and id are captured at a container's start tag and used at its end tag, once the
        // name text is known. They are then reset for the next container.
        float x = 0F;
        float y = 0F;
        String id = null;
        String from = null;
        String to = null;
        ConnectionType kind = null;
        Direction position = null;
        Direction toPosition = null;

        while (true) {
            final int eventType = xmlPullParser.next();
            if (eventType == XmlPullParser.END_DOCUMENT) {
                break;
            } else if (eventType == XmlPullParser.START_TAG) {
                path.push(xmlPullParser.getName());
                curText.setLength(0);
                if (pathMatches(TRIGGER_CONTAINER_PATH, path)) {
                    x = Float.parseFloat(xmlPullParser.getAttributeValue("", "x"));
                    y = Float.parseFloat(xmlPullParser.getAttributeValue("", "y"));
                    id = xmlPullParser.getAttributeValue("", "id");
                } else if (pathMatches(CONDITION_CONTAINER_PATH, path)) {
                    x = Float.parseFloat(xmlPullParser.getAttributeValue("", "x"));
                    y = Float.parseFloat(xmlPullParser.getAttributeValue("", "y"));
                    id = xmlPullParser.getAttributeValue("", "id");
                } else if (pathMatches(ACTION_CONTAINER_PATH, path)) {
                    x = Float.parseFloat(xmlPullParser.getAttributeValue("", "x"));
                    y = Float.parseFloat(xmlPullParser.getAttributeValue("", "y"));
                    id = xmlPullParser.getAttributeValue("", "id");
                } else if (pathMatches(CONNECTION_PATH, path)) {
                    from = xmlPullParser.getAttributeValue("", "from");
                    to = xmlPullParser.getAttributeValue("", "to");
                    kind = ConnectionType.valueOf(xmlPullParser.getAttributeValue("", "type"));
                    position = Direction.valueOf(xmlPullParser.getAttributeValue("", "sourcePosition"));
                    toPosition = Direction.valueOf(xmlPullParser.getAttributeValue("", "targetPosition"));
                }
            } else if (eventType == XmlPullParser.END_TAG) {
                if (pathMatches(NAME_PATH, path)) {
                    name = curText.toString();
                } else if (pathMatches(GROUP_PATH, path)) {
                    group = curText.toString();
                } else if (pathMatches(ENABLED_PATH, path)) {
                    enabled = Boolean.parseBoolean(curText.toString());
                } else if (pathMatches(LAST_EXECUTION_START_PATH, path)) {
                    // The end time is set equal to the start time; the stored end time is not read
                    // back.
                    lastExecutionStartTime = Long.parseLong(curText.toString());
                    lastExecutionEndTime = lastExecutionStartTime;
                } else if (pathMatches(TRIGGER_CONTAINER_PATH, path)) {
                    startContainer.centerAt(x, y);
                    idToNode.put(id, startContainer);
                    x = 0F;
                    y = 0F;
                    id = null;
                } else if (pathMatches(TRIGGER_PATH, path)) {
                    // An unknown trigger name is dropped. Unknown conditions and actions below are
                    // replaced by the service's special condition or action so the node and its
                    // connections survive. Warnings are logged only outside import mode.
                    Trigger trigger = service.getTrigger(curText.toString());
                    if (trigger != null) {
                        startContainer.addItem(trigger);
                    } else {
                        if (!importState.isImportMode()) {
                            if (LOG.isLoggable(Level.WARNING)) {
                                LOG.log(Level.WARNING, "Trigger named '" + curText + "' could not be found.");
                            }
                        }
                    }
                } else if (pathMatches(CONDITION_CONTAINER_PATH, path)) {
                    Condition condition = service.getCondition(curText.toString());
                    if (condition == null) {
                        condition = service.getSpecialCondition();
                        if (!importState.isImportMode()) {
                            if (LOG.isLoggable(Level.WARNING)) {
                                LOG.log(Level.WARNING, "Condition named '" + curText + "' could not be found.");
                            }
                        }
                    }
                    final ConditionNode container = new ConditionNode(this, condition);
                    container.centerAt(x, y);
                    idToNode.put(id, container);
                    x = 0F;
                    y = 0F;
                    id = null;
                } else if (pathMatches(ACTION_CONTAINER_PATH, path)) {
                    Action action = service.getAction(curText.toString());
                    if (action == null) {
                        action = service.getSpecialAction();
                        if (!importState.isImportMode()) {
                            if (LOG.isLoggable(Level.WARNING)) {
                                LOG.log(Level.WARNING, "Action named '" + curText + "' could not be found.");
                            }
                        }
                    }
                    final ActionNode container = new ActionNode(this, action);
                    container.centerAt(x, y);
                    idToNode.put(id, container);
                    x = 0F;
                    y = 0F;
                    id = null;
                } else if (pathMatches(CONNECTION_PATH, path)) {
                    // Both ids are resolved from the nodes built so far. A connection to an id not
                    // yet defined yields a null node.
                    final Node fromNode = (Node) idToNode.get(from);
                    final Node toNode = (Node) idToNode.get(to);
                    fromNode.addLink(new Connection(toNode, kind, position, toPosition));
                    from = null;
                    to = null;
                    kind = null;
                    toPosition = null;
                    position = null;
                }
                // Elements that match no path are still pushed and popped, so unknown tags are
                // skipped without affecting the stack depth.
                path.pop();
                if (path.isEmpty()) {
                    break;
                }
            } else if (eventType == XmlPullParser.TEXT) {
                curText.append(xmlPullParser.getText());
            }
        }
    }

    /**
     * Matches only when the stack has the same depth as the path and every level is equal.
     * Checking starts at the deepest level, where paths usually differ. For example, the stack
     * [flow, trigger] fails TRIGGER_PATH on length alone.
     */
    private static boolean pathMatches(@NotNull String[] otherPath, @NotNull Stack myPath) {
        if (otherPath.length == myPath.size()) {
            for(int i = otherPath.length-1; i>=0;i--) {
                if(!myPath.elementAt(i).equals(otherPath[i])) {
                    return false;
                }
            }
            return true;
        }

        return false;
    }

    /**
     * The new trigger is added only if the old one was actually in the start container. The return
     * value tells the caller whether anything changed.
     */
    public boolean replaceTrigger(@NotNull Trigger oldTrigger, @NotNull Trigger newTrigger) {
        boolean removed = startContainer.removeItem(oldTrigger);
        if (removed) {
            startContainer.addItem(newTrigger);
        }
        return removed;
    }

    public boolean removeTrigger(@NotNull Trigger trigger) {
        return startContainer.removeItem(trigger);
    }

    @NotNull
    public HashSet getConditionContainers(@NotNull Condition condition) {
        HashSet result = new HashSet();
        ArrayList dependingElements = new ArrayList();
        collectElements(dependingElements);
        for (final Object dependingElement : dependingElements) {
            Node element = (Node) dependingElement;
            if (element instanceof ConditionNode) {
                ConditionNode conditionNode = (ConditionNode) element;
                if (conditionNode.getCondition() == condition) {
                    result.add(conditionNode);
                }
            }
        }
        return result;
    }

    /**
     * Every reachable node holding this exact condition instance is switched to the new one. The
     * method returns true if at least one node changed.
     */
    public boolean replaceCondition(Condition oldCondition, @NotNull Condition newCondition) {
        ArrayList dependingElements = new ArrayList();
        collectElements(dependingElements);
        boolean changed = false;
        for (final Object dependingElement : dependingElements) {
            Node element = (Node) dependingElement;
            if (element instanceof ConditionNode) {
                ConditionNode conditionElement = (ConditionNode) element;
                if (conditionElement.getCondition() == oldCondition) {
                    conditionElement.setCondition(newCondition);
                    changed = true;
                }
            }
        }
        return changed;
    }

    @NotNull
    public HashSet getActionContainers(@NotNull Action action) {
        HashSet result = new HashSet();
        ArrayList dependingElements = new ArrayList();
        collectElements(dependingElements);
        for (final Object dependingElement : dependingElements) {
            Node element = (Node) dependingElement;
            if (element instanceof ActionNode) {
                ActionNode actionNode = (ActionNode) element;
                if (actionNode.getAction() == action) {
                    result.add(actionNode);
                }
            }
        }
        return result;
    }

    /**
     * Works like replaceCondition, comparing Action references and covering every reachable action
     * node.
     */
    public boolean replaceAction(Action oldAction, @NotNull Action newAction) {
        ArrayList dependingElements = new ArrayList();
        collectElements(dependingElements);
        boolean changed = false;
        for (final Object dependingElement : dependingElements) {
            Node element = (Node) dependingElement;
            if (element instanceof ActionNode) {
                ActionNode actionElement = (ActionNode) element;
                if (actionElement.getAction() == oldAction) {
                    actionElement.setAction(newAction);
                    changed = true;
                }
            }
        }
        return changed;
    }

    public long getLastExecutionStartTime() {
        return lastExecutionStartTime;
    }

    public long getLastExecutionEndTime() {
        return lastExecutionEndTime;
    }

    @Override
    public String toString() {
        return name;
    }

    /**
     * Joins the highlighted display texts of reachable condition nodes, skipping
     * DoNothingCondition. A condition used by two nodes appears twice. The trailing ", " is
     * removed at the end, so "A, B, " becomes "A, B"; with no names the result is "".
     */
    public String getConditionNames() {
        ArrayList dependingElements = new ArrayList();
        collectElements(dependingElements);
        StringBuilder result = new StringBuilder(50);
        for (final Object dependingElement : dependingElements) {
            Node element = (Node) dependingElement;
            if (element instanceof ConditionNode) {
                ConditionNode conditionNode = (ConditionNode) element;
                if (!(conditionNode.getCondition() instanceof DoNothingCondition)) {
                    result.append(FormatUtils.highlight(conditionNode.getCondition().getDisplayText(), true)).append(", ");
                }
            }
        }
        if (result.length() > 0) {
            result.delete(result.length() - 2, result.length());
            return result.toString();
        } else {
            return "";
        }
    }

    @NotNull
    public HashSet getConditionsUsed() {
        ArrayList dependingElements = new ArrayList();
        collectElements(dependingElements);
        HashSet result = new HashSet();
        for (final Object dependingElement : dependingElements) {
            Node element = (Node) dependingElement;
            if (element instanceof ConditionNode) {
                ConditionNode conditionNode = (ConditionNode) element;
                result.add(conditionNode.getCondition());
            }
        }
        return result;
    }

    @NotNull
    public HashSet getActionsUsed() {
        ArrayList dependingElements = new ArrayList();
        collectElements(dependingElements);
        HashSet result = new HashSet();
        for (final Object dependingElement : dependingElements) {
            Node element = (Node) dependingElement;
            if (element instanceof ActionNode) {
                ActionNode actionNode = (ActionNode) element;
                result.add(actionNode.getAction());
            }
        }
        return result;
    }

    /**
     * Same construction as getConditionNames, for action nodes, skipping DoNothingAction.
     */
    public String getActionNames() {
        ArrayList dependingElements = new ArrayList();
        collectElements(dependingElements);
        StringBuilder result = new StringBuilder(50);
        for (final Object dependingElement : dependingElements) {
            Node element = (Node) dependingElement;
            if (element instanceof ActionNode) {
                ActionNode actionNode = (ActionNode) element;
                if (!(actionNode.getAction() instanceof DoNothingAction)) {
                    result.append(FormatUtils.highlight(actionNode.getAction().getDisplayText(), true)).append(", ");
                }
            }
        }
        if (result.length() > 0) {
            result.delete(result.length() - 2, result.length());
            return result.toString();
        } else {
            return "";
        }
    }

    /**
     * True while a run is in progress, meaning start is later than end, or if the last run ended
     * within interval milliseconds. For example, an end 30 000 ms ago with an interval of 60 000
     * gives true.
     */
    public boolean isRecentlyExecuted(long interval) {
        return getLastExecutionStartTime() > getLastExecutionEndTime() || getLastExecutionEndTime() > System.currentTimeMillis() - interval;
    }
}
