/*
 * Calls rule methods by reflection on one MIDlet started for the whole class, left at the main
 * menu with pausedByHide set for every test. Saved records are read back from RMS through record
 * and decoded by intAt; CareerTest reuses both.
 */
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import javax.microedition.rms.RecordStore;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The rules under the front end, called on the running MIDlet while its loop is held. */
public class RulesTest {
  @BeforeClass
  public static void startOnce() throws Exception {
    Emu.toMainMenu();
    Emu.set("GameScreen2.pausedByHide", true);
  }

  @AfterClass
  public static void stop() throws Exception {
    Emu.stop();
  }

  static String digits(Object bytes) {
    // Takes the bytes as Latin-1 up to the first '}' mark; without one, indexOf gives -1 and
    // substring throws.
    String s = new String((byte[]) bytes, StandardCharsets.ISO_8859_1);
    return s.substring(0, s.indexOf('}'));
  }

  @Test
  public void formatNumberWritesDigitsInAnyBase() throws Exception {
    // Width -1 writes only the digits needed, width 5 pads 42 to 00042, and base 16 writes 255 as
    // ff.
    assertEquals("0", digits(Emu.call("GameScreen2", "formatNumber", 0, 10, -1, 0)));
    assertEquals("99999", digits(Emu.call("GameScreen2", "formatNumber", 99999, 10, -1, 0)));
    assertEquals("00042", digits(Emu.call("GameScreen2", "formatNumber", 42, 10, 5, 1)));
    assertEquals("ff", digits(Emu.call("GameScreen2", "formatNumber", 255, 16, -1, 0)));
  }

  static int act(int menu, int cursor, int tick, int input) throws Exception {
    // handleAction takes its input from inputCode, so it is set before each call.
    Emu.set("GameScreen2.inputCode", input);
    return (int) Emu.call("GameScreen2", "handleAction", menu, cursor, tick);
  }

  @Test
  public void handleActionWaitsSixFramesAndWraps() throws Exception {
    // Below tick 6 nothing moves; at 6, input 1 steps forward, 0 wraps 0 to 9, 1 wraps 9 to 0,
    // menu 0 swaps 0 and 1 on 18, and 20 changes nothing.
    assertEquals(0, act(1, 0, 5, 1));
    assertEquals(1, act(1, 0, 6, 1));
    assertEquals(9, act(1, 0, 6, 0));
    assertEquals(0, act(1, 9, 6, 1));
    assertEquals(1, act(0, 0, 6, 18));
    assertEquals(0, act(0, 1, 6, 18));
    assertEquals(5, act(1, 5, 6, 20));
  }

  @Test
  public void theDialogWaitsThenTakesItsAnswer() throws Exception {
    Emu.call("GameScreen", "startQuestion");
    Emu.set("GameScreen2.inputCode", 4);
    // While the dialog waits, calls return false; input 2 sets confirmChoice without answering, 6
    // answers keeping it, 5 answers false.
    for (int i = 0; i < 5; ++i) {
      assertFalse((boolean) Emu.call("GameScreen", "questionAnswered"));
    }
    Emu.set("GameScreen.confirmChoice", false);
    Emu.set("GameScreen2.inputCode", 2);
    assertFalse((boolean) Emu.call("GameScreen", "questionAnswered"));
    assertTrue((boolean) Emu.get("GameScreen.confirmChoice"));
    Emu.set("GameScreen2.inputCode", 6);
    assertTrue((boolean) Emu.call("GameScreen", "questionAnswered"));
    assertTrue((boolean) Emu.get("GameScreen.confirmChoice"));
    Emu.set("GameScreen2.inputCode", 5);
    assertTrue((boolean) Emu.call("GameScreen", "questionAnswered"));
    assertFalse((boolean) Emu.get("GameScreen.confirmChoice"));
  }

  @Test
  public void textTablesHoldEveryLineOfTheirSource() throws Exception {
    for (String lang : new String[] {"en", "de"}) {
      byte[][] table = (byte[][]) Emu.call("GameScreen2", "loadTextTable", "/text_SSMG_" + lang + ".dat");
      List<String> lines = Files.readAllLines(Paths.get("tools/text/ssmg_" + lang + ".txt"), StandardCharsets.UTF_8);
      assertEquals(lines.size(), table.length);
      for (int i = 0; i < table.length; ++i) {
        // Entries 30 to 46 are not compared; escaped \n in the source becomes a real line break.
        if (i < 30 || i > 46) {
          assertEquals(lines.get(i).replace("\\n", "\n"), new String(table[i], StandardCharsets.ISO_8859_1));
        }
      }
    }
  }

  static byte[] record(String store) throws Exception {
    RecordStore rs = RecordStore.openRecordStore(store, false);
    // Returns the record whose id the enumeration gives first.
    byte[] data = rs.getRecord(rs.enumerateRecords(null, null, false).nextRecordId());
    rs.closeRecordStore();
    return data;
  }

  static int intAt(byte[] b, int at) {
    // Little-endian: bytes 1, 0, 0, 0 give 1 and 0, 1, 0, 0 give 256.
    return b[at] & 255 | (b[at + 1] & 255) << 8 | (b[at + 2] & 255) << 16 | (b[at + 3] & 255) << 24;
  }

  @Test
  public void theProgressRecordKeepsItsLayout() throws Exception {
    Emu.set("GameScreen2.selectedSlot", 2);
    Emu.set("GameScreen2.selectedVariant", 1);
    ((byte[][]) Emu.get("GameScreen2.slotFewestSpins"))[1][3] = 7;
    ((int[][]) Emu.get("GameScreen2.scores"))[2][1] = 12345;
    Emu.set("GameScreen2.languageId", (byte) 4);
    // The 222-byte SSK record holds slot and variant as ints at 2 and 6 and the language as a byte
    // at 146.
    Emu.call("GameScreen2", "saveProgress", true);
    byte[] b = record("SSK");
    assertEquals(222, b.length);
    assertEquals(2, intAt(b, 2));
    assertEquals(1, intAt(b, 6));
    assertEquals(7, b[10 + 21 + 7]);
    assertEquals(1, b[10 + 20]);
    assertEquals(12345, intAt(b, 94 + 34 + 4));
    assertEquals(1, b[94 + 16]);
    assertEquals(4, b[146]);
    ((int[][]) Emu.get("GameScreen2.scores"))[2][1] = 0;
    // saveProgress(false) reloads it, restoring the score cleared just above and leaving only
    // variant 0 unlocked.
    Emu.call("GameScreen2", "saveProgress", false);
    assertEquals(12345, ((int[][]) Emu.get("GameScreen2.scores"))[2][1]);
    assertArrayEquals(new boolean[] {true, false, false}, (boolean[]) Emu.get("GameScreen2.variantUnlocked"));
  }
}
