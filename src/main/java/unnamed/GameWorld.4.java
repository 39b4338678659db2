/*
 * Static game state and helpers for a canvas game: quest progression tables, an item-unlock bit
 * set, frame timing, isometric camera projection and bar and line drawing. refreshOptions fills
 * listIds with the groups the player may start. triggerSequence activates a listed group whose
 * type matches, which sets activeGroup and activeSlot. notifyEvent and selectChoice then read the
 * entries of that group's current step and start actions through defaultUnit. When the last step
 * is passed, selectChoice sets the group's bit in completedMask, clears the active group, rebuilds
 * the list and re-evaluates the unit rules. All of this state is in static fields, so every caller
 * shares one copy.
 */
package unnamed;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Every field and method is static, so all instances and callers read and write the same game
 * state.
 */
public final class GameWorld extends GameCanvas implements Runnable {

	public static int frameCounter;

	private static int hitCount;
	private static int keysPressedPrev;
	private static int keysHeldNow;
	private static int hintIndex;
	private static short[][] itemTypeTable = { { 53, -20, -22 }, { 48 }, { -21 }, { 52, -2 }, { 54, -5 }, { 50, -1 },
			{ 56, -6 }, { 49 }, { 51 }, { 55 }, { 57 } };
	private static final int[] keyOrder = { 0, 2, 5, 7, 3, 1, 6, 4 };
	private static Graphics graphicsContext;
	public static Graphics graphics;

	private static boolean dirtyFlag;

	private static int cameraX;
	private static int cameraY;
	private static int currentScreen;
	private static byte currentSlot = -1;
	private static int goalDy;
	public static byte[] dataBuffer;
	private static byte mapHeight;
	public static byte currentStage3;
	/**
	 * Indexed by item number in unlockItem and passed, with the matching keyCodeMap entry, as the
	 * second and third arguments of enqueueEvent; both arrays have 26 entries.
	 */
	private static short[] keyTable = { 66, 67, 68, 69, 70, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 0, 0, 0, 74, 75,
			76, 77, 78, 0, 0, 0 };
	private static short[] keyCodeMap = { 79, 80, 81, 82, 83, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 119, 120, 121, 87,
			88, 89, 90, 91, -1, -1, -1 };
	private static boolean soundEnabled = true;
	private static boolean firstRun = true;
	public static byte menuMode;
	private static boolean exiting = false;
	/**
	 * Used as a bit set of unlocked items: bit n set means item n is unlocked, so item indexes
	 * must stay below 32.
	 */
	private static int mapWidth;
	/**
	 * Tested bit by bit in isButtonDown, compared as a whole in currentScreenType and replaced
	 * from unitModes by applyUnitRules.
	 */
	private static short currentKeyMask = 34;
	private static boolean[] flagsArray = new boolean[1];
	/**
	 * Parallel arrays, one entry per unit rule: unitTypes is the menu flag tested and passed to
	 * setPending, unitGroups lists the quests that must be done, unitTargets is a menu mode or -1,
	 * unitCounts and unitDelays go to setPending, and unitModes becomes currentKeyMask.
	 */
	private static byte[] unitTypes = { 1, 2, 3, 4 };
	private static int[][] unitGroups = { { 5 }, { 7 }, { 8 }, { 9 } };
	private static int[] unitTargets = { -1, 2, -1, -1 };
	private static int[] unitCounts = { 9, 0, 0, 0 };
	private static int[] unitDelays = { -1000, -1, 0, 0 };
	private static short[] unitModes = { 123, 127, -1, -1 };
	/**
	 * Per-group arrays indexed by group number: mapTypes is the sequence id matched by
	 * triggerSequence, mapTargets is the action started on activation, mapCounts is the number of
	 * steps, and mapFlagsA and mapFlagsB hold prerequisite and gating bits.
	 */
	private static short[] mapTypes;
	private static short[] mapTargets;
	private static byte[] mapCounts;
	private static short[] mapParams;
	private static int[] mapFlagsA;
	private static int[] mapFlagsB;
	/**
	 * The slot arrays are indexed [group][step][entry] and describe the entries of each step of a
	 * group.
	 */
	private static boolean[][][] slotEnabled;
	private static byte[][][] slotType;
	private static short[][][][] slotParams;
	private static short[][][] slotEvents;
	private static short[][][] slotTargets;
	private static boolean[][][] slotDone;
	private static byte[][][] slotLinks;
	/**
	 * One bit per group, set when the group's last step is passed; read by isQuestDone.
	 */
	private static int completedMask;
	/**
	 * Indexed [group][step]; holds the chosen entry, or -2 when the step after a done entry is
	 * reached.
	 */
	private static byte[][] choiceFlags;
	/**
	 * Ids of the groups that can be started; the first -1 ends the list.
	 */
	private static byte[] listIds;
	/**
	 * Key/value pairs at even/odd indexes, built by buildChoiceList and searched by findPairValue.
	 */
	private static int[] pendingPairs;
	/**
	 * -1 means no group is active; activeSlot then holds the current step of the active group.
	 */
	private static int activeGroup = -1;
	private static int lastQuest = -1;
	private static int activeSlot;
	private static boolean dirtyA;
	private static boolean dirtyB;
	/**
	 * Parallel arrays used by refreshOptions: a group whose mapFlagsB has bitMaskValues[g] set is
	 * offered only when getItemLevel(0, 4) equals bitMaskIndexes[g], and bitMaskKinds names the
	 * quest that the 0x1000000 gate also requires to be done.
	 */
	private static int[] bitMaskIndexes = { 0, 2 };
	private static int[] bitMaskValues = { 1073741824, 536870912 };
	private static int[] bitMaskKinds = { 0, 1 };
	/**
	 * Milliseconds of the last frame, kept in the range 12 to 200 by updateTimer.
	 */
	private static int frameDelay = 40;
	public static int cameraX2;
	private static long lastTick;
	private static int[] offsetForced;
	private static int[] offsetBuf;
	private static int[] bufferC = null;
	private static int cursorIndex2;
	public static short bestScore;
	public static short cameraPanY;
	private static final int[] buttonSizes = { 8, 12 };
	private static final int[] colorTable = { 16386839, 127128, 54015, 10121262 };
	public static byte[] keyBuffer = new byte[16];
	public static byte gameMode;
	private static short[][] slotTable;
	private static int[] animFrames2;
	public static boolean[] visibleFlags;
	public static short[] cellPositions;
	public static int cameraX4;
	public static short[] bitMasks;
	public static short[] bitIndex;
	public static byte cursorDir;
	public static Sim[] buildings;
	public static byte[] activeSlots;
	public static byte cursorX;
	public static byte dirDown;
	public static byte dirFlagH;
	public static byte activeIndex;
	public static byte boundMinX;
	public static byte bannerStyle;
	public static byte animationPhase;
	private static ScriptPlayer defaultUnit;
	public static short[] itemCodes;
	public static short[][] frameTable;
	private static boolean audioReady;
	private static short[] orderTable;
	private static short[] frameA;
	private static short[] frameB;

