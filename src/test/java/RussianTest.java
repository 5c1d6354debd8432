import static org.junit.Assert.assertEquals;

import java.util.Locale;

import org.junit.Test;

/** Job 17, and the splash leaving at a key: with a Russian locale the screens speak Russian. */
public class RussianTest {
    @Test
    public void aRussianPhoneGetsRussianMenusAndOptions() {
        // The screens pick their language from the default locale.
        Locale.setDefault(new Locale("ru", "RU"));
        Phone.start();
        Phone.waitFor("SplashCanvas", 5000);
        // Key 0 dismisses the splash early.
        Phone.keys("0");
        Object menu = Phone.waitFor("MenuCanvas", 1500);
        assertEquals("Меню", Phone.get(menu, "title"));
        assertEquals("Новая игра", ((String[]) Phone.get(menu, "items"))[0]);
        // Key 8 moves from New Game past Continue to Options, and 5 selects it.
        Phone.keys("85");
        Object options = Phone.waitFor("OptionsCanvas", 3000);
        assertEquals("Настройки", Phone.get(options, "title"));
        assertEquals("Уровень", ((String[]) Phone.get(options, "labels"))[0]);
    }
}
