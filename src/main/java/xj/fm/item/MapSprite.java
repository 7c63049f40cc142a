/*
 * Turns a map's text script into game objects, and draws one item on the map as either a static
 * icon or an animated sprite. loadMapScript clears the shared GameScreen lists, reads the script,
 * and hands the all-phase block to parseScript and parseBossEvents, then the drama block to
 * parseDramaPhases. parseScript builds roles, areas, the must-event steps, event groups and props,
 * in that order, each from its own "@xxxStart"/"@xxxEnd" block. Every event line passes through
 * parseEventList, which builds Event objects and appends them to a caller-owned Vector;
 * createEvent covers part of the event names. All results are stored in static GameScreen fields,
 * so each load replaces or extends what the previous one left there.
 */
package xj.fm.item;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.game.enemy.RoleBase;
import app.game.enemy.RoleSprite;
import xj.fm.event.DialogEvent;
import xj.fm.event.Event;
import xj.fm.event.MoveEvent;
import xj.fm.event.OptionEvent;
import xj.fm.event.PointEvent;
import xj.fm.event.SpawnEvent;
import xj.fm.event.TextEvent;
import xj.fm.game.GameScreen;
import app.model.MapRenderer;
import app.save.DrawUtil;
import app.save.FrameRect;
import app.save.MapData;
import xj.fm.sprite.SpriteFrame;

/**
 * A map item that is placed at a point and drawn relative to the renderer's scroll offset. Kind 0
 * is one icon from a strip image, and kind 1 is an animation from MapData.
 */
public class MapSprite {

	/**
	 * Chosen in the constructor: 0 loads a static image and 1 loads an animation. Any other value
	 * loads neither.
	 */
	private int kind;
	public short x;
	public short y;
	public int itemId;
	/**
	 * Hit box in map coordinates, filled by the constructor and drawn as an outline in debug mode.
	 */
	public FrameRect bounds;
	public int state;
	/**
	 * When false, draw returns at once and nothing is painted.
	 */
	public boolean visible;

	private Image staticImage;
	private MapData animImage;
	/**
	 * Current animation cell for kind 1. draw advances it and wraps it to 0.
	 */
	private short frame;

	/**
	 * The given point is the item's anchor, and the stored x/y become the top-left corner of the
	 * box. For a kind 0 strip 280x20 placed at (100,200), y becomes 180 and bounds is
	 * (100,180,20,20). For kind 1 at (300,400), bounds is (258,348,42,52).
	 */
	public MapSprite(int kind, int itemId, short x, short y) {
		this.visible = true;
		this.itemId = itemId;
		this.kind = kind;
		this.bounds = new FrameRect();
		switch (kind) {
		case 0:
			// the icon strip holds 14 frames side by side
			this.staticImage = ItemCategory.loadIcon(kind);
			this.x = x;
			// Subtracting the image height makes the given y the bottom edge of the icon.
			this.y = (short) (y - staticImage.getHeight());
			// Each frame is one fourteenth of the strip width, so a 280-pixel strip gives a
			// 20-pixel-wide box.
			this.bounds.set(this.x, this.y, staticImage.getWidth()
					/ 14, staticImage.getHeight());
			break;
		case 1:
			// The animation box is fixed at 42x52 and placed so that its bottom-right corner is
			// the given point.
			this.animImage = ItemCategory.loadAnimation(kind);
			this.x = (short) (x - 42);
			this.y = (short) (y - 52);
			this.bounds.set(this.x, this.y, 42, 52);
			break;
		}
	}

	/**
	 * Leaves every field at its default: bounds is null, visible is false, and no image is loaded.
	 */
	public MapSprite() {
	}

	/**
	 * Draws at map position minus MapRenderer.scrollX/scrollY. The item's quality, looked up by
	 * itemId on each call, is passed to the drawing helper in both branches. For kind 1, each call
	 * on an even frame counter also advances the animation.
	 */
	public final void draw(Graphics g) {
		if (!this.visible) {
			return;
		}
		if (this.kind == 0) {
			// Passes the one-fourteenth cell width and the quality together, so DrawUtil receives
			// both the cell size and the quality value.
			DrawUtil.drawGlyph(g, this.staticImage, (this.x - MapRenderer.scrollX), (this.y - MapRenderer.scrollY), this.staticImage.getWidth()
					/ 14, this.staticImage.getHeight(), ItemRegistry.findItem(this.itemId).quality);
		} else {
			// Adding 21 and 52 moves from the box's top-left corner back to the bottom centre of
			// the 42x52 box. With this.x=258 and this.y=348, the sprite is drawn at (279,400)
			// before scrolling.
			DrawUtil.drawSprite(g, this.animImage, (this.x + 21 - MapRenderer.scrollX), (this.y + 52 - MapRenderer.scrollY), ItemRegistry.findItem(this.itemId).quality, this.frame,
					false);
			// Advances only when the counter is even. The counter and the debug flag come from
			// xj.fm.screen.GameScreen, which is a different class from the imported
			// xj.fm.game.GameScreen used by the parsers.
			if (xj.fm.screen.GameScreen.frameCounter % 2 == 0) {
				// The last cell index is cellCount minus 1. With 4 cells the frame runs 0,1,2,3
				// and then returns to 0.
				if (this.frame < MapData.cellCount(animImage, ItemRegistry.findItem(this.itemId).quality) - 1) {
					this.frame++;
				} else {
					this.frame = 0;
				}
			}
		}
		// Outlines the hit box in red, shifted by the same scroll offset as the sprite.
		if (xj.fm.screen.GameScreen.isDebug) {
			DrawUtil.drawFrameRect(g, 0xFF0000, this.bounds, MapRenderer.scrollX, MapRenderer.scrollY);
		}
	}

	/**
	 * Loads "/maps/<mapId>.ar". For example, mapId 5 reads "/maps/5.ar". The parsers only append,
	 * so the lists and the hero's event groups are cleared first. A missing or empty file still
	 * leaves everything cleared.
	 */
	public static void loadMapScript() {
		// Clears roles, areas and the boss message list, which parseScript and parseBossEvents
		// refill by appending.
		GameScreen.entries.removeAllElements();
		GameScreen.roleSprites.removeAllElements();
		GameScreen.messages.removeAllElements();
		if (GameScreen.player != null) {
			GameScreen.player.clearGroups();
		}
		// Reset here; parseEventList sets it again when any BOSS_APPEAR_EVENT record is parsed.
		GameScreen.mapHasBoss = false;
		String resource = new StringBuffer().append("/maps/")
				.append(MapRenderer.mapId).append(".ar").toString();
		// The map id comes from MapRenderer, so it must be set before this is called.
		String text = DrawUtil.readText(resource);
		if (text == null || text.equals("")) {
			System.gc();
			return;
		}
		int index = 0;
		// Without an "@phaseAllStart" marker nothing is parsed, not even the drama block, and the
		// lists stay empty.
		index = text.indexOf("@phaseAllStart", 0);
		if (index != -1) {
			int phaseAllStart = text.indexOf("\r\n", index);
			int phaseAllEnd = text.indexOf("@phaseAllEnd", phaseAllStart);
			// The block starts one character after the "\r" of the marker's line ending, so the
			// parsed text begins with "\n".
			String phasesAllText = text.substring(phaseAllStart + 1,
					phaseAllEnd);
			// Roles, areas and events are parsed before the drama phases, so each phase adds to
			// the lists built here.
			MapSprite.parseScript(phasesAllText);
			// Boss after-battle events are read only from the all-phase block and never from drama
			// phases.
			MapSprite.parseBossEvents(phasesAllText);
			index = text.indexOf("@phaseDramaAllStart", 0);
			if (index == -1) {
				System.gc();
			} else {
				int phaseDramaAllStart = text.indexOf("\r\n", index);
				int phaseDramaAllEnd = text.indexOf("@phaseDramaAllEnd",
						phaseDramaAllStart);
				String phaseDramaAllText = text.substring(phaseDramaAllStart + 1,
						phaseDramaAllEnd);
				// Drama phases are only looked for when the all-phase block exists.
				MapSprite.parseDramaPhases(phaseDramaAllText);
			}
		}
		System.gc();
	}

