/*
 * Plays a scripted cutscene in four stages. Each stage gets its images, sprites and music from
 * loadStage, and render then advances it by one step per call. Within a stage, phase works as a
 * state machine: it moves on when timers run out, sprites reach set positions, a strip animation
 * from playPlay finishes, or the popup's textIndex reaches a set value. Stage 2 is a scripted
 * duel: drawTalk pages through the text buffer and switches phase at fixed character offsets,
 * attack phases swap sprite sheets and start a floating number through doDuChen and drawNumber,
 * and the panel's bar follows hp. The shared counters k, offsetX, timer and doJianMo_i carry
 * progress between frames, so they are reset whenever a phase hands over to a new animation.
 */
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class StoryScene {

	/**
	 * Replaced for stages 0, 2 and 3; stage 1 keeps the three sprites built for stage 0 and only
	 * repositions them.
	 */
	private SpriteAnimation[] sprites;
	/**
	 * Stage 0 allocates nine slots so that stage 1 can fill slots 4 to 8 without reallocating,
	 * which means stage 1 must directly follow stage 0.
	 */
	private Image[] images; // 动画使用的图片
	private GameView v;
	/**
	 * Runs 0 to 3; render moves it on and calls loadStage right after each change.
	 */
	byte stage = 0;
	/**
	 * Given to sprites[1] in stage 3 once it has walked to x 138.
	 */
	private int[] frameSeq = { 7, 7, 8, 8, 9, 9, 10, 10 };
	/**
	 * Each frame number in these tables is listed twice in a row.
	 */
	private int[] walkFrames;

	private int[] idleFrames, attackFrames, blinkFrames;
	private StringBuffer text;

	// ---------------------TRANSITION1------------------------

	private Random r; // 落花动画使用到的随机数

	private Image tao; // 落花的图片
	/**
	 * One row per petal: x, y, landing y, x step and y step; after a petal lands, column 3 is
	 * reused as a wait counter.
	 */
	private int[][] data; // 绘制落花的数据数组
	private int tempwidth; // 落花的宽度

	// ----------------------------------------------------------
	private int timer = 0; // 计时器

	/**
	 * Numbering is per stage; stage 2 also uses 90 and 91 for the enemy's attack animations.
	 */
	private byte phase = 0; // 故事进行到的状态
	/**
	 * Only stage 0 draws the background at this offset; it holds ±2 during the shake and 0
	 * otherwise.
	 */
	private int cX = 0; // 背景震动的偏移
	/**
	 * Counts playPlay calls so that offsetX advances on every second call.
	 */
	private int k = 0; // use for animation
	/**
	 * Current cell of the strip playPlay is drawing; phases reset it to 0 before starting a new
	 * strip.
	 */
	private int offsetX = 0; // number of animation

	/**
	 * Set by doJianMo and checked before drawing sprites[1] in stage 2; it keeps its last value
	 * after doJianMo stops being called.
	 */
	private boolean flickerVisible = true;

	// 敌机闪烁
	private boolean numberRising;
	private boolean showNumber;
	/**
	 * Picks the caption drawn in the stage 2 header; 0 shows none.
	 */
	byte skillId;
	private int numberX;
	private int numberY;
	private int numberValue;
	/**
	 * Starts at 5200, the same maximum that is drawn beside it; later drops by 1700, is set to 0,
	 * then to 2000.
	 */
	private int hp = 5200;
	/**
	 * Column of the 54 px wide portrait strip in images[11].
	 */
	private int portraitFrame; // 头像帧
	/**
	 * Step counter shared by doJianMo and timeReverse; phases zero it when an attack ends.
	 */
	private int doJianMo_i;
	/**
	 * tao1_i counts ticks of the floating number and tao1_j is its upward offset in pixels.
	 */
	private int tao1_j, tao1_i;
	/**
	 * Character index in text where the next page starts; attack phases add one so the trigger
	 * offset that fired is not matched again.
	 */
	int dialogIndex = 0;
	int charCount = 0;
	/**
	 * drawTalk sets these; pageBreak is only ever set true in this code.
	 */
	boolean pageBreak, textDone;
	/**
	 * Stage 3 background scroll, 8 px left per frame and wrapped at -176, so the loop repeats
	 * every 22 frames.
	 */
	private int scrollX;

	public StoryScene(GameView v) {
		int[] runFrames = { 2, 2, 3, 3, 4, 4, 5, 5 };
		walkFrames = new int[] { 13, 13, 14, 14, 15, 15, 16, 16 }; // 布帆02-04
		idleFrames = new int[] { 18, 18, 19, 19, 20, 20, 21, 21 }; // 布帆 05+06
		// ----------龙影志图片信息-------------------------------
		// 和DYY打斗的
		attackFrames = new int[] { 1, 1, 2, 2, 3, 3, 4, 4 }; // 悉梨

		blinkFrames = new int[] { 1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 6, 6, 7, 7, 8,
				8 }; // 段玉弈

		// ----
		int[] starFrames = { 1, 1, 2, 2 }; // 南极星

		// Must be assigned before loadStage, which plays music through it.
		this.v = v;
		// Must exist before loadStage, because stage 0 seeds the petal positions from it.
		r = new Random();
		loadStage(); // load the stage
	}

	/**
	 * Loads the resources for the current stage. An IOException is only printed, so a failed load
	 * leaves its slot null and the draw that follows fails.
	 */
	private void loadStage() { // load the scene and relative images
		switch (stage) {
		case 0:
			images = new Image[9];
			try {
				images[0] = Image.createImage("/map/map_hs.png");
				images[1] = Image.createImage("/npc/xhy.png");
				images[2] = Image.createImage("/npc/xl.png");
				images[3] = Image.createImage("/npc/lmy.png");
				tao = Image.createImage("/map/tao.png");
			} catch (IOException e) {
				e.printStackTrace();
			}
			this.sprites = new SpriteAnimation[3];
			// The three NPC sheets are cut into 16 by 32 frames.
			this.sprites[0] = new SpriteAnimation(this.images[1], 16, 32);
			this.sprites[1] = new SpriteAnimation(this.images[2], 16, 32);
			this.sprites[2] = new SpriteAnimation(this.images[3], 16, 32);
			this.sprites[0].setFrame(17);
			this.sprites[0].setPosition(82, 146);
			this.sprites[0].setSequence(idleFrames);
			this.sprites[1].setSequence(walkFrames);
			this.sprites[1].setPosition(190, 146);
			this.sprites[2].setSequence(walkFrames);
			this.sprites[2].setPosition(229, 162);

			int endY = 220; // 落花下落的终点
			tempwidth = 176;
			data = new int[20][5];
			for (int i = 0; i < data.length; i++) {
				// |nextInt % 176| ranges over 0..175, so x starts between 100 and 275.
				data[i][0] = Math.abs(r.nextInt() % tempwidth) + 100; // data[i][0]:
				// starting
				// point of x
				// axis
				data[i][1] = r.nextInt() % 220; // data[i][1]: starting point of
				// y axis
				data[i][2] = endY; // data[i][2] : end point of y axis
				// Gives a leftward drift of 2 to 4 px per frame; render uses the same expression
				// when it respawns a petal.
				data[i][3] = -Math.abs(r.nextInt() % 3) - 2; // data[i][3]:
				// move rate
				// of x axis
				data[i][4] = Math.abs(r.nextInt() % 5) + 5; // data[i][4] :
				// move rate
				// of y axis
			}
			v.midlet.playMusic("hs", true);
			break;

		// Reuses the nine-slot array from stage 0; slot 0 was nulled just before this call.
		case 1:
			try {
				images[0] = Image.createImage("/map/map_klp.png");
				images[4] = Image.createImage("/npc/mzsz.png");
				images[5] = Image.createImage("/npc/hqs.png");
				images[6] = Image.createImage("/npc/mzcx.png");
				images[7] = Image.createImage("/npc/xwmj.png");
				images[8] = Image.createImage("/npc/dyy_x.png");
			} catch (IOException e) {
				e.printStackTrace();
			}
			v.midlet.playMusic("dd", true);
			break;
		case 2: // 和DYY打斗的

			// A fresh array for the duel; slot 1 is the enemy sheet for sprites[0] and slot 2 the
			// hero sheet for sprites[1].
			this.images = new Image[18];
			this.sprites = new SpriteAnimation[2];

			try {
				images[0] = Image.createImage("/action/lkzd.png");
				images[1] = Image.createImage("/action/dyy.png");
				images[2] = Image.createImage("/action/lyz.png");
				images[3] = Image.createImage("/action/dyygj.png");
				images[4] = Image.createImage("/action/lyzgj.png");
				images[5] = Image.createImage("/action/qxjm.png");
				images[6] = Image.createImage("/action/axyl.png");
				images[7] = Image.createImage("/action/zybf.png");
				images[8] = Image.createImage("/fight/form.png");
				images[9] = Image.createImage("/fight/num.png");
				images[10] = Image.createImage("/fight/numx.png");
				images[11] = Image.createImage("/action/dyyh.png");
				images[12] = Image.createImage("/herd/talk.png");
				images[13] = Image.createImage("/fight/bar.png");
				images[14] = Image.createImage("/action/ckj.png");
				images[15] = Image.createImage("/fight/hp.png");
				images[16] = Image.createImage("/fight/mp.png");
				images[17] = Image.createImage("/fight/form1.png");

			} catch (IOException e) {
				e.printStackTrace();
			}
			this.sprites[0] = new SpriteAnimation(this.images[1], 46, 62);
			this.sprites[1] = new SpriteAnimation(this.images[2], 46, 61);
			this.sprites[0].setSequence(attackFrames);
			this.sprites[1].setSequence(attackFrames);
			this.sprites[0].setPosition(125, 55);
			this.sprites[1].setPosition(15, 56);

			// Pages are separated by '/' and the buffer ends at '*'; drawTalk's trigger offsets
			// are indexes into this string, so any edit to it shifts them.
			text = new StringBuffer(
					"\u5218\u5f71\u5fd7\uff1a\u54c8\u54c8\u54c8\uff01\u8001\u5bb6\u4f19\u4f60\u6ca1\u60f3\u5230\u4f1a\u6709\u4eca\u5929\u5427\uff01\u5982\u679c\u4f60\u73b0\u5728\u5c06\u5492\u6cd5\u8bf4\u51fa\u6765\uff0c\u6211\u6216\u8bb8\u4f1a\u8003\u8651\u7559\u4f4f\u4f60\u7684\u547d\u3002/\u6bb5\u6631\u5955\uff1a\u4f60\u4f11\u60f3\uff01/1\u5218\u5f71\u5fd7\uff1a\u54fc~\u6b7b\u5230\u4e34\u5934\u8fd8\u5634\u786c\uff01/1\u6bb5\u6631\u5955\uff1a\u6b7b\u5fc3\u5427\uff01\u5c31\u7b97\u6211\u6b7b\u4e5f\u4e0d\u4f1a\u544a\u8bc9\u4f60\u7684\uff01\u4e03\u5251\u661f\u8292\uff01/1\u5218\u5f71\u5fd7\uff1a\u7ed9\u4f60\u673a\u4f1a\u4f60\u4e0d\u8981\uff01\u6697\u661f\u9668\u843d\uff01/1\u6bb5\u6631\u5955\uff1a\u54b3~\u6211\u7edd\u5bf9\u4e0d\u4f1a\u8ba9\u4f60\u5f97\u624b\u7684\u3002\u771f\u5143\u7206\u53d1\uff01/1\u5218\u5f71\u5fd7\uff1a\u4f60\u75af\u4e86\uff01\u7adf\u7136\u7206\u53d1\u767e\u5e74\u771f\u5143\uff0c\u8fd9\u6837\u4f60\u53ef\u662f\u4f1a\u5f62\u795e\u4ff1\u706d\u7684\uff01/\u6bb5\u6631\u5955\uff1a\u54fc\uff01\u5c31\u7b97\u6211\u5f62\u795e\u4ff1\u706d\u4e5f\u4e0d\u4f1a\u8ba9\u4f60\u76ee\u7684\u5f97\u901e\uff01\u7ed3\u754c-\u6b21\u7a7a\u95f4\uff01/*");
			v.midlet.playMusic("ddf", true);
			break;

		case 3:
			this.images = new Image[5];
			this.sprites = new SpriteAnimation[2];
			try {
				images[0] = Image.createImage("/action/map_ckj.png");
				images[1] = Image.createImage("/npc/dyy_x.png");
				images[2] = Image.createImage("/npc/xl.png");
				images[3] = Image.createImage("/npc/lmy.png");
				images[4] = Image.createImage("/action/skzm.png");

			} catch (IOException e) {
				e.printStackTrace();
			}
			this.sprites[0] = new SpriteAnimation(this.images[2], 16, 32);
			this.sprites[1] = new SpriteAnimation(this.images[3], 16, 32);
			this.sprites[0].setSequence(idleFrames);
			this.sprites[1].setSequence(idleFrames);

			this.sprites[0].setPosition(54, 109);
			this.sprites[1].setPosition(72, 125);

			this.sprites[0].setFrame(12);
			this.sprites[1].setFrame(12);
			v.midlet.playMusic("ckj", true);
			break;
		}
	}

	/***
	 * @param img
	 *            图片资源
	 * @param dstX
	 *            动画坐标
	 * @param dstY
	 * @param clipW
	 *            clip宽
	 * @param clipH
	 * @param g
	 * @param maxIdx
	 *            最大帧
	 * @return 播放完最后一帧时为 true
	 */
	// 按 clip 宽逐帧剪辑播放一张横向排列的帧图
	private boolean playPlay(Image img, int dstX, int dstY, int clipW,
			int clipH, Graphics g, int maxIdx) {
		// Clips to one cell and draws the strip shifted left by offsetX cells, so that cell shows.
		// With maxIdx 6: calls 1 and 2 draw cell 0, calls 3 and 4 cell 1, and call 12 draws cell
		// 5, makes offsetX 6, resets both counters and returns true. Only one strip can be in
		// progress at a time, because the counters are fields.
		boolean b = false;
		g.setClip(dstX, dstY, clipW, clipH);
		g.drawImage(img, dstX - offsetX * clipW, dstY, 20);
		// Restores the full-screen clip so that later draws are not cut.
		g.setClip(0, 0, 240, 320);
		k++;
		if (k % 2 == 0)
			offsetX++;
		if (offsetX == maxIdx) {
			offsetX = 0;
			k = 0;
			b = true;
		}
		return b;
	}

	// 设置参数，暂时用于伤害数
	private void doDuChen(int x, int y, int value) {
		// When BattleCanvas.isTamperedKey7() is true, the previous number and position stay in
		// effect. numberY is always 40, whatever y is passed.
		Object o = null;
		if (BattleCanvas.isTamperedKey7())
			return;
		numberX = x;
		numberY = 40;
		numberValue = value;
	}

	/**
	 * Draws number right-aligned, rightmost digit at dstX. Each digit is a 7 px cell at digit*7 in
	 * the strip, and cells are placed 6 px apart; clipSrcY is used as the clip height. Example:
	 * 1300 at dstX 42 draws 0, 0, 3, 1 at x 42, 36, 30, 24.
	 */
	private void drawNumber(Graphics g, Image img, int number, int dstX,
			int dstY, int clipDstY, int clipSrcY) {
		Object o = null;
		if (BattleCanvas.isTamperedKey7())
			return;

		if (number != 0) {
			int rest = number;
			int length = String.valueOf(number).length();
			// 从个位开始向左逐位绘制
			for (int n = 0; n < length; n++) {
				int srcX = rest % 10 * 7;
				int x = dstX - n * 7 + n;
				g.setClip(x, dstY, 7, clipSrcY);
				g.drawImage(img, x - srcX, dstY, 20);
				g.setClip(0, 0, 240, 300);
				rest /= 10;
			}
			return;
		}
		// Zero draws the strip's first cell unshifted.
		g.setClip(dstX, dstY, 7, clipSrcY);
		g.drawImage(img, dstX, dstY, 20);
		g.setClip(0, 0, 240, 320);
	}

	/**
	 * 攻击时让 sprites[1] 先后退再前进，并闪烁
	 * 
	 * @param fromX
	 * @param toX
	 */
	private void doJianMo(int fromX, int toX) {

		// The same counter drives both the flicker and the movement. sprites[1] is drawn only
		// while flickerVisible is true, so it shows every other call.
		doJianMo_i++;
		if (doJianMo_i % 2 == 0)
			flickerVisible = true;
		else
			flickerVisible = false;
		// For steps 1..fromX it moves left by step+2, then for steps up to toX it moves right by
		// step-fromX+2. With (3, 6) that is 3+4+5 px left and then 3+4+5 px right, so the sprite
		// ends where it started; after toX, calls only flicker.
		if (doJianMo_i <= fromX) {
			sprites[1].translate(-(doJianMo_i + 2), 0);
		} else if (doJianMo_i > fromX && doJianMo_i <= toX) {
			sprites[1].translate((doJianMo_i - fromX + 2), 0);
		}

	}

	/**
	 * Flickers sprites[0] on the same counter doJianMo uses, shown on even counts, while the enemy
	 * attack strip plays.
	 */
	private void timeReverse() {
		doJianMo_i++;
		if (doJianMo_i % 2 == 0)
			sprites[0].setVisible(true);
		else
			sprites[0].setVisible(false);
	}

	/**
	 * Draws one page from dialogIndex at y 3, advancing x by each character's font width. It stops
	 * after 150 px, at a '/' that follows at least one character, or at '*'. At the start of a
	 * page whose index is one of the trigger offsets it switches phase instead; every trigger
	 * except 203 returns without drawing.
	 */
	private void drawTalk(Graphics g) {

		int pos = dialogIndex;
		int k = 0;
		// Reset on each call because the page is redrawn every frame.
		charCount = 0;

		g.setColor(0xFFFF99);
		textDone = false;
		while (k < 150) {
			if (k == 0) { // 一页对话刚开始刻
				// These offsets are only checked at the start of a page, when k is 0. For 55 and
				// 98 the enemy sprite is rebuilt from a 104 by 62 sheet that the attack phase
				// steps through.
				if (pos == 55) { // 是否该攻击了
					skillId = 1;
					phase = 1; // 变换状态
					images[1] = null;
					sprites[0] = null;

					try {
						images[1] = Image.createImage("/action/dyy_1.png");
					} catch (IOException e) {
						e.printStackTrace();
					}
					sprites[0] = new SpriteAnimation(this.images[1], 104, 62);
					sprites[0].setPosition(67, 55);
					sprites[0].setSequence(blinkFrames);
					return;
				} else if (pos == 71) { // 是否该攻击了
					skillId = 2;
					phase = 4; // 变换状态
					return;
				} else if (pos == 98) { // 是否该攻击了
					skillId = 3;
					phase = 7; // 变换状态
					portraitFrame = 1;
					images[1] = null;
					sprites[0] = null;

					try {
						images[1] = Image.createImage("/action/dyy_1.png");
					} catch (IOException e) {
						e.printStackTrace();
					}
					sprites[0] = new SpriteAnimation(this.images[1], 104, 62);
					sprites[0].setPosition(67, 55);
					sprites[0].setSequence(blinkFrames);
					return;
				} else if (pos == 117) { // 是否该攻击了 图片结束以后
					phase = 10; // 变换状态
					skillId = 4;
					timer = 0;
					return;
				} else if (pos == 141) { // 是否该攻击了
					phase = 13; // 变换状态
					skillId = 5;
					return;
				} else if (pos == 203) {
					phase = 15;
					skillId = 6;
				}
			}
			if (text.charAt(pos) == '/') { // 到字尾（硬行换行）
				// A '/' at the start of a page moves dialogIndex past it for the next call.
				if (k != 0) { // 第一个字就行回车（空白的一页！）
					textDone = true;
					pageBreak = true;
					return;
				} else {
					dialogIndex++;
				}
			}
			// The end marker returns without setting textDone.
			if (text.charAt(pos) == '*') { // 到完结！
				return;
			} else {
				g.drawChar(text.charAt(pos), k + 2, 3, 20); // 继续对话
				pos++;
				charCount++;
			}
			k += GameMidlet.font.charWidth(text.charAt(pos - 1));
		}
		// Reached only when the page filled 150 px; pageBreak stays unchanged, which tells this
		// apart from a '/' ending.
		textDone = true;
	}

	/**
	 * Called once per frame; it both draws the current stage and advances its state.
	 */
	public final void render(Graphics g) {
		switch (stage) { // 背景 根据不同stage来进行划分
		case 0:
			int i;
			g.drawImage(images[0], cX, 0, 20);
			for (i = 0; i < sprites.length; i++)
				sprites[i].draw(g);
			// =============================================================================
			// =============================================================================
			// ----------------------Flowers Animations----------------------------
			i = 0;

			// A falling petal that leaves x -5..276 respawns at a new x and y -5. A landed petal
			// counts column 3 up by one each frame and restarts at y -5 once it passes 20, keeping
			// its x. For a step of -3 it rests 25 frames.
			for (i = 0; i < data.length; i++) { // 绘制梅花
				if (data[i][2] > data[i][1]) {
					if (data[i][0] < -5) {
						data[i][0] = Math.abs(r.nextInt() % tempwidth) + 100;
						data[i][1] = -5;
					} else if (data[i][0] > (tempwidth + 100)) {
						data[i][0] = Math.abs(r.nextInt() % tempwidth) + 100;
						data[i][1] = -5;
					} else {
						data[i][0] = data[i][0] + data[i][3];
						if (data[i][3] == 0)
							data[i][3] = -Math.abs(r.nextInt() % 3) - 2;
					}

					data[i][1] = data[i][1] + data[i][4];
				} else {
					if (data[i][3] > 20) {
						data[i][1] = -5;
						data[i][3] = -Math.abs(r.nextInt() % 3) - 2;
					} else
						data[i][3] = data[i][3] + 1;
				}
			}
			g.setColor(255, 255, 255);
			for (i = 0; i < data.length; i++)
				g.drawImage(tao, data[i][0], data[i][1], 20);

			switch (phase) {
			case 0:
				// timer holds at 11, so the popup shows after ten frames and stays shown until
				// textIndex reaches 25.
				timer++;
				if (timer > 10) {
					timer = 11;
					v.popup.hidden = false;
				}
				if (v.popup.textIndex == 25) {
					v.popup.hidden = true;
					phase = 1;
				}
				break;

			case 1:
				// Both walk left 2 px per frame. Sprite 1 stops after 41 steps at x 108, and
				// sprite 2 needs 52 steps to reach 125, so sprite 2 decides when phase 2 starts.
				if (this.sprites[1].getX() >= 110) {
					this.sprites[1].nextFrame();
					this.sprites[1].translate(-2, 0);
				} else {
					this.sprites[1].setFrame(12);
				}

				if (this.sprites[2].getX() >= 127) {
					this.sprites[2].nextFrame();
					this.sprites[2].translate(-2, 0);
				} else {
					this.sprites[2].setFrame(12);
					phase = 2;
					v.popup.hidden = false;
				}
				break;

			case 2:
				// timer only counts on frames when textIndex is 417, so the sequence below waits
				// on the popup.
				if (v.popup.textIndex == 417) {
					v.popup.hidden = true;
					timer++;
				}
				// Frames 16 to 45 alternate ±2 px; the sprite shifts cancel out, so the sprites
				// end where they began. Then come a banner until 74, two frame poses, and phase 3
				// at 105.
				if (timer > 15 && timer <= 45) { // 画面震动
					if (timer % 2 == 0) {
						cX = 2;
						for (i = 0; i < this.sprites.length; i++)
							this.sprites[i].setPosition(
									this.sprites[i].getX() + 2,
									this.sprites[i].getY());
					} else {
						cX = -2;
						for (i = 0; i < this.sprites.length; i++)
							this.sprites[i].setPosition(
									this.sprites[i].getX() - 2,
									this.sprites[i].getY());
					}
				} else if (timer > 45 && timer < 75) {
					cX = 0;
					g.drawImage(v.popup.bubbleImage, 0, 0, 20);
					g.setColor(0xFF9900);
					g.drawString("轰隆！！！", 2, 2, 20);
				} else if (timer >= 75 && timer < 95) {
					this.sprites[1].setFrame(17);
				} else if (timer >= 95 && timer < 105) {

					this.sprites[1].setFrame(12);
				} else if (timer >= 105) {
					phase = 3;
					v.popup.hidden = false;

					this.sprites[1].setSequence(idleFrames);
					this.sprites[2].setSequence(idleFrames);
				}
				break;

			case 3:
				if (v.popup.textIndex == 447) {
					v.popup.hidden = true;
					timer++;
					// timer carries on from 105, so the walk right at 3 px per frame starts after
					// frame 116.
					if (timer > 115) {
						timer = 116;
						for (i = 0; i < this.sprites.length; i++) {
							this.sprites[i].nextFrame();
							this.sprites[i].translate(3, 0);
						}
						if (this.sprites[1].getX() > 220) {
							// Dropped before loadStage replaces slot 0, so the old and new
							// background are never both held.
							images[0] = null;

							stage = 1;
							loadStage();

							timer = 0;
							phase = 0;

							for (i = 0; i < this.sprites.length; i++) {
								this.sprites[i].setSequence(idleFrames);
							}

							// Places the sprites off screen to the left for stage 1's walk-in.
							this.sprites[0].setPosition(-30, 164);
							this.sprites[1].setPosition(-47, 119);
							this.sprites[2].setPosition(-70, 135);

							v.switchPopup(1, true, true);
							v.popup.hidden = false;
							GameMidlet.applyVolume();
						}
					}
				}
				break;
			default:
				break;
			}
			break;

		case 1:
			g.drawImage(images[0], 0, 0, 20);
			g.drawImage(images[8], 85, 152, 20);
			// Phases run 0, 11, 1, 12, 2, 13, 3, 4, 5, 6, 7, after which stage 2 loads.
			switch (phase) {
			case 0:
				if (v.popup.textIndex == 80) {
					v.popup.hidden = true;
					phase = 11;
				}
				break;
			case 1:

				g.drawImage(images[4], 103, 132, 20);
				if (v.popup.textIndex == 98) {
					v.popup.hidden = true;
					phase = 12;
				}
				break;
			case 2: // -------------- 张三异变--- //
				g.drawImage(images[4], 103, 132, 20);
				for (i = 0; i < sprites.length; i++)
					sprites[i].draw(g);
				if (v.popup.textIndex == 123) {
					phase = 13;
				}
				break;
			case 3: // 迷宗邪涛zong
				g.drawImage(images[4], 103, 132, 20);
				for (i = 0; i < sprites.length; i++)
					sprites[i].draw(g);
				if (playPlay(images[7], 45, 122, 48, 75, g, 6)) {
					this.sprites[0].setFrame(11);
					v.popup.hidden = false;
					phase = 4;
				}
				break;
			case 4:
				if (v.popup.textIndex != 151)
					g.drawImage(images[4], 103, 132, 20);
				for (i = 0; i < sprites.length; i++)
					sprites[i].draw(g);
				if (v.popup.textIndex == 151) {
					v.popup.hidden = true;
					// timer is 4 from phase 11, so this flicker lasts 9 frames, up to 13, before
					// the strip plays.
					if (timer != 13) {
						timer++;
						if (timer % 2 == 0)
							g.drawImage(images[4], 103, 132, 20);
					}
					if (timer == 13) {
						if (playPlay(images[6], 38, 138, 64, 64, g, 6)) {
							phase = 5;
							v.popup.hidden = false;
						}
					}
				}
				break;
			case 5:
				g.drawImage(images[4], 62, 156, 20);
				for (i = 0; i < sprites.length; i++)
					sprites[i].draw(g);
				if (v.popup.textIndex == 180) {
					v.popup.hidden = true;
					phase = 6;
				}
				break;
			case 6: // 段玉弈取胜
				sprites[1].draw(g);
				sprites[2].draw(g);
				// timer continues from 13: the sprite flickers until 23, the banner shows from 24
				// to 53, and phase 7 begins on 54.
				timer++;
				if (timer % 2 == 0 && timer <= 23) {
					g.drawImage(images[4], 62, 156, 20);
					sprites[0].draw(g);
				}
				if (timer > 23) {
					g.drawImage(v.popup.bubbleImage, 0, 0, 20);
					g.setColor(0xFF9900);
					g.drawString("魔族使者带走萧恒月", 2, 2, 20);
					if (timer > 23 + 30) {
						phase = 7;
						v.popup.hidden = false;
					}
				}
				break;
			case 7:
				sprites[1].draw(g);
				sprites[2].draw(g);
				if (v.popup.textIndex == 211) {
					for (i = 0; i < sprites.length; i++)
						sprites[i] = null;
					for (i = 0; i < images.length; i++)
						images[i] = null;
					stage = 2;
					loadStage();
					timer = 0;
					phase = 0;

					v.switchPopup(0, true, false);
					GameMidlet.applyVolume();
				}
				break;

			case 11:
				if (playPlay(images[6], 76, 116, 64, 64, g, 6)) {
					// -----------------------清除背景 加入张三-------------------------------------------
					timer = 4;
					v.popup.hidden = false;
					phase = 1;
				}

				break;
			case 12: // ----------------------- 萧恒月逃跑-------------------------------------------
				g.drawImage(images[4], 103, 132, 20);
				// Walks right 3 px per frame; sprite 0 goes from -30 to 48 in 26 steps.
				if (sprites[0].getX() <= 46) {
					for (i = 0; i < sprites.length; i++) {
						sprites[i].nextFrame();
						sprites[i].translate(3, 0);
					}
				} else {

					v.popup.hidden = false;
					for (i = 0; i < sprites.length; i++)
						sprites[i].setFrame(17);
					phase = 2;
				}
				for (i = 0; i < sprites.length; i++)
					sprites[i].draw(g);
				break;
			case 13: // ---------------刘
						// 乱出场
						// 太虚金魔动画-------------------------------------------
				g.drawImage(images[4], 103, 132, 20);
				for (i = 0; i < sprites.length; i++)
					sprites[i].draw(g);
				if (v.popup.textIndex == 146) {
					v.popup.hidden = true;
				}
				// The strip loops until one of its finishing calls happens while the popup is
				// hidden; a finish before textIndex 146 is lost and the strip restarts.
				if (playPlay(images[5], 17, 155, 80, 64, g, 8)
						&& v.popup.hidden) { // 动画播完再继续状态
					phase = 3;
				}
				break;

			}
			break;

		// Phases run 0, 1, 2, 3, 4, 90, 5, 6, 7, 8, 9, 10, 91, 11, 12, 13, 14, 15, 16. Talk phases
		// wait for drawTalk to reach the next trigger, and number phases wait for the floating
		// number to finish.
		case 2:
			g.drawImage(images[0], 0, 0, 20);

			sprites[1].nextFrame();
			if (flickerVisible)
				sprites[1].draw(g);

			sprites[0].nextFrame();
			sprites[0].draw(g);

			// 显示血量
			g.setColor(0x999966);
			g.fillRect(0, 0, 176, GameMidlet.font.getHeight() + 4);
			g.setColor(0x996600);
			g.fillRect(1, 1, 174, GameMidlet.font.getHeight() + 2);
			// 显示伤害数字
			if (showNumber) {
				drawNumber(g, images[9], numberValue, numberX, numberY - tao1_j, 7, 10);
				if (numberRising) {
					if (++tao1_i < 18)
						tao1_j += 2;
					else {
						showNumber = false;
						tao1_i = 0;

						tao1_j = 0;
						if (phase == 2) {
							phase = 3;
						}
						if (phase == 5) {
							phase = 6;
							skillId = 0;
						}
						if (phase == 8) {
							phase = 9;
							skillId = 0;
						}
						if (phase == 11) {
							phase = 12;
							skillId = 0;
						}
					}
				} else {
					if (++tao1_i % 2 == 0)
						tao1_j = 1;
					else
						tao1_j = -1;
					if (tao1_i > 6)
						numberRising = true;
				}
			}

			switch (phase) {

			case 0: { // 开场若干xx叙述对话 e.g..等等
				drawTalk(g);
				break;
			}

			case 1: // DYY向ZM
					// 攻击 -------------------------------------------
			{
				// Once sprites[0]'s sequence index passes 10, sprites[1] recoils and the attack
				// strip plays; when the index reads 16, the attack ends.
				if (this.sprites[0].getSequenceIndex() > 10) {
					this.doJianMo(3, 6);
					playPlay(images[3], 0, 43, 96, 75, g, 6);
				}
				if (this.sprites[0].getSequenceIndex() == 16) {
					showNumber = true;
					numberRising = false;
					doDuChen(42, 40, 1300);
					// The strip may stop mid-play, so its counters are cleared for the next strip.
					offsetX = 0;
					k = 0;
					phase = 2;
					doJianMo_i = 0;
					dialogIndex++;
					images[1] = null;

					try {
						images[1] = Image.createImage("/action/dyy.png");
					} catch (IOException e) {
						e.printStackTrace();
					}
					sprites[0] = new SpriteAnimation(this.images[1], 46, 62);
					sprites[0].setPosition(125, 55);
					sprites[0].setSequence(attackFrames);
				}
				break;
			}
			case 3:
				skillId = 0;
				drawTalk(g);
				break;
			case 4: // 刘影志 七星攻击
			{
				images[2] = null;
				sprites[1] = null;

				try {
					images[2] = Image.createImage("/action/lyz_1.png");
				} catch (IOException e) {
					e.printStackTrace();
				}
				sprites[1] = new SpriteAnimation(this.images[2], 60, 77);
				sprites[1].setPosition(0, 40);
				sprites[1].setSequence(attackFrames);

				// The sheet swap happens once, then phase 90 plays the attack.
				phase = 90;
				break;
			}
			case 6:
				drawTalk(g);
				break;
			case 7: // 段玉奈 准备结界
					// ---------------------------------------------
				{
					doJianMo(6, 12);
					if (this.sprites[0].getSequenceIndex() < 13) {
						// Clip widths and positions are tuned per strip; the width must match the
						// strip's cell size.
						playPlay(images[5], -5, 4, 93, 138, g, 5);
					}
					if (this.sprites[0].getSequenceIndex() == 16) {
						phase = 8;
						showNumber = true;
						numberRising = false;
						offsetX = 0;
						k = 0;
						doJianMo_i = 0;
						dialogIndex++;
						doDuChen(42, 40, 3600);

						images[1] = null;

						try {
							images[1] = Image.createImage("/action/dyy.png");
						} catch (IOException e) {
							e.printStackTrace();
						}
						sprites[0] = new SpriteAnimation(this.images[1], 46, 62);
						sprites[0].setPosition(125, 55);
						sprites[0].setSequence(attackFrames);

						portraitFrame = 0; // DYY动画

					}
					break;
				}

			case 9:
				drawTalk(g);
				break;
			case 10: // 段玉奈用了七剑星芒
			{
				images[2] = null;
				sprites[1] = null;

				try {
					images[2] = Image.createImage("/action/lyz_1.png");
				} catch (IOException e) {
					e.printStackTrace();
				}
				sprites[1] = new SpriteAnimation(this.images[2], 60, 77);
				sprites[1].setPosition(0, 40);
				sprites[1].setSequence(attackFrames);

				phase = 91;
				break;
			}
			case 12:
				drawTalk(g);
				break;

			case 13: // 麒麟剑法
			{
				if (playPlay(images[7], 107, 60, 78, 59, g, 6)) {

					portraitFrame = 0; // DYY动画
					phase = 14;
					dialogIndex++;

					images[1] = null;
					sprites[0] = null;

					try {
						images[1] = Image.createImage("/action/dyy.png");
					} catch (IOException e) {
						e.printStackTrace();
					}
					sprites[0] = new SpriteAnimation(this.images[1], 46, 62);
					sprites[0].setPosition(125, 55);
					sprites[0].setSequence(attackFrames);
					skillId = 0;

					// Replaces the 0 set in phase 91, so the bar shows 20 px.
					hp = 2000;
				}
				break;
			}
			case 14:

				drawTalk(g);
				break;
			case 15: // 段玉奈用次空间捕获 刘麦妹

			{
				if (playPlay(images[14], 71, 55, 136, 83, g, 7)) {
					phase = 16;
				}
				break;

			}
			case 16:
				for (i = 0; i < sprites.length; i++){
					sprites[i] = null;
				}
				for (i = 0; i < images.length; i++){
					images[i] = null;
				}

				stage = 3;
				loadStage();
				timer = 0;
				phase = 0;

				v.switchPopup(2, false, true);
				v.popup.hidden = false;
				GameMidlet.applyVolume();
				// Returns at once because the images the panel below needs were just released.
				return;

			case 90: {

				++timer;
				timeReverse();
				// Eight cells take 16 frames, during which timeReverse flickers the enemy; the hp
				// drop to 3500 matches the number shown.
				if (playPlay(images[4], 95, 25, 92, 100, g, 8)) {
					images[2] = null;
					sprites[1] = null;
					try {
						images[2] = Image.createImage("/action/lyz.png");
					} catch (IOException e) {
						e.printStackTrace();
					}
					sprites[1] = new SpriteAnimation(this.images[2], 46, 61);
					sprites[1].setPosition(15, 56);
					sprites[1].setSequence(attackFrames);
					phase = 5;
					dialogIndex++;
					doJianMo_i = 0;
					showNumber = true;
					numberRising = false;
					doDuChen(144, 40, 1700);

					hp -= 1700;
				}
				break;
			}
			case 91: {
				++timer;
				timeReverse();
				// Ten cells take 20 frames. The enemy then gets a 40 by 48 sheet with a ten-entry
				// sequence and portrait column 2.
				if (playPlay(images[6], 88, 25, 108, 96, g, 10)) {

					phase = 11;
					dialogIndex++;
					doJianMo_i = 0;
					showNumber = true;
					numberRising = false;
					doDuChen(144, 40, 6200);
					hp = 0;

					images[2] = null;
					sprites[1] = null;
					try {
						images[2] = Image.createImage("/action/lyz.png");
					} catch (IOException e) {
						e.printStackTrace();
					}
					sprites[1] = new SpriteAnimation(this.images[2], 46, 61);
					sprites[1].setPosition(15, 56);
					sprites[1].setSequence(attackFrames);

					images[1] = null;
					sprites[0] = null;

					try {
						images[1] = Image.createImage("/action/dyy_2.png");
					} catch (IOException e) {
						e.printStackTrace();
					}
					this.sprites[0] = new SpriteAnimation(this.images[1],
							40, 48);
					sprites[0].setPosition(125, 69);


					int[] fullseqence=new int[]{1,1,1,1,1,2,2,2,2,2};
					sprites[0].setSequence(fullseqence);
					portraitFrame = 2;

				}
				break;
			}

			}

			g.setColor(0xFFCC00);

			// Captions are centred on x 88 by anchor 17.
			switch (skillId) {
			case 1:
				g.drawString("段昱奕攻击", 88, 3, 17);
				break;
			case 2:
				g.drawString("刘影志攻击", 88, 3, 17);
				break;
			case 3:
				g.drawString("七星剑芒", 88, 3, 17);
				break;
			case 4:
				g.drawString("暗星陨落", 88, 3, 17);
				break;
			case 5:
				g.drawString("真元爆发", 88, 3, 17);
				break;
			case 6:
				g.drawString("次空间", 88, 3, 17);
				break;
			}
			g.drawImage(images[12], 0, 160, 20);
			g.drawImage(images[8], 0, 142, 20);
			g.drawImage(images[17], 0, 142, 20);
			// 绘制头像
			g.setClip(1, 162, 54, 29);
			g.drawImage(images[11], 1 - portraitFrame * 54, 162, 20);
			g.setClip(0, 0, 240, 320);
			g.drawImage(images[13], 1, 192, 20);
			drawNumber(g, images[10], hp, 19, 191, 7, 7);
			drawNumber(g, images[10], 5200, 48, 191, 7, 7);
			drawNumber(g, images[10], 5500, 19, 204, 7, 7);
			drawNumber(g, images[10], 5500, 48, 204, 7, 7);
			// The bar width is hp / 100, so 5200 gives 52 px and 2000 gives 20 px.
			g.setClip(2, 199, hp / 100, 3);
			g.drawImage(images[15], 2, 199, 20);
			// The second bar is always 52 px wide.
			g.setClip(2, 212, 52, 3);
			g.drawImage(images[16], 2, 212, 20);
			g.setClip(0, 0, 240, 320);

			break;

		case 3: {

			scrollX -= 8;
			if (scrollX <= -176)
				scrollX = 0;
			// Two copies 176 px apart cover the width while scrollX wraps.
			g.drawImage(images[0], scrollX, 70, 20);
			g.drawImage(images[0], 176 + scrollX, 70, 20);
			// After textIndex 62 the strip loops every 16 frames; only its first finish, while
			// timer is still 0, shows the popup and enters phase 1.
			if (v.popup.textIndex >= 62) { // 开头xx墨忽然出现
											// 破坏结界
											// ------------------------------------------------
				if (playPlay(images[4], 119, 81, 54, 54, g, 8)) {
					if (timer == 0) {
						v.popup.hidden = false;
						timer = 1;
						phase = 1; // 转状态
					}
				}

			}
			sprites[0].draw(g);
			sprites[1].draw(g);

			switch (phase) {
			case 0: {

				g.drawImage(images[1], 24, 118, 20);
				if (timer == 0) {
					if (v.popup.textIndex == 62) {
						v.popup.hidden = true;
					} else
						break;
				}
				break;
			}
			case 1:

			{
				if (v.popup.textIndex < 77)
					g.drawImage(images[1], 24, 118, 20);
				if (v.popup.textIndex == 77) {
					v.popup.hidden = true;
				} else
					break;
				// timer starts at 1 here, so the image flickers until 11, and 11 carries into
				// phase 2.
				timer++;
				if (timer % 2 == 0)
					g.drawImage(images[1], 24, 118, 20);
				if (timer > 10) {
					phase = 2;
					v.popup.hidden = false;
					break;
				}
				break;
			}

			case 2: // MZSZ走
			{
				if (v.popup.textIndex == 183) {
					v.popup.hidden = true;
				} else
					break;
				// Sprite 0 walks from 54 to 138 in 28 steps, then flickers while timer runs from
				// 12 to 16, and is then hidden with timer parked at 18.
				if (this.sprites[0].getX() < 138) {
					this.sprites[0].nextFrame();
					this.sprites[0].translate(3, 0);
				} else {
					if (timer < 18) {
						this.sprites[0].setFrame(6); // (6 stand. 7)(8)(9)(10
														// attack.)
						timer++;
					if (timer % 2 == 0)
						this.sprites[0].setVisible(false);
					else
						this.sprites[0].setVisible(true);
					if (timer > 15) {
						timer = 18;
						this.sprites[0].setVisible(false);
					}
					}
				}
				// Sprite 1 starts walking once sprite 0 passes 108, and goes from 72 to 138 in 22
				// steps.
				if (this.sprites[0].getX() > 108) {
					if (this.sprites[1].getX() < 138) {
						this.sprites[1].nextFrame();
						this.sprites[1].translate(3, 0);
					} else {
						this.sprites[1].setSequence(frameSeq); // (6 stand. 7)(8)(9)(10
																// attack.)
						phase = 3;
						break;
					}
				}
				break;
			}
			case 3: // MZSZ飞
			{
				// Rises 3 px per frame from 125 to 110, then flickers until timer passes 23,
				// starting from the 18 left by phase 2.
				if (this.sprites[1].getY() > 110) {
					this.sprites[1].nextFrame();

					this.sprites[1].translate(0, -3);
				} else {
					timer++;
					if (timer % 2 == 0)
						this.sprites[1].setVisible(false);
					else
						this.sprites[1].setVisible(true);
					if (timer > 23) {
						phase = 4;
						this.sprites[1].setVisible(false);
					}
					break;
				}
				break;
			}
			case 4: // END AND LOAD NEXT FLASH
				// Releases the stage's sprites and images and hands over to the next screen by
				// setting loading.
				this.sprites[0] = null;
				this.sprites[1] = null;
				for (i = 0; i < this.images.length; i++)
					this.images[i] = null;// Release memory
				// Load the new texts
				v.switchPopup(0, true, false);

				// Enter next interface
				v.loading = true;
				v.midlet.playMusic("cz", true);
				break;

			}
		}
			break;
		}
	}

}
