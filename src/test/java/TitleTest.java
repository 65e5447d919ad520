import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.midlet.MIDlet;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** Jobs of issue 8: logo, sound prompt, title menu, new game and continue (one game, run in name order). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TitleTest {

    /** Waits until the game's field (static or not, int or boolean) holds the value. */
    static void until(final String name, final Object value) throws Exception {
        assertTrue(name + " != " + value, Host.waitFor(new Host.Check() { public boolean holds() {
            try { return value.equals(Host.get(name)); } catch (Exception e) { return false; } } }, 20000));
    }

    /** Holds the key down until the game shows the result, as a player does on a busy machine. */
    static void hold(int key, String name, Object value) throws Exception {
        // The key is released in finally, so a timed-out wait leaves no key held for the next
        // test.
        Host.canvas.keyPressed(key);
        try {
            until(name, value);
        } finally {
            Host.canvas.keyReleased(key);
        }
    }


    /** Back to the title as a script's return to the title does (scriptRunning = false; setState(2)). */
    static void backToTitle() throws Exception {
        Host.set("scriptRunning", Boolean.FALSE);
        Host.call("setState", 2);
        until("gameState", 3);
        until("currentBgm", 0);
    }

    @Test
    public void a_logoThenSoundPromptThenTitle() throws Exception {
        // This starts the one game that every later test goes on with; the method names fix the
        // order.
        Host.start();
        until("gameState", 1);
        // The left soft key accepts music at the sound prompt.
        hold(Host.LSK, "gameState", 3);
        assertEquals(0, Host.get("titleMenuIndex"));
        assertEquals(Boolean.TRUE, Host.get("soundOn"));
        until("currentBgm", 0); // playMusic(0) on the title (no MIDI line here: MicroEmulator catches that)
    }

    @Test
    public void b_soundPromptRightSoftKeyTurnsMusicOff() throws Exception {
        // setState(1) shows the sound prompt again.
        Host.call("setState", 1);
        hold(Host.RSK, "gameState", 3);
        assertEquals(Boolean.FALSE, Host.get("soundOn"));
    }

    @Test
    public void c_leftAndRightStepThroughTheEntries() throws Exception {
        // '6' and '4' step through the entries like RIGHT and LEFT.
        hold('6', "titleMenuIndex", 1);
        hold('6', "titleMenuIndex", 2);
        hold('4', "titleMenuIndex", 1);
        hold(Host.LEFT, "titleMenuIndex", 0);
        // There are seven entries, 0..6: LEFT from 0 wraps to 6, and RIGHT from 6 wraps back to 0.
        hold(Host.LEFT, "titleMenuIndex", 6);
        hold(Host.RIGHT, "titleMenuIndex", 0);
    }

    @Test
    public void d_continueWithoutSaveStaysOnTheMenu() throws Exception {
        hold('6', "titleMenuIndex", 1);
        // actionPressed going back to false shows that FIRE was handled.
        hold(Host.FIRE, "actionPressed", Boolean.FALSE);
        Thread.sleep(300);
        assertEquals(3, GameCanvas.gameState);
        assertEquals(4, GameCanvas.subState);
    }

    @Test
    public void e_helpAndAboutPagedWithLeftSoftKeyBackWithRight() throws Exception {
        Host.set("linesPerPage", Integer.valueOf(1)); // the shipped text fits one page: one line a page (it wraps to 2 lines or more, by the font)
        hold('6', "titleMenuIndex", 2);
        hold(Host.FIRE, "subState", 1);
        hold(Host.LSK, "helpPage", 1);
        hold(Host.RSK, "subState", 4);
        hold('6', "titleMenuIndex", 3);
        // About opens with the left soft key, help with FIRE.
        hold(Host.LSK, "subState", 2);
        Host.press(Host.LSK); // one line: no paging
        assertEquals(0, Host.get("aboutPage"));
        hold(Host.RSK, "subState", 4);
        // Back to 12 lines a page for the tests that follow.
        Host.set("linesPerPage", Integer.valueOf(12));
    }

    @Test
    public void f_settingsTurnMusicOnAndOff() throws Exception {
        hold('6', "titleMenuIndex", 4);
        hold(Host.FIRE, "subState", 3);
        hold(Host.LSK, "soundOn", Boolean.TRUE);
        until("currentBgm", 0);
        hold(Host.FIRE, "soundOn", Boolean.FALSE);
        until("currentBgm", -1);
        hold(Host.LSK, "soundOn", Boolean.TRUE); // on again for the rest
        until("currentBgm", 0);
        hold(Host.RSK, "subState", 4);
    }

    @Test
    public void g_moreGamesRefusedKeepsTheMenu() throws Exception {
        hold('6', "titleMenuIndex", 5);
        hold('6', "titleMenuIndex", 6);
        hold(Host.FIRE, "actionPressed", Boolean.FALSE); // platformRequest; MicroEmulator's answer or refusal
        Thread.sleep(300);
        assertEquals(3, GameCanvas.gameState);
        // Back to entry 0 for the new game in the next test.
        hold('6', "titleMenuIndex", 0);
    }

    @Test
    public void h_newGameStorySkippedWithZeroThenMap1() throws Exception {
        hold(Host.FIRE, "gameState", 44);
        assertEquals(0, Host.get("storyScreen"));
        hold('0', "gameState", 8);
        assertEquals(1, Host.get("mapId"));
        assertEquals(0, GameCanvas.sceneId);
        assertEquals(Boolean.TRUE, Host.get("scriptRunning")); // cartoon0 runs
    }

    @Test
    public void i_continueLoadsTheSaveAndEntersItsMap() throws Exception {
        GameCanvas.sceneId = 1; // story progress as after cartoon0's battle
        Host.call("saveGame");
        backToTitle();
        assertEquals(Boolean.TRUE, Host.get("hasSave"));
        hold('6', "titleMenuIndex", 1);
        // Continue is entered with the left soft key.
        hold(Host.LSK, "gameState", 8);
        assertEquals(1, Host.get("mapId"));
        assertEquals(1, GameCanvas.sceneId);
    }

    @Test
    public void j_exitEndsTheMidlet() throws Exception {
        backToTitle();
        final MIDlet app = MIDletBridge.getCurrentMIDlet();
        // Going left wraps from 0 to 6, and the next step left is entry 5, exit.
        hold('4', "titleMenuIndex", 6);
        hold('4', "titleMenuIndex", 5);
        Host.canvas.keyPressed(Host.FIRE);
        // The MIDlet has ended once the bridge no longer holds it as current.
        assertTrue(Host.waitFor(new Host.Check() { public boolean holds() { return MIDletBridge.getCurrentMIDlet() != app; } }, 20000));
    }
}
