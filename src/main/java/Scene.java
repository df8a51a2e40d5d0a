import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The level being played: its actors, built from /script<N>.bin, the exit, the hit sparks, the
 * special attack and the camera. A script is a list of 7-byte records: a type byte, then
 * big-endian shorts x, y (pixels, y at the feet) and a parameter. Types: 1 enemy (parameter: kind
 * 1 soldier, 2 brute, 3 boss), 2 potion (HP and MP it restores), 3 exit (reaching x ends the
 * level; parameter 0 goes to the next level, 1 ends the chapter), 4 where the next level places
 * the hero.
 */
public class Scene {
    static final int ENEMY = 1, POTION = 2, EXIT = 3, NEXT = 4;
    /** MP the special attack costs. */
    static final int SPECIAL_COST = 25;

    static SpriteData[] sprites;
    /** actors[0] is the hero; beaten enemies and taken potions leave null slots. */
    static Actor[] actors;
    static int viewX, viewY;
    static int startX, startY;
    static int scriptOffset;
    /** Frames left of the special attack; it strikes when 12 are left. */
    static int special;
    /** Keys held when the pause panel closed; they count only once released. */
    static int ignoredKeys;
    /** Set when the boss is beaten; the next update (after its dialog) leaves for the ending. */
    static boolean won;
    /** The parsed script: type, x, y, parameter per record. */
    private static int[] records = new int[0];
    private static boolean active;
    private static int exitX, exitY, exitKind, nextX, nextY;
    /** Hit sparks: x, y and frames left (6: hit_texiao1..3, two frames each). */
    private static int[] sparks = new int[12];

    static void parseScript(byte[] data, int length) {
        records = new int[(length - scriptOffset) / 7 * 4];
        for (int n = 0; n < records.length; n += 4, scriptOffset += 7) {
            records[n] = data[scriptOffset];
            for (int i = 1; i < 4; i++) {
                int at = scriptOffset + 2 * i - 1;
                records[n + i] = (short) (data[at] << 8 | data[at + 1] & 0xff);
            }
        }
    }

    /** While false (loading, and once the level is left or lost) update does nothing. */
    static void setActive(boolean on) {
        active = on;
    }

    /** Forgets what the last level left: exit, camera, sparks, special attack, ignored keys. */
    static void prepare() {
        exitX = viewX = viewY = special = ignoredKeys = 0;
        won = false;
        sparks = new int[12];
    }

    /** Places the hero at heroStart[1], [2] and creates the script's enemies and potions. */
    static void initObjects() {
        Actor hero = new Actor(Actor.HERO, GameCanvas.heroStart[1], GameCanvas.heroStart[2]);
        // A start inside the ground is lifted onto it.
        while (hero.y > 0 && hero.blockedAt(hero.x >> 8, hero.y >> 8)) {
            hero.y -= GameCanvas.tileHeight << 8;
        }
        startX = hero.x >> 8;
        startY = hero.y >> 8;
        actors = new Actor[records.length / 4 + 1];
        actors[0] = hero;
        for (int n = 0; n < records.length; n += 4) {
            int x = records[n + 1], y = records[n + 2], param = records[n + 3];
            switch (records[n]) {
                case ENEMY:
                    actors[n / 4 + 1] = new Actor(param, x, y);
                    break;
                case POTION:
                    actors[n / 4 + 1] = new Actor(Actor.POTION, x, y);
                    actors[n / 4 + 1].hp = param;
                    break;
                case EXIT:
                    exitX = x;
                    exitY = y;
                    exitKind = param;
                    break;
                case NEXT:
                    nextX = x;
                    nextY = y;
                    break;
            }
        }
        Hints.firstPending = GameCanvas.levelIndex == 0;
        Hints.secondPending = false;
        active = true;
    }

    /**
     * Ends the sparks and the special attack, whose images are being released, and the tutorial
     * requests, which belong to the level being left.
     */
    static void release() {
        sparks = new int[12];
        special = 0;
        Hints.firstPending = Hints.secondPending = false;
    }

    /** Back from chapter select: the same as release; the level stays as it was. */
    static void reset() {
        release();
    }

    /** After the pause panel: keys still held from it do nothing until released. */
    static void resume() {
        ignoredKeys = GameCanvas.gameKeyMask;
    }

    /** Puts the hero's feet at (x, y) pixels; negative values leave it where it is. */
    static void moveTo(int x, int y) {
        if (x >= 0 && actors != null) {
            actors[0].x = x << 8;
            actors[0].y = y << 8;
        }
    }

