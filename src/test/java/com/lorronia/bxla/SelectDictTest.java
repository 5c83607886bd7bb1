/*
 * Drives the dictionary list screen through Robolectric. Each test launches the app until
 * SelectDict is on top, writes packed dictionary (.bxz) or statistics (.bsm) files to external
 * storage through Fixtures, and feeds them to the file picker opened from the options menu. It
 * then checks the database tables and the rows shown in llDicts. Every helper that can start the
 * import or export task waits until SelectDict.loadTask has finished, so the assertions that
 * follow read the finished database. The SQL helpers work directly on AppVariables.dbHelper.db,
 * either to seed statistics or to check results.
 */
package com.lorronia.bxla;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Environment;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lorronia.bxla.activity.service.SelectDict;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;

/** Jobs D1-D6 of the dictionary list (SelectDict), run from the launcher, and the rules of .bxz/.bsm import and export. */
@RunWith(RobolectricTestRunner.class)
public class SelectDictTest {

    /**
     * Tab-separated rows whose last field lists categories split by ';'. The case differs between
     * rows ("Nouns;Pets" against "nouns;pets"), yet d2 expects only four category names, and
     * 2+2+2+1 = 7 word-category links, with 'pets' on cat and dog.
     */
    static final String[] ANIMALS = {"1\tcat\tкошка\tkæt\ta cat\tкошка\t1\tNouns;Pets", "2\tdog\tсобака\tdɒg\t\t\t2\tnouns;pets",
            "3\tcow\tкорова\tkaʊ\t\t\t3\tnouns;farm", "4\trun\tбежать\trʌn\t\t\t4\tverbs"};
    /**
     * Three rows with empty transcription and example fields, so the Food row starts with
     * "3/0/0/0".
     */
    static final String[] FOOD = {"1\tbread\tхлеб\t\t\t\t1\tbasic", "2\tmilk\tмолоко\t\t\t\t2\tbasic", "3\tapple\tяблоко\t\t\t\t3\tfruit"};

    @Rule
    public final Start start = new Start();
    SelectDict sd;

    @Before
    public void openTheDictionaryList() throws Exception {
        // Mounted storage lets the picker list BX_Memo and lets the export write there;
        // pickerStartFolderTitleAndAccessDenied later switches it to removed.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Each test starts from a fresh install, so the dictionary list opens with no dictionary
        // loaded.
        start.launch();   // a fresh install opens MethVariant, which finds no word and opens SelectDict
        // Waits, with a limit of 60000, until SelectDict is the top screen.
        start.runUntil(() -> start.top() instanceof SelectDict, 60000);
        start.settle();
        // The same instance is kept; d1OtherScreensAndLeave asserts that exactly this object is on
        // top again after each back press.
        sd = (SelectDict) start.top();
    }

    /**
     * Packs with the "BXZ" signature; wrongFilesGiveTheirMessages packs with another signature to
     * reach the error path.
     */
    static File bxz(String file, String text) throws Exception {
        return Fixtures.write(file, Fixtures.pack("BXZ", text));
    }

    /**
     * Replaces line n of a CRLF text. The -1 limit keeps trailing empty strings, so the join gives
     * back the same number of lines and the same ending; for example, header(text, 17, "2") sets
     * the line that importReadsLimitFontsAndEmptyCategory uses to keep only 2 rows.
     */
    static String header(String text, int n, String value) {
        String[] lines = text.split("\r\n", -1);
        lines[n] = value;
        return String.join("\r\n", lines);
    }

    /**
     * Builds a fresh RoboMenu on every call and runs both create and prepare, so any state set in
     * prepare applies before the lookup; findItem gives null for an id that is not in the menu.
     */
    android.view.MenuItem item(int id) {
        Menu m = new RoboMenu(sd);
        sd.onCreateOptionsMenu(m);
        sd.onPrepareOptionsMenu(m);
        return m.findItem(id);
    }

    /**
     * For items that start no task, waitTask returns at once because loadTask is null or already
     * finished.
     */
    void menu(int id) throws Exception {
        sd.onOptionsItemSelected(item(id));
        waitTask();
    }

    void waitTask() throws Exception {
        // A task left FINISHED from an earlier action passes the check at once, so this waits only
        // for a task that is still pending or running.
        start.runUntil(() -> SelectDict.loadTask == null || SelectDict.loadTask.getStatus() == AsyncTask.Status.FINISHED, 20000);
    }

