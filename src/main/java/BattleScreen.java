public final class BattleScreen extends GameState {
	static int slideOffset;
	private static int slideRange;
	private static int selectedSlot = -1;
	private static int energy;
	private static int charge;
	private static int ammo;
	private static int flashTimer;
	// effect rows: 0 type, 1/2 position, 3 layer mask, 4/5 velocity, 6/7 target, 8 ticks left, 9 value or color, 10 variant
	private static int[][] effects;
	private static AnimSprite sparkSprite;
	private static AnimSprite[] burstSprites;
	private static AnimSprite[] smokeSprites;
	static String[] messageLines;
	private static AnimSprite fireSprite;
	private static AnimSprite aimSprite;
	private static AnimSprite pulseSprite;
	private static int boardX = 0;
	private static int boardY = 0;
	private static int[] cursorPos; // x, y, target kind (0: effect, 1: actor, -1: none), target index
	private static int[][] markers;
	public static int checkbox;
	private static int shieldTicks;
	private static int slowTicks;
	private static int boostTicks;
	public static BattleScreen instance = null;
	private boolean pendingNext = false;
	private Actor[] actors = new Actor[32];
	private int actorCount;
	private int hitX;
	private int hitY;
	private short pathIndex;
	private short pathOffset;

	public BattleScreen() {
		instance = this;
	}

	public final void onEvent(int code) {
		switch (code) {
		case 17:
			Assets.finishLevel();
			mode = 9;
			return;
		case 34:
			return;
		case 68:
			return;
		case 69:
			return;
		case 81:
			Assets.showDebug = !Assets.showDebug;
			return;
		case 82:
			if (player != null) {
				player.hp += 100;
				return;
			}
			break;
		case 83:
			energy += 100;
			return;
		case 84:
			if (player != null) {
				player.hp = 0;
				return;
			}
			break;
		case 85:
			advance(9);
			return;
		case 86:
			if (levelTiles != null && player.state != 1) {
				if (difficulty == 2 && tileDamage[room][stage] == 1) {
					player.state = 5;
					return;
				}
				if (difficulty == 3) {
					advance(3);
					return;
				}
				if (difficulty != 3 && player != null && player.state != 1 && titleSprite != null) {
					finished = false;
					mode = 1;
					int last = titleSprite.scripts.length - 1;
					titleSprite.scripts[last][0] = (short) (titleSprite.scripts[last].length - 1 - 4);
					titleSprite.scripts[last][2] = 0;
					titleSprite.scripts[last][1] = 0;
					waveTimer = 0;
					activeScripts++;
					return;
				}
			}
			break;
		case 88:
			if (player != null) {
				player.variant = 1;
				ammo = 3;
				return;
			}
			break;
		case 119:
			openCheatMenu();
			break;
		default:
			break;
		}
	}

	protected final boolean isDialogClosed() {
		if (dialogIndex == -1) {
			return true;
		}
		return false;
	}

	public final void initialize() {
		super.initialize();
	}

	public final void runPhase() {
		MainCanvas.active = true;
		switch (MainCanvas.phase) {
		case 0:
			SoundPlayer.stopAll();
			Assets.loadMenu();
			break;
		case 1:
			clearEffects();
			activeScripts = 0;
			if (titleSprite != null && titleSprite.scripts != null) {
				for (int i = 0; i < titleSprite.scripts.length; i++) {
					titleSprite.scripts[i][0] = 0;
				}
			}
			releaseActors();
			break;
		case 2:
			Assets.loadLevel(0);
			playerSprite = null;
			Assets.loadMenu();
			break;
		case 3:
			releaseActors();
			heldKey = 0;
			keyMask = 0;
			key = 0;
			mode = 5;
			if (room < levelTiles.length) {
				loadDialogSprites("/a", levelTiles[room][stage], tileIds[room][stage]);
			}
			flashTimer = 0;
			energy = 30;
			charge = 0;
			ammo = 0;
			Assets.livesLeft = (byte) tileDamage[room][stage];
			boardX = offset - 2;
			boardY = index + 20;
			if (cursorPos == null) {
				cursorPos = new int[4];
			}
			cursorPos[0] = boardX + 90;
			cursorPos[1] = boardY + 90;
			cursorPos[2] = -1;
			cursorPos[3] = -1;
			scale = 1;
			clearEffects();
			if (statValues == null) {
				statValues = new int[11];
			}
			MathUtil.fill(statValues, 0);
			if (killCounts == null) {
				killCounts = new int[2];
			}
			MathUtil.fill(killCounts, 0);
			break;
		case 4:
			loadKeepers(null, this);
			if (burstSprites == null) {
				burstSprites = new AnimSprite[9];
				for (int i = 0; i < burstSprites.length; i++) {
					burstSprites[i] = new AnimSprite(31);
					burstSprites[i].visible = false;
				}
				AnimSprite.cacheSprite(31);
			}
			if (smokeSprites == null) {
				smokeSprites = new AnimSprite[9];
				for (int i = 0; i < smokeSprites.length; i++) {
					smokeSprites[i] = new AnimSprite(32);
					smokeSprites[i].visible = false;
				}
				AnimSprite.cacheSprite(32);
			}
			if (fireSprite == null) {
				fireSprite = new AnimSprite(37);
				AnimSprite.cacheSprite(37);
			}
			fireSprite.visible = false;
			if (aimSprite == null) {
				aimSprite = new AnimSprite(31);
				AnimSprite.cacheSprite(37);
			}
			aimSprite.visible = false;
			if (sparkSprite == null) {
				sparkSprite = new AnimSprite(66);
				AnimSprite.cacheSprite(66);
			}
			if (pulseSprite == null) {
				pulseSprite = new AnimSprite(70);
				AnimSprite.cacheSprite(70);
			}
			pulseSprite.visible = false;
			break;
		case 5: {
			Actor[] defs = titleSprite.actorDefs;
			for (short i = 0; i < defs.length; i++) {
				Actor actor;
				(actor = defs[i]).index = i;
				switch (actor.kind) {
				case 0:
					addActor(actor);
					break;
				case 1:
					if (actor != null) {
						player = actor;
						actor.sprite = actor.createSprite();
						if (Assets.livesLeft > 0) {
							player.state = 4;
							player.posX = 0;
							player.posY = 0;
						} else {
							player.state = 1;
							player.posX = player.x + offset << 16;
							player.posY = player.y + index << 16;
						}
						player.offsetX = 0;
						player.offsetY = 0;
						if ((playerSprite = player.sprite) != null && player.state != 1) {
							int bottom = 220 - playerSprite.bottom();
							int left;
							if (playerSprite.flip == 0) {
								left = 176 - playerSprite.right();
							} else {
								left = -playerSprite.left();
							}
							if (Assets.livesLeft > 0) {
								playerSprite.x = left + offset;
								playerSprite.y = bottom + index;
							}
							playerSprite.startAnimation(0);
						}
					}
					break;
				case 2:
					addActor(actor);
					actor.sprite.visible = false;
					actor.state = -1;
					break;
				case 3:
					addActor(actor);
					actor.sprite.visible = false;
					actor.state = -1;
					break;
				case 4:
					addActor(actor);
					break;
				case 5:
					addActor(actor);
					boss = actor;
					break;
				case 6:
					addActor(actor);
					nextBoss = actor;
					break;
				case 7:
					addActor(actor);
					actor.sprite.visible = false;
					bossFx = actor;
					break;
				case 8:
					addActor(actor);
					actor.sprite.visible = false;
					actor.state = -1;
					break;
				default:
					break;
				}
				AnimSprite.cacheSprite(actor.spriteId);
			}
			AnimSprite.clearCache();
			onUpdateStart();
			break;
		}
		case 6:
			if (boss != null) {
				boss.sprite.startAnimation(0);
				boss.sprite.update();
			}
			if (bossFx != null) {
				bossFx.sprite.reset();
				bossFx.sprite.visible = false;
			}
			break;
		case 7:
			if (titleSprite != null) {
				sortActors(titleSprite.actorDefs);
			}
			MainCanvas.timer = 0;
			break;
		case 8:
			MainCanvas.nextScreen = 3;
			MainCanvas.transition = 3;
			MainCanvas.active = false;
			queueSound();
			break;
		default:
			break;
		}
		MainCanvas.phase++;
	}

	protected final void onConfirm() {
		flashTimer = 0;
		energy = 30;
		charge = 0;
		onUpdateStart();
		clearEffects();
		if (bossFx != null) {
			bossFx.sprite.reset();
			bossFx.sprite.visible = false;
		}
		mode = 1;
	}

	public final void advance() {
		switch (mode) {
		case 1:
			if (slideOffset != 0) {
				if (slideOffset < 0) {
					if ((slideOffset += slideRange / 10) > 0) {
						slideOffset = 0;
					}
				} else if ((slideOffset -= slideRange / 10) < 0) {
					slideOffset = 0;
				}
			}
			handleDialogKey(key);
			break;
		case 2:
		case 8:
		case 9:
		case 11:
			if (slideOffset != 0) {
				if (dialogIndex == -1) {
					if (slideOffset < 0) {
						if ((slideOffset += slideRange / 10) >= 0) {
							slideOffset = 0;
							if (mode == 8) {
								mode = 1;
							}
						}
					} else if ((slideOffset -= slideRange / 10) <= 0) {
						slideOffset = 0;
						if (mode == 8) {
							mode = 1;
						}
					}
				}
				frameCount = 0;
				waveTimer = 0;
			} else if ((mode == 9 || mode == 11) && (key == 6 || key == 16 || (keyMask >> 1 & 1) != 0) || mode == 2) {
				key = 0;
				heldKey = 0;
				keyMask = 0;
				if (pendingNext) {
					pendingNext = false;
					advance(11);
				} else {
					MainCanvas.phase = 0;
					if (MainCanvas.runSegment(0)) {
						return;
					}
				}
			}
			key = 0;
			heldKey = 0;
			keyMask = 0;
			break;
		case 3:
			handleDialogKey(key);
			heldKey = 0;
			keyMask = 0;
			key = 0;
			return;
		case 4:
			if (--pendingCount <= 0) {
				advance(3);
			} else if (isConfirmKey(key) && pendingCount < 130) {
				onConfirm();
			}
			heldKey = 0;
			keyMask = 0;
			key = 0;
			return;
		case 5:
			if (key != 6 && key != 16 && (keyMask >> 1 & 1) == 0) {
				break;
			}
			keyMask = 0;
			heldKey = 0;
			key = 0;
			Assets.messageLines = null;
			slideOffset = -110;
			slideRange = 110;
			if (titleSprite != null && titleSprite.taunt >= 0) {
				triggerScript(titleSprite.taunt);
			}
			mode = 8;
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
			handleDialogKey(key);
			heldKey = 0;
			keyMask = 0;
			key = 0;
			break;
		case 7: {
			int cheat;
			if ((cheat = handleCheatKey(key)) > 0) {
				onEvent(cheat);
			}
			key = 0;
			heldKey = 0;
			keyMask = 0;
			return;
		}
		case 10:
			if (key == 6 || key == 16 || (keyMask >> 1 & 1) != 0) {
				dialogIndex = -1;
				MainCanvas.images[17] = null;
				if (difficulty != 99) {
					slideOffset = -110;
					slideRange = 110;
					mode = 8;
				}
			}
			handleDialogKey(key);
			break;
		default:
			break;
		}
		int pressed = heldKey;
		heldKey = 0;
		if (dialogIndex != -1) {
			return;
		}
		if (mode != 9 && mode != 2 && mode != 5 && mode != 11) {
			// script rows: 0 read position, 1 wait ticks, 2 loop count, 3 loop limit, then opcodes
			if (titleSprite != null && titleSprite.scripts != null && dialogIndex == -1 && activeScripts > 0) {
				for (int i = 0; i < titleSprite.scripts.length; i++) {
					short[] script;
					if ((script = titleSprite.scripts[i]) != null && script[0] > 0) {
						soundOn = false;
						while (--script[1] == -1) {
							if (script[0] == script.length) {
								if (++script[2] >= script[3] && script[3] > 0) {
									activeScripts--;
									script[0] = 0;
									break;
								}
								script[0] = 4;
								script[1] = 0;
							}
							short op = script[script[0]++];
							script[1] = script[script[0]++];
							switch (op) {
							case 0: {
								short text = script[script[0]++];
								short duration = script[script[0]++];
								if (mode != 1 && mode != 6) {
									script[0] -= 4;
									continue;
								}
								key = 0;
								heldKey = 0;
								keyMask = 0;
								int textId = text + 73;
								if (text == 1 && player.state == 4) {
									moveCursor(10, 0);
								}
								showDialog(textId, duration, -1, 5, 9);
								continue;
							}
							case 1:
								key = 0;
								heldKey = 0;
								keyMask = 0;
								finished = true;
								continue;
							case 2:
								finished = false;
								continue;
							case 3: {
								short expectedKey = script[script[0]++];
								short text = script[script[0]++];
								short duration = script[script[0]++];
								boolean matched = key == expectedKey;
								if (expectedKey == 6 && key == 16) {
									matched = true;
								}
								if (matched) {
									pendingCount = 0;
									Assets.messageLines = null;
									continue;
								}
								if (--pendingCount < 0) {
									pendingCount = 70;
								}
								if (pendingCount == 0) {
									key = 0;
									heldKey = 0;
									keyMask = 0;
									pendingCount = 70;
									showDialog(text + 73, duration, -1, 5, 9);
								}
								script[0] -= 5;
								continue;
							}
							case 4: {
								short expectedKey = script[script[0]++];
								boolean matched = key == expectedKey;
								if (expectedKey == 6 && key == 16) {
									matched = true;
								}
								if (expectedKey == 3 && difficulty == -1) {
									if (energy <= 0) {
										matched = false;
									}
									if (player.variant == 1) {
										matched = true;
									}
								}
								if (matched) {
									Assets.messageLines = null;
									continue;
								}
								script[0] -= 3;
								continue;
							}
							case 6:
								script[0]++;
								continue;
							case 7: {
								room = script[script[0]++];
								stage = script[script[0]++];
								short result = script[script[0]++];
								slideOffset = 110;
								slideRange = 110;
								if (MainCanvas.skipLevel && room == 2 && stage == 0) {
									mode = 0;
									MainCanvas.nextScreen = 2;
									exitCode = 3;
									break;
								}
								if (difficulty != -1) {
									int accuracy;
									if ((accuracy = statValues[4] / (statValues[3] + 1)) > 99) {
										accuracy = 99;
									}
									int health;
									if ((health = 100 - statValues[6]) < 0) {
										health = 0;
									}
									int bonus = (accuracy + health) * statValues[0] / 200;
									statValues[0] += bonus + 10000;
									levelScores[0] += statValues[0];
									levelScores[1] += statValues[1];
									Assets.achievements[0][2] += statValues[0];
									if (Assets.achievements[0][2] >= 10000 && Assets.achievements[0][0] == 0) {
										Assets.achievements[0][0] = 1;
										statValues[8] |= 1;
									}
									if (result == 1 && Assets.achievements[1][0] == 0) {
										Assets.achievements[1][0] = 1;
										statValues[8] |= 2;
									}
									if (player.hp <= 4 && Assets.achievements[2][0] == 0) {
										Assets.achievements[2][0] = 1;
										statValues[8] |= 4;
									}
									Assets.achievements[3][2] += statValues[10];
									if (Assets.achievements[3][2] >= 10 && Assets.achievements[3][0] == 0) {
										Assets.achievements[3][0] = 1;
										statValues[8] |= 8;
									}
									Assets.achievements[4][2] += statValues[9];
									if (Assets.achievements[4][2] >= 10 && Assets.achievements[4][0] == 0) {
										Assets.achievements[4][0] = 1;
										statValues[8] |= 0x10;
									}
									Assets.achievements[5][2] += statValues[0];
									if (Assets.achievements[5][2] >= 100000 && Assets.achievements[5][0] == 0) {
										Assets.achievements[5][0] = 1;
										statValues[8] |= 0x20;
									}
									Assets.achievements[6][2] += statValues[1];
									if (Assets.achievements[6][2] >= 50 && Assets.achievements[6][0] == 0) {
										Assets.achievements[6][0] = 1;
										statValues[8] |= 0x40;
									}
									Assets.achievements[7][2] += statValues[1];
									if (Assets.achievements[7][2] >= 100 && Assets.achievements[7][0] == 0) {
										Assets.achievements[7][0] = 1;
										statValues[8] |= 0x80;
									}
									Assets.achievements[8][2] += statValues[1];
									if (Assets.achievements[8][2] >= 300 && Assets.achievements[8][0] == 0) {
										Assets.achievements[8][0] = 1;
										statValues[8] |= 0x100;
									}
									if (result == 3 && Assets.achievements[9][0] == 0) {
										Assets.achievements[9][0] = 1;
										statValues[8] |= 0x200;
									}
								}
								pendingNext = false;
								if (difficulty > -1 && levelScores[0] > highScores[1 + difficulty]) {
									highScores[1 + difficulty] = levelScores[0];
								}
								if (result != difficulty) {
									if (result > Assets.unlocked) {
										Assets.unlocked = result;
									}
									if (difficulty > -1) {
										pendingNext = true;
										highScores[0] = highScores[1] + highScores[2] + highScores[3];
										if (levelScores[1] > highScores[6 + difficulty]) {
											highScores[6 + difficulty] = levelScores[1];
										}
										highScores[5] = highScores[6] + highScores[7] + highScores[8];
										if (levelScores[2] > highScores[11 + difficulty]) {
											highScores[11 + difficulty] = levelScores[2];
										}
										highScores[10] = highScores[11] + highScores[12] + highScores[13];
										if (levelScores[3] > highScores[16 + difficulty]) {
											highScores[16 + difficulty] = levelScores[3];
										}
										highScores[15] = highScores[16] + highScores[17] + highScores[18];
									}
								}
								Assets.saveRecords();
								mode = 9;
								advance(mode);
								continue;
							}
							case 8: {
								int target = script[script[0]++];
								if (Assets.playMode == 0) {
									for (target = MathUtil.random(1, titleSprite.scripts.length - 1); isScriptActive(titleSprite.scripts[target]); target = MathUtil.random(1,
											titleSprite.scripts.length - 1)) {}
									if (boss != null && boss.hp <= 0 && nextBoss != null && nextBoss.hp > 0) {
										swapEnemy();
									}
								}
								triggerScript(target);
								continue;
							}
							case 9:
								slideRange = slideOffset = Math.max((MainCanvas.height - 180) / 2, 10);
								mode = 6;
								continue;
							case 10:
								slideOffset = -Math.max((MainCanvas.height - 180) / 2, 10);
								mode = 1;
								continue;
							case 11: {
								short check = script[script[0]++];
								short id = script[script[0]++];
								short jump = script[script[0]++];
								boolean met = false;
								switch (check) {
								case 0: {
									int slot;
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
									if (titleSprite != null && titleSprite.scripts != null && jump >= 0
											&& jump < titleSprite.scripts.length) {
										triggerScript(jump);
									}
								}
								continue;
							}
							case 12: {
								difficulty = script[script[0]++];
								short text = script[script[0]++];
								script[0]++;
								short next = script[script[0]++];
								Assets.messageLines = null;
								showDialog(text, 3, next, 3, -1);
								slideOffset = 0;
								mode = 10;
								continue;
							}
							case 13:
								swapEnemy();
								continue;
							case 14: {
								short id = script[script[0]++];
								byte flip = (byte) script[script[0]++];
								int slot;
								if (titleSprite != null && (slot = findActorSlot(id)) >= 0) {
									if (Assets.playMode == 0) {
										if (playerSprite.flip == 1) {
											if (flip == 0) {
												actors[slot].sprite.flip = 1;
												continue;
											}
											actors[slot].sprite.flip = 0;
											continue;
										}
										actors[slot].sprite.flip = flip;
										continue;
									}
									actors[slot].sprite.flip = flip;
								}
								continue;
							}
							case 15: {
								short id = script[script[0]++];
								short anim = script[script[0]++];
								int slot;
								if (titleSprite != null && (slot = findActorSlot(id)) >= 0) {
									actors[slot].sprite.setAnimation(anim);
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
								if (titleSprite != null && (slot = findActorSlot(id)) >= 0) {
									actors[slot].reset();
									if (hp == -1) {
										actors[slot].maxHp = 1;
									} else {
										if (Assets.playMode == 0 && (hp += statValues[7]) > 100) {
											hp = 100;
										}
										actors[slot].maxHp = hp;
										actors[slot].hp = hp;
									}
									if (variant == -1) {
										actors[slot].variant = 3;
										actors[slot].setVariant(3);
									} else {
										actors[slot].setVariant(variant);
									}
									if (accuracy != -1) {
										if (Assets.playMode == 0 && (accuracy += statValues[7]) > 100) {
											accuracy = 100;
										}
										actors[slot].accuracy = (byte) accuracy;
									}
									if (period != -1) {
										if (Assets.playMode == 0 && (period -= statValues[7]) < 7) {
											period = 7;
										}
										actors[slot].period = (byte) period;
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
								if (titleSprite != null && (slot = findActorSlot(id)) >= 0) {
									if (op == 17) {
										killCounts[0]++;
										actors[slot].reset();
									} else {
										if (actors[slot].state == 1 || actors[slot].state == -1) {
											continue;
										}
										actors[slot].sprite.startAnimation(0);
										actors[slot].sprite.update();
									}
									actors[slot].state = 4;
									actors[slot].pathNode = node;
									actors[slot].pathPos = 0;
									actors[slot].speed = 6;
									if (speed != -1) {
										actors[slot].speed = speed;
									}
								}
								continue;
							}
							case 18: {
								int found = -1;
								for (int j = 0; j < actors.length; j++) {
									if (actors[j] != null && actors[j].kind == 8) {
										found = j;
										break;
									}
								}
								if (found != -1) {
									actors[found].sprite.x = playerSprite.x;
									actors[found].sprite.y = playerSprite.y;
									actors[found].posX = 0;
									actors[found].posY = 0;
									actors[found].sprite.flip = playerSprite.flip;
									(playerSprite = actors[found].sprite).visible = true;
								}
								if (boss != null && boss.sprite.animIndex < boss.sprite.animCount() - 2) {
									boss.sprite.setAnimation(boss.sprite.animCount() - 2);
								}
								if (nextBoss != null && nextBoss.sprite.animIndex < nextBoss.sprite.animCount() - 2) {
									nextBoss.sprite.setAnimation(nextBoss.sprite.animCount() - 2);
								}
								playerSprite.startAnimation(0);
								slideRange = slideOffset = Math.max((MainCanvas.height - 180) / 2, 10);
								continue;
							}
							case 19:
								if (player.state != 5) {
									script[0] -= 2;
								}
								continue;
							case 20:
								if (killCounts[1] >= killCounts[0]) {
									statValues[7]++;
									killCounts[1] = 0;
									killCounts[0] = 0;
									continue;
								}
								script[0] -= 2;
								continue;
							case 21: {
								short node = script[script[0]++];
								short flags = script[script[0]++];
								if (pathGraph != null && pathGraph.nodeFlags != null && node >= 0 && node < pathGraph.nodeFlags.length) {
									pathGraph.nodeFlags[node] = flags;
								}
								continue;
							}
							case 23: {
								short id = script[script[0]++];
								short linkedId = script[script[0]++];
								if (titleSprite != null) {
									int slot = findActorSlot(id);
									int linkedSlot = findActorSlot(linkedId);
									if (slot >= 0 && linkedSlot >= 0) {
										actors[slot].target = (byte) linkedSlot;
									}
								}
								continue;
							}
							case 24: {
								short id = script[script[0]++];
								short target = script[script[0]++];
								int slot;
								if (titleSprite != null && (slot = findActorSlot(id)) >= 0) {
									actors[slot].target = (byte) target;
								}
								continue;
							}
							default:
								continue;
							}
							break;
						}
					}
				}
			}
			if (mode != 10 && mode != 8) {
				moveCursor(pressed, key);
				for (int i = 0; i < actorCount; i++) {
					Actor actor = actors[i];
					AnimSprite sprite = actor.sprite;
					byte state = actor.state;
					int anim = sprite.animIndex;
					byte flip = sprite.flip;
					switch (actor.kind) {
					case 0:
						sprite.visible = true;
						sprite.setAnimation(0);
						break;
					case 2:
						switch (state) {
						case -1:
							sprite.visible = false;
							sprite.update();
							continue;
						case 0:
							sprite.visible = true;
							actor.count++;
							if (actor.count == actor.period >> 1 && (actor.shots >= 99 || MathUtil.chance(31)) && sprite.animCount() > 6) {
								actor.count++;
								sprite.setAnimation(6);
							}
							if (actor.count % actor.period == 0) {
								if (sprite.animIndex < 2) {
									actor.count = 0;
									actor.shots--;
									statValues[5]++;
									actor.state = 2;
									actor.step = 1;
									if (actor.variant == 4) {
										sprite.startAnimation(4);
									} else if (actor.variant == 5) {
										sprite.startAnimation(3);
									} else {
										sprite.startAnimation(2, 1);
									}
								}
							}
							sprite.update();
							continue;
						case 1:
							sprite.visible = true;
							sprite.setAnimation(5);
							sprite.update();
							if (sprite.frame() == -1) {
								if (actor.target >= 0) {
									actors[actor.target].state = 5;
									actors[actor.target].posX = actor.posX;
									actors[actor.target].posY = actor.posY;
									if ((actor.posX >> 16) + actors[actor.target].sprite.left() < offset + scrollX) {
										actors[actor.target].posX = (offset + scrollX << 16)
												+ (-actors[actor.target].sprite.left() << 16);
									} else if ((actor.posX >> 16) - actors[actor.target].sprite.right() > scrollX + offset + 176) {
										actors[actor.target].posX = (scrollX + offset + 176 << 16)
												- (actors[actor.target].sprite.right() << 16);
									}
									actors[actor.target].count = 14;
									actor.target = -1;
									SoundPlayer.play(2);
								}
								actor.state = -1;
								actor.sprite.visible = false;
							}
							continue;
						case 2: {
							sprite.visible = true;
							int fromX = toScreenX(actor.posX);
							int fromY = toScreenY(actor.posY) + sprite.bottom() - sprite.height() / 2;
							switch (actor.variant) {
							case 0:
							case 1:
							case 2:
							case 3: {
								int toY = index + 220 - 80;
								int toX;
								if (playerSprite.flip == 0) {
									toX = offset + 176 - playerSprite.width() / 2;
								} else {
									toX = offset + playerSprite.width() / 2;
								}
								int shotCount;
								switch (actor.variant) {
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
								if (actor.step == 1) {
									actor.tick++;
									if (actor.tick > shotCount) {
										actor.tick = 0;
										actor.count = 0;
										actor.state = 0;
										sprite.startAnimation(1);
									} else {
										actor.step = 0;
										spawnEffect(8, fromX, fromY, toX, toY, 1, 0xffffff, 4,
												MathUtil.chance(actor.accuracy) ? (int) actor.variant : -1);
									}
								} else {
									actor.step = 1;
								}
								sprite.startAnimation(2, actor.step);
								continue;
							}
							case 4:
							case 5:
								if (actor.step == 1) {
									if (actor.variant != 4 && actor.variant != 5) {
										actor.step = 0;
										sprite.startAnimation(actor.variant == 4 ? 4 : 3, actor.step);
									} else {
										fromY -= actor.sprite.height();
										sprite.setAnimation(actor.variant == 4 ? 4 : 3);
										actor.step = 1;
										if (sprite.frame() != -1) {
											sprite.update();
											continue;
										}
										actor.state = 0;
										actor.sprite.startAnimation(1);
									}
									int toY = index + 220;
									if (fromX < index + 110) {
										toY -= index + 55;
									}
									int toX;
									if (playerSprite.flip == 0) {
										toX = MathUtil.random(offset + 176 - playerSprite.right(), offset + 176);
									} else {
										toX = offset + MathUtil.random(0, playerSprite.width() / 2);
									}
									spawnEffect(9, fromX, fromY, toX, toY, 2, 0xffffff, 35, actor.variant);
									continue;
								}
								actor.step = 1;
								actor.state = 0;
								sprite.startAnimation(1);
								continue;
							default:
								continue;
							}
						}
						case 3:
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
							if (actor.posX == actor.offsetX && actor.posY == actor.offsetY) {
								anim -= 3;
								if (anim < 0) {
									anim = 0;
								}
								actor.state = 0;
							}
							actor.x = (short) (actor.posX >> 16);
							actor.y = (short) (actor.posY >> 16);
							sprite.flip = flip;
							sprite.setAnimation(anim);
							sprite.update();
							continue;
						case 4: {
							sprite.visible = true;
							actor.count = (byte) (actor.period - 1);
							short node = actor.pathNode;
							if (pathGraph.linkCount[node] != 0) {
								int distance = actor.pathPos;
								short current = node;
								boolean onPath;
								// walk along the path links until the travelled distance falls inside a segment
								while (true) {
									short next = pathGraph.links[pathGraph.linkStart[current]];
									short fromNodeX = pathGraph.nodeX[current];
									short fromNodeY = pathGraph.nodeY[current];
									short toNodeX = pathGraph.nodeX[next];
									short toNodeY = pathGraph.nodeY[next];
									int dx = toNodeX - fromNodeX;
									int dy = toNodeY - fromNodeY;
									int length = MathUtil.sqrt(dx * dx + dy * dy);
									if (distance <= length) {
										hitX = MathUtil.interpolate(fromNodeX, toNodeX, distance, length);
										hitY = MathUtil.interpolate(fromNodeY, toNodeY, distance, length);
										pathIndex = current;
										pathOffset = (short) distance;
										onPath = true;
										break;
									}
									if (pathGraph.linkCount[next] == 0) {
										hitX = toNodeX;
										hitY = toNodeY;
										onPath = false;
										break;
									}
									current = next;
									distance -= length;
								}
								if (onPath) {
									boolean nodeChanged = node != pathIndex;
									short speed = actor.speed;
									actor.pathNode = pathIndex;
									actor.pathPos = (short) (pathOffset + speed);
									actor.posX = hitX << 16;
									actor.posY = hitY << 16;
									if (nodeChanged) {
										int flags;
										if ((flags = pathGraph.nodeFlags[pathIndex] & 0x3f) == 0) {
											actor.state = 0;
											if (sprite.animCount() > 6) {
												sprite.setAnimation(6);
											}
										} else if (flags == 1) {
											actor.state = 2;
										} else if (flags == 2) {
											actor.state = 4;
										}
									}
								} else {
									sprite.setAnimation(1);
									actor.state = 0;
								}
							} else {
								actor.state = 0;
								sprite.setAnimation(1);
								actor.posX = pathGraph.nodeX[node] << 16;
								actor.posY = pathGraph.nodeY[node] << 16;
							}
							actor.x = (short) (actor.posX >> 16);
							actor.y = (short) (actor.posY >> 16);
							sprite.update();
							continue;
						}
						default:
							continue;
						}
					case 3:
						sprite.visible = false;
						if (actor.state == 5) {
							if (actor.count > 0) {
								actor.count--;
							}
							sprite.setAnimation(0);
							sprite.visible = true;
							break;
						}
						if (actor.state == 1) {
							if (sprite.frame() != -1 && sprite.animCount() > 1) {
								sprite.visible = true;
								sprite.setAnimation(1);
								break;
							}
							actor.state = -1;
						}
						continue;
					case 4:
						if (actor.hp <= 0 && actor.target >= 0) {
							actors[actor.target].state = 5;
							actors[actor.target].posX = actor.posX;
							actors[actor.target].posY = actor.posY;
							actor.target = -1;
						}
						sprite.update();
						continue;
					case 5:
					case 6:
						sprite.update();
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
								if (sprite.flip == 0) {
									step = -3;
								}
								sprite.x += step;
								if (sprite.frame() == -1) {
									sprite.startAnimation(1);
								}
								break;
							}
							if (sprite.animIndex == 1 && sprite.frame() == -1) {
								slideOffset = 110;
								slideRange = 110;
								Assets.messageLines = TextLayout.wrap(Assets.strings[72], 168, 3);
							}
							break;
						}
						continue;
					default:
						continue;
					}
					sprite.update();
				}
				if (effects != null) {
					for (int i = 0; i < effects.length; i++) {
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
							MathUtil.fill(effects[i], 0);
							continue;
						case 2:
							effects[i][8]--;
							if (effects[i][8] <= 0) {
								MathUtil.fill(effects[i], 0);
							}
							continue;
						case 3:
							effects[i][8]--;
							if (effects[i][8] < 0) {
								MathUtil.fill(effects[i], 0);
							}
							continue;
						case 6:
							effects[i][8]--;
							if (effects[i][8] > 0) {
								effects[i][1] += effects[i][4];
								effects[i][2] += effects[i][5];
								continue;
							}
							messageLines = null;
							break;
						case 7:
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
									spawnEffect(10, sparkX, sparkY, sparkX + 8, sparkY, 2, 0xffffff, 2, MathUtil.random(1, 3));
								}
								MathUtil.fill(effects[i], 0);
							}
							continue;
						case 8:
						case 9: {
							effects[i][8]--;
							if (effects[i][8] > 0 && effects[i][2] < index + 220) {
								effects[i][1] += effects[i][4];
								effects[i][2] += effects[i][5];
								if (effects[i][10] == 4) {
									effects[i][5]++;
									continue;
								}
								if (effects[i][10] == 5) {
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
								if (player.state != 3 && boss.hp > 0 && player.state != 5) {
									if (player.state == 4 && boss.hp > 0 && boss != null) {
										switch (projectile) {
										case 0:
											boss.hp--;
											break;
										case 1:
											boss.hp--;
											break;
										case 2:
											boss.hp--;
											break;
										case 3:
											boss.hp--;
											break;
										case 4:
											boss.hp -= 10;
											break;
										case 5:
											boss.hp -= 10;
											break;
										default:
											break;
										}
										int lastAnim = boss.sprite.animCount() - 2;
										if (boss.sprite.animIndex < lastAnim) {
											boss.step = (byte) (lastAnim - boss.hp * lastAnim / boss.maxHp);
											if (boss.step >= boss.sprite.animCount()) {
												boss.step = (byte) (boss.sprite.animCount() - 1);
											}
											if (boss.step < 0) {
												boss.step = 0;
											}
											boss.sprite.setAnimation(boss.step);
										}
										if (bossFx != null && boss != null && !bossFx.sprite.visible) {
											bossFx.sprite.visible = true;
											bossFx.posX = boss.posX
													+ (MathUtil.random(bossFx.sprite.left(), bossFx.sprite.right()) << 16);
											bossFx.posY = boss.posY
													+ (MathUtil.random(bossFx.sprite.top(), bossFx.sprite.bottom()) << 16);
											bossFx.sprite.startAnimation(MathUtil.random(0, bossFx.sprite.animCount() - 1));
										}
									}
								} else {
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
									if (checkbox >= 0 && (checkbox & 1) == 1) {
										if ((shieldTicks -= damage) <= 0) {
											checkbox &= ~1;
										}
										if (shieldTicks >= 0) {
											break applyHit;
										}
										damage = -shieldTicks;
									}
									if (player.state != 5) {
										if (damage > 0) {
											statValues[6]++;
										}
										player.hp -= damage;
									}
									flashTimer = 14;
									if (player.hp <= 0 && player.state != 5) {
										player.hp = player.maxHp;
										if (difficulty > -1) {
											if (--Assets.livesLeft <= 0) {
												if (difficulty == 2 && tileDamage[room][stage] == 1) {
													player.state = 5;
												} else {
													advance(3);
												}
											} else {
												if (Assets.resultLines == null) {
													Assets.resultLines = TextLayout.wrap(Assets.strings[23] + " '" + Assets.strings[109] + "' "
															+ Assets.strings[25], MainCanvas.width - 14, 5);
												}
												Assets.messageLines = null;
												pendingCount = 140;
												mode = 4;
											}
										}
									} else if (damage > 0) {
										scale = 1;
										spawnCoins(damage);
										SoundPlayer.play(MathUtil.chance(50) ? 6 : 7);
									}
								}
							}
							if (effects[i][10] == 4) {
								if (burstSprites != null && burstSprites[effects[i][9]] != null) {
									burstSprites[effects[i][9]].visible = false;
								}
								if (fireSprite != null) {
									fireSprite.x = effects[i][1];
									fireSprite.y = effects[i][2];
									fireSprite.visible = true;
									fireSprite.setAnimation(0);
								}
								SoundPlayer.play(3);
							} else if (effects[i][10] == 5) {
								if (smokeSprites != null && smokeSprites[effects[i][9]] != null) {
									smokeSprites[effects[i][9]].visible = false;
								}
								if (fireSprite != null) {
									if (playerSprite.flip == 0) {
										fireSprite.x = offset + 176 - fireSprite.right();
									} else {
										fireSprite.x = offset - fireSprite.left();
									}
									fireSprite.y = index + 220;
									fireSprite.visible = true;
									fireSprite.setAnimation(0);
								}
								SoundPlayer.play(3);
							}
							MathUtil.fill(effects[i], 0);
							continue;
						}
						case 10:
							effects[i][8]--;
							if (effects[i][8] > 0) {
								effects[i][4] += effects[i][10];
								effects[i][5] += effects[i][10];
								if (effects[i][10] > 1) {
									effects[i][10]--;
								}
								continue;
							}
							MathUtil.fill(effects[i], 0);
							continue;
						case 11:
							effects[i][8]--;
							if (effects[i][8] <= 0) {
								Assets.messageLines = null;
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
						MathUtil.fill(effects[i], 0);
					}
					if (smokeSprites != null) {
						for (int i = 0; i < smokeSprites.length; i++) {
							if (smokeSprites[i].visible) {
								smokeSprites[i].update();
							}
						}
					}
					if (burstSprites != null) {
						for (int i = 0; i < burstSprites.length; i++) {
							burstSprites[i].update();
						}
					}
					if (fireSprite != null) {
						fireSprite.update();
						if (boss != null) {
							boss.offsetY = 0;
							if (fireSprite.visible && fireSprite.frame() == 0) {
								boss.offsetY = 2;
							}
						}
					}
					if (aimSprite != null) {
						aimSprite.update();
					}
				}
				updateCursor();
				if (checkbox >= 0) {
					if ((checkbox >> 2 & 1) == 1) {
						if (--slowTicks == 0) {
							checkbox &= ~4;
							if (pulseSprite != null) {
								pulseSprite.visible = false;
							}
						} else if (pulseSprite != null) {
							pulseSprite.update();
							pulseSprite.visible = true;
							if (slowTicks < 16) {
								pulseSprite.visible = (slowTicks & 1) != 1;
							}
						}
					}
					if ((checkbox >> 3 & 1) == 1 && --boostTicks == 0) {
						checkbox &= ~8;
					}
				}
				if (flashTimer > 0) {
					flashTimer--;
				}
				if (titleSprite != null) {
					sortActors(titleSprite.actorDefs);
				}
				key = 0;
				return;
			}
			keyMask = 0;
			key = 0;
			return;
		}
	}

	private void moveCursor(int pressed, int code) {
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
					playerSprite.y--;
				}
				if (down) {
					playerSprite.y++;
				}
				if (left) {
					playerSprite.x--;
				}
				if (right) {
					playerSprite.x++;
				}
				if (playerSprite.x > baseX + playerSprite.right()) {
					playerSprite.x = (short) (baseX + playerSprite.right());
				}
				if (playerSprite.x < baseX + playerSprite.left()) {
					playerSprite.x = (short) (baseX + playerSprite.left());
				}
				if (playerSprite.y > baseY + playerSprite.bottom()) {
					playerSprite.y = (short) (baseY + playerSprite.bottom());
				}
				if (playerSprite.y < baseY + playerSprite.top()) {
					playerSprite.y = (short) (baseY + playerSprite.top());
				}
				break;
			}
			mode = 0;
			exitCode = 4;
			MainCanvas.instance.openMenu();
			return;
		case 2: {
			int step = 8;
			if (playerSprite.flip == 0) {
				step = -8;
			}
			playerSprite.x += step;
			playerSprite.y += (frameCount & 1) == 0 ? 0 : 5;
			if (playerSprite.frame() == -1 && playerSprite.animIndex >= 0) {
				playerSprite.y = index + 220 - playerSprite.bottom();
				if (playerSprite.flip == 1) {
					playerSprite.flip = 0;
					playerSprite.x = offset + 176 - playerSprite.right();
				} else {
					playerSprite.flip = 1;
					playerSprite.x = offset - playerSprite.left();
				}
				if (bossFx != null) {
					bossFx.sprite.flip = playerSprite.flip;
				}
				player.state = 4;
				playerSprite.startAnimation(player.variant == 1 ? 8 : 0);
			}
			playerSprite.update();
			break;
		}
		case 3:
			if (dialogIndex == -1) {
				charge = 0;
				if (pressed != 10 && (MainCanvas.getSetting(3) == 0 || key != 15)) {
					if (player.variant == 0) {
						if (selectedSlot >= 0) {
							handleTap(selectedSlot);
							pointAt(selectedSlot);
							player.step++;
							player.step %= 2;
							playerSprite.startAnimation(pickFrame(selectedSlot, true), player.step);
							player.tick++;
							if (player.tick >= 3 || energy <= 0) {
								player.tick = 0;
								playerSprite.startAnimation(pickFrame(selectedSlot, false));
								playerSprite.update();
								selectedSlot = -1;
							}
							if (MainCanvas.getSetting(3) == 0 || difficulty == -1) {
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
					} else if (player.variant == 1 && selectedSlot >= 0) {
						handleTap(selectedSlot);
						pointAt(selectedSlot);
						if (--ammo <= 0) {
							ammo = 0;
							player.tick = 0;
							player.variant = 0;
						}
						playerSprite.setAnimation(pickFrame(selectedSlot, false));
						playerSprite.update();
						selectedSlot = -1;
						return;
					}
					if (MainCanvas.getSetting(3) != 0 && difficulty != -1 || code <= 1 || code > 10) {
						if (MainCanvas.getSetting(3) != 0 && difficulty != -1 && (keyMask >> 1 & 1) != 0) {
							selectedSlot = 3 * ((cursorPos[1] - 1 - boardY) / 60) + (cursorPos[0] - 1 - boardX) / 60;
							player.step = 0;
							player.tick = 0;
						}
						break;
					}
					selectedSlot = code - 2;
					player.step = 0;
					player.tick = 0;
					break;
				}
				player.state = 4;
				playerSprite.startAnimation(player.variant == 1 ? 8 : 0);
				playerSprite.update();
				pointAt(-1);
				if (Assets.messageLines == null && difficulty > -1 && checkbox == 0 && MathUtil.random(0, 100) < 40) {
					int text = MathUtil.random(91, 102);
					spawnEffect(11, offset + 44, index + 220, 0, 0, 4, text, 20, -1);
				}
				return;
			}
			break;
		case 4:
			if (pressed != 10 && (MainCanvas.getSetting(3) == 0 || key != 15)) {
				if (MainCanvas.getSetting(3) != 0 && difficulty != -1 || code <= 1 || code > 10) {
					if (MainCanvas.getSetting(3) != 0 && difficulty != -1 && (keyMask >> 1 & 1) != 0) {
						selectedSlot = 3 * ((cursorPos[1] - 1 - boardY) / 60) + (cursorPos[0] - 1 - boardX) / 60;
						player.state = 3;
						player.tick = 0;
						pointAt(selectedSlot);
					}
				} else {
					selectedSlot = code - 2;
					player.state = 3;
					player.tick = 0;
					pointAt(selectedSlot);
				}
				if (energy < 30 && player.variant == 0 && boostTicks == 0
						&& (charge += 100 / ((Assets.difficultyLevel == 1 ? 700 : 1000) / 71)) >= 100) {
					playerSprite.setAnimation(7);
					energy = 30;
					charge = 0;
					SoundPlayer.play(5);
				}
				if (player.hp < player.maxHp && boss.hp > 0 && frameCount % 4 == 0) {
					if (markers != null) {
						for (int i = markers.length - 1; i >= 0; i--) {
							if (markers[i][0] != -1) {
								markers[i][0] = -1;
								break;
							}
						}
					}
					player.hp++;
					break;
				}
				if (player.hp == player.maxHp) {
					resetMarkers();
				}
				break;
			}
			player.state = 3;
			playerSprite.startAnimation(3);
			playerSprite.update();
			pointAt(1);
			return;
		default:
			break;
		}
		playerSprite.update();
	}

	private void addActor(Actor actor) {
		actor.sprite = actor.createSprite();
		actor.sprite.x = 0;
		actor.sprite.y = 0;
		actor.posX = actor.x << 16;
		actor.posY = actor.y << 16;
		actors[actorCount] = actor;
		actorCount++;
	}

	private int findActorSlot(int id) {
		for (int i = 0; i < actors.length; i++) {
			if (actors[i] != null && actors[i].index == id) {
				return i;
			}
		}
		return -1;
	}

	private int findActorIn(int x1, int y1, int x2, int y2, int target) {
		for (int i = actorCount - 1; i >= 0; i--) {
			Actor actor;
			if ((actor = actors[i]).state != 1 && actor.state != -1 && actor.kind == 3 && (actor.target == target || target == -1)
					&& actor.count <= 0
					&& AnimSprite.intersects(actor.sprite, toScreenX(actor.posX), toScreenY(actor.posY), x1, y1, x2 - x1, y2 - y1)) {
				return i;
			}
		}
		return -1;
	}

	private int toScreenY(int posY) {
		return (posY >> 16) - drawY;
	}

	private int toScreenX(int posX) {
		return (posX >> 16) - drawX;
	}

	public static int scaleByDifficulty(int value) {
		int percent = 100;
		if (Assets.difficultyLevel == 2) {
			percent = 120;
		} else if (Assets.difficultyLevel == 3) {
			percent = 140;
		}
		if (Assets.difficultyLevel == 4) {
			percent = 200;
		}
		return value * percent / 100;
	}

	private void sortActors(Actor[] list) {
		int length = list.length;
		int bossY = 0;
		if (boss != null) {
			bossY = boss.posY;
			boss.posY = index + 220 << 16;
		}
		int nextBossY = 0;
		if (nextBoss != null) {
			nextBossY = nextBoss.posY;
			nextBoss.posY = index + 220 << 16;
		}
		boolean swapped;
		do {
			swapped = false;
			length--;
			for (int i = 0; i < length; i++) {
				if (list[i].posY > list[i + 1].posY) {
					Actor temp = list[i];
					list[i] = list[i + 1];
					list[i + 1] = temp;
					swapped = true;
				}
			}
		} while (swapped);
		if (boss != null) {
			boss.posY = bossY;
		}
		if (nextBoss != null) {
			nextBoss.posY = nextBossY;
		}
	}

	public final void triggerScript(int script) {
		if (script >= 0 && titleSprite != null && titleSprite.scripts != null) {
			if (!isScriptActive(titleSprite.scripts[script])) {
				titleSprite.scripts[script][0] = 4;
				titleSprite.scripts[script][2] = 0;
				titleSprite.scripts[script][1] = 0;
			}
			waveTimer = 0;
			activeScripts++;
		}
	}

	private static boolean isScriptActive(short[] script) {
		if (script != null && script[0] > 0) {
			return true;
		}
		return false;
	}

	private void releaseActors() {
		actorCount = 0;
		if (titleSprite != null) {
			Actor[] defs = titleSprite.actorDefs;
			for (int i = 0; i < defs.length; i++) {
				Actor actor;
				if ((actor = defs[i]).sprite != null && AnimSprite.cache[actor.sprite.id] != null) {
					AnimSprite.releaseSprite(actor.sprite.id);
				}
			}
		}
		AnimSprite.clearCache();
	}

	protected final void drawWorld() {
		CanvasData g = GraphicsHost.getPainter();
		int width = MainCanvas.width;
		int height = MainCanvas.height;
		g.setClip(0, 0, width, height);
		if (slideOffset == 0 && mode != 6) {
			g.setColor(0);
			g.setClip(0, 0, width, height);
			g.fillRect(0, 0, width, height);
			int lineHeight = TextRenderer.fontHeight(3);
			if (Assets.messageLines != null && mode != 11 && mode != 9) {
				int y = Math.max(lineHeight, height / 2 - Assets.messageLines.length * lineHeight);
				for (int i = 0; i < Assets.messageLines.length; i++) {
					TextRenderer.drawText(3, Assets.messageLines[i], MainCanvas.width / 2, y, 17);
					y += lineHeight;
				}
			}
			g.setClip(0, 0, width, height);
			Assets.drawLabel(width / 2, Math.min(index + 220, height) - 17, 33);
		} else if (dialogIndex == -1 || mode == 6) {
			if (slideOffset < 0) {
				drawCurtain(0, MainCanvas.height - slideRange, width, slideRange, slideRange + slideOffset);
				return;
			}
			drawCurtain(0, MainCanvas.height - slideRange, width, slideRange, slideOffset);
			return;
		}
	}

	private static void drawCurtain(int x, int y, int width, int height, int shift) {
		CanvasData g;
		(g = GraphicsHost.getPainter()).setColor(0);
		g.fillRect(0, y + shift, width, height - shift);
		g.fillRect(0, 0, width, height - shift);
	}

	protected final void drawOverlay() {
		CanvasData g;
		(g = GraphicsHost.getPainter()).setColor(0x1a0201);
		g.setClip(0, 0, MainCanvas.width, MainCanvas.height);
		g.fillRect(0, 0, MainCanvas.width, index);
		g.fillRect(0, MainCanvas.height - index, MainCanvas.width, index);
		g.fillRect(0, 0, offset, MainCanvas.height);
		g.fillRect(offset + 176, 0, offset, MainCanvas.height);
		if (MainCanvas.width > 176 || MainCanvas.height > 220) {
			g.setColor(0x1a0201);
			g.setClip(0, 0, MainCanvas.width, MainCanvas.height);
			g.fillRect(0, 0, MainCanvas.width, index);
			g.fillRect(0, MainCanvas.height - index, MainCanvas.width, index);
			g.fillRect(0, 0, offset, MainCanvas.height);
			g.fillRect(offset + 176, 0, offset, MainCanvas.height);
			if (MainCanvas.width > 176) {
				g.setColor(0xffffff);
				g.drawRect(offset - 2, index - 2, 179, 223);
				g.drawRect(offset - 1, index - 1, 177, 221);
			}
		}
	}

	protected final void draw() {
		CanvasData g = GraphicsHost.getPainter();
		int width = MainCanvas.width;
		int height = MainCanvas.height;
		if (mode != 9) {
			g.setColor(0x1a0201);
			g.setClip(0, 0, width, height);
			g.fillRect(0, 0, width, height);
		}
		switch (mode) {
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
			if (this.pathGraph != null) {
				this.pathGraph.draw(scrollX, scrollY);
			}
			if (this.titleSprite != null) {
				this.titleSprite.setPosition(this.drawX, this.drawY);
				Actor[] list = this.titleSprite.actorDefs;
				int count = this.titleSprite.actorDefs.length;
				GraphicsHost.getPainter().setClip(0, 0, MainCanvas.width, MainCanvas.height);
				int cameraX = this.drawX;
				int cameraY = this.drawY;
				for (int i = 0; i < count; i++) {
					Actor actor;
					if ((actor = list[i]) != player && actor.kind != 3 && actor != bossFx) {
						byte state = actor.state;
						AnimSprite sprite = actor.sprite;
						int x = (actor.posX >> 16) - cameraX;
						int y = (actor.posY >> 16) - cameraY;
						if (actor == boss) {
							if (fireSprite != null) {
								fireSprite.draw(0, 0);
							}
							x += boss.offsetX;
							y += boss.offsetY;
						}
						if (sprite != null && isOnScreen(sprite, x, y)) {
							if (state != -1) {
								sprite.draw(x, y);
							}
							if (actor.kind == 2 && actor.hp > 0) {
								int barWidth = sprite.metric((byte) 2, 0) - sprite.metric((byte) 0, 0);
								int barHeight = Math.max(sprite.metric((byte) 1, 0) - sprite.metric((byte) 3, 0), 3);
								if (actor.period > 1 && actor.count > 0 && actor.period - actor.count > 1) {
									int fill;
									if ((fill = barWidth - actor.count * barWidth / actor.period) < 1) {
										fill = 1;
									}
									Assets.drawGauge(x + sprite.x + sprite.metric((byte) 0, 0) + barWidth / 2,
											y + sprite.y - barHeight + sprite.metric((byte) 1, 0) - (actor.maxHp >= 15 ? 2 : 0),
											Assets.attackFill, Assets.attackBack, barWidth, fill, 2, false);
								}
								if (actor.maxHp > 1) {
									int fill;
									if ((fill = actor.hp * barWidth / actor.maxHp) < 2) {
										fill = 2;
									}
									Assets.drawGauge(x + sprite.x + sprite.metric((byte) 0, 0) + barWidth / 2,
											y + sprite.y + sprite.metric((byte) 1, 0),
											actor.maxHp >= 15 ? Assets.bossHpFill : Assets.hpFill, Assets.hpBack, barWidth, fill, 1, true);
								}
							}
						}
					}
				}
				for (int i = 0; i < count; i++) {
					Actor actor;
					if ((actor = list[i]).kind == 3 || actor == bossFx) {
						byte state = actor.state;
						AnimSprite sprite = actor.sprite;
						int x = (actor.posX >> 16) - cameraX;
						int y = (actor.posY >> 16) - cameraY;
						if (sprite != null && isOnScreen(sprite, x, y) && state != -1) {
							sprite.draw(x, y);
						}
					}
				}
			}
			g.setClip(offset, index, 176, 220);
			drawEffects(3);
			if (MainCanvas.getSetting(4) == 0 && player != null && player.state != 1 && player.state != 5) {
				g.setClip(0, 0, MainCanvas.width, MainCanvas.height);
				g.setColor(0xc0c0c0);
				g.drawLine(boardX + 60, boardY, boardX + 60, boardY + 180);
				g.drawLine(boardX + 120, boardY, boardX + 120, boardY + 180);
				g.drawLine(boardX, boardY + 60, boardX + 180, boardY + 60);
				g.drawLine(boardX, boardY + 120, boardX + 180, boardY + 120);
			}
			g.setClip(0, 0, MainCanvas.width, MainCanvas.height);
			if (playerSprite != null) {
				AnimSprite sprite;
				int x;
				int y;
				if (levelFlags[room][stage] == 0 && (player.state == 4 || player.state == 2)) {
					sprite = playerSprite;
					x = 0;
					y = playerSprite.height() / 3;
				} else {
					sprite = playerSprite;
					x = 0;
					y = player.state == 4 ? playerSprite.height() / 4 : 0;
				}
				sprite.draw(x, y);
			}
			if (Assets.markerSprite != null) {
				for (int i = 0; i < markers.length; i++) {
					if (markers[i][0] != -1) {
						Assets.markerSprite.startAnimation(markers[i][2], 0);
						Assets.markerSprite.draw(markers[i][0], markers[i][1]);
					}
				}
			}
			if (MainCanvas.getSetting(3) != 0 && difficulty != -1 && player.state != 1 && player.state != 5) {
				int x = cursorPos[0];
				int y = cursorPos[1];
				if (MainCanvas.images[16] != null) {
					g.setClip(0, 0, MainCanvas.width, MainCanvas.height);
					g.drawImage(MainCanvas.images[16], cursorPos[0] - MainCanvas.images[16].image.getWidth() / 2,
							cursorPos[1] - MainCanvas.images[16].image.getHeight() / 2, 20);
					return;
				}
				g.setColor(0xffffff);
				g.setClip(0, 0, MainCanvas.width, MainCanvas.height);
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

	protected final void drawHud() {
		CanvasData g = GraphicsHost.getPainter();
		int width = MainCanvas.width;
		int height = MainCanvas.height;
		g.setClip(0, 0, width, height);
		switch (mode) {
		case 1:
			if (slideOffset != 0) {
				drawWorld();
			}
			drawPanels();
			if (player != null) {
				if (player.state == 1) {
					g.setClip(0, 0, width, height);
					TextRenderer.drawText(6, Assets.strings[90], width / 2, Math.min(index + 220, height) - 17 - MainCanvas.imageHeight(8), 33);
					Assets.drawLabel(width / 2, Math.min(index + 220, height) - 17, 33);
					break;
				}
				if (player.state != 5) {
					int digitWidth = MainCanvas.images[7].image.getWidth() / 10;
					int digitHeight = MainCanvas.images[7].image.getHeight();
					int ammoHeight = MainCanvas.images[11].image.getHeight();
					int ammoWidth = MainCanvas.images[11].image.getWidth();
					int scoreHeight = MainCanvas.images[12].image.getHeight();
					int scoreWidth = MainCanvas.images[12].image.getWidth();
					int iconHeight = MainCanvas.images[14].image.getHeight();
					int iconWidth = MainCanvas.images[14].image.getWidth() / 3;
					if (checkbox != 0) {
						int iconX = Math.max(0, offset) + 14;
						int iconY = Math.max(0, index) + 7;
						if ((checkbox & 1) == 1) {
							MathUtil.drawFrame(MainCanvas.images[14], iconX, iconY, 3, 1, 2, 0);
							Assets.drawGauge(iconX + iconWidth + 44 + 5, iconY + 10, Assets.hpFill, Assets.hpBack, 88, shieldTicks * 88 / 10, 0, false);
							iconY += iconHeight;
						}
						if ((checkbox >> 2 & 1) == 1) {
							MathUtil.drawFrame(MainCanvas.images[14], iconX, iconY, 3, 1, 1, 0);
							Assets.drawGauge(iconX + iconWidth + 44 + 5, iconY + 10, Assets.hpFill, Assets.hpBack, 88, slowTicks * 88 / 140, 0, false);
							iconY += iconHeight;
							if (pulseSprite != null) {
								pulseSprite.draw(offset + 88, Math.min(index + 220, height) - scoreHeight);
							}
						}
						if ((checkbox >> 3 & 1) == 1) {
							MathUtil.drawFrame(MainCanvas.images[14], iconX, iconY, 3, 1, 0, 0);
							Assets.drawGauge(iconX + iconWidth + 44 + 5, iconY + 10, Assets.hpFill, Assets.hpBack, 88, boostTicks * 88 / 140, 0, false);
						}
					}
					int x = Math.min(offset + 176, width) - ammoWidth - digitWidth * 3;
					int y = Math.min(index + 220, height) - ammoHeight - 2;
					if (MainCanvas.height > index + 220 + ammoHeight + scoreHeight) {
						y = index + 220 + scoreHeight - 2;
					}
					if (difficulty != -1) {
						int shift = 0 - digitWidth / 2;
						g.drawImage(MainCanvas.images[12], x - scoreWidth - digitWidth * 11 + shift, y, 20);
						MathUtil.drawNumber(MainCanvas.images[7], statValues[0], 7, x - 2 * digitWidth + shift, y + ammoHeight / 2 - digitHeight / 2, 1, true);
						if (scale > 1) {
							g.setClip(0, 0, width, height);
							TextRenderer.drawText(6, scale + "x", x - scoreWidth - digitWidth * 15 + shift * 2,
									y + ammoHeight / 2 - TextRenderer.fontHeight(6) / 2, 0);
						}
					}
					if (player.variant == 0 && MainCanvas.images[11] != null) {
						if (energy <= 0 && player.state == 3 && dialogIndex == -1) {
							int lineHeight = TextRenderer.fontHeight(4);
							int textY = 110 - (stage == 0 && room == 0 ? lineHeight : 0);
							drawPanel(offset, textY - lineHeight, 176, lineHeight * 3 + (stage == 0 && room == 0 ? lineHeight : 0), 9, false);
							if ((frameCount & 3) < 2) {
								g.drawImage(MainCanvas.images[11], x, y, 20);
								TextRenderer.drawText(4, Assets.strings[22], MainCanvas.width / 2, textY, 17);
							}
							if (stage == 0 && room == 0) {
								TextRenderer.drawText(4, Assets.strings[23] + " '" + Assets.strings[104] + "' " + Assets.strings[24],
										MainCanvas.width / 2, textY + lineHeight, 17);
							}
						} else {
							g.setClip(0, 0, width, height);
							g.drawImage(MainCanvas.images[11], x, y, 20);
						}
						if (charge > 0) {
							Assets.drawGauge(x + ammoWidth / 2, y, Assets.chargeFill, Assets.chargeBack, ammoWidth, charge * ammoWidth / 100, 0, false);
						}
						MathUtil.drawNumber(MainCanvas.images[7], energy, 2, x + ammoWidth + digitWidth * 2 + 2, y + ammoHeight / 2 - digitHeight / 2, 1, true);
					} else if (player.variant == 1 && ammo > 0 && MainCanvas.images[13] != null) {
						int whipHeight = MainCanvas.images[13].image.getHeight();
						int whipStep = MainCanvas.images[13].image.getWidth() + 2;
						int whipY = Math.min(index + 220, height) - (ammoHeight - whipHeight / 2) - 2;
						if (MainCanvas.height > index + 220 + ammoHeight + scoreHeight) {
							whipY = index + 220 + scoreHeight - 2;
						}
						for (int i = 0; i < ammo; i++) {
							g.drawImage(MainCanvas.images[13], x + i * whipStep, whipY, 20);
						}
					}
					if (MainCanvas.images[10] != null) {
						int barWidth = MainCanvas.images[10].image.getWidth();
						int barHeight = MainCanvas.images[10].image.getHeight();
						if (MainCanvas.width > 176 + barWidth * 2 + 10) {
							g.setClip(0, 0, width, height);
							if (player.variant == 0) {
								for (int i = 0; i < energy; i++) {
									g.drawImage(MainCanvas.images[10],
											offset + 176 + Math.min(barWidth / 2, (MainCanvas.width - 176) / 4 - barWidth / 2)
													- ((i & 1) == 0 ? 0 : 2),
											Math.min(MainCanvas.height - barHeight, index + 220) - barHeight - i * barHeight, 20);
								}
							} else if (MainCanvas.images[18] != null) {
								int whipWidth = MainCanvas.images[18].image.getWidth();
								int whipHeight = MainCanvas.images[18].image.getHeight();
								for (int i = 0; i < ammo; i++) {
									g.drawImage(MainCanvas.images[18],
											offset + 176 + Math.min(whipWidth / 2, (MainCanvas.width - 176) / 4 - whipWidth / 2),
											Math.min(MainCanvas.height, index + 220) - whipHeight - i * whipHeight, 20);
								}
							}
							TextRenderer.drawText(3, MainCanvas.labels[48], offset + 176 + Math.min(barWidth / 2, (MainCanvas.width - 176) / 4) + barWidth / 2,
									Math.min(MainCanvas.height, index + 220) - barHeight - barHeight * 30 - TextRenderer.fontHeight(3), 17);
							int meterX = offset - barWidth - Math.min(barWidth / 2, (MainCanvas.width - 176) / 4 - barWidth / 2);
							int meterY = Math.min(MainCanvas.height, index + 220) - barHeight - barHeight * 30;
							g.setColor(0xffffff);
							g.drawRect(meterX, meterY, barWidth, barHeight * 30);
							g.drawRect(meterX - 1, meterY - 1, barWidth + 2, barHeight * 30 + 2);
							g.setColor(0xffffff);
							int meterHeight = barHeight * 30 - barWidth / 2;
							int fill = player.hp * meterHeight / player.maxHp;
							if (player.hp < player.maxHp / 2) {
								g.setColor(0xffc800);
							}
							if (player.hp <= 3) {
								g.setColor(0xff0000);
							}
							g.fillRect(meterX + barWidth / 4, meterY + barWidth / 4 + (barHeight * 30 - barWidth / 2 - fill),
									barWidth / 2 + 2, fill);
							TextRenderer.drawText(3, MainCanvas.labels[23], meterX + barWidth / 2, meterY - TextRenderer.fontHeight(3), 17);
						}
					}
				}
				g.setClip(offset, index, 176, 220);
				drawEffects(4);
				drawOverlayBar();
			}
			break;
		case 2:
		case 8:
		case 9:
		case 11:
			drawWorld();
			if ((mode == 9 || mode == 11) && slideOffset == 0) {
				drawMessages(g, height / 6);
			}
			drawOverlay();
			break;
		case 3:
			drawMessages(g, height / 6);
			drawPanels();
			break;
		case 4: {
			drawOverlayBar();
			drawPanels();
			int y = height / 3;
			int lineHeight = TextRenderer.fontHeight(1);
			drawPanel(offset, y - lineHeight, 176, lineHeight * 5, 9, false);
			TextRenderer.drawText(4, Assets.strings[2], width / 2, y, 17);
			y += lineHeight;
			TextRenderer.drawText(4, pendingCount * 71 / 1000 + " - " + Assets.livesLeft, width / 2, y, 17);
			y += lineHeight;
			for (int i = 0; i < Assets.resultLines.length; i++) {
				TextRenderer.drawText(4, Assets.resultLines[i], width / 2, y, 17);
				y += lineHeight;
			}
			break;
		}
		case 5:
			drawOverlayBar();
			break;
		case 6:
			drawWorld();
		default:
			drawOverlayBar();
			drawPanels();
			break;
		}
		if (Assets.showDebug) {
			g.setClip(0, 0, width, height);
			g.setColor(0x00ff00);
			g.drawString(0, "Fr:" + frameCount + " W:" + waveTimer + " Wave:" + statValues[7], 0, 0, 0);
			if (boss != null) {
				g.drawString(0, boss.hp + "/" + boss.maxHp, boss.x + boss.sprite.left() - 3, boss.y, 0);
				g.drawString(0, "Anim: " + boss.sprite.animIndex, boss.x + boss.sprite.left() - 3, boss.y + 10, 0);
			}
		}
	}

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
					aimSprite.x = targetX;
					aimSprite.y = targetY;
					aimSprite.visible = true;
					aimSprite.setAnimation(1);
				}
				break;
			case 6:
				effects[slot][4] = (targetX - x) / duration;
				effects[slot][5] = (targetY - y) / duration;
				for (int i = 0; i < effects.length; i++) {
					if ((effects[i][0] == 6 || effects[i][0] == 5) && i != slot) {
						MathUtil.fill(effects[i], 0);
					}
				}
				messageLines = TextLayout.wrap(Assets.strings[value], 148, variant);
				break;
			case 7:
				effects[slot][4] = (targetX - x) / duration;
				effects[slot][5] = (targetY - y) / duration;
				break;
			case 8:
				if (effects[slot][10] == -1) {
					targetX = MathUtil.random(offset + 44, offset + 176);
					targetY = MathUtil.random(index + 110, index + 220);
					effects[slot][6] = targetX;
					effects[slot][7] = targetY;
				}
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
						burstSprites[effects[slot][9]].x = 0;
						burstSprites[effects[slot][9]].y = 0;
						burstSprites[effects[slot][9]].startAnimation(0);
					}
					break;
				}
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
					smokeSprites[effects[slot][9]].x = 0;
					smokeSprites[effects[slot][9]].y = 0;
					smokeSprites[effects[slot][9]].startAnimation(0);
				}
				break;
			case 11:
				Assets.messageLines = TextLayout.wrap(Assets.strings[value], 148, 2);
				break;
			default:
				break;
			}
			return true;
		}
		return false;
	}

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

	private static void drawEffects(int layers) {
		CanvasData g = GraphicsHost.getPainter();
		if (effects == null) {
			return;
		}
		for (int i = 0; i < effects.length; i++) {
			if ((effects[i][3] & layers) != 0) {
				switch (effects[i][0]) {
				case 1:
					if (effects[i][9] != 0) {
						TextRenderer.drawText(effects[i][10], "" + effects[i][9], effects[i][1], effects[i][2], 17);
					}
					break;
				case 3:
					if (MainCanvas.images[15] != null && effects[i][8] >= 0) {
						int frame = 3 - effects[i][8] - 1;
						MathUtil.drawFrame(MainCanvas.images[15], effects[i][6] - MainCanvas.imageWidth(15) / 3 / 2,
								effects[i][7] - MainCanvas.imageHeight(15) / 2, 3, 1, frame, 0);
					}
					break;
				case 4:
					if (effects[i][9] != 0) {
						TextRenderer.drawText(effects[i][10], Assets.strings[effects[i][9]], effects[i][1], effects[i][2], 17);
					}
					break;
				case 5:
					if (effects[i][9] != 0 && effects[i][9] > 0) {
						String sign = effects[i][0] == 5 ? "+" : "";
						String text = sign + " " + effects[i][9];
						TextRenderer.drawText(effects[i][10], text, effects[i][1], effects[i][2], 17);
					}
					break;
				case 6:
					if (effects[i][8] > 0 && messageLines != null) {
						for (int j = 0; j < messageLines.length; j++) {
							TextRenderer.drawText(effects[i][10], messageLines[j], effects[i][1],
									effects[i][2] + j * TextRenderer.fontHeight(effects[i][10]), 17);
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
							int spread = 4 - effects[i][8];
							g.setClip(effects[i][1] + spread * 60 / 2, index, effects[i][1] + spread * 60 + 30, 220);
							for (int j = 0; j < 4; j++) {
								g.drawLine(effects[i][1] + j * spread, effects[i][2] + j * spread, effects[i][6] + j * spread,
										effects[i][7] + j * (spread + 3));
							}
							g.setClip(offset, index, 176, 220);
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
								if ((size = ((35 - effects[i][8]) * 6 / 35) << 2) < 4) {
									size = 4;
								} else if (size > 16) {
									size = 16;
								}
								g.fillRect(effects[i][1], effects[i][2], size, size);
								break;
							}
							burstSprites[effects[i][9]].draw(effects[i][1], effects[i][2]);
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
							smokeSprites[effects[i][9]].draw(effects[i][1], effects[i][2]);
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
							int length = MathUtil.random(1, 3);
							g.drawLine(effects[i][1] - effects[i][4], effects[i][2] - effects[i][5],
									effects[i][1] - effects[i][4] - length, effects[i][2] - effects[i][5] - length);
							g.drawLine(effects[i][1] + effects[i][4], effects[i][2], effects[i][1] + effects[i][4] + length,
									effects[i][2]);
							g.drawLine(effects[i][1], effects[i][2] + effects[i][5], effects[i][1],
									effects[i][2] + effects[i][5] + length);
							break;
						}
						default: {
							int length = MathUtil.random(0, 3);
							g.drawLine(effects[i][1] + effects[i][4], effects[i][2] + effects[i][5],
									effects[i][1] + effects[i][4] + length, effects[i][2] + effects[i][5] + length);
							int length1 = MathUtil.random(0, 3);
							g.drawLine(effects[i][1] - effects[i][4], effects[i][2] - effects[i][5],
									effects[i][1] - effects[i][4] - length1, effects[i][2] - effects[i][5] - length1);
							int length2 = MathUtil.random(0, 3);
							g.drawLine(effects[i][1] - effects[i][4], effects[i][2] + effects[i][5],
									effects[i][1] - effects[i][4] - length2, effects[i][2] + effects[i][5] + length2);
							int length3 = MathUtil.random(0, 3);
							g.drawLine(effects[i][1] + effects[i][4], effects[i][2] - effects[i][5],
									effects[i][1] + effects[i][4] + length3, effects[i][2] - effects[i][5] - length3);
							break;
						}
						}
					}
					break;
				case 11:
					if (Assets.messageLines != null) {
						int lineHeight = TextRenderer.fontHeight(2);
						int top = Math.max(0, index + 4);
						int boxHeight = Math.max(Assets.messageLines.length * lineHeight + 10, 20);
						if (MainCanvas.height > boxHeight + 220 && (top -= boxHeight) < 4) {
							top = 4;
						}
						drawPanel(offset + 4, top, 168, boxHeight, 9, true);
						int y = Math.max(0, index + (boxHeight - Assets.messageLines.length * lineHeight) / 2) + 4;
						if (MainCanvas.height > boxHeight + 220 && (y -= boxHeight) < 8) {
							y = 8;
						}
						g.setClip(0, 0, MainCanvas.width, MainCanvas.height);
						for (int j = 0; j < Assets.messageLines.length; j++) {
							TextRenderer.drawText(2, Assets.messageLines[j], offset + 88, y, 17);
							y += lineHeight;
						}
					}
					break;
				case 12:
					if (sparkSprite != null) {
						int frame;
						if ((frame = sparkSprite.frameCount(effects[i][10]) - 1 - effects[i][8]) < 0) {
							frame = 0;
						}
						sparkSprite.startAnimation(effects[i][10], frame);
						sparkSprite.draw(effects[i][6], effects[i][7]);
					}
					break;
				default:
					break;
				}
			}
		}
		if ((layers & 1) != 0) {
			if (aimSprite != null) {
				aimSprite.draw(0, 0);
			}
			if (smokeSprites != null) {
				for (int i = 0; i < smokeSprites.length; i++) {
					if (smokeSprites[i].animIndex == 1) {
						smokeSprites[i].draw(0, 0);
					}
				}
			}
			if (burstSprites != null) {
				for (int i = 0; i < burstSprites.length; i++) {
					if (burstSprites[i].animIndex == 1) {
						burstSprites[i].draw(0, 0);
					}
				}
			}
		}
	}

	private void handleTap(int slot) {
		int x = boardX + slot % 3 * 60 + 30;
		int y = boardY + slot / 3 * 60 + 30;
		if (player.variant == 1) {
			spawnEffect(2, 130, 240, x, y, 2, 0xffffff, 2, 0);
			retargetAt(x, y, true);
			if (difficulty > -1 && ammo == 2 && checkbox == 0) {
				spawnEffect(11, 44, 220, 0, 0, 2, 103, 20, -1);
			}
			SoundPlayer.play(9);
			return;
		}
		if (energy <= 0) {
			return;
		}
		if ((checkbox >> 3 & 1) == 0) {
			energy--;
		}
		statValues[3]++;
		int hit;
		if ((hit = findEffectIn(9, x - 30, y - 30, x + 30, y + 30)) != -1) {
			x = effects[hit][1];
			y = effects[hit][2];
			if (effects[hit][10] == 4) {
				if (burstSprites != null && burstSprites[effects[hit][9]] != null) {
					burstSprites[effects[hit][9]].x = x;
					burstSprites[effects[hit][9]].y = y;
					burstSprites[effects[hit][9]].startAnimation(1);
				}
			} else if (smokeSprites != null && smokeSprites[effects[hit][9]] != null) {
				smokeSprites[effects[hit][9]].x = x;
				smokeSprites[effects[hit][9]].y = y;
				smokeSprites[effects[hit][9]].startAnimation(1);
			}
			MathUtil.fill(effects[hit], 0);
			retargetAt(x, y, effects[hit][10] == 4);
			cursorPos[2] = 0;
			cursorPos[3] = hit;
			cursorPos[0] = x;
			cursorPos[1] = y;
		} else if ((hit = findActorIn(x - 30, y - 30, x + 30, y + 30, 6)) != -1) {
			x = toScreenX(actors[hit].posX);
			y = toScreenY(actors[hit].posY);
			actors[hit].state = 1;
			retargetAt(x, y, false);
			cursorPos[2] = 1;
			cursorPos[3] = hit;
			cursorPos[0] = toScreenX(actors[cursorPos[3]].posX) + actors[cursorPos[3]].sprite.x;
			cursorPos[1] = toScreenY(actors[cursorPos[3]].posY) + actors[cursorPos[3]].sprite.y - actors[cursorPos[3]].sprite.height();
		} else if ((hit = findActorIn(x - 30, y - 30, x + 30, y + 30, -1)) != -1) {
			x = toScreenX(actors[hit].posX);
			y = toScreenY(actors[hit].posY);
			Actor pickup = actors[hit];
			pickup.state = 1;
			if (pickup.target >= 0) {
				int labelX = offset + 88;
				int labelY = index + 110;
				keyMask = 0;
				selectedSlot = -1;
				player.tick = 0;
				playerSprite.startAnimation(pickFrame(selectedSlot, false));
				playerSprite.update();
				int bonus = 0;
				switch (pickup.target) {
				case 0:
					bonus = scaleByDifficulty(50 * scale);
					player.hp = player.maxHp;
					shieldTicks = 10;
					checkbox |= 1 << pickup.target;
					spawnEffect(6, labelX, labelY, labelX, labelY - 72, 4, 27, 36, 6);
					break;
				case 1:
					bonus = scaleByDifficulty(50 * scale);
					player.variant = 1;
					ammo = 3;
					spawnEffect(6, labelX, labelY, labelX, labelY - 72, 4, 28, 36, 6);
					break;
				case 2:
					bonus = scaleByDifficulty(50 * scale);
					slowTicks = 140;
					checkbox |= 1 << pickup.target;
					spawnEffect(6, labelX, labelY, labelX, labelY - 72, 4, 29, 36, 6);
					if (pulseSprite != null) {
						pulseSprite.visible = true;
						pulseSprite.setAnimation(0);
					}
					break;
				case 3:
					bonus = scaleByDifficulty(50 * scale);
					energy = 30;
					charge = 0;
					boostTicks = 140;
					checkbox |= 1 << pickup.target;
					spawnEffect(6, labelX, labelY, labelX, labelY - 72, 4, 30, 36, 6);
					break;
				case 4:
					bonus = scaleByDifficulty(500 * scale);
					levelScores[3]++;
					statValues[9]++;
					if (messageLines == null) {
						spawnEffect(5, labelX, labelY, labelX, labelY - 72, 4, bonus, 36, 6);
					}
					break;
				case 5:
					player.hp = player.maxHp;
					resetMarkers();
					spawnEffect(6, labelX, labelY, labelX, labelY - 72, 4, 32, 36, 6);
					break;
				default:
					break;
				}
				if (difficulty != -1) {
					statValues[0] += bonus;
				}
				SoundPlayer.play(10);
			}
			cursorPos[2] = 1;
			cursorPos[3] = hit;
			cursorPos[0] = toScreenX(actors[cursorPos[3]].posX) + actors[cursorPos[3]].sprite.x;
			cursorPos[1] = toScreenY(actors[cursorPos[3]].posY) + actors[cursorPos[3]].sprite.y - actors[cursorPos[3]].sprite.height();
		} else {
			int weakest = -1;
			for (int i = actorCount - 1; i >= 0; i--) {
				Actor actor;
				if ((actor = actors[i]).state != 1 && actor.sprite.visible && actor.state != -1 && actor.kind == 2
						&& AnimSprite.intersects(actor.sprite, toScreenX(actor.posX), toScreenY(actor.posY), x - 30, y - 30, 60, 60)
						&& (weakest == -1 || actor.hp < actors[weakest].hp)) {
					weakest = i;
				}
			}
			hit = weakest;
			if (weakest == -1) {
				int found = -1;
				for (int i = actorCount - 1; i >= 0; i--) {
					Actor actor;
					if ((actor = actors[i]).state != 1 && actor.sprite.visible && actor.state != -1 && actor.kind == 4
							&& AnimSprite.intersects(actor.sprite, toScreenX(actor.posX), toScreenY(actor.posY), x - 30, y - 30, 60, 60)) {
						found = i;
						break;
					}
				}
				hit = found;
				if (found != -1) {
					x = toScreenX(actors[hit].posX);
					y = toScreenY(actors[hit].posY);
					actors[hit].hp--;
					if (actors[hit].hp == 0) {
						statValues[2]++;
						actors[hit].step = (byte) (actors[hit].sprite.animCount() - 1);
					} else {
						actors[hit].step = (byte) (actors[hit].sprite.animCount()
								- actors[hit].hp * actors[hit].sprite.animCount() / actors[hit].maxHp);
						if (actors[hit].step >= actors[hit].sprite.animCount()) {
							actors[hit].step = (byte) (actors[hit].sprite.animCount() - 1);
						}
						if (actors[hit].step < 0) {
							actors[hit].step = 0;
						}
					}
					actors[hit].sprite.setAnimation(actors[hit].step);
					cursorPos[0] = x + actors[hit].sprite.x;
					cursorPos[1] = y + actors[hit].sprite.y - actors[hit].sprite.height();
					hit = -1;
				} else {
					x = x - 30 + MathUtil.random(10, 60);
					y = y - 30 + MathUtil.random(7, 60);
				}
			} else {
				int damage = 1;
				if (player.variant == 1) {
					damage = 30;
				}
				if (MainCanvas.getSetting(3) != 0) {
					damage <<= 1;
				}
				actors[hit].damage(damage);
				if (actors[hit].hp > 0) {
					spawnEffect(3, 130, 240,
							actors[hit].sprite.x + toScreenX(actors[hit].posX)
									+ MathUtil.random(actors[hit].sprite.left(), actors[hit].sprite.right()),
							actors[hit].sprite.y + toScreenY(actors[hit].posY)
									+ MathUtil.random(actors[hit].sprite.top(), actors[hit].sprite.bottom()), 1, 0xffffff, 3, 0);
				}
				cursorPos[2] = 1;
				cursorPos[3] = hit;
				cursorPos[0] = toScreenX(actors[cursorPos[3]].posX) + actors[cursorPos[3]].sprite.x;
				cursorPos[1] = toScreenY(actors[cursorPos[3]].posY) + actors[cursorPos[3]].sprite.y - actors[cursorPos[3]].sprite.height();
			}
		}
		spawnEffect(7, 130, 240, x + MathUtil.random(-10, 10), y + MathUtil.random(-7, 7), 1, 0xffffff, 3, hit == -1 ? 1 : 0);
		if (hit != -1) {
			statValues[4] += 150;
		}
		SoundPlayer.play(8);
	}

	private void retargetAt(int x, int y, boolean bomb) {
		int effect = findEffectIn(9, x - 30, y - 30, x + 30, y + 30);
		while (effect != -1) {
			MathUtil.fill(effects[effect], 0);
			effect = findEffectIn(9, x - 30, y - 30, x + 30, y + 30);
			retargetAt(x, y, false);
		}
		int pickup;
		while ((pickup = findActorIn(x - 30, y - 30, x + 30, y + 30, 6)) != -1) {
			actors[pickup].state = -1;
			retargetAt(x, y, false);
		}
		int damage = bomb ? 30 : -1;
		int left = x - 30;
		int top = y - 30;
		for (int i = actorCount - 1; i >= 0; i--) {
			Actor actor;
			if ((actor = actors[i]).state != 1 && actor.sprite.visible && actor.state != -1 && actor.kind == 2
					&& AnimSprite.intersects(actor.sprite, toScreenX(actor.posX), toScreenY(actor.posY), left, top, 60, 60)) {
				actor.damage(damage == -1 ? (int) actor.hp : damage);
			}
		}
	}

	private void updateCursor() {
		if (MainCanvas.getSetting(3) != 0 && difficulty != -1) {
			boolean up = key == 3 || key == 17;
			boolean down = key == 9 || key == 18;
			boolean left = key == 5 || key == 19;
			boolean right = key == 7 || key == 20;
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
							Actor actor;
							if ((actor = actors[i]).state != 1 && actor.state != -1 && actor.kind == 3 && actor.target == 6 && actor.count <= 0
									&& AnimSprite.intersects(actor.sprite, toScreenX(actor.posX), toScreenY(actor.posY), minX, minY, maxX - minX, maxY - minY)) {
								found = i;
								if (i != cursorPos[3]) {
									break;
								}
							}
						}
						if (found != -1) {
							cursorPos[0] = toScreenX(actors[found].posX) + actors[found].sprite.x;
							cursorPos[1] = toScreenY(actors[found].posY) + actors[found].sprite.y - actors[found].sprite.height();
							cursorPos[2] = 1;
							cursorPos[3] = found;
							continue;
						}
						for (int i = actorCount - 1; i >= 0; i--) {
							Actor actor;
							if ((actor = actors[i]).state != 1 && actor.state != -1 && actor.kind == 3 && actor.count <= 0 && i != cursorPos[3]
									&& AnimSprite.intersects(actor.sprite, toScreenX(actor.posX), toScreenY(actor.posY), minX, minY, maxX - minX, maxY - minY)) {
								found = i;
								break;
							}
						}
						if (found != -1) {
							cursorPos[0] = toScreenX(actors[found].posX) + actors[found].sprite.x;
							cursorPos[1] = toScreenY(actors[found].posY) + actors[found].sprite.y - actors[found].sprite.height();
							cursorPos[2] = 1;
							cursorPos[3] = found;
							continue;
						}
						for (int i = actorCount - 1; i >= 0; i--) {
							Actor actor;
							if ((actor = actors[i]).state != 1 && actor.sprite.visible && actor.state != -1 && actor.kind == 2
									&& AnimSprite.intersects(actor.sprite, toScreenX(actor.posX), toScreenY(actor.posY), minX, minY, maxX - minX, maxY - minY)
									&& i != cursorPos[3]) {
								found = i;
								cursorPos[0] = toScreenX(actors[found].posX) + actors[found].sprite.x;
								cursorPos[1] = toScreenY(actors[found].posY) + actors[found].sprite.y - actors[found].sprite.height();
								cursorPos[2] = 1;
								cursorPos[3] = found;
								break;
							}
						}
						continue;
					}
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
						if (actors[cursorPos[3]].hp > 0) {
							cursorPos[0] = toScreenX(actors[cursorPos[3]].posX) + actors[cursorPos[3]].sprite.x;
							cursorPos[1] = toScreenY(actors[cursorPos[3]].posY) + actors[cursorPos[3]].sprite.y - actors[cursorPos[3]].sprite.height();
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
				int wobble = 100 * (player.maxHp - player.hp + 1) / player.maxHp * 5 / 100 + 1;
				cursorPos[0] += MathUtil.random(-wobble, wobble);
				cursorPos[1] += MathUtil.random(-wobble, wobble);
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

	private void onUpdateStart() {
		selectedSlot = -1;
		player.hp = player.maxHp;
		player.variant = 0;
		if (Assets.livesLeft > 0) {
			player.state = 4;
			playerSprite.setAnimation(player.variant == 1 ? 8 : 0);
		} else {
			player.state = 1;
			playerSprite.x += offset;
			playerSprite.y += index;
			playerSprite.setAnimation(0);
		}
		resetHud();
		if (markers == null || markers.length != player.maxHp) {
			markers = new int[player.maxHp][3];
		}
		for (int i = 0; i < markers.length; i++) {
			markers[i][0] = -1;
		}
		ammo = 0;
		checkbox = 0;
		shieldTicks = 0;
		slowTicks = 0;
		boostTicks = 0;
		if (pulseSprite != null) {
			pulseSprite.visible = false;
		}
	}

	private void swapEnemy() {
		if (this.nextBoss != null) {
			Actor previous = this.nextBoss;
			this.nextBoss = boss;
			boss = previous;
			player.state = 2;
			playerSprite.y = index + 220 - playerSprite.bottom();
			playerSprite.startAnimation(15);
			playerSprite.update();
			pointAt(-1);
			for (int i = actorCount - 1; i >= 0; i--) {
				Actor actor;
				if ((actor = actors[i]).kind == 2) {
					if (actor.sprite.flip == 0) {
						actor.sprite.flip = 1;
					} else {
						actor.sprite.flip = 0;
					}
				}
			}
		}
	}

	private static void spawnCoins(int count) {
		if (markers != null && player != null) {
			int cellHeight = 180 / player.maxHp;
			int margin = (player.maxHp - player.hp) * (180 / player.maxHp / 2);
			while (count > 0) {
				int x = playerSprite.flip == 0 ? MathUtil.random(offset + margin, offset + 176) : MathUtil.random(offset, offset + 176 - margin);
				int y = index + 20 + (player.maxHp - player.hp - count + 1) * cellHeight + MathUtil.random(-cellHeight / 2, cellHeight / 2);
				int anim = 0;
				if (Assets.markerSprite != null) {
					anim = MathUtil.random(0, Assets.markerSprite.animCount() - 1);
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
					int sparkX = playerSprite.x + playerSprite.left() + MathUtil.random(0, playerSprite.width() / 2);
					int sparkY = playerSprite.y + playerSprite.top() + MathUtil.random(0, playerSprite.height());
					int sparkAnim = MathUtil.random(0, sparkSprite.animCount() - 1);
					spawnEffect(12, sparkX, sparkY, sparkX, sparkY, 4, 0xffffff, sparkSprite.frameCount(sparkAnim) - 1, sparkAnim);
				}
			}
		}
	}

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

	private void drawMessages(CanvasData g, int y) {
		if (summaryLines == null) {
			return;
		}
		int lineHeight = TextRenderer.fontHeight(4);
		if (y < index + lineHeight) {
			y = index + lineHeight;
		}
		int textHeight = summaryLines.length * lineHeight;
		drawPanel(offset, y - lineHeight, 176, textHeight + 2 * lineHeight, 9, false);
		for (int i = 0; i < summaryLines.length; i++) {
			TextRenderer.drawText(4, summaryLines[i], MainCanvas.width / 2, y, 17);
			y += lineHeight;
		}
		if (mode == 9 || mode == 11) {
			g.setClip(0, 0, MainCanvas.width, MainCanvas.height);
			Assets.drawLabel(offset + 88, Math.min(index + 220, MainCanvas.height) - 17, 33);
		}
	}

	private static int pickFrame(int slot, boolean firing) {
		int column = slot % 3;
		int frame = 1;
		if (playerSprite.flip == 0) {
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
		if (player.variant == 1) {
			frame += 8;
		}
		return frame;
	}

	final void tapSprite(AnimSprite sprite, int code) {
		if (boss != null && boss.sprite == sprite) {
			boss.hp = 0;
			boss.sprite.setAnimation(boss.sprite.animCount() - 1);
			return;
		}
		int found = -1;
		for (int i = 0; i < actors.length; i++) {
			if (actors[i] != null && actors[i].kind == 2 && actors[i].sprite == sprite) {
				found = i;
				break;
			}
		}
		if (found >= 0) {
			if (actors[found].hp <= 0) {
				actors[found].state = 1;
				sprite.startAnimation(5);
				if (MathUtil.chance(50)) {
					SoundPlayer.play(4);
					return;
				}
			} else {
				if (code == 6) {
					sprite.flip = sprite.flip == 0 ? (byte) 1 : (byte) 0;
					sprite.startAnimation(1);
					return;
				}
				actors[found].count = 0;
				sprite.startAnimation(1);
			}
		}
	}
}
