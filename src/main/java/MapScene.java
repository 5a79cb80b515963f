/*
 * Runs the overworld map mode: loadMap sets up one numbered map for a given entry stage, with its
 * images, its NPC layer or container spot, the hero's spot and the scroll limits, and render then
 * runs every frame. Each frame, render tests hero contact with NPCs, scrolls the map 3 px per
 * input, and checks exit regions that swap maps through unloadMap then loadMap. It then draws
 * through gfxDrawBase and gfxDrawDecor. handleKey turns the select key into dialogues or container
 * openings, based on the hero's spot, scroll offset and frame. loadMap must have run before render
 * or unloadMap, since both read mapImages.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The same object serves every map, because each exit calls unloadMap then loadMap on it. Per-map
 * objects are replaced, while the banner images from the constructor, variant, facingRight and the
 * banner state carry over.
 */
public final class MapScene {
    /**
     * Holds one image for maps above 20 and two for the rest. Index 0 is drawn beneath every
     * actor; index 1, used only for maps up to 19, is drawn over them.
     */
    private Image[] mapImages;
    /**
     * Current map number: odd numbers 1 to 19 are the two-image maps and 21 to 25 the single-image
     * ones, a split that loadMap and render branch on throughout.
     */
    public int mapId;
    /**
     * Entry point within mapId chosen by loadMap; each map branch places the hero differently for
     * stages 1 to 4.
     */
    public int stage;
    /**
     * Horizontal map offset in pixels, added to every map and NPC drawing coordinate. Every
     * placement loadMap gives a horizontally scrolling map (-2, -32, -56, -86, -89, -122, -176) is
     * -2 plus a multiple of 3, so 3 px scroll steps land exactly on the -2 and -176 limits that
     * render tests with !=.
     */
    int posX;
    /**
     * Vertical map offset. Its start values 0, -18, -147, -201 and -219 are all multiples of 3, so
     * 3 px steps reach exactly the 0 and -219 limits in render.
     */
    int posY;
    GameView game;
    DialogView dialog;
    /**
     * Selects image sets and exit routes on maps 11, 13, 15, 17 and 19. Exits assign it before
     * loadMap because loadMap reads it to choose images, and loadMap itself copies game.savedTheme
     * into it during a transition.
     */
    public byte variant = 1;
    /**
     * Created only for maps above 20.
     */
    LevelLayout walls;
    /**
     * NPC layer present only on maps 1 and 3; handleKey and the contact tests in render index its
     * sprites directly on those maps.
     */
    NpcLayer npcs;
    /**
     * Container spot created for maps 5 and up. handleKey opens it on the select key, but
     * gfxDrawBase draws it only on maps 5 to 19.
     */
    ContainerSpot sceneActor;
    /**
     * Background and foreground images chosen by map and variant in loadMap; loadMap and unloadMap
     * both reset them to null.
     */
    Image bgLayer;
    Image fgLayer;
    /**
     * Frame, name strip and scroll-end images for the map-name banner, loaded once by the
     * constructor.
     */
    private Image mapFrame;
    private Image mapNameBanner;
    private Image scrollImage;
    /**
     * 1 for horizontally scrolling maps, 2 for vertically scrolling ones, 3 for the fixed maps
     * from 19 up; loadMap sets it together with the matching blocked flags.
     */
    public int zone = 0;
    private Image npcImageTwo;
    /**
     * Overlay image reused per map: a map piece on maps 11, 13, 15 and 17, or a character image on
     * maps 23 and 25.
     */
    private Image npcImage;
    /**
     * Records the side from which the hero travels through maps 11, 13, 15 and 17. Map 15 uses it
     * for its images and its west exit, and map 13 in variant 3 for its north exit.
     */
    boolean facingRight = true;
    /**
     * Set when dialogue 27 is shown at a map-1 edge in stage 0, so the prompt shows once until the
     * step-back walk clears it.
     */
    private boolean menuShown;
    /**
     * Counts frames of the map-1 step-back walk.
     */
    private int stepBackFrames;
    boolean moving;
    /**
     * True steps the hero down (y + 3), false steps it left (x - 3).
     */
    private boolean movingForward;
    /**
     * Scroll input read by render: 1 scrolls toward posX -2, 2 toward -176, 4 toward posY 0, 5
     * toward -219, and 3 skips scrolling entirely.
     */
    public byte inputDir;
    /**
     * Set by loadMap for each zone, and by render when a scroll limit is reached.
     */
    public boolean blockedLeft;
    public boolean blockedRight;
    public boolean blockedUp;
    public boolean blockedDown;
    /**
     * Subtracted from the x of the second character image on map 23.
     */
    int cameraOffset;
    /**
     * Row of the name strip shown by the banner; each row is 37 px tall.
     */
    private int bannerIndex;
    private boolean bannerShowing;
    /**
     * Half-width of the banner opening in pixels, stepped by 10 between 0 and 80.
     */
    private int bannerWidth;
    /**
     * True while the opening shrinks.
     */
    private boolean bannerHiding;
    /**
     * Frames the banner has stayed fully open.
     */
    private int bannerHold;
    /**
     * True while a dialogue is active. handleKey then forwards every key to dialog, and
     * gfxDrawDecor paints it on the dialog maps.
     */
    boolean hasPendingEvent;

    /**
     * Loads only the three banner images; a failed load prints its stack trace and leaves that
     * image and any later ones null. All map content comes from loadMap.
     */
    public MapScene(int mapId, int stage, GameView game) {
        this.game = game;
        this.mapId = mapId;
        this.stage = stage;
        try {
            this.mapFrame = Image.createImage("/ui/mapf.png");
            this.mapNameBanner = Image.createImage("/ui/map_name.png");
            this.scrollImage = Image.createImage("/ui/juan.png");
        } catch (IOException ioexception) {
            ioexception.printStackTrace();
        }
    }

    /**
     * Moves the hero and sets both map offsets in one step, so entry spots and scroll state always
     * change together. The third value uses the same numbers (1, 6, 12, 17) as the hero frames set
     * elsewhere in this class.
     */
    private void placePlayer(int x, int y, int dir, int newPosX, int newPosY) {
        game.hero.place(x, y, dir);
        posX = newPosX;
        posY = newPosY;
    }

    /**
     * Replaces any dialog with a new one for the given map id. Only maps 1, 3, 21, 22, 23 and 25
     * call it, so on other maps dialog stays null after unloadMap.
     */
    public final void openDialog(int id) {
        this.dialog = new DialogView(id, this);
    }

