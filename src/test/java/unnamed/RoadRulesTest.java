/*
 * Tests road classes outside the mission flow, but with the handset started once for the class,
 * because creating an Image needs its display. It covers the polygon test in GameUtil.collides on
 * corner arrays and on inset TrackObject boxes, the restart that FIRE triggers from state 103 by
 * refilling the pending lists from the checkpoint, a wreck from a second grab, tower drawing, a
 * pushed car and a van's frame after a hit. GameUtil keeps its lists, player, state and camera as
 * statics, so each test assigns the ones the code under test reads.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import custom.Handset;

/**
 * The road's rules outside the MIDlet: the collision test, the checkpoint restart, a wreck and a
 * tower's drawing. Images need the emulator's display, so a MIDlet is started beside the tests.
 */
public class RoadRulesTest {

    @BeforeClass
    public static void display() throws Exception {
        Handset.start();
    }

    @AfterClass
    public static void stop() throws Exception {
        Handset.quit();
    }

    @Test
    public void cornerPolygonsCollideWhenTheyTouchOrOverlap() {
        int[] box = Geometry.rect(0, 0, 10, 10);
        // Unlike Collision.overlaps, touching at x 10 counts here; only the start at 11 leaves a
        // gap.
        assertTrue(GameUtil.collides(box, Geometry.rect(10, 0, 10, 10)));
        assertTrue(GameUtil.collides(box, Geometry.rect(5, 5, 10, 10)));
        assertFalse(GameUtil.collides(box, Geometry.rect(11, 0, 10, 10)));
        // the diamond's slanted edge x + y = 15 separates a box that its bounding box overlaps
        int[] diamond = {5, 0, 10, 5, 5, 10, 0, 5};
        // The box's corner at 8, 8 gives 16, beyond the edge at 15; from 6, 6 it gives 12, inside.
        assertFalse(GameUtil.collides(diamond, Geometry.rect(8, 8, 5, 5)));
        assertTrue(GameUtil.collides(diamond, Geometry.rect(6, 6, 5, 5)));
    }

    @Test
    public void trackObjectsCollideOnTheirInsetCorners() {
        // type 13 boxes are inset 18 %: 50 px wide gives corners 9 .. 41
        Entity a = new TrackObject(0, 0, 50, 50, 13);
        // 18 % of 50 is 9, so the other box's corners start at 32 + 9 = 41 and touch, while from
        // 33 they start at 42.
        assertTrue(GameUtil.collides(a, new TrackObject(32, 0, 50, 50, 13)));
        assertFalse(GameUtil.collides(a, new TrackObject(33, 0, 50, 50, 13)));
    }

    @Test
    public void fireAfterALostLifeRestoresTheListsFromTheLastCheckpoint() throws Exception {
        GameUtil road = new GameUtil();
        // All nine lists are fresh, so the restart sees only the objects this test adds.
        GameUtil.pendingBlocks = new Vector();
        GameUtil.activeBlocks = new Vector();
        GameUtil.finishedBlocks = new Vector();
        GameUtil.pendingVehicles = new Vector();
        GameUtil.activeVehicles = new Vector();
        GameUtil.finishedVehicles = new Vector();
        GameUtil.pendingEffects = new Vector();
        GameUtil.activeEffects = new Vector();
        GameUtil.finishedEffects = new Vector();
        GameUtil.player = new Van(112, 1000, 11, 20, 1000, 4, null);
        GameUtil.player.turbo = 2;
        GameUtil.player.oil = 1;
        set(road, "checkpointX", 100);
        set(road, "checkpointY", 1293);
        // Objects are sorted against the 1300 line by the y they started at: the driving car
        // started at 1160, though it is now at 1020.
        GameUtil.lastCheckpoint = 1300;

        TrackObject taken = new TrackObject(112, 1000, 20, 20, 13);
        // The hidden block, already taken, is shown again once it is back in the pending list.
        taken.visible = false;
        GameUtil.activeBlocks.addElement(taken);
        TrackObject passed = new TrackObject(60, 1100, 20, 20, 13);
        GameUtil.finishedBlocks.addElement(passed);
        GameUtil.finishedBlocks.addElement(new TrackObject(60, 1500, 20, 20, 13));
        Car driving = new Car(140, 1160, 10, 19, 0, 0);
        driving.y = 1020;
        GameUtil.activeVehicles.addElement(driving);
        Car parked = new Car(60, 1200, 10, 19, 0, 0);
        parked.fixedSpeed = true;
        GameUtil.finishedVehicles.addElement(parked);
        Car retired = new Car(140, 1250, 10, 19, 0, 0);
        GameUtil.finishedVehicles.addElement(retired);
        GameUtil.finishedVehicles.addElement(new Car(140, 1400, 10, 19, 0, 0));

        GameUtil.state = 103;
        // The key call that the test treats as fire, pressed on state 103.
        road.keyPressed(0, 32);

        assertEquals(101, GameUtil.state);
        assertEquals(100, GameUtil.player.x);
        assertEquals(1293, GameUtil.player.y);
        assertEquals(0, GameUtil.player.turbo + GameUtil.player.oil);
        assertTrue(GameUtil.player.invulnerable);
        // objects above the checkpoint wait again, sorted with the largest y first; those below are gone
        assertEquals(2, GameUtil.pendingBlocks.size());
        assertTrue(GameUtil.pendingBlocks.elementAt(0) == passed && GameUtil.pendingBlocks.elementAt(1) == taken);
        assertTrue(taken.visible);
        assertEquals(0, GameUtil.activeBlocks.size() + GameUtil.finishedBlocks.size());
        assertEquals(3, GameUtil.pendingVehicles.size());
        assertTrue(GameUtil.pendingVehicles.elementAt(0) == retired && GameUtil.pendingVehicles.elementAt(2) == driving);
        assertEquals(1160, driving.y);
        // The retired car's speed is rebuilt from its constructor value 10 as 10 * Van.maxSpeed /
        // 21, while the fixed-speed car stays at 0.
        assertEquals(10 * Van.maxSpeed / 21, retired.speed);
        assertEquals(0, parked.speed);
        assertEquals(0, GameUtil.activeVehicles.size() + GameUtil.finishedVehicles.size());
    }

