/*
 * Holds emoticon tables by key in two maps, active and archived, plus a pending map filled one
 * entry at a time. A session runs startSession, then addPending, then commit. commit builds a
 * table from the pending entries and either archives and saves it through EmoticonStore, or makes
 * it active and passes it to EmoticonStore2.showDetails. archiveTable moves an active table to the
 * archive and to storage. getEntry and getAllTables read only archived tables, and flushAll
 * refills them from storage through putTable.
 */
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Keeps track of cached emoticon tables. Archived tables are saved through the emoticon store.
 */
public final class TableCache {
	private static TableCache instance;

	private Hashtable activeTables;

	private Hashtable archivedTables;

	/**
	 * Null until the first addPending and again after each commit.
	 */
	private Hashtable pendingTables;

	private boolean sessionOpen;
	private int sessionStart;
	/**
	 * Counts addPending calls, including those that replace an entry with the same photo id.
	 */
	private int pendingCount;

	private TableCache() {
		if (activeTables == null) {
			activeTables = new Hashtable();
			archivedTables = new Hashtable();
		}
	}
	
	public void clearAll() {
		// The next getInstance builds a fresh cache. This object's maps are also cleared and set
		// to null, so for a holder of the old reference getEntry and getAllTables return null.
		instance = null;

		if (activeTables != null) {
			activeTables.clear();
			activeTables = null;
		}

		if (archivedTables != null) {
			archivedTables.clear();
			archivedTables = null;
		}
	}

	public static TableCache getInstance() {
		if (instance == null) {
			instance = new TableCache();
		}

		return instance;
	}

	public void addPending(PhotoItem entry) {
		if (pendingTables == null) {
			pendingTables = new Hashtable();
		}

		// Keyed by the photo id as text, the same form deserialize uses, so adding an id twice
		// keeps only the later entry.
		pendingTables.put(String.valueOf(entry.getPhotoId()), entry);
		pendingCount++;
	}

	public PhotoItem getEntry(String tableKey, String entryKey) {
		if (archivedTables == null) {
			return null;
		}

		Hashtable table = (Hashtable) archivedTables.get(tableKey);

		if (table == null) {
			return null;
		}

		Object entry = table.get(entryKey);

		if (entry == null) {
			return null;
		}

		return (PhotoItem) entry;
	}

	/**
	 * Needs pendingTables to exist, so at least one addPending must come after the last commit.
	 * StringUtil.copyTable fills the new table before pendingTables is cleared and dropped.
	 */
	public void commit(String tableKey, boolean isArchived) {
		if (!isArchived && sessionStart != pendingCount) {
		}

		// Copy the pending entries into a new table
		Hashtable newTable = new Hashtable(pendingTables.size());
		StringUtil.copyTable(pendingTables, newTable);

		if (isArchived) {
			if (archivedTables == null) {
				archivedTables = new Hashtable();
			}

			archivedTables.put(tableKey, newTable);
		} else {
			if (activeTables == null) {
				activeTables = new Hashtable();
			}

			activeTables.put(tableKey, newTable);
		}

		// Ends the session; the next addPending starts a new pending map.
		pendingTables.clear();
		pendingTables = null;
		pendingCount = 0;
		sessionOpen = false;
		sessionStart = 0;

		if (isArchived) {
			EmoticonStore.getInstance().saveTable(tableKey, newTable);
		} else {
			EmoticonStore2.getInstance().showDetails(newTable);
		}
	}

	public void removeTable(String key) {
		if (activeTables == null) {
			return;
		}

		if (activeTables.containsKey(key)) {
			activeTables.remove(key);
		}

		// An empty map becomes null, and commit recreates it when needed.
		if (activeTables.isEmpty()) {
			activeTables = null;
		}
	}

	/** Takes a cached table and moves it to its persistent store */
	public void archiveTable(String tableKey) {
		// Expects activeTables to be non-null. The archive gets the new table, while the original
		// emotes table is saved and its entries go to EmoticonCache.removeEntries; EmoticonGrid is
		// then reset.
		Hashtable emotes = (Hashtable) activeTables.get(tableKey);
		if (emotes == null) {
			return;
		}

		// Copy the table into a new table
		Hashtable newTable = new Hashtable(emotes.size());
		StringUtil.copyTable(emotes, newTable);

		if (archivedTables == null) {
			archivedTables = new Hashtable();
		}

		// Add it to the collection, remove it from other cache
		archivedTables.put(tableKey, newTable);
		activeTables.remove(tableKey);
		EmoticonCache.getInstance().removeEntries(emotes);
		EmoticonStore.getInstance().saveTable(tableKey, emotes);
		EmoticonGrid.resetItems();
	}

	/**
	 * Stores the table count in sessionStart and restarts pendingCount; commit sets both back to
	 * zero.
	 */
	public void startSession(int numTables) {
		pendingCount = 0;
		sessionOpen = true;
		sessionStart = numTables;
	}

	/**
	 * Returns null rather than an empty array when nothing is archived; the order follows
	 * Hashtable enumeration, not insertion.
	 */
	public Hashtable[] getAllTables() {
		if ((archivedTables == null) || archivedTables.isEmpty()) {
			return null;
		}

		int idx = 0;
		Hashtable[] tables = new Hashtable[archivedTables.size()];
		Enumeration e = archivedTables.keys();
		while (e.hasMoreElements()) {
			Object key = e.nextElement();
			tables[idx] = (Hashtable) archivedTables.get(key);
			idx++;
		}

		return tables;
	}

	/**
	 * Reloads each stored table into archivedTables through EmoticonStore.loadAll, which calls
	 * putTable, then resets the grid.
	 */
	public void flushAll() {
		EmoticonStore.getInstance().loadAll();
		EmoticonGrid.resetItems();
	}

	/**
	 * Replaces any table already under key, and stores the given table itself.
	 */
	public void putTable(String key, Hashtable table) {
		if (archivedTables == null) {
			archivedTables = new Hashtable();
		}

		archivedTables.put(key, table);
	}
}
