/*
 * Plays a set of short scripted cutscenes, one for each value of state, and advances a small state
 * machine on every paint call. The constructor hands itself to an ImageLoader, which fills images
 * and sprites for the current state. release clears those slots before another state's assets are
 * loaded. paint checks BattleCanvas, then runs the case for state: it draws that scene's sprites,
 * moves them or the hero and level scroll through context, waits for given popup.textIndex values,
 * and finally raises context.stageChange. drawSlidingClip is the shared helper that steps through
 * a horizontal image strip, keeping its position in tick and frameIndex across calls.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Scripted scenes driven from paint. state picks the scene, step is its phase, and counter is a
 * per-phase frame count or token. Each paint both draws and advances the script by one tick, so
 * speeds are pixels per paint, mostly 2. popup.hidden is set while the script moves actors and
 * cleared when it waits on a dialogue event. stageChange is set when a scene reaches its end.
 */
public final class StageScene {
    /**
     * context and state are stored before the ImageLoader is built, because the loader receives
     * this object while it is still under construction and load(state) runs at once. step,
     * counter, tick and frameIndex start at 0 from their field initializers, so a new scene begins
     * at its first phase.
     */
    public StageScene(int state, GameView context) {
        this.context = context;
        this.state = state;
        this.loader = new ImageLoader(this);
        this.loader.load(state);
    }

    /**
     * Sets every slot of images and sprites to null but keeps both arrays and their lengths, so
     * nothing from the old scene stays reachable through this object. When
     * BattleCanvas.isTamperedKey11() returns true nothing is cleared. Both arrays must already
     * exist, or the loops throw NullPointerException.
     */
    public final void release(boolean flag) {
        if (BattleCanvas.isTamperedKey11()) {
            return;
        } else {
            for (int i = 0; i < this.images.length; ++i) {
                this.images[i] = null;
            }

            for (int i = 0; i < this.sprites.length; ++i) {
                this.sprites[i] = null;
            }
        }
    }

    /**
     * Replaces both arrays with fresh ones of the given sizes, all entries null, and drops
     * whatever the old arrays held. paint indexes sprites up to 3 and images up to 2 in some
     * states, so the counts passed must cover the slots the chosen state uses, or paint throws
     * ArrayIndexOutOfBoundsException.
     */
    final void allocate(int imageCount, int spriteCount) {
        this.images = new Image[imageCount];
        this.sprites = new SpriteAnimation[spriteCount];
    }

