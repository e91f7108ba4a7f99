/*
 * Runs a turn-based tactics game on a 176 by 208 canvas: a background thread calls handleInput,
 * updateState, repaint and serviceRepaints at most once per 62 ms, and each step switches on
 * currentStage, the screen or phase the game is in. setStage is where stages change; it tidies the
 * old stage, prepares the new one's menus, ranges and panels, and records previousStage. The board
 * lives in boardCells and the 40 units in units, grouped into three sides; moves, attack ranges
 * and combat results are computed here, then played back phase by phase in updateBattle. Text
 * comes from a packed word table drawn with a bitmap font, and saves go through writeState and
 * readState to record stores.
 */
import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import java.io.DataInputStream;
import java.io.InputStream;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import java.io.IOException;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import javax.microedition.media.Manager;
import javax.microedition.rms.RecordEnumeration;

/**
 * Full-screen game canvas holding the menus, board and units. boardCells is indexed [x][y][layer]
 * on a 20 by 20 board. Layer 1 holds a unit index or -1. Layer 3 holds remaining move points, -1
 * for an unvisited cell or -2 for a cell marked by markReachable.
 *
 * Screen panels live in panelTable as rows of shorts: column 1 holds a glyph or value; in list
 * rows column 4 holds an id and column 5 a style, where 0 is normal and 2 is marked. Writing -1
 * to column 1 blanks an entry. Code that changes a panel on a screen drawn once sets hasChanges.
 */
public class GameCanvas extends FullCanvas implements Runnable {


	// Key codes and the bit each one sets in the held-keys mask
	public int[] keyCodes = {52, -3, 54, -4, 50, -1, 56, -2, 53, -5, 49, 51, 55, 57, -6, -7, 35, 42, 48, -11};
	/**
	 * Entries pair with keyCodes by position. Codes 49, 51, 55 and 57 map to two direction bits at
	 * once, e.g. 5 is left (1) plus up (4), so those keys move diagonally; keyPressed ORs the
	 * whole value in and keyReleased clears all of it.
	 */
	public int[] keyBits = {1, 1, 2, 2, 4, 4, 8, 8, 16, 16, 5, 6, 9, 10, 32, 64, 128, 256, 512, 1024};
	/**
	 * Mask of keys down right now, written from the key event callbacks; handleInput reads it once
	 * per frame.
	 */
	public short heldKeys;
	/**
	 * Mask as it was when handleInput last acted; XOR with heldKeys gives the bits that changed
	 * since.
	 */
	public short handledKeys;
	/**
	 * True between hideNotify and showNotify; run skips game frames while it is set.
	 */
	public boolean paused;
	/**
	 * Clock value taken at the top of each loop pass; the timers in the class compare against it
	 * rather than reading the clock again.
	 */
	public static long frameTime;
	/**
	 * Earliest time of the next frame; run sets it 62 ms past the current one.
	 */
	public long nextFrameTime;
	public Thread thread = null;
	/**
	 * Ends the run loop; set when stage 10 is reached.
	 */
	public boolean stopped;
	public Random random = new Random(System.currentTimeMillis());
	/**
	 * The menus are built in step 5 of loadStage. The ids passed to setFlag on a menu lie in a
	 * block starting at its second constructor argument, e.g. actionMenu uses 205 to 211, and
	 * handleMenuInput switches on the same numbers.
	 */
	public SelectionGrid pauseMenu;
	public SelectionGrid actionMenu;
	public SelectionGrid attackMenu;
	public SelectionGrid mainMenu;
	public SelectionGrid battleMenu;
	public SelectionGrid quitMenu;
	public SelectionGrid difficultyMenu;
	public SelectionGrid settingsMenu;
	public SelectionGrid campaignMenu;
	public SelectionGrid itemMenu;
	public SelectionGrid squadMenu;
    /**
     * When true, the next layoutMenu leaves the menu's highlighted entry as it is; setStage clears
     * it at the end of every transition.
     */
    public boolean keepMenu = false;
	/**
	 * Menu that handleMenuInput acts on and paint draws; setStage sets it to null first, so only
	 * stages whose entry code picks a menu have one.
	 */
	public SelectionGrid activeMenu;
	/**
	 * Top-left corner for drawing activeMenu, set together with it by setPanel.
	 */
	public int menuX;
	public int menuY;
	/**
	 * paint draws the menu, list and panel screens only while this is set and clears it
	 * afterwards, so a change that is not flagged stays off screen.
	 */
	public boolean hasChanges;
	/**
	 * After searchPath, rows 0 to pathTop of pathBuffer run from the target cell back toward the
	 * unit, without the last cell of the climb; -1 means no steps.
	 */
	public int pathTop;
	/**
	 * Cell coordinates of the path, filled by searchPath and tracePath; ten rows.
	 */
	public final byte[][] pathBuffer = new byte[10][2];
	/**
	 * Larger of the two weapon slots' upper range bounds; spreadDistances uses it to mark attack
	 * cells beyond the edge of the move area.
	 */
	public int maxAttackRange;
	/**
	 * Unit whose move area spreadDistances is filling; tileMoveCost reads its side and class for
	 * each step.
	 */
	public Hero currentPiece;
	/**
	 * Row r holds the lower and upper Manhattan distance reachable with the item in slot
	 * indexMap[r]; markReachable accepts a cell that fits either row, and computeRangeLimited
	 * zeroes the row not in use.
	 */
	public final byte[][] weaponRanges = new byte[2][2];
	/**
	 * Maps each weaponRanges row to an item slot; the rows use slots 0 and 1.
	 */
	public final byte[] indexMap = {0, 1};
	/**
	 * The 40 unit objects, created once in loadStage step 5 and reused by every level; board layer
	 * 1, targetIndices and the sides' lists hold indices into this array.
	 */
	public Hero[] units;
	/**
	 * Deployment cells from the level file, at most 8; layoutSquadUnits places the chosen squad on
	 * them in order.
	 */
	public final byte[][] startPoints = new byte[8][2];
	public int startPointCount;
	/**
	 * Indices of units markReachable found attackable, ten slots; targetCount says how many are
	 * valid and targetCursor which one is selected on stages 59 and 503.
	 */
	public byte[] targetIndices;
	public int targetCount;
	public int targetCursor;
	/**
	 * Unit currently moving or acting, or -1. paintMap skips it in the cell loop and draws it by
	 * its pixel position instead, so it can be shown between cells.
	 */
	public int activeIndex;
	/**
	 * Weapon slot picked in the attack menu, 0 or 1, used for the range on stage 59 and for the
	 * strike itself.
	 */
	public int attackSlot;
	public Hero defenderUnit;
	public Hero actingUnit;
	/**
	 * Colour of each squad list entry, one per squadMenu entry; toggleSlot treats exactly 0xa0a0a0
	 * as not chosen and any other value as chosen.
	 */
	public int[] squadColors = new int[13];
	/**
	 * Number of squad entries currently chosen; toggleSlot keeps it in step with squadColors.
	 */
	public int chosenCount;
	/**
	 * Bits encodeFlags tests, in the order their icons are written.
	 */
	public final int[] directionBits = {4, 1, 8, 2};
	/**
	 * Rows per item id, read in loadStage step 1. Columns used here: 0 kind (list index and
	 * glyph), 1 menu text, 2 price in steps of 50, 3 required skill level, 4 and 5 range, 6 uses
	 * per item with 0 for unlimited, 8 the number of (key, value) pairs that start at column 9.
	 */
	public byte[][] abilityTable = new byte[0][];
	public final byte[] rangeColumns = {4, 5};
	/**
	 * Every item in play as a 2-byte buffer of item id and uses left. Lists hold these same
	 * buffers, setItem takes positions in this Vector, and saves store positions, so positions
	 * must hold still between a save and the matching load.
	 */
	public Vector itemRecords;
	/**
	 * Spare 2-byte buffers that obtainBuffer hands out before making new ones.
	 */
	public final Vector freeItemRecords = new Vector();
	/**
	 * Per building type: 0 icon, 1 label text, 2 and 3 flag offset from the tile, 4 and 5 the
	 * values shown and applied as evasion and defence, 6 set to 1 when the building shows a flag
	 * and can be captured.
	 */
	public final byte[][] buildingStats = {
			{76, 1, 4, 28, 2, 0, 1, 1, 2, 1},
			{69, 2, 4, 28, 1, 0, 1, 1, 3, 10},
			{78, 3, 10, 14, 2, 1, 1, 1, 1, 1},
			{22, 4, 10, 16, 1, 1, 1, 1, 6, 2},
			{77, 5, 4, 28, 3, 0, 1, 1, 0, 1},
			{70, 6, 4, 28, 1, 2, 1, 1, 7, 5},
			{26, 7, 4, 30, 1, 0, 1, 1, 15, 20},
			{80, 8, 11, 21, 2, 0, 1, 1, 14, 1},
			{41, 9, 4, 28, 1, 0, 0, 0},
			{68, 10, 0, 0, 1, 0, 0, 0},
			{79, 11, 0, 0, 0, 0, 0, 0},
			{0, 9, 4, 28, 1, 1, 0, 0}
	};
	/**
	 * Per building on the map: cell x, cell y, type (row of buildingStats) and owning side, -1 for
	 * none.
	 */
	public final byte[][] buildingEntries = new byte[20][4];
	public static int buildingCount;
	/**
	 * Layer 0 holds the tile value and layer 2 the buildingEntries index or -1. Allocated 20 by 20
	 * in loadStage step 5 whatever the map size.
	 */
	public byte[][][] boardCells;
	/**
	 * Per terrain class: 0 the evasion value shown and applied, 1 the move cost, where 127 marks
	 * an impassable tile.
	 */
	public final byte[][] terrainStats = {{0, 1}, {-1, 2}, {3, 3}, {0, 1}, {0, 127}, {0, 1}, {0, 1}, {1, 2}, {0, 127}, {0, 127}};
	/**
	 * Bonus row applied to a fighter for its tile; loadTileStats rewrites entries 2 and 4, the
	 * others keep their initial values.
	 */
	public final byte[] tileBonuses = {2, 0, 0, 6, 0};
	public static int tileBase = 0;
	/**
	 * The three pairs of sides whose alliance byte the level file gives; each byte is stored in
	 * both directions.
	 */
	public final byte[][] alliancePairs = {{0, 1}, {0, 2}, {1, 2}};
	/**
	 * Next time the cursor blink advances, 80 ms apart.
	 */
	public long deadlineTime;
	/**
	 * Cursor frame 0 to 2; it bounces between the ends so paintCursor cycles icons 23, 24, 25, 24,
	 * 23.
	 */
	public byte blinkPhase;
	public byte blinkDir = 1;
	public int levelNumber;
	/**
	 * Level of the player save copied to the AdSt record, or -1 when there is none.
	 */
	public int backupLevel;
	/**
	 * Level flags read in full mode: 1 in campaignMode sends the intro on to the camp (507), 1 in
	 * directBattle straight to deployment (498).
	 */
	public byte campaignMode;
	public byte directBattle;
	/**
	 * Set on stage 504 once every side 0 unit has acted; bit 64 on the map then ends the turn
	 * instead of jumping to the next unit.
	 */
	public boolean allActed;
	/**
	 * Stage now shown; only setStage writes it, apart from leaving 112, which rewrites it to 65.
	 */
	public short currentStage;
	/**
	 * Stage shown before currentStage, set by setStage.
	 */
	public short previousStage;
	/**
	 * Stage that stages 54, 55 and 112 go to when they finish.
	 */
	public short returnScreen;
	public int difficulty;
	public boolean soundEnabled;
	public boolean musicEnabled;
	public boolean hintsEnabled;
	/**
	 * The three sides; entries 1 and 2 are built as UnitController and are cast back where script
	 * or queue calls need that type.
	 */
	public UnitGroup[] sides;
	/**
	 * First flag icon per owning side, three animation frames each; index 3 (38) is also used for
	 * unowned buildings.
	 */
	public final int[] frameIndices = {29, 35, 32, 38};
	/**
	 * Side whose turn it is, 0 for the player, -1 while a script runs, which hides the cursor and
	 * the info panel.
	 */
	public int activeSide;
	public int turnNumber;
	public boolean battleStarted;
	/**
	 * Number of operand bytes that follow each script opcode 0 to 10.
	 */
	public static final byte[] argCounts = {5, 1, 3, 0, 0, 2, 2, 2, 1, 2, 1};
	/**
	 * Script 0 is the level intro, read only in full mode; script 1 runs on stage 499, which
	 * follows a victory and, for levels with neither campaign nor direct-battle flag, the intro.
	 */
	public static final byte[][] scripts = new byte[2][255];
	/**
	 * Units placed by script opcode 0 in this run; they sit in side 1's list after its own count
	 * entries.
	 */
	public int scriptedUnitCount;
	/**
	 * Read position in the current script.
	 */
	public int scriptPos;
	/**
	 * Opcode at index 0 and its operands after it, read on stage 31 and carried out on stage 33.
	 */
	public byte[] opArgs = new byte[6];
	public int scriptIndex;
	public static GameCanvas instance;
	/**
	 * 106 images allocated on stage 20; loadResources, loadImages and the image loaders fill their
	 * slots by fixed index.
	 */
	public Image[] icons;
	public Image mainImage;
	public Image loadingImage;
	public Image tileSheet;
	/**
	 * Two screen-sized map images; scrollBuffer draws the front one shifted into the other and
	 * swaps them, so after a scroll only the uncovered strips need tile redraws.
	 */
	public Image[] backBuffers = new Image[2];
	public Graphics[] backGraphics = new Graphics[2];
	/**
	 * Camera position the front buffer was last drawn for; scrollBuffer compares it with cameraX
	 * and cameraY.
	 */
	public int viewX;
	public int viewY;
	/**
	 * Cursor position in map pixels, clamped to the map by centerCamera.
	 */
	public int cursorX;
	public int cursorY;
	/**
	 * Cell that stage 160 pans the cursor to.
	 */
	public int cursorTargetX;
	public int cursorTargetY;
	/**
	 * Map size in cells from the level file, at most the 20 by 20 of boardCells.
	 */
	public short mapWidth;
	public short mapHeight;
	/**
	 * Delay before the held cursor moves again: 180 ms to start, 25 ms less after each step, never
	 * below 5.
	 */
	public long repeatDelay;
	public long lastRepeat;
	/**
	 * Direction bits (1 left, 2 right, 4 up, 8 down) the cursor repeat is following.
	 */
	public short cursorDirections;
	/**
	 * First of the writable words that loadText adds after the file's words; panel type 9 and the
	 * preview panels address words from here by offset.
	 */
	public int baseIndex;
	public int levelUpWords;
	public int writableLineBase;
	public int goldAwardWord;
	public int messageNumberWord;
	public int itemEffectWords;
	public int hpWord;
	/**
	 * Divisor for battle phase durations: startBattle resets it to 1, holding bit 64 during the
	 * battle sets 6, and above 1 the HP drain takes the whole hit at once.
	 */
	public byte speedMultiplier;
	/**
	 * The attacker and defender of the last resolveCombat, kept for clearAttackers.
	 */
	public final Hero[] activeUnits = new Hero[2];
	/**
	 * Whether each of the two struck; clearAttackers uses up one use of the weapon for each that
	 * did.
	 */
	public final boolean[] attackStates = new boolean[2];
	/**
	 * Start time of the current battle phase; also the end time of a mode 2 message and of the
	 * title screen.
	 */
	public long deadlineTick;
	/**
	 * Battle playback phase, run by updateBattle and drawn by drawBattleScreen.
	 */
	public byte battlePhase;
	/**
	 * True when the left fighter is side 0; only then are skill gains computed.
	 */
	public boolean leftIsPlayer;
	/**
	 * Skill points still to add one per step in phase 6; may go below zero, see updateBattle.
	 */
	public int weaponSkillGain;
	public int shieldSkillGain;
	/**
	 * Stat that weaponSkillGain raises: 6 plus the weapon's kind.
	 */
	public int weaponSkillStat;
	/**
	 * Next time blinkOn toggles during the damage phase, every 100 ms.
	 */
	public long blinkTime;
	public boolean blinkOn = true;
	/**
	 * Set when a hit lands; the next battle paint flashes the screen white once and then starts
	 * the shake.
	 */
	public boolean flashPending = false;
	/**
	 * Vertical shake of the battle scene: 1, then -1 on the next paint, then 0.
	 */
	public byte shakeOffset = 0;
	/**
	 * Set by readSpriteData to the byte where the 3-byte frame records begin.
	 */
	public short lastFramesOffset;
	/**
	 * Animation tables of the two fighters, taken from animFrames by their class.
	 */
	public short[][][][] combatantAnims;
	/**
	 * Battle sprite data per class from bu.dat: 4-byte chunk rectangles, then 3-byte frame records
	 * from spriteDataOffsets on.
	 */
	public byte[][] spriteData = new byte[10][];
	public short[] spriteDataOffsets = new short[10];
	/**
	 * Per class, per animation, entries of {first frame record, timing}; an animation's last entry
	 * only marks where the one before it ends.
	 */
	public short[][][][] animFrames;
	/**
	 * Per unit class, the available battle animations as {weapon key, animation index, sound};
	 * findUnitFrame picks the row whose key matches the equipped weapon.
	 */
	public int[][][] unitFrames = {{{100, 0, 10}, {9, 1, 6}, {2, 2, 10}, {0, 3, 10}}, {{1, 0, 10}, {9, 1, 6}, {3, 2, 10}, {0, 3, 10}, {101, 4, 10}}, {{4, 0, 8}, {100, 1, 10}, {9, 2, 6}, {2, 3, 10}}, {{4, 0, 8}, {9, 1, 6}}, {{0, 0, 10}, {9, 1, 6}, {3, 2, 10}}, {{6, 0, 2}}, {{7, 0, 4}}, {{1, 0, 10}, {0, 1, 10}, {101, 2, 10}}, {{4, 0, 8}, {9, 1, 6}, {3, 2, 10}, {0, 3, 10}}, {{1, 0, 10}, {100, 1, 10}, {9, 2, 6}, {2, 3, 10}, {101, 4, 10}}};
	/**
	 * Length of the current battle phase in ms, already divided by speedMultiplier.
	 */
	public int phaseDuration;
	/**
	 * How far each fighter is moved out from the centre: 15 for a fight at range, 0 for adjacent
	 * units.
	 */
	public byte battleSpread;
	/**
	 * Sprite sheets of the two fighters, loaded by drawBattle and dropped by clearAttackers.
	 */
	public Image[] combatantSheets;
	/**
	 * Per fighter: 1 current frame, 2 animation, 3 result flags from resolveCombat, 4 unit index,
	 * 5 sound id.
	 */
	public short[][] actionSlots = new short[2][6];
	/**
	 * Fighter slot whose animation plays now.
	 */
	public int attackerSide;
	/**
	 * HP the fighter in each slot still takes off its opponent; phase 5 drains it.
	 */
	public byte[] pendingDamage = new byte[2];
	/**
	 * Units in slots 0 and 1, the left and right fighters.
	 */
	public Hero leftCombatant;
	public Hero rightCombatant;
	public int[] combatantSprite = new int[2];
	/**
	 * Set by paint once the label of stages 494 to 497 is on screen, so their slow load or save
	 * begins only after it has been shown.
	 */
	public boolean labelDrawn;
	/**
	 * True while stage 33 carries out an opcode; paint draws the map on stages 31 and 33 only
	 * then.
	 */
	public boolean scriptBusy;
	/**
	 * Speeds up walking and panning; set by the skip keys and cleared at a new turn or at a
	 * script's end.
	 */
	public boolean fastMode = false;
	/**
	 * Frames left on stage 32 before the battle screen opens.
	 */
	public int countdown;
	/**
	 * Owned items grouped by kind (abilityTable column 0), ten Vectors created by initLists.
	 */
	public Vector inventoryLists[] = new Vector[10];
	/**
	 * Items for sale grouped the same way, rebuilt per level by refillLists.
	 */
	public Vector[] shopLists = new Vector[10];
	/**
	 * Either inventoryLists or shopLists, chosen on entering 510 or 511.
	 */
	public Vector[] itemLists;
	/**
	 * Stage that bit 64 on the item lists returns to; 509 when a unit's slot is being filled.
	 */
	public short listReturnStage;
	/**
	 * Unit slot being edited from the detail screen, or -1 when the lists are only browsed.
	 */
	public int editedSlot;
	public short[][][] panelTable = new short[0][][];
	/**
	 * Bonus indices shown in the attack preview rows, in row order.
	 */
	public final int[] previewBonusIds = {3, 5, 4};
	/**
	 * Shop item ids in unlock order, groups split by -128; refillLists takes as many groups as the
	 * chapter number.
	 */
	public byte[] shopUnlocks = new byte[0];
	/**
	 * Glyph per item kind, -1 for kind 8 which has none.
	 */
	public short[] cardGlyphs = {57, 43, 56, 44, 45, 42, 49, 46, -1, 55};
	/**
	 * Money, kept as a short.
	 */
	public short gold = 0;
	/**
	 * Buildings per type owned by the side shown on stage 513.
	 */
	public byte[] typeCounts = new byte[8];
	/**
	 * Rows filled by countBuildingTypes.
	 */
	public byte buildingTypeCount;
	/**
	 * Entry count the cursor moves over on the detail tabs.
	 */
	public int availableCount;
	/**
	 * Selected list entry; listTop is the first visible one, and the visible row is cursor minus
	 * listTop, 0 to 5.
	 */
	public int cursor;
	public int listTop;
	/**
	 * List of inventoryLists or shopLists shown, 0 to 9.
	 */
	public int listIndex;
	/**
	 * Unit shown on the info panel and detail screens, or -1 on an empty cell.
	 */
	public int shownUnit;
	public int detailTab;
	/**
	 * Side shown on stage 513, 0 to 2, or 3 for buildings of no side.
	 */
	public int choice;
	/**
	 * Set from chapter 9 on: opens the tenth list and the skill token menu.
	 */
	public boolean allowAll;
	/**
	 * Skill tokens held; one is added per level from chapter 9 on.
	 */
	public byte tokenCount;
	/**
	 * Colours by index; 8 is the panel fill, 9 and 10 the border shades, 0 white.
	 */
	public int[] palette = {16777215, 16776960, 16601425, 4521800, 10066329, 5341949, 12085244, 16748871, 2170137, 11695415, 10502410};
	/**
	 * First icon of each sprite sheet; sheets 0 to 6 have two palette variants right after it.
	 */
	public final int[] spriteBases = {81, 84, 87, 90, 93, 96, 99, 102, 103, 104, 105};
	/**
	 * Map sprite data per sheet from tu.dat, same layout as spriteData, with frameOffsets marking
	 * the frame records.
	 */
	public byte[][] frameData = new byte[11][];
	public short[] frameOffsets = new short[11];
	/**
	 * Rules read from the level; a rule row holds its byte count and then condition bytes.
	 */
	public int victoryRuleCount;
	public int defeatRuleCount;
	public final byte[][] victoryRules = new byte[8][25];
	public final byte[][] defeatRules = new byte[8][25];
	/**
	 * Latched once a rule has matched, so refresh stops checking rules.
	 */
	public boolean battleOver;
	/**
	 * Alternative palettes for the first seven battle sheets, three each, copied into a sheet by
	 * loadSheetBytes.
	 */
	public byte[][][] battlePalettes = new byte[7][3][];
	/**
	 * Shared buffer for one image file; imgLen is how much of it the last read filled.
	 */
	private byte[] imgBuffer = new byte[12300];
	private static int imgLen;
	private byte[] paletteBuffer = new byte[130];
	private static int paletteLength;
	/**
	 * Start of the image rows per battle sheet, found once by mirrorSprite.
	 */
	public int[] chunkOffsets = new int[10];
	/**
	 * One row of bytes while mirrorSprite reverses it.
	 */
	private byte[] reverseBuffer = new byte[120];
	/**
	 * Info panel values for the cell under the cursor, set by refreshSelection.
	 */
	private int tileLabel;
	private int tileDefense;
	private int tileEvasion;
	private int tilePanelX;
	private int unitPanelX;
	/**
	 * One flag per hint stage 500 to 518, 1 once its hint has been shown; saved with the game.
	 */
	private byte[] shownHints;
	/**
	 * Hint slot found by the last markHintShown, used for the dialog lines.
	 */
	private short lastSlot;
	/**
	 * Record store name of the save being read or written.
	 */
	public String saveKey;
	/**
	 * Store currently open, or null; openRecord and createRecord set it, writeRecord and
	 * closeReadRecord close it.
	 */
	public RecordStore recordStore;
	/**
	 * Scroll position and its limits; in dialogs these are line ids, on the scroll stages line
	 * rows.
	 */
	public short textCursor;
	public short minCursor;
	public short maxCursor;
	/**
	 * Word where the next page of the dialog starts, as drawPaged returned it, or -1 when the rest
	 * fits.
	 */
	public short nextPageStart;
	/**
	 * Word the current dialog page or scroll view starts at.
	 */
	public short pageStart;
	public short scrollWidth;
	public short scrollHeight;
	public short scrollText;
	/**
	 * Overlay on top of the stage: 0 none, 1 and 5 paged dialog, 2 timed message, 3 text page, 4
	 * yes/no choice. While it is nonzero handleInput and updateState serve only the overlay.
	 */
	public short overlayMode;
	/**
	 * Stage resumeFromPending switches to when the overlay closes, or -1.
	 */
	private short pendingStage;
	/**
	 * Text line of the overlay for modes 2 to 4.
	 */
	public int overlayText;
	/**
	 * Stages for yes and no in a mode 4 choice.
	 */
	public short confirmStage;
	public short returnStage;
	/**
	 * Icons for the soft key labels drawn at the bottom corners, -1 for none.
	 */
	public int leftSoftKey;
	public int rightSoftKey;
	/**
	 * 22 by 22 pixel overlays in 4444 ARGB built by loadResources.
	 */
	public short[] dimTile;
	public short[] moveRangeTile;
	public short[] attackRangeTile;
	/**
	 * Graphics anchor values selected by panel column 6.
	 */
	public int[] anchorTable;
	/**
	 * Next loading step 0 to 6; also drives the progress bar.
	 */
	public byte loadStep;
	/**
	 * Walking sound chosen by script opcode 2 for opcode 3, -1 when none.
	 */
	public int moveSound;
	/**
	 * Set when music has been started; startMusic starts nothing while it is set, and stopSound
	 * clears it.
	 */
	public boolean soundPending;
	/**
	 * Cleared at every frame; set when playSound starts a sound, so later calls in the same frame
	 * do nothing.
	 */
	public boolean soundPlaying;
	/**
	 * Players by sound id: 0 to 11 effects, 12 and 13 music.
	 */
	public Player[] players;
	public int currentSound;
	/**
	 * Icon index for code 8 after the colour escape; codes 9 to 13 follow it.
	 */
	public int iconBase;
	public int glyphSpacing;
	/**
	 * Text model: a line is a run of word ids in indexTable from lineStart[line],
	 * lineLengths[line] long, where -1 marks an empty slot; a word is a byte run in codeBuffer
	 * from codeOffsets[word], textLength[word] long.
	 */
	public short[] lineStart;
	public short[] indexTable;
	public byte[] lineLengths;
	public short[] codeOffsets;
	public byte[] textLength;
	public byte[] codeBuffer;
	/**
	 * Byte that starts a two-byte code in a word: a colour for 0 to 7, an icon for 8 to 13.
	 */
	public byte colorEscape;
	public int[] colorTable;
	/**
	 * Counts of lines and words in the text file; the writable ones follow from these indices.
	 */
	public short fileLineCount;
	public short fileWordCount;
	/**
	 * Scratch buffer for number digits, reused by every call.
	 */
	public static StringBuffer numberBuffer;
	/**
	 * Font: per glyph the start of its strip data and its width.
	 */
	public short[] glyphOffset;
	public byte[] glyphData;
	public byte[] glyphWidth;
	/**
	 * Largest cursor and camera positions, in pixels, from the map size.
	 */
	public short maxCursorX;
	public short maxCursorY;
	public short maxCameraX;
	public short maxCameraY;
    public static final int SCREEN_WIDTH = 176, SCREEN_HEIGHT = 208, TILE_SIZE = 22;
    /**
     * Which of backBuffers is the front one.
     */
    public int bufferIndex;
    /**
     * Top-left of the view in map pixels, kept within 0..maxCameraX and 0..maxCameraY.
     */
    public int cameraX;
   public int cameraY;
    /**
     * Flag animation frame 0 to 2, advanced each paintMap.
     */
    public int animFrame;
    /**
     * Icon next to the message text in overlay mode 2, -1 for none.
     */
    public int overlayIcon;
    /**
     * Half the text height of overlay modes 3 and 4, from countLines times 12.
     */
    public int overlayHalfHeight;
  /**
   * Level stored in the game save and the player save, -1 when none; they hide menu entries and
   * are kept in the options record.
   */
  public int gameSaveLevel;
  public int playerSaveLevel;
  /**
   * Stage to enter after stage 497 saves, or -1 to stay.
   */
  private static short afterSaveStage;

    /**
     * Size in pixels of a cell on the minimap of stage 30.
     */
    private final static char PIECE_WIDTH = 6;
    private final static char PIECE_HEIGHT = 6;

	/**
	 * Starts the frame thread, enters the loading stage 20 and makes this canvas current; any
	 * exception is ignored.
	 */
	public void startGame() {
		try {
			thread = new Thread(this);
			thread.start();
			stopped = false;
			setStage((short) 20);
			Display.getDisplay(GM.instance).setCurrent(this);
		} catch (Exception exception) {
		}
	}

	/**
	 * Called from showNotify: rebuilds the buffers pause dropped and redraws the visible tiles,
	 * then forces a full repaint.
	 */
	public void resume() {
		if (backBuffers[0] == null) {
			makeBuffers();
			resetViewport();
		}
		paused = false;
		hasChanges = true;
	}

	/**
	 * Called from hideNotify; stops frames and frees the two screen buffers.
	 */
	public void pause() {
		paused = true;
		releaseBuffers();
	}

	/**
	 * Drops both off-screen buffers; resume makes them again and redraws the map into them.
	 */
	public void releaseBuffers() {
		for (int buf = 0; buf < 2; buf++) {
			backBuffers[buf] = null;
			backGraphics[buf] = null;
		}
	}

	public void hideNotify() {
		pause();
	}

	public void showNotify() {
		resume();
	}

	/**
	 * Frame loop of the thread: each frame reads input, advances the state and paints
	 * synchronously, so the three never overlap.
	 */
	public void run() {
		while (!stopped) {
			frameTime = System.currentTimeMillis();
			// A frame runs at most once per 62 ms and never while paused; the loop sleeps 50 ms
			// between checks.
			if ((frameTime >= nextFrameTime) && !paused) {
				nextFrameTime = frameTime + 62L;
				// Cleared so that one sound may start this frame; playSound then blocks others.
				soundPlaying = false;
				// Stage 10 quits: the loop ends and the MIDlet is told it is destroyed.
				if (currentStage == 10) {
					stopped = true;
					releaseBuffers();
					thread = null;
					GM.instance.notifyDestroyed();
				} else {
					handleInput();
					updateState();
					repaint();
					serviceRepaints();
				}
			}
			try {
				Thread.sleep(50L);
			} catch (Exception exception) {
			}
		}
	}

	/**
	 * Opens stage 506 for the unit on the cursor cell; on an empty cell the first unit of side 0
	 * is used, and entering 506 may move on from it.
	 */
	public void openUnitDetail() {
		shownUnit = boardCells[pixelToCellX(cursorX)][pixelToCellY(cursorY)][1];
		if (shownUnit < 0) {
			shownUnit = sides[0].pieceIndices[0];
		}
		setStage((short) 506);
	}

	/**
	 * Sets the bits of the first code match found from the end; unknown codes change nothing.
	 */
	public void keyPressed(int code) {
		for (int i = keyCodes.length - 1; i >= 0; i--) {
			if (code == keyCodes[i]) {
				heldKeys |= keyBits[i];
				return;
			}
		}
	}

	public void keyReleased(int code) {
		for (int i = keyCodes.length - 1; i >= 0; i--) {
			if (code == keyCodes[i]) {
				heldKeys &= ~keyBits[i];
				return;
			}
		}
	}

	/**
	 * Forgets the held keys and the cursor's auto-repeat, so a key held through a stage change
	 * does not act in the new stage until it is pressed again.
	 */
	public void resetKeys() {
		heldKeys = 0;
		handledKeys = 0;
		cursorDirections = 0;
	}

