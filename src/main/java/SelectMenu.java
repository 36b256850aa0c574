/*
 * Shows the enabled entries of the owner's item table as a scrolling grid of two-frame icons, with
 * the selected entry's label in a title plate and two soft-key labels along the bottom. The
 * constructor picks usable entries, builds labels, measures bars and margins, works out columns
 * and rows, and restores the cursor saved by openSelected. Move methods change selected and call
 * refreshScroll to keep its row in view; paint eases the pixel scroll toward that row, animates
 * the selected icon and resets animation when previousSelected lags behind selected. openSelected
 * stores the cursor, goes one menu level deeper and returns a command string.
 */
import javax.microedition.lcdui.Graphics;

public final class SelectMenu {
    GameScreen owner;
    TextFormatter styles;
    TextFont font;
    String[] labels;
    /**
     * One true entry per usable item; only its length is used, as the item count.
     */
    boolean[] available;
    /**
     * Zero-based item table position of each grid slot; the table row is this value plus one, and
     * the value also indexes the icon in owner.images.
     */
    byte[] itemIndexes;
    short cellWidth;
    short rowHeight;
    short highlightHeight;
    short[] highlightOffsets;
    short centerOffset;
    short topBarHeight;
    short bottomBarHeight;
    short leftMargin;
    short rightMargin;
    short gapX;
    short gapY;
    byte columns;
    byte visibleRows;
    byte totalRows;
    /**
     * Current vertical scroll in pixels, eased by paint toward scrollRow times the row pitch.
     */
    short scrollPos;
    short padding;
    /**
     * First visible grid row, as a row number, kept in range by refreshScroll.
     */
    byte scrollRow;
    byte selected;
    /**
     * Selection that paint last reset the animations for; after a move it differs from selected
     * until the next paint.
     */
    byte previousSelected;
    /**
     * Direction, +1 or -1, in which the selected icon's frame steps.
     */
    byte animStep = 1;
    boolean animToggle = false;
    byte[] itemStates;
    byte[] itemModes;
    /**
     * Per-item icon frame, 1 or 2 for the two halves of the icon image; unselected items rest on
     * 2.
     */
    byte[] animFrames;
    /**
     * Starts negative and rises by one per paint to zero, lifting the logo into place.
     */
    short bounceOffset;

