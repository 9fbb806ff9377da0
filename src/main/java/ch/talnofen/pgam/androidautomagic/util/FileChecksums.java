/*
 * Computes a keyed hex digest of a file and compares it with an expected value. The secret's UTF-8
 * bytes go into the digest from Sha1Utils first, followed by the file content.
 */
package ch.talnofen.pgam.androidautomagic.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.MessageDigest;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class FileChecksums {

  public static boolean verifyChecksum(@NotNull File file, @NotNull String secret, @Nullable String checksum) throws IOException {
    String computedChecksum = computeChecksum(file, secret);
    // The computed value is on the left, so a null checksum returns false.
    return computedChecksum.equals(checksum);
  }

  public static String computeChecksum(File sourceFile, String secret) throws IOException {
    MessageDigest md = Sha1Utils.newSha1Digest();
    md.update(secret.getBytes("UTF-8"));
    
    FileInputStream fis = null;
    try {
      fis = new FileInputStream(sourceFile);

      byte[] data = new byte[8192];

      int count;
      // Reads 8192-byte chunks until the end of the stream. The stream is closed in finally even
      // if a read throws.
      while ((count = fis.read(data)) != -1) {
        md.update(data, 0, count);
      }
    }
    finally {
      IoUtils.closeQuietly(fis);
    }

    return Sha1Utils.toHex(md.digest());
  }
}
