/*
 * Runs a game's start-up front end on a full-screen canvas: an optional splash and sound prompt, a
 * title screen, a seven-row main menu with help, options and about screens, and then a loading bar
 * that hands control to the game. Key handling in keyPressed only changes fields such as state,
 * the cursor position, helpIndex, optionRow and the scroll values. The thread in run draws
 * whichever screen those fields select every 33 ms and calls flushGraphics. Static images and
 * scroll values are shared by the static drawing helpers. Once loading starts, keys are ignored
 * and run alone drives the midlet's initGame and startGame calls.
 */
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.MediaException;
import javax.microedition.rms.RecordStore;

public final class MainCanvas extends GameCanvas implements Runnable {

	private GameMidlet midlet;
	private boolean showSplash;
	private boolean askSound;
	private Graphics screen;
	/**
	 * Slots are filled by index in the constructor: 0, 1 and 2–7 only on the splash path, the rest
	 * always. Slots 11, 16 and 19 are never loaded here. Loading clears every slot and reuses 0
	 * and 1 for the two loading images.
	 */
	private Image[] images;
	private SpriteAnimation cursor;
	/**
	 * Static, so it outlives this canvas. Pages inside it are separated by '*', and drawStoryText
	 * starts at fixed character offsets into it.
	 */
	private static StringBuffer helpText;
	/**
	 * Row on the help menu, 0..3, wrapping at both ends. Each row selects states 4 to 7.
	 */
	private int helpIndex;
	private boolean exitRequested;
	/**
	 * Counts run-loop frames while the splash shows: frames 1–29 draw the first logo, 30–59 the
	 * second, and 60 ends the splash.
	 */
	private int splashTicks;
	/**
	 * Title-screen blink counter that cycles 1..9 and then resets to 0.
	 */
	private byte blinkTicks;
	// 0 title, 1 main menu, 2 about, 3 help menu, 4-7 help pages, 8 options, -100/101 service screen
	private int state;
	static boolean soundOn;
	// cursor row on the options screen: 80 sound switch, 101 volume
	static int optionRow = 80;
	/**
	 * Ranges from 1 to 9 and picks the digit cell drawn on the options screen. The player volume
	 * is set to (volumeLevel + 1) * 10, so 1 gives 20 and 9 gives 100.
	 */
	static int volumeLevel = 1;
	/**
	 * Character range of helpText for the current help page. The end is fixed at 999 and the page
	 * really ends at the first '*'.
	 */
	private static int textStart;
	private static int textEnd;
	/**
	 * Top of the scrolling text, shared by the help pages and credits. It starts at 195, drops by
	 * scrollSpeed per frame and is reset to 195 on wrap or when leaving a page.
	 */
	static int scrollY = 195;
	/**
	 * Pixels scrolled per frame, kept between 1 and 5 by adjustScrollSpeed.
	 */
	static int scrollSpeed = 1;
	static Image hintImage;
	private static Image storyTitleImage;
	private static Image controlsTitleImage;
	private static Image gameplayTitleImage;
	static Image creditsTitleImage;
	static Image settingsTitleImage;
	private static Image volumeLabelImage;
	private static Image soundLabelImage;
	private static Image soundFrameImage;
	private static Image optionsHintImage;
	private static Image switchImage;
	private static Image digitsImage;
	static Image frameImage;
	private static Image helpTitleImage;
	/**
	 * Set by the main menu's first two rows. From then on keyPressed ignores input and run draws
	 * the loading bar.
	 */
	private boolean loadingStarted;
	/**
	 * Width in pixels of the revealed part of the loading bar. It grows by 0 to 2 per frame, and
	 * the game starts once it passes 167.
	 */
	private int loadProgress = 0;
	/**
	 * One of 60, 70 or 80, because nextRandomStep returns 0..2. The midlet's initGame is called
	 * once when loadProgress passes it, which is always before the bar passes 167.
	 */
	private int initThreshold;
	private Random random;
	private boolean initDone;
	private boolean running = true;
	/**
	 * Guards the one-time swap from menu images to loading images on the first loading frame.
	 */
	private boolean loadImagesReady;
	
	/**
	 * Does not start the render thread when BattleCanvas.isTamperedKey11() is true, so nothing is
	 * then drawn.
	 */
	public final void startThread() {
		if (BattleCanvas.isTamperedKey11()) {
			return;
		}
		new Thread(this).start();
	}
	
