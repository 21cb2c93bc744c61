/**
 * Runs a menu-driven game screen as a tick-driven state machine. State 0 checks for a saved
 * settings record, state 1 runs a numbered load sequence one step per tick, state 2 runs menus and
 * state 3 runs gameplay through the shared GameScreen instance. The separate mode field picks what
 * paintFrame draws and how pressKey routes keys. Menu keys wait in the static pendingKey until the
 * next state-2 tick, while gameplay receives them at once. Menus are Graphics2 items built by the
 * static factories and switched with setCurrent, and onHide and onResume hand work to the tick
 * loop through the hidden and resumed fields.
 */
public abstract class GameScreen2 extends BaseScreen
{
    /**
     * Set by onHide. While it is true, ticks in states 2 and 3 do nothing until resumed is also
     * set.
     */
    public boolean hidden;
    /**
     * Set by onResume and cleared by the tick that consumes it, so each resume is acted on once.
     */
    public boolean resumed;
    
    /**
     * The constructor publishes this screen as the static instance, and it sizes the image table at
     * 26 slots.
     */
    public GameScreen2() {
        this.hidden = false;
        this.resumed = false;
        // The static instance is what createFrame, a static method, installs as listener on new
        // frames.
        GameScreen2.instance = this;
        GameScreen2.images = new Graphics2[26];
        // Parallel to images and indexed the same way. The loader writes each slot's flag, which
        // step 3 reads as the number of slots an entry spans.
        GameScreen2.imageFlags = new byte[26];
    }
    
    public void onHide() {
        this.hidden = true;
        // The canvas's first showNotify came before any hide; only a later one resumes.
        this.resumed = false;
        Graphics2.stopAllSounds();
        if (GameScreen2.gameState != null) {
            // gameState is null in plain menus, so only a running or paused game is suspended.
            GameScreen2.gameState.suspend();
        }
    }
    
    public void onResume() {
        this.resumed = true;
        // Drops any key buffered while hidden. The real resume work happens on the next tick in
        // state 2 or 3.
        GameScreen2.pendingKey = 0;
    }
    
    public void pressKey(final int keyCode) {
        // Key 13 is handled before the loading check. In splash (mode 1) or mode 0 it quits, and
        // in menus its meaning depends on which item is current.
        if (keyCode == 13) {
            if (GameScreen2.mode == 1 || GameScreen2.mode == 0) {
                Graphics2.shutdown();
                return;
            }
            if (this.current != null) {
                // The sound question (createSoundQuestion) carries 0x2000, so key 13 on it exits.
                if ((this.current.flags & 0x2000) != 0x0) {
                    Graphics2.shutdown();
                    return;
                }
                if (this.current == this.root) {
                    // The yes command is built once and reused by every later quit panel.
                    if (GameCanvas.quitYesCommand == null) {
                        GameCanvas.quitYesCommand = new Graphics2(0, 9, (byte)0);
                    }
                    // The panel's back link returns to the current item, the root, so declining
                    // the quit lands back on the main menu.
                    this.setCurrent(this.createLinkedItem(GameCanvas.quitYesCommand, this.current, GameScreen2.strings[35]));
                    return;
                }
                if (this.current == this.pauseMenu) {
                    this.goBack();
                    return;
                }
            }
        }
        // Keys pressed while a step is loading are discarded rather than queued.
        if (GameScreen2.loading) {
            GameScreen2.pendingKey = 0;
            return;
        }
        // Gameplay takes keys directly. This includes key 13 when current is null or is an item
        // the checks above did not match.
        if (GameScreen2.mode == 3) {
            GameScreen2.gameState.onKeyPressed(keyCode);
            return;
        }
        if (GameScreen.halted) {
            return;
        }
        // Only one key is buffered, so a second press before the next tick replaces the first.
        // With two presses inside one 71 ms frame, only the later one reaches handleKey.
        GameScreen2.pendingKey = keyCode;
    }
    
    public void releaseKey(final int keyCode) {
        if (GameScreen2.loading) {
            return;
        }
        // Releases matter only to gameplay, and menus ignore them.
        if (GameScreen2.mode == 3) {
            GameScreen2.gameState.onKeyReleased(keyCode);
        }
    }
    
