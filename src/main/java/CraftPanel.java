/*
 * Draws the stone-crafting screen and, when a craft is requested, performs it once and then shows
 * the outcome for a fixed number of repaints. The caller drives navigation by setting selected,
 * row, scroll and offsetY, and starts an attempt by setting showing; paint writes canLeft and
 * canRight back for it. A craft needs money of 100 for even selections or 200 for odd ones, plus
 * at least three of the matching material in the shared item list. Those three are consumed and
 * replaced with one recipe output, and money is deducted only when the result message closes.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class CraftPanel {

    /**
     * Shared game view; every drawing call here reaches the mission images, player money, item
     * list and dialog images through it.
     */
    GameView game;
    Image[] images;
    /**
     * Recipe outputs, indexed by selected; each is drawn as one row of the scrolling list, and the
     * chosen one is added to the inventory on success.
     */
    String[] recipeNames = {"火精石", "火神石", "磐纹石", "伏羲石", "黄泉石", "天麟石", "紫阳石", "洛神石", "八方石", "天魁石", "雁行石", "风霆石"};
    /**
     * Input material for the recipe at the same index; inventory entries match when their name
     * ends with this string, and three units are consumed per craft.
     */
    String[] materialNames = {"淬火石", "火精石", "刚玉石", "磐纹石", "月牙石", "黄泉石", "半月石", "紫阳石", "凝心石", "八方石", "疾风石", "雁行石"};
    /**
     * The stat bonus of each recipe's output stone, as in ItemUsePanel.bonusValues. It is indexed
     * by selected (0 to 11) and drawn with its x position shifted by digit count.
     */
    private int[] outputBonuses = {12, 18, 10, 15, 200, 300, 200, 300, 2, 3, 10, 15, 20};
    /**
     * Set from outside to request a craft; paint runs the attempt on its first frame and clears
     * this flag once the message has been shown.
     */
    boolean showing;
    int offsetY;
    /**
     * True only when the attempt consumed materials; it picks the message and decides whether
     * money is charged at the end.
     */
    private boolean crafted;
    /**
     * Counts repaints since the attempt started: 0 means the craft has not run yet.
     */
    private int frame = 0;
    private int labelX = 32, labelY = 52;
    /**
     * Vertical pixel shift added to every recipe label, so the list moves under the clip window.
     */
    int scroll = 0;
    /**
     * Chosen recipe, 0 to 11; it picks the names, bonus, cost and the strip bands drawn below the
     * list.
     */
    int selected;
    /**
     * Visible row of the highlight, drawn at y 49 plus 24 per row whatever the scroll.
     */
    int row = 0;
    boolean canLeft, canRight;
    int rows = 6;
    /**
     * Kept as a field because it is set on frame 0 and read again on later frames for the message
     * and the charge.
     */
    private int cost;

    public CraftPanel(GameView gameView) {
        this.game = gameView;
        // If any image fails to load, the exception is printed and the slots after it stay null.
        this.images = new Image[10];
        try {
            this.images[0] = Image.createImage("/ui/fff.png");
            this.images[1] = Image.createImage("/ui/hcback.png");
            this.images[2] = Image.createImage("/ui/hc.png");
            this.images[3] = Image.createImage("/ui/hcan.png");
            this.images[4] = Image.createImage("/ui/sxf.png");
            this.images[5] = Image.createImage("/ui/xy.png");
            this.images[6] = Image.createImage("/ui/stsx.png");
            this.images[7] = Image.createImage("/ui/kxq.png");
            this.images[8] = Image.createImage("/ui/stmz.png");
            this.images[9] = Image.createImage("/ui/ge.png");
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    public final void paint(Graphics graphics) {
        // The anchor 0x14 is Graphics.TOP | LEFT, so each coordinate is the image's top-left
        // corner.
        graphics.drawImage(game.mission.images[0], 0, 0, 0x14);
        graphics.drawImage(game.mission.images[43], 136, 197, 0x14);
        graphics.drawImage(game.mission.images[31], 95, 22, 0x14);
        graphics.drawImage(game.level.dialog.uiImage[3], 6, 4, 0x14);
        graphics.drawImage(game.level.dialog.uiImage[6], 26, 5, 0x14);
        graphics.drawImage(images[0], 3, 3, 0x14);
        graphics.drawImage(images[0], 3, 117, 0x14);
        graphics.drawImage(images[0], 3, 139, 0x14);
        graphics.drawImage(images[0], 3, 161, 0x14);
        graphics.drawImage(images[2], 163, 39, 0x14);
        graphics.drawImage(images[3], 11, 197, 0x14);
        // The x position grows 6 px per extra digit; for example 250 has three digits and is drawn
        // at x 151. Negative money matches no branch and is not drawn.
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
        // Clip to the list window, y 39 to 113, so scrolled labels outside it are cut off; the
        // clip is widened again before the highlight.
        graphics.setClip(0, 39, 176, 75);
        graphics.drawImage(images[1], 6, 39, 0x14);
        graphics.drawImage(game.mission.images[34], 164, 45 + offsetY, 0x14);
        // Arrow flags for the caller: no left at the first recipe and no right at the last (11).
        if (selected == 0) {
            this.canLeft = false;
        } else {
            this.canLeft = true;
        }
        if (selected == 0xb) {
            this.canRight = false;
        } else {
            this.canRight = true;
        }
        graphics.setColor(0xffffff);
        for (int idx = 0; idx < this.recipeNames.length; idx++) {
            // Each label is centred on labelY by subtracting half the font height, then placed 24
            // px below the previous one and shifted by scroll.
            graphics.drawString(recipeNames[idx], labelX, labelY - GameMidlet.font.getHeight() / 2 + this.scroll + idx * 24, 0x14);
        }
        graphics.setClip(0, 0, 240, 320);
        graphics.drawImage(game.mission.images[20], 12, 49 + this.row * 24, 0x14);
        graphics.drawImage(game.mission.images[36], 18, 122, 0x14);
        graphics.drawImage(game.mission.images[36], 18, 144, 0x14);
        graphics.drawImage(game.mission.images[36], 18, 166, 0x14);
        graphics.drawImage(images[4], 32, 120, 0x14);
        graphics.drawImage(images[5], 32, 164, 0x14);
        graphics.drawImage(images[9], 92, 164, 0x14);
        // Images 6 and 7 are strips with one 11 px band per recipe. An 11 px clip plus an upward
        // shift of selected*11 shows only that band; for example selected 3 draws at y 109, so
        // strip rows 33 to 43 appear.
        graphics.setClip(32, 142, 176, 11);
        graphics.drawImage(images[6], 32, 142 - selected * 11, 0x14);
        graphics.drawImage(images[7], 82, 142 - selected * 11, 0x14);
        graphics.setClip(0, 0, 240, 320);
        graphics.setClip(56, 164, 176, 11);
        graphics.drawImage(images[8], 56, 164 - selected * 11, 0x14);
        graphics.setClip(0, 0, 240, 320);
        // The bonus x grows 6 px per digit: 62 for one digit, 68 for two, 74 for three, so 200 is
        // drawn at x 74.
        if (outputBonuses[selected] < 10) {
            game.mission.drawNumber(game.mission.images[4], graphics, this.outputBonuses[selected], 62, 144);
        } else if (outputBonuses[selected] >= 10 && outputBonuses[selected] < 100) {
            game.mission.drawNumber(game.mission.images[4], graphics, this.outputBonuses[selected], 68, 144);
        }
        if (outputBonuses[selected] > 99) {
            game.mission.drawNumber(game.mission.images[4], graphics, this.outputBonuses[selected], 74, 144);
        }
        if (selected % 2 == 0) {
            game.mission.drawNumber(game.mission.images[4], graphics, 100, 90, 122);
        } else {
            game.mission.drawNumber(game.mission.images[4], graphics, 200, 90, 122);
        }
        // Image 60 goes right after the bonus number. Selections 8 and 9 have one-digit bonuses
        // (2, 3) drawn at 62, so it sits at 70; selections 10 and 11 have two-digit bonuses (10,
        // 15) drawn at 68, so it sits at 75.
        if (selected == 8 || selected == 9) {
            graphics.drawImage(game.mission.images[60], 70, 144, 0x14);
        } else if (selected == 10 || selected == 11) {
            graphics.drawImage(game.mission.images[60], 75, 144, 0x14);
        }
        if (showing) {
            // The craft runs only on the first repaint of an attempt, so it happens once however
            // long the message lasts.
            if (frame == 0) {
                boolean moneyEnough;
                boolean materialEnough = false;
                if (selected % 2 == 0) {
                    cost = 100;
                } else {
                    cost = 200;
                }
                if (game.mission.playerStats.money >= cost) {
                    moneyEnough = true;
                } else {
                    moneyEnough = false;
                }
                if (moneyEnough) {
                    // The item list holds pairs, a name entry followed by its count entry, which
                    // is why idx + 1 is parsed as a number.
                    for (int idx = 0; idx < game.mission.itemUse.displayItems.size(); idx++) {
                        if (game.mission.itemUse.displayItems.elementAt(idx).toString().endsWith(materialNames[selected])) {
                            if (Integer.parseInt(game.mission.itemUse.displayItems.elementAt(idx + 1).toString()) >= 3) {
                                materialEnough = true;
                                // Three removals of the same name take three units of the material
                                // before the output is added and the pair list is rebuilt.
                                game.mission.itemUse.removeItem(game.mission.itemUse.displayItems.elementAt(idx).toString());
                                game.mission.itemUse.removeItem(game.mission.itemUse.displayItems.elementAt(idx).toString());
                                game.mission.itemUse.removeItem(game.mission.itemUse.displayItems.elementAt(idx).toString());
                                game.mission.itemUse.addItem(recipeNames[selected]);
                                game.mission.itemUse.rebuildItems();
                                // One craft per press: the rebuilt list must not be scanned on.
                                break;
                            }
                        }
                    }
                }
                if (materialEnough) {
                    crafted = true;
                }
            }

            // Paints that leave frame at 1 to 14 draw the message; the paint that makes it 15
            // closes the attempt instead.
            frame++;
            if (frame < 0xf) {
                graphics.drawImage(game.talkImage, 0, 92, 0x14);
                if (crafted) {
                    graphics.setColor(0xffffff);
                    graphics.drawString("合成成功！", 2, 94, 0x14);
                } else if (game.mission.playerStats.money < cost) {
                    graphics.setColor(0xffffff);
                    graphics.drawString("银两不够，合成失败！", 2, 94, 0x14);
                } else {
                    graphics.setColor(0xffffff);
                    graphics.drawString("材料不够，合成失败！", 2, 94, 0x14);
                }
            } else {
                if (crafted) {
                    // The charge happens once, at the close, and only after a successful craft.
                    // Resetting frame, crafted and showing readies the next press.
                    game.mission.playerStats.money -= cost;
                }
                frame = 0;
                crafted = false;
                showing = false;
            }
        }
    }
}
