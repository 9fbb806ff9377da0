package ch.talnofen.pgam.androidautomagic.util.csv;

import ch.talnofen.pgam.androidautomagic.util.Preconditions;

import java.io.Closeable;
import java.io.IOException;
import java.io.PushbackReader;
import java.io.Reader;
import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A simple reader for separated value lines (csv).
 */
public class CsvReader implements Closeable {

   @NotNull
   private PushbackReader reader;

   @NotNull
   private StringBuilder buffer;

   private char separator;
   @NotNull
   private String lineSeparator;
   private char quoteChar;
   private char escapeChar;

   /**
    * Set by readFieldChars when a field ended a record rather than a separator; readRecords loops
    * on it.
    */
   private boolean endOfRecord;
   /**
    * Once set by end of input, every read returns null.
    */
   private boolean finished;

   public CsvReader(@NotNull Reader reader) {
      Preconditions.checkNotNull(reader);
      this.reader = new PushbackReader(reader);
      this.buffer = new StringBuilder(100);
      this.separator = ',';
      this.lineSeparator = "\n";
      this.quoteChar = '"';
      this.escapeChar = '"';
      this.endOfRecord = false;
   }

   public static boolean isEmptyRecord(@Nullable ArrayList record) {
      return (record == null) || record.isEmpty() || ((record.size() == 1) && "".equals(record.get(0)));
   }

   public void setSeparator(char separator) {
      this.separator = separator;
   }

   public void setLineSeparator(@NotNull String lineSeparator) {
      this.lineSeparator = lineSeparator;
   }

   public void setQuoteChar(char quoteChar) {
      this.quoteChar = quoteChar;
   }

   public void setEscapeChar(char escapeChar) {
      this.escapeChar = escapeChar;
   }

   /**
    * Returns true if the last read field was the last field in a record.
    *
    * @return true if the last read field was the last field in a record.
    */
   public boolean isEndOfRecord() {
      return endOfRecord;
   }

   /**
    * Reads fields until isEndOfRecord() returns true.
    *
    * @return all fields in the record (line) or null if in the stream EOF is reached.
    * @throws IOException if I/O exception occurred
    */
   @SuppressWarnings("unchecked")
   @Nullable
   public ArrayList readRecords() throws IOException {
      // A trailing empty line at EOF can still produce a one-empty-field record, which
      // isEmptyRecord detects.
      ArrayList record;

      if (finished) {
         record = null;
      } else {
         endOfRecord = false;
         record = new ArrayList();
         while (!isEndOfRecord()) {
            String field = readField();
            if (field != null) {
               record.add(field);
            }
         }
      }

      return record;
   }

   /**
    * Reads the next field in the stream.
    *
    * @return the next field, or null if the end of the stream was already reached.
    * @throws IOException If I/O exception occurs
    */
   @Nullable
   public String readField() throws IOException {
      String field;
      if (finished) {
         field = null;
      } else {
         readFieldChars();
         field = buffer.toString();
         buffer.delete(0, buffer.length());
      }

      return field;
   }

   /**
    * STATES: 0 -> not inQuotes 1 -> inQuotes
    *
    * @throws IOException if I/O occurs
    */
   private void readFieldChars() throws IOException {
      // Quotes only toggle state; they are not copied, so quoted and unquoted text can mix within
      // one field.
      int state = 0;

      while (!finished) {
         int next = reader.read();
         if (next == -1) {
            finished = true;
            endOfRecord = true;
            break;
         }

         if (state == 0) {
            if (next == quoteChar) {
               state = 1; // go into inQuotes
            } else if ("\r\n".equals(lineSeparator) && (next == '\r')) {
               int afterEol = reader.read();
               if (afterEol == '\n') {
                  endOfRecord = true;
                  break;
               } else {
                  buffer.append((char) next);
                  if (afterEol != -1) {
                     reader.unread(afterEol);
                  }
               }
            } else if ("\n".equals(lineSeparator) && (next == '\n')) {
               // Peeks past the newline so a final trailing newline marks the reader finished
               // instead of producing an extra empty record.
               int afterEol = reader.read();
               if (afterEol == -1) {
                  finished = true;
               } else {
                  reader.unread(afterEol);
               }

               endOfRecord = true;
               break;
            } else if (next == separator) {
               endOfRecord = false;
               break;
            } else {
               buffer.append((char) next);
            }
         } else if (escapeChar == quoteChar) {
            if (next == quoteChar) {
               int afterQuote = reader.read();
               if (afterQuote == quoteChar) {
                  buffer.append(quoteChar);
               } else {
                  if (afterQuote != -1) {
                     reader.unread(afterQuote);
                  }
                  state = 0;
               }
            } else {
               buffer.append((char) next);
            }
         } else {
            if (next == escapeChar) {
               // An escape at end of input appends (char) -1; the next loop read then sees EOF.
               int afterEscape = reader.read();
               buffer.append((char) afterEscape);
            } else {
               buffer.append((char) next);
            }
         }
      }
   }

   @Override
   public void close() throws IOException {
      reader.close();
   }
}
