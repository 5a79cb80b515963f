import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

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
    String text = "/";
    boolean cleared;

    OverView(GameView view) {
        this.view = view;
    }

    void drawNumber(Image digits, Graphics g, int v, int x, int y) {
        view.mission.drawNumber(digits, g, v, x, y);
    }
}
