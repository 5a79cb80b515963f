/*
 * Drives each tab of the map's menu on one new game, with tests run in name order and sharing
 * game, data and party. State left by one test is what the next expects; for example the second
 * weapon test relies on the slot filled just before it. Each test sets fields directly, opens a
 * tab with openTab, presses keys, then checks fields and closes with right soft. The last test
 * leaves for the main menu, so it must run last.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Issue 8: the map's system menu (left soft key), driven by keys through the running game. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SystemMenuTest {

    /**
     * Set once in startGame and shared by all tests.
     */
    static GameView game;
    static GameData data;
    static PlayerStats party;

    @BeforeClass
    public static void startGame() {
        game = Play.newGame();
        data = game.mission;
        party = data.playerStats;
    }

    /** Opens the menu with the left soft key and steps right to the tab. */
    static void openTab(int tab) {
        // Left soft opens on tab 0, so openTab(0) presses no right at all; the assert catches a
        // wrong starting tab.
        Emu.tap(-6);
        assertTrue(game.missionOverlay);
        for (int i = 0; i < tab; i++) {
            Emu.tap(-4);
        }
        assertEquals(tab, data.menuIndex);
    }

    @Test
    public void a_openCycleTabsAndLeave() {
        openTab(0);
        assertNotNull(data.missionImage);
        // Six rights wrap the six tabs: the sixth gives 6 % 6 = 0.
        for (int i = 1; i <= 6; i++) {
            Emu.tap(-4);
            assertEquals(i % 6, data.menuIndex);
        }
        // Left from tab 0 wraps to 5.
        Emu.tap(-3);
        assertEquals(5, data.menuIndex);
        Emu.tap(-4);
        Emu.tap(-7);
        assertFalse(game.missionOverlay);
        // Closing the menu drops the menu's image.
        assertNull(data.missionImage);
        int x = game.hero.sprite.getX();
        // The hero must walk again once the overlay is gone.
        Emu.press(-3);
        Emu.waitUntil(() -> game.hero.sprite.getX() < x, 2000);
        Emu.release(-3);
    }

    @Test
    public void b_statsPageThroughTheParty() {
        // At stage 0 fire toggles between two members, 0 and 1; at stage 1 it cycles 0, 1, 2 and
        // back to 0.
        assertEquals(0, game.stage);
        openTab(0);
        Emu.tap(-5);
        assertEquals(1, party.index);
        Emu.tap(-5);
        assertEquals(0, party.index);
        Emu.tap(-7);
        game.stage = 1;
        try {
            openTab(0);
            Emu.tap(-5);
            Emu.tap(-5);
            assertEquals(2, party.index);
            Emu.tap(-5);
            assertEquals(0, party.index);
                Emu.tap(-7);
            } finally {
            // finally puts stage back to 0 even if an assert fails, so later tests start at stage
            // 0.
            game.stage = 0;
        }
    }

    @Test
    public void c_unequipReturnsTheItemAndTakesTheBonusOff() {
        // 萧岚 wears a 赤铜项链 (HP +55) with full HP.
        int items = data.itemUse.itemNames.size();
        // Slot 6, its HP bonus of 55 and full HP are set by hand. Unequipping must undo all three
        // and put the necklace in the bag.
        data.equipMenu.itemNames[6] = "赤铜项链";
        party.hpBonus[0] += 55;
        party.hpCurrent[0] = party.hpBase[0] + party.hpBonus[0];
        openTab(1);
        Emu.tap(-2);
        Emu.tap(-2);
        Emu.tap(-6);
        assertEquals("<无首饰>", data.equipMenu.itemNames[6]);
        assertEquals(items + 1, data.itemUse.itemNames.size());
        assertTrue(data.itemUse.itemNames.contains("赤铜项链"));
        assertEquals(0, party.hpBonus[0]);
        // Without the bonus, current HP is cut to the new maximum, the base.
        assertEquals(party.hpBase[0], party.hpCurrent[0]);
        Emu.tap(-7);
        // Takes the necklace out again, so later tests start from the same bag.
        data.itemUse.removeItem("赤铜项链");
        data.itemUse.rebuildItems();
    }

    @Test
    public void d_skillUpgradeCostsSpirit() {
        UpgradePanel skills = data.skills;
        // With spirit at cost + 10, one upgrade raises level 1 to 2 and leaves 10 spirit.
        int cost = skills.upgradeCosts[0];
        party.spirit[0] = cost + 10;
        openTab(2);
        Emu.tap(-6);
        assertTrue(data.busy);
        Emu.waitUntil(() -> !data.busy, 3000);
        assertEquals(2, skills.levels[0]);
        assertEquals(10, party.spirit[0]);
        // Too little spirit: the notice shows, nothing changes.
        int next = skills.upgradeCosts[0];
        // The new cost is above 10, so the press is refused: upgradeState reads 2, and level,
        // spirit and cost stay as they were.
        Emu.tap(-6);
        assertEquals((byte) 2, Emu.get(UpgradePanel.class, skills, "upgradeState"));
        Emu.waitUntil(() -> !data.busy, 3000);
        assertEquals(2, skills.levels[0]);
        assertEquals(10, party.spirit[0]);
        assertEquals(next, skills.upgradeCosts[0]);
        Emu.tap(-7);
        assertFalse(game.missionOverlay);
    }

    @Test
    public void e_medicineHealsUpToMaxAndIsUsedUp() {
        ItemUsePanel items = data.itemUse;
        items.addItem("观音草");
        items.rebuildItems();
        // HP starts 20 below its maximum, and one medicine fills it to the maximum exactly. The
        // only item is then used up, so displayItems ends empty.
        int max = party.hpBase[0] + party.hpBonus[0];
        party.hpCurrent[0] = max - 20;
        openTab(3);
        Emu.tap(-6);
        Emu.tap(-6);
        assertEquals(max, party.hpCurrent[0]);
        Emu.waitUntil(() -> !items.itemNames.contains("观音草"), 3000);
        assertEquals(0, items.displayItems.size());
        Emu.tap(-7);
        assertFalse(game.missionOverlay);
    }

    @Test
    public void e_weaponFromTheListIsEquipped() {
        ItemUsePanel items = data.itemUse;
        items.addItem("桃木剑");
        items.rebuildItems();
        int attack = party.attackBonus[0];
        openTab(3);
        Emu.tap(-6);
        Emu.tap(-6);
        assertEquals("桃木剑", data.equipMenu.itemNames[0]);
        assertEquals(attack + 8, party.attackBonus[0]);
        Emu.waitUntil(() -> !items.itemNames.contains("桃木剑"), 3000);
        Emu.tap(-7);
        assertFalse(game.missionOverlay);
    }

    @Test
    public void e_zSecondWeaponIsRefusedAndKept() {
        // 萧岚's weapon slot is taken (previous test): another weapon of hers is refused.
        ItemUsePanel items = data.itemUse;
        items.addItem("龙鳞剑");
        items.rebuildItems();
        int attack = party.attackBonus[0];
        openTab(3);
        Emu.tap(-6);
        Emu.tap(-6);
        assertEquals(2, Emu.get(ItemUsePanel.class, items, "resultCode"));
        Emu.waitUntil(() -> (Integer) Emu.get(ItemUsePanel.class, items, "resultCode") == 0, 3000);
        assertEquals("桃木剑", data.equipMenu.itemNames[0]);
        assertEquals(attack, party.attackBonus[0]);
        assertTrue(items.itemNames.contains("龙鳞剑"));
        Emu.tap(-7);
        assertFalse(game.missionOverlay);
    }

    @Test
    public void f_systemOptionsHelpAbout() {
        ItemPanel panel = data.itemPanel;
        openTab(5);
        // options: the hero sprite is the cursor, and is put back on leaving
        int x = game.hero.sprite.getX(), y = game.hero.sprite.getY();
        // Row 2 is options, where left and right change the row under the cursor: sound toggles,
        // then row 101 raises the volume by one.
        Emu.tap(-2);
        Emu.tap(-2);
        Emu.tap(-5);
        assertTrue(panel.active);
        boolean sound = MainCanvas.soundOn;
        Emu.tap(-4);
        assertEquals(!sound, MainCanvas.soundOn);
        Emu.tap(-2);
        assertEquals(101, MainCanvas.optionRow);
        int volume = MainCanvas.volumeLevel;
        Emu.tap(-4);
        assertEquals(volume + 1, MainCanvas.volumeLevel);
        // The hero sprite serves as the options cursor and moves to 40,101; after right soft
        // closes, its old place is checked.
        Emu.waitUntil(() -> game.hero.sprite.getX() == 40 && game.hero.sprite.getY() == 101, 2000);
        Emu.tap(-3);
        Emu.tap(-7);
        assertFalse(panel.active);
        assertEquals(x, game.hero.sprite.getX());
        assertEquals(y, game.hero.sprite.getY());
        // help: four pages
        Emu.tap(-2);
        Emu.tap(-5);
        // Help has four pages: fire opens the confirming view, right soft closes it, and down
        // moves on, wrapping back to 0 after page 3.
        for (int page = 0; page < 4; page++) {
            assertEquals(page, panel.cursor);
            Emu.tap(-5);
            assertTrue(panel.confirming);
            Emu.tap(-7);
            assertFalse(panel.confirming);
            Emu.tap(-2);
        }
        assertEquals(0, panel.cursor);
        Emu.tap(-7);
        assertFalse(panel.active);
        // about
        Emu.tap(-2);
        Emu.tap(-5);
        // About shows as panel state 4.
        assertEquals(4, panel.state);
        assertTrue(panel.active);
        Emu.tap(-7);
        assertFalse(panel.active);
        Emu.tap(-7);
        assertFalse(game.missionOverlay);
    }

    @Test
    public void g_systemExitGoesToTheMainMenu() {
        openTab(5);
        // Five downs reach the exit row; running it clears the map and shows the main menu, so
        // this test must run last.
        for (int i = 0; i < 5; i++) {
            Emu.tap(-2);
        }
        Emu.tap(-5);
        Emu.waitUntil(() -> Emu.current() instanceof MainCanvas, 3000);
        assertNull(game.level);
    }
}
