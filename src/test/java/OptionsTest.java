/*
 * Opens the options folder, index 7 on the grid, and toggles its rows with key presses. It checks
 * the flags on GameScreen and their effect on later pages: pictures, hyphenation, animation and
 * transitions, the site address and reset. Harness.reset runs before each test, so every flag
 * starts at its default.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The option rows of the options folder.
 */
public class OptionsTest {
    static GameScreen screen;

    @BeforeClass
    public static void startProgram() throws Exception {
        screen = Harness.start();
    }

    @Before
    public void backToTheTop() throws Exception {
        Harness.reset();
    }

    static SelectionList openOptions() throws Exception {
        Harness.press(Canvas.KEY_NUM8, Harness.FIRE);
        assertEquals("Options", Harness.list().title);
        return Harness.list();
    }

    /**
     * A page shows a picture when any row's decoded text starts with "<i", the form of a picture
     * block.
     */
    static boolean pageHasPicture() {
        for (int i = 0; i < Harness.list().rows.length; ++i) {
            if (TextFormatter.decodeText(Harness.list().rows[i]).startsWith("<i")) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void picturesTurnOffAndBackOnForTheNextPage() throws Exception {
        openOptions();
        // FIRE on row 0 turns pictures off, so entry 3's page has no picture row; a second FIRE on
        // the same row turns them back on.
        Harness.press(Harness.FIRE);
        assertFalse(screen.picturesEnabled);
        Harness.press(Harness.RIGHT_SOFT, Canvas.KEY_NUM3, Harness.FIRE);
        assertFalse(pageHasPicture());
        Harness.press(Harness.RIGHT_SOFT, Canvas.KEY_NUM8, Harness.FIRE, Harness.FIRE);
        assertTrue(screen.picturesEnabled);
        Harness.press(Harness.RIGHT_SOFT, Canvas.KEY_NUM3, Harness.FIRE);
        assertTrue(pageHasPicture());
    }

    @Test
    public void aToggledOptionShowsItsOtherLabel() throws Exception {
        SelectionList list = openOptions();
        // Room for a label: the screen width less both margins, the option icon, three paddings
        // and four label offsets. rightInset is what remains after the widest of the six labels.
        int labelSpace = screen.screenWidth - list.leftMargin - list.rightMargin - list.itemIcon.getWidth() - list.padding * 3 - list.labelOffset * 4;
        int widest = 0;
        for (int i = 0; i < 6; ++i) {
            widest = Math.max(widest, screen.font.stringWidth(new String[] {"Pictures: on", "Hyphens: off", "Animation: on", "Visit site", "About", "Reset"}[i]));
        }
        assertEquals(labelSpace - widest, list.rightInset);
        // The third row toggles animation, which changes its label in stringTable[13][0];
        // rightInset then follows the wider of the old widest label and the new one.
        Harness.press(Harness.DOWN, Harness.DOWN, Harness.FIRE);
        assertFalse(screen.animationEnabled);
        assertEquals("Animation: off", TextFormatter.decodeText(screen.stringTable[13][0]));
        assertEquals(labelSpace - Math.max(widest, screen.font.stringWidth("Animation: off")), list.rightInset);
    }

    @Test
    public void hyphenationBreaksTheWordsOfModeFourBlocks() throws Exception {
        openOptions();
        // Row 1 turns hyphenation on, and one wrapped line of entry 3's second block then ends in
        // "-".
        Harness.press(Harness.DOWN, Harness.FIRE);
        assertTrue(screen.hyphenationEnabled);
        Harness.press(Harness.RIGHT_SOFT, Canvas.KEY_NUM3, Harness.FIRE);
        String joined = "";
        for (int i = 0; i < Harness.list().textRows[1].length; ++i) {
            joined += TextFormatter.decodeText(Harness.list().textRows[1][i]) + "|";
        }
        assertTrue(joined, joined.indexOf("-|") > 0);
        // A single glyph has no place to break, so changing only the last wrapText flag must not
        // change the line count.
        byte[] glyph = screen.loader.encodeChars("a");
        assertEquals("a one-glyph text", screen.loader.wrapText(glyph, screen.font, 100, true, false, false).length, screen.loader.wrapText(glyph, screen.font, 100, true, false, true).length);
    }

    @Test
    public void optionKeysMatchTheStartOfARow() {
        // With a length of 2, "3" is too short to hold the two-character key, and "31 x" begins
        // with it.
        byte[] key = screen.loader.encodeChars("31");
        assertFalse(TextFormatter.hasPrefix(screen.loader.encodeChars("3"), key, 2));
        assertTrue(TextFormatter.hasPrefix(screen.loader.encodeChars("31 x"), key, 2));
    }

    @Test
    public void rowsAreHiddenWhenTheirOptionCannotWork() throws Exception {
        assertEquals(6, openOptions().rows.length);
        Harness.press(Harness.RIGHT_SOFT);
        // One image, no site address and no zoom frames together leave 3 of the 6 rows, with "35"
        // in row 0.
        screen.imageCount = 1;
        screen.hasSiteUrl = false;
        screen.zoomFrames = null;
        SelectionList list = openOptions();
        assertEquals(3, list.rows.length);
        assertEquals("35", TextFormatter.decodeText(list.rows[0]));
    }

    @Test
    public void animationGatesTransitionsAndATransitionBlocksSelection() throws Exception {
        openOptions();
        // Runs on the event thread, as key handling does. An active transition blocks canAdvance,
        // and select then returns an empty string without toggling anything; with animation off,
        // requestTransition refuses.
        Harness.run(new Runnable() {
            public void run() {
                assertTrue(screen.requestTransition(3));
                assertFalse(screen.canAdvance());
                assertEquals("", Harness.list().select());
                assertTrue("nothing was toggled", screen.picturesEnabled);
                screen.endTransition();
                screen.animationEnabled = false;
                assertFalse(screen.requestTransition(3));
                assertTrue(screen.canAdvance());
            }
        });
    }

    @Test
    public void theSiteRowHandsItsAddressToThePlatform() throws Exception {
        // The listener is added before any key is pressed, so the address handed over by the site
        // row is caught.
        Harness.Requests requests = Harness.requests();
        openOptions();
        // Three downs from row 0 reach row 3, the site row.
        Harness.press(Harness.DOWN, Harness.DOWN, Harness.DOWN, Harness.FIRE);
        assertEquals("http://localhost/library", requests.next());
        assertEquals("the site's page opens", 2, screen.menuLevel);
    }

    @Test
    public void resetRestoresTheDefaultsAndReturnsToTheTopMenu() throws Exception {
        // A stored title is set first so the test can see reset clear it.
        screen.entryTitles = new String[] {"Anna: 1"};
        openOptions();
        // FIRE turns pictures off and DOWN FIRE turns hyphenation on. From row 1, four more downs
        // reach row 5, reset.
        Harness.press(Harness.FIRE, Harness.DOWN, Harness.FIRE);
        assertFalse(screen.picturesEnabled);
        assertTrue(screen.hyphenationEnabled);
        Harness.press(Harness.DOWN, Harness.DOWN, Harness.DOWN, Harness.DOWN, Harness.FIRE);
        assertTrue(screen.screen instanceof SelectMenu);
        assertEquals(0, screen.menuLevel);
        assertTrue(screen.picturesEnabled);
        assertFalse(screen.hyphenationEnabled);
        assertNull(screen.entryTitles);
        assertTrue("the wait has ended", screen.canAdvance());
    }
}
