import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The canvas every screen draws on. It owns the data, the frame loop, the current screen (a
 * SelectMenu or a SelectionList) and the keys, and draws the wait and transition overlays.
 */
public final class GameScreen extends Canvas implements Runnable {
    /**
     * Rows of the string table that hold the canvas's own texts: the site address, the wait
     * text, the contact picker's title and notice, and the empty sent list's notice.
     */
    static final int SITE_ROW = 9;
    static final int WAIT_ROW = 10;
    static final int CONTACT_ROW = 11;
    static final int SENT_ROW = 12;
    static final int LEFT_SOFT_KEY = -6;
    static final int RIGHT_SOFT_KEY = -7;
    static final String OPEN = "open_my_interface_select";
    /**
     * [n] is 65536 / n, so (x * reciprocalTable[n]) >> 16 divides x by n.
     */
    static int[] reciprocalTable = new int[256];
    static int alphaLevels;
    final MIDlet midlet;
    TextFormatter loader;
    TextFont font;
    TextFont smallFont;
    short screenWidth;
    short screenHeight;
    int layoutClass;
    int paddingUnit;
    int textMargin;
    short cellWidth;
    short cellHeight;
    boolean altLayout;
    String[][] itemTable;
    byte[][][] stringTable;
    short[][] tileTable;
    Image[] images;
    Image notLogoImage;
    Image gradientStrip;
    Image[] zoomFrames;
    int imageCount;
    int dataCount;
    int menuLevel;
    String[] menuNames = new String[16];
    short[] itemIndexes = new short[16];
    short[] menuCursors = new short[16];
    int itemIndex;
    /**
     * The trial state: it starts true and nothing in the program turns it off.
     */
    boolean isDemo = true;
    boolean swapPending;
    int maxTextWidth = 600;
    boolean picturesEnabled = true;
    boolean hyphenationEnabled = false;
    boolean animationEnabled = true;
    boolean hasSiteUrl;
    int screenMode;
    String headerText;
    short cursorCurrent;
    String[] entryTitles;
    int lastKeyAction;
    int leftSoftPressed;
    int rightSoftPressed;
    int leftHoldTimer;
    int lastHoldTimer;
    int upHoldTimer;
    int rightHoldTimer;
    boolean hasSpecialItem;
    boolean selectionChanged;
    boolean stateLoaded;
    boolean returnPending;
    boolean showHeader;
    boolean repaintNeeded;
    boolean tickReady;
    boolean extraFlag;
    boolean bgNeedsRedraw;
    int switchPending;
    int screenId;
    int startupMode;
    short extraWidth;
    long pauseStartA;
    long pauseStartB;
    Object activeDialog;
    Object scrollTrack;
    /**
     * The current SelectMenu or SelectionList.
     */
    Object screen;
    boolean running;
    int waitStep = -1;
    int transitionFrame = -1;
    int[] touchArea;
    String sendText;
    ContactLoader contacts;
    /**
     * The contact picker's rows, null while it shows its notice.
     */
    String[] contactRows;

