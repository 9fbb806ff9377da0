/*
 * Renders a Logger as just its name, and null as the text null, so logger fields stay short in
 * compact strings.
 */
package ch.talnofen.pgam.androidautomagic.util;

import java.util.logging.Logger;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class LoggerFormatter
		implements ValueFormatter
{
	@NonNls
	@NotNull
	public String format(@Nullable Object value)
	{
		return (value != null) ? ((Logger) value).getName() : "null";
	}
}
