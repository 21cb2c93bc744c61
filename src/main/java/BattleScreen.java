/**
 * Runs one shooting round on a 3x3 target board of 60-pixel cells inside a 176x220 view, from
 * loading through play to the score tally. runPhase must be called repeatedly while loading, and
 * each call does one numbered step chosen by GameScreen2.progressValue. After loading, advance is
 * called once per tick: it handles the current screenState, steps the scripted sequences in
 * primaryImage.sequences, then updates the player, every registered actor, the effect table, the
 * cursor and the power-up timers, in that order. Firing goes through shootAt, which checks
 * projectiles, pickups and enemies near the chosen cell. The effect table, markers, cursor and
 * ammo counters are static and shared by the update and drawing methods, and drawing is split
 * between drawScene, renderFrame, drawWorld and drawEffects, which selects effects by layer mask.
 */
public final class BattleScreen extends GameScreen {
	/**
	 * Signed curtain offset: advance moves it toward 0 by slideRange/10 per tick, so a value of
	 * -110 with range 110 closes in 10 steps of 11. drawWorld draws the curtain while it is
	 * non-zero.
	 */
	static int slideOffset;
	/**
	 * Distance the curtain covers; also sets the step size (one tenth of it) used to bring
	 * slideOffset back to 0.
	 */
	private static int slideRange;
	/**
	 * Board cell being fired at, numbered row*3+column (0 top-left to 8 bottom-right); -1 when no
	 * burst is in progress.
	 */
	private static int selectedSlot = -1;
	/**
	 * Rifle rounds left; refilled to 30 at round start, on recharge and by the boost pickup, and
	 * spent one per shot unless the boost bit is set.
	 */
	private static int bullets;
	/**
	 * Reload progress in percent while the player is in cover; reaching 100 refills bullets to 30
	 * and resets it to 0.
	 */
	private static int charge;
	/**
	 * Grenades left while player.mode is 1; the pickup and the debug code both give 3, and
	 * reaching 0 returns the player to mode 0.
	 */
	private static int grenades;
	/**
	 * Set to 14 when an arriving projectile resolves against the player and counted down by one
	 * each tick.
	 */
	private static int flashTimer;
	// effect rows: 0 type, 1/2 position, 3 layer mask, 4/5 velocity, 6/7 target, 8 ticks left, 9 value or color, 10 variant
	private static int[][] effects;
	/**
	 * Drawn by type 12 effects, which pick one of its animations and step through its frames as
	 * the effect ages.
	 */
	private static Graphics2 sparkSprite;
	/**
	 * Pool of 9 sprites for variant 4 projectiles; each such effect stores its pool index in
	 * column 9, and a sprite counts as free while invisible.
	 */
	private static Graphics2[] burstSprites;
	/**
	 * Pool of 9 sprites for variant 5 projectiles, allocated the same way as burstSprites through
	 * effect column 9.
	 */
	private static Graphics2[] smokeSprites;
	/**
	 * Wrapped text shown by the single type 6 effect; set when that effect spawns and cleared to
	 * null when it expires.
	 */
	static String[] messageLines;
	/**
	 * Played where a lobbed projectile lands; while it is on its first step, advance shifts the
	 * cover down 2 pixels.
	 */
	private static Graphics2 fireSprite;
	/**
	 * Shown at the target of a type 2 effect and always drawn with the first effect layer.
	 */
	private static Graphics2 aimSprite;
	/**
	 * Visible while the slow bit of powerUps is set; it blinks in the final 16 ticks.
	 */
	private static Graphics2 pulseSprite;
	/**
	 * Top-left corner of the 180x180 target board, set in loading step 3 from the camera; cell c
	 * spans boardX + (c%3)*60 and boardY + (c/3)*60.
	 */
	static int boardX = 0;
	static int boardY = 0;
	private static int[] cursorPos; // x, y, target kind (0: effect, 1: actor, -1: none), target index
	/**
	 * One row per player hit point: x, y and marker animation; an x of -1 marks a free row.
	 * spawnMarkers fills rows on damage and healing clears them from the end.
	 */
	private static int[][] markers;
	/**
	 * Bit mask of active pickups, bit n set by pickup n: bit 0 pairs with shieldTicks, bit 2 with
	 * slowTicks, bit 3 with boostTicks. Zero also enables the random hint banners.
	 */
	public static int powerUps;
	/**
	 * Damage points the shield bit absorbs; starts at 10 and the shield bit is cleared once it
	 * reaches 0.
	 */
	private static int shieldTicks;
	/**
	 * Ticks left on the slow pickup; starts at 140 and clears bit 2 of powerUps when it counts
	 * down to 0.
	 */
	private static int slowTicks;
	/**
	 * Ticks left on the boost pickup; starts at 140, and while it is non-zero shots cost no
	 * bullets and the in-cover recharge is skipped.
	 */
	private static int boostTicks;
	/**
	 * Last constructed screen, set by the constructor so static code can reach it.
	 */
	public static BattleScreen instance = null;
	/**
	 * Set when the round result unlocks a different level; the next confirm on the result screen
	 * then shows info page 11 instead of restarting the loader.
	 */
	private boolean pendingNext = false;
	/**
	 * Actors registered by addActor in subItems order; a slot number here is what scripts and
	 * targetId refer to.
	 */
	private Graphics2[] actors = new Graphics2[32];
	private int actorCount;
	/**
	 * Scratch output of the path walk in advance: the pixel point reached along the path.
	 */
	private int pathX;
	private int pathY;
	/**
	 * Scratch output of the path walk: the node whose segment holds the actor and the distance
	 * already travelled on that segment.
	 */
	private short pathIndex;
	private short pathOffset;

	public BattleScreen() {
		// Published so static helpers and other screens can reach the running battle screen.
		instance = this;
	}

	/**
	 * Handles numeric codes returned by the cheat menu input (see advance, state 7); each branch
	 * changes shared round state directly and most return at once.
	 */
	public final void onEvent(int code) {
		switch (code) {
		case 17:
			// Code 17 resets the whole game state and moves the screen to state 9.
			GameCanvas.resetGameState();
			screenState = 9;
			return;
		case 34:
			return;
		case 68:
			return;
		case 69:
			return;
		case 81:
			GameCanvas.showDebug = !GameCanvas.showDebug;
			return;
		case 82:
			if (player != null) {
				// Code 82 adds 100 hit points with no upper bound; the HUD meter scales by
				// maxHitPoints, so a larger value draws past the full bar.
				player.hitPoints += 100;
				return;
			}
			break;
		case 83:
			// Code 83 adds 100 rounds on top of whatever is left.
			bullets += 100;
			return;
		case 84:
			if (player != null) {
				// Code 84 sets hit points to 0; the player is only treated as dead when the next
				// projectile resolves against them.
				player.hitPoints = 0;
				return;
			}
			break;
		case 85:
			buildInfoText(9);
			return;
		case 86:
			// Code 86 ends the round early: on difficulty 2 with a round slot of 1 it sets player
			// state 5, on difficulty 3 it shows info page 3, otherwise it jumps to the end of the
			// last script.
			if (tileIds != null && player.state != 1) {
				if (difficulty == 2 && tileSlots[room][stage] == 1) {
					player.state = 5;
					return;
				}
				if (difficulty == 3) {
					buildInfoText(3);
					return;
				}
				if (difficulty != 3 && player != null && player.state != 1 && primaryImage != null) {
					suspended = false;
					screenState = 1;
					int last = primaryImage.sequences.length - 1;
					// Puts the read position five entries before the end, enough for one op, one
					// wait and three operands, so only the final instruction of that script runs
					// before it finishes.
					primaryImage.sequences[last][0] = (short) (primaryImage.sequences[last].length - 1 - 4);
					primaryImage.sequences[last][2] = 0;
					primaryImage.sequences[last][1] = 0;
					gameTicks = 0;
					// The script runner only steps sequences while pendingEvent is positive, so
					// the forced script needs this increment to run at all.
					pendingEvent++;
					return;
				}
			}
			break;
		case 88:
			if (player != null) {
				// Code 88 switches to grenade mode with 3 grenades, as the grenade pickup does.
				player.mode = 1;
				grenades = 3;
				return;
			}
			break;
		case 119:
			resetCheatMenu();
			break;
		default:
			break;
		}
	}

	/**
	 * Each call performs one loading step chosen by GameScreen2.progressValue and then increments
	 * it, so the caller must keep calling until step 8 clears the loading flag. Steps must run in
	 * order: step 3 loads the level images that step 5 reads, and step 5 registers the actors that
	 * steps 6 and 7 use.
	 */
	public final void runPhase() {
		GameScreen2.loading = true;
		switch (GameScreen2.progressValue) {
		case 0:
			Graphics2.stopAllSounds();
			GameCanvas.wrapTexts();
			break;
		case 1:
			// Clears leftover effects and rewinds every script to position 0, which makes each one
			// inactive for isScriptActive.
			clearEffects();
			pendingEvent = 0;
			if (primaryImage != null && primaryImage.sequences != null) {
				for (int i = 0; i < primaryImage.sequences.length; i++) {
					primaryImage.sequences[i][0] = 0;
				}
			}
			// Releases the frame references held by the previous round's actor sprites before
			// their images are replaced.
			releaseActors();
			break;
		case 2:
			GameCanvas.clearImageSlot(0);
			playerSprite = null;
			GameCanvas.wrapTexts();
			break;
		case 3:
			releaseActors();
			actionCode = 0;
			keyMask = 0;
			lastKey = 0;
			screenState = 5;
			// Only loads level images when the room index is inside tileIds; with an out-of-range
			// room the previous images stay in place.
			if (room < tileIds.length) {
				loadImages("/a", tileIds[room][stage], tileFlags[room][stage]);
			}
			flashTimer = 0;
			bullets = 30;
			charge = 0;
			grenades = 0;
			// The round slot value doubles as the number of retries the player gets.
			GameCanvas.retries = (byte) tileSlots[room][stage];
			boardX = cameraX - 2;
			boardY = cameraY + 20;
			if (cursorPos == null) {
				cursorPos = new int[4];
			}
			// Starts the cursor at the board centre: boardX + 90 and boardY + 90 lie in cell 4,
			// and no target is selected.
			cursorPos[0] = boardX + 90;
			cursorPos[1] = boardY + 90;
			cursorPos[2] = -1;
			cursorPos[3] = -1;
			combo = 1;
			clearEffects();
			// statistics holds 11 counters used below and in the tally: 0 score, 3 shots fired, 4
			// hit points for accuracy, 5 enemy attacks, 6 times hit, 7 wave, 8 achievement bits, 9
			// and 10 achievement counters.
			if (statistics == null) {
				statistics = new int[11];
			}
			Graphics2.clearArray(statistics, 0);
			if (killCounts == null) {
				killCounts = new int[2];
			}
			Graphics2.clearArray(killCounts, 0);
			break;
		case 4:
			loadRoundSprites(null, this);
			// The projectile pools and the single effect sprites are created once and survive
			// later rounds; only their visibility is reset here.
			if (burstSprites == null) {
				burstSprites = new Graphics2[9];
				for (int i = 0; i < burstSprites.length; i++) {
					burstSprites[i] = new Graphics2(31, (byte) 0);
					burstSprites[i].visible = false;
				}
				Graphics2.countFrameRefs(31);
			}
			if (smokeSprites == null) {
				smokeSprites = new Graphics2[9];
				for (int i = 0; i < smokeSprites.length; i++) {
					smokeSprites[i] = new Graphics2(32, (byte) 0);
					smokeSprites[i].visible = false;
				}
				Graphics2.countFrameRefs(32);
			}
			if (fireSprite == null) {
				fireSprite = new Graphics2(37, (byte) 0);
				Graphics2.countFrameRefs(37);
			}
			fireSprite.visible = false;
			if (aimSprite == null) {
				aimSprite = new Graphics2(31, (byte) 0);
				Graphics2.countFrameRefs(37);
			}
			aimSprite.visible = false;
			if (sparkSprite == null) {
				sparkSprite = new Graphics2(66, (byte) 0);
				Graphics2.countFrameRefs(66);
			}
			if (pulseSprite == null) {
				pulseSprite = new Graphics2(70, (byte) 0);
				Graphics2.countFrameRefs(70);
			}
			pulseSprite.visible = false;
			break;
		case 5: {
			Graphics2[] defs = primaryImage.subItems;
			// Stores each definition's position as its index, which findActorSlot compares against
			// script actor ids, then registers it by type; types 2, 3 and 8 start hidden with
			// state -1.
			for (short i = 0; i < defs.length; i++) {
				Graphics2 actor;
				(actor = defs[i]).index = i;
				switch (actor.type) {
				case 0:
					addActor(actor);
					break;
				case 1:
					if (actor != null) {
						player = actor;
						actor.animTarget = actor.createSprite();
						// With retries left the player starts in cover (state 4) at the origin;
						// with none, state 1 places them at their level position shifted by the
						// camera in 16.16 fixed point.
						if (GameCanvas.retries > 0) {
							player.state = 4;
							player.posX = 0;
							player.posY = 0;
						} else {
							player.state = 1;
							player.posX = player.frame + cameraX << 16;
							player.posY = player.animIndex + cameraY << 16;
						}
						player.offsetX = 0;
						player.offsetY = 0;
						if ((playerSprite = player.animTarget) != null && player.state != 1) {
							// Aligns the sprite's bottom edge with the bottom of the 220-pixel
							// view; facing 0 anchors its right edge to the 176-pixel width, facing
							// 1 anchors its left edge to 0.
							int bottom = 220 - playerSprite.bottom();
							int left;
							if (playerSprite.dir == 0) {
								left = 176 - playerSprite.right();
							} else {
								left = -playerSprite.left();
							}
							if (GameCanvas.retries > 0) {
								playerSprite.posX = left + cameraX;
								playerSprite.posY = bottom + cameraY;
							}
							playerSprite.setAnim(0);
						}
					}
					break;
				case 2:
					addActor(actor);
					actor.animTarget.visible = false;
					actor.state = -1;
					break;
				case 3:
					addActor(actor);
					actor.animTarget.visible = false;
					actor.state = -1;
					break;
				case 4:
					addActor(actor);
					break;
				case 5:
					addActor(actor);
					cover = actor;
					break;
				case 6:
					addActor(actor);
					otherCover = actor;
					break;
				case 7:
					addActor(actor);
					actor.animTarget.visible = false;
					coverHitSprite = actor;
					break;
				case 8:
					addActor(actor);
					actor.animTarget.visible = false;
					actor.state = -1;
					break;
				default:
					break;
				}
				// Counts frame references for every definition's sprite so releaseUnused below
				// keeps only images still in use.
				Graphics2.countFrameRefs(actor.animStep);
			}
			Graphics2.releaseUnused();
			// Needs player and playerSprite from the loop above; without a type 1 definition this
			// call has no player to reset.
			resetPlayer();
			break;
		}
		case 6:
			// Rewinds the cover to its undamaged first animation and makes the cover-hit sprite
			// start hidden.
			if (cover != null) {
				cover.animTarget.setAnim(0);
				cover.animTarget.tickAnimation();
			}
			if (coverHitSprite != null) {
				coverHitSprite.reset();
				coverHitSprite.animTarget.visible = false;
			}
			break;
		case 7:
			if (primaryImage != null) {
				// Sorts actors by depth once before the first frame so drawing order is right from
				// the start.
				sortActors(primaryImage.subItems);
			}
			break;
		case 8:
			// Hands control from the loader to play mode and clears the loading flag;
			// progressValue still increments after this.
			GameScreen2.state = 3;
			GameScreen2.mode = 3;
			GameScreen2.loading = false;
			requestRoundMusic();
			break;
		default:
			break;
		}
		GameScreen2.progressValue++;
	}

	/**
	 * Restarts play after a lost life when the player confirms on the retry screen: ammo, player,
	 * effects and the cover-hit sprite are reset, and state 1 resumes the round without reloading
	 * anything.
	 */
	protected final void continueRound() {
		flashTimer = 0;
		bullets = 30;
		charge = 0;
		resetPlayer();
		clearEffects();
		if (coverHitSprite != null) {
			coverHitSprite.reset();
			coverHitSprite.animTarget.visible = false;
		}
		screenState = 1;
	}

