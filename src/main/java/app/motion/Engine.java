/*
 * Builds the pool table, runs the game loop and keeps all game state in static fields shared with
 * Body and RenderItem. newGame sets up the table in a fixed order: twelve knuckle anchors,
 * twenty-four cushion walls (slots 0..17 for the pocket jaws and back walls, 18..23 for the
 * rails), six pockets, the rack and the cue ball, then the cue, hand and screen items. run calls
 * frame once every tick milliseconds. frame steps the bodies, reads the key bits that keyPressed
 * and keyReleased collect, and moves Level.current through states 9 (aim), 20 (balls rolling) and
 * 21 (ball in hand). Positions are 14-bit fixed point, with table y negated so that up the screen
 * is positive.
 */
package app.motion;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game's screen and frame, its shared state, its fixed-point math (14 fraction bits), its
 * resources and the drawing helpers of the widgets.
 */
final class Engine extends Canvas implements Runnable {

    static Random random = new Random();

    // the table's screen origin: screen x is originX + (posX >> 14), screen y originY - (posY >> 14)
    static int originX;
    static int originY;
    /**
     * The cue ball, number 0, placed on the head spot by newGame.
     */
    static Body player;
    static Body aimTarget;
    /**
     * Set whenever the direction or power changes, and by startAim, so it starts out true for the
     * first aim.
     */
    static boolean aimChanged = true;
    static boolean aimHit;
    static int aimState;
    static boolean aimVisible;
    static int aimX;
    static int aimY;
    static int cueX;
    static int cueY;
    static int targetX;
    static int targetY;
    /**
     * A unit vector of length 16384. It starts along positive table y, which points up the screen
     * from the cue ball at HEAD_Y towards the rack at FOOT_Y.
     */
    static int[] dirVec = makeVec(0, 16384);
    // 0..16384, a full-power shot rolls 640 pixels
    static int shotPower = 8192;
    // follow (+) or draw (-) and side spin, -3..3
    static int spinFollow;
    static int spinSide;
    // 0..8192; a tilted shot jumps for tilt / 16 time units
    static int tilt;
    static int zoom;
    static boolean fastMode;
    /**
     * Set to 1000 at the strike.
     */
    static int timer;
    // milliseconds a frame
    static int tick = 50;
    static boolean dragDone;
    // the six pockets
    static Body[] pockets = new Body[6];
    /**
     * Indexed by ball number, with 0 for the cue ball; numbers 9..15 repeat the colours of 1..7.
     */
    static int[] ballColors = {0xffffff, 0xffd700, 0x1030c0, 0xd01010, 0x602080, 0xff7000, 0x108030,
            0x801818, 0x101010, 0xffd700, 0x1030c0, 0xd01010, 0x602080, 0xff7000, 0x108030, 0x801818};
    static int markerColor = 0xf0f0d8;
    static int ghostColor = 0x808080;
    static int ghostSize = 7;
    static int gameMode;
    static boolean damped = true;
    // culling for short steps: off, since the aim preview casts steps longer than they allow for
    static boolean avoidRange;
    static boolean edgeCheck;
    static boolean paused;
    static boolean fullRedraw = true;
    static int frameCounter;
    static boolean hintShown;
    static Graphics bufferGraphics;
    /**
     * newGame loads the palette paletteIndices[paletteSlot], so paletteSlot must index this array.
     */
    static int[] paletteIndices = {0};
    static int paletteSlot;
    static byte[] paletteData;
    static String[] texts = new String[16];
    static int[] digitImages = {110, 111, 112, 113, 114, 115, 116, 117, 118, 119};
    static int[] previewRect = new int[4];
    static int barcodeOffset;
    static int bubbleStep;
    private static Font font = Font.getDefaultFont();
    /**
     * These three tables are indexed by resource id, so ids must lie in 0..255.
     */
    private static byte[][] resources = new byte[256][];
    private static boolean[] requested = new boolean[256];
    private static Image[] images = new Image[256];
    /**
     * The render item's variant holds the stroke sub-state that frame reads: 5, 8 and 9 while
     * aiming, then 3, 4, 10 and 11.
     */
    static Body cue;
    static Body hand;
    // keys held down, and keys pressed since the last frame: bit n is game action n, bit 16 + d the number key d
    static int held;
    static int pressed;
    /**
     * Counts consecutive frames with left or right held; after 10 the turn step grows from 128 to
     * 1024.
     */
    private static int turnFrames;
    private static Image buffer;

