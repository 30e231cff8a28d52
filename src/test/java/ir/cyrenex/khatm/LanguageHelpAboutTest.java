/*
 * Robolectric tests that a language picked on LanguageActivity shows on the home screen it starts,
 * and that the help and about screens show their string resources.
 */
package ir.cyrenex.khatm;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import ir.cyrenex.khatm.prefs.Prefs;
import ir.cyrenex.khatm.ui.activity.AboutUsActivity;
import ir.cyrenex.khatm.ui.activity.HelpActivity;
import ir.cyrenex.khatm.ui.activity.LanguageActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LanguageHelpAboutTest {

    /**
     * Made anew per test, since JUnit builds a fresh instance for each test method.
     */
    Application app = RuntimeEnvironment.getApplication();

    /** Picks a language and returns the first home label of the home screen it brings back. */
    private String chooseLanguage(int button) {
        LanguageActivity language = Robolectric.setupActivity(LanguageActivity.class);
        language.findViewById(button).performClick();
        // The home screen is rebuilt from the intent the language screen started, so its labels
        // come out in the new language.
        Intent home = shadowOf(language).getNextStartedActivity();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, home).setup().get();
        ViewGroup root = (ViewGroup) main.findViewById(R.id.rootLayout);
        // The first child of the root's first button holds its label.
        return ((TextView) ((ViewGroup) root.getChildAt(0)).getChildAt(0)).getText().toString();
    }

    @Test
    public void chosenLanguageShowsOnTheHomeScreen() {
        // A user ID is set so the home screen shows its buttons instead of starting registration.
        Prefs.setUserID(app, "1");
        assertEquals("Online khatm", chooseLanguage(R.id.english));
        assertEquals("en", Prefs.getLanguage(app));
        // Picking Persian after English in one run shows that a second pick replaces the first.
        assertEquals("ختم آنلاین", chooseLanguage(R.id.persian));
    }

    @Test
    public void helpAndAboutShowTheirTexts() {
        TextView help = (TextView) Robolectric.setupActivity(HelpActivity.class).findViewById(R.id.textView);
        assertEquals(app.getString(R.string.text_help), help.getText().toString());
        TextView about = (TextView) Robolectric.setupActivity(AboutUsActivity.class).findViewById(R.id.textView);
        assertEquals(app.getString(R.string.text_about), about.getText().toString());
    }
}
