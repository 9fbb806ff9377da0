/*
 * Configures CsvReader and CsvWriter for comma-separated, double-quoted, newline-terminated text,
 * and uses them to split one line into fields or join fields into one line. The escaped variants
 * hide commas inside curly braces behind a placeholder while the reader or writer runs, so a
 * braced group stays one field, and then put the commas back. No join method ends the record, so
 * joined results carry no line terminator.
 */
package ch.talnofen.pgam.androidautomagic.util.csv;

import ch.talnofen.pgam.androidautomagic.util.AppException;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;

import org.jetbrains.annotations.NotNull;

/**
 * Helpers for creating CsvReaders and CsvWriters and for splitting and joining csv lines.
 */
public class CsvUtils {

   @NotNull
   public static CsvReader createReader(@NotNull Reader reader) {
      CsvReader csvReader = new CsvReader(reader);

      csvReader.setSeparator(',');
      csvReader.setQuoteChar('"');
      csvReader.setEscapeChar('"');
      csvReader.setLineSeparator("\n");

      return csvReader;
   }

   @NotNull
   public static CsvWriter createWriter(@NotNull Writer writer) {
      CsvWriter csvWriter = new CsvWriter(writer);
      csvWriter.setSeparator(",");
      csvWriter.setQuote("\"");
      csvWriter.setEscapedQuote("\"");
      csvWriter.setLineTerminator("\n");
      csvWriter.setAlwaysQuote(false);
      csvWriter.setStripNewlines(false);
      return csvWriter;
   }

   /**
    * Reads only the first record, so any text after the first newline is ignored. An empty line,
    * or one holding a single empty field, gives an empty list.
    */
   @NotNull
   public static ArrayList parseLine(@NotNull String line) {
      CsvReader csvReader = CsvUtils.createReader(new StringReader(line));
      ArrayList list;
      try {
         list = csvReader.readRecords();
         if (CsvReader.isEmptyRecord(list) || (list == null)) {
            list = new ArrayList();
         }
         return list;
      } catch (IOException e) {
         throw new AppException("Could not split string '" + line + "'", e);
      }
   }

   @NotNull
   public static ArrayList parseEscapedLine(@NotNull String line) {
      // For a,{b,c},d the braced comma is hidden, so the reader returns three fields, and the loop
      // below restores the middle one to {b,c}.
      String replacedLine = CsvUtils.escapeCommas(line, "§§§§§");
      CsvReader csvReader = CsvUtils.createReader(new StringReader(replacedLine));
      ArrayList list;
      try {
         list = csvReader.readRecords();
         if (CsvReader.isEmptyRecord(list) || (list == null)) {
            list = new ArrayList();
         } else {
            for (int i = 0; i < list.size(); i++) {
               String elem = (String) list.get(i);
               elem = elem.replace("§§§§§", ",");
               list.set(i, elem);
            }
         }
         return list;
      } catch (IOException e) {
         throw new AppException("Could not split string '" + line + "'", e);
      }
   }

   @NotNull
   public static String joinEscaped(@NotNull Collection elements) {
      StringWriter out = new StringWriter();
      try {
         CsvWriter csvWriter = CsvUtils.createWriter(out);

         for (String element : (Collection<String>) elements) {
            // Hiding the braced commas keeps writeField from quoting a field only because of them:
            // ["a", "{b,c}"] joins to a,{b,c} here, while joinLine gives a,"{b,c}".
            csvWriter.writeField(CsvUtils.escapeCommas(element, "§§§§§"));
         }
      } catch (IOException e) {
         throw new AppException("Could not join elements: " + elements, e);
      }

      return out.toString().replace("§§§§§", ",");
   }

   @NotNull
   public static String joinLine(@NotNull Collection elements) {
      StringWriter out = new StringWriter();
      try {
         CsvWriter csvWriter = CsvUtils.createWriter(out);

         for (String element : (Collection<String>) elements) {
            csvWriter.writeField(element);
         }

      } catch (IOException e) {
         throw new AppException("Could not join elements: " + elements, e);
      }

      return out.toString();
   }

   @NotNull
   public static String joinWithSeparator(@NotNull Collection elements, @NotNull String separator) {
      StringWriter out = new StringWriter();
      try {
         CsvWriter csvWriter = CsvUtils.createWriter(out);
         csvWriter.setSeparator(separator);

         for (String element : (Collection<String>) elements) {
            csvWriter.writeField(element);
         }

      } catch (IOException e) {
         throw new AppException("Could not join elements: " + elements, e);
      }

      return out.toString();
   }

   /**
    * Tracks brace depth, so nested groups work: in {a,{b},c},d both commas inside the outer braces
    * are replaced and the last one is kept. A closing brace at depth zero is copied without
    * changing the depth.
    */
   public static String escapeCommas(@NotNull String in, String replaceValue) {
      StringBuilder sb = new StringBuilder(in.length() * 2);
      int inner = 0;
      for (char ch : in.toCharArray()) {
         if (ch == '{') {
            sb.append(ch);
            inner++;
         } else if ((ch == '}') && (inner > 0)) {
            sb.append(ch);
            inner--;
         } else if (inner > 0) {
            if (ch == ',') {
               sb.append(replaceValue);
            } else {
               sb.append(ch);
            }
         } else {
            sb.append(ch);
         }
      }
      return sb.toString();
   }
}
