/*
 * Runs the equipment enhancement screen. paint draws either the enhance form or a scrollable item
 * list, and it also drives the timed enhancement. handleKey moves between the form (mode 0) and
 * the two picker lists and checks a request before it starts. Both methods read and change the
 * shared inventory in host.mission.itemUse and the money in host.mission.playerStats. A confirmed
 * request only sets enhancing; later paint calls count enhanceTicks, apply the result at tick 81
 * and reset the panel after tick 95, while handleKey ignores keys meanwhile.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Enhancement screen. mode 0 is the enhance form, key 49 opens mode 1 to pick the equipment and
 * key 51 opens mode 2 to pick the extra item. itemUse.displayItems is a flat list of name/count pairs,
 * so entry n has its name at index 2n and its count at 2n+1.
 */
public final class EnhancePanel {
    private GameView host;

    /**
     * Only slots 1, 2, 3, 5 and 7 are loaded by the constructor; the other slots stay null.
     */
    Image[] images;
    /**
     * Chooses the mode-0 message in paint: 1 when no equipment is picked, 2 when money is below
     * the fee, 3 when there are too few 强化石, and 4 when the extra item does not match the level.
     */
    private int messageCode = 0;
    private boolean enhancing;
    /**
     * Frames since the enhancement started; the same number is also the pixel width of the
     * progress bar.
     */
    private int enhanceTicks = 0;
    /**
     * Counts the frames a message has been shown; paint closes the message on the 11th frame.
     */
    private int blinkTicks = 0;
    /**
     * Cursor row inside the visible window, from 0 up to visibleCount / 2 - 1.
     */
    private int slotIndex = 0;
    /**
     * Absolute entry index of the highlighted item, so its name is displayItems element
     * scrollOffset * 2, whatever the window position.
     */
    private int scrollOffset;
    private boolean canScrollUp;
    private boolean canScrollDown;
    private int listX = 26;
    private int listTop = 50;
    /**
     * Vertical shift applied to all list rows; it moves in steps of 26 pixels, the row pitch, as
     * the window scrolls.
     */
    private int listOffsetY = 0;
    /**
     * Counts displayItems elements, not entries, so the cap of 10 means at most five visible rows.
     */
    private int visibleCount;
    String equipName;
    /**
     * True while the detail view of the highlighted entry replaces the list.
     */
    private boolean selectMode;
    String extraItem;
    /**
     * Set to 500 or 1000 when the equipment is picked; 0 leaves the fee line blank.
     */
    private int fee;
    private int statusOffset = 0;
    private int mode;
    private boolean showMessage;
    /**
     * Offset of the scroll thumb below y 45, kept between 0 and 112 by the scroll keys.
     */
    private int scrollPixels;
    /**
     * Full inventory name of the picked equipment, level suffix included; this is the name removed
     * and re-added, while equipName is only displayed.
     */
    String baseItem = null;

    /**
     * Number of 强化石 an enhancement consumes: 1 below level 6 and 2 from level 6 on.
     */
    private int stoneCount;
    /**
     * Level digit of the picked equipment as a char; '0' stands for a name with no level suffix.
     */
    private char stoneLevel = '0';
    /**
     * Digits that count as a level suffix; '0' is left out on purpose of the isUpgradeable check,
     * which treats a trailing '0' separately.
     */
    private char[] levelChars = {
            '1', '2', '3', '4', '5', '6', '7', '8', '9'
    };

    /**
     * Loads the panel images and sizes the list window from the inventory as it is now.
     */
    public EnhancePanel(GameView view) {
        host = view;
        images = new Image[8];
        try {
            images[1] = Image.createImage("/ui/hcback.png");
            images[2] = Image.createImage("/ui/qha.png");
            images[3] = Image.createImage("/ui/wz1.png");
            images[5] = Image.createImage("/ui/czsm.png");
            images[7] = Image.createImage("/ui/qhs.png");
        } catch (IOException e) {
            e.printStackTrace();
        }
        visibleCount = host.mission.itemUse.displayItems.size();
        if (visibleCount > 10) {
            visibleCount = 10;
        }
    }

