import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Full-screen game canvas holding the menus, board and units. boardCells is indexed [x][y][layer]
 * on a 20 by 20 board. Layer 1 holds a unit index or -1. Layer 3 holds remaining move points, -1
 * for an unvisited cell or -2 for a cell marked by markReachable.
 */
public class GameCanvas extends FullCanvas implements Runnable {
   public int[] keyCodes = {52, -3, 54, -4, 50, -1, 56, -2, 53, -5, 49, 51, 55, 57, -6, -7, 35, 42, 48, -11};
   public short scrollOffset;
   public boolean running;
   public static long frameTime;
   public Thread thread = null;
   public boolean paused;
   public Random random = new Random(System.currentTimeMillis());
   public SelectionGrid mainMenu;
   public SelectionGrid scorePanel;
   public SelectionGrid confirmLayer;
   public SelectionGrid subMenu;
   public SelectionGrid unitMenu;
   public boolean dirty;
   public SelectionGrid activeMenu;
   public int roundCount;
   public boolean hasChanges;
   public int pathTop;
   public final byte[][] pathBuffer = new byte[10][2];
   public int frame;
   public Hero currentPiece;
   public final byte[][] pairTable = new byte[2][2];
   public final byte[] indexMap = {0, 1};
   public Hero[] units;
   public final byte[][] cellBuffer = new byte[8][2];
   public byte[] levelData;
   public int unitCount;
   public int pieceCount;
   public int selectedUnit;
   public int savedAnchor;
   public Hero targetPiece;
   public byte[][] abilityTable = new byte[0][];
   public Vector activeList;
   public final Vector pendingItems = new Vector<>();
   public byte[][][] boardCells;
   /**
    * spreadDistances compares tile costs against moveRanges[2][1], which is 3. Elsewhere a cost of
    * 127 or more counts as impassable.
    */
   public final byte[][] moveRanges = {{0, 1}, {-1, 2}, {3, 3}, {0, 1}, {0, 127}, {0, 1}, {0, 1}, {1, 2}, {0, 127}, {0, 127}};
   public int loadCopy;
   public int trapCount;
   public short currentScreen;
   public short nextScreen;
   public short returnScreen;
   public int menuCover;
   public boolean musicOn;
   public boolean busy;
   public boolean autoPlay;
   public Animation[] animations;
   public int lineIndex;
   public int frameCount;
   public static GameCanvas instance;
   public Image[] icons2;
   public int stageIndex;
   public Vector[] eventQueues = new Vector[10];
   public Vector[] attackQueues = new Vector[10];
   public Vector[] activeLists;
   public short pendingStage2;
   public int filterMode;
   public int cursor;
   public int listIndex;
   public int activePlayer;
   public int panelIndex;
   /**
    * Colours are 0xRRGGBB ints for Graphics.setColor.
    */
   public int[] palette = {16777215, 16776960, 16601425, 4521800, 10066329, 5341949, 12085244, 16748871, 2170137, 11695415,
           10502410};
   private byte[] clearedFlags;
   public int keyMask;

