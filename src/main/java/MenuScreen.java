/**
 * Builds and drives the game's front-end menus: a main root, a pause menu and two settings
 * submenus, whose selections arrive in handleCommand and are told apart by object identity or by
 * bits on the source item. createRoot must run before handleCommand can match anything, because it
 * creates most of the command fields compared there, and buildSubMenu relies on the three toggle
 * items already existing. Toggles write through GameScreen2.setFlag and are saved as record 0,
 * while scores, unlockedLevel and stateCode go to records 2 to 4. writeRecordData and
 * readRecordData must keep the same field order for these records. updateSplash advances
 * splashStep and drawSplash paints by it, sharing hoverItem, textImage and creditLines. startRound
 * hands play to a BattleScreen kept in GameScreen2.gameState.
 */
public class MenuScreen extends GameScreen2 {
   public Graphics2 leaveGameCommand;
   public Graphics2 startItem;
   public Graphics2 settingsCommand;
   public Graphics2 quitCommand;
   public Graphics2 demoItem;
   public Graphics2 infoCommand;
   public Graphics2 infoPanelCommand;
   /**
    * Incremented on every paintItem call, even with a null item, and read by drawChild to make the
    * targeted child blink.
    */
   public static int dirtyCount;
   /**
    * Call counter for drawBar. It switches the bar image half every 6 calls.
    */
   public static int barFlag;
   /**
    * Shared target of the demo panels. Its timer is set by playTrack and counted down by onReady,
    * and selecting it shuts down only once the timer has reached 0.
    */
   public static Graphics2 soundTrack;
   public static Graphics2 backCommand;
   public static Graphics2 cancelCommand;
   public static Graphics2 settingsMenu;
   public static Graphics2 centeredSettingsMenu;
   public Graphics2 settingsBackCommand;
   public Graphics2 aboutCommand;
   public Graphics2 helpPageCommand;
   public Graphics2 resetScoresCommand;
   public static Graphics2 quitYesCommand;
   public Graphics2 resetYesCommand;
   public Graphics2 helpBackCommand;
   public Graphics2 okCommand;
   public Graphics2 resumeCommand;
   public static String[] creditLines;
   public static String[] titleLines;
   public static Graphics2 restartCommand;
   public Graphics2 helpCommand;
   public boolean settingsChanged;
   public Graphics2 gridItem;
   public Graphics2 soundItem;
   public Graphics2 controlsItem;
   /**
    * Set back to 3 by each fresh start from startItem, and saved or loaded with records 2 to 4.
    */
   public static int stateCode = 3;
   /**
    * Reset to -1 by resetState and stored ahead of stateCode in records 2 to 4.
    */
   public static int unlockedLevel = -1;
   public static int resumeFlag;
   /**
    * Millisecond clock, truncated to int, taken when the current splash phase began. Int
    * subtraction in updateSplash still gives the right elapsed time across a wrap.
    */
   public int startTime;
   /**
    * Splash phase from 0 to 4. updateSplash moves it forward and drawSplash paints by it. Any
    * other value makes updateSplash return true.
    */
   public int splashStep;
   public Graphics2 hoverItem;
   public Graphics2 textImage;
   /**
    * One colour per row of the loading-screen slider, so that slider is four rows tall.
    */
   public static final int[] frameColors = new int[]{6837334, 5256502, 3415584, 1246984};
   public static final int[] sliderColors = new int[]{16645361, 16645361, 16645361, 16645361};
   public static final int[] trackColors = new int[]{12320648, 4578646};
   public static final int[] leftColors = new int[]{5331024, 5331024};
   public static final int[] rightColors = new int[]{12320648, 12320648, 4578646, 4578646};
   public static final int[] soundSteps;
   public static final int[] shadeColors;
   public static Graphics2 fontStyle;
   public static Graphics2 lastMessage;
   public static Graphics2 progressBar;
   /**
    * Its length sets the splash bar to four rows and also its distance from the bottom edge in
    * drawSplash.
    */
   public static int[] barColors = new int[]{12565441, 12565441, 12565441, 12565441};
   /**
    * Passed as the back colours of the splash bar, one per row, so its length must not be less
    * than barColors.length.
    */
   public static int[] barLevels = new int[4];
   public static byte mode;
   /**
    * Text table merged by onLanguageLoaded and indexed directly across this class, so it must hold
    * every index used here, up to 49.
    */
   public static String[] labels;

   static {
      int[] unusedColors = {5331024, 5331024, 5331024, 5331024};
      soundSteps = new int[]{49407, 34047};
      shadeColors = new int[]{5331024, 5331024};
   }

   /**
    * resetState runs before restoreRecord(2), so the scores start from defaults before any saved
    * record is applied over them.
    */
   public void enter() {
      clearText();
      restoreRecord(1);
      resetState();
      restoreRecord(2);
      Graphics2.initTiles();
      // The progress bar is created only on the first entry and kept for later entries.
      if (progressBar == null) {
         progressBar = new Graphics2(1, (byte)0);
         Graphics2.countFrameRefs(1);
      }

      Graphics2.releaseUnused();
   }

   /**
    * Opens the demo panel with timer 0, so selecting soundTrack from it can shut down straight
    * away.
    */
   public void onStart() {
      playTrack(soundTrack, 0);
   }

