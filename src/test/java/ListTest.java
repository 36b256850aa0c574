/*
 * Exercises the scrolling list screen through Harness key presses: folder lists and their deeper
 * levels, text pages decoded from several stored forms, wrapped blocks with their continuation
 * rows, cursor and marquee scrolling, and the single-paragraph sub-view. Before each test the
 * screen is reset to the top menu with default options, so the digit keys in open() always address
 * top-level entries. Tests that overwrite an itemTable row do so after that reset, so the change
 * shapes only the page they open next.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Folder lists, text pages and the paragraph view.
 */
public class ListTest {
    /**
     * The one GameScreen for the whole JVM, because Harness.start launches the MIDlet only on its
     * first call and afterwards returns the same screen.
     */
    static GameScreen screen;

    @BeforeClass
    public static void startProgram() throws Exception {
        screen = Harness.start();
    }

    @Before
    public void backToTheTop() throws Exception {
        // Restores the default options and the top menu, so that key sequences such as open(2)
        // start from the grid.
        Harness.reset();
    }

    /**
     * A continuation row is a filler slot whose decoded text is exactly "<>"; it belongs to the
     * taller block above it.
     */
    static boolean isContinuation(int index) {
        return Harness.row(index).equals("<>");
    }

    /**
     * Opens the top entry under that digit key.
     */
    static SelectionList open(int digit) throws Exception {
        // A digit key selects the entry at index digit minus one (key 5 selects index 4 in
        // MenuTest), and FIRE opens it.
        Harness.press(Canvas.KEY_NUM0 + digit, Harness.FIRE);
        return Harness.list();
    }

    /**
     * Presses down until the cursor rests on a plain paragraph row.
     */
    static void downToParagraph() throws Exception {
        // The do-while presses at least once, so a cursor already on a paragraph still moves on.
        // Rows starting with "<" are picture or size blocks or continuation rows, and they are
        // passed over.
        do {
            Harness.press(Harness.DOWN);
        } while (Harness.row(Harness.list().cursor).startsWith("<"));
    }

    @Test
    public void aFolderListsItsChildrenAndOpensThemOneLevelDeeper() throws Exception {
        open(2);
        assertEquals("Stories", Harness.list().title);
        assertEquals(3, Harness.list().rows.length);
        assertEquals("First story", Harness.row(0));
        // Two downs and FIRE open the third child, a nested folder, which raises menuLevel from 1
        // to 2.
        Harness.press(Harness.DOWN, Harness.DOWN, Harness.FIRE);
        assertEquals(2, screen.menuLevel);
        assertEquals("More stories", Harness.list().title);
        assertEquals(14, Harness.list().rows.length);
        Harness.press(Harness.FIRE);
        assertFalse("the first child is a text", Harness.list().folderMode);
        assertEquals("Third story", Harness.list().title);
        // The first back press closes the text page and returns to the nested folder; the second
        // returns to the level 1 folder.
        Harness.press(Harness.RIGHT_SOFT, Harness.RIGHT_SOFT);
        assertEquals(1, screen.menuLevel);
        assertEquals("Stories", Harness.list().title);
    }

    @Test
    public void unavailableChildrenAreLeftOut() throws Exception {
        // Replacing item 17 with a one-field row makes it unavailable, so the nested folder lists
        // 13 rows instead of 14, and row 1 holds a later story.
        screen.itemTable[17] = new String[] {"41"};
        open(2);
        Harness.press(Harness.DOWN, Harness.DOWN, Harness.FIRE);
        assertEquals(13, Harness.list().rows.length);
        assertEquals("Story number 4", Harness.row(1));
    }

    @Test
    public void theViewScrollsToFollowTheCursor() throws Exception {
        open(2);
        Harness.press(Harness.DOWN, Harness.DOWN, Harness.FIRE);
        // visibleCount rows fit on screen. After visible + 1 downs the cursor is past the last
        // visible row, so scrollIndex must be above 0, and the same number of ups must bring both
        // back to 0.
        int visible = Harness.list().visibleCount;
        for (int i = 0; i < visible + 1; ++i) {
            Harness.press(Harness.DOWN);
        }
        assertEquals(visible + 1, Harness.list().cursor);
        assertTrue(Harness.list().scrollIndex > 0);
        for (int i = 0; i < visible + 1; ++i) {
            Harness.press(Harness.UP);
        }
        assertEquals(0, Harness.list().cursor);
        assertEquals(0, Harness.list().scrollIndex);
    }