	/**
	 * Per-tick update. The first switch handles the current screenState, mostly curtains, dialog
	 * keys and confirm presses, and several branches return early. If no dialog is open and the
	 * state is not 2, 5, 9 or 11, the scripted sequences are then stepped, and outside states 8
	 * and 10 the player, actors, effects, cursor and power-up timers follow. Input fields are
	 * cleared on every path so one key press is used once.
	 */
	public final void advance() {
		switch (screenState) {
		case 1:
			// Moves a non-zero curtain toward 0 by a tenth of its range and stops exactly at 0, so
			// an overshoot such as -5 + 11 becomes 0.
			if (slideOffset != 0) {
				if (slideOffset < 0) {
					if ((slideOffset += slideRange / 10) > 0) {
						slideOffset = 0;
					}
				} else if ((slideOffset -= slideRange / 10) < 0) {
					slideOffset = 0;
				}
			}
			// The dialog takes the raw key before the gameplay code below reads it.
			handleDialogKey(lastKey);
			break;
		case 2:
		case 8:
		case 9:
		case 11:
			if (slideOffset != 0) {
				// The curtain moves only when no dialog is open; state 8 becomes play state 1 as
				// soon as the curtain is fully open.
				if (dialogId == -1) {
					if (slideOffset < 0) {
						if ((slideOffset += slideRange / 10) >= 0) {
							slideOffset = 0;
							if (screenState == 8) {
								screenState = 1;
							}
						}
					} else if ((slideOffset -= slideRange / 10) <= 0) {
						slideOffset = 0;
						if (screenState == 8) {
							screenState = 1;
						}
					}
				}
				// Holding both counters at 0 while the curtain moves keeps timing-based logic from
				// running during the transition.
				frameCount = 0;
				gameTicks = 0;
			} else if ((screenState == 9 || screenState == 11) && (lastKey == 6 || lastKey == 16 || (keyMask >> 1 & 1) != 0) || screenState == 2) {
				lastKey = 0;
				actionCode = 0;
				keyMask = 0;
				if (pendingNext) {
					pendingNext = false;
					buildInfoText(11);
				} else {
					GameScreen2.progressValue = 0;
					if (GameScreen2.startRoundLoader(0)) {
						return;
					}
				}
			}
			lastKey = 0;
			actionCode = 0;
			keyMask = 0;
			break;
		case 3:
			handleDialogKey(lastKey);
			actionCode = 0;
			keyMask = 0;
			lastKey = 0;
			return;
		case 4:
			// tickTimer starts at 140 on the retry screen; running out shows info page 3, and a
			// confirm is only accepted once it is below 130, i.e. after 10 ticks.
			if (--tickTimer <= 0) {
				buildInfoText(3);
			} else if (isConfirmKey(lastKey) && tickTimer < 130) {
				continueRound();
			}
			actionCode = 0;
			keyMask = 0;
			lastKey = 0;
			return;
		case 5:
			// State 5 waits on the intro text for key 6, key 16 or bit 1 of keyMask, the confirm
			// inputs used throughout this screen.
			if (lastKey != 6 && lastKey != 16 && (keyMask >> 1 & 1) == 0) {
				break;
			}
			keyMask = 0;
			actionCode = 0;
			lastKey = 0;
			GameCanvas.wrappedLines = null;
			// Starts the opening curtain and the level's start script, then state 8 waits for the
			// curtain to open before play.
			slideOffset = -110;
			slideRange = 110;
			if (primaryImage != null && primaryImage.startScript >= 0) {
				triggerScript(primaryImage.startScript);
			}
			screenState = 8;
			break;
		case 6:
			if (slideOffset != 0) {
				if (slideOffset < 0) {
					if ((slideOffset += slideRange / 10) > 0) {
						slideOffset = 0;
					}
				} else if ((slideOffset -= slideRange / 10) < 0) {
					slideOffset = 0;
				}
			}
			handleDialogKey(lastKey);
			actionCode = 0;
			keyMask = 0;
			lastKey = 0;
			break;
		case 7: {
			int cheat;
			// A positive cheat code is dispatched through onEvent; input is then cleared and the
			// rest of the tick is skipped.
			if ((cheat = handleCheatInput(lastKey)) > 0) {
				onEvent(cheat);
			}
			lastKey = 0;
			actionCode = 0;
			keyMask = 0;
			return;
		}
		case 10:
			// Confirming the portrait dialog of state 10 frees image 17 and starts the curtain; on
			// difficulty 99 the screen stays in state 10.
			if (lastKey == 6 || lastKey == 16 || (keyMask >> 1 & 1) != 0) {
				dialogId = -1;
				GameScreen2.images[17] = null;
				if (difficulty != 99) {
					slideOffset = -110;
					slideRange = 110;
					screenState = 8;
				}
			}
			handleDialogKey(lastKey);
			break;
		default:
			break;
		}
		// Keeps the action code for updatePlayer, since later steps clear actionCode.
		int pressed = actionCode;
		actionCode = 0;
		// Any open dialog pauses scripts, actors and effects for this tick.
		if (dialogId != -1) {
			return;
		}
		if (screenState != 9 && screenState != 2 && screenState != 5 && screenState != 11) {
			// script rows: 0 read position, 1 wait ticks, 2 loop count, 3 loop limit, then opcodes
			if (primaryImage != null && primaryImage.sequences != null && dialogId == -1 && pendingEvent > 0) {
				for (int i = 0; i < primaryImage.sequences.length; i++) {
					short[] script;
					if ((script = primaryImage.sequences[i]) != null && script[0] > 0) {
						// Executes instructions while the wait counter reaches -1. Each op stores
						// its wait in entry 1, and the loop's decrement runs right away, so a wait
						// of 0 runs the next op in the same tick and a wait of 3 runs it three
						// ticks later.
						while (--script[1] == -1) {
							// At the end of the data the loop count grows; once it reaches a
							// positive limit the script stops and releases its pendingEvent,
							// otherwise it restarts at entry 4, so a limit of 0 repeats forever.
							if (script[0] == script.length) {
								if (++script[2] >= script[3] && script[3] > 0) {
									pendingEvent--;
									script[0] = 0;
									break;
								}
								script[0] = 4;
								script[1] = 0;
							}
							// Every instruction starts with its op code and wait; operand reads
							// follow, and an op that must keep waiting moves the read position
							// back over everything it read.
							short op = script[script[0]++];
							script[1] = script[script[0]++];
							switch (op) {
							case 0: {
								short text = script[script[0]++];
								short placement = script[script[0]++];
								// Dialog text is only shown in states 1 and 6; otherwise the
								// position moves back over the 4 entries just read so the op is
								// tried again later.
								if (screenState != 1 && screenState != 6) {
									script[0] -= 4;
									continue;
								}
								lastKey = 0;
								actionCode = 0;
								keyMask = 0;
								// Script text numbers are offsets into the text table starting at
								// 73.
								int textId = text + 73;
								if (text == 1 && player.state == 4) {
									updatePlayer(10, 0);
								}
								showDialog(textId, placement, -1, 5, 9);
								continue;
							}
							case 1:
								lastKey = 0;
								actionCode = 0;
								keyMask = 0;
								suspended = true;
								continue;
							case 2:
								suspended = false;
								continue;
							case 3: {
								short expectedKey = script[script[0]++];
								short text = script[script[0]++];
								short placement = script[script[0]++];
								boolean matched = lastKey == expectedKey;
								// Key 16 is accepted wherever key 6 is expected, matching the
								// confirm handling elsewhere.
								if (expectedKey == 6 && lastKey == 16) {
									matched = true;
								}
								if (matched) {
									tickTimer = 0;
									GameCanvas.wrappedLines = null;
									continue;
								}
								// While the key has not been pressed, the prompt reappears every
								// 70 ticks, and the 5 entries read are stepped back so the op
								// repeats.
								if (--tickTimer < 0) {
									tickTimer = 70;
								}
								if (tickTimer == 0) {
									lastKey = 0;
									actionCode = 0;
									keyMask = 0;
									tickTimer = 70;
									showDialog(text + 73, placement, -1, 5, 9);
								}
								script[0] -= 5;
								continue;
							}
							case 4: {
								short expectedKey = script[script[0]++];
								boolean matched = lastKey == expectedKey;
								if (expectedKey == 6 && lastKey == 16) {
									matched = true;
								}
								// On difficulty -1 a wait for key 3 does not pass while bullets
								// are out, and always passes in grenade mode.
								if (expectedKey == 3 && difficulty == -1) {
									if (bullets <= 0) {
										matched = false;
									}
									if (player.mode == 1) {
										matched = true;
									}
								}
								if (matched) {
									GameCanvas.wrappedLines = null;
									continue;
								}
								// Not matched yet: the op, wait and key entries are stepped back
								// so the same wait repeats next tick.
								script[0] -= 3;
								continue;
							}
							case 6:
								// Op 6 only skips its one operand.
								script[0]++;
								continue;
							case 7: {
								// Op 7 ends the round: it sets the next room and stage and tallies
								// score, achievements and best scores. Reaching room 2 stage 0 in
								// demo mode instead leaves the screen and stops this script for
								// the tick.
								room = script[script[0]++];
								stage = script[script[0]++];
								short result = script[script[0]++];
								slideOffset = 110;
								slideRange = 110;
								if (GameScreen2.demoOn && room == 2 && stage == 0) {
									screenState = 0;
									GameScreen2.state = 2;
									exitRequested = 3;
									break;
								}
								if (difficulty != -1) {
									int accuracy;
									// accuracy = hit points / (shots + 1), capped at 99. With 10
									// shots and 6 hits (900 points) it is 900/11 = 81; if the
									// player was hit 10 times, health is 90.
									if ((accuracy = statistics[4] / (statistics[3] + 1)) > 99) {
										accuracy = 99;
									}
									int health;
									if ((health = 100 - statistics[6]) < 0) {
										health = 0;
									}
									// The bonus scales the round score by the average of accuracy
									// and health: score 2000 gives (81 + 90) * 2000 / 200 = 1710,
									// and the final round score is 2000 + 1710 + 10000 = 13710.
									int bonus = (accuracy + health) * statistics[0] / 200;
									statistics[0] += bonus + 10000;
									levelScores[0] += statistics[0];
									levelScores[1] += statistics[1];
									GameCanvas.achievements[0][2] += statistics[0];
									// Each achievement row keeps a progress total in column 2 and
									// an unlocked flag in column 0; a new unlock also sets one bit
									// in statistics[8] so the result page can list what was earned
									// this round.
									if (GameCanvas.achievements[0][2] >= 10000 && GameCanvas.achievements[0][0] == 0) {
										GameCanvas.achievements[0][0] = 1;
										statistics[8] |= 1;
									}
									if (result == 1 && GameCanvas.achievements[1][0] == 0) {
										GameCanvas.achievements[1][0] = 1;
										statistics[8] |= 2;
									}
									if (player.hitPoints <= 4 && GameCanvas.achievements[2][0] == 0) {
										GameCanvas.achievements[2][0] = 1;
										statistics[8] |= 4;
									}
									GameCanvas.achievements[3][2] += statistics[10];
									if (GameCanvas.achievements[3][2] >= 10 && GameCanvas.achievements[3][0] == 0) {
										GameCanvas.achievements[3][0] = 1;
										statistics[8] |= 8;
									}
									GameCanvas.achievements[4][2] += statistics[9];
									if (GameCanvas.achievements[4][2] >= 10 && GameCanvas.achievements[4][0] == 0) {
										GameCanvas.achievements[4][0] = 1;
										statistics[8] |= 0x10;
									}
									GameCanvas.achievements[5][2] += statistics[0];
									if (GameCanvas.achievements[5][2] >= 100000 && GameCanvas.achievements[5][0] == 0) {
										GameCanvas.achievements[5][0] = 1;
										statistics[8] |= 0x20;
									}
									GameCanvas.achievements[6][2] += statistics[1];
									if (GameCanvas.achievements[6][2] >= 50 && GameCanvas.achievements[6][0] == 0) {
										GameCanvas.achievements[6][0] = 1;
										statistics[8] |= 0x40;
									}
									GameCanvas.achievements[7][2] += statistics[1];
									if (GameCanvas.achievements[7][2] >= 100 && GameCanvas.achievements[7][0] == 0) {
										GameCanvas.achievements[7][0] = 1;
										statistics[8] |= 0x80;
									}
									GameCanvas.achievements[8][2] += statistics[1];
									if (GameCanvas.achievements[8][2] >= 300 && GameCanvas.achievements[8][0] == 0) {
										GameCanvas.achievements[8][0] = 1;
										statistics[8] |= 0x100;
									}
									if (result == 3 && GameCanvas.achievements[9][0] == 0) {
										GameCanvas.achievements[9][0] = 1;
										statistics[8] |= 0x200;
									}
								}
								pendingNext = false;
								// bestScores stores four groups of per-difficulty bests at 1+d,
								// 6+d, 11+d and 16+d, each preceded by the total of its three
								// entries at 0, 5, 10 and 15.
								if (difficulty > -1 && levelScores[0] > bestScores[1 + difficulty]) {
									bestScores[1 + difficulty] = levelScores[0];
								}
								if (result != difficulty) {
									if (result > GameCanvas.unlockedLevel) {
										GameCanvas.unlockedLevel = result;
									}
									if (difficulty > -1) {
										pendingNext = true;
										bestScores[0] = bestScores[1] + bestScores[2] + bestScores[3];
										if (levelScores[1] > bestScores[6 + difficulty]) {
											bestScores[6 + difficulty] = levelScores[1];
										}
										bestScores[5] = bestScores[6] + bestScores[7] + bestScores[8];
										if (levelScores[2] > bestScores[11 + difficulty]) {
											bestScores[11 + difficulty] = levelScores[2];
										}
										bestScores[10] = bestScores[11] + bestScores[12] + bestScores[13];
										if (levelScores[3] > bestScores[16 + difficulty]) {
											bestScores[16 + difficulty] = levelScores[3];
										}
										bestScores[15] = bestScores[16] + bestScores[17] + bestScores[18];
									}
								}
								// Progress is saved before the result page is built, so the tally
								// is stored even if the player leaves from that page.
								GameCanvas.saveProgress();
								screenState = 9;
								buildInfoText(screenState);
								continue;
							}
							case 8: {
								int target = script[script[0]++];
								// In play mode 0 the operand is ignored and a random idle script
								// from 1 to the last one is started instead; the loop retries
								// until it finds a script that is not running.
								if (GameCanvas.playMode == 0) {
									for (target = Graphics2.randomInRange(1, primaryImage.sequences.length - 1); isScriptActive(primaryImage.sequences[target]); target = Graphics2.randomInRange(1,
											primaryImage.sequences.length - 1)) {}
									// When the current cover is destroyed and the other still has
									// hit points, the player is moved behind the other one.
									if (cover != null && cover.hitPoints <= 0 && otherCover != null && otherCover.hitPoints > 0) {
										switchCover();
									}
								}
								triggerScript(target);
								continue;
							}
							case 9:
								// Opens a curtain from the height left over beside the 180-pixel
								// board, at least 10: on a 320-pixel screen (320-180)/2 = 70.
								slideRange = slideOffset = Math.max((BaseScreen.height - 180) / 2, 10);
								screenState = 6;
								continue;
							case 10:
								slideOffset = -Math.max((BaseScreen.height - 180) / 2, 10);
								screenState = 1;
								continue;
							case 11: {
								short check = script[script[0]++];
								short id = script[script[0]++];
								short jump = script[script[0]++];
								boolean met = false;
								switch (check) {
								case 0: {
									int slot;
									// Check 0 passes when the actor is inactive (state -1); if the
									// check fails, this script jumps to its end and the jump
									// script, when its index is valid, is started.
									if ((slot = findActorSlot(id)) >= 0 && actors[slot].state == -1) {
										met = true;
									}
									break;
								}
								default:
									break;
								}
								if (!met) {
									script[0] = (short) script.length;
									if (primaryImage != null && primaryImage.sequences != null && jump >= 0
											&& jump < primaryImage.sequences.length) {
										triggerScript(jump);
									}
								}
								continue;
							}
							case 12: {
								// Op 12 sets difficulty from its first operand, skips the third,
								// and opens a portrait dialog that state 10 waits on.
								difficulty = script[script[0]++];
								short text = script[script[0]++];
								script[0]++;
								short portrait = script[script[0]++];
								GameCanvas.wrappedLines = null;
								showDialog(text, 3, portrait, 3, -1);
								slideOffset = 0;
								screenState = 10;
								continue;
							}
							case 13:
								switchCover();
								continue;
							case 14: {
								short id = script[script[0]++];
								byte flip = (byte) script[script[0]++];
								int slot;
								if (primaryImage != null && (slot = findActorSlot(id)) >= 0) {
									if (GameCanvas.playMode == 0) {
										// In play mode 0 with the player facing 1 the requested
										// facing is inverted, so scripted enemies face the player
										// after a side switch.
										if (playerSprite.dir == 1) {
											if (flip == 0) {
												actors[slot].animTarget.dir = 1;
												continue;
											}
											actors[slot].animTarget.dir = 0;
											continue;
										}
										actors[slot].animTarget.dir = flip;
										continue;
									}
									actors[slot].animTarget.dir = flip;
								}
								continue;
							}
							case 15: {
								short id = script[script[0]++];
								short anim = script[script[0]++];
								int slot;
								if (primaryImage != null && (slot = findActorSlot(id)) >= 0) {
									actors[slot].animTarget.playAnim(anim);
								}
								continue;
							}
							case 16: {
								short id = script[script[0]++];
								short hp = script[script[0]++];
								short variant = script[script[0]++];
								short accuracy = script[script[0]++];
								short period = script[script[0]++];
								int slot;
								if (primaryImage != null && (slot = findActorSlot(id)) >= 0) {
									actors[slot].reset();
									// A hit point operand of -1 makes a one-hit enemy; in play
									// mode 0 hit points and accuracy grow with the wave in
									// statistics[7] up to 100, and the attack period shrinks down
									// to 7. At wave 3, 10 hit points become 13 and period 20
									// becomes 17.
									if (hp == -1) {
										actors[slot].maxHitPoints = 1;
									} else {
										if (GameCanvas.playMode == 0 && (hp += statistics[7]) > 100) {
											hp = 100;
										}
										actors[slot].maxHitPoints = hp;
										actors[slot].hitPoints = hp;
									}
									// Variant -1 forces mode 3, which fires 6-shot bursts in the
									// attack state.
									if (variant == -1) {
										actors[slot].mode = 3;
										actors[slot].setMode(3);
									} else {
										actors[slot].setMode(variant);
									}
									if (accuracy != -1) {
										if (GameCanvas.playMode == 0 && (accuracy += statistics[7]) > 100) {
											accuracy = 100;
										}
										actors[slot].accuracy = (byte) accuracy;
									}
									if (period != -1) {
										if (GameCanvas.playMode == 0 && (period -= statistics[7]) < 7) {
											period = 7;
										}
										actors[slot].attackPeriod = (byte) period;
									}
								}
								continue;
							}
							case 17:
							case 22: {
								short id = script[script[0]++];
								short node = script[script[0]++];
								short speed = script[script[0]++];
								int slot;
								if (primaryImage != null && (slot = findActorSlot(id)) >= 0) {
									// Op 17 resets the actor and counts the spawn in
									// killCounts[0]; op 22 only restarts a walk for an actor that
									// is neither dying nor inactive. Both start the path walk at
									// the given node with speed 6 unless an operand overrides it.
									if (op == 17) {
										killCounts[0]++;
										actors[slot].reset();
									} else {
										if (actors[slot].state == 1 || actors[slot].state == -1) {
											continue;
										}
										actors[slot].animTarget.setAnim(0);
										actors[slot].animTarget.tickAnimation();
									}
									actors[slot].state = 4;
									actors[slot].pathNode = node;
									actors[slot].pathPos = 0;
									actors[slot].pathSpeed = 6;
									if (speed != -1) {
										actors[slot].pathSpeed = speed;
									}
								}
								continue;
							}
							case 18: {
								int found = -1;
								for (int j = 0; j < actors.length; j++) {
									// Puts the first type 8 actor's sprite where the player sprite
									// is and makes it the player sprite, then pushes both covers
									// to their second-to-last animation.
									if (actors[j] != null && actors[j].type == 8) {
										found = j;
										break;
									}
								}
								if (found != -1) {
									actors[found].animTarget.posX = playerSprite.posX;
									actors[found].animTarget.posY = playerSprite.posY;
									actors[found].posX = 0;
									actors[found].posY = 0;
									actors[found].animTarget.dir = playerSprite.dir;
									(playerSprite = actors[found].animTarget).visible = true;
								}
								if (cover != null && cover.animTarget.animIndex < cover.animTarget.animCount() - 2) {
									cover.animTarget.playAnim(cover.animTarget.animCount() - 2);
								}
								if (otherCover != null && otherCover.animTarget.animIndex < otherCover.animTarget.animCount() - 2) {
									otherCover.animTarget.playAnim(otherCover.animTarget.animCount() - 2);
								}
								playerSprite.setAnim(0);
								slideRange = slideOffset = Math.max((BaseScreen.height - 180) / 2, 10);
								continue;
							}
							case 19:
								// Repeats (moves back over op and wait) until the player enters
								// state 5.
								if (player.state != 5) {
									script[0] -= 2;
								}
								continue;
							case 20:
								// Waits until killCounts[1] catches up with the spawn count, then
								// moves to the next wave and clears both counts.
								if (killCounts[1] >= killCounts[0]) {
									statistics[7]++;
									killCounts[1] = 0;
									killCounts[0] = 0;
									continue;
								}
								script[0] -= 2;
								continue;
							case 21: {
								short node = script[script[0]++];
								short flags = script[script[0]++];
								// Overwrites the behaviour flags of a path node; advance reads the
								// low six bits when an actor reaches that node.
								if (secondaryImage != null && secondaryImage.nodeFlags != null && node >= 0 && node < secondaryImage.nodeFlags.length) {
									secondaryImage.nodeFlags[node] = flags;
								}
								continue;
							}
							case 23: {
								short id = script[script[0]++];
								short linkedId = script[script[0]++];
								if (primaryImage != null) {
									int slot = findActorSlot(id);
									int linkedSlot = findActorSlot(linkedId);
									if (slot >= 0 && linkedSlot >= 0) {
										// Links an actor to another actor's slot; for enemies and
										// destructible objects this is the actor they release when
										// they are done.
										actors[slot].targetId = (byte) linkedSlot;
									}
								}
								continue;
							}
							case 24: {
								short id = script[script[0]++];
								short target = script[script[0]++];
								int slot;
								if (primaryImage != null && (slot = findActorSlot(id)) >= 0) {
									actors[slot].targetId = (byte) target;
								}
								continue;
							}
							default:
								continue;
							}
							// Only reached through the demo exit of op 7, which stops this script
							// for the rest of the tick.
							break;
						}
					}
				}
			}
			// States 8 and 10 only run scripts; the world itself stays frozen while those curtains
			// and dialogs are up.
			if (screenState != 10 && screenState != 8) {
				updatePlayer(pressed, lastKey);
				for (int i = 0; i < actorCount; i++) {
					Graphics2 actor = actors[i];
					Graphics2 sprite = actor.animTarget;
					byte state = actor.state;
					int anim = sprite.animIndex;
					byte flip = sprite.dir;
					switch (actor.type) {
					case 0:
						sprite.visible = true;
						sprite.playAnim(0);
						break;
					case 2:
						// Enemy (type 2) behaviour by state: -1 inactive, 0 waiting, 1 dying, 2
						// attacking, 3 moving straight to a target point, 4 walking a path.
						switch (state) {
						case -1:
							sprite.visible = false;
							sprite.tickAnimation();
							continue;
						case 0:
							sprite.visible = true;
							actor.moveCount++;
							// Halfway through the attack period the enemy may play animation 6
							// (31% chance, or always once attackCountdown is at least 99) if that
							// animation exists; onAnimationEnd then turns the enemy around.
							if (actor.moveCount == actor.attackPeriod >> 1 && (actor.attackCountdown >= 99 || Graphics2.chance(31)) && sprite.animCount() > 6) {
								actor.moveCount++;
								sprite.playAnim(6);
							}
							// An attack only starts at a whole multiple of the period while the
							// current animation index is below 2, so an enemy in another animation
							// waits for the next multiple.
							if (actor.moveCount % actor.attackPeriod == 0) {
								if (sprite.animIndex < 2) {
									actor.moveCount = 0;
									actor.attackCountdown--;
									statistics[5]++;
									actor.state = 2;
									actor.step = 1;
									if (actor.mode == 4) {
										sprite.setAnim(4);
									} else if (actor.mode == 5) {
										sprite.setAnim(3);
									} else {
										sprite.selectFrame(2, 1);
									}
								}
							}
							sprite.tickAnimation();
							continue;
						case 1:
							sprite.visible = true;
							sprite.playAnim(5);
							sprite.tickAnimation();
							// When the death animation ends, a linked item is placed at the
							// enemy's position, pulled inside the view horizontally, and made
							// untargetable for 14 ticks through moveCount.
							if (sprite.currentStep() == -1) {
								if (actor.targetId >= 0) {
									actors[actor.targetId].state = 5;
									actors[actor.targetId].posX = actor.posX;
									actors[actor.targetId].posY = actor.posY;
									if ((actor.posX >> 16) + actors[actor.targetId].animTarget.left() < cameraX + scrollX) {
										actors[actor.targetId].posX = (cameraX + scrollX << 16)
												+ (-actors[actor.targetId].animTarget.left() << 16);
									} else if ((actor.posX >> 16) - actors[actor.targetId].animTarget.right() > scrollX + cameraX + 176) {
										actors[actor.targetId].posX = (scrollX + cameraX + 176 << 16)
												- (actors[actor.targetId].animTarget.right() << 16);
									}
									actors[actor.targetId].moveCount = 14;
									actor.targetId = -1;
									Graphics2.playSound(2);
								}
								actor.state = -1;
								actor.animTarget.visible = false;
							}
							continue;
						case 2: {
							sprite.visible = true;
							int fromX = toScreenX(actor.posX);
							int fromY = toScreenY(actor.posY) + sprite.bottom() - sprite.height() / 2;
							switch (actor.mode) {
							case 0:
							case 1:
							case 2:
							case 3: {
								// Direct-fire shots aim at the player's side of the view: 80
								// pixels above the bottom, half a sprite width in from the edge
								// the player faces.
								int toY = cameraY + 220 - 80;
								int toX;
								if (playerSprite.dir == 0) {
									toX = cameraX + 176 - playerSprite.width() / 2;
								} else {
									toX = cameraX + playerSprite.width() / 2;
								}
								int shotCount;
								switch (actor.mode) {
								case 0:
									shotCount = 1;
									break;
								case 1:
									shotCount = 1;
									break;
								case 2:
									shotCount = 12;
									break;
								default:
									shotCount = 6;
									break;
								}
								// step alternates each tick, so a shot leaves every second tick;
								// mode 2 fires 12 shots, taking about 24 ticks before the enemy
								// returns to waiting.
								if (actor.step == 1) {
									actor.moveTicks++;
									if (actor.moveTicks > shotCount) {
										actor.moveTicks = 0;
										actor.moveCount = 0;
										actor.state = 0;
										sprite.setAnim(1);
									} else {
										actor.step = 0;
										// A failed accuracy roll passes variant -1, and
										// spawnEffect then aims the shot at a random point in the
										// view.
										spawnEffect(8, fromX, fromY, toX, toY, 1, 0xffffff, 4,
												Graphics2.chance(actor.accuracy) ? actor.mode : -1);
									}
								} else {
									actor.step = 1;
								}
								sprite.selectFrame(2, actor.step);
								continue;
							}
							case 4:
							case 5:
								// Lobbing modes 4 and 5 fire one projectile that takes 35 ticks,
								// aimed near the bottom of the view on the player's side.
								if (actor.step == 1) {
									if (actor.mode != 4 && actor.mode != 5) {
										actor.step = 0;
										sprite.selectFrame(actor.mode == 4 ? 4 : 3, actor.step);
									} else {
										fromY -= actor.animTarget.height();
										sprite.playAnim(actor.mode == 4 ? 4 : 3);
										actor.step = 1;
										if (sprite.currentStep() != -1) {
											sprite.tickAnimation();
											continue;
										}
										actor.state = 0;
										actor.animTarget.setAnim(1);
									}
									int toY = cameraY + 220;
									if (fromX < cameraY + 110) {
										toY -= cameraY + 55;
									}
									int toX;
									if (playerSprite.dir == 0) {
										toX = Graphics2.randomInRange(cameraX + 176 - playerSprite.right(), cameraX + 176);
									} else {
										toX = cameraX + Graphics2.randomInRange(0, playerSprite.width() / 2);
									}
									spawnEffect(9, fromX, fromY, toX, toY, 2, 0xffffff, 35, actor.mode);
									continue;
								}
								actor.step = 1;
								actor.state = 0;
								sprite.setAnim(1);
								continue;
							default:
								continue;
							}
						}
						case 3:
							// Moves at most 6 pixels per tick on each axis in 16.16 fixed point
							// (393216 = 6 << 16) and snaps onto the target so it never overshoots.
							if (actor.posY < actor.offsetY) {
								actor.posY += 393216;
								if (actor.posY > actor.offsetY) {
									actor.posY = actor.offsetY;
								}
								anim = 0;
								flip = 0;
							} else if (actor.posY > actor.offsetY) {
								actor.posY -= 393216;
								if (actor.posY < actor.offsetY) {
									actor.posY = actor.offsetY;
								}
								anim = 0;
								flip = 0;
							}
							if (actor.posX < actor.offsetX) {
								actor.posX += 393216;
								if (actor.posX > actor.offsetX) {
									actor.posX = actor.offsetX;
								}
								anim = 0;
								flip = 0;
							} else if (actor.posX > actor.offsetX) {
								actor.posX -= 393216;
								if (actor.posX < actor.offsetX) {
									actor.posX = actor.offsetX;
								}
								anim = 0;
								flip = 1;
							}
							// Once both coordinates match, the enemy goes back to state 0.
							if (actor.posX == actor.offsetX && actor.posY == actor.offsetY) {
								anim -= 3;
								if (anim < 0) {
									anim = 0;
								}
								actor.state = 0;
							}
							actor.frame = (short) (actor.posX >> 16);
							actor.animIndex = (short) (actor.posY >> 16);
							sprite.dir = flip;
							sprite.playAnim(anim);
							sprite.tickAnimation();
							continue;
						case 4: {
							sprite.visible = true;
							// Holding moveCount just under the period means the enemy attacks
							// right after it stops walking.
							actor.moveCount = (byte) (actor.attackPeriod - 1);
							short node = actor.pathNode;
							if (secondaryImage.linkCount[node] != 0) {
								int distance = actor.pathPos;
								short current = node;
								boolean onPath;
								// walk along the path links until the travelled distance falls inside a segment
								while (true) {
									short next = secondaryImage.linkTargets[secondaryImage.linkStart[current]];
									short fromNodeX = secondaryImage.frameX[current];
									short fromNodeY = secondaryImage.nodeY[current];
									short toNodeX = secondaryImage.frameX[next];
									short toNodeY = secondaryImage.nodeY[next];
									int dx = toNodeX - fromNodeX;
									int dy = toNodeY - fromNodeY;
									int length = Graphics2.isqrt(dx * dx + dy * dy);
									if (distance <= length) {
										pathX = Graphics2.lerp(fromNodeX, toNodeX, distance, length);
										pathY = Graphics2.lerp(fromNodeY, toNodeY, distance, length);
										pathIndex = current;
										pathOffset = (short) distance;
										onPath = true;
										break;
									}
									// A node with no links ends the path; the actor stands on the
									// last node and stops walking.
									if (secondaryImage.linkCount[next] == 0) {
										pathX = toNodeX;
										pathY = toNodeY;
										onPath = false;
										break;
									}
									current = next;
									distance -= length;
								}
								if (onPath) {
									boolean nodeChanged = node != pathIndex;
									short speed = actor.pathSpeed;
									actor.pathNode = pathIndex;
									actor.pathPos = (short) (pathOffset + speed);
									actor.posX = pathX << 16;
									actor.posY = pathY << 16;
									// Node flags act only on the tick an actor enters a new node:
									// 0 stops it (state 0), 1 starts an attack, 2 keeps it
									// walking.
									if (nodeChanged) {
										int flags;
										if ((flags = secondaryImage.nodeFlags[pathIndex] & 0x3f) == 0) {
											actor.state = 0;
											if (sprite.animCount() > 6) {
												sprite.playAnim(6);
											}
										} else if (flags == 1) {
											actor.state = 2;
										} else if (flags == 2) {
											actor.state = 4;
										}
									}
								} else {
									sprite.playAnim(1);
									actor.state = 0;
								}
							} else {
								// A start node with no links places the actor on that node and
								// stops it at once.
								actor.state = 0;
								sprite.playAnim(1);
								actor.posX = secondaryImage.frameX[node] << 16;
								actor.posY = secondaryImage.nodeY[node] << 16;
							}
							actor.frame = (short) (actor.posX >> 16);
							actor.animIndex = (short) (actor.posY >> 16);
							sprite.tickAnimation();
							continue;
						}
						default:
							continue;
						}
					case 3:
						sprite.visible = false;
						// Pickups (type 3) are only drawn while released (state 5) or while their
						// collect animation plays in state 1; the release countdown must reach 0
						// before shots can find them.
						if (actor.state == 5) {
							if (actor.moveCount > 0) {
								actor.moveCount--;
							}
							sprite.playAnim(0);
							sprite.visible = true;
							break;
						}
						if (actor.state == 1) {
							if (sprite.currentStep() != -1 && sprite.animCount() > 1) {
								sprite.visible = true;
								sprite.playAnim(1);
								break;
							}
							actor.state = -1;
						}
						continue;
					case 4:
						// A destructible object (type 4) with no hit points left releases its
						// linked item at its own position once.
						if (actor.hitPoints <= 0 && actor.targetId >= 0) {
							actors[actor.targetId].state = 5;
							actors[actor.targetId].posX = actor.posX;
							actors[actor.targetId].posY = actor.posY;
							actor.targetId = -1;
						}
						sprite.tickAnimation();
						continue;
					case 5:
					case 6:
						sprite.tickAnimation();
						continue;
					case 7:
						if (sprite.visible) {
							break;
						}
						continue;
					case 8:
						if (sprite.visible) {
							if (sprite.animIndex == 0) {
								int step = 3;
								if (sprite.dir == 0) {
									step = -3;
								}
								sprite.posX += step;
								if (sprite.currentStep() == -1) {
									sprite.setAnim(1);
								}
								break;
							}
							if (sprite.animIndex == 1 && sprite.currentStep() == -1) {
								slideOffset = 110;
								slideRange = 110;
								GameCanvas.wrappedLines = Graphics2.wrapText(GameCanvas.texts[72], 168, 3);
							}
							break;
						}
						continue;
					default:
						continue;
					}
					// Only branches that break out of the type switch reach this shared animation
					// tick; the rest tick, or skip ticking, inside their case.
					sprite.tickAnimation();
				}
				if (effects != null) {
					for (int i = 0; i < effects.length; i++) {
						// Effect types: 1, 4 and 5 floating numbers and texts, 2 aim marker, 3 hit
						// flash, 6 message, 7 muzzle tracer, 8 direct shot, 9 lobbed projectile,
						// 10 spark burst, 11 hint banner, 12 spark sprite.
						switch (effects[i][0]) {
						case 1:
						case 4:
						case 5:
							effects[i][8]--;
							if (effects[i][8] > 0) {
								effects[i][1] += effects[i][4];
								effects[i][2] += effects[i][5];
								continue;
							}
							Graphics2.clearArray(effects[i], 0);
							continue;
						case 2:
							effects[i][8]--;
							if (effects[i][8] <= 0) {
								Graphics2.clearArray(effects[i], 0);
							}
							continue;
						case 3:
							effects[i][8]--;
							if (effects[i][8] < 0) {
								Graphics2.clearArray(effects[i], 0);
							}
							continue;
						case 6:
							effects[i][8]--;
							if (effects[i][8] > 0) {
								effects[i][1] += effects[i][4];
								effects[i][2] += effects[i][5];
								continue;
							}
							// An expired message also drops its wrapped text so drawing stops at
							// once.
							messageLines = null;
							break;
						case 7:
							// Type 7 spawns with 3 ticks; when it reaches 0 and column 10 is 1 (a
							// miss), a spark burst appears at its target.
							effects[i][8]--;
							if (effects[i][8] < 1) {
								if (effects[i][8] > 0) {
									effects[i][1] += effects[i][4];
									effects[i][2] += effects[i][5];
									continue;
								}
								if (effects[i][10] == 1) {
									int sparkX = effects[i][6];
									int sparkY = effects[i][7];
									spawnEffect(10, sparkX, sparkY, sparkX + 8, sparkY, 2, 0xffffff, 2, Graphics2.randomInRange(1, 3));
								}
								Graphics2.clearArray(effects[i], 0);
							}
							continue;
						case 8:
						case 9: {
							effects[i][8]--;
							// Projectiles move until their ticks run out or they pass the bottom
							// of the view, and only then resolve against the player.
							if (effects[i][8] > 0 && effects[i][2] < cameraY + 220) {
								effects[i][1] += effects[i][4];
								effects[i][2] += effects[i][5];
								// Variant 4 gains one pixel of downward speed per tick, so its
								// upward start bends into an arc.
								if (effects[i][10] == 4) {
									effects[i][5]++;
									continue;
								}
								if (effects[i][10] == 5) {
									// Variant 5 shakes up and down by a growing amount, 5 *
									// elapsed / 17 pixels, and from its second tick speeds up by
									// elapsed / 6 on odd ticks.
									int wobble = 5 * (35 - effects[i][8]) / 17;
									if ((effects[i][8] & 1) == 0) {
										effects[i][2] -= wobble;
										continue;
									}
									effects[i][2] += wobble;
									int accel = (35 - effects[i][8]) / 6;
									if (effects[i][4] > 0) {
										effects[i][4] += accel;
									}
									effects[i][5] += accel;
									continue;
								}
								// Aimed direct shots turn orange at 2 ticks left and red on the
								// last one; misses (variant -1) keep their spawn colour.
								if (effects[i][10] != -1) {
									if (effects[i][8] == 1) {
										effects[i][9] = 0xff0000;
										continue;
									}
									if (effects[i][8] > 1 && effects[i][8] < 3) {
										effects[i][9] = 0xffc800;
										continue;
									}
									effects[i][9] = 0xffffff;
								}
								continue;
							}
							int projectile = effects[i][10];
							applyHit: {
								// The cover takes the hit while it still has hit points and the
								// player is in cover; otherwise the player is damaged.
								if (player.state != 3 && cover.hitPoints > 0 && player.state != 5) {
									if (player.state == 4 && cover.hitPoints > 0 && cover != null) {
										switch (projectile) {
										case 0:
											cover.hitPoints--;
											break;
										case 1:
											cover.hitPoints--;
											break;
										case 2:
											cover.hitPoints--;
											break;
										case 3:
											cover.hitPoints--;
											break;
										case 4:
											cover.hitPoints -= 10;
											break;
										case 5:
											cover.hitPoints -= 10;
											break;
										default:
											break;
										}
										int lastAnim = cover.animTarget.animCount() - 2;
										if (cover.animTarget.animIndex < lastAnim) {
											// Shows damage as an animation index: with 6
											// animations lastAnim is 4, and 5 of 10 hit points
											// gives 4 - 5*4/10 = 2, clamped to the valid range.
											cover.step = (byte) (lastAnim - cover.hitPoints * lastAnim / cover.maxHitPoints);
											if (cover.step >= cover.animTarget.animCount()) {
												cover.step = (byte) (cover.animTarget.animCount() - 1);
											}
											if (cover.step < 0) {
												cover.step = 0;
											}
											cover.animTarget.playAnim(cover.step);
										}
										// Places the cover-hit sprite at a random point of its own
										// bounds relative to the cover, only if it is not already
										// showing.
										if (coverHitSprite != null && cover != null && !coverHitSprite.animTarget.visible) {
											coverHitSprite.animTarget.visible = true;
											coverHitSprite.posX = cover.posX
													+ (Graphics2.randomInRange(coverHitSprite.animTarget.left(), coverHitSprite.animTarget.right()) << 16);
											coverHitSprite.posY = cover.posY
													+ (Graphics2.randomInRange(coverHitSprite.animTarget.top(), coverHitSprite.animTarget.bottom()) << 16);
											coverHitSprite.animTarget.setAnim(Graphics2.randomInRange(0, coverHitSprite.animTarget.animCount() - 1));
										}
									}
								} else {
									// Direct shots (variants 0 to 3) do 1 damage and lobbed ones
									// (4 and 5) do 3; a miss with variant -1 does none.
									int damage = 0;
									switch (projectile) {
									case 0:
										damage = 1;
										break;
									case 1:
										damage = 1;
										break;
									case 2:
										damage = 1;
										break;
									case 3:
										damage = 1;
										break;
									case 4:
										damage = 3;
										break;
									case 5:
										damage = 3;
										break;
									default:
										break;
									}
									// an active shield absorbs damage first
									if (powerUps >= 0 && (powerUps & 1) == 1) {
										// Shield points are used first: 1 point against 3 damage
										// leaves -1 after the clear, so the bit is cleared and 1
										// damage passes through.
										if ((shieldTicks -= damage) <= 0) {
											powerUps &= ~1;
										}
										if (shieldTicks >= 0) {
											break applyHit;
										}
										damage = -shieldTicks;
									}
									if (player.state != 5) {
										if (damage > 0) {
											statistics[6]++;
										}
										player.hitPoints -= damage;
									}
									flashTimer = 14;
									// At 0 hit points the player is healed back to full and loses
									// a retry; with retries left the state 4 screen counts down
									// 140 ticks, otherwise info page 3 (or state 5 in the
									// difficulty 2 case) follows.
									if (player.hitPoints <= 0 && player.state != 5) {
										player.hitPoints = player.maxHitPoints;
										if (difficulty > -1) {
											if (--GameCanvas.retries <= 0) {
												if (difficulty == 2 && tileSlots[room][stage] == 1) {
													player.state = 5;
												} else {
													buildInfoText(3);
												}
											} else {
												// The retry prompt is wrapped once and then reused.
												if (GameCanvas.statusLines == null) {
													GameCanvas.statusLines = Graphics2.wrapText(GameCanvas.texts[23] + " '" + GameCanvas.texts[109] + "' "
															+ GameCanvas.texts[25], BaseScreen.width - 14, 5);
												}
												GameCanvas.wrappedLines = null;
												tickTimer = 140;
												screenState = 4;
											}
										}
									} else if (damage > 0) {
										combo = 1;
										spawnMarkers(damage);
										Graphics2.playSound(Graphics2.chance(50) ? 6 : 7);
									}
								}
							}
							// A lobbed projectile hides its pool sprite when it lands and starts
							// the landing sprite: variant 4 at the landing point, variant 5 at the
							// bottom corner on the player's side.
							if (effects[i][10] == 4) {
								if (burstSprites != null && burstSprites[effects[i][9]] != null) {
									burstSprites[effects[i][9]].visible = false;
								}
								if (fireSprite != null) {
									fireSprite.posX = effects[i][1];
									fireSprite.posY = effects[i][2];
									fireSprite.visible = true;
									fireSprite.playAnim(0);
								}
								Graphics2.playSound(3);
							} else if (effects[i][10] == 5) {
								if (smokeSprites != null && smokeSprites[effects[i][9]] != null) {
									smokeSprites[effects[i][9]].visible = false;
								}
								if (fireSprite != null) {
									if (playerSprite.dir == 0) {
										fireSprite.posX = cameraX + 176 - fireSprite.right();
									} else {
										fireSprite.posX = cameraX - fireSprite.left();
									}
									fireSprite.posY = cameraY + 220;
									fireSprite.visible = true;
									fireSprite.playAnim(0);
								}
								Graphics2.playSound(3);
							}
							Graphics2.clearArray(effects[i], 0);
							continue;
						}
						case 10:
							effects[i][8]--;
							if (effects[i][8] > 0) {
								// Spark arms grow by column 10 each tick while it drops toward 1,
								// so the burst spreads fast at first and then slowly.
								effects[i][4] += effects[i][10];
								effects[i][5] += effects[i][10];
								if (effects[i][10] > 1) {
									effects[i][10]--;
								}
								continue;
							}
							Graphics2.clearArray(effects[i], 0);
							continue;
						case 11:
							effects[i][8]--;
							if (effects[i][8] <= 0) {
								// When the hint banner expires it also clears the shared wrapped
								// text it was displaying.
								GameCanvas.wrappedLines = null;
								break;
							}
							continue;
						case 12:
							effects[i][8]--;
							if (effects[i][8] < 0) {
								break;
							}
							continue;
						default:
							continue;
						}
						Graphics2.clearArray(effects[i], 0);
					}
					if (smokeSprites != null) {
						for (int i = 0; i < smokeSprites.length; i++) {
							if (smokeSprites[i].visible) {
								smokeSprites[i].tickAnimation();
							}
						}
					}
					if (burstSprites != null) {
						for (int i = 0; i < burstSprites.length; i++) {
							burstSprites[i].tickAnimation();
						}
					}
					if (fireSprite != null) {
						fireSprite.tickAnimation();
						if (cover != null) {
							cover.offsetY = 0;
							// Shifts the cover down 2 pixels on the first step of the landing
							// animation.
							if (fireSprite.visible && fireSprite.currentStep() == 0) {
								cover.offsetY = 2;
							}
						}
					}
					if (aimSprite != null) {
						aimSprite.tickAnimation();
					}
				}
				// The cursor only moves when cursor aiming is on; the call is made every tick so
				// it keeps following its target.
				updateCursor();
				// Power-up timers tick only while their bit is set, and the bit is cleared when
				// the count reaches exactly 0.
				if (powerUps >= 0) {
					if ((powerUps >> 2 & 1) == 1) {
						if (--slowTicks == 0) {
							powerUps &= ~4;
							if (pulseSprite != null) {
								pulseSprite.visible = false;
							}
						} else if (pulseSprite != null) {
							pulseSprite.tickAnimation();
							pulseSprite.visible = true;
							if (slowTicks < 16) {
								// In the last 16 ticks the pulse sprite is hidden on odd counts,
								// so it blinks before the slow effect ends.
								pulseSprite.visible = (slowTicks & 1) != 1;
							}
						}
					}
					if ((powerUps >> 3 & 1) == 1 && --boostTicks == 0) {
						powerUps &= ~8;
					}
				}
				if (flashTimer > 0) {
					flashTimer--;
				}
				// Re-sorted every tick because actors move vertically and must be drawn
				// bottom-most last.
				if (primaryImage != null) {
					sortActors(primaryImage.subItems);
				}
				lastKey = 0;
				return;
			}
			keyMask = 0;
			lastKey = 0;
			return;
		}
	}

