package cern.fesa.control.utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A thread that drains a stream of a process (its output or its errors), logging each line, so that the process
 * never blocks on a full pipe.
 */
public class ParallelStream extends Thread {
    private static final Logger LOGGER = LoggerFactory.getLogger(ParallelStream.class);

    private final InputStream stream;

    /**
     * @param stream the stream to drain
     */
    public ParallelStream(InputStream stream) {
        this.stream = stream;
    }

    @Override
    public void run() {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream))) {
            String line;
            while ((line = reader.readLine()) != null) {
                LOGGER.info(line);
            }
        } catch (IOException e) {
            LOGGER.error("Could not read process stream: {}", e.getMessage());
        }
    }
}
