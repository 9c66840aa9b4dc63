import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Sprite{
	
	public Image image;
	private int frameIndex=0;
	public short frameWidth,
				 frameHeight;
	
	private short offsetX,
				  offsetY;
	private boolean clipped=false;
	
	/* Constructor. Defines a frame of one sprite in the image. */
	public Sprite(Sprite img, int _frameX, int _frameY, int _frameWidth, int _frameHeight){
		frameWidth=(short)_frameWidth;
		frameHeight=(short)_frameHeight;
		// The offsets are in pixels, so frame (2, 1) of 16x16 frames starts at (32, 16).
		offsetX=(short)(_frameX*_frameWidth);
		offsetY=(short)(_frameY*_frameHeight);
		image=img.image;
		clipped=true;
	}

	/* Constructor. Defines a frame of one sprite image (use image index instead of coords). */
	public Sprite(Sprite img, int index){
		image=img.image;
		frameWidth=img.frameWidth;
		frameHeight=img.frameHeight;
		// The offsets are the source cell's; the index is stored but not read by draw(), so the
		// cell is drawn untransformed.
		offsetX=img.offsetX;
		offsetY=img.offsetY;
		clipped=img.clipped;
		frameIndex=index;
	}
	
	/* Loads the given image file from "/res/". */
	public Sprite(String fileName) throws Exception{
		image=Image.createImage("/res/"+fileName);
		frameWidth=(short)image.getWidth();
		frameHeight=(short)image.getHeight();
		clipped=false;
	}

	/* Returns a new immutable Image holding the given frame of the sprite's image. */
	public static Image cropFrame(Sprite i, int frameX, int frameY, int frameWidth, int frameHeight){
		// The blank mutable image is drawn into, then copied to an immutable one, which List
		// accepts as an icon.
		Image frame=Image.createImage(frameWidth, frameHeight);
		frame.getGraphics().drawImage(i.image, -(frameX*frameWidth), -(frameY*frameHeight), Graphics.LEFT | Graphics.TOP);
		return Image.createImage(frame);
	}
	
	/* Draws the selected frame(image) to the g Graphics at position(xx, yy). */
	public void draw(Graphics g, int xx, int yy){
		if (clipped) {
			// The caller's clip is saved and restored, so narrowing it to one frame does not
			// affect later drawing.
			int clipX = g.getClipX();
			int clipY = g.getClipY();
			int clipWidth = g.getClipWidth();
			int clipHeight = g.getClipHeight();
			g.clipRect(xx, yy, frameWidth, frameHeight);
			g.drawImage(image, xx - offsetX, yy - offsetY, Graphics.LEFT | Graphics.TOP);
			g.setClip(clipX, clipY, clipWidth, clipHeight);
		} else
			g.drawImage(image, xx, yy, Graphics.LEFT | Graphics.TOP);
	}
	
}
