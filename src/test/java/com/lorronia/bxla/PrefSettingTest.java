/*
 * Robolectric tests that open the settings screen of each study method through the intents and
 * menu items the app itself uses, edit values through the real list rows and dialogs, and read
 * back both the shown summary and the stored string. The shared Start rule launches the app,
 * settles pending work and reports the top activity, and every helper goes through it. studyScreen
 * builds a small dictionary so the study screens have words, open starts the settings screen
 * directly with a method number, and tap and enter stand in for a user's clicks. Checking both the
 * summary and SharedPreferences means a value that is clamped only on screen, or only in storage,
 * fails.
 */
package com.lorronia.bxla;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.view.Menu;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

import com.lorronia.bxla.activity.methods.MethMosaic;
import com.lorronia.bxla.activity.methods.MethSpelling;
import com.lorronia.bxla.activity.methods.MethVariant;
import com.lorronia.bxla.activity.service.SelectDict;
import com.lorronia.bxla.params.PrefSetting;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

/** P1: the settings screen of each study method, its value checks, and the values in use on return. */
@RunWith(RobolectricTestRunner.class)
public class PrefSettingTest {

    /**
     * One Start per test; launch, settle, open and top all act on the activities it tracks.
     */
    @Rule
    public final Start start = new Start();

    /** Launch, import a dictionary in the picker the fresh install opens, and go back to the study screen. */
    private Activity studyScreen() throws Exception {
        // Settling after the launch lets the first screen come up, so top() returns the dictionary
        // picker and the cast below holds.
        start.launch();
        start.settle();
        SelectDict picker = (SelectDict) start.top();
        // Six tab-separated rows, all in the category nouns, give each study screen enough words
        // to fill the count of 3 that the first test sets.
        Fixtures.importDictionary(start, picker, Fixtures.write("t.bxz", Fixtures.pack("BXZ",
                Fixtures.dictionary("Animals", "ANIM-1",
                        "1\thouse\tдом\thaus\t\t\t1\tnouns", "2\tcat\tкошка\tkæt\t\t\t2\tnouns",
                        "3\tdog\tсобака\tdog\t\t\t3\tnouns", "4\tbird\tптица\tbɜːd\t\t\t4\tnouns",
                        "5\tsun\tсолнце\tsan\t\t\t5\tnouns", "6\tsea\tморе\tsiː\t\t\t6\tnouns"))));
        // Going back from the picker leads to the study screen, which settle brings to the top
        // before it is returned.
        picker.onBackPressed();
        start.settle();
        return start.top();
    }

    /** Opens the settings screen of a method with the intent the study screens send. */
    private PrefSetting open(int method) throws Exception {
        // The meth_id extra picks whose keys the screen shows; the tests pass 0, 1 and 2 here and
        // reach method 3 only through the dictionary list.
        start.open(new Intent(RuntimeEnvironment.getApplication(), PrefSetting.class).putExtra("meth_id", method));
        return (PrefSetting) start.top();
    }

