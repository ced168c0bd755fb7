/*
 * Checks the front end from loading through the language and sound questions to the main menu, its
 * pages, link pages and exit, by pressing keys through Emu and comparing GameScreen2 fields and
 * loaded texts with the source files under tools/text. Tests that end the MIDlet themselves set
 * Emu.midlet to null, so tearDown's Emu.stop has nothing to do.
 */
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class FrontEndTest {
  @After
  public void tearDown() throws Exception {
    Emu.stop();
  }

  /**
   * Moves downs entries from the current highlight, then picks that entry.
   */
  static void entry(int downs) throws Exception {
    for (int i = 0; i < downs; ++i) {
      Emu.key(Emu.DOWN);
    }
    Emu.key(Emu.FIRE);
  }

  @Test
  public void loadingEndsInTheLanguageMenu() throws Exception {
    Emu.start("memory");
    assertEquals(16, Emu.num("GameScreen2.state"));
    // Loading stops in state 16 with language 0, named by text 207, on a canvas of 132 by 176.
    assertEquals(0, Emu.num("GameScreen2.languageId"));
    assertEquals("English", Emu.text(207));
    assertTrue((int) Emu.of(Emu.get("GameScreen2.titleScene"), "glyphCount") > 0);
    assertTrue(((Object[]) Emu.get("GameScreen.sprites"))[4] != null);
    Object canvas = Emu.get("GameScreen2.instance"); // the device's screen is the game's
    assertEquals(132, canvas.getClass().getMethod("getWidth").invoke(canvas));
    assertEquals(176, canvas.getClass().getMethod("getHeight").invoke(canvas));
    Emu.key(Emu.FIRE);
    assertEquals(4, Emu.num("GameScreen2.state"));
    assertEquals("en", Emu.get("GameScreen2.languageTag"));
  }

  @Test
  public void eachLanguageLoadsItsOwnTexts() throws Exception {
    Emu.toMainMenu();
    String[] tags = {"en", "fr", "it", "de", "pt", "es"};
    for (int i = 0; i < 6; ++i) {
      entry(i == 0 ? 5 : 0); // the language menu opens on the current language
      assertEquals(16, Emu.num("GameScreen2.state"));
      // The first pass picks English at once; later passes step one entry down, following tags in
      // menu order.
      entry(i == 0 ? 0 : 1);
      Emu.waitFor(() -> Emu.num("GameScreen2.state") == 5, 5000);
      assertEquals(tags[i], Emu.get("GameScreen2.languageTag"));
      String newGame = Files.readAllLines(Paths.get("tools/text/ssmg_" + tags[i] + ".txt"), StandardCharsets.UTF_8).get(16);
      assertEquals(newGame, Emu.text(16));
      assertFalse(Emu.text(4).isEmpty()); // the next-page label
      assertTrue(Emu.text(30).endsWith("1.0.3"));
    }
  }

  @Test
  public void theSoundQuestionAndTheSoundEntrySetTheSound() throws Exception {
    Emu.start("memory");
    Emu.key(Emu.FIRE);
    // UP then FIRE answers the sound question with sound on; state 14 then ignores DOWN and leaves
    // on FIVE.
    Emu.key(Emu.UP);
    Emu.key(Emu.FIRE);
    assertTrue((boolean) Emu.get("GameScreen2.soundOn"));
    assertEquals(14, Emu.num("GameScreen2.state"));
    Emu.key(Emu.DOWN);
    assertEquals(14, Emu.num("GameScreen2.state"));
    Emu.key(Emu.FIVE);
    assertEquals(5, Emu.num("GameScreen2.state"));
    for (int i = 0; i < 4; ++i) {
      Emu.key(Emu.DOWN);
    }
    // Four DOWNs reach the entry where LEFT turns sound off.
    Emu.key(Emu.LEFT);
    assertFalse((boolean) Emu.get("GameScreen2.soundOn"));
  }

  @Test
  public void theMainMenuWrapsAndKnowsItsKeySequences() throws Exception {
    Emu.toMainMenu();
    // UP from entry 0 wraps to 9 and DOWN wraps back; the typed key-code sequences set cheatToggle
    // and unlock slot 3 and variant 2.
    Emu.key(Emu.UP);
    assertEquals(9, Emu.num("GameScreen2.menuScroll"));
    Emu.key(Emu.DOWN);
    assertEquals(0, Emu.num("GameScreen2.menuScroll"));
    for (int code : new int[] {35, 50, 48, 48, 54}) {
      Emu.key(code);
    }
    assertTrue((boolean) Emu.get("GameScreen2.cheatToggle"));
    for (int code : new int[] {35, 49, 51, 55, 57}) {
      Emu.key(code);
    }
    assertTrue(((boolean[]) Emu.get("GameScreen2.slotUnlocked"))[3]);
    assertTrue(((boolean[]) Emu.get("GameScreen2.variantUnlocked"))[2]);
  }

  @Test
  public void scoresHelpAndAboutPagesTurnAndGoBack() throws Exception {
    Emu.toMainMenu();
    int[] entries = {6, 7, 8};
    int[] states = {12, 10, 11};
    int[] pages = {3, 7, 9};
    for (int i = 0; i < 3; ++i) {
      // Entries count from 0, so the scroll is reset each pass; pages[i] SOFT_R presses leave
      // listIndex at pages[i] - 1, e.g. 3 presses end at 2.
      Emu.set("GameScreen2.menuScroll", 0);
      entry(entries[i]);
      assertEquals(states[i], Emu.num("GameScreen2.state"));
      for (int k = 0; k < pages[i]; ++k) {
        Emu.key(Emu.SOFT_R);
      }
      assertEquals(pages[i] - 1, field("listIndex"));
      Emu.key(Emu.SOFT_L);
      assertEquals(5, Emu.num("GameScreen2.state"));
    }
  }

  @Test
  public void theLinkPagesOpenALinkAfterTheQuestion() throws Exception {
    Emu.toMainMenu();
    entry(2);
    Emu.waitFor(() -> Emu.num("GameScreen2.phase") == 3, 5000);
    assertEquals("http://localhost/more", ((String[]) field("adLinks"))[4]);
    assertFalse(new String(((byte[][]) field("adText"))[10]).contains("\n")); // one line at the bottom
    // LEFT moves adIndex to 4.
    Emu.key(Emu.LEFT);
    assertEquals(4, field("adIndex"));
    Emu.key(Emu.SOFT_L);
    Emu.waitFor(() -> Emu.num("GameScreen2.state") == 5, 5000);
    entry(0);
    Emu.waitFor(() -> Emu.num("GameScreen2.phase") == 3, 5000);
    // RIGHT and FIRE ask in phase 6, which SOFT_L cancels back to phase 3.
    Emu.key(Emu.RIGHT);
    Emu.key(Emu.FIRE);
    assertEquals(6, Emu.num("GameScreen2.phase"));
    Emu.key(Emu.SOFT_L);
    assertEquals(3, Emu.num("GameScreen2.phase"));
    Emu.key(Emu.FIRE);
    Emu.key(Emu.LEFT);
    // With requests recorded, SOFT_R opens the link and the MIDlet ends in state 0.
    Emu.recordRequests();
    Emu.key(Emu.SOFT_R);
    Emu.waitFor(() -> Emu.requests.contains("http://localhost/game2"), 5000);
    assertEquals(0, Emu.num("GameScreen2.state"));
    Emu.midlet = null;
  }

  static Object field(String name) throws Exception {
    return Emu.of(Emu.get("GameScreen2.instance"), name);
  }

  @Test
  public void exitAsksFirst() throws Exception {
    Emu.toMainMenu();
    // UP wraps to the last entry, which asks first; the first answer returns to the menu, RIGHT
    // and FIRE end the MIDlet.
    Emu.key(Emu.UP);
    Emu.key(Emu.FIRE);
    assertEquals(13, Emu.num("GameScreen2.state"));
    Emu.key(Emu.FIRE);
    assertEquals(5, Emu.num("GameScreen2.state"));
    Emu.key(Emu.FIRE);
    Emu.key(Emu.RIGHT);
    Emu.key(Emu.FIRE);
    Emu.waitFor(() -> MIDletBridge.getCurrentMIDlet() != Emu.midlet, 5000);
    Emu.midlet = null;
  }

  @Test
  public void theHostCanPauseAndResumeAGame() throws Exception {
    Emu.toMainMenu();
    Emu.newCareer();
    Emu.set("GameScreen2.soundOn", true);
    org.microemu.MIDletAccess access = MIDletBridge.getMIDletAccess((javax.microedition.midlet.MIDlet) Emu.midlet);
    // pauseApp turns sound off and sets fadeIn; startApp turns it on again, the fade clears and
    // keys work at command 100.
    access.pauseApp();
    assertFalse((boolean) Emu.get("GameScreen2.soundOn"));
    assertTrue((boolean) Emu.get("game.fadeIn"));
    Thread.sleep(3000);
    access.startApp();
    assertTrue((boolean) Emu.get("GameScreen2.soundOn"));
    Emu.waitFor(() -> !(boolean) Emu.get("game.fadeIn"), 5000);
    assertEquals(100, Emu.num("GameScreen.command"));
    Emu.key(Emu.RIGHT);
    assertEquals(2, Emu.num("game.betUnit"));
  }
}
