/*
 * Builds and drives the game's menus: a main list with icons, a level list rebuilt on demand, an
 * options form with three checkboxes, and help and about forms, all routed through one
 * commandAction. The option flags and the highest reached level live in static fields and are
 * stored as record 1 of the "settings" record store, with byte 0 holding the flags and byte 1 the
 * level. The constructor copies the current flags into the checkboxes, so loadOptions has to run
 * first for saved values to appear. Picking a start entry sets levelStarted and shows the canvas,
 * and the next update() then loads the level and swaps the GameState. open() records where Back
 * should lead.
 */
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

public class KeyInput extends GameState implements CommandListener{
	
	/**
	 * Index 0 is music, 1 is sound effects, 2 is auto fire; bit i of the stored settings
	 * byte mirrors entry i.
	 */
	public static boolean[] optionEnabled={true, true, true};
	
	public static byte maxLevel=0;
	/**
	 * Both commands share the same label and type, so commandAction tells them apart only by
	 * reference; each must stay a separate object.
	 */
	public Command backCommand=new Command(TextResources.getText(38), Command.BACK, 1);
	public Command applyCommand=new Command(TextResources.getText(38), Command.BACK, 1);
	/**
	 * commandAction matches the chosen entry by comparing its text against this array, so the
	 * order here fixes which action each entry runs.
	 */
	public String[] menuItems=new String[]{
		TextResources.getText(1),
		TextResources.getText(3),
		TextResources.getText(4),
		TextResources.getText(5),
		TextResources.getText(6),
		TextResources.getText(7),
		TextResources.getText(8),
		TextResources.getText(9)
	};
	public List mainMenu, levelMenu;
	public ChoiceGroup optionChoices;
	public Form optionsForm;
	public GameState returnScreen;
	public Displayable previousScreen;
	public MapScene pendingLevel;
	public boolean levelStarted=false;
	
	public KeyInput() throws Exception{
		// Label order must match optionEnabled: music, sound effects, auto fire.
		String[] str=new String[3];
		str[0]=TextResources.getText(26);
		str[1]=TextResources.getText(27);
		str[2]=TextResources.getText(29);
		
		optionChoices=new ChoiceGroup("", ChoiceGroup.MULTIPLE, str, null);
		for(int i=0; i<3; i++){
			optionChoices.setSelectedIndex(i, optionEnabled[i]);
		}
		optionsForm=new Form(TextResources.getText(6));
		optionsForm.append(optionChoices);
		optionsForm.addCommand(applyCommand);
		optionsForm.setCommandListener(this);
		
		Sprite spr=new Sprite("icons.png");
		Image[] images=new Image[menuItems.length];
		// Icons are square cells the height of the strip, one per item along row 0; for example,
		// with a size of 16, item 3 is cut from x = 48.
		int unitSize=spr.frameHeight;
		for(int i=0; i<menuItems.length; i++){
			images[i]=Sprite.cropFrame(spr, i, 0, unitSize, unitSize);
		}
		spr=null;
		mainMenu=new List(TextResources.getText(0), List.IMPLICIT, menuItems, images);
		mainMenu.setCommandListener(this);
		// Removing the fourth entry shifts later list indexes, which is why selections are matched
		// by text rather than by index.
		if(HighScoreScreen.uploadMode==0){
			mainMenu.delete(3);
		}
	}
	
	public void onShow(){
		// While a level is starting, the canvas stays current so that update() and paint() can run
		// and show the loading message.
		if(!levelStarted)
			GameState.game.display.setCurrent(mainMenu);
	}
	
	/* When the menu is shown, we need to know who calls it and who
	 * should receive the control when it's closed. 
	 * We need to know also which level have to be loaded in the
	 * case the player selects the option to start a new game from
	 * the start of a level.
	 */
	public void open(GameState returnTo, Displayable returnAt, MapScene toLoad){
		returnScreen=returnTo;
		previousScreen=returnAt;
		pendingLevel=toLoad;
		// Should the "Back" command be available on the main menu?
		if(returnTo!=null){
			mainMenu.addCommand(backCommand);
		}else{
			mainMenu.removeCommand(backCommand);
		}
		// Cleared so that the next onShow() puts the main menu back on the display.
		levelStarted=false;
	}
	
	/**
	 * Valid indexes are 0 to 2; any other index throws ArrayIndexOutOfBoundsException.
	 */
	public static boolean isOptionOn(byte which){
		return optionEnabled[which];
	}	
	
