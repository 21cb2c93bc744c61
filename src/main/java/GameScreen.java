/**
 * Abstract base for the game's screens, holding shared static state for input, frame timing,
 * per-room level tables, a scrolling dialog box, a cheat menu and result summaries. Key and touch
 * events arrive through onKeyPressed, onKeyReleased and onPointerPressed: codes 13, 14 and 15 may
 * act at once by screenState, and other codes become an actionCode plus bits in keyMask, which
 * subclasses read in advance(). updateFrame adds a clamped frame delta, calls advance, plays one
 * queued sound and sleeps out a 71 ms frame. paint draws the scene, then world, dialog and HUD in
 * that order. showDialog lays out wrapped text that drawDialog draws and handleDialogKey scrolls
 * or closes.
 */
public abstract class GameScreen {
    // ---------------------------------------------------------------------------
    // Static State (shared across screens)
    // ---------------------------------------------------------------------------
    static boolean cheatEnabled = false;
    static boolean inputLocked;
    /**
     * Chooses the start room and stage on key 14 in state 3 (values -1 to 2), triggers the score
     * bonus when 3, and is raised from -1 to 0 by the cheat level page.
     */
    static int difficulty;
    /**
     * Column index paired with room as the row index into the four tile tables.
     */
    static int stage;
    static int menuIndex = 0;
    /**
     * Number of rows read by loadLevelData; the room value is used as the row index.
     */
    private static int rowCount;
    /**
     * Length of the row last read; each row may have its own length.
     */
    private static int rowLength;
    static int room;
    /**
     * The four tables are parallel and ragged: the same [row][col] cell in each describes one
     * entry, and loadLevelData rebuilds all four together.
     */
    static short[][] tileIds;
    static short[][] tileFlags;
    static short[][] tileSlots;
    static short[][] tileCollision;
    static int combo = 1;
    static int tickTimer;
    /**
     * Sum of clamped frame deltas; suspend copies it into savedTime and resume puts it back.
     */
    private static int elapsedTime;
    /**
     * This and gameTicks grow only in screenState 1 with no dialog open; reset zeroes both.
     */
    static int frameCount;
    static int gameTicks;
    /**
     * Last frame's delta in milliseconds, always between 0 and 125.
     */
    private static int frameDelta;
    private int savedTime;
    /**
     * Millisecond time of the previous frame; reset and resume restart it so the next delta leaves
     * out the time away.
     */
    private int lastFrameTime;
    /**
     * Index 4 keeps the best difficulty-3 score saved by buildInfoText; indexes 0 to 3 are shown
     * in the cheat statistics.
     */
    static int[] bestScores = new int[20];
    /**
     * Indexes 0 and 1 feed the mode 11 summary and index 0 the cheat statistics.
     */
    static int[] levelScores = new int[4];
    /**
     * Indexes 0 to 8 are read here: 0 score, 1 kills, 2 destroyed, 3 rounds, 4 good rounds times
     * 100, 5 NPC rounds, 6 damage taken, 7 the cheat script minus one, 8 an achievement bit mask.
     */
    static int[] statistics;
    static int pendingEvent;
    /**
     * Raw code of the last pressed key; suspend, resume and handleDialogKey zero it.
     */
    static int lastKey;
    /**
     * Action number of the most recent key press, 0 for none; each press overwrites it.
     */
    static int actionCode;
    /**
     * Bit set of held keys; presses OR bits in and releases clear them.
     */
    static int keyMask;
    /**
     * Index 1 is shown as the wave kill count in the cheat statistics.
     */
    static int[] killCounts;
    /**
     * While true, every key press and release is ignored; keys 13 and 14 set it with suspended
     * when no dialog is open.
     */
    static boolean halted = false;
    /**
     * Nonzero makes updateFrame return true; key 15 in state 3 sets 2 and reset sets 0.
     */
    static int exitRequested;
    /**
     * While true, updateFrame skips sound, flush and sleep, and paint draws nothing.
     */
    static boolean suspended;
    /**
     * Selects key, touch and HUD handling; buildInfoText sets it to its mode, resetCheatMenu to 7,
     * and cheat exits to 1.
     */
    static int screenState;
    /**
     * -1 means nothing queued; updateFrame plays and clears it once per frame that is not
     * suspended.
     */
    static int soundToPlay;
    /**
     * Top-left of the 176x220 view area set by resetCamera; dialogs are clipped to it.
     */
    static int cameraX;
    static int cameraY;
    // ---------------------------------------------------------------------------
    // Instance State - Rendering
    // ---------------------------------------------------------------------------
    protected Graphics2 primaryImage;
    /**
     * View offset in use, including any shake from updateScrollOffset.
     */
    protected int scrollX;
    protected int scrollY;
    protected Graphics2 secondaryImage;
    /**
     * Centering offset of the secondary image against the screen, set by resetCamera.
     */
    protected int viewOffsetX;
    protected int viewOffsetY;
    /**
     * Unshaken X offset that updateScrollOffset returns to for a negative frame.
     */
    private int baseOffsetX;
    // ---------------------------------------------------------------------------
    // Game Objects
    // ---------------------------------------------------------------------------
    static Graphics2 player;
    /**
     * Its dir mirrors the shake; while null, updateScrollOffset does nothing.
     */
    static Graphics2 playerSprite;
    Graphics2 cover;
    Graphics2 otherCover;
    Graphics2 coverHitSprite;
    /**
     * Wrapped summary lines built by buildInfoText.
     */
    public String[] textLines;
    // ---------------------------------------------------------------------------
    // Dialog State
    // ---------------------------------------------------------------------------
    public static int dialogId = -1;
    private static String[] dialogLines;
    /**
     * Index of the first shown line, kept between 0 and dialogLines.length minus visibleLines.
     */
    private static int scrollPos = 0;
    /**
     * Lines that fit in the capped box height, dialogHeight divided by the font height.
     */
    private static int visibleLines;
    private static int dialogX;
    private static int dialogY;
    private static int dialogWidth;
    private static int dialogHeight;
    private static int textWidth;
    /**
     * Frame of the image 17 strip drawn above the box; negative draws no portrait.
     */
    private static int portraitIndex;
    /**
     * Image index of the box frame; negative draws no box and no icon.
     */
    private static int boxIndex;
    private static int fontId;
    // ---------------------------------------------------------------------------
    // Cheat Menu State
    // ---------------------------------------------------------------------------
    private static int cheatMenu = 0;
    private static int cheatPending = 0;
    private static int cheatRoom = 0;
    private static int cheatLevel = 0;
    private static int cheatScript = 0;
    /**
     * Shared by the main page (0 to 8) and the sound page (0 to 10), so leaving one page keeps the
     * other's row.
     */
    private static int cheatOption = 0;
    /**
     * Its length bounds the cheatRoom wrap-around.
     */
    private static String[] roomNames = {
        "Room 0", "Room 1", "Room 2", "Room 3", "Room 4",
        "Room 5", "Room 6", "Room 7", "Room 8"
    };
    /**
     * The order matters: handleCheatInput picks each action by the row index.
     */
    private static String[] cheatOptions = {
        "Go to...",
        "Go to wave...",
        "Show frames",
        "Clear RMS",
        "Get all achievements",
        "Get ammo +100",
        "Get hit  +100",
        "Statistics",
        "Sound"
    };
    // ---------------------------------------------------------------------------
    // Reserved Entry IDs
    // ---------------------------------------------------------------------------
    private static final int[] reservedIds = {1, 31, 37, 32, 66, 70};
    /**
     * Keys 15, 14 and 13 are first checked against screenState and may act and return; any key
     * that gets through sets actionCode and ORs its mask into keyMask.
     */
    public final void onKeyPressed(int keyCode) {
        if (halted) {
            return;
        } else {
            lastKey = keyCode;
            // Key 15 in state 3 requests exit and still falls through to the mapping, giving
            // action 0; in state 4 it builds the mode 3 summary, waits 200 ms and returns.
            if (keyCode == 15) {
                switch (screenState) {
                    case 3: // '\003'
                        exitRequested = 2;
                        break;

                    case 4: // '\004'
                        buildInfoText(3);
                        PlatformUtil.sleepMillis(200);
                        return;

                    case 0: // '\0'
                    case 1: // '\001'
                    case 2: // '\002'
                    default:
                        break;
                }
            }
            // Key 14 never reaches the mapping: in states 2 and 5 to 11 it does nothing, and in
            // other states it suspends and halts only when no dialog is open.
            if (keyCode == 14) {
                switch (screenState) {
                    case 3: // '\003'
                        // A difficulty outside -1 to 2 keeps the current room and stage before the
                        // round starts.
                        if (difficulty == -1) {
                            room = 0;
                            stage = 0;
                        } else if (difficulty == 0) {
                            room = 0;
                            stage = 1;
                        } else if (difficulty == 1) {
                            room = 4;
                            stage = 0;
                        } else if (difficulty == 2) {
                            room = 5;
                            stage = 1;
                        }
                        GameScreen2.instance.startRound();
                        return;

                    case 4: // '\004'
                        continueRound();
                        return;

                    case 2: // '\002'
                    case 5: // '\005'
                    case 6: // '\006'
                    case 7: // '\007'
                    case 8: // '\b'
                    case 9: // '\t'
                    case 10: // '\n'
                    case 11: // '\013'
                        return;

                    default:
                        if (isDialogInactive()) {
                            suspended = true;
                            halted = true;
                            actionCode = 0;
                            keyMask = 0;
                            return;
                        }
                        return;
                }
            } else if (keyCode == 13) {
                switch (screenState) {
                case 2: // '\002'
                case 5: // '\005'
                case 6: // '\006'
                case 7: // '\007'
                case 8: // '\b'
                case 9: // '\t'
                case 10: // '\n'
                case 11: // '\013'
                    break;

                default:
                    if (isDialogInactive()) {
                        suspended = true;
                        halted = true;
                        actionCode = 0;
                        keyMask = 0;
                        return;
                    }
                    break;
                }
            }
            // Codes are mapped in pairs to one action; codes 4, 8 and 10 share action 7 while
            // keeping distinct masks.
            int action;
            switch (keyCode) {
                case 3: // '\003'
                case 17: // '\021'
                    action = 4;
                    break;

                case 6: // '\006'
                case 16: // '\020'
                    action = 1;
                    break;

                case 2: // '\002'
                    action = 6;
                    break;

                case 9: // '\t'
                case 18: // '\022'
                    action = 5;
                    break;

                case 5: // '\005'
                case 19: // '\023'
                    action = 2;
                    break;

                case 7: // '\007'
                case 20: // '\024'
                    action = 3;
                    break;

                case 4: // '\004'
                    action = 7;
                    break;

                case 1: // '\001'
                    action = 10;
                    break;

                case 8: // '\b'
                    action = 7;
                    break;

                case 10: // '\n'
                    action = 7;
                    break;

                default:
                    action = 0;
                    break;
            }
            actionCode = action;
            
            // Keys 2, 4, 8 and 10 set two bits at once; e.g. key 4 sets 24, which is 16 from key 3
            // plus 8 from key 7.
            keyMask |= keyToMask(keyCode);
            return;
        }
    }

