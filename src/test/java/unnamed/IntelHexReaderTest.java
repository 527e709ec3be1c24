/*
 * Tests IntelHexReader by writing Intel HEX text to a temporary file and reading it with a sink
 * that copies each data block into an in-memory image and records its close. Robolectric supplies
 * the Application that HexFormat.init needs before any read. One test traces data, extended linear
 * and extended segment address records; the other checks that faulty input stops the read with a
 * StopException naming the fault and, where given, the line.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;


import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class IntelHexReaderTest {
    /**
     * 0x20000 bytes cover addresses up to 0x1FFFF, enough for the data placed at 0x10000; the
     * one-element array lets the anonymous sink set the flag.
     */
    private final byte[] image = new byte[0x20000];
    private final boolean[] closed = new boolean[1];

    @Before
    public void setUp() {
        HexFormat.init(RuntimeEnvironment.getApplication());
        // Bytes the sink never writes stay 0xFF.
        Arrays.fill(image, (byte) 0xFF);
    }

    private IntelHexReader reader(String text) throws IOException {
        File f = File.createTempFile("fw_", ".hex");
        try (FileWriter w = new FileWriter(f)) {
            w.write(text);
        }
        IntelHexReader r = new IntelHexReader(f);
        r.setLineListener(line -> { });
        r.setHandler(new DataSink() {
            @Override public void write(long base, int size, byte[] data) {
                // The base is cast to int, so any block past the image's end would make arraycopy
                // throw.
                System.arraycopy(data, 0, image, (int) base, size);
            }
            @Override public void close() {
                closed[0] = true;
            }
        });
        return r;
    }

    @Test
    public void dataAndExtendedAddressReachTheSink() throws Exception {
        // Type 04 with 0x0001 moves data to 0x10000; the later type 02 record then replaces that
        // base, since the 0xCC byte is expected at 0x20, not 0x10020.
        reader(":0400100001020304E2\r\n:020000040001F9\n:02000000AABB99\n:020000020001FB\n:01001000CC23\n:00000001FF\n").read();
        assertArrayEquals(new byte[] {1, 2, 3, 4}, Arrays.copyOfRange(image, 0x10, 0x14));
        assertArrayEquals(new byte[] {(byte) 0xAA, (byte) 0xBB}, Arrays.copyOfRange(image, 0x10000, 0x10002));
        // segment 1 is base 0x10, added to the record's offset 0x10
        assertArrayEquals(new byte[] {(byte) 0xCC}, Arrays.copyOfRange(image, 0x20, 0x21));
        // The end-of-file record must also close the sink.
        assertTrue(closed[0]);
    }

    @Test
    public void recordErrorsNameTheFaultAndLine() throws Exception {
        // Each case: input, fault text, line text or null. In the first,
        // 0x04+0x00+0x10+0x00+0x01+0x02+0x03+0x04 = 0x1E, whose two's complement is 0xE2, so E3
        // fails the checksum; the third case shows lowercase hex digits are rejected.
        String[][] cases = {
                {":0400100001020304E3\n", "Bad checksum", "Line 1"},
                {":00000001FF\n:0400100001020304E2\n", "Data after end of file", "Line 2"},
                {":0400100001020304e2\n", "Bad character", "Line 1"},
                {":0400100001020304E2\n", "No end of file record", null},
        };
        for (String[] c : cases) {
            try {
                reader(c[0]).read();
                // fail throws AssertionError, which the catch below does not take, so a read that
                // returns normally fails the test.
                fail(c[0]);
            } catch (StopException e) {
                assertTrue(e.getMessage(), e.getMessage().contains(c[1]));
                if (c[2] != null) assertTrue(e.getMessage(), e.getMessage().contains(c[2]));
            }
        }
    }
}
