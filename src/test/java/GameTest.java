/*
 * Plays the game end to end in one emulator session that every test shares, so each test starts
 * from whatever screen and player stats the previous one left. NAME_ASCENDING fixes the order by
 * the letter-and-number prefixes: a01 must run first because it calls Emu.start, and z99 must run
 * last because it closes the application. Most tests move between screens with Game.key or
 * Game.toMenu, or jump into play with Game.load, then wait for a gameState number before acting.
 * They read the game's state through Game.get and Game.num, or directly through GameCanvas and
 * Scene statics.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The game's jobs, played through the real MIDlet and canvas in the headless emulator, in the
 * order a player meets them: the first test sees the start, the last one closes the game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest {

    /**
     * Two conditions are awaited together: the sound question is up and flashing is no longer
     * true, since the key press below is only checked once both hold.
     */
    @Test
    public void a01StartRunsTheSplashAndTheCutSceneIntoTheMenu() {
        Emu.start();
        assertEquals(240, Emu.canvas().getWidth());
        assertEquals(320, Emu.canvas().getHeight());
        assertTrue("music question", Emu.waitUntil(() -> Boolean.TRUE.equals(Game.get("askingSound"))
                && !Boolean.TRUE.equals(Game.get("flashing")), 20000));
        // SOFT_LEFT answers the sound question with yes, so every later test starts with soundOn
        // true.
        Game.key(Emu.SOFT_LEFT);
        assertFalse(Boolean.TRUE.equals(Game.get("askingSound")));
        assertTrue("music on", (Boolean) Game.get("soundOn"));
        assertTrue("logo animation", Emu.waitUntil(() -> Game.num("logoStep") > 5, 5000));
        Game.waitState(3);
        Game.waitState(0x6b);
        // The cut scene counts sceneTick up, and FIRE is pressed only once that count has passed
        // 0x140.
        assertTrue(Emu.waitUntil(() -> Game.num("sceneTick") > 0x140, 30000));
        Game.key(Emu.FIRE);
        Game.waitState(5);
        assertEquals("soundopen", Game.get("currentMusic"));
        // tickCount is sampled across one second of wall time; a limit of 30 instead of 25 leaves
        // room for scheduling jitter.
        int from = Game.num("tickCount");
        Emu.sleep(1000);
        assertTrue("25 frames a second", Game.num("tickCount") - from <= 30);
    }

    /**
     * Seven menu entries, 0 to 6: LEFT from 0 wraps to 6 and RIGHT from 6 wraps back to 0. Four
     * RIGHT presses then reach entry 4, and SOFT_LEFT confirms it like FIRE, giving the page with
     * pageType 3 that the message calls help.
     */
    @Test
    public void a02MenuCursorWrapsBothWaysAndConfirmOpensTheEntry() {
        Game.toMenu();
        Game.set("menuCursor", 0);
        Game.key(Emu.LEFT);
        assertEquals(6, Game.num("menuCursor"));
        Game.key(Emu.RIGHT);
        assertEquals(0, Game.num("menuCursor"));
        Game.key(Emu.RIGHT);
        Game.key(Emu.RIGHT);
        Game.key(Emu.RIGHT);
        Game.key(Emu.RIGHT);
        Game.key(Emu.SOFT_LEFT);
        Game.waitState(11);
        assertEquals("the help page", 3, Game.num("pageType"));
        Game.key(Emu.SOFT_RIGHT);
        Game.waitState(5);
    }

    /**
     * Entry 3 toggles the music on each FIRE. The first label check expects the string for music
     * on, because a01 left soundOn true, and the second expects the string for off.
     */
    @Test
    public void a03MusicPageTogglesTheMusicAndItsLabel() {
        Game.toMenu();
        Game.set("menuCursor", 3);
        Game.key(Emu.FIRE);
        Game.waitState(11);
        // The two extra frames let the page paint before soundLabel is read, since the label is
        // checked before any key is pressed.
        Emu.frames(2);
        assertEquals("\u97f3\u4e50\uff1a\u5f00\u542f", Game.get("soundLabel"));
        Game.key(Emu.FIRE);
        assertFalse((Boolean) Game.get("soundOn"));
        assertNull("the track stops", Game.get("music"));
        assertEquals("\u97f3\u4e50\uff1a\u5173\u95ed", Game.get("soundLabel"));
        Game.key(Emu.FIRE);
        assertTrue((Boolean) Game.get("soundOn"));
        assertEquals("soundopen", Game.get("currentMusic"));
        Game.key(Emu.SOFT_RIGHT);
        Game.waitState(5);
    }

    /**
     * Entries 4 and 5 get the same check. The second SOFT_LEFT leaves pageIndex at 1 because the
     * text has no third page, UP steps back one page, and leaving the page must reset pageIndex to
     * 0 for the next visit.
     */
    @Test
    public void a04HelpAndAboutTurnTheirPagesForwardAndBack() {
        for (int entry = 4; entry <= 5; entry++) {
            Game.toMenu();
            Game.set("menuCursor", entry);
            Game.key(Emu.FIRE);
            Game.waitState(11);
            Game.key(Emu.SOFT_LEFT);
            assertEquals(1, Game.num("pageIndex"));
            Game.key(Emu.SOFT_LEFT);
            assertEquals("the text ends on this page", 1, Game.num("pageIndex"));
            Game.key(Emu.UP);
            assertEquals(0, Game.num("pageIndex"));
            Game.key(Emu.SOFT_RIGHT);
            Game.waitState(5);
            assertEquals("back resets the page", 0, Game.num("pageIndex"));
        }
    }

    @Test
    public void a05MoreGamesPromptGoesBackToTheMenu() {
        Game.toMenu();
        Game.set("menuCursor", 2);
        Game.key(Emu.FIRE);
        Game.waitState(-5);
        Game.key(Emu.SOFT_RIGHT);
        Game.waitState(5);
    }

    /**
     * saveProgress runs first so that a save exists. That makes New Game go through the warning
     * state 0x68, and confirming it with SOFT_LEFT clears the save before chapter select opens.
     */
    @Test
    public void b01NewGameOverASaveWarnsClearsItAndOpensChapterOneWithThePrologue() throws Exception {
        Game.toMenu();
        Game.call("saveProgress");
        Game.set("menuCursor", 0);
        Game.key(Emu.FIRE);
        Game.waitState(0x68);
        Game.key(Emu.SOFT_LEFT);
        Game.waitState(75);
        assertFalse("the save is gone", (Boolean) Game.call("loadProgress"));
        Game.key(Emu.FIRE);
        Game.waitState(12);
        Game.key(Emu.SOFT_RIGHT);
        Game.waitState(7);
        assertEquals(0, GameCanvas.levelIndex);
        // HP at index 1 equals its maximum at index 2, so the new game starts at full health.
        assertEquals(GameCanvas.playerStats[2], GameCanvas.playerStats[1]);
    }

    /**
     * The save holds level 2, HP 10 and experience 33. Experience is then set to 0 in memory, so
     * reading 33 back proves that Continue restored it from the save. HP at its maximum after
     * loading shows that Continue refills HP instead of restoring the saved 10.
     */
    @Test
    public void b02ContinueResumesTheSavedLevelAndStatsWithFullHpOrStartsANewGame() throws Exception {
        Game.toMenu();
        GameCanvas.levelIndex = 2;
        GameCanvas.playerStats[1] = 10;
        GameCanvas.playerStats[7] = 33;
        Game.call("saveProgress");
        GameCanvas.playerStats[7] = 0;
        Game.set("menuCursor", 1);
        Game.key(Emu.FIRE);
        Game.waitState(7);
        assertEquals(2, GameCanvas.levelIndex);
        assertEquals(33, GameCanvas.playerStats[7]);
        assertEquals(GameCanvas.playerStats[2], GameCanvas.playerStats[1]);
        // With the save deleted, Continue falls through to state 75, the same state New Game
        // reaches in b01.
        Game.dropSave();
        Game.toMenu();
        Game.set("menuCursor", 1);
        Game.key(Emu.FIRE);
        Game.waitState(75);
    }

    /**
     * Coordinates are shifted right by 8 to give pixels, matching the pixel values Game.place
     * takes. Walking right for 60 frames must cover more than 100 px yet stop short of the step at
     * x 208.
     */
    @Test
    public void c01HeroWalksStopsAtAStepAndJumpsOverIt() {
        Game.load(0);
        Hints.firstPending = false;
        int x = Game.hero().x >> 8;
        Game.hold(Emu.RIGHT, 60);
        int stopped = Game.hero().x >> 8;
        assertTrue("walked", stopped > x + 100);
        assertTrue("stopped at the step at x 208", stopped < 208);
        // Holding the '6' key for 10 frames must not push the hero into the step either.
        Game.hold('6', 10);
        assertEquals("still stopped", stopped, Game.hero().x >> 8);
        // RIGHT stays held while UP jumps, so the jump carries the hero forward. Twenty frames in
        // the air take the hero past x 240, beyond the step, and the camera's viewX moves off 0.
        Emu.press(Emu.RIGHT);
        Emu.frames(2);
        Game.key(Emu.UP);
        Emu.frames(20);
        Emu.release(Emu.RIGHT);
        assertTrue("over the step", (Game.hero().x >> 8) > 240);
        assertTrue("camera follows", Scene.viewX > 0);
    }

    /**
     * The level-0 start stands at y 367. The double jump's apex must rise more than 30 px higher
     * than the single jump's.
     */
    @Test
    public void c02ASecondPressInTheAirJumpsAgainHigher() {
        Game.load(0);
        Hints.firstPending = false;
        assertEquals(367, Game.hero().y >> 8);
        int single = apex(false);
        int twice = apex(true);
        assertTrue("single " + single + " double " + twice, 367 - twice > 367 - single + 30);
    }

    /**
     * Before jumping, apex waits for the hero's flags[0] to clear and ignores whether that wait
     * timed out. It taps '2' once, and a second time 6 frames later when twice is true. It then
     * samples y every 20 ms for 60 samples and keeps the smallest value, because y grows downward.
     * For example, a top of 300 is a height of 367 - 300 = 67 px.
     */
    private static int apex(boolean twice) {
        Emu.waitUntil(() -> !Game.hero().flags[0], 5000);
        Emu.press('2');
        Emu.release('2');
        if (twice) {
            Emu.frames(6);
            Emu.press('2');
            Emu.release('2');
        }
        int top = 999;
        for (int i = 0; i < 60; i++) {
            top = Math.min(top, Game.hero().y >> 8);
            Emu.sleep(20);
        }
        return top;
    }

    /**
     * The hero stands 24 px left of actors[1]. The bar pixels are sampled before the hit so they
     * can be compared after it: the hit takes 24 - 16 = 8 HP and the kill gives 20 experience,
     * with the test expecting experience to start at 0.
     */
    @Test
    public void c03AnEnemyHurtsTheHeroThroughItsBarAndIsBeatenForExperience() {
        Game.load(0);
        Hints.firstPending = false;
        Game.place((Scene.actors[1].x >> 8) - 24, 367);
        final int hp = GameCanvas.playerStats[1];
        int hpFill = Game.pixel(70, 19);
        int expBar = Game.pixel(5, 46);
        assertTrue("hurt", Emu.waitUntil(() -> GameCanvas.playerStats[1] < hp, 10000));
        assertEquals("soldier attack 24 against defence 16", hp - 8, GameCanvas.playerStats[1]);
        // Three frames allow a repaint before the bar pixels are compared again.
        Emu.frames(3);
        assertTrue("the HP bar falls", Game.pixel(70, 19) != hpFill);
        beatTheNearestEnemy();
        assertEquals(20, GameCanvas.playerStats[7]);
        assertEquals("the label floats the experience", 20, ((int[]) Game.get("expFloats"))[0]);
        Emu.frames(3);
        assertTrue("the experience bar grows", Game.pixel(5, 46) != expBar);
    }

    /**
     * Taps FIRE up to 30 times and waits up to 300 ms after each tap, stopping as soon as
     * experience changes. The final check also passes when the player level is above 1.
     */
    private static void beatTheNearestEnemy() {
        final int exp = GameCanvas.playerStats[7];
        for (int i = 0; i < 30 && GameCanvas.playerStats[7] == exp; i++) {
            Emu.tap(Emu.FIRE);
            Emu.waitUntil(() -> GameCanvas.playerStats[7] != exp, 300);
        }
        assertTrue("beaten", GameCanvas.playerStats[7] != exp || GameCanvas.playerStats[0] > 1);
    }

    /**
     * Experience starts at 55, and the soldier's 20 brings it to 75. The level-up takes 60,
     * leaving 15, sets the next threshold to 132, and raises maximum HP to 138 while refilling HP
     * to match.
     */
    @Test
    public void c04EnoughExperienceRaisesTheLevelAndTheStats() {
        Game.load(0);
        Hints.firstPending = false;
        Game.place(280, 367);
        GameCanvas.playerStats[7] = 55;
        int attack = GameCanvas.playerStats[5];
        beatTheNearestEnemy();
        assertEquals(2, GameCanvas.playerStats[0]);
        assertEquals("the rest carries over", 15, GameCanvas.playerStats[7]);
        assertEquals(132, GameCanvas.playerStats[8]);
        assertEquals(138, GameCanvas.playerStats[2]);
        assertEquals("healed", 138, GameCanvas.playerStats[1]);
        assertTrue(GameCanvas.playerStats[5] > attack);
    }

    /**
     * The special attack on key '0' costs 25 MP. With 10 MP nothing is spent; with 100 MP, 75 is
     * left, and the soldier about 70 px away loses its life for experience.
     */
    @Test
    public void c05SpecialAttackCostsMpAndStrikesNearbyEnemiesOnlyWithMpLeft() {
        Game.load(0);
        Hints.firstPending = false;
        Game.place(250, 367);
        GameCanvas.playerStats[3] = 10;
        Game.key('0');
        assertEquals("too little MP", 10, GameCanvas.playerStats[3]);
        GameCanvas.playerStats[3] = 100;
        int exp = GameCanvas.playerStats[7];
        Game.key('0');
        assertEquals(75, GameCanvas.playerStats[3]);
        assertTrue("the soldier 70 px away is beaten", Emu.waitUntil(() -> GameCanvas.playerStats[7] > exp, 3000));
    }

    /**
     * The potion at x 600, y 303 raises HP from 40 to 90. Placing the hero there a second time
     * must leave HP at 90, because the potion has already been taken.
     */
    @Test
    public void c06APotionRestoresHpAndIsGone() {
        Game.load(0);
        Hints.firstPending = false;
        GameCanvas.playerStats[1] = 40;
        Game.place(600, 303);
        assertTrue(Emu.waitUntil(() -> GameCanvas.playerStats[1] == 90, 3000));
        Game.place(600, 303);
        Emu.frames(5);
        assertEquals("taken once", 90, GameCanvas.playerStats[1]);
    }

    /**
     * The hero is placed near the exit at x 970. Right after walking into it, either screenFlag is
     * set or the state has already left 7. The next level then starts with the hero at 50, 367.
     */
    @Test
    public void d01TheExitFadesToTheNextLevelAtItsStart() {
        Game.load(0);
        Hints.firstPending = false;
        Game.place(970, 367);
        Game.hold(Emu.RIGHT, 10);
        assertTrue(GameCanvas.screenFlag || GameCanvas.gameState != 7);
        assertTrue(Emu.waitUntil(() -> GameCanvas.levelIndex == 1 && Game.state() == 7, 20000));
        assertEquals(50, Game.hero().x >> 8);
        assertEquals(367, Game.hero().y >> 8);
    }

    /**
     * unlockedChapter and chapter are forced to 0, so finishing level 6 must unlock exactly
     * chapter index 1. RIGHT can select that chapter, a second RIGHT stays on it because the
     * chapter after it is still locked, and FIRE starts level 7.
     */
    @Test
    public void d02AChaptersEndOpensChapterSelectWithTheNextChapter() {
        Game.load(6);
        Game.set("unlockedChapter", 0);
        Game.set("chapter", 0);
        Game.place(970, 367);
        Game.hold(Emu.RIGHT, 10);
        Game.waitState(75);
        assertTrue("the next chapter opens", Emu.waitUntil(() -> Game.num("unlockedChapter") == 1, 2000));
        Game.key(Emu.RIGHT);
        assertTrue(Emu.waitUntil(() -> Game.num("chapter") == 1, 2000));
        Game.key(Emu.RIGHT);
        assertEquals("chapter 3 is still shut", 1, Game.num("chapter"));
        Game.key(Emu.FIRE);
        assertTrue(Emu.waitUntil(() -> GameCanvas.levelIndex == 7 && Game.state() == 7, 20000));
    }

    /**
     * While the state stays 0x67, FIRE is pressed up to 200 times to run the credits to their end.
     * Level 17 then starts with the hero at 144, 527.
     */
    @Test
    public void d03Level16sExitShowsTheCreditsWhoseEndLoadsLevel17() {
        Game.load(16);
        Game.place(970, 367);
        Game.hold(Emu.RIGHT, 10);
        Game.waitState(0x67);
        for (int i = 0; i < 200 && Game.state() == 0x67; i++) {
            Game.key(Emu.FIRE);
        }
        assertTrue(Emu.waitUntil(() -> GameCanvas.levelIndex == 17 && Game.state() == 7, 20000));
        assertEquals(144, Game.hero().x >> 8);
        assertEquals(527, Game.hero().y >> 8);
    }

    /**
     * Level 20 opens with dialog, which is closed before the fight. actors[3] must be the boss;
     * its HP is set to 1 so that one hit ends the fight, and that hit opens its closing dialog
     * before the ending state 13.
     */
    @Test
    public void d04BeatingTheLastBossShowsTheEndingThenTheMenu() {
        Game.load(20);
        closeDialogs();
        Actor boss = Scene.actors[3];
        assertEquals(Actor.BOSS, boss.kind);
        boss.hp = 1;
        Game.place((boss.x >> 8) - 30, 367);
        beatTheNearestEnemy();
        assertTrue("its last words", GameCanvas.dialogActive);
        closeDialogs();
        Game.waitState(13);
        Game.key(Emu.SOFT_RIGHT);
        Game.waitState(5);
    }

    /**
     * Presses FIRE up to 40 times, stopping once no dialog is active, and fails if one is still
     * open.
     */
    private static void closeDialogs() {
        for (int i = 0; i < 40 && GameCanvas.dialogActive; i++) {
            Game.key(Emu.FIRE);
        }
        assertFalse(GameCanvas.dialogActive);
    }

    /**
     * The first pass restarts at level 7 with full HP, level 7 being the first level of the
     * chapter containing level 9. The second pass goes to the menu. HP is 1 with the hero 20 px
     * from actors[1], so that enemy's hit brings HP to 0 and game over.
     */
    @Test
    public void e01GameOverRestartsTheChapterOrGoesToTheMenu() {
        for (int choice = 0; choice < 2; choice++) {
            Game.load(9);
            GameCanvas.playerStats[1] = 1;
            Game.place((Scene.actors[1].x >> 8) - 20, 367);
            Game.waitState(9);
            assertEquals(0, GameCanvas.playerStats[1]);
            if (choice == 0) {
                Game.key(Emu.SOFT_RIGHT);
                Game.waitState(7);
                assertEquals("the chapter's first level", 7, GameCanvas.levelIndex);
                assertEquals(GameCanvas.playerStats[2], GameCanvas.playerStats[1]);
            } else {
                Game.key(Emu.SOFT_LEFT);
                Game.waitState(5);
            }
        }
    }

    @Test
    public void f01ADialogTypesPagesAndChainsToTheNextLine() {
        Game.load(20);
        assertTrue(GameCanvas.dialogActive);
        assertEquals(18, Game.num("dialogLine"));
        // The box types its first page over a few frames once drawn; poll for that stretch.
        assertTrue("typing", Emu.waitUntil(() -> !TextBox.isComplete(), 2000));
        int presses = 0;
        while (Game.num("dialogLine") == 18 && presses < 20) {
            Game.key(Emu.FIRE);
            presses++;
        }
        assertTrue("more than one page: " + presses, presses > 2);
        assertEquals("the answer follows on", 19, Game.num("dialogLine"));
        assertTrue(GameCanvas.dialogActive);
        closeDialogs();
        int x = Game.hero().x;
        // Five frames of RIGHT must move the hero, showing that play resumes once the dialogs
        // close.
        Game.hold(Emu.RIGHT, 5);
        assertTrue("play goes on", Game.hero().x != x);
    }

    @Test
    public void f02TheFirstLevelsTutorialOpensItsDialogsOnKeyRelease() {
        Game.toMenu();
        Game.load(0);
        assertTrue(Hints.firstPending);
        Game.key(Emu.RIGHT);
        assertTrue(GameCanvas.dialogActive);
        assertEquals(6, Game.num("dialogLine"));
        closeDialogs();
        Game.place(250, 367);
        Game.key('0');
        assertTrue(Emu.waitUntil(() -> Hints.secondPending, 3000));
        Game.key(Emu.LEFT);
        assertTrue(GameCanvas.dialogActive);
        assertEquals(8, Game.num("dialogLine"));
        closeDialogs();
    }

    /**
     * The pause panel has six rows, 0 to 5: UP from 0 wraps to 5 and DOWN from 5 wraps back to 0.
     * FIRE on row 0 resumes play. After the save is deleted, row 1 saves: animTick reaches 30 or
     * more, and loadProgress then restores level 1 even though levelIndex was set to 0.
     */
    @Test
    public void g01PausePanelRowsWrapAndResumeSaveAndSwitchTheMusic() throws Exception {
        Game.load(1);
        assertEquals("the in-game track", "soundin", Game.get("currentMusic"));
        Game.key(Emu.SOFT_LEFT);
        Game.waitState(14);
        Game.set("pauseRow", 0);
        Game.key(Emu.UP);
        assertEquals(5, Game.num("pauseRow"));
        Game.key(Emu.DOWN);
        assertEquals(0, Game.num("pauseRow"));
        Game.key(Emu.FIRE);
        Game.waitState(7);
        Game.dropSave();
        Game.key(Emu.SOFT_LEFT);
        Game.waitState(14);
        Game.key(Emu.DOWN);
        Game.key(Emu.FIRE);
        assertTrue("the saved message", Game.num("animTick") >= 30);
        GameCanvas.levelIndex = 0;
        assertTrue((Boolean) Game.call("loadProgress"));
        assertEquals("saved at level 1", 1, GameCanvas.levelIndex);
        // Two more DOWN presses reach row 3. Its first FIRE stops the music and its second
        // restarts the in-game track.
        Game.key(Emu.DOWN);
        Game.key(Emu.DOWN);
        Game.key(Emu.FIRE);
        assertFalse((Boolean) Game.get("soundOn"));
        assertNull(Game.get("music"));
        Game.key(Emu.FIRE);
        assertEquals("soundin", Game.get("currentMusic"));
        Game.key(Emu.SOFT_RIGHT);
        Game.waitState(7);
    }

    /**
     * The key sequence relies on the pause row staying where it was after returning from a
     * sub-screen. Row 2 opens chapter select (75), row 4 opens help (11), and row 5 opens the menu
     * prompt (500). Declining the prompt and closing the pause must leave the hero's x unchanged;
     * accepting the prompt from row 5 goes to the menu.
     */
    @Test
    public void g02PausePanelOpensChapterSelectHelpAndTheMenuPromptAndComesBack() {
        Game.load(1);
        int x = Game.hero().x;
        Game.key(Emu.SOFT_LEFT);
        Game.waitState(14);
        Game.set("pauseRow", 0);
        Game.key(Emu.DOWN);
        Game.key(Emu.DOWN);
        Game.key(Emu.FIRE);
        Game.waitState(75);
        Game.key(Emu.SOFT_RIGHT);
        Game.waitState(14);
        Game.key(Emu.DOWN);
        Game.key(Emu.DOWN);
        Game.key(Emu.FIRE);
        Game.waitState(11);
        assertEquals(3, Game.num("pageType"));
        Game.key(Emu.SOFT_RIGHT);
        Game.waitState(14);
        Game.key(Emu.DOWN);
        Game.key(Emu.FIRE);
        Game.waitState(500);
        Game.key(Emu.SOFT_RIGHT);
        Game.waitState(14);
        Game.key(Emu.SOFT_RIGHT);
        Game.waitState(7);
        assertEquals("the level is as it was", x, Game.hero().x);
        Game.key(Emu.SOFT_LEFT);
        Game.waitState(14);
        Game.set("pauseRow", 5);
        Game.key(Emu.FIRE);
        Game.waitState(500);
        Game.key(Emu.SOFT_LEFT);
        Game.waitState(5);
    }

    /**
     * Within play, the right soft key opens state 14 with panelMode 1 instead of the pause rows,
     * and the same key closes it.
     */
    @Test
    public void g03RightSoftKeyShowsTheStatusViewAndClosesIt() {
        Game.load(1);
        Game.key(Emu.SOFT_RIGHT);
        Game.waitState(14);
        assertTrue("the status view", Emu.waitUntil(() -> Game.num("panelMode") == 1, 2000));
        Game.key(Emu.SOFT_RIGHT);
        Game.waitState(7);
    }

    @Test
    public void h01HidingTheCanvasPausesAndTheKeyResumesPlayAndMusic() {
        Game.load(1);
        final javax.microedition.lcdui.Display display = javax.microedition.lcdui.Display.getDisplay(cMIDlet.midlet);
        final javax.microedition.lcdui.Displayable canvas = Emu.canvas();
        // The display change runs on the event thread through Game.serially. Showing a Form hides
        // the canvas, which must move the game to state 101 and stop the music.
        Game.serially(() -> {
            display.setCurrent(new javax.microedition.lcdui.Form("call"));
            return null;
        });
        Game.waitState(101);
        assertNull("the music stops", Game.get("music"));
        Game.serially(() -> {
            display.setCurrent(canvas);
            return null;
        });
        // After the canvas is shown again, state 101 must hold for 5 frames. It ends only on
        // SOFT_RIGHT, which resumes play and the in-game track.
        Emu.waitUntil(() -> Emu.canvas() != null, 3000);
        Emu.frames(5);
        assertEquals("the pause screen waits", 101, Game.state());
        Game.key(Emu.SOFT_RIGHT);
        Game.waitState(7);
        assertTrue("the music resumes", Emu.waitUntil(() -> "soundin".equals(Game.get("currentMusic")), 2000));
    }

    /**
     * On the 240 x 320 screen, a touch at bottom left acts as the left soft key and opens the
     * pause panel. Bottom right acts as the right soft key and closes it. Top right acts as key
     * '0' and spends 25 of 100 MP.
     */
    @Test
    public void h02TouchCornersActAsTheSoftKeysAndKeyZero() {
        Game.load(1);
        Emu.pointer(10, 310);
        Game.waitState(14);
        Emu.pointer(230, 310);
        Game.waitState(7);
        GameCanvas.playerStats[3] = 100;
        Emu.pointer(230, 10);
        assertTrue(Emu.waitUntil(() -> GameCanvas.playerStats[3] == 75, 2000));
    }

    /**
     * The text area is four wide characters across and two lines high, so a page holds 8 of the 10
     * characters. setVisible(false) and advance are called first so the box starts from a known
     * state before the first begin call.
     */
    @Test
    public void r01TextBoxTypesAFewCharactersAFramePagesByHeightAndChainsOnAMark() {
        javax.microedition.lcdui.Graphics g = javax.microedition.lcdui.Image.createImage(240, 320).getGraphics();
        int line = g.getFont().getHeight();
        int w = g.getFont().charWidth('\u54c8') * 4;
        TextBox.setVisible(false);
        TextBox.advance();
        String text = "\u4e00\u4e8c\u4e09\u56db\u4e94\u516d\u4e03\u516b\u4e5d\u5341#";
        TextBox.begin();
        TextBox.drawText(g, text, 0, 0, 0, w, line * 2);
        assertFalse(TextBox.isComplete());
        // The four begin calls after the draw are enough for all eight characters of the first
        // page. The second drawText moves to the page holding the last two characters, and typing
        // starts over there.
        for (int i = 0; i < 4; i++) {
            TextBox.begin();
        }
        assertTrue("eight characters on the first page", TextBox.isComplete());
        assertTrue(TextBox.hasMorePages());
        TextBox.drawText(g, text, 0, 0, 0, w, line * 2);
        assertFalse("the next page types again", TextBox.isComplete());
        TextBox.finish();
        assertTrue(TextBox.isComplete());
        assertFalse(TextBox.hasMorePages());
        // The trailing '#' makes advance return true once; a second call returns false.
        assertTrue("the mark chains", TextBox.advance());
        assertFalse("once", TextBox.advance());
    }

    /**
     * Gaining 200 experience at level 1 spends 60 and then 132, leaving 8 at level 3. The next
     * threshold is 440, maximum HP is 156, and attack is 65. resetLevel runs again afterwards so
     * the following tests do not inherit this level.
     */
    @Test
    public void r02ExperienceCarriesOverSeveralLevelUps() {
        Game.toMenu();
        Game.call("resetLevel");
        Game.call("gainExperience", 200);
        assertEquals(3, GameCanvas.playerStats[0]);
        assertEquals("60 then 132 taken, 8 left", 8, GameCanvas.playerStats[7]);
        assertEquals(440, GameCanvas.playerStats[8]);
        assertEquals(156, GameCanvas.playerStats[2]);
        assertEquals("attack 30 + 16 * 2 + 3", 65, GameCanvas.playerStats[5]);
        Game.call("resetLevel");
    }

    /**
     * Menu entry 6 asks for confirmation (-7). SOFT_RIGHT declines and returns to the menu, while
     * SOFT_LEFT accepts and moves to -6, where SOFT_RIGHT closes the application.
     */
    @Test
    public void z99ExitPromptsThenClosesTheApplication() {
        Game.toMenu();
        Game.set("menuCursor", 6);
        Game.key(Emu.FIRE);
        Game.waitState(-7);
        Game.key(Emu.SOFT_RIGHT);
        Game.waitState(5);
        Game.set("menuCursor", 6);
        Game.key(Emu.FIRE);
        Game.waitState(-7);
        Game.key(Emu.SOFT_LEFT);
        Game.waitState(-6);
        Game.key(Emu.SOFT_RIGHT);
        assertTrue("the application closed", Emu.waitUntil(Emu::exited, 5000));
    }
}
