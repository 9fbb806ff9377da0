/*
 * Writes a char array's characters in brackets as one run, so {'a','b'} gives [ab].
 */
package ch.talnofen.pgam.androidautomagic.util;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CharArrayFormatter
		implements ValueFormatter
{
	@NotNull
	public String format(@Nullable Object value)
	{
		return "[" + new String((char[]) value) + "]";
	}
}
