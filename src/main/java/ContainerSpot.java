/*
 * Treasure boxes for one map scene: finding which box the hero is at, giving its contents once,
 * and drawing the box markers and the found-item message. The constructor picks the marker strip
 * image from the scene code and the map's variant and facingRight. open() calls detectContainer(),
 * which turns the hero sprite's position and frame plus the map scroll into containerIndex. It
 * then grants items or builds an "empty" message, and calls reset() to open the dialog. drawText()
 * then reveals that message one character per call until it reaches '*', which sets textDone.
 * draw() paints each box as closed or opened from map.game.keysHeld, which also stops a box from
 * being looted twice.
 */
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One object per map scene, chosen by the scene code. It decides which box the player is standing
 * at, gives out its contents once, and draws the box markers and the found-item message. A box is
 * identified by its index: the same index selects the item, the count and the game's
 * keysHeld flag.
 */
public final class ContainerSpot {

	/**
	 * Owning scene; supplies the scroll offsets posX/posY, variant, facingRight and, through game,
	 * the hero sprite and keysHeld.
	 */
	MapScene	map;
	/**
	 * Two 22px-wide frames side by side: closed at x 0, opened at x 22. Stays null for scenes and
	 * variants the constructor does not list.
	 */
	Image		boxImage;

	/**
	 * Scene code passed in; selects the branch in the constructor, open(), detectContainer() and
	 * draw().
	 */
	private int		sceneCode;

	/**
	 * Text shown by drawText(); every message built here ends with '*', which drawText treats as
	 * its terminator.
	 */
	StringBuffer	message;
	/**
	 * Characters of this buffer are drawn in the highlight colour wherever they appear in message.
	 */
	StringBuffer	highlight;

	/**
	 * Item name per box index. Duplicate names (indices 1 and 16, 10 and 17) are separate boxes,
	 * because boxes are keyed by index, not by name.
	 */
	private String[] items = {
			"神仙茶", "淬火石", "止血散", "观音草", "蛇衔果", "凝心石", "修行法袍", "玉玲珑", // 0-7 
			"强化石", "天神丹", "刚玉石", "半月石", "琥珀项链(1孔)", "水晶勾玉(1孔)", "紫煌佩(2孔)", "金刚印(2孔)", // 8-15
			"淬火石", "刚玉石", "明光细甲", "巨齿剑", "疾风石", "青铜杖", "六甲天书", "麒麟法袍", // 16-23
			"雁翎细甲", "玄铁战甲" , "乾坤石", "昆仑石" // 24-27  
			};	// 宝箱物品名
	
	/**
	 * Quantity granted per box index, read with the same index as items and keysHeld.
	 */
	private int[] counts = {
			3, 3, 3, 3, 3, 3, 1, 1, // 0-7
			3, 3, 3, 3, 1, 1, 1, 1, // 8-15
			3, 3, 1, 1, 3, 1, 1, 1, // 16-23
			1, 1, 1, 3, 3           // 24-28
			};	// 宝箱物品数量
	
	/**
	 * Set only when detectContainer() returns true; open() reads it right after that call, so a
	 * stale value from an earlier call is never used.
	 */
	private int		containerIndex;

	/**
	 * Pen position for drawText(), recomputed from 0 on every call.
	 */
	private int		textX;
	private int		textY;
	/**
	 * Number of characters drawText() will try to draw; reset() sets it to 0 and each drawText()
	 * call adds one.
	 */
	private int		visibleChars;
	/**
	 * Set by drawText() once the '*' terminator is reached, i.e. the whole message is on screen.
	 */
	boolean			textDone;

	/**
	 * The image only needs to exist for the scene and variant combinations whose markers draw()
	 * paints; the same scene/variant tests appear in both places. On an IOException the trace is
	 * printed and boxImage stays null.
	 */
	public ContainerSpot(MapScene mapscene, int code) {
		map = mapscene;
		sceneCode = code;
		try {
			if (code == 5 || code == 7 || code == 9) {
				boxImage = Image.createImage("/map/box.png");
				return;
			}
			else if (code == 15) {
				// Scene 15 variant 2 uses facingRight to choose the strip, the same flag that
				// chooses box 19 or box 20 in detectContainer() and draw().
				if (map.variant == 1) {
					boxImage = Image.createImage("/map/box1.png");
					return;
				}
				if (map.variant == 2) {
					if (map.facingRight) {
						boxImage = Image.createImage("/map/box.png");
						return;
					}
					else {
						boxImage = Image.createImage("/map/box1.png");
						return;
					}
				}
			}
			else if (code == 11) {
				boxImage = Image.createImage("/map/box.png");
				return;
			}
			else if (code == 13) {
				// Scene 13 draws markers only for variants 2 and 3, so variant 1 loads nothing.
				if (map.variant != 1) {
					boxImage = Image.createImage("/map/box1.png");
					return;
				}
			}
			else if (code == 17) {
				boxImage = Image.createImage("/map/box1.png");
			}
			else if (code == 19) {
				if (map.variant == 3) {
					boxImage = Image.createImage("/map/box1.png");
					return;
				}
			}
		}
		catch (IOException ioexception) {
			ioexception.printStackTrace();
		}
	}

