/*
 * Drives whole careers of the slot MIDlet through Emu: each test starts at the main menu, presses
 * keys, forces reel stops or box picks with Emu.script, and reads game fields by reflection to
 * check money, statistics, unlocks and saved records. stopsFor and losingStops derive stops from
 * the live reel layout, and spin wraps one scripted spin with the waits that let it settle.
 * savedAndRestarted plays against a file record store, then stops and restarts the MIDlet so later
 * checks see what was written. Keys go only through Emu.key, which waits until the screen accepts
 * and uses each one.
 */
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class CareerTest {
  @Before
  public void setUp() throws Exception {
    Emu.toMainMenu();
  }

  @After
  public void tearDown() throws Exception {
    Emu.stop();
  }

  /** Stops that put symbol s on each reel's middle row. */
  static int[] stopsFor(int s) {
    int[][] reels = (int[][]) Emu.get("game.reelLayout");
    int[] stops = new int[3];
    for (int r = 0; r < 3; ++r) {
      // The first index holding s on each reel wins; a symbol absent from a reel runs the index
      // past the end and throws ArrayIndexOutOfBoundsException.
      while (reels[r][stops[r]] != s) {
        ++stops[r];
      }
    }
    return stops;
  }

  /** Stops whose middle row pays nothing. */
  static int[] losingStops() {
    int[][] reels = (int[][]) Emu.get("game.reelLayout");
    int k = 0;
    // Reels 0 and 2 stay at stop 0 while reel 1 moves to its first symbol unlike reels[0][0]. If
    // reel 1 starts with two copies of that symbol, k ends at 2.
    while (reels[1][k] == reels[0][0]) {
      ++k;
    }
    return new int[] {0, k, 0};
  }

  /** One line, then a spin with the given stops, until it is settled. */
  static void spin(int... stops) throws Exception {
    // One line keeps the stake at a single bet unit, which the money checks after spin rely on.
    Emu.set("game.activeLines", 1);
    Emu.script(stops);
    Emu.key(Emu.FIVE);
    // Waits until the command leaves 100, or until the stake is cleared with nothing unsettled;
    // each wait fails after ten seconds.
    Emu.waitFor(() -> Emu.num("GameScreen.command") != 100 || Emu.num("game.spinStake") == 0 && !(boolean) Emu.get("game.spinUnsettled"), 10000);
    // spin returns only once none of commands 105, 106 and 107 is showing.
    Emu.waitFor(() -> Emu.num("GameScreen.command") != 105 && Emu.num("GameScreen.command") != 106 && Emu.num("GameScreen.command") != 107, 10000);
  }

  @Test
  public void aSpinTakesTheStakeAndPaysTheLine() throws Exception {
    Emu.newCareer();
    // Two DOWNs leave one line and RIGHT raises the bet unit to 2, so the stake is 2 coins.
    Emu.key(Emu.DOWN);
    Emu.key(Emu.DOWN);
    assertEquals(1, Emu.num("game.activeLines"));
    Emu.key(Emu.RIGHT);
    assertEquals(2, Emu.num("game.betUnit"));
    Emu.script(stopsFor(0));
    Emu.key(Emu.FIVE);
    Emu.waitFor(() -> Emu.num("GameScreen.command") == 100 && Emu.num("game.spinStake") == 0, 10000);
    // With payTable[0] at 10 the pay would be 20 and money 100 - 2 + 20 = 118.
    int pay = ((int[]) Emu.get("game.payTable"))[0] * 2;
    assertEquals(100 - 2 + pay, Emu.num("game.money"));
    assertEquals(pay, Emu.num("game.displayScore"));
    assertEquals(1, ((int[]) Emu.get("game.roundStats"))[0]);
  }

  @Test
  public void aStakeOverTheMoneyIsRefused() throws Exception {
    Emu.newCareer();
    Emu.set("game.money", 2);
    // The stake asked for is more than the 2 coins, so the spin never starts.
    Emu.key(Emu.FIVE);
    assertEquals(100, Emu.num("GameScreen.command"));
    assertEquals(2, Emu.num("game.money"));
  }

  @Test
  public void newGameGoesThroughTheListsAndRefusesLockedEntries() throws Exception {
    // DOWN and FIRE open the first list, state 9, where FIRE on a locked entry stays in 9 and
    // resets the highlight to 0.
    Emu.key(Emu.DOWN);
    Emu.key(Emu.FIRE);
    assertEquals(9, Emu.num("GameScreen2.state"));
    Emu.key(Emu.DOWN);
    Emu.key(Emu.FIRE);
    assertEquals(9, Emu.num("GameScreen2.state"));
    assertEquals(0, Emu.num("GameScreen2.menuHighlight"));
    // Entry 0 leads on to the second list, state 8, which refuses its locked entry the same way.
    Emu.key(Emu.UP);
    Emu.key(Emu.FIRE);
    assertEquals(8, Emu.num("GameScreen2.state"));
    Emu.key(Emu.UP);
    Emu.key(Emu.FIRE);
    assertEquals(8, Emu.num("GameScreen2.state"));
    assertEquals(0, Emu.num("GameScreen2.menuHighlight"));
    // Picking an open machine starts level 1 of variant 0 and sets dirty.
    Emu.key(Emu.DOWN);
    Emu.key(Emu.FIRE);
    Emu.waitCommand(126);
    assertEquals(0, Emu.num("game.variant"));
    assertEquals(1, Emu.num("game.levelNum"));
    assertTrue((boolean) Emu.get("GameScreen2.dirty"));
  }

  @Test
  public void starsStartTheBonusPickAndItsFreeSpins() throws Exception {
    Emu.newCareer();
    // Symbol 7 on the line leads to command 90 with bonusMode 1; no box key is pressed before
    // phase 2.
    spin(stopsFor(7));
    Emu.waitCommand(90);
    assertEquals(1, Emu.num("game.bonusMode"));
    int money = Emu.num("game.money");
    // a free-spin box, then two boxes of 5 + 4 coins
    Emu.script(0, 1, 4, 1, 4);
    Emu.waitFor(() -> Emu.num("game.phase") == 2, 5000);
    // FIRE, RIGHT FIRE and DOWN FIRE open three boxes; the repeated FIRE adds nothing, so
    // stats[12] is 3 after four FIREs.
    Emu.key(Emu.FIRE);
    Emu.key(Emu.RIGHT);
    Emu.key(Emu.FIRE);
    Emu.key(Emu.FIRE); // an open box stays open
    Emu.key(Emu.DOWN);
    Emu.key(Emu.FIRE);
    int[] stats = (int[]) Emu.get("game.roundStats");
    assertEquals(money + 18, Emu.num("game.money"));
    assertEquals(18, stats[10]);
    assertEquals(3, stats[12]);
    // With losing stops every free spin pays nothing, so money stays at money + 18 once bonusMode
    // returns to 0.
    Emu.script(losingStops());
    Emu.waitFor(() -> Emu.num("game.bonusMode") == 0 && Emu.num("GameScreen.command") == 100, 20000);
    stats = (int[]) Emu.get("game.roundStats");
    assertEquals(3, stats[13]);
    assertEquals(1, stats[8]);
    assertEquals(money + 18, Emu.num("game.money"));
  }

  @Test
  public void leavingABonusTakesItsWinningsBack() throws Exception {
    Emu.newCareer();
    spin(stopsFor(7));
    Emu.waitCommand(90);
    int money = Emu.num("game.money");
    Emu.script(1, 4);
    Emu.waitFor(() -> Emu.num("game.phase") == 2, 5000);
    Emu.key(Emu.FIRE);
    assertEquals(money + 9, Emu.num("game.money"));
    // SOFT_L reaches command 118 and SOFT_R the in-game menu, whose second entry asks in state 13;
    // LEFT and FIRE confirm and the machine list, state 8, follows.
    Emu.key(Emu.SOFT_L);
    Emu.waitCommand(118);
    Emu.key(Emu.SOFT_R);
    Emu.key(Emu.DOWN);
    Emu.key(Emu.FIRE);
    assertEquals(13, Emu.num("GameScreen2.state"));
    Emu.key(Emu.LEFT);
    Emu.key(Emu.FIRE);
    Emu.waitFor(() -> Emu.num("GameScreen2.state") == 8, 10000);
    // Changing machine inside the bonus takes back its 9 coins and drops bonusMode to 0.
    Emu.key(Emu.FIRE);
    Emu.waitCommand(100);
    assertEquals(money, Emu.num("game.money"));
    assertEquals(0, Emu.num("game.bonusMode"));
  }

  @Test
  public void reachingTheGoalClearsTheLevel() throws Exception {
    Emu.newCareer();
    // 199 coins is one winning spin short of the goal; level 2 then starts with a goal of 300.
    Emu.set("game.money", 199);
    spin(stopsFor(0));
    Emu.waitCommand(126);
    Emu.waitFor(() -> Emu.num("game.levelNum") == 2, 5000);
    assertEquals(300, Emu.num("game.goal"));
    // Slot 0, variant 0 records one cleared level in one spin, and its best score equals sumScore.
    assertEquals(1, ((byte[][]) Emu.get("GameScreen2.slotLevelsCleared"))[0][0]);
    assertEquals(1, ((byte[][]) Emu.get("GameScreen2.slotFewestSpins"))[0][0]);
    assertEquals(Emu.num("game.sumScore"), ((int[][]) Emu.get("GameScreen2.scores"))[0][0]);
    Emu.key(Emu.FIRE);
    Emu.waitCommand(100);
  }

  @Test
  public void theTenthLevelCompletesTheCasinoAndUnlocks() throws Exception {
    Emu.newCareer();
    // Money 1099 against goal 1100 at level 10 lets one win finish the casino, ending in phase 3
    // at command 118.
    Emu.set("game.levelNum", 10);
    Emu.set("game.goal", 1100);
    Emu.set("game.money", 1099);
    spin(stopsFor(0));
    Emu.waitCommand(118);
    assertEquals(3, Emu.num("game.phase"));
    // Only the second slot and second variant become unlocked; confirming returns to state 5 with
    // dirty cleared.
    assertArrayEquals(new boolean[] {true, true, false, false}, (boolean[]) Emu.get("GameScreen2.slotUnlocked"));
    assertArrayEquals(new boolean[] {true, true, false}, (boolean[]) Emu.get("GameScreen2.variantUnlocked"));
    Emu.key(Emu.FIRE);
    Emu.waitFor(() -> Emu.num("GameScreen2.state") == 5, 10000);
    assertFalse((boolean) Emu.get("GameScreen2.dirty"));
  }

  @Test
  public void anEmptyPurseTakesExtraLivesThenEndsTheCareer() throws Exception {
    Emu.newCareer();
    // The losing spin empties a 1-coin purse, spending one extra life and refilling money to 100.
    Emu.set("game.money", 1);
    spin(losingStops());
    assertEquals(1, Emu.num("game.extraLives"));
    assertEquals(100, Emu.num("game.money"));
    // an extra life doubles the stake and the pay
    spin(stopsFor(0));
    assertEquals(100 - 2 + 2 * ((int[]) Emu.get("game.payTable"))[0], Emu.num("game.money"));
    // With two lives used and 4 coins, the losing spin ends the career; its sumScore becomes the
    // best score of slot 0, variant 0.
    Emu.set("game.extraLives", 2);
    Emu.set("game.money", 4);
    spin(losingStops());
    Emu.waitCommand(118);
    assertEquals(3, Emu.num("game.phase"));
    int won = Emu.num("game.sumScore");
    Emu.key(Emu.FIRE);
    Emu.waitFor(() -> Emu.num("GameScreen2.state") == 5, 10000);
    assertEquals(won, ((int[][]) Emu.get("GameScreen2.scores"))[0][0]);
    assertFalse((boolean) Emu.get("GameScreen2.dirty"));
  }

  @Test
  public void theInGameMenuResumesHelpsAndSwitchesSound() throws Exception {
    Emu.newCareer();
    // SOFT_R opens the in-game menu as command 120 and its first entry resumes play.
    Emu.key(Emu.SOFT_R);
    assertEquals(120, Emu.num("GameScreen.command"));
    Emu.key(Emu.FIRE);
    Emu.waitCommand(100);
    Emu.key(Emu.SOFT_R);
    // The third entry turns sound on, off since the start, and the fourth opens help as command
    // 128, where RIGHT turns to page 1.
    Emu.key(Emu.DOWN);
    Emu.key(Emu.DOWN);
    Emu.key(Emu.FIRE);
    assertTrue((boolean) Emu.get("GameScreen2.soundOn"));
    Emu.key(Emu.DOWN);
    Emu.key(Emu.FIRE);
    assertEquals(128, Emu.num("GameScreen.command"));
    Emu.key(Emu.RIGHT);
    assertEquals(1, Emu.num("game.helpPage"));
    Emu.key(Emu.SOFT_L);
    Emu.waitCommand(100);
  }

  @Test
  public void changingTheMachineKeepsTheMoney() throws Exception {
    Emu.newCareer();
    Emu.set("game.money", 555);
    changeMachine();
    // The second variant is unlocked while the list is open, so DOWN and FIRE select variant 1 and
    // 555 coins carry over.
    Emu.set("GameScreen2.variantUnlocked", new boolean[] {true, true, false});
    Emu.key(Emu.DOWN);
    Emu.key(Emu.FIRE);
    Emu.waitCommand(100);
    assertEquals(555, Emu.num("game.money"));
    assertEquals(1, Emu.num("game.variant"));
    // again from the reloaded game: no stake is waiting to be given back
    changeMachine();
    Emu.key(Emu.FIRE);
    Emu.waitCommand(100);
    assertEquals(555, Emu.num("game.money"));
  }

  @Test
  public void theInfoPageSlidesBetweenPayTableAndStatistics() throws Exception {
    Emu.newCareer();
    Emu.key(Emu.SOFT_L);
    Emu.waitCommand(118);
    Emu.key(Emu.RIGHT);
    // RIGHT slides the page to -132, one full screen width, and LEFT slides it back to 0.
    Emu.waitFor(() -> Emu.num("game.offsetX") == -132, 5000);
    Emu.key(Emu.LEFT);
    Emu.waitFor(() -> Emu.num("game.offsetX") == 0, 5000);
    Emu.key(Emu.FIRE);
    Emu.waitCommand(100);
  }

  @Test
  public void betAndLinesKeepToTheirSteps() throws Exception {
    Emu.newCareer();
    // Four RIGHTs leave the bet unit at 10 and four UPs leave 3 lines; LEFT then steps 10 down to
    // 5, not 9.
    for (int i = 0; i < 4; ++i) {
      Emu.key(Emu.RIGHT);
      Emu.key(Emu.UP);
    }
    assertEquals(10, Emu.num("game.betUnit"));
    assertEquals(3, Emu.num("game.activeLines"));
    Emu.key(Emu.LEFT);
    assertEquals(5, Emu.num("game.betUnit"));
    Emu.set("game.money", 1000);
    // The extra life doubles the stake: 5 per unit times 3 lines times 2 is 30, taken at once,
    // leaving 970.
    Emu.set("game.extraLives", 1);
    Emu.script(losingStops());
    Emu.key(Emu.FIVE);
    assertEquals(1000 - 5 * 3 * 2, Emu.num("game.money"));
    assertEquals(30, Emu.num("game.spinStake"));
  }

  @Test
  public void freePlayRestartsAndLeavesForTheMainMenu() throws Exception {
    for (int i = 0; i < 3; ++i) {
      Emu.key(Emu.DOWN);
    }
    Emu.key(Emu.FIRE);
    Emu.key(Emu.DOWN);
    Emu.key(Emu.DOWN);
    // The third entry in free play opens even though locked, with variant -1 and 1000 coins.
    Emu.key(Emu.FIRE); // a locked casino is open to free play
    Emu.waitCommand(100);
    assertEquals(-1, Emu.num("game.variant"));
    assertEquals(1000, Emu.num("game.money"));
    spin(losingStops());
    assertEquals(999, Emu.num("game.money"));
    // SOFT_R opens menu kind 6, whose second entry restarts at 1000; SOFT_L then leaves without
    // dirty set.
    Emu.key(Emu.SOFT_R);
    assertEquals(6, Emu.num("game.menuKind"));
    Emu.key(Emu.DOWN);
    Emu.key(Emu.FIRE);
    assertEquals(1000, Emu.num("game.money"));
    Emu.key(Emu.SOFT_L);
    Emu.waitFor(() -> Emu.num("GameScreen2.state") == 5, 10000);
    assertFalse((boolean) Emu.get("GameScreen2.dirty"));
  }

  /** A career with 555 coins saved by Change machine, then the MIDlet started again. */
  static void savedCareerAndRestart() throws Exception {
    savedAndRestarted(CareerTest::changeMachine);
  }

  /** In-game menu, Change machine: the machine list. */
  static void changeMachine() throws Exception {
    // Waiting for state 8 lets callers press keys in the list at once.
    Emu.key(Emu.SOFT_R);
    Emu.key(Emu.DOWN);
    Emu.key(Emu.FIRE);
    Emu.waitFor(() -> Emu.num("GameScreen2.state") == 8, 10000);
  }

  /**
   * A step that may throw checked exceptions, so lambdas and method references can be passed.
   */
  interface Step {
    void run() throws Exception;
  }

  /**
   * target/home is deleted first so no earlier save is found; FIRE, FIRE and FIVE then reach the
   * main menu.
   */
  static void savedAndRestarted(Step save) throws Exception {
    Emu.stop();
    deleteTree(new java.io.File("target/home"));
    Emu.start("file");
    Emu.key(Emu.FIRE);
    Emu.key(Emu.FIRE);
    Emu.key(Emu.FIVE);
    Emu.waitFor(() -> Emu.num("GameScreen2.state") == 5, 5000);
    Emu.newCareer();
    Emu.set("game.money", 555);
    save.run();
    Emu.stop();
    // Restarting lands in state 4, skipping the language menu, so FIRE and FIVE alone reach the
    // main menu, where dirty must be true.
    Emu.start("file");
    assertEquals(4, Emu.num("GameScreen2.state"));
    Emu.key(Emu.FIRE);
    Emu.key(Emu.FIVE);
    Emu.waitFor(() -> Emu.num("GameScreen2.state") == 5, 5000);
    assertTrue((boolean) Emu.get("GameScreen2.dirty"));
  }

  static void deleteTree(java.io.File f) {
    // listFiles is null for a plain file or missing path, so those go straight to delete, whose
    // result is ignored.
    java.io.File[] children = f.listFiles();
    if (children != null) {
      for (java.io.File c : children) {
        deleteTree(c);
      }
    }
    f.delete();
  }

  @Test
  public void aSavedCareerContinuesAfterARestart() throws Exception {
    savedCareerAndRestart();
    // FIRE continues the saved career at its 555 coins.
    Emu.key(Emu.FIRE);
    Emu.waitCommand(100);
    assertEquals(555, Emu.num("game.money"));
  }

  @Test
  public void aNewGameAsksAboutTheSavedOne() throws Exception {
    savedCareerAndRestart();
    // Two DOWNs and FIRE ask in state 13; confirming opens list 9 and clears dirty, and two FIREs
    // start afresh with 100 coins.
    Emu.key(Emu.DOWN);
    Emu.key(Emu.DOWN);
    Emu.key(Emu.FIRE);
    assertEquals(13, Emu.num("GameScreen2.state"));
    Emu.key(Emu.FIRE);
    assertEquals(9, Emu.num("GameScreen2.state"));
    assertFalse((boolean) Emu.get("GameScreen2.dirty"));
    Emu.key(Emu.FIRE);
    Emu.key(Emu.FIRE);
    Emu.waitCommand(126);
    assertEquals(100, Emu.num("game.money"));
  }

  @Test
  public void theGameRecordKeepsItsLayout() throws Exception {
    Emu.newCareer();
    Emu.set("game.money", 4321);
    Emu.set("game.levelNum", 3);
    ((int[]) Emu.get("game.roundStats"))[16] = 5;
    // roundStats is written as 4-byte ints from offset 63, so entry 16 is read at 63 + 16 * 4 =
    // 127.
    Emu.call("GameScreen2", "saveGame", true);
    byte[] b = RulesTest.record("SSE");
    assertEquals(4001, b.length);
    assertEquals(4321, RulesTest.intAt(b, 51));
    assertEquals(5, RulesTest.intAt(b, 63 + 64));
    assertEquals(3, RulesTest.intAt(b, 132));
    Emu.set("game.money", 0);
    // saveGame(false) reads the record back, replacing the 0 with 4321.
    Emu.call("GameScreen2", "saveGame", false);
    assertEquals(4321, Emu.num("game.money"));
  }

  @Test
  public void aReloadedBonusPickGoesOnWhereItStopped() throws Exception {
    // The save is taken mid-pick with two picks left and box 0 open; continuing after restart
    // resumes at command 90, phase 2, with both kept.
    savedAndRestarted(() -> {
      Emu.set("game.bonusMode", 1);
      Emu.set("game.remainingCount", 2);
      ((boolean[]) Emu.get("game.boxOpened"))[0] = true;
      Emu.call("GameScreen2", "saveGame", true);
    });
    Emu.key(Emu.FIRE);
    Emu.waitCommand(90);
    assertEquals(2, Emu.num("game.phase"));
    assertEquals(2, Emu.num("game.remainingCount"));
    assertTrue(((boolean[]) Emu.get("game.boxOpened"))[0]);
  }
}
