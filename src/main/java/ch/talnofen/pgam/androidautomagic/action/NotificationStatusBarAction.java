/*
 * Defines a flow action that posts a status-bar notification, together with its XML persistence
 * and its editor screen. At run time execute resolves placeholders in the title and message and
 * builds a Notification. Tapping it opens NotificationStatusBarReceiverActivity with the flow
 * name, title, message and, when a fixed id is in use, that id; execute then hands control back to
 * the flow through onActionEnd. writeXml and readXml store and restore the settings as child
 * elements of an action element. showSummary fills the editor from an initializer action or from
 * defaults and wires listeners that keep control state and the default name in sync, and
 * readFromView copies the edited values back into the fields.
 */
package ch.talnofen.pgam.androidautomagic.action;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import ch.talnofen.pgam.androidautomagic.ActionActivity;
import ch.talnofen.pgam.androidautomagic.NotificationStatusBarReceiverActivity;
import ch.talnofen.pgam.androidautomagic.R;
import ch.talnofen.pgam.androidautomagic.colorpicker.views.ColorPanelView;
import ch.talnofen.pgam.androidautomagic.parser.ScriptHighlighter;
import ch.talnofen.pgam.androidautomagic.execution.ExecutionContext;
import ch.talnofen.pgam.androidautomagic.execution.StatusIcon;
import ch.talnofen.pgam.androidautomagic.flow.ActionNode;
import ch.talnofen.pgam.androidautomagic.flow.Connection;
import ch.talnofen.pgam.androidautomagic.flow.Flow;
import ch.talnofen.pgam.androidautomagic.flow.FlowExecutionContext;
import ch.talnofen.pgam.androidautomagic.flow.Node;
import ch.talnofen.pgam.androidautomagic.persistence.ImportState;
import ch.talnofen.pgam.androidautomagic.service.ActionManagerService;
import ch.talnofen.pgam.androidautomagic.util.ColorPickerDialog;
import ch.talnofen.pgam.androidautomagic.util.ColorUtils;
import ch.talnofen.pgam.androidautomagic.util.LocalizedText;
import ch.talnofen.pgam.androidautomagic.util.NumberInputs;
import ch.talnofen.pgam.androidautomagic.util.PlaceholderFormatter;
import ch.talnofen.pgam.androidautomagic.util.SimpleTextWatcher;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class NotificationStatusBarAction extends BaseAction {

    /**
     * Raw text that may contain placeholders; it is resolved by PlaceholderFormatter only inside
     * execute, so the editor and the XML keep the unresolved form.
     */
    @NotNull
    private String title = "";
    @NotNull
    private String message = "";
    /**
     * The icon's ordinal doubles as the spinner position, because the editor's adapter lists
     * StatusIcon.values() in declaration order.
     */
    @NotNull
    private StatusIcon icon = StatusIcon.NOTIFICATION;
    private boolean sound = false;
    private boolean vibrate = false;
    private boolean flashLed = false;
    /**
     * Green is also the fallback readXml uses when the stored color text cannot be parsed, and the
     * color the editor shows when there is no initializer.
     */
    private int flashLedColor = Color.GREEN;
    /**
     * When true, execute sets FLAG_NO_CLEAR instead of FLAG_AUTO_CANCEL and posts under
     * notificationId rather than the display-text hash.
     */
    private boolean flagNoClear = false;
    /**
     * Selects the fixed notificationId as the notification id and switches buildTitle to the name
     * format that includes the id.
     */
    private boolean notificationIdEnabled = false;
    /**
     * The editor reads this value with NumberInputs.readIntInRange over 1 to 999 and fallback 1,
     * which matches this default.
     */
    private int notificationId = 1;

    @NotNull
    @Override
    public String getDefaultName(@NotNull Context context) {
        // Same formatting the editor uses for its live default name, but fed from the stored
        // fields instead of the widgets.
        return buildTitle(context, title, icon, notificationIdEnabled, notificationId);
    }

    @NotNull
    private String buildTitle(@NotNull Context context, String title, @NotNull StatusIcon icon, boolean notificationIdEnabled, int notificationId) {
        // Two resource formats are used: with an id the string gets title, translated icon name
        // and id; otherwise only title and icon name. The icon key is built from the enum name,
        // e.g. NOTIFICATION gives the key NotificationIcon.NOTIFICATION. Parameters shadow the
        // fields so the editor can pass unsaved widget values.
        if (notificationIdEnabled) {
            return context.getResources().getString(
                    R.string.action_notification_status_bar_notification_id_default_name,
                    title,
                    LocalizedText.translate("NotificationIcon." + icon.name()),
                    notificationId);
        } else {
            return context.getResources().getString(
                    R.string.action_notification_status_bar_default_name,
                    title,
                    LocalizedText.translate("NotificationIcon." + icon.name()));
        }
    }

    @NotNull
    public String getTitle() {
        return title;
    }

    public void setTitle(@NotNull String title) {
        this.title = title;
    }

    @NotNull
    public String getMessage() {
        return message;
    }

    public void setMessage(@NotNull String message) {
        this.message = message;
    }

    @NotNull
    public StatusIcon getIcon() {
        return icon;
    }

    public void setIcon(@NotNull StatusIcon icon) {
        this.icon = icon;
    }

    public boolean isSound() {
        return sound;
    }

    public void setSound(boolean sound) {
        this.sound = sound;
    }

    public boolean isVibrate() {
        return vibrate;
    }

    public void setVibrate(boolean vibrate) {
        this.vibrate = vibrate;
    }

    public boolean isFlashLed() {
        return flashLed;
    }

    public void setFlashLed(boolean flashLed) {
        this.flashLed = flashLed;
    }

    public int getFlashLedColor() {
        return flashLedColor;
    }

    public void setFlashLedColor(int flashLedColor) {
        this.flashLedColor = flashLedColor;
    }

    public boolean isFlagNoClear() {
        return flagNoClear;
    }

    public boolean isNotificationIdEnabled() {
        return notificationIdEnabled;
    }

    public int getNotificationId() {
        return notificationId;
    }

    @Override
    public void execute(@NotNull Flow flow, FlowExecutionContext flowExecutionContext, @NotNull Connection connection, @NotNull Node node,
                        @NotNull ExecutionContext executionContext) {
        // The service acts as the Context for the system service lookup, the Intent and the
        // PendingIntent.
        ActionManagerService actionManagerService = executionContext.getActionManagerService();

        // Placeholders are resolved once here, so the ticker, the expanded text and the intent
        // extras all carry the same resolved strings.
        String resolvedTitle = PlaceholderFormatter.format(executionContext, title);
        String resolvedMessage = PlaceholderFormatter.format(executionContext, message);

        NotificationManager notificationManager = (NotificationManager) actionManagerService.getSystemService(Context.NOTIFICATION_SERVICE);
        // The resolved title doubles as ticker text, and the timestamp is the moment of execution.
        Notification notification = new Notification(icon.getIconResource(), resolvedTitle, System.currentTimeMillis());

        Intent triggerIntent = new Intent(actionManagerService, NotificationStatusBarReceiverActivity.class);
        triggerIntent.setAction("ch.talnofen.pgam.androidautomagic.intent.action.TRIGGER_NOTIFICATION_STATUS_BAR");
        // the receiver activity is started from the status bar, outside any task
        triggerIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        triggerIntent.putExtra("flow.name", flow.getDisplayText());
        triggerIntent.putExtra("title", resolvedTitle);
        triggerIntent.putExtra("message", resolvedMessage);
        // Same condition as the id choice for notify below, so the extra is present exactly when
        // the notification is posted under notificationId.
        if (notificationIdEnabled || flagNoClear) {
            triggerIntent.putExtra("notification_id", notificationId);
        }

        // The display-text hash serves both as the PendingIntent request code and as the fallback
        // notification id. Two actions with the same display text get the same value, so the later
        // posting replaces the earlier notification and its pending intent.
        int uniqueTitleInt = getDisplayText().hashCode();

        // FLAG_CANCEL_CURRENT discards any existing PendingIntent with the same request code and
        // intent, so the new title, message and id extras are delivered instead of stale ones.
        PendingIntent contentIntent = PendingIntent.getActivity(actionManagerService, uniqueTitleInt, triggerIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        // Sets the expanded view's title and text and the intent fired when the user taps the
        // notification.
        notification.setLatestEventInfo(actionManagerService, resolvedTitle, resolvedMessage, contentIntent);
        // The defaults bits are OR'd, so sound and vibration can be combined on one notification.
        if (sound) {
            notification.defaults |= Notification.DEFAULT_SOUND;
        }
        if (vibrate) {
            notification.defaults |= Notification.DEFAULT_VIBRATE;
        }
        // The LED blinks 500 ms on and 500 ms off in the chosen ARGB color; FLAG_SHOW_LIGHTS is
        // what makes the LED fields take effect.
        if (flashLed) {
            notification.ledARGB = flashLedColor;
            notification.ledOnMS = 500;
            notification.ledOffMS = 500;
            notification.flags |= Notification.FLAG_SHOW_LIGHTS;
        }
        // The two flags are mutually exclusive here: a no-clear notification stays until cancelled
        // by id, while the other kind is removed when tapped.
        if (flagNoClear) {
            notification.flags |= Notification.FLAG_NO_CLEAR;
        } else {
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
        }
        // without an explicit id the hash of the display text identifies the notification
        notificationManager.notify(notificationIdEnabled || flagNoClear ? notificationId : uniqueTitleInt, notification);

        // The flow continues right after posting; nothing here waits for the user to tap the
        // notification.
        flow.onActionEnd(flowExecutionContext, connection, (ActionNode) node, this, null, executionContext);
    }

    @Override
    public void writeXml(@NotNull ActionManagerService actionManagerService, @NotNull XmlSerializer xmlSerializer) throws IOException {
        // One element per setting; readXml dispatches on tag name, so element order does not
        // matter when reading back. The color is stored as a hex string via ColorUtils.
        xmlSerializer.startTag("", "useDefaultName").text(String.valueOf(useDefaultName)).endTag("", "useDefaultName");
        xmlSerializer.startTag("", "name").text(name).endTag("", "name");
        xmlSerializer.startTag("", "notificationIcon").text(icon.name()).endTag("", "notificationIcon");
        xmlSerializer.startTag("", "title").text(title).endTag("", "title");
        xmlSerializer.startTag("", "message").text(message).endTag("", "message");
        xmlSerializer.startTag("", "sound").text(String.valueOf(sound)).endTag("", "sound");
        xmlSerializer.startTag("", "vibrate").text(String.valueOf(vibrate)).endTag("", "vibrate");
        xmlSerializer.startTag("", "flashLED").text(String.valueOf(flashLed)).endTag("", "flashLED");
        xmlSerializer.startTag("", "flashLEDColor").text(ColorUtils.toHexString(flashLedColor)).endTag("", "flashLEDColor");
    }

    @Override
    public void readXml(@NotNull ActionManagerService actionManagerService, @NotNull XmlPullParser xmlPullParser, @NotNull ImportState importState) throws IOException, XmlPullParserException {
        // The name of the last START_TAG routes the following TEXT event into a field. END_TAG
        // resets it, so whitespace between elements is not assigned. An empty element produces no
        // TEXT event and leaves the field at its prior value.
        int eventType;
        String currentTagName = null;
        do {
            eventType = xmlPullParser.next();
            switch (eventType) {

                case XmlPullParser.START_TAG:
                    currentTagName = xmlPullParser.getName();
                    break;

                case XmlPullParser.TEXT:
                    String text = xmlPullParser.getText();

                    if (currentTagName != null) {
                        if ("useDefaultName".equals(currentTagName)) {
                            useDefaultName = Boolean.parseBoolean(text);
                        } else if ("name".equals(currentTagName)) {
                            name = text;
                        } else if ("notificationIcon".equals(currentTagName)) {
                            // StatusIcon.valueOf throws IllegalArgumentException for an unknown
                            // name, and that propagates out of readXml.
                            icon = StatusIcon.valueOf(text);
                        } else if ("title".equals(currentTagName)) {
                            title = text;
                        } else if ("content".equals(currentTagName)) {
                            message = text;
                        } else if ("message".equals(currentTagName)) {
                            message = text;
                        } else if ("sound".equals(currentTagName)) {
                            sound = Boolean.parseBoolean(text);
                        } else if ("vibrate".equals(currentTagName)) {
                            vibrate = Boolean.parseBoolean(text);
                        } else if ("flashLED".equals(currentTagName)) {
                            flashLed = Boolean.parseBoolean(text);
                        } else if ("flashLEDColor".equals(currentTagName)) {
                            // An unparsable color falls back to green instead of failing the
                            // import.
                            flashLedColor = ColorUtils.parseColor(text, Color.GREEN);
                        } else if ("flagNoClear".equals(currentTagName)) {
                            // ignored
                        } else if ("notificationIDEnabled".equals(currentTagName)) {
                            // ignored
                        } else if ("notificationID".equals(currentTagName)) {
                            // ignored
                        }
                    }
                    break;

                case XmlPullParser.END_TAG:
                    // The closing action tag ends this action's settings; returning here leaves
                    // the parser positioned for the caller to continue with the rest of the
                    // document.
                    if ("action".equals(xmlPullParser.getName())) {
                        return;
                    } else {
                        currentTagName = null;
                    }
                    break;

                default:
                    break;

            }
        } while (eventType != XmlPullParser.END_DOCUMENT);
    }

    @Override
    public void showSummary(@NotNull final ActionActivity actionActivity,
                            @NotNull final ViewGroup container,
                            @Nullable Action initializer) {
        final LayoutInflater inflater = (LayoutInflater) actionActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with the container as root attaches the layout to it, so the findViewById
        // lookups below search the new views.
        inflater.inflate(R.layout.action_notification_status_bar, container);

        final EditText titleEditText = (EditText) container.findViewById(R.id.title_edit_text);
        final EditText messageEditText = (EditText) container.findViewById(R.id.message_edit_text);
        final Spinner iconSpinner = (Spinner) container.findViewById(R.id.icon_spinner);
        final CheckBox soundCheckBox = (CheckBox) container.findViewById(R.id.sound_check_box);
        final CheckBox vibrateCheckBox = (CheckBox) container.findViewById(R.id.vibrate_check_box);
        final CheckBox flashLedCheckBox = (CheckBox) container.findViewById(R.id.flash_led_check_box);
        final ColorPanelView flashLedColorPanelView = (ColorPanelView) container.findViewById(R.id.flash_led_color_panel_view);

        final LinearLayout premiumFeaturesLayout = (LinearLayout) container.findViewById(R.id.premium_features_linear_layout);
        final CheckBox flagNoClearCheckBox = (CheckBox) container.findViewById(R.id.flag_no_clear_check_box);
        final CheckBox notificationIdCheckBox = (CheckBox) container.findViewById(R.id.notification_id_check_box);
        final EditText notificationIdEditText = (EditText) container.findViewById(R.id.notification_id_edit_text);
        final Button removeButton = (Button) container.findViewById(R.id.remove_notification_button);

        // One DST_OVER filter with black is shared by every row; it composites each icon drawable
        // over solid black.
        final PorterDuffColorFilter iconFilter = new PorterDuffColorFilter(Color.BLACK, PorterDuff.Mode.DST_OVER);

        // Both getView and getDropDownView are overridden so that the closed spinner and its
        // drop-down rows show the translated icon name and the icon instead of the enum's
        // toString.
        final ArrayAdapter adapter = new ArrayAdapter<StatusIcon>(actionActivity, android.R.layout.simple_spinner_item, StatusIcon.values()) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView textView = (TextView) super.getView(position, convertView, parent);
                StatusIcon statusIcon = getItem(position);
                textView.setText(LocalizedText.translate("NotificationIcon." + statusIcon.name()));
                Drawable drawable = actionActivity.getResources().getDrawable(statusIcon.getIconResource());
                drawable.setColorFilter(iconFilter);
                textView.setCompoundDrawablePadding(10);
                textView.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
                return textView;
            }

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                TextView textView = (TextView) super.getDropDownView(position, convertView, parent);
                StatusIcon statusIcon = getItem(position);
                textView.setText(LocalizedText.translate("NotificationIcon." + statusIcon.name()));
                Drawable drawable = actionActivity.getResources().getDrawable(statusIcon.getIconResource());
                drawable.setColorFilter(iconFilter);
                textView.setCompoundDrawablePadding(10);
                textView.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
                return textView;
            }
        };
        // The drop-down row layout is set before the adapter is attached to the spinner.
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        iconSpinner.setAdapter(adapter);

        // instanceof is false for null, so both a missing initializer and another action type take
        // the else branch, whose values mirror the field initializers.
        if (initializer instanceof NotificationStatusBarAction) {
            NotificationStatusBarAction action = (NotificationStatusBarAction) initializer;

            titleEditText.setText(action.getTitle());
            messageEditText.setText(action.getMessage());
            // Selecting by ordinal works because the adapter holds StatusIcon.values() in
            // declaration order.
            iconSpinner.setSelection(action.getIcon().ordinal());
            soundCheckBox.setChecked(action.isSound());
            vibrateCheckBox.setChecked(action.isVibrate());
            flashLedCheckBox.setChecked(action.isFlashLed());
            flashLedColorPanelView.setColor(action.getFlashLedColor());

            flagNoClearCheckBox.setChecked(action.isFlagNoClear());
            notificationIdCheckBox.setChecked(action.isNotificationIdEnabled());
            notificationIdEditText.setText(String.valueOf(action.getNotificationId()));
        } else {
            titleEditText.setText("");
            messageEditText.setText("");
            iconSpinner.setSelection(StatusIcon.NOTIFICATION.ordinal());
            soundCheckBox.setChecked(false);
            vibrateCheckBox.setChecked(false);
            flashLedCheckBox.setChecked(false);
            flashLedColorPanelView.setColor(Color.GREEN);

            flagNoClearCheckBox.setChecked(false);
            notificationIdCheckBox.setChecked(false);
            notificationIdEditText.setText(String.valueOf(1));
        }

        // The layout holding the no-clear checkbox, the id checkbox, the id field and the remove
        // button is hidden unconditionally here.
        premiumFeaturesLayout.setVisibility(View.GONE);

        // Applied once by hand because the listeners are attached only below, so the setChecked
        // calls above did not trigger them.
        updateViewState(flashLedCheckBox, flashLedColorPanelView, flagNoClearCheckBox, notificationIdCheckBox, notificationIdEditText, removeButton);

        ScriptHighlighter.highlight(titleEditText);
        ScriptHighlighter.highlight(messageEditText);

        // Recomputes the default name from the current widget contents, reading the id with range
        // 1 to 999 and fallback 1, the same call the other listeners and the remove button use.
        final SimpleTextWatcher textWatcher = new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
                actionActivity.setDefaultName(buildTitle(actionActivity,
                        titleEditText.getText().toString(), StatusIcon.values()[iconSpinner.getSelectedItemPosition()],
                        notificationIdCheckBox.isChecked(), NumberInputs.readIntInRange(notificationIdEditText, 1, 999, 1)));
            }
        };

        // The icon is part of the default name, so a new selection must refresh it as well as the
        // control state.
        iconSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView parent, View selectedView, int position, long id) {
                updateViewState(flashLedCheckBox, flashLedColorPanelView, flagNoClearCheckBox, notificationIdCheckBox, notificationIdEditText,
                        removeButton);

                actionActivity.setDefaultName(buildTitle(actionActivity,
                        titleEditText.getText().toString(), StatusIcon.values()[iconSpinner.getSelectedItemPosition()],
                        notificationIdCheckBox.isChecked(), NumberInputs.readIntInRange(notificationIdEditText, 1, 999, 1)));
            }

            @Override
            public void onNothingSelected(AdapterView parent) {
            }
        });
        titleEditText.addTextChangedListener(textWatcher);
        // Message edits also trigger a recompute, although buildTitle does not use the message.
        messageEditText.addTextChangedListener(textWatcher);
        notificationIdEditText.addTextChangedListener(textWatcher);

        // One listener serves all three checkboxes; each toggle first reapplies the visibility and
        // enablement rules, then the default name, since the id checkbox changes the name format.
        CompoundButton.OnCheckedChangeListener onCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                updateViewState(flashLedCheckBox, flashLedColorPanelView, flagNoClearCheckBox, notificationIdCheckBox, notificationIdEditText,
                        removeButton);

                actionActivity.setDefaultName(buildTitle(actionActivity,
                        titleEditText.getText().toString(), StatusIcon.values()[iconSpinner.getSelectedItemPosition()],
                        notificationIdCheckBox.isChecked(), NumberInputs.readIntInRange(notificationIdEditText, 1, 999, 1)));
            }
        };

        flashLedCheckBox.setOnCheckedChangeListener(onCheckedChangeListener);
        flagNoClearCheckBox.setOnCheckedChangeListener(onCheckedChangeListener);
        notificationIdCheckBox.setOnCheckedChangeListener(onCheckedChangeListener);

        // The picker writes its result into the panel, which is where readFromView later reads the
        // LED color.
        flashLedColorPanelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ColorPickerDialog.show(actionActivity, flashLedColorPanelView);
            }
        });

        // Cancels whichever notification currently carries the id typed in the field.
        // updateViewState enables this button only when a fixed id applies, since hash-id
        // notifications cannot be addressed from here.
        removeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NotificationManager notificationManager = (NotificationManager) actionActivity.getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.cancel(NumberInputs.readIntInRange(notificationIdEditText, 1, 999, 1));
            }
        });

        // Sets the default name once after all listeners are wired, so the activity starts with a
        // name matching the initial widget values.
        actionActivity.setDefaultName(buildTitle(actionActivity, titleEditText.getText().toString(), StatusIcon.values()[iconSpinner.getSelectedItemPosition()],
                notificationIdCheckBox.isChecked(), NumberInputs.readIntInRange(notificationIdEditText, 1, 999, 1)));
    }

    /**
     * The color panel is visible only while the LED checkbox is checked. While no-clear is checked
     * the id checkbox is disabled, because execute uses notificationId for no-clear anyway. The id
     * field and remove button are enabled if either box is checked. For example, no-clear on and
     * id off gives a disabled id checkbox but an enabled field and button.
     */
    final void updateViewState(CheckBox flashLedCheckBox, ColorPanelView flashLedColorPanelView, CheckBox flagNoClearCheckBox,
                         CheckBox notificationIdCheckBox, EditText notificationIdEditText, Button removeButton) {
        flashLedColorPanelView.setVisibility(flashLedCheckBox.isChecked() ? View.VISIBLE : View.GONE);

        notificationIdCheckBox.setEnabled(!flagNoClearCheckBox.isChecked());
        notificationIdEditText.setEnabled(notificationIdCheckBox.isChecked() || flagNoClearCheckBox.isChecked());
        removeButton.setEnabled(notificationIdCheckBox.isChecked() || flagNoClearCheckBox.isChecked());
    }

    /**
     * Uses the same view ids as showSummary, so it must be called on a container that showSummary
     * filled. Only the title, message, icon, sound, vibrate and LED widgets are read.
     */
    @Override
    public void readFromView(@NotNull ViewGroup container) {
        final EditText titleEditText = (EditText) container.findViewById(R.id.title_edit_text);
        final EditText messageEditText = (EditText) container.findViewById(R.id.message_edit_text);
        final Spinner iconSpinner = (Spinner) container.findViewById(R.id.icon_spinner);

        final CheckBox soundCheckBox = (CheckBox) container.findViewById(R.id.sound_check_box);
        final CheckBox vibrateCheckBox = (CheckBox) container.findViewById(R.id.vibrate_check_box);
        final CheckBox flashLedCheckBox = (CheckBox) container.findViewById(R.id.flash_led_check_box);
        final ColorPanelView flashLedColorPanelView = (ColorPanelView) container.findViewById(R.id.flash_led_color_panel_view);

        setTitle(titleEditText.getText().toString());
        setMessage(messageEditText.getText().toString());
        // The spinner position maps back to the enum through values(), the inverse of the
        // ordinal-based selection in showSummary.
        setIcon(StatusIcon.values()[iconSpinner.getSelectedItemPosition()]);
        setSound(soundCheckBox.isChecked());
        setVibrate(vibrateCheckBox.isChecked());
        setFlashLed(flashLedCheckBox.isChecked());
        setFlashLedColor(flashLedColorPanelView.getColor());
    }
}