	/**
	 * Adds the item count times, one addItem call per unit, then calls rebuildItems once
	 * afterwards. Example: box 11 gives items[11] with counts[11] = 3, so addItem runs three times
	 * and the message reads 在箱子中发现了3个半月石。*.
	 */
	private void announceFound(String containerName, String itemName, int count) {
		for (int counter = 0; counter < count; counter++) {
			map.game.mission.itemUse.addItem(itemName);
		}
		map.game.mission.itemUse.rebuildItems();
		message = null;
		highlight = null;
		// Container name and item name together form the highlight set, so every character of
		// either one is coloured in the message.
		highlight = new StringBuffer(new StringBuffer(String.valueOf(containerName)).append(itemName).toString());
		message = new StringBuffer(new StringBuffer("在").append(containerName).append("中发现了").append(count).append("个").append(itemName).append("。*").toString());
	}

	/**
	 * Builds the "nothing left" message for a box already opened; it grants nothing and leaves
	 * keysHeld as it is.
	 */
	private void announceEmpty(String containerName) {
		if (BattleCanvas.isTamperedKey11Again()) {
			return;
		}
		message = null;
		highlight = null;
		highlight = new StringBuffer(containerName);
		message = new StringBuffer(new StringBuffer(String.valueOf(containerName)).append("里什么也没有了。*").toString());
	}

	/**
	 * Restarts the typewriter reveal from the first character and flags the game as showing a
	 * dialog. open() calls it after building any message.
	 */
	private void reset() {
		visibleChars = 0;
		textDone = false;
		map.game.dialogOpen = true;
	}

