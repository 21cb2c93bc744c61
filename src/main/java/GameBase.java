/**
 * Abstract base for a game screen that runs a fixed-rate loop and keeps most of its state in
 * static fields shared by every instance. updateFrame measures time, calls the subclass's advance,
 * plays any queued sound, requests a repaint and sleeps to fill a frame of about 71 ms; paint then
 * calls drawScene and render. Key presses become keyStateCode and a direction bit mask, while
 * codes 13, 14 and 15 can also pause or step gameMode. A modal text dialog uses openDialog,
 * drawDialog and handleDialogKey around the shared layout fields. loadImages, loadTileData and
 * resetCamera prepare map graphs, tile tables and the view offsets.
 */
public abstract class GameBase
{
    /**
     * Value -1 adds the texts[4] line to the mode 3 and 9 summaries; mode 11 shows its message
     * only when this is above -1.
     */
    static int lastResult;
    static int tileCol;
    private static int tileCount;
    static int tileRow;
    private static int layerCount;
    /**
     * Running sum of the clamped frame deltas; suspend saves it and resume restores it.
     */
    private static int accumulatedTime;
    static int menuTicks;
    static int menuSteps;
    private static int clampedDelta;
    private int savedAccumulator;
    private int lastTime;
    static int reservedCount;
    static int lastKeyCode;
    static int keyStateCode;
    /**
     * Bits of every direction key held down, added on press and removed on release through
     * keyToMask.
     */
    static int pressedKeyMask;
    /**
     * Once set, handleKeyPress and handleKeyRelease ignore every key.
     */
    static boolean pauseFlag = false;
    /**
     * A nonzero value makes updateFrame return true; key 15 in mode 3 sets it to 2.
     */
    static int resultCode;
    static boolean frozen;
    static int gameMode;
    /**
     * Value -1 means no sound is queued.
     */
    private static int pendingSoundId;
    /**
     * offsetX and offsetY place the 128x160 play area on the screen; dialog clipping and placement
     * use them.
     */
    static int offsetX;
    static int offsetY;
    protected Graphics2 pathGraphA;
    protected int scrollX;
    protected int scrollY;
    protected Graphics2 pathGraphB;
    protected int viewOffsetX;
    protected int viewOffsetY;
    private int startX;
    static Graphics2 playerActor;
    static Graphics2 playerSprite;
    Graphics2 cover;
    Graphics2 otherCover;
    public String[] dialogText;
    static boolean optionFlag = false;
    static boolean stateFlag;
    static int stateCounter = 0;
    /**
     * Each tile table is indexed [layer][column] and filled by loadTileData; updateScrollOffset
     * reads tileAttributes at [tileRow][tileCol].
     */
    static short[][] tileTypes;
    static short[][] tileSubtypes;
    static short[][] tileParams;
    static short[][] tileAttributes;
    static int combo = 1;
    /**
     * Slot 4 holds the best mode 3 score, which setGameMode raises and then saves.
     */
    static int[] unlockFlags = new int[20];
    static int[] unlockProgress = new int[4];
    static int[] resultStats;
    static int[] extraStats;
    /**
     * Text index of the open dialog, or -1 when no dialog is shown.
     */
    public static int activeDialog = -1;

    /**
     * Wrapped dialog text; drawDialog shows dialogVisibleRows lines starting at dialogScrollPos.
     */
    private static String[] dialogLines;
    private static int dialogScrollPos = 0;
    private static int dialogVisibleRows;
    private static int dialogLeft;
    private static int dialogTop;
    private static int dialogWidth;
    private static int dialogHeight;
    private static int textAreaWidth;
    private static int textLineOffset;
    private static int dialogFrameId;
    private static int dialogFontId;

    /**
     * These template ids are always put first in loadRoundSprites and are skipped by
     * releaseResources.
     */
    private static final int[] reservedIds = { 1, 12, 17 };

    /**
     * Called once per updateFrame, after the clamped delta has been added to accumulatedTime.
     */
    public abstract void advance();