    public GameScreen(MIDlet midlet) {
        this.midlet = midlet;
        this.setFullScreenMode(true);
        GameScreen.alphaLevels = Display.getDisplay(midlet).numAlphaLevels();
        for (int i = 1; i < GameScreen.reciprocalTable.length; ++i) {
            GameScreen.reciprocalTable[i] = 65536 / i;
        }
        this.screenWidth = (short) this.getWidth();
        this.screenHeight = (short) this.getHeight();
        this.layoutClass = this.screenWidth < 176 ? 1 : (this.screenWidth < 240 ? 2 : 3);
        this.altLayout = this.screenWidth >= 176;
        this.paddingUnit = this.layoutClass;
        this.textMargin = this.layoutClass * 2;
        this.font = new TextFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL), 0xFFFFFF);
        this.smallFont = new TextFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL), 0xFFD040);
        this.loader = new TextFormatter(this, this.font);
        this.loadData();
    }

    /**
     * Builds the top menu and starts the frame loop.
     */
    final void start() {
        this.openScreen();
        this.running = true;
        new Thread(this).start();
    }

    public void run() {
        while (this.running) {
            this.leftSoftPressed = Math.max(this.leftSoftPressed - 1, 0);
            this.rightSoftPressed = Math.max(this.rightSoftPressed - 1, 0);
            this.leftHoldTimer = Math.max(this.leftHoldTimer - 1, 0);
            this.lastHoldTimer = Math.max(this.lastHoldTimer - 1, 0);
            this.upHoldTimer = Math.max(this.upHoldTimer - 1, 0);
            this.rightHoldTimer = Math.max(this.rightHoldTimer - 1, 0);
            this.repaint();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * A table file: one row a line, its cells split by '|'.
     */
    private static String[][] readTable(String path) {
        String text = ResourceLoader.source.readText(path);
        Vector rows = new Vector();
        for (int start = 0; text != null && start < text.length();) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }
            String line = text.substring(start, end);
            Vector cells = new Vector();
            int from = 0;
            for (int bar = line.indexOf('|'); bar >= 0; bar = line.indexOf('|', from)) {
                cells.addElement(line.substring(from, bar));
                from = bar + 1;
            }
            cells.addElement(line.substring(from));
            String[] row = new String[cells.size()];
            cells.copyInto(row);
            rows.addElement(row);
            start = end + 1;
        }
        String[][] table = new String[rows.size()][];
        rows.copyInto(table);
        return table;
    }

    private void loadData() {
        this.buildItemTable(0);
        this.stringTable = this.loader.encodeStringRows(GameScreen.readTable("/strings.txt"));
        String[][] tiles = GameScreen.readTable("/tiles.txt");
        this.tileTable = new short[tiles.length][];
        for (int i = 0; i < tiles.length; ++i) {
            this.tileTable[i] = new short[tiles[i].length];
            for (int j = 0; j < tiles[i].length; ++j) {
                this.tileTable[i][j] = this.loader.parseNumber(tiles[i][j]);
            }
        }
        this.hasSiteUrl = this.stringTable[GameScreen.SITE_ROW][0].length > 0;
        this.headerText = TextFormatter.decodeText(this.stringTable[GameScreen.CONTACT_ROW][0]);
        this.swapPending = this.isDemo;
        this.loadImages();
    }

    /**
     * Builds the item table: row 0 is {entry count, title, "1"} and entry n sits in row n + 1.
     */
    final void buildItemTable(int cursor) {
        this.itemTable = GameScreen.readTable("/items.txt");
        this.dataCount = this.itemTable.length;
    }

    final void loadImages() {
        this.images = new Image[23];
        for (int i = 0; i < this.images.length; ++i) {
            this.images[i] = this.loader.loadImage("img" + i + ".png", false);
        }
        this.notLogoImage = this.loader.loadImage("logo.png", false);
        this.gradientStrip = this.loader.loadImage("strip.png", false);
        this.zoomFrames = new Image[3];
        for (int i = 0; i < this.zoomFrames.length; ++i) {
            this.zoomFrames[i] = this.loader.loadImage("zoom" + i + ".png", false);
        }
        this.cellWidth = (short) ((this.images[0].getWidth() >> 1) + 4);
        this.cellHeight = (short) (this.images[0].getHeight() + 4);
        this.imageCount = 0;
        while (ResourceLoader.source.lengthOf("/i" + (this.imageCount < 10 ? "0" : "") + this.imageCount + ".png") > 0) {
            ++this.imageCount;
        }
    }

    /**
     * Builds the screen for menuLevel: below 0 the program ends, level 0 is the top menu, and a
     * deeper level lists the entry chosen for it.
     */
    final void openScreen() {
        if (this.menuLevel < 0) {
            this.running = false;
            this.midlet.notifyDestroyed();
            return;
        }
        // The old screen no longer matches the state the new one is built from, so only the
        // overlays are drawn until the new screen is ready.
        this.screen = null;
        if (this.menuLevel == 0) {
            this.itemIndexes[0] = 0;
            this.screen = this.altLayout ? (Object) new SelectMenu(this) : new SelectionList(true, this.itemTable[0][1], this);
        } else {
            String[] entry = this.itemTable[this.itemIndexes[this.menuLevel]];
            this.screen = new SelectionList(entry.length >= 3, this.menuNames[this.menuLevel], this);
        }
        this.repaint();
    }

    protected void keyPressed(int keyCode) {
        int action = 0;
        try {
            action = this.getGameAction(keyCode);
        } catch (IllegalArgumentException e) {
        }
        this.lastKeyAction = action;
        String result = "";
        if (keyCode == GameScreen.LEFT_SOFT_KEY) {
            this.leftSoftPressed = this.leftHoldTimer = 3;
        } else if (keyCode == GameScreen.RIGHT_SOFT_KEY) {
            this.rightSoftPressed = this.upHoldTimer = 3;
        } else if (action == Canvas.FIRE) {
            this.lastHoldTimer = 3;
        }
        if (this.screen instanceof SelectMenu) {
            SelectMenu menu = (SelectMenu) this.screen;
            if (keyCode >= Canvas.KEY_NUM1 && keyCode <= Canvas.KEY_NUM9) {
                menu.selectIndex((short) (keyCode - Canvas.KEY_NUM1));
            } else if (keyCode == GameScreen.LEFT_SOFT_KEY || action == Canvas.FIRE) {
                result = menu.openSelected();
            } else if (keyCode == GameScreen.RIGHT_SOFT_KEY) {
                --this.menuLevel;
                result = GameScreen.OPEN;
            } else if (action == Canvas.UP) {
                menu.moveUp();
            } else if (action == Canvas.DOWN) {
                menu.moveDown();
            } else if (action == Canvas.LEFT) {
                menu.movePrevious();
            } else if (action == Canvas.RIGHT) {
                menu.moveNext();
            }
        } else if (this.screen instanceof SelectionList) {
            SelectionList list = (SelectionList) this.screen;
            if (keyCode == GameScreen.LEFT_SOFT_KEY || action == Canvas.FIRE) {
                result = list.select();
            } else if (keyCode == GameScreen.RIGHT_SOFT_KEY) {
                result = list.goBack();
            } else if (action == Canvas.UP) {
                list.moveUp();
            } else if (action == Canvas.DOWN) {
                list.moveDown();
            } else if (action == Canvas.LEFT) {
                list.stepUp();
            } else if (action == Canvas.RIGHT) {
                list.stepDown();
            }
        }
        if (GameScreen.OPEN.equals(result)) {
            this.openScreen();
        }
        this.repaint();
    }

    protected void keyReleased(int keyCode) {
        this.lastKeyAction = 0;
    }

    protected void paint(Graphics g) {
        if (this.screen instanceof SelectMenu) {
            ((SelectMenu) this.screen).paint(g);
        } else if (this.screen instanceof SelectionList) {
            ((SelectionList) this.screen).paint(g);
        } else {
            this.fillScreen(0, g, true);
        }
        g.setClip(0, 0, this.screenWidth, this.screenHeight);
        if (this.transitionFrame >= 0) {
            this.loader.drawAligned(g, this.zoomFrames[this.transitionFrame % this.zoomFrames.length], this.screenWidth >> 1, this.screenHeight >> 1, 5, false);
        }
        if (this.waitStep >= 0) {
            String text = TextFormatter.decodeText(this.stringTable[GameScreen.WAIT_ROW][0]) + "...".substring(0, this.waitStep % 4);
            int width = this.font.stringWidth(text) + this.textMargin * 2;
            this.drawSprites(g, 51, (this.screenWidth - width) >> 1, width, this.screenHeight >> 1, 0, this.tileTable, this.images, 0, 0, this.screenWidth, this.screenHeight);
            this.font.drawString(g, text, ((this.screenWidth - width) >> 1) + this.textMargin, (this.screenHeight - this.font.fontHeight()) >> 1, Graphics.TOP | Graphics.LEFT);
        }
    }

    private void repaintNow() {
        this.repaint();
        this.serviceRepaints();
    }

    static boolean supportsAlpha() {
        return GameScreen.alphaLevels > 2;
    }

    /**
     * Fills the rectangle with rgb at the given alpha (0..255).
     */
    static void drawGradientRect(Graphics g, int x, int y, int w, int h, int rgb, int alpha) {
        // drawRGB is kept inside the clip here, as other drawing is.
        int right = Math.min(x + w, g.getClipX() + g.getClipWidth());
        int bottom = Math.min(y + h, g.getClipY() + g.getClipHeight());
        x = Math.max(x, g.getClipX());
        y = Math.max(y, g.getClipY());
        w = right - x;
        h = bottom - y;
        if (w <= 0 || h <= 0) {
            return;
        }
        int[] row = new int[w];
        for (int i = 0; i < w; ++i) {
            row[i] = (alpha << 24) | (rgb & 0xFFFFFF);
        }
        for (int line = 0; line < h; ++line) {
            g.drawRGB(row, 0, w, x, y + line, w, 1, true);
        }
    }

    /**
     * The padding of this layout class.
     */
    final int getLayoutClass() {
        return this.layoutClass;
    }

    /**
     * The scroll bar's width.
     */
    final short getPanelHeight() {
        return (short) (3 + this.layoutClass);
    }

    /**
     * Starts the transition overlay when animation is on and frames exist.
     */
    final boolean requestTransition(int kind) {
        if (!this.animationEnabled || this.zoomFrames == null || this.zoomFrames[0] == null || !this.canAdvance()) {
            return false;
        }
        this.transitionFrame = 0;
        this.repaintNow();
        return true;
    }

    final void tick() {
        if (this.transitionFrame >= 0) {
            ++this.transitionFrame;
            this.repaintNow();
        }
    }

    /**
     * With finish set, shows the last frame.
     */
    final void advanceTransition(boolean finish) {
        if (finish && this.transitionFrame >= 0) {
            this.transitionFrame = this.zoomFrames.length - 1;
            this.repaintNow();
        }
    }

    final void endTransition() {
        this.transitionFrame = -1;
        this.repaint();
    }

    /**
     * Plays the transition and says whether the action may go on.
     */
    final boolean runTransitionSimple(int kind, boolean finish) {
        if (!this.canAdvance()) {
            return false;
        }
        if (this.requestTransition(kind)) {
            this.tick();
            this.advanceTransition(finish);
            this.endTransition();
        }
        return true;
    }

    /**
     * False while a wait or transition overlay shows.
     */
    final boolean canAdvance() {
        return this.waitStep < 0 && this.transitionFrame < 0;
    }

    /**
     * 0 shows the wait overlay, 1 steps it while it shows, -1 hides it.
     */
    final void showWait(int step) {
        if (step == 0) {
            this.waitStep = 0;
        } else if (step < 0) {
            this.waitStep = -1;
        } else if (this.waitStep >= 0) {
            ++this.waitStep;
        }
        this.repaintNow();
    }

    /**
     * The entry in that table row exists.
     */
    final boolean isItemAvailable(int row) {
        return row > 0 && row < this.itemTable.length && this.itemTable[row] != null && this.itemTable[row].length >= 2;
    }

    /**
     * The entry opens something: a folder, the sent list, or a text whose resource exists.
     */
    final boolean isItemEnabled(int row) {
        return this.isItemAvailable(row) && (this.itemTable[row].length >= 3 || this.itemTable[row][0].equals("51") || ResourceLoader.source.lengthOf("/" + this.itemTable[row][0] + ".png") > 0);
    }

    final void fillScreen(int rgb, Graphics g, boolean clip) {
        g.setClip(0, 0, this.screenWidth, this.screenHeight);
        g.setColor(rgb);
        g.fillRect(0, 0, this.screenWidth, this.screenHeight);
    }

    final void drawScrollBar(boolean shown, short x, short y, short h, short thumbTop, Graphics g, int thumbH) {
        if (!shown) {
            return;
        }
        g.setClip(0, 0, this.screenWidth, this.screenHeight);
        g.setColor(0x404040);
        g.fillRect(x, y, this.getPanelHeight(), h);
        g.setColor(0xC0C0C0);
        g.fillRect(x, y + thumbTop, this.getPanelHeight(), thumbH);
    }

    /**
     * Draws the highlight box of that sprite (tiles[sprite] holds its red, green and blue) from x
     * to x + w, as tall as a tile and centred on centreY, inside the clip.
     */
    final void drawSprites(Graphics g, int sprite, int x, int w, int centreY, int frame, short[][] tiles, Image[] art, int clipX, int clipY, int clipW, int clipH) {
        int h = tiles[3][8];
        g.setClip(clipX, clipY, clipW, clipH);
        g.setColor(tiles[sprite][0], tiles[sprite][1], tiles[sprite][2]);
        g.fillRoundRect(x, centreY - (h >> 1), w, h, h >> 1, h >> 1);
    }

    /**
     * The stored labels are plain, so nothing is decoded.
     */
    final byte[] decodeBytes(byte[] b) {
        return b;
    }

    final byte[] remapTextBytes(byte[] b) {
        return b;
    }

    /**
     * The row cut to fit the width (0: the screen), ending in "..." when it was cut.
     */
    final byte[] formatBytes(byte[] row, boolean b, int width, boolean b2) {
        if (width <= 0) {
            width = this.screenWidth;
        }
        if (this.loader.measureBytes(row) <= width) {
            return row;
        }
        byte[] dots = this.loader.encodeChars("...");
        int n = row.length;
        while (n > 0 && this.loader.measureRange(row, 0, n) + this.loader.measureBytes(dots) > width) {
            --n;
        }
        byte[] cut = TextFormatter.copyBytes(row, n + dots.length);
        System.arraycopy(dots, 0, cut, n, dots.length);
        return cut;
    }

    final String formatText(String text, boolean b, int width) {
        return TextFormatter.decodeText(this.formatBytes(this.loader.encodeChars(text), b, width, b));
    }

    /**
     * Hands the site address to the platform; false when the platform refuses it.
     */
    final boolean openUrl() {
        try {
            this.midlet.platformRequest(TextFormatter.decodeText(this.stringTable[GameScreen.SITE_ROW][0]));
            return true;
        } catch (ConnectionNotFoundException e) {
            return false;
        }
    }

    /**
     * Options back to their defaults, the sent list cleared, back to the top menu.
     */
    final void resetAll() {
        this.picturesEnabled = true;
        this.hyphenationEnabled = false;
        this.animationEnabled = true;
        this.entryTitles = null;
        this.screenMode = 0;
        this.menuLevel = 0;
        this.openScreen();
        this.showWait(-1);
    }

    /**
     * Re-reads the tables and rebuilds the top menu.
     */
    final void requestMenuReload() {
        this.loadData();
        this.screenMode = 0;
        this.menuLevel = 0;
        this.openScreen();
    }

    /**
     * Keeps the paragraph to send; the next screen is the contact picker.
     */
    final void showText(String text) {
        this.sendText = text;
    }

    /**
     * Mode 1: one row per phone number from the contacts, or one notice row when there are none.
     */
    final String[] buildMenuItems(int mode) {
        this.contactRows = null;
        if (mode == 1) {
            this.contacts = new ContactLoader(this);
            String[] found = this.contacts.loadContacts();
            int count = 0;
            while (found != null && count < found.length && found[count] != null && !found[count].equals("bad_end")) {
                ++count;
            }
            if (count > 0) {
                this.contactRows = new String[count];
                System.arraycopy(found, 0, this.contactRows, 0, count);
                return this.contactRows;
            }
        }
        return new String[] {TextFormatter.decodeText(this.stringTable[GameScreen.CONTACT_ROW][1])};
    }

    /**
     * The image for a contact row, null for any other row.
     */
    final Image filterImage(Image img, int row) {
        return this.contactRows != null && row < this.contactRows.length ? img : null;
    }

    final boolean isOptionDisabled(int row) {
        return this.screenMode >= 1 && this.contactRows == null;
    }

    /**
     * In the contact picker: select sends the paragraph to the entry's number and notes the
     * entry in the sent list; both select and back return to the text. The notice row sends
     * nothing.
     */
    final boolean handleSoftKey(int entry, boolean select) {
        if (select) {
            if (this.contactRows == null || entry >= this.contactRows.length) {
                return true;
            }
            try {
                this.midlet.platformRequest("sms:" + this.contacts.names[entry] + "?body=" + this.sendText);
            } catch (ConnectionNotFoundException e) {
                return true;
            }
            String[] sent = new String[this.entryTitles == null ? 1 : this.entryTitles.length + 1];
            if (this.entryTitles != null) {
                System.arraycopy(this.entryTitles, 0, sent, 0, this.entryTitles.length);
            }
            sent[sent.length - 1] = this.contactRows[entry];
            this.entryTitles = sent;
        }
        this.screenMode = 0;
        this.openScreen();
        return true;
    }

    /**
     * The sent list, or one notice row when nothing was sent.
     */
    final String[] buildResultLines() {
        if (this.entryTitles == null || this.entryTitles.length == 0) {
            return new String[] {TextFormatter.decodeText(this.stringTable[GameScreen.SENT_ROW][0])};
        }
        return this.entryTitles;
    }

    /**
     * With reset set, forgets the list area until the list records it again.
     */
    final void updateTouch(boolean reset) {
        if (reset) {
            this.touchArea = null;
        }
    }

    final void onTouch(int x, int y, int w, int h) {
        this.touchArea = new int[] {x, y, w, h};
    }
}
