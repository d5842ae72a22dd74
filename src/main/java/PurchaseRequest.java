import javax.microedition.lcdui.Graphics;

/**
 * A mystery chest on the map: opening it buys its recipe (SaveData.recipes[recipeId]); slot is
 * its SaveData.purchased flag. Drawn closed (action 0) or, in state 7, opened.
 */
public final class PurchaseRequest {

    public int recipeId;
    public int slot;
    public int posX;
    public int posY;
    public int height = 8;
    public int state;
    public int frame;
    private final AnimSprite sheet = AnimSprite.load("/c/5");

    public PurchaseRequest(int recipeId, int slot, int x, int y) {
        this.recipeId = recipeId;
        this.slot = slot;
        this.posX = x;
        this.posY = y;
    }

    public void draw(Graphics g) {
        short[] frames = this.sheet.actionFrames[this.state];
        // frame counts up without bound; the modulo keeps it inside the state's cycle. For
        // example, frame 7 of a three-frame state shows frames[1].
        this.sheet.drawFrame(g, frames[this.frame % frames.length], this.posX - GameScreen.cameraX, this.posY - GameScreen.cameraY);
    }
}
