/*
 * Runs file-system work for the browser on its own thread: each public entry point builds a
 * FileLoader with a mode and starts it, and run does that one job and reports back to the owner.
 * Mode 0 lists the roots, mode 2 lists a directory, mode 3 reads a whole file, mode 4 writes a new
 * file, and mode 5 deletes and then writes. Static tables shared by all loaders map display names
 * to file URLs. init fills labels and rootByName once. listDirectory caches listings and records
 * each entry's URL in parentByEntry, so resolveDirectory can turn a display path back into a URL.
 */
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;

public class FileLoader extends Thread implements ProfileEventListener {
   private static boolean hasMemoryCard;
   /**
    * Pairs of a folder-name suffix and the label shown for it, used by listDirectory when the
    * platform gives no native folder names.
    */
   private static final String[][] predefFolders = new String[][]{{"predefcliparts/", "Cliparts"}, {"predefframes/", "Frames"}, {"predefpresencelogo/", "Presence logos"}, {"predefscreensavers/", "Screen savers"}, {"predefwallpapers/", "Wallpapers"}, {"predefringtones/", "Ringtones"}, {"predefalerttones/", "Alert tones"}, {"predeffilereceived/", "Files received"}, {"predefgraphics/", "Graphics"}, {"predefmusic/", "Music"}, {"predeftones/", "Tones"}, {"predefvideos/", "Videos"}, {"predefgames/", "Games"}, {"predefphotos/", "Photos"}, {"predefthemes/", "Themes"}, {"predefcollections/", "Collections"}};
   /**
    * Maps a folder URL to its display label; filled from system properties by init and extended by
    * listDirectory.
    */
   private static Hashtable labels = new Hashtable();
   private static boolean hasPredefFolders;
   /**
    * Maps a path to its listing; a plain Object marks a known root with no listing yet, since only
    * String[] values are returned from the cache.
    */
   private static Hashtable listingCache = new Hashtable();
   /**
    * Maps a root's display name to its file URL.
    */
   private static Hashtable rootByName = new Hashtable();
   /**
    * Set at the very start of init so init runs only once, and so the getPath calls made inside
    * init do not re-enter it.
    */
   private static boolean rootsLoaded;
   /**
    * Maps a display path such as "Phone/Photos" to the real URL of that entry, recorded while its
    * parent was listed.
    */
   private static Hashtable parentByEntry = new Hashtable();
   private Object owner;
   private int mode;
   private String path;
   /**
    * When false, mode 4 takes path directly as a URL prefix instead of resolving it as a display
    * path.
    */
   private boolean relative;
   private byte[] data;
   private String fileName;

   private FileLoader(Object owner, int mode, boolean relative, String path, String fileName, byte[] data) {
      this.owner = owner;
      this.mode = mode;
      this.relative = relative;
      this.path = path;
      this.fileName = fileName;
      this.data = data;
   }

   public FileLoader() {
   }

   public void onStatus(FileBrowserScreen screen, String path) {
      // An empty path means the root list (mode 0); any other path lists that folder (mode 2).
      int mode = "".equals(path)?0:2;
      (new FileLoader(screen, mode, true, path, (String)null, (byte[])null)).start();
   }

   public void onImageReceived(TransferListener listener, boolean relative, String path, String fileName, byte[] data) {
      (new FileLoader(listener, 4, relative, path, fileName, data)).start();
   }

   public void onImageChunk(FileBrowserScreen screen, String path, String fileName, byte[] data) {
      (new FileLoader(screen, 5, true, path, fileName, data)).start();
   }

   public void onEvent(FileBrowserScreen screen, String path, String fileName) {
      (new FileLoader(screen, 3, true, path, fileName, (byte[])null)).start();
   }