    /**
     * Both layer images are cleared first because several branches assign only one of them or
     * neither: map 19 sets only bgLayer, and map 15 with variant 3 sets none. loadMap does not
     * release the previous npcs, sceneActor or dialog, so callers run unloadMap first.
     */
    final void loadMap(int newMapId, int newStage) {
        this.bgLayer = null;
        this.fgLayer = null;
        this.mapId = newMapId;
        this.stage = newStage;
        // During a game transition, the saved variant and direction override whatever the exit
        // code set.
        if (game.transitioning) {
            variant = game.savedTheme;
            facingRight = game.savedFacingRight;
        }
        switch (newMapId) {
            // NPC spots on map 1 are map coordinates shifted by posX. Entering at stage 1 with
            // posX -176 puts sprite 0 at 147 - 176 = -29, off the left side until the map scrolls.
            case 1:
                openDialog(newMapId);
                npcs = new NpcLayer(game, 1);
                if (newStage == 1) {
                    placePlayer(153, 140, 12, -176, 0);
                } else if (newStage == 2) {
                    placePlayer(48, 0, 1, -2, 0);
                } else if (newStage == 3) {
                    placePlayer(81, 60, 1, -89, 0);
                } else if (newStage == 4) {
                    placePlayer(18, 135, 1, -2, 0);
                }
                //posX y posY son donde se encuentra el mapa en pantalla
                npcs.sprites[0].setPosition(147 + posX, 117);
                npcs.sprites[1].setPosition(106 + posX, 67);
                npcs.sprites[2].setPosition(254 + posX, 141);
                npcs.sprites[3].setPosition(67 + posX, 125);

                break;
            case 3:
                openDialog(newMapId);
                // Map 3 scrolls vertically, so its five NPC spots are shifted by posY instead; at
                // stage 1, sprite 4 lands at 359 - 219 = 140.
                npcs = new NpcLayer(game, 2);
                if (newStage == 1) {
                    placePlayer(138, 180, 6, 0, -219);
                } else if (newStage == 2) {
                    placePlayer(135, 102, 1, 0, -201);
                } else if (newStage == 3) {
                    placePlayer(99, 45, 1, 0, 0);
                }
                npcs.sprites[0].setPosition(41, 260 + posY);
                npcs.sprites[1].setPosition(116, 170 + posY);
                npcs.sprites[2].setPosition(35, 203 + posY);
                npcs.sprites[3].setPosition(50, 70 + posY);
                npcs.sprites[4].setPosition(85, 359 + posY);
                break;
            case 5:
                // Reaching map 5 during game stage 8 sets missionActive, which the map-25 check
                // further down needs before it starts transition 10.
                sceneActor = new ContainerSpot(this, mapId);
                if (game.stage == 8 && !game.missionActive) {
                    game.missionActive = true;
                }
                if (newStage == 1) {
                    placePlayer(12, 165, 17, -2, 0);
                } else if (newStage == 2) {
                    placePlayer(81, 3, 1, -86, 0);
                } else if (newStage == 3) {
                    placePlayer(127, 82, 12, -176, 0);
                }
                break;
            case 7:
                sceneActor = new ContainerSpot(this, mapId);
                if (newStage == 1) {
                    placePlayer(87, 170, 6, 0, -219);
                } else if (newStage == 2) {
                    placePlayer(147, 30, 12, 0, 0);
                } else if (newStage == 3) {
                    placePlayer(36, 69, 6, 0, 0);
                }
                // Entering map 7 at game stage 14 starts transition 16, whatever the entry stage.
                if (game.stage == 14) {
                    game.startTransition(16);
                }
                break;
            case 9:
                sceneActor = new ContainerSpot(this, mapId);
                if (newStage == 1) {
                    placePlayer(9, 111, 17, -2, 0);
                } else if (newStage == 2) {
                    // During a boss fight, stage 2 places nobody and leaves posX and posY as they
                    // were.
                    if (!game.bossFight) {
                        placePlayer(107, 128, 17, -176, 0);
                        game.startTransition(20);
                    }
                }
                break;
            case 11:
                sceneActor = new ContainerSpot(this, mapId);
                if (newStage == 1) {
                    placePlayer(48, 180, 6, -2, 0);
                } else if (newStage == 2) {
                    placePlayer(153, 75, 12, -176, 0);
                } else if (newStage == 3) {
                    placePlayer(117, 57, 1, -176, 0);
                }
                break;
            case 13:
                sceneActor = new ContainerSpot(this, mapId);
                if (newStage == 1) {
                    placePlayer(90, 3, 1, 0, 0);
                } else if (newStage == 2) {
                    placePlayer(153, 102, 12, 0, -18);
                } else if (newStage == 3) {
                    placePlayer(129, 102, 1, 0, -147);
                }
                break;
            case 15:
                sceneActor = new ContainerSpot(this, mapId);
                if (newStage == 1) {
                    placePlayer(6, 90, 17, -2, 0);
                } else if (newStage == 2) {
                    placePlayer(78, 21, 1, -176, 0);
                } else if (newStage == 3) {
                    placePlayer(81, 24, 1, -56, 0);
                }
                break;
            case 17:
                sceneActor = new ContainerSpot(this, mapId);
                if (newStage == 1) {
                    placePlayer(6, 60, 17, -2, 0);
                } else if (newStage == 2) {
                    placePlayer(78, 180, 6, -122, 0);
                } else if (newStage == 3) {
                    placePlayer(81, 135, 1, -32, 0);
                }
                break;
            case 19:
                sceneActor = new ContainerSpot(this, mapId);
                if (newStage == 1) {
                    placePlayer(6, 96, 17, 0, 0);
                } else if (newStage == 2) {
                    placePlayer(61, 85, 1, 0, 0);
                }
                // Two independent checks: at game stage 3 or 2 with variant 1, entering map 19
                // starts transition 5 or 4.
                if (game.stage == 3 && variant == 1) {
                    game.startTransition(5);
                }
                if (game.stage == 2 && variant == 1) {
                    game.startTransition(4);
                }
                break;
            case 21:
                sceneActor = new ContainerSpot(this, mapId);
                openDialog(newMapId);
                placePlayer(80, 177, 6, 0, 0);
                break;
            // Maps 21 and 22 have a single entry spot and ignore newStage.
            case 22:
                sceneActor = new ContainerSpot(this, mapId);
                openDialog(newMapId);
                placePlayer(80, 177, 6, 0, 0);
                break;
            case 23:
                sceneActor = new ContainerSpot(this, mapId);
                openDialog(newMapId);
                if (newStage == 1) {
                    placePlayer(80, 177, 6, 0, 0);
                } else if (newStage == 2) {
                    placePlayer(144, 141, 12, 0, 0);
                }
                // Entering map 23 starts the transition tied to the current game stage; any other
                // stage starts none.
                if (game.stage == 0) {
                    game.startTransition(1);
                } else if(game.stage == 1) {
                    game.startTransition(3);
                } else if (game.stage == 11) {
                    game.startTransition(13);
                } else if(game.stage == 16) {
                    game.startTransition(18);
                } else if(game.stage == 19) {
                    game.startTransition(21);
                }
                // The character images load only from stage 11 and stage 16 on. These are the same
                // thresholds gfxDrawBase tests before drawing them, so they are drawn only in the
                // stages that load them.
                if (game.stage >= 11) {
                    try {
                        this.npcImage = Image.createImage("/npc/byh.png");
                    } catch (IOException ioexception) {
                        ioexception.printStackTrace();
                    }
                }
                if (game.stage >= 16) {
                    try {
                        this.npcImageTwo = Image.createImage("/npc/zdq.png");
                    } catch (IOException ioexception) {
                        ioexception.printStackTrace();
                    }
                }
                break;
            case 24:
                sceneActor = new ContainerSpot(this, mapId);
                if (newStage == 1) {
                    placePlayer(15, 141, 17, 0, 0);
                } else if (newStage == 2) {
                    placePlayer(104, 58, 12, 0, 0);
                }
                break;
            case 25:
                sceneActor = new ContainerSpot(this, mapId);
                openDialog(newMapId);
                if (newStage == 1) {
                    placePlayer(80, 177, 6, 0, 0);
                }
                // Map 25 always loads its character image, which gfxDrawBase draws on every frame
                // there.
                try {
                    this.npcImage = Image.createImage("/npc/lzl.png");
                } catch (IOException ioexception) {
                    ioexception.printStackTrace();
                }
                break;
        }
        // Zone 1 maps scroll horizontally, so up and down are blocked and left and right open. The
        // render loop keeps posX between -2 and -176 on these maps.
        if (newMapId == 1 || newMapId == 5 || newMapId == 9 || newMapId == 11 || newMapId == 15 || newMapId == 17) {
            zone = 1;
            blockedUp = true;
            blockedDown = true;
            blockedLeft = false;
            blockedRight = false;
        }
        // Maps 3, 7 and 13 scroll vertically, so only up and down stay open; render keeps posY
        // between 0 and -219.
        if (newMapId == 3 || newMapId == 7 || newMapId == 13) {
            zone = 2;
            blockedLeft = true;
            blockedRight = true;
            blockedUp = false;
            blockedDown = false;
        }
        // Every map from 19 up is fixed: all four directions are blocked, and render scrolls none
        // of them.
        if (newMapId >= 19) {
            zone = 3;
            blockedLeft = true;
            blockedRight = true;
            blockedUp = true;
            blockedDown = true;
        }
        game.hero.mapChanged = true;
        //Cargar imagenes del mapa
        try {
            // The transition checks sit inside the try, ahead of every image load, so they still
            // run when a later image fails to load.
            if (newMapId == 21) {
                if (game.stage == 6 && game.reloading) {
                    game.startTransition(8);
                }
                if (game.stage == 5) {
                    game.startTransition(7);
                }
            }
            // The stage 8 case needs missionActive, which is set on entering map 5 at that stage,
            // so this transition waits until map 5 has been visited.
            if (newMapId == 25) {
                if (game.stage == 4) {
                    game.startTransition(6);
                } else if (game.stage == 7) {
                    game.startTransition(9);
                } else if (game.stage == 8 && game.missionActive) {
                    game.startTransition(10);
                } else if (game.stage == 10) {
                    game.startTransition(12);
                } else if (game.stage == 12) {
                    game.startTransition(14);
                } else if (game.stage == 15) {
                    game.startTransition(17);
                }
            }
            // Overlay images for the scrolling maps; these conditions match the ones gfxDrawBase
            // uses to draw npcImage at a map-relative spot.
            if (newMapId == 15 && variant == 1) {
                this.npcImage = Image.createImage("/map/dk1.png");
            }
            if (newMapId == 13 && variant == 1) {
                this.npcImage = Image.createImage("/map/dk2.png");
            }
            if (newMapId == 15 && variant == 2 && facingRight) {
                this.npcImage = Image.createImage("/map/dk1.png");
            }
            // Entering map 15 westbound in variant 2 at game stage 9 with skipIntro starts
            // transition 11.
            if (newMapId == 15 && variant == 2 && !facingRight && game.stage == 9 && game.skipIntro) {
                game.startTransition(11);
            }
            if (newMapId == 11 && variant == 2) {
                this.npcImage = Image.createImage("/map/dk2.png");
            }
            if (newMapId == 17 && variant == 3) {
                this.npcImage = Image.createImage("/map/dk1.png");
            }
            // Maps above 20 get a LevelLayout and a single image. Lower maps load two consecutive
            // images, so map 5 loads map5.png and map6.png, and the second is drawn over the
            // actors.
            if (newMapId > 20) {
                walls = new LevelLayout(this);
                mapImages = new Image[1];
                mapImages[0] = Image.createImage("/map/map" + newMapId + ".png");
            } else {
                mapImages = new Image[2];
                mapImages[0] = Image.createImage("/map/map" + newMapId + ".png");
                mapImages[1] = Image.createImage("/map/map" + (newMapId + 1) + ".png");
                // Map 15 picks its layers by variant and facingRight; with variant 3 it loads
                // neither and leaves both null.
                if (newMapId != 15) {
                    if (newMapId == 11) {
                        if (variant == 1 || variant == 3) {
                            this.bgLayer = Image.createImage("/map/mapc11a.png");
                            this.fgLayer = Image.createImage("/map/mapc12.png");
                        } else {
                            this.bgLayer = Image.createImage("/map/mapc11b.png");
                            this.fgLayer = Image.createImage("/map/mapc12.png");
                        }
                    } else if (newMapId == 13) {
                        if (variant == 1) {
                            this.bgLayer = Image.createImage("/map/mapc13.png");
                            this.fgLayer = Image.createImage("/map/mapc13b.png");
                        } else {
                            this.bgLayer = Image.createImage("/map/mapc13.png");
                            this.fgLayer = Image.createImage("/map/mapc13a.png");
                        }
                    } else if (newMapId == 17) {
                        this.bgLayer = Image.createImage("/map/mapc17.png");
                        this.fgLayer = Image.createImage("/map/mapc18.png");
                    } else if (newMapId == 19) {
                        if (variant == 1) {
                            this.bgLayer = Image.createImage("/map/mapc19b.png");
                        } else {
                            this.bgLayer = Image.createImage("/map/mapc19a.png");
                        }
                    } else {
                        // The default pairs consecutive files, so map 1 gets mapc1 and mapc2; this
                        // branch covers maps 1, 3, 5, 7 and 9.
                        this.bgLayer = Image.createImage("/map/mapc" + newMapId + ".png");
                        this.fgLayer = Image.createImage("/map/mapc" + (newMapId + 1) + ".png");
                    }
                } else if (variant == 1) {
                    this.bgLayer = Image.createImage("/map/mapc15b.png");
                    this.fgLayer = Image.createImage("/map/mapc16a.png");
                } else if (variant == 2) {
                    if (facingRight) {
                        this.bgLayer = Image.createImage("/map/mapc15a.png");
                        this.fgLayer = Image.createImage("/map/mapc16b.png");
                    } else {
                        this.bgLayer = Image.createImage("/map/mapc15b.png");
                        this.fgLayer = Image.createImage("/map/mapc16a.png");
                    }
                }
            }
        } catch (IOException ioexception) {
            // A failed load skips the rest of the try, leaving later images unassigned, while the
            // map id, placement and zone flags already describe the new map.
            ioexception.printStackTrace();
        }
    }

