import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import java.util.Vector;

/**
 * Screen panels live in effectTable as rows of shorts: column 1 holds a glyph or value, column 4
 * an id, and column 5 a style, where 0 is normal and 2 is marked. Writing -1 to column 1 blanks an
 * entry. Every method that changes a panel sets hasChanges.
 */
public class GameCanvas extends FullCanvas implements Runnable {
   public int[] keyCodes = {52, -3, 54, -4, 50, -1, 56, -2, 53, -5, 49, 51, 55, 57, -6, -7, 35, 42, 48, -11};
   public short scrollOffset;
   public static long frameTime;
   public long elapsedTime;
   public Thread thread = null;
   public boolean running;
   public Random random = new Random(System.currentTimeMillis());
   public SelectionGrid defenderPanel;
   public SelectionGrid confirmLayer;
   public SelectionGrid buttonPanel;
   public SelectionGrid menu;
   public SelectionGrid bottomPanel;
   public boolean dirty;
   public SelectionGrid activeMenu;
   public boolean hasChanges;
   public final byte[][] pathBuffer = new byte[10][2];
   public final byte[][] pairTable = new byte[2][2];
   public Hero[] units;
   public int pieceCount;
   public int lastUnit;
   public int[] counters = new int[13];
   public byte[][] abilityTable = new byte[0][];
   public Vector activeList;
   public final byte[][] buildingEntries = new byte[20][4];
   public static int buildingCount;
   public final byte[] headerBytes = {2, 0, 0, 6, 0};
   public short lastStage;
   public boolean toggled;
   public int selection;
   public int baseIndex;
   public int armyIndex;
   public int timer;
   public int midIndex;
   public final Hero[] pairedUnits = new Hero[2];
   public final boolean[] pairedFlags = new boolean[2];
   public long lastTick;
   public short[][][][] layouts;
   public byte mode;
   public Vector[] eventQueues = new Vector[10];
   public Vector[] attackQueues = new Vector[10];
   public Vector[] activeLists;
   public short pendingStage2;
   public int filterMode;
   public short[][][] effectTable = new short[0][][];
   public final int[] sideSlots = {3, 5, 4};
   public byte[] deckOrder = new byte[0];
   public short[] cardGlyphs = {57, 43, 56, 44, 45, 42, 49, 46, -1, 55};
   public short score = 0;
   public byte[] typeCounts = new byte[8];
   public byte groupCount;
   public int visibleCardCount;
   public int cursor;
   public int listTop;
   public int listIndex;
   public int activePlayer;
   public boolean allowAll;
   public int stepCount;
   public int tickCount;
   public short[] lineStart;
   public short[] indexTable;
   public byte[] lineLengths;
   public short[] codeOffsets;
   public byte[] codeBuffer;
   public byte colorEscape;
   public static StringBuffer logBuffer;

