/*
 * Writes separated-value fields to a Writer, putting the separator before every field except the
 * first of a record. It quotes a field when its content would otherwise be ambiguous. Line breaks
 * inside a field are first rewritten to the configured terminator. Records are closed by
 * endRecord, which resets the first-field flag.
 */
package ch.talnofen.pgam.androidautomagic.util.csv;

import ch.talnofen.pgam.androidautomagic.util.Preconditions;

import java.io.IOException;
import java.io.Writer;

import org.jetbrains.annotations.NotNull;

/**
 * A simple writer for separated value lines (csv).
 */
public class CsvWriter {

   @NotNull
   private Writer writer;

   @NotNull
   private String separator;
   @NotNull
   private String lineTerminator;

   @NotNull
   private String quote;
   @NotNull
   private String escapedQuote;

   private boolean stripNewlines;
   private boolean alwaysQuote;
   /**
    * True until the first field of the current record has been written; it decides whether a
    * separator goes before the next field.
    */
   private boolean firstField;

   public CsvWriter(@NotNull Writer writer) {
      Preconditions.checkNotNull(writer);
      this.writer = writer;
      this.separator = "\t";
      this.lineTerminator = "\r\n";
      this.quote = "\"";
      this.escapedQuote = "\"";
      this.stripNewlines = false;
      this.alwaysQuote = false;
      this.firstField = true;
   }

   public void setSeparator(@NotNull String separator) {
      Preconditions.checkNotNull(separator);
      this.separator = separator;
   }

   public void setLineTerminator(@NotNull String lineTerminator) {
      Preconditions.checkNotNull(lineTerminator);
      this.lineTerminator = lineTerminator;
   }

   public void setQuote(@NotNull String quote) {
      this.quote = quote;
   }

   public void setEscapedQuote(@NotNull String escapedQuote) {
      this.escapedQuote = escapedQuote;
   }

   public void setAlwaysQuote(boolean alwaysQuote) {
      this.alwaysQuote = alwaysQuote;
   }

   public void setStripNewlines(boolean stripNewlines) {
      this.stripNewlines = stripNewlines;
   }

   /**
    * Writes a field to the csv file without quoting (even if the value contains separators etc.)
    *
    * @param data the data to write
    */
   @NotNull
   public CsvWriter writeRawField(@NotNull String data) throws IOException {
      Preconditions.checkNotNull(data);
      if (!firstField) {
         writer.write(separator);
      } else {
         firstField = false;
      }
      writer.write(data);
      return this;
   }

   /**
    * Writes a field to the csv file, quoting the value if it contains separators etc.
    *
    * @param data the data to write
    */
   @NotNull
   public CsvWriter writeField(@NotNull String data) throws IOException {
      Preconditions.checkNotNull(data);
      data = quoteIfNeeded(data);
      writeRawField(data);
      return this;
   }

   @NotNull
   private String quoteIfNeeded(@NotNull String data) {
      // Removes only exact occurrences of the terminator; other line-break forms are converted by
      // the steps below instead.
      if (stripNewlines && data.contains(lineTerminator)) {
         data = data.replace(lineTerminator, "");
      }
      // With terminator "\n", text a\r\nb becomes a\nb before the quoting test.
      if (!"\r\n".equals(lineTerminator) && data.contains("\r\n")) {
         data = data.replace("\r\n", lineTerminator);
      }
      if (!"\n".equals(lineTerminator) && data.contains("\n")) {
         data = data.replace("\r\n", "\n").replace("\n", lineTerminator);
      }
      // Leading or trailing spaces also force quoting, as does a field containing the separator,
      // the terminator or the quote.
      boolean mustQuote = alwaysQuote || data.contains(separator) || data.contains(lineTerminator) 
            || data.contains(quote) || data.startsWith(" ") || data.endsWith(" ");
      // An empty quote string turns quoting off entirely, even when alwaysQuote is set.
      if (mustQuote && !"".equals(quote)) {
         if ("".equals(escapedQuote)) {
            data = quote + data + quote;
         } else {
            // Each quote is prefixed with escapedQuote, so with both set to a double quote the
            // value say "hi" is written as "say ""hi""".
            data = quote + data.replace(quote, escapedQuote + quote) + quote;
         }
      }
      return data;
   }

   /** Terminates the current record. */
   @NotNull
   public CsvWriter endRecord() throws IOException {
      // Reset before the terminator is written, so the next field is written without a leading
      // separator.
      firstField = true;
      writer.write(lineTerminator);
      return this;
   }

   public void close() throws IOException {
      writer.close();
   }
}