	/**
	 * saveState runs last, so the stored state reflects the freshly reset quest tables and flags.
	 */
	private static void resetState() {
		soundEnabled = true;
		firstRun = true;
		currentSlot = -1;
		initQuestTables();
		for (int i = 0; i <= 0; i++) {
			flagsArray[i] = false;
		}
		saveState();
	}

	private static boolean isFlagSet(int index) {
		return flagsArray[index];
	}

	private static boolean allFlagsClear() {
		for (int i = 0; i <= 0; i++) {
			if (flagsArray[i]) {
				return false;
			}
		}
		return true;
	}

	/**
	 * dirtyFlag is cleared only when the mode really changes; setting the same mode again leaves
	 * it alone.
	 */
	private static void setMenuMode(int mode) {
		if (mode != menuMode) {
			dirtyFlag = false;
		}
		menuMode = (byte) mode;
	}

	/**
	 * For example, the initial mask 34 has bits 1 and 5 set, so only isButtonDown(1) and
	 * isButtonDown(5) return true.
	 */
	public static final boolean isButtonDown(int bit) {
		if ((currentKeyMask & 1 << bit) != 0) {
			return true;
		}
		return false;
	}

	/**
	 * Idempotent: once the item's bit is set, later calls return before enqueueing the event
	 * again.
	 */
	public static void unlockItem(int itemIndex, int extra, int level) {
		if ((mapWidth & 1 << itemIndex) != 0) {
			return;
		}
		enqueueEvent(0, keyTable[itemIndex], keyCodeMap[itemIndex], level);
		mapWidth |= 1 << itemIndex;
		// Unlocking item 0 or 1 sets both bits 0 and 1, so a later unlock of the other one
		// enqueues nothing.
		if (itemIndex == 0 || itemIndex == 1) {
			mapWidth = (mapWidth |= 1) | 2;
		}
	}

