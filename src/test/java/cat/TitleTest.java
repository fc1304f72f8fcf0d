package cat;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TitleTest {
    @Test
    public void startShowsSplashThenSoundQuestion() throws Exception {
        Phone.start();
        assertEquals(true, Phone.field(Phone.current(), "splashShowing"));
        Phone.waitFor(() -> !(Boolean) Phone.field(Phone.current(), "splashShowing"), 6000);
        assertEquals(6, Phone.field(Phone.current(), "state"));
        Phone.key(-4);
        assertEquals(0, Phone.element(Phone.stat("cat.GameView", "settings"), 0));
        assertEquals(0, Phone.field(Phone.current(), "state"));
    }
}
