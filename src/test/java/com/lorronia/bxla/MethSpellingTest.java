/*
 * Robolectric tests that drive the Spelling screen through whole study jobs: tapping letter
 * buttons, context menus, swipes, pinches, the timer and the confirm dialog. open writes the given
 * preferences, launches the app through the Start rule, imports a dictionary on the SelectDict
 * screen that appears by itself, goes back and picks Spelling from the menu, then waits for step
 * 4. Every helper reads the ms field that open sets, so open must run first in each test. Results
 * are checked on the screen's views, on the shared AppVariables counters and on the bx_stats rows
 * of method 2.
 */
package com.lorronia.bxla;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lorronia.bxla.activity.methods.*;
import com.lorronia.bxla.activity.service.*;
import com.lorronia.bxla.params.PrefSetting;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

/** Jobs T1, T4..T13 on the Spelling screen (method 2), reached from MethVariant's menu after an import. */
@RunWith(RobolectricTestRunner.class)
public class MethSpellingTest {
    /**
     * A fresh Start per test; its launch, runUntil, settle and top run the app's looper and report
     * the foreground screen.
     */
    @Rule
    public final Start start = new Start();
    /**
     * Set by open and read by every helper below, so no helper works before open has run.
     */
    private MethSpelling ms;

    /** Sets prefs, starts the app, imports the dictionaries and chooses Spelling in MethVariant's menu. */
    private void open(Object[] prefs, String[] dict) throws Exception {
        // The preferences come as key/value pairs: keys at even indexes, values at odd ones. A
        // Boolean is stored as a boolean and any other value is cast to String. For example,
        // ("p_method_2_sufl", false) writes one boolean. An odd-length array fails on prefs[i +
        // 1].
        SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
        for (int i = 0; i < prefs.length; i += 2)
            if (prefs[i + 1] instanceof Boolean) e.putBoolean((String) prefs[i], (Boolean) prefs[i + 1]);
            else e.putString((String) prefs[i], (String) prefs[i + 1]);
        // Committed before launch, so the app already reads them when it starts.
        e.commit();
        start.launch();
        // With no dictionary yet, the app reaches SelectDict unaided; the 30 s cap only guards
        // against a hang.
        start.runUntil(() -> start.top() instanceof SelectDict, 30000);
        start.settle();
        SelectDict sd = (SelectDict) start.top();
        importDictionary(sd, dict);
        // Leaving SelectDict returns to the screen whose menu holds mi_spelling.
        sd.onBackPressed();
        start.settle();
        shadowOf(start.top()).clickMenuItem(R.id.mi_spelling);
        start.runUntil(() -> start.top() instanceof MethSpelling, 10000);
        ms = (MethSpelling) start.top();
        // The first task has to be ready before a test reads jobValue or the letter buttons.
        waitTask();
    }

    private void importDictionary(SelectDict sd, String[] dict) throws Exception {
        // dict[0] names both the file and the dictionary, the category label is "CAT-" plus that
        // name, and the other elements become the word rows.
        Fixtures.importDictionary(start, sd, Fixtures.write(dict[0] + ".bxz", Fixtures.pack("BXZ",
                Fixtures.dictionary(dict[0], "CAT-" + dict[0], Arrays.copyOfRange(dict, 1, dict.length)))));
    }

    private void open(Object... prefs) throws Exception {
        open(prefs, ANIMALS);
    }

    /**
     * The first element is the dictionary name and each later one is a tab-separated row. Only
     * house and go carry example sentences, and go is the only verb.
     */
    static final String[] ANIMALS = {"Animals", "1\thouse\tдом\thaus\ta big house\tбольшой дом\t1\tnouns",
            "2\tcat\tкошка\tkæt\t\t\t2\tnouns", "3\tdog\tсобака\tdog\t\t\t3\tnouns", "4\tgo\tидти\tgou\tgo home\tиди домой\t4\tverbs"};

    private void waitTask() throws Exception {
        // runUntil can give up after 20 s, so the assert turns a stall into a failure here instead
        // of later.
        start.runUntil(() -> ms.step == 4, 20000);
        assertEquals(4, ms.step);
    }