    @Test
    public void aSelectedLabelWiderThanItsRowScrollsAsAMarquee() throws Exception {
        open(2);
        // The final DOWN selects row 1, whose label is wider than its row, and the 24 frames give
        // the marquee time to move textScroll.
        Harness.press(Harness.DOWN, Harness.DOWN, Harness.FIRE, Harness.DOWN);
        Harness.frames(24);
        assertTrue(Harness.list().textScroll > 0);
        Harness.press(Harness.DOWN);
        Harness.frames(24);
        assertEquals("a label that fits stays still", 0, Harness.list().textScroll);
        // UP returns to the wide label; the direction is checked right after the key, with no
        // extra frames.
        Harness.press(Harness.UP, Harness.RIGHT);
        assertEquals("right moves the marquee at once", 1, Harness.list().scrollDirection);
        Harness.press(Harness.LEFT);
        assertTrue("left turns the marquee back", Harness.list().scrollDirection < 0);
    }

    @Test
    public void textPagesReadEachStoredForm() throws Exception {
        open(3);
        // Entry 3's first text row keeps its trailing carriage return, as every text row here
        // does.
        assertEquals("Утро начинается с тишины, и город еще спит под серым небом.\r", Harness.row(1));
        Harness.press(Harness.RIGHT_SOFT);
        open(4);
        assertEquals("UTF-16LE text", "Dear friend, this letter is stored as UTF-16 with its byte order mark.\r", Harness.row(1));
        assertTrue(Harness.row(3).startsWith("Привет"));
        Harness.press(Harness.RIGHT_SOFT);
        open(5);
        assertEquals("the xor form", "This note is stored in the xor form: every byte is xored with 5.\r", Harness.row(1));
        assertEquals("a packed text passes undecoded", ";Cplain text", TextFormatter.decodeText(screen.loader.loadText("packed.png")));
    }

    @Test
    public void blocksAreWrappedAndFollowedByContinuationRows() throws Exception {
        SelectionList list = open(3);
        // Room for text: the screen width less both list margins. Every wrapped line of block 1
        // must measure within it.
        int width = screen.screenWidth - list.leftMargin - list.rightMargin;
        // Row 2 is the first picture's header, and iconHeights[0] counts the slots the picture
        // spans, header included; with 4 slots, rows 3 to 5 are continuation rows.
        assertEquals("<i0500>\r", Harness.row(2));
        int picture = list.iconHeights[0];
        assertEquals("a 48 px picture takes four 16 px slots", 4, picture);
        for (int i = 1; i < picture; ++i) {
            assertTrue(isContinuation(2 + i));
        }
        // The text block follows the picture, at row 2 + 4 = 6.
        int header = 2 + picture;
        assertTrue(Harness.row(header).startsWith("<s1401>"));
        // textRows[1] holds the wrapped lines of the second block, and lineSpans[1] holds the
        // slots it spans.
        byte[][] lines = list.textRows[1];
        assertTrue(lines.length > 1);
        for (int i = 0; i < lines.length; ++i) {
            assertTrue(screen.loader.measureBytes(lines[i]) <= width);
        }
        int span = list.lineSpans[1];
        // The slots must give strictly more height than the wrapped lines need at the font's line
        // height.
        assertTrue("the slots cover the lines", span * list.rowHeight > lines.length * screen.font.lineHeight());
        for (int i = 1; i < span; ++i) {
            assertTrue(isContinuation(header + i));
        }
        assertFalse(isContinuation(header + span));
        // rowsBefore skips continuation rows. Before the row after this block it counts rows 0 and
        // 1, the picture header and the text header: 4.
        assertEquals("entries before a row, continuation rows left out", 4, list.rowsBefore(header + span));
    }