    /**
     * Modes 3, 9 and 11 build dialogText before the mode is stored; every other mode only sets
     * gameMode.
     */
    public final void setGameMode(int mode) {
        int i;
        switch (mode) {
            case 3:
            case 9:
                {
                    GameCanvas.wrappedLines = null;
                    String text = "";
                    if (lastResult == -1) {
                        text += GameCanvas.texts[4] + "||";
                    }
                    text += GameCanvas.texts[43] + ": " + resultStats[1] + "|";
                    // The +1 keeps the divisor above zero; for example 50 / (9 + 1) gives 5, and
                    // any result above 99 is shown as 99.
                    i = resultStats[4] / (resultStats[3] + 1);
                    if (i > 99) {
                        i = 99;
                    }
                    text += GameCanvas.texts[44] + ": " + i + "%|";
                    text += GameCanvas.texts[45] + ": " + resultStats[6] + "||";
                    text += GameCanvas.texts[0] + ": " + resultStats[0];
                    // Mode 9 leaves out the texts[1] line.
                    if (mode != 9) {
                        text += "||" + GameCanvas.texts[1];
                    }
                    // The wrap width of 122 matches the dialog width openDialog uses.
                    dialogText = Graphics2.wrapText(text, 122, 4);
                    // Only mode 3 records a new best score, and it saves only when the old one is
                    // beaten.
                    if (mode == 3 && resultStats[0] > unlockFlags[4]) {
                        unlockFlags[4] = resultStats[0];
                        GameCanvas.saveProgress();
                    }
                }
                break;
            case 11:
                {
                    String text = "";
                    if (lastResult > -1) {
                        text += GameCanvas.texts[10 + lastResult] + " ";
                        text += GameCanvas.texts[8] + "||";
                        text += GameCanvas.texts[43] + ": " + unlockProgress[1] + "|";
                        text += GameCanvas.texts[0] + ": " + unlockProgress[0];
                    }
                    dialogText = Graphics2.wrapText(text, 122, 4);
                }
                break;
            default:
                break;
        }
        gameMode = mode;
    }

    /**
     * Builds the list of sprite templates to load: the reserved ids, then the animStep of each
     * sub-item of pathGraphA; the array holds up to twice the template count.
     */
    public static void loadRoundSprites(int[] entries, GameBase screen) {
        int count = 0;
        // Unused entries stay 0, so index 0 is always part of the list handed to loadSprites.
        int[] allIndexes = new int[2 * Graphics2.templates.length];
        for (int i = 0; i < reservedIds.length; i++) {
            allIndexes[count++] = reservedIds[i];
        }
        if (screen != null && screen.pathGraphA != null && screen.pathGraphA.subItems != null) {
            for (int i = 0; i < screen.pathGraphA.subItems.length; i++) {
                allIndexes[count++] = screen.pathGraphA.subItems[i].animStep;
            }
        }
        GameScreen2.loadSprites(allIndexes);
    }

    /**
     * Codes 13, 14 and 15 are first checked against gameMode; anything that does not return is
     * then mapped to keyStateCode and the held mask.
     */
    public final void handleKeyPress(int keyCode) {
        if (pauseFlag) return;
        lastKeyCode = keyCode;
        // In mode 4, code 15 returns to mode 3 and waits 200 ms before returning; in mode 3 it
        // sets resultCode and goes on to the mapping.
        if (keyCode == 15) {
            switch (gameMode) {
                case 4:
                    setGameMode(3);
                    PlatformUtil.sleepMillis(200);
                    return;
                case 3:
                    resultCode = 2;
                    break;
            }
        } else if (keyCode == 14) {
            switch (gameMode) {
                case 2: case 5: case 6: case 7: case 8: case 9: case 10: case 11:
                    return;
                case 4:
                    continueRound();
                    return;
                case 3:
                    GameScreen2.instance.startRound();
                    return;
                default:
                    if (isDialogClosed()) {
                        frozen = true;
                        pauseFlag = true;
                        keyStateCode = 0;
                        pressedKeyMask = 0;
                        return;
                    }
                    return;
            }
        } else if (keyCode == 13) {
            // Code 13 pauses only outside the listed modes and only with no dialog open; otherwise
            // it falls through to the mapping.
            switch (gameMode) {
                case 2: case 5: case 6: case 7: case 8: case 9: case 10: case 11:
                    break;
                default:
                    if (isDialogClosed()) {
                        frozen = true;
                        pauseFlag = true;
                        keyStateCode = 0;
                        pressedKeyMask = 0;
                        return;
                    }
                    break;
            }
        }
        int key;
        // Each code pair gives one action value; for example 17 or 3 gives 4, and unknown codes
        // give 0.
        switch (keyCode) {
            case 17: case 3: key = 4; break;
            case 19: case 5: key = 2; break;
            case 16: case 6: key = 1; break;
            case 20: case 7: key = 3; break;
            case 18: case 9: key = 5; break;
            case 2: key = 6; break;
            case 4: case 8: case 10: key = 7; break;
            case 1: key = 10; break;
            default: key = 0; break;
        }
        keyStateCode = key;
        int mask = keyToMask(keyCode);
        // ORing lets several held keys add up, so releasing one leaves the others set.
        pressedKeyMask |= mask;
    }