    public final void paint(Graphics g) {
        if (BattleCanvas.isTamperedKey11()) {
            return;
        }
        g.drawImage(host.mission.images[0], 0, 0, 20);
        g.drawImage(host.level.dialog.uiImage[4], 6, 4, 20);
        g.drawImage(host.level.dialog.uiImage[8], 26, 5, 20);
        g.drawImage(host.mission.images[31], 95, 22, 20);
        // The money counter moves right 6 pixels per extra digit, so 7 is drawn at x 139 and 500
        // at x 151; negative money is not drawn.
        if (host.mission.playerStats.money >= 0 && host.mission.playerStats.money < 10) {
            host.mission.drawNumber(host.mission.images[4], g, host.mission.playerStats.money, 139, 26);
        } else if (host.mission.playerStats.money >= 10 && host.mission.playerStats.money < 100) {
            host.mission.drawNumber(host.mission.images[4], g, host.mission.playerStats.money, 145, 26);
        } else if (host.mission.playerStats.money >= 100 && host.mission.playerStats.money < 1000) {
            host.mission.drawNumber(host.mission.images[4], g, host.mission.playerStats.money, 151, 26);
        } else if (host.mission.playerStats.money >= 1000 && host.mission.playerStats.money < 10000) {
            host.mission.drawNumber(host.mission.images[4], g, host.mission.playerStats.money, 157, 26);
        } else if (host.mission.playerStats.money >= 10000) {
            host.mission.drawNumber(host.mission.images[4], g, host.mission.playerStats.money, 163, 26);
        }
        g.drawImage(MainCanvas.frameImage, 3, 3, 20);
        // Modes 1 and 2 share one list view; they differ only in the selection rule in handleKey.
        if (mode != 0) {
            g.drawImage(host.mission.images[42], 11, 197, 20);
            g.drawImage(host.mission.images[3], 136, 197, 20);
            // In detail view only the highlighted entry's detail is drawn, and the list below is
            // skipped.
            if (selectMode) {
                host.mission.itemUse.drawItemDetail(g, scrollOffset);
                g.drawImage(host.mission.images[41], 64, 199, 20);
                return;
            }
            // Five row backgrounds 26 pixels apart match the five entries visibleCount allows.
            g.drawImage(host.mission.images[29], 3, 39, 20);
            g.drawImage(host.mission.images[29], 3, 65, 20);
            g.drawImage(host.mission.images[29], 3, 91, 20);
            g.drawImage(host.mission.images[29], 3, 117, 20);
            g.drawImage(host.mission.images[29], 3, 143, 20);
            g.drawImage(host.mission.images[30], 163, 39, 20);
            g.drawImage(host.mission.images[33], 64, 199, 20);
            g.drawImage(host.mission.images[34], 164, 45 + scrollPixels, 20);
            g.setColor(16777215);
            g.setClip(0, 39, 176, 129);
            int itemIndex;
            int row;
            // Both scroll flags are recomputed every frame from scrollOffset, and the scroll keys
            // in handleKey rely on them.
            if (scrollOffset == 0) {
                canScrollUp = false;
            } else {
                canScrollUp = true;
            }
            // The last entry's index is size / 2 - 1; with 4 entries, that is 8 elements,
            // scrolling down stops at index 3.
            if (scrollOffset == host.mission.itemUse.displayItems.size() / 2 - 1) {
                canScrollDown = false;
            } else {
                canScrollDown = true;
            }
            itemIndex = 0;
            // Every entry is drawn, one row per name/count pair; the clip set above hides rows
            // that listOffsetY has pushed outside the window.
            for (row = 0; itemIndex < host.mission.itemUse.displayItems.size(); ++row) {
                host.mission.itemUse.drawItemRow(g, itemIndex, row, listX, listTop, listOffsetY);
                itemIndex += 2;
            }
            g.setClip(0, 0, 240, 320);
            // The cursor y uses the same 26-pixel pitch as the rows, starting at 46.
            g.drawImage(host.mission.images[20], 6, 26 * slotIndex + 46, 20);
        } else {
            g.drawImage(host.mission.images[43], 136, 197, 20);
            g.setClip(0, 39, 176, 75);
            g.drawImage(images[1], 6, 39, 20);
            g.setClip(0, 0, 240, 320);
            g.drawImage(MainCanvas.frameImage, 3, 120, 20);
            g.drawImage(MainCanvas.frameImage, 3, 138, 20);
            g.drawImage(images[3], 41, 122, 20);
            g.drawImage(host.mission.images[57], 6, 159, 20);
            g.drawImage(host.mission.images[36], 12, 48, 20);
            g.drawImage(host.mission.images[36], 12, 72, 20);
            g.drawImage(host.mission.images[36], 12, 96, 20);
            g.drawImage(host.mission.images[36], 32, 125, 20);
            g.drawImage(host.mission.images[36], 32, 144, 20);
            g.drawImage(images[2], 11, 197, 20);
            g.setColor(16777215);
            // Each form line shows only its label until the matching picker has filled the value.
            if (equipName != null) {
                g.drawString("装备:" + equipName, 21, 52 - GameMidlet.font.getHeight() / 2, 20);
            } else {
                g.drawString("装备:", 21, 52 - GameMidlet.font.getHeight() / 2, 20);
            }
            if (extraItem != null) {
                g.drawString("附加道具:" + extraItem, 21, 52 - GameMidlet.font.getHeight() / 2 + 24, 20);
            } else {
                g.drawString("附加道具:", 21, 52 - GameMidlet.font.getHeight() / 2 + 24, 20);
            }
            if (fee != 0) {
                g.drawString("手续费:" + fee, 21, 52 - GameMidlet.font.getHeight() / 2 + 48, 20);
            } else {
                g.drawString("手续费:", 21, 52 - GameMidlet.font.getHeight() / 2 + 48, 20);
            }
            // The stone requirement appears only after equipment is picked, because stoneCount is
            // 0 until then.
            if (stoneCount != 0) {
                g.drawImage(images[7], 10, 23, 20);
                host.mission.drawNumber(host.mission.images[4], g, stoneCount, 68, 27);
            }
            // The clip shows one 11-pixel band of images[5]. A statusOffset of 0, -11, -33 or -44
            // selects band 0, 1, 3 or 4: idle, in progress, success or failure.
            g.setClip(108, 166, 62, 11);
            g.drawImage(images[5], 108, 166 + statusOffset, 20);
            g.setClip(0, 0, 240, 320);
            // Ticks 1 to 80 only widen the progress bar, tick 81 applies the result exactly once,
            // ticks 82 to 95 keep showing it, and tick 96 resets the panel.
            if (enhancing) {
                ++enhanceTicks;
                if (enhanceTicks > 80) {
                    if (enhanceTicks == 81) {
                        // With an extra item the enhancement always succeeds, and the extra item
                        // is consumed together with the base item.
                        if (extraItem != null) {
                            host.mission.itemUse.removeItem(baseItem);
                            host.mission.itemUse.removeItem(extraItem);
                            host.mission.itemUse.addItem(incrementSuffix(baseItem));
                            statusOffset = -33;
                        } else if (Math.abs(host.random.nextInt() % 2) == 0) {
                            host.mission.itemUse.removeItem(baseItem);
                            host.mission.itemUse.addItem(incrementSuffix(baseItem));
                            statusOffset = -33;
                        } else {
                            // On failure the base item is removed and nothing replaces it.
                            host.mission.itemUse.removeItem(baseItem);
                            statusOffset = -44;
                        }

                        // Stones and fee are taken on both outcomes, and rebuildItems runs after
                        // all removals and additions of this tick.
                        for (int i = 0; i < stoneCount; ++i) {
                            host.mission.itemUse.removeItem("强化石");
                        }

                        host.mission.playerStats.money -= fee;
                        host.mission.itemUse.rebuildItems();
                    } else if (enhanceTicks > 95) {
                        // Puts every field back to its starting value so the next enhancement
                        // starts from an empty form; visibleCount is recomputed because the
                        // inventory has changed.
                        scrollPixels = 0;
                        stoneLevel = '0';
                        statusOffset = 0;
                        baseItem = null;
                        stoneCount = 0;
                        messageCode = 0;
                        enhancing = false;
                        enhanceTicks = 0;
                        blinkTicks = 0;
                        slotIndex = 0;
                        scrollOffset = 0;
                        canScrollUp = false;
                        canScrollDown = false;
                        listX = 26;
                        listTop = 50;
                        listOffsetY = 0;
                        equipName = null;
                        selectMode = false;
                        extraItem = null;
                        fee = 0;
                        mode = 0;
                        showMessage = false;
                        visibleCount = host.mission.itemUse.displayItems.size();
                        if (visibleCount > 10) {
                            visibleCount = 10;
                        }
                    }
                }
            }
            // The clip width follows enhanceTicks, so the bar grows one pixel per frame up to 95
            // and vanishes after the reset.
            g.setClip(11, 169, enhanceTicks, 5);
            g.drawImage(host.mission.images[59], 11, 169, 20);
            g.setClip(0, 0, 240, 320);
        }

        // A message stays up for 11 frames, and handleKey ignores every key while it is showing.
        if (showMessage) {
            g.drawImage(host.talkImage, 0, 92, 20);
            g.setColor(16777215);
            // In mode 1 a message means the picked item failed isUpgradeable; in mode 2 it means
            // the item is not an extra stone.
            if (mode == 1) {
                g.setColor(16777215);
                g.drawString("无法强化！", 2, 94, 20);
            } else if (mode == 0) {
                switch (messageCode) {
                    case 1:
                        g.setColor(16777215);
                        g.drawString("没有装备！", 2, 94, 20);
                        break;
                    case 2:
                        g.setColor(16777215);
                        g.drawString("银两不足！", 2, 94, 20);
                        break;
                    case 3:
                        g.setColor(16777215);
                        g.drawString("强化石不够！", 2, 94, 20);
                        break;
                    case 4:
                        g.setColor(16777215);
                        g.drawString("搭配错误，无法强化！", 2, 94, 20);
                }
            } else if (mode == 2) {
                g.setColor(16777215);
                g.drawString("无法附加！", 2, 94, 20);
            }

            ++blinkTicks;
            if (blinkTicks > 10) {
                blinkTicks = 0;
                showMessage = false;
            }
        }
    }

