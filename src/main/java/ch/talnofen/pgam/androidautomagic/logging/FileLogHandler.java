/*
 * Keeps a bounded in-memory history of formatted log records and, while file logging is enabled,
 * appends each one to a log file on a background thread started on demand. publish formats the
 * record plus any stack trace, stores it in the shared recentRecords list, queues it for the
 * writer and then notifies the listener. The writer drains the queue, rotates the file once it
 * passes 500 KiB and exits after two idle seconds, clearing writerThread so a later publish starts
 * a new one. A formatter must be set before the first publish, since the constructor installs
 * none.
 */
package ch.talnofen.pgam.androidautomagic.logging;

import android.util.Log;

import ch.talnofen.pgam.androidautomagic.util.IoUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.LinkedList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class FileLogHandler extends Handler
{
	@NotNull
	private final LinkedList recentRecords;
	@NotNull
	final File logFile;
	@NotNull
	final File previousLogFile;
	@Nullable
	Thread writerThread;
	/**
	 * Hand-off between publish, which adds formatted lines, and the writer thread, which takes
	 * them in arrival order.
	 */
	@NotNull
	LinkedBlockingQueue pendingWrites;
	@Nullable
	private LogListener listener;
    private boolean fileLoggingEnabled;

	public FileLogHandler(LinkedList recentRecords, File logFile, File previousLogFile)
	{
		this.recentRecords = recentRecords;
		this.logFile = logFile;
		this.previousLogFile = previousLogFile;

		pendingWrites = new LinkedBlockingQueue();
	}

    public void setFileLoggingEnabled(boolean flag) {
        fileLoggingEnabled = flag;
    }
    
	@Override
	public void close()
	{
	}

	@Override
	public void flush()
	{
	}

	@Override
	public void publish(@NotNull LogRecord record)
	{
		StringBuilder str = new StringBuilder(200);
		str.append(getFormatter().format(record));

		Throwable t = record.getThrown();
		if (t != null)
		{
			str.append('\n');
			try
			{
				StringWriter sw = new StringWriter();
				PrintWriter pw = new PrintWriter(sw);
				t.printStackTrace(pw);
				pw.close();
				str.append(sw.toString());
			}
			catch (Exception ignored)
			{
			}
		}

		final String strStr = str.toString();
		synchronized (recentRecords)
		{
			recentRecords.add(strStr);
			// Caps the history at 300 entries; the 301st add drops the oldest one.
			if (recentRecords.size() > 300)
			{
				recentRecords.removeFirst();
			}
		}

		if (fileLoggingEnabled)
		{
			pendingWrites.add(strStr);

			// The writer clears this field itself when it stops, so a new writer is started only
			// once the previous one has gone idle.
			if (writerThread == null)
			{
				Log.i("Handler", "starting writer");
				// writes queued lines to the log file and stops after being idle for two seconds
				writerThread = new Thread()
				{
					@Override
					public void run()
					{
						int seconds = 2;
						while (true)
						{
							String line;
							try
							{
								// Waits up to two seconds for a line; null means the queue stayed
								// empty, which ends the thread.
								line = (String) pendingWrites.poll(seconds, TimeUnit.SECONDS);
								if (line == null)
								{
									break;
								}

								BufferedWriter writer = null;
								try
								{
									// Rotates above 500 * 1024 = 512000 bytes: the current file
									// becomes previousLogFile. If the rename fails, the delete
									// discards the old content instead.
									if (logFile.exists() && logFile.length() > 500 * 1024)
									{
										logFile.renameTo(previousLogFile);
										logFile.delete();
									}

									// Opened in append mode and closed after each line, so
									// everything written so far is on disk whenever the writer
									// waits.
									writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(logFile, true)), 8192);
									writer.append(line).append('\n');
									writer.close();
								}
								catch (IOException e)
								{
								}
								finally
								{
									// Covers the path where append throws before the explicit
									// close.
									IoUtils.closeQuietly(writer);
								}
							}
							catch (InterruptedException e)
							{
								break;
							}
						}

						writerThread = null;
						Log.i("Handler", "writer stopped");
					}
				};
				writerThread.start();
			}
		}

		// Read once into a local, so a concurrent setListener(null) cannot turn the null check and
		// the call into a NullPointerException.
		LogListener listener = this.listener;
		if (listener != null)
		{
			listener.onLogUpdate();
		}
	}

	public void setListener(@Nullable LogListener listener)
	{
		this.listener = listener;
	}
}
