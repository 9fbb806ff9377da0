/*
 * Wraps a value's text in double quotes without escaping, so ab gives "ab" and null gives the
 * quoted text "null".
 */
package ch.talnofen.pgam.androidautomagic.util;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class StringFormatter
		implements ValueFormatter
{
	@NotNull
	public String format(@Nullable Object value)
	{
		return "\"" + value + "\"";
	}
}