	/**
	 * Order matters: roles and areas from this text are added before the event groups are attached
	 * to them. Must-event steps come before props, and props are replaced last. This method is
	 * called once for the main block and again for each drama phase.
	 */
	public static void parseScript(String text) {
		int index = 0;
		int id;
		// Each "@roleStart".."@roleEnd" pair adds one RoleSprite. The loop moves on by searching
		// for the next start after the current end.
		index = text.indexOf("@roleStart", 0);
		while (index != -1) {
			int end = text.indexOf("@roleEnd", index);
			// The "+1" drops the leading "@" of the start marker. The keys are then found inside
			// this slice, so a key belonging to a later role is never read.
			String scriptNPC = text.substring(index + 1, end);
			// The same index variable ends the loop: a role block without "@id" leaves index at
			// -1, and no later role blocks are read.
			index = scriptNPC.indexOf("@id", 0);
			if (index != -1) {
				int sid = scriptNPC.indexOf("=", index);
				int enid = scriptNPC.indexOf("\r\n", sid);
				id = Integer.parseInt(scriptNPC.substring(sid + 1, enid));

				short x = 0;
				short y = 0;
				// -1 means no facing call. Only the exact values "left" and "right" change it.
				int dir = -1;

				index = scriptNPC.indexOf("@x", 0);
				if (index != -1) {
					sid = scriptNPC.indexOf("=", index);
					enid = scriptNPC.indexOf("\r\n", sid);
					x = Short.parseShort(scriptNPC.substring(sid + 1, enid));
				}

				index = scriptNPC.indexOf("@y", 0);
				if (index != -1) {
					sid = scriptNPC.indexOf("=", index);
					enid = scriptNPC.indexOf("\r\n", sid);
					y = Short.parseShort(scriptNPC.substring(sid + 1, enid));
				}

				// "left" becomes 1, which calls setFacingRight, and "right" becomes 2, which calls
				// setFacingLeft.
				index = scriptNPC.indexOf("@dir", 0);
				if (index != -1) {
					sid = scriptNPC.indexOf("=", index);
					enid = scriptNPC.indexOf("\r\n", sid);
					String dirStr = scriptNPC.substring(sid + 1, enid);
					if (dirStr.equals("left")) {
						dir = 1;
					} else if (dirStr.equals("right")) {
						dir = 2;
					}
				}

				// Every script role is built with type byte 2. x and y default to 0 when their
				// keys are missing.
				RoleBase role = new RoleSprite((byte) 2, id, x,
						y);
				if (dir == 1) {
					role.setFacingRight();
				} else if (dir == 2) {
					role.setFacingLeft();
				}
				// Roles go to roleSprites; areas go to entries below.
				GameScreen.roleSprites.addElement(role);

				// Searched in the full text from the current end, so the next role is the next
				// start marker after this role's end marker.
				index = text.indexOf("@roleStart", end);
			}
		}

		// Areas follow the same block pattern as roles. Each block becomes a SpawnEvent of type 1
		// in GameScreen.entries.
		index = text.indexOf("@areaStart", 0);
		String value = null;
		short x = 0;
		short y = 0;
		short width = 0;
		short height = 0;
		// These are declared outside the loop, which is why each area resets them once its "@id"
		// is found, so values never carry over from the previous area.
		int dir = 0;

		while (index != -1) {
			int end = text.indexOf("@areaEnd", index);
			// Unlike the role slice, this one keeps the leading "@".
			String areaString = text.substring(index, end);
			index = areaString.indexOf("@id", 0);
			if (index != -1) {
				x = 0;
				y = 0;
				width = 0;
				height = 0;
				dir = 0;
				int sid = areaString.indexOf("=", index);
				int enid = areaString.indexOf("\r\n", sid);
				id = Integer
						.parseInt(areaString.substring(sid + 1, enid));
				index = areaString.indexOf("@x", 0);
				if (index != -1) {
					sid = areaString.indexOf("=", index);
					enid = areaString.indexOf("\r\n", sid);
					value = areaString.substring(sid + 1, enid);
					x = Short.parseShort(value);
				}
				index = areaString.indexOf("@y", 0);
				if (index != -1) {
					sid = areaString.indexOf("=", index);
					enid = areaString.indexOf("\r\n", sid);
					value = areaString.substring(sid + 1, enid);
					y = Short.parseShort(value);
				}
				index = areaString.indexOf("@width", 0);
				if (index != -1) {
					sid = areaString.indexOf("=", index);
					enid = areaString.indexOf("\r\n", sid);
					value = areaString.substring(sid + 1, enid);
					width = Short.parseShort(value);
				}
				index = areaString.indexOf("@height", 0);
				if (index != -1) {
					sid = areaString.indexOf("=", index);
					enid = areaString.indexOf("\r\n", sid);
					value = areaString.substring(sid + 1, enid);
					height = Short.parseShort(value);
				}
				// Area direction is "left"/"up" for 1 and "right"/"down" for 2. Any other present
				// value gives 3, and a missing key leaves 0.
				index = areaString.indexOf("@dir", 0);
				if (index != -1) {
					sid = areaString.indexOf("=", index);
					enid = areaString.indexOf("\r\n", sid);
					value = areaString.substring(sid + 1, enid);
					if (value.equals("left") || value.equals("up")) {
						dir = 1;
					} else if (value.equals("right")
							|| value.equals("down")) {
						dir = 2;
					} else {
						dir = 3;
					}
				}
				SpawnEvent area = new SpawnEvent((short) 1,
						id, x, y, width, height, (byte) dir);
				GameScreen.entries.addElement(area);

				// As with roles, a block without "@id" stops the area loop.
				index = text.indexOf("@areaStart", end);
			}
		}

		// The must-event block is optional, and only its first "@beS".."@beE" group is read. Its
		// steps replace GameScreen.choices, which is set to null first so that a block without a
		// group leaves no steps.
		index = text.indexOf("@mustEventStart", 0);
		if (index != -1) {
			int mustEventStartIndex = index;
			index = text.indexOf("@mustEventEnd", mustEventStartIndex);
			String mustEventText = text.substring(mustEventStartIndex + 1,
					index);
			GameScreen.choices = null;

			// The slice starts one character past "@beS", so the first line is the remainder of
			// that marker's line.
			index = mustEventText.indexOf("@beS", 0);
			if (index != -1) {
				int recordStart = index;
				int recordEnd = mustEventText.indexOf("@beE", recordStart);
				String groupEvent = mustEventText.substring(recordStart + 1,
						recordEnd);

				// the first record is read from the very start of the block
				index = 0;
				// Receives the event vectors from parseEventList directly, without the
				// bid/auto/hint header that parseEventGroup adds.
				Vector steps = new Vector();

				// Each pass hands one line, ending before its "\r\n", to parseEventList. The next
				// pass starts at the next "@eid" after that line, so lines without "@eid" between
				// records are skipped.
				while (index != -1) {
					int eend = groupEvent.indexOf("\r\n", index);
					String event = groupEvent.substring(index, eend);
					parseEventList(event, steps);
					index = groupEvent.indexOf("@eid", eend);
				}
				GameScreen.choices = steps;
			}
		}

		// Attaches event groups to the roles and areas added above, then replaces the props.
		parseRoleAndAreaEvents(text);
		parseProperties(text);
	}

