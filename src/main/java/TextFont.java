import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The font the screens measure and draw with. Glyphs are drawn with the platform font; a glyph
 * index is a position in TextFormatter's character table, so '0' is 16 and the line breaks
 * '\r' and '\n' are -83 and -82.
 */
public final class TextFont {
    final Font face;
    final int color;
    /**
     * The character of each glyph index; indices past the table read as a space.
     */
    final String table;
    /**
     * widths[2][glyph] is the glyph's advance, 0 for the two line breaks.
     */
    int[][] widths;
    int spacing = 0;
    int lineGap = 2;
    int trailingSpace = 0;

    public TextFont(Font face, int color) {
        this.face = face;
        this.color = color;
        byte[] all = new byte[256];
        for (int i = 0; i < all.length; ++i) {
            all[i] = (byte)i;
        }
        this.table = TextFormatter.bytesToString(all);
        this.widths = new int[3][256];
        for (int i = 0; i < this.table.length(); ++i) {
            char ch = this.table.charAt(i);
            this.widths[2][i] = ch == '\r' || ch == '\n' ? 0 : face.charWidth(ch);
        }
    }

    /**
     * Position of ch in the character table, 0 when it is not there.
     */
    public final int glyphIndex(int ch) {
        int index = this.table.indexOf(ch);
        return index < 0 ? 0 : index;
    }

    public final int charWidth(char ch) {
        int w = this.widths[2][this.glyphIndex(ch)];
        return w > 0 ? this.spacing + w : 0;
    }

    /**
     * Measured as TextFormatter.measureRange does; the line breaks have no width.
     */
    public final int byteWidth(byte[] glyphs) {
        int total = 0;
        for (int i = 0; glyphs != null && i < glyphs.length; ++i) {
            int w = this.widths[2][glyphs[i] & 255];
            if (w > 0) {
                total += this.spacing + w;
            }
        }
        return total;
    }

    public final int stringWidth(String text) {
        return this.byteWidth(this.toGlyphs(text));
    }

    public final int fontHeight() {
        return this.face.getHeight();
    }

    public final int lineHeight() {
        return this.fontHeight() + this.lineGap;
    }

    private byte[] toGlyphs(String text) {
        byte[] glyphs = new byte[text.length()];
        for (int i = 0; i < glyphs.length; ++i) {
            glyphs[i] = (byte)this.glyphIndex(text.charAt(i));
        }
        return glyphs;
    }

    /**
     * Draws glyph by glyph at the measured advances, so drawing matches byteWidth.
     */
    public final void drawBytes(Graphics g, byte[] glyphs, int x, int y, int anchor) {
        if ((anchor & Graphics.RIGHT) != 0) {
            x -= this.byteWidth(glyphs);
        } else if ((anchor & Graphics.HCENTER) != 0) {
            x -= this.byteWidth(glyphs) >> 1;
        }
        g.setFont(this.face);
        g.setColor(this.color);
        for (int i = 0; glyphs != null && i < glyphs.length; ++i) {
            int w = this.widths[2][glyphs[i] & 255];
            if (w > 0) {
                g.drawChar(this.table.charAt(glyphs[i] & 255), x, y, Graphics.TOP | Graphics.LEFT);
                x += this.spacing + w;
            }
        }
    }

    public final void drawString(Graphics g, String text, int x, int y, int anchor) {
        this.drawBytes(g, this.toGlyphs(text), x, y, anchor);
    }

    public final void drawText(Graphics g, String text, int x, int y, int anchor) {
        this.drawString(g, text, x, y, anchor);
    }
}
