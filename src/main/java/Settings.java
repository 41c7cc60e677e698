/*
 * Loads a scene script from /scene/<n>.txt and splits it into a scene section, NPC sections and
 * event sections, then runs the events on each tick. Each event block is sorted by its "type" line
 * into commonEvents, battleEvents or the single initEvent, and each is wrapped in a RandomUtil.
 * runCommonEvents and runBattleEvents share the RandomUtil.waitTime countdown and run nothing
 * while it is positive. A battle event runs only when its index appears in eventIds, which
 * setEventIds fills. clearFlags resets flags and npcFlags to zero together.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Vector;

public final class Settings {

	static final int FLAG_COUNT = 300;

	static short[] flags = new short[FLAG_COUNT];
	static short[] npcFlags = new short[20];
	
	
	static int tempVariable;
	
	static String[] sceneLines;
	static String[][] npcLines;
	static RandomUtil[] commonEvents;
	static RandomUtil[] battleEvents;
	
	/**
	 * Set to true at the start of every loadScene.
	 */
	static boolean sceneReady = true;
	
	public static void clearFlags() {
		
		for (int i = 0; i < flags.length; i++)
		{
			flags[i] = 0;
		}

		for (int i = 0; i < npcFlags.length; i++)
		{
			npcFlags[i] = 0;
		}
	}
	
	private static void splitNpcs(Vector npcBlocks)
	{
		if (npcBlocks.size() == 0)
		{
			System.out.println("nothing npc!!!");
			return;
		}
		// Gives one row per npc block, holding the block's lines split on newline; an empty vector
		// leaves npcLines from the previous scene.
		npcLines = new String[npcBlocks.size()][];
		for (int j = 0; j < npcBlocks.size(); j++)
		{
			String line = (String)npcBlocks.elementAt(j);
			npcLines[j] = RandomUtil.split(line, "\n");
		}
	}
	
	public static void runCommonEvents() {
		// A pending wait uses up one tick and runs no event; since the counter is shared, each
		// call to either run method takes one tick.
		if (RandomUtil.waitTime > 0)
		{
			RandomUtil.waitTime--;
			return;
		}
		int activeIndex = -1;
		// The first active event gets exclusive control and only it is updated. With active flags
		// {false, true, true}, only index 1 is updated; with none active, all are updated in
		// order.
		for (int i = 0; i < commonEvents.length; i++)
		{
			if (commonEvents[i].triggered)
			{
				activeIndex = i;
				break;
			}
		}
		
		if (activeIndex == -1)
		{
			for (int i = 0; i < commonEvents.length; i++)
			{
				commonEvents[i].tick();
			}
		}
		else
		{
			commonEvents[activeIndex].tick();
		}
	}

	
	public static void runBattleEvents() {
		if (RandomUtil.waitTime > 0)
		{
			RandomUtil.waitTime--;
			return;
		}
		if (battleEvents == null)
		{
			return;
		}
		if (eventIds == null)
		{
			return;
		}
		// i is the event's position among battle events in load order, so eventIds {0, 2} runs the
		// first and third.
		for (int i = 0; i < battleEvents.length; i++)
		{
			if (containsEventId(i))
			{
				battleEvents[i].advance();
			}
		}
	}
	
	public static boolean isInitFinished()
	{
		// A scene without an init event counts as finished at once.
		if (initEvent == null)
		{
			return true;
		}
		return initEvent.isFinished();
	}
	
	public static boolean containsEventId(int id)
	{
		// Needs eventIds to be non-null, which runBattleEvents checks before calling.
		for (int i = 0; i < eventIds.length; i++)
		{
			if (id == eventIds[i])
			{
				return true;
			}
		}
		return false;
	}
	
	public static int[] eventIds;
	
	public static void setEventIds(String[] ids) {
		
		if (ids == null)
		{
			// A null list disables every battle event.
			eventIds = null;
			return;
		}
		eventIds = new int[ids.length];
		for (int i = 0; i < ids.length; i++)
		{
			eventIds[i] = RandomUtil.parseInt(ids[i]);
		}
	}
	
	static RandomUtil initEvent;
	
	public static void loadScene(int sceneId) {
		
		// Reset so a scene without an init event does not keep the previous scene's one.
		initEvent = null;
		
		sceneReady = true;
		
		try {
			String text = readResource("/scene/" + sceneId + ".txt");
			
			String sceneText = null;
			String npcText = null;
			String eventText = null;
			int start = 0;
			int searchFrom = 0;
			
			int sceneStart = text.indexOf("scene");
			if (sceneStart != -1)
			{
				int sceneEnd = text.indexOf("endScene", sceneStart);
				
				// sceneLines includes the "scene" line but not "endScene"; if there is no scene
				// section, sceneLines keeps its previous value.
				sceneText = text.substring(sceneStart, sceneEnd);
				sceneLines = RandomUtil.split(sceneText, "\n");
			
				// The npc search starts at endScene, after the scene section.
				searchFrom = sceneEnd;
			}
			
			Vector npcBlocks = new Vector();
			
			while(true) 
			{
				start = text.indexOf("npc", searchFrom);
				if (start == -1)
				{
					break;
				}
				
				// Each block runs from "npc" up to but not including "endNpc". The next search
				// starts at that endNpc, and a missing endNpc ends the scan.
				searchFrom = text.indexOf("endNpc", start);
				
				if (searchFrom == -1)
				{
					break;
				}
				npcText = text.substring(start, searchFrom);
				npcBlocks.addElement(npcText);
			}
			
			splitNpcs(npcBlocks);
			
			Vector commonList = new Vector();
			Vector battleList = new Vector();
			
			// event blocks are searched from where the npc search stopped
			while(true) {
				
				start = text.indexOf("event", searchFrom);
				if (start == -1)
				{
					break;
				}
				searchFrom = text.indexOf("endEvent", start);

				if (searchFrom == -1)
				{
					break;
				}
				
				eventText = text.substring(start, searchFrom);
			
				String[] blockLines = RandomUtil.split(eventText, "\n");
				
				// Only the first line whose first word is "type" decides the kind. The whole block
				// goes to the RandomUtil constructor, and a block with an unknown type is dropped.
				for (int ff = 0; ff < blockLines.length; ff++)
				{

					String[] words = RandomUtil.split(blockLines[ff], " ");
					if (words[0].equals("type"))
					{
						if (words[1].equals("commonEvent"))
						{
							commonList.addElement(new RandomUtil(blockLines));
							break;
						}
						else if(words[1].equals("battleEvent"))
						{
							battleList.addElement(new RandomUtil(blockLines));
							break;
						}
						else if(words[1].equals("initEvent"))
						{
							// A later initEvent block replaces an earlier one.
							initEvent = new RandomUtil(blockLines);
							break;
						}
						
						break;
					}
				}
			}

			commonEvents = null;
			// commonEvents is always an array, empty when there are no common events, so
			// runCommonEvents can loop over it.
			commonEvents = new RandomUtil[commonList.size()];
			commonList.copyInto(commonEvents);
			commonList.removeAllElements();
			
			// battleEvents stays null when there are no battle events, which runBattleEvents
			// checks.
			battleEvents = null;
			if (battleList.size() > 0)
			{
				
				battleEvents = new RandomUtil[battleList.size()];
				battleList.copyInto(battleEvents);
				battleList.removeAllElements();
			}
			
			System.out.println("load complete");
		} catch (Exception e) {
			System.out.println("loadScript error!!!!!!!!!!!!!!!!");
			e.printStackTrace();
		}
	}
 
	static String readResource(String fileName)
	{
		// Reads the whole resource in 2048-byte chunks and decodes it as UTF-8, returning null if
		// reading or decoding fails.
		InputStream stream = "".getClass().getResourceAsStream(fileName);
		ByteArrayOutputStream bout=new ByteArrayOutputStream();
		DataOutputStream dout=new DataOutputStream(bout);
		String text = null;
		try{
			byte[] buffers=new byte[2048];
			int count=0;
			while((count=stream.read(buffers))>0)dout.write(buffers,0,count);
			text = new String(bout.toByteArray(), "UTF-8");
			stream.close();
			dout.close();
			bout.close();
		}catch(Exception e){e.printStackTrace();}
		return text;
		
	}
}
