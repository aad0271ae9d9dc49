/*
 * Stand-in for the phone's address book (JSR-75 PIM), which MicroEmulator lacks: only what the app calls.
 * The contacts come from a text file, one "name,number" per line, whose path the system property
 * "pim.contacts" gives; without it the address book is empty.
 */
package javax.microedition.pim;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.Vector;

public abstract class PIM {

    public static final int CONTACT_LIST = 1;
    public static final int READ_ONLY = 1;

    private static final PIM instance = new PIM() {
    };

    public static PIM getInstance() {
        return instance;
    }

    public String[] listPIMLists(int pimListType) {
        return pimListType == CONTACT_LIST ? new String[] {"Contacts"} : new String[0];
    }

    /**
     * Mode and name are ignored here, unlike JSR-75, which checks both.
     */
    public PIMList openPIMList(int pimListType, int mode, String name) {
        final Vector items = new Vector();
        String path = System.getProperty("pim.contacts");
        if (pimListType == CONTACT_LIST && path != null) {
            try {
                BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(path), "UTF-8"));
                try {
                    for (String line; (line = in.readLine()) != null;) {
                        int comma = line.lastIndexOf(',');
                        if (comma > 0) {
                            items.addElement(new PIMItem(line.substring(0, comma).trim(), line.substring(comma + 1).trim()));
                        }
                    }
                } finally {
                    in.close();
                }
            } catch (java.io.IOException e) {
                throw new SecurityException("address book not readable: " + e.getMessage());
            }
        }
        return new PIMList() {
            public java.util.Enumeration items() {
                return items.elements();
            }
        };
    }
}
