/*
 * Collects appended byte blocks until their total length equals the expected size, then keeps the
 * joined bytes as the finished data. A tag and an abort flag ride along for the caller and have no
 * effect on appending.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;

class ChunkBuffer {
    
    private byte[] data;
    private ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    /**
     * -1 until setTag is called.
     */
    private short tag = -1;
    private boolean aborted;
    
    ChunkBuffer() {
    }
    
    /**
     * The whole of buf is written; completion happens only when the running total equals size
     * exactly, e.g. size 10 with blocks of 4 and 6 completes on the second call.
     */
    public void append(byte[] buf, int size) {
        if (isComplete()) return;
        
        try {
            buffer.write(buf);
        }
        catch(IOException ioe) {
        }
        
        if (buffer.size() == size) {
            data = buffer.toByteArray();
            StringUtil.closeQuietly(buffer);
            // Later appends return at the isComplete check, so the null buffer is never touched
            // again.
            buffer = null;
        }
    }
    
    public boolean isComplete() {
        return data != null;
    }

    public byte[] getData() {
        return data;
    }
    
    public void setTag(short t) {
        tag = t;
    }
    
    public short getTag() {
        return tag;
    }

    public boolean isAborted() {
        return aborted;
    }
    
    public void abort() {
        aborted = true;
    }
}
