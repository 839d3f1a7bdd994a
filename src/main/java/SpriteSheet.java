import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An image cut into equal frames, numbered left to right, then top to bottom
 */
public class SpriteSheet {

    public Image image;

    /**
     * Size of one frame
     */
    public int width;

    public int height;

    /**
     * The point of the frame that lands on the x, y given to draw
     */
    public int anchorX = 0;

    public int anchorY = 0;

    /**
     * Frame sequences, and the current step of each
     */
    public int[][] sequences;

    public int[] steps;

    public SpriteSheet(Image image, int frameWidth, int frameHeight) {
        this.image = image;
        this.width = frameWidth;
        this.height = frameHeight;
    }

    public void setAnchor(int x, int y) {
        anchorX = x;
        anchorY = y;
    }

    public void setFrames(int[][] sequences) {
        this.sequences = sequences;
        // One step counter per sequence, each starting at step 0.
        steps = new int[sequences.length];
    }

    /**
     * Draw one frame; a frame past the image draws nothing
     */
    public void draw(Graphics g, int x, int y, int frame) {
        // Frame f sits at column f % columns, row f / columns; with a 96 wide image and 32 wide
        // frames, frame 4 is column 1, row 1.
        int columns = image.getWidth() / width;
        int left = x - anchorX;
        int top = y - anchorY;
        // The caller's clip is saved so it can be put back after drawing.
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        // clipRect intersects with the current clip, so only the frame's rectangle inside the old
        // clip is drawn.
        g.clipRect(left, top, width, height);
        g.drawImage(image, left - frame % columns * width, top - frame / columns * height, Graphics.LEFT | Graphics.TOP);
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Draw the current step of sequence n, or frame n where no sequences are set
     */
    public void drawFrame(Graphics g, int x, int y, int n) {
        if (sequences == null) {
            draw(g, x, y, n);
        } else {
            // n must be below the number of sequences set.
            draw(g, x, y, sequences[n][steps[n]]);
        }
    }

    /**
     * Move sequence n on by one step
     */
    public void advance(int n) {
        // Wraps to step 0 after the last; only valid once setFrames has run.
        steps[n] = (steps[n] + 1) % sequences[n].length;
    }
}
