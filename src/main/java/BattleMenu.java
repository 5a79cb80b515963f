/*
 * Runs the party's side of a battle round. confirmSelection stores each living person's chosen
 * action and target, the per-person methods play that action's sprite and skill animations, and
 * drawEffect floats the resulting number and only then changes enemy HP. updatePersonOne/Two/Three
 * (plain attacks) and useItemOne/Two/Three (skills and items) work in two stages switched by
 * inTargetSelect. The first call loads sprites into game.images and game.animations, rolls
 * accuracy and sets inTargetSelect; later calls wait for a set animation frame, apply any healing,
 * buff or MP cost, clear inTargetSelect and hand the amount to startEffect. The missed flags
 * written at roll time decide in drawEffect whether damage lands, and turnPhase, advanced by
 * drawEffect, selects which person's flags and stats are read. drawMenu, getSelectedName and
 * indexOfName show the item list kept in selectionList.
 */
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Battle menu state machine: handles the battle command menu,
// per-person action selection (skill/item/defend/attack), target
// selection, and dispatching the resolved action to special animations
// or floating damage numbers.

public final class BattleMenu {
	/**
	 * Canvas supplying images, animation slots, enemies and attack and defend box coordinates.
	 * Through game.game.mission it also supplies the party stats and skill tables that every
	 * action reads and writes.
	 */
	BattleCanvas game;
	int firstPersonFlag; // 1 while casting, 0 after victory
	/**
	 * Set to 1 by useItemTwo and to 0 by checkBattleEnd when person 2 is alive at the win.
	 * thirdPersonFlag below follows the same rule through useItemThree.
	 */
	int secondPersonFlag;
	int thirdPersonFlag;
	int menuIndex; // command cursor: 0 attack, 1 skill, 2 item, 3 escape
	int menuX, menuY; // position of the arrow cursor
	/**
	 * confirmSelection advances it from 0 to 1 to 2, skipping persons whose HP is 0. It reads it
	 * to decide which person's action fields receive the pick.
	 */
	int battleState;  // which person is selecting (0/1/2)
	int skillIndex, noMpTimer; // skill cell (0..3 + 4 * hero); frames the "no MP" image shows
	/**
	 * Each holds an enemy slot 0 to 2. Every setup stage except useItemTwo's passes it through
	 * nextTarget, so a dead pick moves to a living enemy.
	 */
	private int selectedFirst, selectedSecond, selectedThird; // chosen attack targets
	/**
	 * Value 6 means an item, 2 to 5 a skill, and 0 a cleared pick. Each person offsets the skill
	 * id differently into the mission skill tables: person 1 reads index id - 2, person 2 id + 2
	 * and person 3 id + 6, so skill 3 maps to 1, 5 and 9 respectively.
	 */
	int skillIdFirst, skillIdSecond, skillIdThird; // chosen actions for each person
	/**
	 * Indexes into itemNames and damageTable; the resolving stage restores HP for indexes below 3
	 * and MP from 3 up.
	 */
	int itemIndexFirst, itemIndexSecond, itemIndexThird; // item indices used
	boolean inTargetSelect; // whether an action animation is in progress
	private int effectX, effectY; // position of current damage number
	private int effectDamage; // amount of the current floating number
	private int effectType; // 1=single-target damage, 2=heal, 3=support, 5=all enemies
	/**
	 * Counts drawEffect calls since the current effect began. Odd ticks add 1 to animOffset and
	 * even ticks subtract 2, so the number drifts up one pixel every two frames: offsets run 1,
	 * -1, 0, -2, -1, -3 over the first six ticks.
	 */
	private int animTick;
	private int effectSource; // index of the affected enemy or ally
	boolean effectActive; // whether a floating number animation is playing
	/**
	 * Ally slot 0 to 2 for items, and for person 2's skill 2. It selects the effectXs/effectYs
	 * entry and which HP or MP entry is restored.
	 */
	private int targetFirst, targetSecond, targetThird; // ally targets of items and heals
	/**
	 * hitDx1 to hitDy3 are the three per-slot effect positions for person 1's skills 4 and 5, and
	 * hitDx4 to hitDy6 those for person 3's skills. The switches that fill them assign only some
	 * pairs for certain enemy kinds, so unassigned pairs keep the values from an earlier cast.
	 */
	int hitDx1, hitDy1, hitDx2, hitDy2, hitDx3, hitDy3, hitDx4, hitDy4, hitDx5, hitDy5, hitDx6, hitDy6; // skill effect positions per target
	/**
	 * bonusActiveFirst is switched on by person 2's skill 5 and makes every enemy damage path add
	 * bonusValueSecond. bonusActiveSecond is switched on by skill 3, which sets bonusValue and
	 * defendAnimState.
	 */
	boolean bonusActiveFirst, bonusActiveSecond; // attack and defence buff flags
	/**
	 * bonusTimerSecond pairs with bonusActiveFirst and bonusTimerFirst with bonusActiveSecond;
	 * each cast or recast sets its timer to 3.
	 */
	int bonusTimerSecond, bonusTimerFirst; // turns the buff lasts
	private int bonusValueSecond; // extra damage while bonusActiveFirst is set
	int bonusValue; // amount of the defence buff
	int[] effectXs = { 123, 161, 123 };// x of effect numbers over each ally
	int[] effectYs = { 33, 52, 83 };// y of effect numbers over each ally
	/**
	 * drawEffect treats 0, 1 and 2 as the acting person. When an effect ends it moves 0 to 3, 4 or
	 * 5 and 1 to 4 or 5, depending on who is alive, and 2 to 5; useItemThree also sets 5. rollHit
	 * indexes the accuracy arrays with it, so it must be 0 to 2 when an action is set up.
	 */
	int turnPhase; // which character's turn
	int iconX, iconY; // where the cursor currently sits on-screen
	int selectedIndex; // cursor position in the item list
	/**
	 * Holds pairs of entries: each even index holds an item name and the following odd index holds
	 * that item's count as text, which drawMenu parses with Integer.parseInt.
	 */
	Vector selectionList;
	/**
	 * Item names in the order that damageTable and drawMenu's icons use. selectionList entries and
	 * game.usedItems are matched against them by string.
	 */
	String[] itemNames = new String[] { "观音草", "止血散", "万灵丹", "神仙茶", "蛇衔果", "天神丹" };

	String[] itemDescriptions = new String[] { "活血益气的草药。", "还原身体状态的药。",
		"能医治万病的神丹。", "补精益气的茶水。", "凝神定气的果实。", "集天地精元的丹药。" };
	/**
	 * Restore amounts by item index. Entries 0 to 2 are HP amounts and 3 to 5 MP amounts, matching
	 * the index-below-3 test in the resolving stages and the label choice in drawMenu.
	 */
	int[] damageTable = new int[] { 50, 180, 300, 30, 120, 200 };

	/**
	 * Vertical drift added to the floating number's y; drawEffect resets it to 0 when the effect
	 * ends.
	 */
	private int animOffset = 0;
	int pendingTarget; // target chosen in the menu
	int popupX = 0, popupY = 0; // popup position near the acting character
	int pickedSlot; // action chosen in the menu
	int pickButton; // 4 clears the chosen action
	/**
	 * Set when pickButton 4 clears a person's pick in confirmSelection.
	 */
	boolean skillUsedFirst, skillUsedSecond, skillUsedThird;
	int extraCounter;
	/**
	 * Written when an action is set up and read in drawEffect: true skips the damage and shows
	 * images[43] instead of a number.
	 */
	boolean missedFirst, missedSecond, missedThird;
	boolean battleEndFlag; // whether the win condition has been detected
	/**
	 * Counts calls once animTick passes 6, and the effect resolves when it goes above 6. animTick
	 * reaches 7 on call 7 and animStep then reaches 7 on call 13, so that is the 13th drawEffect
	 * call after the effect starts.
	 */
	private int animStep;

	/**
	 * Keeps the canvas for all later lookups and starts with an empty selectionList, which
	 * drawMenu shows as images[38] until entries are added.
	 */
	public BattleMenu(BattleCanvas game) {
		this.game = game;
		this.selectionList = new Vector();
	}

	/**
	 * Draws frame slot of the 54-by-29 strip images[iconIndex] into a fixed cell: iconIndex 4, 5
	 * and 6 pick screen x 1, 61 and 121, and any other index picks x 0. Shifting the image left by
	 * slot * 54 under the clip exposes just that frame; for slot 2 with iconIndex 5 the image is
	 * drawn at 61 - 108 = -47, showing image columns 108 to 161. Anchor 20 is Graphics.TOP |
	 * Graphics.LEFT, and the clip is restored to the full 240 by 320 screen afterwards.
	 */
	public final void drawSlotIcon(Graphics graphics, int slot, int iconIndex) {
		if (BattleCanvas.isTamperedKey11()) {
			return;
		}
		int x = 0;
		if (iconIndex == 4) {
			x = 1;
		}
		if (iconIndex == 5) {
			x = 61;
		}
		if (iconIndex == 6) {
			x = 121;
		}
		graphics.setClip(x, 162, 54, 29);
		graphics.drawImage(game.images[iconIndex], x - slot * 54, 162, 20);
		graphics.setClip(0, 0, 240, 320);
	}

	/**
	 * Records the number, its screen position, effect type and affected slot for drawEffect, and
	 * turns the effect on. animTick, animStep and animOffset are not reset here; they rely on
	 * drawEffect having reset them when the previous effect finished.
	 */
	private void startEffect(int x, int y, int damage, int type, int source) {
		this.effectX = x;
		this.effectY = y;
		this.effectDamage = damage;
		this.effectType = type;
		this.effectSource = source;
		this.effectActive = true;
	}