    /**
     * Returns early on each key while a message or an enhancement is running, so state can only
     * change between them.
     */
    public final void handleKey(int key) {
        if (BattleCanvas.isTamperedKey11Again()) {
            return;
        }
        if (showMessage) {
            return;
        }
        if (enhancing) {
            return;
        }
        switch (key) {
            // -7 goes back from a picker to the form; from the form it closes the panel.
            case -7:
                if (mode != 0) {
                    mode = 0;
                    return;
                }

                // release runs before the host drops its reference, and then control passes to
                // dialog 11.
                host.enhancePanel.release();
                host.enhancePanel = null;
                host.level.dialog.open(11);
                host.level.hasPendingEvent = true;
                host.actionQueued = true;
                break;
            case -6:
                // In the form, -6 checks equipment, money, stones and the extra-item match in that
                // order, and stops at the first failure with that message code.
                if (mode == 0) {
                    if (equipName == null) {
                        messageCode = 1;
                        showMessage = true;
                        return;
                    }

                    if (host.mission.playerStats.money < fee) {
                        messageCode = 2;
                        showMessage = true;
                        return;
                    }

                    int owned = 0;
                    int index = 0;

                    EnhancePanel panel;
                    // Finds the count of 强化石; setting index to 9999 ends the loop after the match,
                    // and owned stays 0 when there are none.
                    for (panel = this; index < panel.host.mission.itemUse.displayItems.size(); index += 2) {
                        if (panel.host.mission.itemUse.displayItems.elementAt(index).equals("强化石")) {
                            owned = Integer.parseInt(panel.host.mission.itemUse.displayItems.elementAt(index + 1).toString());
                            index = 9999;
                        }
                    }

                    if (owned < panel.stoneCount) {
                        messageCode = 3;
                        showMessage = true;
                        return;
                    }

                    if (panel.extraItem != null) {
                        // 乾坤石 is allowed only below level 5 and 昆仑石 only from level 5 on; for
                        // example, a level 4 item with 昆仑石 gives message 4.
                        if (panel.extraItem.endsWith("乾坤石") && Integer.parseInt((new StringBuffer(String.valueOf(panel.stoneLevel))).toString()) >= 5) {
                            panel.messageCode = 4;
                            panel.showMessage = true;
                            return;
                        }

                        if (panel.extraItem.endsWith("昆仑石") && Integer.parseInt((new StringBuffer(String.valueOf(panel.stoneLevel))).toString()) < 5) {
                            panel.messageCode = 4;
                            panel.showMessage = true;
                            return;
                        }

                        if (showMessage) {
                            break;
                        }
                    }

                    // Band 1 of the status strip plus the enhancing flag hand the rest of the work
                    // to paint.
                    panel.statusOffset = -11;
                    panel.enhancing = true;
                    return;
                } else {
                    if (mode == 1) {
                        if (host.mission.itemUse.displayItems.size() <= 0) {
                            return;
                        }

                        // The highlighted entry's name sits at element scrollOffset * 2 of the
                        // name/count list.
                        String item = host.mission.itemUse.displayItems.elementAt(scrollOffset << 1).toString();
                        // Reset before isUpgradeable so that a name without a level digit counts
                        // as level 0. A rejected item gets the kept base item's level back.
                        char keptLevel = stoneLevel;
                        stoneLevel = '0';
                        if (isUpgradeable(item)) {
                            baseItem = item;
                            equipName = stripPrefixChars(item);
                            mode = 0;
                            // stoneLevel was set by isUpgradeable; a name ending in +5 gives fee
                            // 500 and one stone, and +6 gives 1000 and two.
                            if (Integer.parseInt((new StringBuffer(String.valueOf(stoneLevel))).toString()) < 6) {
                                fee = 500;
                                stoneCount = 1;
                            } else {
                                fee = 1000;
                                stoneCount = 2;
                            }
                        } else {
                            // On rejection mode stays 1, so paint shows the mode-1 message over
                            // the list.
                            stoneLevel = keptLevel;
                            showMessage = true;
                        }

                        // Picking from the detail view also closes it and sets itemUse.inUseMode.
                        if (selectMode) {
                            host.mission.itemUse.inUseMode = true;
                            selectMode = false;
                            return;
                        }
                        break;
                    }

                    if (mode == 2) {
                        if (host.mission.itemUse.displayItems.size() <= 0) {
                            return;
                        }

                        String candidate;
                        // Only names ending in one of the two extra stones are accepted; anything
                        // else keeps mode 2 and shows its message.
                        if ((candidate = host.mission.itemUse.displayItems.elementAt(scrollOffset << 1).toString()).endsWith("乾坤石") || candidate.endsWith("昆仑石")) {
                            extraItem = candidate;
                            mode = 0;
                        } else {
                            showMessage = true;
                        }

                        if (selectMode) {
                            host.mission.itemUse.inUseMode = true;
                            selectMode = false;
                            return;
                        }
                        break;
                    }
                }
                break;
            // -5 or the '5' key works only in a picker list that has entries.
            case -5:
            case 53:
                if (mode == 0) {
                    return;
                }

                if (host.mission.itemUse.displayItems.size() <= 0) {
                    return;
                }

                // Toggles the detail view of the selected entry, which paint draws with
                // itemUse.drawItemDetail.
                host.mission.itemUse.inUseMode = true;
                if (!selectMode) {
                    selectMode = true;
                    return;
                }

                selectMode = false;
                return;
            case -2:
            case 56:
                if (mode == 0) {
                    return;
                }

                if (host.mission.itemUse.displayItems.size() <= 0) {
                    return;
                }

                if (selectMode) {
                    return;
                }

                // At the last visible row the rows shift up 26 pixels and scrollOffset advances
                // while slotIndex stays put; elsewhere slotIndex and scrollOffset advance
                // together.
                if (canScrollDown) {
                    if (slotIndex == visibleCount / 2 - 1) {
                        listOffsetY -= 26;
                        ++scrollOffset;
                    }

                    // With 5 entries (10 elements) the thumb steps 112 / ((10 - 2) / 2) = 28
                    // pixels; canScrollDown is false for a single entry, so the divisor is at
                    // least 1 here.
                    scrollPixels += 112 / ((host.mission.itemUse.displayItems.size() - 2) / 2);
                    if (scrollOffset + 1 == host.mission.itemUse.displayItems.size() / 2) {
                        scrollPixels = 112;
                    }

                    if (slotIndex < visibleCount / 2 - 1) {
                        ++slotIndex;
                        ++scrollOffset;
                        return;
                    }
                }
                break;
            case -1:
            case 50:
                if (mode == 0) {
                    return;
                }

                // Returning for a single entry also keeps the divisor (size - 2) / 2 below from
                // being 0.
                if (host.mission.itemUse.displayItems.size() <= 2) {
                    return;
                }

                if (selectMode) {
                    return;
                }

                // At the top visible row the rows shift down 26 pixels instead of the cursor
                // moving.
                if (canScrollUp && slotIndex == 0) {
                    listOffsetY += 26;
                    --scrollOffset;
                }

                scrollPixels -= 112 / ((host.mission.itemUse.displayItems.size() - 2) / 2);
                if (scrollOffset == 0) {
                    scrollPixels = 0;
                }

                if (slotIndex > 0) {
                    --scrollOffset;
                    --slotIndex;
                    return;
                }
                break;
            // The '1' key (code 49) opens the equipment picker and the '3' key (code 51) opens the
            // extra-item picker, both only from the form.
            case 49:
                if (mode == 0) {
                    mode = 1;
                    return;
                }
                break;
            case 51:
                if (mode == 0) {
                    mode = 2;
                    return;
                }
        }
    }

