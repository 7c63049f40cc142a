/*
 * Persists game progress in MIDP record stores, one store per data group, each holding a single
 * record written with DataOutputStream and read back field by field with DataInputStream. saveGame
 * writes the main progress store, then the actor, hero position and weapon stores; loadGame reads
 * the same groups back into static game state, the Hero and the GameConfig. saveSms and loadSms
 * handle a separate store that saveGame never touches. Every save deletes and recreates its store,
 * so the new record gets id 1, which is the id every load reads. Read order must match write order
 * exactly, because the fields carry no tags.
 */
package app.save;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

import app.config.GameConfig;
import app.game.enemy.Enemy;
import app.game.enemy.Hero;
import app.game.enemy.RoleBase;
import xj.fm.game.GameScreen;
import xj.fm.item.Item;
import xj.fm.level.Level;
import xj.fm.level.LevelStage;
import app.model.MapRenderer;

public final class SaveManager {
   /**
    * Name of the main progress store, and the prefix that setStorePrefix puts in front of the
    * actor, weapon and sms store names.
    */
   public static String storePrefix = "DNTG";
   /**
    * Each name below is a RecordStore holding one record: actor for hero stats and bags, actorSite
    * for position and facing, weapon for GameConfig values, and mysms for the saveSms data.
    */
   private static String actorStore = "actor";
   private static String actorSiteStore = "actorSite";
   private static String weaponStore = "weapon";
   private static String smsStore = "mysms";

   /**
    * Builds the store names for a separate slot. The main store takes the prefix itself, and
    * actor, weapon and sms append their suffix, so prefix "B" gives "Bactor". Every method reads
    * these fields when called, so set the prefix before any save or load. actorSiteStore is not
    * changed here.
    */
   public static void setStorePrefix(String prefix) {
      storePrefix = prefix;
      actorStore = prefix + "actor";
      weaponStore = prefix + "weapon";
      smsStore = prefix + "mysms";
   }

   /**
    * Calls hasRecords only for its side effect of creating each missing store and ignores the
    * results. Saves and resetStores delete a store before recreating it, and RMS throws
    * RecordStoreNotFoundException when asked to delete a store that does not exist, so this should
    * run first.
    */
   public static void ensureStores() {
      hasRecords(storePrefix);
      hasRecords(actorStore);
      hasRecords(weaponStore);
      hasRecords(smsStore);
      hasRecords(actorSiteStore);
   }

   /**
    * Reports whether the main progress store holds a record, which is the sign that saveGame has
    * written it at least once. Opening with createIfNecessary true makes an empty store on first
    * launch, so the answer is then false. Only the main store is checked.
    */
   public static boolean hasSavedData() {
      RecordStore store = null;

      try {
         store = RecordStore.openRecordStore(storePrefix, true);
      } catch (Exception e) {
         e.printStackTrace();
      } finally {
         // The answer is decided inside finally, so the store is closed on both the true and the
         // false path before returning.
         try {
            if (store.getNumRecords() > 0) {
               store.closeRecordStore();
               return true;
            }

            store.closeRecordStore();
         } catch (Exception e) {
            e.printStackTrace();
         }
      }

      return false;
   }

   // Opens the store, creating it when it does not exist yet, and reports whether it holds any record.
   private static boolean hasRecords(String name) {
      RecordStore store = null;

      try {
         store = RecordStore.openRecordStore(name, false);
      } catch (Exception e) {
         try {
            store = RecordStore.openRecordStore(name, true);
         } catch (Exception createError) {
            createError.printStackTrace();
         }
      } finally {
         try {
            if (store.getNumRecords() > 0) {
               store.closeRecordStore();
               return true;
            }

            store.closeRecordStore();
         } catch (Exception e) {
            e.printStackTrace();
         }
      }

      return false;
   }