	// ---- normal attack animation for person 1 ----
	public final void updatePersonOne() {
		// The first call loads the attack sprite and rolls the hit. Each later call moves the
		// sprite beside the chosen enemy's slot and, once the animation reports sequence index 12,
		// starts a type 1 effect of calcDamage(0, 1) over that enemy and ends the stage. If that
		// enemy's HP is 0 or below by then, later calls change nothing and inTargetSelect stays
		// true.
		if (this.inTargetSelect) {
			if (this.game.enemies[this.selectedFirst].hp > 0) {
				if (this.selectedFirst == 0) {
					this.game.animations[0].setPosition(46, 57);
				}
				if (this.selectedFirst == 1) {
					this.game.animations[0].setPosition(31, 83);
				}
				if (this.selectedFirst == 2) {
					this.game.animations[0].setPosition(31, 37);
				}
				// Damage is not applied here; drawEffect subtracts it when the floating number
				// ends, and only if missedFirst is false.
				if (this.game.animations[0].getSequenceIndex() == 12) {
					this.startEffect(this.game.attackBoxX[this.selectedFirst],
							this.game.attackBoxY[this.selectedFirst],
							this.game.game.mission.playerStats.calcDamage(0, 1), 1,
							this.selectedFirst);
					// Once cleared, the next call runs the setup branch again.
					this.inTargetSelect = false;
					this.game.updateFirstPortrait();
				}
			}
			return;
		}
		// Retarget first so the sprite, the shake and the later effect all use a living enemy's
		// slot.
		this.selectedFirst = this.nextTarget(this.selectedFirst);
		// Both slots are cleared before reloading so the previous sprite and image are no longer
		// referenced while the new ones are created.
		this.game.images[11] = null;
		this.game.animations[0] = null;
		try {
			this.game.images[11] = Image.createImage("/person/xl_gj.png");
		} catch (IOException e) {
			e.printStackTrace();
		}
		this.game.animations[0] = new SpriteAnimation(this.game.images[11], 74,
				57);
		// Four frames held three ticks each, 12 entries in all.
		int[] seq = new int[] { 1, 1, 1, 2, 2, 2, 3, 3, 3, 4, 4, 4 };
		this.game.animations[0].setSequence(seq);
		this.game.animations[0].setPosition(74, 31);
		this.inTargetSelect = true;
		// A nonzero roll is a landed hit and is stored as missedFirst = false. drawEffect
		// subtracts damage only while that flag is false. The target enemy gets action -5 only on
		// a landed roll.
		if (this.rollHit() != 0) {
			this.missedFirst = false;
			this.game.enemies[this.selectedFirst].startShake(-5);
			return;
		}
		// A miss leaves every enemy still and makes drawEffect show images[43] over the chosen
		// enemy.
		this.missedFirst = true;
	}

	// ---- accuracy check: returns the roll, or 0 when it exceeds the hit chance ----
	private int rollHit() {
		// Rolls 1 to 100: the remainder of nextInt() by 100 lies in -99..99, its absolute value in
		// 0..99, plus 1. The roll is kept when it does not exceed accuracy + accuracyBonus of the
		// person turnPhase names, else 0 is returned. With 85 + 5 = 90, rolls 1 to 90 hit and 91
		// to 100 miss, a 90 percent chance. A fresh Random is created on every call.
		int hit = 0;
		Random rnd = new Random();
		hit = Math.abs(rnd.nextInt() % 100) + 1;
		if (hit > this.game.game.mission.playerStats.accuracy[this.turnPhase]
				+ this.game.game.mission.playerStats.accuracyBonus[this.turnPhase]) {
			hit = 0;
		}
		return hit;
	}

	// ---- normal attack animation for person 2 ----
	public final void updatePersonTwo() {
		// Same two stages as updatePersonOne, for person 2: a 67-by-50 sprite, sequence index 12
		// as the trigger, calcDamage(1, 2) as the amount and missedSecond as the hit flag.
		if (this.inTargetSelect) {
			if (this.game.enemies[this.selectedSecond].hp > 0) {
				if (this.selectedSecond == 0) {
					this.game.animations[1].setPosition(44, 64);
				}
				if (this.selectedSecond == 1) {
					this.game.animations[1].setPosition(29, 90);
				}
				if (this.selectedSecond == 2) {
					this.game.animations[1].setPosition(29, 44);
				}
				if (this.game.animations[1].getSequenceIndex() == 12) {
					this.inTargetSelect = false;
					this.game.updateSecondPortrait();
					this.startEffect(this.game.attackBoxX[this.selectedSecond],
							this.game.attackBoxY[this.selectedSecond],
							this.game.game.mission.playerStats.calcDamage(1, 2), 1,
							this.selectedSecond);
				}
			}
			return;
		}
		this.selectedSecond = this.nextTarget(this.selectedSecond);
		this.game.images[12] = null;
		this.game.animations[1] = null;
		try {
			this.game.images[12] = Image.createImage("/person/lmy_gj.png");
		} catch (IOException e) {
			e.printStackTrace();
		}
		this.game.animations[1] = new SpriteAnimation(this.game.images[12], 67,
				50);
		int[] seq = new int[] { 1, 1, 1, 2, 2, 2, 2, 3, 3, 3, 3, 3 };
		this.game.animations[1].setSequence(seq);
		this.game.animations[1].setPosition(112, 64);
		this.inTargetSelect = true;
		if (this.rollHit() != 0) {
			this.missedSecond = false;
			this.game.enemies[this.selectedSecond].startShake(-5);
			return;
		}
		this.missedSecond = true;
	}

	// ---- normal attack animation for person 3 ----
	public final void updatePersonThree() {
		// Person 3's plain attack uses an 80-by-57 sprite whose 18-entry sequence ends the stage
		// at index 15 rather than 12. The amount is calcDamage(2, 3), a hit gives a -7 shake, and
		// missedThird is the flag.
		if (BattleCanvas.isTamperedKey11Again()) {
			return;
		}
		if (this.inTargetSelect) {
			if (this.game.enemies[this.selectedThird].hp > 0) {
				if (this.selectedThird == 0) {
					this.game.animations[2].setPosition(50, 57);
				}
				if (this.selectedThird == 1) {
					this.game.animations[2].setPosition(35, 83);
				}
				if (this.selectedThird == 2) {
					this.game.animations[2].setPosition(35, 37);
				}
				if (this.game.animations[2].getSequenceIndex() == 15) {
					this.inTargetSelect = false;
					this.game.updateThirdPortrait();
					this.startEffect(this.game.attackBoxX[this.selectedThird],
							this.game.attackBoxY[this.selectedThird],
							this.game.game.mission.playerStats.calcDamage(2, 3), 1,
							this.selectedThird);
				}
			}
			return;
		}
		this.selectedThird = this.nextTarget(this.selectedThird);
		this.game.images[13] = null;
		this.game.animations[2] = null;
		try {
			this.game.images[13] = Image.createImage("/person/xwf_gj.png");
		} catch (IOException e) {
			e.printStackTrace();
		}
		this.game.animations[2] = new SpriteAnimation(this.game.images[13], 80,
				57);
		// Five frames, the last held six ticks, giving 18 entries.
		int[] seq = new int[] { 1, 1, 1, 2, 2, 2, 3, 3, 3, 4, 4, 4, 5, 5, 5, 5, 5,
				5 };
		this.game.animations[2].setSequence(seq);
		this.game.animations[2].setPosition(58, 83);
		this.inTargetSelect = true;
		if (this.rollHit() != 0) {
			this.missedThird = false;
			this.game.enemies[this.selectedThird].startShake(-7);
			return;
		}
		this.missedThird = true;
	}

	// ---- apply healing from potion to one ally ----
	private void healHp(int target, int damageIndex) {
		if (BattleCanvas.isTamperedKey11Again()) {
			return;
		}
		// Capped at hpBase + hpBonus. For example, hp 400 with a cap of 420 plus 50 from the
		// table ends at 420.
		this.game.game.mission.playerStats.hpCurrent[target] += this.damageTable[damageIndex];
		if (this.game.game.mission.playerStats.hpCurrent[target] > this.game.game.mission.playerStats.hpBase[target]
				+ this.game.game.mission.playerStats.hpBonus[target]) {
			this.game.game.mission.playerStats.hpCurrent[target] = this.game.game.mission.playerStats.hpBase[target]
					+ this.game.game.mission.playerStats.hpBonus[target];
		}
	}

	// ---- apply MP recovery from potion to one ally ----
	private void healMp(int target, int damageIndex) {
		// Same cap rule for MP, against mpBase + mpBonus.
		this.game.game.mission.playerStats.mpCurrent[target] += this.damageTable[damageIndex];
		// Callers pass item indexes 3 to 5. Example: MP 90 with a cap of 100 plus item 3's 30
		// gives 120, cut back to 100.
		if (this.game.game.mission.playerStats.mpCurrent[target] > this.game.game.mission.playerStats.mpBase[target]
				+ this.game.game.mission.playerStats.mpBonus[target]) {
			this.game.game.mission.playerStats.mpCurrent[target] = this.game.game.mission.playerStats.mpBase[target]
					+ this.game.game.mission.playerStats.mpBonus[target];
		}
	}

