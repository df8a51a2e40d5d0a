import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * The hero (kind 0), an enemy (1 soldier, 2 brute, 3 boss) or a potion (4) of a level. Positions
 * are pixels << 8, y being the last pixel row of the feet; a character draws and collides with
 * Scene.sprites[kind].
 */
public class Actor {
    static final int HERO = 0, BOSS = 3, POTION = 4;
    /** Animations every sprite has; SPECIAL is the hero's special attack and an enemy's fall. */
    static final int STAND = 0, WALK = 1, AIR = 2, ATTACK = 3, HURT = 4, SPECIAL = 5;
    static final int GRAVITY = 150, MAX_FALL = 3072;
    /** Per enemy kind 1..3: HP, HP per level, attack, attack per level, experience, per level. */
    private static final int[] STATS = {60, 12, 24, 2, 20, 4,
            100, 18, 30, 3, 35, 6,
            1200, 0, 110, 0, 500, 0};

    int x, y;
    /** [0] in the air, [1] facing left. */
    boolean[] flags = new boolean[2];
    /** Top of the view that centres this actor, kept inside the map. */
    int cameraY;
    int kind, vx, vy;
    /** Enemies: hit points, attack and experience. A potion's hp is the HP and MP it restores. */
    int hp, maxHp, power, exp;
    /** Animation, its frame, frames left on that frame (-1: a single run has ended), repeat. */
    int action, frame, ticks, loop;
    /** Frames left of invulnerability after a hit, or of blinking before a beaten enemy goes. */
    int timer;
    /** Hero: jumps since it last stood. Enemy: frames until it may strike again. */
    int jumps, cooldown;
    SpriteData sprite;

    Actor(int kind, int px, int py) {
        this.kind = kind;
        x = px << 8;
        y = py << 8;
        if (kind < POTION) {
            sprite = Scene.sprites[kind];
            setAction(STAND, 1);
        }
        if (kind != HERO && kind < POTION) {
            int k = kind * 6 - 6, level = GameCanvas.levelIndex;
            hp = maxHp = STATS[k] + STATS[k + 1] * level;
            power = STATS[k + 2] + STATS[k + 3] * level;
            exp = STATS[k + 4] + STATS[k + 5] * level;
        }
    }

    /** Starts animation action from its first frame; loop 0 plays it once and holds the last frame. */
    void setAction(int action, int loop) {
        this.action = action;
        this.loop = loop;
        frame = 0;
        ticks = sprite.animFrames[action][1];
    }

    private void play(int action) {
        if (this.action != action || ticks < 0) {
            setAction(action, 1);
        }
    }

    /** True while a locking animation (attack, hurt, special) is still running. */
    private boolean busy() {
        return (sprite.animFlags[action] & 1) != 0 && ticks >= 0;
    }

    private int speed(int action) {
        return sprite.animParams[action << 2];
    }

    /** One frame: the hero follows the keys, an enemy patrols and strikes; then it moves and animates. */
    void update() {
        if (kind == POTION) {
            return;
        }
        if (timer > 0) {
            timer--;
        }
        if (kind == HERO) {
            control();
        } else if (hp > 0) {
            think();
        } else {
            vx = 0;
        }
        move();
        cameraY = Scene.top(y >> 8);
        if (ticks >= 0 && --ticks <= 0) {
            if (++frame >= sprite.animLengths[action]) {
                if (loop == 0) {
                    frame--;
                    ticks = -1;
                    return;
                }
                frame = 0;
            }
            ticks = sprite.animFrames[action][(frame << 1) + 1];
        }
    }