   // Handles one menu input; the argument carries a single action bit.
   public void handleMenuInput(short action) {
      if(this.activeMenu != null) {
         Hero selected = null;
         // selected stays null when selectedUnit is -1. Screens 57, 58 and 502 dereference it, so
         // they need a selected unit.
         if(this.selectedUnit != -1) {
            selected = this.units[this.selectedUnit];
         }

         // Read before the switch, so the anchor must index values even for actions that ignore
         // item.
         short item = this.activeMenu.values[this.activeMenu.anchor];
         switch(action) {
         case 1:
            switch(this.currentScreen) {
            case 61:
               if(this.nextScreen != 60) {
                  this.setStage(this.nextScreen);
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
         case 4:
            this.hasChanges = true;
            this.activeMenu.moveCursor(true);
            break;
         case 8:
            this.hasChanges = true;
            this.activeMenu.moveCursor(false);
            break;
         case 16:
            switch(this.currentScreen) {
            case 56:
               this.savedAnchor = this.activeMenu.anchor;
               this.setStage((short)59);
               break;
            case 57:
               if(this.activeMenu.anchor != 0) {
                  selected.getSlotBonus(1, selected.removeItem(0));
               }

               this.cancelPlacement();
               break;
            case 58: {
               int slot = 3 + this.activeMenu.anchor;
               // Read before equipItem so the change in stats[22] can be shown afterwards. For
               // example, 10 before and 14 after starts effect 71 with a gain of 4.
               short oldValue = selected.stats[22];
               selected.equipItem(slot);
               byte itemId = selected.slots[slot][0];
               if(itemId == 70) {
                  // The item also affects the allies on the four neighbouring cells.
                  for(int dir = 0; dir < 4; ++dir) {
                     int cellX = this.toCell(selected.x) + Hero.directions[dir][0];
                     int cellY = this.toCellIndex(selected.y) + Hero.directions[dir][1];
                     if(this.inBounds(cellX, cellY)) {
                        byte unitIndex = this.boardCells[cellX][cellY][1];
                        if(unitIndex != -1) {
                           Hero neighbour = this.units[unitIndex];
                           short neighbourClass = neighbour.stats[4];
                           if(!neighbour.isMage() && this.animations[selected.stats[3]].compareTo(neighbour)) {
                              neighbour.applyBonuses(this.abilityTable[itemId], 8);
                              neighbour.startEffect(74, 3);
                           }
                        }
                     }
                  }
               }

               this.tickSlot(selected, slot);
               this.cancelPlacement();
               short selectedClass = selected.stats[4];
               if(itemId == 70 && !selected.isMage()) {
                  selected.startEffect(74, 3);
               } else {
                  int gain = selected.stats[22] - oldValue;
                  if(gain > 0) {
                     selected.startEffect(71, gain);
                  }
               }

               this.returnScreen = this.currentScreen;
               this.setStage((short)54);
               break;
            }
            case 66:
               this.menuCover = this.scorePanel.anchor;
               // Every eventQueues slot must already hold a Vector; the array starts as ten nulls.
               for(short queue = 0; queue < 10; ++queue) {
                  this.eventQueues[queue].removeAllElements();
               }

               // Counts down from index 39, so units needs at least 40 entries.
               for(int unit = 39; unit >= 0; --unit) {
                  this.units[unit].setMode((short)3);
               }

               for(int flag = 0; flag < 19; ++flag) {
                  this.clearedFlags[flag] = 0;
               }

               this.loadCopy = 1;
               this.trapCount = -1;
               this.restartLevel();
               break;
            case 75:
               switch(this.activeMenu.values[this.activeMenu.anchor]) {
               case 250:
               case 252:
                  if(this.filterMode < 2) {
                     this.listIndex = 0;
                  } else if(this.filterMode == 2) {
                     this.listIndex = 5;
                  } else {
                     this.listIndex = 8;
                  }

                  this.pendingStage2 = 509;
                  this.setStage((short)510);
                  // Returns instead of breaking, so the setStage(nextScreen) below is skipped.
                  return;
               case 251:
                  this.addToList(this.eventQueues, this.units[this.activePlayer].removeItem(this.filterMode));
                  break;
               case 253:
                  if(this.nextScreen == 509) {
                     this.addCardWeight((byte[])this.activeList.elementAt(this.units[this.activePlayer].removeItem(this.filterMode)));
                     break;
                  }

                  // The element must be read before takeFromList is called for the same list and
                  // position.
                  this.addCardWeight((byte[])this.activeLists[this.listIndex].elementAt(this.cursor));
                  this.takeFromList(this.activeLists, this.listIndex, this.cursor);
                  break;
               case 254:
                  this.addToList(this.eventQueues, this.showCard(this.peekFromList(this.attackQueues, this.listIndex, this.cursor)[0]));
                  this.removeCardWeight();
                  break;
               default:
                  break;
               }

               this.setStage(this.nextScreen);
               break;
            case 508:
               this.showMessage(this.activeMenu.values[this.activeMenu.anchor], 16777215);
               break;
            case 518:
               this.openHelpPage(this.activeMenu.values[this.activeMenu.anchor]);
               break;
            default:
               switch(item) {
               case 205:
               case 206:
               case 207:
                  this.setStage((short)56);
                  break;
               case 208:
                  this.assignTile(selected);
                  this.refresh();
                  break;
               case 209:
                  this.cancelPlacement();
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
                  this.openInfoScreen();
                  break;
               case 221:
                  this.setStage((short)30);
                  break;
               case 222:
                  this.returnScreen = 29;
                  this.selectStage(-1, (short)29);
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
               case 227:
                  this.setStage((short)29);
                  this.resetGame();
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
               case 231:
                  this.resetOptions();
                  this.setStage((short)29);
                  this.returnScreen = 29;
                  this.selectStage(531, (short)60);
                  break;
               case 234:
               case 235:
                  this.musicOn = !this.musicOn;
                  this.applyOptions(this.musicOn);
                  break;
               case 236:
               case 237:
                  this.hasChanges = true;
                  this.busy = !this.busy;
                  this.applyOptions(this.busy);
                  break;
               case 240:
               case 241:
                  this.autoPlay = !this.autoPlay;
                  this.applyOptions(this.autoPlay);
                  break;
               case 242:
                  this.setStage((short)508);
                  break;
               case 243:
                  this.filterMode = -1;
                  this.openList((short)510);
                  break;
               case 244:
                  this.filterMode = -1;
                  this.openList((short)511);
                  break;
               case 245:
                  this.prepareListScreen();
                  this.setStage((short)518);
                  break;
               case 246:
                  this.setStage((short)498);
                  break;
               case 247:
                  this.returnScreen = 507;
                  this.selectStage(-1, (short)507);
                  break;
               case 249:
                  this.resetOptions();
                  this.returnScreen = 507;
                  this.selectStage(531, (short)60);
                  break;
               default:
                  break;
               }
               break;
            }
            break;
         case 32:
            switch(this.currentScreen) {
            case 65:
               this.setStage((short)29);
               break;
            case 508:
               this.activePlayer = this.indexOfUnit(this.unitMenu.values[this.unitMenu.anchor]);
               this.setStage((short)509);
               break;
            default:
               break;
            }
            break;
         case 64:
            switch(this.currentScreen) {
            case 56:
            case 57:
            case 58:
               this.setStage((short)502);
               break;
            case 61:
            case 75:
               this.setStage(this.nextScreen);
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
               // Layer 3 goes back to -1 before computeDistances. spreadDistances only writes a
               // cell whose value is below the new remainder, and only counts -1 cells as new.
               // Stale values would shrink the recomputed area.
               selected.cancelMove();
               this.fillBoardLayer(3, (byte)-1);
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
    * Splits the int range into buckets of Integer.MAX_VALUE / bound and folds the negative half
    * with abs. For bound 10 the divisor is 214748364. A bound of zero or less returns 0.
    */
   public final int randomInt(int bound) {
      return bound > 0?Math.abs(this.random.nextInt() / (Integer.MAX_VALUE / bound)):0;
   }

   public final byte signum(int value) {
      return (byte)(value < 0?-1:(value > 0?1:0));
   }

   /**
    * The two adjacent flags get opposite values, so exactly one entry of the pair is marked.
    */
   public void setOptionPair(int index, boolean enabled) {
      this.confirmLayer.setFlag(index, !enabled);
      this.confirmLayer.setFlag(index + 1, enabled);
   }

   public void applyOptions(boolean moveUp) {
      this.hasChanges = true;
      this.setOptionPair(234, this.musicOn);
      this.setOptionPair(236, this.busy);
      // Entries 238 and 239 are flagged on every call, whatever the options are.
      this.confirmLayer.setFlag(238, true);
      this.confirmLayer.setFlag(239, true);
      this.setOptionPair(240, this.autoPlay);
      // Moves the anchor one entry toward the other member of the toggled pair, in the direction
      // given by the new value.
      if(moveUp) {
         --this.confirmLayer.anchor;
      } else {
         ++this.confirmLayer.anchor;
      }

      if(this.busy) {
         if(this.nextScreen == 60) {
            this.playSoundOnce(12, 1);
         } else if(this.nextScreen == 507) {
            this.playSoundOnce(13, -1);
         }
      } else {
         this.resetOptions();
      }

      // dirty makes the next layoutMenu skip resetCursor(true), which keeps the anchor set here;
      // layoutMenu clears it again.
      this.dirty = true;
      this.confirmLayer.resetCursor(false);
   }

   /**
    * extra is the widest line plus 8, and pivot is 13 pixels per unflagged row plus 4, with rows
    * capped at capacity. For example, 3 rows give 43. includeHidden also measures flagged entries
    * for the width.
    */
   public void layoutMenu(SelectionGrid menu, boolean includeHidden) {
      int rows = menu.countUnsetInRange(0, menu.size - 1);
      if(rows > menu.capacity) {
         rows = menu.capacity;
      }

      int maxWidth = 0;

      for(int index = 0; index < menu.size; ++index) {
         if(includeHidden || menu.flags[index] == 0) {
            int width = this.lineWidth(menu.values[index]);
            if(width > maxWidth) {
               maxWidth = width;
            }
         }
      }

      menu.extra = maxWidth + 8;
      menu.pivot = rows * 13 + 4;
      if(!this.dirty) {
         menu.resetCursor(true);
      }

      this.dirty = false;
   }

   public void drawSelectionOutline(Graphics g, int x, int y, int width, int height) {
      // Resets the clip to the full 176x208 canvas before drawing.
      g.setClip(0, 0, 176, 208);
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
      // Anchors are MIDP Graphics constants. Each corner image starts at an outer frame corner and
      // extends inward. The four edge images are centred on the edge midpoints and extend outward.
      g.drawImage(this.icons2[62], x - 4, y - 4, 20);
      g.drawImage(this.icons2[62], x + width + 6, y - 4, 24);
      g.drawImage(this.icons2[62], x - 4, y + height + 6, 36);
      g.drawImage(this.icons2[62], x + width + 6, y + height + 6, 40);
      g.drawImage(this.icons2[61], x + width / 2, y + 1, 33);
      g.drawImage(this.icons2[58], x + width / 2, y + height, 17);
      g.drawImage(this.icons2[59], x + 1, y + height / 2, 10);
      g.drawImage(this.icons2[60], x + width, y + height / 2, 6);
   }

   public void drawPanel(Graphics g, int x, int y, int width, int height) {
      g.setClip(0, 0, 176, 208);
      g.setColor(this.palette[8]);
      g.fillRect(x, y, width, height);

      // Four nested rectangles, each one pixel larger per side than the last. The innermost and
      // outermost use palette[9], the middle two palette[10]. For example, width 50 gives
      // rectangles 50, 52, 54 and 56 wide.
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
    * Sizes the box from the extra and pivot that layoutMenu stored. A title adds 13 pixels of
    * height and widens the box to fit its text. Rows start at menu.cursor and at most capacity of
    * them are drawn. menu.cursor must be below size, since the loop reads flags before its test.
    */
   public void drawMenu(Graphics g, SelectionGrid menu, int x, int y, boolean centered, int titleId, int[] colors) {
      int width = menu.extra;
      int height = menu.pivot;
      int rowY = y + 4;
      if(titleId >= 0) {
         int titleWidth = this.lineWidth(titleId) + 4 + 4;
         if(menu.extra < titleWidth) {
            width = titleWidth;
         }

         height += 13;
      }

      g.setColor(0);
      g.fillRect(x - 10 + 3, y - 10 + 3, width + 20, height + 20);
      this.drawPanel(g, x - 7, y - 7, width + 14, height + 14);
      g.drawImage(this.icons2[65], x + width / 2, y + 2 - 10 + 4 - 1, 33);
      g.drawImage(this.icons2[64], x + width / 2, y + height + 10 - 1 - 4 + 1, 17);
      if(titleId >= 0) {
         rowY -= 6;
         this.drawText(g, titleId, x + width / 2, rowY - 2, 1, 16777215);
         g.setClip(0, 0, 176, 208);
         g.setColor(this.palette[9]);
         g.drawLine(x, rowY + 12 - 2, x + width, rowY + 12 - 2);
         rowY += 19;
      }

      int index = menu.cursor;
      int shown = 0;
      int firstRowY = rowY;

      do {
         if(menu.flags[index] == 0) {
            if(index == menu.anchor) {
               g.setColor(this.palette[9]);
               g.setClip(0, 0, 176, 208);
               g.drawLine(x - 4, rowY - 1, x + width + 4, rowY - 1);
               g.drawLine(x - 4, rowY - 4 + 13 + 1, x + width + 4, rowY - 4 + 13 + 1);
               g.drawImage(this.icons2[63], x - 4, rowY - 2, 24);
               g.drawImage(this.icons2[63], x + width + 4 + 1, rowY - 2, 20);
            }

            // shown keeps counting past capacity, so the slider check below sees every visible
            // entry from cursor on.
            if(shown < menu.capacity) {
               int color;
               if(colors != null) {
                  color = colors[index];
               } else {
                  color = 16777215;
               }

               if(centered) {
                  this.drawText(g, menu.values[index], x + width / 2, rowY, 1, color);
               } else {
                  this.drawText(g, menu.values[index], x + 4, rowY, 4, color);
               }

               rowY += 13;
            }

            ++shown;
         }

         ++index;
      } while(index < menu.size);

      if(shown + menu.cursor > menu.capacity) {
         g.setClip(0, 0, 176, 208);
         this.drawSlider(g, x + width, firstRowY + 6 - 4, 4, height - 13 - firstRowY + y + 4, menu.anchor, index, this.palette[9]);
      }

   }

   /**
    * Returns true when the traced path holds at least two cells. pathBuffer[0] is the target, and
    * the last traced entry is the cell with no higher neighbour. pathTop is left one below that
    * entry, at the first step out of it. The buffer holds ten cells.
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
      int bestDir = 0;
      byte start = this.boardCells[cell[0]][cell[1]][3];
      byte best = start;

      // The comparison is strict and the scan runs from 3 down, so among equal neighbours the
      // higher direction index wins.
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

      // Each step pushes one cell, so a path longer than ten cells would run past the end of
      // pathBuffer.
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
    * cancel path on screen 502 arranges. equipItem(2) and useItem(2) bracket the whole
    * computation. frame takes the larger of the two slot bonuses and becomes the range given to
    * markRange.
    */
   public void computeDistances(Hero piece) {
      piece.equipItem(2);
      short startX = piece.stats[1];
      short startY = piece.stats[2];
      this.unitCount = 0;
      this.pieceCount = 0;
      this.boardCells[startX][startY][3] = piece.bonuses[2];
      this.frame = Math.max(piece.getSlotBonus(0, 1), piece.getSlotBonus(1, 1));
      this.currentPiece = piece;
      this.spreadDistances(startX, startY);
      this.clearUnreachable();
      piece.useItem(2);
   }

   // Spreads the remaining move points from the given cell to its neighbours.
   public void spreadDistances(int cellX, int cellY) {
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
            // Since moveRanges[2][1] is 3, pieces whose stats[4] is 0 or 9 cannot enter cost-3
            // tiles even with points left. Those tiles count as blocked.
            if(cost == this.moveRanges[2][1] && (pieceClass == 0 || pieceClass == 9)) {
               left = -1;
            }

            if(left >= 0) {
               byte known = this.boardCells[nextX][nextY][3];
               // Negative values, unvisited -1 or marker -2, are always overwritten. A visited
               // cell is revisited only when this route leaves more points. For example, 5 points
               // and cost 2 replace a stored 1 with 3.
               if(known <= -1 || known < left) {
                  if(known == -1) {
                     // Only -1 cells count as newly reached; overwriting a -2 marker does not.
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

      // The cell is a frontier, and gets markRange with range frame, when it reached no new cell
      // or some neighbour cost too much.
      if(newCells == 0 || blocked != 0) {
         this.markRange(cellX, cellY, this.frame);
      }

   }

   /**
    * Fills pairTable[row] from slot indexMap[row]; index 0 is the lower distance bound and index 1
    * the upper.
    */
   public void fillRangeRow(int row, Hero hero) {
      for(int bound = 1; bound >= 0; --bound) {
         this.pairTable[row][bound] = (byte)hero.getSlotBonus(this.indexMap[row], bound);
      }

   }

   /**
    * Scans out to the largest bound of either row, and markReachable then filters each cell
    * against each row's own range.
    */
   public void computeReach(Hero hero) {
      byte maxRange = 0;

      for(int row = 1; row >= 0; --row) {
         this.fillRangeRow(row, hero);

         for(int bound = 1; bound >= 0; --bound) {
            if(this.pairTable[row][bound] > maxRange) {
               maxRange = this.pairTable[row][bound];
            }
         }
      }

      this.markReachable(hero, maxRange);
   }

   public void computeRangeLimited(Hero hero, int row) {
      this.fillRangeRow(row, hero);
      // Zeroes the other row. markReachable skips distance 0, so a {0,0} row never matches and
      // only this row's range counts.
      this.pairTable[(row + 1) % 2][0] = 0;
      this.pairTable[(row + 1) % 2][1] = 0;
      this.markReachable(hero, this.pairTable[row][1]);
   }

   /**
    * Scans the square of side 2*range+1 around the hero and keeps cells whose Manhattan distance
    * lies within either pairTable row. For example, range 2 from (5,5) accepts (6,6) at distance
    * 2. Passable cells in range (cost below 127) get -2 in layer 3. Valid targets are appended to
    * levelData, counted by unitCount.
    */
   public void markReachable(Hero hero, int range) {
      int col = this.toCell(hero.x);
      int row = this.toCellIndex(hero.y);
      this.unitCount = 0;
      this.pieceCount = 0;

      for(int cellX = col - range; cellX <= col + range; ++cellX) {
         for(int cellY = row - range; cellY <= row + range; ++cellY) {
            if(this.inBounds(cellX, cellY)) {
               int distance = Math.abs(col - cellX) + Math.abs(row - cellY);
               if(distance != 0) {
                  for(int slot = 1; slot >= 0; --slot) {
                     if(distance >= this.pairTable[slot][0] && distance <= this.pairTable[slot][1]) {
                        if(this.tileMoveCost((Hero)null, cellX, cellY) < 127) {
                           this.boardCells[cellX][cellY][3] = -2;
                        }

                        byte unitIndex = this.boardCells[cellX][cellY][1];
                        if(this.isValidTarget(hero, unitIndex) && this.canStrike(hero, this.units[unitIndex], slot)) {
                           this.levelData[this.unitCount++] = unitIndex;
                           // The break skips the other row, so a unit at a cell is listed at most
                           // once.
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
    * Turns range markers on tiles costing 127 or more back into -1.
    */
   public void clearUnreachable() {
      for(int cellX = 19; cellX >= 0; --cellX) {
         for(int cellY = 19; cellY >= 0; --cellY) {
            if(this.boardCells[cellX][cellY][3] <= -2 && this.tileMoveCost((Hero)null, cellX, cellY) >= 127) {
               this.boardCells[cellX][cellY][3] = -1;
            }
         }
      }

   }
}
