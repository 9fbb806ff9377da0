/*
 * Copies everything read from an input stream into the java.util.logging log at INFO, on a
 * background daemon thread, with each message prefixed and optionally trimmed. start may be called
 * only once. Its thread runs until end of stream or an I/O error, then closes the reader.
 */
package ch.talnofen.pgam.androidautomagic.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class LoggingStreamConsumer {
    @NonNls
    static final Logger logger = Logger.getLogger(LoggingStreamConsumer.class.getName());

    @NotNull
    InputStream stream;
    @NotNull
    String prefix;
    boolean trimLines;

    @Nullable
    private Thread consumerThread;

    public LoggingStreamConsumer(@NotNull InputStream stream) {
        this(stream, "", false);
    }

    public LoggingStreamConsumer(@NotNull InputStream stream, @NotNull String prefix, boolean trimLines) {
        this.stream = stream;
        this.prefix = prefix;
        this.trimLines = trimLines;
    }

    public void start() {
        // A second call throws because consumerThread is set once the first thread has started.
        if (consumerThread != null) {
            throw new IllegalStateException("consumer can only be executed once");
        }

        Thread t = new Thread() {
            @Override
            public void run() {
                InputStreamReader isr = new InputStreamReader(stream);
                try {
                    final char[] buffer = new char[8192];
                    int read;
                    // Each message is one chunk of up to 8192 chars as returned by read, not one
                    // line, so a line can be split across messages or several lines can share one.
                    while ((read = isr.read(buffer)) != -1) {
                        String line = new String(buffer, 0, read);

                        if (trimLines) {
                            line = line.trim();
                        }
                        if (logger.isLoggable(Level.INFO)) {
                            logger.log(Level.INFO, prefix + line);
                        }
                    }
                } catch (IOException e) {
                    // A read failure ends the loop and is logged with its exception, and the
                    // finally block still closes the reader.
                    if (logger.isLoggable(Level.SEVERE)) {
                        logger.log(Level.SEVERE, "LoggingStreamConsumer failed", e);
                    }
                } finally {
                    IoUtils.closeQuietly(isr);
                }
            }
        };
        // As a daemon, the thread does not keep the JVM running while the stream stays open.
        t.setDaemon(true);
        t.start();

        consumerThread = t;
    }
}