    /**
     * Called repeatedly. Each call does one unit of work for the current state, so loading spreads
     * across many ticks and the screen can repaint between steps.
     */
    public void onTick() {
        Graphics2.collectGarbage();
        switch (GameScreen2.state) {
            case 0: {
                GameScreen2.loading = true;
                // A null record means first launch. Steps 0, 9 and 10 branch on the resulting
                // flag.
                if (PlatformUtil.readRecord(0) == null) {
                    GameScreen2.settingsMissing = true;
                }
                else {
                    GameScreen2.settingsMissing = false;
                }
                GameScreen2.state = 1;
                // Mode 1 makes paintFrame draw the splash and record the screen size during
                // loading.
                GameScreen2.mode = 1;
                GameScreen2.loading = false;
                return;
            }
            case 1: {
                // Loading runs one step per tick
                GameScreen2.loading = true;
                // Cases appear out of order but run in numeric order, because advanceStep adds one
                // per tick: 0 restore, 1 languages, 3 images, 4 sprites, 5 fonts, 6 strings, 8
                // root, 9 first screen, 10 save, 11 extra image, 12 finish. Steps 2 and 7 have no
                // case and only advance.
                switch (GameScreen2.step) {
                    case 3: {
                        // If advanceStep returns false, the tick ends with no loading done. The
                        // version here always returns true after adding one.
                        if (!this.advanceStep()) {
                            return;
                        }
                        final Graphics2 dis = Graphics2.openResource("/l");
                        // The first byte is read unsigned, so the entry count runs from 0 to 255.
                        final int itemCount = dis.readByte() & 0xFF;
                        int i = 0;
                        while (i < itemCount) {
                            Graphics2.loadImage(dis, GameScreen2.images, GameScreen2.imageFlags, i, -1);
                            int j = GameScreen2.imageFlags[i];
                            // An entry whose flag is j covers j slots, and i moves past them, by
                            // at least one. For example, flag 3 at slot 4 moves i to 7 and makes
                            // two more loadImage calls with index 0.
                            i += Math.max(1, j);
                            for (; j > 1; --j) {
                                Graphics2.loadImage(dis, GameScreen2.images, GameScreen2.imageFlags, 0, -1);
                            }
                        }
                        // Sounds and then level data follow the images in the same stream, so this
                        // order must match the file layout.
                        Graphics2.loadSounds(dis);
                        this.loadLevelData(dis);
                        if (dis != null) {
                            dis.closeInput();
                        }
                        // Step is set directly and the tick returns, so the advanceStep at the end
                        // of case 1 is skipped for this step.
                        GameScreen2.step = 4;
                        PlatformUtil.flush();
                        return;
                    }
                    case 5: {
                        loadFontsIfMissing();
                        break;
                    }
                    case 11: {
                        if (!this.advanceStep()) {
                            return;
                        }
                        if (GameScreen2.images != null && GameScreen2.images[2] == null) {
                            GameScreen2.images[2] = PlatformUtil.loadImage("/st");
                        }
                        // Set outright, as in step 3, whether or not advanceStep added one.
                        GameScreen2.step = 12;
                        PlatformUtil.flush();
                        return;
                    }
                    case 4: {
                        final Graphics2 spr = Graphics2.openResource("/spr");
                        // The sprite file is optional. GameState.loadAll runs either way.
                        if (spr != null) {
                            // Sprite header: frame-image count, frame info, then template count,
                            // each read in this order.
                            Graphics2.allocFrameImages(spr.readS16());
                            Graphics2.loadFrameInfo(spr);
                            Graphics2.allocTemplates(spr.readS16());
                            if (spr != null) {
                                spr.closeInput();
                            }
                        }
                        GameState.loadAll();
                        break;
                    }
                    case 1: {
                        final Graphics2 dis = Graphics2.openResource("/lang");
                        // Without /lang, langCodes stays null, and loadLanguage then falls back to
                        // the plain /l18n resource.
                        if (dis == null) {
                            GameScreen2.langCount = 0;
                            GameScreen2.langCodes = null;
                            this.demo = false;
                            break;
                        }
                        GameScreen2.langCodes = Graphics2.readStrings(dis);
                        GameScreen2.langCount = 0;
                        // Codes whose /l18n__ file opens are packed to the front. For {en, de, fr}
                        // with no de file, slot 1 becomes fr and langCount is 2. Only the first
                        // langCount slots are meaningful, because slot 2 still holds fr.
                        for (int i = 0; i < GameScreen2.langCodes.length; ++i) {
                            // The file is opened only to test that it exists and is closed at
                            // once.
                            final Graphics2 langFile = Graphics2.openResource("/l18n__".concat(GameScreen2.langCodes[i]));
                            if (langFile == null) {
                                GameScreen2.langCodes[i] = null;
                            }
                            else {
                                GameScreen2.langCodes[GameScreen2.langCount] = GameScreen2.langCodes[i];
                                langFile.closeInput();
                                ++GameScreen2.langCount;
                            }
                        }
                        GameScreen2.demoNames = new String[GameScreen2.langCount];
                        GameScreen2.demoMessages = new String[GameScreen2.langCount];
                        // Reads key and value pairs for as long as the stream's visible field
                        // stays false.
                        while (!dis.visible) {
                            final String key = dis.readUTF();
                            final int keylen = key.length();
                            // The demo key carries no value. It turns demo on unless a non-empty
                            // Demo app property says otherwise.
                            if ("demo".equals(key)) {
                                GameScreen2.demoOn = true;
                                final String demoProperty = PlatformUtil.getAppProperty("Demo");
                                if (demoProperty != null && demoProperty.length() > 0) {
                                    GameScreen2.demoOn = demoProperty.equals("ON");
                                }
                                continue;
                            }
                            final String data = dis.readUTF();
                            // A key must be demoMsg__ plus exactly two characters, which are
                            // matched against each code. For example, demoMsg__fr (length 11) is
                            // checked at offset 9 and stored at fr's language index.
                            if (key.startsWith("demoMsg__") && keylen == "demoMsg__".length() + 2) {
                                for (int i = 0; i < GameScreen2.langCount; ++i) {
                                    if (key.startsWith(GameScreen2.langCodes[i], keylen - 2)) {
                                        GameScreen2.demoMessages[i] = data;
                                    }
                                }
                            }
                        }
                        // DemoMode is applied after the whole file, so a non-empty value overrides
                        // both the file and the Demo property.
                        final String demoSetting = PlatformUtil.getAppProperty("DemoMode");
                        if (demoSetting != null && demoSetting.length() > 0) {
                            GameScreen2.demoOn = demoSetting.equals("ON");
                        }
                        if (dis != null) {
                            dis.closeInput();
                        }
                        // Step 6 loads the language at langIndex, which is the first packed code.
                        GameScreen2.langIndex = 0;
                        this.demo = false;
                        break;
                    }
                    case 6: {
                        this.loadLanguage();
                        break;
                    }
                    case 0: {
                        // Settings are read only when state 0 found record 0.
                        if (!GameScreen2.settingsMissing) {
                            this.restoreRecord(0);
                            break;
                        }
                        break;
                    }
                    case 10: {
                        // On first launch the current settings are written once the first screen
                        // is chosen, so the next launch finds a record.
                        if (GameScreen2.settingsMissing) {
                            this.storeRecord(0);
                            break;
                        }
                        break;
                    }
                    case 8: {
                        // The root must exist before step 9, because the sound question links back to
                        // it.
                        this.root = this.createRoot();
                        break;
                    }
                    case 9: {
                        // Without a saved record, a demo item or the sound question is shown first.
                        // Otherwise onReady runs only when demo is on and flag 6 is 1.
                        if (GameScreen2.settingsMissing) {
                            if (this.demo) {
                                this.setCurrent(this.createDemoItem());
                            }
                            else {
                                this.setCurrent(this.createDefault());
                            }
                        }
                        else if (GameScreen2.demoOn && GameScreen2.flags[6] == 1) {
                            this.onReady();
                        }
                        else {
                            this.setCurrent(this.createDefault());
                        }
                        // Hook run after the first screen is chosen, in every branch.
                        this.onLoadStart();
                        break;
                    }
                    case 12: {
                        // Reference counts are gathered for every template before releaseUnused
                        // runs on them.
                        for (int i = 0; i < Graphics2.templates.length; ++i) {
                            Graphics2.countFrameRefs(i);
                        }
                        Graphics2.releaseUnused();
                        this.restart();
                        GameScreen2.state = 2;
                        GameScreen2.mode = 2;
                        // Clears any key pressed during loading, so the menu starts with no queued
                        // input.
                        GameScreen2.pendingKey = 0;
                        GameScreen2.loading = false;
                        break;
                    }
                }
                // Every step that does not return early advances by one here.
                this.advanceStep();
                return;
            }
            case 2: {
                // After a hide, ticks stay idle until onResume. The first resumed tick drops the
                // queued key and restarts menu music if soundToPlay is 0.
                if (this.hidden) {
                    if (!this.resumed) {
                        return;
                    }
                    GameScreen2.pendingKey = 0;
                    this.hidden = false;
                    this.resumed = false;
                    if (GameScreen.soundToPlay == 0) {
                        Graphics2.playSound(0);
                    }
                }
                // The key is cleared before it is handled, so a press that arrives during
                // handleKey survives to the next tick.
                final int keyCode = GameScreen2.pendingKey;
                GameScreen2.pendingKey = 0;
                if (keyCode != 0) {
                    this.handleKey(this.current, keyCode);
                    // A handled key can change state, for example by starting gameplay, and the
                    // rest of the menu tick is then skipped.
                    if (GameScreen2.state != 2) {
                        return;
                    }
                }
                // Items flagged 0x40000 scroll up 2 pixels per tick until posY reaches -viewSize,
                // then switch to root if they also carry 0x80000. A page starting at posY 196 with
                // viewSize 100 takes 148 ticks.
                if (this.current != null && (this.current.flags & 0x40000) != 0x0) {
                    if (this.current.posY > -this.current.viewSize) {
                        this.current.posY -= 2;
                    }
                    else if ((this.current.flags & 0x80000) != 0x0) {
                        this.setCurrent(this.root);
                    }
                }
                this.onMenuTick();
                final int t0 = (int)Graphics2.now();
                PlatformUtil.flush();
                // Only the time spent in flush is measured against a 71 ms frame. If flush took 20
                // ms, the tick sleeps 51 ms, and at 65 ms dt2 is 6, so no sleep happens. The 100
                // ms cap only matters if the measured time is negative.
                int dt2 = 71 - ((int)Graphics2.now() - t0);
                // Pad the frame to a steady rate
                if (dt2 > 10) {
                    dt2 = Math.min(100, dt2);
                    PlatformUtil.sleepMillis(dt2);
                }
                // Mode 4 is the round loader set by startRoundLoader. runPhase runs only while
                // demoMode is 0.
                if (GameScreen2.mode == 4) {
                    if (GameScreen2.demoMode == 0) {
                        BattleScreen.instance.runPhase();
                    }
                    return;
                }
                break;
            }
            case 3: {
                boolean wasHidden = false;
                if (this.hidden) {
                    if (!this.resumed) {
                        return;
                    }
                    wasHidden = true;
                    this.hidden = false;
                    this.resumed = false;
                }
                // GameScreen.suspended ends the frame loop just as a resume after hiding does.
                final boolean finished = GameScreen.suspended;
                if (!wasHidden && !finished) {
                    // A true result from updateFrame ends the round and sends the screen back to
                    // the menu.
                    final boolean done = GameScreen2.gameState.updateFrame();
                    if (done) {
                        this.returnToMenu();
                    }
                    break;
                }
                if (finished) {
                    // A hide already suspended the game in onHide, so suspend is called again only
                    // on the suspended path.
                    GameScreen2.gameState.suspend();
                }
                GameScreen2.state = 2;
                this.pauseMenu.layoutItems();
                // setCurrent also turns mode 3 into 2, so paintFrame switches from the game to the
                // pause menu.
                this.setCurrent(this.pauseMenu);
                // After a hide, onHide() has already stopped all sound.
                if (!wasHidden) {
                    Graphics2.stopAllSounds();
                }
                // Clearing halted lets pressKey buffer menu keys again.
                GameScreen.halted = false;
                return;
            }
            default: {}
        }
    }
    