    // The table in screen pixels: the twelve knuckles where the rails meet the jaws, clockwise from the
    // top rail's left end; rail 6 + k runs from knuckle 2k to 2k + 1.
    private static final int[] KNUCKLES = {24, 13, 92, 13, 101, 22, 101, 94, 101, 109, 101, 181, 92, 190, 24, 190,
            15, 181, 15, 109, 15, 94, 15, 22};
    // Each pocket L clockwise from the top right: its centre, then the back ends of its jaws from
    // knuckles 2L + 1 and 2L + 2; the back wall joins the two.
    private static final int[] POCKETS = {103, 11, 99, 6, 108, 15, 105, 101, 107, 96, 107, 107,
            103, 192, 108, 188, 99, 197, 13, 192, 17, 197, 8, 188, 11, 101, 9, 107, 9, 96, 13, 11, 8, 15, 17, 6};
    // the rack by rows from the apex, the 8 in the middle
    private static final int[] RACK = {1, 9, 2, 10, 8, 3, 11, 4, 12, 5, 13, 6, 14, 7, 15};
    /**
     * Table pixel rows of the rack apex and of the cue ball's start, and the table's middle
     * column.
     */
    private static final int FOOT_Y = 57;
    private static final int HEAD_Y = 146;
    private static final int CENTRE_X = 58;

    /**
     * newGame runs here, so the buffer exists before the first paint.
     */
    Engine() {
        setFullScreenMode(true);
        newGame();
    }

    // ===== The table =====
    static void newGame() {
        // The off-screen background: drawTable paints into it and paint copies it to the screen
        // each frame.
        buffer = Image.createImage(176, 220);
        bufferGraphics = buffer.getGraphics();
        Level.current = new Level();
        // stateIndex 0, 1 and 2 select 9, 20 and 21, the values that frame tests.
        Level.current.states = new int[]{9, 20, 21};
        RenderItem.loadPalette(paletteIndices[paletteSlot]);
        for (int k = 0; k < 12; k++) {
            Body.anchors[k] = new Body(16, null);
            // Pixel y is negated, as it is for every table position.
            Body.anchors[k].setPosition(KNUCKLES[k * 2] << 14, -(KNUCKLES[k * 2 + 1] << 14));
        }
        for (int k = 0; k < 6; k++) {
            // The inside point is the table centre (58, 101), so each rail's normal faces off the
            // felt.
            Body.slots[18 + k] = wall(2 * k, 2 * k + 1, CENTRE_X, (FOOT_Y + HEAD_Y) / 2);
        }
        for (int L = 0; L < 6; L++) {
            int[] p = POCKETS;
            int i = L * 6;
            pockets[L] = new Body(2, null);
            pockets[L].setPosition(p[i] << 14, -(p[i + 1] << 14));
            // Jaw 3L runs from knuckle 2L + 1 back into the pocket. Its inside point is the pocket
            // centre, so the normal faces away from that centre.
            Body.slots[3 * L] = wall(KNUCKLES[(2 * L + 1) * 2], KNUCKLES[(2 * L + 1) * 2 + 1], p[i + 2], p[i + 3], p[i], p[i + 1]);
            // The modulo wraps pocket 5's second jaw onto knuckle 0, the top rail's left end at
            // (24, 13).
            int k = (2 * L + 2) % 12;
            Body.slots[3 * L + 1] = wall(KNUCKLES[k * 2], KNUCKLES[k * 2 + 1], p[i + 4], p[i + 5], p[i], p[i + 1]);
            Body.slots[3 * L + 2] = wall(p[i + 2], p[i + 3], p[i + 4], p[i + 5], p[i], p[i + 1]);
        }
        // balls 6.6 apart: 3.3 across (54067) and 5.72 up a row (93716)
        for (int n = 0, row = 0; row < 5; row++) {
            for (int i = 0; i <= row; i++, n++) {
                // (2i - row) counts half-spacings from the centre column; in row 2, for instance,
                // i = 0, 1, 2 gives -2, 0, 2, that is x = 58 - 6.6, 58 and 58 + 6.6. Adding row *
                // 93716 to the negated y moves each row up the screen, away from the cue ball.
                ball(RACK[n], (CENTRE_X << 14) + (2 * i - row) * 54067, -(FOOT_Y << 14) + row * 93716);
            }
        }
        player = ball(0, CENTRE_X << 14, -(HEAD_Y << 14));
        RenderItem item = new RenderItem();
        item.setup(24, 0, 0, 0, 5, -1, 0, 1, true);
        cue = new Body(512, item);
        item = new RenderItem();
        item.setup(83, 0, 0, 0, 0, -1, 1, 1, true);
        item.show();
        item = new RenderItem();
        item.setup(27, 120, 76, 0, 0, -1, 0, 2, true);
        item.show();
        item = new RenderItem();
        item.setup(43, 134, 12, 0, 0, -1, 1, 2, true);
        item.show();
        item = new RenderItem(102, 103);
        item.setup(66, CENTRE_X, 210, -99, 0, -99, 3, 1, true);
        hand = new Body(0, item);
        // Leaves the game at stateIndex 0, aiming.
        startAim();
    }

