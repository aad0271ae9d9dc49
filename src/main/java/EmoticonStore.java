/*
 * Persists emoticon tables, each a Hashtable of PhotoItem entries, as byte records in a
 * PersistentCache named "emoticons", one record per table key. saveTable serializes a table and
 * stores it, and loadAll reads every record back and hands the rebuilt tables to TableCache.
 * hasTable and flush query and reset the store. getInstance creates one shared instance lazily.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

public class EmoticonStore {
	private static EmoticonStore instance;
	private PersistentCache store;

	/**
	 * The constructor assigns the singleton itself, so instance is already set when getInstance
	 * makes the same assignment.
	 */
	private EmoticonStore() {
		instance = this;
		store = PersistentCache.getInstance("emoticons", false, true);
	}

	// ///////////////////////////////////////////////////////////////////////
	// /Serialization methods
	// ///////////////////////////////////////////////////////////////////////
	private byte[] serialize(Hashtable tableEntry) {
		// Record layout: the entry count, then for each entry the album id, photo id, UTF text,
		// data length and data bytes; deserialize must read them in the same order.
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(os);

		Enumeration e = tableEntry.keys();

		try {
			dos.writeInt(tableEntry.size());
			while (e.hasMoreElements()) {
				PhotoItem entry = (PhotoItem) tableEntry.get(e.nextElement());
				int albumId = entry.getAlbumId();
				int emoticonId = entry.getPhotoId();
				String text = entry.getText();
				byte[] data = entry.getData();

				dos.writeInt(albumId);
				dos.writeInt(emoticonId);
				dos.writeUTF(text);
				dos.writeInt(data.length);
				dos.write(data);
			}
		} catch (IOException ioe) {
			// A null result makes saveTable skip the write, which leaves any earlier record for
			// the key in place.
			return null;
		}

		return os.toByteArray();
	}

	/**
	 * Converts a stream of bytes into a Hashtable
	 */
	private Hashtable deserialize(byte[] data) throws IOException {
		ByteArrayInputStream is = new ByteArrayInputStream(data);
		DataInputStream dis = new DataInputStream(is);

		int numEntries = dis.readInt();
		Hashtable table = new Hashtable(numEntries);
		for (int x = 0; x < numEntries; x++) {
			int albumId = dis.readInt();
			int emoticonId = dis.readInt();
			String text = dis.readUTF();
			byte[] photoData = new byte[dis.readInt()];
			dis.read(photoData);
			PhotoItem entry = new PhotoItem(albumId, emoticonId, photoData, text);
			// Rebuilt tables are keyed by the photo id as text, whatever keys the saved table
			// used, so a later duplicate id overwrites an earlier one.
			table.put(String.valueOf(emoticonId), entry);
		}

		return table;
	}

	// ///////////////////////////////////////////////////////////////////////
	// /END Serialization methods
	// ///////////////////////////////////////////////////////////////////////
	public void loadAll() {
		Enumeration keys = store.keys();

		while (keys.hasMoreElements()) {
			String key = (String) keys.nextElement();
			byte[] stored = store.getBytes2(key);

			Hashtable table;
			try {
				table = deserialize(stored);
			} catch (IOException ioe) {
				// A record that fails to parse is skipped, and the rest still load.
				continue;
			}

			TableCache.getInstance().putTable(key, table);
		}
	}

	public void flush() {
		store.reset();
	}

	public void saveTable(String tableKey, Hashtable table) {
		byte[] data = serialize(table);

		if (data != null) {
			store.setBytes(tableKey, data);
		}
	}

	public boolean hasTable(String tableKey) {
		return store.contains(tableKey);
	}

	public static EmoticonStore getInstance() {
		if (instance == null) {
			instance = new EmoticonStore();
		}

		return instance;
	}
}