    /**
     * Hook run at step 9 when a saved record exists, demo is on and flag 6 is 1.
     */
    public void onReady() {
    }
    
    /**
     * Hook run on every menu tick, after key handling and scrolling and before the frame delay.
     */
    public void onMenuTick() {
    }
    
    /**
     * Hook painted while in mode 4.
     */
    public void drawLoadingScreen() {
    }
    
    /**
     * Hook painted in mode 1, after the screen size is recorded.
     */
    public void drawSplash() {
    }
    
    /**
     * Hook run once when loading finishes, before the menu state starts.
     */
    public void restart() {
    }
    
    /**
     * Moves the load sequence on by one. Steps 3 and 11 proceed only when it returns true.
     */
    public boolean advanceStep() {
        ++GameScreen2.step;
        return true;
    }
    
    public void onLoadStart() {
    }
    
    /**
     * Static, so it can be called outside the load sequence as well as at step 5.
     */
    public static void loadFontsIfMissing() {
        // The fonts are read only when none are loaded yet.
        if (!Graphics2.fontsMissing()) {
            return;
        }
        final Graphics2 image = Graphics2.openResource(Graphics2.fontPath);
        Graphics2.loadFonts(image);
        image.closeInput();
    }
    
    /**
     * Hook that reads the subclass's part of the /l stream, after images and sounds.
     */
    public void loadLevelData(final Graphics2 input) {
    }
    
