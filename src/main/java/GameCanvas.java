import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class GameCanvas extends FullCanvas implements Runnable {

	// Key codes and the bit each one sets in the held-keys mask
	public int[] keyCodes = {52, -3, 54, -4, 50, -1, 56, -2, 53, -5, 49, 51, 55, 57, -6, -7, 35, 42, 48, -11};
	/**
	 * Each code's bit sits at the same index. The digit keys 1, 3, 7 and 9 set two direction bits
	 * at once (5 is 1|4, 10 is 2|8), so they act as diagonals.
	 */
	public int[] keyBits = {1, 1, 2, 2, 4, 4, 8, 8, 16, 16, 5, 6, 9, 10, 32, 64, 128, 256, 512, 1024};
	/**
	 * Bit mask of the keys held now, written by the key callbacks and read by the game thread each
	 * frame.
	 */
	public short scrollOffset;
	/**
	 * The held-key mask as it stood when input was last handled.
	 */
	public short pageIndex;
	public boolean paused;
	public static long frameTime;
	public long elapsedTime;
	public Thread thread = null;
	/**
	 * True ends the game loop, so run() keeps going only while this is false.
	 */
	public boolean running;
	public Random random = new Random(System.currentTimeMillis());
	public SelectionGrid menuLayer;
	public SelectionGrid boardMenu;
	public SelectionGrid infoLayer;
	public SelectionGrid attackerPanel;
	public SelectionGrid helpLayer;
	public SelectionGrid defenderPanel;
	public SelectionGrid scorePanel;
	public SelectionGrid confirmLayer;
	public SelectionGrid buttonPanel;
	public SelectionGrid menu;
	public SelectionGrid bottomPanel;
	public boolean dirty;
	public SelectionGrid activeMenu;
	public int pendingRedraw;
	public int activeAlign;
	public boolean hasChanges;
	public int frame2;
	public final byte[][] pathBuffer = new byte[10][2];
	public int frame;
	public Hero currentPiece;
	public final byte[][] pairTable = new byte[2][2];
	public final byte[] indexMap = {0, 1};
	public Hero[] units;
	public final byte[][] directionOffsets = new byte[8][2];
	public int gridY;
	public byte[] targetIds;
	public int targetCount;
	public int targetCursor;
	public int activeIndex;
	public int lastUnit;
	public Hero defenderUnit;
	public Hero actingUnit;
	public int[] counters = new int[13];
	public int selectedCount;
	public final int[] directionBits = {4, 1, 8, 2};
	public byte[][] pieceGroups = new byte[0][];
	public final byte[] bonusKinds = {4, 5};
	public Vector activeList;
	public final Vector messages = new Vector();
	public final byte[][] unitTable = {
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
	public final byte[][] slotTable = new byte[20][4];
	public static int sharedCounter;
	public byte[][][] boardCells;
	public final byte[][] rangeTable = {{0, 1}, {-1, 2}, {3, 3}, {0, 1}, {0, 127}, {0, 1}, {0, 1}, {1, 2}, {0, 127}, {0, 127}};
	public final byte[] headerBytes = {2, 0, 0, 6, 0};
	public static int screenCount = 0;
	public final byte[][] alliancePairs = {{0, 1}, {0, 2}, {1, 2}};
	public long deadlineTime;
	public byte turnPhase;
	public byte moveSpeed = 1;
	public int bonusLevel;
	public int dataOffset;
	public int turnCount;
	public int turnLimit;
	public byte alertLevel;
	public byte statusCode;
	public boolean canRecruit;
	public short currentStage;
	public short nextScreen;
	public short previousStage;
	public int lives;
	public boolean gridVisible;
	public boolean hintsVisible;
	public boolean autoEndTurn;
	public UnitGroup[] unitGroups;
	public final int[] frameIndices = {29, 35, 32, 38};
	public int playerSide;
	public int counter;
	public boolean endPending;
	public static final byte[] argCounts = {5, 1, 3, 0, 0, 2, 2, 2, 1, 2, 1};
	public static final byte[][] messageBuffers = new byte[2][255];
	public int elapsedTicks;
	public int scrollPixels;
	public byte[] opArgs = new byte[6];
	public int mode;
	public static GameCanvas instance;
	public Image[] icons;
	public Image backImage;
	public Image backgroundImage;
	public Image bannerImage;
	public Image[] backBuffers = new Image[2];
	public Graphics[] backGraphics = new Graphics[2];
	public int viewX;
	public int viewY;
	public int viewWidth;
	public int viewHeight;
	public int scrollStep;
	public int cursorX2;
	public int cursorY;
	public int originX;
	public int originY;
	public short mapFlags;
	public short mapWidth;
	public short mapHeight;
	public short lastKey;
	public short soundId;
	public short soundDelay;
	public long idleTime;
	public long lastRepeat;
	public short clickState;
	public int baseIndex;
	public int endIndex;
	public int armyIndex;
	public int animTimer;
	public int auxBase;
	public int midIndex;
	public int lowIndex;
	public byte pendingCode;
	public final Hero[] activeUnits = new Hero[2];
	public final boolean[] attackFlags = new boolean[2];
	public long deadlineTick;
	public byte hintLevel;
	public boolean isMelee;
	public int pendingHits;
	public int menuIndex;
	public int attackRange;
	public long blinkTime;
	public boolean blinkOn = true;
	public boolean clearPending = false;
	public byte fadeStep = 0;
	public short lastReadValue;
	public short[][][][] spawnTable;
	public byte[][] soundData = new byte[10][];
	public short[] soundLengths = new short[10];
	public short[][][][] animFrames;
	public int[][][] alertRules = {{{100, 0, 10}, {9, 1, 6}, {2, 2, 10}, {0, 3, 10}}, {{1, 0, 10}, {9, 1, 6}, {3, 2, 10}, {0, 3, 10}, {101, 4, 10}}, {{4, 0, 8}, {100, 1, 10}, {9, 2, 6}, {2, 3, 10}}, {{4, 0, 8}, {9, 1, 6}}, {{0, 0, 10}, {9, 1, 6}, {3, 2, 10}}, {{6, 0, 2}}, {{7, 0, 4}}, {{1, 0, 10}, {0, 1, 10}, {101, 2, 10}}, {{4, 0, 8}, {9, 1, 6}, {3, 2, 10}, {0, 3, 10}}, {{1, 0, 10}, {100, 1, 10}, {9, 2, 6}, {2, 3, 10}, {101, 4, 10}}};
	public int phaseDuration;
	public byte flipMask;
	public Image[] effectImages;
	public short[][] actionSlots = new short[2][6];
	public int queueLength;
	public byte[] marks = new byte[2];
	public Hero targetHero;
	public Hero selectedHero;
	public int[] actionCounts = new int[2];
	public boolean confirmPending;
	public boolean needsInit;
	public boolean inCombat = false;
	public int countdown;
	public Vector attackQueues[] = new Vector[10];
	public Vector[] defenseQueues = new Vector[10];
	public Vector[] itemLists;
	public short pendingStage;
	public int pieceSlot;
	public short[][][] effectTable = new short[0][][];
	public final int[] layoutSizes = {3, 5, 4};
	public byte[] deckOrder = new byte[0];
	public short[] glyphCodes = {57, 43, 56, 44, 45, 42, 49, 46, -1, 55};
	public short score = 0;
	public byte[] digitBuffer = new byte[8];
	public byte optionCount;
	public int availableCount;
	public int cursor;
	public int listTop;
	public int listIndex;
	public int activePlayer;
	public int passCount;
	public int choice;
	public boolean listDirty;
	public byte difficulty;
	public int[] palette = {16777215, 16776960, 16601425, 4521800, 10066329, 5341949, 12085244, 16748871, 2170137, 11695415, 10502410};
	public final int[] cardCodes = {81, 84, 87, 90, 93, 96, 99, 102, 103, 104, 105};
	public byte[][] frameData = new byte[11][];
	public short[] frameSizes = new short[11];
	public int landmarkCount;
	public int extraCount;
	public final byte[][] cellBuffer = new byte[8][25];
	public final byte[][] cellCodes = new byte[8][25];
	public boolean battleOver;
	public byte[][][] hitFrames = new byte[7][3][];
	public byte[] hitCounts = new byte[7];
	private byte[] imageBuffer = new byte[12300];
	private static int mapSeed;
	private byte[] paletteBuffer = new byte[130];
	private static int readCount;
	public int[] chunkOffsets = new int[10];
	private byte[] rowBuffer = new byte[120];
	private int lastCellRow;
	private int pendingAction;
	private int cachedY;
	private int panelY;
	private int overlayX;
	private byte[] tempBuffer;
	private short lastStateCode;
	private static short fillCode;
	public final String playerStoreName;
	public final String optionStoreName;
	public String saveName;
	public RecordStore recordStore;
	public short menuCursor;
	public short minCursor;
	public short maxCursor;
	public short lastResult;
	public short frameIndex;
	public short cursorX;
	public short scrollLimit;
	public short targetIndex;
	/**
	 * Non-zero while an overlay owns all keys; the value selects how keys are handled and how it
	 * closes.
	 */
	public short mode3;
	private short lastCounter;
	public int landmarkLevel;
	public int starCount;
	public int overlayIcon;
	public short spawnType;
	public short returnStage;
	public int cellCount;
	public int lastAction;
	public int tileCount;
	public short[] cellTiles;
	public short[] slotCounts;
	public short[] cellFlagsHi;
	public int[] paletteIndex;
	public byte pendingFlags;
	public int saveDepth;
	public boolean isLoading;
	public boolean soundPlaying;
	public Player[] players;
	public int currentSound;
	public int iconBase;
	public int battleTurn;
	public short[] rowOffsets;
	public short[] gridSlots;
	public byte[] spriteBytes;
	public short[] spriteOffsets;
	public byte[] unitBytes;
	public byte[] codeBuffer;
	public byte spriteFlag;
	public int[] colorTable;
	public short baseRegister;
	public short baseOffset;
	public static StringBuffer logBuffer;
	public short[] glyphOffset;
	public byte[] glyphData;
	public byte[] glyphBytes;

	public void start2() {
		try {
			thread = new Thread(this);
			thread.start();
			// run() loops only while this is false.
			running = false;
			setStage((short) 20);
			Display.getDisplay(GM.instance).setCurrent(this);
		} catch (Exception exception) {
		}
	}

	public void resume() {
		paused = false;
		hasChanges = true;
	}

	/**
	 * Frees the off-screen buffers while hidden. resume sets hasChanges so the next frame treats
	 * the screen as changed.
	 */
	public void pause() {
		paused = true;
		releaseBuffers();
	}

	public void hideNotify() {
		pause();
	}

	public void showNotify() {
		resume();
	}

	public void run() {
		while (!running) {
			frameTime = System.currentTimeMillis();
			// While paused no frame runs, but the thread still wakes every 50 ms.
			if ((frameTime >= elapsedTime) && !paused) {
				// The next frame is due 62 ms after this one, and the loop below sleeps 50 ms each
				// pass. A quick frame at t=0 gives checks at about 50 ms (too early) and 100 ms,
				// so frames land roughly every 100 ms.
				elapsedTime = frameTime + 62L;
				soundPlaying = false;
				// Stage 10 ends the program: the loop is stopped, buffers freed, then the MIDlet
				// asks to be destroyed.
				if (currentStage == 10) {
					running = true;
					releaseBuffers();
					thread = null;
					((MIDlet) GM.instance).notifyDestroyed();
				} else {
					handleInput();
					updateFrame();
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

	public void selectCurrentItem() {
		// Layer 1 of a board cell holds the piece id there, negative when empty. An empty cell
		// falls back to the first piece of group 0.
		activePlayer = boardCells[toCell(cursorX2)][toCellIndex(cursorY)][1];
		if (activePlayer < 0) {
			activePlayer = unitGroups[0].pieceIndices[0];
		}
		setStage((short) 506);
	}

	public void keyPressed(int code) {
		// Codes not in the table are ignored. Each code appears once, so the scan direction does
		// not matter.
		for (int i = keyCodes.length - 1; i >= 0; i--) {
			if (code == keyCodes[i]) {
				scrollOffset |= keyBits[i];
				return;
			}
		}
	}

	public void keyReleased(int code) {
		for (int i = keyCodes.length - 1; i >= 0; i--) {
			if (code == keyCodes[i]) {
				// Clears every bit the key set, even a bit another still-held key shares, such as
				// an arrow and a diagonal digit.
				scrollOffset &= ~keyBits[i];
				return;
			}
		}
	}

	public void handleInput() {
		// Held keys scroll the text stages continuously
		if ((scrollOffset != 0)
				&& (mode3 == 0)) {
			// Runs every frame a direction is held, not only on a change. Up wins when up and down
			// are both held, and the cursor stays within minCursor to maxCursor.
			switch (currentStage) {
				case 62:
				case 63:
					if ((scrollOffset & 4) != 0) {
						menuCursor--;
						if (menuCursor < minCursor) {
							menuCursor = minCursor;
						}
					} else if ((scrollOffset & 8) != 0) {
						menuCursor++;
						if (menuCursor > maxCursor) {
							menuCursor = maxCursor;
						}
					} else {
						break;
					}
					hasChanges = true;
					advanceFrames(menuCursor);
					break;
				default:
					break;
			}
		}
		// Input is handled only when the mask changes. A key pressed and released between two
		// frames leaves no trace and is never seen.
		if (pageIndex != scrollOffset) {
			// Keys pressed since the previous frame
			short act = (short) (pageIndex ^ scrollOffset);
			// Xor of the previous and current masks, then and with the current, keeps only new
			// presses. With 4 held before and 4|16 now, xor gives 16 and the and keeps 16.
			act &= scrollOffset;
			handled: {
				if (act != 0) {
					// An open overlay takes every key, and the stage handlers below are skipped.
					if (mode3 != 0) {
						switch (mode3) {
							case 1:
							case 5:
								if ((act & 32) != 0) {
									resumeFromPending();
								} else if (act == 4) {
									if (frameIndex > 0) {
										frameIndex = 0;
									} else {
										menuCursor--;
										if (menuCursor < minCursor) {
											menuCursor = minCursor;
										}
									}
								} else if ((act == 8)
										|| ((act & 64) != 0)) {
									// A non-negative lastResult jumps straight to that frame.
									// Otherwise the cursor advances, and stepping past maxCursor
									// closes the overlay.
									if (lastResult >= 0) {
										frameIndex = lastResult;
									} else {
										menuCursor++;
										if (menuCursor > maxCursor) {
											menuCursor = maxCursor;
											resumeFromPending();
										} else {
											frameIndex = 0;
										}
									}
								}
								break;
							case 2:
								resumeFromPending();
								break;
							case 3:
								if ((act & 64) != 0) {
									resumeFromPending();
								}
								break;
							case 4:
								if ((act & 64) != 0) {
									// The stage is set before the overlay is closed.
									setStage(returnStage);
									resumeFromPending();
								} else if ((act & 32) != 0) {
									setStage(spawnType);
									resumeFromPending();
								}
								break;
							default:
								break;
						}
					} else {
						// Cases that break out of the handled block are finished. Cases that only
						// break reach the shared tab handling after the switch.
						switch (currentStage) {
							case 26:
								setStage((short) 60);
								break handled;
							case 29:
								// Only side 0 moves the cursor and picks pieces. On any other side
								// only bit 64 acts, by setting inCombat.
								if (playerSide == 0) {
									setDirection(scrollOffset);
									// These tests are independent, so a press carrying several
									// bits runs every matching action in turn.
									if ((act & 128) != 0) {
										setStage((short) 513);
									}
									if ((act & 32) != 0) {
										fillLayer(3, (byte) -1);
										setStage((short) 65);
									}
									if ((act & 16) != 0) {
										fillLayer(3, (byte) -1);
										int cX = toCell(cursorX2);
										int cY = toCellIndex(cursorY);
										byte pID = boardCells[cX][cY][1];
										// A piece is taken up only when stats 25 and 30 are equal,
										// and made active only when it belongs to playerSide.
										// Distances are computed for either side.
										if ((pID != -1)
												&& (units[pID].stats[25] == units[pID].stats[30])) {
											computeDistances(units[pID]);
											if (units[pID].stats[3] == playerSide) {
												activeIndex = pID;
												setStage((short) 501);
											}
										}
										resetViewport();
									}
									if ((act & 256) != 0) {
										setStage((short) 30);
									}
									if ((act & 512) != 0) {
										selectCurrentItem();
									}
								}
								if ((act & 64) != 0) {
									if (playerSide == 0) {
										if (canRecruit) {
											advanceTurn();
										} else {
											int next;
											fillLayer(3, (byte) -1);
											// With no active unit the search starts at 0. When no
											// further actor is found, the current one is kept.
											if (activeIndex == -1) {
												activeIndex = findNextActor(0);
											} else {
												next = findNextActor(activeIndex);
												if (next != -1) {
													activeIndex = next;
												}
											}
											if (activeIndex != -1) {
												setOrigin(
														toCell(units[activeIndex].posX),
														toCellIndex(units[activeIndex].posY));
											}
										}
									} else {
										inCombat = true;
									}
								}
								break handled;
							case 30:
								if (((act & 64) != 0)
										|| ((act & 256) != 0)) {
									setStage((short) 29);
								}
								break handled;
							case 35:
								if ((act & 64) != 0) {
									inCombat = true;
								}
								break handled;
							case 55:
								if (playerSide == 0) {
									if ((act & 16) != 0) {
										inCombat = true;
									}
								}
								if ((act & 64) != 0) {
									inCombat = true;
								}
								if (inCombat) {
									lastAction = -1;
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
								handleAction(act);
								break handled;
							case 59:
								if ((act & 64) != 0) {
									setStage((short) 56);
								}
								if ((act & 15) != 0) {
									targetCursor++;
									// Wraps to the first target after the last.
									if (targetCursor >= targetCount) {
										targetCursor = 0;
									}
									Hero unit = units[targetIds[targetCursor]];
									scrollToCell(unit.posX, unit.posY, 22);
								}
								if ((act & 16) != 0) {
									if (!units[activeIndex].isMage()) {
										setStage((short) 503);
									} else {
										resolveCombat(activeIndex, targetIds[targetCursor], lastUnit);
									}
								}
								break handled;
							case 62:
							case 63:
								// Tests the held mask rather than new presses, so any change in
								// the mask while bit 16 or 64 is held leaves the stage.
								if (((scrollOffset & 16) != 0)
										|| ((scrollOffset & 64) != 0)) {
									setStage((short) 60);
								}
								break handled;
							case 100:
								if ((scrollOffset & 64) != 0) {
									pendingCode = 6;
									lastAction = -1;
								}
								break handled;
							case 160:
								if (playerSide != 0 && (act & 64) != 0) {
									inCombat = true;
								}
								break handled;
							case 210:
								if ((act & 64) != 0) {
									setStage((short) 29);
								}
								break handled;
							case 501:
								setDirection(scrollOffset);
								if ((act & 64) != 0) {
									units[activeIndex].setMode((short) 0);
									fillLayer(3, (byte) -1);
									setStage((short) 29);
								}
								if ((act & 16) != 0) {
									int cX = toCell(cursorX2);
									int cY = toCellIndex(cursorY);
									// The unit moves only onto a tile canEnterTile accepts;
									// otherwise the press does nothing.
									if (canEnterTile(units[activeIndex], cX, cY)) {
										moveUnit(units[activeIndex], cX, cY);
									}
								}
								break handled;
							case 503:
								if (((act & 32) != 0)
										|| ((act & 16) != 0)) {
									resolveCombat(activeIndex, targetIds[targetCursor], lastUnit);
								} else if ((act & 64) != 0) {
									setStage((short) 59);
								}
								break handled;
							case 506:
								// Stage 506 has no keys of its own and goes straight to the shared
								// tab handling. 509 does too, unless bit 64, or bit 16 in tab 0,
								// was handled.
								break;
							case 509:
								if ((act & 64) != 0) {
									setStage((short) 508);
									break handled;
								}
								if ((act & 16) != 0 && passCount == 0) {
									selectSlot(cursor);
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
								if ((act & 64) != 0) {
									setStage(pendingStage);
									break handled;
								}
								if ((act & 32) != 0) {
									setStage((short) 511);
									break handled;
								}
								if ((act & 16) != 0) {
									// Picking needs a non-empty list and a zero in column 5 of the
									// effectTable row for the cursor's on-screen place, which is
									// cursor minus listTop.
									if (itemLists[listIndex].size() > 0 && effectTable[5][cursor - listTop][5] == 0) {
										if (pendingStage == 509) {
											// Looked up before the item is applied or removed,
											// while itemAt still finds it at the cursor.
											short itemIndex = (short) activeList.lastIndexOf(itemAt(itemLists, listIndex, cursor));
											if (currentStage == 511) {
												applySelection();
											} else {
												removeItem(itemLists, listIndex, cursor);
											}
											// With anchor value 252 the slot's old item is passed
											// to releaseItem after the new one is set. With 250
											// the slot is only filled.
											if (menu.values[menu.anchor] == 252) {
												byte[] oldItem = units[activePlayer].slots[pieceSlot];
												units[activePlayer].setSlot(pieceSlot, itemIndex);
												releaseItem(attackQueues, activeList.lastIndexOf(oldItem));
											} else if (menu.values[menu.anchor] == 250) {
												units[activePlayer].setSlot(pieceSlot, itemIndex);
											}
											setStage((short) 509);
										} else if (currentStage == 510) {
											if (!equipItem(itemAt(itemLists, listIndex, cursor))) {
												rejectSelection();
											}
										} else {
											confirmSelection();
										}
									}
									break handled;
								}
								if (moveCursor(act, itemLists[listIndex].size())) {
									scrollList(itemLists, listIndex, listTop);
									prepareMove(itemAt(itemLists, listIndex, cursor));
									trimList(itemLists, listIndex);
									break handled;
								}
								if ((act & 1) != 0) {
									listIndex--;
									listIndex = wrapListIndex(itemLists, listIndex);
									break handled;
								}
								if ((act & 2) != 0) {
									listIndex++;
									listIndex = wrapListIndex(itemLists, listIndex);
								}
								break handled;
							case 513:
								if ((act & 64) != 0) {
									setStage((short) 29);
									break handled;
								}
								if ((act & 2) != 0) {
									changePage(1);
									break handled;
								}
								if ((act & 1) != 0) {
									changePage(-1);
									break handled;
								}
								if (moveCursor(act, optionCount)) {
									applyOption();
								}
								break handled;
							default:
								break handled;
						}
						// Shared handling of the tabbed detail screens
						if (((act & 512) == 0)
								&& ((act & 64) == 0)) {
							if ((act & 32) != 0) {
								activePlayer = findNextUnit(activePlayer, currentStage == 506);
								cycleTab(passCount);
							} else if (moveCursor(act, availableCount)) {
								switch (passCount) {
									case 0:
										prepareMove(units[activePlayer].slots[cursor]);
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
								passCount = cycleTab(passCount - 1);
							} else if ((act & 2) != 0) {
								passCount = cycleTab(passCount + 1);
							}
						} else {
							setStage(nextScreen);
						}
					}
				}
			}
			// Keys released since the previous frame
			if ((short) ((pageIndex ^ scrollOffset) & pageIndex) != 0 && mode3 == 0) {
				switch (currentStage) {
					case 29:
					case 501:
						clickState = scrollOffset;
						break;
					default:
						break;
				}
			}
			// Kept for the next frame's comparison.
			pageIndex = scrollOffset;
		}
	}

	public void clearActive() {
		// Mode 5 is set before activeIndex is reset, because the call goes through
		// units[activeIndex].
		units[activeIndex].setMode((short) 5);
		fillLayer(3, (byte) -1);
		activeIndex = -1;
		setStage((short) 29);
		refresh();
	}
}