    /**
     * Raises a trailing level digit by one, or appends +1 when there is none: X+3 becomes X+4, X
     * becomes X+1, and X+9 becomes X+10.
     */
    private String incrementSuffix(String name) {
        StringBuffer buffer;
        boolean hasLevel = false;
        (buffer = new StringBuffer()).append(name);
        char last = buffer.charAt(buffer.length() - 1);

        // Setting i to 9999 stops the scan after the first matching digit.
        for (int i = 0; i < levelChars.length; ++i) {
            if (last == levelChars[i]) {
                buffer.deleteCharAt(buffer.length() - 1);
                i = 9999;
                hasLevel = true;
            }
        }

        int next;
        if (hasLevel) {
            next = Integer.parseInt((new StringBuffer(String.valueOf(last))).toString()) + 1;
        } else {
            buffer.append("+");
            next = 1;
        }

        buffer.append(next);
        return buffer.toString();
    }

    /**
     * Removes up to two leading characters listed in itemUse.markerChars. Both tests use the
     * characters as they were before any removal, and each removal deletes index 0. The name needs
     * at least two characters, or charAt(1) throws.
     */
    private String stripPrefixChars(String name) {
        StringBuffer buffer;
        (buffer = new StringBuffer()).append(name);
        char first = buffer.charAt(0);
        char second = buffer.charAt(1);

        int i;
        for (i = 0; i < host.mission.itemUse.markerChars.length; ++i) {
            if (first == host.mission.itemUse.markerChars[i]) {
                buffer.deleteCharAt(0);
            }
        }

        for (i = 0; i < host.mission.itemUse.markerChars.length; ++i) {
            if (second == host.mission.itemUse.markerChars[i]) {
                buffer.deleteCharAt(0);
            }
        }

        return buffer.toString();
    }