    /**
     * Rereads /spr and rebuilds the template table, keeping only the indices listed in keep and
     * setting the rest to null. With 5 sprites and keep {0, 3}, slots 1, 2 and 4 become null. An
     * empty keep clears every slot, and a missing file leaves the table untouched.
     */
    public static void loadSprites(final int[] keep) {
        final Graphics2 spr = Graphics2.openResource("/spr");
        if (spr == null) {
            return;
        }
        // The frame-image count is read and discarded. Nothing is allocated here, unlike step 4.
        spr.readS16();
        Graphics2.loadFrameInfo(spr);
        final int spriteCount = spr.readS16();
        Graphics2 first = null;
        for (int i = 0; i < spriteCount; ++i) {
            Graphics2 s = new Graphics2();
            s.cursor = i;
            s.load(spr);
            // Sprites with no animations all share the first such instance, so they become one
            // object.
            if (s.animCount() == 0) {
                if (first == null) {
                    first = s;
                }
                else {
                    s = first;
                }
            }
            boolean found = false;
            // Linear search of keep for index i. Duplicate entries have no extra effect.
            for (int j = 0; j < keep.length; ++j) {
                if (keep[j] == i) {
                    found = true;
                    break;
                }
            }
            if (found) {
                Graphics2.templates[i] = s;
            }
            else {
                Graphics2.templates[i] = null;
            }
        }
        if (spr != null) {
            spr.closeInput();
        }
        Graphics2.collectGarbage();
    }
    