    private void control() {
        int held = GameCanvas.gameKeyMask & ~Scene.ignoredKeys;
        int pressed = GameCanvas.gameKeyState & ~Scene.ignoredKeys;
        if (busy()) {
            if (!flags[0] && action != HURT) {
                vx = 0;
            }
            return;
        }
        // A second press in the air jumps again.
        if ((pressed & 0x404) != 0 && jumps < 2) {
            vy = -speed(AIR);
            jumps++;
            flags[0] = true;
        }
        // In the air the hero keeps its run unless a direction is held.
        if ((held & 0x1010) != 0) {
            vx = -speed(WALK);
            flags[1] = true;
        } else if ((held & 0x2040) != 0) {
            vx = speed(WALK);
            flags[1] = false;
        } else if (!flags[0]) {
            vx = 0;
        }
        int[] stats = GameCanvas.playerStats;
        if ((pressed & 0x4020) != 0) {
            setAction(ATTACK, 0);
        } else if ((pressed & 1) != 0 && stats[3] >= Scene.SPECIAL_COST) {
            stats[3] -= Scene.SPECIAL_COST;
            setAction(SPECIAL, 0);
            Scene.special = 20;
        } else {
            play(flags[0] ? AIR : vx != 0 ? WALK : STAND);
        }
    }

    private void think() {
        if (cooldown > 0) {
            cooldown--;
        }
        if (busy()) {
            if (action != HURT) {
                vx = 0;
            }
            return;
        }
        Actor hero = Scene.actors[0];
        int dx = (hero.x - x) >> 8, dy = (hero.y - y) >> 8;
        // Reach: the far edge of the attack box in the strike frame.
        byte[] r = sprite.frameRects;
        int strike = sprite.animFrames[ATTACK][2] << 3;
        if (dy > -48 && dy < 48 && Math.abs(dx) <= r[strike + 4] + r[strike + 6]) {
            flags[1] = dx < 0;
            vx = 0;
            if (cooldown == 0) {
                setAction(ATTACK, 0);
                cooldown = 50;
            } else {
                play(STAND);
            }
            return;
        }
        // Patrol: turn at a wall or at the edge of the ground.
        int ahead = (x >> 8) + (flags[1] ? -16 : 16), feet = y >> 8;
        if (Scene.blocked(ahead, feet - 8, ahead, feet - 8)
                || !Scene.blocked(ahead, feet + 1, ahead, feet + 1)) {
            flags[1] = !flags[1];
        }
        vx = flags[1] ? -speed(WALK) : speed(WALK);
        play(WALK);
    }

    /** True when the body box with the feet at (px, py) pixels overlaps a solid tile. */
    boolean blockedAt(int px, int py) {
        byte[] r = sprite.frameRects;
        return Scene.blocked(px + r[0], py + r[1], px + r[0] + r[2] - 1, py + r[1] + r[3] - 1);
    }

    /** Moves by vx, then by vy under gravity, stopping at solid tiles; sets flags[0] while in the air. */
    private void move() {
        int ts = GameCanvas.tileSize, th = GameCanvas.tileHeight;
        byte[] r = sprite.frameRects;
        int px = (x + vx) >> 8;
        if (vx != 0 && blockedAt(px, y >> 8)) {
            x = (vx > 0 ? Scene.cell(px + r[0] + r[2] - 1, ts) * ts - r[0] - r[2]
                    : (Scene.cell(px + r[0], ts) + 1) * ts - r[0]) << 8;
        } else {
            x += vx;
        }
        vy = flags[0] ? Math.min(vy + GRAVITY, MAX_FALL) : Math.min(vy, 0);
        int py = (y + vy) >> 8;
        if (vy != 0 && blockedAt(x >> 8, py)) {
            // Falling lands on the tile's top; rising stops under it.
            y = (vy > 0 ? Scene.cell(py, th) * th - 1 : (Scene.cell(py + r[1], th) + 1) * th - r[1]) << 8;
            vy = 0;
        } else {
            y += vy;
        }
        flags[0] = !blockedAt(x >> 8, (y >> 8) + 1);
        if (!flags[0]) {
            jumps = 0;
        } else if (jumps == 0) {
            jumps = 1;
        }
    }