	/**
	 * Does nothing unless detectContainer() matches a box in this scene. On a match it takes one
	 * of two paths. For an unopened box it grants the box's items[i] and counts[i] and sets
	 * keysHeld[i] true. For an opened box it builds the "empty" message. Either way the dialog is
	 * then reset. Each case lists only the indices its scene's detectContainer branch can produce.
	 */
	public final void open() {
		switch (sceneCode) {
		default:
			break;
		case 5: // '\005'
			if (detectContainer()) {
				if (!map.game.keysHeld[containerIndex]) {
					if (containerIndex == 11) {
						announceFound("箱子", items[11], counts[11]);
					}
					else if (containerIndex == 12) {
						announceFound("箱子", items[12], counts[12]);
					}
					// Marked after granting, so the next open() at the same box takes the empty
					// branch.
					map.game.keysHeld[containerIndex] = true;
				}
				else {
					announceEmpty("箱子");
				}
				reset();
				return;
			}
			break;
		case 7: // '\007'
			if (detectContainer()) {
				if (!map.game.keysHeld[containerIndex]) {
					if (containerIndex == 13) {
						announceFound("箱子", items[13], counts[13]);
					}
					else if (containerIndex == 14) {
						announceFound("箱子", items[14], counts[14]);
					}
					map.game.keysHeld[containerIndex] = true;
				}
				else {
					announceEmpty("箱子");
				}
				reset();
				return;
			}
			break;
		case 9: // '\t'
			if (detectContainer()) {
				if (!map.game.keysHeld[containerIndex]) {
					if (containerIndex == 15) {
						announceFound("箱子", items[15], counts[15]);
					}
					else if (containerIndex == 16) {
						announceFound("箱子", items[16], counts[16]);
					}
					map.game.keysHeld[containerIndex] = true;
				}
				else {
					announceEmpty("箱子");
				}
				reset();
				return;
			}
			break;
		// Boxes 18 and 23 share one spot; the map variant decides which one detectContainer()
		// reports.
		case 11: // '\013'
			if (detectContainer()) {
				if (!map.game.keysHeld[containerIndex]) {
					if (containerIndex == 18) {
						announceFound("箱子", items[18], counts[18]);
					}
					else if (containerIndex == 23) {
						announceFound("箱子", items[23], counts[23]);
					}
					map.game.keysHeld[containerIndex] = true;
				}
				else {
					announceEmpty("箱子");
				}
				reset();
				return;
			}
			break;
		case 13: // '\r'
			if (detectContainer()) {
				if (!map.game.keysHeld[containerIndex]) {
					if (containerIndex == 21) {
						announceFound("箱子", items[21], counts[21]);
					}
					else if (containerIndex == 26) {
						announceFound("箱子", items[26], counts[26]);
					}
					else if (containerIndex == 27) {
						announceFound("箱子", items[27], counts[27]);
					}
					map.game.keysHeld[containerIndex] = true;
				}
				else {
					announceEmpty("箱子");
				}
				reset();
				return;
			}
			break;
		// Box 17 is variant 1; boxes 19 and 20 are variant 2, split by facingRight.
		case 15: // '\017'
			if (detectContainer()) {
				if (!map.game.keysHeld[containerIndex]) {
					if (containerIndex == 17) {
						announceFound("箱子", items[17], counts[17]);
					}
					else if (containerIndex == 19) {
						announceFound("箱子", items[19], counts[19]);
					}
					else if (containerIndex == 20) {
						announceFound("箱子", items[20], counts[20]);
					}
					map.game.keysHeld[containerIndex] = true;
				}
				else {
					announceEmpty("箱子");
				}
				reset();
				return;
			}
			break;
		case 17: // '\021'
			if (detectContainer()) {
				if (!map.game.keysHeld[containerIndex]) {
					if (containerIndex == 22) {
						announceFound("箱子", items[22], counts[22]);
					}
					map.game.keysHeld[containerIndex] = true;
				}
				else {
					announceEmpty("箱子");
				}
				reset();
				return;
			}
			break;
		case 19: // '\023'
			if (detectContainer()) {
				if (!map.game.keysHeld[containerIndex]) {
					if (containerIndex == 24) {
						announceFound("箱子", items[24], counts[24]);
					}
					else if (containerIndex == 25) {
						announceFound("箱子", items[25], counts[25]);
					}
					map.game.keysHeld[containerIndex] = true;
				}
				else {
					announceEmpty("箱子");
				}
				reset();
				return;
			}
			break;
		// Scenes 21 to 25 name the container (箱子, 桶, 柜子, 盒子) per index, so both the found and the
		// empty message repeat the index checks.
		case 21: // '\025'
			if (detectContainer()) {
				if (!map.game.keysHeld[containerIndex]) {
					if (containerIndex == 9) {
						announceFound("桶", items[9], counts[9]);
					}
					map.game.keysHeld[containerIndex] = true;
				}
				else {
					if (containerIndex == 9) {
						announceEmpty("桶");
					}
				}
				reset();
				return;
			}
			break;
		case 22: // '\026'
			if (detectContainer()) {
				if (!map.game.keysHeld[containerIndex]) {
					if (containerIndex == 10) {
						announceFound("桶", items[10], counts[10]);
					}
					map.game.keysHeld[containerIndex] = true;
				}
				else {
					if (containerIndex == 10) {
						announceEmpty("桶");
					}
				}
				reset();
				return;
			}
			break;
		case 23: // '\027'
			if (detectContainer()) {
				if (!map.game.keysHeld[containerIndex]) {
					if (containerIndex == 0) {
						announceFound("桶", items[0], counts[0]);
					}
					else if (containerIndex == 1) {
						announceFound("桶", items[1], counts[1]);
					}
					else if (containerIndex == 2) {
						announceFound("柜子", items[2], counts[2]);
					}
					else if (containerIndex == 3) {
						announceFound("柜子", items[3], counts[3]);
					}
					map.game.keysHeld[containerIndex] = true;
				}
				else {
					if (containerIndex == 0) {
						announceEmpty("桶");
					}
					else if (containerIndex == 1) {
						announceEmpty("桶");
					}
					else if (containerIndex == 2) {
						announceEmpty("柜子");
					}
					else if (containerIndex == 3) {
						announceEmpty("柜子");
					}
				}
				reset();
				return;
			}
			break;
		case 24: // '\030'
			if (detectContainer()) {
				if (!map.game.keysHeld[containerIndex]) {
					if (containerIndex == 4) {
						announceFound("柜子", items[4], counts[4]);
					}
					else if (containerIndex == 5) {
						announceFound("盒子", items[5], counts[5]);
					}
					else if (containerIndex == 6) {
						announceFound("桶", items[6], counts[6]);
					}
					map.game.keysHeld[containerIndex] = true;
				}
				else {
					if (containerIndex == 4) {
						announceEmpty("柜子");
					}
					else if (containerIndex == 5) {
						announceEmpty("盒子");
					}
					else if (containerIndex == 6) {
						announceEmpty("桶");
					}
				}
				reset();
				return;
			}
			break;
		case 25: // '\031'
			if (detectContainer()) {
				if (!map.game.keysHeld[containerIndex]) {
					if (containerIndex == 7) {
						announceFound("盒子", items[7], counts[7]);
					}
					else if (containerIndex == 8) {
						announceFound("柜子", items[8], counts[8]);
					}
					map.game.keysHeld[containerIndex] = true;
				}
				else {
					if (containerIndex == 7) {
						announceEmpty("盒子");
					}
					else if (containerIndex == 8) {
						announceEmpty("柜子");
					}
				}
				reset();
				return;
			}
			break;
		}
	}

