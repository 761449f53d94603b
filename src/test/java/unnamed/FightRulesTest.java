/*
 * Tests the fighting classes directly in the JVM, with no emulator running: collisions between
 * boxes, units, lists and segments, the ObjectList removal rules, the level loader that fills
 * EnemyList, hits and traps, a ninja's sight check and the tiled layer painter. Several tests
 * share static state (EnemyList's objects and cells, GameplayState's player, companion, props and
 * ninjas, and Camera's head and scroll), so each test sets the statics it reads. emptyLevel
 * rebuilds the loader's tables before any command is fed in through command().
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import custom.TurtlesMidlet;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The fighting part's rules that need no emulator: collisions, the lists, the level loader's indexes. */
public class FightRulesTest {

    @Test
    public void boxesOverlapOnlyInsideTheirEdges() {
        Collision box = new Collision(0, 0, 10, 10);
        // The box spans 0 to 10; a box from 9 overlaps it, while one that starts at 10 only
        // touches it, and touching is not a collision.
        assertTrue(Collision.overlaps(box, new Collision(9, 9, 10, 10)));
        assertFalse(Collision.overlaps(box, new Collision(10, 0, 10, 10)));
        assertFalse(Collision.overlaps(box, new Collision(0, 10, 10, 10)));
        // a unit's y is its feet: standing on a rectangle's top is no collision with it
        Unit standing = new Unit();
        // A unit's box runs from left to right and from top down to y; at y 0 it only meets the
        // box's top, and at y 1 it enters it by one pixel.
        standing.left = 2;
        standing.right = 8;
        standing.top = -20;
        standing.y = 0;
        assertFalse(Collision.overlaps(standing, box));
        standing.y = 1;
        assertTrue(Collision.overlaps(standing, box));

        ObjectList list = new ObjectList();
        // A list collides when any of its members does: the box at 20 misses and the box at 5, 5
        // hits.
        assertFalse(Collision.overlaps(box, list));
        list.add(new Collision(20, 0, 10, 10));
        assertFalse(Collision.overlaps(box, list));
        list.add(new Collision(5, 5, 10, 10));
        assertTrue(Collision.overlaps(box, list));

        // segments: across the box, beside its corner within its extent, ending on its edge
        assertTrue(Collision.overlaps(-5, 5, 15, 5, box));
        assertTrue(Collision.overlaps(-5, -5, 15, 15, box));
        // The segment follows y = x - 11, so at x 10 it is at y -1, just above the box's top at 0.
        assertFalse(Collision.overlaps(6, -5, 15, 4, box));
        // The segment ends at x 0, on the left edge, which counts as touching only.
        assertFalse(Collision.overlaps(-5, 5, 0, 5, box));
    }

    @Test
    public void listsRemoveByIndexOrByObjectAndKeepNullsInPlace() {
        ObjectList list = new ObjectList();
        Object a = "a", b = "b", c = "c";
        // Nine entries with a null at index 1, then b at 9 and c at 10, make a size of 11.
        for (int i = 0; i < 9; i++)
            list.add(i == 1 ? null : a);
        list.add(b);
        list.add(c);
        assertEquals(11, list.size);
        assertNull(list.get(1));
        // Removing by index drops b and moves c down to index 9.
        list.remove(9);
        assertFalse(list.contains(b));
        assertEquals(10, list.size);
        assertSame(c, list.get(9));
        // Removing by object reports true only when the object was found, so the second call
        // returns false.
        assertTrue(list.remove(c));
        assertFalse(list.remove(c));
        assertEquals(9, list.size);
        // The size drops by one, so only the first match of a is removed.
        assertTrue(list.remove(a));
        assertNull("the first a went, the others moved up", list.get(0));
        assertEquals(8, list.size);
    }

