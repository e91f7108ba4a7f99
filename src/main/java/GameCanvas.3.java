import com.nokia.mid.ui.FullCanvas;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends FullCanvas implements Runnable
{
	public int[] keymap =
	{ 52, -3, 54, -4, 50, -1, 56, -2, 53, -5, 49, 51, 55, 57, -6, -7, 35, 42, 48, -11 };
	public short currentKey;
	public boolean paused;
	public static long lastFrameTime;
	public Thread t = null;
	public boolean running;
	public Random rand = new Random(System.currentTimeMillis());
	public SelectionGrid menuGrid;
	public SelectionGrid listGrid;
	public SelectionGrid infoGrid;
	public SelectionGrid grid;
	public int tickCount;
	public boolean hasChanges;
	public int frame;
	public Hero currentPiece;
	public final byte[][] pairTable = new byte[2][2];
	public Hero[] units;
	// starting positions read from the level file
	public final byte[][] constants = new byte[8][2];
	public int gridY;
	public byte[] buffers;
	public int activeIndex;
	public Hero defenderUnit;
	public Hero actingUnit;
	public int[] counters = new int[13];
	public int selectedRow;
	public byte[][] entries = new byte[0][];
	public Vector activeList;
	public final Vector messages = new Vector();
	public final byte[][] buildingEntries = new byte[20][4];
	public static int buildingCount;
	public byte[][][] boardCells;
	public final byte[][] moveRanges =
	{
	{ 0, 1 },
	{ -1, 2 },
	{ 3, 3 },
	{ 0, 1 },
	{ 0, 127 },
	{ 0, 1 },
	{ 0, 1 },
	{ 1, 2 },
	{ 0, 127 },
	{ 0, 127 } };
	public final byte[] headerBytes =
	{ 2, 0, 0, 6, 0 };
	public static int defaultChar = 0;
	public final byte[][] alliancePairs =
	{
	{ 0, 1 },
	{ 0, 2 },
	{ 1, 2 } };
	public int bonusLevel;
	public byte alertLevel;
	public byte alertFlag;
	public boolean battleOver;
	public short listIndex;
	public short currentStage;
	public UnitGroup[] animations;
	public int activeScreen;
	public int phase;
	public boolean inCombat;
	public static final byte[][] messageBuffers = new byte[2][255];
	public int elapsedTicks;
	public int zoomDelay;
	public byte[] opArgs = new byte[6];
	public int mode;
	public Image[] icons2;
	public int listTop;
	public int zoomLevel;
	public int pendingCount;
	public short mapWidth;
	public short mapHeight;
	public short pixelWidth;
	public short mapHeight2;
	public short maxCameraX;
	public short maxCameraY;
	public int auxBase;
	public final Hero[] activeUnits = new Hero[2];
	public final boolean[] attackStates = new boolean[2];
	public boolean needsInit;
	public Vector[] inventory = new Vector[10];
	public short score = 0;
	public int cursorX;
	public boolean allowAll;
	public byte difficulty;
	public int[] palette =
	{ 16777215, 16776960, 16601425, 4521800, 10066329, 5341949, 12085244, 16748871, 2170137, 11695415,
	10502410 };
	public int attackRuleCount;
	public int extraDataCount;
	public final byte[][] attackRules = new byte[8][25];
	public final byte[][] extraData = new byte[8][25];
	public boolean gameOver;
	public short stateTimer;

	/**
	 * Flood-fills layer 3 with the range left on each reached tile, stored as -2 - remaining, so a
	 * lower value means more range. -1 marks a tile as not reached, and tiles at 0 or above are
	 * never touched. A tile is only rewritten when it is reached with more range than before,
	 * which stops the recursion from looping. Example: markRange(x, y, 3) gives neighbours -4,
	 * their neighbours -3, and the next ring -2.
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

	public void layoutSquadUnits()
	{
		int idx, p;

		// Units with fields[26] == 8 are skipped. At most 8 others can be placed, one per starting
		// point.
		for (idx = animations[0].pieceCount - 1, p = 0; idx >= 0; idx--)
		{
			Hero hero = units[animations[0].indices[idx]];

			if (hero.fields[26] != 8)
			{
				hero.fields[1] = (short) constants[p][0];
				hero.fields[2] = (short) constants[p][1];
				p++;
			}
		}
		animations[0].resetUnfinished();
	}

	public void moveUnit(Hero hero, int tx, int ty)
	{
		searchPath(tx, ty);

		hero.setMode((short) 2);

		fillLayer(3, (byte) (-1));

		currentStage = 29;
		setStage((short) 55);

		// a sound is only played when the unit leaves its tile
		if (tx != hero.fields[1] || ty != hero.fields[2])
		{
			if (hero.isSpecialClass())
				playSound(0, 1);
			else if (hero.fields[4] != 4)
				playSound(1, 1);
		}
	}

	/**
	 * Manhattan distance in cells. A value above 1 makes the battle ranged.
	 */
	public int unitDistance(Hero hero1, Hero hero2)
	{
		return Math.abs(toCell(hero1.x) - toCell(hero2.x)) + Math.abs(toCellIndex(hero1.y) - toCellIndex(hero2.y));
	}

	public boolean isValidTarget(Hero hero1, byte idx)
	{
		if (idx == -1)
		{
			return false;
		}
		if (idx == hero1.fields[0])
		{
			return false;
		}

		Hero hero2 = units[idx];
		int b = 0;
		if (hero1.fields[4] == 0x05)
		{
			b = 1;
		}
		// Class 5 picks units whose group flag is 1 (allied); every other class picks units whose
		// flag is 0.
		return animations[hero1.fields[3]].flags[hero2.fields[3]] == b;
	}

	public boolean canStrike(Hero hero1, Hero hero2, int side)
	{
		int itemIndex;

		if (hero1.fields[4] == 5)
		{
			itemIndex = hero1.slotItem(side);

			if ((itemIndex == 60 || itemIndex == 58)
					&& hero2.fields[22] >= hero2.fields[27])
			{
				return false;
			}
		}

		return true;
	}

	public boolean inRange(Hero hero1, Hero hero2, int side)
	{
		int rangeDiff = unitDistance(hero1, hero2);
		return rangeDiff >= hero1.getSlotBonus(side, 0) && rangeDiff <= hero1.getSlotBonus(side, 1);
	}

	public void resolveCombat(int atker, int defer, int mode)
	{
		int damage1 = 0;

		actingUnit = units[atker];
		defenderUnit = units[defer];

		animations[defenderUnit.fields[3]].onMove(defenderUnit, actingUnit);

		activeUnits[0] = actingUnit;
		activeUnits[1] = defenderUnit;

		actingUnit.syncTile();
		actingUnit.resetLevel();

		if (mode != 0)
		{
			actingUnit.getSlotBonus(1, actingUnit.removeItem(0));
		}

		// Weapon and tile bonuses must be applied before the hit and damage rolls and removed by
		// commitMove afterwards. Both calls read the hero's current tile, so the hero must not
		// move in between.
		prepareMove(actingUnit);
		prepareMove(defenderUnit);
		byte aflags = 0, dflags = 0;
		byte[] defenderWeapon = defenderUnit.slots[0];

		int aSomething = 0, dSomething = 0;

		int attackerRange = unitDistance(actingUnit, defenderUnit);
		short attackerClass = actingUnit.fields[4];
		short defenderClass = defenderUnit.fields[4];

		boolean hitAttacker = true;
		boolean attackerMage = actingUnit.isMage();
		boolean defenderMage = defenderUnit.isMage();
		boolean criticalAttacker = false, criticalDefender = false;

		// see if attacker hit
		if (randomInt(100) < actingUnit.hitChance(defenderUnit))
		{
			aSomething = actingUnit.damageFrom(defenderUnit);
			// a critical hit doubles the damage
			if (aSomething > 0 && randomInt(100) < actingUnit.bonuses[3] && !attackerMage)
			{
				criticalAttacker = true;
				aSomething *= 2;
				aflags |= 8;
			}
		} else
		{
			// missed
			hitAttacker = false;
			aflags |= 4;
		}

		// see if a counter attack is possible
		boolean returnAttack = false;
		if (!attackerMage && !defenderMage && defenderWeapon != null)
		{
			if (hitAttacker && !criticalAttacker && randomInt(100) < actingUnit.bonuses[4])
			{
				aflags |= 0x10;
			} else if (inRange(defenderUnit, actingUnit, 0))
			{
				returnAttack = true;
			}
		}

		if (returnAttack)
		{
			boolean fatalCounter = false;
			// Two separate draws, so the chance is p * (1 - p). With bonuses[5] = 30 that is 0.3 *
			// 0.7, or 21%.
			if (randomInt(100) < defenderUnit.bonuses[5] && randomInt(100) >= defenderUnit.bonuses[5])
			{
				dflags |= 0x40;
				fatalCounter = true;
			}

			if (randomInt(100) < defenderUnit.hitChance(actingUnit))
			{
				dSomething = defenderUnit.damageFrom(actingUnit);

				if (dSomething > 0 && randomInt(100) < defenderUnit.bonuses[3])
				{
					dSomething *= 2;
					criticalDefender = true;
					dflags |= 8;
				}
			} else
			{
				// missed
				dflags |= 4;
			}

			if (fatalCounter && !criticalDefender && randomInt(100) < defenderUnit.bonuses[4])
			{
				dflags |= 0x10;
				aflags |= 1;
				aSomething = 0;
			}
		} else
		{
			// can't counter
			dflags |= 1;
		}
		attackStates[0] = true;
		attackStates[1] = returnAttack;

		if (attackerMage)
		{
			// Spell damage is measured as the drop in fields[22] after applying the spell entry.
			// fields[22] is then restored, so the hit itself is only applied later.
			short maxAttack = defenderUnit.fields[22];
			byte spell = actingUnit.slots[0][0];

			defenderUnit.applyBonuses(entries[spell], 8);

			aSomething = maxAttack - defenderUnit.fields[22];

			defenderUnit.fields[22] = maxAttack;
		}

		// With flag 0x40 the counter is resolved first, so a counter that kills the attacker
		// cancels its damage. Otherwise a defender killed by the attack cannot deal counter
		// damage.
		if ((dflags & 0x40) != 0)
		{
			if ((actingUnit.fields[22] - dSomething) <= 0)
			{
				aSomething = 0;
			}
		} else if ((defenderUnit.fields[22] - aSomething) <= 0)
		{
			dSomething = 0;
		}

		if ((actingUnit.fields[22] - dSomething) <= 0)
		{
			dflags |= 0x20;
		}

		if ((defenderUnit.fields[22] - aSomething) <= 0)
		{
			aflags |= 0x20;
		}

		commitMove(actingUnit);
		commitMove(defenderUnit);

		startBattle(atker, defer, aSomething, dSomething, aflags, dflags, attackerRange > 1);

		activeIndex = -1;
		fillLayer(3, (byte) (-1));

		setStage((short) 32);
	}

	public void fillSlots(int color)
	{
		int i;

		selectedRow = 0;
		grid.clearAll(true);
		for (i = 0; i < counters.length; i++)
		{
			counters[i] = color;
		}
	}

	public void recruitUnit(int sdx)
	{
		int idx = findUnitSlot(sdx);

		if (difficulty > 0 && units[idx].getStatValue(15) <= 0
				&& (units[idx].isMage() == false))
		{
			// Each use costs one difficulty point and is refused at zero. The stat is refilled to
			// 100 times the class bonus.
			difficulty--;

			writeNumber(auxBase, 0, difficulty, false, (byte) 126);

			units[idx].fields[15] = (short) (units[idx].getClassBonus(15) * 100);

			// Sprite indices 35..47 map to the 13 counters.
			counters[sdx - 35] = 0xffffff;
			hasChanges = true;
		}
	}

	public void refreshSlots()
	{
		int len;
		len = writeNumber(auxBase, 0, selectedRow, false, (byte) 0x36);
		writeNumber(auxBase, len, gridY, false, (byte) 0x7e);

		hasChanges = true;
	}

	public void highlightActiveUnits()
	{
		int i;

		fillSlots(0xa0a0a0);

		for (i = 0; i < animations[0].pieceCount; i++)
		{
			if (units[animations[0].indices[i]].canAct())
			{
				int item = units[animations[0].indices[i]].getSpriteIndex();
				grid.setFlag(item, false);

				if (units[animations[0].indices[i]].getStatValue(15) > 0)
				{
					toggleSlot(item - 35, 0xffffff, animations[0].indices[i], 999, true);
				}
			}
		}

		hasChanges = true;
	}

	public void drawUnitStates()
	{
		int i;

		fillSlots(0xa0a0a0);

		for (i = 0; i < animations[0].pieceCount; i++)
		{
			if (units[animations[0].indices[i]].canAct())
			{
				int item = units[animations[0].indices[i]].getSpriteIndex();
				grid.setFlag(item, false);
				if (hasTrigger(animations[0].indices[i]))
				{
					handleSlotClick(item, 0xffff00);
				} else if (units[animations[0].indices[i]].fields[26] == 11)
				{
					handleSlotClick(item, 0xffffff);
				} else
				{
					units[animations[0].indices[i]].setMode((short) 8);
				}
			}
		}

		refreshSlots();
	}

	public void redrawBoard()
	{
		int i;

		fillSlots(0xa0a0a0);

		for (i = 0; i < animations[0].pieceCount; i++)
		{
			if (units[animations[0].indices[i]].canAct())
			{
				int item = units[animations[0].indices[i]].getSpriteIndex();
				grid.setFlag(item, false);
				if (hasTrigger(animations[0].indices[i]))
				{
					handleSlotClick(item, 0xffff00);
				} else
				{
					units[animations[0].indices[i]].setMode((short) 8);
				}
			}
		}

		for (i = animations[0].pieceCount - 1; i >= 0; i--)
		{
			if (units[animations[0].indices[i]].canAct())
			{
				handleSlotClick(units[animations[0].indices[i]].getSpriteIndex(), 0xffffff);
			}
		}

		hasChanges = true;
	}

	public int findUnitSlot(int sdx)
	{
		int i;

		for (i = 0; i < animations[0].pieceCount; i++)
		{
			if (sdx == units[animations[0].indices[i]].getSpriteIndex())
			{
				return animations[0].indices[i];
			}
		}

		return -1;
	}

	public void handleSlotClick(int sdx, int color)
	{
		int idx = findUnitSlot(sdx);

		switch (toggleSlot(sdx - 35, color, idx, gridY, !hasTrigger(idx)))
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
	 * @param sdx
	 * @param color
	 * @param unit
	 * @param rmax
	 *            max number of slots that can be selected
	 * @param allowDeselect
	 * @return 0 for fail, 1 for choosen, 2 for taken off
	 */
	public int toggleSlot(int sdx, int color, int unit, int rmax, boolean allowDeselect)
	{
		hasChanges = true;

		if (counters[sdx] == 0xa0a0a0)
		{
			if (selectedRow < rmax && unit >= 0)
			{
				selectedRow++;
				counters[sdx] = color;

				return 1;
			}
		} else if (unit >= 0 && allowDeselect)
		{
			counters[sdx] = 0xa0a0a0;
			selectedRow--;

			return 2;
		}

		return 0;
	}

	/**
	 * Byte 8 of an entry holds the pair count and the pairs start at byte 9. With a count of 2,
	 * keys sit at bytes 9 and 11 and values at 10 and 12. Returns 0 when the key is not found.
	 */
	public int lookupUnitStat(int type, int value)
	{
		int i;
		for (i = 0; i < entries[type][8]; i++)
		{
			if (entries[type][9 + i * 2] == value)
			{
				return entries[type][9 + i * 2 + 1];
			}
		}

		return 0;
	}

	public byte[] obtainBuffer()
	{
		byte[] a;

		if (messages.size() > 0)
		{
			a = (byte[]) messages.elementAt(0);
			messages.removeElementAt(0);
		} else
		{
			a = new byte[2];
		}

		return a;
	}

	/**
	 * Reuses an entry for the same idx whose counter has reached 0. Otherwise it takes a recycled
	 * buffer from messages or a new 2-byte one. In both cases byte 1 gets the duration from
	 * entries[idx][6].
	 */
	public short acquireSlot(byte idx)
	{
		int i;

		for (i = activeList.size() - 1; i >= 0; i--)
		{
			byte[] data = (byte[]) activeList.elementAt(i);

			if (data[0] == idx && data[1] == 0)
			{
				data[1] = entries[idx][6];
				return (short) i;
			}
		}

		byte[] buf = obtainBuffer();
		buf[0] = idx;
		buf[1] = entries[idx][6];
		activeList.addElement(buf);
		return (short) (activeList.size() - 1);
	}

	public void indexBuildings()
	{
		int i;

		fillLayer(2, (byte) (-1));

		for (i = buildingCount - 1; i >= 0; i--)
		{
			boardCells[buildingEntries[i][0]][buildingEntries[i][1]][2] = (byte) i;
		}
	}

	public void assignTile(Hero hero)
	{
		// The building's previous owner loses its pieces first, then the active group gains them.
		cancelPlacement();

		byte idx = boardCells[hero.fields[1]][hero.fields[2]][2];

		// no building here, nothing to switch
		if (idx != -1)
		{
			byte oldOwner = buildingEntries[idx][3];
			byte index = buildingEntries[idx][2];

			if (oldOwner != -1)
			{
				animations[oldOwner].revertPieces(index);
			}

			buildingEntries[idx][3] = (byte) hero.fields[3];

			animations[activeScreen].applyToPieces(index);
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
		return x >= 0 && x < mapWidth && y >= 0 && y < mapHeight;
	}

	public void fillLayer(int layer, byte val)
	{
		int i, j;
		// Always clears a fixed 20 x 20 area whatever the map size, so boardCells must be at least
		// that large.
		for (i = 19; i >= 0; i--)
		{
			for (j = 19; j >= 0; j--)
			{
				boardCells[i][j][layer] = val;
			}
		}
	}

	public void loadTileStats(int x, int y)
	{
		byte idx = boardCells[x][y][2];

		if (idx != -1)
		{
			// Writes into the shared headerBytes. prepareMoveAt adds these values and commitMoveAt
			// subtracts them again, so both must see the same tile.
			byte[] row = statusRows[buildingEntries[idx][2]];
			headerBytes[2] = row[4];
			headerBytes[4] = row[5];
		} else
		{
			headerBytes[2] = moveRanges[terrainClass(x, y)][0];
			headerBytes[4] = 0;
		}
	}

	public void prepareMove(Hero hero)
	{
		prepareMoveAt(hero, 0);
	}

	public void prepareMoveAt(Hero hero, int param)
	{
		startMove(hero, param);

		loadTileStats(toCell(hero.x), toCellIndex(hero.y));

		hero.applyBonuses(headerBytes, 0);
	}

	public void startMove(Hero hero, int slot)
	{
		short idx = hero.fields[4];

		if (!hero.isMage())
			hero.equipItem(slot);

		hero.equipItem(2);
	}

	public void commitMove(Hero hero)
	{
		commitMoveAt(hero, 0);
	}

	public void commitMoveAt(Hero hero, int param)
	{
		finishMove(hero, param);

		loadTileStats(toCell(hero.x), toCellIndex(hero.y));

		hero.removeBonuses(headerBytes, 0);
	}

	public void finishMove(Hero hero, int slot)
	{
		short idx = hero.fields[4];

		if (!hero.isMage())
			hero.useItem(slot);

		hero.useItem(2);
	}

	/**
	 * Advances the time of a slot entry and removes it once it runs out
	 */
	public boolean tickSlot(Hero hero, int slot)
	{
		byte[] b = hero.slots[slot];

		if (b != null)
		{
			byte type = b[0];

			// entries without duration never run out
			if (entries[type][6] == 0)
			{
				return false;
			}

			// Byte 1 counts down once per call, and the item is removed when it reaches 0.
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
		// Any negative value in layer 3, including -1, refuses entry. A tile held by another unit
		// also refuses; the hero's own tile is accepted.
		if (boardCells[x][y][3] < 0)
		{
			return false;
		}

		// an unit on the tile?
		byte rdx = boardCells[x][y][1];

		if (rdx != -1)
		{
			if (rdx != hero.fields[0])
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
			byte rdx = boardCells[x][y][1];

			if (rdx != -1)
			{
				Hero occHero = units[rdx];
				// Class 4 passes through any unit. Other classes are blocked by units whose group
				// flag is 0 toward their own. A building of type 10 always blocks.
				if (hero.fields[4] != 4 && animations[hero.fields[3]].flags[occHero.fields[3]] == 0)
				{
					// can't pass
					return 0x7f;
				}
			}
		}

		byte idx = boardCells[x][y][2];

		if (idx != -1)
		{
			if (buildingEntries[idx][2] == 10)
			{
				return 0x7f;
			}
		}

		return moveRanges[terrainClass(x, y)][1];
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

	public final void restartLevel()
	{
		resetState();

		playSound(11, 1);

		try
		{
			// A failed load is ignored and the level is still started.
			loadLevel(bonusLevel, true);
		} catch (Exception e)
		{
		}

		inCombat = false;
		startLevel(0);
	}

	public void startLevel(int newMode)
	{
		activeIndex = -1;

		elapsedTicks = 0;
		zoomDelay = 0;

		mode = newMode;

		resetViewport();

		activeScreen = -1;
		setStage((short) 31);

		needsInit = false;
	}

	public void loadLevel(int level, boolean full) throws Exception
	{
		activeIndex = -1;
		battleOver = false;
		gameOver = false;

		fillLayer(1, (byte) (-1));
		fillLayer(3, (byte) (-1));

		((UnitController) animations[1]).clearQueues();
		((UnitController) animations[2]).clearQueues();

		// open the file of the level
		InputStream in = this.getClass().getResourceAsStream("/level" + level);

		DataInputStream din = new DataInputStream(in);

		// read map size
		mapWidth = (short) din.readByte();
		mapHeight = (short) din.readByte();

		// Tiles are 22 pixels. The camera limit subtracts the 176 x 208 screen, so a 10-tile-wide
		// map gives 220 px and maxCameraX 44.
		pixelWidth = (short) (mapWidth * 22);
		mapHeight2 = (short) (mapHeight * 22);

		maxCameraX = (short) (pixelWidth - 176);
		maxCameraY = (short) (mapHeight2 - 208);

		// read the static map
		int i, j;
		// The file stores rows (y outer) but cells are indexed [x][y]. defaultChar is added to
		// every tile value.
		for (i = 0; i < mapHeight; i++)
			for (j = 0; j < mapWidth; j++)
				boardCells[j][i][0] = (byte) (defaultChar + din.readByte());

		// read static buildings
		buildingCount = din.read();

		for (i = 0; i < buildingCount; i++)
			for (j = 0; j < 4; j++)
				buildingEntries[i][j] = (byte) din.read();

		// Assumes units holds at least 40 heroes.
		for (i = 39; i >= 0; i--)
		{
			Hero hero = units[i];

			if (hero.fields[3] != 0)
			{
				hero.setMode((short) 3);
			} else
			{
				hero.refreshEquipment();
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

			animations[alliancePairs[i][0]].flags[alliancePairs[i][1]] = (byte) j;
			animations[alliancePairs[i][1]].flags[alliancePairs[i][0]] = (byte) j;
		}

		// load the characteristics of the groups
		animations[1].load(din, false);
		animations[2].load(din, false);

		attackRuleCount = din.readByte();
		readRules(din, attackRules, attackRuleCount);

		extraDataCount = din.readByte();
		readRules(din, extraData, extraDataCount);

		indexBuildings();

		activeScreen = 0;

		// now read messages
		int a;
		// The length is masked to 0..255, which always fits the 255-byte message buffer.
		int l = 0xff & din.readByte();

		for (a = 0; a < l; a++)
		{
			messageBuffers[1][a] = din.readByte();
		}

		// read starting points
		gridY = 0;
		// Must be at most 8, the number of rows in constants. gridY ends up as the number of
		// starting points.
		byte pointCount = din.readByte();

		for (i = 0; i < pointCount; i++)
		{
			constants[gridY][0] = din.readByte();
			constants[gridY][1] = din.readByte();
			gridY++;
		}

		allowAll = skipReservedIndex(bonusLevel) >= 9;

		// the rest is only read when entering a level fresh
		if (full)
		{
			alertLevel = din.readByte();
			alertFlag = din.readByte();

			animations[0].load(din, false);
			animations[0].refreshPieces();

			// Each unit of this byte is worth 50 points, so a byte of 3 adds 150.
			score += din.read() * 50;

			j = din.read();
			for (i = 0; i < j; i++)
			{
				byte v = (byte) din.read();
				addToList(inventory, acquireSlot(v));
			}

			l = 0xff & din.readByte();

			for (a = 0; a < l; a++)
			{
				messageBuffers[0][a] = din.readByte();
			}

			if (allowAll)
			{
				difficulty++;
			}
		}

		refillLists(skipReservedIndex(level));

		// initialize the units on screen
		redrawBoard();

		in.close();

		moveCursor(0, 0, 22);
	}

	public final void drawSlot(Graphics g, int x, int y, int idx)
	{
		Hero hero = units[idx];

		// Raises the effect label above the unit by the tile height plus 12 pixels. effectTimer
		// shifts it back down.
		y = y - 22 - 12 + hero.effectTimer;

		int tx = x + 10;

		if (hero.effectTimer != 0)
		{
			g.setClip(0, 0, 176, 208);

			g.setColor(palette[8]);
			g.fillRect(tx - 3, y + 1, 17, 9);

			// effect
			g.drawImage(icons2[hero.effectId], tx, y, 24);
			// amount
			drawBytes(g, hero.effectAmount, tx + 6, y, 1, false, palette[0]);
		}
	}

	public void drawUnitAt(Graphics g, Hero hero, int x, int y)
	{
		drawUnit(g, x, y, hero.fields[4], hero.getFrame(false), hero.fields[3], 4 | 0x20);
	}
}
