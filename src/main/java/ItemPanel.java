/**
 * State of the system tab (tab 5) of the map's menu: rows return, save, options, help, about,
 * exit. GameView holds its keys and its drawing.
 */
final class ItemPanel {

    GameData owner;

    /** A row's page is open. */
    boolean active;

    /** A help page is being read. */
    boolean confirming;

    /** The selected row, 0..5. */
    int state;

    /** The selected help entry, 0..3. */
    int cursor;

    /** The hero sprite's place, parked while the options page uses it as its cursor. */
    int savedX;
    int savedY;
    int savedDir;

    /** Save bar: the frame the save runs at, the bar's progress 0..82, the label band, and the frames held after the end. */
    int target;
    int textProgress;
    int offset;
    int counter;

    ItemPanel(GameData owner) {
        this.owner = owner;
    }
}