   /**
    * Fills effectTable[12] and [13] for a strike. Whichever of the two is passed as panel gets the
    * attacker, and the other gets the defender. The text-line offsets swap with it, 0 and 6. For
    * example, with baseIndex 20 and panel effectTable[13], the attacker's lines are 26..31 and the
    * defender's line 4 is 24.
    */
   public void buildMatchPanels(short[][] panel, int atkSlot, int atkSub, int defSlot, int defSub) {
      Hero attacker = this.units[atkSlot];
      Hero defender = this.units[defSlot];
      int offset = 0;
      int offsetB = 6;
      short[][] defPanel = this.effectTable[13];
      if (panel == this.effectTable[13]) {
         offset = 6;
         offsetB = 0;
         defPanel = this.effectTable[12];
      }

      // A nonzero sub picks ability slot 1; zero picks slot 0.
      int atkAbilitySlot = atkSub != 0 ? 1 : 0;
      int defAbilitySlot = defSub != 0 ? 1 : 0;

      // Lines 0..2 hold one side bonus each. They are reset here because the loop further down
      // rewrites only the nonzero ones.
      for(int id = this.baseIndex + 0 + offset; id <= this.baseIndex + 2 + offset; ++id) {
         this.fillBytes(id, (byte)11, 0, 9, (byte)126);
      }

      // A 126 in the first byte leaves lines 3..5 empty until one of the branches below writes
      // them.
      this.codeBuffer[this.codeOffsets[this.baseIndex + 4 + offset]] = 126;
      this.codeBuffer[this.codeOffsets[this.baseIndex + 3 + offset]] = 126;
      this.codeBuffer[this.codeOffsets[this.baseIndex + 5 + offset]] = 126;
      // Every stat read below happens between prepareMoveAt and commitMoveAt. Keep the calls
      // paired and in this order for both units.
      this.prepareMoveAt(attacker, atkAbilitySlot);
      this.prepareMoveAt(defender, defAbilitySlot);
      panel[1][1] = (short)atkSlot;
      panel[2][1] = 53;
      panel[4][1] = 53;
      panel[6][1] = -1;
      defPanel[0][1] = (short)defSlot;
      panel[2][4] = 0;
      defPanel[4][4] = 0;
      byte bnsNeed = 0;
      int bnsBlock = 0;
      if (attacker.slots[2] != null) {
         panel[4][1] = this.cardGlyphs[this.abilityTable[attacker.slots[2][0]][0]];
         this.encodeFlags(this.baseIndex + 4 + offset, 0, this.lookupUnitStat(attacker.slots[2][0], 9));
      } else {
         panel[4][1] = 51;
         this.codeBuffer[this.codeOffsets[this.baseIndex + 4 + offset]] = 126;
      }

      if (attacker.slots[atkAbilitySlot] != null) {
         panel[6][1] = panel[2][1] = this.cardGlyphs[this.abilityTable[attacker.slots[atkAbilitySlot][0]][0]];
         bnsNeed = attacker.bonuses[8];
         this.encodeFlags(this.baseIndex + 5 + offset, 0, bnsNeed);
      } else {
         this.codeBuffer[this.codeOffsets[this.baseIndex + 5]] = 126;
      }

      if (defender.slots[2] != null) {
         bnsBlock = this.lookupUnitStat(defender.slots[2][0], 9);
      }

      if (this.canStrike(attacker, defender, atkAbilitySlot) && this.inRange(attacker, defender, atkAbilitySlot)) {
         // A flag bit set in both the attacker's need and the defender's block marks both panels.
         if ((bnsNeed & bnsBlock) != 0) {
            panel[2][4] = 1;
            defPanel[4][4] = -1;
         }

         int tmpIdx = 0;
         // Line 3 reads damage, 127, 54, 127, hit chance, 12, 126. tmpIdx adds up the count each
         // writeNumber returns, so each part starts where the previous one ended.
         tmpIdx += this.writeNumber(this.baseIndex + 3 + offset, tmpIdx, attacker.damageFrom(defender), false, (byte)127);
         this.codeBuffer[this.codeOffsets[this.baseIndex + 3 + offset] + tmpIdx++] = 54;
         this.codeBuffer[this.codeOffsets[this.baseIndex + 3 + offset] + tmpIdx++] = 127;
         tmpIdx += this.writeNumber(this.baseIndex + 3 + offset, tmpIdx, attacker.hitChance(defender), false, (byte)12);
         this.codeBuffer[this.codeOffsets[this.baseIndex + 3 + offset] + tmpIdx++] = 126;

         // Row b shows bonus index sideSlots[b] (3, 5, then 4) under text 260 + b.
         for(int b = 0; b < this.sideSlots.length; ++b) {
            if (attacker.bonuses[this.sideSlots[b]] != 0) {
               tmpIdx = this.writeLineItems(260 + b, this.baseIndex + 0 + b + offset, 0, (byte)127);
               tmpIdx += this.writeNumber(this.baseIndex + 0 + b + offset, tmpIdx, attacker.bonuses[this.sideSlots[b]], false, (byte)12);
               this.codeBuffer[this.codeOffsets[this.baseIndex + 0 + b + offset] + tmpIdx++] = 126;
            }
         }
      } else {
         panel[6][1] = -1;
         this.fillBytes(this.baseIndex + 3 + offset, (byte)11, 0, 9, (byte)126);
         this.fillBytes(this.baseIndex + 5 + offset, (byte)11, 0, 9, (byte)126);
         // clears the matching line of the opposite panel
         this.fillBytes(this.baseIndex + 4 + offsetB, (byte)11, 0, 9, (byte)126);
      }

      this.commitMoveAt(attacker, atkAbilitySlot);
      this.commitMoveAt(defender, defAbilitySlot);
   }

