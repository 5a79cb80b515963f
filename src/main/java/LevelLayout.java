/**
 * Per-level sprite layout table for the map stage.
 *
 * <p>Holds four groups of rectangle tables (x, y, w, h), chosen by the
 * scene's map id.</p>
 */
public final class LevelLayout {

    // Clip region data
    int[] clipX;
    int[] clipY;
    int[] clipW;
    int[] clipH;

    // Frame animation sequence data
    int[] frameX;
    int[] frameY;
    int[] frameW;
    int[] frameH;

    // Source bitmap region data
    int[] srcX;
    int[] srcY;
    int[] srcW;
    int[] srcH;

    // Destination draw position data
    int[] dstX;
    int[] dstY;
    int[] dstW;
    int[] dstH;

    MapScene stage;

    // ------------------------------------------------------------------ //
    //  Constructor — select level-specific rect tables                    //
    // ------------------------------------------------------------------ //

    public LevelLayout(MapScene m) {
        // Only map ids 21 to 25 load tables; any other id leaves every table null.
        stage = m;
        switch (m.mapId) {
            case 21:
                loadSourceRects(new int[]{56, 21, 126}, new int[]{139, 55, 153}, new int[]{119, 127, 137}, new int[]{116, 124, 134});
                loadDestRects(new int[]{31, 138, 122, 38, 104}, new int[]{37, 153, 137, 71, 120}, new int[]{141, 142, 167, 197, 197}, new int[]{143, 144, 169, 199, 199});
                loadClipRects(new int[]{146, 40, 58, 33, 74}, new int[]{143, 37, 55, 30, 71}, new int[]{137, 199, 127, 143, 215}, new int[]{128, 144, 119, 127, 200});
                loadFrameRects(new int[]{135, 117, 101, 123, 150}, new int[]{138, 120, 104, 126, 153}, new int[]{169, 199, 215, 137, 144}, new int[]{145, 170, 200, 119, 126});
                break;
            case 22:
                loadSourceRects(new int[]{54, 36}, new int[]{153, 53}, new int[]{119, 163}, new int[]{116, 160});
                loadDestRects(new int[]{36, 104}, new int[]{71, 155}, new int[]{197, 197}, new int[]{200, 200});
                loadClipRects(new int[]{40, 74, 56}, new int[]{37, 71, 53}, new int[]{199, 215, 163}, new int[]{150, 200, 120});
                loadFrameRects(new int[]{151, 101}, new int[]{154, 104}, new int[]{199, 215}, new int[]{116, 200});
                break;
            case 23:
                // The break inside each level test leaves the switch, so the shorter tables below
                // load only for levels under 11.
                if (stage.game.stage >= 11 && stage.game.stage < 16) {
                    // Levels 11 to 15 use 6 source, 5 destination, 4 clip and 7 frame rects,
                    // against 5, 4, 3 and 6 below level 11.
                    loadSourceRects(new int[]{19, 145, 48, 140, 102, 80}, new int[]{46, 157, 107, 169, 147, 95}, new int[]{72, 78, 106, 155, 72, 138}, new int[]{69, 75, 103, 152, 69, 135});
                    loadDestRects(new int[]{154, 20, 104, 138, 80}, new int[]{170, 71, 155, 155, 95}, new int[]{181, 197, 197, 106, 121}, new int[]{184, 200, 200, 109, 124});
                    loadClipRects(new int[]{110, 74, 24, 98}, new int[]{107, 71, 21, 95}, new int[]{107, 216, 200, 137}, new int[]{64, 200, 67, 121});
                    loadFrameRects(new int[]{45, 135, 101, 151, 151, 142, 77}, new int[]{48, 138, 104, 154, 154, 145, 80}, new int[]{107, 152, 217, 110, 201, 78, 137}, new int[]{72, 109, 200, 74, 184, 64, 121});
                    break;
                }
                // Level 16 and up uses the same counts as 11 to 15 and differs only in the last x
                // of the source, destination and frame tables.
                if (stage.game.stage >= 16) {
                    loadSourceRects(new int[]{19, 145, 48, 140, 102, 58}, new int[]{46, 157, 107, 169, 147, 95}, new int[]{72, 78, 106, 155, 72, 138}, new int[]{69, 75, 103, 152, 69, 135});
                    loadDestRects(new int[]{154, 20, 104, 138, 58}, new int[]{170, 71, 155, 155, 95}, new int[]{181, 197, 197, 106, 121}, new int[]{184, 200, 200, 109, 124});
                    loadClipRects(new int[]{110, 74, 24, 98}, new int[]{107, 71, 21, 95}, new int[]{107, 216, 200, 137}, new int[]{64, 200, 67, 121});
                    loadFrameRects(new int[]{45, 135, 101, 151, 151, 142, 55}, new int[]{48, 138, 104, 154, 154, 145, 58}, new int[]{107, 152, 217, 110, 201, 78, 137}, new int[]{72, 109, 200, 74, 184, 64, 121});
                    break;
                }
                loadSourceRects(new int[]{19, 145, 48, 140, 102}, new int[]{46, 157, 107, 169, 147}, new int[]{72, 78, 106, 155, 72}, new int[]{69, 75, 103, 152, 69});
                loadDestRects(new int[]{154, 20, 104, 138}, new int[]{170, 71, 155, 155}, new int[]{181, 197, 197, 106}, new int[]{184, 200, 200, 109});
                loadClipRects(new int[]{110, 74, 24}, new int[]{107, 71, 21}, new int[]{107, 216, 200}, new int[]{64, 200, 67});
                loadFrameRects(new int[]{45, 135, 101, 151, 151, 142}, new int[]{48, 138, 104, 154, 154, 145}, new int[]{107, 152, 217, 110, 201, 78}, new int[]{72, 109, 200, 74, 184, 64});
                break;
            case 24:
                loadSourceRects(new int[]{94, 106, 21, 54, 122, 142, 21, 6}, new int[]{105, 121, 53, 93, 153, 153, 37, 21}, new int[]{58, 66, 75, 77, 100, 119, 137, 155}, new int[]{55, 63, 72, 74, 97, 116, 134, 152});
                loadDestRects(new int[]{142, 122, 100, 21, 7, 20}, new int[]{154, 154, 121, 37, 21, 102}, new int[]{100, 141, 182, 100, 181, 197}, new int[]{103, 144, 185, 103, 184, 200});
                loadClipRects(new int[]{96, 24, 24, 24, 40}, new int[]{93, 21, 21, 21, 37}, new int[]{74, 103, 152, 201, 134}, new int[]{54, 71, 134, 184, 103});
                loadFrameRects(new int[]{119, 150, 97, 103, 139, 119}, new int[]{122, 153, 100, 106, 142, 122}, new int[]{100, 145, 199, 63, 117, 184}, new int[]{61, 117, 185, 56, 98, 144});
                break;
            case 25:
                loadSourceRects(new int[]{78, 53, 21, 130}, new int[]{122, 77, 95, 156}, new int[]{58, 73, 124, 136}, new int[]{55, 70, 121, 133});
                loadDestRects(new int[]{60, 80, 138, 21, 104}, new int[]{71, 95, 154, 71, 139}, new int[]{85, 106, 141, 197, 197}, new int[]{88, 109, 144, 200, 200});
                loadClipRects(new int[]{80, 74, 74, 62, 24, 98}, new int[]{77, 71, 71, 59, 21, 95}, new int[]{70, 119, 216, 88, 200, 120}, new int[]{54, 88, 200, 68, 111, 106});
                loadFrameRects(new int[]{127, 135, 119, 151, 101}, new int[]{130, 138, 122, 154, 104}, new int[]{134, 200, 121, 144, 216}, new int[]{119, 144, 52, 132, 200});
                break;
        }
    }

