/*
 * Keeps the game's shared state in static fields and uses it to score moves, pick status effects,
 * load per-slot palettes and tile frames, keep a packed draw order and step units one tile at a
 * time. A move runs in two calls: applyMove fills the active* fields, moveDelta, flagged and the
 * item indices, then commitMove reads them, changes the target's two values in items2 and clears
 * them again, so the two calls must come in that order. The rank, stat and range helpers all read
 * the same items2 values against rankThresholdA or rankThresholdB. Effect slots are kept packed at
 * the front of parallel arrays by addEffect and removeEffect.
 */
package unnamed;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameWorld extends GameCanvas implements Runnable {
	public static int gameStatus = 0;
	public static Graphics graphics;
	private static int viewX;
	private static int viewY;
	private static int viewWidth;
	private static int viewHeight;
	private static short[] orderBuffer;
	public static byte[] dataBuffer;
	public static byte currentMode;
	public static int currentLevel;
	public static byte[] keyStates = new byte[16];
	public static byte currentOption;
	private static byte[][] playerPalettes;
	private static short[][] items2;
	private static byte[] basePalette;
	private static int[] animOffsets;
	public static boolean[] players;
	private static short[] moveIds;
	private static byte[] moveTable;
	private static short[] specialIds;
	private static boolean[] specialFlags;
	private static byte[][] rowBonus;
	private static byte[][] colBonus;
	private static byte[][][] levelBonus;
	private static byte[][] slotConfig;
	private static short[] damageTable;
	private static int[] rankThresholdA;
	private static int[] rankThresholdB;
	/**
	 * recentLevels holds the ids of recently scored objects, recentTimes holds the clockLimit at
	 * which each row was last used, and recentHistory holds up to 10 past move values per row,
	 * newest at index 0.
	 */
	private static int[] recentLevels;
	private static int[] recentTimes;
	private static int[][] recentHistory;
	private static int[] upgradeIds;
	private static int[] downgradeIds;
	private static int activeId;
	private static int activeValue;
	private static int activeIndex2;
	private static boolean flagged;
	private static int moveDelta;
	private static int rowType1;
	private static int rowType2;
	private static int itemIndex1;
	private static int itemIndex2;
	private static int[] paletteSlots;
	/**
	 * Per slot: -1 means free, 0 means the base palette, and a positive value n selects
	 * playerPalettes[n - 1].
	 */
	private static byte[] int_tileOffsets;
	private static short[] appearanceTable;
	private static short[] itemSlotBuffer;
	public static Appearance[] sprites;
	private static int[] colorsValue;
	private static final short[] effectSpriteIds;
	/**
	 * Owner character index for each of the 25 effect slots, -1 when free; live entries always sit
	 * before free ones.
	 */
	private static short[] effectQty;
	private static Appearance[] effectSprites;
	private static byte[] effectTypes;
	private static short[] effectX;
	private static short[] effectElapsed;
	private static Image2[] effectImages;
	private static short[][][] tileMapA;
	private static short[] tileMapB;
	private static short[][][] tileMapC;
	private static int[][][] tileLayouts;
	/**
	 * One row per slot: index 0 is set to 1 when built, and indices 1..11 hold the first frame id
	 * of each layer, or -1 when the layer is absent.
	 */
	private static short[][] tileCache;
	public static short[] layerOffsets;
	public static short[] layerFrameCounts;
	public static int unitCount;
	private static short[] unitFlags;
	private static short[] unitAttrs;
	public static int[] unitX;
	public static int[] unitY;
	public static short[] unitKinds;
	private static short[] unitBounds;
	private static short[] unitStats;
	private static short[] drawOrder;
	public static int unitLimit;
	private static short[] unitData;
	public static short[] bitMasks;
	public static short[] bitIndex;
	public static Sim[] buildings;
	public static byte sceneId;
	public static byte sceneStep;
	public static byte sceneFlag;
	public static short[] strSec;
	public static short[][] textTable;
	private static int clockLimit;

	/**
	 * Returns false only when the repeat penalty changed the delta; object 0, an unknown move and
	 * an unpenalised move all return true.
	 */
	public static boolean applyMove(int objectId, int moveValue) {
		if (objectId == 0) {
			return true;
		}

		activeId = objectId;
		activeValue = moveValue;

		// The type and item attributes of object 0 and of the target become the row and column
		// indices for rowBonus, colBonus and levelBonus below.
		rowType1 = getAttribute(0, 2);
		rowType2 = getAttribute(activeId, 2);
		itemIndex1 = getAttribute(0, 3);
		itemIndex2 = getAttribute(activeId, 3);
		activeIndex2 = getRankIndex(0, activeId);

		// A target at rank 0 has both of its values zeroed before it is scored.
		if (activeIndex2 == 0) {
			resetHealth(activeId, 0);
			resetBonus(activeId, 0);
		}

		int moveIndex = -1;
		// Searches from the end, so if a move value appears twice the higher index wins.
		for (int i = moveIds.length; --i >= 0; ) {
			if (moveIds[i] == activeValue) {
				moveIndex = i;
				break;
			}
		}

		// -1000 marks an unknown move; moveTable holds 9 entries per move indexed by rank, e.g.
		// move index 2 at rank 3 reads entry 21.
		if (moveIndex == -1) {
			moveDelta = -1000;
		} else {
			int segment = activeIndex2 + moveIndex * 9;
			moveDelta = moveTable[segment];
		}

		if (moveDelta == -1000) {
			return true;
		}

		// flagged takes its value from specialFlags at the target's rank, not at i; if no special
		// id matches, it keeps the value it already had.
		for (int i = 0; i < specialIds.length; i++) {
			if (moveValue == specialIds[i]) {
				flagged = specialFlags[activeIndex2];
			}
		}

		moveDelta += rowBonus[rowType2][rowType1];

		moveDelta += colBonus[itemIndex1][itemIndex2];

		// Each offset falls into one of three equal bands of 0..100 (16.16 fixed point)
		byte[] indices = new byte[3];
		// Worked example: the band width is 100/3, so an offset of 50 passes the 0 and 33.3
		// boundaries but not 66.7 and gives band 1, while an offset of 0 passes none and stays in
		// band 0.
		for (int i = 0; i < animOffsets.length; i++) {
			int value = animOffsets[i] << 16;
			int step = fixedDiv(100 << 16, indices.length << 16);
			int rangeValue = 0;
			for (int k = 0; k < indices.length; k++) {
				if (value > fixedMul(k << 16, step)) {
					rangeValue = k;
				}
			}

			moveDelta += levelBonus[i][rangeValue][itemIndex2];
		}

		int newDelta = moveDelta;
		int unit = -1;
		int oldUnit = activeId;
		final int size = recentLevels.length;
		// Looks for an existing history row for this object; the last match wins.
		for(int i = -1 + size; i >= 0; i--) {
			if(recentLevels[i] == oldUnit) {
				unit = i;
				break;
			}
		}
		if(unit != -1) {
			recentTimes[unit] = clockLimit;
			// Shifts the history right by one, dropping the oldest entry at index 9, before the
			// new move is stored at index 0.
			for(int k = 9; k > 0; k--) {
				recentHistory[unit][k] = recentHistory[unit][k - 1];
			}
			recentHistory[unit][0] = activeValue;

			// Repeating the same move, or using it too often, turns its effect against the player
			boolean same = true;
			// same means entries 1 and 2 both equal the move, i.e. this is its third use in a row;
			// otherwise almostSame counts the current use plus matches in entries 1..9 and
			// triggers at 6.
			for(int i = 1; i < 3; i++) {
				if(recentHistory[unit][i] != activeValue) {
					same = false;
					break;
				}
			}
			boolean almostSame = false;
			if(!same) {
				int addUp = 1;
				for(int i = 1; i < 10; i++) {
					if(recentHistory[unit][i] == activeValue && ++addUp >= 6) {
						almostSame = true;
						break;
					}
				}
			}
			// A positive delta flips its sign and a negative one doubles, e.g. 4 becomes -4 and -3
			// becomes -6; 0 stays 0 and so counts as unchanged.
			if(same || almostSame) {
				if(newDelta > 0) {
					newDelta = -newDelta;
				} else {
					newDelta <<= 1;
				}
			}
		} else {
			// With no row for this object, the row among the first five whose time stamp is oldest
			// and below clockLimit is reused and its history restarted with this move.
			int old = clockLimit;
			int buttonIndex = unit;
			for(int k = 0; k < 5; k++) {
				if(recentTimes[k] < old) {
					buttonIndex = k;
					old = recentTimes[k];
				}
			}
			recentTimes[buttonIndex] = clockLimit;
			recentLevels[buttonIndex] = activeId;
			recentHistory[buttonIndex][0] = activeValue;
			final int MAX_HISTORY_UNITS = 10;
			for(int i = 1; i < MAX_HISTORY_UNITS; i++) {
				recentHistory[buttonIndex][i] = 0;
			}
		}
		boolean semaphore = newDelta != moveDelta;
		moveDelta = newDelta;

		if(semaphore) {
			return false;
		}
		return true;
	}
	/**
	 * Picks an effect id from the delta in steps of 5, e.g. a delta of 12 passes 0, 5 and 10 and
	 * ends on upgradeIds[2]; negative deltas walk downgradeIds the same way, and a zero delta
	 * picks none.
	 */
	public static void commitMove() {
		int healthIndex = -1;
		int healthChange = 0;
		if(moveDelta > 0) {
			for(int i = 0; i < upgradeIds.length; i++) {
				if(moveDelta > healthChange) {
					healthIndex = upgradeIds[i];
					healthChange += 5;
				} else {
					break;
				}
			}
		} else if(moveDelta < 0) {
			for(int i = 0; i < downgradeIds.length; i++) {
				if(moveDelta < healthChange) {
					healthIndex = downgradeIds[i];
					healthChange -= 5;
				} else {
					break;
				}
			}
		}
		// A flagged move changes only the secondary value and any other move only the primary one.
		if (flagged) {
			adjustStats(activeId, 0, moveDelta);
		} else {
			adjustStats(activeId, moveDelta, 0);
		}

		for(int i = 0; i < slotConfig[itemIndex2].length; ++i) {
			addGauge(i, slotConfig[itemIndex2][i]);
		}

		// The rank is read again after the change; when it differs, event 2 reports the new rank,
		// and a rank of 6 or more replaces the chosen effect with 13.
		int status = getRankIndex(0, activeId);
		if(status != activeIndex2) {
			notifyEvent(2, activeId, status, -1, -1);
			if(status >= 6) {
				healthIndex = 13;
			}
		}

		if(healthIndex != -1) {
			addEffect(activeId, healthIndex, -1);
		}
		
		// === RESET ===
		activeValue = 0;
		moveDelta = 0;
		flagged = false;
		activeId = 0;
		activeIndex2 = 0;
	}

	/**
	 * Only group 0 has ranks. A positive secondary value switches to rankThresholdB with a base of
	 * 5; the rank then grows by one for each threshold the value reaches, e.g. with thresholds
	 * {-50,-20,0,40,80} a primary of 45 gives 4.
	 */
	public static int getRankIndex(int itemGroup, int slotId) {
		int rankIndex = 0;
		if (itemGroup == 0) {
			short primary = items2[0][slotId];
			short secondary = items2[1][slotId];
			short index = primary;
			int[] defs = rankThresholdA;
			if (secondary > 0) {
				rankIndex = 5;
				index = secondary;
				defs = rankThresholdB;
			}
			for (int i = 0; i < defs.length; i++) {
				if (index >= defs[i]) {
					rankIndex++;
				}
			}
		}
		return rankIndex;
	}

	/**
	 * The rank index is the offset plus one past the last threshold reached, so the result comes
	 * from damageTable; a primary of -101 (outside projection) or a secondary of 0 or less gives
	 * damageTable[0].
	 */
	private static short getStatLevel(int itemGroup, int slotId, boolean isProjection) {
		short base = items2[0][slotId];

		if (base == -101 && !isProjection) {
			return damageTable[0];
		}
		short index = base;
		int offset = 0;
		int[] defs = rankThresholdA;

		if (isProjection) {
			base = items2[1][slotId];
			if (base <= 0) {
				return damageTable[0];
			}
			index = base;
			offset = 5;
			defs = rankThresholdB;
		}
		int rankIndex = 0;
		for (int i = 0; i < defs.length; i++) {
			if (index >= defs[i]) {
				rankIndex = offset + (i + 1);
			}
		}
		return damageTable[rankIndex];
	}
	
	/**
	 * Rank 0 returns the constant 259 rather than a table entry. Without projection, a
	 * non-negative value indexes from 4 upward by how many thresholds above the last zero
	 * threshold it exceeds, capped at 5, and a negative value uses 1; with projection the index is
	 * 7 plus the highest of the first three B thresholds reached, capped at the table end.
	 */
	private static short getStatBonus(int itemGroup, int slotId, boolean isProjection) {
		int status = getRankIndex(0, slotId);
		
		if (status == 0) {
			return 259;
		}
		int rankIndex = 0;
		if (!isProjection) {
			short value = items2[0][slotId];
			int zeroIndex = 0;
			for (int i = 0; i < 5; i++) {
				if (rankThresholdA[i] == 0) {
					zeroIndex = i;
				}
			}
			if (value >= 0) {
				for (int i = zeroIndex; i < 5; i++) {
					if (value > rankThresholdA[i]) {
						rankIndex = 4 + (i - zeroIndex);
					}
				}
				rankIndex = Math.min(rankIndex, 5);
			} else {
				rankIndex = 1;
			}
		} else {
			short base = items2[1][slotId];
			if (base <= 0) {
				rankIndex = 0;
			} else {
				for (int i = 0; i < 3; i++) {
					if (base >= rankThresholdB[i]) {
						rankIndex = 7 + i;
					}
				}
				rankIndex = Math.min(rankIndex, damageTable.length - 1);
			}
		}
		return damageTable[rankIndex];
	}

	/**
	 * Returns how far the value has moved through its current threshold band, in 16.16 form, with
	 * 100 once past the last band; e.g. 50 between thresholds 40 and 80 has passed 10 of 40.
	 */
	private static int getRangeScore(int itemGroup, int slotId, boolean isProjection) {
		short base = items2[0][slotId];
		if (base == -101 && !isProjection) {
			return 0 << 16;
		}
		int value = 0;
		int min = 0;
		int max = 0;

		if (isProjection) {
			base = items2[1][slotId];
			if (base <= 0) {
				return 0 << 16;
			}
			// Projected ranks start at 6, so subtracting 6 gives the lower edge of the band in
			// rankThresholdB; rank 8 is already the top.
			int status = getRankIndex(0, slotId);

			value = base << 16;
			if (status == 8) {
				return 100 << 16;
			}
			status -= 6;

			min = rankThresholdB[status] << 16;

			max = rankThresholdB[status + 1] << 16;
		} else {
			if (base >= 0) {
				if (base > rankThresholdA[4]) {
					return 100 << 16;
				}
				value = base << 16;

				for (int i = 0; i < 4; i++) {
					if (rankThresholdA[i] >= 0 && base > rankThresholdA[i]) {
						min = rankThresholdA[i] << 16;
						max = rankThresholdA[i + 1] << 16;
					}
				}
			} else {
				// Negative values use magnitudes, so the score grows as the value moves further
				// below zero, and anything below rankThresholdA[1] counts as full.
				if (base < rankThresholdA[1]) {
					return 100 << 16;
				}
				for (int i = 2; i < 4 && base <= rankThresholdA[i] && rankThresholdA[i] <= 0; i++) {
					if (base < rankThresholdA[i]) {
						value = Math.abs(base) << 16;

						min = Math.abs(rankThresholdA[i]) << 16;

						max = Math.abs(rankThresholdA[i - 1]) << 16;
					}
				}
			}
		}

		// A zero-width band, such as when no band was found and min and max both stay 0, returns 0
		// instead of dividing by zero.
		if (max - min == 0) {
			return 0;
		}
		return scaleToPercent(value - min, max - min);
	}
	
	/**
	 * The primary is kept in -100..150 and the secondary in -1..150 after each change; a target at
	 * rank 0 is zeroed first.
	 */
	private static void adjustStats(int slot, int value1, int value2) {
		int status = getRankIndex(0, slot);
		if (status == 0) {
			resetHealth(slot, 0);
			resetBonus(slot, 0);
		}

		int v0 = items2[0][slot];
		int v1 = v0;
		v1 += value1;

		v1 = clampInt(v1, -100, 150);
		items2[0][slot] = (short) v1;

		v0 = items2[1][slot];
		v1 = v0;
		v1 += value2;

		v1 = clampInt(v1, -1, 150);
		items2[1][slot] = (short) v1;
	}
	
	// Resets the primary value of a slot
	private static void resetHealth(int slot, int value2) {
		items2[0][slot] = (short) clampInt(0, -100, 150);
	}
	// Resets the secondary value of a slot
	private static void resetBonus(int slot, int value2) {
		items2[1][slot] = 0;
	}
	/**
	 * Race 0 always takes slot 0; any other race takes the first free slot of 1 or 2, and -1 means
	 * both are taken.
	 */
	public static byte addPlayer(int race) {
		if (race == 0) {
			int_tileOffsets[0] = (byte) race;
			return 0;
		}

		for (int i = 1; i < 3; i++) {
			if (int_tileOffsets[i] == -1) {
				int_tileOffsets[i] = (byte) race;

				return (byte)i;
			}
		}
		return -1;
	}

	/**
	 * Player palettes copy entries 2 and 3 from the base palette before use. After the palette is
	 * cached, the old frames are released and each present layer's frames are loaded, with a
	 * garbage collection every 12 loads.
	 */
	public static void loadSlot(int index) {
		if (int_tileOffsets[index] == -1) {
			return;
		}

		int paletteIndex = int_tileOffsets[index];
		byte[] palette;
		if (paletteIndex == 0) {
			palette = basePalette;
		} else {
			paletteIndex--;
			playerPalettes[paletteIndex][2] = basePalette[2];
			playerPalettes[paletteIndex][3] = basePalette[3];
			palette = playerPalettes[paletteIndex];
		}

		int[] colors = buildPalette(palette, false);
		cachePalette(paletteSlots[index], colors);
		unmarkTiles(index);
		int loadCount = 0;
		for (int i = 0; i < 11; i++) {
			if (tileCache[index][i + 1] != -1) {
				for (int k = 0; k < layerFrameCounts[i]; k++) {
					loadImage(tileCache[index][i + 1] + k);
					if (loadCount++ > 10) {
						loadCount = 0;
						collectGarbage();
					}
				}
			}
		}
	}
	
	/**
	 * Marks the slot free and releases its layer frames; tileCache keeps its old ids until
	 * rebuilt.
	 */
	public static void freeSlot(byte paramByte) {
		int_tileOffsets[paramByte] = -1;
		unmarkTiles(paramByte);
	}
	/**
	 * Each type has 3 shorts in appearanceTable: a bit field, then two frame values. The returned
	 * array is shared and is overwritten by the next call.
	 */
	public static short[] getItemFrame(int type) {
		type = type * 3;
		itemSlotBuffer[0] = appearanceTable[type + 1];
		itemSlotBuffer[1] = appearanceTable[type + 2];
		return itemSlotBuffer;
	}

	/**
	 * Bits 2..5 of the first word hold four flags; flag 1, for example, tests bit 3.
	 */
	public static boolean hasItemFlag(int type, int flag) {
		type = type * 3;
		if (((short)(((appearanceTable[type] & 0x3C) >>2) >> flag & 0x1) > 0)) {
			return true;
		} else {
			return false;
		}
	}
	// === ITEM DATA ACCESS ===
	// Returns the raw type field (bits 0-1) from the appearance table entry
	public static int getItemType(int slotIndex) {
		return appearanceTable[slotIndex*3] & 0x3;
	}
	
	// Returns bits 8-15 of the appearance table entry
	public static int getItemLevel(int slotIndex) {
		return ((appearanceTable[slotIndex*3] >>8) & 0xFF);
	}
	
	// Returns bits 6-7 of the appearance table entry
	public static int getItemColor(int slotIndex) {
		return ((appearanceTable[slotIndex*3] & 0xC0) >>6);
	}
	
	// === PALETTE OPERATIONS ===
	private static int[] buildPalette(byte[] byteList, boolean setAlphaFlag) {
		if (byteList == null) {
			return null;
		}
		int listLength = 41;
		if (setAlphaFlag) {
			listLength++;
		}

		int[] retList = new int[listLength];
		retList[0] = 0xFF00FF;
		listLength = retList.length;
		if (setAlphaFlag) {
			listLength--;
		}
		int i = 1;
		for (int j = 0; i < listLength; j++,i += 4) {
			int cIndex = (byteList[j] << 2);

			retList[i + 0] = colorsValue[cIndex + 0];
			retList[i + 1] = colorsValue[cIndex + 1];
			retList[i + 2] = colorsValue[cIndex + 2];
			retList[i + 3] = colorsValue[cIndex + 3];
		}
		if (setAlphaFlag) {
			retList[retList.length - 1] = 4210761;
		}
		return retList;
	}
	
	/**
	 * Drops any old effect data and allocates 25 empty slots, marking owner and type -1, then
	 * loads the effect images.
	 */
	private static void clearEffects() {
		if (effectSprites != null) {
			for (int i = 0; i < effectSprites.length; i++) {
				effectSprites[i] = null;
			}
			effectSprites = null;
			effectQty = null;
			effectTypes = null;
			effectX = null;
			effectElapsed = null;
			for (int i = 0; i < effectImages.length; i++) {
				effectImages[i] = null;
			}
			effectImages = null;
		}
		effectSprites = new Appearance[25];
		effectQty = new short[25];
		for (int i = effectQty.length; --i >= 0; ) {
			effectQty[i] = -1;
		}
		effectTypes = new byte[25];
		fillBytes(effectTypes, -1);
		
		effectX = new short[25];
		effectElapsed = new short[25];
		effectImages = new Image2[25];
        loadImages(569, 19);
	}
	
	/**
	 * Uses the first free slot; since live slots are packed at the front, scanning slots below i
	 * covers every live effect. Effect 16 gets a floating image with a random horizontal offset;
	 * when all 25 slots are full the effect is dropped.
	 */
	public static void addEffect(int charIndex, int effect, int cameraPos) {
		short[] effs = effectQty;
		byte[] effsTypes = effectTypes;
		for (int i = 0; i < 25; i++) {
			if (effs[i] == -1) {
				if (effect != 16) {
					// The same effect is not shown twice on one character
					for (int k = 0; k < i; k++) {
						if (effs[k] == charIndex && effsTypes[k] == effect) {
							return;
						}
					}
                    effectSprites[i] = Appearance.create(effectSpriteIds[effect]);
	            } else {
	            	effectX[i] = (short) (nextRandom() % 12 - 6);
					effectElapsed[i] = 0;
					
					effectImages[i] = GameUtil.createImage(65, cameraPos);
                }
				effs[i] = (short) charIndex;
				effsTypes[i] = (byte) effect;
				return;
			}
		}
	}
	
	/**
	 * An owner of -1000 matches every owner. Each match shifts the later slots down one and clears
	 * the last, and i is stepped back so the slot that moved in is checked too.
	 */
	public static void removeEffect(int charIndex, int type) {
		int i2;
		for (int i = 0; i < effectQty.length; i++) {
			if (effectTypes[i] == type && (effectQty[i] == charIndex || charIndex == -1000)) {
				effectQty[i] = -1;
				effectSprites[i] = null;
				effectTypes[i] = -1;
				effectX[i] = -1;
				effectElapsed[i] = -1;
				effectImages[i] = null;
				for (i2 = i; i2 < effectQty.length - 1; i2++) {
					effectQty[i2] = effectQty[i2 + 1];
					effectSprites[i2] = effectSprites[i2 + 1];
					effectTypes[i2] = effectTypes[i2 + 1];
					effectX[i2] = effectX[i2 + 1];
					effectElapsed[i2] = effectElapsed[i2 + 1];
					effectImages[i2] = effectImages[i2 + 1];
				}
				effectQty[effectQty.length - 1] = -1;
				effectSprites[effectSprites.length - 1] = null;
				effectImages[effectImages.length - 1] = null;
				effectTypes[effectTypes.length - 1] = -1;
				effectX[effectX.length - 1] = -1;
				effectElapsed[effectElapsed.length - 1] = -1;
				i--;
			}
		}
	}
	
	/**
	 * Type 2 on a character below 11 whose building is raised is drawn 5 pixels higher; type 16
	 * drifts upward as its elapsed time goes from 0 to 1100.
	 */
	public static void drawEffects(int charIndex, int offsetX, int offsetY) {
		for (int i = 0; i < effectQty.length; i++) {
			if (effectQty[i] == charIndex) {
				switch (effectTypes[i]) {
				case 2:
					if (effectSprites[i] != null) {
						if (charIndex < 11) {
							if (buildings[charIndex] != null && buildings[charIndex].isRaised()) {
								effectSprites[i].draw(offsetX, offsetY - 5);
								break;
							}
						}
						effectSprites[i].draw(offsetX, offsetY);
					}
					break;
				case 16:
					int y = 10 - lerpInt(0, 20, effectElapsed[i], 1100);
					GameUtil.drawImage(offsetX + effectX[i], offsetY + y, effectImages[i], 0, 33);
					break;
				default:
					if (effectSprites[i] != null) {
						effectSprites[i].draw(offsetX, offsetY);
					}
					break;
				}
			}
		}
	}
	
	// === TILE CACHING ===
	public static void rebuildTileCache(int slotIndex) {
        if (int_tileOffsets[slotIndex] == -1) {
            return;
        }
		
        byte frontIndex = getAttribute(int_tileOffsets[slotIndex], 4);
        byte backIndex = getAttribute(int_tileOffsets[slotIndex], 0);
        byte colorIndex = int_tileOffsets[slotIndex];
		
        tileCache[slotIndex][0] = 1;
        int[] idxList = tileLayouts[frontIndex][backIndex];
		for (int i = 0; i < 9; i++) {
			if (idxList[i] != -1) {
                tileCache[slotIndex][i + 1] = tileMapA[slotIndex][i][idxList[i]];
            } else {
                tileCache[slotIndex][i + 1] = -1;
            }
		}
        if (idxList[9] != -1) {
            tileCache[slotIndex][10] = tileMapB[idxList[9]];
        } else {
            tileCache[slotIndex][10] = -1;
        }
        
        int idx = getAttribute(colorIndex, 5) - 1;
        if (idx != -1) {
            tileCache[slotIndex][11] = tileMapC[slotIndex][backIndex][idx];
        } else {
            tileCache[slotIndex][11] = -1;
        }
	}
	
	public static short[] getTileCache(int slotIndex) {
        return tileCache[slotIndex];
	}
	
	/**
	 * Releases every frame of each present layer except layer 9, with a garbage collection every
	 * 12 releases.
	 */
	private static void unmarkTiles(int slot) {
		int loadCount = 0;
		for (int i = 0; i < 11; i++) {
            if (i != 9 && tileCache[slot][i + 1] != -1) {
				for (int k = 0; k < layerFrameCounts[i]; k++) {
					releaseImage(tileCache[slot][i + 1] + k);
					if (loadCount++ > 10) {
						loadCount = 0;
						collectGarbage();
					}
				}
			}
		}
	}
	
	/* Compact drawing order */
	private static void compactFreeSlots() {
		short[] ss = drawOrder;
		int ssl = ss.length;
		for (int j, k = 0; k < ssl; k++) {
			if (ss[k] < 0) {
				for (j = k + 1; j < ssl; j++) {
					if (ss[j] >= 0) {
						ss[k] = ss[j];
						ss[j] = -1;
						
						break;
					}
				}
			}
		}
	}

	/**
	 * Clears every occurrence of the id, then packs the remaining entries.
	 */
	public static void removeFreeSlot(int commandName) {
	    short[] ss = drawOrder;
		int ssl = ss.length;
		for (int j = 0; j < ssl; j++) {
	        if (ss[j] == commandName) {
	            ss[j] = -1;
	        }
	    }
		compactFreeSlots();
	}
	/**
	 * bitIndex gives the offset of an index's record, and its mask is stored one place after that
	 * offset.
	 */
	public static boolean hasBitMask(int idx, int mask) {
		int offset = bitIndex[idx] + 1;
		if ((mask & bitMasks[offset]) != 0) {
			return true;
		}
		return false;
	}
	/**
	 * unitStats holds each unit's offset into unitData; the record stores defense at +0, the state
	 * count at +1, attack at +5, range at +10 and one packed offset per state from +11.
	 */
	private static short getUnitAttack(int idx) {
		return unitData[unitStats[idx] + 5];
	}
	private static short getUnitDefense(int idx) {
		return unitData[unitStats[idx]];
	}
	public static final short getUnitRange(int idx, int dir) {
		return unitData[unitStats[idx] + 10];
	}
	public static void setUnitFlag(int unitIndex, boolean active) {
		if (active) {
			unitFlags[unitIndex] |= 1;
		} else {
			// -2 has every bit set except bit 0, so only the active flag is cleared.
			unitFlags[unitIndex] &= -2;
		}
	}
	/**
	 * Writes the next x, y and facing into buffer[0..2] and returns true; a state at or past the
	 * unit's state count returns false and leaves buffer as it was.
	 */
	public static boolean computeUnitMove(int unitID, int state, byte[] buffer, int facingDir) {
		int dy = 0;
		int dx = 0;

		byte newState;
		if (unitID < unitCount) {
			int ptr = unitStats[unitID];

			if (state >= unitData[ptr + 1]) {
				return false;
			}
			short flags = unitData[ptr + 11 + state];
			int range = unitBounds[unitID] & 0xFFFF;
			// The low byte of unitBounds is the width and the high byte the height; both are
			// halved.
			int rangeX = (range & 0xFF) >> 1;
			int rangeY = (range & 0xFF00) >> 9;
			// Bit 3 swaps the two offset bytes
			if ((unitAttrs[unitID] & 8) != 0) {
				dx = (byte) (flags >> 8 & 0xFF);
				dy = (byte) flags;
			} else {
				dx = (byte) flags;
				dy = (byte) (flags >> 8 & 0xFF);
			}
			// Wider units prefer vertical facings, e.g. rangeX 8 and rangeY 4 with dy -6 gives
			// facing 1 because -6 is below -4; taller units test dx first.
			if (rangeX > rangeY) {
				if (dy > 0) {
					newState = 3;
				} else if (dy < -rangeY) {
					newState = 1;
				} else {
					if (dx > 0) {
						newState = 2;
					} else {
						newState = 0;
					}
				}
			} else {
				if (dx > 0) {
					newState = 2;
				} else if (dx < -rangeX) {
					newState = 0;
				} else {
					if (dy > 0) {
						newState = 3;
					} else {
						newState = 1;
					}
				}
			}
		} else {
			// Indices at or past unitCount move 1 or 2 steps by the parity of facingDir in the
			// state's direction and then face the opposite way.
			int speed = ((facingDir & 1) == 0) ? 1 : 2;

			switch (state) {
			case 0:
				dx = speed;
				break;
			case 1:
				dy = speed;
				break;
			case 2:
				dx = -speed;
				break;
			case 3:
				dy = -speed;
				break;
			default:
				break;
			}

			// Opposite direction
			newState = (byte) ((state + 2) & 3);
		}

		// Positions are 16.16 values, so shifting by 16 gives whole tiles, and the result is cut
		// to a byte.
		buffer[0] = (byte) ((unitX[unitID] >> 16) + dx);
		buffer[1] = (byte) ((unitY[unitID] >> 16) + dy);
		buffer[2] = newState;
		return true;
	}

}
