package app.motion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/** The play flow, through Engine's own table, frame and keys. */
public class EngineTest {

    @Before
    public void newGame() {
        TestTable.newGame();
    }

    static void frames(int n) {
        for (int i = 0; i < n; i++) {
            Engine.frame();
        }
    }

    static void fire() {
        // One FIRE tap, then frames until the state leaves aiming, at most 60 (3 seconds at 50
        // ms).
        Engine.pressed = 1 << Canvas.FIRE;
        for (int i = 0; i < 60 && TestTable.state() == 9; i++) {
            Engine.frame();
        }
    }

    static void untilBallInHand() {
        for (int i = 0; i < 200 && TestTable.state() != 21; i++) {
            Engine.frame();
        }
    }

    /** Sends ball n from (95, 19) down the mouth of the top right pocket. */
    static Body intoPocket(Body b) {
        // The pocket's centre (103, 11) is 8 right and 8 up, on the diagonal (0.707, 0.707).
        b.setPosition(95 << 14, -(19 << 14));
        BodyTest.shoot(b, 11585, 11585, 30 << 14);
        return b;
    }

    /** Plays the shot to its end: until no ball moves any more. */
    static void rollOut() {
        fire();
        // Up to 2000 frames (100 seconds at 50 ms) for every ball to stop.
        for (int i = 0; i < 2000 && TestTable.state() == 20; i++) {
            Engine.frame();
        }
    }

    /**
     * The cue ball at (x, y) with ball 3 alone on the table at (ballX, ballY): a half-power shot
     * along (0, dirY) with the spin set; gives where the cue ball comes to rest.
     */
    static int[] restAfterSpin(int x, int y, int dirY, int ballX, int ballY, int follow, int side) {
        TestTable.newGame();
        Body three = TestTable.ball(3);
        three.setPosition(ballX << 14, -(ballY << 14));
        // the other object balls off the table: the cue ball heads both lists, ball 3 behind it
        Body.unitHead = Engine.player;
        Engine.player.next = three;
        three.next = null;
        Body.copyHead = Engine.player.copy;
        Engine.player.copy.next = three.copy;
        three.copy.next = null;
        Engine.player.setPosition(x << 14, -(y << 14));
        Engine.setVector(Engine.dirVec, 0, dirY);
        Engine.spinFollow = follow;
        Engine.spinSide = side;
        rollOut();
        return new int[]{Engine.player.posX >> 14, -Engine.player.posY >> 14};
    }

    /** A full-tilt, full-power shot from (x, y) along (dirX, dirY), played until the cue ball lands. */
    static void jump(int x, int y, int dirX, int dirY) {
        Engine.player.setPosition(x << 14, -(y << 14));
        Engine.setVector(Engine.dirVec, dirX, dirY);
        Engine.tilt = 8192;
        Engine.shotPower = 16384;
        fire();
        for (int i = 0; i < 20 && Engine.player.delay > 0; i++) {
            Engine.frame();
        }
    }

    @Test
    public void theStrikeLaunchesTheCueBallAlongDirVec() {
        // (0.6, 0.8) in 14-bit units, at the default half power.
        Engine.setVector(Engine.dirVec, 9830, 13107);
        fire();
        assertEquals(20, TestTable.state());
        assertEquals(10, Engine.cue.unit.variant);
        assertEquals(Body.speedToRoll(0, 8192 * 640), Engine.player.speed);
        assertEquals(9830, Engine.player.velocity[0], 1);
        assertEquals(13107, Engine.player.velocity[1], 1);
    }

    @Test
    public void aFullPowerShotMovesTheBallAheadAndFrictionStopsBoth() {
        Body apex = TestTable.ball(1);
        int apexY = apex.posY;
        Engine.shotPower = 16384;
        rollOut();
        assertNotEquals(20, TestTable.state());
        assertNotEquals(apexY, apex.posY);
        assertEquals(0, apex.speed);
        assertEquals(0, Engine.player.speed);
    }

    @Test
    public void aBallDrivenToAPocketIsDockedAndHidden() {
        Body b = intoPocket(TestTable.ball(1));
        for (int i = 0; i < 100 && !b.docked; i++) {
            Engine.frame();
        }
        assertTrue(b.docked);
        assertSame(Engine.pockets[0], b.target);
        assertFalse(b.unit.isActive());
    }

