package custom;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.After;
import org.junit.Test;

/**
 * The fighting missions (state 3, GameplayState) in the real MIDlet, on /l11 (mission 0,
 * stage 0): 48 columns, ground top 288, an upper tier over x 832..1088, a crate at 401, a floor trap
 * at 501, a checkpoint at 701, ninjas; the turtle walks 12 units a tick and the view is 352 wide.
 */
public class FightTest {
    /**
     * These classes are reached by name, so renaming any of them breaks these strings.
     */
    private static final String GS = "unnamed.GameplayState", TM = "custom.TurtlesMidlet", CAMERA = "unnamed.Camera";

    @After
    public void stop() throws Exception {
        // Each test starts its own handset, so it is shut down after every test, failed ones
        // included.
        Handset.quit();
    }

    @Test
    public void stageFromTheMenuIsFoughtToMissionSuccessful() throws Exception {
        enterStage(true);
        assertEquals(0, turtle("kind"));
        assertEquals(2, Handset.integer(TM, "mateTurtle"));

        Handset.down(Handset.RIGHT);
        // The walk stops near the crate, and the key is held a little longer so the turtle pushes
        // against it.
        Handset.waitUntil("the turtle walks up to the crate", () -> turtle("x") > 370, 5000);
        // The extra time shows the crate stops the turtle, not the release of the key.
        Thread.sleep(300);
        Handset.up(Handset.RIGHT);
        assertTrue("the crate at 401 blocks the way", turtle("x") < 401);
        // The crate is made by command 6 of /l11.
        Object crate = object(6);
        Handset.pressUntil("the crate breaks", Handset.FIRE, () -> Handset.integer(crate, "hp") <= 0, 5000);
        walkRightUntil("the turtle is under the tier", () -> turtle("x") > 860);

        // 192 is the tier's top, against a ground top of 288. Action 3 is standing, as the other
        // waits use it.
        Handset.pressUntil("the turtle climbs onto the tier", Handset.UP, () -> turtle("y") == 192 && turtle("action") == 3, 5000);
        Handset.press(Handset.UP);
        Thread.sleep(500);
        assertEquals("UP on the tier keeps the turtle there", 192, turtle("y"));
        // Action 8 is the drop off the tier.
        Handset.pressUntil("the turtle drops", Handset.DOWN, () -> turtle("action") == 8, 5000);
        Handset.waitUntil("the turtle lands on the ground", () -> turtle("y") == 288 && turtle("action") == 3, 3000);

        int energy = turtle("energy");
        // A defeat adds 8 energy to what the turtle had before.
        defeat(anyNinja());
        Handset.waitUntil("the defeat fills the energy", () -> turtle("energy") == energy + 8, 3000);
        // the special move (key 3) with less energy left than it costs spends it all
        Handset.waitUntil("the turtle stands", () -> turtle("action") == 3, 3000);
        // 2 is less than the special move costs, so the energy must end at 0.
        Handset.set(Handset.get(GS, "player"), "energy", 2);
        Handset.press('3');
        Handset.waitUntil("the special move", () -> turtle("energy") != 2, 3000);
        assertEquals(0, turtle("energy"));

        // on to the end, breaking what stands in the way; the pizza in the crate at 1201 heals
        walkRightUntil("the crate with the pizza", () -> turtle("x") > 1100);
        // hp is set to 4 so that the pizza's healing shows as a rise.
        Handset.set(Handset.get(GS, "player"), "hp", 4);
        walkRightUntil("the pizza heals the turtle", () -> turtle("hp") > 4);
        // Within 75 of the last camera position the end is in view. The loop below reads the list
        // again after each defeat, as defeats change it.
        walkRightUntil("the right end", () -> Handset.integer(CAMERA, "scrollX") > Handset.integer("unnamed.EnemyList", "maxCameraX") - 75);
        // ninjas still standing in the last view hold the end; each falls the same way
        for (Object left; (left = ninjaIn(Handset.get(GS, "ninjas"), Handset.integer("unnamed.EnemyList", "maxCameraX") - 120)) != null;)
            defeat(left);
        // Mode 9 is the closing dialogue, and 4 the success that follows it.
        walkRightUntil("the closing dialogue", () -> mode() == 9);
        Handset.pressUntil("the dialogue closes", Handset.FIRE, () -> mode() != 9, 5000);
        assertEquals(4, mode());
        // Message lines that are not used are null.
        assertArrayEquals(new String[] { "Mission", "Successful", null, null }, (String[]) Handset.get(CAMERA, "messageLines"));
        Handset.waitUntil("the menu", Handset::inMenu, 8000);
        assertFalse(Handset.bool(TM, "missionFailed"));
    }

