/*
 * Stand-in for the phone's contact store (JSR-75 PIM): only what ContactLoader calls.
 */
package javax.microedition.pim;

import java.util.Enumeration;
import java.util.Vector;

public class ContactList {
    private final Vector contacts;

    ContactList(Vector contacts) {
        this.contacts = contacts;
    }

    public Enumeration items() throws PIMException {
        return this.contacts.elements();
    }

    public void close() throws PIMException {
    }
}
