import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game itself, run by GameScreen2 in state 2: a career of ten levels per casino, or free play,
 * on one of three machines. Each paintMain call runs one step of the current command and draws it.
 * Commands: 90 bonus pick, 100 ready, 105 reels spin, 106 lines are paid, 107 the win is counted
 * into money, 118 results, 120 in-game menu, 125 resume, 126 level screen, 128 help.
 */
final class GameScreen {
  static BitmapFont[] sprites;
  static Image frameBuffer;
  static Image backBuffer;
  static Graphics bufferGraphics;
  static byte[] textBuf;
  static int command;
  static boolean paintRequested;
  static int freeSpinsLeft;
  static boolean confirmChoice;
  private static boolean commandSet;
  private static long lastFrameMs;
  private static int dialogTick;
  private static Random random = new Random();
  /**
   * Reel strips of the three machines, one digit per symbol; symbol 7 is the bonus star.
   */
  private static final String[] strips = {
    "0172031405162713", "3071250174061302", "1007324105763120",
    "2701530427016130", "0513702614073210", "7104235071620310",
    "1370260531470120", "0251703146072103", "3017420516073102"
  };
  /**
   * Pay of three of a kind on a line, per coin bet, for each machine. The star pays nothing: it
   * starts the bonus.
   */
  private static final int[][] pays = {
    {15, 40, 80, 120, 300, 500, 1000, 0},
    {12, 35, 90, 110, 350, 450, 900, 0},
    {20, 30, 70, 150, 250, 600, 1200, 0}
  };
  private static final int[] bets = {1, 2, 5, 10};
  private static final int REEL_X = 18;
  private static final int REEL_Y = 47;
  int tick;
  int lastCmd;
  int lastCmdTick;
  int[][] reelLayout;
  int[] payTable;
  int selectedSlot;
  int variant;
  int money;
  int goal;
  int levelNum;
  int betUnit;
  int activeLines;
  int extraLives;
  int spinStake;
  int pendingWin;
  int displayScore;
  int sumScore;
  long bigScore;
  int winStreak;
  int lossStreak;
  int rollCount;
  int idleTicks;
  int chatterTimer;
  int[] roundStats;
  boolean spinUnsettled;
  boolean pendingRedraw;
  boolean fadeIn;
  boolean levelCleared;
  int bonusMode;
  int phase;
  int boxCursor;
  int remainingCount;
  int lastBox = 8;
  boolean[] boxOpened;
  boolean[] boxHasSpins;
  boolean leftSide;
  int offsetX;
  private int[] stops = new int[3];
  private int winLines;
  private boolean starsHit;
  private int spinWin;
  private int chatterText;
  private int menuKind;
  private int menuCursor;
  private int helpPage;
  private int fadeStep;
  private boolean newCareer;
  private boolean justCleared;

  /**
   * Starts a command: its tick counts from 0 and the screen is drawn again in full.
   */
  final void setCommand(int newCommand) {
    command = newCommand;
    tick = 0;
    paintRequested = true;
    commandSet = true;
  }

  /**
   * Loads the game in nine steps, one per loading frame. Variant -1 is free play on machine 0.
   */
  final void loadStep(int newVariant, int slot, int step) {
    int machine = newVariant < 0 ? 0 : newVariant;
    switch (step) {
      case 0:
        variant = newVariant;
        selectedSlot = slot;
        newCareer = true;
        // Entries 0 to 7 count line wins per symbol, and 8 to 16 are the figures on the statistics
        // page: 9 adds up stakes, 12 counts the free spins a bonus won and 16 keeps the longest
        // winning streak.
        roundStats = new int[17];
        boxOpened = new boolean[lastBox + 1];
        boxHasSpins = new boolean[lastBox + 1];
        betUnit = 1;
        activeLines = 3;
        freeSpinsLeft = 0;
        if (variant < 0) {
          money = 1000;
        } else {
          money = 100;
          levelNum = 1;
          // the casino's first level not yet cleared, or level 1 when all ten are
          for (int n = 10; n > 0; --n) {
            // Counting down leaves the lowest level not yet cleared, so with levels 1 to 3 cleared
            // play starts at level 4.
            if (GameScreen2.slotLevelsCleared[slot][n - 1] == 0) {
              levelNum = n;
            }
          }
        }
        break;
      case 1:
        reelLayout = new int[3][16];
        for (int r = 0; r < 3; ++r) {
          for (int k = 0; k < 16; ++k) {
            // Each digit becomes a symbol from 0 to 7, which is also its frame index in
            // sprites[1].
            reelLayout[r][k] = strips[machine * 3 + r].charAt(k) - '0';
          }
        }
        payTable = pays[machine];
        break;
      case 2:
        sprites[1] = loadSprite("/machine" + machine, 1);
        break;
      case 3:
        sprites[5] = loadSprite("/splash", slot + 1);
        break;
      case 4:
        sprites[6] = loadSprite("/machine" + machine, 2);
        break;
      case 5:
        sprites[7] = loadSprite("/selection", slot);
        break;
      case 6:
        // The first image is the full 132 x 176 screen. The second is the reel window: three reels
        // 32 pixels wide by three rows 28 pixels high.
        frameBuffer = Image.createImage(132, 176);
        backBuffer = Image.createImage(96, 84);
        bufferGraphics = backBuffer.getGraphics();
        textBuf = new byte[64];
        break;
      case 7:
        // the backdrop: the casino, the cabinet with its reel window and the machine's sign
        Graphics g = frameBuffer.getGraphics();
        sprites[5].drawGlyphFrames(g, 0, 0, 0, 0, 0, 0);
        sprites[4].drawGlyphFrames(g, 0, 12, 38, 0, 0, 0);
        sprites[6].drawGlyphFrames(g, 0, 6, 1, 0, 0, 0);
        GameScreen2.backgroundScene.drawText(g, GameScreen2.textTable[12 + machine], 66, 10, 3);
        break;
      case 8:
        // Level 1 asks for 200 coins and level 10 for 1100.
        goal = 100 + 100 * levelNum;
        setCommand(100);
        break;
      default:
        break;
    }
  }