    @Test
    public void theCursorWalksThroughTallBlocksAndSkipsThemOnceTheViewCannotScroll() throws Exception {
        // Entry 9's page holds tall blocks. Over 24 downs, any move of more than one row must
        // start on a "<s" header and cross only continuation rows, which happens once the view can
        // scroll no further.
        SelectionList list = open(9);
        int jumps = 0;
        for (int i = 0; i < 24; ++i) {
            int before = list.cursor;
            Harness.press(Harness.DOWN);
            if (list.cursor > before + 1) {
                ++jumps;
                assertTrue(Harness.row(before).startsWith("<s"));
                for (int skipped = before + 1; skipped < list.cursor; ++skipped) {
                    assertTrue(isContinuation(skipped));
                }
            }
        }
        assertTrue("the tall blocks scrolled the page", list.scrollIndex > 10);
        assertTrue("a block was skipped at the end", jumps > 0);
        // The page ends with two continuation rows, and the cursor stops at rows.length - 2.
        assertTrue(isContinuation(list.rows.length - 1) && isContinuation(list.rows.length - 2));
        assertEquals("the cursor rests in the last block, off its trailing row", list.rows.length - 2, list.cursor);
    }

    @Test
    public void aParagraphOpensAloneAndStepsToItsNeighbours() throws Exception {
        // FIRE on a paragraph row sets inSubView and puts only that paragraph in subRows. RIGHT
        // and LEFT move the cursor to the next and previous paragraph, and RIGHT_SOFT leaves the
        // sub-view with the cursor where it was.
        SelectionList list = open(9);
        downToParagraph();
        int first = list.cursor;
        assertTrue(Harness.row(first).startsWith("Paragraph 1 "));
        Harness.press(Harness.FIRE);
        assertTrue(list.inSubView);
        assertTrue(TextFormatter.decodeText(list.subRows[0]).startsWith("Paragraph 1"));
        Harness.press(Harness.RIGHT);
        assertTrue("the block between is skipped", Harness.row(list.cursor).startsWith("Paragraph 2 "));
        Harness.press(Harness.LEFT);
        assertEquals(first, list.cursor);
        Harness.press(Harness.RIGHT_SOFT);
        assertFalse(list.inSubView);
        assertEquals("back on the same row", first, list.cursor);
    }

    @Test
    public void upAndDownScrollALongParagraph() throws Exception {
        open(2);
        // Entry 2, then the nested folder, then its second child: a page whose paragraph is long
        // enough that subScrollMax is positive.
        Harness.press(Harness.DOWN, Harness.DOWN, Harness.FIRE, Harness.DOWN, Harness.FIRE);
        SelectionList list = Harness.list();
        downToParagraph();
        Harness.press(Harness.FIRE);
        assertTrue(list.subScrollMax > 0);
        // Twelve frames pass before subScroll is read, so any movement made frame by frame has had
        // time to happen.
        Harness.press(Harness.DOWN, Harness.DOWN);
        Harness.frames(12);
        int scrolled = list.subScroll;
        assertTrue(scrolled > 0);
        Harness.press(Harness.UP, Harness.UP);
        Harness.frames(12);
        assertTrue(list.subScroll < scrolled);
    }

    @Test
    public void aShortRowThatStartsLikeABlockIsPlainText() throws Exception {
        // The "short" resource ends with a row that begins like a size block but is too short to
        // be one, so it stays plain text.
        screen.itemTable[3] = new String[] {"short", "Poems"};
        open(3);
        assertEquals("<s14>\r", Harness.row(Harness.list().rows.length - 2));
    }

    @Test
    public void aPageOfOnlyAPictureKeepsTheCursorInsideIt() throws Exception {
        // The "picture" resource gives a page of four rows, and the cursor starts on row 2.
        screen.itemTable[3] = new String[] {"picture", "Poems"};
        SelectionList list = open(3);
        assertEquals(4, list.rows.length);
        assertEquals("off the picture's trailing row", 2, list.cursor);
    }

    @Test
    public void theMarkerFollowsASelectedLeftAlignedBlock() throws Exception {
        SelectionList list = open(3);
        // Moves down, at most 20 times, until the cursor is on a block starting with "<s44"; hitY
        // is then set for it.
        for (int i = 0; i < 20 && !Harness.row(list.cursor).startsWith("<s44"); ++i) {
            Harness.press(Harness.DOWN);
        }
        assertTrue("image 20 is drawn at a line's end", list.hitY > 0);
    }

    @Test
    public void keysSortWithoutLabelsOrValues() {
        // Null label and value arrays must not stop sortByKeys from ordering the keys.
        assertArrayEquals(new String[] {"aa", "bb"}, screen.loader.sortByKeys(new String[] {"bb", "aa"}, null, null));
    }
}
