package coldfusion.license.UsageAnalytics.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a process's stream to its end on its own thread, so the process never blocks on a full
 * pipe. getOutput returns all of it as text, line breaks kept.
 */
public class StreamCollector implements Runnable {

    private final InputStream stream;
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();

    public StreamCollector(InputStream stream) {
        this.stream = stream;
    }

    @Override
    public void run() {
        try {
            stream.transferTo(output);
        }
        catch (IOException e) {
            // What was read before the failure is kept.
        }
    }

    public String getOutput() {
        return output.toString();
    }
}