	public static void parseProperties(String text) {
		// Cleared on every call. parseScript calls this for the main script and for each drama
		// phase, so a phase text without a prop block leaves props null.
		GameScreen.props = null;
		int propAllStart = -1;
		int propAllEnd = -1;
		propAllStart = text.indexOf("@propAllStart", 0);
		if (propAllStart == -1) {
			return;
		}
		// Moves the start to the end of the marker's line, so the block text begins after it.
		propAllStart = text.indexOf("\r\n", propAllStart);
		propAllEnd = text.indexOf("@propAllEnd", propAllStart);
		String propAllText = text.substring(propAllStart + 1, propAllEnd);

		int start = 0;
		int index = -1;
		int id;
		String value;
		Vector spriteFrames = new Vector();
		SpriteFrame sf = null;
		// Entries are scanned in text order, and props keeps that order.
		start = propAllText.indexOf("@propStart", 0);
		while (start != -1) {
			index = propAllText.indexOf("@propEnd", start);
			String propAloneText = propAllText.substring(start, index);

			// Missing or empty keys keep their defaults: id -1, type -1, money 0, x 0 and y 0.
			id = -1;
			value = DrawUtil.extractValue(propAloneText, "@id", "\r\n");
			if (!(value == null || value.equals("")))
				id = Integer.parseInt(value);

			byte type = -1;
			value = DrawUtil.extractValue(propAloneText, "@type", "\r\n");
			if (!(value == null || value.equals("")))
				type = Byte.parseByte(value);

			int money = 0;
			value = DrawUtil.extractValue(propAloneText, "@money", "\r\n");
			if (!(value == null || value.equals("")))
				money = Integer.parseInt(value);

			// "@item=3,7,12" is split on each comma into "3", "7" and "12". The text after the
			// last comma is always added, so a value with no comma yields one element.
			String itemText = DrawUtil.extractValue(propAloneText, "@item", "\r\n");
			Vector itemList = new Vector();
			if (!(itemText == null || itemText.equals(""))) {
				int next = 0;
				int comma = itemText.indexOf(",", 0);
				while (comma != -1) {
					String f = itemText.substring(next, comma);
					itemList.addElement(f);
					next = comma + 1;
					comma = itemText.indexOf(",", next);
				}
				itemList.addElement(itemText.substring(next, itemText.length()));
			}

			short x = 0;
			value = DrawUtil.extractValue(propAloneText, "@x", "\r\n");
			if (!(value == null || value.equals("")))
				x = Short.parseShort(value);

			short y = 0;
			value = DrawUtil.extractValue(propAloneText, "@y", "\r\n");
			if (!(value == null || value.equals("")))
				y = Short.parseShort(value);

			// The string pieces are converted to ints here, so a piece that is not a number throws
			// NumberFormatException. An entry without "@item" gets a zero-length array.
			int[] itemIds = new int[itemList.size()];
			for (int i = 0; i < itemIds.length; i++) {
				itemIds[i] = Integer
						.parseInt((String) itemList.elementAt(i));
			}
			itemList.removeAllElements();
			sf = new SpriteFrame(id, money, type, x,
					y, itemIds);
			spriteFrames.addElement(sf);

			// The next entry is searched after this entry's "@propEnd".
			start = propAllText.indexOf("@propStart", index);
		}
		// Assigned only after every entry has been built, so props stays null until the whole
		// block has parsed.
		GameScreen.props = spriteFrames;
	}

	/**
	 * Runs parseScript on each drama phase listed in GameScreen.dramaPhases, in list order. The
	 * phase numbers are parsed as ints, and phases without a block in the text are skipped.
	 */
	public static void parseDramaPhases(String text) {
		// dramaPhases holds phase numbers as strings. With no phases, no drama text is parsed.
		if (GameScreen.dramaPhases == null || GameScreen.dramaPhases.size() <= 0) {
			return;
		}
		int size = GameScreen.dramaPhases.size();

		int phaseIndex = 0;
		int dramaStartIndex = 0;
		int dramaEndIndex = 0;
		for (int i = 0; i < size; i++) {
			phaseIndex = Integer.parseInt((String) GameScreen.dramaPhases.elementAt(i));
			// Phase "2" builds the marker "@phaseDrama2Start". Because "Start" follows the number
			// directly, phase 1 does not match "@phaseDrama12Start".
			dramaStartIndex = text.indexOf("@phaseDrama" + phaseIndex
					+ "Start", 0);
			if (dramaStartIndex != -1) {
				// Moves past the start marker's line, as loadMapScript does for the all-phase
				// block.
				dramaStartIndex = text.indexOf("\r\n", dramaStartIndex);
				// The end marker is searched from the beginning of the text, not from the start
				// marker.
				dramaEndIndex = text.indexOf("@phaseDrama" + phaseIndex
						+ "End", 0);
				String dramaString = text.substring(dramaStartIndex + 1,
						dramaEndIndex);
				// parseScript only appends roles, areas and event groups. A phase therefore adds
				// to what the main script built, but it does replace props and, if it has
				// a must-event block, choices.
				MapSprite.parseScript(dramaString);
			}
		}
	}

	public static void parseBossEvents(String text) {
		int bossAfterBattleAllStart = text.indexOf(
				"@afterBattleBossAllStart", 0);
		if (bossAfterBattleAllStart == -1) {
			return;
		}
		int bossAfterBattleAllEnd = text.indexOf(
				"@afterBattleBossAllEnd", bossAfterBattleAllStart);
		// Nothing is read when the after-battle block is absent, so messages stays as
		// loadMapScript cleared it.
		String bossAfterBattleAll = text.substring(
				bossAfterBattleAllStart, bossAfterBattleAllEnd);
		int bossAfterBattleStart = bossAfterBattleAll.indexOf(
				"@bossEventStart", 0);
		Vector evs = null;
		// Records are visited in text order. The next search starts from this record's end marker.
		while (bossAfterBattleStart != -1) {
			int recordStart;
			int recordEnd;
			int eend = bossAfterBattleAll.indexOf(
					"@bossEventEnd",
					bossAfterBattleStart);
			String bossEvent = bossAfterBattleAll.substring(
					bossAfterBattleStart + 1, eend);

			// A record without "@id" is skipped, but the loop continues with the next record.
			int bossIdFirstIndex = bossEvent.indexOf(
					"@id", 0);
			if (bossIdFirstIndex != -1) {
				int idStart = bossEvent.indexOf("=",
						bossIdFirstIndex);
				int idEnd = bossEvent.indexOf("\r\n", idStart);
				int bossId = Integer.parseInt(bossEvent.substring(
						idStart + 1, idEnd));

				int startIndex = 0;
				// A fresh Vector per boss, so the records never share event lists.
				evs = new Vector();
				startIndex = bossEvent
						.indexOf("@beS", 0);
				// Without "@beS" the vector is dropped, and that boss adds nothing to messages.
				if (startIndex != -1) {
					int bs = startIndex;
					int be = bossEvent.indexOf(
							"@beE", bs);
					bs += 1;
					String groupEvent = bossEvent.substring(bs, be);
					// Unlike the must-event loop, the first record starts at the first "@eid" in
					// the group, not at offset 0.
					recordStart = groupEvent.indexOf(
							"@eid", 0);
					// The boss id goes in first so that readers of messages can match the list to
					// a boss.
					evs.addElement(String.valueOf(bossId));
					String event = null;

					// One line per "@eid", each ending at its "\r\n".
					while (recordStart != -1) {
						recordEnd = groupEvent.indexOf("\r\n", recordStart);
						event = groupEvent.substring(recordStart, recordEnd);
						parseEventList(event, evs);
						recordStart = groupEvent.indexOf("@eid",
								recordEnd);
					}
					GameScreen.messages.addElement(evs);
				}
			}
			bossAfterBattleStart = bossAfterBattleAll.indexOf(
					"@bossEventStart", eend);
		}
	}

	public static void parseRoleAndAreaEvents(String text) {
		int index;
		int end;
		index = text.indexOf("@roleEventStart", 0);
		while (index != -1) {
			end = text.indexOf("@roleEventEnd", index);
			String scriptRole = text.substring(index + 1, end);
			// The "+1" drops the "@" of the start marker before the block is passed on.
			parseEventGroup(scriptRole, (byte) 1);
			index = text.indexOf("@roleEventStart", end);
		}
		index = text.indexOf("@areaEventStart", 0);
		while (index != -1) {
			end = text.indexOf("@areaEventEnd", index);
			String scriptRole = text.substring(index + 1, end);
			parseEventGroup(scriptRole, (byte) 2);
			index = text.indexOf("@areaEventStart", end);
		}

	}

