import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class GameCanvas
        extends FullCanvas
        implements Runnable {
  public int[] keyCodes = {52, -3, 54, -4, 50, -1, 56, -2, 53, -5, 49, 51, 55, 57, -6, -7, 35, 42, 48, -11};
  public short lastKey;
  public static long now;
  public Thread thread = null;
  public boolean running;
  public Random random = new Random(System.currentTimeMillis());
  public SelectionGrid pauseMenu;
  public SelectionGrid actionMenu;
  public SelectionGrid attackMenu;
  public SelectionGrid mainMenu;
  public SelectionGrid optionMenu;
  public SelectionGrid confirmMenu;
  public SelectionGrid popupMenu;
  public SelectionGrid quitMenu;
  public SelectionGrid campaignMenu;
  public SelectionGrid itemMenu;
  public SelectionGrid listMenu;
  public boolean keepMenu;
  public SelectionGrid openMenu;
  public int activePanel;
  public boolean repaintNeeded;
  public final byte[] indexMap = {0, 1};
  public Hero[] units;
  public byte[] targetIndices;
  public int targetCount;
  public int targetCursor;
  public int selectedUnit;
  public int attackSlot;
  public Hero defenderUnit;
  public Hero actingUnit;
  public final int[] directionBits = {4, 1, 8, 2};
  public byte[][] abilityTable = new byte[0][];
  public Vector activeList;
  public final Vector messages = new Vector();
  public final byte[][] buildingEntries = new byte[20][4];
  public byte[][][] boardCells;
  public long blinkTime;
  public byte blinkPhase;
  public byte blinkDir = 1;
  public int levelNumber;
  public int gameSaveSlot;
  public int resumePoint;
  public byte campaignMode;
  public byte storyMode;
  public boolean hintShown;
  public short state;
  public short previousState;
  public short returnState;
  public int lives;
  public boolean hintsEnabled;
  public UnitGroup[] groups;
  public int currentGroup;
  public int turnCounter;
  public boolean battleStarted;
  // number of argument bytes that follow each script opcode
  public static final byte[] argCounts = {5, 1, 3, 0, 0, 2, 2, 2, 1, 2, 1};
  public static final byte[][] scripts = new byte[2][255];
  public int scriptedUnitCount;
  public int scriptPos;
  public byte[] opArgs = new byte[6];
  public int scriptIndex;
  public Image[] images;
  public Image backgroundImage;
  public Image logoImage;
  public Image bannerImage;
  public int cursorX;
  public int cursorY;
  public int scrollTargetX;
  public int scrollTargetY;
  public short scrollSpeed;
  public short scrollTicks;
  public int textOffset;
  public int textId;
  public final Hero[] activeUnits = new Hero[2];
  public long waitUntil;
  public int tick;
  public byte flipMask;
  public boolean dialogDone;
  public boolean scriptBusy;
  public boolean fastMode = false;
  public int countdown;
  public Vector[] eventQueues = new Vector[10];
  public Vector[] attackQueues = new Vector[10];
  public Vector[] activeLists;
  public short queuedState;
  public int selectedItemSlot;
  public short[][][] effectTable = new short[0][][];
  public int listTop;
  public int listIndex;
  public int inventoryUnit;
  public int choice;
  public int selectionIndex;
  public boolean allowAll;
  public byte difficulty;
  private int cachedY;
  private short slotOffset;
  private static short lastArg;
  public RecordStore recordStore;
  public short menuState;
  public short overlayMode;
  public int leftSoftKey;
  public int rightSoftKey;
  public short[] lineOffsets;
  public byte loadStep;
  public int battleResult;
  public boolean introShown;
  public int inputDelay;
  public short[] codeOffsets;
  public byte[] codeBuffer;
  public byte colorEscape;

  public void updateState() {
    // Any open overlay suspends all state updates. Only mode 2 closes itself, once waitUntil has
    // passed.
    if (overlayMode != 0) {
      switch (overlayMode) {
        case 2:
          if (waitUntil < now) {
            closeOverlay();
          }
          break;
        default:
          break;
      }
      return;
    }
    // blinkPhase steps every 80 ms and reverses at 0 and 2, giving 0,1,2,1,0,1,...
    if (blinkTime < now) {
      blinkTime = now + 80L;
      blinkPhase += blinkDir;
      if (blinkPhase == 2 || blinkPhase == 0) {
        blinkDir = (byte) -blinkDir;
      }
    }
    switch (state) {
      case 20:
        {
          setState((short) 25);
          break;
        }
      case 25:
        {
          // One resource is loaded per frame, steps 0 to 5, so loading takes six frames before
          // state 26.
          if (loadStep < 6) {
            loadResource(loadStep);
            loadStep++;
            break;
          }
          setState((short) 26);
          break;
        }
      case 26:
        // waitUntil was set to now + 5000 when entering 26.
        if (now > waitUntil) {
          setState((short) 60);
        }
        break;
      case 28:
        {
          setState((short) 29);
          resetKeys();
          break;
        }
      case 29:
      case 501:
        groups[currentGroup].update();
        // units must hold at least 40 entries. They are updated from the last to the first.
        for (int i = 39; i >= 0; i--) {
          units[i].update(fastMode);
        }
        if (currentGroup == 0) {
          updateCursor(22);
        }
        break;
      case 31:
        {
          // read the next script opcode and its arguments
          opArgs[0] = scripts[scriptIndex][scriptPos++];
          // The opcode indexes argCounts directly, so it must be 0 to 10. opArgs has six slots,
          // which fits the largest count of 5 plus the opcode. scriptPos is not bounds-checked
          // against the 255-byte script.
          for (int i = 0; i < argCounts[opArgs[0]]; i++) {
            opArgs[i + 1] = scripts[scriptIndex][scriptPos++];
          }
          setState((short) 33);
          scriptBusy = false;
          break;
        }
      case 32:
        if (--countdown <= 0) {
          startTransition();
          setState((short) 100);
        }
        break;
      case 33:
        {
          ScriptedGroup scripted = (ScriptedGroup) groups[1];
          scriptBusy = true;
          switch (opArgs[0]) {
            case 0:
              {
                byte unitIndex = opArgs[1];
                // Bytes are signed, so argument values above 127 arrive here negative. Opcodes 6
                // to 8 mask with 0xff instead, so their text offsets cover 0 to 255.
                units[unitIndex].stats[1] = (short) opArgs[2];
                units[unitIndex].stats[2] = (short) opArgs[3];
                units[unitIndex].stats[3] = (short) opArgs[4];
                units[unitIndex].stats[4] = (short) opArgs[5];
                units[unitIndex].setIndex((short) unitIndex);
                units[unitIndex].setState((short) 0);
                // Scripted units are appended after the group's own units, at unitCount +
                // scriptedUnitCount. Opcodes 2 and 4 look them up in that same range.
                scripted.unitIndices[((UnitGroup) scripted).unitCount + scriptedUnitCount] = (byte) unitIndex;
                scriptedUnitCount++;
                setState((short) 31);
                break;
              }
            case 1:
              {
                byte unitIndex = opArgs[1];
                units[unitIndex].setState((short) 3);
                setState((short) 31);
                break;
              }
            case 2:
              {
                byte unitIndex = opArgs[1];
                Hero unit = units[unitIndex];
                int pathIndex = -1;
                // Only units registered by opcode 0 in this script can be moved. Any other index
                // is skipped and the script simply continues.
                for (int slot = ((UnitGroup) scripted).unitCount; slot < ((UnitGroup) scripted).unitCount + scriptedUnitCount; slot++) {
                  if (scripted.unitIndices[slot] == unitIndex) {
                    pathIndex = slot;
                    break;
                  }
                }
                if (pathIndex >= 0) {
                  scripted.findPath(unit.stats[1], unit.stats[2], opArgs[2], opArgs[3], unit, false);
                  scripted.applyPath(scripted.paths[pathIndex]);
                  unit.setPath(scripted.paths[pathIndex]);
                  // A defeated unit forces battleResult to 0. Otherwise it becomes 1 only if
                  // nothing has been recorded yet (still negative) and the unit's type is not 4.
                  if (unit.isDefeated()) {
                    battleResult = 0;
                  } else if (battleResult < 0 && unit.stats[4] != 4) {
                    battleResult = 1;
                  }
                }
                setState((short) 31);
                break;
              }
            case 3:
              {
                // The result is played and reset to -1, then state 55 waits for all units to
                // settle before returning to 31 for the next opcode.
                returnState = 31;
                playSound(battleResult, 1);
                battleResult = -1;
                setState((short) 55);
                break;
              }
            case 4:
              {
                fastMode = false;
                for (int i = 0; i < scriptedUnitCount; i++) {
                  units[scripted.unitIndices[((UnitGroup) scripted).unitCount + i]].setState((short) 3);
                  Vector vector = scripted.paths[((UnitGroup) scripted).unitCount + i];
                  ScriptedGroup.clearPath(vector, 0, vector.size());
                }
                // Script 0 resets groups 0 to 2 and picks campaign, story or the normal start.
                // Other scripts either go to the main menu at chapter 15 or advance to the next
                // level.
                if (scriptIndex == 0) {
                  for (int i = 0; i < 3; i++) {
                    groups[i].reset();
                  }
                  currentGroup = 0;
                  if (campaignMode == 1) {
                    setState((short) 507);
                    break;
                  }
                  if (storyMode == 1) {
                    setState((short) 498);
                    break;
                  }
                  setState((short) 499);
                  break;
                }
                if (chapterOf(levelNumber) == 15) {
                  setState((short) 60);
                  break;
                }
                setState((short) 37);
                break;
              }
            case 5:
              {
                setState((short) 35);
                break;
              }
            case 6:
              {
                setState((short) 34);
                showDialogue((0xff & opArgs[1]) + 284, (0xff & opArgs[2]) + 284);
                break;
              }
            case 7:
              {
                setState((short) 34);
                // A negative second argument passes -1; otherwise it is offset by 42.
                showMessage((0xff & opArgs[1]) + 480, opArgs[2] >= 0 ? opArgs[2] + 42 : -1, true);
                break;
              }
            case 8:
              {
                setState((short) 34);
                showText((0xff & opArgs[1]) + 284);
                // Unlike opcodes 6 and 7, this clears scriptBusy straight away.
                scriptBusy = false;
                break;
              }
            case 9:
              {
                units[opArgs[1]].setDirection((short) opArgs[2]);
                setState((short) 31);
                break;
              }
            case 10:
              {
                setState((short) 36);
                break;
              }
            default:
              {
                setState((short) 31);
                break;
              }
          }
          break;
        }
      case 34:
        {
          // updateState returns early while overlayMode is nonzero, so this runs only on a frame
          // with no overlay open.
          setState((short) 31);
          break;
        }
      case 35:
        {
          int speed = 11;
          // The scroll speed is 11 per frame, or 44 in fast mode.
          if (fastMode) {
            speed *= 4;
          }
          if (moveCursorTowards(opArgs[1], opArgs[2], speed)) {
            setState((short) 31);
          }
          clampView(cursorX, this.cursorY, 66, 82);
          break;
        }
      case 36:
        // opArgs[1] is counted down in place, one per frame. A starting value of 0, or a negative
        // one from a byte above 127, ends the wait after a single frame.
        if (--opArgs[1] <= 0) {
          setState((short) 31);
        }
        break;
      case 37:
        {
          // levelNumber is incremented and stats[27] is copied into stats[22] before saveGame, so
          // the save holds both the new level and the copied values.
          levelNumber++;
          for (int i = 0; i < groups[0].unitCount; i++) {
            Hero unit = units[groups[0].unitIndices[i]];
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
            setState(returnState);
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
            // currentGroup skips endTurn.
            if (unitState == 1 || unitState == 2 || unitState == 12 || unitState == 10 || unitState == 9) {
              idle = 0;
            }
          }
          if (selectedUnit != -1) {
            scrollTo(units[selectedUnit].posX, units[selectedUnit].posY, 22);
          }
          if (idle != 0) {
            if (currentGroup >= 0) {
              groups[currentGroup].endTurn();
            }
            // Only the player's group (0) goes on to the action menu. Other groups return to
            // returnState.
            if (currentGroup == 0) {
              fastMode = false;
              setState((short) 502);
              break;
            }
            setState(returnState);
          }
          break;
        }
      case 100:
        updateTransition();
        break;
      case 112:
        if (!repaintNeeded) {
          setState(returnState);
        }
        break;
      case 160:
        if (moveCursorTowards(scrollTargetX, scrollTargetY, 44)) {
          setState(previousState);
          resetKeys();
        }
        break;
      case 490:
        showConfirm(539, -1, false, (short) 496);
        break;
      case 491:
        showConfirm(538, -1, true, (short) 499);
        break;
      case 492:
        {
          battleStarted = true;
          fastMode = false;
          setState((short) 493);
          break;
        }
      case 493:
        {
          clearMarks();
          returnState = 29;
          setState((short) 54);
          selectedUnit = findNextUnit(0);
          if (selectedUnit >= 0) {
            scrollTo(units[selectedUnit].posX, units[selectedUnit].posY, 22);
          }
          break;
        }
      case 494:
        if (dialogDone) {
          handleSaveConfirm(true);
        }
        break;
      case 495:
        if (dialogDone) {
          handleSaveConfirm(false);
        }
        break;
      case 496:
        if (dialogDone) {
          handleExitConfirm();
        }
        break;
      case 497:
        if (dialogDone) {
          if (saveGame(false)) {
            showMessage(529, 8, false);
          } else {
            showMessage(530, 2, false);
          }
          if (lastArg != -1) {
            setState(lastArg);
          }
        }
        break;
      case 498:
        switch (chapterOf(levelNumber)) {
          case 1:
            beginEvent((short) 500);
            break;
          case 2:
            beginEvent((short) 505);
            break;
          case 3:
            beginEvent((short) 512);
            break;
          case 4:
            beginEvent((short) 515);
            break;
          default:
            beginEvent((short) 492);
            break;
        }
        break;
      case 499:
        fillLayer(1, (byte) -1);
        openPanel(1);
        break;
      case 500:
      case 505:
      case 512:
      case 515:
        if (!hasEvent(state)) {
          setState((short) 492);
        }
        break;
      case 504:
        {
          hintShown = true;
          setState((short) 29);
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
          // For chapters other than 4, 6 and 9, hasEvent is asked about -1.
          if (hasEvent((short) event)) {
            setState((short) event);
          }
        }
        break;
      case 514:
      case 516:
      case 517:
        {
          setState((short) 507);
          break;
        }
      default:
        break;
    }
  }

  public int setState(short s) {
    repaintNeeded = true;
    openMenu = null;
    // clean up the state being left
    switch (state) {
      case 32:
        this.actingUnit.setState((short) 5);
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
        resumeGame();
        break;
      case 100:
        finishTransition();
        break;
      case 112:
        // Leaving 112 rewrites state to 65, so previousState below records 65 instead of 112.
        state = 65;
        break;
      default:
        break;
    }
    // Entering the queued state consumes the queue.
    if (s == queuedState) {
      queuedState = 0;
    }
    switch (s) {
      case 20:
        images = new Image[106];
        logoImage = loadImage(0);
        break;
      case 26:
        logoImage = null;
        System.gc();
        backgroundImage = loadImage(2);
        bannerImage = loadImage(3);
        waitUntil = now + 5000L;
        introShown = false;
        playMusic(12, 1);
        break;
      case 29:
        clearHighlights();
        resetBoard();
        break;
      case 32:
        countdown = 5;
        this.actingUnit.setDirection(this.actingUnit.directionTo(defenderUnit.stats[1], defenderUnit.stats[2]));
        scrollTo(defenderUnit.posX, defenderUnit.posY, 22);
        break;
      case 54:
      case 55:
      case 501:
        clearHighlights();
        break;
      case 56:
        {
          Hero unit = units[selectedUnit];
          placeMenu(attackMenu, 20, 20);
          fillLayer(3, (byte) -1);
          findTargets(unit);
          // indexMap maps menu rows 0 and 1 to item slots. A row is enabled only if some found
          // target is both in range and attackable with that slot. Row 2 is always disabled.
          for (int i = 0; i < 2; i++) {
            int disabled = 1;
            byte[] item = unit.slots[indexMap[i]];
            if (item != null) {
              for (int j = 0; j < targetCount; j++) {
                Hero target = units[targetIndices[j]];
                if (inRange(unit, target, indexMap[i]) && canAttack(unit, target, indexMap[i])) {
                  disabled = 0;
                  break;
                }
              }
              short labelId = (short) abilityTable[item[0]][1];
              attackMenu.labels[i] = labelId;
            }
            attackMenu.flags[i] = (byte) disabled;
          }
          attackMenu.flags[2] = 1;
          break;
        }
      case 57:
        {
          placeMenu(attackMenu, 20, 20);
          Hero unit = units[selectedUnit];
          for (int i = 0; i < 2; i++) {
            // This requires both slots 0 and 1 to hold items.
            short labelId = (short) abilityTable[unit.slots[i][0]][1];
            attackMenu.labels[i] = labelId;
            attackMenu.flags[i] = 0;
          }
          attackMenu.flags[2] = 1;
          break;
        }
      case 58:
        {
          placeMenu(attackMenu, 20, 20);
          Hero unit = units[selectedUnit];
          // Rows 0 to 2 show the items in slots 3 to 5. Empty slots are disabled.
          for (int i = 0; i < 3; i++) {
            if (unit.slots[3 + i] != null) {
              short labelId = (short) abilityTable[unit.slots[3 + i][0]][1];
              attackMenu.labels[i] = labelId;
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
          findTargetsFor(units[selectedUnit], attackSlot);
          targetCursor = 0;
          // This requires findTargetsFor to have found at least one target.
          Hero target = units[targetIndices[0]];
          scrollTo(target.posX, target.posY, 22);
          clearHighlights();
          break;
        }
      case 60:
        {
          mainMenu.setFlag(213, resumePoint < 0);
          mainMenu.setFlag(214, gameSaveSlot < 0);
          // The current keepMenu value is preserved across showMenu; it is cleared anyway further
          // down.
          boolean savedKeepMenu = this.keepMenu;
          showMenu(mainMenu, false);
          this.keepMenu = savedKeepMenu;
          // This centres the menu horizontally in 176, e.g. a width of 100 gives x = 38.
          placeMenu(mainMenu, (176 - mainMenu.width) / 2, 85);
          currentGroup = 0;
          playMusic(12, 1);
          break;
        }
      case 61:
        placeMenu(quitMenu, 88, 100);
        setPaused(true);
        this.keepMenu = false;
        break;
      case 62:
        showTextBox((short) 282, (short) 148, (short) 187);
        break;
      case 63:
        showTextBox((short) 283, (short) 148, (short) 187);
        break;
      case 65:
        pauseMenu.setFlag(223, gameSaveSlot < 0);
        placeMenu(pauseMenu, 20, 20);
        break;
      case 66:
        placeMenu(popupMenu, 88, 100);
        break;
      case 67:
        placeMenu(optionMenu, 60, 60);
        break;
      case 68:
        placeMenu(confirmMenu, 60, 60);
        break;
      case 75:
        this.keepMenu = false;
        openMenu = this.itemMenu;
        break;
      case 112:
        openMenu = pauseMenu;
        this.keepMenu = true;
        break;
      case 160:
        scrollTicks = 0;
        break;
      case 210:
        loadSequence(501);
        effectTable[16][2][1] = (short) (502 + chapterOf(levelNumber) - 1);
        break;
      case 492:
        turnCounter = 0;
        break;
      case 493:
        if (currentGroup == 0) {
          beginTurn();
        }
        break;
      case 494:
      case 495:
      case 496:
      case 497:
        dialogDone = false;
        break;
      case 498:
        resetBoard();
        playSound(11, 1);
        clearUnits();
        initBattle();
        break;
      case 502:
        {
          fillLayer(3, (byte) -1);
          Hero unit = units[selectedUnit];
          findTargets(units[selectedUnit]);
          clearHighlights();
          int cellX = toCellX(unit.posX);
          int cellY = toCellY(unit.posY);
          // All three type-specific options are flagged first. Then only the one matching the
          // unit's type (5 gives 207, 6 gives 206, anything else 205) is flagged by whether there
          // are no targets.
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
          // Flagged when either attack slot is empty or the unit has already acted.
          this.actionMenu.setFlag(210, unit.slots[0] == null || unit.slots[1] == null || unit.hasActed());
          this.actionMenu.setFlag(211, true);
          // 211 stays flagged unless some slot from 3 to 5 holds an item.
          for (int j = 0; j < 3; j++) {
            if (unit.slots[3 + j] != null) {
              this.actionMenu.setFlag(211, false);
              break;
            }
          }
          byte entry = boardCells[cellX][cellY][2];
          // A cell value of -1 means no building entry. Otherwise 208 depends on that entry's
          // class and is flagged when the entry's owner equals the unit's stats[3].
          if (entry == -1) {
            this.actionMenu.setFlag(208, true);
          } else {
            this.actionMenu.setFlag(208, classTable[buildingEntries[entry][2]][6] == 0);
            if (selectedUnit != -1 && buildingEntries[entry][3] == units[selectedUnit].stats[3]) {
              this.actionMenu.setFlag(208, true);
            }
          }
          placeMenu(this.actionMenu, 20, 20);
          break;
        }
      case 503:
        // Two sequences are queued: attacker against target, then target back against attacker.
        queueSequence(effectTable[12], selectedUnit, attackSlot, targetIndices[targetCursor], 0);
        queueSequence(effectTable[13], targetIndices[targetCursor], 0, selectedUnit, attackSlot);
        break;
      case 506:
        loadScores();
        choice = countEntries(2);
        break;
      case 507:
        placeMenu(campaignMenu, 20, 20);
        campaignMenu.setFlag(245, !allowAll);
        refreshCampaign();
        playMusic(13, -1);
        break;
      case 508:
        buildList();
        openMenu = listMenu;
        break;
      case 509:
        choice = countEntries(0);
        break;
      case 510:
        activeLists = eventQueues;
        listIndex = fillList(eventQueues, listIndex);
        break;
      case 511:
        activeLists = attackQueues;
        listIndex = fillList(attackQueues, listIndex);
        break;
      case 513:
        {
          loadSequence(229);
          selectionIndex = -1;
          showPage(1);
          break;
        }
      case 518:
        {
          layoutText(textId, 0, difficulty, false, (byte) 126);
          openMenu = listMenu;
          break;
        }
      default:
        break;
    }
    if (openMenu != null) {
      showMenu(openMenu, openMenu == quitMenu);
    }
    // keepMenu therefore affects at most the one showMenu call of this transition.
    this.keepMenu = false;
    // A hint pre-empts the soft-key update. Leaving one of the chapter event states makes 492 the
    // hint's follow-up state.
    if (hintsEnabled && hasHint(s)) {
      int nextState = -1;
      if (state == 500 || state == 505 || state == 512 || state == 515) {
        nextState = 492;
      }
      showHint(263 + slotOffset, 263 + slotOffset, (short) nextState);
    } else if (overlayMode == 0) {
      updateSoftKeys(s);
    }
    // state is replaced only here, so the cleanup switch, the entry switch and the hint check
    // above all still see the old state in state.
    previousState = state;
    state = s;
    return s;
  }

  // picks the left and right soft key labels for the given state
  public void updateSoftKeys(short s) {
    switch (s) {
      case 29:
      case 504:
        if (currentGroup == 0) {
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
        // When the player's group is not active and fast mode is on, this falls through to 504 and
        // rightSoftKey keeps its previous value.
        if (currentGroup != 0 && !fastMode) {
          rightSoftKey = 10;
          break;
        }
        // The fall-through is intended: once the hint has been shown, the player's turn gets key
        // 3.
        if (!hintShown && currentGroup == 0) {
          rightSoftKey = 6;
          break;
        }
      case 504:
        if (currentGroup == 0) {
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
        if (currentGroup != 0 && !fastMode) {
          rightSoftKey = 10;
        }
        break;
      default:
        rightSoftKey = -1;
        break;
    }
    repaintNeeded = true;
  }

  /**
   * An item is usable when column 2 of its ability row is 0.
   */
  public boolean isAvailable(byte[] item) {
    return abilityTable[item[0]][2] == 0;
  }

  public void openItemMenu(int itemSlot) {
    this.selectedItemSlot = itemSlot;
    // All item options are set first; only those that apply to the slot's contents are then
    // cleared.
    itemMenu.setAll(true);
    if (units[inventoryUnit].slots[itemSlot] != null) {
      itemMenu.setFlag(251, false);
      itemMenu.setFlag(252, false);
      if (!isAvailable(units[inventoryUnit].slots[itemSlot])) {
        itemMenu.setFlag(253, false);
      }
    } else {
      itemMenu.setFlag(250, false);
    }
    setState((short) 75);
  }

  /**
   * Each set direction bit, in the order 4, 1, 8, 2, appends two bytes (escape, type code) after
   * the first count bytes. A 126 terminator follows but is not counted. For example, count 3 and
   * flags 5 write bytes at offsets 3 to 6 and the terminator at 7, and return 7. The buffer needs
   * count + 9 bytes from codeOffsets[pointIndex].
   */
  public int encodeFlags(int pointIndex, int count, int flags) {
    int encodedLength = count;
    for (int i = 0; i < directionBits.length; i++) {
      if ((flags & directionBits[i]) != 0) {
        codeBuffer[codeOffsets[pointIndex] + encodedLength] = colorEscape;

        codeBuffer[codeOffsets[pointIndex] + encodedLength + 1] =
                mapTypeCode(directionBits[i]);

        encodedLength += 2;
      }
    }


    codeBuffer[codeOffsets[pointIndex] + encodedLength] = 126;

    return encodedLength;
  }
}
