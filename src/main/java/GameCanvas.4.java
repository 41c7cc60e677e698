import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Calendar;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Main canvas: screen states, text overlays, the depth-sorted draw queue and the save records in
 * record store "bs". Records 1 to 3 are save slots (slot n is record n + 1) and record 4 holds the
 * purchase flags.
 */
public final class GameCanvas extends Canvas {
   public static int lineHeight = 18;
   public static int charWidth = GameCanvas.font.stringWidth("\u5b57");
   protected static final byte STATE_LOADING_SCREEN = 2;
   protected static final byte STATE_FLASHING = 3;
   protected static final byte INSET = 14;
   protected static final byte STATE_SAVE = 35;
   static byte state = -3;
   static byte nextState = -3;
   static int cursor = 0;
   GameScreen world;
   static ItemDb settings;
   boolean keyDown2;
   boolean downPressed;
   int delayMs = 600;
   static boolean keyLeft2;
   boolean keyRight2;
   boolean confirming;
   public static boolean exitRequested = false;
   static boolean hasOverlay;
   public static byte messageType;
   byte hintLevel;
   static RecordStore recordStore;
   static byte[][] mapTiles = new byte[4][4];
   static byte[][] slotFlags = new byte[3][3];
   Calendar calendar;
   Vector eventQueue;
   int dialogIndex;
   static String[] labels;
   static char[] charBuffer;
   static String headerText;
   static int saveCount;
   static int loadCount;
   static int headerEnd;
   static int emptySlots;
   static int iconSide;
   static boolean confirmRequested;
   static int itemOffset;
   static final int PAGE_ROWS = 6;
   Particle[] itemSources;
   Vector activeList;
   protected static final byte STATE_RETURN = 98;
   public static final byte FULL_ALPHA = 100;

   public void keyReleased(int keyCode) {
      // Releasing any key clears every held-key flag, and only state 7 passes the release on to
      // the world.
      keyLeft2 = false;
      this.keyRight2 = false;
      this.confirming = false;
      exitRequested = false;
      this.keyDown2 = false;
      this.downPressed = false;
      switch(state) {
      case 7:
         this.world.pressKey(keyCode);
         return;
      default:
      }
   }

   private void drawReturnNotice(int g, int w) {
      prepareScreen();
      drawFrame(g + 18, w + 98, 140, 26, true, 7955016, 1);
      SpriteRenderer.drawShadowText((byte)4, "\u6b63\u5728\u8fd4\u56de\u4e3b\u754c\u9762", g + 18 + 70, w + 98 + 13, 33, 0, 16777215, 2);
      // Images are freed on the second frame, after the notice has been drawn once.
      if (cursor == 1) {
         SpriteRenderer.unloadImages(new int[0]);
         SpriteRenderer.resetSprites(new int[0]);
      }

      ++cursor;
      int z = 10;
      // cursor counts frames. State 2 begins on the 11th call.
      if (cursor > z) {
         DialogBox.init(0, -1);
         setState((byte)2);
      }

   }

   public void drawPanel(int w, int h, int g, int z) {
      SpriteRenderer.drawBox((byte)1, w, h, 176, g, true, 36, 11091, z);
      SpriteRenderer.drawBox((byte)1, w, h, 176, g, false, 36, 0, z);
      SpriteRenderer.drawBox((byte)1, w + 1, h - 1, 174, g - 2, false, 36, 850412, z);
   }

   public static void showMessage(String text, int style) {
      hasOverlay = true;
      messageType = (byte)style;
      splitLabels(text);
   }

   public void paintLabels(Graphics g) {
      int z = labels.length;
      // Nine characters per row. Example: 20 characters give 3 rows and a panel 81 pixels high.
      int w = z / 9 + (z % 9 == 0?0:1);
      int h = w * 27;
      int g2 = TileMap.cameraX;
      int z2 = TileMap.cameraY + 110;
      drawPanel(g2, z2 + h / 2, h, 15000);
      // 88 is half of the 176-pixel panel width. A single row is centred on its own length.
      int y = g2 + (88 - charWidth * (w > 1?9:z) / 2);
      int y2 = z2 - h / 2 + 10 - lineHeight / 2;

      for(int i = 0; i < w; ++i) {
         for(int j = 0; i * 9 + j < z && j < 9; ++j) {
            SpriteRenderer.drawText((byte)4, labels[i * 9 + j], y + j * charWidth, y2 + 25 * i, 20, charBuffer[i * 9 + j] == 66?16711680:16777215, 15000);
         }
      }

   }

