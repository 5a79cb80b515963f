/*
 * Runs an equipment screen for a party: a grid of member columns (tabs) by equipment-type rows,
 * where the cursor can be moved and the selected item removed. onKey moves the column and row
 * cursor, and its release key calls unequip. unequip returns the item to the inventory through
 * game.itemUse and works out the item's base index, level and affix characters from its display
 * name. It then calls removeBonus to take those bonuses off the member in game.playerStats. paint
 * draws the tabs, the cursor and the four equipped names of the current column, shown without
 * affix characters by stripPrefix.
 */
import javax.microedition.lcdui.Graphics;

public final class EquipMenu {
   private GameData game;
   /**
    * Selected tab, 0..2, also used as the index into every playerStats array, so the tab chooses
    * which member's stats change.
    */
   byte column;
   /**
    * Selected equipment type, 0..3 (weapon, armor, accessory, treasure in constructor order);
    * unequip receives it as type row + 1.
    */
   byte row;
   /**
    * Twelve equipped-item names laid out as row * 3 + column, so each group of three holds one
    * equipment type for members 0, 1 and 2; an empty slot holds its type's bracketed label.
    */
   String[] itemNames;
   /**
    * Working copy of the name being unequipped, trimmed of affix characters before the table
    * lookup.
    */
   private StringBuffer nameBuffer;
   /**
    * Index into itemUse.itemNameTable found by unequip, read by removeBonus to choose the stat and
    * base bonus.
    */
   private int itemIndex;
   /**
    * Set when the name matched only after its trailing level was cut off.
    */
   private boolean found;
   /**
    * Set when the affix-stripped name equals a table entry exactly, meaning no level part.
    */
   private boolean matched;
   /**
    * Leading affix character, or 'a' (97) as a marker meaning none was found.
    */
   private char prefixChar;
   private char suffixChar;
   /**
    * Upgrade level parsed from the end of the name, 1..10, or 0 when the name carries none;
    * removeBonus scales the stat by it.
    */
   private int level;

   public EquipMenu(GameData game) {
      this.game = game;
      this.itemNames = new String[12];

      // Fills every slot with the empty label of its type so unequip's early return treats it as
      // nothing to remove.
      int i;
      for(i = 0; i <= 2; ++i) {
         this.itemNames[i] = "<无武器>";
      }

      for(i = 3; i <= 5; ++i) {
         this.itemNames[i] = "<无防具>";
      }

      for(i = 6; i <= 8; ++i) {
         this.itemNames[i] = "<无首饰>";
      }

      for(i = 9; i <= 11; ++i) {
         this.itemNames[i] = "<无法宝>";
      }

   }

   public final void onKey(int keyCode) {
      String name = null;
      // Keys 53 and 50/56 are the MIDP digit codes for '5', '2' and '8'; the column cycles 0,1,2,0
      // and the row wraps 0..3 in both directions.
      if (keyCode == -5 || keyCode == 53) {
         if (this.game.view.stage == 0) {
            // In stage 0 only columns 0 and 1 are reachable, matching paint, which then
            // hides the third tab.
            if (++this.column > 1) {
               this.column = 0;
            }
         } else if (++this.column > 2) {
            this.column = 0;
         }
      }

      if (keyCode == -2 || keyCode == 56) {
         ++this.row;
         if (this.row > 3) {
            this.row = 0;
         }
      }

      if (keyCode == -1 || keyCode == 50) {
         --this.row;
         if (this.row < 0) {
            this.row = 3;
         }
      }

      // Every case computes slot row * 3 + column, e.g. row 2, column 1 gives slot 7, the
      // accessory of member 1; a column outside 0..2 does nothing.
      if (keyCode == -6) {
         switch(this.column) {
         case 0:
            name = this.itemNames[this.row + (this.row << 1)];
            this.unequip(name, this.row + 1, this.row + (this.row << 1));
            break;
         case 1:
            name = this.itemNames[this.row + 1 + (this.row << 1)];
            this.unequip(name, this.row + 1, this.row + 1 + (this.row << 1));
            break;
         case 2:
            name = this.itemNames[this.row + 2 + (this.row << 1)];
            this.unequip(name, this.row + 1, this.row + 2 + (this.row << 1));
         }
      }

   }