	public static void parseEventGroup(String text, byte shape) {
		int index;
		int sid;
		int enid;

		int id = -1;
		int bid = -1;

		Vector vectorEvent = null;

		index = text.indexOf("@id", 0);
		if (index != -1) {
			sid = text.indexOf("=", index);
			enid = text.indexOf("\r\n", sid);
			id = Integer.parseInt(text.substring(sid + 1, enid));

			vectorEvent = new Vector();
			// "@beS" is searched only after the id's "=", so it must come after "@id" in the
			// block.
			if ((index = text.indexOf("@beS", sid)) != -1) {
				int bidStart = index;
				int bidEnd = text.indexOf("@beE", bidStart);
				// Only the first "@beS".."@beE" group of the block is used.
				String groupEvent = text.substring(bidStart + 1, bidEnd);
				index = groupEvent.indexOf(
						"@bid", 0);
				sid = groupEvent.indexOf("=", index);
				enid = groupEvent.indexOf("\r\n", sid);
				bid = Integer.parseInt(groupEvent.substring(sid + 1, enid));

				// groups already marked as done are skipped
				if (!GameScreen.isMarked(String.valueOf(bid))) {
					// True if "@auto" appears anywhere in the group, whatever value follows it.
					boolean auto = groupEvent.indexOf(
							"@auto", 0) != -1;
					// The hint id is parsed without a default, so the group must contain
					// "@hintId=" followed by a number.
					index = groupEvent.indexOf("@hintId", 0);
					sid = groupEvent.indexOf("=", index);
					enid = groupEvent.indexOf("\r\n", sid);
					int hintId = Integer.parseInt(groupEvent.substring(sid + 1,
							enid));
					String event = null;

					// Event lines are searched from the hint's "=", so they are expected to come
					// after "@hintId".
					int gs = groupEvent.indexOf("@eid", sid);
					// The header order is fixed: bid, Boolean auto, hintId. Consumers index the
					// group by these three positions before the event vectors start.
					vectorEvent.addElement(String.valueOf(bid));
					vectorEvent.addElement(new Boolean(auto));
					vectorEvent.addElement(String.valueOf(hintId));

					while (gs != -1) {
						int ge = groupEvent.indexOf("\r\n", gs);
						event = groupEvent.substring(gs, ge);
						parseEventList(event, vectorEvent);
						gs = groupEvent.indexOf("@eid", ge);
					}
				}
				// This is never true for a marked bid, because the header is only added in the
				// unmarked branch.
				if (vectorEvent.size() > 0) {
					// shape 1 attaches to a role, 2 to an area, and 3 to the unit that findEnemy
					// returns. The group is dropped if no target with this id exists.
					if (shape == 1) {
						RoleBase actor = GameScreen.findUnit(id);
						if (actor != null) {
							actor.addGroup(vectorEvent);
						}
						return;
					}
					if (shape == 2) {
						// In debug mode, area id 100001 receives no event group.
						if (GameScreen.debug && id == 100001) {
							return;
						}
						// An area's links list is created on first use, and each later group for
						// the same area is appended to it.
						SpawnEvent area = GameScreen.findItem(id);
						if (area != null) {
							if (area.links == null) {
								area.links = new Vector();
							}
							area.links.addElement(vectorEvent);
						}
						return;
					}
					if (shape == 3) {
						RoleBase enemy = GameScreen.findEnemy(id);
						if (enemy != null) {
							enemy.addGroup(vectorEvent);
						}
					}
				}
			}
		}
	}