   /**
    * Same item as createDemoItem, with bit 1 added to its flags.
    */
   public Graphics2 createItem() {
      Graphics2 item = super.createDemoItem();
      item.flags |= 1;
      return item;
   }

   /**
    * Source bits are tested before item identity. Any item picked from a source with bit 4096 set
    * is therefore taken as a language choice: its frame becomes langIndex, record 0 is saved, the
    * language is reloaded and the default screen is rebuilt.
    */
   public void handleCommand(Graphics2 item, Graphics2 source) {
      if (item == null) {
         return;
      }

      if ((source.flags & 4096) != 0) {
         GameScreen2.langIndex = item.frame;
         storeRecord(0);
         loadFontsIfMissing();
         this.loadLanguage();
         setCurrent(createDefault());
      } else if ((source.flags & 8192) != 0) {
         // A source with bit 8192 only ever sets flag 2 to 1. A frame of 0 leaves the flag as it
         // was.
         if (item.frame > 0) {
            GameScreen2.setFlag(2, 1);
         }
      } else if (item == resumeCommand) {
         goBack();
      } else if (item == infoPanelCommand) {
         // A command coming from pauseMenu returns to it. Any other source returns to the main
         // root.
         createInfoPanel(source != super.pauseMenu ? backCommand : cancelCommand);
      } else if (item != helpCommand && item != helpBackCommand) {
         if (item == quitCommand) {
            if (quitYesCommand == null) {
               quitYesCommand = new Graphics2(0, 9, (byte)0);
            }

            // Asks for confirmation with strings[35]. Declining returns to the root.
            setCurrent(createLinkedItem(quitYesCommand, super.root, GameScreen2.strings[35]));
         } else if (item == quitYesCommand) {
            // In demo mode, a strings[46] longer than one character replaces the quit with a panel
            // aimed at soundTrack.
            if (GameScreen2.demoOn && GameScreen2.strings[46].length() > 1) {
               Graphics2 target = soundTrack;
               String demoName = GameScreen2.demoNames[GameScreen2.langIndex];
               String text = GameScreen2.strings[46];
               if (target == null) {
                  target = soundTrack;
               }

               // A demo name picks the panel styled with the cached fontStyle. Without one, a
               // plain panel is shown.
               if (demoName != null) {
                  if (fontStyle == null) {
                     fontStyle = GameScreen2.createChoice(47, GameScreen2.strings);
                  }

                  lastMessage = createPanel(text, fontStyle, target);
                  setCurrent(lastMessage);
               } else {
                  setCurrent(createPanel(text, null, target));
               }
            } else {
               Graphics2.shutdown();
            }
         } else if (item == soundTrack) {
            // The timer is above 0 while a panel opened by playTrack is still counting down in
            // onReady.
            if (soundTrack.timer <= 0) {
               Graphics2.shutdown();
            }
         } else if (item == leaveGameCommand) {
            // Leaving a game asks for confirmation with labels[3]. Declining returns to the pause
            // menu.
            setCurrent(createLinkedItem(demoItem, super.pauseMenu, labels[3]));
         } else if (item == demoItem) {
            // exitRequested 2 makes restart fall through to showing the pause menu.
            GameScreen.exitRequested = 2;
            restart();
         } else if (item == settingsCommand) {
            // The three selector widgets are refreshed from flags 2, 3 and 4 before the menu
            // opens. settingsChanged is cleared so that leaving through settingsBackCommand stores record 0 only
            // if a setting changed.
            soundItem.frame = GameScreen2.getFlag(2);
            controlsItem.frame = GameScreen2.getFlag(3);
            gridItem.frame = GameScreen2.getFlag(4);
            settingsChanged = false;
            // screenState 0 (outside a game) gets the full settingsMenu. Otherwise the centred
            // in-game variant opens.
            if (GameScreen.screenState == 0) {
               setCurrent(settingsMenu);
            } else {
               setCurrent(centeredSettingsMenu);
            }
         } else if (item == null) {
            settingsChanged = true;
            GameScreen2.setFlag(1, ((Graphics2)null).frame);
         } else if (item == soundItem) {
            settingsChanged = true;
            GameScreen2.setFlag(2, soundItem.frame);
            // The style change is applied only when the setting is changed from settingsMenu.
            if (super.current != centeredSettingsMenu) {
               Graphics2.playSound(8);
            }
         } else if (item == null) {
            settingsChanged = true;
            GameScreen2.langIndex = (byte)((Graphics2)null).frame;
            loadFontsIfMissing();
            this.loadLanguage();
            titleLines = null;
         } else if (item == controlsItem) {
            settingsChanged = true;
            GameScreen2.setFlag(3, controlsItem.frame);
         } else if (item == gridItem) {
            settingsChanged = true;
            GameScreen2.setFlag(4, gridItem.frame);
         } else if (item == resetScoresCommand) {
            // Asks for confirmation with strings[36]. Declining returns to settingsMenu.
            setCurrent(createLinkedItem(resetYesCommand, settingsMenu, GameScreen2.strings[36]));
         } else if (item == resetYesCommand) {
            // The cleared scores are stored at once as record 2, so the saved copy is overwritten
            // too.
            resetState();
            GameScreen2.instance.storeRecord(2);
            setCurrent(super.root);
         } else if (item == settingsBackCommand) {
            // settingsChanged is set by any of the setting widgets above.
            if (settingsChanged) {
               storeRecord(0);
            }

            // From the main menu the return plays sound 0 and shows the root. In a game it goes
            // back to the pause menu.
            if (GameScreen.screenState == 0) {
               Graphics2.playSound(0);
               setCurrent(super.root);
            } else {
               setCurrent(super.pauseMenu);
            }
         } else if (item == infoCommand) {
            // Full-width panel, 2 pixels narrower than the screen and centred. For example, width
            // 240 gives a 238-pixel panel at x 120, 8 pixels from the top.
            int panelHeight = Graphics2.bottomRowY(8, 12);
            int panelWidth = GameScreen2.screenWidth - 2;
            Graphics2 panel = new Graphics2(panelWidth, panelHeight);
            panel.flags = 131336;
            panel.posX = GameScreen2.screenWidth / 2;
            panel.posY = 8;
            panel.cursor = 17;
            panel.rows = 0;
            if (panel.entries != null) {
               panel.entries.removeAllElements();
            }

            // Shows the strings[32] heading and the best score in slot 4, labelled with labels[0].
            String heading = GameScreen2.strings[32] + "||";
            panel.addText(heading + "|" + labels[0] + ": " + GameScreen.bestScores[4] + "||");
            panel.headItem = null;
            // A new okCommand, linked to the root, is made on each opening. Its selection is
            // matched further down and returns to the root.
            okCommand = GameScreen2.createLink(5, super.root);
            panel.footItem = okCommand;
            panel.listener = this;
            panel.layoutItems();
            setCurrent(panel);
         } else if (item == okCommand) {
            setCurrent(super.root);
         } else if (item == restartCommand) {
            // Unlike startItem, a restart keeps room, difficulty and stage and only drops tiles
            // and credits before the new round.
            Graphics2.clearTiles();
            creditLines = null;
            startRound();
         } else {
            // This branch is not an else-if, so the help and about tests below still run after a
            // start. They cannot match the same item.
            if (item == startItem) {
               // Flag 6 is set to 1 by restart when exitRequested is 3. In demo mode, a later start
               // then shows the demo panel for 42 ticks instead.
               if (GameScreen2.demoOn && GameScreen2.getFlag(6) == 1) {
                  playTrack(soundTrack, 42);
                  return;
               }

               // A fresh start zeroes room, difficulty, stage and resumeFlag, and sets stateCode
               // back to 3.
               resumeFlag = 0;
               GameScreen.room = 0;
               GameScreen.difficulty = 0;
               GameScreen.stage = 0;
               stateCode = 3;
               startRound();
            }

            if (item == helpPageCommand) {
               Graphics2 panel = GameScreen2.createTextPage();
               // The footer link returns to whichever menu opened the page.
               panel.footItem = GameScreen2.createLink(5, source);
               panel.addText(labels[49]);
               panel.listener = this;
               panel.layoutItems();
               setCurrent(panel);
            } else if (item == aboutCommand) {
               Graphics2 panel = GameScreen2.createTextPage();
               panel.footItem = GameScreen2.createLink(5, source);
               // The about page is built entirely from labels entries joined with the separators
               // that addText receives.
               panel.addText(labels[6] + ":||" + labels[38] + "||" + labels[39] + ": " + labels[20] + "-" + labels[28] + ".||" + labels[40] + ": " + labels[19] + ".|" + labels[41] + "||" + labels[42] + ": " + labels[30] + ".||" + labels[5] + ":||" + labels[47] + ": " + labels[35] + "/" + labels[21] + ", " + labels[36] + "/" + labels[27] + ", " + labels[33] + "/" + labels[23] + ", " + labels[34] + "/" + labels[25] + ".||" + labels[48] + ": " + labels[37] + "/" + labels[24] + ".||" + labels[40] + ": " + labels[29] + "/" + labels[19] + ".|" + labels[41] + "||" + labels[42] + ": " + labels[30] + ".");
               panel.listener = this;
               panel.layoutItems();
               setCurrent(panel);
            }
         }
      } else {
         // Reached for helpCommand and helpBackCommand. The back target is cancelCommand when
         // opened from the pause menu and backCommand otherwise.
         Graphics2 backPanel = source != super.pauseMenu ? backCommand : cancelCommand;
         boolean centered = source == super.pauseMenu;
         Graphics2 panel = GameScreen2.createFrame();
         if (centered) {
            panel.cursor = 17;
            panel.posX = GameScreen2.screenWidth / 2;
         }

         panel.flags |= 1;
         panel.footItem = backPanel;
         // aboutCommand and helpPageCommand are created anew each time this panel is built, replacing the
         // earlier instances.
         aboutCommand = GameScreen2.createText(GameScreen2.strings[29]);
         helpPageCommand = GameScreen2.createChoice(7, labels);
         // helpBackCommand is replaced too, so a later selection of it matches this branch and
         // rebuilds the panel.
         helpBackCommand = GameScreen2.createChoice(5, GameScreen2.strings);
         panel.addItem(aboutCommand);
         panel.addItem(helpPageCommand);
         panel.listener = this;
         panel.layoutItems();
         setCurrent(panel);
      }
   }