    public void startRound() {
    }
    
    /**
     * Sound is stopped and game resources released only when a game exists. Menu music then starts
     * in either case, with soundToPlay reset to 0.
     */
    public void returnToMenu() {
        GameScreen2.state = 2;
        GameScreen2.mode = 2;
        if (GameScreen2.gameState != null) {
            Graphics2.stopAllSounds();
            GameScreen2.gameState.releaseResources();
            GameScreen2.gameState = null;
        }
        Graphics2.playSound(0);
        GameScreen.soundToPlay = 0;
    }
    
    /**
     * Closes the pause menu and resumes play. gameState must be non-null, which holds while the
     * pause menu is reachable from state 3.
     */
    public void goBack() {
        this.setCurrent(null);
        GameScreen2.gameState.resume();
        GameScreen2.state = 3;
        GameScreen2.mode = 3;
        GameScreen.requestRoundMusic();
    }
    
    public void paintFrame() {
        final Graphics2 dis = Graphics2.instance;
        // Undoes any translation left from the previous paint, so drawing starts at the screen
        // origin.
        dis.translate(-dis.screenGraphics.getTranslateX(), -dis.screenGraphics.getTranslateY());
        switch (GameScreen2.mode) {
            case 1: {
                // The item factories below read these values to size and place menus.
                GameScreen2.screenWidth = BaseScreen.width;
                GameScreen2.screenHeight = BaseScreen.height;
                this.drawSplash();
                return;
            }
            case 4: {
                this.drawLoadingScreen();
                break;
            }
            case 2: {
                this.paintItem(this.current);
                // The DEMO badge is drawn over menus unless the item has 0x8 or 0x20000.
                // createTextPage sets flags 264 (0x108), which includes 0x8, so text pages have no
                // badge.
                if (GameScreen2.demoOn && this.current != null && (this.current.flags & 0x8) == 0x0 && (this.current.flags & 0x20000) == 0x0) {
                    // The list's soft-key labels leave the clip on their strip cell.
                    dis.setClip(0, 0, GameScreen2.screenWidth, GameScreen2.screenHeight);
                    dis.setColor(0);
                    // A black box one pixel wider and taller than the text, so the label stands
                    // out on any background.
                    dis.fillRect(0, 0, Graphics2.textWidth(0, "DEMO") + 2, Graphics2.fontHeightAt(0) + 1);
                    Graphics2.drawText(0, "DEMO", 1, 0, 20);
                    return;
                }
                break;
            }
            case 3: {
                GameScreen2.gameState.paint();
                return;
            }
        }
    }
    
    public void setCurrent(final Graphics2 next) {
        // Reselecting the current item does nothing, so it is not laid out again.
        if (this.current == next) {
            return;
        }
        // Cleared first, so a null argument leaves no current item and paintItem draws nothing.
        this.current = null;
        if (next != null) {
            this.current = next;
            // Showing any item during gameplay moves painting and key routing to the menu.
            if (GameScreen2.mode == 3) {
                GameScreen2.mode = 2;
            }
            this.current.layoutItems();
        }
    }
    
    /**
     * A static factory for a frame 4 pixels narrower than the screen, starting at y 35, with its
     * height from bottomRowY.
     */
    public static Graphics2 createFrame() {
        final int menuH = Graphics2.bottomRowY(35, 12);
        final Graphics2 frame = new Graphics2(GameScreen2.screenWidth - 4, menuH);
        frame.posX = GameScreen2.screenWidth / 2;
        frame.cursor = 17;
        frame.posY = 35;
        // A non-negative spanLimit marks the frame as laid out, so paintItem skips its first-paint
        // layout.
        frame.spanLimit = frame.viewSize;
        // Assignment replaces any flags the constructor set.
        frame.flags = 32;
        frame.listener = GameScreen2.instance;
        return frame;
    }
    
    /**
     * The label is a string id, and highlightStyle 1 matches the style createText uses.
     */
    public static Graphics2 createChoice(final int label, final String[] texts) {
        final Graphics2 choice = new Graphics2(0, label, (byte)0);
        choice.highlightStyle = 1;
        choice.texts = texts;
        return choice;
    }
    
