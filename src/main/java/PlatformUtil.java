/*
 * Static helpers that wrap the MIDP platform: timing and sleeping, resource and connection streams
 * wrapped in Graphics2, persistence with one RecordStore per slot named "RMS" plus the slot
 * number, image decoding, a cached set of fonts, blocking alerts and platform URL requests.
 * Drawing goes through canvasInstance, which is taken from Graphics2.instance when the class
 * loads.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class PlatformUtil {
    private static int frameCount = 0;

    public static void flush() {
        BaseScreen.flushBuffers();
    }

    /**
     * Shows an INFO alert until it is dismissed and blocks the calling thread, checking once a
     * second until PlatformMIDlet.screen is current again; any exception ends the wait.
     */
    public static void showAlert(String message) {
        Alert alert = new Alert(message);
        alert.setType(AlertType.INFO);
        alert.setTimeout(Alert.FOREVER);
        alert.setCommandListener(new AlertListener());
        Display display = PlatformMIDlet.display;
        display.setCurrent(alert);
        try {
            while (true) {
                Thread.sleep(1000L);
                if (display.getCurrent() == PlatformMIDlet.screen)
                    break;
            }
            return;
        } catch (Exception exception) {
            return;
        }
    }

    /**
     * A non-positive delay only yields, and an interrupt ends the sleep early without an error.
     */
    public static void sleepMillis(int millis) {
        if (millis <= 0) {
            Thread.yield();
            return;
        }
        try {
            Thread.sleep(millis);
        } catch (InterruptedException ignored) {
        }
    }

    public static long currentTimeMillis() {
        return System.currentTimeMillis();
    }

    public static void copyArray(Object src, int srcPos, Object dst, int dstPos, int length) {
        System.arraycopy(src, srcPos, dst, dstPos, length);
    }

    public static String getAppProperty(String key) {
        return PlatformMIDlet.instance.getAppProperty(key);
    }

    // 读取 MIDlet 描述文件里的版本号。
    public static String getAppVersion() {
        return getAppProperty("MIDlet-Version");
    }

    // 先停止所有声音，再拉起外部 URL 并结束应用。
    public static void openPlatformUrl(String url) {
        // Stops the sounds before the platform request because the app is destroyed right after,
        // whether or not the request succeeded.
        Graphics2.stopAllSounds();
        try {
            PlatformMIDlet.instance.platformRequest(url);
        } catch (Exception ignored) {
        }
        sleepMillis(300);
        PlatformMIDlet.instance.destroyApp(true);
    }

    /**
     * Any Throwable while opening gives null instead of a stream.
     */
    public static Graphics2 openDataStream(String url) {
        try {
            return new Graphics2(Connector.openDataInputStream(url));
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Returns null when the resource does not exist.
     */
    public static Graphics2 openResourceStream(String path) {
        InputStream inputStream = PlatformMIDlet.instance.getClass().getResourceAsStream(path);
        if (inputStream == null)
            return null;
        return new Graphics2(new DataInputStream(inputStream));
    }

    /**
     * Reads record 1 of the slot's store; returns null when the store is missing, empty or fails
     * to read.
     */
    public static byte[] readRecord(int slot) {
        return readRecordBytes("RMS" + slot);
    }

    /**
     * Write errors are ignored, so a failed save gives no signal.
     */
    public static void writeRecord(int slot, byte[] data, int length) {
        try {
            writeRecordBytes("RMS" + slot, data, length);
        } catch (Exception ignored) {
        }
    }

    private static byte[] readRecordBytes(String name) {
        RecordStore rs = null;
        try {
            // Passing false means a missing store is not created; the exception it throws turns
            // into null.
            rs = RecordStore.openRecordStore(name, false);
            if (rs.getNumRecords() < 1) {
                return null;
            }
            return rs.getRecord(1);
        } catch (Exception ex) {
            return null;
        } finally {
            if (rs != null) {
                try {
                    rs.closeRecordStore();
                } catch (RecordStoreException ignored) {
                }
            }
        }
    }

    /**
     * Creates the store when needed, adds the data as record 1 when the store is empty, and
     * otherwise overwrites record 1 with the first length bytes.
     */
    private static void writeRecordBytes(String name, byte[] data, int length) {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(name, true);
            int n = rs.getNumRecords();
            if (n < 1) {
                // With n equal to 0 this count is 0, so the addRecord that follows creates record
                // 1.
                int padding = 1 - n - 1;
                for (int i = 0; i < padding; i++) {
                    rs.addRecord(data, 0, 1);
                }
                rs.addRecord(data, 0, length);
            } else {
                rs.setRecord(1, data, 0, length);
            }
        } catch (Exception ignored) {
        } finally {
            try {
                if (rs != null) {
                    rs.closeRecordStore();
                }
            } catch (RecordStoreException ignored) {
            }
        }
    }

    public static SoundPlayer createSound(int type, byte[] data) {
        return new SoundPlayer(type, data);
    }

    /**
     * Returns the shared Graphics2 captured when this class was loaded.
     */
    public static Graphics2 getCanvas() {
        return canvasInstance;
    }

    public static int getScreenWidth() {
        return BaseScreen.width;
    }

    public static int getScreenHeight() {
        return BaseScreen.height;
    }

    public static Graphics2 createImage(byte[] imageData, int offset, int length) {
        return new Graphics2(Image.createImage(imageData, offset, length));
    }

    /**
     * Returns null when the resource is missing or cannot be decoded.
     */
    public static Graphics2 loadImage(String path) {
        InputStream inputStream = PlatformMIDlet.instance.getClass().getResourceAsStream(path);
        Image image = (inputStream == null) ? null : createImageFromStream(inputStream);
        if (image == null)
            return null;
        return new Graphics2(image);
    }

    // 无论成功失败都关闭流。
    private static Image createImageFromStream(InputStream inputStream) {
        try {
            Image image = Image.createImage(inputStream);
            // Pauses 50 ms after each successful decode before returning the image.
            sleepMillis(50);
            return image;
        } catch (Exception exception) {
            return null;
        } finally {
            try {
                inputStream.close();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Only sets a flag on BaseScreen; the repaint happens when that flag is read.
     */
    public static void requestRepaint() {
        BaseScreen.repaintRequested = true;
    }

    /**
     * openDialog calls this each time a dialog opens.
     */
    public static void incrementFrame() {
        frameCount++;
    }

    /**
     * Index = 2 * size + style: even indexes are plain and odd ones bold, from small at 0 and 1 to
     * large at 4 and 5.
     */
    static void loadFonts() {
        fontCache = new Font[6];
        fontCache[0] = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        fontCache[1] = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        fontCache[2] = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        fontCache[3] = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        fontCache[4] = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
        fontCache[5] = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
    }

    static Graphics graphics;
    static final Graphics2 canvasInstance = Graphics2.instance;
    /**
     * Null until loadFonts has run.
     */
    private static Font[] fontCache;
}