   public static void drawWrappedText(String text, int x, int y, int color, int shadow, int maxChars, int anchor) {
      int s = 0;
      int was = 0;
      int is = text.length();

      int last;
      // The loop runs at least once, so empty text still makes one draw call. maxChars must be
      // positive or the loop never advances.
      do {
         last = Math.min(s + maxChars, is);
         SpriteRenderer.drawText((byte)4, text.substring(s, last), x, y + was * 25, anchor, color, shadow);
         s = last;
         ++was;
      } while(last < is);

   }

   private void renderQueue(Graphics g) {
      this.sortDrawQueue();

      for(int i = 0; i < SpriteRenderer.queueSize; ++i) {
         SpriteRenderer.paintEntry(g, SpriteRenderer.queue[i]);
      }

      // The queue is refilled every frame.
      SpriteRenderer.queueSize = 0;
   }

   // Insertion sort of the draw queue by depth.
   private void sortDrawQueue() {
      int ay = 0;

      // Insertion sort is stable, so entries of equal depth keep their queue order and the one
      // queued later paints on top.
      for(int i = 1; i < SpriteRenderer.queueSize; ++i) {
         if(SpriteRenderer.depth[SpriteRenderer.queue[i]] < SpriteRenderer.depth[SpriteRenderer.queue[i - 1]]) {
            ay = SpriteRenderer.queue[i];
            int j = i - 1;

            do {
               SpriteRenderer.queue[j + 1] = SpriteRenderer.queue[j];
               --j;
            } while(j >= 0 && SpriteRenderer.depth[ay] < SpriteRenderer.depth[SpriteRenderer.queue[j]]);

            SpriteRenderer.queue[j + 1] = ay;
         }
      }

   }

   public void showNotify() {
      // An interruption moves to state 9 and saves the interrupted state in hintLevel. States 9
      // and 100, and states of 0 or less, are left unchanged, so a second notify does not
      // overwrite hintLevel.
      if(state > 0 && state != 9) {
         byte z = 9;
         if(state != 100) {
            this.hintLevel = state;
            nextState = z;
            state = z;
            cursor = 0;
         }
      }

      this.repaint();
   }

   public void hideNotify() {
      if(state > 0 && state != 9) {
         byte z = 9;
         if(state != 100) {
            this.hintLevel = state;
            nextState = z;
            state = z;
            cursor = 0;
         }
      }

      this.repaint();
   }

   public short[][] toShortArrays(Vector v) {
      // An empty vector gives null, not an empty array.
      short[][] s = null;
      int z = v.size();
      if(z != 0) {
         s = new short[z][];

         for(int i = 0; i < z; ++i) {
            s[i] = (short[])v.elementAt(i);
         }
      }

      return s;
   }

