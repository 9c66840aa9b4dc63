import javax.microedition.lcdui.Graphics;

/**
 * Base for each screen of the game; GameScreen calls update() every frame and paint() on each
 * repaint.
 */
public class GameState{
	
	// For external use
	public static GameScreen game;
	
	/**
	 * Called when the state becomes current or the canvas is shown again; onHide() is called on
	 * the way out.
	 */
	public void onShow(){
	}
	
	public void onHide(){
	}
	
	/* Called by GameScreen on a regular basis to give the
	 * corresponding GameState the control. Moving the characters,
	 * checking key events etc. should be done here.
	 */
	public void update() throws Exception{
	}
	
	/* Called each time the screen needs to be updated (this is most
	 * likely with each update(), but can also be triggered by a
	 * repaint() call). In order to avoid screen flickering, this
	 * method should only draw graphics on the screen. No logical
	 * changes should take place.
	 */
	public void paint(Graphics g){
	}

	
	/**
	 * Frees the resources the state holds.
	 */
	public void release(){
	}
	
}