	/**
	 * A box matches when the hero sprite lies inside an inclusive rectangle, its frame equals a
	 * given value, and, in scroll-tested scenes, the map offset is at a given value or range.
	 * Tests run in order and all are evaluated, so if two match, the later one sets
	 * containerIndex. Example: scene 5, posX == -2, sprite at (55, 80) with frame 6 passes the
	 * first test, so the result is index 11 and true.
	 */
	private boolean detectContainer() {
		boolean flag = false;
		switch (sceneCode) {
		default:
			break;
		case 5: // '\005'
			// Exact posX matches such as -2 and -176 mean the box can only be opened at that exact
			// scroll position.
			if (map.posX == -2 && map.game.hero.sprite.getX() >= 48
					&& map.game.hero.sprite.getX() <= 60 && map.game.hero.sprite.getY() <= 85 && map.game.hero.sprite.getY() >= 75 && map.game.hero.sprite.getFrame() == 6) {
				containerIndex = 11;
				flag = true;
			}
			// A second rectangle with another frame value reaches the same box 11 from a different
			// spot.
			if (map.posX == -2 && map.game.hero.sprite.getX() >= 70 && map.game.hero.sprite.getX() <= 72 && map.game.hero.sprite.getY() <= 75 && map.game.hero.sprite.getY() >= 63 && map.game.hero.sprite.getFrame() == 12) {
				containerIndex = 11;
				flag = true;
			}
			if (map.posX == -176 && map.game.hero.sprite.getX() >= 81 && map.game.hero.sprite.getX() <= 93 && map.game.hero.sprite.getY() <= 73 && map.game.hero.sprite.getY() >= 69 && map.game.hero.sprite.getFrame() == 6) {
				containerIndex = 12;
				flag = true;
			}
			break;
		case 7: // '\007'
			// This scene scrolls vertically, so the tests use posY and the sprite X, not the
			// sprite Y.
			if (map.posY >= -192 && map.posY <= -186 && map.game.hero.sprite.getX() >= 78 && map.game.hero.sprite.getX() <= 87 && map.game.hero.sprite.getFrame() == 6) {
				containerIndex = 13;
				flag = true;
			}
			if (map.posY >= -180 && map.posY <= -165 && map.game.hero.sprite.getX() >= 93 && map.game.hero.sprite.getX() <= 96 && map.game.hero.sprite.getFrame() == 12) {
				containerIndex = 13;
				flag = true;
			}
			if (map.posY == 0 && map.game.hero.sprite.getX() >= 135 && map.game.hero.sprite.getX() <= 150 && map.game.hero.sprite.getFrame() == 6) {
				containerIndex = 14;
				flag = true;
			}
			break;
		case 9: // '\t'
			if (map.posX == -2 && map.game.hero.sprite.getX() >= 15 && map.game.hero.sprite.getX() <= 20 && map.game.hero.sprite.getY() <= 51 && map.game.hero.sprite.getY() >= 39 && map.game.hero.sprite.getFrame() == 12) {
				containerIndex = 15;
				flag = true;
			}
			if (map.posX == -176 && map.game.hero.sprite.getX() >= 114 && map.game.hero.sprite.getX() <= 138 && map.game.hero.sprite.getY() <= 30 && map.game.hero.sprite.getY() >= 21 && map.game.hero.sprite.getFrame() == 6) {
				containerIndex = 16;
				flag = true;
			}
			break;
		case 11: // '\013'
			// The same rectangle leads to a different box depending on variant; for any other
			// variant the flag stays false.
			if (map.posX >= -32 && map.posX <= -29 && map.game.hero.sprite.getX() <= 80 && map.game.hero.sprite.getX() >= 76 && map.game.hero.sprite.getY() >= 21 && map.game.hero.sprite.getY() <= 30
					&& map.game.hero.sprite.getFrame() == 12) {
				if (map.variant == 1) {
					containerIndex = 18;
					flag = true;
				}
				else if (map.variant == 3) {
					containerIndex = 23;
					flag = true;
				}
			}
			if (map.posX >= -20 && map.posX <= -2 && map.game.hero.sprite.getX() <= 81 && map.game.hero.sprite.getX() >= 78 && map.game.hero.sprite.getY() >= 33 && map.game.hero.sprite.getY() <= 40
					&& map.game.hero.sprite.getFrame() == 6) {
				if (map.variant == 1) {
					containerIndex = 18;
					flag = true;
				}
				else if (map.variant == 3) {
					containerIndex = 23;
					flag = true;
				}
			}
			break;
		case 13: // '\r'
			if (map.posY >= -163 && map.posY <= -154 && map.game.hero.sprite.getX() >= 126 && map.game.hero.sprite.getX() <= 138 && map.game.hero.sprite.getFrame() == 6) {
				if (map.variant == 2) {
					containerIndex = 21;
					flag = true;
				}
				else if (map.variant == 3) {
					// facingRight chooses between two boxes at one spot. The true/false mapping must
					// stay the same here and in draw().
					if (map.facingRight) {
						containerIndex = 26;
					}
					else {
						containerIndex = 27;
					}
					flag = true;
				}
			}
			break;
		case 15: // '\017'
			// Variant 1 gives box 17. Variant 2 gives box 20 only when facingRight is false; when
			// it is true, the tests below give box 19.
			if (map.posX == -176 && map.game.hero.sprite.getX() >= 99 && map.game.hero.sprite.getX() <= 117 && map.game.hero.sprite.getY() <= 40 && map.game.hero.sprite.getY() >= 30 && map.game.hero.sprite.getFrame() == 6) {
				if (map.variant == 1) {
					containerIndex = 17;
					flag = true;
				}
				if (map.variant == 2 && !map.facingRight) {
					containerIndex = 20;
					flag = true;
				}
			}
			if (map.posX == -176 && map.game.hero.sprite.getX() >= 88 && map.game.hero.sprite.getX() <= 92 && map.game.hero.sprite.getY() <= 30 && map.game.hero.sprite.getY() >= 21 && map.game.hero.sprite.getFrame() == 17) {
				if (map.variant == 1) {
					containerIndex = 17;
					flag = true;
				}
				if (map.variant == 2 && !map.facingRight) {
					containerIndex = 20;
					flag = true;
				}
			}
			// These two rectangles test only the scroll range and sprite Y, so any sprite X inside
			// them matches.
			if (map.posX >= -32 && map.posX <= -14 && map.game.hero.sprite.getY() >= 35 && map.game.hero.sprite.getY() <= 44
					&& map.game.hero.sprite.getFrame() == 6) {
				if (map.variant == 2 && map.facingRight) {
					containerIndex = 19;
					flag = true;
				}
			}
			if (map.posX >= -41 && map.posX <= -25 && map.game.hero.sprite.getY() >= 21 && map.game.hero.sprite.getY() <= 30
					&& map.game.hero.sprite.getFrame() == 12) {
				if (map.variant == 2 && map.facingRight) {
					containerIndex = 19;
					flag = true;
				}
			}
			break;
		case 17: // '\021'
			if (map.posX == -176 && map.game.hero.sprite.getX() >= 111 && map.game.hero.sprite.getX() <= 130 && map.game.hero.sprite.getY() >= 28 && map.game.hero.sprite.getY() <= 38 && map.game.hero.sprite.getFrame() == 6) {
				containerIndex = 22;
				flag = true;
			}
			if (map.posX == -176 && map.game.hero.sprite.getX() >= 100 && map.game.hero.sprite.getX() <= 108 && map.game.hero.sprite.getY() >= 15
					&& map.game.hero.sprite.getY() <= 29 && map.game.hero.sprite.getFrame() == 17) {
				containerIndex = 22;
				flag = true;
			}
			break;
		case 19: // '\023'
			// Scenes 19 and later test the sprite alone, with no scroll offset, so the boxes are
			// found at fixed sprite coordinates.
			if (map.game.hero.sprite.getX() >= 95 && map.game.hero.sprite.getX() <= 111 && map.game.hero.sprite.getY() >= 88 && map.game.hero.sprite.getY() <= 113 && map.game.hero.sprite.getFrame() == 6
					&& map.variant == 3) {
				if (map.facingRight) {
					containerIndex = 24;
				}
				else {
					containerIndex = 25;
				}
				flag = true;
			}
			if (map.game.hero.sprite.getX() >= 86 && map.game.hero.sprite.getX() <= 90 && map.game.hero.sprite.getY() >= 75 && map.game.hero.sprite.getY() <= 90 && map.game.hero.sprite.getFrame() == 17
					&& map.variant == 3) {
				if (map.facingRight) {
					containerIndex = 24;
				}
				else {
					containerIndex = 25;
				}
				flag = true;
			}
			break;
		case 21: // '\025'
			if (map.game.hero.sprite.getX() >= 31 && map.game.hero.sprite.getX() <= 37 && map.game.hero.sprite.getY() <= 111 && map.game.hero.sprite.getY() >= 102 && map.game.hero.sprite.getFrame() == 12) {
				containerIndex = 9;
				flag = true;
			}
			break;
		case 22: // '\026'
			if (map.game.hero.sprite.getX() >= 38 && map.game.hero.sprite.getX() <= 47 && map.game.hero.sprite.getY() <= 140 && map.game.hero.sprite.getY() >= 138 && map.game.hero.sprite.getFrame() == 6) {
				containerIndex = 10;
				flag = true;
			}
			if (map.game.hero.sprite.getX() >= 53 && map.game.hero.sprite.getX() <= 58 && map.game.hero.sprite.getY() <= 135 && map.game.hero.sprite.getY() >= 126 && map.game.hero.sprite.getFrame() == 12) {
				containerIndex = 10;
				flag = true;
			}
			break;
		case 23: // '\027'
			// Scene 23 holds four boxes, 0 to 3, and boxes 0 and 1 can each be reached from two
			// spots with different frame values.
			if (map.game.hero.sprite.getX() >= 132 && map.game.hero.sprite.getX() <= 141 && map.game.hero.sprite.getY() <= 129 && map.game.hero.sprite.getY() >= 126
					&& map.game.hero.sprite.getFrame() == 6) {
				containerIndex = 0;
				flag = true;
			}
			if (map.game.hero.sprite.getX() >= 119 && map.game.hero.sprite.getX() <= 121 && map.game.hero.sprite.getY() <= 126 && map.game.hero.sprite.getY() >= 114 && map.game.hero.sprite.getFrame() == 17) {
				containerIndex = 0;
				flag = true;
			}
			if (map.game.hero.sprite.getX() >= 124 && map.game.hero.sprite.getX() <= 130 && map.game.hero.sprite.getY() <= 49 && map.game.hero.sprite.getY() >= 45 && map.game.hero.sprite.getFrame() == 17) {
				containerIndex = 1;
				flag = true;
			}
			if (map.game.hero.sprite.getX() >= 131 && map.game.hero.sprite.getX() <= 138 && map.game.hero.sprite.getY() <= 54 && map.game.hero.sprite.getY() >= 50 && map.game.hero.sprite.getFrame() == 6) {
				containerIndex = 1;
				flag = true;
			}
			if (map.game.hero.sprite.getX() >= 110 && map.game.hero.sprite.getX() <= 128 && map.game.hero.sprite.getY() <= 49 && map.game.hero.sprite.getY() >= 43 && map.game.hero.sprite.getFrame() == 6) {
				containerIndex = 2;
				flag = true;
			}
			if (map.game.hero.sprite.getX() >= 23 && map.game.hero.sprite.getX() <= 29 && map.game.hero.sprite.getY() <= 49 && map.game.hero.sprite.getY() >= 43 && map.game.hero.sprite.getFrame() == 6) {
				containerIndex = 3;
				flag = true;
			}
			break;
		// Box 6 is reachable from two rectangles with frames 6 and 17; boxes 4 and 5 from one
		// each.
		case 24: // '\030'
			if (map.game.hero.sprite.getX() >= 24 && map.game.hero.sprite.getX() <= 39 && map.game.hero.sprite.getY() <= 52 && map.game.hero.sprite.getY() >= 46 && map.game.hero.sprite.getFrame() == 6) {
				containerIndex = 4;
				flag = true;
			}
			if (map.game.hero.sprite.getX() >= 96 && map.game.hero.sprite.getX() <= 105 && map.game.hero.sprite.getY() <= 43 && map.game.hero.sprite.getY() >= 38
					&& map.game.hero.sprite.getFrame() == 6) {
				containerIndex = 5;
				flag = true;
			}
			if (map.game.hero.sprite.getX() >= 129 && map.game.hero.sprite.getX() <= 138 && map.game.hero.sprite.getY() <= 94 && map.game.hero.sprite.getY() >= 89 && map.game.hero.sprite.getFrame() == 6) {
				containerIndex = 6;
				flag = true;
			}
			if (map.game.hero.sprite.getX() >= 122 && map.game.hero.sprite.getX() <= 128 && map.game.hero.sprite.getY() <= 89 && map.game.hero.sprite.getY() >= 81 && map.game.hero.sprite.getFrame() == 17) {
				containerIndex = 6;
				flag = true;
			}
			break;
		case 25: // '\031'
			if (map.game.hero.sprite.getX() >= 125 && map.game.hero.sprite.getX() <= 137 && map.game.hero.sprite.getY() <= 112 && map.game.hero.sprite.getY() >= 108 && map.game.hero.sprite.getFrame() == 6) {
				containerIndex = 7;
				flag = true;
			}
			if (map.game.hero.sprite.getX() >= 62 && map.game.hero.sprite.getX() <= 71 && map.game.hero.sprite.getY() <= 50 && map.game.hero.sprite.getY() >= 43 && map.game.hero.sprite.getFrame() == 6) {
				containerIndex = 8;
				flag = true;
			}
			break;
		}
		return flag;
	}

