/*
 * Turns text into byte rows ready for drawing, keeps small animation state in plain arrays, and
 * reads and writes length-prefixed records through one shared cursor. Every read and write method
 * works on buffer at offset and advances offset, so records must be read back in the order they
 * were written. Counts and shorts are stored low byte first, and a zero count reads back as null.
 * Resource text flows through loadText into glyph bytes and then through wrapText, which can run
 * markHyphens first, while measureRange and translateByte size glyphs from the same widths[2] row
 * and spacing. The sort methods return the reordered main array and leave the matching side arrays
 * in labels, values or encoded.
 */
import java.util.Calendar;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Converts text between two byte forms, and bytes of one form are not valid in the other. The
 * first form is indices into a fixed character table, used by decodeText, encodeText and string
 * records. The second is glyph indices from the TextFont, used by charToByte, encodeChars,
 * loadText, utf16ToBytes and wrapText. The class also reads
 * and writes little-endian records in buffer, wraps glyph text to a pixel width and draws anchored
 * images.
 */
public final class TextFormatter {
    /**
     * Supplies screenWidth and screenHeight, which bound the clip and the visibility test in
     * drawAlignedClipped.
     */
    GameScreen view;
    /**
     * Maps chars to glyph indices and provides the widths[2] row and spacing used to measure glyph
     * bytes.
     */
    final TextFont charset;
    /**
     * Record storage for the read and write methods; it must be set and large enough before any of
     * them runs, as none of them checks bounds.
     */
    byte[] buffer;
    /**
     * Shared cursor into buffer, starting at 0x14, i.e. 20; each read or write moves it past the
     * bytes it handled, so reading back what was written needs it set back to where writing began.
     */
    int offset = 0x14;
    /**
     * Side output of sortByKeys: the second key-aligned array, reordered like the keys.
     */
    String[] labels;
    /**
     * Side output of sortByKeys: the third key-aligned array, reordered like the keys.
     */
    String[] values;
    /**
     * Side output of sortRows: the byte rows reordered like the returned string rows.
     */
    byte[][] encoded;

    /**
     * Keeps the screen for clipping and the font for glyph lookups; buffer stays null until it is
     * set.
     */
    public TextFormatter(GameScreen gameScreen, TextFont textFont) {
        this.view = gameScreen;
        this.charset = textFont;
    }

    /**
     * Grows only when the array is non-null, non-empty and no longer than size; otherwise the
     * same array is returned. Length 3 with size = 5 gives a new length-5 array with 2 trailing
     * nulls. The copy is shallow.
     */
    public static String[][] resizeStringRows(String[][] rows, int size) {
        if (rows != null && rows.length > 0 && rows.length <= size) {
            String[][] grown = new String[Math.max(size, rows.length)][];
            System.arraycopy(rows, 0, grown, 0, rows.length);
            return grown;
        }
        return rows;
    }

    /**
     * Same growth rule as resizeStringRows for a flat String array; splitLinesLimited uses it to
     * grow its piece buffer. Null, empty or longer arrays come back unchanged.
     */
    private static String[] resizeStrings(String[] strings, int size) {
        if (strings != null && strings.length > 0 && strings.length <= size) {
            String[] grown = new String[Math.max(size, strings.length)];
            System.arraycopy(strings, 0, grown, 0, strings.length);
            return grown;
        }
        return strings;
    }

    /**
     * Same growth rule for byte rows; wrapText uses it to grow its row buffer by 100 slots.
     */
    private static byte[][] resizeByteRows(byte[][] rows, int size) {
        if (rows != null && rows.length > 0 && rows.length <= size) {
            byte[][] grown = new byte[Math.max(size, rows.length)][];
            System.arraycopy(rows, 0, grown, 0, rows.length);
            return grown;
        }
        return rows;
    }

    /**
     * Same growth rule for a byte array, so [1, 2] with size 4 gives [1, 2, 0, 0]; markHyphens
     * uses it for its output buffer.
     */
    public static byte[] resizeBytes(byte[] bytes, int size) {
        if (bytes != null && bytes.length > 0 && bytes.length <= size) {
            byte[] grown = new byte[Math.max(size, bytes.length)];
            System.arraycopy(bytes, 0, grown, 0, bytes.length);
            return grown;
        }
        return bytes;
    }

    /**
     * The value starts at 0, not at the low bound, and the bounds are sorted so [1] <= [2]. [5]
     * holds speed only when wrap is set, so wrapping needs both wrap and a nonzero speed. A
     * divider above 1 appends a counter and divider, giving 8 bytes instead of 6.
     */
    static byte[] newOscillator(int boundA, int boundB, int step, int speed, boolean wrap, int divider) {
        // Index layout: 0 value, 1 low, 2 high, 3 step, 4 signed speed, 5 wrap flag, then 6
        // counter and 7 divider when present.
        byte[] osc = new byte[(divider>1?2:0)+6];
        osc[0] = 0;
        osc[1] = (byte)Math.min(boundA, boundB);
        osc[2] = (byte)Math.max(boundA, boundB);
        osc[3] = (byte)step;
        osc[4] = (byte)speed;
        osc[5] = (byte)(wrap ? speed : 0);
        if (divider > 1) {
            osc[6] = 0;
            osc[7] = (byte)divider;
        }
        return osc;
    }

    /**
     * Moves the value by step * speed. Without wrap the value bounces: at or past high it is
     * clamped to high and speed turns negative, and at or below low it is clamped to low and speed
     * turns positive. With wrap, passing high jumps to low and passing low jumps to high. For low
     * 0, high 10, step 3, speed 1 and no wrap, the value runs 3, 6, 9, 10, then 7.
     */
    static void stepOscillator(byte[] bArr) {
        boolean z;
        // With a divider only every divider-th call moves the value: divider 3 returns on the
        // first two calls and steps on the third. Arrays of length 6 have no counter and step on
        // every call.
        if (bArr.length > 6 && bArr[7] >= 2) {
            bArr[6] = (byte)(bArr[6] + 1);
            if (bArr[6] < bArr[7]) {
                return;
            }
            bArr[6] = 0;
        }
        bArr[0] = (byte)(bArr[0] + (bArr[3] * bArr[4]));
        if (bArr[5] == 0) {
            z = true;
        } else {
            z = false;
        }
        if (bArr[0] >= bArr[2]) {
            if (z) {
                bArr[4] = (byte)(-Math.abs(bArr[4]));
                bArr[0] = bArr[2];
            } else {
                bArr[0] = bArr[1];
                return;
            }
        }
        if (bArr[0] <= bArr[1]) {
            if (z) {
                bArr[4] = (byte)Math.abs(bArr[4]);
                bArr[0] = bArr[1];
                return;
            }
            bArr[0] = bArr[2];
        }
    }

    /**
     * Slot layout read by stepEnvelope: 0 value, 1 velocity, 2 scale, 3 mode; slot 4 is not read
     * by stepEnvelope.
     */
    private static short[] newEnvelope(int i, int i2, int i3, int i4, int i5) {
        short[] sArr = new short[5];
        sArr[0] = (short)i;
        sArr[1] = (short)i2;
        sArr[2] = (short)i3;
        sArr[3] = (short)i4;
        sArr[4] = (short)i5;
        return sArr;
    }

    /**
     * Builds a mode-0 envelope with scale 1 starting at value. For value == 0, the velocity is
     * made more negative until the running total from height drops to 0 or below. For example,
     * height = 5 gives 4, 2, -1 and a start velocity of -3, so the value climbs to 6 and then
     * falls back to 0.
     */
    final short[] newBounce(int value, int height) {
        int total = height;
        int velocity = 0;
        if (value == 0) {
            while (total > value) {
                velocity = velocity - 1;
                total += velocity;
            }
        } else {
            // For nonzero value, the target is raised to at least height.
            if (value < total) {
                value = total;
            }
            velocity = 0;
            // Once total drops below 0 the velocity flips to positive and doubles, so the start
            // velocity can end positive: value 3 with height 2 ends with velocity 2.
            while (total <= value) {
                velocity = velocity - 1;
                total += velocity;
                if (total < 0) {
                    velocity = 2 * Math.abs(velocity);
                }
            }
        }
        return newEnvelope(value, velocity, 1, 0, 1000);
    }

    /**
     * Advances an array from newEnvelope by one step. Mode 0 subtracts velocity * scale from the
     * value and then adds 1 to velocity, so a negative velocity lifts the value, slows and lets it
     * fall back. Other modes, and a zero scale, leave the array unchanged.
     */
    static void stepEnvelope(short[] sArr) {
        if (sArr[3] == 0) {
            if (sArr[2] == 0) {
                return;
            }
            sArr[0] = (short)(sArr[0] - (sArr[1] * sArr[2]));
            // On reaching 0 or below the value is pinned at 0; a velocity of size 1 or less then
            // zeros velocity and scale, and the zero scale makes later calls return at once.
            if (sArr[0] <= 0) {
                sArr[0] = 0;
                if (Math.abs(sArr[1]) <= 1) {
                    sArr[1] = 0;
                    sArr[2] = 0;
                } else {
                    // Otherwise it rebounds with -(|velocity >> 1| - 1): 6 gives -2, and 3 gives
                    // 0, which stops on the next hit.
                    sArr[1] = (short)(-((Math.abs(sArr[1] >> 1)) - 1));
                }
            } else {
                sArr[1] = (short)(sArr[1] + 1);
            }
        } else if (sArr[3] == 1) {
            if (sArr[2] == 0) {
                return;
            }
            // Mode 1 pulls the value back toward 0: each step velocity grows by 1 toward the
            // value's sign, and s keeps the old value to spot a zero crossing.
            short s = sArr[0];
            sArr[0] = (short)(sArr[0] - (sArr[1] * sArr[2]));
            sArr[1] = (short)(sArr[1] + (sArr[0] < 0 ? -1 : 1));
            // Landing exactly on 0 stops the motion for good.
            if (Math.abs(sArr[0]) <= 0) {
                sArr[1] = 0;
                sArr[2] = 0;
            } else if ((s >= 0 && sArr[0] < 0) || (s <= 0 && sArr[0] > 0)) {
                // Crossing zero keeps three quarters of the velocity, rounded down in size: 4
                // gives 3 and -5 gives -3.
                sArr[1] = (short)((Math.abs(sArr[1] * 3) >> 2) * (sArr[1] > 0 ? 1 : -1));
            }
        }
    }

