import static org.junit.Assert.assertEquals;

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
}