    protected boolean isDialogClosed() {
        return activeDialog == -1;
    }

    /**
     * Clears only the bits of the released code; releasing code 2 clears both 16 and 4.
     */
    public final void handleKeyRelease(int keyCode) {
        if (pauseFlag) return;
        int mask = keyToMask(keyCode);
        pressedKeyMask &= ~mask;
    }

    // 按键码到方向位掩码的映射
    private static int keyToMask(int keyCode) {
        // Single directions use one bit each (2, 4, 8, 16, 32); codes 2, 4, 8 and 10 join two, for
        // example 20 = 16 + 4 and 40 = 32 + 8.
        switch (keyCode) {
            case 17: case 3: return 16;
            case 19: case 5: return 4;
            case 16: case 6: return 2;
            case 20: case 7: return 8;
            case 18: case 9: return 32;
            case 2: return 20;
            case 4: return 24;
            case 8: return 36;
            case 10: return 40;
            default: return 0;
        }
    }

    /**
     * Freezes the loop and saves the accumulated time so resume can continue from the
     * same value.
     */
    protected final void suspend() {
        frozen = true;
        keyStateCode = 0;
        lastKeyCode = 0;
        pressedKeyMask = 0;
        savedAccumulator = accumulatedTime;
    }

    /**
     * lastTime is reset before unfreezing, so the time spent frozen never becomes a frame delta.
     */
    protected final void resume() {
        keyStateCode = 0;
        lastKeyCode = 0;
        pressedKeyMask = 0;
        accumulatedTime = savedAccumulator;
        lastTime = (int) PlatformUtil.currentTimeMillis();
        frozen = false;
    }

    public final boolean updateFrame() {
        // Start of the frame, used to work out the sleep that pads the frame to 71 ms.
        int start = (int) PlatformUtil.currentTimeMillis();
        int now = (int) PlatformUtil.currentTimeMillis();
        int delta = now - lastTime;
        lastTime = now;
        // A stall adds at most 125 ms and a clock going backwards adds 0; for example a 300 ms gap
        // counts as 125.
        clampedDelta = Graphics2.clamp(delta, 0, 125);
        accumulatedTime += clampedDelta;
        advance();
        // Menu counters run only in mode 1 while no dialog is open.
        if (activeDialog == -1 && gameMode == 1) {
            menuTicks++;
            menuSteps++;
        }
        // Frozen frames skip the sound, the repaint and the sleep.
        if (!frozen) {
            // A pending sound plays once and is then cleared; requestRoundMusic queues sound 1 again.
            if (pendingSoundId != -1) {
                Graphics2.playSound(pendingSoundId);
                pendingSoundId = -1;
            }
            PlatformUtil.requestRepaint();
            // 每帧约 71ms，不足部分休眠补齐
            int elapsed = (int) PlatformUtil.currentTimeMillis() - start;
            int remaining = 71 - elapsed;
            if (remaining > 0) {
                // For example 30 ms of work leaves a 41 ms sleep; an overrun only yields through
                // sleepMillis(0).
                int sleep = Math.min(71, remaining);
                PlatformUtil.sleepMillis(sleep);
            } else {
                PlatformUtil.sleepMillis(0);
            }
        }
        // Reports true once resultCode has been set.
        return resultCode != 0;
    }

