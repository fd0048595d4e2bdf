/*
 * Runs the same copy operations through two IOHelper classes, utils and ca.base, against a fixed
 * 20,000-byte array. The operations are stream to file and back, stream to bytes (whole or
 * capped), stream to stream, and text through a charset. A trickling stream checks that each
 * helper keeps reading until end of stream rather than trusting one read. A failing stream checks
 * that read errors come out wrapped with the IOException as cause.
 */
package com.zenvoria.essc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Both IOHelper classes: the same calls, checked side by side. */
public class IOHelperTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Filled from Random seed 7 in the initializer below, so every run sees the same bytes.
     */
    private final byte[] data = new byte[20000];

    {
        new Random(7).nextBytes(data);
    }

    /** Gives at most 1000 bytes a read, as a network stream does. */
    private InputStream trickle() {
        // Capping each read at 1000 bytes means 20,000 bytes take at least 20 reads, so a helper
        // that stops after one read returns 1000 bytes and the comparison fails.
        return new ByteArrayInputStream(data) {
            @Override
            public synchronized int read(byte[] b, int off, int len) {
                return super.read(b, off, Math.min(len, 1000));
            }
        };
    }

    @Test
    public void essUtilsIOHelperCopiesStreamsFilesAndText() throws Exception {
        File file = tmp.newFile();
        com.zenvoria.essc.utils.IOHelper.writeToFile(new ByteArrayInputStream(data), file);
        assertArrayEquals(data, com.zenvoria.essc.utils.IOHelper.writeToBytes(file));
        assertArrayEquals(data, com.zenvoria.essc.utils.IOHelper.writeToBytes(trickle()));
        // With the 9000 limit, exactly 9000 of the 20,000 bytes must come back, which needs at
        // least nine reads of the trickling stream.
        byte[] part = com.zenvoria.essc.utils.IOHelper.writeToBytes(trickle(), 9000);
        assertEquals(9000, part.length);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        com.zenvoria.essc.utils.IOHelper.writeToOutputStream(new ByteArrayInputStream(data), out);
        assertArrayEquals(data, out.toByteArray());
        InputStream in = com.zenvoria.essc.utils.IOHelper.writeToInputStream("社保卡", "UTF-8");
        assertEquals("社保卡", com.zenvoria.essc.utils.IOHelper.writeToString(in, "UTF-8"));
        // Only the utils helper is checked for null text, which must give null rather than a
        // stream.
        assertNull(com.zenvoria.essc.utils.IOHelper.writeToInputStream(null, "UTF-8"));
    }

    @Test
    public void caBaseIOHelperCopiesStreamsFilesAndText() throws Exception {
        File file = tmp.newFile();
        com.zenvoria.essc.ca.base.IOHelper.writeToFile(new ByteArrayInputStream(data), file);
        assertArrayEquals(data, com.zenvoria.essc.ca.base.IOHelper.writeToBytes(file));
        assertArrayEquals(data, com.zenvoria.essc.ca.base.IOHelper.writeToBytes(trickle()));
        assertEquals(9000, com.zenvoria.essc.ca.base.IOHelper.writeToBytes(trickle(), 9000).length);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        com.zenvoria.essc.ca.base.IOHelper.writetoOutputStream(new ByteArrayInputStream(data), out);
        assertArrayEquals(data, out.toByteArray());
        InputStream in = com.zenvoria.essc.ca.base.IOHelper.writeToInputStream("社保卡", "UTF-8");
        assertEquals("社保卡", com.zenvoria.essc.ca.base.IOHelper.writeToString(in, "UTF-8"));
    }

    @Test
    public void readFailuresAreWrapped() {
        // Only read() is overridden; InputStream's bulk reads call it, so every read of this
        // stream throws.
        InputStream broken = new InputStream() {
            @Override
            public int read() throws IOException {
                throw new IOException("gone");
            }
        };
        File out = new File(tmp.getRoot(), "out");
        for (int i = 0; i < 4; i++) {
            try {
                if (i == 0) {
                    com.zenvoria.essc.utils.IOHelper.writeToBytes(broken);
                } else if (i == 1) {
                    // A file that does not exist must fail the same way, with an IOException as
                    // cause.
                    com.zenvoria.essc.ca.base.IOHelper.writeToBytes(new File(tmp.getRoot(), "missing"));
                } else if (i == 2) {
                    com.zenvoria.essc.utils.IOHelper.writeToFile(broken, out);
                } else {
                    com.zenvoria.essc.ca.base.IOHelper.writeToFile(broken, out);
                }
            } catch (Exception e) {
                assertTrue(e.getCause() instanceof IOException);
                continue;
            }
            throw new AssertionError("no exception");
        }
    }
}
