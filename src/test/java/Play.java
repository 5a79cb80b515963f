/**
 * Drives the running game to the points the job tests start from, by key presses alone.
 */
final class Play {

    /** Starts the MIDlet, answers the sound prompt with "off" and waits for the main menu. */
    static MainCanvas menu() {
        Emu.start();
        Emu.waitUntil(() -> Emu.current() instanceof MainCanvas
                && !(Boolean) Emu.get(MainCanvas.class, Emu.current(), "showSplash"), 20000);
        Emu.tap(-7);
        Emu.tap(-5);
        MainCanvas menu = (MainCanvas) Emu.current();
        Emu.waitUntil(() -> (Integer) Emu.get(MainCanvas.class, menu, "state") == 1, 10000);
        return menu;
    }

    /** From the main menu, runs the row at cursor y (17 new game, 41 continue) until GameView shows. */
    static GameView load(int row) {
        MainCanvas menu = (MainCanvas) Emu.current();
        while (((SpriteAnimation) Emu.get(MainCanvas.class, menu, "cursor")).getY() < row) {
            Emu.tap(-2);
        }
        Emu.tap(-5);
        Emu.waitUntil(() -> Emu.current() instanceof GameView, 20000);
        return (GameView) Emu.current();
    }

    /** A new game, its intro paged through with fire, until map 1 is live and idle. */
    static GameView newGame() {
        menu();
        return settle(load(17));
    }

    /**
     * Pages with fire through whatever runs (intro, loading, story step, dialog) until the map has
     * been idle for 1.5 s. No key is sent while the loading bar builds the map.
     */
    static GameView settle(GameView game) {
        long end = System.currentTimeMillis() + 90000;
        long idleSince = System.currentTimeMillis();
        while (System.currentTimeMillis() - idleSince < 1500) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the map did not come up");
            }
            if (game.level == null || game.loading || game.actionQueued || game.dialogOpen
                    || Emu.get(GameView.class, game, "transition") != null
                    || Emu.get(GameView.class, game, "story") != null) {
                if (!game.loading) {
                    Emu.tap(-5);
                }
                idleSince = System.currentTimeMillis();
            }
            sleep(50);
        }
        return game;
    }

    /**
     * Holds key until the hero has walked into map mapId, lets go, and returns once his step has
     * ended. mapId changes as the load starts; the load then places him at the entry and ends the
     * step, so a hero placed before that would be put back there and not walk.
     */
    static void walkInto(GameView game, int key, int mapId, long timeoutMs) {
        Emu.press(key);
        Emu.waitUntil(() -> game.level.mapId == mapId, timeoutMs);
        Emu.release(key);
        Emu.waitUntil(() -> game.hero.state == 0, 1000);
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
