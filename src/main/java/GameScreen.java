import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

public class GameScreen extends com.nokia.mid.ui.FullCanvas implements CommandListener, Runnable{
	public static short
		refWidth,
		refHeight,
		screenWidth,
		screenHeight,
		centerX,
		centerY;
	private boolean run=false;
	public static MIDlet midlet;
    // Runtime information
	public Display display;
	private GameState lastGameState;
	private FrameSprite numberFont;
	public KeyInput menu;
	public HighScoreScreen highScoreScreen;
	public final static byte[] numberTable={0, 1, 2, 3, 4,// Remap 0-9 to symbols or digits
											5, 6, 7, 8, 9};
	public int keyState=-1;
	
	public static byte platform=0;
    public Displayable checkReturnScreen;
    public Command checkReturnBack;
	
	public static final String[] sounds={
		"main_theme",
		"bullet_hit",
		"ship_destroyed",
		"enemy_dies",
		"finish_level",
		"powerup",
		"extra_life",
		"warning"
	};

	/**
	 * Captures the canvas size once, loads texts before anything that asks for a label, then
	 * starts the game thread; any failure ends in an error alert.
	 */
	public GameScreen(MIDlet m_midlet) throws Exception{
		try{
			midlet=m_midlet;
			screenWidth=(short)this.getWidth();
			screenHeight=(short)this.getHeight();
			refWidth = screenWidth;
			centerX=(short)(screenWidth/2);
			refHeight = screenHeight;
			centerY=(short)(screenHeight/2);
			display=Display.getDisplay(midlet);
			GameState.game=this;

			TextResources.loadTexts("/local.bin");
			// Text 38 is the label for this Back command, so texts must be loaded before this
			// line.
			checkReturnBack = new Command(TextResources.getText(38), Command.BACK, 1);
			
			KeyInput.loadOptions();		// generate menu screen
			menu=new KeyInput();
			
			// The canvas is shown before the thread starts, so paint() draws the loading message
			// until run becomes true.
			display.setCurrent(this);
			(new Thread(this)).start();
		}catch(Exception e){
			showError(e.toString());
		}
	}

	public void showForm(String title, String body, Displayable returnScreen){
		checkReturnScreen=returnScreen;
		Form _form=new Form(title);
		_form.append(body);
		_form.setCommandListener(this);
		_form.addCommand(checkReturnBack);
		display.setCurrent(_form);
	}

	public void commandAction(Command cmd, Displayable dsp){
		if(cmd==checkReturnBack){
			display.setCurrent(checkReturnScreen);
		}
	}
	
   public void exit(){
    	MainMidlet.instance.notifyDestroyed();
    }
   
	/* Method by which a GameState will be notified about the
	 * GameScreen activating it. The GameState is responsible
	 * for initializing its parameters at this point (for example
	 * loading sprites, playing sound etc.).*/
	public void showNotify(){
		// Clears held keys, so a key released while another screen was showing does not stay set.
		keyState=0;
		if(lastGameState!=null)
			lastGameState.onShow();
	}
	public void hideNotify(){
		if(lastGameState!=null)
			lastGameState.onHide();
	}
	
	/* Called by a GameState in order to completely replace
	 * the current screen by another one. Replaces the
	 * current "screen" by a new one (which will be rendered). */
	public void setScreen(GameState gs){
        // lastGameState must be non-null here; it is set in run() before the loop starts.
        lastGameState.onHide();
        gs.onShow();
        lastGameState=gs;
	}

	/* Draws a string of decimal digits, using only symbols "0123456789".
	 * Other symbols are not rendered, but still take up space.
	 */
	public void drawDigits(Graphics g, String str, int posX, int posY){
		int index=0;
		char ch;
		byte digit;
		for (int i=0, n=str.length(); i<n; i++){
			ch=str.charAt(i);	// For each symbol...
			if(ch>='0' && ch<='9'){
				// Every entry of numberTable is 0-9, so the -1 check below never skips anything
				// with the current table.
				digit=numberTable[ch-'0'];
				if(digit!=-1){	// ...verify a valid symbol (0-9)...
					numberFont.setFrameIndex(digit);	// ...select the frame and draw.
					numberFont.paint(g, posX, posY);
				}
			}	// ...else simply skip the character and draw 
			// Advances for every character, so a skipped symbol still leaves a gap one digit wide.
			posX+=numberFont.getWidth();
		}
	}
	
	/* This is our main rendering method. It will be called
	 * automatically by the system to update the screen content. */
	public void paint(Graphics g){
		if(!run){
			// loading message
			g.setColor(0xffffff);
			g.fillRect(0,0,screenWidth,screenHeight);
			g.setColor(0x000000);
			g.drawString(TextResources.getText(42), screenWidth/2, (screenHeight-g.getFont().getHeight())/2, Graphics.HCENTER|Graphics.TOP);
		}else{
			lastGameState.paint(g);
		}
	}
	