   public void drawChild(Graphics2 item, Graphics2 child, int step) {
      Graphics2 screen = Graphics2.instance;
      // A child is targeted only when the parent has bit 32 set and that child is the parent's
      // current item.
      boolean targeted = (item.flags & 32) != 0 && item.current == child;
      // dirtyCount & 4 is zero for counts 0 to 3, 8 to 11 and so on. The targeted child is
      // therefore skipped for four paints and then drawn for four.
      if ((item.flags & 4096) != 0) {
         // targeted children only blink every few frames
         if (targeted && (dirtyCount & 4) == 0) {
            return;
         }

         child.paint(screen, step);
      } else {
         child.paint(screen, step);
      }

   }

   public static void drawBar(int x, int y, int extra) {
      if (GameScreen2.images[5] != null) {
         ++barFlag;
         // Image 5 holds two frames side by side. barFlag % 12 below 6 picks the left half, so
         // barFlag 7 shows the right half.
         int frameWidth = GameScreen2.getImageWidth(5) / 2;
         int frameHeight = GameScreen2.getImageHeight(5);
         Graphics2.drawAligned(GameScreen2.images[5], (barFlag % 12 < 6 ? 0 : 1) * frameWidth, 0, frameWidth, frameHeight, x, y, 33);
      }
   }

