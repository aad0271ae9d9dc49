/*
 * Wraps a byte array in a zlib stream without compressing it. The stream is a two-byte header,
 * then stored deflate blocks of at most 32000 bytes, each with a five-byte header, then the
 * Adler-32 of the input written big-endian by writeInt. Empty input yields one final block of
 * length zero.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Produces a raw zlib stream wrapping the input as stored (uncompressed)
 * deflate blocks. No real compression; just a valid framing scheme.
 */
class ZlibStoredEncoder {

    /**
     * Below the 65535-byte limit that a stored block's 16-bit length allows.
     */
    private static final int MAX_STORED_BLOCK = 0x7d00; // 32000

    public static byte[] encodeStored(byte[] data) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream(
                data.length + 6 + ((data.length / MAX_STORED_BLOCK) * 5));
        DataOutputStream dos = new DataOutputStream(out);

        final int CM = 8;   // deflate
        final int CINFO = 0;
        final int CMF = (CINFO << 4) | CM;
        final int FLEVEL = 0;
        final int FDICT = 0;
        final int flg = (FLEVEL << 6) | (FDICT << 5);
        // The two header bytes read as a 16-bit number must be a multiple of 31. With CMF 8 and
        // flags 0, 2048 % 31 is 2, so fcheck is 29, and 8 * 256 + 29 = 2077 = 31 * 67.
        final int fcheck = 31 - (CMF * 256 + flg) % 31;
        dos.writeByte(CMF);
        dos.writeByte(flg + fcheck);

        int offset = 0;
        // Strict > puts exactly 32000 bytes into the final block alone. 70000 bytes become two
        // non-final 32000-byte blocks and a final block of 6000.
        while (data.length - offset > MAX_STORED_BLOCK) {
            writeStoredBlock(dos, false, data, offset, (char) MAX_STORED_BLOCK);
            offset += MAX_STORED_BLOCK;
        }
        writeStoredBlock(dos, true, data, offset, (char) (data.length - offset));
        dos.writeInt(adler32(data));

        return out.toByteArray();
    }

    private static void writeStoredBlock(DataOutputStream dos, boolean isFinal,
            byte[] data, int offset, char length) throws IOException {
        // The low bit marks the last block, and type bits 00 mean stored. The length follows
        // little-endian, then its one's complement.
        dos.writeByte(isFinal ? 0x01 : 0x00);
        dos.writeByte((byte) (length & 0xFF));
        dos.writeByte((byte) ((length & 0xFF00) >> 8));
        dos.writeByte((byte) (~length & 0xFF));
        dos.writeByte((byte) ((~length & 0xFF00) >> 8));
        dos.write(data, offset, length);
    }

    private static int adler32(byte[] data) {
        final int BASE = 65521;
        int a = 1, b = 0;
        for (int i = 0; i < data.length; i++) {
            // Treats each signed byte as 0 to 255.
            int val = (data[i] >= 0) ? data[i] : data[i] + 256;
            a = (a + val) % BASE;
            b = (b + a) % BASE;
        }
        // Both sums stay below 65521, so b fills the high 16 bits and a the low 16 without
        // overlap.
        return (b << 16) + a;
    }
}