    /** The letters on the buttons (ids 1000 + i), in order. */
    private ArrayList<String> letters() {
        ArrayList<String> names = new ArrayList<>();
        // Stops at the first missing id, so the buttons must be numbered without gaps from 1000.
        // The list's size doubles as the next index.
        for (View b; (b = ms.findViewById(1000 + names.size())) != null; )
            names.add(text(b.findViewById(R.id.tvLetter)));
        return names;
    }

    /** Taps the letter button showing this letter (any case). */
    private void tap(String letter) {
        ArrayList<String> names = letters();
        // The first matching button wins; when the pool holds a letter twice, the lower id is
        // always tapped.
        for (int i = 0; i < names.size(); i++)
            if (names.get(i).equalsIgnoreCase(letter)) {
                ms.findViewById(1000 + i).performClick();
                return;
            }
        fail("no letter " + letter);
    }

    private void tapAll(String word, int from) {
        // from skips letters already entered; tapAll(answer, 1) finishes a word whose first letter
        // was tapped by hand.
        for (int i = from; i < word.length(); i++) tap(word.substring(i, i + 1));
    }

    private String wrongLetter() {
        // Compared in upper case, so the result is the first button whose letter is nowhere in the
        // answer. An AssertionError means every letter in the pool belongs to the answer.
        for (String n : letters())
            if (!ms.jobValue.toUpperCase().contains(n.toUpperCase())) return n;
        throw new AssertionError();
    }

    /** Long press on the view, then the item of the context menu that opens. */
    private void context(View v, int id) {
        // The long click must report itself handled. The context menu then shows as an AlertDialog
        // list, and its item is found by id rather than by position.
        assertTrue(v.performLongClick());
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (((MenuItem) list.getAdapter().getItem(i)).getItemId() == id) {
                shadowOf(list).performItemClick(i);
                return;
            }
        fail("no item");
    }