    /**
     * Reads each byte as 0..255 and takes the char at that index of the fixed character table; an
     * index at or past the table's end falls back to index 0. Null or empty input gives an empty
     * string. readString relies on it, so it undoes encodeText for chars present in the table.
     */
    static String decodeText(byte[] bArr) {
        if (bArr == null || bArr.length == 0) {
            return "";
        }
        String str = "";
        for (byte b2 : bArr) {
            int i = b2;
            if (b2 < 0) {
                i += 256;
            }
            if (i >= " !\"#$%&'()*+,-./0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ[\\] _\u0410\u0411\u0412\u0413\u0414\u0415\u0416\u0417\u0418\u0419\u041a\u041b\u041c\u041d\u041e\u041f\u0420\u0421\u0422\u0423\u0424\u0425\u0426\u0427\u0428\u0429\u042a\u042b\u042c\u042d\u042e\u042f    abcdefghijklmnopqrstuvwxyz     \u0430\u0431\u0432\u0433\u0434\u0435\u0436\u0437\u0438\u0439\u043a\u043b\u043c\u043d\u043e\u043f\u0440\u0441\u0442\u0443\u0444\u0445\u0446\u0447\u0448\u0449\u044a\u044b\u044c\u044d\u044e\u044f          \r\n".length()) {
                i = 0;
            }
            str = str + " !\"#$%&'()*+,-./0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ[\\] _\u0410\u0411\u0412\u0413\u0414\u0415\u0416\u0417\u0418\u0419\u041a\u041b\u041c\u041d\u041e\u041f\u0420\u0421\u0422\u0423\u0424\u0425\u0426\u0427\u0428\u0429\u042a\u042b\u042c\u042d\u042e\u042f    abcdefghijklmnopqrstuvwxyz     \u0430\u0431\u0432\u0433\u0434\u0435\u0436\u0437\u0438\u0439\u043a\u043b\u043c\u043d\u043e\u043f\u0440\u0441\u0442\u0443\u0444\u0445\u0446\u0447\u0448\u0449\u044a\u044b\u044c\u044d\u044e\u044f          \r\n".charAt(i);
        }
        return str;
    }

    /**
     * Same lookup as decodeText without the null check, so bArr must not be null; an empty array
     * still gives an empty string.
     */
    static final String bytesToString(byte[] bArr) {
        String str = "";
        for (byte b2 : bArr) {
            int i = b2;
            if (b2 < 0) {
                i += 256;
            }
            if (i >= " !\"#$%&'()*+,-./0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ[\\] _\u0410\u0411\u0412\u0413\u0414\u0415\u0416\u0417\u0418\u0419\u041a\u041b\u041c\u041d\u041e\u041f\u0420\u0421\u0422\u0423\u0424\u0425\u0426\u0427\u0428\u0429\u042a\u042b\u042c\u042d\u042e\u042f    abcdefghijklmnopqrstuvwxyz     \u0430\u0431\u0432\u0433\u0434\u0435\u0436\u0437\u0438\u0439\u043a\u043b\u043c\u043d\u043e\u043f\u0440\u0441\u0442\u0443\u0444\u0445\u0446\u0447\u0448\u0449\u044a\u044b\u044c\u044d\u044e\u044f          \r\n".length()) {
                i = 0;
            }
            str = str + " !\"#$%&'()*+,-./0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ[\\] _\u0410\u0411\u0412\u0413\u0414\u0415\u0416\u0417\u0418\u0419\u041a\u041b\u041c\u041d\u041e\u041f\u0420\u0421\u0422\u0423\u0424\u0425\u0426\u0427\u0428\u0429\u042a\u042b\u042c\u042d\u042e\u042f    abcdefghijklmnopqrstuvwxyz     \u0430\u0431\u0432\u0433\u0434\u0435\u0436\u0437\u0438\u0439\u043a\u043b\u043c\u043d\u043e\u043f\u0440\u0441\u0442\u0443\u0444\u0445\u0446\u0447\u0448\u0449\u044a\u044b\u044c\u044d\u044e\u044f          \r\n".charAt(i);
        }
        return str;
    }

    /**
     * Takes code as a signed value, without the +256 step decodeText uses.
     */
    static char byteToChar(byte code) {
        int index = code;
        if (code > " !\"#$%&'()*+,-./0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ[\\] _\u0410\u0411\u0412\u0413\u0414\u0415\u0416\u0417\u0418\u0419\u041a\u041b\u041c\u041d\u041e\u041f\u0420\u0421\u0422\u0423\u0424\u0425\u0426\u0427\u0428\u0429\u042a\u042b\u042c\u042d\u042e\u042f    abcdefghijklmnopqrstuvwxyz     \u0430\u0431\u0432\u0433\u0434\u0435\u0436\u0437\u0438\u0439\u043a\u043b\u043c\u043d\u043e\u043f\u0440\u0441\u0442\u0443\u0444\u0445\u0446\u0447\u0448\u0449\u044a\u044b\u044c\u044d\u044e\u044f          \r\n".length()) {
            index = 0;
        }
        return " !\"#$%&'()*+,-./0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ[\\] _\u0410\u0411\u0412\u0413\u0414\u0415\u0416\u0417\u0418\u0419\u041a\u041b\u041c\u041d\u041e\u041f\u0420\u0421\u0422\u0423\u0424\u0425\u0426\u0427\u0428\u0429\u042a\u042b\u042c\u042d\u042e\u042f    abcdefghijklmnopqrstuvwxyz     \u0430\u0431\u0432\u0433\u0434\u0435\u0436\u0437\u0438\u0439\u043a\u043b\u043c\u043d\u043e\u043f\u0440\u0441\u0442\u0443\u0444\u0445\u0446\u0447\u0448\u0449\u044a\u044b\u044c\u044d\u044e\u044f          \r\n".charAt(index);
    }

    /**
     * The glyph index is cut to a byte, so indices above 127 come back negative: 174 becomes -82.
     * The glyph bytes compared elsewhere, such as -82, -83 and -84, are indices above 127 in this
     * signed form.
     */
    final byte charToByte(char ch) {
        return (byte) this.charset.glyphIndex(ch);
    }

    /**
     * Compares the first length bytes of both arrays; it is false when either array is shorter
     * than length and true for length 0.
     */
    public static boolean hasPrefix(byte[] row, byte[] prefix, int length) {
        if (row.length < length || prefix.length < length) {
            return false;
        }
        boolean match = true;
        int pos = 0;
        while (match && pos < length) {
            if (row[pos] != prefix[pos]) {
                match = false;
            }
            pos++;
        }
        return match;
    }

    /**
     * Reads at most the first maxDigits characters, taking the last one as units, so "123" gives
     * 3 + 20 + 100 = 123. Non-digits are not rejected and the total is cut to a short, so
     * "40000" becomes
     * -25536. An empty string gives 0.
     */
    private static short parseDigits(String text, int maxDigits) {
        int total = 0;
        int unit = 1;
        // Starting at min(length, maxDigits) - 1 keeps the last read char as units, so
        // parseDigits("123", 2) reads "12" and gives 12.
        for (int pos = Math.min(text.length() - 1, maxDigits - 1); pos >= 0; pos--) {
            total += (text.charAt(pos) - '0') * unit;
            unit *= 10;
        }
        return (short)total;
    }

    public final short parseNumber(String text) {
        return parseDigits(text, text.length());
    }

    /**
     * Strips newline and CR glyph bytes, looked up through charset, from both ends, one byte per
     * copy, but never below one byte, so a row of only line breaks keeps one of them. Null and
     * empty rows come back as is.
     */
    private byte[] trimLineBreaks(byte[] bArr) {
        byte b2 = this.charToByte('\n');
        byte b3 = this.charToByte('\r');
        if (bArr != null && bArr.length > 0) {
            while (bArr.length >= 2) {
                int b4 = bArr.length;
                if (bArr[0] != b2 && bArr[0] != b3) {
                    break;
                }
                byte[] bArr2 = new byte[(b4-1)];
                System.arraycopy(bArr, 1, bArr2, 0, bArr.length-1);
                bArr = bArr2;
            }
            while (bArr.length >= 2) {
                int length = bArr.length;
                if (bArr[bArr.length-1] != b2 && bArr[bArr.length-1] != b3) {
                    break;
                }
                byte[] bArr3 = new byte[length-1];
                System.arraycopy(bArr, 0, bArr3, 0, bArr.length-1);
                bArr = bArr3;
            }
        }
        return bArr;
    }

