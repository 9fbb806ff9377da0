/*
 * Decides at launch whether to show a paged introduction dialog by comparing the first line of the
 * private file "lssv.txt" with the string "1.12.0". showSplashScreenIfNeeded reads that file,
 * writes the current version, and only then calls showSplashScreen. A missing or empty file counts
 * as a first run and gets the full multi-page sequence. Any other stored value gets a single page
 * that closes the dialog. The release notes shown on the first page are built from an XML resource
 * into one HTML string. deleteVersionFile removes the marker, so the next check behaves like a
 * first run.
 */
package ch.talnofen.pgam.androidautomagic;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.os.Environment;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.view.Window;

import ch.talnofen.pgam.androidautomagic.util.IoUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Helps to manage the splash screen
 *
 */
public class SplashScreenManager {

    @NonNls
    private static final Logger logger = Logger.getLogger(SplashScreenManager.class.getName());

    /**
     * Supplies every string, layout, resource and private file used here, so this manager is only
     * valid while that activity is.
     */
    @NotNull
    private FlowListActivity activity;

    public SplashScreenManager(@NotNull FlowListActivity activity) {
        this.activity = activity;
    }

    /**
     * The first-run branch builds nine pages: two intro pages, six tutorial pages and one examples
     * page. Only the first page hides its previous button, and only the last has closeOnNext set.
     * The other branch builds a single page that hides previous and closes on next.
     */
    private void showSplashScreen(boolean firstRun) {
        ArrayList<SwitchDialogPage> pages = new ArrayList<SwitchDialogPage>();

        // Built once and reused as the title of the first intro page in both branches and of the
        // second intro page.
        Spanned newAppAutomagicTitle = Html.fromHtml("<b>" + activity.getString(R.string.automagic_for_gleeo) + "</b>");

        // Inflated with no parent and shared by both branches; it is attached only when
        // SwitchDialog adds it to its ViewAnimator.
        View page1View = activity.getLayoutInflater().inflate(R.layout.splash_screen_page_1, null);
        // The "{version}" placeholder in the localized text is replaced with the literal version
        // that is also compared in showSplashScreenIfNeeded.
        String page1Text = activity.getString(R.string.splashscreen_content1).replace("{version}", "1.12.0");

        String releaseNotesText = buildReleaseNotesHtml();

        if (firstRun) {
            pages.add(new SwitchDialogPage(newAppAutomagicTitle, page1View, R.id.previous_button, false, R.id.next_button, false).addText(R.id.splash_screen_page_1_text_view, page1Text).addText(R.id.splash_screen_page_1_release_notes_view, releaseNotesText));
            pages.add(new SwitchDialogPage(newAppAutomagicTitle, activity.getLayoutInflater().inflate(R.layout.splash_screen_page_2, null), R.id.previous_button, true, R.id.next_button, false).addText(R.id.splash_screen_page_2_text_view, activity.getString(R.string.splashscreen_content2)));

            pages.add(new SwitchDialogPage(Html.fromHtml("<b>" + activity.getString(R.string.tutorial_flow_title) + "</b>"), activity.getLayoutInflater().inflate(R.layout.tutorial_screen_page_1, null), R.id.previous_button, true, R.id.next_button, false).addText(R.id.tutorial_screen_page_1_text_view, activity.getString(R.string.tutorial_content1)));
            pages.add(new SwitchDialogPage(Html.fromHtml("<b>" + activity.getString(R.string.tutorial_trigger_title) + "</b>"), activity.getLayoutInflater().inflate(R.layout.tutorial_screen_page_2, null), R.id.previous_button, true, R.id.next_button, false).addText(R.id.tutorial_screen_page_2_text_view, activity.getString(R.string.tutorial_content2)));
            pages.add(new SwitchDialogPage(Html.fromHtml("<b>" + activity.getString(R.string.tutorial_condition_title) + "</b>"), activity.getLayoutInflater().inflate(R.layout.tutorial_screen_page_3, null), R.id.previous_button, true, R.id.next_button, false).addText(R.id.tutorial_screen_page_3_text_view, activity.getString(R.string.tutorial_content3)));
            pages.add(new SwitchDialogPage(Html.fromHtml("<b>" + activity.getString(R.string.tutorial_action_title) + "</b>"), activity.getLayoutInflater().inflate(R.layout.tutorial_screen_page_4, null), R.id.previous_button, true, R.id.next_button, false).addText(R.id.tutorial_screen_page_4_text_view, activity.getString(R.string.tutorial_content4)));
            pages.add(new SwitchDialogPage(Html.fromHtml("<b>" + activity.getString(R.string.tutorial_variables_title) + "</b>"), activity.getLayoutInflater().inflate(R.layout.tutorial_screen_page_5, null), R.id.previous_button, true, R.id.next_button, false).addText(R.id.tutorial_screen_page_5_text_view, activity.getString(R.string.tutorial_content5)));
            // Reuses the tutorial_variables_title heading of the previous page, so pages five and
            // six show the same title.
            pages.add(new SwitchDialogPage(Html.fromHtml("<b>" + activity.getString(R.string.tutorial_variables_title) + "</b>"), activity.getLayoutInflater().inflate(R.layout.tutorial_screen_page_6, null), R.id.previous_button, true, R.id.next_button, false).addText(R.id.tutorial_screen_page_6_text_view, activity.getString(R.string.tutorial_content6)));

            // closeOnNext is true only here, so on a first run the next button of this last page
            // becomes a close button.
            pages.add(new SwitchDialogPage(Html.fromHtml("<b>" + activity.getString(R.string.splashscreen_examples_title) + "</b>"), activity.getLayoutInflater().inflate(R.layout.splash_screen_examples_page, null), R.id.previous_button, true, R.id.next_button, true).addText(R.id.splash_screen_examples_page_text_view, activity.getString(R.string.splashscreen_examples_page)));
        } else {
            // Upgrade path: one page, so the previous button is hidden and next closes the dialog.
            pages.add(new SwitchDialogPage(newAppAutomagicTitle, page1View, R.id.previous_button, false, R.id.next_button, true).addText(R.id.splash_screen_page_1_text_view, page1Text).addText(R.id.splash_screen_page_1_release_notes_view, releaseNotesText));
        }

        // The constructor adds every page view and shows page 0 before the dialog is displayed.
        SwitchDialog dialog = new SwitchDialog(activity, pages);

        File externalStorageDir = Environment.getExternalStorageDirectory();
        File automagicFolder = new File(externalStorageDir, "Automagic Gleeo");
        File flowsFile = new File(automagicFolder, "flows.xml");

        dialog.show();
        // Fills the left-icon window feature that the SwitchDialog constructor requested.
        dialog.setFeatureDrawableResource(Window.FEATURE_LEFT_ICON,
                R.drawable.ic_launcher_automagic_symbols_g);
    }