    /**
     * True when the name, after removing prefix characters and any "+digit" suffix, ends with one
     * of the first 42 itemNameTable names. It also sets stoneLevel from that digit as a side effect.
     */
    private boolean isUpgradeable(String name) {
        boolean found = false;
        StringBuffer buffer;
        (buffer = new StringBuffer()).append(name);
        char first = buffer.charAt(0);
        char second = buffer.charAt(1);

        int i;
        for (i = 0; i < host.mission.itemUse.markerChars.length; ++i) {
            if (first == host.mission.itemUse.markerChars[i]) {
                buffer.deleteCharAt(0);
            }
        }

        for (i = 0; i < host.mission.itemUse.markerChars.length; ++i) {
            if (second == host.mission.itemUse.markerChars[i]) {
                buffer.deleteCharAt(0);
            }
        }

        char last;
        // 48 is '0', so a name ending in 0, such as one already raised to +10, is rejected at
        // once.
        if ((last = buffer.charAt(buffer.length() - 1)) == 48) {
            return false;
        } else {
            for (i = 0; i < levelChars.length; ++i) {
                if (last == levelChars[i]) {
                    stoneLevel = levelChars[i];
                    // The second deletion removes the character before the digit, the + that
                    // incrementSuffix writes.
                    buffer.deleteCharAt(buffer.length() - 1);
                    buffer.deleteCharAt(buffer.length() - 1);
                    i = 9999;
                }
            }

            for (i = 0; i < 42; ++i) {
                if (buffer.toString().endsWith(host.mission.itemUse.itemNameTable[i])) {
                    found = true;
                    i = 9999;
                }
            }

            return found;
        }
    }

    /**
     * handleKey calls this just before the host discards the panel; it clears the images and the
     * three item names.
     */
    public final void release() {
        if (BattleCanvas.isTamperedKey11()) {
            return;
        }

        for (int i = 0; i < images.length; ++i) {
            images[i] = null;
        }

        equipName = null;
        extraItem = null;
        baseItem = null;
    }
}
