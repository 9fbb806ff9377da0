/*
 * Handles uncaught exceptions by writing a plain-text report to a file, then passes the exception
 * on to the handler that was the default when the reporter was built. The report holds an optional
 * message, app and device details, and the stack trace. showErrorDialog later reads the file back,
 * deletes it and offers to send its text through an email chooser. writeErrorFile is static and
 * takes the target file and message as arguments, so it needs no reporter instance.
 */
package ch.talnofen.pgam.androidautomagic.errorreport;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;

import ch.talnofen.pgam.androidautomagic.FlowListActivity;
import ch.talnofen.pgam.androidautomagic.R;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CrashReporter implements Thread.UncaughtExceptionHandler
{
    @NotNull
    private File file;
    private Thread.UncaughtExceptionHandler defaultHandler;

    @NonNls
    private static final Logger LOGGER = Logger.getLogger(CrashReporter.class.getName());
    private String message;
    private long lastErrorTime;

    public CrashReporter(File file)
    {

        this.file = file;
        final Thread.UncaughtExceptionHandler defaultUncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        // When the current default is already a CrashReporter, its saved handler is taken instead,
        // so the reporter forwards to that earlier handler rather than to another reporter.
        defaultHandler = defaultUncaughtExceptionHandler instanceof CrashReporter ? ((CrashReporter) defaultUncaughtExceptionHandler).defaultHandler : defaultUncaughtExceptionHandler;
        message = "                                                                                                                 ";
        lastErrorTime = System.currentTimeMillis();
    }

    public void uncaughtException(Thread thread, @NotNull Throwable e)
    {
        // remember the last error message and when it changed
        if (System.currentTimeMillis() - lastErrorTime >= 60000 || !message.equals(e.getMessage()))
        {
            lastErrorTime = System.currentTimeMillis();
            message = e.getMessage() == null ? "" : e.getMessage();
        }

        try
        {
            // A failed write is only logged, and the exception still reaches the saved handler
            // below.
            writeErrorFile(file, null, e);
        } catch (IOException e1)
        {
            if (LOGGER.isLoggable(Level.SEVERE))
            {
                LOGGER.log(Level.SEVERE, "Could not store error file.", e1);
            }
        }

        defaultHandler.uncaughtException(thread, e);
    }

    /**
     * Builds the whole report in memory and then writes it in a single pass; an IOException
     * reaches the caller when the file cannot be opened or written.
     */
    public static void writeErrorFile(final @NotNull File file, final @Nullable String message, final @NotNull Throwable e) throws IOException
    {
        final StringBuilder sb = new StringBuilder(1000);

        if (message != null)
        {
            sb.append("Message: ").append(message).append("\n\n");
        }

        sb.append("Version: ").append("1.12.0").append('\n');
        sb.append("Premium: ").append(false).append('\n');
        sb.append("Package: ").append(FlowListActivity.class.getPackage()).append('\n');

        sb.append('\n');

        sb.append("Brand: ").append(Build.BRAND).append('\n');
        sb.append("Device: ").append(Build.DEVICE).append('\n');
        sb.append("Model: ").append(Build.MODEL).append('\n');
        sb.append("Id: ").append(Build.ID).append('\n');
        sb.append("Product: ").append(Build.PRODUCT).append('\n');

        sb.append('\n');

        sb.append("SDK: ").append(Build.VERSION.SDK).append('\n');
        sb.append("Release: ").append(Build.VERSION.RELEASE).append('\n');
        sb.append("Incremental: ").append(Build.VERSION.INCREMENTAL).append('\n');

        final StringWriter writer = new StringWriter();
        // printStackTrace includes the chain of causes.
        e.printStackTrace(new PrintWriter(writer));

        sb.append('\n').append(writer.getBuffer());

        // FileOutputStream without an append flag replaces any earlier report, and the writer uses
        // the platform default charset.
        final BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file)), 8192);
        bufferedWriter.append(sb);
        bufferedWriter.close();
    }

    /**
     * Reads the report line by line, ending every line with '\n', and deletes the file only after
     * a successful read. It then shows a dialog that cannot be cancelled, whose single button
     * opens a chooser for sending the report text as an email body. A missing or unreadable file
     * ends the method without a dialog and leaves the file in place.
     */
    public static void showErrorDialog(final @NotNull FlowListActivity activity, final @NotNull File file)
    {
        final StringBuilder sb = new StringBuilder(1000);
        try
        {
            final BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(new FileInputStream(file)), 8192);
            String line;

            while ((line = bufferedReader.readLine()) != null)
            {
                sb.append(line).append('\n');
            }

            bufferedReader.close();
        } catch (FileNotFoundException e)
        {
            return;
        } catch (IOException e)
        {
            return;
        }

        //noinspection ResultOfMethodCallIgnored
        file.delete();

        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
        alertDialogBuilder
                .setTitle(R.string.error_report_dialog_title)
                .setMessage(R.string.error_report_dialog_description)
                .setCancelable(false)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(@SuppressWarnings({"UnusedDeclaration"}) final DialogInterface dialog, @SuppressWarnings({"UnusedDeclaration"}) final int which)
                    {
                        final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);

                        // The message/rfc822 type makes the chooser offer apps that handle email.
                        emailIntent.setType("message/rfc822");
                        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, activity.getResources().getString(R.string.error_report_subject));
                        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, sb.toString());
                        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{"crash-reports@support.example"});

                        activity.startActivity(Intent.createChooser(emailIntent, activity.getResources().getString(R.string.error_report_title)));
                    }
                });

        // create alert dialog
        final AlertDialog alertDialog = alertDialogBuilder.create();

        // show it
        alertDialog.show();
    }
}
