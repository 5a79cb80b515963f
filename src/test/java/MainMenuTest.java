import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Start-up and the main menu's jobs. The splash runs once per JVM, so the tests share one MIDlet
 * and run in name order: a1 starts it, each menu job starts and ends on the main menu, z exits.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MainMenuTest {

    static MainCanvas menu;

    static Object field(String name) {
        return Emu.get(MainCanvas.class, menu, name);
    }

    static int state() {
        return (Integer) field("state");
    }

    static int cursorY() {
        return ((SpriteAnimation) field("cursor")).getY();
    }

    /** Moves the main-menu cursor to row y and presses fire. */
    static void choose(int y) {
        assertEquals(1, state());
        while (cursorY() > y) {
            Emu.tap(-1);
        }
        while (cursorY() < y) {
            Emu.tap(-2);
        }
        Emu.tap(-5);
    }

    /** A failed job leaves its screen with the right soft key, so the next starts on the menu. */
    @After
    public void backToMenu() {
        for (int i = 0; i < 3 && menu != null && state() != 1 && !Emu.destroyed(); i++) {
            Emu.tap(-7);
        }
    }

    @Test
    public void a1_splashLogosSoundPromptTitleMenu() {
        Emu.start();
        Emu.waitUntil(() -> Emu.current() instanceof BattleCanvas || Emu.current() instanceof MainCanvas, 5000);
        Emu.waitUntil(() -> Emu.current() instanceof MainCanvas, 10000);
        // The splash decoded its check strings in paint: every guard passes.
        assertFalse(BattleCanvas.isTamperedKey11());
        assertFalse(BattleCanvas.isTamperedKey11Again());
        assertFalse(BattleCanvas.isTamperedKey7());
        menu = (MainCanvas) Emu.current();
        assertNotNull(GameMidlet.player);

        // Logos: the prompt cannot be answered before they are over.
        Emu.tap(-6);
        if ((Boolean) field("showSplash")) {
            assertTrue((Boolean) field("askSound"));
        }
        Emu.waitUntil(() -> !(Boolean) field("showSplash"), 5000);
        assertTrue((Integer) field("splashTicks") >= 60);
        assertTrue((Boolean) field("askSound"));

        // Sound prompt: left soft key switches sound on; the title stays up.
        Emu.tap(-6);
        assertFalse((Boolean) field("askSound"));
        assertTrue(MainCanvas.soundOn);
        assertNotNull(GameMidlet.volume);
        assertEquals(0, state());

        // Any key leaves the title for the main menu, cursor on the first row.
        Emu.tap(53);
        assertEquals(1, state());
        assertEquals(17, cursorY());
        for (int y = 41; y <= 161; y += 24) {
            Emu.tap(-2);
            assertEquals(y, cursorY());
        }
        Emu.tap(56);
        assertEquals(161, cursorY());
        Emu.tap(50);
        assertEquals(137, cursorY());
        for (int i = 0; i < 7; i++) {
            Emu.tap(-1);
        }
        assertEquals(17, cursorY());
    }

    @Test
    public void b_help() {
        choose(65);
        assertEquals(3, state());
        for (int i = 1; i <= 4; i++) {
            Emu.tap(-2);
            assertEquals(i % 4, field("helpIndex"));
        }
        Emu.tap(-1);
        assertEquals(3, field("helpIndex"));
        Emu.tap(-2);
        for (int entry = 0; entry < 4; entry++) {
            assertEquals(entry, field("helpIndex"));
            Emu.tap(-5);
            assertEquals(4 + entry, state());
            int y = MainCanvas.scrollY;
            Emu.waitUntil(() -> MainCanvas.scrollY < y, 2000);
            for (int i = 0; i < 6; i++) {
                Emu.tap(-1);
            }
            assertEquals(5, MainCanvas.scrollSpeed);
            for (int i = 0; i < 6; i++) {
                Emu.tap(56);
            }
            assertEquals(1, MainCanvas.scrollSpeed);
            Emu.tap(50);
            Emu.tap(-7);
            assertEquals(3, state());
            assertEquals(1, MainCanvas.scrollSpeed);
            Emu.tap(-2);
        }
        Emu.tap(-7);
        assertEquals(1, state());
        assertEquals(0, field("helpIndex"));
    }

    @Test
    public void c_options() {
        choose(89);
        assertEquals(8, state());
        assertEquals(80, MainCanvas.optionRow);
        Emu.tap(-4);
        assertFalse(MainCanvas.soundOn);
        Emu.tap(-3);
        assertTrue(MainCanvas.soundOn);
        Emu.tap(-2);
        assertEquals(101, MainCanvas.optionRow);
        for (int i = 0; i < 10; i++) {
            Emu.tap(-4);
        }
        assertEquals(9, MainCanvas.volumeLevel);
        for (int i = 0; i < 10; i++) {
            Emu.tap(52);
        }
        assertEquals(1, MainCanvas.volumeLevel);
        Emu.tap(54);
        assertEquals(2, MainCanvas.volumeLevel);
        assertTrue(MainCanvas.soundOn);
        Emu.tap(-7);
        assertEquals(1, state());
        assertEquals(80, MainCanvas.optionRow);
        assertEquals(89, cursorY());
    }

    @Test
    public void d_about() {
        choose(137);
        assertEquals(2, state());
        Emu.tap(-5);
        assertEquals(2, state());
        Emu.tap(-7);
        assertEquals(1, state());
    }

    @Test
    public void e_more() {
        int launches = ServiceLauncher.launches;
        choose(113);
        Emu.waitUntil(() -> ServiceLauncher.launches == launches + 1 && state() == 1, 2000);
        Emu.tap(-1);
        assertEquals(89, cursorY());
        assertEquals(launches + 1, ServiceLauncher.launches);
    }

    @Test
    public void z_exit() {
        int launches = ServiceLauncher.launches;
        choose(161);
        Emu.waitUntil(Emu::destroyed, 2000);
        assertEquals(launches + 1, ServiceLauncher.launches);
        assertFalse((Boolean) field("running"));
    }
}