   public void drawScrollArrows(boolean rightArrow, boolean leftArrow, boolean upArrow, boolean downArrow, int x, int y) {
      if (rightArrow || leftArrow || upArrow || downArrow) {
         if (leftArrow || rightArrow) {
            // Image 3 holds two arrows stacked vertically: the top half is used for the left arrow
            // and the bottom half for the right. Both end at y, one pixel either side of x.
            Graphics2 arrows = GameScreen2.images[3];
            int arrowWidth = arrows.image.getWidth();
            int arrowHeight = arrows.image.getHeight() / 2;
            int top = y - arrowHeight;
            if (leftArrow) {
               Graphics2.drawAligned(arrows, 0, 0, arrowWidth, arrowHeight, x - 1, top, 24);
            }

            if (rightArrow) {
               Graphics2.drawAligned(arrows, 0, arrowHeight, arrowWidth, arrowHeight, x + 1, top, 20);
            }
         }

      }
   }

   private static void resetState() {
      unlockedLevel = -1;
      GameScreen.difficulty = -1;
      GameScreen.room = 0;
      GameScreen.stage = 0;
      // The score array is allocated with 20 slots only once and zeroed on each reset.
      // readRecordData depends on this allocation having happened.
      if (GameScreen.bestScores == null) {
         GameScreen.bestScores = new int[20];
      }

      Graphics2.clearArray(GameScreen.bestScores, 0);
      // Sets mode back to 3 alongside the other reset values.
      mode = 3;
   }

   public Graphics2 createRoot() {
      Graphics2 root = GameScreen2.createFrame();
      // Bits 513 are added to the flags of the frame that createFrame returns.
      root.flags |= 513;
      this.startItem = GameScreen2.createChoice(38, GameScreen2.strings);
      this.infoCommand = GameScreen2.createChoice(32, GameScreen2.strings);
      this.settingsCommand = GameScreen2.createChoice(17, GameScreen2.strings);
      this.helpCommand = GameScreen2.createChoice(2, GameScreen2.strings);
      this.infoPanelCommand = GameScreen2.createChoice(3, GameScreen2.strings);
      this.quitCommand = GameScreen2.createChoice(1, GameScreen2.strings);
      root.footItem = null;
      // The order of these addItem calls is the on-screen order of the main menu.
      root.addItem(this.startItem);
      root.addItem(this.infoCommand);
      root.addItem(this.settingsCommand);
      root.addItem(this.helpCommand);
      root.addItem(this.infoPanelCommand);
      root.addItem(this.quitCommand);
      // The three toggles must exist before buildSubMenu runs below, because both
      // submenus add them.
      this.soundItem = new Graphics2(0, new int[]{8, 7});
      this.soundItem.animWait = 21;
      this.soundItem.highlightStyle = 1;
      this.controlsItem = new Graphics2(0, new int[]{53, 52});
      this.controlsItem.animWait = 29;
      this.controlsItem.highlightStyle = 1;
      this.gridItem = new Graphics2(0, new int[]{7, 8});
      this.gridItem.animWait = (short)(GameScreen2.strings.length + 43);
      this.gridItem.highlightStyle = 1;
      this.resetScoresCommand = GameScreen2.createChoice(54, GameScreen2.strings);
      this.resumeCommand = GameScreen2.createChoice(13, GameScreen2.strings);
      restartCommand = GameScreen2.createChoice(33, GameScreen2.strings);
      this.resetYesCommand = GameScreen2.createChoice(9, GameScreen2.strings);
      this.leaveGameCommand = GameScreen2.createChoice(4, GameScreen2.strings);
      this.demoItem = new Graphics2(0, 9, (byte)0);
      // A new quitYesCommand replaces any earlier one each time the root is built, so older
      // references stop matching in handleCommand.
      quitYesCommand = new Graphics2(0, 9, (byte)0);
      // backCommand links to this newly built root and is the back target for help and info opened
      // outside the pause menu.
      backCommand = GameScreen2.createLink(5, root);
      // soundTrack is created once and survives rebuilds, so a running demo timer is kept.
      if (soundTrack == null) {
         soundTrack = new Graphics2(0, 1, (byte)0);
      }

      super.pauseMenu = GameScreen2.createFrame();
      super.pauseMenu.cursor = 17;
      super.pauseMenu.posX = GameScreen2.screenWidth / 2;
      // pauseMenu is 47 pixels shorter than the screen. For example, height 320 gives 273.
      super.pauseMenu.viewSize = GameScreen2.screenHeight - 35 - 12;
      super.pauseMenu.spanLimit = super.pauseMenu.viewSize;
      super.pauseMenu.addItem(this.resumeCommand);
      super.pauseMenu.addItem(this.settingsCommand);
      super.pauseMenu.addItem(this.leaveGameCommand);
      super.pauseMenu.layoutItems();
      // Back link into the pause menu. It is used when help or info is opened from there.
      cancelCommand = GameScreen2.createLink(5, super.pauseMenu);
      GameScreen2.createChoice(30, GameScreen2.strings);
      GameScreen2.createChoice(31, GameScreen2.strings);
      GameScreen2.createChoice(31, GameScreen2.strings);
      GameScreen2.createChoice(31, GameScreen2.strings);
      // Both submenus share the same soundItem and gridItem objects, so a state set through
      // one shows in the other.
      settingsMenu = this.buildSubMenu(false);
      centeredSettingsMenu = this.buildSubMenu(true);
      // The root is laid out last, after all submenus exist.
      root.layoutItems();
      return root;
   }