	public static void parseEventList(String recordString, Vector vectorEvent) {
		int end;
		short typeCode = 0;
		// "|" separates the fields inside a record, as in "SPEAK_EVENT|@rid=3|@talk=...".
		String sp = "|";

		String eventId = "@eid";
		int speakerId = -1;
		String value = null;
		// Each record's events are collected in evs first, so the movie-mode wrappers below can be
		// placed around the whole batch.
		int recordIndex = recordString.indexOf(eventId, 0);
		Vector evs = new Vector();
		while (recordIndex != -1) {
			typeCode = 0;
			// A record's text starts after the first "=" following "@eid", so the segment begins
			// with the event name.
			int equalsIndex = recordString.indexOf("=", recordIndex);
			recordIndex = recordString.indexOf(eventId, equalsIndex);
			// The segment runs up to the next "@eid", or to the end of the line for the last
			// record.
			String segment = (recordIndex == -1) ? recordString
					.substring(equalsIndex + 1) : recordString.substring(
					equalsIndex + 1, recordIndex);

			end = 0;
			Event settingEvent = null;
			// The name ends at the first "|". With no fields, the whole segment is the name.
			end = segment.indexOf(sp, 0);
			if (end == -1) {
				end = segment.length();
			}

			// Names are compared exactly and are case-sensitive. Each branch below reads its own
			// keys and sets a numeric type code that is stored in the Event.
			String eid = segment.substring(0, end);
			if (eid.equals("SPEAK_EVENT")) {
				speakerId = -1;

				RoleBase role = null;
				value = DrawUtil.extractValue(segment, "@rid", sp);
				// The speaking role is looked up only when "@rid" has a value. Otherwise role
				// stays null and speakerId stays -1.
				if (!value.trim().equals("")) {
					speakerId = Integer.parseInt(value);

					role = GameScreen.findUnit(speakerId);
				}
				value = DrawUtil.extractValue(segment, "@isTurn", sp);
				boolean isTurn = false;
				// Only "T" sets isTurn. "F", any other value, or no value leaves it false.
				if (!(value == null || value.equals(""))) {
					if (value.equals("F"))
						isTurn = false;
					else if (value.equals("T"))
						isTurn = true;
				}
				value = DrawUtil.extractValue(segment, "@talk", sp);
				typeCode = 0;
				// Type code 0: a dialog line with its speaker role, speaker id and turn flag.
				settingEvent = new DialogEvent(typeCode, value, role,
						speakerId, isTurn);
			} else if (eid.equals("STAGE_CHANGE_EVENT")) {
				// @stage, @x and @y are parsed without a default, so they must be present. @dir is
				// optional: "up"/"left" gives 1, "right"/"down" gives 2, and otherwise 0.
				short stage = Short.parseShort(DrawUtil.extractValue(segment, "@stage", sp));
				value = DrawUtil.extractValue(segment, "@dir", sp);
				int dir = 0;
				if (!(value == null || value.equals(""))) {
					if (value.equals("up") || value.equals("left"))
						dir = 1;
					else if (value.equals("right") || value.equals("down"))
						dir = 2;
				}
				short x = Short.parseShort(DrawUtil.extractValue(segment, "@x", sp));
				short y = Short.parseShort(DrawUtil.extractValue(segment, "@y", sp));
				typeCode = 3;
				// Type code 3. This type also triggers the movie-off/on wrapping below.
				settingEvent = new MoveEvent(typeCode, stage, (byte) dir, x, y);
			} else if (eid.equals("FOCUS_MOVE_EVENT")) {
				// Type code 4 moves the focus point. Speed and destination default to 0.
				short speed = 0;
				value = DrawUtil.extractValue(segment, "@speed", sp);
				if (!(value == null || value.equals("")))
					speed = Short.parseShort(value);

				short destX = 0;
				value = DrawUtil.extractValue(segment, "@destX", sp);
				if (!(value == null || value.equals("")))
					destX = Short.parseShort(value);

				short destY = 0;
				value = DrawUtil.extractValue(segment, "@destY", sp);
				if (!(value == null || value.equals("")))
					destY = Short.parseShort(value);

				typeCode = 4;
				settingEvent = new PointEvent(typeCode, speed, destX,
                        destY);
			} else if (eid.equals("MOVIE_EVENT")) {
				// Type code 2 is the same code the wrappers below use. Only the exact string
				// "true" turns it on.
				boolean isOnOff = false;

				value = DrawUtil.extractValue(segment, "@isOnOff", sp);
				if (!(value == null || value.equals(""))) {
					if (value.equals("true")) {
						isOnOff = true;
					} else {
						isOnOff = false;
					}
				}
				typeCode = 2;
				settingEvent = new TextEvent(typeCode, isOnOff);
			} else if (eid.equals("FOCUS_COMEBACKTO_ACTOR_EVENT")) {
				typeCode = 6;
				settingEvent = new TextEvent(typeCode);
			} else if (eid.equals("SELECT_OPERATE_EVENT")) {
				// Two-way choice. For "|@id=4|@hint=Go?|@sel=Yes|@sel=No|@doEvent=10|@doEvent=11"
				// it yields selects {"Yes","No"} and doEvents {10,11}.
				value = DrawUtil.extractValue(segment, "@id", sp);
				int id = -1;
				if (!(value == null || value.equals("")))
					id = Integer.parseInt(value);

				String hint = DrawUtil.extractValue(segment, "@hint", sp);

				// The first option ends at the next "|", so a "@sel" value must be followed by
				// another field.
				equalsIndex = segment.indexOf("=", segment
						.indexOf("@sel", 0));
				end = segment.indexOf("|", equalsIndex);
				String firstOption = segment.substring(equalsIndex + 1, end);

				// The search continues from the first option's "=", which finds the second "@sel".
				equalsIndex = segment
						.indexOf("=", segment.indexOf("@sel", equalsIndex));
				end = segment.indexOf("|", equalsIndex);
				String secondOption = segment.substring(equalsIndex + 1, end);

				// The first target is searched after the second option, so the "@doEvent" keys
				// must follow both "@sel" keys.
				equalsIndex = segment.indexOf("=", segment.indexOf(
						"@doEvent", equalsIndex));
				int firstTarget = Integer.parseInt(segment.substring(
						equalsIndex + 1, segment.indexOf("|", equalsIndex)));

				equalsIndex = segment.indexOf("=", segment.indexOf(
						"@doEvent", equalsIndex));
				end = segment.indexOf("|", equalsIndex);

				// The second target may be the last field on the line, so a missing "|" means the
				// end of the segment.
				end = (end != -1) ? end : segment.length();
				int secondTarget = Integer.parseInt(segment.substring(
						equalsIndex + 1, end));
				typeCode = 5;
				String[] selects = new String[2];
				selects[0] = firstOption;
				selects[1] = secondOption;
				int[] doEvents = new int[2];
				doEvents[0] = firstTarget;
				doEvents[1] = secondTarget;
				settingEvent = new OptionEvent(typeCode, id, hint, selects,
						doEvents);
			} else if (eid.equals("AUTO_HINT_EVENT")) {
				// The key value is parsed as an int and then narrowed to a byte, so 300 becomes
				// 44. It has no default and must be present.
				String hintStr = DrawUtil
						.extractValue(segment, "@hintStr", sp);
				value = DrawUtil.extractValue(segment, "@key", sp);
				byte key = (byte) Integer.parseInt(value);
				typeCode = 7;
				settingEvent = new TextEvent(typeCode, hintStr, key);
			} else if (eid.equals("BLACK_POETRY_EVENT")) {
				int speed = 0;

				value = DrawUtil.extractValue(segment, "@speed", sp);
				if (!(value == null || value.equals(""))) {
					speed = Integer.parseInt(value);
				}

				String str = DrawUtil.extractValue(segment, "@str", sp);

				typeCode = 8;
				settingEvent = new TextEvent(typeCode, str, speed);
			} else if (eid.equals("START_QUAKE_EVENT")) {
				int qa = 0;

				value = DrawUtil.extractValue(segment, "@qa", sp);
				if (!(value == null || value.equals(""))) {
					qa = Integer.parseInt(value);

				}
				typeCode = 9;
				settingEvent = new TextEvent(typeCode, qa);
			} else if (eid.equals("STOP_QUAKE_EVENT")) {
				typeCode = 10;
				settingEvent = new TextEvent(typeCode);
			} else if (eid.equals("GET_TASK_EVENT")) {
				int taskId = -1;

				value = DrawUtil.extractValue(segment, "@taskId", sp);
				if (!(value == null || value.equals(""))) {
					taskId = Integer.parseInt(value);

				}
				typeCode = 11;
				settingEvent = new TextEvent(typeCode, taskId);
			} else if (eid.equals("TASK_ALLFINISH_EVENT")) {
				int taskId = -1;

				value = DrawUtil.extractValue(segment, "@taskId", sp);
				if (!(value == null || value.equals(""))) {
					taskId = Integer.parseInt(value);
				}
				typeCode = 12;
				settingEvent = new TextEvent(typeCode, taskId);
			} else if (eid.equals("REFRESH_SCRIPT_EVENT")) {
				typeCode = 13;
				settingEvent = new TextEvent(typeCode);
			} else if (eid.equals("DELETE_EVENT_EVENT")) {
				int eId = -1;

				value = DrawUtil.extractValue(segment, "@eId", sp);
				if (!(value == null || value.equals(""))) {
					eId = Integer.parseInt(value);
				}
				typeCode = 14;
				settingEvent = new TextEvent(typeCode, eId);
			} else if (eid.equals("REVERT_EVENT_EVENT")) {
				int eId = -1;

				value = DrawUtil.extractValue(segment, "@eId", sp);
				if (!(value == null || value.equals(""))) {
					eId = Integer.parseInt(value);
				}
				typeCode = 15;
				settingEvent = new TextEvent(typeCode, eId);
			} else if (eid.equals("SHOP_EVENT")) {
				typeCode = 16;
				settingEvent = new TextEvent(typeCode);
			} else if (eid.equals("IS_HAVE_ITEM")) {
				int itemId = -1;
				value = DrawUtil.extractValue(segment, "@itemId", sp);
				if (!(value == null || value.equals(""))) {
					itemId = Integer.parseInt(value);
				}

				int count = 0;
				value = DrawUtil.extractValue(segment, "@count", sp);
				if (!(value == null || value.equals(""))) {
					count = Integer.parseInt(value);
				}

				int doYes = -1;
				value = DrawUtil.extractValue(segment, "@doYes", sp);
				if (!(value == null || value.equals(""))) {
					doYes = Integer.parseInt(value);
				}

				int doNo = -1;

				value = DrawUtil.extractValue(segment, "@doNo", sp);
				if (!(value == null || value.equals(""))) {
					doNo = Integer.parseInt(value);
				}

				typeCode = 17;
				settingEvent = new TextEvent(typeCode, itemId, count, doYes, doNo);
			} else if (eid.equals("GOTO_BIG_MAP")) {
				typeCode = 18;
				settingEvent = new TextEvent(typeCode);
			} else if (eid.equals("SET_FOCUS_EVENT")) {
				int rid = -1;
				value = DrawUtil.extractValue(segment, "@rid", sp);
				if (!(value == null || value.equals(""))) {
					rid = Integer.parseInt(value);
				}
				typeCode = 19;
				settingEvent = new TextEvent(typeCode, rid);
			} else if (eid.equals("ROLE_MOVE_EVENT")) {
				int rid = -1;
				value = DrawUtil.extractValue(segment, "@rid", sp);
				if (!(value == null || value.equals(""))) {
					rid = Integer.parseInt(value);
				}
				int dir = 1;
				value = DrawUtil.extractValue(segment, "@dir", sp);
				if (!(value == null || value.equals(""))) {
					if (value.equals("right")) {
						dir = 2;
					} else if (value.equals("left")) {
						dir = 1;
					}
				}
				short dis = 0;
				value = DrawUtil.extractValue(segment, "@dis", sp);
				if (!(value == null || value.equals(""))) {
					dis = Short.parseShort(value);
				}
				typeCode = 20;
				settingEvent = new TextEvent(typeCode, rid, dir, dis);
			} else if (eid.equals("ROLE_SPEED_EVENT")) {
				int speed = 0;
				value = DrawUtil.extractValue(segment, "@speed", sp);
				if (!(value == null || value.equals(""))) {
					speed = Integer.parseInt(value);
				}
				typeCode = 23;
				settingEvent = new TextEvent(typeCode, speed);
			} else if (eid.equals("ROLE_POSITION_EVENT")) {
				int rid = -1;
				value = DrawUtil.extractValue(segment, "@rid", sp);
				if (!(value == null || value.equals(""))) {
					rid = Integer.parseInt(value);
				}
				int dir = 1;
				value = DrawUtil.extractValue(segment, "@dir", sp);
				if (!(value == null || value.equals(""))) {
					if (value.equals("right")) {
						dir = 2;
					} else if (value.equals("left")) {
						dir = 1;
					}
				}
				short x = 0;
				value = DrawUtil.extractValue(segment, "@x", sp);
				if (!(value == null || value.equals(""))) {
					x = Short.parseShort(value);
				}
				short y = 0;
				value = DrawUtil.extractValue(segment, "@y", sp);
				if (!(value == null || value.equals(""))) {
					y = Short.parseShort(value);
				}
				typeCode = 21;
				settingEvent = new TextEvent(typeCode, rid, dir, x,
                        y);
			} else if (eid.equals("ROLE_DISAPPEAR_EVENT")) {
				int rid = -1;
				value = DrawUtil.extractValue(segment, "@rid", sp);
				if (!(value == null || value.equals(""))) {
					rid = Integer.parseInt(value);
				}
				typeCode = 24;
				settingEvent = new TextEvent(typeCode, rid);
			} else if (eid.equals("ROLE_APPEAR_EVENT")) {
				int rid = -1;
				value = DrawUtil.extractValue(segment, "@rid", sp);
				if (!(value == null || value.equals(""))) {
					rid = Integer.parseInt(value);
				}
				int dir = 1;
				value = DrawUtil.extractValue(segment, "@dir", sp);
				if (!(value == null || value.equals(""))) {
					if (value.equals("right")) {
						dir = 2;
					} else if (value.equals("left")) {
						dir = 1;
					}
				}
				short x = 0;
				value = DrawUtil.extractValue(segment, "@x", sp);
				if (!(value == null || value.equals(""))) {
					x = Short.parseShort(value);
				}
				short y = 0;
				value = DrawUtil.extractValue(segment, "@y", sp);
				if (!(value == null || value.equals(""))) {
					y = Short.parseShort(value);
				}
				typeCode = 25;
				settingEvent = new TextEvent(typeCode, rid, dir, x, y);
			} else if (eid.equals("ROLE_TURNAROUND_EVENT")) {
				int rid = -1;
				value = DrawUtil.extractValue(segment, "@rid", sp);
				if (!(value == null || value.equals(""))) {
					rid = Integer.parseInt(value);
				}
				int dir = 1;
				value = DrawUtil.extractValue(segment, "@dir", sp);
				if (!(value == null || value.equals(""))) {
					if (value.equals("left")) {
						dir = 1;
					} else if (value.equals("right")) {
						dir = 2;
					}
				}
				typeCode = 26;
				settingEvent = new TextEvent(typeCode, rid, dir);
			} else if (eid.equals("GAME_STANDBY_TIME_EVENT")) {
				int second = 0;
				value = DrawUtil.extractValue(segment, "@second", sp);
				if (!(value == null || value.equals(""))) {
					second = Integer.parseInt(value);
				}
				typeCode = 27;
				settingEvent = new TextEvent(typeCode, second);
			} else if (eid.equals("GET_ITEM_EVENT")) {
				int itemId = -1;
				value = DrawUtil.extractValue(segment, "@itemId", sp);
				if (!(value == null || value.equals(""))) {
					itemId = Integer.parseInt(value);
				}

				int count = 0;
				value = DrawUtil.extractValue(segment, "@count", sp);
				if (!(value == null || value.equals(""))) {
					count = Integer.parseInt(value);
				}
				typeCode = 28;
				settingEvent = new TextEvent(typeCode, itemId, count);
			} else if (eid.equals("DELETE_ITEM_EVENT")) {
				int itemId = -1;
				value = DrawUtil.extractValue(segment, "@itemId", sp);
				if (!(value == null || value.equals(""))) {
					itemId = Integer.parseInt(value);
				}

				int count = 0;
				value = DrawUtil.extractValue(segment, "@count", sp);
				if (!(value == null || value.equals(""))) {
					count = Integer.parseInt(value);
				}
				typeCode = 29;
				settingEvent = new TextEvent(typeCode, itemId, count);
			} else if (eid.equals("OPEN_DRAMA_EVENT")) {
				int id = -1;
				value = DrawUtil.extractValue(segment, "@id", sp);
				if (!(value == null || value.equals(""))) {
					id = Integer.parseInt(value);
				}
				typeCode = 30;
				settingEvent = new TextEvent(typeCode, id);
			} else if (eid.equals("CLOSE_DRAMA_EVENT")) {
				int id = -1;
				value = DrawUtil.extractValue(segment, "@id", sp);
				if (!(value == null || value.equals(""))) {
					id = Integer.parseInt(value);
				}
				typeCode = 31;
				settingEvent = new TextEvent(typeCode, id);
			} else if (eid.equals("OPEN_TASK_EVENT")) {
				int id = -1;
				value = DrawUtil.extractValue(segment, "@id", sp);
				if (!(value == null || value.equals(""))) {
					id = Integer.parseInt(value);
				}
				typeCode = 32;
				settingEvent = new TextEvent(typeCode, id);
			} else if (eid.equals("CLOSE_TASK_EVENT")) {
				int id = -1;
				value = DrawUtil.extractValue(segment, "@id", sp);
				if (!(value == null || value.equals(""))) {
					id = Integer.parseInt(value);
				}
				typeCode = 33;
				settingEvent = new TextEvent(typeCode, id);
			} else if (eid.equals("BOSS_APPEAR_EVENT")) {
				int id = -1;
				value = DrawUtil.extractValue(segment, "@id", sp);
				if (!(value == null || value.equals(""))) {
					id = Integer.parseInt(value);
				}
				int dir = -1;
				value = DrawUtil.extractValue(segment, "@dir", sp);
				if (!(value == null || value.equals(""))) {
					if (value.equals("left")) {
						dir = 1;
					} else if (value.equals("right")) {
						dir = 2;
					}
				}
				short x = 0;
				value = DrawUtil.extractValue(segment, "@x", sp);
				if (!(value == null || value.equals(""))) {
					x = Short.parseShort(value);
				}
				short y = 0;
				value = DrawUtil.extractValue(segment, "@y", sp);
				if (!(value == null || value.equals(""))) {
					y = Short.parseShort(value);
				}
				short level = 0;
				value = DrawUtil.extractValue(segment, "@level", sp);
				if (!(value == null || value.equals(""))) {
					level = Short.parseShort(value);
				}
				// Set when the record is parsed, not when the event runs, so any map whose script
				// contains this record counts as having a boss.
				GameScreen.mapHasBoss = true;
				typeCode = 34;
				settingEvent = new TextEvent(typeCode, id, dir, x,
						y, level);
			} else if (eid.equals("SMITHING_EVENT")) {
				// no event is built for smithing
			} else if (eid.equals("BOSS_AI_START_EVENT")) {
				int id = -1;
				value = DrawUtil.extractValue(segment, "@id", sp);
				if (!(value == null || value.equals(""))) {
					id = Integer.parseInt(value);
				}
				typeCode = 35;
				settingEvent = new TextEvent(typeCode, id);
			} else if (eid.equals("BOSS_AI_CLOSE_EVENT")) {
				int id = -1;
				value = DrawUtil.extractValue(segment, "@id", sp);
				if (!(value == null || value.equals(""))) {
					id = Integer.parseInt(value);
				}
				// Type code 51, not a number just after 35.
				typeCode = 51;
				settingEvent = new TextEvent(typeCode, id);
			} else if (eid.equals("DRAW_CG_START_EVENT")) {
				String path = DrawUtil.extractValue(segment, "@path", sp);
				String info = DrawUtil.extractValue(segment, "@info", sp);
				typeCode = 52;
				settingEvent = new TextEvent(typeCode, path, info);
			} else if (eid.equals("GET_WEAPON_EVENT")) {
				// Only the exact string "true" sets isGet.
				value = DrawUtil.extractValue(segment, "@isGet", sp);
				boolean isGet = false;
				if (value.equals("true")) {
					isGet = true;
				}
				typeCode = 110;
				settingEvent = new TextEvent(typeCode, isGet);
			} else if (eid.equals("CHECK_BOSS_THE_FIRST_BATTLE_EVENT")) {
				int id = -1;
				value = DrawUtil.extractValue(segment, "@id", sp);
				if (!(value == null || value.equals(""))) {
					id = Integer.parseInt(value);
				}

				equalsIndex = segment.indexOf("=", segment.indexOf(
						"@doEvent", 0));
				int doYes = Integer.parseInt(segment.substring(
						equalsIndex + 1, segment.indexOf("|", equalsIndex)));

				// The second search starts from the first target's "=", so it finds the second
				// "@doEvent".
				equalsIndex = segment.indexOf("=", segment.indexOf(
						"@doEvent", equalsIndex));
				end = segment.indexOf("|", equalsIndex);

				end = (end != -1) ? end : segment.length();
				int doNo = Integer.parseInt(segment.substring(
						equalsIndex + 1, end));
				typeCode = 36;
				settingEvent = new TextEvent(typeCode, id, doYes,
						doNo);
			} else if (eid.equals("OPEN_STAGE_EVENT")) {
				settingEvent = createEvent(eid, segment);
			} else if (eid.equals("CLOSE_STAGE_EVENT")) {
				settingEvent = createEvent(eid, segment);
			} else if (eid.equals("GOTO_FUMO_EVENT")) {
				settingEvent = createEvent(eid, segment);
			} else if (eid.equals("LOAD_GAME_EVENT")) {
				settingEvent = createEvent(eid, segment);
			} else if (eid.equals("SCENE_PLOT_BLACK_SCREEN_EVENT")) {
				settingEvent = createEvent(eid, segment);
			} else if (eid.equals("ACTOR_SPRITE_APPEAR")) {
				settingEvent = createEvent(eid, segment);
			} else if (eid.equals("ACTOR_SPRITE_DISAPPEAR")) {
				settingEvent = createEvent(eid, segment);
			} else if (eid.equals("ANI_PLAY_EVENT")) {
				settingEvent = createEvent(eid, segment);
			} else if (eid.equals("GULONG_SKILLATTACK_EVENT")) {
				settingEvent = createEvent(eid, segment);
			} else if (eid.equals("BLACK_SCREEN_EVENT")) {
				settingEvent = createEvent(eid, segment);
			} else if (eid.equals("SET_SCENEID_EVENT")) {
				settingEvent = createEvent(eid, segment);
			} else if (eid.equals("CHECK_KILL_MONSTER_COUNT_EVENT")) {
				settingEvent = createEvent(eid, segment);
			} else if (eid.equals("FOCUS_MOVETO_ACTOR_EVENT")) {
				settingEvent = createEvent(eid, segment);
			} else if (eid.equals("STUDY_LEFTRIGHT_MOVE_EVENT")) {
				settingEvent = createEvent(eid, segment);
			} else if (eid.equals("SAVE_GAME_EVENT")) {
				settingEvent = createEvent(eid, segment);
			} else if (eid.equals("SKILL_BISHA_EVENT")) {
				settingEvent = createEvent(eid, segment);
			} else if (eid.equals("MONSTER_APPEAR_EVENT")) {
				settingEvent = createEvent(eid, segment);
			} else if (eid.equals("OPEN_SMALLGAME_EVENT")) {
				settingEvent = createEvent(eid, segment);
			} else if (eid.equals("OPEN_WEAPON_EVENT")) {
				settingEvent = createEvent(eid, segment);
			} else if (eid.equals("CLOSE_WEAPON_EVENT")) {
				settingEvent = createEvent(eid, segment);
			} else if (eid.equals("OPEN_SKILL_EVENT")) {
				settingEvent = createEvent(eid, segment);
			} else if (eid.equals("CLOSE_SKILL_EVENT")) {
				settingEvent = createEvent(eid, segment);
			} else if (eid.equals("GAME_OVER_EVENT")) {
				settingEvent = createEvent(eid, segment);
			}  else if (eid.equals("SMS_SEND_EVENT")) {
				settingEvent = createEvent(eid, segment);
			}
			// Records that build no Event, such as SMITHING_EVENT or an unknown name, are dropped.
			if (settingEvent != null) {
				evs.addElement(settingEvent);
			}
			// The last record has been handled once no further "@eid" follows it.
			if (recordIndex == -1) {
				break;
			}
		}
		// a stage change, black poetry or big-map event first switches movie
		// mode off; all but the big-map jump switch it back on afterwards
		boolean switchMovieOff = false;
		boolean switchMovieOn = false;
		// Only the first event of type 3, 8 or 18 decides the wrapping. Later ones in the same
		// line are not checked.
		for (int i = 0; i < evs.size(); i++) {
			Event stepEvent = (Event) evs.elementAt(i);
			if (stepEvent.type == 3
					|| stepEvent.type == 8
					|| stepEvent.type == 18) {
				switchMovieOff = true;
				// Type 18 gets only the "off" wrapper, and types 3 and 8 get both. So for [stage
				// change, dialog] vectorEvent receives [movie off], then [stage change, dialog],
				// then [movie on].
				switchMovieOn = (stepEvent.type == 18) ? false
						: true;
				break;
			}
		}
		// Each wrapper is its own one-element Vector, so it sits at the same level as the event
		// batch in vectorEvent.
		if (switchMovieOff) {
			Vector wrapper = new Vector();
			wrapper.addElement(new TextEvent((short) 2, false));
			vectorEvent.addElement(wrapper);
			switchMovieOff = false;
		}
		// Empty batches are not added, but the wrappers can only appear when evs holds a type 3, 8
		// or 18 event.
		if (evs.size() > 0) {
			vectorEvent.addElement(evs);
		}
		// A type-2 event with true switches movie mode back on after the batch.
		if (switchMovieOn) {
			Vector wrapper = new Vector();
			wrapper.addElement(new TextEvent((short) 2, true));
			vectorEvent.addElement(wrapper);
		}
	}