    /** One play frame: actors, fights, potions, the exit and the camera. */
    void update() {
        if (!active || actors == null) {
            return;
        }
        Actor hero = actors[0];
        int[] stats = GameCanvas.playerStats;
        ignoredKeys &= GameCanvas.gameKeyMask;
        for (int i = 0; i < actors.length; i++) {
            if (actors[i] != null) {
                actors[i].update();
            }
        }
        for (int i = 2; i < sparks.length; i += 3) {
            if (sparks[i] > 0) {
                sparks[i]--;
            }
        }
        if (special > 0) {
            special--;
        }
        for (int i = 1; i < actors.length && active; i++) {
            Actor a = actors[i];
            if (a == null) {
                continue;
            }
            int dx = Math.abs(a.x - hero.x) >> 8, dy = Math.abs(a.y - hero.y) >> 8;
            if (a.kind == Actor.POTION) {
                if (dx < 16 && dy < 32) {
                    stats[1] = Math.min(stats[2], stats[1] + a.hp);
                    stats[3] = Math.min(stats[4], stats[3] + a.hp);
                    actors[i] = null;
                }
            } else if (a.hp <= 0) {
                if (a.timer == 0) {
                    actors[i] = null;
                }
            } else {
                // The special attack strikes everything near the hero for double damage.
                if (special == 12 && dx < 140 && dy < 80) {
                    a.hit(stats[5] << 1);
                } else if (a.timer == 0 && hero.hits(a)) {
                    a.hit(stats[5]);
                }
                if (a.hp > 0 && hero.timer == 0 && special == 0 && a.hits(hero)) {
                    stats[1] -= Math.max(1, a.power - stats[6]);
                    hero.timer = 40;
                    hero.vx = a.x < hero.x ? 512 : -512;
                    hero.setAction(Actor.HURT, 0);
                    addSpark(hero.x >> 8, (hero.y >> 8) - 20);
                    if (stats[1] <= 0) {
                        stats[1] = 0;
                        active = false;
                        GameCanvas.showGameOver();
                    }
                }
            }
        }
        // Leaving: the boss beaten (after its dialog), or the exit reached. Either freezes the scene
        // while GameCanvas fades out.
        if (active && won) {
            GameCanvas.pendingReturn = true;
            GameCanvas.screenFlag = true;
            active = false;
        } else if (active && exitX > 0 && hero.x >> 8 >= exitX) {
            GameCanvas.heroStart[1] = nextX;
            GameCanvas.heroStart[2] = nextY;
            if (exitKind == 1) {
                GameCanvas.pendingFade = true;
            } else {
                GameCanvas.nextLevel = GameCanvas.levelIndex + 1;
            }
            GameCanvas.screenFlag = true;
            active = false;
        }
        centre(hero.x >> 8, hero.y >> 8);
    }

    /** Centres the view on pixel x, y, kept inside the map. */
    static void centre(int x, int y) {
        viewX = Math.max(0, Math.min(x - (GameCanvas.screenWidth >> 1),
                GameCanvas.mapColumns[0] * GameCanvas.tileSize - GameCanvas.screenWidth));
        viewY = top(y);
    }

    /** Top of the view centred on pixel row y, kept inside the map. */
    static int top(int y) {
        return Math.max(0, Math.min(y - (GameCanvas.screenHeight >> 1),
                GameCanvas.mapRows[0] * GameCanvas.tileHeight - GameCanvas.screenHeight));
    }

    static void addSpark(int x, int y) {
        for (int i = 0; i < sparks.length; i += 3) {
            if (sparks[i + 2] == 0) {
                sparks[i] = x;
                sparks[i + 1] = y;
                sparks[i + 2] = 6;
                return;
            }
        }
    }

    /** Draws the exit, the actors (the hero on top), the sparks and the special attack. */
    static void drawActors() {
        Graphics g = GameCanvas.graphics;
        if (actors == null || g == null) {
            return;
        }
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        if (exitX > 0) {
            g.setColor(0xffd040);
            g.drawRect(exitX - viewX, exitY - 47 - viewY, 23, 47);
        }
        for (int i = actors.length - 1; i >= 0; i--) {
            if (actors[i] != null) {
                actors[i].draw(g);
            }
        }
        for (int i = 0; i < sparks.length; i += 3) {
            if (sparks[i + 2] > 0) {
                Image spark = GameCanvas.hitImages[(6 - sparks[i + 2]) >> 1];
                drawCentred(g, spark, sparks[i] - viewX, sparks[i + 1] - viewY);
            }
        }
        // The special attack: two bisha images flying out from the hero.
        if (special > 0) {
            int x = (actors[0].x >> 8) - viewX, y = (actors[0].y >> 8) - 20 - viewY, d = (20 - special) * 6;
            drawCentred(g, GameCanvas.bishaIcon, x - d, y);
            drawCentred(g, GameCanvas.bishaIcon, x + d, y);
        }
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }

    static void drawCentred(Graphics g, Image image, int x, int y) {
        if (image != null) {
            g.drawImage(image, x, y, Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    /** Tile cell of pixel p for cells of the given size; -1 just left of or above the map. */
    static int cell(int p, int size) {
        return p < 0 ? -1 : p / size;
    }

    /** True when a solid tile (getTileType 1) lies under the rectangle l, t to r, b (pixels, inclusive). */
    static boolean blocked(int l, int t, int r, int b) {
        for (int row = cell(t, GameCanvas.tileHeight); row <= cell(b, GameCanvas.tileHeight); row++) {
            for (int col = cell(l, GameCanvas.tileSize); col <= cell(r, GameCanvas.tileSize); col++) {
                if (GameCanvas.getTileType(col, row) == 1) {
                    return true;
                }
            }
        }
        return false;
    }
}