    public final void paint() {
        // drawScene may set frozen, so it is checked again before render to skip drawing that
        // frame.
        if (frozen) return;
        drawScene();
        if (!frozen) {
            render();
        }
    }

    protected void drawScene() {}
    /**
     * The dialog is drawn after the background, and the hint goes on top of both.
     */
    protected void render() {
        drawBackground();
        drawDialog();
        drawMenuHint();
    }
    protected void drawBackground() {}
    protected void drawOverlay() {}
    protected final void drawMenuHint() {
        // Resets the clip to the full screen because drawDialog leaves it narrowed to the play
        // area.
        PlatformUtil.getCanvas().setClip(0, 0, GameScreen2.screenWidth, GameScreen2.screenHeight);
        drawOverlay();
        // With a dialog open only the neutral labels are drawn; otherwise mode 1 shows a caption
        // and modes 3 and 4 show labels 9 and 10.
        if (activeDialog != -1) {
            Graphics2.drawLabels(-1, -1);
            return;
        }
        switch (gameMode) {
            case 1:
                Graphics2.drawCaption(GameScreen2.images[1], null);
                return;
            case 3:
            case 4:
                Graphics2.drawLabels(9, 10);
                break;
            default:
                break;
        }
    }

    /**
     * Clears resultCode so updateFrame reports false again, restarts the timing from now and
     * closes any dialog.
     */
    public void resetGameState() {
        resultCode = 0;
        lastTime = (int) PlatformUtil.currentTimeMillis();
        savedAccumulator = 0;
        accumulatedTime = 0;
        menuTicks = 0;
        menuSteps = 0;
        activeDialog = -1;
    }

    public final void releaseResources() {
        for (int i = 0; i < Graphics2.templates.length; i++) {
            boolean reserved = false;
            for (int j = 0; j < reservedIds.length; j++) {
                if (i == reservedIds[j]) {
                    reserved = true;
                    break;
                }
            }
            if (!reserved) Graphics2.releaseFrameRefs(i);
        }
        playerSprite = null;
        // Clears every slot except the ids in reservedIds, so the menu images survive a level
        // unload.
        playerSprite = null;
        Graphics2.clearTiles();
        pathGraphA = null;
        pathGraphB = null;
        // Runs last, after the tiles and both graph references have been dropped.
        Graphics2.releaseUnused();
    }

    /**
     * The sound plays on the next updateFrame that is not frozen.
     */
    protected static void requestRoundMusic() {
        pendingSoundId = 1;
    }
    protected void continueRound() {}
    /**
     * An id of -1 leaves that graph null and skips its setupGrid.
     */
    final void loadImages(String filename, int primaryId, int secondaryId) {
        pathGraphA = null;
        pathGraphB = null;
        Graphics2.clearTiles();
        if (primaryId != -1 && this.pathGraphA == null) {
            pathGraphA = Graphics2.loadMap(filename, primaryId);
        }
        if (secondaryId != -1 && this.pathGraphB == null) {
            pathGraphB = Graphics2.loadMap(filename, secondaryId);
        }
        // setupGrid runs only after flushTiles, so the loaded graphs are measured when their size
        // is applied.
        Graphics2.flushTiles();
        if (primaryId != -1) {
            // The grid size matches the 128x160 play area used for clipping and dialog placement.
            pathGraphA.setupGrid(128, 160, 1, 1);
        }
        if (secondaryId != -1) {
            pathGraphB.setupGrid(128, 160, 1, 1);
        }
        // Runs after loading, so the camera uses the newly loaded pathGraphB.
        resetCamera();
    }

