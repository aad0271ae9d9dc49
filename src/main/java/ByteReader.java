/**
 * Reads big-endian values in sequence from a byte array, advancing one shared position so each
 * read starts where the last ended; a read past the end throws ArrayIndexOutOfBoundsException.
 * readString and readLongString take a 2-byte or 4-byte length prefix, then that many bytes
 * decoded by StringUtil.bytesToString. readRemaining copies from the position to the end without
 * moving it, and readRest first skips one byte. Example: bytes 01 02 give readShort 258, and FF FF
 * give -1.
 */
public class ByteReader
{
    private byte[] bytes;
    private int position;

    public ByteReader(byte[] bytes)
    {
        this.bytes = bytes;
    }

    public byte readByte()
    {
        return bytes[position++];
    }

    public short readShort()
    {
        byte[] bytes = this.bytes;
        int i = position;
        short sval = (short) (bytes[i] << 8 | bytes[i + 1] & 0xff);
        position += 2;
        return sval;
    }

    public int readInt()
    {
        byte[] bytes = this.bytes;
        int i = position;
        int ival = (bytes[i] & 0xff) << 24 | (bytes[i + 1] & 0xff) << 16 | (bytes[i + 2] & 0xff) << 8 | bytes[i + 3] & 0xff;
        position += 4;
        return ival;
    }

    public long readLong()
    {
        byte[] bytes = this.bytes;
        int i = position;
        long lval = ((long) (bytes[i] & 0xff)) << 56 | ((long) (bytes[i + 1] & 0xff)) << 48 | ((long) (bytes[i + 2] & 0xff)) << 40 |
                ((long) (bytes[i + 3] & 0xff)) << 32 | ((long) (bytes[i + 4] & 0xff)) << 24 | ((long) (bytes[i + 5] & 0xff)) << 16 |
                ((long) (bytes[i + 6] & 0xff)) << 8 | bytes[i + 7] & 0xff;
        position += 8;
        return lval;
    }

    public String readString()
    {
        byte[] buf = new byte[readShort()];
        System.arraycopy(bytes, position, buf, 0, buf.length);
        position += buf.length;
        return StringUtil.bytesToString(buf);
    }

    public String readLongString()
    {
        // Like readString, with an int length.
        byte[] buf = new byte[readInt()];
        System.arraycopy(bytes, position, buf, 0, buf.length);
        position += buf.length;
        return StringUtil.bytesToString(buf);
    }

    public byte[] readRemaining()
    {
        byte[] buf = new byte[bytes.length - position];
        System.arraycopy(bytes, position, buf, 0, buf.length);
        return buf;
    }

    public byte[] readRest()
    {
        readByte();
        return readRemaining();
    }
}
