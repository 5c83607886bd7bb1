/*
 * Runs a two-column matching drill over words loaded from a dictionary database. A background
 * JobTask fills the shared static lists wordListB (left column) and wordListC (right column,
 * started from the same entries and sorted separately), and onJobResult then builds rows from them
 * through refreshBoards and populateLayout. Tapping one row in each column pairs them: a match
 * hides both rows and records the answer, while a mismatch marks both rows as failed; once every
 * row is hidden, newRound loads the next set. A ProgressTask fills a timer bar whose expiry sets
 * elapsedTime, which is passed to recordAnswer. The field step tracks the phase (1 loading, 4
 * board ready, 9 and 30 to 33 context actions) and decides which swipes, menus and restore paths
 * may act.
 */
package com.lorronia.bxla.activity.methods;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import app.ui.ScalableActivity;
import app.dictionary.db.DictionaryDatabase;
import app.settings.SessionState;
import app.ui.theme.ThemeColors;
import common.view.theme.ThemeManager;

import com.lorronia.bxla.AppVariables;
import com.lorronia.bxla.R;
import com.lorronia.bxla.activity.service.About;
import com.lorronia.bxla.activity.service.AboutDict;
import com.lorronia.bxla.activity.service.SelectCat;
import com.lorronia.bxla.activity.service.SelectDict;
import com.lorronia.bxla.activity.service.SoundLang;
import com.lorronia.bxla.activity.service.SplashScreen;
import com.lorronia.bxla.params.PrefSetting;

import java.util.ArrayList;
import java.util.Random;
import java.util.concurrent.TimeUnit;

/**
 * Method: Mosaic (meth_id = 1)
 */
public class MethMosaic extends ScalableActivity 
{
    /**
     * Static so that a running timer outlives activity recreation; onCreate reattaches it through
     * startProgress(false), and cancelProgress detaches and nulls it so that the next start builds
     * a new task.
     */
    public static ProgressTask progressTask = null;
    /**
     * At most one loader exists at a time. startJob creates it when it is null, and stopJob and
     * cancelAllTasks cancel and null it, because an AsyncTask can execute only once.
     */
    public static JobTask jobTask = null;

    /**
     * Row views carry ids 1000 + i on the left and 2000 + i on the right. The child index equals
     * the list index, because populateLayout adds a view for every entry and hides spent ones as
     * GONE instead of removing them.
     */
    public LinearLayout leftLayout, rightLayout;
    public ScrollView leftScroll, rightScroll;
    /**
     * Set by showJobDialog and cleared by dismissDialog, so at most one dialog is tracked at a
     * time.
     */
    public ProgressDialog dialog = null;
    /**
     * The timer bar switches between these four drawables by percent range: green up to 55, yellow
     * up to 88, red below 100, and magenta at 100.
     */
    public Drawable redBar, greenBar, yellowBar, magentaBar;
    public ProgressBar progressBar;
    public TextView lastJob, statusBar, statusLastJob;

    /**
     * Saved with the instance state so that a step-dialog can be shown again after recreation.
     * While it is set, swipes and text rescaling are ignored.
     */
    public Boolean dialogShowing = Boolean.FALSE;
    /**
     * Entries 0 and 1 are the alternating stripe colors of the two columns, and entries 2 to 26
     * are pair colors, read as slot + 2. Every entry is passed through Color.parseColor each time
     * a row is painted.
     */
    public String[] colorNames = new String[27]; // external string colors

    /**
     * progress is the timer percent restored from saved state and handed to ProgressTask as its
     * starting point. elapsedTime becomes 1 only when the timer runs out, and it is passed to
     * recordAnswer. lastIntent holds the menu id of the screen that was opened, or -1 when none
     * was.
     */
    public int progress = 0, elapsedTime = 0, lastIntent = -1; // keep progress values
    /**
     * learnSide is 0 or 1 and decides which side of a word each column shows; JobTask picks it for
     * every loaded round. step stores the last command given to startJob, or a phase set by
     * onJobResult.
     */
    public int learnSide = 0, step = 0; // operation step
    /**
     * contextWordId is the wordId of the row whose context menu opened last, and JobTask commands
     * 9, 30 and 31 act on it. contextMosaicId is that row's view id, which tells the column.
     */
    public int contextWordId = -1, contextMosaicId = -1; // context row
    /**
     * Set while itemClickListener runs so that a second tap cannot enter the pairing logic until
     * the first one has finished.
     */
    public boolean clickLocked = false;

	// change visibility and color of all items
    public int updateAllItems(int wordId, boolean ignoreLock, boolean stat) 
    {
        // Each column is repainted with its own highlighted index: lastPlayedIndex on the left and
        // lastSelectedIndex on the right. The two hidden counts are summed, and callers compare
        // the sum with the combined list sizes to detect that a round is finished.
        int hiddenB, hiddenC;

        hiddenB = updateItemColors(leftLayout, AppVariables.wordListB, AppVariables.lastPlayedIndex, wordId, ignoreLock, stat);
        hiddenC = updateItemColors(rightLayout, AppVariables.wordListC, AppVariables.lastSelectedIndex, wordId, ignoreLock, stat);

        return hiddenB + hiddenC;
    }
    
    // update visibility and background color
    public int updateItemColors(LinearLayout layout, ArrayList<SessionState> itemList, int matchIndex, int matchWordId, boolean ignoreLock, boolean stat) 
    {
        // hidden counts the GONE rows seen so far. Adding it to i keeps the stripes alternating
        // over the visible rows only. Example: with row 1 hidden, row 0 gets (0+0)%2 = 0 and row 2
        // gets (2+1)%2 = 1.
        int hidden = 0;
    	// Walks the views by index and reads itemList at the same index, so the layout must hold
    	// exactly one child per list entry in list order, as populateLayout builds it.
    	for (int i=0; i < layout.getChildCount(); i++) 
    	{
    		final LinearLayout itemLayout = (LinearLayout) layout.getChildAt(i);
    		// With stat set, every row of matchWordId is made invisible before the visibility test
    		// below. onJobResult 30 uses this to drop a word that was turned off from both
    		// columns.
    		if (stat && (itemList.get(i).wordId == matchWordId))
    		    itemList.get(i).visible = false;

            if (!itemList.get(i).visible) 
			{
				hidden++;
		    	itemLayout.setVisibility(View.GONE);
            } 
			else 
            {
				// The right column flips the stripe parity, so the two columns start with opposite
				// stripe colors.
				int colorId = (i + hidden) % 2;
                if (layout == rightLayout) colorId = 1 - colorId;
                // With ignoreLock set, the rows of matchWordId get marked, which makes them take
                // their pair color below; the hint action uses this.
                if (ignoreLock && (itemList.get(i).wordId == matchWordId))
                    itemList.get(i).marked = true;
                // In showAnswer mode, fresh rows (all three counters 0) and wrongly paired rows
                // take their pair color; hinted rows always do. slot + 2 must stay inside
                // colorNames, so slot can be at most 24, which limits a round to 25 pairs.
                if ((AppVariables.currentMethod.showAnswer && 
                        ((itemList.get(i).ballCount == 0 && itemList.get(i).errorCount == 0 && itemList.get(i).repeatCount == 0) || itemList.get(i).failed))
                        || itemList.get (i).marked)
                    colorId = itemList.get(i).slot + 2;
				// Child 0 holds the text and always gets the row color. The row itself turns black
				// when it is the highlighted index, so the 1-pixel padding set in populateLayout
				// shows as a black frame around the text.
				itemLayout.getChildAt(0).setBackgroundColor(Color.parseColor(colorNames[colorId])); 
				itemLayout.setBackgroundColor((i == matchIndex) ? Color.BLACK : Color.parseColor(colorNames[colorId]));
            }
        }

        return hidden;
    }

    // Populate the left and right lists (clear exist)
    public final int populateLayout(LinearLayout layout, ArrayList<SessionState> itemSet, int idbase, int colorId, int size, int onRight)
    {
        // Existing rows are cleared first, so repeated calls from refreshBoards rebuild the column
        // instead of appending to it.
        layout.removeAllViews();
        final LayoutInflater inflater = getLayoutInflater();
        // Format code passed to showWord. Mode 1 always adds the transcription part, while mode 2
        // keeps plain "S" here and updateItemText adds it only while a row is pressed.
        String method_fmt = "S"; // show word
        switch (AppVariables.currentMethod.transcriptionMode)
        {
        case 0: break;
        case 1: method_fmt = "S T"; break; 
        }
    	// For a visible row, hidden equals the number of hidden rows before it, as in
    	// updateItemColors, so both methods produce the same stripes.
    	int hidden = 0;
    	for (int i=0; i < itemSet.size(); i++) 
    	{
            // Inflated with attachToRoot false so that layout params exist for the width change
            // below, while the row is added explicitly at the end of the loop.
            final View itemLayout = inflater.inflate(R.layout.variant_list_item, layout, false);
            final TextView tv = (TextView) itemLayout.findViewById(R.id.tvVariant);
            tv.setTypeface(AppVariables.typeface);
            scaleTextSize(tv, R.dimen.method_mozaic_text_size, 0, 0);
            
            if (!itemSet.get(i).visible) hidden++;
    	    int colorId0 = (i + hidden) % 2;
    	    if (onRight > 0) colorId0 = 1 - colorId0;
    	    if ((AppVariables.currentMethod.showAnswer && 
    	            ((itemSet.get(i).ballCount == 0 && itemSet.get(i).errorCount == 0 && itemSet.get(i).repeatCount == 0) || itemSet.get(i).failed))
    	            || itemSet.get (i).marked) 
    	        colorId0 = itemSet.get(i).slot + 2;
    	    // colorId 0 selects the "P" format and any other value selects method_fmt.
    	    // refreshBoards passes 1 - learnSide for the left column and learnSide for the right
    	    // one; with learnSide 0, the left column gets 1 (word format) and the right column
    	    // gets 0 ("P").
    	    if (0 == colorId)
        	    AppVariables.showWord(tv, AppVariables.currentDict, itemSet.get(i), "P", size, false, false, false, colorNames[colorId0], -1, -1, 0);
    	    else 
        	    AppVariables.showWord(tv, AppVariables.currentDict, itemSet.get(i), method_fmt, size, false, false, false, colorNames[colorId0], -1, -1, 0);

            // idbase tells the columns apart: the left row at lastPlayedIndex, or the right row at
            // lastSelectedIndex, gets a black frame.
            itemLayout.setBackgroundColor(((i == AppVariables.lastPlayedIndex) && (idbase == 1000)) || ((i == AppVariables.lastSelectedIndex) && (idbase == 2000)) ? 
            		Color.BLACK : Color.parseColor(colorNames[colorId0]));
            itemLayout.setPadding(1, 1, 1, 1);  // make a gap
            itemLayout.getLayoutParams().width = LinearLayout.LayoutParams.MATCH_PARENT;
            // The click, touch and context-menu handlers decode the column and index from this id:
            // ids below 2000 are left rows, and id minus base is the list index.
            itemLayout.setId(idbase + i);
            itemLayout.setOnClickListener(itemClickListener);
            itemLayout.setOnTouchListener(itemTouchListener);
            // Spent entries are still added, as GONE views, so that view indexes keep matching
            // list indexes.
            if (!itemSet.get(i).visible) itemLayout.setVisibility(View.GONE);
            // A long press opens onCreateContextMenu with this row as the view.
            registerForContextMenu(itemLayout);
            layout.addView(itemLayout);
        }
    	
    	return hidden;
    }