	// ---- drive the casting animation for person 1 and resolve the action ----
	public final void useItemOne() {
		// The first call retargets, sets firstPersonFlag and loads the 16-entry casting sprite;
		// then, by skillIdFirst, it loads the skill or item effect and rolls the hit. Later calls
		// wait for casting index 16. They then either restore the item's HP or MP and drop its
		// name from usedItems, or subtract the skill's MP cost. Finally they start the effect:
		// type 5 for skills 4 and 5, type 2 over the ally for items, type 1 for skills 2 and 3.
		if (this.inTargetSelect) {
			if (this.game.animations[0].getSequenceIndex() == 16) {
				// Id 6 spends the item. Skill ids 2 to 5 cost extraValues[id - 2] MP, so skill 2
				// costs extraValues[0] and skill 5 costs extraValues[3].
				if (this.skillIdFirst == 6) {
					// use an item: restore HP or MP
					if (this.itemIndexFirst < 3) {
						this.healHp(this.targetFirst,
								this.itemIndexFirst);
					} else {
						this.healMp(this.targetFirst,
								this.itemIndexFirst);
					}
					// Vector.removeElement drops only the first matching name, so one use consumes
					// one entry.
					this.game.usedItems
							.removeElement(this.itemNames[this.itemIndexFirst]);
					// Only the target ally's portrait is refreshed here; person 1's own portrait
					// is refreshed below in every case.
					if (this.targetFirst == 1) {
						this.game.updateSecondPortrait();
					}
					if (this.targetFirst == 2) {
						this.game.updateThirdPortrait();
					}
				} else {
					// use a skill: deduct MP
					this.game.game.mission.playerStats.mpCurrent[0] -= this.game.game.mission.skills.extraValues[this.skillIdFirst - 2];
				}
				// reset and wait for effect
				this.game.images[39] = null;
				this.game.animations[3] = null;
				this.game.updateFirstPortrait();
				this.inTargetSelect = false;
				this.effectActive = true;
				// Skills 4 and 5 become type 5, which drawEffect applies to every living enemy.
				// The amount is statValues[id - 2] plus calcDamage(0, 1), so skill 4 adds
				// statValues[2].
				if (this.skillIdFirst > 3 && this.skillIdFirst != 6) {
					// make an effect hitting all enemies
					this.startEffect(this.game.attackBoxX[this.selectedFirst],
							this.game.attackBoxY[this.selectedFirst],
							this.game.game.mission.skills.statValues[this.skillIdFirst - 2]
									+ this.game.game.mission.playerStats.calcDamage(0,
											1), 5,
							this.selectedFirst);
				} else if (this.skillIdFirst == 6) {
					// make a potion effect
					this.startEffect(this.effectXs[this.targetFirst],
							this.effectYs[this.targetFirst],
							this.damageTable[this.itemIndexFirst], 2,
							this.targetFirst);
				} else {
					// make a single-target skill effect
					this.startEffect(this.game.attackBoxX[this.selectedFirst],
							this.game.attackBoxY[this.selectedFirst],
							this.game.game.mission.skills.statValues[this.skillIdFirst - 2]
									+ this.game.game.mission.playerStats.calcDamage(0,
											1), 1,
							this.selectedFirst);
				}
			}
			return;
		}
		// Retarget before the switch reads enemies[selectedFirst].kind for effect placement.
		this.selectedFirst = this.nextTarget(this.selectedFirst);
		this.firstPersonFlag = 1;
		this.game.images[11] = null;
		this.game.animations[0] = null;
		try {
			this.game.images[11] = Image.createImage("/person/xl_sf.png");
		} catch (IOException e) {
			e.printStackTrace();
		}
		this.game.animations[0] = new SpriteAnimation(this.game.images[11], 65,
				50);
		// 16 entries: eight frames held two ticks each.
		int[] seq = new int[] { 1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 6, 6, 7, 7, 8, 8 };
		this.game.animations[0].setSequence(seq);
		this.game.animations[0].setPosition(77, 38);
		// The previous effect is dropped before the switch, so for a skill id with no case
		// animations[3] stays null.
		this.game.images[39] = null;
		this.game.animations[3] = null;
		this.inTargetSelect = true;
		// Each skill case picks three effect positions by the chosen enemy's kind, and
		// loadSkillEffect applies the one matching the enemy slot: the first pair for slot 0, the
		// second for 1, the third for 2.
		switch (this.skillIdFirst) {
			case 2 : {
				int[] seq2;
				seq2 = new int[] { 1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 6, 6, 7, 7, 8, 8, 9, 9, 10,
						10 };
				int hitX1 = 0;
				int hitY1 = 0;
				int hitX2 = 0;
				int hitY2 = 0;
				int hitX3 = 0;
				int hitY3 = 0;
				// Kinds 0, 8 and 9 fill only the first pair and leave the others at 0, which only
				// matters if the target is slot 1 or 2. Kinds not listed leave all six at 0.
				switch (this.game.enemies[this.selectedFirst].kind) {
					default : {
						break;
					}
					case 0 :
					case 8 :
					case 9 : {
						hitX1 = 18;
						hitY1 = 30;
						break;
					}
					case 1 :
					case 2 :
					case 4 :
					case 5 : {
						hitX1 = 30;
						hitY1 = 40;
						hitX2 = 5;
						hitY2 = 68;
						hitX3 = 5;
						hitY3 = 20;
						break;
					}
					case 3 : {
						hitX1 = 27;
						hitY1 = 30;
						hitX2 = 2;
						hitY2 = 58;
						hitX3 = 2;
						hitY3 = 10;
						break;
					}
					case 6 : {
						hitX1 = 33;
						hitY1 = 40;
						hitX2 = 11;
						hitY2 = 68;
						hitX3 = 11;
						hitY3 = 20;
						break;
					}
					case 7 : {
						hitX1 = 27;
						hitY1 = 30;
						hitX2 = 7;
						hitY2 = 58;
						hitX3 = 7;
						hitY3 = 10;
					}
				}
				this.loadSkillEffect("/skill/hqs.png", 80, 80,
						seq2, this.selectedFirst, hitX1, hitY1, hitX2, hitY2,
						hitX3, hitY3);

				// Skills 2 and 3 hit one enemy, so only that enemy shakes on a landed roll.
				if (this.rollHit() != 0) {
					this.missedFirst = false;
					this.game.enemies[this.selectedFirst].startShake(-6);
					return;
				}
				this.missedFirst = true;
				break;
			}
			case 3 : {
				int[] seq2;
				seq2 = new int[] { 1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 6, 6, 7, 7, 8, 8 };
				int hitX1 = 0;
				int hitY1 = 0;
				int hitX2 = 0;
				int hitY2 = 0;
				int hitX3 = 0;
				int hitY3 = 0;
				switch (this.game.enemies[this.selectedFirst].kind) {
					default : {
						break;
					}
					case 0 :
					case 9 : {
						hitX1 = -7;
						hitY1 = 30;
						break;
					}
					case 1 :
					case 2 :
					case 3 :
					case 4 :
					case 5 :
					case 6 :
					case 7 : {
						hitX1 = 8;
						hitY1 = 31;
						hitX2 = -15;
						hitY2 = 57;
						hitX3 = -15;
						hitY3 = 11;
						break;
					}
					case 8 : {
						hitX1 = -1;
						hitY1 = 40;
					}
				}
				this.loadSkillEffect("/skill/hbr.png", 125, 89,
						seq2, this.selectedFirst, hitX1, hitY1, hitX2, hitY2,
						hitX3, hitY3);

				if (this.rollHit() != 0) {
					this.missedFirst = false;
					this.game.enemies[this.selectedFirst].startShake(-6);
					return;
				}
				this.missedFirst = true;
				break;
			}
			case 4 : {
				int[] seq2;
				int n;
				seq2 = new int[] { 1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 6, 6, 7, 7, 8, 8 };
				// This switch writes the hitDx fields rather than locals. Kinds 0, 8 and 9 set
				// only the first pair, so the second and third pairs keep whatever an earlier cast
				// stored.
				switch (this.game.enemies[this.selectedFirst].kind) {
				default:

					break;
				case 0:
				case 9:
					this.hitDx1 = 5;
					this.hitDy1 = 34;
					break;

				case 1:
				case 2:
				case 3:
				case 4:
				case 5:
				case 6:
				case 7:

					this.hitDx1 = 20;
					this.hitDy1 = 34;
					this.hitDx2 = -2;
					this.hitDy2 = 60;
					this.hitDx3 = -2;
					this.hitDy3 = 14;
					break;

				case 8:

					this.hitDx1 = 7;
					this.hitDy1 = 40;
					break;
				}
				this.loadSkillEffect("/skill/bbs.png", 64, 80, seq2,
						this.selectedFirst, this.hitDx1, this.hitDy1,
						this.hitDx2, this.hitDy2, this.hitDx3, this.hitDy3);

				// One roll covers every enemy: a hit shakes all slots, whether alive or not, and a
				// miss shakes none.
				if (this.rollHit() != 0) {
					this.missedFirst = false;
				} else {
					this.missedFirst = true;
				}
				if (!this.missedFirst) {
					for (n = 0; n < this.game.enemies.length; ++n) {
						this.game.enemies[n].startShake(-6);
					}
					return;
				}

				break;
			}
			case 5 : {
				int[] seq2;
				int n;
				seq2 = new int[] { 1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 6, 6, 7, 7, 8, 8 };
				// No default here: a kind outside 0 to 9 keeps all three pairs from an earlier
				// cast.
				switch (this.game.enemies[this.selectedFirst].kind) {
				case 6:
				case 7:
					this.hitDx1 = 3;
					this.hitDy1 = 22;
					this.hitDx2 = -16;
					this.hitDy2 = 48;
					this.hitDx3 = -16;
					this.hitDy3 = 2;
					break;
				case 1:
				case 2:
				case 3:
				case 4:
				case 5:
					this.hitDx1 = 3;
					this.hitDy1 = 22;
					this.hitDx2 = -25;
					this.hitDy2 = 48;
					this.hitDx3 = -25;
					this.hitDy3 = 2;
					break;
				case 0:
				case 9:
					this.hitDx1 = -15;
					this.hitDy1 = 20;
					break;
				case 8:
					this.hitDx1 = -10;
					this.hitDy1 = 30;
					break;
				}

				this.loadSkillEffect("/skill/dghs.png", 96, 96, seq2,
						this.selectedFirst, this.hitDx1, this.hitDy1,
						this.hitDx2, this.hitDy2, this.hitDx3, this.hitDy3);

				if (this.rollHit() != 0) {
					this.missedFirst = false;
				} else {
					this.missedFirst = true;
				}
				if (!this.missedFirst) {
					for (n = 0; n < this.game.enemies.length; ++n) {
						this.game.enemies[n].startShake(-6);
					}
					return;
				}

				break;
			}
			case 6 : {
				// The item effect is placed over the ally in targetFirst, with fixed coordinates
				// for each ally slot, and no accuracy roll is made.
				int[] seq2;
				seq2 = new int[] { 1, 1, 2, 2, 3, 3, 3, 4, 4, 4, 5, 5, 5, 6, 6, 6 };
				this.loadSkillEffect("/action/zybf.png", 78, 59,
						seq2, this.targetFirst, 88, 33, 124, 60,
						85, 83);
			}
		}
	}

