import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Issue 12: game over after a lost battle, and the ending from stage 20, through the running game. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class EndingTest {

    static GameView game;

    @BeforeClass
    public static void startGame() {
        game = Play.newGame();
    }

    @Test
    public void a_endingFromStage20BackToMenu() throws Exception {
        game.musicStep = 3;
        // The last story step: the transition that ends at stage 20 sets gameOverMode.
        game.stage = 20;
        game.gameOverMode = true;
        Emu.waitUntil(() -> game.gameOver != null && game.level == null, 5000);
        OverView over = game.gameOver;
        assertFalse(over.cleared);
        int y = over.textY;
        Emu.waitUntil(() -> over.textY < y - 5, 2000);
        for (int i = 0; i < 6; i++) {
            Emu.tap(-1);
        }
        assertEquals(5, over.scrollSpeed);
        for (int i = 0; i < 6; i++) {
            Emu.tap(-2);
        }
        assertEquals(1, over.scrollSpeed);
        Emu.tap(-7);
        assertEquals(1, over.state);
        Emu.tap(-7);
        assertEquals(1, over.state);
        Emu.tap(-6);
        Emu.waitUntil(() -> over.state == 3, 5000);
        RecordStore store = RecordStore.openRecordStore("OVER", false);
        assertEquals(1, store.getNumRecords());
        assertEquals(1, store.getRecord(1)[0]);
        store.closeRecordStore();
        store = RecordStore.openRecordStore("Game001", false);
        DataInputStream saved = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        store.closeRecordStore();
        saved.readInt();
        assertEquals(20, saved.readInt());
        // The score: the digit strip is blank placeholder art, so a strip with one colour a digit
        // shows which digit the screen draws at (76, 54).
        Image digits = Image.createImage(70, 10);
        Graphics g = digits.getGraphics();
        for (int d = 0; d < 10; d++) {
            g.setColor(0x102030 * (d + 1));
            g.fillRect(d * 7, 0, 7, 10);
        }
        over.images[11] = digits;
        Image screen = (Image) Emu.get(GameCanvas.class, game, "offscreenBuffer");
        int[] pixel = new int[1];
        Emu.waitUntil(() -> {
            screen.getRGB(pixel, 0, 1, 79, 58, 1, 1);
            return (pixel[0] & 0xffffff) == 0x102030 * 4;
        }, 2000);
        Emu.tap(-6);
        assertEquals(4, over.state);
        Emu.waitUntil(() -> over.textY < 0, 10000);
        Emu.waitUntil(() -> Emu.current() instanceof MainCanvas, 40000);
        assertFalse(game.gameOverMode);
        assertNull(game.gameOver);
    }

    @Test
    public void b_lostBattleShowsGameOverThenMenuAndANewGame() {
        game = Play.settle(Play.load(17));
        // Stage 6 on map 7 meets a fixed trio; the encounter roll sets eventFlag and the flash, and
        // saveState starts the battle.
        game.stage = 6;
        game.level.loadMap(7, 1);
        game.hero.eventFlag = true;
        game.screenFade = true;
        Emu.waitUntil(() -> game.loader != null && game.loader.phase == 0, 10000);
        BattleCanvas battle = game.loader;
        int[] hp = game.mission.playerStats.hpCurrent;
        // Two have fallen and the third is down to 1 HP: one attack cannot beat all three enemies.
        hp[0] = 1;
        hp[1] = 0;
        hp[2] = 0;
        long end = System.currentTimeMillis() + 30000;
        while (!(Boolean) Emu.get(BattleCanvas.class, battle, "defeated")) {
            assertTrue("the party was not beaten", System.currentTimeMillis() < end);
            Emu.tap(-5);
            Play.sleep(100);
        }
        Emu.waitUntil(() -> (Integer) Emu.get(BattleCanvas.class, battle, "defeatTimer") >= 10, 5000);
        int asks = ConfirmDialog.asks;
        Emu.tap(-6);
        Emu.waitUntil(() -> game.loadingPanel != null, 5000);
        assertEquals(asks + 1, ConfirmDialog.asks);
        assertNull(game.mission);
        LoadingPanel strips = game.loadingPanel;
        Emu.waitUntil(() -> strips.active, 10000);
        Emu.waitUntil(() -> Emu.current() instanceof MainCanvas, 10000);
        assertFalse((Boolean) Emu.get(GameView.class, game, "running"));
        GameView next = Play.load(17);
        assertNotSame(game, next);
        game = Play.settle(next);
        assertEquals(1, game.level.mapId);
    }

    /** The "OVER" record the first ending wrote marks the game as finished before. */
    @Test
    public void c_secondEndingIsCleared() {
        game.stage = 20;
        game.gameOverMode = true;
        Emu.waitUntil(() -> game.gameOver != null && game.level == null, 5000);
        OverView over = game.gameOver;
        assertTrue(over.cleared);
        Emu.tap(-7);
        Emu.tap(-7);
        assertEquals(5, over.state);
        Emu.tap(-6);
        assertEquals(4, over.state);
    }
}