    @Test
    public void deathSwapsTheMateInBothDownRestoreTheCheckpointAndNoLifeLeftIsGameOver() throws Exception {
        enterStage(false);
        // These are read before any death, as player changes to the mate.
        Object main = slot(0), mate = slot(1);
        // 720 is past the checkpoint at 701, which sets checkpointIndex to 2.
        moveTurtle(720);
        Handset.waitUntil("the checkpoint at 701", () -> Handset.integer(GS, "checkpointIndex") == 2, 3000);
        // The trap is command 5 of /l11; action -3 is its armed state.
        Object trap = object(5);

        standOnTheTrapWithOneHitPoint();
        Handset.waitUntil("the mate is in", () -> Handset.get(GS, "player") == mate, 5000);
        assertFalse((Boolean) Handset.get(main, "alive"));
        assertTrue("the trap went off", Handset.integer(trap, "action") != -3);
        // One turtle down with the mate alive costs no life; both down costs one.
        assertEquals(3, Handset.integer(GS, "lives"));
        assertEquals(1, mode());

        // the mate, one hit point left, steps up to a ninja that comes at it
        Handset.waitUntil("the mate lands", () -> turtle("action") == 3 && turtle("y") == 288, 5000);
        Object ninja = anyNinja();
        // Standing 40 to the left, the turtle is faced by the ninja with dir 1, and action 9 sets
        // it coming.
        moveTurtle(Handset.integer(ninja, "x") - 40);
        Handset.set(ninja, "dir", 1);
        Handset.set(ninja, "action", 9);
        Handset.set(mate, "hp", 1);
        // Mode 2 is both turtles down, shown as Mission Failed.
        Handset.waitUntil("both are down", () -> mode() == 2, 8000);
        assertEquals(2, Handset.integer(GS, "lives"));
        assertArrayEquals(new String[] { "Mission", "Failed", null, null }, (String[]) Handset.get(CAMERA, "messageLines"));

        // The checkpoint brings back the main turtle at 720 with hp 10. It also revives the mate
        // and arms the trap again.
        Handset.waitUntil("the checkpoint is restored", () -> mode() == 1, 8000);
        assertSame(main, Handset.get(GS, "player"));
        assertEquals(720, turtle("x"));
        assertEquals(10, turtle("hp"));
        assertTrue((Boolean) Handset.get(mate, "alive"));
        assertEquals("the trap is armed again", -3, Handset.integer(trap, "action"));

        // With 1 life left and the mate already down, the next death is game over (mode 3).
        Handset.set(GS, "lives", 1);
        Handset.set(mate, "alive", false);
        standOnTheTrapWithOneHitPoint();
        Handset.waitUntil("game over", () -> mode() == 3, 8000);
        assertArrayEquals(new String[] { "GAME OVER", null, null, null }, (String[]) Handset.get(CAMERA, "messageLines"));
        Handset.waitUntil("the menu", Handset::inMenu, 8000);
        assertTrue(Handset.bool(TM, "missionFailed"));
    }