    protected boolean isDialogInactive() {
        return dialogId == -1;
    }

    /**
     * Releasing clears every bit of the key's mask, so releasing key 4 (24) also clears bit 16 set
     * by a held key 3.
     */
    public final void onKeyReleased(int keyCode)
    {
        if(halted)
            return;
        keyMask &= ~keyToMask(keyCode);
    }

    /**
     * Codes 0, 1, 11 to 15 and any unknown code give 0, so they never change keyMask.
     */
    private static int keyToMask(int key)
    {
        switch(key)
        {
        case 17: // '\021'
        case 3: // '\003'
            return 16;

        case 6: // '\006'
        case 16: // '\020'
            return 2;

        case 9: // '\t'
        case 18: // '\022'
            return 32;

        case 5: // '\005'
        case 19: // '\023'
            return 4;

        case 7: // '\007'
        case 20: // '\024'
            return 8;

        case 4: // '\004'
            return 24;

        case 8: // '\b'
            return 36;

        case 10: // '\n'
            return 40;

        case 2: // '\002'
            return 20;

        case 0: // '\0'
        case 1: // '\001'
        case 11: // '\013'
        case 12: // '\f'
        case 13: // '\r'
        case 14: // '\016'
        case 15: // '\017'
        default:
            return 0;
        }
    }
    /**
     * Clearing the input here stops a key held at suspend time from acting after resume.
     */
    protected final void suspend() {
        suspended = true;
        actionCode = 0;
        lastKey = 0;
        keyMask = 0;
        // The elapsed time is kept here so resume can put it back; time that passes while
        // suspended is not added.
        savedTime = elapsedTime;
    }

