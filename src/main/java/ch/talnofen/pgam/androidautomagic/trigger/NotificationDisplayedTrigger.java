/*
 * Fires flows when the app broadcasts a notification-displayed intent whose package name matches a
 * configurable comma-separated list of wildcard patterns. The service registers the trigger as an
 * intent listener in onStart and drops it in onStop. handleBroadcast checks the action, the active
 * flag and the package name, then starts an execution context with the notification's title and
 * package name as variables. writeXml and readXml persist the name, two flags and the filter as
 * flat child elements, while showTriggerInfo, handleActivityResult and populateView edit the
 * filter on the trigger settings screen.
 */
package ch.talnofen.pgam.androidautomagic.trigger;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import ch.talnofen.pgam.androidautomagic.AccessibilityService;
import ch.talnofen.pgam.androidautomagic.R;
import ch.talnofen.pgam.androidautomagic.TriggerActivity;
import ch.talnofen.pgam.androidautomagic.execution.ExecutionContext;
import ch.talnofen.pgam.androidautomagic.logging.LogFormat;
import ch.talnofen.pgam.androidautomagic.persistence.ImportState;
import ch.talnofen.pgam.androidautomagic.service.ActionManagerService;
import ch.talnofen.pgam.androidautomagic.service.BroadcastHandler;
import ch.talnofen.pgam.androidautomagic.util.PackagePicker;
import ch.talnofen.pgam.androidautomagic.util.SimpleTextWatcher;
import ch.talnofen.pgam.androidautomagic.util.WildcardConverter;
import ch.talnofen.pgam.androidautomagic.util.csv.CsvUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class NotificationDisplayedTrigger extends AbstractTrigger implements BroadcastHandler {

  @NotNull
  @NonNls
  private static final Logger logger = Logger.getLogger(NotificationDisplayedTrigger.class.getName());

  /**
   * Shared by all instances: it is raised on every onStart and lowered only when onStop finds this
   * instance registered.
   */
  public static int                           activeCount  = 0;
  @NotNull
  private static final        String[]        intentActions = {"ch.talnofen.pgam.androidautomagic.intent.action.TRIGGER_NOTIFICATION_DISPLAYED"};
  /**
   * Empty by default; it is stored verbatim and split into patterns only when a broadcast is
   * handled.
   */
  @NotNull
  private                     String          packageNameFilter = "";
  /**
   * Set in onStart and cleared in onStop, so a stop without a prior start neither removes the
   * listener nor lowers activeCount.
   */
  private boolean registered;

  @NotNull
  @Override
  public String getDescription(@NotNull Context context) {
    // Uses the filter text as the format argument of the default-name string, the same text the
    // settings screen passes while it is being edited.
    return formatTitle(context, packageNameFilter);
  }

  @NotNull
  private String formatTitle(@NotNull Context context, String packageName) {
    return context.getResources().getString(R.string.trigger_notification_status_bar_displayed_default_name, packageName);
  }

  @NotNull
  public String getPackageNameFilter() {
    return packageNameFilter;
  }

  public void setPackageNameFilter(@NotNull String packageNameFilter) {
    this.packageNameFilter = packageNameFilter;
  }

  @Override
  public void onStart(@NotNull ActionManagerService service) {
    activeCount++;
    service.addIntentListener(this);
    registered = true;
  }

  @Override
  public void onStop(@NotNull ActionManagerService service) {
    if (registered) {
      service.removeIntentListener(this);
      registered = false;

      activeCount--;
    }
  }

  @Override
  public boolean handleBroadcast(@NotNull ActionManagerService service, BroadcastReceiver broadcastReceiver, @NotNull Intent intent) {
    String action = intent.getAction();
    // Calling equals on the literal means an intent with no action simply falls through to return
    // false.
    if ("ch.talnofen.pgam.androidautomagic.intent.action.TRIGGER_NOTIFICATION_DISPLAYED".equals(action)) {
      if (isActive()) {
        if (logger.isLoggable(Level.FINE)) {
          logger.log(Level.FINE, LogFormat.triggerToString(this) + " action matches, executing flows");
        }

        // Both extras are read before filtering; they become flow variables under the names that
        // getNames adds.
        String title = intent.getStringExtra("title");
        String packageName = intent.getStringExtra("package_name");

        // the filter is a comma separated list of wildcard patterns
        boolean matches = false;
        // Tokens are tried in order and the loop stops at the first hit. Because String.matches
        // must match the whole string, the regex WildcardConverter builds from a token has to
        // cover the full package name, not just part of it.
        Iterator iterator = CsvUtils.parseLine(packageNameFilter).iterator();
        while (iterator.hasNext()) {
          String token = (String) iterator.next();
          if (packageName.matches(WildcardConverter.toRegex(token))) {
            matches = true;
            break;
          }
        }
        if (matches) {
          if (logger.isLoggable(Level.FINE)) {
            logger.log(Level.FINE, LogFormat.triggerToString(this) + " action matches, executing flows");
          }

          // noinspection ConstantConditions
          final ExecutionContext executionContext = new ExecutionContext(service, this, service.getGlobalVariables());
          executionContext.getVariables().set("title", title);
          executionContext.getVariables().set("package_name", packageName);

          execute(executionContext, this);
        }
      } else {
        if (logger.isLoggable(Level.FINE)) {
          logger.log(Level.FINE, LogFormat.triggerToString(this) + " not enabled -> not processing");
        }
      }
    }
    // Returned on every path, whether or not flows ran.
    return false;
  }

  @NotNull
  @Override
  public String[] getIntentActions() {
    return intentActions;
  }

  @Override
  public void writeXml(@NotNull ActionManagerService service, @NotNull XmlSerializer out) throws IOException {
    // readXml reads each tag here back into the same field it was written from, so tag names and
    // fields must stay paired on both sides.
    out.startTag("", "useDefaultName").text(String.valueOf(enabled)).endTag("", "useDefaultName");
    out.startTag("", "name").text(name).endTag("", "name");
    out.startTag("", "enabled").text(String.valueOf(active)).endTag("", "enabled");
    out.startTag("", "packageNameFilter").text(packageNameFilter).endTag("", "packageNameFilter");
  }

  @Override
  public void readXml(@NotNull ActionManagerService service, @NotNull XmlPullParser parser, @NotNull ImportState importState) throws 
          IOException, XmlPullParserException {
    int eventType;
    String currentName = null;
    // Expects the parser to be inside this trigger's element. It remembers the name of the last
    // opened tag, assigns the following text to the matching field, and returns at the closing
    // trigger tag, or runs to the end of the document if none comes. For example, <name>Foo</name>
    // yields START_TAG (currentName = name), TEXT (name = Foo), then END_TAG (currentName
    // cleared).
    while ((eventType = parser.next()) != XmlPullParser.END_DOCUMENT) {
      switch (eventType) {
        case XmlPullParser.START_TAG:
          currentName = parser.getName();
          break;
        case XmlPullParser.TEXT:
          String text = parser.getText();
          if (currentName != null) {
            if ("useDefaultName".equals(currentName)) {
              enabled = Boolean.parseBoolean(text);
            } else if ("name".equals(currentName)) {
              name = text;
            } else if ("enabled".equals(currentName)) {
              active = Boolean.parseBoolean(text);
            } else if ("packageNameFilter".equals(currentName)) {
              packageNameFilter = text;
            }
          }
          break;
        case XmlPullParser.END_TAG:
          // Clearing the name lets whitespace text between elements fall through without touching
          // any field; text under unknown tags is skipped the same way.
          currentName = null;
          if ("trigger".equals(parser.getName())) {
            return;
          }
          break;
        default:
          break;
      }
    }
  }

  @Override
  public void showTriggerInfo(@NotNull final TriggerActivity activity, @NotNull ViewGroup contentView, @Nullable final Trigger trigger) {
    //noinspection ConstantConditions
    LayoutInflater layoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    // Inflated into contentView, so the lookups below and populateView find the views there.
    layoutInflater.inflate(R.layout.trigger_notification_status_bar_displayed, contentView);

    final TextView enableAccessibilityTextView = (TextView) contentView.findViewById(R.id.enable_accessibility_text_view);
    final EditText packageNameEditText = (EditText) contentView.findViewById(R.id.package_name_edit_text);
    final Button packageNameButton = (Button) contentView.findViewById(R.id.package_name_button);

    // A null trigger or one of another type leaves the filter field empty.
    if (trigger instanceof NotificationDisplayedTrigger) {
      NotificationDisplayedTrigger notificationStatusBarTrigger = (NotificationDisplayedTrigger) trigger;
      packageNameEditText.setText(notificationStatusBarTrigger.getPackageNameFilter());
    } else {
      packageNameEditText.setText("");
    }

    // The hint is visible only while AccessibilityService is not running. Tapping it opens the
    // system accessibility settings, and handleActivityResult checks again on return.
    enableAccessibilityTextView.setVisibility(AccessibilityService.isRunning() ? View.GONE : View.VISIBLE);

    enableAccessibilityTextView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        activity.startActivityForResult(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS), 0);
      }
    });

    // The watcher is added after the setText calls above, so it does not fire for the initial
    // text; the explicit setDefaultName call at the end covers that case.
    packageNameEditText.addTextChangedListener(new SimpleTextWatcher() {
      @Override
      public void afterTextChanged(Editable s) {
        activity.setDefaultName(formatTitle(activity, packageNameEditText.getText().toString()));
      }
    });

    PackagePicker.setupPackagePicker(activity, new ArrayList<String>(), packageNameEditText, packageNameButton);

    activity.setDefaultName(formatTitle(activity, packageNameEditText.getText().toString()));
  }

  @Override
  public void handleActivityResult(@NotNull TriggerActivity activity, @NotNull ViewGroup contentView, int requestCode, int resultCode, @Nullable Intent data) {
    // requestCode and resultCode are ignored: any returning activity refreshes the hint, because
    // the user may have enabled the service in settings.
    final TextView enableAccessibilityTextView = (TextView) contentView.findViewById(R.id.enable_accessibility_text_view);
    enableAccessibilityTextView.setVisibility(AccessibilityService.isRunning() ? View.GONE : View.VISIBLE);
  }

  @Override
  public void populateView(@NotNull ViewGroup contentView) {
    final EditText packageNameEditText = (EditText) contentView.findViewById(R.id.package_name_edit_text);
    // Copies the edited text back into the filter. The view must already have been inflated by
    // showTriggerInfo, otherwise findViewById returns null.
    setPackageNameFilter(packageNameEditText.getText().toString());
  }

  @Override
  public Set getNames() {
    @SuppressWarnings("unchecked")
    Set<String> names = super.getNames();
    // Adds the two variables that handleBroadcast sets, so they are listed alongside the base
    // trigger's names.
    names.add("title");
    names.add("package_name");
    return names;
  }
}
