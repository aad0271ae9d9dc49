/* Stand-in for the JSR-75 PIMList (see PIM): the list's items. */
package javax.microedition.pim;

import java.util.Enumeration;

public interface PIMList {

    Enumeration items();
}