	/**
	 * Draws a closed or opened marker for each box in the scene, at fixed map coordinates. The
	 * index and chapter/facingRight choice for each position must match detectContainer. Otherwise
	 * the marker and the box actually opened would disagree.
	 */
	public final void draw(Graphics graphics) {
		if (BattleCanvas.isTamperedKey11Again()) {
			return;
		}
		switch (sceneCode) {
		default:
			break;
		case 5: // '\005'
			// keysHeld false means not yet looted, so state 1 draws the closed frame; state 2
			// draws the opened one.
			if (!map.game.keysHeld[11]) {
				drawMarker(graphics, 1, 50, 78);
			}
			else {
				drawMarker(graphics, 2, 50, 78);
			}
			if (!map.game.keysHeld[12]) {
				drawMarker(graphics, 1, 259, 67);
			}
			else {
				drawMarker(graphics, 2, 259, 67);
			}
			break;
		case 7: // '\007'
			if (!map.game.keysHeld[13]) {
				drawMarker(graphics, 1, 73, 284);
			}
			else {
				drawMarker(graphics, 2, 73, 284);
			}
			if (!map.game.keysHeld[14]) {
				drawMarker(graphics, 1, 134, 25);
			}
			else {
				drawMarker(graphics, 2, 134, 25);
			}
			break;
		case 9: // '\t'
			if (!map.game.keysHeld[15]) {
				// The map-space x of -2 is passed as is; drawMarker adds the scroll offset to it
				// like any other position.
				drawMarker(graphics, 1, -2, 59);
			}
			else {
				drawMarker(graphics, 2, -2, 59);
			}
			if (!map.game.keysHeld[16]) {
				drawMarker(graphics, 1, 296, 18);
			}
			else {
				drawMarker(graphics, 2, 296, 18);
			}
			break;
		case 11: // '\013'
			if (map.variant == 1) {
				if (!map.game.keysHeld[18]) {
					drawMarker(graphics, 1, 85, 35);
				}
				else {
					drawMarker(graphics, 2, 85, 35);
				}
			}
			else if (map.variant == 3) {
				if (!map.game.keysHeld[23]) {
					drawMarker(graphics, 1, 85, 35);
				}
				else {
					drawMarker(graphics, 2, 85, 35);
				}
			}
			break;
		case 13: // '\r'
			if (map.variant == 2) {
				if (!map.game.keysHeld[21]) {
					drawMarker(graphics, 1, 137, 257);
				}
				else {
					drawMarker(graphics, 2, 137, 257);
				}
			}
			else if (map.variant == 3) {
				// Both boxes 26 and 27 sit at (137, 257); facingRight picks which box's flag
				// decides the frame.
				if (map.facingRight) {
					if (!map.game.keysHeld[26]) {
						drawMarker(graphics, 1, 137, 257);
					}
					else {
						drawMarker(graphics, 2, 137, 257);
					}
				}
				else if (!map.game.keysHeld[27]) {
					drawMarker(graphics, 1, 137, 257);
				}
				else {
					drawMarker(graphics, 2, 137, 257);
				}
			}
			break;
		case 15: // '\017'
			if (map.variant == 1) {
				if (!map.game.keysHeld[17]) {
					drawMarker(graphics, 1, 286, 33);
				}
				else {
					drawMarker(graphics, 2, 286, 33);
				}
			}
			else if (map.variant == 2) {
				if (map.facingRight) {
					if (!map.game.keysHeld[19]) {
						drawMarker(graphics, 1, 95, 36);
					}
					else {
						drawMarker(graphics, 2, 95, 36);
					}
				}
				else if (!map.game.keysHeld[20]) {
					drawMarker(graphics, 1, 286, 33);
				}
				else {
					drawMarker(graphics, 2, 286, 33);
				}
			}
			break;
		case 17: // '\021'
			if (!map.game.keysHeld[22]) {
				drawMarker(graphics, 1, 299, 30);
			}
			else {
				drawMarker(graphics, 2, 299, 30);
			}
			break;
		case 19: // '\023'
			if (map.variant == 3) {
				if (map.facingRight) {
					if (!map.game.keysHeld[24]) {
						drawMarker(graphics, 1, 106, 89);
					}
					else {
						drawMarker(graphics, 2, 106, 89);
					}
				}
				else if (!map.game.keysHeld[25]) {
					drawMarker(graphics, 1, 106, 89);
				}
				else {
					drawMarker(graphics, 2, 106, 89);
				}
			}
			break;
		}
	}

