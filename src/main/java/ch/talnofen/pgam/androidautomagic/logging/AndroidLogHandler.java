/*
 * Forwards java.util.logging records to Android's logcat. Each record's level is mapped to a log
 * priority, and its tag comes from the last segment of the logger name. The shared formatter puts
 * the thrown exception's stack trace after the message when there is one. close and flush do
 * nothing, because each record is printed straight away in publish.
 */
package ch.talnofen.pgam.androidautomagic.logging;

import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

public class AndroidLogHandler extends Handler
{
	private static final Formatter messageFormatter = new Formatter()
	{
		@Override
		public String format(LogRecord record)
		{
			String output;

			Throwable t = record.getThrown();
			if (t != null)
			{
				StringWriter sw = new StringWriter();
				PrintWriter pw = new PrintWriter(sw);
				// This is the raw message from the record, without parameter substitution,
				// followed by the stack trace on the next line.
				sw.write(record.getMessage());
				sw.write("\n");
				t.printStackTrace(pw);
				pw.flush();
				output = sw.toString();
			}
			else
			{
				output = record.getMessage();
			}

			return output;
		}
	};

	public AndroidLogHandler()
	{
		setFormatter(messageFormatter);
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
	public void publish(LogRecord record)
	{
		int level = toLogPriority(record.getLevel());
		
		String name = record.getLoggerName();
		int index = name.lastIndexOf('.');
		if (index != -1)
		{
			name = name.substring(index + 1);
		}
		String tag = "AM_" + name;
		// Keeps the tag within 23 characters; for example logger "x.SomeVeryLongClassName" gives
		// "AM_SomeVeryLongClassName" (24 characters), which is cut to "AM_SomeVeryLongClassNam".
		if (tag.length() > 23)
		{
			tag = tag.substring(0, 23);
		}

		try
		{
			Log.println(level, tag, getFormatter().format(record));
		}
		catch (RuntimeException e)
		{
			// Formatting or printing failures are reported under a fixed tag instead of reaching
			// the code that logged.
			Log.e("AndroidHandler", "Error logging message.", e);
		}
	}

	/**
	 * Converts a {@code Logger} logging level into an Android one.
	 */
	static int toLogPriority(Level level)
	{
		int value = level.intValue();
		// Checked from highest to lowest, so each level falls into the first band it reaches:
		// WARNING (900) gives WARN, CONFIG (700) and FINE (500) fall below INFO (800) and give
		// DEBUG.
		if (value >= Level.SEVERE.intValue())
		{
			return Log.ERROR;
		}
		else if (value >= Level.WARNING.intValue())
		{
			return Log.WARN;
		}
		else if (value >= Level.INFO.intValue())
		{
			return Log.INFO;
		}

		// everything below INFO is logged as debug
		return Log.DEBUG;
    }
}