   private static void closeStore() {
      try {
         recordStore.closeRecordStore();
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   private static void openStore() {
      try {
         recordStore = RecordStore.openRecordStore("bs", true);
      } catch (Exception ex) {
         ex.printStackTrace();
      }
   }

   public static void saveSettings() {
      openStore();
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      DataOutputStream dos = new DataOutputStream(baos);

      try {
         dos.write(ItemDb.purchaseFlags);
         byte[] data = baos.toByteArray();
         recordStore.setRecord(4, data, 0, data.length);
         baos.close();
         dos.close();
      } catch (InvalidRecordIDException e) {
         try {
            recordStore.addRecord(ItemDb.purchaseFlags, 0, ItemDb.purchaseFlags.length);
         } catch (RecordStoreException e2) {
            System.out.println("writeSmsDB addRecord error!");
         }
      } catch (Exception e) {
         ;
      } finally {
         closeStore();
      }

   }

   public static void loadSettings() {
      openStore();

      try {
         ByteArrayInputStream bais = new ByteArrayInputStream(recordStore.getRecord(4));
         DataInputStream dis = new DataInputStream(bais);
         dis.read(ItemDb.purchaseFlags);
         dis.close();
      } catch (InvalidRecordIDException e) {
         try {
            recordStore.addRecord(ItemDb.purchaseFlags, 0, ItemDb.purchaseFlags.length);
         } catch (RecordStoreException e2) {
            System.out.println("readSmsDB addRecord error!");
         }
      } catch (Exception e) {
         ;
      } finally {
         closeStore();
      }

   }

   public void loadOptions() {
      // A set flag selects the value 1 and an unset one selects 2. Flag 5 caps the level at 40
      // instead of 99.
      GameScreen.frameSpeed = ItemDb.purchaseFlags[ItemDb.flagIndex(1)] > 0?1:2;
      GameScreen.moveSpeed = ItemDb.purchaseFlags[ItemDb.flagIndex(2)] > 0?1:2;
      BattleScene.levelCap = ItemDb.purchaseFlags[ItemDb.flagIndex(5)] > 0?40:99;
   }

   public void saveSlot(int fileNumber) {
      openStore();
      this.calendar = Calendar.getInstance();

      try {
         ByteArrayOutputStream baos = new ByteArrayOutputStream();
         DataOutputStream dos = new DataOutputStream(baos);
         // Slot header: month (Calendar.MONTH counts from 0, so one is added), day of month, hour
         // and minute. loadSlot treats a day of 0 as an empty slot, which a real save never
         // writes.
         mapTiles[fileNumber][0] = (byte)(this.calendar.get(2) + 1);
         mapTiles[fileNumber][1] = (byte)this.calendar.get(5);
         mapTiles[fileNumber][2] = (byte)this.calendar.get(11);
         mapTiles[fileNumber][3] = (byte)this.calendar.get(12);
         // Unused flag positions stay -1. keyBytes must have at most three entries to fit here.
         slotFlags[fileNumber] = new byte[]{-1, -1, -1};

         int z;
         for(z = 0; z < GameScreen.keyBytes.length; ++z) {
            slotFlags[fileNumber][z] = GameScreen.keyBytes[z];
         }

         // The write order below is the record layout. loadSlot reads the same fields in the same
         // order, and nothing but the order tells the fields apart, so both methods must change
         // together.
         dos.write(mapTiles[fileNumber]);
         dos.write(slotFlags[fileNumber]);
         dos.writeInt(GameScreen.removedCount);
         dos.writeInt(GameScreen.sceneId);
         dos.writeInt(GameScreen.currentNpc);
         dos.writeInt(GameScreen.npcs[GameScreen.currentNpc].getX());
         dos.writeInt(GameScreen.npcs[GameScreen.currentNpc].getY());
         dos.writeInt(GameScreen.npcs[GameScreen.currentNpc].z);
         dos.writeBoolean(GameScreen.npcs[GameScreen.currentNpc].flag);
         dos.writeInt(TileMap.activeScene);
         dos.writeInt(TileMap.playerX);
         dos.writeInt(TileMap.playerY);
         int[] items = GameScreen.activeTaskIds();
         int i;
         if(items != null) {
            dos.writeInt(items.length);

            for(i = 0; i < items.length; ++i) {
               dos.writeShort(items[i]);
            }
         } else {
            dos.writeInt(0);
         }

         // These two arrays are written without a length, so they must be the same size when
         // loading as when saving.
         for(i = 0; i < Settings.values.length; ++i) {
            dos.writeShort(Settings.values[i]);
         }

         for(i = 0; i < Settings.extraValues.length; ++i) {
            dos.writeShort(Settings.extraValues[i]);
         }

         // Lengths are stored as single bytes and read back signed, so these arrays must stay
         // below 128 entries.
         dos.writeByte(GameScreen.resetBytes.length);
         dos.write(GameScreen.resetBytes);
         dos.writeByte(GameScreen.keyBytes.length);
         dos.write(GameScreen.keyBytes);
         dos.writeInt(GameScreen.gold);
         // A null result means an empty bag, stored as a count of 0. loadSlot reads every bag
         // entry as exactly two shorts, so entries must be two-element arrays.
         short[][] ds = this.toShortArrays(GameScreen.skillBag);
         short[][] jj;
         int cols;
         if(ds != null) {
            dos.writeShort(ds.length);

            for(cols = 0; cols < ds.length; ++cols) {
               for(int item1 = 0; item1 < ds[cols].length; ++item1) {
                  dos.writeShort(ds[cols][item1]);
               }
            }
         } else {
            dos.writeShort(0);
         }

         jj = this.toShortArrays(GameScreen.itemBag);
         if(jj != null) {
            dos.writeShort(jj.length);

            for(cols = 0; cols < jj.length; ++cols) {
               for(z = 0; z < jj[cols].length; ++z) {
                  dos.writeShort(jj[cols][z]);
               }
            }
         } else {
            dos.writeShort(0);
         }

         jj = this.toShortArrays(GameScreen.equipBag);
         if(jj != null) {
            dos.writeShort(jj.length);

            for(cols = 0; cols < jj.length; ++cols) {
               for(z = 0; z < jj[cols].length; ++z) {
                  dos.writeShort(jj[cols][z]);
               }
            }
         } else {
            dos.writeShort(0);
         }

         Hero[] heroes = GameScreen.heroes;

         for(int h = 0; h < heroes.length; ++h) {
            Hero hero = heroes[h];
            dos.writeInt(hero.level);
            dos.writeInt(hero.attack);
            dos.writeInt(hero.baseDefense);
            dos.writeInt(hero.hp);
            dos.writeInt(hero.defense);
            dos.writeInt(hero.baseHp);
            dos.writeInt(hero.magic);
            dos.writeInt(hero.speed);
            dos.writeInt(hero.luck);
            dos.writeInt(hero.growthRate);
            dos.writeInt(hero.cooldown);
            dos.writeInt(hero.nextLevelExp);

            for(cols = 0; cols < hero.equipIds.length; ++cols) {
               dos.writeShort(hero.equipIds[cols]);
            }

            if(hero.skillList != null) {
               // A null skill list is stored as length 0 and comes back as null.
               dos.writeByte(hero.skillList.length);
               dos.write(hero.skillList);
            } else {
               dos.writeByte(0);
            }
         }

         byte[] data = baos.toByteArray();

         try {
            recordStore.setRecord(fileNumber + 1, data, 0, data.length);
         } catch (Exception e) {
            ;
         }

         closeStore();
         baos.close();
         dos.close();
      } catch (Exception e) {
         closeStore();
         e.printStackTrace();
      }

   }

   public boolean loadSlot(int fileNumber, boolean mode) {
      openStore();

      try {
         ByteArrayInputStream bais = new ByteArrayInputStream(recordStore.getRecord(fileNumber + 1));
         DataInputStream dis = new DataInputStream(bais);
         dis.read(mapTiles[fileNumber]);
         dis.read(slotFlags[fileNumber]);
         // A day of 0 marks a slot that initStore filled with zeros.
         if(mapTiles[fileNumber][1] == 0) {
            bais.close();
            dis.close();
            recordStore.closeRecordStore();
            return false;
         }

         // Only the slot header is wanted.
         if(mode) {
            bais.close();
            dis.close();
            recordStore.closeRecordStore();
            return true;
         }

         if(mapTiles[fileNumber][1] == 0) {
            bais.close();
            dis.close();
            recordStore.closeRecordStore();
            return false;
         }

         GameScreen.removedCount = dis.readInt();
         GameScreen.sceneId = dis.readInt();
         GameScreen.currentNpc = (byte)dis.readInt();
         // The saved position of the current NPC goes into the target fields, not onto the NPC
         // itself.
         GameScreen.targetX = dis.readInt();
         GameScreen.targetY = dis.readInt();
         GameScreen.targetZ = dis.readInt();
         GameScreen.targetFlag = dis.readBoolean();
         TileMap.activeScene = dis.readInt();
         TileMap.playerX = dis.readInt();
         TileMap.playerY = dis.readInt();
         GameScreen.activeTasks.removeAllElements();
         int itemsinlist = dis.readInt();
         if(itemsinlist > 0) {
            for(int i = 0; i < itemsinlist; ++i) {
               // Task ids are kept as decimal strings, e.g. 12 becomes "12".
               GameScreen.activeTasks.addElement("" + dis.readShort());
            }
         }

         int k;
         for(k = 0; k < Settings.values.length; ++k) {
            Settings.values[k] = dis.readShort();
         }

         for(k = 0; k < Settings.extraValues.length; ++k) {
            Settings.extraValues[k] = dis.readShort();
         }

         GameScreen.resetBytes = new byte[dis.readByte()];
         dis.read(GameScreen.resetBytes);
         GameScreen.keyBytes = new byte[dis.readByte()];
         dis.read(GameScreen.keyBytes);
         GameScreen.gold = dis.readInt();
         GameScreen.skillBag.removeAllElements();
         int count = (int)dis.readShort();
         short[][] entries;
         int row;
         int col;
         if(count > 0) {
            entries = new short[count][2];

            for(row = 0; row < entries.length; ++row) {
               for(col = 0; col < entries[row].length; ++col) {
                  entries[row][col] = dis.readShort();
               }

               GameScreen.skillBag.addElement(entries[row]);
            }
         }

         GameScreen.itemBag.removeAllElements();
         count = dis.readShort();
         if(count > 0) {
            entries = new short[count][2];

            for(row = 0; row < entries.length; ++row) {
               for(col = 0; col < entries[row].length; ++col) {
                  entries[row][col] = dis.readShort();
               }

               GameScreen.itemBag.addElement(entries[row]);
            }
         }

         GameScreen.equipBag.removeAllElements();
         count = dis.readShort();
         if(count > 0) {
            entries = new short[count][2];

            for(row = 0; row < entries.length; ++row) {
               for(col = 0; col < entries[row].length; ++col) {
                  entries[row][col] = dis.readShort();
               }

               GameScreen.equipBag.addElement(entries[row]);
            }
         }

         Hero[] heroes = GameScreen.heroes;

         for(row = 0; row < heroes.length; ++row) {
            Hero hero = heroes[row];
            hero.level = dis.readInt();
            hero.attack = dis.readInt();
            hero.baseDefense = dis.readInt();
            hero.hp = dis.readInt();
            hero.defense = dis.readInt();
            hero.baseHp = dis.readInt();
            hero.magic = dis.readInt();
            hero.speed = dis.readInt();
            hero.luck = dis.readInt();
            hero.growthRate = dis.readInt();
            hero.cooldown = dis.readInt();
            hero.nextLevelExp = dis.readInt();

            for(col = 0; col < hero.equipIds.length; ++col) {
               hero.equipIds[col] = dis.readShort();
            }

            byte skillCount = dis.readByte();
            if(skillCount == 0) {
               hero.skillList = null;
            } else {
               hero.skillList = new byte[skillCount];
               dis.read(hero.skillList);
            }
         }

         dis.close();
         bais.close();
         closeStore();
         return true;
      } catch (Exception e) {
         closeStore();
         System.out.println("READ ERROR!");
         return false;
      }
   }

   public void initStore() {
      openStore();

      try {
         // A new store gets three zero slots first and then the flags, so the flags land at record
         // 4.
         if(recordStore.getNumRecords() < 1) {
            byte[] empty = new byte[]{0, 0, 0, 0};
            recordStore.addRecord(empty, 0, empty.length);
            recordStore.addRecord(empty, 0, empty.length);
            recordStore.addRecord(empty, 0, empty.length);
            recordStore.addRecord(ItemDb.purchaseFlags, 0, ItemDb.purchaseFlags.length);
            recordStore.closeRecordStore();
         }
      } catch (Exception e) {
         ;
      }

   }

   public void showItemsQ(short[] items) {
      this.eventQueue.removeAllElements();
      setState((byte)42);

      for(int i = 0; i < items.length; ++i) {
         // Each id becomes a two-short entry {id, 1}, the same shape as the bag entries.
         this.eventQueue.addElement(new short[]{items[i], 1});
      }

      // activeList refers to eventQueue itself, so the next showItems call replaces its contents.
      this.activeList = this.eventQueue;
      this.itemSources = GameScreen.items;
      this.dialogIndex = 0;
      itemOffset = 0;
   }

   public void showItemsX(short[] items) {
      this.eventQueue.removeAllElements();
      setState((byte)40);

      for(int i = 0; i < items.length; ++i) {
         this.eventQueue.addElement(new short[]{items[i], 1});
      }

      this.activeList = this.eventQueue;
      this.itemSources = GameScreen.equips;
      this.dialogIndex = 0;
      itemOffset = 0;
   }

   public void showItemsY(short[] items) {
      this.eventQueue.removeAllElements();
      setState((byte)49);

      for(int i = 0; i < items.length; ++i) {
         this.eventQueue.addElement(new short[]{items[i], 1});
      }

      this.activeList = this.eventQueue;
      this.itemSources = GameScreen.items;
      this.dialogIndex = 0;
      itemOffset = 0;
   }

   public void showDefaultList() {
      setState((byte)43);
      this.dialogIndex = 0;
      itemOffset = 0;
      this.itemSources = GameScreen.items;
      this.activeList = GameScreen.skillBag;
      this.dialogIndex = 0;
      itemOffset = 0;
   }

   public void showAltList() {
      setState((byte)41);
      this.dialogIndex = 0;
      itemOffset = 0;
      this.itemSources = GameScreen.equips;
      this.activeList = GameScreen.itemBag;
   }

   /**
    * Colour code 'A' is black and 'B' is red. Every other code is white.
    */
   public static int colorFor(char code) {
      switch(code) {
      case 65:
         return 0;
      case 66:
         return 16711680;
      default:
         return 16777215;
      }
   }

   // Splits the text into single characters; "#" followed by a colour code
   // sets the colour of the characters after it.
   public static void splitLabels(String s) {
      int len = s.length();
      int vlen = len;

      for (int i = 0; i < len; ++i) {
         if (s.charAt(i) == '#') {
            vlen -= 2;
         }
      }

      labels = new String[vlen];
      charBuffer = new char[vlen];
      int n = 0;
      char col = 'A';

      for (int i = 0; i < len; ++i) {
         char ch = s.charAt(i);
         if (ch == '#') {
            col = s.charAt(++i);
         } else {
            labels[n] = "" + ch;
            charBuffer[n] = col;
            ++n;
         }
      }
   }

   public static void showTitledMenu(int col, int w, String label, String options, boolean keepBackground) {
      emptySlots = col;
      iconSide = w;
      saveCount = 0;
      loadCount = 0;
      // With keepBackground the battle scene stays underneath in its state 8 instead of this
      // canvas switching to state 10.
      if(keepBackground) {
         BattleScene.setState(8);
         BattleScene.assetsLoaded = true;
      } else {
         setState((byte)10);
      }

      headerText = label;
      // The literal "null" means no header.
      if(!headerText.equals("null")) {
         headerText = "" + headerText + "\uff1a";
         options = headerText + options;
         // Header characters start out revealed.
         loadCount = headerText.length();
         headerEnd = saveCount;
      }

      splitLabels(options);
   }

   public static void paintMenu(int w, int h, int g) {
      int z = labels.length;
      // On confirm: if the whole text is shown, leave the menu. If the page is still revealing,
      // show it at once. Otherwise turn to the next page.
      if(confirmRequested) {
         confirmRequested = false;
         if(loadCount >= z) {
            handleBack();
            return;
         }

         // A page is 18 characters, two rows of 9. saveCount is the first shown index and
         // loadCount is just past the last revealed one.
         if(loadCount < saveCount + 18) {
            loadCount = Math.min(saveCount + 18, z);
         } else {
            saveCount = loadCount;
         }
      }

      drawBottomBar(w, h + 220, g);
      w += 10;
      h = h + 220 - 48;
      int start;
      int last;
      int i;
      // The header is drawn in its own colour, and only on the first page.
      if(!headerText.equals("null") && saveCount == 0) {
         for(start = 0; start < headerText.length(); ++start) {
            SpriteRenderer.drawText((byte)4, headerText.substring(start, start + 1), w + start * charWidth, h - 2, 20, 8388672, g + 1);
         }
      }

      start = saveCount;
      last = 0;

      do {
         i = Math.min(start + 9, loadCount);

         for(int j = start; j < i; ++j) {
            SpriteRenderer.drawText((byte)4, labels[j], w + (j - start) * charWidth, h + 20 * last - 2, 20, colorFor(charBuffer[j]), g);
         }

         start = i;
         ++last;
      } while(i < loadCount);

      // One more character is revealed per paint, which gives the typewriter effect.
      if(loadCount < Math.min(saveCount + 18, z)) {
         ++loadCount;
      }

   }

   public static void handleBack() {
      // A pending load goes back to state 2. The canvas menu (state 10) returns to state 7, and
      // any other menu is handed back to the battle scene.
      if(GameScreen.pendingLoad) {
         setState((byte)2);
         GameScreen.pendingLoad = false;
      } else if(state == 10) {
         SpriteRenderer.resetSprites(new int[0]);
         setState((byte)7);
      } else {
         BattleScene.setState(1);
         BattleScene.assetsLoaded = false;
      }

   }
}
