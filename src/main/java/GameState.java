/**
 * Holds the game's input, timing, map and scoring state, mostly in static fields shared by every
 * instance, and runs the frame loop that a subclass completes by implementing step. handleCommand
 * and releaseCommand turn command numbers into a direction code and a bitmask of held commands, or
 * else mark the game idle and lock input. tick measures elapsed time, advances distance, calls
 * step, plays any queued sound and paces frames, and returns true once exitCode is set. paint then
 * draws the scene, background and HUD unless the game is idle. reset should run before ticking so
 * that lastTime is current, and loadImages, resetCamera and loadLevels prepare the map images,
 * view offsets and tile tables.
 */
public abstract class GameState {
    public static int frameWidth;
    public static int frameHeight;
    public static int cellCount;
    public static int row;
    public static int layerCount;
    public static int distance;
    public static int roundFrames;
    public static int frames;
    public static int delta;
    public int savedDistance;
    public int lastTime;
    public static int heldKey;
    public static int lastKey;
    public static int direction;
    /**
     * Union of the commandMask bits of every command pressed and not yet released; handleCommand
     * sets bits and releaseCommand clears them.
     */
    public static int keyBits;
    public static boolean inputLocked;
    public static int exitCode;
    public static boolean idle;
    public static int state;
    public static int pendingSound;
    public static int offsetX;
    public static int offsetY;
    public Graphics2 backgroundImage;
    public int viewX;
    public int viewY;
    public Graphics2 mapImage;
    public int viewOffsetX;
    public int viewOffsetY;
    public int homeX;
    public static Graphics2 sharedSprite;
    public static Graphics2 playerSprite;
    public Graphics2 cover;
    public Graphics2 otherCover;
    public String[] labels;
    public static boolean leftPressed;
    public static boolean rightPressed;
    public static int counter;
    public static short[][] tileIds;
    public static short[][] tileFlags;
    public static short[][] tileTypes;
    public static short[][] tileSolid;
    public static int combo = 1;
    public static int[] highScores = new int[20];
    public static int[] slots = new int[4];
    public static int[] stats;
    public static int[] bonus;
    /**
     * -1 means no menu is open; reset restores it, and noMenuActive, tick and drawHud all test it.
     */
    public static int activeMenu = -1;

    public void handleCommand(int command) {
        // While input is locked, presses are dropped entirely, so neither direction nor keyBits
        // changes.
        if (inputLocked)
            return;
        lastKey = command;
        if (command == 15) {
            switch (state) {
                case 4:
                    setState(3);
                    PlatformUtil.sleepMillis(200);
                    return;
                // Sets exitCode only; control then falls through to the direction mapping, where
                // 15 maps to 0 and clears direction, and the next tick returns true.
                case 3:
                    exitCode = 2;
            }
        } else if (command == 14) {
            switch (state) {
                case 2:
                case 5:
                case 6:
                case 7:
                case 8:
                case 9:
                case 10:
                case 11:
                    return;
                case 4:
                    continueRound();
                    return;
                case 3:
                    GameScreen2.instance.restart();
                    return;
            }
            // Reached only for states outside the listed ones; with no menu open, the game goes
            // idle and input locks with all held bits cleared.
            if (noMenuActive()) {
                idle = true;
                inputLocked = true;
                direction = 0;
                keyBits = 0;
                return;
            }
            return;
        } else if (command == 13) {
            // In the listed states, command 13 breaks out to the direction mapping (mask 0); in
            // other states it locks input only when no menu is open, and otherwise also falls
            // through.
            switch (state) {
                case 2:
                case 5:
                case 6:
                case 7:
                case 8:
                case 9:
                case 10:
                case 11:
                    break;
                default:
                    if (noMenuActive()) {
                        idle = true;
                        inputLocked = true;
                        direction = 0;
                        keyBits = 0;
                        return;
                    }
            }
        }
        int mask;
        // direction code for the command
        switch (command) {
            case 1:
                mask = 10;
                break;
            case 2:
                mask = 6;
                break;
            case 3:
            case 17:
                mask = 4;
                break;
            case 4:
                mask = 7;
                break;
            case 5:
            case 19:
                mask = 2;
                break;
            case 6:
            case 16:
                mask = 1;
                break;
            case 7:
            case 20:
                mask = 3;
                break;
            case 8:
                mask = 7;
                break;
            case 9:
            case 18:
                mask = 5;
                break;
            case 10:
                mask = 7;
                break;
            default:
                mask = 0;
                break;
        }
        // direction keeps only the latest press, while keyBits accumulates every held command.
        direction = mask;
        // For example, pressing 3 then 5 gives keyBits 16|4 = 20, the same value that command 2
        // sets on its own.
        int bit = commandMask(command);
        keyBits |= bit;
    }

