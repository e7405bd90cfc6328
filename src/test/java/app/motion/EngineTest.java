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
        Engine.pressed = 1 << Canvas.FIRE;
        for (int i = 0; i < 60 && TestTable.state() == 9; i++) {
            Engine.frame();
        }
    }

    /** Sends ball n from (95, 19) down the mouth of the top right pocket. */
    static Body intoPocket(Body b) {
        b.setPosition(95 << 14, -(19 << 14));
        BodyTest.shoot(b, 11585, 11585, 30 << 14);
        return b;
    }

    @Test
    public void theStrikeLaunchesTheCueBallAlongDirVec() {
        Engine.setVector(Engine.dirVec, 9830, 13107);
        fire();
        assertEquals(20, TestTable.state());
        assertEquals(10, Engine.cue.unit.variant);
        assertEquals(Body.dampen(0, 8192 * 640), Engine.player.speed);
        assertEquals(9830, Engine.player.velocity[0], 1);
        assertEquals(13107, Engine.player.velocity[1], 1);
    }

    @Test
    public void aFullPowerShotMovesTheBallAheadAndFrictionStopsBoth() {
        Body apex = TestTable.ball(1);
        int apexY = apex.posY;
        Engine.shotPower = 16384;
        fire();
        for (int i = 0; i < 2000 && TestTable.state() == 20; i++) {
            Engine.frame();
        }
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
        assertSame(Engine.balls[0], b.target);
        assertFalse(b.unit.isActive());
    }

    @Test
    public void aPocketedCueBallComesBackInHandAndIsPlacedOnlyWhereClear() {
        Level.current.stateIndex = 1;
        intoPocket(Engine.player);
        for (int i = 0; i < 200 && TestTable.state() != 21; i++) {
            Engine.frame();
        }
        assertEquals(21, TestTable.state());
        for (int i = 0; i < 30 && Engine.hand.unit.variant != 1; i++) {
            Engine.frame();
        }
        // up the table onto the apex ball at (58, 57)
        Engine.held = 1 << Canvas.UP;
        frames(89);
        Engine.held = 0;
        frames(30);
        assertTrue(Engine.dragDone);
        assertEquals(57, -Engine.player.posY >> 14);
        Engine.pressed = 1 << Canvas.FIRE;
        frames(2);
        assertEquals(21, TestTable.state());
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
        assertEquals(512, Engine.player.delay);
        assertEquals(170, Engine.player.limit);
        for (int i = 0; i < 20 && Engine.player.delay > 0; i++) {
            Engine.frame();
        }
        assertEquals(0, Engine.player.delay);
        assertSame(Body.homeBase, Engine.player.ahead);
        assertFalse(Engine.player.moving);
    }
}