   /**
    * @param name 装备名称
    * @param type 装备类型
    * @param slot 装备位置
    */
   private void unequip(String name, int type, int slot) {
      // Does nothing at all when BattleCanvas.isTamperedKey11 reports true.
      if( BattleCanvas.isTamperedKey11() ) return;
      
      // A slot whose name ends with its own type's empty label has nothing to remove, so the
      // inventory and stats stay untouched.
      if (name.endsWith("<无武器>") && type == 1) {
         return;
      } else if (name.endsWith("<无防具>") && type == 2) {
         return;
      } else if (name.endsWith("<无首饰>") && type == 3) {
         return;
      } else if (name.endsWith("<无法宝>") && type == 4) {
         return;
      } else {
         // The full name, affixes and level included, goes back to the inventory before any
         // parsing, and rebuildItems refreshes it.
         this.game.itemUse.addItem(name);
         this.game.itemUse.rebuildItems();
         this.nameBuffer = new StringBuffer();
         this.itemIndex = 0;
         this.found = false;
         this.matched = false;
         // 'a' and 'b' act as the no-affix markers; the checks below compare against these same
         // values.
         this.prefixChar = 97;
         this.suffixChar = 98;
         this.level = 0;
         this.nameBuffer.append(name);

         // 名称的前两个字符可能是词缀
         for(int i = 0; i < this.game.itemUse.itemNameTable.length; ++i) {
            for(int j = 0; j < this.game.itemUse.markerChars.length; ++j) {
               // Only the first two characters are tested; the outer loop just repeats the same
               // tests, so its count does not change the result.
               if (this.nameBuffer.charAt(0) == this.game.itemUse.markerChars[j]) {
                  this.prefixChar = this.nameBuffer.charAt(0);
               }

               if (this.nameBuffer.charAt(1) == this.game.itemUse.markerChars[j]) {
                  this.suffixChar = this.nameBuffer.charAt(1);
               }
            }
         }

         // Two deletions at index 0 are correct: after the prefix goes, the former second
         // character sits at index 0.
         if (this.prefixChar != 97) {
            this.nameBuffer.deleteCharAt(0);
         }

         if (this.suffixChar != 98) {
            this.nameBuffer.deleteCharAt(0);
         }

         // An exact match leaves level at 0, so removeBonus removes only the table's base value;
         // found is cleared so removeBonus runs once.
         for(int i = 0; i < this.game.itemUse.itemNameTable.length; ++i) {
            if (this.game.itemUse.itemNameTable[i].equals(this.nameBuffer.toString())) {
               this.matched = true;
               this.itemIndex = i;
               this.found = false;
            }
         }

         if (!this.matched) {
            // 名称末尾带有强化等级，去掉后再查找
            String stripped = this.nameBuffer.toString();
            int trimLength = 0;
            // The last character is read as a digit; '0' means level 10, whose level part is one
            // character longer. A non-digit makes parseInt throw NumberFormatException.
            this.level = Integer.parseInt((new StringBuffer(String.valueOf(stripped.charAt(stripped.length() - 1)))).toString());
            if (this.level == 0) {
               this.level = 10;
               trimLength = 3;
            } else {
               trimLength = 2;
            }

            String baseName = null;
            // Only base names of 3, 4, 7 or 8 characters are rebuilt. Example: a 6-character name
            // ending in '5' gives level 5, trimLength 2, and a 4-character base taken from its
            // first four characters.
            if (stripped.length() - trimLength == 3) {
               baseName = (new StringBuffer(String.valueOf(stripped.charAt(0)))).append(stripped.charAt(1)).append(stripped.charAt(2)).toString();
            } else if (stripped.length() - trimLength == 4) {
               baseName = (new StringBuffer(String.valueOf(stripped.charAt(0)))).append(stripped.charAt(1)).append(stripped.charAt(2)).append(stripped.charAt(3)).toString();
            } else if (stripped.length() - trimLength == 7) {
               baseName = (new StringBuffer(String.valueOf(stripped.charAt(0)))).append(stripped.charAt(1)).append(stripped.charAt(2)).append(stripped.charAt(3)).append(stripped.charAt(4)).append(stripped.charAt(5)).append(stripped.charAt(6)).toString();
            } else if (stripped.length() - trimLength == 8) {
               baseName = (new StringBuffer(String.valueOf(stripped.charAt(0)))).append(stripped.charAt(1)).append(stripped.charAt(2)).append(stripped.charAt(3)).append(stripped.charAt(4)).append(stripped.charAt(5)).append(stripped.charAt(6)).append(stripped.charAt(7)).toString();
            }

            // If several entries are equal, the last one wins; found makes the call below remove
            // the levelled bonus.
            for(int i = 0; i < this.game.itemUse.itemNameTable.length; ++i) {
               if (this.game.itemUse.itemNameTable[i].equals(baseName.toString())) {
                  this.itemIndex = i;
                  this.found = true;
               }
            }
         } else {
            this.removeBonus();
         }

         if (this.found) {
            this.removeBonus();
         }

         // The slot is reset to the empty label of its type (row + 1) whether or not a table entry
         // was found.
         if (type == 1) {
            this.itemNames[slot] = "<无武器>";
         }

         if (type == 2) {
            this.itemNames[slot] = "<无防具>";
         }

         if (type == 3) {
            this.itemNames[slot] = "<无首饰>";
         }

         if (type == 4) {
            this.itemNames[slot] = "<无法宝>";
         }

      }
   }

