import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The start: creates the GameScreen, shows it and sets it going.
 */
public final class GameMIDlet extends MIDlet {
    GameScreen screen;

    protected void startApp() {
        if (this.screen == null) {
            this.screen = new GameScreen(this);
            Display.getDisplay(this).setCurrent(this.screen);
            this.screen.start();
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }
}
