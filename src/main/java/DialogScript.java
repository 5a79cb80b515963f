/** Fills a DialogView2 popup with the text, layout, images and portraits of one dialog type. */
final class DialogScript {

    private final DialogView2 view;

    DialogScript(DialogView2 view) {
        this.view = view;
    }

    void load(int type) {
    }
}