   /**
    * Wipes progress by deleting and recreating the main, actor, weapon and site stores empty, so
    * hasSavedData reports false and each load finds no record. The sms store is not among them, so
    * its record survives. All steps share one try, so a failed delete, for example of a store that
    * was never created, leaves every store after it unchanged; ensureStores creates them all
    * beforehand.
    */
   public static void resetStores() {
      try {
         RecordStore.deleteRecordStore(storePrefix);
         RecordStore game = RecordStore.openRecordStore(storePrefix, true);
         game.closeRecordStore();
         RecordStore.deleteRecordStore(actorStore);
         RecordStore actor = RecordStore.openRecordStore(actorStore, true);
         actor.closeRecordStore();
         RecordStore.deleteRecordStore(weaponStore);
         RecordStore weapon = RecordStore.openRecordStore(weaponStore, true);
         weapon.closeRecordStore();
         RecordStore.deleteRecordStore(actorSiteStore);
         RecordStore site = RecordStore.openRecordStore(actorSiteStore, true);
         site.closeRecordStore();
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   /**
    * Writes a full save across four stores: the main progress record here, then saveActor, then
    * the hero position record, then saveWeapons. Each block has its own try, so a checked failure
    * in one is printed and the later blocks still run.
    */
   public static void saveGame(Hero hero, GameConfig config) {
      RecordStore store = null;
      ByteArrayOutputStream bytes = null;
      DataOutputStream out = null;

      try {
         // Deleting and recreating makes the new record the first one in a fresh store, so it gets
         // record id 1, which loadGame reads with getRecord(1). The delete needs the store to
         // exist (see ensureStores); otherwise the exception skips this whole record.
         RecordStore.deleteRecordStore(storePrefix);
         store = RecordStore.openRecordStore(storePrefix, true);
         bytes = new ByteArrayOutputStream();
         out = new DataOutputStream(bytes);
         // Main record layout: a count-prefixed list of UTF strings, a count-prefixed byte array,
         // then each level's id and count-prefixed stage flags, then the fixed fields. writeUTF
         // throws for a string longer than 65535 encoded bytes.
         int phaseCount = GameScreen.dramaPhases.size();
         out.writeInt(phaseCount);

         for (int i = 0; i < phaseCount; ++i) {
            out.writeUTF((String) GameScreen.dramaPhases.elementAt(i));
         }

         int flagCount = Enemy.defeatedFlags.length;
         out.writeInt(flagCount);

         for (int i = 0; i < flagCount; ++i) {
            out.writeByte(Enemy.defeatedFlags[i]);
         }

         // Each level takes 2 bytes for its id, 4 for its stage count and 1 per stage, after 4
         // bytes for levelCount. Two levels of three stages take 4 + 2 × (2 + 4 + 3) = 22 bytes.
         int levelCount = Level.levels.length;
         out.writeInt(levelCount);

         for (int i = 0; i < levelCount; ++i) {
            out.writeShort(Level.levels[i].id);
            int stageCount = Level.levels[i].stageStates.length;
            out.writeInt(stageCount);

            for (int j = 0; j < stageCount; ++j) {
               out.writeBoolean(Level.levels[i].stageStates[j].unlocked);
            }
         }

         out.writeUTF(GameScreen.doneMarkers);
         // mapId, currentMapId2 and armorId go through writeShort, which keeps the low 16 bits,
         // and sceneId through writeByte. The reads sign-extend them, so only values in
         // -32768..32767 and -128..127 come back unchanged.
         out.writeShort(MapRenderer.mapId);
         out.writeByte(Level.sceneId);
         out.writeBoolean(GameScreen.dirty);
         out.writeBoolean(GameScreen.dirty2);
         out.writeBoolean(GameScreen.ready);
         out.writeShort(GameScreen.currentMapId2);
         out.writeShort(GameScreen.armorId);
         byte[] data = bytes.toByteArray();
         // An exception before this line leaves the recreated store empty, so hasSavedData then
         // reports false and loadGame skips this record.
         store.addRecord(data, 0, data.length);
      } catch (Exception e) {
         e.printStackTrace();
      } finally {
         try {
            if (bytes != null) {
               bytes.close();
            }
            if (out != null) {
               out.close();
            }
            if (store != null) {
               store.closeRecordStore();
            }
         } catch (Exception e) {
            e.printStackTrace();
         }
      }

      saveActor(hero);
      RecordStore siteStore = null;
      ByteArrayOutputStream siteBytes = null;
      DataOutputStream siteOut = null;

      try {
         GameScreen.resetPurchases();
         RecordStore.deleteRecordStore(actorSiteStore);
         siteStore = RecordStore.openRecordStore(actorSiteStore, true);
         siteBytes = new ByteArrayOutputStream();
         siteOut = new DataOutputStream(siteBytes);
         // Position record: two shorts, a byte, a boolean and two bytes, 8 bytes in all, read back
         // in this order at the end of loadGame. UNIT_W and UNIT_H are static fields of RoleBase,
         // so loading them changes the value seen by every role.
         siteOut.writeShort(hero.offsetX);
         siteOut.writeShort(hero.offsetY);
         siteOut.writeByte(hero.direction);
         siteOut.writeBoolean(hero.flipped);
         siteOut.writeByte(RoleBase.UNIT_W);
         siteOut.writeByte(RoleBase.UNIT_H);
         byte[] data = siteBytes.toByteArray();
         siteStore.addRecord(data, 0, data.length);
      } catch (RecordStoreNotFoundException e) {
         e.printStackTrace();
      } catch (RecordStoreException e) {
         e.printStackTrace();
      } catch (IOException e) {
         e.printStackTrace();
      } finally {
         try {
            if (siteBytes != null) {
               siteBytes.close();
            }
            if (siteOut != null) {
               siteOut.close();
            }
            if (siteStore != null) {
               siteStore.closeRecordStore();
            }
         } catch (Exception e) {
            e.printStackTrace();
         }
      }

      saveWeapons(config);
   }

   /**
    * Stores GameConfig values: three count-prefixed arrays, six base stats, then slotTable row by
    * row with no sizes. Each count is written as one signed byte, so each array must have at most
    * 127 entries for loadWeapons to read it back.
    */
   private static void saveWeapons(GameConfig config) {
      RecordStore store = null;
      ByteArrayOutputStream bytes = null;
      DataOutputStream out = null;

      try {
         GameScreen.resetPurchases();
         RecordStore.deleteRecordStore(weaponStore);
         store = RecordStore.openRecordStore(weaponStore, true);
         bytes = new ByteArrayOutputStream();
         out = new DataOutputStream(bytes);
         byte levelCount = (byte) config.levels.length;
         out.writeByte(levelCount);

         for (byte i = 0; i < levelCount; ++i) {
            out.writeByte(config.levels[i]);
         }

         byte priceCount = (byte) config.prices.length;
         out.writeByte(priceCount);

         for (byte i = 0; i < priceCount; ++i) {
            out.writeShort(config.prices[i]);
         }

         byte soulCount = (byte) config.storedSouls.length;
         out.writeByte(soulCount);

         for (byte i = 0; i < soulCount; ++i) {
            out.writeShort(config.storedSouls[i]);
         }

         out.writeShort(config.baseMaxHp);
         out.writeShort(config.baseMaxMp);
         out.writeShort(config.baseAttack);
         out.writeShort(config.baseDefence);
         out.writeShort(config.baseCritRate);
         out.writeShort(config.baseCritBonus);

         // slotTable is written without dimensions. loadWeapons walks its own slotTable, so both
         // must have the same shape; a 3 × 4 table writes 12 shorts, 24 bytes.
         for (byte row = 0; row < config.slotTable.length; ++row) {
            for (byte column = 0; column < config.slotTable[row].length; ++column) {
               out.writeShort(config.slotTable[row][column]);
            }
         }

         byte[] data = bytes.toByteArray();
         store.addRecord(data, 0, data.length);
      } catch (RecordStoreNotFoundException e) {
         e.printStackTrace();
      } catch (RecordStoreException e) {
         e.printStackTrace();
      } catch (IOException e) {
         e.printStackTrace();
      } finally {
         try {
            if (bytes != null) {
               bytes.close();
            }
            if (out != null) {
               out.close();
            }
            if (store != null) {
               store.closeRecordStore();
            }
         } catch (Exception e) {
            e.printStackTrace();
         }
      }

   }

   /**
    * Writes the hero's level, every bag's items as id and count pairs, ten int attributes, flags,
    * the equipped id and the skill arrays. A bag takes 4 bytes for its count plus 8 per item, so
    * two bags holding 3 and 1 items take 4 + (4 + 24) + (4 + 8) = 44 bytes after the 2-byte level.
    * Only itemId and count of each Item are kept.
    */
   private static void saveActor(Hero hero) {
      RecordStore store = null;
      ByteArrayOutputStream bytes = null;
      DataOutputStream out = null;

      try {
         GameScreen.resetPurchases();
         RecordStore.deleteRecordStore(actorStore);
         store = RecordStore.openRecordStore(actorStore, true);
         bytes = new ByteArrayOutputStream();
         out = new DataOutputStream(bytes);
         out.writeShort(hero.level);
         int bagCount = hero.bags.length;
         out.writeInt(bagCount);

         for (int i = 0; i < bagCount; ++i) {
            int itemCount = hero.bags[i].size();
            out.writeInt(itemCount);

            for (int j = 0; j < itemCount; ++j) {
               Item item = (Item) hero.bags[i].elementAt(j);
               out.writeInt(item.itemId);
               out.writeInt(item.count);
            }
         }

         // The attributes are written in this fixed order, and loadActor reads them in the same
         // sequence. Change both together or every later field shifts.
         out.writeInt(hero.hp);
         out.writeInt(hero.mp);
         out.writeInt(hero.maxHp);
         out.writeInt(hero.maxMp);
         out.writeInt(hero.attack);
         out.writeInt(hero.defense);
         out.writeInt(hero.critChance);
         out.writeInt(hero.critBonus);
         out.writeInt(hero.souls);
         out.writeInt(hero.gold);
         out.writeBoolean(hero.transformed);
         out.writeShort(hero.equippedId);
         out.writeBoolean(hero.doubleSouls);
         out.writeBoolean(hero.boosted);
         // The two skill arrays are prefixed with byte counts, unlike skillLevel below.
         int readyCount = hero.skillReady.length;
         // Counts go out as one byte and loadActor reads them signed, so each skill array must
         // have at most 127 entries.
         out.writeByte(readyCount);

         for (byte i = 0; i < readyCount; ++i) {
            out.writeBoolean(hero.skillReady[i]);
         }

         int expCount = hero.skillExp.length;
         out.writeByte(expCount);

         for (byte i = 0; i < expCount; ++i) {
            out.writeShort(hero.skillExp[i]);
         }

         // No length is written for skillLevel. The reader loops over its own skillLevel array,
         // so both arrays must have the same length or the stream misaligns.
         for (byte i = 0; i < hero.skillLevel.length; ++i) {
            out.writeByte(hero.skillLevel[i]);
         }

         byte[] data = bytes.toByteArray();
         store.addRecord(data, 0, data.length);
      } catch (RecordStoreNotFoundException e) {
         e.printStackTrace();
      } catch (RecordStoreException e) {
         e.printStackTrace();
      } catch (IOException e) {
         e.printStackTrace();
      } finally {
         try {
            if (bytes != null) {
               bytes.close();
            }
            if (out != null) {
               out.close();
            }
            if (store != null) {
               store.closeRecordStore();
            }
         } catch (Exception e) {
            e.printStackTrace();
         }
      }

   }

   /**
    * Writes a record of its own: the active sprite ids, two counters that loadSms later adds to
    * gold and souls, and three flags. activeSprites holds decimal strings that are parsed to ints,
    * so "42" is stored as 42. A non-numeric entry throws NumberFormatException after the delete,
    * so the recreated store stays empty.
    */
   public static void saveSms(Hero hero) {
      RecordStore store = null;
      ByteArrayOutputStream bytes = null;
      DataOutputStream out = null;

      try {
         RecordStore.deleteRecordStore(smsStore);
         store = RecordStore.openRecordStore(smsStore, true);
         bytes = new ByteArrayOutputStream();
         out = new DataOutputStream(bytes);
         int spriteCount = GameScreen.activeSprites.size();
         out.writeInt(spriteCount);

         for (int i = 0; i < spriteCount; ++i) {
            int spriteId = Integer.parseInt((String) GameScreen.activeSprites.elementAt(i));
            out.writeInt(spriteId);
         }

         out.writeInt(GameScreen.counter);
         out.writeInt(GameScreen.frameCount);
         // doubleSouls and boosted are also in the actor record; loadSms overwrites the loaded
         // values with these.
         out.writeBoolean(hero.doubleSouls);
         out.writeBoolean(hero.boosted);
         out.writeBoolean(GameScreen.debug);
         byte[] data = bytes.toByteArray();
         store.addRecord(data, 0, data.length);
      } catch (Exception e) {
         e.printStackTrace();
      } finally {
         try {
            if (bytes != null) {
               bytes.close();
            }
            if (out != null) {
               out.close();
            }
            if (store != null) {
               store.closeRecordStore();
            }
         } catch (Exception e) {
            e.printStackTrace();
         }
      }

   }

   /**
    * Reads the main, actor, weapon and position stores in that order. A missing or empty store is
    * created empty and skipped, so the current values stay. A record shorter than expected stops
    * at the failing field: fields before it take the saved values and the rest keep their old
    * ones.
    */
   public static void loadGame(Hero hero, GameConfig config) {
      RecordStore store = null;
      ByteArrayInputStream bytes = null;
      DataInputStream in = null;

      try {
         store = RecordStore.openRecordStore(storePrefix, true);
         // An empty store skips only this record; the other stores are still loaded below.
         if (store.getNumRecords() > 0) {
            // Id 1 is the only record, because saveGame recreates the store before each write.
            byte[] record = store.getRecord(1);
            bytes = new ByteArrayInputStream(record);
            in = new DataInputStream(bytes);
            int phaseCount = in.readInt();
            // The loaded names replace whatever GameScreen.dramaPhases held before.
            GameScreen.dramaPhases = new Vector();
            for (int i = 0; i < phaseCount; ++i) {
               String phase = in.readUTF();
               GameScreen.dramaPhases.addElement(phase);
            }

            int flagCount = in.readInt();
            // Unlike loadWeapons and the skill arrays in loadActor, these arrays are allocated at
            // the stored sizes, so no earlier length is needed.
            Enemy.defeatedFlags = new byte[flagCount];

            for (int i = 0; i < flagCount; ++i) {
               Enemy.defeatedFlags[i] = in.readByte();
            }

            int levelCount = in.readInt();
            Level.levels = new Level[levelCount];

            for (int i = 0; i < levelCount; ++i) {
               // Each Level is built new with only its id and stage unlock flags set. Its other
               // fields keep whatever the Level and LevelStage constructors give them.
               Level.levels[i] = new Level();
               Level.levels[i].id = in.readShort();
               int stageCount = in.readInt();
               Level.levels[i].stageStates = new LevelStage[stageCount];

               for (int j = 0; j < stageCount; ++j) {
                  Level.levels[i].stageStates[j] = new LevelStage();
                  Level.levels[i].stageStates[j].unlocked = in.readBoolean();
               }
            }

            GameScreen.doneMarkers = in.readUTF();
            MapRenderer.mapId = in.readShort();
            Level.sceneId = in.readByte();
            GameScreen.dirty = in.readBoolean();
            GameScreen.dirty2 = in.readBoolean();
            GameScreen.ready = in.readBoolean();
            GameScreen.currentMapId2 = in.readShort();
            GameScreen.armorId = in.readShort();
         }
      } catch (Exception e) {
         e.printStackTrace();
      } finally {
         try {
            if (store != null) {
               store.closeRecordStore();
            }
            if (bytes != null) {
               bytes.close();
            }
            if (in != null) {
               in.close();
            }
         } catch (Exception e) {
            e.printStackTrace();
         }
      }

      loadActor(hero);
      loadWeapons(config);
      RecordStore siteStore = null;
      ByteArrayInputStream siteBytes = null;
      DataInputStream siteIn = null;

      try {
         siteStore = RecordStore.openRecordStore(actorSiteStore, true);
         // With no position record the method returns here; the finally block still closes the
         // store.
         if (siteStore.getNumRecords() <= 0) {
            return;
         }

         byte[] record = siteStore.getRecord(1);
         siteBytes = new ByteArrayInputStream(record);
         siteIn = new DataInputStream(siteBytes);
         hero.offsetX = siteIn.readShort();
         hero.offsetY = siteIn.readShort();
         hero.direction = siteIn.readByte();
         hero.flipped = siteIn.readBoolean();
         RoleBase.UNIT_W = siteIn.readByte();
         RoleBase.UNIT_H = siteIn.readByte();
      } catch (Exception e) {
         e.printStackTrace();
      } finally {
         try {
            if (siteStore != null) {
               siteStore.closeRecordStore();
            }
            if (siteBytes != null) {
               siteBytes.close();
            }
            if (siteIn != null) {
               siteIn.close();
            }
         } catch (Exception e) {
            e.printStackTrace();
         }
      }

   }

   /**
    * Fills the existing GameConfig arrays in place instead of allocating them, so each must
    * already be at least as long as its stored count. A longer count throws
    * ArrayIndexOutOfBoundsException, which the catch prints, leaving the base stats and slotTable
    * unread.
    */
   private static void loadWeapons(GameConfig config) {
      RecordStore store = null;
      ByteArrayInputStream bytes = null;
      DataInputStream in = null;

      try {
         store = RecordStore.openRecordStore(weaponStore, true);
         if (store.getNumRecords() <= 0) {
            return;
         }

         byte[] record = store.getRecord(1);
         bytes = new ByteArrayInputStream(record);
         in = new DataInputStream(bytes);
         byte levelCount = in.readByte();

         for (byte i = 0; i < levelCount; ++i) {
            config.levels[i] = in.readByte();
         }

         byte priceCount = in.readByte();

         for (byte i = 0; i < priceCount; ++i) {
            config.prices[i] = in.readShort();
         }

         byte soulCount = in.readByte();

         for (byte i = 0; i < soulCount; ++i) {
            config.storedSouls[i] = in.readShort();
         }

         config.baseMaxHp = in.readShort();
         config.baseMaxMp = in.readShort();
         config.baseAttack = in.readShort();
         config.baseDefence = in.readShort();
         config.baseCritRate = in.readShort();
         config.baseCritBonus = in.readShort();

         // The loop bounds come from the current slotTable, matching how saveWeapons wrote it
         // without sizes.
         for (byte row = 0; row < config.slotTable.length; ++row) {
            for (byte column = 0; column < config.slotTable[row].length; ++column) {
               config.slotTable[row][column] = in.readShort();
            }
         }
      } catch (Exception e) {
         e.printStackTrace();
      } finally {
         try {
            if (store != null) {
               store.closeRecordStore();
            }
            if (bytes != null) {
               bytes.close();
            }
            if (in != null) {
               in.close();
            }
         } catch (Exception e) {
            e.printStackTrace();
         }
      }

   }

   /**
    * Replaces the bag array with new Vectors of new Item objects and assigns the attributes in the
    * order saveActor wrote them.
    */
   private static void loadActor(Hero hero) {
      RecordStore store = null;
      ByteArrayInputStream bytes = null;
      DataInputStream in = null;

      try {
         store = RecordStore.openRecordStore(actorStore, true);
         if (store.getNumRecords() <= 0) {
            return;
         }

         byte[] record = store.getRecord(1);
         bytes = new ByteArrayInputStream(record);
         in = new DataInputStream(bytes);
         hero.level = in.readShort();
         int bagCount = in.readInt();
         hero.bags = new Vector[bagCount];

         for (int i = 0; i < bagCount; ++i) {
            hero.bags[i] = new Vector();
            int itemCount = in.readInt();

            for (int j = 0; j < itemCount; ++j) {
               int itemId = in.readInt();
               int count = in.readInt();
               // count is set after construction, so the saved amount wins over whatever the
               // constructor sets.
               Item item = new Item(itemId);
               item.count = count;
               hero.bags[i].addElement(item);
            }
         }

         hero.hp = in.readInt();
         hero.mp = in.readInt();
         hero.maxHp = in.readInt();
         hero.maxMp = in.readInt();
         hero.attack = in.readInt();
         hero.defense = in.readInt();
         hero.critChance = in.readInt();
         hero.critBonus = in.readInt();
         hero.souls = in.readInt();
         hero.gold = in.readInt();
         hero.transformed = in.readBoolean();
         hero.equippedId = in.readShort();
         hero.doubleSouls = in.readBoolean();
         hero.boosted = in.readBoolean();
         // The skill arrays are not reallocated. skillReady and skillExp must already be at least
         // as long as the stored counts.
         byte readyCount = in.readByte();

         for (byte i = 0; i < readyCount; ++i) {
            hero.skillReady[i] = in.readBoolean();
         }

         byte expCount = in.readByte();

         for (byte i = 0; i < expCount; ++i) {
            hero.skillExp[i] = in.readShort();
         }

         for (byte i = 0; i < hero.skillLevel.length; ++i) {
            hero.skillLevel[i] = in.readByte();
         }
      } catch (Exception e) {
         e.printStackTrace();
      } finally {
         try {
            if (store != null) {
               store.closeRecordStore();
            }
            if (bytes != null) {
               bytes.close();
            }
            if (in != null) {
               in.close();
            }
         } catch (Exception e) {
            e.printStackTrace();
         }
      }

   }

   /**
    * Restores the record written by saveSms, turning each sprite id back into a decimal string, so
    * 42 becomes "42". A missing or empty store returns before anything changes.
    */
   public static void loadSms(Hero hero) {
      RecordStore store = null;
      ByteArrayInputStream bytes = null;
      DataInputStream in = null;

      try {
         store = RecordStore.openRecordStore(smsStore, true);
         if (store.getNumRecords() <= 0) {
            return;
         }

         byte[] record = store.getRecord(1);
         bytes = new ByteArrayInputStream(record);
         in = new DataInputStream(bytes);
         int spriteCount = in.readInt();
         // A fresh Vector replaces the old list, so the loaded ids are not merged with entries
         // already present.
         GameScreen.activeSprites = new Vector();

         for (int i = 0; i < spriteCount; ++i) {
            int spriteId = in.readInt();
            GameScreen.activeSprites.addElement("" + spriteId);
            // Every restored sprite id is also added to the hero as an item.
            hero.addItem(new Item(spriteId));
         }

         // These values are added to gold and souls rather than assigned. This must run after
         // loadGame has set them, and each extra call adds the amounts again.
         GameScreen.counter = in.readInt();
         hero.gold += GameScreen.counter;
         GameScreen.frameCount = in.readInt();
         hero.souls += GameScreen.frameCount;
         // These overwrite the doubleSouls and boosted values that loadActor set from the actor
         // record.
         hero.doubleSouls = in.readBoolean();
         hero.boosted = in.readBoolean();
         GameScreen.debug = in.readBoolean();
      } catch (Exception e) {
         e.printStackTrace();
      } finally {
         try {
            if (store != null) {
               store.closeRecordStore();
            }
            if (bytes != null) {
               bytes.close();
            }
            if (in != null) {
               in.close();
            }
         } catch (Exception e) {
            e.printStackTrace();
         }
      }

   }
}
