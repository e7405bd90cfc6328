package app.motion;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class RenderItemTest {

    static final byte[] SPRITE = {
        2,                  // slot
        1, 0, 3, 2,         // one module: x 0 in the strip, 3 x 2
        2, 1, 1, 1, 1,      // two frames: 1 tick and 1 part each
        2, 0, 0, 0,         // frame 0: dx 2, dy 0, module 0, no flips
        -1, 1, 0, 1,        // frame 1: dx -1, dy 1, module 0, mirrored
        2, 2, 0, 1, 1, 1};  // two animations: frames 0 1, and frame 1

    @BeforeClass
    public static void host() {
        TestTable.host();
    }

    @Before
    public void emptyLayers() {
        // A fresh set of layers keeps items from earlier tests from being painted or ticked here.
        RenderItem.layers = new RenderItem[3];
    }

    /** A sprite item at (10, 5) whose strip has its left column in the colour. */
    static RenderItem item(int color, int priority) {
        Image strip = Image.createImage(3, 2);
        Graphics g = strip.getGraphics();
        g.setColor(color);
        // Only column 0 is coloured, so a mirrored strip shows up as the colour moving to the far
        // column.
        g.fillRect(0, 0, 1, 2);
        RenderItem item = new RenderItem();
        item.sprite = SpriteData.load(SPRITE);
        item.image = strip;
        item.setup(5, 10, 5, 0, 0, -1, priority, 0, true);
        item.show();
        return item;
    }

    /** A 60 x 50 screen in the background colour, painted by renderAll; its pixels row by row. */
    static int[] paint(int background) {
        Image screen = Image.createImage(60, 50);
        Graphics g = screen.getGraphics();
        g.setColor(background);
        g.fillRect(0, 0, 60, 50);
        RenderItem.renderAll(g, true);
        int[] rgb = new int[60 * 50];
        screen.getRGB(rgb, 0, 60, 0, 0, 60, 50);
        for (int i = 0; i < rgb.length; i++) {
            // getRGB returns the alpha byte too; masking it leaves plain RGB to compare with
            // colour constants.
            rgb[i] &= 0xffffff;
        }
        return rgb;
    }

    static int pixelAfterPaint(int x, int y) {
        // Rows are 60 pixels wide, so (x, y) sits at y * 60 + x.
        return paint(0xffffff)[y * 60 + x];
    }

    /** A widget item, set up and shown as a caller would. */
    static RenderItem widget(int imageId, int x, int y, int frame, int variant, int nextVariant) {
        RenderItem item = new RenderItem();
        item.setup(imageId, x, y, frame, variant, nextVariant, 0, 0, true);
        item.show();
        return item;
    }

    @Test
    public void loadReadsEverySection() {
        SpriteData s = SpriteData.load(SPRITE);
        assertSame(s, SpriteData.instances[2]);
        assertArrayEquals(new byte[]{0, 3, 2}, s.modules);
        assertArrayEquals(new byte[]{1, 1, 1, 1}, s.frameInfo);
        assertArrayEquals(new byte[]{-1, 1, 0, 1}, s.frameParts[1]);
        assertArrayEquals(new byte[]{1, 1}, s.animations[1]);
    }

    @Test
    public void setOrderKeepsTheLayerSortedByPriority() {
        RenderItem red = item(0xff0000, 1);
        item(0x0000ff, 2);
        // Both items cover (12, 5): x 10 plus dx 2. The higher priority paints last, so blue shows
        // until red moves to 3.
        assertEquals(0x0000ff, pixelAfterPaint(12, 5));
        red.setOrder(3, -1);
        assertEquals(0xff0000, pixelAfterPaint(12, 5));
    }

    @Test
    public void aMirroredItemDrawsItsPartOnTheOtherSide() {
        RenderItem item = item(0xff0000, 1);
        assertEquals(0xff0000, pixelAfterPaint(12, 5));
        item.setFlag(true, (byte) 1);
        // 10 - dx 2 - width 3 = 5; the strip is flipped, so its red column lands at 7
        assertEquals(0xff0000, pixelAfterPaint(7, 5));
        assertEquals(0xffffff, pixelAfterPaint(5, 5));
    }

    @Test
    public void anAnimationLoopsOrHoldsByLooping() {
        RenderItem item = item(0xff0000, 1);
        int[] frames = new int[3];
        for (int i = 0; i < 3; i++) {
            // A null Graphics still advances every animation by one tick; with one tick per frame,
            // animation 0 goes 1, 0, 1.
            RenderItem.renderAll(null, true);
            frames[i] = item.frame;
        }
        assertArrayEquals(new int[]{1, 0, 1}, frames);
        item.setVariant(0);
        // Without looping, the animation stops on its last frame, 1, and reports complete.
        item.looping = false;
        for (int i = 0; i < 3; i++) {
            RenderItem.renderAll(null, true);
        }
        assertEquals(1, item.frame);
        assertTrue(item.complete());
    }

    @Test
    public void theTextBlockWrapsWithinItsWidthAndThePanelBarIsBoxedOrFilled() {
        // text 1 in black, 40 pixels wide from x 2
        Engine.texts[1] = "one two three four";
        widget(79, 2, 3, 40, 1, 0);
        int[] screen = paint(0xffffff);
        int lines = 0;
        boolean inked = false;
        for (int y = 0; y < 50; y++) {
            boolean row = false;
            for (int x = 0; x < 60; x++) {
                if (screen[y * 60 + x] != 0xffffff) {
                    // Ink must stay left of x 42: the start at 2 plus the width of 40.
                    assertTrue("ink at x " + x, x < 42);
                    row = true;
                }
            }
            // A row with ink after a blank row starts a new line, so more than one line means the
            // text wrapped.
            lines += row && !inked ? 1 : 0;
            inked = row;
        }
        assertTrue(lines > 1);
        // a 20 x 10 bar at (5, 4) over blue: boxed with looping, filled white without
        emptyLayers();
        RenderItem bar = widget(55, 5, 4, 20, 10, -1);
        screen = paint(0x0000ff);
        // Row 4 is the bar's top edge, which is black; (10, 8) lies inside the box, where blue
        // shows through.
        assertEquals(0, screen[4 * 60 + 10]);
        assertEquals(0x0000ff, screen[8 * 60 + 10]);
        bar.looping = false;
        screen = paint(0x0000ff);
        assertEquals(0, screen[8 * 60 + 5]);
        assertEquals(0xffffff, screen[8 * 60 + 10]);
    }
}
