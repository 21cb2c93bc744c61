/**
 * Runs the game's menus, dialogs, splash sequence and loading screen on top of GameScreen2, and
 * defines how settings and progress are saved. createRoot builds the main menu, the pause menu and
 * two settings menus and keeps their items in fields; handleCommand then compares each chosen item
 * against those fields by identity to switch screens, toggle settings, build help pages, or start,
 * leave or quit a game. advanceStep moves splashState through timed phases that drawSplash paints.
 * startRound fills wrappedLines for drawLoadingScreen and hands control to a reused BattleScreen.
 * readRecordData and writeRecordData share one field order for records 0 and 2 to 4, so a change
 * to one must be made in the other.
 */
public final class GameCanvas extends GameScreen2 {
   private Graphics2 startCommand;
   private Graphics2 quitCommand;
   private Graphics2 helpCommand;
   private Graphics2 infoPanelCommand;
   private Graphics2 infoCommand;
   private Graphics2 okCommand;
   /**
    * Created in createRoot and added to the pause menu; choosing it clears wrappedLines and starts
    * a new round without resetting level or lives.
    */
   private static Graphics2 restartCommand;
   private static Graphics2 backCommand;
   private static Graphics2 cancelCommand;
   private Graphics2 helpPageCommand;
   private Graphics2 rulesCommand;
   private Graphics2 aboutCommand;
   private Graphics2 helpBackCommand;
   private Graphics2 scoreCommand;
   private Graphics2 resetYesCommand;
   private Graphics2 leaveGameCommand;
   private Graphics2 resumeCommand;
   private Graphics2 leaveYesCommand;
   /**
    * Replaced on every createRoot call, and also created on demand in handleCommand when the quit
    * confirmation is shown before createRoot has run.
    */
   public static Graphics2 quitYesCommand;
   private Graphics2 settingsCommand;
   private static Graphics2 settingsMenu;
   private static Graphics2 centeredSettingsMenu;
   private Graphics2 settingsBackCommand;
   private Graphics2 soundItem;
   private Graphics2 controlsItem;
   private Graphics2 gridItem;
   private Graphics2 resetScoresCommand;
   private static Graphics2 licenseCommand;
   /**
    * The link or panel dialog currently shown for the license, credits or demo messages. When its
    * headItem is chosen, dialogTitle is opened through PlatformUtil. onLanguageLoaded sets it to
    * null so that no dialog keeps text from the previous language.
    */
   private static Graphics2 dialogScreen;
   private static Graphics2 acceptCommand;
   /**
    * Created only once and kept across createRoot calls. Its timer is set by showMessage and
    * counted down in onMenuTick, and choosing it shuts the program down only after the timer has
    * reached zero.
    */
   private static Graphics2 timerItem;
   private static Graphics2 creditsCommand;
   /**
    * Set by each settings toggle and cleared when the settings menu opens. It decides whether
    * settingsBackCommand writes record 0.
    */
   private boolean settingsChanged;
   public static String[] texts;
   /**
    * Lines shown on the loading screen and in splash phase 4. A null value makes wrapTexts pick
    * and wrap a new text, so clearing it forces a fresh random pick on the next round.
    */
   public static String[] wrappedLines;
   /**
    * Built once by wrapTexts and set back to null on a language change, so that it is rebuilt in
    * the new language.
    */
   public static String[] statusLines;
   static int currentLevel;
   /**
    * Incremented on every paintItem(Graphics2) call. Bit 4 of it drives the blink in the other
    * paintItem, which hides the focused item for four paints out of every eight.
    */
   private static int paintCount;
   /**
    * Advanced once per drawAnimatedIcon call that finds its image. Its value modulo 12 selects the
    * frame.
    */
   private static int animFrame;
   /**
    * The string handed to PlatformUtil.openPlatformUrl when the dialog's head item is chosen. It
    * is set to licenseLink, sponsorName or the current language's demo name, depending on which
    * dialog was built.
    */
   private static String dialogTitle;
   /**
    * Set back to 3 when a new game starts, and saved as a single byte in records 2 to 4.
    */
   static int lives = 3;
   /**
    * A value of -1 stands for none. It is saved as one signed byte, so -1 survives the round trip.
    */
   static int unlockedLevel = -1;
   static byte retries;
   /**
    * Ten rows of three ints each. The middle entry rises from 143 to 152, and the outer entries
    * start at zero.
    */
   static int[][] achievements = new int[][]{{0, 143, 0}, {0, 144, 0}, {0, 145, 0}, {0, 146, 0}, {0, 147, 0}, {0, 148, 0}, {0, 149, 0}, {0, 150, 0}, {0, 151, 0}, {0, 152, 0}};
   static int difficultyLevel = 1;
   static int scoreBonus;
   static int resultMode;
   static int playMode;
   static boolean showDebug;
   public static Graphics2 markerSprite;
   /**
    * The millisecond time, truncated to int, at which splashState last changed. advanceStep
    * measures each phase's duration from it. Both values are truncated the same way, so their
    * difference stays correct.
    */
   private int stateStartTime;
   /**
    * The splash phase, 0 to 4, that advanceStep advances and drawSplash switches on. Any other
    * value makes advanceStep return true.
    */
   private int splashState;
   private Graphics2 brandImageA;
   private Graphics2 brandImageB;
   private Graphics2 splashImage;
   /**
    * One colour per pixel row of the splash progress bar, which makes that bar four rows thick.
    * The array's length also sets how far the bar sits above the bottom of the screen.
    */
   private static int[] loadingColors = new int[]{12565441, 12565441, 12565441, 12565441};
   private static int[] loadingBackground = new int[]{0, 0, 0, 0};
   /**
    * Row colours for the loading-screen progress bar drawn by drawLoadingScreen, paired with
    * barBackground row by row.
    */
   static final int[] barForeground = new int[]{6837334, 5256502, 3415584, 1246984};
   static final int[] barBackground = new int[]{16645361, 16645361, 16645361, 16645361};
   static final int[] ghostColors = new int[]{12320648, 4578646};
   static final int[] dimColors = new int[]{5331024, 5331024};
   static final int[] frameColors = new int[]{12320648, 12320648, 4578646, 4578646};
   static final int[] selectionColors = new int[]{49407, 34047};
   static final int[] focusColors = new int[]{5331024, 5331024};