	// ---- same for person 2 ----
	public final void useItemTwo() {
		// Person 2's casting runs in the same two stages but makes no roll and no retarget. Skill
		// 2 heals targetSecond, skill 3 sets the defence buff, skill 4 heals person 2 and each
		// living ally, skill 5 sets the attack buff, and item 6 works as for person 1. Skill MP
		// costs come from extraValues[id + 2]. The effect started afterwards is type 2 for skill 2
		// and items and type 3 for skills 3 to 5; drawEffect removes no enemy HP for type 3 while
		// turnPhase is 1.
		if (this.inTargetSelect) {
			if (this.game.animations[1].getSequenceIndex() == 16) {
				if (this.skillIdSecond == 6) {
					if (this.itemIndexSecond < 3) {
						this.healHp(this.targetSecond,
								this.itemIndexSecond);
					} else {
						this.healMp(this.targetSecond,
								this.itemIndexSecond);
					}
					this.game.usedItems
							.removeElement(this.itemNames[this.itemIndexSecond]);
					// Person 2's own portrait is refreshed below, so only the other ally targets
					// need it here.
					if (this.targetSecond == 0) {
						this.game.updateFirstPortrait();
					}
					if (this.targetSecond == 2) {
						this.game.updateThirdPortrait();
					}
				} else {
					if (this.skillIdSecond == 2) {
						// The heal is statValues[4] plus calcDamage(1, 2), capped at hpBase +
						// hpBonus in the same way as healHp.
						this.game.game.mission.playerStats.hpCurrent[this.targetSecond] += this.game.game.mission.skills.statValues[4]
								+ this.game.game.mission.playerStats.calcDamage(1,
										2);
						if (this.game.game.mission.playerStats.hpCurrent[this.targetSecond] > this.game.game.mission.playerStats.hpBase[this.targetSecond]
								+ this.game.game.mission.playerStats.hpBonus[this.targetSecond]) {
							this.game.game.mission.playerStats.hpCurrent[this.targetSecond] = this.game.game.mission.playerStats.hpBase[this.targetSecond]
									+ this.game.game.mission.playerStats.hpBonus[this.targetSecond];
						}
						if (this.targetSecond == 0) {
							this.game.updateFirstPortrait();
						}
						if (this.targetSecond == 2) {
							this.game.updateThirdPortrait();
						}
					} else if (this.skillIdSecond == 3) {
						// Integer division runs before the multiply. Attack 250 gives 2 * statValues[5];
						// anything under 100 gives 0.
						this.bonusValue = (this.game.game.mission.playerStats.attackBase[1] + this.game.game.mission.playerStats.attackBonus[1])
								/ 100 * this.game.game.mission.skills.statValues[5];
						// The first cast turns the buff on with a 3-turn timer and sets
						// defendAnimState to 1 when the attack buff is already active, else 0. A
						// recast only resets the timer, while bonusValue above is recomputed
						// either way.
						if (!this.bonusActiveSecond) {
							this.bonusActiveSecond = true;
							this.bonusTimerFirst = 3;
							if (this.bonusActiveFirst) {
								this.game.defendAnimState = 1;
							} else {
								this.game.defendAnimState = 0;
							}
						} else {
							this.bonusTimerFirst = 3;
						}
					} else if (this.skillIdSecond == 4) {
						// Person 2 is healed without a life check; persons 1 and 3 are healed only
						// while their HP is above 0, so an ally at 0 HP stays there.
						this.game.game.mission.playerStats.hpCurrent[1] += this.game.game.mission.skills.statValues[6]
								+ this.game.game.mission.playerStats.calcDamage(1,
										2);
						if (this.game.game.mission.playerStats.hpCurrent[1] > this.game.game.mission.playerStats.hpBase[1]
								+ this.game.game.mission.playerStats.hpBonus[1]) {
							this.game.game.mission.playerStats.hpCurrent[1] = this.game.game.mission.playerStats.hpBase[1]
									+ this.game.game.mission.playerStats.hpBonus[1];
						}
						if (this.isFirstAlive()) {
							this.game.game.mission.playerStats.hpCurrent[0] += this.game.game.mission.skills.statValues[6]
									+ this.game.game.mission.playerStats.calcDamage(1,
											2);
							if (this.game.game.mission.playerStats.hpCurrent[0] > this.game.game.mission.playerStats.hpBase[0]
									+ this.game.game.mission.playerStats.hpBonus[0]) {
								this.game.game.mission.playerStats.hpCurrent[0] = this.game.game.mission.playerStats.hpBase[0]
										+ this.game.game.mission.playerStats.hpBonus[0];
							}
						}
						if (this.isThirdAlive()) {
							this.game.game.mission.playerStats.hpCurrent[2] += this.game.game.mission.skills.statValues[6]
									+ this.game.game.mission.playerStats.calcDamage(1,
											2);
							if (this.game.game.mission.playerStats.hpCurrent[2] > this.game.game.mission.playerStats.hpBase[2]
									+ this.game.game.mission.playerStats.hpBonus[2]) {
								this.game.game.mission.playerStats.hpCurrent[2] = this.game.game.mission.playerStats.hpBase[2]
										+ this.game.game.mission.playerStats.hpBonus[2];
							}
						}
						if (this.isFirstAlive()) {
							this.game.updateFirstPortrait();
						}
						if (this.isThirdAlive()) {
							this.game.updateThirdPortrait();
						}
					} else if (this.skillIdSecond == 5) {
						// Same formula with statValues[7]: attack 199 gives 1 * statValues[7],
						// because 199 / 100 is 1.
						this.bonusValueSecond = (this.game.game.mission.playerStats.attackBase[1] + this.game.game.mission.playerStats.attackBonus[1])
								/ 100 * this.game.game.mission.skills.statValues[7];
						// Mirrors the defence buff: the first cast sets bonusActiveFirst,
						// bonusTimerSecond 3 and attackAnimState by whether the defence buff is
						// on; a recast refreshes the timer only.
						if (!this.bonusActiveFirst) {
							this.bonusActiveFirst = true;
							this.bonusTimerSecond = 3;
							if (this.bonusActiveSecond) {
								this.game.attackAnimState = 1;
							} else {
								this.game.attackAnimState = 0;
							}
						} else {
							this.bonusTimerSecond = 3;
						}
					}
					// Skill ids 2 to 5 map to extraValues 4 to 7, so skill 3 costs extraValues[5].
					this.game.game.mission.playerStats.mpCurrent[1] -= this.game.game.mission.skills.extraValues[this.skillIdSecond + 2];
				}

				this.game.images[39] = null;
				this.game.animations[3] = null;
				this.game.updateSecondPortrait();
				this.inTargetSelect = false;
				// Skill 2's number floats over the healed ally at effectXs/effectYs, while the
				// skill 3 to 5 branch places it over enemy selectedSecond.
				if (this.skillIdSecond == 2) {
					this.startEffect(this.effectXs[this.targetSecond],
							this.effectYs[this.targetSecond],
							this.game.game.mission.skills.statValues[this.skillIdSecond + 2]
									+ this.game.game.mission.playerStats.calcDamage(1,
											2), 2,
							this.targetSecond);
				} else if (this.skillIdSecond == 6) {
					this.startEffect(this.effectXs[this.targetSecond],
							this.effectYs[this.targetSecond],
							this.damageTable[this.itemIndexSecond], 2,
							this.targetSecond);
				} else {
					this.startEffect(this.game.attackBoxX[this.selectedSecond],
							this.game.attackBoxY[this.selectedSecond],
							this.game.game.mission.skills.statValues[this.skillIdSecond + 2]
									+ this.game.game.mission.playerStats.calcDamage(1,
											2), 3,
							this.selectedSecond);
				}
			}
			return;
		}
		// No roll is made for person 2, so the flag is cleared to let drawEffect show numbers
		// rather than images[43].
		this.missedSecond = false;
		this.secondPersonFlag = 1;
		this.game.images[12] = null;
		this.game.animations[1] = null;
		try {
			this.game.images[12] = Image.createImage("/person/lmy_sf.png");
		} catch (IOException e) {
			e.printStackTrace();
		}
		this.game.animations[1] = new SpriteAnimation(this.game.images[12], 42,
				60);
		int[] seq = new int[] { 1, 1, 2, 2, 3, 3, 4, 4, 1, 1, 2, 2, 3, 3, 4, 4 };
		this.game.animations[1].setSequence(seq);
		this.game.animations[1].setPosition(132, 54);
		this.game.images[39] = null;
		this.game.animations[3] = null;
		this.inTargetSelect = true;
		// Skill 2 and the item anchor their effect on the ally slot in targetSecond. Skills 3 to 5
		// anchor on the enemy slot in selectedSecond, using fixed coordinates rather than per-kind
		// positions.
		switch (this.skillIdSecond) {
			case 2 : {
				int[] seq2;
				seq2 = new int[] { 1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 6, 6, 7, 7, 7, 7 };
				this.loadSkillEffect("/skill/qxz.png", 91, 126,
						seq2, this.targetSecond, 73, -28, 109, 0,
						73, 25);

				break;
			}
			case 3 : {
				int[] seq2;
				seq2 = new int[] { 1, 1, 1, 2, 2, 2, 3, 3, 4, 4, 5, 5, 6, 6 };
				this.loadSkillEffect("/skill/fzsh.png", 76, 87,
						seq2, this.selectedSecond, 81, 10, 119, 33,
						81, 65);

				break;
			}
			case 4 : {
				int[] seq2;
				seq2 = new int[] { 1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 6, 6, 7, 7, 8, 8 };
				this.loadSkillEffect("/skill/hnbc.png", 96, 101,
						seq2, this.selectedSecond, 71, -14, 103, 13,
						71, 39);

				break;
			}
			case 5 : {
				int[] seq2;
				seq2 = new int[] { 1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 6, 6, 7, 7, 8, 8 };
				// Skill 5 gives all three slots the position -100, -100, so its effect sits at the
				// same spot whichever enemy is chosen.
				this.loadSkillEffect("/skill/fzzf.png", 64, 55,
						seq2, this.selectedSecond, -100, -100, -100,
						-100, -100, -100);

				break;
			}
			case 6 : {
				int[] seq2;
				seq2 = new int[] { 1, 1, 2, 2, 3, 3, 3, 4, 4, 4, 5, 5, 5, 6, 6, 6 };
				this.loadSkillEffect("/action/zybf.png", 78, 59,
						seq2, this.targetSecond, 88, 33, 124, 60,
						85, 83);

			}
		}
	}

