/*
 * Loads a scene script from a text resource and drives its events each frame. loadScene reads the
 * file and cuts out the scene block, then the npc blocks, then the event blocks, in that order. It
 * turns each typed event block into a ScriptRunner filed as a common, battle or init event.
 * updateCommonEvents and updateBattleEvents run once per frame and share the ScriptRunner.waitTime
 * delay. loadScene must succeed before updateCommonEvents, which reads commonEvents without a null
 * check. clearTables zeroes the shared counters, grid and flags in place.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Vector;

public final class EventState {

	static final int tableSize = 300;

	static short[] counters = new short[tableSize];

	static short[][] grid = new short[10][3];

	static short[] flags = new short[30];

	static int sceneId;

	static String[] sceneLines;

	static String[][] npcLines;

	static ScriptRunner[] commonEvents;

	static ScriptRunner[] battleEvents;

	static boolean ready = true;

	/**
	 * Null makes updateBattleEvents skip every battle event; otherwise holds the battleEvents
	 * indices allowed to advance.
	 */
	public static int[] enabledIds;

	static ScriptRunner initEvent;

	public static void clearTables() {
		int len = counters.length;
		for (int i = 0; i < len; i++) {
			counters[i] = 0;
		}

		len = grid.length;
		for (int i = 0; i < len; i++) {
			int len2 = grid[i].length;
			for (int j = 0; j < len2; j++) {
				grid[i][j] = 0;
			}
		}

		len = flags.length;
		for (int i = 0; i < len; i++) {
			flags[i] = 0;
		}
	}

	private static void parseNpcs(Vector lines) {

		String[] pieces;
		String line;
		// An empty list returns before assigning, so npcLines keeps the previous scene's blocks.
		if (lines.size() == 0) {
			System.out.println("nothing npc!!!");
			return;
		}
		npcLines = new String[lines.size()][];

		int len = lines.size();
		for (int i = 0; i < len; i++) {
			line = (String) lines.elementAt(i);
			pieces = ScriptRunner.splitTrimmed(line, "\n");
			npcLines[i] = pieces;
		}
	}

	public static void updateCommonEvents()
	{
		int i;

		// Each call while waitTime is positive consumes one tick and runs no events, so a wait of
		// 3 skips three calls.
		if (ScriptRunner.waitTime > 0) {
			ScriptRunner.waitTime--;
			return;
		}

		// A triggered common event runs alone; otherwise every common event ticks.
		int commonEventSlotIndex = -1;
		int len = commonEvents.length;
		// The first triggered event in array order wins: with indices 2 and 4 triggered, only
		// index 2 ticks.
		for (i = 0; i < len; i++) {
			if (!commonEvents[i].triggered) {
				continue;
			}
			commonEventSlotIndex = i;
			break;
		}
		if (commonEventSlotIndex == -1) {
			int len2 = commonEvents.length;
			for (i = 0; i < len2; i++)
				commonEvents[i].tick();
		} else {
			commonEvents[commonEventSlotIndex].tick();
		}
	}
	public static void updateBattleEvents() {
		int len;
		int i;
		if (ScriptRunner.waitTime > 0) {
			ScriptRunner.waitTime--;
			return;
		}
		if ((battleEvents == null) || (enabledIds == null)) {
			return;
		}
		len = battleEvents.length;
		for (i = 0; i < len; i++) {
			// Indices are matched against enabledIds, so ids {0, 2} advance only battleEvents[0]
			// and battleEvents[2].
			if (isEnabled(i)) {
				battleEvents[i].advance();
			}
		}
	}

	public static boolean isInitFinished() {
		return initEvent == null ? true : initEvent.isFinished();
	}

	public static boolean isEnabled(int evtId) {
		int len = enabledIds.length;
		for (int i = 0; i < len; i++) {
			if (evtId == enabledIds[i]) {
				return true;
			}
		}
		return false;
	}

	public static void setEnabledIds(String[] labels) {
		if (labels == null) {
			enabledIds = null;
			return;
		}

		enabledIds = new int[labels.length];
		int len = labels.length;
		for (int i = 0; i < len; ++i) {
			enabledIds[i] = ScriptRunner.parseInt(labels[i]);
		}
	}

	public static void loadScene(int sceneId) {
		String allLines;
		Vector npcList;
		Vector commonList;
		Vector battleList;
		int startIdx;
		int endIdx;
		String eventBlock;
		String[] lines;

		// Cleared first so a scene without an initEvent block does not keep the previous scene's
		// one.
		initEvent = null;
		ready = true;

		try {
			allLines = readResource("/scene/" + sceneId + ".txt");

			endIdx = 0;

			// Without a scene block, endIdx stays 0 and sceneLines keeps its old value; a missing
			// endScene makes substring throw into the catch.
			startIdx = allLines.indexOf("scene");
			if (startIdx != -1) {
				endIdx = allLines.indexOf("endScene", startIdx);
				sceneLines = ScriptRunner.splitTrimmed(allLines.substring(startIdx, endIdx), "\n");
			}

			npcList = new Vector();
			commonList = new Vector();
			battleList = new Vector();

			// If endNpc is missing, endIdx becomes -1, which String.indexOf treats as 0, so the
			// event search then restarts at the file start.
			while ((startIdx = allLines.indexOf("npc", endIdx)) != -1) {
				endIdx = allLines.indexOf("endNpc", startIdx);
				if (endIdx == -1) {
					break;
				}

				npcList.addElement(allLines.substring(startIdx, endIdx));
			}

			parseNpcs(npcList);

			// The event search starts after the last npc block, so event blocks placed earlier in
			// the file are not found.
			for (;;) {
				startIdx = allLines.indexOf("event", endIdx);
				if (startIdx == -1) {
					break;
				}
				endIdx = allLines.indexOf("endEvent", startIdx);
				if (endIdx == -1)
					break;
				eventBlock = allLines.substring(startIdx, endIdx);
				lines = ScriptRunner.splitTrimmed(eventBlock, "\n");

				// Only the first line whose first token is type decides the category; any other
				// type value, or no type line, drops the block, and a later initEvent replaces an
				// earlier one.
				for (int i = 0; i < lines.length; i++) {
					String[] tokens = ScriptRunner.splitTrimmed(lines[i], " ");
					if (tokens[0].equals("type")) {
						if (tokens[1].equals("commonEvent")) {
							commonList.addElement(new ScriptRunner(
									lines));
							break;
						}

						if (tokens[1].equals("battleEvent")) {
							battleList.addElement(new ScriptRunner(
									lines));
							break;
						}

						if (tokens[1].equals("initEvent")) {
							initEvent = new ScriptRunner(
									lines);
						}
						break;
					}
				}

			}

			// commonEvents always gets an array, possibly empty, while battleEvents stays null
			// when there are no battle blocks, which updateBattleEvents checks.
			commonEvents = null;
			commonEvents = new ScriptRunner[commonList
					.size()];
			commonList.copyInto(commonEvents);
			commonList.removeAllElements();

			battleEvents = null;
			if (battleList.size() > 0) {
				battleEvents = new ScriptRunner[battleList
						.size()];
				battleList.copyInto(battleEvents);
				battleList.removeAllElements();
			}

			System.out.println("load complete");

			return;
		} catch (Exception e) {
			System.out.println("loadScript error!!!!!!!!!!!!!!!!");
			e.printStackTrace();
		}
	}

	/**
	 * A missing resource makes is.read throw inside the try, so null is returned and the caller's
	 * indexOf throws into its own catch.
	 */
	static String readResource(String resourcePath) {
		InputStream is = new String().getClass()
				.getResourceAsStream(resourcePath);
		ByteArrayOutputStream arrayOutput = new ByteArrayOutputStream();
		DataOutputStream fileWriter = new DataOutputStream(arrayOutput);

		String fileContent = null;
		try {
			byte[] buf = new byte[2048];
			int n = 0;
			while ((n = is.read(buf)) > 0) {
				fileWriter.write(buf, 0, n);
			}
			byte[] result = arrayOutput.toByteArray();
			fileContent = new String(result, "UTF-8");
			is.close();
			fileWriter.close();
			arrayOutput.close();

			return fileContent;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return fileContent;
	}

}
