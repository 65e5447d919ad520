// A field actor (hero, NPC, enemy, chest, portal, trigger) or a battle unit/effect, drawn with a Sprite.
import javax.microedition.lcdui.Graphics;

public class Actor {

    /**
     * Each group lists up, down, left, right in the order of facing, so a walk pose plus 4 is the
     * matching stand pose.
     */
    public static final int WALK_UP = 0, WALK_DOWN = 1, WALK_LEFT = 2, WALK_RIGHT = 3;
    public static final int STAND_UP = 4, STAND_DOWN = 5, STAND_LEFT = 6, STAND_RIGHT = 7;
    public static final int ALT_WALK_UP = 8, ALT_WALK_DOWN = 9, ALT_WALK_LEFT = 10, ALT_WALK_RIGHT = 11;
    public static final int DIRECTION_UP = 0, DIRECTION_DOWN = 1;

    /** A scripted path; it has no data, so it is finished as soon as it starts. */
    public static class Path {
        public boolean finished;
    }

    public int x, y, type, index, facing;
    public boolean active = true;
    public int stepX = 4, stepY = 4;
    /** Hero: position on screen and trail of map positions. */
    public int screenX, screenY;
    public int[] histX, histY;
    /** Box of tile tests (centred on x,y), frame width, extra pixels below for the on-screen test. */
    public int width, height, imageWidth, extraHeight;
    public int startX, startY, idleTimer, behavior;
    public boolean touching;
    public int touchedType, touchedIndex, triggerId;
    public int requiredScene, targetMap, targetX, targetY;
    /** Animation/pose as requested (even when the sprite falls back to action 0). */
    public int state;
    public Path chaseState;
    /** This actor's own animation state on the sprite it was given. */
    public Sprite sprite;

    // battle bookkeeping, owned by BattleScreen
    public int kind, ownerIndex;
    public boolean heroSide, showDamage;
    public int damageValue, damageTimer, critBonusTimer, bleedTimer, bleedDamage, skipTimer;
    public int atkBonus, atkBonusTimer, defBonus, defBonusTimer;
    public int levelSnapshot, gainedExp, pendingExp;

    public Actor(Sprite s) {
        this(0, s);
    }

    public Actor(int type, Sprite s) {
        this.type = type;
        // Each actor gets its own copy. Sharing s would make every actor built from it step and
        // switch animation together.
        sprite = new Sprite(s);
        // When box 0 is null, the whole frame is the tile-test box.
        int[] b = sprite.box(0);
        width = b != null ? b[2] : sprite.frameWidth();
        height = b != null ? b[3] : sprite.frameHeight();
        imageWidth = sprite.frameWidth();
        extraHeight = sprite.frameHeight();
    }

    /** The hero's logic actor: no sprite, a 12x12 box. */
    public Actor(int type) {
        this.type = type;
        // The hero's trail keeps 12 map positions.
        histX = new int[12];
        histY = new int[12];
        width = 12;
        height = 12;
    }

    public Actor(Sprite s, int kind, int x, int y) {
        this(0, s);
        this.kind = kind;
        this.x = x;
        this.y = y;
    }

    public Actor(Sprite s, int owner, int kind, int x, int y) {
        this(s, kind, x, y);
        ownerIndex = owner;
    }

    public void setAnimation(int a) {
        state = a;
        sprite.setAnimation(a);
    }

    /** Called while the hero touches this actor; it leaves state and animation alone. */
    public void setMode(int m) {
    }

    public void update() {
        sprite.update();
    }

    public boolean isAnimDone() {
        return sprite.finished;
    }

    public void draw(Graphics g, int offX, int offY) {
        sprite.draw(g, x + offX, y + offY);
    }

    /** A small "!" above (x, y). */
    public void drawMarker(Graphics g, int x, int y) {
        g.setColor(0xffff00);
        g.fillRect(x - 1, y - 10, 3, 7);
        g.fillRect(x - 1, y - 1, 3, 2);
    }

    /** Whether rectangle (x, y, other.width, other.height) overlaps this actor's sprite box. */
    public boolean collides(int x, int y, Actor other, int box) {
        return sprite.overlaps(box, this.x, this.y, x, y, other.width, other.height);
    }

    public void setDirection(int d) {
        facing = d;
    }

    /** Turns toward t along the longer axis. */
    public void chase(Actor t) {
        int dx = t.x - x;
        int dy = t.y - y;
        if (Math.abs(dx) > Math.abs(dy)) {
            // The codes match move(): 3 right, 2 left, 1 down, 0 up. A tie on both axes turns
            // vertical, and standing on t faces up.
            facing = dx > 0 ? 3 : 2;
        } else {
            facing = dy > 0 ? 1 : 0;
        }
    }

    /** One step along facing. */
    public void stepForward() {
        // This is never bounded and leaves the screen position alone.
        move(facing, stepX, stepY, false, 0, 0, 0, 0);
    }

    public void setPatrol(int pathId) {
        // pathId is not read; every path ends as soon as it is set.
        chaseState = new Path();
        chaseState.finished = true;
    }

    public void moveToward(int dir, int sx, int sy) {
        move(dir, sx, sy, false, 0, 0, 0, 0);
    }

    /** The camera moved: map position 1 px on, screen position kept. */
    public void scrollStep(int dir) {
        // Always 1 px, whatever stepX and stepY are.
        move(dir, 1, 1, false, 0, 0, 0, 0);
    }

    public void stepWithin(int dir, int minX, int minY, int maxX, int maxY) {
        move(dir, 1, 1, true, minX, minY, maxX, maxY);
    }

    public void scrollMove(int dir) {
        move(dir, stepX, stepY, false, 0, 0, 0, 0);
    }

    public void moveWithin(int dir, int minX, int minY, int maxX, int maxY) {
        move(dir, stepX, stepY, true, minX, minY, maxX, maxY);
    }

    /** Moves the map position (and the screen position if onScreen, refusing a step out of bounds). */
    private void move(int dir, int sx, int sy, boolean onScreen, int minX, int minY, int maxX, int maxY) {
        // dir 0 is up, 1 down, 2 left, 3 right; any other value moves nothing.
        int dx = dir == 2 ? -sx : dir == 3 ? sx : 0;
        int dy = dir == 0 ? -sy : dir == 1 ? sy : 0;
        if (onScreen) {
            // Bounds are inclusive and the step is all or nothing. With screenX 100, maxX 102 and
            // a 4 px step, 104 is refused even though 2 px would fit, and the map position stays
            // put too.
            if (screenX + dx < minX || screenX + dx > maxX || screenY + dy < minY || screenY + dy > maxY) {
                return;
            }
            screenX += dx;
            screenY += dy;
        }
        x += dx;
        y += dy;
    }
}