    /**
     * Drops the references held for the current map and asks for garbage collection, making room
     * for the next loadMap's images. mapImages must already exist, so loadMap has to run before
     * the first unload. posX, posY, variant, facingRight and the banner state are kept;
     * placePlayer or the exit code sets them for the next map.
     */
    public final void unloadMap() {
        for (int idx = 0; idx < mapImages.length; ++idx) {
            mapImages[idx] = null;
        }
        npcImage = null;
        npcImageTwo = null;
        if (npcs != null) {
            NpcLayer layer = npcs;
            for (int idx = 0; idx < layer.images.length; ++idx) {
                layer.images[idx] = null;
            }
            for (int idx = 0; idx < layer.sprites.length; ++idx) {
                layer.sprites[idx] = null;
            }
            for (int idx = 0; idx < layer.npcs.length; ++idx) {
                // Each walker's owner link is cleared along with its slot.
                RandomMover walker = layer.npcs[idx];
                walker.owner = null;
                layer.npcs[idx] = null;
            }
            npcs = null;
        }
        // Emptying dialog here makes handleKey treat the select key as a container opening on maps
        // whose loadMap branch opens no dialog.
        if (dialog != null) {
            DialogView window = dialog;
            window.text = null;
            window.m = null;
            window.releaseImages();
            dialog = null;
        }
        if (sceneActor != null) {
            ContainerSpot chest = sceneActor;
            chest.boxImage = null;
            chest.message = null;
            chest.highlight = null;
            chest.map = null;
            sceneActor = null;
        }
        if (walls != null) {
            walls = null;
        }
        bgLayer = null;
        fgLayer = null;
        System.gc();
    }

