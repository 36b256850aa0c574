/*
 * Reads the device contact list through the JSR 75 PIM API and turns each phone number it reaches
 * into one display string, up to 254 entries. loadContacts fills three parallel arrays indexed by
 * count: the returned strings, names with the bare number, and prefixes with the label found for
 * the contact or an empty string. It reports progress through the owner's showWait calls, returns
 * null when the list cannot be opened or read, and closes the list before returning.
 */
import java.util.Enumeration;

import javax.microedition.pim.Contact;
import javax.microedition.pim.ContactList;
import javax.microedition.pim.PIM;
import javax.microedition.pim.PIMException;

public final class ContactLoader {
    GameScreen owner;
    /**
     * Number of entries filled by the last loadContacts call; reset to zero at its start.
     */
    int count;
    String[] names;
    String[] prefixes;

    public ContactLoader(GameScreen owner) {
        this.count = 0;
        this.owner = owner;
    }

    public final String[] loadContacts() {
        this.count = 0;
        this.owner.showWait(0);
        // Fresh arrays on each call; slot 254 is never filled with a number, since every add stops
        // once count reaches 254.
        this.names = new String[255];
        this.prefixes = new String[255];
        String[] contacts = new String[255];
        ContactList list = null;
        Enumeration contEnum = null;
        boolean error = false;
        try {
            list = (ContactList)PIM.getInstance().openPIMList(1, 1);
        }
        catch (PIMException exception) {
            error = true;
        }
        catch (SecurityException exception) {
            error = true;
        }
        catch (Exception exception) {
            error = true;
        }
        // On failure the list is dropped, so the method returns null below after the wait
        // indicator is cleared.
        if (error) {
            try {
                list.close();
            }
            catch (PIMException ignored) {
            }
            catch (SecurityException ignored) {
            }
            catch (Exception ignored) {
            }
            contacts = null;
            list = null;
        }
        int phoneCount = 0;

        this.owner.showWait(-1);
        if (list == null) {
            return null;
        }
        try {
            contEnum = list.items();
            // An empty list skips the loop and returns the array with every slot null and count
            // zero.
            if (contEnum.hasMoreElements()) {
                try {
                    // Visits at most 255 phone-bearing contacts, and stops early once 254 entries
                    // are filled.
                    for (int i = 0; i < 255 && this.count < contacts.length - 1; ++i) {
                        Contact contact = null;
                        try {
                            // skip contacts without phone numbers
                            while ((contact = (Contact)contEnum.nextElement()).countValues(115) == 0) {
                            }
                        }
                        catch (Exception ignored) {
                        }
                        // contact stays null when the enumeration throws before returning anything
                        // in this pass; that end is marked with the string bad_end at the next
                        // slot. A contact without numbers left over when it runs out adds nothing,
                        // and the following pass reaches this marker.
                        if (contact == null) {
                            if (this.count < contacts.length - 1 && this.count < contacts.length) {
                                contacts[this.count] = "bad_end";
                            }
                            break;
                        }
                        this.owner.showWait(1);
                        phoneCount = contact.countValues(115);
                        if (this.count >= contacts.length - 1) break;
                        // Each number of the contact gets its own entry, so a contact with three
                        // numbers fills three slots that share one prefix.
                        for (int j = 0; j < phoneCount && this.count < contacts.length && this.count < contacts.length - 1; ++j) {
                            try {
                                contacts[this.count] = contact.getString(115, j);
                                this.names[this.count] = contacts[this.count];
                                this.prefixes[this.count] = "";
                                String prefix = "";
                                try {
                                    // The label comes from the first present of field 105, the
                                    // joined NAME parts and field 107; a value V in field 0 then
                                    // replaces both the label and the entry text, giving V: V.
                                    if (contact.countValues(105) != 0) {
                                        prefix = contact.getString(105, 0);
                                    } else if (contact.countValues(106) != 0) {
                                        // NAME is a string array: NAME_GIVEN (1), then NAME_FAMILY (0).
                                        String[] name = contact.getStringArray(106, 0);
                                        // Example: given name Ann and family name Lee give Ann
                                        // Lee; a missing family part gives Ann after trim.
                                        prefix = ((name[1] == null ? "" : name[1]) + " " + (name[0] == null ? "" : name[0])).trim();
                                    } else if (contact.countValues(107) != 0) {
                                        prefix = contact.getString(107, 0);
                                    }
                                    if (contact.countValues(0) != 0) {
                                        contacts[this.count] = prefix = contact.getString(0, 0);
                                    }
                                }
                                catch (Exception ignored) {
                                }
                                // With a label L and number N the entry reads L: N; without one it
                                // stays N and the prefix stays empty.
                                if (!"".equals(prefix)) {
                                    this.prefixes[this.count] = prefix;
                                    contacts[this.count] = String.valueOf(prefix) + ": " + contacts[this.count];
                                }
                                ++this.count;
                                if (this.count >= contacts.length - 1) break;
                                continue;
                            }
                            catch (Exception exception) {}
                            if (this.count >= contacts.length - 1) break;
                        }
                        if (this.count >= contacts.length) break;
                        if (this.count >= contacts.length - 1) break;
                    }
                    if (this.count < contacts.length - 1) {
                        return contacts;
                    }
                    return contacts;
                }
                catch (Exception exception) {
                    // Any failure inside the loop discards the partial result.
                    return null;
                }
            }
            return contacts;
        }
        catch (PIMException exception) {
            return null;
        }
        catch (SecurityException exception) {
            return null;
        }
        finally {
            // Runs on every return after the try is entered, including the null returns from the
            // catch blocks.
            try {
                list.close();
            }
            catch (Exception ignored) {
            }
        }
    }
}
