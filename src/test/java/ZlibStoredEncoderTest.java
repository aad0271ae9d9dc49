/*
 * Checks that ZlibStoredEncoder.encodeStored yields a complete zlib stream that the JDK Inflater
 * reads back byte for byte, for data spanning more than one stored block and for empty input.
 */
import static org.junit.Assert.assertArrayEquals;

import java.util.zip.Inflater;

import org.junit.Test;

/** The camera snapshot's PNG data goes through ZlibStoredEncoder: a standard inflater must read it back. */
public class ZlibStoredEncoderTest {

    private static byte[] inflate(byte[] z, int size) throws Exception {
        Inflater inf = new Inflater();
        inf.setInput(z);
        byte[] out = new byte[size];
        int n = inf.inflate(out);
        // Passes only when the stream's end was reached and exactly the expected count came out.
        if (!inf.finished() || n != size) {
            throw new AssertionError("stream not complete: " + n + " of " + size);
        }
        return out;
    }

    @Test
    public void storedBlocksAcrossTheBlockLimitInflateBack() throws Exception {
        // 70000 exceeds a stored deflate block's 65535-byte limit, forcing at least two blocks.
        byte[] data = new byte[70000];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) (i * 31 + (i >> 8));
        }
        assertArrayEquals(data, inflate(ZlibStoredEncoder.encodeStored(data), data.length));
        assertArrayEquals(new byte[0], inflate(ZlibStoredEncoder.encodeStored(new byte[0]), 0));
    }
}