   /**
    * Builds one settings frame. centered gives the in-game variant, placed at mid-screen with
    * fewer entries.
    */
   private Graphics2 buildSubMenu(boolean centered) {
      Graphics2 menu = GameScreen2.createFrame();
      // Bit 65536 is added to the flags of every settings submenu.
      menu.flags |= 65536;
      if (centered) {
         menu.cursor = 17;
         menu.posX = GameScreen2.screenWidth / 2;
      }

      menu.addItem(this.soundItem);
      // Only the non-centred settingsMenu offers controlsItem, and it offers resetScoresCommand only outside
      // demo mode.
      if (!centered) {
         menu.addItem(this.controlsItem);
      }

      menu.addItem(this.gridItem);
      if (!centered && !GameScreen2.demoOn) {
         menu.addItem(this.resetScoresCommand);
      }

      // Both submenus share one settingsBackCommand as their back target.
      if (this.settingsBackCommand == null) {
         this.settingsBackCommand = new Graphics2(0, 5, (byte)0);
      }

      menu.footItem = this.settingsBackCommand;
      menu.listener = this;
      menu.layoutItems();
      return menu;
   }

   public void readRecordData(int record, Graphics2 input) {
      // A null input leaves all state as it was. Record 1, and any record other than 0 and 2 to 4,
      // reads nothing here.
      if (input == null) {
         return;
      }

      switch(record) {
      case 0:
         // This read order must match writeRecordData exactly: flags bytes and then langIndex for
         // record 0. Records 2 to 4 hold unlockedLevel, stateCode, and then one int per slot.
         input.readBytes(GameScreen2.flags, 0, GameScreen2.flags.length);
         GameScreen2.langIndex = input.readIntBE();
         return;
      case 2:
      case 3:
      case 4:
         unlockedLevel = input.readIntBE();
         stateCode = input.readIntBE();

         // GameScreen.bestScores must already be allocated, as resetState does. Its length must be the
         // same when writing and reading, or the record is misread.
         for(int slot = 0; slot < GameScreen.bestScores.length; ++slot) {
            GameScreen.bestScores[slot] = input.readIntBE();
         }
         break;
      default:
         break;
      }

   }

   public void writeRecordData(int record, Graphics2 output) {
      // Record 0 stores the whole flags array and then langIndex. Records 2 to 4 store
      // unlockedLevel, stateCode and one int per score slot, which is 22 ints with 20 slots. Other
      // records write nothing.
      switch(record) {
      case 0:
         output.writeBytes(GameScreen2.flags, 0, GameScreen2.flags.length);
         output.writeInt(GameScreen2.langIndex);
         return;
      case 2:
      case 3:
      case 4:
         output.writeInt(unlockedLevel);
         output.writeInt(stateCode);

         // Slots go through writeInt, and readRecordData reads them back with readIntBE in the
         // same order.
         for(int slot = 0; slot < GameScreen.bestScores.length; ++slot) {
            output.writeInt(GameScreen.bestScores[slot]);
         }
         break;
      default:
         break;
      }

   }

   public void onLanguageLoaded(Graphics2 source) {
      // Merges the newly loaded text into labels, then copies labels 5 and 6 into strings 52 and
      // 53 for code that indexes strings.
      labels = GameScreen2.mergeStrings(labels, source);
      GameScreen2.strings[52] = labels[5];
      GameScreen2.strings[53] = labels[6];
   }

   public void loadLevelData(Graphics2 source) {
      GameScreen.loadLevelData(source);
   }