    /**
     * Trims each row in place in the given outer array and returns that same array.
     */
    public final byte[][] trimLineBreakRows(byte[][] bArr) {
        if (bArr != null && bArr.length > 0) {
            for (int i = 0; i < bArr.length; i++) {
                bArr[i] = trimLineBreaks(bArr[i]);
            }
        }
        return bArr;
    }

    /**
     * Returns a new array of the non-null rows in their order, so [a, null, b] gives [a, b].
     * Source entries are set to null as they move, so the input array ends all null.
     */
    public static byte[][] removeNullRows(byte[][] bArr) {
        int i = 0;
        for (int i2 = 0; i2 < bArr.length; i2++) {
            if (bArr[i2] != null) {
                i++;
            }
        }
        byte[][] bArr2 = new byte[i][];
        int i3 = 0;
        for (int i4 = 0; i4 < bArr.length; i4++) {
            if (bArr[i4] != null) {
                bArr2[i3] = bArr[i4];
                bArr[i4] = null;
                i3++;
            }
        }
        return bArr2;
    }

    /**
     * Same as removeNullRows for string rows, with the same clearing of the input.
     */
    public static String[][] removeNullStringRows(String[][] strArr) {
        int i = 0;
        for (int i2 = 0; i2 < strArr.length; i2++) {
            if (strArr[i2] != null) {
                i++;
            }
        }
        String[][] strArr2 = new String[i][];
        int i3 = 0;
        for (int i4 = 0; i4 < strArr.length; i4++) {
            if (strArr[i4] != null) {
                strArr2[i3] = strArr[i4];
                strArr[i4] = null;
                i3++;
            }
        }
        return strArr2;
    }

    /**
     * Like trimLineBreaks but strips 0 bytes, again keeping at least one byte: [0, 5, 0, 0] gives
     * [5] and [0, 0] gives [0].
     */
    private static byte[] trimZeros(byte[] bArr) {
        if (bArr != null && bArr.length > 0) {
            while (bArr.length >= 2) {
                int b2 = bArr.length;
                if (bArr[0] != 0) {
                    break;
                }
                byte[] bArr2 = new byte[(b2-1)];
                System.arraycopy(bArr, 1, bArr2, 0, bArr.length-1);
                bArr = bArr2;
            }
            while (bArr.length >= 2) {
                int length = bArr.length;
                if (bArr[bArr.length-1] != 0) {
                    break;
                }
                byte[] bArr3 = new byte[length-1];
                System.arraycopy(bArr, 0, bArr3, 0, bArr.length-1);
                bArr = bArr3;
            }
        }
        return bArr;
    }

    /**
     * Applies trimZeros to each row in place and returns the same outer array.
     */
    public final byte[][] trimZeroRows(byte[][] bArr) {
        if (bArr != null && bArr.length > 0) {
            for (int i = 0; i < bArr.length; i++) {
                bArr[i] = trimZeros(bArr[i]);
            }
        }
        return bArr;
    }

    /**
     * Unlike the byte trims it may empty the string, so "  " gives "". Only the space char is
     * removed, not tabs or line breaks; null comes back as null.
     */
    public static String trimSpaces(String str) {
        if (str != null && str.length() > 0) {
            while (str.length() >= 1) {
                int length = str.length();
                if (str.charAt(0) != ' ') {
                    break;
                }
                str = str.substring(1, length);
            }
            while (str.length() >= 1) {
                int length2 = str.length();
                if (str.charAt(str.length()-1) != ' ') {
                    break;
                }
                str = str.substring(0, length2-1);
            }
        }
        return str;
    }

