import org.junit.Test;
public class ScratchTest {
    static void shot(String n) { Emu.screenshot("/tmp/shots/" + n + ".png"); }
    static void log(String s) { Actor h = Scene.actors == null ? null : Scene.actors[0]; System.out.println("### " + s + " state=" + GameCanvas.screenState2 + " lvl=" + GameCanvas.levelIndex + (h == null ? "" : " hero=" + (h.x >> 8) + "," + (h.y >> 8)) + " hp=" + GameCanvas.frameOffsets[1] + " mp=" + GameCanvas.frameOffsets[3] + " exp=" + GameCanvas.frameOffsets[7] + " view=" + Scene.viewX + "," + Scene.viewY); }
    @Test public void walk() throws Exception {
        Emu.start();
        Emu.waitUntil(() -> Boolean.TRUE.equals(Game.get("askingSound")) && !Boolean.TRUE.equals(Game.get("flashing")), 20000);
        Game.key(Emu.SOFT_RIGHT);
        Game.waitState(0x6b);
        Game.toMenu();
        Game.key(Emu.FIRE); Game.waitState(75); log("chapter"); shot("k_chapter");
        Game.key(Emu.FIRE); Game.waitState(12); Game.key(Emu.SOFT_RIGHT); Game.waitState(7); log("play"); shot("l_play");
        Emu.frames(10); shot("l_play1"); log("dialog? " + GameCanvas.dialogActive);
        Emu.press(Emu.RIGHT); Emu.frames(20); Emu.release(Emu.RIGHT); log("walked"); shot("l_walk");
        Emu.frames(5); log("dialog? " + GameCanvas.dialogActive); shot("l_dialog");
        for (int i = 0; i < 6 && GameCanvas.dialogActive; i++) { Game.key(Emu.FIRE); }
        log("dialog? " + GameCanvas.dialogActive);
        Emu.press(Emu.RIGHT); Emu.frames(30); Emu.release(Emu.RIGHT); log("walked2"); shot("l_walk2");
        Game.key(Emu.FIRE); Game.key(Emu.FIRE); log("attacked"); shot("l_att");
        Game.key('0'); Emu.frames(3); log("special"); shot("l_special");
        Emu.frames(20); log("later"); shot("l_later");
        Game.key(Emu.SOFT_LEFT); Game.waitState(14); Emu.frames(3); shot("m_panel");
        Game.key(Emu.SOFT_RIGHT); Game.waitState(7);
        Game.key(Emu.SOFT_RIGHT); Game.waitState(14); Emu.frames(3); shot("m_status");
        Game.key(Emu.SOFT_RIGHT); Game.waitState(7);
    }
}
