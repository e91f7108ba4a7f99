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
      assertNotNull("icon " + i, g.icons2[i]);
    assertNotNull(g.mainImage);
    assertNotNull(g.bannerImage);
    assertTrue(g.abilityTable.length > 71 && g.deckOrder.length > 0);
    assertTrue(g.effectTable.length >= 17);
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
}