    @Test
    public void pauseMenuSwitchesContinuesTogglesSoundQuitsAndHidingPauses() throws Exception {
        enterStage(false);
        Object mate = slot(1);
        // SOFT2 opens the pause menu: mode 0 with GamePaused set.
        Handset.press(Handset.SOFT2);
        assertEquals(0, mode());
        assertTrue(Handset.bool(TM, "GamePaused"));
        // FIRE on the first entry switches in the mate.
        Handset.press(Handset.FIRE);
        Handset.waitUntil("the mate is switched in", () -> Handset.get(GS, "player") == mate && turtle("action") == 3, 5000);
        assertEquals(1, mode());

        Handset.press(Handset.SOFT2);
        // Two DOWNs reach the third entry, the sound toggle, and music is expected on afterwards.
        // UP then FIRE picks the entry that goes on with play.
        Handset.press(Handset.DOWN);
        Handset.press(Handset.DOWN);
        Handset.press(Handset.FIRE);
        assertTrue(Handset.bool(TM, "music"));
        Handset.press(Handset.UP);
        Handset.press(Handset.FIRE);
        assertFalse(Handset.bool(TM, "GamePaused"));
        Handset.waitUntil("play goes on", () -> mode() == 1, 2000);

        // Hiding pauses the screen and opens the pause menu. Showing it again unpauses the screen,
        // but the menu waits for a choice.
        Handset.hide();
        assertTrue(Handset.bool("unnamed.GameScreen", "paused"));
        assertEquals(0, mode());
        Handset.show();
        assertFalse(Handset.bool("unnamed.GameScreen", "paused"));
        assertEquals("the pause menu waits", 0, mode());
        int x = turtle("x");
        Handset.press(Handset.DOWN);
        Handset.press(Handset.FIRE);
        Handset.waitUntil("play goes on", () -> mode() == 1, 2000);
        // 24 is two ticks of walking at 12 units a tick.
        walkRightUntil("the turtle walks on", () -> turtle("x") > x + 24);

        Handset.press(Handset.SOFT2);
        // Entry 3 is Quit. menuIndex is read through Number so that any numeric type works.
        Handset.pressUntil("Quit", Handset.DOWN, () -> ((Number) Handset.get(Handset.get(CAMERA, "head"), "menuIndex")).intValue() == 3, 3000);
        Handset.press(Handset.FIRE);
        assertTrue(Handset.bool(CAMERA, "quitConfirmOpen"));
        // SOFT2 cancels the confirmation and play is still on; FIRE on Quit again, then SOFT1,
        // confirms it.
        Handset.press(Handset.SOFT2);
        assertFalse(Handset.bool(CAMERA, "quitConfirmOpen"));
        assertEquals("GameplayState", Handset.activeState());
        Handset.press(Handset.FIRE);
        Handset.press(Handset.SOFT1);
        Handset.waitUntil("the menu", Handset::inMenu, 5000);
        // Quitting counts as a failed mission.
        assertTrue(Handset.bool(TM, "missionFailed"));
    }