    @Test
    public void aPocketedCueBallComesBackInHandAndIsPlacedOnlyWhereClear() {
        // Index 1 is the rolling state, so the end of the shot leads to ball in hand.
        Level.current.stateIndex = 1;
        intoPocket(Engine.player);
        untilBallInHand();
        assertEquals(21, TestTable.state());
        for (int i = 0; i < 30 && Engine.hand.unit.variant != 1; i++) {
            Engine.frame();
        }
        // up the table onto the apex ball at (58, 57)
        Engine.held = 1 << Canvas.UP;
        // From the head spot at y 146, 89 frames of one pixel each reach y 57.
        frames(89);
        Engine.held = 0;
        frames(30);
        assertTrue(Engine.dragDone);
        assertEquals(57, -Engine.player.posY >> 14);
        // Refused on the apex ball, so the state stays 21.
        Engine.pressed = 1 << Canvas.FIRE;
        frames(2);
        assertEquals(21, TestTable.state());
        // 40 pixels back down, to y 97, where the spot is clear.
        Engine.held = 1 << Canvas.DOWN;
        frames(40);
        Engine.held = 0;
        frames(30);
        Engine.pressed = 1 << Canvas.FIRE;
        frames(1);
        assertEquals(9, TestTable.state());
        assertTrue(Engine.player.unit.isActive());
        assertFalse(Engine.hand.unit.isActive());
    }

    @Test
    public void theAimGuideFindsTheBallAheadAndAGhostShortOfIt() {
        RenderItem.renderAll(Image.createImage(176, 220).getGraphics(), true);
        assertTrue(Engine.aimHit);
        assertSame(TestTable.ball(1).copy, Engine.aimTarget);
        // the apex ball stands at y 57: the ghost touches it from below
        assertEquals(58, Engine.cueX);
        assertEquals(63, Engine.cueY);
    }

    @Test
    public void aTiltedShotJumpsAndLandsOnTheCloth() {
        Engine.tilt = 8192;
        Engine.shotPower = 2048;
        fire();
        // tilt 8192 >> 4 is 512, and 512 / 3 is 170; the power plays no part.
        assertEquals(512, Engine.player.delay);
        assertEquals(170, Engine.player.limit);
        // the apex ball driven into the rack meanwhile: its contacts take no time off the jump
        BodyTest.shoot(TestTable.ball(1), 0, 16384, 200 << 14);
        frames(1);
        // One frame takes tick (50) off the delay.
        assertEquals(512 - Engine.tick, Engine.player.delay);
        for (int i = 0; i < 20 && Engine.player.delay > 0; i++) {
            Engine.frame();
        }
        assertEquals(0, Engine.player.delay);
        assertSame(Body.cloth, Engine.player.ahead);
        assertFalse(Engine.player.sinking);
    }

    @Test
    public void aFullJumpLandingOnAPocketOrBeyondTheRailSinksTheCueBall() {
        // from (24, 181) onto the bottom left pocket
        jump(24, 181, -11585, -11585);
        // (13, 192) lies 11 left and 11 down from the start, on the shot's diagonal.
        assertSame(Engine.pockets[3], Engine.player.ahead);
        assertTrue(Engine.player.sinking);
        untilBallInHand();
        assertEquals(21, TestTable.state());
        // from (96, 120) over the right rail: it stops where it lands
        TestTable.newGame();
        // A full-power shot to the right carries past the right rail at x 101.
        jump(96, 120, 16384, 0);
        assertSame(Body.wallHead, Engine.player.ahead);
        assertEquals(0, Engine.player.speed);
        int landedX = Engine.player.posX;
        assertTrue(landedX > 101 << 14);
        untilBallInHand();
        assertEquals(21, TestTable.state());
        assertEquals(landedX, Engine.player.posX);
    }

    @Test
    public void spinCarriesTheCueBallOnOrBackAndBendsItOffTheCushion() {
        // follow and draw: straight up the table onto ball 3, 10 pixels ahead
        assertEquals(119, restAfterSpin(58, 146, 16384, 58, 136, 3, 0)[1], 3);
        // Follow carried it past ball 3 up to y 119; draw brings it back behind its start at 146.
        assertEquals(165, restAfterSpin(58, 146, 16384, 58, 136, -3, 0)[1], 3);
        // side spin: straight down onto the bottom rail, ball 3 out of the way at the top
        assertEquals(23, restAfterSpin(40, 150, -16384, 90, 20, 0, 3)[0], 3);
        // Opposite side spins bend the cue ball off the bottom rail to opposite sides of its start
        // at x 40.
        assertEquals(68, restAfterSpin(40, 150, -16384, 90, 20, 0, -3)[0], 3);
    }
}