   public void paintBackground(Graphics2 item) {
      int itemFlags = item.flags;
      // Only bit 16 can make plain true in the branch below, because bit 8 is handled first.
      boolean plain = (itemFlags & 24) != 0;
      Graphics2 screen;
      // Bit 8 gives a black screen. Bits 16 or 32 give a white one, with a text header in a game
      // or the title image outside one.
      if ((itemFlags & 8) != 0) {
         (screen = Graphics2.instance).setClip(0, 0, GameScreen2.screenWidth, GameScreen2.screenHeight);
         screen.setColor(0);
         screen.fillRect(0, 0, GameScreen2.screenWidth, GameScreen2.screenHeight);
      } else if ((itemFlags & 56) != 0) {
         if (GameScreen.screenState != 0) {
            (screen = Graphics2.instance).setClip(0, 0, GameScreen2.screenWidth, GameScreen2.screenHeight);
            screen.setColor(0xffffff);
            screen.fillRect(0, 0, GameScreen2.screenWidth, GameScreen2.screenHeight);
            if (!plain) {
               screen.setClip(0, 0, GameScreen2.screenWidth, GameScreen2.screenHeight);
               // The strings[37] header is drawn centred 5 pixels from the top, unless bit 16 is
               // set.
               Graphics2.drawText(1, GameScreen2.strings[37], GameScreen2.screenWidth / 2, 5, 17);
            }

            return;
         }

         (screen = Graphics2.instance).setClip(0, 0, GameScreen2.screenWidth, GameScreen2.screenHeight);
         screen.setColor(0xffffff);
         screen.fillRect(0, 0, GameScreen2.screenWidth, GameScreen2.screenHeight);
         if (GameScreen2.images[1] != null) {
            // Outside a game, the title image loaded during the splash is drawn centred 2 pixels
            // from the top.
            screen.drawImage(GameScreen2.images[1], GameScreen2.screenWidth / 2, 2, 17);
         }
      }

   }

   public void paintItem(Graphics2 item) {
      // Counted before the null check, so the blink timing in drawChild advances even on empty
      // paints.
      ++dirtyCount;
      if (item == null) {
         return;
      }

      Graphics2.instance.setClip(0, 0, GameScreen2.screenWidth, GameScreen2.screenHeight);
      super.paintItem(item);
   }

   public void drawLoadingScreen() {
      Graphics2 screen;
      (screen = Graphics2.instance).setColor(0);
      screen.fillRect(0, 0, GameScreen2.screenWidth, GameScreen2.screenHeight);
      if (creditLines != null) {
         int lineHeight;
         // Credits are centred vertically but never start above one line height. For example,
         // height 320, line height 16 and 5 lines start at 160 - 80 = 80.
         int lineY = Math.max(lineHeight = Graphics2.fontHeightAt(0), GameScreen2.screenHeight / 2 - creditLines.length * lineHeight);

         for(int line = 0; line < creditLines.length; ++line) {
            Graphics2.drawText(0, creditLines[line], GameScreen2.screenWidth / 2, lineY, 17);
            lineY += lineHeight;
         }
      }

      int lineHeight = Graphics2.fontHeightAt(0);
      // Places the status text three lines above the bottom margin. For example, height 320 with
      // line height 16 gives 320 - 12 - 1 - 48 - 3 = 256.
      int textY = GameScreen2.screenHeight - 12 - 1 - lineHeight * 3 - 3;
      Graphics2.drawText(0, GameScreen2.strings[15], 5, textY, 20);
      if (GameScreen2.progressValue > 0) {
         // progressValue counts in tenths of the usable width. For example, width 240 and value 5
         // fill 230 * 5 / 10 = 115 pixels.
         drawSlider(GameScreen2.screenWidth / 2, textY + lineHeight * 2, frameColors, sliderColors, GameScreen2.screenWidth - 10, GameScreen2.progressValue * (GameScreen2.screenWidth - 10) / 10, 0, true);
      }

   }

   public static void buildTitle() {
      if (titleLines == null) {
         // Built once and reused until titleLines is set back to null. It wraps to 10 pixels less
         // than the screen width.
         titleLines = Graphics2.wrapText(labels[9] + " '" + labels[24] + "' " + labels[11], GameScreen2.screenWidth - 10, 0);
      }

   }

   public void handleKey(Graphics2 item, int key) {
      // For items with bit 524288, keys 18 and 9 move posY up by the first entry's height plus 3.
      // Such items need at least one entry.
      if (item != null && (item.flags & 524288) != 0 && (key == 18 || key == 9)) {
         item.posY -= ((Graphics2)item.entries.elementAt(0)).itemHeight() + 3;
      } else {
         super.handleKey(item, key);
      }

   }

   /**
    * Marks loading, clears the progress value and slide offset, starts the loader, drops the
    * current screen and stops playback. The BattleScreen is created only once and reset for each
    * round.
    */
   public void startRound() {
      GameScreen2.loading = true;
      BattleScreen.slideOffset = 0;
      GameScreen2.progressValue = 0;
      GameScreen2.startRoundLoader(0);
      buildTitle();
      setCurrent(null);
      Graphics2.stopPlaying();
      if (GameScreen2.gameState == null) {
         GameScreen2.gameState = new BattleScreen();
      }

      GameScreen2.gameState.reset();
   }

   public void restart() {
      super.restart();
      // Credit lines are dropped on every restart, whatever exitRequested holds.
      creditLines = null;
      // exitRequested 3 starts demo mode and 4 opens the info panel. Any other value, such as the 2
      // set by demoItem, returns to the back item.
      if (GameScreen.exitRequested == 3) {
         GameScreen2.setFlag(6, 1);
         // Flag 6 is saved with record 0 straight away, so later starts in demo mode see it.
         storeRecord(0);
         playTrack(soundTrack, 42);
      } else if (GameScreen.exitRequested == 4) {
         createInfoPanel(backCommand);
      } else {
         setCurrent(super.pauseMenu);
      }

   }

