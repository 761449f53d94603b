/*
 * Drives the real MIDlet through the Handset helper: every test first runs enterRoad, then reads
 * and writes the road state's static fields and its player object by name, presses or holds keys,
 * and waits on polled conditions with timeouts. The steps run in a fixed order, since each wait
 * relies on the screen the previous key led to, and keys only steer the van after the dialogue and
 * the countdown are over. The stop hook quits the handset after every test, so each test starts
 * from a fresh launch with the menu.
 */
package custom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.After;
import org.junit.Test;

/**
 * The road mission (state 2, GameUtil) in the real MIDlet: picked from the menu, driven with the
 * handset's keys, and left to the menu with the outcome in TurtlesMidlet.missionFailed.
 */
public class RoadTest {
    /**
     * Handset resolves these class names to read static fields; instance fields are read from the
     * object that Handset.get returns.
     */
    private static final String ROAD = "unnamed.GameUtil", MIDLET = "custom.TurtlesMidlet";

    @After
    public void stop() throws Exception {
        Handset.quit();
    }

    @Test
    public void roadMissionFromTheMenuToTheTop() throws Exception {
        enterRoad();
        // The van counts a picked-up can in its own oil field first; the HUD's oilCount is checked
        // separately, with its own wait.
        Handset.waitUntil("the oil can on the van's lane is picked up", () -> van("oil") == 1, 5000);
        Handset.waitUntil("the HUD shows it as oil", () -> Handset.integer(Handset.get(ROAD, "hud"), "oilCount") == 1, 1000);
        // The count is checked with no wait right after the press, so the UP key spends the oil
        // within the press itself.
        Handset.press(Handset.UP);
        assertEquals(0, van("oil"));
        // The long timeout covers the van driving on its own until lastCheckpoint reaches 1300.
        Handset.waitUntil("checkpoint 1", () -> Handset.integer(ROAD, "lastCheckpoint") == 1300, 15000);
        // the spill dropped behind the van has been retired with everything else it left behind
        for (Object block : ((Vector<?>) Handset.get(ROAD, "activeBlocks")).toArray())
            assertTrue("a block left behind", ((Number) Handset.get(block, "y")).intValue() < van("y") + 220);

        // With health at 1 and RIGHT held down, one more hit wrecks the van, and the wait only
        // passes once health reads 8 again after the reset.
        setVan("health", 1);
        Handset.down(Handset.RIGHT);
        // the restart screen shows once the wrecked van has been reset
        Handset.waitUntil("the van is wrecked", () -> state() == 103 && van("health") == 8, 10000);
        Handset.up(Handset.RIGHT);
        // The wreck has cost one life, and FIRE on the restart screen costs no further life, as
        // the second check shows.
        assertEquals(2, van("lives"));
        Handset.press(Handset.FIRE);
        // The restart point is read from the active state object held by the application class,
        // not from the road's static fields.
        int checkpointY = ((Number) Handset.get(Handset.get("com.garmevo.terrix.Application.GMidlet", "active"), "checkpointY")).intValue();
        assertEquals(101, state());
        // Smaller y is further along the road, so the van restarts at checkpointY or up to 49
        // pixels past it, and that checkpoint lies before 1300.
        assertTrue(checkpointY < 1300 && van("y") <= checkpointY && van("y") > checkpointY - 50);
        assertEquals(2, van("lives"));

        // Placing the van at y 300 shortens the drive to the success screen, state 104.
        setVan("y", 300);
        Handset.waitUntil("mission successful", () -> state() == 104, 15000);
        Handset.press(Handset.FIRE);
        Handset.waitUntil("the menu", Handset::inMenu, 3000);
        assertFalse(Handset.bool(MIDLET, "missionFailed"));
    }

