/**
 * One character's drawing data from /a.bin, filled by GameCanvas.loadSprites. A module is an x, y,
 * w, h rectangle of people.png; a frame places parts (module, dx, dy, flags, bit 0 mirrors) from
 * the feet and has a rect of eight bytes: the body box dx, dy, w, h and the attack box (w 0: none).
 * An animation is frame index, duration pairs; its flag bit 0 locks the actor until it ends, and
 * its first parameter is a speed (walk: steps, jump: take-off) in 1/256 pixel per frame.
 */
public class SpriteData {
    int id;
    byte[] modules;
    byte[] frameRects;
    byte[][] frameModules;
    byte[] animLengths;
    byte[][] animFrames;
    byte[] animFlags;
    short[] animParams;
}
