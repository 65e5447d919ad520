import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Rules of Sprite and Actor that the script effects and the field collision rest on. */
public class SpriteActorTest {
    @BeforeClass
    public static void device() throws Exception {
        Host.start(); // images need MicroEmulator's device
    }

    /** Script effects 8/11/12/15 draw, update, then wait on finished: a play-once action must end. */
    @Test
    public void playOnceActionReportsFinishedAndRestartsWhenAskedAgain() {
        // effect.sprite has no action 13: it plays action 0 (one frame, play once)
        Sprite s = new Sprite("/battle/act/effect.sprite", "/battle/act/effect.png");
        s.setAnimation(13);
        assertFalse(s.finished);
        s.update();
        // A one-frame, play-once action ends after a single update.
        assertTrue(s.finished);
        s.update();
        assertTrue("a played-once action stays finished", s.finished);
        s.setAnimation(13);
        assertFalse("asking again after the end starts the action over", s.finished);
        // flash (effect 7) never calls setAnimation: its first action must end as well
        Sprite flash = new Sprite("/spr/flash.sprite", "/spr/flash.png");
        // The constructor starts action 0 itself, so one update ends it.
        flash.update();
        assertTrue(flash.finished);
    }

    /** enemy.sprite: box 0 = (-8, -16, 16, 16) from the draw point, box 1 missing. */
    @Test
    public void collidesOnlyWithABoxTheSpriteHas() {
        Actor enemy = new Actor(63, new Sprite("/npc/enemy.sprite", "/npc/enemy.png"));
        enemy.x = 100;
        enemy.y = 100;
        Actor hero = new Actor(0); // 12x12 box
        // Box 0 spans x 92..108 and y 84..100. The hero's 12x12 box starts at (x, y), so at (95,
        // 90) it lies inside.
        assertTrue(enemy.collides(95, 90, hero, 0));
        assertFalse("a missing box never collides", enemy.collides(95, 90, hero, 1));
        // The hero's left edge 108 meets the enemy's right edge 108: edges that only touch do not
        // overlap.
        assertFalse(enemy.collides(108, 90, hero, 0)); // just right of the box
        assertFalse(enemy.collides(95, 100, hero, 0)); // just below it
        // The hero box (81..93, 73..85) reaches 1 px past 92 and 84.
        assertTrue(enemy.collides(81, 73, hero, 0)); // 1 px overlap at the top-left corner
        // a second actor on the same sprite keeps its own animation state
        Actor other = new Actor(63, enemy.sprite);
        enemy.setAnimation(5);
        enemy.update();
        assertTrue(enemy.isAnimDone());
        assertFalse(other.isAnimDone());
    }
}