	public static boolean isItemUnlocked(int itemIndex) {
		if ((mapWidth & 1 << itemIndex) != 0) {
			return true;
		}
		return false;
	}

	private static void clearUnlock(int index) {
		mapWidth &= ~(1 << index);
	}

	/**
	 * 34 is the initial mask and 123 is unitModes[0]; every other mask, including 127, maps to 2.
	 */
	private static int currentScreenType() {
		switch (currentKeyMask) {
		case 34:
			return 0;
		case 123:
			return 1;
		default:
			return 2;
		}
	}

	/**
	 * Does nothing without an active group or when arg2 is 12. Every enabled entry of the current
	 * step whose type equals eventType is tested. Type 0 matches on arg1 and arg2. Type 1 matches
	 * on arg2 and arg3, and kinds 1 and 4 also check arg4, where a stored 0 accepts any value.
	 * Type 2 fires once arg2 reaches the stored threshold. Several entries can fire for one event.
	 */
	public static void notifyEvent(int eventType, int arg1, int arg2, int arg3, int arg4) {
		if (activeGroup != -1 && arg2 != 12) {
			int count = slotEnabled[activeGroup][activeSlot].length;
			for (int index = 0; index < count; index++) {
				if (slotEnabled[activeGroup][activeSlot][index]
						&& slotType[activeGroup][activeSlot][index] == eventType) {
					short[] params = slotParams[activeGroup][activeSlot][index];
					short handler = slotEvents[activeGroup][activeSlot][index];
					boolean matched = false;
					switch (eventType) {
					case 0:
						matched = params[1] == arg1 && params[0] == arg2;
						break;
					case 1:
						if (params[0] == 4 || params[0] == 1) {
							matched = params[0] == arg2 && params[1] == arg3
									&& (params[2] == arg4 || params[2] == 0);
						} else {
							matched = params[0] == arg2 && params[1] == arg3;
						}
						break;
					case 2:
						matched = params[1] == arg1 && params[2] <= arg2;
						break;
					}
					if (handler != -1 && matched) {
						defaultUnit.tryStartAction((int) handler);
					}
				}
			}
		}
	}

	/**
	 * Only groups already offered in listIds can start, and the scan stops at the first -1.
	 */
	public static boolean triggerSequence(int sequenceId) {
		drawHudRow(4);
		boolean result = false;
		for (int i = 0; i < listIds.length; i++) {
			if (listIds[i] == -1) {
				return false;
			}
			if (mapTypes[listIds[i]] == sequenceId) {
				// A group always starts at step 0, and its step entries are marked through
				// fireSlotEvents before its start action runs.
				activeGroup = listIds[i];
				activeSlot = 0;
				fireSlotEvents();
				if (defaultUnit.tryStartAction((int) mapTargets[activeGroup])) {
					result = true;
				}
				setLayoutArgs(4, -1);
				// With a group now active, refreshOptions fills listIds with -1 and returns early,
				// so the scan meets -1 next and no second group starts.
				refreshOptions();
			}
		}
		return result;
	}

