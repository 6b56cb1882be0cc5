/*
 * Runs the startup splash as a state machine, one step per draw call. State 0 loads a logo on the
 * first call, then shows it until frameCount passes 10. State 1 plays an animation until draw
 * wraps to frame 0. State 2 shows text until command 5, 21 or 22. State 99 releases both resources
 * and asks GameCanvas to change state.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashScreen
{
	private byte state;
	private short animationFrame;
	private byte frameCount;
	private Animation animation;
	private Image logoImage;
	public static SplashScreen instance;
	
	public final void draw(Graphics g, byte command)
	{
		switch (state)
		{
			case 0: // 图片logo
				if (logoImage == null)
				{
					// The first call only loads and clears; the logo is drawn from the next call
					// on.
					logoImage = ResourceUtil.loadSprite("1001");
					GameCanvas.clearScreen(g, 0x00FFFFFF);
					break;
				}
				else
				{
					g.drawImage(logoImage, 120, 86, Graphics.HCENTER | Graphics.TOP);
					frameCount++;
					// frameCount is never reset, so state 1 keeps counting from 11.
					if (frameCount > 10)
					{
						logoImage = null;
						state = 1;
					}
					return;
				}
			
			case 1: // 游戏logo
				if (animation == null)
				{
					// Set up on the first state 1 call; playback begins on the next call.
					animation = new Animation("legame.ani");
					animation.loadImages("");
					animationFrame = 0;
					GameCanvas.clearScreen(g, 0);
					return;
				}
				GameCanvas.clearScreen(g, 0);
				animationFrame =
					animation.draw(g, (byte) 0, animationFrame, (short) 120, (short) 160);
				frameCount++;
				// draw returning 0 means the animation wrapped, which ends this screen.
				if (animationFrame == 0)
				{
					animation = null;
					state = 99;
				}
				return;
			
			case 2: // 占位符，等待用户输入
				GameCanvas.clearScreen(g, 0x00FFFFFF);
				GameCanvas.drawOutlinedText(g, "游戏LOGO", 120, 160,
					(byte) (Graphics.HCENTER | Graphics.TOP), 0x00000000, 0x00638BC0);
				if (command == 5 || command == 21 || command == 22)
				{
					state = 99;
					return;
				}
				break;
			
			case 99: // 结束，切换游戏状态
				animation = null;
				logoImage = null;
				GameCanvas.instance.changeState((byte) 7);
				break;
		}
	}
}