    @Test
    public void aGrabThatTakesTheLastHealthWhileStillHurtStartsTheWreck() throws Exception {
        Image sheet = Image.createImage(90, 39);
        Image[] frames = {sheet, sheet, sheet, sheet, sheet};
        Van van = new Van(150, 1000, 11, 20, 1000, 4, frames);
        Turtle monster = new Turtle(150, 1010, 30, 39, 1001, 12, frames);
        GameUtil.player = van;
        GameUtil.activeBlocks = new Vector();
        GameUtil.activeVehicles = new Vector();
        GameUtil.state = 101;
        // One grab leaves health above zero and the second takes the last of it.
        van.health = 2 * van.monsterDamage - 1;
        van.grabbedBy(monster, 2, 0, van.getHitPoints(), van.x, van.y, van.width, van.height);
        assertTrue(van.hurt);
        // the second grab comes while the first one still shows: the wreck takes its 1750 ms
        van.grabbedBy(monster, 2, 0, van.getHitPoints(), van.x, van.y, van.width, van.height);
        // A single update after the wreck begins leaves state 101 and three lives, because the
        // wreck still has its 1750 ms to run.
        van.update();
        assertEquals(101, GameUtil.state);
        assertEquals(3, van.lives);
    }

    @Test
    public void theTowerTopIsFilledBlackAllOver() throws Exception {
        Image screen = Image.createImage(200, 200);
        // A camera at 0, 0 makes drawing coordinates the same as world coordinates.
        GameUtil.cameraX = GameUtil.cameraY = 0;
        Tower tower = new Tower(40, 40, 50, 50, 2);
        // a step of -10 puts the lower level at 50, 50 and the light level at 60, 60
        tower.setStep(-160, -160);
        tower.draw(screen.getGraphics());
        int[] pixel = new int[1];
        screen.getRGB(pixel, 0, 1, 108, 80, 1, 1);
        assertEquals(0, pixel[0] & 0xFFFFFF);
    }

    @Test
    public void aPushedCarDrivesOnInItsOwnDirection() throws Exception {
        GameUtil.player = new Van(150, 2000, 11, 20, 1000, 4, null);
        GameUtil.activeBlocks = new Vector();
        GameUtil.activeVehicles = new Vector();
        Car up = new Car(150, 1000, 61, true, (byte) 0, (byte) 1);
        new Car(150, 900, 62, false, (byte) 0, (byte) 1);
        // After six updates the car moves only along its own axis, at -4, whatever the push was
        // across.
        up.launch(2, 2);
        for (int i = 0; i < 6; i++)
            up.update();
        assertEquals(0, up.velX);
        assertEquals(-4, up.velY);
    }

    @Test
    public void aVanTurnedIntoABlockKeepsItsTurnedFrame() throws Exception {
        Image sheet = Image.createImage(12, 21);
        Van van = new Van(150, 1000, 11, 20, 1000, 4, new Image[] {sheet, sheet, sheet, sheet, sheet});
        // one tick ago it stood straight at x 100, clear of the block
        set(van, "lastX", 100);
        // The van is turned and on frame 1 when it runs into the type 67 block.
        van.tilt = 1;
        van.frame = 1;
        van.onHit(new TrackObject(150, 1000, 16, 42, 67));
        assertEquals(1, van.frame);
    }

    private static void set(Object o, String name, int value) throws Exception {
        // getDeclaredField looks only at the object's own class, so the field must be declared
        // there and not inherited.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.setInt(o, value);
    }
}
