/*
 * Renders an int array as its numbers in brackets, separated by commas with no spaces, or the text
 * null for a null value.
 */
package ch.talnofen.pgam.androidautomagic.util;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class IntArrayFormatter
		implements ValueFormatter
{
	@NonNls
	@NotNull
	public String format(@Nullable Object value)
	{
		if (value != null)
		{
			int[] intArray = (int[]) value;

			StringBuilder sb = new StringBuilder(intArray.length * 5);

			sb.append('[');
			for (int i : intArray)
			{
				sb.append(i).append(',');
			}
			if (intArray.length > 0)
			{
				// Removes the trailing comma, so {1,2,3} gives [1,2,3], while an empty array gives
				// [].
				sb.delete(sb.length() - 1, sb.length());
			}
			sb.append(']');

			return sb.toString();
		}
		return "null";
	}
}