    private static Body wall(int from, int to, int insideX, int insideY) {
        return wall(KNUCKLES[from * 2], KNUCKLES[from * 2 + 1], KNUCKLES[to * 2], KNUCKLES[to * 2 + 1], insideX, insideY);
    }

    /** A cushion wall between two table pixels, its unit normal pointing away from the inside point. */
    private static Body wall(int x1, int y1, int x2, int y2, int insideX, int insideY) {
        Body w = new Body(8, null);
        setVector(w.aim, x1 << 14, -(y1 << 14));
        setVector(w.anchor, x2 << 14, -(y2 << 14));
        // (dy, dx) in pixels is perpendicular to the edge once y is negated. For the top rail,
        // from (24, 13) to (92, 13), it is (0, 68) and normalizes to (0, 16384).
        setVector(w.heading, (y2 - y1) << 14, (x2 - x1) << 14);
        normalize(w.heading, length(w.heading));
        // The sign of this cross product tells which side of the edge the inside point lies on.
        // For the top rail with inside point (58, 101) it is 0 * 34 - 68 * 88 < 0, so (0, 16384)
        // is kept, pointing up the screen and away from the felt; otherwise scaling by -16384
        // (that is -1.0) flips it.
        if ((y2 - y1) * (insideX - x1) - (x2 - x1) * (insideY - y1) > 0) {
            scaleVec(w.heading, -16384);
        }
        return w;
    }

    private static Body ball(int number, int x, int y) {
        RenderItem item = new RenderItem(100, 101);
        item.setup(number, 0, 0, -99, 2, -99, 1, 0, true);
        item.show();
        // Each ball is built already shown, at its position.
        Body b = new Body(1, item);
        b.setPosition(x, y);
        b.update();
        return b;
    }

    /** The background: rails, felt, the pockets' mouths, black pockets and cushions, then the stamps. */
    static void drawTable() {
        Graphics g = bufferGraphics;
        g.setClip(0, 0, 176, 220);
        g.setColor(0x5a3418);
        g.fillRect(0, 0, 176, 220);
        RenderItem.drawEdges();
        // Set again so the felt fill covers the buffer whatever clip drawEdges leaves.
        g.setClip(0, 0, 176, 220);
        g.setColor(0x106830);
        // 87 by 178 pixels from (15, 13) reaches x 101 and y 190, the knuckles' outer extent.
        g.fillRect(originX + 15, originY + 13, 87, 178);
        // Each mouth is the quad from knuckle 2L + 1 (a) through the two jaw back ends (c, d) to
        // knuckle 2L + 2 (b), filled in the felt colour as two triangles.
        for (int L = 0; L < 6; L++) {
            int[] a = Body.slots[3 * L].aim;
            int[] b = Body.slots[3 * L + 1].aim;
            int[] c = Body.slots[3 * L + 2].aim;
            int[] d = Body.slots[3 * L + 2].anchor;
            g.fillTriangle(x(a), y(a), x(c), y(c), x(d), y(d));
            g.fillTriangle(x(a), y(a), x(d), y(d), x(b), y(b));
        }
        g.setColor(0);
        for (int L = 0; L < 6; L++) {
            // A 10-pixel disc around each pocket centre, shifted one pixel right and down.
            g.fillArc(originX + (pockets[L].posX >> 14) - 5 + 1, originY + (-pockets[L].posY >> 14) - 5 + 1, 10, 10, 0, 360);
        }
        g.setColor(0x30b060);
        for (int j = 0; j < 24; j++) {
            g.drawLine(x(Body.slots[j].aim), y(Body.slots[j].aim), x(Body.slots[j].anchor), y(Body.slots[j].anchor));
        }
        RenderItem.renderAll(bufferGraphics, false);
    }

