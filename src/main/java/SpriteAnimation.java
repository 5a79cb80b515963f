/*
 * Cuts a sprite sheet into equal frames, numbered from 1 across each row and then down. The
 * current frame is drawn at (x, y) by clipping to one frame and shifting the whole sheet under the
 * clip. setSequence stores a list of frame numbers, each nextFrame call shows the next entry and
 * wraps to the start after the last, and setFrame picks a frame directly.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteAnimation {
    private Image image;
    private int frameWidth;
    private int frameHeight;
    private int columns;
    private int rows;
    private int x;
    private int y;
    private int frameCol;
    private int frameRow;
    private int frame;
    private int[] sequence;
    private int sequenceIndex;
    private boolean visible = true;

    public SpriteAnimation(Image image, int frameWidth, int frameHeight) {
        this.image = image;
        this.frameWidth = frameWidth;
        this.frameHeight = frameHeight;
        // Integer division, so a partial column or row at the sheet's edge is never used; a frame
        // size of 0 throws ArithmeticException.
        this.columns = image.getWidth() / frameWidth;
        this.rows = image.getHeight() / frameHeight;
    }

    public final int getFrameHeight() {
        return frameHeight;
    }

    public final void draw(Graphics graphics) {
        if (visible) {
            graphics.setClip(x, y, frameWidth, frameHeight);
            // Shifting the sheet left by frameWidth times frameCol and up by frameHeight times
            // frameRow puts the chosen frame under the clip; 20 is TOP|LEFT.
            graphics.drawImage(image, x - (frameWidth * frameCol), y - (frameHeight * frameRow), 20);
        }
        // Resets the clip to a fixed 240 by 320 area even when nothing was drawn, so later drawing
        // isn't cut to this frame.
        graphics.setClip(0, 0, 240, 320);
    }

    // frames are numbered from 1, row by row
    public final void setFrame(int i) {
        // Numbers past the last frame clamp to it: on a 3 by 2 sheet, 9 becomes 6, which lands in
        // row 1, column 2. A number of 0 or below matches no row, so frame is stored but the drawn
        // cell stays as it was.
        if (i > columns * rows) {
            i = columns * rows;
        }
        frame = i;
        for (int row = 0; row < rows; row++) {
            if (i > columns * row && i <= columns * (row + 1)) {
                frameRow = row;
                frameCol = (i - (columns * row)) - 1;
            }
        }
    }

    public final void setSequence(int[] frames) {
        sequence = null;
        sequenceIndex = 0;
        sequence = new int[frames.length];

        for (int i = 0; i < sequence.length; i++) {
            sequence[i] = frames[i];
        }

    }

    public final void nextFrame() {
        // sequenceIndex points at the next entry. It equals sequence.length right after the last
        // entry is shown and wraps to 0 only on the following call. An empty sequence throws
        // ArrayIndexOutOfBoundsException.
        if (sequenceIndex == sequence.length) {
            sequenceIndex = 0;
        }
        setFrame(sequence[sequenceIndex++]);
    }

    public final int getSequenceIndex() {
        return sequenceIndex;
    }

    public final int getFrame() {
        return frame;
    }

    public final void setPosition(int px, int py) {
        x = px;
        y = py;
    }

    public final int getX() {
        return x;
    }

    public final int getY() {
        return y;
    }

    public final void translate(int dx, int dy) {
        x += dx;
        y += dy;
    }

    public final void setVisible(boolean flag) {
        if (!flag) {
            visible = false;
            return;
        }
        visible = true;
    }
}