    public boolean noMenuActive() {
        if (activeMenu == -1)
            return true;
        else return false;
    }

    public void releaseCommand(int command) {
        if (inputLocked)
            return;

        int mask = commandMask(command);
        // Clears every bit the command covers, so releasing command 2 (mask 20) also clears bits
        // held by separate presses of 3 and 5.
        keyBits &= ~mask;
    }

    /**
     * Single-direction commands map to one bit (2, 4, 8, 16 or 32), and combined commands map to
     * their union: 4 is 16|8, 8 is 32|4 and 10 is 32|8.
     */
    private static int commandMask(int command) {
        switch (command) {
            case 2:
                return 20;
            case 3:
            case 17:
                return 16;
            case 4:
                return 24;
            case 5:
            case 19:
                return 4;
            case 6:
            case 16:
                return 2;
            case 7:
            case 20:
                return 8;
            case 8:
                return 36;
            case 9:
            case 18:
                return 32;
            case 10:
                return 40;
            default:
                return 0;
        }
    }

    public void suspend() {
        idle = true;
        direction = 0;
        lastKey = 0;
        keyBits = 0;
        // Pairs with resume, which writes this value back into the shared distance.
        savedDistance = distance;
    }

    public void resume() {
        direction = 0;
        lastKey = 0;
        keyBits = 0;
        distance = savedDistance;
        // Restarting the clock here keeps the time spent suspended out of the next tick's elapsed
        // time.
        lastTime = (int) PlatformUtil.currentTimeMillis();
        idle = false;
    }

    public boolean tick() {
        int t0 = (int) PlatformUtil.currentTimeMillis();
        int now = (int) PlatformUtil.currentTimeMillis();
        int elapsed = now - lastTime;
        lastTime = now;
        // Limits a single step to 0–125 ms, so a 3000 ms stall adds only 125 to distance, and a
        // negative difference after the int cast adds 0.
        delta = Graphics2.clamp(elapsed, 0, 125);

        distance += delta;

        step();

        // Round and frame counters advance only in state 1 while no menu is open.
        if (activeMenu == -1 && state == 1) {
            roundFrames++;
            frames++;
        }

        if (!idle) {
            // -1 marks the queue as empty; requestMenuMusic queues sound 0, and at most one sound
            // plays per tick.
            if (pendingSound != -1) {
                Graphics2.playSound(pendingSound);
                pendingSound = -1;
            }

            PlatformUtil.flush();
            // keep a frame time of about 71 ms
            int duration = 71 - ((int) PlatformUtil.currentTimeMillis() - t0);
            if (duration > 0)
                PlatformUtil.sleepMillis(Math.min(71, duration));
            else
                PlatformUtil.sleepMillis(0);
        }

        // Stays true after exitCode becomes nonzero, until reset sets it back to 0.
        return exitCode != 0;
    }

    public void paint() {
        if (idle)
            return;
        // Skipped while idle, so suspended frames do no drawing at all.
        Graphics2.collectGarbage();
        drawScene();
        // Checked again because drawScene may set idle, which then skips drawFrame.
        if (!idle)
            drawFrame();
    }

    public void drawScene() {
    }

    public void drawFrame() {
        drawBackground();
        drawHud();
    }

    public void drawBackground() {
    }

    public void drawOverlay() {
    }

    public void drawHud() {
        // Widens the clip back to the full screen, because drawFrameBox narrows it to a 128×128
        // window.
        Graphics2.instance.setClip(0, 0, GameScreen2.screenWidth, GameScreen2.screenHeight);
        drawOverlay();
        // An open menu replaces the state-specific HUD.
        if (activeMenu != -1) {
            Graphics2.drawLabels(-1, -1);
            return;
        }

        switch (state) {
            case 4:
            case 3:
                Graphics2.drawLabels(9, 10);
                break;
            case 1:
                Graphics2.drawCaption(GameScreen2.images[0], null);
                break;
        }
    }

