import java.util.Vector;

import javax.microedition.lcdui.Canvas;

/**
 * A canvas whose key handling is a state machine on the static state field. Most states share one
 * layout: -7 goes back, -6, -5 and '5' confirm, -4/'6' and -3/'4' step sideways, and -2/'8' and
 * -1/'2' step up and down.
 */
public final class GameCanvas extends Canvas {

	protected static final byte FRAME_KIND = 3;

	protected static final byte INSET = 14;

	/**
	 * state, back and next start at -3. The first key press moves state to -1.
	 */
	static byte state = -3;

	static byte back = -3;

	static byte next = -3;

	static int cursor = 0;

	GameScreen world;

	GameLogic gameLogic;

	static ItemDb settings;

	int firstVisibleItem;

	int cursorIndex;

	boolean upPressed;

	boolean downPressed;

	static int lastKey2;

	static int repeatCount;

	short moveStep = 0;

	byte fadeLevel = 70;

	int offsetY = 0;

	static int listIndex;

	static String[] menuItems;

	private int listLength;

	static boolean keyHit;

	public static boolean firePressed = false;

	public int menuIndex;

	public int bagTab;

	int loadSlot;

	static boolean gameStarting;

	static int lastKey = 999;

	boolean subMenuOpen;

	static int noticeType;

	static boolean hasOverlay;

	byte savedState;

	static byte[][] saveSlots = new byte[4][4];

	int slotIndex;

	static boolean confirmRequested;

	boolean animating;

	public int systemCursor;

	int partyCursor;

	static boolean assignMode = false;

	int equipSlot;

	static short[][] equipChoices;

	static int itemOffset;

	public static int itemCursor;

	int targetCursor;

	static int selectedId;

	static int targetMode;

	public static int selectIndex;

	static int swapFirst;

	static int swapSecond;

	boolean swapChoosing;

	private int firstCount;

	private int secondCount;

	public int activeRow;

	public int secondCursor;

	Particle[] itemSources;

	Vector activeList;

	int quantity;

	int tradeIndex;

	int endRow;

	static int returnState;

	static byte optionCount = 5;

	String[] options;

	byte textScroll;

	byte[] items;

	byte[] basicItems;

