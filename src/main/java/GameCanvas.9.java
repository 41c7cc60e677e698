import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas {
	public static int lineHeight;

	protected static final byte FRAME_KIND = 3;

	protected static final byte INSET = 14;

	static int cursor;

	GameScreen world;

	static int lastKey2;

	int buyCount;

	int life;

	int equipIndex;

	int attack;

	int bankGold;

	int offsetY;

	int chapter;

	int evolveLevel;

	int rank;

	public int menuIndex;

	public int lastScroll;

	boolean cancelable;

	static int[][] buttonRects;

	static int[][] buttonRects2;

	public int selectedItem;

	int partyCursor;

	static boolean assignMode;

	int facing;

	static short[][] gridCells;

	static int itemOffset;

	public int[] slotCounts;

	public static int heroLevel;

	int gridCount;

	static int loadedChunk;

	static int loadedSlot;

	public static int selectedIndex;

	static int leaderSlot;

	Particle[] itemSources;

	Vector activeList;

	public void drawMemberList(int selectedTab) {
		int x = this.world.hud.cameraX, y = this.world.hud.cameraY;
		drawInfoPanel(x, y, 10000);
		byte[] tabIcons = {0, 1, 2, 3, 4, 5};
		for (int tab = 0; tab < tabIcons.length; tab++) {
			SpriteRenderer.draw(174, x + 7 + tab * 27, y + 25, 27
					* ((tab == selectedTab) ? 0 : 1), 0, 27, 19, 36, (byte) 0, 10000);
			SpriteRenderer.draw(167, x + 7 + tab * 27, y + 23, 25
					* ((tab == selectedTab) ? 1 : 0), 13 * tabIcons[tab], 25, 13, 36,
					(byte) 0, 10000);
		}
		for (int member = 0; member < this.world.resetBytes.length; member++)
			drawSmallCard(x + 1 + 22, y + 28, 10000,
					this.world.heroes[this.world.resetBytes[member]],
					(member == this.partyCursor), (selectedTab != -1));
		Hero hero = this.world.heroes[this.world.resetBytes[this.partyCursor]];
		String roleName = hero.roleName;
		// Caches the selected hero's stats in fields on every draw.
		this.buyCount = hero.level;
		this.life = hero.getMaxHp();
		this.equipIndex = hero.getMaxDefense();
		this.attack = hero.getAttack();
		this.bankGold = hero.getDefense();
		this.offsetY = hero.getSpeed();
		this.chapter = hero.cooldown;
		this.evolveLevel = hero.nextLevelExp;
		this.rank = hero.growthRate;
		drawStatusRow(x, y, this.attack, this.bankGold, this.offsetY, this.rank,
				10000);
		int slotX = x + 11, slotY = y + 74;
		for (int slot = 0; slot < (hero.equipIds).length; slot++) {
			if ((hero.equipIds)[slot] != -1) {
				SpriteRenderer.draw((byte) 4,
						(this.world.equips[hero.equipIds[slot]]).icon, slotX + 30, slotY
						+ (25 - lineHeight) / 2 + 10 + 27 * slot, 33, (slot == this.facing) ? 16238935
						: 16777215, 10000);
			} else {
				SpriteRenderer.draw(278, slotX + 18, slotY + (20 - lineHeight) / 2 + 27 * slot, 0,
						22 * slot, 26, 22, 20, (byte) 0, 10000);
			}
			if (!assignMode && this.cancelable) {
				SpriteRenderer.draw(246, slotX - 7, slotY + 18 + 27 * this.facing, 20,
						(byte) 0, 10002);
			}
		}
		if (assignMode) {
			hero = this.world.heroes[this.world.resetBytes[this.partyCursor]];
			int listX = x + 100, listY = y + 128;
			// Shows itemOffset + 2 rows at most, fewer when gridCells is shorter.
			for (int index = itemOffset; index < Math.min(itemOffset + 4 - 2, gridCells.length); index++) {
				int row = index - itemOffset;
				if (index == cursor && this.cancelable)
					SpriteRenderer.draw(246, listX - 18, listY + 10 + 18 * row, 20,
							(byte) 0, 10002);
				// the first entry unequips the slot
				if (index == 0) {
					SpriteRenderer.draw((byte) 4, "卸下", listX, listY + (25 - lineHeight) / 2
							+ 20 * row, 20, 835829, 10000);
					continue;
				}
				int color;
				// Red marks gear the hero is too low-level to wear.
				if (hero.level < (this.world.equips[gridCells[index][0]]).requiredLevel) {
					color = 16711680;
				} else {
					color = (index == cursor) ? 16238935 : 16777215;
				}
				SpriteRenderer.draw((byte) 4,
						(this.world.equips[gridCells[index][0]]).icon, listX, listY
						+ (25 - lineHeight) / 2 + 20 * row, 20, color,
						10000);
			}
			drawScrollBar(listX + 62, listY - 3, 67, 245, 2, gridCells.length,
					itemOffset, 10000);
			// A cursor of 0 means unequip, so the candidate is null and the diffs show only
			// losses.
			int[] diffs = statDiffs((hero.equipIds)[this.facing] != -1 ? this.world.equips[hero.equipIds[this.facing]] : null,
					(cursor == 0) ? null : this.world.equips[gridCells[cursor][0]]);
			for (int stat = 0; stat < diffs.length; stat++) {
				// A gain uses the arrow frame at source y 0 and a loss the frame at y 8; the loss
				// value is negated so only magnitudes are drawn.
				if (diffs[stat] > 0) {
					SpriteRenderer.draw(2, x + 144, y + 37 + 14 * stat, 0, 0, 5, 8, 20, (byte) 0, 10002);
					drawNumberGrid((short) 162, diffs[stat], x + 149,
							y + 37 + 14 * stat, 11, 3, 2, 1, 10002, true);
				} else if (diffs[stat] < 0) {
					SpriteRenderer.draw(2, x + 144, y + 37 + 14 * stat, 0, 8, 5, 8, 20,
							(byte) 0, 10002);
					drawNumberGrid((short) 162, -diffs[stat], x + 149, y
							+ 37 + 14 * stat, 11, 3, 1, 1, 10002, true);
				}
			}
		}
		drawNavArrowsAlt(x, y, 20, true, true, 10000);
	}

	public void drawMemberInfo() {
		int x = this.world.hud.cameraX, y = this.world.hud.cameraY;
		Hero hero = this.world.heroes[this.world.resetBytes[this.partyCursor]];
		drawMemberList(this.facing);
		drawBeveledPanel(x + 22, y + 238, 176, 30, 10000);
		// "空" is shown when the facing slot holds nothing (-1).
		drawScrollingText(((hero.equipIds)[this.facing] != -1) ? (this.world.equips[hero.equipIds[this.facing]]).name : "空", 2,
				x + 22 + 4, y + 238 + 2, 188, 26, 16777215, 10000);
	}

	public void applyMenuChoice(boolean confirmed, int choice) {
		if (confirmed)
			switch (choice) {
				case 0:
					setState((byte) 3);
					this.partyCursor = 0;
					itemOffset = 0;
					selectedIndex = 0;
					break;
				case 1:
					setState((byte) 26);
					this.partyCursor = 0;
					break;
				case 2:
					setState((byte) 31);
					itemOffset = 0;
					heroLevel = 0;
					this.lastScroll = 0;
					// lastScroll is reset first so that the list source matches tab 0.
					setListSource(this.lastScroll);
					break;
				case 3:
					setState((byte) 52);
					leaderSlot = 0;
					this.partyCursor = 0;
					itemOffset = 0;
					break;
				case 4:
					// Task lists are built before the state change so that state 38 finds them
					// filled.
					buildActiveTasks();
					buildInactiveTasks();
					setState((byte) 38);
					break;
				case 5:
					selectedItem = 0;
					setState((byte) 39);
					break;
			}
	}

	/**
	 * Builds gridCells for the equip picker. Row 0 is always kept for the unequip entry, so both
	 * passes start counting at 1; rows 1 and up hold {equip id, count} for bag entries that match
	 * slotType and are either unrestricted (heroRestriction 0) or restricted to this hero
	 * (heroRestriction - 1 == heroIndex). With no match, the table is the single row {-1, 1}.
	 */
	public void buildBagList(int heroIndex, int slotType) {
		int count = 1;
		for (int bagIndex = 0; bagIndex < (this.world.itemBag).size(); bagIndex++) {
			short[] entry = (short[]) this.world.itemBag.elementAt(bagIndex);
			if ((this.world.equips[entry[0]]).slotType == slotType
					&& ((this.world.equips[entry[0]]).heroRestriction == 0 || (this.world.equips[entry[0]]).heroRestriction - 1 == heroIndex))
				count++;
		}
		if (count != 1) {
			gridCells = new short[count][2];
			count = 1;
			for (int bagIndex = 0; bagIndex < (this.world.itemBag).size(); bagIndex++) {
				short[] entry = (short[]) this.world.itemBag.elementAt(bagIndex);
				if ((this.world.equips[entry[0]]).slotType == slotType
						&& ((this.world.equips[entry[0]]).heroRestriction == 0 || (this.world.equips[entry[0]]).heroRestriction - 1 == heroIndex)){
					gridCells[count][0] = entry[0];
					gridCells[count][1] = entry[1];
					count++;
				}
			}
		}
		else {
			gridCells = new short[][]{{-1, 1}};
		}
		assignMode = true;
		setState((byte) 26);
		itemOffset = heroLevel = 0;
	}

	public void drawItemDetail() {
		Hero hero = this.world.heroes[this.world.keyBytes[this.partyCursor]];
		int x = this.world.hud.cameraX, y = this.world.hud.cameraY;
		drawMenu(x, y, 10000);
		int listX = x + 22, listY = y + 22;
		drawBeveledPanel(listX, listY, 196, 210, 10000);
		// Shows four rows from itemOffset; as in the picker, row 0 is the unequip entry.
		for (int index = itemOffset; index < Math.min(itemOffset + 4, gridCells.length); index++) {
			int row = index - itemOffset;
			if (index == cursor)
				drawPressedBevel(listX + 5, listY + 5 + 25 * row, 196 - 20, 25, 10000,
						false);
			if (index == 0) {
				SpriteRenderer.draw((byte) 4, "卸下", listX + 10, listY + 5
						+ (25 - lineHeight) / 2 + 25 * row, 20, 16741311,
						10000);
				continue;
			}
			int color;
			if (hero.level < (this.world.equips[gridCells[index][0]]).requiredLevel) {
				color = 16711680;
			} else {
				color = (index == cursor) ? 16777215 : 16765696;
			}
			SpriteRenderer.draw((byte) 4, (this.world.equips[gridCells[index][0]]).icon, listX + 10, listY
					+ (20 - lineHeight) / 2 + 25 * row, 20, color, 10000);
			SpriteRenderer.draw((byte) 4, "X" + gridCells[index][1], listX + 10 + 120,
					listY + 5 + (25 - lineHeight) / 2 + 25 * row, 20, color, 10000);
		}
		drawProgressBar(listX + 196 - 10, listY + 5, 200, 4, gridCells.length, itemOffset, 10000);
		drawBeveledPanel(x + 22, y + 238, 176, 30, 10000);
		drawScrollingText(statDiffText(
				((hero.equipIds)[this.facing] != -1) ? (this.world.equips[hero.equipIds[this.facing]])
						: null, (cursor == 0) ? null : this.world.equips[gridCells[cursor][0]]), 2, x
				+ 22 + 4, y + 238 + 2, 188, 26, 16777215, 10000);
	}

	/**
	 * Skips stats that do not change and prefixes gains with "+"; losses carry their own minus
	 * sign. For example, attack 5 to 8 and speed 4 to 2 give "攻+3速-2". Returns an empty string
	 * when nothing changes.
	 */
	public String statDiffText(Equip current, Equip candidate) {
		int oldAttack = 0, oldDefense = 0, oldSpeed = 0, oldLife = 0, oldMagic = 0;
		int newAttack = 0, newDefense = 0, newSpeed = 0, newLife = 0, newMagic = 0;
		if (current != null) {
			oldAttack = current.attack;
			oldDefense = current.defense;
			oldSpeed = current.speed;
			oldLife = current.life;
			oldMagic = current.magic;
		}
		if (candidate != null) {
			newAttack = candidate.attack;
			newDefense = candidate.defense;
			newSpeed = candidate.speed;
			newLife = candidate.life;
			newMagic = candidate.magic;
		}
		String text = new StringBuffer().append(
				((newAttack - oldAttack == 0) ? "" : new StringBuffer().append("攻").append(
						(newAttack - oldAttack > 0) ? "+" : "").append(newAttack - oldAttack).toString()))
				.append(
						((newDefense - oldDefense == 0) ? "" : new StringBuffer().append("防")
								.append((newDefense - oldDefense > 0) ? "+" : "").append(
										newDefense - oldDefense).toString())).append(
						((newSpeed - oldSpeed == 0) ? "" : new StringBuffer().append("速")
								.append((newSpeed - oldSpeed > 0) ? "+" : "").append(
										newSpeed - oldSpeed).toString())).append(
						((newLife - oldLife == 0) ? "" : new StringBuffer().append("命")
								.append((newLife - oldLife > 0) ? "+" : "").append(
										newLife - oldLife).toString())).append(
						((newMagic - oldMagic == 0) ? "" : new StringBuffer().append("魔")
								.append((newMagic - oldMagic > 0) ? "+" : "").append(
										newMagic - oldMagic).toString())).toString();
		return text;
	}

	/**
	 * Returns the shared slotCounts array, which is overwritten on every call, so callers must
	 * read it before calling again. A null side counts as all-zero stats, so unequipping gives
	 * negative diffs. Only entries 0 to 2 (attack, defense, speed) are written; for example,
	 * attack 5 to 8 stores 3.
	 */
	public int[] statDiffs(Equip current, Equip candidate) {
		int oldAttack = 0, oldDefense = 0, oldSpeed = 0, oldLife = 0, oldMagic = 0;
		int newAttack = 0, newDefense = 0, newSpeed = 0, newLife = 0, newMagic = 0;
		if (current != null) {
			oldAttack = current.attack;
			oldDefense = current.defense;
			oldSpeed = current.speed;
			oldLife = current.life;
			oldMagic = current.magic;
		}
		if (candidate != null) {
			newAttack = candidate.attack;
			newDefense = candidate.defense;
			newSpeed = candidate.speed;
			newLife = candidate.life;
			newMagic = candidate.magic;
		}
		(this.slotCounts)[0] = newAttack - oldAttack;
		(this.slotCounts)[1] = newDefense - oldDefense;
		(this.slotCounts)[2] = newSpeed - oldSpeed;
		return this.slotCounts;
	}

	/**
	 * Pairs each definition table with its bag. Values other than 0 to 2 leave the previous pair
	 * in place.
	 */
	public void setListSource(int listKind) {
		switch (listKind) {
			case 0:
				this.itemSources = this.world.items;
				this.activeList = this.world.skillBag;
				break;
			case 1:
				this.itemSources = this.world.equips;
				this.activeList = this.world.itemBag;
				break;
			case 2:
				this.itemSources = this.world.taskItems;
				this.activeList = this.world.equipBag;
				break;
		}
	}

	public void drawItemList(int category, int selectedTab) {
		int x = this.world.hud.cameraX, y = this.world.hud.cameraY;
		drawSkillPanel(x, y, 10000);
		byte[] tabIcons = {0, 1, 2, 3, 4, 5};
		for (int tab = 0; tab < tabIcons.length; tab++) {
			SpriteRenderer.draw(174, x + 7 + tab * 27, y + 25, 27
					* ((tab == selectedTab) ? 0 : 1), 0, 27, 19, 36, (byte) 0, 10000);
			SpriteRenderer.draw(167, x + 7 + tab * 27, y + 23, 25
					* ((tab == selectedTab) ? 1 : 0), 13 * tabIcons[tab], 25, 13, 36,
					(byte) 0, 10000);
		}
		for (int button = 0; button < 3; button++) {
			if (button == category && this.cancelable) {
				drawButton(x + 7 + button * 56, y + 25, (buttonRects2)[0], true,
						32, 18, 10000);
				SpriteRenderer.draw(255, x + 7 + 9 + button * 56, y + 25 + 2,
						(menuRects)[button + 4], 20, (byte) 0, 10000);
			} else {
				drawButton(x + 7 + button * 56, y + 25, (buttonRects2)[1], false,
						32, 18, 10000);
				SpriteRenderer.draw(255, x + 7 + 9 + button * 56, y + 25 + 2,
						(menuRects)[button + 11], 20, (byte) 0, 10000);
			}
		}
		int listX = x + 18, listY = y + 52;
		int[] colors = {46584, 0, 0, 0, 681354};
		int size = this.activeList.size();
		if (size > 0) {
			// Three rows are visible, and heroLevel serves as the selected index here; it must
			// stay below size, as line 425 reads that entry.
			for (int index = itemOffset; index < Math.min(itemOffset + 3, size); index++) {
				int row = index - itemOffset;
				if (index == heroLevel
						&& this.cancelable) {
					drawSelectedRow(listX, listY + row * 28, 102, (buttonRects)[2],
							10000);
				} else {
					drawWindowFrame(listX, listY + row * 28, 102, 10000);
				}
				short[] entry = (short[]) this.activeList
						.elementAt(index);
				int color;
				// In category 0, items of itemType 1 are drawn red and cannot be used (see
				// useItem).
				if (category == 0
						&& (this.world.items[entry[0]]).itemType == 1) {
					color = 16711680;
				} else {
					color = (index == heroLevel) ? 0 : 16238935;
				}
				SpriteRenderer.draw((byte) 4, (this.itemSources[entry[0]]).icon, listX
						+ 5, listY + (25 - lineHeight) / 2 + 28 * row, 20,
						this.cancelable ? color : 16238935, 10000);
				if (index == heroLevel && color != 16711680) {
					drawNumberGrid((short) 162, entry[1], listX + 114, listY + 5
							+ (25 - lineHeight) / 2 + 28 * row, 11, 3, 0,
							1, 10000, true);
					SpriteRenderer.draw(162, listX + 108,
							listY + 5 + (25 - lineHeight) / 2 + 28
									* row, 50, 0, 5, 8, 20,
							(byte) 0, 10000);
				} else {
					drawNumberGrid((short) 162, entry[1], listX + 114, listY + 5
							+ (25 - lineHeight) / 2 + 28 * row, 11, 3,
							(color == 16711680) ? 1 : 2, 1, 10000, true);
					SpriteRenderer.draw(162, listX + 108,
							listY + 5 + (25 - lineHeight) / 2 + 28
									* row, 50, (color == 16711680) ? 8
									: 16, 5, 8, 20, (byte) 0, 10000);
				}
			}
			drawScrollBar(x + 150, y + 60, 80, 245, 3, size, itemOffset,
					10000);
		}
		// "空" is shown when the bag is empty.
		drawScrollingText((size > 0) ? (this.itemSources[((short[]) this.activeList
				.elementAt(heroLevel))[0]]).name : "空", 2, x
				+ 20, y + 156, 140, 26, 0, 10000);
		drawNavArrowsAlt(x, y, 20, true, true, 10000);
	}

	public void drawPartyPanel() {
		drawItemList(lastScroll, this.menuIndex);
		int x = this.world.hud.cameraX, y = 143 + this.world.hud.cameraY - 25 - 5;
		drawBeveledPanelSmall(x, y, 176, 60, 12000);
		for (int member = 0; member < this.world.resetBytes.length; member++) {
			// A loadedSlot of 5 highlights every member card, not just the one under the cursor.
			drawPlayerCard(x + 6 + 45 * member, y + 5, 12000,
					this.world.heroes[this.world.resetBytes[member]],
					(loadedSlot == 5 || member == cursor), false);
		}
	}

	public void drawPartyScreen(Graphics graphics) {
		int x = this.world.hud.cameraX, y = 143 + this.world.hud.cameraY - 25 - 5;
		drawBeveledPanelSmall(x, y, 176, 60, 10000);
		for (int member = 0; member < this.world.resetBytes.length; member++) {
			drawPlayerCard(x + 6 + 45 * member, y + 5, 10000,
					this.world.heroes[this.world.resetBytes[member]],
					(loadedSlot == 5 || member == this.gridCount), false);
		}
	}

	/**
	 * Uses the layout scroll[0] = selection, [1] = first visible row, [2] = item count, [3] =
	 * visible rows. For example, {5, 3, 4, 3} becomes {3, 1, 4, 3}. With a count of 0, both
	 * indices become 0.
	 */
	public void clampScroll(int[] scroll) {
		if (scroll[0] >= scroll[2]) {
			scroll[0] = Math.max(0, scroll[2] - 1);
		}
		if (scroll[1] + scroll[3] > scroll[2]) {
			scroll[1] = Math.max(0, scroll[2]
					- scroll[3]);
		}
	}

	/**
	 * Equips only when the hero's level meets the requirement; otherwise it shows the needed level
	 * and returns false without changing anything.
	 */
	public static boolean equipItem(Hero hero, int slot,
									short equipId) {
		if (hero.level >= (GameScreen.equips[equipId]).requiredLevel) {
			// The old piece goes back to the bag before the slot is overwritten, otherwise it
			// would be lost.
			if ((hero.equipIds)[slot] != -1) {
				GameScreen.addItemToBag(GameScreen.itemBag, GameScreen.equips, hero.equipIds[slot],
						1, false);
			}
			(hero.equipIds)[slot] = equipId;
			// Runs after the swap because the new piece can lower max HP or max defense.
			clampStats(hero);
			GameScreen.removeItem(GameScreen.itemBag, equipId, 1);
			return true;
		}
		showMessage(new StringBuffer().append("需要等级").append(
				(GameScreen.equips[equipId]).requiredLevel).toString(), 1);
		return false;
	}

	/**
	 * Only lowers current values to the maxima and never raises them.
	 */
	public static void clampStats(Hero hero) {
		if (hero.hp > hero.getMaxHp()) {
			hero.hp = hero.getMaxHp();
		}
		if (hero.defense > hero.getMaxDefense()) {
			hero.defense = hero.getMaxDefense();
		}
	}

	public static void useItem(int itemIndex) {
		if ((GameScreen.items[itemIndex]).itemType == 1) {
			showMessage("无法使用", 1);
		} else {
			// The pending item and its use code are kept in statics for state 35 to act on.
			loadedChunk = itemIndex;
			loadedSlot = (GameScreen.items[loadedChunk]).useCode;
			setState((byte) 35);
		}
	}

	/**
	 * Skills of kind 1 or 3 are refused here with a message; other kinds are stored for state 32.
	 */
	public static void useSkill(int skillIndex) {
		if ((GameScreen.skills[skillIndex]).kind == 1
				|| (GameScreen.skills[skillIndex]).kind == 3) {
			showMessage("战斗中使用", 1);
		} else {
			loadedChunk = skillIndex;
			loadedSlot = (GameScreen.skills[loadedChunk]).costCode;
			setState((byte) 32);
		}
	}

	static {
		lineHeight = 18;
		cursor = 0;
		assignMode = false;
		// Six 28x13 cells in one row, each offset by 28.
		buttonRects = new int[][]{ { 0, 0, 28, 13 }, { 28, 0, 28, 13 },
				{ 56, 0, 28, 13 }, { 84, 0, 28, 13 }, { 112, 0, 28, 13 },
				{ 140, 0, 28, 13 } };
		buttonRects2 = new int[][]{ { 0, 0, 19, 18 }, { 19, 0, 19, 18 },
				{ 27, 0, 22, 18 } };
	}
}
