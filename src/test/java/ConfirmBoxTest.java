/*
 * Drives the map's confirm box with real key events on one shared game, and the tests run in name
 * order, so the second starts where the first left the hero. The first checks that opening the box
 * freezes the hero and that the cursor wraps between 0 and 8. The second moves the cursor down
 * twice, confirms, and compares a string snapshot of bag, stats, music step and stage taken before
 * and after.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Issue 11: the box the right soft key opens on the map, driven by keys through the running game. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ConfirmBoxTest {

    static GameView game;

    @BeforeClass
    public static void startGame() {
        game = Play.newGame();
    }

    /** Holds left until the hero has moved, then lets go. */
    static void walk() {
        // Taking x before the press lets the wait end on the first step, and waiting for state 0
        // after the release leaves the hero stopped for whatever runs next.
        int x = game.hero.sprite.getX();
        Emu.press(-3);
        Emu.waitUntil(() -> game.hero.sprite.getX() != x, 2000);
        Emu.release(-3);
        Emu.waitUntil(() -> game.hero.state == 0, 2000);
    }

    @Test
    public void a_opensFreezesHeroWrapsAndCloses() {
        Emu.tap(-7);
        assertTrue(game.confirmOpen);
        assertNotNull(game.confirmBox);
        assertTrue(game.hero.eventFlag);
        int x = game.hero.sprite.getX();
        Emu.press(-4);
        // The 200 ms hold gives the game loop time to move the hero if the open box did not block
        // it.
        Play.sleep(200);
        Emu.release(-4);
        assertEquals(x, game.hero.sprite.getX());
        assertEquals(0, game.confirmBox.cursor);
        // From 0, one tap up wraps to 8 and one tap down wraps back to 0.
        Emu.tap(-1);
        assertEquals(8, game.confirmBox.cursor);
        Emu.tap(-2);
        assertEquals(0, game.confirmBox.cursor);
        Emu.tap(-7);
        assertNull(game.confirmBox);
        assertFalse(game.confirmOpen);
        // Fails after 2000 ms if the hero is still frozen once the box has closed.
        walk();
    }

    @Test
    public void b_confirmAsksThePayServiceUnpaidAndChangesNothing() {
        PlayerStats s = game.mission.playerStats;
        // All values are joined into one string, so a single assertEquals covers each of them.
        String before = game.mission.itemUse.itemNames + Arrays.toString(s.hpCurrent) + Arrays.toString(s.mpCurrent)
                + Arrays.toString(s.spirit) + Arrays.toString(s.exp) + game.musicStep + game.stage;
        int asks = ConfirmDialog.asks;
        Emu.tap(-7);
        Emu.tap(-2);
        Emu.tap(-2);
        // Kept before confirming because the game sets confirmBox to null once the box closes.
        ConfirmBox box = game.confirmBox;
        Emu.tap(-5);
        Emu.waitUntil(() -> game.confirmBox == null, 2000);
        assertEquals(2, box.kind);
        assertFalse(box.active);
        assertEquals(asks + 1, ConfirmDialog.asks);
        assertFalse(game.confirmOpen);
        assertEquals(before, game.mission.itemUse.itemNames + Arrays.toString(s.hpCurrent) + Arrays.toString(s.mpCurrent)
                + Arrays.toString(s.spirit) + Arrays.toString(s.exp) + game.musicStep + game.stage);
        walk();
    }
}