   // Modes: 0 list roots, 2 list a directory, 3 read a file, 4 write a file, 5 delete and write again
   public void run() {
      FileConnection connection = null;
      InputStream input = null;
      OutputStream output = null;

      try {
         switch(this.mode) {
         case 0:
            ((FileBrowserScreen)this.owner).showEntries(this.path, listRoots());
            return;
         case 2:
            ((FileBrowserScreen)this.owner).showEntries(this.path, listDirectory(this.path));
            return;
         case 3:
            // Opened with Connector.READ (1); checkFileName throws for names that could leave the
            // folder, and the catch turns that into the open-failure message.
            connection = (FileConnection)Connector.open(StringUtil.ensureSuffix(resolveDirectory(this.path), "/") + checkFileName(this.fileName), 1);
            input = connection.openInputStream();
            // The buffer is sized from fileSize() and filled by repeated read() calls until it is
            // full or the stream ends.
            this.data = new byte[(int)connection.fileSize()];
            int offset = 0;
            int count;
            // Any non-positive count ends the loop; if the stream ends early, the rest of the
            // buffer stays zero.
            while(offset < this.data.length && (count = input.read(this.data, offset, this.data.length - offset)) > 0) {
               offset += count;
            }
            ((FileBrowserScreen)this.owner).onData(this.path, this.fileName, this.data);
            return;
         case 4:
            String name = checkFileName(this.fileName);
            // Without relative, the name is appended to path as it stands, so path must already be
            // a URL ending in a separator.
            String url = this.path + name;
            if(this.relative) {
               url = StringUtil.ensureSuffix(resolveDirectory(this.path), "/") + name;
            }

            connection = (FileConnection)Connector.open(url, 3);
            // An existing file is never overwritten here; onComplete lets the owner ask the user
            // first.
            if(connection.exists()) {
               ((TransferListener)this.owner).onComplete(this.path, this.fileName);
               return;
            }

            connection.create();
            output = connection.openOutputStream();
            output.write(this.data);
            output.flush();
            ((TransferListener)this.owner).onError(this.path, this.fileName);
            return;
         case 5:
            // Connector.READ_WRITE (3) is needed so the file can be deleted.
            connection = (FileConnection)Connector.open(StringUtil.ensureSuffix(resolveDirectory(this.path), "/") + checkFileName(this.fileName), 3);
            connection.delete();
            connection.close();
            // Switching to mode 4 and re-entering run writes the file fresh. A failure inside that
            // call shows the save message, but a failure during delete, with mode still 5, shows
            // nothing.
            this.mode = 4;
            this.run();
            return;
         default:
         }
      } catch (Throwable e) {
         // Only modes 3 and 4 show a message; any other failing mode ends silently.
         if(this.mode == 3) {
            ListScreen2.showTimedMessage("Talkbox", "Sorry, could not open that file.", 19);
         } else if(this.mode == 4) {
            ListScreen2.showTimedMessage("Talkbox", "Sorry, could not save that file. Try a different location eg. Photos or check your security settings.", 19);
         }
      } finally {
         // Each resource is closed even after a failure, and errors while closing the connection
         // are ignored.
         StringUtil.closeQuietly(output);
         StringUtil.closeQuietly(input);

         try {
            if(connection != null) {
               connection.close();
            }
         } catch (Throwable e) {
            ;
         }

         input = null;
         output = null;
         connection = null;
      }

   }

