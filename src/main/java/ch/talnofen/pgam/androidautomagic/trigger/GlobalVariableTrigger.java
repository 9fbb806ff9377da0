/*
 * Fires flows when one named global variable changes. onStart subscribes this object as a listener
 * for that name on the service's global variables, and onStop unsubscribes it. propertyChange
 * hands each change to the main thread, then runs the flows with the previous value exposed. The
 * actionManagerService field is shared by these steps: onStart sets it, onStop clears it, and the
 * posted task reads it. The variable name and two flags are saved and restored as XML elements,
 * and edited through a text field that showTriggerInfo fills and populateView reads back.
 */
package ch.talnofen.pgam.androidautomagic.trigger;

import android.view.View;
import android.text.Editable;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;

import ch.talnofen.pgam.androidautomagic.R;
import ch.talnofen.pgam.androidautomagic.TriggerActivity;
import ch.talnofen.pgam.androidautomagic.execution.ExecutionContext;
import ch.talnofen.pgam.androidautomagic.logging.LogFormat;
import ch.talnofen.pgam.androidautomagic.persistence.ImportState;
import ch.talnofen.pgam.androidautomagic.service.ActionManagerService;
import ch.talnofen.pgam.androidautomagic.service.ActionManagerServiceHolder;
import ch.talnofen.pgam.androidautomagic.util.PlaceholderFormatter;
import ch.talnofen.pgam.androidautomagic.util.SimpleTextWatcher;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class GlobalVariableTrigger extends AbstractTrigger implements PropertyChangeListener {

    @NonNls
    @NotNull
    private static final Logger LOGGER = Logger.getLogger(GlobalVariableTrigger.class.getName());

    @NotNull
    String variableName = "";

    /**
     * Set in onStart and cleared in onStop, so null means the trigger is not registered; the task
     * posted by propertyChange checks it before running.
     */
    ActionManagerService actionManagerService;

    @Override
    @NotNull
    public String getDescription(@NotNull Context context) {
        // The description is the default-name string resource with the current variable name
        // filled in.
        return formatDefaultName(context, variableName);
    }

    @NotNull
    private String formatDefaultName(@NotNull Context context, String variableName) {
        return context.getResources().getString(R.string.trigger_global_variable_default_name, variableName);
    }

    @NotNull
    public String getVariableName() {
        return variableName;
    }

    public void setVariableName(@NotNull String variableName) {
        this.variableName = variableName;
    }

    @Override
    public void onStart(@NotNull final ActionManagerService actionManagerService) {
        this.actionManagerService = actionManagerService;
        actionManagerService.getGlobalVariables().addListener(variableName, this);
        if (LOGGER.isLoggable(Level.FINE)) {
            LOGGER.log(Level.FINE, LogFormat.triggerToString(this) + " registered");
        }
    }

    @Override
    public void onStop(@NotNull final ActionManagerService actionManagerService) {
        // Cleared before the listener is removed so that any task already posted to the main
        // thread finds null and does nothing.
        this.actionManagerService = null;
        actionManagerService.getGlobalVariables().removeListener(variableName, this);
        if (LOGGER.isLoggable(Level.FINE)) {
            LOGGER.log(Level.FINE, LogFormat.triggerToString(this) + " deregistered");
        }
    }
    
    @Override
    public void propertyChange(final PropertyChangeEvent event) {
        // An inactive trigger can still receive events while its listener is registered, so they
        // are dropped here.
        if (!isActive()) {
            if (LOGGER.isLoggable(Level.FINE)) {
                LOGGER.log(Level.FINE, LogFormat.triggerToString(this) + " not enabled -> not processing");
            }
            return;
        }

        if (LOGGER.isLoggable(Level.FINE)) {
            LOGGER.log(Level.FINE, LogFormat.triggerToString(this) + " action matches, executing flows");
        }
        // The change may arrive on any thread, so the flows are run by posting to the main looper.
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() {

            @Override
            public void run() {
                // Read when the task runs rather than when it is posted, since onStop may have run
                // in between.
                final ActionManagerService service = actionManagerService;
                if (service == null) {
                    return;
                }
                // The context takes the service's global variables; for a variable global_counter
                // changing from 3 to 4, the flows see old_global_counter set to 3.
                final ExecutionContext executionContext = new ExecutionContext(service, GlobalVariableTrigger.this,
                        service.getGlobalVariables());
                // the previous value is made available to the flows as old_<variable>
                executionContext.getVariables().set("old_" + variableName, event.getOldValue());
                execute(executionContext, GlobalVariableTrigger.this);
            }
        });
    }

    @Override
    public void writeXml(@NotNull ActionManagerService actionManagerService, @NotNull XmlSerializer serializer) throws IOException {
        // The field enabled is stored under useDefaultName and active under enabled; readXml maps
        // them back the same way, so both methods must change together.
        serializer.startTag("", "useDefaultName").text(String.valueOf(enabled)).endTag("", "useDefaultName");
        serializer.startTag("", "name").text(name).endTag("", "name");
        serializer.startTag("", "enabled").text(String.valueOf(active)).endTag("", "enabled");
        serializer.startTag("", "variable").text(variableName).endTag("", "variable");
    }

    @Override
    public void readXml(@NotNull ActionManagerService actionManagerService, @NotNull XmlPullParser parser, @NotNull ImportState importState) throws IOException, XmlPullParserException {
        String name = null;
        int event;
        // Remembers the most recent start-tag name and gives the following text to the matching
        // field; it returns at the closing trigger tag, or runs to the end of the document if
        // there is none.
        while ((event = parser.next()) != XmlPullParser.END_DOCUMENT) {
            switch (event) {
                case XmlPullParser.START_TAG:
                    name = parser.getName();
                    break;
                case XmlPullParser.END_TAG:
                    if ("trigger".equals(parser.getName())) {
                        return;
                    }
                    // Clearing the name on every end tag stops whitespace text between elements
                    // from overwriting the last field read.
                    name = null;
                    break;
                case XmlPullParser.TEXT:
                    String text = parser.getText();
                    if (name != null) {
                        if ("useDefaultName".equals(name)) {
                            // Boolean.parseBoolean gives true only for "true" in any letter case;
                            // any other text, such as "yes", gives false.
                            enabled = Boolean.parseBoolean(text);
                        } else if ("name".equals(name)) {
                            this.name = text;
                        } else if ("enabled".equals(name)) {
                            active = Boolean.parseBoolean(text);
                        } else if ("variable".equals(name)) {
                            // Text under any other element name is ignored.
                            variableName = text;
                        }
                    }
                    break;
            }
        }
    }

    @Override
    public void showTriggerInfo(@NotNull final TriggerActivity triggerActivity, @NotNull final ViewGroup viewGroup, @Nullable final Trigger baseTrigger) {
        final LayoutInflater layoutInflater = (LayoutInflater) triggerActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.trigger_global_variable, viewGroup);

        final AutoCompleteTextView autoCompleteTextView = (AutoCompleteTextView) viewGroup.findViewById(R.id.global_variable_auto_complete_text_view);

        // When editing a trigger of this type, its variable name is shown; otherwise the field
        // starts with the prefix "global_".
        if (baseTrigger instanceof GlobalVariableTrigger) {
            final GlobalVariableTrigger globalVariableTrigger = (GlobalVariableTrigger) baseTrigger;
            autoCompleteTextView.setText(globalVariableTrigger.getVariableName());
        } else {
            autoCompleteTextView.setText("global_");
        }

        // Puts the cursor at the end so that typing appends, for example at position 7 after
        // "global_".
        autoCompleteTextView.setSelection(autoCompleteTextView.getText().length());

        final ActionManagerServiceHolder actionManagerServiceHolder = ActionManagerServiceHolder.instance;
        final ActionManagerService actionManagerService = actionManagerServiceHolder.getService();

        // Without a running service the field has no suggestions and no dropdown on click, but it
        // still accepts typed names.
        if (actionManagerService != null) {
            autoCompleteTextView.setAdapter(new ArrayAdapter<>(triggerActivity, android.R.layout.simple_dropdown_item_1line,
                    new ArrayList<>(PlaceholderFormatter.getGlobalVariableNames(actionManagerService))));

            autoCompleteTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    autoCompleteTextView.showDropDown();
                }
            });
        }

        // Keeps the activity's default name in step with every edit of the field.
        autoCompleteTextView.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
                triggerActivity.setDefaultName(formatDefaultName(triggerActivity, autoCompleteTextView.getText().toString()));
            }
        });

        // The watcher was added after setText, so the default name for the initial text is set
        // here once.
        triggerActivity.setDefaultName(formatDefaultName(triggerActivity, autoCompleteTextView.getText().toString()));
    }

    @Override
    public void populateView(@NotNull ViewGroup viewGroup) {
        // Reads back the same view id that showTriggerInfo inflated; the cast to EditText holds
        // because AutoCompleteTextView extends EditText.
        final EditText editText = (EditText) viewGroup.findViewById(R.id.global_variable_auto_complete_text_view);
        setVariableName(editText.getText().toString());
    }
}
