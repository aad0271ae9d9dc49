import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;

// Reads text lines and binary frames from a chat socket.
public class ReaderThread extends Thread {
	private final SocketConnection source;
	private DataInputStream input;
	private boolean running = true;
	private boolean binaryMode;
	
	public ReaderThread(SocketConnection reader) {
		this.source = reader;
	}
	
	public void run() {
		input = source.getInput();
		
		try {
			while (running) {
				if (binaryMode) {
					byte[] data = readBinaryFrame();
					if (!running || data == null)
						break;
					
					if (data.length == 2 && data[0] == 0 && data[1] == 0) {
						binaryMode = false;
						continue;
					}
					source.forwardBytes(data);
				} else {
					String line = readLine();
					if (!running || line == null)
						break;
					
					if ("BM;".equals(line)) {
						binaryMode = true;
						continue;
					}
					
					String[] fields = StringUtil.split(line.substring(0, line.length() - 1), "\u0001");
					source.forwardLines(fields);
				}
			}
		} catch (Throwable e) {
		} finally {
			// Close the stream.
			StringUtil.closeQuietly(input);
			
			/*
			 * Unless stopped on purpose, notify the parent.
			 */
			if (running)
				source.notifyFailure();
		}
	}
	
	public void stopReading() {
		running = false;
	}
	
	// Stream operations.
	// May return null.
	private String readLine() {
		StringBuffer sb = new StringBuffer();
	    int b;
	    
	    char c, d = 0x01;
	    try {
		    while (true) {
		    	b = readByte(input);
		    	if (b == -1)
		    		// Error.
		    		return null;
		    	
		    	// Skip null bytes.
		    	if (b == 0)
		    		continue;
		    	
		    	if ((b & 0x80) == 0) {
		    		// For converting single byte (ASCII) code unit to character code.
		    		c = (char) b;
		    	} else if ((b & 0xE0) == 0xC0) {
		    		// For converting double byte (modified UTF-8) code unit to character code.
			    	c  = (char)((b & 0x1F) << 6);
			    	c += (char)((readByte(input) & 0x3F) << 0);
		    	} else if ((b & 0xF0) == 0xE0) {
		    		// For converting triple byte (modified UTF-8) code unit to character code.
			    	c  = (char)((b & 0x0F) << 12);
			    	c |= (char)((readByte(input) & 0x3F) << 6);
			    	c |= (char)((readByte(input) & 0x3F) << 0);
		    	} else if ((b & 0xF8) == 0xF0) {
			    	// Quadruple byte sequence; only the low 16 bits fit in a char.
		    		c = (char)(((b & 0x07) << 18)
		    				| ((readByte(input) & 0x3F) << 12)
		    				| ((readByte(input) & 0x3F) << 6)
		    				| ((readByte(input) & 0x3F) << 0));
		    	} else {
		    		// Invalid leading byte.
		    		c = (char) '?';
		    	}
		    	
		    	/*
		    	 * Detect end of frame (or begin of message frame)
		    	 */
		    	if (d == ';' && c == '\n')
		    		break;
		    	
		    	// Append to the buffer.
		    	sb.append(d = c);
		    }
	    } catch (Throwable e) {
	    	return null;
	    }
	    
	    return sb.toString();
	}
	
	private byte[] readBinaryFrame() {
		// The number of bytes read so far.
		int frameSize = 0;
		
		// The next byte to be read.
		int b;
		
		byte[] data = null;
		try {
			int length = input.readInt();
			if (length < 0)
				return null;
			
			// The buffer grows with the bytes actually received.
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			
			frameSize = 0;
			while (running && frameSize < length) {
				// Read the next byte.
				b = readByte(input);
				if (b == -1)
					return null;
				
				// Append the byte to the buffer.
				buffer.write(b);
				frameSize++;
			}
			
			data = buffer.toByteArray();
		} catch (Throwable e) {
			return null;
		}
		
		return data;
	}
	
	// Returns an unsigned byte (ubyte) or -1.
	private final int readByte(DataInputStream input) {
		if (input == null)
			return -1;
		
		// Failed to read.
		int b = -1;
		try {
			for (byte i = 0; i < 10; i++) {
				b = input.read();
				// Retry up to 10 times.
				if (b != -1)
					break;
			}
		} catch (IOException e) {
		} catch (Throwable e) {
		}
		
		// -1 equals an error reading.
		return b;
	}
}
