/*
 * Renders a boolean array as its elements in brackets, separated by commas with no spaces, and
 * returns the text null for a null value.
 */
package ch.talnofen.pgam.androidautomagic.util;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class BooleanArrayFormatter
		implements ValueFormatter
{
	@NonNls
	@NotNull
	public String format(@Nullable Object value)
	{
		if (value != null)
		{
			boolean[] booleanArray = (boolean[]) value;

			StringBuilder sb = new StringBuilder(booleanArray.length * 5);

			sb.append('[');
			for (boolean bool : booleanArray)
			{
				sb.append(bool).append(',');
			}
			if (booleanArray.length > 0)
			{
				// Drops the trailing comma, so {true,false} gives [true,false], while an empty
				// array skips this and gives [].
				sb.delete(sb.length() - 1, sb.length());
			}
			sb.append(']');

			return sb.toString();
		}
		return "null";
	}
}
