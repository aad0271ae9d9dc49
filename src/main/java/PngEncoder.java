/*
 * Builds PNG bytes from a PixelImage. The pixels are read as ARGB ints and turned into 8-bit RGB
 * rows, each led by a filter byte of 0. The rows go through ZlibStoredEncoder.encodeStored into
 * one IDAT chunk, placed between IHDR and IEND. Each chunk holds a length, a four-byte type, the
 * data and a CRC-32 over type and data, computed with a table built on first use. Alpha is
 * dropped, and any failure makes encode return null.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class PngEncoder {

    /**
     * This table is shared by all calls and filled by the first updateCrc.
     */
    private static int[] crcTable = null;

    public static byte[] encode(PixelImage img) {
    	int w = img.getWidth();
    	int h = img.getHeight();
        int argb[] = new int[w*h];

        // A scanlength of w packs rows back to back, so pixel (x, y) sits at y*w + x.
        img.getRGB(argb, 0, w, 0, 0, w, h);
        try {
            // Any Throwable from assembly is swallowed and reported as a null result.
            return assemble(w, h, argb);
        }
        catch (Throwable err) {
        }
        return null;
    }

    private static byte[] assemble(int w, int h, int argb[]) throws IOException {
        // signature
        byte[] signature = { -119, 80, 78, 71, 13, 10, 26, 10 };
        // ihdr chunk
        byte[] ihdr = ihdrChunk(w, h);
        // idat chunk
        byte[] idat = idatChunk(w, h, argb);
        // iend chunk
        byte[] iend = iendChunk();
        // concatenate signature, ihdr, idat and iend
        ByteArrayOutputStream baos = new ByteArrayOutputStream(
                signature.length + ihdr.length + idat.length + iend.length);
        baos.write(signature);
        baos.write(ihdr);
        baos.write(idat);
        baos.write(iend);
        return baos.toByteArray();
    }

    private static byte[] ihdrChunk(int w, int h) throws IOException {
        // 13 bytes: width and height as big-endian ints, plus five single-byte fields.
        ByteArrayOutputStream baos = new ByteArrayOutputStream(13);
        DataOutputStream dos = new DataOutputStream(baos);
        dos.writeInt(w);
        dos.writeInt(h);
        dos.writeByte(8); /* bit depth */
        dos.writeByte(2); /* color type rgb */
        dos.writeByte(0); /* compression method deflate */
        dos.writeByte(0); /* filter method */
        dos.writeByte(0); /* interlace method none */
        return chunk("IHDR", baos.toByteArray());
    }

    private static byte[] idatChunk(int w, int h, int argb[]) throws IOException {
        // add filter byte before each scanline
        int i = 0, k = 0;
        // Each pixel takes 3 bytes and each row adds 1 filter byte. For example, a 2x2 image needs
        // 3*4 + 2 = 14 bytes.
        byte filteredData[] = new byte[3*w*h + h];
        for (int y=0; y<h; y++) {
            filteredData[k++] = 0;
            for (int x=0; x<w; x++) {
                // Red, green and blue come from bits 16-23, 8-15 and 0-7; the alpha byte is
                // discarded.
                filteredData[k++] = (byte)((argb[i] & 0xff0000) >> 16);
                filteredData[k++] = (byte)((argb[i] & 0xff00) >> 8);
                filteredData[k++] = (byte)(argb[i++] & 0xff);
            }
        }
        return chunk("IDAT", compress(filteredData));
    }

    private static byte[] iendChunk() throws IOException {
        return chunk("IEND", new byte[0]);
    }

    private static byte[] chunk(String code, byte[] data) throws IOException {
        // The 12 extra bytes hold the length, type and CRC fields.
        ByteArrayOutputStream baos = new ByteArrayOutputStream(data.length+12);
        DataOutputStream dos = new DataOutputStream(baos);
        // length
        dos.writeInt(data.length);
        // chunk type
        byte[] codeBuf = new byte[4];
        for (int i=0; i<4; i++) {
            // Each char is cast to a byte, so code must have at least four characters.
            codeBuf[i] = (byte)code.charAt(i);
        }
        dos.write(codeBuf);
        dos.write(data);
        // The CRC starts at -1 (all bits set), runs over the type and then the data, and is
        // inverted at the end. The length field is not included.
        dos.writeInt(~(updateCrc(updateCrc(-1, codeBuf), data)));
        return baos.toByteArray();
    }

    private static void initCrcTable() {
        crcTable = new int [256];
        int c;
        for (int n=0; n<256; n++) {
            c = n;
            for (int k=0; k<8; k++) {
                // Standard reflected CRC-32 step: shift right, and XOR in the polynomial when the
                // bit shifted out was 1.
                c = (((c & 1) > 0) ?
                     0xedb88320 ^ (c >>> 1) :
                     (c >>> 1));
            }
            crcTable[n] = c;
        }
    }

    private static int updateCrc(int crc, byte[] data) {
        if (crcTable == null) {
            initCrcTable();
        }
        for (int i=0; i<data.length; i++) {
            // Masking with 0xff turns the signed byte into a 0-255 index. The unsigned shift
            // brings in zero bits from the left.
            crc = crcTable[(crc ^ data[i]) & 0xff] ^ (crc >>> 8);
        }
        return crc;
    }

    public static byte[] compress(byte input[]) throws IOException {
        return ZlibStoredEncoder.encodeStored(input);
    }
}
