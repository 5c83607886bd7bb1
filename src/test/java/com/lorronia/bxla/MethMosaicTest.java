/*
 * Robolectric tests that open the Mosaic screen the way a user does, then drive it with clicks,
 * long presses with context items, option items and raw touch events. They check the rows on
 * screen, each word's method 1 row in bx_stats, the shared counters in AppVariables, and the saved
 * preferences. Left rows follow AppVariables.wordListB in order, right rows follow wordListC, and
 * rightOf maps one to the other by word id. Many actions rebuild the board asynchronously, so
 * tests call ready before they read it again.
 */
package com.lorronia.bxla;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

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
import org.robolectric.fakes.RoboMenuItem;

/** Jobs T1, T3, T5-T13 of the Mosaic study screen (method 1), reached from MethVariant's menu. */
@RunWith(RobolectricTestRunner.class)
public class MethMosaicTest {
    /**
     * A per-test driver used for launching, settling, waiting and finding the top activity.
     */
    @Rule
    public final Start start = new Start();
    private MethMosaic mm;

    /**
     * Seven words in three categories; the board holds six of them, and all seven get a stats row.
     */
    private static final String[] ANIMALS = {
        "1\thouse\tдом\thaus\ta big house\tбольшой дом\t1\tnouns", "2\tcat\tкошка\tkæt\t\t\t2\tnouns",
        "3\tdog\tсобака\tdog\t\t\t3\tnouns", "4\tgo\tидти\tgou\tgo home\tиди домой\t4\tverbs",
        "5\ttree\tдерево\ttri\t\t\t5\tnouns", "6\tred\tкрасный\tred\t\t\t6\tadj", "7\tbig\tбольшой\tbig\t\t\t7\tadj"};

    /** Launch, import the dictionaries, back to MethVariant, its menu item mi_mosaic. */
    private MethMosaic openMosaic(String... names) throws Exception {
        start.launch();
        start.settle();
        SelectDict sd = (SelectDict) start.top();
        for (int i = 0; i < names.length; i++) {
            sd.cancelOperation(10); // as mi_dictionary_load does before the file picker
            // Each name becomes its own file, d0.bxz, d1.bxz and so on, with the same seven rows,
            // so only the name and the catalog differ.
            Fixtures.importDictionary(start, sd, Fixtures.write("d" + i + ".bxz",
                Fixtures.pack("BXZ", Fixtures.dictionary(names[i], "CAT-" + i, ANIMALS))));
        }
        sd.onBackPressed();
        start.settle();
        ((MethVariant) start.top()).onOptionsItemSelected(new RoboMenuItem(R.id.mi_mosaic));
        start.settle();
        mm = (MethMosaic) start.top();
        return mm;
    }

    private void ready() throws Exception {
        // Waits up to 10000 ms for step 4, the state these tests treat as a finished board.
        start.runUntil(() -> mm.step == 4, 10000);
    }

    private View row(boolean left, int i) {
        return (left ? mm.leftLayout : mm.rightLayout).getChildAt(i);
    }

    /**
     * A linear search of the right column's list, returning -1 when the word is not on the right
     * side.
     */
    private int rightOf(int wordId) {
        for (int j = 0; j < AppVariables.wordListC.size(); j++)
            if (AppVariables.wordListC.get(j).wordId == wordId) return j;
        return -1;
    }

    /**
     * Returns {ball, err, nom}; the assertion fails the test if the word has no method 1 row.
     */
    private int[] stat(int wordId) {
        try (Cursor c = AppVariables.dbHelper.db.rawQuery("SELECT ball, err, nom FROM bx_stats WHERE meth_id=1 AND word_id=?",
                new String[] {String.valueOf(wordId)})) {
            assertTrue(c.moveToFirst());
            return new int[] {c.getInt(0), c.getInt(1), c.getInt(2)};
        }
    }

    /**
     * Works only for plain colour backgrounds; any other drawable throws ClassCastException.
     */
    private int color(View v) {
        return ((ColorDrawable) v.getBackground()).getColor();
    }

    private String text(boolean left, int i) {
        return ((TextView) row(left, i).findViewById(R.id.tvVariant)).getText().toString();
    }

    /** Long press on a row (the app's registerForContextMenu path), then the context item. */
    private void context(View row, int itemId) {
        row.performLongClick();
        mm.onContextItemSelected(new RoboMenuItem(itemId));
    }