  private static BitmapFont loadSprite(String path, int index) {
    BitmapFont font = new BitmapFont();
    font.load(GameScreen2.loadSprite(path, index), 0);
    font.buildImages(0, 0, -1, -1);
    font.release();
    return font;
  }

  /**
   * Starts play once loading is done. A new career is saved, so Continue never finds an older
   * one, and opens on its level screen; free play goes straight to the reels. Only a reloaded
   * spin (106) has a stake still to settle.
   */
  final void startPlay() {
    // A reload at command 106 keeps its stake, because that spin has not been settled yet.
    if (command != 106) {
      spinStake = 0;
    }
    if (variant < 0) {
      setCommand(100);
      return;
    }
    GameScreen2.dirty = true;
    GameScreen2.savedSlot = GameScreen2.selectedSlot;
    GameScreen2.savedVariant = GameScreen2.selectedVariant;
    GameScreen2.saveProgress(true);
    if (newCareer) {
      GameScreen2.saveGame(true);
      setCommand(126);
    }
  }

  /**
   * Rebuilds what a reloaded record does not hold.
   */
  final void rebuildAfterReload() {
    newCareer = false;
    goal = 100 + 100 * levelNum;
    // The saved remaining count restores the free spins, and a bonus still in its picking phase
    // resumes there.
    if (bonusMode == 2) {
      freeSpinsLeft = remainingCount;
    } else if (bonusMode == 1) {
      setCommand(90);
    }
    // This is set last, so the level screen wins over a bonus resumed just above.
    if (levelCleared) {
      setCommand(126);
    }
  }

  /**
   * Free play starts over with 1000 coins.
   */
  final void restartFreePlay() {
    money = 1000;
    roundStats = new int[17];
    boxOpened = new boolean[lastBox + 1];
    boxHasSpins = new boolean[lastBox + 1];
    bonusMode = 0;
    freeSpinsLeft = 0;
    remainingCount = 0;
    extraLives = 0;
    sumScore = 0;
    bigScore = 0;
    winStreak = 0;
    lossStreak = 0;
    pendingWin = 0;
    displayScore = 0;
    setCommand(100);
  }

  // stake and wins are doubled by one extra life and quadrupled by two
  private int multiplier() {
    // No extra lives give 1, one gives 2 and two give 4; afterRound never raises extraLives above
    // 2.
    return extraLives > 0 ? extraLives << 1 : 1;
  }

  private int stake() {
    // A bet of 10 on three lines with two extra lives stakes 10 * 3 * 4 = 120 coins.
    return betUnit * activeLines * multiplier();
  }

  private void chatter(int text) {
    chatterText = text;
    chatterTimer = 40;
  }