    /**
     * Puts viewOffsetX back to startX and, when the tile under the player has a nonzero attribute,
     * nudges cover by 10, 12 or 14 for tickIndex mod 3 equal to 0, 1 or 2; for example tick 5
     * gives 14, or -14 when playerSprite.dir is not 0.
     */
    final void updateScrollOffset(int tickIndex) {
        if (playerSprite == null) return;
        // A negative tick puts cover back to no offset.
        if (tickIndex < 0) {
            viewOffsetX = startX;
            if (cover != null) cover.offsetX = 0;
        } else if (tickIndex % 3 == 0) {
            viewOffsetX = startX;
            if (cover != null && tileAttributes[tileRow][tileCol] != 0) {
                cover.offsetX = (short) ((playerSprite.dir == 0) ? 10 : -10);
            }
        } else if (tickIndex % 3 == 2) {
            viewOffsetX = startX;
            if (cover != null && tileAttributes[tileRow][tileCol] != 0) {
                cover.offsetX = (short) ((playerSprite.dir == 0) ? 14 : -14);
            }
        } else {
            viewOffsetX = startX;
            if (cover != null && tileAttributes[tileRow][tileCol] != 0) {
                cover.offsetX = (short) ((playerSprite.dir == 0) ? 12 : -12);
            }
        }
        scrollX = viewOffsetX;
    }

    final void resetCamera() {
        // Without pathGraphB every offset stays 0.
        viewOffsetX = 0;
        viewOffsetY = 0;
        offsetX = 0;
        offsetY = 0;
        if (pathGraphB != null) {
            // Centres the camera on the larger graph. offsetX and offsetY then place the 128x160
            // play area inside the screen, for example width 176 gives viewOffsetX 24 when the
            // screen is 128.
            viewOffsetX = (pathGraphB.cursor - GameScreen2.screenWidth) / 2;
            viewOffsetY = (pathGraphB.posX - GameScreen2.screenHeight) / 2;
            offsetX = -viewOffsetX + ((pathGraphB.cursor - 128) / 2);
            offsetY = -viewOffsetY + ((pathGraphB.posX - 160) / 2);
        }
        // startX is where updateScrollOffset sends viewOffsetX back to.
        startX = viewOffsetX;
        scrollX = viewOffsetX;
        scrollY = viewOffsetY;
        if (cover != null) {
            cover.offsetX = 0;
            cover.offsetY = 0;
        }
    }

    /**
     * Hit-tests the sprite against a screen-sized rectangle starting at x 0 and y offsetY.
     */
    protected static boolean isOnScreen(Graphics2 sprite, int x, int y) {
        return sprite.hitTest(x, y, 0, offsetY, GameScreen2.screenWidth, GameScreen2.screenHeight);
    }

    /**
     * Stream layout: a skipped S16, the layer count, then for each layer a skipped S16 and a tile
     * count, and for each tile a type byte, a subtype byte and an S16 count of tagged values.
     */
    public static void loadTileData(Graphics2 tileData) {
        tileData.readS16();
        tileTypes = new short[layerCount = tileData.readS16()][];
        tileSubtypes = new short[layerCount][];
        tileParams = new short[layerCount][];
        tileAttributes = new short[layerCount][];
        int layer = 0;
        while (layer < layerCount) {
            tileData.readS16();
            tileCount = tileData.readS16();
            tileTypes[layer] = new short[tileCount];
            tileSubtypes[layer] = new short[tileCount];
            tileParams[layer] = new short[tileCount];
            tileAttributes[layer] = new short[tileCount];
            int col = 0;
            while (col < tileCount) {
                tileTypes[layer][col] = (short) tileData.readByte();
                tileSubtypes[layer][col] = (short) tileData.readByte();
                // Defaults of 3 and 12 stay unless tag 0 or tag 1 replaces them.
                tileParams[layer][col] = 3;
                tileAttributes[layer][col] = 12;
                // 每个格子后面跟若干个 (标签, 值) 属性对
                int meta = tileData.readS16();
                // Runs meta times; a count of 0 or less reads no pairs.
                while (--meta >= 0) {
                    byte tag = tileData.readByte();
                    if (tag != 0) {
                        if (tag == 1) {
                            tileAttributes[layer][col] = (short) tileData.readByte();
                        }
                    } else {
                        tileParams[layer][col] = (short) tileData.readByte();
                    }
                }
                col++;
            }
            layer++;
        }
    }