   public void refreshHighlight() {
      // Empty rows carry id -518 from countCardTypes, so 517 + (-518) = -1 and the icon is blanked
      // instead of indexing statusIcons.
      this.effectTable[15][0][1] = (short)(517 + this.effectTable[14][this.cursor - this.listTop][4]);
      if (this.effectTable[15][0][1] < 0) {
         this.effectTable[15][1][1] = -1;
      } else {
         this.effectTable[15][1][1] = (short)this.statusIcons[this.effectTable[14][this.cursor - this.listTop][4]][0];
      }

      this.hasChanges = true;
   }

   public void updateStatusLine() {
      // Card rows use three panel entries each. A cleared row has id -174, so 173 + (-174) = -1.
      this.effectTable[8][0][1] = (short)(173 + this.effectTable[9][(this.cursor - this.listTop) * 3][4]);
      this.hasChanges = true;
   }

   /**
    * All 10 kinds are scanned and every kind with a positive balance is counted, but only those
    * landing on rows 0..5 after the listTop shift are drawn. For example, with listTop 2 the third
    * card found goes to row 0.
    */
   public void fillVisibleCards(int idx) {
      int written = 0;

      for(int i = 0; i < 10; ++i) {
         if (this.fillCardRow(this.effectTable[9], idx, written - this.listTop, i, 0)) {
            ++written;
         }
      }

      this.visibleCardCount = written;

      for(; written < 6; ++written) {
         this.clearRow(this.effectTable[9], written);
      }

      this.hasChanges = true;
   }

   /**
    * Returns true for a positive balance even when the row is off screen, so the caller's count
    * covers the whole list.
    */
   private boolean fillCardRow(short[][] panel, int idx, int written, int k, int m) {
      Hero u = this.units[idx];
      int base = written * 3;
      int bal = u.getStatValue(6 + k);
      if (bal > 0) {
         if (written >= 0 && written < 6) {
            panel[base][1] = this.cardGlyphs[k];
            panel[base][4] = (short)k;
            panel[base + 1][1] = (short)bal;
            panel[base + 2][1] = 0;
            panel[base + 2][4] = (short)u.getStatRemainder(6 + k);
            panel[base + 2][5] = (short)m;
         }

         return true;
      } else {
         return false;
      }
   }

   private int percentOf(int xx) {
      // Integer division truncates: 50 gives 37.
      return xx * 74 / 100;
   }

   private void clearRow(short[][] panel, int written) {
      int base = written * 3;
      panel[base][1] = -1;
      panel[base][4] = -174;
      panel[base][5] = 0;
      panel[base + 1][1] = -1;
      panel[base + 2][1] = -1;
   }

   public void updateCursorLine() {
      this.effectTable[8][0][1] = (short)(167 + this.cursor);
      this.hasChanges = true;
   }

   public void fillPlayerPanel(int idx) {
      Hero u = this.units[idx];
      // Units with stats[26] of 8 or 11 use startMove/finishMove on slot 0 instead of
      // prepareMove/commitMove. The matching close at the end of this method must use the same
      // pair.
      boolean swapped = u.stats[26] == 8 || u.stats[26] == 11;
      if (swapped) {
         this.startMove(u, 0);
      } else {
         this.prepareMove(u);
      }

      short fullHp = u.getDefense();
      int len = this.writeRange(this.baseIndex + 3, 0, u.getSlotBonus(0, 0), u.getSlotBonus(0, 1));
      // writeRange returns the position just before the closing byte, so the pre-increment puts
      // 126 after the range.
      this.codeBuffer[this.codeOffsets[this.baseIndex + 3] + ++len] = 126;
      // Negative values are shown as 0.
      this.effectTable[7][6][1] = (short)(fullHp < 0 ? 0 : fullHp);
      this.effectTable[7][7][1] = 3;
      this.effectTable[7][8][1] = (short)(u.bonuses[6] < 0 ? 0 : u.bonuses[6]);
      this.effectTable[7][9][1] = (short)(u.bonuses[2] < 0 ? 0 : u.bonuses[2]);
      this.effectTable[7][10][1] = (short)(u.bonuses[1] < 0 ? 0 : u.bonuses[1]);
      this.effectTable[7][11][1] = (short)(u.bonuses[0] < 0 ? 0 : u.bonuses[0]);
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

      if (swapped) {
         this.finishMove(u, 0);
      } else {
         this.commitMove(u);
      }

      this.hasChanges = true;
   }