  /**
   * One frame: the command's step with this frame's key, then its screen.
   */
  final void paintMain(Graphics g) {
    // at most 20 frames a second, so the ticks keep time
    try {
      // The wait runs from the last frame to the start of this paint. Once 50 ms have passed it is
      // 0 rather than negative, which Thread.sleep would reject.
      Thread.sleep(Math.max(0, lastFrameMs + 50 - GameScreen2.paintStartMs));
    } catch (InterruptedException e) {
    }
    lastFrameMs = System.currentTimeMillis();
    int key = GameScreen2.inputCode;
    if (fadeIn) {
      // the screen wipes in from the top after an interruption
      g.setClip(0, 0, 132, ++fadeStep * 22);
      drawScreen(g);
      if (fadeStep == 8) {
        fadeIn = false;
        fadeStep = 0;
      }
      return;
    }

    switch (command) {
      case 90:
        stepBonus(key);
        break;
      case 100:
        stepReady(key);
        break;
      case 105:
        // each reel stops five ticks after the one before
        if (tick == 8 || tick == 13 || tick == 18) {
          GameScreen2.playSound(2, 1);
        }
        // Tick 20 leaves two still frames after the last reel stops at tick 18. The stop ticks
        // must stay in step with 8 + 5 * r in drawReels.
        if (tick >= 20) {
          setCommand(106);
        }
        break;
      case 106:
        // The lines are paid only on the first tick; the next 12 ticks blink the winning lines.
        if (tick == 0) {
          payLines();
        }
        if (tick >= 12) {
          if (pendingWin > 0) {
            // A win of at least 50 coins per bet unit plays the bigger sound.
            GameScreen2.playSound(spinWin >= 50 * betUnit ? 5 : 4, 1);
            setCommand(107);
          } else {
            settleSpin();
          }
        }
        break;
      case 107:
        // When isIdle holds, the whole win is counted at once. Otherwise about a tenth of the
        // spin's win is counted each frame, at least 1 and never more than is left, so a win of 95
        // counts in steps of 10 over ten frames.
        int step = GameScreen2.isIdle() ? pendingWin : Math.max(1, Math.min(pendingWin, (spinWin + 9) / 10));
        pendingWin -= step;
        displayScore += step;
        // Money stops at 99999. Coins above the cap are dropped while pendingWin still counts
        // down, so the count always ends.
        money = Math.min(99999, money + step);
        if (pendingWin <= 0) {
          pendingWin = 0;
          settleSpin();
        }
        break;
      case 118:
        stepResult(key);
        break;
      case 120:
        if (tick == 0) {
          GameScreen2.menuDirty = true;
        }
        menuCursor = GameScreen2.handleAction(menuKind, menuCursor, tick);
        break;
      case 125:
        // Unlike setCommand, this restores the saved tick, so the interrupted command goes on from
        // where it was. commandSet keeps the tick from advancing this frame.
        command = lastCmd;
        tick = lastCmdTick;
        paintRequested = true;
        commandSet = true;
        break;
      case 126:
        stepLevel(key);
        break;
      case 128:
        if (key == 3 || key == 16 || key == 4 || key == 15 || key == 6) {
          if (++helpPage > 6) {
            setCommand(125);
          }
        } else if ((key == 2 || key == 14) && helpPage > 0) {
          --helpPage;
        } else if (key == 5) {
          setCommand(125);
        }
        break;
      default:
        break;
    }

    if (chatterTimer > 0) {
      --chatterTimer;
    }
    // A step may have left state 2, and then this screen is not drawn.
    if (GameScreen2.state == 2) {
      g.setClip(0, 0, 132, 176);
      drawScreen(g);
    }
    paintRequested = false;
    pendingRedraw = false;
    // A command started this frame keeps tick 0, so its first step sees tick 0.
    if (!commandSet) {
      ++tick;
    }
    commandSet = false;
  }

  private void drawScreen(Graphics g) {
    switch (command) {
      case 90:
        paintBonus(g);
        break;
      case 118:
        paintResult(g);
        break;
      case 120:
        if (GameScreen2.menuDirty) {
          // When the menu is freshly opened, the screen it covers is drawn beneath it.
          if (lastCmd == 118) {
            paintResult(g);
          } else {
            paintHud(g);
          }
        }
        GameScreen2.drawMenu(g, menuKind, menuCursor, 88, GameScreen2.textScene, false);
        break;
      case 126:
        paintLevel(g);
        break;
      case 128:
        paintHelp(g);
        break;
      default:
        paintHud(g);
        break;
    }
  }

  private void openMenu() {
    // The command and tick are kept so that command 125 can resume them after the menu.
    lastCmd = command;
    lastCmdTick = tick;
    menuKind = GameScreen2.freePlay ? 6 : 5;
    menuCursor = 0;
    helpPage = 0;
    setCommand(120);
  }

  private void stepReady(int key) {
    if (bonusMode == 2) {
      // free spins play on their own
      if (freeSpinsLeft > 0 && tick >= 8) {
        --freeSpinsLeft;
        --remainingCount;
        ++roundStats[13];
        GameScreen2.playSound(11, 1);
        spin(0);
      }
      return;
    }
    // Any key but 20 resets the idle count. A hundred frames of 20 in a row, at least five seconds
    // at 20 frames a second, bring the idle chatter.
    if (key != 20) {
      idleTicks = 0;
    } else if (++idleTicks > 100) {
      idleTicks = 0;
      chatter(67);
    }
    int bet = 0;
    // betUnit must hold one of the values in bets, or this search runs off the array.
    while (bets[bet] != betUnit) {
      ++bet;
    }
    switch (key) {
      case 0:
      case 12:
        if (activeLines < 3) {
          ++activeLines;
        }
        break;
      case 1:
      case 18:
        if (activeLines > 1) {
          --activeLines;
        }
        break;
      case 2:
      case 14:
        // Lowering at the smallest bet, or raising at the largest, leaves the bet unchanged.
        betUnit = bets[bet > 0 ? bet - 1 : 0];
        break;
      case 3:
      case 16:
        betUnit = bets[bet < 3 ? bet + 1 : 3];
        break;
      case 4:
      case 15:
        // The stake is checked before it is paid, so a spin never takes money below 0.
        if (stake() > money) {
          chatter(56);
        } else {
          money -= stake();
          ++roundStats[8];
          roundStats[9] += stake();
          GameScreen2.playSound(1, 1);
          spin(stake());
        }
        break;
      case 5:
        if (GameScreen2.freePlay) {
          GameScreen2.nextState = 5;
          GameScreen2.setState(7);
        } else {
          showResults(false);
        }
        break;
      case 6:
        openMenu();
        break;
      default:
        break;
    }
  }