	/**
	 * Updates the player by state: 1 moves the view sprite freely until confirm returns to the
	 * menu, 2 runs the switch between covers, 3 aims and fires at the board, 4 waits in cover,
	 * recharging and healing. pressed is the action code taken in advance and code the raw key;
	 * keyMask supplies the held directions.
	 */
	private void updatePlayer(int pressed, int code) {
		boolean up = (keyMask & 0x10) != 0;
		boolean down = (keyMask & 0x20) != 0;
		boolean left = (keyMask & 4) != 0;
		boolean right = (keyMask & 8) != 0;
		switch (player.state) {
		case 1:
			if (code != 6 && code != 16 && (keyMask >> 1 & 1) == 0) {
				int baseX = player.posX >> 16;
				int baseY = player.posY >> 16;
				if (up) {
					playerSprite.posY--;
				}
				if (down) {
					playerSprite.posY++;
				}
				if (left) {
					playerSprite.posX--;
				}
				if (right) {
					playerSprite.posX++;
				}
				// Keeps the sprite within its own bounds around the player's base point.
				if (playerSprite.posX > baseX + playerSprite.right()) {
					playerSprite.posX = (short) (baseX + playerSprite.right());
				}
				if (playerSprite.posX < baseX + playerSprite.left()) {
					playerSprite.posX = (short) (baseX + playerSprite.left());
				}
				if (playerSprite.posY > baseY + playerSprite.bottom()) {
					playerSprite.posY = (short) (baseY + playerSprite.bottom());
				}
				if (playerSprite.posY < baseY + playerSprite.top()) {
					playerSprite.posY = (short) (baseY + playerSprite.top());
				}
				break;
			}
			// A confirm in state 1 leaves the round and returns to the menu.
			screenState = 0;
			exitRequested = 4;
			GameScreen2.instance.returnToMenu();
			return;
		case 2: {
			int step = 8;
			if (playerSprite.dir == 0) {
				step = -8;
			}
			playerSprite.posX += step;
			// Moves 8 pixels per tick toward the facing and bobs 5 pixels on odd frames.
			playerSprite.posY += (frameCount & 1) == 0 ? 0 : 5;
			// When the move animation ends the player faces the other way at the opposite edge of
			// the view and is back in cover, carrying the facing over to the cover-hit sprite.
			if (playerSprite.currentStep() == -1 && playerSprite.animIndex >= 0) {
				playerSprite.posY = cameraY + 220 - playerSprite.bottom();
				if (playerSprite.dir == 1) {
					playerSprite.dir = 0;
					playerSprite.posX = cameraX + 176 - playerSprite.right();
				} else {
					playerSprite.dir = 1;
					playerSprite.posX = cameraX - playerSprite.left();
				}
				if (coverHitSprite != null) {
					coverHitSprite.animTarget.dir = playerSprite.dir;
				}
				player.state = 4;
				playerSprite.setAnim(player.mode == 1 ? 8 : 0);
			}
			playerSprite.tickAnimation();
			break;
		}
		case 3:
			// Firing only happens with no dialog open; leaving cover also drops any partial reload
			// charge.
			if (dialogId == -1) {
				charge = 0;
				// Action 10, or key 15 when cursor aiming is on, sends the player back into cover
				// at the bottom of this case.
				if (pressed != 10 && (GameScreen2.getFlag(3) == 0 || lastKey != 15)) {
					if (player.mode == 0) {
						if (selectedSlot >= 0) {
							// One rifle shot per tick at the selected cell, alternating between
							// two firing frames; the burst ends after 3 shots or when the magazine
							// is empty.
							shootAt(selectedSlot);
							updateScrollOffset(selectedSlot);
							player.step++;
							player.step %= 2;
							playerSprite.selectFrame(pickFrame(selectedSlot, true), player.step);
							player.moveTicks++;
							if (player.moveTicks >= 3 || bullets <= 0) {
								player.moveTicks = 0;
								playerSprite.setAnim(pickFrame(selectedSlot, false));
								playerSprite.tickAnimation();
								selectedSlot = -1;
							}
							if (GameScreen2.getFlag(3) == 0 || difficulty == -1) {
								// Number keys 2 to 10 choose cells 0 to 8 (key 5 gives cell 3);
								// otherwise held directions choose a cell, diagonals first, with
								// centre cell 4 on bit 1 of keyMask outside the tutorial.
								if (code > 1 && code <= 10) {
									selectedSlot = code - 2;
									return;
								}
								if (keyMask != 0) {
									if (up && left) {
										selectedSlot = 0;
										return;
									}
									if (up && right) {
										selectedSlot = 2;
										return;
									}
									if (down && left) {
										selectedSlot = 6;
										return;
									}
									if (down && right) {
										selectedSlot = 8;
										return;
									}
									if (down) {
										selectedSlot = 7;
										return;
									}
									if (up) {
										selectedSlot = 1;
										return;
									}
									if (left) {
										selectedSlot = 3;
										return;
									}
									if (right) {
										selectedSlot = 5;
										return;
									}
									if ((keyMask & 2) != 0 && difficulty != -1) {
										selectedSlot = 4;
									}
								}
								return;
							}
							if ((keyMask >> 1 & 1) != 0) {
								return;
							}
						}
					} else if (player.mode == 1 && selectedSlot >= 0) {
						// One grenade per selection; the last one returns the player to rifle
						// mode.
						shootAt(selectedSlot);
						updateScrollOffset(selectedSlot);
						if (--grenades <= 0) {
							grenades = 0;
							player.moveTicks = 0;
							player.mode = 0;
						}
						playerSprite.playAnim(pickFrame(selectedSlot, false));
						playerSprite.tickAnimation();
						selectedSlot = -1;
						return;
					}
					if (GameScreen2.getFlag(3) != 0 && difficulty != -1 || code <= 1 || code > 10) {
						if (GameScreen2.getFlag(3) != 0 && difficulty != -1 && (keyMask >> 1 & 1) != 0) {
							// Cursor aiming turns the cursor point into a cell: at boardX+95,
							// boardY+130 the row is 129/60 = 2 and the column 94/60 = 1, so cell
							// 7.
							selectedSlot = 3 * ((cursorPos[1] - 1 - boardY) / 60) + (cursorPos[0] - 1 - boardX) / 60;
							player.step = 0;
							player.moveTicks = 0;
						}
						break;
					}
					selectedSlot = code - 2;
					player.step = 0;
					player.moveTicks = 0;
					break;
				}
				// Returning to cover may show a random hint from texts 91 to 102 (40% chance) when
				// no banner is up, power-ups are off and difficulty is not below 0.
				player.state = 4;
				playerSprite.setAnim(player.mode == 1 ? 8 : 0);
				playerSprite.tickAnimation();
				updateScrollOffset(-1);
				if (GameCanvas.wrappedLines == null && difficulty > -1 && powerUps == 0 && Graphics2.randomInRange(0, 100) < 40) {
					int text = Graphics2.randomInRange(91, 102);
					spawnEffect(11, cameraX + 44, cameraY + 220, 0, 0, 4, text, 20, -1);
				}
				return;
			}
			break;
		case 4:
			if (pressed != 10 && (GameScreen2.getFlag(3) == 0 || lastKey != 15)) {
				if (GameScreen2.getFlag(3) != 0 && difficulty != -1 || code <= 1 || code > 10) {
					if (GameScreen2.getFlag(3) != 0 && difficulty != -1 && (keyMask >> 1 & 1) != 0) {
						selectedSlot = 3 * ((cursorPos[1] - 1 - boardY) / 60) + (cursorPos[0] - 1 - boardX) / 60;
						player.state = 3;
						player.moveTicks = 0;
						updateScrollOffset(selectedSlot);
					}
				} else {
					selectedSlot = code - 2;
					player.state = 3;
					player.moveTicks = 0;
					updateScrollOffset(selectedSlot);
				}
				// The reload only runs with a partly used magazine, rifle mode and no boost: each
				// tick adds 100/(1000/71) = 7 percent, or 100/(700/71) = 11 on difficulty level 1,
				// so a reload takes 15 or 10 ticks.
				if (bullets < 30 && player.mode == 0 && boostTicks == 0
						&& (charge += 100 / ((GameCanvas.difficultyLevel == 1 ? 700 : 1000) / 71)) >= 100) {
					playerSprite.playAnim(7);
					bullets = 30;
					charge = 0;
					Graphics2.playSound(5);
				}
				// While the cover stands, every fourth frame heals one hit point and removes the
				// newest damage marker.
				if (player.hitPoints < player.maxHitPoints && cover.hitPoints > 0 && frameCount % 4 == 0) {
					if (markers != null) {
						for (int i = markers.length - 1; i >= 0; i--) {
							if (markers[i][0] != -1) {
								markers[i][0] = -1;
								break;
							}
						}
					}
					player.hitPoints++;
					break;
				}
				if (player.hitPoints == player.maxHitPoints) {
					resetMarkers();
				}
				break;
			}
			// Action 10 or the key 15 toggle leaves cover without choosing a cell.
			player.state = 3;
			playerSprite.setAnim(3);
			playerSprite.tickAnimation();
			updateScrollOffset(1);
			return;
		default:
			break;
		}
		playerSprite.tickAnimation();
	}

