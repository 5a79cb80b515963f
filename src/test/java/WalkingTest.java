import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Issue 5: walking the maps from a new game. Map 1 first (walk, NPCs, no encounters), then its
 * exits, an indoor map's walls, and last a random encounter on map 5, which leaves the map.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WalkingTest {

    static GameView game;

    @BeforeClass
    public static void newGame() {
        game = Play.newGame();
    }

    static Hero hero() {
        return game.hero;
    }

    @Test
    public void a_walkTurnRestScrollAndBounds() {
        assertEquals(1, game.level.mapId);
        assertEquals(-176, game.level.posX);
        // Left arrow: he walks left until the centre band, then the map scrolls instead.
        Emu.press(-3);
        Emu.waitUntil(() -> game.level.posX > -176, 3000);
        assertEquals(81, hero().sprite.getX());
        int f = hero().sprite.getFrame();
        assertTrue("walk-left frame " + f, f >= 13 && f <= 16);
        // Once the map is scrolled fully he walks on, but never past the left bound.
        Emu.waitUntil(() -> game.level.posX == -2 && hero().sprite.getX() <= 0, 5000);
        Play.sleep(200);
        assertTrue(hero().sprite.getX() >= -2);
        Emu.release(-3);
        Emu.waitUntil(() -> hero().state == 0, 1000);
        assertEquals(12, hero().sprite.getFrame());
        // Key 8 turns him down; he stops at the bottom bound and rests facing down.
        Emu.press(56);
        Emu.waitUntil(() -> hero().sprite.getY() >= 186, 3000);
        Play.sleep(200);
        assertEquals(186, hero().sprite.getY());
        Emu.release(56);
        Emu.waitUntil(() -> hero().state == 0, 1000);
        assertEquals(1, hero().sprite.getFrame());
        // A tap of 6 or of up is one step and the rest frame of that direction.
        int x = hero().sprite.getX();
        Emu.tap(54);
        Emu.waitUntil(() -> hero().state == 0, 1000);
        assertEquals(17, hero().sprite.getFrame());
        assertEquals(x + 3, hero().sprite.getX());
        Emu.tap(-1);
        Emu.waitUntil(() -> hero().state == 0, 1000);
        assertEquals(6, hero().sprite.getFrame());
        assertEquals(183, hero().sprite.getY());
    }

    @Test
    public void b_npcsWanderAndBlock() {
        SpriteAnimation npc = game.level.npcs.sprites[0];
        int nx = npc.getX();
        int ny = npc.getY();
        Emu.waitUntil(() -> npc.getX() != nx || npc.getY() != ny, 5000);
        // Scroll until the villager is well on screen.
        Emu.press(-4);
        Emu.waitUntil(() -> npc.getX() >= 30 && npc.getX() <= 130, 5000);
        Emu.release(-4);
        Emu.waitUntil(() -> hero().state == 0, 1000);
        // Placed just below the villager and walking up, he walks into him and stops there.
        int y = npc.getY() + 24;
        hero().place(npc.getX(), y, 6);
        Emu.press(-1);
        Play.sleep(400);
        assertEquals(1, hero().state);
        assertTrue(hero().sprite.getY() + " vs " + npc.getY(), hero().sprite.getY() < y
                && hero().sprite.getY() >= npc.getY());
        Emu.release(-1);
        Emu.waitUntil(() -> hero().state == 0, 1000);
    }

    @Test
    public void c_noEncounterOnMap1() {
        hero().place(hero().sprite.getX(), 186, 17);
        Emu.press(-4);
        Emu.waitUntil(() -> game.level.posX == -176 && hero().sprite.getX() >= 150, 5000);
        Emu.release(-4);
        assertEquals(1, game.level.mapId);
        assertEquals(0, Emu.get(GameView.class, game, "eventTimer"));
        assertFalse(game.screenFade);
        assertFalse(hero().eventFlag);
        Emu.waitUntil(() -> hero().state == 0, 1000);
    }

    @Test
    public void d_exitsLoadTheNextMapAtItsEntryWithItsMusic() {
        game.stage = 1;
        assertEquals(-176, game.level.posX);
        Object music = GameMidlet.player;
        hero().place(150, 141, 17);
        Emu.press(-4);
        // The exit shows the map's name banner, which locks the keys until it closes.
        Emu.waitUntil(() -> game.level.mapId == 5 && game.locked, 3000);
        Emu.waitUntil(() -> !game.locked, 3000);
        // Map 5's entry is (12,165); the entry step and the stop leave him just past it.
        assertEquals(5, game.level.mapId);
        assertEquals(165, hero().sprite.getY());
        assertTrue(hero().sprite.getX() >= 12 && hero().sprite.getX() <= 15);
        assertEquals(0, hero().state);
        assertNotSame(music, GameMidlet.player);
        Emu.release(-4);
        // Walking back out of map 5's left edge lands at map 1's right entry with its music.
        Object music5 = GameMidlet.player;
        Emu.press(-3);
        Emu.waitUntil(() -> game.level.mapId == 1 && game.locked, 3000);
        Emu.waitUntil(() -> !game.locked, 3000);
        Emu.release(-3);
        assertEquals(-176, game.level.posX);
        assertEquals(140, hero().sprite.getY());
        assertTrue(hero().sprite.getX() >= 150 && hero().sprite.getX() <= 153);
        assertNotSame(music5, GameMidlet.player);
        // A tap whose one step ends on the top exit brings him idle to map 3's entry (138,180),
        // where he stays; walking down leaves again.
        Emu.waitUntil(() -> hero().state == 0, 1000);
        hero().place(40, -8, 6);
        Emu.waitUntil(() -> game.level.mapId == 3, 2000);
        Play.sleep(500);
        assertEquals(3, game.level.mapId);
        assertEquals(180, hero().sprite.getY());
        Play.walkInto(game, -2, 1, 3000);
    }

    @Test
    public void e_indoorWallsStopHim() {
        game.stage = 2;
        // The village door: hero in the door column, map scrolled to the door, walking up.
        game.level.posX = -89;
        hero().place(81, 70, 6);
        Play.walkInto(game, -1, 23, 2000);
        // Arriving stops him; walking on needs a new press.
        assertEquals(174, hero().sprite.getY());
        Emu.press(-1);
        Emu.waitUntil(() -> hero().sprite.getY() <= 84, 3000);
        Play.sleep(300);
        Emu.release(-1);
        // The wall at y 103..106 stops his feet (y + 27..31) above y 81.
        assertEquals(80, hero().sprite.getX());
        assertEquals(81, hero().sprite.getY());
    }

    @Test
    public void f_randomEncounterOnMap5() {
        Play.walkInto(game, -2, 1, 3000);
        game.level.posX = -176;
        hero().place(150, 141, 17);
        Emu.press(-4);
        Emu.waitUntil(() -> game.level.mapId == 5 && game.locked, 3000);
        Emu.waitUntil(() -> !game.locked, 3000);
        Emu.release(-4);
        Emu.waitUntil(() -> hero().state == 0, 1000);
        // Up and down inside map 5's zone until the flash starts.
        hero().place(60, 60, 1);
        long end = System.currentTimeMillis() + 40000;
        boolean[] flash = {false};
        int key = -2;
        while (!(flash[0] |= game.screenFade) && game.loader == null) {
            assertTrue("no encounter", System.currentTimeMillis() < end);
            Emu.press(key);
            int k = key;
            Emu.waitUntil(() -> (flash[0] |= game.screenFade) || game.loader != null
                    || (k == -2 ? hero().sprite.getY() >= 150 : hero().sprite.getY() <= 30), 5000);
            Emu.release(key);
            key = key == -2 ? -1 : -2;
        }
        assertTrue("the white flash", flash[0]);
        Emu.waitUntil(() -> game.loader != null, 2000);
        assertNull(game.level);
        assertNotNull(game.loader);
    }
}