	/**
	 * With no active group, returns {12, mapParams[id], 0} for the first listed group of the given
	 * type, or null. Otherwise returns triples (id, param 2, param 3) for type-0 entries whose id
	 * passes hasBitMask, and puts the other matching entries into pendingPairs as key/value pairs.
	 */
	private static int[] buildChoiceList(int typeId) {
		pendingPairs = null;
		if (activeGroup == -1) {
			int count = 0;
			for (int idx = 0; idx < listIds.length && listIds[idx] != -1; idx++) {
				if (listIds[idx] == -1) {
					continue;
				}
				byte listId = listIds[idx];
				if (mapTypes[listId] == typeId) {
					return new int[] { 12, mapParams[listId], 0 };
				}
			}
			return null;
		}
		int length;
		int[] choices;
		// Three ints per entry and two per pair, pre-filled with -1, so unused tails read as -1.
		fillInts(choices = new int[(length = slotType[activeGroup][activeSlot].length) * 3], -1);
		fillInts(pendingPairs = new int[length << 1], -1);
		int choiceIdx = 0;
		int pairIdx = 0;
		for (int slot = 0; slot < length; slot++) {
			if (slotEnabled[activeGroup][activeSlot][slot]) {
				short[] params = slotParams[activeGroup][activeSlot][slot];
				if (slotType[activeGroup][activeSlot][slot] == 0) {
					short slotValue;
					if ((slotValue = params[1]) != typeId) {
						// a zero value matches any type below 11
						if (typeId >= 11 || slotValue != 0) {
							continue;
						}
					}
					if (hasBitMask(params[0], 1)) {
						choices[choiceIdx] = params[0];
						choices[choiceIdx + 1] = params[2];
						choices[choiceIdx + 2] = params[3];
						choiceIdx += 3;
					} else {
						pendingPairs[pairIdx] = params[0];
						pendingPairs[pairIdx + 1] = params[3];
						pairIdx += 2;
					}
				} else if (slotType[activeGroup][activeSlot][slot] == 1) {
					short kind = params[0];
					short param = params[2];
					boolean ok = true;
					switch (kind) {
					case 0:
						pendingPairs[pairIdx] = 25;
						break;
					case 1:
						if (param == typeId || param == 0) {
							pendingPairs[pairIdx] = 31;
						} else {
							ok = false;
						}
						break;
					case 2:
						pendingPairs[pairIdx] = 32;
						break;
					case 3:
						pendingPairs[pairIdx] = 26;
						break;
					case 4:
						if (param == typeId || param == 0) {
							pendingPairs[pairIdx] = 35;
						} else {
							ok = false;
						}
						break;
					}
					if (ok) {
						pendingPairs[pairIdx + 1] = 0;
						pairIdx += 2;
					}
				}
			}
		}
		return choices;
	}

	/**
	 * Returns the value of the first pair whose key matches, cut to a byte, or -1 when there is no
	 * such pair or no pair list.
	 */
	private static byte findPairValue(int key) {
		if (pendingPairs != null) {
			for (int i = 0; i < pendingPairs.length; i += 2) {
				if (pendingPairs[i] == key) {
					return (byte) pendingPairs[i + 1];
				}
			}
		}
		return -1;
	}

	/**
	 * Rebuilds the list of groups that can be started. It stays empty while a group is active, and
	 * groups already done are never offered.
	 */
	private static void refreshOptions() {
		for (int i = 0; i < listIds.length; i++) {
			listIds[i] = -1;
		}
		unitsDone(-1000, 3);
		if (activeGroup != -1) {
			return;
		}
		int listCount = 0;
		for (int slot = 0; slot < 10; slot++) {
			boolean match = false;
			boolean allowed = true;
			if (!isQuestDone(slot)) {
				for (int group = 0; group < bitMaskIndexes.length; group++) {
					// For example, a group with bit 1073741824 set in mapFlagsB is offered only
					// when getItemLevel(0, 4) returns bitMaskIndexes[0], which is 0.
					if ((mapFlagsB[slot] & bitMaskValues[group]) <= 0) {
						continue;
					}
					allowed = false;
					if (getItemLevel(0, 4) == bitMaskIndexes[group]) {
						match = true;
						break;
					}
				}
				// This gate applies only while no bitMaskValues bit has already decided the group.
				if (allowed && (mapFlagsB[slot] & 0x1000000) > 0) {
					for (int k = 0; k < bitMaskIndexes.length; k++) {
						allowed = false;
						if (getItemLevel(0, 4) == bitMaskIndexes[k] && isQuestDone(bitMaskKinds[k])) {
							match = true;
							break;
						}
					}
				}
				// Each set bit k of mapFlagsA, for k below 10, names a quest that must already be
				// done.
				if (allowed) {
					match = true;
					for (int k = 0; k < 10; k++) {
						if (k < 32) {
							if ((mapFlagsA[slot] & 1 << k) > 0 && !isQuestDone(k)) {
								match = false;
								break;
							}
						} else {
							k -= 32;
							if ((mapFlagsB[slot] & 1 << k) > 0 && !isQuestDone(k)) {
								match = false;
								break;
							}
						}
					}
				}
				// These two bits override every earlier result: 0x4000000 needs animFrames2[0]
				// above animFrames2[1], and 0x2000000 needs it at or below.
				if ((mapFlagsB[slot] & 0x4000000) != 0 && animFrames2[0] <= animFrames2[1]) {
					match = false;
				}
				if ((mapFlagsB[slot] & 0x2000000) != 0 && animFrames2[0] > animFrames2[1]) {
					match = false;
				}
				if (match) {
					listIds[listCount] = (byte) slot;
					listCount++;
					addEffect(mapTypes[slot], 3, -1);
					// Filling listIds ends the scan, so groups with higher indexes are not offered
					// that time.
					if (listCount >= listIds.length) {
						break;
					}
				}
			}
		}
	}

