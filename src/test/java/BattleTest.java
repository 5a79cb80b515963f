import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Battles (issue 7): each test starts a random encounter the way GameView.run does (the hero's
 * eventFlag and the white flash) from a live map, then drives the battle by keys. The two defeat
 * tests come last: each ends the game at the main menu.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleTest {
    static GameView game;
    static int heroX, heroY;

    @BeforeClass
    public static void start() {
        game = Play.newGame();
    }

    static PlayerStats stats() {
        return game.mission.playerStats;
    }

    /** On a live map: puts the hero on map `map` at full health, then rolls the encounter. */
    static BattleCanvas encounter(int map, int stage) {
        Emu.waitUntil(() -> game.level != null && game.loader == null && !game.transitioning, 10000);
        game.stage = stage;
        if (game.level.mapId != map) {
            MapScene scene = new MapScene(map, 1, game);
            scene.loadMap(map, 1);
            game.level = scene;
        }
        for (int i = 0; i < 3; i++) {
            stats().hpCurrent[i] = stats().hpBase[i] + stats().hpBonus[i];
            stats().mpCurrent[i] = stats().mpBase[i] + stats().mpBonus[i];
        }
        heroX = game.hero.sprite.getX();
        heroY = game.hero.sprite.getY();
        game.hero.eventFlag = true;
        game.screenFade = true;
        Emu.waitUntil(() -> game.loader != null && !game.screenFade, 5000);
        return game.loader;
    }

    /** Moves the command bar to `index` (0 attack, 1 skill, 2 item, 3 escape) and picks it. */
    static void command(BattleCanvas b, int index) {
        while (b.hero.menuIndex != index) {
            Emu.tap(-4);
        }
        Emu.tap(-5);
    }

    /** Every hero still choosing attacks the default target. */
    static void attackAll(BattleCanvas b) {
        while (b.phase == 0 && !b.hero.battleEndFlag) {
            command(b, 0);
            Emu.tap(-5);
        }
    }

    /** Waits for the next command menu, the end of the battle or the defeat screen. */
    static void awaitMenu(BattleCanvas b) {
        Emu.waitUntil(() -> b.released || b.hero.battleEndFlag || defeated(b) || b.phase == 0, 30000);
    }

    static boolean defeated(BattleCanvas b) {
        return (Boolean) Emu.get(BattleCanvas.class, b, "defeated");
    }

    /**
     * Brings every living enemy down to 1 HP and attacks until the battle is won. Living heroes are
     * healed each round: misses could otherwise let the enemies wipe the party, and the defeat
     * screen never ends the battle.
     */
    static void win(BattleCanvas b) {
        while (!b.hero.battleEndFlag) {
            for (MonsterSkill e : b.enemies) {
                e.hp = Math.min(e.hp, 1);
            }
            for (int i = 0; i < 3; i++) {
                if (stats().hpCurrent[i] > 0) {
                    stats().hpCurrent[i] = stats().hpBase[i] + stats().hpBonus[i];
                }
            }
            attackAll(b);
            awaitMenu(b);
        }
    }

    /** Pages through the reward steps, one key a step as a player would, until the map is back. */
    static void collect(BattleCanvas b) {
        while (!(Boolean) Emu.get(BattleCanvas.class, b, "exitRequested")) {
            int step = (Integer) Emu.get(BattleCanvas.class, b, "rewardStage");
            Emu.tap(-5);
            Emu.waitUntil(() -> step != (Integer) Emu.get(BattleCanvas.class, b, "rewardStage")
                    || (Boolean) Emu.get(BattleCanvas.class, b, "exitRequested"), 2000);
        }
        Emu.waitUntil(() -> game.level != null && game.loader == null, 5000);
    }

    /** Copies of the battle's six potions in the bag. */
    static int potions() {
        int n = 0;
        for (int i = 0; i < game.mission.itemUse.itemNames.size(); i++) {
            for (String potion : new String[] {"观音草", "止血散", "万灵丹", "神仙茶", "蛇衔果", "天神丹"}) {
                n += potion.equals(game.mission.itemUse.itemNames.elementAt(i)) ? 1 : 0;
            }
        }
        return n;
    }

    @Test
    public void a_attackHeroesStrikeAndEnemiesAnswer() {
        BattleCanvas b = encounter(7, 0); // map 7's monsters outlast one round
        int enemyHp = 0;
        for (MonsterSkill e : b.enemies) {
            enemyHp += e.hp;
        }
        int heroHp = stats().hpCurrent[0] + stats().hpCurrent[1] + stats().hpCurrent[2];
        int[] accuracy = stats().accuracyBonus.clone();
        for (int i = 0; i < 3; i++) {
            stats().accuracyBonus[i] = 100 - stats().accuracy[i]; // as equipment can add: no misses
        }
        attackAll(b);
        assertEquals(1, b.phase);
        Emu.waitUntil(() -> b.hero.effectActive, 10000); // the damage number floats
        Emu.waitUntil(() -> b.phase == 2, 20000);
        int left = 0;
        for (MonsterSkill e : b.enemies) {
            left += e.hp;
        }
        assertTrue("enemies lost HP", left < enemyHp);
        awaitMenu(b);
        assertTrue("heroes lost HP", stats().hpCurrent[0] + stats().hpCurrent[1] + stats().hpCurrent[2] < heroHp);
        System.arraycopy(accuracy, 0, stats().accuracyBonus, 0, 3);
        win(b);
        collect(b);
    }

    @Test
    public void b_skillCostsMpAndTooLittleShowsTheNotice() {
        BattleCanvas b = encounter(5, 0);
        int cost = game.mission.skills.extraValues[0];
        stats().mpCurrent[0] = cost - 1;
        command(b, 1);
        assertEquals(2, b.hero.pickButton);
        Emu.tap(-5);
        assertTrue("no-MP notice", b.notEnough);
        assertEquals(2, b.hero.pickButton);
        Emu.waitUntil(() -> !b.notEnough, 2000);
        assertEquals(0, b.hero.battleState);

        stats().mpCurrent[0] = cost;
        Emu.tap(-5); // enemy picker
        Emu.tap(-5);
        assertEquals(1, b.hero.battleState);
        attackAll(b);
        Emu.waitUntil(() -> b.hero.turnPhase != 0 || b.hero.battleEndFlag, 10000);
        assertEquals(0, stats().mpCurrent[0]);
        awaitMenu(b);
        win(b);
        collect(b);
    }

    @Test
    public void c_itemIsUsedOnItsTargetAndLeavesTheList() {
        BattleCanvas b = encounter(5, 0);
        game.mission.itemUse.addItem("观音草");
        game.mission.itemUse.rebuildItems();
        int before = potions();
        stats().hpCurrent[1] = 20;
        stats().mpCurrent[1] = 20;
        command(b, 2);
        String item = b.hero.getSelectedName();
        int k = b.hero.indexOfName(item);
        Emu.tap(-5); // the first item, then the hero picker
        Emu.tap(-2); // hero 1
        Emu.tap(-5);
        assertEquals(before - 1, potions());
        attackAll(b);
        Emu.waitUntil(() -> b.hero.turnPhase != 0, 10000);
        int[] pool = k < 3 ? stats().hpCurrent : stats().mpCurrent;
        int max = k < 3 ? stats().hpBase[1] + stats().hpBonus[1] : stats().mpBase[1] + stats().mpBonus[1];
        assertEquals(Math.min(20 + b.hero.damageTable[k], max), pool[1]);
        assertFalse(b.usedItems.contains(item));
        awaitMenu(b);
        win(b);
        collect(b);
    }

    @Test
    public void d_escapeGivesBackItemsPickedButNotUsed() {
        BattleCanvas b = encounter(5, 0);
        for (int i = 0; i < 20; i++) {
            game.mission.itemUse.addItem("观音草");
        }
        game.mission.itemUse.rebuildItems();
        // One escape roll in three succeeds: ten rounds all failed about once in 58 runs, 30 rounds
        // about once in 190,000.
        for (int round = 0; round < 30 && !b.released; round++) {
            for (int i = 0; i < 3; i++) { // a fallen hero is skipped, which would shift the picks below
                stats().hpCurrent[i] = stats().hpBase[i] + stats().hpBonus[i];
            }
            int before = potions();
            command(b, 3); // hero 0 tries to escape first
            command(b, 2);
            Emu.tap(-5);
            Emu.tap(-5);
            assertEquals("taken when picked", before - 1, potions());
            command(b, 2);
            Emu.tap(-5);
            Emu.tap(-5); // the round starts: the game thread may roll the escape before we look
            awaitMenu(b);
            assertEquals("unused picks come back", b.released ? before : before - 2, potions());
        }
        assertTrue("escaped", b.released);
        Emu.waitUntil(() -> game.level != null && game.level.mapId == 5, 5000);
    }

    @Test
    public void e_victoryRewardsLevelUpAndMapBack() {
        BattleCanvas b = encounter(5, 0);
        int exp = 0, spirit = 0, money = 0;
        for (MonsterSkill e : b.enemies) {
            exp += e.expReward;
            spirit += e.expReward / 2;
            money += e.moneyReward;
        }
        stats().levels[0] = 4; // one step below level 5, where a skill is learnt
        stats().expNeeded[0] = 280 * 4;
        stats().exp[0] = stats().expNeeded[0] - 1;
        stats().levels[1] = 2; // just reached level 2: no level-up from this battle
        stats().expNeeded[1] = 260 * 2;
        stats().exp[1] = 0;
        stats().hpCurrent[2] = 0; // a fallen hero gets nothing and comes back with 1 HP
        int cells = game.mission.skills.unlockedCounts[0];
        int exp1 = stats().exp[1], spirit1 = stats().spirit[1], exp2 = stats().exp[2];
        money += stats().money;
        win(b);
        collect(b);
        assertEquals(5, stats().levels[0]);
        assertEquals(cells + 1, game.mission.skills.unlockedCounts[0]);
        assertEquals(exp1 + exp, stats().exp[1]); // GameView.musicStep, the multiplier, starts at 1
        assertEquals(spirit1 + spirit, stats().spirit[1]);
        assertEquals(money, stats().money);
        assertEquals(exp2, stats().exp[2]);
        assertEquals(1, stats().hpCurrent[2]);
        assertEquals(5, game.level.mapId);
        assertEquals(heroX, game.hero.sprite.getX());
        assertEquals(heroY, game.hero.sprite.getY());
    }

    @Test
    public void f_bossFightOffersNoEscape() {
        BattleCanvas b = encounter(5, 14);
        Emu.tap(-3);
        assertEquals(2, b.hero.menuIndex);
        Emu.tap(-4);
        assertEquals(0, b.hero.menuIndex);
        win(b);
        collect(b);
        game.stage = 0;
    }

    @Test
    public void g_stageThreeLetterComesOnlyWithItsFirstWin() {
        BattleCanvas b = encounter(5, 3);
        game.exiting2 = true; // the stage's first win already gave the letter
        int letters = java.util.Collections.frequency(game.mission.itemUse.itemNames, "魔族信件");
        win(b);
        collect(b);
        assertEquals(letters, java.util.Collections.frequency(game.mission.itemUse.itemNames, "魔族信件"));
        game.stage = 0;
    }

    /** A boss that hits the whole party, which is down to 1 HP each: the defeat screen shows. */
    static BattleCanvas defeat() {
        BattleCanvas b = encounter(5, 14);
        for (int i = 0; i < 3; i++) {
            stats().hpCurrent[i] = 1;
        }
        attackAll(b);
        Emu.waitUntil(() -> defeated(b) && (Integer) Emu.get(BattleCanvas.class, b, "defeatTimer") > 10, 30000);
        assertTrue("defeat images", Emu.get(BattleCanvas.class, b, "missImage") != null);
        return b;
    }

    /** The game-over strips play out, then the main menu comes back. */
    static void gameOver() {
        Emu.waitUntil(() -> game.loadingPanel != null, 2000);
        Emu.waitUntil(() -> Emu.current() instanceof MainCanvas, 20000);
    }

    @Test
    public void y_defeatRightSoftKeyGoesToTheMenu() {
        defeat();
        int asks = ConfirmDialog.asks;
        Emu.tap(-7);
        gameOver();
        assertEquals(asks, ConfirmDialog.asks);
    }

    @Test
    public void z_defeatLeftSoftKeyAsksThePayService() {
        MainCanvas menu = (MainCanvas) Emu.current();
        Emu.waitUntil(() -> (Integer) Emu.get(MainCanvas.class, menu, "state") == 1, 10000);
        game = Play.settle(Play.load(17));
        defeat();
        int asks = ConfirmDialog.asks;
        Emu.tap(-6);
        gameOver();
        assertEquals("asked once, answered unpaid", asks + 1, ConfirmDialog.asks);
    }
}
