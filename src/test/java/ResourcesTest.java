import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ResourcesTest {
  @Test
  public void loadStagesFillEveryTable() {
    GameCanvas g = Emu.start();
    Emu.stage(26, 20000);
    for (int i = 0; i < 106; i++)
      assertNotNull("icon " + i, g.icons[i]);
    assertNotNull(g.mainImage);
    assertNotNull(g.tileSheet);
    assertTrue(g.abilityTable.length > 71 && g.shopUnlocks.length > 0);
    assertTrue(g.panelTable.length >= 17);
    assertTrue(g.lineStart.length >= 541 && g.glyphWidth.length >= 55);
    for (int i = 0; i < 11; i++)
      assertNotNull("tu.dat " + i, g.frameData[i]);
    for (int i = 0; i < 10; i++) {
      assertNotNull("bu.dat " + i, g.spriteData[i]);
      assertTrue("bu.frm " + i, g.animFrames[i].length >= g.unitFrames[i].length);
    }
    for (int i = 0; i < 14; i++)
      assertNotNull("sound " + i, getClass().getResourceAsStream("/" + i + (i < 12 ? ".wav" : ".mid")));
    // the version is written into the about text (line 282, word 5) at load step 2, after its
    // colour escape
    int word = g.indexTable[g.lineStart[282] + 5];
    assertEquals('1' - '0', g.codeBuffer[g.codeOffsets[word] + 2]);
    Emu.stage(60, 10000);
  }

  @Test
  public void textWritersKeepToTheirWordAndSkipEmptySlots() {
    GameCanvas g = Emu.start();
    Emu.waitFor("the texts", 20000, () -> g.currentStage >= 26);
    // a long version at offset 2 of the about text's word 5, then the line ends of a 30-byte
    // writable word: a number, the words of a line and a fill; the next word's first byte stays
    int about = g.indexTable[g.lineStart[282] + 5];
    int next = g.codeOffsets[about] + g.textLength[about];
    byte kept = g.codeBuffer[next];
    g.writeText("1.0.0.20261218", 282, 5, 2, (byte) 126);
    assertEquals(kept, g.codeBuffer[next]);
    int word = g.codeOffsets.length - 2;
    next = g.codeOffsets[word] + g.textLength[word];
    g.codeBuffer[next] = 99;
    g.writeNumber(word, 28, 123, false, (byte) 126);
    g.writeLineItems(282, word, 25, (byte) 126);
    g.fillBytes(word, (byte) 11, 25, 5, (byte) 126);
    assertEquals(99, g.codeBuffer[next]);
    // a writable line holding one word and 29 empty slots is one line, and a page resumed after
    // an empty slot looks back past it for the colour
    int line = g.writableLineBase;
    g.indexTable[g.lineStart[line]] = (short) about;
    assertEquals(1, g.countLines(line, 117));
    assertEquals(-1, g.drawPaged(null, line, 2, 0, 0, 117, 40, 1, 0xffffff));
    g.indexTable[g.lineStart[line]] = -1;
  }
}