   public void fillStatsPanel(int idx) {
      Hero u = this.units[idx];
      // Nonzero stats[3] uses line 154 with a single number. Otherwise line 153 shows gold and
      // mana.
      if (u.stats[3] != 0) {
         this.effectTable[1][3][1] = 154;
         this.writeNumber(this.indexTable[this.lineStart[154] + 2], 0, u.stats[23], false, (byte)126);
      } else {
         this.effectTable[1][3][1] = 153;
         int gold = u.stats[23];
         int mana = u.getStatRemainder(24);
         this.writeCostEntry(gold, mana);
      }

      this.effectTable[1][4][1] = (short)idx;
      this.effectTable[1][0][1] = (short)idx;
      this.effectTable[1][1][1] = (short)u.getSpriteIndex();
      this.effectTable[1][2][1] = (short)(12 + u.stats[4]);
      this.hasChanges = true;
   }

   public void writeCostEntry(int gold, int mana) {
      this.writeNumber(this.indexTable[this.lineStart[153] + 2], 0, gold, false, (byte)126);
      short slot = this.indexTable[this.lineStart[153] + 6];
      int len = 0;
      len += this.writeNumber(slot, len, mana, false, (byte)12);
      this.codeBuffer[this.codeOffsets[slot] + len] = 126;
   }

   public void fillHandPanel(int idx) {
      Hero u = this.units[idx];

      // Rows are slot index minus listTop. Once listTop is above 0, slots before it are skipped,
      // so fewer than six rows are written.
      for(int i = this.listTop; i < 6 && i - this.listTop < 6; ++i) {
         if (u.slots[i] != null) {
            byte b = u.slots[i][0];
            this.effectTable[4][i - this.listTop][1] = this.cardGlyphs[this.abilityTable[b][0]];
            // Cards without a kind glyph get one by card id.
            if (this.effectTable[4][i - this.listTop][1] == -1) {
               switch (b) {
                  case 69:
                     this.effectTable[4][i - this.listTop][1] = 48;
                     break;
                  case 71:
                     this.effectTable[4][i - this.listTop][1] = 47;
                     break;
                  default:
                     this.effectTable[4][i - this.listTop][1] = 54;
               }
            }

            this.effectTable[4][6 + i - this.listTop][1] = (short)(b + 48);
         } else {
            // Empty-slot glyphs match buildMatchPanels: 53 for slots 0 and 1, 51 for slot 2, and
            // 52 beyond.
            if (i < 2) {
               this.effectTable[4][i - this.listTop][1] = 53;
            } else if (i < 3) {
               this.effectTable[4][i - this.listTop][1] = 51;
            } else {
               this.effectTable[4][i - this.listTop][1] = 52;
            }

            this.effectTable[4][6 + i - this.listTop][1] = 158;
         }
      }

      this.hasChanges = true;
   }

