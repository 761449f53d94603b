/*
 * Drives the real MIDlet through Handset: each test starts the emulated game, moves through the
 * menu with key presses and checks the scene ids, the focused entries, the widget fields,
 * TurtlesMidlet's static flags and the saved record. The helpers read MissionScreen's scene
 * manager again on each call because every start loads the game's classes afresh. The record store
 * outlives a restart, so tests that need no saved progress start through startFresh. The saved
 * record holds three bytes: version, mission and stage.
 */
package custom;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;

/**
 * The splash, the menu, the options, saved progress, the briefing and the way back from a
 * mission, through the real MIDlet; the menu's scene and focus are read from MissionScreen.sceneManager.
 */
public class MenuTest {
    /**
     * TM is the class whose static fields hold the flags the tests read and set; STORE is the
     * record store the game saves progress to.
     */
    static final String TM = "custom.TurtlesMidlet", STORE = "turtles.terrix";

    /**
     * Runs after every test, even after a failed assertion, so the game thread has stopped before
     * the next test starts the MIDlet.
     */
    @After
    public void quit() throws Exception {
        Handset.quit();
    }

    static Object sm() throws Exception {
        return Handset.get("unnamed.MissionScreen", "sceneManager");
    }

    /** A loaded item, by id, from SceneManager's table (repeated Method.invoke fails on the emulator's class loader). */
    static Object widget(int id) throws Exception {
        // The int id is boxed to an Integer key; an id that is not loaded gives null, and text or
        // enabled then fail with a NullPointerException.
        return ((java.util.Hashtable<?, ?>) Handset.get(sm(), "widgets")).get(id);
    }

    static String string(int id) throws Exception {
        // Lets tests compare a widget with a loaded string by its id instead of spelling out the
        // wording.
        return (String) ((java.util.Hashtable<?, ?>) Handset.get(sm(), "strings")).get(id);
    }

    static String text(int widget) throws Exception {
        return (String) Handset.get(widget(widget), "text");
    }

    static boolean enabled(int widget) throws Exception {
        return (Boolean) Handset.get(widget(widget), "enabled");
    }

    /** The focused item as shown: a value item shows one of its entries. */
    static String focus() throws Exception {
        Object f = Handset.get(Handset.get(sm(), "currentScene"), "focus");
        // An entry list is split on '|', escaped because split takes a regex, and value picks the
        // entry shown: with text "Music: Off|Music: On" and value 1 the result is "Music: On".
        // Text without '|' with value 0 gives the whole text.
        return ((String) Handset.get(f, "text")).split("\\|")[(Integer) Handset.get(f, "value")];
    }

    static void focusOn(String item) throws Exception {
        // The focus is checked before each press, so an item that already has the focus costs no
        // key press; after 3 seconds without it the test fails.
        Handset.pressUntil("focus on " + item, Handset.DOWN, () -> item.equals(focus()), 3000);
    }

    /** Presses a key and checks the scene it leads to. */
    static void press(int key, int toScene) throws Exception {
        Handset.press(key);
        // The scene is read right after the press and its release pauses, so the switch must
        // finish within that time.
        assertEquals(toScene, Handset.scene());
    }

    /** Starts the game on an empty store and skips the splash's logos to the first screen. */
    static void startFresh() throws Exception {
        try {
            RecordStore.deleteRecordStore(STORE);
        } catch (Exception e) {
            // no store yet, or no emulator yet: the store is empty either way
        }
        toMenu();
    }

    static void toMenu() throws Exception {
        Handset.startAtMenu();
        // The first screen, the music question, is scene 9.
        assertEquals(9, Handset.scene());
    }

    /** From the main menu, steps the mission list to this entry and focuses Play. */
    static void pick(String entry) throws Exception {
        focusOn("Start");
        press(Handset.FIRE, 3);
        // FIRE on the list's entry steps it to the next mission and stage until its shown text
        // matches.
        Handset.pressUntil(entry + " picked", Handset.FIRE, () -> entry.equals(focus()), 3000);
        focusOn("Play");
    }