	/**
	 * Only a higher level is written, together with the current flags; for example, music and auto
	 * fire on gives data[0] = 5 (bits 0 and 2).
	 */
	public static void saveMaxLevel(int newLevel){
		if(newLevel>maxLevel){
			maxLevel=(byte)newLevel;
			RecordStore recordStore=null;
			try{
				recordStore=RecordStore.openRecordStore("settings", true);
				byte[] data=new byte[]{0, maxLevel};
				for(int i=0; i<optionEnabled.length; i++){
					if(optionEnabled[i]) data[0]|=1<<i;
				}
				// Overwrites record 1, which loadOptions adds on first run; if the record is
				// absent, the exception is caught below and nothing is stored.
				recordStore.setRecord(1, data, 0, 2);
				recordStore.closeRecordStore();
			}catch(Exception e){
				// The inner catch also absorbs the case where opening failed and recordStore is
				// still null.
				try{ recordStore.closeRecordStore(); }catch(Exception e2){}
			}
		}
	}
	
	/**
	 * Copies each changed checkbox into optionEnabled and writes the store only if at least one
	 * flag differs.
	 */
	public void saveOptions(){
		boolean modified=false;
		for(int i=0; i<3; i++){
			if(optionChoices.isSelected(i)!=optionEnabled[i]){
				modified=true;
				optionEnabled[i] = optionChoices.isSelected(i);
			}
		}
		if(modified){
			RecordStore recordStore=null;
			try{
				recordStore=RecordStore.openRecordStore("settings", true);
				byte[] data=new byte[]{0, maxLevel};	// 1st byte: settings. 2nd byte: finished level
				for(int i=0; i<optionEnabled.length; i++){
					if(optionEnabled[i]) data[0]|=1<<i;
				}
				recordStore.setRecord(1, data, 0, 2);
				recordStore.closeRecordStore();
			}catch(Exception e){
				e.printStackTrace();
				try{ recordStore.closeRecordStore(); }catch(Exception e2){}
			}
		}
	}

	public static void loadOptions(){
		RecordStore recordStore=null;
		try{
			recordStore=RecordStore.openRecordStore("settings", true);
			byte[] data;
			// On first run, the record is created from the default flags with level 0, so that
			// later setRecord(1, ...) calls find it.
			if(recordStore.getNumRecords()==0){
				data=new byte[]{0, 0};
				for(int i=0; i<3; i++){
					if(optionEnabled[i]) data[0]|=1<<i;
				}
				recordStore.addRecord(data, 0, data.length);
			}else{
				data=recordStore.getRecord(1);
			}
			recordStore.closeRecordStore();
			for(int i=0; i<3; i++){
				optionEnabled[i] = ((data[0] & (1 << i)) != 0);
			}
			maxLevel=data[1];
		}catch(Exception e){
			// On failure, the flags and maxLevel keep their previous values.
			try{ recordStore.closeRecordStore(); }catch(Exception e2){}
		}
	}
	
