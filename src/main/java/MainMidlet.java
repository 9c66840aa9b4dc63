/*
 * Entry point: the first startApp stores the singleton and builds GameScreen, which shows itself;
 * later resumes skip this.
 */
import javax.microedition.midlet.MIDlet;

public class MainMidlet extends MIDlet{
	public static MainMidlet instance=null;
    public void destroyApp(boolean unconditional){
        instance=null;
    }
    public void pauseApp(){}
  public void startApp() {
		if (instance == null) {
			MainMidlet.instance = this;
		    try {
		    		new GameScreen(this);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
  }
}
