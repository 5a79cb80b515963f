/*
 * Runs an inventory screen. itemNames holds one coded name per owned copy, rebuildItems folds it
 * into name/count pairs in displayItems, and drawPanel paints the scrolling list, a detail view or
 * a three-row target menu. A coded name may begin with up to two marker characters from
 * markerChars, one per socketed stone, and may end in "+N"; buildItemLabel strips both to find the
 * item's index in the parallel tables. onKeyPressed moves the cursor and, in target mode, equips
 * or consumes the item through the shared GameData. The outcome waits in resultCode until
 * drawPanel has shown its message, and only then does drawPanel remove the used copy.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class ItemUsePanel {

    /**
     * One entry per owned copy, kept in insertion order and with duplicates. Each entry is a coded
     * name with optional leading marker characters and an optional "+N" suffix. Changes made
     * through addItem or removeItem reach the list only after rebuildItems runs.
     */
    Vector itemNames;

    /**
     * Indexed by selectedIndex, with 78 entries, parallel to itemDescriptions and itemPrices. The
     * code groups the indices as follows: 0-14 raise attack and 15-29 raise defense, both in
     * blocks of five tied to one character each; 30-41 are accessories in blocks of three by stat
     * (hp, mp, accuracy, crit); 42-47 are restoratives; 48-66 are stones; 67 onward are special
     * and quest items.
     */
    String[] itemNameTable = {
            "双刃剑", "巨齿剑", "龙渊剑", "盘瓠剑(1孔)", "巨阙剑(2孔)",
            "桃木剑", "龙鳞剑", "清霜剑", "指尘剑(1孔)", "龙吟剑(2孔)",
            "竹节杖", "松纹杖", "青铜杖", "镔铁杖(1孔)", "玄冥杖(2孔)",
            "青铜战甲", "明光战甲", "玄铁战甲", "百炼金甲(1孔)", "玄武钢铠(2孔)",
            "鹿皮细甲", "明光细甲", "雁翎细甲", "紫薇软甲(1孔)", "冰魄银甲(2孔)",
            "修行法袍", "地灵法袍", "麒麟法袍", "祭天法袍(1孔)", "玄天战袍(2孔)",
            "赤铜项链", "琥珀项链(1孔)", "青龙玉佩(2孔)", "翡翠手镯", "玄武手镯(1孔)",
            "紫煌佩(2孔)", "玉玲珑", "水晶勾玉(1孔)", "玄玉法戒(2孔)", "辟邪珠",
            "龙牙挂饰(1孔)", "金刚印(2孔)", "观音草", "止血散", "万灵丹",
            "神仙茶", "蛇衔果", "天神丹", "淬火石", "刚玉石", "月牙石",
            "半月石", "凝心石", "疾风石", "强化石", "火精石", "火神石",
            "磐纹石", "伏羲石", "黄泉石", "天麟石", "紫阳石", "洛神石",
            "八方石", "天魁石", "雁行石", "风霆石", "火灵珠", "六甲天书",
            "九圣丹", "乾坤石", "昆仑石", "魔族信件", "铁匠包裹", "八卦镜",
            "金钥匙", "木灵珠", "祝融之剑"
    };

    /**
     * Description line drawn under the name in drawItemDetail, one entry per itemNameTable entry
     * in the same order.
     */
    String[] itemDescriptions = {
            "精钢锻造的大型剑。", "有剑齿的单刃巨剑。", "刻有龙纹的大型剑。",
            "迅猛轻巧的巨剑。", "锋锐无匹的巨剑。", "桃木削成的法剑。",
            "刻有龙纹的法剑。", "剑身若霜的利剑。", "古朴的道宗法剑。",
            "龙魂化成的神剑。", "青竹制的竹杖。", "苍松削成的木杖。",
            "青铜雕饰的法杖。", "印有花纹的铁杖。", "古朴的玄铁法杖。",
            "青铜制作的战甲。", "精钢打造的战甲。", "玄铁锻造的重铠。",
            "金刚百炼成的重甲。", "胸前刻兽首的重铠。", "硬鹿皮缝制的皮甲。",
            "薄钢片串成的细甲。", "钢片编成的甲胄。", "金丝编织的甲胄。",
            "冰魂丝凝成的甲胄。", "道家所穿的法袍。", "韧丝编成的法袍。",
            "绣有麒麟图的法袍。", "巫祝祭天穿的法袍。", "巫祝战时穿的法袍。",
            "赤铜烧制成的项链。", "镶有琥珀的项链。", "刻有龙纹的玉佩。",
            "翡翠制的手镯。", "硬玉制的手镯。", "紫玉制的稀宝。",
            "精美的玉石。", "倭国的神器。", "刻有咒文的玉戒。",
            "青色宝珠。", "兽牙形状的金饰。", "古老的金印。",
            "活血益气的草药。", "还原身体状态的药。", "能医治万病的神丹。",
            "补精益气的茶水。", "凝神定气的果实。", "集天地精元的丹药。",
            "秘石，可镶嵌武器。", "秘石，可镶嵌防具。", "秘石，可镶嵌首饰。",
            "秘石，可镶嵌首饰。", "秘石，可镶嵌法宝。", "秘石，可镶嵌法宝。",
            "秘石，可强化装备。", "秘石，可镶嵌武器。", "秘石，可镶嵌武器。",
            "秘石，可镶嵌防具。", "秘石，可镶嵌防具。", "秘石，可镶嵌饰品。",
            "秘石，可镶嵌饰品。", "秘石，可镶嵌饰品。", "秘石，可镶嵌饰品。",
            "秘石，可镶嵌法宝。", "秘石，可镶嵌法宝。", "秘石，可镶嵌法宝。",
            "秘石，可镶嵌法宝。", "火神的珠子。", "道教的法术秘籍。",
            "增强悟性的丹药。", "秘石,可强化时附加。", "秘石,可强化时附加。",
            "有奇怪符号的信。", "铁匠丢失的包裹。", "铜铸的八卦古镜。",
            "纯金所制。", "上古法宝。", "火神祝融的剑。"
    };

    /**
     * Effect labels for items 42 and up only, read as itemEffects[selectedIndex - 42], so its 36
     * entries cover indices 42 to 77. When drawn, labels ending in "+" are followed by the
     * itemBonuses value.
     */
    String[] itemEffects = {
            "生命+", "生命+", "生命+", "真气+", "真气+", "真气+", "攻击+", "防御+",
            "生命+", "真气+", "命中+", "暴击+", "", "攻击+", "攻击+", "防御+",
            "防御+", "生命+", "生命+", "真气+", "真气+", "命中+", "命中+", "暴击+",
            "暴击+", "攻击+", "等级+", "元神+", "1-5强化100%成功。",
            "5-10强化100%成功。", "<任务物品>", "<任务物品>", "<任务物品>",
            "可开启金箱子。", "<任务物品>", "<任务物品>"
    };

    /**
     * Price drawn after the ￥ sign in the detail view, parallel to itemNameTable; every entry from
     * index 67 on is zero.
     */
    int[] itemPrices = {
            500, 900, 1600, 4400, 6000, 300, 600, 1500, 4200, 6400,
            400, 800, 1800, 4400, 7000, 600, 1400, 2000, 5600, 7200,
            400, 1200, 1800, 4800, 6600, 300, 800, 1400, 4600, 6200,
            500, 2000, 3000, 500, 2000, 3000, 500, 2000, 3000, 500,
            2000, 3000, 100, 150, 300, 100, 150, 300, 200, 200, 200,
            200, 200, 200, 200, 600, 1800, 600, 1800, 600, 1800, 600,
            1800, 600, 1800, 600, 1800, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
    };

    /**
     * Base stat value per item, with 70 entries covering indices 0 to 69. Equipment adds
     * enhanceLevel times a per-stat step on top of it: 5 for attack, 3 for defense, 25 for hp or
     * mp, 1 for accuracy or crit. Index 69 holds 5000, the same amount onKeyPressed adds to
     * spirit. Neither drawItemDetail nor onKeyPressed reads this array for indices 70 and up.
     */
    int[] itemBonuses = {
            10, 15, 20, 30, 50, 8, 12, 18, 24, 48, 5, 10, 16, 22, 46, 5,
            12, 18, 26, 36, 4, 8, 14, 22, 32, 3, 6, 12, 21, 33, 55, 80, 200,
            53, 80, 150, 3, 6, 9, 3, 6, 9, 50, 180, 300, 30, 120, 200, 5,
            6, 100, 100, 1, 5, 0, 12, 18, 10, 15, 200, 300, 200, 300, 5, 8,
            10, 15, 20, 1, 5000
    };

    /**
     * Socket markers: a coded name may begin with one or two of these characters, and a marker's
     * position i selects effectNames[i] and bonusValues[i]. onKeyPressed groups the positions by
     * stat: 0,6,7 attack; 1,8,9 defense; 2,10,11 hp; 3,12,13 mp; 4,14,15 accuracy; 5,16,17 crit.
     * The last two groups are drawn as percentages.
     */
    char[] markerChars = {'!', '@', '#', '$', '%', '^', '&', '*', '(', ')',
            '_', '+', '=', '/', '[', ']', '{', '}'};

    /**
     * Bonus added per socket marker, read at that marker's position in markerChars, both when the
     * detail view draws socket lines and when onKeyPressed applies them.
     */
    int[] bonusValues = {6, 5, 100, 100, 1, 5, 12, 18, 10, 15, 200, 300, 200,
            300, 2, 3, 10, 15, 18};

    /**
     * Label per marker position; the detail view's socket lines append bonusValues[i] to it.
     */
    private String[] effectNames = {
            "淬火石：攻击+", "刚玉石：防御+", "月牙石：生命+", "半月石：真气+",
            "凝心石：命中+", "疾风石：暴击+", "火精石：攻击+", "火神石：攻击+",
            "磐纹石：防御+", "伏羲石：防御+", "黄泉石：生命+", "天麟石：生命+",
            "紫阳石：真气+", "洛神石：真气+", "八方石：命中+", "天魁石：命中+",
            "雁行石：暴击+", "风霆石：暴击+"
    };

    /**
     * Flattened name/count pairs built by rebuildItems. Element 2k is the k-th distinct coded name
     * and element 2k+1 is its count as a decimal string, so row k is read at k << 1.
     */
    Vector displayItems;
    private GameData game;
    /**
     * Row of the highlight inside the visible window, from 0 to visibleRows/2 - 1; the highlight
     * is drawn at y = 26 * cursorRow + 46.
     */
    private int cursorRow;
    /**
     * Row number of the selected item in the whole list: the rows scrolled off the top plus
     * cursorRow. Every cursor or scroll step changes it together with cursorRow or scrollPixels.
     */
    private int listOffset;
    /**
     * Number of displayItems elements that fit, capped at 10, so visibleRows / 2 is the number of
     * rows, at most five.
     */
    private int visibleRows;
    /**
     * Vertical shift of the list in pixels. It is zero or negative and changes only in steps of
     * 26, one row height.
     */
    private int scrollPixels;

    /**
     * Full coded name of the selected row, markers and suffix included, as set by buildItemLabel.
     * This string is what gets written into an equipment slot and what the socket markers are read
     * from.
     */
    private String currentCode;

    /**
     * Set by the key handler so that buildItemLabel resolves the selected row; buildItemLabel
     * clears it once the name matches a table entry.
     */
    boolean inUseMode;
    /**
     * True while the detail view replaces the list; the fire keys toggle it.
     */
    private boolean confirmMode;
    /**
     * Character chosen in the target menu, 0 to 2 in the menu's row order, wrapping at both ends.
     * It also indexes the playerStats arrays and picks the accessory slot.
     */
    private int targetIndex;
    /**
     * 0 while no outcome is pending, 1 after a successful use, 2 when the item cannot be used.
     * While it is non-zero, onKeyPressed ignores every key.
     */
    private int resultCode;
    /**
     * Level parsed from a "+N" suffix, 1 to 10, or 0 for a plain name.
     */
    private int enhanceLevel;
    /**
     * True while the target menu is shown instead of the list.
     */
    private boolean targetSelecting;
    /**
     * Counts the frames the result message has been shown; drawPanel acts once it passes 15.
     */
    private byte animTimer;
    private boolean enhanced;
    /**
     * Index into itemNameTable and its parallel arrays for the row buildItemLabel last resolved.
     * It keeps its previous value when no entry matches.
     */
    int selectedIndex;
    /**
     * Set by drawPanel during a paint and read by the next key press, so after the list changes it
     * reflects the state of the last paint.
     */
    private boolean canScrollDown;
    private boolean canScrollUp;
    /**
     * Offset of the scroll-bar thumb in pixels, from 0 to 112, added to y 45 when drawn.
     */
    private int scrollY;

    /**
     * Starts with empty lists; rebuildItems returns at once here because itemNames is still empty.
     */
    public ItemUsePanel(GameData game) {
        this.cursorRow = 0;
        this.listOffset = 0;
        this.visibleRows = 0;
        this.canScrollDown = false;
        this.canScrollUp = false;

        this.game = game;
        itemNames = new Vector();
        displayItems = new Vector();
        rebuildItems();
    }

    /**
     * Appends one copy; duplicates are kept so that rebuildItems can count them.
     */
    public final void addItem(String itemName) {
        itemNames.addElement(itemName);
    }

    /**
     * Vector.removeElement removes only the first equal element, so this drops one copy; a name
     * that is not present leaves the list unchanged.
     */
    public final void removeItem(String itemName) {
        itemNames.removeElement(itemName);
    }

    /**
     * Regroups itemNames into displayItems as distinct names in first-seen order, each followed by
     * its count. Example: itemNames [A, B, A] gives displayItems [A, "2", B, "1"] and visibleRows
     * 4. Both passes compare every copy against every name, so the work grows with the square of
     * the copy count.
     */
    public final void rebuildItems() {
        displayItems.removeAllElements();
        // With nothing owned it returns with displayItems empty and leaves visibleRows at its
        // previous value.
        if (itemNames.size() == 0) {
            return;
        }
        ItemUsePanel panel = this;
        Vector uniqueNames = new Vector();
        Vector counts = new Vector();

        // First pass: keep each name the first time it appears.
        for (int i = 0; i < panel.itemNames.size(); i++) {
            boolean isDuplicate = false;
            for (int j = 0; j < uniqueNames.size(); j++) {
                if (panel.itemNames.elementAt(i).equals(uniqueNames.elementAt(j))) {
                    isDuplicate = true;
                }
            }
            if (!isDuplicate) {
                uniqueNames.addElement(panel.itemNames.elementAt(i).toString());
            }
        }

        // Second pass: count every copy of each distinct name. The count is stored as a String so
        // that displayItems holds only strings.
        for (int i = 0; i < uniqueNames.size(); i++) {
            int count = 0;
            for (int j = 0; j < panel.itemNames.size(); j++) {
                if (uniqueNames.elementAt(i).equals(panel.itemNames.elementAt(j))) {
                    count++;
                }
            }
            counts.addElement(String.valueOf(count));
        }

        // entries are stored as name, count pairs
        for (int i = 0; i < uniqueNames.size(); i++) {
            panel.displayItems.addElement(uniqueNames.elementAt(i).toString());
            panel.displayItems.addElement(counts.elementAt(i).toString());
        }

        // Two elements per row, so the cap of 10 matches the five rows the list area shows.
        this.visibleRows = this.displayItems.size();
        if (this.visibleRows > 10)
            this.visibleRows = 10;
    }

    /**
     * Resolves a row of displayItems into selectedIndex, enhanced and enhanceLevel, and stores the
     * raw coded name in currentCode. The caller passes an empty buffer, which ends up holding the
     * name without its markers. Both callers enter with inUseMode true; the flag then doubles as
     * "nothing matched yet" and decides whether the suffix step runs.
     */
    final void buildItemLabel(StringBuffer itemBuffer, int index) {
        // Returns without touching any state when this check is true.
        if (BattleCanvas.isTamperedKey11Again())
            return;
        // The row index is doubled to reach the name element of the pair, skipping the count
        // element.
        itemBuffer.append(this.displayItems.elementAt(index << 1).toString());
        // currentCode is captured before the buffer is stripped, so it keeps the markers and the
        // suffix.
        this.currentCode = itemBuffer.toString();

        // strip the socketed-stone marker characters from the front of the name
        for (int i = 0; i < this.itemNameTable.length; i++) {
            for (int j = 0; j < this.markerChars.length; j++) {
                if (itemBuffer.charAt(0) == this.markerChars[j]) {
                    itemBuffer.deleteCharAt(0);
                }
                // Checked after the position-0 deletion, so index 1 refers to the already
                // shortened text.
                if (itemBuffer.charAt(1) == this.markerChars[j]) {
                    itemBuffer.deleteCharAt(1);
                }
            }
        }

        // An exact match means the name carries no "+N" suffix, so the enhanced flag is reset.
        for (int i = 0; i < this.itemNameTable.length; i++) {
            if (this.itemNameTable[i].equals(itemBuffer.toString())) {
                this.selectedIndex = i;
                this.inUseMode = false;
                this.enhanced = false;
            }
        }

        // no plain match: the name ends in "+N", a trailing 0 meaning +10
        if (this.inUseMode) {
            String itemStr = itemBuffer.toString();
            // The last character must be a digit, otherwise Integer.parseInt throws
            // NumberFormatException. Example: "ABC+5" gives level 5. "ABC+10" ends in 0, so the
            // level becomes 10 and three suffix characters are dropped instead of two.
            this.enhanceLevel = Integer.parseInt(String.valueOf(itemStr.charAt(itemStr.length() - 1)));
            String plainStr = null;
            int markerCount = 2;

            if (this.enhanceLevel == 0) {
                this.enhanceLevel = 10;
                markerCount = 3;
            }

            // Only plain-name lengths 3, 4, 7 and 8 are rebuilt, which are the lengths of the
            // itemNameTable entries. Example: a 7-character name with "+10" is 10 characters long,
            // and 10 - 3 = 7. Any other length leaves plainStr null, nothing matches, and
            // inUseMode stays set.
            int remainingLen = itemStr.length() - markerCount;
            if (remainingLen == 3) {
                plainStr = String.valueOf(itemStr.charAt(0))
                        + itemStr.charAt(1) + itemStr.charAt(2);
            } else if (remainingLen == 4) {
                plainStr = String.valueOf(itemStr.charAt(0))
                        + itemStr.charAt(1) + itemStr.charAt(2)
                        + itemStr.charAt(3);
            } else if (remainingLen == 7) {
                plainStr = String.valueOf(itemStr.charAt(0))
                        + itemStr.charAt(1) + itemStr.charAt(2)
                        + itemStr.charAt(3) + itemStr.charAt(4)
                        + itemStr.charAt(5) + itemStr.charAt(6);
            } else if (remainingLen == 8) {
                plainStr = String.valueOf(itemStr.charAt(0))
                        + itemStr.charAt(1) + itemStr.charAt(2)
                        + itemStr.charAt(3) + itemStr.charAt(4)
                        + itemStr.charAt(5) + itemStr.charAt(6)
                        + itemStr.charAt(7);
            }

            // A match at this step marks the item as enhanced; drawItemDetail then shows the name
            // with "+" and enhanceLevel appended.
            for (int i = 0; i < this.itemNameTable.length; i++) {
                if (this.itemNameTable[i].equals(plainStr)) {
                    this.selectedIndex = i;
                    this.inUseMode = false;
                    this.enhanced = true;
                }
            }
        } else {
            // Plain match: no enhancement step is added in the detail view or when equipping.
            this.enhanceLevel = 0;
        }
    }

    /**
     * row is a row number (listOffset), not an item id. While inUseMode is set, this only
     * resolves the row and draws nothing.
     * buildItemLabel clears the flag on a match, so the details appear from the next paint. Text
     * lines are 24 pixels apart: name, description, stat and price, who may use it, then up to two
     * socket lines. Anchor 20 is TOP | LEFT.
     */
    public final void drawItemDetail(Graphics gfx, int row) {
        if (BattleCanvas.isTamperedKey11Again())
            return;
        StringBuffer itemBuffer = new StringBuffer();

        if (this.inUseMode) {
            buildItemLabel(itemBuffer, row);
        } else {
            gfx.drawImage(this.game.images[35], 3, 39, 20);

            gfx.setColor(16777215);
            String decoratedName;

            if (this.enhanced) {
                decoratedName = new StringBuffer(
                        String.valueOf(this.itemNameTable[this.selectedIndex]))
                        .append("+").append(this.enhanceLevel).toString();
            } else {
                decoratedName = this.itemNameTable[this.selectedIndex];
            }

            // Socket markers are read from the raw code, because the name used for the tables has
            // them stripped. A marker at position 0 adds a fifth text line and a marker at
            // position 1 adds a sixth.
            char marker0 = this.currentCode.charAt(0);
            char marker1 = this.currentCode.charAt(1);

            for (int i = 0; i < this.markerChars.length; i++) {
                if (marker0 == this.markerChars[i]) {
                    // Accuracy and crit positions get a "%" after the value. Example: position 4
                    // draws its label followed by bonusValues[4] = 1 and "%".
                    if (i == 4 || i == 5 || i == 14 || i == 15
                            || i == 16 || i == 17) {
                        gfx.drawString(
                                new StringBuffer(
                                        String.valueOf(this.effectNames[i]))
                                        .append(this.bonusValues[i])
                                        .append("%").toString(),
                                23,
                                (50 - GameMidlet.font.getHeight() / 2) + 96,
                                20);
                    } else {
                        gfx.drawString(
                                new StringBuffer(
                                        String.valueOf(this.effectNames[i]))
                                        .append(this.bonusValues[i])
                                        .toString(),
                                23,
                                (50 - GameMidlet.font.getHeight() / 2) + 96,
                                20);
                    }
                    gfx.drawImage(this.game.images[36], 10, 143, 20);
                }
                // This check is independent of the first, so the sixth line appears whenever
                // position 1 holds a marker.
                if (marker1 == this.markerChars[i]) {
                    if (i == 4 || i == 5 || i == 14 || i == 15
                            || i == 16 || i == 17) {
                        gfx.drawString(
                                new StringBuffer(
                                        String.valueOf(this.effectNames[i]))
                                        .append(this.bonusValues[i])
                                        .append("%").toString(),
                                23,
                                (50 - GameMidlet.font.getHeight() / 2) + 120,
                                20);
                    } else {
                        gfx.drawString(
                                new StringBuffer(
                                        String.valueOf(this.effectNames[i]))
                                        .append(this.bonusValues[i])
                                        .toString(),
                                23,
                                (50 - GameMidlet.font.getHeight() / 2) + 120,
                                20);
                    }
                    gfx.drawImage(this.game.images[36], 10, 167, 20);
                }
            }

            // The suffix is rebuilt from enhanceLevel rather than taken from currentCode.
            gfx.drawString(decoratedName, 23,
                    50 - GameMidlet.font.getHeight() / 2, 20);
            gfx.drawImage(this.game.images[36], 10, 47, 20);

            gfx.drawString(this.itemDescriptions[this.selectedIndex], 23,
                    (50 - GameMidlet.font.getHeight() / 2) + 24, 20);
            gfx.drawImage(this.game.images[36], 10, 71, 20);

            // Equipment (0-41) and index 54 take this branch and return. Every other index falls
            // through to the restorative and stone layout below.
            if (this.selectedIndex < 42 || this.selectedIndex == 54) {
                if (this.selectedIndex == 54) {
                    // Index 54 gets only its icon, on top of the name and description lines
                    // already drawn.
                    gfx.drawImage(this.game.images[38], 6, 43, 20);
                } else {
                    String attrLabel = null;
                    int attrIcon = 0;
                    String attrText;

                    // Stat label and icon by block: attack 0-14, defense 15-29, hp 30-32, mp
                    // 33-35, accuracy 36-38, crit 39-41. Hp and mp share icon 3; accuracy and crit
                    // share icon 4.
                    if (this.selectedIndex >= 0 && this.selectedIndex < 15) {
                        attrLabel = "攻击+";
                        attrIcon = 1;
                    } else if (this.selectedIndex >= 15 && this.selectedIndex < 30) {
                        attrLabel = "防御+";
                        attrIcon = 2;
                    } else if (this.selectedIndex >= 30 && this.selectedIndex < 33) {
                        attrLabel = "生命+";
                        attrIcon = 3;
                    } else if (this.selectedIndex >= 33 && this.selectedIndex < 36) {
                        attrLabel = "真气+";
                        attrIcon = 3;
                    } else if (this.selectedIndex >= 36 && this.selectedIndex < 39) {
                        attrLabel = "命中+";
                        attrIcon = 4;
                    } else if (this.selectedIndex >= 39 && this.selectedIndex < 42) {
                        attrLabel = "暴击+";
                        attrIcon = 4;
                    }

                    String applicableStr = null;

                    // Each block of five weapons or armour names one character, matching the
                    // targetIndex onKeyPressed accepts: 0-4 and 15-19 need target 2, 5-9 and 20-24
                    // need 0, 10-14 and 25-29 need 1. Accessories are for every character.
                    if ((this.selectedIndex >= 0 && this.selectedIndex < 5)
                            || (this.selectedIndex >= 15 && this.selectedIndex < 20)) {
                        applicableStr = "薛无锋";
                    } else if ((this.selectedIndex >= 5 && this.selectedIndex < 10)
                            || (this.selectedIndex >= 20 && this.selectedIndex < 25)) {
                        applicableStr = "萧岚";
                    } else if ((this.selectedIndex >= 10 && this.selectedIndex < 15)
                            || (this.selectedIndex >= 25 && this.selectedIndex < 30)) {
                        applicableStr = "李梦颜";
                    } else if (this.selectedIndex >= 30) {
                        applicableStr = "所有角色";
                    }

                    // Enhanced values use the same per-level steps that onKeyPressed adds when
                    // equipping. Example: index 0 (base 10) at +5 shows 10 + 5 * 5 = 35. An hp
                    // accessory at index 30 (base 55) at +2 shows 55 + 2 * 25 = 105.
                    if (this.enhanced) {
                        if (attrLabel.equals("攻击+")) {
                            attrText = new StringBuffer(
                                    String.valueOf(attrLabel))
                                    .append(this.itemBonuses[this.selectedIndex]
                                            + this.enhanceLevel * 5)
                                    .toString();
                        } else if (attrLabel.equals("防御+")) {
                            attrText = new StringBuffer(
                                    String.valueOf(attrLabel))
                                    .append(this.itemBonuses[this.selectedIndex]
                                            + this.enhanceLevel * 3)
                                    .toString();
                        } else if (attrLabel.equals("生命+")) {
                            attrText = new StringBuffer(
                                    String.valueOf(attrLabel))
                                    .append(this.itemBonuses[this.selectedIndex]
                                            + this.enhanceLevel * 25)
                                    .toString();
                        } else if (attrLabel.equals("真气+")) {
                            attrText = new StringBuffer(
                                    String.valueOf(attrLabel))
                                    .append(this.itemBonuses[this.selectedIndex]
                                            + this.enhanceLevel * 25)
                                    .toString();
                        } else if (attrLabel.equals("命中+")) {
                            attrText = new StringBuffer(
                                    String.valueOf(attrLabel))
                                    .append(this.itemBonuses[this.selectedIndex]
                                            + this.enhanceLevel)
                                    .toString();
                        } else if (attrLabel.equals("暴击+")) {
                            attrText = new StringBuffer(
                                    String.valueOf(attrLabel))
                                    .append(this.itemBonuses[this.selectedIndex]
                                            + this.enhanceLevel)
                                    .toString();
                        } else {
                            attrText = null;
                        }
                    } else {
                        attrText = new StringBuffer(String.valueOf(attrLabel))
                                .append(this.itemBonuses[this.selectedIndex])
                                .toString();
                    }

                    switch (attrIcon) {
                    case 1:
                        gfx.drawImage(this.game.images[16], 6, 43, 20);
                        break;
                    case 2:
                        gfx.drawImage(this.game.images[17], 6, 43, 20);
                        break;
                    case 3:
                        gfx.drawImage(this.game.images[18], 6, 43, 20);
                        break;
                    case 4:
                        gfx.drawImage(this.game.images[19], 6, 43, 20);
                        break;
                    }

                    // Accuracy and crit accessories show their value as a percent.
                    if (this.selectedIndex >= 36 && this.selectedIndex <= 41) {
                        gfx.drawString(
                                new StringBuffer(String.valueOf(attrText))
                                        .append("% ")
                                        .append("￥：")
                                        .append(this.itemPrices[this.selectedIndex])
                                        .toString(),
                                23,
                                (50 - GameMidlet.font.getHeight() / 2) + 48,
                                20);
                    } else {
                        gfx.drawString(
                                new StringBuffer(String.valueOf(attrText))
                                        .append(" ")
                                        .append("￥：")
                                        .append(this.itemPrices[this.selectedIndex])
                                        .toString(),
                                23,
                                (50 - GameMidlet.font.getHeight() / 2) + 48,
                                20);
                    }

                    gfx.drawImage(this.game.images[36], 10, 95, 20);
                    gfx.drawString(
                            new StringBuffer(String.valueOf(applicableStr))
                                    .append("可以使用。")
                                    .toString(),
                            23,
                            (50 - GameMidlet.font.getHeight() / 2) + 72, 20);
                    gfx.drawImage(this.game.images[36], 10, 119, 20);
                }
                return;
            }

            // Restoratives, stones and special items from here on; the icon is chosen by index.
            if (this.selectedIndex >= 42
                    && this.selectedIndex < 48) {
                gfx.drawImage(this.game.images[37], 6, 43, 20);
            } else if (this.selectedIndex >= 48
                    && this.selectedIndex < 67) {
                gfx.drawImage(this.game.images[38], 6, 43, 20);
            } else if (this.selectedIndex == 67
                    || this.selectedIndex == 75) {
                gfx.drawImage(this.game.images[19], 6, 43, 20);
            } else if (this.selectedIndex == 68
                    || this.selectedIndex == 69) {
                gfx.drawImage(this.game.images[39], 6, 43, 20);
            } else if (this.selectedIndex == 70
                    || this.selectedIndex == 71) {
                gfx.drawImage(this.game.images[38], 6, 43, 20);
            } else if (this.selectedIndex == 72
                    || this.selectedIndex == 73
                    || this.selectedIndex == 74
                    || this.selectedIndex == 76
                    || this.selectedIndex == 77) {
                gfx.drawImage(this.game.images[40], 6, 43, 20);
            }

            // effect texts start at item 42
            if (this.selectedIndex >= 70) {
                // Items 70 and up show only their effect text, with no bonus or price. Example:
                // index 75 draws itemEffects[33].
                gfx.drawString(
                        this.itemEffects[this.selectedIndex - 42],
                        23,
                        (50 - GameMidlet.font.getHeight() / 2) + 48,
                        20);
                gfx.drawImage(this.game.images[36], 10, 95, 20);
                return;
            } else if (this.selectedIndex >= 63
                    && this.selectedIndex <= 66) {
                gfx.drawString(
                        new StringBuffer(
                                String.valueOf(this.itemEffects[this.selectedIndex - 42]))
                                .append(this.itemBonuses[this.selectedIndex])
                                .append("% ")
                                .append("￥：")
                                .append(this.itemPrices[this.selectedIndex])
                                .toString(),
                        23, (50 - GameMidlet.font.getHeight() / 2) + 48,
                        20);
                gfx.drawImage(this.game.images[36], 10, 95, 20);
            } else if (this.selectedIndex == 52
                    || this.selectedIndex == 53) {
                gfx.drawString(
                        new StringBuffer(
                                String.valueOf(this.itemEffects[this.selectedIndex - 42]))
                                .append(this.itemBonuses[this.selectedIndex])
                                .append("% ")
                                .append("￥：")
                                .append(this.itemPrices[this.selectedIndex])
                                .toString(),
                        23, (50 - GameMidlet.font.getHeight() / 2) + 48,
                        20);
                gfx.drawImage(this.game.images[36], 10, 95, 20);
            } else {
                // The remaining items show their value without a percent. Example: index 43 draws
                // itemEffects[1], then 180 and price 150.
                gfx.drawString(
                        new StringBuffer(
                                String.valueOf(this.itemEffects[this.selectedIndex - 42]))
                                .append(this.itemBonuses[this.selectedIndex])
                                .append(" ")
                                .append("￥：")
                                .append(this.itemPrices[this.selectedIndex])
                                .toString(),
                        23, (50 - GameMidlet.font.getHeight() / 2) + 48,
                        20);
                gfx.drawImage(this.game.images[36], 10, 95, 20);
            }

            // Every index past the equipment branch is shown as usable by all characters.
            gfx.drawString("所有角色可以使用。", 23,
                    (50 - GameMidlet.font.getHeight() / 2) + 72, 20);
            gfx.drawImage(this.game.images[36], 10, 119, 20);
        }
    }

    /**
     * Leaves the panel. It clears this panel's scroll, cursor and detail state and resets several
     * cursors and flags held in the shared GameData. targetSelecting, inUseMode and resultCode are
     * left as they are. The -7 key reaches this only when the list is empty or target selection is
     * off.
     */
    public final void resetPanel() {
        if (BattleCanvas.isTamperedKey11Again())
            return;
        this.scrollY = 0;
        this.game.menuIndex = 0;
        this.game.playerStats.index = 0;
        this.game.equipMenu.row = 0;
        this.game.equipMenu.column = 0;
        this.game.skills.frameIndex = 0;
        this.game.skills.column = 0;
        this.game.skills.offsetY = 0;
        this.game.skills.cursorFrame = 0;
        this.game.missionImage = null;
        if (this.game.view.hero.eventFlag)
            this.game.view.hero.eventFlag = false;
        this.game.view.missionOverlay = false;
        this.cursorRow = 0;
        this.listOffset = 0;
        this.scrollPixels = 0;
        this.confirmMode = false;
        MainCanvas.optionRow = 80;
        this.game.itemPanel.state = 0;
        this.game.itemPanel.cursor = 0;
    }

    /**
     * Handles one key press. Codes -7 and -6 are handled before the switch and match none of its
     * cases: -7 backs out of target selection or leaves the panel, and -6 opens the target menu or
     * applies the item to the chosen target. -2/56 and -1/50 move down and up, and -5/53 toggle
     * the detail view. 50, 53 and 56 are the Canvas codes for the 2, 5 and 8 digit keys.
     */
    public final void onKeyPressed(int keyCode) {
        if (BattleCanvas.isTamperedKey11())
            return;
        // While a result message is pending every key is ignored; drawPanel clears resultCode
        // after the message has been shown.
        if (this.resultCode != 0)
            return;

        // With no items, only -7 does anything.
        if (this.displayItems.size() == 0) {
            if (keyCode == -7) {
                resetPanel();
            }
            return;
        }

        if (this.displayItems.size() != 0) {
            if (keyCode == -7) {
                if (this.targetSelecting) {
                    this.targetSelecting = false;
                    this.targetIndex = 0;
                } else {
                    resetPanel();
                }
            } else if (keyCode == -6) {
                // Set before resolving so that buildItemLabel runs its suffix step when no plain
                // name matches.
                this.inUseMode = true;

                if (this.targetSelecting) {
                    ItemUsePanel panel = this;
                    // listOffset is the row number, so this resolves the highlighted item again
                    // and refreshes currentCode.
                    panel.buildItemLabel(new StringBuffer(),
                            panel.listOffset);

                    // Rule for each equipment block: the item's block must match targetIndex, and
                    // the slot must still end with its empty-slot placeholder text. On success the
                    // base bonus plus the level step is added, and the raw code, markers and
                    // suffix included, is stored in the slot. Any other case gives resultCode 2.
                    if (panel.selectedIndex >= 0
                            && panel.selectedIndex < 15) {
                        if (panel.selectedIndex >= 0
                                && panel.selectedIndex < 5) {
                            // Example: index 2 at +3 on target 2 with slot 2 empty adds 20 + 3 * 5
                            // = 35 to attackBonus[2].
                            if (panel.targetIndex == 2) {
                                if (panel.game.equipMenu.itemNames[2]
                                        .endsWith("<无武器>")) {
                                    panel.game.playerStats.attackBonus[2] += panel.itemBonuses[panel.selectedIndex]
                                            + panel.enhanceLevel * 5;
                                    panel.game.equipMenu.itemNames[2] = panel.currentCode;
                                    panel.resultCode = 1;
                                } else {
                                    panel.resultCode = 2;
                                }
                            } else {
                                panel.resultCode = 2;
                            }
                        } else if (panel.selectedIndex >= 5
                                && panel.selectedIndex < 10) {
                            if (panel.targetIndex == 0) {
                                if (panel.game.equipMenu.itemNames[0]
                                        .endsWith("<无武器>")) {
                                    panel.game.playerStats.attackBonus[0] += panel.itemBonuses[panel.selectedIndex]
                                            + panel.enhanceLevel * 5;
                                    panel.game.equipMenu.itemNames[0] = panel.currentCode;
                                    panel.resultCode = 1;
                                } else {
                                    panel.resultCode = 2;
                                }
                            } else {
                                panel.resultCode = 2;
                            }
                        } else if (panel.selectedIndex >= 10
                                && panel.selectedIndex < 15) {
                            if (panel.targetIndex == 1) {
                                if (panel.game.equipMenu.itemNames[1]
                                        .endsWith("<无武器>")) {
                                    panel.game.playerStats.attackBonus[1] += panel.itemBonuses[panel.selectedIndex]
                                            + panel.enhanceLevel * 5;
                                    panel.game.equipMenu.itemNames[1] = panel.currentCode;
                                    panel.resultCode = 1;
                                } else {
                                    panel.resultCode = 2;
                                }
                            } else {
                                panel.resultCode = 2;
                            }
                        }
                    } else if (panel.selectedIndex >= 15
                            && panel.selectedIndex < 30) {
                        // Armour goes to slots 3, 4 and 5 for targets 0, 1 and 2.
                        if (panel.selectedIndex >= 15
                                && panel.selectedIndex < 20) {
                            if (panel.targetIndex == 2) {
                                if (panel.game.equipMenu.itemNames[5]
                                        .endsWith("<无防具>")) {
                                    panel.game.playerStats.defenseBonus[2] += panel.itemBonuses[panel.selectedIndex]
                                            + panel.enhanceLevel * 3;
                                    panel.game.equipMenu.itemNames[5] = panel.currentCode;
                                    panel.resultCode = 1;
                                } else {
                                    panel.resultCode = 2;
                                }
                            } else {
                                panel.resultCode = 2;
                            }
                        } else if (panel.selectedIndex >= 20
                                && panel.selectedIndex < 25) {
                            if (panel.targetIndex == 0) {
                                if (panel.game.equipMenu.itemNames[3]
                                        .endsWith("<无防具>")) {
                                    panel.game.playerStats.defenseBonus[0] += panel.itemBonuses[panel.selectedIndex]
                                            + panel.enhanceLevel * 3;
                                    panel.game.equipMenu.itemNames[3] = panel.currentCode;
                                    panel.resultCode = 1;
                                } else {
                                    panel.resultCode = 2;
                                }
                            } else {
                                panel.resultCode = 2;
                            }
                        } else if (panel.selectedIndex >= 25
                                && panel.selectedIndex < 30) {
                            if (panel.targetIndex == 1) {
                                if (panel.game.equipMenu.itemNames[4]
                                        .endsWith("<无防具>")) {
                                    panel.game.playerStats.defenseBonus[1] += panel.itemBonuses[panel.selectedIndex]
                                            + panel.enhanceLevel * 3;
                                    panel.game.equipMenu.itemNames[4] = panel.currentCode;
                                    panel.resultCode = 1;
                                } else {
                                    panel.resultCode = 2;
                                }
                            } else {
                                panel.resultCode = 2;
                            }
                        }
                    } else if (panel.selectedIndex >= 30
                            && panel.selectedIndex < 33) {
                        // Hp and mp accessories use slot targetIndex + 6 (6 to 8) and accept any
                        // target.
                        if (panel.game.equipMenu.itemNames[panel.targetIndex + 6]
                                .endsWith("<无首饰>")) {
                            panel.resultCode = 1;
                            panel.game.playerStats.hpBonus[panel.targetIndex] += panel.itemBonuses[panel.selectedIndex]
                                    + panel.enhanceLevel * 25;
                            panel.game.equipMenu.itemNames[panel.targetIndex + 6] = panel.currentCode;
                        } else {
                            panel.resultCode = 2;
                        }
                    } else if (panel.selectedIndex >= 33
                            && panel.selectedIndex < 36) {
                        if (panel.game.equipMenu.itemNames[panel.targetIndex + 6]
                                .endsWith("<无首饰>")) {
                            panel.resultCode = 1;
                            panel.game.playerStats.mpBonus[panel.targetIndex] += panel.itemBonuses[panel.selectedIndex]
                                    + panel.enhanceLevel * 25;
                            panel.game.equipMenu.itemNames[panel.targetIndex + 6] = panel.currentCode;
                        } else {
                            panel.resultCode = 2;
                        }
                    } else if (panel.selectedIndex >= 36
                            && panel.selectedIndex < 39) {
                        // Accuracy and crit accessories, and index 67, use slot targetIndex + 9 (9
                        // to 11).
                        if (panel.game.equipMenu.itemNames[panel.targetIndex + 9]
                                .endsWith("<无法宝>")) {
                            panel.resultCode = 1;
                            panel.game.playerStats.accuracyBonus[panel.targetIndex] += panel.itemBonuses[panel.selectedIndex]
                                    + panel.enhanceLevel;
                            panel.game.equipMenu.itemNames[panel.targetIndex + 9] = panel.currentCode;
                        } else {
                            panel.resultCode = 2;
                        }
                    } else if (panel.selectedIndex >= 39
                            && panel.selectedIndex < 42) {
                        if (panel.game.equipMenu.itemNames[panel.targetIndex + 9]
                                .endsWith("<无法宝>")) {
                            panel.resultCode = 1;
                            panel.game.playerStats.critBonus[panel.targetIndex] += panel.itemBonuses[panel.selectedIndex]
                                    + panel.enhanceLevel;
                            panel.game.equipMenu.itemNames[panel.targetIndex + 9] = panel.currentCode;
                        } else {
                            panel.resultCode = 2;
                        }
                    } else if (panel.selectedIndex >= 42
                            && panel.selectedIndex < 45) {
                        // Restoratives pass only the base bonus to adjustBar: true for 42-44,
                        // false for 45-47. No enhancement level is involved.
                        panel.resultCode = 1;
                        panel.game.playerStats.adjustBar(true, panel.targetIndex,
                                panel.itemBonuses[panel.selectedIndex]);
                    } else if (panel.selectedIndex >= 45
                            && panel.selectedIndex < 48) {
                        panel.resultCode = 1;
                        panel.game.playerStats.adjustBar(false, panel.targetIndex,
                                panel.itemBonuses[panel.selectedIndex]);
                    } else if (panel.selectedIndex == 68) {
                        // Index 68 calls levelUp with 1, 2 and 3 in turn. Afterwards, any of the
                        // three characters whose level is now exactly 5, 15 or 20 gets one more
                        // entry in unlockedCounts.
                        panel.resultCode = 1;
                        panel.game.playerStats.levelUp(1);
                        panel.game.playerStats.levelUp(2);
                        panel.game.playerStats.levelUp(3);

                        for (int ci = 0; ci < 3; ci++) {
                            if (panel.game.playerStats.levels[ci] == 5) {
                                panel.game.skills.unlockedCounts[ci]++;
                            } else if (panel.game.playerStats.levels[ci] == 15) {
                                panel.game.skills.unlockedCounts[ci]++;
                            } else if (panel.game.playerStats.levels[ci] == 20) {
                                panel.game.skills.unlockedCounts[ci]++;
                            }
                        }
                    } else if (panel.selectedIndex == 69) {
                        // Index 69 adds 5000 to the target's spirit, capped at 60000; for example,
                        // 58000 becomes 60000 rather than 63000.
                        panel.resultCode = 1;
                        panel.game.playerStats.spirit[panel.targetIndex] += 5000;
                        if (panel.game.playerStats.spirit[panel.targetIndex] > 60000) {
                            panel.game.playerStats.spirit[panel.targetIndex] = 60000;
                        }
                    } else if (panel.selectedIndex == 67) {
                        if (panel.game.equipMenu.itemNames[panel.targetIndex + 9]
                                .endsWith("<无法宝>")) {
                            panel.resultCode = 1;
                            panel.game.playerStats.attackBonus[panel.targetIndex] += panel.itemBonuses[panel.selectedIndex]
                                    + panel.enhanceLevel;
                            panel.game.equipMenu.itemNames[panel.targetIndex + 9] = panel.currentCode;
                        } else {
                            panel.resultCode = 2;
                        }
                    } else {
                        // Every index not handled above is refused, including stones 48-66 and
                        // indices 70 and up.
                        panel.resultCode = 2;
                    }

                    // apply the bonuses of the socketed stones
                    if (panel.resultCode != 2) {
                        // Markers are read from the raw code and matched on exact characters, so a
                        // code without markers adds nothing here. Each matched position adds its
                        // bonusValues entry to the target's stat in that position's group.
                        // Example: a code starting with markerChars[6] adds 12 to
                        // attackBonus[targetIndex].
                        char marker0 = panel.currentCode.charAt(0);
                        char marker1 = panel.currentCode.charAt(1);
                        int tag0 = -1;
                        int tag1 = -1;
                        boolean isMatch0 = false;
                        boolean isMatch1 = false;

                        for (int ti = 0; ti < panel.markerChars.length; ti++) {
                            if (marker0 == panel.markerChars[ti]) {
                                tag0 = ti;
                                isMatch0 = true;
                            }
                            if (marker1 == panel.markerChars[ti]) {
                                tag1 = ti;
                                isMatch1 = true;
                            }
                        }

                        if (isMatch0) {
                            if (tag0 == 0 || tag0 == 6 || tag0 == 7) {
                                panel.game.playerStats.attackBonus[panel.targetIndex] += panel.bonusValues[tag0];
                            } else if (tag0 == 1 || tag0 == 8 || tag0 == 9) {
                                panel.game.playerStats.defenseBonus[panel.targetIndex] += panel.bonusValues[tag0];
                            } else if (tag0 == 2 || tag0 == 10 || tag0 == 11) {
                                panel.game.playerStats.hpBonus[panel.targetIndex] += panel.bonusValues[tag0];
                            } else if (tag0 == 3 || tag0 == 12 || tag0 == 13) {
                                panel.game.playerStats.mpBonus[panel.targetIndex] += panel.bonusValues[tag0];
                            } else if (tag0 == 4 || tag0 == 14 || tag0 == 15) {
                                panel.game.playerStats.accuracyBonus[panel.targetIndex] += panel.bonusValues[tag0];
                            } else if (tag0 == 5 || tag0 == 16 || tag0 == 17) {
                                panel.game.playerStats.critBonus[panel.targetIndex] += panel.bonusValues[tag0];
                            }
                        }

                        if (isMatch1) {
                            if (tag1 == 0 || tag1 == 6 || tag1 == 7) {
                                panel.game.playerStats.attackBonus[panel.targetIndex] += panel.bonusValues[tag1];
                            } else if (tag1 == 1 || tag1 == 8 || tag1 == 9) {
                                panel.game.playerStats.defenseBonus[panel.targetIndex] += panel.bonusValues[tag1];
                            } else if (tag1 == 2 || tag1 == 10 || tag1 == 11) {
                                panel.game.playerStats.hpBonus[panel.targetIndex] += panel.bonusValues[tag1];
                            } else if (tag1 == 3 || tag1 == 12 || tag1 == 13) {
                                panel.game.playerStats.mpBonus[panel.targetIndex] += panel.bonusValues[tag1];
                            } else if (tag1 == 4 || tag1 == 14 || tag1 == 15) {
                                panel.game.playerStats.accuracyBonus[panel.targetIndex] += panel.bonusValues[tag1];
                            } else if (tag1 == 5 || tag1 == 16 || tag1 == 17) {
                                panel.game.playerStats.critBonus[panel.targetIndex] += panel.bonusValues[tag1];
                            }
                        }
                    }
                } else if (this.displayItems.size() > 0) {
                    // Outside target mode, -6 opens the target menu and leaves the detail view if
                    // it was open.
                    if (this.confirmMode) {
                        this.confirmMode = false;
                    }
                    this.targetSelecting = true;
                }
            }

            switch (keyCode) {
            case -2:
            case 56:
                // While the detail view is open, up and down do nothing.
                if (this.confirmMode) {
                    return;
                }
                // In target mode, or with a single item, down cycles the target 0, 1, 2, 0.
                // Returning here in the single-item case also keeps the divisor (size - 2) / 2
                // below from being zero.
                if (this.targetSelecting
                        || this.displayItems.size() <= 2) {
                    this.targetIndex++;
                    if (this.targetIndex > 2) {
                        this.targetIndex = 0;
                    }
                    return;
                }

                // The scroll check runs before the cursor step. A cursor that reaches the last
                // visible row therefore does not also scroll in the same press; the next press on
                // that row scrolls if canScrollDown is set.
                if (this.canScrollDown && this.cursorRow == this.visibleRows / 2 - 1) {
                    this.scrollPixels -= 26;
                    this.listOffset++;
                }

                if (this.cursorRow < this.visibleRows / 2 - 1) {
                    this.cursorRow++;
                    this.listOffset++;
                }

                // The thumb moves by 112 divided by (items - 1), so 5 items give 28 px steps. On
                // the last item it is pinned to 112 because integer division can leave it short:
                // with 4 items, three steps of 37 make only 111.
                this.scrollY += 112 / ((this.displayItems.size() - 2) / 2);
                if (this.listOffset + 1 == this.displayItems.size() / 2) {
                    this.scrollY = 112;
                    return;
                }
                break;

            case -1:
            case 50:
                if (this.confirmMode) {
                    return;
                }
                // Up cycles the target the other way, 0, 2, 1, 0.
                if (this.targetSelecting
                        || this.displayItems.size() <= 2) {
                    this.targetIndex--;
                    if (this.targetIndex < 0) {
                        this.targetIndex = 2;
                    }
                    return;
                }

                // On the top visible row, move the content down one row when rows are hidden
                // above.
                if (this.canScrollUp && this.cursorRow == 0) {
                    this.scrollPixels += 26;
                    this.listOffset--;
                }

                this.scrollY -= 112 / ((this.displayItems.size() - 2) / 2);
                // A cursor move lowers listOffset only below, so offset 1 on cursor row 1 also
                // lands on the first row.
                if (this.listOffset == 0 || this.listOffset == 1 && this.cursorRow == 1) {
                    this.scrollY = 0;
                }

                if (this.cursorRow > 0) {
                    this.listOffset--;
                    this.cursorRow--;
                    return;
                }
                break;

            case -5:
            case 53:
                // In target mode the fire keys do nothing. Otherwise they request resolution of
                // the row and toggle the detail view.
                if (!this.targetSelecting) {
                    this.inUseMode = true;
                } else {
                    return;
                }

                if (this.confirmMode) {
                    this.confirmMode = false;
                    return;
                }

                this.confirmMode = true;
                break;
            }
        }
    }

    /**
     * Draws one list row: the name from displayItems[index] without its markers or "+N" suffix,
     * and "× count" from the next element. index is the even element index of the name and
     * rowOffset is the row number. The row's y is baseY - fontHeight / 2 + scrollOffset + 26 *
     * rowOffset.
     */
    public final void drawItemRow(Graphics gfx, int index, int rowOffset,
            int x, int baseY, int scrollOffset) {
        StringBuffer labelBuffer = new StringBuffer();
        int prefixLen = 0;
        int mc = 0;

        // Setting mc to 9999 ends the scan after the first match; prefixLen becomes 1 when the
        // first character is a marker.
        while (true) {
            if (mc >= this.markerChars.length)
                break;
            if (this.displayItems.elementAt(index).toString().charAt(0) == this.markerChars[mc]) {
                prefixLen = 1;
                mc = 9999;
            }
            mc++;
        }

        // The second character is tested only when the first is a marker, so the label starts
        // after one or two markers.
        if (prefixLen != 0) {
            int startLen = 1;
            String itemName = this.displayItems.elementAt(index).toString();

            int mc2 = 0;
            while (true) {
                if (mc2 >= this.markerChars.length)
                    break;
                if (itemName.charAt(1) == this.markerChars[mc2]) {
                    startLen = 2;
                    mc2 = 9999;
                }
                mc2++;
            }

            for (int ci = startLen; ci < itemName.length(); ci++) {
                labelBuffer.append(itemName.charAt(ci));
            }
        } else {
            labelBuffer.append(this.displayItems.elementAt(index).toString());
        }

        // drop the "+N" enhancement suffix from the listed name
        StringBuffer trimmedBuffer;
        // Example: "ABC+10" has '+' three characters from the end, so three characters go, leaving
        // "ABC". "ABC+5" has it two from the end and loses two.
        if ((trimmedBuffer = new StringBuffer(labelBuffer.toString())).charAt(trimmedBuffer.length() - 3) == '+') {
            trimmedBuffer.deleteCharAt(trimmedBuffer.length() - 1);
            trimmedBuffer.deleteCharAt(trimmedBuffer.length() - 1);
            trimmedBuffer.deleteCharAt(trimmedBuffer.length() - 1);
        } else if (trimmedBuffer.charAt(trimmedBuffer.length() - 2) == '+') {
            trimmedBuffer.deleteCharAt(trimmedBuffer.length() - 1);
            trimmedBuffer.deleteCharAt(trimmedBuffer.length() - 1);
        }

        gfx.drawString(trimmedBuffer.toString(),
                x,
                baseY - GameMidlet.font.getHeight() / 2
                        + scrollOffset + rowOffset * 26, 20);
        // The count is right-aligned at x 158, since anchor 24 is TOP | RIGHT.
        gfx.drawString("× "
                + this.displayItems.elementAt(index + 1).toString(),
                158,
                baseY - GameMidlet.font.getHeight() / 2
                        + scrollOffset + rowOffset * 26, 24);
    }

    /**
     * Paints the panel every frame and also drives the result message. The used item is removed
     * here, in the paint path, once the message has been shown. Returns at once when
     * BattleCanvas.isTamperedKey11() is true.
     */
    public final void drawPanel(Graphics gfx) {
        if (BattleCanvas.isTamperedKey11())
            return;

        // images[29] is drawn at five y positions 26 px apart, matching the row pitch of the list.
        gfx.setColor(16777215);
        gfx.drawImage(this.game.images[29], 3, 39, 20);
        gfx.drawImage(this.game.images[29], 3, 65, 20);
        gfx.drawImage(this.game.images[29], 3, 91, 20);
        gfx.drawImage(this.game.images[29], 3, 117, 20);
        gfx.drawImage(this.game.images[29], 3, 143, 20);
        gfx.drawImage(this.game.images[30], 163, 39, 20);
        gfx.drawImage(this.game.images[31], 95, 22, 20);

        // The bottom images depend on the mode; in list mode the middle one also reflects
        // confirmMode.
        if (this.targetSelecting) {
            gfx.drawImage(this.game.images[42], 11, 197, 20);
            gfx.drawImage(this.game.images[3], 136, 197, 20);
        } else {
            gfx.drawImage(this.game.images[32], 11, 197, 20);
            gfx.drawImage(this.game.images[43], 136, 197, 20);
            if (!this.confirmMode) {
                gfx.drawImage(this.game.images[33], 64, 199, 20);
            } else {
                gfx.drawImage(this.game.images[41], 64, 199, 20);
            }
        }

        // Thumb drawn at y 45 plus scrollY.
        gfx.drawImage(this.game.images[34], 164, 45 + this.scrollY, 20);

        // Money is drawn at an x that grows by 6 per extra digit, from 139 for one digit to 163
        // for five or more; a negative amount is not drawn.
        if (this.game.playerStats.money >= 0 && this.game.playerStats.money < 10) {
            this.game.drawNumber(this.game.images[4], gfx, this.game.playerStats.money, 139, 26);
        } else if (this.game.playerStats.money >= 10 && this.game.playerStats.money < 100) {
            this.game.drawNumber(this.game.images[4], gfx, this.game.playerStats.money, 145, 26);
        } else if (this.game.playerStats.money >= 100 && this.game.playerStats.money < 1000) {
            this.game.drawNumber(this.game.images[4], gfx, this.game.playerStats.money, 151, 26);
        } else if (this.game.playerStats.money >= 1000 && this.game.playerStats.money < 10000) {
            this.game.drawNumber(this.game.images[4], gfx, this.game.playerStats.money, 157, 26);
        } else if (this.game.playerStats.money >= 10000) {
            this.game.drawNumber(this.game.images[4], gfx, this.game.playerStats.money, 163, 26);
        }

        // The detail view replaces the list entirely and is resolved from the current listOffset.
        if (this.confirmMode) {
            drawItemDetail(gfx, this.listOffset);
            return;
        }

        if (this.targetSelecting) {
            Graphics gfx2 = gfx;
            ItemUsePanel panel = this;

            // The message stays while animTimer counts up past 15, which takes 16 frames; then the
            // outcome is applied.
            if (this.resultCode != 0) {
                String statusMsg = null;

                switch (panel.resultCode) {
                case 1:
                    statusMsg = "操作成功！";
                    break;
                case 2:
                    statusMsg = "不可使用！";
                    break;
                }

                gfx2.drawString(statusMsg,
                        26,
                        50 - GameMidlet.font.getHeight() / 2
                                + 104, 20);
                gfx2.drawImage(panel.game.images[36], 10, 151, 20);

                panel.animTimer++;
                if (panel.animTimer > 15) {
                    panel.animTimer = 0;

                    // Only a success removes one copy of the selected name, read through
                    // listOffset << 1 before the rebuild. The cursor is then repaired: a scrolled
                    // list scrolls back one row, and a cursor left below the last visible row
                    // moves up one. Example: three items, cursor on row 2, last copy of the third
                    // used. The size drops from 6 to 4 and the last row becomes 1, so cursorRow
                    // and listOffset drop to 1.
                    if (panel.resultCode == 1) {
                        panel.targetIndex = 0;
                        int sizeBeforeRemove = panel.displayItems.size();
                        panel.removeItem(panel.displayItems.elementAt(panel.listOffset << 1)
                                        .toString());
                        panel.rebuildItems();
                        int sizeAfterRemove = panel.displayItems.size();

                        if (panel.cursorRow <= panel.visibleRows / 2 - 1) {
                            if (panel.scrollPixels < 0) {
                                panel.scrollPixels += 26;
                                panel.listOffset--;
                            }
                        } else if (panel.cursorRow != panel.visibleRows / 2 - 1
                                && sizeAfterRemove < sizeBeforeRemove
                                && panel.displayItems.size() > 0) {
                            panel.cursorRow--;
                            panel.listOffset--;
                        }
                    }

                    // Both outcomes end target mode, so the list shows again on the next frame and
                    // keys are accepted again.
                    panel.resultCode = 0;
                    panel.targetSelecting = false;
                }
            }

            // Three names are drawn 26 px apart in targetIndex order 0, 1, 2. The pointer sits at
            // 26 * (targetIndex + 1) + 46, that is 72, 98 or 124.
            gfx2.setColor(16777215);
            gfx2.drawString("要给谁使用呢？",
                    26, 50 - GameMidlet.font.getHeight() / 2, 20);
            gfx2.drawString("萧  岚",
                    26,
                    50 - GameMidlet.font.getHeight() / 2 + 26, 20);
            gfx2.drawString("李梦颜",
                    26,
                    50 - GameMidlet.font.getHeight() / 2 + 52, 20);
            gfx2.drawString("薛无锋",
                    26,
                    50 - GameMidlet.font.getHeight() / 2 + 78, 20);
            gfx2.drawImage(panel.game.images[20], 6, 26 * (panel.targetIndex + 1)
                    + 46, 20);
            gfx.drawImage(this.game.images[36], 10, 47, 20);
            return;
        }

        Graphics gfx2 = gfx;
        ItemUsePanel panel = this;
        // Clip to the list area so that rows scrolled above y 39 or past the fifth row stay
        // hidden; the clip is reset to the full 240 x 320 afterwards.
        gfx2.setClip(0, 39, 176, 129);
        gfx2.setColor(16777215);
        int dataIdx = 0;

        // One iteration per name/count pair: rowIdx is the row number and dataIdx the element
        // index, always 2 * rowIdx.
        for (int rowIdx = 0; dataIdx < panel.displayItems.size(); rowIdx++) {
            // At the last pair, scrolling down is allowed when that row lies below the fifth row
            // position (104 = 4 * 26). Example: with 6 items and no scroll, the last row is at 5 *
            // 26 = 130 > 104, so canScrollDown is set.
            if (dataIdx == panel.displayItems.size() - 2) {
                if (50 - GameMidlet.font.getHeight() / 2 + panel.scrollPixels
                        + rowIdx * 26 > 50 - GameMidlet.font.getHeight() / 2 + 104) {
                    panel.canScrollDown = true;
                } else {
                    panel.canScrollDown = false;
                }
            }

            if (dataIdx == 0) {
                // rowIdx is 0 at the first pair, so this tests whether scrollPixels + font height
                // is below zero, meaning the first row sits wholly above the list top.
                if (panel.scrollPixels + (GameMidlet.font.getHeight() + 2) * rowIdx
                        + 50 + GameMidlet.font.getHeight() < 50) {
                    panel.canScrollUp = true;
                } else {
                    panel.canScrollUp = false;
                }
            }

            // Every row uses x 26 and baseY 50, the same origin as the detail and target texts.
            panel.drawItemRow(gfx2, dataIdx, rowIdx, 26, 50, panel.scrollPixels);
            dataIdx += 2;
        }

        gfx2.setClip(0, 0, 240, 320);

        if (panel.displayItems.size() > 0) {
            // The highlight is drawn after the clip is reset, so it is not cut by the list area.
            gfx2.drawImage(panel.game.images[20], 6, 26 * panel.cursorRow + 46, 20);
        }

        if (this.displayItems.size() <= 0) {
            return;
        }
    }
}