    /**
     * Sends down, a move at the midpoint, then up, 30 ms apart, so the swipe is short and fast.
     */
    private void fling(Activity a, float x1, float y1, float x2, float y2) {
        long t = SystemClock.uptimeMillis();
        a.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x1, y1, 0));
        a.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_MOVE, (x1 + x2) / 2, (y1 + y2) / 2, 0));
        a.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, x2, y2, 0));
    }

    private void setPref(String key, Object value) {
        android.content.SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
        // Accepts only Boolean or String values, since anything else fails the String cast; commit
        // writes before it returns.
        if (value instanceof Boolean) e.putBoolean(key, (Boolean) value); else e.putString(key, (String) value);
        e.commit();
    }

    private String pref(String key) {
        // Appending "" turns an absent key into "null" and a stored int into its digits.
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getAll().get(key) + "";
    }

    @Test
    public void t1BoardOfPairsWithOneColourEach() throws Exception {
        openMosaic("Animals");
        assertEquals("BX Mosaic [Animals]", mm.getTitle().toString());
        // Six rows per side from seven words, so one word is left off this board.
        assertEquals(6, mm.leftLayout.getChildCount());
        assertEquals(6, mm.rightLayout.getChildCount());
        java.util.Set<Integer> colours = new java.util.HashSet<>();
        for (int i = 0; i < 6; i++) {
            // If Set.add returned false, two left rows would share a colour.
            assertTrue(colours.add(color(row(true, i))));
            int j = rightOf(AppVariables.wordListB.get(i).wordId);
            assertTrue(j >= 0);
            assertEquals(color(row(true, i)), color(row(false, j)));
        }
        try (Cursor c = AppVariables.dbHelper.db.rawQuery("SELECT count(*) FROM bx_stats WHERE meth_id=1", null)) {
            c.moveToFirst();
            // All seven words get a stats row, not just the six shown.
            assertEquals(7, c.getInt(0));
        }
        // replace turns an absent preference into "", which then fails against the id.
        assertEquals(AppVariables.currentDict.id + "", pref("p_last_dict_id").replace("null", ""));
    }

    @Test
    public void t3RightPairIsHiddenAndScored() throws Exception {
        openMosaic("Animals");
        int id = AppVariables.wordListB.get(0).wordId;
        int j = rightOf(id);
        row(true, 0).performClick();
        // The left row of a word, then its right row, makes a matched pair.
        row(false, j).performClick();
        assertEquals(View.GONE, row(true, 0).getVisibility());
        assertEquals(View.GONE, row(false, j).getVisibility());
        // A first correct match takes ball from 0 to 4.
        assertEquals(4, stat(id)[0]);
        assertEquals(1, AppVariables.countOk);
        assertTrue(mm.statusBar.getText().toString().contains("Correct: 1"));
    }

    @Test
    public void t5NextWordAndNextLesson() throws Exception {
        // Two imports give next lesson two titles to alternate between.
        openMosaic("Animals", "Birds");
        String first = mm.getTitle().toString();
        View oldRow = row(true, 0);
        context(row(true, 0), R.id.cm_job_next_word);
        ready();
        // A new row object, rather than a reused one, shows that the board was rebuilt.
        assertNotSame(oldRow, row(true, 0));
        assertEquals(first, mm.getTitle().toString());
        context(row(true, 0), R.id.cm_job_next_lesson);
        ready();
        assertNotEquals(first, mm.getTitle().toString());
        // swipe down starting in the left half of the top strip: next lesson again
        fling(mm, 20, mm.menuTop - 5, 20, mm.menuTop + 300);
        ready();
        assertEquals(first, mm.getTitle().toString());
        // below the top strip nothing happens
        oldRow = row(true, 0);
        fling(mm, 20, mm.menuTop + 5, 20, mm.menuTop + 305);
        assertSame(oldRow, row(true, 0));
        // No round was restarted, and the first word still has no points.
        assertEquals(0, stat(AppVariables.wordListB.get(0).wordId)[0]);
    }

    @Test
    public void t6HintShowsPairAndResetsPoints() throws Exception {
        setPref("p_method_1_sufl", false);
        openMosaic("Animals");
        int id = AppVariables.wordListB.get(1).wordId;
        // Gives the word points and errors so that the hint's reset can be seen.
        AppVariables.dbHelper.db.execSQL("UPDATE bx_stats SET ball=10, err=2 WHERE meth_id=1 AND word_id=" + id);
        int stripe = color(row(true, 1));
        context(row(true, 1), R.id.cm_job_sufler);
        start.runUntil(() -> mm.step == 4, 2000);   // the timer runs beside the hint
        assertEquals(4, mm.step);
        // The hint gives the text views of both rows in the pair the same new colour, different
        // from the stripe colour.
        assertNotEquals(stripe, color(row(true, 1).findViewById(R.id.tvVariant)));
        assertEquals(color(row(true, 1).findViewById(R.id.tvVariant)), color(row(false, rightOf(id)).findViewById(R.id.tvVariant)));
        int[] s = stat(id);
        // The hint drops ball to 0 but keeps err at 2.
        assertEquals(0, s[0]);
        assertEquals(2, s[1]);
    }

    @Test
    public void t7WordOffAndOn() throws Exception {
        openMosaic("Animals");
        int id = AppVariables.wordListB.get(2).wordId;
        context(row(true, 2), R.id.cm_job_word_off);
        // The negative button leaves the stats unchanged.
        mm.dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals(0, stat(id)[0]);
        context(row(true, 2), R.id.cm_job_word_off);
        mm.dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ready();
        // The positive button turns the word off: ball becomes 32, err 0 and nom 4, and both of
        // its rows are hidden.
        assertArrayEquals(new int[] {32, 0, 4}, stat(id));
        assertEquals(View.GONE, row(true, 2).getVisibility());
        assertEquals(View.GONE, row(false, rightOf(id)).getVisibility());

        int other = AppVariables.wordListB.get(3).wordId;
        // Non-zero stats, so the reset to zero by word on can be seen.
        AppVariables.dbHelper.db.execSQL("UPDATE bx_stats SET ball=20, err=3, nom=2 WHERE meth_id=1 AND word_id=" + other);
        // Opened from the word's right row, to show that both columns offer the item.
        context(row(false, rightOf(other)), R.id.cm_job_word_on);
        mm.dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ready();
        assertArrayEquals(new int[] {0, 0, 0}, stat(other));
        // Left row 3 belongs to the same word, because left rows follow wordListB.
        assertEquals(View.VISIBLE, row(true, 3).getVisibility());
    }

    @Test
    public void t8ArrangeEitherColumn() throws Exception {
        openMosaic("Animals");
        context(row(true, 0), R.id.cm_job_arrange_left);
        // Each column's alignment is saved under its own key: 0 for left and 2 for right.
        assertEquals("0", pref("p_method_1_alij"));
        context(row(false, 0), R.id.cm_job_arrange_right);
        assertEquals("2", pref("p_method_1_aliv"));
        // The mask isolates the horizontal part of the gravity.
        assertEquals(android.view.Gravity.RIGHT, ((TextView) row(false, 0).findViewById(R.id.tvVariant)).getGravity() & android.view.Gravity.HORIZONTAL_GRAVITY_MASK);
    }

    @Test
    public void t9SwipeLeftSwitchesToSpelling() throws Exception {
        openMosaic("Animals");
        // A swipe from right to left across 290 px, starting near the right edge.
        fling(mm, mm.screenSize.x - 10, 300, mm.screenSize.x - 300, 300);
        start.settle();
        assertEquals(MethSpelling.class, start.top().getClass());
        try (Cursor c = AppVariables.dbHelper.db.rawQuery("SELECT _id FROM bx_method WHERE flag_select=1", null)) {
            assertTrue(c.moveToFirst());
            // The switch also marks Spelling, _id 2, as the selected method in bx_method.
            assertEquals(2, c.getInt(0));
        }
    }

    @Test
    public void t10ThemeChangesColours() throws Exception {
        openMosaic("Animals");
        int before = color(mm.leftScroll);
        // Graphite is row 1 of ThemeManager's table.
        mm.onOptionsItemSelected(new RoboMenuItem(R.id.mi_graphite));
        ready();
        assertEquals("1", pref("p_theme"));
        assertNotEquals(before, color(mm.leftScroll));
    }

    @Test
    public void t11PinchScalesText() throws Exception {
        openMosaic("Animals");
        TextView tv = row(true, 0).findViewById(R.id.tvVariant);
        float size = tv.getTextSize();
        long t = SystemClock.uptimeMillis();
        MotionEvent.PointerProperties[] pp = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        pp[0].id = 0; pp[1].id = 1;
        // Pointer 0 goes down at x 70, pointer 1 joins at 250, then both move apart, so the gap
        // grows 180, 200, 230, 260, 300.
        int[][] xs = {{70, 70}, {70, 250}, {60, 260}, {45, 275}, {30, 290}, {10, 310}};
        // The second down event carries pointer index 1 in its action bits.
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
            MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE};
        for (int k = 0; k < xs.length; k++) {
            int n = k == 0 ? 1 : 2;
            MotionEvent.PointerCoords[] pc = new MotionEvent.PointerCoords[n];
            for (int p = 0; p < n; p++) { pc[p] = new MotionEvent.PointerCoords(); pc[p].x = xs[k][p]; pc[p].y = 300; pc[p].pressure = 1; pc[p].size = 1; }
            // Event k comes 20 ms after the previous one; the first has one pointer and the rest
            // have two.
            mm.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * k, actions[k], n, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0));
        }
        // The stored scale for this screen in portrait must no longer read "1".
        assertNotEquals("1", pref("scale_portrait_activity.methods.MethMosaic"));
        assertTrue(tv.getTextSize() > size);
    }

    @Test
    public void t12PressRowShowsSecondLine() throws Exception {
        openMosaic("Animals");
        // Presses the learning column, which is left when learnSide is 0.
        boolean left = mm.learnSide == 0;
        String plain = text(left, 0);
        long t = SystemClock.uptimeMillis();
        row(left, 0).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        String pressed = text(left, 0);
        row(left, 0).dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_CANCEL, 5, 5, 0));
        // Pressing adds text after the plain text, and the assertion message shows the pressed
        // text on failure.
        assertTrue(pressed, pressed.length() > plain.length() && pressed.startsWith(plain));
        // Cancel restores the plain text.
        assertEquals(plain, text(left, 0));
    }

    @Test
    public void t13OtherScreensReloadAndBack() throws Exception {
        openMosaic("Animals");
        mm.onOptionsItemSelected(new RoboMenuItem(R.id.mi_setting_param));
        start.settle();
        assertEquals(PrefSetting.class, start.top().getClass());
        // Settings opens for method 1.
        assertEquals(1, start.top().getIntent().getIntExtra("meth_id", -1));
        // Changes the count while settings is on top, so returning must reload the board.
        setPref("p_method_1_count", "3");
        start.top().onBackPressed();
        start.settle();
        assertSame(mm, start.top());
        ready();
        // Three rows now instead of six.
        assertEquals(3, mm.leftLayout.getChildCount());
        mm.onBackPressed();
        start.settle();
        assertTrue(mm.isFinishing());
    }

    @Test
    public void wrongPairScoredAsWrongAndShowsColours() throws Exception {
        openMosaic("Animals");
        // words with points show the stripe colours: a new round of them
        AppVariables.dbHelper.db.execSQL("UPDATE bx_stats SET ball=8 WHERE meth_id=1");
        context(row(true, 0), R.id.cm_job_next_word);
        ready();
        int a = AppVariables.wordListB.get(0).wordId, b = AppVariables.wordListB.get(1).wordId;
        int stripe = color(row(true, 0));
        row(true, 0).performClick();
        row(false, rightOf(b)).performClick();
        // The first-clicked word goes from ball 8 to 4 with one error, while the wrong target
        // keeps its 8.
        assertArrayEquals(new int[] {4, 1, 0}, stat(a));
        assertEquals(8, stat(b)[0]);
        // A wrong pair stays on the board and is recoloured.
        assertEquals(View.VISIBLE, row(true, 0).getVisibility());
        assertNotEquals(stripe, color(row(true, 0).findViewById(R.id.tvVariant)));
        assertTrue(mm.statusBar.getText().toString().contains("Correct: 0"));
        // the right row of the left word now completes the pair: 8 - 4 + 4
        row(false, rightOf(a)).performClick();
        assertEquals(8, stat(a)[0]);
        assertEquals(8, stat(b)[0]);
        // The earlier miss is counted once, and the later match does not change it.
        assertEquals(1, AppVariables.countErrors);
    }

    @Test
    public void emptyBoardStartsNewRound() throws Exception {
        openMosaic("Animals");
        for (int i = 0; i < AppVariables.wordListB.size(); i++) {
            int j = rightOf(AppVariables.wordListB.get(i).wordId);
            // The right row goes first this time, to show that the order within a pair does not
            // matter.
            row(false, j).performClick();
            row(true, i).performClick();
        }
        // Step is 1 right after the last pair, and ready then waits for the new board.
        assertEquals(1, mm.step);
        ready();
        assertEquals(6, mm.leftLayout.getChildCount());
        assertEquals(View.VISIBLE, row(true, 0).getVisibility());
    }

    @Test
    public void emptyDictionaryOpensPickerThenCloses() throws Exception {
        openMosaic("Animals");
        mm.onOptionsItemSelected(new RoboMenuItem(R.id.mi_dictionary_select));
        start.settle();
        SelectDict sd = (SelectDict) start.top();
        ((CheckBox) sd.findViewById(R.id.cbDict)).performClick();
        sd.onBackPressed();
        start.settle();
        // After back with nothing selected, the picker is still on top and the study screen stays
        // open.
        assertEquals(SelectDict.class, start.top().getClass());
        assertFalse(mm.isFinishing());
        start.top().onBackPressed();
        start.settle();
        // A second back finishes the study screen as well.
        assertTrue(mm.isFinishing());
    }
}