    /**
     * Runs one frame in a fixed order: NPC contact, then scrolling, then exit checks, then
     * drawing, so a map loaded by an exit is drawn in the same frame. When the BattleCanvas check
     * at the top is true, the frame does nothing at all.
     */
    public final void render(Graphics graphics) {
        if (BattleCanvas.isTamperedKey11Again()) {
            return;
        }

        if (mapId == 1 || mapId == 3) {
            // Set by any of up to three contact tests below; a single hit is enough to halt the
            // hero.
            int contactPos = 0;
            // Each hero state tests contact with sprite 0 on map 3's other NPCs too. Sprite 4 is
            // tested only at stage 17 with no game-level pending event. A contact sets a fixed
            // hero frame and hero.halted, which suppresses this frame's scroll step below.
            switch (game.hero.state) {
                // State 1 pairs with hitFromBelow, where the hero is 0 to 15 px below the NPC, and
                // contact sets frame 6, the frame the upward triggers in handleKey require. States
                // 2, 3 and 4 follow the same pattern with frames 1, 12 and 17.
                case 1:
                    if (hitFromBelow(game.hero.sprite, npcs.sprites[0])) {
                        contactPos = 1;
                    }
                    if (mapId == 3) {
                        if (hitFromBelow(game.hero.sprite, npcs.sprites[1])) {
                            contactPos = 1;
                        }
                        if (game.stage == 17 && !game.actionDone) {
                            if (hitFromBelow(game.hero.sprite, npcs.sprites[4])) {
                                contactPos = 1;
                            }
                        }
                    }
                    if (contactPos != 0) {
                        game.hero.sprite.setFrame(6);
                        game.hero.halted = true;
                    }
                    break;
                case 2:
                    if (hitFromAbove(game.hero.sprite, npcs.sprites[0])) {
                        contactPos = 1;
                    }
                    if (mapId == 3) {
                        if (hitFromAbove(game.hero.sprite, npcs.sprites[1])) {
                            contactPos = 1;
                        }
                        if (game.stage == 17 && !game.actionDone) {
                            if (hitFromAbove(game.hero.sprite, npcs.sprites[4])) {
                                contactPos = 1;
                            }
                        }
                    }
                    if (contactPos != 0) {
                        game.hero.sprite.setFrame(1);
                        game.hero.halted = true;
                    }
                    break;
                case 3:
                    if (hitFromRight(game.hero.sprite, npcs.sprites[0])) {
                        contactPos = 1;
                    }
                    if (mapId == 3) {
                        if (hitFromRight(game.hero.sprite, npcs.sprites[1])) {
                            contactPos = 1;
                        }
                        if (game.stage == 17 && !game.actionDone) {
                            if (hitFromRight(game.hero.sprite, npcs.sprites[4])) {
                                contactPos = 1;
                            }
                        }
                    }
                    if (contactPos != 0) {
                        game.hero.sprite.setFrame(12);
                        game.hero.halted = true;
                    }
                    break;
                case 4:
                    if (hitFromLeft(game.hero.sprite, npcs.sprites[0])) {
                        contactPos = 1;
                    }
                    if (mapId == 3) {
                        if (hitFromLeft(game.hero.sprite, npcs.sprites[1])) {
                            contactPos = 1;
                        }
                        if (game.stage == 17 && !game.actionDone) {
                            if (hitFromLeft(game.hero.sprite, npcs.sprites[4])) {
                                contactPos = 1;
                            }
                        }
                    }
                    if (contactPos != 0) {
                        game.hero.sprite.setFrame(17);
                        game.hero.halted = true;
                    }
                    break;
            }
        }
        // Scrolling moves the map and every NPC sprite by the same 3 px, so the NPCs keep their
        // place on the map.
        if (inputDir != 3) {
            switch (mapId) {
                case 1:
                case 5:
                case 9:
                case 11:
                case 15:
                case 17: {
                    // Example: from posX -176, 58 left steps of 3 reach exactly -2, after which
                    // the else branch blocks left.
                    if (inputDir == 1 && !game.hero.halted) {
                        if (posX != -2) {
                            posX += 3;
                            if (npcs != null) {
                                if (npcs.sprites != null) {
                                    for (int idx = 0; idx < npcs.sprites.length; ++idx) {
                                        npcs.sprites[idx].translate(3, 0);
                                    }
                                }
                            }
                        } else {
                            // At the limit the offset stays put and blockedLeft is set instead.
                            // loadMap resets all four flags for the zone on every load.
                            blockedLeft = true;
                        }
                    }
                    if (inputDir == 2 && !game.hero.halted) {
                        if (posX != -176) {
                            posX -= 3;
                            if (npcs != null) {
                                if (npcs.sprites != null) {
                                    for (int idx = 0; idx < npcs.sprites.length; ++idx) {
                                        npcs.sprites[idx].translate(-3, 0);
                                    }
                                }
                            }
                        } else {
                            blockedRight = true;
                        }
                    }
                    break;
                }
                // Vertical maps scroll on inputDir 4 and 5; a halted hero skips scrolling for this
                // frame.
                case 3:
                case 7:
                case 13:
                    if (inputDir == 4 && !game.hero.halted) {
                        if (posY != 0) {
                            posY += 3;
                            if (npcs != null) {
                                if (npcs.sprites != null) {
                                    for (int idx = 0; idx < npcs.sprites.length; ++idx) {
                                        npcs.sprites[idx].translate(0, 3);
                                    }
                                }
                            }
                        } else {
                            blockedUp = true;
                        }
                    }
                    if (inputDir == 5 && !game.hero.halted) {
                        if (posY != -219) {
                            posY -= 3;
                            if (npcs != null) {
                                if (npcs.sprites != null) {
                                    for (int idx = 0; idx < npcs.sprites.length; ++idx) {
                                        npcs.sprites[idx].translate(0, -3);
                                    }
                                }
                            }
                        } else {
                            blockedDown = true;
                        }
                    }
                    break;
            }
        }
        // Exit and trigger regions. Each branch that swaps maps breaks at once, so no later region
        // is tested against the new map. Most exits also wait for game.screenFade to clear.
        switch (mapId) {
            case 1: {
                // This is the scripted step-back after dialogue 27. The hero moves 3 px a frame,
                // and stepBackFrames passes 5 on the sixth frame, so the walk covers 6 × 3 = 18 px.
                // It then restores a standing frame and clears menuShown so the prompt can show
                // again.
                if (moving) {
                    game.hero.sprite.nextFrame();
                    if (movingForward) {
                        game.hero.sprite.translate(0, 3);
                    } else {
                        game.hero.sprite.translate(-3, 0);
                    }
                    ++stepBackFrames;
                    if (stepBackFrames > 5) {
                        if (movingForward) {
                            game.hero.sprite.setFrame(1);
                        } else {
                            game.hero.sprite.setFrame(12);
                        }
                        stepBackFrames = 0;
                        moving = false;
                        menuShown = false;
                    }
                }
                // East exit to map 5 outside stage 0. Map 5's west exit returns the hero to x 153,
                // one short of this region's 154, so arriving does not trigger it again. In stage
                // 0, the first entry shows dialogue 27; once game.actionQueued clears, the
                // step-back walks 18 px left and out of the region.
                if (game.hero.sprite.getX() >= 154 && game.hero.sprite.getY() >= 129 && game.hero.sprite.getY() <= 159) {
                    if (game.stage != 0) {
                        unloadMap();
                        loadMap(5, 1);
                        startBanner(1);
                        game.midlet.playMusic("sl", true);
                        GameMidlet.applyVolume();
                    } else if (!menuShown) {
                        dialog.showDialogue(27);
                        hasPendingEvent = true;
                        game.actionQueued = true;
                        menuShown = true;
                        game.hero.sprite.setFrame(game.hero.downFrame);
                    } else if (!game.actionQueued) {
                        movingForward = false;
                        moving = true;
                    }
                    break;
                }
                // Door to map 23, open only while posX is within -98 to -83 and the hero is in
                // state 1.
                if (game.hero.sprite.getX() >= 78 && game.hero.sprite.getX() <= 81 && game.hero.sprite.getY() <= 65) {
                    if (posX <= -83 && posX >= -98 && game.hero.state == 1) {
                        unloadMap();
                        loadMap(23, 1);
                        break;
                    }
                }
                // Door to map 25 at the left scroll limit, where posX is exactly -2.
                if (game.hero.sprite.getX() >= 12 && game.hero.sprite.getX() <= 27 && game.hero.sprite.getY() <= 140 && game.hero.sprite.getY() >= 120) {
                    if (posX == -2 && game.hero.state == 1) {
                        unloadMap();
                        loadMap(25, 1);
                        break;
                    }
                }
                // North edge to map 3. In stage 0 it instead shows dialogue 27 with the hero
                // facing up, and later steps the hero 18 px down.
                if (game.hero.sprite.getY() <= -8) {
                    if (game.stage != 0) {
                        unloadMap();
                        loadMap(3, 1);
                        break;
                    }
                    if (!menuShown) {
                        dialog.showDialogue(27);
                        hasPendingEvent = true;
                        game.actionQueued = true;
                        menuShown = true;
                        game.hero.sprite.setFrame(game.hero.upFrame);
                    } else if (!game.actionQueued) {
                        movingForward = true;
                        moving = true;
                    }
                    break;
                }
                break;
            }
            case 3: {
                // The entry from map 1 is y 180, so the exit starts one step below it.
                if (game.hero.sprite.getY() >= 183) {
                    unloadMap();
                    loadMap(1, 2);
                    break;
                }
                // Door to map 22. The return spot from map 22 (x 135, y 102, posY -201) lies
                // inside this region, so only the state 1 test keeps it from firing at once.
                if (game.hero.sprite.getX() >= 126 && game.hero.sprite.getX() <= 141 && game.hero.sprite.getY() <= 102) {
                    if (posY >= -203 && posY <= -183 && game.hero.state == 1) {
                        unloadMap();
                        loadMap(22, 1);
                        startBanner(8);
                        break;
                    }
                }
                // Door to map 21; the return spot at y 45 sits below this region's y 35 limit.
                if (game.hero.sprite.getX() >= 99 && game.hero.sprite.getX() <= 114 && game.hero.sprite.getY() <= 35) {
                    if (game.hero.state == 1) {
                        unloadMap();
                        loadMap(21, 1);
                        startBanner(7);
                        break;
                    }
                }
                break;
            }
            case 5: {
                // West edge to map 1 stage 1, which also starts map 1's music. Exits here wait for
                // screenFade to clear, but still break while it is set.
                if (game.hero.sprite.getX() <= 10) {
                    if (!game.screenFade) {
                        unloadMap();
                        loadMap(1, 1);
                        startBanner(0);
                        game.midlet.playMusic("cz", true);
                        GameMidlet.applyVolume();
                    }
                    break;
                }
                if (game.hero.sprite.getY() <= -9) {
                    if (!game.screenFade) {
                        unloadMap();
                        loadMap(7, 1);
                        startBanner(2);
                    }
                    break;
                }
                // Door to map 15 at the right scroll limit. variant is set before loadMap because
                // loadMap reads it to pick the map-15 images; hero state is set after loadMap.
                if (game.hero.sprite.getX() >= 129 && game.hero.sprite.getX() <= 150 && game.hero.sprite.getY() <= 83 && game.hero.sprite.getY() >= 70) {
                    if (posX == -176 && !game.screenFade) {
                        unloadMap();
                        variant = 1;
                        loadMap(15, 2);
                        startBanner(4);
                        game.hero.state = 2;
                        game.midlet.playMusic("dx", true);
                        GameMidlet.applyVolume();
                    }
                    break;
                }
                break;
            }
            case 7: {
                // Scripted stop at game stage 13 once posY has scrolled to -55 or above. There is
                // no break, so the exit checks still run this frame.
                if (posY >= -55 && game.stage == 13 && !game.screenFade) {
                    game.hero.halted = true;
                    game.hero.state = 0;
                    game.startTransition(15);
                }
                // South exit to map 5 stage 2, which places the hero at y 3, clear of map 5's
                // north edge at y -9.
                if (game.hero.sprite.getY() >= 179) {
                    if (!game.screenFade) {
                        unloadMap();
                        loadMap(5, 2);
                        startBanner(1);
                    }
                    break;
                }
                if (game.hero.sprite.getX() >= 158 && !game.screenFade) {
                    unloadMap();
                    loadMap(9, 1);
                    startBanner(3);
                    break;
                }
                break;
            }
            case 9: {
                // Scripted stop once posX reaches -95 at game stage 17, again without a break.
                if (posX <= -95 && game.stage == 17 && !game.screenFade) {
                    game.hero.halted = true;
                    game.hero.state = 0;
                    game.startTransition(19);
                }
                // West edge back to map 7 stage 2, at x 147, short of map 7's east edge at 158.
                if (game.hero.sprite.getX() <= 1 && !game.screenFade) {
                    unloadMap();
                    loadMap(7, 2);
                    startBanner(2);
                    break;
                }
                break;
            }
            case 11: {
                // Map 11 routes by variant: variants 1 and 3 lead east to map 15 or 17 and south
                // to map 13, while variant 2 adds the door to map 17.
                if (variant == 1) {
                    if (game.hero.sprite.getX() >= 159) {
                        if (!game.screenFade) {
                            unloadMap();
                            loadMap(15, 1);
                        }
                        break;
                    }
                    if (game.hero.sprite.getY() >= 183 && !game.screenFade) {
                            unloadMap();
                            loadMap(13, 1);
                        break;
                    }
                    break;
                }
                if (variant == 2) {
                    if (game.hero.sprite.getX() >= 159) {
                        if (!game.screenFade) {
                            // Heading east in variant 2 clears facingRight before map 15 loads, so
                            // map 15 picks its westbound images and its west exit returns here
                            // rather than to map 13.
                            facingRight = false;
                            unloadMap();
                            loadMap(15, 1);
                        }
                        break;
                    }
                    if (game.hero.sprite.getY() >= 183) {
                        if (!game.screenFade) {
                            unloadMap();
                            loadMap(13, 1);
                        }
                        break;
                    }
                    // Door to map 17 as variant 3, requiring frame 6. Map 17's door back lands at
                    // x 117, y 57, inside this region, so the frame test is what separates the
                    // two.
                    if (game.hero.sprite.getX() >= 111 && game.hero.sprite.getX() <= 126 && game.hero.sprite.getY() <= 60 && game.hero.sprite.getY() >= 42) {
                        if (game.hero.sprite.getFrame() == 6 && !game.screenFade) {
                            unloadMap();
                            variant = 3;
                            loadMap(17, 3);
                            startBanner(6);
                            game.hero.state = 2;
                        }
                        break;
                    }
                    break;
                }
                if (variant == 3) {
                    if (game.hero.sprite.getX() >= 159) {
                        if (!game.screenFade) {
                            unloadMap();
                            loadMap(17, 1);
                        }
                        break;
                    }
                    if (game.hero.sprite.getY() >= 183 && !game.screenFade) {
                            unloadMap();
                            // facingRight is set before loadMap, so that map 13 in variant 3 can
                            // route its north exit back here.
                            facingRight = true;
                            loadMap(13, 1);
                        break;
                    }
                    break;
                }
                break;
            }
            case 13: {
                // In variant 1 the door to map 15 needs y exactly 99 with posY from -150 to -138.
                // The stage 3 entry at y 102, posY -147 sits just below it, so arriving does not
                // retrigger it.
                if (variant == 1) {
                    if (game.hero.sprite.getX() >= 159) {
                        if (!game.screenFade) {
                            unloadMap();
                            loadMap(19, 1);
                        }
                        break;
                    }
                    if (game.hero.sprite.getY() <= -9) {
                        if (!game.screenFade) {
                            unloadMap();
                            loadMap(11, 1);
                        }
                        break;
                    }
                    if (game.hero.sprite.getX() >= 123 && game.hero.sprite.getX() <= 138 && game.hero.sprite.getY() == 99) {
                        if (posY >= -150 && posY <= -138) {
                            if (game.hero.sprite.getFrame() == 6 && !game.screenFade) {
                                unloadMap();
                                variant = 2;
                                facingRight = true;
                                loadMap(15, 2);
                                startBanner(5);
                                game.hero.state = 2;
                            }
                            break;
                        }
                    }
                    break;
                }
                if (variant == 2) {
                    if (game.hero.sprite.getX() >= 159) {
                        if (!game.screenFade) {
                            unloadMap();
                            facingRight = true;
                            loadMap(15, 1);
                        }
                        break;
                    } else {
                        if (game.hero.sprite.getY() <= -9) {
                            if (!game.screenFade) {
                                unloadMap();
                                loadMap(11, 1);
                            }
                            break;
                        }
                    }
                    break;
                }
                // Variant 3's north exit returns to map 11 or map 17, depending on facingRight,
                // the side the hero came from.
                if (variant == 3) {
                    if (game.hero.sprite.getY() <= -9) {
                        if (!game.screenFade) {
                            unloadMap();
                            if (facingRight) {
                                loadMap(11, 1);
                            } else {
                                loadMap(17, 2);
                            }
                        }
                        break;
                    } else {
                        if (game.hero.sprite.getX() >= 159) {
                            if (!game.screenFade) {
                                unloadMap();
                                loadMap(19, 1);
                            }
                            break;
                        }
                    }
                    break;
                }
                break;
            }
            case 15: {
                if (variant == 1) {
                    // Door to map 5 stage 3 near the right limit (posX -167 or less) with frame 6.
                    // The stage 2 entry at x 78, y 21, posX -176 already lies in this region, so
                    // the frame test holds it back.
                    if (game.hero.sprite.getX() >= 78 && game.hero.sprite.getX() <= 84 && game.hero.sprite.getY() <= 23) {
                        if (posX <= -167 && game.hero.sprite.getFrame() == 6) {
                            if (!game.screenFade) {
                                unloadMap();
                                loadMap(5, 3);
                                startBanner(1);
                                game.hero.state = 3;
                                game.midlet.playMusic("sl", true);
                                GameMidlet.applyVolume();
                            }
                            break;
                        }
                    }
                    if (game.hero.sprite.getX() <= 3 && !game.screenFade) {
                        unloadMap();
                        loadMap(11, 2);
                    }
                    break;
                }
                if (variant == 2) {
                    // The west edge depends on direction: westbound returns to map 11 stage 2,
                    // eastbound to map 13 stage 2.
                    if (game.hero.sprite.getX() <= 3) {
                        if (!game.screenFade) {
                            unloadMap();
                            if (!facingRight) {
                                loadMap(11, 2);
                            } else {
                                loadMap(13, 2);
                            }
                        }
                        break;
                    }
                    if (game.hero.sprite.getX() >= 78 && game.hero.sprite.getX() <= 84 && game.hero.sprite.getY() <= 23) {
                        // Eastbound door into map 13 stage 3, switching variant to 1 first.
                        if (posX <= -167 && facingRight && game.hero.sprite.getFrame() == 6 && !game.screenFade) {
                            unloadMap();
                            variant = 1;
                            loadMap(13, 3);
                            startBanner(4);
                            game.hero.state = 2;
                        }
                    }
                    break;
                }
                break;
            }
            case 17: {
                // Door to map 11 (variant 2, stage 3) while posX is -38 to -32. The stage 3 entry
                // at x 81, y 135, posX -32 lies inside this region, so frame 6 is what holds it
                // back.
                if (game.hero.sprite.getX() >= 78 && game.hero.sprite.getX() <= 81 && game.hero.sprite.getY() <= 136) {
                    if (posX <= -32 && posX >= -38 && game.hero.sprite.getFrame() == 6) {
                        if (!game.screenFade) {
                            unloadMap();
                            variant = 2;
                            loadMap(11, 3);
                            startBanner(5);
                            game.hero.state = 2;
                        }
                        break;
                    }
                }
                // The south edge into map 13 clears facingRight, so map 13 in variant 3 later
                // routes north back to map 17 stage 2.
                if (game.hero.sprite.getY() > 183) {
                    if (!game.screenFade) {
                        unloadMap();
                        facingRight = false;
                        loadMap(13, 1);
                    }
                    break;
                }
                if (game.hero.sprite.getX() < 2) {
                    if (!game.screenFade) {
                        unloadMap();
                        loadMap(11, 2);
                    }
                    break;
                }
                break;
            }
            case 19: {
                // Only variants 1 and 3 have a west exit; in variant 2, map 19 has no exit at all.
                if (variant == 1) {
                    if (game.hero.sprite.getX() <= 3) {
                        if (!game.screenFade) {
                            unloadMap();
                            loadMap(13, 2);
                        }
                        break;
                    }
                } else {
                    if (variant == 3) {
                        if (game.hero.sprite.getX() <= 3) {
                            if (!game.screenFade) {
                                unloadMap();
                                loadMap(13, 2);
                            }
                        }
                        break;
                    }
                }
                break;
            }
            case 21: {
                // Maps 21, 22 and 25 are left through the bottom edge at y 180, back to their
                // outdoor entry spots.
                if (game.hero.sprite.getY() >= 180) {
                    unloadMap();
                    loadMap(3, 3);
                }
                break;
            }
            case 22: {
                if (game.hero.sprite.getY() >= 180) {
                    unloadMap();
                    loadMap(3, 2);
                }
                break;
            }
            case 23: {
                if (game.hero.sprite.getY() >= 180) {
                    unloadMap();
                    loadMap(1, 3);
                    break;
                }
                // East side to map 24; map 24's west exit returns the hero to x 144, short of 150.
                if (game.hero.sprite.getX() >= 150) {
                    unloadMap();
                    loadMap(24, 1);
                }
                break;
            }
            case 24: {
                if (game.hero.sprite.getX() <= 12) {
                    unloadMap();
                    loadMap(23, 2);
                }
                break;
            }
            case 25: {
                if (game.hero.sprite.getY() >= 180) {
                    unloadMap();
                    loadMap(1, 4);
                }
                break;
            }
        }
        // Drawing runs after the exit checks, so it uses whichever map is loaded now.
        gfxDrawBase(graphics);
    }

