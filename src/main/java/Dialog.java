/*
 * Base for an overlay dialog on the game canvas. The constructor stores the box, loads sprite
 * resource 3 into a panel sprite, then calls the initialize hook. Subclasses fill in drawContent,
 * update, onAction and onSuspend. Button labels are placed from the panel's current sequence
 * bounds, and close hands the top spot back to the canvas's overlay stack.
 */
import javax.microedition.lcdui.Graphics;

public class Dialog {
	public GameCanvas canvas;
	public short	  x;
	public short	  y;
	public short	  width;
	public short	  height;
	public Sprite	  panel;
	public short	  extent;
	public boolean	  visible;

	public Dialog(GameCanvas canvas, String title, int x, int y, int width,
			int height) {
		this.visible = true;
		this.x = (short) x;
		this.y = (short) y;
		this.width = (short) width;
		this.height = (short) height;
		this.canvas = canvas;
		// init runs before initialize, so an override can already read the panel offsets.
		this.init();
		this.initialize();
	}

	private void init() {
		GameCanvas.loadSprite(3);
		if (this.panel == null) {
			this.panel = new Sprite();
			this.panel.spawn(0, 3, 0, 0);
		}
	}

	public final int getOffsetX() {
		// Reads byte 1 of the current animation's five-byte record in sequenceInfo, masked to
		// 0..255; getOffsetY reads byte 2.
		return this.panel.frameSet.sequenceInfo[1 + this.panel.getAnimState() * 5] & 0xFF;
	}

	public final int getOffsetY() {
		return this.panel.frameSet.sequenceInfo[2 + this.panel.getAnimState() * 5] & 0xFF;
	}

	public final void drawOkButton(Graphics g) {
		this.drawOkButtonAt(g, this.y + this.getOffsetY()
				- GameCanvas.glyphSize - 4);
	}

	public final void drawCancelButton(Graphics g) {
		this.drawCancelButtonAt(g, this.y + this.getOffsetY()
				- GameCanvas.glyphSize - 4);
	}

	public final void drawOkButtonAt(Graphics g, int textY) {
		int color = g.getColor();
		g.setColor(16777215);
		GameCanvas.drawString(g, "\u786e\u5b9a", this.x + 4, textY, 0);
		g.setColor(color);
	}

	public final void drawCancelButtonAt(Graphics g, int textY) {
		int color = g.getColor();
		g.setColor(16777215);
		GameCanvas.drawString(g, "\u53d6\u6d88", this.x + this.getOffsetX() - 3
				- GameCanvas.wideCharWidth * 2, textY, 0);
		g.setColor(color);
	}

	public void initialize() {
	}

	public final void paint(Graphics g) {
		this.drawContent(g);
		// Resets the clip to 0,0,240,340 so a clip set in drawContent does not limit later
		// drawing.
		g.setClip(0, 0, 240, 340);
	}

	public void update() {
	}

	public void drawContent(Graphics g) {
	}

	public void onAction() {
	}

	public void onSuspend() {
	}

	public final void close() {
		this.canvas.removeOverlay(this);
		if (this.canvas.overlayCount > 0) {
			this.canvas.overlays[this.canvas.overlayCount - 1].visible = true;
		} else {
			this.canvas.overlayOnTop = true;
		}
		GameCanvas.clearKeys();
	}
}
