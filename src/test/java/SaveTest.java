/*
 * Runs one game through three steps in name order: continue with no save, save from the map menu's
 * system tab, then continue from that save. Each test starts where the previous one stopped. The
 * static game field carries the live GameView from test to test. The static fields filled by the
 * save test hold what the continue test expects back. records() opens the "Game001" record store
 * directly to count what has been written.
 */
import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Vector;

import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Issue 10: saving from the system tab and continuing from the main menu (record store in memory). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveTest {

    /**
     * Shared by all three tests; the continue test replaces it, because Play.load returns the
     * GameView now showing.
     */
    static GameView game;

    /**
     * Runs once, so every test starts from a main menu reached with sound answered "off".
     */
    @BeforeClass
    public static void startMenu() {
        Play.menu();
    }

    static int records() throws Exception {
        // Opened with create set to true, so a store that does not exist yet comes back empty and
        // counts 0 instead of throwing; closing it again keeps each open matched by a close.
        RecordStore store = RecordStore.openRecordStore("Game001", true);
        int n = store.getNumRecords();
        store.closeRecordStore();
        return n;
    }

    /** Opens the map menu's system tab and runs row r. */
    static void systemRow(int r) {
        // Left soft key opens the menu on tab 0, and left from tab 0 wraps round to the system
        // tab, index 5.
        Emu.tap(-6);
        Emu.tap(-3);
        assertEquals(5, game.mission.menuIndex);
        // Each down press moves one row from the top, so r presses land on row r before fire runs
        // it.
        for (int i = 0; i < r; i++) {
            Emu.tap(-2);
        }
        Emu.tap(-5);
    }

    @Test
    public void a_continueWithNoRecordStartsANewGame() throws Exception {
        // 41 is the continue row; with no record yet it must behave like a new game.
        game = Play.load(41);
        // With no record there is nothing to load, so the midlet's loading flag stays false.
        assertFalse(Emu.midlet.loading);
        assertEquals(0, records());
        Play.settle(game); // the intro runs as for a new game
        assertEquals(1, game.level.mapId);
        assertEquals(0, game.stage);
    }

    /**
     * Written by the save test and read by the continue test, so the continue test only passes
     * after the save test has run.
     */
    static int x, y, frame, posX;
    static int[] levels, hp, skillLevels;
    static Vector items;
    static String[] equipped;

    @Test
    public void b_saveFromTheSystemTab() throws Exception {
        // A game that differs from a new one: the hero walked left, stage 1, member 0 one level
        // up and hurt, money, items, an armour worn, a skill raised, a chest opened.
        Emu.press(-3);
        Emu.waitUntil(() -> game.hero.sprite.getX() < 130, 3000);
        Emu.release(-3);
        Emu.waitUntil(() -> game.hero.state == 0, 2000);
        GameData data = game.mission;
        game.stage = 1;
        data.playerStats.levelUp(1);
        data.playerStats.hpCurrent[0] = 100;
        data.playerStats.money = 1234;
        data.itemUse.addItem("观音草");
        data.itemUse.addItem("观音草");
        data.itemUse.addItem("桃木剑");
        data.itemUse.rebuildItems();
        data.equipMenu.itemNames[3] = "鹿皮细甲";
        data.playerStats.defenseBonus[0] += 4;
        data.skills.levels[1] = 3;
        // A held-key flag set only so the continue test can check that it is saved and restored.
        game.keysHeld[5] = true;
        x = game.hero.sprite.getX();
        y = game.hero.sprite.getY();
        frame = game.hero.sprite.getFrame();
        posX = game.level.posX;
        levels = data.playerStats.levels.clone();
        hp = data.playerStats.hpCurrent.clone();
        skillLevels = data.skills.levels.clone();
        // Vector.clone makes a new list, so later changes to the bag do not alter the expected
        // contents.
        items = (Vector) data.itemUse.itemNames.clone();
        equipped = data.equipMenu.itemNames.clone();

        // Row 1 of the system tab saves.
        systemRow(1);
        ItemPanel panel = data.itemPanel;
        assertTrue(panel.active);
        // The save's notice text must reach 82 and its panel must close before the record exists
        // and can be counted.
        Emu.waitUntil(() -> panel.textProgress == 82, 5000);
        Emu.waitUntil(() -> !panel.active, 2000);
        assertEquals(1, records());
        // Right soft key closes the menu overlay and returns to the map.
        Emu.tap(-7);
        assertFalse(game.missionOverlay);
    }

    @Test
    public void c_continueRestoresTheSavedGame() throws Exception {
        // Row 5 of the system tab leaves for the main menu.
        systemRow(5);
        Emu.waitUntil(() -> Emu.current() instanceof MainCanvas, 3000);
        Player menuMusic = GameMidlet.player;
        game = Play.load(41);
        // Unlike the first test, a record now exists, so the midlet reports loading.
        assertTrue(Emu.midlet.loading);
        // Continuing swaps out the menu music for another player.
        assertNotSame(menuMusic, GameMidlet.player);
        assertEquals(1, game.level.mapId);
        assertEquals(posX, game.level.posX);
        assertEquals(x, game.hero.sprite.getX());
        assertEquals(y, game.hero.sprite.getY());
        assertEquals(frame, game.hero.sprite.getFrame());
        assertEquals(1, game.stage);
        GameData data = game.mission;
        assertArrayEquals(levels, data.playerStats.levels);
        assertArrayEquals(hp, data.playerStats.hpCurrent);
        assertEquals(1234, data.playerStats.money);
        assertEquals(items, data.itemUse.itemNames);
        // displayItems holds each distinct name followed by its count, so 观音草 with 2 and 桃木剑 with
        // 1 give four entries.
        assertEquals(4, data.itemUse.displayItems.size());
        assertArrayEquals(equipped, data.equipMenu.itemNames);
        assertEquals(4, data.playerStats.defenseBonus[0]);
        assertArrayEquals(skillLevels, data.skills.levels);
        assertTrue(game.keysHeld[5]);
        // and the hero walks on the rebuilt map
        int x0 = game.hero.sprite.getX();
        // Walking left proves the restored map takes input.
        Emu.press(-3);
        Emu.waitUntil(() -> game.hero.sprite.getX() < x0, 3000);
        Emu.release(-3);
    }
}