    public SelectMenu(GameScreen owner) {
        this.padding = 3;
        this.scrollPos = 0;
        this.scrollRow = 0;
        this.cellWidth = 0;
        this.rowHeight = 0;
        this.selected = 0;
        this.previousSelected = 0;
        this.highlightHeight = 0;
        this.animStep = 1;
        this.animToggle = false;
        this.bounceOffset = 0;

        this.centerOffset = 0;
        this.owner = owner;
        this.styles = owner.loader;
        // When a transition is requested, images may be reloaded first, and the transition is
        // finished only after the layout and arrays are ready.
        boolean needsTransition = this.owner.requestTransition(1);
        if (needsTransition) {
            if (this.owner.altLayout) {
                this.owner.loadImages();
            }
            this.owner.tick();
        }
        this.owner.pauseStartA = System.currentTimeMillis();
        this.owner.activeDialog = null;
        // Restores the row and the item that openSelected saved into owner.itemIndex and
        // owner.menuCursors[0], so coming back shows the same scroll position and selection.
        this.scrollRow = (byte)this.owner.itemIndex;
        this.font = this.owner.font;
        this.collectEnabledItems();
        // Clamped so a saved cursor beyond the current item count lands on the last item.
        this.selected = (byte)Math.min(this.owner.menuCursors[0], this.available.length - 1);
        this.owner.tick();
        this.collectLabels();
        this.owner.tick();
        this.padding = (short)this.owner.getLayoutClass();
        this.topBarHeight = (short)this.owner.images[14].getHeight();
        if (this.owner.images[13] != null) {
            // With a second header image the bar is the two heights stacked plus one pixel.
            this.topBarHeight = (short)Math.max(this.topBarHeight, this.owner.images[14].getHeight() + this.owner.images[13].getHeight());
            ++this.topBarHeight;
        }
        this.bottomBarHeight = (short)Math.max(this.owner.images[16].getHeight(), this.owner.images[17].getHeight());
        this.owner.tick();
        // Side margins leave room for the owner's panel, but never shrink below padding.
        this.leftMargin = (short)Math.max(this.owner.getPanelHeight() + 1 - this.padding, this.padding);
        this.rightMargin = (short)Math.max(this.owner.getPanelHeight() + 1 - this.padding, this.padding);
        this.gapX = this.padding;
        this.gapY = this.padding;
        this.computeLayout();
        this.itemModes = new byte[this.available.length];
        this.itemStates = new byte[this.available.length];
        this.animFrames = new byte[this.available.length];
        for (byte i = 0; i < this.available.length; ++i) {
            this.itemModes[i] = 3;
            this.itemStates[i] = 0;
            this.animFrames[i] = 2;
        }
        // Needs at least one enabled item, because the arrays are sized by the item count.
        this.itemModes[this.selected] = 1;
        this.owner.pauseStartB = System.currentTimeMillis();
        if (needsTransition) {
            this.owner.advanceTransition(true);
            this.owner.endTransition();
        }
        // Vertical centering of a grid that fits: a 320 screen, bars 40 and 30, and 3 rows of 60
        // plus gap 3 leave 61, so 30 pixels. A taller grid gets 0 and scrolls instead.
        this.centerOffset = (short)(this.owner.screenHeight - this.topBarHeight - this.bottomBarHeight);
        this.centerOffset -= this.totalRows * (this.gapY + this.rowHeight);
        if (this.centerOffset < 0) {
            this.centerOffset = 0;
        } else {
            this.centerOffset /= 2;
        }
        // Lift of the selected icon: a fifth of the row height, or a sixth on layout class 3.
        this.highlightHeight = (short)(this.rowHeight / (this.owner.layoutClass == 3 ? 6 : 5));
        this.highlightOffsets = this.styles.newBounce(0, this.highlightHeight);
        // A quarter row below rest, so the logo rises one pixel per paint.
        this.bounceOffset = (short)(-(this.rowHeight >> 2));
    }

    /**
     * Restarts the highlight bounce, then moves scrollRow by the fewest rows needed so the
     * selected item's row lies among the visible rows. Example: 3 columns, 2 visible rows,
     * scrollRow 0 and selected 7, which is row 2, give scrollRow 1.
     */
    public final void refreshScroll() {
        this.highlightOffsets = this.styles.newBounce(0, this.highlightHeight);
        while (this.selected < this.scrollRow * this.columns) {
            --this.scrollRow;
        }
        while (this.selected >= (this.scrollRow + this.visibleRows) * this.columns) {
            ++this.scrollRow;
        }
    }

    /**
     * Puts the previous item back to its resting mode and frame and starts the new one;
     * previousSelected is synced so paint does not repeat this.
     */
    private void changeSelection(short next, short previous) {
        this.itemModes[previous] = 3;
        this.itemStates[previous] = 0;
        this.animFrames[previous] = 2;
        this.selected = (byte)next;
        this.itemModes[next] = 1;
        this.itemStates[next] = 0;
        this.animFrames[next] = 2;
        this.previousSelected = this.selected;
    }

    /**
     * Indexes at or beyond the label count are ignored; others move the cursor and scroll it into
     * view.
     */
    public final void selectIndex(short index) {
        if (index >= this.labels.length) {
            return;
        }
        this.changeSelection(index, this.selected);
        this.refreshScroll();
    }

    private final void computeLayout() {
        this.cellWidth = this.owner.cellWidth;
        this.rowHeight = this.owner.cellHeight;
        // divisions use the 16.16 fixed-point reciprocal table
        this.columns = (byte)((this.owner.screenWidth - this.rightMargin - this.leftMargin - this.padding) * GameScreen.reciprocalTable[this.cellWidth + this.padding] >> 16);
        this.visibleRows = (byte)((this.owner.screenHeight - this.bottomBarHeight - this.topBarHeight - this.padding) * GameScreen.reciprocalTable[this.rowHeight + this.padding] >> 16);
        // Leftover width is spread over columns plus one gaps: in the example 176 - 20 - 120 = 36
        // over 4 gaps gives 9.
        this.gapX = (short)((this.owner.screenWidth - this.rightMargin - this.leftMargin - this.columns * this.cellWidth) * GameScreen.reciprocalTable[this.columns + 1] >> 16);
        this.totalRows = 0;
        // Rows are the item count divided by columns, rounded up; 7 items in 3 columns give 3
        // rows.
        byte remaining = (byte)this.available.length;
        while (remaining > 0) {
            remaining = (byte)(remaining - this.columns);
            ++this.totalRows;
        }
    }

