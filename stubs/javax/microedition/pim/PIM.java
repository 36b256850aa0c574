/*
 * Stand-in for the phone's contact store (JSR-75 PIM): only what ContactLoader calls. The
 * contacts come from the plain text file that the system property "contacts.file" names; without
 * it, opening the list is refused as on a phone that denies access.
 */
package javax.microedition.pim;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Vector;

public class PIM {
    private static final PIM instance = new PIM();

    public static PIM getInstance() {
        return instance;
    }

    /**
     * Reads the phone book: one contact a line, "field=value" pairs split by ';', where the
     * field is formatted_name, name, nickname or tel, and a field may repeat.
     */
    public ContactList openPIMList(int type, int mode) throws PIMException {
        String path = System.getProperty("contacts.file");
        if (path == null || path.length() == 0) {
            throw new PIMException("no contact store");
        }
        Vector contacts = new Vector();
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(path), "UTF-8"));
            try {
                for (String line = in.readLine(); line != null; line = in.readLine()) {
                    if (line.trim().length() > 0) {
                        contacts.addElement(new Contact(line));
                    }
                }
            } finally {
                in.close();
            }
        } catch (IOException e) {
            throw new PIMException("contact store unreadable: " + e.getMessage());
        }
        return new ContactList(contacts);
    }
}