	/* Maps a hardware key code to a corresponding GameAction. */
	public int getGameAction(int keyCode){
		// Results are bit flags combined into keyState: 1 up, 2 down, 4 left, 8 right, 16 fire,
		// 32 game A, 256 and 512 for key codes -6 and -7, 1024 for anything else.
		switch(keyCode){
		case -6:
			return 256;
		case -7:
            return 512;
		// Key code 48 ('0') acts as game A only when platform is 0; otherwise it falls through to
		// the standard mapping.
		case 48:
			if (platform == 0)
				return 32;
		}
		switch (super.getGameAction(keyCode)){	// direction keys
		case UP:
			return 1;
		case DOWN:
			return 2;
		case RIGHT:
			return 8;
		case LEFT:
			return 4;
		case FIRE:
			return 16;
		case GAME_A:
			return 32;
		default:
			return 1024;
		}
	}

	/* Handles key press events. The button will be marked as down. */
	public void keyPressed(int keyCode){
		// OR-ing the flag keeps several keys held at the same time.
		keyState|=(getGameAction(keyCode));
	}
	
	/* Handles key release events. The key state will be marked as up. */
	public void keyReleased(int keyCode){
		releaseKey((short)getGameAction(keyCode));
	}

	/* Marks the given keys as up. */
	public void releaseKey(short keys){
		keyState&=~keys;
	}
    
    public void showError(String str){
    	stopRunning();
    	Alert alert=new Alert("fatal error!", str, null, AlertType.ERROR);
    	alert.setTimeout(Alert.FOREVER);
    	display.setCurrent(alert);
    }
    
    public void stopRunning(){
    	run=false;
    	System.gc();
    }
	
	public void run(){
		try{
			String tmpStr=System.getProperty("microedition.platform");
			if (tmpStr != null) {
				tmpStr=tmpStr.trim();
				if (tmpStr.indexOf("3650") != -1)
					platform = 1;
				else if (tmpStr.toLowerCase().indexOf("n-gage") != -1)
					// N-gage
					platform = 2;
			}
			loadPak("/res2.pak");
			release();
			loadSounds();
			// Prepare the constant Sprites 
			numberFont = new FrameSprite("chars");
			highScoreScreen=new HighScoreScreen();
			lastGameState=new MapScene((byte)3);
			// And finally start the main loop
			run=true;
			repaint();
			serviceRepaints();
			// Fixed step of about 65 ms: sleeps only for the time update() left unused, so a 20 ms
			// update sleeps 45 ms and a slow update does not sleep at all.
			for(;run;){
				long entryTime=System.currentTimeMillis();
				lastGameState.update();
				int finishTime=(int)(System.currentTimeMillis()-entryTime);
				if(finishTime<65){
					try{
						Thread.sleep(65-finishTime);
					}catch (Exception e){
					}
				}
			}
		}catch (Exception e){
			e.printStackTrace();
			showError(e.toString());
		}
	}

	// this method does nothing; it's just a stub.
	public static void playSoundStub(int soundId){
	}
	
	public static void loadSounds(){
		int s=sounds.length;
		for(int i=0; i<s; i++){
			try{
				InputStream inputStream=openResource(sounds[i]+".mid");
				// Index i of players matches index i of sounds; a sound that fails to load leaves
				// a null entry, and startTrack swallows the resulting exception.
				players[i]=Manager.createPlayer(inputStream, "audio/midi");
				players[i].realize();
				players[i].prefetch();
			}catch(Exception e){
				e.printStackTrace();
			}

		}
	}

	public static void playSound(int soundId, int count){
		startTrack(soundId,count);
	}
	public static void stopSound(int soundId){
		stopTrack(soundId);
	}	
	
	public static Player[] players=new Player[sounds.length];
	public static Player currentPlayer;
	private static DataInputStream is=null;
	private static int leng=0;
	public static long millis=0;

	// Stops the main theme.
	public static void stopMusic(){
		stopSound(0);
	}

	public void release(){
	}

	// Cosine of 0..90 degrees, scaled by 1024.
	public static final int[] cosTable ={1024,1024,1023,1023,1022,1020,
					1018,1016,1014,1011,1008,1005,1002,998,994,989,984,979,974,968,962,
					956,949,943,935,928,920,912,904,896,887,878,868,859,849,839,828,
					818,807,796,784,773,761,749,737,724,711,698,685,672,658,644,
					630,616,602,587,573,558,543,527,512,496,481,465,449,433,416,400,
					384,367,350,333,316,299,282,265,248,230,213,195,178,160,143,
					125,107,89,71,54,36,18,0};

	public static void startTrack(int idx, int count){
		try{
			if(currentPlayer!=null){
				// Only one track plays at a time, so the current one is rewound before another
				// starts.
				currentPlayer.stop();
				currentPlayer.setMediaTime(0L);
			}
			// Track 0 (the theme) follows sound option 0; every other track follows option 1.
			if((idx==0 && KeyInput.isOptionOn((byte)0)) ||
			   (idx!=0 && KeyInput.isOptionOn((byte)1))){
				currentPlayer=players[idx];
				// A count of 0 means loop forever (-1).
				if(count==0){
					currentPlayer.setLoopCount(-1);
				}else{
					currentPlayer.setLoopCount(count);
				}
				currentPlayer.start();
			}
		}catch(Exception e) {
		}
	}