    public static Graphics2 createText(final String text) {
        final Graphics2 textItem = new Graphics2(0, text);
        textItem.highlightStyle = 1;
        return textItem;
    }
    
    /**
     * A type-3 item whose payload is the item to open. The quit panel, the sound question and back
     * links are built this way.
     */
    public static Graphics2 createLink(final int label, final Graphics2 target) {
        final Graphics2 link = new Graphics2(3, label, (byte)0);
        link.payload = target;
        return link;
    }
    
    /**
     * Builds a text panel 10 pixels narrower than the screen, with optional head and foot
     * commands, and makes this screen its listener.
     */
    public Graphics2 createPanel(final String text, final Graphics2 head, final Graphics2 foot) {
        final int menuH = Graphics2.bottomRowY(35, 12);
        final Graphics2 panel = new Graphics2(GameScreen2.screenWidth - 10, menuH);
        panel.flags |= 0x10;
        panel.posX = GameScreen2.screenWidth >> 1;
        panel.posY = 35;
        panel.cursor = 17;
        panel.rows = 1;
        panel.addText(text);
        int totalHeight = 0;
        // Sums each entry's height plus its animIndex to get the text's full height.
        for (int i = 0; i < panel.entries.size(); ++i) {
            final Graphics2 t = (Graphics2)panel.entries.elementAt(i);
            if (t != null) {
                totalHeight += t.itemHeight() + t.animIndex;
            }
        }
        // Center the text vertically when it fits
        if (totalHeight < panel.viewSize) {
            // Subtraction binds before the shift. With screenHeight 208 and text height 60, posY
            // is 74, centring the text. Taller text stays at 35.
            panel.posY = GameScreen2.screenHeight - totalHeight >> 1;
        }
        panel.headItem = head;
        panel.footItem = foot;
        // Layout runs after head and foot are attached, so the commands are placed too.
        panel.layoutItems();
        panel.listener = this;
        return panel;
    }
    
    public Graphics2 createLinkedItem(final Graphics2 head, final Graphics2 backTarget, final String text) {
        Graphics2 backLink = null;
        // A null backTarget produces a panel with no right command.
        if (backTarget != null) {
            // Label 10 is the back command's string id.
            backLink = createLink(10, backTarget);
        }
        return this.createPanel(text, head, backLink);
    }
    
    /**
     * The slot must already be loaded, because the image is read without a check.
     */
    public static int getImageWidth(final int id) {
        return GameScreen2.images[id].image.getWidth();
    }
    
    public static int getImageHeight(final int id) {
        return GameScreen2.images[id].image.getHeight();
    }
    
    /**
     * A static factory for a full-height page from y 8 with 3-pixel margins. Its flag 0x8 keeps
     * the DEMO badge off.
     */
    public static Graphics2 createTextPage() {
        final int menuH = Graphics2.bottomRowY(8, 12);
        final Graphics2 page = new Graphics2(GameScreen2.screenWidth - 6, menuH);
        page.flags = 264;
        page.cursor = 20;
        page.posX = 3;
        page.posY = 8;
        page.rows = 0;
        return page;
    }
    
    /**
     * Hook for the demo first screen. The default returns null, which leaves no current item at
     * step 9.
     */
    public Graphics2 createDemoItem() {
        return null;
    }
    
    /**
     * The default first screen for a launch with no record is the sound question.
     */
    public Graphics2 createDefault() {
        return this.createSoundQuestion();
    }
    
    /**
     * Turns a text page into a scrolling credits panel that starts near the bottom of the screen
     * and moves up each menu tick.
     */
    public void createInfoPanel(final Graphics2 backLink) {
        final Graphics2 p = createTextPage();
        // 786432 is 0x40000 | 0x80000, so the panel scrolls and then opens root when finished.
        p.flags |= 786432;
        p.cursor = 17;
        p.posX = GameScreen2.screenWidth / 2;
        p.posY = GameScreen2.screenHeight - 12;
        p.footItem = backLink;
        if (GameScreen2.demoOn) {
            p.addText("DEMO");
        }
        p.addText(GameCanvas.texts[50]);
        final String buildInfo = PlatformUtil.getAppVersion();
        // The version line is added only when the platform reports a version.
        if (buildInfo != null) {
            p.addText("");
            p.addText(GameScreen2.strings[14].concat(": ").concat(buildInfo));
        }
        int totalHeight = 0;
        for (int i = 0; i < p.entries.size(); ++i) {
            final Graphics2 t = (Graphics2)p.entries.elementAt(i);
            if (t != null) {
                totalHeight += t.itemHeight() + t.animIndex;
            }
        }
        // viewSize becomes the content height, so scrolling ends once the last line passes the
        // top: posY must fall past -totalHeight.
        p.viewSize = totalHeight;
        this.setCurrent(p);
    }
    