    /** The first screen's "No" (music off), to the main menu. */
    static void toMainMenu() throws Exception {
        focusOn("No");
        press(Handset.FIRE, 1);
    }

    static byte[] record() throws Exception {
        // Passing true creates the store if it is missing; record ids start at 1, so record 1 is
        // the first one ever added.
        RecordStore rs = RecordStore.openRecordStore(STORE, true);
        byte[] r = rs.getRecord(1);
        rs.closeRecordStore();
        return r;
    }

    static void writeRecord(int version, int mission, int stage) throws Exception {
        RecordStore rs = RecordStore.openRecordStore(STORE, true);
        // Values are cast to byte, so a number above 127 wraps.
        byte[] r = { (byte) version, (byte) mission, (byte) stage };
        // An empty store gets the record added, which makes it id 1; otherwise record 1 is
        // overwritten.
        if (rs.getNumRecords() == 0)
            rs.addRecord(r, 0, 3);
        else
            rs.setRecord(1, r, 0, 3);
        rs.closeRecordStore();
    }

    /** Ends the running mission as the game states do at their end. */
    static void endMission(boolean failed) throws Exception {
        // TurtlesMidlet.missionFailed is set first because the end of a mission reads it to pick
        // success or failure.
        Handset.set(TM, "missionFailed", failed);
        // The Integer and Boolean arguments are unboxed by Method.invoke to the method's int and
        // boolean parameters.
        Handset.call("com.garmevo.terrix.Application.GMidlet", "activateState", 1, true);
        // Waiting for switchRequested to clear as well ensures the scene checked afterwards is the
        // one the end of the mission chose.
        Handset.waitUntil("the menu", () -> !Handset.bool("unnamed.GameScreen", "switchRequested")
                && "MissionScreen".equals(Handset.activeState()), 10000);
    }

    // The jobs.

    @Test
    public void splashShowsTheLogosThenSwitchesToTheMenuByItself() throws Exception {
        Handset.start();
        Handset.waitUntil("the splash", () -> "SplashScreen".equals(Handset.activeState()), 5000);
        Object splash = Handset.get("com.garmevo.terrix.Application.GMidlet", "active");
        // The splash object is captured once; a non-null image shows that it has drawn a logo.
        Handset.waitUntil("a logo", () -> Handset.get(splash, "image") != null, 5000);
        // The wait is long because here the splash runs its own timing instead of being cut at
        // stage 11.
        Handset.waitUntil("the menu", () -> "MissionScreen".equals(Handset.activeState()), 20000);
        assertEquals(9, Handset.scene());
    }

    @Test
    public void menuMovesTheFocusConfirmsAndGoesBack() throws Exception {
        startFresh();
        assertEquals("Yes", focus());
        Handset.press(Handset.DOWN);
        assertEquals("No", focus());
        // "No" turns music off and leads to the main menu, scene 1.
        press(Handset.FIRE, 1);
        assertFalse(Handset.bool(TM, "music"));
        assertEquals("Start", focus());
        Handset.press(Handset.DOWN);
        Handset.press(Handset.DOWN);
        assertEquals("Help", focus());
        Handset.press(Handset.UP);
        assertEquals("Options", focus());
        focusOn("Help");
        // SOFT1 on Help opens scene 5; SOFT2 goes back.
        press(Handset.SOFT1, 5);
        press(Handset.SOFT2, 1);
        focusOn("About");
        press(Handset.FIRE, 6);
        // The expected version matches the JAD that Handset.start writes when the midlet.version
        // property is unset or 1.0.0.
        assertTrue(text(2002), text(2002).endsWith("Build Version:\nV1.0.0"));
        press(Handset.SOFT2, 1);
    }