    // ------------------------------------------------------------------ //
    //  Internal table loaders                                              //
    // ------------------------------------------------------------------ //

    /**
     * Load source bitmap rect arrays into this layout object.
     *
     * @param x  source X coordinates
     * @param y  source Y coordinates
     * @param w  source widths
     * @param h  source heights
     */
    private void loadSourceRects(int[] x, int[] y, int[] w, int[] h) {
        // Each call swaps in new arrays and copies into them, so later changes to the caller's
        // arrays never reach this layout. The loop runs to x.length: a shorter y, w or h throws
        // ArrayIndexOutOfBoundsException, and a longer one leaves zeros at its tail.
        srcX = new int[x.length];
        srcY = new int[y.length];
        srcW = new int[w.length];
        srcH = new int[h.length];
        for (int i = 0; i < x.length; i++) {
            srcX[i] = x[i];
            srcY[i] = y[i];
            srcW[i] = w[i];
            srcH[i] = h[i];
        }
    }

    /**
     * Load destination draw-position rect arrays into this layout object.
     *
     * @param x  destination X coordinates
     * @param y  destination Y coordinates
     * @param w  destination widths
     * @param h  destination heights
     */
    private void loadDestRects(int[] x, int[] y, int[] w, int[] h) {
        dstX = new int[x.length];
        dstY = new int[y.length];
        dstW = new int[w.length];
        dstH = new int[h.length];
        for (int i = 0; i < x.length; i++) {
            dstX[i] = x[i];
            dstY[i] = y[i];
            dstW[i] = w[i];
            dstH[i] = h[i];
        }
    }

    /**
     * Load clip region rect arrays into this layout object.
     *
     * @param x  clip X coordinates
     * @param y  clip Y coordinates
     * @param w  clip widths
     * @param h  clip heights
     */
    private void loadClipRects(int[] x, int[] y, int[] w, int[] h) {
        // When this check returns true the clip tables are not loaded and keep their earlier
        // value, null on a fresh object.
        if (BattleCanvas.isTamperedKey11Again()) return;
        clipX = new int[x.length];
        clipY = new int[y.length];
        clipW = new int[w.length];
        clipH = new int[h.length];
        for (int i = 0; i < x.length; i++) {
            clipX[i] = x[i];
            clipY[i] = y[i];
            clipW[i] = w[i];
            clipH[i] = h[i];
        }
    }

    /**
     * Load frame animation rect arrays into this layout object.
     *
     * @param x  frame X coordinates
     * @param y  frame Y coordinates
     * @param w  frame widths
     * @param h  frame heights
     */
    private void loadFrameRects(int[] x, int[] y, int[] w, int[] h) {
        // When this check returns true the frame tables are not loaded and stay as they were, null
        // on a fresh object.
        if (BattleCanvas.isTamperedKey11()) return;
        frameX = new int[x.length];
        frameY = new int[y.length];
        frameW = new int[w.length];
        frameH = new int[h.length];
        for (int i = 0; i < x.length; i++) {
            frameX[i] = x[i];
            frameY[i] = y[i];
            frameW[i] = w[i];
            frameH[i] = h[i];
        }
    }

}