   public void showCard(byte[] slot) {
      if (slot == null) {
         for(int i = 0; i < 4; ++i) {
            this.effectTable[3][i][1] = -1;
         }
      } else {
         byte k = slot[0];
         int bufIdx = 0;
         // Both flag columns are shown together, and 127 separates them from the cost text that
         // follows.
         int bon = this.lookupUnitStat(k, 9) | this.lookupUnitStat(k, 8);
         if (bon != 0) {
            bufIdx = this.encodeFlags(this.baseIndex + 6, bufIdx, bon);
            this.codeBuffer[this.codeOffsets[this.baseIndex + 6] + bufIdx++] = 127;
         }

         this.writeCardCost(this.baseIndex + 6, slot, bufIdx);
         this.effectTable[3][0][1] = 6;
         // At stage 509 the preview takes the style of the highlighted list row.
         if (this.pendingStage2 == 509) {
            this.effectTable[3][0][5] = this.effectTable[5][this.cursor - this.listTop][5];
         } else {
            this.effectTable[3][0][5] = 0;
         }

         this.effectTable[3][1][1] = this.cardGlyphs[this.abilityTable[k][0]];
         if (this.abilityTable[k][3] > 0) {
            this.effectTable[3][2][1] = (short)(12 + this.abilityTable[k][3]);
         } else {
            this.effectTable[3][2][1] = -1;
         }

         if (this.abilityTable[k][0] >= 6 && this.abilityTable[k][0] <= 8) {
            // Kinds 6..8 copy a prepared line instead of building effect lines. For example, k 60
            // uses line 137.
            this.copyLineItems(135 + (k - 58), this.armyIndex + 1);
         } else {
            this.fillCardSlots(k, this.armyIndex + 1);
         }

         this.effectTable[3][3][1] = (short)(this.armyIndex + 1);
      }

      this.hasChanges = true;
   }

   /**
    * Rebuilds attackQueues from deckOrder up to the slot-th -128 separator. For example, with {a,
    * b, -128, c, -128, d} and slot 2, it adds a, b and c. Slot 0 leaves every queue empty.
    */
   public void refillLists(int slot) {
      for(int j = 0; j < this.attackQueues.length; ++j) {
         this.attackQueues[j].removeAllElements();
      }

      int l = 0;
      int i = 0;

      // -128 separates the groups of the deck order
      while(l < slot && i < this.deckOrder.length) {
         if (this.deckOrder[i] != -128) {
            this.addToList(this.attackQueues, this.acquireSlot(this.deckOrder[i]));
            ++i;
         } else {
            ++l;
            ++i;
         }
      }

   }

   /**
    * Must run before any list method, because those index the queues without null checks.
    */
   public void initLists() {
      for(int i = 0; i < 10; ++i) {
         this.eventQueues[i] = new Vector(10);
         this.attackQueues[i] = new Vector(10);
      }

   }

   /**
    * abilityTable column 0 picks the queue, so it has to stay within 0..9 for the ten queues.
    */
   public void addToList(Vector[] list, int index) {
      byte[] t = (byte[])this.activeList.elementAt(index);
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
    * grayed ends up as the active flag: with filterMode below 0 every list is active, and
    * otherwise activity depends on the player's balance or the mode.
    */
   public int chooseList(Vector[] list, int num) {
      int type = 10;
      int min = 0;
      boolean grayed = true;
      if (!this.allowAll) {
         --type;
      }

      if (num >= type) {
         num = min;
      } else if (num < min) {
         num = type - 1;
      }

      if (this.filterMode >= 0) {
         grayed = false;
         if (this.filterMode == 2) {
            if (num == 5) {
               grayed = this.units[this.activePlayer].getStatValue(11) > 0;
            }
         } else if (this.filterMode > 2) {
            if (num == 8) {
               grayed = true;
            }
         } else if (num < 5 || num == 9 || num == 7 || num == 6) {
            grayed = this.units[this.activePlayer].getStatValue(6 + num) > 0;
         }
      }

      this.resetCursor();
      this.showListHeader(list, num);
      this.setListHighlight(list, num, grayed);
      this.updateListRows(list, num, 0);
      byte[] ret = this.peekFromList(list, num, this.cursor);
      this.showCard(ret);
      return num;
   }

   public void resetCursor() {
      this.cursor = this.listTop = 0;
   }

   public void applyStage(short stage) {
      // The current stage is saved so that stage 509 checks can tell where the player came from.
      this.pendingStage2 = this.lastStage;
      this.setStage(stage);
   }

   public void setStatusIcon(int slot) {
      this.effectTable[6][0][1] = (short)slot;
      this.effectTable[6][1][1] = -1;
      this.effectTable[6][2][1] = -1;
      this.effectTable[2][1][1] = -1;
      this.hasChanges = true;
   }

   public void showListHeader(Vector[] list, int num) {
      int status = 160;
      if (list == this.eventQueues) {
         status = 159;
      }

      this.effectTable[6][0][1] = (short)status;
      this.effectTable[6][2][1] = 50;
      this.effectTable[6][1][1] = this.score;
      this.hasChanges = true;
   }

   public void writeCardCost(int slot, byte[] card, int from) {
      byte k = card[0];
      int len = 0 + this.writeLineItems(48 + k, slot, from, (byte)126);
      // For cards with column 6 set, the cost text steps back over its closing byte, puts 127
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
         len += this.writeNumber(slot, len, card[1], false, (byte)126);
      }

   }