    /**
     * Walks the parser's event stream. Each notes element becomes a bold version heading and a
     * small "general" subheading. Each change text becomes a "- " line, and a premium subheading
     * is inserted when the change type switches to premium. Footnotes for any marked changes
     * follow. Any exception produces the localized error text instead of HTML, so the splash page
     * still has something to show.
     */
    private String buildReleaseNotesHtml() {
        try {
            StringBuilder sb = new StringBuilder(10240);
            sb.append("<html xmlns=\"http://www.w3.org/1999/xhtml\">\n");
            sb.append("<head>\n");
            sb.append("<body>");

            XmlResourceParser xml = activity.getResources().getXml(R.xml.releasenotes);

            String changesInThisVersion = activity.getString(R.string.changes_in_this_version);
            String changesInVersionPrefix = activity.getString(R.string.changes_in_version_prefix);

            // Holds the name of the most recent start or end tag; TEXT events are used only while
            // it is "change".
            String currentTag = null;
            // Reset to "general" at each notes start, so the first premium change in every notes
            // block gets its own heading.
            String changeType = null;

            // Both flags are set by change texts and cleared when their footnote is written at the
            // end of the notes block, so each block lists only its own footnotes.
            boolean hasUnofficialHint = false;
            boolean hasRootHint = false;

            while (true) {
                int eventType = xml.next();
                if (eventType == XmlResourceParser.END_DOCUMENT) {
                    break;
                }
                switch (eventType) {
                    case XmlResourceParser.START_TAG: {
                        currentTag = xml.getName();
                        if ("notes".equals(currentTag)) {
                            String version = xml.getAttributeValue(null, "version");
                            // For example, version "1.12.0" gets the changes_in_this_version
                            // heading, while "1.11.0" gets the prefix followed by " 1.11.0".
                            if ("1.12.0".equals(version)) {
                                sb.append("<b>").append(changesInThisVersion).append("</b><br />\n");
                            } else {
                                sb.append("<b>").append(changesInVersionPrefix).append(' ').append(version).append("</b><br />\n");
                            }
                            changeType = "general";
                            // Opens a small element that stays open for all changes of this notes
                            // block and is closed in the END_TAG case.
                            sb.append("<small><b>").append(activity.getString(R.string.changes_general)).append("</b><br />\n");
                        } else if ("change".equals(currentTag)) {
                            // For the types general, premium, premium, the heading is printed once
                            // before the first premium change. A later general followed by premium
                            // prints it again.
                            String previousChangeType = changeType;
                            changeType = xml.getAttributeValue(null, "type");
                            // print the premium heading once, when the first premium change follows other changes
                            if ("premium".equals(changeType) && !"premium".equals(previousChangeType)) {
                                sb.append("<br />\n");
                                sb.append("<b>").append(activity.getString(R.string.changes_premium)).append("</b><br />");
                            }
                        }
                        break;
                    }
                    case XmlResourceParser.TEXT: {
                        if ("change".equals(currentTag)) {
                            String text = xml.getText();
                            // Turns the superscript markers into plain asterisks. "<sup>**</sup>"
                            // does not contain "<sup>*</sup>", so the two replacements do not
                            // interfere.
                            String displayText = text.replace("<sup>*</sup>", "*");
                            displayText = displayText.replace("<sup>**</sup>", "**");
                            sb.append("- ").append(displayText).append("<br />\n");
                            // Because of the else-if, a text containing both markers sets only the
                            // single-asterisk flag.
                            if (text.contains("<sup>*</sup>")) {
                                hasUnofficialHint = true;
                            } else if (text.contains("<sup>**</sup>")) {
                                hasRootHint = true;
                            }
                        }
                        break;
                    }
                    case XmlResourceParser.END_TAG: {
                        currentTag = xml.getName();
                        // Closing a notes element writes that block's footnotes, resets their
                        // flags and closes the small element opened at the start tag.
                        if ("notes".equals(currentTag)) {
                            sb.append("<br />");
                            if (hasUnofficialHint) {
                                sb.append("* ").append(activity.getString(R.string.support_hint_unofficial)).append("<br />\n");
                                hasUnofficialHint = false;
                            }
                            if (hasRootHint) {
                                sb.append("** ").append(activity.getString(R.string.support_hint_root)).append("<br />\n");
                                hasRootHint = false;
                            }
                            sb.append("</small>\n<br />\n<br />\n<br />");
                        }
                        break;
                    }
                }
            }
            sb.append("</body></html>");
            xml.close();

            return sb.toString();
        } catch (Exception e) {
            if (logger.isLoggable(Level.SEVERE)) {
                logger.log(Level.SEVERE, "Could not load release notes", e);
            }
            return activity.getString(R.string.error_loading_release_notes);
        }
    }

