/*
 * Formats any value with String.valueOf, so null becomes the text null and other values use their
 * toString.
 */
package ch.talnofen.pgam.androidautomagic.util;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ObjectFormatter
		implements ValueFormatter {
	@NotNull
	public String format(@Nullable Object value) {
		return String.valueOf(value);
	}
}