	/**
	 * Runs once per frame before updateState. Holding a key only matters on the scroll stages;
	 * every other action needs a new press, found by comparing heldKeys with handledKeys, and goes
	 * to the open overlay if any, else to the current stage.
	 */
	public void handleInput() {
		// Held keys scroll the text stages continuously
		if ((heldKeys != 0)
				&& (overlayMode == 0)) {
			switch (currentStage) {
				case 62:
				case 63:
					// Bit 4 scrolls up and bit 8 down, one row per frame, within minCursor and
					// maxCursor.
					if ((heldKeys & 4) != 0) {
						textCursor--;
						if (textCursor < minCursor) {
							textCursor = minCursor;
						}
					} else if ((heldKeys & 8) != 0) {
						textCursor++;
						if (textCursor > maxCursor) {
							textCursor = maxCursor;
						}
					} else {
						break;
					}
					hasChanges = true;
					scrollToRow(textCursor);
					break;
				default:
					break;
			}
		}
		if (handledKeys != heldKeys) {
			// The mask handled now; a key pressed meanwhile stays new for the next frame.
			short held = heldKeys;
			// Keys pressed since the previous frame
			short act = (short) (handledKeys ^ held);
			// Keeps only bits that are down now and were not before.
			act &= held;
			handled: {
				if (act != 0) {
					// An open overlay takes every new press; the stage under it sees none.
					if (overlayMode != 0) {
						switch (overlayMode) {
							// Dialog: bit 32 closes it at once. Up alone returns to the first page
							// of the current line, or, already there, goes to the previous line.
							case 1:
							case 5:
								if ((act & 32) != 0) {
									resumeFromPending();
								} else if (act == 4) {
									if (pageStart > 0) {
										pageStart = 0;
									} else {
										textCursor--;
										if (textCursor < minCursor) {
											textCursor = minCursor;
										}
									}
								} else if ((act == 8)
										|| ((act & 64) != 0)) {
									// A non-negative nextPageStart jumps straight to that frame.
									// Otherwise the cursor advances, and stepping past maxCursor
									// closes the overlay.
									if (nextPageStart >= 0) {
										pageStart = nextPageStart;
									} else {
										textCursor++;
										if (textCursor > maxCursor) {
											textCursor = maxCursor;
											resumeFromPending();
										} else {
											pageStart = 0;
										}
									}
								}
								break;
							// A timed message closes on any new key.
							case 2:
								resumeFromPending();
								break;
							// A text page closes only on bit 64.
							case 3:
								if ((act & 64) != 0) {
									resumeFromPending();
								}
								break;
							// Choice: bit 64 takes returnStage and bit 32 confirmStage; setStage
							// runs first, and resumeFromPending then applies a pending stage if
							// one was set.
							case 4:
								if ((act & 64) != 0) {
									setStage(returnStage);
									resumeFromPending();
								} else if ((act & 32) != 0) {
									setStage(confirmStage);
									resumeFromPending();
								}
								break;
							default:
								break;
						}
					} else {
						switch (currentStage) {
							// Title image: any new key opens the main menu.
							case 26:
								setStage((short) 60);
								break handled;
							case 29:
								// Only side 0 moves the cursor and picks pieces. On any other side
								// only bit 64 acts, by setting fastMode.
								if (activeSide == 0) {
									setDirection(heldKeys);
									// Map keys for side 0: 128 opens the side overview, 32 the
									// pause menu, 16 selects, 256 the minimap and 512 the unit
									// details; directions feed the cursor repeat.
									if ((act & 128) != 0) {
										setStage((short) 513);
									}
									if ((act & 32) != 0) {
										// Layer 3 is reset so no old move range stays drawn behind
										// the menu.
										fillLayer(3, (byte) -1);
										setStage((short) 65);
									}
									if ((act & 16) != 0) {
										fillLayer(3, (byte) -1);
										int cX = pixelToCellX(cursorX);
										int cY = pixelToCellY(cursorY);
										byte pID = boardCells[cX][cY][1];
										// A piece is taken up only when stats 25 and 30 are equal,
										// and made active only when it belongs to activeSide.
										// Distances are computed for either side.
										if ((pID != -1)
												&& (units[pID].stats[25] == units[pID].stats[30])) {
											computeDistances(units[pID]);
											if (units[pID].stats[3] == activeSide) {
												activeIndex = pID;
												setStage((short) 501);
											}
										}
										// Redraws the visible tiles so the new move range shows,
										// or the old one disappears.
										resetViewport();
									}
									if ((act & 256) != 0) {
										setStage((short) 30);
									}
									if ((act & 512) != 0) {
										openUnitDetail();
									}
								}
								if ((act & 64) != 0) {
									if (activeSide == 0) {
										// Bit 64 ends the turn once all have acted; before that it
										// pans the cursor to the next unit of the side still in
										// mode 0.
										if (allActed) {
											advanceTurn();
										} else {
											int next;
											fillLayer(3, (byte) -1);
											// With no active unit the search starts at 0, so after
											// 39. When no further actor is found, the current one
											// is kept.
											if (activeIndex == -1) {
												activeIndex = findNextActor(39);
											} else {
												next = findNextActor(activeIndex);
												if (next != -1) {
													activeIndex = next;
												}
											}
											if (activeIndex != -1) {
												panCursorTo(
														pixelToCellX(units[activeIndex].x),
														pixelToCellY(units[activeIndex].y));
											}
										}
									} else {
										fastMode = true;
									}
								}
								break handled;
							// Minimap: bit 64 or 256 return to the map.
							case 30:
								if (((act & 64) != 0)
										|| ((act & 256) != 0)) {
									setStage((short) 29);
								}
								break handled;
							// Camera pan of a script: bit 64 speeds it up.
							case 35:
								if ((act & 64) != 0) {
									fastMode = true;
								}
								break handled;
							case 55:
								if (activeSide == 0) {
									if ((act & 16) != 0) {
										fastMode = true;
									}
								}
								if ((act & 64) != 0) {
									fastMode = true;
								}
								if (fastMode) {
									leftSoftKey = -1;
								}
								break handled;
							case 56:
							case 57:
							case 58:
							case 60:
							case 61:
							case 65:
							case 66:
							case 67:
							case 68:
							case 75:
							case 502:
							case 507:
							case 508:
							case 518:
								// Menu stages pass the new bits on; handleMenuInput acts only on a
								// value equal to one bit.
								handleMenuInput(act);
								break handled;
							// Target choice: any direction steps to the next target in
							// targetIndices, wrapping at targetCount, and moves the cursor onto
							// it; select opens the preview for non-mages, while a mage strikes at
							// once.
							case 59:
								if ((act & 64) != 0) {
									setStage((short) 56);
								}
								if ((act & 15) != 0) {
									targetCursor++;
									if (targetCursor >= targetCount) {
										targetCursor = 0;
									}
									Hero unit = units[targetIndices[targetCursor]];
									moveCursor(unit.x, unit.y, TILE_SIZE);
								}
								if ((act & 16) != 0) {
									if (!units[activeIndex].isMage()) {
										setStage((short) 503);
									} else {
										resolveCombat(activeIndex, targetIndices[targetCursor], attackSlot);
									}
								}
								break handled;
							// Scroll stages: select or bit 64, held or new, go back to the main
							// menu.
							case 62:
							case 63:
								if (((heldKeys & 16) != 0)
										|| ((heldKeys & 64) != 0)) {
									setStage((short) 60);
								}
								break handled;
							// Holding bit 64 during a battle plays the rest six times faster and
							// hides the left soft key.
							case 100:
								if ((heldKeys & 64) != 0) {
									speedMultiplier = 6;
									leftSoftKey = -1;
								}
								break handled;
							// Pan to the next unit of a computer side: bit 64 sets fastMode.
							case 160:
								if (activeSide != 0 && (act & 64) != 0) {
									fastMode = true;
								}
								break handled;
							// Chapter title screen: bit 64 returns to the map.
							case 210:
								if ((act & 64) != 0) {
									setStage((short) 29);
								}
								break handled;
							// Choosing a destination: bit 64 cancels, putting the unit back in
							// mode 0 and clearing its range; select moves it when canEnterTile
							// allows the cursor cell.
							case 501:
								setDirection(heldKeys);
								if ((act & 64) != 0) {
									units[activeIndex].setMode((short) 0);
									fillLayer(3, (byte) -1);
									setStage((short) 29);
								}
								if ((act & 16) != 0) {
									int cX = pixelToCellX(cursorX);
									int cY = pixelToCellY(cursorY);
									if (canEnterTile(units[activeIndex], cX, cY)) {
										moveUnit(units[activeIndex], cX, cY);
									}
								}
								break handled;
							// Attack preview: select or bit 32 fight; bit 64 goes back to target
							// choice.
							case 503:
								if (((act & 32) != 0)
										|| ((act & 16) != 0)) {
									resolveCombat(activeIndex, targetIndices[targetCursor], attackSlot);
								} else if ((act & 64) != 0) {
									setStage((short) 59);
								}
								break handled;
							case 506:
								// Stage 506 has no keys of its own and goes straight to the shared
								// tab handling. 509 does too, unless bit 64 or 512, or bit 16 in
								// tab 0, was handled.
								break;
							case 509:
								// '0' leaves to 508 like the right soft key: the shared handling
								// would go back to previousStage, which is 75, 510 or 511 after an
								// item was changed.
								if ((act & 64) != 0 || (act & 512) != 0) {
									setStage((short) 508);
									break handled;
								}
								if ((act & 16) != 0 && detailTab == 0) {
									openItemMenu(cursor);
									break handled;
								}
								break;
							case 511:
								if ((act & 32) != 0) {
									setStage((short) 510);
									break handled;
								}
								// falls through to the shared list handling
							case 510:
								// Lists: bit 64 leaves to listReturnStage and bit 32 swaps between
								// the inventory (510) and the shop (511).
								if ((act & 64) != 0) {
									setStage(listReturnStage);
									break handled;
								}
								if ((act & 32) != 0) {
									setStage((short) 511);
									break handled;
								}
								if ((act & 16) != 0) {
									// Picking needs a non-empty list and a zero in column 5 of the
									// panelTable row for the cursor's on-screen place, which is
									// cursor minus listTop.
									if (itemLists[listIndex].size() > 0 && panelTable[5][cursor - listTop][5] == 0) {
										if (listReturnStage == 509) {
											// Looked up before the item is removed, while
											// peekFromList still finds it at the cursor. From the
											// shop the item is paid and, as bought by 254, gets its
											// own entry rather than the shop's.
											short itemIndex = (short) itemRecords.lastIndexOf(peekFromList(itemLists, listIndex, cursor));
											if (currentStage == 511) {
												chargePrice();
												itemIndex = acquireSlot(peekFromList(itemLists, listIndex, cursor)[0]);
											} else {
												takeFromList(itemLists, listIndex, cursor);
											}
											// With selectedEntry value 252 the slot's old item is
											// passed to addToList after the new one is set. With
											// 250 the slot is only filled.
											if (itemMenu.values[itemMenu.selectedEntry] == 252) {
												byte[] oldItem = units[shownUnit].slots[editedSlot];
												units[shownUnit].setItem(editedSlot, itemIndex);
												addToList(inventoryLists, itemRecords.lastIndexOf(oldItem));
											} else if (itemMenu.values[itemMenu.selectedEntry] == 250) {
												units[shownUnit].setItem(editedSlot, itemIndex);
											}
											setStage((short) 509);
										} else if (currentStage == 510) {
											if (!hasNoPrice(peekFromList(itemLists, listIndex, cursor))) {
												openSellMenu();
											}
										} else {
											openBuyMenu();
										}
									}
									break handled;
								}
								// Up or down move in the list; the rows, card and header are
								// redrawn for the new position.
								if (moveCursor(act, itemLists[listIndex].size())) {
									updateListRows(itemLists, listIndex, listTop);
									showCard(peekFromList(itemLists, listIndex, cursor));
									showListHeader(itemLists, listIndex);
									break handled;
								}
								// Left and right switch to the previous or next list; chooseList
								// wraps the index and redraws.
								if ((act & 1) != 0) {
									listIndex--;
									listIndex = chooseList(itemLists, listIndex);
									break handled;
								}
								if ((act & 2) != 0) {
									listIndex++;
									listIndex = chooseList(itemLists, listIndex);
								}
								break handled;
							// Building overview: bit 64 returns to the map, left and right step
							// through sides, and up and down move through the building rows.
							case 513:
								if ((act & 64) != 0) {
									setStage((short) 29);
									break handled;
								}
								if ((act & 2) != 0) {
									moveChoice(1);
									break handled;
								}
								if ((act & 1) != 0) {
									moveChoice(-1);
									break handled;
								}
								if (moveCursor(act, buildingTypeCount)) {
									refreshHighlight();
								}
								break handled;
							default:
								break handled;
						}
						// Shared handling of the tabbed detail screens
						if (((act & 512) == 0)
								&& ((act & 64) == 0)) {
							// Bit 32 moves on to the next unit of the same side and redraws the
							// open tab for it.
							if ((act & 32) != 0) {
								shownUnit = findNextUnit(shownUnit, currentStage == 506);
								cycleTab(detailTab);
							} else if (moveCursor(act, availableCount)) {
								switch (detailTab) {
									case 0:
										showCard(units[shownUnit].slots[cursor]);
										break;
									case 1:
										updateStatusLine();
										break;
									case 2:
										updateCursorLine();
										break;
									default:
										break;
								}
							} else if ((act & 1) != 0) {
								// Left and right switch tabs; cycleTab wraps 3 to 0 and -1 to 2.
								detailTab = cycleTab(detailTab - 1);
							} else if ((act & 2) != 0) {
								detailTab = cycleTab(detailTab + 1);
							}
						} else {
							// Bit 64 or 512 leaves to the stage shown before the details.
							setStage(previousStage);
						}
					}
				}
			}
			// Keys released since the previous frame
			if ((short) ((handledKeys ^ heldKeys) & handledKeys) != 0 && overlayMode == 0) {
				switch (currentStage) {
					case 29:
					case 501:
						// On the map, releasing a direction stops its repeat; the directions still
						// held continue.
						cursorDirections = heldKeys;
						break;
					default:
						break;
				}
			}
			handledKeys = held;
		}
	}

	/**
	 * Ends the active unit's action: mode 5, move range cleared, back to the map with no active
	 * unit. refresh then checks the level rules and whether the whole side has acted.
	 */
	public void clearActive() {
		units[activeIndex].setMode((short) 5);
		fillLayer(3, (byte) -1);
		activeIndex = -1;
		setStage((short) 29);
		refresh();
	}