	/**
	 * Bit questIndex of completedMask; indexes must stay below 32.
	 */
	private static boolean isQuestDone(int questIndex) {
		if ((completedMask & 1 << questIndex) > 0) {
			return true;
		}
		return false;
	}

	/**
	 * Clears the previous marks with unitsDone and then calls addEffect for the target of each
	 * enabled entry: params[1] for type 0, params[1] for type 2 when params[0] is 0, and params[2]
	 * for type-1 entries of kind 4.
	 */
	private static void fireSlotEvents() {
		if (activeGroup == -1 || activeSlot == -1) {
			return;
		}
		unitsDone(-1000, 2);
		boolean[] enabledFlags = slotEnabled[activeGroup][activeSlot];
		short[][] params = slotParams[activeGroup][activeSlot];
		for (int slotIdx = 0; slotIdx < enabledFlags.length; slotIdx++) {
			if (enabledFlags[slotIdx]) {
				byte type;
				if ((type = slotType[activeGroup][activeSlot][slotIdx]) == 0) {
					short target;
					addEffect(target = params[slotIdx][1], 2, -1);
				} else if (type == 2) {
					short first = params[slotIdx][0];
					short second = params[slotIdx][1];
					if (first == 0) {
						addEffect(second, 2, -1);
					}
				} else if (type == 1 && params[slotIdx][0] == 4) {
					short target;
					addEffect(target = params[slotIdx][2], 2, -1);
				}
			}
		}
	}

	/**
	 * Needs an active group and a valid entry index. The step advances before the target action
	 * starts. The group completes when the chosen entry was marked done or when the new step
	 * reaches mapCounts.
	 */
	public static boolean selectChoice(int choice) {
		drawHudRow(4);
		boolean result = false;
		boolean wasDone = slotDone[activeGroup][activeSlot][choice];
		choiceFlags[activeGroup][activeSlot] = (byte) choice;
		short target = slotTargets[activeGroup][activeSlot][choice];
		activeSlot++;
		if (defaultUnit.tryStartAction((int) target)) {
			result = true;
		}
		if (wasDone) {
			choiceFlags[activeGroup][activeSlot] = -2;
		}
		if (activeSlot < mapCounts[activeGroup] && !wasDone) {
			fireSlotEvents();
			int argNone = -1;
			int layoutCode = 4;
			setLayoutArgs(4, argNone);
		} else {
			unitsDone(-1000, 2);
			drawHudRow(6);
			// The bit is set before refreshOptions and applyUnitRules run, so both already see
			// this group as done.
			completedMask |= 1 << activeGroup;
			lastQuest = activeGroup;
			activeGroup = -1;
			activeSlot = -1;
			dirtyA = true;
			refreshOptions();
			applyUnitRules(true);
			int argNone = -1;
			int layoutCode = 4;
			setLayoutArgs(4, argNone);
		}
		return result;
	}

	/**
	 * A rule fires when its menu flag is not set and every quest in its group list is done. For
	 * example, once quest 5 is done, rule 0 sets currentKeyMask to 123, which makes
	 * currentScreenType return 1, and calls setPending(1, 9, -1000, 0).
	 */
	private static void applyUnitRules(boolean fromQuest) {
		for (int idx = 0; idx < unitTypes.length; idx++) {
			if (!hasMenuFlag(unitTypes[idx])) {
				boolean ok = true;
				for (int j = 0; j < unitGroups[idx].length; j++) {
					if (!isQuestDone(unitGroups[idx][j])) {
						ok = false;
					}
				}
				if (ok) {
					currentKeyMask = unitModes[idx];
					if (unitTargets[idx] != -1) {
						setMenuMode(unitTargets[idx]);
					}
					setPending(unitTypes[idx], unitCounts[idx], unitDelays[idx], 0);
				}
			}
		}
		if (fromQuest && firstRun) {
			exiting = true;
		}
	}

