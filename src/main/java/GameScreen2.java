/*
 * Runs a menu-driven reel game front end on a 132x176 Canvas. The constructor loads startup data
 * and starts a game thread. That thread loops: it takes the key that keyPressed latched, requests
 * a repaint and usually waits for it. paint then dispatches on the static state number to loading,
 * menu, question, help, score, link-page and in-game screens. Most screens draw in steps keyed on
 * a per-state frame counter that setState resets to 0. menuTable rows hold the text ids that
 * handleAction turns into state changes. Progress and the running game live in two record stores,
 * and MIDI tracks play through one shared Player.
 */
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class GameScreen2 extends Canvas implements Runnable, PlayerListener {
  /**
   * Text id of the question that state 13 shows. actionType beside it picks what a yes or no
   * answer leads to: it is the target state, except that 6, 7 and 9 get special handling.
   */
  static int actionParam;
  static int actionType;
  private BitmapFont[] selectionSprites;
  private BitmapFont[] machineSprites;
  private BitmapFont splashSprite;
  /**
   * Four slots with only the first open at start. variantUnlocked below has three variants. Both
   * arrays are stored in the progress record.
   */
  static boolean[] slotUnlocked = new boolean[] {true, false, false, false};
  static boolean[] variantUnlocked = new boolean[] {true, false, false};
  // key sequences recognised on the main menu
  static int[] sequenceA;
  static {
    // Compared with mapped key codes from mapKey, so these are pound, 1, 3, 7 and 9. Completing
    // the sequence on the main menu unlocks every slot and variant.
    sequenceA = new int[] {9, 11, 13, 17, 19};
  }
  static int[] sequenceB;
  static {
    // Completing this sequence flips cheatToggle.
    sequenceB = new int[] {9, 12, 10, 10, 16};
  }
  /**
   * Number of keys matched so far in each sequence. A wrong key resets the count to 0.
   */
  static int sequenceAIndex;
  static int sequenceBIndex;
  /**
   * While set, key code 8 in the slot or variant list unlocks the entry under the cursor.
   */
  static boolean cheatToggle;
  /**
   * Mapped key for the current tick. 20 means no key.
   */
  static int inputCode;
  /**
   * State that the unload state 7 moves to. A value of 8 also hides and disables the back key in
   * the variant list, and stops saveGame from reading the last three fields.
   */
  static int nextState;
  /**
   * Tells state 6 to restore the saved game record before play starts.
   */
  static boolean reloadPending;
  /**
   * Score rows per variant, indexed [variant][row]. The score page shows four rows for each
   * variant.
   */
  static int[][] scores;
  /**
   * Slot and variant read from the progress record at startup. Menu entries 17 and 21 use them to
   * continue a saved game.
   */
  static int savedSlot;
  static int savedVariant;
  /**
   * Set by menu entry 18. It skips the variant list, allows any slot and passes -1 as the variant
   * to loadStep.
   */
  static boolean freePlay;
  /**
   * Set when a saved game exists. The main menu then uses row 2, which has continue entry 21, and
   * entry 16 asks before starting over.
   */
  static boolean dirty;
  static boolean resumePending;
  /**
   * patchTextData reads only indices 0, 2 and 4.
   */
  public static byte[] patchDigits;
  static boolean soundOn;
  /**
   * Menu entry 1 returns to this state.
   */
  private static int previousState = 1;
  static int state = 1;
  /**
   * Single-slot handoff from the UI thread's keyPressed to the game thread's waitForInput.
   * keyPending is volatile because both threads touch it.
   */
  private static int pendingKey;
  private static volatile boolean keyPending;
  /**
   * Paint count in the current state. setState resets it to 0, and most states treat 0, or 1 after
   * the loader, as their first paint.
   */
  private static int frame;
  /**
   * Forces a full repaint of the current screen, for example after the canvas was hidden.
   */
  static boolean redrawNeeded;
  /**
   * Per slot, 10 byte entries. Both arrays are written to the progress record as interleaved
   * pairs.
   */
  static byte[][] slotLevelsCleared;
  static byte[][] slotFewestSpins;
  /**
   * Wall-clock times taken around each renderState call.
   */
  static long paintEndMs;
  static long paintStartMs;
  /**
   * Set by state 14 after it starts track 0, so state 5 does not start it again.
   */
  static boolean skipTune;
  /**
   * Record store names for progress and for the running game.
   */
  private static String progressStoreName = "SSK";
  private static String gameStoreName = "SSE";
  /**
   * Answer to the sound prompt: -1 until chosen, 1 for entry 2 and 0 for entry 3. setState(4)
   * resets it.
   */
  static int menuResult;
  /**
   * 0 means no language chosen yet. English text is still loaded, but the loader then opens the
   * language menu. Values 1 to 6 select the de, en, es, fr, it and pt tables.
   */
  static byte languageId = 0;
  static String languageTag = "";
  /**
   * Set the first time the main menu paints. Until then, a language choice leads on to the sound
   * prompt and the back key does nothing in the language menu.
   */
  static boolean gameStarted = false;
  /**
   * Each row caches its measured width and height in its first two entries. Menu entries follow as
   * text ids. The last two entries are the left and right soft-key text ids, and -1 means none. A
   * left value of 1 makes back key code 5 active. Entry 19 is the sound toggle and is drawn as
   * text 10 or 11.
   */
  static int[][] menuTable = {
    {0, 0, 2, 3, -1, 149},
    {0, 0, 17, 16, 202, 18, 19, 213, 9, 20, 22, 6, -1, 149},
    {0, 0, 21, 17, 16, 202, 18, 19, 213, 9, 20, 22, 6, -1, 149},
    {0, 0, 23, 24, 25, 26, 1, -1},
    {0, 0, 12, 13, 14, 1, -1},
    {0, 0, 8, 191, 19, 28, 1, -1},
    {0, 0, 8, 139, 19, 28, 1, -1},
    {0, 0, 207, 208, 212, 209, 211, 210, 1, 149}
  };
  /**
   * The running game, created on the first frame of state 6 and dropped by state 7.
   */
  static GameScreen game;
  /**
   * Cursor for the sound prompt and the language menu. menuScroll is the main menu cursor.
   */
  static int scrollPosition;
  static int menuScroll;
  /**
   * Carousel positions in the slot (state 9) and variant (state 8) lists. selectedSlot and
   * selectedVariant hold the confirmed picks handed to the game.
   */
  static int cursorSlot;
  static int cursorVariant;
  static int selectedVariant;
  static int selectedSlot;
  static BitmapFont titleScene;
  static BitmapFont textScene;
  static BitmapFont backgroundScene;
  static BitmapFont infoScene;
  /**
   * Text entries of the current language, indexed by id. A language change replaces the whole
   * table.
   */
  public static byte[][] textTable;
  static Thread gameThread;
  static GameScreen2 instance;
  /**
   * While set, the run loop neither reads keys nor repaints.
   */
  static volatile boolean pausedByHide = false;
  boolean soundBeforeHide = false;
  /**
   * Two 15-byte output buffers for formatNumber. A later call with the same index overwrites the
   * bytes returned earlier.
   */
  static byte[][] numberBuffers;
  /**
   * Sixteen entries, so formatNumber can write digits in any base up to 16.
   */
  static byte[] digitChars = new byte[] {48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 97, 98, 99, 100, 101, 102};
  /**
   * drawMenu only paints when this is set, and clears it afterwards.
   */
  static boolean menuDirty = false;
  /**
   * Height of the rows of the last menu drawn. State 5 places its bobbing arrows above and below
   * that box.
   */
  static int menuHeight;
  /**
   * Shared read and write position for writeInt and readInt. saveProgress and saveGame each reset
   * it before use.
   */
  static int byteCursor;
  /**
   * Carousel state for the slot and variant lists: item count and centred item.
   */
  private int menuCount = 0;
  private int menuIndex = 0;
  /**
   * 1 in normal display. Choosing a locked item flips it to 0, which shows the locked message
   * panel.
   */
  static int menuHighlight;
  private boolean[] itemUnlocked;
  static boolean menuRedraw;
  /**
   * Scrolling page lists of states 10 to 12: first text id, current page and page count.
   */
  private boolean listDirty = true;
  private int listTop;
  private int listIndex;
  private int listLength;
  /**
   * Y of the row that shows menu entry 202. It is set to -20 before a five-row menu paints, so the
   * blinking icon is drawn off screen when that row is not visible.
   */
  static int textY;
  /**
   * When set, run opens the current link through the platform after its loop ends.
   */
  public static boolean exitRequested = false;
  /**
   * Link-page data for state 15: three images, five link strings taken from application
   * properties, and that language's text table.
   */
  Image[] adImages;
  Image[] adIcons;
  static BitmapFont iconScene;
  BitmapFont adTextScene;
  String[] adLinks;
  byte[][] adText;
  int adIndex;
  int tickCounter;
  /**
   * Sub-step of state 15. It is static, and step 2 puts it back to 0 so the next visit starts
   * fresh.
   */
  static int phase;
  boolean blinkFlag;
  int arrowOffset;
  /**
   * Set once the link pages have loaded. Until then the main menu blinks an icon beside entry 202.
   */
  static boolean linksVisited = false;
  /**
   * Track of the current player, or -1 when no track is active.
   */
  static int currentSoundTrack;
  private static byte[][] soundData = new byte[12][];
  private static Player player = null;

  /**
   * loadResources runs before the thread starts, so the loop first sees state 3 with text and
   * title already loaded.
   */
  GameScreen2() {
    loadResources();
    gameThread = new Thread(this);
    gameThread.start();
    setFullScreenMode(true);
    instance = this;
  }

  public final void refresh() {
    // A resume flagged by markResumePending runs the showNotify work here, on the next refresh.
    if (resumePending) {
      resumePending = false;
      showNotify();
    }
    repaint();
  }

  public static void markResumePending() {
    resumePending = true;
  }

  public final void stepState() {
    // Sleeps 200 ms through sleepBriefly.
    pauseFrame();
  }

  /**
   * Remembers the sound setting in soundBeforeHide and then mutes. showNotify puts the setting
   * back, so the choice the player made survives the interruption.
   */
  protected final void hideNotify() {
    soundBeforeHide = soundOn;
    soundOn = false;
    pausedByHide = true;
    redrawNeeded = true;
    stopSound();
    // Only a running game that is not in free play and whose command is 100 or more is told to
    // repaint on resume.
    if (game != null && !freePlay && GameScreen.command >= 100) {
      GameScreen.paintRequested = true;
      if (GameScreen.command != 126 && state != 6 && GameScreen.command != 128) {
        game.fadeIn = true;
      }
    }
  }

  protected final void showNotify() {
    // Restores the sound setting saved by hideNotify.
    soundOn = soundBeforeHide;
    pausedByHide = false;
    // Read as state 1, or state 6 with a nonzero tickCounter.
    if (state == 1 || state == 6 && tickCounter != 0) {
      tickCounter--;
    }
    redrawNeeded = true;
    // The page-list states redraw their page on the next paint.
    if (state == 10 || state == 11 || state == 12) {
      listDirty = true;
    }
  }

  /**
   * Loads the title font and the progress record, then picks the language. The LANGUAGE
   * application property is used only when the record held no language. Any exception returns at
   * once, skipping setState(3).
   */
  private static void loadResources() {
    slotLevelsCleared = new byte[4][10];
    slotFewestSpins = new byte[4][10];
    scores = new int[3][4];
    numberBuffers = new byte[2][15];
    clearInput();
    titleScene = new BitmapFont();
    titleScene.load(loadSprite("/general", 2), 0);
    titleScene.buildImages(0, 0, -1, -1);
    iconScene = new BitmapFont();
    iconScene.load(loadSprite("/iga", 0), 0);
    iconScene.buildImages(0, 0, -1, -1);
    iconScene.release();
    // Reads the record, so a stored language, sound setting and unlock flags override the defaults
    // before the language test below.
    saveProgress(false);
    savedSlot = selectedSlot;
    savedVariant = selectedVariant;
    try {
      menuResult = -1;
      if (languageId == 0) {
        languageTag = GloftSVP.app.getAppProperty("LANGUAGE");
        if (languageTag != null) {
          if (languageTag.compareTo("DE") == 0 || languageTag.compareTo("de") == 0) {
            languageId = 1;
          } else if (languageTag.compareTo("EN") == 0 || languageTag.compareTo("en") == 0) {
            languageId = 2;
          } else if (languageTag.compareTo("ES") == 0 || languageTag.compareTo("es") == 0) {
            languageId = 3;
          } else if (languageTag.compareTo("FR") == 0 || languageTag.compareTo("fr") == 0) {
            languageId = 4;
          } else if (languageTag.compareTo("IT") == 0 || languageTag.compareTo("it") == 0) {
            languageId = 5;
          } else if (languageTag.compareTo("PT") == 0 || languageTag.compareTo("pt") == 0) {
            languageId = 6;
          } else {
            languageId = 0;
            languageTag = "";
          }
        } else {
          languageTag = "";
          languageId = 0;
        }
      }
      switch (languageId) {
        // An unknown language (0) shares the English table, but languageId stays 0 so the loader
        // still shows the language menu.
        case 0:
        case 2:
          languageTag = "en";
          textTable = loadTextTable("/text_SSMG_en.dat");
          break;
        case 1:
          languageTag = "de";
          textTable = loadTextTable("/text_SSMG_de.dat");
          break;
        case 3:
          languageTag = "es";
          textTable = loadTextTable("/text_SSMG_es.dat");
          break;
        case 4:
          languageTag = "fr";
          textTable = loadTextTable("/text_SSMG_fr.dat");
          break;
        case 5:
          languageTag = "it";
          textTable = loadTextTable("/text_SSMG_it.dat");
          break;
        case 6:
          languageTag = "pt";
          textTable = loadTextTable("/text_SSMG_pt.dat");
          break;
        default:
          break;
      }
      setState(3);
      patchTextData();
    } catch (Exception e) {
      return;
    }
  }

  // replaces the digit placeholders of text 30 with every other byte of patchDigits
  private static void patchTextData() {
    // Scans for the first byte equal to 48. If text 30 has none, the index runs past the end and
    // throws, and the callers' try blocks catch it. Writes then go to pos, pos+2 and pos+4.
    int pos;
    for (pos = 0; textTable[30][pos] != 48; pos++) {
      continue;
    }
    for (int step = 0; step < 5; step += 2) {
      try {
        textTable[30][pos + step] = patchDigits[step];
      } catch (Exception e) {
        // A null or short patchDigits writes 48 in that place instead.
        textTable[30][pos + step] = 48;
      }
    }
  }

  /**
   * Maps languageId to the row of that language in menu 7 (en, fr, it, de, pt, es), so the
   * language menu opens on the current choice. For example, de (1) gives row 3.
   */
  private static int languageIndex() {
    int index = 0;
    if (languageId == 1) {
      index = 3;
    } else if (languageId == 2) {
      index = 0;
    } else if (languageId == 3) {
      index = 5;
    } else if (languageId == 4) {
      index = 1;
    } else if (languageId == 5) {
      index = 2;
    } else if (languageId == 6) {
      index = 4;
    }

    return index;
  }

  private static void pauseFrame() {
    sleepBriefly();
  }

  // writes the digits of value in the given base, followed by the 125 terminator
  static byte[] formatNumber(int value, int base, int width, int bufIndex) {
    // With a negative width, the digit count is derived from the value. For 305 in base 10, 305,
    // 30 and 3 each divide once, giving width 3. Zero forces width 1. A negative value gives width
    // 0 and an empty string.
    if (width < 0) {
      int tmp = value;
      width = 0;
      while (tmp >= 1) {
        tmp /= base;
        width++;
      }
      if (value == 0) {
        width = 1;
      }
    }
    // Digits fill positions width-1 down to 0, least significant first. For 305 the buffer holds
    // three digit bytes and then 125. The width plus terminator must fit in 15 bytes.
    numberBuffers[bufIndex][width] = 125;
    int pos = width;
    while (pos != 0) {
      numberBuffers[bufIndex][pos - 1] = digitChars[value % base];
      pos--;
      value /= base;
    }
    return numberBuffers[bufIndex];
  }

  /**
   * Keys are polled only when GameScreen reports no free spins left or command 90. During free
   * spins the game advances without reading keys. The loop ends when some path sets state 0.
   */
  public final void run() {
    while (state != 0) {
      if (!pausedByHide) {
        if (GameScreen.freeSpinsLeft == 0 || GameScreen.command == 90) {
          waitForInput();
        }
        repaint();
        // The loading states (1, 6) and game commands 126, 105 and 107 do not wait for the
        // paint to finish. Every other state blocks here until the queued paint has run.
        if (state != 1 && state != 6 && GameScreen.command != 126 && GameScreen.command != 105 && GameScreen.command != 107) {
          serviceRepaints();
        }
      }
    }
    // The link chosen in state 15 opens only after the loop has stopped, just before the
    // application is destroyed.
    if (exitRequested) {
      GloftSVP.display.setCurrent(null);
      openDownload();
    }
    GloftSVP.app.destroyApp(true);
  }

  /**
   * One paint of the current state. Loading, unloading and most menus do one step per call and
   * rely on the run loop to call again.
   */
  private void renderState(Graphics graphics) {
    switch (state) {
      case 0:
        return;
      case 1:
        // State 1 loads one resource group per paint, frames 0 to 8, redrawing the title and
        // progress bar around each step.
        sleepBriefly();
        graphics.setColor(0, 0, 0);
        graphics.fillRect(0, 0, 132, 176);
        titleScene.drawGlyphFrames(graphics, 0, 132 - titleScene.getFrameWidth(0) >> 1, 88 - titleScene.getFrameHeight(0), 0, 0, 0);
        redrawNeeded = false;
        if (frame > 0) {
          drawProgressBar(graphics, frame, 8);
        }

        switch (frame) {
          case 0:
            backgroundScene = new BitmapFont();
            backgroundScene.load(loadSprite("/general", 1), 0);
            backgroundScene.buildImages(0, 0, -1, -1);
            backgroundScene.buildImages(1, 0, -1, -1);
            backgroundScene.buildImages(3, 0, -1, -1);
            backgroundScene.setLineHeight(4);
            backgroundScene.release();
            break;
          case 1:
            textScene = new BitmapFont();
            textScene.load(loadSprite("/general", 0), 0);
            textScene.buildImages(0, 0, -1, -1);
            textScene.buildImages(2, 0, -1, -1);
            textScene.setLineHeight(4);
            textScene.release();
            break;
          case 2:
            infoScene = new BitmapFont();
            infoScene.load(loadSprite("/interface", 3), 0);
            infoScene.buildImages(0, 0, -1, -1);
            infoScene.release();
            break;
          case 3:
            GameScreen.sprites = new BitmapFont[8];
            GameScreen.sprites[0] = new BitmapFont();
            GameScreen.sprites[0].load(loadSprite("/interface", 1), 0);
            GameScreen.sprites[0].buildImages(0, 0, -1, -1);
            GameScreen.sprites[0].release();
            break;
          case 4:
            GameScreen.sprites[2] = new BitmapFont();
            GameScreen.sprites[2].load(loadSprite("/interface", 0), 0);
            GameScreen.sprites[2].buildImages(0, 0, -1, -1);
            GameScreen.sprites[2].release();
            break;
          case 5:
            GameScreen.sprites[3] = new BitmapFont();
            GameScreen.sprites[3].load(loadSprite("/interface", 2), 0);
            GameScreen.sprites[3].buildImages(0, 0, -1, -1);
            GameScreen.sprites[3].release();
            break;
          case 6:
            GameScreen.sprites[4] = new BitmapFont();
            GameScreen.sprites[4].load(loadSprite("/machine", 0), 0);
            GameScreen.sprites[4].buildImages(0, 0, -1, -1);
            GameScreen.sprites[4].release();
            break;
          case 7:
            loadMenuImages();
            break;
          // setState here resets frame to 0 and the increment below makes it 1. That is why states
          // 4 and 16 test frame == 1 for their first paint.
          case 8:
            loadSounds();
            drawProgressBar(graphics, 8, 8);
            if (languageId == 0) {
              setState(16);
            } else {
              setState(4);
            }
        }

        drawProgressBar(graphics, frame, 8);
        ++frame;
        break;
      case 2:
        graphics.setClip(0, 0, 132, 176);
        game.paintMain(graphics);
        return;
      case 3:
        // Draws the title once and moves to the loader with frame 0, because setState runs after
        // the increment.
        graphics.setColor(0, 0, 0);
        graphics.fillRect(0, 0, 132, 176);
        titleScene.drawGlyphFrames(graphics, 0, 132 - titleScene.getFrameWidth(0) >> 1, 88 - titleScene.getFrameHeight(0), 0, 0, 0);
        ++frame;
        setState(1);
        break;
      case 4:
        int countIdx;
        // Highlights the current sound setting: row 0 when sound is on, row 1 when it is off.
        if (frame == 1 || redrawNeeded) {
          if (soundOn) {
            scrollPosition = 0;
          } else {
            scrollPosition = 1;
          }

          graphics.setColor(0);
          graphics.fillRect(0, 0, 132, 176);
          menuDirty = true;
          redrawNeeded = false;
        }

        ++frame;
        textScene.drawText(graphics, textTable[7], 66, 53, 3);
        scrollPosition = handleAction(0, scrollPosition, frame);
        drawMenu(graphics, 0, scrollPosition, 88, textScene, false);
        textScene.drawText(graphics, textTable[149], 131, 174, 40);
        // Once a row is chosen, the answer is stored, saved and the game moves to the title
        // screen, state 14.
        if (menuResult != -1) {
          soundOn = menuResult != 0;
          saveProgress(true);
          setState(14);
          return;
        }
        break;
      case 5:
        // First paint of the main menu. The slot and variant cursors move to the highest unlocked
        // entry, for example slot 2 when slots 0 to 2 are open.
        if (frame == 0 || redrawNeeded) {
          if (!skipTune) {
            playSound(0, 1);
          }

          skipTune = false;
          splashSprite.drawGlyphFrames(graphics, 0, 0, 0, 0, 0, 0);

          for (countIdx = 0; countIdx < 4; ++countIdx) {
            if (slotUnlocked[countIdx]) {
              cursorSlot = countIdx;
            }
          }

          for (countIdx = 0; countIdx < 3; ++countIdx) {
            if (variantUnlocked[countIdx]) {
              cursorVariant = countIdx;
            }
          }

          freePlay = false;
          menuDirty = true;
          clearInput();
          redrawNeeded = false;
          gameStarted = true;
        }

        ++frame;

        // Main menu row 1, or row 2 when a saved game exists.
        countIdx = 1;

        if (dirty) {
          countIdx = 2;
        }

        // Only real key presses (codes below 20) advance or reset the two key sequences.
        if (inputCode < 20) {
          if (inputCode == sequenceA[sequenceAIndex]) {
            ++sequenceAIndex;
          } else {
            sequenceAIndex = 0;
          }

          if (sequenceAIndex == 5) {
            for (int idx = 0; idx < 4; ++idx) {
              slotUnlocked[idx] = true;
            }

            for (int idx = 0; idx < 3; ++idx) {
              variantUnlocked[idx] = true;
            }

            sequenceAIndex = 0;
          }

          if (inputCode == sequenceB[sequenceBIndex]) {
            ++sequenceBIndex;
          } else {
            sequenceBIndex = 0;
          }

          if (sequenceBIndex == 5) {
            cheatToggle = !cheatToggle;
            sequenceBIndex = 0;
          }
        }

        if (!linksVisited) {
          splashSprite.drawGlyphFrames(graphics, 0, 0, 0, 0, 0, 0);
        }

        menuScroll = handleAction(countIdx, menuScroll, frame);
        drawMenu(graphics, countIdx, menuScroll, 88, textScene, true);
        if (!linksVisited) {
          graphics.setClip(0, 0, 132, 176);
          // The icon beside entry 202 blinks: it shows on frames whose value modulo 10 is 5 to 9.
          if (frame % 10 >= 5) {
            iconScene.drawGlyphFrames(graphics, 0, 132 - iconScene.getFrameWidth(0), textY - 3, 0, 0, 0);
          }

          menuDirty = true;
        }

        // Repaints the splash inside each arrow's clip, then draws the arrows. They bob by frame %
        // 4 >> 1, giving offsets 0, 0, 1, 1.
        int arrowWidth = GameScreen.sprites[2].getFrameWidth(11);
        int arrowHeight = GameScreen.sprites[2].getFrameHeight(11);
        graphics.setClip(66 - (arrowWidth >> 1), 88 - (menuHeight + 15 >> 1) - 2 - arrowHeight + (frame % 4 >> 1), arrowWidth, arrowHeight);
        splashSprite.drawGlyphFrames(graphics, 0, 0, 0, 0, 0, 0);
        graphics.setClip(66 - (arrowWidth >> 1), 88 + (menuHeight + 15 >> 1) + 2 - (frame % 4 >> 1), arrowWidth, arrowHeight);
        splashSprite.drawGlyphFrames(graphics, 0, 0, 0, 0, 0, 0);
        graphics.setClip(0, 0, 132, 176);
        GameScreen.sprites[2].drawGlyphFrames(graphics, 11, 66, 88 - (menuHeight + 15 >> 1) - 1 - (frame % 4 >> 1), 0, 0, 0);
        GameScreen.sprites[2].drawGlyphFrames(graphics, 12, 66, 88 + (menuHeight + 15 >> 1) + 1 + (frame % 4 >> 1), 0, 0, 0);
        drawOverlay(graphics);
        break;
      case 6:
        // First frame drops every menu sprite before creating the game, so both sets are not held
        // at once.
        if (frame == 0) {
          int idx;
          if (selectionSprites != null) {
            for (idx = 0; idx <= 4; ++idx) {
              selectionSprites[idx] = null;
            }
          }

          if (machineSprites != null) {
            for (idx = 0; idx < 3; ++idx) {
              machineSprites[idx] = null;
            }
          }

          selectionSprites = null;
          machineSprites = null;
          splashSprite = null;
          sleepBriefly();
          game = new GameScreen();
          drawProgressBar(graphics, 0, 8);
        }

        // Frames 0 to 8 each run one game load step. Frame 9 finishes and switches to play.
        if (frame < 9) {
          // A variant of -1 tells the game that the variant list was skipped (freePlay).
          game.loadStep(freePlay ? -1 : selectedVariant, selectedSlot, frame);
        } else {
          // Restoring a saved game reads the record, then sets the stake. With extraLives the
          // stake is betUnit * extraLives*2 * activeLines; for example 5 * 4 * 3 = 60 with two
          // extra lives and three lines.
          if (reloadPending) {
            saveGame(false);
            game.setCommand(100);
            game.leftSide = true;
            game.offsetX = 0;
            if (game.spinUnsettled) {
              game.setCommand(106);
              game.tick = 1;
              game.spinUnsettled = false;
              game.pendingRedraw = true;
            }

            if (game.bonusMode > 0) {
              game.phase = 2;
            }

            game.rebuildAfterReload();
            if (game.extraLives > 0) {
              game.spinStake = game.betUnit * (game.extraLives << 1) * game.activeLines;
            } else {
              game.spinStake = game.betUnit * game.activeLines;
            }

            game.displayScore = game.pendingWin;
            game.pendingWin = 0;
            reloadPending = false;
          }

          game.startPlay();
          clearInput();
          setState(2);
        }

        if (redrawNeeded) {
          graphics.setColor(0, 0, 0);
          graphics.fillRect(0, 0, 132, 176);
          redrawNeeded = false;
        }

        if (frame > 0) {
          graphics.setColor(0, 0, 0);
          graphics.fillRect(0, 0, 132, 176);
          drawProgressBar(graphics, frame, 8);
        }

        ++frame;
        break;
      case 7:
        // frame is raised first, so steps 1 to 4 run over four paints: show the overlay, free game
        // data, reload menu images (not needed when going back to 6), then switch to nextState.
        ++frame;
        if (frame > 1 && nextState != 6) {
          graphics.setColor(0, 0, 0);
          graphics.fillRect(0, 0, 132, 176);
          drawProgressBar(graphics, frame - 1, 3);
        }

        switch (frame) {
          case 1:
            drawOverlay(graphics);
            break;
          case 2:
            GameScreen.sprites[1] = null;
            GameScreen.sprites[7] = null;
            GameScreen.sprites[5] = null;
            GameScreen.sprites[6] = null;
            GameScreen.backBuffer = null;
            GameScreen.frameBuffer = null;
            GameScreen.bufferGraphics = null;
            game.reelLayout = null;
            game.payTable = null;
            GameScreen.textBuf = null;
            game = null;
            sleepBriefly();
            break;
          case 3:
            if (nextState != 6) {
              loadMenuImages();
            }

            sleepBriefly();
            break;
          case 4:
            setState(nextState);
            if (nextState == 6) {
              drawOverlay(graphics);
            }

            // After setState here frame is 0, so only the full 3-of-3 bar can be drawn.
            if (redrawNeeded) {
              if (frame == 0 && nextState != 6) {
                drawProgressBar(graphics, 3, 3);
              }

              if (frame > 1 && nextState != 6) {
                drawProgressBar(graphics, frame - 1, 3);
              }

              redrawNeeded = false;
            }
        }
        break;
      case 8:
        // Variant list, menu row 4. The selected slot's artwork appears in the header.
        if (frame == 0 || redrawNeeded) {
          setMenu(3, variantUnlocked);
          graphics.setColor(16777215);
          GameScreen.drawPanel(graphics, -9, -4, 150, 32, true);
          selectionSprites[selectedSlot].drawGlyphFrames(graphics, 2, -5, 26, 0, 0, 0);
          textScene.drawText(graphics, textTable[152], 81, 6, 1);
          redrawNeeded = false;
        }

        ++frame;
        cursorVariant = handleAction(4, cursorVariant, frame);
        setMenuIndex(cursorVariant);
        drawMenuItems(graphics, 4);
        drawOverlay(graphics);
        return;
      case 9:
        // Slot choice. With freePlay the title text changes and every slot can be picked.
        if (frame == 0 || redrawNeeded) {
          setMenu(4, slotUnlocked);
          graphics.setColor(16777215);
          GameScreen.drawPanel(graphics, -9, -4, 150, 32, true);
          if (freePlay) {
            textScene.drawText(graphics, textTable[151], 66, 1, 1);
          } else {
            textScene.drawText(graphics, textTable[150], 66, 13, 3);
          }

          redrawNeeded = false;
        }

        ++frame;
        cursorSlot = handleAction(3, cursorSlot, frame);
        setMenuIndex(cursorSlot);
        drawMenuItems(graphics, 3);
        drawOverlay(graphics);
        return;
      case 10:
        // Help pages 40 to 46 (7 pages). The right soft key shows until the last page.
        if (frame == 0) {
          setRange(40, 46);
          clearInput();
          ++frame;
        }

        if (listDirty) {
          drawTitle(graphics, 39);
          if (listIndex == 0) {
            drawCenteredText(graphics, backgroundScene, 40, 4);
            GameScreen.sprites[4].drawGlyphFrames(graphics, 62, 0, 5, 0, 0, 0);
          } else {
            drawCenteredText(graphics, backgroundScene, 66, 1);
          }
        }

        if (listIndex < listLength - 1) {
          drawSoftKeys(graphics, 1, 4);
        } else {
          drawSoftKeys(graphics, 1, -1);
        }

        handleScroll();
        return;
      case 11:
        // Pages 30 to 38, 9 pages.
        if (frame == 0) {
          setRange(30, 38);
          clearInput();
          ++frame;
        }

        if (listDirty) {
          drawTitle(graphics, 29);
          drawCenteredText(graphics, backgroundScene, 66, 1);
        }

        if (listIndex < listLength - 1) {
          drawSoftKeys(graphics, 1, 4);
        } else {
          drawSoftKeys(graphics, 1, -1);
        }

        handleScroll();
        return;
      case 12:
        // Three score pages, one per variant. listIndex is not reset here and relies on
        // handleScroll having reset it when a list was last left.
        if (frame == 0) {
          listLength = 3;
          clearInput();
          ++frame;
        }

        if (listDirty) {
          drawTitle(graphics, 9);
          GameScreen.drawPanel(graphics, 3, 30, 126, 134, false);
          machineSprites[listIndex].drawGlyphFrames(graphics, 2, 66, 45, 0, 0, 0);
          countIdx = 76;

          for (int row = 0; row < 4; ++row) {
            textScene.drawText(graphics, textTable[23 + row], 13, countIdx, 6);
            textScene.drawText(graphics, formatNumber(scores[listIndex][row], 10, -1, 0), 119, countIdx, 10);
            countIdx += 21;
          }

          listDirty = false;
        }

        if (listIndex < listLength - 1) {
          drawSoftKeys(graphics, 1, 4);
        } else {
          drawSoftKeys(graphics, 1, -1);
        }

        handleScroll();
        return;
      case 13:
        // First paint of a yes/no question. The backdrop is the splash when no game exists,
        // otherwise the game's result or HUD screen.
        if (frame == 0 || redrawNeeded) {
          GameScreen.startQuestion();
          GameScreen.confirmChoice = false;
          GameScreen.paintRequested = true;
          if (game == null) {
            splashSprite.drawGlyphFrames(graphics, 0, 0, 0, 0, 0, 0);
          } else if (game.lastCmd == 118) {
            game.paintResult(graphics);
          } else {
            game.paintHud(graphics);
          }

          if (state != 2) {
            drawSoftKeys(graphics, -1, 149);
          }

          frame = 1;
          redrawNeeded = false;
        }

        if (GameScreen.questionAnswered()) {
          // A yes with actionType 7 (leaving a game during a bonus) credits the stake, or the
          // pending win after command 107. It then takes roundStats[10] off for levels up to 4,
          // caps money at 99999, saves both records and goes to state 7.
          if (GameScreen.confirmChoice) {
            if (actionType == 7) {
              if (game.lastCmd == 107) {
                game.money = game.money + game.pendingWin;
              } else {
                game.money = game.money + game.spinStake;
              }

              if (game.levelNum <= 4) {
                game.money = game.money - game.roundStats[10];
              }

              if (game.money > 99999) {
                game.money = 99999;
              }

              reloadPending = true;
              saveGame(true);
              saveProgress(true);
              nextState = 8;
            }

            if (actionType != 9 && actionType != 6) {
              setState(actionType);
            } else {
              setState(6);
              reloadPending = true;
              dirty = false;
            }
          } else if (actionType != 9 && actionType != 6) {
            // A no to leaving the game resumes play from tick 0. A no for other plain actions
            // returns to the main menu.
            if (actionType == 7) {
              setState(2);
              game.tick = 0;
              game.pendingRedraw = true;
            } else {
              setState(5);
            }
          } else {
            menuScroll = 0;
            setState(actionType);
            saveIfDirty();
          }

          drawOverlay(graphics);
        }

        GameScreen.drawQuestion(graphics, textTable[actionParam], backgroundScene, 2, false);
        break;
      case 14:
        // Starts track 0 and sets skipTune so the main menu will not restart it.
        if (frame == 0 || redrawNeeded) {
          playSound(0, 1);
          skipTune = true;
          graphics.setClip(0, 0, 132, 176);
          graphics.setColor(0, 0, 0);
          graphics.fillRect(0, 0, 132, 176);
          splashSprite.drawGlyphFrames(graphics, 0, 0, 0, 0, 0, 0);
          redrawNeeded = false;
        }

        ++frame;

        // The prompt text blinks; the splash covers it on frames whose value modulo 10 is 5 to 9.
        if (frame % 10 < 5) {
          backgroundScene.drawText(graphics, textTable[205], 66, 175, 33);
        } else {
          splashSprite.drawGlyphFrames(graphics, 0, 0, 0, 0, 0, 0);
        }

        // Key codes 15 (key 5) and 4 open the main menu.
        if (inputCode == 15 || inputCode == 4) {
          setState(5);
          return;
        }
        break;
      case 15:
        updatePhase(graphics);
        return;
      case 16:
        // On a fresh entry the cursor starts at the current language. After a hide it keeps its
        // place.
        if (frame == 1 || redrawNeeded) {
          if (!redrawNeeded) {
            scrollPosition = languageIndex();
          }

          graphics.setClip(0, 0, 132, 176);
          graphics.setColor(0);
          graphics.fillRect(0, 0, 132, 176);
          menuDirty = true;
          redrawNeeded = false;
        }

        ++frame;
        textScene.drawText(graphics, textTable[206], 66, 33, 3);
        scrollPosition = handleAction(7, scrollPosition, frame);
        // The menu is drawn only if the choice handled above did not already leave this state.
        if (state == 16) {
          drawMenu(graphics, 7, scrollPosition, 88, textScene, false);
        }
    }

  }

  public final void paint(Graphics graphics) {
    paintStartMs = System.currentTimeMillis();
    renderState(graphics);
    paintEndMs = System.currentTimeMillis();
    try {
      // Yielding after each paint lets the UI thread deliver key events between frames.
      Thread.yield();
    } catch (Exception e) {
      return;
    }
  }

  /**
   * Resets the per-state frame counter. Entering state 4 also clears menuResult so the prompt
   * waits for a new answer.
   */
  public static void setState(int newState) {
    previousState = state;
    state = newState;
    switch (state) {
      case 4:
        menuResult = -1;
        break;
      default:
        break;
    }

    frame = 0;
  }

  /**
   * Handles the tick's key for menu row menu and returns the new cursor. Keys are ignored for the
   * first 6 frames of a state, so a key still held from the previous screen does nothing. Rows
   * count from 0 over the item entries. For row 1 (length 14) that is 10 entries, so up from 0
   * wraps to 9 and down from 9 wraps to 0.
   */
  static int handleAction(int menu, int cursor, int tick) {
    if (tick < 6) {
      return cursor;
    } else {
      int[] items = menuTable[menu];
      int count = items.length - 2;
      int limit = count - 2;
      switch (inputCode) {
        // Codes 0 and 12 (key 2) move up, and codes 1 and 18 (key 8) move down. The menu is marked
        // for repaint either way.
        case 0:
        case 12:
          if (cursor > 0) {
            cursor--;
          } else {
            cursor = items.length - 2 - 3;
          }

          menuDirty = true;
          return cursor;
        case 1:
        case 18:
          if (cursor < limit - 1) {
            cursor++;
          } else {
            cursor = 0;
          }

          menuDirty = true;
          return cursor;
        // Left or right, including keys 4 and 6, only matter on the sound entry, where they flip
        // sound just like selecting it.
        case 2:
        case 3:
        case 14:
        case 16:
          if (items[cursor + 2] == 19) {
            soundOn = !soundOn;
            if (!soundOn) {
              stopSound();
              playSound(3, 1);
            } else if (state == 5) {
              playSound(0, 1);
            } else {
              playSound(3, 1);
            }

            menuDirty = true;
          }
          break;
        // Select (codes 4, 6 and key 5). Any choice except the sound toggle first stops the music.
        case 4:
        case 6:
        case 15:
          if (items[cursor + 2] != 19) {
            stopSound();
          }

          switch (items[cursor + 2]) {
            case 1:
              setState(previousState);
              break;
            case 2:
              menuResult = 1;
              break;
            case 3:
              menuResult = 0;
              break;
            case 6:
              setAction(0, 193);
              break;
            case 8:
              game.setCommand(125);
              break;
            case 9:
              setState(12);
              break;
            // Entries 12 to 14 are variants 0 to 2. A locked one flips menuHighlight to show or
            // hide the locked message instead.
            case 12:
            case 13:
            case 14:
              int idx = items[cursor + 2] - 12;
              if (variantUnlocked[idx]) {
                selectedVariant = idx;
                setState(6);
              } else {
                menuHighlight = 1 - menuHighlight;
                menuRedraw = true;
              }
              break;
            case 16:
              // With a saved game, ask question 192 first. Otherwise go straight to the slot list.
              scrollPosition = 0;
              if (dirty) {
                setAction(9, 192);
              } else {
                setState(9);
              }
              break;
            case 17:
              // Without a saved game, start with the carousel picks. Once slot 3 is unlocked, both
              // slot and variant are drawn from GameScreen.randomInt.
              if (!dirty) {
                selectedSlot = cursorSlot;
                selectedVariant = cursorVariant;
                if (slotUnlocked[3]) {
                  selectedSlot = GameScreen.randomInt(0, 4);
                  selectedVariant = GameScreen.randomInt(0, 3);
                }

                setState(6);
                break;
              }
              // with a saved game, continue it like entry 21
              selectedSlot = savedSlot;
              selectedVariant = savedVariant;
              setState(6);
              reloadPending = true;
              break;
            case 18:
              scrollPosition = 0;
              freePlay = true;
              setState(9);
              break;
            case 19:
              soundOn = !soundOn;
              if (!soundOn) {
                stopSound();
                playSound(3, 1);
              } else if (state == 5) {
                playSound(0, 1);
              } else {
                playSound(3, 1);
              }

              menuDirty = true;
              break;
            case 20:
              setState(10);
              break;
            case 21:
              selectedSlot = savedSlot;
              selectedVariant = savedVariant;
              setState(6);
              reloadPending = true;
              break;
            case 22:
              setState(11);
              break;
            // Entries 23 to 26 are slots 0 to 3. In free play any slot loads the game directly.
            // Otherwise an open slot leads to the variant list.
            case 23:
            case 24:
            case 25:
            case 26:
              idx = items[cursor + 2] - 23;
              if (slotUnlocked[idx] || freePlay) {
                selectedSlot = idx;
                if (freePlay) {
                  setState(6);
                } else {
                  setState(8);
                }
                break;
              }

              menuHighlight = 1 - menuHighlight;
              menuRedraw = true;
              break;
            case 28:
              game.setCommand(128);
              break;
            case 136:
              game.setCommand(118);
              GameScreen.paintRequested = false;
              break;
            case 139:
              // When the last command was 118, return to the game. Commands 105 to 107 also get
              // back the tick they were at.
              if (game.lastCmd == 118) {
                game.setCommand(100);
                if (GameScreen.command == 105 || GameScreen.command == 106 || GameScreen.command == 107) {
                  game.tick = game.lastCmdTick;
                }

                game.pendingRedraw = true;
                return cursor;
              }

              game.restartFreePlay();
              break;
            case 191:
              // Leaving during a bonus asks question 199 first, and state 13 does the crediting.
              // Otherwise the stake or pending win is credited and saved here, and the game
              // unloads to the variant list.
              if (game.bonusMode > 0) {
                setAction(7, 199);
              } else {
                if (game.lastCmd == 107) {
                  game.money = game.money + game.pendingWin;
                } else {
                  game.money = game.money + game.spinStake;
                }

                reloadPending = true;
                saveGame(true);
                nextState = 8;
                setState(7);
              }

              nextState = 8;
              break;
            case 202:
              setState(15);
              break;
            // Each language entry loads its table, patches it and clears the cached menu sizes. On
            // first start it goes to the sound prompt with frame 1 so that state's first-paint
            // branch runs. Later it saves the choice and opens the main menu. A failed load leaves
            // the state unchanged.
            case 207:
              try {
                textTable = null;
                textTable = loadTextTable("/text_SSMG_en.dat");
                patchTextData();
                resetMenuTable();
                languageTag = "en";
                languageId = 2;
                if (!gameStarted) {
                  setState(4);
                  frame = 1;
                  return cursor;
                }

                saveProgress(true);
                setState(5);
              } catch (Exception e) {
              }
              break;
            case 208:
              try {
                textTable = null;
                textTable = loadTextTable("/text_SSMG_fr.dat");
                patchTextData();
                resetMenuTable();
                languageTag = "fr";
                languageId = 4;
                if (!gameStarted) {
                  setState(4);
                  frame = 1;
                  return cursor;
                }

                saveProgress(true);
                setState(5);
              } catch (Exception e) {
              }
              break;
            case 209:
              try {
                textTable = null;
                textTable = loadTextTable("/text_SSMG_de.dat");
                patchTextData();
                resetMenuTable();
                languageTag = "de";
                languageId = 1;
                if (!gameStarted) {
                  setState(4);
                  frame = 1;
                  return cursor;
                }

                saveProgress(true);
                setState(5);
              } catch (Exception e) {
              }
              break;
            case 210:
              try {
                textTable = null;
                textTable = loadTextTable("/text_SSMG_es.dat");
                patchTextData();
                resetMenuTable();
                languageTag = "es";
                languageId = 3;
                if (!gameStarted) {
                  setState(4);
                  frame = 1;
                  return cursor;
                }

                saveProgress(true);
                setState(5);
              } catch (Exception e) {
              }
              break;
            case 211:
              try {
                textTable = null;
                textTable = loadTextTable("/text_SSMG_pt.dat");
                patchTextData();
                resetMenuTable();
                languageTag = "pt";
                languageId = 6;
                if (!gameStarted) {
                  setState(4);
                  frame = 1;
                  return cursor;
                }

                saveProgress(true);
                setState(5);
              } catch (Exception e) {
              }
              break;
            case 212:
              try {
                textTable = null;
                textTable = loadTextTable("/text_SSMG_it.dat");
                patchTextData();
                resetMenuTable();
                languageTag = "it";
                languageId = 5;
                if (!gameStarted) {
                  setState(4);
                  frame = 1;
                  return cursor;
                }

                saveProgress(true);
                setState(5);
              } catch (Exception e) {
              }
              break;
            // frame 1 makes state 16 run its first-paint branch, as it does after the loader.
            case 213:
              setState(16);
              frame = 1;
              break;
            default:
              break;
          }
          break;
        // Back is handled only when the row's left soft key is 1. From the variant list, back is
        // refused when nextState is 8.
        case 5:
          switch (items[count]) {
            case 1:
              switch (state) {
                case 2:
                  game.setCommand(125);
                  break;
                case 8:
                case 10:
                  if (nextState != 8) {
                    setState(9);
                  }
                  break;
                case 9:
                  setState(5);
                  menuScroll = 0;
                  break;
                case 16:
                  if (gameStarted) {
                    setState(5);
                  }
                  break;
                default:
                  break;
              }
          }
          break;
        // Star (code 8) unlocks the entry under the cursor while cheatToggle is set.
        case 8:
          if (state == 9 && cheatToggle) {
            slotUnlocked[cursor] = true;
          } else if (state == 8 && cheatToggle) {
            variantUnlocked[cursor] = true;
          }
          break;
        default:
          return cursor;
      }

      return cursor;
    }
  }

  /**
   * Zeroes every row's cached width and height, so drawMenu measures them again with the new text.
   */
  private static void resetMenuTable() {
    for (int idx = 0; idx < menuTable.length; ++idx) {
      int[] items = menuTable[idx];
      items[1] = 0;
      items[0] = 0;
    }

  }

  // the first two entries of a menu row cache its measured width and height
  static void drawMenu(Graphics graphics, int kind, int selected, int centerY, BitmapFont font, boolean wide) {
    // Sizes are measured once and cached in the row. Each row is the font's heights[0] plus its
    // line height. With a heights value of 10, line height 4 and three visible rows, menuHeight is
    // 42 and step is 14, so rows centre at 74, 88 and 102 around centerY 88. A wide menu shows the
    // previous, selected and next entries with wrap-around.
    int[] items = menuTable[kind];
    int itemCount = items.length - 2;
    int visible = wide ? 5 : itemCount;
    int maxWidth = items[0];
    menuHeight = items[1];
    int metricWidth = font.heights[0] & 255;
    if (menuDirty) {
      int k;
      if (maxWidth == 0 || menuHeight == 0) {
        menuHeight = 0;
        maxWidth = 0;
        for (k = 2; k < itemCount; ++k) {
          int textWidth;
          // Widest entry text, capped at 132. The soft-key entries are not measured.
          maxWidth = (textWidth = font.measureWidth(textTable[items[k]], 0)) > 132 ? 132 : (textWidth > maxWidth ? textWidth : maxWidth);
        }

        for (k = 2; k < visible; ++k) {
          menuHeight += metricWidth + font.getLineHeight();
        }

        items[0] = maxWidth;
        items[1] = menuHeight;
      }

      int boxWidth = maxWidth + (wide ? 41 : 19);
      GameScreen.drawPanel(graphics, 132 - boxWidth >> 1, centerY - (menuHeight + 15 >> 1), boxWidth, menuHeight + 15, false);
      int step = menuHeight / (visible - 2);
      int rowY = centerY + (step - menuHeight >> 1);
      int first = 2;
      selected += 2;
      if (wide) {
        // Wide layout starts one entry above the selection. For row 1 with cursor 0, first is 1
        // and wraps to 11, so entries 11, 2 and 3 are drawn.
        first = selected - 1;
        visible = first + 3;
        textY = -20;
      }

      for (int row = first; row < visible; ++row) {
        if (first < 2) {
          first += itemCount - 2;
        } else if (first == itemCount) {
          first = 2;
        }

        // The selected row gets three stripes above and below, then a filled band.
        if (first == selected) {
          graphics.setColor(0);
          graphics.fillRect(66 - (boxWidth >> 1) + 2, rowY - (metricWidth >> 1) - 3, boxWidth - 6, 1);
          graphics.fillRect(66 - (boxWidth >> 1) + 2, rowY + (metricWidth >> 1) + 3, boxWidth - 6, 1);
          graphics.setColor(15100674);
          graphics.fillRect(66 - (boxWidth >> 1) + 2, rowY - (metricWidth >> 1) - 2, boxWidth - 6, 1);
          graphics.fillRect(66 - (boxWidth >> 1) + 2, rowY + (metricWidth >> 1) + 2, boxWidth - 6, 1);
          graphics.setColor(16742147);
          graphics.fillRect(66 - (boxWidth >> 1) + 2, rowY - (metricWidth >> 1) - 1, boxWidth - 6, 1);
          graphics.fillRect(66 - (boxWidth >> 1) + 2, rowY + (metricWidth >> 1) + 1, boxWidth - 6, 1);
          graphics.setColor(16092984);
          graphics.fillRect(66 - (boxWidth >> 1) + 2, rowY - (metricWidth >> 1), boxWidth - 6, metricWidth);
        }

        if (items[first] == 202) {
          textY = rowY;
          font.setCurrentPalette(2);
          font.drawText(graphics, textTable[items[first]], 65, rowY, 3);
          font.setCurrentPalette(0);
        } else if (items[first] == 19) {
          font.drawText(graphics, textTable[soundOn ? 10 : 11], 66, rowY, 3);
        } else {
          font.drawText(graphics, textTable[items[first]], 66, rowY, 3);
        }

        rowY += step;
        ++first;
      }

      menuDirty = false;
    }

    // Only rows 1, 2 and 7 draw soft keys. Before the game has started, the language menu hides
    // its back key.
    if (kind == 1 || kind == 2 || kind == 7) {
      if (kind == 7 && !gameStarted) {
        drawSoftKeys(graphics, -1, items[items.length - 1]);
      } else {
        drawSoftKeys(graphics, items[items.length - 2], items[items.length - 1]);
      }
    }

  }

  /**
   * Little-endian: 300 becomes bytes 44, 1, 0, 0 at byteCursor, which advances by 4.
   */
  private static void writeInt(byte[] buf, int value) {
    buf[byteCursor++] = (byte) (value & 255);
    buf[byteCursor++] = (byte) (value >>> 8 & 255);
    buf[byteCursor++] = (byte) (value >>> 16 & 255);
    buf[byteCursor++] = (byte) (value >>> 24 & 255);
  }

  private static int readInt(byte[] buf) {
    // Reverses writeInt at byteCursor. The masks keep negative bytes from sign-extending.
    return buf[byteCursor++] & 255 | (buf[byteCursor++] & 255) << 8 | (buf[byteCursor++] & 255) << 16 | (buf[byteCursor++] & 255) << 24;
  }

  /**
   * Writes (save true) or reads one progress record. Layout: sound and progress flags, slot and
   * variant as ints, then for each of 4 slots 10 pairs of A/B bytes and a filled flag, then for
   * each of 3 variants 4 score ints and an unlocked flag, then linksVisited and languageId. That is
   * 147 bytes in the 222-byte record, and the rest stays zero. Every failure is swallowed, so a
   * missing record leaves the defaults in place.
   */
  static void saveProgress(boolean save) {
    RecordStore store = null;

    try {
      // Only the first record is used. A save overwrites it, or adds it if the store is empty.
      store = RecordStore.openRecordStore(progressStoreName, true);
      RecordEnumeration enumeration = store.enumerateRecords(null, null, false);
      int i;
      int k;
      if (save) {
        byte[] buf = new byte[222];
        byteCursor = 0;
        buf[byteCursor++] = soundOn ? (byte) 1 : (byte) 0;
        buf[byteCursor++] = dirty ? (byte) 1 : (byte) 0;
        writeInt(buf, selectedSlot);
        writeInt(buf, selectedVariant);

        for (i = 0; i < 4; ++i) {
          for (k = 0; k < 10; ++k) {
            buf[byteCursor++] = slotLevelsCleared[i][k];
            buf[byteCursor++] = slotFewestSpins[i][k];
          }

          buf[byteCursor++] = slotUnlocked[i] ? (byte) 1 : (byte) 0;
        }

        for (i = 0; i < 3; ++i) {
          for (k = 0; k < 4; ++k) {
            writeInt(buf, scores[i][k]);
          }

          buf[byteCursor++] = variantUnlocked[i] ? (byte) 1 : (byte) 0;
        }

        buf[byteCursor++] = linksVisited ? (byte) 1 : (byte) 0;
        buf[byteCursor++] = languageId;
        if (enumeration.hasNextElement()) {
          store.setRecord(enumeration.nextRecordId(), buf, 0, buf.length);
        } else {
          store.addRecord(buf, 0, buf.length);
        }
      } else if (enumeration.hasNextElement()) {
        byte[] record = store.getRecord(enumeration.nextRecordId());
        byteCursor = 0;
        soundOn = record[byteCursor++] != 0;
        dirty = record[byteCursor++] != 0;
        selectedSlot = readInt(record);
        selectedVariant = readInt(record);

        for (i = 0; i < 4; ++i) {
          for (k = 0; k < 10; ++k) {
            slotLevelsCleared[i][k] = record[byteCursor++];
            slotFewestSpins[i][k] = record[byteCursor++];
          }

          slotUnlocked[i] = record[byteCursor++] != 0;
        }

        for (i = 0; i < 3; ++i) {
          for (k = 0; k < 4; ++k) {
            scores[i][k] = readInt(record);
          }

          variantUnlocked[i] = record[byteCursor++] != 0;
        }

        linksVisited = record[byteCursor++] != 0;
        languageId = record[byteCursor++];
      }

      enumeration.destroy();
    } catch (Exception e) {
    }

    try {
      if (store != null) {
        store.closeRecordStore();
      }
    } catch (Exception e) {
    }

    // Every call ends with a 200 ms sleep.
    sleepBriefly();
  }

  /**
   * Same scheme for the running game. It does nothing without a game instance. boxOpened and
   * boxHasSpins are written for indices 0 to lastBox inclusive. When nextState is 8, the last
   * three fields are not read back, so the game keeps its own values for them.
   */
  static void saveGame(boolean save) {
    RecordStore store = null;

    try {
      store = RecordStore.openRecordStore(gameStoreName, true);
      RecordEnumeration enumeration = store.enumerateRecords(null, null, false);
      // Reading must use the same game.lastBox the record was written with, or the fields that
      // follow shift.
      if (game != null) {
        int i;
        if (save) {
          byte[] buf = new byte[4001];
          byteCursor = 0;
          writeInt(buf, game.selectedSlot);
          writeInt(buf, game.boxCursor);

          for (i = 0; i <= game.lastBox; ++i) {
            buf[byteCursor++] = game.boxOpened[i] ? (byte) 1 : (byte) 0;
            buf[byteCursor++] = game.boxHasSpins[i] ? (byte) 1 : (byte) 0;
          }

          buf[byteCursor++] = game.levelCleared ? (byte) 1 : (byte) 0;
          writeInt(buf, game.winStreak);
          writeInt(buf, game.lossStreak);
          writeInt(buf, game.idleTicks);
          writeInt(buf, game.rollCount);
          writeInt(buf, game.sumScore);
          // Stored as an int cast, so only what fits in an int survives.
          writeInt(buf, (int) game.bigScore);
          writeInt(buf, game.money);
          writeInt(buf, game.chatterTimer);
          writeInt(buf, game.remainingCount);

          for (i = 0; i < 17; ++i) {
            writeInt(buf, game.roundStats[i]);
          }

          buf[byteCursor++] = game.spinUnsettled ? (byte) 1 : (byte) 0;
          writeInt(buf, game.levelNum);
          writeInt(buf, game.bonusMode);
          if (enumeration.hasNextElement()) {
            store.setRecord(enumeration.nextRecordId(), buf, 0, buf.length);
          } else {
            store.addRecord(buf, 0, buf.length);
          }
        } else if (enumeration.hasNextElement()) {
          byte[] record = store.getRecord(enumeration.nextRecordId());
          byteCursor = 0;
          game.selectedSlot = readInt(record);
          game.boxCursor = readInt(record);

          for (i = 0; i <= game.lastBox; ++i) {
            game.boxOpened[i] = record[byteCursor++] != 0;
            game.boxHasSpins[i] = record[byteCursor++] != 0;
          }

          game.levelCleared = record[byteCursor++] != 0;
          game.winStreak = readInt(record);
          game.lossStreak = readInt(record);
          game.idleTicks = readInt(record);
          game.rollCount = readInt(record);
          game.sumScore = readInt(record);
          game.bigScore = readInt(record);
          game.money = readInt(record);
          game.chatterTimer = readInt(record);
          game.remainingCount = readInt(record);

          for (i = 0; i < 17; ++i) {
            game.roundStats[i] = readInt(record);
          }

          if (nextState != 8) {
            game.spinUnsettled = record[byteCursor++] != 0;
            game.levelNum = readInt(record);
            game.bonusMode = readInt(record);
          }
        }
      }

      enumeration.destroy();
    } catch (Exception e) {
    }

    try {
      if (store != null) {
        store.closeRecordStore();
      }
    } catch (Exception e) {
    }

    sleepBriefly();
  }

  private static int unsignedByte(byte value) {
    // Turns a signed byte into 0 to 255: -1 gives 255, 5 gives 5.
    return value + 256 & 255;
  }

  // a ".dd" package starts with an entry count, then 8 bytes (offset, length) per entry
  static byte[] loadSprite(String basePath, int index) {
    byte[] data = null;

    try {
      InputStream stream = basePath.getClass().getResourceAsStream(basePath + ".dd");
      // The first byte is the entry count N, then N*8 table bytes follow. Entry index takes bytes
      // index*8 to index*8+7. The offset is counted from the end of the table, because skip moves
      // forward from there.
      data = new byte[stream.read() << 3];
      stream.read(data);
      int offset = unsignedByte(data[index << 3]) + unsignedByte(data[(index << 3) + 1]) * 256 + unsignedByte(data[(index << 3) + 2]) * 256 * 256 + unsignedByte(data[(index << 3) + 3]) * 256 * 256 * 256;
      int length = unsignedByte(data[(index << 3) + 4]) + unsignedByte(data[(index << 3) + 5]) * 256 + unsignedByte(data[(index << 3) + 6]) * 256 * 256 + unsignedByte(data[(index << 3) + 7]) * 256 * 256 * 256;
      stream.skip(offset);
      data = new byte[length];
      stream.read(data);
      stream.close();
    } catch (Exception e) {
    }

    // On an exception the method returns whatever data held then: null if the stream never opened,
    // otherwise possibly the table.
    return data;
  }

  /**
   * Clears the saved-game flag and writes progress, but only when it was set.
   */
  static void saveIfDirty() {
    if (dirty) {
      dirty = false;
      saveProgress(true);
    }

  }

  private static void drawProgressBar(Graphics graphics, int value, int max) {
    backgroundScene.drawText(graphics, textTable[5], 66, 151, 33);
    graphics.setColor(255, 255, 255);
    // Fill width is 84 * value / max. For value 4 of 8 that is 42, giving a line from x 25 to 66.
    graphics.drawLine(25, 158, 25 + 84 * value / max - 1, 158);
    graphics.setColor(107, 109, 255);
    graphics.drawRect(24, 157, 84 * value / max, 2);
    graphics.setColor(13, 44, 196);
    graphics.drawLine(23, 157, 23, 159);
    graphics.drawLine(109, 157, 109, 159);
    graphics.drawLine(24, 156, 108, 156);
    graphics.drawLine(24, 160, 108, 160);
    graphics.setColor(21, 37, 255);
    graphics.drawRect(24, 157, 0, 0);
    graphics.drawRect(24, 159, 0, 0);
    graphics.drawRect(25 + 84 * value / max - 1, 157, 0, 0);
    graphics.drawRect(25 + 84 * value / max - 1, 159, 0, 0);
  }

  /**
   * In the load and unload states this blanks the screen to an empty bar, so the transition shows
   * at once.
   */
  static void drawOverlay(Graphics graphics) {
    if (state == 6 || state == 7) {
      graphics.setColor(0, 0, 0);
      graphics.fillRect(0, 0, 132, 176);
      drawProgressBar(graphics, 0, 10);
    }
  }

  /**
   * Opens question param in state 13. type decides where each answer leads.
   */
  private static void setAction(int type, int param) {
    actionParam = param;
    actionType = type;
    setState(13);
  }

  /**
   * During a redraw after a hide, the carousel keeps its index and locked-message state.
   */
  private void setMenu(int count, boolean[] unlocked) {
    menuCount = count;
    if (!redrawNeeded) {
      menuIndex = 0;
    }

    itemUnlocked = unlocked;
    menuRedraw = true;
    if (!redrawNeeded) {
      menuHighlight = 1;
    }

  }

  private void drawMenuItems(Graphics graphics, int mode) {
    // Clears the arrow areas to white unless a full redraw is about to cover them, or when the
    // locked message is showing.
    if (!menuRedraw || menuHighlight == 0) {
      graphics.setColor(16777215);
      int width = GameScreen.sprites[2].getFrameWidth(11);
      int height = GameScreen.sprites[2].getFrameHeight(11);
      graphics.fillRect(66 - (width >> 1), 87 - height - 1, width, height + 1);
      graphics.fillRect(66 - (width >> 1), 112, width, height + 1);
    }

    if (menuRedraw) {
      menuRedraw = false;
      graphics.setColor(16777215);
      graphics.fillRect(0, 26, 132, 150);
      // Three rows, centred on menuIndex with wrap-around. With 4 items and menuIndex 0, rows show
      // items 3, 0 and 1 at y 44, 87 and 130.
      int index = menuIndex - 1;

      int row;
      for (row = 0; row < 3; ++row) {
        if (index < 0) {
          index += menuCount;
        } else if (index == menuCount) {
          index = 0;
        }

        if (index == menuIndex) {
          GameScreen.drawPanel(graphics, 6, 44 + row * 43, 120, 25, true);
        } else {
          GameScreen.drawPanel(graphics, 6, 44 + row * 43, 120, 25, false);
        }

        if (mode == 3) {
          if (index == 1) {
            selectionSprites[index].drawGlyphFrames(graphics, 1, 75, 44 + row * 43 + 12, 0, 0, 0);
          } else {
            selectionSprites[index].drawGlyphFrames(graphics, 1, 0, 44 + row * 43 + 12, 0, 0, 0);
          }

          if (index % 2 == 0) {
            textScene.drawText(graphics, textTable[23 + index], 96, 44 + row * 43 + 12, 10);
          } else {
            textScene.drawText(graphics, textTable[23 + index], 31, 44 + row * 43 + 12, 6);
          }
        } else {
          machineSprites[index].drawGlyphFrames(graphics, 2, 66, 44 + row * 43 + 12, 0, 0, 0);
        }

        // Locked items get an overlay frame from selectionSprites[4], except in free play.
        if (!freePlay) {
          if (!itemUnlocked[index]) {
            selectionSprites[4].drawGlyphFrames(graphics, index, 0, 44 + row * 43 + 12, 0, 0, 0);
          }
        }

        ++index;
      }

      if (menuHighlight == 0) {
        GameScreen.drawPanel(graphics, 9, 92, 114, 15, false);

        backgroundScene.drawText(graphics, textTable[state == 9 ? 180 : 181], 66, 99, 3);
      }
    }

    GameScreen.sprites[2].drawGlyphFrames(graphics, 11, 66, 87 - (frame % 4 >> 1), 0, 0, 0);
    GameScreen.sprites[2].drawGlyphFrames(graphics, 12, 66, 112 + (frame % 4 >> 1), 0, 0, 0);
    // The back icon is hidden when nextState is 8, matching the back key that handleAction refuses
    // then.
    if (nextState != 8) {
      GameScreen.sprites[2].drawGlyphFrames(graphics, 15, 1, 168, 0, 0, 0);
    }

    GameScreen.sprites[2].drawGlyphFrames(graphics, 16, 123, 166, 0, 0, 0);
  }

  /**
   * Moving the cursor hides the locked message and forces a redraw. Setting the same index does
   * nothing.
   */
  private void setMenuIndex(int index) {
    if (index != menuIndex) {
      menuIndex = index;
      menuHighlight = 1;
      menuRedraw = true;
    }
  }

  /**
   * Loads the splash, the five selection images (the fifth holds the lock overlays) and the three
   * machine images, each released once its images are built.
   */
  private void loadMenuImages() {
    splashSprite = new BitmapFont();
    splashSprite.load(loadSprite("/splash", 0), 0);
    splashSprite.buildImages(0, 0, -1, -1);
    splashSprite.release();
    selectionSprites = new BitmapFont[5];
    machineSprites = new BitmapFont[3];

    for (int idx = 0; idx <= 4; ++idx) {
      selectionSprites[idx] = new BitmapFont();
      selectionSprites[idx].load(loadSprite("/selection", idx), 0);
      selectionSprites[idx].buildImages(0, 0, -1, -1);
      selectionSprites[idx].release();
    }

    for (int idx = 0; idx < 3; ++idx) {
      machineSprites[idx] = new BitmapFont();
      machineSprites[idx].load(loadSprite("/machine" + idx, 0), 0);
      machineSprites[idx].buildImages(0, 0, -1, -1);
      machineSprites[idx].release();
    }

  }

  /**
   * Sets up a page list covering text ids first to last, for example 40 to 46 gives 7 pages.
   */
  private void setRange(int first, int last) {
    listIndex = 0;
    listTop = first;
    listLength = last - first + 1;
  }

  private void drawCenteredText(Graphics graphics, BitmapFont font, int x, int y) {
    GameScreen.drawPanel(graphics, 3, 30, 126, 134, false);
    // The vertical position comes from getTextTop around 97. The y parameter is passed as
    // drawText's last argument.
    font.drawText(graphics, textTable[listTop], x, font.getTextTop(textTable[listTop], 97) - 9, y);
    listDirty = false;
  }

  /**
   * Key code 5 leaves for the main menu and resets the page. Code 6 moves one page forward; there
   * is no way back.
   */
  private void handleScroll() {
    switch (inputCode) {
      case 5:
        listDirty = true;
        listIndex = 0;
        redrawNeeded = false;
        setState(5);
        break;
      case 6:
        if (listIndex < listLength - 1) {
          ++listIndex;
          ++listTop;
          listDirty = true;
        }
    }

  }

  private void drawTitle(Graphics graphics, int textIdx) {
    splashSprite.drawGlyphFrames(graphics, 0, 0, 0, 0, 0, 0);
    GameScreen.drawPanel(graphics, 3, 3, 126, 24, true);
    textScene.drawText(graphics, textTable[textIdx], 66, 15, 3);
  }

  /**
   * A text id of -1 leaves that soft key empty.
   */
  private static void drawSoftKeys(Graphics graphics, int leftText, int rightText) {
    if (leftText != -1) {
      textScene.drawText(graphics, textTable[leftText], 1, 175, 36);
    }

    if (rightText != -1) {
      textScene.drawText(graphics, textTable[rightText], 131, 175, 40);
    }

  }

  /**
   * Left icon 15 takes priority over 14. The right icon is 16 under command 90, otherwise 13,
   * which is not drawn in free play.
   */
  public static void drawButtons(boolean left, boolean middle, boolean right, Graphics graphics) {
    if (left) {
      GameScreen.sprites[2].drawGlyphFrames(graphics, 15, 0, 169, 0, 0, 0);
    } else if (middle) {
      GameScreen.sprites[2].drawGlyphFrames(graphics, 14, 0, 169, 0, 0, 0);
    }

    if (right) {
      if (GameScreen.command == 90) {
        GameScreen.sprites[2].drawGlyphFrames(graphics, 16, 123, 167, 0, 0, 0);
      } else {
        if (!freePlay) {
          GameScreen.sprites[2].drawGlyphFrames(graphics, 13, 123, 167, 0, 0, 0);
        }

      }
    }
  }

  static void sleepBriefly() {
    try {
      Thread.sleep(200L);
    } catch (Exception e) {
      return;
    }
  }

  /**
   * True whenever the current tick holds a key code.
   */
  static boolean isIdle() {
    return inputCode != 20;
  }

  /**
   * Drops any latched key as well, so a press made during loading is not seen by the next screen.
   */
  static void clearInput() {
    keyPending = false;
    inputCode = 20;
  }

  /**
   * Yields 200 times before reading the latch, giving the UI thread a chance to deliver a key.
   */
  private static void waitForInput() {
    for (int idx = 0; idx < 200; ++idx) {
      Thread.yield();
    }

    // The key is read before the flag clears, so keyPressed cannot overwrite it in between.
    if (keyPending) {
      inputCode = pendingKey;
      keyPending = false;
    } else {
      inputCode = 20;
    }
  }

  protected final void keyPressed(int keyCode) {
    int mapped = mapKey(keyCode);
    // Keeps only the first press until the game thread consumes it. Unmapped keys (20) are
    // ignored.
    if (mapped < 20 && !keyPending) {
      pendingKey = mapped;
      keyPending = true;
    }
  }

  /**
   * Digit keys map to 10 plus the digit, star to 8 and pound to 9. The negative platform codes and
   * 23 map to 0 to 7.
   */
  private static int mapKey(int keyCode) {
    switch (keyCode) {
      case -62:
        return 3;
      case -61:
        return 2;
      case -60:
        return 1;
      case -59:
        return 0;
      case -26:
        return 4;
      case -4:
        return 6;
      case -1:
        return 5;
      case 23:
        return 7;
      case KEY_POUND:
        return 9;
      case KEY_STAR:
        return 8;
      case KEY_NUM0:
        return 10;
      case KEY_NUM1:
        return 11;
      case KEY_NUM2:
        return 12;
      case KEY_NUM3:
        return 13;
      case KEY_NUM4:
        return 14;
      case KEY_NUM5:
        return 15;
      case KEY_NUM6:
        return 16;
      case KEY_NUM7:
        return 17;
      case KEY_NUM8:
        return 18;
      case KEY_NUM9:
        return 19;
      default:
        return 20;
    }
  }

  /**
   * Little-endian 16-bit entry count, then each entry as a 16-bit length and that many bytes. For
   * example, bytes 3 and 0 give three entries.
   */
  private static byte[][] loadTextTable(String path) throws IOException {
    InputStream stream = path.getClass().getResourceAsStream(path);
    short count = (short) (stream.read() & 255 | (stream.read() & 255) << 8);
    byte[][] table = new byte[count][];

    for (int idx = 0; idx < count; ++idx) {
      short length = (short) (stream.read() & 255 | (stream.read() & 255) << 8);
      table[idx] = new byte[length];
      stream.read(table[idx], 0, length);
    }

    stream.close();
    return table;
  }

  /**
   * Drops all link-page data and resets the page and tick counter. It expects loadAds to have
   * filled every array first.
   */
  private void releaseImages() {
    int length = adImages.length;

    int idx;
    for (idx = 0; idx < length; ++idx) {
      adImages[idx] = null;
    }

    adImages = null;
    length = adIcons.length;

    for (idx = 0; idx < length; ++idx) {
      adIcons[idx] = null;
    }

    adIcons = null;
    length = adLinks.length;

    for (idx = 0; idx < length; ++idx) {
      adLinks[idx] = null;
    }

    adLinks = null;
    length = adText.length;

    for (idx = 0; idx < length; ++idx) {
      adText[idx] = null;
    }

    adText = null;
    adIndex = 0;
    tickCounter = 0;
  }

  private void allocateImages() {
    adImages = new Image[3];
    adIcons = new Image[3];
    adLinks = new String[5];
  }

  private static void setPhase(int newPhase) {
    phase = newPhase;
  }

  /**
   * Steps through the link pages: step 0 allocates, step 1 loads, step 3 shows pages, step 2 frees
   * everything and returns to the main menu, and step 6 asks before opening a link. renderState
   * ignores the returned value.
   */
  private boolean updatePhase(Graphics graphics) {
    ++tickCounter;

    switch (phase) {
      case 0:
        allocateImages();
        setPhase(1);
        break;
      case 1:
        loadAds();
        break;
      case 2:
        releaseImages();
        phase = 0;
        scrollPosition = 0;
        saveProgress(true);
        redrawNeeded = false;
        setState(5);
        break;
      case 3:
        drawAdScreen(graphics);
        break;
      case 5:
        setPhase(0);
        return false;
      case 6:
        if (frame == 0 || redrawNeeded) {
          GameScreen.startQuestion();
          GameScreen.paintRequested = true;
          drawBackdrop(graphics, false);
          GameScreen.confirmChoice = false;
          ++frame;
          redrawNeeded = false;
        }

        if (GameScreen.questionAnswered()) {
          // Yes saves progress and stops the run loop, which then opens the link. No returns to
          // the pages.
          if (GameScreen.confirmChoice) {
            saveProgress(true);
            setState(0);
            exitRequested = true;
          } else {
            phase = 3;
            frame = 0;
          }
        }

        GameScreen.drawQuestion(graphics, textTable[204], backgroundScene, 2, false);
        break;
      default:
        break;
    }

    return true;
  }

  /**
   * Texts 0 to 2 caption the three images. Texts 13 to 17 are turned byte by byte into property
   * names whose values become the links of pages 0 to 4.
   */
  private void loadAds() {
    linksVisited = true;
    adTextScene = backgroundScene;

    try {
      adImages[0] = Image.createImage("/ad.1");
      adImages[1] = Image.createImage("/ad.2");
      adImages[2] = Image.createImage("/ad.3");
    } catch (Exception e) {
      e.printStackTrace();
    }

    try {
      adText = loadTextTable("/text_IGA_" + languageTag + ".dat");
    } catch (Exception e) {
    }

    // texts 13..17 hold the application property keys of the links
    for (int idx = 13; idx <= 17; ++idx) {
      StringBuffer buffer = new StringBuffer();

      for (int k = 0; k < adText[idx].length; ++k) {
        buffer.append((char) adText[idx][k]);
      }

      adLinks[idx - 13] = GloftSVP.app.getAppProperty(buffer.toString());
      System.out.println("$" + adLinks[idx - 13] + "$");
    }

    adIndex = 0;
    setPhase(3);
  }

  private void drawAdScreen(Graphics graphics) {
    int savedSpacing = backgroundScene.getLineHeight();
    backgroundScene.setLineHeight(3);
    // Page 3 gets the magenta backdrop. Pages 3 and 4 use icons and text in place of an image.
    if (adIndex == 3) {
      drawBackdrop(graphics, true);
    } else {
      drawBackdrop(graphics, false);
    }

    adTextScene.setLineHeight(4);
    if (adIndex < 3) {
      int x = 132 - adImages[adIndex].getWidth() >> 1;
      graphics.drawImage(adImages[adIndex], x, 20, Graphics.TOP | Graphics.LEFT);
      adTextScene.drawText(graphics, adText[adIndex], 66, 163, 3);
    } else {
      adTextScene.setLineHeight(6);
      if (adIndex == 3) {
        iconScene.drawGlyphFrames(graphics, 8, 66, 0, 0, 0, 0);
        adTextScene.drawText(graphics, adText[3], 66, 88, 3);
        adTextScene.setCurrentPalette(3);
        adTextScene.drawText(graphics, adText[4], 66, 98, 3);
        adTextScene.setCurrentPalette(0);
        adTextScene.drawText(graphics, adText[5], 66, 108, 3);
      } else {
        adTextScene.setLineHeight(4);
        iconScene.drawGlyphFrames(graphics, 5, 66, 20, 0, 0, 0);
        adTextScene.drawText(graphics, adText[8], 66, 50, 3);
        adTextScene.drawText(graphics, adText[6], 66, 78, 3);
        adTextScene.setCurrentPalette(3);
        adTextScene.drawText(graphics, adText[7], 66, 113, 3);
        adTextScene.setCurrentPalette(0);
      }
    }

    adTextScene.setLineHeight(4);
    // A link counts as usable only when it is non-null, not "no" and not empty. Only then is the
    // select icon shown.
    if (adLinks[adIndex] != null && !adLinks[adIndex].equals("no") && !adLinks[adIndex].equals("")) {
      GameScreen.sprites[2].drawGlyphFrames(graphics, 16, 123, 166, 0, 0, 0);
    }

    GameScreen.sprites[2].drawGlyphFrames(graphics, 15, 1, 168, 0, 0, 0);
    backgroundScene.setLineHeight(savedSpacing);
    drawAdText(graphics);
    adTextScene.setLineHeight(4);
    switch (inputCode) {
      // Left and right wrap over pages 0 to 4 and skip page 3 when its link is unusable. For
      // example, right from page 2 then goes straight to page 4.
      case 2:
      case 14:
        --adIndex;
        if (adIndex < 0) {
          adIndex = 4;
        }

        if (adIndex == 3 && (adLinks[3] == null || adLinks[3].equals("no") || adLinks[3].equals(""))) {
          --adIndex;
        }
        break;
      case 3:
      case 16:
        adIndex = (adIndex + 1) % 5;
        if (adIndex == 3 && (adLinks[3] == null || adLinks[3].equals("no") || adLinks[3].equals(""))) {
          ++adIndex;
        }
        break;
      case 4:
      case 6:
      case 15:
        if (adLinks[adIndex] != null && !adLinks[adIndex].equals("no") && !adLinks[adIndex].equals("")) {
          phase = 6;
          frame = 0;
        }
        break;
      case 5:
        setPhase(2);
        break;
      default:
        break;
    }

    // The side arrows shift between offsets 0 and 2, and a pressed direction shows its highlighted
    // frame.
    arrowOffset = blinkFlag ? 0 : 2;
    if (tickCounter % 4 < 2) {
      blinkFlag = !blinkFlag;
    }

    iconScene.drawGlyphFrames(graphics, inputCode != 2 && inputCode != 14 ? 2 : 4, 8 + arrowOffset, 88, 0, 0, 0);
    iconScene.drawGlyphFrames(graphics, inputCode != 3 && inputCode != 16 ? 1 : 3, 124 - arrowOffset, 88, 0, 0, 0);
  }

  private static void drawBackdrop(Graphics graphics, boolean redAlt) {
    graphics.setClip(0, 0, 132, 176);

    // Mirrored gradient from both edges toward the middle. Row 87 gets (87 << 8) / 88 = 253, while
    // row 88 gives 256, which & 255 makes 0. The two-pixel bar drawn afterwards covers rows 88 and
    // 89.
    for (int row = 0; row <= 88; ++row) {
      if (redAlt) {
        graphics.setColor((row << 8) / 88 & 255, 0, (row << 8) / 88 & 255);
      } else {
        graphics.setColor(0, 0, (row << 8) / 88 & 255);
      }

      graphics.drawLine(0, row, 132, row);
      graphics.drawLine(0, 176 - row, 132, 176 - row);
    }

    if (redAlt) {
      graphics.setColor(255, 0, 255);
    } else {
      graphics.setColor(0, 0, 255);
    }

    graphics.fillRect(0, 88, 132, 2);
  }

  private void drawAdText(Graphics graphics) {
    int blink = tickCounter % 10;
    // The call-to-action text shows with a red box only on ticks 5 to 9 of every 10, and only for
    // pages with a usable link.
    if (adLinks[adIndex] != null && !adLinks[adIndex].equals("no") && !adLinks[adIndex].equals("")) {
      byte[] bs = adIndex >= 3 ? adText[10] : adText[9];
      int lines;
      int measured;
      int length;
      adTextScene.setLineHeight(1);
      lines = 1;
      length = bs.length;
      // count lines up to the 125 terminator
      for (measured = 0; measured < length; ++measured) {
        if (bs[measured] == 10) {
          ++lines;
        } else if (bs[measured] == 125) {
          measured = length;
        }
      }

      int height = adTextScene.heights[0] * lines + 1 * (lines - 1);
      measured = adTextScene.measureWidth(bs, -1);
      int y = adIndex >= 3 ? 165 : 88 - (height >> 1);
      graphics.setClip(0, 0, 132, 176);
      graphics.setColor(16711680);
      if (blink >= 5) {
        graphics.fillRect(66 - (measured >> 1) - 1, y - 3, measured + 3, height + 6);
        adTextScene.drawText(graphics, bs, 66, y, 1);
      }
    }

  }

  /**
   * Asks the platform to open the current page's link. A failure is only printed.
   */
  private void openDownload() {
    try {
      GloftSVP.app.platformRequest(adLinks[adIndex]);
    } catch (Exception e) {
      System.out.println("Cannot start download...\n" + adLinks[adIndex] + "\n" + e);
    }
  }

  /**
   * Loads the 12 MIDI tracks from the sound package. Missing entries stay null.
   */
  private static void loadSounds() {
    try {
      for (int idx = 0; idx < 12; ++idx) {
        soundData[idx] = loadSprite("/sound", idx);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }

  }

  static void playSound(int track, int loops) {
    if (soundOn) {
      // Asking for the track already playing does nothing. A new player is built only when none
      // exists or the track changes. A loops value of 0 keeps the player's default loop count.
      if (player == null || track != currentSoundTrack) {
        try {
          stopSound();
          ByteArrayInputStream stream = new ByteArrayInputStream(soundData[track]);
          player = Manager.createPlayer(stream, "audio/midi");
          stream.close();
          if (player != null) {
            player.addPlayerListener(instance);
            player.realize();
            player.prefetch();
            if (loops != 0) {
              player.setLoopCount(loops);
            }

            player.start();
            currentSoundTrack = track;
          }
        } catch (Exception e) {
          e.printStackTrace();
          currentSoundTrack = -1;
        }

      }
    }
  }

  static void stopSound() {
    // Nothing is released when no track is recorded. currentSoundTrack is set to -1 in both cases.
    if (currentSoundTrack >= 0 && player != null) {
      try {
        player.removePlayerListener(instance);

        try {
          // A started player is stopped and deallocated before close.
          if (player.getState() == Player.STARTED) {
            player.stop();
            if (player.getState() != Player.PREFETCHED) {
              Thread.yield();
            }

            player.deallocate();
          }

          player.close();
          player = null;
        } catch (MediaException e) {
          e.printStackTrace();
        }

        currentSoundTrack = -1;
      } catch (Exception e) {
        e.printStackTrace();
      }
    } else {
      currentSoundTrack = -1;
    }
  }

  /**
   * When a track ends, fails or stops, the player is released, so the next playSound builds a new
   * one even for the same track.
   */
  public final void playerUpdate(Player source, String event, Object data) {
    try {
      if (event.equals(END_OF_MEDIA) || event.equals(ERROR)) {
        stopSound();
        return;
      }

      if (event.equals(STOPPED)) {
        stopSound();
      }
    } catch (Exception e) {
      e.printStackTrace();
      currentSoundTrack = -1;
    }

  }
}
