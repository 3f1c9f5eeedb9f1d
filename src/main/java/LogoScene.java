import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LogoScene implements Scene
{
	private Image logo;
	private int frameCounter;
	public final void load()
	{
		String imageName = "/logo" + GameCore.state + ".png";
		//load image for current stage
		logo = null;
		try
		{
			logo = DrawUtil.loadImage(imageName);
		}catch(Exception ignore){}
		//reset frame counter
		frameCounter = 0;
	}
	public final void update()
	{
		//did we skip all logos?
		if(logo == null)
		{
			//load about text
			GameCore.aboutText = DrawUtil.decodeUtf8(DrawUtil.readResource("/about.txt"));
			//leave the logo scene
			GameCore.switchScreen(2);
		}
		else
		{
			//wait for 20 frames or a key press
			if(frameCounter >= 20 || GameCore.isKeyPressed(-1))
			{
				//skip to next logo
				GameCore.changeState(GameCore.state + 1);
			}	
		}
		++frameCounter;
	}
	public final void render(Graphics graphics)
	{
		if(logo != null)
		{
			GameCore.clearScreen(graphics, -1);
			//draw logo
			DrawUtil.drawAlignedImage(graphics, logo, 0, 0, GameCore.screenWidth, GameCore.screenHeight, 0, Graphics.VCENTER | Graphics.HCENTER);
		}
	}
}
