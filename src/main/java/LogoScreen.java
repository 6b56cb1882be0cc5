/*
 * Runs a splash screen as a small state machine, with one update call per frame. State 1 loads the
 * animation on its first call and only clears the screen. Later calls play sequence 0 at 88,104
 * until draw wraps back to frame 0. State 99 drops the animation and asks the canvas to change to
 * state 7.
 */
import javax.microedition.lcdui.Graphics;

public final class LogoScreen {

    static LogoScreen instance;
    private byte state;
    private byte tick;
    private Animation animation;
    private short frame;

    public final void update(Graphics g, byte command) {
        switch (state) {
            case 0:
                state = 1;
                break;
            case 1:
                if (animation == null) {
                    animation = new Animation("legame.ani");
                    animation.loadImages("");
                    frame = 0;

                    GameCanvas.clearScreen(g, 0);
                    break;
                }

                short centerX = 88;
                short centerY = 104;
                GameCanvas.clearScreen(g, 0);
                frame = animation.draw(g, (byte)0, frame, centerX, centerY);
                this.tick++;
                // A returned 0 means the sequence has wrapped, so the animation plays exactly
                // once.
                if (frame == 0) {
                    animation = null;
                    state = 99;
                    break;
                }
                break;
            case 2:
                GameCanvas.clearScreen(g, 0xFFFFFF);

                GameCanvas.drawOutlinedText(g, "游戏LOGO", 88, 104, (byte)17, 0, 0x638BC0);
                // Commands 5, 21 or 22 leave this screen.
                if (command == 5 || command == 21 || command == 22) {
                    state = 99;
                    break;
                }
                break;
            case 99:
                animation = null;
                GameCanvas.instance.changeState((byte)7);
                break;
            default:
                break;
        }
    }
}