    /** Taps the row of a preference in the screen's list. */
    private static void tap(PrefSetting screen, String key) {
        // The list also holds rows other than this preference, so its position is found by
        // comparing adapter items by identity with the preference object.
        Preference pref = screen.findPreference(key);
        ListAdapter rows = screen.getPreferenceScreen().getRootAdapter();
        int pos = 0;
        while (rows.getItem(pos) != pref) pos++;
        // A click at that position acts as a user tap: a text preference opens its dialog and a
        // checkbox toggles.
        screen.getListView().performItemClick(null, pos, pos);
        // Idling the main looper lets the dialog appear or the toggle be applied before the caller
        // reads anything.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps a text preference, types into its dialog and presses OK; returns the summary then shown. */
    private static String enter(PrefSetting screen, String key, String text) {
        // The dialog shows the preference's own EditText, so text set here is what OK submits.
        tap(screen, key);
        ((EditTextPreference) screen.findPreference(key)).getEditText().setText(text);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After OK the screen may rewrite the value, so the summary read next is the accepted
        // value, which can differ from the typed text.
        shadowOf(Looper.getMainLooper()).idle();
        return String.valueOf(screen.findPreference(key).getSummary());
    }

    /**
     * Returns the raw stored string, or null if the key was never saved; the tests compare it with
     * the summary to show the corrected value was saved as well.
     */
    private static String stored(PrefSetting screen, String key) {
        return screen.getPreferenceScreen().getSharedPreferences().getString(key, null);
    }

    @Test
    public void changedSettingIsShownAndUsedByEachStudyScreen() throws Exception {
        // Begins on the Variants screen, the first of the three methods the loop walks.
        Activity study = studyScreen();
        Class<?>[] screens = {MethVariant.class, MethMosaic.class, MethSpelling.class};
        for (int m = 0; m < 3; m++) {
            if (m > 0) {
                // From the second pass on, the study screen's own menu item switches to Mosaic and
                // then Spelling, and the new top screen becomes the one under test.
                study.onOptionsItemSelected(new RoboMenuItem(m == 1 ? R.id.mi_mosaic : R.id.mi_spelling));
                start.settle();
                study = start.top();
            }
            assertSame(screens[m], study.getClass());
            study.onOptionsItemSelected(new RoboMenuItem(R.id.mi_setting_param));
            start.settle();
            PrefSetting settings = (PrefSetting) start.top();
            // methodPrefix(m) gives the key prefix of method m, so the same key names are built
            // for each of the three screens.
            String prefix = AppVariables.methodPrefix(m);
            // Before any edit the count summary must equal the variantCount in use, so the screen
            // reads the live setting.
            assertEquals(String.valueOf(AppVariables.currentMethod.variantCount), settings.findPreference(prefix + "_count").getSummary());
            assertEquals("3", enter(settings, prefix + "_count", "3"));
            // One tap toggles the repeat checkbox; the check after returning expects repeatLearned
            // to be false.
            tap(settings, prefix + "_repeating");
            settings.onBackPressed();
            start.settle();
            // Back must return to the same study screen instance, so the new values have to reach
            // that running screen rather than a new one.
            assertSame(study, start.top());
            assertEquals(3, AppVariables.currentMethod.variantCount);
            assertFalse(AppVariables.currentMethod.repeatLearned);
            // Variants draws one child view per answer choice, so a count of 3 gives three
            // children.
            if (m == 0) assertEquals(3, ((LinearLayout) study.findViewById(R.id.llVariants)).getChildCount());
            // For Mosaic the count of 3 shows as three entries in wordListB.
            if (m == 1) assertEquals(3, AppVariables.wordListB.size());
        }
    }

    @Test
    public void textMethodOpensItsOwnSettingsFromTheDictionaryList() throws Exception {
        // No dictionary is imported, so the launch stays on the dictionary list.
        start.launch();
        start.settle();
        SelectDict list = (SelectDict) start.top();
        // The first item switches the list to the Text method and the second opens its settings,
        // so the screen is for method 3.
        for (int id : new int[] {R.id.m_dictionaryi_text, R.id.mi_dictionary_setting}) {
            // A new menu is built and prepared on each pass, as the framework would do before a
            // tap, so items that depend on the current state are in place.
            Menu menu = new RoboMenu(list);
            list.onCreateOptionsMenu(menu);
            list.onPrepareOptionsMenu(menu);
            list.onOptionsItemSelected(menu.findItem(id));
            start.settle();
        }
        PrefSetting settings = (PrefSetting) start.top();
        assertEquals("BX Setting [Text]", settings.getTitle().toString());
        assertEquals("20", settings.findPreference("p_method_3_pull").getSummary());
        assertEquals("Off", settings.findPreference("p_method_3_straf").getSummary());
        // 31 is over the upper bound and is shown as 30.
        assertEquals("30", enter(settings, "p_method_3_pull", "31"));
        // An empty count goes back to the default 5, and the stored value checked next is 5 too,
        // not an empty string.
        assertEquals("5", enter(settings, "p_method_3_count", ""));
        assertEquals("5", stored(settings, "p_method_3_count"));
        settings.onBackPressed();
        start.settle();
        // Back returns to the same dictionary list instance.
        assertSame(list, start.top());
    }

    @Test
    public void emptyNumberIsSetBackToTheDefaultOfItsMethod() throws Exception {
        // Each case gives a method number, a key and the default it should return to; the count
        // defaults differ per method, 5, 6 and 9, and db_vacuum_period is checked from method 1.
        String[][] cases = { // method, key, default shown
                {"0", "p_method_count", "5"}, {"1", "p_method_1_count", "6"}, {"2", "p_method_2_count", "9"},
                {"2", "p_method_2_pull", "10"}, {"0", "p_method_repeat_K1", "2"}, {"2", "p_method_2_letter_adds", "50"},
                {"1", "db_vacuum_period", "3"}};
        for (String[] c : cases) {
            PrefSetting settings = open(Integer.parseInt(c[0]));
            // The key is the failure message, so a failing case names itself.
            assertEquals(c[1], c[2], enter(settings, c[1], ""));
            assertEquals(c[2], stored(settings, c[1]));
        }
    }

    @Test
    public void numberOutsideItsRangeIsSetToTheNearestBound() throws Exception {
        PrefSetting settings = open(0);
        // Each case is key, typed, shown; for example p_method_pull takes 1 to 30, so 31 becomes
        // 30 and 0 becomes 1, while p_method_sub and p_method_tim accept 0.
        String[][] cases = { // key, typed, shown
                {"p_method_pull", "31", "30"}, {"p_method_pull", "0", "1"}, {"p_method_pull", "30", "30"},
                {"p_method_count", "10", "9"}, {"p_method_sub", "0", "0"}, {"p_method_sub", "100", "99"},
                {"p_method_tim", "0", "0"}, {"p_method_pause", "61", "60"}, {"p_method_old", "1000", "999"},
                {"p_method_old", "0", "1"}, {"p_method_repeat_K2", "11", "10"}, {"db_vacuum_period", "10", "9"}};
        for (String[] c : cases) {
            // The message key=typed names the case that failed.
            assertEquals(c[0] + "=" + c[1], c[2], enter(settings, c[0], c[1]));
            assertEquals(c[2], stored(settings, c[0]));
        }
        // The spelling keys below appear only on method 2's screen, so it is opened separately.
        PrefSetting spelling = open(2);
        assertEquals("0", enter(spelling, "p_method_2_sub_letter", "0"));
        assertEquals("99", enter(spelling, "p_method_2_letter_adds", "100"));
    }

    @Test
    public void fontNameNotEndingInTtfIsCleared() throws Exception {
        PrefSetting settings = open(1);
        // An empty font is shown with this resource text, not as a blank summary.
        String empty = settings.getString(R.string.pref_external_font_empty);
        // Surrounding spaces are trimmed and the upper-case suffix .TTF is accepted.
        assertEquals("fonts/My.TTF", enter(settings, "external_font", " fonts/My.TTF "));
        assertEquals("fonts/My.TTF", stored(settings, "external_font"));
        // Each name lacks a .ttf ending: another suffix, a bare ttf without the dot, and ttf
        // followed by more text.
        String[] rejected = {"my.otf", "ttf", "font.ttf.zip"};
        for (String name : rejected) {
            assertEquals(name, empty, enter(settings, "external_font", name));
            // A rejected name is stored as an empty string, while the summary shows the resource
            // text.
            assertEquals("", stored(settings, "external_font"));
        }
    }
}