    public void reset() {
        exitCode = 0;
        // A fresh timestamp keeps the first tick's elapsed time small instead of measuring from an
        // old value.
        lastTime = (int) PlatformUtil.currentTimeMillis();
        savedDistance = 0;
        distance = 0;
        roundFrames = 0;
        frames = 0;
        activeMenu = -1;
    }

    public static void clearScreen() {
        Graphics2.collectGarbage();
    }

    public abstract void step();

    public static void requestMenuMusic() {
        pendingSound = 0;
    }

    public void continueRound() {
    }

    /**
     * Passing -1 for a side leaves that image null. Images load between clearTiles and
     * flushTiles and are resized only after flushTiles.
     */
    public void loadImages(String filename, int primaryId, int secondaryId) {
        backgroundImage = null;
        mapImage = null;
        Graphics2.clearTiles();

        if (primaryId != -1) {
            if (backgroundImage == null)
                backgroundImage = Graphics2.loadMap(filename, primaryId);
        }
        if (secondaryId != -1) {
            if (mapImage == null)
                mapImage = Graphics2.loadMap(filename, secondaryId);
        }
        Graphics2.flushTiles();
        if (primaryId != -1) {
            backgroundImage.setupGrid(128, 128, 1, 1);
        }
        if (secondaryId != -1) {
            mapImage.setupGrid(128, 128, 1, 1);
        }
        // Runs after loading so that the camera centers on the newly loaded mapImage, or zeros its
        // offsets when none was loaded.
        resetCamera();
    }

    public void updateScrollOffset(int phase) {
        // Without a player sprite, nothing changes, not even viewX.
        if (playerSprite == null) return;
        // A negative phase resets the cover shift to 0; every branch returns viewOffsetX to the
        // centered homeX.
        if (phase < 0) {
            this.viewOffsetX = this.homeX;
            if (this.cover != null)
                this.cover.offsetX = 0;
        } else if (phase % 3 == 0) {
            this.viewOffsetX = this.homeX;
            // The cover shifts 10, 12 or 14 for phase%3 of 0, 1 or 2, positive when facing is 0,
            // and only when tileSolid[row][frameHeight] is nonzero.
            if (this.cover != null && tileSolid[row][frameHeight] != 0)
                this.cover.offsetX = (short) (playerSprite.dir == 0 ? 10 : -10);
        } else if (phase % 3 == 2) {
            this.viewOffsetX = this.homeX;
            if (this.cover != null && tileSolid[row][frameHeight] != 0)
                this.cover.offsetX = (short) (playerSprite.dir == 0 ? 14 : -14);
        } else {
            this.viewOffsetX = this.homeX;
            if (this.cover != null && tileSolid[row][frameHeight] != 0)
                this.cover.offsetX = (short) (playerSprite.dir == 0 ? 12 : -12);
        }
        // viewX mirrors viewOffsetX after each update.
        this.viewX = this.viewOffsetX;
    }

    public void resetCamera() {
        this.viewOffsetX = 0;
        this.viewOffsetY = 0;
        offsetX = 0;
        offsetY = 0;
        if (this.mapImage != null) {
            // Centers the map on the screen. With width 240 and screen 176, viewOffsetX is 32 and
            // offsetX is -32+56=24, which equals (176-128)/2.
            this.viewOffsetX = (this.mapImage.cursor - GameScreen2.screenWidth) / 2;
            this.viewOffsetY = (this.mapImage.posX - GameScreen2.screenHeight) / 2;
            offsetX = -this.viewOffsetX + (this.mapImage.cursor - 128) / 2;
            offsetY = -this.viewOffsetY + (this.mapImage.posX - 128) / 2;
        }

        // homeX keeps the centered X that updateScrollOffset returns to each phase.
        this.homeX = this.viewOffsetX;
        this.viewX = this.viewOffsetX;
        this.viewY = this.viewOffsetY;

        if (this.cover != null) {
            this.cover.offsetX = 0;
            this.cover.offsetY = 0;
        }
    }

    public static boolean isOnScreen(Graphics2 sprite, int x, int y) {
        // The test rectangle starts at x 0 but at the vertical map offset, and covers one screen.
        return sprite.hitTest(x, y, 0, offsetY, GameScreen2.screenWidth, GameScreen2.screenHeight);
    }

