import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class StartTest {
    @Test
    public void bootRunsTheSplashAndReachesTheTitle() throws Exception {
        GameCanvas canvas = Game.boot();
        Game.waitState(7);
        assertEquals(7, canvas.currentState);
        // The title menu was built and starts on its first entry.
        assertEquals(7, canvas.menuOffsets.length);
    }

    /**
     * chunks.ani holds its image names first; its one piece shows region 0 (2x2 of a red image),
     * drawn from the source image before loadImages and from the cut image after it.
     */
    @Test
    public void anAnimationDrawsRegionZeroBeforeAndAfterItsImagesAreCut() throws Exception {
        Game.boot();
        Animation animation = new Animation("chunks.ani");
        assertEquals(0xFF0000, pieceColour(animation));
        animation.loadImages("");
        assertEquals(0xFF0000, pieceColour(animation));
    }

    private static int pieceColour(Animation animation) {
        Image image = Image.createImage(4, 4);
        animation.draw(image.getGraphics(), (byte) 0, (short) 0, (short) 1, (short) 1);
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, 2, 2, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }
}