    private final void collectEnabledItems() {
        // the first table entry holds the item count as decimal digits
        int maxCount = 0;
        // The count is parsed digit by digit from the right: for 12 the loop adds 2 times 1, then
        // 1 times 10.
        int place = 1;
        for (int i = this.owner.itemTable[0][0].length() - 1; i >= 0; --i) {
            maxCount += (this.owner.itemTable[0][0].charAt(i) - 48) * place;
            place *= 10;
        }
        boolean[] usable = new boolean[maxCount];
        byte count = 0;
        for (byte idx = 0; idx < usable.length; ++idx) {
            try {
                // An entry counts when it has at least three columns and its first is 99, or when
                // the owner enables it; the first entry is kept only in demo mode. An entry that
                // throws during the check is left out.
                if ((this.owner.itemTable[idx + 1] != null && this.owner.itemTable[idx + 1].length >= 3 && this.owner.itemTable[idx + 1][0].equals("99") || this.owner.isItemEnabled(idx + 1)) && (this.owner.isDemo || idx + 1 != 1)) {
                    usable[idx] = true;
                    ++count;
                }
            } catch (Exception ignored) {
                // игнорируем ошибки при проверке доступности элемента
            }
        }
        // Second pass compacts the flags, so slot order follows table order.
        this.available = new boolean[count];
        this.itemIndexes = new byte[count];
        byte cursor = 0;
        for (byte idx = 0; idx < usable.length; ++idx) {
            if (!usable[idx]) continue;
            this.available[cursor] = usable[idx];
            this.itemIndexes[cursor] = idx;
            ++cursor;
        }
    }

    private final void collectLabels() {
        this.labels = new String[this.available.length];
        String[][] table = this.owner.itemTable;
        for (byte idx = 0; idx < this.available.length; ++idx) {
            // Column 1 of each entry's table row is its label.
            this.labels[idx] = table[this.itemIndexes[idx] + 1][1];
        }
    }