    /**
     * colorId here is the column's side value (learnSide or its complement): 0 selects the word
     * format, any other value "P". populateLayout receives the complementary value with the
     * reverse meaning, so both choose the same format for a column. With transcriptionMode 2 the second
     * line shows only while transMode is set.
     */
    public void updateItemText(SessionState itemToDisplay, int resId, int colorId, boolean transMode)
    {
        // resId is a row id as set by populateLayout: below 2000 it is a left row at resId - 1000,
        // otherwise a right row at resId - 2000, which also switches the alignment to
        // variantAlignment.
        LinearLayout itemLayout;
        int size = AppVariables.currentMethod.jobAlignment;
        if (resId < 2000)
        {
            itemLayout = (LinearLayout) leftLayout.getChildAt(resId - 1000);
        }
        else 
        {
            itemLayout = (LinearLayout) rightLayout.getChildAt(resId - 2000); 
            size = AppVariables.currentMethod.variantAlignment;
        }
        // Child 0 of a row is the text view that populateLayout filled.
        final TextView tv = (TextView) itemLayout.getChildAt(0);
        String method_fmt = "S"; // show word
        if (0 == colorId)
        {
            switch (AppVariables.currentMethod.transcriptionMode)
            {
            case 0: break;
            case 1: 
                    method_fmt = "S T"; 
                    break;
            case 2: if (transMode) 
                        method_fmt = "S T"; 
                    break;
            }
        }
        else
            method_fmt = "P";

        AppVariables.showWord(tv, AppVariables.currentDict, itemToDisplay, method_fmt, size, false, false, false, "", -1, -1, 0);
    }

    public final void refreshBoards()
    {
        // Both columns are rebuilt from the static lists. This runs after a load (onJobResult 3),
        // after an alignment change and on restore, with opposite side values for the two columns.
        int hiddenB = populateLayout(leftLayout, AppVariables.wordListB, 1000, 1 - learnSide, AppVariables.currentMethod.jobAlignment, 0);
        int hiddenC = populateLayout(rightLayout, AppVariables.wordListC, 2000, learnSide, AppVariables.currentMethod.variantAlignment, 1);
        // if all words eliminated
        if ((hiddenB == AppVariables.wordListB.size()) || (hiddenC == AppVariables.wordListC.size()))
        {
            // load next set
			newRound();
        }
    }

    public final void newRound()
    {
        // jobsPerLesson caps jobsLeft; when jobsLeft reaches 0, JobTask moves on to the next
        // lesson.
        int innerWidth = AppVariables.currentMethod.jobsPerLesson;
        // A count carried over from a larger jobsPerLesson is capped to the current one.
        if (AppVariables.jobsLeft > innerWidth)
            AppVariables.jobsLeft = innerWidth;

        // reset last-played indexes
        AppVariables.lastPlayedIndex = -1;
        // Clearing both indexes and selectedWord means the first tap of the new round starts a
        // fresh pair.
        AppVariables.lastSelectedIndex = -1;
        AppVariables.selectedWord = null;

        // The old rows and the timer are cleared, and a single placeholder row is put in each
        // column while the loader runs in the background.
        leftLayout.removeAllViews();
        rightLayout.removeAllViews();
        resetProgress();

        // load empty items
        final LayoutInflater inflater = getLayoutInflater();
        final View r = inflater.inflate(R.layout.calculate_item, leftLayout, false);
        r.setBackgroundColor(getResources().getColor(ThemeColors.highlightColor));
        leftLayout.addView(r);
        final View t = inflater.inflate(R.layout.calculate_item, rightLayout, false);
        t.setBackgroundColor(getResources().getColor(ThemeColors.highlightTextColor));
        rightLayout.addView(t);

        // Command 1 loads the next set on the JobTask thread; its result comes back through
        // onJobResult(1).
        startJob(1, 0);
    }

    public void startJob(int nStep, int colorId)
    {
        // Steps of 10 and above run behind a dialog. For 30 and 31 it is a progress dialog that
        // onJobResult dismisses through stopJob; for 32 and 33 it is the confirmation dialog
        // itself.
        if (nStep >= 10) showJobDialog(nStep);

        // steps 32 and 33 only ask for confirmation
        if ((nStep != 32) && (nStep != 33))
        {
            // A task is created only when none is held, and it is executed only while PENDING. A
            // second startJob during a running load therefore starts nothing, though it still
            // overwrites step.
            if (jobTask == null)
            {
                jobTask = new JobTask();
                jobTask.activity = this;
            }
            if (jobTask.getStatus() == AsyncTask.Status.PENDING)
                jobTask.execute(nStep, colorId);
        }
        // Recorded for every command, including 32 and 33, so step stays 10 or above while a
        // step-dialog is up.
        step = nStep;
    }