    @Test
    public void optionsSetTheFlagsClearProgressAndQuit() throws Exception {
        startFresh();
        toMainMenu();
        focusOn("Options");
        press(Handset.FIRE, 4);
        // The music checkbox was left off by "No", so the first FIRE turns it on.
        Handset.press(Handset.FIRE);
        assertTrue(Handset.bool(TM, "music"));
        Handset.press(Handset.FIRE);
        assertFalse(Handset.bool(TM, "music"));
        focusOn("Lives: Normal");
        Handset.press(Handset.FIRE);
        assertTrue(Handset.bool(TM, "unlimitedLives"));
        focusOn("Health: Normal");
        Handset.press(Handset.FIRE);
        assertTrue(Handset.bool(TM, "unlimitedHealth"));
        // Progress is set by hand so that clearing it can be seen.
        Handset.set(TM, "mission", 3);
        Handset.set(TM, "stage", 1);
        focusOn("Clear progress");
        // By the time scene 2 shows, mission and stage are already zero.
        press(Handset.FIRE, 2);
        assertEquals(0, Handset.integer(TM, "mission"));
        assertEquals(0, Handset.integer(TM, "stage"));
        press(Handset.SOFT2, 4);
        press(Handset.SOFT2, 1);
        focusOn("Quit");
        Handset.press(Handset.FIRE);
        Thread thread = (Thread) Handset.get("unnamed.GameScreen", "thread");
        if (thread != null)
            thread.join(5000);
        assertFalse(Handset.bool("unnamed.GameScreen", "running"));
        // GMidlet.self is null only once destroyApp has run.
        assertNull("destroyApp ran to notifyDestroyed", Handset.get("com.garmevo.terrix.Application.GMidlet", "self"));
    }

    @Test
    public void pickedMissionIsKeptAcrossARestartAndEnablesContinue() throws Exception {
        startFresh();
        toMainMenu();
        // Widget 115 is Continue, disabled while there is no saved progress.
        assertFalse(enabled(115));
        press(Handset.FIRE, 3);
        Handset.pressUntil("mission 2 picked", Handset.FIRE, () -> "Mission 2 - Stage 1".equals(focus()), 3000);
        // Mission numbers are zero-based: "Mission 2" is mission 1.
        assertEquals(1, Handset.integer(TM, "mission"));
        Handset.quit();
        // Restarting without deleting the store shows that the pick was saved.
        toMenu();
        assertEquals(1, Handset.integer(TM, "mission"));
        toMainMenu();
        assertTrue(enabled(115));
        assertEquals("Continue", focus());
    }

    @Test
    public void startBriefsShowsTheCardsLetsPickTheMateAndLaunchesTheMission() throws Exception {
        startFresh();
        toMainMenu();
        press(Handset.FIRE, 3);
        focusOn("Play");
        press(Handset.FIRE, 11);
        assertEquals("Mission 1: Stage 1", text(2003));
        assertEquals(string(50), text(4998));
        assertTrue(enabled(4994));
        assertFalse(enabled(4995));
        press(Handset.FIRE, 12);
        assertEquals("Leonardo", text(4100));
        press(Handset.FIRE, 13);
        // The mate card starts on turtle 1; RIGHT and LEFT step it up and down by one.
        assertEquals(1, Handset.integer(TM, "mateTurtle"));
        Handset.press(Handset.RIGHT);
        assertEquals(2, Handset.integer(TM, "mateTurtle"));
        // With mate 2, widget 4511 is enabled and 4411 disabled.
        assertTrue(enabled(4511));
        assertFalse(enabled(4411));
        Handset.press(Handset.LEFT);
        assertEquals(1, Handset.integer(TM, "mateTurtle"));
        Handset.press(Handset.RIGHT);
        press(Handset.FIRE, 14);
        assertEquals("Donatello", text(4300));
        press(Handset.FIRE, 10);
        Handset.waitUntil("the fighting mission", () -> "GameplayState".equals(Handset.activeState()), 10000);
        assertEquals(0, Handset.integer(TM, "mainTurtle"));
        assertEquals(2, Handset.integer(TM, "mateTurtle"));
    }

    @Test
    public void roadMissionSkipsTheCards() throws Exception {
        startFresh();
        toMainMenu();
        pick("Mission 3");
        press(Handset.FIRE, 11);
        assertEquals("Mission 3", text(2003));
        press(Handset.FIRE, 10);
        // Mission 3 goes from the briefing straight to scene 10 and the road state, with no cards.
        Handset.waitUntil("the road mission", () -> "GameUtil".equals(Handset.activeState()), 10000);
    }