  private void spin(int paid) {
    spinStake = paid;
    spinUnsettled = true;
    displayScore = 0;
    for (int r = 0; r < 3; ++r) {
      stops[r] = randomInt(0, 16);
    }
    setCommand(105);
  }

  // row offset of a line: 1 the middle row, 2 the top row, 3 the bottom row
  private static int lineRow(int line) {
    return line == 1 ? 0 : (line == 2 ? -1 : 1);
  }

  private void payLines() {
    winLines = 0;
    spinWin = 0;
    starsHit = false;
    for (int line = 1; line <= activeLines; ++line) {
      // Addition binds tighter than &, so the row offset is added first and & 15 wraps it round
      // the 16-symbol strip. Stop 0 on the top row reads position -1 & 15 = 15.
      int s = reelLayout[0][stops[0] + lineRow(line) & 15];
      if (s == reelLayout[1][stops[1] + lineRow(line) & 15] && s == reelLayout[2][stops[2] + lineRow(line) & 15]) {
        // Each paying line sets its own bit, from 1 << 1 to 1 << 3, and bit 0 stays clear.
        // paintHud tests the same bits to blink the lines.
        winLines |= 1 << line;
        ++roundStats[s];
        // Symbol 1 on machine 0 pays 40 per coin, so a bet of 5 with one extra life pays 40 * 5 *
        // 2 = 400. Symbol 7 adds nothing here but sets starsHit.
        spinWin += payTable[s] * betUnit * multiplier();
        starsHit |= s == 7;
      }
    }
    pendingWin = spinWin;
  }

  private void settleSpin() {
    spinStake = 0;
    spinUnsettled = false;
    sumScore += spinWin;
    if (spinWin > bigScore) {
      bigScore = spinWin;
    }
    if (spinWin > 0) {
      ++winStreak;
      lossStreak = 0;
      if (winStreak > roundStats[16]) {
        roundStats[16] = winStreak;
      }
      if (winStreak == 3) {
        chatter(65);
      }
    } else {
      ++lossStreak;
      winStreak = 0;
      if (lossStreak == 5) {
        chatter(66);
      }
    }
    ++rollCount;
    spinWin = 0;
    // The bonus starts only from normal play; stars hit during free spins pay nothing and start no
    // new bonus.
    if (starsHit && bonusMode == 0) {
      starsHit = false;
      bonusMode = 1;
      phase = 1;
      boxCursor = 0;
      remainingCount = 3;
      // Bonus coins (10) and spins won (12) are counted per bonus, while 11 keeps the total across
      // all bonuses.
      roundStats[10] = 0;
      roundStats[12] = 0;
      for (int i = 0; i <= lastBox; ++i) {
        boxOpened[i] = false;
        boxHasSpins[i] = false;
      }
      chatter(68);
      GameScreen2.playSound(6, 1);
      setCommand(90);
      return;
    }
    // While free spins remain, play returns to ready. After the last one the bonus ends here and
    // the goal and money checks run.
    if (bonusMode == 2 && freeSpinsLeft > 0) {
      setCommand(100);
      return;
    }
    bonusMode = 0;
    afterRound();
  }

  /**
   * After a spin or a bonus: a reached goal clears the level, and a player who cannot pay the
   * smallest stake starts free play over, takes an extra life or ends the career.
   */
  private void afterRound() {
    if (variant >= 0 && money >= goal) {
      levelCleared = true;
      setCommand(126);
    } else if (money < multiplier()) {
      if (variant < 0) {
        restartFreePlay();
      } else if (extraLives < 2) {
        // Each extra life gives 100 coins and doubles the multiplier, so stakes and wins grow with
        // it.
        ++extraLives;
        money += 100;
        chatter(64);
        GameScreen2.playSound(10, 1);
        setCommand(100);
      } else {
        GameScreen2.playSound(8, 1);
        showResults(true);
      }
    } else {
      setCommand(100);
    }
  }

