/*
 * Runs an upgrade screen of three columns with up to four entries each, where the selected entry
 * is index (column << 2) + frameIndex into the twelve-slot tables levels, statValues, extraValues
 * and upgradeCosts. handleKey moves the selection and, on key -6, sets upgradeState to 1 or 2 and
 * game.busy to true. When upgradeState is 1 and the level is below 10, it also deducts the cost
 * from game.playerStats.spirit[column]. draw paints the panel each call; while upgradeState is
 * non-zero it also shows a result dialog, and on the 21st such call it applies the level gain and
 * clears upgradeState and game.busy. Keys are ignored while upgradeState is non-zero, so a
 * purchase is finished only by draw.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Upgrade panel: pick an entry and spend currency to raise its level.
 */
public final class UpgradePanel {

    /**
     * Shared game data: the source of images, view, playerStats and the busy flag this panel sets
     * and clears.
     */
    private GameData game;
    /**
     * 0 means no dialog, 1 means the purchase was accepted, 2 means spirit was short; set only by
     * handleKey and reset to 0 by draw.
     */
    private byte upgradeState;
    /**
     * Counted up once per draw while a dialog shows; the dialog closes when it passes 20, so it
     * stays up for 21 draws.
     */
    private byte effectTimer;
    /**
     * Rows selectable in each column: the wrap bound for frameIndex and the multiplier for the row
     * clip height in draw.
     */
    int[] unlockedCounts;
    /**
     * Selected column, 0 to 2; with view.stage 0 it only takes 0 or 1.
     */
    int column;
    /**
     * Selected row within the column, from 0 to unlockedCounts[column] - 1.
     */
    int frameIndex;
    /**
     * Picks the 11 px strip of images[28] shown in the top label: 0 to 1 for columns 0 and 2, 2 to
     * 5 for column 1.
     */
    int cursorFrame;
    /**
     * Extra upward shift for images[26] and [27], set when the column changes. It equals 44 times
     * the new column, since four 11 px rows make 44 px: moving to column 1 sets 44, moving to
     * column 2 sets 88.
     */
    int offsetY;
    int[] levels;
    int[] statValues;
    int[] extraValues;
    int[] upgradeCosts;

    /**
     * Initialize the upgrade tables; entries are indexed as (column << 2) + row.
     */
    public UpgradePanel(GameData game) {
        this.game = game;

        // Current level of each upgrade
        levels = new int[12];
        // Every entry starts at level 1; level 10 is the cap checked in draw and handleKey.
        for (int i = 0; i < levels.length; i++) {
            levels[i] = 1;
        }

        // Base stat values for each upgrade
        statValues = new int[12];
        // Starting stat per entry; indices 5 and 7 (column 1, odd rows) later grow by 5 per level,
        // all others by 18.
        statValues[0] = 32;
        statValues[1] = 42;
        statValues[2] = 66;
        statValues[3] = 122;
        statValues[4] = 36;
        statValues[5] = 5;
        statValues[6] = 76;
        statValues[7] = 5;
        statValues[8] = 38;
        statValues[9] = 52;
        statValues[10] = 68;
        statValues[11] = 138;

        // Secondary stat value for each upgrade
        extraValues = new int[12];
        extraValues[0] = 24;
        extraValues[1] = 48;
        extraValues[2] = 68;
        extraValues[3] = 60;
        extraValues[4] = 23;
        extraValues[5] = 32;
        extraValues[6] = 50;
        extraValues[7] = 36;
        extraValues[8] = 22;
        extraValues[9] = 32;
        extraValues[10] = 46;
        extraValues[11] = 56;

        // Cost of each upgrade
        upgradeCosts = new int[12];
        // Starting price in spirit of the next level; each successful upgrade adds 1100.
        upgradeCosts[0] = 840;
        upgradeCosts[1] = 1260;
        upgradeCosts[2] = 2100;
        upgradeCosts[3] = 3500;
        upgradeCosts[4] = 780;
        upgradeCosts[5] = 1200;
        upgradeCosts[6] = 2250;
        upgradeCosts[7] = 3200;
        upgradeCosts[8] = 825;
        upgradeCosts[9] = 960;
        upgradeCosts[10] = 2025;
        upgradeCosts[11] = 3400;

        // Number of selectable entries per column
        unlockedCounts = new int[3];
        // One row per column at start, so up and down keys wrap frameIndex straight back to 0
        // while these stay 1.
        unlockedCounts[0] = 1;
        unlockedCounts[1] = 1;
        unlockedCounts[2] = 1;
    }

