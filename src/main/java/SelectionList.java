/*
 * Builds, lays out and paints a scrollable menu list whose rows are byte-encoded texts, with a
 * text sub-view for the selected row. The constructor measures fonts, icons and screen areas and
 * then loads rows. reloadRows fills rows from the canvas item table or from a text resource.
 * layoutRows wraps '<'-headed text blocks and sizes image blocks, expanding each into a header row
 * plus two-byte continuation rows so that every list row has the same pitch. paint must run once
 * per frame: it draws and also advances the eased scroll, bounce, header slide, marquee and
 * sub-view momentum, all kept in fields that the key handlers change. The key handlers step over
 * continuation rows so the cursor lands on whole items, and they return a screen name or an empty
 * string to the caller.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SelectionList {
    int gap;
    int labelOffset;
    /**
     * Frame counter that moves the sub-view header arrows outward by up to padding pixels before
     * it wraps back to zero.
     */
    int blinkTick;
    String title;
    byte codeZero;
    byte codeOne;
    byte codeTwo;
    byte codeThree;
    byte codeFour;
    byte codeFive;
    byte codeSix;
    /**
     * Byte codes for '>' and '<' as produced by charToByte. A two-byte row {lineMarker,
     * lineContinue} is a continuation row that only reserves height under the block above it. A
     * row of at least seven bytes with lineMarker at index 0 and lineContinue at index 6 is a
     * block header.
     */
    byte lineContinue;
    byte imageTag;
    byte lineMarker;
    byte sizeTag;
    byte textTag;
    /**
     * Frames the cursor row has waited before its marquee starts; the marquee starts once this
     * reaches 5, and the cursor movers reset it to 0.
     */
    short holdCount;
    /**
     * Signed run of consecutive moves: moveDown turns a negative value into 0 and counts up,
     * moveUp turns a positive value into 0 and counts down.
     */
    byte stepCount;
    byte reserved;
    String footerText;
    boolean special;
    Image[] iconImages;
    /**
     * Per image block number: the loaded image, its height in list rows rounded up, and the top
     * offset that centres the image inside that many rows.
     */
    short[] iconHeights;
    short[] iconOffsets;
    /**
     * Per data entry, sized from canvas.dataCount; paint reads rowSpan and rowPadding as the row
     * count and top offset of 't' blocks, and reloadRows(true) clears all three.
     */
    byte[][][] rowCache;
    /**
     * Wrapped lines of each 's' block, indexed by the two-digit number that layoutRows writes back
     * into the block header.
     */
    byte[][][] textRows;
    short[] rowSpan;
    /**
     * Rows of list height each 's' block occupies; lineOffsets holds the pixels by which its text
     * is pushed down to centre it in that span.
     */
    short[] lineSpans;
    short[] rowPadding;
    short[] lineOffsets;
    boolean firstRender;
    boolean inSubView;
    TextFont textFont;
    TextFont titleFont;
    boolean emptyList;
    boolean listLoaded;
    private GameScreen canvas;
    /**
     * Smallest vertical distance found so far in one paint between an underlined line and the
     * cursor row's centre. It starts at two row pitches and shrinks as drawTextRows finds closer
     * lines, whose underline end goes to hitX and hitY.
     */
    int hitDistance;
    int hitX;
    int hitY;
    int maxIconHeight;
    /**
     * Oscillator state stepped once per paint of the cursor row; the sign of its first element
     * switches that row between the item icon and the plain icon.
     */
    byte[] blankRow;
    int maxIconWidth;
    Image itemIcon;
    Image plainIcon;
    Image selectIcon;
    Image focusIcon;
    short rowExtra;
    short bottomBarHeight;
    /**
     * Elastic bounce displacement in pixels, eased toward its rest value each paint; half of it
     * shifts the content under the header below the top level, and it also trims the clip heights.
     */
    short scrollOffset;
    /**
     * Pixels left over after fitting whole rows (topSlack) or whole text lines (bottomSlack) into
     * the list area; topSlack is added to the content height when paint measures scroll overflow.
     */
    short topSlack;
    short bottomSlack;
    short leftMargin;
    short rightMargin;
    short headerHeight;
    /**
     * Current height of the animated strip under the header; paint moves it toward slideTarget
     * while the canvas shows the header, and toward zero otherwise.
     */
    short slideHeight;
    short slideTarget;
    /**
     * paint copies headerHeight here on entry because it adds the slide and bounce amounts to
     * headerHeight while drawing, and it restores the value before each return.
     */
    short savedHeaderHeight;
    short padding;
    int indentOffset;
    boolean folderMode;
    short rowHeight;
    short visibleRows;
    /**
     * First row the view aims to show; scrollPixel is the eased pixel position that paint moves
     * toward scrollIndex times the row pitch.
     */
    short scrollIndex;
    short rowCount;
    short scrollPixel;
    /**
     * Rows of margin kept between the cursor and the edges of the window while scrolling: 2 at the
     * top menu level, 0 below it.
     */
    int topRows;
    /**
     * Whole rows that fit in the list area after padding and the strip, found by counting down
     * from visibleRows until they fit.
     */
    short visibleCount;
    private TextFormatter resources;
    /**
     * Horizontal shift used only at the top menu level, taken from the narrowest free label space
     * over all rows; computeRightInset sets it.
     */
    int rightInset;
    int subViewHeight = 0;
    short subVisibleRows;
    int subScroll;
    /**
     * Largest subScroll in pixels: the wrapped sub-view height minus subViewHeight, but never
     * below 0.
     */
    int subScrollMax;
    /**
     * Sub-view momentum: moveDown and moveUp add or subtract 3 within ±15, and paint applies it
     * and decays it by 1 per frame.
     */
    int subScrollVel;
    char subCodeA;
    char subCodeB;
    short cursor;
    /**
     * Unwrapped bytes last handed to the sub-view wrapper; select passes them on to
     * canvas.showText after trimming trailing codes.
     */
    byte[] selectedLine;
    byte[][] subRows;
    /**
     * Marquee sign and speed factor: 1 runs forward; once it is set to -1, paint makes it one step
     * more negative per frame down to -10, so the run back speeds up.
     */
    byte scrollDirection;
    short bounceCount;
    /**
     * Display rows after layoutRows: plain item texts, block headers starting with lineMarker, and
     * the two-byte continuation rows that follow each header.
     */
    byte[][] rows;
    /**
     * In folder mode, each row's offset inside its item group; pushLevel adds it to the level's
     * base index, and paint uses it to pick the top-level image.
     */
    short[] rowIndices;
    /**
     * Number of commas, a narrow glyph, needed to reach textWidthLimit, so an upper bound on the
     * characters that fit; the marquee draws at most this many bytes of the cursor row.
     */
    short maxRowChars;
    /**
     * Number of the wider sample glyph needed to reach textWidthLimit; the marquee skips text in
     * chunks of this many bytes.
     */
    short charsStep;
    /**
     * Width of maxRowChars wide glyphs; the marquee skips a chunk only while the skipped width
     * plus this value stays below textScroll, so the drawn part still reaches across the view.
     */
    short maxLineWidth;
    /**
     * Marquee state: textScroll is the pixel offset into the cursor row, textVelocity its speed,
     * velocityLimit the speed above which key presses add 1 instead of 3, and maxVelocity the cap
     * for automatic scrolling.
     */
    short textScroll;
    short textVelocity;
    short velocityLimit;
    short maxVelocity;
    /**
     * Pixel width of the label area; the marquee scrolls a row only when it is wider than this,
     * and stops at the row width minus this.
     */
    short textWidthLimit;

    /**
     * Measures fonts, icons and screen areas, then loads the first rows. canvas.loader must be
     * set. If hasSpecialItem is set, menuLevel must be at least 1, because the parent level's
     * cursor is read. An item icon must load for the chosen mode, since itemIcon is dereferenced
     * unconditionally near the end.
     */
    public SelectionList(boolean folderMode, String caption, GameScreen canvas) {
        this.inSubView = false;
        this.subScrollVel = 0;
        this.padding = 3;
        this.scrollPixel = 0;
        this.scrollIndex = 0;
        this.holdCount = 0;
        this.velocityLimit = 9;
        this.maxVelocity = 4;
        this.cursor = 0;
        this.topSlack = 0;
        this.bottomSlack = 0;
        this.subVisibleRows = 0;
        this.indentOffset = 0;
        this.firstRender = true;
        this.gap = 2;
        this.topRows = 0;
        this.rightInset = 0;
        this.emptyList = false;
        this.listLoaded = false;
        this.special = false;
        this.stepCount = 0;
        this.reserved = 0;
        this.selectedLine = null;
        this.scrollOffset = 0;
        this.labelOffset = 0;
        this.blinkTick = 0;
        this.footerText = "";
        this.maxIconWidth = 0;
        this.maxIconHeight = 0;
        this.scrollDirection = 1;
        this.bounceCount = 0;
        this.special = false;
        this.emptyList = false;
        this.listLoaded = false;
        this.firstRender = true;
        this.canvas = canvas;
        this.resources = this.canvas.loader;
        // Marker and digit bytes are resolved once through the loader so that row bytes can be
        // compared directly later, without decoding rows.
        this.lineContinue = this.resources.charToByte('>');
        this.lineMarker = this.resources.charToByte('<');
        this.sizeTag = this.resources.charToByte('s');
        this.textTag = this.resources.charToByte('t');
        this.imageTag = this.resources.charToByte('i');
        this.codeZero = this.resources.charToByte('0');
        this.codeOne = this.resources.charToByte('1');
        this.codeTwo = this.resources.charToByte('2');
        this.codeThree = this.resources.charToByte('3');
        this.codeFour = this.resources.charToByte('4');
        this.codeFive = this.resources.charToByte('5');
        this.codeSix = this.resources.charToByte('6');
        this.canvas.selectionChanged = false;
        if (this.canvas.menuLevel <= 0) {
            this.topRows = 2;
        } else {
            this.topRows = 0;
        }
        this.canvas.updateTouch(true);
        boolean needsTransition;
        // When a transition starts, one extra tick runs now; the transition is advanced and ended
        // only after all the layout work at the end of the constructor.
        if (needsTransition = this.canvas.requestTransition(3)) {
            this.canvas.tick();
        }
        // With a special item, the item table is rebuilt from the parent level's saved cursor;
        // otherwise three ticks run in its place.
        if (this.canvas.hasSpecialItem) {
            this.canvas.buildItemTable(this.canvas.menuCursors[this.canvas.menuLevel - 1]);
        } else {
            this.canvas.tick();
            this.canvas.tick();
            this.canvas.tick();
        }
        this.subRows = null;
        this.inSubView = false;
        this.canvas.scrollTrack = null;
        // Caches are sized once from the canvas counts; layoutRows drops image blocks whose number
        // is not below imageCount.
        this.iconImages = new Image[this.canvas.imageCount];
        this.iconHeights = new short[this.canvas.imageCount];
        this.iconOffsets = new short[this.canvas.imageCount];
        this.rowCache = new byte[this.canvas.dataCount][][];
        this.rowSpan = new short[this.canvas.dataCount];
        this.rowPadding = new short[this.canvas.dataCount];
        for (int i = 0; i < this.iconImages.length; ++i) {
            this.iconImages[i] = null;
            this.iconHeights[i] = 0;
            this.iconOffsets[i] = 0;
        }
        for (int i = 0; i < this.rowCache.length; ++i) {
            this.rowCache[i] = null;
            this.rowSpan[i] = 0;
            this.rowPadding[i] = 0;
        }
        this.title = caption;
        this.folderMode = folderMode;
        this.textFont = this.canvas.font;
        this.titleFont = this.canvas.smallFont;
        this.canvas.tick();
        // Icons must load before the row height and width limits below, which read itemIcon's
        // size.
        this.loadIcons();
        this.rowExtra = 0;
        // Row height is the largest of the font line, the item icon and a row entry of the tile
        // table, so icons and highlight sprites fit inside one row.
        int iconRowHeight = Math.max(this.textFont.lineHeight(), this.itemIcon == null ? 0 : this.itemIcon.getHeight());
        this.rowHeight = (short) Math.max(iconRowHeight, this.canvas.tileTable[3][8]);
        this.padding = (short) this.canvas.getLayoutClass();
        this.indentOffset = this.padding * 2;
        this.indentOffset = 0;
        this.labelOffset = this.canvas.tileTable[3][8] >> 1;
        // labelOffset, the gap between icon and label, ends as padding + 2.
        this.labelOffset = this.padding + 2;
        this.slideHeight = 0;
        this.headerHeight = (short) this.canvas.images[14].getHeight();
        // headerHeight ends as one text line plus the gradient strip plus 1, with 3 more for
        // layout class 3. At the top menu level it collapses to 1, because paint draws no title
        // there.
        this.headerHeight = (short) Math.max(this.textFont.lineHeight() + this.canvas.gradientStrip.getHeight(), 0);
        ++this.headerHeight;
        if (this.canvas.layoutClass == 3) {
            this.headerHeight = (short) (this.headerHeight + 3);
        }
        if (this.canvas.menuLevel <= 0) {
            this.headerHeight = 1;
        }
        if (this.canvas.images[13] != null) {
            this.slideHeight = (short) Math.max(this.slideHeight, this.canvas.images[13].getHeight());
        }
        // slideTarget keeps the full strip height, the height of image 13 plus gap, that paint
        // animates toward; slideHeight starts at 0 when the canvas shows the header, so the strip
        // slides in.
        this.slideHeight = (short) (this.slideHeight + this.gap);
        this.slideTarget = this.slideHeight;
        this.bottomBarHeight = 0;
        this.bottomBarHeight = (short) (Math.max(this.canvas.images[16].getHeight(), this.canvas.images[17].getHeight()) + (this.canvas.paddingUnit - 1) + (this.canvas.layoutClass == 1 ? 2 : 0));
        // The height between header and bottom bar, minus the strip when it is shown or at the top
        // level, is multiplied by the reciprocalTable entry for the row pitch and shifted right 16
        // bits to give visibleRows.
        this.visibleRows = (short) ((this.canvas.screenHeight - this.bottomBarHeight - this.headerHeight - (this.canvas.showHeader || this.canvas.menuLevel <= 0 ? this.slideHeight : 0)) * GameScreen.reciprocalTable[this.rowHeight + this.rowExtra] >> 16);
        if (this.canvas.showHeader) {
            this.slideHeight = 0;
        }
        // widest of two sample glyphs, used to estimate how many characters fit on a line
        String wideGlyph = "\u0429";
        if (this.textFont.stringWidth("\u0429") < this.textFont.stringWidth("W")) {
            wideGlyph = "W";
        }
        this.leftMargin = (short) (this.padding + 1);
        this.rightMargin = (short) (Math.max(this.canvas.getPanelHeight() + 1, this.padding) + this.padding);
        // The right margin reserves the panel width plus one pixel (or padding, if larger) plus
        // two more paddings.
        this.rightMargin = (short) (Math.max(this.canvas.getPanelHeight() + 1, this.padding) + this.padding * 2);
        this.canvas.tick();
        // Rows are loaded only now because layoutRows wraps block text to the margin width and
        // sizes blocks in row pitches, both set above.
        this.resetRows();
        this.textVelocity = 0;
        // Label area width: the screen minus both margins, three paddings, the icon width and the
        // label offset.
        this.textWidthLimit = (short) (this.canvas.screenWidth - this.leftMargin - this.rightMargin - this.padding * 3 - (this.itemIcon == null ? 0 : this.itemIcon.getWidth()) - this.labelOffset);
        String commaLine = "";
        this.maxRowChars = 0;
        // Example: with textWidthLimit 100 and a 4-pixel comma, the loop stops at 25 commas (width
        // 100), so maxRowChars is 25.
        while (this.textFont.stringWidth(commaLine) < this.textWidthLimit) {
            commaLine = new StringBuffer().append(commaLine).append(",").toString();
        }
        this.maxRowChars = (short) commaLine.length();
        String wideLine = "";
        this.charsStep = 0;
        // The same measurement with the wider sample glyph: a 10-pixel glyph and a limit of 100
        // give charsStep 10.
        while (this.textFont.stringWidth(wideLine) < this.textWidthLimit) {
            wideLine = new StringBuffer().append(wideLine).append(wideGlyph).toString();
        }
        this.charsStep = (short) wideLine.length();
        String lineBuf = "";
        // maxLineWidth is maxRowChars wide glyphs: 25 × 10 = 250 pixels in the example above, more
        // than the label area holds.
        for (short charIndex = 0; charIndex < this.maxRowChars; charIndex = (short) (charIndex + 1)) {
            lineBuf = new StringBuffer().append(lineBuf).append(wideGlyph).toString();
        }
        this.maxLineWidth = (short) this.textFont.stringWidth(lineBuf);
        this.canvas.tick();
        int fitRows = this.visibleRows;
        int spaceLeft = this.canvas.screenHeight - this.headerHeight - this.bottomBarHeight - this.padding * 2 - (this.canvas.showHeader || this.canvas.menuLevel <= 0 ? this.slideTarget : 0);
        int spaceNeeded;
        // Drops rows until they fit the space left after two paddings and the strip. Example: 250
        // pixels, pitch 20 and visibleRows 13 need 260, which is too much; 12 rows take 240, so
        // visibleCount is 12 and topSlack is 10.
        for (spaceNeeded = (this.rowHeight + this.rowExtra) * fitRows; spaceLeft < spaceNeeded; spaceNeeded = (this.rowHeight + this.rowExtra) * fitRows) {
            --fitRows;
        }
        this.topSlack = (short) (spaceLeft - spaceNeeded);
        this.visibleCount = (short) fitRows;
        // The same fitting for sub-view text lines, at font line height with no row extra, gives
        // subVisibleRows and bottomSlack.
        int fitLines = (this.canvas.screenHeight - this.bottomBarHeight - this.headerHeight) * GameScreen.reciprocalTable[this.textFont.lineHeight()] >> 16;
        int lineSpaceLeft = this.canvas.screenHeight - this.headerHeight - this.bottomBarHeight - this.padding * 2 - (this.canvas.showHeader || this.canvas.menuLevel <= 0 ? this.slideTarget : 0);
        int lineSpaceNeeded;
        for (lineSpaceNeeded = this.textFont.lineHeight() * fitLines; lineSpaceLeft < lineSpaceNeeded; lineSpaceNeeded = this.textFont.lineHeight() * fitLines) {
            --fitLines;
        }
        this.bottomSlack = (short) (lineSpaceLeft - lineSpaceNeeded);
        this.subVisibleRows = (short) fitLines;
        if (needsTransition) {
            this.canvas.advanceTransition(true);
            this.canvas.endTransition();
        }
        // computeRightInset reads the loaded rows, so it must run after resetRows.
        this.computeRightInset();
        // extraWidth on the canvas is set to twice the item icon width.
        this.canvas.extraWidth = (short) (this.itemIcon.getWidth() * 2);
        this.footerText = this.resources.currentDate();
    }

    /**
     * Finds the smallest free label space over all rows. At screenMode ≤ 0, option rows with keys
     * "31" to "36" are measured by the label paint shows for them instead of by the key. Example:
     * label space 150 and a widest label of 110 leave 40; with labelOffset 5 on a screen at least
     * 176 wide, 40 − 5·2·2 = 20. A negative result becomes 0.
     */
    private void computeRightInset() {
        this.rightInset = 1000;
        int labelSpace = this.canvas.screenWidth - this.leftMargin - this.rightMargin - (this.itemIcon == null ? 0 : this.itemIcon.getWidth()) - this.padding * 3;
        for (int rowIndex = 0; rowIndex < this.rows.length; ++rowIndex) {
            byte[] row = this.rows[rowIndex];
            String rowKey = "";
            // Only rows of at most three bytes are decoded as option keys; longer rows keep an
            // empty key and are measured as they stand.
            if (row != null && row.length <= 3) {
                rowKey = TextFormatter.decodeText(row);
            }
            if (this.canvas.screenMode <= 0) {
                if (rowKey != null && rowKey.equals("31")) {
                    row = this.canvas.picturesEnabled ? this.canvas.stringTable[7][1] : this.canvas.stringTable[7][0];
                }
                if (rowKey != null && rowKey.equals("35")) {
                    row = this.canvas.hyphenationEnabled ? this.canvas.stringTable[14][1] : this.canvas.stringTable[14][0];
                }
                if (rowKey != null && rowKey.equals("36")) {
                    row = this.canvas.animationEnabled ? this.canvas.stringTable[13][1] : this.canvas.stringTable[13][0];
                }
                if (row != null && rowKey.equals("32")) {
                    row = this.canvas.stringTable[4][0];
                }
                if (row != null && rowKey.equals("33")) {
                    row = this.canvas.stringTable[4][1];
                }
                if (row != null && rowKey.equals("34")) {
                    row = this.canvas.stringTable[4][2];
                }
            }
            int spaceLeft = labelSpace - this.resources.measureBytes(row);
            if (this.rightInset > spaceLeft) {
                this.rightInset = spaceLeft;
            }
        }
        this.rightInset -= this.labelOffset * 2 * (this.canvas.screenWidth < 176 ? 1 : 2);
        if (this.rightInset < 0) {
            this.rightInset = 0;
        }
    }

    /**
     * Scrolls so that the cursor sits on the last row of the window: the first row becomes cursor
     * − visibleCount + 1, floored at 0, and scrollPixel jumps to it with no easing. Example:
     * cursor 10, visibleCount 6 and pitch 20 give scrollIndex 5 and scrollPixel 100. Lists shorter
     * than visibleCount are left alone.
     */
    public final void clampScroll() {
        if (this.rows.length < this.visibleCount) {
            return;
        }
        int target = this.cursor - this.visibleCount + 1;
        if (target < 0) {
            target = 0;
        }
        this.scrollPixel = (short) (target * (this.rowHeight + this.rowExtra));
        this.scrollIndex = (short) target;
    }

    /**
     * Picks the icon for one row. The select icon is used when screenMode is at least 1 and the
     * canvas filter returns an image for the row; the focus icon is used for disabled options.
     * Otherwise other rows take the plain icon (the item icon when there is none), and the cursor
     * row switches between the item and plain icon as the oscillator's first value changes sign.
     */
    private final void drawRowIcon(Graphics g, int rowIdx) {
        boolean defaultMode = this.cursor == rowIdx || this.plainIcon == null;
        if (this.cursor == rowIdx && this.plainIcon != null) {
            TextFormatter.stepOscillator(this.blankRow);
            if (this.blankRow[0] >= 0) {
                defaultMode = false;
            }
        }
        Image icon;
        if (this.canvas.screenMode >= 1 && this.canvas.filterImage(this.selectIcon, rowIdx) != null) {
            icon = this.selectIcon;
        } else if (this.focusIcon != null && this.canvas.isOptionDisabled(rowIdx)) {
            icon = this.focusIcon;
        } else if (defaultMode) {
            icon = this.itemIcon;
        } else {
            icon = this.plainIcon;
        }
        // Icons are drawn only below the top menu level, clipped to the list area and centred on
        // the row by the item icon's height, whichever icon was chosen.
        if (this.canvas.menuLevel > 0) {
            g.setClip(0, this.headerHeight + this.padding, this.canvas.screenWidth, this.canvas.screenHeight - this.headerHeight - this.bottomBarHeight - this.padding * 2 - (this.scrollOffset >> 1));
            g.drawImage(icon, this.leftMargin + this.padding, this.headerHeight + rowIdx * (this.rowHeight + this.rowExtra) + this.rowExtra + (this.rowHeight >> 1) - (this.itemIcon.getHeight() >> 1) - this.scrollPixel + 1, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Loads the icon set for file mode or folder mode, falling back from the highlighted variant
     * to the plain one when it is missing. It then records the largest width and height over the
     * icons that loaded and creates the blink oscillator.
     */
    private final void loadIcons() {
        this.focusIcon = this.resources.loadImage("f.png", false);
        this.selectIcon = this.resources.loadImage("itel.png", false);
        if (!this.folderMode) {
            this.itemIcon = this.resources.loadImage("file1.png", false);
            this.plainIcon = this.resources.loadImage("file.png", false);
            if (this.itemIcon == null) {
                this.itemIcon = this.plainIcon;
            }
        }
        if (this.folderMode) {
            this.itemIcon = this.resources.loadImage("fold1.png", false);
            this.plainIcon = this.resources.loadImage("fold.png", false);
            if (this.itemIcon == null) {
                this.itemIcon = this.plainIcon;
            }
        }
        this.maxIconWidth = 0;
        this.maxIconHeight = 0;
        this.maxIconWidth = maxImageWidth(this.focusIcon, this.maxIconWidth);
        this.maxIconWidth = maxImageWidth(this.selectIcon, this.maxIconWidth);
        this.maxIconWidth = maxImageWidth(this.itemIcon, this.maxIconWidth);
        this.maxIconWidth = maxImageWidth(this.plainIcon, this.maxIconWidth);
        this.maxIconHeight = maxImageHeight(this.focusIcon, this.maxIconHeight);
        this.maxIconHeight = maxImageHeight(this.selectIcon, this.maxIconHeight);
        this.maxIconHeight = maxImageHeight(this.itemIcon, this.maxIconHeight);
        this.maxIconHeight = maxImageHeight(this.plainIcon, this.maxIconHeight);
        this.blankRow = TextFormatter.newOscillator(-2, 1, 1, 1, false, 0);
    }

    /**
     * Turns raw rows into display rows in two passes. The first pass wraps each 's' block's
     * payload into textRows, renumbers its header to the textRows slot and sizes it in rows, and
     * sizes 'i' blocks from their image; failed or empty blocks become null and are counted as
     * skipped. The second pass copies rows into an array grown by the extra rows, inserting
     * continuation rows after each header and dropping nulls. Finally the cursor is mapped and
     * clamped.
     */
    private final void layoutRows() {
        this.textRows = new byte[this.rows.length][][];
        this.lineSpans = new short[this.rows.length];
        this.lineOffsets = new short[this.rows.length];
        int extraRows = 0;
        int skippedRows = 0;
        int textRowIdx = 0;
        byte spaceCode = this.resources.charToByte(' ');
        byte lineBody = this.resources.charToByte('>');
        byte lineStart = this.resources.charToByte('<');
        byte sizeCode = this.resources.charToByte('s');
        byte imageCode = this.resources.charToByte('i');
        byte twoCode = this.resources.charToByte('2');
        byte threeCode = this.resources.charToByte('3');
        byte fiveCode = this.resources.charToByte('5');
        for (int rowIdx = 0; rowIdx < this.rows.length; ++rowIdx) {
            // Null rows become a single space byte, so every later read of row[0] has a byte to
            // read.
            if (this.rows[rowIdx] == null) {
                this.rows[rowIdx] = new byte[1];
                this.rows[rowIdx][0] = spaceCode;
            }
            // block header: "<" tag size mode two-digit-index ">" followed by the payload
            if (this.rows[rowIdx].length >= 7 && this.rows[rowIdx][0] == lineStart && this.rows[rowIdx][6] == lineBody) {
                // Two header bytes become a number: 16 is subtracted from each, and they are used
                // as tens and units, so bytes 17 and 18 give 12.
                int blockIndex = (this.rows[rowIdx][4] - 16) * 10 + (this.rows[rowIdx][5] - 16);
                if (this.rows[rowIdx][1] == sizeCode) {
                    if (this.rows[rowIdx].length > 7) {
                        try {
                            try {
                                byte[] sizeHeader = new byte[7];
                                System.arraycopy(this.rows[rowIdx], 0, sizeHeader, 0, 7);
                                byte[] sizeData = new byte[this.rows[rowIdx].length - 7];
                                System.arraycopy(this.rows[rowIdx], 7, sizeData, 0, this.rows[rowIdx].length - 7);
                                // Byte 2 values '2' and '3' select the title font and others the
                                // text font. The wrap width is 5 pixels narrower when screenMode
                                // is above 0. Hyphenation is requested only when byte 3 is '4',
                                // hyphenation is enabled and screenMode is at most 0.
                                TextFont sizeFont = this.rows[rowIdx][2] != twoCode && this.rows[rowIdx][2] != threeCode ? this.textFont : this.titleFont;
                                this.textRows[textRowIdx] = this.resources.wrapText(sizeData, sizeFont, this.canvas.screenWidth - this.leftMargin - this.rightMargin - (this.canvas.screenMode <= 0 ? 0 : 5), true, false, this.canvas.hyphenationEnabled && this.rows[rowIdx][3] == this.codeFour && this.canvas.screenMode <= 0);
                                if (this.canvas.screenMode > 0) {
                                    this.textRows[textRowIdx] = this.resources.trimLineBreakRows(this.textRows[textRowIdx]);
                                    this.textRows[textRowIdx] = this.resources.trimZeroRows(this.textRows[textRowIdx]);
                                }
                                // The header is rebuilt with the same payload, but bytes 4 and 5
                                // now hold the two-digit textRows slot, so later lookups by that
                                // number reach the wrapped lines whatever number the source used.
                                this.rows[rowIdx] = null;
                                this.rows[rowIdx] = new byte[7 + sizeData.length];
                                this.rows[rowIdx][0] = lineStart;
                                this.rows[rowIdx][1] = sizeCode;
                                this.rows[rowIdx][2] = sizeHeader[2];
                                this.rows[rowIdx][3] = sizeHeader[3];
                                String indexText = textRowIdx < 10 ? new StringBuffer().append("0").append(textRowIdx).toString() : new StringBuffer().append("").append(textRowIdx).toString();
                                this.rows[rowIdx][4] = this.resources.charToByte(indexText.charAt(0));
                                this.rows[rowIdx][5] = this.resources.charToByte(indexText.charAt(1));
                                this.rows[rowIdx][6] = lineBody;
                                System.arraycopy(sizeData, 0, this.rows[rowIdx], 7, sizeData.length);
                                if (this.rows[rowIdx][3] == fiveCode) {
                                    this.textRows[textRowIdx] = this.resources.trimZeroRows(this.textRows[textRowIdx]);
                                }
                                // Span in rows: an estimate from the wrapped height, which the
                                // loop then raises until span × pitch exceeds that height.
                                // Example: 5 lines of 12 pixels make 60, and with pitch 20 the
                                // estimate is 3; 3·20 = 60 is not more than 60, so the span
                                // becomes 4. The offset is then (80 − 60) >> 1 = 10, and 3 extra
                                // rows are counted.
                                this.lineSpans[textRowIdx] = (short) (this.textRows[textRowIdx].length * this.textFont.lineHeight() * GameScreen.reciprocalTable[this.rowHeight + this.rowExtra] >> 16);
                                int targetHeight = this.textRows[textRowIdx].length * this.textFont.lineHeight();
                                while (this.lineSpans[textRowIdx] * (this.rowHeight + this.rowExtra) <= targetHeight) {
                                    this.lineSpans[textRowIdx] = (short) (this.lineSpans[textRowIdx] + 1);
                                }
                                this.lineOffsets[textRowIdx] = (short) (this.lineSpans[textRowIdx] * (this.rowHeight + this.rowExtra) - targetHeight >> 1);
                                extraRows += this.lineSpans[textRowIdx] - 1;
                                ++textRowIdx;
                            } catch (OutOfMemoryError oome) {
                                this.rows[rowIdx] = null;
                                ++skippedRows;
                            }
                        } catch (Exception e) {
                            this.rows[rowIdx] = null;
                            ++skippedRows;
                        }
                    } else {
                        // A size header with no payload is dropped in the same way.
                        this.rows[rowIdx] = null;
                        ++skippedRows;
                    }
                } else if (this.rows[rowIdx][1] == imageCode) {
                    String fileName = blockIndex < 10 ? new StringBuffer().append("0").append(blockIndex).toString() : new StringBuffer().append("").append(blockIndex).toString();
                    // An image block is kept only when pictures are enabled, the index fits iconImages
                    // and "/iNN.png" exists with a nonzero length. Otherwise the row is dropped
                    // like a failed block.
                    if (this.canvas.picturesEnabled && blockIndex < this.iconImages.length && ResourceLoader.source.lengthOf(new StringBuffer().append("/i").append(fileName).append(".png").toString()) > 0) {
                        try {
                            try {
                                String imgName = blockIndex < 10 ? new StringBuffer().append("0").append(blockIndex).toString() : new StringBuffer().append("").append(blockIndex).toString();
                                if (this.iconImages[blockIndex] == null) {
                                    this.iconImages[blockIndex] = ResourceLoader.load(new StringBuffer().append("/i").append(imgName).append(".png").toString());
                                }
                                // Image spans use the same round-up as text blocks; an image
                                // cached by an earlier layout is reused instead of being loaded
                                // again.
                                this.iconHeights[blockIndex] = (short) (this.iconImages[blockIndex].getHeight() * GameScreen.reciprocalTable[this.rowHeight + this.rowExtra] >> 16);
                                while (this.iconHeights[blockIndex] * (this.rowHeight + this.rowExtra) <= this.iconImages[blockIndex].getHeight()) {
                                    this.iconHeights[blockIndex] = (short) (this.iconHeights[blockIndex] + 1);
                                }
                                this.iconOffsets[blockIndex] = (short) (this.iconHeights[blockIndex] * (this.rowHeight + this.rowExtra) - this.iconImages[blockIndex].getHeight() >> 1);
                                extraRows += this.iconHeights[blockIndex] - 1;
                            } catch (OutOfMemoryError oome) {
                                this.rows[rowIdx] = null;
                                ++skippedRows;
                            }
                        } catch (Exception imgError) {
                            this.rows[rowIdx] = null;
                            ++skippedRows;
                        }
                    } else {
                        this.rows[rowIdx] = null;
                        ++skippedRows;
                    }
                }
            }
        }
        this.canvas.tick();
        // Final length: every source row, plus the extra span rows, minus the dropped rows.
        // Example: 10 rows, one text block of span 4 and one dropped image give 10 + 3 − 1 = 12.
        byte[][] expandedRows = new byte[this.rows.length + extraRows - skippedRows][];
        int shiftOffset = 0;
        for (int rowIdx = 0; rowIdx < this.rows.length; ++rowIdx) {
            // Only headers that survived the first pass get here; bytes 4 and 5 of an 's' header
            // now hold its textRows slot, and those of an 'i' header hold the image number.
            if (this.rows[rowIdx] != null && this.rows[rowIdx].length >= 7 && this.rows[rowIdx][0] == lineStart && this.rows[rowIdx][6] == lineBody) {
                int blockIndex = (this.rows[rowIdx][4] - 16) * 10 + (this.rows[rowIdx][5] - 16);
                if (this.rows[rowIdx][1] == sizeCode) {
                    if (this.rows[rowIdx].length >= 7) {
                        expandedRows[rowIdx + shiftOffset] = this.rows[rowIdx];
                        // Each block takes span rows in all: the header plus span − 1 rows of
                        // {lineStart, lineBody}, and shiftOffset moves every later row down by the
                        // inserted count.
                        for (int extra = 1; extra < this.lineSpans[blockIndex]; ++extra) {
                            ++shiftOffset;
                            expandedRows[rowIdx + shiftOffset] = new byte[2];
                            expandedRows[rowIdx + shiftOffset][0] = lineStart;
                            expandedRows[rowIdx + shiftOffset][1] = lineBody;
                        }
                        continue;
                    }
                } else if (this.rows[rowIdx][1] == imageCode && blockIndex < this.iconImages.length && this.iconHeights[blockIndex] > 0) {
                    expandedRows[rowIdx + shiftOffset] = this.rows[rowIdx];
                    for (int extra = 1; extra < this.iconHeights[blockIndex]; ++extra) {
                        ++shiftOffset;
                        expandedRows[rowIdx + shiftOffset] = new byte[2];
                        expandedRows[rowIdx + shiftOffset][0] = lineStart;
                        expandedRows[rowIdx + shiftOffset][1] = lineBody;
                    }
                    continue;
                }
            }
            // A dropped row pulls every later row back by one slot.
            if (this.rows[rowIdx] == null) {
                --shiftOffset;
            } else {
                expandedRows[rowIdx + shiftOffset] = this.rows[rowIdx];
            }
        }
        this.canvas.tick();
        this.rows = null;
        this.rows = expandedRows;
        // textRows was allocated with one slot per source row; the packed copy keeps only the
        // textRowIdx slots that were filled.
        byte[][][] packedRows = new byte[textRowIdx][][];
        short[] packedSpans = new short[textRowIdx];
        short[] packedOffsets = new short[textRowIdx];
        for (int idx = 0; idx < textRowIdx; ++idx) {
            packedSpans = this.lineSpans;
            packedOffsets = this.lineOffsets;
            if (this.textRows[idx] != null) {
                packedRows[idx] = new byte[this.textRows[idx].length][];
                for (int line = 0; line < this.textRows[idx].length; ++line) {
                    packedRows[idx][line] = this.textRows[idx][line];
                }
            }
        }
        this.lineSpans = null;
        this.lineOffsets = null;
        this.lineSpans = packedSpans;
        this.lineOffsets = packedOffsets;
        this.textRows = null;
        this.textRows = packedRows;
        // In screenMode above 0, the canvas cursor counts rows that are not continuations, so it
        // is mapped back to a row index. The cursor is then clamped into the new list, and
        // screenMode 6 also scrolls to show it.
        if (this.canvas.screenMode > 0) {
            this.cursor = this.indexOfVisibleRow(this.canvas.cursorCurrent);
        }
        if (this.cursor >= this.rows.length) {
            this.cursor = (short) (this.rows.length - 1);
        }
        if (this.cursor < 0) {
            this.cursor = 0;
        }
        if (this.canvas.screenMode == 6) {
            this.clampScroll();
        }
    }

    /**
     * Refills rows for the current menu level and lays them out. clearCaches drops cached images
     * and per-entry data; without it, in screenMode ≥ 1, the canvas touch state is refreshed
     * first. Folder mode lists the children of the current item from canvas.itemTable. Other modes
     * take result lines, menu items for the screen mode, or a text resource named after the item
     * tag, and may shorten them while a swap is pending.
     */
    public final void reloadRows(boolean clearCaches) {
        if (!clearCaches && this.canvas.screenMode >= 1) {
            this.canvas.updateTouch(true);
        }
        this.emptyList = false;
        this.listLoaded = false;
        if (clearCaches) {
            for (int idx = 0; idx < this.iconImages.length; ++idx) {
                this.iconImages[idx] = null;
                this.iconHeights[idx] = 0;
                this.iconOffsets[idx] = 0;
            }
        }
        if (clearCaches) {
            for (int idx = 0; idx < this.rowCache.length; ++idx) {
                this.rowCache[idx] = null;
                this.rowSpan[idx] = 0;
                this.rowPadding[idx] = 0;
            }
        }
        if (this.folderMode) {
            short targetId = this.canvas.itemIndexes[this.canvas.menuLevel];
            this.special = false;
            // An item whose first column starts with "8_" sets special, which makes paint draw the
            // footer banner.
            if (this.canvas.itemTable[targetId][0].startsWith("8_")) {
                this.special = true;
            }
            // third column holds the 1-based index of the child group's header entry
            int firstItem = 0;
            int digitLevel = 1;
            if (this.canvas.itemTable[targetId].length >= 3) {
                // Parses the decimal digits from right to left. Example: "12" gives firstItem 12,
                // so the group header is entry 11, and the next level's base index is set to 12.
                for (int idx = this.canvas.itemTable[targetId][2].length() - 1; idx >= 0; --idx) {
                    firstItem += (this.canvas.itemTable[targetId][2].charAt(idx) - 48) * digitLevel;
                    digitLevel *= 10;
                }
            } else {
                firstItem = 1;
            }
            int groupIndex = firstItem - 1;
            this.canvas.itemIndexes[this.canvas.menuLevel + 1] = (short) firstItem;
            int itemCount = 0;
            int countLevel = 1;
            // The group header's first column holds the child count; a count of "4" makes the
            // children entries 12 to 15.
            for (int idx = this.canvas.itemTable[groupIndex][0].length() - 1; idx >= 0; --idx) {
                itemCount += (this.canvas.itemTable[groupIndex][0].charAt(idx) - 48) * countLevel;
                countLevel *= 10;
            }
            int actualItems = 0;
            byte[][] selectedBuf = new byte[itemCount][];
            this.canvas.tick();
            boolean tickAtQuarter = true;
            boolean tickAtHalf = true;
            boolean tickAtThreeQuarters = true;
            int startIdx = groupIndex + 1;
            int endIdx = groupIndex + itemCount + 1;
            for (int idx = groupIndex + 1; idx < endIdx; ++idx) {
                // Ticks the canvas once each after a quarter, a half and three quarters of the
                // entries. Example: 8 entries give thresholds 2, 4 and 6, which are passed at
                // offsets 3, 5 and 7.
                if (tickAtQuarter && idx - startIdx > endIdx - startIdx >> 2) {
                    tickAtQuarter = false;
                    this.canvas.tick();
                }
                if (tickAtHalf && idx - startIdx > endIdx - startIdx >> 1) {
                    tickAtHalf = false;
                    this.canvas.tick();
                }
                if (tickAtThreeQuarters && idx - startIdx > (endIdx - startIdx >> 1) + (endIdx - startIdx >> 2)) {
                    tickAtThreeQuarters = false;
                    this.canvas.tick();
                }
                // Entries with a third column of 292 or more are always listed. Others are hidden
                // when unavailable, when they are entry 1 at the top level outside demo mode, or
                // when their key is "32" with no site address, "31" with at most one image, or
                // "36" with no zoom frames.
                if (this.canvas.itemTable[idx].length < 3 || this.resources.parseNumber(this.canvas.itemTable[idx][2]) < 292) {
                    if (!this.canvas.isItemAvailable(idx) || !this.canvas.isDemo && this.canvas.menuLevel == 0 && idx == 1
                            || !this.canvas.hasSiteUrl && this.canvas.itemTable[idx][1].length() == 2 && this.canvas.itemTable[idx][1].equals("32")
                            || this.canvas.imageCount <= 1 && this.canvas.itemTable[idx][1].length() == 2 && this.canvas.itemTable[idx][1].equals("31")
                            || (this.canvas.zoomFrames == null || this.canvas.zoomFrames[0] == null) && this.canvas.itemTable[idx][1].length() == 2 && this.canvas.itemTable[idx][1].equals("36")) {
                        continue;
                    }
                }
                // Kept entries stay at their offset in selectedBuf, so hidden ones leave null gaps
                // that the compaction below skips.
                selectedBuf[idx - startIdx] = this.resources.encodeChars(this.canvas.itemTable[idx][1]);
                ++actualItems;
            }
            this.canvas.tick();
            this.rows = new byte[actualItems][];
            this.rowIndices = new short[actualItems];
            int outputIdx = 0;
            this.textRows = new byte[this.rows.length][][];
            // Compaction writes the rows in order and records each row's offset within the group
            // in rowIndices; an entry that encodes to zero bytes is left out as well.
            for (short itemIdx = 0; itemIdx < selectedBuf.length; itemIdx++) {
                if (selectedBuf[itemIdx] != null && selectedBuf[itemIdx].length > 0) {
                    this.rows[outputIdx] = selectedBuf[itemIdx];
                    this.rowIndices[outputIdx] = itemIdx;
                    ++outputIdx;
                }
            }
        } else {
            String detailTag = this.canvas.itemTable[this.canvas.itemIndexes[this.canvas.menuLevel]][0];
            this.special = false;
            if (detailTag.startsWith("8_")) {
                this.special = true;
            }
            boolean wrapLongLines = true;
            // Tag "51" shows result lines and marks the list loaded, so select does not hand its
            // rows to the text screen; an empty entry list sets emptyList, and select then does
            // nothing.
            if (detailTag.equals("51")) {
                this.rows = this.resources.encodeStrings(this.canvas.buildResultLines());
                if (this.canvas.entryTitles == null || this.canvas.entryTitles.length <= 0) {
                    this.emptyList = true;
                }
                this.listLoaded = true;
                wrapLongLines = false;
            } else if (this.canvas.screenMode != 0) {
                this.rows = this.resources.encodeStrings(this.canvas.buildMenuItems(this.canvas.screenMode));
                this.title = this.canvas.headerText;
                wrapLongLines = false;
            } else {
                // Otherwise the item's text resource is loaded and split into rows by wrapBytes.
                byte[] textBlob = this.resources.loadText(new StringBuffer().append(detailTag).append(".png").toString());
                this.rows = this.resources.wrapBytes(textBlob);
            }
            // Tags "45", "46" and "47" are not shortened.
            if (detailTag.length() == 2 && detailTag.charAt(0) == '4' && (detailTag.charAt(1) == '5' || detailTag.charAt(1) == '6' || detailTag.charAt(1) == '7')) {
                wrapLongLines = false;
            }
            // While a swap is pending, the leading '<' rows and up to three further rows are kept
            // whole (half the row count when that is less than three). Each later row that does
            // not start with '<' is resized to min(18, half its length) plus the marker length,
            // and its tail is overwritten with the clip marker; a 50-byte row leaves room for 18
            // bytes before the marker.
            if (this.canvas.swapPending && wrapLongLines) {
                int prefixRows = 0;
                int maxLeadRows = 3;
                if (this.rows.length >> 1 < 3) {
                    maxLeadRows = this.rows.length >> 1;
                }
                for (int idx = 0; idx < this.rows.length && this.rows[idx][0] == this.resources.charToByte('<'); ++idx) {
                    ++prefixRows;
                }
                byte[] clipMarker = this.resources.encodeChars(new StringBuffer().append("...\r \r").append(TextFormatter.decodeText(this.canvas.stringTable[8][0])).toString());
                if (this.rows.length > maxLeadRows + prefixRows) {
                    for (int rowIdx = maxLeadRows + prefixRows; rowIdx < this.rows.length; ++rowIdx) {
                        if (this.rows[rowIdx][0] != this.resources.charToByte('<')) {
                            byte[][] trimRows = this.rows;
                            byte[] rowData = this.rows[rowIdx];
                            trimRows[rowIdx] = TextFormatter.copyBytes(rowData, Math.min(18, this.rows[rowIdx].length >> 1) + clipMarker.length);
                            System.arraycopy(clipMarker, 0, this.rows[rowIdx], this.rows[rowIdx].length - clipMarker.length, clipMarker.length);
                        }
                    }
                }
            }
            // Second pass: the payload bytes (length minus the 7-byte header) of '<' blocks are
            // summed. The block that brings the sum to maxTextWidth is cut to its header plus the
            // remaining budget, at least 18 bytes, and then gets the notice; every later row is
            // removed. Example: budget 100, 80 used and a 47-byte block give 80 + 40 ≥ 100, so the
            // new size is max(18, 27) plus the notice. An image block that would cross the budget
            // is neither cut nor counted.
            if (this.canvas.swapPending && wrapLongLines) {
                boolean truncated = false;
                int usedChars = 0;
                int reducedRows = 0;
                byte noticeMarker = this.resources.charToByte('<');
                byte endMarker = this.resources.charToByte('<');
                byte[] detailNotice = this.resources.encodeChars(new StringBuffer().append("... \r\r").append(TextFormatter.decodeText(this.canvas.stringTable[8][1])).toString());
                for (int rowIdx = 0; rowIdx < this.rows.length; ++rowIdx) {
                    if (truncated) {
                        this.rows[rowIdx] = null;
                        ++reducedRows;
                    } else if (this.rows[rowIdx][0] == noticeMarker && this.rows[rowIdx][1] != endMarker) {
                        if (usedChars + this.rows[rowIdx].length - 7 >= this.canvas.maxTextWidth) {
                            if (this.rows[rowIdx][0] != this.resources.charToByte('<') || this.rows[rowIdx][1] != this.resources.charToByte('i')) {
                                byte[][] notifyRows = this.rows;
                                byte[] notifyData = this.rows[rowIdx];
                                notifyRows[rowIdx] = TextFormatter.copyBytes(notifyData, Math.max(18, -usedChars + 7 + this.canvas.maxTextWidth) + detailNotice.length);
                                System.arraycopy(detailNotice, 0, this.rows[rowIdx], this.rows[rowIdx].length - detailNotice.length, detailNotice.length);
                                truncated = true;
                            }
                        } else {
                            usedChars += this.rows[rowIdx].length - 7;
                        }
                    }
                }
                // Removed rows are squeezed out; packedIndex counts the nulls seen so far, which
                // is how far each kept row moves back.
                if (reducedRows > 0) {
                    byte[][] packedRows = new byte[this.rows.length - reducedRows][];
                    int packedIndex = 0;
                    for (int rowIdx = 0; rowIdx < this.rows.length; ++rowIdx) {
                        if (this.rows[rowIdx] == null) {
                            ++packedIndex;
                        } else {
                            packedRows[rowIdx - packedIndex] = this.rows[rowIdx];
                            this.rows[rowIdx] = null;
                        }
                    }
                    this.rows = null;
                    this.rows = packedRows;
                }
            }
        }
        this.canvas.tick();
        this.layoutRows();
        this.canvas.tick();
        // rowCount is the laid-out length, continuation rows included.
        this.rowCount = (short) this.rows.length;
    }

    private void resetRows() {
        this.reloadRows(true);
    }

    /**
     * Returns the larger of currentMax and the image height, or currentMax unchanged for a null
     * image; maxImageWidth does the same for widths.
     */
    private static int maxImageHeight(Image img, int currentMax) {
        if (img == null) {
            return currentMax;
        }
        return Math.max(currentMax, img.getHeight());
    }

    private static int maxImageWidth(Image img, int currentMax) {
        if (img == null) {
            return currentMax;
        }
        return Math.max(currentMax, img.getWidth());
    }

    /**
     * Draws one frame and advances every animation by one step, so it must run once per frame for
     * easing, bounce, slide, marquee and sub-view momentum to progress. It moves the cursor off
     * edge continuation rows and keeps scrollIndex around it. It draws the scroll bar, title,
     * soft-key hints and footer, then either the sub-view text, returning early, or the list rows.
     * headerHeight is temporarily raised by the slide and bounce amounts and is restored from
     * savedHeaderHeight on both exits.
     */
    public final void paint(Graphics g) {
        int arrowLeftX = -20;
        int arrowRightX = -20;
        int arrowY = -20;
        int topInset = 0;
        int bounceOffset = 0;
        short w = this.canvas.screenWidth;
        short h = this.canvas.screenHeight;
        int listHeight = h - this.headerHeight - this.bottomBarHeight - this.slideHeight - this.padding * 2;
        this.savedHeaderHeight = this.headerHeight;
        this.hitX = 0;
        this.hitY = 0;
        // Reset each frame so that drawTextRows can record the underline end nearest the cursor;
        // if no underline lies within two row pitches, hitX and hitY stay 0 and the marker is not
        // drawn.
        this.hitDistance = (this.rowExtra + this.rowHeight) * 2;
        // When the cursor is on row 0 and row 1 is a continuation, the cursor moves to row 1. On
        // the first paint, if row 0 is an image header, the cursor moves further through the
        // continuation rows, but not past visibleCount − 2 − topRows or the last row.
        if (this.cursor == 0 && this.rows.length > 1 && this.rows != null && this.rows[0].length > 0 && this.rows[0][0] == this.lineMarker && this.rows[1] != null && this.rows[1].length >= 2 && this.rows[1][0] == this.lineMarker && this.rows[1][1] == this.lineContinue) {
            ++this.cursor;
            if (this.firstRender) {
                int scanCursor;
                for (scanCursor = this.cursor; scanCursor > 0 && this.rows[scanCursor] != null && this.rows[scanCursor].length >= 2 && this.rows[scanCursor][0] == this.lineMarker && this.rows[scanCursor][1] == this.lineContinue; --scanCursor) {
                }
                if (this.rows[scanCursor][1] == this.imageTag) {
                    int scanLimit = this.visibleCount - 2 - this.topRows;
                    if (scanLimit > this.rows.length - 1) {
                        scanLimit = this.rows.length - 1;
                    }
                    while (this.rows[this.cursor] != null && this.rows[this.cursor].length >= 2 && this.rows[this.cursor][0] == this.lineMarker && this.rows[this.cursor][1] == this.lineContinue && this.cursor < scanLimit) {
                        ++this.cursor;
                    }
                }
            }
        }
        this.firstRender = false;
        // A cursor on the last row moves back one when both the last and the second-to-last rows
        // are continuations.
        if (this.rows != null && this.cursor == this.rows.length - 1 && this.rows[this.rows.length - 1] != null && this.rows[this.rows.length - 1].length >= 2 && this.rows[this.rows.length - 1][0] == this.lineMarker && this.rows[this.rows.length - 1][1] == this.lineContinue && (this.rows[this.rows.length - 2] != null && this.rows[this.rows.length - 2].length >= 2 && this.rows[this.rows.length - 2][0] == this.lineMarker && this.rows[this.rows.length - 2][1] == this.lineContinue)) {
            --this.cursor;
        }
        // scrollIndex steps back until it is below the cursor, and moves forward by at most one
        // row per frame when the cursor reaches the last visible row and more rows remain.
        while (this.cursor <= this.scrollIndex && this.scrollIndex > 0) {
            --this.scrollIndex;
        }
        if (this.cursor >= this.scrollIndex + this.visibleCount - 1 && this.scrollIndex < this.rows.length - this.visibleCount) {
            ++this.scrollIndex;
        }
        this.canvas.fillScreen(0, g, true);
        g.setClip(0, 0, w, h);
        short slack = this.topSlack;
        short visible = this.visibleCount;
        int totalRows = (short) this.rows.length;
        int scroll = this.scrollPixel;
        int lineStep = this.rowHeight;
        short extra = this.rowExtra;
        // The sub-view reuses the scroll bar and bounce code with its own line count, the font
        // line height, no row extra and no slack.
        if (this.inSubView) {
            slack = this.bottomSlack;
            visible = this.subVisibleRows;
            totalRows = this.subRows.length;
            scroll = this.subScroll;
            lineStep = this.textFont.lineHeight();
            extra = 0;
        }
        short panelWidth = this.canvas.getPanelHeight();
        if (totalRows > visible) {
            // overflow is the content height minus the list height. The thumb height comes from
            // half the screen height, scaled by the reciprocalTable entry for one eighth of the
            // row count (at least 1). A thumb computed as 3 is raised to 5; with h 320 one
            // computed as 100 is cut to 80. Scroll 100, track 200 and overflow 400 put the thumb
            // 50 pixels down.
            int overflow = totalRows * (lineStep + extra) + (this.inSubView ? 0 : slack) - listHeight;
            if (overflow != 0) {
                int rowTotal = this.inSubView ? this.subRows.length : this.rows.length;
                int thumbHeight = (h >> 1) * GameScreen.reciprocalTable[Math.min(GameScreen.reciprocalTable.length - 1, Math.max(rowTotal >> 3, 1))] >> 16;
                if (thumbHeight < 5) {
                    thumbHeight = 5;
                }
                if (thumbHeight > h >> 2) {
                    thumbHeight = h >> 2;
                }
                int trackHeight = h - this.bottomBarHeight - this.headerHeight - thumbHeight - this.slideHeight;
                short thumbTop = (short) (scroll * trackHeight / overflow);
                this.canvas.drawScrollBar(totalRows > visible, (short) (w - this.canvas.getPanelHeight()), (short) (this.headerHeight + this.slideHeight), (short) (trackHeight + thumbHeight), thumbTop, g, thumbHeight);
                // Setting panelWidth to 0 tells the bounce code below that the bar was drawn.
                panelWidth = 0;
            } else {
                this.scrollPixel = 0;
                this.scrollIndex = 0;
            }
        } else {
            this.scrollPixel = 0;
            this.scrollIndex = 0;
        }
        // elastic bounce of the list when it is shorter than the view or being released
        if (panelWidth != 0 || this.scrollOffset != 0) {
            // With the bar drawn (or a zero panel width), scrollOffset decays toward 0: first by
            // half, then by a quarter of what remains, then by one pixel, so 20 becomes 10, then
            // 8, then 7 in one frame.
            if (panelWidth == 0) {
                this.scrollOffset += Math.abs(this.scrollOffset >> 1) * (this.scrollOffset < 0 ? 1 : -1);
                this.scrollOffset += Math.abs(this.scrollOffset >> 2) * (this.scrollOffset < 0 ? 1 : -1);
                if (this.scrollOffset != 0) {
                    this.scrollOffset += 1 * (this.scrollOffset < 0 ? 1 : -1);
                }
            } else {
                // Otherwise scrollOffset eases toward −overshoot, where overshoot is the content
                // height minus the list height. An overshoot below minus half the list height is
                // clamped there, and half of the excess becomes topInset, which shifts the
                // sub-view text down.
                int overshoot = totalRows * (lineStep + extra) + (this.inSubView ? 0 : slack) - listHeight;
                if (overshoot < -Math.abs(listHeight >> 1)) {
                    topInset = Math.abs(-Math.abs(listHeight >> 1) - overshoot) >> 1;
                    overshoot = -Math.abs(listHeight >> 1);
                }
                this.scrollOffset += Math.abs(this.scrollOffset + overshoot >> 1) * (this.scrollOffset + overshoot < 0 ? 1 : -1);
                this.scrollOffset += Math.abs(this.scrollOffset + overshoot >> 2) * (this.scrollOffset + overshoot < 0 ? 1 : -1);
                if (this.scrollOffset < -overshoot) {
                    this.scrollOffset += 1 * (this.scrollOffset + overshoot < 0 ? 1 : -1);
                }
            }
        }
        g.setColor(16777215);
        g.setClip(0, 0, w, h);
        // The title, plus a position count in a non-folder sub-view, is centred on a sprite band;
        // the count leaves out rows starting with lineMarker. Example: 10 rows with 2 such rows,
        // one of them before cursor 5, show " 5/8".
        if (this.canvas.menuLevel > 0) {
            int itemTotal = this.rows.length;
            int cursorPosition = this.cursor + 1;
            for (int idx = 0; idx < this.rows.length; ++idx) {
                if (this.rows[idx] != null && this.rows[idx][0] == this.lineMarker) {
                    --itemTotal;
                    if (idx < this.cursor) {
                        --cursorPosition;
                    }
                }
            }
            String countText = new StringBuffer().append(" ").append(cursorPosition).append("/").append(itemTotal).toString();
            if (this.folderMode || !this.inSubView) {
                countText = "";
            }
            String visibleHeader = this.title;
            if (this.title == null) {
                this.title = "";
            }
            if (this.inSubView) {
                visibleHeader = this.canvas.formatText(this.title, true, 0);
            }
            this.titleFont.stringWidth(new StringBuffer().append(visibleHeader).append(countText).toString());
            this.itemIcon.getWidth();
            this.titleFont.stringWidth("  ");
            int centerX = (w >> 1) - (this.titleFont.stringWidth(new StringBuffer().append(visibleHeader).append(countText).toString()) >> 1);
            int labelCenterY = this.slideHeight + (this.canvas.images[14].getHeight() >> 1);
            this.canvas.drawSprites(g, 51, centerX - this.padding - this.canvas.textMargin, this.textFont.stringWidth(new StringBuffer().append(visibleHeader).append(countText).append(countText != null && countText.length() > 0 ? " " : "").toString()) + this.padding * 2 + this.canvas.textMargin * 2, labelCenterY, 0, this.canvas.tileTable, this.canvas.images, 0, 0, w, h);
            g.setClip(0, 0, w, h);
            TextFont headerFont = this.textFont;
            headerFont.drawText(g, new StringBuffer().append(visibleHeader).append(countText).toString(), centerX, labelCenterY - (this.textFont.lineHeight() >> 1), Graphics.TOP | Graphics.LEFT);
            if (countText != "") {
                arrowLeftX = centerX + headerFont.stringWidth(new StringBuffer().append(visibleHeader).append(" ").toString());
                arrowRightX = centerX + headerFont.stringWidth(new StringBuffer().append(visibleHeader).append(countText).toString()) - headerFont.trailingSpace;
                arrowY = labelCenterY;
            }
            // Arrow positions are set only when a count is shown; the sub-view draws triangles on
            // both sides of the count, moved out by blinkTick pixels, which cycles from 0 to
            // padding.
            if (arrowLeftX > 0 && arrowRightX > 0 && arrowY > 0 && this.inSubView) {
                int triSize = (this.textFont.lineHeight() >> 1) - (this.textFont.lineHeight() >> 2);
                ++this.blinkTick;
                if (this.blinkTick > this.padding) {
                    this.blinkTick = 0;
                }
                int leftX = arrowLeftX - this.blinkTick;
                int rightX = arrowRightX + this.blinkTick;
                --leftX;
                ++rightX;
                g.setClip(0, 0, w, h);
                g.setColor(56754);
                g.fillTriangle(leftX, arrowY - triSize, leftX, arrowY + triSize, leftX - triSize, arrowY);
                g.fillTriangle(rightX, arrowY - triSize, rightX, arrowY + triSize, rightX + triSize, arrowY);
            }
        }
        // While the strip under the header has height, corner images named by the last row of the
        // tile table are drawn at its bottom edge.
        if (this.slideHeight > 0) {
            short leftCorner = this.canvas.tileTable[this.canvas.tileTable.length - 1][45];
            if (this.canvas.images[leftCorner] != null) {
                this.resources.drawAligned(g, this.canvas.images[leftCorner], 0, this.slideHeight, 7, true);
            }
            short rightCorner = this.canvas.tileTable[this.canvas.tileTable.length - 1][46];
            if (this.canvas.images[rightCorner] != null) {
                this.resources.drawAligned(g, this.canvas.images[rightCorner], w, this.slideHeight - this.gap, 9, true);
            }
        }
        g.setClip(0, 0, w, h);
        // At the top level, the image whose number is the cursor row's rowIndices entry is drawn
        // at x 0 and y h.
        if (this.canvas.menuLevel <= 0) {
            short imgId = this.rowIndices[this.cursor];
            if (imgId < this.canvas.images.length && this.canvas.images[imgId] != null) {
                this.resources.drawAligned(g, this.canvas.images[imgId], 0, h, 7, true);
            }
        }
        // The left soft key is offered only when the canvas can advance and the cursor is not on a
        // block that cannot be opened. The block header is found by walking back over two-byte
        // rows; blocks not tagged 's' or 't', or with byte 2 equal to '0' or '1', turn the key
        // off.
        boolean useAction = this.canvas.canAdvance();
        if (this.rows[this.cursor] != null && this.rows[this.cursor][0] == this.lineMarker) {
            int scanPos;
            for (scanPos = this.cursor; this.rows[scanPos].length == 2; --scanPos) {
            }
            if (this.rows[scanPos][1] != this.sizeTag && this.rows[scanPos][1] != this.textTag || this.rows[scanPos][2] == this.codeZero || this.rows[scanPos][2] == this.codeOne) {
                useAction = false;
            }
        }
        if (this.canvas.hasSpecialItem || this.special) {
            int bannerHeight = this.canvas.images[14].getHeight();
            int footerWidth = this.textFont.stringWidth(this.footerText);
            this.canvas.drawSprites(g, 51, (w >> 1) - (footerWidth >> 1) - (bannerHeight >> 1), footerWidth + bannerHeight, h - bannerHeight + (bannerHeight >> 1), 0, this.canvas.tileTable, this.canvas.images, 0, 0, w, h);
            g.setClip(0, 0, w, h);
            this.textFont.drawText(g, this.footerText, (w >> 1) - (footerWidth >> 1), h - bannerHeight + (bannerHeight >> 1) - (this.textFont.lineHeight() >> 1), Graphics.TOP | Graphics.LEFT);
        }
        // Hint labels come from string table row 1: columns 6 and 1 by default, column 4 on the
        // right at the top level, column 3 on the left in the sub-view, and column 5 on the left
        // for blocks that cannot be opened, which also sets rightHoldTimer to 2.
        byte[] leftHintBytes = this.canvas.decodeBytes(this.canvas.stringTable[1][6]);
        byte[] rightHintBytes = this.canvas.decodeBytes(this.canvas.stringTable[1][1]);
        if (this.canvas.menuLevel <= 0) {
            rightHintBytes = this.canvas.decodeBytes(this.canvas.stringTable[1][4]);
        }
        if (this.inSubView) {
            leftHintBytes = this.canvas.decodeBytes(this.canvas.stringTable[1][3]);
        } else if (this.rows[this.cursor] != null && this.rows[this.cursor][0] == this.lineMarker) {
            int scanPos;
            for (scanPos = this.cursor; this.rows[scanPos].length == 2; --scanPos) {
            }
            if (this.rows[scanPos][1] != this.sizeTag && this.rows[scanPos][1] != this.textTag || this.rows[scanPos][2] == this.codeZero || this.rows[scanPos][2] == this.codeOne) {
                leftHintBytes = this.canvas.decodeBytes(this.canvas.stringTable[1][5]);
                this.canvas.rightHoldTimer = 2;
            }
        }
        byte[] hintLabel = this.canvas.remapTextBytes(leftHintBytes);
        // Hint bands are images 16 and 17, or the images two numbers higher while a hold timer
        // runs. They are shifted outward by hintOffset, the part of the band not needed for the
        // wider label plus padding, but not below 0.
        int bandCellWidth = Math.min(this.canvas.images[16].getWidth(), this.canvas.images[17].getWidth());
        int bandInner = bandCellWidth - (this.canvas.images[16].getHeight() >> 1);
        int hintOffset = bandInner - (Math.max(this.textFont.byteWidth(hintLabel), this.textFont.byteWidth(rightHintBytes)) + this.padding);
        if (hintOffset < 0) {
            hintOffset = 0;
        }
        int hintRenderWidth = Math.max(this.textFont.byteWidth(hintLabel), this.textFont.byteWidth(rightHintBytes)) + 2 * this.padding;
        int leftBandHeight = this.canvas.images[16].getHeight();
        if (useAction) {
            this.resources.drawAligned(g, this.canvas.images[16 + (this.canvas.leftHoldTimer <= 0 && this.canvas.lastHoldTimer <= 0 ? 0 : 2)], -hintOffset, h, 7, true);
        }
        this.resources.drawAligned(g, this.canvas.images[17 + (this.canvas.upHoldTimer > 0 ? 2 : 0)], w + hintOffset, h, 9, true);
        g.setClip(0, 0, w, h);
        if (useAction) {
            TextFont leftFont = this.textFont;
            int leftHintX = (hintRenderWidth - this.padding >> 1) - (this.textFont.byteWidth(hintLabel) >> 1);
            int leftHintY = h - (this.textFont.lineHeight() >> 1) - (leftBandHeight >> 1);
            leftFont.drawBytes(g, hintLabel, leftHintX, leftHintY, Graphics.TOP | Graphics.LEFT);
        }
        TextFont rightFont = this.textFont;
        int rightHintX = w - (hintRenderWidth - this.padding >> 1) - (this.textFont.byteWidth(rightHintBytes) >> 1) - this.textFont.trailingSpace;
        int rightHintY = h - (this.textFont.lineHeight() >> 1) - (leftBandHeight >> 1);
        rightFont.drawBytes(g, rightHintBytes, rightHintX, rightHintY, Graphics.TOP | Graphics.LEFT);
        // From here headerHeight includes the strip, and the strip animates. Shrinking halves it,
        // then steps by 1 once it is 2 or less. Growing adds half the remaining gap, then 1: with
        // target 12 it goes 0, 7, 10, 12.
        this.headerHeight += this.slideHeight;
        if (!this.canvas.showHeader) {
            if (this.slideHeight > 0 && this.canvas.menuLevel > 0) {
                if (this.slideHeight > 2) {
                    this.slideHeight -= this.slideHeight >> 1;
                } else {
                    --this.slideHeight;
                }
            }
        } else {
            if (this.slideHeight < this.slideTarget) {
                this.slideHeight += this.slideTarget - this.slideHeight >> 1;
            }
            if (this.slideHeight < this.slideTarget) {
                ++this.slideHeight;
            }
        }
        if (this.slideHeight < 0) {
            this.slideHeight = 0;
        }
        // Below the top level, half of the bounce offset shifts everything drawn under the header.
        if (this.canvas.menuLevel > 0) {
            bounceOffset = this.scrollOffset >> 1;
        }
        if (this.inSubView) {
            this.headerHeight += bounceOffset;
            // Velocity decays by one before it is applied, so a single press that adds 3 moves the
            // text 2 and then 1 pixel; scrolling stops and velocity is zeroed at 0 or at
            // subScrollMax.
            if (this.subScrollVel > 0) {
                --this.subScrollVel;
            }
            if (this.subScrollVel > 0) {
                this.subScroll += this.subScrollVel;
                if (this.subScroll > this.subScrollMax) {
                    this.subScrollVel = 0;
                    this.subScroll = this.subScrollMax;
                }
            } else {
                if (this.subScrollVel < 0) {
                    ++this.subScrollVel;
                }
                if (this.subScrollVel < 0) {
                    this.subScroll += this.subScrollVel;
                    if (this.subScroll < 0) {
                        this.subScrollVel = 0;
                        this.subScroll = 0;
                    }
                }
            }
            // With alpha support, a backdrop rectangle is drawn under the sub-view text, starting
            // 5 pixels from the left edge when the margin is larger and ending 5 pixels from the
            // right edge.
            if (GameScreen.supportsAlpha()) {
                g.setClip(0, 0, this.canvas.screenWidth, this.canvas.screenHeight);
                int gradLeft = this.leftMargin + this.padding;
                int gradWidth = w - this.leftMargin - this.rightMargin - this.padding * 2 + 1;
                if (gradLeft > 5) {
                    gradWidth += gradLeft - 5;
                    gradLeft = 5;
                }
                int gradRight = gradWidth + (this.canvas.screenWidth - gradWidth - gradLeft - 5);
                GameScreen.drawGradientRect(g, gradLeft, this.headerHeight + this.padding - (this.canvas.layoutClass == 2 ? 2 : 0) - (this.canvas.layoutClass == 3 ? 3 : 0), gradRight, h - this.headerHeight - this.bottomBarHeight - this.padding * 2 - (this.scrollOffset >> 1) + (this.scrollOffset > 0 ? this.textFont.lineGap : 0) + (this.canvas.layoutClass == 2 ? 4 : 0) + (this.canvas.layoutClass == 3 ? 5 : 0), 0, 128);
            }
            g.setClip(0, this.headerHeight + this.padding + 1 - (this.canvas.layoutClass == 2 ? 2 : 0) - (this.canvas.layoutClass == 3 ? 3 : 0), w, h - this.headerHeight - this.bottomBarHeight - this.padding * 2 - (this.scrollOffset >> 1) + (this.scrollOffset > 0 ? this.textFont.lineGap : 0) - 1 + (this.canvas.layoutClass == 2 ? 3 : 0) + (this.canvas.layoutClass == 1 ? 1 : 0) + (this.canvas.layoutClass == 3 ? 4 : 0));
            // A sub-view whose first line is an image header draws that image; otherwise the
            // wrapped lines are drawn with the codes chosen by buildSubView, moved up by
            // subScroll.
            if (this.subRows[0] != null && this.subRows[0][0] == this.lineMarker) {
                if (this.subRows[0].length > 6 && this.subRows[0][0] == this.lineMarker && this.subRows[0][6] == this.lineContinue && this.subRows[0][1] == this.imageTag) {
                    int blockIndex = (this.subRows[0][4] - 16) * 10 + (this.subRows[0][5] - 16);
                    g.setClip(this.leftMargin + this.padding, this.headerHeight + this.padding, w - this.leftMargin - this.rightMargin - this.padding * 2 + bounceOffset, h - this.headerHeight - this.bottomBarHeight - this.padding * 2 - this.scrollOffset);
                    TextFormatter.byteToChar(this.subRows[0][2]);
                    this.drawImageRow(g, TextFormatter.byteToChar(this.subRows[0][3]), blockIndex, this.headerHeight + this.padding - this.subScroll + topInset, 0);
                }
            } else {
                this.drawTextRows(g, this.subCodeA, this.subCodeB, this.subRows, this.headerHeight + this.padding - this.subScroll + topInset, 0, -1);
            }
            this.headerHeight = this.savedHeaderHeight;
            return;
        }
        if (!this.canvas.extraFlag) {
            // Eases scrollPixel toward scrollIndex × pitch according to the size of the gap. More
            // than half the screen jumps to a quarter screen away; more than (topRows + 1) rows
            // removes half; more than 4 pixels removes a quarter; otherwise it moves 1 pixel.
            // Example: pitch 20, topRows 0 and a gap of 30 remove 15.
            short delta = (short) (this.scrollPixel - this.scrollIndex * (this.rowHeight + this.rowExtra));
            int move = Math.abs(delta);
            if (move > h >> 1) {
                move = 4;
            } else if (move > (this.rowHeight + this.rowExtra) * (this.topRows + 1)) {
                move = 1;
            } else if (move > 4) {
                move = 2;
            } else if (move > 0) {
                move = 3;
            }
            if (move == 5) {
                this.scrollPixel -= Math.abs(delta) * (delta < 0 ? -1 : 1);
            }
            if (move == 4) {
                this.scrollPixel -= (Math.abs(delta) - (h >> 2)) * (delta < 0 ? -1 : 1);
            }
            if (move == 1) {
                this.scrollPixel -= (Math.abs(delta) >> 1) * (delta < 0 ? -1 : 1);
            }
            if (move == 2) {
                this.scrollPixel -= (Math.abs(delta) >> 2) * (delta < 0 ? -1 : 1);
            }
            if (move == 3) {
                this.scrollPixel -= 1 * (delta < 0 ? -1 : 1);
            }
        }
        // A leftover of exactly one pixel snaps to 0.
        if (this.scrollPixel == 1) {
            this.scrollPixel = 0;
        }
        // Drawing starts one row above the row at scrollPixel and walks further back over
        // continuation rows to their header, so a block partly scrolled off the top is still drawn
        // from its start.
        int startRow = this.scrollPixel * GameScreen.reciprocalTable[this.rowHeight + this.rowExtra] >> 16;
        while (--startRow > 0 && this.rows[startRow] != null && this.rows[startRow].length >= 2 && this.rows[startRow][0] == this.lineMarker && this.rows[startRow][1] == this.lineContinue) {
        }
        if (startRow < 0) {
            startRow = 0;
        }
        this.headerHeight += bounceOffset;
        g.setClip(0, 0, this.canvas.screenWidth, this.canvas.screenHeight);
        // With alpha support, the list area is passed to canvas.onTouch, and the backdrop is drawn
        // there when the canvas asks for it; the area starts 5 pixels from the left edge when the
        // margin is larger and ends 5 pixels from the right edge.
        if (GameScreen.supportsAlpha()) {
            int inset = this.canvas.menuLevel <= 0 ? this.rightInset : 0;
            int areaRight = w - this.leftMargin - this.rightMargin - this.padding * 3 - this.itemIcon.getWidth() + this.labelOffset - this.rightInset + inset + this.leftMargin + this.padding * 2 + this.itemIcon.getWidth();
            int areaLeft = this.leftMargin + this.padding + this.indentOffset;
            int areaTop = this.headerHeight + this.padding - (this.canvas.layoutClass == 2 ? 1 : 0) - (this.canvas.layoutClass == 3 ? 1 : 0);
            int areaWidth = areaRight - (this.leftMargin + this.padding + this.indentOffset);
            int areaHeight = h - this.headerHeight - this.bottomBarHeight - this.padding * 2 - (this.scrollOffset >> 1) + (this.canvas.layoutClass == 2 ? 1 : 0) + (this.canvas.layoutClass == 3 ? 1 : 0);
            int touchLeft = areaLeft;
            int touchWidth = areaWidth;
            if (touchLeft > 5) {
                touchWidth += touchLeft - 5;
                touchLeft = 5;
            }
            int touchRight = touchWidth + (this.canvas.screenWidth - touchWidth - touchLeft - 5);
            this.canvas.onTouch(touchLeft, areaTop, touchRight, areaHeight);
            if (this.canvas.bgNeedsRedraw) {
                GameScreen.drawGradientRect(g, touchLeft, areaTop, touchRight, areaHeight, 0, 128);
            }
        }
        // Rows are drawn from the top down, and the loop stops once a row starts below the bottom
        // bar.
        for (int row = startRow; row < this.rowCount; ++row) {
            byte[] rowTextBytes = this.rows[row];
            // short option keys are replaced by their current on/off labels
            if (this.canvas.screenMode <= 0 && rowTextBytes != null && rowTextBytes.length >= 2 && rowTextBytes[0] == this.codeThree && rowTextBytes.length <= 3) {
                if (rowTextBytes[1] == this.codeOne) {
                    rowTextBytes = this.canvas.picturesEnabled ? this.canvas.stringTable[7][1] : this.canvas.stringTable[7][0];
                }
                if (rowTextBytes[1] == this.codeFive) {
                    rowTextBytes = this.canvas.hyphenationEnabled ? this.canvas.stringTable[14][1] : this.canvas.stringTable[14][0];
                }
                if (rowTextBytes[1] == this.codeSix) {
                    rowTextBytes = this.canvas.animationEnabled ? this.canvas.stringTable[13][1] : this.canvas.stringTable[13][0];
                }
                if (rowTextBytes[1] == this.codeTwo) {
                    rowTextBytes = this.canvas.stringTable[4][0];
                }
                if (rowTextBytes[1] == this.codeThree) {
                    rowTextBytes = this.canvas.stringTable[4][1];
                }
                if (rowTextBytes[1] == this.codeFour) {
                    rowTextBytes = this.canvas.stringTable[4][2];
                }
            }
            if (rowTextBytes[0] == this.lineMarker) {
                // A block header draws its whole block. Its height and top offset come from the
                // 't', 's' or 'i' tables by block number, and it is drawn when its bottom edge
                // reaches scrollPixel. Continuation rows only take up space.
                if (rowTextBytes.length > 6 && rowTextBytes[0] == this.lineMarker && rowTextBytes[6] == this.lineContinue) {
                    int blockIndex = (rowTextBytes[4] - 16) * 10 + (rowTextBytes[5] - 16);
                    short blockOffset = 0;
                    int blockHeight = 0;
                    if (rowTextBytes[1] == this.textTag) {
                        blockOffset = this.rowPadding[blockIndex];
                        blockHeight = this.rowSpan[blockIndex] * (this.rowHeight + this.rowExtra);
                    } else if (rowTextBytes[1] == this.sizeTag) {
                        blockOffset = this.lineOffsets[blockIndex];
                        blockHeight = this.lineSpans[blockIndex] * (this.rowHeight + this.rowExtra);
                    } else if (rowTextBytes[1] == this.imageTag) {
                        blockOffset = this.iconOffsets[blockIndex];
                        blockHeight = this.iconHeights[blockIndex] * (this.rowHeight + this.rowExtra);
                    }
                    if (row * (this.rowHeight + this.rowExtra) + blockHeight + blockOffset >= this.scrollPixel) {
                        if (rowTextBytes[1] == this.sizeTag) {
                            g.setClip(this.leftMargin, this.headerHeight + this.padding * 2 - (this.canvas.layoutClass == 2 ? 2 : 0) - (this.canvas.layoutClass == 3 ? 3 : 0), w - this.leftMargin - 5, h - this.headerHeight - this.bottomBarHeight - this.padding * 3 - (this.scrollOffset >> 1) + (this.canvas.layoutClass == 2 ? 2 : 0) + (this.canvas.layoutClass == 3 ? 3 : 0));
                            this.drawTextRows(g, TextFormatter.byteToChar(rowTextBytes[2]), TextFormatter.byteToChar(rowTextBytes[3]), this.textRows[blockIndex], this.headerHeight + row * (this.rowHeight + this.rowExtra) + this.rowExtra - this.scrollPixel, blockOffset, row);
                        } else if (rowTextBytes[1] == this.imageTag) {
                            g.setClip(this.leftMargin + this.padding + this.indentOffset, this.headerHeight + this.padding * 2 - (this.canvas.layoutClass == 2 ? 2 : 0) - (this.canvas.layoutClass == 3 ? 3 : 0), w - this.leftMargin - this.rightMargin - this.padding * 2, h - this.headerHeight - this.bottomBarHeight - this.padding * 3 - (this.scrollOffset >> 1) + (this.canvas.layoutClass == 2 ? 2 : 0) + (this.canvas.layoutClass == 3 ? 3 : 0));
                            TextFormatter.byteToChar(rowTextBytes[2]);
                            this.drawImageRow(g, TextFormatter.byteToChar(rowTextBytes[3]), blockIndex, this.headerHeight + row * (this.rowHeight + this.rowExtra) + this.rowExtra - this.scrollPixel, blockOffset);
                        }
                    }
                }
                if (this.headerHeight + row * (this.rowHeight + this.rowExtra) + this.rowExtra - this.scrollPixel > h - this.bottomBarHeight) {
                    break;
                }
            } else if ((row + 1) * (this.rowHeight + this.rowExtra) >= this.scrollPixel) {
                // horizontal marquee of the selected row when its text is wider than the view
                if (this.cursor == row) {
                    // The marquee advances only while no key action is set. After 5 waiting
                    // frames, velocity rises by 1 per frame up to maxVelocity. At the right end
                    // (text width minus textWidthLimit, so 300 − 200 gives 100) it stops, and
                    // after 15 more frames there scrollDirection turns to −1; textScroll is
                    // clamped at 0.
                    if (this.canvas.lastKeyAction == 0) {
                        if (this.holdCount < 5) {
                            ++this.holdCount;
                        } else {
                            ++this.textVelocity;
                            if (this.textVelocity > 0 && this.textVelocity > this.maxVelocity) {
                                this.textVelocity = this.maxVelocity;
                            }
                            if (this.textVelocity < 0 && this.textVelocity < -this.maxVelocity) {
                                this.textVelocity = (short) -this.maxVelocity;
                            }
                            this.textScroll += this.textVelocity * this.scrollDirection;
                            if (this.scrollDirection < 0 && this.scrollDirection > -10) {
                                --this.scrollDirection;
                            }
                            if (this.textScroll > this.textFont.byteWidth(rowTextBytes) - this.textWidthLimit) {
                                this.textScroll = (short) (this.textFont.byteWidth(rowTextBytes) - this.textWidthLimit);
                                this.textVelocity = 0;
                                if (this.bounceCount < 15) {
                                    ++this.bounceCount;
                                } else {
                                    this.scrollDirection = -1;
                                }
                            }
                            if (this.textScroll < 0) {
                                this.textScroll = 0;
                            }
                        }
                    } else if (this.textVelocity != 0) {
                        // After a key action the marquee coasts: velocity is applied and, while a
                        // key action is still set, moves 2 toward 0 each frame; reaching either
                        // end stops it.
                        this.holdCount = 5;
                        this.textScroll += this.textVelocity;
                        if (this.canvas.lastKeyAction != 0) {
                            if (this.textVelocity < 0) {
                                this.textVelocity += 2;
                                if (this.textVelocity > 0) {
                                    this.textVelocity = 0;
                                }
                            } else {
                                this.textVelocity -= 2;
                                if (this.textVelocity < 0) {
                                    this.textVelocity = 0;
                                }
                            }
                        }
                        if (this.textScroll > this.textFont.byteWidth(rowTextBytes) - this.textWidthLimit) {
                            this.textScroll = (short) (this.textFont.byteWidth(rowTextBytes) - this.textWidthLimit);
                            this.textVelocity = 0;
                        }
                        if (this.textScroll < 0) {
                            this.textScroll = 0;
                            this.textVelocity = 0;
                        }
                        if (this.textScroll < 0) {
                            this.textScroll = 0;
                        }
                    }
                }
                // Row text is centred vertically in its row and moved up by the eased scroll.
                int textY = this.headerHeight + row * (this.rowHeight + this.rowExtra) + this.rowExtra + (this.rowHeight >> 1) - (this.textFont.lineHeight() >> 1) - this.scrollPixel;
                int inset = this.canvas.menuLevel <= 0 ? this.rightInset : 0;
                this.drawRowIcon(g, row);
                g.setClip(inset + this.leftMargin + this.padding * 2 + this.itemIcon.getWidth() + this.labelOffset, this.headerHeight + this.padding, w - this.leftMargin - this.rightMargin - this.padding * 3 - this.itemIcon.getWidth() - this.labelOffset, h - this.headerHeight - this.bottomBarHeight - this.padding * 2 - (this.scrollOffset >> 1) - 1);
                int skipWidth = 0;
                short textIdx = 0;
                // Only part of a long cursor row is drawn. Whole chunks of charsStep bytes are
                // skipped while the skipped width plus maxLineWidth stays below textScroll, then
                // single bytes up to textScroll, then two bytes are taken back so a partly visible
                // glyph is still drawn. skipWidth is the width left skipped, and it offsets the
                // drawing so the text stays where textScroll puts it.
                if (this.cursor == row) {
                    int consumed = 0;
                    int pixels;
                    int chunkWidth;
                    for (pixels = 0; pixels + this.maxLineWidth < this.textScroll; pixels += chunkWidth) {
                        chunkWidth = this.resources.measureRange(rowTextBytes, textIdx, this.charsStep + textIdx);
                        textIdx += this.charsStep;
                        consumed += chunkWidth;
                    }
                    for (; pixels < (this.cursor == row ? this.textScroll : 0); pixels += this.resources.translateByte(rowTextBytes[textIdx])) {
                        consumed += this.resources.translateByte(rowTextBytes[textIdx]);
                        ++textIdx;
                    }
                    for (int guard = 0; guard < 2 && textIdx > 0; ++guard) {
                        --textIdx;
                        consumed -= this.resources.translateByte(rowTextBytes[textIdx]);
                    }
                    skipWidth = consumed;
                }
                int visibleChars = Math.min(this.maxRowChars, rowTextBytes.length - textIdx);
                int centerShift = 0;
                // At the top level, rows are centred in the space left after the right inset; a
                // row wider than that space gets no shift.
                if (inset > 0) {
                    int freeSpace = this.canvas.screenWidth - this.leftMargin - this.rightMargin - this.itemIcon.getWidth() - this.labelOffset - this.padding * 4 - inset - this.textFont.byteWidth(rowTextBytes);
                    if (freeSpace > 0) {
                        centerShift = freeSpace >> 1;
                    } else {
                        centerShift = 0;
                    }
                }
                // The cursor row gets a highlight sprite behind its label, clipped to the list
                // area.
                if (this.cursor == row) {
                    int highlightX = inset + this.leftMargin + this.padding * 2 + this.itemIcon.getWidth();
                    int highlightWidth = w - this.leftMargin - this.rightMargin - this.padding * 3 - this.itemIcon.getWidth() + this.labelOffset - this.rightInset;
                    int highlightY = textY + (this.textFont.lineHeight() >> 1);
                    this.canvas.drawSprites(g, 51, highlightX, highlightWidth, highlightY + (this.textFont.lineGap >> 1), 0, this.canvas.tileTable, this.canvas.images, 0, this.headerHeight + this.padding - (this.canvas.layoutClass == 2 ? 1 : 0) - (this.canvas.layoutClass == 3 ? 2 : 0), w, h - this.headerHeight - this.bottomBarHeight - this.padding * 2 + (this.canvas.layoutClass == 2 ? 1 : 0) + (this.canvas.layoutClass == 3 ? 2 : 0));
                }
                g.setClip(inset + this.leftMargin + this.padding * 2 + this.itemIcon.getWidth() + this.labelOffset, this.headerHeight + this.padding - (this.canvas.layoutClass == 2 ? 1 : 0), w - this.leftMargin - this.rightMargin - this.padding * 3 - this.itemIcon.getWidth() - this.labelOffset, h - this.headerHeight - this.bottomBarHeight - this.padding * 2 - (this.scrollOffset >> 1) - 1 + (this.canvas.layoutClass == 2 ? 1 : 0));
                // The cursor row is drawn in the title font as raw bytes, at most maxRowChars of
                // them from the skip point; other rows use the text font after canvas.formatBytes
                // fits them to the label width.
                TextFont rowFont = this.cursor == row ? this.titleFont : this.textFont;
                if (this.cursor == row) {
                    byte[] drawBytes = new byte[visibleChars];
                    System.arraycopy(rowTextBytes, textIdx, drawBytes, 0, Math.min(visibleChars, rowTextBytes.length - textIdx));
                    rowFont.drawBytes(g, drawBytes, inset + centerShift + this.leftMargin + this.padding * 2 + this.itemIcon.getWidth() + this.labelOffset - (this.cursor == row ? this.textScroll - skipWidth : 0), textY + (rowFont.lineGap >> 1) - (rowFont.lineGap >> 2), Graphics.TOP | Graphics.LEFT);
                } else {
                    rowFont.drawBytes(g, this.canvas.formatBytes(rowTextBytes, false, w - this.leftMargin - this.rightMargin - this.padding * 3 - (this.itemIcon == null ? 0 : this.itemIcon.getWidth()) - this.labelOffset, false), inset + centerShift + this.leftMargin + this.padding * 2 + this.itemIcon.getWidth() + this.labelOffset - (this.cursor == row ? this.textScroll - skipWidth : 0), textY + (rowFont.lineGap >> 1) - (rowFont.lineGap >> 2), Graphics.TOP | Graphics.LEFT);
                }
                if (textY > this.canvas.screenHeight - this.bottomBarHeight) {
                    break;
                }
            }
        }
        // Marker image 20 is drawn at the underline end recorded by drawTextRows, kept left of the
        // right margin and the tile width.
        if (this.canvas.images[20] != null && this.canvas.screenMode <= 0 && (this.hitX != 0 || this.hitY != 0)) {
            int slideLimit = w - (this.rightMargin + this.padding + this.canvas.tileTable[2][37]);
            if (this.hitX > slideLimit) {
                this.hitX = slideLimit;
            }
            this.resources.drawAligned(g, this.canvas.images[20], this.hitX, this.hitY, 0, true);
        }
        this.headerHeight = this.savedHeaderHeight;
    }

    /**
     * Draws image imgIndex centred horizontally at y + topPadding when codeCenter is '5'; any
     * other code draws nothing.
     */
    private final void drawImageRow(Graphics g, char codeCenter, int imgIndex, int y, int topPadding) {
        switch (codeCenter) {
            case '5':
                g.drawImage(this.iconImages[imgIndex], (this.canvas.screenWidth >> 1) - (this.iconImages[imgIndex].getWidth() >> 1), y + topPadding, Graphics.TOP | Graphics.LEFT);
                break;
            default:
                break;
        }
    }

    /**
     * Draws the wrapped lines of one block, starting at y. code1 picks the background band ('4',
     * '5') and the underline style; code2 picks left ('4') or centred ('5') placement, and other
     * values draw no text. absRow is the block's header row, or −1 in the sub-view, where no
     * selection test is made. Lines above the header area are skipped, and drawing stops after the
     * first line below the bottom bar.
     */
    private final void drawTextRows(Graphics g, char code1, char code2, byte[][] lines, int y, int topPadding, int absRow) {
        if (this.rowExtra == 0) {
            int lineGap = this.textFont.lineGap;
            y += lineGap >> 1;
        }
        boolean underlineSelected = false;
        boolean selected = false;
        // the block counts as selected when the cursor sits on its header or one of its continuation rows
        if (absRow >= 0 && absRow <= this.cursor) {
            // Example: a header at row 4 with continuations at 5 and 6 and the cursor at 6: the
            // loop steps from 4 to 5 to 6 and marks the block selected.
            do {
                if (absRow == this.cursor) {
                    if (code1 == '2' || code1 == '3' || code1 == '5') {
                        underlineSelected = true;
                    }
                    selected = true;
                    break;
                }
                ++absRow;
            } while (absRow < this.rows.length && this.rows[absRow] != null && this.rows[absRow].length >= 2 && this.rows[absRow][0] == this.lineMarker && this.rows[absRow][1] == this.lineContinue);
        }
        TextFont font = this.textFont;
        // Modes '5' and '4' get a band behind the block, stronger when the block is selected; in
        // screenMode ≥ 1 the first line gets its own band, and the main band starts below it.
        if (code1 == '5' || code1 == '4') {
            int bandTop = 0;
            int halfGap = font.lineGap >> 1;
            if (this.canvas.screenMode >= 1) {
                int lineHeight = font.lineHeight();
                int gapStep = font.lineGap;
                if (gapStep <= 0) {
                    gapStep = 1;
                }
                GameScreen.drawGradientRect(g, this.leftMargin + this.padding + this.indentOffset, y + topPadding + halfGap, this.canvas.screenWidth - (this.leftMargin + this.indentOffset) - this.rightMargin, lineHeight - (font.lineGap - halfGap) + (font.lineGap == 1 ? 1 : 0), 153730, 120);
                bandTop = lineHeight + (gapStep + (font.lineGap == 3 ? -1 : 0));
            }
            GameScreen.drawGradientRect(g, this.leftMargin + this.padding + this.indentOffset, y + topPadding + bandTop, this.canvas.screenWidth - (this.leftMargin + this.indentOffset) - this.rightMargin, lines.length * font.lineHeight() - bandTop + font.lineGap, selected ? 29611 : 153730, 120 + (selected ? 45 : 0));
        }
        switch (code2) {
            case '4':
                for (int rowIdx = 0; rowIdx < lines.length; ++rowIdx) {
                    int rowY = y + topPadding + rowIdx * font.lineHeight() + (font.lineGap >> 1);
                    if (rowY > this.headerHeight + this.padding - font.lineHeight()) {
                        font.drawBytes(g, lines[rowIdx], 1 + this.leftMargin + this.padding + this.indentOffset, rowY, Graphics.TOP | Graphics.LEFT);
                        if (code1 == '1') {
                            g.setColor(44455);
                        } else {
                            g.setColor(44455);
                            if (underlineSelected) {
                                g.setColor(56346);
                            }
                        }
                        // Lines are underlined for code1 '1', '3' and '5', and the colour changes
                        // for selected '2', '3' and '5' blocks. The underline end nearest the
                        // cursor row's centre is kept as the marker position, except for code1 '0'
                        // and '1' or when the cursor is on a plain row.
                        if (code1 == '1' || code1 == '3' || code1 == '5') {
                            g.drawLine(this.leftMargin + this.padding + this.indentOffset, rowY + font.lineHeight() - 1 - (font.lineGap >> 1), this.leftMargin + this.padding + font.byteWidth(lines[rowIdx]) + this.indentOffset, rowY + font.lineHeight() - 1 - (font.lineGap >> 1));
                        }
                        int hitOffset;
                        if (this.rows[this.cursor][0] == this.lineMarker && code1 != '0' && code1 != '1' && Math.abs(hitOffset = rowY + font.lineHeight() - 1 - (this.headerHeight + this.cursor * (this.rowHeight + this.rowExtra) + this.rowExtra + (this.rowHeight >> 1) - this.scrollPixel)) < this.hitDistance) {
                            this.hitDistance = Math.abs(hitOffset);
                            this.hitX = this.leftMargin + this.padding + font.byteWidth(lines[rowIdx]);
                            this.hitY = rowY + font.lineHeight() - 1;
                        }
                    }
                    if (rowY > this.canvas.screenHeight - this.bottomBarHeight - this.padding) {
                        return;
                    }
                }
                return;
            case '5':
                for (int rowIdx = 0; rowIdx < lines.length; ++rowIdx) {
                    int rowY = y + topPadding + rowIdx * font.lineHeight() + (font.lineGap >> 1);
                    if (rowY > this.headerHeight + this.padding - font.lineHeight()) {
                        font.drawBytes(g, lines[rowIdx], 1 + (this.canvas.screenWidth >> 1) - (font.byteWidth(lines[rowIdx]) >> 1), y + topPadding + rowIdx * font.lineHeight(), Graphics.TOP | Graphics.LEFT);
                        if (code1 == '1') {
                            g.setColor(44455);
                        } else {
                            g.setColor(44455);
                            if (underlineSelected) {
                                g.setColor(56346);
                            }
                        }
                        // Centred lines also underline any selected block whose code1 is '2', '3'
                        // or '5'.
                        if (code1 == '1' || code1 == '3' || underlineSelected || code1 == '5') {
                            g.drawLine((this.canvas.screenWidth >> 1) - (font.byteWidth(lines[rowIdx]) >> 1), y + topPadding + rowIdx * font.lineHeight() + font.lineHeight() - 1 - (font.lineGap >> 1), (this.canvas.screenWidth >> 1) + (font.byteWidth(lines[rowIdx]) >> 1), y + topPadding + rowIdx * font.lineHeight() + font.lineHeight() - 1 - (font.lineGap >> 1));
                        }
                        int hitOffset;
                        if (this.rows[this.cursor][0] == this.lineMarker && code1 != '0' && code1 != '1' && Math.abs(hitOffset = rowY + font.lineHeight() - 1 - (font.lineGap >> 1) - (this.headerHeight + this.cursor * (this.rowHeight + this.rowExtra) + this.rowExtra + (this.rowHeight >> 1) - this.scrollPixel)) < this.hitDistance) {
                            this.hitDistance = Math.abs(hitOffset);
                            this.hitX = (this.canvas.screenWidth >> 1) + (font.byteWidth(lines[rowIdx]) >> 1);
                            this.hitY = y + topPadding + rowIdx * font.lineHeight() + font.lineHeight() - 1;
                        }
                    }
                    if (rowY > this.canvas.screenHeight - this.bottomBarHeight - this.padding) {
                        return;
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Converts a row index into an index among rows that are not continuations, by subtracting the
     * continuation rows at or before it. Example: rows [item, header, cont, cont, item] and absRow
     * 4 give 2. The result is at least 0.
     */
    public final short rowsBefore(int absRow) {
        for (int checkRow = absRow; checkRow >= 0; --checkRow) {
            if (this.rows[checkRow] != null && this.rows[checkRow].length >= 2 && this.rows[checkRow][0] == this.lineMarker && this.rows[checkRow][1] == this.lineContinue) {
                --absRow;
            }
        }
        if (absRow < 0) {
            absRow = 0;
        }
        return (short) absRow;
    }

    public final short cursorVisibleIndex() {
        return this.rowsBefore(this.cursor);
    }

    /**
     * Inverse of rowsBefore: returns the row index of the target-th row that is not a
     * continuation, so with the same rows target 2 gives 4. A target past the end gives the last
     * index.
     */
    private short indexOfVisibleRow(int target) {
        int checkRow;
        for (checkRow = 0; checkRow < this.rows.length && target >= 0; ++checkRow) {
            if (this.rows[checkRow] == null || this.rows[checkRow].length < 2 || this.rows[checkRow][0] != this.lineMarker || this.rows[checkRow][1] != this.lineContinue) {
                --target;
            }
        }
        --checkRow;
        return (short) checkRow;
    }

    /**
     * Moves the cursor one item down. In the sub-view it only adds scroll momentum. Otherwise it
     * first walks through a block's continuation rows so that the final step lands on the row
     * after the block. It then scrolls to keep the cursor away from the bottom edge, and clears
     * canvas.tickReady when the cursor lands on a block at screenMode ≤ 0.
     */
    public final void moveDown() {
        if (this.inSubView) {
            this.canvas.tickReady = false;
            this.subScrollVel += 3;
            if (this.subScrollVel > 15) {
                this.subScrollVel = 15;
            }
            this.canvas.tickReady = false;
            return;
        }
        if (this.stepCount < 0) {
            this.stepCount = 0;
        }
        ++this.stepCount;
        this.canvas.repaintNeeded = false;
        // When neither the cursor row nor the next row starts with lineMarker, or the view is at
        // its scroll end, the cursor may walk through continuation rows; otherwise the view also
        // scrolls down one row.
        if ((this.cursor + 1 >= this.rows.length || this.rows[this.cursor + 1][0] != this.lineMarker) && this.rows[this.cursor][0] != this.lineMarker || this.scrollIndex >= this.rows.length - this.visibleCount - 1 || this.scrollIndex >= this.rowCount - this.visibleRows) {
            boolean needsCheck = true;
            // A cursor on a block header followed by a continuation moves into the block without
            // the first check; the loop then advances while the next row is a continuation,
            // leaving the cursor on the block's last row.
            if (this.rows[this.cursor][0] == this.lineMarker && this.cursor < this.rows.length - 1 && this.rows[this.cursor].length > 2 && this.cursor + 1 < this.rows.length && this.rows[this.cursor + 1] != null && this.rows[this.cursor + 1].length >= 2 && this.rows[this.cursor + 1][0] == this.lineMarker && this.rows[this.cursor + 1][1] == this.lineContinue) {
                needsCheck = false;
            }
            // skip over continuation rows of a multi-row block
            while (true) {
                if (needsCheck) {
                    if (this.cursor < this.rows.length - 2 && this.rows[this.cursor + 1] != null && this.rows[this.cursor + 1].length >= 2 && this.rows[this.cursor + 1][0] == this.lineMarker && this.rows[this.cursor + 1][1] == this.lineContinue) {
                        needsCheck = false;
                        continue;
                    }
                    break;
                }
                ++this.cursor;
                needsCheck = true;
            }
        } else {
            ++this.scrollIndex;
        }
        if (this.cursor < this.rows.length - 1) {
            this.holdCount = 0;
            this.textScroll = 0;
            this.scrollDirection = 1;
            this.bounceCount = 0;
            this.textVelocity = 0;
            ++this.cursor;
        }
        // Scrolls until the cursor is clear of the last topRows + 1 rows of the visibleRows
        // window, without passing rowCount − visibleRows. Example: visibleRows 10, topRows 2 and
        // cursor 7 raise scrollIndex from 0 to 2, where 8 < 9.
        while (this.cursor + 1 >= this.scrollIndex + this.visibleRows - 1 - this.topRows && this.scrollIndex < this.rowCount - this.visibleRows) {
            ++this.scrollIndex;
        }
        if (this.rows[this.cursor].length > 0 && this.rows[this.cursor][0] == this.lineMarker && this.canvas.screenMode <= 0) {
            this.canvas.tickReady = false;
        }
    }

    /**
     * Handles the back key and returns a screen name for the caller, or an empty string to stay.
     * The checks run in order: a soft-key handler for special screen modes, a reload in screenMode
     * ≥ 1, and a pending switch or changed selection that reopens the selection screen. After
     * those, an open sub-view is closed with the marquee reset; otherwise the list leaves for the
     * parent level.
     */
    public final String goBack() {
        if (this.canOpen(false)) {
            return "";
        }
        if (this.canvas.screenMode >= 1) {
            this.reloadRows(false);
            return "";
        }
        if (this.canvas.switchPending >= 1) {
            this.canvas.switchPending = 0;
            this.canvas.selectionChanged = true;
        }
        if (this.canvas.screenMode != 0 && this.canvas.screenMode != -1) {
            return "open_my_interface_select";
        }
        if (this.canvas.selectionChanged) {
            this.canvas.stateLoaded = true;
            return "open_my_interface_select";
        }
        this.canvas.repaintNeeded = true;
        if (this.inSubView) {
            this.holdCount = 0;
            this.textScroll = 0;
            this.scrollDirection = 1;
            this.bounceCount = 0;
            this.textVelocity = 0;
            this.inSubView = false;
            this.subRows = null;
            this.clampScroll();
            return "";
        }
        this.canvas.menuLevel -= 1;
        return "open_my_interface_select";
    }

    /**
     * For screen modes other than 0 and −1, passes the cursor's item index, not counting
     * continuation rows up to it, to the canvas soft-key handler, and returns true when the canvas
     * handled the key.
     */
    private boolean canOpen(boolean shouldPop) {
        if (this.canvas.screenMode != 0 && this.canvas.screenMode != -1) {
            int skipped = 0;
            for (int checkRow = 0; checkRow < this.cursor + 1 && checkRow < this.rows.length; ++checkRow) {
                if (this.rows[checkRow] != null && this.rows[checkRow].length >= 2 && this.rows[checkRow][0] == this.lineMarker && this.rows[checkRow][1] == this.lineContinue) {
                    ++skipped;
                }
            }
            if (this.canvas.handleSoftKey(this.cursor - skipped, shouldPop)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Handles the select key. Guards come first: a special-item row ending in lineMarker needs a
     * confirmed transition, the canvas must be able to advance, the list must not be empty, and
     * soft-key or screen-mode handling may take the key. Non-folder lists then open or close the
     * text sub-view; folder lists toggle options, run actions or go down one level.
     */
    public final String select() {
        if (this.canvas.hasSpecialItem && this.rows[this.cursor][this.rows[this.cursor].length - 1] == this.lineMarker && !this.canvas.runTransitionSimple(32, true)) {
            return "";
        }
        if (!this.canvas.canAdvance()) {
            return "";
        }
        if (this.emptyList) {
            return "";
        }
        if (this.canOpen(true)) {
            return "";
        }
        if (this.canvas.screenMode >= 1) {
            this.reloadRows(false);
            return "";
        }
        if (this.canvas.switchPending >= 1) {
            this.canvas.switchPending = 0;
            this.canvas.selectionChanged = true;
        }
        this.canvas.repaintNeeded = true;
        if (this.canvas.screenMode != 0 && this.canvas.screenMode != -1 && !this.listLoaded) {
            return "open_my_interface_select";
        }
        if (this.canvas.selectionChanged) {
            this.canvas.stateLoaded = true;
            return "open_my_interface_select";
        }
        if (!this.folderMode) {
            if (this.inSubView) {
                if (this.rows != null && this.rows.length > 1 && this.rows[this.cursor][0] == this.lineMarker) {
                    this.goBack();
                } else {
                    // In demo mode, only the leading '<' rows and up to three more (half the list
                    // when that is less) can be opened; a later row requests a menu reload
                    // instead.
                    if (this.canvas.isDemo) {
                        int tokenCount = 0;
                        int listStart = 3;
                        if (this.rows.length >> 1 < 3) {
                            listStart = this.rows.length >> 1;
                        }
                        for (int idx = 0; idx < this.rows.length && this.rows[idx][0] == this.lineMarker; ++idx) {
                            ++tokenCount;
                        }
                        if (this.cursor >= listStart + tokenCount) {
                            this.canvas.requestMenuReload();
                            return "";
                        }
                    }
                    // For a list that is not a result list, the selected text goes to the canvas
                    // in screenMode 1; the decoded text is empty when the sub-view has no lines.
                    if (!this.listLoaded) {
                        this.canvas.screenMode = 1;
                        String buf = "";
                        // drop trailing line-break codes before handing the text over
                        while (this.selectedLine[this.selectedLine.length - 1] == -82 || this.selectedLine[this.selectedLine.length - 1] == -83) {
                            this.selectedLine = TextFormatter.takeBytes(this.selectedLine, this.selectedLine.length - 1);
                        }
                        if (this.subRows != null) {
                            buf = TextFormatter.decodeText(this.selectedLine);
                        }
                        String shownText = buf;
                        this.canvas.showText(shownText);
                        return "open_my_interface_select";
                    }
                }
            } else {
                // Blocks with byte 2 equal to '0' or '1', and image blocks, cannot be opened:
                // select moves down instead, or reloads the menu on the top level's first group.
                int scanBack;
                for (scanBack = this.cursor; scanBack > 0 && this.rows[scanBack][0] == this.lineMarker && this.rows[scanBack][1] == this.lineContinue; --scanBack) {
                }
                if (this.rows[scanBack].length > 2 && this.rows[scanBack][0] == this.lineMarker && (this.rows[scanBack][2] == this.codeOne || this.rows[scanBack][2] == this.codeZero || this.rows[scanBack][1] == this.imageTag)) {
                    if (this.canvas.menuLevel == 0 && this.canvas.itemIndexes[0] == 0) {
                        this.canvas.requestMenuReload();
                    } else {
                        this.moveDown();
                    }
                    return "";
                }
                // The sub-view height is the list area minus the strip when it is shown; it must
                // be set before buildSubView, which uses it for subScrollMax.
                this.subViewHeight = this.canvas.screenHeight - this.headerHeight - this.bottomBarHeight - this.padding * 2 - (!this.canvas.showHeader && this.canvas.menuLevel > 0 ? 0 : this.slideTarget);
                this.inSubView = true;
                this.buildSubView();
            }
        }
        if (!this.folderMode) {
            return "";
        }
        if (this.canvas.isDemo && this.canvas.menuLevel <= 0 && this.rowIndices[this.cursor] == 0) {
            this.canvas.requestMenuReload();
            return "";
        }
        // An option row toggles its flag only when the canvas transition confirms, then recomputes
        // rightInset, because the label shown for it changes width.
        if (this.canvas.screenMode <= 0 && TextFormatter.hasPrefix(this.rows[this.cursor], this.resources.encodeChars("31"), 2)) {
            if (this.canvas.runTransitionSimple(24, true)) {
                this.canvas.picturesEnabled = !this.canvas.picturesEnabled;
            }
            this.computeRightInset();
            return "";
        }
        if (this.canvas.screenMode <= 0 && TextFormatter.hasPrefix(this.rows[this.cursor], this.resources.encodeChars("35"), 2)) {
            if (this.canvas.runTransitionSimple(34, true)) {
                this.canvas.hyphenationEnabled = !this.canvas.hyphenationEnabled;
            }
            this.computeRightInset();
            return "";
        }
        if (this.canvas.screenMode <= 0 && TextFormatter.hasPrefix(this.rows[this.cursor], this.resources.encodeChars("36"), 2)) {
            if (this.canvas.runTransitionSimple(33, true)) {
                this.canvas.animationEnabled = !this.canvas.animationEnabled;
            }
            this.computeRightInset();
            return "";
        }
        // On row "32", select stops here when openUrl returns false; otherwise it goes on as for a
        // normal entry.
        if (this.canvas.screenMode <= 0 && TextFormatter.hasPrefix(this.rows[this.cursor], this.resources.encodeChars("32"), 2) && !this.canvas.openUrl()) {
            return "";
        }
        // Row "34" asks for confirmation, then shows a wait screen and resets the canvas.
        if (this.canvas.screenMode <= 0 && TextFormatter.hasPrefix(this.rows[this.cursor], this.resources.encodeChars("34"), 2)) {
            if (this.canvas.runTransitionSimple(28, true)) {
                this.canvas.showWait(0);
                this.canvas.resetAll();
            }
            return "";
        }
        int nestedRow;
        for (nestedRow = this.cursor; nestedRow > 0 && nestedRow < this.rows.length && this.rows[nestedRow] != null && this.rows[nestedRow].length >= 2 && this.rows[nestedRow][0] == this.lineMarker && this.rows[nestedRow][1] == this.lineContinue; --nestedRow) {
        }
        if (this.rows[nestedRow].length > 2 && this.rows[nestedRow][0] == this.lineMarker && (this.rows[nestedRow][2] == this.codeOne || this.rows[nestedRow][2] == this.codeZero || this.rows[nestedRow][1] == this.imageTag)) {
            this.moveDown();
            return "";
        }
        // pushLevel records the new level. With returnPending, the child list is loaded into this
        // same object, folderMode is set from whether the entry has a third column, and the cursor
        // goes back to the first row.
        this.pushLevel();
        if (this.canvas.returnPending && this.canvas.menuLevel > 0) {
            this.canvas.menuCursors[this.canvas.menuLevel - 1] = this.cursor;
            this.folderMode = this.canvas.itemTable[this.canvas.itemIndexes[this.canvas.menuLevel]].length >= 3;
            this.reloadRows(false);
            this.cursor = 0;
            this.clampScroll();
            if (this.cursor < 0) {
                this.cursor = 0;
            }
            if (this.cursor >= this.rows.length) {
                this.cursor = (short) (this.rows.length - 1);
            }
            return "";
        }
        return "open_my_interface_select";
    }

    /**
     * Enters the selected item's level. offset walks back to the header of the cursor's block to
     * get the level name, and the count of continuation rows up to the cursor turns the cursor
     * into a rowIndices slot. The new level's itemIndexes entry, already set by reloadRows to the
     * group's first item, gains that offset: first item 12 and offset 2 give 14.
     */
    private void pushLevel() {
        int offset = 0;
        for (int checkRow = this.cursor; checkRow > 0 && checkRow < this.rows.length && this.rows[checkRow] != null && this.rows[checkRow].length >= 2 && this.rows[checkRow][0] == this.lineMarker && this.rows[checkRow][1] == this.lineContinue; --checkRow) {
            ++offset;
        }
        int continuationRows = 0;
        for (int i = 0; i <= this.cursor; ++i) {
            if (this.rows[i] != null && this.rows[i].length >= 2 && this.rows[i][0] == this.lineMarker && this.rows[i][1] == this.lineContinue) {
                ++continuationRows;
            }
        }
        this.canvas.menuLevel += 1;
        this.canvas.menuNames[this.canvas.menuLevel] = TextFormatter.decodeText(this.rows[this.cursor - offset]);
        this.canvas.itemIndexes[this.canvas.menuLevel] += this.rowIndices[this.cursor - continuationRows];
    }

    /**
     * Left-key handling. In the sub-view it moves the cursor to the previous row that does not
     * start with lineMarker (or from the top to the first such row) and rebuilds the sub-view. On
     * a block row it pages up; on a plain row it pushes the marquee backward, by 3 while slower
     * than velocityLimit and by 1 otherwise.
     */
    public final void stepUp() {
        if (this.inSubView) {
            if (this.cursor > 0) {
                while (true) {
                    --this.cursor;
                    if (this.rows[this.cursor][0] != this.lineMarker) {
                        break;
                    }
                    if (this.cursor == 0) {
                        while (this.rows[this.cursor][0] == this.lineMarker) {
                            if (this.cursor == this.rows.length - 1) {
                                return;
                            }
                            ++this.cursor;
                        }
                        break;
                    }
                }
                this.buildSubView();
            }
            return;
        }
        if (this.rows[this.cursor][0] == this.lineMarker) {
            this.pageUp();
            return;
        }
        this.canvas.tickReady = false;
        if (Math.abs(this.textVelocity) < this.velocityLimit) {
            this.textVelocity -= 3;
        } else {
            --this.textVelocity;
        }
        this.scrollDirection = -1;
        this.bounceCount = 0;
    }

    /**
     * Mirror of stepUp: it pages down on block rows, and on plain rows it pushes the marquee
     * forward only when the row is wider than textWidthLimit.
     */
    public final void stepDown() {
        if (this.cursor >= this.rows.length) {
            this.cursor = (short) (this.rows.length - 1);
        }
        if (this.inSubView) {
            if (this.cursor + 1 < this.rows.length) {
                while (true) {
                    ++this.cursor;
                    if (this.rows[this.cursor][0] != this.lineMarker) {
                        break;
                    }
                    if (this.cursor == this.rows.length - 1) {
                        while (this.rows[this.cursor][0] == this.lineMarker) {
                            if (this.cursor == 0) {
                                return;
                            }
                            --this.cursor;
                        }
                        break;
                    }
                }
                this.buildSubView();
            }
            return;
        }
        if (this.rows[this.cursor][0] == this.lineMarker) {
            this.pageDown();
            return;
        }
        if (this.textWidthLimit < this.resources.measureBytes(this.rows[this.cursor]) && this.textWidthLimit < this.resources.measureBytes(this.rows[this.cursor])) {
            this.canvas.tickReady = false;
            if (Math.abs(this.textVelocity) < this.velocityLimit) {
                this.textVelocity += 3;
            } else {
                ++this.textVelocity;
            }
            this.scrollDirection = 1;
            this.bounceCount = 0;
        }
    }

    /**
     * Mirror of moveDown: it walks back through continuation rows so that the final step lands on
     * the row before the block, and scrolls up while the cursor is fewer than topRows + 2 rows
     * below scrollIndex.
     */
    public final void moveUp() {
        if (this.inSubView) {
            this.canvas.tickReady = false;
            this.subScrollVel -= 3;
            if (this.subScrollVel < -15) {
                this.subScrollVel = -15;
            }
            this.canvas.tickReady = false;
            return;
        }
        if (this.stepCount > 0) {
            this.stepCount = 0;
        }
        --this.stepCount;
        this.canvas.repaintNeeded = false;
        if ((this.cursor - 1 <= 0 || this.rows[this.cursor - 1][0] != this.lineMarker) && this.rows[this.cursor][0] != this.lineMarker || this.scrollIndex <= 1) {
            boolean needsCheck = true;
            if (this.rows[this.cursor][0] == this.lineMarker && this.cursor > 0 && this.rows[this.cursor].length > 2 && this.cursor - 1 >= 0 && this.rows[this.cursor - 1] != null && this.rows[this.cursor - 1].length >= 2 && this.rows[this.cursor - 1][0] == this.lineMarker && this.rows[this.cursor - 1][1] == this.lineContinue) {
                needsCheck = false;
            }
            while (true) {
                if (needsCheck) {
                    if (this.cursor > 1 && this.rows[this.cursor - 1] != null && this.rows[this.cursor - 1].length >= 2 && this.rows[this.cursor - 1][0] == this.lineMarker && this.rows[this.cursor - 1][1] == this.lineContinue) {
                        needsCheck = false;
                        continue;
                    }
                    break;
                }
                --this.cursor;
                needsCheck = true;
            }
        } else {
            --this.scrollIndex;
        }
        if (this.cursor > 0) {
            this.holdCount = 0;
            this.textScroll = 0;
            this.scrollDirection = 1;
            this.bounceCount = 0;
            this.textVelocity = 0;
            --this.cursor;
        }
        while (this.cursor < this.scrollIndex + 1 + this.topRows - 1 + 2 && this.scrollIndex > 0) {
            --this.scrollIndex;
        }
        if (this.rows[this.cursor].length > 0 && this.rows[this.cursor][0] == this.lineMarker && this.canvas.screenMode <= 0) {
            this.canvas.tickReady = false;
        }
    }

    /**
     * Moves the cursor and scrollIndex back by visibleCount − 1 rows, clamped at 0, and resets the
     * marquee; lists that fit the view are not paged.
     */
    public final void pageUp() {
        if (!this.inSubView && this.rows.length > this.visibleCount) {
            this.holdCount = 0;
            this.textScroll = 0;
            this.scrollDirection = 1;
            this.bounceCount = 0;
            this.textVelocity = 0;
            this.cursor -= this.visibleCount - 1;
            if (this.cursor < 0) {
                this.cursor = 0;
            }
            this.scrollIndex -= this.visibleCount - 1;
            if (this.scrollIndex < 0) {
                this.scrollIndex = 0;
            }
            if (this.cursor >= this.rows.length) {
                this.cursor = (short) (this.rows.length - 1);
            }
        }
    }

    /**
     * Moves the cursor and scrollIndex forward by visibleCount − 1 rows; scrollIndex is held at or
     * below rowCount + 1 − visibleRows, and the cursor at the last row.
     */
    public final void pageDown() {
        if (!this.inSubView && this.rows.length > this.visibleCount) {
            this.holdCount = 0;
            this.textScroll = 0;
            this.scrollDirection = 1;
            this.bounceCount = 0;
            this.textVelocity = 0;
            this.cursor += this.visibleCount - 1;
            if (this.cursor > this.rows.length) {
                this.cursor = (short) (this.rows.length - 1);
            }
            this.scrollIndex += this.visibleCount - 1;
            if (this.scrollIndex > this.rowCount + 1 - this.visibleRows) {
                this.scrollIndex = (short) (this.rowCount + 1 - this.visibleRows);
            }
            if (this.cursor >= this.rows.length) {
                this.cursor = (short) (this.rows.length - 1);
            }
        }
    }

    /**
     * Builds subRows for the cursor row. A plain row is wrapped to the sub-view width. A row
     * inside an 's' block reuses the block's wrapped lines, font and codes. An image block becomes
     * its header padded with continuation pairs that cover the image height. subScroll and its
     * velocity are reset, and subScrollMax is computed from the result, so subViewHeight must be
     * set first.
     */
    private final void buildSubView() {
        this.subRows = null;
        // Below the top level, the cursor is saved in menuCursors for this level.
        if (this.canvas.menuLevel > 0 && (this.canvas.screenId != 0 || this.canvas.startupMode == 1) && !this.folderMode && this.canvas.menuLevel + 1 < this.canvas.menuCursors.length) {
            this.canvas.menuCursors[this.canvas.menuLevel] = (short) (byte) this.cursor;
        }
        TextFont subFont = this.textFont;
        this.subCodeA = '0';
        this.subCodeB = '4';
        this.subScrollVel = 0;
        this.subScroll = 0;
        if (this.subRows != null) {
            this.subRows = null;
        }
        byte[] rowBytes = this.rows[this.cursor];
        if (rowBytes.length > 1 && rowBytes[0] == this.lineMarker) {
            int rowIdx;
            // Walks back from the cursor over continuation rows to the block header.
            for (rowIdx = this.cursor; rowIdx >= 0 && this.rows[rowIdx] != null && this.rows[rowIdx].length >= 2 && this.rows[rowIdx][0] == this.lineMarker && this.rows[rowIdx][1] == this.lineContinue; --rowIdx) {
            }
            if (rowIdx >= 0 && this.rows[rowIdx].length >= 6) {
                this.subCodeA = TextFormatter.byteToChar(this.rows[rowIdx][2]);
                this.subCodeB = TextFormatter.byteToChar(this.rows[rowIdx][3]);
                int idxA = (this.rows[rowIdx][4] - 16) * 10 + (this.rows[rowIdx][5] - 16);
                if (this.rows[rowIdx][1] == this.sizeTag) {
                    subFont = this.rows[rowIdx][2] != this.codeTwo && this.rows[rowIdx][2] != this.codeThree ? this.textFont : this.titleFont;
                    if (idxA < this.textRows.length && this.textRows[idxA] != null) {
                        this.subRows = this.textRows[idxA];
                    } else {
                        // A block with no wrapped lines falls back to a single zero byte, as does
                        // a header too short to read.
                        rowBytes = new byte[1];
                        rowBytes[0] = 0;
                    }
                } else if (this.rows[rowIdx][1] == this.imageTag) {
                    // pad the image row with continuation markers so it spans the image height
                    int imgH = this.iconImages[idxA].getHeight();
                    // The line count is the image height divided by the line height, rounded up:
                    // 50 pixels at 12 per line give 5 lines, so 4 pairs are appended.
                    int lines;
                    for (lines = imgH / this.textFont.lineHeight(); lines * this.textFont.lineHeight() < imgH; ++lines) {
                    }
                    rowBytes = this.rows[rowIdx];
                    for (int extra = 1; extra < lines; ++extra) {
                        rowBytes = TextFormatter.resizeBytes(rowBytes, rowBytes.length + 2);
                        rowBytes[rowBytes.length - 2] = this.lineMarker;
                        rowBytes[rowBytes.length - 1] = this.lineContinue;
                    }
                }
            } else {
                rowBytes = new byte[1];
                rowBytes[0] = 0;
            }
        }
        if (this.subRows == null) {
            this.selectedLine = rowBytes;
            this.subRows = this.resources.wrapText(rowBytes, subFont, this.canvas.screenWidth - this.leftMargin - this.rightMargin - this.padding * 2 - this.indentOffset * 2, true, true, this.canvas.hyphenationEnabled);
        }
        // Example: 30 lines of 12 pixels and a 200-pixel view give subScrollMax 160; shorter text
        // gives 0.
        this.subScrollMax = this.subRows.length * this.textFont.lineHeight() - this.subViewHeight;
        if (this.subScrollMax < 0) {
            this.subScrollMax = 0;
        }
    }
}
