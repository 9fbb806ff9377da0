/*
 * Writes the given flows to one file on external storage through AutomationXml.exportFlows. On
 * success it opens a share chooser for that file with the flow names as subject. On failure the
 * user sees a toast and nothing is shared.
 */
package ch.talnofen.pgam.androidautomagic;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import ch.talnofen.pgam.androidautomagic.flow.Flow;
import ch.talnofen.pgam.androidautomagic.persistence.AutomationXml;
import ch.talnofen.pgam.androidautomagic.service.ActionManagerService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

/**
 * Sends flows to another device: the flows with their triggers, conditions and actions are
 * written to a .flows file, which FlowImportActivity imports, and offered through a share
 * chooser.
 */
public class FlowSender {

    @NonNls
    private static final Logger logger = Logger.getLogger(FlowSender.class.getName());

    public static void sendFlows(@NotNull Activity activity, @NotNull ActionManagerService service, @NotNull Set<Flow> flows) {
        // The file goes to external storage, so that the receiving app can read it.
        if (!ActionManagerService.isExternalStorageAvailable()) {
            Toast.makeText(activity, R.string.can_not_save_flows_external_storage_is_not_available, Toast.LENGTH_LONG).show();
            return;
        }

        // The name is fixed and FileOutputStream truncates the file, so each send replaces the
        // file of the previous one.
        File file = ActionManagerService.getFile("send.flows");
        try {
            FileOutputStream outputStream = new FileOutputStream(file);
            try {
                AutomationXml.exportFlows(service, outputStream, flows);
            } finally {
                outputStream.close();
            }
        } catch (IOException e) {
            if (logger.isLoggable(Level.SEVERE)) {
                logger.log(Level.SEVERE, "Could not write flows to file '" + file + "'", e);
            }
            Toast.makeText(activity, activity.getString(R.string.could_not_save_file, file.getName()), Toast.LENGTH_LONG).show();
            return;
        }

        // Joins display texts in the set's iteration order, so two flows give "Morning, Evening".
        StringBuilder names = new StringBuilder(100);
        for (Flow flow : flows) {
            if (names.length() > 0) {
                names.append(", ");
            }
            names.append(flow.getDisplayText());
        }

        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/xml");
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, names.toString());
        sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
        // The chooser title is singular only when exactly one flow is sent.
        activity.startActivity(Intent.createChooser(sendIntent, activity.getString(flows.size() == 1 ? R.string.menu_send_flow : R.string.menu_send_flows)));
    }
}
