import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The map's system menu (GameView.mission): holds one object per tab and the images they share.
 * Tab 0 stats (PlayerStats), 1 equipment (EquipMenu), 2 skill upgrades (UpgradePanel), 3 items
 * (ItemUsePanel), 4 the mission picture, 5 system (ItemPanel).
 */
final class GameData {

    GameView view;

    /** Images shared by every tab and shop panel; see reset() for what each index holds. */
    Image[] images = new Image[61];

    /** The current mission picture, loaded when the menu opens. */
    Image missionImage;

    /** The selected tab, 0..5. */
    int menuIndex;

    /** Set while UpgradePanel shows its result box; the menu takes no keys meanwhile. */
    boolean busy;

    PlayerStats playerStats;
    EquipMenu equipMenu;
    UpgradePanel skills;
    ItemUsePanel itemUse;
    ItemPanel itemPanel;

    GameData(GameView view) {
        this.view = view;
        playerStats = new PlayerStats(this);
        equipMenu = new EquipMenu(this);
        skills = new UpgradePanel(this);
        itemUse = new ItemUsePanel(this);
        itemPanel = new ItemPanel(this);
        reset();
    }

    /**
     * Draws v right-aligned with its units digit at x: each digit is a 7-px cell of the digit
     * strip, the next higher digit 6 px further left.
     */
    void drawNumber(Image digits, Graphics g, int v, int x, int y) {
        if (v < 0) {
            v = 0;
        }
        int h = digits.getHeight();
        int dx = x;
        do {
            int d = v % 10;
            g.setClip(dx, y, 7, h);
            g.drawImage(digits, dx - d * 7, y, Graphics.TOP | Graphics.LEFT);
            v /= 10;
            dx -= 6;
        } while (v > 0);
        g.setClip(0, 0, 240, 320);
    }

    /** Drops the images before a battle; the tab objects stay in use. */
    void release() {
        for (int i = 0; i < images.length; i++) {
            images[i] = null;
        }
        missionImage = null;
    }

    /**
     * Files of the slots whose art the other screens load for the same spot; the rest are
     * "/menu/" + index + ".png".
     */
    private static final String[] PATHS = new String[61];

    static {
        PATHS[0] = "/ui/back.png";
        PATHS[3] = "/ui/break.png";
        PATHS[4] = "/ui/num.png";
        PATHS[16] = "/ui/wq.png";
        PATHS[17] = "/ui/fj.png";
        PATHS[18] = "/ui/ss.png";
        PATHS[19] = "/ui/fb.png";
        PATHS[20] = "/ui/ch.png";
        PATHS[42] = "/ui/que.png";
        PATHS[44] = "/ui/miss.png";
        PATHS[46] = "/ui/bac.png";
        PATHS[49] = "/ui/about.png";
        PATHS[50] = "/ui/bz.png";
        PATHS[54] = "/ui/help.png";
        PATHS[55] = "/ui/gy.png";
    }

    /** Loads the images, at the start and again after a battle. */
    void reset() {
        for (int i = 0; i < images.length; i++) {
            try {
                images[i] = Image.createImage(PATHS[i] != null ? PATHS[i] : "/menu/" + i + ".png");
            } catch (IOException ex) {
                System.out.println(ex.getMessage());
            }
        }
    }
}
