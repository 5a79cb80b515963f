/*
 * Loads the game-over and word images, printing any load failure. It then switches to the looping
 * "over" track and applies the current volume, so the track plays when sound is on.
 */
import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class LoadingPanel {
    Image overImage;
    Image wordImage;
    GameView game;
    int index;
    boolean active;

    public LoadingPanel(GameView gameView) {
        this.game = gameView;
        try {
            this.overImage = Image.createImage("/menu/over.png");
            this.wordImage = Image.createImage("/menu/word.png");
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        game.midlet.playMusic("over",true);
        GameMidlet.applyVolume();
    }
}
