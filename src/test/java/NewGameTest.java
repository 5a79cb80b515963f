import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Issue 4: a new game from the main menu through the intro to the first map and StageScene 0, a
 * story transition with its item changes, and a story battle that returns to the map.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NewGameTest {
    static GameView game;

    static StageScene transition() {
        return (StageScene) Emu.get(GameView.class, game, "transition");
    }

    /** Fire until the transition playing now has ended. */
    static void playTransition() {
        for (int i = 0; i < 400 && transition() != null; i++) {
            Emu.tap(-5);
            Play.sleep(30);
        }
        assertNull("the transition ended", transition());
    }

    /** Puts the hero on map id as the program leaves it when entered at placement v. */
    static void enterMap(int id, int v, int variant) {
        MapScene map = new MapScene(id, v, game);
        map.variant = (byte) variant;
        map.loadMap(id, v);
        game.level = map;
    }

    /** Holds key until the hero has entered map id and its transition has started. */
    static void walkTo(int key, int id) {
        Emu.press(key);
        Emu.waitUntil(() -> transition() != null, 5000);
        Emu.release(key);
        assertEquals(id, game.level.mapId);
    }

    @Test
    public void a_newGameRunsIntroLoadingBarAndFirstScene() {
        Play.menu();
        game = Play.load(17);
        DialogView2 popup = game.popup;
        Emu.waitUntil(() -> !popup.hidden, 10000);
        // Fire before the page is typed out only shows the rest of it.
        Emu.tap(-5);
        assertEquals(0, popup.textIndex);
        Emu.waitUntil(() -> (Boolean) Emu.get(DialogView2.class, popup, "lineFull"), 2000);
        Emu.tap(-3);
        assertEquals(0, popup.textIndex);
        // Down pages on, past the '/' that ended the page.
        Emu.tap(-2);
        assertEquals(7, popup.textIndex);

        // The battle page from 56 has a '~' among wide glyphs: drawn a character at a time it
        // must match the page drawn as one string.
        StoryScene scene = (StoryScene) Emu.get(GameView.class, game, "story");
        for (int i = 0; i < 2000 && scene.dialogIndex < 55; i++) {
            Emu.tap(-5);
            Play.sleep(20);
        }
        Emu.waitUntil(() -> scene.dialogIndex == 56 && scene.textDone, 10000);
        int h = GameMidlet.font.getHeight() + 4;
        Image page = Image.createImage(176, h);
        Graphics g = page.getGraphics();
        g.setColor(0x999966);
        g.fillRect(0, 0, 176, h);
        g.setColor(0x996600);
        g.fillRect(1, 1, 174, h - 2);
        g.setColor(0xFFFF99);
        g.setFont(GameMidlet.font);
        g.drawSubstring(Emu.get(StoryScene.class, scene, "text").toString(), 56, scene.charCount, 2, 3, 20);
        int[] want = new int[176 * h];
        int[] shown = new int[176 * h];
        page.getRGB(want, 0, 176, 0, 0, 176, h);
        Image screen = (Image) Emu.get(GameCanvas.class, game, "offscreenBuffer");
        Emu.waitUntil(() -> {
            screen.getRGB(shown, 0, 176, 0, 0, 176, h);
            return Arrays.equals(want, shown);
        }, 2000);

        for (int i = 0; i < 2000 && !game.loading; i++) {
            Emu.tap(-5);
            Play.sleep(20);
        }
        assertTrue("the intro ends in the loading bar", game.loading);
        Emu.waitUntil(() -> transition() != null, 15000);
        assertTrue((Integer) Emu.get(GameView.class, game, "loadProgress") > 167);
        assertEquals(0, transition().state);
        assertEquals(1, game.level.mapId);
        assertEquals(3, game.mission.playerStats.hpCurrent.length);
        assertTrue(game.mission.playerStats.hpCurrent[2] > 0);

        playTransition();
        Emu.waitUntil(() -> game.popup == null, 1000);
        assertEquals(0, game.stage);
        assertEquals(141, game.hero.sprite.getY());
    }

    @Test
    public void b_storyTransitionGivesAndTakesItems() {
        Emu.waitUntil(() -> game.hero.state == 0 && !game.actionQueued, 5000);
        game.stage = 6;
        game.reloading = true;
        game.mission.itemUse.addItem("铁匠包裹");
        game.mission.itemUse.rebuildItems();
        enterMap(3, 3, 1);
        walkTo(-1, 21);
        assertEquals(8, transition().state);
        playTransition();
        Emu.waitUntil(() -> game.mission.itemUse.itemNames.contains("清霜剑"), 2000);
        assertEquals(7, game.stage);
        assertTrue(game.mission.itemUse.itemNames.contains("八卦镜"));
        assertFalse(game.mission.itemUse.itemNames.contains("铁匠包裹"));
    }

    @Test
    public void c_storyBattleReturnsToStoredPlace() {
        // A party at level 20, strong enough for the stage-3 boss.
        for (int level = 1; level < 20; level++) {
            for (int member = 1; member <= 3; member++) {
                game.mission.playerStats.levelUp(member);
            }
        }
        game.stage = 2;
        game.reloading = false;
        enterMap(13, 2, 1);
        walkTo(-4, 19);
        assertEquals(4, transition().state);
        playTransition();
        Emu.waitUntil(() -> game.loader != null, 2000);
        assertEquals(3, game.stage);
        assertNull(game.level);
        int x = game.savedPlayerX;
        int y = game.savedPlayerY;
        for (int i = 0; i < 1500 && (game.level == null || game.transitioning); i++) {
            Emu.tap(-5);
            Play.sleep(30);
        }
        assertNotNull("the battle was won", game.level);
        assertEquals(19, game.level.mapId);
        assertEquals(x, game.hero.sprite.getX());
        assertEquals(y, game.hero.sprite.getY());
        assertTrue(game.mission.itemUse.itemNames.contains("魔族信件"));
    }
}
