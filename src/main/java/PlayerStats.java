/*
 * Keeps the stats of a three-member party in parallel arrays indexed 0 to 2. Base values come from
 * per-member level formulas, and separate bonus arrays are added wherever a total is needed.
 * levelUp recomputes a member's base stats and refills HP and MP, adjustBar changes current HP or
 * MP within the total, calcDamage rolls attack damage and critical hits, and paint draws the
 * member chosen by index through the owner's drawNumber. levelUp and calcDamage's attacker are
 * 1-based; the other member parameters are 0-based.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;

public final class PlayerStats {
    GameData owner;
    /**
     * Member shown by paint, from 0 to 2; images[5 + index] is that member's portrait.
     */
    int index = 0;
    int[] levels;
    int[] exp;
    /**
     * Starting money; the enhancement panel subtracts its fee from this field.
     */
    int money = 500;
    /**
     * Exp total the bar is measured against; levelUp sets it to a per-member rate times the level.
     */
    int[] expNeeded;
    int[] hpCurrent;
    int[] hpBase;
    int[] mpCurrent;
    int[] mpBase;
    int[] spirit;
    int[] attackBase;
    int[] defenseBase;
    int[] accuracy;
    int[] critChance;
    /**
     * Bonus arrays start at 0 and are added to the base values for every maximum and total.
     */
    int[] hpBonus;
    int[] mpBonus;
    int[] attackBonus;
    int[] defenseBonus;
    int[] accuracyBonus;
    int[] critBonus;
    /**
     * Records whether the last calcDamage call rolled a critical hit.
     */
    boolean critical;

    public PlayerStats(GameData data) {
        owner = data;
        levels = new int[3];
        exp = new int[3];
        expNeeded = new int[3];
        hpCurrent = new int[3];
        hpBase = new int[3];
        mpCurrent = new int[3];
        mpBase = new int[3];
        spirit = new int[3];
        attackBase = new int[3];
        defenseBase = new int[3];
        accuracy = new int[3];
        critChance = new int[3];
        hpBonus = new int[3];
        mpBonus = new int[3];
        attackBonus = new int[3];
        defenseBonus = new int[3];
        accuracyBonus = new int[3];
        critBonus = new int[3];

        // For all three members these loop values are overwritten below, except levels, exp,
        // spirit, accuracy and critChance.
        for (int i = 0; i < 3; ++i) {
            levels[i] = 1;
            exp[i] = 0;
            expNeeded[i] = 100;
            spirit[i] = 0;
            accuracy[i] = 75;
            critChance[i] = 1;
            hpCurrent[i] = 11111;
            hpBase[i] = 11111;
            mpCurrent[i] = 9999;
            mpBase[i] = 9999;
            attackBase[i] = 99999;
        }

        // These numbers equal the levelUp formulas at level 1; for member 1, 35 * 1 + 130 = 165 HP
        // and 18 * 1 + 150 = 168 MP.
        expNeeded[0] = 280;
        hpCurrent[0] = 165;
        hpBase[0] = 165;
        mpCurrent[0] = 168;
        mpBase[0] = 168;
        attackBase[0] = 28;
        defenseBase[0] = 23;
        expNeeded[1] = 260;
        hpCurrent[1] = 158;
        hpBase[1] = 158;
        mpCurrent[1] = 174;
        mpBase[1] = 174;
        attackBase[1] = 26;
        defenseBase[1] = 21;
        expNeeded[2] = 275;
        hpCurrent[2] = 168;
        hpBase[2] = 168;
        mpCurrent[2] = 166;
        mpBase[2] = 166;
        attackBase[2] = 32;
        defenseBase[2] = 27;
    }

    public final void levelUp(int member) {
        // member is 1-based here, and levels stop rising at 30.
        if (levels[member - 1] < 30) {
            if (member == 1) {
                ++levels[0];
                // expNeeded is the exp total the bar is measured against; member 1 at level 2 needs
                // 560.
                expNeeded[0] = 280 * levels[0];
                exp[0] = 0;
                // For example, member 1 reaching level 2 gets 200 HP, 186 MP, 32 attack and 26
                // defense.
                hpBase[0] = 35 * levels[0] + 130;
                // Current HP and MP are refilled to the new total, bonuses included.
                hpCurrent[0] = hpBase[0] + hpBonus[0];
                mpBase[0] = 18 * levels[0] + 150;
                mpCurrent[0] = mpBase[0] + mpBonus[0];
                attackBase[0] = 4 * levels[0] + 24;
                defenseBase[0] = 3 * levels[0] + 20;
            } else if (member == 2) {
                ++levels[1];
                expNeeded[1] = 260 * levels[1];
                exp[1] = 0;
                hpBase[1] = 28 * levels[1] + 130;
                hpCurrent[1] = hpBase[1] + hpBonus[1];
                mpBase[1] = 24 * levels[1] + 150;
                mpCurrent[1] = mpBase[1] + mpBonus[1];
                attackBase[1] = 4 * levels[1] + 22;
                defenseBase[1] = 3 * levels[1] + 18;
            } else if (member == 3) {
                ++levels[2];
                expNeeded[2] = 275 * levels[2];
                exp[2] = 0;
                hpBase[2] = 38 * levels[2] + 130;
                hpCurrent[2] = hpBase[2] + hpBonus[2];
                mpBase[2] = 16 * levels[2] + 150;
                mpCurrent[2] = mpBase[2] + mpBonus[2];
                attackBase[2] = 4 * levels[2] + 28;
                defenseBase[2] = 3 * levels[2] + 24;
            }
        }
    }

    /**
     * member is 0-based; only the upper limit base + bonus is applied, and a negative amount
     * subtracts.
     */
    public final void adjustBar(boolean health, int member, int amount) {
        if (health) {
            hpCurrent[member] += amount;
            if (hpCurrent[member] > hpBase[member] + hpBonus[member]) {
                hpCurrent[member] = hpBase[member] + hpBonus[member];
                return;
            }
        } else {
            mpCurrent[member] += amount;
            if (mpCurrent[member] > mpBase[member] + mpBonus[member]) {
                mpCurrent[member] = mpBase[member] + mpBonus[member];
            }
        }

    }

    public final void paint(Graphics g) {
        g.drawImage(owner.images[12], 86, 23, 20);
        g.drawImage(owner.images[10], 4, 23, 20);
        g.drawImage(owner.images[11], 7, 90, 20);
        g.drawImage(owner.images[9], 5, 110, 20);
        g.drawImage(owner.images[8], 61, 38, 20);
        g.drawImage(owner.images[5 + index], 6, 25, 20);
        owner.drawNumber(owner.images[4], g, levels[index], 138, 26);
        owner.drawNumber(owner.images[4], g, exp[index], 127, 55);
        drawValue(g, expNeeded[index], 55);
        owner.drawNumber(owner.images[4], g, hpCurrent[index], 127, 71);
        drawValue(g, hpBase[index] + hpBonus[index], 71);
        owner.drawNumber(owner.images[4], g, mpCurrent[index], 127, 87);
        drawValue(g, mpBase[index] + mpBonus[index], 87);
        // The spirit value moves right 6 pixels per extra digit; values outside 0 to 99999 are not
        // drawn.
        if (spirit[index] >= 0 && spirit[index] <= 9) {
            owner.drawNumber(owner.images[4], g, spirit[index], 63, 117);
        } else if (spirit[index] >= 10 && spirit[index] <= 99) {
            owner.drawNumber(owner.images[4], g, spirit[index], 69, 117);
        } else if (spirit[index] >= 100 && spirit[index] <= 999) {
            owner.drawNumber(owner.images[4], g, spirit[index], 75, 117);
        } else if (spirit[index] >= 1000 && spirit[index] <= 9999) {
            owner.drawNumber(owner.images[4], g, spirit[index], 81, 117);
        } else if (spirit[index] >= 10000 && spirit[index] <= 99999) {
            owner.drawNumber(owner.images[4], g, spirit[index], 87, 117);
        }

        owner.drawNumber(owner.images[4], g, attackBase[index] + attackBonus[index], 75, 135);
        // The upper attack figure is attack + 5, the highest result of calcDamage's normal roll.
        if (attackBase[index] + attackBonus[index] + 5 >= 10 && attackBase[index] + attackBonus[index] + 5 <= 99) {
            owner.drawNumber(owner.images[4], g, attackBase[index] + attackBonus[index] + 5, 99, 135);
        } else if (attackBase[index] + attackBonus[index] + 5 >= 100 && attackBase[index] + attackBonus[index] + 5 <= 999) {
            owner.drawNumber(owner.images[4], g, attackBase[index] + attackBonus[index] + 5, 105, 135);
        }

        owner.drawNumber(owner.images[4], g, defenseBase[index] + defenseBonus[index], 75, 153);
        if (defenseBase[index] + defenseBonus[index] + 3 >= 10 && defenseBase[index] + defenseBonus[index] + 3 <= 99) {
            owner.drawNumber(owner.images[4], g, defenseBase[index] + defenseBonus[index] + 3, 99, 153);
        } else if (defenseBase[index] + defenseBonus[index] + 3 >= 100 && defenseBase[index] + defenseBonus[index] + 3 <= 999) {
            owner.drawNumber(owner.images[4], g, defenseBase[index] + defenseBonus[index] + 3, 105, 153);
        }

        owner.drawNumber(owner.images[4], g, accuracy[index] + accuracyBonus[index], 75, 171);
        owner.drawNumber(owner.images[4], g, critChance[index] + critBonus[index], 75, 189);
        // The exp bar is 76 pixels at full exp. For example, expNeeded 560 and 280 exp draw 38
        // pixels.
        g.setClip(85, 42, exp[index] * 76 / expNeeded[index], 5);
        g.drawImage(owner.images[47], 85, 42, 20);
        g.setClip(0, 0, 240, 320);
    }

    /**
     * member is 0-based; returns defense with its bonus.
     */
    public final int getDefense(int member) {
        return defenseBase[member] + defenseBonus[member];
    }

    /**
     * member (0-based) chooses the attack stats, and attacker (1-based) chooses whose crit chance
     * and crit block apply. Member 2 can also crit only with a normal attack (skillIdSecond 1).
     */
    public final int calcDamage(int member, int attacker) {
        critical = false;
        Random random;
        // roll runs from 1 to 100, so the crit chance is a percentage; critChance 1 with no bonus
        // crits only on a roll of 1.
        int roll = Math.abs((random = new Random()).nextInt() % 100) + 1;
        switch (attacker) {
            case 1:
                if (roll <= critChance[0] + critBonus[0] && !owner.view.loader.hero.missedFirst) {
                    critical = true;
                }
                break;
            case 2:
                if (roll <= critChance[1] + critBonus[1] && !owner.view.loader.hero.missedSecond && owner.view.loader.hero.skillIdSecond == 1) {
                    critical = true;
                }
                break;
            case 3:
                if (roll <= critChance[2] + critBonus[2] && !owner.view.loader.hero.missedThird) {
                    critical = true;
                }
        }

        if (critical) {
            // A crit triples attack; otherwise 0 to 5 is added, so attack 28 deals 28 to 33.
            return (attackBase[member] + attackBonus[member]) * 3;
        } else {
            return attackBase[member] + attackBonus[member] + Math.abs(random.nextInt() % 6);
        }
    }

    /**
     * Draws a maximum value at x 153 for three digits and x 159 for four or more; values below 100
     * are not drawn.
     */
    private void drawValue(Graphics g, int value, int y) {
        if (value >= 100 && value < 1000) {
            owner.drawNumber(owner.images[4], g, value, 153, y);
        } else if (value >= 1000) {
            owner.drawNumber(owner.images[4], g, value, 159, y);
        }

    }

    /**
     * Integer division rounds down, so levels 3, 4 and 4 give 3.
     */
    public final int getAverageLevel() {
        return (levels[0] + levels[1] + levels[2]) / 3;
    }
}