	/**
	 * Writes into the current step of the active group, so a group must be active.
	 */
	public static void setSlotEnabled(int slot, boolean enabled) {
		slotEnabled[activeGroup][activeSlot][slot] = enabled;
		dirtyB = true;
	}

	private static byte[] getSlotLinks() {
		if (activeGroup >= 0 && activeSlot >= 0) {
			return slotLinks[activeGroup][activeSlot];
		}
		return null;
	}

	/**
	 * A single id returns its image directly; with more ids, the first is the head and the rest
	 * are the arguments passed to GameUtil.combine. The array must have at least one id.
	 */
	private static Image2 buildFunction(short[] ids) {
		int argCount;
		if ((argCount = ids.length - 1) > 0) {
			Image2 head = GameUtil.getImage(ids[0]);
			Image2[] args = new Image2[argCount];
			for (int j = 0; j < argCount; j++) {
				args[j] = GameUtil.getImage(ids[j + 1]);
			}
			Image2 result = GameUtil.combine(head, args);
			// Clears the local argument slots once combine has returned.
			for (int j = 0; j < argCount; j++) {
				args[j] = null;
			}
			return result;
		}
		return GameUtil.getImage(ids[0]);
	}

	/**
	 * lastTick is set 24 ms in the past, so the first updateTimer sees at least that much elapsed
	 * time.
	 */
	private static void initTimer() {
		frameDelay = 40;
		cameraX2 = fixedMul(frameDelay << 16, 65);
		lastTick = System.currentTimeMillis() - 24L;
	}

	/**
	 * The clamp keeps a stalled or very fast frame from giving a step below 12 or above 200 ms;
	 * for example, 300 ms elapsed is treated as 200.
	 */
	private static void updateTimer() {
		long now;
		int delta;
		if ((delta = (int) ((now = System.currentTimeMillis()) - lastTick)) < 12) {
			delta = 12;
		} else if (delta > 200) {
			delta = 200;
		}
		lastTick = now;
		frameDelay = delta;
		cameraX2 = fixedMul(frameDelay << 16, 65);
	}

	public static void releaseResources2() {
	}

	public static int getDirtyCount() {
		return 0;
	}

	/**
	 * Counts down from the last index, so an empty array is left unchanged.
	 */
	private static void fillInts(int[] values, int value) {
		int length = values.length;
		while (--length >= 0) {
			values[length] = -1;
		}
	}

	private static void fillBytes(byte[] values, int value) {
		int length = values.length;
		while (--length >= 0) {
			values[length] = (byte) value;
		}
	}

	/**
	 * Searches only the first count elements, from the end, so the last matching index among them
	 * is returned.
	 */
	private static int indexOfShort(int target, short[] values, int count) {
		int index = count;
		while (--index >= 0) {
			if (values[index] == target) {
				return index;
			}
		}
		return -1;
	}

	/**
	 * Does nothing when the buffers already exist. It allocates three 30-entry buffers, sets the
	 * frameA and frameB entries of the 30 ids read from orderTable at offset 1742, and then loads
	 * images 1742 to 1771, calling renderFrame between loads when audioReady is set.
	 */
	private static void startBuffers() {
		if (bufferC != null) {
			return;
		}
		collectGarbage();
		bufferC = new int[30];
		offsetForced = new int[30];
		offsetBuf = new int[30];
		for (int i = 0; i < 30; i++) {
			short id = orderTable[i + 1742];
			frameA[id] = 45;
			frameB[id] = 41;
		}
		for (int i = 0; i < 30; i++) {
			if (audioReady) {
				renderFrame();
			}
			loadImage(i + 1742);
			collectGarbage();
		}
		resetBuffers();
	}

	/**
	 * Every offsetBuf entry becomes -131072000, which is -2000 << 16, and every bufferC entry
	 * becomes 0.
	 */
	private static void resetBuffers() {
		cursorIndex2 = 0;
		if (bufferC != null) {
			int[] bufB = offsetBuf;
			int[] bufC = bufferC;
			int length = bufferC.length;
			for (int i = 0; i < length; i++) {
				bufB[i] = -131072000;
				bufC[i] = 0;
			}
		}
	}

