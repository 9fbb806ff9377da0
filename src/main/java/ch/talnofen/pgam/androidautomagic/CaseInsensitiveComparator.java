/*
 * Orders strings alphabetically ignoring case, with null after every non-null string and two nulls
 * equal; compare casts both arguments to String, so other types throw ClassCastException.
 */
package ch.talnofen.pgam.androidautomagic;

import java.util.Comparator;

public class CaseInsensitiveComparator implements Comparator {

    public int compare(Object object, Object object1) {
        return compareStrings((String) object, (String) object1);
    }

    public int compareStrings(String string, String string1) {
        if (string == null && string1 == null) {
            return 0;
        } else if (string == null) {
            return 1;
        } else if (string1 == null) {
            return -1;
        } else {
            return string.compareToIgnoreCase(string1);
        }
    }

}