    @Test
    public void everyCommandTakesAnIndexAndPairsGiveTheWaveItsNinjas() throws Exception {
        emptyLevel();
        TurtlesMidlet.mainTurtle = 0;
        TurtlesMidlet.mateTurtle = 1;
        // as Camera.load passes a command: the /0_act record of its type, x, y, dirParam, velParam, points
        command(48, 1100, 40, new short[] { -400, 200 });
        // Types 3, 45 and 44 make no object, yet still fill indexes 1 to 3, which keeps the later
        // commands' indexes lined up with their records.
        command(3, 101, 288, new short[0]);
        command(45, 701, 288, new short[0]);
        command(44, 801, 288, new short[0]);
        command(27, 1301, 250, new short[0]);
        command(37, 1401, 250, new short[0]);
        assertEquals(6, EnemyList.objects.size);
        for (int i = 1; i < 4; i++)
            assertNull("no object, an index all the same", EnemyList.objects.get(i));
        Enemy wave = (Enemy) EnemyList.objects.get(0);
        // The points are offsets from x, each less one: 1100 - 400 - 1 = 699 and 1100 + 200 - 1 =
        // 1299.
        assertEquals(1099, wave.x);
        assertEquals("the camera is held from", 699, wave.lockLeft);
        assertEquals("up to", 1299, wave.lockRight);
        Player ninja = (Player) EnemyList.objects.get(4), other = (Player) EnemyList.objects.get(5);
        // A cell is 352 wide, so the ninja at x 1301 falls in cell 3, which runs from 1056 to
        // 1407.
        assertTrue(EnemyList.ninjaCells[3].contains(ninja));

        // Only the pairs that lead from the wave to a ninja add to its roster: index 2 holds null
        // and the pair 4, 0 is the wrong way round, so the roster stays at two.
        EnemyList.resolvePair(0, 4);
        EnemyList.resolvePair(0, 5);
        EnemyList.resolvePair(2, 4);
        EnemyList.resolvePair(4, 0);
        assertEquals(2, wave.roster.size);
        assertSame(ninja, wave.roster.get(0));
        assertSame(other, wave.roster.get(1));
        for (int c = 0; c < EnemyList.ninjaCells.length; c++)
            assertEquals("the wave's ninjas wait off the level", 0, EnemyList.ninjaCells[c].size);
        assertFalse(wave.idle);

        // a trigger whose points hold one value fails, and still takes its index
        command(48, 1500, 40, new short[] { -400 });
        // The failed trigger still used index 6, so this ninja lands at index 7.
        command(27, 1501, 250, new short[0]);
        assertTrue(EnemyList.objects.get(7) instanceof Player);
    }

    @Test
    public void aNinjaFallsToTheLastHitEvenMidAttackAndFacesTheTrapThatHitsIt() throws Exception {
        emptyLevel();
        // The three commands give the leaping unit index 0, the kind 10 trap index 1 and the ninja
        // index 2.
        command(37, 301, 250, new short[0]);
        command(10, 51, 288, new short[0]);
        command(27, 75, 250, new short[0]);
        PlayerSprite leaper = (PlayerSprite) EnemyList.objects.get(0);
        // Action 38 is the attack in progress; a hit of 2 against 1 hp must still end it in action
        // 20.
        leaper.action = 38;
        leaper.hp = 1;
        leaper.applyHit(2, true);
        assertEquals("down, not only hurt", 20, leaper.action);

        // a kind 10 trap at 51 whose blast (the box its frame gives; no images load here) reaches
        // the ninja at 75; the turtle stands further right
        Unit trap = (Unit) EnemyList.objects.get(1);
        Player ninja = (Player) EnemyList.objects.get(2);
        // The turtle stands at x 300 and the ninjas list holds only this ninja, so the trap's
        // update can hit no one else.
        GameplayState.player = new Player2();
        GameplayState.player.x = 300;
        GameplayState.ninjas = new ObjectList();
        GameplayState.ninjas.add(ninja);
        // From the trap at x 51 the blast spans 21 to 81 across and 258 to 288 down, which
        // overlaps the ninja's 60 to 90 and 250 to 288.
        trap.sprite.attackX = trap.sprite.attackY = -30;
        trap.sprite.attackW = 60;
        trap.sprite.attackH = 30;
        ninja.left = 60;
        ninja.right = 90;
        ninja.top = 250;
        ninja.y = 288;
        trap.update();
        assertEquals("knocked down facing the trap, as by the turtle's blows from its left", 17, ninja.action);
        assertEquals(1, ninja.dir);
    }