    /**
     * Restarting lastFrameTime makes the first delta after resume count only from now.
     */
    protected final void resume() {
        actionCode = 0;
        lastKey = 0;
        keyMask = 0;
        elapsedTime = savedTime;
        lastFrameTime = (int) PlatformUtil.currentTimeMillis();
        suspended = false;
    }

    /**
     * Runs one tick and returns true once exitRequested is nonzero, so a caller can loop until it
     * does.
     */
    public final boolean updateFrame() {
        int start = (int) PlatformUtil.currentTimeMillis();
        // Time is read twice: start marks the frame start for the sleep budget, cur feeds the
        // frame delta.
        int cur = (int) PlatformUtil.currentTimeMillis();
        
        int prev = lastFrameTime;
        lastFrameTime = cur;
        // The clamp bounds each tick: a clock going backwards adds 0, and a 400 ms stall adds only
        // 125.
        frameDelta = Graphics2.clamp(cur - prev, 0, 125);
        elapsedTime += frameDelta;
        advance();
        // Counters run only in play (state 1) with no dialog, so dialogs and menus do not add to
        // them.
        if(dialogId == -1 && screenState == 1)
        {
            frameCount++;
            gameTicks++;
        }
        if(!suspended)
        {
            // A sound queued while suspended stays pending until the first frame after resume.
            if(soundToPlay != -1)
            {
                Graphics2.playSound(soundToPlay);
                soundToPlay = -1;
            }
            PlatformUtil.flush();
            // Sleep for the rest of a 71 ms frame
            int frameMillis = 71;
            int remaining;
            // E.g. if the frame took 30 ms since start, it sleeps 41 ms; at 71 ms or more it
            // sleeps 0.
            if((remaining = frameMillis - ((int) PlatformUtil.currentTimeMillis() - start)) > 0)
                PlatformUtil.sleepMillis(Math.min(frameMillis, remaining));
            else
                PlatformUtil.sleepMillis(0);
        }
        return exitRequested != 0;
    }

    /**
     * suspended is checked again after drawScene because drawing the scene may suspend the screen.
     */
    public final void paint() {
        if (suspended) {
            return;
        } else {
            drawScene();
            if (!suspended) {
                renderFrame();
                return;
            }
            return;
        }
    }

    protected void drawScene() {
    }

    /**
     * The order puts the dialog over the world and the HUD over both.
     */
    protected void renderFrame() {
        drawWorld();
        drawDialog();
        drawHud();
    }

    protected void drawWorld() {
    }

    protected void drawOverlay() {
    }

    protected final void drawHud() {
        // The clip is reset to the whole screen because drawDialog narrows it to the 176x220
        // camera area.
        PlatformUtil.getCanvas().setClip(0, 0, GameScreen2.screenWidth, GameScreen2.screenHeight);
        drawOverlay();
        if (dialogId == -1 && !halted) {
            switch (screenState) {
            case 1: // '\001'
                Graphics2.drawCaption(GameScreen2.images[1], null);
                break;

            case 3: // '\003'
            case 4: // '\004'
                Graphics2.drawLabels(9, 10);
                break;

            case 2: // '\002'
            case 5: // '\005'
            case 6: // '\006'
            case 7: // '\007'
            case 8: // '\b'
            case 9: // '\t'
            case 10: // '\n'
            case 11: // '\013'
            default:
                break;
            }
        } else {
            // With a dialog open or the screen halted, both labels are passed as -1.
            Graphics2.drawLabels(-1, -1);
        }
    }

    /**
     * suspended, halted and screenState are left unchanged.
     */
    public void reset() {
        exitRequested = 0;
        lastFrameTime = (int) PlatformUtil.currentTimeMillis();
        elapsedTime = savedTime = 0;
        gameTicks = frameCount = 0;
        dialogId = -1;
    }

    /**
     * Releases the frame references of every template except the reservedIds entries, then drops
     * the tile data and both map images.
     */
    public final void releaseResources() {
        for (int id = 0; id < Graphics2.templates.length; id++) {
            boolean reserved = false;
            for (int k = 0; k < reservedIds.length; k++) {
                if (id != reservedIds[k]) {
                    continue;
                }
                reserved = true;
                break;
            }

            if (!reserved) {
                Graphics2.releaseFrameRefs(id);
            }
        }

        playerSprite = null;
        playerSprite = null;
        Graphics2.clearTiles();
        primaryImage = secondaryImage = null;
        Graphics2.releaseUnused();
        Graphics2.clearTiles();
        primaryImage = secondaryImage = null;
        Graphics2.releaseUnused();
    }

    /**
     * Called once per updateFrame, after the delta has been added to elapsedTime.
     */
    public abstract void advance();

    protected static void requestRoundMusic() {
        soundToPlay = 1;
    }

    /**
     * Hook run by key 14 in screenState 4.
     */
    protected void continueRound() {
    }

    /**
     * Both images are dropped before clearTiles so the load checks below always see null and load
     * fresh; an id of -1 skips that image.
     */
    final void loadImages(String filename, int primaryId, int secondaryId) {
        primaryImage = null;
        secondaryImage = null;
        Graphics2.clearTiles();
        if (primaryId != -1 && primaryImage == null) {
            primaryImage = Graphics2.loadMap(filename, primaryId);
        }
        if (secondaryId != -1 && secondaryImage == null) {
            secondaryImage = Graphics2.loadMap(filename, secondaryId);
        }
        Graphics2.flushTiles();
        // Each loaded image is fitted to the 176x220 layout before resetCamera reads its size.
        if (primaryId != -1) {
            primaryImage.setupGrid(176, 220, 1, 1);
        }
        if (secondaryId != -1) {
            secondaryImage.setupGrid(176, 220, 1, 1);
        }

        resetCamera();
    }

