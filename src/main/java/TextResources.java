/*
 * Loads localized strings from a resource that holds an int count followed by that many
 * DataInputStream UTF strings, and serves them by index.
 */
import java.io.DataInputStream;
import java.io.InputStream;

public class TextResources{
	public static TextResources instance=null;

	public TextResources(){
		instance=this;
	}

	public static String[] texts;

	/**
	 * Must run before getText, which reads the texts array.
	 */
	public static int loadTexts(String s) throws Exception{
		new TextResources();
		
		DataInputStream dataInputStream;
		InputStream inputStream;
		
		texts=null;
		inputStream=instance.getClass().getResourceAsStream(s);
		dataInputStream=new DataInputStream(inputStream);
		texts=new String[dataInputStream.readInt()];
		for(int i=0; i<texts.length; i++){
			texts[i]=dataInputStream.readUTF();
		}
		dataInputStream.close();
		return texts.length;
	}

	/**
	 * An index at or beyond the count yields a "No text" string instead of throwing.
	 */
	public static String getText(int idx){
		if(idx<texts.length){
			return texts[idx];
		}
		return "No text: "+idx;
	}

	/**
	 * Each replacement fills only the first remaining %U, so values fill the placeholders left to
	 * right; for example, "%U of %U" with {"3", "5"} gives "3 of 5".
	 */
	public static String formatText(int idx, String[] values){
		String txt = getText(idx);
		if(values.length == 1)
			txt = replacePlaceholder(txt, "%U", values[0]);
		else
			for(int i=0; i<values.length; i++)
				txt = replacePlaceholder(txt, "%U", values[i]);
		return txt;
	}
	
	public static String replacePlaceholder(String target, String placeholder, String replacement){
		String result = "";
		int index = target.indexOf(placeholder);
		if (index >= 0) {
			result = target.substring(0, index) + replacement
					+ target.substring(index + placeholder.length());
		} else
			result = target;
		return result;
	}
}