   public final void restart() {
      // resetGameState runs before record 2 is restored, so defaults remain when nothing is
      // stored, and bestScores exists with 20 entries before readRecordData fills it by its
      // length.
      this.clearImages();
      this.restoreRecord(1);
      resetGameState();
      this.restoreRecord(2);
      Graphics2.initTiles();
      // The marker sprite is built only once. Later restarts keep the existing instance.
      if (markerSprite == null) {
         markerSprite = new Graphics2(1, (byte)0);
         Graphics2.countFrameRefs(1);
      }

      Graphics2.releaseUnused();
   }

   public final void onReady() {
      // A timer of 0 means that choosing timerItem in this message shuts down at once, without
      // waiting for onMenuTick.
      this.showMessage(timerItem, 0);
   }

   public final Graphics2 createDefault() {
      Graphics2 screen = super.createDefault();
      // Every default screen gets flag bit 1 added on top of whatever the base class set.
      screen.flags |= 1;
      return screen;
   }

   public final void handleCommand(Graphics2 command, Graphics2 screen) {
      // A null command is ignored, so every branch below can rely on command being set.
      if (command != null) {
         // Screens flagged 4096 are language pickers: the chosen item's index becomes langIndex, then
         // it is saved and the texts are reloaded before the current screen is rebuilt.
         if ((screen.flags & 4096) != 0) {
            langIndex = command.frame;
            storeRecord(0);
            loadFontsIfMissing();
            loadLanguage();
            this.setCurrent(createDefault());
         } else if ((screen.flags & 8192) != 0) {
            // A choice with frame 0 leaves setting 2 as it was; any positive frame sets it to 1.
            if (command.frame > 0) {
               setFlag(2, 1);
            }
         } else if (command == licenseCommand) {
            // The license dialog opens licenseLink when its head item is chosen, and scoreCommand
            // is its button.
            dialogTitle = licenseLink;
            dialogScreen = this.createLinkedItem(this.scoreCommand, root, strings[25] + " " + texts[5]);
            // Keeps the dialog at least 35 pixels from the top, below the logo drawn by
            // paintBackground.
            if (dialogScreen.posY < 35) {
               dialogScreen.posY = 35;
            }

            this.setCurrent(dialogScreen);
         } else if (command == creditsCommand) {
            dialogTitle = sponsorName;
            // Falls back to the first language's demo message when the current language has none.
            String text = demoMessages[langIndex];
            if (text == null) {
               text = demoMessages[0];
            }

            dialogScreen = this.createLinkedItem(this.scoreCommand, root, text);
            if (dialogScreen.posY < 35) {
               dialogScreen.posY = 35;
            }

            this.setCurrent(dialogScreen);
         } else if (screen == dialogScreen && command == dialogScreen.headItem) {
            // Opens whichever of licenseLink, sponsorName or the demo name was stored when this
            // dialog was built.
            PlatformUtil.openPlatformUrl(dialogTitle);
         } else if (command == this.resumeCommand) {
            this.goBack();
         } else if (command == this.infoPanelCommand) {
            // Leaving from the pause screen uses cancelCommand, which goes back to pauseMenu;
            // from anywhere else backCommand returns to the main menu.
            Graphics2 target = screen != pauseMenu ? backCommand : cancelCommand;
            this.createInfoPanel(target);
         } else if (command != this.helpCommand && command != this.helpBackCommand) {
            if (command == this.quitCommand) {
               if (quitYesCommand == null) {
                  quitYesCommand = new Graphics2(0, 9, (byte)0);
               }

               this.setCurrent(this.createLinkedItem(quitYesCommand, root, strings[35]));
            } else if (command == quitYesCommand) {
               // In a demo with a farewell text longer than one character, quitting first shows
               // that text in a panel. Otherwise the program shuts down at once.
               if (demoOn && strings[46].length() > 1) {
                  Graphics2 target = timerItem;
                  String text = demoNames[langIndex];
                  String bul = strings[46];
                  Graphics2 bl = target == null ? timerItem : target;
                  // With a demo name for the current language, the panel gets an accept button and
                  // links to that name. Without one, it is a plain panel.
                  if (text != null) {
                     if (acceptCommand == null) {
                        acceptCommand = createChoice(47, strings);
                     }

                     dialogTitle = text;
                     dialogScreen = this.createPanel(bul, acceptCommand, bl);
                     this.setCurrent(dialogScreen);
                  } else {
                     this.setCurrent(this.createPanel(bul, null, bl));
                  }
               } else {
                  Graphics2.shutdown();
               }
            } else if (command == timerItem) {
               // onMenuTick counts the timer down, so a choice made before it reaches zero is
               // ignored and the message stays up.
               if (timerItem.timer <= 0) {
                  Graphics2.shutdown();
               }
            } else if (command == this.leaveGameCommand) {
               this.setCurrent(this.createLinkedItem(this.leaveYesCommand, pauseMenu, texts[3]));
            } else if (command == this.leaveYesCommand) {
               // exitRequested is set to 2, and returnToMenu only reacts to 3 and 4, so this
               // leaves the game and ends on the root menu.
               GameScreen.exitRequested = 2;
               this.returnToMenu();
            } else if (command == this.settingsCommand) {
               // Each toggle's frame is loaded from the stored setting, so the menu opens showing
               // the saved values.
               this.soundItem.frame = getFlag(2);
               this.controlsItem.frame = getFlag(3);
               this.gridItem.frame = getFlag(4);
               // Clearing settingsChanged means a later settingsBackCommand does not store record 0.
               this.settingsChanged = false;
               // With no gameState, no round has started yet, so the full menu is used. During a
               // game, the centered variant without controls and reset is shown instead.
               if (gameState == null) {
                  this.setCurrent(settingsMenu);
               } else {
                  this.setCurrent(centeredSettingsMenu);
               }
            } else if (command == null) {
               this.settingsChanged = true;
               setFlag(1, ((Graphics2)null).frame);
            } else if (command == this.soundItem) {
               this.settingsChanged = true;
               setFlag(2, this.soundItem.frame);
               // The test sound plays only from the main-menu settings, not from the in-game
               // variant.
               if (current != centeredSettingsMenu) {
                  Graphics2.playSound(8);
               }
            } else if (command == null) {
               this.settingsChanged = true;
               langIndex = (byte)((Graphics2)null).frame;
               loadFontsIfMissing();
               loadLanguage();
               statusLines = null;
            } else if (command == this.controlsItem) {
               this.settingsChanged = true;
               setFlag(3, this.controlsItem.frame);
            } else if (command == this.gridItem) {
               this.settingsChanged = true;
               setFlag(4, this.gridItem.frame);
            } else if (command == this.resetScoresCommand) {
               this.setCurrent(this.createLinkedItem(this.resetYesCommand, settingsMenu, strings[36]));
            } else if (command == this.resetYesCommand) {
               // Confirming the reset wipes progress and writes record 2 straight away, so there
               // is no later step that could undo it.
               resetGameState();
               GameScreen2.instance.storeRecord(2);
               this.setCurrent(root);
            } else if (command == this.settingsBackCommand) {
               // Applies storeRecord(0) only when one of the toggles changed since the menu was
               // opened.
               if (this.settingsChanged) {
                  storeRecord(0);
               }

               if (gameState == null) {
                  Graphics2.playSound(0);
                  this.setCurrent(root);
               } else {
                  this.setCurrent(pauseMenu);
               }
            } else if (command == this.infoCommand) {
               // Builds a fresh info form each time, sized to screenWidth - 2. It shows the
               // heading and bestScores[4], with an OK link back to root.
               int rows = Graphics2.bottomRowY(8, 12);
               int formWidth = screenWidth - 2;
               Graphics2 formScreen = new Graphics2(formWidth, rows);
               formScreen.flags = 131336;
               formScreen.posX = screenWidth / 2;
               formScreen.posY = 8;
               formScreen.cursor = 17;
               formScreen.rows = 3;
               if (formScreen.entries != null) {
                  formScreen.entries.removeAllElements();
               }

               String header = strings[32] + "||";
               formScreen.addText(header + "|" + texts[0] + ": " + GameScreen.bestScores[4] + "||");
               formScreen.headItem = null;
               // okCommand is recreated along with each form, so the identity check below matches
               // the most recently built form.
               this.okCommand = createLink(5, root);
               formScreen.footItem = this.okCommand;
               formScreen.listener = this;
               formScreen.layoutItems();
               this.setCurrent(formScreen);
            } else if (command == this.okCommand) {
               this.setCurrent(root);
            } else if (command == restartCommand) {
               // Clearing wrappedLines makes wrapTexts choose a new loading text for the restarted
               // round.
               wrappedLines = null;
               this.startRound();
            } else if (command == this.startCommand) {
               // Setting 6 is set to 1 when a trial run ends with exitRequested 3; after that,
               // starting a game only shows the timed message.
               if (demoOn && getFlag(6) == 1) {
                  this.showMessage(timerItem, 42);
                  return;
               }

               // A new game resets level, room, difficulty, stage and lives before the round is
               // loaded. A restart skips this step.
               currentLevel = 0;
               GameScreen.room = 0;
               GameScreen.difficulty = 0;
               GameScreen.stage = 0;
               lives = 3;
               this.startRound();
            }

            // This second chain runs after the first one for every command except the two help
            // commands. It is reached only by commands that the first chain did not match.
            if (command == this.helpPageCommand) {
               Graphics2 page = createTextPage();
               page.footItem = createLink(5, screen);
               // fillHelpPage fills the page from the help texts and returns the screen to show.
               Graphics2 formScreen = this.fillHelpPage(page, 1, 0);
               formScreen.listener = this;
               formScreen.layoutItems();
               this.setCurrent(formScreen);
            } else if (command == this.rulesCommand) {
               Graphics2 page = createTextPage();
               page.footItem = createLink(5, screen);
               // Help images are loaded only on first use; the showHelpMenu branch clears slots
               // 19 to 25 to free them again.
               if (images[19] == null) {
                  loadImageSlot("/i1", 19);
               }

               if (images[20] == null) {
                  loadImageSlot("/i2", 20);
               }

               if (images[21] == null) {
                  loadImageSlot("/i3", 21);
               }

               if (images[22] == null) {
                  loadImageSlot("/i4", 22);
               }

               if (images[24] == null) {
                  loadImageSlot("/i6", 24);
               }

               // Each rule row adds an image item followed by a text that joins a title from texts
               // 27 to 32 with its body from texts 34 to 39.
               page.addText(texts[26] + "|");
               StringBuffer boldLine = new StringBuffer().append(texts[27]).append("|");
               String bl = boldLine + texts[34] + "|";
               page.addItem(new Graphics2(4, images[19]));
               page.addText(bl);
               boldLine = new StringBuffer().append(texts[28]).append("|");
               bl = boldLine + texts[35] + "|";
               page.addItem(new Graphics2(4, images[20]));
               page.addText(bl);
               boldLine = new StringBuffer().append(texts[29]).append("|");
               bl = boldLine + texts[36] + "|";
               page.addItem(new Graphics2(4, images[21]));
               page.addText(bl);
               boldLine = new StringBuffer().append(texts[30]).append("|");
               bl = boldLine + texts[37] + "|";
               page.addItem(new Graphics2(4, images[22]));
               page.addText(bl);
               boldLine = new StringBuffer().append(texts[32]).append("|");
               bl = boldLine + texts[39] + "|";
               page.addItem(new Graphics2(4, images[24]));
               page.addText(bl);
               page.listener = this;
               page.layoutItems();
               this.setCurrent(page);
            } else if (command == this.aboutCommand) {
               Graphics2 page = createTextPage();
               page.footItem = createLink(5, screen);
               // The about page is one long string built from entries of texts, separated by '|'
               // marks, followed by the listener and layout setup.
               page.addText(
                  texts[7]
                     + ":||"
                     + texts[124]
                     + "||"
                     + texts[125]
                     + ": "
                     + texts[105]
                     + "-"
                     + texts[113]
                     + ".||"
                     + texts[126]
                     + ": "
                     + texts[104]
                     + ".|"
                     + texts[127]
                     + "||"
                     + texts[128]
                     + ": "
                     + texts[115]
                     + ".||"
                     + texts[6]
                     + ":||"
                     + texts[140]
                     + ": "
                     + texts[120]
                     + "/"
                     + texts[106]
                     + ", "
                     + texts[121]
                     + "/"
                     + texts[112]
                     + ", "
                     + texts[118]
                     + "/"
                     + texts[108]
                     + ", "
                     + texts[119]
                     + "/"
                     + texts[110]
                     + ".||"
                     + texts[141]
                     + ": "
                     + texts[122]
                     + "/"
                     + texts[109]
                     + ".||"
                     + texts[126]
                     + ": "
                     + texts[114]
                     + "/"
                     + texts[104]
                     + ".|"
                     + texts[127]
                     + "||"
                     + texts[128]
                     + ": "
                     + texts[115]
                     + "."
               );
               page.listener = this;
               page.layoutItems();
               this.setCurrent(page);
            }
         } else {
            // Frees every help image slot from 19 to 25 each time the help menu opens, so the
            // rules page reloads its images on next use.
            images[19] = null;
            images[20] = null;
            images[21] = null;
            images[22] = null;
            images[23] = null;
            images[24] = null;
            images[25] = null;
            // As with the info panel, the help menu's back link returns to the pause menu only
            // when it was opened from there.
            Graphics2 back = screen != pauseMenu ? backCommand : cancelCommand;
            boolean centered = screen == pauseMenu;
            this.showHelpMenu(back, centered);
         }
      }
   }