  private void stepBonus(int key) {
    if (phase == 1) {
      if (tick >= 15) {
        phase = 2;
      }
      return;
    }
    if (remainingCount == 0) {
      // a short look at the last box, then the free spins or the end of the bonus
      if (tick >= 10) {
        if (roundStats[12] > 0) {
          bonusMode = 2;
          // Each spins box adds 3, so two such boxes give 6 free spins.
          freeSpinsLeft = remainingCount = roundStats[12];
          GameScreen2.clearInput();
          setCommand(100);
        } else {
          bonusMode = 0;
          afterRound();
        }
      }
      return;
    }
    switch (key) {
      case 0:
      case 12:
        // The nine boxes form a 3 x 3 grid. Adding 6 moves up a row and adding 3 moves down, both
        // wrapping round. Adding 8 or 1 steps left or right and runs on into the row before or
        // after, so right from box 2 lands on box 3.
        boxCursor = (boxCursor + 6) % 9;
        break;
      case 1:
      case 18:
        boxCursor = (boxCursor + 3) % 9;
        break;
      case 2:
      case 14:
        boxCursor = (boxCursor + 8) % 9;
        break;
      case 3:
      case 16:
        boxCursor = (boxCursor + 1) % 9;
        break;
      case 4:
      case 15:
      case 6:
        // An opened box takes no second pick, and remainingCount drops only for a new box.
        if (!boxOpened[boxCursor]) {
          boxOpened[boxCursor] = true;
          // One box in three holds 3 free spins. The others pay 5 to 20 coins times the bet and
          // multiplier, for example 12 * 5 * 2 = 120.
          if (randomInt(0, 3) == 0) {
            boxHasSpins[boxCursor] = true;
            roundStats[12] += 3;
            chatter(87);
          } else {
            int coins = betUnit * multiplier() * randomInt(5, 21);
            // Bonus coins share the same 99999 cap as line wins.
            money = Math.min(99999, money + coins);
            roundStats[10] += coins;
            roundStats[11] += coins;
          }
          GameScreen2.playSound(4, 1);
          --remainingCount;
          // Restarting the tick makes the end-of-bonus pause count from the last box opened.
          tick = 0;
        }
        break;
      case 5:
        showResults(false);
        break;
      default:
        break;
    }
  }

  /**
   * Opens the results on the pay table, or at a career's end on the statistics headed with it.
   */
  private void showResults(boolean careerOver) {
    if (careerOver) {
      phase = 3;
    }
    leftSide = !careerOver;
    // offsetX 0 shows the pay table, and -132 shows the statistics, which sit one screen to the
    // right.
    offsetX = careerOver ? -132 : 0;
    setCommand(118);
  }

  // a casino's score on a machine is the most coins won in one career there
  private void raiseScore() {
    int[] best = GameScreen2.scores[variant];
    best[selectedSlot] = Math.max(best[selectedSlot], sumScore);
  }

  private void stepResult(int key) {
    if (key == 2 || key == 14 || key == 3 || key == 16) {
      leftSide = !leftSide;
    } else if (key == 5 || key == 4 || key == 15) {
      if (phase == 3) {
        // the career is over
        raiseScore();
        phase = 0;
        GameScreen2.saveIfDirty();
        GameScreen2.nextState = 5;
        GameScreen2.setState(7);
      } else {
        // Results opened during bonus picking return to the picking.
        setCommand(bonusMode == 1 ? 90 : 100);
      }
    } else if (key == 6) {
      openMenu();
    }
    // the pages slide by a quarter of the screen a frame
    if (leftSide && offsetX < 0) {
      offsetX += 33;
    } else if (!leftSide && offsetX > -132) {
      offsetX -= 33;
    }
  }

  private void stepLevel(int key) {
    if (tick == 0 && levelCleared) {
      justCleared = true;
      GameScreen2.slotLevelsCleared[selectedSlot][levelNum - 1] = 1;
      // The count is capped at 127 to fit the signed byte it is stored in; a stored 0 means no
      // record yet.
      int spins = Math.min(rollCount, 127);
      if (GameScreen2.slotFewestSpins[selectedSlot][levelNum - 1] == 0 || spins < GameScreen2.slotFewestSpins[selectedSlot][levelNum - 1]) {
        GameScreen2.slotFewestSpins[selectedSlot][levelNum - 1] = (byte) spins;
      }
      ++roundStats[14];
      raiseScore();
      if (levelNum == 10) {
        // the casino is complete: the next casino and the next locked machine open
        if (selectedSlot < 3) {
          GameScreen2.slotUnlocked[selectedSlot + 1] = true;
        }
        // The first machine still locked opens; when all three are open, nothing changes.
        for (int i = 0; i < 3; ++i) {
          if (!GameScreen2.variantUnlocked[i]) {
            GameScreen2.variantUnlocked[i] = true;
            break;
          }
        }
      }
      GameScreen2.saveProgress(true);
      GameScreen2.playSound(levelNum == 10 ? 9 : 7, 1);
      levelCleared = false;
      // After level 10, levelNum becomes 11. That value is no longer saved, and it sends the
      // career to its closing results.
      ++levelNum;
      rollCount = 0;
      goal = 100 + 100 * levelNum;
      if (levelNum <= 10) {
        GameScreen2.saveGame(true);
      }
    }
    // && binds first: a key other than 20 after 6 ticks, or 61 ticks without one, leaves this
    // screen.
    if (tick >= 6 && key != 20 || tick > 60) {
      justCleared = false;
      if (levelNum > 10) {
        showResults(true);
      } else {
        setCommand(100);
      }
    }
  }

