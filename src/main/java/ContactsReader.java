/*
 * Reads the phone's address book once through the PIM API and keeps contact names and phone
 * numbers in two static, index-aligned lists shared by all instances. isEmpty does the loading and
 * returns immediately on later calls. getCount and getItemAt read the name list, and getLabel
 * finds the phone number for a name by linear search.
 */
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.pim.PIM;
import javax.microedition.pim.PIMItem;
import javax.microedition.pim.PIMList;

public class ContactsReader implements MediaInfo2 {

    /**
     * Parallel lists: the name at index i belongs to the phone at index i.
     */
    private static Vector contactNames;
    private static Vector contactPhones;

    /**
     * Loads only when contactNames is null; after that it returns true at once. A
     * SecurityException while listing returns false, but the empty lists are already set, so the
     * next call returns true without retrying.
     */
    public boolean isEmpty() {

        if (contactNames != null) {
            return true;
        }

        contactNames = new Vector();
        contactPhones = new Vector();

        try {

            String[] arr;

            try {
                arr = PIM.getInstance().listPIMLists(1);
            } catch (SecurityException e) {
                return false;
            }

            for (int i = 0; i < arr.length; i++) {
                PIMList list = PIM.getInstance().openPIMList(1, 1, arr[i]);

                Enumeration e = list.items();
                while (e.hasMoreElements()) {
                    try {
                        PIMItem item = (PIMItem) e.nextElement();
                        String name = "";
                        String[] s = null;
                        // Tries field 106 as a string array, then as a single string, then field
                        // 105 the same two ways; only a failure in the final attempt reaches the
                        // item-level catch.
                        try {
                            s = item.getStringArray(106, 0);
                        } catch (Throwable t) {
                            try {
                                s = new String[1];
                                s[0] = item.getString(106, 0);
                            } catch (Throwable s2) {
                                try {
                                    s = item.getStringArray(105, 0);
                                } catch (Throwable s3) {
                                    s = new String[1];
                                    s[0] = item.getString(105, 0);
                                }
                            }
                        }
                        // Non-empty parts other than the literal "null" are joined, each followed
                        // by a space, so a stored name always ends with a space unless it is
                        // empty.
                        for (int j = 0; j < s.length; j++) {
                            if (!(s[j] == null || s[j].equals("null") || s[j].equals(""))) {
                                name = new StringBuffer().append(name).append(s[j]).append(" ").toString();
                            }
                        }
                        String phone = item.getString(115, 0);
                        // Both values are added only after both reads succeed, so an item that
                        // fails is skipped in both lists and the indexes stay aligned.
                        contactNames.addElement(name);
                        contactPhones.addElement(phone);
                    } catch (Throwable excep) {
                    } // Ignore single fails
                }

            }
        } catch (Throwable thr1) {
            // Ignore couldn't open address book
        }
        return true;
    }

    public int getCount() {
        if (contactNames == null) {
            return 0;
        } else {
            return contactNames.size();
        }
    }

    public String getItemAt(int i) {
        if (contactNames == null) {
            return null;
        } else {
            return (String) contactNames.elementAt(i);
        }
    }

    public String getLabel(String name) {
        if (contactNames == null) {
            return null;
        } else {
            for (int i = 0; i < contactNames.size(); i++) {
                // Names are compared exactly, trailing space included, and the first match wins.
                if (getItemAt(i).equals(name)) {
                    return (String) contactPhones.elementAt(i);
                }
            }
        }
        return null;
    }
}