   /**
    * Subtract the item's contribution from member column. The index range picks the stat and its
    * per-level step: 0-14 attack +5, 15-29 defense +3, 30-32 hp +25, 33-35 mp +25, 36-38 hit +1,
    * 39-41 crit +1, 67 attack +1. For example, index 20 with base 12 at level 3 lowers defense by
    * 21. Other indices change no base stat.
    */
   private void removeBonus() {
      if (this.itemIndex >= 0 && this.itemIndex < 15) {
         // All level scaling is applied here: attack ranges add 5 per level, and index 67 below
         // adds just 1 per level.
         this.game.playerStats.attackBonus[this.column] -= this.game.itemUse.itemBonuses[this.itemIndex] + this.level * 5;
      } else if (this.itemIndex >= 15 && this.itemIndex < 30) {
         this.game.playerStats.defenseBonus[this.column] -= this.game.itemUse.itemBonuses[this.itemIndex] + this.level * 3;
      } else if (this.itemIndex >= 30 && this.itemIndex < 33) {
         this.game.playerStats.hpBonus[this.column] -= this.game.itemUse.itemBonuses[this.itemIndex] + this.level * 25;
      } else if (this.itemIndex >= 33 && this.itemIndex < 36) {
         this.game.playerStats.mpBonus[this.column] -= this.game.itemUse.itemBonuses[this.itemIndex] + this.level * 25;
      } else if (this.itemIndex >= 36 && this.itemIndex < 39) {
         this.game.playerStats.accuracyBonus[this.column] -= this.game.itemUse.itemBonuses[this.itemIndex] + this.level;
      } else if (this.itemIndex >= 39 && this.itemIndex < 42) {
         this.game.playerStats.critBonus[this.column] -= this.game.itemUse.itemBonuses[this.itemIndex] + this.level;
      } else if (this.itemIndex == 67) {
         this.game.playerStats.attackBonus[this.column] -= this.game.itemUse.itemBonuses[this.itemIndex] + this.level;
      }

      // Affix indices map to stats in triples: 0,6,7 attack; 1,8,9 defense; 2,10,11 hp; 3,12,13
      // mp; 4,14,15 hit; 5,16,17 crit.
      int prefixIndex = -1;
      int suffixIndex = -1;
      boolean hasPrefix = false;
      boolean hasSuffix = false;

      // Finds each affix character's position in markerChars; if it occurs more than once, the
      // last position is used. The 'a'/'b' markers match nothing unless markerChars contains them.
      for(int i = 0; i < this.game.itemUse.markerChars.length; ++i) {
         if (this.prefixChar == this.game.itemUse.markerChars[i]) {
            prefixIndex = i;
            hasPrefix = true;
         }

         if (this.suffixChar == this.game.itemUse.markerChars[i]) {
            suffixIndex = i;
            hasSuffix = true;
         }
      }

      // Affix bonuses come from bonusValues at the affix position and are removed flat, with no
      // level scaling.
      if (hasPrefix) {
         if (prefixIndex != 0 && prefixIndex != 6 && prefixIndex != 7) {
            if (prefixIndex != 1 && prefixIndex != 8 && prefixIndex != 9) {
               if (prefixIndex != 2 && prefixIndex != 10 && prefixIndex != 11) {
                  if (prefixIndex != 3 && prefixIndex != 12 && prefixIndex != 13) {
                     if (prefixIndex != 4 && prefixIndex != 14 && prefixIndex != 15) {
                        if (prefixIndex == 5 || prefixIndex == 16 || prefixIndex == 17) {
                           this.game.playerStats.critBonus[this.column] -= this.game.itemUse.bonusValues[prefixIndex];
                        }
                     } else {
                        this.game.playerStats.accuracyBonus[this.column] -= this.game.itemUse.bonusValues[prefixIndex];
                     }
                  } else {
                     this.game.playerStats.mpBonus[this.column] -= this.game.itemUse.bonusValues[prefixIndex];
                  }
               } else {
                  this.game.playerStats.hpBonus[this.column] -= this.game.itemUse.bonusValues[prefixIndex];
               }
            } else {
               this.game.playerStats.defenseBonus[this.column] -= this.game.itemUse.bonusValues[prefixIndex];
            }
         } else {
            this.game.playerStats.attackBonus[this.column] -= this.game.itemUse.bonusValues[prefixIndex];
         }
      }

      if (hasSuffix) {
         if (suffixIndex != 0 && suffixIndex != 6 && suffixIndex != 7) {
            if (suffixIndex != 1 && suffixIndex != 8 && suffixIndex != 9) {
               if (suffixIndex != 2 && suffixIndex != 10 && suffixIndex != 11) {
                  if (suffixIndex != 3 && suffixIndex != 12 && suffixIndex != 13) {
                     if (suffixIndex != 4 && suffixIndex != 14 && suffixIndex != 15) {
                        if (suffixIndex == 5 || suffixIndex == 16 || suffixIndex == 17) {
                           this.game.playerStats.critBonus[this.column] -= this.game.itemUse.bonusValues[suffixIndex];
                        }
                     } else {
                        this.game.playerStats.accuracyBonus[this.column] -= this.game.itemUse.bonusValues[suffixIndex];
                     }
                  } else {
                     this.game.playerStats.mpBonus[this.column] -= this.game.itemUse.bonusValues[suffixIndex];
                  }
               } else {
                  this.game.playerStats.hpBonus[this.column] -= this.game.itemUse.bonusValues[suffixIndex];
               }
            } else {
               this.game.playerStats.defenseBonus[this.column] -= this.game.itemUse.bonusValues[suffixIndex];
            }
         } else {
            this.game.playerStats.attackBonus[this.column] -= this.game.itemUse.bonusValues[suffixIndex];
         }
      }

      // Keep current hp and mp no greater than their maximums (base + bonus) after bonuses drop.
      if (this.game.playerStats.hpCurrent[this.column] > this.game.playerStats.hpBase[this.column] + this.game.playerStats.hpBonus[this.column]) {
         this.game.playerStats.hpCurrent[this.column] = this.game.playerStats.hpBase[this.column] + this.game.playerStats.hpBonus[this.column];
      }

      if (this.game.playerStats.mpCurrent[this.column] > this.game.playerStats.mpBase[this.column] + this.game.playerStats.mpBonus[this.column]) {
         this.game.playerStats.mpCurrent[this.column] = this.game.playerStats.mpBase[this.column] + this.game.playerStats.mpBonus[this.column];
      }
   }