   public final void paintItem(Graphics2 screen, Graphics2 command, int anchor) {
      Graphics2 g = Graphics2.instance;
      // Blinking applies only on screens with flag 32, and only to that screen's current item.
      boolean blinking = (screen.flags & 32) != 0 && screen.current == command;
      if ((screen.flags & 4096) != 0) {
         // the focused item blinks
         if (!blinking || (paintCount & 4) != 0) {
            command.paint(g, anchor);
         }
      } else {
         command.paint(g, anchor);
      }
   }

   public static void drawAnimatedIcon(int x, int y, int tint) {
      // Nothing is drawn, and animFrame does not advance, until image slot 8 is loaded.
      if (images[8] != null) {
         animFrame++;
         int frameWidth = getImageWidth(8) / 2;
         int height = getImageHeight(8);
         // Image 8 holds two frames side by side. For example, animFrame 7 gives 7 % 12 = 7, which
         // is not below 6, so the right frame is drawn starting at source x = frameWidth.
         Graphics2.drawAligned(images[8], (animFrame % 12 < 6 ? 0 : 1) * frameWidth, 0, frameWidth, height, x, y, tint);
      }
   }

   public final void drawScrollArrows(boolean moreBelow, boolean moreAbove, boolean showUp, boolean showDown, int x, int y) {
      if (moreBelow || moreAbove || showUp || showDown) {
         // Only moreAbove and moreBelow decide what is drawn here.
         if (moreAbove || moreBelow) {
            Graphics2 arrows = images[5];
            int width = arrows.image.getWidth();
            // The arrows image stacks two arrows vertically: the top half is drawn left of x when
            // entries lie above, the bottom half right of x when entries lie below.
            int half = arrows.image.getHeight() / 2;
            int top = y - half;
            if (moreAbove) {
               Graphics2.drawAligned(arrows, 0, 0, width, half, x - 1, top, 24);
            }

            if (moreBelow) {
               Graphics2.drawAligned(arrows, 0, half, width, half, x + 1, top, 20);
            }
         }
      }
   }