    // Shakes the view horizontally for the given frame; a negative frame resets it
    final void updateScrollOffset(int frame) {
        if (playerSprite == null) {
            return;
        }
        // The shake cycles every 3 frames between offsets 3, 5 and 7 for the view and 10, 12 and
        // 14 for the cover, mirrored when playerSprite.dir is not 0.
        if (frame < 0) {
            viewOffsetX = baseOffsetX;
            if (cover != null) {
                cover.offsetX = 0;
            }
        } else if (frame % 3 == 0) {
            viewOffsetX = baseOffsetX - (playerSprite.dir == 0 ? 3 : -3);
            // The cover only shakes when the current room and stage have a nonzero tileCollision
            // value.
            if (cover != null && tileCollision[room][stage] != 0) {
                cover.offsetX = (short) (playerSprite.dir == 0 ? 10 : -10);
            }
        } else if (frame % 3 == 2) {
            viewOffsetX = baseOffsetX - (playerSprite.dir == 0 ? 7 : -7);
            if (cover != null && tileCollision[room][stage] != 0) {
                cover.offsetX = (short) (playerSprite.dir == 0 ? 14 : -14);
            }
        } else {
            viewOffsetX = baseOffsetX - (playerSprite.dir == 0 ? 5 : -5);
            if (cover != null && tileCollision[room][stage] != 0) {
                cover.offsetX = (short) (playerSprite.dir == 0 ? 12 : -12);
            }
        }
        // Only the X scroll is shaken; scrollY keeps its value.
        scrollX = viewOffsetX;
    }

    /**
     * Recenters on the secondary image, or zeroes all offsets when there is none, and records the
     * unshaken X for updateScrollOffset.
     */
    final void resetCamera() {
        viewOffsetX = 0;
        viewOffsetY = 0;
        cameraY = cameraX = 0;
        if (secondaryImage != null) {
            // The larger image is centered on the screen; e.g. a 216-wide image on a 176 screen
            // gives offset 20 and cameraX -20 + 20 = 0.
            viewOffsetX = (secondaryImage.cursor - GameScreen2.screenWidth) / 2;
            viewOffsetY = (secondaryImage.posX - GameScreen2.screenHeight) / 2;
            // cameraX centers the 176-wide area in the image; e.g. a 240 image on a 240 screen
            // gives offset 0 and cameraX 32.
            cameraX = -viewOffsetX + (secondaryImage.cursor - 176) / 2;
            cameraY = -viewOffsetY + (secondaryImage.posX - 220) / 2;
        }
        baseOffsetX = viewOffsetX;
        scrollX = viewOffsetX;
        scrollY = viewOffsetY;
        if (cover != null) {
            cover.offsetX = 0;
            cover.offsetY = 0;
        }
    }

    /**
     * Tests against a screen-sized rectangle starting at x 0 and the camera's y.
     */
    protected static boolean isOnScreen(Graphics2 sprite, int x, int y) {
        return sprite.hitTest(x, y, 0, cameraY, GameScreen2.screenWidth, GameScreen2.screenHeight);
    }

    /**
     * Reads an s16 that is skipped and an s16 row count, then per row a skipped s16 and a length,
     * and per cell an id byte, a flags byte and an s16 count of tagged values.
     */
    public static void loadLevelData(Graphics2 input) {
        input.readS16();
        rowCount = input.readS16();

        tileIds = new short[rowCount][];
        tileFlags = new short[rowCount][];
        tileSlots = new short[rowCount][];
        tileCollision = new short[rowCount][];

        for (int row = 0; row < rowCount; row++) {
            input.readS16();
            rowLength = input.readS16();
            tileIds[row] = new short[rowLength];
            tileFlags[row] = new short[rowLength];
            tileSlots[row] = new short[rowLength];
            tileCollision[row] = new short[rowLength];

            for (int col = 0; col < rowLength; col++) {
                tileIds[row][col] = (short) input.readByte();
                tileFlags[row][col] = (short) input.readByte();

                // Defaults 3 and 12 hold for any cell whose tag list does not set them.
                tileSlots[row][col] = 3;
                tileCollision[row][col] = 12;

                // The loop runs flagCount times and not at all for zero or a negative count.
                int flagCount = input.readS16();
                while (--flagCount >= 0) {
                    // Tag 0 sets the slot and tag 1 the collision value; any other tag consumes
                    // only its own byte.
                    switch (input.readByte()) {
                    case 0: // '\0'
                        tileSlots[row][col] = (short) input.readByte();
                        break;

                    case 1: // '\001'
                        tileCollision[row][col] = (short) input.readByte();
                        break;
                    }
                }
            }
        }
    }
    /**
     * Returns with nothing changed when the text is null; otherwise replaces any open dialog and
     * starts it scrolled to the top.
     */
    public static void showDialog(int id, int mode, int portrait, int font, int box) {
        if (GameCanvas.texts[id] == null) {
            return;
        }
        if (portrait >= 0) {
            // The portrait image goes into slot 17 before its height is measured for the layout
            // below.
            GameCanvas.loadImageSlot("/i8", 17);
        }
        dialogId = id;
        fontId = font;
        boxIndex = box;
        dialogWidth = 166;
        // 140 px of text leaves 13 px each side, matching textX at dialogX plus 13 in drawDialog.
        textWidth = dialogWidth - 26;
        portraitIndex = portrait;
        dialogLines = Graphics2.wrapText(GameCanvas.texts[id], textWidth, font);
        int lineHeight = Graphics2.fontHeightAt(font);
        // E.g. font height 10 and 5 lines: 10 * max(4, 6) + 14 gives 74, which fits under 174, so
        // visibleLines is 7.
        int desiredHeight = lineHeight * Math.max(4, dialogLines.length + 1) + 14;

        int headerHeight = 0;
        if (portrait >= 0) {
            headerHeight = GameScreen2.images[17] == null ? 0 : GameScreen2.getImageHeight(17);
        }
        // Height is capped at 174 minus the portrait height, and visibleLines is how many lines
        // fit in that capped box.
        int availableHeight = 174 - headerHeight;
        // E.g. 20 lines wants 224, is capped at 174, gives 17 visible lines and 3 steps of
        // scrolling.
        dialogHeight = Math.min(desiredHeight, availableHeight);
        visibleLines = dialogHeight / lineHeight;
        scrollPos = 0;
        PlatformUtil.requestRepaint();
        dialogX = (GameScreen2.screenWidth - dialogWidth) / 2;
        dialogY = cameraY + 5;
        // Mode 1 puts the box near the bottom, 46+5 px above the camera or screen bottom and then
        // a further 46 px up; mode 3 centers it on a 220 view; other modes put it at the top.
        if (mode == 1) {
            // E.g. cameraY 0, screen 220, height 74: 220 - 46 - 5 - 74 gives 95, then 49 after the
            // extra 46.
            dialogY = Math.min(cameraY + 220, GameScreen2.screenHeight) - 46 - 5 - dialogHeight;
            dialogY -= 46;
        } else if (mode == 3) {
            dialogY = cameraY + 110 - dialogHeight / 2;
        }
        // Keeps the box below the portrait, which drawDialog draws just above dialogY.
        dialogY = Math.max(headerHeight + 5, dialogY);
    }

