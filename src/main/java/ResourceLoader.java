import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * Reads the program's resources from its JAR: byte lengths, raw bytes, text and images.
 */
public final class ResourceLoader {
    static final ResourceLoader source = new ResourceLoader();
    /**
     * Holds no key: decode unpacks nothing.
     */
    static final byte[] key = null;

    /**
     * The whole resource, or null when it is missing.
     */
    private byte[] readAll(String path) {
        InputStream in = ResourceLoader.class.getResourceAsStream(path.startsWith("/") ? path : "/" + path);
        if (in == null) {
            return null;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] chunk = new byte[1024];
            for (int n = in.read(chunk); n > 0; n = in.read(chunk)) {
                out.write(chunk, 0, n);
            }
            in.close();
            return out.toByteArray();
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Byte length of the resource, 0 when it is missing.
     */
    public final int lengthOf(String path) {
        byte[] data = this.readAll(path);
        return data == null ? 0 : data.length;
    }

    /**
     * The first n bytes of the resource (all of them for n = -1), or null when it is missing.
     */
    public final byte[] readBytes(String path, int n) {
        byte[] data = this.readAll(path);
        if (data == null || n < 0 || n >= data.length) {
            return data;
        }
        byte[] head = new byte[n];
        System.arraycopy(data, 0, head, 0, n);
        return head;
    }

    /**
     * The resource as UTF-8 text, or null when it is missing.
     */
    public final String readText(String path) {
        byte[] data = this.readAll(path);
        try {
            return data == null ? null : new String(data, "UTF-8");
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Throws when the image is missing or unreadable.
     */
    static Image load(String path) throws IOException {
        return Image.createImage(path);
    }

    /**
     * No unpacking is written: the shipped data is plain, so the input comes back unchanged.
     */
    static byte[] decode(byte[] data, byte[] key) {
        return data;
    }
}