   /**
    * Builds the label and root tables from JSR-75 system properties the first time any lookup
    * needs them.
    */
   private static void init() {
      if(!rootsLoaded) {
         rootsLoaded = true;
         String[] roots = toArray(FileSystemRegistry.listRoots());
         // roots is null only when listRoots gives no enumeration; every table then stays empty.
         if(roots != null) {
            hasPredefFolders = registerDirProperty("fileconn.dir.photos.name", "fileconn.dir.photos");
            hasPredefFolders |= registerDirProperty("fileconn.dir.videos.name", "fileconn.dir.videos");
            hasPredefFolders |= registerDirProperty("fileconn.dir.graphics.name", "fileconn.dir.graphics");
            hasPredefFolders |= registerDirProperty("fileconn.dir.tones.name", "fileconn.dir.tones");
            hasPredefFolders |= registerDirProperty("fileconn.dir.music.name", "fileconn.dir.music");
            hasPredefFolders |= registerDirProperty("fileconn.dir.recordings.name", "fileconn.dir.recordings");
            hasPredefFolders |= registerDirProperty("fileconn.dir.themes.name", "fileconn.dir.themes");
            hasPredefFolders |= registerDirProperty("fileconn.dir.filereceived.name", "fileconn.dir.filereceived");
            hasPredefFolders |= registerDirProperty("fileconn.dir.landmarks", "fileconn.dir.landmarks.name");
            hasMemoryCard = registerDirProperty("fileconn.dir.memorycard.name", "fileconn.dir.memorycard");
            if(!AppServices.getPlatform().hasNativeFolderNames()) {
               if(hasPredefFolders) {
                  String[] keys = toArray(labels.keys());
                  boolean found = false;

                  for(int i = 0; i < keys.length; ++i) {
                     if(keys[i].indexOf("_my_downloads") != -1) {
                        found = true;
                        break;
                     }
                  }

                  if(!found) {
                     String base = StringUtil.removeSuffix(keys[0], "/");
                     String downloads = base.substring(0, base.lastIndexOf(47) + 1) + "_my_downloads/";
                     labels.put(downloads, "My Downloads");
                  }

                  // Hashtable.contains tests values, so this checks whether any folder is already
                  // labelled Gallery.
                  if(!labels.contains("Gallery")) {
                     labels.put("file:///C:/predefgallery/", "Gallery");
                  }
               }

               // Mirror memory card folders under the phone root
               if(hasMemoryCard && hasPredefFolders) {
                  String cardRoot = System.getProperty("fileconn.dir.memorycard");
                  String[] cardKeys = toArray(labels.keys());

                  for(int i = 0; i < cardKeys.length; ++i) {
                     if(cardKeys[i].startsWith(cardRoot)) {
                        String relativePath = cardKeys[i].substring(cardRoot.length());
                        if(!StringUtil.isEmpty(relativePath)) {
                           labels.put("file:///Phone/" + relativePath, labels.get(cardKeys[i]));
                        }
                     }
                  }
               }

               registerDirProperty("fileconn.dir.private.name", "fileconn.dir.private");
            }

            // With a names property, the i-th name labels the i-th root and a known label for that
            // URL wins; roots that are empty or lack a colon are skipped.
            String[] rootNames = StringUtil.split(System.getProperty("fileconn.dir.roots.names"), ';');
            String root;
            String url;
            if(rootNames != null) {
               for(int i = 0; i < roots.length; ++i) {
                  root = roots[i];
                  if(!StringUtil.isEmpty(root) && root.indexOf(":") != -1) {
                     url = rootPath(root);
                     String name = i < rootNames.length?rootNames[i]:url;
                     if(url.indexOf(":") != -1 && labels.containsKey(url)) {
                        name = (String)labels.get(url);
                     }

                     name = StringUtil.removeSuffix(name, "/");
                     rootByName.put(StringUtil.toDisplayName(name), url);
                     // The placeholder is not a String[], so it records the root without ever
                     // being returned as a listing.
                     listingCache.put(getPath(url), new Object());
                  }
               }

               onRootsLoaded();
               return;
            }

            // Fallback used when split gives no names for the roots.
            for(int i = 0; i < roots.length; ++i) {
               root = roots[i];
               url = rootPath(root);
               String label = (String)findKey(labels, url);
               if(label != null) {
                  root = label;
               }

               root = StringUtil.removeSuffix(root, "/");
               rootByName.put(StringUtil.toDisplayName(root), url);
               listingCache.put(getPath(url), new Object());
            }

            onRootsLoaded();
         }
      }
   }

   private static void onRootsLoaded() {
      ;
   }