    /**
     * Render the upgrade panel.
     */
    public final void draw(Graphics g) {
        // Column frames
        g.drawImage(game.images[10], 5, 24, 20);
        g.drawImage(game.images[10], 61, 24, 20);
        g.drawImage(game.images[10], 117, 24, 20);

        // Column icons; the third only when the stage is non-zero
        g.drawImage(game.images[5], 7, 26, 20);
        g.drawImage(game.images[6], 63, 26, 20);
        if (game.view.stage != 0) {
            g.drawImage(game.images[7], 119, 26, 20);
        }

        g.drawImage(game.images[21], 11, 197, 20);

        g.drawImage(game.images[22], 5, 92, 20);
        // Rows are 21 px tall, matching the 21 * unlockedCounts clip height used further down.
        g.drawImage(game.images[23], 7, 94 + frameIndex * 21, 20);

        g.drawImage(game.images[24], 29, 92, 20);
        g.drawImage(game.images[11], 64, 199, 20);

        // Selected-column highlight
        g.drawImage(game.images[13], 5 + column * 56, 24, 20);

        // Detail labels, clipped to the strip for the current entry
        g.setClip(34, 130, 47, 11);
        // Moving the image up by cursorFrame * 11 inside an 11 px high clip shows just its
        // cursorFrame-th strip.
        g.drawImage(game.images[28], 34, 130 - cursorFrame * 11, 20);
        g.setClip(34, 116, 124, 11);
        // The strip index here is frameIndex plus offsetY / 11; for column 1, row 0, the shift is
        // 0 + 44, which shows the fifth strip.
        g.drawImage(game.images[27], 34, 116 - frameIndex * 11 - offsetY, 20);
        g.setClip(34, 102, 47, 11);
        g.drawImage(game.images[26], 34, 102 - frameIndex * 11 - offsetY, 20);
        g.setClip(9, 96, 15, 21 * unlockedCounts[column]);
        // Moving the image left by column * 15 inside a 15 px wide clip shows that column's slice.
        g.drawImage(game.images[25], 9 - column * 15, 96, 20);
        // Restores a full 240 x 320 clip so the number and dialog drawing below is not cut off.
        g.setClip(0, 0, 240, 320);

        game.drawNumber(game.images[4], g, levels[(column << 2) + frameIndex], 146, 104);

        game.drawNumber(game.images[4], g, statValues[(column << 2) + frameIndex], 104, 132);
        // Marks the two entries, indices 5 and 7, whose stat grows by 5 rather than 18.
        if (column == 1 && frameIndex % 2 != 0) {
            g.drawImage(game.images[60], 112, 132, 20);
        }

        // Secondary stat
        game.drawNumber(game.images[4], g, extraValues[(column << 2) + frameIndex], 104, 146);

        // Upgrade cost
        if (upgradeCosts[(column << 2) + frameIndex] >= 1000 && upgradeCosts[(column << 2) + frameIndex] < 10000) {
            game.drawNumber(game.images[4], g, upgradeCosts[(column << 2) + frameIndex], 110, 160);
        } else if (upgradeCosts[(column << 2) + frameIndex] >= 10000) {
            game.drawNumber(game.images[4], g, upgradeCosts[(column << 2) + frameIndex], 116, 160);
        } else {
            game.drawNumber(game.images[4], g, upgradeCosts[(column << 2) + frameIndex], 104, 160);
        }

        // Upgrade result dialog (success/failure)
        if (upgradeState != 0) {
            g.drawImage(game.view.talkImage, 0, 92, 20);
            g.setColor(16777215);
            if (upgradeState == 1) {
                // With upgradeState 1 at level 10, the second message is shown and nothing is
                // raised when the dialog closes; handleKey also charged nothing.
                if (levels[(column << 2) + frameIndex] != 10) {
                    g.drawString("\u5347\u7ea7\u6210\u529f\uff01", 2, 94, 20);
                } else {
                    g.drawString("\u5df2\u7ecf\u8fbe\u5230\u6700\u9ad8\u7ea7\uff01", 2, 94, 20);
                }
            } else {
                g.drawString("\u539f\u795e\u4e0d\u591f\uff0c\u5347\u7ea7\u5931\u8d25\uff01", 2, 94, 20);
            }
            // The pre-increment makes the first draw count 1, so this branch runs on the 21st draw
            // of the dialog.
            if (++effectTimer > 20) {
                // The spirit was already taken in handleKey; only now are the entry's numbers
                // raised. For index 0 at level 1 the result is level 2, stat 50, extra 38 and cost
                // 1940.
                if (upgradeState == 1 && levels[(column << 2) + frameIndex] != 10) {
                    levels[(column << 2) + frameIndex]++;
                    if ((column << 2) + frameIndex == 5) {
                        statValues[(column << 2) + frameIndex] += 5;
                    } else if ((column << 2) + frameIndex == 7) {
                        statValues[(column << 2) + frameIndex] += 5;
                    } else {
                        statValues[(column << 2) + frameIndex] += 18;
                    }
                    upgradeCosts[(column << 2) + frameIndex] += 1100;
                    extraValues[(column << 2) + frameIndex] += 14;
                }
                effectTimer = 0;
                upgradeState = 0;
                // Releases the busy flag that handleKey set when the dialog opened.
                game.busy = false;
            }
        }
    }

