// A weather particle: kinds 0/1 snow falling, 2/3 bubbles rising; moved and drawn by GameCanvas.
public class Effect {

    public int kind;
    /** Map position in pixels. */
    public int x, y;
    public int velX, velY;

    public Effect(int kind, int speed) {
        this.kind = kind;
        // Only the vertical speed is given; velX starts at 0.
        velY = speed;
    }
}
