/*
 * Builds Locale objects either from three-letter ISO language and country codes, using lookup
 * tables filled once at class load, or from Java-style underscore strings. The hyphen form goes
 * through the tables; the underscore form uses its parts unchanged.
 */
package ch.talnofen.pgam.androidautomagic.util;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;

public class LocaleUtils {
   private static final Pattern HYPHEN = Pattern.compile("-");
   private static Map ISO3_TO_COUNTRY = new HashMap();
   private static Map ISO3_TO_LANGUAGE = new HashMap();

   static {
      // Replaces the maps created at the field declarations. Keys are lowercased three-letter
      // codes and values are the two-letter codes Locale reports; for example, "deu" maps to "de"
      // and "che" to "CH".
      String[] country = Locale.getISOCountries();
      ISO3_TO_COUNTRY = new HashMap(country.length);
      for (String element : country) {
         ISO3_TO_COUNTRY.put(new Locale("", element).getISO3Country().toLowerCase(), element);
      }

      String[] language = Locale.getISOLanguages();
      ISO3_TO_LANGUAGE = new HashMap();
      for (String element : language) {
         ISO3_TO_LANGUAGE.put(new Locale(element).getISO3Language().toLowerCase(), element);
      }
   }

   /**
    * Input case is ignored. A code missing from the table gives a null lookup, and Locale's
    * constructor throws NullPointerException on null.
    */
   public static Locale fromLanguage(String language) {
      return new Locale((String) ISO3_TO_LANGUAGE.get(language.toLowerCase()));
   }

   public static Locale fromLanguageCountry(String language, String country) {
      return new Locale((String) ISO3_TO_LANGUAGE.get(language.toLowerCase()), (String) ISO3_TO_COUNTRY.get(country.toLowerCase()));
   }

   public static Locale fromLanguageCountryVariant(String language, String country, String variant) {
      return new Locale((String) ISO3_TO_LANGUAGE.get(language.toLowerCase()), (String) ISO3_TO_COUNTRY.get(country.toLowerCase()), variant);
   }

   /**
    * Splits on hyphens into one to three parts: "eng-USA" becomes language en and country US. A
    * third part is passed on unchanged as the variant, and four or more parts raise an
    * AppException.
    */
   public static Locale parse(String locale) {
      Locale resultLocale;
      String[] tokens = HYPHEN.split(locale);
      if (tokens.length == 1) {
         resultLocale = fromLanguage(tokens[0]);
      } else if (tokens.length == 2) {
         resultLocale = fromLanguageCountry(tokens[0], tokens[1]);
      } else if (tokens.length == 3) {
         resultLocale = fromLanguageCountryVariant(tokens[0], tokens[1], tokens[2]);
      } else {
         throw new AppException("Unsupported locale definition '" + locale + "'");
      }
      return resultLocale;
   }

   /**
    * Uses the parts as given, so "de_CH" gives language de and country CH. Everything after the
    * second underscore becomes the variant, and surrounding whitespace is trimmed first.
    */
   public static Locale parseJavaString(@NotNull String localeStr) {
      String locStr = localeStr.trim();

      int i = locStr.indexOf('_');
      String language;
      Locale locale;
      if (i == -1) {
         locale = new Locale(locStr, "");
      } else {
         language = locStr.substring(0, i);

         int j = locStr.indexOf('_', i + 1);
         if (j == -1) {
            String country = locStr.substring(i + 1);
            locale = new Locale(language, country);
         } else {
            String country = locStr.substring(i + 1, j);
            String variant = locStr.substring(j + 1);

            locale = new Locale(language, country, variant);
         }
      }

      return locale;
   }
}