	/**
	 * Reverses startBuffers by releasing the same 30 images, then drops the buffers so that
	 * startBuffers can allocate them again.
	 */
	private static void stopBuffers() {
		if (bufferC == null) {
			return;
		}
		collectGarbage();
		for (int i = 0; i < 30; i++) {
			releaseImage(i + 1742);
			collectGarbage();
		}
		bufferC = null;
		offsetForced = null;
		offsetBuf = null;
		collectGarbage();
	}

	// Projects map coordinates to isometric screen offsets relative to the camera.
	private static void updateCameraCentered(int mapX, int mapY) {
		// mapX - mapY gives the screen x and mapX + mapY gives the screen y. Shifting right by 16
		// turns the fixed-point result into whole units before the margins 4 and 2 are added.
		int isoX = fixedMul(fixedMul(mapX - mapY, 58617), 586171);
		int isoY = fixedMul(fixedMul(mapX + mapY, 29308), 586171);
		bestScore = (short) (4 + (isoX - cameraX >> 16));
		cameraPanY = (short) (2 + (isoY - cameraY >> 16));
	}

	/**
	 * Same projection as updateCameraCentered, but without subtracting the camera position.
	 */
	public static void updateCamera(int mapX, int mapY) {
		int isoX = fixedMul(fixedMul(mapX - mapY, 58617), 586171);
		int isoY = fixedMul(fixedMul(mapX + mapY, 29308), 586171);
		bestScore = (short) (4 + (isoX >> 16));
		cameraPanY = (short) (2 + (isoY >> 16));
	}

	/**
	 * Releases every listed image in reverse order and then loads them in forward order, so each
	 * one is reloaded.
	 */
	private static void reorderShorts(short[] ids) {
		short[] backward = ids;
		int length = ids.length;
		while (--length >= 0) {
			releaseImage(backward[length]);
		}
		short[] forward = ids;
		for (int i = 0; i < forward.length; i++) {
			loadImage(forward[i]);
		}
	}

	/**
	 * Step is clamped to the range 0 to total. For example, from 10 to 20 with step 3 of 4 gives
	 * 10 + 10 * 3 / 4 = 17, and the integer division truncates.
	 */
	private static int lerpInt(int from, int to, int step, int total) {
		if (step >= total) {
			return to;
		}
		if (step <= 0) {
			return from;
		}
		return from + (to - from) * step / total;
	}

	/**
	 * Values are 16.16 fixed-point. A gap smaller than one unit (65536) snaps to the target.
	 * Otherwise the step is delta * rate / 256, with a minimum of ±1 and never past the target.
	 * For example, 0 toward 655360 at rate 64 moves 163840.
	 */
	private static int approachInt(int current, int target, int rate, int extra) {
		if (current != target) {
			int delta;
			if (Math.abs(delta = target - current) < 65536) {
				return target;
			}
			int step;
			if ((step = delta * rate >> 8) == 0) {
				step = delta > 0 ? 1 : (delta < 0 ? -1 : 0);
			} else if (delta > 0 && current + step > target || delta < 0 && current + step < target) {
				step = delta;
			}
			current += step;
		}
		return current;
	}

