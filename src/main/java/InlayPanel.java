/*
 * Runs a gem-inlay screen that uses the item list in game.mission.itemUse: the player picks
 * equipment in mode 1 and a gem in mode 2, then confirms on the main page in mode 0. onKey only
 * checks input and sets flags such as mode, selecting, showError and forging. draw is called every
 * frame and reads those flags; it also advances the error timer and the forging countdown. When
 * forging completes, draw charges the fee, swaps the two items for one marked item and resets the
 * panel. List entries go in pairs, with row j starting at entry 2j, so topIndex << 1 gives the
 * entry under the cursor.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class InlayPanel
{
  /**
   * Shown on the main page; set to 1000 once both equipment and gem are chosen, deducted when
   * forging completes, and 0 otherwise.
   */
  private int fee;
  private GameView game;
  String gemName;
  Image[] images;
  String equipName;
  private int listX = 26;
  private int listTop = 50;
  /**
   * Vertical shift handed to drawItemRow; it changes by 26 per scrolled row, the same pitch as the
   * cursor and row backgrounds.
   */
  private int listOffsetY = 0;
  private boolean canScrollUp;
  private boolean canScrollDown;
  /**
   * Cursor row on screen, kept between 0 and visibleRows / 2 - 1.
   */
  private int rowIndex = 0;
  /**
   * Count of list entries that fit, capped at 10, which is five two-entry rows.
   */
  private int visibleRows;
  /**
   * Row of the cursor in the whole list; it moves with every cursor step and every scroll step.
   */
  private int topIndex;
  private boolean selecting;
  private boolean showError;
  /**
   * 0 is the main page, 1 the equipment list and 2 the gem list.
   */
  private byte mode;
  /**
   * Message selector read only in mode 0: 1 means something is not chosen, 2 means not enough
   * money, 3 means the gem does not fit the equipment.
   */
  private byte errorCode;
  /**
   * Scroll thumb offset from 0 to 112 pixels below y 45.
   */
  private int scrollPixel;
  /**
   * Full list entry of the chosen equipment, with marks and level; removed and re-added with a
   * mark when forging ends.
   */
  String sourceItem;
  /**
   * Frames since forging began; also the width of the progress bar clip.
   */
  private int progressTicks;
  /**
   * Shifts the status image behind an 11-pixel-high clip, so 0, -11 and -22 each show a different
   * band.
   */
  private int statusOffset;
  private boolean forging;
  private int errorTicks = 0;
  /**
   * Index into gemNames of the chosen gem; it also picks the mark added to the forged item.
   */
  private int typeIndex = 0;
  /**
   * Equipment name without level and without a single leading mark, matched against the slot
   * tables.
   */
  String baseItem;
  /**
   * Slot tables share positions, so index n in either table falls in the same gem group at confirm
   * time.
   */
  String[] oneSlotWeapons = { 
    "盘瓠剑(1孔)", "指尘剑(1孔)", "镔铁杖(1孔)", "百炼金甲(1孔)", "紫薇软甲(1孔)", 
    "祭天法袍(1孔)", "琥珀项链(1孔)", "玄武手镯(1孔)", "水晶勾玉(1孔)", "龙牙挂饰(1孔)" };

  String[] twoSlotWeapons = { 
    "巨阙剑(2孔)", "龙吟剑(2孔)", "玄冥杖(2孔)", "玄武钢铠(2孔)", "冰魄银甲(2孔)", 
    "玄天战袍(2孔)", "青龙玉佩(2孔)", "紫煌佩(2孔)", "玄玉法戒(2孔)", "金刚印(2孔)" };

  /**
   * Position in this table becomes typeIndex, which the confirm step checks against the equipment
   * groups.
   */
  String[] gemNames = { "淬火石", "刚玉石", "月牙石", "半月石", "凝心石", "疾风石", 
    "火精石", "火神石", "磐纹石", "伏羲石", "黄泉石", "天麟石", "紫阳石", "洛神石", 
    "八方石", "天魁石", "雁行石", "风霆石" };
  /**
   * Characters that count as a trailing level digit.
   */
  private char[] digitChars = { 
    '1', '2', '3', '4', '5', '6', '7', 
    '8', '9', '0' };

  /**
   * Fills image slots 1, 2, 3 and 5; if a load throws, the stack trace is printed and later slots
   * stay null.
   */
  public InlayPanel(GameView gameView)
  {
    this.game = gameView;
    this.images = new Image[7];
    try {
      this.images[1] = Image.createImage("/ui/hcback.png");
      this.images[2] = Image.createImage("/ui/xqa.png");
      this.images[3] = Image.createImage("/ui/wz.png");
      this.images[5] = Image.createImage("/ui/czsm.png");
    } catch (IOException e) {
      e.printStackTrace();
    }
    // Sized from the list as it is now; the forge completion step recomputes it after the list
    // changes.
    this.visibleRows = this.game.mission.itemUse.displayItems.size();
    if (this.visibleRows > 10)
      this.visibleRows = 10;
  }

  /**
   * Paints either the list view or the main page, then the error box and the progress bar, and
   * steps the two frame timers.
   */
  public final void draw(Graphics g) {
    if (BattleCanvas.isTamperedKey11()) {
      return;
    }
    g.drawImage(this.game.mission.images[0], 0, 0, 20);
    g.drawImage(this.game.mission.images[31], 95, 22, 20);

    // the money display shifts right as the number gets more digits
    if ((this.game.mission.playerStats.money >= 0) && (this.game.mission.playerStats.money < 10))
    {
      // Each extra digit moves x 6 pixels right, so 250 draws at 151; negative money draws no
      // number.
      this.game.mission.drawNumber(this.game.mission.images[4], g, this.game.mission.playerStats.money, 139, 26);
    }
    else if ((this.game.mission.playerStats.money >= 10) && (this.game.mission.playerStats.money < 100))
      this.game.mission.drawNumber(this.game.mission.images[4], g, this.game.mission.playerStats.money, 145, 26);
    else if ((this.game.mission.playerStats.money >= 100) && (this.game.mission.playerStats.money < 1000))
      this.game.mission.drawNumber(this.game.mission.images[4], g, this.game.mission.playerStats.money, 151, 26);
    else if ((this.game.mission.playerStats.money >= 1000) && (this.game.mission.playerStats.money < 10000))
      this.game.mission.drawNumber(this.game.mission.images[4], g, this.game.mission.playerStats.money, 157, 26);
    else if (this.game.mission.playerStats.money >= 10000) {
      this.game.mission.drawNumber(this.game.mission.images[4], g, this.game.mission.playerStats.money, 163, 26);
    }

    g.drawImage(MainCanvas.frameImage, 3, 3, 20);
    g.drawImage(this.game.level.dialog.uiImage[3], 6, 4, 20);
    g.drawImage(this.game.level.dialog.uiImage[9], 26, 5, 20);

    if (this.mode != 0) {
      g.drawImage(this.game.mission.images[42], 11, 197, 20);
      g.drawImage(this.game.mission.images[3], 136, 197, 20);

      // The detail view returns early, so the error timer below does not count frames while it is
      // shown.
      if (this.selecting) {
        this.game.mission.itemUse.drawItemDetail(g, this.topIndex);
        g.drawImage(this.game.mission.images[41], 64, 199, 20);
        return;
      }

      // Five row backgrounds 26 pixels apart, starting at y 39.
      g.drawImage(this.game.mission.images[29], 3, 39, 20);

      g.drawImage(this.game.mission.images[29], 3, 65, 20);
      g.drawImage(this.game.mission.images[29], 3, 91, 20);
      g.drawImage(this.game.mission.images[29], 3, 117, 20);
      g.drawImage(this.game.mission.images[29], 3, 143, 20);

      g.drawImage(this.game.mission.images[30], 163, 39, 20);
      g.drawImage(this.game.mission.images[33], 64, 199, 20);
      g.drawImage(this.game.mission.images[34], 164, 45 + this.scrollPixel, 20);

      g.setColor(16777215);
      // Clip to the list area so rows moved by listOffsetY are cut at its edges.
      g.setClip(0, 39, 176, 129);

      // onKey reads these flags, so they reflect topIndex as of the last frame. With 8 entries the
      // rows are 0 to 3 and down-scrolling stops at topIndex 3.
      if (this.topIndex == 0) {
        this.canScrollUp = false;
      } else {
        this.canScrollUp = true;
      }if (this.topIndex == this.game.mission.itemUse.displayItems.size() / 2 - 1) {
        this.canScrollDown = false;
      } else {
        this.canScrollDown = true;
      }int i = 0; for (int j = 0; i < this.game.mission.itemUse.displayItems.size(); j++) {
        this.game.mission.itemUse.drawItemRow(g, i, j, this.listX, this.listTop, this.listOffsetY);
        i += 2;
      }

      // Cursor y is 46 + 26 * rowIndex, aligned with the row backgrounds.
      g.drawImage(this.game.mission.images[20], 6, 26 * this.rowIndex + 46, 20);
    } else {
      g.drawImage(this.game.mission.images[43], 136, 197, 20);

      g.setClip(0, 39, 176, 75);
      g.drawImage(this.images[1], 6, 39, 20);
      g.setClip(0, 0, 240, 320);
      g.drawImage(this.images[2], 11, 197, 20);
      g.drawImage(MainCanvas.frameImage, 3, 120, 20);
      g.drawImage(MainCanvas.frameImage, 3, 138, 20);
      g.drawImage(this.images[3], 41, 122, 20);
      g.drawImage(this.game.mission.images[57], 6, 159, 20);

      g.setColor(16777215);

      // Labels appear without a value until a choice is made.
      if (this.equipName != null) {
        g.drawString(new StringBuffer("装备:").append(this.equipName).toString(), 21, 52 - GameMidlet.font.getHeight() / 2, 20);
      }
      else
        g.drawString("装备:", 21, 52 - GameMidlet.font.getHeight() / 2, 20);

      if (this.gemName != null) {
        g.drawString(new StringBuffer("宝石:").append(this.gemName).toString(), 21, 52 - GameMidlet.font.getHeight() / 2 + 24, 20);
      }
      else
        g.drawString("宝石:", 21, 52 - GameMidlet.font.getHeight() / 2 + 24, 20);

      if (this.fee != 0) {
        g.drawString(new StringBuffer("手续费:").append(this.fee).toString(), 21, 52 - GameMidlet.font.getHeight() / 2 + 48, 20);
      }
      else
      {
        g.drawString("手续费:", 21, 52 - GameMidlet.font.getHeight() / 2 + 48, 20);
      }

      g.drawImage(this.game.mission.images[36], 12, 48, 20);
      g.drawImage(this.game.mission.images[36], 12, 72, 20);
      g.drawImage(this.game.mission.images[36], 12, 96, 20);

      g.drawImage(this.game.mission.images[36], 32, 125, 20);
      g.drawImage(this.game.mission.images[36], 32, 144, 20);
      // A 62 by 11 window over the status image; statusOffset picks the band seen through it.
      g.setClip(108, 166, 62, 11);
      g.drawImage(this.images[5], 108, 166 + this.statusOffset, 20);
      g.setClip(0, 0, 240, 320);
    }

    // errorTicks counts up each frame and the box clears when it passes 10, so the box stays up
    // for 11 frames; outside mode 0 one general message is shown.
    if (this.showError) {
      g.drawImage(this.game.talkImage, 0, 92, 20);

      g.setColor(16777215);

      if (this.mode == 0) {
        g.setColor(16777215);

        if (this.errorCode == 1)
          g.drawString("材料不足，无法镶嵌！", 2, 94, 20);
        else if (this.errorCode == 2)
          g.drawString("银两不足，无法镶嵌！", 2, 94, 20);
        else if (this.errorCode == 3) {
          g.drawString("搭配错误，无法镶嵌！", 2, 94, 20);
        }
      }
      else
      {
        g.setColor(16777215);
        g.drawString("无法镶嵌！", 2, 94, 20);
      }

      this.errorTicks += 1;

      if (this.errorTicks > 10) {
        this.errorTicks = 0;
        this.showError = false;
      }
    }

    // Each frame adds one tick. statusOffset is -11 up to tick 80, -22 up to tick 90, and the forge
    // completes on tick 91.
    if (this.forging) {
      this.progressTicks += 1;
      if (this.progressTicks > 80) {
        this.statusOffset = -22;
        if (this.progressTicks > 90) {
          this.statusOffset = 0;
          this.progressTicks = (this.statusOffset = 0);
          this.forging = false;

          // Completion charges fee and removes both chosen entries. It then adds sourceItem
          // prefixed with markerChars[typeIndex].
          this.game.mission.playerStats.money -= this.fee;

          this.game.mission.itemUse.removeItem(this.sourceItem);
          this.game.mission.itemUse.removeItem(this.gemName);

          // the inlaid item gets the gem's mark in front of its name
          StringBuffer buffer = new StringBuffer();
          buffer.append(this.game.mission.itemUse.markerChars[this.typeIndex]);
          buffer.append(this.sourceItem);

          this.game.mission.itemUse.addItem(buffer.toString());
          // The list has changed, which is why visibleRows is recomputed at the end of this block.
          this.game.mission.itemUse.rebuildItems();
          this.scrollPixel = 0;
          // Puts every field back to its starting value, returning to the main page.
          this.equipName = (this.gemName = null);
          this.fee = 0;

          this.baseItem = (this.sourceItem = null);
          this.progressTicks = (this.statusOffset = this.typeIndex = 0);
          this.forging = false;
          this.errorTicks = 0;
          this.listX = 26;
          this.listTop = 50;

          this.listOffsetY = 0;
          this.canScrollUp = false;

          this.canScrollDown = false;
          this.rowIndex = 0;
          this.topIndex = 0;
          this.selecting = false;
          this.showError = false;
          this.mode = 0;
          this.errorCode = 0;

          this.visibleRows = this.game.mission.itemUse.displayItems.size();

          if (this.visibleRows > 10)
            this.visibleRows = 10;
        }
      }
      else if (this.statusOffset == 0) {
        this.statusOffset = -11;
      }
    }

    // The bar grows one pixel per frame up to 90; a zero-width clip hides it when not forging.
    g.setClip(11, 169, this.progressTicks, 5);
    g.drawImage(this.game.mission.images[59], 11, 169, 20);
    g.setClip(0, 0, 240, 320);
  }

  /**
   * Ignored while forging or while an error shows. Key 49 ('1') opens the equipment list and 51
   * ('3') the gem list, but only from mode 0. Other branches handle up, down, detail toggle,
   * confirm and back.
   */
  public final void onKey(int keyCode)
  {
    if (this.forging) {
      return;
    }
    if (this.showError) {
      return;
    }
    if (keyCode == 49)
    {
      if (this.mode != 0) return;

      this.mode = 1;
      return;
    }

    if (keyCode == 51)
    {
      if (this.mode != 0) return;
      this.mode = 2;

      return;
    }
    boolean matches;
    if ((keyCode != -1) && (keyCode != 50))
    {
      if ((keyCode == -2) || (keyCode == 56))
      {
        if (this.mode == 0) return;
        if (this.selecting) return;
        if (!this.canScrollDown) return;
        // On the last visible row, the list scrolls one row and the cursor stays; otherwise the
        // cursor moves down.
        if (this.rowIndex == this.visibleRows / 2 - 1) {
          this.listOffsetY -= 26;
          this.topIndex += 1;
        }

        // The thumb step is 112 / ((size - 2) / 2); 10 entries give 28 per row. canScrollDown is
        // false with fewer than four entries, so the divisor is at least 1 here.
        this.scrollPixel += 112 / ((this.game.mission.itemUse.displayItems.size() - 2) / 2);

        if (this.topIndex + 1 == this.game.mission.itemUse.displayItems.size() / 2) {
          this.scrollPixel = 112;
        }
        if (this.rowIndex < this.visibleRows / 2 - 1) {
          this.rowIndex += 1;
          this.topIndex += 1;
        }
      }
      else if ((keyCode == -5) || (keyCode == 53))
      {
        if (this.mode == 0) return;

        // An empty list cannot show a detail view.
        if (this.game.mission.itemUse.displayItems.size() <= 0) return;

        // Set on both opening and closing the detail view.
        this.game.mission.itemUse.inUseMode = true;

        if (!this.selecting)
          this.selecting = true;
        else
          this.selecting = false;
      }
      else
      {
        int equipIndex;
        if (keyCode == -6)
        {
          // Checks run in order: both chosen (else code 1), enough money (else 2), then gem fits
          // equipment (else 3).
          if (this.mode == 0) {
            if ((this.equipName != null) && (this.gemName != null))
            {
              if (this.game.mission.playerStats.money >= this.fee) {
                equipIndex = 0; int oneSlot = 0;
                // endsWith allows leading marks; the last matching gem wins.
                for (int n = 0; n < this.gemNames.length; n++) {
                  if (this.gemName.endsWith(this.gemNames[n])) {
                    this.typeIndex = n;
                  }
                }
                // If neither table matches, equipIndex stays 0. The two-slot table is searched
                // only when no one-slot name matched.
                for (int n = 0; n < this.oneSlotWeapons.length; n++) {
                  if (this.baseItem.endsWith(this.oneSlotWeapons[n])) {
                    oneSlot = 1;
                    equipIndex = n;
                  }

                }

                if (oneSlot == 0) {
                  for (int n = 0; n < this.twoSlotWeapons.length; n++)
                  {
                    if (this.baseItem.endsWith(this.twoSlotWeapons[n])) {
                      equipIndex = n;
                    }

                  }

                }

                // each equipment group only accepts certain gems
                if ((equipIndex >= 0) && (equipIndex <= 2)) {
                  // Groups: equipment 0-2 takes gems 0, 6, 7; 3-5 takes 1, 8, 9; 6-7 takes 2, 3,
                  // 10-13; 8-9 takes 4, 5, 14-17. For example, equipIndex 4 with typeIndex 8
                  // matches.
                  if ((this.typeIndex == 0) || (this.typeIndex == 6) || (this.typeIndex == 7))
                  {
                    matches = true;
                  }
                  else
                  {
                    matches = false;
                  }
                } else if ((equipIndex >= 3) && (equipIndex <= 5)) {
                  if ((this.typeIndex == 1) || (this.typeIndex == 8) || (this.typeIndex == 9))
                  {
                    matches = true;
                  }
                  else
                  {
                    matches = false;
                  }
                } else if ((equipIndex == 6) || (equipIndex == 7)) {
                  if ((this.typeIndex == 2) || (this.typeIndex == 3) || (this.typeIndex == 10) || (this.typeIndex == 11) || (this.typeIndex == 12) || (this.typeIndex == 13))
                  {
                    matches = true;
                  }
                  else
                  {
                    matches = false;
                  }

                }
                else if (((equipIndex == 8) || (equipIndex == 9)) && ((this.typeIndex == 4) || (this.typeIndex == 5) || (this.typeIndex == 14) || (this.typeIndex == 15) || (this.typeIndex == 16) || (this.typeIndex == 17)))
                {
                  matches = true;
                } else {
                  matches = false;
                }
                if (matches) {
                  // Only starts the countdown; draw finishes the forge 91 frames later.
                  this.forging = true;
                }
                else {
                  this.errorCode = 3;
                  this.showError = true;
                }
              }
              else
              {
                this.errorCode = 2;
                this.showError = true;
              }
            }
            else {
              this.errorCode = 1;
              this.showError = true;
            }
          }
          else if (this.mode == 1) {
            if (this.game.mission.itemUse.displayItems.size() <= 0) return;
            // Entry under the cursor, read as topIndex << 1.
            String item = this.game.mission.itemUse.displayItems.elementAt(this.topIndex << 1).toString();

            this.sourceItem = item;

            String itemName = item;

            // A last character of '0' is taken as a three-character level suffix; any other digit
            // as two characters.
            char lastChar = itemName.charAt(itemName.length() - 1);

            boolean hasLevel = false;
            int valid = 0;
            String baseName = null;

            // cut off a trailing "+N" level ("+10" when it ends in '0')
            for (int n = 0; n < this.digitChars.length; n++)
            {
              if (lastChar == this.digitChars[n]) {
                if (lastChar == '0')
                  baseName = itemName.substring(0, itemName.length() - 3);
                else {
                  baseName = itemName.substring(0, itemName.length() - 2);
                }

                hasLevel = true;
                // Setting n to 9999 ends the loop after the first match.
                n = 9999;
              }
            }

            if (!hasLevel) {
              baseName = itemName;
            }
            // Only names ending in ')' can be valid; any other name shows the error.
            if (baseName.charAt(baseName.length() - 1) == ')')
            {
              // number of slots, read from "(n孔)"
              int slots = Integer.parseInt(new StringBuffer(String.valueOf(baseName.charAt(baseName.length() - 3))).toString());

              // One-slot equipment is valid only when its first character is not a mark.
              if (slots == 1) {
                boolean marked = false;

                for (int n = 0; n < this.game.mission.itemUse.markerChars.length; n++)
                {
                  if (baseName.charAt(0) == this.game.mission.itemUse.markerChars[n]) {
                    marked = true;
                    n = 9999;
                  }
                }
                if (!marked) {
                  valid = 1;

                  this.baseItem = baseName;
                }
              }
              else {
                // Two-slot equipment is refused only when both of its first two characters are
                // marks. When exactly one is a mark, baseItem drops the first character.
                boolean firstMarked = false;
                boolean secondMarked = false;

                for (int n = 0; n < this.game.mission.itemUse.markerChars.length; n++)
                {
                  if (baseName.charAt(0) == this.game.mission.itemUse.markerChars[n]) {
                    firstMarked = true;
                  }
                  if (baseName.charAt(1) == this.game.mission.itemUse.markerChars[n]) {
                    secondMarked = true;
                  }
                }

                if ((!firstMarked) || (!secondMarked)) {
                  if ((!firstMarked) && (!secondMarked)) {
                    this.baseItem = baseName;
                  }
                  else {
                    this.baseItem = baseName.substring(1, baseName.length());
                  }

                  valid = 1;
                }
              }
            }
            if (valid != 0) {
              // The main page shows the name with marks stripped, and input returns to mode 0.
              this.equipName = stripPrefix(item);

              this.mode = 0;
            } else {
              this.showError = true;
            }
          }
          else if (this.mode == 2) {
            if (this.game.mission.itemUse.displayItems.size() <= 0) return;
            String item = this.game.mission.itemUse.displayItems.elementAt(this.topIndex << 1).toString();

            // A gem is accepted by name suffix; anything else shows the error.
            if (isGemName(item)) {
              this.gemName = stripPrefix(item);

              this.mode = 0;
            } else {
              this.showError = true;
            }

          }

          // Runs after either pick, so the fee appears as soon as the second choice is made.
          if ((this.equipName != null) && (this.gemName != null))
            this.fee = 1000;
          // Confirming from the detail view also closes it.
          if (this.selecting) {
            this.game.mission.itemUse.inUseMode = true;
            this.selecting = false;
          }
        }
        else if (keyCode == -7) {
          // In a list, back returns to the main page. On the main page it releases the panel and
          // detaches it from game, then opens dialog 11 and sets the pending flags.
          if (this.mode != 0) {
            this.mode = 0; return;
          }
          this.game.inlayPanel.release();
          this.game.inlayPanel = null;
          this.game.level.dialog.open(11);
          this.game.level.hasPendingEvent = true;

          this.game.actionQueued = true;
        }
      }
    }
    else
    {
      // Up needs at least two rows, that is, more than two entries.
      if (this.game.mission.itemUse.displayItems.size() <= 2) return;
      if (this.mode == 0) return;
      if (this.selecting) return;

      // At the top visible row with rows above, the list shifts down one row and the cursor stays
      // put.
      if (this.canScrollUp && this.rowIndex == 0) {
        this.listOffsetY += 26;
        this.topIndex -= 1;
      }

      // The size check above keeps the divisor at least 1, since displayItems.size() is 3 or more here.
      this.scrollPixel -= 112 / ((this.game.mission.itemUse.displayItems.size() - 2) / 2);

      // Reaching the first row pins the thumb to the top, which absorbs rounding from the integer
      // step.
      if (this.topIndex == 0) {
        this.scrollPixel = 0;
      }
      if (this.rowIndex > 0) {
        this.topIndex -= 1;
        this.rowIndex -= 1;
      }
      return;
    }
  }

  // removes the leading gem marks from an item name
  private String stripPrefix(String name)
  {
    // One pass over markerChars; each marker can delete the current first character once.
    StringBuffer buffer = new StringBuffer();
    buffer.append(name);

    for (int i = 0; i < this.game.mission.itemUse.markerChars.length; i++)
      if (buffer.charAt(0) == this.game.mission.itemUse.markerChars[i])
        buffer.deleteCharAt(0);
    return buffer.toString();
  }

  /**
   * Matches by suffix, so a name with leading marks still counts as a gem. Always false while
   * BattleCanvas.isTamperedKey11() is true.
   */
  private boolean isGemName(String name)
  {
    if (BattleCanvas.isTamperedKey11()) {
      return false;
    }
    boolean found = false;

    // Setting i to 9999 stops at the first matching gem.
    for (int i = 0; i < this.gemNames.length; i++) {
      if (name.endsWith(this.gemNames[i])) {
        found = true;
        i = 9999;
      }
    }
    return found;
  }

  /**
   * Drops image and name references for collection; skipped when
   * BattleCanvas.isTamperedKey11Again() is true. Afterwards the name tables are null, so the panel
   * must not be drawn or used again.
   */
  public final void release()
  {
    if (BattleCanvas.isTamperedKey11Again()) {
      return;
    }
    for (int i = 0; i < this.images.length; i++) {
      this.images[i] = null;
    }
    this.equipName = null;
    this.gemName = null;
    this.sourceItem = null;
    this.baseItem = null;
    this.oneSlotWeapons = null;
    this.twoSlotWeapons = null;
    this.gemNames = null;
  }
}