    @Test
    public void spriteRecordsGiveTheActionsAnimationIdsAndTheFramesBoxes() throws Exception {
        Handset.start();
        // the records read from /0_act, /0_anm, /0_frm and the images of /0_gfx, as a level loads them
        Object cache = Handset.type("unnamed.SpriteCache").getConstructor().newInstance();
        Method getAction = cache.getClass().getMethod("getAction", int.class, int.class);
        // Action 27 of file 0 is the ninja.
        Object ninja = getAction.invoke(cache, 0, 27);
        assertEquals(27, Handset.integer(ninja, "actionId"));
        byte[] ids = (byte[]) Handset.get(ninja, "animIds");
        // There are 48 animation slots, and slot 9 holds animation 9, the walk.
        assertEquals(48, ids.length);
        assertEquals(9, ids[9]);
        Object walk = ((Object[]) Handset.get(ninja, "parts"))[9];
        // Every walk frame moves 8 to the left, and only the fourth frame is active.
        assertArrayEquals(new byte[] { -8, -8, -8, -8, -8, -8 }, (byte[]) Handset.get(walk, "offsetX"));
        assertArrayEquals(new boolean[] { false, false, false, true, false, false }, (boolean[]) Handset.get(walk, "activeFrames"));
        Object frame = ((Object[]) Handset.get(walk, "parts"))[0];
        Object box = Handset.get(frame, "bounds");
        // a 16x24 body at (-8, -24) and a 12x8 fist at (-18, -20), in pixels: doubled, width and
        // height in right and bottom, the fist in the attack box raised 4
        assertArrayEquals(new int[] { -16, -48, 32, 48, -36, -44, 24, 20, -16, -32 }, new int[] { Handset.integer(box, "left"),
                Handset.integer(box, "top"), Handset.integer(box, "right"), Handset.integer(box, "bottom"), Handset.integer(box, "altLeft"), Handset.integer(box, "altTop"),
                Handset.integer(box, "altRight"), Handset.integer(box, "altBottom"), Handset.integer(box, "pivotX"), Handset.integer(box, "pivotY") });
        // Part 1 of the frame has a loaded image.
        assertNotNull(((Object[]) Handset.get(frame, "partImages"))[1]);
        Method byId = cache.getClass().getMethod("getActionById", int.class, boolean.class);
        // Looking up id 27 gives the very record getAction returned.
        assertSame(ninja, byId.invoke(cache, 27, false));
        assertEquals(60, Handset.integer(byId.invoke(cache, 60, true), "actionId"));
    }

    @Test
    public void dialogueLineWithAWordWiderThanTheBoxIsCutWhereItOverflows() throws Exception {
        Handset.startAtMenu();
        // as Camera.load enqueues a level's line; the box is the canvas width less 16
        String word = "WWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWW";
        // The word cannot fit in the box. "Go" must stay alone on the first line, and the word
        // must be cut across the lines after it. No line may be wider than the box, and no
        // character may be lost.
        Handset.call("unnamed.DialogueQueue", "enqueue", 0, 7, "Go " + word);
        Handset.call("unnamed.DialogueQueue", "show", 0);
        Object lines = Handset.get(Handset.get("unnamed.DialogueQueue", "current"), "lines");
        Object font = Handset.get(TM, "font");
        Method width = font.getClass().getMethod("stringWidth", String.class);
        Method get = lines.getClass().getMethod("get", int.class);
        int box = Handset.integer(Handset.get("com.garmevo.terrix.Application.GMidlet", "canvas"), "canvasWidth") - 16;
        assertEquals("Go", get.invoke(lines, 0));
        StringBuilder rest = new StringBuilder();
        for (int i = 1; i < Handset.integer(lines, "size"); i++) {
            String line = (String) get.invoke(lines, i);
            assertTrue(line, (Integer) width.invoke(font, line) <= box);
            rest.append(line);
        }
        assertEquals(word, rest.toString());
    }

    /** Starts the game and goes from the menu into /l11 as a player does, the mate picked on the way; reads the opening dialogue. */
    private static void enterStage(boolean otherMate) throws Exception {
        Handset.startAtMenu();
        Handset.toMissionList();
        // The first mission and stage both count from 0.
        Handset.pressUntil("mission 1, stage 1", Handset.FIRE, () -> Handset.integer(TM, "mission") + Handset.integer(TM, "stage") == 0, 5000);
        // 1003 is the action of the Play item.
        Handset.pressUntil("Play", Handset.DOWN, () -> Handset.focus("action") == 1003, 3000);
        // Scenes 11, 12 and 13 are the briefing, the cards and the mate choice; 10 is the loading
        // screen.
        Handset.pressUntil("the briefing", Handset.FIRE, () -> Handset.scene() == 11, 3000);
        Handset.pressUntil("the cards", Handset.FIRE, () -> Handset.scene() == 12, 3000);
        Handset.pressUntil("the mate choice", Handset.FIRE, () -> Handset.scene() == 13, 3000);
        if (otherMate)
            Handset.press(Handset.RIGHT);
        Handset.pressUntil("the loading screen", Handset.FIRE, () -> Handset.scene() == 10, 5000);
        Handset.waitUntil("the stage", () -> "GameplayState".equals(Handset.activeState()), 10000);
        // Mode 5 is the opening dialogue, and mode 1 is play.
        Handset.waitUntil("the opening dialogue", () -> mode() == 5, 10000);
        Handset.press(Handset.DOWN);
        Handset.pressUntil("the dialogue closes", Handset.FIRE, () -> mode() == 1, 5000);
    }

