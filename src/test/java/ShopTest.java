/*
 * Checks buying, selling, crafting, enhancing and inlaying on the two shop maps, pressing keys on
 * one running new game. Each test sets the bag with bag() and sets the money by hand, then uses
 * enterShop to reach the shop menu and opens a panel. It acts with the left soft key and waits for
 * the panel's busy flag to clear. It then checks money and item counts through count(). leave()
 * must close the panel and finish the farewell dialog, so the next test starts on an idle map.
 * Every test resets bag and money, but the inlay test leaves a sword equipped on the first member.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;
import java.util.function.BooleanSupplier;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Issue 9: the item shop (map 22) and the smithy (map 21), entered by firing at the shopkeeper
 * spot, and each shop panel driven by keys.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ShopTest {
    /**
     * Set once in start() and shared by every test.
     */
    static GameView game;

    @BeforeClass
    public static void start() {
        // One new game for the whole class.
        game = Play.newGame();
        // The first map's opening walk must be over before the hero is moved to a shop counter.
        Emu.waitUntil(() -> game.hero.sprite.getY() != 0 && game.hero.state == 0 && !game.actionQueued, 5000);
    }

    /**
     * The shop map as its door loads it (built aside and then swapped in, so the running frame loop
     * never paints a half-loaded map), the hero at the counter; fire talks and pages to the menu.
     */
    static void enterShop(int mapId) {
        // The map is built and loaded before it is assigned to game.level, with mapId and stage
        // set first, so loadMap works from them.
        MapScene map = new MapScene(mapId, 1, game);
        map.mapId = mapId;
        map.stage = 1;
        map.loadMap(mapId, 1);
        game.level = map;
        game.hero.place(80, 96, 6);
        DialogView dialog = map.dialog;
        // Fire is pressed up to 20 times, 100 ms apart, because the shopkeeper's dialog must be
        // talked to and paged before the menu opens; menuOpen is read by reflection.
        for (int i = 0; i < 20 && !(Boolean) Emu.get(DialogView.class, dialog, "menuOpen"); i++) {
            Emu.tap(-5);
            Play.sleep(100);
        }
        // The failure message carries the event, queue, overlay and hero position to show why the
        // menu did not appear.
        assertTrue("the shop menu shows: pending " + map.hasPendingEvent + ", queued " + game.actionQueued
                + ", overlay " + game.missionOverlay + ", hero " + game.hero.sprite.getX() + "," + game.hero.sprite.getY(),
                (Boolean) Emu.get(DialogView.class, dialog, "menuOpen"));
    }

    /** Right soft key: the panel closes and the shop's dialog says farewell; fire then ends it. */
    static void leave(BooleanSupplier panelOpen, String farewell) {
        // Right soft key must close the panel and start the shop's farewell text at once, before
        // any further key.
        Emu.tap(-7);
        assertFalse(panelOpen.getAsBoolean());
        DialogView dialog = game.level.dialog;
        assertTrue(game.level.hasPendingEvent);
        assertTrue((Boolean) Emu.get(DialogView.class, dialog, "farewell"));
        assertTrue(Emu.get(DialogView.class, dialog, "text").toString().startsWith(farewell));
        // Fire pages the farewell until no event is pending, so the map is idle for the next test.
        for (int i = 0; i < 20 && game.level.hasPendingEvent; i++) {
            Emu.tap(-5);
            Play.sleep(100);
        }
        assertFalse(game.level.hasPendingEvent);
    }

    /**
     * Empties the bag, then adds each name one by one, so duplicates add up: three 淬火石 give a
     * count of 3. With no names the bag stays empty. rebuildItems then refreshes displayItems from
     * itemNames.
     */
    static void bag(String... names) {
        ItemUsePanel items = game.mission.itemUse;
        items.itemNames.removeAllElements();
        for (String n : names) {
            items.addItem(n);
        }
        items.rebuildItems();
    }

    /**
     * indexOf finds the name's entry and the element after it is its count; for example [万灵丹, 1]
     * gives 1, and an absent name gives 0. The match is exact, so "双刃剑" does not find "双刃剑+1".
     */
    static int count(String name) {
        Vector list = game.mission.itemUse.displayItems;
        int i = list.indexOf(name);
        return i < 0 ? 0 : Integer.parseInt(list.elementAt(i + 1).toString());
    }

    /**
     * Gives the running game 150 ms to draw between key presses where a panel needs a frame before
     * the next key.
     */
    static void paints() {
        Play.sleep(150);
    }

    @Test
    public void buyTakesThePriceAndAddsTheItem() {
        bag();
        game.mission.playerStats.money = 500;
        enterShop(22);
        Emu.tap(-5);
        UpgradeItemPanel panel = game.upgradeItemPanel;
        // Down presses are sent only once the list can scroll.
        Emu.waitUntil(() -> panel.canScrollDown, 2000);
        Emu.tap(-2);
        Emu.tap(-2); // 万灵丹, 300
        Emu.tap(-6);
        Emu.waitUntil(() -> !panel.buyRequested, 3000);
        assertEquals(200, game.mission.playerStats.money);
        assertEquals(1, count("万灵丹"));

        Emu.tap(-6);
        Emu.waitUntil(() -> !panel.buyRequested, 3000);
        assertTrue((Boolean) Emu.get(UpgradeItemPanel.class, panel, "notEnoughMoney"));
        assertEquals(200, game.mission.playerStats.money);
        assertEquals(1, count("万灵丹"));
        leave(() -> game.upgradeItemPanel != null, "欢迎下次光临");
    }

    @Test
    public void sellAddsThePriceAndQuestItemsStay() {
        bag("止血散", "火灵珠");
        game.mission.playerStats.money = 500;
        enterShop(22);
        // Down then fire opens the second row of the shop menu, the sell panel.
        Emu.tap(-2);
        Emu.tap(-5);
        SellPanel panel = game.sellPanel;
        Emu.tap(-6);
        Emu.waitUntil(() -> !panel.showResult, 3000);
        assertEquals(650, game.mission.playerStats.money);
        assertEquals(0, count("止血散"));

        Emu.tap(-6); // 火灵珠 is id 67
        Emu.waitUntil(() -> !panel.showResult, 3000);
        assertEquals(650, game.mission.playerStats.money);
        assertEquals(1, count("火灵珠"));
        leave(() -> game.sellPanel != null, "欢迎下次光临");
    }

    @Test
    public void sellLastRowOfAScrolledListStepsBack() {
        bag("观音草", "止血散", "万灵丹", "神仙茶", "蛇衔果", "天神丹");
        game.mission.playerStats.money = 0;
        enterShop(22);
        Emu.tap(-2);
        Emu.tap(-5);
        SellPanel panel = game.sellPanel;
        for (int i = 0; i < 5; i++) {
            // Each down waits a paint, because the list is scrolled as it is drawn.
            paints();
            Emu.tap(-2);
        }
        assertEquals(5, panel.cursor);
        Emu.tap(-6);
        Emu.waitUntil(() -> !panel.showResult, 3000);
        assertEquals(4, panel.cursor);
        assertEquals(0, panel.listOffsetY);
        assertEquals(4, panel.cursorRow);
        Emu.tap(-6); // the row now under the cursor, 蛇衔果
        Emu.waitUntil(() -> !panel.showResult, 3000);
        assertEquals(0, count("蛇衔果"));
        assertEquals(300 + 150, game.mission.playerStats.money);
        leave(() -> game.sellPanel != null, "欢迎下次光临");
    }

    @Test
    public void craftMakesTheNextGemFromThreeAndTheFee() {
        bag("淬火石", "淬火石", "淬火石");
        game.mission.playerStats.money = 500;
        enterShop(22);
        Emu.tap(-4);
        Emu.tap(-5);
        CraftPanel panel = game.craftPanel;
        Emu.tap(-6);
        Emu.waitUntil(() -> !panel.showing, 3000);
        assertEquals(400, game.mission.playerStats.money);
        assertEquals(0, count("淬火石"));
        assertEquals(1, count("火精石"));

        Emu.tap(-6); // no 淬火石 left
        Emu.waitUntil(() -> !panel.showing, 3000);
        assertEquals(400, game.mission.playerStats.money);
        assertEquals(1, count("火精石"));
        leave(() -> game.craftPanel != null, "欢迎下次光临");
    }

    @Test
    public void craftMakesOneGemPerPress() {
        bag("淬火石", "观音草", "淬火石", "淬火石", "淬火石", "淬火石", "淬火石");
        game.mission.playerStats.money = 500;
        enterShop(22);
        Emu.tap(-4);
        Emu.tap(-5);
        CraftPanel panel = game.craftPanel;
        Emu.tap(-6);
        Emu.waitUntil(() -> !panel.showing, 3000);
        assertEquals(3, count("淬火石"));
        assertEquals(1, count("火精石"));
        assertEquals(400, game.mission.playerStats.money);
        leave(() -> game.craftPanel != null, "欢迎下次光临");
    }

    @Test
    public void enhanceMakesTheWeaponPlusOneAndUsesTheStone() {
        bag("双刃剑", "强化石", "乾坤石");
        game.mission.playerStats.money = 600;
        enterShop(21);
        Emu.tap(-4);
        Emu.tap(-5);
        EnhancePanel panel = game.enhancePanel;
        Emu.tap(49);
        paints();
        Emu.tap(-6);
        assertEquals("双刃剑", panel.equipName);
        Emu.tap(51);
        paints();
        Emu.tap(-2);
        paints();
        Emu.tap(-2);
        Emu.tap(-6);
        assertEquals("乾坤石", panel.extraItem);
        Emu.tap(-6);
        Emu.waitUntil(() -> !(Boolean) Emu.get(EnhancePanel.class, panel, "enhancing"), 8000);
        assertEquals(1, count("双刃剑+1"));
        assertEquals(0, count("双刃剑"));
        assertEquals(0, count("强化石"));
        assertEquals(0, count("乾坤石"));
        assertEquals(100, game.mission.playerStats.money);
        leave(() -> game.enhancePanel != null, "多谢惠顾");
    }

    @Test
    public void inlaySetsTheGemAndItsBonusCounts() {
        bag("指尘剑(1孔)", "淬火石");
        game.mission.playerStats.money = 1500;
        enterShop(21);
        Emu.tap(-4);
        Emu.tap(-2);
        Emu.tap(-5);
        InlayPanel panel = game.inlayPanel;
        Emu.tap(49);
        paints();
        Emu.tap(-6);
        assertEquals("指尘剑(1孔)", panel.equipName);
        Emu.tap(51);
        paints();
        Emu.tap(-2);
        Emu.tap(-6);
        assertEquals("淬火石", panel.gemName);
        Emu.tap(-6);
        Emu.waitUntil(() -> !(Boolean) Emu.get(InlayPanel.class, panel, "forging"), 8000);
        assertEquals(1, count("!指尘剑(1孔)"));
        assertEquals(0, count("指尘剑(1孔)"));
        assertEquals(0, count("淬火石"));
        assertEquals(500, game.mission.playerStats.money);
        leave(() -> game.inlayPanel != null, "多谢惠顾");

        // Equipped on the first member from the items tab, the sword adds its 24 and the gem's 6.
        int attack = game.mission.playerStats.attackBonus[0];
        // Left soft opens the menu, three rights reach the items tab (index 3), and left soft
        // twice equips the first listed item.
        Emu.tap(-6);
        assertTrue(game.missionOverlay);
        Emu.tap(-4);
        Emu.tap(-4);
        Emu.tap(-4);
        assertEquals(3, game.mission.menuIndex);
        Emu.tap(-6);
        Emu.tap(-6);
        assertEquals(attack + 24 + 6, game.mission.playerStats.attackBonus[0]);
        // The result notice must clear before right soft closes the menu.
        Emu.waitUntil(() -> (Integer) Emu.get(ItemUsePanel.class, game.mission.itemUse, "resultCode") == 0, 3000);
        Emu.tap(-7);
        assertFalse(game.missionOverlay);
    }
}