    /**
     * Any stored value that differs from "1.12.0", older or newer, triggers the dialog. The
     * version is written before showing, so if showing fails the error is only logged and the
     * screen is not retried until the stored value changes or the file is deleted.
     */
    public void showSplashScreenIfNeeded() {
        try {
            String lastShownVersion = readLastSeenVersion();
            // For example, a stored "1.11.0" gives a non-zero compareTo and shows the single
            // release-notes page, while a stored "1.12.0" shows nothing.
            if (lastShownVersion == null || lastShownVersion.compareTo("1.12.0") != 0) {
                boolean firstRun = lastShownVersion == null;
                writeLastSeenVersion("1.12.0");
                showSplashScreen(firstRun);
            }
        } catch (Exception e) {
            if (logger.isLoggable(Level.SEVERE)) {
                logger.log(Level.SEVERE, "Could not show splashscreen", e);
            }
        }
    }

    /**
     * Returns the first line of "lssv.txt", or null when the file does not exist. readLine also
     * gives null for an empty file. I/O errors other than a missing file propagate to
     * showSplashScreenIfNeeded.
     */
    @Nullable
    private String readLastSeenVersion() throws IOException {
        String lastSeenVersion = null;
        try {
            FileInputStream fis = activity.openFileInput("lssv.txt");
            BufferedReader br = new BufferedReader(new InputStreamReader(fis), 8192);
            lastSeenVersion = br.readLine();
        } catch (FileNotFoundException e) {
            if (logger.isLoggable(Level.FINE)) {
                logger.log(Level.FINE, "Could not get lssv " + e);
            }
        }
        return lastSeenVersion;
    }

    private void writeLastSeenVersion(String currentVersion) throws IOException {
        // MODE_PRIVATE replaces any earlier content. No newline is written, and readLine reads the
        // whole value back.
        FileOutputStream fos = activity.openFileOutput("lssv.txt", Context.MODE_PRIVATE);
        BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(fos), 8192);
        bw.append(currentVersion);
        // Closing flushes the buffered text into the file; without it the file could stay empty.
        bw.close();
    }

    /**
     * After deletion the next showSplashScreenIfNeeded sees null and shows the full first-run
     * sequence. A failed delete is logged, not thrown.
     */
    public void deleteVersionFile() {
        try {
            IoUtils.deleteFile(activity.getFileStreamPath("lssv.txt"));
        } catch (IOException e) {
            if (logger.isLoggable(Level.SEVERE)) {
                logger.log(Level.SEVERE, "Could not delete file", e);
            }
        }
    }
}