   /**
    * difficulty and unlockedLevel of -1 mean none yet; bestScores is created once
    * and zeroed afterwards instead of being reallocated.
    */
   static void resetGameState() {
      unlockedLevel = -1;
      GameScreen.difficulty = -1;
      GameScreen.room = 0;
      GameScreen.stage = 0;
      if (GameScreen.bestScores == null) {
         GameScreen.bestScores = new int[20];
      }

      // Zeroes all 20 scores in place. retries is then set back to 3.
      Graphics2.clearArray(GameScreen.bestScores, 0);
      retries = 3;
   }

   public final Graphics2 createRoot() {
      Graphics2 menu = createFrame();
      // The main menu starts with flag bits 513 added to those from createFrame.
      menu.flags |= 513;
      this.startCommand = createChoice(38, strings);
      this.infoCommand = createChoice(32, strings);
      this.settingsCommand = createChoice(17, strings);
      this.helpCommand = createChoice(2, strings);
      this.infoPanelCommand = createChoice(3, strings);
      this.quitCommand = createChoice(1, strings);
      menu.footItem = null;
      menu.addItem(this.startCommand);
      // The credits entry exists only in a demo with a sponsor name. Otherwise creditsCommand is
      // never assigned here.
      if (demoOn && sponsorName != null) {
         creditsCommand = createChoice(142, texts);
         menu.addItem(creditsCommand);
      }

      menu.addItem(this.infoCommand);
      // The license entry appears only when licenseLink is set.
      if (licenseLink != null) {
         licenseCommand = createChoice(136, texts);
         menu.addItem(licenseCommand);
      }

      menu.addItem(this.settingsCommand);
      menu.addItem(this.helpCommand);
      menu.addItem(this.infoPanelCommand);
      menu.addItem(this.quitCommand);
      // The three toggles are two-frame items whose frame holds the setting value. handleCommand
      // writes that frame to flags 2, 3 and 4.
      this.soundItem = new Graphics2(0, new int[]{8, 7});
      this.soundItem.animWait = 21;
      this.soundItem.dir = 0;
      this.soundItem.highlightStyle = 1;
      this.controlsItem = new Graphics2(0, new int[]{53, 52});
      this.controlsItem.animWait = 29;
      this.controlsItem.dir = 0;
      this.controlsItem.highlightStyle = 1;
      this.gridItem = new Graphics2(0, new int[]{7, 8});
      // Unlike the other toggles, this one's animWait depends on how many strings are loaded, cast
      // to short.
      this.gridItem.animWait = (short)(strings.length + 129);
      this.gridItem.dir = 0;
      this.gridItem.highlightStyle = 1;
      this.resetScoresCommand = createChoice(54, strings);
      this.resumeCommand = createChoice(13, strings);
      restartCommand = createChoice(33, strings);
      this.resetYesCommand = createChoice(9, strings);
      this.leaveGameCommand = createChoice(4, strings);
      this.leaveYesCommand = new Graphics2(0, 9, (byte)0);
      quitYesCommand = new Graphics2(0, 9, (byte)0);
      backCommand = createLink(5, menu);
      // timerItem survives createRoot calls, so a countdown already running is not reset.
      if (timerItem == null) {
         timerItem = new Graphics2(0, 1, (byte)0);
      }

      pauseMenu = createFrame();
      pauseMenu.cursor = 17;
      pauseMenu.posX = screenWidth / 2;
      // The pause menu's height leaves 35 pixels at the top and 12 at the bottom. For example, a
      // 208-pixel screen gives viewSize 161, which is also used as spanLimit.
      pauseMenu.viewSize = screenHeight - 35 - 12;
      pauseMenu.spanLimit = pauseMenu.viewSize;
      pauseMenu.addItem(this.resumeCommand);
      pauseMenu.addItem(restartCommand);
      pauseMenu.addItem(this.settingsCommand);
      pauseMenu.addItem(this.helpCommand);
      pauseMenu.addItem(this.leaveGameCommand);
      pauseMenu.layoutItems();
      // cancelCommand can only be created after pauseMenu exists, because it returns to that
      // screen.
      cancelCommand = createLink(5, pauseMenu);
      createChoice(30, strings);
      createChoice(31, strings);
      // scoreCommand is the button item used by the license and credits dialogs built in
      // handleCommand.
      this.scoreCommand = createChoice(31, strings);
      createChoice(31, strings);
      // Both menu variants share soundItem and gridItem, so those must be created first, as they
      // are above.
      settingsMenu = this.createMenu(false);
      centeredSettingsMenu = this.createMenu(true);
      menu.layoutItems();
      return menu;
   }

