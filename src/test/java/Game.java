import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;

/**
 * Test helper: reads and writes GameCanvas's members by name and runs its methods on the
 * emulator's event thread, between two frames, as the game itself does.
 */
final class Game {
    private Game() {
    }

    static Object get(String name) {
        try {
            Field f = GameCanvas.class.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(Modifier.isStatic(f.getModifiers()) ? null : Emu.canvas());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static int num(String name) {
        return ((Number) get(name)).intValue();
    }

    static void set(final String name, final Object value) {
        serially(new Callable() {
            public Object call() throws Exception {
                Field f = GameCanvas.class.getDeclaredField(name);
                f.setAccessible(true);
                f.set(Modifier.isStatic(f.getModifiers()) ? null : Emu.canvas(), value);
                return null;
            }
        });
    }

    /** Calls the GameCanvas method of that name and argument count between two frames. */
    static Object call(final String name, final Object... args) {
        return serially(new Callable() {
            public Object call() throws Exception {
                for (Method m : GameCanvas.class.getDeclaredMethods()) {
                    if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                        m.setAccessible(true);
                        return m.invoke(Modifier.isStatic(m.getModifiers()) ? null : Emu.canvas(), args);
                    }
                }
                throw new NoSuchMethodException(name);
            }
        });
    }

    static Object serially(final Callable c) {
        final Object[] out = new Object[2];
        final CountDownLatch done = new CountDownLatch(1);
        Display.getDisplay(cMIDlet.midlet).callSerially(new Runnable() {
            public void run() {
                try {
                    out[0] = c.call();
                } catch (Throwable t) {
                    out[1] = t;
                }
                done.countDown();
            }
        });
        try {
            assertTrue(done.await(5, TimeUnit.SECONDS));
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
        if (out[1] != null) {
            throw new IllegalStateException((Throwable) out[1]);
        }
        return out[0];
    }

    /** Deletes the game's record store, if there is one. */
    static void dropSave() {
        try {
            javax.microedition.rms.RecordStore.deleteRecordStore("wudangkkkk999");
        } catch (Exception none) {
        }
    }

    static int state() {
        return GameCanvas.gameState;
    }

    static void waitState(final int s, long ms) {
        assertTrue("state " + s + " expected, is " + state(), Emu.waitUntil(() -> state() == s, ms));
    }

    static void waitState(int s) {
        waitState(s, 20000);
    }

    /** A key pressed and released, then two frames for the game to act on it. */
    static void key(int code) {
        Emu.tap(code);
        Emu.frames(2);
    }

    /** Back to the main menu through the game's own showMainMenu. */
    static void toMenu() {
        call("showMainMenu");
        waitState(5);
    }

    static Actor hero() {
        return Scene.actors[0];
    }

    /** Puts the hero's feet at x, y (pixels), standing, between two frames. */
    static void place(final int x, final int y) {
        serially(new Callable() {
            public Object call() {
                Scene.moveTo(x, y);
                hero().vx = hero().vy = 0;
                return null;
            }
        });
    }

    /** Holds a key for n frames. */
    static void hold(int code, int n) {
        Emu.press(code);
        Emu.frames(n);
        Emu.release(code);
    }

    /** The colour of a screen pixel as last painted. */
    static int pixel(int x, int y) {
        return Emu.image().getRGB(x, y) & 0xffffff;
    }

    /** Loads a level the way the game-over restart does: level index, hero start, state 2. */
    static void load(final int level) {
        serially(new Callable() {
            public Object call() {
                GameCanvas.levelIndex = level;
                GameCanvas.heroStart[1] = ((int[]) get("levelStartX"))[level];
                GameCanvas.heroStart[2] = ((int[]) get("levelStartY"))[level];
                GameCanvas.gameState = 2;
                return null;
            }
        });
        waitState(7);
    }
}