    /**
     * Draws the layers back to front: the base image, the map-piece overlays, the depth-ordered
     * characters of maps 23 and 25, the container spot, the NPC layer and hero, the top image for
     * maps up to 19, then the decor. game.hero.update runs exactly once per frame in every branch.
     */
    private void gfxDrawBase(Graphics graphics) {
        graphics.drawImage(this.mapImages[0], posX, posY, Graphics.LEFT | Graphics.TOP);
        if (mapId == 15 && variant == 1) {
            graphics.drawImage(npcImage, posX + 240, posY - 5, Graphics.LEFT | Graphics.TOP);
        }
        if (mapId == 15 && variant == 2 && facingRight) {
            graphics.drawImage(npcImage, posX + 240, posY - 5, Graphics.LEFT | Graphics.TOP);
        }
        if (mapId == 13 && variant == 1) {
            graphics.drawImage(npcImage, posX + 117, posY + 222, Graphics.LEFT | Graphics.TOP);
        }
        if (mapId == 11 && variant == 2) {
            graphics.drawImage(npcImage, posX + 280, posY + 32, Graphics.LEFT | Graphics.TOP);
        }
        if (mapId == 17 && variant == 3) {
            graphics.drawImage(npcImage, posX + 100, posY + 107, Graphics.LEFT | Graphics.TOP);
        }
        // On map 23 the hero is drawn in front of the character images when its y is 111 or more,
        // and behind them otherwise. Each image is clipped to a 16 by 32 box, and the clip returns
        // to the full 240 by 320 screen afterwards. Below stage 11, only the hero is drawn.
        if (mapId == 23) {
            if (game.stage >= 11) {
                if (game.hero.sprite.getY() >= 111) {
                    graphics.setClip(80, 104, 16, 32);
                    graphics.drawImage(npcImage, 80, 104, Graphics.LEFT | Graphics.TOP);
                    if (game.stage >= 16) {
                        graphics.setClip(58, 104, 16, 32);
                        graphics.drawImage(npcImageTwo, 58 - cameraOffset, 104, Graphics.LEFT | Graphics.TOP);
                    }
                    game.hero.draw(graphics);
                } else {
                    game.hero.draw(graphics);
                    graphics.setClip(80, 104, 16, 32);
                    graphics.drawImage(npcImage, 80, 104, Graphics.LEFT | Graphics.TOP);
                    if (game.stage >= 16) {
                        graphics.setClip(58, 104, 16, 32);
                        graphics.drawImage(npcImageTwo, 58 - cameraOffset, 104, Graphics.LEFT | Graphics.TOP);
                    }
                }
                graphics.setClip(0, 0, 240, 320);
            } else {
                game.hero.draw(graphics);
            }
        }
        // Map 25 uses the same front-or-behind rule with a y threshold of 96, and no clip.
        if (mapId == 25) {
            if (game.hero.sprite.getY() >= 96) {
                graphics.drawImage(npcImage, 80, 89, Graphics.LEFT | Graphics.TOP);
                game.hero.draw(graphics);
            } else {
                game.hero.draw(graphics);
                graphics.drawImage(npcImage, 80, 89, Graphics.LEFT | Graphics.TOP);
            }
        }
        // Only these maps draw the container spot; maps 21 to 25 create one, but it is not drawn
        // here.
        if (mapId == 5 || mapId == 7 || mapId == 9 || mapId == 15 || mapId == 11 || mapId == 13 || mapId == 17 || mapId == 19) {
            if (sceneActor != null) {
                sceneActor.draw(graphics);
            }
        }
        if (npcs != null) {
            NpcLayer npcLayer = npcs;
            int baseX = posX;
            int baseY = posY;
            int px = baseX;
            Graphics canvas = graphics;
            NpcLayer layer = npcLayer;
            // Type 1 is map 1's layer and type 2 is map 3's. Each draws its fixed images relative
            // to the map offset, then lets every walker update its sprite before the depth sort.
            switch (npcLayer.type) {
                case 1:
                    canvas.drawImage(layer.images[0], px + 328, baseY + 27, Graphics.LEFT | Graphics.TOP);
                    canvas.drawImage(layer.images[1], px + 273, baseY + 60, Graphics.LEFT | Graphics.TOP);
                    canvas.drawImage(layer.images[2], px + 217, baseY + 100, Graphics.LEFT | Graphics.TOP);
                    for (int idx = 0; idx < layer.npcs.length; idx++) {
                        layer.npcs[idx].update(layer.sprites[idx]);
                    }
                    break;
                case 2:
                    canvas.drawImage(layer.images[2], px + 28, baseY + 164, Graphics.LEFT | Graphics.TOP);
                    canvas.drawImage(layer.images[3], px + 32, baseY + 68, Graphics.LEFT | Graphics.TOP);
                    for (int idx = 0; idx < layer.npcs.length; idx++) {
                        layer.npcs[idx].update(layer.sprites[idx]);
                    }
                    break;
            }
            if (npcs.sprites != null) {
                game.hero.update();
                // Draw the hero and the NPCs ordered by their Y position
                int[] order = new int[npcs.sprites.length + 1];
                int count = 0;
                order[0] = game.hero.sprite.getY();
                for (int k = 1; k <= npcs.sprites.length; ++k) {
                    order[k] = npcs.sprites[k - 1].getY();
                }
                // A swap sort: after the inner loop, order[p] is the p-th smallest y, and every
                // actor at that y is drawn right away, so lower actors overlap higher ones.
                // Example: hero at 120 and NPCs at 117, 67, 141 and 125 are drawn as NPC 1, NPC 0,
                // hero, NPC 3, NPC 2.
                for (int p = 0; p < order.length; ++p) {
                    for (int q = p + 1; q < order.length; ++q) {
                        if (order[q] < order[p]) {
                            int tmp = order[q];
                            order[q] = order[p];
                            order[p] = tmp;
                        }
                    }
                    for (int q = 0; q < npcs.sprites.length; ++q) {
                        if (npcs.sprites[q] != null) {
                            if (order[p] == npcs.sprites[q].getY()) {
                                npcs.sprites[q].draw(graphics);
                            }
                        }
                    }
                    if (order[p] == game.hero.sprite.getY()) {
                        game.hero.draw(graphics);
                    }
                }
            } else {
                game.hero.update();
                game.hero.draw(graphics);
            }
        } else {
            // Without an NPC layer the hero is drawn here, except on maps 23 and 25, which drew it
            // in their own depth order above.
            game.hero.update();

            if (mapId != 25 && mapId != 23) {
                game.hero.draw(graphics);
            }
        }
        // The second image covers the actors on maps up to 19.
        if (mapId <= 19) {
            graphics.drawImage(mapImages[1], posX, posY, Graphics.LEFT | Graphics.TOP);
        }
        gfxDrawDecor(graphics);
    }