    /**
     * Does nothing when the text is null; otherwise it wraps the text to 108 px, sizes the box and
     * places it by anchor.
     */
    public static void openDialog(int dialogId, int anchor, int bgId, int font, int frameId) {
        if (GameCanvas.texts[dialogId] == null) return;
        activeDialog = dialogId;
        dialogFontId = font;
        dialogFrameId = frameId;
        dialogWidth = 122;
        textAreaWidth = dialogWidth - 14;
        textLineOffset = 0;
        dialogLines = Graphics2.wrapText(GameCanvas.texts[dialogId], textAreaWidth, font);
        int lineHeight = Graphics2.fontHeightAt(font);
        // At least four rows plus one spare; for example 3 lines at 12 px give max(4, 4) * 12 + 6
        // = 54.
        int requiredHeight = Math.max(4, dialogLines.length + 1) * lineHeight + 6;

        int bgSafeTop = GameScreen2.images[17] == null ? 0 : GameScreen2.getImageHeight(17);
        // The height is capped so that the box plus image 17 above it fit within 120 px.
        int maxHeight = 120 - bgSafeTop;
        dialogHeight = Math.min(requiredHeight, maxHeight);
        dialogVisibleRows = dialogHeight / lineHeight;
        dialogScrollPos = 0;

        PlatformUtil.incrementFrame();
        dialogLeft = (GameScreen2.screenWidth - dialogWidth) / 2;
        dialogTop = offsetY + 3;
        // Anchor 1 sits above the bottom of the play area (or the screen, if higher) with a 15 px
        // margin; anchor 3 centres on offsetY + 80, so a 54 px box with offsetY 0 gets top 53;
        // other anchors sit 3 px below the top.
        if (anchor == 1) {
            dialogTop = Math.min(offsetY + 160, GameScreen2.screenHeight) - 12 - 3 - dialogHeight;
        } else if (anchor == 3) {
            dialogTop = offsetY + 80 - dialogHeight / 2;
        }
        // Keeps the box at least 3 px below image 17's height, leaving room for the strip drawn
        // above it.
        dialogTop = Math.max(bgSafeTop + 3, dialogTop);
    }

    public static void drawDialog() {
        if (activeDialog == -1) return;
        Graphics2 g = PlatformUtil.getCanvas();
        g.setClip(offsetX, offsetY, 128, 160);
        // Text starts 7 px inside the box's left edge.
        int textX = dialogLeft + 5 + 2;
        int shownHeight = Math.min(dialogLines.length, dialogVisibleRows) * Graphics2.fontHeightAt(dialogFontId);
        int textY = dialogTop + (dialogHeight - shownHeight) / 2;

        if (dialogFrameId >= 0) {
            drawFrame(dialogLeft, dialogTop, dialogWidth, dialogHeight, dialogFrameId, true);
            // The lines shown (at most dialogVisibleRows) are centred vertically using the line
            // height of dialogFontId, which they are drawn with.
            GameCanvas.drawAnimatedIcon(dialogLeft + dialogWidth - 2, textY + shownHeight, 24);
        }
        if (GameScreen2.images[17] != null) {
            Graphics2.drawStrip(GameScreen2.images[17], textX, dialogTop - GameScreen2.getImageHeight(17), 2, 1, 0, 0);
        }

        g.setClip(offsetX, offsetY, 128, 160);
        int scrollEnd = dialogVisibleRows;
        int lineHeight = Graphics2.fontHeightAt(dialogFontId);
        int drawY = textY;
        // Stops at the visible row count or at the end of the text, whichever comes first.
        for (int i = 0; i < scrollEnd && dialogScrollPos + i < dialogLines.length; i++) {
            Graphics2.drawText(dialogFontId, dialogLines[dialogScrollPos + i], textX, drawY, 20);
            drawY += lineHeight;
        }
        // The up arrow shows once the text has scrolled, and the down arrow while lines remain
        // below the visible rows.
        boolean upArrow = dialogScrollPos > 0;
        boolean downArrow = dialogLines.length - dialogVisibleRows > dialogScrollPos;
        g.setClip(offsetX, offsetY, 128, 160);
        PlatformMIDlet.screen.drawScrollArrows(downArrow, upArrow, false, false, GameScreen2.screenWidth / 2, dialogTop + dialogHeight);
    }