    @Test
    public void failureReturnsToTheMainMenuSuccessMovesOnSavesAndDebriefs() throws Exception {
        startFresh();
        toMainMenu();
        pick("Mission 1 - Stage 2");
        press(Handset.FIRE, 10);
        Handset.waitUntil("the fighting mission", () -> "GameplayState".equals(Handset.activeState()), 10000);
        // Set so the failure can be shown to clear it.
        Handset.set(TM, "unlimitedLives", true);
        endMission(true);
        assertEquals(1, Handset.scene());
        assertEquals(0, Handset.integer(TM, "stage"));
        assertFalse(Handset.bool(TM, "unlimitedLives"));
        pick("Mission 1 - Stage 2");
        press(Handset.FIRE, 10);
        Handset.waitUntil("the fighting mission", () -> "GameplayState".equals(Handset.activeState()), 10000);
        endMission(false);
        assertEquals(1, Handset.integer(TM, "mission"));
        assertEquals(0, Handset.integer(TM, "stage"));
        // Success on mission 0 stage 1 saves version 1, mission 1, stage 0.
        assertArrayEquals(new byte[] { 1, 1, 0 }, record());
        assertEquals(11, Handset.scene());
        assertEquals(string(60), text(4998));
        // FIRE on the debriefing stays in scene 11 and moves on to the next text.
        press(Handset.FIRE, 11);
        assertEquals(string(51), text(4998));
    }

    // The rules the jobs rest on.

    @Test
    public void storeIsReloadedAndARecordOfAnotherVersionIsRecreated() throws Exception {
        Handset.start();
        // The first start brings the emulator up so that RecordStore can be used.
        Handset.quit();
        writeRecord(1, 3, 1);
        Handset.start();
        assertEquals(3, Handset.integer(TM, "mission"));
        // The record's stage 1 is not carried into the loaded stage.
        assertEquals(0, Handset.integer(TM, "stage"));
        Handset.quit();
        // A record with version byte 2 is dropped: progress resets and the record is written again
        // as version 1.
        writeRecord(2, 3, 0);
        Handset.start();
        assertEquals(0, Handset.integer(TM, "mission"));
        assertArrayEquals(new byte[] { 1, 0, 0 }, record());
    }

    @Test
    public void successOnTheLastMissionStartsTheTableAgain() throws Exception {
        Handset.start();
        Handset.quit();
        writeRecord(1, 3, 0);
        toMenu();
        toMainMenu();
        // Stage 1 of mission 3 is the last one, so success wraps to mission 0, and missionFailed
        // reads true afterwards.
        Handset.set(TM, "stage", 1);
        endMission(false);
        assertEquals(0, Handset.integer(TM, "mission"));
        assertTrue(Handset.bool(TM, "missionFailed"));
        assertArrayEquals(new byte[] { 1, 0, 0 }, record());
        assertEquals(string(63), text(4998));
        press(Handset.FIRE, 1);
    }

    @Test
    public void musicFlagIsSetByTheFirstScreenAndTheCheckboxAndGatesPlay() throws Exception {
        startFresh();
        // FIRE on the default "Yes" turns music on, and checkbox 402 shows value 1.
        press(Handset.FIRE, 1);
        assertTrue(Handset.bool(TM, "music"));
        assertEquals(1, Handset.get(widget(402), "value"));
        focusOn("Options");
        press(Handset.FIRE, 4);
        assertEquals("Music: On", focus());
        Handset.press(Handset.FIRE);
        assertFalse(Handset.bool(TM, "music"));
        // Setting playing to 4 makes any change by play visible.
        Handset.set("unnamed.SoundPlayer", "playing", 4);
        Handset.call("unnamed.SoundPlayer", "play", 0);
        assertEquals("play leaves the sound alone while music is off", 4, Handset.integer("unnamed.SoundPlayer", "playing"));
    }
}