	/**
	 * Builds a TextEvent for the event names that parseEventList delegates here, reading fields
	 * separated by "|". It returns null for a name it does not recognise. Missing numeric fields
	 * fall back to fixed defaults, mostly -1 or 0.
	 */
	public static Event createEvent(String eid, String recordString) {
		TextEvent evt = null;
		String sp = "|";
		String value;
		// Open stage (37) and close stage (38) read the same three keys. Open stores the map id as
		// a short, close as an int.
		if (eid.equals("OPEN_STAGE_EVENT")) {
			short whichMapId = -1;
			value = DrawUtil.extractValue(recordString, "@whichMapId",
					sp);
			if (!(value == null || value.equals(""))) {
				whichMapId = Short.parseShort(value);
			}

			short seq = -1;
			value = DrawUtil.extractValue(recordString, "@seq", sp);
			if (!(value == null || value.equals(""))) {
				seq = Short.parseShort(value);
			}

			short sceneId = -1;
			value = DrawUtil.extractValue(recordString, "@sceneId",
					sp);
			if (!(value == null || value.equals(""))) {
				sceneId = Short.parseShort(value);
			}
			evt = new TextEvent(
					(short) 37, whichMapId, seq,
					sceneId);

		} else if (eid.equals("CLOSE_STAGE_EVENT")) {
			int whichMapId = -1;
			value = DrawUtil.extractValue(recordString, "@whichMapId",
					sp);
			if (!(value == null || value.equals(""))) {
				whichMapId = Integer.parseInt(value);
			}

			short seq = -1;
			value = DrawUtil.extractValue(recordString, "@seq", sp);
			if (!(value == null || value.equals(""))) {
				seq = Short.parseShort(value);
			}

			short sceneId = -1;
			value = DrawUtil.extractValue(recordString, "@sceneId",
					sp);
			if (!(value == null || value.equals(""))) {
				sceneId = Short.parseShort(value);
			}

			evt = new TextEvent(
					(short) 38, whichMapId, seq,
					sceneId);
		} else if (eid.equals("GOTO_FUMO_EVENT")) {
			evt = new TextEvent(
					(short) 39);
		} else if (eid.equals("LOAD_GAME_EVENT")) {
			// Type code 40 carries a game id byte, which defaults to 0.
			byte gameId = 0;
			value = DrawUtil.extractValue(recordString, "@gameId", sp);
			if (!(value == null || value.equals(""))) {
				gameId = Byte.parseByte(value);
			}

			evt = new TextEvent((short) 40,
					gameId);
		} else if (eid.equals("SCENE_PLOT_BLACK_SCREEN_EVENT")) {
			// Type codes 41 and 45 read "@isOnOff". Only "true" sets it, and any other value
			// leaves false.
			boolean isOnOff = false;
			value = DrawUtil.extractValue(recordString, "@isOnOff", sp);
			if (!(value == null || value.equals(""))) {
				if (value.equals("true")) {
					isOnOff = true;
				} else if (value.equals("false")) {
					isOnOff = false;
				}
			}
			evt = new TextEvent((short) 41,
					isOnOff);
		} else if (eid.equals("ACTOR_SPRITE_APPEAR")) {
			// Actor sprite appearance (42): direction defaults to 1 and position to (0,0).
			int dir = 1;
			value = DrawUtil.extractValue(recordString, "@dir", sp);
			if (!(value == null || value.equals(""))) {
				if (value.equals("left")) {
					dir = 1;
				} else if (value.equals("right")) {
					dir = 2;
				}
			}
			short x = 0;
			value = DrawUtil.extractValue(recordString, "@x", sp);
			if (!(value == null || value.equals(""))) {
				x = Short.parseShort(value);
			}
			short y = 0;
			value = DrawUtil.extractValue(recordString, "@y", sp);
			if (!(value == null || value.equals(""))) {
				y = Short.parseShort(value);
			}
			evt = new TextEvent(
					(short) 42, dir, x, y);
		} else if (eid.equals("ACTOR_SPRITE_DISAPPEAR")) {
			evt = new TextEvent(
					(short) 43);
		} else if (eid.equals("ANI_PLAY_EVENT")) {
			// Type code 44 passes the animation path as read, which may be null, along with the
			// action and position.
			String aniPath = DrawUtil.extractValue(recordString, "@aniPath", sp);

			short action = 0;
			value = DrawUtil.extractValue(recordString, "@action", sp);
			if (!(value == null || value.equals(""))) {
				action = Short.parseShort(value);
			}
			short x = 0;
			value = DrawUtil.extractValue(recordString, "@x", sp);
			if (!(value == null || value.equals(""))) {
				x = Short.parseShort(value);
			}
			short y = 0;
			value = DrawUtil.extractValue(recordString, "@y", sp);
			if (!(value == null || value.equals(""))) {
				y = Short.parseShort(value);
			}
			evt = new TextEvent(
					(short) 44, aniPath, action, x, y);
		} else if (eid.equals("GULONG_SKILLATTACK_EVENT")) {
			evt = new TextEvent(
					(short) 100);
		} else if (eid.equals("BLACK_SCREEN_EVENT")) {
			boolean isOnOff = false;
			value = DrawUtil.extractValue(recordString, "@isOnOff", sp);
			if (!(value == null || value.equals(""))) {
				if (value.equals("true")) {
					isOnOff = true;
				} else if (value.equals("false")) {
					isOnOff = false;
				}
			}
			evt = new TextEvent((short) 45,
					isOnOff);
		} else if (eid.equals("SET_SCENEID_EVENT")) {
			// Scene id (101) defaults to 0, unlike most ids here, which default to -1.
			int id = 0;
			value = DrawUtil.extractValue(recordString, "@id", sp);
			if (!(value == null || value.equals(""))) {
				id = Integer.parseInt(value);
			}

			evt = new TextEvent((short) 101,
					id);
		} else if (eid.equals("CHECK_KILL_MONSTER_COUNT_EVENT")) {
			// Type code 46 carries the target id, check id, required count and the yes/no events,
			// with counts defaulting to 0 and ids to -1.
			int id = -1;
			value = DrawUtil.extractValue(recordString, "@id", sp);
			if (!(value == null || value.equals(""))) {
				id = Integer.parseInt(value);
			}

			int checkId = -1;
			value = DrawUtil.extractValue(recordString, "@checkId", sp);
			if (!(value == null || value.equals(""))) {
				checkId = Integer.parseInt(value);
			}

			int count = 0;
			value = DrawUtil.extractValue(recordString, "@count", sp);
			if (!(value == null || value.equals(""))) {
				count = Integer.parseInt(value);
			}

			int doYesEvent = -1;
			value = DrawUtil.extractValue(recordString, "@doYesEvent", sp);
			if (!(value == null || value.equals(""))) {
				doYesEvent = Integer.parseInt(value);
			}

			int doNoEvent = -1;

			value = DrawUtil.extractValue(recordString, "@doNoEvent", sp);
			if (!(value == null || value.equals(""))) {
				doNoEvent = Integer.parseInt(value);
			}

			// Five int fields, stored in this order in the TextEvent.
			evt = new TextEvent(
					(short) 46, id,
					checkId, count, doYesEvent, doNoEvent);

		} else if (eid.equals("FOCUS_MOVETO_ACTOR_EVENT")) {
			// Type code 47 moves the focus to the actor at the given speed, 0 if the key is
			// missing.
			short speed = 0;
			value = DrawUtil.extractValue(recordString, "@speed", sp);
			if (value != null && !value.equals("")) {
				speed = Short.parseShort(value);
			}
			evt = new TextEvent(
					(short) 47, speed);
		} else if (eid.equals("STUDY_LEFTRIGHT_MOVE_EVENT")) {
			evt = new TextEvent(
					(short) 200);
		} else if (eid.equals("SAVE_GAME_EVENT")) {
			evt = new TextEvent((short) 48);
		} else if (eid.equals("SKILL_BISHA_EVENT")) {
			evt = new TextEvent(
					(short) 102);
		} else if (eid.equals("MONSTER_APPEAR_EVENT")) {
			// Monster appearance (103) mirrors BOSS_APPEAR_EVENT, but mId defaults to 0 and
			// direction to 1.
			int mId = 0;
			value = DrawUtil.extractValue(recordString, "@mId", sp);
			if (!(value == null || value.equals(""))) {
				mId = Integer.parseInt(value);
			}

			int dir = 1;
			value = DrawUtil.extractValue(recordString, "@dir", sp);
			if (!(value == null || value.equals(""))) {
				if (value.equals("left")) {
					dir = 1;
				} else if (value.equals("right")) {
					dir = 2;
				}
			}
			short x = 0;
			value = DrawUtil.extractValue(recordString, "@x", sp);
			if (!(value == null || value.equals(""))) {
				x = Short.parseShort(value);
			}
			short y = 0;
			value = DrawUtil.extractValue(recordString, "@y", sp);
			if (!(value == null || value.equals(""))) {
				y = Short.parseShort(value);
			}
			short level = 0;
			value = DrawUtil.extractValue(recordString, "@level", sp);
			if (!(value == null || value.equals(""))) {
				level = Short.parseShort(value);
			}

			evt = new TextEvent((short) 103, mId, dir, x,
					y, level);

		} else if (eid.equals("MONSTER_DISAPPEAR_EVENT")) {
			int mId = -1;
			value = DrawUtil.extractValue(recordString, "@mId", sp);
			if (!(value == null || value.equals(""))) {
				mId = Integer.parseInt(value);
			}
			evt = new TextEvent((short) 104, mId);
		} else if (eid.equals("OPEN_SMALLGAME_EVENT")) {
			byte sId = 0;
			value = DrawUtil.extractValue(recordString, "@sId", sp);
			if (!(value == null || value.equals(""))) {
				sId = Byte.parseByte(value);
			}
			evt = new TextEvent((short) 105, sId);
		} else if (eid.equals("OPEN_WEAPON_EVENT")) {
			// The weapon keys are "@wid" and the skill keys are "@sid", both lower case, while the
			// small game reads "@sId".
			byte wId = -1;
			value = DrawUtil.extractValue(recordString, "@wid", sp);
			if (!(value == null || value.equals(""))) {
				wId = Byte.parseByte(value);
			}
			evt = new TextEvent((short) 106, wId);
		} else if (eid.equals("CLOSE_WEAPON_EVENT")) {
			byte wId = -1;
			value = DrawUtil.extractValue(recordString, "@wid", sp);
			if (!(value == null || value.equals(""))) {
				wId = Byte.parseByte(value);
			}

			evt = new TextEvent((short) 107, wId);
		} else if (eid.equals("OPEN_SKILL_EVENT")) {
			byte sId = -1;
			value = DrawUtil.extractValue(recordString, "@sid", sp);
			if (!(value == null || value.equals(""))) {
				sId = Byte.parseByte(value);
			}
			evt = new TextEvent((short) 108, sId);
		} else if (eid.equals("CLOSE_SKILL_EVENT")) {
			byte sId = -1;
			value = DrawUtil.extractValue(recordString, "@sid", sp);
			if (!(value == null || value.equals(""))) {
				sId = Byte.parseByte(value);
			}
			evt = new TextEvent((short) 109,
					sId);
		} else if (eid.equals("GAME_OVER_EVENT")) {
			// Type code 49 carries the game-over text as read.
			String str = DrawUtil.extractValue(recordString, "@str", sp);
			evt = new TextEvent((short) 49, str);
		} else if (eid.equals("SMS_SEND_EVENT")) {
			// Type code 50 carries price, aId, yesId and noId, each defaulting to 0, plus a text
			// string.
			int price = 0;
			value = DrawUtil.extractValue(recordString, "@price", sp);
			if (!(value == null || value.equals(""))) {
				price = Integer.parseInt(value);
			}
			int aId = 0;
			value = DrawUtil.extractValue(recordString, "@aId", sp);
			if (!(value == null || value.equals(""))) {
				aId = Integer.parseInt(value);
			}
			int yesId = 0;
			value = DrawUtil.extractValue(recordString, "@yesId", sp);
			if (!(value == null || value.equals(""))) {
				yesId = Integer.parseInt(value);
			}
			int noId = 0;
			value = DrawUtil.extractValue(recordString, "@noId", sp);
			if (!(value == null || value.equals(""))) {
				noId = Integer.parseInt(value);
			}
			String str = DrawUtil.extractValue(recordString, "@str", sp);
			evt = new TextEvent((short) 50, price, aId, yesId, noId, str);
		}

		// Null when no branch matched. parseEventList then skips the record.
		return evt;
	}
}
