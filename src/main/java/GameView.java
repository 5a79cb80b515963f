/*
 * Runs the in-game screen. A thread loop in run repaints a 240x320 off-screen canvas about every
 * 33 ms, and keyPressed hands each key to the first open overlay in a fixed priority, from the
 * game-over screen down to the hero. State is shared through package fields: the map (level),
 * hero, mission data, the open panels, and flags such as screenFade, missionOverlay, gameOverMode,
 * stageChange and exiting, which input or other objects set and the loop acts on. saveState packs
 * the map and hero into saved fields, frees them and creates a BattleCanvas, and startLevel
 * rebuilds them from those fields. A stage change at stage 20 starts the game-over sequence, which
 * writes a flag record and returns to the menu through exiting.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.MediaException;
import javax.microedition.rms.RecordStore;

public final class GameView extends GameCanvas implements Runnable {
	/**
	 * Owning midlet, used here to play music and, on exit, to show the menu.
	 */
	GameMidlet midlet; 

	/**
	 * The canvas's off-screen Graphics, taken once in the constructor; every draw in run goes
	 * through it, and flushGraphics pushes it to the screen.
	 */
	private Graphics graphics;

	/**
	 * Opening story scene, created only on the new-game path. While it is non-null it takes the
	 * keys that reach it, and the first loading frame drops it.
	 */
	private StoryScene story;

	/**
	 * Dialog box drawn every frame when non-null. A stage change releases and nulls it, so it is
	 * null until switchPopup creates another.
	 */
	DialogView2 popup;

	/**
	 * While set, the loop draws the loading bar instead of the story; it is cleared once the bar
	 * passes 167 px and the first map is built.
	 */
	public boolean loading;

	// ----------------------------------------------------------
	// 游戏对象
	// ----------------------------------------------------------
	Hero hero;

	/**
	 * Current map. It is null between saveState and startLevel and after the game-over sequence
	 * starts, so readers check it first.
	 */
	MapScene level;

	/**
	 * Chapter transition scene. While it is non-null, keys go only to the popup.
	 */
	private StageScene transition;

	/**
	 * Chapter counter, raised by startTransition. At a stage change its value picks the chapter
	 * action, and in startLevel it picks the map variant.
	 */
	public int stage = 0;

	// ----------------------------------------------------------
	// 子系统
	// ----------------------------------------------------------
	GameData mission;

	/**
	 * Loaded once here; if the resource cannot be read, the stack trace is printed and the field
	 * stays null.
	 */
	Image talkImage;

	/**
	 * Battle screen created by saveState and released by startLevel; while it is non-null it takes
	 * keys and is drawn each frame.
	 */
	BattleCanvas loader;

	/**
	 * Shared generator for the loading bar, the random encounters and the tab-5 progress target.
	 */
	Random random;

	// ----------------------------------------------------------
	// 菜单/对话框面板
	// ----------------------------------------------------------
	UpgradeItemPanel upgradeItemPanel;

	/**
	 * Each panel field here is non-null only while that panel is open. keyPressed tests them in
	 * the order upgrade, sell, craft, inlay, enhance, and the first open one consumes the key.
	 */
	CraftPanel craftPanel;

	SellPanel sellPanel;

	InlayPanel inlayPanel;

	EnhancePanel enhancePanel;

	/**
	 * Opened by the right soft key during free movement and closed by the same key inside it;
	 * confirmOpen mirrors whether it is open.
	 */
	ConfirmBox confirmBox;

	// ----------------------------------------------------------
	// 章节/流程标志
	// ----------------------------------------------------------
	public boolean exiting2;

	/**
	 * When set, startLevel leaves the new hero where Hero places it rather than restoring the
	 * saved sprite position. Stage 4 clears it.
	 */
	public boolean reloading;

	public boolean missionActive;

	/**
	 * When set, startLevel keeps both the map scroll and the hero position that the fresh load
	 * produced. Stages 9 and 10 clear it.
	 */
	public boolean skipIntro;

	/**
	 * Set by startLevel when the stage is 19.
	 */
	public boolean bossFight;

	public boolean actionDone;

	/**
	 * Drawn as a number on the game-over result screen (state 3).
	 */
	int musicStep = 1;
	boolean[] keysHeld = new boolean[28];
	int scrollY;

	/**
	 * Counts moving frames between encounter rolls; a roll happens only when it exceeds 20.
	 */
	private int eventTimer;

	// ----------------------------------------------------------
	// 地图持久化状态
	// ----------------------------------------------------------
	int levelId;
	/**
	 * Together with levelId, names the map to rebuild. startLevel overrides it for stages 3, 9 and
	 * 18.
	 */
	int levelVariant;

	/**
	 * Map scroll (level.posX/posY) saved by saveState and written back after loadMap unless
	 * skipIntro is set.
	 */
	int spawnX;
	int spawnY;

	/**
	 * Restored to level.variant only on the constructor's resume path; startLevel leaves variant
	 * to MapScene.
	 */
	byte savedTheme;
	/**
	 * Restored both on resume and in startLevel, before loadMap runs.
	 */
	int savedZone;

	/**
	 * Like savedTheme, restored only on the resume path.
	 */
	boolean savedFacingRight;

	/**
	 * Restored before loadMap in both rebuild paths.
	 */
	int savedCameraOffset;

	/**
	 * Hero sprite position and frame at the moment the map was saved; savedPlayerDir goes back
	 * through setFrame.
	 */
	int savedPlayerX;
	int savedPlayerY;
	int savedPlayerDir;

	// ----------------------------------------------------------
	// 标志
	// ----------------------------------------------------------
	boolean transitioning;

	/**
	 * While set, the only key that acts is select (5/-5), and only after the scene actor's text is
	 * fully shown; run draws that text over the map.
	 */
	boolean dialogOpen;

	/**
	 * Set whenever an upgrade, sell or craft panel closes. After the map has seen a key, this flag
	 * stops the key from reaching the popup, story, confirm box, mission menu and hero.
	 */
	boolean actionQueued;
	/**
	 * Two-phase reveal animation. While it exists, keys are swallowed, and when it finishes it
	 * sets exiting.
	 */
	LoadingPanel loadingPanel;

	/**
	 * While set, every key after the game-over and fade checks is ignored.
	 */
	boolean locked;

	/**
	 * Routes keys to confirmBox.
	 */
	boolean confirmOpen;

	// ----------------------------------------------------------
	// 加载动画
	// ----------------------------------------------------------
	private Image loadBar1;
	/**
	 * Drawn over loadBar1 with a clip as wide as loadProgress, so the bar fills from the left.
	 */
	private Image loadBar2;

	/**
	 * Grows by abs(nextInt() % 3), which is 0, 1 or 2 and averages 1 per frame. The map is built
	 * once it passes 167, so about 168 frames, or roughly 5.5 s at 33 ms each.
	 */
	private int loadProgress = 0;
	/**
	 * Makes the first loading frame only load images.
	 */
	private boolean firstLoad = true;
	/**
	 * Stops the shared player while the canvas is hidden, but only once the loop is running and
	 * sound is on; a MediaException is printed and ignored.
	 */
	protected final void hideNotify() {
		if (!running)
			return;

		if (MainCanvas.soundOn) {
			try {
				GameMidlet.player.stop();
			} catch (MediaException e) {
				e.printStackTrace();
			}
		}
		
	}

	

	/**
	 * Re-applies the volume on return when sound is on; this is the counterpart of hideNotify.
	 */
	protected final void showNotify() {
		if (MainCanvas.soundOn)
			GameMidlet.applyVolume();
	}



	// ----------------------------------------------------------
	// 构造函数
	// ----------------------------------------------------------
	public GameView(GameMidlet g) {
		// false means key events still reach keyPressed and keyReleased rather than being
		// suppressed for polling.
		super(false);

		this.midlet = g;

		// All drawing assumes the full 240x320 area that full-screen mode provides.
		setFullScreenMode(true);

		random = new Random();

		try {
			talkImage = Image.createImage("/herd/talk.png");
		} catch (IOException e) {
			e.printStackTrace();
		}

		graphics = getGraphics();
		graphics.setFont(GameMidlet.font);

		// Resume path. The saved fields read below are read right after StoryScene2(this).init(),
		// so whatever that call leaves in them decides the map, the scroll and the hero position.
		if (g.loading) {
			
			mission = new GameData(this);
			initPlayer();

			new StoryScene2(this).init();

			// mapId and stage are set again after construction so the map's own fields match the
			// saved pair.
			level = new MapScene(levelId, levelVariant, this);

			level.mapId = levelId;
			level.stage = levelVariant;

			hero.sprite.setPosition(savedPlayerX, savedPlayerY);
			hero.sprite.setFrame(savedPlayerDir);

			level.variant = savedTheme;
			level.zone = savedZone;
			level.facingRight = savedFacingRight;
			level.cameraOffset = savedCameraOffset;
			level.posX = spawnX;
			level.posY = spawnY;

			// Here the variant argument is -1, whereas startLevel passes levelVariant.
			level.loadMap(levelId, -1);

			// Picks the looping track by map id: for example, map 9 plays "sl". Ids not listed
			// start no music.
			switch (levelId) {

			case 1:
			case 3:
			case 21:
			case 22:
			case 23:
			case 24:
			case 25:
				midlet.playMusic("cz", true);
				break;

			case 5:
			case 7:
			case 9:
				midlet.playMusic("sl", true);
				break;

			case 11:
			case 13:
			case 15:
			case 17:
			case 19:
				midlet.playMusic("dx", true);
				break;
			}
		} else {
			// New-game path: popup type 0 and the story scene. The loading bar later builds map 1.
			popup = new DialogView2(0);
			story = new StoryScene(this);
		}

	}

	// ----------------------------------------------------------
	// 流程控制 / 地图生命周期
	// ----------------------------------------------------------

	private void saveState() {
		// Leaves the map for battle. The map and hero values are copied before unloadMap and
		// release, because both objects are nulled afterwards. transitioning stays set until
		// startLevel clears it. Called from stage changes 3, 14 and 18 and at the end of an
		// encounter flash.
		transitioning = true;

		levelId = level.mapId;
		levelVariant = level.stage;

		spawnX = level.posX;
		spawnY = level.posY;

		savedTheme = level.variant;
		savedZone = level.zone;

		savedFacingRight = level.facingRight;

		savedCameraOffset = level.cameraOffset;

		savedPlayerX = hero.sprite.getX();
		savedPlayerY = hero.sprite.getY();
		savedPlayerDir = hero.sprite.getFrame();

		level.unloadMap();

		mission.release();

		level = null;

		hero.release();
		hero = null;

		// Asks for collection of the freed map and hero before the battle screen allocates its own
		// resources.
		System.gc();

		loader = new BattleCanvas(this);
	}

	public final void startLevel() {
		// Leaves without rebuilding anything when BattleCanvas.isTamperedKey11() returns true, so
		// loader, hero and level stay as they are.
		if (BattleCanvas.isTamperedKey11()) {
			return;
		}

		// Any of the three party members at 0 HP or below comes back with 1: {0, 35, -4} becomes
		// {1, 35, 1}.
		for (int i = 0; i < 3; ++i) {
			if (mission.playerStats.hpCurrent[i] <= 0) {
				mission.playerStats.hpCurrent[i] = 1;
			}
		}

		// The battle screen is freed before the new hero and map are created.
		loader.release();
		loader = null;

		System.gc();

		initPlayer();

		mission.reset();

		// Stage decides the map variant: stage 3 uses 2, stage 9 uses 3, stage 18 uses 2. Stage 19
		// keeps the saved variant and raises bossFight instead.
		if (stage == 3)
			levelVariant = 2;
		else if (stage == 9)
			levelVariant = 3;
		else if (stage == 18)
			levelVariant = 2;
		else if (stage == 19)
			bossFight = true;

		level = new MapScene(levelId, levelVariant, this);

		level.mapId = levelId;
		level.stage = levelVariant;
		// Zone and camera offset are set before loadMap. posX and posY are set after it, so unless
		// skipIntro is set they replace what loadMap chose.
		level.zone = savedZone;

		level.cameraOffset = savedCameraOffset;

		level.loadMap(levelId, levelVariant);

		if (!skipIntro) {
			level.posX = spawnX;
			level.posY = spawnY;
		}

		if (!reloading && !skipIntro) {
			hero.sprite.setPosition(savedPlayerX, savedPlayerY);
			hero.sprite.setFrame(savedPlayerDir);
		}

		// Marks the map as ready again and restores the volume.
		transitioning = false;
		GameMidlet.applyVolume();

	}
	
	// ----------------------------------------------------------
	// UI 面板工厂
	// ----------------------------------------------------------

	public final void openScrollMenu(int type) {
		if (BattleCanvas.isTamperedKey11()) {
			return;
		}

		// type selects the panel's list; keyPressed treats type 1, types 4 and 5, and the rest
		// differently when moving the scroll bar.
		upgradeItemPanel = new UpgradeItemPanel(this, type);
	}

	public final void openItemMenu() {
		sellPanel = new SellPanel(this);
	}

	/**
	 * The stage is raised when the transition starts, so at the later stage change it already
	 * names the chapter being entered.
	 */
	public final void startTransition(int i) {
		transition = new StageScene(i, this);
		stage++;
	}

	/**
	 * Release runs before create, so one call can swap the dialog for a new type.
	 */
	public final void switchPopup(int type, boolean release, boolean create) {
		if (release) {
			popup.release();
			popup = null;
		}

		if (create) {
			popup = new DialogView2(type);
		}
	}

	// ----------------------------------------------------------
	// 输入处理
	// ----------------------------------------------------------

	protected final void keyPressed(int keyCode) {

		// Keys pass through the overlays in a fixed priority, and the first one that applies
		// returns. Each negative code is paired with a number key (-1 with 2, -2 with 8, -3 with
		// 4, -4 with 6, -5 with 5); -6 and -7 stand alone.
		if (screenFade)
			return;

		// Game-over keys. In state 0, 2/-1 raises the scroll speed to at most 5 and 8/-2 lowers it
		// to at least 1, and -7 moves to state 1. In state 1, -6 starts the progress bar (state
		// 2), and -7 goes to state 5 only when cleared. In states 3 and 5, -6 starts the credits
		// with the text back at y 195.
		if (gameOverMode) {
			if (gameOver != null) {
				OverView over = gameOver;
				switch (over.state) {
				case 0:
					if (keyCode != -2 && keyCode != 56) {
						if ((keyCode == -1 || keyCode == 50) && ++over.scrollSpeed > 5) {
							over.scrollSpeed = 5;
						}
					} else if (--over.scrollSpeed < 1) {
						over.scrollSpeed = 1;
					}
					if (keyCode == -7) {
						over.state = 1;
						return;
					}
					break;
				case 1:
					if (keyCode == -6) {
						over.state = 2;
						return;
					}
					if (keyCode == -7 && over.cleared) {
						over.state = 5;
						return;
					}
					break;
				case 3:
				case 5:
					if (keyCode == -6) {
						over.state = 4;
						over.textY = 195;
					}
					break;
				}
			}
			return;
		}

		if (locked)
			return;

		if (!running)
			return;

		// The dialog stays open until its text is complete, so an early select does nothing.
		if (dialogOpen) {
			if ((keyCode == -5 || keyCode == 53)
					&& level.sceneActor.textDone) {
				dialogOpen = false;
			}
			return;
		}

		if (transition != null) {
			if (popup != null)
				popup.onKeyPressed(keyCode);
			return;
		}

		// While buyRequested is set, the panel ignores every key. Select toggles the detail view,
		// -6 requests a buy, and -7 clears the images, closes the panel and opens dialog 9 for
		// type 1 or 11 otherwise.
		if (upgradeItemPanel != null) {
			UpgradeItemPanel panel = upgradeItemPanel;
			if (!panel.buyRequested) {
				if (keyCode != -1 && keyCode != 50) {
					if (keyCode != -2 && keyCode != 56) {
						if (keyCode == -5 || keyCode == 53) {
							if (!panel.showDetail) {
								panel.showDetail = true;
								return;
							}
							panel.showDetail = false;
							return;
						}
						if (keyCode == -6) {
							panel.buyRequested = true;
							return;
						}
						if (keyCode == -7) {
							GameView view = panel.gameView;
							UpgradeItemPanel current = view.upgradeItemPanel;
							for (int i = 0; i < current.images.length; i++) {
								current.images[i] = null;
							}
							view.upgradeItemPanel = null;
							if (panel.type == 1) {
								panel.gameView.level.dialog.open(9);
							} else {
								panel.gameView.level.dialog.open(11);
							}
							panel.gameView.level.hasPendingEvent = true;
							panel.gameView.actionQueued = true;
							return;
						}
					} else if (!panel.showDetail && panel.canScrollDown) {
						if (panel.cursorRow == panel.step / 2 - 1) {
							panel.scrollOffset -= 26;
							panel.selectedIndex++;
						}
						if (panel.type == 1) {
							panel.scrollBarOffset += 9;
							if (panel.selectedIndex + 1 == 13) {
								panel.scrollBarOffset = 112;
							}
						} else if (panel.type != 4 && panel.type != 5) {
							panel.scrollBarOffset += 8;
							if (panel.selectedIndex + 1 == 15) {
								panel.scrollBarOffset = 112;
							}
						} else {
							panel.scrollBarOffset += 22;
							if (panel.selectedIndex + 1 == 6) {
								panel.scrollBarOffset = 112;
							}
						}
						if (panel.cursorRow < panel.step / 2 - 1) {
							panel.cursorRow++;
							panel.selectedIndex++;
							return;
						}
					}
				} else if (!panel.showDetail) {
					// Mirror of the down case: on row 0 the list scrolls back 26 px, and the bar
					// snaps to 0 when the first item is selected.
					if (panel.canScrollUp && panel.cursorRow == 0) {
						panel.scrollOffset += 26;
						panel.selectedIndex--;
					}
					if (panel.type == 1) {
						panel.scrollBarOffset -= 9;
						if (panel.selectedIndex + 1 == 1) {
							panel.scrollBarOffset = 0;
						}
					} else if (panel.type != 4 && panel.type != 5) {
						panel.scrollBarOffset -= 8;
						if (panel.selectedIndex + 1 == 1) {
							panel.scrollBarOffset = 0;
						}
					} else {
						panel.scrollBarOffset -= 22;
						if (panel.selectedIndex + 1 == 1) {
							panel.scrollBarOffset = 0;
						}
					}
					if (panel.cursorRow > 0) {
						panel.selectedIndex--;
						panel.cursorRow--;
						return;
					}
				}
			}
			return;
		}

		// -6 enters use mode for the item under the cursor once, and only while the list has
		// items. Select toggles confirming. -7 closes the panel and opens dialog 11 on map 21 or 9
		// elsewhere.
		if (sellPanel != null) {
			SellPanel panel = sellPanel;
			if (keyCode != -1 && keyCode != 50) {
				if (keyCode != -2 && keyCode != 56) {
					if (keyCode != -5 && keyCode != 53) {
						if (keyCode == -6) {
							if (panel.game.mission.itemUse.displayItems.size() > 0 && !panel.showResult) {
								panel.game.mission.itemUse.inUseMode = true;
								StringBuffer buffer = new StringBuffer();
								panel.game.mission.itemUse.buildItemLabel(buffer, panel.cursor);
								panel.showResult = true;
								return;
							}
						} else if (keyCode == -7) {
							GameView view = panel.game;
							view.sellPanel.releaseImages();
							view.sellPanel = null;
							if (panel.game.level.mapId == 21) {
								panel.game.level.dialog.open(11);
							} else {
								panel.game.level.dialog.open(9);
							}
							panel.game.level.hasPendingEvent = true;
							panel.game.actionQueued = true;
						}
					} else if (panel.game.mission.itemUse.displayItems.size() > 0) {
						panel.game.mission.itemUse.inUseMode = true;
						if (!panel.confirming) {
							panel.confirming = true;
							return;
						}
						panel.confirming = false;
						return;
					}
				} else if (panel.game.mission.itemUse.displayItems.size() > 0 && !panel.confirming && panel.canNext) {
					if (panel.cursorRow == panel.itemCount / 2 - 1) {
						panel.listOffsetY -= 26;
						panel.cursor++;
					}
					// The bar step is 112 / ((items - 2) / 2): with 10 items that is 112 / 4 = 28
					// px, and it pins at 112 when cursor + 1 equals items / 2, which is cursor 4.
					panel.offset += 112 / ((panel.game.mission.itemUse.displayItems.size() - 2) / 2);
					if (panel.cursor + 1 == panel.game.mission.itemUse.displayItems.size() / 2) {
						panel.offset = 112;
					}
					if (panel.cursorRow < panel.itemCount / 2 - 1) {
						panel.cursorRow++;
						panel.cursor++;
						return;
					}
				}
			} else if (panel.game.mission.itemUse.displayItems.size() > 2 && !panel.confirming) {
				if (panel.canPrev && panel.cursorRow == 0) {
					panel.listOffsetY += 26;
					panel.cursor--;
				}
				// Moving up needs more than two items; the bar drops by the same step and snaps to
				// 0 at cursor 0.
				panel.offset -= 112 / ((panel.game.mission.itemUse.displayItems.size() - 2) / 2);
				if (panel.cursor == 0) {
					panel.offset = 0;
				}
				if (panel.cursorRow > 0) {
					panel.cursor--;
					panel.cursorRow--;
					return;
				}
			}
			return;
		}

		// While showing is set, every key is ignored; -6 sets it. The down key is gated by
		// canRight and scrolls 24 px on the last row, moving the bar 5 px and pinning it at 58 on
		// item 12. -7 closes the panel with dialog 9.
		if (craftPanel != null) {
			CraftPanel panel = craftPanel;
			if (!panel.showing) {
				if (keyCode != -1 && keyCode != 50) {
					if (keyCode != -2 && keyCode != 56) {
						if (keyCode == -6) {
							panel.showing = true;
							return;
						}
						if (keyCode == -7) {
							GameView view = panel.game;
							CraftPanel current = view.craftPanel;
							for (int i = 0; i < current.images.length; i++) {
								current.images[i] = null;
							}
							view.craftPanel = null;
							panel.game.level.dialog.open(9);
							panel.game.level.hasPendingEvent = true;
							panel.game.actionQueued = true;
							return;
						}
					} else if (panel.canRight) {
						if (panel.row == panel.rows / 2 - 1) {
							panel.scroll -= 24;
							panel.selected++;
						}
						panel.offsetY += 5;
						if (panel.selected + 1 == 12) {
							panel.offsetY = 58;
						}
						if (panel.row < panel.rows / 2 - 1) {
							panel.row++;
							panel.selected++;
							return;
						}
					}
				} else {
					if (panel.canLeft && panel.row == 0) {
						panel.scroll += 24;
						panel.selected--;
					}
					panel.offsetY -= 5;
					if (panel.selected + 1 == 1) {
						panel.offsetY = 0;
					}
					if (panel.row > 0) {
						panel.selected--;
						panel.row--;
						return;
					}
				}
			}
			return;
		}

		if (inlayPanel != null) {
			inlayPanel.onKey( keyCode);
			return;
		}

		if (enhancePanel != null) {
			enhancePanel.handleKey(keyCode);
			return;
		}

		// A released battle screen swallows keys without handling them.
		if (loader != null) {
			if (loader.released)
				return;
			loader.handleKey(keyCode);
			return;
		}

		if (loadingPanel != null)
			return;

		// The map gets the key, and the checks below still run; actionQueued then blocks
		// everything after it.
		// Read once: the game loop can null level (saveState) while this key is handled.
		MapScene map = level;
		if (map != null) {
			if (map.moving)
				return;
			map.handleKey( keyCode);
		}

		if (actionQueued)
			return;

		if (popup != null) {
			popup.onKeyPressed(keyCode);
			return;
		}

		if (story != null) {

			// For example, dialogIndex 40 with charCount 25 and a page break moves to 66.
			if (story.stage == 2) {
				StoryScene scene = story;
				if ((keyCode == -5 || keyCode == 53 || keyCode == -2 || keyCode == 56)
						&& scene.textDone && scene.skillId == 0) {
					// A page ended by '/' advances one extra character, past the '/', on top of charCount.
					if (scene.pageBreak) {
						scene.pageBreak = false;
						scene.dialogIndex++;
					}
					scene.dialogIndex += scene.charCount;
					// Until the next render draws the new page, a second press must not page again.
					scene.textDone = false;
				}
			}
			
			return;
		}

		// The right soft key opens the pay box, unless one is already open or the mission overlay
		// is showing.
		if (confirmBox == null && !missionOverlay) {
			if (keyCode == -7) {
				if (!screenFade) {
					confirmOpen = true;
					hero.eventFlag = true;

					confirmBox = new ConfirmBox(this);
				}
				return;
			}
		}

		// The cursor wraps over 0..8: 2/-1 from 0 goes to 8, and 8/-2 from 8 goes to 0. -6 or
		// select confirms, and -7 frees the box and gives control back to the hero.
		if (confirmOpen) {
			ConfirmBox box = confirmBox;
			if (keyCode != -1 && keyCode != 50) {
				if (keyCode != -2 && keyCode != 56) {
					if (keyCode == -6 || keyCode == -5 || keyCode == 53) {
						box.confirmed = true;
						return;
					}
					if (keyCode == -7) {
						GameView view = box.view;
						view.confirmBox.release();
						view.confirmBox = null;
						view.confirmOpen = false;
						view.hero.eventFlag = false;
					}
				} else if (++box.cursor > 8) {
					box.cursor = 0;
					return;
				}
			} else if (--box.cursor < 0) {
				box.cursor = 8;
				return;
			}
			return;
		}

		// Mission menu, handled only when the data exists, no flash is running and the data is not
		// busy. While the overlay shows, 4/-3 and 6/-4 cycle the tabs 0..5 with wrap, but not
		// while tab 5's panel is active; there the break skips the -6 and -7 handling below.
		handled: {
			if (mission != null && !screenFade) {
				GameData data = mission;
				if (!data.busy) {
					if (data.view.missionOverlay) {
						if (data.menuIndex == 5) {
							// Tab 5, inactive: 2/-1 and 8/-2 move state within 0..5 without
							// wrapping. Select or -6 exits on state 5, resets on state 0, and
							// otherwise activates the panel; state 2 first stores the hero's
							// position and switches it to walkRight, because the options screen
							// draws the hero as its pointer.
							ItemPanel panel = data.itemPanel;
							if (panel.active) {
								// Active panel outside state 1: -7 leaves a state-3 confirmation
								// and resets the scroll text, or closes the panel, putting the
								// hero back when in state 2. State 3 wraps the cursor over 0..3.
								// State 2 passes keys to the options handler. State 1 ignores all
								// keys while its bar runs.
								if (panel.state != 1) {
									if (keyCode == -7) {
										if (panel.confirming && panel.state == 3) {
											MainCanvas.scrollSpeed = 1;
											MainCanvas.scrollY = 195;
											panel.confirming = false;
										} else {
											if (panel.state == 2) {
												panel.owner.view.hero.restorePosition(panel.savedX, panel.savedY, panel.savedDir);
											}
											panel.confirming = false;
											panel.cursor = 0;
											panel.active = false;
										}
									}
									if (panel.confirming) {
										MainCanvas.adjustScrollSpeed(keyCode);
									} else if (panel.state == 3) {
										if (keyCode != -1 && keyCode != 50) {
											if (keyCode != -2 && keyCode != 56) {
												if (keyCode == -5 || keyCode == 53 || keyCode == -6) {
													panel.confirming = true;
												}
											} else if (panel.active && panel.state == 3 && ++panel.cursor > 3) {
												panel.cursor = 0;
											}
										} else if (panel.active && panel.state == 3 && --panel.cursor < 0) {
											panel.cursor = 3;
										}
									} else if (panel.state == 2) {
										MainCanvas.handleOptionKey(keyCode);
									}
								}
							} else if (keyCode != -1 && keyCode != 50) {
								if (keyCode != -2 && keyCode != 56) {
									if (keyCode != -5 && keyCode != 53 && keyCode != -6) {
										if (keyCode == -7) {
											panel.owner.itemUse.resetPanel();
										}
									} else if (panel.state == 5) {
										panel.owner.view.exiting = true;
									} else if (panel.state == 0) {
										panel.owner.itemUse.resetPanel();
									} else if (!panel.active) {
										if (panel.state == 2) {
											panel.savedX = panel.owner.view.hero.sprite.getX();
											panel.savedY = panel.owner.view.hero.sprite.getY();
											panel.savedDir = panel.owner.view.hero.sprite.getFrame();
											panel.owner.view.hero.sprite.setSequence(panel.owner.view.hero.walkRight);
										}
										panel.active = true;
									}
								} else if (++panel.state > 5) {
									panel.state = 5;
								}
							} else if (--panel.state < 0) {
								panel.state = 0;
							}
						}
						if (keyCode != -4 && keyCode != 54) {
							if (keyCode == -3 || keyCode == 52) {
								if (data.menuIndex == 5 && data.itemPanel.active) {
									break handled;
								}
								if (--data.menuIndex < 0) {
									data.menuIndex = 5;
								}
							}
						} else {
							if (data.menuIndex == 5 && data.itemPanel.active) {
								break handled;
							}
							if (++data.menuIndex > 5) {
								data.menuIndex = 0;
							}
						}
						// The tab handler runs after any tab change, so the same left or right key
						// also reaches the newly selected tab. On tab 0, select cycles the stats
						// index over 0..1 at stage 0 and over 0..2 later.
						switch (data.menuIndex) {
						case 0:
							if (keyCode != -5 && keyCode != 53) {
								break;
							}
							if (data.playerStats.owner.view.stage != 0) {
								if (++data.playerStats.index > 2) {
									data.playerStats.index = 0;
								}
								break;
							}
							if (++data.playerStats.index > 1) {
								data.playerStats.index = 0;
							}
							break;
						case 1:
							data.equipMenu.onKey(keyCode);
							break;
						case 2:
							data.skills.handleKey(keyCode);
							break;
						case 3:
							data.itemUse.onKeyPressed(keyCode);
							break;
						}
					}
					// -6 opens the overlay whenever the hero's eventFlag is clear, loading the
					// image for the current stage: stage 7 reads "/mission/miss7.png". Setting
					// eventFlag stops a repeat press from reloading it.
					if (keyCode == -6 && !data.view.hero.eventFlag) {
						data.missionImage = null;
						try {
							data.missionImage = Image.createImage(new StringBuffer("/mission/miss")
									.append(data.view.stage).append(".png").toString());
						} catch (IOException e) {
							e.printStackTrace();
						}
						data.view.hero.eventFlag = true;
						data.view.missionOverlay = true;
					}
					if (keyCode == -7 && data.menuIndex != 5 && data.menuIndex != 3) {
						data.itemUse.resetPanel();
					}
				}
			}
		}

		// The hero also gets keys that broke out of the menu block, but never while the overlay is
		// showing.
		if (hero != null && !missionOverlay)
			hero.handleKey(keyCode);

	}

	/**
	 * Releasing any direction key, by either of its codes, asks a moving hero (state non-zero) to
	 * stop; releases during a flash are ignored.
	 */
	protected final void keyReleased(int i) {
		if (screenFade)
			return;
		if (hero != null) {
			Hero h = hero;
			switch (i) {
			case -4:
			case -3:
			case -2:
			case -1:
			case 50:
			case 52:
			case 54:
			case 56:
				if (h.state != 0) {
					h.stopRequested = true;
				}
				break;
			}
		}
	}

	// ----------------------------------------------------------
	// 运行时资源
	// ----------------------------------------------------------

	private void initPlayer() {
		// Every rebuild path creates the hero through here.
		hero = new Hero(this);
	}

	// ----------------------------------------------------------
	// 实现 Runnable
	// ----------------------------------------------------------
	private boolean running = true;

	/**
	 * Checked every frame: the loop stops, everything is released on the loop's thread, and the
	 * menu is shown.
	 */
	boolean exiting;

	/**
	 * run applies the action for the current stage once, then clears this flag.
	 */
	boolean stageChange;

	/**
	 * Frees the map, hero, mission sub-objects, battle screen, loading panel images and game-over
	 * images; each part is skipped when already null.
	 */
	public final void release() {

		if (level != null) {
			level.unloadMap();
			level = null;
		}

		if (hero != null) {
			hero.release();
			hero = null;
		}

		if (mission != null) {
			mission.release();
			mission.itemUse = null;
			mission.playerStats = null;
			mission.equipMenu = null;
			mission.skills = null;
			mission.itemPanel = null;
			mission = null;
		}

		if (loader != null) {
			loader.release();
			loader = null;
		}

		if (loadingPanel != null) {
			loadingPanel.overImage = null;
			loadingPanel.wordImage = null;
			loadingPanel = null;
		}
         
		if (gameOver != null) {
			OverView over = gameOver;
			for (int i = 0; i < over.images.length; i++) {
				over.images[i] = null;
				over.text = null;
			}
			gameOver = null;
			return;
		}
	}
	/**
	 * While set, the hero ignores keys, the right soft key does not open the confirm box, and run
	 * draws the menu over the map and dialogs.
	 */
	boolean missionOverlay = false;
	/**
	 * While set, keys only reach OverView, and the frame is not cleared to black because the first
	 * image covers it.
	 */
	boolean gameOverMode;

	

	/**
	 * The first game-over frame only starts the music, builds OverView and drops the map; drawing
	 * starts on the next frame.
	 */
	private boolean gameOverStarted;

	 OverView gameOver;
	public final void run() {
		// The loop never starts when BattleCanvas.isTamperedKey11Again() returns true.
		if (BattleCanvas.isTamperedKey11Again()) {
			return;
		}

		// Each pass draws, in order: game over, stage change, black clear, loading or story,
		// battle, loading panel, map with encounter checks, transition, popup, mission overlay,
		// panels, confirm box, dialog text and the flash. Then it flushes and sleeps 33 ms, about
		// 30 frames a second before draw time. Later draws cover earlier ones.
		while (running) {

	
			if (gameOverMode) {
				if (!gameOverStarted) {
					midlet.playMusic("over", true);
					gameOver = new OverView(this);
					if (level != null) {
						level.unloadMap();
						level = null;
					}

					gameOverStarted = true;
				} else {
					OverView over = gameOver;
					Graphics g = graphics;
					g.drawImage(over.images[0], 0, 0, Graphics.TOP | Graphics.LEFT);
					screen: switch (over.state) {
					case 0:
						g.drawImage(MainCanvas.hintImage, 20, 198, Graphics.TOP | Graphics.LEFT);
						g.drawImage(over.images[1], 136, 197, Graphics.TOP | Graphics.LEFT);
						// The text rises by scrollSpeed px a frame: at speed 3 it goes from y 195
						// to 0 in 65 frames. Characters wrap after 150 px, with lines font height
						// + 4 apart, and once the end marker has scrolled above -20 the text
						// restarts at 195.
						over.textY -= over.scrollSpeed;
						over.charX = 0;
						over.lineY = 0;
						g.setColor(0xffffff);
						g.setClip(3, 0, 170, 194);
						for (int i = 0; i < over.text.length(); i++) {
							// '/' 标记文本结束
							if (over.text.charAt(i) == '/') {
								if (over.textY + over.lineY <= -20) {
									over.textY = 195;
								}
								break screen;
							}
							g.drawChar(over.text.charAt(i), 5 + over.charX, over.textY + over.lineY,
									Graphics.TOP | Graphics.LEFT);
							over.charX += GameMidlet.font.charWidth(over.text.charAt(i));
							if (over.charX >= 150) {
								over.charX = 0;
								over.lineY += GameMidlet.font.getHeight() + 4;
							}
						}
						g.setClip(0, 0, 240, 320);
						break;
					// When cleared, state 1 shows the images for the cleared ending, whose -7
					// leads to state 5.
					case 1:
						if (over.cleared) {
							g.drawImage(over.images[10], 136, 197, Graphics.TOP | Graphics.LEFT);
							g.drawImage(over.images[9], 11, 197, Graphics.TOP | Graphics.LEFT);
							g.setClip(15, 95, 139, 30);
							g.drawImage(over.images[2], 15, 36, Graphics.TOP | Graphics.LEFT);
							g.setClip(0, 0, 240, 320);
							break;
						}
						g.drawImage(over.images[4], 11, 197, Graphics.TOP | Graphics.LEFT);
						g.setClip(19, 81, 139, 58);
						g.drawImage(over.images[2], 19, 81, Graphics.TOP | Graphics.LEFT);
						g.setClip(0, 0, 240, 320);
						break;
					// The bar widens 1 px per frame. At frame 30 it stores a single boolean true
					// in record store "OVER", adding the record when the store is empty and
					// otherwise overwriting record 1, and then saves through StoryScene2. At frame
					// 82, about 2.7 s, it moves to the result screen.
					case 2:
						g.drawImage(over.images[5], 6, 97, Graphics.TOP | Graphics.LEFT);
						g.setClip(11, 107, over.progress, 6);
						g.drawImage(over.images[6], 11, 107, Graphics.TOP | Graphics.LEFT);
						g.setClip(109, 104, 55, 11);
						g.drawImage(over.images[7], 109, 104, Graphics.TOP | Graphics.LEFT);
						g.setClip(0, 0, 240, 320);
						over.progress++;
						if (over.progress == 30) {
							try {
								RecordStore store = RecordStore.openRecordStore("OVER", true);
								ByteArrayOutputStream stream = new ByteArrayOutputStream();
								DataOutputStream out = new DataOutputStream(stream);
								out.writeBoolean(true);
								byte[] bs = stream.toByteArray();
								if (store.getNumRecords() == 0) {
									store.addRecord(bs, 0, bs.length);
								} else {
									store.setRecord(1, bs, 0, bs.length);
								}
								stream.close();
								out.close();
								store.closeRecordStore();
							} catch (Exception e) {
								e.printStackTrace();
							}
							new StoryScene2(over.view).save();
						}
						if (over.progress == 82) {
							over.state = 3;
						}
						break;
					case 3:
						g.drawImage(over.images[3], 9, 36, Graphics.TOP | Graphics.LEFT);
						g.drawImage(over.images[4], 11, 197, Graphics.TOP | Graphics.LEFT);
						over.drawNumber(over.images[11], g, over.view.musicStep, 76, 54);
						break;
					// Credits rise 1 px per frame, drawn first in 0x330000 one pixel down and
					// right as a shadow, then in white. From 195 to -500 takes 695 frames, about
					// 23 s, before exiting back to the menu.
					case 4:
						g.drawImage(MainCanvas.frameImage, 3, 3, Graphics.TOP | Graphics.LEFT);
						g.drawImage(MainCanvas.creditsTitleImage, 26, 5, Graphics.TOP | Graphics.LEFT);
						g.drawImage(over.images[8], 6, 4, Graphics.TOP | Graphics.LEFT);
						over.textY--;
						g.setClip(3, 21, 170, 173);
						g.setColor(3342336);
						MainCanvas.drawCreditLines(g, 89, over.textY + 1);
						g.setColor(0xffffff);
						MainCanvas.drawCreditLines(g, 88, over.textY);
						g.setClip(0, 0, 240, 320);
						if (over.textY <= -500) {
							over.view.gameOverMode = false;
							over.view.exiting = true;
						}
						break;
					case 5:
						g.drawImage(over.images[4], 11, 197, Graphics.TOP | Graphics.LEFT);
						g.setClip(9, 72, 157, 74);
						g.drawImage(over.images[3], 9, -2, Graphics.TOP | Graphics.LEFT);
						g.setClip(0, 0, 240, 320);
						break;
					}
				}
			}

		
// The return ends the thread, so nothing after this point runs once exiting is handled.
if(exiting){
		                               running=false;
		                                release();
		                                midlet.showMenu();
		                                exiting=false;
		                                return;
		                               }
		

			// The transition and popup are released before the per-stage action. Stages 3, 14 and
			// 18 go to battle through saveState, stage 20 starts game over, and the other listed
			// stages add or remove named items (rebuilding the list) or load a dialog scene.
			if (stageChange) {
				transition.release(false);
				transition = null;

				popup.release();
				popup = null;

				stageChange = false;

				if (stage == 3) {
					saveState();
				} else if (stage == 4) {
					reloading = false;
				} else if (stage == 5) {
					level.dialog.loadScene(25);
					mission.itemUse.removeItem("魔族信件");
					mission.itemUse.rebuildItems();
				} else if (stage == 7) {
					mission.itemUse.addItem("清霜剑");
					mission.itemUse.addItem("八卦镜");
					mission.itemUse.removeItem("铁匠包裹");
					mission.itemUse.rebuildItems();
				} else if (stage == 8) {
					mission.itemUse.removeItem("八卦镜");
					mission.itemUse.rebuildItems();
				} else if (stage == 9) {
					level.dialog.loadScene(25);
					mission.itemUse.addItem("火灵珠");
					mission.itemUse.rebuildItems();
					skipIntro = false;
				} else if (stage == 10) {
					skipIntro = false;
				} else if (stage == 11) {
					mission.itemUse.removeItem("木灵珠");
					mission.itemUse.rebuildItems();
				} else if (stage == 14) {
					saveState();
				} else if (stage == 15) {
					mission.itemUse.addItem("祝融之剑");
					mission.itemUse.rebuildItems();
				} else if (stage == 16) {
					mission.itemUse.removeItem("祝融之剑");
					mission.itemUse.rebuildItems();
				} else if (stage == 17) {
					level.dialog.loadScene(23);
				} else if (stage == 18) {
					saveState();
				} else if (stage == 12) {
					level.dialog.loadScene(23);
				} else if (stage == 13) {
					level.dialog.loadScene(25);
				} else if (stage == 20) {
					gameOverMode = true;
				}
			}

			// The game-over images cover the whole screen, so the clear is skipped there.
			if (!gameOverMode) {
				graphics.setColor(0x000000);
				graphics.fillRect(0, 0, 240, 320);
			}

			if (loading) {
				// The first loading frame only drops the story and loads the two bar images; the
				// bar grows from the next frame on.
				if (firstLoad) {
					story = null;

					try {
						loadBar1 = Image.createImage("/menu/load1.png");
						loadBar2 = Image.createImage("/menu/load2.png");
					} catch (IOException e) {
						e.printStackTrace();
					}

					firstLoad = false;
				} else {
					loadProgress += Math.abs(random.nextInt() % 3);

					graphics.drawImage(loadBar1, 0, 76, Graphics.TOP
							| Graphics.LEFT);

					graphics.setClip(0, 76, loadProgress, 70);

					graphics.drawImage(loadBar2, 0, 76, Graphics.TOP
							| Graphics.LEFT);

					// The first map is built directly as map 1, variant 1, with StageScene 0.
					// startTransition is not used, so stage stays 0.
					if (loadProgress > 167) {
						initPlayer();
						mission = new GameData(this);
						level = new MapScene(1, 1, this);
						level.loadMap(1, 1);
						transition = new StageScene(0, this);

						loading = false;
						GameMidlet.applyVolume();
					}
				}
			} else {
				if (story != null)
					story.render(graphics);
			}

			if (loader != null)
				loader.renderBattle(graphics);

			// Each phase runs 160 frames, so the reveal takes about 320 frames before it sets
			// exiting.
			if (loadingPanel != null) {
				Graphics g = graphics;

				LoadingPanel p = loadingPanel;

				// ---------- (1) 绘制底图 ----------
				g.drawImage(p.overImage, 0, 0, Graphics.LEFT | Graphics.TOP);

				// ---------- (2) 判断阶段并设置裁剪 ----------
				if (!p.active) {
					// 第一阶段：右侧条带逐渐向下展开
					g.setClip(30, 0, 30, p.index);
				} else {
					// 第二阶段：右侧条带完整绘制，左侧条带逐渐向下展开
					g.setClip(30, 0, 30, 160);
					g.drawImage(p.wordImage, 0, 0, Graphics.LEFT | Graphics.TOP);

					g.setClip(0, 0, 30, p.index);
				}

				// ---------- (3) 绘制裁剪后的图 ----------
				g.drawImage(p.wordImage, 0, 0, Graphics.LEFT | Graphics.TOP);

				// ---------- (4) 恢复裁剪 ----------
				g.setClip(0, 0, 240, 320);

				// ---------- (5) 动画推进 ----------
				p.index++;

				// ---------- (6) 判断动画结束 ----------
				if (p.index >= 160) {
					if (!p.active) {
						// 切换到第二阶段
						p.active = true;
						p.index = 0;
					} else {
						p.game.exiting = true;
					}
				}
			}

			// Random encounters are checked only on maps 5 to 19, outside stage 3, while the hero
			// moves and no flash runs. eventTimer rolls on every 22nd moving frame, and
			// abs(nextInt() % 5) == 0 hits about one roll in five, so roughly every 110 moving
			// frames. Only the odd map ids listed have trigger regions.
			if (level != null) {
				level.render(graphics);

				if (stage != 3 && !screenFade && level != null
						&& level != null && level.mapId >= 5
						&& level.mapId <= 19) {
					if (hero.state != 0 && eventTimer++ > 20) {
						eventTimer = 0;

						int rand = Math.abs(random.nextInt() % 5);

						if (rand == 0) {
							boolean trigger = false;

							switch (level.mapId) {

							case 5:
								if (hero.sprite.getX() >= 30
										&& hero.sprite.getX() <= 117
										&& hero.sprite.getY() >= 15) {
									trigger = true;
								}
								break;

							case 7:
								if (hero.sprite.getY() <= 167
										&& hero.sprite.getX() <= 141) {
									trigger = true;
								}
								break;

							case 9:
								if (hero.sprite.getX() >= 18) {
									trigger = true;
								}
								break;

							case 11:
								if (hero.sprite.getX() <= 141
										&& hero.sprite.getY() <= 177) {
									trigger = true;
								}
								break;

							// Map 13 depends on scroll: once posY is -108 or less, only posY at
							// -168 or below triggers; above that, the sprite position decides.
							case 13:
								if (level.posY <= -108) {
									if (level.posY <= -168) {
										trigger = true;
									}
								} else {
									if (hero.sprite.getY() >= 18
											&& hero.sprite.getX() <= 78) {
										trigger = true;
									}
								}
								break;

							case 15:
								if (hero.sprite.getX() >= 15
										&& hero.sprite.getY() >= 39) {
									trigger = true;
								}
								break;

							case 17:
								if (hero.sprite.getX() >= 15
										&& hero.sprite.getY() <= 177) {
									trigger = true;
								}
								// On map 17, scroll between -62 and -14 cancels any trigger.
								if (level.posX <= -14 && level.posX >= -62)
									trigger = false;
								break;

							case 19:
								if (hero.sprite.getX() >= 15) {
									trigger = true;
								}
								break;
							}

							// A hit freezes the hero and starts the white flash, whose end calls
							// saveState to enter battle.
							if (trigger) {
								hero.eventFlag = true;
								screenFade = true;
							}
						}
					}
				}
			}
			if (transition != null) {
				transition.paint(graphics);
			}

			if (popup != null) {
				popup.render(graphics);
			}

			if (missionOverlay) {
				Graphics g = graphics;

				GameData dd = mission;

				/* 背景 */
				g.drawImage(dd.images[0], 0, 0, Graphics.TOP | Graphics.LEFT);

				/* 上方 tab 标题 */
				g.drawImage(dd.images[1], 4, 3, Graphics.TOP | Graphics.LEFT);

				/* 当前选中 tab（裁剪方式） */
				g.setClip(4 + dd.menuIndex * 28, 3, 28, 18);

				g.drawImage(dd.images[2], 4, 3, Graphics.TOP | Graphics.LEFT);

				g.setClip(0, 0, 240, 320);

				/* 子界面渲染 */
				switch (dd.menuIndex) {

				case 0: {
					dd.playerStats.paint(g);

					g.drawImage(dd.images[43], 136, 197, Graphics.TOP
							| Graphics.LEFT);
					break;
				}

				case 1: {
					dd.equipMenu.paint(g);

					g.drawImage(dd.images[43], 136, 197, Graphics.TOP
							| Graphics.LEFT);
					break;
				}

				case 2: {
					dd.skills.draw(g);

					g.drawImage(dd.images[43], 136, 197, Graphics.TOP
							| Graphics.LEFT);
					break;
				}

				case 3: {
					dd.itemUse.drawPanel(g);
					break;
				}

				case 4: {
					g.drawImage(dd.images[43], 136, 197, Graphics.TOP
							| Graphics.LEFT);

					g.drawImage(dd.images[44], 22, 42, Graphics.TOP
							| Graphics.LEFT);

					g.drawImage(dd.missionImage, 22, 42, Graphics.TOP
							| Graphics.LEFT);
					break;
				}

				case 5: {
					ItemPanel e = dd.itemPanel;
					Graphics g2 = g;
					ItemPanel p = e;

					if (!e.active) {
						g2.drawImage(e.owner.images[43], 136, 197,
								Graphics.TOP | Graphics.LEFT);
					}

					if (p.active) {

						switch (p.state) {

						// -------------------------
						case 1:

							g2.drawImage(p.owner.images[57], 6, 97,
									Graphics.TOP | Graphics.LEFT);

							g2.setClip(109, 104, 55, 11);

							g2.drawImage(p.owner.images[58], 109, 104 - p.offset,
									Graphics.TOP | Graphics.LEFT);

							// The bar grows 1 px a frame up to 82. On frame 1 the target is set to
							// 30, 40, 50 or 60 ((0..3 + 3) * 10), and StoryScene2.begin runs when
							// the bar reaches it. At 82 the label shifts by 11 px, and after 16
							// more frames the panel resets and closes.
							if (p.textProgress != 82)
								p.textProgress++;

							g2.setClip(11, 107, p.textProgress, 6);

							g2.drawImage(p.owner.images[59], 11, 107,
									Graphics.TOP | Graphics.LEFT);

							g2.setClip(0, 0, 240, 320);

							if (p.textProgress == 1) {
								p.target = (Math
										.abs(p.owner.view.random.nextInt() % 4) + 3) * 10;
							}

							if (p.textProgress == p.target) {
								StoryScene2 s2 = new StoryScene2(
										p.owner.view);
								s2.begin();
							}

							if (p.textProgress == 82) {
								p.offset = 11;
								p.counter++;
								if (p.counter > 15) {
									p.textProgress = 0;
									p.target = 0;
									p.offset = 0;
									p.counter = 0;
									p.active = false;
								}
							}
							break;

						// -------------------------
						case 2:

							g2.drawImage(p.owner.images[0], 0, 0,
									Graphics.TOP | Graphics.LEFT);

							g2.drawImage(p.owner.images[44], 22, 53,
									Graphics.TOP | Graphics.LEFT);

							MainCanvas.drawOptionsScreen(g2);

							g2.drawImage(p.owner.images[3], 136, 197,
									Graphics.TOP | Graphics.LEFT);

							g2.drawImage(p.owner.images[54], 6, 4,
									Graphics.TOP | Graphics.LEFT);

							// The hero sprite serves as the option pointer at
							// MainCanvas.optionRow; keyPressed restores its map position when the
							// panel closes.
							p.owner.view.hero.sprite.setPosition(40,
									MainCanvas.optionRow);
							p.owner.view.hero.sprite.nextFrame();
							p.owner.view.hero.sprite.draw(g2);

							break;

						// -------------------------
						case 3:

							g2.drawImage(p.owner.images[0], 0, 0,
									Graphics.TOP | Graphics.LEFT);

							g2.drawImage(p.owner.images[3], 136, 197,
									Graphics.TOP | Graphics.LEFT);

							g2.drawImage(p.owner.images[54], 6, 4,
									Graphics.TOP | Graphics.LEFT);

							if (p.confirming) {

								g2.drawImage(MainCanvas.hintImage, 20, 198,
										Graphics.TOP | Graphics.LEFT);

								// Cursor 0 to 2 show story pages 1 to 3 of group 5; cursor 3 shows
								// the credits.
								if (p.cursor == 0) {
									MainCanvas.drawStoryText(g2, 5, 1);
								} else if (p.cursor == 1) {
									MainCanvas.drawStoryText(g2, 5, 2);
								} else if (p.cursor == 2) {
									MainCanvas.drawStoryText(g2, 5, 3);
								} else {
									MainCanvas.drawCredits(g2);
								}

							} else {

								g2.drawImage(p.owner.images[42], 11, 197,
										Graphics.TOP | Graphics.LEFT);

								g2.drawImage(p.owner.images[44], 22, 53,
										Graphics.TOP | Graphics.LEFT);

								g2.drawImage(p.owner.images[20], 43, 78 + p.cursor * 18,
										Graphics.TOP | Graphics.LEFT);

								MainCanvas.drawMenuItems(g2);
							}
							break;

						// -------------------------
						case 4:

							g2.drawImage(p.owner.images[3], 136, 197,
									Graphics.TOP | Graphics.LEFT);

							MainCanvas.drawVendorHeader(g2);
							break;
						}

					} else {

						g2.drawImage(p.owner.images[42], 11, 197,
								Graphics.TOP | Graphics.LEFT);

						g2.drawImage(p.owner.images[45], 23, 45,
								Graphics.TOP | Graphics.LEFT);

						g2.drawImage(p.owner.images[48], 72, 48,
								Graphics.TOP | Graphics.LEFT);

						g2.drawImage(MainCanvas.settingsTitleImage, 72, 92,
								Graphics.TOP | Graphics.LEFT);

						g2.drawImage(p.owner.images[50], 72, 114,
								Graphics.TOP | Graphics.LEFT);

						g2.drawImage(p.owner.images[49], 72, 136,
								Graphics.TOP | Graphics.LEFT);

						g2.drawImage(p.owner.images[51], 72, 158,
								Graphics.TOP | Graphics.LEFT);

						g2.drawImage(p.owner.images[46], 55, 47,
								Graphics.TOP | Graphics.LEFT);

						g2.drawImage(p.owner.images[52], 55, 69,
								Graphics.TOP | Graphics.LEFT);

						g2.drawImage(p.owner.images[53], 55, 91,
								Graphics.TOP | Graphics.LEFT);

						g2.drawImage(p.owner.images[54], 55, 113,
								Graphics.TOP | Graphics.LEFT);

						g2.drawImage(p.owner.images[55], 55, 135,
								Graphics.TOP | Graphics.LEFT);

						g2.drawImage(p.owner.images[56], 55, 157,
								Graphics.TOP | Graphics.LEFT);

						// The pointer sits 22 px per state below y 50, so state 5 draws it at y
						// 160.
						g2.drawImage(p.owner.images[20], 35, 50 + p.state * 22,
								Graphics.TOP | Graphics.LEFT);
					}
					break;
				}
				}
			}

			if (upgradeItemPanel != null)
				upgradeItemPanel.paint(graphics);

			if (sellPanel != null)
				sellPanel.paint(graphics);

			if (craftPanel != null)
				craftPanel.paint(graphics);

			if (inlayPanel != null)
				inlayPanel.draw(graphics);

			if (enhancePanel != null)
				enhancePanel.paint(graphics);

			if (confirmBox != null)
				confirmBox.paint(graphics);

			// Dialog text is drawn last among the overlays so it sits above the panels.
			if (dialogOpen && level != null)
				level.sceneActor.drawText(graphics);

			if (screenFade) {
				Graphics g = graphics;

				// White fills only even counts, giving four flashes over eight frames; at count 8
				// the map is saved and battle begins.
				shakeCounter++;

				if (shakeCounter % 2 == 0) {
					g.setColor(0xffffff);
					g.fillRect(0, 0, 240, 320);
				}

				if (shakeCounter > 7) {
					shakeCounter = 0;

					saveState();
					screenFade = false;
				}
			}

			flushGraphics();
			try {
				Thread.sleep(33);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Set by an encounter hit. While it is set, keys and key releases are ignored and no new
	 * encounter is rolled.
	 */
	boolean screenFade;

	/**
	 * Reset at 8, so it stays well inside byte range.
	 */
	private byte shakeCounter;

}
