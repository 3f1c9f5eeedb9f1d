import javax.microedition.lcdui.Graphics;

/** the scene interface */
public interface Scene
{
	/** loading tasks for this screen */
	void load();
	/** update tasks for this screen */
	void update();
	/** rendering tasks for this screen */
	void render(Graphics graphics);
}