	/**
	 * Creates the actor's sprite and converts its level position, stored in frame and animIndex,
	 * to 16.16 fixed point; the slot is appended after actorCount.
	 */
	private void addActor(Graphics2 actor) {
		actor.animTarget = actor.createSprite();
		actor.animTarget.posX = 0;
		actor.animTarget.posY = 0;
		actor.posX = actor.frame << 16;
		actor.posY = actor.animIndex << 16;
		actors[actorCount] = actor;
		actorCount++;
	}

	/**
	 * Looks an actor up by its subItems index, as scripts use it, and returns its slot in actors
	 * or -1.
	 */
	private int findActorSlot(int id) {
		for (int i = 0; i < actors.length; i++) {
			if (actors[i] != null && actors[i].index == id) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Searches the newest registered actors first for an active pickup (type 3) whose release
	 * delay has run out and whose sprite overlaps the rectangle; target -1 accepts any linked item
	 * kind.
	 */
	private int findActorIn(int x1, int y1, int x2, int y2, int target) {
		for (int i = actorCount - 1; i >= 0; i--) {
			Graphics2 actor;
			if ((actor = actors[i]).state != 1 && actor.state != -1 && actor.type == 3 && (actor.targetId == target || target == -1)
					&& actor.moveCount <= 0
					&& Graphics2.overlaps(actor.animTarget, toScreenX(actor.posX), toScreenY(actor.posY), x1, y1, x2 - x1, y2 - y1)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Converts a 16.16 fixed-point coordinate to pixels and subtracts the view offset, so (50 <<
	 * 16) with an offset of 10 gives 40.
	 */
	private int toScreenY(int posY) {
		return (posY >> 16) - viewOffsetY;
	}

	private int toScreenX(int posX) {
		return (posX >> 16) - viewOffsetX;
	}

	/**
	 * Scales points by difficulty level: 120% at level 2, 140% at level 3, 200% at level 4,
	 * otherwise 100%. A bonus of 100 at level 3 becomes 140.
	 */
	public static int scaleByDifficulty(int value) {
		int percent = 100;
		if (GameCanvas.difficultyLevel == 2) {
			percent = 120;
		} else if (GameCanvas.difficultyLevel == 3) {
			percent = 140;
		}
		if (GameCanvas.difficultyLevel == 4) {
			percent = 200;
		}
		return value * percent / 100;
	}

	/**
	 * Bubble-sorts actors by vertical position so lower ones are drawn later. Both covers are
	 * placed at the bottom of the view during the sort, so they end up last and are drawn over the
	 * other actors, and their real positions are restored afterwards.
	 */
	private void sortActors(Graphics2[] list) {
		int length = list.length;
		int coverY = 0;
		if (cover != null) {
			coverY = cover.posY;
			cover.posY = cameraY + 220 << 16;
		}
		int otherCoverY = 0;
		if (otherCover != null) {
			otherCoverY = otherCover.posY;
			otherCover.posY = cameraY + 220 << 16;
		}
		boolean swapped;
		do {
			swapped = false;
			length--;
			for (int i = 0; i < length; i++) {
				if (list[i].posY > list[i + 1].posY) {
					Graphics2 temp = list[i];
					list[i] = list[i + 1];
					list[i + 1] = temp;
					swapped = true;
				}
			}
		} while (swapped);
		if (cover != null) {
			cover.posY = coverY;
		}
		if (otherCover != null) {
			otherCover.posY = otherCoverY;
		}
	}

	/**
	 * Starts a script at entry 4 (after its four header entries) with a clear wait and loop count
	 * unless it is already running. pendingEvent grows on every valid call, even when the script
	 * was running.
	 */
	public final void triggerScript(int script) {
		if (script >= 0 && primaryImage != null && primaryImage.sequences != null) {
			if (!isScriptActive(primaryImage.sequences[script])) {
				primaryImage.sequences[script][0] = 4;
				primaryImage.sequences[script][2] = 0;
				primaryImage.sequences[script][1] = 0;
			}
			gameTicks = 0;
			pendingEvent++;
		}
	}

	private static boolean isScriptActive(short[] script) {
		// A script runs while its read position, entry 0, is positive; position 0 marks it
		// stopped.
		if (script != null && script[0] > 0) {
			return true;
		}
		return false;
	}

	/**
	 * Empties the actor list and drops the frame references of every definition's sprite whose
	 * template is still loaded, then frees images with no references left.
	 */
	private void releaseActors() {
		actorCount = 0;
		if (primaryImage != null) {
			Graphics2[] defs = primaryImage.subItems;
			for (int i = 0; i < defs.length; i++) {
				Graphics2 actor;
				if ((actor = defs[i]).animTarget != null && Graphics2.templates[actor.animTarget.cursor] != null) {
					Graphics2.releaseFrameRefs(actor.animTarget.cursor);
				}
			}
		}
		Graphics2.releaseUnused();
	}

	/**
	 * Draws the transition screen: with the curtain open (outside state 6) it clears to black and
	 * shows the wrapped text and a prompt icon; otherwise it draws the curtain when no dialog is
	 * up or in state 6.
	 */
	protected final void drawWorld() {
		Graphics2 g = PlatformUtil.getCanvas();
		int width = BaseScreen.width;
		int height = BaseScreen.height;
		g.setClip(0, 0, width, height);
		if (slideOffset == 0 && screenState != 6) {
			g.setColor(0);
			g.setClip(0, 0, width, height);
			g.fillRect(0, 0, width, height);
			int lineHeight = Graphics2.fontHeightAt(3);
			if (GameCanvas.wrappedLines != null && screenState != 11 && screenState != 9) {
				// Centres the text block vertically, but never starts above one line height from
				// the top.
				int y = Math.max(lineHeight, height / 2 - GameCanvas.wrappedLines.length * lineHeight);
				for (int i = 0; i < GameCanvas.wrappedLines.length; i++) {
					Graphics2.drawText(3, GameCanvas.wrappedLines[i], BaseScreen.width / 2, y, 17);
					y += lineHeight;
				}
			}
			g.setClip(0, 0, width, height);
			GameCanvas.drawAnimatedIcon(width / 2, Math.min(cameraY + 220, height) - 17, 33);
		} else if (dialogId == -1 || screenState == 6) {
			if (slideOffset < 0) {
				// A negative offset is opening from the other side, so it is turned into the
				// matching positive shift of slideRange + slideOffset.
				drawCurtain(0, BaseScreen.height - slideRange, width, slideRange, slideRange + slideOffset);
				return;
			}
			drawCurtain(0, BaseScreen.height - slideRange, width, slideRange, slideOffset);
			return;
		}
	}

	/**
	 * Fills two black bands that close in as the shift shrinks: one below y + shift and one from
	 * the top, each height - shift high.
	 */
	private static void drawCurtain(int x, int y, int width, int height, int shift) {
		Graphics2 g;
		(g = PlatformUtil.getCanvas()).setColor(0);
		g.fillRect(0, y + shift, width, height - shift);
		g.fillRect(0, 0, width, height - shift);
	}

	/**
	 * Paints the border outside the 176x220 play area at cameraX, cameraY, and on screens wider
	 * than 176 pixels adds a two-pixel white frame around it.
	 */
	protected final void drawOverlay() {
		Graphics2 g;
		(g = PlatformUtil.getCanvas()).setColor(0x1a0201);
		g.setClip(0, 0, BaseScreen.width, BaseScreen.height);
		g.fillRect(0, 0, BaseScreen.width, cameraY);
		g.fillRect(0, BaseScreen.height - cameraY, BaseScreen.width, cameraY);
		g.fillRect(0, 0, cameraX, BaseScreen.height);
		g.fillRect(cameraX + 176, 0, cameraX, BaseScreen.height);
		if (BaseScreen.width > 176 || BaseScreen.height > 220) {
			g.setColor(0x1a0201);
			g.setClip(0, 0, BaseScreen.width, BaseScreen.height);
			g.fillRect(0, 0, BaseScreen.width, cameraY);
			g.fillRect(0, BaseScreen.height - cameraY, BaseScreen.width, cameraY);
			g.fillRect(0, 0, cameraX, BaseScreen.height);
			g.fillRect(cameraX + 176, 0, cameraX, BaseScreen.height);
			if (BaseScreen.width > 176) {
				g.setColor(0xffffff);
				g.drawRect(cameraX - 2, cameraY - 2, 179, 223);
				g.drawRect(cameraX - 1, cameraY - 1, 177, 221);
			}
		}
	}

	/**
	 * Draws the scene for the current state: transition states use drawWorld, the cheat menu its
	 * own screen, and all other states draw the map, actors, effects of layers 1 and 2, the board
	 * grid, the player, damage markers and the cursor.
	 */
	protected final void drawScene() {
		Graphics2 g = PlatformUtil.getCanvas();
		int width = BaseScreen.width;
		int height = BaseScreen.height;
		if (screenState != 9) {
			g.setColor(0x1a0201);
			g.setClip(0, 0, width, height);
			g.fillRect(0, 0, width, height);
		}
		switch (screenState) {
		case 5:
			drawWorld();
			return;
		case 7:
			drawCheatMenu();
			return;
		case 9:
		case 10:
			drawWorld();
			return;
		default: {
			if (this.secondaryImage != null) {
				this.secondaryImage.drawMap(scrollX, scrollY);
			}
			if (this.primaryImage != null) {
				Graphics2[] list = this.primaryImage.subItems;
				int count = this.primaryImage.subItems.length;
				PlatformUtil.getCanvas().setClip(0, 0, BaseScreen.width, BaseScreen.height);
				int viewX = this.viewOffsetX;
				int viewY = this.viewOffsetY;
				for (int i = 0; i < count; i++) {
					Graphics2 actor;
					// First pass draws everything except the player, pickups and the cover-hit
					// sprite; the landing sprite is drawn with the cover so it sits underneath it.
					if ((actor = list[i]) != player && actor.type != 3 && actor != coverHitSprite) {
						byte state = actor.state;
						Graphics2 sprite = actor.animTarget;
						int x = (actor.posX >> 16) - viewX;
						int y = (actor.posY >> 16) - viewY;
						if (actor == cover) {
							if (fireSprite != null) {
								fireSprite.drawFrame(0, 0);
							}
							x += cover.offsetX;
							y += cover.offsetY;
						}
						if (sprite != null && isOnScreen(sprite, x, y)) {
							if (state != -1) {
								sprite.drawFrame(x, y);
							}
							if (actor.type == 2 && actor.hitPoints > 0) {
								int barWidth = sprite.right() - sprite.left();
								int barHeight = Math.max(sprite.top() - sprite.bottom(), 3);
								// The attack bar fills as the next attack nears: with period 20,
								// moveCount 5 and width 30 it is 30 - 5*30/20 = 23 pixels, at
								// least 1.
								if (actor.attackPeriod > 1 && actor.moveCount > 0 && actor.attackPeriod - actor.moveCount > 1) {
									int fill;
									if ((fill = barWidth - actor.moveCount * barWidth / actor.attackPeriod) < 1) {
										fill = 1;
									}
									GameCanvas.drawProgressBar(x + sprite.posX + sprite.left() + barWidth / 2,
											y + sprite.posY - barHeight + sprite.top() - (actor.maxHitPoints >= 15 ? 2 : 0),
											GameCanvas.barForeground, GameCanvas.barBackground, barWidth, fill, 2, false);
								}
								if (actor.maxHitPoints > 1) {
									int fill;
									// The health bar is at least 2 pixels wide while alive and
									// uses a different palette for enemies with 15 or more hit
									// points.
									if ((fill = actor.hitPoints * barWidth / actor.maxHitPoints) < 2) {
										fill = 2;
									}
									GameCanvas.drawProgressBar(x + sprite.posX + sprite.left() + barWidth / 2,
											y + sprite.posY + sprite.top(),
											actor.maxHitPoints >= 15 ? GameCanvas.frameColors : GameCanvas.ghostColors, GameCanvas.dimColors, barWidth, fill, 1, true);
								}
							}
						}
					}
				}
				// Second pass draws pickups and the cover-hit sprite over the other actors.
				for (int i = 0; i < count; i++) {
					Graphics2 actor;
					if ((actor = list[i]).type == 3 || actor == coverHitSprite) {
						byte state = actor.state;
						Graphics2 sprite = actor.animTarget;
						int x = (actor.posX >> 16) - viewX;
						int y = (actor.posY >> 16) - viewY;
						if (sprite != null && isOnScreen(sprite, x, y) && state != -1) {
							sprite.drawFrame(x, y);
						}
					}
				}
			}
			g.setClip(cameraX, cameraY, 176, 220);
			drawEffects(3);
			// Grid lines at 60 and 120 pixels split the board into its nine cells; flag 4 hides
			// them.
			if (GameScreen2.getFlag(4) == 0 && player != null && player.state != 1 && player.state != 5) {
				g.setClip(0, 0, BaseScreen.width, BaseScreen.height);
				g.setColor(0xc0c0c0);
				g.drawLine(boardX + 60, boardY, boardX + 60, boardY + 180);
				g.drawLine(boardX + 120, boardY, boardX + 120, boardY + 180);
				g.drawLine(boardX, boardY + 60, boardX + 180, boardY + 60);
				g.drawLine(boardX, boardY + 120, boardX + 180, boardY + 120);
			}
			g.setClip(0, 0, BaseScreen.width, BaseScreen.height);
			if (playerSprite != null) {
				Graphics2 sprite;
				int x;
				int y;
				// The player sprite is drawn lower in cover: a third of its height when the round
				// has no collision, a quarter otherwise.
				if (tileCollision[room][stage] == 0 && (player.state == 4 || player.state == 2)) {
					sprite = playerSprite;
					x = 0;
					y = playerSprite.height() / 3;
				} else {
					sprite = playerSprite;
					x = 0;
					y = player.state == 4 ? playerSprite.height() / 4 : 0;
				}
				sprite.drawFrame(x, y);
			}
			if (GameCanvas.markerSprite != null) {
				for (int i = 0; i < markers.length; i++) {
					if (markers[i][0] != -1) {
						GameCanvas.markerSprite.selectFrame(markers[i][2], 0);
						GameCanvas.markerSprite.drawFrame(markers[i][0], markers[i][1]);
					}
				}
			}
			// With cursor aiming on, the cursor is drawn from image 16 when it is loaded,
			// otherwise as a line crosshair with tick marks.
			if (GameScreen2.getFlag(3) != 0 && difficulty != -1 && player.state != 1 && player.state != 5) {
				int x = cursorPos[0];
				int y = cursorPos[1];
				if (GameScreen2.images[16] != null) {
					g.setClip(0, 0, BaseScreen.width, BaseScreen.height);
					g.drawImage(GameScreen2.images[16], cursorPos[0] - GameScreen2.images[16].image.getWidth() / 2,
							cursorPos[1] - GameScreen2.images[16].image.getHeight() / 2, 20);
					return;
				}
				g.setColor(0xffffff);
				g.setClip(0, 0, BaseScreen.width, BaseScreen.height);
				g.drawLine(x - 10, y, x + 10, y);
				g.drawLine(x, y - 10, x, y + 10);
				for (int i = 1; i < 3; i++) {
					g.drawLine(x - i * 3, y - (i << 1), x - i * 3, y + (i << 1));
					g.drawLine(x + i * 3, y - (i << 1), x + i * 3, y + (i << 1));
					g.drawLine(x - (i << 1), y - i * 3, x + (i << 1), y - i * 3);
					g.drawLine(x - (i << 1), y + i * 3, x + (i << 1), y + i * 3);
				}
				return;
			}
			return;
		}
		}
	}

	/**
	 * Draws the frame for the current screenState. State 1 draws the HUD: power-up bars, score and
	 * combo, rifle or grenade counters, the side ammo column and health meter on wide screens,
	 * then layer 4 effects and any dialog. Other states draw the curtain or result text, the retry
	 * countdown or the dialog, and the debug overlay goes on top when enabled.
	 */
	protected final void renderFrame() {
		Graphics2 g = PlatformUtil.getCanvas();
		int width = BaseScreen.width;
		int height = BaseScreen.height;
		g.setClip(0, 0, width, height);
		switch (screenState) {
		case 1:
			if (slideOffset != 0) {
				drawWorld();
			}
			drawHud();
			if (player != null) {
				if (player.state == 1) {
					g.setClip(0, 0, width, height);
					Graphics2.drawText(6, GameCanvas.texts[90], width / 2, Math.min(cameraY + 220, height) - 17 - GameScreen2.getImageHeight(8), 33);
					GameCanvas.drawAnimatedIcon(width / 2, Math.min(cameraY + 220, height) - 17, 33);
					break;
				}
				if (player.state != 5) {
					// Image 7 holds the ten digits side by side, so one digit is a tenth of its
					// width; image 14 holds three power-up icons.
					int digitWidth = GameScreen2.images[7].image.getWidth() / 10;
					int digitHeight = GameScreen2.images[7].image.getHeight();
					int ammoHeight = GameScreen2.images[11].image.getHeight();
					int ammoWidth = GameScreen2.images[11].image.getWidth();
					int scoreHeight = GameScreen2.images[12].image.getHeight();
					int scoreWidth = GameScreen2.images[12].image.getWidth();
					int iconHeight = GameScreen2.images[14].image.getHeight();
					int iconWidth = GameScreen2.images[14].image.getWidth() / 3;
					if (powerUps != 0) {
						int iconX = Math.max(0, cameraX) + 14;
						int iconY = Math.max(0, cameraY) + 7;
						if ((powerUps & 1) == 1) {
							Graphics2.drawStrip(GameScreen2.images[14], iconX, iconY, 3, 1, 2, 0);
							// Each bar is 88 pixels wide: shield ticks out of 10, slow and boost
							// ticks out of 140.
							GameCanvas.drawProgressBar(iconX + iconWidth + 44 + 5, iconY + 10, GameCanvas.ghostColors, GameCanvas.dimColors, 88, shieldTicks * 88 / 10, 0, false);
							iconY += iconHeight;
						}
						if ((powerUps >> 2 & 1) == 1) {
							Graphics2.drawStrip(GameScreen2.images[14], iconX, iconY, 3, 1, 1, 0);
							GameCanvas.drawProgressBar(iconX + iconWidth + 44 + 5, iconY + 10, GameCanvas.ghostColors, GameCanvas.dimColors, 88, slowTicks * 88 / 140, 0, false);
							iconY += iconHeight;
							if (pulseSprite != null) {
								pulseSprite.drawFrame(cameraX + 88, Math.min(cameraY + 220, height) - scoreHeight);
							}
						}
						if ((powerUps >> 3 & 1) == 1) {
							Graphics2.drawStrip(GameScreen2.images[14], iconX, iconY, 3, 1, 0, 0);
							GameCanvas.drawProgressBar(iconX + iconWidth + 44 + 5, iconY + 10, GameCanvas.ghostColors, GameCanvas.dimColors, 88, boostTicks * 88 / 140, 0, false);
						}
					}
					int x = Math.min(cameraX + 176, width) - ammoWidth - digitWidth * 3;
					int y = Math.min(cameraY + 220, height) - ammoHeight - 2;
					// When the screen has room below the view, the counters move under it instead
					// of overlapping the bottom of the view.
					if (BaseScreen.height > cameraY + 220 + ammoHeight + scoreHeight) {
						y = cameraY + 220 + scoreHeight - 2;
					}
					if (difficulty != -1) {
						int shift = 0 - digitWidth / 2;
						g.drawImage(GameScreen2.images[12], x - scoreWidth - digitWidth * 11 + shift, y, 20);
						Graphics2.drawNumber(GameScreen2.images[7], statistics[0], 7, x - 2 * digitWidth + shift, y + ammoHeight / 2 - digitHeight / 2, 1, true);
						if (combo > 1) {
							g.setClip(0, 0, width, height);
							Graphics2.drawText(6, combo + "x", x - scoreWidth - digitWidth * 15 + shift * 2,
									y + ammoHeight / 2 - Graphics2.fontHeightAt(6) / 2, 0);
						}
					}
					if (player.mode == 0 && GameScreen2.images[11] != null) {
						// With an empty magazine while aiming, a blinking empty-ammo message is
						// shown; the first round of the first room adds a line with a key hint.
						if (bullets <= 0 && player.state == 3 && dialogId == -1) {
							int lineHeight = Graphics2.fontHeightAt(4);
							int textY = 110 - (stage == 0 && room == 0 ? lineHeight : 0);
							drawDialogBox(cameraX, textY - lineHeight, 176, lineHeight * 3 + (stage == 0 && room == 0 ? lineHeight : 0), 9, false);
							if ((frameCount & 3) < 2) {
								g.drawImage(GameScreen2.images[11], x, y, 20);
								Graphics2.drawText(4, GameCanvas.texts[22], BaseScreen.width / 2, textY, 17);
							}
							if (stage == 0 && room == 0) {
								Graphics2.drawText(4, GameCanvas.texts[23] + " '" + GameCanvas.texts[104] + "' " + GameCanvas.texts[24],
										BaseScreen.width / 2, textY + lineHeight, 17);
							}
						} else {
							g.setClip(0, 0, width, height);
							g.drawImage(GameScreen2.images[11], x, y, 20);
						}
						if (charge > 0) {
							GameCanvas.drawProgressBar(x + ammoWidth / 2, y, GameCanvas.selectionColors, GameCanvas.focusColors, ammoWidth, charge * ammoWidth / 100, 0, false);
						}
						Graphics2.drawNumber(GameScreen2.images[7], bullets, 2, x + ammoWidth + digitWidth * 2 + 2, y + ammoHeight / 2 - digitHeight / 2, 1, true);
					} else if (player.mode == 1 && grenades > 0 && GameScreen2.images[13] != null) {
						int grenadeHeight = GameScreen2.images[13].image.getHeight();
						int grenadeStep = GameScreen2.images[13].image.getWidth() + 2;
						int grenadeY = Math.min(cameraY + 220, height) - (ammoHeight - grenadeHeight / 2) - 2;
						if (BaseScreen.height > cameraY + 220 + ammoHeight + scoreHeight) {
							grenadeY = cameraY + 220 + scoreHeight - 2;
						}
						for (int i = 0; i < grenades; i++) {
							g.drawImage(GameScreen2.images[13], x + i * grenadeStep, grenadeY, 20);
						}
					}
					if (GameScreen2.images[10] != null) {
						int barWidth = GameScreen2.images[10].image.getWidth();
						int barHeight = GameScreen2.images[10].image.getHeight();
						// Side panels are only drawn when the screen is wide enough for an ammo
						// column and a health meter beside the view, one bar image per round or
						// grenade.
						if (BaseScreen.width > 176 + barWidth * 2 + 10) {
							g.setClip(0, 0, width, height);
							if (player.mode == 0) {
								for (int i = 0; i < bullets; i++) {
									g.drawImage(GameScreen2.images[10],
											cameraX + 176 + Math.min(barWidth / 2, (BaseScreen.width - 176) / 4 - barWidth / 2)
													- ((i & 1) == 0 ? 0 : 2),
											Math.min(BaseScreen.height - barHeight, cameraY + 220) - barHeight - i * barHeight, 20);
								}
							} else if (GameScreen2.images[18] != null) {
								int grenadeWidth = GameScreen2.images[18].image.getWidth();
								int grenadeHeight = GameScreen2.images[18].image.getHeight();
								for (int i = 0; i < grenades; i++) {
									g.drawImage(GameScreen2.images[18],
											cameraX + 176 + Math.min(grenadeWidth / 2, (BaseScreen.width - 176) / 4 - grenadeWidth / 2),
											Math.min(BaseScreen.height, cameraY + 220) - grenadeHeight - i * grenadeHeight, 20);
								}
							}
							Graphics2.drawText(3, GameScreen2.strings[48], cameraX + 176 + Math.min(barWidth / 2, (BaseScreen.width - 176) / 4) + barWidth / 2,
									Math.min(BaseScreen.height, cameraY + 220) - barHeight - barHeight * 30 - Graphics2.fontHeightAt(3), 17);
							int meterX = cameraX - barWidth - Math.min(barWidth / 2, (BaseScreen.width - 176) / 4 - barWidth / 2);
							int meterY = Math.min(BaseScreen.height, cameraY + 220) - barHeight - barHeight * 30;
							g.setColor(0xffffff);
							g.drawRect(meterX, meterY, barWidth, barHeight * 30);
							g.drawRect(meterX - 1, meterY - 1, barWidth + 2, barHeight * 30 + 2);
							g.setColor(0xffffff);
							// The meter fills hitPoints/maxHitPoints of its inner height and turns
							// yellow below half and red at 3 hit points or fewer.
							int meterHeight = barHeight * 30 - barWidth / 2;
							int fill = player.hitPoints * meterHeight / player.maxHitPoints;
							if (player.hitPoints < player.maxHitPoints / 2) {
								g.setColor(0xffc800);
							}
							if (player.hitPoints <= 3) {
								g.setColor(0xff0000);
							}
							g.fillRect(meterX + barWidth / 4, meterY + barWidth / 4 + (barHeight * 30 - barWidth / 2 - fill),
									barWidth / 2 + 2, fill);
							Graphics2.drawText(3, GameScreen2.strings[23], meterX + barWidth / 2, meterY - Graphics2.fontHeightAt(3), 17);
						}
					}
				}
				g.setClip(cameraX, cameraY, 176, 220);
				drawEffects(4);
				drawDialog();
			}
			break;
		case 2:
		case 8:
		case 9:
		case 11:
			drawWorld();
			if ((screenState == 9 || screenState == 11) && slideOffset == 0) {
				drawMessages(g, height / 6);
			}
			drawOverlay();
			break;
		case 3:
			drawMessages(g, height / 6);
			drawHud();
			break;
		case 4: {
			drawDialog();
			drawHud();
			int y = height / 3;
			int lineHeight = Graphics2.fontHeightAt(1);
			drawDialogBox(cameraX, y - lineHeight, 176, lineHeight * 5, 9, false);
			Graphics2.drawText(4, GameCanvas.texts[2], width / 2, y, 17);
			y += lineHeight;
			// tickTimer * 71 / 1000 turns the remaining countdown into whole seconds, taking 71 ms
			// per tick, shown before the retry count.
			Graphics2.drawText(4, tickTimer * 71 / 1000 + " - " + GameCanvas.retries, width / 2, y, 17);
			y += lineHeight;
			for (int i = 0; i < GameCanvas.statusLines.length; i++) {
				Graphics2.drawText(4, GameCanvas.statusLines[i], width / 2, y, 17);
				y += lineHeight;
			}
			break;
		}
		case 5:
			drawDialog();
			break;
		// State 6 draws the curtain and then falls through to the default dialog and HUD drawing.
		case 6:
			drawWorld();
		default:
			drawDialog();
			drawHud();
			break;
		}
		if (GameCanvas.showDebug) {
			g.setClip(0, 0, width, height);
			g.setColor(0x00ff00);
			Graphics2.drawText(0, "Fr:" + frameCount + " W:" + gameTicks + " Wave:" + statistics[7], 0, 0, 0);
			if (cover != null) {
				Graphics2.drawText(0, cover.hitPoints + "/" + cover.maxHitPoints, cover.frame + cover.animTarget.left() - 3, cover.animIndex, 0);
				Graphics2.drawText(0, "Anim: " + cover.animTarget.animIndex, cover.frame + cover.animTarget.left() - 3, cover.animIndex + 10, 0);
			}
		}
	}

	/**
	 * Claims the first free row of the effect table and returns false when all 100 are busy.
	 * Columns are filled as the effects comment describes; moving types get a per-tick step of
	 * distance/duration, so from x 130 to 190 over 3 ticks the step is 20.
	 */
	public static boolean spawnEffect(int type, int x, int y, int targetX, int targetY, int layers, int value, int duration,
			int variant) {
		if (effects == null) {
			effects = new int[100][11];
		}
		int slot = -1;
		for (int i = 0; i < effects.length; i++) {
			if (effects[i][0] == 0) {
				slot = i;
				break;
			}
		}
		if (slot != -1) {
			effects[slot][0] = type;
			effects[slot][1] = x;
			effects[slot][2] = y;
			effects[slot][3] = layers;
			effects[slot][6] = targetX;
			effects[slot][7] = targetY;
			effects[slot][9] = value;
			effects[slot][8] = duration;
			effects[slot][10] = variant;
			switch (type) {
			case 1:
			case 4:
			case 5:
				effects[slot][4] = (targetX - x) / duration;
				effects[slot][5] = (targetY - y) / duration;
				break;
			case 2:
				if (aimSprite != null) {
					aimSprite.posX = targetX;
					aimSprite.posY = targetY;
					aimSprite.visible = true;
					aimSprite.playAnim(1);
				}
				break;
			case 6:
				effects[slot][4] = (targetX - x) / duration;
				effects[slot][5] = (targetY - y) / duration;
				for (int i = 0; i < effects.length; i++) {
					if ((effects[i][0] == 6 || effects[i][0] == 5) && i != slot) {
						Graphics2.clearArray(effects[i], 0);
					}
				}
				// Only one message shows at a time: other messages and floating numbers are
				// cleared before its text is wrapped.
				messageLines = Graphics2.wrapText(GameCanvas.texts[value], 148, variant);
				break;
			case 7:
				effects[slot][4] = (targetX - x) / duration;
				effects[slot][5] = (targetY - y) / duration;
				break;
			case 8:
				// A shot with variant -1 (a miss) gets a random target in the lower-right part of
				// the view.
				if (effects[slot][10] == -1) {
					targetX = Graphics2.randomInRange(cameraX + 44, cameraX + 176);
					targetY = Graphics2.randomInRange(cameraY + 110, cameraY + 220);
					effects[slot][6] = targetX;
					effects[slot][7] = targetY;
				}
				// Variant 1 falls through to case 10 and does not move; the other variants travel
				// toward the target.
				if (effects[slot][10] != 1) {
					effects[slot][4] = (targetX - x) / duration;
					effects[slot][5] = (targetY - y) / duration;
					break;
				}
			case 10:
				effects[slot][4] = 0;
				effects[slot][5] = 0;
				break;
			case 9:
				effects[slot][4] = (targetX - x) / duration;
				// Variant 4 starts moving away from the target vertically and its per-tick gravity
				// in advance bends it back; it takes the first hidden burst sprite, defaulting to
				// index 0 when none is free.
				if (effects[slot][10] == 4) {
					effects[slot][5] = -(targetY - y) / duration;
					effects[slot][9] = 0;
					for (int i = 0; i < burstSprites.length; i++) {
						if (burstSprites[i] != null && !burstSprites[i].visible) {
							effects[slot][9] = i;
							break;
						}
					}
					if (burstSprites != null && burstSprites[effects[slot][9]] != null) {
						burstSprites[effects[slot][9]].visible = true;
						burstSprites[effects[slot][9]].posX = 0;
						burstSprites[effects[slot][9]].posY = 0;
						burstSprites[effects[slot][9]].setAnim(0);
					}
					break;
				}
				// Variant 5 moves at half the straight-line speed and takes a smoke sprite the
				// same way.
				effects[slot][5] = (targetY - y) / (duration << 1);
				effects[slot][4] = (targetX - x) / (duration << 1);
				effects[slot][9] = 0;
				for (int i = 0; i < smokeSprites.length; i++) {
					if (smokeSprites[i] != null && !smokeSprites[i].visible) {
						effects[slot][9] = i;
						break;
					}
				}
				if (smokeSprites != null && smokeSprites[effects[slot][9]] != null) {
					smokeSprites[effects[slot][9]].visible = true;
					smokeSprites[effects[slot][9]].posX = 0;
					smokeSprites[effects[slot][9]].posY = 0;
					smokeSprites[effects[slot][9]].setAnim(0);
				}
				break;
			case 11:
				GameCanvas.wrappedLines = Graphics2.wrapText(GameCanvas.texts[value], 148, 2);
				break;
			default:
				break;
			}
			return true;
		}
		return false;
	}

	/**
	 * Returns the first projectile (type 9) row whose position lies inside the inclusive
	 * rectangle, or -1 when the table is empty or nothing matches.
	 */
	private static int findEffectIn(int type, int x1, int y1, int x2, int y2) {
		if (effects == null) {
			return -1;
		}
		for (int i = 0; i < effects.length; i++) {
			if (effects[i][0] == 9) {
				switch (effects[i][0]) {
				case 9:
					if (effects[i][1] >= x1 && effects[i][1] <= x2 && effects[i][2] >= y1 && effects[i][2] <= y2) {
						return i;
					}
					break;
				default:
					break;
				}
			}
		}
		return -1;
	}

	/**
	 * Frees every effect row by type and ticks and hides all projectile sprites, leaving the other
	 * columns as they were.
	 */
	private static void clearEffects() {
		if (effects == null) {
			return;
		}
		for (int i = 0; i < effects.length; i++) {
			effects[i][0] = 0;
			effects[i][8] = 0;
		}
		if (smokeSprites != null) {
			for (int i = 0; i < smokeSprites.length; i++) {
				smokeSprites[i].visible = false;
			}
		}
		if (burstSprites != null) {
			for (int i = 0; i < burstSprites.length; i++) {
				burstSprites[i].visible = false;
			}
		}
	}

	/**
	 * Draws the effects whose layer mask shares a bit with layers; drawScene passes 3 and
	 * renderFrame passes 4. Layer 1 calls also draw the aim sprite and the projectile sprites that
	 * are playing their hit animation.
	 */
	private static void drawEffects(int layers) {
		Graphics2 g = PlatformUtil.getCanvas();
		if (effects == null) {
			return;
		}
		for (int i = 0; i < effects.length; i++) {
			if ((effects[i][3] & layers) != 0) {
				switch (effects[i][0]) {
				case 1:
					if (effects[i][9] != 0) {
						Graphics2.drawText(effects[i][10], "" + effects[i][9], effects[i][1], effects[i][2], 17);
					}
					break;
				case 3:
					if (GameScreen2.images[15] != null && effects[i][8] >= 0) {
						// Type 3 lasts 3 ticks, and 3 - ticks - 1 selects frames 0, 1, 2 of the
						// three-frame strip in image 15 as it ages.
						int frame = 3 - effects[i][8] - 1;
						Graphics2.drawStrip(GameScreen2.images[15], effects[i][6] - GameScreen2.getImageWidth(15) / 3 / 2,
								effects[i][7] - GameScreen2.getImageHeight(15) / 2, 3, 1, frame, 0);
					}
					break;
				case 4:
					if (effects[i][9] != 0) {
						Graphics2.drawText(effects[i][10], GameCanvas.texts[effects[i][9]], effects[i][1], effects[i][2], 17);
					}
					break;
				case 5:
					if (effects[i][9] != 0 && effects[i][9] > 0) {
						String sign = effects[i][0] == 5 ? "+" : "";
						String text = sign + " " + effects[i][9];
						Graphics2.drawText(effects[i][10], text, effects[i][1], effects[i][2], 17);
					}
					break;
				case 6:
					if (effects[i][8] > 0 && messageLines != null) {
						for (int j = 0; j < messageLines.length; j++) {
							Graphics2.drawText(effects[i][10], messageLines[j], effects[i][1],
									effects[i][2] + j * Graphics2.fontHeightAt(effects[i][10]), 17);
						}
					}
					break;
				case 8:
					if (effects[i][8] > 0 && player.state != 5) {
						g.setColor(effects[i][9]);
						switch (effects[i][10]) {
						case 0:
						case 2:
						case 3:
							g.drawLine(effects[i][1], effects[i][2], effects[i][6], effects[i][7]);
							break;
						case 1: {
							// The spread shot fans out as it ages: 4 - ticks gives the spacing of
							// four lines, and a moving clip limits how much of them shows.
							int spread = 4 - effects[i][8];
							g.setClip(effects[i][1] + spread * 60 / 2, cameraY, effects[i][1] + spread * 60 + 30, 220);
							for (int j = 0; j < 4; j++) {
								g.drawLine(effects[i][1] + j * spread, effects[i][2] + j * spread, effects[i][6] + j * spread,
										effects[i][7] + j * (spread + 3));
							}
							g.setClip(cameraX, cameraY, 176, 220);
							break;
						}
						default:
							break;
						}
					}
					break;
				case 9:
					if (effects[i][8] > 0) {
						switch (effects[i][10]) {
						case 4:
							if (burstSprites == null) {
								int size;
								// Without sprites, projectiles are drawn as squares that grow with
								// age: (35 - ticks) * 6 / 35 * 4, limited to 4..16 pixels.
								if ((size = ((35 - effects[i][8]) * 6 / 35) << 2) < 4) {
									size = 4;
								} else if (size > 16) {
									size = 16;
								}
								g.fillRect(effects[i][1], effects[i][2], size, size);
								break;
							}
							burstSprites[effects[i][9]].drawFrame(effects[i][1], effects[i][2]);
							break;
						case 5:
							if (smokeSprites == null) {
								int growth;
								int sizeX = (growth = (35 - effects[i][8]) * 6 / 35) << 2;
								int sizeY = growth << 1;
								if (sizeX < 4) {
									sizeX = 4;
								} else if (sizeX > 16) {
									sizeX = 16;
								}
								if (sizeY < 2) {
									sizeY = 2;
								} else if (sizeY > 7) {
									sizeY = 7;
								}
								g.fillRect(effects[i][1], effects[i][2], sizeX, sizeY);
								break;
							}
							smokeSprites[effects[i][9]].drawFrame(effects[i][1], effects[i][2]);
							break;
						default:
							break;
						}
					}
					break;
				case 10:
					if (effects[i][8] > 0) {
						g.setColor(effects[i][9]);
						switch (effects[i][10]) {
						case 2: {
							int length = Graphics2.randomInRange(1, 3);
							g.drawLine(effects[i][1] - effects[i][4], effects[i][2] - effects[i][5],
									effects[i][1] - effects[i][4] - length, effects[i][2] - effects[i][5] - length);
							g.drawLine(effects[i][1] + effects[i][4], effects[i][2], effects[i][1] + effects[i][4] + length,
									effects[i][2]);
							g.drawLine(effects[i][1], effects[i][2] + effects[i][5], effects[i][1],
									effects[i][2] + effects[i][5] + length);
							break;
						}
						default: {
							int length = Graphics2.randomInRange(0, 3);
							g.drawLine(effects[i][1] + effects[i][4], effects[i][2] + effects[i][5],
									effects[i][1] + effects[i][4] + length, effects[i][2] + effects[i][5] + length);
							int length1 = Graphics2.randomInRange(0, 3);
							g.drawLine(effects[i][1] - effects[i][4], effects[i][2] - effects[i][5],
									effects[i][1] - effects[i][4] - length1, effects[i][2] - effects[i][5] - length1);
							int length2 = Graphics2.randomInRange(0, 3);
							g.drawLine(effects[i][1] - effects[i][4], effects[i][2] + effects[i][5],
									effects[i][1] - effects[i][4] - length2, effects[i][2] + effects[i][5] + length2);
							int length3 = Graphics2.randomInRange(0, 3);
							g.drawLine(effects[i][1] + effects[i][4], effects[i][2] - effects[i][5],
									effects[i][1] + effects[i][4] + length3, effects[i][2] - effects[i][5] - length3);
							break;
						}
						}
					}
					break;
				case 11:
					if (GameCanvas.wrappedLines != null) {
						int lineHeight = Graphics2.fontHeightAt(2);
						int top = Math.max(0, cameraY + 4);
						int boxHeight = Math.max(GameCanvas.wrappedLines.length * lineHeight + 10, 20);
						// On tall screens the banner moves above the view, but not closer than 4
						// pixels to the top.
						if (BaseScreen.height > boxHeight + 220 && (top -= boxHeight) < 4) {
							top = 4;
						}
						drawDialogBox(cameraX + 4, top, 168, boxHeight, 9, true);
						int y = Math.max(0, cameraY + (boxHeight - GameCanvas.wrappedLines.length * lineHeight) / 2) + 4;
						if (BaseScreen.height > boxHeight + 220 && (y -= boxHeight) < 8) {
							y = 8;
						}
						g.setClip(0, 0, BaseScreen.width, BaseScreen.height);
						for (int j = 0; j < GameCanvas.wrappedLines.length; j++) {
							Graphics2.drawText(2, GameCanvas.wrappedLines[j], cameraX + 88, y, 17);
							y += lineHeight;
						}
					}
					break;
				case 12:
					if (sparkSprite != null) {
						int frame;
						// Picks the spark frame from the ticks left so the animation plays
						// forward, starting at 0.
						if ((frame = sparkSprite.stepCount(effects[i][10]) - 1 - effects[i][8]) < 0) {
							frame = 0;
						}
						sparkSprite.selectFrame(effects[i][10], frame);
						sparkSprite.drawFrame(effects[i][6], effects[i][7]);
					}
					break;
				default:
					break;
				}
			}
		}
		if ((layers & 1) != 0) {
			if (aimSprite != null) {
				aimSprite.drawFrame(0, 0);
			}
			if (smokeSprites != null) {
				for (int i = 0; i < smokeSprites.length; i++) {
					if (smokeSprites[i].animIndex == 1) {
						smokeSprites[i].drawFrame(0, 0);
					}
				}
			}
			if (burstSprites != null) {
				for (int i = 0; i < burstSprites.length; i++) {
					if (burstSprites[i].animIndex == 1) {
						burstSprites[i].drawFrame(0, 0);
					}
				}
			}
		}
	}

	/**
	 * Fires at the centre of a board cell; cell 5 is at boardX + 150, boardY + 90. Grenade mode
	 * explodes at once. A rifle shot spends a bullet unless boosted, then tests in order
	 * projectiles, item-kind-6 pickups, any pickup, the weakest enemy, then destructible objects
	 * within 30 pixels of the centre, and moves the cursor to what it hit.
	 */
	private void shootAt(int slot) {
		int x = boardX + slot % 3 * 60 + 30;
		int y = boardY + slot / 3 * 60 + 30;
		if (player.mode == 1) {
			spawnEffect(2, 130, 240, x, y, 2, 0xffffff, 2, 0);
			explodeAt(x, y, true);
			// With 2 grenades left, hint text 103 is shown when no power-up is active and
			// difficulty is not below 0.
			if (difficulty > -1 && grenades == 2 && powerUps == 0) {
				spawnEffect(11, 44, 220, 0, 0, 2, 103, 20, -1);
			}
			Graphics2.playSound(9);
			return;
		}
		if (bullets <= 0) {
			return;
		}
		if ((powerUps >> 3 & 1) == 0) {
			bullets--;
		}
		statistics[3]++;
		int hit;
		// Shooting a projectile destroys it in the air and plays its hit animation there.
		if ((hit = findEffectIn(9, x - 30, y - 30, x + 30, y + 30)) != -1) {
			x = effects[hit][1];
			y = effects[hit][2];
			if (effects[hit][10] == 4) {
				if (burstSprites != null && burstSprites[effects[hit][9]] != null) {
					burstSprites[effects[hit][9]].posX = x;
					burstSprites[effects[hit][9]].posY = y;
					burstSprites[effects[hit][9]].setAnim(1);
				}
			} else if (smokeSprites != null && smokeSprites[effects[hit][9]] != null) {
				smokeSprites[effects[hit][9]].posX = x;
				smokeSprites[effects[hit][9]].posY = y;
				smokeSprites[effects[hit][9]].setAnim(1);
			}
			boolean bomb = effects[hit][10] == 4;
			Graphics2.clearArray(effects[hit], 0);
			explodeAt(x, y, bomb);
			cursorPos[2] = 0;
			cursorPos[3] = hit;
			cursorPos[0] = x;
			cursorPos[1] = y;
		} else if ((hit = findActorIn(x - 30, y - 30, x + 30, y + 30, 6)) != -1) {
			x = toScreenX(actors[hit].posX);
			y = toScreenY(actors[hit].posY);
			actors[hit].state = 1;
			explodeAt(x, y, false);
			cursorPos[2] = 1;
			cursorPos[3] = hit;
			cursorPos[0] = toScreenX(actors[cursorPos[3]].posX) + actors[cursorPos[3]].animTarget.posX;
			cursorPos[1] = toScreenY(actors[cursorPos[3]].posY) + actors[cursorPos[3]].animTarget.posY - actors[cursorPos[3]].animTarget.height();
		} else if ((hit = findActorIn(x - 30, y - 30, x + 30, y + 30, -1)) != -1) {
			x = toScreenX(actors[hit].posX);
			y = toScreenY(actors[hit].posY);
			Graphics2 pickup = actors[hit];
			pickup.state = 1;
			if (pickup.targetId >= 0) {
				int labelX = cameraX + 88;
				int labelY = cameraY + 110;
				keyMask = 0;
				selectedSlot = -1;
				player.moveTicks = 0;
				playerSprite.setAnim(pickFrame(selectedSlot, false));
				playerSprite.tickAnimation();
				int bonus = 0;
				switch (pickup.targetId) {
				case 0:
					bonus = scaleByDifficulty(50 * combo);
					player.hitPoints = player.maxHitPoints;
					shieldTicks = 10;
					powerUps |= 1 << pickup.targetId;
					spawnEffect(6, labelX, labelY, labelX, labelY - 72, 4, 27, 36, 6);
					break;
				case 1:
					bonus = scaleByDifficulty(50 * combo);
					player.mode = 1;
					grenades = 3;
					spawnEffect(6, labelX, labelY, labelX, labelY - 72, 4, 28, 36, 6);
					break;
				case 2:
					bonus = scaleByDifficulty(50 * combo);
					slowTicks = 140;
					powerUps |= 1 << pickup.targetId;
					spawnEffect(6, labelX, labelY, labelX, labelY - 72, 4, 29, 36, 6);
					if (pulseSprite != null) {
						pulseSprite.visible = true;
						pulseSprite.playAnim(0);
					}
					break;
				case 3:
					bonus = scaleByDifficulty(50 * combo);
					bullets = 30;
					charge = 0;
					boostTicks = 140;
					powerUps |= 1 << pickup.targetId;
					spawnEffect(6, labelX, labelY, labelX, labelY - 72, 4, 30, 36, 6);
					break;
				case 4:
					// Item kind 4 is worth ten times the others: 500 * combo before difficulty
					// scaling.
					bonus = scaleByDifficulty(500 * combo);
					levelScores[3]++;
					statistics[9]++;
					if (messageLines == null) {
						spawnEffect(5, labelX, labelY, labelX, labelY - 72, 4, bonus, 36, 6);
					}
					break;
				case 5:
					player.hitPoints = player.maxHitPoints;
					resetMarkers();
					spawnEffect(6, labelX, labelY, labelX, labelY - 72, 4, 32, 36, 6);
					break;
				default:
					break;
				}
				if (difficulty != -1) {
					statistics[0] += bonus;
				}
				Graphics2.playSound(10);
			}
			cursorPos[2] = 1;
			cursorPos[3] = hit;
			cursorPos[0] = toScreenX(actors[cursorPos[3]].posX) + actors[cursorPos[3]].animTarget.posX;
			cursorPos[1] = toScreenY(actors[cursorPos[3]].posY) + actors[cursorPos[3]].animTarget.posY - actors[cursorPos[3]].animTarget.height();
		} else {
			int weakest = -1;
			for (int i = actorCount - 1; i >= 0; i--) {
				Graphics2 actor;
				// Among overlapping live enemies the one with the fewest hit points is hit, ties
				// going to the newest.
				if ((actor = actors[i]).state != 1 && actor.animTarget.visible && actor.state != -1 && actor.type == 2
						&& Graphics2.overlaps(actor.animTarget, toScreenX(actor.posX), toScreenY(actor.posY), x - 30, y - 30, 60, 60)
						&& (weakest == -1 || actor.hitPoints < actors[weakest].hitPoints)) {
					weakest = i;
				}
			}
			hit = weakest;
			if (weakest == -1) {
				int found = -1;
				for (int i = actorCount - 1; i >= 0; i--) {
					Graphics2 actor;
					if ((actor = actors[i]).state != 1 && actor.animTarget.visible && actor.state != -1 && actor.type == 4
							&& Graphics2.overlaps(actor.animTarget, toScreenX(actor.posX), toScreenY(actor.posY), x - 30, y - 30, 60, 60)) {
						found = i;
						break;
					}
				}
				hit = found;
				if (found != -1) {
					x = toScreenX(actors[hit].posX);
					y = toScreenY(actors[hit].posY);
					actors[hit].hitPoints--;
					if (actors[hit].hitPoints == 0) {
						statistics[2]++;
						actors[hit].step = (byte) (actors[hit].animTarget.animCount() - 1);
					} else {
						// The damage frame follows hit points lost: with 4 animations, 1 of 4 hit
						// points gives 4 - 1 = 3.
						actors[hit].step = (byte) (actors[hit].animTarget.animCount()
								- actors[hit].hitPoints * actors[hit].animTarget.animCount() / actors[hit].maxHitPoints);
						if (actors[hit].step >= actors[hit].animTarget.animCount()) {
							actors[hit].step = (byte) (actors[hit].animTarget.animCount() - 1);
						}
						if (actors[hit].step < 0) {
							actors[hit].step = 0;
						}
					}
					actors[hit].animTarget.playAnim(actors[hit].step);
					cursorPos[0] = x + actors[hit].animTarget.posX;
					cursorPos[1] = y + actors[hit].animTarget.posY - actors[hit].animTarget.height();
					hit = -1;
				} else {
					// A shot that hits nothing lands at a random point inside the cell.
					x = x - 30 + Graphics2.randomInRange(10, 60);
					y = y - 30 + Graphics2.randomInRange(7, 60);
				}
			} else {
				int damage = 1;
				if (player.mode == 1) {
					damage = 30;
				}
				// Cursor aiming doubles the damage, so a grenade does 60.
				if (GameScreen2.getFlag(3) != 0) {
					damage <<= 1;
				}
				actors[hit].damage(damage);
				if (actors[hit].hitPoints > 0) {
					spawnEffect(3, 130, 240,
							actors[hit].animTarget.posX + toScreenX(actors[hit].posX)
									+ Graphics2.randomInRange(actors[hit].animTarget.left(), actors[hit].animTarget.right()),
							actors[hit].animTarget.posY + toScreenY(actors[hit].posY)
									+ Graphics2.randomInRange(actors[hit].animTarget.top(), actors[hit].animTarget.bottom()), 1, 0xffffff, 3, 0);
				}
				cursorPos[2] = 1;
				cursorPos[3] = hit;
				cursorPos[0] = toScreenX(actors[cursorPos[3]].posX) + actors[cursorPos[3]].animTarget.posX;
				cursorPos[1] = toScreenY(actors[cursorPos[3]].posY) + actors[cursorPos[3]].animTarget.posY - actors[cursorPos[3]].animTarget.height();
			}
		}
		// Every rifle shot leaves a 3-tick muzzle tracer near the impact; misses (hit -1) add a
		// spark, and each hit adds 150 to the accuracy total.
		spawnEffect(7, 130, 240, x + Graphics2.randomInRange(-10, 10), y + Graphics2.randomInRange(-7, 7), 1, 0xffffff, 3, hit == -1 ? 1 : 0);
		if (hit != -1) {
			statistics[4] += 150;
		}
		Graphics2.playSound(8);
	}

	/**
	 * Clears every projectile and item-kind-6 pickup in the 60x60 square around the point, calling
	 * itself again at the same point for each one, then damages every live enemy overlapping it:
	 * 30 for a bomb, otherwise its remaining hit points, which kills it outright.
	 */
	private void explodeAt(int x, int y, boolean bomb) {
		int effect = findEffectIn(9, x - 30, y - 30, x + 30, y + 30);
		while (effect != -1) {
			Graphics2.clearArray(effects[effect], 0);
			effect = findEffectIn(9, x - 30, y - 30, x + 30, y + 30);
			explodeAt(x, y, false);
		}
		int pickup;
		while ((pickup = findActorIn(x - 30, y - 30, x + 30, y + 30, 6)) != -1) {
			actors[pickup].state = -1;
			explodeAt(x, y, false);
		}
		int damage = bomb ? 30 : -1;
		int left = x - 30;
		int top = y - 30;
		for (int i = actorCount - 1; i >= 0; i--) {
			Graphics2 actor;
			if ((actor = actors[i]).state != 1 && actor.animTarget.visible && actor.state != -1 && actor.type == 2
					&& Graphics2.overlaps(actor.animTarget, toScreenX(actor.posX), toScreenY(actor.posY), left, top, 60, 60)) {
				actor.damage(damage == -1 ? actor.hitPoints : damage);
			}
		}
	}

	/**
	 * Only acts with cursor aiming on. A direction key steps the cursor 10 pixels at a time until
	 * a projectile, pickup or enemy is found in the strip ahead; with no key, the cursor follows
	 * its current target and shakes more as health drops. It is then kept 21 pixels inside the
	 * board.
	 */
	private void updateCursor() {
		if (GameScreen2.getFlag(3) != 0 && difficulty != -1) {
			boolean up = lastKey == 3 || lastKey == 17;
			boolean down = lastKey == 9 || lastKey == 18;
			boolean left = lastKey == 5 || lastKey == 19;
			boolean right = lastKey == 7 || lastKey == 20;
			boolean moved = up || down || left || right;
			int x = cursorPos[0];
			int y = cursorPos[1];
			int startCell = 3 * ((cursorPos[1] - 1 - boardY) / 60) + (cursorPos[0] - 1 - boardX) / 60;
			if (moved) {
				keyMask = 0;
				int found = -1;
				// step the cursor in the pressed direction until something targetable lies in the scanned strip
				while (found == -1) {
					int cell = 3 * ((y - 1 - boardY) / 60) + (x - 1 - boardX) / 60;
					if (up) {
						y -= 10;
					} else if (down) {
						y += 10;
					} else if (left) {
						x -= 10;
					} else if (right) {
						x += 10;
					}
					// Scans a strip 80 pixels wide toward the board edge in the pressed direction,
					// preferring projectiles, then item-kind-6 pickups, then other pickups, then
					// enemies, skipping the current target.
					if (x > boardX && x < boardX + 180 && y > boardY && y < boardY + 180) {
						int minX = x;
						int maxX = x;
						int minY = y;
						int maxY = y;
						if (up) {
							minX = Math.max(boardX, x - 30 - 10);
							maxX = Math.min(boardX + 180, x + 30 + 10);
							minY = boardY;
						} else if (down) {
							minX = Math.max(boardX, x - 30 - 10);
							maxX = Math.min(boardX + 180, x + 30 + 10);
							maxY = boardY + 180;
						} else if (left) {
							minY = Math.max(boardY, y - 30 - 10);
							maxY = Math.min(boardY + 180, y + 30 + 10);
							minX = boardX;
						} else if (right) {
							minY = Math.max(boardY, y - 30 - 10);
							maxY = Math.min(boardY + 180, y + 30 + 10);
							maxX = boardX + 180;
						}
						if (effects != null) {
							for (int i = 0; i < effects.length; i++) {
								if (effects[i][0] == 9 && (i != cursorPos[3] || cursorPos[2] != 0) && effects[i][1] >= minX
										&& effects[i][1] <= maxX && effects[i][2] >= minY && effects[i][2] <= maxY) {
									found = i;
									break;
								}
							}
						}
						if (found != -1) {
							cursorPos[0] = effects[found][1];
							cursorPos[1] = effects[found][2];
							cursorPos[2] = 0;
							cursorPos[3] = found;
							continue;
						}
						for (int i = actorCount - 1; i >= 0; i--) {
							Graphics2 actor;
							if ((actor = actors[i]).state != 1 && actor.state != -1 && actor.type == 3 && actor.targetId == 6 && actor.moveCount <= 0
									&& Graphics2.overlaps(actor.animTarget, toScreenX(actor.posX), toScreenY(actor.posY), minX, minY, maxX - minX, maxY - minY)) {
								found = i;
								if (i != cursorPos[3]) {
									break;
								}
							}
						}
						if (found != -1) {
							cursorPos[0] = toScreenX(actors[found].posX) + actors[found].animTarget.posX;
							cursorPos[1] = toScreenY(actors[found].posY) + actors[found].animTarget.posY - actors[found].animTarget.height();
							cursorPos[2] = 1;
							cursorPos[3] = found;
							continue;
						}
						for (int i = actorCount - 1; i >= 0; i--) {
							Graphics2 actor;
							if ((actor = actors[i]).state != 1 && actor.state != -1 && actor.type == 3 && actor.moveCount <= 0 && i != cursorPos[3]
									&& Graphics2.overlaps(actor.animTarget, toScreenX(actor.posX), toScreenY(actor.posY), minX, minY, maxX - minX, maxY - minY)) {
								found = i;
								break;
							}
						}
						if (found != -1) {
							cursorPos[0] = toScreenX(actors[found].posX) + actors[found].animTarget.posX;
							cursorPos[1] = toScreenY(actors[found].posY) + actors[found].animTarget.posY - actors[found].animTarget.height();
							cursorPos[2] = 1;
							cursorPos[3] = found;
							continue;
						}
						for (int i = actorCount - 1; i >= 0; i--) {
							Graphics2 actor;
							if ((actor = actors[i]).state != 1 && actor.animTarget.visible && actor.state != -1 && actor.type == 2
									&& Graphics2.overlaps(actor.animTarget, toScreenX(actor.posX), toScreenY(actor.posY), minX, minY, maxX - minX, maxY - minY)
									&& i != cursorPos[3]) {
								found = i;
								cursorPos[0] = toScreenX(actors[found].posX) + actors[found].animTarget.posX;
								cursorPos[1] = toScreenY(actors[found].posY) + actors[found].animTarget.posY - actors[found].animTarget.height();
								cursorPos[2] = 1;
								cursorPos[3] = found;
								break;
							}
						}
						continue;
					}
					// Leaving the board without finding a target moves the cursor one whole cell
					// in that direction, unless it started in the cell it ended in.
					if (startCell != cell) {
						if (up) {
							cursorPos[1] -= 60;
						} else if (down) {
							cursorPos[1] += 60;
						} else if (left) {
							cursorPos[0] -= 60;
						} else if (right) {
							cursorPos[0] += 60;
						}
						cursorPos[2] = -1;
						cursorPos[3] = -1;
					}
					break;
				}
			} else {
				if (cursorPos[3] >= 0) {
					switch (cursorPos[2]) {
					case 0:
						if (effects[cursorPos[3]][0] == 9) {
							cursorPos[0] = effects[cursorPos[3]][1];
							cursorPos[1] = effects[cursorPos[3]][2];
							break;
						}
						cursorPos[2] = -1;
						cursorPos[3] = -1;
						break;
					case 1:
						if (actors[cursorPos[3]].hitPoints > 0) {
							cursorPos[0] = toScreenX(actors[cursorPos[3]].posX) + actors[cursorPos[3]].animTarget.posX;
							cursorPos[1] = toScreenY(actors[cursorPos[3]].posY) + actors[cursorPos[3]].animTarget.posY - actors[cursorPos[3]].animTarget.height();
							break;
						}
						cursorPos[2] = -1;
						cursorPos[3] = -1;
						break;
					default:
						break;
					}
				}
				// the cursor wobbles more as the player loses health
				int wobble = 100 * (player.maxHitPoints - player.hitPoints + 1) / player.maxHitPoints * 5 / 100 + 1;
				cursorPos[0] += Graphics2.randomInRange(-wobble, wobble);
				cursorPos[1] += Graphics2.randomInRange(-wobble, wobble);
			}
			if (cursorPos[0] < boardX + 21) {
				cursorPos[0] = boardX + 21;
			}
			if (cursorPos[0] > boardX + 180 - 21) {
				cursorPos[0] = boardX + 180 - 21;
			}
			if (cursorPos[1] < boardY + 21) {
				cursorPos[1] = boardY + 21;
			}
			if (cursorPos[1] > boardY + 180 - 21) {
				cursorPos[1] = boardY + 180 - 21;
			}
			return;
		}
	}

	/**
	 * Puts the player back to full health in rifle mode, in cover when retries remain, and clears
	 * markers, grenades and all power-ups; the marker table is rebuilt when maxHitPoints changes
	 * size.
	 */
	private void resetPlayer() {
		selectedSlot = -1;
		player.hitPoints = player.maxHitPoints;
		player.mode = 0;
		if (GameCanvas.retries > 0) {
			player.state = 4;
			playerSprite.playAnim(player.mode == 1 ? 8 : 0);
		} else {
			player.state = 1;
			playerSprite.posX += cameraX;
			playerSprite.posY += cameraY;
			playerSprite.playAnim(0);
		}
		resetCamera();
		if (markers == null || markers.length != player.maxHitPoints) {
			markers = new int[player.maxHitPoints][3];
		}
		for (int i = 0; i < markers.length; i++) {
			markers[i][0] = -1;
		}
		grenades = 0;
		powerUps = 0;
		shieldTicks = 0;
		slowTicks = 0;
		boostTicks = 0;
		if (pulseSprite != null) {
			pulseSprite.visible = false;
		}
	}

	/**
	 * Swaps the two covers and starts the player's move across (state 2), then turns every enemy
	 * around so they face the new side; nothing happens without a second cover.
	 */
	private void switchCover() {
		if (this.otherCover != null) {
			Graphics2 previous = this.otherCover;
			this.otherCover = cover;
			cover = previous;
			player.state = 2;
			playerSprite.posY = cameraY + 220 - playerSprite.bottom();
			playerSprite.setAnim(15);
			playerSprite.tickAnimation();
			updateScrollOffset(-1);
			for (int i = actorCount - 1; i >= 0; i--) {
				Graphics2 actor;
				if ((actor = actors[i]).type == 2) {
					if (actor.animTarget.dir == 0) {
						actor.animTarget.dir = 1;
					} else {
						actor.animTarget.dir = 0;
					}
				}
			}
		}
	}

	/**
	 * Places one marker per damage point in the free rows, lower for each hit point lost. With 10
	 * maximum hit points each row band is 18 pixels and the open margin grows by 9 per lost point;
	 * each marker also adds a spark on the player sprite.
	 */
	private static void spawnMarkers(int count) {
		if (markers != null && player != null) {
			int cellHeight = 180 / player.maxHitPoints;
			int margin = (player.maxHitPoints - player.hitPoints) * (180 / player.maxHitPoints / 2);
			while (count > 0) {
				int x = playerSprite.dir == 0 ? Graphics2.randomInRange(cameraX + margin, cameraX + 176) : Graphics2.randomInRange(cameraX, cameraX + 176 - margin);
				int y = cameraY + 20 + (player.maxHitPoints - player.hitPoints - count + 1) * cellHeight + Graphics2.randomInRange(-cellHeight / 2, cellHeight / 2);
				int anim = 0;
				if (GameCanvas.markerSprite != null) {
					anim = Graphics2.randomInRange(0, GameCanvas.markerSprite.animCount() - 1);
				}
				for (int i = 0; i < markers.length; i++) {
					if (markers[i][0] == -1) {
						markers[i][0] = x;
						markers[i][1] = y;
						markers[i][2] = anim;
						break;
					}
				}
				count--;
				if (sparkSprite != null) {
					int sparkX = playerSprite.posX + playerSprite.left() + Graphics2.randomInRange(0, playerSprite.width() / 2);
					int sparkY = playerSprite.posY + playerSprite.top() + Graphics2.randomInRange(0, playerSprite.height());
					int sparkAnim = Graphics2.randomInRange(0, sparkSprite.animCount() - 1);
					spawnEffect(12, sparkX, sparkY, sparkX, sparkY, 4, 0xffffff, sparkSprite.stepCount(sparkAnim) - 1, sparkAnim);
				}
			}
		}
	}

	/**
	 * Clears every marker, as done once health is full again.
	 */
	private static void resetMarkers() {
		if (markers == null) {
			return;
		}
		for (int i = markers.length - 1; i >= 0; i--) {
			if (markers[i][0] != -1) {
				markers[i][0] = -1;
			}
		}
	}

	/**
	 * Draws the info text in a box at least one line below the top of the view; on result states 9
	 * and 11 it adds the prompt icon.
	 */
	private void drawMessages(Graphics2 g, int y) {
		if (textLines == null) {
			return;
		}
		int lineHeight = Graphics2.fontHeightAt(4);
		if (y < cameraY + lineHeight) {
			y = cameraY + lineHeight;
		}
		int textHeight = textLines.length * lineHeight;
		drawDialogBox(cameraX, y - lineHeight, 176, textHeight + 2 * lineHeight, 9, false);
		for (int i = 0; i < textLines.length; i++) {
			Graphics2.drawText(4, textLines[i], BaseScreen.width / 2, y, 17);
			y += lineHeight;
		}
		if (screenState == 9 || screenState == 11) {
			g.setClip(0, 0, BaseScreen.width, BaseScreen.height);
			GameCanvas.drawAnimatedIcon(cameraX + 88, Math.min(cameraY + 220, BaseScreen.height) - 17, 33);
		}
	}

	/**
	 * Chooses the player frame for a board column: the column nearest the player uses 1, the
	 * middle 3 and the far one 5, mirrored by facing; firing adds 1 and grenade mode adds 8, so
	 * column 2 while facing 0 and firing gives 6, or 14 with grenades.
	 */
	private static int pickFrame(int slot, boolean firing) {
		int column = slot % 3;
		int frame = 1;
		if (playerSprite.dir == 0) {
			if (column == 1) {
				frame = 3;
			} else if (column == 2) {
				frame = 5;
			}
		} else if (column == 1) {
			frame = 3;
		} else if (column == 0) {
			frame = 5;
		}
		if (firing) {
			frame++;
		}
		if (player.mode == 1) {
			frame += 8;
		}
		return frame;
	}

	/**
	 * Called when a sprite finishes an animation: a finished cover animation destroys the cover; a
	 * finished enemy animation starts death when hit points are gone, turns the enemy after
	 * animation 6, or otherwise restarts its wait.
	 */
	final void onAnimationEnd(Graphics2 sprite, int anim) {
		if (cover != null && cover.animTarget == sprite) {
			cover.hitPoints = 0;
			cover.animTarget.playAnim(cover.animTarget.animCount() - 1);
			return;
		}
		int found = -1;
		for (int i = 0; i < actors.length; i++) {
			if (actors[i] != null && actors[i].type == 2 && actors[i].animTarget == sprite) {
				found = i;
				break;
			}
		}
		if (found >= 0) {
			if (actors[found].hitPoints <= 0) {
				actors[found].state = 1;
				sprite.setAnim(5);
				if (Graphics2.chance(50)) {
					Graphics2.playSound(4);
					return;
				}
			} else {
				if (anim == 6) {
					sprite.dir = sprite.dir == 0 ? (byte) 1 : (byte) 0;
					sprite.setAnim(1);
					return;
				}
				actors[found].moveCount = 0;
				sprite.setAnim(1);
			}
		}
	}
}