  /**
   * Composes a text and a number into textBuf, ended by 125.
   */
  private static byte[] compose(int text, int value) {
    byte[] label = GameScreen2.textTable[text];
    int n = 0;
    // The label is copied up to its 125 end or the array end. Label, space and digits together
    // must fit in the 64 bytes of textBuf.
    while (n < label.length && label[n] != 125) {
      textBuf[n] = label[n];
      ++n;
    }
    byte[] digits = GameScreen2.formatNumber(value, 10, -1, 1);
    textBuf[n++] = 32;
    for (int k = 0; digits[k] != 125; ++k) {
      textBuf[n++] = digits[k];
    }
    textBuf[n] = 125;
    return textBuf;
  }

  // a label and its number: left-aligned at x, or right-aligned at x
  private static void drawValue(Graphics g, int text, int value, int x, int y, boolean right) {
    BitmapFont font = GameScreen2.backgroundScene;
    byte[] digits = GameScreen2.formatNumber(value, 10, -1, 0);
    int width = GameScreen2.infoScene.measureWidth(digits, 0);
    if (right) {
      GameScreen2.infoScene.drawText(g, digits, x, y, 10);
      // The digits end at x and the label ends 3 pixels before them.
      font.drawText(g, GameScreen2.textTable[text], x - width - 3, y, 10);
    } else {
      int labelWidth = font.measureWidth(GameScreen2.textTable[text], 0);
      font.drawText(g, GameScreen2.textTable[text], x, y, 6);
      GameScreen2.infoScene.drawText(g, digits, x + labelWidth + 3, y, 6);
    }
  }

  private void drawReels() {
    Graphics g = bufferGraphics;
    g.setColor(255, 255, 255);
    g.fillRect(0, 0, 96, 84);
    for (int r = 0; r < 3; ++r) {
      // a spinning reel moves 14 pixels a tick until its stop tick
      int pos = stops[r] * 28;
      if (command == 105 && tick < 8 + 5 * r) {
        // Before its stop tick, a reel sits behind its stop by 14 pixels for each tick left, so
        // reel 0 at tick 0 is 112 pixels, four symbols, back.
        pos += (tick - 8 - 5 * r) * 14;
      }
      // The strip is 16 * 28 = 448 pixels round. The second modulo turns a negative offset
      // positive, so -112 becomes 336.
      pos = (pos % 448 + 448) % 448;
      for (int row = -1; row < 3; ++row) {
        // Rows -1 to 2 draw four symbols, filling the partly shown ones at the window edges. pos /
        // 28 + row & 15 wraps the row round the strip.
        sprites[1].drawGlyphFrames(g, reelLayout[r][pos / 28 + row & 15], r * 32 + 1, 28 + row * 28 - pos % 28, 0, 0, 0);
      }
    }
  }

  /**
   * Draws the machine screen: backdrop, reels, played lines, the figures, the host's chatter and
   * the soft-key icons.
   */
  final void paintHud(Graphics g) {
    g.drawImage(frameBuffer, 0, 0, 0);
    drawReels();
    g.drawImage(backBuffer, REEL_X, REEL_Y, 0);
    for (int line = 1; line <= activeLines; ++line) {
      // the winning lines blink while they are paid
      if (command != 106 || (winLines & 1 << line) == 0 || tick % 4 < 2) {
        int y = REEL_Y + 39 + 28 * lineRow(line);
        sprites[0].drawGlyphFrames(g, line - 1, 12, y, 0, 0, 0);
        sprites[0].drawGlyphFrames(g, line - 1, 114, y, 0, 0, 0);
      }
    }
    if (variant < 0) {
      GameScreen2.backgroundScene.drawText(g, GameScreen2.textTable[88], 66, 29, 3);
    } else {
      drawValue(g, 50, levelNum, 3, 29, false);
      drawValue(g, 51, goal, 129, 29, true);
    }
    g.setColor(0, 0, 0);
    g.fillRect(0, 140, 132, 36);
    drawValue(g, 52, money, 3, 146, false);
    drawValue(g, 55, displayScore, 129, 146, true);
    drawValue(g, 53, betUnit * multiplier(), 3, 158, false);
    drawValue(g, 54, activeLines, 129, 158, true);
    if (bonusMode == 2) {
      drawValue(g, 59, remainingCount, 40, 169, false);
    }
    if (chatterTimer > 0 && chatterText > 0) {
      drawPanel(g, 4, 50, 124, 38, true);
      sprites[7].drawGlyphFrames(g, 1, 6, 69, 0, 0, 0);
      byte[] text = GameScreen2.textTable[chatterText];
      GameScreen2.backgroundScene.drawText(g, text, 90, GameScreen2.backgroundScene.getTextTop(text, 69), 1);
    }
    GameScreen2.drawButtons(GameScreen2.freePlay, true, true, g);
  }