	public static void stopTrack(int idx){
		try{
			players[idx].stop();
			players[idx].setMediaTime(0L);
			if(currentPlayer==players[idx]) currentPlayer=null;
		}catch(Exception e){
		}
	}

	public static void loadPak(String fileName) throws Exception{
	}

	public static InputStream openResource(String s) throws Exception{
		return MainMidlet.instance.getClass().getResourceAsStream("/res/"+s);
	}

	public static void onHide(){}

	public static int multiply(int x, int y){
		// Product of two values with 10 fractional bits: each drops 5 bits, so the result is
		// about x*y/1024; for example 2048 * 3072 gives 6144.
		return (x>>5)*(y>>5);
	}	
	
	public static int scaleDown(int x, int y){
		// Divides x by y/1024 using integer parts; when y is below 1024 x is returned unchanged,
		// which avoids dividing by zero.
		return (y>>10)==0 ? x:x/(y>>10);
	}

	// Sine of an angle in degrees, scaled by 1024.
	public static int sine(int y){
		// For example 30 reads cosTable[60] = 512; 200 becomes 20 and returns -cosTable[70] =
		// -350.
		y=(y%360);
		if(y<180){
			if(y>90){
				return cosTable[y-90];
			}else{
				return cosTable[90-y];
			}
		}else{
			y-=180;
			if(y>90){
				return -cosTable[y-90];
			}else{
				return -cosTable[90-y];
			}
		}
	}

	public static int cosine(int y){
		y=(y%360);
		if(y<180){
			if(y>90){
				return -cosTable[180-y];
			}else{
				return cosTable[y];
			}
		}else{
			y-=180;
			if(y>90){
				return cosTable[180-y];
			}else{
				return -cosTable[y];
			}
		}
	}

	public static int sqrt(int y){
		// Newton iteration in 1024 fixed point: eight rounds of sqrt = (sqrt + y/sqrt) / 2,
		// starting from (y + 1024) / 2.
		int sqrt=((y+1024)>>1);
		for(int i=0; i<8; i++){
			sqrt=((sqrt+scaleDown(y, sqrt))>>1);
		}
		return sqrt;
	}
	
	// Wraps text to the given width; wide (CJK) characters may break anywhere.
	public static String[] wrapText(String str, final int width, final Font f){
		Vector olist=new Vector();
		String text=str;
		String outputLine=null;
		String lastLine=null;
		int lineStart=0;
		int lineEnd;
		int prevEnd;
		int nextBreak;
		int len=text.length();
		
		do{
			lineEnd=lineStart;
			// An explicit newline always ends the line, even when more text would fit.
			nextBreak=text.indexOf('\n', lineEnd);
			do{
				prevEnd=lineEnd;
				lastLine=outputLine;
				lineEnd = findLineBreak(text, lineEnd);
				if(nextBreak>-1 && nextBreak<lineEnd)
					lineEnd=nextBreak;
				outputLine=text.substring(lineStart, lineEnd).trim();
				if(f.stringWidth(outputLine)>width){
					// The first chunk alone is too wide, so it is cut; if no prefix fits, the
					// whole chunk is kept.
					if(prevEnd==lineStart){
						// A single chunk is too wide: cut it to the longest prefix that fits.
						for(int i=(outputLine.length()-1); i>0; i--){
							String part=outputLine.substring(0, i);
							if(f.stringWidth(part)<=width){
								lineEnd=prevEnd+i;
								outputLine=part;
								break;
							}
						}
					}else{
						// Adding this chunk overflowed, so the line falls back to the text before
						// it.
						outputLine=lastLine;
						lineEnd=prevEnd;
					}
					break;
				}
				if(lineEnd==nextBreak){
					// Steps over the newline so it does not begin the next line.
					lineEnd++;
					break;
				}
			}while(lineEnd<len);
			olist.addElement(outputLine);
			lineStart=lineEnd;
		}while(lineStart<len);
		String[] outputLines=new String[olist.size()];
		olist.copyInto(outputLines);
		return outputLines;
	}
	
	private static int findLineBreak(String text, int lineStart){
		if(lineStart<text.length() && isWideChar(text.charAt(lineStart)))
			return lineStart+1;	// single wide character CJK chunk
		int from=lineStart;
		// Skip leading blanks
		while(text.indexOf(' ', from)==0){
			from++;
		}
		int lineEnd=text.indexOf(' ', from);
		if(lineEnd==-1)
			lineEnd=text.length();
		else
			lineEnd++;		// include the blank
		for(from++; from<lineEnd; from++){
			if(isWideChar(text.charAt(from))){
				lineEnd=from;
				break;		// a CJK character ends the chunk
			}
		}
		return lineEnd;
	}

	private static boolean isWideChar(int c){
		// Korean (from 0xAC00) is not counted as wide and wraps at blanks like Latin text.
		if((c>=   0x2E80 && c<  0xAC00)||	// CJK other than korean
		   (c>=   0xF900 && c<  0xFB00)||	// CJK Compatibility ideographs
		   (c>=   0xFF00 && c<  0xFFE0))	// Halfwidth and fullwidth forms
			return true;
		return false;
	}
	
}