    /**
     * currentMethod.jobTime is the timer length in seconds; 0 hides the bar. With reload false the
     * bar is only shown and a running task reattached, and nothing new starts. onCreate relies on
     * this to keep a task across recreation.
     */
    public void startProgress(boolean reload) 
    {
        // check to use progressbar
        if (AppVariables.currentMethod.jobTime > 0)
        {
            progressBar.setVisibility(View.VISIBLE);
            // The static task is reused, and a finished task is no longer PENDING and is not
            // rerun. Callers such as onJobResult 30 and 31 and the match branch of
            // itemClickListener call cancelProgress first so that a new task is built.
            if (progressTask == null) progressTask = new ProgressTask();
            progressTask.activity = this;
            // params[0] is jobTime in seconds and params[1] is the starting percent, taken from
            // progress so that a timer restored from saved state resumes where it stopped.
            if ((progressTask.getStatus() == AsyncTask.Status.PENDING) && reload)   // beside JobTask, not in execute()'s serial queue
                progressTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, AppVariables.currentMethod.jobTime, progress);
        }
        else
            progressBar.setVisibility(View.GONE);
    }

    public final void cancelAllTasks()
    {
        // cancel(false) does not interrupt the worker; the task stops at its next isCancelled
        // check. A cancelled AsyncTask gets no onPostExecute, so a cancelled load never reaches
        // onJobResult.
        cancelProgress();
        if (jobTask != null)
        {
            jobTask.cancel(false);
            jobTask.activity = null;
            jobTask = null;
        }
    }

    public final void cancelProgress()
    {
	    if (progressTask != null) 
	    {
		    // ProgressTask checks isCancelled after each 200 ms sleep, so it stops within one
		    // tick, and clearing activity stops any bar updates still queued.
		    progressTask.cancel(false);
		    progressTask.activity = null;
		    progressTask = null;
	    }
    }
    
    @Override
    public void onSwipeDown(float x, float y)
    {
        // Acts only on a ready board (step 4 or more) and only above menuTop. The swipe skips the
        // remaining jobs of the round and starts a new one.
        if (!dialogShowing && !contextMenuShown && (step >= 4) && (y < menuTop)) 
        {
            stopJob(step);

            // swipe on the left half starts the next lesson
            if (x < screenSize.x / 2.0f)
                AppVariables.jobsLeft = 0;

            cancelProgress();

            // load next set
            newRound();
        }
    }

    @Override
    public void onSwipeLeft(float x, float y)
    { 
        // step is 1 while a set is loading and 4 once the board is ready, so the method switch is
        // refused during loading.
        if (!dialogShowing && !contextMenuShown && (step >= 3))
        {
            // change current method
            openMode(2);
        }
    }

    @Override
    public void onSwipeRight(float x, float y)
    {
        if (!dialogShowing && !contextMenuShown && (step >= 3))
        {
            // Swipes right of sideWidth switch the method; those inside the side strip open the
            // dictionary picker from the top half and the category picker for the current
            // dictionary from the bottom half.
            if (x > sideWidth) // swipe working words area
            { // change current method
                openMode(0);
            }
            else
            { // swipe left menu area
                // select word group
                if (y < screenSize.y / 2.0f)
                {
                    openDictPicker(1);
                }
                else
                {
                    openCategoryPicker(1, AppVariables.currentDict.id);
                }
            }
        }
    }

    @Override
    public void onSwipeUp(float x, float y)
    {
        // Only swipes that start below bottomBound count. The left half opens the sound settings
        // and the right half the method settings; lastIntent tells handleReturn to reload
        // preferences when the user comes back.
        if (!dialogShowing && !contextMenuShown && (step >= 3) && (y > bottomBound))
        {
            // swipe left setting area
            if (x < screenSize.x / 2.0f)
            { // open voice settings (TTS params)
                // Tasks are cancelled before leaving so that no background load changes the shared
                // lists while another screen is showing.
                cancelAllTasks();
                Intent intent = new Intent(this, SoundLang.class);
                startActivity(intent);
                lastIntent = R.id.mi_setting_sound;
            }
            else
            { // open method settings
                cancelAllTasks();
                Intent intent = new Intent(this, PrefSetting.class);
                intent.putExtra("meth_id", 1);
                startActivity(intent);
                lastIntent = R.id.mi_setting_param;
            }
        }
    }

    @Override
    public void onScaleChanged()
    {
        // Rescaling is skipped while a dialog or context menu is open. Any exception is printed
        // and swallowed so a scale gesture cannot crash the screen.
        if (!dialogShowing && !contextMenuShown)
        try {
            if (leftLayout != null)
            for (int i = 0; i < leftLayout.getChildCount(); i++)
            {
                final TextView tv = (TextView) leftLayout.getChildAt(i).findViewById(R.id.tvVariant);
                // The loop stops at the first row without a tvVariant view, which leaves the
                // remaining rows of that column unscaled.
                if (null == tv) break;
                scaleTextSize(tv, R.dimen.method_mozaic_text_size, 0, 0);
            }
            if (rightLayout != null)
            for (int i = 0; i < rightLayout.getChildCount(); i++)
            {
                final TextView tv = (TextView) rightLayout.getChildAt(i).findViewById(R.id.tvVariant);
                if (null == tv) break;
                scaleTextSize(tv, R.dimen.method_mozaic_text_size, 0, 0);
            }
            if (lastJob != null)
                scaleTextSize(lastJob, R.dimen.method_lastjob_text_size, 1.6f, 1);
            if (statusBar != null)
                scaleTextSize(statusBar, R.dimen.status_bar_text_size, 1.7f, 1);
            if (statusLastJob != null)
                scaleTextSize(statusLastJob, R.dimen.status_bar_text_size, 1.7f, 1);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        try
        {
			// The setup below is wrapped so that a NullPointerException closes the screen instead
			// of crashing it.
			setContentView(R.layout.mosaic);
			
			// bind volume keys to the music stream
	        setVolumeControlStream(AudioManager.STREAM_MUSIC);

            // reset the restart counter
            AppVariables.emptyAttempts = 0;

            // load layout elements
            progressBar = (ProgressBar) findViewById(R.id.pbTime);
            lastJob = (TextView) findViewById(R.id.tvLastJob);
            statusBar = (TextView) findViewById(R.id.tvStatusBar);
            statusLastJob = (TextView) findViewById(R.id.tvStatusLastJob);
            leftLayout = (LinearLayout) findViewById(R.id.llMosaicLeft);
            rightLayout = (LinearLayout) findViewById(R.id.llMosaicRight);
            leftScroll = (ScrollView) findViewById(R.id.svMosaicLeft);
            rightScroll = (ScrollView) findViewById(R.id.svMosaicRight);

            // set TypeFace
            lastJob.setTypeface(AppVariables.typeface);

            lastJob.setOnTouchListener(lastJobTouchListener);

            // After recreation a load may still be running in the static jobTask; pointing it at
            // this instance lets its onPostExecute reach the new activity.
            if (jobTask != null) jobTask.activity = this;

            // load method settings on first start
            if (savedInstanceState == null)
            {
                // Method preferences are read only on a fresh start; on recreation the static
                // AppVariables state and onRestoreInstanceState supply everything.
                AppVariables.loadMethodPrefs(this, 1, false);
            }
			
            // load string values and drawables
            loadColors();

            showLastJob(false);
            updateStatusBar();
            // reload false only shows the bar and reattaches a surviving timer, without starting a
            // new one.
            startProgress(false);

            // A new round starts only on a fresh start; on recreation onRestoreInstanceState
            // rebuilds the columns or starts the round itself.
            if (savedInstanceState == null)
            {
                newRound();
            }
        }
        catch (NullPointerException ex)
        {
            // Tasks, speech and database are released. When splashState is 0, SplashScreen is
            // opened with the extra before this activity finishes.
            ex.printStackTrace();
            // release resources and close activity
            releaseResources();
            if (AppVariables.splashState == 0)
            {
                final Intent intent = new Intent(this, SplashScreen.class);
                intent.putExtra("finishIfNullPointException", 666);
                startActivity(intent);
            }
            finish();
        }
    }
    
    /**
     * r is the step that finished. When result 1 brings no words, the dictionary picker opens
     * once, and a second empty result closes the activity. emptyAttempts resets on success and in
     * onCreate.
     */
    public void onJobResult(int r) 
    {
        // Drops the finished task, so the next startJob builds a new one, and dismisses the
        // step-dialog for results of 10 or more.
        stopJob(r);
    	switch(r) 
        {
    	case 1:
            // An empty wordListB means pickWords found no words in any selected group. The
            // dictionary picker then opens once, and its return path in handleReturn starts
            // another load.
            if (AppVariables.wordListB.size() == 0)
            {
                if (AppVariables.emptyAttempts >= 1) // close activity
                {
                    releaseResources();
                    finish();
                }
                else
                {
                    AppVariables.emptyAttempts = 1;
                    openDictPicker(1);
                }
            }
            else // successful job
            {
        	    AppVariables.emptyAttempts = 0;
                
                // Set description to new title
                if (AppVariables.currentDict != null)
                    setTitle("BX Mosaic [" + AppVariables.currentDict.label + "]");
                updateStatusBar();

                // The success path goes straight on to case 3 on the main thread; the stopJob
                // inside it finds no task and does nothing.
                onJobResult(3);
            }
            break;
    	case 3:
            // refreshBoards may itself start newRound when a column would show no rows. The timer
            // restarts from progress, which newRound reset to 0, and step 4 unlocks swipes, menus
            // and the context menu.
            refreshBoards();
            startProgress(true);
            step = 4;
            AppVariables.splashState = 0;
    		break;
    	case 9:
	        // The hint's colors were already applied in onContextItemSelected before the task ran,
	        // so only the counters are refreshed here.
	        updateStatusBar();
	        step = 4;
    		break;
    	case 30: 
            cancelProgress();
	        AppVariables.lastPlayedIndex = -1;
	        AppVariables.lastSelectedIndex = -1;
	        // stat true hides every row of the turned-off word in both columns; when that empties
	        // the board, a new round is loaded instead of restarting the timer.
	        int nHidden = updateAllItems(contextWordId, false, true);
	        resetProgress();
	        // repopulate
	        if (nHidden == (AppVariables.wordListB.size() + AppVariables.wordListC.size()))
	        {
                // load next circle
                step = 0;
        		newRound();
	        }
	        else
	        {
                step = 4;
	        	startProgress(true);
	        }
    		break;
    	case 31: 
            cancelProgress();
            step = 4;
	        // JobTask already cleared marked and failed for the word, so a plain repaint restores
	        // its stripe colors; the timer restarts from 0.
	        updateAllItems(-1, false, false);
	        resetProgress();
	        startProgress(true);
    		break;
    	}
    }

    // ========== Inner Utility Classes ===============================================
 
    public static class ProgressTask extends AsyncTask<Integer, Integer, Void> 
    {
    	/**
    	 * Set by the starter and cleared on cancel; every callback checks it for null before
    	 * touching the screen.
    	 */
    	public MethMosaic activity;
    								        
    	@Override
	    public Void doInBackground(Integer...params)
	    {
    	    try 
            {
                // There are five 200 ms ticks per second, and the loop resumes at the tick
                // matching the starting percent. Example: jobTime 10 and progress 40 give 50
                // ticks, starting at 40*10*5/100 = 20, so about 6 seconds remain, and each tick
                // publishes i*100/50.
                for (int i = params[1] * params[0] * 5 / 100; i < params[0] * 5; i++)
                {
                    // delay 1/5 second
                    TimeUnit.MILLISECONDS.sleep(200);
                    if (isCancelled()) return null;
                    // The percent is taken before i advances, so the loop's last value is
                    // (ticks-1)*100/ticks, which stays below 100; only the publish after the loop
                    // reaches 100.
                    publishProgress(i * 100 / (params[0] * 5));
                }
	        }
	        catch(InterruptedException ie)
            {
		        ie.printStackTrace();
	        }
    	    
    	    // Reached after the loop or after an interrupt, but not after a cancel, which returns
    	    // early. The 100 switches the bar to magenta.
    	    if (params[0] > 0)
                // completely empty progressbar
                publishProgress(100);

    	    return null;
	    }

        @Override
        public void onProgressUpdate(Integer... progress)
        {
            super.onProgressUpdate(progress);
            try
            {
                if (activity != null)
                    if ((activity.progressBar != null) && (activity.progressBar.getProgress() != progress[0]))
                    {
                        // Each range swaps the drawable only when it differs from the current one.
                        // The old bounds are copied onto the new drawable so that it draws at the
                        // same size at once, and the bar is zeroed before the swap and set again
                        // below.
                        Drawable currentBar = activity.progressBar.getProgressDrawable();
                        // build change bar
                        if ((progress[0] <= 55) && (currentBar != activity.greenBar))
                        {
                            activity.progressBar.setProgress(0);
                            // recalculate coordinates
                            Rect bounds = activity.progressBar.getProgressDrawable().getBounds();
                            activity.progressBar.setProgressDrawable(activity.greenBar);
                            activity.progressBar.getProgressDrawable().setBounds(bounds);
                        }
                        else if ((progress[0] > 55) && (progress[0] <= 88) && (currentBar != activity.yellowBar))
                        {
                            activity.progressBar.setProgress(0);
                            // recalculate coordinates
                            Rect bounds = activity.progressBar.getProgressDrawable().getBounds();
                            activity.progressBar.setProgressDrawable(activity.yellowBar);
                            activity.progressBar.getProgressDrawable().setBounds(bounds);
                        }
                        else if ((progress[0] > 88) && (progress[0] < 100) && (currentBar != activity.redBar))
                        {
                            activity.progressBar.setProgress(0);
                            // recalculate coordinates
                            Rect bounds = activity.progressBar.getProgressDrawable().getBounds();
                            activity.progressBar.setProgressDrawable(activity.redBar);
                            activity.progressBar.getProgressDrawable().setBounds(bounds);
                        }
                        else if ((progress[0] == 100) &&
                                (currentBar != activity.magentaBar))
                        {
                            activity.progressBar.setProgress(0);
                            // recalculate coordinates
                            Rect bounds = activity.progressBar.getProgressDrawable().getBounds();
                            activity.progressBar.setProgressDrawable(activity.magentaBar);
                            activity.progressBar.getProgressDrawable().setBounds(bounds);
                        }
                        activity.progressBar.setProgress(progress[0]);
                    }
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }

        @Override
	    public void onPreExecute() 
        {
    	    super.onPreExecute();
	        // The bar starts from 0 even when the task resumes at a higher percent; the first
	        // update then jumps to the resumed value.
	        if (activity != null)
	            if (activity.progressBar != null)
	    	        activity.progressBar.setProgress(0);
	    }
	
        @Override
	    public void onPostExecute(Void v) 
        {
    	    super.onPostExecute(v);
            try
            {
                // Marks the answer as timed out. Cancelled timers never get here, and
                // resetProgress sets the value back to 0 for the next pair.
                if (activity != null) activity.elapsedTime = 1;
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
	    }
    }

    public static class JobTask extends AsyncTask<Integer, String, Integer> 
    {
    	/**
    	 * The activity can be replaced by onCreate or cleared by stopJob while doInBackground
    	 * runs, so its result is delivered to whatever instance is set when onPostExecute runs.
    	 */
    	public MethMosaic activity;
        /**
         * Computed on the worker thread and copied into the activity only in onPostExecute, and
         * only for result 1, so the screen keeps its side until the new board is built.
         */
        public int learnSide;

        @Override
    	public Integer doInBackground(Integer...params) 
        {
        	int r = -1, command; // by default
        	
        	try 
            {
                // -1 matches no case in onJobResult, so an orphaned or failed task ends without
                // changing the screen.
                if (activity == null) return r;
                learnSide = activity.learnSide;
            }
            catch (Exception ex)
            {
            	ex.printStackTrace();
            	return r;
            }

            command = params[0];
            switch (command)
            {
        	case 1: // next job
                // readyCount is read after pickWords to decide whether any words were loaded, so
                // it is zeroed before each load.
                AppVariables.readyCount = 0; // clear loaded word count

                ArrayList<SessionState> tempList = new ArrayList<>();
                AppVariables.wordListB = new ArrayList<>();
                AppVariables.wordListC = new ArrayList<>();

                // load dictionary list if empty
                boolean newDict = false;
                // handleReturn clears groupList after settings or category changes, which forces
                // this reload. newDict then makes pickWords start statistics for the chosen group
                // again.
                if (AppVariables.groupList.size() == 0)
                {
                    newDict = true;
                    AppVariables.currentDict = null;
                    AppVariables.groupList = AppVariables.dbHelper.loadDictionaries(
                        AppVariables.selectedIndex, 
                        AppVariables.currentMethod.passScore, 
                        AppVariables.currentMethod.difficultErrorCount,
                        this);
                }
                // Breaking out of the switch returns r, which is still -1, so a cancelled load
                // changes nothing on screen.
                if (isCancelled()) break; // stop if cancelled

                // 0 starts the next lesson. The done counters are stored in the current group,
                // pickWords moves on to the next dictionary, and the counter restarts at
                // jobsPerLesson.
                if (AppVariables.jobsLeft == 0) // reset count jobs
                {
                    if (AppVariables.currentDict != null)
                    {
                        AppVariables.currentDict.dueCount = AppVariables.dueCount;
                        AppVariables.currentDict.laterCount = AppVariables.dueLaterCount;
                    }
                    // numSetDivide true makes pickWords advance to the next dictionary group
                    // before its first try, and true for isGroupListNew forces the statistics to
                    // start again for it.
                    tempList = pickWords(true, true);
                    AppVariables.jobsLeft = AppVariables.currentMethod.jobsPerLesson;
                }
                else
                {
                    tempList = pickWords(false, newDict);
                }

                if (isCancelled()) break;  // stop if cancelled

                int pick, itemCount = 0;
                Random rnd;

                // no words loaded
                if (AppVariables.readyCount == 0)
                {
                    // Result 1 with an empty wordListB is the signal that onJobResult treats as
                    // "no words".
                    r = 1;
                    break;  
                }
                else
                    itemCount = AppVariables.currentMethod.variantCount;
                // itemCount becomes the smaller of variantCount and the number of loaded words.
                if (AppVariables.readyCount < itemCount)
                	itemCount = AppVariables.readyCount;

                // In repeat mode, words with repeatStatus 0 are taken first, in list order. This
                // happens only while dueCount lies between 1 and a fifth of the loaded words;
                // with 50 words that is 1 to 10.
                if (AppVariables.currentMethod.repeatLearned)
                if ((AppVariables.dueCount > 0) &&
                	 (AppVariables.dueCount <= (AppVariables.readyCount / 5)))
                {	// first take the words due for repeat
                	// Only entries with repeatStatus 0 are taken in this pass, in list order,
                	// until itemCount rows exist; the random pass below tops up the rest.
                	for (int n = 0; n < AppVariables.readyCount; n++)
	                {
                        if (isCancelled()) return r; // stop if cancelled
                        if (tempList.get(n).repeatStatus != 0) continue; // load only top-repeated words

                        // limit rows
                        if (AppVariables.wordListB.size() >= itemCount)
                        	break;

                        // skip duplicates
                        ArrayList<String> keyTokens = new ArrayList<>();
                        // A candidate is rejected when containsAnyIgnoreCase reports a match
                        // between any chosen entry's wordKey and the tokens that splitToList made
                        // from the candidate's key, so two rows never share such a token.
                        AppVariables.splitToList(wordKey(tempList.get(n)), keyTokens);
                        int duplicateCount = 0;
                        for (int k=0; k <= AppVariables.wordListB.size()-1; k++)
                        {
                            if (isCancelled()) return r; // stop if cancelled
                            if (AppVariables.containsAnyIgnoreCase(wordKey(AppVariables.wordListB.get(k)), keyTokens))
                                duplicateCount++;
                        }
                        if (duplicateCount == 0)
                        {
                            // The chosen entry is passed to randomizeSelection and then wrapped in
                            // a new SessionState before it is added.
                            AppVariables.randomizeSelection(tempList.get(n));
        	                AppVariables.wordListB.add(new SessionState(tempList.get(n)));
                        }
                    }
                }

                rnd = new Random();
                int eliminationCount = 0;
                // Picks that succeed are not counted. After itemCount*10 rejected picks the loop
                // gives up and the round runs with fewer rows; example: itemCount 6 allows 60
                // rejections. Drawing a word that is already chosen also counts as a rejection,
                // because its own tokens match.
                while ((AppVariables.wordListB.size() < itemCount) && (eliminationCount < itemCount * 10))
                {	// pick random words, duplicates are counted
                    if (isCancelled()) return r; // stop if cancelled
                    // While fewer words are picked than loaded, picks come only from the first
                    // readyCount entries.
                    if (AppVariables.wordListB.size() < AppVariables.readyCount)
                        pick = rnd.nextInt(AppVariables.readyCount);
                    else
                        pick = rnd.nextInt(tempList.size());

                    ArrayList<String> keyTokens = new ArrayList<>();
                    AppVariables.splitToList(wordKey(tempList.get(pick)), keyTokens);
                    int duplicateCount = 0;
                    for (int k = 0; k <= AppVariables.wordListB.size()-1; k++)
                    {
                        if (isCancelled()) return r; // stop if cancelled
                        if (AppVariables.containsAnyIgnoreCase(wordKey(AppVariables.wordListB.get(k)), keyTokens))
                            duplicateCount++;
                    }
                    if (duplicateCount == 0)
                    {
                        AppVariables.randomizeSelection(tempList.get(pick));
                        AppVariables.wordListB.add(new SessionState(tempList.get(pick)));
                    }
                    else
                    	eliminationCount++;
                }

                // fill slot indexes and separate revert sets
                itemCount = AppVariables.wordListB.size();
                for (int n=0; n < itemCount; n++)
                {
                    AppVariables.wordListB.get(n).slot = n;
                    AppVariables.wordListC.add(AppVariables.wordListB.get(n));
                }

                if (isCancelled()) break;  // stop if cancelled

                // learnDirection 0 or 1 fixes the side, and 2 draws it at random for each round.
                // With sortVariants, the left list is sorted on side 1 - learnSide and the right
                // list on learnSide; otherwise both are shuffled through random sort keys and
                // sortWords mode 2.
                learnSide = AppVariables.currentMethod.learnDirection;
                if (learnSide == 2) // get random side
                    learnSide = new Random().nextInt(2);

                // sort left words
                if (AppVariables.currentMethod.sortVariants)
                    AppVariables.wordListB = DictionaryDatabase.sortWords(AppVariables.wordListB, 1 - learnSide);
                else
                {	// create random sort keys
                    // The keys lie in [0, dictWordCount*100), so dictWordCount must be positive
                    // here, because Random.nextInt rejects a bound of 0.
                    rnd = new Random();
                    for (int n=0; n < AppVariables.wordListB.size(); n++)
                        AppVariables.wordListB.get(n).sortIndex = rnd.nextInt(AppVariables.dictWordCount * 100);
                    AppVariables.wordListB = DictionaryDatabase.sortWords(AppVariables.wordListB, 2);
                }

                if (isCancelled()) break;  // stop if cancelled

                // sort right words
                if (AppVariables.currentMethod.sortVariants)
                    AppVariables.wordListC = DictionaryDatabase.sortWords(AppVariables.wordListC, learnSide);
                else
                {	// create random sort keys
                    // New keys are drawn before the right column is sorted, so its order does not
                    // follow the left one.
                    rnd = new Random();
                    for (int n=0; n < AppVariables.wordListC.size(); n++)
                        AppVariables.wordListC.get(n).sortIndex = rnd.nextInt(AppVariables.dictWordCount * 100);
                    AppVariables.wordListC = DictionaryDatabase.sortWords(AppVariables.wordListC, 2);
                }

                if (isCancelled()) break;  // stop if cancelled

        		r = 1;
        		break;
        	case 30: // turn word off
                if ((activity != null) && (AppVariables.currentDict != null))
                {
                    if (activity.contextWordId >= 0)
                    {
                        try
                        {
                            // The word is marked learned in the database for the current
                            // dictionary. A failure is only printed, and r still becomes 30, so
                            // the rows are hidden either way.
                            AppVariables.dbHelper.markWordLearned(AppVariables.currentDict.id, AppVariables.selectedIndex, activity.contextWordId);
                        }
                        catch (Exception ex)
                        {
                            ex.printStackTrace();
                        }
                    }
                }
        		r = 30;
        		break;
        	case 31: // turn word on
                if (activity != null) // uncheck existing items for unmarked word
                {		
                    // Both lists hold the same number of entries because wordListC was filled from
                    // wordListB, so one index walks both. Clearing marked and failed drops the
                    // pair color and the error state of the word.
                    for (int n=0; n < AppVariables.wordListB.size(); n++)
                    {
                        if (AppVariables.wordListB.get(n).wordId == activity.contextWordId)
                        {
                            AppVariables.wordListB.get(n).marked = false;
                            AppVariables.wordListB.get(n).failed = false;
                        }
                        if (AppVariables.wordListC.get(n).wordId == activity.contextWordId)
                        {
                            AppVariables.wordListC.get(n).marked = false;
                            AppVariables.wordListC.get(n).failed = false;
                        }
                    }
                }
                // fall through
        	case 9: // hint, reset word stats
                if ((activity != null) && (AppVariables.currentDict != null))
                {
                    if (activity.contextWordId >= 0)
                    {
                        try
                        {
                            // The command itself (9 or 31) is handed to resetStats, and the loop
                            // below applies the matching in-memory reset to both columns.
                            AppVariables.dbHelper.resetStats(AppVariables.currentDict.id, AppVariables.selectedIndex, -1, activity.contextWordId, params[0]);
                            for (int n=0; n < AppVariables.wordListB.size(); n++)
                            {
                                if(AppVariables.wordListB.get(n).wordId == activity.contextWordId)
                                {
                                    // Turning a word on clears both ball and error counts. A hint
                                    // clears only a positive ball count and keeps errors. Both
                                    // clear repeatCount and dat.
                                    if ((params[0] == 31) || 
                                        ((params[0] == 9) && (AppVariables.wordListB.get(n).ballCount > 0)))
                                            AppVariables.wordListB.get(n).ballCount = 0;
                                    if (params[0] != 9)
                                        AppVariables.wordListB.get(n).errorCount = 0;
                                    AppVariables.wordListB.get(n).repeatCount = 0;
                                    AppVariables.wordListB.get(n).dat = 0;
                                }
                                if(AppVariables.wordListC.get(n).wordId == activity.contextWordId)
                                {
                                    if ((params[0] == 31) || 
                                        ((params[0] == 9) && (AppVariables.wordListC.get(n).ballCount > 0)))
                                            AppVariables.wordListC.get(n).ballCount = 0;
                                    if (params[0] != 9)
                                        AppVariables.wordListC.get(n).errorCount = 0;
                                    AppVariables.wordListC.get(n).repeatCount = 0;
                                    AppVariables.wordListC.get(n).dat = 0;
                                }
                            }
                        }
                        catch (Exception ex)
                        {
                            ex.printStackTrace();
                        }
                    }
                }
        		// Returning the command lets onJobResult tell a hint (9) from a turn-on (31).
        		r = params[0];
        		break;
        	}
    		return r;
    	}

        /**
         * Tries each dictionary at most once, starting at the one whose id equals
         * lastDictId, or the first. With numSetDivide the index advances before the first try, so
         * the next dictionary is used; otherwise the current one is tried first. Only selected
         * groups are loaded. Each tried group becomes currentDict, and the first one with words
         * is saved as the last dictionary.
         */
        public final ArrayList<SessionState> pickWords(boolean numSetDivide, boolean isGroupListNew)
        {
            ArrayList<SessionState> tempList = new ArrayList<>();
            final int dictCount = AppVariables.groupList.size();
            if (dictCount > 0)
            {
                // set default record-list
                int extId = 0;
                // find last dictId
                for (int i = 0; i < dictCount; i++)
                {
                    if (isCancelled()) return tempList;  // stop if cancelled
                    if (AppVariables.lastDictId == AppVariables.groupList.get(i).id)
                    {
                        extId = i;
                        break;
                    }
                }
                // protect non-existed id
                if (extId >= dictCount) 
                    extId = 0;

                // find non-empty dictionary (try all dictionaries at one circle)
                for (int step = 0; step < dictCount; step++)
                {
                    if (isCancelled()) break;  // stop if cancelled
                    // step to next dictionary id (numSet position)
                    if (numSetDivide)
                        extId++;
                    if (extId >= AppVariables.groupList.size())
                        extId = 0;
                    // move to next dictionary (group)
                    if (AppVariables.groupList.get(extId).selected)
                    {
                        AppVariables.currentDict = AppVariables.groupList.get(extId);

                        // A transaction is opened for each tried group. It is finished on every
                        // cancel exit below and committed after the words are loaded.
                        AppVariables.dbHelper.db.beginTransaction();
                        // update stats when the dictionary changed
                        if ((AppVariables.currentMethod.openedDictId != AppVariables.currentDict.id) ||
                            isGroupListNew)
                        {
                            AppVariables.dbHelper.initStats(
                                AppVariables.currentDict.id,
                                AppVariables.selectedIndex);
                            AppVariables.currentMethod.openedDictId = AppVariables.currentDict.id;
                            AppVariables.currentMethod.lastWordId = -1;
                            // recalculate statistic only in repeat mode
                            if (AppVariables.currentMethod.repeatLearned)
                                AppVariables.computeTotals(AppVariables.currentDict.id);
                        }
                        if (isCancelled())
                        {
                            AppVariables.dbHelper.finishTransaction();
                            break;  // stop if cancelled
                        }
                        // reset the category flags
                        if (AppVariables.currentDict.hasSelectedCategories &&
                            (AppVariables.currentDict.hasChangedCategories || isGroupListNew))
                        {
                            AppVariables.dbHelper.updateCategoryFlags(AppVariables.currentDict.id, AppVariables.selectedIndex, false);
                            AppVariables.currentDict.hasChangedCategories = false;
                        }
                        if (isCancelled())
                        {
                            AppVariables.dbHelper.finishTransaction();
                            break;  // stop if cancelled
                        }

                        // check day change for repeat method
                        if (AppVariables.currentMethod.repeatLearned)
                        {
                            if (AppVariables.julianDay != AppVariables.todayJulianDay())
                            {
                                AppVariables.updateTodayJulian();
                            }
                        }
                        if (isCancelled())
                        {
                            AppVariables.dbHelper.finishTransaction();
                            break;  // stop if cancelled
                        }

                        // load words of the dictionary
                        tempList = AppVariables.dbHelper.loadWords(
                            AppVariables.currentDict.id, 
                            AppVariables.selectedIndex, 
                            AppVariables.currentDict.hasSelectedCategories,
                            this);

                        AppVariables.dbHelper.commitTransaction();

                        if (isCancelled()) break;  // stop if cancelled

                        // found words - save as last using
                        if (AppVariables.readyCount > 0)
                        {
                            if (AppVariables.lastDictId != AppVariables.currentDict.id)
                            {
                                try
                                {
                                    // The write goes through activity; if it throws, the exception
                                    // is printed and lastDictId keeps its old value, because the
                                    // assignment comes after the write.
                                    activity.writeInt("p_last_dict_id", AppVariables.currentDict.id);
                                    AppVariables.lastDictId = AppVariables.currentDict.id;
                                }
                                catch (Exception ex)
                                {
                                    ex.printStackTrace();
                                }
                            }
                            // The first group with words ends the search. If none has words, the
                            // list from the last group tried is returned and readyCount stays 0.
                            break;
                        }
                    }
                    // step to next dictionary id (revert position)
                    if (!numSetDivide)
                        extId++;
                }
            }
            return tempList;
        }

        /**
         * Builds the text used for duplicate checks in doInBackground, joining word and
         * translation.
         */
        public final String wordKey(SessionState w)
        {
            // Unless useWordVariants is set, ';' stays the single separator between word and
            // translation. Example: "a;b" and "c" give "a,b;c".
            return AppVariables.currentMethod.useWordVariants ? w.word + ";" + w.translation : w.word.replace(";",",") + ";" + w.translation.replace(";",",");
        }

        @Override
	    public void onPreExecute() 
        {
    	    super.onPreExecute();
    	}

        @Override
        public void onPostExecute(Integer r) 
        {
    		super.onPostExecute(r);
            try
            {
                // learnSide is copied only after a load, and onJobResult runs on the main thread.
                // Exceptions, such as a missing activity, are printed and swallowed.
                if (r == 1) activity.learnSide = learnSide;
                activity.onJobResult(r);
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
       }
    }

    public void stopJob(int nStep)
    {
        // Step-dialogs belong to steps of 10 and above. The task is cancelled and detached so that
        // any late result is dropped, and it is nulled so the next startJob creates a new one.
        if (nStep >= 10) dismissDialog();
        
        if (jobTask != null)
        {
            jobTask.cancel(false);
            jobTask.activity = null;
            jobTask = null;
        }
    }

    // ========== Menu operations ===============================================

	@Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {
    	// Menu items act only from step 3 on. mi_dictionary_category needs currentDict to be set.
    	if (step >= 3)
    	{	// handle item selection
          // Each item that opens another screen first cancels the tasks and stores its id in
          // lastIntent, so handleReturn can start a new round on return. Theme items act only when
          // the theme really changes.
          switch (item.getItemId())
          {
          case R.id.mi_variant:
            openMode(0);
            break;
          case R.id.mi_spelling:
            openMode(2);
            break;
          case R.id.mi_dictionary_about:
          case R.id.mi_about_dict:
              cancelAllTasks();
              Intent intent = new Intent(this, AboutDict.class);
              intent.putExtra("meth_id", 1);
              startActivity(intent);
              lastIntent = R.id.mi_about_dict;
              break;
          case R.id.mi_dictionary_select:
            openDictPicker(1);
            break;
          case R.id.mi_dictionary_category:
            openCategoryPicker(1, AppVariables.currentDict.id);
            break;
          case R.id.mi_setting_sound:
              cancelAllTasks();
              intent = new Intent(this, SoundLang.class);
              startActivity(intent);
              lastIntent = R.id.mi_setting_sound;
              break;
          case R.id.mi_setting_param:
              cancelAllTasks();
              intent = new Intent(this, PrefSetting.class);
              intent.putExtra("meth_id", 1);
              startActivity(intent);
              lastIntent = R.id.mi_setting_param;
              break;
          case R.id.mi_about_app:
              cancelAllTasks();
              intent = new Intent(this, About.class);
              startActivity(intent);
              lastIntent = R.id.mi_about_app;
            break;
          case R.id.mi_standard:
			    if (AppVariables.theme != 0) changeTheme(item.getItemId(), 0);
              break;
          case R.id.mi_graphite:
			    if (AppVariables.theme != 1) changeTheme(item.getItemId(), 1);
              break;
          case R.id.mi_blue:
			    if (AppVariables.theme != 2) changeTheme(item.getItemId(), 2);
              break;
          case R.id.mi_pink:
			    if (AppVariables.theme != 3) changeTheme(item.getItemId(), 3);
              break;
          }
    	}
        // Handled items also fall through to the superclass, whose value is returned.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);

        // No menu items are added before the board is ready, so an early long press shows an empty
        // menu.
        if (step < 4) return;

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.job_contextmenu, menu);

      	// remember menu clicked row
    	contextMosaicId = v.getId();
        // Left ids 1000 to 1999 give 0 to 999, and right ids give 1000 and up, from which 1000 is
        // taken again; example: id 2003 gives ind 1003, so lastSelectedIndex is 3.
        int ind = contextMosaicId - 1000;

        String word;
        // Both indexes are cleared first, so only the pressed row is highlighted; the other
        // column's pending selection is dropped.
        AppVariables.lastPlayedIndex = -1;
        AppVariables.lastSelectedIndex = -1;
        if (ind < 1000)
        {
		    AppVariables.lastPlayedIndex = ind;
		    AppVariables.selectedWord = AppVariables.wordListB.get(AppVariables.lastPlayedIndex);
            contextWordId = AppVariables.selectedWord.wordId;
            // find alignment
            switch (AppVariables.currentMethod.jobAlignment)
            {
            case 0:
                menu.findItem(R.id.cm_job_arrange_left).setChecked(true);
                break;
            case 1:
                menu.findItem(R.id.cm_job_arrange_center).setChecked(true);
                break;
            case 2:
                menu.findItem(R.id.cm_job_arrange_right).setChecked(true);
                break;
            case 3:
                menu.findItem(R.id.cm_job_arrange_set).setChecked(true);
                break;
            }
            // find visible word
            if (0 != learnSide)
                word = AppVariables.selectedWord.translation;
            else
                word = AppVariables.selectedWord.word;
        }
        else
        {
		    AppVariables.lastSelectedIndex = ind - 1000;
            AppVariables.selectedWord = AppVariables.wordListC.get(AppVariables.lastSelectedIndex);
            contextWordId = AppVariables.selectedWord.wordId;
            // find alignment
            switch (AppVariables.currentMethod.variantAlignment)
            {
            case 0:
                menu.findItem(R.id.cm_job_arrange_left).setChecked(true);
                break;
            case 1:
                menu.findItem(R.id.cm_job_arrange_center).setChecked(true);
                break;
            case 2:
                menu.findItem(R.id.cm_job_arrange_right).setChecked(true);
                break;
            case 3:
                menu.findItem(R.id.cm_job_arrange_set).setChecked(true);
                break;
            }
            // find visible word
            if (0 != (1 - learnSide))
                word = AppVariables.selectedWord.translation;
            else
                word = AppVariables.selectedWord.word;
        }
        menu.setHeaderTitle(word);

        // Repaints both columns so the pressed row shows its black frame while the menu is open.
        updateAllItems(-1, false, false);
   }

    @Override
    public boolean onContextItemSelected(MenuItem item)
	{
        int n = -1, jobMark = 0;
		boolean leftAlign = false, rightAlign = false;
		
        if (step >= 4)
        {
            // Any running task or dialog is stopped before the chosen item acts, even for an item
            // that only changes alignment.
            stopJob(step);
            switch (item.getItemId())
      	    {
      	    case R.id.cm_job_next_word:
                cancelProgress();
                // Unlike the next-lesson item, jobsLeft is kept, so the load stays in the current
                // lesson unless jobsLeft is already 0.
                newRound();
      		    break;
      	    case R.id.cm_job_next_lesson:
                // reset passed set (one time)
                AppVariables.jobsLeft = 0;

                cancelProgress();

                // load next set
                newRound();
      		    break;
      	    case R.id.cm_job_sufler:
                // change colors
                updateAllItems(AppVariables.selectedWord.wordId, true, false);
                n = 9;
                jobMark = 1;
      		    break;
      	    case R.id.cm_job_word_off:
                // 32 and 33 only open a confirmation dialog; its Yes button starts command 30 or
                // 31.
                n = 32;
                jobMark = 1;
      		    break;
        	case R.id.cm_job_word_on:
                n = 33;
                jobMark = 1;
      		    break;
      	    case R.id.cm_job_arrange_left:
      		    if (contextMosaicId >= 2000)
      		    {
      			    AppVariables.currentMethod.variantAlignment = 0;
      			    rightAlign = true;
      		    }
      		    else
      		    {
      			    AppVariables.currentMethod.jobAlignment = 0;
      			    leftAlign = true;
      		    }
      		    break;
      	    case R.id.cm_job_arrange_center:
      		    if (contextMosaicId >= 2000)
      		    {
      			    AppVariables.currentMethod.variantAlignment = 1;
      			    rightAlign = true;
      		    }
      		    else
      		    {
      			    AppVariables.currentMethod.jobAlignment = 1;
      			    leftAlign = true;
      		    }
      		    break;
      	    case R.id.cm_job_arrange_right:
      		    if (contextMosaicId >= 2000)
      		    {
      			    AppVariables.currentMethod.variantAlignment = 2;
      			    rightAlign = true;
      		    }
      		    else
      		    {
      			    AppVariables.currentMethod.jobAlignment = 2;
      			    leftAlign = true;
      		    }
      		    break;
      	    case R.id.cm_job_arrange_set:
      		    if (contextMosaicId >= 2000)
      		    {
      			    AppVariables.currentMethod.variantAlignment = 3;
      			    rightAlign = true;
      		    }
      		    else
      		    {
      			    AppVariables.currentMethod.jobAlignment = 3;
      			    leftAlign = true;
      		    }
      		    break;
      	    default:
                return super.onContextItemSelected(item);
            }
            // The new alignment is saved under the method's preference prefix with "_alij" for the
            // left column and "_aliv" for the right, and both columns are redrawn. refreshBoards
            // can start a new round if a column has no rows left.
            if (leftAlign || rightAlign)
            {
                String methodFmt = AppVariables.methodPrefix(1);
                String key = leftAlign ? methodFmt + "_alij" : methodFmt + "_aliv";
                writeString(key, leftAlign ? 
                    String.valueOf(AppVariables.currentMethod.jobAlignment) : 
    			    String.valueOf(AppVariables.currentMethod.variantAlignment));

    		    // redraw all words
			    refreshBoards();
            }

            // Only the hint and word on/off items start a step; the others have already acted
            // above.
            if (jobMark != 0)
                startJob(n, 0);
            return true;
		}
        return super.onContextItemSelected(item);
	}

	@Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.method_menu, menu);

        // The mosaic entry and the current theme are checked; any value other than 1, 2 or 3
        // checks the standard theme.
        menu.findItem(R.id.mi_mosaic).setChecked(true);
        switch (AppVariables.theme)
        {
        case 1: menu.findItem(R.id.mi_graphite).setChecked(true); break;
        case 2: menu.findItem(R.id.mi_blue).setChecked(true); break;
        case 3: menu.findItem(R.id.mi_pink).setChecked(true); break;
        default: menu.findItem(R.id.mi_standard).setChecked(true); break;
        }

        return true;
    }

    @Override
	public boolean onPrepareOptionsMenu (Menu menu) 
    {
        // Runs each time the menu opens, so the checks follow a theme changed since the menu was
        // created.
        menu.findItem(R.id.mi_mosaic).setChecked(true); 
        switch (AppVariables.theme)
        {
        case 1: menu.findItem(R.id.mi_graphite).setChecked(true); break;
        case 2: menu.findItem(R.id.mi_blue).setChecked(true); break;
        case 3: menu.findItem(R.id.mi_pink).setChecked(true); break;
        default: menu.findItem(R.id.mi_standard).setChecked(true); break;
        }

	    return super.onPrepareOptionsMenu (menu);
	}

    @Override
    public void onBackPressed()
    {
        // Tasks, speech and the database are released before the screen closes.
        releaseResources();
	    super.onBackPressed();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // The dialog is dismissed so its window does not outlive the activity. Tasks are not
        // cancelled here, which lets the static tasks continue into a recreated instance.
        dismissDialog();
    }

    // ========== Resource functions ===============================================

	@Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Only screen state is saved; the word lists live in static AppVariables and survive
        // recreation that way. The percent is read from the bar itself.
        outState.putBoolean("pd_flag", dialogShowing);
        outState.putInt("step_operation", step);
        outState.putInt("context_wrd_id", contextWordId);
        outState.putInt("context_moz_id", contextMosaicId);
        outState.putInt("p_time", elapsedTime);
        outState.putInt("p_progress", progressBar.getProgress());
        outState.putInt("p_learn", learnSide);
        outState.putInt("p_last_intent", lastIntent);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);

        elapsedTime = savedInstanceState.getInt("p_time");
        progress = savedInstanceState.getInt("p_progress");
        learnSide = savedInstanceState.getInt("p_learn");
        lastIntent = savedInstanceState.getInt("p_last_intent");
        step = savedInstanceState.getInt("step_operation");
        dialogShowing = savedInstanceState.getBoolean("pd_flag");
        contextWordId = savedInstanceState.getInt("context_wrd_id");
        contextMosaicId = savedInstanceState.getInt("context_moz_id");

        // The drawable for the saved percent is chosen with the same ranges as onProgressUpdate,
        // so a resumed bar keeps its color.
        progressBar.setProgress(0);
        Rect bounds = progressBar.getProgressDrawable().getBounds();
        if (progress <= 55)
            progressBar.setProgressDrawable(greenBar);
        else if (progress <= 88)
            progressBar.setProgressDrawable(yellowBar);
        else if (progress < 100)
            progressBar.setProgressDrawable(redBar);
        else
            progressBar.setProgressDrawable(magentaBar);
        progressBar.getProgressDrawable().setBounds(bounds);
        progressBar.setProgress(progress);

        // Below step 4 no board existed yet, so placeholder rows are shown in both columns, as
        // newRound does.
        if (step < 4)
        {
            // load empty items
            final LayoutInflater inflater = getLayoutInflater();
            leftLayout.removeAllViews();
            rightLayout.removeAllViews();

            final View r = inflater.inflate(R.layout.calculate_item, leftLayout, false);
            leftLayout.addView(r);
            final View t = inflater.inflate(R.layout.calculate_item, rightLayout, false);
            rightLayout.addView(t);
        }
        // step 0 means there is no board, so a new round starts; otherwise the columns are rebuilt
        // from the static word lists, unless a round is still loading: its reattached job fills
        // those lists and builds the columns when it ends.
        if (step != 0)
        {
            if ((step != 1) || (jobTask == null))
                refreshBoards();
        }
        else
        { // empty view
            cancelAllTasks();
            newRound();
        }

        // Set description to new title
        if (AppVariables.currentDict != null)
            setTitle("BX Mosaic [" + AppVariables.currentDict.label + "]");

        // The step-dialog is shown again only when one was up and step is still a step-dialog
        // step.
        if (dialogShowing && (step >= 10))
            showJobDialog(step);

        if (lastIntent != -1)
        {
            // A screen opened before recreation gets its return handling now; handleReturn clears
            // lastIntent first, so a later onRestart does not repeat it.
            handleReturn();
        }
    }

    @Override
	public void onRestart()
	{
        // Runs when the user comes back from a screen opened by this activity; lastIntent tells
        // which one, and -1 does nothing.
        handleReturn();
		super.onRestart();
	}

    public void resetProgress()
    {
        // Both timer values are zeroed and the bar returns to green at 0 for the next pair.
        progress = 0;
        elapsedTime = 0;
        progressBar.setProgress(0);
        Rect bounds = progressBar.getProgressDrawable().getBounds();
        progressBar.setProgressDrawable(greenBar);
        progressBar.getProgressDrawable().setBounds(bounds);
        progressBar.setProgress(progress);
    }

    public void releaseResources()
    {
        cancelAllTasks();
        // close TTS & DB
        AppVariables.stopSpeech();
        AppVariables.closeDatabase();
    }

    public void dismissDialog()
    {
        if (dialog != null)
        {
            dialog.dismiss();
            dialog = null;
        }
        // The flag is cleared even when no dialog was held.
        dialogShowing = Boolean.FALSE;
    }

    public final void loadColors()
    {
        // The column backgrounds use the same theme colors as stripe entries 0 and 1, so the
        // stripes match the columns. Called again after a theme change.
        leftScroll.setBackgroundColor(getResources().getColor(ThemeColors.highlightColor));
        rightScroll.setBackgroundColor(getResources().getColor(ThemeColors.highlightTextColor));
        statusBar.setBackgroundColor(getResources().getColor(ThemeColors.selectedColor));
        statusLastJob.setBackgroundColor(getResources().getColor(ThemeColors.errorColor));
        lastJob.setBackgroundColor(getResources().getColor(ThemeColors.hintColor));
        colorNames[0] = getString(ThemeColors.highlightColor);
        colorNames[1] = getString(ThemeColors.highlightTextColor);
        colorNames[2] = getString(R.string.color_mosaic_new01);
        colorNames[3] = getString(R.string.color_mosaic_new02);
        colorNames[4] = getString(R.string.color_mosaic_new03);
        colorNames[5] = getString(R.string.color_mosaic_new04);
        colorNames[6] = getString(R.string.color_mosaic_new05);
        colorNames[7] = getString(R.string.color_mosaic_new06);
        colorNames[8] = getString(R.string.color_mosaic_new07);
        colorNames[9] = getString(R.string.color_mosaic_new08);
        colorNames[10] = getString(R.string.color_mosaic_new09);
        colorNames[11] = getString(R.string.color_mosaic_new10);
        colorNames[12] = getString(R.string.color_mosaic_new11);
        colorNames[13] = getString(R.string.color_mosaic_new12);
        colorNames[14] = getString(R.string.color_mosaic_new13);
        colorNames[15] = getString(R.string.color_mosaic_new14);
        colorNames[16] = getString(R.string.color_mosaic_new15);
        colorNames[17] = getString(R.string.color_mosaic_new16);
        colorNames[18] = getString(R.string.color_mosaic_new17);
        colorNames[19] = getString(R.string.color_mosaic_new18);
        colorNames[20] = getString(R.string.color_mosaic_new19);
        colorNames[21] = getString(R.string.color_mosaic_new20);
        colorNames[22] = getString(R.string.color_mosaic_new21);
        colorNames[23] = getString(R.string.color_mosaic_new22);
        colorNames[24] = getString(R.string.color_mosaic_new23);
        colorNames[25] = getString(R.string.color_mosaic_new24);
        colorNames[26] = getString(R.string.color_mosaic_new25);
        // get progress drawable
        redBar = getResources().getDrawable(R.drawable.pbred);
        greenBar = getResources().getDrawable(R.drawable.pbgreen);
        yellowBar = getResources().getDrawable(R.drawable.pbyellow);
        magentaBar = getResources().getDrawable(R.drawable.pbmagenta);
    }

    public final void handleReturn()
    {
    	// check return flags (if need switch operation color, labels, etc.)
		if ((lastIntent == R.id.mi_setting_param) || 
            (lastIntent == R.id.mi_setting_sound) || 
            (lastIntent == R.id.mi_dictionary_select))
		{
            // lastIntent is cleared before acting, so the branches below run once per return. A
            // method other than 1 chosen in settings switches to that method's screen.
            lastIntent = -1;
            if (AppVariables.selectedIndex != 1) // select and open another method
            {
                openMode(AppVariables.selectedIndex);
                return;
            }

            // load default operation params
            AppVariables.loadMethodPrefs(MethMosaic.this, 1, true);

            // load elements parameters
            loadColors();
            lastJob.setTypeface(AppVariables.typeface);

            onScaleChanged();

            // free memory
            AppVariables.groupList.clear();
            newRound();
		}
        if ((lastIntent == R.id.mi_standard) ||
            (lastIntent == R.id.mi_graphite) ||
            (lastIntent == R.id.mi_blue) ||
            (lastIntent == R.id.mi_pink))
        {
            lastIntent = -1;

            // Colors and drawables are reloaded for the new theme before the board is rebuilt.
            loadColors();
            newRound();
        }
        if (lastIntent == R.id.mi_dictionary_category)
        {
            lastIntent = -1;
            // free memory
            AppVariables.groupList.clear();
            newRound();
        }
        if (lastIntent == R.id.mi_about_dict)
        {
            lastIntent = -1;
            newRound();
        }
        if (lastIntent == R.id.mi_about_app)
        {
            lastIntent = -1;
            newRound();
        }
	}

	public final void changeTheme(final int mi_except, final int theme)
	{
	    // Tasks are cancelled first. The theme is saved and applied, and lastIntent is set to the
	    // item so that handleReturn runs its theme branch at once.
	    cancelAllTasks();
        writeInt("p_theme", theme);
        ThemeManager.applyTheme(theme);
        AppVariables.theme = theme;
		lastIntent = mi_except;
        handleReturn(); // apply the new theme
	}

	public void openMode(final int methId)
	{
		// Tasks are cancelled so no load writes the shared lists after the method switch.
		cancelAllTasks();
		AppVariables.selectMethod(methId);
		AppVariables.openMethodActivity(this, methId);
	}

	public final void openDictPicker(final int methId)
	{
		cancelAllTasks();
		
		Intent intent = new Intent(this, SelectDict.class);
		intent.putExtra("meth_id", methId); 
		startActivity(intent);
		// The id is set after the picker starts; onRestart and onRestoreInstanceState read it on
		// return.
		lastIntent = R.id.mi_dictionary_select;
	}

	public final void openCategoryPicker(final int methId, final int dictId)
	{
		cancelAllTasks();
		
		Intent intent = new Intent(this, SelectCat.class);
		intent.putExtra("meth_id", methId); 
		intent.putExtra("dict_id", dictId); 
		startActivity(intent);
		lastIntent = R.id.mi_dictionary_category;
	}

    public void showJobDialog(final int stepLabel)
    {
        // A new dialog is built for each call, and dismissDialog releases it.
        dialog = new ProgressDialog(this);
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface alertDialog) {
                // custom title font
                int textViewId = getApplicationContext().getResources().getIdentifier("alertTitle", "id", "android");
                TextView textView = (TextView) ((AlertDialog) alertDialog).findViewById(textViewId);
                textView.setTypeface(AppVariables.typeface);
            }
        });
        
        // The title picks the same side of the word as the context menu header: word when the
        // row's side value is 0, translation otherwise.
        if (((contextMosaicId < 2000) && (0 == learnSide)) || ((contextMosaicId >= 2000) && (0 == (1 - learnSide))))
            dialog.setTitle(AppVariables.selectedWord.word);
        else
            dialog.setTitle(AppVariables.selectedWord.translation);
        
        switch (stepLabel)
        {
        case 30:
            dialog.setMessage(getResources().getString(R.string.cm_job_word_off));
            break;
        case 31:
            dialog.setMessage(getResources().getString(R.string.cm_job_word_on));
            break;
        case 32:
            dialog.setMessage(getResources().getString(R.string.cm_job_word_off));
            // Yes dismisses this confirmation dialog through stopJob(10), then startJob(30, 10)
            // opens the progress dialog and runs the database step.
            dialog.setButton(Dialog.BUTTON_POSITIVE, getString(R.string.bt_yes), 
                    new Dialog.OnClickListener() {
                        public void onClick(DialogInterface di, int arg1) 
                        {
                            stopJob(10);
                            startJob(30, 10);
                        }
                    });
            break;
        case 33:
            dialog.setMessage(getResources().getString(R.string.cm_job_word_on));
            dialog.setButton(Dialog.BUTTON_POSITIVE, getString(R.string.bt_yes), 
                    new Dialog.OnClickListener() {
                        public void onClick(DialogInterface di, int arg1) 
                        {
                            stopJob(10);
                            startJob(31, 10);
                        }
                    });
            break;
        }
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // Cancel, and a cancel by Back or an outside tap, both dismiss the dialog and drop any
        // running task.
        dialog.setButton(Dialog.BUTTON_NEGATIVE, getString(R.string.bt_cancel), new Dialog.OnClickListener() {
    		public void onClick(DialogInterface arg0, int arg1) {
    			stopJob(10);
    		}
      	});
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
        	public void onCancel(DialogInterface dialog) 
        	{
    			stopJob(10);
        	}
        });
        dialog.show();
        dialogShowing = Boolean.TRUE;
    }
 
    // update last job label
    public View.OnTouchListener lastJobTouchListener = new View.OnTouchListener()
    {
        @Override
        public boolean onTouch(View v, MotionEvent event)
        {
            switch (event.getAction())
            {
            // With transcriptionMode 2 the full format shows only while pressed. The touch is consumed.
            case MotionEvent.ACTION_DOWN:
                if (AppVariables.currentMethod.transcriptionMode == 2)
                    showLastJob(true);
                // play word
                AppVariables.playWordSound(AppVariables.emptyWord, 0, true);
                return true;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                if (AppVariables.currentMethod.transcriptionMode == 2)
                    showLastJob(false);
                return true;
            }

            return false;
        }
    };

    public void showLastJob(boolean transMode)
    {	// show the last job word
        // The label is rescaled first, so a change of text size applies even when no word is
        // shown.
        scaleTextSize(lastJob, R.dimen.method_lastjob_text_size, 1.6f, 1);
        // Without lastWordDict or emptyWord only the text size changes.
        if ((AppVariables.lastWordDict != null) && (AppVariables.emptyWord != null))
        {
            String method_fmt = "S"; // show word
            switch (AppVariables.currentMethod.transcriptionMode)
            {
            case 0: break;
            case 1: method_fmt = "S T"; break;
            case 2: if (transMode) method_fmt = "S T"; break;
            }
            // The label uses lastWordDict's example and example-translation languages, and the
            // format adds " PBE X" to the chosen word format.
            AppVariables.showWord(lastJob, AppVariables.lastWordDict, AppVariables.emptyWord, method_fmt + " PBE X", 0, true, false, false,
                "", AppVariables.lastWordDict.exampleLang, AppVariables.lastWordDict.exampleTranslationLang, 0);
        }
    }

    // handle tap on an item
	public View.OnClickListener itemClickListener = new View.OnClickListener()
	{
	    @Override
		public void onClick(View v)
		{
	        // Set for the whole handler and cleared at its end, so the pairing logic runs for one
	        // tap at a time.
	        if (clickLocked) return;
	        clickLocked = true;

            int side, ind;

            ind = v.getId() - 1000;
            if (ind < 1000)
            {
                // The sound side follows the column: left rows play side learnSide and right rows
                // the other side.
                side = learnSide;
                AppVariables.lastPlayedIndex = ind;
                AppVariables.selectedWord = AppVariables.wordListB.get(AppVariables.lastPlayedIndex);
            }
            else
            {	// get side on opposite column
                side = 1 - learnSide;
                AppVariables.lastSelectedIndex = ind - 1000;
                AppVariables.selectedWord = AppVariables.wordListC.get(AppVariables.lastSelectedIndex);
            }

            // read lookup word (left) and target word (right) IDs
            int lookupWordId = -1, targetWordId = -1;
            // One id comes from this tap and the other from an earlier tap on the other column, or
            // stays -1. A second tap in the same column only moves that column's index.
            if ((AppVariables.lastPlayedIndex >= 0) && (AppVariables.lastPlayedIndex < AppVariables.wordListB.size()))
                lookupWordId = AppVariables.wordListB.get(AppVariables.lastPlayedIndex).wordId;
            if ((AppVariables.lastSelectedIndex >= 0) && (AppVariables.lastSelectedIndex < AppVariables.wordListC.size()))
                targetWordId = AppVariables.wordListC.get(AppVariables.lastSelectedIndex).wordId;

            // play word
            AppVariables.playWordSound(AppVariables.selectedWord, side, true);

            if ((AppVariables.lastPlayedIndex >= 0) && (AppVariables.lastSelectedIndex >= 0))
            {
                // A wrong pair stays selected, so the next tap in either column replaces one half
                // and is judged at once against the other.
                if (lookupWordId != targetWordId)
                {
                    // highlight both items of the wrong pair
                    AppVariables.wordListB.get(AppVariables.lastPlayedIndex).failed = true;
                    AppVariables.wordListC.get(AppVariables.lastSelectedIndex).failed = true;
                    // selectedWord is pointed at the left entry before recordAnswer, which is
                    // called with the right entry's dictId and elapsedTime.
                    AppVariables.selectedWord = AppVariables.wordListB.get(AppVariables.lastPlayedIndex); // the word recordAnswer marks
                    AppVariables.dbHelper.recordAnswer(AppVariables.wordListC.get(AppVariables.lastSelectedIndex).dictId , 1, lookupWordId, targetWordId, elapsedTime, 0);
                    updateStatusBar();
                }
                else
                {
                    AppVariables.dbHelper.recordAnswer(AppVariables.wordListC.get(AppVariables.lastSelectedIndex).dictId, 1, lookupWordId, targetWordId, elapsedTime, 0);
                    // A match hides both rows and clears both indexes, so the next tap starts a
                    // new pair.
                    AppVariables.wordListB.get(AppVariables.lastPlayedIndex).visible = false;
                    AppVariables.wordListC.get(AppVariables.lastSelectedIndex).visible = false;
                    AppVariables.lastPlayedIndex = -1;
                    AppVariables.lastSelectedIndex = -1;
                    cancelProgress();
                    showLastJob(false);
                    updateStatusBar();
                    resetProgress();
                }
            }

            // check for last pair
            int nHidden = updateAllItems(-1, false, false);
            // Every row is hidden once all pairs are matched, and that starts the next round.
            if (nHidden == (AppVariables.wordListB.size() + AppVariables.wordListC.size()))
            {	// load next circle
                newRound();
            }
            else
            {	// start next timer for new pair (not for last)
                // The timer restarts only after a match. cancelProgress above nulled the old task,
                // so startProgress builds a new one.
                if (lookupWordId == targetWordId)
                    startProgress(true);
            }

            clickLocked = false;
		}
	};

	// handle touch on an item
	public View.OnTouchListener itemTouchListener = new View.OnTouchListener()
	{
        @Override
		public boolean onTouch(View v, MotionEvent event)
		{
            try
            {
                // Returns false so the click listener still runs. With transcriptionMode 2 the row shows
                // its second line only while pressed.
                final SessionState itemToDisplay = (v.getId() < 2000) ? AppVariables.wordListB.get(v.getId() - 1000) : AppVariables.wordListC.get(v.getId() - 2000);
                // The side value passed on is learnSide for left rows and 1 - learnSide for right
                // rows, the convention updateItemText expects.
                final int colorId = (v.getId() < 2000) ? learnSide : (1 - learnSide);

                switch (event.getAction())
                {
                    case MotionEvent.ACTION_DOWN:
                        // change text and color
                        if (AppVariables.currentMethod.transcriptionMode == 2)
                            updateItemText(itemToDisplay, v.getId(), colorId, true);
                        return false;

                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        // change text and color
                        if (AppVariables.currentMethod.transcriptionMode == 2)
                            updateItemText(itemToDisplay, v.getId(), colorId, false);
                        return false;

                    default:
                    break;
                }
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
			return false;
		}
	};

	public void updateStatusBar()
    {   // status bar: job counters
        scaleTextSize(statusBar, R.dimen.status_bar_text_size, 1.7f, 1);
        // Each counter is wrapped in its own HTML font tag and the whole line is rendered with
        // Html.fromHtml.
        StringBuilder sb = new StringBuilder("<font color=\"#D0D0D0\">").append(getString(R.string.status_bar_count_ok));
        sb.append("</font><font color=\"#00FFFF\"><b>").append(AppVariables.countOk).append("</b></font><font color=\"#D0D0D0\"> ");
        sb.append(getString(R.string.status_bar_count)).append("</font><font color=\"#FFD800\"><b>").append(AppVariables.jobsLeft);
        sb.append("</b></font><font color=\"#D0D0D0\"> ").append(getString(R.string.status_bar_count_errors));
        sb.append("</font><font color=\"#FF7F7F\"><b>").append(AppVariables.countErrors).append("</b></font><font color=\"#D0D0D0\"> ").append(getString(R.string.status_bar_dict_ok));
        sb.append("</font><font color=\"#4CFF00\"><b>").append(AppVariables.learnedCount).append("</b></font><font color=\"#D0D0D0\">/</font>");
        sb.append("<font color=\"#D0D0D0\"><b>").append(AppVariables.dictWordCount).append("</b></font>");
        // The repeat line is added only in repeat mode.
        if (AppVariables.currentMethod.repeatLearned)
        {
            // Example: dueCount 3 and dueInOtherDicts 7 show "3/10".
            String totalUnknown = AppVariables.dueCount + "/" + (AppVariables.dueCount + AppVariables.dueInOtherDicts);
            String totalNew = AppVariables.dueLaterCount + "/" + (AppVariables.dueLaterCount + AppVariables.dueLaterInOtherDicts);
            sb.append("<br><font color=\"#D0D0D0\"> ");
            sb.append(getString(R.string.status_bar_dict_repeat)).append("</font><font color=\"#FF7F7F\"><b>").append(totalUnknown);
            sb.append("</b></font><font color=\"#D0D0D0\"> ").append(getString(R.string.status_bar_repeat_queue)).append("</font><font color=\"#FF84EE\"><b>").append(totalNew);
            sb.append("</b></font>");
        }

        statusBar.setText(Html.fromHtml(sb.toString()));

        // In repeat mode, with a nonzero repeatCount, the last-job line shows the repeat label, or
        // the repeat_n4 label when repeatCount is 4; otherwise it shows the ball count. The error
        // count is shown in every case.
        if (AppVariables.emptyWord != null)
        {
            scaleTextSize(statusLastJob, R.dimen.status_bar_text_size, 1.7f, 1);
            statusLastJob.setText(Html.fromHtml("<i>" +
                ((AppVariables.currentMethod.repeatLearned && (AppVariables.emptyWord.repeatCount != 0)) ? 
                ((AppVariables.currentMethod.repeatLearned && (AppVariables.emptyWord.repeatCount == 4)) ? 
                    "<font color=\"#00F000\"> <b>" + getString(R.string.status_bar_job_repeat_n4) :
                    "<font color=\"#FFFC7C\"> " + getString(R.string.status_bar_job_repeat) + "</font><font color=\"#000000\"><b>" + AppVariables.emptyWord.repeatCount) : 
                "<font color=\"#101010\"> " + getString(R.string.status_bar_job_ball) + "</font><font color=\"#0026FF\"><b>" + AppVariables.emptyWord.ballCount) +
                "</b></font>" +
                "<font color=\"#101010\"> " + getString(R.string.status_bar_job_err) +
                "</font><font color=\"#f00000\"><b>" + AppVariables.emptyWord.errorCount + " </b></font></i>"));
        }
    }
}
