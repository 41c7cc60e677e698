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

	static final int SCRIPT_BUFFER_SIZE = 300;

	static short[] flags = new short[SCRIPT_BUFFER_SIZE];
	static short[] npcFlags = new short[20];
	
	
	static int sceneIndex;
	
	static String[] sceneLines;
	static String[][] levelData;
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
	
	private static void splitNpcs(Vector vct)
	{
		if (vct.size() == 0)
		{
			System.out.println("nothing npc!!!");
			return;
		}
		// Gives one row per npc block, holding the block's lines split on newline; an empty vector
		// leaves levelData from the previous scene.
		levelData = new String[vct.size()][];
		for (int j = 0; j < vct.size(); j++)
		{
			String line = (String)vct.elementAt(j);
			String[] sts = RandomUtil.split(line, "\n");
			
			levelData[j] = sts;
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
		int nId = -1;
		// The first active event gets exclusive control and only it is updated. With active flags
		// {false, true, true}, only index 1 is updated; with none active, all are updated in
		// order.
		for (int i = 0; i < commonEvents.length; i++)
		{
			if (commonEvents[i].triggered)
			{
				nId = i;
				break;
			}
		}
		
		if (nId == -1)
		{
			for (int i = 0; i < commonEvents.length; i++)
			{
				commonEvents[i].tick();
			}
		}
		else
		{
			commonEvents[nId].tick();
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
	
	public static boolean checkSettings()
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
	
	public static void setEventIds(String[] sts) {
		
		if (sts == null)
		{
			// A null list disables every battle event.
			eventIds = null;
			return;
		}
		eventIds = new int[sts.length];
		for (int i = 0; i < sts.length; i++)
		{
			eventIds[i] = RandomUtil.parseInt(sts[i]);
		}
	}
	
	static RandomUtil initEvent;
	
	public static void loadScene(int nIndex) {
		
		// Reset so a scene without an init event does not keep the previous scene's one.
		initEvent = null;
		
		sceneReady = true;
		
		try {
			String strs = readResource("/scene/" + nIndex + ".txt");
			
			String sceneLyr = null;
			String npcLyr = null;
			String eventLyr = null;
			int sIdx = 0;
			int scounter = 0;
			
			int a = strs.indexOf("scene");
			if (a != -1)
			{
				int b = strs.indexOf("endScene", a);
				
				// sceneLines includes the "scene" line but not "endScene"; if there is no scene
				// section, sceneLines keeps its previous value.
				sceneLyr = strs.substring(a, b);
				sceneLines = RandomUtil.split(sceneLyr, "\n");
			
				// The npc search starts at endScene, after the scene section.
				scounter = b;
			}
			
			Vector vct3 = new Vector();
			
			while(true) 
			{
				sIdx = strs.indexOf("npc", scounter);
				if (sIdx == -1)
				{
					break;
				}
				
				// Each block runs from "npc" up to but not including "endNpc". The next search
				// starts at that endNpc, and a missing endNpc ends the scan.
				scounter = strs.indexOf("endNpc", sIdx);
				
				if (scounter == -1)
				{
					break;
				}
				npcLyr = strs.substring(sIdx, scounter);
				vct3.addElement(npcLyr);
			}
			
			splitNpcs(vct3);
			
			Vector vct4 = new Vector();
			Vector vct5 = new Vector();
			
			// event blocks are searched from where the npc search stopped
			while(true) {
				
				sIdx = strs.indexOf("event", scounter);
				if (sIdx == -1)
				{
					break;
				}
				scounter = strs.indexOf("endEvent", sIdx);

				if (scounter == -1)
				{
					break;
				}
				
				eventLyr = strs.substring(sIdx, scounter);
			
				String[] petsToMain = RandomUtil.split(eventLyr, "\n");
				
				// Only the first line whose first word is "type" decides the kind. The whole block
				// goes to the RandomUtil constructor, and a block with an unknown type is dropped.
				for (int ff = 0; ff < petsToMain.length; ff++)
				{

					String[] liness = RandomUtil.split(petsToMain[ff], " ");
					if (liness[0].equals("type"))
					{
						if (liness[1].equals("commonEvent"))
						{
							vct4.addElement(new RandomUtil(petsToMain));
							break;
						}
						else if(liness[1].equals("battleEvent"))
						{
							vct5.addElement(new RandomUtil(petsToMain));
							break;
						}
						else if(liness[1].equals("initEvent"))
						{
							// A later initEvent block replaces an earlier one.
							initEvent = new RandomUtil(petsToMain);
							break;
						}
						
						break;
					}
				}
			}

			commonEvents = null;
			// commonEvents is always an array, empty when there are no common events, so
			// runCommonEvents can loop over it.
			commonEvents = new RandomUtil[vct4.size()];
			vct4.copyInto(commonEvents);
			vct4.removeAllElements();
			
			// battleEvents stays null when there are no battle events, which runBattleEvents
			// checks.
			battleEvents = null;
			if (vct5.size() > 0)
			{
				
				battleEvents = new RandomUtil[vct5.size()];
				vct5.copyInto(battleEvents);
				vct5.removeAllElements();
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
		InputStream isMap = "".getClass().getResourceAsStream(fileName);
		ByteArrayOutputStream bout=new ByteArrayOutputStream();
		DataOutputStream dout=new DataOutputStream(bout);
		String reads = null;
		try{
			byte[] buffers=new byte[2048];
			int nCount=0;
			while((nCount=isMap.read(buffers))>0)dout.write(buffers,0,nCount);
			reads = new String(bout.toByteArray(), "UTF-8");
			isMap.close();
			dout.close();
			bout.close();
		}catch(Exception e){e.printStackTrace();}
		return reads;
		
	}
}
