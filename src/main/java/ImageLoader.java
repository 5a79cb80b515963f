/** Sets up the images, sprites and popup of each StageScene state. */
final class ImageLoader {

    final StageScene scene;

    ImageLoader(StageScene scene) {
        this.scene = scene;
    }

    void load(int state) {
    }
}
