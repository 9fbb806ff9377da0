/*
 * Wraps common java.io file operations so that boolean failure results become IOExceptions, and
 * supplies stream helpers for copying, reading and closing. The copy and read loops all use an
 * 8192-unit buffer and stop when read returns -1. Deleting a directory tree goes through
 * deleteTree with a CancelCheck, which deleteRecursively fills with the never-cancelled instance.
 * Helpers that open a stream themselves also close it; among streams passed in, only readBytes and
 * the close helpers close them.
 */
package ch.talnofen.pgam.androidautomagic.util;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * I/O Helper methods.
 */
public class IoUtils {
   @NonNls 
   @NotNull
   private static final Logger LOG = Logger.getLogger(IoUtils.class.getName());


   private IoUtils() {
   }

   /**
    * A path that already is a directory is left as is, while a path that exists as a plain file
    * makes mkdir fail and so throws. Only the last path element is created, so a missing parent
    * also ends in an IOException.
    */
   public static void createDirectory(@NotNull File file) throws IOException {
      if (!file.exists() || !file.isDirectory()) {
         if (!file.mkdir()) {
            throw new IOException("Could not create directory '" + file + "'");
         }
      }
   }

   /**
    * Like createDirectory, but also creates any missing parent directories.
    */
   public static void createDirectories(@NotNull File file) throws IOException {
      if (!file.exists() || !file.isDirectory()) {
         if (!file.mkdirs()) {
            throw new IOException("Could not create directory '" + file + "'");
         }
      }
   }

   /**
    * Unlike closeQuietly, lets the IOException from close reach the caller.
    */
   public static void close(@Nullable Closeable closeable) throws IOException {
      if (closeable != null) {
         closeable.close();
      }
   }

   /**
    * Logs close failures at SEVERE and swallows them, so an exception already leaving a try block
    * is not replaced by one from its finally block.
    */
   public static void closeQuietly(@Nullable Closeable closeable) {
      if (closeable != null) {
         try {
            closeable.close();
         } catch (IOException e) {
            if (LOG.isLoggable(Level.SEVERE)) {
               LOG.log(Level.SEVERE, "Could not close closeable", e);
            }
         }
      }
   }

   public static void deleteFile(@NotNull File file) throws IOException {
      if (!file.delete()) {
         throw new IOException("Could not delete file " + file.getPath());
      }
   }

   public static void deleteRecursively(@NotNull File file) throws IOException {
      deleteTree(file, CancelCheck.NEVER_CANCELLED);
   }

   /**
    * Deletes depth-first, so each directory is already empty when its own delete runs. Once
    * cancelled, it returns without deleting the remaining children or any parent, leaving a
    * partial tree and throwing nothing. If listFiles returns null, the children are skipped and
    * the directory's own delete then fails with an IOException.
    */
   public static void deleteTree(@NotNull File file, @NotNull CancelCheck cancelCheck) throws IOException {
      if (!cancelCheck.isCancelled()) {
         if (file.isDirectory()) {
            File[] files = file.listFiles();
            if (files != null) {
               for (File subFile : files) {
                  if (cancelCheck.isCancelled()) {
                     return;
                  }
                  deleteTree(subFile, cancelCheck);
               }
            }
         }
         if (!file.delete()) {
            throw new IOException("Could not delete file '" + file + "'");
         }
      }
   }

   public static void renameFile(@NotNull File oldFile, @NotNull File newFile) throws IOException {
      if (!oldFile.renameTo(newFile)) {
         throw new IOException("Could not rename file " + oldFile.getPath() + " to " + newFile.getPath());
      }
   }

   @Nullable
   public static String readText(@NotNull File file, @NonNls @NotNull String encoding) throws IOException {
      Preconditions.checkNotNull(encoding);
      String text = null;
      // A missing file yields null, whereas an existing empty file yields an empty string.
      if (file.exists()) {
         InputStreamReader reader = null;
         try {
            InputStream inputStream = new FileInputStream(file);
            reader = new InputStreamReader(inputStream, encoding);
            char[] buffer = new char[8192];
            StringBuilder stringBuilder = new StringBuilder(100);
            while (true) {
               int readCount = reader.read(buffer);
               if (readCount == -1) {
                  break;
               }
               stringBuilder.append(buffer, 0, readCount);
            }
            text = stringBuilder.toString();
         } finally {
            // Closing the reader also closes the FileInputStream it wraps.
            IoUtils.closeQuietly(reader);
         }
      }
      return text;
   }

   public static void writeText(@NotNull File file, @NonNls @NotNull String text, boolean append, @NonNls 
         @NotNull String encoding) throws IOException {
      Preconditions.checkAllNotNull(file, text, encoding);

      FileOutputStream out = new FileOutputStream(file, append);
      OutputStreamWriter w = new OutputStreamWriter(out, encoding);
      try {
         w.write(text);
         // Closing inside the try lets a failed flush or close propagate. The close in finally
         // then has no effect on the closed writer; it matters only when write throws.
         w.close();
      } finally {
         IoUtils.close(w);
      }
   }

   /**
    * Overwrites writeFile and closes it, but leaves the input stream open for the caller.
    */
   public static void copyToFile(InputStream in, File writeFile) throws IOException {
      FileOutputStream out = new FileOutputStream(writeFile);
      try {
         byte[] buffer = new byte[8192];
         while (true) {
            int readCount = in.read(buffer);
            if (readCount == -1) {
               break;
            }
            out.write(buffer, 0, readCount);
         }
         // Closed explicitly so that an error writing the last bytes is thrown rather than
         // swallowed by closeQuietly.
         out.close();
      } finally {
         IoUtils.closeQuietly(out);
      }
   }

   /**
    * Always closes the input stream. An IOException is rethrown unchanged but unchecked, so
    * callers see it without a throws clause.
    */
   public static byte[] readBytes(InputStream in) {
      try {
         try {
            ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            while (true) {
               int readCount = in.read(buffer);
               if (readCount == -1) {
                  return byteOut.toByteArray();
               }
               byteOut.write(buffer, 0, readCount);
            }
         } finally {
            IoUtils.closeQuietly(in);
         }
      } catch (IOException e) {
         throw IoUtils.<RuntimeException>sneakyThrow(e);
      }
   }

   /**
    * Copies <code>in</code> stream to <code>out</code> stream and fails once more than <code>maxBytes</code> bytes
    * have been copied.
    *
    * @param in       the stream to read from
    * @param out      the stream to write to
    * @param maxBytes the maximum number of bytes to copy
    * @throws IOException if I/O fails or more than <code>maxBytes</code> bytes were read
    */
   public static void copyLimited(@NotNull InputStream in, @NotNull OutputStream out, long maxBytes) 
         throws IOException {
      // The count is checked after each write, so out may already hold up to one buffer beyond the
      // limit when the exception is thrown. For example, with maxBytes 10000, two full reads write
      // 16384 bytes before the check fails. Neither stream is closed here.
      long count = 0;
      byte[] buffer = new byte[8192];
      int readed;
      while ((readed = in.read(buffer)) != -1) {
         out.write(buffer, 0, readed);
         count += readed;
         if (count > maxBytes) {
            throw new IOException("File too large (>" + maxBytes + " bytes)");
         }
      }
   }

   /** Rethrows a checked exception without declaring it. */
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      // The cast to T is erased at runtime, so the original exception is thrown as is. The
      // declared RuntimeException return type lets callers put throw in front of the call.
      throw (T) thrown;
   }
}