    /**
     * Each call is one tick of the current scene: each case draws in its own order and moves the
     * script on by at most one phase, so actors advance by their step size once per call. A state
     * outside 0 to 21 matches no case and draws nothing. When BattleCanvas.isTamperedKey11Again()
     * returns true the whole call is skipped, so the scene neither draws nor advances.
     */
    public final void paint(Graphics graphics) {
        if (BattleCanvas.isTamperedKey11Again()) {
            return;
        } else {
            switch (this.state) {
                // Scene 0: sprites[0] walks right until X 144, then step 1 hands over to the
                // level.
                case 0:
                    if (this.step == 0) {
                        // Until the dialogue reaches text 22 nothing moves, but sprites[0] is
                        // still drawn on each step-0 paint.
                        if (this.context.popup.textIndex == 22) {
                            this.context.popup.hidden = true;
                            // Walks 2 pixels per paint while X is under 144, so it stops on the
                            // first X at or past 144; from X 100 that is 22 paints, ending at 144.
                            if (this.sprites[0].getX() < 144) {
                                this.sprites[0].translate(2, 0);
                                this.sprites[0].nextFrame();
                            } else {
                                this.step = 1;
                            }
                        }

                        this.sprites[0].draw(graphics);
                    } else if (this.step == 1) {
                        // Only the hero's Y is forced to 141; its X is kept.
                        this.context.hero.sprite.setPosition(this.context.hero.sprite.getX(), 141);
                        this.context.stageChange = true;
                        this.context.level.openDialog(1);
                    }
                    break;
                // Scene 1 is the only one that chains into another state: steps 0 to 4 move the
                // hero, sprites[0] and sprites[1] around dialogue waits, and step 5 loads map 24
                // and switches this object to state 2.
                case 1:
                    if (this.step == 0) {
                        // Climbs while Y > 144, so he stops at 144 or 143 whatever the parity
                        // of his start (loadMap(23, 1) puts him at Y 177, which ends on 143).
                        if (this.context.hero.sprite.getY() > 144) {
                            this.context.hero.sprite.nextFrame();
                            this.context.hero.sprite.translate(0, -2);
                        } else {
                            // sprites[0] takes the hero's spot; it is drawn from step 1 on, while
                            // the hero is drawn here only from step 2.
                            this.sprites[0].setPosition(this.context.hero.sprite.getX(), this.context.hero.sprite.getY());
                            this.context.hero.sprite.setFrame(6);
                            this.step = 1;
                        }
                    } else if (this.step == 1) {
                        // Exact match: moving 2 pixels left from the hero's X, sprites[0] stops
                        // only if that X is 54 plus an even number; for example 144 takes 45
                        // paints. From an odd start it passes 54 without stopping.
                        if (this.sprites[0].getX() != 54) {
                            this.sprites[0].nextFrame();
                            this.sprites[0].translate(-2, 0);
                        } else {
                            this.context.popup.hidden = false;
                            this.sprites[0].setFrame(6);
                            this.step = 2;
                        }
                    } else if (this.step == 2) {
                        // Waits for text 133, then the hero climbs 2 pixels per paint while Y is
                        // 124 or more: from Y 143 that ends at 123 after 10 paints, and from 144
                        // at 122 after 11.
                        if (this.context.popup.textIndex == 133) {
                            this.context.popup.hidden = true;
                            if (this.context.hero.sprite.getY() < 124) {
                                this.context.hero.sprite.setFrame(6);
                                // Bubble pattern used across scenes: the popup's bubble image at
                                // the top left (anchor 20 is Graphics.TOP | Graphics.LEFT), then
                                // text at (2, 2) in colour 16750848, which is 0xFF9900 in RGB.
                                graphics.drawImage(this.context.popup.bubbleImage, 0, 0, 20);
                                graphics.setColor(16750848);
                                graphics.drawString("将信件交给白岩鹤", 2, 2, 20);
                                // counter starts at 0 in this state, so the bubble is drawn on 24
                                // paints (counter 1 to 24). On the 24th the step changes to 3 and
                                // the dialogue is shown again.
                                ++this.counter;
                                if (this.counter > 23) {
                                    this.step = 3;
                                    this.context.popup.hidden = false;
                                }
                            } else {
                                this.context.hero.sprite.nextFrame();
                                this.context.hero.sprite.translate(0, -2);
                            }
                        }
                    } else if (this.step == 3) {
                        if (this.context.popup.textIndex == 244) {
                            this.context.popup.hidden = true;
                            // Exact match again: sprites[1] moves 2 pixels left per paint and
                            // stops only on X 146, so its start X must be 146 plus an even number.
                            if (this.sprites[1].getX() != 146) {
                                this.sprites[1].nextFrame();
                                this.sprites[1].translate(-2, 0);
                            } else {
                                this.sprites[1].setFrame(12);
                                this.context.popup.hidden = false;
                                this.step = 4;
                            }
                        }
                    } else if (this.step == 4) {
                        if (this.context.popup.textIndex == 250) {
                            this.context.popup.hidden = true;
                            // Continues left while X is 109 or more; from 146 that is 19 paints of
                            // 2 pixels, ending at 108.
                            if (this.sprites[1].getX() >= 109) {
                                this.sprites[1].nextFrame();
                                this.sprites[1].translate(-2, 0);
                            } else {
                                this.sprites[1].setFrame(6);
                                this.context.popup.hidden = false;
                                this.step = 5;
                            }
                        }
                    } else if (this.step == 5 && this.context.popup.textIndex == 292) {
                        // Switch to state 2 in place. The old map is unloaded before loadMap(24,
                        // 2). release clears the state-1 slots before loader.load(2) runs for
                        // state 2. step and counter go back to 0 because case 2 counts its intro
                        // up from counter 0.
                        this.context.level.unloadMap();
                        this.context.level.loadMap(24, 2);
                        this.release(false);
                        this.loader.load(2);
                        this.context.switchPopup(5, true, true);
                        this.state = 2;
                        this.counter = 0;
                        this.step = 0;
                        // Leaves the switch at once, so this paint skips the draw calls below; the
                        // next paint runs case 2.
                        break;
                    }

                    // Draw order: sprites[0] from step 1, then sprites[1] and sprites[2] always,
                    // then the hero from step 2, each later one painted over the earlier ones.
                    if (this.step != 0) {
                        this.sprites[0].draw(graphics);
                    }

                    this.sprites[1].draw(graphics);
                    this.sprites[2].draw(graphics);
                    if (this.step > 1) {
                        this.context.hero.sprite.draw(graphics);
                    }
                    break;
                // Scene 2 opens on black: steps 0 and 1 fill the screen after drawing sprites[0],
                // so sprites[0] is only seen from step 2, and it is not drawn at all from step 3.
                case 2:
                    if (this.step < 3) {
                        this.sprites[0].draw(graphics);
                    }

                    if (this.step < 2) {
                        // Colour 0 is black; the fill covers the whole 240 by 320 screen, hiding
                        // the sprites[0] drawn just before it.
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, 240, 320);
                    }

                    // introShown makes this run on just the first step-2 paint;
                    // GameMidlet.applyVolume is called then only if MainCanvas.soundOn is true.
                    if (this.step == 2 && !this.introShown) {
                        if (MainCanvas.soundOn) {
                            GameMidlet.applyVolume();
                        }

                        this.introShown = true;
                    }

                    // Intro timeline in counts: 1 to 30 draws the text in white (16777215 is
                    // 0xFFFFFF) over the black fill, 31 to 100 draws images[0] and sprites[1]
                    // twice, and 101 ends step 0. Count 30 falls in the first range because that
                    // range is tested first.
                    if (this.step == 0) {
                        ++this.counter;
                        if (this.counter >= 0 && this.counter <= 30) {
                            graphics.setColor(16777215);
                            graphics.drawString("3个月后...", 20, 50, 20);
                        } else if (this.counter >= 30 && this.counter <= 100) {
                            // During this phase the hero is set to (105, 57) on every paint, and
                            // the single sprites[1] object is drawn at X 0 and then at X 88 on the
                            // same row, its frame advanced once per paint.
                            this.context.hero.sprite.setPosition(105, 57);
                            graphics.drawImage(this.images[0], 0, 0, 20);
                            this.sprites[1].nextFrame();
                            this.sprites[1].setPosition(0, 138);
                            this.sprites[1].draw(graphics);
                            this.sprites[1].setPosition(88, 138);
                            this.sprites[1].draw(graphics);
                        } else {
                            // On count 101 nothing of the intro is drawn and the dialogue is
                            // unhidden; step 1 then waits for text 18.
                            this.step = 1;
                            this.context.popup.hidden = false;
                        }
                    } else if (this.step == 1) {
                        if (this.context.popup.textIndex == 18) {
                            this.step = 2;
                        }
                    } else if (this.step == 2) {
                        // Waits for text 85, then walks sprites[0] right 2 pixels per paint until
                        // X passes 104; from X 80 that is 13 paints, ending at 106.
                        if (this.context.popup.textIndex == 85) {
                            this.context.popup.hidden = true;
                            if (this.sprites[0].getX() > 104) {
                                // Step 3 stops drawing sprites[0], so it disappears on the paint
                                // after it passes X 104.
                                this.step = 3;
                            } else {
                                this.sprites[0].nextFrame();
                                this.sprites[0].translate(2, 0);
                            }
                        }
                    } else if (this.step == 3) {
                        // Final phase: stageChange is set on every paint from here on.
                        this.context.stageChange = true;
                    }
                    break;
                // Scene 3: sprites[2] is drawn until step 5 and sprites[1] from step 2; sprites[0]
                // and sprites[3] are drawn on every paint, and sprites[3] is made visible and
                // moved only from step 5.
                case 3:
                    if (this.step < 5) {
                        this.sprites[2].draw(graphics);
                    }

                    this.sprites[0].draw(graphics);
                    this.sprites[3].draw(graphics);
                    if (this.step > 1) {
                        this.sprites[1].draw(graphics);
                    }

                    if (this.step == 0) {
                        // The hero walks left 2 pixels per paint and, once X is under 116, gets
                        // walkUpFrames; from X 140 that is 13 paints, ending at 114.
                        if (this.context.hero.sprite.getX() < 116) {
                            this.context.hero.sprite.setSequence(this.walkUpFrames);
                            this.step = 1;
                        } else {
                            this.context.hero.sprite.nextFrame();
                            this.context.hero.sprite.translate(-2, 0);
                        }
                    } else if (this.step == 1) {
                        // The hero climbs until Y is under 131. Then sprites[1] is placed on the
                        // hero with walkLeftFrames and carries the rest of the walk; the hero is
                        // not moved again in this state.
                        if (this.context.hero.sprite.getY() < 131) {
                            this.context.hero.sprite.setFrame(12);
                            this.sprites[1].setPosition(this.context.hero.sprite.getX(), this.context.hero.sprite.getY());
                            this.sprites[1].setSequence(this.walkLeftFrames);
                            this.step = 2;
                        } else {
                            this.context.hero.sprite.nextFrame();
                            this.context.hero.sprite.translate(0, -2);
                        }
                    } else if (this.step == 2) {
                        // sprites[1] walks left until X is under 100, then up until Y is under
                        // 116, and then the dialogue is shown; for example X 114 ends at 98 after
                        // 8 paints.
                        if (this.sprites[1].getX() < 100) {
                            this.sprites[1].setSequence(this.walkUpFrames);
                            this.step = 3;
                        } else {
                            this.sprites[1].nextFrame();
                            this.sprites[1].translate(-2, 0);
                        }
                    } else if (this.step == 3) {
                        if (this.sprites[1].getY() < 116) {
                            this.sprites[1].setFrame(12);
                            this.context.popup.hidden = false;
                            this.step = 4;
                        } else {
                            this.sprites[1].nextFrame();
                            this.sprites[1].translate(0, -2);
                        }
                    } else if (this.step == 4) {
                        if (this.context.popup.textIndex == 363) {
                            this.context.popup.hidden = true;
                            // sprites[2] moves down 2 per paint while text 363 is current, until Y
                            // is over 184; step 5 then drops it from the draw list.
                            if (this.sprites[2].getY() > 184) {
                                this.step = 5;
                                this.context.popup.hidden = false;
                            } else {
                                this.sprites[2].nextFrame();
                                this.sprites[2].translate(0, 2);
                            }
                        }
                    } else if (this.step == 5) {
                        if (this.context.popup.textIndex == 376) {
                            // sprites[3] is made visible only once text 376 is current, though it
                            // is drawn on every paint of the scene.
                            this.sprites[3].setVisible(true);
                            this.context.popup.hidden = true;
                            // Exact match on Y 143 while moving 2 pixels up, so sprites[3] must
                            // start at 143 plus an even number.
                            if (this.sprites[3].getY() == 143) {
                                this.sprites[3].setFrame(6);
                                this.step = 6;
                                this.context.popup.hidden = false;
                            } else {
                                this.sprites[3].nextFrame();
                                this.sprites[3].translate(0, -2);
                            }
                        }
                    } else if (this.step == 6) {
                        if (this.context.popup.textIndex == 579) {
                            this.context.popup.hidden = true;
                            // The down frames 2 to 5 are each held for two entries here rather
                            // than three as in walkDownFrames, so this sequence cycles in 8
                            // entries instead of 12. The array is built on this single paint only,
                            // since step changes to 7 at once.
                            int[] frames = new int[]{2, 2, 3, 3, 4, 4, 5, 5};
                            this.sprites[3].setSequence(frames);
                            this.step = 7;
                        }
                    } else if (this.step == 7) {
                        // sprites[3] moves down until Y is 185 or more, then is hidden and the
                        // dialogue shown; from Y 143 that is 21 paints, ending at 185.
                        if (this.sprites[3].getY() >= 185) {
                            this.sprites[3].setVisible(false);
                            this.context.popup.hidden = false;
                            this.step = 8;
                        } else {
                            this.sprites[3].nextFrame();
                            this.sprites[3].translate(0, 2);
                        }
                    } else if (this.step == 8) {
                        if (this.context.popup.textIndex == 619) {
                            this.context.popup.hidden = true;
                            // Only sprites[1] gets walkDownFrames here; sprites[0] keeps its
                            // earlier sequence as both move down in step 9.
                            this.sprites[1].setSequence(this.walkDownFrames);
                            this.step = 9;
                        }
                    } else if (this.step == 9) {
                        // sprites[0] and sprites[1] move down together, but only sprites[1]'s Y
                        // ends the phase, so sprites[0] keeps its vertical offset from sprites[1].
                        if (this.sprites[1].getY() >= 129) {
                            this.sprites[1].setSequence(this.walkRightFrames);
                            this.sprites[0].setSequence(this.walkRightFrames);
                            this.step = 10;
                        } else {
                            this.sprites[0].nextFrame();
                            this.sprites[1].nextFrame();
                            this.sprites[1].translate(0, 2);
                            this.sprites[0].translate(0, 2);
                        }
                    } else if (this.step == 10) {
                        // Each sprite walks right and hides itself at X 115 or more on its own,
                        // but the step ends on sprites[0] alone; if sprites[1] has not arrived by
                        // then it stays where it is, since step 11 no longer moves it.
                        if (this.sprites[1].getX() >= 115) {
                            this.sprites[1].setVisible(false);
                        } else {
                            this.sprites[1].nextFrame();
                            this.sprites[1].translate(2, 0);
                        }

                        // sprites[0] is tested after sprites[1] on the same paint, so if both
                        // reach X 115 together each is hidden before step 11 begins.
                        if (this.sprites[0].getX() >= 115) {
                            this.sprites[0].setVisible(false);
                            this.step = 11;
                        } else {
                            this.sprites[0].nextFrame();
                            this.sprites[0].translate(2, 0);
                        }
                    } else if (this.step == 11) {
                        // The text shows while counter is below 30 after the increment. From then
                        // on stageChange is set on every paint.
                        ++this.counter;
                        if (this.counter >= 30) {
                            this.context.stageChange = true;
                        } else {
                            graphics.drawImage(this.context.popup.bubbleImage, 0, 0, 20);
                            graphics.setColor(16750848);
                            graphics.drawString("接到任务[走失的小伢]", 2, 2, 20);
                        }
                    }
                    break;
                // Scene 4 draws images[2] at (108, 101) on every paint, under sprites[1] and then
                // sprites[0], which appear from step 2; there is no step 1 in this case.
                case 4:
                    graphics.drawImage(this.images[2], 108, 101, 20);
                    if (this.step > 0) {
                        this.sprites[1].draw(graphics);
                        this.sprites[0].draw(graphics);
                    }

                    if (this.step == 0) {
                        // The hero walks right until X is 86 or more, and then sprites[0] and
                        // sprites[1] both start on his spot; from X 60 that is 13 paints, ending
                        // at 86.
                        if (this.context.hero.sprite.getX() >= 86) {
                            this.context.hero.sprite.setFrame(17);
                            this.sprites[0].setPosition(this.context.hero.sprite.getX(), this.context.hero.sprite.getY());
                            this.sprites[1].setPosition(this.context.hero.sprite.getX(), this.context.hero.sprite.getY());
                            this.step = 2;
                        } else {
                            this.context.hero.sprite.nextFrame();
                            this.context.hero.sprite.translate(2, 0);
                        }
                    } else if (this.step == 2) {
                        // Both move left together, checked on sprites[1]; from X 86 that is 10
                        // paints, ending at 66.
                        if (this.sprites[1].getX() <= 66) {
                            this.sprites[0].setSequence(this.walkDownFrames);
                            this.sprites[1].setSequence(this.walkUpFrames);
                            this.step = 3;
                        } else {
                            this.sprites[0].nextFrame();
                            this.sprites[1].nextFrame();
                            this.sprites[1].translate(-2, 0);
                            this.sprites[0].translate(-2, 0);
                        }
                    } else if (this.step == 3) {
                        // sprites[1] goes up and sprites[0] down by 2 each paint, so they part by
                        // 4 pixels a paint until sprites[1]'s Y is 84 or less; then both get frame
                        // 17 and the dialogue is shown.
                        if (this.sprites[1].getY() <= 84) {
                            this.sprites[1].setFrame(17);
                            this.sprites[0].setFrame(17);
                            this.context.popup.hidden = false;
                            this.step = 4;
                        } else {
                            this.sprites[1].nextFrame();
                            this.sprites[0].nextFrame();
                            this.sprites[1].translate(0, -2);
                            this.sprites[0].translate(0, 2);
                        }
                    } else if (this.step == 4 && this.context.popup.textIndex == 43) {
                        this.context.popup.hidden = true;
                        this.context.stageChange = true;
                    }
                    break;
                // Scene 5 draws sprites[0] and then sprites[1] on every paint. popup.hidden is not
                // cleared in this case, so step 0 waits only on the text index reaching 83.
                case 5:
                    this.sprites[0].draw(graphics);
                    this.sprites[1].draw(graphics);
                    if (this.step == 0) {
                        if (this.context.popup.textIndex == 83) {
                            this.context.popup.hidden = true;
                            this.step = 1;
                        }
                    } else if (this.step == 1) {
                        // counter starts at 0, so the first bubble shows for counts 1 to 30 and
                        // the second for 31 to 60, and on 61 the step changes with nothing drawn.
                        // Counts 30 and 60 go to the earlier branch because it is tested first.
                        ++this.counter;
                        if (this.counter >= 0 && this.counter <= 30) {
                            graphics.drawImage(this.context.popup.bubbleImage, 0, 0, 20);
                            graphics.setColor(16750848);
                            graphics.drawString("[走失的小伢]任务完成", 2, 2, 20);
                        } else if (this.counter >= 30 && this.counter <= 60) {
                            graphics.drawImage(this.context.popup.bubbleImage, 0, 0, 20);
                            graphics.setColor(16750848);
                            graphics.drawString("接到任务[魔族的信件]", 2, 2, 20);
                        } else if (this.counter > 60) {
                            this.step = 2;
                        }
                    } else if (this.step == 2) {
                        // Both walk up until sprites[0]'s Y is 85 or less, then turn away from
                        // each other: sprites[0] left, sprites[1] right.
                        if (this.sprites[0].getY() <= 85) {
                            this.sprites[0].setSequence(this.walkLeftFrames);
                            this.sprites[1].setSequence(this.walkRightFrames);
                            this.step = 3;
                        } else {
                            this.sprites[0].nextFrame();
                            this.sprites[0].translate(0, -2);
                            this.sprites[1].nextFrame();
                            this.sprites[1].translate(0, -2);
                        }
                    } else if (this.step == 3) {
                        // The walk-off ends when sprites[0] reaches X 61 or less, and from then on
                        // stageChange is set on every paint. From X 101 that takes 20 paints,
                        // ending at 61.
                        if (this.sprites[0].getX() <= 61) {
                            this.context.stageChange = true;
                        } else {
                            this.sprites[0].nextFrame();
                            this.sprites[1].nextFrame();
                            this.sprites[0].translate(-2, 0);
                            this.sprites[1].translate(2, 0);
                        }
                    }
                    break;
                // Scene 6 sets a pattern that scenes 9, 12 and 17 repeat with other text indices:
                // the hero climbs to a mark, sprites[0] and sprites[1] start on him and walk
                // apart, he climbs further under a bubble, then the pair walk up and off. Step 1
                // is never used; step 0 jumps to 2.
                case 6:
                    if (this.step > 0) {
                        this.sprites[0].draw(graphics);
                        this.sprites[1].draw(graphics);
                    }

                    if (this.step == 0) {
                        // The hero climbs until Y is 126 or less, so from Y 150 it takes 12 paints
                        // and ends at 126.
                        if (this.context.hero.sprite.getY() <= 126) {
                            this.context.hero.sprite.setFrame(6);
                            this.sprites[0].setPosition(this.context.hero.sprite.getX(), this.context.hero.sprite.getY());
                            this.sprites[1].setPosition(this.context.hero.sprite.getX(), this.context.hero.sprite.getY());
                            this.step = 2;
                        } else {
                            this.context.hero.sprite.nextFrame();
                            this.context.hero.sprite.translate(0, -2);
                        }
                    } else if (this.step == 2) {
                        // sprites[0] moves right and sprites[1] left from the same X, mirroring
                        // each other. The phase ends on sprites[0] at X 101 or more; for example,
                        // from 85 it ends after 8 paints at 101 with sprites[1] at 69.
                        if (this.sprites[0].getX() >= 101) {
                            this.sprites[0].setFrame(6);
                            this.sprites[1].setFrame(6);
                            this.context.popup.hidden = false;
                            this.step = 3;
                        } else {
                            this.sprites[0].translate(2, 0);
                            this.sprites[1].translate(-2, 0);
                            this.sprites[0].nextFrame();
                            this.sprites[1].nextFrame();
                        }
                    } else if (this.step == 3) {
                        if (this.context.popup.textIndex == 24) {
                            this.context.popup.hidden = true;
                            // The hero climbs again from his step-0 mark: from 126 it takes 9
                            // paints to reach 108, the first Y at or under 109. Only then does the
                            // bubble show and counter start.
                            if (this.context.hero.sprite.getY() <= 109) {
                                this.context.hero.sprite.setFrame(6);
                                graphics.drawImage(this.context.popup.bubbleImage, 0, 0, 20);
                                graphics.setColor(16750848);
                                graphics.drawString("将信件交给李长老", 2, 2, 20);
                                // counter starts at 0 here, so the bubble is drawn on 31 paints.
                                // On the 31st the pair get walkUpFrames and the dialogue is shown
                                // for step 4.
                                ++this.counter;
                                if (this.counter > 30) {
                                    this.step = 4;
                                    this.context.popup.hidden = false;
                                    this.sprites[0].setSequence(this.walkUpFrames);
                                    this.sprites[1].setSequence(this.walkUpFrames);
                                }
                            } else {
                                this.context.hero.sprite.nextFrame();
                                this.context.hero.sprite.translate(0, -2);
                            }
                        }
                    } else if (this.step == 4) {
                        if (this.context.popup.textIndex == 103) {
                            this.context.popup.hidden = true;
                            // The pair climb only while text 103 is current, until sprites[0]'s Y
                            // is 109 or less, then turn to walk off in opposite directions.
                            if (this.sprites[0].getY() <= 109) {
                                this.sprites[0].setSequence(this.walkLeftFrames);
                                this.sprites[1].setSequence(this.walkRightFrames);
                                this.step = 5;
                            } else {
                                this.sprites[0].translate(0, -2);
                                this.sprites[1].translate(0, -2);
                                this.sprites[0].nextFrame();
                                this.sprites[1].nextFrame();
                            }
                        }
                    } else if (this.step == 5) {
                        // Walk-off: sprites[0] goes left and sprites[1] right until sprites[0] is
                        // at X 80 or less. After that, stageChange is set on every paint.
                        if (this.sprites[0].getX() <= 80) {
                            this.context.stageChange = true;
                        } else {
                            this.sprites[0].translate(-2, 0);
                            this.sprites[1].translate(2, 0);
                            this.sprites[0].nextFrame();
                            this.sprites[1].nextFrame();
                        }
                    }
                    break;
                // Scene 7 is shorter: the pair get their walk-off sequences as soon as they finish
                // splitting in step 1, and step 2 walks them off once text 110 is current.
                case 7:
                    if (this.step > 0) {
                        this.sprites[0].draw(graphics);
                        this.sprites[1].draw(graphics);
                    }

                    if (this.step == 0) {
                        // The hero climbs to Y 107 or less; for example, 131 takes 12 paints to
                        // reach 107.
                        if (this.context.hero.sprite.getY() <= 107) {
                            this.context.hero.sprite.setFrame(6);
                            this.sprites[0].setPosition(this.context.hero.sprite.getX(), this.context.hero.sprite.getY());
                            this.sprites[1].setPosition(this.context.hero.sprite.getX(), this.context.hero.sprite.getY());
                            this.step = 1;
                        } else {
                            this.context.hero.sprite.nextFrame();
                            this.context.hero.sprite.translate(0, -2);
                        }
                    } else if (this.step == 1) {
                        if (this.sprites[0].getX() >= 101) {
                            this.sprites[0].setSequence(this.walkLeftFrames);
                            this.sprites[1].setSequence(this.walkRightFrames);
                            this.sprites[0].setFrame(6);
                            this.sprites[1].setFrame(6);
                            this.context.popup.hidden = false;
                            this.step = 2;
                        } else {
                            this.sprites[0].translate(2, 0);
                            this.sprites[1].translate(-2, 0);
                            this.sprites[0].nextFrame();
                            this.sprites[1].nextFrame();
                        }
                    } else if (this.step == 2) {
                        // The pair move only while text 110 is current; stageChange is set once
                        // sprites[0] is at X 80 or less.
                        if (this.context.popup.textIndex == 110) {
                            this.context.popup.hidden = true;
                            if (this.sprites[0].getX() <= 80) {
                                this.context.stageChange = true;
                            } else {
                                this.sprites[0].translate(-2, 0);
                                this.sprites[1].translate(2, 0);
                                this.sprites[0].nextFrame();
                                this.sprites[1].nextFrame();
                            }
                        }
                    }
                    break;
                // Scene 8 follows scene 6 up to the bubble, then adds a two-item reward in step 3
                // before the walk-off.
                case 8:
                    if (this.step > 0) {
                        this.sprites[0].draw(graphics);
                        this.sprites[1].draw(graphics);
                    }

                    if (this.step == 0) {
                        // The hero climbs to Y 118 or less, then the pair start on him and walk
                        // apart; step 1 also turns both to walkUpFrames, ready for step 4.
                        if (this.context.hero.sprite.getY() <= 118) {
                            this.context.hero.sprite.setFrame(6);
                            this.sprites[0].setPosition(this.context.hero.sprite.getX(), this.context.hero.sprite.getY());
                            this.sprites[1].setPosition(this.context.hero.sprite.getX(), this.context.hero.sprite.getY());
                            this.step = 1;
                        } else {
                            this.context.hero.sprite.nextFrame();
                            this.context.hero.sprite.translate(0, -2);
                        }
                    } else if (this.step == 1) {
                        if (this.sprites[0].getX() >= 101) {
                            this.sprites[0].setSequence(this.walkUpFrames);
                            this.sprites[1].setSequence(this.walkUpFrames);
                            this.sprites[0].setFrame(6);
                            this.sprites[1].setFrame(6);
                            this.context.popup.hidden = false;
                            this.step = 2;
                        } else {
                            this.sprites[0].translate(2, 0);
                            this.sprites[1].translate(-2, 0);
                            this.sprites[0].nextFrame();
                            this.sprites[1].nextFrame();
                        }
                    } else if (this.step == 2) {
                        if (this.context.popup.textIndex == 8) {
                            this.context.popup.hidden = true;
                            // The hero climbs from his step-0 mark to the first Y at or under 98;
                            // from 118 that is 10 paints, ending at 98. The bubble then runs for
                            // 31 paints as counter goes from 1 to 31.
                            if (this.context.hero.sprite.getY() <= 98) {
                                this.context.hero.sprite.setFrame(6);
                                graphics.drawImage(this.context.popup.bubbleImage, 0, 0, 20);
                                graphics.setColor(16750848);
                                graphics.drawString("将包裹交给铁匠", 2, 2, 20);
                                ++this.counter;
                                if (this.counter > 30) {
                                    this.step = 3;
                                    this.context.popup.hidden = false;
                                }
                            } else {
                                this.context.hero.sprite.nextFrame();
                                this.context.hero.sprite.translate(0, -2);
                            }
                        }
                    } else if (this.step == 3) {
                        if (this.context.popup.textIndex == 56) {
                            this.context.popup.hidden = true;
                            // counter is not reset after step 2, so it enters this step at 31 and
                            // goes on from 32. The first item shows for 32 to 60 and the second
                            // for 61 to 90 (60 falls in the first range, which is tested first),
                            // and 91 moves to step 4 with nothing drawn.
                            ++this.counter;
                            if (this.counter >= 30 && this.counter <= 60) {
                                graphics.drawImage(this.context.popup.bubbleImage, 0, 0, 20);
                                graphics.setColor(16750848);
                                graphics.drawString("得到<八卦镜>", 2, 2, 20);
                            } else if (this.counter >= 60 && this.counter <= 90) {
                                graphics.drawImage(this.context.popup.bubbleImage, 0, 0, 20);
                                graphics.setColor(16750848);
                                graphics.drawString("得到<清霜剑>", 2, 2, 20);
                            } else if (this.counter > 90) {
                                this.step = 4;
                            }
                        }
                    } else if (this.step == 4) {
                        // Step 4 needs no text index: the pair climb at once until sprites[0]'s Y
                        // is 98 or less, then walk off as in the other scenes.
                        if (this.sprites[0].getY() <= 98) {
                            this.sprites[0].setSequence(this.walkLeftFrames);
                            this.sprites[1].setSequence(this.walkRightFrames);
                            this.step = 5;
                        } else {
                            this.sprites[0].translate(0, -2);
                            this.sprites[1].translate(0, -2);
                            this.sprites[0].nextFrame();
                            this.sprites[1].nextFrame();
                        }
                    } else if (this.step == 5) {
                        if (this.sprites[0].getX() <= 80) {
                            this.context.stageChange = true;
                        } else {
                            this.sprites[0].translate(-2, 0);
                            this.sprites[1].translate(2, 0);
                            this.sprites[0].nextFrame();
                            this.sprites[1].nextFrame();
                        }
                    }
                    break;
                // Scene 9 repeats scene 6 step for step, with waits on text indices 13 and 56 and
                // its own bubble text.
                case 9:
                    if (this.step > 0) {
                        this.sprites[0].draw(graphics);
                        this.sprites[1].draw(graphics);
                    }

                    if (this.step == 0) {
                        if (this.context.hero.sprite.getY() <= 126) {
                            this.context.hero.sprite.setFrame(6);
                            this.sprites[0].setPosition(this.context.hero.sprite.getX(), this.context.hero.sprite.getY());
                            this.sprites[1].setPosition(this.context.hero.sprite.getX(), this.context.hero.sprite.getY());
                            this.step = 2;
                        } else {
                            this.context.hero.sprite.nextFrame();
                            this.context.hero.sprite.translate(0, -2);
                        }
                    } else if (this.step == 2) {
                        if (this.sprites[0].getX() >= 101) {
                            this.sprites[0].setFrame(6);
                            this.sprites[1].setFrame(6);
                            this.context.popup.hidden = false;
                            this.step = 3;
                        } else {
                            this.sprites[0].translate(2, 0);
                            this.sprites[1].translate(-2, 0);
                            this.sprites[0].nextFrame();
                            this.sprites[1].nextFrame();
                        }
                    } else if (this.step == 3) {
                        if (this.context.popup.textIndex == 13) {
                            this.context.popup.hidden = true;
                            if (this.context.hero.sprite.getY() <= 109) {
                                this.context.hero.sprite.setFrame(6);
                                graphics.drawImage(this.context.popup.bubbleImage, 0, 0, 20);
                                graphics.setColor(16750848);
                                graphics.drawString("将八卦镜交给李长老", 2, 2, 20);
                                ++this.counter;
                                if (this.counter > 30) {
                                    this.step = 4;
                                    this.context.popup.hidden = false;
                                    this.sprites[0].setSequence(this.walkUpFrames);
                                    this.sprites[1].setSequence(this.walkUpFrames);
                                }
                            } else {
                                this.context.hero.sprite.nextFrame();
                                this.context.hero.sprite.translate(0, -2);
                            }
                        }
                    } else if (this.step == 4) {
                        if (this.context.popup.textIndex == 56) {
                            this.context.popup.hidden = true;
                            if (this.sprites[0].getY() <= 109) {
                                this.sprites[0].setSequence(this.walkLeftFrames);
                                this.sprites[1].setSequence(this.walkRightFrames);
                                this.step = 5;
                            } else {
                                this.sprites[0].translate(0, -2);
                                this.sprites[1].translate(0, -2);
                                this.sprites[0].nextFrame();
                                this.sprites[1].nextFrame();
                            }
                        }
                    } else if (this.step == 5) {
                        if (this.sprites[0].getX() <= 80) {
                            this.context.stageChange = true;
                        } else {
                            this.sprites[0].translate(-2, 0);
                            this.sprites[1].translate(2, 0);
                            this.sprites[0].nextFrame();
                            this.sprites[1].nextFrame();
                        }
                    }
                    break;
                // Scene 10 splits the pair at step 1 as scene 7 does, then step 2 shows three
                // bubbles in turn once text 242 is current.
                case 10:
                    if (this.step > 0) {
                        this.sprites[0].draw(graphics);
                        this.sprites[1].draw(graphics);
                    }

                    if (this.step == 0) {
                        if (this.context.hero.sprite.getY() <= 126) {
                            this.context.hero.sprite.setFrame(6);
                            this.sprites[0].setPosition(this.context.hero.sprite.getX(), this.context.hero.sprite.getY());
                            this.sprites[1].setPosition(this.context.hero.sprite.getX(), this.context.hero.sprite.getY());
                            this.step = 1;
                        } else {
                            this.context.hero.sprite.nextFrame();
                            this.context.hero.sprite.translate(0, -2);
                        }
                    } else if (this.step == 1) {
                        if (this.sprites[0].getX() >= 101) {
                            this.sprites[0].setSequence(this.walkLeftFrames);
                            this.sprites[1].setSequence(this.walkRightFrames);
                            this.sprites[0].setFrame(6);
                            this.sprites[1].setFrame(6);
                            this.context.popup.hidden = false;
                            this.step = 2;
                        } else {
                            this.sprites[0].translate(2, 0);
                            this.sprites[1].translate(-2, 0);
                            this.sprites[0].nextFrame();
                            this.sprites[1].nextFrame();
                        }
                    } else if (this.step == 2) {
                        if (this.context.popup.textIndex == 242) {
                            this.context.popup.hidden = true;
                            // counter is fresh in this state, so the bubbles cover counts 1 to 30,
                            // 31 to 60 and 61 to 90, with each boundary going to the earlier
                            // branch; 91 ends the step with nothing drawn. The count only advances
                            // while text 242 stays current.
                            ++this.counter;
                            if (this.counter >= 0 && this.counter <= 30) {
                                graphics.drawImage(this.context.popup.bubbleImage, 0, 0, 20);
                                graphics.setColor(16750848);
                                graphics.drawString("魔族的信件[任务完成]", 2, 2, 20);
                            } else if (this.counter >= 30 && this.counter <= 60) {
                                graphics.drawImage(this.context.popup.bubbleImage, 0, 0, 20);
                                graphics.setColor(16750848);
                                graphics.drawString("接到任务[夺取木灵珠]", 2, 2, 20);
                            } else if (this.counter >= 60 && this.counter <= 90) {
                                graphics.drawImage(this.context.popup.bubbleImage, 0, 0, 20);
                                graphics.setColor(16750848);
                                graphics.drawString("得到<火灵珠>", 2, 2, 20);
                            } else if (this.counter > 90) {
                                this.step = 3;
                            }
                        }
                    } else if (this.step == 3) {
                        // The walk-off uses the left and right sequences set in step 1.
                        if (this.sprites[0].getX() <= 80) {
                            this.context.stageChange = true;
                        } else {
                            this.sprites[0].translate(-2, 0);
                            this.sprites[1].translate(2, 0);
                            this.sprites[0].nextFrame();
                            this.sprites[1].nextFrame();
                        }
                    }
                    break;
                // Scene 11 moves no hero: the pair are drawn on every paint while the bubble, the
                // dialogue and their walk run in turn.
                case 11:
                    this.sprites[0].draw(graphics);
                    this.sprites[1].draw(graphics);
                    if (this.step == 0) {
                        // The bubble sits at Y 160 here instead of at the top, and it lasts 31
                        // paints as counter goes from 1 to 31.
                        graphics.drawImage(this.context.popup.bubbleImage, 0, 160, 20);
                        graphics.setColor(16750848);
                        graphics.drawString("得到<木灵珠>", 2, 162, 20);
                        ++this.counter;
                        if (this.counter > 30) {
                            this.step = 1;
                            this.context.popup.hidden = false;
                        }
                    } else if (this.step == 1) {
                        if (this.context.popup.textIndex == 30) {
                            this.context.popup.hidden = true;
                            this.step = 2;
                        }
                    } else if (this.step == 2) {
                        // Both climb with the sequences they already have until sprites[0]'s Y is
                        // 25 or less. Then sprites[0] turns right and sprites[1] left, the reverse
                        // of the usual walk-off.
                        if (this.sprites[0].getY() <= 25) {
                            this.sprites[0].setSequence(this.walkRightFrames);
                            this.sprites[1].setSequence(this.walkLeftFrames);
                            this.step = 3;
                        } else {
                            this.sprites[0].translate(0, -2);
                            this.sprites[1].translate(0, -2);
                            this.sprites[0].nextFrame();
                            this.sprites[1].nextFrame();
                        }
                    } else if (this.step == 3) {
                        // stageChange is set from the paint on which sprites[0] reaches X 83 or
                        // more.
                        if (this.sprites[0].getX() >= 83) {
                            this.context.stageChange = true;
                        } else {
                            this.sprites[0].translate(2, 0);
                            this.sprites[1].translate(-2, 0);
                            this.sprites[0].nextFrame();
                            this.sprites[1].nextFrame();
                        }
                    }
                    break;
                // Scene 12 repeats scene 6 with waits on text indices 9 and 61 and its own bubble
                // text.
                case 12:
                    if (this.step > 0) {
                        this.sprites[0].draw(graphics);
                        this.sprites[1].draw(graphics);
                    }

                    if (this.step == 0) {
                        if (this.context.hero.sprite.getY() <= 126) {
                            this.context.hero.sprite.setFrame(6);
                            this.sprites[0].setPosition(this.context.hero.sprite.getX(), this.context.hero.sprite.getY());
                            this.sprites[1].setPosition(this.context.hero.sprite.getX(), this.context.hero.sprite.getY());
                            this.step = 2;
                        } else {
                            this.context.hero.sprite.nextFrame();
                            this.context.hero.sprite.translate(0, -2);
                        }
                    } else if (this.step == 2) {
                        if (this.sprites[0].getX() >= 101) {
                            this.sprites[0].setFrame(6);
                            this.sprites[1].setFrame(6);
                            this.context.popup.hidden = false;
                            this.step = 3;
                        } else {
                            this.sprites[0].translate(2, 0);
                            this.sprites[1].translate(-2, 0);
                            this.sprites[0].nextFrame();
                            this.sprites[1].nextFrame();
                        }
                    } else if (this.step == 3) {
                        if (this.context.popup.textIndex == 9) {
                            this.context.popup.hidden = true;
                            if (this.context.hero.sprite.getY() <= 109) {
                                this.context.hero.sprite.setFrame(6);
                                graphics.drawImage(this.context.popup.bubbleImage, 0, 0, 20);
                                graphics.setColor(16750848);
                                graphics.drawString("将木灵珠交给李长老", 2, 2, 20);
                                ++this.counter;
                                if (this.counter > 30) {
                                    this.step = 4;
                                    this.context.popup.hidden = false;
                                    this.sprites[0].setSequence(this.walkUpFrames);
                                    this.sprites[1].setSequence(this.walkUpFrames);
                                }
                            } else {
                                this.context.hero.sprite.nextFrame();
                                this.context.hero.sprite.translate(0, -2);
                            }
                        }
                    } else if (this.step == 4) {
                        if (this.context.popup.textIndex == 61) {
                            this.context.popup.hidden = true;
                            if (this.sprites[0].getY() <= 109) {
                                this.sprites[0].setSequence(this.walkLeftFrames);
                                this.sprites[1].setSequence(this.walkRightFrames);
                                this.step = 5;
                            } else {
                                this.sprites[0].translate(0, -2);
                                this.sprites[1].translate(0, -2);
                                this.sprites[0].nextFrame();
                                this.sprites[1].nextFrame();
                            }
                        }
                    } else if (this.step == 5) {
                        if (this.sprites[0].getX() <= 80) {
                            this.context.stageChange = true;
                        } else {
                            this.sprites[0].translate(-2, 0);
                            this.sprites[1].translate(2, 0);
                            this.sprites[0].nextFrame();
                            this.sprites[1].nextFrame();
                        }
                    }
                    break;
                // Scene 13 splits the pair as scene 6 does, then step 3 plays a six-cell clip
                // instead of a bubble; step 1 is never used.
                case 13:
                    if (this.step > 0) {
                        this.sprites[0].draw(graphics);
                        this.sprites[1].draw(graphics);
                    }

                    if (this.step == 0) {
                        // The first mark here is Y 140 or less, so the pair start 14 pixels lower
                        // than in scene 6.
                        if (this.context.hero.sprite.getY() <= 140) {
                            this.context.hero.sprite.setFrame(6);
                            this.sprites[0].setPosition(this.context.hero.sprite.getX(), this.context.hero.sprite.getY());
                            this.sprites[1].setPosition(this.context.hero.sprite.getX(), this.context.hero.sprite.getY());
                            this.step = 2;
                        } else {
                            this.context.hero.sprite.nextFrame();
                            this.context.hero.sprite.translate(0, -2);
                        }
                    } else if (this.step == 2) {
                        if (this.sprites[0].getX() >= 101) {
                            this.sprites[0].setFrame(6);
                            this.sprites[1].setFrame(6);
                            this.context.popup.hidden = false;
                            this.step = 3;
                        } else {
                            this.sprites[0].translate(2, 0);
                            this.sprites[1].translate(-2, 0);
                            this.sprites[0].nextFrame();
                            this.sprites[1].nextFrame();
                        }
                    } else if (this.step == 3) {
                        if (this.context.popup.textIndex == 31) {
                            this.context.popup.hidden = true;
                            // Plays cells 0 to 5 of the strip from loader.scene.images[2] in a 50
                            // by 35 window at (62, 104), two paints per cell. drawSlidingClip
                            // returns true on its 12th call, which unhides the dialogue. The clip
                            // only draws and advances while text 31 is current.
                            if (this.drawSlidingClip(this.loader.scene.images[2], 62, 104, 50, 35, graphics, 6)) {
                                this.context.popup.hidden = false;
                                this.step = 4;
                            }
                        }
                    } else if (this.step == 4) {
                        // Waits for text 1187 before turning the pair for the walk-off.
                        if (this.context.popup.textIndex == 1187) {
                            this.context.popup.hidden = true;
                            this.step = 5;
                            this.sprites[0].setSequence(this.walkLeftFrames);
                            this.sprites[1].setSequence(this.walkRightFrames);
                        }
                    } else if (this.step == 5) {
                        if (this.sprites[0].getX() <= 80) {
                            this.context.stageChange = true;
                        } else {
                            this.sprites[0].translate(-2, 0);
                            this.sprites[1].translate(2, 0);
                            this.sprites[0].nextFrame();
                            this.sprites[1].nextFrame();
                        }
                    }
                    break;
                // Scene 14 follows scene 6 up to the split, then shows a single bubble for counts
                // 1 to 30 and turns the pair on count 31.
                case 14:
                    if (this.step > 0) {
                        this.sprites[0].draw(graphics);
                        this.sprites[1].draw(graphics);
                    }

                    if (this.step == 0) {
                        if (this.context.hero.sprite.getY() <= 126) {
                            this.context.hero.sprite.setFrame(6);
                            this.sprites[0].setPosition(this.context.hero.sprite.getX(), this.context.hero.sprite.getY());
                            this.sprites[1].setPosition(this.context.hero.sprite.getX(), this.context.hero.sprite.getY());
                            this.step = 2;
                        } else {
                            this.context.hero.sprite.nextFrame();
                            this.context.hero.sprite.translate(0, -2);
                        }
                    } else if (this.step == 2) {
                        if (this.sprites[0].getX() >= 101) {
                            this.sprites[0].setFrame(6);
                            this.sprites[1].setFrame(6);
                            this.context.popup.hidden = false;
                            this.step = 3;
                        } else {
                            this.sprites[0].translate(2, 0);
                            this.sprites[1].translate(-2, 0);
                            this.sprites[0].nextFrame();
                            this.sprites[1].nextFrame();
                        }
                    } else if (this.step == 3) {
                        if (this.context.popup.textIndex == 156) {
                            this.context.popup.hidden = true;
                            ++this.counter;
                            if (this.counter >= 0 && this.counter <= 30) {
                                graphics.drawImage(this.context.popup.bubbleImage, 0, 0, 20);
                                graphics.setColor(16750848);
                                graphics.drawString("接到任务[祝融之剑]", 2, 2, 20);
                            } else if (this.counter > 30) {
                                this.sprites[0].setSequence(this.walkLeftFrames);
                                this.sprites[1].setSequence(this.walkRightFrames);
                                this.step = 4;
                            }
                        }
                    } else if (this.step == 4) {
                        if (this.sprites[0].getX() <= 80) {
                            this.context.stageChange = true;
                        } else {
                            this.sprites[0].translate(-2, 0);
                            this.sprites[1].translate(2, 0);
                            this.sprites[0].nextFrame();
                            this.sprites[1].nextFrame();
                        }
                    }
                    break;
                // Scene 15 brings the hero to a fixed spot with a fast approach and a slow finish,
                // scrolling the level vertically in between, then splits the pair from there.
                case 15:
                    if (this.step > 0) {
                        this.sprites[0].draw(graphics);
                        this.sprites[1].draw(graphics);
                    }

                    if (this.step == 0) {
                        // In this state counter is a phase flag. 0 means the walk sequence is not
                        // set yet, 1 means walking left, and 2 means the switch to walkUpFrames is
                        // done.
                        if (this.counter == 0) {
                            this.context.hero.sprite.setSequence(this.walkLeftFrames);
                            ++this.counter;
                        }

                        // Moves 3 pixels left while X is over 40 and 1 pixel while X is 37 to 40,
                        // so from any start over 36 the hero stops on X 36. From 50, for example,
                        // the steps go 47, 44, 41, 38, 37, 36.
                        if (this.context.hero.sprite.getX() > 40) {
                            this.context.hero.sprite.nextFrame();
                            this.context.hero.sprite.translate(-3, 0);
                        } else if (this.context.hero.sprite.getX() >= 37 && this.context.hero.sprite.getX() <= 40) {
                            this.context.hero.sprite.nextFrame();
                            this.context.hero.sprite.translate(-1, 0);
                        } else if (this.counter == 1) {
                            // Runs on one paint only: counter becomes 2, so later paints skip this
                            // branch and fall through to the scroll and climb checks.
                            this.context.hero.sprite.setSequence(this.walkUpFrames);
                            ++this.counter;
                        } else if (this.context.level.posY != 0) {
                            this.context.hero.sprite.nextFrame();
                            this.context.level.posY += 3;
                        } else if (this.context.hero.sprite.getY() > 72) {
                            this.context.hero.sprite.nextFrame();
                            this.context.hero.sprite.translate(0, -3);
                        } else if (this.context.hero.sprite.getY() <= 72 && this.context.hero.sprite.getY() > 69) {
                            this.context.hero.sprite.nextFrame();
                            this.context.hero.sprite.translate(0, -1);
                        } else {
                            this.context.hero.sprite.setFrame(6);
                            // The pair start on the hero's final spot, which is (36, 69) after the
                            // two approaches above.
                            this.sprites[0].setPosition(this.context.hero.sprite.getX(), this.context.hero.sprite.getY());
                            this.sprites[1].setPosition(this.context.hero.sprite.getX(), this.context.hero.sprite.getY());
                            this.step = 1;
                        }
                    } else if (this.step == 1) {
                        // The pair part from X 36 until sprites[0] is at 56 or more, which takes
                        // 10 paints and leaves sprites[1] at 16.
                        if (this.sprites[0].getX() >= 56) {
                            this.sprites[0].setFrame(6);
                            this.sprites[1].setFrame(6);
                            this.context.popup.hidden = false;
                            this.step = 2;
                        } else {
                            this.sprites[0].translate(2, 0);
                            this.sprites[1].translate(-2, 0);
                            this.sprites[0].nextFrame();
                            this.sprites[1].nextFrame();
                        }
                    } else if (this.step == 2) {
                        // On text 291 the scene ends and hero.halted is cleared, on this paint and
                        // on every later one while the index stays 291.
                        if (this.context.popup.textIndex == 291) {
                            this.context.popup.hidden = true;
                            this.context.stageChange = true;
                            this.context.hero.halted = false;
                        }
                    }
                    break;
                // Scene 16 draws the pair only during step 0. Step 0 jumps straight to 2, so they
                // vanish once sprites[0] has walked left to X 37 or less.
                case 16:
                    if (this.step == 0) {
                        this.sprites[0].draw(graphics);
                        this.sprites[1].draw(graphics);
                    }

                    if (this.step == 0) {
                        if (this.context.popup.textIndex == 114) {
                            this.context.popup.hidden = true;
                            // From their loaded positions sprites[0] walks left and sprites[1]
                            // right, 2 pixels a paint each, while text 114 is current.
                            if (this.sprites[0].getX() <= 37) {
                                this.step = 2;
                            } else {
                                this.sprites[0].translate(-2, 0);
                                this.sprites[1].translate(2, 0);
                                this.sprites[0].nextFrame();
                                this.sprites[1].nextFrame();
                            }
                        }
                    } else if (this.step == 2) {
                        // The text shows for counts 1 to 30. On 31 step becomes 3 and
                        // stageChange is set, and step 3 does nothing afterwards.
                        ++this.counter;
                        if (this.counter <= 30) {
                            graphics.drawImage(this.context.popup.bubbleImage, 0, 0, 20);
                            graphics.setColor(16750848);
                            graphics.drawString("得到<祝融之剑>", 2, 2, 20);
                        } else {
                            this.step = 3;
                            this.context.stageChange = true;
                        }
                    }
                    break;
                // Scene 17 repeats scene 6 up to its step 4, which adds a bubble before the pair
                // climb.
                case 17:
                    if (this.step > 0) {
                        this.sprites[0].draw(graphics);
                        this.sprites[1].draw(graphics);
                    }

                    if (this.step == 0) {
                        if (this.context.hero.sprite.getY() <= 126) {
                            this.context.hero.sprite.setFrame(6);
                            this.sprites[0].setPosition(this.context.hero.sprite.getX(), this.context.hero.sprite.getY());
                            this.sprites[1].setPosition(this.context.hero.sprite.getX(), this.context.hero.sprite.getY());
                            this.step = 2;
                        } else {
                            this.context.hero.sprite.nextFrame();
                            this.context.hero.sprite.translate(0, -2);
                        }
                    } else if (this.step == 2) {
                        if (this.sprites[0].getX() >= 101) {
                            this.sprites[0].setFrame(6);
                            this.sprites[1].setFrame(6);
                            this.context.popup.hidden = false;
                            this.step = 3;
                        } else {
                            this.sprites[0].translate(2, 0);
                            this.sprites[1].translate(-2, 0);
                            this.sprites[0].nextFrame();
                            this.sprites[1].nextFrame();
                        }
                    } else if (this.step == 3) {
                        // As in scene 6, the hero climbs to Y 109 or less before the 31-paint
                        // bubble.
                        if (this.context.popup.textIndex == 8) {
                            this.context.popup.hidden = true;
                            if (this.context.hero.sprite.getY() <= 109) {
                                this.context.hero.sprite.setFrame(6);
                                graphics.drawImage(this.context.popup.bubbleImage, 0, 0, 20);
                                graphics.setColor(16750848);
                                graphics.drawString("将祝融之剑交给李长老", 2, 2, 20);
                                ++this.counter;
                                if (this.counter > 30) {
                                    this.step = 4;
                                    this.context.popup.hidden = false;
                                    this.sprites[0].setSequence(this.walkUpFrames);
                                    this.sprites[1].setSequence(this.walkUpFrames);
                                }
                            } else {
                                this.context.hero.sprite.nextFrame();
                                this.context.hero.sprite.translate(0, -2);
                            }
                        }
                    } else if (this.step == 4) {
                        if (this.context.popup.textIndex == 93) {
                            this.context.popup.hidden = true;
                            // counter carries 31 over from step 3, so the bubble shows for counts
                            // 32 to 60. After that counter is held at 61 on every paint, which
                            // keeps this else branch chosen while the pair climb.
                            ++this.counter;
                            if (this.counter <= 60) {
                                graphics.drawImage(this.context.popup.bubbleImage, 0, 0, 20);
                                graphics.setColor(16750848);
                                graphics.drawString("祝融之剑[任务完成]", 2, 2, 20);
                            } else {
                                this.counter = 61;
                                // The climb ends with sprites[0] at Y 109 or less, and then the
                                // pair turn left and right for the walk-off.
                                if (this.sprites[0].getY() <= 109) {
                                    this.sprites[0].setSequence(this.walkLeftFrames);
                                    this.sprites[1].setSequence(this.walkRightFrames);
                                    this.step = 5;
                                } else {
                                    this.sprites[0].translate(0, -2);
                                    this.sprites[1].translate(0, -2);
                                    this.sprites[0].nextFrame();
                                    this.sprites[1].nextFrame();
                                }
                            }
                        }
                    } else if (this.step == 5) {
                        if (this.sprites[0].getX() <= 80) {
                            this.context.stageChange = true;
                        } else {
                            this.sprites[0].translate(-2, 0);
                            this.sprites[1].translate(2, 0);
                            this.sprites[0].nextFrame();
                            this.sprites[1].nextFrame();
                        }
                    }
                    break;
                // Scene 18 splits the pair as scene 6 does and jumps from step 2 straight to step
                // 4, which waits for text 284; steps 1 and 3 are never used.
                case 18:
                    if (this.step > 0) {
                        this.sprites[0].draw(graphics);
                        this.sprites[1].draw(graphics);
                    }

                    if (this.step == 0) {
                        if (this.context.hero.sprite.getY() <= 140) {
                            this.context.hero.sprite.setFrame(6);
                            this.sprites[0].setPosition(this.context.hero.sprite.getX(), this.context.hero.sprite.getY());
                            this.sprites[1].setPosition(this.context.hero.sprite.getX(), this.context.hero.sprite.getY());
                            this.step = 2;
                        } else {
                            this.context.hero.sprite.nextFrame();
                            this.context.hero.sprite.translate(0, -2);
                        }
                    } else if (this.step == 2) {
                        if (this.sprites[0].getX() >= 101) {
                            this.sprites[0].setFrame(6);
                            this.sprites[1].setFrame(6);
                            this.context.popup.hidden = false;
                            // Skips step 3: the dialogue is unhidden and step 4 waits for text 284
                            // directly.
                            this.step = 4;
                        } else {
                            this.sprites[0].translate(2, 0);
                            this.sprites[1].translate(-2, 0);
                            this.sprites[0].nextFrame();
                            this.sprites[1].nextFrame();
                        }
                    } else if (this.step == 4) {
                        if (this.context.popup.textIndex == 284) {
                            this.context.popup.hidden = true;
                            this.step = 5;
                            this.sprites[0].setSequence(this.walkLeftFrames);
                            this.sprites[1].setSequence(this.walkRightFrames);
                        }
                    } else if (this.step == 5) {
                        if (this.sprites[0].getX() <= 80) {
                            this.context.stageChange = true;
                        } else {
                            this.sprites[0].translate(-2, 0);
                            this.sprites[1].translate(2, 0);
                            this.sprites[0].nextFrame();
                            this.sprites[1].nextFrame();
                        }
                    }
                    break;
                case 19:
                    // Anchored to the level scroll. As posX goes from -125 to -176, the image
                    // moves from X 172 to X 121.
                    graphics.drawImage(this.loader.scene.images[2], 297 + this.context.level.posX, 129, 20);
                    if (this.step > 2) {
                        this.sprites[1].draw(graphics);
                        this.sprites[0].draw(graphics);
                    }

                    if (this.step == 0) {
                        // Exact match with 3-pixel steps: posX must start at -125 plus a
                        // multiple of 3, or the scroll never stops.
                        if (this.context.level.posX == -125) {
                            // At the stop the hero turns to walkDownFrames and moves down in step
                            // 1 without any scrolling.
                            this.context.hero.sprite.setSequence(this.walkDownFrames);
                            this.step = 1;
                        } else {
                            this.context.hero.sprite.nextFrame();
                            this.context.level.posX -= 3;
                        }
                    } else if (this.step == 1) {
                        // The hero moves down 2 while Y is under 125 and 1 while Y is 125 to 127,
                        // so he stops on Y 128. For example, 119 goes 121, 123, 125, 126, 127,
                        // 128.
                        if (this.context.hero.sprite.getY() < 125) {
                            this.context.hero.sprite.nextFrame();
                            this.context.hero.sprite.translate(0, 2);
                        } else if (this.context.hero.sprite.getY() >= 125 && this.context.hero.sprite.getY() < 128) {
                            this.context.hero.sprite.nextFrame();
                            this.context.hero.sprite.translate(0, 1);
                        } else {
                            // On reaching Y 128 the hero turns to walkRightFrames; step 2 first
                            // scrolls the level and only then walks him.
                            this.context.hero.sprite.setSequence(this.walkRightFrames);
                            this.step = 2;
                        }
                    } else if (this.step == 2) {
                        // Scrolling resumes at 3 per paint from -125, and 17 paints reach -176
                        // exactly. Only then does the hero walk right: 2 per paint below X 103 and
                        // 1 per paint from 103 to 106, stopping on X 107.
                        if (this.context.level.posX == -176) {
                            if (this.context.hero.sprite.getX() < 103) {
                                this.context.hero.sprite.nextFrame();
                                this.context.hero.sprite.translate(2, 0);
                            } else if (this.context.hero.sprite.getX() >= 103 && this.context.hero.sprite.getX() < 107) {
                                this.context.hero.sprite.nextFrame();
                                this.context.hero.sprite.translate(1, 0);
                            } else {
                                // Frame 17 is the first entry of walkRightFrames; the pair start
                                // on the hero at X 107, Y 128.
                                this.context.hero.sprite.setFrame(17);
                                this.sprites[0].setPosition(this.context.hero.sprite.getX(), this.context.hero.sprite.getY());
                                this.sprites[1].setPosition(this.context.hero.sprite.getX(), this.context.hero.sprite.getY());
                                this.step = 3;
                            }
                        } else {
                            this.context.hero.sprite.nextFrame();
                            this.context.level.posX -= 3;
                        }
                    } else if (this.step == 3) {
                        // Both walk left from X 107 until sprites[0] is at 88 or less, which takes
                        // 10 paints and ends at 87.
                        if (this.sprites[0].getX() <= 88) {
                            this.sprites[0].setSequence(this.walkDownFrames);
                            this.sprites[1].setSequence(this.walkUpFrames);
                            this.step = 4;
                        } else {
                            this.sprites[0].nextFrame();
                            this.sprites[0].translate(-2, 0);
                            this.sprites[1].nextFrame();
                            this.sprites[1].translate(-2, 0);
                        }
                    } else if (this.step == 4) {
                        // sprites[0] goes down and sprites[1] up until sprites[0]'s Y is 141 or
                        // more; from the hero's Y 128 that is 7 paints, ending at 142 and 114.
                        if (this.sprites[0].getY() >= 141) {
                            this.sprites[0].setFrame(17);
                            this.sprites[1].setFrame(17);
                            this.context.popup.hidden = false;
                            this.step = 5;
                        } else {
                            this.sprites[0].nextFrame();
                            this.sprites[0].translate(0, 2);
                            this.sprites[1].nextFrame();
                            this.sprites[1].translate(0, -2);
                        }
                    } else if (this.step == 5 && this.context.popup.textIndex == 32) {
                        this.context.popup.hidden = true;
                        this.context.stageChange = true;
                    }
                    break;
                case 20:
                    // The pair are drawn only through step 1. Once step 1 sets stageChange they
                    // are no longer drawn.
                    if (this.step < 2) {
                        this.sprites[1].draw(graphics);
                        this.sprites[0].draw(graphics);
                    }

                    // Waits for text 28, then both walk right together until sprites[0]'s X is 107
                    // or more, and turn: sprites[0] up, sprites[1] down.
                    if (this.step == 0) {
                        if (this.context.popup.textIndex == 28) {
                            this.context.popup.hidden = true;
                            if (this.sprites[0].getX() < 107) {
                                this.sprites[0].nextFrame();
                                this.sprites[0].translate(2, 0);
                                this.sprites[1].nextFrame();
                                this.sprites[1].translate(2, 0);
                            } else {
                                this.sprites[0].setSequence(this.walkUpFrames);
                                this.sprites[1].setSequence(this.walkDownFrames);
                                this.step = 1;
                            }
                        }
                    } else if (this.step == 1) {
                        // They part vertically until sprites[0]'s Y is 128 or less; from 140, for
                        // example, that takes 6 paints.
                        if (this.sprites[0].getY() <= 128) {
                            this.step = 2;
                            this.context.stageChange = true;
                        } else {
                            this.sprites[0].nextFrame();
                            this.sprites[0].translate(0, -2);
                            this.sprites[1].nextFrame();
                            this.sprites[1].translate(0, 2);
                        }
                    }
                    break;
                // Scene 21: after the split and a wait for text 293, step 4 shakes the level
                // camera and step 5 walks the pair and the hero left and up out of view, with an
                // eight-cell clip looping through both steps.
                case 21:
                    // Drawn only in steps 4 and 5. Each cell of images[2] in the 54 by 54 window
                    // at (19, 93) lasts two paints, and the boolean from drawSlidingClip is not
                    // used, so the clip starts over at cell 0 every 16 paints. It uses the same
                    // tick and frameIndex fields as the call in scene 13.
                    if (this.step > 3 && this.step != 6) {
                        this.drawSlidingClip(this.images[2], 19, 93, 54, 54, graphics, 8);
                    }

                    if (this.step > 0) {
                        this.sprites[0].draw(graphics);
                        this.sprites[1].draw(graphics);
                    }

                    if (this.step == 0) {
                        // This approach matches scene 13: the hero climbs to Y 140 or less, and
                        // the pair split until sprites[0] is at X 101 or more.
                        if (this.context.hero.sprite.getY() <= 140) {
                            this.context.hero.sprite.setFrame(6);
                            this.sprites[0].setPosition(this.context.hero.sprite.getX(), this.context.hero.sprite.getY());
                            this.sprites[1].setPosition(this.context.hero.sprite.getX(), this.context.hero.sprite.getY());
                            this.step = 2;
                        } else {
                            this.context.hero.sprite.nextFrame();
                            this.context.hero.sprite.translate(0, -2);
                        }
                    } else if (this.step == 2) {
                        if (this.sprites[0].getX() >= 101) {
                            this.sprites[0].setFrame(6);
                            this.sprites[1].setFrame(6);
                            this.context.popup.hidden = false;
                            this.step = 3;
                        } else {
                            this.sprites[0].translate(2, 0);
                            this.sprites[1].translate(-2, 0);
                            this.sprites[0].nextFrame();
                            this.sprites[1].nextFrame();
                        }
                    } else if (this.step == 3) {
                        // Text 293 ends the dialogue, and the camera swings begin in step 4 on the
                        // next paint.
                        if (this.context.popup.textIndex == 293) {
                            this.context.popup.hidden = true;
                            this.step = 4;
                        }
                    } else if (this.step == 4) {
                        // The value written here is replaced before the paint ends: cameraOffset
                        // follows counter parity, 16 on odd counts and 32 on even ones. Counts 1
                        // to 11 only swing the camera, and on count 12 step 5 begins with counter
                        // at 12, the first turn token.
                        this.context.level.cameraOffset = 16;
                        ++this.counter;
                        if (this.counter % 2 == 0) {
                            this.context.level.cameraOffset = 32;
                        } else {
                            this.context.level.cameraOffset = 16;
                        }

                        if (this.counter > 11) {
                            this.step = 5;
                            this.counter = 12;
                            this.sprites[0].setSequence(this.walkLeftFrames);
                            this.sprites[1].setSequence(this.walkLeftFrames);
                            this.context.hero.sprite.setSequence(this.walkLeftFrames);
                        }
                    } else if (this.step == 5) {
                        if (this.sprites[0].getX() <= 38) {
                            // From here counter is a turn token, not a timer. At 12 sprites[1] may
                            // turn, at 13 the hero, at 14 sprites[0], and each turn raises it by
                            // one. So the three always switch to walkUpFrames in that order.
                            // sprites[0] cannot turn until the other two have each reached X 38 or
                            // less, however early it gets there.
                            if (this.counter == 14) {
                                this.counter = 15;
                                this.sprites[0].setSequence(this.walkUpFrames);
                                // The extra 1-pixel rise on turning shifts the climb's parity:
                                // from Y 140 the sprite is at 137 by the end of the turning paint
                                // and ends on 115.
                                this.sprites[0].translate(0, -1);
                            }

                            // sprites[0] climbs to Y 115 or less, then is hidden and step 6 sets
                            // stageChange from the next paint on; sprites[1] and the hero are not
                            // moved after that.
                            if (this.sprites[0].getY() <= 115) {
                                this.step = 6;
                                this.sprites[0].setVisible(false);
                            } else {
                                this.sprites[0].nextFrame();
                                this.sprites[0].translate(0, -2);
                            }
                        } else {
                            this.sprites[0].nextFrame();
                            this.sprites[0].translate(-2, 0);
                        }

                        if (this.sprites[1].getX() <= 38) {
                            if (this.counter == 12) {
                                this.counter = 13;
                                this.sprites[1].setSequence(this.walkUpFrames);
                            }

                            // sprites[1] hides at Y 115 or less but, unlike sprites[0], does not
                            // end the step.
                            if (this.sprites[1].getY() <= 115) {
                                this.sprites[1].setVisible(false);
                            } else {
                                this.sprites[1].nextFrame();
                                this.sprites[1].translate(0, -2);
                            }
                        } else {
                            this.sprites[1].nextFrame();
                            this.sprites[1].translate(-2, 0);
                        }

                        if (this.context.hero.sprite.getX() <= 38) {
                            if (this.counter == 13) {
                                this.counter = 14;
                                this.context.hero.sprite.setSequence(this.walkUpFrames);
                                this.context.hero.sprite.translate(0, -1);
                            }

                            // Here the hero is drawn by this scene only while he climbs, before
                            // each move; he is hidden at Y 115 or less.
                            if (this.context.hero.sprite.getY() <= 115) {
                                this.context.hero.sprite.setVisible(false);
                            } else {
                                this.context.hero.sprite.draw(graphics);
                                this.context.hero.sprite.nextFrame();
                                this.context.hero.sprite.translate(0, -2);
                            }
                        } else {
                            this.context.hero.sprite.nextFrame();
                            this.context.hero.sprite.translate(-2, 0);
                        }
                    } else if (this.step == 6) {
                        // Final phase: stageChange is set on every paint.
                        this.context.stageChange = true;
                    }
            }

        }
    }

    // Draws one cell of a horizontal image strip through a clip window; returns true once the last cell is reached.
    private boolean drawSlidingClip(Image image, int x, int y, int width, int height, Graphics graphics, int frameCount) {
        boolean finished = false;
        // The clip window limits drawing to one cell. Shifting the strip left by width times
        // frameIndex puts cell frameIndex under the window; for example, width 50 and cell 3 draws
        // the image at x minus 150.
        graphics.setClip(x, y, width, height);
        graphics.drawImage(image, x - width * this.frameIndex, y, 20);
        // Restores a full 240 by 320 clip, so later draws in paint are not cut to the window.
        graphics.setClip(0, 0, 240, 320);
        // tick counts calls, and frameIndex moves on every second one: calls 1 and 2 draw cell 0,
        // calls 3 and 4 draw cell 1, and so on.
        ++this.tick;
        if (this.tick % 2 == 0) {
            ++this.frameIndex;
        }

        // On the call where frameIndex reaches frameCount, both counters reset and true is
        // returned. That call itself drew cell frameCount minus 1, so with 6 cells the 12th call
        // returns true.
        if (this.frameIndex == frameCount) {
            this.frameIndex = 0;
            this.tick = 0;
            finished = true;
        }

        return finished;
    }

    /**
     * Shared game view: the hero sprite, the popup's text index, hidden flag and bubble image, the
     * level's map and scroll values, and the stageChange flag are all read or written through it.
     */
    GameView context;
    /**
     * Holds the current state's images; paint reads slots 0 and 2, and release nulls every slot.
     */
    Image[] images;
    /**
     * Actors for the current state; paint uses slots 0 to 3 (scene 3 uses all four), and many
     * scenes place slots 0 and 1 on the hero's position before moving them.
     */
    SpriteAnimation[] sprites;
    /**
     * Selects the case in paint; within this class it changes only in scene 1, which moves itself
     * to state 2.
     */
    int state;
    /**
     * Fills this object's images and sprites for a state; paint also reads images through its
     * scene field in scenes 13 and 19.
     */
    private ImageLoader loader;
    /**
     * Phase within the current scene, starting at 0; several scenes skip numbers, so a phase test
     * must match the values that scene actually assigns.
     */
    private int step = 0;
    /**
     * Frame count or turn token within a phase. It returns to 0 only in scene 1's switch to state
     * 2, so scenes 8 and 17 carry its value from one bubble phase into the next.
     */
    private int counter = 0;
    /**
     * Set on the first step-2 paint of scene 2, so the volume call happens once per object.
     */
    private boolean introShown;
    /**
     * Each walk sequence holds four frame numbers, each repeated three times in a 12-entry array;
     * scene 3's step 6 builds a shorter variant with two repeats.
     */
    int[] walkUpFrames = new int[]{7, 7, 7, 8, 8, 8, 9, 9, 9, 10, 10, 10};
    int[] walkDownFrames = new int[]{2, 2, 2, 3, 3, 3, 4, 4, 4, 5, 5, 5};
    int[] walkLeftFrames = new int[]{12, 12, 12, 13, 13, 13, 14, 14, 14, 15, 15, 15};
    int[] walkRightFrames = new int[]{17, 17, 17, 18, 18, 18, 19, 19, 19, 20, 20, 20};
    /**
     * tick and frameIndex keep drawSlidingClip's place between paints; they return to 0 only when
     * a strip reaches its last cell.
     */
    private int tick = 0;
    private int frameIndex = 0;
}