   /**
    * Rejects null, empty, "." and "..", any slash or backslash, and their percent-encoded forms in
    * any case; for example "a%2Fb" lowercases to "a%2fb" and is refused. Throwing lets run's catch
    * report the failure.
    */
   private static String checkFileName(String name) {
      if(name == null) {
         throw new IllegalArgumentException();
      }

      String lower = name.toLowerCase();
      if(name.length() == 0 || name.equals(".") || name.equals("..") || name.indexOf('/') != -1 || name.indexOf('\\') != -1 || lower.indexOf("%2f") != -1 || lower.indexOf("%5c") != -1) {
         throw new IllegalArgumentException(name);
      }

      return name;
   }

   private static String rootPath(String root) {
      return StringUtil.ensureSuffix(ensurePrefix(root, "file:///"), "/");
   }

   private static String ensurePrefix(String text, String prefix) {
      if(text == null) {
         return null;
      } else if(text.startsWith(prefix)) {
         return text;
      } else {
         return prefix + text;
      }
   }

   /**
    * Labels a platform folder with the last segment of the name property, keyed by the URL from
    * the URL property. It returns false and stores nothing when either value is empty, which is
    * how init tells whether any folder was registered.
    */
   private static boolean registerDirProperty(String nameProperty, String urlProperty) {
      String name = System.getProperty(nameProperty);
      if(StringUtil.isEmpty(name)) {
         return false;
      } else {
         name = lastPathSegment(name);
         if(StringUtil.isEmpty(name)) {
            return false;
         } else {
            String url = System.getProperty(urlProperty);
            if(StringUtil.isEmpty(url)) {
               return false;
            } else {
               labels.put(url, StringUtil.toDisplayName(name));
               return true;
            }
         }
      }
   }

   private static String[] listRoots() {
      init();
      // Falls back to the label texts when no root got a name but folder labels exist.
      return rootByName.isEmpty() && !labels.isEmpty()?toArray(labels.elements()):toArray(rootByName.keys());
   }

   /**
    * Copies the elements into a String array in enumeration order; a null enumeration gives null,
    * and an empty one gives a zero-length array.
    */
   private static String[] toArray(Enumeration enumeration) {
      if(enumeration == null) {
         return null;
      } else {
         Vector items = new Vector();

         while(enumeration.hasMoreElements()) {
            items.addElement(enumeration.nextElement());
         }

         String[] result = new String[items.size()];

         for(int i = 0; i < result.length; ++i) {
            result[i] = (String)items.elementAt(i);
         }

         return result;
      }
   }

   private static String stripFileScheme(String url) {
      return url.startsWith("file:///")?url.substring(8):url;
   }

   private static String getPath(String path) {
      init();
      String name = stripFileScheme(path);
      if(rootByName.containsKey(name)) {
         path = rootPath((String)rootByName.get(name));
      }

      if(!path.startsWith("file:///")) {
         path = "file:///" + path;
      }

      return path;
   }

