import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public class GameCanvas extends FullCanvas implements Runnable {

    public int[] keyCodes = {52, -3, 54, -4, 50, -1, 56, -2, 53, -5, 49, 51, 55, 57, -6, -7, 35, 42, 48, -11};
    public short subState;
    public boolean paused;
    public static long lastTick;
    public Thread thread = null;
    public boolean running;
    public Menu mainMenu;
    public Menu menu;
    public boolean soundOn;
    public Menu activeMenu;
    public int menuTop;
    public int activeAlign;
    public boolean hasChanges;
    public Hero[] units;
    public int activeIndex;
    public Hero selectedUnit;
    public int[] counters = new int[13];
    /**
     * Indexed [column][row][layer]; layer 0 is the tile index into bannerImage.
     */
    public byte[][][] boardCells;
    public boolean gameOver;
    public short lastStage;
    public short nextStage;
    public Faction[] animations;
    public int activeScreen;
    public int turnNumber;
    public static GameCanvas instance;
    public Image[] icons2;
    public Image mainImage;
    public Image backgroundImage;
    public Image bannerImage;
    // two off-screen buffers, swapped when the map scrolls
    public Image[] backBuffers = new Image[2];
    public Graphics[] backGraphics = new Graphics[2];
    public int bufferIndex;
    public int viewX;
    public int viewY;
    public int cameraX;
    public int cameraY;
    public int stateParam;
    public short mapWidth;
    public short mapHeight;
    public int battleTextId;
    public byte battlePhase;
    public int queuedValue;
    public boolean showOpponent = true;
    public boolean flashPending = false;
    public byte shakeOffset = 0;
    public short[][][][] animFrames;
    public byte[][] spriteData = new byte[10][];
    public short[] spriteDataOffsets = new short[10];
    public byte battleSpread;
    public Image[] battleImages;
    /**
     * Per side: [1] animation frame, [2] animation, [3] flag bits, [4] index into units.
     */
    public short[][] combatants = new short[2][6];
    public int attackerSide;
    public int[] combatantSprite = new int[2];
    public boolean confirmPending;
    public boolean needsInit;
    public boolean fastMode = false;
    public Vector[] activeLists;
    public short[][][] effectTable = new short[0][][];
    public byte groupCount;
    public int cursor;
    public int listIndex;
    public int passCount;
    public int[] palette = {16777215, 16776960, 16601425, 4521800, 10066329, 5341949, 12085244, 16748871, 2170137, 11695415,
            10502410};
    private int frameDelay;
    private int idleTicks;
    public final String playerStoreName;
    public final String optionsStoreName;
    public short cameraX2;
    public short lastResult;
    public short frameIndex;
    public short mode3;
    private short pendingKey;
    public int overlayIcon;
    public int overlayY;
    public int moveRange;
    public int lastAction;
    public int hintType;
    public int selectedOption;
    public short[] cellFlags;
    public short[] cellFlagsHi;
    public int[] anchorTable;
    public byte loopIndex;
    public int currentTrack;
    public Player[] sounds;
    public int trackState;
    public int loopCount;

    public void drawPanels(Graphics g) {
        g.setClip(0, 0, 176, 208);
        // attackerSide is 0 or 1; this picks the other side.
        int other = (attackerSide + 1) % 2;
        g.translate(0, 35 + shakeOffset);
        // the shake offset flips sign once, then settles at zero
        if (shakeOffset > 0) {
            shakeOffset = (byte) -shakeOffset;
        } else if (shakeOffset < 0) {
            shakeOffset = 0;
        }
        // The two halves sit at 88 minus and plus (spread - 10); at spread 0 their inner edges
        // cross by 20 px and the centre piece is added.
        g.drawImage(icons2[28], 88 - battleSpread + 10, 103, Graphics.RIGHT | Graphics.TOP);
        g.drawImage(icons2[28], 88 + battleSpread - 10, 103, Graphics.LEFT | Graphics.TOP);
        if (battleSpread == 0) {
            g.drawImage(icons2[27], 88, 103, Graphics.HCENTER | Graphics.TOP);
        }
        // The other side is hidden only in phase 5 when flag 4 is clear and showOpponent is false.
        if (battlePhase != 5 || (combatants[attackerSide][3] & 4) != 0 || showOpponent) {
            drawCombatant(g, other);
        }
        drawCombatant(g, attackerSide);
        // Clears all translation, including the shake, before the fixed-position panels.
        g.translate(-g.getTranslateX(), -g.getTranslateY());
        g.setClip(0, 0, 176, 208);
        g.setColor(16777215);
        // Panels slide outward as battleSpread grows: x is 38 - spread and 98 + spread.
        drawUnitPanel(g, combatants[0][4], 38 - battleSpread, 180);
        g.setClip(0, 0, 176, 208);
        drawUnitPanel(g, combatants[1][4], 98 + battleSpread, 180);
        if (flashPending) {
            g.setClip(0, 0, 176, 208);
            fillScreen(g, 16777215);
            flashPending = false;
            // The flash lasts one frame; unless the attacker's stats[4] is 6 it starts a shake of
            // 1, then -1, then 0.
            if (units[combatants[attackerSide][4]].stats[4] != 6) {
                shakeOffset = 1;
            }
        }
        switch (battlePhase) {
            case 0:
                if ((combatants[attackerSide][3] & 0x40) != 0) {
                    drawIconAt(g, 152, 88, 30, 1, 16777215);
                }
                break;
            case 5:
                {
                    int textId;
                    if ((combatants[attackerSide][3] & 8) != 0) {
                        textId = 150;
                    } else if ((combatants[attackerSide][3] & 0x10) != 0) {
                        textId = 151;
                    } else {
                        if ((combatants[attackerSide][3] & 4) == 0) {
                            break;
                        }
                        textId = 149;
                    }
                    drawIconAt(g, textId, 88, 30, 1, 16777215);
                    break;
                }
            case 7:
                {
                    g.setClip(0, 0, 176, 208);
                    drawPaged(g, battleTextId, 0, 88, 80, 117, 40, 1, 16777215);
                }
            // Phase 7 runs on into phase 6, so it shows its own text above text 153 and the
            // command list.
            case 6:
                {
                    drawPaged(g, 153, 0, 88, 60, 117, 40, 1, 16777215);
                    g.setClip(0, 0, 176, 208);
                    drawCommands(g, effectTable[10]);
                    break;
                }
            default:
                break;
        }
    }

    public void drawCombatant(Graphics g, int side) {
        short frame = combatants[side][1];
        // A negative frame or flag 0x80 hides this side.
        if (frame >= 0 && (combatants[side][3] & 0x80) == 0) {
            DirectUtils.getDirectGraphics(g);
            // The 88 terms cancel, so the shift equals battleSpread; side 0 moves left and side 1
            // right by that much.
            int shift = battleSpread + 88 - 88;
            if (side == 1) {
                shift = -shift;
            }
            g.translate(-shift, 0);
            short anim = combatants[side][2];
            // Piece count is the next frame's start entry minus this frame's, so each animation
            // needs one closing entry after its last frame. Pieces are drawn last to first, which
            // leaves entry 0 on top.
            for (int part = animFrames[side][anim][frame + 1][0] - animFrames[side][anim][frame][0] - 1; part >= 0; part--) {
                int entry = animFrames[side][anim][frame][0] + part;
                // Each frame entry is three unsigned bytes after the sprite's offset: piece index,
                // x, y.
                int px = spriteData[combatantSprite[side]][spriteDataOffsets[combatantSprite[side]] + 3 * entry + 1] & 0xff;
                int py = spriteData[combatantSprite[side]][spriteDataOffsets[combatantSprite[side]] + 3 * entry + 2] & 0xff;
                int piece = spriteData[combatantSprite[side]][spriteDataOffsets[combatantSprite[side]] + 3 * entry + 0] & 0xff;
                if (side == 0) {
                    // The sprite data starts with four unsigned bytes per piece: source x, source
                    // y, width, height. The clip cuts that piece out of the whole sheet.
                    g.setClip(px, py, spriteData[combatantSprite[side]][4 * piece + 2] & 0xff,
                            spriteData[combatantSprite[side]][4 * piece + 3] & 0xff);
                    g.drawImage(battleImages[side], px - (spriteData[combatantSprite[side]][4 * piece + 0] & 0xff),
                            py - (spriteData[combatantSprite[side]][4 * piece + 1] & 0xff), Graphics.LEFT | Graphics.TOP);
                } else {
                    // the second side is placed mirrored from the right edge
                    g.setClip(176 - px - (spriteData[combatantSprite[side]][4 * piece + 2] & 0xff), py,
                            spriteData[combatantSprite[side]][4 * piece + 2] & 0xff,
                            spriteData[combatantSprite[side]][4 * piece + 3] & 0xff);
                    // Anchored by its right edge, the sheet shows columns counted from its right
                    // side: with source x 10, width 20 and a 100 px wide sheet, columns 70 to 90
                    // appear.
                    g.drawImage(battleImages[side], 176 - px + (spriteData[combatantSprite[side]][4 * piece + 0] & 0xff),
                            py - (spriteData[combatantSprite[side]][4 * piece + 1] & 0xff), Graphics.RIGHT | Graphics.TOP);
                }
            }
            // Undoes the shift so the next combatant starts unshifted.
            g.translate(shift, 0);
        }
    }

    public GameCanvas() {
        playerStoreName = "PlSt";
        optionsStoreName = "OpSt";
        pendingKey = -1;
        lastAction = -1;
        hintType = -1;
        selectedOption = 0;
        anchorTable = new int[]{4, 8, 1, 20, 24, 36, 40, 3};
        loopIndex = 0;
        currentTrack = -1;
        sounds = new Player[16];
        trackState = 0;
        loopCount = 1;
        instance = this;
        for (int buf = 0; buf < 2; buf++) {
            // Both buffers are screen-sized, 176 by 208, the size every clip here assumes.
            backBuffers[buf] = Image.createImage(176, 208);
            backGraphics[buf] = backBuffers[buf].getGraphics();
        }
        bufferIndex = 0;
        nextStage = 0;
        lastStage = 0;
    }

    public void scrollBuffer() {
        int dcx = viewX - cameraX;
        int dcy = viewY - cameraY;
        if (dcx != 0 || dcy != 0) {
            int next = (bufferIndex + 1) % 2;
            backGraphics[next].setClip(0, 0, 176, 208);
            // The old frame is copied, shifted, into the spare buffer, which then becomes current;
            // the strip left uncovered is repainted next.
            backGraphics[next].drawImage(backBuffers[bufferIndex], dcx, dcy, 0);
            bufferIndex = next;
            // This recomputes the same delta, so viewX and viewY must still hold the old position;
            // they are updated only afterwards.
            flushDirty();
            viewX = cameraX;
            viewY = cameraY;
        }
    }

    public void redrawTiles(int tx, int ty, int tw, int th) {
        DirectGraphics dg = DirectUtils.getDirectGraphics(backGraphics[bufferIndex]);
        // Start is clamped to 0 and the end to the map size, so callers may pass ranges partly off
        // the map.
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
                // The tile sheet has five 22 px tiles per row: tile 7 is at (44, 22).
                int sx = (ti % 5) * 22;
                int sy = (ti / 5) * 22;
                // Clipping to the cell and offsetting the whole sheet draws only the chosen tile.
                backGraphics[bufferIndex].setClip(ax, ay, 22, 22);
                backGraphics[bufferIndex].drawImage(bannerImage, ax - sx, ay - sy, 0);
                backGraphics[bufferIndex].setClip(0, 0, 176, 208);
                if (activeScreen == 0) {
                    if (boardCells[cx][cy][3] >= 0 && boardCells[cx][cy][1] == -1) {
                        // Translucent 22x22 overlays in 4444 ARGB format, only on screen 0: the
                        // first when layer 3 is non-negative and layer 1 is -1, the second when
                        // layer 3 is -2 or less.
                        dg.drawPixels(cellFlags, true, 0, 22, ax, ay, 22, 22, 0, 4444);
                    }
                    if (boardCells[cx][cy][3] <= -2) {
                        dg.drawPixels(cellFlagsHi, true, 0, 22, ax, ay, 22, 22, 0, 4444);
                    }
                }
            }
        }
        backGraphics[bufferIndex].setClip(0, 0, 176, 208);
    }

    public void flushDirty() {
        int dcx = viewX - cameraX;
        int dcy = viewY - cameraY;
        if (dcx != 0) {
            int start = cameraX;
            if (dcx < 0) {
                // A negative delta means the camera moved right or down, so the stale strip is at
                // the far edge: moving 10 px right repaints from cameraX + 166 to cameraX + 176.
                start = cameraX + 176 + dcx;
            }
            redrawTiles(toCell(start), toCellIndex(cameraY),
                    toCell(start + Math.abs(dcx)) - toCell(start) + 1,
                    toCellIndex(cameraY + 208) + 1);
        }
        if (dcy != 0) {
            int start = cameraY;
            if (dcy < 0) {
                start = cameraY + 208 + dcy;
            }
            redrawTiles(toCell(cameraX), toCellIndex(start),
                    toCell(cameraX + 176) + 1,
                    toCellIndex(start + Math.abs(dcy)) - toCellIndex(start) + 1);
        }
    }

    public void resetViewport() {
        // 9 by 11 cells of 22 px (198 by 242) cover the 176 by 208 screen at any offset within a
        // cell.
        redrawTiles(toCell(cameraX), toCellIndex(cameraY), 9, 11);
        // Matching the view to the camera leaves no delta, so the next scrollBuffer copies
        // nothing.
        viewX = cameraX;
        viewY = cameraY;
    }

    private final void paintLayout(Graphics g) {
        fillScreen(g, 0);
        drawCommands(g, effectTable[0]);
        drawCommands(g, effectTable[1]);
        drawCommands(g, effectTable[2]);
        switch (passCount) {
            case 0:
                drawCommands(g, effectTable[4]);
                drawCommands(g, effectTable[3]);
                break;
            case 1:
                drawCommands(g, effectTable[9]);
                drawCommands(g, effectTable[8]);
                break;
            case 2:
                drawCommands(g, effectTable[7]);
                drawCommands(g, effectTable[8]);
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
                short ty = h.stats[26];
                if (ty == 1 || ty == 10 || ty == 12 || ty == 2) {
                    drawUnit(g, h, h.x - cameraX, h.y - cameraY + 22 - 1);
                }
            }
        }
    }

    private final void paintStatusScreen(Graphics g) {
        paintMap(g);
        g.setClip(0, 0, 176, 208);
        drawSelectionOutline(g, 12, 36, 72, 136);
        drawSelectionOutline(g, 91, 36, 72, 136);
        g.translate(12, 36);
        drawCommands(g, effectTable[11]);
        drawCommands(g, effectTable[12]);
        drawCommands(g, effectTable[13]);
        g.translate(-g.getTranslateX(), -g.getTranslateY());
        g.setClip(0, 0, 176, 208);
        g.drawImage(icons2[67], 88, 36, Graphics.HCENTER | Graphics.VCENTER);
        g.drawImage(icons2[66], 88, 173, Graphics.HCENTER | Graphics.VCENTER);
    }

    private final void paintList(Graphics g, int title, int[] content) {
        paintMap(g);
        drawMenu(g, activeMenu, menuTop, activeAlign, false, title, content);
    }

    private final void paintInventory(Graphics g) {
        fillScreen(g, 0);
        drawCommands(g, effectTable[0]);
        drawCommands(g, effectTable[6]);
        drawCommands(g, effectTable[2]);
        drawCommands(g, effectTable[5]);
        drawCommands(g, effectTable[3]);
        int n = activeLists[listIndex].size();
        if (n > 6) {
            // The slider appears only past six entries; it is 5 px wide, 2 px inside the right
            // edge of the box at effectTable[0][2][2..5].
            drawSlider(g, effectTable[0][2][2] + effectTable[0][2][4] - 5 - 2,
                    effectTable[0][2][3] + 5, 5,
                    effectTable[0][2][5] - 5 - 5 - 4, cursor, n, palette[9]);
        }
        drawCursorRow(g);
    }

    public void paint(Graphics g) {
        // This runs before anything reads the back buffer, so the scrolled map is current.
        scrollBuffer();
        // Screens in this switch are drawn once and left in place until hasChanges is set again;
        // the switch below repaints every frame.
        if (hasChanges) {
            switch (lastStage) {
                case 56:
                case 57:
                case 58:
                case 65:
                case 112:
                case 502:
                    paintMap(g);
                    drawMenu(g, activeMenu, menuTop, activeAlign, false, -1, null);
                    break;
                case 60:
                    g.drawImage(mainImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                // Stage 60 falls through: the full image is drawn first, then the same menu as the
                // stages below.
                case 61:
                case 66:
                case 67:
                case 68:
                    drawMenu(g, activeMenu, menuTop, activeAlign, false, -1, null);
                    break;
                case 62:
                case 63:
                    drawSelectionOutline(g, 4, 4, 166, 198);
                    renderScene(g, 10, 10, 4, 16777215);
                    break;
                case 75:
                    drawMenu(g, menu, 88, 104, false, -1, null);
                    break;
                case 210:
                    fillScreen(g, 0);
                    drawCommands(g, effectTable[16]);
                    drawCommands(g, effectTable[6]);
                    break;
                case 503:
                    paintStatusScreen(g);
                    break;
                case 506:
                case 509:
                    paintLayout(g);
                    break;
                case 507:
                    paintList(g, -1, null);
                    break;
                case 508:
                    paintList(g, 533, counters);
                    break;
                case 510:
                case 511:
                    paintMap(g);
                    paintInventory(g);
                    break;
                case 513:
                    fillScreen(g, 0);
                    drawCommands(g, effectTable[0]);
                    drawCommands(g, effectTable[6]);
                    drawCommands(g, effectTable[2]);
                    drawCommands(g, effectTable[14]);
                    drawCommands(g, effectTable[15]);
                    if (groupCount > 6) {
                        drawSlider(g, effectTable[0][2][2] + effectTable[0][2][4] - 5,
                                effectTable[0][2][3] + 5, 5,
                                effectTable[0][2][5] - 5 - 5, cursor, groupCount, 16777215);
                    }
                    drawCursorRow(g);
                    break;
                case 518:
                    paintList(g, 534, counters);
                    break;
                default:
                    break;
            }
            hasChanges = false;
        }
        switch (lastStage) {
            case 20:
            case 25:
                fillScreen(g, 16777215);
                if (backgroundImage != null) {
                    g.drawImage(backgroundImage, 88, 104, Graphics.HCENTER | Graphics.VCENTER);
                }
                g.setColor(0);
                g.drawRect(42, 180, 91, 8);
                // loopIndex 0 to 6 fills 0 to 88 px of the bar; 3 gives 44.
                g.fillRect(44, 182, 88 * loopIndex / 6, 5);
                break;
            case 26:
                g.drawImage(mainImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                break;
            case 29:
            case 160:
            case 501:
            case 504:
                paintMap(g);
                if (activeScreen == 0) {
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
                if (needsInit) {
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
                g.translate(0, 0);
                drawPanels(g);
                g.translate(0, 0);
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
                // Set again on every repaint while one of these stages shows.
                confirmPending = true;
                break;
            default:
                break;
        }
        g.setClip(0, 0, 176, 208);
        switch (mode3) {
            case 1:
            case 5:
                {
                    int y = 134;
                    drawSelectionOutline(g, 4, y, 167, 56);
                    lastResult = drawPaged(g, cameraX2, frameIndex, 7, y + 3, 162, 44, 4, 16777215);
                    break;
                }
            case 2:
                drawLabel(g, overlayIcon, overlayY, 88, 104);
                break;
            case 3:
                {
                    drawSelectionOutline(g, 4, 4, 166, 198);
                    drawPaged(g, overlayIcon, 0, 88, 104 - moveRange, 160, 208, 1, 16777215);
                    break;
                }
            case 4:
                {
                    // Box height is twice moveRange plus 10, centred on y 104.
                    drawSelectionOutline(g, 25, 104 - moveRange - 5, 126, moveRange + moveRange + 10);
                    drawPaged(g, overlayIcon, 0, 88, 104 - moveRange, 116, moveRange + moveRange, 1, 16777215);
                    break;
                }
            default:
                break;
        }
        g.setClip(0, 0, 176, 208);
        drawSlot(g, lastAction, 10, 200, Graphics.VCENTER | Graphics.HCENTER);
        drawSlot(g, hintType, 166, 200, Graphics.VCENTER | Graphics.HCENTER);
    }

    public void drawLabel(Graphics g, int textId, int iconId, int x, int y) {
        int w = lineWidth(textId);
        int h = 6;
        if (iconId >= 0) {
            w += 15;
            w += 4;
        }
        int hw = w / 2;
        // The box adds a 4 px margin round the text and icon, centred on x, y; its height is
        // always 20.
        drawSelectionOutline(g, x - hw - 4, y - h - 4, (hw + 4) * 2, (h + 4) * 2);
        int ox = drawIconAt(g, textId, x - hw, y - h, 4, 16777215) + 4;
        g.setClip(0, 0, 176, 208);
        if (iconId >= 0) {
            // The 15 px icon follows the text after a 4 px gap.
            g.drawImage(icons2[iconId], x - hw + ox + 7, y, Graphics.VCENTER | Graphics.HCENTER);
        }
    }

    public void advanceTurn() {
        fastMode = false;
        do {
            activeScreen++;
            // Wrapping past side 2 back to 0 starts a new round.
            if (activeScreen >= 3) {
                activeScreen = 0;
                gameOver = false;
                updateStageTimers(lastStage);
            }
        } while (animations[activeScreen].maxSize == 13);
        // The turn count and equipment refresh advance only when play returns to side 0.
        if (activeScreen == 0) {
            turnNumber++;
            for (int i = 39; i >= 0; i--) {
                units[i].refreshEquipment();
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
            // The start index itself is never returned; a full lap with no match gives -1. Start
            // must be 0 to 39, since any other value is never met again and the scan would not
            // stop without a match.
            if (j == start) {
                return -1;
            }
        } while (units[j].stats[3] != activeScreen || units[j].stats[26] != 0);
        return j;
    }

    public void updateStates() {
        for (int t = 0; t < 3; t++) {
            animations[t].tickAll();
        }
        // All sides tick, but only the active side is activated.
        animations[activeScreen].activateAll();
    }

    public void finishTurn2() {
        updateStates();
        fillLayer(3, (byte) -1);
        if (animations[activeScreen].countActive() > 0) {
            // The mode is 535 plus the side, one per side (535 to 537).
            startMode(535 + activeScreen, -1, false);
        }
    }
}