    public final void paint(Graphics g) {
        // Steps the highlight bounce once per frame.
        TextFormatter.stepEnvelope(this.highlightOffsets);
        short width = (short)this.owner.screenWidth;
        short height = (short)this.owner.screenHeight;
        // Move methods change selected directly; the animation arrays catch up here.
        if (this.previousSelected != this.selected) {
            this.changeSelection((short)this.selected, this.previousSelected);
        }
        this.owner.fillScreen(0, g, true);
        // The logo is drawn only on screens at least 176 wide, just above the gradient strip.
        if (this.owner.notLogoImage != null && width >= 176) {
            int statusH = this.owner.gradientStrip.getHeight();
            g.setClip(0, 0, (int)width, (int)height);
            g.drawImage(this.owner.notLogoImage, (width >> 1) - (this.owner.notLogoImage.getWidth() >> 1), height - statusH - this.owner.notLogoImage.getHeight() - this.bounceOffset, Graphics.TOP | Graphics.LEFT);

        }
        if (this.bounceOffset < 0) {
            ++this.bounceOffset;
        }

        g.setClip(0, 0, (int)width, (int)height);
        // Only a grid taller than the view scrolls; it is then pinned to the top and a bar is
        // drawn. The thumb position maps scrollPos over the scrollable pixel range onto the track
        // less twelve paddings, the same length passed as the last argument.
        if (this.totalRows > this.visibleRows) {
            this.centerOffset = 0;
            int range = this.scrollPos;
            int limit = (this.totalRows - this.visibleRows) * (this.rowHeight + this.gapY);
            int denom = this.padding;
            short offset = (short)(range * (height - this.bottomBarHeight - this.topBarHeight - 4 * denom * 3) / limit);
            this.owner.drawScrollBar(this.totalRows > this.visibleRows, (short)(width - this.owner.getPanelHeight()), this.topBarHeight, (short)(height - this.topBarHeight - this.bottomBarHeight), offset, g, 4 * denom * 3);
        }

        short startX = this.padding;
        int elementTop = this.topBarHeight - (this.owner.images[14].getHeight() >> 1);
        // Title plate width is the label plus padding and text margin on both sides, and the plate
        // is centered on width/2.
        int elementW = this.font.stringWidth(this.labels[this.selected]) + this.padding * 2 + this.owner.textMargin * 2;
        int elementH = (width >> 1) - (elementW >> 1);
        int offX = startX - this.padding + elementH;
        this.owner.drawSprites(g, 51, offX, elementW, elementTop, 0, this.owner.tileTable, this.owner.images, 0, 0, (int)width, (int)height);
        // A negative wrap width makes drawWrappedText start from the first character and draw it
        // at the plate's left edge plus padding and text margin, clipped to the screen width less
        // two paddings.
        this.drawWrappedText(g, this.font, this.labels[this.selected], -elementH - this.owner.textMargin, width - this.padding * 2, (width >> 2) * 3, (int)startX, elementTop - (this.font.fontHeight() >> 1), true);
        int imgId = this.owner.tileTable[this.owner.tileTable.length - 1][45];
        if (this.owner.images[imgId] != null) {
            this.styles.drawAligned(g, this.owner.images[imgId], 0, 0, 1, true);
        }
        imgId = this.owner.tileTable[this.owner.tileTable.length - 1][46];
        if (this.owner.images[imgId] != null) {
            this.styles.drawAligned(g, this.owner.images[imgId], width, 0, 3, true);
        }
        g.setClip(0, 0, width, height);
        String sideText = TextFormatter.decodeText(this.owner.decodeBytes(this.owner.stringTable[1][6]));
        String rightText = TextFormatter.decodeText(this.owner.decodeBytes(this.owner.stringTable[1][1]));
        // At the top menu level the right soft key shows a different string.
        if (this.owner.menuLevel <= 0) {
            rightText = TextFormatter.decodeText(this.owner.decodeBytes(this.owner.stringTable[1][4]));
        }
        Math.max(this.font.stringWidth(sideText), this.font.stringWidth(rightText));
        this.font.stringWidth("  ");
        int minSprite = Math.min(this.owner.images[16].getWidth(), this.owner.images[17].getWidth());
        int bottomBar = minSprite - (this.owner.images[16].getHeight() >> 1);
        // How far the soft-key images slide outward: the smaller image width minus half the left
        // image's height, less the wider label and padding, never negative, so just enough of each
        // image stays on screen to hold its label.
        int available = bottomBar - (Math.max(this.font.stringWidth(sideText), this.font.stringWidth(rightText)) + this.padding);
        if (available < 0) {
            available = 0;
        }
        int menuW = Math.max(this.font.stringWidth(sideText), this.font.stringWidth(rightText)) + 2 * this.padding;
        int spriteH = this.owner.images[16].getHeight();

        // pressed soft keys use the images two slots further on
        this.styles.drawAligned(g, this.owner.images[16 + (this.owner.leftSoftPressed > 0 ? 2 : 0)], 0 - available, height, 7, true);
        this.styles.drawAligned(g, this.owner.images[17 + (this.owner.rightSoftPressed > 0 ? 2 : 0)], width + available, height, 9, true);
        g.setClip(0, 0, (int)width, (int)height);
        TextFont textFont = this.font;
        // Each label is centered in a band as wide as the wider label plus one padding, at its
        // screen edge.
        int textX = (menuW - this.padding >> 1) - (this.font.stringWidth(sideText) >> 1);
        int textY = height - (this.font.fontHeight() >> 1) - (spriteH >> 1);
        textFont.drawString(g, sideText, textX, textY, Graphics.TOP | Graphics.LEFT);
        textFont = this.font;
        textX = width - (menuW - this.padding >> 1) - (this.font.stringWidth(rightText) >> 1);
        textY = height - (this.font.fontHeight() >> 1) - (spriteH >> 1);
        textFont.drawString(g, rightText, textX, textY, Graphics.TOP | Graphics.LEFT);


        // ease the scroll position towards the current scroll row
        short offset = (short)(this.scrollPos - this.scrollRow * (this.rowHeight + this.gapY));
        // Each paint covers half the remaining distance, or one pixel when two or less remain:
        // from 0 toward 100 it goes 50, 75, 87.
        short distance = (short)(offset < 0 ? -offset : offset);
        short scrollStep = (short)(distance > 2 ? distance >> 1 : (distance > 0 ? 1 : 0));
        short direction = (short)(offset < 0 ? -1 : 1);
        this.scrollPos = (short)(this.scrollPos - scrollStep * direction);
        byte itemNo = 0;
        byte row = 0;
        byte col = 0;
        short top = (short)this.topBarHeight;
        offset = (short)(height - this.topBarHeight - this.bottomBarHeight);
        // Icons are clipped to the area between the bars and inside the margins.
        g.setClip((int)this.leftMargin, (int)top, (int)(width - this.leftMargin - this.rightMargin), (int)offset);
        for (row = 0; row < this.totalRows; row = (byte)(row + 1)) {
            for (col = 0; col < this.columns; col = (byte)(col + 1)) {
                if (this.selected == itemNo) {
                    // The frame advances every second paint and swings between 1 and 2, reversing
                    // at each end; out-of-range values restart at 1.
                    if (this.animToggle) {
                        this.animFrames[itemNo] = (byte)(this.animFrames[itemNo] + this.animStep);
                    }
                    this.animToggle = !this.animToggle;
                }
                if (this.selected == itemNo) {
                    if (this.animFrames[itemNo] < 0 || this.animFrames[itemNo] > 2) {
                        this.animFrames[itemNo] = 1;
                    }
                    if (this.animFrames[itemNo] >= 2) {
                        this.animStep = -1;
                    }
                    if (this.animFrames[itemNo] <= 1) {
                        this.animStep = 1;
                    }
                } else {
                    this.animFrames[itemNo] = 2;
                }
                int frameW = this.owner.images[this.itemIndexes[itemNo]].getWidth();
                int halfW = frameW / 2;
                // Icons are centered with half the image width, since one frame is half of it, and
                // with the full image height.
                int cellRem = (int)(this.cellWidth - halfW);
                int frameH = this.owner.images[this.itemIndexes[itemNo]].getHeight();
                int heightRem = (int)(this.rowHeight - frameH);
                int itemX = (int)cellRem >> 1;
                int itemY = heightRem >> 1;
                int clipX = (int)(this.leftMargin + this.gapX + col * (this.cellWidth + this.gapX));
                int clipY = (int)(this.topBarHeight + this.gapY + row * (this.rowHeight + this.gapY) - this.scrollPos + this.centerOffset);
                // The selected icon is raised by the bounce offset, and its clip reaches
                // highlightHeight above the top bar so the raised part is not cut.
                clipY -= this.selected == itemNo ? this.highlightOffsets[0] : 0;
                int drawX = clipX + itemX;
                int drawY = clipY + itemY;
                int clipHeight = this.selected != itemNo ? 0 : this.highlightHeight;
                int scissorY = this.selected != itemNo ? (int)top : top - this.highlightHeight;
                // the image strip holds the frames side by side; clip to one frame
                g.setClip(drawX, scissorY, halfW, (int)(offset + clipHeight));
                // Shifting left by halfW times frame minus one shows the left half for frame 1 and
                // the right half for frame 2.
                g.drawImage(this.owner.images[this.itemIndexes[itemNo]], drawX - halfW * (this.animFrames[itemNo] - 1), drawY, Graphics.TOP | Graphics.LEFT);
                // The walk ends at the last item, leaving the empty cells of a short last row
                // undrawn.
                if ((itemNo = (byte)(itemNo + 1)) < this.available.length) continue;
                break;
            }
            if (itemNo >= this.available.length) break;
            if (row > this.totalRows) break;
        }
    }


