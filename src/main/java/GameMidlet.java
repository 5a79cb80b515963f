/*
 * Owns the display and switches it between the menu canvas and the game view, and holds the single
 * static music player shared by all screens. playMusic replaces the current track without starting
 * it, and applyVolume must follow it to set the level and start playback when sound is on. The
 * first startApp hands control to a BattleCanvas; later calls go to an empty resumeApp.
 */
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet {

    private Display display;
    private GameView gameCore;
    private MainCanvas menu;
    static Font font;
    static int state = 0;
    /**
     * Only one player exists at a time; playMusic closes the previous one before creating the
     * next.
     */
    static Player player;
    boolean loading;
    static VolumeControl volume;
    public static int launchCount = 0;

    /**
     * 播放音乐
     * _ParamType name_ :音乐名称
     * _ParamType loop_ :是否循环播放
     */
    public final void playMusic(String name, boolean loop) {
       if (player != null) {
            player.close();
        }
        try {
            // The track is read from /music/<name>.mid and prefetched, but it is not started here.
            player = Manager.createPlayer(
                    getClass().getResourceAsStream(
                            new StringBuffer().append("/music/").append(name).append(".mid").toString()),
                    "audio/midi");
            player.prefetch();
            if (loop) {
                // A loop count of -1 repeats the track indefinitely.
                player.setLoopCount(-1);
            } else {
                player.setLoopCount(1);
            }
        } catch (IOException ex) {
            System.out.println(ex.getMessage());
        } catch (MediaException ex) {
            System.out.println(ex.getMessage());
        }  
    }
    static void applyVolume(){
    	volume = (VolumeControl) player.getControl("VolumeControl");
		// The level is (volumeLevel + 1) * 10, so volumeLevel 4 gives 50 on the 0 to 100 scale.
		volume.setLevel((MainCanvas.volumeLevel+1)*10);
		if(MainCanvas.soundOn){
			try {
				player.start();
			} catch (MediaException e) {
				e.printStackTrace();
			}
		}
    }
 

    public final void initGame() {
        this.gameCore = new GameView(this);
    }

    public final void startGame() {
        // initGame must have run first, because this shows gameCore and starts its thread; the
        // menu's images are released and the menu is dropped.
        menu.releaseLoadImages();
        this.menu = null;
        display.setCurrent(this.gameCore);
        new Thread(this.gameCore).start();
        if (gameCore.midlet.loading) {
        	applyVolume();
        }
    }

    public final void showMenu() {
        this.gameCore = null;
        menu = new MainCanvas(this, false);
        display.setCurrent(menu);
        menu.startThread();
    }

    protected void startApp() {
        if (launchCount == 0) {
            new BattleCanvas(this, 0).start();
            launchCount ++;
        } else {
            resumeApp();
        }
    }

    protected void pauseApp() {

    }

    protected void destroyApp(boolean unconditional) {

    }

    public void initDisplay() {
        display = Display.getDisplay(this);
        // Static font read by the panels, for example to centre their labels on a line.
        font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        menu = new MainCanvas(this, true);
        display.setCurrent(menu);
        menu.startThread();
    }

    public void resumeApp() {

    }

    public void initMidlet() {
        initDisplay();
    }

    public void restartMidlet() {
        resumeApp();
    }
}
