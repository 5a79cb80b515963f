/*
 * Shows a shop screen for one category of items. It draws either a scrolling five-row list with
 * prices or a detail page for the selected item, and it carries out a pending purchase while
 * painting. The constructor maps the category number to a half-open slice [beginIndex, endIndex)
 * of the shared item tables in gameView.mission.itemUse, and every lookup adds beginIndex to an
 * index counted from the start of that slice. Other code drives the panel by setting
 * selectedIndex, cursorRow, scrollOffset, scrollBarOffset, showDetail and buyRequested, then
 * calling paint each frame.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class UpgradeItemPanel {
	GameView gameView;
	Image[] images;
	/**
	 * First table index of this category; endIndex is exclusive, so type 4 (30 to 36) covers six
	 * items.
	 */
	private int beginIndex;
	private int endIndex;
	/**
	 * Category 1 to 5; any other value leaves the slice empty and images[1] null.
	 */
	int type;
	private int textX = 26;
	private int textY = 50; // 详细信息竖直方向首起处
	/**
	 * Vertical pixel shift of the list, with rows 26 px apart; paint turns it into the first
	 * visible item with abs(scrollOffset / 26), so -52 puts item beginIndex + 2 on the top row.
	 */
	int scrollOffset;
	/**
	 * Visible row (0 to 4) of the highlight, drawn at y = 46 + 26 * cursorRow.
	 */
	int cursorRow;
	int scrollBarOffset;
	/**
	 * Index of the last item counted from beginIndex, equal to endIndex - beginIndex - 1 (type 1:
	 * 55 - 42 - 1 = 12); paint compares selectedIndex with it.
	 */
	private int lastIndex;
	int step;
	boolean showDetail; // display detail about item
	/**
	 * Both scroll flags are recomputed only on list-mode paints, so they keep their old values
	 * while the detail page is shown.
	 */
	boolean canScrollUp;
	boolean canScrollDown;
	/**
	 * Counted from beginIndex, not an absolute table index.
	 */
	int selectedIndex;
	/**
	 * Result of the last purchase attempt; it selects which message is drawn while messageTimer
	 * runs.
	 */
	private boolean notEnoughMoney;
	boolean buyRequested;
	/**
	 * Counts paints since a buy was requested; 0 means the purchase has not been evaluated yet.
	 */
	private int messageTimer;
	
	public UpgradeItemPanel(GameView gameView, int type) {
		this.cursorRow = 0;
		this.scrollOffset = 0;
		this.gameView = gameView;
		this.type = type;
		this.images = new Image[3];
		try {
			this.images[0] = Image.createImage("/ui/buy.png");
			this.images[2] = Image.createImage("/ui/j.png");
			// Each case sets the table slice, its last index and the title image; for example type
			// 3 uses items 15 to 29, so lastIndex is 14.
			switch (type) {
			case 1:
				this.lastIndex = 12;
				this.beginIndex = 42;
				this.endIndex = 55;
				this.images[1] = Image.createImage("/ui/dj.png");
				break;
			case 2:
				this.lastIndex = 14;
				this.beginIndex = 0;
				this.endIndex = 15;
				this.images[1] = Image.createImage("/ui/tj.png");
				break;
			case 3:
				this.lastIndex = 14;
				this.beginIndex = 15;
				this.endIndex = 30;
				this.images[1] = Image.createImage("/ui/tj.png");
				break;
			case 4:
				this.lastIndex = 5;
				this.beginIndex = 30;
				this.endIndex = 36;
				this.images[1] = Image.createImage("/ui/tj.png");
				break;
			case 5:
				this.lastIndex = 5;
				this.beginIndex = 36;
				this.endIndex = 42;
				this.images[1] = Image.createImage("/ui/tj.png");
				break;
			}
			// Set inside the try, so step stays 0 if any image fails to load.
			this.step = 10;
		} catch (IOException e) {
			e.printStackTrace();
		}
		this.scrollBarOffset = 0;
	}
	
	/**
	 * Draws the shared frame and category icon, then the list or the detail page, then the money,
	 * and finally resolves and shows any pending purchase.
	 */
	public final void paint(Graphics graphics) {
		graphics.drawImage(gameView.mission.images[0], 0, 0, Graphics.LEFT | Graphics.TOP);
		graphics.drawImage(MainCanvas.frameImage, 3, 3, Graphics.LEFT
				| Graphics.TOP);
		graphics.drawImage(images[1], 26, 5, Graphics.LEFT | Graphics.TOP);
		graphics.drawImage(gameView.mission.images[43], 136, 197, Graphics.LEFT
				| Graphics.TOP);
		graphics.drawImage(gameView.mission.images[31], 95, 22, Graphics.LEFT
				| Graphics.TOP);
		graphics.drawImage(images[0], 11, 197, Graphics.LEFT | Graphics.TOP);
		switch (type) {
		case 1:
			graphics.drawImage(gameView.mission.images[37], 6, 4, Graphics.LEFT
					| Graphics.TOP);
			break;
		case 2:
			graphics.drawImage(gameView.mission.images[16], 6, 4, Graphics.LEFT
					| Graphics.TOP);
			break;
		case 3:
			graphics.drawImage(gameView.mission.images[17], 6, 4, Graphics.LEFT
					| Graphics.TOP);
			break;
		case 4:
			graphics.drawImage(gameView.mission.images[18], 6, 4, Graphics.LEFT
					| Graphics.TOP);
			break;
		case 5:
			graphics.drawImage(gameView.mission.images[19], 6, 4, Graphics.LEFT
					| Graphics.TOP);
			break;
		}
		// White is used for every string drawn below.
		graphics.setColor(0x00ffffff);
		if (!showDetail) {
			graphics
					.drawImage(gameView.mission.images[29], 3, 39, Graphics.LEFT
							| Graphics.TOP);
			graphics
					.drawImage(gameView.mission.images[29], 3, 65, Graphics.LEFT
							| Graphics.TOP);
			graphics
					.drawImage(gameView.mission.images[29], 3, 91, Graphics.LEFT
							| Graphics.TOP);
			graphics.drawImage(gameView.mission.images[29], 3, 117, Graphics.LEFT
					| Graphics.TOP);
			graphics.drawImage(gameView.mission.images[29], 3, 143, Graphics.LEFT
					| Graphics.TOP);
			graphics.drawImage(gameView.mission.images[30], 163, 39, Graphics.LEFT
					| Graphics.TOP);
			graphics.drawImage(gameView.mission.images[33], 64, 199, Graphics.LEFT
					| Graphics.TOP);
			graphics.drawImage(gameView.mission.images[34], 164, 45 + scrollBarOffset, Graphics.LEFT
					| Graphics.TOP);
			// Clipping to the list window hides rows scrolled outside it, because the loop below
			// draws every item in the slice.
			graphics.setClip(0, 39, 176, 129);
			if (this.selectedIndex == 0)
				canScrollUp = false;
			else
				canScrollUp = true;
			if (this.selectedIndex == lastIndex)
				canScrollDown = false;
			else
				canScrollDown = true;
			// Row r of the slice is drawn at textY - fontHeight/2 + scrollOffset + 26 * r, so with
			// scrollOffset -26 row 1 lands where row 0 would be.
			for (int index = beginIndex, row = 0; index < endIndex;) {
				graphics.drawString(gameView.mission.itemUse.itemNameTable[index], textX, textY - GameMidlet.font.getHeight() / 2
						+ this.scrollOffset + row * 26, Graphics.LEFT | Graphics.TOP);
				graphics.drawImage(images[2], 128, 45 + this.scrollOffset + row * 26,
						Graphics.LEFT | Graphics.TOP);
				++index;
				++row;
			}
			// Restores a full-screen clip so the cursor and prices are not cut off.
			graphics.setClip(0, 0, 240, 320);
			graphics.drawImage(gameView.mission.images[20], 6,
					26 * this.cursorRow + 46, Graphics.LEFT | Graphics.TOP);
			int row = 0;
			// Prices are drawn for only the five visible rows, starting from the item the scroll
			// offset puts on top, at y = 46 + 26 * row.
			for (int i = 0; i < 5; ++i, ++row)
				gameView.mission.drawNumber(gameView.mission.images[4], graphics,
						gameView.mission.itemUse.itemPrices[i + this.beginIndex
								+ Math.abs(this.scrollOffset / 26)], 153, 46 + row
								* 26);
		} else {
			graphics.drawImage(gameView.mission.images[35], 3, 39, Graphics.LEFT
					| Graphics.TOP);
			graphics.drawImage(gameView.mission.images[36], 10,
					46, Graphics.LEFT | Graphics.TOP);
			graphics.drawImage(gameView.mission.images[36], 10,
					70, Graphics.LEFT | Graphics.TOP);
			graphics.drawImage(gameView.mission.images[36], 10,
					94, Graphics.LEFT | Graphics.TOP);
			// Item 12 of type 1 (table index 54) shows only three text lines, so its fourth
			// separator is skipped.
			if (!(type == 1 && this.selectedIndex == 12))
				graphics.drawImage(gameView.mission.images[36], 10, 118,
						Graphics.LEFT | Graphics.TOP);
			// The description goes one line (24 px) below the name; the effect line is at +48 and
			// the usage line at +72.
			graphics.drawString(gameView.mission.itemUse.itemDescriptions[this.selectedIndex + beginIndex], 23, textY
					- GameMidlet.font.getHeight() / 2 + 24, Graphics.LEFT
					| Graphics.TOP);
			graphics.drawString(gameView.mission.itemUse.itemNameTable[this.selectedIndex + beginIndex], 23, textY
					- GameMidlet.font.getHeight() / 2, Graphics.LEFT | Graphics.TOP);
			if (this.selectedIndex == 12 && type == 1) {
				graphics.drawString("所有角色可以使用。", 23, textY - GameMidlet.font.getHeight() / 2
						+ 48, Graphics.LEFT | Graphics.TOP);
			} else {
				if (type == 1) {
					String str = null;
					if ((this.selectedIndex + beginIndex) == 52 || (this.selectedIndex + beginIndex) == 53) {
						// itemEffects is indexed by selectedIndex alone, while itemBonuses also
						// adds beginIndex. Items 52 and 53 show their value as a percent.
						str = "" + gameView.mission.itemUse.itemEffects[this.selectedIndex] + gameView.mission.itemUse.itemBonuses[this.selectedIndex + beginIndex] + "%";
					} else {
						str = "" + gameView.mission.itemUse.itemEffects[this.selectedIndex] + gameView.mission.itemUse.itemBonuses[this.selectedIndex + beginIndex];
					}
					graphics.drawString(str, 23, textY
							- GameMidlet.font.getHeight() / 2 + 48, Graphics.LEFT
							| Graphics.TOP);
					graphics.drawString("所有角色可以使用。", 23, textY - GameMidlet.font.getHeight() / 2
							+ 72, Graphics.LEFT | Graphics.TOP);
				} else if (type == 2 || type == 3) {
					String str = null;
					if (type == 2) {
						str = "攻击+";
						graphics.drawString(str + gameView.mission.itemUse.itemBonuses[this.selectedIndex + beginIndex], 23, textY
								- GameMidlet.font.getHeight() / 2 + 48, Graphics.LEFT | Graphics.TOP);
					} else if (type == 3) {
						str = "防御+";
						graphics.drawString(str + gameView.mission.itemUse.itemBonuses[this.selectedIndex + beginIndex], 23, textY
								- GameMidlet.font.getHeight() / 2 + 48, Graphics.LEFT | Graphics.TOP);
					}
					str = null;
					// For types 2 and 3, selectedIndex 0 to 4, 5 to 9 and 10 onward each name a
					// different character as the only user.
					if (this.selectedIndex >= 0 && this.selectedIndex <= 4) {
						str = "薛无锋可以使用。";
					} else if (this.selectedIndex >= 5 && this.selectedIndex <= 9) {
						str = "萧岚可以使用。";
					} else {
						str = "李梦颜可以使用。";
					}
					graphics.drawString(str, 23, textY - GameMidlet.font.getHeight() / 2 + 72,
							Graphics.LEFT | Graphics.TOP);
				} else if (type == 4 || type == 5) {
					String str = null;
					// For types 4 and 5, the first three items and the rest show different stats;
					// type 5 values get a percent sign.
					if (this.selectedIndex >= 0 && this.selectedIndex <= 2) {
						if (type == 4) {
							str = "生命+";
							graphics.drawString(str + gameView.mission.itemUse.itemBonuses[this.selectedIndex + beginIndex], 23, textY
									- GameMidlet.font.getHeight() / 2 + 48, Graphics.LEFT | Graphics.TOP);
						} else {
							str = "命中+";
							graphics.drawString(str + gameView.mission.itemUse.itemBonuses[this.selectedIndex + beginIndex] + "%", 23, textY
									- GameMidlet.font.getHeight() / 2 + 48, Graphics.LEFT | Graphics.TOP);
						}
					} else {
						if (type == 4) {
							str = "真气+";
							graphics.drawString(str + gameView.mission.itemUse.itemBonuses[this.selectedIndex + beginIndex], 23, textY
									- GameMidlet.font.getHeight() / 2 + 48, Graphics.LEFT | Graphics.TOP);
						} else {
							str = "暴击+";
							graphics.drawString(str + gameView.mission.itemUse.itemBonuses[this.selectedIndex + beginIndex] + "%", 23, textY
									- GameMidlet.font.getHeight() / 2 + 48, Graphics.LEFT | Graphics.TOP);
						}
					}
					graphics.drawString("所有角色可以使用。", 23, textY - GameMidlet.font.getHeight() / 2
							+ 72, Graphics.LEFT | Graphics.TOP);
				}
			}
			graphics.drawImage(gameView.mission.images[41], 64, 199,
					Graphics.LEFT | Graphics.TOP);
		}
		// The money's x position grows 6 px per extra digit so it ends near the same edge: 7 draws
		// at 139, 250 at 151, 10000 or more at 163; a negative amount is not drawn.
		if (gameView.mission.playerStats.money >= 0 && gameView.mission.playerStats.money < 10)
			gameView.mission.drawNumber(gameView.mission.images[4], graphics,
					gameView.mission.playerStats.money, 139, 26);
		else if (gameView.mission.playerStats.money >= 10 && gameView.mission.playerStats.money < 100)
			gameView.mission.drawNumber(gameView.mission.images[4], graphics,
					gameView.mission.playerStats.money, 145, 26);
		else if (gameView.mission.playerStats.money >= 100 && gameView.mission.playerStats.money < 1000)
			gameView.mission.drawNumber(gameView.mission.images[4], graphics,
					gameView.mission.playerStats.money, 151, 26);
		else if (gameView.mission.playerStats.money >= 1000 && gameView.mission.playerStats.money < 10000)
			gameView.mission.drawNumber(gameView.mission.images[4], graphics,
					gameView.mission.playerStats.money, 157, 26);
		else if (gameView.mission.playerStats.money >= 10000)
			gameView.mission.drawNumber(gameView.mission.images[4], graphics,
					gameView.mission.playerStats.money, 163, 26);
		// buyRequested stays true for the whole message, so the purchase check is guarded by the
		// timer below.
		if (this.buyRequested) {
			// The timer is 0 only on the first paint of a request, so money is deducted at most
			// once per request.
			if (messageTimer == 0) {
				if (gameView.mission.playerStats.money >= gameView.mission.itemUse.itemPrices[this.selectedIndex + beginIndex]) {
					gameView.mission.playerStats.money -= gameView.mission.itemUse.itemPrices[this.selectedIndex + beginIndex];
					// The item is added by its name, and the item list is rebuilt right after so
					// it reflects the addition.
					gameView.mission.itemUse.addItem(gameView.mission.itemUse.itemNameTable[this.selectedIndex + beginIndex]);
					gameView.mission.itemUse.rebuildItems();
					notEnoughMoney = false;
				}
				else {
					notEnoughMoney = true;
				}
			}
			if (notEnoughMoney) {
				graphics.drawImage(gameView.talkImage, 0, 92, Graphics.LEFT
						| Graphics.TOP);
				graphics.setColor(0x00ffffff);
				graphics.drawString("银两不足！", 2, 94,
						Graphics.LEFT | Graphics.TOP);
			} else {
				graphics.drawImage(gameView.talkImage, 0, 92, Graphics.LEFT
						| Graphics.TOP);
				graphics.setColor(0x00ffffff);
				graphics.drawString("操作成功！", 2, 94,
						Graphics.LEFT | Graphics.TOP);
			}
			// The timer resets once it passes 10, so the message stays up for eleven paints (timer
			// values 0 to 10) before buyRequested clears.
			messageTimer++;
			if (messageTimer > 10) {
				messageTimer = 0;
				buyRequested = false;
			}
		}
	}
}
