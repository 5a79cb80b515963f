/*
 * Draws the selling screen over the shared item list and performs a sale when asked. The caller
 * moves cursor, cursorRow, listOffsetY and offset, sets confirming to show an item's detail, and
 * sets showResult to sell the entry under the cursor. paint makes the sale on the first frame of
 * that message, shows the outcome for several repaints, and then steps the cursor back if the list
 * got shorter. The item list stores a name entry and a count entry per item, so item n sits at
 * index 2n.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SellPanel {
    GameView game;
    Image[] images;
    /**
     * Offset of the marker drawn at x 164 beside the list; it is reset to 0 when a sale returns
     * the cursor to the first item.
     */
    int offset;
    /**
     * sold means the sale made the list shorter; failed means the chosen item cannot be sold.
     */
    private boolean sold, failed;
    private int frame;
    boolean canPrev, canNext;
    /**
     * Number of list entries, capped at 10 and recomputed after every sale.
     */
    int itemCount;
    /**
     * Index of the chosen item counted in pairs, so its name entry is at cursor * 2.
     */
    int cursor;
    private int listX = 26, listTop = 50;
    int listOffsetY = 0;
    int cursorRow = 0;
    boolean confirming;
    boolean showResult;

    public SellPanel(GameView gameView) {
        this.game = gameView;
        // Slot 0 is never loaded here and stays null.
        this.images = new Image[4];
        try {
            this.images[1] = Image.createImage("/ui/cs.png");
            this.images[2] = Image.createImage("/ui/se.png");
            this.images[3] = Image.createImage("/ui/ms.png");
        } catch (IOException ex) {
            ex.printStackTrace();
        }   
        game.mission.itemUse.rebuildItems();
        this.itemCount = game.mission.itemUse.displayItems.size();
        if (itemCount > 10) {
            itemCount = 10;
        }
    }

    public final void paint(Graphics graphics) {
        graphics.drawImage(game.mission.images[0], 0, 0, 0x14);
        graphics.drawImage(game.mission.images[43], 136, 197, 0x14);
        graphics.drawImage(MainCanvas.frameImage, 3, 3, 0x14);
        graphics.drawImage(game.mission.images[31], 95, 22, 0x14);
        graphics.drawImage(images[1], 26, 5, 0x14);
        // The money digits shift 6 px right per extra digit; for example 4200 is drawn at x 157.
        if (game.mission.playerStats.money >= 0 && game.mission.playerStats.money < 10) {
            game.mission.drawNumber(game.mission.images[4], graphics, game.mission.playerStats.money, 139, 26);
        } else if (game.mission.playerStats.money >= 10 && game.mission.playerStats.money < 100) {
            game.mission.drawNumber(game.mission.images[4], graphics, game.mission.playerStats.money, 145, 26);
        } else if (game.mission.playerStats.money >= 100 && game.mission.playerStats.money < 1000) {
            game.mission.drawNumber(game.mission.images[4], graphics, game.mission.playerStats.money, 151, 26);
        } else if (game.mission.playerStats.money >= 1000 && game.mission.playerStats.money < 10000) {
            game.mission.drawNumber(game.mission.images[4], graphics, game.mission.playerStats.money, 157, 26);
        } else if (game.mission.playerStats.money >= 10000) {
            game.mission.drawNumber(game.mission.images[4], graphics, game.mission.playerStats.money, 163, 26);
        }
        graphics.drawImage(images[2], 6, 4, 0x14);
        graphics.drawImage(images[3], 11, 197, 0x14);
        graphics.drawImage(game.mission.images[29], 3, 39, 0x14);
        graphics.drawImage(game.mission.images[29], 3, 65, 0x14);
        graphics.drawImage(game.mission.images[29], 3, 91, 0x14);
        graphics.drawImage(game.mission.images[29], 3, 117, 0x14);
        graphics.drawImage(game.mission.images[29], 3, 143, 0x14);
        graphics.drawImage(game.mission.images[30], 163, 39, 0x14);
        graphics.drawImage(game.mission.images[33], 64, 199, 0x14);
        graphics.drawImage(game.mission.images[34], 164, 45 + offset, 0x14);
        if (!confirming) {
            graphics.setClip(0, 39, 176, 129);
            if (cursor == 0) {
                canPrev = false;
            } else {
                canPrev = true;
            }
            // With two entries per item the last cursor position is size / 2 - 1. For example, 6
            // entries give items 0 to 2, so canNext turns false at 2.
            if (cursor == game.mission.itemUse.displayItems.size() / 2 - 1) {
                canNext = false;
            } else {
                canNext = true;
            }
            graphics.setColor(0xffffff);
            int row = 0;
            int idx = 0;
            // Steps through the name entries 0, 2, 4 and so on, one row each; rows outside the
            // clip window are cut off.
            while (idx < game.mission.itemUse.displayItems.size()) {
                game.mission.itemUse.drawItemRow(graphics, idx, row, listX, listTop, listOffsetY);
                idx += 2;
                row++;
            }
            graphics.setClip(0, 0, 240, 320);
            // Rows are 26 px apart, so cursor row 2 puts the highlight at y 98.
            graphics.drawImage(game.mission.images[20], 6, (this.cursorRow * 26) + 46, 0x14);
        } else {
            game.mission.itemUse.drawItemDetail(graphics, cursor);
            graphics.drawImage(game.mission.images[41], 64, 199, 0x14);
        }
        if (showResult) {
            if (frame == 0) {
                this.sold = false;
                // Item types from 67 up cannot be sold and only show the failure message.
                if (game.mission.itemUse.selectedIndex < 67) {
                    int oldSize = game.mission.itemUse.displayItems.size();
                    // cursor << 1 is the name entry of the item under the cursor; after the
                    // removal, rebuildItems regenerates the pairs.
                    game.mission.itemUse.removeItem(game.mission.itemUse.displayItems.elementAt(cursor << 1).toString());
                    game.mission.itemUse.rebuildItems();
                    itemCount = game.mission.itemUse.displayItems.size();
                    if (itemCount > 10) {
                        itemCount = 10;
                    }
                    // The price is the chosen type's entry in itemPrices. Money is capped at 99999
                    // so it stays within five digits, the widest case the money display places.
                    game.mission.playerStats.money = game.mission.playerStats.money + game.mission.itemUse.itemPrices[game.mission.itemUse.selectedIndex];
                    if (game.mission.playerStats.money > 99999) {
                        game.mission.playerStats.money = 99999;
                    }
                    // sold is set only if the rebuilt list is shorter than before, and that is
                    // what triggers the cursor adjustment below.
                    if (game.mission.itemUse.displayItems.size() < oldSize) {
                        this.sold = true;
                    }
                    this.failed = false;
                } else {
                    this.failed = true;
                }
            }
            if (failed) {
                graphics.drawImage(game.talkImage, 0, 92, 0x14);
                graphics.setColor(0xffffff);
                graphics.drawString("不可出售！", 2, 94, 0x14);
            } else {
                graphics.drawImage(game.talkImage, 0, 92, 0x14);
                graphics.setColor(0xffffff);
                graphics.drawString("操作成功！", 2, 94, 0x14);
            }
            // The message shows while frame is 0 to 10; once frame passes 10, confirmation ends
            // and the next sale starts again at frame 0.
            frame++;
            if (frame > 0xa) {
                if (!failed && sold) {
                    if (cursor != 0) {
                        // If the removed row leaves cursor past the last row, step back one row:
                        // scroll the list back when it is scrolled, otherwise move the highlight up.
                        if (cursor >= game.mission.itemUse.displayItems.size() / 2) {
                            if (listOffsetY < 0) {
                                listOffsetY += 26;
                            } else {
                                cursorRow--;
                            }
                            cursor--;
                            if (cursor == 0) {
                                offset = 0;
                            }
                        }
                    }
                }
                confirming = false;
                frame = 0;
                showResult = false;
            }
        }
    }

    /**
     * Drops only this panel's image references; the shared mission images are untouched.
     */
    public final void releaseImages() {
        for (int idx = 0; idx < images.length; idx++) {
            images[idx] = null;
        }
    }
}
