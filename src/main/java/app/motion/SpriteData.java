package app.motion;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

/**
 * A sprite's layout, read from its resource: the slot index, then the modules (a count, then
 * 3 bytes each: x in the strip, width, height), the frames (a count, then 2 bytes each: ticks
 * and part count, then each frame's parts, 4 bytes each: dx, dy, module, flips) and the
 * animations (a count, then each one's frame count and frame ids).
 */
final class SpriteData {

    static SpriteData[] instances = new SpriteData[4];
    // part transform bit 1 mirrors x, bit 2 mirrors y
    private static final int[] TRANSFORMS = {Sprite.TRANS_NONE, Sprite.TRANS_MIRROR,
            Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_ROT180};
    int index;
    byte[] modules;
    byte[] frameInfo;
    byte[][] frameParts;
    byte[][] animations;
    /**
     * The read position is shared by load and take, so only one load may run at a time.
     */
    private static int offset;

    static SpriteData load(byte[] data) {
        SpriteData sprite = new SpriteData();
        offset = 0;
        // The slot index is a signed byte and must be 0..3 to fit instances.
        sprite.index = data[offset++];
        sprite.modules = take(data, (data[offset++] & 255) * 3);
        int frames = data[offset++] & 255;
        sprite.frameInfo = take(data, frames * 2);
        sprite.frameParts = new byte[frames][];
        for (int i = 0; i < frames; i++) {
            sprite.frameParts[i] = take(data, (sprite.frameInfo[i * 2 + 1] & 255) * 4);
        }
        sprite.animations = new byte[data[offset++] & 255][];
        for (int i = 0; i < sprite.animations.length; i++) {
            // Each animation keeps its count byte: a count of 3 takes 4 bytes, the count and three
            // frame ids.
            sprite.animations[i] = take(data, (data[offset] & 255) + 1);
        }
        instances[sprite.index] = sprite;
        return sprite;
    }

    private static byte[] take(byte[] data, int length) {
        byte[] part = new byte[length];
        System.arraycopy(data, offset, part, 0, length);
        offset += length;
        return part;
    }

    final void drawModule(RenderItem item, int module, int x, int y, int transform, Graphics g) {
        // Modules lie side by side in one strip, so the source y is always 0. Flip bits 1 and 2
        // together make a 180-degree turn.
        g.drawRegion(item.image, modules[module * 3] & 255, 0, modules[module * 3 + 1] & 255,
                modules[module * 3 + 2] & 255, TRANSFORMS[transform & 3], x, y, Graphics.TOP | Graphics.LEFT);
    }
}