    /** Walks right as a player does, hitting what stops the turtle, until the condition holds. */
    private static void walkRightUntil(String what, Handset.Condition c) throws Exception {
        // The whole walk has 20 seconds.
        long end = System.currentTimeMillis() + 20000;
        while (!c.holds()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out walking until " + what);
            int x = turtle("x");
            Handset.hold(Handset.RIGHT, 300);
            // No progress while in play means something blocks the turtle. It hits, then waits for
            // the blow (action 0) to end.
            if (turtle("x") == x && mode() == 1) {
                Handset.press(Handset.FIRE);
                Handset.waitUntil("the blow ends", () -> turtle("action") != 0, 2000);
            }
        }
    }

    /** A live ninja of the list standing on the ground past x from, or null. */
    private static Object ninjaIn(Object list, int from) throws Exception {
        Object[] items = (Object[]) Handset.get(list, "items");
        // hp above 0 marks a live ninja, and y 288 (the ground top) one on the ground.
        for (int i = 0; i < Handset.integer(list, "size"); i++)
            if (Handset.integer(items[i], "hp") > 0 && Handset.integer(items[i], "y") == 288 && Handset.integer(items[i], "x") > from)
                return items[i];
        return null;
    }

    /** A live ninja on the ground in any section; the turtle's section is the one next to it. */
    private static Object anyNinja() throws Exception {
        // Sections are searched in order, and the first with such a ninja gives it.
        for (Object section : (Object[]) Handset.get("unnamed.EnemyList", "ninjaCells"))
            if (ninjaIn(section, 0) != null)
                return ninjaIn(section, 0);
        throw new AssertionError("no ninja left on the ground");
    }

    /** The turtle steps up to the ninja, which faces it with one hit point left, and hits until it is down. */
    private static void defeat(Object ninja) throws Exception {
        // Standing 30 to the left, dir 1 turns the ninja toward the turtle, and hp 1 lets one blow
        // fell it.
        moveTurtle(Handset.integer(ninja, "x") - 30);
        Handset.set(ninja, "dir", 1);
        Handset.set(ninja, "hp", 1);
        Handset.pressUntil("the ninja is down", Handset.FIRE, () -> Handset.integer(ninja, "hp") <= 0, 5000);
    }

    /** The turtle steps onto the floor trap at 501 with one hit point left. */
    private static void standOnTheTrapWithOneHitPoint() throws Exception {
        Object turtle = Handset.get(GS, "player");
        Handset.set(turtle, "hp", 1);
        // The floor trap is at 501.
        moveTurtle(501);
        Handset.waitUntil("the turtle is down", () -> !(Boolean) Handset.get(turtle, "alive"), 8000);
    }

    /** Puts the turtle at x with the view around it (the turtle is kept within the view). */
    private static void moveTurtle(int x) throws Exception {
        // This puts x in the middle of the 352-wide view (352 / 2 = 176), so the turtle is not
        // pulled back into view.
        Handset.set(CAMERA, "scrollX", x - 176);
        Handset.set(Handset.get(GS, "player"), "x", x);
    }

    private static int mode() throws Exception {
        return Handset.integer(GS, "gameMode");
    }

    private static int turtle(String field) throws Exception {
        return Handset.integer(Handset.get(GS, "player"), field);
    }

    private static Object slot(int i) throws Exception {
        return ((Object[]) Handset.get(GS, "playerSlots"))[i];
    }

    /** The level object made by command i of /l11. */
    private static Object object(int i) throws Exception {
        return ((Object[]) Handset.get(Handset.get("unnamed.EnemyList", "objects"), "items"))[i];
    }

}
