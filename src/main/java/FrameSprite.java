/*
 * Loads an animated sprite from a sheet image and a binary descriptor that share a base path. The
 * sheet is cut into equal cells, and a frame list is built from (cell, transform) pairs together
 * with a collision box. Animation steps through a sequence of indices into that frame list, and
 * paint draws frames[sequence[frameIndex]] at the sprite's position plus an offset. The copy
 * constructor shares the frames and sequence arrays instead of copying them.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public class FrameSprite {
    public Sprite[] frames;
    private byte[] sequence;
    public short frameIndex = 0;
    private short x = 0, y = 0;
    public boolean visible = true;
    public short layer = 0;
    public byte boxX = 0, boxY = 0, boxWidth, boxHeight;

    public FrameSprite(String spritePath) throws Exception {
        Sprite fullImage = new Sprite(spritePath + ".png");
        InputStream spriteData =
                GameScreen.openResource(spritePath + ".sprite");
        // Descriptor layout: frame count, frame width, frame height, then a source-cell byte and a
        // transform byte per frame, then box x, y, width and height, each taken from a single
        // read().
        byte frameCount = (byte) spriteData.read();
        byte frameWidth = (byte) spriteData.read(), frameHeight = (byte) spriteData.read();
        boxWidth = frameWidth;
        boxHeight = frameHeight;
        // Cells are numbered row by row: a 64x32 sheet with 16x16 frames gives framesX 4 and
        // framesY 2, so the cell in row 1, column 2 is rawIndex 6.
        int framesX = fullImage.frameWidth / frameWidth, framesY =
                fullImage.frameHeight / frameHeight;
        Sprite[] rawFrames = new Sprite[framesX * framesY];
        int rawIndex = 0;
        for (int y = 0; y < framesY; y++) {
            for (int x = 0; x < framesX; x++) {
                rawFrames[rawIndex] =
                        new Sprite(fullImage, x, y, frameWidth, frameHeight);
                rawIndex++;
            }
        }
        frames = new Sprite[frameCount];
        for (int i = 0; i < frameCount; i++) {
            int source = spriteData.read();
            int trans = spriteData.read();
            // A zero transform reuses the raw cell itself; any other value is passed to the Sprite
            // constructor with that cell.
            if (trans == 0) {
                frames[i] = rawFrames[source];
            } else {
                frames[i] = new Sprite(rawFrames[source], trans);
            }
        }
        // These replace the full-frame box set above with the box stored in the descriptor.
        boxX = (byte) spriteData.read();
        boxY = (byte) spriteData.read();
        boxWidth = (byte) spriteData.read();
        boxHeight = (byte) spriteData.read();
        spriteData.close();
        // The default sequence is 0 to frameCount-1, so nextFrame walks every frame in file order.
        sequence = new byte[frameCount];
        for (byte i = 0; i < frameCount; i++) {
            sequence[i] = i;
        }
    }

    public FrameSprite(FrameSprite s, short layer) {
        frames = s.frames;
        sequence = s.sequence;
        frameIndex = s.frameIndex;
        x = s.x;
        y = s.y;
        visible = s.visible;
        boxWidth = s.boxWidth;
        boxHeight = s.boxHeight;
        boxX = s.boxX;
        boxY = s.boxY;
        this.layer = layer;
    }

    public boolean collidesWith(FrameSprite s2) {
        int x1 = x + boxX, y1 = y + boxY, x2 = s2.x + s2.boxX, y2 =
                s2.y + s2.boxY;
        // Strict comparisons mean boxes that only touch do not collide: a box at x 0, width 10 and
        // one at x 10 fail x1 + boxWidth > x2.
        return (y1 < y2 + s2.boxHeight && y1 + boxHeight > y2 &&
                x1 < x2 + s2.boxWidth && x1 + boxWidth > x2);
    }

    // bit 4 swaps the axes, bit 1 mirrors horizontally, bit 2 vertically
    public void flip(int trans) {
        byte temp;
        // The swap runs before mirroring, so the mirror uses the swapped size; with frame width
        // 16, a box at x 2, width 10 mirrors to 16 - 2 - 10 = 4.
        if ((trans & 4) != 0) {
            temp = boxX;
            boxX = boxY;
            boxY = temp;
            temp = boxWidth;
            boxWidth = boxHeight;
            boxHeight = temp;
        }
        if ((trans & 1) != 0) {
            boxX = (byte) (getWidth() - boxX - boxWidth);
        }
        if ((trans & 2) != 0) {
            boxY = (byte) (getHeight() - boxY - boxHeight);
        }
    }

    public short getFrameCount() {
        // Counts entries of the current sequence, not of the frame array.
        return (short) sequence.length;
    }

    public short getWidth() {
        return frames[0].frameWidth;
    }

    public short getHeight() {
        return frames[0].frameHeight;
    }

    public void setFrameIndex(int f) {
        // Indices at or beyond the sequence length are ignored and the current index stays.
        if (f < sequence.length) {
            frameIndex = (byte) f;
        }
    }

    public void setPosition(int xp, int yp) {
        x = (short) xp;
        y = (short) yp;
    }

    public void nextFrame() {
        frameIndex++;
        if (frameIndex >= sequence.length) {
            frameIndex = 0;
        }
    }

    public void setSequence(byte[] s) {
        sequence = s;
        // Resetting keeps the index valid for a new, possibly shorter, sequence.
        frameIndex = 0;
    }

    public void paint(Graphics g, int xp, int yp) {
        if (visible) {
            // xp and yp act as a parent or camera offset added to the sprite's own position.
            xp += x;
            yp += y;
            frames[sequence[frameIndex]].draw(g, xp, yp);
        }
    }
}