    /**
     * Fills the help text into the given page and returns it. The two numbers are not used.
     */
    public Graphics2 fillHelpPage(final Graphics2 page, final int unused, final int unused2) {
        page.addText(GameCanvas.texts[49]);
        return page;
    }
    
    public void paintItem(final Graphics2 it) {
        if (it == null) {
            return;
        }
        // A negative spanLimit marks an item not yet laid out. It is laid out once on first
        // paint.
        if (it.spanLimit < 0) {
            it.spanLimit = it.viewSize;
            it.layoutItems();
        }
        this.paintBackground(it);
        final Graphics2 g = Graphics2.instance;
        // Clip is reset to the full screen before items paint.
        g.setClip(0, 0, GameScreen2.screenWidth, GameScreen2.screenHeight);
        it.paintItems(g);
        // Translation is reset after items paint, so overlays such as the DEMO badge start at the
        // origin.
        g.translate(-g.screenGraphics.getTranslateX(), -g.screenGraphics.getTranslateY());
    }
    
    public void paintBackground(final Graphics2 item) {
    }
    
    public void drawScrollArrows(final boolean moreBelow, final boolean moreAbove, final boolean showUp, final boolean showDown, final int x, final int y) {
    }
    
    /**
     * Wraps the stored bytes in a reader. When the record is absent, readRecordData receives null
     * and must cope with it.
     */
    public void restoreRecord(final int id) {
        final byte[] b = PlatformUtil.readRecord(id);
        Graphics2 dis = null;
        if (b != null) {
            dis = new Graphics2((byte)0);
            dis.setSource(b, 0, b.length);
        }
        this.readRecordData(id, dis);
    }
    
    /**
     * Writes into a fixed 1024-byte buffer, and the writer's cursor afterward gives the length
     * stored. Writing 37 bytes stores exactly 37.
     */
    public void storeRecord(final int id) {
        final Graphics2 ds = new Graphics2((byte)0);
        final byte[] buf = new byte[1024];
        ds.setSource(buf, 0, buf.length);
        this.writeRecordData(id, ds);
        PlatformUtil.writeRecord(id, buf, ds.cursor);
    }
    
    public void readRecordData(final int id, final Graphics2 dis) {
    }
    
    public void writeRecordData(final int id, final Graphics2 out) {
    }
    
    /**
     * Stream layout: an S16, an S32 image count, the images, an S16, the strings, an S16, then
     * subclass data. The image arrays are sized by the first language loaded and cleared on later
     * loads.
     */
    public void loadLanguage() {
        String resName = "/l18n";
        if (GameScreen2.langCodes != null) {
            resName = "/l18n__".concat(GameScreen2.langCodes[GameScreen2.langIndex]);
        }
        final Graphics2 dis = Graphics2.openResource(resName);
        if (dis != null) {
            dis.readS16();
            final int count = dis.readS32();
            if (GameScreen2.langImages == null) {
                GameScreen2.langImages = new Graphics2[count];
                GameScreen2.langImageFlags = new byte[count];
            }
            for (int i = 0; i < count; ++i) {
                GameScreen2.langImages[i] = null;
                GameScreen2.langImageFlags[i] = 0;
            }
            Graphics2.loadImages(dis, GameScreen2.langImages, GameScreen2.langImageFlags, count);
            dis.readS16();
            // File strings overwrite by index. The fixed entries below are set afterward, so they
            // win over the file, and entry 50 ends as strings[40] + " + " + strings[41].
            GameScreen2.strings = mergeStrings(GameScreen2.strings, dis);
            GameScreen2.strings[50] = GameScreen2.strings[40] + " / " + GameScreen2.strings[41];
            GameScreen2.strings[43] = "//";
            GameScreen2.strings[44] = "////";
            GameScreen2.strings[45] = "//////";
            GameScreen2.strings[50] = GameScreen2.strings[40] + " + " + GameScreen2.strings[41];
            dis.readS16();
            this.onLanguageLoaded(dis);
            if (dis != null) {
                dis.closeInput();
            }
        }
        // The current item is laid out again so the new strings take effect at once.
        if (this.current != null) {
            this.current.layoutItems();
        }
    }
    
    public void onLanguageLoaded(final Graphics2 dis) {
    }
    
    /**
     * With no old array, the new one is returned. Otherwise new entries overwrite the first
     * nu.length slots and later slots keep their values. Old must be at least as long as nu.
     */
    public static String[] mergeStrings(String[] old, final Graphics2 dis) {
        final String[] nu = Graphics2.readStrings(dis);
        if (old == null) {
            old = nu;
        }
        else {
            for (int i = 0; i < nu.length; ++i) {
                old[i] = nu[i];
            }
        }
        return old;
    }
    
