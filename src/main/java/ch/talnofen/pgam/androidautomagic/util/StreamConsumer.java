/*
 * Reads an InputStream to the end into a string on a background daemon thread. start launches the
 * reader and throws if called a second time. getOutput blocks until the stream reaches end-of-file
 * or fails, then returns all text read; calling it before start throws IllegalStateException.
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

public class StreamConsumer {
    @NonNls
    static final Logger logger = Logger.getLogger(StreamConsumer.class.getName());
    @NotNull
    InputStream stream;
    /**
     * Only the reader thread appends to it; getOutput reads it after join, which makes the
     * appended text visible.
     */
    @NotNull
    volatile StringBuilder output;
    @Nullable
    private Thread thread;

    public StreamConsumer(@NotNull InputStream stream) {
        super();
        this.stream = stream;
        this.output = new StringBuilder(100);
    }

    public void start() {
        if (thread != null) {
            throw new IllegalStateException("Consumer can only be executed once");
        }
        final Thread t = new Thread() {
            @Override
            public void run() {
                // Decodes bytes with the platform default charset.
                InputStreamReader r = new InputStreamReader(stream);
                try {
                    char[] cbuf = new char[8192];
                    int numRead;
                    while ((numRead = r.read(cbuf)) != -1) {
                        output.append(cbuf, 0, numRead);
                    }
                } catch (IOException ioe) {
                    if (logger.isLoggable(Level.SEVERE)) {
                        logger.log(Level.SEVERE, "Could not read from stream", ioe);
                    }
                } finally {
                    IoUtils.closeQuietly(r);
                }
            }
        };
        t.setDaemon(true);
        t.start();
        thread = t;
    }

    @NotNull
    public String getOutput() {
        if (thread == null) {
            throw new IllegalStateException("Consumer was not executed yet");
        }
        try {
            // If the wait is interrupted, it is abandoned and text that may be incomplete is
            // returned.
            thread.join();
        } catch (InterruptedException e) {
            if (logger.isLoggable(Level.WARNING)) {
                logger.log(Level.WARNING, "Consumer has been interrupted", e);
            }
        }
        return output.toString();
    }
}