    /**
     * Anchor values: 1 top-left, 2 top-center, 3 top-right, 4 left-middle, 5 and 8 center,
     * 6 right-middle, 7 bottom-left, 9 bottom-right. Unknown values act as 1.
     */
    private void drawAlignedClipped(Graphics graphics, Image image, int x, int y, int anchor, boolean clip, int clipLeft, int clipTop, int clipRight, int clipBottom) {
        if (image != null) {
            if (anchor != 1) {
                switch (anchor) {
                    case 2:
                        // Halving uses >> 1, which rounds down: width 7 moves x left by 3.
                        x -= image.getWidth() >> 1;
                        break;
                    case 3:
                        x -= image.getWidth();
                        break;
                    case 4:
                        y -= image.getHeight() >> 1;
                        break;
                    case 5:
                        y -= image.getHeight() >> 1;
                        x -= image.getWidth() >> 1;
                        break;
                    case 6:
                        y -= image.getHeight() >> 1;
                        x -= image.getWidth();
                        break;
                    case 7:
                        y -= image.getHeight();
                        break;
                    case 8:
                        y -= image.getHeight() >> 1;
                        x -= image.getWidth() >> 1;
                        break;
                    case 9:
                        y -= image.getHeight();
                        x -= image.getWidth();
                        break;
                }
            }
            // In clipping mode, images wholly outside the view are skipped, and a clip limited to
            // clipLeft..clipRight by clipTop..clipBottom is set. The clip stays set after the draw,
            // so later drawing is still clipped.
            if (clip) {
                // width and height hold the right and bottom edges here, not sizes.
                int width = x + image.getWidth();
                int height = y + image.getHeight();
                // The visibility test uses the view's screen size, not the clip bounds.
                if (x <= this.view.screenWidth && y <= this.view.screenHeight && width >= 0 && height >= 0) {
                    if (width > clipRight) {
                        width = clipRight;
                    }
                    if (height > clipBottom) {
                        height = clipBottom;
                    }
                    short left = (short)x;
                    short top = (short)y;
                    if (left < clipLeft) {
                        width = (short) (width + (left - clipLeft));
                        left = (short) clipLeft;
                    }
                    if (top < clipTop) {
                        height = (short) (height + (top - clipTop));
                        top = (short) clipTop;
                    }
                    if (width - x != 0 || height - y != 0) {
                        graphics.setClip(left, top, width - x, height - y);
                    } else {
                        return;
                    }
                } else {
                    return;
                }
            }
            // Alignment was already applied above.
            graphics.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Uses the whole screen as the clip bounds.
     */
    public final void drawAligned(Graphics graphics, Image image, int x, int y, int anchor, boolean clip) {
        drawAlignedClipped(graphics, image, x, y, anchor, clip, 0, 0, this.view.screenWidth, this.view.screenHeight);
    }

    /**
     * Reads a two-byte count, then that many raw bytes. A count of 0 gives null, so an empty array
     * written by writeBytes reads back as null.
     */
    private byte[] readBytes() {
        short c2 = readShort();
        if (c2 == 0) {
            return null;
        }
        byte[] bArr = new byte[c2];
        for (int i = 0; i < c2; i++) {
            bArr[i] = this.buffer[this.offset];
            this.offset = this.offset + 1;
        }
        return bArr;
    }

    /**
     * Reads a row count, then each row with readBytes; rows that were null or empty when written
     * come back null.
     */
    final byte[][] readByteRows() {
        short c2 = readShort();
        if (c2 == 0) {
            return null;
        }
        byte[][] bArr = new byte[c2][];
        for (int i = 0; i < c2; i++) {
            bArr[i] = readBytes();
        }
        return bArr;
    }

    /**
     * Rebuilds four bytes, lowest first, as writeInt stores them: 01 02 00 00 gives 513. The top
     * byte shifted by 24 sets the sign, so FF FF FF FF gives -1.
     */
    final int readInt() {
        int b2 = this.buffer[this.offset];
        this.offset = this.offset + 1;
        int i = b2;
        if (b2 < 0) {
            i += 256;
        }
        int b3 = this.buffer[this.offset];
        this.offset = this.offset + 1;
        int i2 = b3;
        if (b3 < 0) {
            i2 += 256;
        }
        int b4 = this.buffer[this.offset];
        this.offset = this.offset + 1;
        int i3 = b4;
        if (b4 < 0) {
            i3 += 256;
        }
        int b5 = this.buffer[this.offset];
        this.offset = this.offset + 1;
        int i4 = b5;
        if (b5 < 0) {
            i4 += 256;
        }
        return i + (i2 << 8) + (i3 << 16) + (i4 << 24);
    }

    /**
     * Two bytes, lowest first: 34 12 gives 0x1234, i.e. 4660. A high byte of 0x80 or more comes
     * back negative after the cast.
     */
    private short readShort() {
        int b2 = this.buffer[this.offset];
        this.offset = this.offset + 1;
        int i = b2;
        if (b2 < 0) {
            i += 256;
        }
        int b3 = this.buffer[this.offset];
        this.offset = this.offset + 1;
        int i2 = b3;
        if (b3 < 0) {
            i2 += 256;
        }
        return (short)(i + (i2 << 8));
    }

    /**
     * A count, then each value as two bytes, lowest first, the layout writeShortArray writes;
     * count 0 gives null.
     */
    final short[] readShortArray() {
        short c2 = readShort();
        if (c2 == 0) {
            return null;
        }
        short[] sArr = new short[c2];
        for (int i = 0; i < c2; i++) {
            int b2 = this.buffer[this.offset];
            this.offset = this.offset + 1;
            int i2 = b2;
            if (b2 < 0) {
                i2 += 256;
            }
            int b3 = this.buffer[this.offset];
            this.offset = this.offset + 1;
            int i3 = b3;
            if (b3 < 0) {
                i3 += 256;
            }
            sArr[i] = (short)(i2 + (i3 << 8));
        }
        return sArr;
    }

    /**
     * Decodes through the fixed character table, so a string stored with length 0 comes back as
     * "".
     */
    private String readString() {
        return decodeText(readBytes());
    }

    /**
     * Count, then that many strings; count 0 gives null rather than an empty array.
     */
    final String[] readStrings() {
        short c2 = readShort();
        if (c2 == 0) {
            return null;
        }
        String[] strArr = new String[c2];
        for (int i = 0; i < c2; i++) {
            strArr[i] = readString();
        }
        return strArr;
    }

    /**
     * Six bytes: year minus 2000, month 1..12, day, hour 0..23, minute and second.
     */
    public final byte[] currentTimestamp() {
        Calendar instance = Calendar.getInstance();
        int year = instance.get(Calendar.YEAR);
        int month = monthNumber(instance.get(Calendar.MONTH));
        int day = instance.get(Calendar.DAY_OF_MONTH);
        int hour = instance.get(Calendar.HOUR_OF_DAY);
        int minute = instance.get(Calendar.MINUTE);
        int second = instance.get(Calendar.SECOND);
        byte[] stamp = new byte[6];
        stamp[0] = (byte)(year - 2000);
        stamp[1] = (byte)month;
        stamp[2] = (byte)day;
        stamp[3] = (byte)hour;
        stamp[4] = (byte)minute;
        stamp[5] = (byte)second;
        return stamp;
    }

    /**
     * Formats day/month/yy with no zero padding, keeping only the last two digits of the year.
     */
    public final String currentDate() {
        Calendar instance = Calendar.getInstance();
        int year = instance.get(Calendar.YEAR);
        int month = monthNumber(instance.get(Calendar.MONTH));
        int day = instance.get(Calendar.DAY_OF_MONTH);
        String yearText = year + "";
        return day + "/" + month + "/" + yearText.substring(yearText.length() - 2, yearText.length());
    }

    /**
     * With shiftDown, 100..125 and 131..162 move down by 67 to 33..58 and 64..95; without it, the
     * reverse. Other bytes pass through, and the two directions undo each other. A new array is
     * returned,
     * while null or empty input comes back as is.
     */
    public static byte[] convertCharset(byte[] bytes, boolean shiftDown) {
        if (bytes == null || bytes.length <= 0) {
            return bytes;
        }
        byte[] converted = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            int code = bytes[i];
            if (code < 0) {
                code += 256;
            }
            // In either direction a code moved by the first range lands outside the second, so no
            // code is shifted twice.
            if (shiftDown) {
                if (code >= 100 && code <= 125) {
                    code -= 67;
                }
                if (code >= 131 && code <= 162) {
                    code -= 67;
                }
            } else {
                if (code >= 33 && code <= 58) {
                    code += 67;
                }
                if (code >= 64 && code <= 95) {
                    code += 67;
                }
            }
            converted[i] = (byte)code;
        }
        return converted;
    }

    /**
     * Same mapping for one value, where value may be signed or unsigned.
     */
    public static byte shiftByte(int value, boolean shiftDown) {
        int code = value;
        if (value < 0) {
            code += 256;
        }
        if (shiftDown) {
            if (code >= 100 && code <= 125) {
                code -= 67;
            }
            if (code >= 131 && code <= 162) {
                code -= 67;
            }
        } else {
            if (code >= 33 && code <= 58) {
                code += 67;
            }
            if (code >= 64 && code <= 95) {
                code += 67;
            }
        }
        return (byte)code;
    }

    /**
     * Adds a leading '/' when path lacks one before ResourceLoader.load. Any exception or
     * OutOfMemoryError gives null. With copy, copyImage redraws the image into a new mutable one;
     * if that runs out of memory, the loaded image is returned instead.
     */
    public final Image loadImage(String path, boolean copy) {
        Image image = null;
        try {
            if (!path.startsWith("/")) {
                path = "/" + path;
            }
            image = ResourceLoader.load(path);
            if (copy) {
                try {
                    image = copyImage(image);
                } catch (OutOfMemoryError e) {
                }
            }
        } catch (OutOfMemoryError e2) {
        } catch (Exception e3) {
        }
        return image;
    }

    /**
     * Splits the resource into rows of rowLength bytes and drops leftover bytes, so 10 bytes with
     * rowLength = 4 give 2 rows. rowLength must be positive.
     */
    public static byte[][] loadByteTable(int rowLength, String path) {
        byte[] readBytes = ResourceLoader.source.readBytes(path, -1);
        if (readBytes == null) {
            return null;
        }
        byte[][] bb = new byte[readBytes.length / rowLength][rowLength];
        int pos = 0;
        for (int row = 0; row < bb.length; row++) {
            for (int col = 0; col < rowLength; col++) {
                bb[row][col] = readBytes[pos];
                pos++;
            }
        }
        return bb;
    }

    /**
     * Splits on '=', '\n' and '\r' and drops empty pieces, so "a=b\r\nc" gives a, b and c.
     * Starting room is expected + expected/4, which is 125 for 100. Returns null if the resource
     * is missing.
     */
    private String[] splitLinesLimited(String path, int expected) {
        int count = 0;
        String[] pieces = new String[(expected +(expected>>2))];
        String readText = ResourceLoader.source.readText(path);
        if (readText == null) {
            return null;
        }
        String piece = "";
        for (int pos = 0; pos < readText.length(); pos++) {
            char charAt = readText.charAt(pos);
            if (charAt == '=' || charAt == '\n' || charAt == '\r') {
                // Room is checked before each separator, even one that ends an empty piece, and
                // grows to count + expected/4 + 2, so with expected 100 the 125 slots become 152.
                if (count >= pieces.length) {
                    pieces = resizeStrings(pieces, count +(expected>>2)+2);
                }
                if (!piece.equals("")) {
                    pieces[count] = piece;
                    count++;
                    piece = "";
                }
            } else {
                piece = piece + charAt;
            }
        }
        if (!piece.equals("")) {
            if (count >= pieces.length) {
                pieces = resizeStrings(pieces, count +(expected>>2)+2);
            }
            pieces[count] = piece;
            count++;
        }
        // Trims the buffer to count entries; text with no pieces gives an empty array.
        return takeStrings(pieces, count);
    }

    public final String[] splitLines(String path) {
        return splitLinesLimited(path, 100);
    }

    private static boolean matchesAllowed(String text, String allowed) {
        if (text == null) {
            return true;
        }
        for (int pos = 0; pos < text.length(); pos++) {
            char charAt = text.charAt(pos);
            if (charAt < '0' || charAt > '9') {
                if (allowed.equals("")) {
                    return false;
                }
                if (allowed != null) {
                    for (int allowedPos = 0; allowedPos < allowed.length() && allowed.charAt(allowedPos) != charAt; allowedPos++) {
                        if (allowedPos >= allowed.length()) {
                            return false;
                        }
                    }
                }
            }
        }
        return true;
    }

    /**
     * With an empty allowed set, any char outside '0'..'9' gives false; null and empty text give
     * true.
     */
    public final boolean isDigits(String text) {
        return matchesAllowed(text, "");
    }

    /**
     * A width of 1000000 without breakWords means rows end only at line breaks.
     */
    public final byte[][] wrapBytes(byte[] bArr) {
        return wrapTextBasic(bArr, this.charset, 1000000, false, true);
    }

    /**
     * Orders strArr by a key from its first two chars, moves the strArr2 and strArr3 entries along
     * and stores them in labels and values. Only the first length entries take part, length being
     * the shortest of the non-null arrays, and each key string needs at least two chars. The new
     * arrays keep their inputs' full lengths, with slots past length left null.
     */
    public final String[] sortByKeys(String[] strArr, String[] strArr2, String[] strArr3) {
        int length = strArr.length;
        if (strArr2 != null) {
            length = Math.min(strArr.length, strArr2.length);
        }
        if (strArr3 != null) {
            length = Math.min(length, strArr3.length);
        }
        int[] iArr = new int[length];
        boolean z = false;
        int i = 0;
        for (int i2 = 0; i2 < iArr.length; i2++) {
            // The key is charAt(0) * 10000 + charAt(1), so "ab" gives 97 * 10000 + 98 = 970098.
            iArr[i2] = (strArr[i2].charAt(0) * 10000) + strArr[i2].charAt(1);
            // z turns true at the first key smaller than the one before; if it never does, the
            // arrays are already in order and pass through unchanged.
            if (!z) {
                if (i <= iArr[i2]) {
                    i = iArr[i2];
                } else {
                    z = true;
                }
            }
        }
        if (z) {
            String[] strArr4 = strArr2 == null ? null : new String[strArr2.length];
            String[] strArr5 = strArr3 == null ? null : new String[strArr3.length];
            String[] strArr6 = new String[strArr.length];
            for (int i3 = 0; i3 < length; i3++) {
                // Selection sort: each pass takes the smallest remaining key, the lowest index
                // first among equal keys, and marks it used by setting it to 100000000. Moved
                // entries are set to null in the input arrays.
                int i4 = 100000000;
                int i5 = i3;
                for (int i6 = 0; i6 < length; i6++) {
                    if (iArr[i6] < i4) {
                        i4 = iArr[i6];
                        i5 = i6;
                    }
                }
                iArr[i5] = 100000000;
                if (strArr2 != null) {
                    strArr4[i3] = strArr2[i5];
                    strArr2[i5] = null;
                }
                if (strArr3 != null) {
                    strArr5[i3] = strArr3[i5];
                    strArr3[i5] = null;
                }
                strArr6[i3] = strArr[i5];
                strArr[i5] = null;
            }
            labels = strArr4;
            values = strArr5;
            strArr = strArr6;
        } else {
            labels = strArr2;
            values = strArr3;
        }
        return strArr;
    }

    /**
     * Same selection sort as sortByKeys over the first min(strArr.length, bArr.length) rows, keyed
     * on two bytes of each byte row; the reordered byte rows go to encoded. Bytes are signed, so
     * key bytes above 127 sort as negative.
     */
    public final String[][] sortRows(String[][] strArr, byte[][] bArr, int i, int i2) {
        int min = Math.min(strArr.length, bArr.length);
        int[] iArr = new int[min];
        boolean z = false;
        int i3 = 0;
        for (int i4 = 0; i4 < iArr.length; i4++) {
            // The key is bArr[row][i] * 1000 + bArr[row][i2], so bytes 2 and 5 give 2005.
            iArr[i4] = (bArr[i4][i] * 1000) + bArr[i4][i2];
            // The check starts from 0, so a negative first key also sends the rows through the
            // sort.
            if (!z) {
                if (i3 <= iArr[i4]) {
                    i3 = iArr[i4];
                } else {
                    z = true;
                }
            }
        }
        if (z) {
            String[][] strArr2 = new String[strArr.length][];
            byte[][] bArr2 = new byte[bArr.length][];
            for (int i5 = 0; i5 < min; i5++) {
                int i6 = 1000000;
                int i7 = i5;
                for (int i8 = 0; i8 < min; i8++) {
                    if (iArr[i8] < i6) {
                        i6 = iArr[i8];
                        i7 = i8;
                    }
                }
                // Marked used with 1000000, above the largest key 127 * 1000 + 127 = 127127.
                iArr[i7] = 1000000;
                bArr2[i5] = bArr[i7];
                bArr[i7] = null;
                strArr2[i5] = strArr[i7];
                strArr[i7] = null;
            }
            encoded = bArr2;
            strArr = strArr2;
        } else {
            encoded = bArr;
        }
        return strArr;
    }

    /**
     * Stores each char as its index in the fixed character table, found by a linear search that
     * keeps the first match; chars missing from the table become 0. Null gives null, which
     * writeBytes stores as length 0.
     */
    private static byte[] encodeText(String str) {
        if (str == null || str == "") {
            return null;
        }
        byte[] bArr = new byte[str.length()];
        for (int i = 0; i < str.length(); i++) {
            bArr[i] = 0;
            char charAt = str.charAt(i);
            for (int i2 = 0; i2 < " !\"#$%&'()*+,-./0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ[\\] _\u0410\u0411\u0412\u0413\u0414\u0415\u0416\u0417\u0418\u0419\u041a\u041b\u041c\u041d\u041e\u041f\u0420\u0421\u0422\u0423\u0424\u0425\u0426\u0427\u0428\u0429\u042a\u042b\u042c\u042d\u042e\u042f    abcdefghijklmnopqrstuvwxyz     \u0430\u0431\u0432\u0433\u0434\u0435\u0436\u0437\u0438\u0439\u043a\u043b\u043c\u043d\u043e\u043f\u0440\u0441\u0442\u0443\u0444\u0445\u0446\u0447\u0448\u0449\u044a\u044b\u044c\u044d\u044e\u044f          \r\n".length(); i2++) {
                if (" !\"#$%&'()*+,-./0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ[\\] _\u0410\u0411\u0412\u0413\u0414\u0415\u0416\u0417\u0418\u0419\u041a\u041b\u041c\u041d\u041e\u041f\u0420\u0421\u0422\u0423\u0424\u0425\u0426\u0427\u0428\u0429\u042a\u042b\u042c\u042d\u042e\u042f    abcdefghijklmnopqrstuvwxyz     \u0430\u0431\u0432\u0433\u0434\u0435\u0436\u0437\u0438\u0439\u043a\u043b\u043c\u043d\u043e\u043f\u0440\u0441\u0442\u0443\u0444\u0445\u0446\u0447\u0448\u0449\u044a\u044b\u044c\u044d\u044e\u044f          \r\n".charAt(i2) == charAt) {
                    bArr[i] = (byte)i2;
                    break;
                }
            }
        }
        return bArr;
    }

    /**
     * Glyph-form counterpart of encodeText: one charset glyph index per char, cut to a byte.
     */
    final byte[] encodeChars(String str) {
        byte[] bArr = new byte[str.length()];
        for (int i = 0; i < bArr.length; i++) {
            bArr[i] = (byte)this.charset.glyphIndex(str.charAt(i));
        }
        return bArr;
    }

    /**
     * Encodes each string with encodeChars, keeping positions.
     */
    final byte[][] encodeStrings(String[] strArr) {
        byte[][] bArr = new byte[strArr.length][];
        for (int i = 0; i < bArr.length; i++) {
            bArr[i] = encodeChars(strArr[i]);
        }
        return bArr;
    }

    /**
     * One level deeper: each row of strings becomes a row of glyph byte arrays.
     */
    final byte[][][] encodeStringRows(String[][] strArr) {
        byte[][][] bArr = new byte[strArr.length][][];
        for (int i = 0; i < bArr.length; i++) {
            bArr[i] = encodeStrings(strArr[i]);
        }
        return bArr;
    }

    /**
     * Always returns a new array of length i holding the leading bytes of bArr, zero-padded: [1,
     * 2, 3] with 5 gives [1, 2, 3, 0, 0], with 2 gives [1, 2]. Null gives i zero bytes.
     */
    public static byte[] copyBytes(byte[] bArr, int i) {
        byte[] bArr2 = new byte[i];
        if (bArr != null && bArr.length < i) {
            i = bArr.length;
        }
        if (bArr != null && bArr.length > 0) {
            System.arraycopy(bArr, 0, bArr2, 0, i);
        }
        return bArr2;
    }

    public static String truncate(String str, int i) {
        if (str.length() > i) {
            str = str.substring(0, i);
        }
        return str;
    }

    /**
     * Returns a copy of the first i rows, or the input itself when it is null, empty or shorter
     * than i: length 5 with i = 3 gives a new length-3 array, with i = 7 the same array.
     */
    private static byte[][] takeRows(byte[][] bArr, int i) {
        if (bArr == null || bArr.length <= 0 || bArr.length < i) {
            return bArr;
        }
        byte[][] bArr2 = new byte[i][];
        System.arraycopy(bArr, 0, bArr2, 0, i);
        return bArr2;
    }

    /**
     * Same rule as takeRows for a byte array.
     */
    public static byte[] takeBytes(byte[] bArr, int i) {
        if (bArr == null || bArr.length <= 0 || bArr.length < i) {
            return bArr;
        }
        byte[] bArr2 = new byte[i];
        System.arraycopy(bArr, 0, bArr2, 0, i);
        return bArr2;
    }

    /**
     * Same rule as takeRows for string rows.
     */
    public static String[][] takeStringRows(String[][] strArr, int i) {
        if (strArr == null || strArr.length <= 0 || strArr.length < i) {
            return strArr;
        }
        String[][] strArr2 = new String[i][];
        System.arraycopy(strArr, 0, strArr2, 0, strArr2.length);
        return strArr2;
    }

    /**
     * Same rule as takeRows for strings; splitLinesLimited uses it to cut its buffer to the pieces
     * found.
     */
    public static String[] takeStrings(String[] strArr, int i) {
        if (strArr == null || strArr.length <= 0 || strArr.length < i) {
            return strArr;
        }
        String[] strArr2 = new String[i];
        System.arraycopy(strArr, 0, strArr2, 0, strArr2.length);
        return strArr2;
    }

    /**
     * Writes a two-byte count, lowest byte first, then the bytes; null or empty writes a zero
     * count, which readBytes turns into null.
     */
    private void writeBytes(byte[] bArr) {
        if (bArr == null || bArr.length <= 0) {
            this.buffer[this.offset] = 0;
            this.offset = this.offset + 1;
            this.buffer[this.offset] = 0;
            this.offset = this.offset + 1;
            return;
        }
        int length = bArr.length;
        writeShort((short)length);
        for (int i = 0; i < length; i++) {
            this.buffer[this.offset] = bArr[i];
            this.offset = this.offset + 1;
        }
    }

    /**
     * Row count, then each row through writeBytes, mirroring readByteRows.
     */
    final void writeByteRows(byte[][] bArr) {
        if (bArr == null || bArr.length <= 0) {
            this.buffer[this.offset] = 0;
            this.offset = this.offset + 1;
            this.buffer[this.offset] = 0;
            this.offset = this.offset + 1;
            return;
        }
        int length = bArr.length;
        writeShort((short)length);
        for (int i = 0; i < length; i++) {
            writeBytes(bArr[i]);
        }
    }

    /**
     * Stores i lowest byte first, so 513 becomes 01 02 00 00. The shifts keep the sign bits, so -1
     * becomes FF FF FF FF and readInt gives -1 back.
     */
    final void writeInt(int i) {
        this.buffer[this.offset] = (byte)(i & 255);
        int i2 = i >> 8;
        this.offset = this.offset + 1;
        this.buffer[this.offset] = (byte)(i2 & 255);
        int i3 = i2 >> 8;
        this.offset = this.offset + 1;
        this.buffer[this.offset] = (byte)(i3 & 255);
        int i4 = i3 >> 8;
        this.offset = this.offset + 1;
        this.buffer[this.offset] = (byte)(i4 & 255);
        this.offset = this.offset + 1;
    }

    /**
     * Low byte then high byte, the order readShort expects.
     */
    private void writeShort(short s) {
        this.buffer[this.offset] = (byte)(s & 255);
        short s2 = (short)(s >> 8);
        this.offset = this.offset + 1;
        this.buffer[this.offset] = (byte)(s2 & 255);
        this.offset = this.offset + 1;
    }

    /**
     * Count, then each value as two bytes, lowest first; null or empty writes a zero count.
     */
    final void writeShortArray(short[] sArr) {
        if (sArr == null || sArr.length <= 0) {
            this.buffer[this.offset] = 0;
            this.offset = this.offset + 1;
            this.buffer[this.offset] = 0;
            this.offset = this.offset + 1;
            return;
        }
        int length = sArr.length;
        writeShort((short)length);
        for (int i = 0; i < length; i++) {
            short s = sArr[i];
            this.buffer[this.offset] = (byte)(s & 255);
            short s2 = (short)(s >> 8);
            this.offset = this.offset + 1;
            this.buffer[this.offset] = (byte)(s2 & 255);
            this.offset = this.offset + 1;
        }
    }

    /**
     * Encodes through the fixed character table, so chars missing from it are stored as index 0,
     * and null or empty text stores a zero length.
     */
    private void writeString(String str) {
        writeBytes(encodeText(str));
    }

    /**
     * Count, then each string; null entries are written with zero length and read back as "".
     */
    final void writeStrings(String[] strArr) {
        if (strArr == null || strArr.length <= 0) {
            this.buffer[this.offset] = 0;
            this.offset = this.offset + 1;
            this.buffer[this.offset] = 0;
            this.offset = this.offset + 1;
            return;
        }
        int length = strArr.length;
        writeShort((short)length);
        for (int i = 0; i < length; i++) {
            writeString(strArr[i]);
        }
    }

    /**
     * Gives the advance width of one glyph byte: spacing plus its widths[2] entry when that entry
     * is positive, else 0, and always 0 for -82 and -83. With spacing 1 and width 4 it gives 5.
     * The result is cut to a byte.
     */
    public final byte translateByte(byte b2) {
        int i = 0;
        if (this.charset.widths[2][b2 + (b2 < 0 ? 256 : 0)] > 0) {
            i = this.charset.spacing + this.charset.widths[2][b2 + (b2 < 0 ? 256 : 0)];
        }
        if (b2 == -82 || b2 == -83) {
            i = 0;
        }
        return (byte)i;
    }

    /**
     * XORs each byte with i in place and returns the same array.
     */
    private static byte[] xorBytes(byte[] bArr, int i) {
        int length = bArr.length;
        for (int i2 = 0; i2 < length; i2++) {
            bArr[i2] = (byte)(bArr[i2] ^ i);
            if (i > 255) {
                i = 0;
            }
        }
        return bArr;
    }

    /**
     * Loads a resource as glyph bytes. The first two bytes select an unpacking step. Then a
     * leading byte 95 skips two header bytes. A UTF-16LE mark switches to utf16ToBytes, which
     * gives the glyph of each char. Otherwise bytes are read as single-byte text up to the
     * first 0. Returns null when the resource is missing or empty.
     */
    private byte[] loadTextBytes(String str, char c2) {
        int lengthOf = ResourceLoader.source.lengthOf(str);
        byte[] readBytes = ResourceLoader.source.readBytes(str, lengthOf);
        if (readBytes == null || readBytes.length <= 0) {
            return null;
        }
        int length = readBytes.length;
        byte[] bArr2 = new byte[lengthOf];
        // The first two bytes choose the unpacking: two marker pairs go through
        // ResourceLoader.decode with ResourceLoader.key, a third XORs every byte with 5, and any
        // other start is used as read.
        if (readBytes.length > 1 && readBytes[0] == 59 && readBytes[1] == 67) {
            readBytes = ResourceLoader.decode(readBytes, ResourceLoader.key);
        } else if (readBytes.length > 1 && readBytes[0] == -101 && readBytes[1] == -101) {
            readBytes = ResourceLoader.decode(readBytes, ResourceLoader.key);
        } else if (readBytes.length > 1 && readBytes[0] == 90 && readBytes[1] == 35) {
            readBytes = xorBytes(readBytes, 5);
        }
        int i = 0;
        // The header and byte order checks run on the unpacked bytes.
        if (readBytes.length >= 1 && readBytes[0] == 95) {
            i = 2;
        }
        // UTF-16LE byte order mark
        if (readBytes.length >= 2 && readBytes[0] == -1 && readBytes[1] == -2) {
            return utf16ToBytes(readBytes);
        }
        int pos = i;
        int i3 = readBytes.length - i;
        int i5 = i3 + i;
        // The text ends at the first 0 byte after the header, or at the end of the data.
        for (int i6 = i; i6 < i5; i6++) {
            if (readBytes[i6] == 0) {
                i3 = i6 - i;
                length = i6;
                break;
            }
        }
        char[] cArr = new char[i3];
        // Each byte first becomes the char with the same value.
        for (int i8 = 0; i8 < i3; i8++) {
            int i9 = readBytes[i8 + i];
            if (i9 < 0) {
                i9 += 256;
            }
            cArr[i8] = (char)i9;
        }
        for (; pos < length; pos++) {
            int i11 = readBytes[pos];
            if (i11 < 0) {
                i11 = 256 + i11;
            }
            if (i11 == 0) {
                break;
            }
            // loadText passes ' ' as c2, so there this replacement changes nothing.
            if (i11 == c2) {
                cArr[pos - i] = ' ';
            }
            // Control bytes below 10 turn into spaces.
            if (i11 < 10) {
                cArr[pos - i] = ' ';
            }
            // single-byte Cyrillic (192..255) to Unicode
            if (i11 >= 192 && i11 <= 255) {
                // 192 + 848 = 1040, i.e. U+0410, and 255 becomes U+044F.
                cArr[pos - i] = (char)(i11 + 848);
            }
        }
        try {
            bArr2 = null;
            bArr2 = new byte[cArr.length];
            // Each char then becomes its charset glyph index, cut to a byte.
            for (int i13 = 0; i13 < cArr.length; i13++) {
                bArr2[i13] = (byte) this.charset.glyphIndex(cArr[i13]);
            }
            return bArr2;
        } catch (Exception e1) {
        }
        return bArr2;
    }

    /**
     * Loads a text resource as glyph bytes through loadTextBytes, with ' ' as the replaced byte.
     */
    public final byte[] loadText(String str) {
        return loadTextBytes(str, ' ');
    }

    /**
     * Turns Calendar's 0-based month into 1..12; any other value gives 0.
     */
    private static int monthNumber(int i) {
        switch (i) {
            case 0:
                return 1;
            case 1:
                return 2;
            case 2:
                return 3;
            case 3:
                return 4;
            case 4:
                return 5;
            case 5:
                return 6;
            case 6:
                return 7;
            case 7:
                return 8;
            case 8:
                return 9;
            case 9:
                return 10;
            case 10:
                return 11;
            case 11:
                return 12;
            default:
                return 0;
        }
    }

    /**
     * Draws image onto a new mutable image of the same size that is first filled with color 0, so
     * transparent pixels end up black.
     */
    private static Image copyImage(Image image) {
        Image createImage = Image.createImage(image.getWidth(), image.getHeight());
        Graphics graphics = createImage.getGraphics();
        graphics.setColor(0);
        graphics.fillRect(0, 0, createImage.getWidth(), createImage.getHeight());
        graphics.drawImage(image, 0, 0, Graphics.TOP | Graphics.LEFT);
        return createImage;
    }

    /**
     * Splits glyph bytes into rows no wider than maxWidth pixels, using the widths and spacing of
     * textFont. Line-break and CR bytes always end a row. With breakWords, a row may also break
     * after a space, '.', ',' or '-'. With hyphenate, hyphenation markers are inserted first. Every
     * '#' byte in text is overwritten with the newline glyph, so the caller's array changes.
     * Returns exactly as many rows as were produced.
     */
    final byte[][] wrapText(byte[] text, TextFont textFont, int maxWidth, boolean breakWords, boolean unused, boolean hyphenate) {
        if (hyphenate) {
            text = markHyphens(text);
        }
        int[][] iArr = textFont.widths;
        int i4 = textFont.spacing;
        // Break glyphs come from this.charset through charToByte, while widths and spacing come
        // from textFont.
        byte charToByte = charToByte('#');
        byte charToByte2 = charToByte(' ');
        byte charToByte3 = charToByte('.');
        byte charToByte4 = charToByte(',');
        byte charToByte5 = charToByte('-');
        byte charToByte6 = charToByte('\n');
        byte charToByte7 = charToByte('\r');
        int length = text.length;
        byte[][] bArr2 = new byte[100][];
        int rows = 0;
        // lineStart is where the current row begins, breakPos the best place found so far to end
        // it, lineWidth and wordWidth the pixel widths of the row and of the text since breakPos,
        // and newlinePos the hard break in this row or -1.
        int lineStart = 0;
        int breakPos = 0;
        int lineWidth = 0;
        int wordWidth = 0;
        int newlinePos = -1;
        for (int i13 = 0; i13 < length; i13++) {
            // The row buffer starts at 100 slots and grows by 100 whenever fewer than 10 free
            // slots remain.
            if (rows + 10 > bArr2.length) {
                bArr2 = resizeByteRows(bArr2, bArr2.length + 100);
            }
            byte b2 = text[i13];
            // b2 keeps the '#' value for the rest of this pass; only the stored byte changes.
            if (b2 == charToByte) {
                text[i13] = charToByte6;
            }
            // -82 and -83 have no width, -84 marks a possible hyphenation point
            int i19 = b2 != -82 && b2 != -83 && iArr[2][b2 + (b2 < 0 ? 256 : 0)] > 0 && b2 != -84
                    ? i4 + iArr[2][b2 + (b2 < 0 ? 256 : 0)] : 0;
            // A hard break pushes lineWidth past maxWidth to force the row out below, and b2 = 0
            // keeps the break byte from being taken as a space or punctuation.
            if (b2 == charToByte6 || b2 == charToByte7 || (breakWords && b2 == charToByte)) {
                breakPos = i13;
                lineWidth = maxWidth + 100;
                newlinePos = i13;
                b2 = 0;
                wordWidth = 0;
            }
            // Taken while the glyph fits and this is not the last byte. Without breakWords nothing
            // is added up here, so rows end only at hard breaks or at the end of the text.
            if (lineWidth + i19 < maxWidth && i13 < length - 1) {
                if (breakWords) {
                    lineWidth += i19;
                    wordWidth += i19;
                    // A space ends the row before itself, since the row copy stops at breakPos.
                    if (b2 == charToByte2) {
                        wordWidth = 0;
                        breakPos = i13;
                    }
                    // Punctuation and markers allow a break after themselves if they fit; with
                    // hyphenate the width checked is that of the '-' that will replace a marker.
                    // If they don't fit and the row has no break yet, the break goes before them.
                    if (b2 == charToByte3 || b2 == charToByte4 || b2 == charToByte5 || (hyphenate && b2 == -84)) {
                        int i2;
                        if (text[i13] == -82 || text[i13] == -83) {
                            i2 = 0;
                        } else {
                            i2 = i4 + iArr[2][text[i13] + (text[i13] < 0 ? 256 : 0)];
                        }
                        if (hyphenate) {
                            i2 = i4 + iArr[2][charToByte5 + (charToByte5 < 0 ? 256 : 0)];
                        }
                        if (lineWidth + i2 < maxWidth) {
                            wordWidth = 0;
                            breakPos = i13 + 1;
                        } else if (lineStart >= breakPos) {
                            wordWidth = 0;
                            breakPos = i13;
                        }
                    }
                }
            } else {
                // Reached on overflow, on a hard break or at the last byte, which makes the row
                // take the rest of the text.
                if (i13 >= length - 1) {
                    breakPos = i13 + 1;
                }
                // Nothing is emitted while the row is still empty.
                if (lineStart >= i13) {
                    lineWidth = 0;
                } else {
                    // No break point in this row: the word is cut just before the current byte.
                    if (lineStart >= breakPos) {
                        breakPos = i13 - 1;
                        wordWidth = 0;
                    }
                    // Still none: a row holding a single 0 byte is stored and the scan resumes
                    // after this byte.
                    if (lineStart >= breakPos) {
                        bArr2[rows] = new byte[1];
                        bArr2[rows][0] = 0;
                        breakPos = i13 + 1;
                    } else {
                        // After a hard break the row takes one more byte, so the break byte itself
                        // ends the row.
                        int rowLength = breakPos - lineStart - (newlinePos >= 0 ? -1 : 0);
                        bArr2[rows] = new byte[rowLength];
                        // The copy is capped at the bytes left, so the tail stays 0 when rowLength
                        // runs past the text.
                        int min = Math.min(rowLength, length - lineStart);
                        System.arraycopy(text, lineStart, bArr2[rows], 0, min);
                    }
                    rows++;
                    // A second newline or CR right after a hard break, such as a CR LF pair, is
                    // stepped over as well.
                    if (newlinePos >= 0 && breakPos + 1 < length && (text[breakPos + 1] == charToByte6 || text[breakPos + 1] == charToByte7)) {
                        breakPos += 2;
                    }
                    // The part of the word already scanned, plus this glyph, carries over to the
                    // new row.
                    lineWidth = wordWidth + i19;
                    // A 0 byte at the break is skipped, and without a hard break more leading 0
                    // bytes are dropped, each taking its width off lineWidth.
                    lineStart = breakPos + (breakPos < length && text[breakPos] == 0 ? 1 : 0);
                    if (newlinePos < 0) {
                        for (; lineStart < length && text[lineStart] == 0 && lineStart < breakPos - 1; lineStart++) {
                            lineWidth -= i4 + iArr[2][0];
                        }
                    }
                    // The current byte may itself be the next break point.
                    if (breakWords) {
                        if (b2 == charToByte2) {
                            wordWidth = 0;
                            breakPos = i13;
                        }
                        if (b2 == charToByte3 || b2 == charToByte4 || b2 == charToByte5) {
                            wordWidth = 0;
                            breakPos = i13 + 1;
                        }
                    }
                    newlinePos = -1;
                }
            }
        }
        byte[][] bArr4 = takeRows(bArr2, rows);
        // A marker that ends a row turns into '-' and all other markers are removed, so [a, b,
        // -84] becomes [a, b, '-'] and [a, -84, b] becomes [a, b].
        if (hyphenate) {
            int i3 = 0;
            while (true) {
                int i24 = i3;
                if (i24 >= bArr4.length) {
                    break;
                }
                if (bArr4[i24] != null && bArr4[i24].length > 0) {
                    if (bArr4[i24][bArr4[i24].length-1] == -84) {
                        bArr4[i24][bArr4[i24].length-1] = charToByte5;
                    }
                    int i25 = 0;
                    for (int i26 = 0; i26 < bArr4[i24].length; i26++) {
                        if (bArr4[i24][i26] == -84) {
                            i25++;
                        }
                    }
                    byte[] bArr5 = new byte[(bArr4[i24].length-i25)];
                    int i27 = 0;
                    for (int i28 = 0; i28 < bArr4[i24].length; i28++) {
                        if (bArr4[i24][i28] == -84) {
                            i27++;
                        } else {
                            bArr5[(i28-i27)] = bArr4[i24][i28];
                        }
                    }
                    bArr4[i24] = null;
                    bArr4[i24] = bArr5;
                }
                i3 = i24 + 1;
            }
        }
        return bArr4;
    }

    /**
     * Wraps without hyphenation.
     */
    private byte[][] wrapTextBasic(byte[] text, TextFont textFont, int maxWidth, boolean breakWords, boolean unused) {
        return wrapText(text, textFont, maxWidth, breakWords, unused, false);
    }

    // Inserts -84 markers at possible hyphenation points of Cyrillic words.
    private byte[] markHyphens(byte[] bArr) {
        byte[] bArr2 = bArr;
        // Letter tests run on a copy shifted up by convertCharset, while the output copies the
        // original bytes, so the markers are the only change.
        byte[] convertCharset = convertCharset(bArr, false);
        byte byteS = charToByte('\u0441');
        byte byteT = charToByte('\u0442');
        byte byteV = charToByte('\u0432');
        byte byteD = charToByte('\u0434');
        byte byteP = charToByte('\u043f');
        byte byteR = charToByte('\u0440');
        byte byteE = charToByte('\u0435');
        byte byteI = charToByte('\u0438');
        byte byteO = charToByte('\u043e');
        byte byteA = charToByte('\u0430');
        byte byteYo = charToByte('\u0451');
        byte byteU = charToByte('\u0443');
        byte byteY = charToByte('\u044b');
        byte byteEh = charToByte('\u044d');
        byte byteYu = charToByte('\u044e');
        byte byteYa = charToByte('\u044f');
        byte byteSoft = charToByte('\u044c');
        byte byteHard = charToByte('\u044a');
        byte byteShortI = charToByte('\u0439');
        // Output starts at 1.5 times the input length and grows when fewer than 5 spare slots
        // remain.
        byte[] bArr3 = new byte[((convertCharset.length*3)>>1)];
        int i = 0;
        int i3 = 0;
        int i4 = 0;
        for (int i5 = 0; i5 < convertCharset.length; i5++) {
            // Only positions 2 to length - 2 can take a marker, so the first two bytes and the
            // last byte never get one.
            if (i5 > 1 && i5 < convertCharset.length - 1) {
                // i3 counts the letters in the current run, taking 64..95 and -125..-94 (131..162
                // unsigned) as letters; any other byte resets the count and the vowel flag i.
                if ((convertCharset[i5] >= 64 && convertCharset[i5] <= 95) || (convertCharset[i5] >= -125 && convertCharset[i5] <= -94)) {
                    i3++;
                } else {
                    i3 = 0;
                    i = 0;
                }
                boolean z = (convertCharset[i5] >= 64 && convertCharset[i5] <= 95) || (convertCharset[i5] >= -125 && convertCharset[i5] <= -94);
                boolean z2 = (convertCharset[i5 + 1] >= 64 && convertCharset[i5 + 1] <= 95) || (convertCharset[i5 + 1] >= -125 && convertCharset[i5 + 1] <= -94);
                boolean z3 = convertCharset[i5] == byteE || convertCharset[i5] == byteI || convertCharset[i5] == byteO || convertCharset[i5] == byteA || convertCharset[i5] == byteYo || convertCharset[i5] == byteU || convertCharset[i5] == byteY || convertCharset[i5] == byteEh || convertCharset[i5] == byteYu || convertCharset[i5] == byteYa;
                // i records that the current run has reached a vowel.
                if (i == 0 && z3) {
                    i = 1;
                }
                // A marker is considered only from the third letter of a run on, when the next
                // byte is also a letter and a vowel has been seen.
                if (i3 > 2 && z && z2 && i != 0) {
                    boolean secondLetter = z2 && i5 + 2 < convertCharset.length && ((convertCharset[i5 + 2] >= 64 && convertCharset[i5 + 2] <= 95) || (convertCharset[i5 + 2] >= -125 && convertCharset[i5 + 2] <= -94));
                    boolean thirdLetter = secondLetter && i5 + 3 < convertCharset.length && ((convertCharset[i5 + 3] >= 64 && convertCharset[i5 + 3] <= 95) || (convertCharset[i5 + 3] >= -125 && convertCharset[i5 + 3] <= -94));
                    boolean nextVowel = convertCharset[i5 + 1] == byteE || convertCharset[i5 + 1] == byteI || convertCharset[i5 + 1] == byteO || convertCharset[i5 + 1] == byteA || convertCharset[i5 + 1] == byteYo || convertCharset[i5 + 1] == byteU || convertCharset[i5 + 1] == byteY || convertCharset[i5 + 1] == byteEh || convertCharset[i5 + 1] == byteYu || convertCharset[i5 + 1] == byteYa;
                    boolean secondVowel = i5 + 2 < convertCharset.length && (convertCharset[i5 + 2] == byteE || convertCharset[i5 + 2] == byteI || convertCharset[i5 + 2] == byteO || convertCharset[i5 + 2] == byteA || convertCharset[i5 + 2] == byteYo || convertCharset[i5 + 2] == byteU || convertCharset[i5 + 2] == byteY || convertCharset[i5 + 2] == byteEh || convertCharset[i5 + 2] == byteYu || convertCharset[i5 + 2] == byteYa);
                    boolean thirdVowel = i5 + 3 < convertCharset.length && (convertCharset[i5 + 3] == byteE || convertCharset[i5 + 3] == byteI || convertCharset[i5 + 3] == byteO || convertCharset[i5 + 3] == byteA || convertCharset[i5 + 3] == byteYo || convertCharset[i5 + 3] == byteU || convertCharset[i5 + 3] == byteY || convertCharset[i5 + 3] == byteEh || convertCharset[i5 + 3] == byteYu || convertCharset[i5 + 3] == byteYa);
                    boolean prevVowel = i5 - 1 > 0 && (convertCharset[i5 - 1] == byteE || convertCharset[i5 - 1] == byteI || convertCharset[i5 - 1] == byteO || convertCharset[i5 - 1] == byteA || convertCharset[i5 - 1] == byteYo || convertCharset[i5 - 1] == byteU || convertCharset[i5 - 1] == byteY || convertCharset[i5 - 1] == byteEh || convertCharset[i5 - 1] == byteYu || convertCharset[i5 - 1] == byteYa);
                    boolean prevPrevVowel = i5 - 2 > 0 && (convertCharset[i5 - 2] == byteE || convertCharset[i5 - 2] == byteI || convertCharset[i5 - 2] == byteO || convertCharset[i5 - 2] == byteA || convertCharset[i5 - 2] == byteYo || convertCharset[i5 - 2] == byteU || convertCharset[i5 - 2] == byteY || convertCharset[i5 - 2] == byteEh || convertCharset[i5 - 2] == byteYu || convertCharset[i5 - 2] == byteYa);
                    boolean z8 = false;
                    // Runs starting with byteP, byteR, byteE, byteD get a break after those four
                    // letters, and runs starting with byteP, byteR and one of byteE, byteI, byteO
                    // get one after three.
                    if (i5 >= 3 && i3 == 5 && z2 && secondLetter && convertCharset[i5 - 4] == byteP && convertCharset[i5 - 3] == byteR && convertCharset[i5 - 2] == byteE && convertCharset[i5 - 1] == byteD) {
                        z8 = true;
                    }
                    if (i5 >= 3 && !z8 && i3 == 4 && z2 && secondLetter && convertCharset[i5 - 3] == byteP && convertCharset[i5 - 2] == byteR && (convertCharset[i5 - 1] == byteE || convertCharset[i5 - 1] == byteI || convertCharset[i5 - 1] == byteO)) {
                        z8 = true;
                    }
                    // After byteSoft or byteHard, or after byteShortI that follows a vowel, a
                    // vowel at the current position allows a break before it.
                    if (!z8 && i3 >= 2 && z2 && secondLetter && (convertCharset[i5 - 1] == byteSoft || convertCharset[i5 - 1] == byteHard || (convertCharset[i5 - 1] == byteShortI && prevPrevVowel)) && z3) {
                        z8 = true;
                    }
                    // Otherwise a consonant after a vowel, or a consonant other than byteSoft and
                    // byteHard after a non-vowel, allows a break.
                    if (!z8 && ((prevVowel && !z3) || (!prevVowel && !z3 && convertCharset[i5] != byteSoft && convertCharset[i5] != byteHard))) {
                        z8 = true;
                    }
                    // From here on the checks can only veto: no break before a consonant followed
                    // by byteSoft, or before a consonant pair when the run ends after it, the
                    // current letter is byteS, the next is byteT or the one after that is byteV.
                    if (z8 && z2 && !z3 && (convertCharset[i5 + 1] == byteSoft || (!nextVowel && (!secondLetter || convertCharset[i5] == byteS || convertCharset[i5 + 1] == byteT || convertCharset[i5 + 2] == byteV)))) {
                        z8 = false;
                    }
                    // No break between two equal letters or right after a doubled letter.
                    if (z8 && ((z2 && convertCharset[i5] == convertCharset[i5+1]) || (i3 >= 3 && convertCharset[i5 - 1] == convertCharset[i5 - 2]))) {
                        z8 = false;
                    }
                    // No break unless the current letter or one of the next three letters is a
                    // vowel.
                    if (z8 && (i == 0 || (!z3 && (!z2 || !nextVowel) && (!secondLetter || !secondVowel) && (!thirdLetter || !thirdVowel)))) {
                        z8 = false;
                    }
                    if (z8) {
                        // The marker goes in before the current byte, so a break there starts the
                        // next row with the current letter.
                        bArr3[i5+i4] = -84;
                        i4++;
                    }
                }
            }
            if (bArr3.length < convertCharset.length + i4 + 5) {
                bArr3 = resizeBytes(bArr3, bArr3.length/4 + bArr3.length + 5);
            }
            bArr3[i5+i4] = bArr2[i5];
        }
        return takeBytes(bArr3, convertCharset.length+i4);
    }

    /**
     * Width of the whole array in pixels through measureRange; null or empty gives 0.
     */
    final int measureBytes(byte[] text) {
        if (text == null || text.length <= 0) {
            return 0;
        }
        return measureRange(text, 0, text.length);
    }

    /**
     * Sums the same advance widths over [max(0,start), min(length,end)). For example, spacing 1
     * with widths 4 and 5 gives 11.
     */
    final int measureRange(byte[] text, int start, int end) {
        if (text == null || start >= end) {
            return 0;
        }
        int[][] widths = this.charset.widths;
        int spacing = this.charset.spacing;
        int min = Math.min(text.length, end);
        int max = Math.max(0, start);
        int width = 0;
        for (int pos = max; pos < min; pos++) {
            int glyph = text[pos];
            if (glyph < 0) {
                glyph += 256;
            }
            if (widths[2][glyph] > 0) {
                // -82 and -83 add nothing even when they have a width.
                width += text[pos] != -82 && text[pos] != -83 ? spacing + widths[2][glyph] : 0;
            }
        }
        return width;
    }

    /**
     * Skips an FF FE mark, stops at a 0000 unit and gives each char's glyph index, so U+0410
     * becomes glyph 64.
     */
    private byte[] utf16ToBytes(byte[] bArr) {
        int i = bArr.length >= 2 && bArr[0] == -1 && bArr[1] == -2 ? 2 : 0;
        int i2 = 0;
        // Counts two-byte units up to the first 0000 unit or the end of the data.
        for (int i3 = i; i3 < bArr.length && (bArr[i3] != 0 || (i3 + 1 < bArr.length && bArr[i3 + 1] != 0)); i3 += 2) {
            i2++;
        }
        char[] cArr = new char[i2];
        int i6 = i;
        for (int i7 = 0; i7 < cArr.length; i7++) {
            int i8 = bArr[i6];
            if (i8 < 0) {
                i8 += 256;
            }
            i6++;
            int i9 = bArr[i6];
            if (i9 < 0) {
                i9 += 256;
            }
            i6++;
            // Units are little-endian: bytes 10 04 give 4 * 256 + 16 = 1040, i.e. U+0410.
            cArr[i7] = (char) ((i9 * 256) + i8);
        }
        byte[] bArr2 = new byte[cArr.length];
        for (int i10 = 0; i10 < cArr.length; i10++) {
            bArr2[i10] = (byte) this.charset.glyphIndex(cArr[i10]);
        }
        return bArr2;
    }
}