    /**
     * Paints the dialog on the dialog maps while an event is pending, then advances the name
     * banner one step and draws it.
     */
    private void gfxDrawDecor(Graphics graphics) {
        if ((mapId == 1 || mapId == 22 || mapId == 21 || mapId == 3 || mapId == 23 || mapId == 25)
                && hasPendingEvent) {
            dialog.paint(graphics);
        }
        if (bannerShowing) {
            int index = bannerIndex;
            Graphics bannerGfx = graphics;
            MapScene map3 = this;
            // Banner timeline: the width grows from 0 to 80 in 8 frames of 10, holds until
            // bannerHold passes 10 (11 frames), shrinks in 8 frames, then resets and clears
            // game.locked. The != tests rely on steps of 10 from 0 hitting 80 and 0 exactly.
            if (!map3.bannerHiding) {
                if (map3.bannerWidth != 80) {
                    map3.bannerWidth += 10;
                } else {
                    ++map3.bannerHold;
                    if (map3.bannerHold > 10) {
                        map3.bannerHiding = true;
                    }
                }
            } else if (map3.bannerWidth != 0) {
                map3.bannerWidth -= 10;
            } else {
                map3.bannerHold = 0;
                map3.bannerHiding = false;
                map3.bannerWidth = 0;
                map3.bannerShowing = false;
                map3.game.locked = false;
            }
            // The clip opens symmetrically around x 88. At width 80 it spans x 8 to 168 (160 px
            // wide), and it is 37 px high, one strip row.
            bannerGfx.setClip(80 - map3.bannerWidth + 8, 91, map3.bannerWidth << 1, 37);
            bannerGfx.drawImage(map3.mapFrame, 8, 97, Graphics.LEFT | Graphics.TOP);
            // The strip image is shifted up by index times 37, so only row index falls inside the
            // clip. Index 2 draws at y 17 and shows image rows 74 to 110.
            bannerGfx.drawImage(map3.mapNameBanner, 58, 91 - index * 37, Graphics.LEFT | Graphics.TOP);
            bannerGfx.setClip(0, 0, 240, 320);
            // The two scroll ends ride on the edges of the opening; they are drawn after the clip
            // is reset, so the clip does not cut them.
            bannerGfx.drawImage(map3.scrollImage, 80 - map3.bannerWidth, 91, Graphics.LEFT | Graphics.TOP);
            bannerGfx.drawImage(map3.scrollImage, 88 + map3.bannerWidth, 91, Graphics.LEFT | Graphics.TOP);
        }
    }