	// ---- same for person 3 ----
	public final void useItemThree() {
		// Person 3's casting follows useItemOne: the same retargeting, a 16-entry casting sprite,
		// per-kind effect positions in hitDx4 to hitDy6 and accuracy rolls. Its MP costs and
		// amounts come from index id + 6. The resolving stage sets turnPhase to 5, so drawEffect
		// reads missedThird and may apply a type 5 effect to all enemies.
		if (BattleCanvas.isTamperedKey11()) {
			return;
		}
		if (this.inTargetSelect) {
			if (this.game.animations[2].getSequenceIndex() == 16) {
				if (this.skillIdThird == 6) {
					if (this.itemIndexThird < 3) {
						this.healHp(this.targetThird,
								this.itemIndexThird);
					} else {
						this.healMp(this.targetThird,
								this.itemIndexThird);
					}
					this.game.usedItems
							.removeElement(this.itemNames[this.itemIndexThird]);
					if (this.targetThird == 0) {
						this.game.updateFirstPortrait();
					}
					if (this.targetThird == 1) {
						this.game.updateSecondPortrait();
					}
				} else {
					// Skill ids 2 to 5 map to extraValues 8 to 11.
					this.game.game.mission.playerStats.mpCurrent[2] -= this.game.game.mission.skills.extraValues[this.skillIdThird + 6];
				}
				this.game.images[39] = null;
				this.game.animations[3] = null;
				this.game.updateThirdPortrait();
				this.inTargetSelect = false;
				if (this.skillIdThird > 3 && this.skillIdThird != 6) {
					this.startEffect(this.game.attackBoxX[this.selectedThird],
							this.game.attackBoxY[this.selectedThird],
							this.game.game.mission.skills.statValues[this.skillIdThird + 6]
									+ this.game.game.mission.playerStats.calcDamage(2,
											3), 5,
							this.selectedThird);
				} else if (this.skillIdThird == 6) {
					this.startEffect(this.effectXs[this.targetThird],
							this.effectYs[this.targetThird],
							this.damageTable[this.itemIndexThird], 2,
							this.targetThird);
				} else {
					this.startEffect(this.game.attackBoxX[this.selectedThird],
							this.game.attackBoxY[this.selectedThird],
							this.game.game.mission.skills.statValues[this.skillIdThird + 6]
									+ this.game.game.mission.playerStats.calcDamage(2,
											3), 1,
							this.selectedThird);
				}
				// Set after startEffect, which does not read turnPhase. From here drawEffect takes
				// turnPhase 5 as person 3's action, which its all-enemy damage branch requires.
				this.turnPhase = 5;
			}
			return;
		}
		this.selectedThird = this.nextTarget(this.selectedThird);
		this.thirdPersonFlag = 1;
		this.game.images[13] = null;
		this.game.animations[2] = null;
		try {
			this.game.images[13] = Image.createImage("/person/xwf_sf.png");
		} catch (IOException e) {
			e.printStackTrace();
		}
		this.game.animations[2] = new SpriteAnimation(this.game.images[13], 46,
				55);
		int[] seq = new int[] { 1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 3, 3, 4, 4, 5, 5 };
		this.game.animations[2].setSequence(seq);
		this.game.animations[2].setPosition(91, 85);
		this.game.images[39] = null;
		this.game.animations[3] = null;
		this.inTargetSelect = true;
		switch (this.skillIdThird) {
			case 2 : {
				int[] seq2;
				seq2 = new int[] { 1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 6, 6, 6, 7, 7, 7 };
				// No default: a kind outside those listed keeps all three pairs from an earlier
				// cast, and kinds 0, 8 and 9 set only the first pair.
				switch (this.game.enemies[this.selectedThird].kind) {
					case 0 :
					case 9 : {
						this.hitDx4 = 3;
						this.hitDy4 = 72;
						break;
					}
					case 1 :
					case 2 :
					case 4 :
					case 5 : {
						this.hitDx4 = 18;
						this.hitDy4 = 82;
						this.hitDx5 = -5;
						this.hitDy5 = 108;
						this.hitDx6 = -5;
						this.hitDy6 = 62;
						break;
					}
					case 3 : {
						this.hitDx4 = 18;
						this.hitDy4 = 78;
						this.hitDx5 = -5;
						this.hitDy5 = 104;
						this.hitDx6 = -5;
						this.hitDy6 = 60;
						break;
					}
					case 6 :
					case 7 : {
						this.hitDx4 = 22;
						this.hitDy4 = 82;
						this.hitDx5 = 5;
						this.hitDy5 = 108;
						this.hitDx6 = 5;
						this.hitDy6 = 62;
						break;
					}
					case 8 : {
						this.hitDx4 = 9;
						this.hitDy4 = 75;
					}
				}

				this.loadSkillEffect("/skill/ldz.png", 64, 32,
						seq2, this.selectedThird, this.hitDx4, this.hitDy4,
						this.hitDx5, this.hitDy5, this.hitDx6, this.hitDy6);

				if (this.rollHit() != 0) {
					this.missedThird = false;
					this.game.enemies[this.selectedThird].startShake(-6);
					return;
				}
				this.missedThird = true;
				break;
			}
			case 3 : {
				int[] seq2;
				seq2 = new int[] { 1, 1, 2, 2, 3, 3, 3, 4, 4, 4, 5, 5, 5, 6, 6, 6 };
				switch (this.game.enemies[this.selectedThird].kind) {
					case 1 :
					case 2 :
					case 3 :
					case 4 :
					case 5 :
					case 6 :
					case 7 : {
						this.hitDx4 = -5;
						this.hitDy4 = 49;
						this.hitDx5 = -19;
						this.hitDy5 = 75;
						this.hitDx6 = -19;
						this.hitDy6 = 29;
						break;
					}
					case 0 :
					case 9 : {
						this.hitDx4 = -15;
						this.hitDy4 = 45;
						break;
					}
					case 8 : {
						this.hitDx4 = -15;
						this.hitDy4 = 55;
					}
				}
				this.loadSkillEffect("/skill/xfc.png", 96, 65,
						seq2, this.selectedThird, this.hitDx4, this.hitDy4,
						this.hitDx5, this.hitDy5, this.hitDx6,
						this.hitDy6);

				if (this.rollHit() != 0) {
					this.missedThird = false;
					this.game.enemies[this.selectedThird].startShake(-7);
					return;
				}
				this.missedThird = true;
				break;
			}
			case 4 : {
				int[] seq2;
				int n;
				seq2 = new int[] { 1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 6, 6, 7, 7, 8, 8 };
				switch (this.game.enemies[this.selectedThird].kind) {
					case 1 :
					case 2 :
					case 4 :
					case 5 : {
						this.hitDx4 = 33;
						this.hitDy4 = 40;
						this.hitDx5 = 5;
						this.hitDy5 = 70;
						this.hitDx6 = 5;
						this.hitDy6 = 20;
						break;
					}
					case 0 :
					case 9 : {
						this.hitDx4 = 20;
						this.hitDy4 = 23;
						break;
					}
					case 3 : {
						this.hitDx4 = 33;
						this.hitDy4 = 25;
						this.hitDx5 = 5;
						this.hitDy5 = 55;
						this.hitDx6 = 5;
						this.hitDy6 = 5;
						break;
					}
					case 6 : {
						this.hitDx4 = 33;
						this.hitDy4 = 35;
						this.hitDx5 = 27;
						this.hitDy5 = 65;
						this.hitDx6 = 27;
						this.hitDy6 = 15;
						break;
					}
					case 8 : {
						this.hitDx4 = 20;
						this.hitDy4 = 35;
						break;
					}
					case 7 : {
						this.hitDx4 = 33;
						this.hitDy4 = 35;
						this.hitDx5 = 24;
						this.hitDy5 = 55;
						this.hitDx6 = 24;
						this.hitDy6 = 10;
					}
				}
				this.loadSkillEffect("/skill/xfz.png", 96, 96,
						seq2, this.selectedThird, this.hitDx4, this.hitDy4,
						this.hitDx5, this.hitDy5, this.hitDx6, this.hitDy6);

				if (this.rollHit() != 0) {
					this.missedThird = false;
				} else {
					this.missedThird = true;
				}
				if (!this.missedThird) {
					for (n = 0; n < this.game.enemies.length; ++n) {
						this.game.enemies[n].startShake(-6);
					}
					return;
				}

				break;
			}
			case 5 : {
				int[] seq2 = new int[] { 1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 6, 6, 7, 7, 8, 8 };
				switch (this.game.enemies[this.selectedThird].kind) {
					case 1 :
					case 2 :
					case 3 :
					case 4 :
					case 5 : {
						this.hitDx4 = 35;
						this.hitDy4 = -36;
						this.hitDx5 = 11;
						this.hitDy5 = -10;
						this.hitDx6 = 11;
						this.hitDy6 = -56;
						break;
					}
					case 6 :
					case 7 : {
						this.hitDx4 = 35;
						this.hitDy4 = -36;
						this.hitDx5 = 20;
						this.hitDy5 = -10;
						this.hitDx6 = 20;
						this.hitDy6 = -56;
						break;
					}
					case 0 : {
						this.hitDx4 = 20;
						this.hitDy4 = -7;
						break;
					}
					case 9 : {
						this.hitDx4 = 20;
						this.hitDy4 = -40;
						break;
					}
					case 8 : {
						this.hitDx4 = 20;
						this.hitDy4 = -25;
					}
				}
				this.loadSkillEffect("/skill/ltbj.png", 47, 150,
						seq2, this.selectedThird, this.hitDx4, this.hitDy4,
						this.hitDx5, this.hitDy5, this.hitDx6, this.hitDy6);

				if (this.rollHit() != 0) {
					this.missedThird = false;
				} else {
					this.missedThird = true;
				}
				if (!this.missedThird) {
					int n;
					for (n = 0; n < this.game.enemies.length; ++n) {
						this.game.enemies[n].startShake(-6);
					}
					return;
				}
				break;
			}
			case 6 : {
				int[] seq2;
				seq2 = new int[] { 1, 1, 2, 2, 3, 3, 3, 4, 4, 4, 5, 5, 5, 6, 6, 6 };
				this.loadSkillEffect("/action/zybf.png", 78, 59,
						seq2, this.targetThird, 88, 33, 124, 60,
						85, 83);
			}
		}
	}

