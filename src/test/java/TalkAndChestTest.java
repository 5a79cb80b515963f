import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Issue 6: talking to an NPC on map 1, the barrels of map 23, and the stage-17 reward on map 3,
 * reached from a new game by the maps' own exits.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TalkAndChestTest {

    static GameView game;

    @BeforeClass
    public static void newGame() {
        game = Play.newGame();
    }

    static Hero hero() {
        return game.hero;
    }

    static int count(String item) {
        int n = 0;
        for (int i = 0; i < game.mission.itemUse.itemNames.size(); i++) {
            if (item.equals(game.mission.itemUse.itemNames.elementAt(i))) {
                n++;
            }
        }
        return n;
    }

    /** Fire on each full page until the dialogue ends; returns the number of pages. */
    static int pageThrough() {
        DialogView dialog = game.level.dialog;
        int pages = 0;
        int last = -1;
        while (game.level.hasPendingEvent) {
            Emu.waitUntil(() -> (Boolean) Emu.get(DialogView.class, dialog, "lineFilled")
                    || !game.level.hasPendingEvent, 5000);
            if (!game.level.hasPendingEvent) {
                break;
            }
            int index = (Integer) Emu.get(DialogView.class, dialog, "index");
            assertTrue(index > last);
            last = index;
            pages++;
            Emu.tap(-5);
            Emu.waitUntil(() -> !(Boolean) Emu.get(DialogView.class, dialog, "lineFilled")
                    || !game.level.hasPendingEvent, 2000);
        }
        return pages;
    }

    @Test
    public void a_talkPageByPageFacingEachOther() {
        // Scroll map 1 until the village head is well on screen.
        SpriteAnimation npc = game.level.npcs.sprites[0];
        Emu.press(-3);
        Emu.waitUntil(() -> npc.getX() >= 30 && npc.getX() <= 130, 5000);
        Emu.release(-3);
        Emu.waitUntil(() -> hero().state == 0, 1000);
        // Just below him, facing away; fire turns the hero up to him.
        hero().place(npc.getX(), npc.getY() + 10, 1);
        Emu.tap(-5);
        assertTrue(game.level.hasPendingEvent);
        assertTrue(game.level.npcs.npcs[0].overridden);
        assertEquals(6, hero().sprite.getFrame());
        Emu.waitUntil(() -> npc.getFrame() == 1, 1000);
        int nx = npc.getX();
        int ny = npc.getY();
        int hy = hero().sprite.getY();
        Emu.tap(-2);
        assertTrue(pageThrough() >= 4);
        assertEquals(nx, npc.getX());
        assertEquals(ny, npc.getY());
        assertEquals(hy, hero().sprite.getY());
        assertFalse(game.actionQueued);
        assertFalse(game.level.npcs.npcs[0].overridden);
        // Play goes on: he walks again.
        Emu.tap(-2);
        Emu.waitUntil(() -> hero().sprite.getY() == hy + 3 && hero().state == 0, 1000);
    }

    @Test
    public void b_chestGivesOnceAndClosesWithFire() {
        game.stage = 2;
        game.level.posX = -89;
        hero().place(81, 70, 6);
        Play.walkInto(game, -1, 23, 2000);
        // The barrel at the top right of the house, facing up.
        hero().place(135, 128, 6);
        int before = count("神仙茶");
        Emu.tap(-5);
        assertTrue(game.dialogOpen);
        assertEquals(before + 3, count("神仙茶"));
        assertTrue(game.keysHeld[0]);
        Emu.waitUntil(() -> game.level.sceneActor.textDone, 3000);
        Emu.tap(-5);
        assertFalse(game.dialogOpen);
        // Opened already: a message, nothing more.
        Emu.tap(-5);
        assertTrue(game.dialogOpen);
        assertTrue(game.level.sceneActor.message.toString().startsWith("桶里什么也没有了"));
        assertEquals(before + 3, count("神仙茶"));
        Emu.waitUntil(() -> game.level.sceneActor.textDone, 3000);
        Emu.tap(-5);
        assertFalse(game.dialogOpen);
    }

    @Test
    public void c_stage17RewardGivenOnce() {
        // Out of the house, then out of the village at the top, to map 3.
        hero().place(80, 150, 1);
        Play.walkInto(game, -2, 1, 3000);
        game.stage = 17;
        hero().place(40, -5, 6);
        Play.walkInto(game, -1, 3, 2000);
        SpriteAnimation pig = game.level.npcs.sprites[4];
        int before = count("九圣丹");
        hero().place(pig.getX(), pig.getY() + 10, 6);
        Emu.tap(-5);
        assertTrue(game.level.hasPendingEvent);
        assertTrue(pageThrough() >= 2);
        assertEquals(before + 1, count("九圣丹"));
        assertTrue(game.actionDone);
        // A second talk gives nothing.
        hero().place(pig.getX(), pig.getY() + 10, 6);
        Emu.tap(-5);
        assertFalse(game.level.hasPendingEvent);
        assertEquals(before + 1, count("九圣丹"));
    }
}