    /**
     * Draws the box, an animated icon at its lower right, the portrait, the lines from scrollPos
     * and the scroll arrows, all clipped to the camera area.
     */
    public static void drawDialog() {
        if (dialogId == -1) {
            return;
        }
        Graphics2 g;
        (g = PlatformUtil.getCanvas()).setClip(cameraX, cameraY, 176, 220);
        int textX = dialogX + 13;
        int textLineHeight = Graphics2.fontHeightAt(fontId);
        // The lines shown (at most visibleLines) are centered vertically with the dialog font's
        // height, the height they are stepped with.
        int shownHeight = Math.min(dialogLines.length, visibleLines) * textLineHeight;
        int textY = dialogY + (dialogHeight - shownHeight) / 2;
        if (boxIndex >= 0) {
            drawDialogBox(dialogX, dialogY, dialogWidth, dialogHeight, boxIndex, true);
            GameCanvas.drawAnimatedIcon(dialogX + dialogWidth - 2, textY + shownHeight, 24);
        }
        if (portraitIndex >= 0 && GameScreen2.images[17] != null) {
            Graphics2.drawStrip(GameScreen2.images[17], textX, dialogY - GameScreen2.getImageHeight(17), 2, 1, portraitIndex, 0);
        }
        g.setClip(cameraX, cameraY, 176, 220);
        int lineHeight = Graphics2.fontHeightAt(fontId);
        // Stops at visibleLines or at the last line, whichever comes first.
        for (int i = 0; i < visibleLines && scrollPos + i < dialogLines.length; i++) {
            Graphics2.drawText(fontId, dialogLines[scrollPos + i], textX, textY, 20);
            textY += lineHeight;
        }
        boolean canScrollUp = scrollPos > 0;
        // E.g. 20 lines and 17 visible: down stays possible until scrollPos reaches 3.
        boolean canScrollDown = dialogLines.length - visibleLines > scrollPos;
        g.setClip(cameraX, cameraY, 176, 220);
        GameScreen2.instance.drawScrollArrows(canScrollDown, canScrollUp, false, false, GameScreen2.screenWidth / 2, dialogY + dialogHeight);
    }

    // Draws a box from a frame split into a 3x3 grid of tiles
    public static void drawDialogBox(int x, int y, int w, int h, int boxIndex, boolean drawCorners) {
        Graphics2 frame = GameScreen2.images[boxIndex];
        if (frame == null)
            return;
        // Wide screens with image 10 loaded always draw corners.
        if (GameScreen2.images[10] != null && GameScreen2.screenWidth > 320) {
            drawCorners = true;
        }
        PlatformUtil.getCanvas().setClip(0, 0, GameScreen2.screenWidth, GameScreen2.screenHeight);
        int sw = frame.image.getWidth() / 3;
        int sh = frame.image.getHeight() / 3;
        // Without corners the box grows one tile each side, so the side columns sit outside the
        // asked-for area.
        if (!drawCorners) {
            x -= sw;
            w += sw * 2;
        }

        Graphics2.fillTiled(x + sw, y, w - sw * 2, h - sh, frame, sw * 1, sh * 1, sw, sh);
        Graphics2.fillTiled(x + sw, y, w - sw * 2, sh, frame, sw * 1, sh * 0, sw, sh);
        Graphics2.fillTiled(x + sw, y + h - sh, w - sw * 2, sh, frame, sw * 1, sh * 2, sw, sh);
        Graphics2.fillTiled(x, y + sh, sw, h - sh * 2, frame, sw * 0, sh * 1, sw, sh);
        Graphics2.fillTiled(x + w - sw, y + sh, sw, h - sh * 2, frame, sw * 2, sh * 1, sw, sh);

        if (drawCorners) {
            Graphics2.drawAligned(frame, sw * 2, sh * 0, sw, sh, x + w - sw, y, 0);
            Graphics2.drawAligned(frame, sw * 0, sh * 0, sw, sh, x, y, 0);
            Graphics2.drawAligned(frame, sw * 0, sh * 2, sw, sh, x, y + h - sh, 0);
            Graphics2.drawAligned(frame, sw * 2, sh * 2, sw, sh, x + w - sw, y + h - sh, 0);
        }
    }

    /**
     * Returns true while a dialog stays open, meaning the key was used; confirm keys close it and
     * scroll keys move by one line inside 0 to remaining.
     */
    public static boolean handleDialogKey(int keyCode) {
        if (dialogId == -1) {
            return false;
        }
        if (isConfirmKey(keyCode)) {
            dialogId = -1;
        }
        int remaining = dialogLines.length - visibleLines;
        if (dialogId != -1 && remaining > 0) {
            if (keyCode == 17 || keyCode == 3) {
                scrollPos = Math.max(0, scrollPos - 1);
            } else if (keyCode == 18 || keyCode == 9) {
                scrollPos = Math.min(remaining, scrollPos + 1);
            }
        }
        // All input is cleared so the same key does not also act in the game.
        GameScreen2.pendingKey = actionCode = keyMask = lastKey = 0;
        if (dialogId == -1) {
            return false;
        }
        return true;
    }