   /**
    * Gives the display form of a name by dropping its first and/or second character when each is
    * in markerChars, the same rule unequip uses; level digits stay. The name needs at least two
    * characters, which the five-character empty labels meet.
    */
   private String stripPrefix(String name) {
      boolean hasPrefix = false;
      boolean hasSuffix = false;
      StringBuffer buffer = new StringBuffer(name);
      char first = name.charAt(0);
      char second = name.charAt(1);

      for(int i = 0; i < this.game.itemUse.markerChars.length; ++i) {
         if (first == this.game.itemUse.markerChars[i]) {
            hasPrefix = true;
         }

         if (second == this.game.itemUse.markerChars[i]) {
            hasSuffix = true;
         }
      }

      if (hasPrefix) {
         buffer.deleteCharAt(0);
      }

      if (hasSuffix) {
         buffer.deleteCharAt(0);
      }

      return buffer.toString();
   }

   /**
    * Tabs sit 56 px apart, with the third drawn only once stage is nonzero. Rows are 25 px
    * apart. Anchor 20 is TOP|LEFT and 16777215 is 0xFFFFFF white.
    */
   public final void paint(Graphics graphics) {
      // Three tab frames are drawn at x 5, 61 and 117, then the icons for tabs 0 and 1.
      graphics.drawImage(this.game.images[10], 5, 24, 20);
      graphics.drawImage(this.game.images[10], 61, 24, 20);
      graphics.drawImage(this.game.images[10], 117, 24, 20);
      graphics.drawImage(this.game.images[5], 7, 26, 20);
      graphics.drawImage(this.game.images[6], 63, 26, 20);
      if (this.game.view.stage != 0) {
         graphics.drawImage(this.game.images[7], 119, 26, 20);
      }

      graphics.drawImage(this.game.images[14], 4, 89, 20);
      graphics.drawImage(this.game.images[14], 4, 114, 20);
      graphics.drawImage(this.game.images[14], 4, 139, 20);
      graphics.drawImage(this.game.images[14], 4, 164, 20);
      graphics.drawImage(this.game.images[15], 11, 197, 20);
      graphics.drawImage(this.game.images[16], 27, 93, 20);
      graphics.drawImage(this.game.images[17], 27, 118, 20);
      graphics.drawImage(this.game.images[18], 27, 143, 20);
      graphics.drawImage(this.game.images[19], 27, 168, 20);
      graphics.drawImage(this.game.images[11], 64, 199, 20);
      // Highlight x is 5 + column * 56, e.g. column 2 gives 117, which lands on the third frame.
      graphics.drawImage(this.game.images[13], 5 + this.column * 56, 24, 20);
      // The row cursor moves 25 px per row: row 3 sits at y 171, in line with the fourth bar at y
      // 164.
      graphics.drawImage(this.game.images[20], 7, 96 + this.row * 25, 20);
      graphics.setColor(16777215);
      // Shows itemNames[column], [column + 3], [column + 6] and [column + 9], the four types for
      // the selected member. Each name is centred near y 100 + 25 * row, e.g. a 16 px font puts
      // the first at y 92.
      switch(this.column) {
      case 0:
         graphics.drawString(this.stripPrefix(this.itemNames[0]), 44, 100 - GameMidlet.font.getHeight() / 2, 20);
         graphics.drawString(this.stripPrefix(this.itemNames[3]), 44, 100 - GameMidlet.font.getHeight() / 2 + 25, 20);
         graphics.drawString(this.stripPrefix(this.itemNames[6]), 44, 100 - GameMidlet.font.getHeight() / 2 + 50, 20);
         graphics.drawString(this.stripPrefix(this.itemNames[9]), 44, 100 - GameMidlet.font.getHeight() / 2 + 75, 20);
         break;
      case 1:
         graphics.drawString(this.stripPrefix(this.itemNames[1]), 44, 100 - GameMidlet.font.getHeight() / 2, 20);
         graphics.drawString(this.stripPrefix(this.itemNames[4]), 44, 100 - GameMidlet.font.getHeight() / 2 + 25, 20);
         graphics.drawString(this.stripPrefix(this.itemNames[7]), 44, 100 - GameMidlet.font.getHeight() / 2 + 50, 20);
         graphics.drawString(this.stripPrefix(this.itemNames[10]), 44, 100 - GameMidlet.font.getHeight() / 2 + 75, 20);
         break;
      case 2:
         graphics.drawString(this.stripPrefix(this.itemNames[2]), 44, 100 - GameMidlet.font.getHeight() / 2, 20);
         graphics.drawString(this.stripPrefix(this.itemNames[5]), 44, 100 - GameMidlet.font.getHeight() / 2 + 25, 20);
         graphics.drawString(this.stripPrefix(this.itemNames[8]), 44, 100 - GameMidlet.font.getHeight() / 2 + 50, 20);
         graphics.drawString(this.stripPrefix(this.itemNames[11]), 44, 100 - GameMidlet.font.getHeight() / 2 + 75, 20);
      }

   }
}
