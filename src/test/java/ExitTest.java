/*
 * Starts the shared MIDlet and checks that it opens on the grid menu, then sends a raw
 * right-soft-key press. It polls up to 100 times, 20 ms apart, until the frame loop has stopped
 * and the emulator no longer holds a GameMIDlet.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * The right soft key on the top menu ends the MIDlet.
 */
public class ExitTest {
    @Test
    public void theRightSoftKeyAtTheTopEndsTheProgram() throws Exception {
        GameScreen screen = Harness.start();
        assertTrue(screen.screen instanceof SelectMenu);
        MIDletBridge.getMIDletAccess(Harness.midlet).getDisplayAccess().keyPressed(Harness.RIGHT_SOFT);
        for (int i = 0; i < 100 && (screen.running || MIDletBridge.getCurrentMIDlet() instanceof GameMIDlet); ++i) {
            Thread.sleep(20);
        }
        assertFalse(screen.running);
        assertFalse(MIDletBridge.getCurrentMIDlet() instanceof GameMIDlet);
    }
}