    /**
     * Depth-first search that returns the first ListView in the view tree, or null if there is
     * none.
     */
    static ListView listOf(View v) {
        if (v instanceof ListView) return (ListView) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                ListView l = listOf(((ViewGroup) v).getChildAt(i));
                if (l != null) return l;
            }
        return null;
    }

    /** Opens the picker by the menu item, taps the row of the file and presses OK. */
    void pick(int menuId, String file) throws Exception {
        menu(menuId);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListView list = listOf(dialog.getWindow().getDecorView());
        // Stays -1 when no entry matches, and the assertion then fails with the file name.
        int row = -1;
        for (int i = 0; i < list.getCount(); i++)
            if (((File) list.getItemAtPosition(i)).getName().equals(file)) row = i;
        assertTrue(file + " listed", row >= 0);
        // Selects the row in the picker; a second tap on the same row would deselect it (see f1).
        shadowOf(list).performItemClick(row);
        // OK hands the selected file to the import or statistics task, which waitTask then lets
        // finish.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitTask();
    }

    View row(int k) {
        // Rows of llDicts follow the screen's order; in these tests Animals is imported first and
        // is row 0.
        return ((LinearLayout) sd.findViewById(R.id.llDicts)).getChildAt(k);
    }

    ListView contextMenu(int k) {
        // The long click opens the context menu as a dialog, and its list is found in the latest
        // dialog.
        assertTrue(row(k).performLongClick());
        return listOf(ShadowDialog.getLatestDialog().getWindow().getDecorView());
    }

    /**
     * Items are matched by their toString text. The first match is clicked and its task awaited;
     * fail() is reached only when no title matches.
     */
    void context(int k, String title) throws Exception {
        ListView items = contextMenu(k);
        for (int i = 0; i < items.getCount(); i++)
            if (items.getItemAtPosition(i).toString().equals(title)) {
                shadowOf(items).performItemClick(i);
                waitTask();
                return;
            }
        fail(title + " not in the context menu");
    }

    void button(int which) throws Exception {
        // Confirmations and error messages both use sd.progressDialog, so this serves delete,
        // export and the wrong-file messages.
        sd.progressDialog.getButton(which).performClick();
        waitTask();
    }

    /**
     * Imports in this order, so Animals is row 0 and Food is row 1.
     */
    void twoDictionaries() throws Exception {
        bxz("animals.bxz", Fixtures.dictionary("Animals", "ANIM-1", ANIMALS));
        bxz("food.bxz", Fixtures.dictionary("Food", "FOOD-1", FOOD));
        pick(R.id.mi_dictionary_load, "animals.bxz");
        pick(R.id.mi_dictionary_load, "food.bxz");
    }

    static int count(String sql, Object... args) {
        // rawQuery binds only strings, so each argument goes through String.valueOf. The first
        // column of the first row is returned, or -1 when there is no row, which dict() relies on.
        try (Cursor c = AppVariables.dbHelper.db.rawQuery(sql, java.util.Arrays.stream(args).map(String::valueOf).toArray(String[]::new))) {
            return c.moveToFirst() ? c.getInt(0) : -1;
        }
    }

    static void sql(String sql) {
        AppVariables.dbHelper.db.execSQL(sql);
    }

    static int dict(String catalog) {
        // Gives -1 once the dictionary is gone (see d4).
        return count("SELECT _id FROM bx_dict WHERE catalog=?", catalog);
    }

    /** Stats of method 0 for every word of a dictionary: ball 36, stage 4 (learned) 100 days ago, 3 errors. */
    static void learned(int dict) {
        // One method-0 row per word, with npp = wrdid and err = wrdid - 1, so the errors are
        // 0,1,2,3. With the difficult threshold err > 1, words 3 and 4 are difficult and the stat
        // reads "4/4/0/2".
        sql("INSERT INTO bx_stats (dict_id, meth_id, word_id, npp, ball, nom, dat, err) SELECT dict_id, 0, _id, wrdid, 36, 4, "
                + (AppVariables.julianDay - 100) + ", wrdid - 1 FROM bx_dict_row WHERE dict_id=" + dict);
    }

    String stat(int k) {
        return ((TextView) row(k).findViewById(R.id.tvStat)).getText().toString();
    }

    String name(int k) {
        return ((TextView) row(k).findViewById(R.id.tvDict)).getText().toString();
    }

    // ---- one test a job

    @Test
    public void d1ListTickAndMethodTab() throws Exception {
        twoDictionaries();
        assertEquals(2, ((LinearLayout) sd.findViewById(R.id.llDicts)).getChildCount());
        assertEquals("Animals", name(0));
        // Counts are read as total/learned/learning/difficult; a fresh import has only the total.
        assertTrue(stat(0), stat(0).startsWith("4/0/0/0"));
        assertTrue(stat(1), stat(1).startsWith("3/0/0/0"));
        learned(dict("ANIM-1"));
        // Selects method 1, mosaic. Exactly one bx_method row stays flagged, and the title
        // switches to that mode.
        menu(R.id.mi_dictionary_mosaic);
        assertEquals(1, count("SELECT _id FROM bx_method WHERE flag_select=1"));
        assertTrue(sd.getTitle().toString(), sd.getTitle().toString().contains(AppVariables.modeTitle(1)));
        assertTrue(stat(0), stat(0).startsWith("4/0/0/0"));  // mosaic has no stats yet
        menu(R.id.mi_dictionary_variant);
        assertTrue(stat(0), stat(0).startsWith("4/4/0/2"));  // total/learned/learning/difficult of method 0
        android.widget.ProgressBar bar = row(0).findViewById(R.id.pbDict);
        // Max is the word count, progress the learned words and secondary the learned plus
        // learning: 4, 4 and 4 after learned().
        assertEquals("4 4 4", bar.getMax() + " " + bar.getProgress() + " " + bar.getSecondaryProgress());
        // Flags come from the language ids of the dictionary: gb for the word side and ru for the
        // translation side.
        assertEquals(R.drawable.gb, shadowOf(((android.widget.ImageView) row(0).findViewById(R.id.ivWrd)).getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.ru, shadowOf(((android.widget.ImageView) row(0).findViewById(R.id.ivTran)).getDrawable()).getCreatedFromResId());
        ((CheckBox) row(1).findViewById(R.id.cbDict)).performClick();
        // Unticking the Food row clears only its flag_select; Animals stays at 1.
        assertEquals(0, count("SELECT flag_select FROM bx_dict WHERE catalog='FOOD-1'"));
        assertEquals(1, count("SELECT flag_select FROM bx_dict WHERE catalog='ANIM-1'"));
        menu(R.id.mi_dictionary_mosaic);
        // Leaving the list with mosaic selected opens MethMosaic, which creates method-1 stats
        // only for the ticked dictionary.
        sd.onBackPressed();
        start.runUntil(() -> start.top() instanceof com.lorronia.bxla.activity.methods.MethMosaic, 30000);
        start.settle();
        assertEquals(com.lorronia.bxla.activity.methods.MethMosaic.class, start.top().getClass());
        assertTrue(count("SELECT count(*) FROM bx_stats WHERE meth_id=1 AND dict_id=?", dict("ANIM-1")) > 0);
        // Food was unticked, so it gets no stats at all.
        assertEquals(0, count("SELECT count(*) FROM bx_stats WHERE dict_id=?", dict("FOOD-1")));
    }

    @Test
    public void d1OtherScreensAndLeave() throws Exception {
        twoDictionaries();
        // Pairs of a context menu title and the simple class name of the screen it opens.
        String[][] opens = {{"Select categories", "SelectCat"}, {"About the dictionary", "AboutDict"}};
        for (String[] o : opens) {
            context(1, o[0]);
            start.settle();
            assertEquals(o[1], start.top().getClass().getSimpleName());
            // The opened screen gets the row index as list_id; row 1 is Food.
            assertEquals(1, start.top().getIntent().getIntExtra("list_id", -1));
            start.top().onBackPressed();
            start.settle();
            assertSame(sd, start.top());
        }
        // These menu items open other screens, so sd must be left and then returned to.
        int[] menus = {R.id.mi_dictionary_about_app, R.id.mi_dictionary_setting};
        for (int id : menus) {
            menu(id);
            start.settle();
            assertNotSame(sd, start.top());
            start.top().onBackPressed();
            start.settle();
            assertSame(sd, start.top());
        }
        assertEquals(2, ((LinearLayout) sd.findViewById(R.id.llDicts)).getChildCount());
        // A left swipe closes the list screen.
        sd.onSwipeLeft(0, 0);
        start.settle();
        assertTrue(sd.isDestroyed());
    }

    @Test
    public void d2ImportPickedInThePicker() throws Exception {
        bxz("animals.bxz", Fixtures.dictionary("Animals", "ANIM-1", ANIMALS));
        pick(R.id.mi_dictionary_load, "animals.bxz");
        int dict = dict("ANIM-1");
        // English words with Russian translations are stored as lang_wrd_id 2 and lang_trn_id 1.
        assertEquals(1, count("SELECT count(*) FROM bx_dict WHERE _id=? AND lang_wrd_id=2 AND lang_trn_id=1 AND name='Animals'", dict));
        assertEquals(4, count("SELECT count(*) FROM bx_dict_row WHERE dict_id=?", dict));
        assertEquals(4, count("SELECT count(*) FROM bx_category WHERE dict_id=? AND name IN ('nouns','pets','farm','verbs')", dict));
        // Seven links: cat and dog have two each, cow two and run one.
        assertEquals(7, count("SELECT count(*) FROM bx_dict_row_category WHERE dict_id=?", dict));
        assertEquals(2, count("SELECT count(*) FROM bx_dict_row_category l, bx_category c WHERE l.category_id=c._id AND c.name='pets'"));
        assertTrue(name(0) + stat(0), (name(0) + stat(0)).startsWith("Animals4/0/0/0"));
    }

    @Test
    public void d3ExportAndImportStatistics() throws Exception {
        twoDictionaries();
        int dict = dict("ANIM-1");
        learned(dict);
        // A selected category is part of the export; the flags are cleared before the import so
        // that the import has to restore them.
        sql("UPDATE bx_category SET flag_select=1 WHERE name='pets'");
        context(0, "Export statistics");
        // The positive button of the export dialog writes the .bsm.
        button(DialogInterface.BUTTON_POSITIVE);   // dialog 70: Export
        // The export is named after the dictionary name and its catalog, in BX_Memo.
        File file = new File(Environment.getExternalStorageDirectory(), "BX_Memo/Animals_ANIM-1.bsm");
        assertTrue(file.length() > 50);
        sql("DELETE FROM bx_stats");
        sql("UPDATE bx_category SET flag_select=0");
        pick(R.id.mi_dictionary_stat_import, file.getName());
        assertEquals(4, count("SELECT count(*) FROM bx_stats WHERE dict_id=? AND meth_id=0 AND ball=36 AND nom=4", dict));
        // Word 4 was seeded with err 4 - 1 = 3, and that value survives the round trip.
        assertEquals(3, count("SELECT err FROM bx_stats s, bx_dict_row w WHERE s.word_id=w._id AND w.wrdid=4 AND s.meth_id=0"));
        assertEquals(1, count("SELECT flag_select FROM bx_category WHERE dict_id=? AND name='pets'", dict));
        // Only the category that was exported as selected comes back selected.
        assertEquals(0, count("SELECT sum(flag_select) FROM bx_category WHERE name<>'pets'"));
        assertTrue(stat(0), stat(0).startsWith("4/4/0/2"));
    }

    @Test
    public void d4DeleteAfterConfirm() throws Exception {
        twoDictionaries();
        int food = dict("FOOD-1");
        context(1, "Delete dictionary");
        // The confirmation shows the dictionary name; Cancel keeps the dictionary and its id.
        assertEquals("Food", shadowOf(sd.progressDialog).getMessage().toString());
        button(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(food, dict("FOOD-1"));
        context(1, "Delete dictionary");
        button(DialogInterface.BUTTON_POSITIVE);
        // Deleting removes Food's rows from every per-dictionary table; Animals' 4 words stay.
        for (String table : new String[]{"bx_dict_row", "bx_category", "bx_dict_row_category", "bx_stats"})
            assertEquals(table, 0, count("SELECT count(*) FROM " + table + " WHERE dict_id=?", food));
        assertEquals(-1, dict("FOOD-1"));
        assertEquals(4, count("SELECT count(*) FROM bx_dict_row"));
        assertEquals(1, ((LinearLayout) sd.findViewById(R.id.llDicts)).getChildCount());
    }

    @Test
    public void d5LearnAgainAndRepeat() throws Exception {
        twoDictionaries();
        int dict = dict("ANIM-1");
        learned(dict);
        context(0, "Repeat: all words");
        // Repeat moves each learned word to stage 3 dated today and keeps ball 36, so the stat
        // goes from "4/4/0/2" to "4/0/4/2".
        assertEquals(4, count("SELECT count(*) FROM bx_stats WHERE nom=3 AND dat=? AND ball=36", AppVariables.todayJulianDay()));
        assertTrue(stat(0), stat(0).startsWith("4/0/4/2"));
        context(0, "Learn again: all words");
        // Learn again resets every field and sets npp to 1000 for each word, so the stat returns
        // to "4/0/0/0".
        assertEquals(4, count("SELECT count(*) FROM bx_stats WHERE ball=0 AND nom=0 AND err=0 AND dat=0 AND npp=1000"));
        assertTrue(stat(0), stat(0).startsWith("4/0/0/0"));
    }

    @Test
    public void d6DownloadLinkOrNoBrowserToast() throws Exception {
        // Called directly, without waitTask, because this item only starts an activity.
        sd.onOptionsItemSelected(item(R.id.mi_dictionary_download));
        Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(AppVariables.defaultUrlSite + "/downloaddic", view.getDataString());
        assertTrue(view.getDataString().startsWith("http"));
        // From here, starting an activity that nothing resolves fails, so the same item must show
        // the no_browser toast instead.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        menu(R.id.mi_dictionary_download);
        assertEquals(sd.getString(R.string.no_browser), ShadowToast.getTextOfLatestToast());
    }

    // ---- rules and error paths

    @Test
    public void learnAgainAndRepeatChooseTheirWords() throws Exception {
        twoDictionaries();
        int dict = dict("ANIM-1");
        learned(dict);   // errors 0,1,2,3; the difficult threshold is err > 1
        // Dating word 1 today makes it the only word that is not old.
        sql("UPDATE bx_stats SET dat=" + AppVariables.julianDay + " WHERE word_id IN (SELECT _id FROM bx_dict_row WHERE wrdid=1)");
        // Words with err > 1, which are words 3 and 4, are reset: 2 rows at ball 0.
        context(0, "Learn again: difficult words");
        assertEquals(2, count("SELECT count(*) FROM bx_stats WHERE ball=0"));
        context(0, "Learn again: old words");   // learned over 40 days ago: wrdid 2
        assertEquals(3, count("SELECT count(*) FROM bx_stats WHERE ball=0"));
        assertEquals(36, count("SELECT ball FROM bx_stats s, bx_dict_row w WHERE s.word_id=w._id AND w.wrdid=1"));
        context(0, "Repeat: old words");        // only learned words: wrdid 1 is new, so nothing changes
        assertEquals(4, count("SELECT count(*) FROM bx_stats WHERE nom<>3"));
        AppVariables.methodList.get(0).repeatLearned = false;   // no long memory: no "old" items, passed words drop one step below the pass score
        // With repeatLearned off, the context menu has 8 items.
        assertEquals(8, contextMenu(0).getCount());
        // The menu opened only to count its items is closed before the next long click.
        ShadowDialog.getLatestDialog().dismiss();
        context(0, "Repeat: all words");
        // Word 1 ends at ball 30 rather than 36; the three words already reset stay at 0.
        assertEquals(30, count("SELECT ball FROM bx_stats s, bx_dict_row w WHERE s.word_id=w._id AND w.wrdid=1"));
        assertEquals(3, count("SELECT count(*) FROM bx_stats WHERE ball=0"));
    }

    @Test
    public void reimportKeepsStatsOfKeptWordsAndDropsGoneWords() throws Exception {
        twoDictionaries();
        int dict = dict("ANIM-1");
        learned(dict);
        // Same catalog under a new name: word 1 stays with a new translation, words 2-4 are gone
        // and word 5 is new.
        bxz("animals2.bxz", Fixtures.dictionary("Animals 2", "ANIM-1", "1\tcat\tкот\tkæt\t\t\t1\tpets", "5\then\tкурица\t\t\t\t5\tfarm;birds"));
        pick(R.id.mi_dictionary_load, "animals2.bxz");
        // The import matches the dictionary by catalog, so the id and the dictionary count stay
        // the same.
        assertEquals(dict, dict("ANIM-1"));
        assertEquals(2, count("SELECT count(*) FROM bx_dict"));
        assertEquals("Animals 2", name(0));
        assertEquals(2, count("SELECT count(*) FROM bx_dict_row WHERE dict_id=?", dict));
        // Stats follow wrdid, so word 1 keeps ball 36 even though its translation changed.
        assertEquals(1, count("SELECT count(*) FROM bx_stats s, bx_dict_row w WHERE s.word_id=w._id AND w.wrdid=1 AND w.tran='кот' AND s.ball=36"));
        // The dropped words lose their stats, and the new word 5 has none yet.
        assertEquals(1, count("SELECT count(*) FROM bx_stats"));
        // Categories are rebuilt from the new file: pets, farm and birds only, with nouns and
        // verbs gone.
        assertEquals("3 3", count("SELECT count(*) FROM bx_category WHERE dict_id=? AND name IN ('pets','farm','birds')", dict) + " " + count("SELECT count(*) FROM bx_category WHERE dict_id=?", dict));
        // Three links: pets for word 1, farm and birds for word 5.
        assertEquals(3, count("SELECT count(*) FROM bx_dict_row_category WHERE dict_id=?", dict));
        assertEquals(3, count("SELECT count(*) FROM bx_dict_row WHERE dict_id=?", dict("FOOD-1")));
    }

    @Test
    public void importReadsLimitFontsAndEmptyCategory() throws Exception {
        String text = Fixtures.dictionary("Tj", "TJ-1", "1\t\u0403\u0453\tа\tkAt\t\u040e\t\u040e\t1\t", "2\tb\tб\t\t\t\t2\tx", "3\tc\tв\t\t\t\t3\tx");
        text = header(header(header(text, 3, "Times New Roman Tj"), 7, "PhoneticTM"), 17, "2");
        bxz("tj.bxz", text);
        pick(R.id.mi_dictionary_load, "tj.bxz");
        int dict = dict("TJ-1");
        assertEquals(2, count("SELECT count(*) FROM bx_dict_row WHERE dict_id=?", dict));   // pass_npp 2
        // The stored characters differ from those in the file, which shows that the import
        // converts text according to the font names in the header.
        assertEquals(1, count("SELECT count(*) FROM bx_dict_row WHERE wrd='\u0492\u0493' AND trsc='k\u028ct' AND tes='\u04ee' AND testr='\u040e'"));
        // An empty category field is stored under a name of its own rather than being skipped.
        assertEquals(1, count("SELECT count(*) FROM bx_category WHERE dict_id=? AND name='\u00a0'", dict));
    }

    @Test
    public void wrongFilesGiveTheirMessages() throws Exception {
        String good = Fixtures.dictionary("Animals", "ANIM-1", ANIMALS);
        // A valid dictionary text packed under a wrong signature.
        Fixtures.write("sign.bxz", Fixtures.pack("BXQ", good));
        // 40 zero bytes: too small to unpack.
        Fixtures.write("small.bxz", new byte[40]);
        // A header that ends after three lines.
        bxz("short.bxz", "A\r\nB\r\n6\r\nEndOfTitle\r\n1\tcat\tкошка\t\t\t\t1\tx\r\n");
        bxz("old.bxz", header(good, 2, "5"));
        // A valid statistics text for a catalog that is not loaded.
        String other = "6\r\nOTHER-9\r\n012\r\nAPK\r\n\u00a0;\u00a0;\r\n0000\r\n-1\r\nEndOfTitle\r\n1|5|0|0|0|1|5|0|0|0|1|5|0|0|0\r\n";
        Fixtures.write("other.bsm", Fixtures.pack("BSM", other));   // statistics of a dictionary not loaded
        Fixtures.write("sign.bsm", Fixtures.pack("BXZ", other));
        Fixtures.write("small.bsm", new byte[30]);
        Fixtures.write("short.bsm", Fixtures.pack("BSM", "6\r\nANIM-1\r\n012\r\nEndOfTitle\r\n"));
        // Each entry pairs a file name with the number of its dialog_message string resource.
        String[] cases = {"sign.bxz 41", "small.bxz 46", "short.bxz 43", "old.bxz 42", "other.bsm 64", "sign.bsm 68", "small.bsm 66", "short.bsm 63"};
        for (String c : cases) {
            String[] fc = c.split(" ");
            pick(fc[0].endsWith("bxz") ? R.id.mi_dictionary_load : R.id.mi_dictionary_stat_import, fc[0]);
            // The expected message is looked up by resource name, for example dialog_message41 for
            // sign.bxz.
            assertEquals(c, sd.getString(sd.getResources().getIdentifier("dialog_message" + fc[1], "string", sd.getPackageName())),
                    shadowOf(sd.progressDialog).getMessage().toString());
            assertTrue(sd.progressDialog.isShowing());   // the dialog stays with the message
            button(DialogInterface.BUTTON_NEGATIVE);
        }
        // None of the failed files left a dictionary or a stats row.
        assertEquals(0, count("SELECT count(*) FROM bx_dict") + count("SELECT count(*) FROM bx_stats"));
        // Every failure path ended its database transaction.
        assertFalse(AppVariables.dbHelper.db.inTransaction());
    }

    /**
     * Imports the file, expects the given message in the progress dialog, then closes the dialog
     * with its negative button.
     */
    void failsAsUnreadable(int menuId, String file, int message) throws Exception {
        pick(menuId, file);
        assertEquals(sd.getString(message), shadowOf(sd.progressDialog).getMessage().toString());
        button(DialogInterface.BUTTON_NEGATIVE);
    }

    @Test
    public void nonNumericWordIdFailsTheDictionaryImport() throws Exception {
        // The second row has "two" as its word id, which cannot be read as a number.
        bxz("bad.bxz", Fixtures.dictionary("Animals", "ANIM-1", ANIMALS[0], "two\tdog\tсобака\t\t\t\t2\tpets"));
        failsAsUnreadable(R.id.mi_dictionary_load, "bad.bxz", R.string.dialog_message45);
        // The first, valid row was written inside the same transaction, and it is gone too.
        assertEquals(0, count("SELECT count(*) FROM bx_dict") + count("SELECT count(*) FROM bx_dict_row"));   // rolled back
        bxz("animals.bxz", Fixtures.dictionary("Animals", "ANIM-1", ANIMALS));
        // A failed import does not block a later good import of the same catalog.
        pick(R.id.mi_dictionary_load, "animals.bxz");
        assertEquals(4, count("SELECT count(*) FROM bx_dict_row WHERE dict_id=?", dict("ANIM-1")));
        assertEquals("Animals", name(0));
    }

    @Test
    public void nonNumericStatisticFailsTheStatisticsImport() throws Exception {
        bxz("animals.bxz", Fixtures.dictionary("Animals", "ANIM-1", ANIMALS));
        pick(R.id.mi_dictionary_load, "animals.bxz");
        String head = "6\r\nANIM-1\r\n012\r\nAPK\r\n\u00a0;\u00a0;\r\n0000\r\n-1\r\nEndOfTitle\r\n1|5|0|0|0|1|5|0|0|0|1|5|0|0|0\r\n";
        // The second data line has "x" where a number is expected.
        Fixtures.write("bad.bsm", Fixtures.pack("BSM", head + "2|x|0|0|0|2|5|0|0|0|2|5|0|0|0\r\n"));
        failsAsUnreadable(R.id.mi_dictionary_stat_import, "bad.bsm", R.string.dialog_message65);
        assertEquals(0, count("SELECT count(*) FROM bx_stats"));   // rolled back
        // The header alone already carries one data line, which gives three rows with ball 5.
        Fixtures.write("good.bsm", Fixtures.pack("BSM", head));
        pick(R.id.mi_dictionary_stat_import, "good.bsm");
        assertEquals(3, count("SELECT count(*) FROM bx_stats WHERE ball=5"));
        assertEquals("Animals", name(0));
    }

    // ---- F1 the file picker

    static java.util.List<String> names(ListView list) {
        // Reads the File behind each entry and keeps only its name.
        java.util.List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) names.add(((File) list.getItemAtPosition(i)).getName());
        return names;
    }

    int icon(ListView list, int i) {
        // Builds the row view through the adapter and returns the resource id of its left compound
        // drawable.
        TextView row = (TextView) list.getAdapter().getView(i, null, list);
        return shadowOf(row.getCompoundDrawables()[0]).getCreatedFromResId();
    }

    @Test
    public void f1PickerBrowsesSelectsAndReturnsTheFile() throws Exception {
        bxz("b.bxz", Fixtures.dictionary("Food", "FOOD-1", FOOD));
        // Among these only Z.bxz shows up; notes.txt, song.mp3.bxz and the .cache folder are not
        // listed.
        Fixtures.write("Z.bxz", new byte[60]);
        Fixtures.write("notes.txt", new byte[1]);
        Fixtures.write("song.mp3.bxz", new byte[60]);
        Fixtures.write(".cache/x.bxz", new byte[60]);
        bxz("sub/animals.bxz", Fixtures.dictionary("Animals", "ANIM-1", ANIMALS));
        sd.onOptionsItemSelected(item(R.id.mi_dictionary_load));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListView list = listOf(dialog.getWindow().getDecorView());
        // The picker starts in BX_Memo and shows the folder path in its custom title.
        assertEquals(new File(Environment.getExternalStorageDirectory(), "BX_Memo").getPath(), ((TextView) shadowOf(dialog).getCustomTitleView()).getText());
        assertEquals(java.util.Arrays.asList("sub", "Z.bxz", "b.bxz"), names(list));   // folders first, then by path
        assertEquals(R.drawable.folder2, icon(list, 0));
        assertEquals(R.drawable.filebxz, icon(list, 2));
        // Tapping a folder opens it in place, in the same list.
        shadowOf(list).performItemClick(0);
        assertEquals(java.util.Arrays.asList("animals.bxz"), names(list));
        ((ViewGroup) list.getParent()).getChildAt(0).performClick();   // the parent row
        // The parent row brings back the 3 entries of BX_Memo.
        assertEquals(3, list.getCount());
        shadowOf(list).performItemClick(2);
        shadowOf(list).performItemClick(2);   // a second tap deselects
        // OK with nothing selected starts no import, so bx_dict stays empty.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitTask();
        assertEquals(0, count("SELECT count(*) FROM bx_dict"));
        pick(R.id.mi_dictionary_load, "b.bxz");
        assertEquals(3, count("SELECT count(*) FROM bx_dict_row"));
        sd.onOptionsItemSelected(item(R.id.mi_dictionary_load));
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        list = listOf(dialog.getWindow().getDecorView());
        // A row is selected but Cancel is pressed, so no task starts.
        shadowOf(list).performItemClick(2);
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertNull(SelectDict.loadTask);   // no import started
    }

    @Test
    public void pickerStartFolderTitleAndAccessDenied() throws Exception {
        // A .bsm two folders deep.
        File deep = Fixtures.write("a/b/s.bsm", new byte[60]);
        sd.onOptionsItemSelected(item(R.id.mi_dictionary_stat_import));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListView list = listOf(dialog.getWindow().getDecorView());
        TextView title = (TextView) shadowOf(dialog).getCustomTitleView();
        shadowOf(list).performItemClick(0);
        shadowOf(list).performItemClick(0);   // folders a, then b
        assertEquals("s.bsm", names(list).get(0));
        assertEquals(R.drawable.filebsm, icon(list, 0));
        // The title follows the folder the picker has entered.
        assertEquals(deep.getParent(), title.getText().toString());
        // Renaming folder a makes the current folder's path vanish, so going up cannot be listed.
        deep.getParentFile().getParentFile().renameTo(new File(deep.getParentFile().getParentFile().getPath() + "2"));
        ((ViewGroup) list.getParent()).getChildAt(0).performClick();
        // A failed move up shows access_denied and leaves the list as it was.
        assertEquals(sd.getString(R.string.access_denied), ShadowToast.getTextOfLatestToast());
        assertEquals("s.bsm", names(list).get(0));
        dialog.dismiss();
        // With storage removed, the picker opens at "/".
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        sd.onOptionsItemSelected(item(R.id.mi_dictionary_load));
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        list = listOf(dialog.getWindow().getDecorView());
        ((ViewGroup) list.getParent()).getChildAt(0).performClick();   // up at "/" does nothing
        assertEquals("/", ((TextView) shadowOf(dialog).getCustomTitleView()).getText().toString());
    }
}
