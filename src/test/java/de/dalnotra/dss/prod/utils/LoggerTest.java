/*
 * Tests Logger's line format. Without a target, log returns false. With an ISRELogger set, each
 * line holds a timestamp, an eight-digit sequence number, the thread name's last 20 characters, a
 * 29-wide host field, the level name and a message number, 3200 unless the text starts with its
 * own. Stack traces are flattened to a single line.
 */
package de.dalnotra.dss.prod.utils;

import org.junit.Test;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;

public class LoggerTest
{
    /**
     * Matches a timestamp like 2000-01-31 12:00:00.000 followed by '#'.
     */
    private static final String START = "\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3}#";

    @Test
    public void writesNumberedFixedWidthLines()
    {
        assertFalse(new Logger().log("no target"));

        final List<String> lines = new ArrayList<String>();
        Logger logger = new Logger();
        logger.setISRELogger((text, level) -> lines.add(level + "|" + text));
        String name = Thread.currentThread().getName();
        Thread.currentThread().setName("a-thread-name-longer-than-twenty");
        assertTrue(logger.log("plain", 40, "host:1", 0));
        logger.log("3201 numbered", 60);
        logger.log("trace", new IOException("two\nlines"), 80);
        Thread.currentThread().setName(name);

        // The 32-character thread name is cut to its last 20 characters, e-longer-than-twenty,
        // then '@' and eight digits.
        String thread = "-name-longer-than-twenty".substring(4) + "@\\d{8}#";
        // Level 40 prints WARN; the host field is 20 dashes plus host:1.01, 29 characters wide.
        assertTrue(lines.get(0), lines.get(0).matches("40\\|" + START + "00000000#" + thread + "-{20}host:1\\.01#WARN #3200 plain"));
        // Without a host the field is 29 dashes, and text that starts with 3201 keeps that number
        // instead of 3200.
        assertTrue(lines.get(1), lines.get(1).matches("60\\|" + START + "00000001#" + thread + "-{26}---#ERROR#3201 numbered"));
        assertTrue(lines.get(2), lines.get(2).contains("#FATAL#3200 tracejava.io.IOException: two\\nlines\\n\tat "));
        // The trace's newlines appear only as escaped \n, never as real line breaks.
        assertFalse(lines.get(2).contains("\n"));
    }
}
