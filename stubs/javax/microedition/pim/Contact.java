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
                    String value = pair.substring(eq + 1).trim();
                    this.values[i].addElement(FIELDS[i] == 106 ? (Object) Contact.nameParts(value) : value);
                }
            }
            start = end + 1;
        }
    }

    /**
     * NAME is a string array, as on a device: its parts split by ',' in the order family, given,
     * other, prefix, suffix; a missing or empty part is null.
     */
    private static String[] nameParts(String value) {
        String[] parts = new String[5];
        for (int i = 0, start = 0; i < parts.length && start <= value.length(); ++i) {
            int end = value.indexOf(',', start);
            if (end < 0) {
                end = value.length();
            }
            String part = value.substring(start, end).trim();
            parts[i] = part.length() > 0 ? part : null;
            start = end + 1;
        }
        return parts;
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

    /**
     * Throws for a string-array field such as NAME, as a device does.
     */
    public String getString(int field, int index) {
        return (String) this.field(field).elementAt(index);
    }

    public String[] getStringArray(int field, int index) {
        return (String[]) this.field(field).elementAt(index);
    }
}