	public MainCanvas(GameMidlet midlet, boolean showSplash) {
		super(false);
		this.setFullScreenMode(true);
		this.screen = this.getGraphics();
		this.screen.setFont(GameMidlet.font);
		this.midlet = midlet;
		this.showSplash = showSplash;
		this.random = new Random();
		this.images = new Image[21];
		
		// The random generator must exist before this call, which is why it is created above.
		this.initThreshold = (this.nextRandomStep() + 6) * 10;
		
		midlet.playMusic("menu", true);
		if (showSplash) {
			this.askSound = true;
			// The static help images and helpText are assigned only on this path, so a canvas
			// built with showSplash false depends on an earlier instance having loaded them.
			try {
				helpText = new StringBuffer("\u3000\u3000\u300a\u4ed9\u9b54\u52ab\u300b\u662f\u4e00\u6b3e\u4ee5\u897f\u664b\u672b\u5e74\u516b\u738b\u4e4b\u4e71\u540e\u7684\u5386\u53f2\u4e3a\u80cc\u666f\u7684\u7384\u5e7b\u7c7bRPG\u6e38\u620f\u3002\u81ea\u53e4\u4ee5\u6765\uff0c\u4eba\u7c7b\u4e0e\u9b54\u65cf\u540c\u4e3a\u795e\u5dde\u5927\u9646\u7684\u4e3b\u5bb0\uff0c\u4e92\u76f8\u5f81\u6218\u4e0d\u4f11\u3002\u4f46\u662f\u8f69\u8f95\u9ec4\u5e1d\u65f6\u671f\u7684\u4e00\u573a\u5927\u6218\uff0c\u9b54\u65cf\u88ab\u4eba\u7c7b\u5f7b\u5e95\u5f81\u670d\uff0c\u9b54\u65cf\u9996\u9886\u86a9\u5c24\u88ab\u6740\uff0c\u624b\u4e0b\u7684\u56db\u5927\u9b54\u517d\u4e5f\u88ab\u4eba\u7c7b\u653e\u9010\u6216\u5c01\u5370\u8d77\u6765\u3002\u5176\u4e2d\u4eba\u7c7b\u4e2d\u6700\u5f3a\u5927\u7684\u4e00\u652f\u5e7d\u9675\u90e8\u65cf\u88ab\u547d\u4ee4\u4e16\u4ee3\u5b88\u62a4\u7740\u5c01\u5370\u7a77\u5947\u7684\u77f3\u7891\u3002\u65f6\u95f4\u7ecf\u8fc7\u4e86\u6570\u5343\u5e74\u540e\uff0c\u7531\u4e8e\u4e16\u98ce\u65e5\u4e0b\uff0c\u4eba\u95f4\u4e92\u76f8\u5f81\u6218\u4e0d\u65ad\uff0c\u82df\u5ef6\u6b8b\u5598\u7684\u9b54\u65cf\u4e5f\u8d81\u673a\u6062\u590d\u4e86\u5b9e\u529b\uff0c\u5728\u4e00\u6b21\u7a81\u7136\u5077\u88ad\u4e2d\uff0c\u9b54\u65cf\u91ca\u653e\u4e86\u5e7d\u9675\u4e00\u65cf\u5b88\u62a4\u4e86\u6570\u5343\u5e74\u7684\u9b54\u517d\u7a77\u5947\u3002\u4f46\u662f\u7a77\u5947\u5e76\u6ca1\u6709\u5b8c\u5168\u6062\u590d\u529b\u91cf\uff0c\u88ab\u518d\u6b21\u5c01\u5370\u5728\u4e24\u4e2a\u5e7c\u513f\u4f53\u5185\uff0c\u5e76\u7531\u6606\u4ed1\u4ed9\u6d3e\u638c\u95e8\u6bb5\u6631\u5955\u5c06\u4e24\u4e2a\u5e7c\u513f\u6536\u517b\u957f\u5927\u3002\u65f6\u95f4\u8f6c\u773c\u7ecf\u8fc718\u5e74\uff0c\u9b54\u65cf\u53c8\u5f00\u59cb\u8822\u8822\u6b32\u52a8\u2026\u2026*\u3000\u3000\u73a9\u5bb6\u9700\u8981\u64cd\u4f5c\u4e3b\u89d2\u5728\u5730\u56fe\u4e0a\u63a2\u7d22\u5e76\u548cNPC\u3001\u602a\u7269\u8fdb\u884c\u5bf9\u8bdd\u548c\u6218\u6597\u3002\u5e76\u4ee5\u6253\u8d25\u602a\u7269\u548c\u83b7\u53d6\u7269\u54c1\u4ee5\u53ca\u4e0eNPC\u5bf9\u8bdd\u6765\u5b8c\u6210\u5404\u79cd\u4efb\u52a1\uff0c\u63a8\u52a8\u5267\u60c5\u7684\u53d1\u5c55\u3002\u6309\u5de6\u8f6f\u952e\u4f1a\u53eb\u51fa\u7cfb\u7edf\u83dc\u5355\u67e5\u770b\u4efb\u52a1\u9879\u4f1a\u5bf9\u6e38\u620f\u8fdb\u884c\u63d0\u793a\u3002\u5728\u6751\u5e84\u4ee5\u5916\u7684\u5730\u56fe\u4e0a\u4f1a\u968f\u673a\u89e6\u53d1\u6218\u6597\uff0c\u6218\u6597\u65f6\u4e3b\u89d2\u53ef\u4ee5\u7528\u666e\u901a\u653b\u51fb\u548c\u6cd5\u672f\u653b\u51fb\u654c\u4eba\u3002\u6bcf\u6b21\u6218\u6597\u7ed3\u675f\u540e\u4e3b\u89d2\u7684\u7ecf\u9a8c\u3001\u5143\u795e\u4f1a\u4e0a\u5347\uff0c\u5e76\u4fdd\u5b58\u4e3b\u89d2\u7684\u751f\u547d\u548c\u771f\u6c14\u3002\u7ecf\u9a8c\u4f1a\u63d0\u9ad8\u4e3b\u89d2\u7684\u7b49\u7ea7\u3001\u5143\u795e\u4f1a\u63d0\u9ad8\u4e3b\u89d2\u7684\u6cd5\u672f\u7b49\u7ea7\u5e76\u63d0\u9ad8\u6cd5\u672f\u7684\u653b\u51fb\u529b\u3002\u968f\u7740\u7b49\u7ea7\u7684\u63d0\u9ad8\u4e3b\u89d2\u4eec\u4e5f\u4f1a\u5b66\u4f1a\u65b0\u7684\u6cd5\u672f\u3002\u6bcf\u4e2a\u5730\u56fe\u7684\u602a\u7269\u5f3a\u5f31\u90fd\u4e0d\u540c\uff0c\u5e94\u5f53\u5c0f\u5fc3\u7684\u968f\u5267\u60c5\u53d1\u5c55\u8fdb\u5165\u5730\u56fe\u3002\u6e38\u620f\u4e2d\u4e3b\u89d2\u53ef\u4ee5\u88c5\u5907\u5404\u79cd\u6b66\u5668\u548c\u9970\u54c1\uff0c\u540c\u65f6\u53ef\u4ee5\u901a\u8fc7\u5728\u9053\u5177\u5e97\u8d2d\u4e70\u5b9d\u77f3\u53bb\u94c1\u5320\u94fa\u63d0\u5347\u6b66\u5668\u548c\u9970\u54c1\u7684\u80fd\u529b\u3002*\u3000\u3000\u6e38\u620f\u4e2d\u6309\u4e0a\u4e0b\u5de6\u53f3\u952e\u6216\u80058/2/4/6\u952e\u53ef\u4ee5\u8fdb\u884c\u79fb\u52a8\u4ee5\u53ca\u83dc\u5355\u9009\u62e9\u3002\u63095\u952e\u6216\u8005\u786e\u8ba4\u952e\u53ef\u4ee5\u8fdb\u884c\u9009\u62e9\u83dc\u5355\u9879\u7684\u786e\u8ba4\u548c\u5bf9\u8bdd\u3002\u6309\u5de6\u8f6f\u952e\u53eb\u51fa\u7cfb\u7edf\u83dc\u5355\u3002\u5728\u7cfb\u7edf\u83dc\u5355\u4e2d\uff0c\u6309\u65b9\u5411\u952e\u9009\u62e9\u83dc\u5355\u9009\u9879\uff0c\u6309\u786e\u8ba4\u952e\u67e5\u770b\u548c\u8fdb\u5165\u4e0b\u4e00\u4e2a\u83dc\u5355\uff0c\u6309\u5de6\u8f6f\u952e\u786e\u8ba4\u64cd\u4f5c\u3002\u6309\u53f3\u8f6f\u952e\u8fd4\u56de\u4e0a\u4e00\u6b65\u3002*");
				hintImage = Image.createImage("/ui/jia.png");
				storyTitleImage = Image.createImage("/ui/js.png");
				gameplayTitleImage = Image.createImage("/ui/gz.png");
				controlsTitleImage = Image.createImage("/ui/sm.png");
				creditsTitleImage = Image.createImage("/ui/zz.png");
				settingsTitleImage = Image.createImage("/ui/sz.png");
				volumeLabelImage = Image.createImage("/ui/gu.png");
				soundLabelImage = Image.createImage("/ui/zo.png");
				soundFrameImage = Image.createImage("/ui/yl.png");
				optionsHintImage = Image.createImage("/ui/gg.png");
				switchImage = Image.createImage("/ui/off.png");
				digitsImage = Image.createImage("/ui/musnum.png");
				frameImage = Image.createImage("/ui/fff.png");
				helpTitleImage = Image.createImage("/ui/bz.png");
				this.images[0] = Image.createImage("/menu/logo1.png");
				this.images[1] = Image.createImage("/menu/logo2.png");
				this.images[2] = Image.createImage("/menu/menu.png");
				this.images[4] = Image.createImage("/menu/can.png");
				this.images[5] = Image.createImage("/menu/yes.png");
				this.images[6] = Image.createImage("/menu/no.png");
				this.images[7] = Image.createImage("/menu/any.png");
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else {
			// Without a splash the sound prompt and title are skipped and the main menu shows at
			// once.
			GameMidlet.applyVolume();
			this.state = 1;
		}

		// Slots 3 and 10 load the same background, because the sound prompt uses 3 and the
		// sub-screens use 10.
		try {
			this.images[3] = Image.createImage("/ui/back.png");
			this.images[8] = Image.createImage("/menu/menuw.png");
			this.images[9] = Image.createImage("/npc/xl.png");
			this.images[10] = Image.createImage("/ui/back.png");
			this.images[12] = Image.createImage("/ui/about.png");
			this.images[13] = Image.createImage("/ui/gy.png");
			this.images[14] = Image.createImage("/ui/break.png");
			this.images[15] = Image.createImage("/ui/que.png");
			this.images[17] = Image.createImage("/ui/help.png");
			this.images[18] = Image.createImage("/ui/miss.png");
			this.images[20] = Image.createImage("/ui/ch.png");
		} catch (IOException e) {
			e.printStackTrace();
		}

		// Each of the four frames 18..21 appears twice, so the cursor animates at half the 33 ms
		// frame rate.
		int[] sequence = new int[]{18, 18, 19, 19, 20, 20, 21, 21};
		this.cursor = new SpriteAnimation(this.images[9], 16, 32);
		this.cursor.setSequence(sequence);
		// (93, 17) is the first of the seven menu rows, which sit 24 pixels apart from y 17 to y
		// 161.
		this.cursor.setPosition(93, 17);
	}

	/**
	 * Stops music when the canvas is hidden. It applies only while the loop is running and sound
	 * is on, because the player is not playing otherwise.
	 */
	protected final void hideNotify() {
		if (this.running) {
			if (soundOn) {
				try {
					GameMidlet.player.stop();
				} catch (MediaException e) {
					e.printStackTrace();
				}
			}

		}
	}
	
	/**
	 * Resumes music through applyVolume when the canvas is shown again, unless sound is off.
	 */
	protected final void showNotify() {
		if (!BattleCanvas.isTamperedKey11Again()) {
			if (soundOn) {
				GameMidlet.applyVolume();
			}

		}
	}

	public final void keyPressed(int keyCode) {
		if (this.loadingStarted) return;
		// In the main menu the key code pairs -1/50 and -2/56 move the cursor one row up or down,
		// stopping at y 17 and y 161. The pairs -5/53 act on the row under the cursor.
		if (this.state == 1) {
			if (keyCode != -1 && keyCode != 50) {
				if (keyCode != -2 && keyCode != 56) {
					if (keyCode == -5 || keyCode == 53) {
						if (this.cursor.getY() == 17) {
							this.midlet.loading = false;
						} else if (this.cursor.getY() == 41) {
							try {
								RecordStore store;
								// Opens the record store, creating it if absent, and sets loading
								// to true only when a save record exists. With no records the
								// second row behaves like the first.
								if ((store = RecordStore.openRecordStore("Game001", true)).getNumRecords() == 0) {
									this.midlet.loading = false;
								} else {
									this.midlet.loading = true;
								}

								store.closeRecordStore();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						
						// The cursor's y value identifies the menu row, so these cases must match
						// the row positions set by the translate calls.
						switch (this.cursor.getY()) {
							case 17:
							case 41:
								if (soundOn) {
									try {
										GameMidlet.player.stop();
									} catch (MediaException e) {
										e.printStackTrace();
									}
								}

								this.loadingStarted = true;
								return;
							case 65:
								this.state = 3;
								return;
							case 89:
								this.state = 8;
								return;
							case 113:
								this.state = -100;
								return;
							case 137:
								this.state = 2;
								return;
							case 161:
								this.state = 101;
								return;
						}
					}
				} else if (this.cursor.getY() < 161) {
					this.cursor.translate(0, 24);
					return;
				}
			} else if (this.cursor.getY() > 17) {
				this.cursor.translate(0, -24);
				return;
			}
			return;
		} else if (this.state == 2) {
			if (keyCode == -7) {
				this.state = 1;
			}
		} else if (this.state == 3) {
			// Up and down wrap helpIndex over 0..3. For example, down from row 3 gives 0 and up
			// from row 0 gives 3.
			if (keyCode != -1 && keyCode != 50) {
				if (keyCode != -2 && keyCode != 56) {
					if (keyCode == -5 || keyCode == 53 || keyCode == -6) {
						switch (this.helpIndex) {
							case 0:
								this.state = 4;
								break;
							case 1:
								this.state = 5;
								break;
							case 2:
								this.state = 6;
								break;
							case 3:
								this.state = 7;
						}
					}
				} else if (++this.helpIndex > 3) {
					this.helpIndex = 0;
				}
			} else if (--this.helpIndex < 0) {
				this.helpIndex = 3;
			}

			// This check runs after the navigation code above, so -7 always returns to the main
			// menu and resets the help row.
			if (keyCode == -7) {
				this.state = 1;
				this.helpIndex = 0;
			}
		} else if (this.state == 4 || this.state == 5 || this.state == 6 || this.state == 7) {
			adjustScrollSpeed(keyCode);
			if (keyCode == -7) {
				this.state = 3;
				MainCanvas.scrollSpeed = 1;
				MainCanvas.scrollY = 195;
			}
		} else if (this.state == 8) {
			handleOptionKey(keyCode);
			if (keyCode == -7) {
				this.state = 1;
				optionRow = 80;
				// Puts the menu cursor back on the options row at y 89, where the user came from.
				this.cursor.setPosition(93, 89);
			}
		}

		// The title screen advances on any key once the sound question is answered. Because this
		// test comes before the answer below, the key that answers the question does not also
		// leave the title.
		if (this.state == 0 && !this.askSound) {
			this.state = 1;
		}

		// -6 answers yes and -7 answers no to the sound prompt. The answer is accepted only after
		// the splash has finished.
		if (keyCode == -6) {
			if (!this.showSplash && this.askSound) {
				soundOn = true;
				GameMidlet.applyVolume();
				this.askSound = false;
			}
		} else if (keyCode == -7 && !this.showSplash && this.askSound) {
			soundOn = false;
			GameMidlet.applyVolume();
			this.askSound = false;
		}

	}

	/**
	 * Draws the text twice, first offset by one pixel in colour 3342336 and then in white, so each
	 * line gets a shadow.
	 */
	static void drawVendorHeader(Graphics graphics) {
		graphics.setColor(3342336);
		drawVendorLines(graphics, 89, 24);
		graphics.setColor(16777215);
		drawVendorLines(graphics, 88, 23);
	}

	/**
	 * Draws eight lines centred on textX (anchor 17 is HCENTER|TOP), each font height + 4 pixels
	 * below the last. The shifts << 1 and << 2 are the same as multiplying by 2 and 4.
	 */
	private static void drawVendorLines(Graphics graphics, int textX, int textY) {
		graphics.drawString("<运营商>", textX, textY, 17);
		graphics.drawString("示例运营", textX, textY + (GameMidlet.font.getHeight() + 4), 17);
		graphics.drawString("<开发商>", textX, textY + (GameMidlet.font.getHeight() + 4 << 1), 17);
		graphics.drawString("示例工作室", textX, textY + (GameMidlet.font.getHeight() + 4) * 3, 17);
		graphics.drawString("<客服电话>", textX, textY + (GameMidlet.font.getHeight() + 4 << 2), 17);
		graphics.drawString("000-00000000", textX, textY + (GameMidlet.font.getHeight() + 4) * 5, 17);
		graphics.drawString("<客服邮箱>", textX, textY + (GameMidlet.font.getHeight() + 4) * 6, 17);
		graphics.drawString("service@studio.example", textX, textY + (GameMidlet.font.getHeight() + 4) * 7, 17);
	}

	/**
	 * Lays out the four help-menu entries 18 pixels apart from y 76. The selection marker drawn in
	 * run uses the same 18-pixel step.
	 */
	static void drawMenuItems(Graphics graphics) {
		graphics.drawImage(helpTitleImage, 26, 5, 20);
		graphics.drawImage(frameImage, 3, 3, 20);
		graphics.drawImage(storyTitleImage, 63, 76, 20);
		graphics.drawImage(gameplayTitleImage, 63, 94, 20);
		graphics.drawImage(controlsTitleImage, 63, 112, 20);
		graphics.drawImage(creditsTitleImage, 63, 130, 20);
	}

	static void drawOptionsScreen(Graphics graphics) {
		graphics.drawImage(frameImage, 3, 3, 20);
		graphics.drawImage(settingsTitleImage, 26, 5, 20);
		graphics.drawImage(soundFrameImage, 75, 93, 20);
		graphics.drawImage(volumeLabelImage, 58, 113, 20);
		graphics.drawImage(soundLabelImage, 58, 92, 20);
		graphics.drawImage(optionsHintImage, 20, 198, 20);
		// The 13×13 clip shows one part of the switch image. Drawing it at x 112 or 13 pixels left
		// at x 99 selects which part is visible for on and off.
		graphics.setClip(112, 93, 13, 13);
		if (soundOn) {
			graphics.drawImage(switchImage, 112, 93, 20);
		} else {
			graphics.drawImage(switchImage, 99, 93, 20);
		}

		graphics.setClip(115, 115, 7, 10);
		// The digit strip has 7-pixel cells. Shifting it left by 7 * volumeLevel places that cell
		// in the clip, so level 3 draws the image at x 94 and shows pixels 21–27.
		graphics.drawImage(digitsImage, 115 - 7 * volumeLevel, 115, 20);
		graphics.setClip(0, 0, 240, 320);
	}

	/**
	 * Left (-3/52) and right (-4/54) behave the same on the sound row: each press flips sound on
	 * or off. On the volume row they step the level down or up within 1..9. Up and down just
	 * alternate between the only two rows, 80 and 101.
	 */
	static void handleOptionKey(int keyCode) {
		switch (keyCode) {
			case -4:
			case 54:
				if (optionRow == 101) {
					if (++volumeLevel > 9) {
						volumeLevel = 9;
					}

					GameMidlet.volume.setLevel((volumeLevel + 1) * 10);
				}

				if (optionRow == 80) {
					if (soundOn) {
						soundOn = false;

						try {
							GameMidlet.player.stop();
						} catch (MediaException e) {
							e.printStackTrace();
						}
					} else {
						soundOn = true;
						GameMidlet.applyVolume();
					}
				}
				break;
			case -3:
			case 52:
				if (optionRow == 101) {
					if (--volumeLevel < 1) {
						volumeLevel = 1;
					}

					GameMidlet.volume.setLevel((volumeLevel + 1) * 10);
				}

				if (optionRow == 80) {
					if (soundOn) {
						soundOn = false;

						try {
							GameMidlet.player.stop();
						} catch (MediaException e) {
							e.printStackTrace();
						}
					} else {
						soundOn = true;
						GameMidlet.applyVolume();
					}
				}
				break;
			case -2:
			case -1:
			case 50:
			case 56:
				if (optionRow == 80) {
					optionRow = 101;
				} else {
					optionRow = 80;
				}
		}

	}

	/**
	 * Up (-1/50) speeds the scroll and down (-2/56) slows it, clamped to 1..5.
	 */
	static void adjustScrollSpeed(int keyCode) {
		if (keyCode != -2 && keyCode != 56) {
			if (keyCode == -1 || keyCode == 50) {
				++scrollSpeed;
				if (scrollSpeed > 5) {
					scrollSpeed = 5;
				}
			}
		} else {
			--scrollSpeed;
			if (scrollSpeed < 1) {
				scrollSpeed = 1;
				return;
			}
		}

	}

	/**
	 * Advances the scroll and picks page 1, 2 or 3 by its start offset, then draws characters one
	 * by one from scrollY. Lines wrap once the running width reaches 150 pixels and step down by
	 * font height + 4. A page number outside 1..3 keeps the previous offsets.
	 */
	static void drawStoryText(Graphics graphics, int textX, int page) {
		graphics.drawImage(frameImage, 3, 3, 20);
		graphics.setColor(16777215);
		int lineWidth = 0;
		int textY = 0;
		scrollY -= scrollSpeed;
		if (page == 1) {
			graphics.drawImage(storyTitleImage, 26, 5, 20);
			textStart = 0;
			textEnd = 999;
		} else if (page == 2) {
			graphics.drawImage(gameplayTitleImage, 26, 5, 20);
			textStart = 288;
			textEnd = 999;
		} else if (page == 3) {
			graphics.drawImage(controlsTitleImage, 26, 5, 20);
			textStart = 575;
			textEnd = 999;
		}

		graphics.setClip(3, 21, 170, 163);

		for (int i = textStart; i < textEnd; ++i) {
			// '*' ends the current page
			if (helpText.charAt(i) == '*') {
				// The page restarts from y 195 only once its last line has reached y −20, that is,
				// when it has scrolled fully off the top.
				if (scrollY + textY <= -20) {
					scrollY = 195;
				}

				// Returning here leaves the text clip set. The run loop resets the clip at the
				// start of each help frame for this reason.
				return;
			}

			graphics.drawChar(helpText.charAt(i), textX + lineWidth, scrollY + textY, 20);
			if ((lineWidth += GameMidlet.font.charWidth(helpText.charAt(i))) >= 150) {
				lineWidth = 0;
				textY += GameMidlet.font.getHeight() + 4;
			}
		}

		graphics.setClip(0, 0, 240, 320);
	}

	/**
	 * Scrolls the credits like the help pages but restarts at a fixed −500, because the block
	 * height is fixed at twenty lines.
	 */
	static void drawCredits(Graphics graphics) {
		graphics.drawImage(frameImage, 3, 3, 20);
		graphics.drawImage(creditsTitleImage, 26, 5, 20);
		scrollY -= scrollSpeed;
		graphics.setClip(3, 21, 170, 163);
		if (scrollY <= -500) {
			scrollY = 195;
		}

		graphics.setColor(3342336);
		drawCreditLines(graphics, 89, scrollY + 1);
		graphics.setColor(16777215);
		drawCreditLines(graphics, 88, scrollY);
		graphics.setClip(0, 0, 240, 320);
	}

	/**
	 * Draws twenty lines at multiples of font height + 4. The << 3 and << 4 shifts stand for 8 and
	 * 16.
	 */
	static void drawCreditLines(Graphics graphics, int textX, int textY) {
		graphics.drawString("<总监制>", textX, textY, 17);
		graphics.drawString("孙一", textX, textY + (GameMidlet.font.getHeight() + 4), 17);
		graphics.drawString("<视觉设计>", textX, textY + (GameMidlet.font.getHeight() + 4 << 1), 17);
		graphics.drawString("XY 孙一 钱二", textX, textY + (GameMidlet.font.getHeight() + 4) * 3, 17);
		graphics.drawString("<程序设计>", textX, textY + (GameMidlet.font.getHeight() + 4 << 2), 17);
		graphics.drawString("孙一 周三 吴四", textX, textY + (GameMidlet.font.getHeight() + 4) * 5, 17);
		graphics.drawString("冯五 陈六", textX, textY + (GameMidlet.font.getHeight() + 4) * 6, 17);
		graphics.drawString("<美术人员>", textX, textY + (GameMidlet.font.getHeight() + 4) * 7, 17);
		graphics.drawString("XY 褚七", textX, textY + (GameMidlet.font.getHeight() + 4 << 3), 17);
		graphics.drawString("卫八 蒋九", textX, textY + (GameMidlet.font.getHeight() + 4) * 9, 17);
		graphics.drawString("<策划文案>", textX, textY + (GameMidlet.font.getHeight() + 4) * 10, 17);
		graphics.drawString("钱二", textX, textY + (GameMidlet.font.getHeight() + 4) * 11, 17);
		graphics.drawString("沈十 韩甲", textX, textY + (GameMidlet.font.getHeight() + 4) * 12, 17);
		graphics.drawString("<游戏配乐>", textX, textY + (GameMidlet.font.getHeight() + 4) * 13, 17);
		graphics.drawString("旋律工坊", textX, textY + (GameMidlet.font.getHeight() + 4) * 14, 17);
		graphics.drawString("<测试人员>", textX, textY + (GameMidlet.font.getHeight() + 4) * 15, 17);
		graphics.drawString("杨乙 朱丙", textX, textY + (GameMidlet.font.getHeight() + 4 << 4), 17);
		graphics.drawString("示例工作室", textX, textY + (GameMidlet.font.getHeight() + 4) * 17, 17);
		graphics.drawString("出品", textX, textY + (GameMidlet.font.getHeight() + 4) * 18, 17);
		graphics.drawString("2008版权所有", textX, textY + (GameMidlet.font.getHeight() + 4) * 19, 17);
	}

	/**
	 * After this call nextRandomStep must not run, because it reads the random field that is set
	 * to null here.
	 */
	public final void releaseLoadImages() {
		this.images[0] = null;
		this.images[1] = null;
		this.random = null;
	}

	/**
	 * Returns 0, 1 or 2. It returns 0 when BattleCanvas.isTamperedKey11Again() is true, in which
	 * case loadProgress does not grow.
	 */
	private int nextRandomStep() {
		return BattleCanvas.isTamperedKey11Again() ? 0 : Math.abs(this.random.nextInt() % 3);
	}

	public final void run() {
		if (BattleCanvas.isTamperedKey11()) {
			return;
		}

		while (this.running) {
			// Exit is deferred to the loop so that the player is closed and the midlet destroyed
			// from this thread. The check that follows ends the loop before anything more is
			// drawn.
			if (this.exitRequested) {
				this.running = false;
				if (soundOn) {
					GameMidlet.player.close();
				}
				this.midlet.notifyDestroyed();
			}

			if (!this.running) {
				return;
			}

			try {
				Thread.sleep(33L);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			if (this.loadingStarted) {
				// On the first loading frame all menu images and the cursor are dropped before the
				// two loading images are loaded, which frees memory for the game.
				if (!this.loadImagesReady) {
					for (int i = 0; i < this.images.length; ++i) {
						this.images[i] = null;
					}

					this.cursor = null;

					try {
						this.images[0] = Image.createImage("/menu/load1.png");
						this.images[1] = Image.createImage("/menu/load2.png");
					} catch (IOException e) {
						e.printStackTrace();
					}

					this.loadImagesReady = true;
				}

				Graphics g = this.screen;
				this.loadProgress += this.nextRandomStep();
				g.setColor(0);
				g.fillRect(0, 0, 240, 320);
				g.drawImage(this.images[0], 0, 76, 20);
				// Clips the filled bar image to loadProgress pixels wide, so it is revealed from
				// the left over the empty one. At an average of one pixel per frame, it passes 167
				// after about 168 frames.
				g.setClip(0, 76, this.loadProgress, 70);
				g.drawImage(this.images[1], 0, 76, 20);
				g.setClip(0, 0, 240, 320);
				if (this.loadProgress > 167) {
					this.running = false;
					// Sets running to false so the loop exits after this frame's flush.
					this.midlet.startGame();
				}

				if (!this.initDone && this.loadProgress > this.initThreshold) {
					this.midlet.initGame();
					this.initDone = true;
				}
			} else if (this.showSplash) {
				++this.splashTicks;
				if (this.splashTicks >= 0 && this.splashTicks < 30) {
					this.screen.setColor(16777215);
					this.screen.fillRect(0, 0, 176, 220);
					this.screen.drawImage(this.images[0], 88, 110, 3);
				} else if (this.splashTicks >= 30 && this.splashTicks < 60) {
					this.screen.drawImage(this.images[1], 0, 0, 20);
				} else {
					this.showSplash = false;
				}
			} else if (this.askSound) {
				this.screen.drawImage(this.images[3], 0, 0, 20);
				this.screen.drawImage(this.images[4], 3, 100, 20);
				this.screen.drawImage(this.images[6], 136, 197, 20);
				this.screen.drawImage(this.images[5], 11, 197, 20);
			} else {
				Graphics g = this.screen;
				switch (this.state) {
					case -100:
						// Opens the external service screen and then returns straight to the main
						// menu.
						ServiceLauncher.launch(this.midlet, this, "351A", "仙魔劫-背叛", "10", 176, 220, -6, -7);
						this.state = 1;
						break;
					case 0:
						g.drawImage(this.images[2], 0, 0, 20);
						// Draws the prompt image on blink ticks 1–4 and hides it on ticks 5–8.
						// Tick 9 resets the count, giving a nine-frame cycle.
						++this.blinkTicks;
						if (this.blinkTicks > 0 && this.blinkTicks <= 4) {
							g.drawImage(this.images[7], 94, 185, 20);
						}

						if (this.blinkTicks > 8) {
							this.blinkTicks = 0;
						}
						break;
					case 1:
						g.drawImage(this.images[8], 0, 0, 20);
						this.cursor.nextFrame();
						this.cursor.draw(g);
						break;
					case 2:
						g.drawImage(this.images[10], 0, 0, 20);
						g.drawImage(frameImage, 3, 3, 20);
						g.drawImage(this.images[12], 26, 5, 20);
						g.drawImage(this.images[13], 6, 4, 20);
						g.drawImage(this.images[14], 136, 197, 20);
						drawVendorHeader(g);
						break;
					case 3:
					case 4:
					case 5:
					case 6:
					case 7:
						// Resets the clip that drawStoryText may leave set, so that the background
						// is drawn in full.
						g.setClip(0, 0, 240, 320);
						g.drawImage(this.images[10], 0, 0, 20);
						g.drawImage(this.images[17], 6, 4, 20);
						g.drawImage(this.images[14], 136, 197, 20);
						if (this.state == 3) {
							g.drawImage(this.images[15], 11, 197, 20);
							g.drawImage(this.images[18], 22, 53, 20);
							drawMenuItems(g);
							// Places the marker beside the selected help row, 18 pixels per row
							// from y 78.
							g.drawImage(this.images[20], 43, 78 + this.helpIndex * 18, 20);
						} else if (this.state == 7) {
							g.drawImage(hintImage, 20, 198, 20);
							drawCredits(g);
						} else {
							g.drawImage(hintImage, 20, 198, 20);
							// Maps states 4–6 to pages 1–3. State 7 shows the credits.
							drawStoryText(g, 5, this.state - 3);
						}
						break;
					case 8:
						g.setClip(0, 0, 240, 320);
						g.drawImage(this.images[10], 0, 0, 20);
						g.drawImage(this.images[17], 6, 4, 20);
						g.drawImage(this.images[18], 22, 53, 20);
						g.drawImage(this.images[14], 136, 197, 20);
						drawOptionsScreen(g);
						this.cursor.setPosition(40, optionRow);
						this.cursor.nextFrame();
						this.cursor.draw(g);
						// Back on the menu's options row: back may switch to the menu while this
						// frame draws, and a cursor left at (40, optionRow) is on no menu row.
						this.cursor.setPosition(93, 89);
						break;
					case 101:
						// Opens the service screen and then asks the loop to end the midlet on its
						// next pass.
						ServiceLauncher.launch(this.midlet, this, "351A", "仙魔劫-背叛", "10", 176, 220, -6, -7);
						this.exitRequested = true;
						break;
					default:
						break;
				}
			}

			this.flushGraphics();
		}
	}
}