	/**
	 * The Back and apply commands are handled first; after that, only list selections are acted
	 * on.
	 */
	public void commandAction(Command cmd, Displayable dsp){
		try{
		if(cmd==backCommand){
			// Back from the main menu resumes the caller: setScreen swaps the GameState, the saved
			// Displayable is shown, and keyState is cleared so that keys held in the menu don't
			// carry over. Back from any other screen returns to the main menu.
			if(dsp==mainMenu){
				GameState.game.setScreen(returnScreen);
				GameState.game.display.setCurrent(previousScreen);
				GameState.game.keyState=0;
        } else {
          GameState.game.display.setCurrent(mainMenu);
          }
			return;
		}
		if(cmd==applyCommand){
			// Saves the needed options and returns to the main menu.
			saveOptions();
			// Turning music off stops the theme; turning it on restarts the endlessly looping
			// theme (count 0) only when no pending level is set.
			if(!isOptionOn((byte)0)){
				GameScreen.stopMusic();
			}else{
				if(pendingLevel==null) GameScreen.playSound(0, 0);
			}
			GameState.game.display.setCurrent(mainMenu);
			return;
		}	
		if(cmd!=List.SELECT_COMMAND){
			return;
		}
		if(dsp==levelMenu){
			// An index of -1 means nothing is selected.
			if(levelMenu.getSelectedIndex()>=0){	// ignore other than close level menu / start game
				// startup new game from the selected level
				GameScreen.stopMusic();
				MapScene.resetGame();
				// List position equals level number, because entries were built from 0 upward.
				MapScene.levelIndex=(byte)levelMenu.getSelectedIndex();
				levelStarted=true;
				GameState.game.display.setCurrent(GameState.game);
			}else{
				GameState.game.display.setCurrent(mainMenu);
			}
			return;
		}
		String selected=mainMenu.getString(mainMenu.getSelectedIndex());
		if(selected.equals(menuItems[0])){
				// startup new game from beginning
				GameScreen.stopMusic();
				MapScene.resetGame();
				levelStarted=true;
				GameState.game.display.setCurrent(GameState.game);
		}else if(selected.equals(menuItems[1])){
			// The list holds maxLevel+1 entries, so a maxLevel of 2 lists levels 0, 1 and 2; it is
			// rebuilt each time so that new progress appears.
			String[] levelNames=new String[maxLevel+1];
			// build the menu and show
			for(int i=0; i<maxLevel+1; i++){
				levelNames[i]=MapScene.levelName(i);
			}
			levelMenu=new List(TextResources.getText(3), List.IMPLICIT, levelNames, null);
			levelMenu.addCommand(backCommand);
			levelMenu.setCommandListener(this);
			GameState.game.display.setCurrent(levelMenu);
		}else if(selected.equals(menuItems[2])){
			GameState.game.highScoreScreen.showResult((byte)0, mainMenu, this);
		}else if(selected.equals(menuItems[3])){
			GameState.game.highScoreScreen.showResult((byte)1, mainMenu, this);
		}else if(selected.equals(menuItems[4])){
			GameState.game.display.setCurrent(optionsForm);
		}else if(selected.equals(menuItems[5])){
			Form helpForm=new Form(TextResources.getText(7));
			String controls="";
			// The platform value set during GameScreen.run selects the controls text, and the
			// common help text 13 follows it.
			if(GameScreen.platform==2){
				controls=TextResources.getText(46);
			}else if(GameScreen.platform==1){
				controls=TextResources.getText(45);
			}else{
				controls=TextResources.getText(44);
			}
			controls+=TextResources.getText(13);
			helpForm.append(controls);
			helpForm.addCommand(backCommand);
			helpForm.setCommandListener(this);
			GameState.game.display.setCurrent(helpForm);
		}else if(selected.equals(menuItems[6])){
			Form aboutForm=new Form(TextResources.getText(8));
			aboutForm.append(TextResources.getText(14)); 
			aboutForm.addCommand(backCommand);
			aboutForm.setCommandListener(this);
			GameState.game.display.setCurrent(aboutForm);
		}else if(selected.equals(menuItems[7])){
			// close game
			GameState.game.exit();
		}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	public void update() throws Exception{
		// This does nothing while a menu Displayable covers the canvas, so loading waits until the
		// canvas is shown.
		if(!GameState.game.isShown()) return;
		if(levelStarted){
			// if (pendingLevel==null) it means that a new game is starting.
			if (pendingLevel==null) {
				// Frees the saved caller and pending level before level 0 is built.
				release();
				GameState.game.setScreen(new MapScene((byte)0));
			} else {
				// levelIndex is set from the level list, or by resetGame for a fresh start.
				pendingLevel.loadLevel(MapScene.levelIndex);
				GameState.game.setScreen(pendingLevel);
				pendingLevel=null;	// from this point, a new level would be called
			}
		}
	}
	
	/**
	 * Draws only the loading message while a level starts; otherwise nothing is drawn.
	 */
	public void paint(Graphics g){
		if(levelStarted){
			Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
			g.setClip(0, 0, GameState.game.screenWidth, GameState.game.screenHeight);
			g.setColor(0xffffff);
			g.fillRect(0,0,GameState.game.screenWidth,GameState.game.screenHeight);
			// "Loading" message
			g.setColor(0x000000);
			g.setFont(font);
			g.drawString(TextResources.getText(42), GameState.game.centerX, (GameState.game.screenHeight-font.getHeight())/2, Graphics.HCENTER|Graphics.TOP);
		}
	}
	
	public void release(){
		// Frees the lower level screens, if any.
		if(returnScreen!=null){
			returnScreen.release();
			returnScreen=null;
		}
		if(pendingLevel!=null){
			pendingLevel.release();
			pendingLevel=null;
		}
	}
	
}