    public static void loadLevels(Graphics2 data) {
        // Stream layout: an ignored int, the level count, then per level an ignored int, the cell
        // count and each cell's record.
        data.readS32();
        int levels = data.readS32();
        layerCount = levels;
        tileIds = new short[levels][];
        tileFlags = new short[levels][];
        tileTypes = new short[levels][];
        tileSolid = new short[levels][];
        int levelNumber = 0;
        int layers = 0;

        while (levelNumber < levels) {
            data.readS32();
            int cells = data.readS32();
            cellCount = cells;
            tileIds[levelNumber] = new short[cells];
            tileFlags[levelNumber] = new short[cells];
            tileTypes[levelNumber] = new short[cells];
            tileSolid[levelNumber] = new short[cells];

            // The variable named layers indexes cells within the current level; cellCount ends up
            // holding the last level's count.
            while (layers < cellCount) {
                tileIds[levelNumber][layers] = (short) data.readByte();
                tileFlags[levelNumber][layers] = (short) data.readByte();
                // Defaults of type 3 and solid 12 apply unless the cell's pairs override them.
                tileTypes[levelNumber][layers] = 3;
                tileSolid[levelNumber][layers] = 12;
                int b = data.readS32();

                // Reads b key/value pairs; a count of 0 or less reads none, and a key other than 0
                // or 1 consumes only its key byte.
                while (--b >= 0) {
                    int key = data.readByte();
                    switch (key) {
                        case 0:
                            tileTypes[levelNumber][layers] = (short) data.readByte();
                            break;
                        case 1:
                            tileSolid[levelNumber][layers] = (short) data.readByte();
                            break;
                    }
                }

                ++layers;
            }

            ++levelNumber;
            // Cell index restarts at 0 for the next level.
            layers = 0;
        }
    }

    public static void drawFrameBox(int x, int y, int frameCount, int height, int c2, int c3) {
        Graphics2 g = Graphics2.instance;
        g.setClip(offsetX, offsetY, 128, 128); // задает окно вывода
        g.setColor(c3);
        // Draws a band 128 pixels wide and height tall, then two lines near its top edge and two
        // near its bottom edge.
        g.fillRect(x, y, 128, height);

        g.setColor(c2);
        g.drawLine(x, y + 1, x + 128, y + 1);
        g.drawLine(x, y + 3, x + 128, y + 3);
        g.drawLine(x, y + height - 4, x + 128, y + height - 4);
        g.drawLine(x, y + height - 2, x + 128, y + height - 2);
    }

    public void setState(int s) {
        switch (s) {
            case 3:
            case 9: {
                GameCanvas.wrappedLines = null;
                Graphics2.volume = 1;
                String text = "" + GameCanvas.texts[14];
                text += ": " + stats[1] + "|";

                // Adding 1 avoids division by zero, and values are capped at 99; for example, 500
                // / (4 + 1) = 100, which shows as 99.
                int accuracy = stats[4] / (stats[3] + 1);
                if (accuracy > 99)
                    accuracy = 99;

                text += GameCanvas.texts[15] + ": " + accuracy + "%|";
                text += GameCanvas.texts[16] + ": " + stats[6] + "||";
                text += GameCanvas.texts[0] + ": " + stats[0];

                // State 9 shows the same summary without the final line.
                if (s != 9) {
                    text += "||" + GameCanvas.texts[1];
                }

                labels = Graphics2.wrapText(text, 122, 1);
                // Only state 3 records a better score in highScores[4] and saves progress.
                if (s == 3) {
                    if (stats[0] > highScores[4]) {
                        highScores[4] = stats[0];
                        GameCanvas.saveProgress();
                    }
                }
                break;
            }
        }

        // Every state is stored, but only 3 and 9 rebuild labels first.
        state = s;
    }

    public static void loadAll() {
        // The array is twice the template count, and only the first half gets indices, so 3
        // templates give [0, 1, 2, 0, 0, 0].
        int[] sprites = new int[2 * Graphics2.templates.length];
        for (int i = 0; i < Graphics2.templates.length; ++i) {
            sprites[i] = i;
        }
        GameScreen2.loadSprites(sprites);
    }
}