    /** Presses a button of the confirm dialog. */
    private void button(int which) {
        // The word-off and word-on confirm dialog lives in progressDialog. Idling the main looper
        // runs whatever the click posted before the test looks at the result.
        ms.progressDialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** ball, err, nom of a word's bx_stats row for method 2. */
    private int[] stat(int wordId) {
        // try-with-resources closes the cursor even when the assert fails. The missing-row case
        // fails on moveToFirst instead of returning zeros.
        try (Cursor c = AppVariables.dbHelper.db.rawQuery("SELECT ball, err, nom FROM bx_stats WHERE meth_id=2 AND word_id=?", new String[]{"" + wordId})) {
            assertTrue(c.moveToFirst());
            return new int[]{c.getInt(0), c.getInt(1), c.getInt(2)};
        }
    }

    private static void fling(Activity a, float x1, float y1, float x2, float y2) {
        // DOWN, MOVE through the midpoint and UP, 20 ms apart and sharing one down time, so the
        // screen reads them as one swipe from (x1,y1) to (x2,y2).
        long t = SystemClock.uptimeMillis();
        a.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x1, y1, 0));
        a.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, (x1 + x2) / 2, (y1 + y2) / 2, 0));
        a.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, x2, y2, 0));
    }

    private String text(View v) {
        return ((TextView) v).getText().toString();
    }

    @Test
    public void t1PresentsTaskWithLetterPool() throws Exception {
        open();
        // The title carries the dictionary name in brackets.
        assertEquals("BX Spelling [Animals]", ms.getTitle().toString());
        // _learn 1: the task shows the translation, the answer is the word.
        assertEquals(AppVariables.selectedWord.word, ms.jobValue);
        assertEquals(AppVariables.selectedWord.translation, text(ms.job));
        // _count 9 letters, upper case (_letter_caps), all letters of the answer among them
        ArrayList<String> names = letters();
        // 9 buttons in upper case. Every letter of the answer must be among them, checked one
        // character at a time.
        assertEquals(9, names.size());
        for (char ch : ms.jobValue.toCharArray())
            assertTrue(names.contains(("" + ch).toUpperCase()));
        // Six tasks left before any answer.
        assertTrue(text(ms.statusBar).contains("Left: 6"));
        // One method-2 stats row per word: ANIMALS has four.
        assertEquals(4, DatabaseUtils.queryNumEntries(AppVariables.dbHelper.db, "bx_stats", "meth_id=2"));
        // Opening a dictionary stores its id as the last one used.
        assertEquals(AppVariables.currentDict.id, PreferenceManager.getDefaultSharedPreferences(ms).getInt("p_last_dict_id", -1));
    }

    @Test
    public void t4TappingTheWordRecordsIt() throws Exception {
        open();
        int word = AppVariables.selectedWord.wordId;
        String answer = ms.jobValue;
        tap(answer.substring(0, 1));
        // enterArea collects the correctly tapped letters; here it holds only the first.
        assertEquals(answer.substring(0, 1), text(ms.enterArea));
        tapAll(answer, 1);
        // _add 12 less _sub_letter 1 × 1 error (the first letter shown as a hint)
        assertArrayEquals(new int[]{11, 0, 0}, stat(word));
        assertTrue(text(ms.lastJob).startsWith(answer));
        assertEquals(1, AppVariables.countOk);
        // A right answer takes jobsLeft from 6 to 5; waitTask then sees the next task built.
        assertEquals(5, AppVariables.jobsLeft);
        waitTask();
    }

    /**
     * A second dictionary, so t5 has another lesson to move to.
     */
    static final String[] PLANTS = {"Plants", "1\ttree\tдерево\ttri\t\t\t1\tnouns", "2\trose\tроза\trouz\t\t\t2\tnouns",
            "3\tleaf\tлист\tli:f\t\t\t3\tnouns"};

    @Test
    public void t5SkipsToNextWordAndNextLesson() throws Exception {
        open();
        // The dictionary list opened from the menu imports PLANTS; back returns to this same ms
        // instance.
        shadowOf(ms).clickMenuItem(R.id.mi_dictionary_select);
        start.settle();
        importDictionary((SelectDict) start.top(), PLANTS);
        start.top().onBackPressed();
        start.runUntil(() -> start.top() == ms, 5000);
        waitTask();
        String title = ms.getTitle().toString();
        int word = AppVariables.selectedWord.wordId;
        // A downward swipe starting just below menuTop in the right part of the screen is not a
        // command: the step stays 4.
        fling(ms, ms.screenSize.x * 3 / 4, ms.menuTop + 5, ms.screenSize.x * 3 / 4, ms.menuTop + 305);
        assertEquals(4, ms.step);
        context(ms.job, R.id.cm_job_next_word);
        // Next word drops the step to 1 while the new task is built.
        assertEquals(1, ms.step);
        waitTask();
        assertNotEquals(word, AppVariables.selectedWord.wordId);
        assertEquals(title, ms.getTitle().toString());
        // Skipping wrote no points and no errors to any row.
        assertEquals(0, DatabaseUtils.queryNumEntries(AppVariables.dbHelper.db, "bx_stats", "ball<>0 OR err<>0"));
        // swipe down from the top strip, left half: next lesson, the other dictionary
        fling(ms, ms.screenSize.x / 4, ms.menuTop / 2, ms.screenSize.x / 4, ms.menuTop / 2 + 300);
        waitTask();
        assertNotEquals(title, ms.getTitle().toString());
    }

    @Test
    public void t6HintShowsAnswerAndResetsPoints() throws Exception {
        open("p_method_2_sufl", false);
        int word = AppVariables.selectedWord.wordId;
        // With p_method_2_sufl off, the first letter is still shown in enterError from the start.
        assertEquals(ms.jobValue.substring(0, 1), text(ms.enterError));
        // Nonzero values make the hint's effect visible: points go to 0 while the errors stay at
        // 2.
        AppVariables.dbHelper.db.execSQL("UPDATE bx_stats SET ball=5, err=2 WHERE meth_id=2");
        context(ms.job, R.id.cm_job_sufler);
        assertEquals(ms.jobValue, text(ms.enterError));
        // written at once, while the timer (over 2 s) still runs
        start.runUntil(() -> ms.step == 4, 1000);
        assertEquals(4, ms.step);
        assertArrayEquals(new int[]{0, 2, 0}, stat(word));
    }

    @Test
    public void t7WordOffAndOn() throws Exception {
        open();
        int word = AppVariables.selectedWord.wordId;
        context(ms.job, R.id.cm_job_word_off);
        // The confirm dialog is titled with the task text.
        assertEquals(text(ms.job), shadowOf(ms.progressDialog).getTitle().toString());
        // Cancelling closes the dialog and leaves the word's row untouched.
        button(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(ms.dialogShown);
        assertArrayEquals(new int[]{0, 0, 0}, stat(word));
        context(ms.job, R.id.cm_job_word_off);
        button(DialogInterface.BUTTON_POSITIVE);
        waitTask();
        // pass score 36, long memory: stage 4
        assertArrayEquals(new int[]{36, 0, 4}, stat(word));
        assertNotEquals(word, AppVariables.selectedWord.wordId);
        word = AppVariables.selectedWord.wordId;
        // Nonzero values make word-on's reset visible; word-on keeps the same word as the task.
        AppVariables.dbHelper.db.execSQL("UPDATE bx_stats SET ball=7, err=3, nom=2 WHERE meth_id=2 AND word_id=" + word);
        context(ms.job, R.id.cm_job_word_on);
        button(DialogInterface.BUTTON_POSITIVE);
        waitTask();
        assertArrayEquals(new int[]{0, 0, 0}, stat(word));
        assertEquals(word, AppVariables.selectedWord.wordId);
        // the same task again: it can be spelled
        tapAll(AppVariables.selectedWord.word, 0);
        // 12 points less 1 for the first-letter hint, as in t4.
        assertArrayEquals(new int[]{11, 0, 0}, stat(word));
    }

    @Test
    public void t8ArrangesTaskAndEntryAreas() throws Exception {
        open();
        context(ms.job, R.id.cm_job_arrange_right);
        // Right is stored as "2" in the task key p_method_2_alij; the mask drops the vertical
        // gravity bits.
        assertEquals("2", ms.prefs.getString("p_method_2_alij", ""));
        assertEquals(Gravity.RIGHT, ms.job.getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);
        context(ms.enterArea, R.id.cm_vars_arrange_center);
        // Center is stored as "1" in p_method_2_aliv and applied to both entry views.
        assertEquals("1", ms.prefs.getString("p_method_2_aliv", ""));
        assertEquals(Gravity.CENTER_HORIZONTAL, ms.enterArea.getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);
        assertEquals(Gravity.CENTER_HORIZONTAL, ms.enterError.getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);
    }

    @Test
    public void t9SwitchesMethod() throws Exception {
        open();
        // ignored while the context menu is open
        assertTrue(ms.job.performLongClick());
        fling(ms, 300, 200, 50, 200);
        assertSame(ms, start.top());
        ShadowDialog.getLatestDialog().dismiss();
        shadowOf(ms).clickMenuItem(R.id.mi_mosaic);
        start.settle();
        assertTrue(ms.isFinishing());
        assertEquals(MethMosaic.class, start.top().getClass());
        // Switching to Mosaic finishes this screen and flags bx_method row 1 as selected.
        assertEquals(1, DatabaseUtils.longForQuery(AppVariables.dbHelper.db, "SELECT _id FROM bx_method WHERE flag_select=1", null));
    }

    @Test
    public void t10SwitchesTheme() throws Exception {
        open();
        int color = ((ColorDrawable) ms.jobLayout.getBackground()).getColor();
        // Picking Standard leaves the task where it is (step 4). Picking Blue stores theme 2 and
        // restarts at step 1 with another background colour.
        shadowOf(ms).clickMenuItem(R.id.mi_standard);
        assertEquals(4, ms.step);
        shadowOf(ms).clickMenuItem(R.id.mi_blue);
        assertEquals(2, ms.prefs.getInt("p_theme", 0));
        assertEquals(1, ms.step);
        waitTask();
        assertNotEquals(color, ((ColorDrawable) ms.jobLayout.getBackground()).getColor());
    }

    /** One pinch: two fingers moving apart, 20 px, then 100, 180, 260, and lifted. */
    private void pinch() {
        // Finger 0 goes down at x 140. Pointer 1 joins through ACTION_POINTER_DOWN with index 1 in
        // the index bits. Each step moves the fingers 40 px further apart: 140/160, 100/200,
        // 60/240, 20/260, a span growing from 20 to 260. Pointer 1 lifts first, then finger 0
        // lifts.
        long t = SystemClock.uptimeMillis();
        MotionEvent.PointerProperties[] pp = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        pp[1].id = 1;
        MotionEvent.PointerCoords[] pc = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        ms.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 140, 250, 0));
        for (int k = 0; k < 4; k++) {
            pc[0].x = 140 - 40 * k;
            pc[1].x = 160 + 40 * k;
            pc[0].y = pc[1].y = 250;
            int action = k == 0 ? MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT) : MotionEvent.ACTION_MOVE;
            ms.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * (k + 1), action, 2, pp, pc, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0));
        }
        ms.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, pp, pc, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0));
        ms.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, pc[0].x, 250, 0));
    }

    @Test
    public void t11PinchScalesText() throws Exception {
        open();
        float size = ms.enterArea.getTextSize();
        pinch();
        float scale = ms.portraitScale;
        // A span 13 times wider gives more than a 20 % scale. The stored string is keyed by the
        // local class name and formatted by formatScale.
        assertTrue(scale > 1.2f);
        assertEquals(ms.formatScale(ms.portraitScale), ms.prefs.getString("scale_portrait_" + ms.getLocalClassName(), ""));
        assertTrue(ms.enterArea.getTextSize() > size * 1.2f);
        // a second pinch grows the scale from where the first one left it
        pinch();
        assertTrue(ms.portraitScale > scale * 1.2f);
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void lettersKeepTheirMinimumWidthOnADenseScreen() throws Exception {
        open();
        View letter = ms.lettersLayout.findViewById(R.id.tvLetter);
        // On xhdpi (density 2), the minimum width in px must still equal the dimension resource,
        // so the density does not shrink it.
        assertEquals((int) ms.getResources().getDimension(R.dimen.method_letter_min_width), letter.getMinimumWidth());
    }

    @Test
    public void t12TouchShowsTranscriptionWhilePressed() throws Exception {
        // With p_method_2_learn "0" the roles swap: the task shows the word and the answer is the
        // translation.
        open("p_method_2_learn", "0");
        assertEquals(AppVariables.selectedWord.translation, ms.jobValue);
        long t = SystemClock.uptimeMillis();
        // While the finger is down the task shows the word with its transcription in brackets;
        // lifting restores the plain word.
        ms.job.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        assertTrue(ms.pressed);
        assertEquals(AppVariables.selectedWord.word + " [" + AppVariables.selectedWord.transcription + "]", text(ms.job));
        ms.job.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        assertFalse(ms.pressed);
        assertEquals(AppVariables.selectedWord.word, text(ms.job));
        tapAll(ms.jobValue, 0);
        // After the answer, pressing lastJob shows the transcription of AppVariables.emptyWord
        // until release.
        ms.lastJob.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_DOWN, 10, 10, 0));
        assertTrue(text(ms.lastJob).contains("[" + AppVariables.emptyWord.transcription + "]"));
        ms.lastJob.dispatchTouchEvent(MotionEvent.obtain(t, t + 90, MotionEvent.ACTION_UP, 10, 10, 0));
        assertFalse(text(ms.lastJob).contains("["));
    }

    @Test
    public void t13OpensOtherScreensReloadsAndLeaves() throws Exception {
        open();
        shadowOf(ms).clickMenuItem(R.id.mi_setting_param);
        start.settle();
        assertEquals(PrefSetting.class, start.top().getClass());
        // Settings opens with meth_id 2.
        assertEquals(2, start.top().getIntent().getIntExtra("meth_id", -1));
        // Changed while settings is on top and read again on return: the answer then becomes the
        // translation.
        ms.prefs.edit().putString("p_method_2_learn", "0").commit();
        start.top().onBackPressed();
        start.runUntil(() -> start.top() == ms, 5000);
        waitTask();
        assertEquals(AppVariables.selectedWord.translation, ms.jobValue);
        // swipe right starting in the left strip, upper half: dictionary list
        fling(ms, 10, 150, 310, 150);
        start.settle();
        assertEquals(SelectDict.class, start.top().getClass());
        start.top().onBackPressed();
        start.runUntil(() -> start.top() == ms, 5000);
        waitTask();
        ms.onBackPressed();
        // Back finishes the screen and clears AppVariables.dbHelper.
        assertTrue(ms.isFinishing());
        assertNull(AppVariables.dbHelper);
    }

    @Test
    public void wrongLetterCountsOncePerPositionAndShowsAnswerUpToIt() throws Exception {
        open("p_method_2_sufl", false);
        String a = ms.jobValue;
        int word = AppVariables.selectedWord.wordId;
        // the first letter is shown from the start and counts as one error
        assertEquals(1, ms.errorCount);
        assertEquals(a.substring(0, 1), text(ms.enterError));
        tap(wrongLetter());
        // A wrong tap at a position already counted adds nothing. After the right first letter,
        // two wrong taps at position 1 add one error, making 2, and enterError then shows the
        // answer up to that position.
        assertEquals(1, ms.errorCount);
        tap(a.substring(0, 1));
        tap(wrongLetter());
        tap(wrongLetter());
        assertEquals(2, ms.errorCount);
        assertEquals(a.substring(0, 2), text(ms.enterError));
        // enterArea keeps only the right letters; the wrong ones go nowhere.
        assertEquals(a.substring(0, 1), text(ms.enterArea));
        assertTrue(AppVariables.selectedWord.failed);
        tapAll(a, 1);
        // 12 - 2 letters; the missed word gets an error
        assertArrayEquals(new int[]{10, 1, 0}, stat(word));
        assertEquals(1, AppVariables.countErrors);
        assertEquals(0, AppVariables.countOk);
        assertEquals(6, AppVariables.jobsLeft);
    }

    @Test
    public void lowerCaseLettersAndNoFirstLetterHint() throws Exception {
        open("p_method_2_letter_caps", false, "p_method_2_sufl_first_letter", false, "p_method_2_sufl", false);
        String a = ms.jobValue;
        int word = AppVariables.selectedWord.wordId;
        ArrayList<String> names = letters();
        ArrayList<String> sorted = new ArrayList<>(names);
        Collections.sort(sorted);
        // With caps off the pool is in lower case and sorted alphabetically.
        assertEquals(sorted, names);
        assertEquals(9, names.size());
        for (String n : names) assertEquals(n.toLowerCase(), n);
        // Without the first-letter hint there is no starting error and enterError is empty, so the
        // full 12 points are earned.
        assertEquals(0, ms.errorCount);
        assertEquals("", text(ms.enterError));
        tapAll(a, 0);
        assertArrayEquals(new int[]{12, 0, 0}, stat(word));
    }

    @Test
    public void timerRunsOutRevealsAndCountsTimeout() throws Exception {
        // 6000 letters a minute: 2 s for words under 100 letters
        open("p_method_2_tim", "6000", "p_method_2_errt", true);
        // a word with points is not shown at the start as a new one is
        AppVariables.dbHelper.db.execSQL("UPDATE bx_stats SET ball=1 WHERE meth_id=2");
        context(ms.job, R.id.cm_job_next_word);
        waitTask();
        long begin = System.currentTimeMillis();
        assertEquals(View.VISIBLE, ms.timeBar.getVisibility());
        assertEquals(ms.jobValue.substring(0, 1), text(ms.enterError));
        // timeUp turns 1 only after more than 1.5 s. The bar is then full and enterError reveals
        // the whole answer.
        start.runUntil(() -> ms.timeUp == 1, 10000);
        assertEquals(1, ms.timeUp);
        assertTrue(System.currentTimeMillis() - begin > 1500);
        assertEquals(100, ms.timeBar.getProgress());
        assertEquals(ms.jobValue, text(ms.enterError));
        int word = AppVariables.selectedWord.wordId;
        tapAll(ms.jobValue, 0);
        // 1 + 12 - 1; the timeout counts as an error (_errt)
        assertArrayEquals(new int[]{12, 1, 0}, stat(word));
        assertEquals(0, AppVariables.countOk);
    }

    @Test
    public void emptyDictionaryOpensListThenCloses() throws Exception {
        // A one-word dictionary with default preferences.
        open(new Object[0], new String[]{"One", "1\tcat\tкошка\tkæt\t\t\t1\tnouns"});
        // Turning off the only word leaves nothing to ask. SelectDict opens and emptyAttempts
        // counts one try; leaving it finishes Spelling and clears dbHelper.
        context(ms.job, R.id.cm_job_word_off);
        button(DialogInterface.BUTTON_POSITIVE);
        start.settle();
        assertEquals(SelectDict.class, start.top().getClass());
        assertEquals(1, AppVariables.emptyAttempts);
        start.top().onBackPressed();
        start.settle();
        assertTrue(ms.isFinishing());
        assertNull(AppVariables.dbHelper);
    }
}