    /**
     * A null item ignores the key. Otherwise the item handles it itself.
     */
    public void handleKey(final Graphics2 item, final int keyCode) {
        if (item == null) {
            return;
        }
        item.handleKey(keyCode);
    }
    
    public static boolean startRoundLoader(final int id) {
        // The round loader (mode 4) is started only when it is not already running. Otherwise false
        // is returned.
        if (GameScreen2.mode != 4) {
            GameScreen2.demoMode = 0;
            GameScreen2.state = 2;
            GameScreen2.mode = 4;
            PlatformUtil.flush();
            return true;
        }
        return false;
    }
    
    /**
     * Setting flag 2 to 0 stops music while the question is open. Both the yes link (label 9,
     * frame 1) and the back link open root, and flag 0x2000 makes key 13 quit from here.
     */
    private Graphics2 createSoundQuestion() {
        final Graphics2 rootItem = this.root;
        setFlag(2, 0);
        final Graphics2 yesLink = createLink(9, rootItem);
        yesLink.frame = 1;
        final Graphics2 question = this.createLinkedItem(yesLink, rootItem, GameScreen2.strings[34]);
        question.flags |= 0x2000;
        return question;
    }
    
    /**
     * Called at step 8 to build the main menu that later screens link back to.
     */
    public abstract Graphics2 createRoot();
    
    /**
     * Receives commands from items whose listener is this screen.
     */
    public abstract void handleCommand(final Graphics2 item, final Graphics2 source);
    
    /**
     * Draws one list entry by having the entry paint itself at the given anchor.
     */
    public void paintItem(final Graphics2 list, final Graphics2 item, final int anchor) {
        item.paint(Graphics2.instance, anchor);
    }
    
    /**
     * Stores value truncated to a byte. For flag 2, 0 stops playback. A nonzero value restarts
     * music only on a change from 0 while soundToPlay is 0, so setFlag(2, 1) when it is already 1
     * does nothing.
     */
    public static void setFlag(final int id, final int value) {
        final byte prevValue = GameScreen2.flags[id];
        GameScreen2.flags[id] = (byte)value;
        // Flag 2 switches the music
        if (id == 2) {
            if (value == 0) {
                Graphics2.stopPlaying();
                return;
            }
            // Music restarts only when the flag goes from 0 to on and soundToPlay is 0.
            if (prevValue == 0 && GameScreen.soundToPlay == 0) {
                Graphics2.playSound(0);
            }
        }
    }
    
    /**
     * Valid ids are 0 to 6, matching the seven-entry array.
     */
    public static byte getFlag(final int id) {
        return GameScreen2.flags[id];
    }
    
    /**
     * Stays -1 until step 1 counts the languages whose files exist.
     */
    public static int langCount = -1;
    public static int langIndex = -1;
    /**
     * When true, step 9 on a first launch shows createDemoItem instead of the sound question.
     */
    public boolean demo;
    public static String[] langCodes;
    public static String[] strings;
    public static boolean demoOn;
    public static String[] demoMessages;
    public static String[] demoNames;
    public static int demoMode;
    /**
     * The menu item that is painted and receives keys, or null.
     */
    public Graphics2 current;
    public Graphics2 root;
    /**
     * Opened when state 3 stops play, so it must exist before gameplay begins.
     */
    public Graphics2 pauseMenu;
    public static int screenWidth;
    public static int screenHeight;
    public static GameScreen2 instance;
    public static int pendingKey;
    public static boolean loading;
    public static boolean settingsMissing;
    /**
     * 0 checks the record, 1 loads, 2 runs menus, 3 runs gameplay.
     */
    public static int state;
    public static Graphics2[] langImages;
    public static byte[] langImageFlags;
    public static int step;
    /**
     * 1 splash, 2 menu, 3 gameplay, 4 round loader. Painting and key routing depend on it.
     */
    public static int mode;
    /**
     * The running game. It is null in menus until a round starts and again after returnToMenu.
     */
    public static GameScreen gameState;
    public static int maxItems;
    public static Graphics2[] images;
    public static byte[] imageFlags;
    public static byte[] flags;
    public static int progressValue;
    public static String licenseLink;
    public static String sponsorName;
    
    static {
        GameScreen2.langCount = -1;
        GameScreen2.langIndex = -1;
        // Stays -1 until startRoundLoader sets 0, which runPhase requires.
        GameScreen2.demoMode = -1;
        // Seven settings. Index 2 switches music, index 6 is read at step 9, and index 5 starts at
        // 1.
        GameScreen2.flags = new byte[] { 0, 0, 0, 0, 0, 1, 0 };
    }
}