	// ---- keep the target if it is alive, else pick another living enemy ----
	private int nextTarget(int n) {
		// Keeps n when that enemy is alive, otherwise tries the other two in cyclic order: 0 tries
		// 1 then 2, 1 tries 2 then 0, and 2 tries 0 then 1. With enemies 0 and 1 dead and 2 alive,
		// n = 0 returns 2. When no enemy is alive, or n is outside 0 to 2, n comes back unchanged.
		int target = n;
		switch (target) {
			case 0 : {
				if (this.game.isFirstEnemyAlive()) {
					break;
				}
				if (this.game.isSecondEnemyAlive()) {
					target = 1;
					break;
				}
				if (!this.game.isThirdEnemyAlive()) {
					break;
				}
				target = 2;
				break;
			}
			case 1 : {
				if (this.game.isSecondEnemyAlive()) {
					break;
				}
				if (this.game.isThirdEnemyAlive()) {
					target = 2;
					break;
				}
				if (!this.game.isFirstEnemyAlive()) {
					break;
				}
				target = 0;
				break;
			}
			case 2 : {
				if (this.game.isThirdEnemyAlive()) {
					break;
				}
				if (this.game.isFirstEnemyAlive()) {
					target = 0;
					break;
				}
				if (!this.game.isSecondEnemyAlive()) {
					break;
				}
				target = 1;
				break;
			}
			default : {
				break;
			}
		}
		return target;
	}

	// ---- load a skill effect animation and set its position ----
	private void loadSkillEffect(String path, int fw, int fh,
			int[] seq, int target, int nx, int ny, int ox, int oy, int px,
			int py) {
		// Loads the effect strip into images[39] and builds animations[3] with frames fw by fh.
		// Only the position pair for target 0, 1 or 2 is applied, so any other target leaves
		// setPosition uncalled.
		try {
			this.game.images[39] = Image.createImage(path);
		} catch (IOException e) {
			e.printStackTrace();
		}
		this.game.animations[3] = new SpriteAnimation(this.game.images[39], fw, fh);
		this.game.animations[3].setSequence(seq);
		if (target == 0) {
			this.game.animations[3].setPosition(nx, ny);
		}
		if (target == 1) {
			this.game.animations[3].setPosition(ox, oy);
		}
		if (target == 2) {
			this.game.animations[3].setPosition(px, py);
		}
	}

	/**
	 * Collects the names from the even entries of selectionList and returns the one at
	 * selectedIndex; for entries [A, 2, B, 1] and selectedIndex 1 it returns B. selectedIndex must
	 * be below size / 2.
	 */
	final String getSelectedName() {
		String[] nameList = new String[this.selectionList.size() / 2];
		for (int i = 0; i < this.selectionList.size(); ++i) {
			if (i % 2 != 0)
				continue;
			nameList[i / 2] = this.selectionList.elementAt(i).toString();
		}
		return nameList[this.selectedIndex];
	}

	/**
	 * Returns the last itemNames index whose name ends with name, or 0 when none does, which
	 * cannot be told apart from a match on item 0.
	 */
	final int indexOfName(String name) {
		int n = 0;
		for (int i = 0; i < this.itemNames.length; ++i) {
			if (!this.itemNames[i].endsWith(name))
				continue;
			n = i;
		}
		return n;
	}

	// ---- draw the item menu ----
	public final void drawMenu(Graphics graphics) {
		// Draws the menu frame, then only images[38] if selectionList is empty. Otherwise it
		// places the cursor for selectedIndex and shows the selected item's damageTable amount
		// with images[34] for items 0 to 2 or images[35] for the rest. Then it lays out the list
		// three rows per column, with names and icons from even entries and counts from odd
		// entries.
		int n;
		graphics.drawImage(this.game.images[25], 3, 162, 20);
		graphics.drawImage(this.game.images[17], 3, 204, 20);
		graphics.drawImage(this.game.images[18], 146, 204, 20);
		graphics.drawImage(this.game.images[19], 37, 204, 20);
		// Icons in item order, so temp[j] is the icon for itemNames[j].
		Image[] temp = new Image[] { this.game.images[26], this.game.images[27], this.game.images[28], this.game.images[29], this.game.images[30], this.game.images[31] };
		if (this.selectionList.size() == 0) {
			graphics.drawImage(this.game.images[38], 31, 175, 20);
			return;
		}
		// Indexes 0 to 2 sit in the left column at y 165, 179 and 193, and indexes 3 to 5 in the
		// right column at x 91. Any other index leaves iconX and iconY as they were.
		switch (this.selectedIndex) {
			case 0 : {
				this.iconX = 4;
				this.iconY = 165;
				break;
			}
			case 1 : {
				this.iconX = 4;
				this.iconY = 179;
				break;
			}
			case 2 : {
				this.iconX = 4;
				this.iconY = 193;
				break;
			}
			case 3 : {
				this.iconX = 91;
				this.iconY = 165;
				break;
			}
			case 4 : {
				this.iconX = 91;
				this.iconY = 179;
				break;
			}
			case 5 : {
				this.iconX = 91;
				this.iconY = 193;
			}
		}
		// Matches the selected name against every item and draws that item's amount at 111, 206.
		for (n = 0; n < this.damageTable.length; ++n) {
			if (!this.itemNames[n].endsWith(this.getSelectedName()))
				continue;
			this.game.drawNumber(graphics, this.game.images[32],
					this.damageTable[n], 111, 206, 7, 10);
			if (n < 3) {
				graphics.drawImage(this.game.images[34], 58, 204, 20);
				continue;
			}
			graphics.drawImage(this.game.images[35], 58, 204, 20);
		}
		graphics.drawImage(this.game.images[22], this.iconX, this.iconY, 20);
		// Entry n falls in row n / 2 for names and (n - 1) / 2 for counts. Rows 0 to 2 go in the
		// left column and rows from 3 up shift to the right column. For n = 7 the count row is 3,
		// drawn on the right at y 164 + 14 * 0 = 164.
		for (n = 0; n < this.selectionList.size(); ++n) {
			int j;
			if (n % 2 == 0) {
				for (j = 0; j < this.itemNames.length; ++j) {
					if (!this.selectionList.elementAt(n).toString()
							.endsWith(this.itemNames[j]))
						continue;
					// n below 6 means the name lies in rows 0 to 2.
					if (n < 6) {
						graphics.drawImage(this.game.images[33], 63, 164
								+ 14 * (n / 2), 20);
						graphics.drawImage(temp[j], 24, 162 + 14 * (n / 2),
								20);
						continue;
					}
					graphics.drawImage(this.game.images[33], 150, 164
							+ 14 * (n / 2 - 3), 20);
					graphics.drawImage(temp[j], 111,
							162 + 14 * (n / 2 - 3), 20);
				}
				continue;
			}
			if (n < 6) {
				// Odd entries must parse as integers; Integer.parseInt throws
				// NumberFormatException otherwise.
				this.game.drawNumber(graphics, this.game.images[32],
						Integer.parseInt(this.selectionList.elementAt(n)
								.toString()), 79, 164 + 14 * ((n - 1) / 2),
						7, 10);
				continue;
			}
			this.game.drawNumber(graphics, this.game.images[32],
					Integer.parseInt(this.selectionList.elementAt(n)
							.toString()), 166, 164 + 14 * ((n - 1) / 2 - 3),
					7, 10);
		}
	}

	/**
	 * A person counts as alive while current HP is above 0; the next two methods apply the same
	 * test to persons 2 and 3.
	 */
	public final boolean isFirstAlive() {
		if (this.game.game.mission.playerStats.hpCurrent[0] > 0) {
			return true;
		}
		return false;
	}

	public final boolean isSecondAlive() {
		if (this.game.game.mission.playerStats.hpCurrent[1] > 0) {
			return true;
		}
		return false;
	}

	public final boolean isThirdAlive() {
		if (this.game.game.mission.playerStats.hpCurrent[2] > 0) {
			return true;
		}
		return false;
	}