   /**
    * Saves scores and progress as record 2 through the shared instance, so it can be called
    * statically.
    */
   public static void saveProgress() {
      GameScreen2.instance.storeRecord(2);
   }

   private void playTrack(Graphics2 target, int duration) {
      // demoNames and demoMessages are indexed by langIndex, so both arrays must cover every
      // language index. A missing title becomes "DEMO".
      String demoName = GameScreen2.demoNames[GameScreen2.langIndex];
      String title;
      if ((title = GameScreen2.demoMessages[GameScreen2.langIndex]) == null) {
         title = "DEMO";
      }

      if (target == null) {
         target = soundTrack;
      }

      // The timer is set on soundTrack even when another target is given. The byte cast wraps
      // durations above 127, while 42 fits.
      soundTrack.timer = (byte)duration;
      if (demoName != null) {
         if (fontStyle == null) {
            fontStyle = GameScreen2.createChoice(47, GameScreen2.strings);
         }

         // With a demo name the panel text is the title, a space and labels[4], styled with
         // fontStyle. Without one it is the plain title.
         String prefix = title + " ";
         lastMessage = createPanel(prefix + labels[4], fontStyle, target);
         setCurrent(lastMessage);
         return;
      }

      setCurrent(createPanel(title, null, target));
   }

   public void onReady() {
      // Counts the demo timer down by one per call and stops at 0.
      if (soundTrack != null && soundTrack.timer > 0) {
         --soundTrack.timer;
      }

   }

   /**
    * Drops both splash images so they can be reloaded by the next splash.
    */
   public void clearText() {
      hoverItem = null;
      textImage = null;
   }

   // advances the splash sequence; returns true when loading held at step 3 or 11 may go on:
   // after the first image (step 3 loads the data) and when the sequence is finished
   public boolean updateSplash() {
      // Elapsed time is measured before any phase change, so it covers only the current phase.
      int elapsed = (int)PlatformUtil.currentTimeMillis() - this.startTime;
      // step is not advanced here once it reads 3 or 11. At any other value it grows by one on
      // every call.
      if (GameScreen2.step != 3 && GameScreen2.step != 11) {
         ++GameScreen2.step;
      }

      switch(splashStep) {
      case 0:
         splashStep = 1;
         // Phase 0 loads both splash images, starts phase 1 at once and returns false.
         hoverItem = PlatformUtil.loadImage("/br0");
         textImage = PlatformUtil.loadImage("/br1");
         PlatformUtil.requestRepaint();
         this.startTime = (int)PlatformUtil.currentTimeMillis();
         return false;
      case 1:
         // Each phase waits more than 2000 milliseconds before moving on. Phase 1 returns true as
         // it ends.
         if (elapsed > 2000) {
            splashStep = 2;
            PlatformUtil.requestRepaint();
            this.startTime = (int)PlatformUtil.currentTimeMillis();
            return true;
         }

         return false;
      case 2:
         if (elapsed > 2000) {
            // The localized title image is loaded only when langIndex is a valid index into
            // langCodes. It falls back to "/st" when the language-specific image is missing.
            if (GameScreen2.langCodes != null && GameScreen2.langIndex >= 0 && GameScreen2.langIndex < GameScreen2.langCodes.length) {
               hoverItem = null;
               textImage = null;
               if (GameScreen2.images != null) {
                  GameScreen2.images[1] = PlatformUtil.loadImage("/st__" + GameScreen2.langCodes[GameScreen2.langIndex].toLowerCase());
                  if (GameScreen2.images[1] == null) {
                     GameScreen2.images[1] = PlatformUtil.loadImage("/st");
                  }
               }
            }

            splashStep = 3;
            PlatformUtil.requestRepaint();
            this.startTime = (int)PlatformUtil.currentTimeMillis();
         }

         return false;
      case 3:
         PlatformUtil.requestRepaint();
         if (elapsed > 2000) {
            // Without demo mode or a credits text longer than one character in labels[45], the
            // sequence ends after the title phase.
            if (!GameScreen2.demoOn || labels == null || labels[45] == null || labels[45].length() <= 1) {
               return true;
            }

            // Credits wrap to 14 pixels less than the screen width and stay for more than 5000
            // milliseconds.
            creditLines = Graphics2.wrapText(labels[45], GameScreen2.screenWidth - 14, 0);
            splashStep = 4;
            PlatformUtil.requestRepaint();
            this.startTime = (int)PlatformUtil.currentTimeMillis();
         }

         return false;
      case 4:
         PlatformUtil.requestRepaint();
         if (elapsed > 5000) {
            creditLines = null;
            return true;
         }

         return false;
      default:
         return true;
      }
   }