    /** True when this actor's attack box in its current frame overlaps t's body box. */
    boolean hits(Actor t) {
        byte[] r = sprite.frameRects, b = t.sprite.frameRects;
        int f = sprite.animFrames[action][frame << 1] << 3, w = r[f + 6];
        int ax = (x >> 8) + (flags[1] ? -r[f + 4] - w : r[f + 4]), ay = (y >> 8) + r[f + 5];
        int bx = (t.x >> 8) + b[0], by = (t.y >> 8) + b[1];
        return w > 0 && ax < bx + b[2] && bx < ax + w && ay < by + b[3] && by < ay + r[f + 7];
    }

    /** Takes damage from the hero; at 0 HP the enemy is beaten, gives its experience and blinks out. */
    void hit(int damage) {
        Scene.addSpark(x >> 8, (y >> 8) + sprite.frameRects[1] / 2);
        hp -= damage;
        if (hp > 0) {
            timer = 10;
            vx = Scene.actors[0].x < x ? 512 : -512;
            setAction(HURT, 0);
            return;
        }
        hp = 0;
        timer = 24;
        setAction(SPECIAL, 0);
        GameCanvas.addExperience(exp, x >> 8, y >> 8);
        if (GameCanvas.levelIndex == 0) {
            Hints.secondPending = true;
        }
        if (kind == BOSS) {
            GameCanvas.showDialog(20);
            Scene.won = true;
        }
    }

    void draw(Graphics g) {
        int sx = (x >> 8) - Scene.viewX, sy = (y >> 8) - Scene.viewY;
        if (kind == POTION) {
            Scene.drawCentred(g, GameCanvas.drugImage, sx, sy - 7);
            return;
        }
        // Blinks while invulnerable or beaten.
        if ((timer & 2) != 0) {
            return;
        }
        int mirror = flags[1] ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE;
        Image npc = null;
        if (kind != HERO && GameCanvas.levelIndex == 20) {
            // Level 20 shows its soldiers, brutes and boss with npc1, npc3 and npc2.
            npc = kind == 1 ? GameCanvas.npc1Image : kind == 2 ? GameCanvas.npc3Image : GameCanvas.npc2Image;
        }
        if (npc != null) {
            g.drawRegion(npc, 0, 0, npc.getWidth(), npc.getHeight(), mirror, sx, sy + 1,
                    Graphics.BOTTOM | Graphics.HCENTER);
        } else {
            Image sheet = GameCanvas.frameImage;
            byte[] parts = sprite.frameModules[sprite.animFrames[action][frame << 1]], m = sprite.modules;
            for (int p = 0; p < parts.length; p += 4) {
                int i = parts[p] << 2, mx = m[i] & 0xff, my = m[i + 1] & 0xff;
                int w = m[i + 2] & 0xff, h = m[i + 3] & 0xff;
                int px = sx + (flags[1] ? -parts[p + 1] - w : parts[p + 1]), py = sy + parts[p + 2];
                if (sheet != null && mx + w <= sheet.getWidth() && my + h <= sheet.getHeight()) {
                    int flip = (parts[p + 3] & 1) != 0 ? mirror ^ Sprite.TRANS_MIRROR : mirror;
                    g.drawRegion(sheet, mx, my, w, h, flip, px, py, Graphics.TOP | Graphics.LEFT);
                } else {
                    g.setColor(kind == HERO ? 0x3060ff : 0xd03020);
                    g.fillRect(px, py, w, h);
                }
            }
        }
        // Enemy HP bar: hp_small.png cut to the share of HP left.
        if (kind != HERO && hp > 0 && GameCanvas.hpSmallImage != null) {
            int top = sy + sprite.frameRects[1] - 6;
            g.setClip(sx - 10, top, 20 * hp / maxHp, 3);
            g.drawImage(GameCanvas.hpSmallImage, sx - 10, top, Graphics.TOP | Graphics.LEFT);
            g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        }
    }
}