   /**
    * Builds one of the two settings menus. The centered variant is the in-game one and leaves out
    * controlsItem and the reset command.
    */
   private Graphics2 createMenu(boolean centered) {
      Graphics2 menu = createFrame();
      menu.flags |= 65536;
      if (centered) {
         menu.cursor = 17;
         menu.posX = screenWidth / 2;
      }

      menu.addItem(this.soundItem);
      if (!centered) {
         menu.addItem(this.controlsItem);
      }

      menu.addItem(this.gridItem);
      // Resetting scores is offered only from the main-menu settings and only outside the demo.
      if (!centered && !demoOn) {
         menu.addItem(this.resetScoresCommand);
      }

      // Both variants share one back item. It is created by the first call and reused by the
      // second.
      if (this.settingsBackCommand == null) {
         this.settingsBackCommand = new Graphics2(0, 5, (byte)0);
      }

      menu.footItem = this.settingsBackCommand;
      menu.listener = this;
      menu.layoutItems();
      return menu;
   }

   public final void readRecordData(int type, Graphics2 stream) {
      // A null stream leaves every value as it was, so defaults set beforehand stay in place.
      if (stream != null) {
         switch (type) {
            case 0:
               // Type 0 holds the settings buffer followed by langIndex; restoring reads them
               // back in that same order.
               stream.readBytes(flags, 0, flags.length);
               // langIndex is read as one byte, matching writeRecordData's single writeByte.
               langIndex = stream.nextByte();
               break;
            case 1:
            default:
               break;
            case 2:
            case 3:
            case 4:
               // Field order here must match writeRecordData case 2 to 4: unlockedLevel, lives, then
               // every best score.
               unlockedLevel = stream.nextByte();
               lives = stream.nextByte();

               // Reads exactly bestScores.length ints, so the array must already exist with the
               // same length writeRecordData wrote (resetGameState makes it 20), or the stream falls out
               // of step.
               for (int i = 0; i < GameScreen.bestScores.length; i++) {
                  GameScreen.bestScores[i] = stream.readIntBE();
               }
         }
      }
   }

   public final void writeRecordData(int type, Graphics2 stream) {
      // Record 1 and unknown types write nothing, matching readRecordData, which reads nothing for
      // them.
      switch (type) {
         case 0:
            stream.writeBytes(flags, 0, flags.length);
            stream.writeByte(langIndex);
            break;
         case 1:
         default:
            break;
         case 2:
         case 3:
         case 4:
            // unlockedLevel and lives are written as single bytes, so they must stay within byte
            // range to come back intact; -1 survives as a signed byte.
            stream.writeByte(unlockedLevel);
            stream.writeByte(lives);

            for (int i = 0; i < GameScreen.bestScores.length; i++) {
               // Each score is written with writeInt and read back with readIntBE in the same
               // index order.
               stream.writeInt(GameScreen.bestScores[i]);
            }
      }
   }

   public final void onLanguageLoaded(Graphics2 input) {
      // New texts are merged into the existing array instead of replacing it.
      texts = mergeStrings(texts, input);
      dialogScreen = null;
      // Keeps strings[52] and strings[53] equal to texts[6] and texts[7] after every language
      // load.
      strings[52] = texts[6];
      strings[53] = texts[7];
   }

   public final void loadLevelData(Graphics2 input) {
      GameScreen.loadLevelData(input);
   }

