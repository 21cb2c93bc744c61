public final class GameCanvas extends GameConfig {
   private Command startCommand;
   private Command helpCommand;
   private Command playCommand;
   private Command backToMenuCommand;
   private Command infoCommand;
   private Command okCommand;
   private static Command restartCommand;
   private static Command backCommand;
   private static Command cancelCommand;
   private Command optionsCommand;
   private Command rulesCommand;
   private Command aboutCommand;
   private Command quitCommand;
   private Command scoreCommand;
   private Command resetCommand;
   private Command continueCommand;
   private Command settingsCommand;
   private Command replayCommand;
   public static Command extraCommand;
   private Command confirmCommand;
   private static TextRenderer menuScreen;
   private static TextRenderer centeredMenuScreen;
   private Command menuCommand;
   private Command leftItem;
   private Command rightItem;
   private Command centerItem;
   private Command pauseCommand;
   private static Command licenseCommand;
   private static TextRenderer dialogScreen;
   private static Command acceptCommand;
   private static Command timerItem;
   private static Command creditsCommand;
   private boolean actionPending;
   public static String[] texts;
   public static String[] wrappedLines;
   public static String[] statusLines;
   static int currentLevel;
   private static int paintCount;
   private static int animFrame;
   private static String dialogTitle;
   static int lives = 3;
   static int selectedIndex = -1;
   static byte retries;
   public static Sprite audioPlayer;
   private int stateStartTime;
   private int splashState;
   private Bitmap brandImageA;
   private Bitmap brandImageB;
   private Bitmap splashImage;
   private static int[] loadingColors = new int[]{12565441, 12565441, 12565441, 12565441};
   private static int[] loadingOffsets = new int[]{0, 0, 0, 0};
   static final int[] barForeground = new int[]{6837334, 5256502, 3415584, 1246984};
   static final int[] barBackground = new int[]{16645361, 16645361, 16645361, 16645361};
   static final int[] ghostColors = new int[]{12320648, 4578646};
   static final int[] dimColors = new int[]{5331024, 5331024};
   static final int[] frameColors = new int[]{12320648, 12320648, 4578646, 4578646};
   static final int[] selectionColors = new int[]{49407, 34047};
   static final int[] focusColors = new int[]{5331024, 5331024};

   protected final void initialize() {
      this.clearImages();
      this.setView(1);
      resetGameState();
      this.setView(2);
      PathGraph.build();
      if (audioPlayer == null) {
         audioPlayer = new Sprite(1);
         Sprite.configure(1);
      }

      Sprite.play();
   }

   protected final void resetDisplay() {
      this.showMessage(timerItem, 0);
   }

   protected final TextRenderer createRootScreen() {
      TextRenderer screen = super.createRootScreen();
      TextRenderer screen0 = screen;
      screen.flags |= 1;
      return screen0;
   }

   public final void handleCommand(Command command, TextRenderer screen) {
      if (command != null) {
         // Screens flagged 4096 are level pickers: the chosen item's index becomes the level, then
         // the level is refreshed and saved before the current screen is rebuilt.
         if ((screen.flags & 4096) != 0) {
            levelIndex = command.index;
            setMode(0);
            refreshLevel();
            saveSettings();
            this.setScreen(getCurrentScreen());
         } else if ((screen.flags & 8192) != 0) {
            if (command.index > 0) {
               setSetting(2, 1);
            }
         } else if (command == licenseCommand) {
            dialogTitle = licenseLink;
            dialogScreen = this.createTitledDialog(this.scoreCommand, mainMenu, strings[25] + " " + texts[5]);
            // Keeps the dialog at least 35 pixels from the top, below the logo drawn by
            // paintScreen.
            if (dialogScreen.top < 35) {
               dialogScreen.top = 35;
            }

            this.setScreen(dialogScreen);
         } else if (command == creditsCommand) {
            dialogTitle = sponsorName;
            String text = levelNames[levelIndex];
            if (text == null) {
               text = levelNames[0];
            }

            dialogScreen = this.createTitledDialog(this.scoreCommand, mainMenu, text);
            if (dialogScreen.top < 35) {
               dialogScreen.top = 35;
            }

            this.setScreen(dialogScreen);
         } else if (screen == dialogScreen && command == dialogScreen.defaultItem) {
            playMusic(dialogTitle);
         } else if (command == this.settingsCommand) {
            this.resumeGame();
         } else if (command == this.backToMenuCommand) {
            // Leaving from the pause screen uses cancelCommand, which goes back to pauseScreen;
            // from anywhere else backCommand returns to the main menu.
            Command target = screen != pauseScreen ? backCommand : cancelCommand;
            resetPending();
            this.navigate(target);
         } else if (command != this.playCommand && command != this.quitCommand) {
            if (command == this.helpCommand) {
               if (extraCommand == null) {
                  extraCommand = new Command(0, 9);
               }

               this.setScreen(this.createDialog(extraCommand, mainMenu, strings[35]));
            } else if (command == extraCommand) {
               // In trial mode a text of one character or less counts as absent, so the store
               // opens directly instead of showing a message.
               if (trialMode && strings[46].length() > 1) {
                  Command target = timerItem;
                  GameConfig canvas = this;
                  String text = levelSubtitles[levelIndex];
                  String bul = strings[46];
                  // target is always timerItem here, so bl is timerItem either way.
                  Command bl = target == null ? timerItem : target;
                  if (text != null) {
                     if (acceptCommand == null) {
                        acceptCommand = createCommand(47, strings);
                     }

                     dialogTitle = text;
                     dialogScreen = canvas.createMessageDialog(bul, acceptCommand, bl);
                     canvas.setScreen(dialogScreen);
                  } else {
                     canvas.setScreen(canvas.createMessageDialog(bul, null, bl));
                  }
               } else {
                  PlatformUtil.openStore();
               }
            } else if (command == timerItem) {
               if (timerItem.timer <= 0) {
                  PlatformUtil.openStore();
               }
            } else if (command == this.continueCommand) {
               this.setScreen(this.createDialog(this.replayCommand, pauseScreen, texts[3]));
            } else if (command == this.replayCommand) {
               GameBase.resultState = 2;
               this.handleResultState();
            } else if (command == this.confirmCommand) {
               // Reloads the three toggles from saved settings 2 to 4 so the menu shows the stored
               // values, dropping any unsaved edits.
               this.leftItem.value = getByte(2);
               this.rightItem.value = getByte(3);
               this.centerItem.value = getByte(4);
               // Clearing actionPending means a later menuCommand will not call setMode(0).
               this.actionPending = false;
               // With no game screen yet the menu opened from the main menu is shown; during a
               // game the centered variant is used.
               if (gameScreen == null) {
                  this.setScreen(menuScreen);
               } else {
                  this.setScreen(centeredMenuScreen);
               }
            } else if (command == null) {
               this.actionPending = true;
               setSetting(1, ((Command)null).value);
            } else if (command == this.leftItem) {
               this.actionPending = true;
               setSetting(2, this.leftItem.value);
               // The sound preview only plays on the full menu, not the centered in-game one.
               if (currentScreen != centeredMenuScreen) {
                  SoundPlayer.playSound(8);
               }
            } else if (command == null) {
               this.actionPending = true;
               levelIndex = (byte)((Command)null).value;
               refreshLevel();
               saveSettings();
               statusLines = null;
            } else if (command == this.rightItem) {
               this.actionPending = true;
               setSetting(3, this.rightItem.value);
            } else if (command == this.centerItem) {
               this.actionPending = true;
               setSetting(4, this.centerItem.value);
            } else if (command == this.pauseCommand) {
               this.setScreen(this.createDialog(this.resetCommand, menuScreen, strings[36]));
            } else if (command == this.resetCommand) {
               resetGameState();
               this.engine.play(2);
               this.setScreen(mainMenu);
            } else if (command == this.menuCommand) {
               // Applies setMode(0) only when one of the toggles changed since the menu was
               // opened.
               if (this.actionPending) {
                  setMode(0);
               }

               if (gameScreen == null) {
                  SoundPlayer.playSound(0);
                  this.setScreen(mainMenu);
               } else {
                  this.setScreen(pauseScreen);
               }
            } else if (command == this.infoCommand) {
               // Picks a row count between 8 and 12 for the info form.
               int rows = RandomUtil.chooseSize(8, 12);
               int formWidth = screenWidth - 2;
               TextRenderer formScreen = new TextRenderer(formWidth, rows);
               formScreen.flags = 131336;
               formScreen.centerX = screenWidth / 2;
               formScreen.top = 8;
               formScreen.anchor = 17;
               formScreen.font = 3;
               if (formScreen.lines != null) {
                  formScreen.lines.removeAllElements();
               }

               String header = strings[32] + "||";
               formScreen.addLine(header + "|" + texts[0] + ": " + GameBase.tileIndexes[4] + "||");
               formScreen.defaultItem = null;
               this.okCommand = createBackCommand(5, mainMenu);
               formScreen.softKeyCommand = this.okCommand;
               formScreen.owner = this;
               formScreen.show();
               this.setScreen(formScreen);
            } else if (command == this.okCommand) {
               this.setScreen(mainMenu);
            } else if (command == restartCommand) {
               wrappedLines = null;
               this.startNewGame();
            } else if (command == this.startCommand) {
               // Setting 6 is set to 1 when a trial run ends with resultState 3; after that,
               // starting a game only shows the timed message.
               if (trialMode && getByte(6) == 1) {
                  this.showMessage(timerItem, 42);
                  return;
               }

               // A fresh game resets the level, cursor, scroll position and lives to their
               // starting values; restartCommand skips these and keeps current progress.
               currentLevel = 0;
               GameBase.cursorX = 0;
               GameBase.cursorY = 0;
               GameBase.posY = 0;
               lives = 3;
               this.startNewGame();
            }

            // This second chain runs after the first, so a command can reach it even when the
            // first chain found no match.
            if (command == this.optionsCommand) {
               resetPending();
               TextRenderer options = createPlainScreen();
               options.flags = options.flags;
               options.softKeyCommand = createBackCommand(5, screen);
               TextRenderer formScreen = this.createPagedScreen(options, 1, 0);
               formScreen.owner = this;
               formScreen.show();
               this.setScreen(formScreen);
            } else if (command == this.rulesCommand) {
               resetPending();
               TextRenderer options = createPlainScreen();
               options.flags = options.flags;
               options.softKeyCommand = createBackCommand(5, screen);
               // Help images are loaded only on first use; the showNameInput branch clears slots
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

               // Each rule pairs an icon with a line made of a bold title, a bar separator, then
               // the description.
               options.addLine(texts[26] + "|");
               StringBuffer boldLine = new StringBuffer().append(texts[27]).append("|");
               String bl = boldLine + texts[34] + "|";
               options.addItem(new Command(4, images[19]));
               options.addLine(bl);
               boldLine = new StringBuffer().append(texts[28]).append("|");
               bl = boldLine + texts[35] + "|";
               options.addItem(new Command(4, images[20]));
               options.addLine(bl);
               boldLine = new StringBuffer().append(texts[29]).append("|");
               bl = boldLine + texts[36] + "|";
               options.addItem(new Command(4, images[21]));
               options.addLine(bl);
               boldLine = new StringBuffer().append(texts[30]).append("|");
               bl = boldLine + texts[37] + "|";
               options.addItem(new Command(4, images[22]));
               options.addLine(bl);
               boldLine = new StringBuffer().append(texts[32]).append("|");
               bl = boldLine + texts[39] + "|";
               options.addItem(new Command(4, images[24]));
               options.addLine(bl);
               options.owner = this;
               options.show();
               this.setScreen(options);
            } else if (command == this.aboutCommand) {
               resetPending();
               TextRenderer options = createPlainScreen();
               options.flags = options.flags;
               options.softKeyCommand = createBackCommand(5, screen);
               options.addLine(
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
               options.owner = this;
               options.show();
               this.setScreen(options);
            }
         } else {
            // Clears the help images before rebuilding the sub-menu so they do not stay in memory.
            images[19] = null;
            images[20] = null;
            images[21] = null;
            images[22] = null;
            images[23] = null;
            images[24] = null;
            images[25] = null;
            Command safeCmd = screen != pauseScreen ? backCommand : cancelCommand;
            boolean name = screen == pauseScreen;
            this.showNameInput(safeCmd, name);
         }
      }
   }

   protected final void paintItem(TextRenderer screen, Command command, int mode) {
      Painter g = PlatformUtil.getCanvas();
      // Only a focused item on a screen flagged 32 takes part in blinking.
      boolean flag = (screen.flags & 32) != 0 && screen.focusedItem == command;
      if ((screen.flags & 4096) != 0) {
         // the focused item blinks
         if (!flag || (paintCount & 4) != 0) {
            command.paint(g, mode);
         }
      } else {
         command.paint(g, mode);
      }
   }

   /**
    * Image 8 holds two frames side by side; each lasts 6 calls, giving a 12-call cycle.
    */
   public static void drawAnimatedIcon(int x, int y, int tint) {
      if (images[8] != null) {
         animFrame++;
         int frameWidth = imageWidth(8) / 2;
         int height = imageHeight(8);
         RandomUtil.drawImageRegion(images[8], (animFrame % 12 < 6 ? 0 : 1) * frameWidth, 0, frameWidth, height, x, y, tint);
      }
   }

   public final void drawScrollIndicators(boolean showLeft, boolean showRight, boolean showUp, boolean showDown, int x, int y) {
      if (showLeft || showRight || showUp || showDown) {
         if (showRight || showLeft) {
            Bitmap arrows = images[5];
            Bitmap arrows1 = arrows;
            int width = arrows.image.getWidth();
            Bitmap img = arrows1;
            // The arrows image stacks two arrows vertically: the top half is drawn for the right
            // arrow, the bottom half for the left.
            int half = arrows1.image.getHeight() / 2;
            int top = y - half;
            if (showRight) {
               RandomUtil.drawImageRegion(img, 0, 0, width, half, x - 1, top, 24);
            }

            if (showLeft) {
               RandomUtil.drawImageRegion(img, 0, half, width, half, x + 1, top, 20);
            }
         }
      }
   }

   /**
    * cursorY of -1 and selectedIndex of -1 mean nothing is selected; tileIndexes is created once
    * and zeroed afterwards instead of being reallocated.
    */
   private static void resetGameState() {
      selectedIndex = -1;
      GameBase.cursorY = -1;
      GameBase.cursorX = 0;
      GameBase.posY = 0;
      if (GameBase.tileIndexes == null) {
         GameBase.tileIndexes = new int[20];
      }

      RandomUtil.fill(GameBase.tileIndexes, 0);
      retries = 3;
   }

   protected final TextRenderer buildMenu() {
      TextRenderer screen = createScreen();
      TextRenderer menu = screen;
      screen.flags |= 513;
      this.startCommand = createCommand(38, strings);
      this.infoCommand = createCommand(32, strings);
      this.confirmCommand = createCommand(17, strings);
      this.playCommand = createCommand(2, strings);
      this.backToMenuCommand = createCommand(3, strings);
      this.helpCommand = createCommand(1, strings);
      menu.softKeyCommand = null;
      menu.addItem(this.startCommand);
      if (trialMode && sponsorName != null) {
         creditsCommand = createCommand(142, texts);
         menu.addItem(creditsCommand);
      }

      menu.addItem(this.infoCommand);
      if (licenseLink != null) {
         licenseCommand = createCommand(136, texts);
         menu.addItem(licenseCommand);
      }

      menu.addItem(this.confirmCommand);
      menu.addItem(this.playCommand);
      menu.addItem(this.backToMenuCommand);
      menu.addItem(this.helpCommand);
      this.leftItem = new Command(0, new int[]{8, 7});
      this.leftItem.y = 21;
      this.leftItem.x = 0;
      this.leftItem.anchor = 1;
      this.rightItem = new Command(0, new int[]{53, 52});
      this.rightItem.y = 29;
      this.rightItem.x = 0;
      this.rightItem.anchor = 1;
      this.centerItem = new Command(0, new int[]{7, 8});
      // The y value is derived from the number of loaded strings, so it changes if the string
      // table grows.
      this.centerItem.y = (short)(strings.length + 129);
      this.centerItem.x = 0;
      this.centerItem.anchor = 1;
      this.pauseCommand = createCommand(54, strings);
      this.settingsCommand = createCommand(13, strings);
      restartCommand = createCommand(33, strings);
      this.resetCommand = createCommand(9, strings);
      this.continueCommand = createCommand(4, strings);
      this.replayCommand = new Command(0, 9);
      extraCommand = new Command(0, 9);
      backCommand = createBackCommand(5, menu);
      if (timerItem == null) {
         timerItem = new Command(0, 1);
      }

      pauseScreen = createScreen();
      pauseScreen.anchor = 17;
      pauseScreen.centerX = screenWidth / 2;
      // The pause menu sits 35 pixels plus 12 of soft-key bar above the bottom edge.
      pauseScreen.y = screenHeight - 35 - 12;
      pauseScreen.height = pauseScreen.y;
      pauseScreen.addItem(this.settingsCommand);
      pauseScreen.addItem(restartCommand);
      pauseScreen.addItem(this.confirmCommand);
      pauseScreen.addItem(this.playCommand);
      pauseScreen.addItem(this.continueCommand);
      pauseScreen.show();
      // cancelCommand can only be created after pauseScreen exists, because it returns to that
      // screen.
      cancelCommand = createBackCommand(5, pauseScreen);
      createCommand(30, strings);
      createCommand(31, strings);
      this.scoreCommand = createCommand(31, strings);
      createCommand(31, strings);
      // Both menu variants share leftItem and centerItem, so those must be created first, as they
      // are above.
      menuScreen = this.createMenu(false);
      centeredMenuScreen = this.createMenu(true);
      menu.show();
      return menu;
   }

   private TextRenderer createMenu(boolean centered) {
      TextRenderer screen = createScreen();
      TextRenderer menuScreen = screen;
      screen.flags |= 65536;
      if (centered) {
         menuScreen.anchor = 17;
         menuScreen.centerX = screenWidth / 2;
      }

      menuScreen.addItem(this.leftItem);
      if (!centered) {
         menuScreen.addItem(this.rightItem);
      }

      menuScreen.addItem(this.centerItem);
      if (!centered && !trialMode) {
         menuScreen.addItem(this.pauseCommand);
      }

      if (this.menuCommand == null) {
         this.menuCommand = new Command(0, 5);
      }

      menuScreen.softKeyCommand = this.menuCommand;
      menuScreen.owner = this;
      menuScreen.show();
      return menuScreen;
   }

   protected final void restoreState(int type, StateStream stream) {
      if (stream != null) {
         switch (type) {
            case 0:
               // Type 0 holds the settings buffer followed by levelIndex; restoring reads them
               // back in that same order.
               stream.readBytes(saveBuffer, 0, saveBuffer.length);
               levelIndex = stream.readByte();
               break;
            case 1:
            default:
               break;
            case 2:
            case 3:
            case 4:
               // Field order here must match saveState case 2 to 4: selectedIndex, lives, then
               // every tile index.
               selectedIndex = stream.readByte();
               lives = stream.readByte();

               // Reads exactly tileIndexes.length ints, so the array must already exist with the
               // same length saveState wrote (resetGameState makes it 20), or the stream falls out
               // of step.
               for (int i = 0; i < GameBase.tileIndexes.length; i++) {
                  GameBase.tileIndexes[i] = stream.readInt();
               }
         }
      }
   }

   protected final void saveState(int type, StateStream stream) {
      switch (type) {
         case 0:
            stream.writeBytes(saveBuffer, 0, saveBuffer.length);
            stream.writeByte(levelIndex);
            break;
         case 1:
         default:
            break;
         case 2:
         case 3:
         case 4:
            // selectedIndex and lives are written as single bytes, so they must stay within byte
            // range to come back intact; -1 survives as a signed byte.
            stream.writeByte(selectedIndex);
            stream.writeByte(lives);

            for (int i = 0; i < GameBase.tileIndexes.length; i++) {
               stream.writeInt(GameBase.tileIndexes[i]);
            }
      }
   }

   protected final void loadStrings(ResourceStream input) {
      texts = readStrings(texts, input);
      // Dropping the dialog makes it be rebuilt with the newly loaded texts.
      dialogScreen = null;
      // Strings 52 and 53 mirror texts 6 and 7, so they must be refreshed every time the texts are
      // reloaded.
      strings[52] = texts[6];
      strings[53] = texts[7];
   }

   protected final void loadResources(ResourceStream input) {
      GameBase.loadTileData(input);
   }

   protected final void paintScreen(TextRenderer screen) {
      int flags = screen.flags;
      // bare is true for flags 8 or 16; flag 8 paints plain black, while 16 or 32 get the full
      // background.
      boolean bare = (flags & 24) != 0;
      if ((flags & 8) != 0) {
         Painter g = PlatformUtil.getCanvas();
         g.setClip(0, 0, screenWidth, screenHeight);
         g.setColor(0);
         g.fillRect(0, 0, screenWidth, screenHeight);
      } else if ((flags & 56) != 0) {
         if (gameScreen != null) {
            Painter g = PlatformUtil.getCanvas();
            g.setClip(0, 0, screenWidth, screenHeight);
            g.setColor(16777215);
            g.fillRect(0, 0, screenWidth, screenHeight);
            if (!bare) {
               g.setClip(0, 0, screenWidth, screenHeight);
               FontUtil.drawText(2, strings[37], screenWidth / 2, 5, 17);
            }
         } else {
            Painter g = PlatformUtil.getCanvas();
            g.setClip(0, 0, screenWidth, screenHeight);
            g.setColor(0);
            // The dark panel ends at the centre minus 53; for a 176-wide screen that is x = 35.
            // The three lines to its left form a shaded edge.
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
               g.drawBitmap(images[0], screenWidth / 2 - 3, 10, 17);
            }

            if (images[2] != null) {
               int logoX = screenWidth / 2 + 64 - 2;
               // Keeps the logo's right edge at least 2 pixels inside the screen.
               if (logoX > screenWidth - 2) {
                  logoX = screenWidth - 2;
               }

               g.drawBitmap(images[2], logoX, 2, 24);
            }

            int framey = screen.top - 3 - 3;
            int frameWidth = 0;
            int frameHeight;
            if ((flags & 131072) != 0) {
               frameHeight = screen.height;
            } else {
               // Auto height is rows times (line height + 3) plus 12 of padding, never less than
               // 28; flag 131072 uses the screen's own height instead.
               frameHeight = Math.max(screen.rowCount * (FontUtil.lineHeight(screen.font) + 3) + 6 + 6, 28);
            }

            frameWidth = screen.width;
            // The frame extends 10 pixels to the left of a centred box and is 20 pixels wider than
            // its content.
            int framex = (screenWidth - frameWidth) / 2 - 3 - 7;
            frameWidth = frameWidth + 6 + 14;
            if (bare) {
               GameBase.drawFrame(framex, framey, frameWidth, frameHeight, 9, true);
            }
         }
      }
   }

   protected final void paintFrame(TextRenderer screen) {
      paintCount++;
      if (screen != null) {
         Painter g = PlatformUtil.getCanvas();
         g.setClip(0, 0, screenWidth, screenHeight);
         super.paintFrame(screen);
      }
   }

   protected final void paintLoadingScreen() {
      Painter g = PlatformUtil.getCanvas();
      g.setColor(0);
      g.fillRect(0, 0, screenWidth, screenHeight);
      if (wrappedLines != null) {
         int lineHeight = FontUtil.lineHeight(3);
         // The text block ends at mid-screen but never starts above one line height.
         int top = Math.max(lineHeight, screenHeight / 2 - wrappedLines.length * lineHeight);

         for (int i = 0; i < wrappedLines.length; i++) {
            FontUtil.drawText(3, wrappedLines[i], screenWidth / 2, top, 17);
            top += lineHeight;
         }
      }

      int lineHeight = FontUtil.lineHeight(3);
      int top = screenHeight - 12 - 1 - lineHeight * 3 - 3;
      FontUtil.drawText(3, strings[15], 5, top, 20);
      if (progressValue > 0) {
         // progressValue runs 0 to 10; for example 5 on a 176-wide screen fills 5 * 166 / 10 = 83
         // pixels.
         drawProgressBar(screenWidth / 2, top + lineHeight * 2, barForeground, barBackground, screenWidth - 10, progressValue * (screenWidth - 10) / 10, 0, true);
      }
   }

   public static void wrapTexts() {
      if (wrappedLines == null) {
         // The tip is chosen once at random from texts 67 to 71 and kept until wrappedLines is
         // cleared.
         wrappedLines = TextRenderer.wrap(texts[RandomUtil.randomInt(67, 71)], screenWidth - 10, 3);
      }

      if (statusLines == null) {
         statusLines = TextRenderer.wrap(texts[23] + " '" + texts[109] + "' " + texts[25], screenWidth - 10, 2);
      }
   }

   protected final void showScreen(TextRenderer screen, int keyCode) {
      super.showScreen(screen, keyCode);
   }

   protected final void startNewGame() {
      gameRunning = true;
      GameScreen.slideOffset = 0;
      progressValue = 0;
      setDifficulty(0);
      wrapTexts();
      // Clearing the screen before stopping sound and starting the game means no menu stays over
      // the game view.
      this.setScreen((TextRenderer)null);
      SoundPlayer.stopSound();
      if (gameScreen == null) {
         gameScreen = new GameScreen();
      }

      gameScreen.resetGameState();
      gameScreen.start();
   }

   protected final void handleResultState() {
      super.handleResultState();
      // Dropping the wrapped tip lets the next game pick a new random one.
      wrappedLines = null;
      if (GameBase.resultState == 3) {
         setSetting(6, 1);
         setMode(0);
         this.showMessage(timerItem, 42);
      } else if (GameBase.resultState == 4) {
         resetPending();
         this.navigate(backCommand);
      } else {
         this.setScreen(mainMenu);
      }
   }

   public static void playMenuMusic() {
      engine.play(2);
   }

   private void showMessage(Command command, int timer) {
      String packName = levelSubtitles[levelIndex];
      String levelName = levelNames[levelIndex];
      if (levelName == null) {
         levelName = "DEMO";
      }

      Command fallback = command == null ? timerItem : command;
      // The timer is stored as a byte, so a value above 127 wraps negative and counts as already
      // expired; the 42 used elsewhere fits.
      timerItem.timer = (byte)timer;
      if (packName != null) {
         if (acceptCommand == null) {
            acceptCommand = createCommand(47, strings);
         }

         String s1 = levelName + " ";
         String s2 = s1 + texts[5];
         String bul = packName;
         dialogTitle = bul;
         dialogScreen = this.createMessageDialog(s2, acceptCommand, fallback);
         this.setScreen(dialogScreen);
      } else {
         this.setScreen(this.createMessageDialog(levelName, null, fallback));
      }
   }

   protected final void tickTimer() {
      // Stops at zero rather than going negative, so a timer of 0 means expired and handleCommand
      // lets timerItem open the store.
      if (timerItem != null && timerItem.timer > 0) {
         timerItem.timer--;
      }
   }

   protected final void clearImages() {
      this.brandImageA = null;
      this.brandImageB = null;
   }

   protected final boolean updateSplashState() {
      // The time is cut to int; differences stay correct across wraparound as long as each step
      // lasts less than about 24 days.
      int elapsed = (int)PlatformUtil.currentTimeMillis() - this.stateStartTime;
      // loadProgress pauses at 3 and at 11; it goes past 3 only when other code moves it on.
      if (loadProgress != 3 && loadProgress != 11) {
         loadProgress++;
      }

      // Nothing is shown until three updates have passed.
      if (loadProgress <= 2) {
         return false;
      } else {
         switch (this.splashState) {
            case 0:
               this.splashState = 1;
               this.brandImageA = PlatformUtil.loadImage("/br0");
               this.brandImageB = PlatformUtil.loadImage("/br1");
               PlatformUtil.requestExit();
               this.stateStartTime = (int)PlatformUtil.currentTimeMillis();
               return false;
            case 1:
               if (elapsed > 2000) {
                  this.splashState = 2;
                  PlatformUtil.requestExit();
                  this.stateStartTime = (int)PlatformUtil.currentTimeMillis();
                  return true;
               }

               return false;
            case 2:
               if (elapsed > 2000) {
                  // The game-specific logo is used only when levelIndex is a valid index into
                  // gameIds, falling back to the generic one when that load returns null.
                  if (gameIds != null && levelIndex >= 0 && levelIndex < gameIds.length) {
                     this.brandImageA = null;
                     this.brandImageB = null;
                     this.splashImage = PlatformUtil.loadImage("/splash");
                     if (images != null) {
                        images[2] = PlatformUtil.loadImage("/st__" + gameIds[levelIndex].toLowerCase());
                        if (images[2] == null) {
                           images[2] = PlatformUtil.loadImage("/st");
                        }
                     }
                  }

                  this.splashState = 3;
                  PlatformUtil.requestExit();
                  this.stateStartTime = (int)PlatformUtil.currentTimeMillis();
               }

               return false;
            case 3:
               PlatformUtil.requestExit();
               if (elapsed > 4000) {
                  // The trial notice stage is entered only in trial mode when text 131 has more
                  // than one character; otherwise the splash ends after 4 seconds.
                  if (!trialMode || texts == null || texts[131] == null || texts[131].length() <= 1) {
                     return true;
                  }

                  wrappedLines = TextRenderer.wrap(texts[131], screenWidth - 14, 3);
                  this.splashState = 4;
                  PlatformUtil.requestExit();
                  this.stateStartTime = (int)PlatformUtil.currentTimeMillis();
               }

               return false;
            case 4:
               PlatformUtil.requestExit();
               // The trial notice stays for 10 seconds, then the splash image and text are freed.
               if (elapsed > 10000) {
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

   protected final void paintSplash() {
      Painter g = PlatformUtil.getCanvas();
      g.setClip(0, 0, screenWidth, screenHeight);
      switch (this.splashState) {
         case 1:
            // Brand image A is drawn only once loading has passed the first steps, or when there
            // is no game data.
            if (this.brandImageA != null && (loadProgress > 2 || gameData == null)) {
               Painter graphics = PlatformUtil.getCanvas();
               graphics.setColor(16777215);
               graphics.setClip(0, 0, screenWidth, screenHeight);
               graphics.fillRect(0, 0, screenWidth, screenHeight);
               graphics.drawBitmap(this.brandImageA, screenWidth / 2, screenHeight / 2, 3);
            }
            break;
         case 2:
            if (this.brandImageB != null) {
               Painter graphics = PlatformUtil.getCanvas();
               graphics.setColor(16777215);
               graphics.setClip(0, 0, screenWidth, screenHeight);
               graphics.fillRect(0, 0, screenWidth, screenHeight);
               graphics.drawBitmap(this.brandImageB, screenWidth / 2, screenHeight / 2, 3);
            }
            break;
         case 3:
            g.setColor(0);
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
               g.drawBitmap(
                  images[0], (screenWidth - images[0].image.getWidth()) / 2 - 3, 10 + (screenHeight - images[0].image.getHeight()) / 2, 20
               );
            }

            int bottomOfLogoY = 0;
            if (images != null && images[2] != null) {
               bottomOfLogoY = imageHeight(2) + 2;
               int px = screenWidth / 2 + 64 - 2;
               if (px > screenWidth - 2) {
                  px = screenWidth - 2;
               }

               g.drawBitmap(images[2], px, 2, 24);
            }

            if (this.splashImage != null) {
               // The banner sits on the bottom edge but is never pushed above 12 pixels over the
               // logo's bottom.
               int bannerY = Math.max(screenHeight - this.splashImage.image.getHeight(), bottomOfLogoY - 12);
               g.drawBitmap(this.splashImage, (screenWidth - 128) / 2 + 10, bannerY, 20);
            }

            if (loadProgress < 9) {
               int barLeft = 80 * screenWidth / 100;
               // The bar fills over loadProgress 0 to 9 and is capped at 80% of the screen width;
               // it is hidden from 9 onward.
               int filled = Math.min(barLeft, barLeft * loadProgress / 9);
               int barTop = screenHeight - loadingColors.length;
               drawProgressBar(screenWidth / 2, barTop, loadingColors, loadingOffsets, barLeft, filled, 0, false);
            }
            break;
         case 4:
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight);
            if (wrappedLines != null) {
               int lineHeight = FontUtil.lineHeight(3);
               int top = 10;

               for (int i = 0; i < wrappedLines.length; i++) {
                  FontUtil.drawText(3, wrappedLines[i], screenWidth / 2, top, 17);
                  top += lineHeight;
               }
            }
      }
   }

   /**
    * barHeight is really the filled length in pixels; the bar's thickness is one row per entry in
    * fgColors.
    */
   public static void drawProgressBar(int cx, int cy, int[] fgColors, int[] bgColors, int barWidth, int barHeight, int style, boolean rounded) {
      Painter g = PlatformUtil.getCanvas();
      g.setClip(0, 0, screenWidth, screenHeight);
      int x = cx - (barWidth + 2) / 2;
      int y = cy - (fgColors.length + 2);
      g.setColor(bgColors[0]);
      if (style == 0) {
         g.fillRect(x - 1, y - 1, barWidth + 2, fgColors.length + 2);
      } else if (style == 1) {
         g.drawLine(x, y - 1, x + barWidth - 1, y - 1);
         g.drawLine(x, y + fgColors.length, x + barWidth - 1, y + fgColors.length);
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
               // The unfilled rest of a row is drawn only while the fill is shorter than the bar.
               if (barHeight < barWidth) {
                  g.setColor(bgColors[i]);
                  g.drawLine(x + barHeight, y, x + barWidth - 1, y);
               }

               // A fill of 0 or 1 draws no filled part.
               if (barHeight > 1) {
                  g.setColor(fgColors[i]);
                  g.drawLine(x, y, x + barHeight - 1, y);
               }
               break;
            case 1:
               if (barHeight > 1) {
                  g.setColor(fgColors[i]);
                  g.drawLine(x, y, x + barHeight - 1, y);
               }
               break;
            case 2:
               if (barHeight > 1) {
                  g.setColor(fgColors[i]);
                  // Style 2 grows the fill outward from the middle of the bar.
                  g.drawLine(x + barWidth / 2 - barHeight / 2, y, x + barWidth / 2 - barHeight / 2 + barHeight - 1, y);
               }
         }

         y++;
      }
   }

   private static void loadImageSlot(String resource, int index) {
      Bitmap img = null;
      // The slot is cleared first, so it stays null if the resource cannot be opened.
      images[index] = img;
      ResourceStream stream;
      if ((stream = PlatformUtil.openResourceStream(resource)) != null) {
         RandomUtil.loadImageInto(stream, images, imageMeta, index, -1);
         if (stream != null) {
            stream.close();
         }
      }
   }

   public static void clearImageSlot(int index) {
      images[index] = null;
   }

   private void showNameInput(Command safeCmd, boolean name) {
      TextRenderer nameScreen = createScreen();
      if (name) {
         nameScreen.anchor = 17;
         nameScreen.centerX = screenWidth / 2;
      }

      nameScreen.flags |= 1;
      nameScreen.softKeyCommand = safeCmd;
      // The commands are created again on every call, so handleCommand always compares against the
      // current instances.
      this.aboutCommand = createTextCommand(strings[29]);
      this.optionsCommand = createCommand(18, texts);
      this.rulesCommand = createCommand(26, texts);
      this.quitCommand = createCommand(5, strings);
      nameScreen.addItem(this.aboutCommand);
      nameScreen.addItem(this.optionsCommand);
      nameScreen.addItem(this.rulesCommand);
      nameScreen.owner = this;
      nameScreen.show();
      this.setScreen(nameScreen);
   }
}