    /**
     * Starts the banner and locks the game until gfxDrawDecor finishes the closing animation.
     * Calling it mid-animation only swaps the row and keeps the current width.
     */
    private void startBanner(int index) {
        this.bannerShowing = true;
        this.bannerIndex = index;
        this.game.locked = true;
    }

    /**
     * Handles keys in priority order. Overlays swallow every key, and maps without a dialog use
     * select only to open the container. A pending event sends every key to the dialog. Otherwise
     * select (53 is Canvas KEY_NUM5, -5 the other accepted code) checks this map's triggers;
     * several can match one press, each calling showDialogue in turn.
     */
    public final void handleKey(int key) {
        if (game.missionOverlay) {
            return;
        }
        if (game.confirmOpen) {
            return;
        }
        if (dialog == null) {
            if (sceneActor != null) {
                if (key == -5 || key == 53) {
                    sceneActor.open();
                }
            }
            return;
        }
        if (hasPendingEvent) {
            dialog.onKey(key);
            return;
        }
        if (key == -5 || key == 53) {
            if (!game.screenFade) {
                if (sceneActor != null) {
                    sceneActor.open();
                }
                MapScene map = this;
                // Map 1's triggers depend on the hero's spot, the scroll offset and the facing
                // frame. Frame 6 is the one the contact code sets in state 1, and frame 12 the one
                // it sets in state 3.
                if (map.mapId == 1) {
                    if (map.game.hero.sprite.getX() >= 144 && map.game.hero.sprite.getX() <= 159
                            && map.game.hero.sprite.getY() <= 40) {
                        if (map.game.hero.sprite.getFrame() == 6) {
                            map.dialog.showDialogue(1);
                            map.hasPendingEvent = true;
                            map.game.actionQueued = true;
                        }
                    }
                    if (map.posX == -176 && map.game.hero.sprite.getX() <= 114 && map.game.hero.sprite.getX() >= 111
                            && map.game.hero.sprite.getY() >= 57 && map.game.hero.sprite.getY() <= 60) {
                        if (map.game.hero.sprite.getFrame() == 12) {
                            map.dialog.showDialogue(3);
                            map.hasPendingEvent = true;
                            map.game.actionQueued = true;
                        }
                    }
                    // Talking to NPC 0 turns the hero toward it: an NPC higher on screen gives
                    // frame 6, lower gives 1, to the right 17, to the left 12. Its walker is then
                    // marked overridden.
                    if (hitFromBelow(map.game.hero.sprite, map.npcs.sprites[0])
                            || hitFromAbove(map.game.hero.sprite, map.npcs.sprites[0])
                            || hitFromRight(map.game.hero.sprite, map.npcs.sprites[0])
                            || hitFromLeft(map.game.hero.sprite, map.npcs.sprites[0])) {
                        if (map.npcs.sprites[0].getY() < map.game.hero.sprite.getY()) {
                            map.game.hero.sprite.setFrame(6);
                        } else if (map.npcs.sprites[0].getY() > map.game.hero.sprite.getY()) {
                            map.game.hero.sprite.setFrame(1);
                        } else if (map.npcs.sprites[0].getX() > map.game.hero.sprite.getX()) {
                            map.game.hero.sprite.setFrame(17);
                        } else if (map.npcs.sprites[0].getX() < map.game.hero.sprite.getX()) {
                            map.game.hero.sprite.setFrame(12);
                        }
                        if (map.game.stage == 0) {
                            map.dialog.showDialogue(26);
                        } else {
                            map.dialog.showDialogue(2);
                        }
                        map.hasPendingEvent = true;
                        map.game.actionQueued = true;
                        map.npcs.npcs[0].overridden = true;
                    }
                    if (map.posX >= -140 && map.posX <= -131 && map.game.hero.sprite.getX() >= 78
                            && map.game.hero.sprite.getX() <= 81 && map.game.hero.sprite.getY() <= 110) {
                        if (map.game.hero.sprite.getFrame() == 6) {
                            map.dialog.showDialogue(4);
                            map.hasPendingEvent = true;
                            map.game.actionQueued = true;
                        }
                    }
                    if (map.posX >= -161 && map.posX <= -143 && map.game.hero.sprite.getX() >= 78
                            && map.game.hero.sprite.getX() <= 81 && map.game.hero.sprite.getY() <= 110) {
                        if (map.game.hero.sprite.getFrame() == 6) {
                            map.dialog.showDialogue(5);
                            map.hasPendingEvent = true;
                            map.game.actionQueued = true;
                        }
                    }
                } else if (map.mapId == 3) {
                    // Map 3's fixed triggers use posY windows. NPCs 0 and 1 always answer, while
                    // NPC 4 answers only at stage 17 before actionDone, matching the contact test
                    // in render.
                    if (map.posY >= -85 && map.posY <= -60) {
                        if (map.game.hero.sprite.getX() >= 24 && map.game.hero.sprite.getX() <= 36) {
                            if (map.game.hero.sprite.getFrame() == 6) {
                                map.dialog.showDialogue(6);
                                map.hasPendingEvent = true;
                                map.game.actionQueued = true;
                            }
                        }
                    }
                    if (map.posY <= 0) {
                        if (map.game.hero.sprite.getX() <= 51 && map.game.hero.sprite.getY() >= 63
                                && map.game.hero.sprite.getY() <= 66) {
                            if (map.game.hero.sprite.getFrame() == 12) {
                                map.dialog.showDialogue(7);
                                map.hasPendingEvent = true;
                                map.game.actionQueued = true;
                            }
                        }
                    }
                    if (hitFromBelow(map.game.hero.sprite, map.npcs.sprites[0])
                            || hitFromAbove(map.game.hero.sprite, map.npcs.sprites[0])
                            || hitFromRight(map.game.hero.sprite, map.npcs.sprites[0])
                            || hitFromLeft(map.game.hero.sprite, map.npcs.sprites[0])) {
                        map.dialog.showDialogue(12);
                        map.hasPendingEvent = true;
                        map.game.actionQueued = true;
                        map.npcs.npcs[0].overridden = true;
                    }
                    if (hitFromBelow(map.game.hero.sprite, map.npcs.sprites[1])
                            || hitFromAbove(map.game.hero.sprite, map.npcs.sprites[1])
                            || hitFromRight(map.game.hero.sprite, map.npcs.sprites[1])
                            || hitFromLeft(map.game.hero.sprite, map.npcs.sprites[1])) {
                        map.dialog.showDialogue(13);
                        map.hasPendingEvent = true;
                        map.game.actionQueued = true;
                        map.npcs.npcs[1].overridden = true;
                    }
                    if (map.game.stage == 17 && !map.game.actionDone) {
                        if (hitFromBelow(map.game.hero.sprite, map.npcs.sprites[4])
                                || hitFromAbove(map.game.hero.sprite, map.npcs.sprites[4])
                                || hitFromRight(map.game.hero.sprite, map.npcs.sprites[4])
                                || hitFromLeft(map.game.hero.sprite, map.npcs.sprites[4])) {
                            map.dialog.showDialogue(99);
                            map.hasPendingEvent = true;
                            map.game.actionQueued = true;
                            map.npcs.npcs[4].overridden = true;
                        }
                    }
                } else if (map.mapId == 23) {
                    // Map 23 talks only from stage 12. The x windows 77 to 86 and 53 to 62 sit
                    // over the character images drawn at x 80 and 58; stage 17 offers both, and
                    // the other stages from 13 offer only the first.
                    if (map.game.stage >= 12) {
                        if (map.game.stage == 12) {
                            if (map.game.hero.sprite.getY() <= 117 && map.game.hero.sprite.getX() >= 77
                                    && map.game.hero.sprite.getX() <= 86) {
                                if (map.game.hero.sprite.getFrame() == 6) {
                                    map.dialog.showDialogue(14);
                                    map.hasPendingEvent = true;
                                    map.game.actionQueued = true;
                                }
                            }
                        } else {
                            if (map.game.stage == 17) {
                                if (map.game.hero.sprite.getY() <= 117 && map.game.hero.sprite.getX() >= 77
                                        && map.game.hero.sprite.getX() <= 86) {
                                    if (map.game.hero.sprite.getFrame() == 6) {
                                        map.dialog.showDialogue(15);
                                        map.hasPendingEvent = true;
                                        map.game.actionQueued = true;
                                    }
                                }
                                if (map.game.hero.sprite.getY() <= 117 && map.game.hero.sprite.getX() >= 53
                                        && map.game.hero.sprite.getX() <= 62) {
                                    if (map.game.hero.sprite.getFrame() == 6) {
                                        map.dialog.showDialogue(16);
                                        map.hasPendingEvent = true;
                                        map.game.actionQueued = true;
                                    }
                                }
                            } else if (map.game.hero.sprite.getY() <= 117 && map.game.hero.sprite.getX() >= 77
                                    && map.game.hero.sprite.getX() <= 86) {
                                if (map.game.hero.sprite.getFrame() == 6) {
                                    map.dialog.showDialogue(17);
                                    map.hasPendingEvent = true;
                                    map.game.actionQueued = true;
                                }
                            }
                        }
                    }
                } else if (map.mapId == 25) {
                    // The x test reduces to 77 to 86, as the 77 bound is the stricter one.
                    // Dialogue by game stage: below 5 gives 24, 5 to 7 give 18, 8 gives 19, 9
                    // gives 20, 11 gives 21, 13 gives 22, and 10, 12 and 14 up give 23.
                    if (map.game.hero.sprite.getY() <= 102 && map.game.hero.sprite.getX() >= 77
                            && map.game.hero.sprite.getX() >= 74 && map.game.hero.sprite.getX() <= 86 && map.game.hero.sprite.getFrame() == 6) {
                        if (map.game.stage >= 5) {
                            if (map.game.stage == 5 || map.game.stage == 6 || map.game.stage == 7) {
                                map.dialog.showDialogue(18);
                                map.hasPendingEvent = true;
                                map.game.actionQueued = true;
                            } else if (map.game.stage == 8) {
                                map.dialog.showDialogue(19);
                                map.hasPendingEvent = true;
                                map.game.actionQueued = true;
                            } else if (map.game.stage == 9) {
                                map.dialog.showDialogue(20);
                                map.hasPendingEvent = true;
                                map.game.actionQueued = true;
                            } else if (map.game.stage == 11) {
                                map.dialog.showDialogue(21);
                                map.hasPendingEvent = true;
                                map.game.actionQueued = true;
                            } else if (map.game.stage == 13) {
                                map.dialog.showDialogue(22);
                                map.hasPendingEvent = true;
                                map.game.actionQueued = true;
                            } else {
                                map.dialog.showDialogue(23);
                                map.hasPendingEvent = true;
                                map.game.actionQueued = true;
                            }
                        } else {
                            map.dialog.showDialogue(24);
                            map.hasPendingEvent = true;
                            map.game.actionQueued = true;
                        }
                    }
                } else {
                    if (map.mapId == 22) {
                        // Maps 22 and 21 share one trigger box, x 68 to 89 with y at most 96. The
                        // hero is turned to frame 6 before dialogue 8 or 10.
                        if (map.game.hero.sprite.getX() >= 68 && map.game.hero.sprite.getX() <= 89
                                && map.game.hero.sprite.getY() <= 96) {
                            if (!map.game.missionOverlay && !map.game.confirmOpen) {
                                map.game.hero.sprite.setFrame(6);
                                map.dialog.showDialogue(8);
                                map.hasPendingEvent = true;
                                map.game.actionQueued = true;
                            }
                        }
                    } else {
                        if (map.mapId == 21) {
                            if (map.game.hero.sprite.getX() >= 68 && map.game.hero.sprite.getX() <= 89
                                    && map.game.hero.sprite.getY() <= 96) {
                                if (!map.game.missionOverlay && !map.game.confirmOpen) {
                                    map.game.hero.sprite.setFrame(6);
                                    map.dialog.showDialogue(10);
                                    map.hasPendingEvent = true;
                                    map.game.actionQueued = true;
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * True when the hero is within 15 px of the target's x on either side and 0 to 15 px below its
     * y. For a target at (100, 100), a hero at (110, 112) hits and one at (110, 99) does not.
     */
    public static boolean hitFromBelow(SpriteAnimation hero, SpriteAnimation target) {
        boolean xHit = false;
        boolean yHit = false;
        if (hero.getX() >= target.getX() - 15 && hero.getX() <= target.getX() + 15) {
            xHit = true;
        }
        if (hero.getY() >= target.getY() && hero.getY() <= target.getY() + 15) {
            yHit = true;
        }
        return xHit && yHit;
    }

    /**
     * Mirror of hitFromBelow, with the same x window and the hero 0 to 15 px above. Equal y counts
     * for both, so a hero level with the target and within 15 px matches both tests.
     */
    public static boolean hitFromAbove(SpriteAnimation hero, SpriteAnimation target) {
        boolean xHit = false;
        boolean yHit = false;
        if (hero.getX() >= target.getX() - 15 && hero.getX() <= target.getX() + 15) {
            xHit = true;
        }
        if (hero.getY() <= target.getY() && hero.getY() >= target.getY() - 15) {
            yHit = true;
        }
        return xHit && yHit;
    }

    /**
     * Side test: the hero is 0 to 17 px right of the target and within 3 px of its y. For a target
     * at (100, 100), a hero at (117, 102) hits and one at (118, 100) does not.
     */
    public static boolean hitFromRight(SpriteAnimation hero, SpriteAnimation target) {
        boolean xHit = false;
        boolean yHit = false;
        if (hero.getX() >= target.getX() && hero.getX() <= target.getX() + 17) {
            xHit = true;
        }
        if (hero.getY() >= target.getY() - 3 && hero.getY() <= target.getY() + 3) {
            yHit = true;
        }
        return xHit && yHit;
    }

    /**
     * Left-side test: the hero is 0 to 16 px left of the target, within the same 3 px y band. An x
     * equal to the target's matches both side tests.
     */
    public static boolean hitFromLeft(SpriteAnimation hero, SpriteAnimation target) {
        boolean xHit = false;
        boolean yHit = false;
        if (hero.getX() >= target.getX() - 16 && hero.getX() <= target.getX()) {
            xHit = true;
        }
        if (hero.getY() >= target.getY() - 3 && hero.getY() <= target.getY() + 3) {
            yHit = true;
        }
        return xHit && yHit;
    }


}