  private void paintBonus(Graphics g) {
    g.drawImage(frameBuffer, 0, 0, 0);
    drawPanel(g, 8, 22, 116, 118, false);
    if (phase == 1) {
      GameScreen2.textScene.setCurrentPalette(2);
      GameScreen2.textScene.drawText(g, GameScreen2.textTable[57], 66, 80, 3);
      GameScreen2.textScene.setCurrentPalette(0);
      return;
    }
    for (int i = 0; i <= lastBox; ++i) {
      int x = 14 + i % 3 * 36;
      int y = 26 + i / 3 * 34;
      if (i == boxCursor) {
        drawPanel(g, x - 2, y - 2, 36, 32, true);
      }
      sprites[3].drawGlyphFrames(g, boxOpened[i] ? (boxHasSpins[i] ? 2 : 1) : 0, x, y, 0, 0, 0);
    }
    g.setColor(0, 0, 0);
    g.fillRect(0, 140, 132, 36);
    GameScreen2.backgroundScene.drawText(g, GameScreen2.textTable[60], 66, 146, 3);
    drawValue(g, 52, money, 3, 158, false);
    drawValue(g, 58, remainingCount, 129, 158, true);
    if (chatterTimer > 0 && chatterText == 87) {
      drawQuestion(g, GameScreen2.textTable[87], GameScreen2.backgroundScene, 2, true);
    }
    GameScreen2.drawButtons(false, true, true, g);
  }

  /**
   * The results: page one the pay table for the current stake, page two the statistics. At a
   * career's end the page is headed with game over or casino complete.
   */
  final void paintResult(Graphics g) {
    BitmapFont font = GameScreen2.backgroundScene;
    g.setClip(0, 0, 132, 176);
    g.setColor(0, 0, 0);
    g.fillRect(0, 0, 132, 176);
    int x = offsetX;
    drawPanel(g, x + 2, 2, 128, 18, true);
    GameScreen2.textScene.drawText(g, GameScreen2.textTable[70], x + 66, 11, 3);
    // Eight symbols are laid out in two columns of four rows, each with its pay at the current bet
    // and multiplier; the star shows a text instead.
    for (int s = 0; s < 8; ++s) {
      int cx = x + 4 + s % 2 * 64;
      int cy = 24 + s / 2 * 34;
      sprites[1].drawGlyphFrames(g, s, cx, cy, 0, 0, 0);
      if (s == 7) {
        font.drawText(g, GameScreen2.textTable[57], cx + 62, cy + 14, 10);
      } else {
        GameScreen2.infoScene.drawText(g, GameScreen2.formatNumber(payTable[s] * betUnit * multiplier(), 10, -1, 0), cx + 33, cy + 14, 6);
      }
    }

    x += 132;
    drawPanel(g, x + 2, 2, 128, 18, true);
    if (phase == 3) {
      GameScreen2.textScene.setCurrentPalette(2);
      GameScreen2.textScene.drawText(g, GameScreen2.textTable[levelNum > 10 ? 63 : 62], x + 66, 11, 3);
      GameScreen2.textScene.setCurrentPalette(0);
    } else {
      GameScreen2.textScene.drawText(g, GameScreen2.textTable[71], x + 66, 11, 3);
    }
    font.drawText(g, GameScreen2.textTable[72], x + 3, 27, 6);
    for (int s = 0; s < 8; ++s) {
      // a strip of each symbol with its winning lines
      g.clipRect(x + 2 + s * 16, 34, 14, 10);
      sprites[1].drawGlyphFrames(g, s, x + 2 + s * 16, 34, 0, 0, 0);
      g.setClip(0, 0, 132, 176);
      GameScreen2.infoScene.drawText(g, GameScreen2.formatNumber(roundStats[s], 10, -1, 0), x + 9 + s * 16, 50, 3);
    }
    int y = 62;
    // Entries 8 to 16 pair with texts 73 to 81.
    for (int i = 8; i < 17; ++i) {
      drawStat(g, font, 65 + i, roundStats[i], x, y);
      y += 10;
    }
    drawStat(g, font, 82, sumScore, x, y);
    drawStat(g, font, 83, (int) bigScore, x, y + 10);
    GameScreen2.drawButtons(true, false, true, g);
  }

  private static void drawStat(Graphics g, BitmapFont font, int text, int value, int x, int y) {
    font.drawText(g, GameScreen2.textTable[text], x + 3, y, 6);
    GameScreen2.infoScene.drawText(g, GameScreen2.formatNumber(value, 10, -1, 0), x + 129, y, 10);
  }

