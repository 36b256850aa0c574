/*
 * Stand-in for the phone's contact store (JSR-75 PIM): only what ContactLoader calls.
 */
package javax.microedition.pim;

import java.util.Vector;

public class Contact {
    private static final String[] NAMES = {"formatted_name", "name", "nickname", "tel"};
    private static final int[] FIELDS = {105, 106, 107, 115};
    private final Vector[] values = new Vector[FIELDS.length];

    /**
     * One phone-book line: "field=value" pairs split by ';'.
     */
    Contact(String line) {
        for (int i = 0; i < FIELDS.length; ++i) {
            this.values[i] = new Vector();
        }
        for (int start = 0; start < line.length();) {
            int end = line.indexOf(';', start);
            if (end < 0) {
                end = line.length();
            }
            String pair = line.substring(start, end);
            int eq = pair.indexOf('=');
            for (int i = 0; eq > 0 && i < NAMES.length; ++i) {
                if (NAMES[i].equals(pair.substring(0, eq).trim())) {
                    this.values[i].addElement(pair.substring(eq + 1).trim());
                }
            }
            start = end + 1;
        }
    }

    /**
     * Throws for a field this store does not define, as a device does.
     */
    private Vector field(int field) {
        for (int i = 0; i < FIELDS.length; ++i) {
            if (FIELDS[i] == field) {
                return this.values[i];
            }
        }
        throw new IllegalArgumentException("not a contact field: " + field);
    }

    public int countValues(int field) {
        return this.field(field).size();
    }

    public String getString(int field, int index) {
        return (String) this.field(field).elementAt(index);
    }
}
