/*
 * Runs the demo's main method on the example envelope file while a temporary handler collects
 * every record logged under the demo's logger name. It then checks the collected messages for the
 * expected validation results, claim numbers and final deletion. The logger's handler and level
 * are restored in a finally block, so a failing run does not leave FINE logging or the handler
 * behind for later tests.
 */
package com.gartatia.utils.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.Test;

public class MitchellEnvelopeDemoTest {

    @Test
    public void demoRunsToTheEndOnTheExampleEnvelope() {
        final List<LogRecord> records = new ArrayList<LogRecord>();
        Logger logger = Logger.getLogger(MitchellEnvelopeDemo.CLASSNAME);
        Handler handler = new Handler() {
            public void publish(LogRecord record) { records.add(record); }
            public void flush() { }
            public void close() { }
        };
        logger.setLevel(Level.FINE);
        logger.addHandler(handler);
        try {
            MitchellEnvelopeDemo.main(new String[] {"example/MitchellEnvelope.xml"});
        } finally {
            logger.removeHandler(handler);
            // A null level makes the logger inherit its parent's level again, undoing the FINE set
            // above.
            logger.setLevel(null);
        }

        StringBuilder log = new StringBuilder();
        for (LogRecord record : records) {
            // Passing the message as the assertion text shows which record reached WARNING or
            // higher.
            assertTrue(record.getMessage(), record.getLevel().intValue() < Level.WARNING.intValue());
            log.append(record.getMessage()).append('\n');
        }
        String text = log.toString();
        assertTrue(text.contains("New envelope document is valid"));
        assertTrue(text.contains("Loaded envelope document is valid"));
        // Counts occurrences as pieces minus one: two matches give three pieces. Every message
        // ends in a newline, so no match sits at the very end, where split would drop the trailing
        // empty piece and undercount.
        assertEquals(2, text.split("Assignment Claim Number: \\[CLM-20261217-001\\]").length - 1);
        assertTrue(text.contains("<ClaimNum>CLM-20261217-001_Updated</ClaimNum>"));
        // The last record must report the deleted pairs and show neither bodies nor pairs in its
        // markup.
        String last = records.get(records.size() - 1).getMessage();
        assertTrue(last.contains("all nvpairs deleted"));
        assertFalse(last.contains("EnvelopeBody>") || last.contains("NameValuePair>"));
    }
}