  private void paintLevel(Graphics g) {
    g.drawImage(frameBuffer, 0, 0, 0);
    drawPanel(g, 10, 40, 112, 96, true);
    BitmapFont font = GameScreen2.textScene;
    if (justCleared) {
      font.setCurrentPalette(2);
      font.drawText(g, GameScreen2.textTable[61], 66, 56, 3);
      font.setCurrentPalette(0);
    }
    if (levelNum <= 10) {
      font.drawText(g, compose(50, levelNum), 66, 78, 3);
      GameScreen2.backgroundScene.drawText(g, compose(51, goal), 66, 98, 3);
      int best = GameScreen2.slotFewestSpins[selectedSlot][levelNum - 1];
      if (best > 0) {
        byte[] text = compose(84, best);
        int n = 0;
        // compose ends its text with 125. The space and text 85 are written over it and closed
        // with a new 125, all within the 64 bytes of textBuf.
        while (text[n] != 125) {
          ++n;
        }
        text[n++] = 32;
        System.arraycopy(GameScreen2.textTable[85], 0, text, n, GameScreen2.textTable[85].length);
        text[n + GameScreen2.textTable[85].length] = 125;
        GameScreen2.backgroundScene.drawText(g, text, 66, 116, 3);
      }
    }
  }

  private void paintHelp(Graphics g) {
    g.setColor(0, 0, 0);
    g.fillRect(0, 0, 132, 176);
    drawPanel(g, 3, 3, 126, 24, true);
    GameScreen2.textScene.drawText(g, GameScreen2.textTable[39], 66, 15, 3);
    drawPanel(g, 3, 30, 126, 134, false);
    byte[] text = GameScreen2.textTable[40 + helpPage];
    BitmapFont font = GameScreen2.backgroundScene;
    if (helpPage == 0) {
      sprites[4].drawGlyphFrames(g, 62, 0, 5, 0, 0, 0);
      font.drawText(g, text, 40, font.getTextTop(text, 97) - 9, 4);
    } else {
      font.drawText(g, text, 66, font.getTextTop(text, 97) - 9, 1);
    }
    GameScreen2.drawButtons(true, false, false, g);
  }

  /**
   * A framed box; a highlighted one is brighter.
   */
  static void drawPanel(Graphics g, int x, int y, int w, int h, boolean highlighted) {
    g.setColor(0, 0, 0);
    g.fillRect(x, y, w, h);
    g.setColor(highlighted ? 0xF0E080 : 0x8090C0);
    g.fillRect(x + 1, y + 1, w - 2, h - 2);
    g.setColor(highlighted ? 0x3050B0 : 0x182860);
    g.fillRect(x + 2, y + 2, w - 4, h - 4);
  }

  /**
   * Starts a yes/no question; its first 6 frames take no key.
   */
  static void startQuestion() {
    dialogTick = 0;
  }

  /**
   * Reads this frame's key for the question: the arrows flip the choice, fire or the right soft key
   * answer it and the left soft key answers no. True once answered.
   */
  static boolean questionAnswered() {
    // Frames 1 to 5 of a question return false without reading the key.
    if (++dialogTick < 6) {
      return false;
    }
    switch (GameScreen2.inputCode) {
      case 0:
      case 1:
      case 2:
      case 3:
      case 12:
      case 14:
      case 16:
      case 18:
        confirmChoice = !confirmChoice;
        return false;
      case 4:
      case 6:
      case 15:
        return true;
      case 5:
        // Key 5 always answers no, whatever was marked.
        confirmChoice = false;
        return true;
      default:
        return false;
    }
  }

  /**
   * Draws a question box with the text and, unless it is a notice, Yes and No with the choice
   * marked. Anchor 2 centres it on the screen, any other value on the reels.
   */
  static void drawQuestion(Graphics g, byte[] text, BitmapFont font, int anchor, boolean notice) {
    int lineStep = (font.heights[0] & 255) + font.getLineHeight();
    // getTextTop at y 0 gives minus half the text height, so -2 times it is the full text height;
    // a question adds room for its Yes and No row.
    int height = font.getTextTop(text, 0) * -2 + (notice ? 12 : 16 + lineStep);
    int width = Math.max(font.measureWidth(text, -1), 70) + 12;
    // 88 is half the screen height, and REEL_Y + 42 = 89 is the middle of the 84-pixel reel
    // window.
    int top = (anchor == 2 ? 88 : REEL_Y + 42) - (height >> 1);
    g.setClip(0, 0, 132, 176);
    drawPanel(g, 66 - (width >> 1), top, width, height, false);
    font.drawText(g, text, 66, top + 6, 1);
    if (!notice) {
      int y = top + height - 6 - (lineStep >> 1);
      for (int k = 0; k < 2; ++k) {
        int x = 66 + (k == 0 ? -20 : 20);
        // confirmChoice true marks Yes, the left item.
        boolean marked = confirmChoice == (k == 0);
        g.setColor(marked ? 0xF58E38 : 0x182860);
        g.fillRect(x - 18, y - (lineStep >> 1), 36, lineStep);
        font.drawText(g, GameScreen2.textTable[2 + k], x, y, 3);
      }
    }
  }

  /**
   * A random number from lo up to, not including, hi.
   */
  static int randomInt(int lo, int hi) {
    // The unsigned shift clears the sign bit, so the remainder is never negative. hi must be
    // greater than lo, or the remainder divides by zero.
    return lo + (random.nextInt() >>> 1) % (hi - lo);
  }
}