    /**
     * These two convert fixed-point table vectors to buffer pixels; y flips sign.
     */
    private static int x(int[] v) {
        return originX + (v[0] >> 14);
    }

    private static int y(int[] v) {
        return originY - (v[1] >> 14);
    }

    // ===== The frame and the play flow =====
    public void run() {
        // Keeps a steady cadence by sleeping whatever is left of tick, at least 1 ms. With tick
        // 50, a 30 ms frame sleeps 20, and a 60 ms frame gives rest -10 and sleeps 1. While paused
        // the loop still wakes every tick; an interrupt ends it.
        while (true) {
            long start = System.currentTimeMillis();
            if (!paused) {
                frame();
                repaint();
                serviceRepaints();
            }
            long rest = tick - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(rest > 1 ? rest : 1);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    static void frame() {
        frameCounter++;
        // Adding pressed means a key pressed and released within one frame still counts once; taps
        // holds only the new presses.
        int keys = held | pressed;
        int taps = pressed;
        pressed = 0;
        int state = Level.current.states[Level.current.stateIndex];
        // Cleared before stepping, so a zero afterwards means no step set a bit this frame; that
        // is how state 20 decides the shot is over.
        Body.mask = 0;
        Body.stepAll(tick);
        cue.update();
        if (state == 21) {
            hand.update();
        }
        int stroke = cue.unit.variant;
        if (state == 9 && (stroke == 5 || stroke == 8 || stroke == 9)) {
            aim(keys, taps);
        } else if (stroke == 3 && zoom >= 131072 + (shotPower << 4)) {
            cue.unit.setVariant(4);
        } else if (stroke == 4 && zoom == 53248) {
            // the tip has reached the ball
            loadShot(player, false);
            timer = 1000;
            cue.unit.setVariant(10);
            aimVisible = false;
            // stateIndex 1 is state 20, rolling.
            setState(1);
        } else if (stroke == 11) {
            cue.unit.hide();
        }
        // The shot ends with ball in hand if the cue ball was pocketed, otherwise with a new aim.
        if (state == 20 && Body.mask == 0) {
            if (player.docked) {
                ballInHand();
            } else {
                startAim();
            }
        } else if (state == 21 && hand.unit.variant == 1) {
            placeBall(keys, taps);
        }
        RenderItem.renderAll(null, true);
    }

    private static void aim(int keys, int taps) {
        // Rotating by (x, y) -> (-y, x) turns counterclockwise in table space, so left turns the
        // aim left on screen. From (0, 16384), a tap adds (-128, 0), about 0.45 degrees before
        // renormalizing; after 10 held frames it adds 1024, about 3.6 degrees.
        if ((keys & (1 << LEFT | 1 << RIGHT)) != 0) {
            // turn along the perpendicular, finer for a tap, faster when held
            int[] side = copyVec(dirVec);
            perpendicular(side);
            scaleVec(side, ((keys & 1 << LEFT) != 0 ? 1 : -1) * (++turnFrames > 10 ? 1024 : 128));
            addVec(dirVec, side);
            normalize(dirVec, length(dirVec));
            aimChanged = true;
        } else {
            turnFrames = 0;
        }
        // Stroke codes: 9 raises the power, 8 lowers it, 5 is idle.
        int stroke = 5;
        if ((keys & 1 << UP) != 0 && shotPower < 16384) {
            stroke = 9;
        } else if ((keys & 1 << DOWN) != 0 && shotPower > 0) {
            stroke = 8;
        }
        if (stroke != 5) {
            // 2048 a frame, so a held key goes from 0 to full power in 8 frames.
            shotPower = clamp(shotPower + (stroke == 9 ? 2048 : -2048), 0, 16384);
            aimChanged = true;
        }
        // The variant is set only on a change.
        if (stroke != cue.unit.variant) {
            cue.unit.setVariant(stroke);
        }
        // Number keys act only on taps, so holding one does not repeat. 2/8 give follow/draw, 6/4
        // side spin, and 3/1 tilt in steps of 2048, which reaches 8192 in four taps.
        spinFollow = clamp(spinFollow + key(taps, 2) - key(taps, 8), -3, 3);
        spinSide = clamp(spinSide + key(taps, 6) - key(taps, 4), -3, 3);
        tilt = clamp(tilt + (key(taps, 3) - key(taps, 1)) * 2048, 0, 8192);
        // Checked last, so fire overrides this frame's power variant.
        if ((taps & 1 << FIRE) != 0) {
            cue.unit.setVariant(3);
        }
    }

    private static int key(int keys, int digit) {
        return (keys >> (16 + digit)) & 1;
    }

    private static int clamp(int value, int min, int max) {
        return value < min ? min : (value > max ? max : value);
    }

    /**
     * Every state change redraws the background buffer.
     */
    private static void setState(int index) {
        Level.current.stateIndex = index;
        drawTable();
    }

    private static void startAim() {
        hintShown = false;
        RenderItem.alpha = 255;
        cue.unit.setVariant(5);
        cue.unit.show();
        aimVisible = true;
        aimChanged = true;
        setState(0);
    }

    /** The pocketed cue ball comes back, hidden until the hand has flown to it. */
    private static void ballInHand() {
        // State 21. The pocketed flags and motion are cleared and the ball is hidden, with its
        // placement point (player.aim) on the head spot.
        setState(2);
        player.docked = false;
        player.sinking = false;
        player.target = null;
        player.speed = 0;
        setVector(player.push, 0, 0);
        player.unit.visible = false;
        player.unit.show();
        setVector(player.aim, CENTRE_X << 14, -(HEAD_Y << 14));
        dragDone = false;
        hand.unit.setVariant(0);
        hand.unit.show();
    }

    private static void placeBall(int keys, int taps) {
        // Moves the placement point one pixel a frame per held direction. The clamps keep it at x
        // 18.25..97.75 and y 16.25..186.75 in pixels, 3.25 inside the knuckle lines.
        int dx = ((keys >> RIGHT) & 1) - ((keys >> LEFT) & 1);
        int dy = ((keys >> UP) & 1) - ((keys >> DOWN) & 1);
        if (dx != 0 || dy != 0) {
            // inside the cushions, as stepPhysics bounds the playfield
            setVector(player.aim, clamp(player.aim[0] + (dx << 14), 299008, 1601536),
                    clamp(player.aim[1] + (dy << 14), -3059712, -266240));
            dragDone = false;
        }
        // Placing needs the hand to have finished moving (dragDone) and hasClearPath to find the
        // spot clear.
        if ((taps & 1 << FIRE) != 0 && dragDone && Body.hasClearPath(player)) {
            hand.unit.hide();
            startAim();
        }
    }

    protected void paint(Graphics g) {
        g.setClip(0, 0, 176, 220);
        g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
        // Draws the moving items straight onto the screen over the copied background.
        RenderItem.renderAll(g, true);
    }

    protected void keyPressed(int keyCode) {
        int bit = keyBit(keyCode);
        held |= bit;
        pressed |= bit;
    }

    protected void keyReleased(int keyCode) {
        // Clears only held, so a short tap survives in pressed until the next frame reads it.
        held &= ~keyBit(keyCode);
    }

    private int keyBit(int keyCode) {
        // Number keys map to bits 16..25; every other key maps to its game-action bit, which is
        // bit 0 when the key has no action.
        return keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9 ? 1 << (16 + keyCode - KEY_NUM0) : 1 << getGameAction(keyCode);
    }

    // ===== Vectors =====
    static int[] makeVec(int x, int y) {
        return new int[]{x, y};
    }

    static int[] copyVec(int[] v) {
        return new int[]{v[0], v[1]};
    }

    static void setVector(int[] v, int x, int y) {
        v[0] = x;
        v[1] = y;
    }

    static void addVec(int[] a, int[] b) {
        a[0] += b[0];
        a[1] += b[1];
    }

    static void subtract(int[] a, int[] b) {
        a[0] -= b[0];
        a[1] -= b[1];
    }

    /**
     * s is fixed point, so 16384 keeps v and -16384 negates it; the long product avoids overflow
     * before the shift.
     */
    static void scaleVec(int[] v, int s) {
        v[0] = (int) ((long) v[0] * s >> 14);
        v[1] = (int) ((long) v[1] * s >> 14);
    }

    static int dot(int[] a, int[] b) {
        return (int) (((long) a[0] * b[0] + (long) a[1] * b[1]) >> 14);
    }

    /** dot(v, v), rounded up, so that a vector that is not zero never has a zero length. */
    static int lengthSq(int[] v) {
        // Adding 16383 before the shift makes any nonzero square at least 1, so length is then at
        // least 128 and normalize never divides by zero.
        return (int) (((long) v[0] * v[0] + (long) v[1] * v[1] + 16383) >> 14);
    }

    static int sqrtFix(int x) {
        // Shifting left by 14 before the root keeps the result in fixed point: 16384 (1.0) gives
        // sqrt(2^28) = 16384.
        return (int) Math.sqrt((double) ((long) x << 14));
    }

    static int length(int[] v) {
        return sqrtFix(lengthSq(v));
    }

    static void normalize(int[] v, int len) {
        // Divides by len, so len must not be zero.
        v[0] = (int) (((long) v[0] << 14) / len);
        v[1] = (int) (((long) v[1] << 14) / len);
    }

    /** (x, y) becomes (-y, x). */
    static void perpendicular(int[] v) {
        int x = v[0];
        v[0] = -v[1];
        v[1] = x;
    }

    // ===== Angles, 256 to a turn =====
    static int sine(int a) {
        // Masking with 255 wraps any angle; a = 64 gives 16384.
        return (int) (Math.sin((a & 255) * Math.PI / 128) * 16384);
    }

    static int cosine(int a) {
        return sine(a + 64);
    }

    static int angle(int y, int x) {
        // Tries all 256 directions and keeps the one with the largest projection of (x, y); ties
        // keep the lowest angle, so (0, 0) gives 0.
        int best = 0;
        long bestDot = Long.MIN_VALUE;
        for (int a = 0; a < 256; a++) {
            long d = (long) x * cosine(a) + (long) y * sine(a);
            if (d > bestDot) {
                bestDot = d;
                best = a;
            }
        }
        return best;
    }

    static int readInt(byte[] data, int offset) {
        // Big-endian; the first byte keeps its sign.
        return (data[offset] << 24) | ((data[offset + 1] & 255) << 16) | ((data[offset + 2] & 255) << 8)
                | (data[offset + 3] & 255);
    }

    static int blendColor(int rgb, int level) {
        // Scales each channel by level / 255: 255 leaves the colour as it is, 0 gives black.
        return (((rgb >> 16) & 255) * level / 255 << 16) | (((rgb >> 8) & 255) * level / 255 << 8)
                | ((rgb & 255) * level / 255);
    }

    // ===== Bodies =====
    /** Records the contact on the moving body. */
    static void linkPair(Body a, Body b) {
        a.ahead = b;
    }

    /**
     * Loads the shot into b: the aim direction, the speed that rolls the power's distance, the
     * spin, and, unless it is the aim preview, the jump from the tilt.
     */
    static void loadShot(Body b, boolean preview) {
        setVector(b.velocity, dirVec[0], dirVec[1]);
        // At full power, 16384 * 640 is 640 << 14, 640 pixels; half power rolls 320.
        b.speed = Body.speedToRoll(0, shotPower * 640);
        setVector(b.push, dirVec[0], dirVec[1]);
        // spinFollow << 19 is the fixed-point factor 32 * spinFollow, so follow 3 makes push
        // dirVec times 96.
        scaleVec(b.push, spinFollow << 19);
        b.turn = spinSide << 11;
        if (!preview) {
            // Full tilt 8192 gives delay 512 and limit 170. In a preview, delay and limit keep
            // their earlier values.
            b.delay = tilt >> 4;
            b.limit = b.delay / 3;
        }
        b.updated = true;
    }

    // ===== Resources: a resource is the jar file named by its id =====
    static void requestResource(int id) {
        requested[id] = true;
    }

    static void releaseResource(int id) {
        requested[id] = false;
    }

    /** Reads the requested resources not yet held and drops the released ones; -1: every one. */
    static void loadResources(int group) {
        // Walks every id whatever group is.
        for (int id = 0; id < resources.length; id++) {
            if (!requested[id]) {
                resources[id] = null;
            } else if (resources[id] == null) {
                resources[id] = readResource(id);
            }
        }
    }

    static byte[] getResourceData(int id) {
        // Null until loadResources has read the id.
        return resources[id];
    }

    static Image getImage(int id) {
        // Images have their own cache, read directly whether or not the id was requested.
        if (images[id] == null) {
            byte[] data = readResource(id);
            images[id] = Image.createImage(data, 0, data.length);
        }
        return images[id];
    }

    private static byte[] readResource(int id) {
        try {
            InputStream in = Engine.class.getResourceAsStream("/" + id);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            // Copies in 1024-byte chunks until read returns no more bytes.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            in.close();
            return out.toByteArray();
        } catch (IOException e) {
            // The IOException becomes unchecked, with the id in the message.
            throw new RuntimeException("resource " + id + ": " + e);
        }
    }

    // ===== Drawing helpers =====
    static void setFont(int style) {
        font = Font.getFont(Font.FACE_PROPORTIONAL, style, Font.SIZE_SMALL);
    }

    /** Text in the given colour over a white shadow. */
    static void drawText(Graphics g, String text, int x, int y, int color) {
        // The white shadow is drawn first, one pixel down and right, so the coloured text lies on
        // top.
        drawTextNormal(g, text, x + 1, y + 1, 0xffffff);
        drawTextNormal(g, text, x, y, color);
    }

    static void drawTextNormal(Graphics g, String text, int x, int y, int color) {
        g.setFont(font);
        g.setColor(color);
        g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /** Text wrapped at word ends into width w, the lines gap pixels apart. */
    static void drawTextBlock(Graphics g, String text, int x, int y, int w, int color, int gap) {
        int start = 0;
        // Greedy wrap. end moves to each word end whose line still fits in w; the first overflow
        // after at least one word ends the line, so a single word wider than w gets a line of its
        // own. start = end + 1 steps over the space. For "ab cd" with room for "ab" only, the
        // lines are "ab" and "cd".
        while (start < text.length()) {
            int end = start;
            for (int next = start; next <= text.length(); next++) {
                if (next == text.length() || text.charAt(next) == ' ') {
                    if (next > start && font.substringWidth(text, start, next - start) > w && end > start) {
                        break;
                    }
                    end = next;
                }
            }
            drawTextNormal(g, text.substring(start, end), x, y, color);
            y += font.getHeight() + gap;
            start = end + 1;
        }
    }

    /** Small text centred on x. */
    static void drawSmallText(Graphics g, String text, int x, int y, int color) {
        // Uses the small system font, not the one chosen by setFont.
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        g.setColor(color);
        g.drawString(text, x, y, Graphics.TOP | Graphics.HCENTER);
    }

    static void drawBox(Graphics g, int x, int y, int w, int h, int color) {
        g.setColor(color);
        // Minus one, so the outline covers exactly w by h pixels.
        g.drawRect(x, y, w - 1, h - 1);
    }

    static void fillBox(Graphics g, int x, int y, int w, int h, int fillColor, int lineColor) {
        g.setColor(fillColor);
        g.fillRect(x, y, w, h);
        drawBox(g, x, y, w, h, lineColor);
    }

    static void drawImageAt(int id, int x, int y) {
        // Draws into the background buffer, not onto the screen.
        bufferGraphics.drawImage(getImage(id), x, y, Graphics.TOP | Graphics.LEFT);
    }

    static void drawScreen(Graphics g, int id) {
        g.setClip(0, 0, 176, 220);
        g.drawImage(getImage(id), 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    /** The side panel: the object balls still on the table, in two columns by number. */
    static void drawHud(Graphics g, int x, int y) {
        for (Body b = Body.unitHead; b != null; b = b.next) {
            if (b.phase > 0 && !b.docked) {
                // phase is the ball number. Balls 1..8 fill the first column and 9..15 the second,
                // 14 pixels apart; ball 9 goes to (x + 14, y).
                RenderItem.drawBall(g, b.phase, x + ((b.phase - 1) >> 3) * 14, y + ((b.phase - 1) & 7) * 14, 12);
            }
        }
    }
}