    public static boolean isConfirmKey(int keyCode) {
        if (keyCode == 16 || keyCode == 6) {
            return true;
        }
        return false;
    }

    /**
     * Enters screenState 7 on the main cheat page with every selection at row 0.
     */
    public static void resetCheatMenu() {
        screenState = 7;
        cheatMenu = 0;
        cheatPending = cheatOption = cheatScript = cheatLevel = cheatRoom = 0;
    }

    public final void drawCheatMenu() {
        Graphics2 g = PlatformUtil.getCanvas();
        int w = GameScreen2.screenWidth;
        int h = GameScreen2.screenHeight;
        g.setClip(0, 0, w, h);
        g.setColor(16777215);
        g.fillRect(0, 0, w, h);
        int x = w / 2;
        int y = cameraY + 10;
        // Rows step by font 0's height and the header gap by font 2's height plus 10; the selected
        // row uses font 1.
        int rowHeight = Graphics2.fontHeightAt(0);
        int headerGap = 10 + Graphics2.fontHeightAt(2);
        switch (cheatMenu) {
            case 0: // '\0'
                Graphics2.drawText(2, "*** CHEATING AREA ***", x, y, 17);
                y += headerGap;
                for (int i = 0; i < cheatOptions.length; i++) {
                    Graphics2.drawText(i == cheatOption ? 1 : 0, cheatOptions[i], x, y, 17);
                    y += rowHeight;
                }
                break;

            case 1: // '\001'
                Graphics2.drawText(2, "Cheating go to...", x, y, 17);
                y += headerGap;
                for (int i = 0; i < roomNames.length; i++) {
                    Graphics2.drawText(i == cheatRoom ? 1 : 0, roomNames[i], x, y, 17);
                    y += rowHeight;
                }
                break;

            case 2: // '\002'
                Graphics2.drawText(2, roomNames[cheatRoom], x, y, 17);
                y += headerGap;
                // One Level row per entry in the chosen room's row of tileFlags.
                for (int i = 0; i < tileFlags[cheatRoom].length; i++) {
                    Graphics2.drawText(i == cheatLevel ? 1 : 0, "Level " + i, x, y, 17);
                    y += rowHeight;
                }
                break;

            case 3: // '\003'
                Graphics2.drawText(2, "Start scriptId: ", x, y, 17);
                y += headerGap;
                if (primaryImage == null || primaryImage.sequences == null) {
                    Graphics2.drawText(0, "no scripts ", x, y, 17);
                    break;
                }
                for (int i = 0; i < primaryImage.sequences.length; i++) {
                    Graphics2.drawText(i == cheatScript ? 1 : 0, "Script " + i, x, y, 17);
                    y += rowHeight;
                }

                break;

            case 4: // '\004'
                Graphics2.drawText(2, "Statistics: ", x, y, 17);
                y += headerGap;
                Graphics2.drawText(0, "Room " + room + " Lv." + difficulty + " St." + stage + " Wave " + 0 + " Diff. " + GameCanvas.difficultyLevel, x, y, 17);
                y += headerGap;
                Graphics2.drawText(0, "Score Stage/Level/Game: " + statistics[0] + "/" + levelScores[0] + "/" + bestScores[0], x, y, 17);
                y += headerGap;
                Graphics2.drawText(0, "Score L1/L2/L3: " + bestScores[1] + "/" + bestScores[2] + "/" + bestScores[3], x, y, 17);
                y += headerGap;
                Graphics2.drawText(0, "Enemies killed W/L/G: " + killCounts[1] + "/" + statistics[1] + "/" + bestScores[1], x, y, 17);
                y += headerGap;
                Graphics2.drawText(0, "Destroyable destroyed: " + statistics[2], x, y, 17);
                y += headerGap;
                // E.g. statistics[4] 350 and statistics[3] 5 give 3 good and 2 bad.
                Graphics2.drawText(0, "PC rounds good/bad/total: " + statistics[4] / 100 + "/" + (statistics[3] - statistics[4] / 100) + "/" + statistics[3], x, y, 17);
                y += headerGap;
                Graphics2.drawText(0, "PC damage taken: " + statistics[6], x, y, 17);
                y += headerGap;
                Graphics2.drawText(0, "NPC rounds count: " + statistics[5], x, y, 17);
                break;

            case 5: // '\005'
                Graphics2.drawText(2, "Start scriptId: ", x, y, 17);
                y += headerGap;
                if (primaryImage == null || primaryImage.sequences == null) {
                    Graphics2.drawText(0, "no scripts ", x, y, 17);
                    break;
                }
                // Always lists 10 rows whatever the script count; handleCheatInput clamps the
                // choice on confirm.
                for (int i = 0; i < 10; i++) {
                    Graphics2.drawText(i == cheatScript ? 1 : 0, "Script " + i, x, y, 17);
                    y += rowHeight;
                }
                break;

            case 6: // '\006'
                for (int i = 0; i < 11; i++) {
                    Graphics2.drawText(i == cheatOption ? 1 : 0, "Play Sound " + i, x, y, 17);
                    y += rowHeight;
                }
                break;
        }
        Graphics2.drawLabels(31, 5);
    }