	/**
	 * Draws a horizontal bar by default, and flag 0x20 swaps thickness and length to make it
	 * vertical. value is a 16.16 percentage of 100. Flag 0x10 fills from the right, and vertical
	 * bars fill from the bottom. Flags 1, 2, 4 and 8 add black left, right, top and bottom edges,
	 * and the icon is drawn only on horizontal bars.
	 */
	private static void drawBar(int x, int y, int width, int sizeIndex, int value, int flags, int colorIndex,
			int iconId) {
		int size = buttonSizes[sizeIndex];
		if ((flags & 0x20) > 0) {
			size = width;
			width = buttonSizes[sizeIndex];
		}
		int baseColor = colorTable[3];
		graphics.setColor(baseColor);
		fillRect(x, y, width, size);
		int fillColor = colorTable[colorIndex];
		graphics.setColor(fillColor);
		int pct = 100;
		int ratio = fixedDiv(value, pct << 16);
		if ((flags & 0x20) > 0) {
			int unusedSize = size;
			int span;
			int filled = (span = fixedMul(size << 16, ratio)) >> 16;
			if ((flags & 0x10) > 0) {
				fillRect(x, y, size, size);
			} else {
				fillRect(x, y + size - filled, width, filled);
			}
		} else {
			int unusedWidth = width;
			int span;
			int filled = (span = fixedMul(width << 16, ratio)) >> 16;
			if ((flags & 0x10) > 0) {
				fillRect(x + width - filled, y, filled, size);
			} else {
				fillRect(x, y, filled, size);
			}
		}
		graphics.setColor(0);
		if ((flags & 1) > 0) {
			drawSegment(x, y, x, y + size);
		}
		if ((flags & 2) > 0) {
			drawSegment(x + width, y, x + width, y + size);
		}
		if ((flags & 4) > 0) {
			drawSegment(x, y, x + width, y);
		}
		if ((flags & 8) > 0) {
			drawSegment(x, y + size, x + width + 1, y + size);
		}
		if (iconId != -1 && (flags & 0x20) == 0) {
			drawAnimatedIcon(x + 3, y, width - 3, size, iconId, 0);
		}
	}

	/**
	 * The previous color is restored afterwards, so the caller's drawing color is unchanged.
	 */
	private static void drawHighlightLine(int y) {
		int color = graphics.getColor();
		graphics.setColor(14269252);
		drawSegment(14, y, 163, y);
		graphics.setColor(color);
	}

	/**
	 * With useAlt, returns 1 for a positive alternate entry and 3 otherwise. Without it, returns 2
	 * for zero, 1 for positive and 0 for negative.
	 */
	private static int getSlotState(int index, boolean useAlt) {
		if (useAlt) {
			if (slotTable[1][index] > 0) {
				return 1;
			}
		} else {
			if (slotTable[0][index] == 0 || slotTable[0][index] == 0) {
				return 2;
			}
			if (slotTable[0][index] > 0) {
				return 1;
			}
			if (slotTable[0][index] < 0) {
				return 0;
			}
		}
		return 3;
	}

	private static int clampInt(int value, int min, int max) {
		return Math.max(min, Math.min(max, value));
	}

	/**
	 * Products are formed in long before the shift, so two 16.16 vectors give a 16.16 result
	 * without intermediate int overflow.
	 */
	private static int dotProduct(int[] first, int[] second) {
		return (int) ((long) first[0] * second[0] + (long) first[1] * second[1] >> 16);
	}

	/**
	 * Computes value * 100 / scale using fixedMul and fixedDiv.
	 */
	private static int scaleToPercent(int value, int scale) {
		int percent = 100;
		return fixedDiv(fixedMul(value, percent << 16), scale);
	}

	public static final int randomRange(int min, int max) {
		return nextRandomBits() % (max - min - 1) + min;
	}

	/**
	 * All four edges are inclusive.
	 */
	public static final boolean isInsideRect(int x, int y, int left, int top, int right, int bottom) {
		if (left <= x && x <= right && top <= y && y <= bottom) {
			return true;
		}
		return false;
	}

	/**
	 * 0 is +x, 1 is +y, 2 is -x and 3 is -y. The longer axis decides, and equal lengths go to the
	 * y axis. For example, (0,0) to (3,-5) gives 3, and identical points give 2.
	 */
	public static byte directionOf(int x1, int y1, int x2, int y2) {
		int dx = x2 - x1;
		int dy;
		if ((dy = y2 - y1) == 0) {
			if (dx > 0) {
				return 0;
			}
			return 2;
		}
		if (dx == 0) {
			if (dy > 0) {
				return 1;
			}
			return 3;
		}
		if ((dx < 0 ? -dx : dx) > (dy < 0 ? -dy : dy)) {
			if (dx > 0) {
				return 0;
			}
			return 2;
		}
		if (dy > 0) {
			return 1;
		}
		return 3;
	}

	/**
	 * Masking with 3 wraps around; for example, 3 + 2 = 5 and 5 & 3 = 1.
	 */
	public static final byte opposeDirection(int dir) {
		return (byte) (dir + 2 & 3);
	}

	/**
	 * Wraps modulo 4, so negative deltas also work; for example, 0 + -1 becomes 3.
	 */
	public static final byte addDirection(int dir, int delta) {
		return (byte) (dir + delta & 3);
	}
}
