/*
 * Writes the service's triggers, conditions, actions and flows into an XML document rooted at a
 * data element, and reads such documents back into the service. Export writes all component
 * sections before the flows. Import walks the file with a pull parser and hands each trigger,
 * condition, action or flow start tag to a parse method chosen by tag name. One ImportState per
 * run carries the mode and collects imported, duplicate and unresolved names. A full load demands
 * an empty service and throws on unknown types, while a flow import skips unknown types and
 * disables the new flows.
 */
package ch.talnofen.pgam.androidautomagic.persistence;

import android.util.Xml;

import ch.talnofen.pgam.androidautomagic.action.Action;
import ch.talnofen.pgam.androidautomagic.action.DoNothingAction;
import ch.talnofen.pgam.androidautomagic.condition.Condition;
import ch.talnofen.pgam.androidautomagic.condition.DoNothingCondition;
import ch.talnofen.pgam.androidautomagic.flow.Flow;
import ch.talnofen.pgam.androidautomagic.service.ActionManagerService;
import ch.talnofen.pgam.androidautomagic.service.ComponentRegistry;
import ch.talnofen.pgam.androidautomagic.trigger.Trigger;
import ch.talnofen.pgam.androidautomagic.util.AppException;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.HashSet;
import java.util.Set;
import java.util.Stack;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class AutomationXml {

    @NonNls
    @NotNull
    private static final Logger LOG = Logger.getLogger(AutomationXml.class.getName());

    /**
     * All members are static, so the private constructor keeps the class from being instantiated.
     */
    private AutomationXml() {
    }

    /**
     * Writes every item the service holds in four sections: triggers, then conditions, then
     * actions, then flows. Because flows come last, reading the file in order adds every component
     * to the service before any flow's readXml runs. The serializer is flushed, but this method
     * does not close the stream.
     */
    public static void exportAll(final @NotNull ActionManagerService actionManagerService, final OutputStream outputStream) throws IOException {
        final XmlSerializer xmlSerializer = Xml.newSerializer();
        // Turns on the standard XmlPull indent-output feature, so nested tags are written
        // indented.
        xmlSerializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
        xmlSerializer.setOutput(outputStream, "UTF-8");
        // Writes the XML declaration with encoding UTF-8 and standalone set to yes.
        xmlSerializer.startDocument("UTF-8", true);
        xmlSerializer.startTag("", "data");

        // On import this version is only logged; neither import path branches on it.
        xmlSerializer.attribute("", "version", "1.12.0");

        for (Trigger trigger : actionManagerService.getTriggers().values()) {
            writeTrigger(actionManagerService, xmlSerializer, trigger);
        }

        for (Condition condition : actionManagerService.getConditions().values()) {
            writeCondition(actionManagerService, xmlSerializer, condition);
        }

        for (Action action : actionManagerService.getActions().values()) {
            writeAction(actionManagerService, xmlSerializer, action);
        }

        for (Flow flow : actionManagerService.getFlows().values()) {
            writeFlow(actionManagerService, xmlSerializer, flow);
        }

        xmlSerializer.endTag("", "data");
        xmlSerializer.endDocument();
        xmlSerializer.flush();
    }

    /**
     * Writes only the given flows plus the components they use. Those components are first
     * gathered into hash sets, so a trigger, condition or action shared by several flows is
     * written once, as judged by its equals and hashCode. The section order matches exportAll, but
     * the order within each component section follows HashSet iteration and is not fixed.
     */
    public static void exportFlows(final @NotNull ActionManagerService actionManagerService, final OutputStream outputStream, final Set<Flow> flowsToExport) throws IOException {
        final XmlSerializer xmlSerializer = Xml.newSerializer();
        xmlSerializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
        xmlSerializer.setOutput(outputStream, "UTF-8");
        xmlSerializer.startDocument("UTF-8", true);
        xmlSerializer.startTag("", "data");

        xmlSerializer.attribute("", "version", "1.12.0");

        HashSet<Trigger> triggers = new HashSet<Trigger>();
        HashSet<Condition> conditions = new HashSet<Condition>();
        HashSet<Action> actions = new HashSet<Action>();

        for (Flow flow: flowsToExport) {
            // The start container's items are its triggers, so they fill the trigger
            // section of the export.
            triggers.addAll(flow.getStartContainer().getItems());
            // The conditions and actions each flow reports as used are merged here across all the
            // flows being exported.
            conditions.addAll(flow.getConditionsUsed());
            actions.addAll(flow.getActionsUsed());
        }

        for (Trigger trigger : triggers) {
            writeTrigger(actionManagerService, xmlSerializer, trigger);
        }

        for (Condition condition : conditions) {
            writeCondition(actionManagerService, xmlSerializer, condition);
        }

        for (Action action : actions) {
            writeAction(actionManagerService, xmlSerializer, action);
        }

        // Flows are written in the iteration order of the given set, after every component they
        // use.
        for (Flow flow : flowsToExport) {
            writeFlow(actionManagerService, xmlSerializer, flow);
        }

        xmlSerializer.endTag("", "data");
        xmlSerializer.endDocument();
        xmlSerializer.flush();
    }

    /**
     * Loads a whole saved document into a service that must hold no triggers, conditions, actions
     * or flows; otherwise AppException is thrown before anything is parsed. The special action and
     * condition are added first, then each element is parsed in file order, and finally each
     * active trigger is started. An unknown type aborts the load with AppException, and nothing
     * added up to that point is removed. When disableDataSaved is true, every loaded flow is
     * disabled.
     */
    public static void importAll(final @NotNull ActionManagerService actionManagerService, final InputStream inputStream, final boolean disableDataSaved) throws IOException,
            IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException, XmlPullParserException {
        if (LOG.isLoggable(Level.INFO)) {
            LOG.log(Level.INFO, "1.12.0 Loading data");
        }

        final XmlPullParser parser = Xml.newPullParser();
        // Wraps the stream in an 8192-byte buffer and decodes it as UTF-8, the encoding both
        // export methods write.
        parser.setInput(new BufferedInputStream(inputStream, 8192), "UTF-8");

        if (!actionManagerService.getTriggers().isEmpty()) {
            throw new AppException("there are already triggers defined");
        }

        if (!actionManagerService.getConditions().isEmpty()) {
            throw new AppException("there are already conditions defined");
        }

        if (!actionManagerService.getActions().isEmpty()) {
            throw new AppException("there are already actions defined");
        }

        if (!actionManagerService.getFlows().isEmpty()) {
            throw new AppException("there are already flows defined");
        }

        // Puts the special action and condition into the service before any item from the file is
        // parsed.
        actionManagerService.addAction(actionManagerService.getSpecialAction());
        actionManagerService.addCondition(actionManagerService.getSpecialCondition());

        // nextTag moves onto the root start tag, whose version attribute is read next. The loop
        // below starts inside the root, so the root tag itself is never dispatched.
        parser.nextTag();

        String version = parser.getAttributeValue("", "version");

        if (LOG.isLoggable(Level.INFO)) {
            LOG.log(Level.INFO, "XML version = " + version);
        }

        ImportState importState = new ImportState();
        // Import mode off means unknown types throw.
        importState.setImportMode(false);

        // Runs until END_DOCUMENT. Start tags other than trigger, condition, action and flow, and
        // all other events, are passed over. Each parse method is entered with the parser on its
        // element's start tag.
        while (true) {
            final int event = parser.next();
            boolean done = false;

            switch (event) {
                case XmlPullParser.START_TAG:
                    final String tag = parser.getName();

                    if ("trigger".equals(tag)) {
                        parseTrigger(actionManagerService, parser, importState);
                    } else if ("condition".equals(tag)) {
                        parseCondition(actionManagerService, parser, importState);
                    } else if ("action".equals(tag)) {
                        parseAction(actionManagerService, parser, importState);
                    } else if ("flow".equals(tag)) {
                        parseFlow(actionManagerService, parser, importState, disableDataSaved);
                    }

                    break;

                case XmlPullParser.END_DOCUMENT:
                    done = true;
                    break;
            }

            if (done) {
                break;
            }
        }

        // Triggers are started only after the whole file is read, so onStart runs once every flow
        // has been added; inactive triggers are not started.
        for (Trigger trigger : actionManagerService.getTriggers().values()) {
            if (trigger.isActive()) {
                trigger.onStart(actionManagerService);
            }
        }
    }

    /**
     * Merges flows from a file into a service that may already hold data. Import mode makes
     * unknown types go into the result's unresolved lists instead of throwing, and makes parseFlow
     * disable every flow it builds. Unlike importAll, no special items are added and no trigger is
     * started. The returned object is the result the ImportState filled, with imported, duplicate
     * and unresolved names for each kind.
     */
    public static FlowImportResult importFlows(final @NotNull ActionManagerService actionManagerService, final InputStream inputStream) throws IOException,
            IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException, XmlPullParserException {
        if (LOG.isLoggable(Level.INFO)) {
            LOG.log(Level.INFO, "1.12.0 Importing flows");
        }

        final XmlPullParser parser = Xml.newPullParser();
        parser.setInput(new BufferedInputStream(inputStream, 8192), "UTF-8");

        parser.nextTag();

        String version = parser.getAttributeValue("", "version");

        if (LOG.isLoggable(Level.INFO)) {
            LOG.log(Level.INFO, "XML version = " + version);
        }

        ImportState importState = new ImportState();
        importState.setImportMode(true);

        while (true) {
            final int event = parser.next();
            boolean done = false;

            switch (event) {
                case XmlPullParser.START_TAG:
                    final String tag = parser.getName();

                    if ("trigger".equals(tag)) {
                        parseTrigger(actionManagerService, parser, importState);
                    } else if ("condition".equals(tag)) {
                        parseCondition(actionManagerService, parser, importState);
                    } else if ("action".equals(tag)) {
                        parseAction(actionManagerService, parser, importState);
                    } else if ("flow".equals(tag)) {
                        // False is passed here because import mode on its own already disables
                        // each flow in parseFlow.
                        parseFlow(actionManagerService, parser, importState, false);
                    }

                    break;

                case XmlPullParser.END_DOCUMENT:
                    done = true;
                    break;
            }

            if (done) {
                break;
            }
        }

        return importState.getResult();
    }

    /**
     * Writes one trigger element whose type attribute is the registry key for the trigger's
     * runtime class. parseTrigger looks up that same key to find the class again. The trigger
     * writes its own content between the tags; the condition and action writers below follow the
     * same shape with their own key maps.
     */
    private static void writeTrigger(final ActionManagerService actionManagerService, final @NotNull XmlSerializer xmlSerializer, final @NotNull Trigger trigger) throws IOException {
        xmlSerializer.startTag("", "trigger");
        xmlSerializer.attribute("", "type", ComponentRegistry.instance.getTriggerKeysByClass().get(trigger.getClass()));
        trigger.writeXml(actionManagerService, xmlSerializer);
        xmlSerializer.endTag("", "trigger");
    }

    private static void writeCondition(final ActionManagerService actionManagerService, final @NotNull XmlSerializer xmlSerializer, final @NotNull Condition condition)
        throws IOException {
        xmlSerializer.startTag("", "condition");
        xmlSerializer.attribute("", "type", ComponentRegistry.instance.getConditionKeysByClass().get(condition.getClass()));
        condition.writeXml(actionManagerService, xmlSerializer);
        xmlSerializer.endTag("", "condition");
    }

    private static void writeAction(final ActionManagerService actionManagerService, final @NotNull XmlSerializer xmlSerializer, final @NotNull Action action) throws IOException {
        xmlSerializer.startTag("", "action");
        xmlSerializer.attribute("", "type", ComponentRegistry.instance.getActionKeysByClass().get(action.getClass()));
        action.writeXml(actionManagerService, xmlSerializer);
        xmlSerializer.endTag("", "action");
    }

    /**
     * Flows carry the fixed type "flow"; parseFlow never reads it and always builds a plain Flow.
     */
    private static void writeFlow(ActionManagerService actionManagerService, final @NotNull XmlSerializer xmlSerializer, final @NotNull Flow flow) throws IOException {
        xmlSerializer.startTag("", "flow");
        xmlSerializer.attribute("", "type", "flow");
        flow.writeXml(actionManagerService, xmlSerializer);
        xmlSerializer.endTag("", "flow");
    }

    /**
     * Reads one trigger element in five steps: rename old keys, resolve the class through the
     * registry, build the trigger, let it read its own content, then add it or list it as a
     * duplicate. Example: type "proximity" becomes "proximity_sensor" before the lookup. In import
     * mode an unknown key is recorded and skipped; otherwise it throws.
     */
    private static void parseTrigger(final @NotNull ActionManagerService actionManagerService, final @NotNull XmlPullParser parser, final ImportState importState) throws IOException,
            IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException, XmlPullParserException {
        String type = parser.getAttributeValue("", "type");

        // Mapping old type keys to their current names

        if (type.equals("device_storage_low_okay")) {
            type = "device_storage_space_low_okay";
        }

        // These are independent ifs, but no new key equals another rename's old key, so at most
        // one rename applies.
        if (type.equals("proximity")) {
            type = "proximity_sensor";
        }

        if (type.equals("notification_status_bar")) {
            type = "notification_status_bar_selected";
        }

        @SuppressWarnings("unchecked")
        final Class<Trigger> clazz = (Class<Trigger>) ComponentRegistry.instance.getTriggerClassesByKey().get(type);

        if (clazz == null && importState.isImportMode()) {
            importState.getResult().getUnresolvedTriggerNames().add(type);
            // Consumes the whole unknown element up to its end tag, so a child tag named trigger,
            // action and so on inside it is not dispatched by the main loop.
            skipElement(parser, "trigger");
        } else if (clazz == null) {
            throw new AppException("Unknown type '" + type + "' encountered while parsing.");
        } else {
            // The class needs a public no-argument constructor; otherwise getConstructor throws
            // NoSuchMethodException, which both import methods pass on to their caller.
            final Trigger trigger = clazz.getConstructor().newInstance();
            trigger.readXml(actionManagerService, parser, importState);

            // A trigger whose name the service already holds is skipped, on a full load as on an
            // import, so a duplicate name in the file does not abort the load.
            if (actionManagerService.canAddTrigger(trigger)) {
                actionManagerService.addTrigger(trigger);
                importState.getResult().getImportedTriggerNames().add(trigger.getDisplayText());
            } else {
                importState.getResult().getDuplicateTriggerNames().add(trigger.getDisplayText());
            }
        }
    }

    private static void parseCondition(final @NotNull ActionManagerService actionManagerService, final @NotNull XmlPullParser parser, final ImportState importState) throws IOException,
            IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException, XmlPullParserException {
        String type = parser.getAttributeValue("", "type");

        // Alte IDs auf die neuen mappen

        if (type.equals("device_storage_low")) {
            type = "device_storage_space_low";
        } else if (type.equals("screen_orientation_portrait")) {
            type = "screen_orientation";
        } else if (type.equals("proximity_near")) {
            type = "proximity_sensor";
        }

        @SuppressWarnings("unchecked")
        final Class<Condition> clazz = (Class<Condition>) ComponentRegistry.instance.getConditionClassesByKey().get(type);

        // As in parseTrigger, the key is looked up only after the else-if renames, so exactly one
        // rename can apply, for example "proximity_near" becoming "proximity_sensor".
        if (clazz == null && importState.isImportMode()) {
            importState.getResult().getUnresolvedConditionNames().add(type);
            skipElement(parser, "condition");
        } else if (clazz == null) {
            throw new AppException("Unknown type '" + type + "' encountered while parsing.");
        } else {
            final Condition condition = clazz.getConstructor().newInstance();
            condition.readXml(actionManagerService, parser, importState);

            // A DoNothingCondition is still read, so the parser moves past its content, but it is
            // never added to the service or listed in the result.
            if (!(condition instanceof DoNothingCondition)) {
                if (actionManagerService.canAddCondition(condition)) {
                    actionManagerService.addCondition(condition);
                    importState.getResult().getImportedConditionNames().add(condition.getDisplayText());
                } else {
                    importState.getResult().getDuplicateConditionNames().add(condition.getDisplayText());
                }
            }
        }
    }

    private static void parseAction(final @NotNull ActionManagerService actionManagerService, final @NotNull XmlPullParser parser, final ImportState importState) throws IOException,
            IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException, XmlPullParserException {
        String type = parser.getAttributeValue("", "type");

        // Mapping old type keys to their current names

        if (type.equals("set_variable_file_list")) {
            type = "init_variable_file_list";
        } else if (type.equals("set_variable_location")) {
            type = "init_variable_location";
        } else if (type.equals("init_variable_compass")) {
            type = "init_variables_device_orientation";
        } else if (type.equals("post_direct_twitter_message")) {
            type = "post_twitter_direct_message";
        } else if (type.equals("send_signal_to_app_process")) {
            type = "kill_app_process";
        }

        @SuppressWarnings("unchecked")
        final Class<Action> clazz = (Class<Action>) ComponentRegistry.instance.getActionClassesByKey().get(type);

        if (clazz == null && importState.isImportMode()) {
            importState.getResult().getUnresolvedActionNames().add(type);
            skipElement(parser, "action");
        } else if (clazz == null) {
            throw new AppException("Unknown type '" + type + "' encountered while parsing.");
        } else {
            final Action action = clazz.getConstructor().newInstance();
            action.readXml(actionManagerService, parser, importState);

            // A DoNothingAction is read past like any other action, but it is never added to the
            // service or listed in the result.
            if (!(action instanceof DoNothingAction)) {
                if (actionManagerService.canAddAction(action)) {
                    actionManagerService.addAction(action);
                    importState.getResult().getImportedActionNames().add(action.getDisplayText());
                } else {
                    importState.getResult().getDuplicateActionNames().add(action.getDisplayText());
                }
            }
        }
    }

    /**
     * Always builds a plain Flow, whatever the element's type attribute says. The flow is disabled
     * before the duplicate check whenever import mode or disableFlow is set, so a flow added
     * through importFlows never starts out enabled.
     */
    private static void parseFlow(final @NotNull ActionManagerService actionManagerService, final @NotNull XmlPullParser parser, final ImportState importState, boolean disableFlow) throws IOException,
            XmlPullParserException {
        final Flow flow = new Flow();
        flow.readXml(actionManagerService, parser, importState);

        if (importState.isImportMode() || disableFlow) {
            flow.setEnabled(false);
        }

        // canAddFlow decides whether the flow goes in. A refused flow is only listed as a
        // duplicate under its display text, and the Flow object is dropped.
        if (actionManagerService.canAddFlow(flow)) {
            actionManagerService.addFlow(flow);
            importState.getResult().getImportedFlowNames().add(flow.getDisplayText());
        } else {
            importState.getResult().getDuplicateFlowNames().add(flow.getDisplayText());
        }
    }

    /**
     * Must be called with the parser on the start tag of the element to skip. The stack is seeded
     * with that element's name; only its depth matters, since names are never compared. Example:
     * for trigger containing a and b, the stack grows to two entries and shrinks back, and the
     * method returns on the trigger's end tag with the stack empty. It also returns at
     * END_DOCUMENT.
     */
    private static void skipElement(final @NotNull XmlPullParser parser, final @NonNls @NotNull String skippedElementName) throws IOException, XmlPullParserException {
        final Stack<String> stack = new Stack<String>();
        stack.push(skippedElementName);

        while (true) {
            switch (parser.next()) {
                case XmlPullParser.START_TAG:
                    final String tag = parser.getName();
                    stack.push(tag);
                    break;

                case XmlPullParser.END_TAG:
                    stack.pop();

                    if (stack.isEmpty()) {
                        return;
                    }

                    break;

                case XmlPullParser.END_DOCUMENT:
                    return;
            }
        }
    }

}
