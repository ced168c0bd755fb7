import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.function.BooleanSupplier;

import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.app.Headless;

import static org.junit.Assert.assertTrue;

/**
 * Runs the MIDlet in MicroEmulator's headless emulator, as its host does, and reads its state by
 * reflection through the MIDlet's class loader. Keys are the device's key codes.
 */
final class Emu {
  /**
   * Key codes of the Siemens device. FIVE is MIDP's KEY_NUM5.
   */
  static final int UP = -59, DOWN = -60, LEFT = -61, RIGHT = -62, FIRE = -26, SOFT_L = -1, SOFT_R = -4, FIVE = 53;
  static Object midlet;
  /**
   * Never cleared. It fills only while the proxy from recordRequests is installed.
   */
  static final List<String> requests = new ArrayList<>();

  /** Starts a fresh MIDlet; rms is memory, or file for a store that outlives the MIDlet. */
  static void start(String rms) throws Exception {
    Object old = MIDletBridge.getCurrentMIDlet();
    Headless.main(new String[] {"--device", "org/microemu/device/default/siemens.xml", "GloftSVP",
      "--propertiesjad", "target/GloftSVP.jad", "--rms", rms});
    // The old MIDlet can stay current for a while, so this waits for a new GloftSVP instance, not
    // just any MIDlet.
    waitFor(() -> MIDletBridge.getCurrentMIDlet() != old && MIDletBridge.getCurrentMIDlet().getClass().getName().equals("GloftSVP"), 10000);
    midlet = MIDletBridge.getCurrentMIDlet();
    // 16 is the language menu of a first start. 4 also counts, and a restart on a file store shows
    // it.
    waitFor(() -> (int) get("GameScreen2.state") == 16 || (int) get("GameScreen2.state") == 4, 15000);
  }

