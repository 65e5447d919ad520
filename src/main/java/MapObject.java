// A static scene object (world-map entrances, tower switches) drawn with a Sprite of its own.
public class MapObject {

    public Sprite sprite;
    /** Draw point on the map. */
    public int x, y;
    /** 100 = tower switch. */
    public int kind;
    public boolean visible;
    /** Extent around (x, y) used to cull drawing. */
    public int size;

    public MapObject(Sprite s, int action) {
        sprite = s;
        s.setAnimation(action);
        // The larger frame side, used for culling. With no frame size in the definition,
        // frameWidth and frameHeight give the whole PNG.
        size = Math.max(s.frameWidth(), s.frameHeight());
    }

    public void setAnimation(int a) {
        sprite.setAnimation(a);
    }

    /** Whether rectangle (x, y, a.width, a.height) overlaps sprite box `box` placed at this object. */
    public boolean collidesWith(int x, int y, Actor a, int box) {
        // The parameters x, y are the actor's rectangle corner, and this.x, this.y place the box.
        // A box the sprite lacks never collides.
        return sprite.overlaps(box, this.x, this.y, x, y, a.width, a.height);
    }
}
