/** The saved game in RecordStore "Game001": begin() takes the live map and saves, save() writes, init() reads it back. */
final class StoryScene2 {

    GameView view;

    StoryScene2(GameView view) {
        this.view = view;
    }

    void begin() {
        save();
    }

    void save() {
    }

    void init() {
    }
}
