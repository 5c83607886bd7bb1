/*
 * Robolectric tests for the Variant screen, where a task is answered by picking one of several
 * option rows. open imports each word array as a dictionary on the SelectDict screen that opens on
 * a fresh install, then takes the Variant screen from Start's screen list. study adds a zero timer
 * and waits for the first task. The later tests bypass the screen and call recordAnswer through
 * rec, then read bx_stats through is. That makes the point, error, stage and due-day arithmetic
 * visible step by step. The shared state is AppVariables: selectedWord, wordListA, currentMethod
 * and the session counters.
 */
package com.lorronia.bxla;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.text.style.StrikethroughSpan;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import app.settings.SessionState;
import com.lorronia.bxla.activity.methods.MethMosaic;
import com.lorronia.bxla.activity.methods.MethSpelling;
import com.lorronia.bxla.activity.methods.MethVariant;
import com.lorronia.bxla.activity.service.*;
import com.lorronia.bxla.params.PrefSetting;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;

/** Jobs T1, T2, T5..T13 of the study screen Variant (method 0), then the scoring rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class MethVariantTest {

    /**
     * A fresh Start per test. It launches the app, keeps the list of started screens and runs the
     * looper until a condition holds.
     */
    @Rule
    public final Start start = new Start();
    /**
     * Set by open; every helper reads it.
     */
    private MethVariant mv;

    private static void pref(String key, String value) {
        // commit writes synchronously, so a preference set before launch is seen by the app when
        // it starts.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString(key, value).commit();
    }

    private static String row(int n, String w, String t) {
        // The tab-separated row is n, word, translation, transcription (word plus "x"), example
        // "the word here", example translation, n and a category. For example, row(2, "cat", …)
        // ends in "catx", "the cat here", 2 and "even".
        return n + "\t" + w + "\t" + t + "\t" + w + "x\t" + "the " + w + " here\tэто " + t + "\t" + n + "\t" + (n % 2 == 0 ? "even" : "odd");
    }

    /**
     * Six words, three odd and three even.
     */
    private static final String[] ANIMALS = {row(1, "house", "дом"), row(2, "cat", "кошка"), row(3, "dog", "собака"),
            row(4, "go", "идти"), row(5, "tree", "дерево"), row(6, "sun", "солнце")};

    /** Fresh install: launch, import on the SelectDict that opens by itself, back to Variant. */
    private void open(String[]... dicts) throws Exception {
        pref("p_method_learn", "0");
        start.launch();
        until(() -> start.top() instanceof SelectDict);
        SelectDict sd = (SelectDict) start.top();
        // The first array becomes Animals and any later one Things. File and category numbers
        // follow n: 1.bxz / CAT-1, 2.bxz / CAT-2.
        for (int n = 1; n <= dicts.length; n++) {
            sd.cancelOperation(10); // as the menu item does before it opens the file picker
            Fixtures.importDictionary(start, sd, Fixtures.write(n + ".bxz",
                    Fixtures.pack("BXZ", Fixtures.dictionary(n == 1 ? "Animals" : "Things", "CAT-" + n, dicts[n - 1]))));
            // Waits for the load task to end, so the next import or the back press never overlaps
            // a running load.
            until(() -> SelectDict.loadTask == null || SelectDict.loadTask.getStatus() == android.os.AsyncTask.Status.FINISHED);
        }
        sd.onBackPressed();
        // The Variant screen is the second started screen and stays under SelectDict.
        mv = (MethVariant) start.screens.get(1);
    }

    /** ... and wait, without timer, for the first task at step 4. */
    private void study(String[]... dicts) throws Exception {
        // A zero timer keeps the time limit out of tests that are not about it; with no arrays
        // ANIMALS is used.
        pref("p_method_tim", "0");
        open(dicts.length == 0 ? new String[][]{ANIMALS} : dicts);
        until(() -> mv.step == 4);
        assertSame(mv, start.top());
    }

    /** Runs the app until the condition holds; generous, as other builds may load the machine. */
    private void until(java.util.function.BooleanSupplier done) throws Exception {
        // 90 s is a cap on waiting, not a delay: runUntil returns as soon as the condition holds.
        start.runUntil(done, 90000);
    }

    private void waitTask() throws Exception {
        // Step 4 alone is not enough: the static jobTask must also be cleared before the next task
        // counts as settled.
        until(() -> mv.step == 4 && MethVariant.jobTask == null);
    }

    private static int[] query(String sql) {
        // Only the first row is read, every column as an int; an empty result fails the assert.
        Cursor c = AppVariables.dbHelper.db.rawQuery(sql, null);
        assertTrue(c.moveToFirst());
        int[] r = new int[c.getColumnCount()];
        for (int i = 0; i < r.length; i++) r[i] = c.getInt(i);
        c.close();
        return r;
    }

    /** bx_stats of the word for method 0: ball, err, nom, dat. */
    private static void is(int wordId, int... ballErrNomDat) {
        // The columns are ball, err, nom and dat; dat is compared as an int day number.
        assertArrayEquals(ballErrNomDat, query("SELECT ball, err, nom, dat FROM bx_stats WHERE meth_id=0 and word_id=" + wordId));
    }

    /** recordAnswer as the option tap calls it, for the asked word. */
    private static void rec(int chosen, int timeUp) {
        // Arguments: dictionary, method 0, asked word and chosen word, with timeUp passed through.
        // The answer is right when chosen equals the asked id.
        AppVariables.dbHelper.recordAnswer(AppVariables.currentDict.id, 0, AppVariables.selectedWord.wordId, chosen, timeUp, 0);
    }

    private static int bg(View v) {
        return ((android.graphics.drawable.ColorDrawable) v.getBackground()).getColor();
    }

    private View option(boolean right) {
        // Each option's id is 1000 plus its index in wordListA. Disabled (struck) rows are
        // skipped, and null comes back when no enabled row of the wanted kind is left.
        for (int i = 0; i < mv.llVariants.getChildCount(); i++) {
            View v = mv.llVariants.getChildAt(i);
            boolean isRight = AppVariables.wordListA.get(v.getId() - 1000).wordId == AppVariables.selectedWord.wordId;
            if (isRight == right && v.isEnabled()) return v;
        }
        return null;
    }

    /** Long press on the view and choose an item of the context menu the screen built. */
    private void contextItem(View view, int id) {
        // The long click builds the context menu. The item goes straight to onContextItemSelected
        // as a RoboMenuItem, the menu dialog is dismissed and onContextMenuClosed follows, as
        // after a real pick.
        assertTrue(view.performLongClick());
        Dialog menu = ShadowDialog.getLatestDialog();
        mv.onContextItemSelected(new RoboMenuItem(id));
        if (menu != null) menu.dismiss();
        mv.onContextMenuClosed(null);
    }

    private void swipe(Activity a, float x, float y, float dx, float dy) {
        // DOWN, MOVE halfway and UP over 100 ms, one gesture moved by (dx, dy).
        long t = SystemClock.uptimeMillis();
        a.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        a.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x + dx / 2, y + dy / 2, 0));
        a.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
    }

    @Test
    public void t1_nextTaskIsBuiltFromTheCheckedDictionary() throws Exception {
        // With p_method_tesr "2" and the example pause, the task first shows the example sentence
        // at step 2; p_method_count "4" gives four options.
        pref("p_method_tesr", "2");
        pref("p_method_pause_example", "2");
        pref("p_method_count", "4");
        pref("p_method_tim", "0");
        open(ANIMALS);
        until(() -> mv.step == 2);
        assertTrue(mv.tvJob.getText().toString(), mv.tvJob.getText().toString().startsWith("the "));
        until(() -> mv.step == 4);
        assertEquals("BX Variant [Animals]", mv.getTitle().toString());
        assertEquals(AppVariables.selectedWord.word, mv.tvJob.getText().toString());
        assertEquals(4, mv.llVariants.getChildCount());
        // A stats row for each of the six words.
        assertEquals(6, query("SELECT count(*) FROM bx_stats WHERE meth_id=0 and dict_id=" + AppVariables.currentDict.id)[0]);
        assertEquals(AppVariables.currentDict.id, mv.prefs.getInt("p_last_dict_id", -1));
        // The status reads 0/6 at the start.
        assertTrue(mv.tvStatusBar.getText().toString(), mv.tvStatusBar.getText().toString().contains("0/6"));
    }

    @Test
    public void t2_wrongOptionIsStruckThenRightOneMovesOn() throws Exception {
        study();
        int asked = AppVariables.selectedWord.wordId;
        String word = AppVariables.selectedWord.word;
        View wrong = option(false);
        wrong.performClick();
        // The wrong row is disabled and carries exactly one strikethrough span.
        assertFalse(wrong.isEnabled());
        Spanned s = (Spanned) ((TextView) wrong.findViewById(R.id.tvVariant)).getText();
        assertEquals(1, s.getSpans(0, s.length(), StrikethroughSpan.class).length);
        // Asked word: −6 points and 1 error. The right pick then adds 6 back (0 points) and keeps
        // the error.
        is(asked, -6, 1, 0, 0);
        option(true).performClick();
        is(asked, 0, 1, 0, 0);
        assertTrue(mv.tvLastJob.getText().toString().startsWith(word));
        Spanned last = (Spanned) mv.tvLastJob.getText();
        // The bold span is searched after the leading word and must cover the word again.
        android.text.style.StyleSpan[] bold = last.getSpans(word.length(), last.length(), android.text.style.StyleSpan.class);
        assertEquals(word, last.subSequence(last.getSpanStart(bold[0]), last.getSpanEnd(bold[0])).toString());
        // Left stays at 20 after a failed word, and Errors counts it once.
        assertTrue(mv.tvStatusBar.getText().toString(), mv.tvStatusBar.getText().toString().startsWith("Correct: 0 Left: 20 Errors: 1"));
        waitTask();
        assertNotEquals(asked, AppVariables.selectedWord.wordId);
    }

    @Test
    public void t5_nextWordAndNextLessonSkipWithoutScoring() throws Exception {
        // Two dictionaries, so the top-strip swipe has another lesson to load.
        study(ANIMALS, new String[]{row(1, "pen", "ручка"), row(2, "cup", "чашка"), row(3, "box", "коробка")});
        String first = AppVariables.currentDict.label;
        int asked = AppVariables.selectedWord.wordId;
        contextItem(mv.tvJob, R.id.cm_job_next_word);
        waitTask();
        assertNotEquals(asked, AppVariables.selectedWord.wordId);
        // Skipping wrote nothing to the skipped word.
        is(asked, 0, 0, 0, 0);
        assertEquals(first, AppVariables.currentDict.label);
        // A downward swipe from the top strip's left quarter moves to the other dictionary, and
        // the title follows it.
        swipe(mv, mv.screenSize.x / 4f, mv.menuTop / 2f, 0, 600);
        waitTask();
        assertNotEquals(first, AppVariables.currentDict.label);
        assertEquals("BX Variant [" + AppVariables.currentDict.label + "]", mv.getTitle().toString());
    }

    @Test
    public void t6_hintMarksTheRightRowAndSendsTheWordBackToLearning() throws Exception {
        study();
        int asked = AppVariables.selectedWord.wordId;
        // Both the row and the in-memory ballCount are set to 12, since the score is computed from
        // selectedWord.
        AppVariables.dbHelper.db.execSQL("UPDATE bx_stats SET ball=12, err=2 WHERE word_id=" + asked);
        AppVariables.selectedWord.ballCount = 12;
        contextItem(mv.tvJob, R.id.cm_job_sufler);
        waitTask();
        View right = option(true);
        // The hint marks the right row and paints it black; points drop to 0 while the errors stay
        // at 2.
        assertTrue(AppVariables.wordListA.get(right.getId() - 1000).marked);
        assertEquals(android.graphics.Color.BLACK, bg(right));
        is(asked, 0, 2, 0, 0);
        assertEquals(4, mv.step);
    }

    @Test
    public void t7_wordOffAndWordOnAfterConfirming() throws Exception {
        study();
        int asked = AppVariables.selectedWord.wordId;
        contextItem(mv.tvJob, R.id.cm_job_word_off);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(confirm.isShowing());
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Cancelling keeps the row as it was.
        is(asked, 0, 0, 0, 0);
        contextItem(mv.tvJob, R.id.cm_job_word_off);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitTask();
        // Turned off, the word gets 36 points, stage 4 and today's day, and another word is asked.
        is(asked, 36, 0, 4, AppVariables.todayJulianDay());
        assertNotEquals(asked, AppVariables.selectedWord.wordId);

        int next = AppVariables.selectedWord.wordId;
        option(false).performClick();
        // A wrong pick on the new word gives −6 and 1 error. Word-on then resets it to zero, keeps
        // it as the task and re-enables every option.
        is(next, -6, 1, 0, 0);
        contextItem(mv.tvJob, R.id.cm_job_word_on);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitTask();
        assertEquals(next, AppVariables.selectedWord.wordId);
        is(next, 0, 0, 0, 0);
        for (int i = 0; i < mv.llVariants.getChildCount(); i++) assertTrue(mv.llVariants.getChildAt(i).isEnabled());
    }

    @Test
    public void t8_arrangeTaskAndOptions() throws Exception {
        study();
        contextItem(mv.tvJob, R.id.cm_job_arrange_right);
        // Right is stored as "2" in p_method_alij; center is stored as "1" in p_method_aliv and
        // applied to the option's text.
        assertEquals("2", mv.prefs.getString("p_method_alij", ""));
        assertEquals(Gravity.RIGHT, mv.tvJob.getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);
        contextItem(mv.llVariants.getChildAt(0), R.id.cm_vars_arrange_center);
        assertEquals("1", mv.prefs.getString("p_method_aliv", ""));
        TextView tv = mv.llVariants.getChildAt(0).findViewById(R.id.tvVariant);
        assertEquals(Gravity.CENTER_HORIZONTAL, tv.getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);
    }

    @Test
    public void t9_switchToMosaicByMenuIsRemembered() throws Exception {
        study();
        mv.onOptionsItemSelected(new RoboMenuItem(R.id.mi_mosaic));
        until(() -> start.top() instanceof MethMosaic);
        assertTrue(mv.isFinishing());
        // The menu switch finishes Variant, sets selectedIndex to 1 and flags bx_method row 1.
        assertEquals(1, AppVariables.selectedIndex);
        assertEquals(1, query("SELECT _id FROM bx_method WHERE flag_select=1")[0]);
    }

    @Test
    public void t9_swipeRightOutsideTheLeftStripOpensSpelling() throws Exception {
        study();
        // A right swipe starting just outside the left strip opens Spelling, index 2.
        swipe(mv, mv.sideWidth + 10, mv.screenSize.y / 2f, 250, 0);
        until(() -> start.top() instanceof MethSpelling);
        assertTrue(mv.isFinishing());
        assertEquals(2, AppVariables.selectedIndex);
    }

    @Test
    public void t10_graphiteThemeRecoloursTheScreen() throws Exception {
        study();
        mv.onOptionsItemSelected(new RoboMenuItem(R.id.mi_graphite));
        assertEquals(1, mv.prefs.getInt("p_theme", 0));
        // Graphite stores theme 1 and recolours llJob at once, before the task is rebuilt.
        assertEquals(mv.getResources().getColor(R.color.theme_graphite_divider),
                bg(mv.llJob));
        waitTask();
        // After the restart no intent is pending. Picking the same theme again does not restart:
        // the step stays 4.
        assertEquals(-1, mv.lastIntent);
        mv.onOptionsItemSelected(new RoboMenuItem(R.id.mi_graphite));
        assertEquals(4, mv.step);
    }

    @Test
    public void t11_pinchScalesTheText() throws Exception {
        study();
        float size = mv.tvJob.getTextSize();
        MotionEvent.PointerProperties[] pp = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        pp[1].id = 1;
        // 0x100 puts pointer index 1 into the action's index bits (the shift is 8). The first
        // event carries one pointer and the later ones two. The span grows from 180 to 300 px,
        // about 1.67 times.
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN | 0x100, MotionEvent.ACTION_MOVE,
                MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_POINTER_UP | 0x100};
        int[] spans = {180, 180, 220, 260, 300, 300};
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < actions.length; i++) {
            MotionEvent.PointerCoords[] pc = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
            pc[0].x = 10; pc[1].x = 10 + spans[i]; pc[0].y = pc[1].y = 200;
            mv.dispatchTouchEvent(MotionEvent.obtain(t, t + 30 * i, actions[i], i == 0 ? 1 : 2, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0));
        }
        // The key literally repeats the local class name; the default "1" would fail the test.
        assertTrue(Float.parseFloat(mv.prefs.getString("scale_portrait_activity.methods.MethVariant", "1")) > 1.2f);
        assertTrue(mv.tvJob.getTextSize() > size * 1.2f);
    }

    @Test
    public void t12_touchTheTaskAndTheLastWord() throws Exception {
        study();
        // the device's speech engine: ready, with British English
        ShadowTextToSpeech.addLanguageAvailability(java.util.Locale.UK);
        shadowOf(AppVariables.tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        String word = AppVariables.selectedWord.word;
        long t = SystemClock.uptimeMillis();
        mv.tvJob.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        // The touch sets touched and speaks the asked word; release leaves the task text
        // unchanged.
        assertTrue(mv.touched);
        until(() -> word.equals(shadowOf(AppVariables.tts).getLastSpokenText()));
        assertEquals(word, shadowOf(AppVariables.tts).getLastSpokenText());
        mv.tvJob.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 5, 5, 0));
        assertEquals(word, mv.tvJob.getText().toString());
        option(true).performClick();
        mv.tvLastJob.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_DOWN, 5, 5, 0));
        // Pressing the last-job line shows the word with its transcription, which row builds as
        // word plus "x".
        assertTrue(mv.tvLastJob.getText().toString(), mv.tvLastJob.getText().toString().startsWith(word + " [" + word + "x]"));
    }

    @Test
    public void t13_settingsAreReloadedOnReturnAndBackLeaves() throws Exception {
        study();
        mv.onOptionsItemSelected(new RoboMenuItem(R.id.mi_setting_param));
        until(() -> start.top() instanceof PrefSetting);
        // Settings opens with meth_id 0. The option count changed there is read again on return,
        // so three rows appear.
        assertEquals(0, start.top().getIntent().getIntExtra("meth_id", -1));
        pref("p_method_count", "3");
        start.top().onBackPressed();
        until(() -> start.top() == mv && mv.step == 4 && MethVariant.jobTask == null);
        assertEquals(3, mv.llVariants.getChildCount());
        mv.onOptionsItemSelected(new RoboMenuItem(R.id.mi_about_app));
        until(() -> start.top() instanceof About);
        start.top().onBackPressed();
        until(() -> start.top() == mv && mv.step == 4);
        mv.onBackPressed();
        // Back finishes Variant and clears dbHelper.
        assertTrue(mv.isFinishing());
        assertNull(AppVariables.dbHelper);
    }

    @Test
    public void t13_swipesFromTheStripsOpenCategoriesAndSound() throws Exception {
        study();
        int dict = AppVariables.currentDict.id;
        // A right swipe from the left strip's lower part opens the category list for the current
        // dictionary; on return groupList is filled.
        swipe(mv, 5, mv.screenSize.y * 0.75f, 250, 0);
        until(() -> start.top() instanceof SelectCat);
        assertEquals(dict, start.top().getIntent().getIntExtra("dict_id", -1));
        start.top().onBackPressed();
        until(() -> start.top() == mv && mv.step == 4 && MethVariant.jobTask == null);
        assertFalse(AppVariables.groupList.isEmpty());
        // An upward swipe from the bottom-left corner opens the sound settings, recorded in
        // lastIntent.
        swipe(mv, 5, mv.screenSize.y - 5, 0, -300);
        until(() -> start.top() instanceof SoundLang);
        assertEquals(R.id.mi_setting_sound, mv.lastIntent);
    }

    // ---- loading a dictionary with no ready word after a session ----
    @Test
    public void dictionaryWithNoReadyWordLoadsNoSession() throws Exception {
        study();
        waitTask();
        assertTrue(AppVariables.readyCount > 0);
        // Every word has 36 points, stage 4 and today as its day, so none is due. loadWords
        // returns nothing and readyCount drops to 0.
        AppVariables.dbHelper.db.execSQL("UPDATE bx_stats SET ball=36, nom=4, dat=" + AppVariables.julianDay + " WHERE meth_id=0");
        assertEquals(0, AppVariables.dbHelper.loadWords(AppVariables.currentDict.id, 0, AppVariables.currentDict.hasSelectedCategories, null).size());
        assertEquals(0, AppVariables.readyCount);
    }

    // ---- error path: no words ----
    @Test
    public void emptyDictionaryOpensSelectDictThenClosesTheScreen() throws Exception {
        start.launch();
        until(() -> start.top() instanceof SelectDict);
        // With nothing imported, Variant waits under SelectDict without finishing. Leaving
        // SelectDict finishes it and clears dbHelper.
        MethVariant screen = (MethVariant) start.screens.get(1);
        assertFalse(screen.isFinishing());
        start.top().onBackPressed();
        until(() -> screen.isFinishing());
        assertTrue(screen.isFinishing());
        assertNull(AppVariables.dbHelper);
    }

    // ---- T2: the timer ----
    @Test
    public void t2_timerRunsOutMarksTheRightRow() throws Exception {
        // A limit of "1" is short enough to run out during the wait.
        pref("p_method_tim", "1");
        open(ANIMALS);
        until(() -> mv.step == 4 && mv.timeUp == 1);
        assertEquals(100, mv.pbTime.getProgress());
        // When the time is up, the bar is full and magenta and the right row is black.
        assertSame(mv.drawableMagenta, mv.pbTime.getProgressDrawable());
        View right = option(true);
        assertEquals(android.graphics.Color.BLACK, bg(right));
        int asked = AppVariables.selectedWord.wordId;
        right.performClick();
        // A right pick after a timeout still adds 6 with no error, because recordHintErrors is off
        // here.
        is(asked, 6, 0, 0, 0);
    }

    // ---- scoring rules of DictionaryDatabase.recordAnswer ----
    @Test
    public void rightAnswersClimbLongMemoryStagesOnlyWhenDue() throws Exception {
        study();
        SessionState w = AppVariables.selectedWord;
        int id = w.wordId, today = AppVariables.julianDay;
        assertEquals(AppVariables.todayJulianDay(), today);
        // Each right answer adds 6 to the in-memory count: 24 → 30 with no stage. At 36 stage 1 is
        // reached, due tomorrow. At 42 the word is not yet due, so the stage holds. Setting w.dat
        // to today makes it due each time: stage 2 due in 2 days, stage 3 in 4, then stage 4 with
        // today's day.
        w.ballCount = 24;
        rec(id, 0);
        is(id, 30, 0, 0, 0);
        rec(id, 0);
        is(id, 36, 0, 1, today + 1);
        rec(id, 0);
        is(id, 42, 0, 1, today + 1);
        w.dat = today;
        rec(id, 0);
        is(id, 48, 0, 2, today + 2);
        w.dat = today;
        rec(id, 0);
        is(id, 54, 0, 3, today + 4);
        w.dat = today;
        rec(id, 0);
        is(id, 60, 0, 4, today);
        // Six right answers: countOk 6 and jobsLeft 20 − 6, and emptyWord now holds this word.
        assertEquals(6, AppVariables.countOk);
        assertEquals(20 - 6, AppVariables.jobsLeft);
        assertSame(w.wordId, AppVariables.emptyWord.wordId);
        // With repeatLearned off, the next right answer resets nom and dat to 0 while points still
        // rise to 66.
        AppVariables.currentMethod.repeatLearned = false;
        rec(id, 0);
        is(id, 66, 0, 0, 0);
    }

    @Test
    public void timeoutCountsAsErrorOnlyWithBothErrorSwitches() throws Exception {
        study();
        SessionState w = AppVariables.selectedWord;
        int id = w.wordId;
        // By default a timeout is still a right answer: +6 and countOk 1. With recordHintErrors on
        // it adds 6 and 1 error without counting as right. A normal answer afterwards gives 18 and
        // still 1 error.
        rec(id, 1);
        is(id, 6, 0, 0, 0);
        assertEquals(1, AppVariables.countOk);
        AppVariables.currentMethod.recordHintErrors = true;
        rec(id, 1);
        is(id, 12, 1, 0, 0);
        assertEquals(1, AppVariables.countOk);
        rec(id, 0);
        is(id, 18, 1, 0, 0);
    }

    @Test
    public void wrongAnswerPenalisesAskedChosenOrBothRows() throws Exception {
        study();
        SessionState w = AppVariables.selectedWord;
        int id = w.wordId;
        int other = AppVariables.wordListA.get(0).wordId == id ? AppVariables.wordListA.get(1).wordId : AppVariables.wordListA.get(0).wordId;
        // Every row starts at 36 points, stage 2, day 9, so each penalty is visible on both rows.
        AppVariables.dbHelper.db.execSQL("UPDATE bx_stats SET ball=36, nom=2, dat=9 WHERE meth_id=0");
        // Mode 0 (the default) penalises only the asked word: −6, +1 error, stage and day cleared;
        // the chosen row is untouched.
        rec(other, 0);
        is(id, 30, 1, 0, 0);
        is(other, 36, 0, 2, 9);
        assertTrue(w.failed);
        // Mode 1 penalises only the chosen row, in the same way.
        AppVariables.currentMethod.penaltyMode = 1;
        rec(other, 0);
        is(id, 30, 1, 0, 0);
        is(other, 30, 1, 0, 0);
        // Mode 2 with resetOnError hits both rows and drops their points to 0.
        AppVariables.currentMethod.penaltyMode = 2;
        AppVariables.currentMethod.resetOnError = true;
        rec(other, 0);
        is(id, 0, 2, 0, 0);
        is(other, 0, 2, 0, 0);
        // Once the word has failed, the right answer counts as one error and not as correct.
        rec(id, 0);
        assertEquals(0, AppVariables.countOk);
        assertEquals(1, AppVariables.countErrors);
    }

    /** The timer runs beside the hint: the hint's step ends at once, not when the time is up. */
    @Test
    public void t6_hintDoesNotWaitForTheTimer() throws Exception {
        pref("p_method_tim", "8");
        open(ANIMALS);
        until(() -> mv.step == 4);
        int asked = AppVariables.selectedWord.wordId;
        contextItem(mv.tvJob, R.id.cm_job_sufler);
        // With an 8 s limit, the hint brings the step back to 4 within 3 s, and a right pick then
        // moves on to another word.
        start.runUntil(() -> mv.step == 4, 3000);
        assertEquals(4, mv.step);
        option(true).performClick();
        until(() -> mv.step == 4 && AppVariables.selectedWord.wordId != asked);
    }
}