	public void keyPressed(int keyCode) {
		lastKey = keyCode;

		// Both -5 and '5' count as fire.
		if (keyCode == -5 || keyCode == '5') {
			firePressed = true;
		}

		keyHit = true;

		// The overlay takes the whole key and no state handler runs. lastKey, firePressed and
		// keyHit are set before this point, so they still record the key.
		if (hasOverlay) {
			closeKeyOverlay();

			hasOverlay = false;

			return;
		}

		switch (state) {
		case -3:
			setState((byte) -1);

			break;

		case -1:
			SpriteRenderer.selectBank(30);
			SpriteRenderer.selectBank(177);

			setState((byte) 12);

			break;

		case 0:

			switch (keyCode) {
			case -5:
			case '5':
				moveStep = -160;

				fadeLevel = 0;

				setState((byte) 2);

				break;

			default:
				break;
			}

			break;

		case 2:

			switch (keyCode) {
			case -7:

				setState((byte) 55);

				break;

			case -6:
			case -5:
			case '5':

				switch (cursorIndex) {
				case 0:

					gameStarting = true;

					world.resetGame();

					setState((byte) 1);

					GameScreen.isNewGame = true;

					break;

				case 1:
					setState((byte) 47);
					break;

				case 2:

					setState((byte) 4);

					break;

				case 3:

					setState((byte) 5);

					break;

				case 4:

					setState((byte) 6);

					break;

				case 5:
					GameMIDlet.instance.openAdPage();
					break;

				case 6:

					setState((byte) 19);

					break;

				default:
					break;
				}

				break;

			case -4:
			case '6':
				downPressed = true;

				if (cursorIndex < 6)
					cursorIndex++;

				// The title list shows 4 rows. Keeping firstVisibleItem at least cursorIndex - 3
				// keeps the cursor on screen: cursor 5 gives first row 2, showing rows 2..5. The
				// cursor runs 0..6, matching the seven confirm cases.
				firstVisibleItem = Math.max(firstVisibleItem, cursorIndex - 3);

				break;

			case -3:
			case '4':
				upPressed = true;

				if (cursorIndex > 0)
					cursorIndex--;

				// Scrolling up makes the cursor the top visible row.
				firstVisibleItem = Math.min(firstVisibleItem, cursorIndex);

				break;

			default:
				break;
			}

			break;

		case 3:

			if (!subMenuOpen) {
				switch (keyCode) {
				case -7:
					animating = false;

					setState((byte) 24);

					break;

				case -6:
				case -5:
				case '5':
					subMenuOpen = true;

					setState((byte) 3);

					partyCursor = 0;

					itemOffset = 0;

					break;

				case -4:
				case '6':
					animating = true;

					menuIndex = menuIndex + 1 > 5 ? 0 : menuIndex + 1;

					setMenuCursor(animating, menuIndex);

					break;

				case -3:
				case '4':
					animating = true;

					menuIndex = menuIndex - 1 < 0 ? 5 : menuIndex - 1;

					setMenuCursor(animating, menuIndex);

					break;

				default:
					break;
				}

				break;
			}

			switch (keyCode) {
			case -7:
				subMenuOpen = false;

				setState((byte) 3);

				break;

			case -6:
			case -5:
			case '5':

				setState((byte) 36);

				partyCursor = 0;

				itemOffset = 0;

				break;

			case -4:
			case '6':
				animating = false;

				if (selectIndex < GameScreen.partyIds.length - 1)
					selectIndex++;

				break;

			case -3:
			case '4':

				animating = false;

				if (selectIndex > 0) {
					selectIndex--;
				}

				break;

			default:
				break;
			}

			break;

		case 4:
			switch (keyCode) {
			case -11:
			case -7:
			case -6:
				setState(back);

				break;

			case -4:
				DialogBox.setScroll(DialogBox.scrollOffset + 20);

				break;

			case -3:
				DialogBox.setScroll(DialogBox.scrollOffset - 20);

				break;

			default:
				break;
			}

			break;

		case 5:
		case 6:

			switch (keyCode) {
			case -7:
			case -6:
				setState(back);

				break;

			case -4:
			case '6':

				if (cursor < listLength - 1)
					cursor++;

				break;

			case -3:
			case '4':

				if (cursor > 0)
					cursor--;

				break;

			default:
				break;
			}

			break;

		case 7:
			world.handleKey(keyCode);

			if (Settings.extraEnabled) {
				switch (keyCode) {
				case -7:
					subMenuOpen = false;
					animating = true;
					setState((byte) 24);
					menuIndex = 0;
					break;

				case -6:
					noticeType = 2;

					back = 7;

					setState((byte) 101);

					itemOffset = 0;

					break;

				default:
					break;
				}

				if (keyCode == '*') {
					GameScreen.loadSkills();
					GameScreen.loadTaskFile(1);
					Hud.objects = null;
					menuIndex = 4;
					setMenuCursor(true, menuIndex);
				}
			}

			break;

		case 8:
			setState((byte) 21);

			break;

		case 9:
			switch (keyCode) {
			case -7:
				// Both state and next are set directly instead of through setState, which returns
				// to the state stored in savedState. The list cursor is cleared as well.
				state = next = savedState;

				cursor = 0;

				DialogBox.clearPage();

				break;

			default:
				break;
			}

			break;

		case 10:
			switch (keyCode) {
			case -5:
			case '5':
				confirmRequested = true;
				break;

			default:
				break;
			}
			break;

		case 12:
			switch (keyCode) {
			case -7:
				DialogBox.setScroll(0);

				setState((byte) 20);

				break;

			case -6:
			case -5:
			case '5':
				setState((byte) 20);

				break;

			default:
				break;
			}

			break;

		case 18:

			setState((byte) 21);

			break;

		case 22:
			gameLogic.onKey(keyCode);
			break;

		case 25:

			switch (keyCode) {

			case -7:
				setState((byte) 3);
				break;

			case -2:
			case '8':

				// The length is added before subtracting so the % operand stays non-negative,
				// because Java's % keeps the sign of the dividend: cursor 0 with 3 entries gives
				// (0 + 3 - 1) % 3 = 2.
				cursor = (cursor + 1) % GameScreen.roster.length;

				break;

			case -1:
			case '2':

				cursor = (cursor + GameScreen.roster.length - 1)
						% GameScreen.roster.length;

				break;

			default:
				break;
			}

			break;

		case 26:

			if (subMenuOpen) {
				if (!assignMode) {

					switch (keyCode) {
					case -7:
						menuIndex = 1;

						subMenuOpen = false;

						assignMode = false;

						setState((byte) 26);

						partyCursor = 0;

						break;

					case -6:
					case -5:
					case '5':
						equipItem(GameScreen.partyIds[partyCursor], equipSlot);

						break;

					case -4:
					case '6':

						partyCursor = (partyCursor + 1) % GameScreen.partyIds.length;

						break;

					case -3:
					case '4':

						partyCursor = (partyCursor + GameScreen.partyIds.length - 1)
								% GameScreen.partyIds.length;

						break;

					case -2:
					case '8':

						// There are always 4 equip slots. Stepping back from slot 0 gives (0 + 4 -
						// 1) % 4 = 3.
						equipSlot = (equipSlot + 1) % 4;

						lastKey2 = 0;
						repeatCount = 0;

						break;

					case -1:
					case '2':

						equipSlot = (equipSlot + 4 - 1) % 4;

						lastKey2 = 0;
						repeatCount = 0;

						break;

					default:
						break;
					}

					break;
				}
				if (assignMode) {
					switch (keyCode) {
					case -7:
						assignMode = false;

						break;

					case -6:
					case -5:
					case '5':
						// Row 0 of the choice list is the unequip entry. Any piece worn in that
						// slot goes back into equipBag once and the slot is set to -1. Rows from 1
						// up carry an item id in equipChoices[row][0].
						if (cursor == 0) {
							Hero hero = GameScreen.heroes[GameScreen.partyIds[partyCursor]];

							if (hero.equipIds[equipSlot] != -1) {
								// return the worn piece to the bag
								GameScreen.addItemToBag(GameScreen.equipBag,
										GameScreen.equips, hero.equipIds[equipSlot], 1, false);

								hero.equipIds[equipSlot] = -1;

								refreshMember(hero);
							}

							assignMode = false;

							break;
						}

						// Assign mode stays open when tryEquip returns false.
						if (tryEquip(GameScreen.heroes[GameScreen.partyIds[partyCursor]],
								equipSlot, equipChoices[cursor][0])) {
							assignMode = false;
						}

						break;

					case -3:
					case '4':

						assignMode = false;

						break;

					case -2:
					case '8':

						if (cursor < equipChoices.length - 1) {
							cursor++;

							// In assign mode the window scrolls once the cursor reaches the third
							// visible row (itemOffset + 4 - 2). With itemOffset 0, stepping to
							// cursor 2 makes itemOffset 1.
							if (cursor >= itemOffset + 4 - 2)
								itemOffset++;
						}

						lastKey2 = 0;
						repeatCount = 0;

						break;

					case -1:
					case '2':

						if (cursor > 0) {
							cursor--;

							if (cursor < itemOffset)
								itemOffset--;
						}

						lastKey2 = 0;
						repeatCount = 0;

						break;

					default:
						break;
					}

				}

				break;
			}

			switch (keyCode) {
			case -7:
				subMenuOpen = false;

				animating = false;

				setState((byte) 24);

				break;

			case -6:
			case -5:
			case '5':
				subMenuOpen = true;

				animating = false;

				setState((byte) 26);

				partyCursor = 0;

				break;

			case -4:
			case '6':
				animating = true;

				menuIndex = menuIndex + 1 > 5 ? 0 : menuIndex + 1;

				setMenuCursor(animating, menuIndex);

				break;

			case -3:
			case '4':
				animating = true;

				menuIndex = menuIndex - 1 < 0 ? 5 : menuIndex - 1;

				setMenuCursor(animating, menuIndex);

				break;

			default:
				break;
			}

			break;

		case 27:

			switch (keyCode) {

			case -7:
			case -3:

				setState((byte) 26);

				break;

			case -6:
			case -5:
			case '5':
				equipItem(GameScreen.partyIds[partyCursor], equipSlot);

				break;

			case -2:
			case '8':

				equipSlot = (equipSlot + 1) % 4;

				lastKey2 = 0;
				repeatCount = 0;

				break;

			case -1:
			case '2':

				equipSlot = (equipSlot + 4 - 1) % 4;

				lastKey2 = 0;
				repeatCount = 0;

				break;

			default:
				break;
			}

			break;

		case 28:

			switch (keyCode) {
			case -7:

				setState((byte) 27);

				break;

			case -6:
			case -5:
			case '5':
				if (cursor == 0) {
					Hero hero = GameScreen.heroes[GameScreen.partyIds[partyCursor]];

					if (hero.equipIds[equipSlot] != -1) {
						GameScreen.addItemToBag(GameScreen.equipBag,
								GameScreen.equips, hero.equipIds[equipSlot], 1, false);

						hero.equipIds[equipSlot] = -1;

						refreshMember(hero);
					}

					setState((byte) 27);

					break;
				}

				if (tryEquip(GameScreen.heroes[GameScreen.partyIds[partyCursor]],
						equipSlot, equipChoices[cursor][0])) {
					setState((byte) 27);
				}

				break;

			case -2:
			case '8':

				if ((cursor + 1) < equipChoices.length) {
					cursor++;

					// Here the window scrolls only when the cursor passes the fourth visible row.
					if (cursor >= itemOffset + 4) {
						itemOffset++;
					}
				}

				lastKey2 = 0;
				repeatCount = 0;

				break;

			case -1:
			case '2':

				if ((cursor - 1) >= 0) {
					cursor--;
					if (cursor < itemOffset)
						itemOffset--;
				}

				lastKey2 = 0;
				repeatCount = 0;

				break;

			default:
				break;
			}

			break;

		case 29:

			switch (keyCode) {
			case -7:
				setState(back);

				break;

			case -6:
			case -5:
			case '5':
				switch (back) {

				case 40:
				case 42:

					// Gold is checked before it is taken, so this path never leaves gold below
					// zero. Back state 40 buys into equipBag and 42 into itemBag, both at plain
					// price times quantity.
					if (GameScreen.gold >= itemSources[tradeIndex].price
							* quantity) {

						GameScreen.gold -= itemSources[tradeIndex].price * quantity;

						GameScreen.addItemToBag(back == 40 ? GameScreen.equipBag
								: GameScreen.itemBag, itemSources, tradeIndex,
								quantity, true);

						setState(back);

						break;
					}

					noticeType = 0;

					showNotEnough(0);

					return;

				case 41:
				case 43: {
					// Selling pays a quarter of the price per unit, and the division happens
					// before the multiply, so each unit is truncated on its own: price 10 and
					// quantity 3 give 10 / 4 = 2, times 3 = 6 gold.
					GameScreen.addGold(itemSources[tradeIndex].price / 4 * quantity);

					GameScreen.removeItem(activeList, tradeIndex, quantity);

					// clampScroll works on the array in place: cursor, window offset, list size
					// after the removal, and a window of 4 rows. The adjusted cursor and offset
					// are read back from args[0] and args[1].
					int[] args = { slotIndex, itemOffset, activeList.size(), 4 };

					clampScroll(args);

					slotIndex = args[0];

					itemOffset = args[1];

					setState(back);

					break;
				}

				case 49:
					// The markup is worked left to right in integers: price 5 gives 5 * 3 = 15, 15
					// / 2 = 7 per unit, so quantity 2 costs 14. The check and the deduction must
					// use the same expression, or gold could go negative.
					if (GameScreen.gold >= itemSources[tradeIndex].price * 3 / 2
							* quantity) {

						GameScreen.gold -= itemSources[tradeIndex].price * 3 / 2 * quantity;

						GameScreen.addItemToBag(GameScreen.itemBag,
								itemSources, tradeIndex, quantity, true);

						setState(back);

						break;
					}

					noticeType = 1;

					showNotEnough(0);

					return;

				default:
					break;
				}

				break;

			case -4:
			case '6':

				// quantity stays between 1 and endRow.
				if (quantity < endRow)
					quantity++;

				break;

			case -3:
			case '4':

				if (quantity > 1)
					quantity--;

				break;

			default:
				break;
			}

			break;

		case 31:

			if (subMenuOpen) {
				switch (keyCode) {
				case -7:
					menuIndex = 2;

					subMenuOpen = false;

					setState((byte) 31);

					break;

				case -6:
				case -5:
				case '5':

					// Only tab 0 opens item details, and only when the list has entries.
					if (bagTab == 0 && activeList.size() > 0) {
						openItemDetail(((short[]) activeList.elementAt(itemCursor))[0]);
					}

					break;

				case -4:
				case '6':
					// bagTab cycles through 0..2, and adding 2 modulo 3 is one step back. Each tab
					// change returns to the top of the list.
					bagTab = (bagTab + 1) % 3;
					itemCursor = 0;
					itemOffset = 0;
					resetTab(bagTab);

					break;

				case -3:
				case '4':
					bagTab = (bagTab + 2) % 3;
					itemCursor = 0;
					itemOffset = 0;
					resetTab(bagTab);

					break;

				case -2:
				case '8': {

					int size = activeList.size();

					// Stepping down scrolls once the cursor is at row 3 or below. Stepping past
					// the last item returns both cursor and offset to the top. With 5 items,
					// cursor 3 gives offset 1.
					if (itemCursor < size) {
						itemCursor++;

						if (itemCursor >= 3 && itemCursor < size) {
							itemOffset++;
						}
					}

					if (itemCursor >= size) {
						itemCursor = 0;

						itemOffset = 0;
					}

					lastKey2 = 0;
					repeatCount = 0;

					break;
				}

				case -1:
				case '2':

					if (itemCursor > 0) {
						itemCursor--;

						if (itemCursor < itemOffset)
							itemCursor--;

						if (itemOffset > 0)
							itemOffset--;

					} else {
						// Stepping up from the top wraps to the last item and shows the last 3
						// rows. With an empty list itemCursor becomes -1.
						itemCursor = activeList.size() - 1;

						if (activeList.size() >= 3) {
							itemOffset = activeList.size() - 3;
						} else {
							itemOffset = 0;
						}
					}

					lastKey2 = 0;
					repeatCount = 0;

					break;

				default:
					break;
				}

				break;
			}

			switch (keyCode) {
			case -7:
				subMenuOpen = false;

				animating = false;

				setState((byte) 24);

				break;

			case -6:
			case -5:
			case '5':
				subMenuOpen = true;

				setState((byte) 31);

				break;

			case -4:
			case '6':
				animating = true;

				menuIndex = menuIndex + 1 >= 5 ? 0 : menuIndex + 1;

				setMenuCursor(animating, menuIndex);

				break;

			case -3:
			case '4':
				animating = true;

				menuIndex = menuIndex - 1 < 0 ? 5 : menuIndex - 1;

				setMenuCursor(animating, menuIndex);

				break;

			default:
				break;
			}

			break;

		case 32:

			switch (keyCode) {
			case -7:
				setState((byte) 36);
				break;

			case -6:
			case -5:
			case '5': {
				Hero caster = GameScreen.heroes[GameScreen.partyIds[selectIndex]];

				// Costs are paid once by the caster before the effect is applied. Target mode 4
				// hits only the member at targetCursor, and mode 5 hits every party member.
				caster.hp -= GameScreen.skills[selectedId].hpCost;

				caster.mp -= GameScreen.skills[selectedId].mpCost;

				// Any other target mode still pays the cost but applies no effect.
				switch (targetMode) {
				case 4:
					GameScreen.heroes[GameScreen.partyIds[targetCursor]].receiveSkill(caster, selectedId);
					break;

				case 5:
					for (int member = 0; member < GameScreen.partyIds.length; member++) {
						GameScreen.heroes[GameScreen.partyIds[member]].receiveSkill(caster, selectedId);
					}
					break;

				default:
					break;
				}

				// stay on this screen while the caster can still pay for the skill
				if (caster.hp > GameScreen.skills[selectedId].hpCost
						&& caster.mp >= GameScreen.skills[selectedId].mpCost) {
					break;
				}

				setState((byte) 36);

				break;
			}

			case -4:
			case '6':
				if (targetMode != 4 && targetMode != 5) {
					break;
				}

				targetCursor = (targetCursor + 1) % GameScreen.partyIds.length;

				break;

			case -3:
			case '4':
				if (targetMode != 4 && targetMode != 5) {
					break;
				}

				targetCursor = (targetCursor + GameScreen.partyIds.length - 1)
						% GameScreen.partyIds.length;

				break;

			default:
				break;
			}

			break;

		case 35:

			switch (keyCode) {
			case -7:
				setState((byte) 31);
				break;

			case -6:
			case -5:
			case '5': {
				int used = 0;

				switch (targetMode) {
				case 4: {
					int blocked = 0;
					int learned = 0;

					if (GameScreen.heroes[GameScreen.partyIds[cursor]].skillList != null) {
						// A teaching item is refused when the hero already knows its skill. Skill
						// ids sit 20 above teachSkill, so teachSkill 3 matches skill 23, and
						// teachSkill 0 teaches nothing.
						for (int k = 0; k < GameScreen.heroes[GameScreen.partyIds[cursor]].skillList.length; k++) {
							if (GameScreen.items[selectedId].teachSkill != 0
									&& GameScreen.heroes[GameScreen.partyIds[cursor]].skillList[k] == GameScreen.items[selectedId].teachSkill + 20) {
								learned = 1;
							}
						}
					}

					if (blocked == 0 && learned == 0) {
						for (int member = 0; member < GameScreen.partyIds.length; member++) {
							Hero hero = GameScreen.heroes[GameScreen.partyIds[member]];

							if (hero.hp == hero.maxHp()
									&& (GameScreen.items[selectedId].hpGain != 0 || GameScreen.items[selectedId].hpRate != 0)
									&& selectedId != 14) {
								showMessage("\u4f60\u7684\u8840\u662f\u6ee1\u7684", 1);
							} else if (hero.mp == hero.maxMp()
									&& (GameScreen.items[selectedId].mpGain != 0 || GameScreen.items[selectedId].mpRate != 0)
									&& selectedId != 14) {
								showMessage("\u4f60\u7684\u9b54\u6cd5\u662f\u6ee1\u7684", 1);
							} else if (hero.hp == hero.maxHp()
									&& hero.mp == hero.maxMp()
									&& GameScreen.items[selectedId].mpRate != 0
									&& GameScreen.items[selectedId].hpRate != 0) {
								showMessage("\u4f60\u7684\u72b6\u6001\u662f\u6ee1\u7684", 1);
							} else {
								GameScreen.heroes[GameScreen.partyIds[cursor]].useItem(selectedId);
								used = 1;
							}
						}

						break;
					}

					if (learned != 0) {
						showMessage(new StringBuffer().append("\u4f60\u5df2\u5b66\u4f1a")
								.append(GameScreen.skills[GameScreen.items[selectedId].teachSkill + 20].name).toString(), 0);

						return;
					}

					break;
				}

				case 5:
					for (int member = 0; member < GameScreen.partyIds.length; member++) {
						GameScreen.heroes[GameScreen.partyIds[member]].useItem(selectedId);
					}
					break;

				default:
					break;
				}

				// Only a non-reusable item that was actually used is taken from the bag.
				// removeItem returns true when that stack is emptied, and then the screen returns
				// to state 31. Unlike the shop, this list uses a window of 3 rows.
				if (GameScreen.items[selectedId].reusable == 0 && used != 0) {
					boolean emptied = GameScreen.removeItem(GameScreen.itemBag, selectedId, 1);

					int[] args = new int[4];
					args[0] = itemCursor;
					args[1] = itemOffset;
					args[2] = GameScreen.itemBag.size();
					args[3] = 3;

					clampScroll(args);

					itemCursor = args[0];

					itemOffset = args[1];

					if (emptied) {
						setState((byte) 31);
					}
				}

				break;
			}

			case -4:
			case '6':
				if (targetMode == 4) {
					cursor = (cursor + 1) % GameScreen.partyIds.length;
				}
				break;

			case -3:
			case '4':
				if (targetMode == 4) {
					cursor = (cursor + GameScreen.partyIds.length - 1)
							% GameScreen.partyIds.length;
				}
				break;

			default:
				break;
			}

			break;

		case 36: {

			byte[] skillList = GameScreen.heroes[GameScreen.partyIds[selectIndex]].skillList;

			switch (keyCode) {
			case -7:

				menuIndex = 0;

				setState((byte) 3);

				break;

			case -6:
			case -5:
			case '5': {
				Hero hero = GameScreen.heroes[GameScreen.partyIds[selectIndex]];

				if (skillList != null) {
					// The chosen skill is the visible row plus the scroll offset. A skill is cast
					// only while hp stays strictly above its hp cost and mp is at least its mp
					// cost.
					if (hero.hp > GameScreen.skills[hero.skillList[cursor + itemOffset]].hpCost
							&& hero.mp >= GameScreen.skills[hero.skillList[cursor + itemOffset]].mpCost) {

						useSkill(hero.skillList[cursor + itemOffset]);
					} else if (GameScreen.items[hero.skillList[cursor + itemOffset]].type != 1) {
						showMessage("\u6cd5\u529b\u4e0d\u8db3", 1);
					}
				}

				break;
			}

			case -4:
			case '6':

				if (selectIndex < GameScreen.partyIds.length - 1)
					selectIndex++;

				itemOffset = 0;

				break;

			case -3:
			case '4':

				if (selectIndex > 0)
					selectIndex--;

				itemOffset = 0;

				break;

			case -2:
			case '8':

				// The skill window shows 3 rows (cursor 0..2). Once the cursor sits on row 2,
				// further steps scroll instead. Passing the last skill returns to the top.
				if (cursor >= 2)
					if (itemOffset <= GameScreen.heroes[GameScreen.partyIds[selectIndex]].skillList.length - 3)
						itemOffset++;

				if (cursor < 2) {
					cursor++;
				}

				if (cursor + itemOffset > GameScreen.heroes[GameScreen.partyIds[selectIndex]].skillList.length - 1) {
					cursor = 0;

					itemOffset = 0;
				}

				lastKey2 = 0;
				repeatCount = 0;

				break;

			case -1:
			case '2':

				// Up at the very top wraps to the last skill. With 5 skills that gives cursor 2
				// and offset 2, which is entry 4. With fewer than 3 skills only the cursor moves.
				if (cursor > 0) {
					cursor--;
				} else if (itemOffset > 0) {
					itemOffset--;
				} else if (cursor <= 0) {
					if (GameScreen.heroes[GameScreen.partyIds[selectIndex]].skillList.length >= 3) {
						cursor = 2;

						itemOffset = GameScreen.heroes[GameScreen.partyIds[selectIndex]].skillList.length - 3;
					} else {
						cursor = GameScreen.heroes[GameScreen.partyIds[selectIndex]].skillList.length - 1;
					}
				}

				lastKey2 = 0;
				repeatCount = 0;

				break;

			default:
				break;
			}

			break;
		}

		case 37: {

			byte[] skillList = GameScreen.heroes[GameScreen.partyIds[partyCursor]].skillList;

			switch (keyCode) {
			case -7:
			case -3:
				itemOffset = 0;

				setState((byte) 36);

				break;

			case -6:
			case -5:
			case '5': {
				Hero hero = GameScreen.heroes[GameScreen.partyIds[partyCursor]];

				if (skillList != null) {
					if (hero.hp > GameScreen.skills[skillList[selectIndex]].hpCost
							&& hero.mp >= GameScreen.skills[skillList[selectIndex]].mpCost) {
						useSkill(skillList[selectIndex]);
					} else {
						showMessage("\u6cd5\u529b\u4e0d\u8db3", 1);
					}
				}

				break;
			}

			case -2:
			case '8':
				if (skillList != null) {
					if (cursor < skillList.length - 1) {
						cursor++;

						if (cursor >= itemOffset + 3) {
							itemOffset++;
						}
					}

					lastKey2 = 0;
					repeatCount = 0;
				}

				break;

			case -1:
			case '2':
				if (skillList != null) {
					if (cursor > 0) {
						cursor--;

						if (cursor < itemOffset) {
							itemOffset--;
						}
					}

					lastKey2 = 0;
					repeatCount = 0;
				}

				break;

			default:
				break;
			}

			break;
		}

		case 38:

			if (subMenuOpen) {
				switch (keyCode) {
				case -7:
					menuIndex = 4;

					subMenuOpen = false;

					setState((byte) 38);

					break;

				case -4:
				case '6':
					// The sub-menu has two rows. activeRow picks whether cursor (bounded by
					// firstCount) or secondCursor (bounded by secondCount) moves.
					if (activeRow == 0) {
						if (cursor < firstCount - 1) {
							cursor++;
						}

						break;
					}

					if (activeRow == 1 && secondCursor < secondCount - 1) {
						secondCursor++;
					}

					break;

				case -3:
				case '4':
					if (activeRow == 0 && cursor > 0) {
						cursor--;
					}

					if (activeRow == 1 && secondCursor > 0) {
						secondCursor--;
					}

					break;

				case -2:
				case '8':
					activeRow = 1;
					break;

				case -1:
				case '2':
					activeRow = 0;
					break;

				default:
					break;
				}

				break;
			}

			switch (keyCode) {
			case -7:
				subMenuOpen = false;

				animating = false;

				System.gc();

				setState((byte) 24);

				break;

			case -6:
			case -5:
			case '5':
				subMenuOpen = true;

				cursor = 0;

				setState((byte) 38);

				break;

			case -4:
			case '6':
				animating = true;

				menuIndex = menuIndex + 1 > 5 ? 0 : menuIndex + 1;

				setMenuCursor(animating, menuIndex);

				break;

			case -3:
			case '4':
				animating = true;

				menuIndex = menuIndex - 1 < 0 ? 5 : menuIndex - 1;

				setMenuCursor(animating, menuIndex);

				break;

			default:
				break;
			}

			break;

		case 39:

			if (subMenuOpen) {
				switch (keyCode) {
				case -7:
					menuIndex = 5;

					subMenuOpen = false;

					setState((byte) 39);

					break;

				case -6:
				case -5:
				case '5':
					switch (systemCursor) {
					case 0:
						setState((byte) 46);
						break;

					case 1:
						setState((byte) 47);
						break;

					case 2:
						setState((byte) 4);
						break;

					case 3:
						setState((byte) 21);
						break;

					default:
						break;
					}

					break;

				case -2:
				case '8':
					// The system sub-menu has four entries, 0..3, and wraps at both ends.
					systemCursor = systemCursor == 3 ? 0 : systemCursor + 1;
					break;

				case -1:
				case '2':
					systemCursor = systemCursor == 0 ? 3 : systemCursor - 1;
					break;

				default:
					break;
				}

				break;
			}

			switch (keyCode) {
			case -7:
				subMenuOpen = false;

				animating = false;

				setState((byte) 24);

				break;

			case -6:
			case -5:
			case '5':
				subMenuOpen = true;

				setState((byte) 39);

				break;

			case -4:
			case '6':
				animating = true;

				menuIndex = menuIndex + 1 >= 5 ? 0 : menuIndex + 1;

				setMenuCursor(animating, menuIndex);

				break;

			case -3:
			case '4':
				animating = true;

				menuIndex = menuIndex - 1 < 0 ? 5 : menuIndex - 1;

				setMenuCursor(animating, menuIndex);

				break;

			default:
				break;
			}

			break;

		case 40:
		case 41:
		case 42:
		case 43:
		case 49: {
			// Shop states 40 and 42 check equipBag and state 49 checks itemBag. The purchase limit
			// is 99 minus the count already held, so holding 30 allows up to 69. Selling states 41
			// and 43 pass s[1] as the limit.
			int menu_size = activeList.size();

			switch (keyCode) {
			case -7:

				switch (state) {
				case 49:
					SpriteRenderer.loadSprites(new int[0]);

					setState((byte) 22);

					System.gc();

					break;

				default:
					SpriteRenderer.loadSprites(new int[0]);

					setState((byte) 7);

					System.gc();

					break;
				}

				break;

			case -6:
			case -5:
			case '5':
				if (menu_size > 0) {
					short[] s = (short[]) activeList.elementAt(slotIndex);

					switch (state) {
					case 40:
					case 42:
						setCountValue(s[0], 99 - GameScreen.countItem(
								GameScreen.equipBag, itemSources, s[0]));

						break;

					case 41:
					case 43:
						setCountValue(s[0], s[1]);
						break;

					case 49:
						setCountValue(s[0], 99 - GameScreen.countItem(
								GameScreen.itemBag, itemSources, s[0]));

						break;

					default:
						break;
					}

				}

				break;

			case -2:
			case '8':
				// The increment only runs when the slot is below the last one, because && stops
				// evaluation early. The window holds 4 rows.
				if (slotIndex < menu_size - 1 && ++slotIndex >= itemOffset + 4) {
					itemOffset++;
				}

				lastKey2 = 0;
				repeatCount = 0;

				break;

			case -1:
			case '2':

				if (slotIndex > 0 && --slotIndex < itemOffset) {
					itemOffset--;
				}

				lastKey2 = 0;
				repeatCount = 0;

				break;

			default:
				break;
			}

			break;
		}

		case 45:
		case 56:
			switch (keyCode) {
			case -6:
			case -5:

				SpriteRenderer.loadSprites(new int[0]);

				setState((byte) 7);

				break;

			case -2:
			case '8':
				cursor--;

				break;

			case -1:
			case '2':
				cursor++;

				break;

			default:
				break;
			}

			break;

		case 46:
			switch (keyCode) {
			case -7:
				if (returnState != 101) {
					setState((byte) 39);
					break;
				}

				setState((byte) 101);

				returnState = 0;

				break;

			case -6:
			case -5:
			case '5':
				saveGame(cursor);

				showMessage("\u4fdd\u5b58\u6210\u529f", 1);

				break;

			case -2:
			case '8':
				cursor = cursor == 2 ? 0 : cursor + 1;
				break;

			case -1:
			case '2':
				cursor = cursor == 0 ? 2 : cursor - 1;
				break;

			default:
				break;
			}

			break;

		case 47:
			switch (keyCode) {
			case -7:
				setState(back);
				break;

			case -6:
			case -5:
			case '5':
				// A slot can be loaded only when saveSlots[slot][1] is non-zero. Save and load
				// cursors cycle 0..2, so only the first three rows of saveSlots are reached from
				// here.
				if (saveSlots[cursor][1] != 0) {
					GameScreen.loadRequested = true;

					loadSlot = cursor;

					gameStarting = true;

					GameScreen.isNewGame = true;

					setState((byte) 1);

					break;
				}

				showMessage("\u65e0\u5b58\u6863", 1);

				break;

			case -2:
			case '8':
				cursor = cursor == 2 ? 0 : cursor + 1;
				break;

			case -1:
			case '2':
				cursor = cursor == 0 ? 2 : cursor - 1;
				break;

			default:
				break;
			}

			break;

		case 52:

			if (subMenuOpen) {
				switch (keyCode) {
				case -7:
					menuIndex = 3;

					subMenuOpen = false;

					swapChoosing = false;

					setState((byte) 52);

					break;

				case -6:
				case -5:
				case '5':
					menuIndex = 3;

					subMenuOpen = false;

					swapChoosing = true;

					setState((byte) 52);

					break;

				case -2:
				case '8':
					if (swapFirst < GameScreen.roster.length - 1) {
						swapFirst++;
					}
					break;

				case -1:
				case '2':
					if (swapFirst > 0) {
						swapFirst--;
					}
					break;

				default:
					break;
				}

				break;
			}

			if (swapChoosing) {
				switch (keyCode) {
				case -7:
					menuIndex = 3;

					subMenuOpen = true;

					swapChoosing = false;

					setState((byte) 52);

					break;

				case -6:
				case -5:
				case '5':
					swapMembers(GameScreen.partyIds[swapFirst], GameScreen.partyIds[swapSecond]);

					swapSecond = 0;

					menuIndex = 3;

					subMenuOpen = true;

					swapChoosing = false;

					setState((byte) 52);

					break;

				case -2:
				case '8':
					if (swapSecond < GameScreen.partyIds.length - 1) {
						swapSecond++;
					}
					break;

				case -1:
				case '2':
					if (swapSecond > 0) {
						swapSecond--;
					}
					break;

				default:
					break;
				}

				break;
			}

			if (!subMenuOpen) {
				switch (keyCode) {
				case -7:
					subMenuOpen = false;

					animating = false;

					setState((byte) 24);

					break;

				case -5:
				case '5':
					subMenuOpen = true;

					setState((byte) 52);

					break;

				case -4:
				case '6':
					animating = true;

					menuIndex = menuIndex + 1 >= 5 ? 0 : menuIndex + 1;

					setMenuCursor(animating, menuIndex);

					break;

				case -3:
				case '4':
					animating = true;

					menuIndex = menuIndex - 1 < 0 ? 5 : menuIndex - 1;

					setMenuCursor(animating, menuIndex);

					break;

				default:
					break;
				}
			}

			break;

		case 53:
			switch (keyCode) {
			case -6:
			case -5:
			case '5':

				SpriteRenderer.loadSprites(new int[0]);

				setState((byte) 7);

				break;

			case -2:
			case '8':
				// The list index clamps at both ends instead of wrapping.
				listIndex = Math.min(listIndex + 1, menuItems.length - 1);

				break;

			case -1:
			case '2':
				listIndex = Math.max(listIndex - 1, 0);

				break;

			default:
				break;
			}

			break;

		case 55:
			switch (keyCode) {
			case -7:
				setState((byte) 2);
				break;

			case -6:
				GameMIDlet.instance.openPage(cursor);
				break;

			case -4:
			case '6':
				textScroll = 0;

				// The cursor wraps over all entries of options, and textScroll restarts at 0 on
				// each move.
				cursor = cursor == options.length - 1 ? 0 : cursor + 1;

				break;

			case -3:
			case '4':
				textScroll = 0;

				cursor = cursor == 0 ? options.length - 1 : cursor - 1;

				break;

			default:
				break;
			}

			break;

		case 100:
			settings.handleKey(keyCode);

			break;

		case 101:
			switch (keyCode) {
			case -7:
				SpriteRenderer.loadSprites(new int[0]);

				System.gc();

				DialogBox.open(Hud.currentScript, -1);

				setState((byte) 7);

				break;

			case -6:
			case -5:
			case '5': {
				// stays 1 only when every hero in the roster is at the level cap
				int allMaxed = 1;

				for (int idx = 0; idx < GameScreen.roster.length; idx++) {
					if (GameScreen.heroes[GameScreen.roster[idx]].level < 99) {
						allMaxed = 0;
					}
				}

				// When flag 158 is 0 the basicItems list is used and the menu shows optionCount -
				// 1 entries. Otherwise the menu uses items with optionCount entries. The level-cap
				// check sits at index 3 in the first list and index 4 in the second.
				if (Settings.flags[158] == 0) {
					if (ItemDb.isAvailable(basicItems[cursor])) {
						switch (cursor) {
						case 3:
							if (allMaxed == 0) {
								settings.buy(basicItems[cursor]);
								break;
							}

							showMessage("\u4f60\u5df2\u6ee1\u7ea7", 1);

							break;

						default:
							settings.buy(basicItems[cursor]);
							break;
						}
					}

					break;
				}

				if (ItemDb.isAvailable(items[cursor])) {
					System.out.println("index " + cursor);

					switch (cursor) {
					case 4:
						if (allMaxed == 0) {
							settings.buy(items[cursor]);
							break;
						}

						showMessage("\u4f60\u5df2\u6ee1\u7ea7", 1);

						break;

					default:
						settings.buy(items[cursor]);
						break;
					}
				}

				break;
			}

			case -2:
			case '8':
				if (Settings.flags[158] == 0) {
					// With optionCount 5 the cursor cycles 0..3 when flag 158 is 0, and 0..4
					// otherwise.
					cursor = cursor == optionCount - 2 ? 0 : cursor + 1;
					break;
				}

				cursor = cursor == optionCount - 1 ? 0 : cursor + 1;

				break;

			case -1:
			case '2':
				if (Settings.flags[158] == 0) {
					cursor = cursor == 0 ? optionCount - 2 : cursor - 1;
					break;
				}

				cursor = cursor == 0 ? optionCount - 1 : cursor - 1;

				break;

			default:
				break;
			}

			break;

		default:
			break;
		}
	}
}
