package app.motion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** The physics rules, on Engine's table. */
public class BodyTest {

    /** Engine's table with no balls on it. */
    @Before
    public void emptyTable() {
        TestTable.newGame();
        // Both lists are emptied, so newGame's rack and cue ball take no part, while the walls and
        // pockets stay.
        Body.unitHead = Body.copyHead = null;
    }

    /** A ball at table pixel (x, y). */
    static Body ball(int number, int x, int y) {
        RenderItem item = new RenderItem();
        item.imageId = number;
        Body b = new Body(1, item);
        b.setPosition(x << 14, -(y << 14));
        return b;
    }

    static void shoot(Body b, int dirX, int dirY, int speed) {
        Engine.setVector(b.velocity, dirX, dirY);
        b.speed = speed;
        b.updated = true;
    }

    @Test
    public void speedToRollGivesTheSpeedThatRollsTheDistance() {
        Body b = ball(1, 58, 140);
        // Aimed up the table from pixel y 140, an 80-pixel roll should stop near y 60.
        shoot(b, 0, 16384, Body.speedToRoll(0, 80 << 14));
        for (int i = 0; i < 200 && b.speed != 0; i++) {
            Body.stepAll(50);
        }
        assertEquals(0, b.speed);
        assertEquals(60.0, -b.posY / 16384.0, 2.0);
    }

    @Test
    public void aMovingBallHandsItsMotionOnAlongTheCentreLine() {
        Body cue = ball(0, 50, 100);
        Body object = ball(1, 60, 97);
        shoot(cue, 16384, 0, 40 << 14);
        for (int i = 0; i < 40 && object.speed == 0; i++) {
            Body.stepAll(20);
        }
        // at contact the centres are 6.5 apart, 3 of it across: the line runs (0.887, 0.462)
        assertEquals(14535, object.velocity[0], 300);
        assertEquals(7561, object.velocity[1], 300);
        // The cue ball keeps only the part across the centre line, at right angles to the object
        // ball's motion.
        assertEquals(0, Engine.dot(cue.velocity, object.velocity), 400);
        assertEquals(40 * 0.887 * 0.9375, object.speed / 16384.0, 1.5);
    }

    @Test
    public void thePairTableStaysSortedAndReplansAfterAnOverflow() {
        // eight pairs closing on each other, each a little later than the one above
        Body[] left = new Body[8];
        for (int i = 0; i < 8; i++) {
            left[i] = ball(i, 48, 45 + 13 * i);
            shoot(left[i], 16384, 0, 40 << 14);
            // Each left ball starts a quarter pixel further back than the one above, so the pairs
            // meet one after another.
            left[i].posX -= i * 4096;
            shoot(ball(i + 8, 68, 45 + 13 * i), -16384, 0, 40 << 14);
        }
        Body.allowMask = -1;
        Body.pairCount = 0;
        Body.countdown = -1;
        // The search records seven of the eight pairs in time order; stepAll must still bring all
        // eight together.
        Body.searchPair(Body.unitHead, 400, true, true, true);
        assertEquals(7, Body.pairCount);
        assertEquals(7, Body.countdown);
        for (int i = 1; i < 7; i++) {
            assertTrue(Body.times[i - 1] <= Body.times[i]);
        }
        Body.stepAll(400);
        for (int i = 0; i < 8; i++) {
            assertTrue("pair " + i + " met", left[i].velocity[0] < 0);
        }
    }

    @Test
    public void hasClearPathRefusesAPlaceOnABallOrAPocket() {
        ball(1, 60, 100);
        // 4 pixels from ball 1, less than the 6.6 between touching centres.
        Body cue = ball(0, 64, 100);
        assertFalse(Body.hasClearPath(cue));
        // 4.2 from the top left pocket at (13, 11)
        cue.setPosition(16 << 14, -(14 << 14));
        assertFalse(Body.hasClearPath(cue));
        cue.setPosition(40 << 14, -(140 << 14));
        assertTrue(Body.hasClearPath(cue));
    }

    /** Rolls a ball from (x, y) until its direction turns back on x; the speed kept. */
    static double rollIntoCushion(int x, int y, int dirX, int dirY) {
        Body b = ball(0, x, y);
        b.setPosition(x << 14, -(y << 14));
        shoot(b, dirX, dirY, 40 << 14);
        int before = b.speed;
        // While x keeps its sign the ball has not turned back; before holds the speed on the step
        // that turns it.
        for (int i = 0; i < 300 && (b.velocity[0] ^ dirX) >= 0; i++) {
            before = b.speed;
            Body.stepAll(10);
        }
        return (double) b.speed / before;
    }

    @Test
    public void aBallBouncesOffACushionLosingSpeedByTheAngle() {
        // 45 degrees into the right upper rail keeps 1 - cos(45) / 2 of the speed
        assertEquals(0.646, rollIntoCushion(80, 60, 11585, 11585), 0.02);
        // The x part flips and the y part is kept.
        assertEquals(-11585, Body.unitHead.velocity[0], 300);
        assertEquals(11585, Body.unitHead.velocity[1], 300);
    }

    @Test
    public void aBallMeetingAKnuckleReflectsAroundTheCentreLine() {
        // 2 pixels below the knuckle at (101, 94): the centre line at contact is near (0.77, 0.64),
        // so the ball turns back and down, keeping 1 - 0.77 / 2 of its speed
        assertEquals(0.615, rollIntoCushion(85, 96, 16384, 0), 0.03);
        assertEquals(-3000, Body.unitHead.velocity[0], 1500);
        assertEquals(-16000, Body.unitHead.velocity[1], 400);
        // the cue ball at rest against that knuckle, stopped dead with follow left: it rolls off
        Body cue = ball(0, 98, 96);
        // Half a pixel on, the centre is 3.2 from the knuckle (101, 94): 2.5 across and 2 down.
        cue.posX += 8192;
        // -3 << 19 is the push that loadShot gives follow 3 aimed along (-1, 0).
        cue.push[0] = -3 << 19;
        cue.updated = true;
        int restX = cue.posX;
        Body.stepAll(50);
        Body.stepAll(50);
        assertTrue(cue.posX < restX);
    }
}
