/*
 * Shows the message log held by the action manager service as text, optionally narrowed to entries
 * that contain a filter string. It registers itself as log listener; each update submits a
 * FilterRefreshTask to a TaskCoalescer that runs on the UI-thread Handler, and that task calls
 * refreshLog. The options menu sets the filter, clears the log, mails it, opens preferences and
 * toggles auto-scroll. The text size follows the "log_font_size" preference. If no service is
 * available at creation the activity finishes at once and the remaining fields stay unset.
 */
package ch.talnofen.pgam.androidautomagic.logging;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import ch.talnofen.pgam.androidautomagic.PreferencesActivity;
import ch.talnofen.pgam.androidautomagic.R;
import ch.talnofen.pgam.androidautomagic.service.ActionManagerService;
import ch.talnofen.pgam.androidautomagic.service.ActionManagerServiceHolder;
import ch.talnofen.pgam.androidautomagic.util.IoUtils;
import ch.talnofen.pgam.androidautomagic.util.TaskCoalescer;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class LogActivity extends Activity implements SharedPreferences.OnSharedPreferenceChangeListener, LogListener
{
	@NonNls
	private static final Logger logger = Logger.getLogger(LogActivity.class.getName());
	private ActionManagerService actionManager;
	/**
	 * Null means no filtering; FilterRefreshTask reads it so that coalesced refreshes keep the
	 * current filter.
	 */
	@Nullable
	String filterText;
	@NotNull
	private TextView logView;
	@NotNull
	ScrollView scrollView;
	@NotNull
	private Handler handler;
	@NotNull
	private TaskCoalescer refresher;
	@NotNull
	private FilterRefreshTask refreshTask;
	@NotNull
    private SharedPreferences preferences;
	/**
	 * When true, every refresh scrolls to the bottom; menu items 6 and 7 switch it off and on.
	 */
	boolean autoScroll;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		actionManager = ActionManagerServiceHolder.instance.getService();
		// Without the service there is no log to show; onDestroy checks the same field so it skips
		// cleanup of the parts that were never created.
		if (actionManager == null)
		{
			finish();
		}
		else
		{
			// Handler() binds to the looper of the calling thread, here the UI thread, so
			// coalesced refreshes run where views may be changed.
			handler = new Handler();
			refresher = new TaskCoalescer(100L, handler);

			actionManager.setLogListener(this);

			setContentView(R.layout.log_activity);
			scrollView = (ScrollView) findViewById(R.id.log_scroll_view);
			logView = (TextView) findViewById(R.id.log_text_view);

			preferences = PreferenceManager.getDefaultSharedPreferences(this);
            
            // The preference is stored as a string and parsed to an integer size, with 12 as the
            // default.
            logView.setTextSize(Integer.parseInt(preferences.getString("log_font_size", "12")));
            preferences.registerOnSharedPreferenceChangeListener(this);

			Intent intent = getIntent();
			// Another screen can open the log already filtered by passing the "filtertext" extra.
			if (intent != null && intent.getStringExtra("filtertext") != null)
			{
				refreshLog(intent.getStringExtra("filtertext"));
			}
			else
			{
				refreshLog(null);
			}

			// The scroll runnable posted by refreshLog runs only after onCreate returns, so it
			// already sees true here.
			autoScroll = true;
		}
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		if (actionManager != null)
		{
			// Unregisters so the service stops calling back into a destroyed activity; the
			// coalescer is stopped so no pending refresh touches its views.
			actionManager.setLogListener((LogListener) null);
            
            preferences.unregisterOnSharedPreferenceChangeListener(this);
			refresher.stop();
		}
	}

    @Override
    public void onLogUpdate()
    {
		// This may be called from whichever thread is logging, so it only hands work to the
		// coalescer and never touches views directly.
		refreshTask = new FilterRefreshTask(this);
		refresher.submit(refreshTask);
    }

	/**
	 * Rebuilds the whole text from the service's message log on every call. The filter is a
	 * case-sensitive substring match, and an empty log gives empty text. The filter passed in is
	 * stored so that later refreshes reuse it.
	 */
	void refreshLog(@Nullable String filterText)
	{
		this.filterText = filterText;
		StringBuilder sb = new StringBuilder(10 * 1000);
		LinkedList<String> messageLog = actionManager.getMessageLog();
		// Locked while iterating because log handlers may append to the same list from other
		// threads.
		synchronized (messageLog)
		{
			for (String logEntry : messageLog)
			{
				if (this.filterText == null || logEntry.contains(this.filterText))
				{
					sb.append(logEntry).append('\n');
				}
			}
		}
		logView.setText(sb.toString());
		// Posted so the scroll happens after the TextView has taken the new text; ScrollView
		// clamps 999999 to the bottom.
		logView.post(new Runnable()
		{
			public void run()
			{
				if (autoScroll)
				{
					scrollView.scrollTo(0, 999999);
				}
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(@NotNull Menu menu)
	{
		super.onCreateOptionsMenu(menu);

		// Item ids used in onOptionsItemSelected: 1 clears, 2 filters, 4 sends, 5 opens
		// preferences, 6 and 7 turn auto-scroll off and on.
		menu.add(0, 2, 0, R.string.menu_edit_filter_text).setIcon(R.drawable.ic_menu_compose);
		menu.add(0, 1, 0, R.string.menu_clear_log).setIcon(R.drawable.ic_menu_close_clear_cancel);
		menu.add(0, 4, 0, R.string.menu_send_log).setIcon(R.drawable.ic_menu_send);
		menu.add(0, 5, 0, R.string.menu_preferences).setIcon(R.drawable.ic_menu_preferences);
		menu.add(0, 7, 0, R.string.menu_autoscroll_on).setIcon(R.drawable.ic_menu_play_clip);
		menu.add(0, 6, 0, R.string.menu_autoscroll_off).setIcon(R.drawable.ic_menu_stop);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Only the auto-scroll item that would change the current state is shown.
		menu.findItem(7).setVisible(!autoScroll);
		menu.findItem(6).setVisible(autoScroll);
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(@NotNull MenuItem item)
	{
		switch (item.getItemId())
		{
			case 1:
				// Clearing empties the in-memory list first, redraws, and then deletes the
				// "log.txt" file; a failed delete is only logged.
				LinkedList<String> messageLog = actionManager.getMessageLog();
				synchronized (messageLog)
				{
					messageLog.clear();
				}
				refreshLog(filterText);

				try
				{
					File file = ActionManagerService.getFile("log.txt");
					if (file.exists())
					{
						IoUtils.deleteFile(file);
					}
				}
				catch (Exception e)
				{
					if (logger.isLoggable(Level.SEVERE))
					{
						logger.log(Level.SEVERE, "Could not delete the internal log file", e);
					}
				}

				return true;
			case 2:
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(getString(R.string.filter_text_title));
				final EditText text = new EditText(this);
				text.setText(filterText != null ? filterText : "");
				builder.setView(text);
				builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int whichButton)
					{
						String value = text.getText().toString();
						// An empty entry removes the filter; contains("") would match every entry
						// anyway.
						if (value.length() > 0)
						{
							refreshLog(value);
						}
						else
						{
							refreshLog(null);
						}
					}
				});
				builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int whichButton)
					{
						// ignored
					}
				});
				builder.create().show();
				return true;
			case 3:
				refreshLog(null);
				return true;
			case 5:
				startActivity(new Intent(this, PreferencesActivity.class));
				return true;
			case 6:
				autoScroll = false;
				return true;
			case 7:
				autoScroll = true;
				// Turning auto-scroll back on jumps to the bottom at once instead of waiting for
				// the next update.
				scrollView.scrollTo(0, 999999);
				return true;
			case 4:
				confirmAttachFlows();
				return true;
			default:
				return false;
		}
	}

	/**
	 * Asks whether to attach the flows file; both answers send the log, and cancelling the dialog
	 * sends nothing.
	 */
	private void confirmAttachFlows()
	{
		new AlertDialog.Builder(this).setTitle(R.string.attach_flows_title)
				.setMessage(R.string.attach_flows_message).setPositiveButton(R.string.yes,
				new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int id)
					{
						sendLog(true);
					}
				}).setNegativeButton(R.string.no, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				sendLog(false);
			}
		}).setCancelable(true).create().show();
	}

	/**
	 * Writes the log to "log_mail.txt" and offers it, optionally with "flows.xml", to any app that
	 * handles ACTION_SEND_MULTIPLE. If the file cannot be written, nothing is sent; without
	 * external storage a toast is shown instead.
	 */
	private void sendLog(boolean attachFlow)
	{
		Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);
		emailIntent.setType("text/plain");
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.send_log_subject));
		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.send_log_message));
		emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@logs.example"});

		if (ActionManagerService.isExternalStorageAvailable())
		{
			ArrayList<Uri> uris = new ArrayList<Uri>();

			File file = ActionManagerService.getFile("log_mail.txt");
			try
			{
				FileWriter fileWriter = new FileWriter(file);
				// The shown text is saved, so an active filter also narrows what is mailed.
				fileWriter.write(logView.getText().toString());
				fileWriter.close();
				uris.add(Uri.fromFile(file));
			}
			catch (IOException e)
			{
				if (logger.isLoggable(Level.SEVERE))
				{
					logger.log(Level.SEVERE, "Could not save Log to file '" + file + "'", e);
				}
				return;
			}

			if (attachFlow)
			{
				uris.add(Uri.fromFile(ActionManagerService.getFile("flows.xml")));
			}

			emailIntent.putParcelableArrayListExtra(android.content.Intent.EXTRA_STREAM, uris);
			startActivity(Intent.createChooser(emailIntent, getString(R.string.menu_send_log)));
		}
		else
		{
			Toast.makeText(this, getString(R.string.can_not_save_log_external_storage_is_not_available), Toast.LENGTH_LONG).show();
		}
	}

    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String s) {
            // Only the font-size key is handled; other preference changes are ignored.
            if("log_font_size".equals(s)) {
                    logView.setTextSize(Integer.parseInt(sharedPreferences.getString("log_font_size", "12")));
            }
    }
}