   public final void paintBackground(Graphics2 screen) {
      int flags = screen.flags;
      // bare is true for flag 8 or 16. Flag 8 is handled first as a full black fill, so in the
      // branches below bare means flag 16.
      boolean bare = (flags & 24) != 0;
      if ((flags & 8) != 0) {
         Graphics2 g = Graphics2.instance;
         g.setClip(0, 0, screenWidth, screenHeight);
         g.setColor(0);
         g.fillRect(0, 0, screenWidth, screenHeight);
      } else if ((flags & 56) != 0) {
         if (gameState != null) {
            Graphics2 g = Graphics2.instance;
            g.setClip(0, 0, screenWidth, screenHeight);
            g.setColor(16777215);
            g.fillRect(0, 0, screenWidth, screenHeight);
            // The in-game heading text is drawn only on screens that are not bare.
            if (!bare) {
               g.setClip(0, 0, screenWidth, screenHeight);
               Graphics2.drawText(2, strings[37], screenWidth / 2, 5, 17);
            }
         } else {
            Graphics2 g = Graphics2.instance;
            g.setClip(0, 0, screenWidth, screenHeight);
            g.setColor(0);
            // The divider sits 53 pixels left of centre, with black to its left and white to its
            // right. For example, a 176-pixel screen puts it at x 35, with three grey lines at x
            // 34, 33 and 32.
            g.fillRect(0, 0, screenWidth / 2 - 64 + 11, screenHeight);
            g.setColor(16777215);
            g.fillRect(screenWidth / 2 - 64 + 11, 0, screenWidth, screenHeight);
            g.setColor(8421504);
            g.drawLine(screenWidth / 2 - 64 + 11 - 1, 0, screenWidth / 2 - 64 + 11 - 1, screenHeight);
            g.setColor(4934475);
            g.drawLine(screenWidth / 2 - 64 + 11 - 2, 0, screenWidth / 2 - 64 + 11 - 2, screenHeight);
            g.setColor(3355443);
            g.drawLine(screenWidth / 2 - 64 + 11 - 3, 0, screenWidth / 2 - 64 + 11 - 3, screenHeight);
            if (images[0] != null) {
               g.drawImage(images[0], screenWidth / 2 - 3, 10, 17);
            }

            if (images[2] != null) {
               // The second logo is anchored by its right edge 62 pixels right of centre, pulled
               // in to stay at least 2 pixels from the screen edge.
               int logoX = screenWidth / 2 + 64 - 2;
               if (logoX > screenWidth - 2) {
                  logoX = screenWidth - 2;
               }

               g.drawImage(images[2], logoX, 2, 24);
            }

            int framey = screen.posY - 3 - 3;
            int frameWidth = 0;
            int frameHeight;
            if ((flags & 131072) != 0) {
               frameHeight = screen.spanLimit;
            } else {
               // Without flag 131072, the box height follows the visible rows plus 12 pixels of
               // padding, with a minimum of 28. For example, 3 rows with a font height of 12 give
               // 3 * 15 + 12 = 57.
               frameHeight = Math.max(screen.visibleCount * (Graphics2.fontHeightAt(screen.rows) + 3) + 6 + 6, 28);
            }

            frameWidth = screen.viewWidth;
            // The box stays centred and reaches 10 pixels beyond the view on each side: x is
            // (screenWidth - viewWidth) / 2 - 10 and the width is viewWidth + 20.
            int framex = (screenWidth - frameWidth) / 2 - 3 - 7;
            frameWidth = frameWidth + 6 + 14;
            if (bare) {
               GameScreen.drawDialogBox(framex, framey, frameWidth, frameHeight, 9, true);
            }
         }
      }
   }

   public final void paintItem(Graphics2 screen) {
      // The counter advances even when screen is null, so the blink keeps its pace.
      paintCount++;
      if (screen != null) {
         Graphics2 g = Graphics2.instance;
         g.setClip(0, 0, screenWidth, screenHeight);
         super.paintItem(screen);
      }
   }

   public final void drawLoadingScreen() {
      Graphics2 g = Graphics2.instance;
      g.setColor(0);
      g.fillRect(0, 0, screenWidth, screenHeight);
      if (wrappedLines != null) {
         int lineHeight = Graphics2.fontHeightAt(3);
         // Places the block so that it ends at the screen's middle, but never starts above one
         // line height. For example, a 208-pixel screen with 14-pixel lines and 4 lines starts at
         // 104 - 56 = 48.
         int top = Math.max(lineHeight, screenHeight / 2 - wrappedLines.length * lineHeight);

         for (int i = 0; i < wrappedLines.length; i++) {
            Graphics2.drawText(3, wrappedLines[i], screenWidth / 2, top, 17);
            top += lineHeight;
         }
      }

      int lineHeight = Graphics2.fontHeightAt(3);
      // The status text sits three lines plus 16 pixels above the bottom, and the bar sits two
      // lines below the text.
      int top = screenHeight - 12 - 1 - lineHeight * 3 - 3;
      Graphics2.drawText(3, strings[15], 5, top, 20);
      if (progressValue > 0) {
         // progressValue counts in tenths. For example, 5 on a 176-pixel screen fills 5 * 166 / 10
         // = 83 of the bar's 166 pixels.
         drawProgressBar(screenWidth / 2, top + lineHeight * 2, barForeground, barBackground, screenWidth - 10, progressValue * (screenWidth - 10) / 10, 0, true);
      }
   }

   public static void wrapTexts() {
      if (wrappedLines == null) {
         // Chooses one loading text using Graphics2.randomInRange(67, 71) and wraps it to
         // screenWidth - 10. An existing value is kept until it is cleared.
         wrappedLines = Graphics2.wrapText(texts[Graphics2.randomInRange(67, 71)], screenWidth - 10, 3);
      }

      if (statusLines == null) {
         statusLines = Graphics2.wrapText(texts[23] + " '" + texts[109] + "' " + texts[25], screenWidth - 10, 2);
      }
   }

   public final void handleKey(Graphics2 screen, int keyCode) {
      super.handleKey(screen, keyCode);
   }

   public final void startRound() {
      // Loading state and progress are reset before the loader starts, so the loading screen
      // begins with an empty bar.
      loading = true;
      BattleScreen.slideOffset = 0;
      progressValue = 0;
      startRoundLoader(0);
      wrapTexts();
      // Removes the current menu screen before the battle screen takes over.
      this.setCurrent(null);
      Graphics2.stopPlaying();
      // The BattleScreen is created once and then reset and resumed for every round.
      if (gameState == null) {
         gameState = new BattleScreen();
      }

      gameState.reset();
      gameState.resume();
   }

   public final void returnToMenu() {
      super.returnToMenu();
      wrappedLines = null;
      // exitRequested 3 stores setting 6 in record 0, so the ended trial is remembered across
      // runs, then shows the timed message. A value of 4 opens the info panel.
      if (GameScreen.exitRequested == 3) {
         setFlag(6, 1);
         storeRecord(0);
         this.showMessage(timerItem, 42);
      } else if (GameScreen.exitRequested == 4) {
         this.createInfoPanel(backCommand);
      } else {
         this.setCurrent(root);
      }
   }

   public static void saveProgress() {
      GameScreen2.instance.storeRecord(2);
   }

