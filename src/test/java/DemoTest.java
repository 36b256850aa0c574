/*
 * The tests drive the one shared GameScreen through Harness key presses and check what the shown
 * list holds against the stored texts read back through the same loader. Each test starts with
 * isDemo set true followed by Harness.reset, and fullVersion clears isDemo before the same reset.
 * Texts are compared with the 7-character header of "<s" rows left out, and demo rows are expected
 * to end in the notices of string table row 8.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The demo limits and dated texts. The full version exists only here, where a
 * test sets isDemo false.
 */
public class DemoTest {
    static GameScreen screen;

    @BeforeClass
    public static void startProgram() throws Exception {
        // The screen is started once for the class, so its state carries over between tests unless
        // the reset before each one clears it.
        screen = Harness.start();
    }

    @Before
    public void demoAtTheTop() throws Exception {
        // isDemo is set before Harness.reset so that the reset starts from the demo state;
        // fullVersion keeps the same order.
        screen.isDemo = true;
        Harness.reset();
    }

    static void fullVersion() throws Exception {
        screen.isDemo = false;
        Harness.reset();
        // loadData copies isDemo into swapPending, so false here checks that the reset saw the
        // full state.
        assertFalse(screen.swapPending);
    }

    static String[] storedRows(String resource) {
        // The resource is wrapped into rows by the loader and decoded, so the expected rows are
        // split the same way as the shown ones.
        byte[][] rows = screen.loader.wrapBytes(screen.loader.loadText(resource));
        String[] text = new String[rows.length];
        for (int i = 0; i < rows.length; ++i) {
            text[i] = TextFormatter.decodeText(rows[i]);
        }
        return text;
    }

    static String notice(int column) {
        return TextFormatter.decodeText(screen.stringTable[8][column]);
    }

    @Test
    public void aDemoPageKeepsItsFirstEntriesAndClipsTheLaterRows() throws Exception {
        Harness.press(Canvas.KEY_NUM3, Harness.FIRE);
        String[] stored = storedRows("10.png");
        assertEquals(stored[1], Harness.row(1));
        String paragraph = stored[4];
        // At most 18 characters are kept, or half of a shorter paragraph: 20 characters keep 10,
        // and 50 keep 18.
        int keep = Math.min(18, paragraph.length() / 2);
        int shown = 0;
        // The shown row is found by its first 12 characters, so the paragraph must be at least
        // that long.
        while (!Harness.row(shown).startsWith(paragraph.substring(0, 12))) {
            ++shown;
        }
        assertEquals(paragraph.substring(0, keep) + "...\r \r" + notice(0), Harness.row(shown));
    }

    @Test
    public void aDemoPageIsCutAtTheTextBudget() throws Exception {
        Harness.press(Canvas.KEY_NUM9, Harness.FIRE);
        String[] stored = storedRows("40.png");
        int used = 0;
        int cut = 0;
        // Only "<s" rows count toward the budget, without their 7 header characters. The loop
        // stops at the first such row that would reach maxTextWidth. With a budget of 600 and 580
        // used, a 40-character row adds 33, which makes 613, so the cut falls there.
        while (!stored[cut].startsWith("<s") || used + stored[cut].length() - 7 < screen.maxTextWidth) {
            if (stored[cut].startsWith("<s")) {
                used += stored[cut].length() - 7;
            }
            ++cut;
        }
        // This is the budget left plus the 7 header characters, and at least 18. With 580 used,
        // keep is 27, so substring(7, 27) keeps 20 characters.
        int keep = Math.max(18, screen.maxTextWidth - used + 7);
        int last = Harness.list().rows.length - 1;
        // Trailing "<>" rows are skipped so that last points at the final text row.
        while (Harness.row(last).equals("<>")) {
            --last;
        }
        assertEquals(stored[cut].substring(7, keep) + "... \r\r" + notice(1), Harness.row(last).substring(7));
    }

    @Test
    public void helpTextsAreNeverShortened() throws Exception {
        Harness.press(Canvas.KEY_NUM1, Harness.LEFT, Harness.FIRE);
        assertEquals("Help", Harness.list().title);
        String[] stored = storedRows("45.png");
        assertEquals(stored.length, Harness.list().rows.length);
        assertEquals(stored[stored.length - 1], Harness.row(stored.length - 1));
    }

    @Test
    public void theDemoOnlyEntryReloadsTheMenu() throws Exception {
        Object before = screen.screen;
        Harness.press(Canvas.KEY_NUM1, Harness.FIRE);
        assertTrue(screen.screen instanceof SelectMenu);
        assertNotSame(before, screen.screen);
        assertEquals(0, screen.menuLevel);
    }

    @Test
    public void onlyTheParagraphsTheDemoAllowsCanBeSent() throws Exception {
        Harness.press(Canvas.KEY_NUM4, Harness.FIRE, Harness.DOWN, Harness.DOWN, Harness.FIRE, Harness.FIRE);
        assertEquals("the second paragraph may be sent", 1, screen.screenMode);
        Harness.press(Harness.RIGHT_SOFT, Harness.DOWN, Harness.DOWN, Harness.DOWN, Harness.FIRE, Harness.FIRE);
        assertEquals("the third one reloads the menu", 0, screen.screenMode);
        assertTrue(screen.screen instanceof SelectMenu);
    }

    @Test
    public void theFullVersionHidesTheDemoEntryAndKeepsTextsWhole() throws Exception {
        fullVersion();
        assertEquals(9, ((SelectMenu) screen.screen).labels.length);
        assertEquals("Stories", ((SelectMenu) screen.screen).labels[0]);
        Harness.press(Canvas.KEY_NUM8, Harness.FIRE);
        String[] stored = storedRows("40.png");
        for (int i = 0, shown = 0; i < stored.length; ++i, ++shown) {
            while (Harness.row(shown).equals("<>")) {
                ++shown;
            }
            assertEquals("the text after each block header", stored[i].substring(stored[i].startsWith("<s") ? 7 : 0), Harness.row(shown).substring(stored[i].startsWith("<s") ? 7 : 0));
        }
        Harness.press(Harness.RIGHT_SOFT, Canvas.KEY_NUM3, Harness.FIRE, Harness.DOWN, Harness.DOWN, Harness.DOWN, Harness.FIRE, Harness.FIRE);
        assertEquals("a later paragraph may be sent", 1, screen.screenMode);
    }

    @Test
    public void aDatedTextShowsTodaysDateInItsFooter() throws Exception {
        Harness.press(Canvas.KEY_NUM6, Harness.FIRE);
        assertEquals("Diary", Harness.list().title);
        assertTrue(Harness.list().special);
        Calendar today = Calendar.getInstance();
        String year = "" + today.get(Calendar.YEAR);
        // The footer is the day, then the month plus one (Calendar counts months from 0), then the
        // last two digits of the year, with no zero padding.
        assertEquals(today.get(Calendar.DAY_OF_MONTH) + "/" + (today.get(Calendar.MONTH) + 1) + "/" + year.substring(2), Harness.list().footerText);
        Harness.press(Harness.RIGHT_SOFT, Canvas.KEY_NUM5, Harness.FIRE);
        assertFalse("an undated text has no footer", Harness.list().special);
    }
}
