/*
 * Launches the emulator as a 128 x 160 resizable device, where the top level is a folder list
 * instead of a grid. Checks its rows in demo mode and out of it, that the selected entry's picture
 * is painted, and that back at level 0 ends the program.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * The top level as a list on a screen narrower than 176 px.
 */
public class NarrowListTest {
    @Test
    public void theTopLevelIsAListWhoseBackEndsTheProgram() throws Exception {
        final GameScreen screen = Harness.start("--resizableDevice", "128", "160");
        assertEquals(128, screen.screenWidth);
        SelectionList list = (SelectionList) screen.screen;
        assertTrue(list.folderMode);
        assertEquals(0, screen.menuLevel);
        assertEquals("Library", list.title);
        assertEquals(10, list.rows.length);
        assertEquals("the demo offers entry 1", "Full version", TextFormatter.decodeText(list.rows[0]));
        Harness.press(Harness.DOWN, Harness.DOWN);
        // rowIndices maps list rows to item indices; after two downs the cursor is on row 2, which
        // maps to item 2.
        assertEquals("the selected entry's picture", 2, list.rowIndices[list.cursor]);
        assertNotNull(screen.images[list.rowIndices[list.cursor]]);
        Harness.press(Harness.FIRE);
        assertEquals("Poems", ((SelectionList) screen.screen).title);
        Harness.press(Harness.RIGHT_SOFT);
        // With isDemo cleared, the reset rebuilds the list without the first entry, so "Stories"
        // moves up to row 0.
        screen.isDemo = false;
        Harness.reset();
        list = (SelectionList) screen.screen;
        assertEquals("entry 1 is hidden outside the demo", 9, list.rows.length);
        assertEquals("Stories", TextFormatter.decodeText(list.rows[0]));
        final Image frame = Image.createImage(screen.screenWidth, screen.screenHeight);
        Image picture = Image.createImage(8, 40);
        Graphics pen = picture.getGraphics();
        pen.setColor(0x123456);
        pen.fillRect(0, 0, 8, 40);
        // images[0] is cleared, and the selected row's image becomes an 8 x 40 block of one
        // colour, so counting that colour in the painted frame shows whether the picture was
        // drawn.
        screen.images[0] = null;
        screen.images[list.rowIndices[list.cursor]] = picture;
        Harness.run(new Runnable() {
            public void run() {
                screen.paint(frame.getGraphics());
            }
        });
        int[] pixels = new int[screen.screenWidth * screen.screenHeight];
        frame.getRGB(pixels, 0, screen.screenWidth, 0, 0, screen.screenWidth, screen.screenHeight);
        int shown = 0;
        for (int i = 0; i < pixels.length; ++i) {
            // The mask drops the alpha byte that getRGB returns, so only the colour is compared.
            shown += (pixels[i] & 0xFFFFFF) == 0x123456 ? 1 : 0;
        }
        assertTrue("the selected entry's picture", shown > 0);
        MIDletBridge.getMIDletAccess(Harness.midlet).getDisplayAccess().keyPressed(Harness.RIGHT_SOFT);
        for (int i = 0; i < 100 && screen.running; ++i) {
            Thread.sleep(20);
        }
        assertFalse(screen.running);
    }
}