    @Test
    public void aWallRightInFrontHidesTheTurtleFromANinjaThatSeesIt() {
        Player ninja = new Player();
        ninja.sprite = new AnimationPlayer();
        ninja.sprite.bodyH = 48;
        ninja.left = 500;
        ninja.top = 200;
        // The turtle's right edge at 430 lies 70 short of the ninja's left edge at 500, inside the
        // range of 130.
        ninja.detectRange = 130;
        // the turtle 70 to the left of the ninja, within its range
        GameplayState.player = new Player2();
        GameplayState.player.left = 400;
        GameplayState.player.right = 430;
        GameplayState.player.top = 200;
        GameplayState.player.y = 248;
        // With no companion and no props, the turtle is the only thing the probe can find or be
        // blocked by.
        GameplayState.companion = null;
        GameplayState.props = new ObjectList();
        assertTrue(ninja.probeFarRight());
        // a wall 5 in front of the ninja
        GameplayState.props.add(new Collision(485, 150, 10, 100));
        // The wall spans 485 to 495, between the turtle at 430 and the ninja at 500.
        assertFalse(ninja.probeFarRight());
    }

    @Test
    public void aWrappingBackLayerDrawsItsRowsPastSixteen() throws Exception {
        // an empty base map with a back layer of 20 rows, one image a row, scrolled down to row 15:
        // the next row drawn, 16 pixels lower, is row 16
        Camera base = new Camera(), back = new Camera();
        for (Camera layer : new Camera[] { base, back }) {
            layer.tilesHigh = (short) (layer == base ? 1 : 20);
            layer.tilesWide = 1;
            layer.tileWidth = layer.tileHeight = 16;
            layer.tiles = new Image[layer.tilesHigh][1];
            // tileFlags is private, so reflection gives each layer an array of the same shape as
            // its tiles.
            Field flags = Camera.class.getDeclaredField("tileFlags");
            flags.setAccessible(true);
            flags.set(layer, new byte[layer.tilesHigh][1]);
        }
        for (int row = 0; row < 20; row++)
            back.tiles[row][0] = new Image();
        base.next = back;
        back.prev = base;
        Image[] atRow1 = new Image[1];
        // The stub Graphics ignores everything but drawRegion, and keeps only the image drawn at y
        // 16.
        Graphics g = new Graphics() {
            public void setClip(int x, int y, int w, int h) {
            }
            public void setColor(int c) {
            }
            public void fillRect(int x, int y, int w, int h) {
            }
            public void drawRegion(Image img, int sx, int sy, int w, int h, int t, int x, int y, int a) {
                if (y == 16)
                    atRow1[0] = img;
            }
        };
        Camera.head = base;
        Camera.roadMission = true;
        // Scrolling to 240 (15 rows of 16) puts row 15 at y 0, so y 16 must show row 16; the
        // finally block puts the statics back for the other tests.
        Camera.scrollY = 15 * 16;
        try {
            base.paint(g);
        } finally {
            Camera.head = null;
            Camera.scrollY = 0;
        }
        assertSame("row 16, not row 0 again", back.tiles[16][0], atRow1[0]);
    }

    /** As Camera.load starts a level 1536 wide in cells of 352, with the sprite records read. */
    private static void emptyLevel() throws Exception {
        // command() reads its records from SpriteCache.instance, so the cache is made first; the
        // cells are set up before the EnemyList is made.
        new SpriteCache();
        EnemyList.cellSize = 352;
        EnemyList.mapWidth = 1536;
        EnemyList.initCells();
        new EnemyList();
    }

    private static void command(int type, int x, int y, short[] points) {
        // Both parameters are 0, and the second array is zeros of the same length as points.
        EnemyList.handleCommand(SpriteCache.instance.getAction(0, type), x, y, 0, 0, points, new short[points.length]);
    }
}
