package app.motion;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game's shared state, its fixed-point math (14 fraction bits), its resources and the
 * drawing helpers of the widgets.
 */
final class Engine {

    static Random random = new Random();

    // the table's screen origin: screen x is originX + (posX >> 14), screen y originY - (posY >> 14)
    static int originX;
    static int originY;
    static Body player;
    static Body aimTarget;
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
    static int timer;
    // milliseconds a frame
    static int tick = 50;
    static boolean dragDone;
    // the six pockets
    static Body[] balls = new Body[6];
    static int[] ballColors = {0xffffff, 0xffd700, 0x1030c0, 0xd01010, 0x602080, 0xff7000, 0x108030,
            0x801818, 0x101010, 0xffd700, 0x1030c0, 0xd01010, 0x602080, 0xff7000, 0x108030, 0x801818};
    static int markerColor = 0xf0f0d8;
    static int ghostColor = 0x808080;
    static int ghostSize = 7;
    static int gameMode;
    static boolean damped = true;
    static boolean avoidRange = true;
    static boolean edgeCheck = true;
    static boolean paused;
    static boolean fullRedraw = true;
    static int frameCounter;
    static boolean hintShown;
    static Graphics bufferGraphics;
    static int[] paletteIndices = {0};
    static int paletteSlot;
    static byte[] paletteData;
    static String[] texts = new String[16];
    static int[] digitImages = {110, 111, 112, 113, 114, 115, 116, 117, 118, 119};
    static int[] previewRect = new int[4];
    static int barcodeOffset;
    static int bubbleStep;
    private static Font font = Font.getDefaultFont();
    private static byte[][] resources = new byte[256][];
    private static boolean[] requested = new boolean[256];
    private static Image[] images = new Image[256];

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

    static void scaleVec(int[] v, int s) {
        v[0] = (int) ((long) v[0] * s >> 14);
        v[1] = (int) ((long) v[1] * s >> 14);
    }

    static int dot(int[] a, int[] b) {
        return (int) (((long) a[0] * b[0] + (long) a[1] * b[1]) >> 14);
    }

    static int lengthSq(int[] v) {
        return dot(v, v);
    }

    static int sqrtFix(int x) {
        return (int) Math.sqrt((double) ((long) x << 14));
    }

    static int length(int[] v) {
        return sqrtFix(lengthSq(v));
    }

    static void normalize(int[] v, int len) {
        v[0] = (int) (((long) v[0] << 14) / len);
        v[1] = (int) (((long) v[1] << 14) / len);
    }

    /** The perpendicular: (x, y) becomes (-y, x). */
    static void mirror(int[] v) {
        int x = v[0];
        v[0] = -v[1];
        v[1] = x;
    }

    // ===== Angles, 256 to a turn =====
    static int sine(int a) {
        return (int) (Math.sin((a & 255) * Math.PI / 128) * 16384);
    }

    static int cosine(int a) {
        return sine(a + 64);
    }

    static int angle(int y, int x) {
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
        return (data[offset] << 24) | ((data[offset + 1] & 255) << 16) | ((data[offset + 2] & 255) << 8)
                | (data[offset + 3] & 255);
    }

    static int blendColor(int rgb, int level) {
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
    static void updateBody(Body b, boolean preview) {
        setVector(b.velocity, dirVec[0], dirVec[1]);
        b.speed = Body.dampen(0, shotPower * 640);
        setVector(b.push, dirVec[0], dirVec[1]);
        scaleVec(b.push, spinFollow << 19);
        b.turn = spinSide << 11;
        if (!preview) {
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
        for (int id = 0; id < resources.length; id++) {
            if (!requested[id]) {
                resources[id] = null;
            } else if (resources[id] == null) {
                resources[id] = readResource(id);
            }
        }
    }

    static byte[] getResourceData(int id) {
        return resources[id];
    }

    static Image getImage(int id) {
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
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            in.close();
            return out.toByteArray();
        } catch (IOException e) {
            throw new RuntimeException("resource " + id + ": " + e);
        }
    }

    // ===== Drawing helpers =====
    static void setFont(int style) {
        font = Font.getFont(Font.FACE_PROPORTIONAL, style, Font.SIZE_SMALL);
    }

    /** Text in the given colour over a white shadow. */
    static void drawText(Graphics g, String text, int x, int y, int color) {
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
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        g.setColor(color);
        g.drawString(text, x, y, Graphics.TOP | Graphics.HCENTER);
    }

    static void drawBox(Graphics g, int x, int y, int w, int h, int color) {
        g.setColor(color);
        g.drawRect(x, y, w - 1, h - 1);
    }

    static void fillBox(Graphics g, int x, int y, int w, int h, int fillColor, int lineColor) {
        g.setColor(fillColor);
        g.fillRect(x, y, w, h);
        drawBox(g, x, y, w, h, lineColor);
    }

    static void drawImageAt(int id, int x, int y) {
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
                RenderItem.drawBall(g, b.phase, x + ((b.phase - 1) >> 3) * 14, y + ((b.phase - 1) & 7) * 14, 12);
            }
        }
    }
}
