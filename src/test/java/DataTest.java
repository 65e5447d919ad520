import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The shipped data (issue 7): every scene and map, and every story script, load through the game's own readers. */
public class DataTest {
    @Test
    public void everySceneMapAndScriptLoads() throws Exception {
        FieldTest.newGame();
        // plain scene files at story step 0, then the variants the loader picks by step and map
        int[][] loads = new int[31 + 7][];
        // Slots 0 to 30 hold the plain scene of each map at step 0; the seven variants then fill
        // slots 31 to 37.
        for (int m = 0; m < 31; m++) {
            loads[m] = new int[] {m, 0};
        }
        int[][] variants = {{2, 2}, {6, 10}, {26, 30}, {1, 38}, {7, 39}, {23, 48}, {23, 49}};
        System.arraycopy(variants, 0, loads, 31, 7);
        for (int i = 0; i < loads.length; i++) {
            FieldTest.park();
            Host.call("clearParticles"); // as setState(7) does before every map load
            FieldTest.load(loads[i][0], 16, 20, loads[i][1]);
            assertEquals(32, FieldTest.get("mapCols"));
            int placed = ((Integer) FieldTest.get("actorCount")).intValue() + ((Integer) FieldTest.get("objectCount")).intValue();
            assertTrue("map " + loads[i][0] + " has its scene entries", placed > 1);
        }
        int[] scripts = new int[49 + 3];
        for (int n = 0; n < scripts.length; n++) {
            // Script 9 is skipped: n 0..8 gives cartoon0..8, n 9..48 gives cartoon10..49, and n
            // 49..51 gives cartoon100..102.
            scripts[n] = n < 9 ? n : n < 49 ? n + 1 : 100 + n - 49;
        }
        for (int i = 0; i < scripts.length; i++) {
            FieldTest.park();
            // Cleared first, so a script left by the previous load cannot pass the check.
            Host.set("script", null);
            Host.call("loadScript", scripts[i]);
            int[][] rows = (int[][]) FieldTest.get("script");
            assertEquals("cartoon" + scripts[i] + " ends with command 10", 10, rows[rows.length - 1][0]);
        }
    }
}
