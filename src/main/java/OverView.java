import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/** The ending: scrolling text, result, save bar, score and credits. GameView draws it and feeds it keys. */
final class OverView {

    GameView view;
    Image[] images = new Image[12];
    int state;
    int scrollSpeed = 1;
    int textY = 195;
    int charX;
    int lineY;
    int progress;

    /** The ending text; '/' marks its end. */
    String text = "（结局文字）/";

    /** The "OVER" store already holds a record: the game was finished before. */
    boolean cleared;

    /**
     * Files of the slots whose art another screen loads for the same spot; the rest are
     * "/over/" + index + ".png". 5-7 are the save bar of the system menu (GameData 57, 59, 58).
     */
    private static final String[] PATHS = {"/ui/back.png", "/ui/break.png", null, null, "/ui/que.png",
            "/menu/57.png", "/menu/59.png", "/menu/58.png", "/ui/help.png", null, null, "/ui/num.png"};

    OverView(GameView view) {
        this.view = view;
        try {
            RecordStore store = RecordStore.openRecordStore("OVER", false);
            cleared = store.getNumRecords() > 0;
            store.closeRecordStore();
        } catch (Exception e) {
            // No store yet: the game was never finished.
        }
        for (int i = 0; i < images.length; i++) {
            try {
                images[i] = Image.createImage(PATHS[i] != null ? PATHS[i] : "/over/" + i + ".png");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /** The score digits; the map's menu object is still alive at the ending. */
    void drawNumber(Image digits, Graphics g, int v, int x, int y) {
        view.mission.drawNumber(digits, g, v, x, y);
    }
}
