/*
 * Graphics2 is a multipurpose object that plays several roles depending on its constructor. It
 * wraps an LCDUI Graphics or Image, runs a scrolling list of entries that are themselves Graphics2
 * items, loads and draws a tile map, animates sprites from shared frame and sequence tables, and
 * reads a DataInputStream or an in-memory byte array. The same fields (cursor, posX, flags, rows,
 * firstIndex, visibleCount) carry different meanings in each role. Static helpers draw through the
 * shared instance, so instance.screenGraphics must be assigned before any drawing. Resources come
 * in through openResource, whose reader records failures instead of throwing.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class Graphics2 {
    /**
     * Every drawing wrapper forwards to this context. Static helpers only ever use the one held by
     * instance.
     */
    public Graphics screenGraphics;
    public GameScreen2 listener;
    public Graphics2 headItem;
    public Graphics2 footItem;
    public String leftText;
    public String rightText;
    public Graphics2 leftImage;
    /**
     * Its meaning depends on the role: the anchor passed to paint in a list, a text index in a
     * text item, the map pixel width in a tile map, and the read/write position in a byte buffer.
     */
    public int cursor;
    public int posX;
    public int posY;
    /**
     * List entries in display order. addItem writes each item's position into its frame field.
     */
    public Vector entries;
    public boolean visible;
    public boolean highlight;
    public boolean showLabels;
    /**
     * The entry at focusIndex. It stays null until layoutItems finds at least one entry.
     */
    public Graphics2 current;
    /**
     * In a list: the focused entry index (-1 for none), the first entry shown, and how many
     * entries fit. In a tile map, firstIndex and visibleCount hold the map's column and row counts
     * instead.
     */
    public int focusIndex;
    public int firstIndex;
    public int visibleCount;
    public int viewWidth;
    public int viewSize;
    public int spanLimit;
    /**
     * List option bits: 2 draws every selectable entry in the rows style, 32 lets focus travel
     * over the whole list, 4096 picks the left label, 16384 suppresses labels and select on key
     * 14, 32768 skips leading text, 262144 freezes focus and paints every entry, and 524288 adds
     * the black bars. In a tile map it holds the number of cell columns drawn.
     */
    public int flags;
    public boolean reservedFlag;
    public int rows;
    public static int labelFont = 1;
    public byte[] data;
    public int[] palette;
    public int cellX;
    public int cellY;
    public int startScript;
    /**
     * Twenty image slots. Indices 0 to 9 load from "/ts" plus the index and 10 to 19 from "/bg"
     * plus the index minus 10. tileUse counts the references that decide which slots flushTiles
     * keeps.
     */
    public static Graphics2[] tiles;
    public static int[] tileUse;
    public int[] records;
    /**
     * In a tile map: the x of each path node (nodeY, nodeFlags, linkStart and linkCount hold the
     * rest, and linkTargets the linked nodes). In a sprite: left, top, right and bottom of each
     * frame, computed by load.
     */
    public short[] frameX;
    public short[] nodeY;
    public short[] nodeFlags;
    public short[] linkStart;
    public short[] linkCount;
    public short[] linkTargets;
    public Graphics2[] subItems;
    public short[][] tileRefs;
    public short[][] sequences;
    public Image image;
    /**
     * State of the 48-bit generator behind randomInRange, seeded from the clock in the static
     * block.
     */
    public static long seed;
    public static final int[] channelMap;
    public static int volume;
    public static int lastDrawn;
    /**
     * Maps each of the 11 sound events to an index in sounds. Index 0 is never filled by
     * loadSounds, so an event with no link resolves to a null sound and plays nothing.
     */
    public static int[] soundSlots;
    public static SoundPlayer[] sounds;
    /**
     * Index in sounds of the sound last started, or -1 when none is playing.
     */
    public static int playingSound;
    public static int styleCount;
    /**
     * Per text style: an index into fonts and an RGB color, both filled by loadFonts.
     */
    public static int[] styleFonts;
    public static int[] styleColors;
    public static String fontPath;
    public byte type;
    public byte layer;
    public short frame;
    public short animIndex;
    public short animStep;
    public byte dir;
    public byte highlightStyle;
    public byte initialDir;
    public short animWait;
    public short animLoops;
    public short pathSpeed;
    public byte contentKind;
    public short offsetX;
    public short offsetY;
    public short pathNode;
    public byte moveTicks;
    public byte state;
    public short hitPoints;
    public short maxHitPoints;
    public byte mode;
    public byte accuracy;
    public byte targetId;
    public byte attackPeriod;
    public byte moveCount;
    public byte attackCountdown;
    public Graphics2 animTarget;
    /**
     * Actor fields of the round: its index in the level's actor list, the step of its current
     * action and its distance along the path from pathNode.
     */
    public int index;
    public byte step;
    public short pathPos;
    /**
     * A list entry's countdown (a message shown for a while).
     */
    public byte timer;
    public DataInputStream input;
    public static Graphics sharedGraphics;
    /**
     * The shared drawing target used by every static draw helper and by drawFrame.
     */
    public static final Graphics2 instance;
    public static Font[] fonts;
    /**
     * Each frame is a 5-byte header (bytes 1 to 4 are left, top, right, bottom) followed by 4-byte
     * parts: signed x offset, signed y offset and a 16-bit tile index.
     */
    public byte[][] frames;
    public static Graphics2[] templates;
    public static int[] loadCount;
    /**
     * Image cache shared by all sprites, indexed by image number. Paired images take two slots.
     */
    public static Graphics2[] frameImages;
    public static byte[] frameFlags;
    public static boolean[] frameUsed;
    public static int[] frameRefCount;
    /**
     * Five bytes per tile: source x, source y, width, height and image index, filled by
     * loadFrameInfo.
     */
    public static byte[] frameInfo;
    public String[] texts;
    /**
     * The type of this object depends on contentKind: 1 a nested item, 2 an image, 4 a String, 5
     * an item array, 6 an int array of text indices, 7 a String array. Type 3 holds the next
     * screen, type 6 a sprite, type 9 an item array and type 10 an int pair of length and color.
     */
    public Object payload;

    static {
        // Seeding from the clock makes the random sequence differ from run to run.
        seed = now();
        // A byte in the sound data is looked up here to pick a channel for kind 4 sounds. Valid
        // lookup indices are 0 to 8.
        channelMap = new int[]{0, 1, 4, -1, -1, -1, -1, 2, -1};
        volume = 100;
        playingSound = -1;
        fontPath = "/font";
        instance = new Graphics2((byte) 0);
    }

    /**
     * Leaves every field at its default, so the shared instance has no screenGraphics until one is
     * assigned.
     */
    public Graphics2(byte marker) {}

    public void drawImage(Graphics2 source, int x, int y, int anchor) {
        this.screenGraphics.drawImage(source.image, x, y, anchor);
    }

    public void setColor(int color) {
        this.screenGraphics.setColor(color);
    }

    public void drawLine(int x1, int y1, int x2, int y2) {
        this.screenGraphics.drawLine(x1, y1, x2, y2);
    }

    public void fillRect(int x, int y, int width, int height) {
        this.screenGraphics.fillRect(x, y, width, height);
    }

    public void drawRect(int x, int y, int width, int height) {
        this.screenGraphics.drawRect(x, y, width, height);
    }

    public void setClip(int x, int y, int width, int height) {
        this.screenGraphics.setClip(x, y, width, height);
    }

    public void translate(int dx, int dy) {
        this.screenGraphics.translate(dx, dy);
    }

    /**
     * The cursor value 17 is HCENTER|TOP, which paint receives as the anchor. spanLimit -1 makes
     * computeVisible use viewSize as the height limit, and visibleCount stays -1 until the first
     * layout.
     */
    public Graphics2(int viewWidth, int viewSize) {
        this.cursor = 17;
        this.entries = new Vector();
        this.showLabels = true;
        this.focusIndex = -1;
        this.visibleCount = -1;
        this.spanLimit = -1;
        this.viewWidth = viewWidth;
        this.viewSize = viewSize;
    }

    /**
     * Records the item's list position in its frame field. For option items, frame is also the
     * selected option, so it starts at that position.
     */
    public Graphics2 addItem(Graphics2 item) {
        item.frame = (short) this.entries.size();
        this.entries.addElement(item);
        return item;
    }

    /**
     * Splits the text at newlines, wraps each piece to viewWidth in the style held in rows, and
     * appends one type 1 entry per wrapped line. animIndex 3 is the gap computeVisible and
     * paintItems add after each line. Empty text adds a single blank line so the spacing still
     * shows.
     */
    public void addText(String text) {
        int style = this.rows;
        if (text.length() == 0) {
            Graphics2 line = new Graphics2(1, " ");
            line.dir = (byte) style;
            line.animIndex = 3;
            this.entries.addElement(line);
            return;
        }

        int start = 0;
        int end = text.indexOf("\n");
        if (end < 0) {
            end = text.length();
        }

        while (start < text.length()) {
            // Each wrapped line becomes its own entry, so scrolling moves one wrapped line at a
            // time.
            String[] lines = wrapText(text.substring(start, end), this.viewWidth, style);
            for (int i = 0; i < lines.length; ++i) {
                Graphics2 line = new Graphics2(1, lines[i]);
                line.dir = (byte) style;
                line.animIndex = 3;
                this.entries.addElement(line);
            }

            start = end + 1;
            end = text.indexOf("\n", start);
            if (end < 0) {
                end = text.length();
            }
        }
    }

    /**
     * Must run after entries change and before the list is painted. It scrolls back to the top,
     * restores the plain style on type 0 entries, measures what fits and then picks the focus.
     */
    public void layoutItems() {
        this.firstIndex = 0;
        this.focusIndex = -1;
        int count = this.entries.size();

        for (int i = 0; i < count; ++i) {
            Graphics2 item = (Graphics2) this.entries.elementAt(i);
            if (item.type == 0) {
                item.dir = 0;
            }
        }

        // visibleCount has to be current before the focus search, which is limited to entries on
        // screen.
        computeVisible();
        int last = Math.min(this.visibleCount, this.entries.size());

        // Focus the first selectable entry on screen
        while (++this.focusIndex < last && !((Graphics2) this.entries.elementAt(this.focusIndex)).isSelectable()) {
        }

        // If nothing on screen is selectable, the search stops at last and focus falls back to the
        // last visible entry. For example, two visible text lines give focusIndex 1. An empty list
        // gives -1.
        if (this.focusIndex == last) {
            this.focusIndex = last - 1;
        }

        if (this.focusIndex >= 0) {
            this.current = (Graphics2) this.entries.elementAt(this.focusIndex);
        }

        updateLabels();
    }

    /**
     * Adds entry heights from firstIndex until the next entry's bottom would pass the limit. The
     * gap in animIndex is added only after an entry that fits. Example: limit 40, entries 12 high
     * with gap 3: bottoms 12 and 27 fit, used becomes 30, the third bottom of 42 does not fit, so
     * visibleCount is 2.
     */
    private void computeVisible() {
        int limit = this.viewSize;
        if (this.spanLimit > 0) {
            limit = this.spanLimit;
        }

        int used = 0;
        int count = this.entries.size();
        int index = this.firstIndex;
        if (!this.entries.isEmpty()) {
            while (index < count) {
                Graphics2 item = (Graphics2) this.entries.elementAt(index);
                int bottom = used + item.itemHeight();
                if (bottom > limit) {
                    break;
                }

                ++index;
                used = bottom + item.animIndex;
            }
        }

        this.visibleCount = index - this.firstIndex;
    }

    /**
     * Moves focus one selectable entry up or down and scrolls so it stays on screen. The search
     * range is bounded: normally to one entry past the visible edge, so each press scrolls at most
     * one step. If no selectable entry lies in range, focus still lands on the boundary entry.
     */
    private void moveFocus(boolean up) {
        if (this.entries.isEmpty()) {
            return;
        }

        if ((this.flags & 262144) != 0) {
            return;
        }

        if (up) {
            // Upward moves may reach only the entry just above the first visible one. Flag 32
            // widens this to the whole list.
            int top = Math.max(0, this.firstIndex - 1);
            if ((this.flags & 32) != 0) {
                top = 0;
            }

            // Skip leading plain text entries; if only text remains, allow going back to the start
            skipText:
            if ((this.flags & 32768) != 0) {
                // Walks down from top to the first non-text entry and keeps it as the bound. If
                // every entry up to the second-to-last is text, the loop ends and the bound drops
                // back to 0.
                do {
                    if (((Graphics2) this.entries.elementAt(top)).type != 1) {
                        break skipText;
                    }

                    ++top;
                } while (top < this.entries.size() - 1);

                top = 0;
            }

            while (this.focusIndex > top) {
                --this.focusIndex;
                if (((Graphics2) this.entries.elementAt(this.focusIndex)).isSelectable()) {
                    break;
                }
            }

            // Scrolling up puts the focused entry at the top, and computeVisible then re-measures
            // from there.
            if (this.focusIndex < this.firstIndex) {
                this.firstIndex = this.focusIndex;
                computeVisible();
            }
        } else {
            // Downward moves may reach one entry past the last visible one, or the end of the list
            // with flag 32.
            int lastVisible = this.firstIndex + this.visibleCount - 1;
            int bottom = Math.min(this.entries.size() - 1, lastVisible + 1);
            if ((this.flags & 32) != 0) {
                bottom = this.entries.size() - 1;
            }

            while (this.focusIndex < bottom) {
                ++this.focusIndex;
                if (((Graphics2) this.entries.elementAt(this.focusIndex)).isSelectable()) {
                    break;
                }
            }

            // Scrolls down one entry at a time, re-measuring each time, because entry heights
            // differ and the number of entries that fit can change.
            for (; this.focusIndex > lastVisible; lastVisible = this.firstIndex + this.visibleCount - 1) {
                ++this.firstIndex;
                computeVisible();
            }
        }

        this.current = (Graphics2) this.entries.elementAt(this.focusIndex);
        updateLabels();
    }

    /**
     * Chooses the soft-key texts shown by paintItems. The left label prefers the head item (an
     * image item shows strings[19] and its image; a type 1 item shows its string), then a label
     * chosen by the focused entry's kind. Anything still unset comes from labelOf.
     */
    public void updateLabels() {
        this.leftText = null;
        this.rightText = null;
        if (this.current != null && (this.flags & 16384) == 0) {
            if (this.headItem != null && this.headItem.type == 4) {
                this.leftText = GameScreen2.strings[19];
                this.leftImage = (Graphics2) this.headItem.payload;
            } else if (this.headItem != null && this.headItem.type == 1) {
                this.leftText = (String) this.headItem.payload;
            } else if (this.current.type == 0) {
                // Plain text entries (kinds 4, 1, 3) without a caption always get strings[11].
                // Other kinds, or any entry with a caption, get strings[11] or strings[12]
                // depending on flag 4096.
                if (this.current.contentKind != 4 && this.current.contentKind != 1 && this.current.contentKind != 3
                        || this.current.animWait != -1) {
                    if ((this.flags & 4096) != 0) {
                        this.leftText = GameScreen2.strings[11];
                    } else {
                        this.leftText = GameScreen2.strings[12];
                    }
                } else {
                    this.leftText = GameScreen2.strings[11];
                }
            }
        }

        if (this.leftText == null) {
            this.leftText = labelOf(this.headItem);
        }

        if (this.rightText == null) {
            this.rightText = labelOf(this.footItem);
        }
    }

    /**
     * Returns the visible text of a command-like item: the payload string for kind 4,
     * strings[cursor] for kind 3 or type 3, and null for anything else, including null.
     */
    private static String labelOf(Graphics2 item) {
        if (item != null) {
            if (item.type == 0) {
                if (item.contentKind == 4) {
                    return (String) item.payload;
                }

                if (item.contentKind == 3) {
                    return GameScreen2.strings[item.cursor];
                }
            } else if (item.type == 3) {
                return GameScreen2.strings[item.cursor];
            }
        }

        return null;
    }

    /**
     * Keys 18 and 9 move focus down, and 17 and 3 move it up. Keys 16, 6 and 14 (14 only without
     * flag 16384) select the focused type 0 entry. Any select key left without a target falls back
     * to the head item, and keys 13 and 15 go to the foot item.
     */
    public void handleKey(int key) {
        Graphics2 target = null;
        if (key != 18 && key != 9) {
            if (key != 17 && key != 3) {
                if (this.current != null && this.current.type == 0
                        && (key == 16 | key == 6 | (key == 14 && (this.flags & 16384) == 0))) {
                    target = this.current;
                    // Option entries (kinds 5, 6, 7) cycle their frame through the options with
                    // wraparound. For example, with 3 options frame 2 becomes 0. The entry is
                    // still reported as the target.
                    if (this.current.type == 0
                            && (this.current.contentKind == 6 || this.current.contentKind == 7 || this.current.contentKind == 5)) {
                        int length;
                        if (this.current.contentKind == 6) {
                            length = ((int[]) this.current.payload).length;
                        } else {
                            length = ((Object[]) this.current.payload).length;
                        }

                        if (key == 19) {
                            if (--this.current.frame < 0) {
                                this.current.frame = (short) (length - 1);
                            }
                        } else if (++this.current.frame == length) {
                            this.current.frame = 0;
                        }
                    } else if (key == 19 || key == 20) {
                        target = null;
                    }
                }
            } else {
                this.moveFocus(true);
            }
        } else {
            this.moveFocus(false);
        }

        if (target == null && (key == 14 || key == 16 || key == 6) && this.headItem != null) {
            target = this.headItem;
        }

        if (target == null && (key == 13 || key == 15) && this.footItem != null) {
            target = this.footItem;
        }

        // The listener sees every command first. A type 3 target then switches the screen to the
        // item held in its payload.
        if (target != null) {
            if (this.listener != null) {
                this.listener.handleCommand(target, this);
            }

            if (target.type == 3) {
                GameScreen2.instance.setCurrent((Graphics2) target.payload);
            }
        }
    }

    /**
     * Draws visible entries top down from posX, posY, then the soft-key labels. It reports scroll
     * state through drawScrollArrows. Translation accumulates between entries, so each entry draws
     * at local y 0.
     */
    public void paintItems(Graphics2 g) {
        g.translate(this.posX, this.posY);
        int remaining = this.visibleCount;
        int count = this.entries.size();

        for (int index = this.firstIndex; index < count; ++index) {
            Graphics2 item = (Graphics2) this.entries.elementAt(index);
            boolean shifted;
            if (this.current != null && item == this.current && (this.current.type == 0 || this.current.type == 9)) {
                shifted = true;
            } else {
                shifted = false;
            }

            // The cursor is passed as the anchor. When it includes HCENTER (bit 1), as with the
            // default 17, the focused entry is not nudged 3 pixels left.
            if ((this.cursor & 1) == 1) {
                shifted = false;
            }

            // The focused entry uses its highlightStyle as its text style. Others use style 0, and
            // flag 2 puts every one in the rows style.
            if (item.type == 0 || item.type == 9) {
                if (index == this.focusIndex) {
                    if ((this.flags & 2) != 0) {
                        item.dir = (byte) this.rows;
                    } else {
                        item.dir = item.highlightStyle;
                    }
                } else if ((this.flags & 2) != 0) {
                    item.dir = (byte) this.rows;
                } else {
                    item.dir = 0;
                }
            }

            if (shifted) {
                g.translate(-3, 0);
            }

            // The clip is reset to the whole screen in current coordinates, so a clip set while
            // drawing one entry does not cut off the next.
            g.setClip(-g.screenGraphics.getTranslateX(), -g.screenGraphics.getTranslateY(), GameScreen2.screenWidth, GameScreen2.screenHeight);

            if (this.listener != null) {
                this.listener.paintItem(this, item, this.cursor);
            } else {
                item.paint(g, this.cursor);
            }

            // Advances by the entry's height plus its gap, the same amounts computeVisible uses,
            // so painting and layout agree.
            g.translate(0, item.animIndex + item.itemHeight());
            if (shifted) {
                g.translate(3, 0);
            }

            // Stops after visibleCount entries. With flag 262144 it keeps painting to the end and
            // relies on the screen clip.
            if ((this.flags & 262144) == 0 && --remaining == 0) {
                break;
            }
        }

        // Undoes all accumulated translation. After this the translate values are 0, so leftX
        // below is 2 and rightX is screenWidth - 2.
        g.translate(-g.screenGraphics.getTranslateX(), -g.screenGraphics.getTranslateY());
        g.setClip(0, 0, GameScreen2.screenWidth, GameScreen2.screenHeight);

        if ((this.flags & 524288) != 0 && (this.flags & 262144) != 0) {
            g.setColor(0);
            g.fillRect(0, 0, GameScreen2.screenWidth, 12);
            g.fillRect(0, GameScreen2.screenHeight - 12, GameScreen2.screenWidth, 12);
        }

        if (this.showLabels && (this.leftText != null || this.rightText != null)) {
            g.setClip(-g.screenGraphics.getTranslateX(), -g.screenGraphics.getTranslateY(), GameScreen2.screenWidth, GameScreen2.screenHeight);
            int leftX = -g.screenGraphics.getTranslateX() + 2;
            int rightX = g.screenGraphics.getTranslateX() + GameScreen2.screenWidth - 2;
            g.setClip(-g.screenGraphics.getTranslateX(), -g.screenGraphics.getTranslateY(), GameScreen2.screenWidth, GameScreen2.screenHeight);
            if (this.leftImage != null) {
                g.drawImage(this.leftImage, leftX, GameScreen2.screenHeight + 1 - this.leftImage.image.getHeight(), 36);
            } else if (this.leftText != null) {
                // Known command strings draw as a cell of the 4-cell strip in GameScreen2.images[3]
                // instead of text. 36 is BOTTOM|LEFT and 40 is BOTTOM|RIGHT.
                int kind = labelKind(this.leftText);
                if (kind != -1) {
                    drawStrip(GameScreen2.images[3], leftX, GameScreen2.screenHeight - 1 - GameScreen2.getImageHeight(3), 4, 1, kind, 0);
                } else {
                    drawText(labelFont, this.leftText, leftX, GameScreen2.screenHeight - 1, 36);
                }
            }

            if (this.rightText != null) {
                int kind = labelKind(this.rightText);
                if (kind != -1) {
                    drawStrip(GameScreen2.images[3], rightX - GameScreen2.getImageWidth(3) / 4, GameScreen2.screenHeight - 1 - GameScreen2.getImageHeight(3), 4, 1, kind, 0);
                } else {
                    drawText(labelFont, this.rightText, rightX, GameScreen2.screenHeight - 1, 40);
                }
            }
        }

        boolean moreBelow;
        // Arrows are needed when entries lie beyond the last visible one or before firstIndex.
        // Flag 524288 forces only the lower one.
        if (this.firstIndex + this.visibleCount < this.entries.size()) {
            moreBelow = true;
        } else {
            moreBelow = false;
        }

        boolean moreAbove;
        if (this.firstIndex > 0) {
            moreAbove = true;
        } else {
            moreAbove = false;
        }

        if ((this.flags & 524288) != 0) {
            moreAbove = false;
            moreBelow = true;
        }

        GameScreen2.instance.drawScrollArrows(moreBelow, moreAbove, this.visible, this.highlight, GameScreen2.screenWidth / 2, GameScreen2.screenHeight - 1);
    }

    /**
     * Treats '|' as a line break like '\n' and wraps each piece separately. The text after the
     * last break is always wrapped too, so "a|" yields "a" and an empty line.
     */
    public static String[] wrapText(String text, int width, int style) {
        String source = text.replace('|', '\n');
        Vector lines = new Vector();

        int start;
        int end;
        for (start = 0; (end = source.indexOf("\n", start)) != -1; start = end + 1) {
            wrapLine(lines, source.substring(start, end), width, style);
        }

        wrapLine(lines, source.substring(start), width, style);
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /**
     * Wraps one line at word boundaries, with end walking from space to space. Once start..end is
     * at least width wide, lastBreak steps back one character at a time until it fits, so a single
     * long word is split mid-word. Example where "aa bb" fits but "aa bb cc" does not: the result
     * is "aa bb" and "cc", with the space at the break dropped.
     */
    private static void wrapLine(Vector lines, String line, int width, int style) {
        if (textWidth(style, line) > width) {
            int start = 0;
            int end = 1;
            int lastBreak = 1;

            while (start < end) {
                // This uses >=, so a segment exactly width pixels wide counts as too wide.
                if (textWidth(style, line.substring(start, end)) >= width) {
                    for (; textWidth(style, line.substring(start, lastBreak)) >= width; lastBreak--) {
                    }

                    if (line.charAt(lastBreak) == ' ') {
                        lines.addElement(line.substring(start, lastBreak));
                    } else {
                        lines.addElement(line.substring(start, lastBreak + 1));
                    }

                    start = lastBreak + 1;
                } else if (end == line.length()) {
                    lines.addElement(line.substring(start, end));
                    return;
                }

                lastBreak = end;
                if ((end = line.indexOf(' ', end + 1)) == -1) {
                    end = line.length();
                }
            }

            return;
        }

        lines.addElement(line);
    }

    /**
     * A tile map object. startScript stays -1 until readEffects fills it.
     */
    public Graphics2(char marker) {
        this.startScript = -1;
    }

    /**
     * Must run before loadMap, flushTiles or setupGrid touch the tile slots.
     */
    public static void initTiles() {
        tiles = new Graphics2[20];
        tileUse = new int[20];
    }

    private static void incrementTileUse(int index) {
        ++tileUse[index];
    }

    /**
     * Forgets every tile image and count, for example before a new set of maps is loaded.
     */
    public static void clearTiles() {
        int count = tileUse.length;

        for (int i = 0; i < count; ++i) {
            tileUse[i] = 0;
            tiles[i] = null;
        }
    }

    /**
     * Call this after the maps are loaded. The first pass drops images no map counts, which frees
     * memory before the second pass loads counted slots that are still empty. For example, slot 12
     * loads "/bg2". A slot that fails to load stays null and is tried again on the next flush.
     */
    public static void flushTiles() {
        int count = tileUse.length;

        for (int i = 0; i < count; ++i) {
            if (tileUse[i] == 0 && tiles[i] != null) {
                tiles[i] = null;
            }
        }

        for (int i = 0; i < count; ++i) {
            if (tileUse[i] > 0 && tiles[i] == null) {
                String name;
                if (i >= 10) {
                    name = "/bg" + (i - 10);
                } else {
                    name = "/ts" + i;
                }

                tiles[i] = loadImageFile(name);
            }
        }
    }

    /**
     * Must follow flushTiles, because the tileset image is taken from tiles[viewSize]. If it is
     * absent, the method returns with leftImage null. It copies the map pixel size into posY and
     * focusIndex and sets spanLimit to the number of tiles per tileset row.
     */
    public void setupGrid(int x, int y, int width, int height) {
        Graphics2 tileset = tiles[this.viewSize];
        this.leftImage = tileset;
        if (tileset == null) {
            return;
        }

        this.spanLimit = this.leftImage.image.getWidth() / this.viewWidth;
        this.posY = this.cursor;
        this.focusIndex = this.posX;
        this.cellX = -1073741824;
        // Enough cell columns and rows to cover 128 pixels at any scroll offset, plus one for a
        // partial cell. Size 16 gives 8 + 1 + 0 = 9, and size 24 gives 5 + 1 + 1 = 7.
        int extra = 128 % this.viewWidth != 0 ? 1 : 0;
        this.flags = 128 / this.viewWidth + 1 + extra;
        extra = 128 % this.viewWidth != 0 ? 1 : 0;
        this.rows = 128 / this.viewWidth + 1 + extra;
    }

    /**
     * Draws the map with camera x, y in pixels. First come the background images listed in
     * tileRefs, shifted by the camera. Then the cell grid is drawn over them, shifted by the
     * sub-cell offset and clipped to the map's pixel size.
     */
    public void drawMap(int x, int y) {
        Graphics2 g = instance;

        for (int i = 0; i < this.tileRefs.length; ++i) {
            int tile = 10 + this.tileRefs[i][0];
            if (tiles[tile] != null) {
                g.drawImage(tiles[tile], this.tileRefs[i][1] - x, this.tileRefs[i][2] - y, 16 | 4);
            }
        }

        this.cellX = x / this.viewWidth;
        this.cellY = y / this.viewWidth;
        int endX = this.cellX + this.flags;
        int endY = this.cellY + this.rows;
        int offsetX = x - this.cellX * this.viewWidth;
        int offsetY = y - this.cellY * this.viewWidth;
        g.translate(-offsetX, -offsetY);
        g.setClip(0, 0, this.posY, this.focusIndex);

        for (int column = this.cellX; column < endX; ++column) {
            for (int row = this.cellY; row < endY; ++row) {
                // Column and row are taken modulo the map size in cells, so a camera past the
                // right or bottom edge repeats the map.
                int cell = column % this.firstIndex + row % this.visibleCount * this.firstIndex;
                int tileId = this.data[cell] & 255;
                // Cells wrap around a fixed ring of screen positions
                int drawX = (column - this.cellX + this.flags) % this.flags * this.viewWidth;
                int drawY = (row - this.cellY + this.rows) % this.rows * this.viewWidth;
                int entry = this.palette[tileId];
                // The low 14 bits of a palette entry give the tile's index in the tileset. Cells
                // with id 0 or with bit 2097152 set are left empty. Example: 16-pixel cells,
                // spanLimit 8, tile 19 gives sourceX 48 and sourceY 32.
                int tileIndex = entry & 16383;
                int sourceX = tileIndex % this.spanLimit * this.viewWidth;
                int sourceY = tileIndex / this.spanLimit * this.viewWidth;
                if ((entry & 2097152) == 0 && tileId != 0) {
                    g.setClip(drawX, drawY, this.viewWidth, this.viewWidth);
                    g.drawImage(this.leftImage, drawX - sourceX, drawY - sourceY, 16 | 4);
                }
            }
        }

        // Only the translation is restored here. The clip from the last cell stays set on the
        // shared instance.
        g.translate(offsetX, offsetY);
    }

    /**
     * Header order: tileset byte, cell size, columns, rows, then columns × rows cell bytes, a
     * palette count minus one, and that many 3-byte entries starting at index 1 so that palette[0]
     * stays 0. When skipCells is set, no cell bytes are read and every cell keeps id 0.
     */
    private void readHeader(Graphics2 in, boolean skipCells) {
        this.viewSize = in.readByte();
        this.viewWidth = in.readByte();
        this.firstIndex = in.readS16();
        this.visibleCount = in.readS16();
        this.data = new byte[this.firstIndex * this.visibleCount];
        if (!skipCells) {
            in.readFully(this.data);
        }

        int count = (in.readByte() & 255) + 1;
        this.palette = new int[count];

        for (int i = 1; i < count; ++i) {
            this.palette[i] = readRgb(in);
        }

        // Map size in pixels. For example, 40 columns of 16-pixel cells give 640.
        this.cursor = this.viewWidth * this.firstIndex;
        this.posX = this.viewWidth * this.visibleCount;
    }

    /**
     * A missing resource returns an empty map with default fields and counts no tile use.
     * Otherwise the sections are read in the fixed order the file uses. A leading tileset byte of
     * -1 means the header carries no cell data.
     */
    public static Graphics2 loadMap(String name, int number) {
        Graphics2 map = new Graphics2((char) 0);
        Graphics2 in = openResource(name + number);
        byte tileset = -1;
        if (in != null) {
            tileset = in.readByte();
            if (tileset == -1) {
                map.readHeader(in, true);
            } else {
                map.readHeader(in, false);
            }

            map.readEffects(in);
            map.readNodes(in);
            map.readSubItems(in);
            map.readBackgrounds(in);
            map.readSequences(in);
            if (in != null) {
                in.closeInput();
            }
        }

        // Counting the tileset here is what makes the next flushTiles load it.
        if (tileset >= 0) {
            incrementTileUse(tileset);
        }

        return map;
    }

    /**
     * Records are stored flat, five ints each (u16, u16, u8, u8, s32), so record i starts at
     * records[i * 5].
     */
    private void readEffects(Graphics2 in) {
        this.startScript = in.readS16();
        int count = in.readU16();
        this.records = new int[count * 5];
        int pos = 0;

        for (int i = 0; i < count; ++i) {
            int first = in.readU16();
            int second = in.readU16();
            int third = in.readU8();
            int fourth = in.readU8();
            int fifth = in.readS32();
            this.records[pos++] = first;
            this.records[pos++] = second;
            this.records[pos++] = third;
            this.records[pos++] = fourth;
            this.records[pos++] = fifth;
        }
    }

    private void readNodes(Graphics2 in) {
        int count = in.readU16();
        if (count != 0) {
            this.linkTargets = new short[in.readU16()];
            int pos = 0;
            this.frameX = new short[count];
            this.nodeY = new short[count];
            this.nodeFlags = new short[count];
            this.linkStart = new short[count];
            this.linkCount = new short[count];

            for (int i = 0; i < count; ++i) {
                // A packed int holds x/2 in bits 0 to 11, y/2 in bits 12 to 23 and a high byte
                // kept in nodeFlags. The high byte's top two bits give the id count: 0, 1, 2, or a
                // following u8. Example: 0x41005003 gives x 6, y 10 and one id.
                int packed = in.readS32();
                int x = 2 * (packed & 4095);
                int y = 2 * (packed >>> 12 & 4095);
                int high = packed >>> 24;
                int idKind = high >>> 6 & 3;
                int idCount = 0;
                switch (idKind) {
                    case 0:
                        idCount = 0;
                        break;
                    case 1:
                        idCount = 1;
                        break;
                    case 2:
                        idCount = 2;
                        break;
                    case 3:
                        idCount = in.readU8();
                        break;
                    default:
                        break;
                }

                this.frameX[i] = (short) x;
                this.nodeY[i] = (short) y;
                this.nodeFlags[i] = (short) high;
                // linkStart and linkCount locate this entry's ids inside the shared linkTargets
                // array.
                this.linkStart[i] = (short) pos;
                this.linkCount[i] = (short) idCount;

                for (int k = 0; k < idCount; ++k) {
                    this.linkTargets[pos++] = in.readS16();
                }
            }
        }
    }

    /**
     * Each record is: type, animStep, frame, animIndex, layer, highlightStyle, dir, contentKind
     * and hit points. createSprite later reads these fields as template index, x, y and so on. Bit 0
     * of layer sets initialDir. After reading, type-based defaults may replace the stored hit
     * points.
     */
    private void readSubItems(Graphics2 in) {
        int count = in.readU16();
        this.subItems = new Graphics2[count];

        for (int i = 0; i < count; ++i) {
            Graphics2 item = new Graphics2(0);
            item.type = (byte) in.readU8();
            item.animStep = (short) in.readU8();
            item.frame = in.readS16();
            item.animIndex = in.readS16();
            item.layer = (byte) in.readU8();
            item.highlightStyle = (byte) in.readU8();
            item.dir = (byte) in.readU8();
            item.contentKind = in.readByte();
            if ((item.layer & 1) == 0) {
                item.initialDir = 0;
            } else {
                item.initialDir = 1;
            }

            item.moveTicks = 0;
            item.maxHitPoints = in.readS16();
            item.mode = -1;
            item.targetId = -1;
            item.accuracy = 0;
            item.attackPeriod = 0;
            item.moveCount = 0;
            item.attackCountdown = 100;
            // Difficulty-dependent hit points: type 1 gets 14 at difficulty 1, 12 at difficulty 2
            // and 10 otherwise. Types 5 and 6 get 300 at difficulty 1, 150 at difficulty 3 and 200
            // otherwise.
            switch (item.type) {
                case 1:
                    item.moveTicks = 3;
                    item.mode = 0;
                    item.maxHitPoints = 10;
                    if (GameScreen.difficulty == 1) {
                        item.maxHitPoints = 14;
                        break;
                    }

                    if (GameScreen.difficulty == 2) {
                        item.maxHitPoints = 12;
                    }
                    break;
                case 2:
                    item.maxHitPoints = 1;
                    item.setMode(3);
                    break;
                case 4:
                    item.maxHitPoints = 50;
                    break;
                case 5:
                case 6:
                    if (GameScreen.difficulty == 1) {
                        item.maxHitPoints = 300;
                        break;
                    }

                    if (GameScreen.difficulty == 3) {
                        item.maxHitPoints = 150;
                        break;
                    }

                    item.maxHitPoints = 200;
                    break;
                default:
                    break;
            }

            // Every entity starts at full health, so hitPoints is set only after the switch has
            // settled maxHitPoints.
            item.hitPoints = item.maxHitPoints;
            this.subItems[i] = item;
        }
    }

    /**
     * Each entry is a u8 background id and an s16 x and y. Marking slot 10 + id makes flushTiles
     * load the matching "/bg" image that drawMap places.
     */
    private void readBackgrounds(Graphics2 in) {
        int count = in.readU16();
        this.tileRefs = new short[count][3];

        for (int i = 0; i < count; ++i) {
            this.tileRefs[i][0] = (short) in.readU8();
            this.tileRefs[i][1] = in.readS16();
            this.tileRefs[i][2] = in.readS16();
            incrementTileUse(10 + this.tileRefs[i][0]);
        }
    }

    private void readSequences(Graphics2 in) {
        this.sequences = new short[in.readS16()][];

        for (int i = 0; i < this.sequences.length; ++i) {
            // The length is stored in bytes, so /2 converts it to shorts. Three extra header slots
            // stay 0. Example: 8 bytes give an array of 7 with slots 3 to 6 filled.
            short[] sequence = new short[in.readS16() / 2 + 3];

            for (int k = 3; k < sequence.length; ++k) {
                sequence[k] = in.readS16();
            }

            this.sequences[i] = sequence;
        }
    }

    public Graphics2(Image image) {
        this.image = image;
    }

    /**
     * Returns value bounded to 0..125. For example, 130 gives 125 and -4 gives 0.
     */
    public static int clamp(int value, int lower, int upper) {
        return Math.max(0, Math.min(125, value));
    }

    /**
     * Integer interpolation that truncates toward zero. From 10 to 20 at step 1 of 3 gives 10 + 10
     * / 3 = 13. A steps value of 0 throws ArithmeticException.
     */
    public static int lerp(int from, int to, int step, int steps) {
        return from + step * (to - from) / steps;
    }

    /**
     * Finds the floor square root bit by bit from 2^15 down, keeping each bit whose square does
     * not exceed value. Example for 10: only bits 2 and 1 are kept, giving 3. Negative input
     * returns -1.
     */
    public static int isqrt(int value) {
        if (value < 0) {
            return -1;
        }

        if (value == 0) {
            return 0;
        }

        int bit;
        if (value <= 2) {
            bit = 2;
        } else {
            bit = 1 << 15;
        }

        int root = 0;
        for (; bit != 0; bit >>= 1) {
            int square = (root + bit) * (root + bit);
            if (square <= value) {
                root += bit;
            }

            if (square == value) {
                return root;
            }
        }

        return root;
    }

    public static int randomInRange(int min, int max) {
        int range = Math.abs(max - min) + 1;
        // A 48-bit linear congruential step. The shift keeps the top 31 bits, so the int is
        // non-negative before the modulo. The result lies in min..min + |max - min|, inclusive.
        return min + (int) ((seed = seed * 25214903917L + 11L & 281474976710655L) >>> 17) % range;
    }

    public static boolean chance(int percent) {
        // The draw has 101 possible values (0 to 100), so chance(50) succeeds for 51 of them and
        // chance(100) always succeeds.
        return randomInRange(0, 100) <= percent;
    }

    /**
     * Loads count image records in sequence. After each one, index advances by the count that
     * loadImage stored in imageFlags, and always by at least 1.
     */
    public static void loadImages(Graphics2 in, Graphics2[] images, byte[] imageFlags, int count) {
        int index = 0;
        while (index < count) {
            loadImage(in, images, imageFlags, index, -1);
            int variants = imageFlags[index];
            index += Math.max(1, variants);
            for (; variants > 1; --variants) {
                loadImage(in, images, imageFlags, 0, -1);
            }
        }
    }

    /**
     * A record is a header byte, an s16 size and the image bytes. When header bit 2 is set, an s16
     * variant count follows. A size of 0 returns before any flags are written.
     */
    public static void loadImage(Graphics2 in, Graphics2[] images, byte[] imageFlags, int index, int mode) {
        short variantBits = 0;
        byte header = in.readByte();
        short size = in.readS16();
        boolean single = false;
        if ((header & 2) == 0) {
            single = true;
            mode = 0;
        }

        if (size == 0) {
            return;
        }

        byte[] base = new byte[size];
        in.readFully(base);
        short variants = 1;
        if (!single) {
            variants = in.readS16();
        }

        // Each variant is rebuilt from a fresh copy of the base bytes. Patches are read even when
        // the slot is already filled, which keeps the stream aligned for the next record.
        if (mode < 0) {
            int slot = index;
            byte[] work = new byte[size];
            for (int variant = 0; variant < variants; ++variant) {
                variantBits |= 1 << variant + 8;
                copyArray(base, 0, work, 0, base.length);
                // Later variants are stored as byte patches over the first image
                if (variant > 0) {
                    int patches = in.readU8();
                    if (patches == 0) {
                        patches = in.readS16();
                    }

                    for (int k = 0; k < patches; ++k) {
                        work[in.readS16()] = in.readByte();
                    }
                }

                if (images[slot] == null) {
                    images[slot] = imageFrom(work, 0, work.length);
                }

                ++slot;
                // Variants go to consecutive slots, or every second slot for paired images (header
                // bit 4). For example, three variants at index 3 fill 3, 4, 5 when unpaired and 3,
                // 5, 7 when paired.
                if ((header & 4) != 0 || imageFlags[index] == -1) {
                    ++slot;
                }
            }
        } else {
            variantBits = 256;
            if (images[index] == null) {
                images[index] = imageFrom(base, 0, base.length);
            }
        }

        // The low 7 bits of the flag hold the variant count that drawFrame checks. 0x80 marks a
        // pair, and the following slot is set to -1.
        imageFlags[index] = (byte) variants;
        imageFlags[index] |= variantBits;
        if ((header & 4) != 0) {
            imageFlags[index] |= 0x80;
        }

        if ((header & 4) != 0) {
            imageFlags[index + 1] = -1;
        }
    }

    public static Graphics2 imageFrom(byte[] bytes, int offset, int length) {
        return new Graphics2(Image.createImage(bytes, offset, length));
    }

    /**
     * Three bytes, most significant first. For example, 0x12, 0x34, 0x56 gives 0x123456.
     */
    public static int readRgb(Graphics2 in) {
        return (in.readByte() & 255) << 16 |
                (in.readByte() & 255) << 8 |
                (in.readByte() & 255);
    }

    /**
     * An s16 count followed by that many UTF strings. A failed read yields "" for that entry and
     * sets the reader's visible flag.
     */
    public static String[] readStrings(Graphics2 in) {
        short count = in.readS16();
        String[] result = new String[count];

        for (int i = 0; i < count; ++i) {
            result[i] = in.readUTF();
        }

        return result;
    }

    /**
     * Converts an LCDUI anchor to a top-left corner (8 RIGHT, 1 HCENTER, 32 BOTTOM, 2 VCENTER),
     * then clips to width × height and draws the whole sheet shifted so that sourceX, sourceY
     * lands there. Example: anchor 40 with width 10 at x 100 gives x 90.
     */
    public static void drawAligned(Graphics2 source, int sourceX, int sourceY, int width, int height, int x, int y, int anchor) {
        Graphics2 g = instance;
        if ((anchor & 8) != 0) {
            x -= width;
        } else if ((anchor & 1) != 0) {
            x -= width / 2;
        }

        if ((anchor & 32) != 0) {
            y -= height;
        } else if ((anchor & 2) != 0) {
            y -= height / 2;
        }

        g.setClip(x, y, width, height);
        g.drawImage(source, x - sourceX, y - sourceY, 16 | 4);
    }

    /**
     * Repeats the cell at sourceX, sourceY (cellWidth × cellHeight) of source over the area,
     * left to right and top to bottom. Cells at the right and bottom edges are clipped to the
     * area. An empty area draws nothing. The clip is put back as it was, so text drawn after a
     * box (GameScreen.drawDialogBox) is not cut to its last cell.
     */
    public static void fillTiled(int x, int y, int width, int height, Graphics2 source, int sourceX, int sourceY, int cellWidth, int cellHeight) {
        Graphics2 g = instance;
        if (width <= 0 || height <= 0 || cellWidth <= 0 || cellHeight <= 0) {
            return;
        }

        javax.microedition.lcdui.Graphics s = g.screenGraphics;
        int clipX = s.getClipX();
        int clipY = s.getClipY();
        int clipW = s.getClipWidth();
        int clipH = s.getClipHeight();
        for (int cellY = y; cellY < y + height; cellY += cellHeight) {
            int h = Math.min(cellHeight, y + height - cellY);
            for (int cellX = x; cellX < x + width; cellX += cellWidth) {
                int w = Math.min(cellWidth, x + width - cellX);
                g.setClip(cellX, cellY, w, h);
                g.drawImage(source, cellX - sourceX, cellY - sourceY, 16 | 4);
            }
        }
        g.setClip(clipX, clipY, clipW, clipH);
    }

    public static void drawCaption(Graphics2 left, Graphics2 right) {
        Graphics2 g = instance;
        g.setClip(0, 0, GameScreen2.screenWidth, GameScreen2.screenHeight);
        int y = GameScreen2.screenHeight;
        if (left != null) {
            g.drawImage(left, 2, y, 36);
        }
    }

    /**
     * The arguments are indices into GameScreen2.strings, and -1 skips that side. The labels are
     * drawn like paintItems' soft keys, at 2 pixels from either edge of the bottom row.
     */
    public static void drawLabels(int left, int right) {
        instance.setClip(0, 0, GameScreen2.screenWidth, GameScreen2.screenHeight);
        int y = GameScreen2.screenHeight - 1;
        if (left != -1) {
            int kind = labelKind(GameScreen2.strings[left]);
            if (kind != -1) {
                drawStrip(GameScreen2.images[3], 2, y - GameScreen2.getImageHeight(3), 4, 1, kind, 0);
            } else {
                drawText(labelFont, GameScreen2.strings[left], 2, y, 36);
            }
        }

        if (right != -1) {
            int x = GameScreen2.screenWidth - 2;
            int kind = labelKind(GameScreen2.strings[right]);
            if (kind != -1) {
                drawStrip(GameScreen2.images[3], x - GameScreen2.getImageWidth(3) / 4, y - GameScreen2.getImageHeight(3), 4, 1, kind, 0);
                return;
            }

            drawText(labelFont, GameScreen2.strings[right], x, y, 40);
        }
    }

    /**
     * Maps soft-key strings to a cell of the label strip by content. strings[10] or [1] give 0,
     * strings[19], [9], [11] or [31] give 1, strings[5] gives 2 and strings[12] gives 3. Any other
     * text gives -1, meaning it is drawn as plain text.
     */
    public static int labelKind(String text) {
        int kind = -1;
        if (!text.equals(GameScreen2.strings[10]) && !text.equals(GameScreen2.strings[1])) {
            if (!text.equals(GameScreen2.strings[19]) &&
                    !text.equals(GameScreen2.strings[9]) &&
                    !text.equals(GameScreen2.strings[11]) &&
                    !text.equals(GameScreen2.strings[31])) {
                if (text.equals(GameScreen2.strings[5])) {
                    kind = 2;
                } else if (text.equals(GameScreen2.strings[12])) {
                    kind = 3;
                }
            } else {
                kind = 1;
            }
        } else {
            kind = 0;
        }

        return kind;
    }

    public static int bottomRowY(int offset, int unused) {
        // The bar is at least 12 pixels tall, or one more than style 1's font height. A 14-pixel
        // font on a 320-pixel screen with offset 0 gives 305.
        int barHeight = Math.max(12, fontHeightAt(1) + 1);
        return GameScreen2.screenHeight - offset - barHeight;
    }

    public static void drawStrip(Graphics2 strip, int x, int y, int columns, int rowCount, int column, int row) {
        Graphics2 screen = instance;

        // Cells are equal slices of the image width. The clip shows one cell while the image is
        // shifted left by column cells. Example: a 40-pixel strip with 4 columns and column 2
        // draws the image at x - 20 with a 10-pixel clip.
        int frameWidth = strip.image.getWidth() / columns;
        int frameHeight = strip.image.getHeight();

        screen.setClip(x, y, frameWidth, frameHeight);

        int drawX = x - column * frameWidth;
        screen.drawImage(strip, drawX, y, 16 | 4);
    }

    /**
     * Draws count digits from right to left, least significant first, 1 pixel apart. Once the
     * value runs out, positions get 0 if padZeros is set (the rightmost always gets 0 for a zero
     * value). Returns 1 pixel left of the leftmost cell: digitWidth 6, right 100, count 3 returns
     * 79.
     */
    public static int drawNumber(Graphics2 digits, int value, int count, int right, int y, int unused, boolean padZeros) {
        int digitWidth = digits.image.getWidth() / 10;
        int x = right - digitWidth;

        for (int i = 0; i < count; ++i) {
            // Index 10 is the blank cell of the digit strip
            int digit = 10;
            if (value > 0) {
                digit = value % 10;
            } else if (value == 0 && (padZeros || i == 0)) {
                digit = 0;
            }

            drawStrip(digits, x, y, 10, 1, digit, 0);
            x -= digitWidth + 1;
            value /= 10;
        }

        return x + digitWidth;
    }

    public static boolean rectsOverlap(int left1,
                                       int top1,
                                       int right1,
                                       int bottom1,
                                       int left2,
                                       int top2,
                                       int right2,
                                       int bottom2) {
        // Edges are inclusive, so rectangles that only touch count as overlapping.
        return right1 >= left2 && left1 <= right2 && bottom1 >= top2 && top1 <= bottom2;
    }

    public static void clearArray(int[] values, int unused) {
        if (values == null) {
            return;
        }

        for (int i = 0; i < values.length; ++i) {
            values[i] = 0;
        }
    }

    /**
     * Events 0 to 10 play only when sounds are loaded, volume is non-zero and GameScreen2 flag 2
     * is set. A different sound playing is stopped first. Replaying the same slot skips the stop.
     */
    public static void playSound(int event) {
        if (sounds != null && event >= 0 && event < 11) {
            if (volume == 0) {
                return;
            }

            if (GameScreen2.getFlag(2) == 0) {
                return;
            }

            int slot = soundSlots[event];
            SoundPlayer sound = sounds[slot];
            if (sound == null) {
                return;
            }

            if (playingSound >= 0 && slot != playingSound) {
                stopPlaying();
            }

            sound.playSound();
            playingSound = slot;
        }
    }

    public static void stopPlaying() {
        if (playingSound >= 0) {
            SoundPlayer sound = sounds[playingSound];
            if (sound != null) {
                sound.stopSound();
            }

            playingSound = -1;
        }
    }

    public static void stopAllSounds() {
        if (sounds == null) {
            return;
        }

        for (int i = 0; i < sounds.length; ++i) {
            SoundPlayer sound = sounds[i];
            if (sound != null) {
                sound.stopSound();
            }
        }

        playingSound = -1;
    }

    /**
     * Each sound is a kind byte. Kinds 1, 2, 7 and 4 carry an s16 length and bytes, and kind 4
     * adds a u8 channelMap index. Other kinds pass null bytes to createSound. Next come links from
     * events to this sound, then one s16 that is skipped.
     */
    public static void loadSounds(Graphics2 in) {
        soundSlots = new int[11];
        short count = in.readS16();
        sounds = new SoundPlayer[count + 1];

        for (int i = 1; i <= count; ++i) {
            byte kind = in.readByte();
            int channel = 0;
            byte[] bytes = null;
            switch (kind) {
                case 1:
                    channel = 1;
                    bytes = new byte[in.readS16()];
                    in.readFully(bytes);
                    break;
                case 2:
                case 7:
                    channel = 0;
                    bytes = new byte[in.readS16()];
                    in.readFully(bytes);
                    break;
                case 4:
                    bytes = new byte[in.readS16()];
                    in.readFully(bytes);
                    channel = channelMap[in.readU8()];
                    break;
                default:
                    break;
            }

            SoundPlayer sound = createSound(channel, bytes);
            sounds[i] = sound;
            int links = in.readS16();
            while (links-- > 0) {
                byte event = in.readByte();
                soundSlots[event] = i;
                int loops;
                // Events 0 and 1 set the loop count to -1, and all later events set it to 1.
                if (event <= 1) {
                    loops = -1;
                } else {
                    loops = 1;
                }

                sound.setLoops(loops);
            }

            in.readS16();
        }
    }

    // In-memory byte buffer: data holds the bytes, cursor the position
    public void setSource(byte[] data, int offset, int length) {
        // The array is shared rather than copied, so writes through writeByte are visible to
        // whoever passed it in.
        this.data = data;
        this.cursor = 0;
    }

    public byte nextByte() {
        return this.data[this.cursor++];
    }

    /**
     * Big-endian: bytes 1, 2, 3, 4 give 0x01020304.
     */
    public int readIntBE() {
        return (data[cursor++] & 0xFF) << 24
                | (data[cursor++] & 0xFF) << 16
                | (data[cursor++] & 0xFF) << 8
                | (data[cursor++] & 0xFF);
    }

    /**
     * Copies into buf starting at index 0 and advances the position past the bytes read.
     */
    public void readBytes(byte[] buf, int offset, int length) {
        copyArray(data, cursor, buf, 0, length);
        cursor += length;
    }

    public void writeByte(int value) {
        data[cursor++] = (byte) value;
    }

    /**
     * Writes the most significant byte first, the mirror of readIntBE.
     */
    public void writeInt(int value) {
        data[cursor++] = (byte) (value >>> 24);
        data[cursor++] = (byte) (value >>> 16);
        data[cursor++] = (byte) (value >>> 8);
        data[cursor++] = (byte) value;
    }

    public void writeBytes(byte[] buf, int offset, int length) {
        copyArray(buf, 0, data, cursor, length);
        cursor += length;
    }

    /**
     * Each style is an s32 color, one skipped byte, a bold byte and an LCDUI size byte. Size 0
     * (SIZE_MEDIUM) picks fonts 2 or 3, 16 (SIZE_LARGE) picks 4 or 5, and anything else picks the
     * small fonts 0 or 1.
     */
    public static void loadFonts(Graphics2 in) {
        styleCount = in.readS16();
        styleFonts = new int[styleCount];
        styleColors = new int[styleCount];

        for (int i = 0; i < styleCount; ++i) {
            styleColors[i] = in.readS32();
            in.readByte();
            byte bold = in.readByte();
            switch (in.readByte()) {
                case 0:
                    styleFonts[i] = bold == 0 ? 2 : 3;
                    break;
                case 16:
                    styleFonts[i] = bold == 0 ? 4 : 5;
                    break;
                default:
                    styleFonts[i] = bold == 0 ? 0 : 1;
                    break;
            }
        }
    }

    /**
     * Requires initFonts and loadFonts first. It changes the shared instance's color and font, and
     * these stay set for later drawing.
     */
    public static void drawText(int style, String text, int x, int y, int anchor) {
        Graphics2 g = instance;
        g.setColor(styleColors[style]);
        g.screenGraphics.setFont(fonts[styleFonts[style]]);
        g.screenGraphics.drawString(text, x, y, anchor);
    }

    public static int textWidth(int style, String text) {
        return fontTextWidth(styleFonts[style], text);
    }

    public static int fontHeightAt(int style) {
        return fontHeight(styleFonts[style]);
    }

    public static boolean fontsMissing() {
        return styleFonts == null;
    }

    public Graphics2(int marker) {
        this.attackCountdown = 100;
    }

    /**
     * Spawns a sprite from templates[animStep], using the fields readSubItems stored: frame as x,
     * animIndex as y, highlightStyle as the image variant layer and initialDir as facing. It then
     * starts the animation numbered by dir.
     */
    public Graphics2 createSprite() {
        Graphics2 copy = new Graphics2(this.animStep, (byte) 0);
        copy.posX = this.frame;
        copy.posY = this.animIndex;
        copy.layer = this.highlightStyle;
        copy.dir = this.initialDir;
        copy.setAnim(this.dir);
        return copy;
    }

    /**
     * Each mode sets an accuracy and attackPeriod pair. Modes outside 0 to 5 store the mode but leave
     * accuracy and attackPeriod unchanged.
     */
    public void setMode(int mode) {
        this.mode = (byte) mode;
        switch (mode) {
            case 0:
                this.accuracy = 30;
                this.attackPeriod = 21;
                return;
            case 1:
                this.accuracy = 80;
                this.attackPeriod = 33;
                return;
            case 2:
                this.accuracy = 12;
                this.attackPeriod = 30;
                return;
            case 3:
                this.accuracy = 40;
                this.attackPeriod = 42;
                return;
            case 4:
                this.accuracy = 100;
                this.attackPeriod = 48;
                return;
            case 5:
                this.accuracy = 100;
                this.attackPeriod = 48;
                break;
            default:
                break;
        }
    }

    /**
     * Restores the linked sprite to animation 0 at its origin with its initial facing, and refills
     * hit points.
     */
    public void reset() {
        if (this.animTarget != null) {
            this.animTarget.setAnim(0);
            this.animTarget.posX = 0;
            this.animTarget.posY = 0;
            this.animTarget.dir = this.initialDir;
        }

        this.moveTicks = 0;
        this.moveCount = 0;
        this.hitPoints = this.maxHitPoints;
        this.attackCountdown = 100;
    }

    /**
     * Takes hit points off an actor of the round. At 0 the actor dies (state 1) and the kill is
     * counted: kills, wave kills, the score (scaled by the combo and the difficulty, outside the
     * tutorial), the combo and the kill statistic of its achievement.
     */
    public void damage(int amount) {
        this.hitPoints = (short) Math.max(0, this.hitPoints - amount);
        if (this.hitPoints == 0) {
            this.state = 1;
            ++GameScreen.statistics[1];
            ++GameScreen.killCounts[1];
            if (GameScreen.difficulty != -1) {
                GameScreen.statistics[0] += BattleScreen.scaleByDifficulty(100 * GameScreen.combo);
            }

            ++GameScreen.combo;
            ++GameScreen.statistics[10];
        }
    }

    public Graphics2(DataInputStream input) {
        this.input = input;
    }

    /**
     * Close errors are ignored. Later reads hit the null stream, set the visible flag and return
     * 0.
     */
    public void closeInput() {
        try {
            this.input.close();
        } catch (Exception e) {
        }

        this.input = null;
    }

    // Read errors set the flag and yield a zero value
    public byte readByte() {
        // Because failures return 0, a truncated file reads later count fields as 0, so loaders
        // stop early instead of throwing.
        try {
            return this.input.readByte();
        } catch (Exception e) {
            this.visible = true;
            return 0;
        }
    }

    public int readU8() {
        try {
            return this.input.readUnsignedByte();
        } catch (Exception e) {
            this.visible = true;
            return 0;
        }
    }

    public short readS16() {
        try {
            return this.input.readShort();
        } catch (Exception e) {
            this.visible = true;
            return 0;
        }
    }

    public int readU16() {
        try {
            return this.input.readUnsignedShort();
        } catch (Exception e) {
            this.visible = true;
            return 0;
        }
    }

    public int readS32() {
        try {
            return this.input.readInt();
        } catch (Exception e) {
            this.visible = true;
            return 0;
        }
    }

    public long readS64() {
        try {
            return this.input.readLong();
        } catch (Exception e) {
            this.visible = true;
            return 0L;
        }
    }

    /**
     * On failure the buffer keeps whatever bytes arrived, with the rest unchanged.
     */
    public void readFully(byte[] buffer, int offset, int length) {
        try {
            this.input.readFully(buffer, offset, length);
        } catch (Exception e) {
            this.visible = true;
        }
    }

    public void readFully(byte[] buffer) {
        this.readFully(buffer, 0, buffer.length);
    }

    public String readUTF() {
        try {
            return this.input.readUTF();
        } catch (Exception e) {
            this.visible = true;
            return "";
        }
    }

    /**
     * The index order (small, medium, large, each plain then bold) is what loadFonts' styleFonts
     * values point into.
     */
    public static void initFonts() {
        fonts = new Font[6];
        fonts[0] = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        fonts[1] = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        fonts[2] = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        fonts[3] = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        fonts[4] = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
        fonts[5] = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
    }

    public static void shutdown() {
        BaseScreen.shutdown();
    }

    public static void collectGarbage() {
        System.gc();
    }

    /**
     * Zero or negative waits only yield the thread. An interrupt ends the sleep early without
     * being reported.
     */
    public static void pause(int millis) {
        if (millis <= 0) {
            Thread.yield();
            return;
        }

        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
        }
    }

    public static long now() {
        return System.currentTimeMillis();
    }

    public static void copyArray(Object source, int sourceOffset, Object target, int targetOffset, int length) {
        System.arraycopy(source, sourceOffset, target, targetOffset, length);
    }

    public static String getAppProperty2(String key) {
        return PlatformMIDlet.instance.getAppProperty(key);
    }

    public static String getVersion() {
        return PlatformMIDlet.instance.getAppProperty("MIDlet-Version");
    }

    /**
     * The resource is resolved through the MIDlet class, so paths start with "/". A missing
     * resource returns null, and callers must check it before reading.
     */
    public static Graphics2 openResource(String path) {
        InputStream stream = PlatformMIDlet.instance.getClass().getResourceAsStream(path);
        if (stream == null) {
            return null;
        }

        return new Graphics2(new DataInputStream(stream));
    }

    /**
     * Reads record 1 of the store "RMS" plus index. Returns null if the store does not exist, is
     * empty or cannot be read.
     */
    public static byte[] loadRecord(int index) {
        return readRecordStore("RMS" + index, 0);
    }

    public static void saveRecord(int index, byte[] bytes, int length) {
        try {
            writeRecordStore("RMS" + index, 0, bytes, length);
        } catch (Exception e) {
        }
    }

    private static byte[] readRecordStore(String name, int slot) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(name, false);
            if (store.getNumRecords() < 1) {
                return null;
            }

            return store.getRecord(1);
        } catch (Exception e) {
            return null;
        } finally {
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (RecordStoreException e) {
                }
            }
        }
    }

    /**
     * Opens or creates the store. An empty store gets a new first record, and otherwise record 1
     * is overwritten. All errors are ignored, and the store is always closed.
     */
    private static void writeRecordStore(String name, int slot, byte[] bytes, int length) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(name, true);
            int numRecords = store.getNumRecords();
            if (numRecords < 1) {
                int padding = 1 - numRecords - 1;
                for (int i = 0; i < padding; ++i) {
                    store.addRecord(bytes, 0, 1);
                }

                store.addRecord(bytes, 0, length);
            } else {
                store.setRecord(1, bytes, 0, length);
            }
        } catch (Exception e) {
        } finally {
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (RecordStoreException e) {
            }
        }
    }

    public static SoundPlayer createSound(int channel, byte[] bytes) {
        return new SoundPlayer(channel, bytes);
    }

    public static Graphics2 loadImageFile(String path) {
        Image loaded = readImage(path);
        if (loaded == null) {
            return null;
        }

        return new Graphics2(loaded);
    }

    /**
     * Waits 50 ms after each successful decode. Decode failures return null.
     */
    private static Image readImage(String path) {
        Image loaded = null;
        try {
            loaded = Image.createImage(path);
            pause(50);
        } catch (Exception e) {
        }

        return loaded;
    }

    public static void requestRepaint() {
        BaseScreen.repaintRequested = true;
    }

    public static int fontHeight(int font) {
        return fonts[font].getHeight();
    }

    public static int fontTextWidth(int font, String text) {
        return fonts[font].stringWidth(text);
    }

    public Graphics2() {
        this.visible = true;
        this.type = -1;
        this.animIndex = -1;
        this.animStep = -1;
    }

    /**
     * The frame, sequence and bounds arrays are shared by reference with the template, while
     * position and animation state are copied so each sprite moves independently.
     */
    public Graphics2(int templateIndex, byte marker) {
        this.visible = true;
        this.type = -1;
        this.animIndex = -1;
        this.animStep = -1;
        Graphics2 template = templates[templateIndex];
        this.cursor = template.cursor;
        this.tileRefs = template.tileRefs;
        this.frames = template.frames;
        this.frameX = template.frameX;
        this.posX = template.posX;
        this.posY = template.posY;
        this.visible = template.visible;
        this.type = template.type;
        this.layer = template.layer;
        this.dir = template.dir;
        this.frame = template.frame;
        this.animIndex = template.animIndex;
        this.animStep = template.animStep;
        this.animWait = template.animWait;
        this.animLoops = template.animLoops;
    }

    /**
     * Draws each part of the current frame at x + posX plus the part offset. Bit 15 of the tile
     * index is masked off before the frameInfo lookup. The layer picks an image variant when it is
     * below that image's variant count, and otherwise variant 0 is used. Example: tile 3 reads
     * frameInfo[15..19].
     */
    public void drawFrame(int x, int y) {
        if (this.visible && this.frame != -1) {
            int baseX = x + this.posX;
            int baseY = y + this.posY;
            byte[] parts = this.frames[this.frame];
            Graphics2 g = instance;
            // Each part: offset x, offset y, 16-bit tile index
            int pos = 5;
            while (pos < parts.length) {
                byte offsetX = parts[pos++];
                byte offsetY = parts[pos++];
                int tile = (parts[pos++] & 0xff) << 8 | parts[pos++] & 0xff;
                if ((tile & 0x8000) != 0) {
                    tile &= 0x7fff;
                }

                int info = tile * 5;
                int sourceX = frameInfo[info++] & 0xff;
                int sourceY = frameInfo[info++] & 0xff;
                int width = frameInfo[info++] & 0xff;
                int height = frameInfo[info++] & 0xff;
                int imageIndex = frameInfo[info] & 0xff;
                byte imageFlags = frameFlags[imageIndex];
                byte variant;
                if (this.layer < (imageFlags & 0x7f)) {
                    variant = this.layer;
                } else {
                    variant = 0;
                }

                Graphics2 source = frameImages[imageIndex + variant];
                int drawX = offsetX + baseX;
                int drawY = offsetY + baseY;
                g.setClip(drawX, drawY, width, height);
                g.drawImage(source, drawX - sourceX, drawY - sourceY, 16 | 4);
            }
        }
    }

    /**
     * A sequence holds a kind, a loop limit and flags, then steps of wait and frame (kind 4), or
     * wait, dx, dy and frame. animWait counts down. At -1 the next step is read, and zero-wait
     * steps chain in one tick. At the end the loop count rises: the sequence restarts unless the
     * limit is reached, in which case flag 2 hides the sprite and flag 8 notifies the game.
     */
    public void tickAnimation() {
        if (this.animIndex != -1 && this.animStep != -1) {
            short[] sequence = this.tileRefs[this.animIndex];
            if (sequence == null) {
                return;
            }

            while (--this.animWait == -1) {
                if (this.animStep == sequence.length) {
                    if (++this.animLoops >= sequence[1] && sequence[1] > 0) {
                        this.animStep = -1;
                        if ((sequence[2] & 2) > 0) {
                            this.visible = false;
                        }

                        if ((sequence[2] & 8) > 0) {
                            BattleScreen.instance.onAnimationEnd(this, this.animIndex);
                        }

                        return;
                    }

                    this.animStep = 3;
                    this.animWait = 0;
                    continue;
                }

                this.animWait = sequence[this.animStep++];
                if (sequence[0] != 4) {
                    ++this.animStep;
                    ++this.animStep;
                }

                this.frame = sequence[this.animStep++];
            }

            // Movement from the current step applies on every tick, not only when the step
            // changes; its x part is negated when dir is 1, the mirrored sprite.
            if (sequence[0] != 4) {
                int dx = sequence[this.animStep - 3];
                int dy = sequence[this.animStep - 2];
                if (this.dir == 1) {
                    dx = -dx;
                }

                this.posX += dx;
                this.posY += dy;
            }
        }
    }

    /**
     * Restarts only on a change of animation or after the current one stopped, so calling this
     * every frame does not reset a running loop.
     */
    public void playAnim(int anim) {
        if (this.animIndex != anim || this.animStep == -1) {
            this.setAnim(anim);
        }
    }

    public void setAnim(int anim) {
        this.animIndex = (short) anim;
        this.animStep = 3;
        this.animWait = 0;
        this.animLoops = 0;
    }

    /**
     * Step s starts at 3 + stride·s, and its frame is the last slot of that step. Step 2 of a
     * stride-4 sequence reads index 14, and step 2 of kind 4 reads index 8.
     */
    public void selectFrame(int anim, int step) {
        short[] sequence = this.tileRefs[anim];
        int index;
        if (sequence[0] != 4) {
            index = step * 4 + 3;
        } else {
            index = step * 2 + 1;
        }

        this.frame = sequence[index + 3];
    }

    /**
     * Returns the step most recently read. With stride 4, animStep 11 gives (11 - 3) / 4 - 1 = 1.
     * It returns -1 before the first step and when no animation is running.
     */
    public int currentStep() {
        if (!(this.animIndex >= 0 && this.animStep > 0)) {
            return -1;
        }

        int step;
        if (this.tileRefs[this.animIndex][0] != 4) {
            step = (this.animStep - 3) / 4;
        } else {
            step = (this.animStep - 3) / 2;
        }

        return step - 1;
    }

    /**
     * The number of steps in sequence anim: 4 shorts per step, or 2 for kind 4, after the 3
     * header slots.
     */
    public int stepCount(int anim) {
        short[] sequence = this.tileRefs[anim];
        if (sequence[0] != 4) {
            return (sequence.length - 3) / 4;
        }

        return (sequence.length - 3) / 2;
    }

    public int animCount() {
        return this.tileRefs.length;
    }

    public int width() {
        return this.right() - this.left();
    }

    public int height() {
        return this.bottom() - this.top();
    }

    /**
     * left, top, right and bottom come from the current frame's stored header. When dir is
     * non-zero the horizontal edges mirror: left becomes -right and right becomes -left. Frames
     * out of range report 0.
     */
    public int left() {
        if (this.frame >= 0 && this.frame < this.frames.length) {
            if (this.dir != 0) {
                return -this.frames[this.frame][3];
            }

            return this.frames[this.frame][1];
        }

        return 0;
    }

    public int top() {
        if (this.frame >= 0 && this.frame < this.frames.length) {
            return this.frames[this.frame][2];
        }

        return 0;
    }

    public int right() {
        if (this.frame >= 0 && this.frame < this.frames.length) {
            if (this.dir != 0) {
                return -this.frames[this.frame][1];
            }

            return this.frames[this.frame][3];
        }

        return 0;
    }

    public int bottom() {
        if (this.frame >= 0 && this.frame < this.frames.length) {
            return this.frames[this.frame][4];
        }

        return 0;
    }

    /**
     * Compares the sprite's box at offset x, y with the area using inclusive edges.
     */
    public static boolean overlaps(Graphics2 sprite, int x, int y, int areaX, int areaY, int areaWidth, int areaHeight) {
        int left = x + sprite.posX + sprite.left();
        int right = x + sprite.posX + sprite.right();
        int top = y + sprite.posY + sprite.top();
        int bottom = y + sprite.posY + sprite.bottom();
        return right >= areaX && left <= areaX + areaWidth && bottom >= areaY && top <= areaY + areaHeight;
    }

    /**
     * Must run before loadFrameInfo, which marks entries in frameUsed.
     */
    public static void allocFrameImages(int count) {
        frameImages = new Graphics2[count];
        frameUsed = new boolean[count];
        frameRefCount = new int[count];
        frameFlags = new byte[count];
    }

    public static void allocTemplates(int count) {
        templates = new Graphics2[count];
        loadCount = new int[count];
    }

    /**
     * Skips two s16 values and one s64 value, then reads the frames and the animation sequences.
     * Finally it computes a tight box per frame from its parts, which hitTest reads from frameX.
     * loadFrameInfo must already have run. A frame with no parts keeps its initial extremes, which
     * become -1, -1, 1, 1 when cast to short.
     */
    public void load(Graphics2 in) {
        in.readS16();
        in.readS16();
        in.readS64();
        short frameTotal = in.readS16();
        this.frames = new byte[frameTotal][];

        for (int i = 0; i < frameTotal; ++i) {
            byte[] parts = new byte[5 + (in.readS16() << 2)];
            in.readFully(parts);
            this.frames[i] = parts;
        }

        this.tileRefs = new short[in.readS16()][];

        for (int i = 0; i < this.tileRefs.length; ++i) {
            short steps = in.readS16();
            byte kind = in.readByte();
            int stride;
            if (kind == 4) {
                stride = 2;
            } else {
                stride = 4;
            }

            // Stores kind, loop limit and flags in slots 0 to 2, followed by steps × stride
            // shorts, which is the layout tickAnimation walks.
            short[] sequence = new short[3 + steps * stride];
            sequence[0] = kind;
            sequence[1] = in.readByte();
            sequence[2] = in.readByte();

            for (int k = 3; k < sequence.length; ++k) {
                sequence[k] = in.readS16();
            }

            this.tileRefs[i] = sequence;
        }

        // Bounding box of every frame: left, top, right, bottom
        int count = this.frames.length;
        short[] bounds = new short[count * 4];
        int pos = 0;

        for (int f = 0; f < count; ++f) {
            int minX = Integer.MAX_VALUE;
            int minY = Integer.MAX_VALUE;
            int maxX = -2147483647;
            int maxY = -2147483647;
            byte[] parts = this.frames[f];

            for (int p = 5; p < parts.length; p += 4) {
                byte offsetX = parts[p];
                byte offsetY = parts[p + 1];
                int tile = (parts[p + 2] & 255) << 8 | parts[p + 3] & 255;
                int info = tile * 5;
                int width = frameInfo[info + 2] & 255;
                int height = frameInfo[info + 3] & 255;
                minX = Math.min(minX, offsetX);
                minY = Math.min(minY, offsetY);
                maxX = Math.max(maxX, offsetX + width);
                maxY = Math.max(maxY, offsetY + height);
            }

            bounds[pos] = (short) minX;
            bounds[pos + 1] = (short) minY;
            bounds[pos + 2] = (short) maxX;
            bounds[pos + 3] = (short) maxY;
            pos += 4;
        }

        this.frameX = bounds;
    }

    /**
     * Reads groups of tiles that share one image: an s16 count and a u8 image index per group,
     * then 4 bytes per tile. The image index is appended as each tile's fifth byte, and the image
     * is marked as used.
     */
    public static void loadFrameInfo(Graphics2 in) {
        frameInfo = new byte[in.readS16() * 5];
        int pos = 0;

        for (int groups = in.readS16(); groups > 0; --groups) {
            short count = in.readS16();
            int imageIndex = in.readU8();

            for (int n = count; n > 0; --n) {
                in.readFully(frameInfo, pos, 4);
                pos += 4;
                frameInfo[pos++] = (byte) imageIndex;
                frameUsed[imageIndex] = true;
            }
        }
    }

    /**
     * Counts each template once, guarded by loadCount. Every part adds 1 to its image's reference
     * count, so an image used by many parts counts many times.
     */
    public static void countFrameRefs(int index) {
        if (loadCount[index] == 0) {
            ++loadCount[index];
            addFrameRefs(templates[index], 1);
        }
    }

    /** Adds weight to the reference count of each part's image, in every frame of the template. */
    private static void addFrameRefs(Graphics2 template, int weight) {
        for (int f = 0; f < template.frames.length; ++f) {
            byte[] parts = template.frames[f];
            int pos = 5;
            while (pos < parts.length) {
                pos += 2;
                int tile = (short) ((parts[pos++] & 0xff) << 8) | (parts[pos++] & 0xff);
                int imageIndex = frameInfo[tile * 5 + 4] & 0xff;
                frameRefCount[imageIndex] += weight;
            }
        }
    }

    /**
     * The inverse of countFrameRefs: a counted template gives back one reference per part and is
     * marked uncounted. releaseUnused then frees the images left with no references.
     */
    public static void releaseFrameRefs(int index) {
        if (loadCount[index] != 0 && templates[index] != null) {
            loadCount[index] = 0;
            addFrameRefs(templates[index], -1);
        }
    }

    /**
     * First frees used images with no references, including every variant slot (flag count,
     * doubled for pairs; 0x83 clears 6 slots), and collects garbage. Then it loads referenced but
     * missing images from "/s" plus the index. A paired image also loads "/s" plus index + 1 into
     * the next slot.
     */
    public static void releaseUnused() {
        int count = frameRefCount.length;

        for (int i = 0; i < count; ++i) {
            if (frameUsed[i] && frameRefCount[i] == 0 && frameImages[i] != null) {
                frameImages[i] = null;
                int variants = frameFlags[i] & 127;
                if ((frameFlags[i] & 128) != 0) {
                    variants <<= 1;
                }

                frameFlags[i] = 0;

                for (int k = 0; k < variants; ++k) {
                    frameImages[i + k] = null;
                }
            }
        }

        collectGarbage();

        for (int i = 0; i < count; ++i) {
            if (frameUsed[i] && frameRefCount[i] > 0 && frameImages[i] == null) {
                Graphics2 in = openResource("/s" + i);
                loadImage(in, frameImages, frameFlags, i, -1);
                if ((frameFlags[i] & 128) != 0) {
                    in.closeInput();
                    in = openResource("/s" + (i + 1));
                    loadImage(in, frameImages, frameFlags, i + 1, -1);
                }

                in.closeInput();
            }
        }
    }

    /**
     * Uses the tight box computed in load. The box is mirrored only when the frame header's low
     * two bits equal 2 and the sprite is flipped.
     */
    public boolean hitTest(int x, int y, int areaX, int areaY, int areaRight, int areaBottom) {
        if (this.visible && this.frame != -1) {
            int baseX = x + this.posX;
            int baseY = y + this.posY;
            int index = 4 * this.frame;
            int left = this.frameX[index];
            int top = this.frameX[index + 1];
            int right = this.frameX[index + 2];
            int bottom = this.frameX[index + 3];
            if ((this.frames[this.frame][0] & 3) == 2 && this.dir != 0) {
                int oldLeft = left;
                left = -right;
                right = -oldLeft;
            }

            return rectsOverlap(baseX + left, baseY + top, baseX + right, baseY + bottom, areaX, areaY, areaRight, areaBottom);
        }

        return false;
    }

    /**
     * A list entry showing GameScreen2.strings[textId]. animIndex 2 serves both as the y offset
     * when drawing and as the gap after the entry, and animWait -1 means no caption.
     */
    public Graphics2(int type, int textId, byte marker) {
        this.texts = GameScreen2.strings;
        this.visible = true;
        this.animIndex = 2;
        this.type = (byte) type;
        this.cursor = textId;
        this.contentKind = 3;
        this.animWait = -1;
        this.setDirection(type);
    }

    public Graphics2(int type, String text) {
        this.texts = GameScreen2.strings;
        this.visible = true;
        this.animIndex = 2;
        this.type = (byte) type;
        this.payload = text;
        this.contentKind = 4;
        this.animWait = -1;
        this.setDirection(type);
    }

    /**
     * A list entry showing an image (contentKind 2).
     */
    public Graphics2(int type, Graphics2 image) {
        this.texts = GameScreen2.strings;
        this.visible = true;
        this.animIndex = 2;
        this.type = (byte) type;
        this.payload = image;
        this.contentKind = 2;
        this.animWait = -1;
        this.setDirection(type);
    }

    /**
     * An option entry for cycling through text indices. Its type stays 0, and frame picks the
     * shown option.
     */
    public Graphics2(int type, int[] textIds) {
        this.texts = GameScreen2.strings;
        this.visible = true;
        this.animIndex = 2;
        this.payload = textIds;
        this.contentKind = 6;
        this.animWait = -1;
        this.setDirection(0);
    }

    private void setDirection(int type) {
        switch (type) {
            case 0:
            case 3:
                this.dir = 0;
                return;
            case 6:
                this.dir = 0;
                return;
            default:
                this.dir = 0;
                return;
        }
    }

    /**
     * Draws at the current translation. A caption draws first, in bold style 1 when this entry is
     * highlighted, and the content then moves down by the caption's font height. A caption index
     * of texts.length or more selects GameCanvas.texts. For example, with 40 texts, 42 gives
     * GameCanvas.texts[2].
     */
    public void paint(Graphics2 g, int anchor) {
        int labelHeight = 0;
        // An optional caption is drawn above the item
        if (this.animWait != -1) {
            int labelStyle = this.dir == this.highlightStyle ? 1 : 0;
            labelHeight = fontHeightAt(labelStyle);
            String label;
            if (this.animWait >= this.texts.length) {
                label = GameCanvas.texts[this.animWait - this.texts.length];
            } else {
                label = this.texts[this.animWait];
            }

            drawText(labelStyle, label, 0, this.animIndex, anchor);
            g.translate(0, labelHeight);
        }

        switch (this.type) {
            case 0:
            case 3:
                if (this.contentKind == 4) {
                    drawText(this.dir, (String) this.payload, 0, this.animIndex, anchor);
                    break;
                }

                if (this.contentKind == 3) {
                    drawText(this.dir, this.texts[this.cursor], 0, this.animIndex, anchor);
                    break;
                }

                if (this.contentKind == 1) {
                    ((Graphics2) this.payload).paint(g, anchor);
                    break;
                }

                if (this.contentKind == 2) {
                    g.drawImage((Graphics2) this.payload, 0, this.animIndex, anchor);
                    break;
                }

                if (this.contentKind == 7) {
                    String[] options = (String[]) this.payload;
                    drawText(this.dir, options[this.frame], 0, this.animIndex, anchor);
                    break;
                }

                if (this.contentKind == 5) {
                    ((Graphics2[]) this.payload)[this.frame].paint(g, anchor);
                    break;
                }

                if (this.contentKind == 6) {
                    int[] options = (int[]) this.payload;
                    drawText(this.dir, this.texts[options[this.frame]], 0, this.animIndex, anchor);
                }
                break;
            case 1: {
                String text;
                if (this.contentKind == 4) {
                    text = (String) this.payload;
                } else {
                    text = this.texts[this.cursor];
                }

                drawText(this.dir, text, 0, this.animIndex, anchor);
                break;
            }
            case 4:
                if (this.contentKind == 2) {
                    g.drawImage((Graphics2) this.payload, 0, this.animIndex, anchor);
                }
                break;
            case 6: {
                Graphics2 sprite = (Graphics2) this.payload;
                // drawFrame draws through the shared instance at absolute coordinates, so the
                // translation is removed first and passed as the origin. The sprite's top then
                // lands at animIndex.
                int translateX = g.screenGraphics.getTranslateX();
                int translateY = g.screenGraphics.getTranslateY();
                g.translate(-translateX, -translateY);
                sprite.drawFrame(translateX, translateY + this.animIndex - sprite.top());
                g.translate(translateX, translateY);
                break;
            }
            case 9: {
                Graphics2[] parts = (Graphics2[]) this.payload;
                // Parts sit side by side, each advanced by its own width. Afterwards x returns to
                // where it started.
                int startX = g.screenGraphics.getTranslateX();

                for (int i = 0; i < parts.length; ++i) {
                    Graphics2 part = parts[i];
                    part.paint(g, anchor);
                    g.translate(part.itemWidth(), 0);
                }

                g.translate(startX - g.screenGraphics.getTranslateX(), 0);
                break;
            }
            case 10: {
                // The payload is a length and a color. Anchor 8 ends the line at 0, and anchor 1
                // centers it: length 20 spans -10 to 10.
                int[] line = (int[]) this.payload;
                g.setColor(line[1]);
                int x = 0;
                int length = line[0];
                if ((anchor & 8) != 0) {
                    x = 0 - length;
                } else if ((anchor & 1) != 0) {
                    x = 0 - (length >> 1);
                }

                g.drawLine(x, 0, x + length, 0);
                break;
            }
            default:
                break;
        }

        if (this.type == 0 && (this.contentKind == 1 || this.contentKind == 5)) {
            return;
        }

        g.translate(0, -labelHeight);
    }

    /**
     * Only visible entries of types 0, 3 and 9 can take focus or be selected.
     */
    public boolean isSelectable() {
        return this.visible && (this.type == 3 || this.type == 0 || this.type == 9);
    }

    /**
     * A caption adds style 0's font height plus 5, except for image content. Text entries measure
     * their dir style's font. Type 6, and type 4 without an image, fall through to the sprite's
     * frame height. Type 10 is always 1 pixel tall.
     */
    public int itemHeight() {
        int labelHeight = 0;
        if (this.animWait != -1) {
            labelHeight = fontHeightAt(0) + 5;
        }

        switch (this.type) {
            case 0:
            case 1:
            case 3:
                if (this.contentKind == 1) {
                    return labelHeight + ((Graphics2) this.payload).itemHeight();
                }

                if (this.contentKind == 5) {
                    return labelHeight + ((Graphics2[]) this.payload)[this.frame].itemHeight();
                }

                if (this.contentKind == 2) {
                    return ((Graphics2) this.payload).image.getHeight();
                }

                return labelHeight + fontHeightAt(this.dir);
            case 4:
                if (this.contentKind == 2) {
                    return ((Graphics2) this.payload).image.getHeight() + 2;
                }
                break;
            case 6:
                break;
            case 9: {
                int tallest = 0;
                Graphics2[] parts = (Graphics2[]) this.payload;

                for (int i = 0; i < parts.length; ++i) {
                    int partHeight = parts[i].itemHeight();
                    if (partHeight > tallest) {
                        tallest = partHeight;
                    }
                }

                return labelHeight + tallest;
            }
            case 10:
                return 1;
            default:
                return labelHeight;
        }

        Graphics2 sprite = (Graphics2) this.payload;
        return labelHeight + (sprite.bottom() - sprite.top());
    }

    /**
     * Used by type 9 rows to place parts side by side. A caption widens the result to its bold
     * width when the caption is wider.
     */
    private int itemWidth() {
        int width = 0;
        switch (this.type) {
            case 0:
            case 1:
            case 3:
                if (this.contentKind == 4) {
                    width = textWidth(this.dir, (String) this.payload);
                    break;
                }

                if (this.contentKind == 7) {
                    String[] options = (String[]) this.payload;
                    width = textWidth(this.dir, options[this.frame]);
                    break;
                }

                if (this.contentKind == 1) {
                    width = ((Graphics2) this.payload).itemWidth();
                    break;
                }

                if (this.contentKind == 5) {
                    width = ((Graphics2[]) this.payload)[this.frame].itemWidth();
                    break;
                }

                if (this.contentKind == 3) {
                    width = textWidth(this.dir, this.texts[this.cursor]);
                    break;
                }

                if (this.contentKind == 2) {
                    width = ((Graphics2) this.payload).image.getWidth();
                }
                break;
            case 4:
                if (this.contentKind == 2) {
                    width = ((Graphics2) this.payload).image.getWidth();
                }
                break;
            case 9: {
                Graphics2[] parts = (Graphics2[]) this.payload;

                for (int i = 0; i < parts.length; ++i) {
                    width += parts[i].itemWidth();
                }
                break;
            }
            case 10:
                width = ((int[]) this.payload)[0];
                break;
            default:
                break;
        }

        if (this.animWait != -1) {
            String label = this.animWait >= this.texts.length ? GameCanvas.texts[this.animWait - this.texts.length] : this.texts[this.animWait];
            width = Math.max(width, textWidth(1, label));
        }

        return width;
    }
}
