/*
 * Serves as the base for everything the engine draws: the constructor adds each object to the
 * shared static engine, which must be set first. With sparkling set, it is also a small particle
 * effect. createEffect seeds three points in 10-bit fixed point with random velocities, update
 * moves them and changes the colour, and paint draws them as squares. The effect removes itself
 * from the engine after 1000 ms.
 */
import javax.microedition.lcdui.Graphics;

public class GameObject {
	/**
	 * Shared by every object and subclass.
	 */
	public static MapScene engine;
	public boolean enabled = true;
	public byte tileX;
	public byte layer;
	public int[][] starPositions;
	public short[][] starVelocities;
	public int color = -8192;
	public long startTime;
	public byte[] starSizes;
	public boolean sparkling = false;

	public GameObject(int tileX, int layer) {
		this.tileX = (byte) tileX;
		this.layer = (byte) layer;
		engine.addSprite(this);
	}

	// three short-lived sparks flying out from the given point
	public static GameObject createEffect(int x, int y) {
		GameObject effect = new GameObject(0, 0);		
		effect.sparkling = true;
		effect.starPositions = new int[3][2];
		effect.starVelocities = new short[3][2];
		effect.starSizes = new byte[3];
		int rangeX = 8192;
		int rangeY = 4096;

		for (int i = 0; i < 3; ++i) {
			effect.starPositions[i][0] = x << 10;
			effect.starPositions[i][1] = y << 10;
			// The horizontal speed falls within -4095 to 4096 (up to 4 px per update either way),
			// the vertical within -2048 to 2047, and the dot size is 1 or 2 px.
			effect.starVelocities[i][0] = (short) (-(Math.abs(engine.random
					.nextInt()) % rangeX - 4096));
			effect.starVelocities[i][1] = (short) (Math.abs(engine.random
					.nextInt()) % rangeY - 2048);
			effect.starSizes[i] = (byte) (Math.abs(engine.random.nextInt()) % 2 + 1);
		}

		effect.startTime = engine.frameTime;
		return effect;
	}

	/**
	 * Only sparkling effects do anything here; subclasses replace update.
	 */
	public void update() {
		if (this.sparkling) {			
			for (int i = 0; i < 3; ++i) {
				this.starPositions[i][0] += this.starVelocities[i][0];
				this.starPositions[i][1] += this.starVelocities[i][1];
			}

			this.color += 16250880;
			if (engine.frameTime - this.startTime >= 1000L) {
				
				engine.removeSprite(this);				
			}
		}

	}

	public void paint(Graphics g, int offsetX, int offsetY) {
		if (this.sparkling) {
			g.setColor(this.color);
			for (int i = 0; i < 3; ++i) {
				g.fillRect((this.starPositions[i][0] >> 10) + offsetX,
						(this.starPositions[i][1] >> 10) + offsetY,
						this.starSizes[i], this.starSizes[i]);
			}

		}
	}
}