   /**
    * Effect pairs sit at columns 9 + 2j as type and value. Types 8 and 9 are not shown, and types
    * 3..5 get a trailing 12. After the first shown line, a range line is inserted when column 4 is
    * positive. Lines left over are set to -1.
    */
   public void fillCardSlots(int k, int slot) {
      int b = 0;

      for(int j = 0; j < this.abilityTable[k][8] && b < this.lineLengths[slot]; ++j) {
         byte butt_mask = this.abilityTable[k][9 + j * 2];
         if (butt_mask != 8 && butt_mask != 9) {
            this.indexTable[this.lineStart[slot] + b] = (short)(this.midIndex + b);
            int s = this.midIndex + b;
            this.writeBlock(s, butt_mask, this.abilityTable[k][9 + j * 2 + 1], butt_mask == 3 || butt_mask == 4 || butt_mask == 5);
            ++b;
         }

         if (b == 1 && this.abilityTable[k][4] > 0) {
            this.indexTable[this.lineStart[slot] + b] = (short)(this.midIndex + b);
            int jj = this.midIndex + b;
            int len = this.writeLineItems(120, jj, 0, (byte)127);
            this.codeBuffer[this.codeOffsets[jj] + len] = this.colorEscape;
            ++len;
            this.codeBuffer[this.codeOffsets[jj] + len] = 1;
            ++len;
            int end = this.writeRange(jj, len, this.abilityTable[k][4], this.abilityTable[k][5]);
            ++end;
            this.codeBuffer[this.codeOffsets[jj] + end] = this.colorEscape;
            ++end;
            this.codeBuffer[this.codeOffsets[jj] + end] = 0;
            ++end;
            this.codeBuffer[this.codeOffsets[jj] + end] = 126;
            ++b;
         }
      }

      while(b < this.lineLengths[slot]) {
         this.indexTable[this.lineStart[slot] + b] = -1;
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

   public void writeBlock(int slot, int buttMask, int scnd, boolean forcePercent) {
      int len = 0;
      len += this.writeLineItems(121 + buttMask, slot, 0, (byte)127);
      --len;
      // colorEscape 1 before the number and colorEscape 0 after it bracket the value.
      this.codeBuffer[this.codeOffsets[slot] + len] = this.colorEscape;
      ++len;
      this.codeBuffer[this.codeOffsets[slot] + len] = 1;
      len += this.writeNumber(slot, len + 1, scnd, true, (byte)126);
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

   public void updateListRows(Vector[] list, int num, int to) {
      for(int k = 0; k < 6; ++k) {
         this.effectTable[5][k][1] = -1;
         // Rows start with the list header's style and are marked 2 below only when a card fails a
         // check.
         this.effectTable[5][k][5] = this.effectTable[2][0][5];
         this.effectTable[5][k + 6][1] = 0;
      }

      for(int k = 0; k < 6 && k < list[num].size(); ++k) {
         byte[] t = (byte[])list[num].elementAt(to + k);
         byte index = t[0];
         this.writeCardCost(this.baseIndex + k, t, 0);
         this.effectTable[5][k][1] = (short)k;
         // A row is marked 2 at stage 509 when the player's balance is below the card's cost in
         // column 3, or on the attack list when the card's damage exceeds score.
         if (this.pendingStage2 == 509 && this.effectTable[5][k][5] == 0 && this.units[this.activePlayer].getStatValue(6 + num) < this.abilityTable[index][3] || list == this.attackQueues && this.computeDamage(t) > this.score) {
            this.effectTable[5][k][5] = 2;
         }

         // Attack cards show negated damage. Event cards show half of it as a positive value: for
         // damage 7, -7 / -2 gives 3, which is the same half that addCardWeight adds.
         int e = -this.computeDamage(t);
         if (list == this.eventQueues) {
            e /= -2;
         }

         this.effectTable[5][k + 6][1] = (short)e;
      }

      this.hasChanges = true;
   }

   public void addCardWeight(byte[] t) {
      this.score += this.computeDamage(t) / 2;
   }

   public void removeCardWeight() {
      this.score -= this.computeDamage((byte[])this.activeLists[this.listIndex].elementAt(this.cursor));
   }

   public void setListHighlight(Vector[] to, int num, boolean listActive) {
      this.effectTable[2][0][1] = (short)(183 + num);
      this.effectTable[2][1][1] = this.cardGlyphs[num];
      if (listActive) {
         this.effectTable[2][0][5] = 0;
      } else {
         this.effectTable[2][0][5] = 2;
      }

      this.hasChanges = true;
   }

   public void selectPrevPage() {
      this.menu.setAll(true);
      this.menu.setFlag(253, false);
      this.setStage((short)75);
   }

   public void selectNextPage() {
      this.menu.setAll(true);
      this.menu.setFlag(254, false);
      this.setStage((short)75);
   }

   /**
    * Counts entries whose owner column 3 equals slot by type in column 2, ignoring types 8 and
    * above. It then writes only the types present, one per row, in type order.
    */
   public void countCardTypes(int slot) {
      for(int i = 0; i < 8; ++i) {
         this.typeCounts[i] = 0;
      }

      int i;
      for(i = 0; i < buildingCount; ++i) {
         if (this.buildingEntries[i][3] == slot && this.buildingEntries[i][2] < 8) {
            ++this.typeCounts[this.buildingEntries[i][2]];
         }
      }

      i = 0;

      int k;
      for(k = 0; k < 8; ++k) {
         if (this.typeCounts[k] > 0) {
            this.effectTable[14][i][1] = (short)(1 + k);
            this.effectTable[14][i][4] = (short)k;
            this.effectTable[14][i + 6][1] = (short)this.typeCounts[k];
            ++i;
         }
      }

      this.groupCount = (byte)i;

      while(i < 8 && i < 6) {
         this.effectTable[14][i][1] = -1;
         // -518 makes refreshHighlight compute -1 for this row.
         this.effectTable[14][i][4] = -518;
         this.effectTable[14][i + 6][1] = -1;
         ++i;
      }

   }

   /**
    * Maps the single-bit masks 1, 2, 4 and 8 to 10, 12, 9 and 11. Any other value gives -1.
    */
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

   // moves the cursor on bit 4 / bit 8 of the key state, wrapping around and keeping six rows visible
   public boolean moveCursor(short ks, int grpnum) {
      // A count of 0 or less is treated as 1, so the cursor stays at 0.
      if (grpnum <= 0) {
         grpnum = 1;
      }

      if ((ks & 4) != 0) {
         --this.cursor;
      } else {
         if ((ks & 8) == 0) {
            return false;
         }

         ++this.cursor;
      }

      // Moving up from row 0 goes to the last row, and moving down past the end returns to the
      // top.
      if (this.cursor < 0) {
         this.cursor = grpnum - 1;
      } else if (this.cursor >= grpnum) {
         this.resetCursor();
      }

      // Keeps the cursor among the six rows from listTop. For example, cursor 7 with listTop 0
      // moves listTop to 2.
      if (this.listTop > this.cursor) {
         this.listTop = this.cursor;
      } else if (this.listTop <= this.cursor - 6 + 1) {
         this.listTop = this.cursor - 6 + 1;
      }

      return true;
   }
}