	// state 1 draws the closed box frame, any other state the opened one 22px to the left in the strip
	private void drawMarker(Graphics graphics, int state, int x, int y) {
		if (state == 1) {
			graphics.setClip(x + map.posX, y + map.posY, 22, 25);
			graphics.drawImage(boxImage, x + map.posX, y + map.posY, Graphics.TOP | Graphics.LEFT);
		}
		else {
			graphics.setClip(x + map.posX, y + map.posY, 22, 25);
			graphics.drawImage(boxImage, (x + map.posX) - 22, y + map.posY, Graphics.TOP | Graphics.LEFT);
		}
		// Restores a full 240x320 clip so later drawing is not cut to the marker's box.
		graphics.setClip(0, 0, 240, 320);
	}

	/**
	 * Needs message and highlight set by a prior open(). Each call draws the dialog background at
	 * y 80, then redraws the first visibleChars characters after incrementing it.
	 */
	public final void drawText(Graphics graphics) {
		int left = 0;
		graphics.drawImage(map.game.talkImage, left, 80, Graphics.TOP | Graphics.LEFT);
		graphics.setColor(0);
		StringBuffer stringbuffer = message;
		Font gamemidlet_font = GameMidlet.font;
		Graphics graphics1 = graphics;
		Font font = gamemidlet_font;
		int margin = 2;
		StringBuffer stringbuffer1 = stringbuffer;
		ContainerSpot spot = this;
		spot.textX = 0;
		spot.textY = 0;
		// Incremented before drawing, so the first call after reset() shows one character.
		spot.visibleChars++;
		// reveal one more character per call; '*' marks the end of the message
		for (int pos = 0; pos < spot.visibleChars; pos++) {
			// Lines wrap once the pen passes 150px. The first wrap moves down 27px to a second
			// line; a further overflow stops drawing, so text is limited to two lines and textDone
			// is then not set.
			if (spot.textX >= 150) {
				if (spot.textY != 0) {
					return;
				}
				spot.textY += 27;
				spot.textX = 0;
			}
			// Checked before drawing, so the '*' itself never appears. Because each message ends
			// with '*', pos stops there and never indexes past the end.
			if (stringbuffer1.charAt(pos) == '*') {
				spot.textDone = true;
				return;
			}
			// Default colour 0xFFFF99; any character also found in highlight switches to 0xFF9900
			// for this character only.
			graphics1.setColor(16777113);
			for (int hl = 0; hl < spot.highlight.length(); hl++) {
				if (stringbuffer1.charAt(pos) == spot.highlight.charAt(hl)) {
					graphics1.setColor(16750848);
				}
			}

			// Vertical position centres the font's height on y 95 for the first line, plus 27 for
			// the second.
			graphics1.drawChar(stringbuffer1.charAt(pos), margin + spot.textX, 95 - GameMidlet.font.getHeight() / 2 + spot.textY, Graphics.TOP | Graphics.LEFT);
			// Advances by the actual width of the drawn character, so proportional fonts wrap
			// correctly.
			spot.textX += font.charWidth(stringbuffer1.charAt(pos));
		}

	}
}