    /**
     * Splits the image into a 3x3 grid of cells, tiles the middle cell and the four edges, then
     * draws the corners when asked; for example a 24x24 image gives 8x8 cells.
     */
    public static void drawFrame(int x, int y, int w, int h, int gfxId, boolean drawCorners) {
        Graphics2 img = GameScreen2.images[gfxId];
        if (img == null) return;
        PlatformUtil.getCanvas().setClip(0, 0, GameScreen2.screenWidth, GameScreen2.screenHeight);
        int cornerW = img.image.getWidth() / 3;
        int cornerH = img.image.getHeight() / 3;
        // Without corners the box is widened by one cell on each side.
        if (!drawCorners) {
            x -= cornerW;
            w += cornerW * 2;
        }
        Graphics2.fillTiled(x + cornerW, y, w - cornerW * 2, h - cornerH, img, cornerW * 1, cornerH * 1, cornerW, cornerH);
        Graphics2.fillTiled(x + cornerW, y, w - cornerW * 2, cornerH, img, cornerW * 1, cornerH * 0, cornerW, cornerH);
        Graphics2.fillTiled(x + cornerW, y + h - cornerH, w - cornerW * 2, cornerH, img, cornerW * 1, cornerH * 2, cornerW, cornerH);
        Graphics2.fillTiled(x, y + cornerH, cornerW, h - cornerH * 2, img, cornerW * 0, cornerH * 1, cornerW, cornerH);
        Graphics2.fillTiled(x + w - cornerW, y + cornerH, cornerW, h - cornerH * 2, img, cornerW * 2, cornerH * 1, cornerW, cornerH);
        if (drawCorners) {
            Graphics2.drawAligned(img, cornerW * 2, cornerH * 0, cornerW, cornerH, x + w - cornerW, y, 0);
            Graphics2.drawAligned(img, cornerW * 0, cornerH * 0, cornerW, cornerH, x, y, 0);
            Graphics2.drawAligned(img, cornerW * 0, cornerH * 2, cornerW, cornerH, x, y + h - cornerH, 0);
            Graphics2.drawAligned(img, cornerW * 2, cornerH * 2, cornerW, cornerH, x + w - cornerW, y + h - cornerH, 0);
        }
    }

    /**
     * Codes 16 and 6 confirm; they map to the same direction bit in keyToMask.
     */
    public static boolean isConfirmKey(int keyCode) {
        return keyCode == 16 || keyCode == 6;
    }

    /**
     * Returns false at once when no dialog is open, so the caller handles the key; otherwise the
     * key is consumed.
     */
    public static boolean handleDialogKey(int keyCode) {
        if (activeDialog == -1) return false;
        if (isConfirmKey(keyCode)) {
            activeDialog = -1;
        }
        // Scrolling stays within 0 and scrollMax, and only happens when there are more lines than
        // visible rows.
        int scrollMax = dialogLines.length - dialogVisibleRows;
        if (activeDialog != -1 && scrollMax > 0) {
            if (keyCode == 3 || keyCode == 17) {
                dialogScrollPos = Math.max(0, dialogScrollPos - 1);
            } else if (keyCode == 9 || keyCode == 18) {
                dialogScrollPos = Math.min(scrollMax, dialogScrollPos + 1);
            }
        }
        // All key state is cleared so the dialog key does not reach the game, even when it closed
        // the dialog.
        keyStateCode = 0;
        pressedKeyMask = 0;
        GameScreen2.pendingKey = 0;
        lastKeyCode = 0;
        return activeDialog != -1;
    }
}