    /**
     * Handle keyboard input.
     */
    public final void handleKey(int key) {
        // A pending dialog blocks all input until draw clears it.
        if (upgradeState != 0) {
            return;
        }
        if (key == -6) {
            // Each column draws on its own spirit pool, spirit[column]. The check comes before the
            // level-10 check, so an entry at level 10 with too little spirit shows the shortfall
            // dialog instead.
            if (game.playerStats.spirit[column] < upgradeCosts[(column << 2) + frameIndex]) {
                upgradeState = 2;
            } else {
                upgradeState = 1;
                if (levels[(column << 2) + frameIndex] != 10) {
                    game.playerStats.spirit[column] = game.playerStats.spirit[column] - upgradeCosts[(column << 2) + frameIndex];
                }
            }
            game.busy = true;
        }
        // Keys -5 and 53 move to the next column. The strip and offset values are chosen from the
        // column being left, so they fit the column being entered.
        if (key == -5 || key == 53) {
            if (column == 0) {
                cursorFrame = 2;
                offsetY = 44;
            } else if (column == 1) {
                if (game.view.stage != 0) {
                    cursorFrame = 0;
                    offsetY = 88;
                } else {
                    cursorFrame = 0;
                    offsetY = 0;
                }
            } else if (column == 2) {
                cursorFrame = 0;
                offsetY = 0;
            }
            // Each column change returns to the first row.
            frameIndex = 0;
            // With stage non-zero the columns cycle 0, 1, 2; with stage 0 they toggle between 0 and
            // 1, and column 2 is never reached.
            if (game.view.stage != 0) {
                column++;
                if (column > 2) {
                    column = 0;
                }
            } else if (column == 1) {
                column = 0;
            } else if (column == 0) {
                column = 1;
            }
        }
        // Moving up from row 0 wraps to the last unlocked row, e.g. to 3 when
        // unlockedCounts[column] is 4.
        if (key == -1 || key == 50) {
            frameIndex--;
            if (frameIndex == -1) {
                frameIndex = unlockedCounts[column] - 1;
            }
            // Columns 0 and 2 share strips 0 and 1, two rows per strip, while column 1 maps its
            // rows 0 to 3 one-to-one onto strips 2 to 5.
            if (column == 0 || column == 2) {
                if (frameIndex == 1 || frameIndex == 0) {
                    cursorFrame = 0;
                } else if (frameIndex == 2 || frameIndex == 3) {
                    cursorFrame = 1;
                }
            } else if (column == 1) {
                if (frameIndex == 0) {
                    cursorFrame = 2;
                } else if (frameIndex == 1) {
                    cursorFrame = 3;
                } else if (frameIndex == 2) {
                    cursorFrame = 4;
                } else if (frameIndex == 3) {
                    cursorFrame = 5;
                }
            }
        }
        // Moving down past the last unlocked row wraps to 0; the strip mapping that follows
        // matches the one used for moving up.
        if (key == -2 || key == 56) {
            frameIndex++;
            if (frameIndex == unlockedCounts[column]) {
                frameIndex = 0;
            }
            if (column == 0 || column == 2) {
                if (frameIndex == 0 || frameIndex == 1) {
                    cursorFrame = 0;
                } else if (frameIndex == 2 || frameIndex == 3) {
                    cursorFrame = 1;
                }
            } else if (column == 1) {
                if (frameIndex == 0) {
                    cursorFrame = 2;
                } else if (frameIndex == 1) {
                    cursorFrame = 3;
                } else if (frameIndex == 2) {
                    cursorFrame = 4;
                } else if (frameIndex == 3) {
                    cursorFrame = 5;
                }
            }
        }
    }

}
