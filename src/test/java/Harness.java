import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/**
 * Starts the MIDlet in MicroEmulator without a window, once per test JVM, and drives its
 * GameScreen through the emulator's key events.
 */
final class Harness {
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int FIRE = -5;
    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;
    static GameMIDlet midlet;

    /**
     * Extra arguments go to the emulator, such as "--resizableDevice", "128", "160".
     */
    static synchronized GameScreen start(String... device) throws Exception {
        if (midlet == null) {
            System.setProperty("java.awt.headless", "true");
            String[] args = new String[device.length + 3];
            System.arraycopy(device, 0, args, 0, device.length);
            args[device.length] = "--appclassloader";
            args[device.length + 1] = "system";
            args[device.length + 2] = "GameMIDlet";
            Headless.main(args);
            for (int i = 0; i < 200 && !(MIDletBridge.getCurrentMIDlet() instanceof GameMIDlet && ((GameMIDlet) MIDletBridge.getCurrentMIDlet()).screen != null); ++i) {
                Thread.sleep(50);
            }
            midlet = (GameMIDlet) MIDletBridge.getCurrentMIDlet();
        }
        sync();
        return midlet.screen;
    }

    /**
     * Presses and releases each key and lets a few frames pass after it, as between a person's
     * presses, however busy the machine.
     */
    static void press(int... keys) throws Exception {
        DisplayAccess access = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
        for (int key : keys) {
            access.keyPressed(key);
            access.keyReleased(key);
            frames(3);
        }
    }

    /**
     * Paints the given number of frames on the event thread, where the frame loop's paints run.
     */
    static void frames(int count) throws Exception {
        final Graphics g = Image.createImage(midlet.screen.getWidth(), midlet.screen.getHeight()).getGraphics();
        for (int i = 0; i < count; ++i) {
            run(new Runnable() {
                public void run() {
                    midlet.screen.paint(g);
                }
            });
        }
    }

    /**
     * Options back to their defaults and the tables read anew, on the top menu.
     */
    static void reset() throws Exception {
        run(new Runnable() {
            public void run() {
                midlet.screen.resetAll();
                midlet.screen.requestMenuReload();
            }
        });
    }

    static SelectionList list() {
        return (SelectionList) midlet.screen.screen;
    }

    /**
     * The current list's row as text.
     */
    static String row(int index) {
        return TextFormatter.decodeText(list().rows[index]);
    }

    /**
     * Waits until the events queued so far are handled.
     */
    static void sync() throws Exception {
        run(new Runnable() {
            public void run() {
            }
        });
    }

    /**
     * Runs the action on the event thread, as the program's own key handling does, and waits for
     * it.
     */
    static void run(final Runnable action) throws Exception {
        final Object done = new Object();
        final boolean[] ran = new boolean[1];
        synchronized (done) {
            Display.getDisplay(midlet).callSerially(new Runnable() {
                public void run() {
                    action.run();
                    synchronized (done) {
                        ran[0] = true;
                        done.notifyAll();
                    }
                }
            });
            for (int i = 0; i < 100 && !ran[0]; ++i) {
                done.wait(100);
            }
        }
    }

    /**
     * Collects the addresses the MIDlet hands to the platform (MicroEmulator reports each one).
     */
    static Requests requests() {
        Requests requests = new Requests();
        Message.addListener(requests);
        return requests;
    }

    static final class Requests implements MessageListener {
        static final String PREFIX = "MIDlet requests that the device handle the following URL: ";
        final java.util.Vector seen = new java.util.Vector();

        public synchronized void showMessage(int level, String title, String text, Throwable throwable) {
            if (text != null && text.startsWith(PREFIX)) {
                this.seen.addElement(text.substring(PREFIX.length()));
                this.notifyAll();
            }
        }

        /**
         * The next address handed over, or null when none comes within 3 seconds.
         */
        synchronized String next() throws InterruptedException {
            for (int i = 0; i < 30 && this.seen.isEmpty(); ++i) {
                this.wait(100);
            }
            if (this.seen.isEmpty()) {
                return null;
            }
            String first = (String) this.seen.elementAt(0);
            this.seen.removeElementAt(0);
            return first;
        }
    }
}
