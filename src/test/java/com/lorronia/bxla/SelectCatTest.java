/*
 * Robolectric tests for the category screen, which lists a dictionary's categories with count
 * strings, lets categories be ticked to limit study, and runs learn-again and repeat jobs on one
 * row, on the ticked categories or on the whole dictionary behind a progress dialog. importAnimals
 * builds a four-word dictionary; openFromStudyScreen also rewrites bx_stats so every word looks
 * learned long ago, with cat and go marked difficult. Helpers find rows by their visible name,
 * open context menus with a long press, and pull the action bar's menu out of the window by
 * reflection so item visibility can be read. Jobs run as AsyncTasks: tests either wait for
 * pdShowing to clear or hold the executor to control timing and cancel.
 */
package com.lorronia.bxla;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lorronia.bxla.activity.methods.MethVariant;
import com.lorronia.bxla.activity.service.*;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Jobs C1 and C2 of the category screen (SelectCat), run from the launcher, and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class SelectCatTest {

    /**
     * One Start per test; launch, settle, top and runUntil all go through it.
     */
    @Rule
    public final Start start = new Start();
    /**
     * The category screen under test, set by openFromStudyScreen, openFromList or the C1 test;
     * row, counts, menu and waitOperation all read it, so one of those must run first.
     */
    SelectCat sc;

    /** Launch, import a dictionary whose words fall in four categories; SelectDict stays on top. */
    SelectDict importAnimals() throws Exception {
        start.launch();
        start.settle();
        SelectDict sd = (SelectDict) start.top();
        // Categories are separated by ';', which gives four categories: nouns holds house, cat and
        // dog, animals holds cat and dog, and basic and verbs hold one word each.
        Fixtures.importDictionary(start, sd, Fixtures.write("a.bxz", Fixtures.pack("BXZ", Fixtures.dictionary("Animals", "ANIM-1",
                "1\thouse\tдом\t\t\t\t1\tnouns;basic", "2\tcat\tкошка\t\t\t\t2\tnouns;animals",
                "3\tdog\tсобака\t\t\t\t3\tnouns;animals", "4\tgo\tидти\t\t\t\t4\tverbs"))));
        return sd;
    }

    /** Back to the study screen, all words learned long ago (cat and go difficult), then its menu item Categories. */
    void openFromStudyScreen() throws Exception {
        SelectDict sd = importAnimals();
        sd.onBackPressed();
        start.settle();
        // Every bx_stats row gets ball 36, nom 4 and a date 100 days ago, and err is 5 only for
        // cat and go, so each category has a known mix of learned and difficult words.
        AppVariables.dbHelper.db.execSQL("UPDATE bx_stats SET ball=36, nom=4, dat=?, err=(CASE WHEN word_id IN "
                + "(SELECT _id FROM bx_dict_row WHERE wrd IN ('cat','go')) THEN 5 ELSE 0 END)", new Object[]{AppVariables.julianDay - 100});
        // The study screen's Categories item opens SelectCat for the current dictionary.
        start.top().onOptionsItemSelected(new RoboMenuItem(R.id.mi_dictionary_category));
        start.settle();
        sc = (SelectCat) start.top();
    }

    /**
     * Finds a category row by the text of its tvCat and throws an AssertionError if none matches,
     * so a wrong name fails loudly instead of returning null.
     */
    View row(String name) {
        LinearLayout list = (LinearLayout) sc.findViewById(R.id.llCats);
        for (int i = 0; i < list.getChildCount(); i++)
            if (((TextView) list.getChildAt(i).findViewById(R.id.tvCat)).getText().toString().equals(name)) return list.getChildAt(i);
        throw new AssertionError("no row " + name);
    }

    String counts(View v) {
        // The dictionary header (llDictName) keeps its counts in tvStat and category rows keep
        // theirs in tvCatStat; callers compare only a prefix such as 4/0/0/0.
        return ((TextView) v.findViewById(v.getId() == R.id.llDictName ? R.id.tvStat : R.id.tvCatStat)).getText().toString();
    }

    /** Long press on a view, then the item of the context menu that opens. */
    static void longPress(View v, int itemId) {
        // The long click must be handled; the context menu then appears as the latest AlertDialog,
        // whose list items are MenuItems.
        assertTrue(v.performLongClick());
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++)
            if (((MenuItem) items.getAdapter().getItem(i)).getItemId() == itemId) {
                // The item is chosen by matching its id, so the menu's order can change without
                // breaking the helper.
                items.performItemClick(null, i, 0);
                return;
            }
        fail("no context item " + itemId);
    }

    /** The options menu the action bar holds for the screen. */
    static Menu barMenu(Activity a) throws Exception {
        // Calls the window's getPanelState for feature 0, the options panel, without creating it,
        // then reads its private menu field; this is the menu the bar shows, so visibility set
        // when it was prepared can be checked.
        java.lang.reflect.Method m = a.getWindow().getClass().getDeclaredMethod("getPanelState", int.class, boolean.class);
        m.setAccessible(true);
        Object panel = m.invoke(a.getWindow(), 0, false);
        java.lang.reflect.Field f = panel.getClass().getDeclaredField("menu");
        f.setAccessible(true);
        return (Menu) f.get(panel);
    }

    void menu(int itemId) throws Exception {
        // Going through the bar menu means the item must exist there, not just be handled by
        // onOptionsItemSelected.
        sc.onOptionsItemSelected(barMenu(sc).findItem(itemId));
    }

    void waitOperation() throws Exception {
        // Asserting pdShowing first proves a job started; otherwise the wait below would pass at
        // once.
        assertTrue(sc.pdShowing);
        start.runUntil(() -> !sc.pdShowing, 20000);
    }

    /** ball/nom/err/npp of a word for the Variants method, and whether dat is today. */
    static String stat(String word) {
        // Only the Variants row (meth_id 0) is read; for example a learned, untouched word gives
        // 36/4/0/ followed by npp, so callers compare a prefix or use a pattern since npp varies.
        try (Cursor c = AppVariables.dbHelper.db.rawQuery("SELECT s.ball, s.nom, s.err, s.npp, s.dat FROM bx_stats s, bx_dict_row w "
                + "WHERE w._id=s.word_id AND s.meth_id=0 AND w.wrd=?", new String[]{word})) {
            assertTrue(c.moveToFirst());
            // The suffix today is added only when dat equals julianDay, which is how the repeat
            // tests see that a word was rescheduled.
            return c.getInt(0) + "/" + c.getInt(1) + "/" + c.getInt(2) + "/" + c.getInt(3) + (c.getInt(4) == AppVariables.julianDay ? " today" : "");
        }
    }

    // C1: from the dictionary list's context menu, tick a category; the study screen then asks only its words.
    @Test
    public void tickedCategoryLimitsTheStudyScreen() throws Exception {
        SelectDict sd = importAnimals();
        // Rows of the dictionary list have ids from 2000 up, so 2000 is the first dictionary.
        longPress(sd.findViewById(2000), R.id.cm_dict_category);
        start.settle();
        sc = (SelectCat) start.top();
        assertEquals("Animals", ((TextView) sc.findViewById(R.id.tvDict)).getText().toString());
        // All four words are fresh, so the header starts 4/0/0/0.
        assertTrue(counts(sc.findViewById(R.id.llDictName)).startsWith("4/0/0/0"));
        assertEquals(4, ((LinearLayout) sc.findViewById(R.id.llCats)).getChildCount());
        // nouns holds house, cat and dog, so its row starts with 3.
        assertTrue(counts(row("nouns")).startsWith("3/0/0/0"));
        ((CheckBox) row("animals").findViewById(R.id.cbCat)).performClick();
        // The tick is saved at once in bx_category with flag_select and flag_change both 1, and
        // animals must be the only such row.
        try (Cursor c = AppVariables.dbHelper.db.rawQuery("SELECT name FROM bx_category WHERE flag_select=1 AND flag_change=1", null)) {
            assertTrue(c.moveToFirst());
            assertEquals("animals", c.getString(0));
            assertEquals(1, c.getCount());
        }
        // Two backs leave SelectCat and then the dictionary list, which lands on the Variants
        // study screen.
        sc.onBackPressed();
        start.settle();
        start.top().onBackPressed();
        start.settle();
        assertTrue(start.top() instanceof MethVariant);
        // Only the two words in animals are ready, and the word asked is one of them.
        assertEquals(2, AppVariables.readyCount);
        assertTrue(AppVariables.selectedWord.word.matches("cat|dog"));
    }

    // C2: learn again all words of one category from its row's context menu, with the progress dialog.
    @Test
    public void learnAgainACategoryFromItsRow() throws Exception {
        openFromStudyScreen();
        // Before the job, animals holds 2 words, both learned, with one difficult (cat).
        assertTrue(counts(row("animals")).startsWith("2/2/0/1"));
        longPress(row("animals"), R.id.cm_cat_learn_again_all);
        // The progress dialog shows as soon as the item is chosen, before the job ends.
        ProgressDialog pd = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(pd.isShowing());
        waitOperation();
        assertFalse(pd.isShowing());
        // cat and dog are reset to 0/0/0, house, outside animals, keeps 36/4/0, and go is
        // untouched because it is not in animals.
        assertEquals("0/0/0", stat("cat").substring(0, 5));
        assertEquals("0/0/0", stat("dog").substring(0, 5));
        assertEquals("36/4/0", stat("house").substring(0, 6));
        assertTrue(counts(row("animals")).startsWith("2/0/0/0"));
        // nouns now shows one learned word, house, and the header still counts go as learned and
        // difficult.
        assertTrue(counts(row("nouns")).startsWith("3/1/0/0"));
        assertTrue(counts(sc.findViewById(R.id.llDictName)).startsWith("4/2/0/1"));
    }

    // Under spaced repetition a word at stage 1..3 counts as fixed only with a non-zero score.
    @Test
    public void fixedCountUnderRepetitionNeedsAScore() throws Exception {
        SelectDict sd = importAnimals();
        sd.onBackPressed();
        start.settle();
        // Every word gets nom 2 and a date two days ahead; cat's score is 0 and the others' is 12.
        AppVariables.dbHelper.db.execSQL("UPDATE bx_stats SET nom=2, dat=?, ball=(CASE WHEN word_id IN "
                + "(SELECT _id FROM bx_dict_row WHERE wrd='cat') THEN 0 ELSE 12 END)", new Object[]{AppVariables.julianDay + 2});
        start.top().onOptionsItemSelected(new RoboMenuItem(R.id.mi_dictionary_category));
        start.settle();
        sc = (SelectCat) start.top();
        // Of animals, only dog has a non-zero score, so one word counts as fixed; the counts
        // string is the failure message.
        assertTrue(counts(row("animals")), counts(row("animals")).startsWith("2/0/1/0"));
    }

    /** Long press on a row of the dictionary list, item Categories. */
    void openFromList(SelectDict sd, int row) throws Exception {
        // A row index maps to view id 2000 plus that index.
        longPress(sd.findViewById(2000 + row), R.id.cm_dict_category);
        start.settle();
        sc = (SelectCat) start.top();
    }

    boolean groupItemsShown() throws Exception {
        // Idling lets a refreshed menu be prepared before visibility is read.
        shadowOf(Looper.getMainLooper()).idle();
        boolean shown = barMenu(sc).findItem(R.id.mi_cat_learn_again).isVisible();
        // The two group items must agree, so one call checks both.
        assertEquals(shown, barMenu(sc).findItem(R.id.mi_cat_repeat).isVisible());
        return shown;
    }

    @Test
    public void groupItemsShowOnlyWhileACategoryIsTicked() throws Exception {
        SelectDict sd = importAnimals();
        sd.cancelOperation(10);   // as the menu item Load does before its file picker
        // A second dictionary with categories basic and fruit, which becomes row 1 of the list.
        Fixtures.importDictionary(start, sd, Fixtures.write("f.bxz", Fixtures.pack("BXZ", Fixtures.dictionary("Food", "FOOD-1",
                "1	bread	хлеб				1	basic", "2	apple	яблоко				2	fruit"))));
        openFromList(sd, 0);
        assertEquals("Animals", ((TextView) sc.findViewById(R.id.tvDict)).getText().toString());
        assertFalse(groupItemsShown());
        ((CheckBox) row("verbs").findViewById(R.id.cbCat)).performClick();
        // Ticking verbs in Animals shows the group items.
        assertTrue(groupItemsShown());
        sc.onBackPressed();
        start.settle();
        // The held executor keeps the list read waiting after the screen is drawn; the loop runs
        // queued tasks on each pass until none remain and step reaches 3.
        PausedExecutorService background = new PausedExecutorService();   // the screen is drawn before its list is read
        ShadowPausedAsyncTask.overrideExecutor(background);
        try {
            openFromList(sd, 1);
            start.runUntil(() -> background.runAll() == 0 && sc.step == 3, 10000);
        } finally {
            // Resetting the executor in finally keeps later tests on the default one even if the
            // wait fails.
            ShadowPausedAsyncTask.overrideExecutor(null);
        }
        assertEquals("Food", ((TextView) sc.findViewById(R.id.tvDict)).getText().toString());
        // Food has nothing ticked, so the items stay hidden even though verbs is still ticked in
        // Animals.
        assertFalse(groupItemsShown());
        CheckBox fruit = (CheckBox) row("fruit").findViewById(R.id.cbCat);
        fruit.performClick();
        assertTrue(groupItemsShown());
        fruit.performClick();
        assertFalse(groupItemsShown());
    }

    @Test
    public void learnAgainScopesCategoryTickedAndDictionary() throws Exception {
        openFromStudyScreen();
        // Only cat is reset: dog is in nouns but not difficult, and go is difficult but not in
        // nouns.
        longPress(row("nouns"), R.id.cm_cat_learn_again_difficult);   // nouns: only cat is difficult
        waitOperation();
        assertEquals("0/0/0", stat("cat").substring(0, 5));
        assertEquals("36/4/0", stat("dog").substring(0, 6));
        assertEquals("36/4/5", stat("go").substring(0, 6));
        ((CheckBox) row("verbs").findViewById(R.id.cbCat)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        menu(R.id.mi_cat_learn_again_all);
        waitOperation();
        assertEquals("0/0/0", stat("go").substring(0, 5));
        assertEquals("36/4/0", stat("house").substring(0, 6));
        // The header's item resets all four words, each to exactly 0/0/0/1000 with a date other
        // than today.
        longPress(sc.findViewById(R.id.llDictName), R.id.cm_cat_dict_learn_again_all);
        waitOperation();
        for (String w : new String[]{"house", "cat", "dog", "go"})
            assertEquals(w, "0/0/0/1000", stat(w));
        assertTrue(counts(sc.findViewById(R.id.llDictName)).startsWith("4/0/0/0"));
    }

    @Test
    public void repeatScopesCategoryTickedAndDictionary() throws Exception {
        openFromStudyScreen();
        // Repeat drops nom from 4 to 3 and sets the date to today, keeping score and err; house,
        // outside animals, is not changed.
        longPress(row("animals"), R.id.cm_cat_repeat_all);
        waitOperation();
        assertTrue(stat("cat").matches("36/3/5/\\d+ today"));
        assertTrue(stat("dog").matches("36/3/0/\\d+ today"));
        assertTrue(stat("house").matches("36/4/0/\\d+"));
        ((CheckBox) row("verbs").findViewById(R.id.cbCat)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        menu(R.id.mi_cat_repeat_all);
        waitOperation();
        assertTrue(stat("go").matches("36/3/5/\\d+ today"));
        assertTrue(stat("house").matches("36/4/0/\\d+"));
        // The dictionary-wide repeat reaches house too, the one word left at nom 4.
        longPress(sc.findViewById(R.id.llDictName), R.id.cm_cat_dict_repeat_all);
        waitOperation();
        assertTrue(stat("house").matches("36/3/0/\\d+ today"));
        // After the repeats, verbs shows go as 1/0/1/1.
        assertTrue(counts(row("verbs")).startsWith("1/0/1/1"));
    }

    @Test
    public void cancelClosesTheDialogAndDrawsNoResult() throws Exception {
        openFromStudyScreen();
        String before = counts(row("nouns"));
        // The held executor keeps the job from finishing before the cancel is pressed.
        PausedExecutorService background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);
        try {
            longPress(sc.findViewById(R.id.llDictName), R.id.cm_cat_dict_repeat_all);
            ProgressDialog pd = (ProgressDialog) ShadowDialog.getLatestDialog();
            pd.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(pd.isShowing());
            assertFalse(sc.pdShowing);
            // The cancel clears the dialog, pdShowing and the static task at once, before any
            // background work runs.
            assertNull(SelectCat.task);
            // The held work runs only after the cancel, to show that it then neither changes the
            // counts nor reschedules words.
            background.runAll();
        } finally {
            ShadowPausedAsyncTask.overrideExecutor(null);
        }
        start.settle();
        assertEquals(before, counts(row("nouns")));
        assertEquals("36/4/0", stat("house").substring(0, 6));   // repeat stopped by the cancel
    }

    @Test
    public void infoItemsOpenTheAboutScreens() throws Exception {
        openFromStudyScreen();
        // Two bar items open the about screens for the app and the dictionary; going back between
        // them returns to SelectCat so its menu is used again.
        menu(R.id.mi_cat_about_app);
        start.settle();
        assertTrue(start.top() instanceof About);
        start.top().onBackPressed();
        start.settle();
        menu(R.id.mi_cat_about_dict);
        start.settle();
        assertTrue(start.top() instanceof AboutDict);
        start.top().onBackPressed();
        start.settle();
        // The header's context menu also opens the dictionary's about screen.
        longPress(sc.findViewById(R.id.llDictName), R.id.cm_cat_dict_about);
        start.settle();
        assertTrue(start.top() instanceof AboutDict);
    }
}