  /** Records the platform requests instead of handing them to the host; the select key stops working. */
  static void recordRequests() {
    MicroEmulator emulator = MIDletBridge.getMicroEmulator();
    // platformRequest is answered with false and kept here. Every other call goes on to the real
    // emulator.
    MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(Emu.class.getClassLoader(),
      new Class<?>[] {MicroEmulator.class}, (p, m, a) -> {
        if (m.getName().equals("platformRequest")) {
          requests.add((String) a[0]);
          return false;
        }
        return m.invoke(emulator, a);
      }));
  }

  /** Ends the MIDlet's loop, as leaving the game does. */
  static void stop() throws Exception {
    if (midlet != null) {
      set("GameScreen2.state", 0);
      // Setting state 0 ends the loop; the pause gives it time to exit before another start.
      Thread.sleep(400);
      // Cleared so that a second stop does nothing, as does tearDown after a test that ended the
      // MIDlet itself.
      midlet = null;
    }
  }

  /** Start, English, no sound, a key: the main menu. */
  static void toMainMenu() throws Exception {
    start("memory");
    key(FIRE);
    waitFor(() -> (int) get("GameScreen2.state") == 4, 5000);
    key(FIRE);
    waitFor(() -> (int) get("GameScreen2.state") == 14, 5000);
    key(FIVE);
    waitFor(() -> (int) get("GameScreen2.state") == 5, 5000);
  }

  /** Play from the main menu: a new career in the first casino on the first machine, ready to spin. */
  static void newCareer() throws Exception {
    key(FIRE);
    waitCommand(126);
    waitCommand(100);
  }

  static Class<?> type(String name) throws Exception {
    // The MIDlet's classes come from its own loader. Loading them by name elsewhere would give
    // other Class objects, or none.
    return Class.forName(name, true, midlet.getClass().getClassLoader());
  }

  private static Field field(Class<?> c, String name) throws Exception {
    Field f = c.getDeclaredField(name);
    f.setAccessible(true);
    return f;
  }

  /** Reads Class.field, or game.field for the running GameScreen. */
  /** A field of an object of the MIDlet's classes. */
  static Object of(Object obj, String name) throws Exception {
    return field(obj.getClass(), name).get(obj);
  }

  static Object get(String path) {
    try {
      String[] p = path.split("\\.");
      // "game" reaches through the static GameScreen2.game; other paths name static fields. Only
      // the first two parts of a path count.
      if (p[0].equals("game")) {
        Object game = field(type("GameScreen2"), "game").get(null);
        return field(game.getClass(), p[1]).get(game);
      }
      return field(type(p[0]), p[1]).get(null);
    } catch (Exception e) {
      // Wrapped unchecked so that get works inside BooleanSupplier lambdas; holds turns it into
      // false.
      throw new RuntimeException(e);
    }
  }

  static void set(String path, Object value) throws Exception {
    String[] p = path.split("\\.");
    if (p[0].equals("game")) {
      Object game = field(type("GameScreen2"), "game").get(null);
      // Field.set only unboxes and widens, so a byte field needs a Byte, not an Integer.
      field(game.getClass(), p[1]).set(game, value);
    } else {
      field(type(p[0]), p[1]).set(null, value);
    }
  }

  static int num(String path) {
    // Works for any numeric field, byte and long included.
    return ((Number) get(path)).intValue();
  }

  static Object call(String cls, String name, Object... args) throws Exception {
    // Takes the first method with this name and argument count. getDeclaredMethods has no fixed
    // order, so overloads of equal arity are ambiguous. Instance methods run on GameScreen2.game.
    for (Method m : type(cls).getDeclaredMethods()) {
      if (m.getName().equals(name) && m.getParameterCount() == args.length) {
        m.setAccessible(true);
        Object target = java.lang.reflect.Modifier.isStatic(m.getModifiers()) ? null : get("GameScreen2.game");
        return m.invoke(target, args);
      }
    }
    throw new NoSuchMethodException(name);
  }

  /** Text number i of the loaded table, as a string. */
  static String text(int i) {
    // One byte per character.
    return new String((byte[]) Array.get(get("GameScreen2.textTable"), i), java.nio.charset.StandardCharsets.ISO_8859_1);
  }

  /** Makes GameScreen's random numbers come out as given, in order. */
  static void script(int... values) throws Exception {
    set("GameScreen.random", new Random() {
      int next;

      @Override
      public int nextInt() {
        // Values repeat once used up, and an empty list throws ArithmeticException on the first
        // call. Only nextInt() is scripted.
        return values[next++ % values.length] << 1;
      }
    });
  }

  /** Presses a key once the screen takes keys again, and waits until a frame has used it. */
  static void key(int code) throws Exception {
    waitFor(Emu::takesKeys, 5000);
    org.microemu.DisplayAccess display = MIDletBridge.getMIDletAccess((javax.microedition.midlet.MIDlet) midlet).getDisplayAccess();
    display.keyPressed(code);
    display.keyReleased(code);
    // the key events are queued: a call queued after them runs once they are delivered
    java.util.concurrent.CountDownLatch delivered = new java.util.concurrent.CountDownLatch(1);
    display.getDisplay().callSerially(delivered::countDown);
    delivered.await(5, java.util.concurrent.TimeUnit.SECONDS);
    // The key counts as used once nothing is pending and inputCode is back to 20. State 0 means
    // the loop has ended and nothing will use it.
    waitFor(() -> !(boolean) get("GameScreen2.keyPending") && num("GameScreen2.inputCode") == 20 || num("GameScreen2.state") == 0, 5000);
    // Waits for two new paints, because the first may end a frame that began before the key was
    // taken.
    for (int i = 0; i < 2; ++i) {
      long painted = (long) get("GameScreen2.paintEndMs");
      waitFor(() -> (long) get("GameScreen2.paintEndMs") != painted || num("GameScreen2.state") == 0, 5000);
    }
  }

  // menus and questions take no key in their first frames
  private static boolean takesKeys() {
    int state = num("GameScreen2.state");
    if (state == 13 || state == 15 && num("GameScreen2.phase") == 6) {
      return num("GameScreen.dialogTick") >= 6;
    }
    if (state == 2) {
      return num("game.tick") >= 6;
    }
    // the pages and the link pages take keys at once
    return state >= 10 && state <= 12 || state == 15 || num("GameScreen2.frame") >= 6;
  }

  static void waitFor(BooleanSupplier condition, long ms) throws Exception {
    long end = System.currentTimeMillis() + ms;
    while (!holds(condition)) {
      assertTrue("timed out in state " + get("GameScreen2.state") + ", command " + get("GameScreen.command"), System.currentTimeMillis() < end);
      Thread.sleep(20);
    }
  }

  private static boolean holds(BooleanSupplier condition) {
    try {
      return condition.getAsBoolean();
    } catch (RuntimeException e) {
      return false; // the game is being built or torn down
    }
  }

  static void waitCommand(int command) throws Exception {
    // Commands count only in state 2.
    waitFor(() -> num("GameScreen2.state") == 2 && num("GameScreen.command") == command, 10000);
  }
}
