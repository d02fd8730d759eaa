/*
 * Closes an input stream, ignoring null and logging any IOException instead of throwing it.
 */
package app.support;

import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class StreamClosers {
    static final Logger LOG = Logger.getLogger(StreamClosers.class.getName());
    public static void closeQuietly(InputStream inputStream) {
        if (inputStream == null) {
            return;
        }

        try {
            inputStream.close();
        } catch (IOException e) {
            // The warning is logged at WARNING with the given source class and method names rather
            // than this class's own.
            LOG.logp(Level.WARNING, "com.google.common.io.Closeables", "close", "IOException thrown while closing Closeable.",  e);
        }
    }

    private StreamClosers() {}
}