	// ---- advance to the next person and commit the current pick ----
	public final void confirmSelection() {
		// Stores pickedSlot as the action of the person battleState names. pendingTarget goes to
		// the ally target for items, and for person 2's skill 2 too, or to the enemy target
		// otherwise. battleState and the popup then move to the next living person, and when none
		// remains game.phase becomes 1. Afterwards the cursor returns to 4, 167, pickButton clears
		// and pendingTarget moves to the first living enemy, checked in order 0, 2, 1.
		if (BattleCanvas.isTamperedKey11Again()) {
			return;
		}
		switch (this.battleState) {
			case 0 : {
				this.skillIdFirst = this.pickedSlot;
				if (this.skillIdFirst == 6) {
					this.targetFirst = this.pendingTarget;
				} else {
					this.selectedFirst = this.pendingTarget;
				}
				// Dead persons are skipped: with person 2 at 0 HP and person 3 alive, the popup
				// moves to 115, 84 and battleState to 2.
				if (this.isSecondAlive()) {
					this.popupX = 154;
					this.popupY = 53;
					this.battleState = 1;
				} else if (this.isThirdAlive()) {
					this.popupX = 115;
					this.popupY = 84;
					this.battleState = 2;
				} else {
					this.game.phase = 1;
				}
				// The target has already been stored; this only replaces the action with 0 and
				// sets skillUsedFirst.
				if (this.pickButton == 4) {
					this.skillIdFirst = 0;
					this.skillUsedFirst = true;
				}
				break;
			}
			case 1 : {
				this.skillIdSecond = this.pickedSlot;
				if (this.isThirdAlive()) {
					this.popupX = 115;
					this.popupY = 84;
					this.battleState = 2;
				} else {
					this.game.phase = 1;
				}
				if (this.skillIdSecond == 6 || this.skillIdSecond == 2) {
					this.targetSecond = this.pendingTarget;
				} else {
					this.selectedSecond = this.pendingTarget;
				}
				if (this.pickButton == 4) {
					this.skillIdSecond = 0;
					this.skillUsedSecond = true;
				}
				break;
			}
			case 2 : {
				this.skillIdThird = this.pickedSlot;
				if (this.skillIdThird == 6) {
					this.targetThird = this.pendingTarget;
				} else {
					this.selectedThird = this.pendingTarget;
				}
				this.game.phase = 1;
				if (this.pickButton == 4) {
					this.skillIdThird = 0;
					this.skillUsedThird = true;
				}
			}
		}
		this.menuX = 4;
		this.menuY = 167;
		this.pickButton = 0;
		this.pickButton = 0;
		// If no enemy is alive, pendingTarget keeps its old value.
		if (this.game.isFirstEnemyAlive()) {
			this.pendingTarget = 0;
		} else if (this.game.isThirdEnemyAlive()) {
			this.pendingTarget = 2;
		} else if (this.game.isSecondEnemyAlive()) {
			this.pendingTarget = 1;
		}
	}

	// ---- floating numbers after an action; damage is applied when they finish ----
	public final void drawEffect(Graphics graphics) {
		// Called per frame while effectActive is set. For the first 12 calls it only moves
		// animOffset and draws. On the 13th it applies the effect, marks dead enemies fading,
		// clears effectActive and moves turnPhase on, drawing nothing that frame. Types 1 and 2
		// show one number at effectX, effectY, and type 3 with person 2's skill 4 shows it over
		// each living ally. Type 5, and type 3 otherwise, shows it over each living enemy only
		// when turnPhase is 0 or 5.
		if (this.effectActive) {
			if (++this.animTick % 2 == 0) {
				this.animOffset -= 2;
			} else {
				++this.animOffset;
			}
			boolean done = false;
			if (this.animTick > 6) {
				++this.animStep;
				if (this.animStep > 6) {
					this.animStep = 0; // restarts
					done = true;
					// Type 1 hits one enemy. Damage lands only while the matching missed flag
					// is false, which is the case where the roll landed. An active attack buff
					// adds bonusValueSecond on top of effectDamage.
					if (this.effectType == 1) {
						if (this.turnPhase == 0) {
							if (!this.missedFirst) {
								if (this.bonusActiveFirst) {
									this.game.enemies[this.effectSource].hp -= this.effectDamage
											+ this.bonusValueSecond;
								} else {
									this.game.enemies[this.effectSource].hp -= this.effectDamage;
								}
								this.checkBattleEnd();
							}
						} else if (this.turnPhase == 1) {
							if (!this.missedSecond) {
								if (this.bonusActiveFirst) {
									this.game.enemies[this.effectSource].hp -= this.effectDamage
											+ this.bonusValueSecond;
								} else {
									this.game.enemies[this.effectSource].hp -= this.effectDamage;
								}
								this.checkBattleEnd();
							}
						} else if (this.turnPhase == 5 || this.turnPhase == 2) {
							// Phase 5, set by useItemThree, counts as person 3 here along with
							// phase 2.
							if (!this.missedThird) {
								if (this.bonusActiveFirst) {
									this.game.enemies[this.effectSource].hp -= this.effectDamage
											+ this.bonusValueSecond;
								} else {
									this.game.enemies[this.effectSource].hp -= this.effectDamage;
								}
								this.checkBattleEnd();
							}
						}
					} else if (this.effectType == 2) {
					} else if (this.turnPhase == 0) {
						// Type 2 changes nothing here, since its heal was added when the item or
						// skill resolved. Types 3 and 5 damage all living enemies only when
						// turnPhase is 0 or 5 and the matching roll landed. With turnPhase 1, as
						// during person 2's skills, no HP changes.
						if (!this.missedFirst) {
							this.applyDamageAll();
						}
					} else if (this.turnPhase == 5 && !this.missedThird) {
						this.applyDamageAll();
					}
					// Any enemy at or below zero hp starts fading out, including one an earlier
					// action left there.
					for (int i = 0; i < this.game.enemies.length; ++i) {
						if (this.game.enemies[i].hp > 0)
							continue;
						this.game.enemies[i].fading = true;
					}
				}
			}
			// The drift and tick counters are cleared here, so the next startEffect begins from
			// offset 0.
			if (done) {
				this.animOffset = 0;
				this.animTick = 0;
				this.effectActive = false;
				// Phases 3 and 4 are left unchanged. The advance skips persons whose HP is 0:
				// after person 1, with person 2 down and person 3 alive, turnPhase becomes 4.
				if (this.turnPhase == 0) {
					if (this.isSecondAlive()) {
						this.turnPhase = 3;
					} else if (this.isThirdAlive()) {
						this.turnPhase = 4;
					} else {
						this.turnPhase = 5;
					}
				} else if (this.turnPhase == 1) {
					if (this.isThirdAlive()) {
						this.turnPhase = 4;
					} else {
						this.turnPhase = 5;
					}
				} else if (this.turnPhase == 2) {
					this.turnPhase = 5;
				}
			} else if (this.effectType != 1 && this.effectType != 2) {
				// Person 2's skill 4 shows its heal amount over every living ally rather than over
				// an enemy.
				if (this.effectType == 3 && this.skillIdSecond == 4) {
					if (this.isFirstAlive()) {
						this.game.drawNumber(graphics, this.game.images[40],
								this.effectDamage, this.effectXs[0], this.effectYs[0]
										+ this.animOffset, 7, 10);
					}
					if (this.isSecondAlive()) {
						this.game.drawNumber(graphics, this.game.images[40],
								this.effectDamage, this.effectXs[1], this.effectYs[1]
										+ this.animOffset, 7, 10);
					}
					if (this.isThirdAlive()) {
						this.game.drawNumber(graphics, this.game.images[40],
								this.effectDamage, this.effectXs[2], this.effectYs[2]
										+ this.animOffset, 7, 10);
					}
				} else if (this.turnPhase == 0) {
					if (!this.missedFirst) {
						this.drawTargets(graphics);
					} else {
						// On a miss, images[43] floats over each living enemy's defend box in
						// place of the numbers.
						if (this.game.isFirstEnemyAlive()) {
							graphics.drawImage(this.game.images[43], this.game.defendBoxX[0],
									this.game.defendBoxY[0] + this.animOffset, 20);
						}
						if (this.game.isSecondEnemyAlive()) {
							graphics.drawImage(this.game.images[43], this.game.defendBoxX[1],
									this.game.defendBoxY[1] + this.animOffset, 20);
						}
						if (this.game.isThirdEnemyAlive()) {
							graphics.drawImage(this.game.images[43], this.game.defendBoxX[2],
									this.game.defendBoxY[2] + this.animOffset, 20);
						}
					}
				} else if (this.turnPhase == 5) {
					if (!this.missedThird) {
						this.drawTargets(graphics);
					} else {
						if (this.game.isFirstEnemyAlive()) {
							graphics.drawImage(this.game.images[43], this.game.defendBoxX[0],
									this.game.defendBoxY[0] + this.animOffset, 20);
						}
						if (this.game.isSecondEnemyAlive()) {
							graphics.drawImage(this.game.images[43], this.game.defendBoxX[1],
									this.game.defendBoxY[1] + this.animOffset, 20);
						}
						if (this.game.isThirdEnemyAlive()) {
							graphics.drawImage(this.game.images[43], this.game.defendBoxX[2],
									this.game.defendBoxY[2] + this.animOffset, 20);
						}
					}
				}
			} else if (this.turnPhase == 0) {
				// Types 1 and 2 show one number at effectX/effectY, or images[43] over the chosen
				// enemy when the flag marks a miss. A crit (hit) picks images[44] instead of
				// images[40] for the digits.
				if (!this.missedFirst) {
					if (this.bonusActiveFirst) {
						if (this.game.game.mission.playerStats.critical) {
							this.game.drawNumber(graphics, this.game.images[44],
									this.effectDamage + this.bonusValueSecond, this.effectX,
									this.effectY + this.animOffset, 7, 10);
						} else {
							this.game.drawNumber(graphics, this.game.images[40],
									this.effectDamage + this.bonusValueSecond, this.effectX,
									this.effectY + this.animOffset, 7, 10);
						}
					} else if (this.game.game.mission.playerStats.critical) {
						this.game.drawNumber(graphics, this.game.images[44],
								this.effectDamage, this.effectX, this.effectY
										+ this.animOffset, 7, 10);
					} else {
						this.game.drawNumber(graphics, this.game.images[40],
								this.effectDamage, this.effectX, this.effectY
										+ this.animOffset, 7, 10);
					}
				} else {
					graphics.drawImage(this.game.images[43],
							this.game.defendBoxX[this.selectedFirst],
							this.game.defendBoxY[this.selectedFirst]
									+ this.animOffset, 20);
				}
			} else if (this.turnPhase == 1) {
				if (!this.missedSecond) {
					if (this.bonusActiveFirst) {
						if (this.game.game.mission.playerStats.critical) {
							this.game.drawNumber(graphics, this.game.images[44],
									this.effectDamage + this.bonusValueSecond, this.effectX,
									this.effectY + this.animOffset, 7, 10);
						} else {
							this.game.drawNumber(graphics, this.game.images[40],
									this.effectDamage + this.bonusValueSecond, this.effectX,
									this.effectY + this.animOffset, 7, 10);
						}
					} else if (this.game.game.mission.playerStats.critical) {
						this.game.drawNumber(graphics, this.game.images[44],
								this.effectDamage, this.effectX, this.effectY
										+ this.animOffset, 7, 10);
					} else {
						this.game.drawNumber(graphics, this.game.images[40],
								this.effectDamage, this.effectX, this.effectY
										+ this.animOffset, 7, 10);
					}
				} else {
					graphics.drawImage(this.game.images[43],
							this.game.defendBoxX[this.selectedSecond],
							this.game.defendBoxY[this.selectedSecond]
									+ this.animOffset, 20);
				}
			} else if (this.turnPhase == 5 || this.turnPhase == 2) {
				if (!this.missedThird) {
					if (this.bonusActiveFirst) {
						if (this.game.game.mission.playerStats.critical) {
							this.game.drawNumber(graphics, this.game.images[44],
									this.effectDamage + this.bonusValueSecond, this.effectX,
									this.effectY + this.animOffset, 7, 10);
						} else {
							this.game.drawNumber(graphics, this.game.images[40],
									this.effectDamage + this.bonusValueSecond, this.effectX,
									this.effectY + this.animOffset, 7, 10);
						}
					} else if (this.game.game.mission.playerStats.critical) {
						this.game.drawNumber(graphics, this.game.images[44],
								this.effectDamage, this.effectX, this.effectY
										+ this.animOffset, 7, 10);
					} else {
						this.game.drawNumber(graphics, this.game.images[40],
								this.effectDamage, this.effectX, this.effectY
										+ this.animOffset, 7, 10);
					}
				} else {
					graphics.drawImage(this.game.images[43],
							this.game.defendBoxX[this.selectedThird],
							this.game.defendBoxY[this.selectedThird]
									+ this.animOffset, 20);
				}
			}
		}
	}