    @Test
    public void losingTheLastLifeIsGameOver() throws Exception {
        enterRoad();
        // Clearing the flag first means that the true value read at the end can only come from
        // this game over.
        Handset.set(MIDLET, "missionFailed", Boolean.FALSE);
        // At y 1300 with one life and one health, the next wreck ends the game instead of showing
        // the restart screen.
        setVan("y", 1300);
        setVan("lives", 1);
        setVan("health", 1);
        Handset.down(Handset.RIGHT);
        Handset.waitUntil("game over", () -> state() == 102, 10000);
        Handset.up(Handset.RIGHT);
        Handset.press(Handset.FIRE);
        Handset.waitUntil("the menu", Handset::inMenu, 3000);
        assertTrue(Handset.bool(MIDLET, "missionFailed"));
    }

    @Test
    public void pauseMenuContinuesTogglesSoundAndQuits() throws Exception {
        enterRoad();
        Handset.set(MIDLET, "missionFailed", Boolean.FALSE);
        Handset.press(Handset.SOFT1);
        assertTrue(Handset.bool(MIDLET, "GamePaused"));
        // Earlier y is kept so the wait below can tell that the van moves again after Continue.
        int y = van("y");
        Handset.press(Handset.FIRE);
        assertFalse(Handset.bool(MIDLET, "GamePaused"));
        Handset.waitUntil("the van drives on", () -> van("y") < y, 2000);

        // The second pause item sets music and leaves the game paused.
        Handset.press(Handset.SOFT1);
        Handset.press(Handset.DOWN);
        Handset.press(Handset.FIRE);
        assertTrue(Handset.bool(MIDLET, "music"));
        assertTrue(Handset.bool(MIDLET, "GamePaused"));
        // The third item opens the quit confirmation held by Camera, and SOFT2 dismisses it
        // without leaving the road.
        Handset.press(Handset.DOWN);
        Handset.press(Handset.FIRE);
        assertTrue(Handset.bool("unnamed.Camera", "quitConfirmOpen"));
        Handset.press(Handset.SOFT2);
        assertFalse(Handset.bool("unnamed.Camera", "quitConfirmOpen"));
        assertEquals("GameUtil", Handset.activeState());
        // FIRE then SOFT1 leave the mission, and this way out leaves missionFailed set.
        Handset.press(Handset.FIRE);
        Handset.press(Handset.SOFT1);
        Handset.waitUntil("the menu", Handset::inMenu, 3000);
        assertTrue(Handset.bool(MIDLET, "missionFailed"));
    }

    /** Starts the game, picks the road mission from the menu as a player does, and reads the opening dialogue. */
    private static void enterRoad() throws Exception {
        Handset.startAtMenu();
        Handset.toMissionList();
        // FIRE is pressed until mission 2 is chosen, so the test works whatever number of presses
        // the list needs.
        Handset.pressUntil("the road mission", Handset.FIRE, () -> Handset.integer(MIDLET, "mission") == 2, 5000);
        // Focus 1003 is the action that the test calls Play, and scene 10 is the loading screen.
        Handset.pressUntil("Play", Handset.DOWN, () -> Handset.focus("action") == 1003, 3000);
        Handset.pressUntil("the loading screen", Handset.FIRE, () -> Handset.scene() == 10, 3000);
        Handset.waitUntil("the road", () -> "GameUtil".equals(Handset.activeState()), 10000);
        // State 105 holds the opening dialogue; DOWN and then repeated FIRE close it.
        Handset.waitUntil("the opening dialogue", () -> state() == 105, 10000);
        Handset.press(Handset.DOWN);
        Handset.pressUntil("the dialogue closes", Handset.FIRE, () -> state() != 105, 5000);
        // Returns only once the active state's countdown reaches 0.
        Handset.waitUntil("the countdown ends", () -> ((Number) Handset.get(Handset.get("com.garmevo.terrix.Application.GMidlet", "active"), "countdown")).intValue() == 0, 5000);
    }

    private static int state() throws Exception {
        return Handset.integer(ROAD, "state");
    }

    /**
     * The player object is fetched again on every call, so a van that the road replaces is still
     * the one read.
     */
    private static int van(String field) throws Exception {
        return Handset.integer(Handset.get(ROAD, "player"), field);
    }

    private static void setVan(String field, int value) throws Exception {
        Handset.set(Handset.get(ROAD, "player"), field, Integer.valueOf(value));
    }
}