    /**
     * Returns a nonzero code for main-page options the caller must carry out, and 0 otherwise.
     */
    public final int handleCheatInput(int keyCode) {
        switch (cheatMenu) {
            case 0: // '\0'
                if (keyCode == 17 || keyCode == 3) {
                    if (--cheatOption < 0) {
                        cheatOption = cheatOptions.length - 1;
                    }
                } else if (keyCode == 18 || keyCode == 9) {
                    if (++cheatOption > cheatOptions.length - 1) {
                        cheatOption = 0;
                    }
                } else if (keyCode == 16 || keyCode == 6 || keyCode == 14) {
                    switch (cheatOption) {
                        case 0: // '\0'
                            cheatMenu = 1;
                            break;

                        case 2: // '\002'
                            return 81;

                        case 1: // '\001'
                            cheatMenu = 3;
                            break;

                        case 4: // '\004'
                            return 89;

                        case 3: // '\003'
                            return 17;

                        case 5: // '\005'
                            return 83;

                        case 6: // '\006'
                            return 82;

                        case 7: // '\007'
                            cheatMenu = 4;
                            break;

                        case 8: // '\b'
                            cheatMenu = 6;
                            break;
                    }
                } else if (keyCode == 15) {
                    screenState = 1;
                }
                break;

            case 1: // '\001'
                if (keyCode == 17 || keyCode == 3) {
                    if (--cheatRoom < 0) {
                        cheatRoom = roomNames.length - 1;
                    }
                } else if (keyCode == 18 || keyCode == 9) {
                    if (++cheatRoom > roomNames.length - 1) {
                        cheatRoom = 0;
                    }
                } else if (keyCode == 16 || keyCode == 6 || keyCode == 14) {
                    cheatMenu = 2;
                } else if (keyCode == 15) {
                    cheatMenu = 0;
                }
                break;

            case 2: // '\002'
                if (keyCode == 17 || keyCode == 3) {
                    if (--cheatLevel < 0) {
                        cheatLevel = tileFlags[cheatRoom].length - 1;
                    }
                } else if (keyCode == 18 || keyCode == 9) {
                    if (++cheatLevel > tileFlags[cheatRoom].length - 1) {
                        cheatLevel = 0;
                    }
                } else if (keyCode == 16 || keyCode == 6 || keyCode == 14) {
                    // The chosen room and level become the current ones, and a difficulty of -1
                    // becomes 0 before page 5.
                    room = cheatRoom;
                    stage = cheatLevel;
                    if (difficulty == -1) {
                        difficulty = 0;
                    }
                    cheatMenu = 5;
                } else if (keyCode == 15) {
                    cheatMenu = 1;
                }
                break;

            case 3: // '\003'
                // With no scripts, any confirm or back key leaves for the main page and the other
                // keys do nothing, which keeps the arrow keys below from reading a null script list.
                if (primaryImage == null || primaryImage.sequences == null) {
                    if (keyCode == 16 || keyCode == 6 || keyCode == 14 || keyCode == 15) {
                        cheatMenu = 0;
                    }
                    return 0;
                }
                if (keyCode == 17 || keyCode == 3) {
                    if (--cheatScript < 0) {
                        cheatScript = primaryImage.sequences.length - 1;
                    }
                } else if (keyCode == 18 || keyCode == 9) {
                    if (++cheatScript > primaryImage.sequences.length - 1) {
                        cheatScript = 0;
                    }
                } else if (keyCode == 16 || keyCode == 6 || keyCode == 14) {
                    GameScreen2.instance.startRound();
                    BattleScreen.instance.triggerScript(cheatScript);
                    // The round is started before the script is triggered, and statistics[7]
                    // records the script minus one.
                    statistics[7] = cheatScript - 1;
                    screenState = 1;
                } else if (keyCode == 15) {
                    cheatMenu = 0;
                }
                break;

            case 4: // '\004'
                if (keyCode == 15) {
                    cheatMenu = 0;
                }
                break;

            case 5: // '\005'
                // Only confirm and back leave when there are no scripts; arrow keys still move
                // within 0 to 9 without reading the list.
                if ((primaryImage == null || primaryImage.sequences == null)
                        && (keyCode == 16 || keyCode == 6 || keyCode == 14 || keyCode == 15)) {
                    cheatMenu = 0;
                    return 0;
                }
                if (keyCode == 17 || keyCode == 3) {
                    if (--cheatScript < 0) {
                        cheatScript = 9;
                    }
                } else if (keyCode == 18 || keyCode == 9) {
                    if (++cheatScript > 9) {
                        cheatScript = 0;
                    }
                } else if (keyCode == 16 || keyCode == 6 || keyCode == 14) {
                    GameScreen2.instance.startRound();
                    // E.g. with 4 scripts a choice of 7 becomes 3.
                    if (cheatScript > primaryImage.sequences.length - 1) {
                        cheatScript = primaryImage.sequences.length - 1;
                    }
                    BattleScreen.instance.triggerScript(cheatScript);
                    statistics[7] = cheatScript - 1;
                    screenState = 1;
                } else if (keyCode == 15) {
                    cheatMenu = 0;
                }
                break;

            case 6: // '\006'
                if (keyCode == 17 || keyCode == 3) {
                    if (--cheatOption < 0) {
                        cheatOption = 10;
                    }
                } else if (keyCode == 18 || keyCode == 9) {
                    if (++cheatOption > 10) {
                        cheatOption = 0;
                    }
                } else if (keyCode == 16 || keyCode == 6 || keyCode == 14) {
                    if (cheatOption >= 0 && cheatOption < 11) {
                        Graphics2.playSound(cheatOption);
                    }
                } else if (keyCode == 15) {
                    cheatMenu = 0;
                }
                break;
        }
        return 0;
    }
    /**
     * Modes 3 and 9 build the result summary and mode 11 the level summary; any mode becomes the
     * new screenState.
     */
    public final void buildInfoText(int mode) {
        switch (mode) {
            case 3: // '\003'
            case 9: // '\t'
                GameCanvas.wrappedLines = null;
                
                // Parts are joined with | separators before being wrapped to 166 px in font 5.
                String text = "";
                if (difficulty == -1) {
                    text = text + GameCanvas.texts[4] + "||";
                } else if (GameCanvas.resultMode != 0) {
                    text += (mode == 3 ? GameCanvas.texts[42] : GameCanvas.texts[41]) + "||";
                }
                
                text = text + GameCanvas.texts[43] + ": " + statistics[1] + "|";
                // Adding 1 avoids dividing by zero; e.g. 350 over 4 rounds gives 350 / 5, shown as
                // 70%.
                int acc = statistics[4] / (statistics[3] + 1);
                if (acc > 99) acc = 99;
                text = text + GameCanvas.texts[44] + ": " + acc + "%|";
                text = text + GameCanvas.texts[45] + ": " + statistics[6] + "||";
                
                // The bonus rewrites statistics[0] itself, so the text and the best-score check
                // below see the scaled value; e.g. bonus 1 turns 200 into 300 and bonus 2 into
                // 400.
                if (difficulty == 3) {
                    if (GameCanvas.scoreBonus == 1) {
                        statistics[0] = statistics[0] * 150 / 100;
                    } else if (GameCanvas.scoreBonus == 2) {
                        statistics[0] <<= 1;
                    }
                }
                
                text = text + GameCanvas.texts[0] + ": " + statistics[0];
                
                if (mode == 9) {
                    // Lists the text of each achievement whose bit i is set in statistics[8].
                    if (statistics[8] != 0) {
                        text = text + "||" + GameCanvas.texts[134] + ":";
                        for (int i = 0; i < GameCanvas.achievements.length; i++) {
                            if ((statistics[8] >> i & 1) == 1) {
                                text = text + "|" + GameCanvas.texts[GameCanvas.achievements[i][1]];
                            }
                        }
                    }
                } else {
                    text = text + "||" + GameCanvas.texts[1];
                }
                
                textLines = Graphics2.wrapText(text, 166, 5);
                
                // The best score is saved only for mode 3 at difficulty 3 when it beats the stored
                // one.
                if (mode == 3 && difficulty == 3 && statistics[0] > bestScores[4]) {
                    bestScores[4] = statistics[0];
                    GameCanvas.saveProgress();
                }
                break;

            case 11: // '\013'
                text = "";
                // At difficulty -1 the text stays empty.
                if (difficulty > -1) {
                    text += GameCanvas.texts[10 + difficulty] + " ";
                    text += GameCanvas.texts[8] + "||";
                    text += GameCanvas.texts[43] + ": " + levelScores[1] + "|";
                    text += GameCanvas.texts[0] + ": " + levelScores[0];
                }
                textLines = Graphics2.wrapText(text, 166, 5);
                break;
        }
        screenState = mode;
    }