   // Handles one menu input; the argument carries a single action bit.
   public void handleMenuInput(short action) {
      if(this.activeMenu != null) {
         Hero selected = null;
         // selected stays null when activeIndex is -1. Screens 57, 58 and 502 dereference it, so
         // they need a selected unit.
         if(this.activeIndex != -1) {
            selected = this.units[this.activeIndex];
         }

         // Read before the switch, so selectedEntry must index values even for actions that ignore
         // item.
         short item = this.activeMenu.values[this.activeMenu.selectedEntry];
         switch(action) {
         // Left: the settings menu returns to the stage before it unless that was the main menu;
         // the battle and quit submenus return to the pause menu.
         case 1:
            switch(this.currentStage) {
            case 61:
               if(this.previousStage != 60) {
                  this.setStage(this.previousStage);
               }
               break;
            case 67:
            case 68:
               this.setStage((short)65);
               break;
            default:
               break;
            }
            break;
         // Right opens the submenu of entries 224 to 226 by way of stage 112, and 248 opens the
         // settings; other entries ignore it.
         case 2:
            switch(item) {
            case 224:
               this.returnScreen = 67;
               this.setStage((short)112);
               break;
            case 225:
               this.returnScreen = 68;
               this.setStage((short)112);
               break;
            case 226:
               this.returnScreen = 61;
               this.setStage((short)112);
               break;
            case 248:
               this.setStage((short)61);
               break;
            default:
               break;
            }
            break;
         // Up and down move the highlight and force a repaint.
         case 4:
            this.hasChanges = true;
            this.activeMenu.moveCursor(true);
            break;
         case 8:
            this.hasChanges = true;
            this.activeMenu.moveCursor(false);
            break;
         case 16:
            switch(this.currentStage) {
            // Attack menu: the chosen entry is the weapon slot for target choice.
            case 56:
               this.attackSlot = this.activeMenu.selectedEntry;
               this.setStage((short)59);
               break;
            // Swap menu: a nonzero entry runs setItem(1, removeItem(0)) on the unit, then its
            // action ends either way.
            case 57:
               if(this.activeMenu.selectedEntry != 0) {
                  selected.setItem(1, selected.removeItem(0));
               }

               this.clearActive();
               break;
            // Item use: entries 0 to 2 stand for slots 3 to 5. stats[22] is kept before equipItem
            // so the rise can be shown afterwards.
            case 58: {
               int slot = 3 + this.activeMenu.selectedEntry;
               short oldValue = selected.stats[22];
               selected.equipItem(slot);
               byte itemId = selected.slots[slot][0];
               if(itemId == 70) {
                  // The item also affects the allies on the four neighbouring cells.
                  for(int dir = 0; dir < 4; ++dir) {
                     int cellX = this.pixelToCellX(selected.x) + Hero.directions[dir][0];
                     int cellY = this.pixelToCellY(selected.y) + Hero.directions[dir][1];
                     if(this.inBounds(cellX, cellY)) {
                        byte unitIndex = this.boardCells[cellX][cellY][1];
                        if(unitIndex != -1) {
                           Hero neighbour = this.units[unitIndex];
                           if(!neighbour.isMage() && this.sides[selected.stats[3]].isAllied(neighbour)) {
                              neighbour.applyBonuses(this.abilityTable[itemId], 8);
                              neighbour.startEffect(74, 3);
                           }
                        }
                     }
                  }
               }

               // One use of the item is spent, and the item goes once none are left.
               this.tickSlot(selected, slot);
               this.clearActive();
               // Item 70 shows effect 74 on the user unless it is a mage; other items show effect
               // 71 with the rise in stats[22], e.g. 12 before and 20 after shows 8.
               if(itemId == 70 && !selected.isMage()) {
                  selected.startEffect(74, 3);
               } else {
                  int gain = selected.stats[22] - oldValue;
                  if(gain > 0) {
                     selected.startEffect(71, gain);
                  }
               }

               // clearActive has already switched to 29, so stage 54 lets the effects play and
               // then returns to the map.
               this.returnScreen = this.currentStage;
               this.setStage((short)54);
               break;
            }
            // New game with the chosen difficulty: the inventory, every unit and the shown hints
            // are cleared, and level 1 starts with no player save.
            case 66:
               this.difficulty = this.difficultyMenu.selectedEntry;
               // Every inventoryLists slot must already hold a Vector; the array starts as ten
               // nulls.
               for(short queue = 0; queue < 10; ++queue) {
                  this.inventoryLists[queue].removeAllElements();
               }

               for(int unit = 39; unit >= 0; --unit) {
                  this.units[unit].setMode((short)3);
               }

               for(int flag = 0; flag < 19; ++flag) {
                  this.shownHints[flag] = 0;
               }

               this.levelNumber = 1;
               this.playerSaveLevel = -1;
               this.restartLevel();
               break;
            // Item menu opened from a slot, a list or the shop.
            case 75:
               switch(this.activeMenu.values[this.activeMenu.selectedEntry]) {
               case 250:
               case 252:
                  // Slots 0 and 1 open list 0, slot 2 list 5 and later slots list 8, with 509 as
                  // the list's return stage.
                  if(this.editedSlot < 2) {
                     this.listIndex = 0;
                  } else if(this.editedSlot == 2) {
                     this.listIndex = 5;
                  } else {
                     this.listIndex = 8;
                  }

                  this.listReturnStage = 509;
                  this.setStage((short)510);
                  // Returns instead of breaking, so the setStage(previousStage) below is skipped.
                  return;
               // Unequip: the slot's item goes back to the inventory.
               case 251:
                  this.addToList(this.inventoryLists, this.units[this.shownUnit].removeItem(this.editedSlot));
                  break;
               // Sell: from the detail screen (509) the slot's item, otherwise the list item under
               // the cursor; creditSale adds half its price.
               case 253:
                  if(this.previousStage == 509) {
                     this.creditSale((byte[])this.itemRecords.elementAt(this.units[this.shownUnit].removeItem(this.editedSlot)));
                     break;
                  }

                  this.creditSale((byte[])this.itemLists[this.listIndex].elementAt(this.cursor));
                  this.takeFromList(this.itemLists, this.listIndex, this.cursor);
                  break;
               // Buy: a record of the item joins the inventory and the full price is taken.
               case 254:
                  this.addToList(this.inventoryLists, this.acquireSlot(this.peekFromList(this.shopLists, this.listIndex, this.cursor)[0]));
                  this.chargePrice();
                  break;
               default:
                  break;
               }

               // Every case that does not return goes back to the stage the item menu came from.
               this.setStage(this.previousStage);
               break;
            // Squad list: select toggles the entry's unit in or out of the squad.
            case 508:
               this.handleSlotClick(this.activeMenu.values[this.activeMenu.selectedEntry], 16777215);
               break;
            // Token list: select spends a token on the entry's unit.
            case 518:
               this.spendSkillToken(this.activeMenu.values[this.activeMenu.selectedEntry]);
               break;
            default:
               // Other menus act on the entry's value, a text id shared across all the menus.
               switch(item) {
               case 205:
               case 206:
               case 207:
                  this.setStage((short)56);
                  break;
               case 208:
                  // Capture: the building on the unit's cell changes owner and the unit's action
                  // ends.
                  this.captureBuilding(selected);
                  this.refresh();
                  break;
               case 209:
                  this.clearActive();
                  break;
               case 210:
                  this.setStage((short)57);
                  break;
               case 211:
                  this.setStage((short)58);
                  break;
               case 212:
                  this.setStage((short)66);
                  break;
               case 213:
                  this.setStage((short)494);
                  break;
               case 214:
               case 223:
                  this.setStage((short)495);
                  break;
               case 215:
               case 248:
                  this.setStage((short)61);
                  break;
               case 216:
                  this.setStage((short)62);
                  break;
               case 217:
                  this.setStage((short)63);
                  break;
               case 218:
                  this.setStage((short)10);
                  break;
               case 219:
                  this.setStage((short)29);
                  break;
               case 220:
                  this.openUnitDetail();
                  break;
               case 221:
                  this.setStage((short)30);
                  break;
               // Save from the pause menu, then back to the map.
               case 222:
                  this.returnScreen = 29;
                  this.saveThenGoTo(-1, (short)29);
                  break;
               case 224:
                  this.returnScreen = 67;
                  this.setStage((short)112);
                  break;
               case 225:
                  this.returnScreen = 68;
                  this.setStage((short)112);
                  break;
               case 226:
                  this.returnScreen = 61;
                  this.setStage((short)112);
                  break;
               // End turn: back to the map and on to the next side.
               case 227:
                  this.setStage((short)29);
                  this.advanceTurn();
                  break;
               case 228:
                  this.setStage((short)210);
                  break;
               case 229:
                  this.setStage((short)513);
                  break;
               case 230:
                  this.setStage((short)496);
                  break;
               // Quit to the title: music stops and the player is asked whether to save first.
               case 231:
                  this.stopSound();
                  this.setStage((short)29);
                  this.returnScreen = 29;
                  this.saveThenGoTo(531, (short)60);
                  break;
               // Each option has an on and an off entry with only the one matching the state
               // shown; selecting either toggles it and applyOptions moves the highlight to its
               // twin.
               case 234:
               case 235:
                  this.soundEnabled = !this.soundEnabled;
                  this.applyOptions(this.soundEnabled);
                  break;
               case 236:
               case 237:
                  this.hasChanges = true;
                  this.musicEnabled = !this.musicEnabled;
                  this.applyOptions(this.musicEnabled);
                  break;
               case 240:
               case 241:
                  this.hintsEnabled = !this.hintsEnabled;
                  this.applyOptions(this.hintsEnabled);
                  break;
               case 242:
                  this.setStage((short)508);
                  break;
               // Inventory and shop from the camp, with no slot being edited; applyStage records
               // the camp as the return stage.
               case 243:
                  this.editedSlot = -1;
                  this.applyStage((short)510);
                  break;
               case 244:
                  this.editedSlot = -1;
                  this.applyStage((short)511);
                  break;
               // Skill tokens: the token list is prepared before the stage opens.
               case 245:
                  this.prepareTokenList();
                  this.setStage((short)518);
                  break;
               case 246:
                  this.setStage((short)498);
                  break;
               // Save from the camp and stay there.
               case 247:
                  this.returnScreen = 507;
                  this.saveThenGoTo(-1, (short)507);
                  break;
               case 249:
                  this.stopSound();
                  this.returnScreen = 507;
                  this.saveThenGoTo(531, (short)60);
                  break;
               default:
                  break;
               }
               break;
            }
            break;
         // Bit 32: the pause menu returns to the map, and the squad list opens the details of the
         // highlighted unit.
         case 32:
            switch(this.currentStage) {
            case 65:
               this.setStage((short)29);
               break;
            case 508:
               this.shownUnit = this.findUnitSlot(this.squadMenu.values[this.squadMenu.selectedEntry]);
               this.setStage((short)509);
               break;
            default:
               break;
            }
            break;
         // Bit 64 backs out one level. On the action menu the unit goes back to where it stood and
         // its move range is computed again.
         case 64:
            switch(this.currentStage) {
            case 56:
            case 57:
            case 58:
               this.setStage((short)502);
               break;
            case 61:
            case 75:
               this.setStage(this.previousStage);
               break;
            case 65:
               this.setStage((short)29);
               break;
            case 66:
               this.setStage((short)60);
               break;
            case 67:
            case 68:
               this.setStage((short)65);
               break;
            case 502:
               selected.returnToTile();
               this.fillLayer(3, (byte)-1);
               this.computeDistances(selected);
               this.setStage((short)501);
               break;
            case 508:
            case 518:
               this.setStage((short)507);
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

   /**
    * Divides nextInt by Integer.MAX_VALUE / bound and takes the magnitude, e.g. bound 100 divides
    * by 21474836; a bound of 0 or less gives 0.
    */
   public final int randomInt(int bound) {
      return bound > 0?Math.abs(this.random.nextInt() / (Integer.MAX_VALUE / bound)):0;
   }

   /**
    * Returns -1, 0 or 1 with the sign of value.
    */
   public final byte signum(int value) {
      return (byte)(value < 0?-1:(value > 0?1:0));
   }

   /**
    * Shows entry index when enabled is true and entry index + 1 when false, hiding the other one.
    */
   public void setOptionPair(int index, boolean enabled) {
      this.settingsMenu.setFlag(index, !enabled);
      this.settingsMenu.setFlag(index + 1, enabled);
   }

   /**
    * Redraws the settings menu for the current option values after a toggle; moveUp is the new
    * value of the toggled option.
    */
   public void applyOptions(boolean moveUp) {
      this.hasChanges = true;
      this.setOptionPair(234, this.soundEnabled);
      this.setOptionPair(236, this.musicEnabled);
      // Entries 238 and 239 are always hidden.
      this.settingsMenu.setFlag(238, true);
      this.settingsMenu.setFlag(239, true);
      this.setOptionPair(240, this.hintsEnabled);
      // Moves selectedEntry one entry toward the other member of the toggled pair, in the direction
      // given by the new value.
      if(moveUp) {
         --this.settingsMenu.selectedEntry;
      } else {
         ++this.settingsMenu.selectedEntry;
      }

      // Music plays only while both sound and music are on; turning either off stops it.
      if(this.musicEnabled && this.soundEnabled) {
         if(this.previousStage == 60) {
            // The title uses music 12 once and the camp music 13 looped (-1), the same as on
            // entering those stages.
            this.startMusic(12, 1);
         } else if(this.previousStage == 507) {
            this.startMusic(13, -1);
         }
      } else {
         this.stopSound();
      }

      // keepMenu makes the next layoutMenu skip resetCursor(true), which keeps selectedEntry here;
      // layoutMenu clears it again.
      this.keepMenu = true;
      this.settingsMenu.resetCursor(false);
   }

   /**
    * boxWidth is the widest line plus 8, and boxHeight is 13 pixels per unflagged row plus 4, with
    * rows capped at capacity. For example, 3 rows give 43. includeHidden also measures flagged
    * entries for the width.
    */
   public void layoutMenu(SelectionGrid menu, boolean includeHidden) {
      int rows = menu.countUnsetInRange(0, menu.size - 1);
      if(rows > menu.capacity) {
         rows = menu.capacity;
      }

      int maxWidth = 0;

      for(int index = 0; index < menu.size; ++index) {
         if(includeHidden || menu.flags[index] == 0) {
            int width = this.measureLine(menu.values[index]);
            if(width > maxWidth) {
               maxWidth = width;
            }
         }
      }

      menu.boxWidth = maxWidth + 8;
      menu.boxHeight = rows * 13 + 4;
      if(!this.keepMenu) {
         menu.resetCursor(true);
      }

      this.keepMenu = false;
   }

   /**
    * Draws a dark box with a two-tone border, a black shadow on the right and bottom, icon 62 on
    * each corner and icons 58 to 61 on the edge middles; the content area is x..x+width,
    * y..y+height.
    */
   public void drawFramedBox(Graphics g, int x, int y, int width, int height) {
      g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
      g.setColor(this.palette[8]);
      g.fillRect(x - 3, y - 3, width + 6, height + 6);
      g.setColor(this.palette[9]);
      g.drawRect(x, y, width, height);
      g.drawRect(x - 4, y - 4, width + 7, height + 7);
      g.setColor(this.palette[10]);
      g.drawRect(x - 3, y - 3, width + 7, height + 7);
      g.drawLine(x, y, x, y + height);
      g.setColor(0);
      g.drawLine(x, y + height + 5, x + width, y + height + 5);
      g.drawLine(x + width + 5, y, x + width + 5, y + height);
      g.drawImage(this.icons[62], x - 4, y - 4, 20);
      g.drawImage(this.icons[62], x + width + 6, y - 4, 24);
      g.drawImage(this.icons[62], x - 4, y + height + 6, 36);
      g.drawImage(this.icons[62], x + width + 6, y + height + 6, 40);
      g.drawImage(this.icons[61], x + width / 2, y + 1, 33);
      g.drawImage(this.icons[58], x + width / 2, y + height, 17);
      g.drawImage(this.icons[59], x + 1, y + height / 2, 10);
      g.drawImage(this.icons[60], x + width, y + height / 2, 6);
   }

   /**
    * Fills the box with palette[8] and draws four nested outlines outwards, the outer and inner
    * ones in palette[9], the two between in palette[10].
    */
   public void drawPanel(Graphics g, int x, int y, int width, int height) {
      g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
      g.setColor(this.palette[8]);
      g.fillRect(x, y, width, height);

      for(int border = 0; border < 4; ++border) {
         if(border == 0 || border == 3) {
            g.setColor(this.palette[9]);
         } else {
            g.setColor(this.palette[10]);
         }

         g.drawRect(x - border, y - border, width + border * 2, height + border * 2);
      }

   }

   /**
    * Sizes the box from the boxWidth and boxHeight that layoutMenu stored. A title adds 13 pixels
    * of height and widens the box to fit its text. Rows start at menu.topEntry and at most capacity
    * of them are drawn. menu.topEntry must be below size, since the loop reads flags before its
    * test.
    */
   public void drawMenu(Graphics g, SelectionGrid menu, int x, int y, boolean centered, int titleId, int[] colors) {
      int width = menu.boxWidth;
      int height = menu.boxHeight;
      int rowY = y + 4;
      if(titleId >= 0) {
         int titleWidth = this.measureLine(titleId) + 4 + 4;
         if(menu.boxWidth < titleWidth) {
            width = titleWidth;
         }

         height += 13;
      }

      g.setColor(0);
      // A black rectangle 3 px down and right of the panel forms its shadow.
      g.fillRect(x - 10 + 3, y - 10 + 3, width + 20, height + 20);
      this.drawPanel(g, x - 7, y - 7, width + 14, height + 14);
      g.drawImage(this.icons[65], x + width / 2, y + 2 - 10 + 4 - 1, 33);
      g.drawImage(this.icons[64], x + width / 2, y + height + 10 - 1 - 4 + 1, 17);
      if(titleId >= 0) {
         // The title sits above the first row with a rule under it, and rows start 19 px lower.
         rowY -= 6;
         this.drawLine(g, titleId, x + width / 2, rowY - 2, 1, 16777215);
         g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
         g.setColor(this.palette[9]);
         g.drawLine(x, rowY + 12 - 2, x + width, rowY + 12 - 2);
         rowY += 19;
      }

      int index = menu.topEntry;
      int shown = 0;
      int firstRowY = rowY;

      do {
         if(menu.flags[index] == 0) {
            // The selected row gets a line above and below and icon 63 at both ends.
            if(index == menu.selectedEntry) {
               g.setColor(this.palette[9]);
               g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
               g.drawLine(x - 4, rowY - 1, x + width + 4, rowY - 1);
               g.drawLine(x - 4, rowY - 4 + 13 + 1, x + width + 4, rowY - 4 + 13 + 1);
               g.drawImage(this.icons[63], x - 4, rowY - 2, 24);
               g.drawImage(this.icons[63], x + width + 4 + 1, rowY - 2, 20);
            }

            // Entries past capacity are still counted; the count decides the scroll bar.
            if(shown < menu.capacity) {
               int color;
               if(colors != null) {
                  color = colors[index];
               } else {
                  color = 16777215;
               }

               if(centered) {
                  this.drawLine(g, menu.values[index], x + width / 2, rowY, 1, color);
               } else {
                  this.drawLine(g, menu.values[index], x + 4, rowY, 4, color);
               }

               rowY += 13;
            }

            ++shown;
         }

         ++index;
      } while(index < menu.size);

      // A scroll bar is drawn when the entries from topEntry on exceed capacity.
      if(shown + menu.topEntry > menu.capacity) {
         g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
         this.drawScrollBar(g, x + width, firstRowY + 6 - 4, 4, height - 13 - firstRowY + y + 4, menu.selectedEntry, index, this.palette[9]);
      }

   }

   /**
    * Builds the path to (cellX, cellY) from layer 3 and returns true when it has at least one
    * step. A cell holding -1 has no path; the target itself is pushed first and tracePath adds the
    * cells toward the unit.
    */
   public boolean searchPath(int cellX, int cellY) {
      this.pathTop = -1;
      if(this.boardCells[cellX][cellY][3] != -1) {
         ++this.pathTop;
         this.pathBuffer[this.pathTop][0] = (byte)cellX;
         this.pathBuffer[this.pathTop][1] = (byte)cellY;
         this.tracePath(this.pathBuffer[this.pathTop]);
         return --this.pathTop >= 0;
      } else {
         return false;
      }
   }

   // Follows the highest remaining move value back towards the start cell.
   public void tracePath(byte[] cell) {
      // Neighbours are tried from direction 3 down, and a later one replaces the best only when
      // strictly higher, so ties go to the first found. The climb stops at a cell with no higher
      // neighbour.
      int bestDir = 0;
      byte start = this.boardCells[cell[0]][cell[1]][3];
      byte best = start;

      for(int dir = 3; dir >= 0; --dir) {
         int nextX = cell[0] + Hero.directions[dir][0];
         int nextY = cell[1] + Hero.directions[dir][1];
         if(this.inBounds(nextX, nextY)) {
            byte value = this.boardCells[nextX][nextY][3];
            if(value > best) {
               best = value;
               bestDir = dir;
            }
         }
      }

      if(best != start) {
         ++this.pathTop;
         this.pathBuffer[this.pathTop][0] = (byte)(cell[0] + Hero.directions[bestDir][0]);
         this.pathBuffer[this.pathTop][1] = (byte)(cell[1] + Hero.directions[bestDir][1]);
         this.tracePath(this.pathBuffer[this.pathTop]);
      }

   }

   /**
    * Seeds layer 3 at the piece's cell (stats[1], stats[2]) with bonuses[2] points, spreads from
    * there, then clears markers on impassable tiles. Layer 3 should hold -1 on entry, as the
    * cancel path on screen 502 arranges. equipItem(2) and unequipItem(2) bracket the whole
    * computation. maxAttackRange takes the larger of the two slot bonuses and becomes the range
    * given to markRange.
    */
   public void computeDistances(Hero piece) {
      piece.equipItem(2);
      short startX = piece.stats[1];
      short startY = piece.stats[2];
      this.targetCount = 0;
      this.targetCursor = 0;
      this.boardCells[startX][startY][3] = piece.bonuses[2];
      this.maxAttackRange = Math.max(piece.getSlotBonus(0, 1), piece.getSlotBonus(1, 1));
      this.currentPiece = piece;
      this.spreadDistances(startX, startY);
      this.clearUnreachable();
      piece.unequipItem(2);
   }

   // Spreads the remaining move points from the given cell to its neighbours.
   public void spreadDistances(int cellX, int cellY) {
      // Recursive flood fill: each neighbour gets the points left after paying its cost, but only
      // when that beats what it holds, so every cell ends with the most points of any route. E.g.
      // 4 points into a cost-1 tile leave 3. Cells at -1 or marked -2 and below are taken over.
      byte points = this.boardCells[cellX][cellY][3];
      byte newCells = 0;
      int blocked = 0;

      for(int dir = 3; dir >= 0; --dir) {
         int nextX = cellX + Hero.directions[dir][0];
         int nextY = cellY + Hero.directions[dir][1];
         if(this.inBounds(nextX, nextY)) {
            int cost = this.tileMoveCost(this.currentPiece, nextX, nextY);
            int left = points - cost;
            short pieceClass = this.currentPiece.stats[4];
            // Since terrainStats[2][1] is 3, pieces whose stats[4] is 0 or 9 cannot enter cost-3
            // tiles even with points left. Those tiles count as blocked.
            if(cost == this.terrainStats[2][1] && (pieceClass == 0 || pieceClass == 9)) {
               left = -1;
            }

            if(left >= 0) {
               byte known = this.boardCells[nextX][nextY][3];
               if(known <= -1 || known < left) {
                  if(known == -1) {
                     ++newCells;
                  }

                  this.boardCells[nextX][nextY][3] = (byte)left;
                  this.spreadDistances(nextX, nextY);
               }
            } else {
               blocked = 1;
            }
         }
      }

      // The cell is a frontier, and gets markRange with range maxAttackRange, when it reached no
      // new cell or some neighbour cost too much.
      if(newCells == 0 || blocked != 0) {
         this.markRange(cellX, cellY, this.maxAttackRange);
      }

   }

   /**
    * Fills weaponRanges[row] from slot indexMap[row]; index 0 is the lower distance bound and index
    * 1 the upper.
    */
   public void fillRangeRow(int row, Hero hero) {
      // Reads the upper bound first, then the lower; both come from getSlotBonus.
      for(int bound = 1; bound >= 0; --bound) {
         this.weaponRanges[row][bound] = (byte)hero.getSlotBonus(this.indexMap[row], bound);
      }

   }

   /**
    * Fills both weapon rows and marks cells out to the largest of their bounds, collecting every
    * target either weapon reaches.
    */
   public void computeReach(Hero hero) {
      byte maxRange = 0;

      for(int row = 1; row >= 0; --row) {
         this.fillRangeRow(row, hero);

         for(int bound = 1; bound >= 0; --bound) {
            if(this.weaponRanges[row][bound] > maxRange) {
               maxRange = this.weaponRanges[row][bound];
            }
         }
      }

      this.markReachable(hero, maxRange);
   }

   /**
    * Marks only the chosen weapon's distances: the other row is zeroed, and since distance 0 is
    * skipped, that row accepts no cell.
    */
   public void computeRangeLimited(Hero hero, int row) {
      this.fillRangeRow(row, hero);
      this.weaponRanges[(row + 1) % 2][0] = 0;
      this.weaponRanges[(row + 1) % 2][1] = 0;
      this.markReachable(hero, this.weaponRanges[row][1]);
   }

   /**
    * Scans the square of side 2*range+1 around the hero and keeps cells whose Manhattan distance
    * lies within either weaponRanges row. For example, range 2 from (5,5) accepts (6,6) at distance
    * 2. Passable cells in range (cost below 127) get -2 in layer 3. Valid targets are appended to
    * targetIndices, counted by targetCount.
    */
   public void markReachable(Hero hero, int range) {
      int col = this.pixelToCellX(hero.x);
      int row = this.pixelToCellY(hero.y);
      this.targetCount = 0;
      this.targetCursor = 0;

      for(int cellX = col - range; cellX <= col + range; ++cellX) {
         for(int cellY = row - range; cellY <= row + range; ++cellY) {
            if(this.inBounds(cellX, cellY)) {
               int distance = Math.abs(col - cellX) + Math.abs(row - cellY);
               if(distance != 0) {
                  for(int slot = 1; slot >= 0; --slot) {
                     if(distance >= this.weaponRanges[slot][0] && distance <= this.weaponRanges[slot][1]) {
                        if(this.tileMoveCost(null, cellX, cellY) < 127) {
                           this.boardCells[cellX][cellY][3] = -2;
                        }

                        byte unitIndex = this.boardCells[cellX][cellY][1];
                        if(this.isValidTarget(hero, unitIndex) && this.canStrike(hero, this.units[unitIndex], slot)) {
                           this.targetIndices[this.targetCount++] = unitIndex;
                           // A unit is added once even when both weapons reach it.
                           break;
                        }
                     }
                  }
               }
            }
         }
      }

   }

   /**
    * Turns attack markers on impassable tiles back into -1 so they are not drawn.
    */
   public void clearUnreachable() {
      for(int cellX = 19; cellX >= 0; --cellX) {
         for(int cellY = 19; cellY >= 0; --cellY) {
            if(this.boardCells[cellX][cellY][3] <= -2 && this.tileMoveCost(null, cellX, cellY) >= 127) {
               this.boardCells[cellX][cellY][3] = -1;
            }
         }
      }

   }

	/**
	 * Marks cells within range steps as attack cells by storing -2 minus the steps still left
	 * after them. A cell is rewritten only for more steps left, and cells holding move points (0
	 * and up) are never touched. E.g. range 2 marks the neighbours -3 and theirs -2.
	 */
	public void markRange(int x, int y, int range)
	{
		range--;
		for (int i = 3; i >= 0; i--)
		{
			int tx = x + Hero.directions[i][0];
			int ty = y + Hero.directions[i][1];

			if (inBounds(tx, ty))
			{
				byte tval = boardCells[tx][ty][3];
				if (tval > -2 - range && tval <= -1)
				{
					boardCells[tx][ty][3] = (byte) (-2 - range);
					if (range > 0)
						markRange(tx, ty, range);
				}
			}
		}
	}

	/**
	 * Rebuilds the unit layer from the units that stand on their cells, the modes loadGame puts
	 * back on the board.
	 */
	public void resetBoard()
	{
		fillLayer(1, (byte) -1);
		for (int i = 39; i >= 0; i--)
		{
			short mode = units[i].stats[26];
			if (mode == 0 || mode == 5 || mode == 13)
			{
				units[i].setOccupant(units[i].stats[0]);
			}
		}
	}

	/**
	 * Takes the squad off its cells before it is placed on the starting points.
	 */
	public void clearUnits()
	{
		for (int i = sides[0].count - 1; i >= 0; i--)
		{
			units[sides[0].pieceIndices[i]].setOccupant((short) -1);
		}
	}

	/**
	 * Places side 0 units on the start points in reverse list order, skipping those left out (mode
	 * 8), then resets the side's turn state.
	 */
	public void layoutSquadUnits()
	{
		int idx, startPoint;

		// Units with stats[26] == 8 are skipped. At most 8 others can be placed, one per starting
		// point.
		for (idx = sides[0].count - 1, startPoint = 0; idx >= 0; idx--)
		{
			Hero hero = units[sides[0].pieceIndices[idx]];

			if (hero.stats[26] != 8)
			{
				hero.stats[1] = startPoints[startPoint][0];
				hero.stats[2] = startPoints[startPoint][1];
				startPoint++;
			}
		}
		sides[0].resetUnfinished();
	}

	/**
	 * Plans the path into pathBuffer, starts the walk (mode 2) and plays it on stage 55, which for
	 * side 0 goes on to the action menu.
	 */
	public void moveUnit(Hero hero, int tx, int ty)
	{
		searchPath(tx, ty);

		hero.setMode((short) 2);

		fillLayer(3, (byte) (-1));

		returnScreen = 29;
		setStage((short) 55);

		// a sound is only played when the unit leaves its tile
		if (tx != hero.stats[1] || ty != hero.stats[2])
		{
			if (hero.isSpecialClass())
				playSound(0, 1);
			else if (hero.stats[4] != 4)
				playSound(1, 1);
		}
	}

	/**
	 * Manhattan distance between the cells of two units.
	 */
	public int unitDistance(Hero hero1, Hero hero2)
	{
		return Math.abs(pixelToCellX(hero1.x) - pixelToCellX(hero2.x)) + Math.abs(pixelToCellY(hero1.y) - pixelToCellY(hero2.y));
	}

	/**
	 * A unit never targets itself or an empty cell. Class 5 targets sides whose flag from the
	 * actor's side is 1, every other class sides with flag 0.
	 */
	public boolean isValidTarget(Hero actor, byte idx)
	{
		if (idx == -1)
		{
			return false;
		}
		if (idx == actor.stats[0])
		{
			return false;
		}

		Hero candidate = units[idx];
		int wantedFlag = 0;
		if (actor.stats[4] == 0x05)
		{
			wantedFlag = 1;
		}
		return sides[actor.stats[3]].flags[candidate.stats[3]] == wantedFlag;
	}

	/**
	 * Only class 5 is limited: with item 60 or 58 in the slot it cannot target a unit whose
	 * stats[22] is already at stats[27] or above.
	 */
	public boolean canStrike(Hero striker, Hero target, int weaponSlot)
	{
		int itemIndex;

		if (striker.stats[4] == 5)
		{
			itemIndex = striker.itemIndexAt(weaponSlot);

			if ((itemIndex == 60 || itemIndex == 58)
					&& target.stats[22] >= target.stats[27])
			{
				return false;
			}
		}

		return true;
	}

	/**
	 * True when the distance lies within the slot's bounds, e.g. bounds 1 and 2 accept distance 2
	 * but not 3.
	 */
	public boolean inRange(Hero striker, Hero target, int weaponSlot)
	{
		int rangeDiff = unitDistance(striker, target);
		return rangeDiff >= striker.getSlotBonus(weaponSlot, 0) && rangeDiff <= striker.getSlotBonus(weaponSlot, 1);
	}

	/**
	 * Rolls the whole exchange first and only then plays it: startBattle gets both damages and
	 * flag sets, and updateBattle takes the HP during playback. Flag bits: 1 does not strike, 4
	 * missed, 8 critical, 0x10 stopped the other's blow, 0x20 its blow kills, 0x40 strikes first.
	 */
	public void resolveCombat(int attackerIndex, int defenderIndex, int weaponSlot)
	{

		actingUnit = units[attackerIndex];
		defenderUnit = units[defenderIndex];

		// The defender's side is told of the attack before any roll.
		sides[defenderUnit.stats[3]].onAttacked(defenderUnit, actingUnit);

		activeUnits[0] = actingUnit;
		activeUnits[1] = defenderUnit;

		actingUnit.syncTile();
		actingUnit.returnToTile();

		if (weaponSlot != 0)
		{
			actingUnit.setItem(1, actingUnit.removeItem(0));
		}

		// Weapon and tile bonuses must be applied before the hit and damage rolls and removed by
		// removeCombatBonuses afterwards. Both calls read the hero's current tile, so the hero must
		// not move in between.
		applyCombatBonuses(actingUnit);
		applyCombatBonuses(defenderUnit);
		byte aflags = 0, dflags = 0;
		byte[] defenderWeapon = defenderUnit.slots[0];

		int attackerDamage = 0, defenderDamage = 0;

		int combatDistance = unitDistance(actingUnit, defenderUnit);

		boolean attackerHit = true;
		boolean attackerMage = actingUnit.isMage();
		boolean defenderMage = defenderUnit.isMage();
		boolean criticalAttacker = false, criticalDefender = false;

		// see if attacker hit
		if (randomInt(100) < actingUnit.hitChance(defenderUnit))
		{
			attackerDamage = actingUnit.damageTo(defenderUnit);
			// a critical hit doubles the damage
			if (attackerDamage > 0 && randomInt(100) < actingUnit.bonuses[3] && !attackerMage)
			{
				criticalAttacker = true;
				attackerDamage *= 2;
				aflags |= 8;
			}
		} else
		{
			// missed
			attackerHit = false;
			aflags |= 4;
		}

		// see if a counter attack is possible
		boolean returnAttack = false;
		if (!attackerMage && !defenderMage && defenderWeapon != null)
		{
			// A non-critical hit may stop the counter with chance bonuses[4] (flag 0x10);
			// otherwise the defender counters when the attacker is within its slot 0 range.
			// Counters need two non-mages and a defender weapon.
			if (attackerHit && !criticalAttacker && randomInt(100) < actingUnit.bonuses[4])
			{
				aflags |= 0x10;
			} else if (inRange(defenderUnit, actingUnit, 0))
			{
				returnAttack = true;
			}
		}

		if (returnAttack)
		{
			boolean firstStrike = false;
			// First strike takes two separate draws: the first below the defender's bonuses[5],
			// the second at or above it.
			if (randomInt(100) < defenderUnit.bonuses[5] && randomInt(100) >= defenderUnit.bonuses[5])
			{
				dflags |= 0x40;
				firstStrike = true;
			}

			if (randomInt(100) < defenderUnit.hitChance(actingUnit))
			{
				defenderDamage = defenderUnit.damageTo(actingUnit);

				if (defenderDamage > 0 && randomInt(100) < defenderUnit.bonuses[3])
				{
					defenderDamage *= 2;
					criticalDefender = true;
					dflags |= 8;
				}
			} else
			{
				// missed
				dflags |= 4;
			}

			// A non-critical first strike can then cancel the attacker's blow with chance
			// bonuses[4]: the attacker gets flag 1 and deals nothing.
			if (firstStrike && !criticalDefender && randomInt(100) < defenderUnit.bonuses[4])
			{
				dflags |= 0x10;
				aflags |= 1;
				attackerDamage = 0;
			}
		} else
		{
			// can't counter
			dflags |= 1;
		}
		// Read by clearAttackers: the attacker always spends a weapon use, the defender only when
		// it countered.
		attackStates[0] = true;
		attackStates[1] = returnAttack;

		if (attackerMage)
		{
			// Spell damage is measured as the drop in stats[22] after applying the spell entry.
			// stats[22] is then restored, so the hit itself is only applied later.
			short hpBefore = defenderUnit.stats[22];
			byte spell = actingUnit.slots[0][0];

			defenderUnit.applyBonuses(abilityTable[spell], 8);

			attackerDamage = hpBefore - defenderUnit.stats[22];

			defenderUnit.stats[22] = hpBefore;
		}

		// Whoever strikes first may kill, and then the other deals nothing. E.g. a defender
		// striking first for 10 against 8 HP sets attackerDamage to 0; without first strike a
		// lethal attack sets defenderDamage to 0.
		if ((dflags & 0x40) != 0)
		{
			if ((actingUnit.stats[22] - defenderDamage) <= 0)
			{
				attackerDamage = 0;
			}
		} else if ((defenderUnit.stats[22] - attackerDamage) <= 0)
		{
			defenderDamage = 0;
		}

		if ((actingUnit.stats[22] - defenderDamage) <= 0)
		{
			dflags |= 0x20;
		}

		if ((defenderUnit.stats[22] - attackerDamage) <= 0)
		{
			aflags |= 0x20;
		}

		// Bonuses come off before startBattle, which reads the stats for the level line.
		removeCombatBonuses(actingUnit);
		removeCombatBonuses(defenderUnit);

		startBattle(attackerIndex, defenderIndex, attackerDamage, defenderDamage, aflags, dflags, combatDistance > 1);

		// The attacker is no longer drawn apart from the board, and its ranges are gone.
		activeIndex = -1;
		fillLayer(3, (byte) (-1));

		setStage((short) 32);
	}

	/**
	 * Resets the squad list: nothing chosen, every entry hidden and every colour set to color;
	 * callers then show the entries they want.
	 */
	public void fillSlots(int color)
	{
		int i;

		chosenCount = 0;
		squadMenu.setAll(true);
		for (i = 0; i < squadColors.length; i++)
		{
			squadColors[i] = color;
		}
	}

	public void spendSkillToken(int nameTextId)
	{
		int idx = findUnitSlot(nameTextId);

		if (tokenCount > 0 && units[idx].getStatValue(15) <= 0
				&& (units[idx].isMage() == false))
		{
			// Each use costs one skill token and is refused at zero. The stat is refilled to
			// 100 times the class bonus.
			tokenCount--;

			writeNumber(messageNumberWord, 0, tokenCount, false, (byte) 126);

			units[idx].stats[15] = (short) (units[idx].getClassBonus(15) * 100);

			// Sprite indices 35..47 map to the 13 squadColors.
			squadColors[nameTextId - 35] = 0xffffff;
			hasChanges = true;
		}
	}

	/**
	 * Writes chosen count and start point count into the message word; the first number ends with
	 * byte 0x36, the same 54 writeHpText uses between its numbers.
	 */
	public void refreshSlots()
	{
		int len;
		len = writeNumber(messageNumberWord, 0, chosenCount, false, (byte) 0x36);
		writeNumber(messageNumberWord, len, startPointCount, false, (byte) 0x7e);

		hasChanges = true;
	}

	/**
	 * Lists every squad unit able to act in grey; units whose stat 15 is above 0 are marked white,
	 * counted against a limit of 999.
	 */
	public void prepareTokenList()
	{
		int i;

		fillSlots(0xa0a0a0);

		for (i = 0; i < sides[0].count; i++)
		{
			if (units[sides[0].pieceIndices[i]].canAct())
			{
				int item = units[sides[0].pieceIndices[i]].getNameTextId();
				squadMenu.setFlag(item, false);

				if (units[sides[0].pieceIndices[i]].getStatValue(15) > 0)
				{
					toggleSlot(item - 35, 0xffffff, sides[0].pieceIndices[i], 999, true);
				}
			}
		}

		hasChanges = true;
	}

	/**
	 * Opens the squad list: required units are chosen in yellow, units already in mode 11 in
	 * white, and every other able unit is put in mode 8 and stays grey.
	 */
	public void refreshSquadList()
	{
		int i;

		fillSlots(0xa0a0a0);

		for (i = 0; i < sides[0].count; i++)
		{
			if (units[sides[0].pieceIndices[i]].canAct())
			{
				int item = units[sides[0].pieceIndices[i]].getNameTextId();
				squadMenu.setFlag(item, false);
				if (isRequiredUnit(sides[0].pieceIndices[i]))
				{
					handleSlotClick(item, 0xffff00);
				} else if (units[sides[0].pieceIndices[i]].stats[26] == 11)
				{
					handleSlotClick(item, 0xffffff);
				} else
				{
					units[sides[0].pieceIndices[i]].setMode((short) 8);
				}
			}
		}

		refreshSlots();
	}

	/**
	 * Default squad: required units first, then the rest from the end of side 0's list until the
	 * start points are used up; all others stay in mode 8.
	 */
	public void chooseDefaultSquad()
	{
		int i;

		fillSlots(0xa0a0a0);

		for (i = 0; i < sides[0].count; i++)
		{
			if (units[sides[0].pieceIndices[i]].canAct())
			{
				int item = units[sides[0].pieceIndices[i]].getNameTextId();
				squadMenu.setFlag(item, false);
				if (isRequiredUnit(sides[0].pieceIndices[i]))
				{
					handleSlotClick(item, 0xffff00);
				} else
				{
					units[sides[0].pieceIndices[i]].setMode((short) 8);
				}
			}
		}

		for (i = sides[0].count - 1; i >= 0; i--)
		{
			if (units[sides[0].pieceIndices[i]].canAct())
			{
				handleSlotClick(units[sides[0].pieceIndices[i]].getNameTextId(), 0xffffff);
			}
		}

		hasChanges = true;
	}

	/**
	 * Index of the side 0 unit whose name text is nameTextId, or -1.
	 */
	public int findUnitSlot(int nameTextId)
	{
		int i;

		for (i = 0; i < sides[0].count; i++)
		{
			if (nameTextId == units[sides[0].pieceIndices[i]].getNameTextId())
			{
				return sides[0].pieceIndices[i];
			}
		}

		return -1;
	}

	/**
	 * Toggles a squad entry; required units cannot be taken off, and at most startPointCount can
	 * be chosen. Chosen units get mode 11, removed ones mode 8.
	 */
	public void handleSlotClick(int nameTextId, int color)
	{
		int idx = findUnitSlot(nameTextId);

		switch (toggleSlot(nameTextId - 35, color, idx, startPointCount, !isRequiredUnit(idx)))
		{
		case 1:
			units[idx].setMode((short) 11);
			break;
		case 2:
			units[idx].setMode((short) 8);
			break;
		}
		refreshSlots();
	}

	/**
	 * 
	 * @param listRow
	 * @param color
	 * @param unit
	 * @param maxChosen
	 *            max number of slots that can be selected
	 * @param allowDeselect
	 * @return 0 for fail, 1 for choosen, 2 for taken off
	 */
	public int toggleSlot(int listRow, int color, int unit, int maxChosen, boolean allowDeselect)
	{
		hasChanges = true;

		if (squadColors[listRow] == 0xa0a0a0)
		{
			if (chosenCount < maxChosen && unit >= 0)
			{
				chosenCount++;
				squadColors[listRow] = color;

				return 1;
			}
		} else if (unit >= 0 && allowDeselect)
		{
			squadColors[listRow] = 0xa0a0a0;
			chosenCount--;

			return 2;
		}

		return 0;
	}

	/**
	 * Finds statKey among the item's pairs from column 9; e.g. column 8 = 2 with pairs (9, 5) and
	 * (3, 10) gives 10 for key 3. A missing key gives 0.
	 */
	public int itemStatBonus(int itemId, int statKey)
	{
		int i;
		for (i = 0; i < abilityTable[itemId][8]; i++)
		{
			if (abilityTable[itemId][9 + i * 2] == statKey)
			{
				return abilityTable[itemId][9 + i * 2 + 1];
			}
		}

		return 0;
	}

	/**
	 * Reuses the first spare buffer, else makes a new 2-byte one.
	 */
	public byte[] obtainBuffer()
	{
		byte[] a;

		if (freeItemRecords.size() > 0)
		{
			a = (byte[]) freeItemRecords.elementAt(0);
			freeItemRecords.removeElementAt(0);
		} else
		{
			a = new byte[2];
		}

		return a;
	}

	/**
	 * Reuses an entry for the same itemId whose counter has reached 0. Otherwise it takes a
	 * recycled buffer from freeItemRecords or a new 2-byte one. In both cases byte 1 gets the use
	 * count from abilityTable[itemId][6].
	 */
	public short acquireSlot(byte itemId)
	{
		int i;

		for (i = itemRecords.size() - 1; i >= 0; i--)
		{
			byte[] data = (byte[]) itemRecords.elementAt(i);

			if (data[0] == itemId && data[1] == 0)
			{
				data[1] = abilityTable[itemId][6];
				return (short) i;
			}
		}

		// No spent record of this item exists, so a buffer is appended and its position is the
		// last one.
		byte[] buf = obtainBuffer();
		buf[0] = itemId;
		buf[1] = abilityTable[itemId][6];
		itemRecords.addElement(buf);
		return (short) (itemRecords.size() - 1);
	}

	/**
	 * Writes each building's index into layer 2 of its cell; all other cells get -1.
	 */
	public void indexBuildings()
	{
		int i;

		fillLayer(2, (byte) (-1));

		for (i = buildingCount - 1; i >= 0; i--)
		{
			boardCells[buildingEntries[i][0]][buildingEntries[i][1]][2] = (byte) i;
		}
	}

	public void captureBuilding(Hero hero)
	{
		// Ends the unit's action; the previous owner's units lose the building's bonuses, then the
		// active side's units gain them.
		clearActive();

		// The cell comes from stats[1] and stats[2], the tile the unit stands on.
		byte idx = boardCells[hero.stats[1]][hero.stats[2]][2];

		// no building here, nothing to switch
		if (idx != -1)
		{
			byte oldOwner = buildingEntries[idx][3];
			byte buildingType = buildingEntries[idx][2];

			if (oldOwner != -1)
			{
				sides[oldOwner].revertPieces(buildingType);
			}

			buildingEntries[idx][3] = (byte) hero.stats[3];

			sides[activeSide].applyToPieces(buildingType);
		}
	}

	/**
	 * Check if the tile is in bounds
	 * 
	 * @param x
	 * @param y
	 */
	public boolean inBounds(int x, int y)
	{
		// True for a cell inside the current map, which may be smaller than boardCells.
		return x >= 0 && x < mapWidth && y >= 0 && y < mapHeight;
	}

	/**
	 * Sets one layer on all 20 by 20 cells, including any outside the current map.
	 */
	public void fillLayer(int layer, byte val)
	{
		int i, j;
		for (i = 19; i >= 0; i--)
		{
			for (j = 19; j >= 0; j--)
			{
				boardCells[i][j][layer] = val;
			}
		}
	}

	/**
	 * Buildings give their own two values; plain terrain gives its class's value in entry 2 and 0
	 * in entry 4.
	 */
	public void loadTileStats(int x, int y)
	{
		byte idx = boardCells[x][y][2];

		if (idx != -1)
		{
			// Writes into the shared tileBonuses. applyCombatBonuses adds these values and
			// removeCombatBonuses subtracts them again, so both must see the same tile.
			byte[] row = buildingStats[buildingEntries[idx][2]];
			tileBonuses[2] = row[4];
			tileBonuses[4] = row[5];
		} else
		{
			tileBonuses[2] = terrainStats[terrainClass(x, y)][0];
			tileBonuses[4] = 0;
		}
	}

	public void applyCombatBonuses(Hero hero)
	{
		applyCombatBonuses(hero, 0);
	}

	/**
	 * Items first, then the tile's row; removeCombatBonuses takes them off in the same order, and
	 * both need the same weaponSlot.
	 */
	public void applyCombatBonuses(Hero hero, int weaponSlot)
	{
		applyItemBonuses(hero, weaponSlot);

		loadTileStats(pixelToCellX(hero.x), pixelToCellY(hero.y));

		hero.applyBonuses(tileBonuses, 0);
	}

	/**
	 * Mages skip the weapon slot; slot 2 is always equipped.
	 */
	public void applyItemBonuses(Hero hero, int slot)
	{

		if (!hero.isMage())
			hero.equipItem(slot);

		hero.equipItem(2);
	}

	public void removeCombatBonuses(Hero hero)
	{
		removeCombatBonuses(hero, 0);
	}

	public void removeCombatBonuses(Hero hero, int weaponSlot)
	{
		removeItemBonuses(hero, weaponSlot);

		loadTileStats(pixelToCellX(hero.x), pixelToCellY(hero.y));

		hero.removeBonuses(tileBonuses, 0);
	}

	public void removeItemBonuses(Hero hero, int slot)
	{

		if (!hero.isMage())
			hero.unequipItem(slot);

		hero.unequipItem(2);
	}

	/**
	 * Uses up one use of the item in the slot and removes the item once none are left
	 */
	public boolean tickSlot(Hero hero, int slot)
	{
		byte[] b = hero.slots[slot];

		if (b != null)
		{
			byte type = b[0];

			// items with 0 uses (unlimited) never run out
			if (abilityTable[type][6] == 0)
			{
				return false;
			}

			if (--b[1] <= 0)
			{
				hero.removeItem(slot);
				return true;
			}
		}

		return false;
	}

	/**
	 * Check if a tile can be stepped on by an unit
	 */
	public boolean canEnterTile(Hero hero, int x, int y)
	{
		if (boardCells[x][y][3] < 0)
		{
			return false;
		}

		// an unit on the tile?
		byte occupantIndex = boardCells[x][y][1];

		// The unit's own cell counts as free, so it may stay where it is.
		if (occupantIndex != -1)
		{
			if (occupantIndex != hero.stats[0])
			{
				return false;
			}
		}

		return true;
	}

	/**
	 * returns the cost to walk on a tile
	 */
	public int tileMoveCost(Hero hero, int x, int y)
	{
		if (hero != null)
		{
			byte occupantIndex = boardCells[x][y][1];

			if (occupantIndex != -1)
			{
				Hero occHero = units[occupantIndex];
				// Units of a side with flag 0 block every class except 4; units of a side with
				// flag 1 can be passed.
				if (hero.stats[4] != 4 && sides[hero.stats[3]].flags[occHero.stats[3]] == 0)
				{
					// can't pass
					return 0x7f;
				}
			}
		}

		byte idx = boardCells[x][y][2];

		if (idx != -1)
		{
			// Building type 10 blocks every unit; other buildings use the terrain cost beneath.
			if (buildingEntries[idx][2] == 10)
			{
				return 0x7f;
			}
		}

		return terrainStats[terrainClass(x, y)][1];
	}

	/**
	 * Converts tiles to terrain classes
	 */
	public int terrainClass(int x, int y)
	{
		if (inBounds(x, y) == false)
		{
			return 9;
		}

		// Tile values map by ranges, e.g. 12 is class 2 and 36 class 6; 50 and up and negative
		// values are class 9 like cells off the map.
		byte val = boardCells[x][y][0];

		if (val >= 50)
			return 9;
		if (val >= 47)
			return 8;
		if (val >= 37)
			return 7;
		if (val >= 35)
			return 6;
		if (val >= 28)
			return 5;
		if (val >= 21)
			return 4;
		if (val >= 19)
			return 3;
		if (val >= 10)
			return 2;
		if (val >= 5)
			return 1;
		if (val >= 0)
			return 0;

		return 9;
	}

	/**
	 * Wipes gold, tokens and items, then loads level levelNumber fresh.
	 */
	public final void restartLevel()
	{
		resetState();
		loadNextLevel();
	}

	/**
	 * Clears what a fresh start must not inherit: gold, skill tokens, the inventory and the item
	 * buffers.
	 */
	public void resetState()
	{
		gold = 0;
		tokenCount = 0;
		for (short queue = 0; queue < 10; ++queue)
		{
			inventoryLists[queue].removeAllElements();
		}
		UnitController.transferElements(itemRecords, freeItemRecords, 0, itemRecords.size());
	}

	/**
	 * Loads level levelNumber and runs its intro; the units already on side 0 stay as they are.
	 */
	public final void loadNextLevel()
	{
		// An exception while loading is ignored and the intro still starts.
		playSound(11, 1);

		try
		{
			loadLevel(levelNumber, true);
		} catch (Exception e)
		{
		}

		battleStarted = false;
		startScript(0);
	}

	/**
	 * Starts script scriptNumber from its first byte. activeSide -1 hides the cursor and info
	 * panel while it runs; stage 31 reads the first opcode.
	 */
	public void startScript(int scriptNumber)
	{
		activeIndex = -1;

		scriptedUnitCount = 0;
		scriptPos = 0;

		scriptIndex = scriptNumber;

		resetViewport();

		activeSide = -1;
		setStage((short) 31);

		scriptBusy = false;
	}

	/**
	 * Reads /level<level> in this order: size, tiles, buildings, three alliance bytes, sides 1 and
	 * 2, victory and defeat rules, script 1, start points; with full also campaign and
	 * direct-battle flags, side 0, gold, starting items and script 0. Then the shop and default
	 * squad are set up.
	 */
	public void loadLevel(int level, boolean full) throws Exception
	{
		activeIndex = -1;
		allActed = false;
		battleOver = false;
		// The rules are first checked while the level loads, before 492 starts the count.
		turnNumber = 0;

		fillLayer(1, (byte) (-1));
		fillLayer(3, (byte) (-1));

		((UnitController) sides[1]).clearQueues();
		((UnitController) sides[2]).clearQueues();

		// open the file of the level
		InputStream in = this.getClass().getResourceAsStream("/level" + level);

		DataInputStream din = new DataInputStream(in);

		// read map size
		mapWidth = din.readByte();
		mapHeight = din.readByte();

		// E.g. a 20 by 20 map gives 440 by 440 pixels, so the camera goes up to 264 across and 232
		// down.
		maxCursorX = (short) (mapWidth * TILE_SIZE);
		maxCursorY = (short) (mapHeight * TILE_SIZE);

		maxCameraX = (short) (maxCursorX - SCREEN_WIDTH);
		maxCameraY = (short) (maxCursorY - SCREEN_HEIGHT);

		// read the static map
		int i, j;
		// The file stores rows (y outer) but cells are indexed [x][y]. tileBase is added to
		// every tile value.
		for (i = 0; i < mapHeight; i++)
			for (j = 0; j < mapWidth; j++)
				boardCells[j][i][0] = (byte) (tileBase + din.readByte());

		// read static buildings
		buildingCount = din.read();

		for (i = 0; i < buildingCount; i++)
			for (j = 0; j < 4; j++)
				buildingEntries[i][j] = (byte) din.read();

		for (i = 39; i >= 0; i--)
		{
			Hero hero = units[i];

			// Units of other sides are taken off; side 0 units keep their state but have their
			// bonuses reset.
			if (hero.stats[3] != 0)
			{
				hero.setMode((short) 3);
			} else
			{
				hero.resetBonuses();
			}
		}

		// read alliances, 0 - no, 1 - yes
		for (i = 0; i < 3; i++)
		{
			j = 0;
			if (din.readByte() != 0)
			{
				j = 1;
			}

			sides[alliancePairs[i][0]].flags[alliancePairs[i][1]] = (byte) j;
			sides[alliancePairs[i][1]].flags[alliancePairs[i][0]] = (byte) j;
		}

		// load the characteristics of the groups
		sides[1].load(din, false);
		sides[2].load(din, false);

		victoryRuleCount = din.readByte();
		readRules(din, victoryRules, victoryRuleCount);

		defeatRuleCount = din.readByte();
		readRules(din, defeatRules, defeatRuleCount);

		indexBuildings();

		activeSide = 0;

		// read script 1 (the outro)
		int a;
		// The length is masked to 0..255, which always fits the 255-byte script buffer.
		int scriptLength = 0xff & din.readByte();

		for (a = 0; a < scriptLength; a++)
		{
			scripts[1][a] = din.readByte();
		}

		// read starting points
		startPointCount = 0;
		// Must be at most 8, the number of rows in startPoints. startPointCount ends up as the
		// number of starting points.
		byte pointCount = din.readByte();

		for (i = 0; i < pointCount; i++)
		{
			startPoints[startPointCount][0] = din.readByte();
			startPoints[startPointCount][1] = din.readByte();
			startPointCount++;
		}

		allowAll = chapterOf(levelNumber) >= 9;

		// the rest is only read when entering a level fresh
		if (full)
		{
			campaignMode = din.readByte();
			directBattle = din.readByte();

			sides[0].load(din, false);
			sides[0].refresh();

			// Gold is one unsigned byte in steps of 50.
			gold += din.read() * 50;

			j = din.read();
			for (i = 0; i < j; i++)
			{
				// Each starting item gets a new record and joins the inventory.
				addToList(inventoryLists, acquireSlot((byte) din.read()));
			}

			scriptLength = 0xff & din.readByte();

			for (a = 0; a < scriptLength; a++)
			{
				scripts[0][a] = din.readByte();
			}

			if (allowAll)
			{
				tokenCount++;
			}
		}

		// The shop offers as many unlock groups as the level's chapter; chapterOf gives -1 for
		// levels 3, 8 and 10, which leaves it empty.
		refillLists(chapterOf(level));

		// choose the default squad
		chooseDefaultSquad();

		in.close();

		// Puts the cursor and camera at the top-left corner.
		moveCursor(0, 0, TILE_SIZE);
	}

	/**
	 * Draws the unit's effect icon and amount in a small box above it while effectTimer is
	 * nonzero; a larger effectTimer draws it lower.
	 */
	public final void drawEffectLabel(Graphics g, int x, int y, int idx)
	{
		Hero hero = units[idx];

		y = y - TILE_SIZE - 12 + hero.effectTimer;

		int tx = x + 10;

		if (hero.effectTimer != 0)
		{
			g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);

			g.setColor(palette[8]);
			g.fillRect(tx - 3, y + 1, 17, 9);

			// effect
			g.drawImage(icons[hero.effectId], tx, y, 24);
			// amount
			drawNumber(g, hero.effectAmount, tx + 6, y, 1, false, palette[0]);
		}
	}

	/**
	 * Draws the unit's current map frame with its bottom edge at y, in its side's palette.
	 */
	public void drawUnitAt(Graphics g, Hero hero, int x, int y)
	{
		drawSpriteFrame(g, x, y, hero.stats[4], hero.currentFrame(false), hero.stats[3], 4 | 0x20);
	}
    
    /**
     * Draws the map: the tile buffer, then per visible cell the building with its flag and the
     * unit on it, going down each column. The active unit is drawn by pixel position when the loop
     * reaches the row below its top edge, so units further down still cover it.
     */
    public void paintMap(Graphics g) {
        int cameraTileX = cameraX / TILE_SIZE;
        int cameraTileY = cameraY / TILE_SIZE;
        int leftOffset = cameraX % TILE_SIZE;
        int topOffset  = cameraY % TILE_SIZE;
        int tileLeft = 0;
        int tileTop = 0;

        g.drawImage(backBuffers[bufferIndex], 0, 0, 16 | 4);

        // 9 by 11 tiles cover the 176 by 208 screen plus the partial tile a scroll offset exposes.
        int widthTiles = 9;
        int heightTiles = 11;

        if (cameraTileX + widthTiles >= mapWidth) {
            widthTiles = mapWidth - cameraTileX;
        }
        if (cameraTileY + heightTiles >= mapHeight) {
            heightTiles = mapHeight - cameraTileY;
        }

        animFrame = (animFrame + 1 < 3) ? animFrame + 1 : 0;

        for (int i = 0; i < widthTiles; i++) {
            int tileX = cameraTileX + i;
            for (int j = 0; j < heightTiles; j++) {
                int tileY = cameraTileY + j;
                int screenX = tileLeft - leftOffset;
                int screenY = tileTop - topOffset;

                byte buildingId = boardCells[tileX][tileY][2];
                int flagFrame;

                if (buildingId != -1) {
                    byte buildingType = buildingEntries[buildingId][2];
                    byte frameSet = buildingEntries[buildingId][3];
                    flagFrame = frameSet != -1 ? frameIndices[frameSet] : 38;
                    g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                    g.drawImage(icons[buildingStats[buildingType][0]], screenX + TILE_SIZE / 2, screenY + TILE_SIZE,
                            1 | 32);
                    if (buildingStats[buildingType][6] == 1) {
                        g.drawImage(icons[flagFrame + animFrame],
                                screenX + buildingStats[buildingType][2],
                                screenY - TILE_SIZE + buildingStats[buildingType][3],
                                4 | 32);
                    }
                }

                byte unitIndex = boardCells[tileX][tileY][1];
                if (unitIndex != -1 && unitIndex != activeIndex) {
                    Hero battler = units[unitIndex];
                    // Units that have acted are drawn from sheet 10 with their class as the frame.
                    if (battler.isTurnOver()) {
                        drawSpriteFrame(g, screenX, screenY + TILE_SIZE - 1, 10,
                                battler.stats[4], battler.stats[3],
                                4 | 32);
                    } else {
                        drawUnitAt(g, battler, screenX, screenY + TILE_SIZE - 1);
                    }
                    drawEffectLabel(g, tileLeft - leftOffset, tileTop - topOffset + TILE_SIZE - 1, unitIndex);
                }

                if (activeIndex != -1) {
                    Hero unit = units[activeIndex];
                    int screenUnitX = unit.x - cameraX;
                    if (tileY == pixelToCellY(unit.y - 1) + 1 && unit.stats[26] != 4 &&
                            screenUnitX >= -TILE_SIZE && screenUnitX <= SCREEN_WIDTH) {
                        drawUnitAt(g, unit, screenUnitX, unit.y - cameraY + TILE_SIZE - 1);
                        drawEffectLabel(g, units[activeIndex].x - cameraX,
                                units[activeIndex].y - cameraY + TILE_SIZE - 1,
                                activeIndex);
                    }
                }
                tileTop += TILE_SIZE;
            }
            tileTop = 0;
            tileLeft += TILE_SIZE;
        }

        if (activeIndex < 0 && activeSide < 0) {
            paintActors(g);
        }
    }

    /**
     * Blinking cursor frame, 1 px up and left of the cell.
     */
    public void paintCursor(Graphics g) {
        g.drawImage(icons[23 + blinkPhase],
                cursorX - cameraX - 1, cursorY - cameraY - 1,
                Graphics.TOP | Graphics.LEFT);
    }

    public boolean stepCursor(int tileX, int tileY, int stepPixels) {
                int targetPixelX = cellToPixelX(tileX);
                int targetPixelY = cellToPixelY(tileY);
                byte dx = signum((targetPixelX - cursorX));
                byte dy = signum((targetPixelY - cursorY));
                // The cursor moves `stepPixels` pixels per axis and snaps once less than a step
                // remains. With target 66, step 8 and cursor 56, dst becomes 64 and then snaps to
                // 66. Returns true on arrival.
                int dstX = cursorX + (stepPixels * dx);
                int dstY = cursorY + (stepPixels * dy);
                
                if (Math.abs(targetPixelX - dstX) < stepPixels)
                        dstX = targetPixelX;
                if (Math.abs(targetPixelY - dstY) < stepPixels)
                        dstY = targetPixelY;
                
                moveCursor(dstX, dstY, TILE_SIZE);
        return (targetPixelX == dstX && targetPixelY == dstY);
    }

    /**
     * Starts stage 160, which steps the cursor 44 px a frame to the cell and then returns to the
     * stage before it; an ongoing pan just gets the new target.
     */
    public void panCursorTo(int x, int y) {
        cursorTargetX = x;
        cursorTargetY = y;

        if (currentStage != 160)
            setStage((short) 160);

    }

    /**
     * Moves the cursor one tile per held direction once repeatDelay has passed.
     */
    public void repeatMove(int margin) {
        if (frameTime - lastRepeat < repeatDelay)
            return;

        lastRepeat = frameTime;
        if ((cursorDirections & 0xf) != 0) {
            if ((cursorDirections & 1) != 0) {
                cursorX -= TILE_SIZE;
            } else if ((cursorDirections & 2) != 0) {
                cursorX += TILE_SIZE;
            }
            if ((cursorDirections & 4) != 0) {
                cursorY -= TILE_SIZE;
            } else if ((cursorDirections & 8) != 0) {
                cursorY += TILE_SIZE;
            }
            moveCursor(cursorX, cursorY, margin);

            repeatDelay -= 25;
            repeatDelay = (repeatDelay < 5) ? 5 : repeatDelay;
        } else {
            repeatDelay = 180;
        }

    }

    /**
     * Back-dating lastRepeat by twice the delay makes the next repeatMove step at once.
     */
    public void setDirection(short mask) {
        cursorDirections = mergeDirections(mask, cursorDirections);
        lastRepeat = frameTime - (repeatDelay << 1);

    }

    // Bits 1/2 are left/right and 4/8 up/down; a newly pressed direction cancels its opposite.
    public short mergeDirections(short newDir, short currentDir) {
        short result = (short) (newDir | currentDir);
        if ((newDir & 1) != 0) {
            result &= ~2;
        } else if ((newDir & 2) != 0) {
            result &= ~1;
        }
        if ((newDir & 4) != 0) {
            result &= ~8;
        } else if ((newDir & 8) != 0) {
            result &= ~4;
        }

        return result;
    }

    public void moveCursor(int x, int y, int margin) {
        centerCamera(x, y, margin, margin);
    }

    /**
     * Clamps the cursor to the map, then moves the camera only as far as needed to keep it marginX
     * and marginY from the edges. E.g. margin 22 and camera 0: cursor x 176 passes 176 - 22 - 22 =
     * 132, so the camera moves to 44.
     */
    public void centerCamera(int targetX, int targetY, int marginX, int marginY) {
        cursorX = targetX;
        cursorY = targetY;
        cursorX = clampCursorX(cursorX);
        cursorY = clampCursorY(cursorY);

        if (cursorX - cameraX < marginX)
            cameraX = cursorX - marginX;
        if (cursorX > cameraX + SCREEN_WIDTH - marginX - TILE_SIZE)
            cameraX = cursorX - (SCREEN_WIDTH - marginX - TILE_SIZE);
        if (cursorY - cameraY < marginY)
            cameraY = cursorY - marginY;
        if (cursorY > cameraY + SCREEN_HEIGHT - marginY - TILE_SIZE)
            cameraY = cursorY - (SCREEN_HEIGHT - marginY - TILE_SIZE);

        cameraX = clampCameraX(cameraX);
        cameraY = clampCameraY(cameraY);

        refresh();
    }
  /**
   * Keeps the cursor on the last whole tile: 0 to maxCursorX - 22.
   */
  public int clampCursorX(int x) {
        if (x < 0) {
            return 0;
        }
        if (x > maxCursorX - TILE_SIZE) {
            x = maxCursorX - TILE_SIZE;
        }
        return x;
    }
  public int clampCursorY(int y) {
        if (y < 0) {
            return 0;
        }
        if (y > maxCursorY - TILE_SIZE) {
            y = maxCursorY - TILE_SIZE;
        }
        return y;
    }
  public int clampCameraX(int newCameraX) {
        int clampedX;

        if (newCameraX < 0)
            clampedX = 0;
        else if (newCameraX > maxCameraX)
            clampedX = maxCameraX;
        else
            clampedX = newCameraX;

        return clampedX;
    }

  public int clampCameraY(int newCameraY) {
        int clampedY;

        if (newCameraY < 0)
            clampedY = 0;
        else if (newCameraY > maxCameraY)
            clampedY = maxCameraY;
        else
            clampedY = newCameraY;

        return clampedY;
    }

  public short cellToPixelX(int tileX) {
        return (short) (tileX * TILE_SIZE);
    }

  public short cellToPixelY(int tileY) {
        return (short) (tileY * TILE_SIZE);
    }

  /**
   * Pixel to cell by division; clamped map pixels are never negative.
   */
  public int pixelToCellX(int pixel) {
        return pixel / TILE_SIZE;
    }

    public int pixelToCellY(int pixelY) {
        return pixelY / TILE_SIZE;
    }

  public void refresh() {
        refreshSelection();
       // battleOver latches: once true, checkLevelRules is no longer called.
       if(!battleOver) battleOver = checkLevelRules();

        if (!allActed && currentStage == 29) {
            if (sides[0].allUnitsDone()) {
                setStage((short) 504);
                   }
        }
    }

  // Indices 3, 8 and 10 have no entry; the ones after them shift down.
  private final int chapterOf(int index) {
        if (index == 3 || index == 8 || index == 10) {
            return -1;
        }
        // E.g. 9 gives 7 and 12 gives 9.
        if (index > 10) {
            return index - 3; 
        }
        if (index > 8) {
            return index - 2; 
        }
        if (index > 3) {
            return index - 1; 
        }
        return index;
    }
    public void initLayout() {
        baseIndex = fileWordCount;
        // The four slots from levelUpWords to levelUpWords + 3 are filled by case 6 of
        // updateBattle, which is why goldAwardWord sits 4 past levelUpWords. With fileWordCount 100
        // the values are levelUpWords 112, goldAwardWord 116, hpWord 117, itemEffectWords 118 and
        // messageNumberWord 138. lineStart and indexTable must already be loaded.
        levelUpWords = baseIndex + 6 + 6;
        goldAwardWord = 4 + levelUpWords;
        indexTable[lineStart[255] + 1] = (short) goldAwardWord;
        hpWord = goldAwardWord + 1;
        itemEffectWords = hpWord + 1;
        messageNumberWord = itemEffectWords + 20;
        indexTable[lineStart[534] + 1] = (short) messageNumberWord;
        indexTable[lineStart[533] + 1] = (short) messageNumberWord;
        indexTable[lineStart[532] + 1] = (short) messageNumberWord;
        writableLineBase = fileLineCount;
    }

    /**
     * Builds label and amount in word wordIndex: colour code 0, the words of labelLine, then
     * colour code numberColor and the amount with a sign.
     */
    public void writeBonusLine(int wordIndex, final int labelLine, int bonusAmount, int numberColor) {
        final int off = codeOffsets[wordIndex];
        codeBuffer[off] = colorEscape;
        codeBuffer[off + 1] = 0;
        
        int offset = off + 2;
        offset += writeLineItems(labelLine, wordIndex, (offset - codeOffsets[wordIndex]), (byte) 127) - 2;
        
        codeBuffer[offset] = colorEscape;
        codeBuffer[offset + 1] = (byte) numberColor;
        final int size = (offset + 2) - codeOffsets[wordIndex];
        writeNumber(wordIndex, size, bonusAmount, true, (byte) 126);
    }
    
    public byte[] readSpriteData(DataInputStream ds) throws Exception {
        short chunkCount = ds.readShort();
        short frameCount = ds.readShort();
        // For example, chunkCount = 5 and frameCount = 2 give 20 + 6 = 26 bytes, with
        // lastFramesOffset 20 marking where the 3-byte records begin. A negative size throws, and a
        // short stream throws EOFException.
        byte[] rawData = new byte[ 4 * chunkCount + 3 * frameCount];
        int offset = 0;
        lastFramesOffset = (short) (chunkCount * 4);
        
        for (int i = 0; i < chunkCount; i++) {
            for (int j = 0; j < 4; j++) {
                rawData[offset++] = ds.readByte();
            }
        }
        
        for (int i = 0; i < frameCount; i++) {
            for (int j = 0; j < 3; j++) {
                rawData[offset++] =  ds.readByte();
            }
        }
        return rawData;
    }
    /**
     * Stores the fight for playback. Afterwards a side 0 fighter is always on the left (slot 0)
     * and a side 1 fighter always on the right.
     */
    public void startBattle(int firstIndex, int secondIndex, int firstDamage, int secondDamage, byte firstFlags,
            byte secondFlags, boolean flipped) {
        speedMultiplier = 1;
        actionSlots[0][4] = (short) firstIndex;
        actionSlots[1][4] = (short) secondIndex;
        Hero first = units[firstIndex];
       Hero second = units[secondIndex];
        attackerSide = 0;
        pendingDamage[0] = (byte) firstDamage;
        pendingDamage[1] = (byte) secondDamage;
        actionSlots[0][3] = firstFlags;
        actionSlots[1][3] = secondFlags;
        // When this swaps the units, each unit's damage and flags move with it. attackerSide is set
        // to 1, so it still points at the slot now holding firstIndex, and that unit still acts
        // first.
        if (first.stats[3] != 0 && (first.stats[3] == 1 || 
                second.stats[3] == 0)) {
            actionSlots[0][4] = (short) secondIndex;
            actionSlots[1][4] = (short) firstIndex;
            attackerSide = 1;
            pendingDamage[0] = (byte) secondDamage;
            pendingDamage[1] = (byte) firstDamage;
            actionSlots[0][3] = secondFlags;
            actionSlots[1][3] = firstFlags;
        }
        leftCombatant = units[actionSlots[0][4]];
        rightCombatant = units[actionSlots[1][4]];

        // If the second unit strikes first, playback starts with its slot.
        if ((secondFlags & 0x40) != 0) {
            attackerSide = (attackerSide + 1) % 2;
        }

        combatantSprite[0] = leftCombatant.stats[4];
        combatantSprite[1] = rightCombatant.stats[4];
        combatantAnims[1] = animFrames[combatantSprite[1]];
        combatantAnims[0] = animFrames[combatantSprite[0]];
        
        if (flipped) {
            battleSpread = 15;
        } else {
            battleSpread = 0;
        }
        writeLevelLine(leftCombatant.getStatValue(24) + 1, leftCombatant.getStatRemainder(24));  
    }
  
    /**
     * Sets up the battle screen: loads both fighters' sheets, the right one mirrored, picks each
     * animation from the equipped weapon, and darkens the map into the back buffer as the
     * background. A first strike by the opening fighter holds phase 0 for 2 s.
     */
    public void drawBattle() {
        short attackerType = leftCombatant.stats[4];
        short defenderType = rightCombatant.stats[4];
        combatantSheets[0] = loadImage(leftCombatant.stats[4], leftCombatant.stats[3], false);
        combatantSheets[1] = loadImage(rightCombatant.stats[4], rightCombatant.stats[3], true);
                
        actionSlots[0][1] = 0;
        actionSlots[1][1] = 0;
        int frameRow = findUnitFrame(attackerType, leftCombatant);
        actionSlots[0][2] = (short) unitFrames[attackerType][frameRow][1];
        actionSlots[0][5] = (short) unitFrames[attackerType][frameRow][2];
        frameRow = findUnitFrame(defenderType, rightCombatant);
        actionSlots[1][2] = (short) unitFrames[defenderType][frameRow][1];
        actionSlots [1][5] = (short) unitFrames[defenderType][frameRow][2];
        leftIsPlayer = (leftCombatant.stats[3] == 0);
        weaponSkillGain = 0;
        shieldSkillGain = 0;
        final Graphics g = backGraphics[bufferIndex];
        paintMap(g);
        DirectGraphics dg = DirectUtils.getDirectGraphics(g);
        for (int i = 0; i < SCREEN_WIDTH; i += TILE_SIZE) {
         for (int j = 0; j < SCREEN_HEIGHT; j += TILE_SIZE) {
         dg.drawPixels(dimTile, true, 0, TILE_SIZE, i, j, TILE_SIZE, TILE_SIZE, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
         }
        }
        setPhase((byte) 0);
        if ((actionSlots[attackerSide][3] & 0x40) != 0)
            setPhaseDuration(2000);
    }

    /**
     * Weapon 10 uses key 101, weapons 16 and 21 key 100, and others their kind; no weapon or no
     * matching row gives row 0.
     */
    public int findUnitFrame(int unitType, Hero unit) {
        int j = 0;
        if (unit.slots[0] != null) {
            byte frameKey;
            if (unit.slots[0][0] == 10) {
                frameKey = 101;
            } else if (unit.slots[0][0] == 16 || unit.slots[0][0] == 21) {
                frameKey = 100;
            } else {
                frameKey = abilityTable[unit.slots[0][0]][0];
            }

            for (int k = 0; k < unitFrames[unitType].length; k++) {
                if (unitFrames[unitType][k][0] == frameKey) {
                    j = k;
                    break;
                }
            }
        }
        return j;
    }

    /**
     * For each of 10 classes: animation count, then per animation the entry count and {short,
     * byte} pairs.
     */
    public short[][][][] loadFrameTable(String path) throws Exception {
        DataInputStream dis = new DataInputStream(this.getClass().getResourceAsStream(path));

        short[][][][] frameTable = new short[10][][][];
        for (int classIndex = 0; classIndex < 10; classIndex++) {
            byte animCount = dis.readByte();
            frameTable[classIndex] = new short[animCount][][];

            for (int i = 0; i < animCount; i++) {
                byte entryCount = dis.readByte();
                frameTable[classIndex][i] = new short[entryCount][2];

                for (int j = 0; j < entryCount; j++) {
                    frameTable[classIndex][i][j][0] = dis.readShort();
                    frameTable[classIndex][i][j][1] = dis.readByte();
                }
            }
        }
        dis.close();
        return frameTable;
    }

    /**
     * Drops the fighter sheets and spends one weapon use for each fighter that struck.
     */
    public void clearAttackers() {
        combatantSheets[0] = null;
        combatantSheets[1] = null;
        for (int i = 0; i < 2; i++) {
            if (attackStates[i]) {
                tickSlot(activeUnits[i], 0);
            }
        }
    }

    /**
     * Steps a fighter's frame and returns true on reaching the last drawable frame, where it
     * stays; the table's final entry only bounds the one before it.
     */
    public boolean advanceFrame(int panelIndex) {
        actionSlots[panelIndex][1] += 1;
        int totalFrames = combatantAnims[panelIndex][actionSlots[panelIndex][2]].length - 1;
        if (actionSlots[panelIndex][1] >= totalFrames) {
            actionSlots[panelIndex][1] = (byte) (totalFrames - 1);
            return true;
        }
        return false;
    }

    /**
     * Sets the phase and restarts its timer: 200 ms for 1, 750 for 2, 3000 for 7, 1000 otherwise,
     * before speed scaling.
     */
    public void setPhase(byte nextPhase) {
        battlePhase = nextPhase;
        switch (battlePhase) {
            case 1:
                setPhaseDuration(200);
                break;
            case 2:
                setPhaseDuration(750);
                break;
            case 7:
                setPhaseDuration(3000);
                break;
            default:
                setPhaseDuration(1000);
                break;
        }
    }

    /**
     * Starts timing now; updateBattle moves on once more than phaseDuration has passed.
     */
    public void setPhaseDuration(int milliseconds) {
        phaseDuration = milliseconds / speedMultiplier;
        deadlineTick = frameTime;
    }
    
    /**
     * Timings above 10 carry a sound: the tens give the loop count and the ones the wait in 80 ms
     * steps. E.g. 23 plays the sound twice and waits 3 steps.
     */
    public void runAttackFrame() {
        int frameTiming = combatantAnims[attackerSide][actionSlots[attackerSide][2]][actionSlots[attackerSide][1]][1];
        if (frameTiming > 10) {
            short soundId = actionSlots[attackerSide][5];
            if (soundId == 6) {
                short attackerUnitId = actionSlots[attackerSide][4];
                byte weaponId = units[attackerUnitId].slots[0][0];
                byte weaponLabel = abilityTable[weaponId][1];
                
                // Three weapon labels play sound 5 in place of 6.
                if (weaponLabel == 0x55 || weaponLabel == 0x56 || weaponLabel == 0x58) {
                    soundId = 5;
                }
            }
            
            playSound(soundId, frameTiming / 10);
            frameTiming = (frameTiming % 10);
        }
        setPhaseDuration(frameTiming * 80 / speedMultiplier);
    }

  /**
   * Advances the battle playback once per frame. Phases: 0 pause, 1 attack up to the hit frame, 5
   * damage, 2 end of the animation and hand-over, 6 skill gains, 7 level-up lines, 3 end. Phases 5
   * and 6 do work every frame before the timer check.
   */
  public void updateBattle() {
        short defenderIndex = actionSlots[(attackerSide + 1) % 2][4];
        short attackerIndex = actionSlots[attackerSide][4];
        short unit0Index = actionSlots[0][4];
        short unit1Index = actionSlots[1][4];

        if (battlePhase == 5) {
            if (blinkTime < frameTime) {
                blinkTime = frameTime + 100;
                blinkOn = !blinkOn;
            }

            if (pendingDamage[attackerSide] != 0) {
                // At normal speed one HP goes per frame, so a 12-point hit drains over 12 frames;
                // faster speeds take it at once. A defender already at 0 ends the drain.
                if (speedMultiplier <= 1) {
                    if (units[defenderIndex].stats[22] > 0) {
                        int delta = -signum(pendingDamage[attackerSide]);
                        units[defenderIndex].addHp(delta);
                        pendingDamage[attackerSide] += (byte) delta;
                    } else {
                        pendingDamage[attackerSide] = 0;
                    }
                } else {
                    units[defenderIndex].addHp(-pendingDamage[attackerSide]);
                    pendingDamage[attackerSide] = 0;
                }
                return;
            }
        }
        else if (battlePhase == 6 && (weaponSkillGain > 0 || shieldSkillGain > 0)) {
            for (int i = 0; i < speedMultiplier; i++) {
                // Post-decrement lets weaponSkillGain and shieldSkillGain go below zero, so the
                // tests below use <= 0. setPhaseDuration(2000) therefore runs only on the call
                // where both run out, because the branch condition above is false from then on.
                if (weaponSkillGain-- > 0) {
                    // Each point grows a bar in panel 10, row 2 for the weapon and row 5 for the
                    // shield: [4] is the total and [5] the grey newly gained part. When
                    // incrementStat returns true the row is refilled from the unit with grey part
                    // 0 and sound 7 plays.
                    panelTable[10][2][4]++;
                    panelTable[10][2][5]++;
                    if (units[unit0Index].incrementStat(weaponSkillStat)) {
                        fillSkillRow(panelTable[10],unit0Index, 0,
                                abilityTable[units[unit0Index].slots[0][0]][0], 0);
                        playSound(7, 1);
                    }
                }

                if (shieldSkillGain-- > 0) {
                    panelTable[10][5][4]++;
                    panelTable[10][5][5]++;
                    if (units[unit0Index].incrementStat(11)) {
                        fillSkillRow(panelTable[10],
                                unit0Index, 1, 5, 0);
                        playSound(7, 1);
                    }
                }
            }

            if (weaponSkillGain <= 0 && shieldSkillGain <= 0) {
                setPhaseDuration(2000);
            }

            // The level line follows the left unit's experience.
            writeLevelLine(units[unit0Index].getStatValue(24) + 1,
                    (units[unit0Index].getStatRemainder(24)));
            return;
        }

        if (frameTime - deadlineTick > phaseDuration) {
            switch (battlePhase) {
                case 0:
                    setPhase((byte) 1); 
                    break;

                case 1:
                    // Frames with a timing other than 1 play through; timing 1 marks the hit
                    // frame.
                    if (combatantAnims[attackerSide][actionSlots[attackerSide][2]][actionSlots[attackerSide][1]][1] != 1) {
                        advanceFrame(attackerSide);
                        runAttackFrame();
                        break;
                    }

                    short attackerClass = units[attackerIndex].stats[4];
                    // Class 6 always flashes; other classes flash when damage is pending, except
                    // class 5.
                    if (attackerClass == 6 || (pendingDamage[attackerSide] != 0 && attackerClass != 5)) {
                        flashPending = true;
                    }
                    // Only a side 0 unit on the left earns skill. Attacking with a weapon raises
                    // its kind's skill; defending with an item in slot 2 against a class other
                    // than 5 and 6 raises stat 11. A miss halves the gain, rounding up, e.g. 5
                    // becomes 3.
                    if (leftIsPlayer) {
                        if (attackerSide == 0 && units[unit0Index].slots[0] != null) {
                            weaponSkillStat = abilityTable[units[unit0Index].slots[0][0]][0] + 6;
                            weaponSkillGain = units[unit0Index].expGain(weaponSkillStat,
                                    (actionSlots[0][3] & 32) != 0);
                            if ((actionSlots[attackerSide][3] & 4) != 0) {
                                weaponSkillGain = (weaponSkillGain + 1) / 2;
                            }
                            fillSkillRow(panelTable[10],
                                    unit0Index, 0, abilityTable[units[unit0Index].slots[0][0]][0], 0);
                        }

                        if (defenderIndex == unit0Index && units[defenderIndex].stats[3] == 0) {
                            boolean canCounterattack = units[unit0Index].slots[2] != null
                                    && units[unit1Index].stats[4] != 5
                                    && units[unit1Index].stats[4] != 6;
                            if (canCounterattack) {
                                shieldSkillGain = units[unit0Index].expGain(11,
                                        (actionSlots[0][3] & 32) != 0);
                                if ((actionSlots[attackerSide][3] & 4) != 0) {
                                    shieldSkillGain = (shieldSkillGain + 1) / 2;
                                }
                                fillSkillRow(panelTable[10],
                                        unit0Index, 1, 5, 0);
                            }
                        }
                    }

                    // Hit sound unless the blow missed or came from class 5.
                    if ((actionSlots[attackerSide][3] & 4) == 0 && units[actionSlots[attackerSide][4]].stats[4] != 5) {
                        playSound(9, 1);
                    }

                    // With damage pending, battlePhase is set directly and the deadline is 1 ms, so
                    // the drain in the mode 5 branch runs first. Case 5 fires only after
                    // pendingDamage reaches 0.
                    if (pendingDamage[attackerSide] != 0) {
                        battlePhase = 5;
                        setPhaseDuration(1);
                    } else {
                        setPhase((byte) 5);
                    }
                    break;

                case 2:
                    // When the animation ends the fighter is marked done (bit 1) and the other
                    // slot takes over. Once both are done, phase 6 follows if the left unit is not
                    // hidden (bit 128 clear) and a skill row was filled, otherwise phase 3.
                    if (advanceFrame(attackerSide)) {
                        actionSlots[attackerSide][1] = 0;
                        actionSlots[attackerSide][3] |= 1;
                        attackerSide = ((attackerSide + 1) % 2);
                        if ((actionSlots[attackerSide][3] & 1) != 0) {
                            if ((actionSlots[0][3] & 128) == 0
                                    && (panelTable[10][0][1] >= 0
                                    || panelTable[10][3][1] >= 0)) {
                                setPhase((byte) 6);
                            } else {
                                setPhase((byte) 3);
                            }
                        } else {
                            setPhase((byte) 0);
                        }
                    } else {
                        runAttackFrame();
                    }
                    break;

                case 3:
                    // Back to the map through stage 28. A side 0 unit on the left whose opponent
                    // ended in mode 4 earns 10 times the level plus randomInt(10) gold, e.g. level
                    // 3 and a roll of 4 give 34.
                    setStage((short) 28);
                    if (units[unit0Index].stats[3] == 0
                            && units[unit1Index].stats[26] == 4) {
                        // The short cast wraps if gold goes past 32767.
                        short award = (short) (10 * levelNumber + randomInt(10));
                        gold = (short) (gold + award);
                        writeNumber(goldAwardWord, 0, award, false, (byte) 126);
                        showMessage(255,
                                50, true);
                    }
                    break;

                case 5:
                    // A killing blow hides the other fighter and marks it done (0x81).
                    if ((actionSlots[attackerSide][3] & 32) != 0) {
                        actionSlots[(attackerSide + 1) % 2][3] |= 0x81;
                    }
                    setPhase((byte) 2);
                    break;

                case 6:
                    if (Hero.levelUpPending) {
                        units[unit0Index].addLevels(1);
                        playSound(7, 1);
                        for (int i = 0; i < 4; i++) {
                            if (Hero.statGains[i] > 0) {
                                writeBonusLine(levelUpWords + i, 256 + i, Hero.statGains[i], 3);
                                indexTable[lineStart[writableLineBase + 0] + i] = (short) (levelUpWords + i);
                            } else {
                                indexTable[lineStart[writableLineBase + 0] + i] = -1;
                            }
                        }
                        setPhase((byte) 7);
                    } else {
                        clearRow(panelTable[10], 0);
                        clearRow(panelTable[10], 1);
                        setPhase((byte) 3);
                    }
                    break;

                case 7:
                    clearRow(panelTable[10], 0);
                    clearRow(panelTable[10], 1);
                    setPhase((byte) 3);
                    break;
            }
        }
    }

    public void drawBattleScreen(Graphics g) {
        g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        int other = (attackerSide + 1) % 2;
        g.translate(0, 35 + shakeOffset);
        // the shake offset flips sign once, then settles at zero
        if (shakeOffset > 0) {
            shakeOffset = (byte) -shakeOffset;
        } else if (shakeOffset < 0) {
            shakeOffset = 0;
        }
        g.drawImage(icons[28], 88 - battleSpread + 10, 103, Graphics.RIGHT | Graphics.TOP);
        g.drawImage(icons[28], 88 + battleSpread - 10, 103, Graphics.LEFT | Graphics.TOP);
        if (battleSpread == 0) {
            g.drawImage(icons[27], 88, 103, Graphics.HCENTER | Graphics.TOP);
        }
        // The other side is hidden only in phase 5 when flag 4 is clear and blinkOn is false.
        if (battlePhase != 5 || (actionSlots[attackerSide][3] & 4) != 0 || blinkOn) {
            drawCombatant(g, other);
        }
        drawCombatant(g, attackerSide);
        g.translate(-g.getTranslateX(), -g.getTranslateY());
        g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        g.setColor(16777215);
        drawUnitCard(g, actionSlots[0][4], 38 - battleSpread, 180);
        g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        drawUnitCard(g, actionSlots[1][4], 98 + battleSpread, 180);
        if (flashPending) {
            g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
            fillScreen(g, 16777215);
            flashPending = false;
            if (units[actionSlots[attackerSide][4]].stats[4] != 6) {
                shakeOffset = 1;
            }
        }
        switch (battlePhase) {
            case 0:
                if ((actionSlots[attackerSide][3] & 0x40) != 0) {
                    drawLine(g, 152, 88, 30, 1, 16777215);
                }
                break;
            case 5:
                {
                    int textId;
                    if ((actionSlots[attackerSide][3] & 8) != 0) {
                        textId = 150;
                    } else if ((actionSlots[attackerSide][3] & 0x10) != 0) {
                        textId = 151;
                    } else {
                        if ((actionSlots[attackerSide][3] & 4) == 0) {
                            break;
                        }
                        textId = 149;
                    }
                    drawLine(g, textId, 88, 30, 1, 16777215);
                    break;
                }
            case 7:
                {
                    g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                    drawPaged(g, writableLineBase, 0, 88, 80, 117, 40, 1, 16777215);
                }
            case 6:
                {
                    drawPaged(g, 153, 0, 88, 60, 117, 40, 1, 16777215);
                    g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                    drawCommands(g, panelTable[10]);
                    break;
                }
            default:
                break;
        }
    }

    public void drawCombatant(Graphics g, int side) {
        short frame = actionSlots[side][1];
        if (frame >= 0 && (actionSlots[side][3] & 0x80) == 0) {
            // Side 0 moves left and side 1 right by battleSpread.
            int shift = battleSpread;
            if (side == 1) {
                shift = -shift;
            }
            g.translate(-shift, 0);
            short anim = actionSlots[side][2];
            for (int part = combatantAnims[side][anim][frame + 1][0] - combatantAnims[side][anim][frame][0] - 1; part >= 0; part--) {
                int entry = combatantAnims[side][anim][frame][0] + part;
                int px = spriteData[combatantSprite[side]][spriteDataOffsets[combatantSprite[side]] + 3 * entry + 1] & 0xff;
                int py = spriteData[combatantSprite[side]][spriteDataOffsets[combatantSprite[side]] + 3 * entry + 2] & 0xff;
                int piece = spriteData[combatantSprite[side]][spriteDataOffsets[combatantSprite[side]] + 3 * entry + 0] & 0xff;
                if (side == 0) {
                    g.setClip(px, py, spriteData[combatantSprite[side]][4 * piece + 2] & 0xff,
                            spriteData[combatantSprite[side]][4 * piece + 3] & 0xff);
                    g.drawImage(combatantSheets[side], px - (spriteData[combatantSprite[side]][4 * piece + 0] & 0xff),
                            py - (spriteData[combatantSprite[side]][4 * piece + 1] & 0xff), Graphics.LEFT | Graphics.TOP);
                } else {
                    // the second side is placed mirrored from the right edge
                    g.setClip(SCREEN_WIDTH - px - (spriteData[combatantSprite[side]][4 * piece + 2] & 0xff), py,
                            spriteData[combatantSprite[side]][4 * piece + 2] & 0xff,
                            spriteData[combatantSprite[side]][4 * piece + 3] & 0xff);
                    g.drawImage(combatantSheets[side], SCREEN_WIDTH - px + (spriteData[combatantSprite[side]][4 * piece + 0] & 0xff),
                            py - (spriteData[combatantSprite[side]][4 * piece + 1] & 0xff), Graphics.RIGHT | Graphics.TOP);
                }
            }
            g.translate(shift, 0);
        }
    }

    public GameCanvas() {
        pendingStage = -1;
        leftSoftKey = -1;
        rightSoftKey = -1;
        animFrame = 0;
        anchorTable = new int[]{4, 8, 1, 20, 24, 36, 40, 3};
        loadStep = 0;
        moveSound = -1;
        players = new Player[16];
        currentSound = 0;
        glyphSpacing = 1;
        instance = this;
        makeBuffers();
        bufferIndex = 0;
        previousStage = 0;
        currentStage = 0;
    }

    public void makeBuffers() {
        for (int buf = 0; buf < 2; buf++) {
            backBuffers[buf] = Image.createImage(SCREEN_WIDTH, SCREEN_HEIGHT);
            backGraphics[buf] = backBuffers[buf].getGraphics();
        }
    }

    public void scrollBuffer() {
        int dcx = viewX - cameraX;
        int dcy = viewY - cameraY;
        if (dcx != 0 || dcy != 0) {
            int next = (bufferIndex + 1) % 2;
            backGraphics[next].setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
            backGraphics[next].drawImage(backBuffers[bufferIndex], dcx, dcy, 0);
            bufferIndex = next;
            flushDirty();
            viewX = cameraX;
            viewY = cameraY;
        }
    }

    public void redrawTiles(int tx, int ty, int tw, int th) {
        DirectGraphics dg = DirectUtils.getDirectGraphics(backGraphics[bufferIndex]);
        if (tx < 0) {
            tx = 0;
        }
        if (ty < 0) {
            ty = 0;
        }
        int maxCol = tx + tw;
        if (maxCol > mapWidth) {
            maxCol = mapWidth;
        }
        int maxRow = ty + th;
        if (maxRow > mapHeight) {
            maxRow = mapHeight;
        }
        for (int cx = tx; cx < maxCol; cx++) {
            for (int cy = ty; cy < maxRow; cy++) {
                int ax = cellToPixelX(cx) - cameraX;
                int ay = cellToPixelY(cy) - cameraY;
                byte ti = boardCells[cx][cy][0];
                int sx = (ti % 5) * TILE_SIZE;
                int sy = (ti / 5) * TILE_SIZE;
                backGraphics[bufferIndex].setClip(ax, ay, TILE_SIZE, TILE_SIZE);
                backGraphics[bufferIndex].drawImage(tileSheet, ax - sx, ay - sy, 0);
                backGraphics[bufferIndex].setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                if (activeSide == 0) {
                    if (boardCells[cx][cy][3] >= 0 && boardCells[cx][cy][1] == -1) {
                        // Translucent 22x22 overlays in 4444 ARGB format, only on side 0's turn:
                        // the first when layer 3 is non-negative and layer 1 is -1, the second when
                        // layer 3 is -2 or less.
                        dg.drawPixels(moveRangeTile, true, 0, TILE_SIZE, ax, ay, TILE_SIZE, TILE_SIZE, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
                    }
                    if (boardCells[cx][cy][3] <= -2) {
                        dg.drawPixels(attackRangeTile, true, 0, TILE_SIZE, ax, ay, TILE_SIZE, TILE_SIZE, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
                    }
                }
            }
        }
        backGraphics[bufferIndex].setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
    }

    public void flushDirty() {
        int dcx = viewX - cameraX;
        int dcy = viewY - cameraY;
        if (dcx != 0) {
            int start = cameraX;
            if (dcx < 0) {
                start = cameraX + SCREEN_WIDTH + dcx;
            }
            redrawTiles(pixelToCellX(start), pixelToCellY(cameraY),
                    pixelToCellX(start + Math.abs(dcx)) - pixelToCellX(start) + 1,
                    pixelToCellY(cameraY + SCREEN_HEIGHT) + 1);
        }
        if (dcy != 0) {
            int start = cameraY;
            if (dcy < 0) {
                start = cameraY + SCREEN_HEIGHT + dcy;
            }
            redrawTiles(pixelToCellX(cameraX), pixelToCellY(start),
                    pixelToCellX(cameraX + SCREEN_WIDTH) + 1,
                    pixelToCellY(start + Math.abs(dcy)) - pixelToCellY(start) + 1);
        }
    }

    public void resetViewport() {
        redrawTiles(pixelToCellX(cameraX), pixelToCellY(cameraY), 9, 11);
        viewX = cameraX;
        viewY = cameraY;
    }

    private final void paintUnitDetail(Graphics g) {
        fillScreen(g, 0);
        drawCommands(g, panelTable[0]);
        drawCommands(g, panelTable[1]);
        drawCommands(g, panelTable[2]);
        switch (detailTab) {
            case 0:
                drawCommands(g, panelTable[4]);
                drawCommands(g, panelTable[3]);
                break;
            case 1:
                drawCommands(g, panelTable[9]);
                drawCommands(g, panelTable[8]);
                break;
            case 2:
                drawCommands(g, panelTable[7]);
                drawCommands(g, panelTable[8]);
                break;
            default:
                break;
        }
        drawCursorRow(g);
    }

    private final void paintActors(Graphics g) {
        for (int i = 39; i >= 0; i--) {
            if (i != activeIndex) {
                Hero h = units[i];
                short unitMode = h.stats[26];
                if (unitMode == 1 || unitMode == 10 || unitMode == 12 || unitMode == 2) {
                    drawUnitAt(g, h, h.x - cameraX, h.y - cameraY + TILE_SIZE - 1);
                }
            }
        }
    }

    private final void paintAttackPreview(Graphics g) {
        paintMap(g);
        g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        drawFramedBox(g, 12, 36, 72, 136);
        drawFramedBox(g, 91, 36, 72, 136);
        g.translate(12, 36);
        drawCommands(g, panelTable[11]);
        drawCommands(g, panelTable[12]);
        drawCommands(g, panelTable[13]);
        g.translate(-g.getTranslateX(), -g.getTranslateY());
        g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        g.drawImage(icons[67], 88, 36, Graphics.HCENTER | Graphics.VCENTER);
        g.drawImage(icons[66], 88, 173, Graphics.HCENTER | Graphics.VCENTER);
    }

    private final void paintList(Graphics g, int title, int[] rowColors) {
        paintMap(g);
        drawMenu(g, activeMenu, menuX, menuY, false, title, rowColors);
    }

    private final void paintInventory(Graphics g) {
        fillScreen(g, 0);
        drawCommands(g, panelTable[0]);
        drawCommands(g, panelTable[6]);
        drawCommands(g, panelTable[2]);
        drawCommands(g, panelTable[5]);
        drawCommands(g, panelTable[3]);
        int n = itemLists[listIndex].size();
        if (n > 6) {
            // The slider appears only past six entries; it is 5 px wide, 2 px inside the right
            // edge of the box at panelTable[0][2][2..5].
            drawScrollBar(g, panelTable[0][2][2] + panelTable[0][2][4] - 5 - 2,
                    panelTable[0][2][3] + 5, 5,
                    panelTable[0][2][5] - 5 - 5 - 4, cursor, n, palette[9]);
        }
        drawCursorRow(g);
    }

    public void paint(Graphics g) {
        scrollBuffer();
        if (hasChanges) {
            switch (currentStage) {
                case 56:
                case 57:
                case 58:
                case 65:
                case 112:
                case 502:
                    paintMap(g);
                    drawMenu(g, activeMenu, menuX, menuY, false, -1, null);
                    break;
                case 60:
                    g.drawImage(mainImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                case 61:
                case 66:
                case 67:
                case 68:
                    drawMenu(g, activeMenu, menuX, menuY, false, -1, null);
                    break;
                case 62:
                case 63:
                    drawFramedBox(g, 4, 4, 166, 198);
                    drawScrollText(g, 10, 10, 4, 16777215);
                    break;
                case 75:
                    drawMenu(g, itemMenu, 88, 104, false, -1, null);
                    break;
                case 210:
                    fillScreen(g, 0);
                    drawCommands(g, panelTable[16]);
                    drawCommands(g, panelTable[6]);
                    break;
                case 503:
                    paintAttackPreview(g);
                    break;
                case 506:
                case 509:
                    paintUnitDetail(g);
                    break;
                case 507:
                    paintList(g, -1, null);
                    break;
                case 508:
                    paintList(g, 533, squadColors);
                    break;
                case 510:
                case 511:
                    paintMap(g);
                    paintInventory(g);
                    break;
                case 513:
                    fillScreen(g, 0);
                    drawCommands(g, panelTable[0]);
                    drawCommands(g, panelTable[6]);
                    drawCommands(g, panelTable[2]);
                    drawCommands(g, panelTable[14]);
                    drawCommands(g, panelTable[15]);
                    if (buildingTypeCount > 6) {
                        drawScrollBar(g, panelTable[0][2][2] + panelTable[0][2][4] - 5,
                                panelTable[0][2][3] + 5, 5,
                                panelTable[0][2][5] - 5 - 5, cursor, buildingTypeCount, 16777215);
                    }
                    drawCursorRow(g);
                    break;
                case 518:
                    paintList(g, 534, squadColors);
                    break;
                default:
                    break;
            }
            hasChanges = false;
        }
        switch (currentStage) {
            case 20:
            case 25:
                fillScreen(g, 16777215);
                if (loadingImage != null) {
                    g.drawImage(loadingImage, 88, 104, Graphics.HCENTER | Graphics.VCENTER);
                }
                g.setColor(0);
                g.drawRect(42, 180, 91, 8);
                // loadStep 0 to 6 fills 0 to 88 px of the bar; 3 gives 44.
                g.fillRect(44, 182, 88 * loadStep / 6, 5);
                break;
            case 26:
                g.drawImage(mainImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                break;
            case 29:
            case 160:
            case 501:
            case 504:
                paintMap(g);
                if (activeSide == 0) {
                    paintCursor(g);
                    drawInfoPanel(g);
                }
                break;
            case 30:
                paintMap(g);
                drawBoard(g);
                break;
            case 31:
            case 33:
                if (scriptBusy) {
                    paintMap(g);
                }
                break;
            case 32:
                paintMap(g);
                paintCursor(g);
                break;
            case 34:
            case 35:
            case 36:
            case 54:
            case 55:
                paintMap(g);
                break;
            case 59:
                paintMap(g);
                paintCursor(g);
                drawInfoPanel(g);
                break;
            case 100:
                g.drawImage(backBuffers[bufferIndex], 0, 0, Graphics.LEFT | Graphics.TOP);
                drawBattleScreen(g);
                break;
            case 490:
            case 491:
            case 492:
            case 493:
            case 498:
            case 500:
            case 505:
            case 512:
            case 515:
                paintMap(g);
                break;
            case 494:
            case 495:
            case 496:
            case 497:
                drawLabel(g, 540, -1, 88, 104);
                labelDrawn = true;
                break;
            default:
                break;
        }
        g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        switch (overlayMode) {
            case 1:
            case 5:
                {
                    int y = 134;
                    drawFramedBox(g, 4, y, 167, 56);
                    nextPageStart = drawPaged(g, textCursor, pageStart, 7, y + 3, 162, 44, 4, 16777215);
                    break;
                }
            case 2:
                drawLabel(g, overlayText, overlayIcon, 88, 104);
                break;
            case 3:
                {
                    drawFramedBox(g, 4, 4, 166, 198);
                    drawPaged(g, overlayText, 0, 88, 104 - overlayHalfHeight, 160, 208, 1, 16777215);
                    break;
                }
            case 4:
                {
                    // Box height is twice overlayHalfHeight plus 10, centred on y 104.
                    drawFramedBox(g, 25, 104 - overlayHalfHeight - 5, 126, overlayHalfHeight + overlayHalfHeight + 10);
                    drawPaged(g, overlayText, 0, 88, 104 - overlayHalfHeight, 116, overlayHalfHeight + overlayHalfHeight, 1, 16777215);
                    break;
                }
            default:
                break;
        }
        g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        drawSprite(g, leftSoftKey, 10, 200, Graphics.VCENTER | Graphics.HCENTER);
        drawSprite(g, rightSoftKey, 166, 200, Graphics.VCENTER | Graphics.HCENTER);
    }

    public void drawLabel(Graphics g, int textId, int iconId, int x, int y) {
        int w = measureLine(textId);
        int h = 6;
        if (iconId >= 0) {
            w += 15;
            w += 4;
        }
        int hw = w / 2;
        drawFramedBox(g, x - hw - 4, y - h - 4, (hw + 4) * 2, (h + 4) * 2);
        int ox = drawLine(g, textId, x - hw, y - h, 4, 16777215) + 4;
        g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        if (iconId >= 0) {
            g.drawImage(icons[iconId], x - hw + ox + 7, y, Graphics.VCENTER | Graphics.HCENTER);
        }
    }

    public void advanceTurn() {
        fastMode = false;
        do {
            activeSide++;
            if (activeSide >= 3) {
                activeSide = 0;
                allActed = false;
                updateSoftKeys(currentStage);
            }
        } while (sides[activeSide].turnPhase == 13);
        if (activeSide == 0) {
            turnNumber++;
            for (int i = 39; i >= 0; i--) {
                units[i].resetBonuses();
            }
        }
        setStage((short) 493);
    }

    public int findNextActor(int start) {
        int j = start;
        do {
            j++;
            if (j >= 40) {
                j = 0;
            }
            if (j == start) {
                return -1;
            }
        } while (units[j].stats[3] != activeSide || units[j].stats[26] != 0);
        return j;
    }

    public void refreshUnitsForTurn() {
        for (int t = 0; t < 3; t++) {
            sides[t].tickAll();
        }
        sides[activeSide].activateAll();
    }

    public void startSideTurn() {
        refreshUnitsForTurn();
        fillLayer(3, (byte) -1);
        if (sides[activeSide].countActive() > 0) {
            showMessage(535 + activeSide, -1, false);
        }
    }

  public void updateState() {
    // Any open overlay suspends all state updates. Only mode 2 closes itself, once deadlineTick has
    // passed.
    if (overlayMode != 0) {
      switch (overlayMode) {
        case 2:
          if (deadlineTick < frameTime) {
            resumeFromPending();
          }
          break;
        default:
          break;
      }
      return;
    }
    if (deadlineTime < frameTime) {
      deadlineTime = frameTime + 80L;
      blinkPhase += blinkDir;
      if (blinkPhase == 2 || blinkPhase == 0) {
        blinkDir = (byte) -blinkDir;
      }
    }
    switch (currentStage) {
      case 20:
        {
          setStage((short) 25);
          break;
        }
      case 25:
        {
          if (loadStep < 6) {
            loadStage(loadStep);
            loadStep++;
            break;
          }
          setStage((short) 26);
          break;
        }
      case 26:
        // deadlineTick was set to frameTime + 5000 when entering 26.
        if (frameTime > deadlineTick) {
          setStage((short) 60);
        }
        break;
      case 28:
        {
          setStage((short) 29);
          resetKeys();
          // Checks the level rules and whether every unit has acted now that the fight is over.
          refresh();
          break;
        }
      case 29:
      case 501:
        sides[activeSide].updateTurn();
        for (int i = 39; i >= 0; i--) {
          units[i].update(fastMode);
        }
        if (activeSide == 0) {
          repeatMove(TILE_SIZE);
        }
        break;
      case 31:
        {
          // read the next script opcode and its arguments
          opArgs[0] = scripts[scriptIndex][scriptPos++];
          for (int i = 0; i < argCounts[opArgs[0]]; i++) {
            opArgs[i + 1] = scripts[scriptIndex][scriptPos++];
          }
          setStage((short) 33);
          scriptBusy = false;
          break;
        }
      case 32:
        if (--countdown <= 0) {
          drawBattle();
          setStage((short) 100);
        }
        break;
      case 33:
        {
          UnitController scripted = (UnitController) sides[1];
          scriptBusy = true;
          switch (opArgs[0]) {
            case 0:
              {
                byte unitIndex = opArgs[1];
                units[unitIndex].stats[1] = opArgs[2];
                units[unitIndex].stats[2] = opArgs[3];
                units[unitIndex].stats[3] = opArgs[4];
                units[unitIndex].stats[4] = opArgs[5];
                units[unitIndex].initUnit(unitIndex);
                units[unitIndex].setMode((short) 0);
                // Scripted units are appended after the group's own units, at count +
                // scriptedUnitCount. Opcodes 2 and 4 look them up in that same range.
                scripted.pieceIndices[scripted.count + scriptedUnitCount] = unitIndex;
                scriptedUnitCount++;
                setStage((short) 31);
                break;
              }
            case 1:
              {
                units[opArgs[1]].setMode((short) 3);
                setStage((short) 31);
                break;
              }
            case 2:
              {
                byte unitIndex = opArgs[1];
                Hero unit = units[unitIndex];
                int pathIndex = -1;
                for (int slot = scripted.count; slot < scripted.count + scriptedUnitCount; slot++) {
                  if (scripted.pieceIndices[slot] == unitIndex) {
                    pathIndex = slot;
                    break;
                  }
                }
                if (pathIndex >= 0) {
                  scripted.findPath(unit.stats[1], unit.stats[2], opArgs[2], opArgs[3], unit, false);
                  scripted.buildPath(scripted.paths[pathIndex]);
                  unit.setPath(scripted.paths[pathIndex]);
                  // A unit of class 0 or 9 (isSpecialClass) forces moveSound to 0. Otherwise it
                  // becomes 1 only if nothing has been recorded yet (still negative) and the unit's
                  // class is not 4.
                  if (unit.isSpecialClass()) {
                    moveSound = 0;
                  } else if (moveSound < 0 && unit.stats[4] != 4) {
                    moveSound = 1;
                  }
                }
                setStage((short) 31);
                break;
              }
            case 3:
              {
                returnScreen = 31;
                playSound(moveSound, 1);
                moveSound = -1;
                setStage((short) 55);
                break;
              }
            case 4:
              {
                fastMode = false;
                for (int i = 0; i < scriptedUnitCount; i++) {
                  units[scripted.pieceIndices[scripted.count + i]].setMode((short) 3);
                  Vector vector = scripted.paths[scripted.count + i];
                  UnitController.returnBytes(vector, 0, vector.size());
                }
                if (scriptIndex == 0) {
                  for (int i = 0; i < 3; i++) {
                    sides[i].refresh();
                  }
                  activeSide = 0;
                  if (campaignMode == 1) {
                    setStage((short) 507);
                    break;
                  }
                  if (directBattle == 1) {
                    setStage((short) 498);
                    break;
                  }
                  setStage((short) 499);
                  break;
                }
                if (chapterOf(levelNumber) == 15) {
                  setStage((short) 60);
                  break;
                }
                setStage((short) 37);
                break;
              }
            case 5:
              {
                setStage((short) 35);
                break;
              }
            case 6:
              {
                setStage((short) 34);
                showDialog((0xff & opArgs[1]) + 284, (0xff & opArgs[2]) + 284);
                break;
              }
            case 7:
              {
                setStage((short) 34);
                showMessage((0xff & opArgs[1]) + 480, opArgs[2] >= 0 ? opArgs[2] + 42 : -1, true);
                break;
              }
            case 8:
              {
                setStage((short) 34);
                showTextPage((0xff & opArgs[1]) + 284);
                scriptBusy = false;
                break;
              }
            case 9:
              {
                units[opArgs[1]].setFacing(opArgs[2]);
                setStage((short) 31);
                break;
              }
            case 10:
              {
                setStage((short) 36);
                break;
              }
            default:
              {
                setStage((short) 31);
                break;
              }
          }
          break;
        }
      case 34:
        {
          setStage((short) 31);
          break;
        }
      case 35:
        {
          int speed = 11;
          if (fastMode) {
            speed *= 4;
          }
          if (stepCursor(opArgs[1], opArgs[2], speed)) {
            setStage((short) 31);
          }
          centerCamera(cursorX, this.cursorY, 66, 82);
          break;
        }
      case 36:
        if (--opArgs[1] <= 0) {
          setStage((short) 31);
        }
        break;
      case 37:
        {
          levelNumber++;
          for (int i = 0; i < sides[0].count; i++) {
            Hero unit = units[sides[0].pieceIndices[i]];
            unit.stats[22] = unit.stats[27];
          }
          saveGame(true);
          loadNextLevel();
          break;
        }
      case 54:
        {
          int idle = 1;
          for (int k = 39; k >= 0; k--) {
            Hero unit = units[k];
            unit.update(fastMode);
            if (unit.stats[26] == 9) {
              idle = 0;
            }
          }
          if (idle != 0) {
            setStage(returnScreen);
          }
          break;
        }
      case 55:
        {
          int idle = 1;
          for (int k = 39; k >= 0; k--) {
            Hero unit = units[k];
            unit.update(fastMode);
            short unitState = unit.stats[26];
            // The turn stays open while any unit is in state 1, 2, 9, 10 or 12. A negative
            // activeSide skips onEnd.
            if (unitState == 1 || unitState == 2 || unitState == 12 || unitState == 10 || unitState == 9) {
              idle = 0;
            }
          }
          if (activeIndex != -1) {
            moveCursor(units[activeIndex].x, units[activeIndex].y, TILE_SIZE);
          }
          if (idle != 0) {
            if (activeSide >= 0) {
              sides[activeSide].onEnd();
            }
            // Only the player's group (0) goes on to the action menu. Other groups return to
            // returnScreen.
            if (activeSide == 0) {
              fastMode = false;
              setStage((short) 502);
              break;
            }
            setStage(returnScreen);
          }
          break;
        }
      case 100:
        updateBattle();
        break;
      case 112:
        if (!hasChanges) {
          setStage(returnScreen);
        }
        break;
      case 160:
        if (stepCursor(cursorTargetX, cursorTargetY, 44)) {
          setStage(previousStage);
          resetKeys();
        }
        break;
      case 490:
        showMessageThen(539, -1, false, (short) 496);
        break;
      case 491:
        showMessageThen(538, -1, true, (short) 499);
        break;
      case 492:
        {
          battleStarted = true;
          fastMode = false;
          setStage((short) 493);
          break;
        }
      case 493:
        {
          startSideTurn();
          returnScreen = 29;
          setStage((short) 54);
          // The search starts after 39, so unit 0 is found too.
          activeIndex = findNextActor(39);
          if (activeIndex >= 0) {
            moveCursor(units[activeIndex].x, units[activeIndex].y, TILE_SIZE);
          }
          break;
        }
      case 494:
      case 495:
        // A load that fails has already cleared the board, so it ends at the title.
        if (labelDrawn && !loadGame(currentStage == 494)) {
          showMessage(530, 2, false);
          setStage((short) 60);
        }
        break;
      case 496:
        if (labelDrawn) {
          reloadPlayerSave();
        }
        break;
      case 497:
        if (labelDrawn) {
          if (saveGame(false)) {
            showMessage(529, 8, false);
          } else {
            showMessage(530, 2, false);
          }
          if (afterSaveStage != -1) {
            setStage(afterSaveStage);
          }
        }
        break;
      case 498:
        switch (chapterOf(levelNumber)) {
          case 1:
            setStage((short) 500);
            break;
          case 2:
            setStage((short) 505);
            break;
          case 3:
            setStage((short) 512);
            break;
          case 4:
            setStage((short) 515);
            break;
          default:
            setStage((short) 492);
            break;
        }
        break;
      case 499:
        fillLayer(1, (byte) -1);
        startScript(1);
        break;
      case 500:
      case 505:
      case 512:
      case 515:
        if (!isHintPending(currentStage)) {
          setStage((short) 492);
        }
        break;
      case 504:
        {
          allActed = true;
          setStage((short) 29);
          break;
        }
      case 507:
        if (hintsEnabled) {
          int event = -1;
          switch (chapterOf(levelNumber)) {
            case 4:
              event = 514;
              break;
            case 6:
              event = 516;
              break;
            case 9:
              event = 517;
              break;
            default:
              break;
          }
          // For chapters other than 4, 6 and 9, isHintPending is asked about -1.
          if (isHintPending((short) event)) {
            setStage((short) event);
          }
        }
        break;
      case 514:
      case 516:
      case 517:
        {
          setStage((short) 507);
          break;
        }
      default:
        break;
    }
  }

  public int setStage(short s) {
    hasChanges = true;
    activeMenu = null;
    // clean up the state being left
    switch (currentStage) {
      case 32:
        this.actingUnit.setMode((short) 5);
        break;
      case 57:
      case 58:
      case 62:
      case 63:
      case 67:
      case 68:
      case 510:
      case 511:
      case 518:
        this.keepMenu = true;
        break;
      case 61:
        this.keepMenu = true;
        saveOptions();
        break;
      case 100:
        clearAttackers();
        break;
      case 112:
        // Leaving 112 rewrites currentStage to 65, so previousStage below records 65 instead of
        // 112.
        currentStage = 65;
        break;
      default:
        break;
    }
    if (s == listReturnStage) {
      listReturnStage = 0;
    }
    switch (s) {
      case 20:
        icons = new Image[106];
        loadingImage = loadImage(0);
        break;
      case 26:
        loadingImage = null;
        System.gc();
        mainImage = loadImage(2);
        tileSheet = loadImage(3);
        deadlineTick = frameTime + 5000L;
        soundPending = false;
        startMusic(12, 1);
        break;
      case 29:
        resetViewport();
        resetBoard();
        // The unit detail 506 moves shownUnit, which the info panel shares.
        refreshSelection();
        break;
      case 32:
        countdown = 5;
        this.actingUnit.setFacing(this.actingUnit.directionTo(defenderUnit.stats[1], defenderUnit.stats[2]));
        moveCursor(defenderUnit.x, defenderUnit.y, TILE_SIZE);
        break;
      case 54:
      case 55:
      case 501:
        resetViewport();
        break;
      case 56:
        {
          Hero unit = units[activeIndex];
          setPanel(attackMenu, 20, 20);
          fillLayer(3, (byte) -1);
          computeReach(unit);
          for (int i = 0; i < 2; i++) {
            int disabled = 1;
            byte[] item = unit.slots[indexMap[i]];
            if (item != null) {
              for (int j = 0; j < targetCount; j++) {
                Hero target = units[targetIndices[j]];
                if (inRange(unit, target, indexMap[i]) && canStrike(unit, target, indexMap[i])) {
                  disabled = 0;
                  break;
                }
              }
              attackMenu.values[i] = abilityTable[item[0]][1];
            }
            attackMenu.flags[i] = (byte) disabled;
          }
          attackMenu.flags[2] = 1;
          break;
        }
      case 57:
        {
          setPanel(attackMenu, 20, 20);
          Hero unit = units[activeIndex];
          for (int i = 0; i < 2; i++) {
            attackMenu.values[i] = abilityTable[unit.slots[i][0]][1];
            attackMenu.flags[i] = 0;
          }
          attackMenu.flags[2] = 1;
          break;
        }
      case 58:
        {
          setPanel(attackMenu, 20, 20);
          Hero unit = units[activeIndex];
          for (int i = 0; i < 3; i++) {
            if (unit.slots[3 + i] != null) {
              attackMenu.values[i] = abilityTable[unit.slots[3 + i][0]][1];
              attackMenu.flags[i] = 0;
            } else {
              attackMenu.flags[i] = 1;
            }
          }
          break;
        }
      case 59:
        {
          fillLayer(3, (byte) -1);
          computeRangeLimited(units[activeIndex], attackSlot);
          targetCursor = 0;
          // This requires computeRangeLimited to have found at least one target.
          Hero target = units[targetIndices[0]];
          moveCursor(target.x, target.y, TILE_SIZE);
          resetViewport();
          break;
        }
      case 60:
        {
          mainMenu.setFlag(213, playerSaveLevel < 0);
          mainMenu.setFlag(214, gameSaveLevel < 0);
          // The current keepMenu value is preserved across layoutMenu; it is cleared anyway further
          // down.
          boolean savedKeepMenu = this.keepMenu;
          layoutMenu(mainMenu, false);
          this.keepMenu = savedKeepMenu;
          setPanel(mainMenu, (SCREEN_WIDTH - mainMenu.boxWidth) / 2, 85);
          activeSide = 0;
          startMusic(12, 1);
          break;
        }
      case 61:
        setPanel(settingsMenu, 88, 100);
        applyOptions(true);
        this.keepMenu = false;
        break;
      case 62:
        setupScroll((short) 282, (short) 148, (short) 187);
        break;
      case 63:
        setupScroll((short) 283, (short) 148, (short) 187);
        break;
      case 65:
        pauseMenu.setFlag(223, gameSaveLevel < 0);
        setPanel(pauseMenu, 20, 20);
        break;
      case 66:
        setPanel(difficultyMenu, 88, 100);
        break;
      case 67:
        setPanel(battleMenu, 60, 60);
        break;
      case 68:
        setPanel(quitMenu, 60, 60);
        break;
      case 75:
        this.keepMenu = false;
        activeMenu = this.itemMenu;
        break;
      case 112:
        activeMenu = pauseMenu;
        this.keepMenu = true;
        break;
      case 160:
        cursorDirections = 0;
        break;
      case 210:
        setTitleLine(501);
        panelTable[16][2][1] = (short) (502 + chapterOf(levelNumber) - 1);
        break;
      case 492:
        turnNumber = 0;
        break;
      case 493:
        if (activeSide == 0) {
          showTurnMessage();
        }
        break;
      case 494:
      case 495:
      case 496:
      case 497:
        labelDrawn = false;
        break;
      case 498:
        resetBoard();
        playSound(11, 1);
        clearUnits();
        layoutSquadUnits();
        break;
      case 502:
        {
          fillLayer(3, (byte) -1);
          Hero unit = units[activeIndex];
          computeReach(units[activeIndex]);
          resetViewport();
          int cellX = pixelToCellX(unit.x);
          int cellY = pixelToCellY(unit.y);
          for (int i = 0; i < 3; i++) {
            this.actionMenu.setFlag(205 + i, true);
          }
          int option = 205;
          short unitType = unit.stats[4];
          if (unitType == 5) {
            option = 207;
          } else if (unitType == 6) {
            option = 206;
          }
          this.actionMenu.setFlag(option, targetCount <= 0);
          this.actionMenu.setFlag(210, unit.slots[0] == null || unit.slots[1] == null || unit.isTurnOver());
          this.actionMenu.setFlag(211, true);
          for (int j = 0; j < 3; j++) {
            if (unit.slots[3 + j] != null) {
              this.actionMenu.setFlag(211, false);
              break;
            }
          }
          byte entry = boardCells[cellX][cellY][2];
          if (entry == -1) {
            this.actionMenu.setFlag(208, true);
          } else {
            this.actionMenu.setFlag(208, buildingStats[buildingEntries[entry][2]][6] == 0);
            if (activeIndex != -1 && buildingEntries[entry][3] == units[activeIndex].stats[3]) {
              this.actionMenu.setFlag(208, true);
            }
          }
          setPanel(this.actionMenu, 20, 20);
          break;
        }
      case 503:
        // Two panels are built: attacker against target, then target back against attacker.
        buildMatchPanels(panelTable[12], activeIndex, attackSlot, targetIndices[targetCursor], 0);
        buildMatchPanels(panelTable[13], targetIndices[targetCursor], 0, activeIndex, attackSlot);
        break;
      case 506:
        skipUnitOffBoard();
        detailTab = cycleTab(2);
        break;
      case 507:
        setPanel(campaignMenu, 20, 20);
        campaignMenu.setFlag(245, !allowAll);
        refreshCampaign();
        startMusic(13, -1);
        break;
      case 508:
        refreshSquadList();
        activeMenu = squadMenu;
        break;
      case 509:
        detailTab = cycleTab(0);
        break;
      case 510:
        itemLists = inventoryLists;
        listIndex = chooseList(inventoryLists, listIndex);
        break;
      case 511:
        itemLists = shopLists;
        listIndex = chooseList(shopLists, listIndex);
        break;
      case 513:
        {
          setTitleLine(229);
          choice = -1;
          moveChoice(1);
          break;
        }
      case 518:
        {
          writeNumber(messageNumberWord, 0, tokenCount, false, (byte) 126);
          activeMenu = squadMenu;
          break;
        }
      default:
        break;
    }
    if (activeMenu != null) {
      layoutMenu(activeMenu, activeMenu == settingsMenu);
    }
    // keepMenu therefore affects at most the one layoutMenu call of this transition.
    this.keepMenu = false;
    if (hintsEnabled && markHintShown(s)) {
      int nextState = -1;
      if (currentStage == 500 || currentStage == 505 || currentStage == 512 || currentStage == 515) {
        nextState = 492;
      }
      showDialogThen(263 + lastSlot, 263 + lastSlot, (short) nextState);
    } else if (overlayMode == 0) {
      updateSoftKeys(s);
    }
    // currentStage is replaced only here, so the cleanup switch, the entry switch and the hint
    // check above all still see the old stage in currentStage.
    previousStage = currentStage;
    currentStage = s;
    return s;
  }

  // picks the left and right soft key labels for the given state
  public void updateSoftKeys(short s) {
    switch (s) {
      case 29:
      case 504:
        if (activeSide == 0) {
          leftSoftKey = 5;
        }
        break;
      case 503:
        leftSoftKey = 8;
        break;
      case 506:
      case 509:
        leftSoftKey = 6;
        break;
      case 508:
        leftSoftKey = 4;
        break;
      case 510:
        leftSoftKey = 9;
        break;
      case 511:
        leftSoftKey = 11;
        break;
      default:
        leftSoftKey = -1;
        break;
    }
    switch (s) {
      case 29:
        if (activeSide != 0 && !fastMode) {
          rightSoftKey = 10;
          break;
        }
        // The fall-through is intended: once every unit has acted, the player's turn gets key
        // 3.
        if (!allActed && activeSide == 0) {
          rightSoftKey = 6;
          break;
        }
      case 504:
        if (activeSide == 0) {
          rightSoftKey = 3;
        }
        break;
      case 30:
      case 65:
      case 506:
      case 509:
      case 510:
      case 511:
      case 513:
        rightSoftKey = 2;
        break;
      case 35:
      case 55:
        if (!fastMode) {
          rightSoftKey = 10;
        }
        break;
      case 56:
      case 57:
      case 58:
      case 59:
      case 61:
      case 66:
      case 67:
      case 68:
      case 501:
      case 502:
      case 503:
      case 508:
      case 518:
        rightSoftKey = 1;
        break;
      case 62:
      case 63:
      case 210:
        rightSoftKey = 8;
        break;
      case 100:
        rightSoftKey = 10;
        break;
      case 160:
        if (activeSide != 0 && !fastMode) {
          rightSoftKey = 10;
        }
        break;
      default:
        rightSoftKey = -1;
        break;
    }
    hasChanges = true;
  }

  /**
   * An item has no price, and so cannot be sold, when column 2 of its ability row is 0.
   */
  public boolean hasNoPrice(byte[] item) {
    return abilityTable[item[0]][2] == 0;
  }

  public void openItemMenu(int itemSlot) {
    this.editedSlot = itemSlot;
    itemMenu.setAll(true);
    if (units[shownUnit].slots[itemSlot] != null) {
      itemMenu.setFlag(251, false);
      itemMenu.setFlag(252, false);
      if (!hasNoPrice(units[shownUnit].slots[itemSlot])) {
        itemMenu.setFlag(253, false);
      }
    } else {
      itemMenu.setFlag(250, false);
    }
    setStage((short) 75);
  }

  /**
   * Each set direction bit, in the order 4, 1, 8, 2, appends two bytes (escape, type code) after
   * the first count bytes. A 126 terminator follows but is not counted. For example, count 3 and
   * flags 5 write bytes at offsets 3 to 6 and the terminator at 7, and return 7. The buffer needs
   * count + 9 bytes from codeOffsets[wordIndex].
   */
  public int encodeFlags(int wordIndex, int startPos, int flags) {
    int encodedLength = startPos;
    for (int i = 0; i < directionBits.length; i++) {
      if ((flags & directionBits[i]) != 0) {
        codeBuffer[codeOffsets[wordIndex] + encodedLength] = colorEscape;

        codeBuffer[codeOffsets[wordIndex] + encodedLength + 1] =
                mapTypeCode(directionBits[i]);

        encodedLength += 2;
      }
    }


    codeBuffer[codeOffsets[wordIndex] + encodedLength] = 126;

    return encodedLength;
  }

   /**
    * Fills panelTable[12] and [13] for a strike. Whichever of the two is passed as panel gets the
    * attacker, and the other gets the defender. The text-line offsets swap with it, 0 and 6. For
    * example, with baseIndex 20 and panel panelTable[13], the attacker's lines are 26..31 and the
    * defender's line 4 is 24.
    */
   public void buildMatchPanels(short[][] panel, int attackerIndex, int attackerWeaponSlot, int defenderIndex, int defenderWeaponSlot) {
      Hero attacker = this.units[attackerIndex];
      Hero defender = this.units[defenderIndex];
      int offset = 0;
      int otherOffset = 6;
      short[][] defPanel = this.panelTable[13];
      if (panel == this.panelTable[13]) {
         offset = 6;
         otherOffset = 0;
         defPanel = this.panelTable[12];
      }

      // A nonzero weapon slot picks item slot 1; zero picks slot 0.
      int atkAbilitySlot = attackerWeaponSlot != 0 ? 1 : 0;
      int defAbilitySlot = defenderWeaponSlot != 0 ? 1 : 0;

      for(int id = this.baseIndex + 0 + offset; id <= this.baseIndex + 2 + offset; ++id) {
         this.fillBytes(id, (byte)11, 0, 9, (byte)126);
      }

      this.codeBuffer[this.codeOffsets[this.baseIndex + 4 + offset]] = 126;
      this.codeBuffer[this.codeOffsets[this.baseIndex + 3 + offset]] = 126;
      this.codeBuffer[this.codeOffsets[this.baseIndex + 5 + offset]] = 126;
      // Every stat read below happens between applyCombatBonuses and removeCombatBonuses. Keep the
      // calls paired and in this order for both units.
      this.applyCombatBonuses(attacker, atkAbilitySlot);
      this.applyCombatBonuses(defender, defAbilitySlot);
      panel[1][1] = (short)attackerIndex;
      panel[2][1] = 53;
      panel[4][1] = 53;
      panel[6][1] = -1;
      defPanel[0][1] = (short)defenderIndex;
      panel[2][4] = 0;
      defPanel[4][4] = 0;
      byte bnsNeed = 0;
      int bnsBlock = 0;
      if (attacker.slots[2] != null) {
         panel[4][1] = this.cardGlyphs[this.abilityTable[attacker.slots[2][0]][0]];
         this.encodeFlags(this.baseIndex + 4 + offset, 0, this.itemStatBonus(attacker.slots[2][0], 9));
      } else {
         panel[4][1] = 51;
         this.codeBuffer[this.codeOffsets[this.baseIndex + 4 + offset]] = 126;
      }

      if (attacker.slots[atkAbilitySlot] != null) {
         panel[6][1] = panel[2][1] = this.cardGlyphs[this.abilityTable[attacker.slots[atkAbilitySlot][0]][0]];
         bnsNeed = attacker.bonuses[8];
         this.encodeFlags(this.baseIndex + 5 + offset, 0, bnsNeed);
      } else {
         this.codeBuffer[this.codeOffsets[this.baseIndex + 5 + offset]] = 126;
      }

      if (defender.slots[2] != null) {
         bnsBlock = this.itemStatBonus(defender.slots[2][0], 9);
      }

      if (this.canStrike(attacker, defender, atkAbilitySlot) && this.inRange(attacker, defender, atkAbilitySlot)) {
         if ((bnsNeed & bnsBlock) != 0) {
            panel[2][4] = 1;
            defPanel[4][4] = -1;
         }

         int tmpIdx = 0;
         tmpIdx += this.writeNumber(this.baseIndex + 3 + offset, tmpIdx, attacker.damageTo(defender), false, (byte)127);
         this.codeBuffer[this.codeOffsets[this.baseIndex + 3 + offset] + tmpIdx++] = 54;
         this.codeBuffer[this.codeOffsets[this.baseIndex + 3 + offset] + tmpIdx++] = 127;
         tmpIdx += this.writeNumber(this.baseIndex + 3 + offset, tmpIdx, attacker.hitChance(defender), false, (byte)12);
         this.codeBuffer[this.codeOffsets[this.baseIndex + 3 + offset] + tmpIdx++] = 126;

         // Row b shows bonus index previewBonusIds[b] (3, 5, then 4) under text 260 + b.
         for(int b = 0; b < this.previewBonusIds.length; ++b) {
            if (attacker.bonuses[this.previewBonusIds[b]] != 0) {
               tmpIdx = this.writeLineItems(260 + b, this.baseIndex + 0 + b + offset, 0, (byte)127);
               tmpIdx += this.writeNumber(this.baseIndex + 0 + b + offset, tmpIdx, attacker.bonuses[this.previewBonusIds[b]], false, (byte)12);
               this.codeBuffer[this.codeOffsets[this.baseIndex + 0 + b + offset] + tmpIdx++] = 126;
            }
         }
      } else {
         panel[6][1] = -1;
         this.fillBytes(this.baseIndex + 3 + offset, (byte)11, 0, 9, (byte)126);
         this.fillBytes(this.baseIndex + 5 + offset, (byte)11, 0, 9, (byte)126);
         // clears the matching line of the opposite panel
         this.fillBytes(this.baseIndex + 4 + otherOffset, (byte)11, 0, 9, (byte)126);
      }

      this.removeCombatBonuses(attacker, atkAbilitySlot);
      this.removeCombatBonuses(defender, defAbilitySlot);
   }

   public void refreshHighlight() {
      // Empty rows carry id -518 from countBuildingTypes, so 517 + (-518) = -1 and the icon is
      // blanked instead of indexing buildingStats.
      this.panelTable[15][0][1] = (short)(517 + this.panelTable[14][this.cursor - this.listTop][4]);
      if (this.panelTable[15][0][1] < 0) {
         this.panelTable[15][1][1] = -1;
      } else {
         this.panelTable[15][1][1] = this.buildingStats[this.panelTable[14][this.cursor - this.listTop][4]][0];
      }

      this.hasChanges = true;
   }

   public void updateStatusLine() {
      this.panelTable[8][0][1] = (short)(173 + this.panelTable[9][(this.cursor - this.listTop) * 3][4]);
      this.hasChanges = true;
   }

   /**
    * All 10 kinds are scanned and every kind with a positive skill is counted, but only those
    * landing on rows 0..5 after the listTop shift are drawn. For example, with listTop 2 the third
    * skill found goes to row 0.
    */
   public void fillSkillRows(int idx) {
      int written = 0;

      for(int i = 0; i < 10; ++i) {
         if (this.fillSkillRow(this.panelTable[9], idx, written - this.listTop, i, 0)) {
            ++written;
         }
      }

      this.availableCount = written;

      for(written -= this.listTop; written < 6; ++written) {
         this.clearRow(this.panelTable[9], written);
      }

      this.hasChanges = true;
   }

   /**
    * Returns true for a positive skill even when the row is off screen, so the caller's count
    * covers the whole list.
    */
   private boolean fillSkillRow(short[][] panel, int idx, int rowIndex, int k, int rowStyle) {
      Hero u = this.units[idx];
      int base = rowIndex * 3;
      int skillLevel = u.getStatValue(6 + k);
      if (skillLevel > 0) {
         if (rowIndex >= 0 && rowIndex < 6) {
            panel[base][1] = this.cardGlyphs[k];
            panel[base][4] = (short)k;
            panel[base + 1][1] = (short)skillLevel;
            panel[base + 2][1] = 0;
            panel[base + 2][4] = (short)u.getStatRemainder(6 + k);
            panel[base + 2][5] = (short)rowStyle;
         }

         return true;
      } else {
         return false;
      }
   }

   private int percentOf(int percentValue) {
      return percentValue * 74 / 100;
   }

   private void clearRow(short[][] panel, int rowIndex) {
      int base = rowIndex * 3;
      panel[base][1] = -1;
      panel[base][4] = -174;
      panel[base][5] = 0;
      panel[base + 1][1] = -1;
      panel[base + 2][1] = -1;
   }

   public void updateCursorLine() {
      this.panelTable[8][0][1] = (short)(167 + this.cursor);
      this.hasChanges = true;
   }

   public void fillAttributesPanel(int idx) {
      Hero u = this.units[idx];
      // Units with stats[26] of 8 or 11 use applyItemBonuses/removeItemBonuses on slot 0 instead of
      // applyCombatBonuses/removeCombatBonuses. The matching close at the end of this method must
      // use the same pair.
      boolean offBoard = u.stats[26] == 8 || u.stats[26] == 11;
      if (offBoard) {
         this.applyItemBonuses(u, 0);
      } else {
         this.applyCombatBonuses(u);
      }

      short attack = u.getAttack();
      int len = this.writeRange(this.baseIndex + 3, 0, u.getSlotBonus(0, 0), u.getSlotBonus(0, 1));
      this.codeBuffer[this.codeOffsets[this.baseIndex + 3] + ++len] = 126;
      this.panelTable[7][6][1] = attack < 0 ? 0 : attack;
      this.panelTable[7][7][1] = 3;
      this.panelTable[7][8][1] = u.bonuses[6] < 0 ? 0 : u.bonuses[6];
      this.panelTable[7][9][1] = u.bonuses[2] < 0 ? 0 : u.bonuses[2];
      this.panelTable[7][10][1] = u.bonuses[1] < 0 ? 0 : u.bonuses[1];
      this.panelTable[7][11][1] = u.bonuses[0] < 0 ? 0 : u.bonuses[0];
      if (u.slots[0] != null) {
         this.encodeFlags(this.baseIndex + 5, 0, u.bonuses[8]);
      } else {
         this.codeBuffer[this.codeOffsets[this.baseIndex + 5] + 0] = 126;
      }

      if (u.slots[2] != null) {
         this.encodeFlags(this.baseIndex + 4, 0, u.bonuses[9]);
      } else {
         this.codeBuffer[this.codeOffsets[this.baseIndex + 4] + 0] = 126;
      }

      if (offBoard) {
         this.removeItemBonuses(u, 0);
      } else {
         this.removeCombatBonuses(u);
      }

      this.hasChanges = true;
   }

   public void fillStatsPanel(int idx) {
      Hero u = this.units[idx];
      // Nonzero stats[3] uses line 154 with the level only. Otherwise line 153 shows the level and
      // the experience percent.
      if (u.stats[3] != 0) {
         this.panelTable[1][3][1] = 154;
         this.writeNumber(this.indexTable[this.lineStart[154] + 2], 0, u.stats[23], false, (byte)126);
      } else {
         this.panelTable[1][3][1] = 153;
         this.writeLevelLine(u.stats[23], u.getStatRemainder(24));
      }

      this.panelTable[1][4][1] = (short)idx;
      this.panelTable[1][0][1] = (short)idx;
      this.panelTable[1][1][1] = (short)u.getNameTextId();
      this.panelTable[1][2][1] = (short)(12 + u.stats[4]);
      this.hasChanges = true;
   }

   public void writeLevelLine(int unitLevel, int expPercent) {
      this.writeNumber(this.indexTable[this.lineStart[153] + 2], 0, unitLevel, false, (byte)126);
      short slot = this.indexTable[this.lineStart[153] + 6];
      int len = 0;
      len += this.writeNumber(slot, len, expPercent, false, (byte)12);
      this.codeBuffer[this.codeOffsets[slot] + len] = 126;
   }

   public void fillItemSlotsPanel(int idx) {
      Hero u = this.units[idx];

      for(int i = this.listTop; i < 6 && i - this.listTop < 6; ++i) {
         if (u.slots[i] != null) {
            byte b = u.slots[i][0];
            this.panelTable[4][i - this.listTop][1] = this.cardGlyphs[this.abilityTable[b][0]];
            if (this.panelTable[4][i - this.listTop][1] == -1) {
               switch (b) {
                  case 69:
                     this.panelTable[4][i - this.listTop][1] = 48;
                     break;
                  case 71:
                     this.panelTable[4][i - this.listTop][1] = 47;
                     break;
                  default:
                     this.panelTable[4][i - this.listTop][1] = 54;
               }
            }

            this.panelTable[4][6 + i - this.listTop][1] = (short)(b + 48);
         } else {
            if (i < 2) {
               this.panelTable[4][i - this.listTop][1] = 53;
            } else if (i < 3) {
               this.panelTable[4][i - this.listTop][1] = 51;
            } else {
               this.panelTable[4][i - this.listTop][1] = 52;
            }

            this.panelTable[4][6 + i - this.listTop][1] = 158;
         }
      }

      this.hasChanges = true;
   }

   public void showCard(byte[] shownItem) {
      if (shownItem == null) {
         for(int i = 0; i < 4; ++i) {
            this.panelTable[3][i][1] = -1;
         }
      } else {
         byte k = shownItem[0];
         int bufIdx = 0;
         // Both flag columns are shown together, and 127 separates them from the item name that
         // follows.
         int elementMask = this.itemStatBonus(k, 9) | this.itemStatBonus(k, 8);
         if (elementMask != 0) {
            bufIdx = this.encodeFlags(this.baseIndex + 6, bufIdx, elementMask);
            this.codeBuffer[this.codeOffsets[this.baseIndex + 6] + bufIdx++] = 127;
         }

         this.writeItemName(this.baseIndex + 6, shownItem, bufIdx);
         this.panelTable[3][0][1] = 6;
         if (this.listReturnStage == 509) {
            this.panelTable[3][0][5] = this.panelTable[5][this.cursor - this.listTop][5];
         } else {
            this.panelTable[3][0][5] = 0;
         }

         this.panelTable[3][1][1] = this.cardGlyphs[this.abilityTable[k][0]];
         if (this.abilityTable[k][3] > 0) {
            this.panelTable[3][2][1] = (short)(12 + this.abilityTable[k][3]);
         } else {
            this.panelTable[3][2][1] = -1;
         }

         if (this.abilityTable[k][0] >= 6 && this.abilityTable[k][0] <= 8) {
            this.copyLineItems(135 + (k - 58), this.writableLineBase + 1);
         } else {
            this.fillCardSlots(k, this.writableLineBase + 1);
         }

         this.panelTable[3][3][1] = (short)(this.writableLineBase + 1);
      }

      this.hasChanges = true;
   }

   /**
    * Rebuilds shopLists from shopUnlocks up to the slot-th -128 separator. For example, with {a,
    * b, -128, c, -128, d} and slot 2, it adds a, b and c. Slot 0 leaves every queue empty.
    */
   public void refillLists(int groupLimit) {
      for(int j = 0; j < this.shopLists.length; ++j) {
         this.shopLists[j].removeAllElements();
      }

      int groupsPassed = 0;
      int i = 0;

      // -128 separates the groups of the deck order
      while(groupsPassed < groupLimit && i < this.shopUnlocks.length) {
         if (this.shopUnlocks[i] != -128) {
            this.addToList(this.shopLists, this.acquireSlot(this.shopUnlocks[i]));
            ++i;
         } else {
            ++groupsPassed;
            ++i;
         }
      }

   }

   public void initLists() {
      for(int i = 0; i < 10; ++i) {
         this.inventoryLists[i] = new Vector(10);
         this.shopLists[i] = new Vector(10);
      }

   }

   public void addToList(Vector[] list, int index) {
      byte[] t = (byte[])this.itemRecords.elementAt(index);
      list[this.abilityTable[t[0]][0]].addElement(t);
   }

   public byte[] takeFromList(Vector[] list, int index, int slot) {
      byte[] ret = this.peekFromList(list, index, slot);
      if (ret != null) {
         list[index].removeElementAt(slot);
      }

      return ret;
   }

   public byte[] peekFromList(Vector[] list, int index, int slot) {
      byte[] ret = null;
      if (this.cursor < list[index].size()) {
         ret = (byte[])list[index].elementAt(slot);
      }

      return ret;
   }

   /**
    * Wraps num into range: without allowAll the range is 0..8, so 9 becomes 0 and -1 becomes 8.
    * listActive ends up as the active flag: with editedSlot below 0 every list is active, and
    * otherwise it depends on the item slot being edited and the unit's skill in that kind.
    */
   public int chooseList(Vector[] list, int num) {
      int listCount = 10;
      boolean listActive = true;
      if (!this.allowAll) {
         --listCount;
      }

      if (num >= listCount) {
         num = 0;
      } else if (num < 0) {
         num = listCount - 1;
      }

      if (this.editedSlot >= 0) {
         listActive = false;
         if (this.editedSlot == 2) {
            if (num == 5) {
               listActive = this.units[this.shownUnit].getStatValue(11) > 0;
            }
         } else if (this.editedSlot > 2) {
            if (num == 8) {
               listActive = true;
            }
         } else if (num < 5 || num == 9 || num == 7 || num == 6) {
            listActive = this.units[this.shownUnit].getStatValue(6 + num) > 0;
         }
      }

      this.resetCursor();
      this.showListHeader(list, num);
      this.setListHighlight(list, num, listActive);
      this.updateListRows(list, num, 0);
      byte[] ret = this.peekFromList(list, num, this.cursor);
      this.showCard(ret);
      return num;
   }

   public void resetCursor() {
      this.cursor = this.listTop = 0;
   }

   public void applyStage(short stage) {
      this.listReturnStage = this.currentStage;
      this.setStage(stage);
   }

   public void setTitleLine(int textLineId) {
      this.panelTable[6][0][1] = (short)textLineId;
      this.panelTable[6][1][1] = -1;
      this.panelTable[6][2][1] = -1;
      this.panelTable[2][1][1] = -1;
      this.hasChanges = true;
   }

   public void showListHeader(Vector[] list, int num) {
      int status = 160;
      if (list == this.inventoryLists) {
         status = 159;
      }

      this.panelTable[6][0][1] = (short)status;
      this.panelTable[6][2][1] = 50;
      this.panelTable[6][1][1] = this.gold;
      this.hasChanges = true;
   }

   public void writeItemName(int slot, byte[] card, int from) {
      byte k = card[0];
      int len = this.writeLineItems(48 + k, slot, from, (byte)126);
      // For items with column 6 (uses) set, the name steps back over its closing byte, puts 127
      // there, and appends 35, colorEscape, 3, card[1] and a new 126.
      if (this.abilityTable[k][6] > 0) {
         --len;
         this.codeBuffer[this.codeOffsets[slot] + len] = 127;
         ++len;
         this.codeBuffer[this.codeOffsets[slot] + len] = 35;
         ++len;
         this.codeBuffer[this.codeOffsets[slot] + len] = this.colorEscape;
         ++len;
         this.codeBuffer[this.codeOffsets[slot] + len] = 3;
         ++len;
         this.writeNumber(slot, len, card[1], false, (byte)126);
      }

   }

   public void fillCardSlots(int k, int descLine) {
      int b = 0;

      for(int j = 0; j < this.abilityTable[k][8] && b < this.lineLengths[descLine]; ++j) {
         byte statType = this.abilityTable[k][9 + j * 2];
         if (statType != 8 && statType != 9) {
            this.indexTable[this.lineStart[descLine] + b] = (short)(this.itemEffectWords + b);
            this.writeBlock(this.itemEffectWords + b, statType, this.abilityTable[k][9 + j * 2 + 1], statType == 3 || statType == 4 || statType == 5);
            ++b;
         }

         if (b == 1 && this.abilityTable[k][4] > 0) {
            this.indexTable[this.lineStart[descLine] + b] = (short)(this.itemEffectWords + b);
            int rangeWord = this.itemEffectWords + b;
            int len = this.writeLineItems(120, rangeWord, 0, (byte)127);
            this.codeBuffer[this.codeOffsets[rangeWord] + len] = this.colorEscape;
            ++len;
            this.codeBuffer[this.codeOffsets[rangeWord] + len] = 1;
            ++len;
            int end = this.writeRange(rangeWord, len, this.abilityTable[k][4], this.abilityTable[k][5]);
            ++end;
            this.codeBuffer[this.codeOffsets[rangeWord] + end] = this.colorEscape;
            ++end;
            this.codeBuffer[this.codeOffsets[rangeWord] + end] = 0;
            ++end;
            this.codeBuffer[this.codeOffsets[rangeWord] + end] = 126;
            ++b;
         }
      }

      while(b < this.lineLengths[descLine]) {
         this.indexTable[this.lineStart[descLine] + b] = -1;
         ++b;
      }

   }

   // writes "low" or "low<11>high"; returns the position just before the closing byte
   public int writeRange(int slot, int len, int low, int high) {
      len += this.writeNumber(slot, len, low, false, (byte)127);
      --len;
      if (low != high) {
         this.codeBuffer[this.codeOffsets[slot] + len] = 11;
         len += this.writeNumber(slot, len + 1, high, false, (byte)127);
      }

      --len;
      return len;
   }

   public void writeBlock(int slot, int statType, int statValue, boolean forcePercent) {
      int len = 0;
      len += this.writeLineItems(121 + statType, slot, 0, (byte)127);
      --len;
      this.codeBuffer[this.codeOffsets[slot] + len] = this.colorEscape;
      ++len;
      this.codeBuffer[this.codeOffsets[slot] + len] = 1;
      len += this.writeNumber(slot, len + 1, statValue, true, (byte)126);
      if (forcePercent) {
         this.codeBuffer[this.codeOffsets[slot] + len] = 12;
         ++len;
      }

      this.codeBuffer[this.codeOffsets[slot] + len] = this.colorEscape;
      ++len;
      this.codeBuffer[this.codeOffsets[slot] + len] = 0;
      ++len;
      this.codeBuffer[this.codeOffsets[slot] + len] = 126;
   }

   public void updateListRows(Vector[] list, int num, int firstItem) {
      for(int k = 0; k < 6; ++k) {
         this.panelTable[5][k][1] = -1;
         this.panelTable[5][k][5] = this.panelTable[2][0][5];
         this.panelTable[5][k + 6][1] = 0;
      }

      for(int k = 0; k < 6 && k < list[num].size(); ++k) {
         byte[] t = (byte[])list[num].elementAt(firstItem + k);
         byte index = t[0];
         this.writeItemName(this.baseIndex + k, t, 0);
         this.panelTable[5][k][1] = (short)k;
         // A row is marked 2 at stage 509 when the unit's skill is below the item's required skill
         // in column 3, or in the shop when the item's price exceeds the gold.
         if (this.listReturnStage == 509 && this.panelTable[5][k][5] == 0 && this.units[this.shownUnit].getStatValue(6 + num) < this.abilityTable[index][3] || list == this.shopLists && this.itemPrice(t) > this.gold) {
            this.panelTable[5][k][5] = 2;
         }

         // Shop rows show the negated price. Inventory rows show half of it as a positive value:
         // for price 7, -7 / -2 gives 3, which is the same half that creditSale adds.
         int shownPrice = -this.itemPrice(t);
         if (list == this.inventoryLists) {
            shownPrice /= -2;
         }

         this.panelTable[5][k + 6][1] = (short)shownPrice;
      }

      this.hasChanges = true;
   }

   public void creditSale(byte[] soldItem) {
      this.gold += this.itemPrice(soldItem) / 2;
   }

   public void chargePrice() {
      this.gold -= this.itemPrice((byte[])this.itemLists[this.listIndex].elementAt(this.cursor));
   }

   public void setListHighlight(Vector[] to, int num, boolean listActive) {
      this.panelTable[2][0][1] = (short)(183 + num);
      this.panelTable[2][1][1] = this.cardGlyphs[num];
      if (listActive) {
         this.panelTable[2][0][5] = 0;
      } else {
         this.panelTable[2][0][5] = 2;
      }

      this.hasChanges = true;
   }

   public void openSellMenu() {
      this.itemMenu.setAll(true);
      this.itemMenu.setFlag(253, false);
      this.setStage((short)75);
   }

   public void openBuyMenu() {
      this.itemMenu.setAll(true);
      this.itemMenu.setFlag(254, false);
      this.setStage((short)75);
   }

   public void countBuildingTypes(int ownerSide) {
      for(int i = 0; i < 8; ++i) {
         this.typeCounts[i] = 0;
      }

      int i;
      for(i = 0; i < buildingCount; ++i) {
         if (this.buildingEntries[i][3] == ownerSide && this.buildingEntries[i][2] < 8) {
            ++this.typeCounts[this.buildingEntries[i][2]];
         }
      }

      i = 0;

      int k;
      for(k = 0; k < 8; ++k) {
         if (this.typeCounts[k] > 0) {
            this.panelTable[14][i][1] = (short)(1 + k);
            this.panelTable[14][i][4] = (short)k;
            this.panelTable[14][i + 6][1] = this.typeCounts[k];
            ++i;
         }
      }

      this.buildingTypeCount = (byte)i;

      while(i < 8 && i < 6) {
         this.panelTable[14][i][1] = -1;
         this.panelTable[14][i][4] = -518;
         this.panelTable[14][i + 6][1] = -1;
         ++i;
      }

   }

   public byte mapTypeCode(int t) {
      int k = -1;
      switch (t) {
         case 1:
            k = 10;
            break;
         case 2:
            k = 12;
            break;
         case 4:
            k = 9;
            break;
         case 8:
            k = 11;
      }

      return (byte)k;
   }

   // moves the cursor on bit 4 / bit 8 of the key state, wrapping around and keeping six rows
   // visible
   public boolean moveCursor(short keyState, int entryCount) {
      if (entryCount <= 0) {
         entryCount = 1;
      }

      if ((keyState & 4) != 0) {
         --this.cursor;
      } else {
         if ((keyState & 8) == 0) {
            return false;
         }

         ++this.cursor;
      }

      if (this.cursor < 0) {
         this.cursor = entryCount - 1;
      } else if (this.cursor >= entryCount) {
         this.resetCursor();
      }

      if (this.listTop > this.cursor) {
         this.listTop = this.cursor;
      } else if (this.listTop <= this.cursor - 6 + 1) {
         this.listTop = this.cursor - 6 + 1;
      }

      return true;
   }

    public void drawCommands(Graphics g, short[][] cmds) {
        for (int i = 0; i < cmds.length; i++) {
            if (cmds[i][1] >= 0 || cmds[i][0] == 6) {
                switch (cmds[i][0]) {
                    case 1:
                        g.drawImage(this.icons[cmds[i][1]], cmds[i][2], cmds[i][3], anchorTable[cmds[i][6]]);
                        break;
                    case 2:
                        drawLine(g, cmds[i][1], cmds[i][2], cmds[i][3], anchorTable[cmds[i][6]], palette[cmds[i][5]]);
                        break;
                    case 4:
                        drawPaged(g, cmds[i][1], 0, cmds[i][2], cmds[i][3], cmds[i][4], cmds[i][5], anchorTable[cmds[i][6]], 0xffffff);
                        break;
                    case 5:
                        drawNumber(g, cmds[i][1], cmds[i][2], cmds[i][3], anchorTable[cmds[i][6]], false, palette[cmds[i][5]]);
                        break;
                    case 6:
                        if (cmds[i][1] != 0) {
                            drawNumber(g, cmds[i][1], cmds[i][2], cmds[i][3], anchorTable[cmds[i][6]], true, palette[cmds[i][5]]);
                        }
                        break;
                    case 7:
                        // draw stars
                        int step = 14;
                        int totalStar = 5;
                        for (int k = 0; k < totalStar; k++) {
                            if (k < cmds[i][1]) {
                                g.drawImage(icons[13 + k], cmds[i][2] + k * step, cmds[i][3], anchorTable[cmds[i][6]]);
                            } else {
                                g.drawImage(icons[12], cmds[i][2] + k * step, cmds[i][3], anchorTable[cmds[i][6]]);
                            }
                        }
                        break;
                    case 8:
                        g.setColor(palette[cmds[i][6]]);
                        g.drawLine(cmds[i][2], cmds[i][3], cmds[i][4], cmds[i][5]);
                        break;
                    case 9:
                        g.setColor(palette[cmds[i][5]]);
                        drawLineItem(g, baseIndex + cmds[i][1], 0, cmds[i][2], cmds[i][3]);
                        break;
                    case 10:
                        this.drawUnitCard(g, cmds[i][1], cmds[i][2], cmds[i][3]);
                        break;
                    case 11:
                        g.drawImage(icons[cmds[i][1]], cmds[i][2], cmds[i][3], Graphics.LEFT | Graphics.TOP);
                        if (cmds[i][4] != 0) {
                            int arrowIcon = 20;
                            if (cmds[i][4] < 0) {
                                arrowIcon = 18;
                            }
                            g.drawImage(icons[arrowIcon], cmds[i][2] + 80 - 12, cmds[i][3] + 3, Graphics.RIGHT | Graphics.TOP);
                        }
                        break;
                    case 12:
                        g.setColor(palette[cmds[i][6]]);
                        g.drawRect(cmds[i][2], cmds[i][3], 74, 9);
                        g.fillRect(cmds[i][2], cmds[i][3], percentOf(cmds[i][4] - cmds[i][5]),
                                9);
                        if (cmds[i][5] > 0) {
                            g.setColor(0xaaaaaa);
                            g.fillRect(cmds[i][2] + percentOf(cmds[i][4] - cmds[i][5]),
                                    cmds[i][3], percentOf(cmds[i][5]), 9);
                        }
                        g.setColor(palette[cmds[i][6]]);
                        g.drawRect(cmds[i][2], cmds[i][3], 74, 9);
                        break;
                    case 14:
                        drawSpriteFrame(g, cmds[i][2], cmds[i][3], units[cmds[i][1]].stats[4],
                                units[cmds[i][1]].currentFrame(true),
                                units[cmds[i][1]].stats[3], anchorTable[cmds[i][6]]);
                        break;

                    default:
                        if (cmds[i][1] > 1) { // filled with a border
                            g.setColor(palette[8]);
                            g.fillRect(cmds[i][2], cmds[i][3], cmds[i][4] - 1, cmds[i][5] - 1);
                            g.setColor(palette[cmds[i][6]]);
                            g.drawRect(cmds[i][2], cmds[i][3], cmds[i][4] - 1, cmds[i][5] - 1);

                        } else {
                            g.setColor(palette[cmds[i][6]]);
                            if (cmds[i][1] == 1) {
                                g.fillRect(cmds[i][2], cmds[i][3], cmds[i][4] - 1, cmds[i][5] - 1);
                            } else {
                                g.drawRect(cmds[i][2], cmds[i][3], cmds[i][4] - 1, cmds[i][5] - 1);

                            }
                        }
                        break;
                }
            }
            g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        }

    }

    public void drawCursorRow(Graphics g) {
        int row = (cursor - listTop) * 17;
        g.setColor(palette[9]);
        g.drawRect(4, 47 + row, 167, 15);
        g.drawImage(icons[63], 6, 47 + row + 1,
                Graphics.RIGHT | Graphics.TOP);
        g.drawImage(icons[63], 172 - 3, 47 + row + 1,
                Graphics.LEFT | Graphics.TOP);

    }

    /**
     * The board's detail shows the units on the board, as its left soft key does: when the
     * empty-cell fallback of openUnitDetail is a unit left in camp (mode 8) or dead (mode 4),
     * the next unit on the board is shown instead.
     */
    public void skipUnitOffBoard() {
        short mode = units[shownUnit].stats[26];
        if (mode == 4 || mode == 8) {
            shownUnit = findNextUnit(shownUnit, true);
        }
    }

    /**
     * The camp works on the squad as it stands: side 0's list is collected again from the units.
     */
    public void refreshCampaign() {
        sides[0].refresh();
    }

    public int cycleTab(int tabIndex) {
        if (tabIndex >= 3) {
            tabIndex = 0;
        } else if (tabIndex < 0) {
            tabIndex = 2;
        }
        resetCursor();
        fillStatsPanel(shownUnit);

        panelTable[2][0][1] = (short) (155 + tabIndex);
        panelTable[2][0][5] = 0;
        panelTable[2][1][1] = -1;
        availableCount = 6;

        switch (tabIndex) {
            case 0:
                fillItemSlotsPanel(shownUnit);
                showCard(units[shownUnit].slots[cursor]);
                break;
            case 1:
                fillSkillRows(shownUnit);
                updateStatusLine();
                break;
            case 2:
                fillAttributesPanel(shownUnit);
                updateCursorLine();
                break;
            default:
                break;
        }
        return tabIndex;
    }

    public int moveChoice(int choiceStep) {
        int attempts = 0;
        while (attempts < 4) {
            attempts++;
            choice += choiceStep;
            if (choice >= 4) {
                choice = 0;
            } else if (choice < 0) {
                choice = 3;
            }
            if (choice < 3 && sides[choice].countActive() <= 0) {
                continue; // no unit
            }
            break;
        }
        panelTable[2][0][1] = (short) (525 + choice);
        resetCursor();
        this.countBuildingTypes(choice < 3 ? choice : -1);
        refreshHighlight();
        return choice;
    }

    public void drawScrollBar(Graphics g, int x, int y, int knobSize, int length, int index, int count, int color) {
        int track = length - knobSize;
        int half = knobSize / 2;
        g.setColor(color);
        g.drawLine(x, y + half, x, y + track);
        g.fillRect(x - half, y + track * index / (count - 1), knobSize, knobSize);
    }

    public void drawSpriteFrame(Graphics g, int x, int y, int sheetIndex, int frame, int paletteVariant,
            int anchorBits) {
        if (sheetIndex >= 7) {
            paletteVariant = 0;
        }
        int chunk = frameData[sheetIndex][frameOffsets[sheetIndex] + frame * 3 + 0] & 0xFF;
        // anchor bit 0x08 (RIGHT) / 0x20 (BOTTOM) puts the chunk's right / bottom edge at x / y
        int ddx = (anchorBits & 0x08) == 0 ? frameData[sheetIndex][frameOffsets[sheetIndex] + frame * 3 + 1] & 0xFF
                : -(frameData[sheetIndex][(chunk) * 4 + 2] & 0xFF);
        int ddy = (anchorBits & 0x20) == 0 ? frameData[sheetIndex][frameOffsets[sheetIndex] + frame * 3 + 2] & 0xFF
                : -(frameData[sheetIndex][(chunk) * 4 + 3] & 0xFF);
        g.setClip(x + ddx, y + ddy, frameData[sheetIndex][(chunk) * 4 + 2] & 0xFF,
                frameData[sheetIndex][(chunk) * 4 + 3] & 0xFF);
        g.drawImage(icons[spriteBases[sheetIndex] + paletteVariant],
                x + ddx - (frameData[sheetIndex][(chunk) * 4 + 0] & 0xFF),
                y + ddy - (frameData[sheetIndex][(chunk) * 4 + 1] & 0xFF),
                Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
    }

    private final void reloadPlayerSave() {
        // Starts level 1 afresh only when the player save cannot be loaded.
        if (!loadGame(true)) {
            levelNumber = 1;
            tokenCount = 0;
            restartLevel();
        }
    }

    private final boolean checkLevelRules() {
        // Rules in defeatRules win over victoryRules when both match.
        if (anyRuleMatches(defeatRules, defeatRuleCount)) {
            setStage((short) 490);
            return true;
        }
        if (anyRuleMatches(victoryRules, victoryRuleCount)) {
            setStage((short) 491);
            return true;
        }
        return false;
    }

    /**
     * Scans from the last rule down and stops at the first match.
     */
    private final boolean anyRuleMatches(byte[][] ruleTable, int ruleCount) {
        int i = ruleCount - 1;
        while (i >= 0) {
            if (!ruleMatches(ruleTable[i])) {
                i--;
                continue;
            }
            return true;
        }
        return false;
    }

    /**
     * All conditions must hold, and a rule without conditions matches. Op 1 needs unit
     * stats[26]==4, op 2 needs buildingEntries[idx][3] equal to the given byte, op 4 needs
     * turnNumber >= the byte. Unknown ops consume no operand.
     */
    private final boolean ruleMatches(byte[] ruleBytes) {
        byte cnt = ruleBytes[0];
        int index = 1;
        while (index < cnt) {
            byte b = ruleBytes[index++];
            switch (b) {
                case 1:
                    if (units[ruleBytes[index++]].stats[26] != 4) {
                        return false;
                    }
                    break;
                case 2:
                    byte idx = ruleBytes[index++];
                    if (buildingEntries[idx][3] != ruleBytes[index++]) {
                        return false;
                    }
                    break;
                case 4:
                    if (ruleBytes[index++] > turnNumber) {
                        return false;
                    }
                    break;
                default:
                    break;
            }
        }
        return true;
    }

    public final void readRules(DataInputStream dis, byte[][] ruleTable, int ruleCount) throws IOException {
        for (int i = 0; i < ruleCount; i++) {
            byte ruleLen = dis.readByte();
            ruleTable[i][0] = ruleLen;
            for (int j = 0; j < ruleLen; j++) {
                ruleTable[i][j + 1] = dis.readByte();
            }
        }
    }

    private final boolean isRequiredUnit(int unitIndex) {
        int i = defeatRuleCount - 1;
        while (i >= 0) {
            int opPos = 1;
            while (opPos < defeatRules[i][0]) {
                byte b = defeatRules[i][opPos++];
                switch (b) {
                    case 1:
                        if (defeatRules[i][opPos++] == unitIndex) {
                            return true;
                        }
                        break;
                    case 2:
                        opPos++;
                    case 4:
                        opPos++;
                        break;
                    default:
                        break;
                }
            }
            i--;
        }
        return false;
    }

    public final void readChunk(DataInputStream dis, int chunkKind) {
        try {
            switch (chunkKind) {
                case 0: //image
                    imgLen = dis.readInt();
                    readFully(dis, imgBuffer, imgLen);
                    break;
                case 1: //palette
                    paletteLength = dis.readInt();
                    readFully(dis, paletteBuffer, paletteLength);
                    break;
                default:
                    break;
            }
        } catch (Exception ex) {
        }
    }

    public final void loadResource(String name, int chunkKind) {
        try {
            DataInputStream dis = new DataInputStream(getClass().getResourceAsStream(name));
            readChunk(dis, chunkKind);
            dis.close();
        } catch (Exception e) {
        }
    }

    public final void mirrorSprite(byte[] imageBuffer, int sheetClass, boolean full) {
        // 0 means "not computed yet". A real offset is always above 33, so the cached value per
        // sheetClass (0..9) is reused on later calls.
        if (chunkOffsets[sheetClass] == 0) {
            chunkOffsets[sheetClass] = findImageData(imageBuffer);
        }
        int k = chunkOffsets[sheetClass];
        // row length and row count from the IHDR header
        int rowBytes = readInt(imageBuffer, 16);
        int rowCount = readInt(imageBuffer, 20);
        for (int row = 0; row < rowCount; row++) {
            k++; //skip the filter byte
            int start = k;
            for (int col = 0; col < rowBytes; col++) {
                reverseBuffer[rowBytes - col - 1] = imageBuffer[k++];
            }
            System.arraycopy(reverseBuffer, 0, imageBuffer, start, rowBytes);

        }
        int rowsEnd = chunkOffsets[sheetClass] + (rowBytes + 1) * rowCount;
        int offs = full ? imgLen - 8 - 8 + 8 : imgLen - 8 - 8;
        System.arraycopy(imageBuffer, offs, imageBuffer, rowsEnd, 8);
    }

    /**
     * Walks the PNG chunks up to IDAT and returns the start of the
     * uncompressed image data.
     */
    public final int findImageData(byte[] imageBuffer) {
        int k = 33;
        int rawSize = 0;
        do {
            k = k + rawSize;
            rawSize = readInt(imageBuffer, k);
            rawSize += 4;
            k += 4;
            int chunkType = readInt(imageBuffer, k);
            k += 4;
            if (chunkType == 1229209940) {
                break;
            }
        } while (true);
        return k + 7;
    }

    public final int readInt(byte[] imageBuffer, int byteOffset) {
        int ret = 0;
        int shift = 3;
        while (shift >= 0) {
            ret |= (0xFF & imageBuffer[byteOffset++]) << (8 * shift);
            shift--;
        }
        return ret;
    }

    public final Image loadImage(int sheetClass, int paletteVariant, boolean mirrorRows) {
        byte[] imageBuffer = loadSheetBytes(sheetClass, paletteVariant);
        if (mirrorRows) {
            mirrorSprite(imageBuffer, sheetClass, true);
        }
        // Only the first imgLen-16 bytes are decoded. imageBuffer is the shared imgBuffer,
        // which the next load overwrites.
        return Image.createImage(imageBuffer, 0, imgLen - 8 - 8);
    }

    public final byte[] loadSheetBytes(int sheetClass, int paletteVariant) {
        loadResource("/lpp_" + sheetClass + ".png", 0);
        // Only the first 7 sheets have alternative palettes in battlePalettes. myPal 0 keeps the
        // palette stored in the file.
        if (paletteVariant != 0 && sheetClass < 7) {
            copyPalette(imgBuffer,
                    battlePalettes[sheetClass][paletteVariant],
                    battlePalettes[sheetClass][paletteVariant].length);
        }
        return imgBuffer;
    }

    public final byte[] copyPalette(byte[] imageBuffer, byte[] paletteChunk, int length) {
        if (paletteChunk == null) {
            return imageBuffer;
        }
        System.arraycopy(paletteChunk, 0, imageBuffer, 33, length);
        return imageBuffer;
    }

    public final void loadImages() throws IOException {
        DataInputStream dis = new DataInputStream(getClass().getResourceAsStream("/tu.png"));
        int k = spriteBases[0];
        for (int i = 0; i < 10; i++) {
            readChunk(dis, 0);
            icons[k++] = Image.createImage(imgBuffer, 0, imgLen);

            if (i >= 7) { //only the first 7 have extra palettes
                continue;
            }
            for (int j = 1; j < 3; j++) {
                readChunk(dis, 1);
                copyPalette(imgBuffer, paletteBuffer, paletteLength);
                icons[k++] = Image.createImage(imgBuffer, 0, imgLen);
            }
        }
        dis.close();
        DataInputStream dis2 = new DataInputStream(getClass().getResourceAsStream("/bu.plt"));
        for (int i = 0; i < 7; i++) {
            for (int j = 0; j < 3; j++) {
                readChunk(dis2, 1);
                battlePalettes[i][j] = new byte[paletteLength];
                System.arraycopy(paletteBuffer, 0, battlePalettes[i][j], 0, paletteLength);
            }
        }
        dis2.close();
        // The palette buffer is released once all palettes sit in battlePalettes, so later palette
        // chunks have nowhere to be read.
        paletteBuffer = null;
    }

    public final void readFully(DataInputStream dis, byte[] buffer, int len) throws IOException {
        int total = 0;
        int read;
        do {
            read = dis.read(buffer, total, len - total);
            total += read;
        } while (read != -1 && total < len);
    }

    public final void readAll(DataInputStream dis, byte[] buffer) throws IOException {
        readFully(dis, buffer, buffer.length);
    }

    private void drawBoard(Graphics g) {
        int originX = (SCREEN_WIDTH
                - ((mapWidth) * PIECE_WIDTH)) / 2;
        int originY = (SCREEN_HEIGHT
                - ((mapHeight) * PIECE_HEIGHT)) / 2;
        drawFramedBox(g, originX - 1, originY - 1,
                (mapWidth) * PIECE_WIDTH + 1,
                (mapHeight) * PIECE_HEIGHT + 1);
        g.setColor(6579200);
        g.fillRect(originX, originY,
                (mapWidth) * PIECE_WIDTH,
                (mapHeight) * PIECE_HEIGHT);
        // blink phase, toggles every 500 ms
        boolean blinkBright = ((frameTime / 500L) % 2L) == 1;
        int unitColour = 1;
        int ownerColour = 1;
        int bgCol = 1;
        int x = originX;
        for (int i = 0; i < mapWidth; i++) {
            int y = originY;
            for (int j = 0; j < mapHeight; j++) {
                switch (terrainClass(i, j)) {
                    case 2:
                    case 8:
                        bgCol = 0xaaaaaa;
                        break;
                    case 3:
                        if (boardCells[i][j][0] == 19) {
                            bgCol = 0x858585;
                        } else {
                            bgCol = 1;
                        }
                        break;
                    case 4:
                    case 6:
                        bgCol = 0x99;
                        break;
                    case 7:
                        bgCol = 0x545400;
                        break;
                    default:
                        bgCol = 1;
                }
                byte cellBuilding = boardCells[i][j][2];
                if (cellBuilding != -1) {
                    if (buildingEntries[cellBuilding][2] == 10) {
                        bgCol = 0xaaaaaa;
                        ownerColour = 1;
                    } else {
                        switch (buildingEntries[cellBuilding][3]) {
                            case 0:
                                ownerColour = 0x0000ff; // blue
                                break;
                            case 1:
                                ownerColour = 0xff0000; // red
                                break;
                            case 2:
                                ownerColour = 0x00ff00; // green
                                break;
                            default:
                                ownerColour = 0xffffff; // white
                        }
                    }
                } else {
                    ownerColour = 1;
                }
                byte cellUnit = boardCells[i][j][1];
                if (cellUnit != -1) {
                    if (blinkBright) {
                        switch (units[cellUnit].stats[3]) {
                            case 0:
                                unitColour = 255; // blue
                                break;
                            case 1:
                                unitColour = 0xff0000; // red
                                break;
                            case 2:
                                unitColour = 0x00ff00; // green
                                break;
                            default:
                        }
                    } else {
                        switch (units[cellUnit].stats[3]) {
                            case 0:
                                unitColour = 0x000080; // blue
                                break;
                            case 1:
                                unitColour = 0x800000; // red
                                break;
                            case 2:
                                unitColour = 0x008000; // green
                                break;
                            default:
                        }
                    }
                } else {
                    unitColour = 1;
                }
                if (bgCol != 1) {
                    g.setColor(bgCol);
                    g.fillRect(x, y, PIECE_WIDTH, PIECE_HEIGHT);
                }
                if (ownerColour != 1) {
                    g.setColor(ownerColour);
                    g.drawRect(x, y, PIECE_WIDTH - 1, PIECE_HEIGHT - 1);
                }
                if (unitColour != 1) {
                    g.setColor(unitColour);
                    g.fillRect(x + PIECE_WIDTH / 3, y, PIECE_WIDTH / 3, PIECE_HEIGHT);
                    g.fillRect(x, y + PIECE_HEIGHT / 3, PIECE_WIDTH, PIECE_HEIGHT / 3);
                }

                y += PIECE_HEIGHT;
            }
            x += PIECE_WIDTH;
        }
    }

    private void drawInfoPanel(Graphics g) {
        // tilePanelX is used as an x coordinate here.
        drawFramedBox(g, tilePanelX, 158, 52, 30);
        drawLine(g, tileLabel, tilePanelX + 26, 159, 1, 16777215);

        // This shift must be undone before unitPanelX is used, which happens at the -6 below.
        tilePanelX += 6;
        drawLine(g, 202, tilePanelX + 3, 168, 4, 16777215);

        if (tileEvasion != 0) {
            drawNumber(g, tileEvasion, tilePanelX + 30, 168, 4, true, palette[1]);
        } else {
            drawLine(g, 204, tilePanelX + 30, 168, 4, 16777215);
        }
        drawLine(g, 203, tilePanelX + 3, 177, 4, 16777215);

        if (tileDefense != 0) {
            drawNumber(g, tileDefense, tilePanelX + 30, 177, 4, true, palette[1]);
        } else {
            drawLine(g, 204, tilePanelX + 30, 177, 4, 16777215);
        }
        tilePanelX -= 6;
        if (shownUnit >= 0) {
            drawFramedBox(g, unitPanelX, 5, 60, 22);

            drawLine(g, units[shownUnit].getNameTextId(), unitPanelX + 30, 6, 1, 16777215);
            g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
            drawUnitCard(g, shownUnit, unitPanelX + 5, 15);
        }
        g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
    }

    public void drawUnitCard(Graphics g, int unitIndex, int posx, int posy) {
        writeHpText(unitIndex);
        g.drawImage(icons[71], posx, posy,
                Graphics.LEFT | Graphics.TOP);

        g.setColor(palette[0]);

        drawLineItem(g, hpWord, 0, posx + 25
                - lineWidth(hpWord, 0) / 2, posy);
    }

    public void writeHpText(int unitIndex) {
        int k = writeNumber(hpWord, 0,
                units[unitIndex].stats[22], false, (byte) 0x7e);//~
        // Replaces the terminator after the first number with 54 ('/') before the second number is
        // appended after it.
        codeBuffer[codeOffsets[hpWord] + k - 1] = 54;
        writeNumber(hpWord, k,
                units[unitIndex].stats[27], false, (byte) 0x7e);//~
    }

    private void refreshSelection() {
        int i = pixelToCellX(cursorX);
        int j = pixelToCellY(cursorY);
        byte cellBuilding = boardCells[i][j][2];
        if (cellBuilding != -1) {
            int buildingType = buildingEntries[cellBuilding][2];
            tileLabel = buildingStats[buildingType][1];
            tileEvasion = buildingStats[buildingType][4];
            tileDefense = buildingStats[buildingType][5];
        } else {
            int terrain = terrainClass(i, j);
            tileLabel = terrain + 193;
            tileEvasion = terrainStats[terrain][0];
            tileDefense = 0;
        }
        shownUnit = boardCells[i][j][1];
        // 88 is half of 176. When the cursor is in the right half, the panels go to the
        // left edge, otherwise to the right.
        if (cursorX - cameraX + 6 + 5 > 88) {
            unitPanelX = 7;
            tilePanelX = 7;
        } else {
            tilePanelX = 116;
            unitPanelX = 108;
        }
    }

    private final boolean markHintShown(short event) {
        if ((lastSlot = toHintIndex(event)) == -1) {
            return false;
        }
        if (shownHints[lastSlot] == 1) {
            return false;
        }

        shownHints[lastSlot] = 1;
        return true;
    }

    private final boolean isHintPending(short stage) {
        short idx = toHintIndex(stage);
        if (idx == -1) {
            return false;
        }
        // True only while hints are on and this stage's hint has not been shown yet.
        if (hintsEnabled && shownHints[idx] == 0) {
            return true;
        }
        return false;
    }

    private final short toHintIndex(short stage) {
        // Events 500..518 map to slots 0..18, e.g. 503 gives slot 3. shownHints needs at least
        // 19 entries.
        if (stage >= 500
                && stage <= 518) {
            return (short) (stage - 500);
        }
        return -1;
    }

    private void saveThenGoTo(int askText, short nextStage) {
        afterSaveStage = nextStage;
        // -1 switches straight to stage 497. Any other value is a question asked first: yes goes
        // to 497, no straight to nextStage.
        if (askText == -1) {
            setStage((short) 497);
        } else {
            showChoice(askText, (short) 497, afterSaveStage);
        }
    }

    public ByteArrayInputStream openRecord(String recordName)
            throws Exception {
        recordStore = RecordStore.openRecordStore(recordName, false);
        RecordEnumeration r = recordStore.enumerateRecords(null, null, false);
        return new ByteArrayInputStream(r.nextRecord());
    }

    public ByteArrayOutputStream createRecord(String recordName)
            throws Exception {
        try {
            RecordStore.deleteRecordStore(recordName);
        } catch (Exception ignored) {

        }
        recordStore = RecordStore.openRecordStore(recordName, true);
        return new ByteArrayOutputStream();
    }

    public void writeRecord(ByteArrayOutputStream o) throws Exception {
        byte[] b = o.toByteArray();
        recordStore.addRecord(b, 0, b.length);
        o.close();
        recordStore.closeRecordStore();
        recordStore = null;
    }

    public void closeReadRecord(ByteArrayInputStream s) throws Exception {
        recordStore.closeRecordStore();
        s.close();
        recordStore = null;
    }

    public void loadOptions() {
        ByteArrayInputStream in = null;
        try {
            in = openRecord("OpSt");
            soundEnabled = in.read() > 0;
            musicEnabled = in.read() > 0;
            hintsEnabled = in.read() > 0;
            gameSaveLevel = (byte) in.read();
            playerSaveLevel = (byte) in.read();
            backupLevel = (byte) in.read();
        } catch (Exception e) {
            // With no readable options record, everything falls back to defaults and the cleared
            // flags are zeroed. shownHints must therefore be allocated before this runs.
            soundEnabled = true;
            musicEnabled = true;
            hintsEnabled = true;
            backupLevel = -1;
            playerSaveLevel = -1;
            gameSaveLevel = -1;
            for (int i = 0; i < 19; i++) {
                shownHints[i] = 0;
            }
        }

        if (in != null) {
            try {
                closeReadRecord(in);
            } catch (Exception e2) {
            }
        }
    }

    public void saveOptions() {
        try {
            ByteArrayOutputStream o = createRecord("OpSt");
            o.write(soundEnabled ? 1 : 0);
            o.write(musicEnabled ? 1 : 0);
            o.write(hintsEnabled ? 1 : 0);
            o.write(gameSaveLevel);
            o.write(playerSaveLevel);
            o.write(backupLevel);
            writeRecord(o);
        } catch (Exception e) {
        }
    }

    public void copyRecord(String recordName, String destName) {
        try {
            ByteArrayInputStream i = openRecord(recordName);
            ByteArrayOutputStream o = new ByteArrayOutputStream();
            int c = 0;
            do {
                if ((c = i.read()) >= 0) {
                    o.write(c);
                }
            }
            while (c >= 0);
            closeReadRecord(i);
            byte[] b = o.toByteArray();
            o.close();
            o = null;
            o = createRecord(destName);
            for (int j = 0; j < b.length; j++) {
                o.write(b[j]);
            }
            writeRecord(o);
        } catch (Exception e) {
        }

    }

    public final boolean loadGame(boolean isPlayer) {

        stopSound();
        try {

            for (int i = 39; i >= 0; i--) {
                units[i].setMode((short) 3);
            }

            if (isPlayer) {
                saveKey = "PlSt";
                levelNumber = playerSaveLevel;
            } else {
                levelNumber = gameSaveLevel;
                saveKey = "GmSt";
                loadLevel(levelNumber, false);
            }

            if ((!isPlayer || levelNumber > 1)) {
                ByteArrayInputStream i = openRecord(saveKey);
                DataInputStream in = new DataInputStream(i);
                readState(in);
                if (!isPlayer) {
                    readStageData(in);
                }
                closeReadRecord(i);
            }

            if (isPlayer) {
                loadLevel(levelNumber, true);
                startScript(0);
            } else {
                if ((backupLevel > 1) && (backupLevel != playerSaveLevel)
                        && (backupLevel == levelNumber)) {
                    copyRecord("AdSt", "PlSt");
                    playerSaveLevel = backupLevel;
                    saveOptions();
                }

                for (int i = 0; i < 40; i++) {
                    Hero unit = units[i];
                    if ((returnScreen == 29) || (unit.stats[3] != 0)) {
                        short mode = unit.stats[26];
                        if ((mode == 0) || (mode == 5) || (mode == 13)) {
                            unit.setOccupant(unit.stats[0]);
                        }
                    }
                }

                resetViewport();
                if (returnScreen != 29) {
                    refreshSquadList();
                }
                setStage(returnScreen);
                refresh();
                moveCursor(units[1].x, units[1].y, TILE_SIZE);
            }
            return true;
        } catch (Exception e) {
            // A store left open by a failed read is closed, so that the next save can replace it.
            try {
                recordStore.closeRecordStore();
            } catch (Exception ignored) {
            }
            recordStore = null;
            return false;
        }
    }

    public boolean saveGame(boolean isPlayer) {
        try {
            if (isPlayer) {
                playerSaveLevel = levelNumber;
                saveKey = "PlSt";
            } else {
                gameSaveLevel = levelNumber;
                saveKey = "GmSt";
            }

            ByteArrayOutputStream o = createRecord(saveKey);
            DataOutputStream out = new DataOutputStream(o);

            writeState(out);
            if (!isPlayer) {
                writeStageData(out);
            }
            writeRecord(o);

            if (!isPlayer) {
                // Only the game save backs up the player save. At a level above 1, if the player
                // save is for this same level and no backup exists for it yet, PlSt is copied to
                // AdSt and backupLevel records which level the backup holds.
                if ((levelNumber > 1) && (backupLevel != levelNumber)
                        && (playerSaveLevel == levelNumber)) {
                    copyRecord("PlSt", "AdSt");
                    backupLevel = playerSaveLevel;
                }
            }

            saveOptions();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Field order must match readState exactly. itemRecords comes first, because writeSlots refers
     * to its positions.
     */
    public void writeState(DataOutputStream out) throws Exception {
        short count = (short) itemRecords.size();
        out.writeShort(count);
        for (short index = 0; index < count; index++) {
            out.write((byte[]) itemRecords.elementAt(index));
        }
        writeSlots(out, inventoryLists);
        writeSlots(out, shopLists);
        out.writeShort(gold);
        out.writeByte(tokenCount);
        // The difficulty is stored as one signed byte.
        out.writeByte(difficulty);
        sides[0].save(out);
        for (int j = 0; j < 19; j++) {
            out.write(shownHints[j]);
        }
    }

    public void writeSlots(DataOutputStream out,
                                   Vector[] lists) throws Exception {
        for (short i = 0; i < 10; i++) {
            short count = (short) lists[i].size();
            out.writeByte(count);
            for (short j = 0; j < count; j++) {
                byte[] dat = (byte[]) lists[i].elementAt(j);
                // Slots are stored as indices into itemRecords, so every queued buffer must also be
                // in itemRecords. Otherwise lastIndexOf writes -1, and elementAt(-1) throws on
                // load, which makes loadGame return false.
                out.writeShort(itemRecords.lastIndexOf(dat));
            }
        }
    }

    public void writeStageData(DataOutputStream out)
            throws Exception {
        out.writeShort(returnScreen);
        out.write(turnNumber);
        for (int i = 0; i < buildingCount; i++) {
            out.writeByte(buildingEntries[i][3]);
        }
        sides[1].save(out);
        sides[2].save(out);
    }

    public void readState(DataInputStream in) throws Exception {
        UnitController.transferElements(itemRecords, freeItemRecords, 0, itemRecords.size());
        short count = in.readShort();
        for (short i = 0; i < count; i++) {
            byte[] buf = obtainBuffer();
            readAll(in, buf);
            itemRecords.addElement(buf);
        }
        // Slots must be read after itemRecords is rebuilt, because they resolve their stored
        // indices against it.
        readSlots(in, inventoryLists);
        readSlots(in, shopLists);
        gold = in.readShort();
        tokenCount = in.readByte();
        difficulty = in.readByte();
        sides[0].load(in, true);
        for (int i = 0; i < 19; i++) {
            shownHints[i] = (byte) in.read();
        }
    }

    public void readSlots(DataInputStream in, Vector[] lists)
            throws Exception {
        for (short i = 0; i < 10; i++) {
            lists[i].removeAllElements();
            byte count = in.readByte();
            for (short j = 0; j < count; j++) {
                short linkIndex = in.readShort();
                lists[i].addElement((byte[]) itemRecords.elementAt(linkIndex));
            }
        }
    }

    public void readStageData(DataInputStream in) throws Exception {
        returnScreen = in.readShort();
        turnNumber = in.read();
        for (int i = 0; i < buildingCount; i++) {
            buildingEntries[i][3] = in.readByte();
        }
        sides[1].load(in, true);
        sides[2].load(in, true);
    }

    public void showDialogThen(int from, int to, short pendingStage) {
        this.pendingStage = pendingStage;
        showDialog(from, to);
    }

    public void showDialog(int from, int to) {
        minCursor = (short) from;
        textCursor = (short) from;
        maxCursor = (short) to;
        pageStart = 0;
        overlayMode = 1;
        leftSoftKey = 2;
        rightSoftKey = 7;
    }

    public void showMessageThen(int text, int iconId, boolean sfx,
                               short pendingStage) {
        this.pendingStage = pendingStage;
        showMessage(text, iconId, sfx);
    }

    public void showMessage(int text, int iconId, boolean sfx) {
        overlayMode = 2;
        deadlineTick = frameTime + 1500;
        overlayText = text;
        overlayIcon = iconId;
        rightSoftKey = -1;
        leftSoftKey = -1;
        if (sfx) {
            playSound(3, 1);
        }
    }

    public void showTextPage(int text) {
        overlayMode = 3;
        overlayText = text;
        leftSoftKey = -1;
        rightSoftKey = 7;
        overlayHalfHeight = ((countLines(text, 160) * 12) / 2);
    }

    public void showChoice(int text, short yesStage, short noStage) {
        overlayMode = 4;
        overlayText = text;
        leftSoftKey = 8;
        rightSoftKey = 2;
        this.confirmStage = yesStage;
        this.returnStage = noStage;
        overlayHalfHeight = ((countLines(text, 116) * 12) / 2);
    }

    public void resumeFromPending() {
        overlayMode = 0;
        // -1 means no stage is pending, so only the soft keys are updated.
        if (pendingStage == -1) {
            updateSoftKeys(currentStage);
        } else {
            short s = pendingStage;
            pendingStage = -1;
            setStage(s);
        }
    }

    public void drawSprite(Graphics g, int iconIndex, int x, int y,
                                   int align) {
        // A negative icon index draws nothing.
        if (iconIndex >= 0) {
            g.drawImage(icons[iconIndex], x, y, align);
        }
    }

    public void setupScroll(short text, short width, short height) {
        minCursor = textCursor = nextPageStart = pageStart = 0;
        scrollText = text;
        this.scrollWidth = width;
        // Rounding down to whole 12-pixel lines means a height of 50 becomes 48, or 4 visible
        // lines.
        scrollHeight = (short) (height - (height % 12));
        maxCursor = (short) ((countLines(text, width)
                - (scrollHeight / 12) - 1));
    }

    public void scrollToRow(int count) {
        pageStart = 0;
        for (int i = 0; i < count; i++) {
            pageStart = (short) findLineBreak(scrollText, pageStart,
                    scrollWidth);
        }
    }

    public void drawScrollText(Graphics g, int x, int y, int alignment,
                                    int color) {
        drawPaged(g, scrollText, pageStart, x, y, scrollWidth, scrollHeight,
                alignment, color);
        g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        if (minCursor < maxCursor) {
            drawScrollBar(g, x + scrollWidth + 8, y, 6, scrollHeight,
                    textCursor, (maxCursor + 1), 16776960);
        }
    }

    public void showTurnMessage() {
        writeNumber(messageNumberWord, 0, turnNumber + 1, false, (byte) 126);
        showMessage(532, -1, false);
    }

    /**
     * This steps forward through all 40 units, wrapping after 39. It skips units whose stats[26]
     * is 4, or 8 when onBoardOnly is set, and units with a different stats[3]. The starting unit is
     * returned after a full lap if no other unit matches. If even it fails the test, the loop does
     * not end.
     */
    public int findNextUnit(int from, boolean onBoardOnly) {
        short unitSide = units[from].stats[3];
        do {
            if (++from >= 40) {
                from = 0;
            }
        }
        while ((units[from].stats[26] == 4)
                || ((units[from].stats[26] == 8) && onBoardOnly)
                || (unitSide != units[from].stats[3]));
        return from;
    }

    /**
     * The price is 50 times entry 2, scaled by item[1] (uses left) over entry 6 when entry 6 is
     * nonzero. For example, 3, 4 and 6 give 150 * 4 / 6 = 100. A null item gives 0.
     */
    public int itemPrice(byte[] item) {
        int price = 0;
        if (item != null) {
            price = 50 * abilityTable[item[0]][2];
            byte maxUses = abilityTable[item[0]][6];
            if (maxUses != 0) {
                price = (price * item[1]) / maxUses;
            }
        }
        return price;
    }

    public Image loadImage(int i) {

        try {
            return Image.createImage("/"+ i + ".png");
        } catch (Exception e) {
            return null;
        }
    }

    public void loadResources() throws Exception {

        DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/p.hdr"));
        short count = in.readShort();
        short[] indexes = new short[count];
        short[] lengths = new short[count];

        dimTile = new short[484];
        for (int i = 0; i < 22; i++) {
            for (int j = 0; j < 22; j++) {
                dimTile[i + (j * 22)] = (short) 45056;
            }
        }
        moveRangeTile = new short[484];
        attackRangeTile = new short[484];
        for (int i2 = 0; i2 < 22; i2++) {
            for (int j2 = 0; j2 < 22; j2++) {
                int s = 16384;
                if (((i2 == 1) || (j2 == 1) || (i2 == 20) || (j2 == 20)) && (i2 > 0) && (j2 > 0)
                        && (i2 < 21) && (j2 < 21)) {
                    s = 40960;
                }
                moveRangeTile[i2 + (j2 * 22)] = (short) (s | 15);
                attackRangeTile[i2 + (j2 * 22)] = (short) (s | 3840);
            }
        }
        for (int i3 = 0; i3 < count; i3++) {
            indexes[i3] = in.readShort();
            in.readLong();
            lengths[i3] = in.readShort();
        }
        in.close();
        byte buf[] = new byte[lengths[0]];
        in = new DataInputStream(getClass().getResourceAsStream("/p.pak"));
        for (int i4 = 0; i4 < count; i4++) {

            // Read into buffer
            int nread = 0;
            int bytesRead = 0;
            int len = lengths[i4];
            do {
                bytesRead = in.read(buf, nread, len - nread);
                nread += bytesRead;
            } while ((bytesRead != -1) && (nread < len));

            // Create image
            icons[indexes[i4]] = Image.createImage(buf, 0, len);
        }
        in.close();
    }

    public void loadStage(int step) {

        System.gc();
        try {
            switch (step) {
                case 0:
                    loadResources();
                    return;
                case 1:
                    int idx;
                    loadImages();
                    DataInputStream in = new DataInputStream(
                            getClass().getResourceAsStream("/bt.d"));
                    short count = in.readShort();
                    abilityTable = new byte[count][];
                    for (idx = 0; idx < count; idx++) {
                        short rowLength = in.readShort();
                        abilityTable[idx] = new byte[rowLength];
                        for (int j = 0; j < rowLength; j++) {
                            abilityTable[idx][j] = in.readByte();
                        }
                    }
                    short listLength = in.readShort();
                    shopUnlocks = new byte[listLength];
                    for (idx = 0; idx < listLength; idx++) {
                        shopUnlocks[idx] = in.readByte();
                    }
                    count = in.readShort();
                    panelTable = new short[count][][];
                    for (idx = 0; idx < count; idx++) {
                        listLength = in.readShort();
                        panelTable[idx] = new short[listLength][];
                        for (int j2 = 0; j2 < listLength; j2++) {
                            short entryLength = in.readShort();
                            panelTable[idx][j2] = new short[entryLength];
                            for (int k = 0; k < entryLength; k++) {
                                panelTable[idx][j2][k] = in.readShort();
                            }
                        }
                    }
                    in.close();
                    return;
                case 2:
                    initText("/texts.res", 71, palette, 2, 40);
                    writeText(GM.instance.getAppProperty("MIDlet-Version"), 282, 5, 2, (byte) 126);
                    return;
                case 3:
                    // Init arrays
                    shownHints = new byte[19];

                    // The options
                    loadOptions();

                    DataInputStream i = new DataInputStream(
                            getClass().getResourceAsStream("/tu.dat"));
                    for (int i2 = 0; i2 < 11; i2++) {
                        frameData[i2] = readSpriteData(i);
                        frameOffsets[i2] = lastFramesOffset;
                    }
                    i.close();
                    combatantSheets = new Image[2];
                    i = new DataInputStream(
                            getClass().getResourceAsStream("/bu.dat"));
                    for (int j3 = 0; j3 < 10; j3++) {
                        spriteData[j3] = readSpriteData(i);
                        spriteDataOffsets[j3] = lastFramesOffset;
                    }
                    i.close();
                    combatantAnims = new short[2][][][];
                    animFrames = loadFrameTable("/bu.frm");
                    loadingImage = null;

                    loadingImage = loadImage(1);

                    return;
                case 4:
                    initLayout();
                    for (int i5 = 0; i5 < 12; i5++) {
                        players[i5] = createPlayer("/"+i5+".wav",
                                "audio/x-wav");
                    }


                    players[12] = createPlayer("/12.mid", "audio/midi");
                    players[13] = createPlayer("/13.mid", "audio/midi");

                    return;
                case 5:
                    boardCells = new byte[20][20][4];
                    itemRecords = new Vector(20);
                    units = new Hero[40];
                    targetIndices = new byte[10];
                    targetCount = 0;
                    for (int i6 = 39; i6 >= 0; i6--) {
                        units[i6] = new Hero();
                    }
                    sides = new UnitGroup[3];
                    sides[0] = new UnitGroup(0);
                    sides[1] = new UnitController(1);
                    sides[2] = new UnitController(2);
                    initLists();
                    actionMenu = new SelectionGrid(7, 205);
                    mainMenu = new SelectionGrid(7, 212);
                    pauseMenu = new SelectionGrid(8, 219);
                    battleMenu = new SelectionGrid(3, 227);
                    quitMenu = new SelectionGrid(2,
                            230);
                    attackMenu = new SelectionGrid(3);
                    settingsMenu = new SelectionGrid(8, 234);
                    difficultyMenu = new SelectionGrid(2,
                            232);
                    campaignMenu = new SelectionGrid(8, 242);
                    itemMenu = new SelectionGrid(5,
                            250);
                    squadMenu = new SelectionGrid(13, 35);
                    squadMenu.capacity = 10;
                    return;
                default:
                    return;
            }
        } catch (Exception e) {
        }
    }

    public Player createPlayer(String path, String contentType) throws Exception {
        Player p = Manager.createPlayer(getClass().getResourceAsStream(path), contentType);
        p.realize();
        p.prefetch();
        p.setLoopCount(1);
        return p;
    }

    public void stopSound() {
        soundPending = false;
        try {
            players[currentSound].stop();
        } catch (Exception ignored) {

        }
    }

    /**
     * Nothing plays when sound is off, while a sound is marked playing, or for a negative index.
     */
    public void playSound(int soundIndex, int loopCount) {
        if (soundEnabled && !soundPlaying && soundIndex >= 0) {

            if (players[currentSound] != null) {
                stopSound();
            }

            currentSound = soundIndex;

            try {
                players[currentSound].setMediaTime(0L);
                players[currentSound].setLoopCount(loopCount);
            } catch (Exception e) {
            }


            try {
                players[currentSound].start();
                soundPlaying = true;
            } catch (Exception ignored) {

            }
        }
    }

    public void startMusic(int soundIndex, int loopCount) {
        if (!soundPending && musicEnabled) {
            playSound(soundIndex, loopCount);
            soundPending = true;
        }
    }

    public void setPanel(SelectionGrid menu, int x, int y) {
        activeMenu = menu;
        menuX = x;
        menuY = y;
    }

    public void fillScreen(Graphics g, int color) {
        g.setColor(color);
        g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
    }

    public void initText(String filename, int firstIcon, int[] colors, int extraItemCount,
                                 int extraLineCount) throws Exception {
        colorTable = colors;
        iconBase = firstIcon;
        numberBuffer = new StringBuffer(10);
        loadText(filename, extraItemCount, extraLineCount);
        loadFont();
    }

    public void loadText(String path, int extraItems, int extraLines) throws Exception {
        DataInputStream dataInputStream = new DataInputStream(getClass().getResourceAsStream(path));
        colorEscape = (byte) (dataInputStream.readByte() - 1);
        short codeBufferSize = dataInputStream.readShort();
        short indexTableSize = dataInputStream.readShort();
        fileWordCount = dataInputStream.readShort();
        int totalLines = fileWordCount + extraLines;
        codeBuffer = new byte[codeBufferSize + extraLines * 30];
        codeOffsets = new short[totalLines];
        textLength = new byte[totalLines];
        short offset = 0;
        for (int line = 0; line < fileWordCount; line++) {
            codeOffsets[line] = offset;
            textLength[line] = dataInputStream.readByte();
            for (int byteIdx = 0; byteIdx < textLength[line]; byteIdx++) {
                codeBuffer[offset++] = dataInputStream.readByte();
            }
        }
        // Extra writable lines of 30 bytes each
        for (int line = fileWordCount; line < fileWordCount + extraLines; line++) {
            codeOffsets[line] = offset;
            textLength[line] = 30;
            offset += 30;
        }
        fileLineCount = dataInputStream.readShort();
        int totalRegIndices = fileLineCount + extraItems;
        lineStart = new short[totalRegIndices];
        lineLengths = new byte[totalRegIndices];
        indexTable = new short[indexTableSize + extraItems * 30];
        short indexOffset = 0;
        for (int regLine = 0; regLine < fileLineCount; regLine++) {
            lineStart[regLine] = indexOffset;
            lineLengths[regLine] = (byte) (dataInputStream.readByte() & 255);
            for (int idx = 0; idx < lineLengths[regLine]; idx++) {
                indexTable[indexOffset++] = dataInputStream.readShort();
            }
        }
        // Extra writable items of 30 empty slots each
        for (int regLine = fileLineCount; regLine < fileLineCount + extraItems; regLine++) {
            lineStart[regLine] = indexOffset;
            lineLengths[regLine] = 30;
            for (int idx = 0; idx < lineLengths[regLine]; idx++) {
                indexTable[indexOffset++] = -1;
            }
        }
        dataInputStream.close();
    }

    public void loadFont() {
        try {
            DataInputStream dataInputStream = new DataInputStream(getClass().getResourceAsStream("/fnt"));
            short totalBytes = dataInputStream.readShort();
            byte numGlyphs = dataInputStream.readByte();
            glyphWidth = new byte[numGlyphs];
            glyphData = new byte[totalBytes];
            glyphOffset = new short[numGlyphs];
            short offset = 0;
            for (int glyphIdx = 0; glyphIdx < numGlyphs; glyphIdx++) {
                glyphOffset[glyphIdx] = offset;
                // Low nibble: width - 1, high nibble: strip count - 1
                int flags = dataInputStream.readByte() & 255;
                glyphWidth[glyphIdx] = (byte) ((flags & 0x0F) + 1);
                int numPairs = (flags >> 4) + 1;
                glyphData[offset++] = (byte) numPairs;
                for (int pairIdx = 0; pairIdx < numPairs; pairIdx++) {
                    glyphData[offset++] = dataInputStream.readByte();
                    glyphData[offset++] = dataInputStream.readByte();
                }
            }
            dataInputStream.close();
        }
        catch (Exception exception) {
        }
    }

    public int lineWidth(int itemIdx, int byteOffset) {
        if (itemIdx < 0) {
            return 0;
        } else {
            return drawLineItem(null, itemIdx, byteOffset, 0, 0);
        }
    }

    public int measureLine(int reg) {
        return measureItem(reg, 0, lineLengths[reg]);
    }

    public int measureItem(int line, int start, int end) {
        return drawWords(null, line, start, 0, 0, end, 0, 0, 4);
    }

    public int drawLine(Graphics g, int line, int x, int y, int alignment, int color) {
        return drawWords(g, line, 0, color, 0, lineLengths[line], x, y, alignment);
    }

    public int drawWords(Graphics g, int line, int startIdx, int colorVal, int firstByteOffset, int upperBound, int x, int y, int alignment) {
        int xOffset = 0;
        if ((alignment & 4) == 0) {
            int size = measureItem(line, startIdx, upperBound);
            if ((alignment & 8) != 0) {
                xOffset = size;
            } else if ((alignment & 1) != 0) {
                xOffset = size / 2 + 1;
            }
        }
        if (g != null) {
            g.setColor(colorVal);
        }
        int totalWidth = 0;
        for (int i = startIdx; i < upperBound; i++) {
            if (indexTable[lineStart[line] + i] >= 0) {
                if (totalWidth > 0) {
                    totalWidth += 4;
                }
                int itemWidth = drawLineItem(g, indexTable[lineStart[line] + i], firstByteOffset,
                    x + totalWidth - xOffset, y);
                // A word of zero width takes back the 4-pixel gap added before it, if any.
                if (itemWidth <= 0 && totalWidth > 0) {
                    totalWidth -= 4;
                }
                totalWidth += itemWidth;
                firstByteOffset = 0;
            }
        }
        return totalWidth;
    }

    public int drawLineItem(Graphics g, int itemIdx, int byteOffset, int x, int y) {
        return drawBytes(g, codeBuffer, codeOffsets[itemIdx] + byteOffset,
            codeOffsets[itemIdx] + textLength[itemIdx], x, y);
    }

    public int drawBytes(Graphics g, byte[] data, int startIdx, int endIdx, int x, int y) {
        int penX = 0;
        for (int i = startIdx; i < endIdx; i++) {
            byte ch = data[i];
            // 127 is a space, 126 ends the text, colorEscape starts a color or icon code
            if (ch == 127) {
                penX += 4;
            } else if (ch == colorEscape) {
                if (i + 1 < endIdx) {
                    ch = data[++i];
                    if (ch < 8) {
                        if (g != null) {
                            g.setColor(colorTable[ch]);
                        }
                    } else if (ch < 14) {
                        if (g != null) {
                            int savedClipX = g.getClipX();
                            int savedClipY = g.getClipY();
                            int savedClipW = g.getClipWidth();
                            int savedClipH = g.getClipHeight();
                            g.setClip(x + penX, y, 24, 24);
                            g.drawImage(icons[iconBase + (ch - 8)], x + penX, y - 1, 20);
                            g.setClip(savedClipX, savedClipY, savedClipW, savedClipH);
                        }
                        penX += 12;
                    }
                }
            } else if (ch == 126) {
                break;
            } else {
                if (penX > 0) {
                    // glyphSpacing is added between glyphs, never before the first one.
                    penX += glyphSpacing;
                }
                penX += drawGlyph(g, x + penX, y, ch);
            }
        }
        return penX;
    }

    public int charWidth(int glyphIdx) {
        return glyphWidth[glyphIdx];
    }

    public final int drawGlyph(Graphics g, int x, int y, int glyphIdx) {
        if (glyphIdx == 127) {
            return 4;
        }
        if (g != null) {
            int stripOffset = 1;
            for (int i = 0; i < glyphData[glyphOffset[glyphIdx]]; i++) {
                int posX = (glyphData[glyphOffset[glyphIdx] + i * 2 + 1] & 255) >> 4;
                int posY = glyphData[glyphOffset[glyphIdx] + i * 2 + 1] & 0x0F;
                int stripLen = glyphData[glyphOffset[glyphIdx] + i * 2 + 2] >> 1;
                int direction = glyphData[glyphOffset[glyphIdx] + i * 2 + 2] & 1;
                if (direction == 0) {
                    g.fillRect(x + posX, y + posY, stripLen + stripOffset, stripOffset);
                } else {
                    g.fillRect(x + posX, y + posY, stripOffset, stripLen + stripOffset);
                }
            }
        }
        return glyphWidth[glyphIdx];
    }

    public int drawNumber(Graphics g, int number, int startX, int y, int alignment, boolean showSign, int color) {
        // numberBuffer is a shared static scratch buffer, and every call overwrites it.
        numberBuffer.delete(0, numberBuffer.length());
        numberBuffer.append(String.valueOf(Math.abs(number)));
        int signGlyph = 10;
        if (number < 0) {
            signGlyph = 11;
        }
        int totalWidth = 0;
        if (alignment != 4) {
            if (showSign) {
                totalWidth = charWidth(signGlyph) + glyphSpacing;
            }
            for (int i = 0; i < numberBuffer.length(); i++) {
                totalWidth += charWidth(numberBuffer.charAt(i) - 48) + glyphSpacing;
            }
            totalWidth -= glyphSpacing;
            if (alignment == 8) {
                startX -= totalWidth;
            } else if (alignment == 1) {
                startX -= totalWidth / 2;
            }
        }
        int currentX = 0;
        if (g != null) {
            g.setColor(color);
        }
        if (showSign) {
            currentX += drawGlyph(g, startX + currentX, y, signGlyph) + glyphSpacing;
        }
        for (int i = 0; i < numberBuffer.length(); i++) {
            currentX += drawGlyph(g, startX + currentX, y, numberBuffer.charAt(i) - 48) + glyphSpacing;
        }
        return currentX - glyphSpacing;
    }

    public int findColor(int itemIdx) {
        short origin = codeOffsets[itemIdx];
        byte size = textLength[itemIdx];
        for (int i = size - 1; i >= 0; i--) {
            if (codeBuffer[origin + i] == colorEscape) {
                if (i + 1 < size && codeBuffer[origin + i + 1] < 8) {
                    return colorTable[codeBuffer[origin + i + 1]];
                }
            }
        }
        return -1;
    }

    public short drawPaged(Graphics g, int line, int start, int x, int y, int maxWidth, int maxHeight, int alignment, int color) {
        int rowOffset = 0;
        int nextLineStart = -1;
        for (int prevWord = start - 1; prevWord >= 0; prevWord--) {
            int foundWord = indexTable[lineStart[line] + prevWord];
            // An empty slot (-1) holds no word and sets no color.
            int wordColor = foundWord < 0 ? -1 : findColor(foundWord);
            if (wordColor >= 0) {
                color = wordColor;
                break;
            }
        }
        if (g != null) {
            g.setColor(color);
        }
        int drawColor = 16777215;
        do {
            // Returns the word where the next page starts
            if (rowOffset > maxHeight) {
                return (short) start;
            }
            nextLineStart = findLineBreak(line, start, maxWidth);
            if (g != null) {
                drawColor = g.getColor();
            }
            drawWords(g, line, start, drawColor, 0, nextLineStart, x, y + rowOffset, alignment);
            start = nextLineStart;
            rowOffset += 12;
        } while (nextLineStart < lineLengths[line]);

        return -1;
    }

    public int findLineBreak(int line, int start, int maxWidth) {
        int x = 0;
        int wordIdx = start;
        while (wordIdx < lineLengths[line]) {
            // Empty slots (-1) have no width and no gap, as in drawWords.
            if (wordIdx != start && indexTable[lineStart[line] + wordIdx] >= 0) {
                x += 4;
            }
            x += lineWidth(indexTable[lineStart[line] + wordIdx], 0);
            if (x > maxWidth) {
                break;
            }
            // A word ending with the escape byte forces a line break after it
            if ((wordIdx > start) && (indexTable[lineStart[line] + wordIdx - 1] >= 0)) {
                short word = indexTable[lineStart[line] + wordIdx - 1];
                if (codeBuffer[codeOffsets[word] + textLength[word] - 1] == colorEscape) {
                    break;
                }
            }
            wordIdx += 1;
        }

        return wordIdx;
    }

    public int countLines(int line, int maxWidth) {
        int i = 0;
        int lastWordIdx = 0;
        int wordIdx = 0;
        while (wordIdx < lineLengths[line]) {
            lastWordIdx = wordIdx;
            wordIdx = findLineBreak(line, wordIdx, maxWidth);
            if (wordIdx == lastWordIdx) {
                break;
            }
            i++;
        }
        return i;
    }

    public final int writeNumber(int lineIdx, int position, int value, boolean showSign, byte terminator) {
        short offset = codeOffsets[lineIdx];
        int digitCount = 0;
        if (showSign) {
            if (value < 0) {
                codeBuffer[offset + position] = 11;
            } else {
                codeBuffer[offset + position] = 10;
            }
            position++;
        }
        numberBuffer.delete(0, numberBuffer.length());
        numberBuffer.append(Math.abs(value));
        for (digitCount = 0; digitCount < numberBuffer.length() && position + digitCount < textLength[lineIdx] - 1; digitCount++) {
            codeBuffer[offset + position + digitCount] = (byte) (numberBuffer.charAt(digitCount) - 48);
        }
        // The terminator goes right after the last digit written; digits that reach the end of
        // the line are cut short one byte early to leave room for it.
        codeBuffer[offset + position + digitCount] = terminator;
        return numberBuffer.length() + (showSign ? 2 : 1);
    }

    public int writeLineItems(int srcLine, int dstLine, int dstStart, byte terminator) {
        int charIdx = -1;
        // Words stop once the last separator written fills the destination line.
        for (int i = 0; i < lineLengths[srcLine] && dstStart + charIdx < textLength[dstLine] - 1; i++) {
            short wordItem = indexTable[lineStart[srcLine] + i];
            // Steps past the previous word and its separator. On the first pass charIdx is
            // -1, so the word starts exactly at dstStart.
            dstStart += charIdx + 1;
            for (charIdx = 0; charIdx < textLength[wordItem] && dstStart + charIdx < textLength[dstLine] - 1; charIdx++) {
                codeBuffer[codeOffsets[dstLine] + dstStart + charIdx] = codeBuffer[codeOffsets[wordItem] + charIdx];
            }

            codeBuffer[codeOffsets[dstLine] + dstStart + charIdx] = 127;
        }

        codeBuffer[codeOffsets[dstLine] + dstStart + charIdx] = terminator;
        return dstStart + charIdx + 1;
    }

    public void copyLineItems(int srcLine, int dstLine) {
        int i;
        for (i = 0; i < lineLengths[srcLine] && i < lineLengths[dstLine];  i++) {
            indexTable[lineStart[dstLine] + i] = indexTable[lineStart[srcLine] + i];
        }

        for ( ; i < lineLengths[dstLine];  i++) {
            indexTable[lineStart[dstLine] + i] = -1;
        }
    }

    public final void fillBytes(int lineIdx, byte fillByte, int offset, int count, byte terminator) {
        int i;
        for (i = 0; i < count; i++) {
            if (offset + i >= textLength[lineIdx]) {
                return;
            }
            codeBuffer[codeOffsets[lineIdx] + offset + i] = fillByte;
        }
        if (offset + i < textLength[lineIdx]) {
            codeBuffer[codeOffsets[lineIdx] + offset + i] = terminator;
        }
    }

    public void writeText(String text, int srcLine, int regIdx, int dstOffset, byte terminator) {
        int i;
        short word = indexTable[lineStart[srcLine] + regIdx];
        for (i = 0; i < text.length() && dstOffset + i < textLength[word] - 1; i++) {
            char ch = text.charAt(i);
            byte glyph = 50;
            if (ch >= '0' && ch <= '9') {
                glyph = (byte) (ch - 48);
            }
            codeBuffer[codeOffsets[word] + dstOffset + i] = glyph;
        }

        codeBuffer[codeOffsets[word] + dstOffset + i] = terminator;
    }
}
