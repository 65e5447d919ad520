import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TitleTest {
    @Test
    public void logoThenSoundPromptThenTitle() throws Exception {
        final GameCanvas game = Host.start();
        assertTrue(Host.waitFor(new Host.Check() { public boolean holds() { return GameCanvas.lastKeyCode == 1; } }, 8000));
        Host.press(Host.LSK);
        assertTrue(Host.waitFor(new Host.Check() { public boolean holds() { return GameCanvas.lastKeyCode == 3; } }, 8000));
        assertEquals(0, Host.get("counter"));
    }
}