    public void onEvent(int eventId) {
    }

    /**
     * Passes the reservedIds entries first, then each sub item's animStep from the battle's
     * primary image; the rest of the array stays 0.
     */
    public static void loadRoundSprites(int[] extraIds, BattleScreen battle) {
        int count = 0;
        int[] entries = new int[2 * Graphics2.templates.length];
        
        for (int i = 0; i < reservedIds.length; i++) {
            entries[count++] = reservedIds[i];
        }

        if (battle != null && battle.primaryImage != null && battle.primaryImage.subItems != null) {
            for (int i = 0; i < battle.primaryImage.subItems.length; i++) {
                entries[count++] = battle.primaryImage.subItems[i].animStep;
            }
        }

        GameScreen2.loadSprites(entries);
    }

    public final void onPointerPressed(int x, int y) {
        // Every state goes on to handlePointerInput, which confirms an open dialog under the press
        // and continues the summaries; in play the held keys are dropped first.
        switch (screenState) {
            case 1:
                keyMask = 0;
                break;
        }
        // While pointerBlocked is set, presses do nothing past the held-key clear.
        if (!GameScreen2.instance.pointerBlocked) {
            handlePointerInput(x, y);
        }
    }

    public static void clearInputState() {
        actionCode = 0;
        lastKey = 0;
        keyMask = 0;
    }

    // Maps a touch on BattleScreen's 3x3 board grid (60 px cells) to a key press
    public static void handlePointerInput(int x, int y) {
        switch (screenState) {
            case 1: // '\001'
                // While the player's state is 1, any touch presses key 6 and nothing else.
                if (player.state == 1) {
                    GameScreen2.instance.pressKey(6);
                    break;
                }
                
                if (dialogId != -1) {
                    // A touch inside the box, or up to 10 px below it, confirms; any other touch
                    // with a dialog open is dropped.
                    if (y > dialogY && y < dialogY + dialogHeight + 10) {
                        GameScreen2.instance.pressKey(6);
                    }
                    return;
                } else if (x >= BattleScreen.boardX && x <= BattleScreen.boardX + 60) {
                    if (y >= BattleScreen.boardY) {
                        if (y <= BattleScreen.boardY + 60) {
                            GameScreen2.instance.pressKey(2);
                        } else if (y > BattleScreen.boardY + 60 && y < BattleScreen.boardY + 120) {
                            GameScreen2.instance.pressKey(5);
                        } else if (y <= BattleScreen.boardY + 180) {
                            GameScreen2.instance.pressKey(8);
                        }
                    }
                } else if (x >= BattleScreen.boardX + 120 && x <= BattleScreen.boardX + 180) {
                    if (y >= BattleScreen.boardY) {
                        if (y <= BattleScreen.boardY + 60) {
                            GameScreen2.instance.pressKey(4);
                        } else if (y > BattleScreen.boardY + 60 && y < BattleScreen.boardY + 120) {
                            GameScreen2.instance.pressKey(7);
                        } else if (y <= BattleScreen.boardY + 180) {
                            GameScreen2.instance.pressKey(10);
                        }
                    }
                } else if (x >= BattleScreen.boardX + 60 && x <= BattleScreen.boardX + 120) {
                    if (y >= BattleScreen.boardY) {
                        if (y <= BattleScreen.boardY + 60) {
                            GameScreen2.instance.pressKey(3);
                        } else if (y > BattleScreen.boardY + 60 && y < BattleScreen.boardY + 120) {
                            GameScreen2.instance.pressKey(6);
                        } else if (y <= BattleScreen.boardY + 180) {
                            GameScreen2.instance.pressKey(9);
                        }
                    }
                }
                
                // Also runs after the grid, so y exactly at boardY + 180 presses a bottom-row key
                // and then key 1.
                if (y >= BattleScreen.boardY + 180) {
                    GameScreen2.instance.pressKey(1);
                }
                
                // Above the board, the 46x46 corner presses 12 and anything else 11.
                if (GameScreen2.instance.topBarActive && y < BattleScreen.boardY) {
                    if (x < 46 && y < 46) {
                        GameScreen2.instance.pressKey(12);
                    } else {
                        GameScreen2.instance.pressKey(11);
                    }
                }
                break;

            case 3: // '\003'
            case 4: // '\004'
            case 5: // '\005'
            case 8: // '\b'
            case 9: // '\t'
            case 10: // '\n'
            case 11: // '\013'
                // On summary and other listed states any touch presses key 6.
                GameScreen2.instance.pressKey(6);
                break;

            case 6: // '\006'
                if (dialogId != -1) {
                    if (y > dialogY && y < dialogY + dialogHeight + 10) {
                        GameScreen2.instance.pressKey(6);
                    }
                }
                break;
        }
    }
}
