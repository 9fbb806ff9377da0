/*
 * Trigger that fires when a home-screen shortcut sends the TRIGGER_SHORTCUT intent with a "name"
 * extra equal to the trigger's title. onStart and onStop register and unregister it with
 * ActionManagerService, and handleBroadcast runs its flows with a new ExecutionContext when an
 * active trigger matches. writeXml and readXml persist the title together with the inherited name,
 * enabled and active fields. showTriggerInfo wires up the title editor, the default name and the
 * icon picker that creates those shortcuts.
 */
package ch.talnofen.pgam.androidautomagic.trigger;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import ch.talnofen.pgam.androidautomagic.R;
import ch.talnofen.pgam.androidautomagic.TriggerActivity;
import ch.talnofen.pgam.androidautomagic.execution.ExecutionContext;
import ch.talnofen.pgam.androidautomagic.logging.LogFormat;
import ch.talnofen.pgam.androidautomagic.persistence.ImportState;
import ch.talnofen.pgam.androidautomagic.service.ActionManagerService;
import ch.talnofen.pgam.androidautomagic.service.BroadcastHandler;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class NamedVariable extends AbstractTrigger implements BroadcastHandler {

    /**
     * Package-visible so IconLoadTask can log through the same logger.
     */
    @NonNls
    @NotNull
    static final Logger logger = Logger.getLogger(NamedVariable.class.getName());

    /**
     * Never null; an empty title matches only a shortcut created with an empty name.
     */
    @NotNull
    private String title = "";

    @Override
    @NotNull
    public String getDescription(@NotNull final Context context) {
        return formatDefaultName(context, title);
    }

    @NotNull
    String formatDefaultName(@NotNull final Context context, @NotNull final String shortcutName) {
        return context.getResources().getString(R.string.trigger_shortcut_default_name, shortcutName);
    }

    @NotNull
    public String getTitle() {
        return title;
    }

    public void setTitle(@NotNull String title) {
        this.title = title;
    }

    @Override
    public void onStart(@NotNull final ActionManagerService actionManagerService) {
        actionManagerService.addIntentListener(this);
    }

    @Override
    public void onStop(@NotNull final ActionManagerService actionManagerService) {
        actionManagerService.removeIntentListener(this);
    }

    @Override
    public boolean handleBroadcast(@NotNull ActionManagerService actionManagerService, final BroadcastReceiver broadcastReceiver, @NotNull Intent broadcastIntent) {
        final String action = broadcastIntent.getAction();
        // Needs the action and an exact, case-sensitive title match: title "Wifi" matches a "Wifi"
        // extra but not "wifi", and a missing extra gives null, which never equals the title.
        if ("ch.talnofen.pgam.androidautomagic.intent.action.TRIGGER_SHORTCUT".equals(action) && title.equals(broadcastIntent.getStringExtra("name"))) {
            // An inactive trigger reports false, so the broadcast counts as unhandled here.
            if (!isActive()) {
                if (logger.isLoggable(Level.FINE)) {
                    logger.log(Level.FINE, LogFormat.triggerToString(this) + " not enabled -> not processing");
                }
                return false;
            }

            if (logger.isLoggable(Level.FINE)) {
                logger.log(Level.FINE, LogFormat.triggerToString(this) + " action matches, executing flows");
            }

            // Each match gets a fresh context built on the service's global variables.
            final ExecutionContext executionContext = new ExecutionContext(actionManagerService, this, actionManagerService.getGlobalVariables());
            execute(executionContext, this);

            return true;
        } else {
            return false;
        }
    }

    @Override
    @NotNull
    public String[] getIntentActions() {
        return new String[]{"ch.talnofen.pgam.androidautomagic.intent.action.TRIGGER_SHORTCUT"};
    }

    @Override
    public void writeXml(@NotNull final ActionManagerService actionManagerService, @NotNull final XmlSerializer out) throws IOException {
        // The inherited enabled field is stored under the tag "useDefaultName" and active under
        // "enabled"; readXml maps the same tags back, so both methods must change together.
        out.startTag("", "useDefaultName").text(String.valueOf(enabled)).endTag("", "useDefaultName");
        // noinspection ConstantConditions
        out.startTag("", "name").text(name).endTag("", "name");

        out.startTag("", "enabled").text(String.valueOf(active)).endTag("", "enabled");

        out.startTag("", "title").text(title).endTag("", "title");
    }

    @Override
    public void readXml(@NotNull final ActionManagerService actionManagerService, @NotNull final XmlPullParser in, @NotNull final ImportState importState) throws IOException, XmlPullParserException {
        String currentTag = null;
        int eventType = in.next();
        while (eventType != XmlPullParser.END_DOCUMENT) {
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    currentTag = in.getName();
                    break;
                case XmlPullParser.TEXT:
                    final String text = in.getText();

                    if (currentTag != null) {
                        if ("useDefaultName".equals(currentTag)) {
                            enabled = Boolean.parseBoolean(text);
                        } else if ("name".equals(currentTag)) {
                            name = text;
                        } else if ("enabled".equals(currentTag)) {
                            active = Boolean.parseBoolean(text);
                        } else if ("title".equals(currentTag)) {
                            title = text;
                        }
                    }
                    break;
                case XmlPullParser.END_TAG:
                    final String tagName = in.getName();

                    // the closing trigger tag ends this trigger's section
                    if ("trigger".equals(tagName)) {
                        return;
                    }

                    currentTag = null;

                    break;
            }
            eventType = in.next();
        }

    }

    @Override
    public void showTriggerInfo(@NotNull final TriggerActivity activity, @NotNull final ViewGroup parentView, @Nullable final Trigger trigger) {
        final LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // noinspection ConstantConditions
        inflater.inflate(R.layout.trigger_shortcut, parentView);

        final Button installShortcutButton = (Button) parentView.findViewById(R.id.install_shortcut_button);
        // The title field is looked up in the whole activity, while the button is looked up under
        // parentView.
        final EditText titleEditText = (EditText) activity.findViewById(R.id.title_edit_text);

        // When an existing shortcut trigger is being edited, its saved title is copied into the
        // field; otherwise the field keeps its layout text.
        if (trigger instanceof NamedVariable) {
            titleEditText.setText(((NamedVariable) trigger).getTitle());
        }

        installShortcutButton.setOnClickListener(new IconPickerClickListener(this, titleEditText, activity, parentView));

        titleEditText.addTextChangedListener(new TitleTextWatcher(this, activity, titleEditText));

        // Sets the default name once now; TitleTextWatcher keeps it updated after each edit.
        activity.setDefaultName(formatDefaultName(activity, titleEditText.getText().toString()));
    }

    void bindIconButton(@NotNull final AlertDialog[] dialog, @NotNull final TriggerActivity activity, @NotNull final ImageButton imageButton, @NotNull final String shortcutName, final int iconResId) {
        imageButton.setImageResource(iconResId);
        imageButton.setOnClickListener(new ShortcutInstallClickListener(this, shortcutName, activity, iconResId, dialog));
    }

    final void bindBitmapButton(@NotNull final AlertDialog[] dialogs, @NotNull final TriggerActivity activity, @NotNull final ImageButton imageButton, @NotNull final String shortcutName, final int iconSize, @NotNull final Bitmap icon) {
        // Shows a scaled copy at iconSize; the listener keeps the original bitmap and scales it
        // again to the launcher icon size when installing.
        imageButton.setImageBitmap(Bitmap.createScaledBitmap(icon, iconSize, iconSize, true));
        imageButton.setOnClickListener(new BitmapShortcutInstallClickListener(this, shortcutName, activity, icon, dialogs));
    }

    @Override
    public void populateView(@NotNull final ViewGroup parentView) {
        // Copies the edited title into this trigger, making it the name that shortcut broadcasts
        // must carry to fire it.
        final EditText titleEditText = (EditText) parentView.findViewById(R.id.title_edit_text);
        setTitle(titleEditText.getText().toString());
    }
}