    /**
     * Walks the text adding character widths; the first character that crosses wrapWidth starts
     * the drawn run, and curX holds how far that character starts past wrapWidth. Characters are
     * collected until the total passes wrapWidth plus segmentWidth, and the run is drawn at x plus
     * curX, clipped to segmentWidth and two lines. With padEnd, spaces are appended until they are
     * at least minWidth wide. The walk stops before the last character, which with padEnd and a
     * positive minWidth is one of the added spaces.
     */
    private void drawWrappedText(Graphics g, TextFont font, String text, int wrapWidth, int segmentWidth, int minWidth, int x, int y, boolean padEnd) {
        int totalChars = 0;
        int totalW = 0;
        int curX = 0;
        String firstRow = "";
        String secondRow = "";
        int breakPos = -1;
        String padAppend = "";
        if (padEnd) {
            while (font.stringWidth(padAppend) < minWidth) {
                padAppend = String.valueOf(padAppend) + " ";
            }
            text = String.valueOf(text) + padAppend;
        }
        while (true) {
            if (totalChars >= text.length() - 1) {
                font.stringWidth(firstRow);
                font.stringWidth(text);
                break;
            }
            char ch = text.charAt(totalChars);
            int charW = font.charWidth(ch);
            totalW += charW;
            if (breakPos == -1 && totalW > wrapWidth) {
                curX = totalW - charW - wrapWidth;
                breakPos = totalChars;
            }
            if (breakPos != -1) {
                secondRow = String.valueOf(secondRow) + ch;
            }
            if (totalW > wrapWidth + segmentWidth) break;
            firstRow = String.valueOf(firstRow) + ch;
            ++totalChars;
        }
        g.setClip(Math.max(x, this.padding), y, segmentWidth, font.fontHeight() * 2);
        font.drawString(g, secondRow, x + curX, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Steps one row down in the same column. Past the items but inside the last grid row it falls
     * back to the last item; below the grid it wraps to the top of the column. Example with 7
     * items in 3 columns: 5 goes to 8 and then 6; 6 goes to 9, then wraps through 6 and 3 to 0.
     */
    public final void moveDown() {
        this.selected = (byte)(this.selected + this.columns);
        if (this.selected >= this.available.length) {
            if (this.selected < this.totalRows * this.columns) {
                while (this.selected >= this.available.length) {
                    --this.selected;
                }
            } else {
                while (this.selected - this.columns >= 0) {
                    this.selected = (byte)(this.selected - this.columns);
                }
            }
        }
        this.refreshScroll();
    }

    public final String openSelected() {
        // In demo mode at the top level, the item at table position zero asks the owner to reload
        // the menu and returns an empty command.
        if (this.owner.isDemo && this.owner.menuLevel <= 0 && this.itemIndexes[this.selected] == 0) {
            this.owner.requestMenuReload();
            return "";
        }
        // Saved so the constructor can restore this scroll row and item on return.
        this.owner.itemIndex = this.scrollRow;
        this.owner.menuCursors[0] = this.selected;
        this.owner.repaintNeeded = true;
        // The new level records the label and the one-based table row of the chosen item.
        ++this.owner.menuLevel;
        this.owner.menuNames[this.owner.menuLevel] = this.labels[this.selected];
        this.owner.itemIndexes[this.owner.menuLevel] = (short)(this.itemIndexes[this.selected] + 1);
        return "open_my_interface_select";
    }

    public final void movePrevious() {
        // Steps back one item, wrapping from the first to the last.
        --this.selected;
        if (this.selected < 0) {
            this.selected = (byte)(this.available.length - 1);
        }
        this.refreshScroll();
    }

    public final void moveNext() {
        // Steps forward one item, wrapping from the last to the first.
        ++this.selected;
        if (this.selected >= this.available.length) {
            this.selected = 0;
        }
        this.refreshScroll();
    }

    /**
     * Steps one row up; from the top row it wraps to the lowest item in that column, or to the
     * last item when that column's cell in the short last row is empty. Example with 7 items in 3
     * columns: 0 goes to 6; 2 walks down to 5, then 8 falls back to 6.
     */
    public final void moveUp() {
        this.selected = (byte)(this.selected - this.columns);
        if (this.selected < 0) {
            while (this.selected + this.columns < this.available.length) {
                this.selected = (byte)(this.selected + this.columns);
            }
            if (this.selected + this.columns >= this.available.length && this.selected + this.columns < this.totalRows * this.columns) {
                this.selected = (byte)(this.selected + this.columns);
                while (this.selected >= this.available.length) {
                    --this.selected;
                }
            }
        }
        this.refreshScroll();
    }
}