   private void showMessage(Graphics2 command, int timer) {
      // The current language's demo name decides whether the message gets an accept button. A
      // missing demo message falls back to the text DEMO.
      String packName = demoNames[langIndex];
      String levelName = demoMessages[langIndex];
      if (levelName == null) {
         levelName = "DEMO";
      }

      Graphics2 fallback = command == null ? timerItem : command;
      // The timer is stored as a byte, so values above 127 would wrap. handleCommand ignores
      // timerItem until onMenuTick brings it down to zero.
      timerItem.timer = (byte)timer;
      if (packName != null) {
         if (acceptCommand == null) {
            acceptCommand = createChoice(47, strings);
         }

         String s1 = levelName + " ";
         String s2 = s1 + texts[5];
         String bul = packName;
         dialogTitle = bul;
         dialogScreen = this.createPanel(s2, acceptCommand, fallback);
         this.setCurrent(dialogScreen);
      } else {
         this.setCurrent(this.createPanel(levelName, null, fallback));
      }
   }

   public final void onMenuTick() {
      // Counts down one step per menu tick and stops at zero, so the value never goes negative.
      if (timerItem != null && timerItem.timer > 0) {
         timerItem.timer--;
      }
   }

   protected final void clearImages() {
      this.brandImageA = null;
      this.brandImageB = null;
   }

   public final boolean advanceStep() {
      // Measured before step and splashState change, so each phase compares against the time its
      // own phase began.
      int elapsed = (int)PlatformUtil.currentTimeMillis() - this.stateStartTime;
      // step pauses at 3 and at 11; it goes past 3 only when other code moves it on.
      if (step != 3 && step != 11) {
         step++;
      }

      // The first two calls only advance step. The third call raises step to 3, then runs phase 0,
      // which loads both brand images.
      if (step <= 2) {
         return false;
      } else {
         switch (this.splashState) {
            case 0:
               this.splashState = 1;
               this.brandImageA = Graphics2.loadImageFile("/br0");
               this.brandImageB = Graphics2.loadImageFile("/br1");
               PlatformUtil.requestRepaint();
               this.stateStartTime = (int)PlatformUtil.currentTimeMillis();
               return false;
            case 1:
               // After 2 seconds on brand image A, this moves to image B and returns true, unlike
               // the other phase changes, which return false.
               if (elapsed > 2000) {
                  this.splashState = 2;
                  PlatformUtil.requestRepaint();
                  this.stateStartTime = (int)PlatformUtil.currentTimeMillis();
                  return true;
               }

               return false;
            case 2:
               if (elapsed > 2000) {
                  // The language's title image is used only when langIndex is a valid index into
                  // langCodes, falling back to the generic one when that load returns null.
                  if (langCodes != null && langIndex >= 0 && langIndex < langCodes.length) {
                     this.brandImageA = null;
                     this.brandImageB = null;
                     this.splashImage = Graphics2.loadImageFile("/splash");
                     if (images != null) {
                        images[2] = Graphics2.loadImageFile("/st__" + langCodes[langIndex].toLowerCase());
                        if (images[2] == null) {
                           images[2] = Graphics2.loadImageFile("/st");
                        }
                     }
                  }

                  this.splashState = 3;
                  PlatformUtil.requestRepaint();
                  this.stateStartTime = (int)PlatformUtil.currentTimeMillis();
               }

               return false;
            case 3:
               PlatformUtil.requestRepaint();
               if (elapsed > 4000) {
                  // Without a demo text in texts[131], the splash ends after 4 seconds. Otherwise
                  // phase 4 shows that text for 10 seconds.
                  if (!demoOn || texts == null || texts[131] == null || texts[131].length() <= 1) {
                     return true;
                  }

                  wrappedLines = Graphics2.wrapText(texts[131], screenWidth - 14, 3);
                  this.splashState = 4;
                  PlatformUtil.requestRepaint();
                  this.stateStartTime = (int)PlatformUtil.currentTimeMillis();
               }

               return false;
            case 4:
               PlatformUtil.requestRepaint();
               if (elapsed > 10000) {
                  // Frees the banner and the demo text before reporting that the splash is done.
                  this.splashImage = null;
                  wrappedLines = null;
                  return true;
               }

               return false;
            default:
               return true;
         }
      }
   }

