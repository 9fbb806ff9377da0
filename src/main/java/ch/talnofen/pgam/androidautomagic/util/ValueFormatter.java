/*
 * Turns one value into text for CompactStringBuilder, which picks an implementation by the value's
 * exact class.
 */
package ch.talnofen.pgam.androidautomagic.util;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface ValueFormatter
{
	@NotNull
	String format(@Nullable Object value);
}
