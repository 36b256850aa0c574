/*
 * Drives the top-level grid with key presses and reads SelectMenu's fields to check its layout,
 * cursor wrapping, the bounce of the selected icon and which entries may open. Before each test it
 * presses back until menuLevel is 0 and then presses digit 1, so every test starts with index 0
 * selected.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The top menu grid on the default 176 x 220 screen.
 */
public class MenuTest {
    static GameScreen screen;

    @BeforeClass
    public static void startProgram() throws Exception {
        screen = Harness.start();
    }

    @Before
    public void backToTheTop() throws Exception {
        // Each back press climbs one level, so a test that ended deep in a folder still returns to
        // the grid.
        while (screen.menuLevel > 0) {
            Harness.press(Harness.RIGHT_SOFT);
        }
        Harness.press(Canvas.KEY_NUM1);
    }

    static SelectMenu menu() {
        return (SelectMenu) screen.screen;
    }

    @Test
    public void startShowsTheEnabledEntriesAsAGrid() throws Exception {
        SelectMenu menu = menu();
        // Ten entries in three columns need four rows, ceil(10 / 3), but only three fit, so the
        // grid must scroll.
        assertEquals(10, menu.labels.length);
        assertEquals("Full version", menu.labels[0]);
        assertEquals("Help", menu.labels[9]);
        assertEquals(3, menu.columns);
        assertEquals(4, menu.totalRows);
        assertEquals(3, menu.visibleRows);
        // stringTable[1] holds the soft-key captions checked here.
        assertEquals("Select", TextFormatter.decodeText(screen.stringTable[1][6]));
        assertEquals("Exit", TextFormatter.decodeText(screen.stringTable[1][4]));
    }

    @Test
    public void upAndDownWrapAndLandOnTheShortLastRow() throws Exception {
        // From index 0, three downs go 0, 3, 6, 9; 9 is alone on the short last row, and the grid
        // scrolls by one row. One more down wraps to 0.
        Harness.press(Harness.DOWN, Harness.DOWN, Harness.DOWN);
        assertEquals(9, menu().selected);
        assertEquals("the grid scrolled by a row", 1, menu().scrollRow);
        Harness.press(Harness.DOWN);
        assertEquals(0, menu().selected);
        assertEquals(0, menu().scrollRow);
        // Key 2 selects index 1, and up from the top row lands on 9 because the last row has no
        // second column. Keys 8 and 3 select 7 and 2, and both also reach 9.
        Harness.press(Canvas.KEY_NUM2, Harness.UP);
        assertEquals("the top row wraps to the short last row", 9, menu().selected);
        Harness.press(Canvas.KEY_NUM8, Harness.DOWN);
        assertEquals("a full row moves into the short last row", 9, menu().selected);
        Harness.press(Canvas.KEY_NUM3, Harness.UP);
        assertEquals(9, menu().selected);
    }

    @Test
    public void leftAndRightWrapAndDigitsSelectDirectly() throws Exception {
        // Left from 0 wraps to 9 and right from 9 wraps to 0; key 9 selects 8, and right from
        // there gives 9.
        Harness.press(Harness.LEFT);
        assertEquals(9, menu().selected);
        Harness.press(Harness.RIGHT);
        assertEquals(0, menu().selected);
        Harness.press(Canvas.KEY_NUM5);
        assertEquals(4, menu().selected);
        Harness.press(Canvas.KEY_NUM9, Harness.RIGHT);
        assertEquals(9, menu().selected);
    }

    @Test
    public void theSelectedIconBouncesAfterAMove() throws Exception {
        // highlightOffsets[0] is sampled over 20 single frames, and only its peak is kept, since
        // the bounce rises and falls.
        Harness.press(Harness.RIGHT);
        int highest = 0;
        for (int i = 0; i < 20; ++i) {
            Harness.frames(1);
            highest = Math.max(highest, menu().highlightOffsets[0]);
        }
        assertTrue(highest > 0);
    }

    @Test
    public void fireOpensAFolderAndBackReturnsToTheGrid() throws Exception {
        Harness.press(Canvas.KEY_NUM2, Harness.FIRE);
        assertTrue(screen.screen instanceof SelectionList);
        SelectionList list = (SelectionList) screen.screen;
        assertTrue(list.folderMode);
        assertEquals("Stories", list.title);
        assertEquals(1, screen.menuLevel);
        assertEquals(3, list.rows.length);
        Harness.press(Harness.RIGHT_SOFT);
        assertTrue(screen.screen instanceof SelectMenu);
        assertEquals(0, screen.menuLevel);
    }

    @Test
    public void theLeftSoftKeyOpensATextPage() throws Exception {
        // LEFT_SOFT on index 2 opens the text page straight away, with no extra screen put on top.
        Harness.press(Canvas.KEY_NUM3, Harness.LEFT_SOFT);
        SelectionList list = (SelectionList) screen.screen;
        assertFalse(list.folderMode);
        assertEquals("Poems", list.title);
        assertSame(list, screen.screen);
    }

    @Test
    public void entriesOpenOnlyWhenTheyLeadSomewhere() {
        // isItemEnabled means the entry leads somewhere, and isItemAvailable means it exists to be
        // listed. Item 31 is available but not enabled, 11 is neither, and an index equal to the
        // table length is rejected.
        assertTrue("a folder", screen.isItemEnabled(2));
        assertTrue("a text with its resource", screen.isItemEnabled(3));
        assertTrue("the sent list", screen.isItemEnabled(7));
        assertFalse("an option row has no text of its own", screen.isItemEnabled(31));
        assertTrue(screen.isItemAvailable(31));
        assertFalse("a group header", screen.isItemAvailable(11));
        assertFalse("past the table", screen.isItemAvailable(screen.itemTable.length));
    }
}