   public final void drawSplash() {
      Graphics2 g = Graphics2.instance;
      g.setClip(0, 0, screenWidth, screenHeight);
      switch (this.splashState) {
         case 1:
            // Brand image A is drawn only once the loading step is past 2.
            if (this.brandImageA != null && step > 2) {
               Graphics2 graphics = Graphics2.instance;
               graphics.setColor(16777215);
               graphics.setClip(0, 0, screenWidth, screenHeight);
               graphics.fillRect(0, 0, screenWidth, screenHeight);
               graphics.drawImage(this.brandImageA, screenWidth / 2, screenHeight / 2, 3);
            }
            break;
         case 2:
            if (this.brandImageB != null) {
               Graphics2 graphics = Graphics2.instance;
               graphics.setColor(16777215);
               graphics.setClip(0, 0, screenWidth, screenHeight);
               graphics.fillRect(0, 0, screenWidth, screenHeight);
               graphics.drawImage(this.brandImageB, screenWidth / 2, screenHeight / 2, 3);
            }
            break;
         case 3:
            g.setColor(0);
            // Uses the same split background and divider as the main menu in paintBackground, so
            // the splash hands over to the menu with no visible change.
            g.fillRect(0, 0, screenWidth / 2 - 64 + 11, screenHeight);
            g.setColor(16777215);
            g.fillRect(screenWidth / 2 - 64 + 11, 0, screenWidth, screenHeight);
            g.setColor(8421504);
            g.drawLine(screenWidth / 2 - 64 + 11 - 1, 0, screenWidth / 2 - 64 + 11 - 1, screenHeight);
            g.setColor(4934475);
            g.drawLine(screenWidth / 2 - 64 + 11 - 2, 0, screenWidth / 2 - 64 + 11 - 2, screenHeight);
            g.setColor(3355443);
            g.drawLine(screenWidth / 2 - 64 + 11 - 3, 0, screenWidth / 2 - 64 + 11 - 3, screenHeight);
            if (images != null && images[0] != null) {
               g.drawImage(
                  images[0], (screenWidth - images[0].image.getWidth()) / 2 - 3, 10 + (screenHeight - images[0].image.getHeight()) / 2, 20
               );
            }

            int bottomOfLogoY = 0;
            if (images != null && images[2] != null) {
               bottomOfLogoY = getImageHeight(2) + 2;
               int px = screenWidth / 2 + 64 - 2;
               if (px > screenWidth - 2) {
                  px = screenWidth - 2;
               }

               g.drawImage(images[2], px, 2, 24);
            }

            if (this.splashImage != null) {
               // The banner sits on the bottom edge, but never higher than 12 pixels above the
               // bottom of the title logo.
               int bannerY = Math.max(screenHeight - this.splashImage.image.getHeight(), bottomOfLogoY - 12);
               g.drawImage(this.splashImage, (screenWidth - 128) / 2 + 10, bannerY, 20);
            }

            if (step < 9) {
               // For example, a 176-pixel screen gives barWidth 140, and step 4 fills 140 * 4 / 9
               // = 62 pixels.
               int barWidth = 80 * screenWidth / 100;
               // The bar fills over step 0 to 9 and is capped at 80% of the screen width;
               // it is hidden from 9 onward.
               int filled = Math.min(barWidth, barWidth * step / 9);
               // Placed four pixels up from the bottom. drawProgressBar then raises the bar by its
               // thickness plus two.
               int barBottom = screenHeight - loadingColors.length;
               drawProgressBar(screenWidth / 2, barBottom, loadingColors, loadingBackground, barWidth, filled, 0, false);
            }
            break;
         case 4:
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight);
            if (wrappedLines != null) {
               int lineHeight = Graphics2.fontHeightAt(3);
               // The demo text starts 10 pixels from the top, with one font-3 line height between
               // lines.
               int top = 10;

               for (int i = 0; i < wrappedLines.length; i++) {
                  Graphics2.drawText(3, wrappedLines[i], screenWidth / 2, top, 17);
                  top += lineHeight;
               }
            }
      }
   }

   /**
    * filled is the length of the filled part in pixels; the bar's thickness is one row per entry in
    * fgColors.
    */
   public static void drawProgressBar(int cx, int cy, int[] fgColors, int[] bgColors, int barWidth, int filled, int style, boolean rounded) {
      Graphics2 g = Graphics2.instance;
      g.setClip(0, 0, screenWidth, screenHeight);
      // x is the bar's left edge, and y is its first row, placed above cy by the row count plus
      // two.
      int x = cx - (barWidth + 2) / 2;
      int y = cy - (fgColors.length + 2);
      g.setColor(bgColors[0]);
      if (style == 0) {
         // Style 0 first fills a rectangle one pixel larger on each side in bgColors[0], forming
         // the border.
         g.fillRect(x - 1, y - 1, barWidth + 2, fgColors.length + 2);
      } else if (style == 1) {
         g.drawLine(x, y - 1, x + barWidth - 1, y - 1);
         g.drawLine(x, y + fgColors.length, x + barWidth - 1, y + fgColors.length);
         // With rounded set, the side lines skip the corner pixels. Without it, they extend one
         // pixel further at both ends.
         if (rounded) {
            g.drawLine(x - 1, y, x - 1, y + fgColors.length - 1);
            g.drawLine(x + barWidth, y, x + barWidth, y + fgColors.length - 1);
         } else {
            g.drawLine(x - 1, y - 1, x - 1, y + fgColors.length);
            g.drawLine(x + barWidth, y - 1, x + barWidth, y + fgColors.length);
         }
      }

      for (int i = 0; i < fgColors.length; i++) {
         switch (style) {
            case 0:
               // The empty part of each row is drawn in that row's background colour, then the
               // filled part is drawn over its left side.
               if (filled < barWidth) {
                  g.setColor(bgColors[i]);
                  g.drawLine(x + filled, y, x + barWidth - 1, y);
               }

               // A filled value of 0 or 1 draws no foreground, so the bar looks empty until it
               // reaches 2 pixels.
               if (filled > 1) {
                  g.setColor(fgColors[i]);
                  g.drawLine(x, y, x + filled - 1, y);
               }
               break;
            case 1:
               if (filled > 1) {
                  g.setColor(fgColors[i]);
                  g.drawLine(x, y, x + filled - 1, y);
               }
               break;
            case 2:
               if (filled > 1) {
                  g.setColor(fgColors[i]);
                  // Style 2 grows the filled part outward from the bar's centre instead of from
                  // its left end.
                  g.drawLine(x + barWidth / 2 - filled / 2, y, x + barWidth / 2 - filled / 2 + filled - 1, y);
               }
         }

         y++;
      }
   }

   static void loadImageSlot(String resource, int index) {
      // The slot is cleared first, so it stays null when the resource cannot be opened.
      images[index] = null;
      Graphics2 stream;
      if ((stream = Graphics2.openResource(resource)) != null) {
         Graphics2.loadImage(stream, images, imageFlags, index, -1);
         if (stream != null) {
            // The stream is closed only after the image has been read from it into the slot.
            stream.closeInput();
         }
      }
   }

   public static void clearImageSlot(int index) {
      images[index] = null;
   }

   private void showHelpMenu(Graphics2 back, boolean centered) {
      // Builds a new help menu and new help commands on every call, so handleCommand's identity
      // checks always match the most recent menu.
      Graphics2 menu = createFrame();
      if (centered) {
         // The centered variant is used when the menu is opened from the pause menu, matching the
         // pause menu's centred layout.
         menu.cursor = 17;
         menu.posX = screenWidth / 2;
      }

      menu.flags |= 1;
      menu.footItem = back;
      // The about entry is a text item made from strings[29], while the help and rules entries are
      // choices taken from texts.
      this.aboutCommand = createText(strings[29]);
      this.helpPageCommand = createChoice(18, texts);
      this.rulesCommand = createChoice(26, texts);
      this.helpBackCommand = createChoice(5, strings);
      menu.addItem(this.aboutCommand);
      menu.addItem(this.helpPageCommand);
      menu.addItem(this.rulesCommand);
      menu.listener = this;
      menu.layoutItems();
      this.setCurrent(menu);
   }
}