   private static String[] listDirectory(String path) {
      init();
      FileConnection connection = null;

      try {
         // Only a cached String[] ends the call early; placeholder objects fall through to a real
         // listing.
         if(listingCache.containsKey(path)) {
            Object cached = listingCache.get(path);
            if(cached instanceof String[]) {
               return (String[])cached;
            }
         }

         String directory = resolveDirectory(path);
         connection = (FileConnection)Connector.open(directory, 1);
         // Passing false to JSR-75 list leaves out hidden entries; directory names come back
         // ending in '/'.
         String[] entries = toArray(connection.list("*", false));
         if(entries == null || entries.length == 0) {
            return new String[0];
         }

         for(int i = 0; i < entries.length; ++i) {
            String entryUrl = joinPath(directory, entries[i]);
            // A labelled URL shows its label. Otherwise, when the platform lacks native names, a
            // folder name ending in a predefFolders suffix is shown as that label, so
            // "predefphotos/" becomes "Photos".
            if(labels.containsKey(entryUrl)) {
               entries[i] = (String)labels.get(entryUrl);
            } else if(hasPredefFolders && !AppServices.getPlatform().hasNativeFolderNames()) {
               for(int j = 0; j < predefFolders.length; ++j) {
                  String suffix = predefFolders[j][0];
                  String label = predefFolders[j][1];
                  if(entries[i].endsWith(suffix)) {
                     entries[i] = label;
                     String labelPath = joinPath(path, entries[i]);
                     labels.put(entryUrl, labelPath);
                     break;
                  }
               }
            }

            // Records the URL under the display path the browser will build, so resolveDirectory
            // finds it when this entry is opened; path "Phone" and entry "Photos/" give the key
            // "Phone/Photos".
            String entryKey = entryPath(path, entries[i]);
            parentByEntry.put(entryKey, entryUrl);
         }

         // Trailing slashes are stripped only after the URLs are recorded, because the directory
         // URLs need them.
         for(int i = 0; i < entries.length; ++i) {
            entries[i] = StringUtil.removeSuffix(entries[i], "/");
         }

         // Entries stay cached for the life of the process, so later changes on disk are not seen
         // for this path.
         listingCache.put(path, entries);
         return entries;
      } catch (Throwable e) {
         ;
      } finally {
         try {
            if(connection != null) {
               connection.close();
            }
         } catch (Throwable e) {
            ;
         }

      }

      // Any failure, including a path that resolves to nothing, yields an empty listing rather
      // than null.
      return new String[0];
   }

   private static String joinPath(String directory, String name) {
      return StringUtil.ensureSuffix(directory, "/") + StringUtil.removePrefix(name, "/");
   }

   /**
    * Like joinPath, but it also drops the trailing slash: "Phone" and "Photos/" give
    * "Phone/Photos".
    */
   private static String entryPath(String directory, String name) {
      return StringUtil.ensureSuffix(directory, "/") + StringUtil.removeSuffix(StringUtil.removePrefix(name, "/"), "/");
   }

   /**
    * Tries, in order, the URL recorded while listing the parent, a label key whose value equals
    * the path, and then a root display name; it returns null when none match.
    */
   private static String resolveDirectory(String path) {
      String url = null;
      if(url == null) {
         url = (String)parentByEntry.get(path);
      }

      if(url == null) {
         url = (String)findKey(labels, path);
      }

      if(url == null) {
         url = (String)rootByName.get(stripFileScheme(path));
      }

      return url;
   }

   // Reverse lookup: strings are compared by value, other objects by identity
   private static Object findKey(Hashtable table, Object value) {
      // Returns the first matching key in enumeration order, or null when no value matches.
      boolean byValue = value instanceof String;
      Enumeration keys = table.keys();

      while(keys.hasMoreElements()) {
         Object key = keys.nextElement();
         if(byValue) {
            if(table.get(key).equals(value)) {
               return key;
            }
            continue;
         }

         if(table.get(key) == value) {
            return key;
         }
      }

      return null;
   }

   /**
    * Returns the last '/'-separated token from tokenize, so "Memory card/Photos" gives "Photos"; a
    * path without '/' comes back unchanged.
    */
   private static String lastPathSegment(String path) {
      if(path == null) {
         return null;
      } else if(path.indexOf("/") == -1) {
         return path;
      } else {
         String[] parts = StringUtil.tokenize(path, "/", false);
         return parts.length > 0?parts[parts.length - 1]:null;
      }
   }

   public boolean hasEntry(String name) {
      // True when the name matches a root name or URL, a folder label or a labelled URL, either as
      // given or as toDisplayName renders it. Any name without a dot also counts, so "Photos" is
      // true while "pic.jpg" is true only on a match.
      return rootByName.containsKey(name) || rootByName.containsKey(StringUtil.toDisplayName(name)) || rootByName.contains(name) || labels.contains(name) || labels.contains(StringUtil.toDisplayName(name)) || labels.containsKey(name) || name.indexOf(".") == -1;
   }
}