   public void drawSplash() {
      Graphics2 screen;
      (screen = Graphics2.instance).setClip(0, 0, GameScreen2.screenWidth, GameScreen2.screenHeight);
      switch(splashStep) {
      case 1:
         if (hoverItem != null) {
            Graphics2 canvas;
            (canvas = Graphics2.instance).setColor(16777215);
            canvas.setClip(0, 0, GameScreen2.screenWidth, GameScreen2.screenHeight);
            canvas.fillRect(0, 0, GameScreen2.screenWidth, GameScreen2.screenHeight);
            // The first and second splash images are drawn centred on a white screen. A missing
            // image leaves the screen as it was.
            canvas.drawImage(hoverItem, GameScreen2.screenWidth / 2, GameScreen2.screenHeight / 2, 3);
         }

         return;
      case 2:
         if (textImage != null) {
            Graphics2 canvas;
            (canvas = Graphics2.instance).setColor(16777215);
            canvas.setClip(0, 0, GameScreen2.screenWidth, GameScreen2.screenHeight);
            canvas.fillRect(0, 0, GameScreen2.screenWidth, GameScreen2.screenHeight);
            canvas.drawImage(textImage, GameScreen2.screenWidth / 2, GameScreen2.screenHeight / 2, 3);
         }

         return;
      case 3:
         screen.setColor(16777215);
         screen.fillRect(0, 0, GameScreen2.screenWidth, GameScreen2.screenHeight);
         if (GameScreen2.images != null && GameScreen2.images[1] != null) {
            // The title sits half its height, plus 1, above centre.
            int titleHeight = GameScreen2.getImageHeight(1) + 2;
            screen.drawImage(GameScreen2.images[1], GameScreen2.screenWidth / 2, GameScreen2.screenHeight / 2 - titleHeight / 2, 17);
         }

         if (GameScreen2.step < 9) {
            // The loading bar is 80% of the screen width and fills in ninths of step. For
            // example, width 240 gives 192 and step 4 fills 192*4/9 = 85. The bar disappears
            // from step 9 onward.
            int barWidth = 80 * GameScreen2.screenWidth / 100;
            int fullWidth = barWidth;
            int filled = Math.min(barWidth, barWidth * GameScreen2.step / 9);
            // The splash bar sits at screenHeight minus its row count, so its rows end 3 pixels
            // above that.
            drawSlider(GameScreen2.screenWidth / 2, GameScreen2.screenHeight - barColors.length, barColors, barLevels, fullWidth, filled, 0, false);
         }

         return;
      case 4:
         screen.setColor(0);
         screen.fillRect(0, 0, GameScreen2.screenWidth, GameScreen2.screenHeight);
         if (creditLines != null) {
            int lineHeight = Graphics2.fontHeightAt(0);
            // The credit lines start at the top here, while drawLoadingScreen centres them.
            int lineY = 10;
            for(int line = 0; line < creditLines.length; ++line) {
               Graphics2.drawText(0, creditLines[line], GameScreen2.screenWidth / 2, lineY, 17);
               lineY += lineHeight;
            }
         }
         break;
      default:
         break;
      }

   }

   public static void drawSlider(int x, int y, int[] colors, int[] backColors, int width, int fill, int style, boolean closedEdges) {
      Graphics2 screen;
      (screen = Graphics2.instance).setClip(0, 0, GameScreen2.screenWidth, GameScreen2.screenHeight);
      // The track starts half of width plus 2 left of x, and its rows run from y - (rows + 2) down
      // to y - 3. For example, x 120 and width 192 give left 23.
      int left = x - (width + 2) / 2;
      int row = y - (colors.length + 2);
      screen.setColor(backColors[0]);
      if (style == 0) {
         // Style 0 first fills a frame one pixel wider on each side with the first back colour.
         screen.fillRect(left - 1, row - 1, width + 2, colors.length + 2);
      } else if (style == 1) {
         screen.drawLine(left, row - 1, left + width - 1, row - 1);
         screen.drawLine(left, row + colors.length, left + width - 1, row + colors.length);
         // closedEdges keeps the side lines between the top and bottom lines. Otherwise the side
         // lines also cover the corners.
         if (closedEdges) {
            screen.drawLine(left - 1, row, left - 1, row + colors.length - 1);
            screen.drawLine(left + width, row, left + width, row + colors.length - 1);
         } else {
            screen.drawLine(left - 1, row - 1, left - 1, row + colors.length);
            screen.drawLine(left + width, row - 1, left + width, row + colors.length);
         }
      }

      for(int line = 0; line < colors.length; ++line) {
         switch(style) {
         case 0:
            // The unfilled part of each row is drawn in that row's back colour, so backColors
            // needs at least as many entries as colors. For example, fill 85 at left 23 and width
            // 192 colours pixels 23 to 107 and leaves 108 to 214 as background.
            if (fill < width) {
               screen.setColor(backColors[line]);
               screen.drawLine(left + fill, row, left + width - 1, row);
            }

            // A fill of 0 or 1 draws no filled pixels.
            if (fill > 1) {
               screen.setColor(colors[line]);
               screen.drawLine(left, row, left + fill - 1, row);
            }
            break;
         case 1:
            if (fill > 1) {
               screen.setColor(colors[line]);
               screen.drawLine(left, row, left + fill - 1, row);
            }
            break;
         case 2:
            if (fill > 1) {
               screen.setColor(colors[line]);
               // Style 2 centres the filled span on the middle of the track rather than growing it
               // from the left.
               screen.drawLine(left + width / 2 - fill / 2, row, left + width / 2 - fill / 2 + fill - 1, row);
            }
            break;
         default:
            break;
         }

         ++row;
      }

   }
}
