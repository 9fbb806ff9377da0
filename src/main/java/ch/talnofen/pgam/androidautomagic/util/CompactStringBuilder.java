/*
 * Builds a short debug string for any object. Formatters live in one static map keyed by class,
 * and lookups match only a value's exact runtime class, never a superclass. toCompactString starts
 * buildCompactString, which lists an object's fields. formatValue renders each field value through
 * a registered formatter, an element-by-element array walk, the value's own toString, or a nested
 * field listing.
 */
package ch.talnofen.pgam.androidautomagic.util;

import java.lang.ref.ReferenceQueue;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CompactStringBuilder
{
	@NonNls
	@NotNull
	private static final Logger logger = Logger.getLogger(CompactStringBuilder.class.getName());

	@NotNull
	private static final HashMap formatters = new HashMap();

	static
	{
		registerFormatter(Logger.class, new LoggerFormatter());
		registerFormatter(ReferenceQueue.class, new ObjectFormatter());
		// This entry only matches values whose class is exactly Object, because getFormatter is
		// called with getClass().
		registerFormatter(Object.class, new ObjectFormatter());
		registerFormatter(char[].class, new CharArrayFormatter());
		registerFormatter(int[].class, new IntArrayFormatter());
		registerFormatter(boolean[].class, new BooleanArrayFormatter());
		registerFormatter(String.class, new StringFormatter());
	}

	private CompactStringBuilder()
	{
		// utility class, not instantiable
	}

	/**
	 * Registering a class that already has a formatter replaces the old one.
	 */
	public static void registerFormatter(@NotNull Class c, @NotNull ValueFormatter formatter)
	{
		formatters.put(c, formatter);
	}

	@Nullable
	public static ValueFormatter getFormatter(@NotNull Class c)
	{
		return (ValueFormatter) formatters.get(c);
	}

	@NotNull
	public static String toCompactString(@Nullable Object o)
	{
		// Starting at depth 0 with limit 3 lets nested objects that lack their own toString expand
		// three levels below the top object; at depth 3, String.valueOf is used instead.
		return buildCompactString(o, 0, 3);
	}

	@NonNls
	@NotNull
	private static String buildCompactString(@Nullable Object o, int currentDepth, int maxDepth)
	{
		if (o == null)
		{
			return "null";
		}

		// Object arrays go straight to formatValue, so the result is a bracketed list rather than
		// a type name with fields.
		if (o instanceof Object[])
		{
			return formatValue(o, currentDepth, maxDepth);
		}

		StringBuilder sb = new StringBuilder(100);

		sb.append(o.getClass().getSimpleName());
		sb.append('{');

		boolean foundField = false;

		Class c = o.getClass();
		// Walks from the runtime class up through every superclass, so inherited fields come after
		// the class's own, with no mark of which class declared them.
		while (c != null)
		{
			for (Field field : c.getDeclaredFields())
			{
				// Only fields that are both static and final are skipped; static fields that are
				// not final are still listed.
				if (!Modifier.isStatic(field.getModifiers()) || !Modifier.isFinal(field.getModifiers()))
				{
					field.setAccessible(true);
					try
					{
						String valueString = formatValue(field.get(o), currentDepth, maxDepth);
						sb.append(field.getName()).append('=').append(valueString);
					}
					catch (IllegalAccessException e)
					{
						if (logger.isLoggable(Level.SEVERE))
						{
							logger.log(Level.SEVERE, "Could not create compact string", e);
						}
					}
					sb.append(", ");

					foundField = true;
				}
			}

			c = c.getSuperclass();
		}

		// Removes the last ", " separator; an object with no listed fields gives e.g. Foo{}.
		if (foundField)
		{
			sb.delete(sb.length() - 2, sb.length());
		}

		sb.append('}');
		return sb.toString();
	}

	@NonNls
	@NotNull
	private static String formatValue(@Nullable Object value, int currentDepth, int maxDepth)
	{
		if (value == null)
		{
			return "null";
		}

		ValueFormatter formatter = getFormatter(value.getClass());
		if (formatter != null)
		{
			return formatter.format(value);
		}

		// Elements are formatted recursively at the same depth: {"a",null} gives ["a",null]
		// through the String formatter and the null case.
		if (value instanceof Object[])
		{
			Object[] objectArray = (Object[]) value;

			StringBuilder sb = new StringBuilder(objectArray.length * 5);

			sb.append('[');

			for (Object val : objectArray)
			{
				sb.append(formatValue(val, currentDepth, maxDepth));
				sb.append(',');
			}

			if (objectArray.length > 0)
			{
				sb.delete(sb.length() - 1, sb.length());
			}

			sb.append(']');

			return sb.toString();
		}

		try
		{
			// checks if the toString method is overridden in the class
			Method method = ReflectionUtils.findDeclaredMethod(value.getClass(), "toString");
			// When the method found was declared by a class other than Object, the value's own
			// toString is used, and any exception it throws becomes a short message naming the
			// class.
			if (method.getDeclaringClass() != Object.class)
			{
				try
				{
					return value.toString();
				}
				catch (Exception e2)
				{
					return "toString failed for " + value.getClass().getSimpleName();
				}
			}
		}
		catch (NoSuchMethodException ignored)
		{
		}

		// A value with no formatter and no own toString is expanded into its fields one level
		// deeper, until the depth limit is reached.
		if (currentDepth < maxDepth)
		{
			return buildCompactString(value, currentDepth + 1, maxDepth);
		}

		return String.valueOf(value);
	}

}
