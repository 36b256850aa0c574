/*
 * Covers sending a paragraph by SMS. A temporary phone-book file named by the contacts.file
 * property feeds ContactLoader, and the picker lists one row per number. Choosing a row hands an
 * sms: address to the platform and adds the row to the sent list. One Requests listener serves the
 * whole class, and each test rewrites the phone book and resets the screen first.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Sending a paragraph to a contact, the sent list and the contact rules.
 */
public class SendTest {
    static GameScreen screen;
    static Harness.Requests requests;

    @BeforeClass
    public static void startProgram() throws Exception {
        screen = Harness.start();
        requests = Harness.requests();
    }

    @Before
    public void freshStart() throws Exception {
        // Four contacts: one name with two numbers, a name with no number, a nickname with a
        // structured name, and a bare number.
        phoneBook("formatted_name=Anna Petrova;tel=+79001234567;tel=+79007654321\n"
                + "formatted_name=No Number\n"
                + "nickname=Bob;name=Brown,Robert;tel=5550199\n"
                + "tel=5550000\n");
        Harness.reset();
    }

    static void phoneBook(String lines) throws Exception {
        // A fresh temporary file is written each time, and its path replaces the contacts.file
        // property for the loads that follow.
        File file = File.createTempFile("phonebook", ".txt");
        file.deleteOnExit();
        FileOutputStream out = new FileOutputStream(file);
        out.write(lines.getBytes("UTF-8"));
        out.close();
        System.setProperty("contacts.file", file.getPath());
    }

    /**
     * Opens the letter's first paragraph alone, then the contact picker.
     */
    static void openPicker() throws Exception {
        // Key 4 and FIRE open the letter, DOWN reaches its first paragraph, FIRE opens it alone,
        // and a second FIRE opens the picker in screenMode 1.
        Harness.press(Canvas.KEY_NUM4, Harness.FIRE, Harness.DOWN, Harness.FIRE, Harness.FIRE);
        assertEquals(1, screen.screenMode);
        assertEquals("Send to", Harness.list().title);
    }

    @Test
    public void aParagraphGoesToTheChosenNumberAndIntoTheSentList() throws Exception {
        openPicker();
        // Four rows, one per number; the contact with no number is left out.
        assertEquals(4, Harness.list().rows.length);
        assertEquals("Anna Petrova: +79007654321", Harness.row(1));
        assertTrue(screen.filterImage(Harness.list().selectIcon, 1) != null);
        Harness.press(Harness.DOWN, Harness.FIRE);
        // The address joins the chosen number with the paragraph text, without the carriage return
        // that the text row keeps.
        assertEquals("sms:+79007654321?body=Dear friend, this letter is stored as UTF-16 with its byte order mark.", requests.next());
        assertEquals("back on the text", 0, screen.screenMode);
        assertEquals("Letter", Harness.list().title);
        // Back to the top, then key 7 opens the sent list, which now has exactly one row.
        Harness.press(Harness.RIGHT_SOFT, Canvas.KEY_NUM7, Harness.FIRE);
        assertEquals("Sent", Harness.list().title);
        assertEquals(1, Harness.list().rows.length);
        assertEquals("Anna Petrova: +79007654321", Harness.row(0));
    }

    @Test
    public void backLeavesThePickerWithoutSending() throws Exception {
        openPicker();
        Harness.press(Harness.RIGHT_SOFT);
        assertEquals(0, screen.screenMode);
        assertEquals("Letter", Harness.list().title);
        assertNull(screen.entryTitles);
    }

    @Test
    public void withoutAccessThePickerShowsOneNoticeRowThatSendsNothing() throws Exception {
        // With the property cleared, the picker shows one disabled notice row, and FIRE on it
        // stays in screenMode 1 and stores no title.
        System.clearProperty("contacts.file");
        openPicker();
        assertEquals(1, Harness.list().rows.length);
        assertEquals("No access to contacts", Harness.row(0));
        assertTrue(screen.isOptionDisabled(0));
        Harness.press(Harness.FIRE);
        assertEquals(1, screen.screenMode);
        assertNull(screen.entryTitles);
    }

    @Test
    public void theSentListShowsANoticeThatOpensNothing() throws Exception {
        // With nothing sent, FIRE on the notice row keeps the Sent list open at level 1.
        Harness.press(Canvas.KEY_NUM7, Harness.FIRE);
        assertEquals(1, Harness.list().rows.length);
        assertEquals("Nothing sent yet", Harness.row(0));
        Harness.press(Harness.FIRE);
        assertEquals("Sent", Harness.list().title);
        assertEquals(1, screen.menuLevel);
    }

    @Test
    public void contactsGiveOneEntryPerNumberAndEndWithAMarker() throws Exception {
        final String[][] found = new String[1][];
        // loadContacts runs on the event thread. It returns 255 slots: four entries, the "bad_end"
        // marker, then nulls, with count set to 4.
        final ContactLoader loader = new ContactLoader(screen);
        Harness.run(new Runnable() {
            public void run() {
                found[0] = loader.loadContacts();
            }
        });
        assertEquals(255, found[0].length);
        String[] entries = new String[5];
        System.arraycopy(found[0], 0, entries, 0, 5);
        assertArrayEquals(new String[] {"Anna Petrova: +79001234567", "Anna Petrova: +79007654321", "Robert Brown: 5550199", "5550000", "bad_end"}, entries);
        assertEquals(4, loader.count);
        // For the nickname contact, names[2] holds only the number even though its row shows the
        // name, and prefixes[3] is empty for the number-only contact.
        assertEquals("the bare number", "5550199", loader.names[2]);
        assertEquals("", loader.prefixes[3]);
        assertNull(found[0][5]);
    }

    @Test
    public void noAccessToTheContactsGivesNull() throws Exception {
        // A path to a missing file must give null and still remove the wait overlay.
        System.setProperty("contacts.file", new File("no-such-phonebook.txt").getAbsolutePath());
        final ContactLoader loader = new ContactLoader(screen);
        final String[][] found = {{"not loaded"}};
        Harness.run(new Runnable() {
            public void run() {
                found[0] = loader.loadContacts();
            }
        });
        assertNull(found[0]);
        assertTrue("the wait overlay is gone", screen.canAdvance());
    }
}
