/*
 * Static helpers that turn flows, triggers, conditions, actions, bundles and timestamps into
 * readable text for log messages. Flows appear as their display text in square brackets, and items
 * are labelled by their kind.
 */
package ch.talnofen.pgam.androidautomagic.logging;

import android.os.Bundle;

import ch.talnofen.pgam.androidautomagic.execution.DisplayableValue;
import ch.talnofen.pgam.androidautomagic.action.Action;
import ch.talnofen.pgam.androidautomagic.condition.Condition;
import ch.talnofen.pgam.androidautomagic.flow.Flow;
import ch.talnofen.pgam.androidautomagic.trigger.Trigger;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class LogFormat
{
	@NonNls
	private final static DateFormat timestampFormat = new SimpleDateFormat("EE dd.MM.yyyy HH:mm:ss.SSS");

	@NonNls
	@NotNull
	public static String flowToString(@NotNull Flow flow)
	{
		return "[" + flow.getDisplayText() + "]";
	}

	@NonNls
	@NotNull
	public static String describeItem(@Nullable Flow flow, @Nullable DisplayableValue item)
	{
		if (flow == null)
		{
			if (item instanceof Trigger)
			{
				return "Trigger '" + item.getDisplayText() + "'";
			}
			else if (item instanceof Condition)
			{
				return "Condition '" + item.getDisplayText() + "'";
			}
			else if (item instanceof Action)
			{
				return "Action '" + item.getDisplayText() + "'";
			}
			else if (item != null)
			{
				return "Object '" + item.getDisplayText() + "'";
			}
			else
			{
				return "";
			}
		}
		else
		{
			if (item instanceof Trigger)
			{
				return "[" + flow.getDisplayText() + "] Trigger '" + item.getDisplayText() + "'";
			}
			else if (item instanceof Condition)
			{
				return "[" + flow.getDisplayText() + "] Condition '" + item.getDisplayText() + "'";
			}
			else if (item instanceof Action)
			{
				return "[" + flow.getDisplayText() + "] Action '" + item.getDisplayText() + "'";
			}
			else if (item != null)
			{
				return "[" + flow.getDisplayText() + "] Object '" + item.getDisplayText() + "'";
			}
			else
			{
				return "[" + flow.getDisplayText() + "]";
			}
		}
	}

	@NonNls
	@NotNull
	public static String triggerToString(@NotNull Trigger trigger)
	{
		return "Trigger '" + trigger.getDisplayText() + "'";
	}

	/**
	 * Each entry becomes "key=value, " in keySet order, including a trailing separator. An empty
	 * bundle gives "" and a null bundle gives the text "null".
	 */
	public static String bundleToString(@Nullable Bundle bundle)
	{
		if (bundle == null)
		{
			return "null";
		}
		else
		{
			StringBuilder str = new StringBuilder(100);
			for (String key : bundle.keySet())
			{
				str.append(key).append('=').append(bundle.get(key)).append(", ");
			}
			return str.toString();
		}
	}

	@NonNls
	@NotNull
	public static String formatTimestamp(long timestamp)
	{
		synchronized (timestampFormat)
		{
			return timestampFormat.format(new Date(timestamp));
		}
	}
}