	/**
	 * Draws the same number over each living enemy's attack box, adding bonusValueSecond while the
	 * attack buff is on and using images[44] digits when playerStats.critical is set. The shown
	 * amount thus matches what applyDamageAll subtracts, and aliveness is checked before that
	 * damage lands at the end of drawEffect.
	 */
	private void drawTargets(Graphics graphics) {
		if (this.game.isFirstEnemyAlive()) {
			if (this.bonusActiveFirst) {
				if (this.game.game.mission.playerStats.critical) {
					this.game.drawNumber(graphics, this.game.images[44],
							this.effectDamage + this.bonusValueSecond,
							this.game.attackBoxX[0], this.game.attackBoxY[0]
									+ this.animOffset, 7, 10);
				} else {
					this.game.drawNumber(graphics, this.game.images[40],
							this.effectDamage + this.bonusValueSecond,
							this.game.attackBoxX[0], this.game.attackBoxY[0]
									+ this.animOffset, 7, 10);
				}
			} else if (this.game.game.mission.playerStats.critical) {
				this.game.drawNumber(graphics, this.game.images[44],
						this.effectDamage, this.game.attackBoxX[0],
						this.game.attackBoxY[0] + this.animOffset, 7, 10);
			} else {
				this.game.drawNumber(graphics, this.game.images[40],
						this.effectDamage, this.game.attackBoxX[0],
						this.game.attackBoxY[0] + this.animOffset, 7, 10);
			}
		}
		if (this.game.isSecondEnemyAlive()) {
			if (this.bonusActiveFirst) {
				if (this.game.game.mission.playerStats.critical) {
					this.game.drawNumber(graphics, this.game.images[44],
							this.effectDamage + this.bonusValueSecond,
							this.game.attackBoxX[1], this.game.attackBoxY[1]
									+ this.animOffset, 7, 10);
				} else {
					this.game.drawNumber(graphics, this.game.images[40],
							this.effectDamage + this.bonusValueSecond,
							this.game.attackBoxX[1], this.game.attackBoxY[1]
									+ this.animOffset, 7, 10);
				}
			} else if (this.game.game.mission.playerStats.critical) {
				this.game.drawNumber(graphics, this.game.images[44],
						this.effectDamage, this.game.attackBoxX[1],
						this.game.attackBoxY[1] + this.animOffset, 7, 10);
			} else {
				this.game.drawNumber(graphics, this.game.images[40],
						this.effectDamage, this.game.attackBoxX[1],
						this.game.attackBoxY[1] + this.animOffset, 7, 10);
			}
		}
		if (this.game.isThirdEnemyAlive()) {
			if (this.bonusActiveFirst) {
				if (this.game.game.mission.playerStats.critical) {
					this.game.drawNumber(graphics, this.game.images[44],
							this.effectDamage + this.bonusValueSecond,
							this.game.attackBoxX[2], this.game.attackBoxY[2]
									+ this.animOffset, 7, 10);
				} else {
					this.game.drawNumber(graphics, this.game.images[40],
							this.effectDamage + this.bonusValueSecond,
							this.game.attackBoxX[2], this.game.attackBoxY[2]
									+ this.animOffset, 7, 10);
				}
			} else if (this.game.game.mission.playerStats.critical) {
				this.game.drawNumber(graphics, this.game.images[44],
						this.effectDamage, this.game.attackBoxX[2],
						this.game.attackBoxY[2] + this.animOffset, 7, 10);
			} else {
				this.game.drawNumber(graphics, this.game.images[40],
						this.effectDamage, this.game.attackBoxX[2],
						this.game.attackBoxY[2] + this.animOffset, 7, 10);
			}
		}
	}

	/**
	 * Acts once per battle. When no enemy is alive and battleEndFlag is still false, each living
	 * person gets a two-frame sprite held four ticks per frame and a person flag of 0.
	 * battleEndFlag is then set so later calls skip this, music "ha" starts through playMusic
	 * without looping, and GameMidlet.applyVolume follows.
	 */
	private void checkBattleEnd() {
		if (BattleCanvas.isTamperedKey11Again()) {
			return;
		}
		if (!this.game.isFirstEnemyAlive() && !this.game.isSecondEnemyAlive()
				&& !this.game.isThirdEnemyAlive() && !this.battleEndFlag) {
			if (this.isFirstAlive()) {
				if (this.isFirstAlive()) {
					this.firstPersonFlag = 0;
				}
				this.game.images[11] = null;
				this.game.animations[0] = null;
				try {
					this.game.images[11] = Image.createImage("/person/xl_sl.png");
				} catch (IOException e) {
					e.printStackTrace();
				}
				this.game.animations[0] = new SpriteAnimation(this.game.images[11], 56,
						57);
				int[] seq = new int[] { 1, 1, 1, 1, 2, 2, 2, 2 };
				this.game.animations[0].setSequence(seq);
				this.game.animations[0].setPosition(82, 31);
			}
			if (this.isSecondAlive()) {
				if (this.isSecondAlive()) {
					this.secondPersonFlag = 0;
				}
				this.game.images[12] = null;
				this.game.animations[1] = null;
				try {
					this.game.images[12] = Image.createImage("/person/lmy_sl.png");
				} catch (IOException e) {
					e.printStackTrace();
				}
				this.game.animations[1] = new SpriteAnimation(this.game.images[12], 42,
						60);
				int[] seq = new int[] { 1, 1, 1, 1, 2, 2, 2, 2 };
				this.game.animations[1].setSequence(seq);
				this.game.animations[1].setPosition(132, 54);
			}
			if (this.isThirdAlive()) {
				if (this.isThirdAlive()) {
					this.thirdPersonFlag = 0;
				}
				this.game.images[13] = null;
				this.game.animations[2] = null;
				try {
					this.game.images[13] = Image.createImage("/person/xwf_sl.png");
				} catch (IOException e) {
					e.printStackTrace();
				}
				int[] seq = new int[] { 1, 1, 1, 1, 2, 2, 2, 2 };
				this.game.animations[2] = new SpriteAnimation(this.game.images[13], 46,
						84);
				this.game.animations[2].setSequence(seq);
				this.game.animations[2].setPosition(91, 56);
			}
			this.battleEndFlag = true;
			this.game.game.midlet.playMusic("ha", false);
			GameMidlet.applyVolume();
		}
	}

	/**
	 * Subtracts the same amount from each enemy still alive, so enemies already at 0 HP are not
	 * pushed lower. With effectDamage 120 and an attack buff of 30, each living enemy loses 150.
	 * checkBattleEnd runs afterwards.
	 */
	private void applyDamageAll() {
		if (this.bonusActiveFirst) {
			if (this.game.isFirstEnemyAlive()) {
				this.game.enemies[0].hp -= this.effectDamage + this.bonusValueSecond;
			}
			if (this.game.isSecondEnemyAlive()) {
				this.game.enemies[1].hp -= this.effectDamage + this.bonusValueSecond;
			}
			if (this.game.isThirdEnemyAlive()) {
				this.game.enemies[2].hp -= this.effectDamage + this.bonusValueSecond;
			}
		} else {
			if (this.game.isFirstEnemyAlive()) {
				this.game.enemies[0].hp -= this.effectDamage;
			}
			if (this.game.isSecondEnemyAlive()) {
				this.game.enemies[1].hp -= this.effectDamage;
			}
			if (this.game.isThirdEnemyAlive()) {
				this.game.enemies[2].hp -= this.effectDamage;
			}
		}
		this.checkBattleEnd();
	}
}
