/*
 * Runs a spelling drill. One side of a word is shown, either the word or its translation, and the
 * user spells the other side by tapping buttons from a pool of letters. prepareJob hands operation
 * 1 to the background LoadTask. That task picks a word from the current dictionary, builds the
 * letter pool and waits out a pause. onTaskResult then calls beginJob, which may show an example
 * first (operation 2) and then the job itself (operation 3), and finally layoutLetters builds the
 * buttons while ProgressTask runs the countdown bar. Job state is kept in fields of this activity
 * and the word data in static AppVariables. The two task fields are static, so a running task can
 * be relinked to a recreated activity, while step records which of these stages is current.
 */
package com.lorronia.bxla.activity.methods;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import app.settings.SessionState;
import app.text.NamedItem;
import app.ui.theme.ThemeColors;
import app.ui.theme.ThemeStyles;
import app.ui.ScalableActivity;
import app.sort.NameComparator;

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
import java.util.Collections;
import java.util.Random;
import java.util.concurrent.TimeUnit;

public class MethSpelling extends ScalableActivity {

    // indicators for activity output
	public TextView job;
	public ProgressBar timeBar;
	public TextView lastJob;
    public TextView statusBar;
    public TextView statusJob;
    public TextView statusLastJob;
	public TextView enterArea;
    public TextView enterError;

	public LinearLayout lettersLayout;
	public LinearLayout jobLayout;
	public LinearLayout lastJobLayout;
    public LinearLayout statusBarLayout;
	public ScrollView lettersScroll;
    public ProgressDialog progressDialog;

    // drawables of the time bar for the elapsed time ranges
	public Drawable magentaBar;
	public Drawable greenBar;
	public Drawable yellowBar;
	public Drawable redBar;

	/**
	 * Both tasks are held statically so they outlive activity recreation. onCreate and
	 * startProgressTimer point a task's activity field at the current instance. The cancel methods
	 * null both that link and the static field, so the next start builds a fresh task.
	 */
	public static ProgressTask progressTask;
	public static LoadTask loadTask;

	/**
	 * Menu id of the screen most recently opened from here, or -1. resumeFromSettings reads it on
	 * return to decide what to reload, then sets it back to -1.
	 */
	public int lastIntent = -1;
	/**
	 * True while a finger is down on the job view. LoadTask's waiting loops keep waiting while it
	 * is set, so the next stage does not begin under the user's finger.
	 */
	public boolean pressed = false;
	/**
	 * Stage of the current job, written by startTask as the operation code: 1 while loading, 2
	 * while an example shows, 3 while the job text shows, 4 when letters accept input, and 9 or 30
	 * to 33 for context actions. Swipes need at least 3 (down swipes 4), and context menus need 4.
	 */
	public int step = 0;
	/**
	 * wordId of selectedWord, captured when the job's context menu opens. LoadTask cases 9, 30 and
	 * 31 touch the database only when it is 0 or more.
	 */
	public int contextWordId = -1;
    public Boolean dialogShown = false;
    public String[] rowColors = new String[2];

	/**
	 * Set to 1 by ProgressTask when the countdown ends and back to 0 by resetJob. It is stored
	 * with the answer, and layoutLetters checks it for auto reveal.
	 */
	public int timeUp = 0;
	/**
	 * Set once the last letter matches, so further taps on the old buttons are ignored until
	 * resetJob clears it.
	 */
	public boolean jobFinished = false;
    /**
     * Timer percentage from 0 to 100. It is restored after recreation and handed to ProgressTask
     * so a resumed countdown starts from it.
     */
    public int progress = 0;
    /**
     * 0 shows the word and asks for the translation's letters. Any other value shows the
     * translation and asks for the word. It is copied from LoadTask.mode when operation 1
     * finishes.
     */
    public int learnMode = 0;

    /**
     * Index in jobValue of the next letter to enter. It equals jobValue.length() when the answer
     * is complete.
     */
    public int letterPos = 0;
    /**
     * Furthest position already charged with an error: -1 (or 0 with firstLetterError) when none.
     * revealWord sets it to jobValue.length() to expose the whole answer.
     */
    public int errorPos = -1;
	public int errorCount = 0;
	/**
	 * The answer being spelled, taken from the stripped text that LoadTask case 1 leaves in its
	 * text field.
	 */
	public String jobValue = "";
	/**************************** activity events and life-cycle*********************/

    /**
     * Flipping activity side to left
     *
     * @param x touch event X coordinate
     * @param y touch event Y coordinate
     */
	@Override
	public void onSwipeLeft(float x, float y) {
		// Swipes do nothing while a dialog or context menu is open, and before the job text is on
		// screen at step 3.
		if (dialogShown || contextMenuShown || step < 3) return;
		switchMethod(0); // switch to method 0
	}

    /**
     * Flipping activity side to right
     *
     * @param x touch event X coordinate
     * @param y touch event Y coordinate
     */
	@Override
	public void onSwipeRight(float x, float y) {
		if (dialogShown || contextMenuShown || step < 3) return;
		// A swipe that starts right of sideWidth switches method. Inside the strip left of it, the
		// upper half of the screen opens dictionary selection and the lower half opens categories.
		if (x > this.sideWidth)
            switchMethod(1); // switch to method 1
		else if (y < this.screenSize.y / 2f)
            openDictSelect(2); // open SelectDict activity
        else
            openCategory(2, AppVariables.currentDict.id); // open SelectCat activity
	}

    /**
     * Flipping activity side to up
     *
     * @param x touch event X coordinate
     * @param y touch event Y coordinate
     */
	@Override
	public void onSwipeUp(float x, float y) {
		if (dialogShown || contextMenuShown || step < 3) return;
        // Only swipes starting below bottomBound count. From there, the left half opens sound
        // settings and the right half opens this method's preferences, with 2 as the method index
        // this activity passes for itself.
        if (y <= this.bottomBound) return;

        if (x < this.screenSize.x / 2f) { // open Sound activity if X < center
			// cancelTasks stops the loader and timer before the other screen opens. The lastIntent
			// set afterwards tells resumeFromSettings what to reload when this activity restarts.
			cancelTasks();
			startActivity(new Intent(this, SoundLang.class));
            lastIntent = R.id.mi_setting_sound;
		} else {
			cancelTasks();
			Intent intent = new Intent(this, PrefSetting.class);
			intent.putExtra("meth_id", 2);  // open PrefSetting with given parameters
			startActivity(intent);
            lastIntent = R.id.mi_setting_param;
		}
	}

    /**
     * Flipping activity side to down
     *
     * @param x touch event X coordinate
     * @param y touch event Y coordinate
     */
	@Override
	public void onSwipeDown(float x, float y) {
		// Needs letters ready (step 4) and a start above menuTop.
		if (dialogShown || contextMenuShown || step < 4 || y >= this.menuTop)
            return;

		// With step at 4 this only drops the loader; the dialog is dismissed only for steps of 10
		// or more.
		cancelLoader(this.step);

		// The left half sets jobsLeft to 0, which makes LoadTask begin a new lesson with the next
		// dictionary. The right half just moves to the next word.
		if (x < this.screenSize.x / 2f)  // start a new lesson
			AppVariables.jobsLeft = 0;

		// The countdown is cancelled and unlinked first so it cannot mark timeUp on the job that
		// prepareJob starts.
		cancelProgressTimer();
		prepareJob();
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            setContentView(R.layout.spelling);
            setVolumeControlStream(AudioManager.STREAM_MUSIC);

            // Cleared so beginJob's empty-list handling starts again from its first attempt.
            AppVariables.emptyAttempts = 0;

            job = this.findViewById(R.id.tvJob);
            timeBar = this.findViewById(R.id.pbTime);
            lastJob = this.findViewById(R.id.tvLastJob);
            statusBar = this.findViewById(R.id.tvStatusBar);
            statusJob = this.findViewById(R.id.tvStatusJob);
            statusLastJob = this.findViewById(R.id.tvStatusLastJob);
            enterArea = this.findViewById(R.id.tvEnterArea);
            enterError = this.findViewById(R.id.tvEnterError);
            lettersLayout = this.findViewById(R.id.llLetters);
            jobLayout = this.findViewById(R.id.LLJob);
            lastJobLayout = this.findViewById(R.id.LLLastJob);
            statusBarLayout = this.findViewById(R.id.LLStatusBar);
            lettersScroll = this.findViewById(R.id.svLetters);

            this.job.setTypeface(AppVariables.typeface);
            this.lastJob.setTypeface(AppVariables.typeface);
            this.enterArea.setTypeface(AppVariables.typeface);
            this.enterError.setTypeface(AppVariables.typeface);

            // These listeners play sounds and show transcription while the job or previous-word
            // view is held.
            this.job.setOnTouchListener(this.jobTouchListener);
            this.lastJob.setOnTouchListener(this.lastJobTouchListener);

            // Long-press menus are registered on three views. onCreateContextMenu tells tvJob
            // apart from the two entry views, which share the letters alignment menu.
            registerForContextMenu(this.job);
            registerForContextMenu(this.enterArea);
            registerForContextMenu(this.enterError);

            // A LoadTask still running from a previous instance is relinked here, so its
            // onPostExecute reaches this activity.
            if (loadTask != null) loadTask.activity = this;

            // Method prefs are read only on a fresh start. On recreation, job state comes from
            // onRestoreInstanceState instead.
            if (savedInstanceState == null) AppVariables.loadMethodPrefs(this, 2, false);
            applyColors();
			showLastJob(false);
			updateStatusBars();

            // With false, this only shows or hides the bar and relinks a running timer; it never
            // starts a new one.
            startProgressTimer(false);

            // A recreated activity stops here. The job is redrawn from saved state in
            // onRestoreInstanceState rather than a new one being loaded.
            if (savedInstanceState != null) return;

			prepareJob();
        }catch (NullPointerException e){
            // Any NullPointerException during setup closes the database and speech and finishes
            // this activity, possibly after opening SplashScreen.
            e.printStackTrace();
            resetSession();

            // SplashScreen is opened only when splashState is 0, and onTaskResult clears it once
            // letters are laid out.
            if(AppVariables.splashState == 0) {
                Intent intent = new Intent(this, SplashScreen.class);
                intent.putExtra("finishIfNullPointException", 666);
                startActivity(intent);
            }
            finish();
        }
	}

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The progress dialog belongs to this instance, so it is dismissed here. pressed is
        // cleared because LoadTask's waiting loops read it.
        dismissDialog();
        pressed = false;
    }

	@Override
	public void onRestart() {
        // Runs before super so that, on return from a screen opened here, the reload that
        // lastIntent names happens.
        resumeFromSettings();
	    super.onRestart();
    }

    /**
     * Save variables for restore after changing screen orientation
     *
     * @param outState variable accepted Bundle parameters
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("pd_flag", dialogShown);
        outState.putInt("step_operation", step);
        outState.putInt("context_wrd_id", contextWordId);

        outState.putInt("p_time",timeUp);
        outState.putBoolean("p_result",jobFinished);
        // The bar's own progress is saved rather than the progress field, because ProgressTask
        // updates only the bar.
        outState.putInt("p_progress",timeBar.getProgress());
        outState.putInt("p_learn",learnMode);

        outState.putInt("p_last_intent", lastIntent);
        outState.putInt("p_enter_letter_pos", letterPos);
        outState.putInt("p_enter_error_pos", errorPos);
        outState.putInt("p_enter_error_count", errorCount);
        outState.putString("p_enter_job_value", jobValue);
    }

    /**
     * Restore variables after changing screen orientation
     *
     * @param savedInstanceState variable holds saved Bundle parameters
     */
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        timeUp = savedInstanceState.getInt("p_time");
        jobFinished = savedInstanceState.getBoolean("p_result");
        progress = savedInstanceState.getInt("p_progress");
        learnMode = savedInstanceState.getInt("p_learn");
        lastIntent = savedInstanceState.getInt("p_last_intent");
        letterPos = savedInstanceState.getInt("p_enter_letter_pos");
        errorPos = savedInstanceState.getInt("p_enter_error_pos");
        errorCount = savedInstanceState.getInt("p_enter_error_count");
        jobValue = savedInstanceState.getString("p_enter_job_value");

        this.step = savedInstanceState.getInt("step_operation");
        dialogShown = savedInstanceState.getBoolean("pd_flag");
        contextWordId = savedInstanceState.getInt("context_wrd_id");

        // The restored percentage picks the bar colour with the same limits as ProgressTask: up to
        // 55 green, 56 to 88 yellow, 89 to 99 red, and 100 or more magenta; 70, for example, gives
        // yellow. The old drawable's bounds are copied onto the new one so it draws at the same
        // size.
        timeBar.setProgress(0);
        Drawable tmpDrawable = timeBar.getProgressDrawable();
        Rect rcTmp = tmpDrawable.getBounds();
        if (progress <= 55) {
            timeBar.setProgressDrawable(greenBar);
        } else if (progress > 55 && progress <= 88) {
            timeBar.setProgressDrawable(yellowBar);
        } else if (progress > 88 && progress < 100) {
            timeBar.setProgressDrawable(redBar);
        } else {
            timeBar.setProgressDrawable(magentaBar);
        }

        tmpDrawable = timeBar.getProgressDrawable();
        tmpDrawable.setBounds(rcTmp);
        timeBar.setProgress(progress);

        // Before letters are ready, the letters area gets the calculate_item placeholder in place
        // of any stale views.
        if(this.step < 4){
            LayoutInflater inflater = getLayoutInflater();
            lettersLayout.removeAllViews(); //remove all child views

            View newView = inflater.inflate(R.layout.calculate_item, lettersLayout, false);
            lettersLayout.addView(newView);
        }
        // Each stage is redrawn as it was when saved, while the relinked LoadTask carries on. Step
        // 0 has no loader output to wait for, so a new job is prepared.
        switch (this.step) {
            case 0:
                // perform filtering and prepare new job
                cancelTasks();
                prepareJob();
                break;
            case 1:
                // show last job's status
                showLastJobStatus();
                break;
            case 2:
                // filtering succeeded, prepare new job with example
                showExample();
                break;
            case 3:
                // create job window
                this.showJob(false);
                break;
            default:
                // job window ready for user inputs
                this.showJob(false);
                layoutLetters();
                break;
        }

        if(AppVariables.currentDict != null) {
            setTitle("BX Spelling" + " [" + AppVariables.currentDict.label + "]");
        }

        // Confirmation and progress dialogs (steps 10 and up) are rebuilt, since the old
        // instance's dialog was dismissed in onDestroy.
        if (dialogShown && this.step >= 10)
            showJobDialog(this.step);

        // A return from another screen that the previous instance had not yet handled is processed
        // now.
        if (lastIntent != -1) resumeFromSettings();
    }

    /**
     * Initialize context menu
     *
     * @param menu variable of type ContextMenu
     * @param v    variable of type View
     * @param menuInfo variable of type ContextMenuInfo
     */
    @Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// No context menu until letters are ready.
		if (this.step < 4) return;

		MenuInflater inflater= getMenuInflater();
		if (v.getId() == R.id.tvJob) {
			inflater.inflate(R.menu.job_contextmenu, menu);
			// Captured here because LoadTask cases 9, 30 and 31 act on this id, not on whatever
			// selectedWord is by the time they run.
			contextWordId = AppVariables.selectedWord.wordId;
			// The radio item matching the stored alignment 0 to 3 is checked; any other value
			// leaves all items unchecked.
			switch (AppVariables.currentMethod.jobAlignment) {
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
            // The header shows the side that is on screen: word for learnMode 0, translation
            // otherwise.
            menu.setHeaderTitle(learnMode == 0 ? AppVariables.selectedWord.word : AppVariables.selectedWord.translation);
		} else {
			inflater.inflate(R.menu.vars_contextmenu, menu);
			switch (AppVariables.currentMethod.variantAlignment) {
			case 0:
				menu.findItem(R.id.cm_vars_arrange_left).setChecked(true);
				break;
			case 1:
				menu.findItem(R.id.cm_vars_arrange_center).setChecked(true);
				break;
			case 2:
				menu.findItem(R.id.cm_vars_arrange_right).setChecked(true);
				break;
			case 3:
				menu.findItem(R.id.cm_vars_arrange_set).setChecked(true);
				break;
			}
		}
	}

    /**
     * Handle context menu switches
     *
     * @param item variable of type MenuItem handles CONTEXT MENU items
     * @return true when the item was handled here
     */
    @Override
	public boolean onContextItemSelected(MenuItem item) {
		// Before step 4, items are passed on unhandled.
		if (step < 4) return super.onContextItemSelected(item);

        boolean needRephrase = false;
        boolean needRearrange = false;

        // Any loader still held is dropped before the chosen action starts its own.
        cancelLoader(step);

        switch (item.getItemId()) {
		// The hint reveals the answer and marks the word, then runs LoadTask case 9 on the word's
		// stats without a dialog, since 9 is below 10.
		case R.id.cm_job_sufler:
            revealWord(true);
            startTask(9, 0);
			break;
		// 33 and 32 only open a confirmation dialog; its Yes button starts 31 or 30, which run the
		// loader.
		case R.id.cm_job_word_on:
			startTask(33, 0);
			break;
		case R.id.cm_job_word_off:
            startTask(32, 0);
            break;
		case R.id.cm_job_next_word:
            cancelProgressTimer();
            prepareJob();
            break;
		case R.id.cm_job_next_lesson:
			AppVariables.jobsLeft = 0;
            cancelProgressTimer();
            prepareJob();
			break;
		case R.id.cm_job_arrange_set:
			AppVariables.currentMethod.jobAlignment = 3;
			needRephrase = true;
			break;
		case R.id.cm_job_arrange_left:
			AppVariables.currentMethod.jobAlignment = 0;
			needRephrase = true;
			break;
		case R.id.cm_job_arrange_center:
			AppVariables.currentMethod.jobAlignment = 1;
			needRephrase = true;
			break;
		case R.id.cm_job_arrange_right:
			AppVariables.currentMethod.jobAlignment = 2;
			needRephrase = true;
			break;

		case R.id.cm_vars_arrange_set:
			AppVariables.currentMethod.variantAlignment = 3;
			needRearrange = true;
			break;
		case R.id.cm_vars_arrange_left:
			AppVariables.currentMethod.variantAlignment = 0;
			needRearrange = true;
			break;
		case R.id.cm_vars_arrange_center:
			AppVariables.currentMethod.variantAlignment = 1;
			needRearrange = true;
			break;
		case R.id.cm_vars_arrange_right:
			AppVariables.currentMethod.variantAlignment = 2;
			needRearrange = true;
			break;
		default:
			return super.onContextItemSelected(item);
		}
		// The new alignment is written under the method's own prefix, _alij for the job and _aliv
		// for the letters, and the affected view is redrawn.
		if (needRephrase) {
            writeString(AppVariables.methodPrefix(2) + "_alij", String.valueOf(AppVariables.currentMethod.jobAlignment));
			showJob(false);
		}
		if (needRearrange) {
            writeString(AppVariables.methodPrefix(2) + "_aliv", String.valueOf(AppVariables.currentMethod.variantAlignment));
			layoutLetters();
		}
		return true;
	}

    @Override
    public void onScaleChanged() {
        // Rescaling is skipped while a dialog or context menu is open.
        if (dialogShown || contextMenuShown) return;

        try {
            if(this.job != null)
                scaleTextSize(job, R.dimen.method_job_text_size, 0, 0);
            if(this.enterArea != null)
                scaleTextSize(enterArea, R.dimen.method_enterarea_text_size, 0, 0);
            if(this.enterError != null)
                scaleTextSize(enterError, R.dimen.method_entererror_text_size, 0, 0);
            if(this.lastJob != null)
                scaleTextSize(lastJob, R.dimen.method_lastjob_text_size, 1.6f, 1.0f);
            if(this.statusBar != null)
                scaleTextSize(statusBar, R.dimen.status_bar_text_size, 1.7f, 1.0f);
            if(this.statusJob != null)
                scaleTextSize(statusJob, R.dimen.status_bar_text_size, 1.7f, 1.0f);
            if(this.statusLastJob != null)
                scaleTextSize(statusLastJob, R.dimen.status_bar_text_size, 1.7f, 1.0f);

            if(this.lettersLayout == null)
                return;

            // Letter rows hold one wrapper per button, and findViewById on the wrapper reaches the
            // tvLetter inside it. Any exception, for instance while only the placeholder is
            // present, is printed and scaling stops.
            for (int i = 0; i < lettersLayout.getChildCount(); i++) {
                LinearLayout lettersChild = (LinearLayout) lettersLayout.getChildAt(i);
                if (lettersChild == null) break;

                for (int j = 0; j < lettersChild.getChildCount(); j++) {
                    TextView tvLetter = (TextView) lettersChild.getChildAt(j).findViewById(R.id.tvLetter);
                    if (tvLetter == null) break;
                    scaleTextSize(tvLetter, R.dimen.method_letter_text_size, 2, 0.90f);
                    scaleMinWidth(tvLetter, R.dimen.method_letter_min_width, 2, 0.90f);
                }
            }
        }catch(Exception exc) {exc.printStackTrace();}
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.method_menu, menu);
        menu.findItem(R.id.mi_spelling).setChecked(true);
        int theme = AppVariables.theme;
        // Theme 1 checks graphite, 2 blue, 3 pink and any other value standard, the same ids
        // changeTheme is called with.
        menu.findItem(theme != 1
                ? theme != 2 ? theme != 3 ? R.id.mi_standard : R.id.mi_pink : R.id.mi_blue
                : R.id.mi_graphite).setChecked(true);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        menu.findItem(R.id.mi_spelling).setChecked(true);
        int theme = AppVariables.theme;
        menu.findItem(theme != 1
                ? theme != 2 ? theme != 3 ? R.id.mi_standard : R.id.mi_pink : R.id.mi_blue
                : R.id.mi_graphite).setChecked(true);
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Change and apply THEME
     *
     * @param item variable of type MenuItem handles MAIN MENU items
     * @return boolean returns result of classes's method
     * onOptionsItemSelected(MenuItem item
     */
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Before the job text shows, every item goes straight to super.
		if(step < 3) return super.onOptionsItemSelected(item);

		switch (item.getItemId()) {
		case R.id.mi_mosaic:
			switchMethod(1); // switch to method 1
			break;

        case R.id.mi_about_app:
            cancelTasks();
            startActivity(new Intent(this, About.class));
            lastIntent = R.id.mi_about_app;
            break;

        // Both dictionary info items open the same screen and record mi_about_dict for
        // resumeFromSettings.
        case R.id.mi_dictionary_about:
		case R.id.mi_about_dict:
			cancelTasks();
			Intent infoDictIntent = new Intent(this, AboutDict.class);
            infoDictIntent.putExtra("meth_id", 2);  // open AboutDict with given parameters
            startActivity(infoDictIntent);
            lastIntent = R.id.mi_about_dict;
			break;
		case R.id.mi_setting_sound:
			cancelTasks();
			startActivity(new Intent(this, SoundLang.class));
            lastIntent = R.id.mi_setting_sound;
			break;

		case R.id.mi_setting_param: // open pref settings for current method
			cancelTasks();
			Intent jobPrefIntent = new Intent(this, PrefSetting.class);
			jobPrefIntent.putExtra("meth_id", 2);
			startActivity(jobPrefIntent);
            lastIntent = R.id.mi_setting_param;
			break;

		case R.id.mi_dictionary_category:
			openCategory(2, AppVariables.currentDict.id); // open SelectCat activity
			break;
		case R.id.mi_dictionary_select:
			openDictSelect(2); // open SelectDict activity
			break;

		// Choosing the theme that is already active does nothing.
		case R.id.mi_standard:
			if (AppVariables.theme != 0)
                changeTheme(R.id.mi_standard, 0);
			break;
		case R.id.mi_graphite:
			if (AppVariables.theme != 1)
                changeTheme(R.id.mi_graphite, 1);
			break;
		case R.id.mi_blue:
			if (AppVariables.theme != 2)
                changeTheme(R.id.mi_blue, 2);
			break;
		case R.id.mi_pink:
			if (AppVariables.theme != 3)
                changeTheme(R.id.mi_pink, 3);
			break;

			case R.id.mi_variant:
			    switchMethod(0); // switch to method 0
	            break;
        }
        // Handled items still fall through to super's result.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Set during a letter tap and checked on entry, so a tap arriving while one is processed is
     * dropped.
     */
    public boolean busy = false;

    public View.OnClickListener letterClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (jobFinished) return;

            if (busy) return;
            busy = true;

            // layoutLetters gives each button the id 1000 plus its pool index, so id 1003 maps to
            // dictionaryItems entry 3.
            int viewId = v.getId() - 1000;
            String itemValue = AppVariables.dictionaryItems.get(viewId).name;
            String letter;

            // Picks one character at letterPos. Both branches yield a single character while
            // letterPos is inside the answer.
            if (letterPos < jobValue.length() - 1) letter = jobValue.substring(letterPos, letterPos + 1);
				else letter = jobValue.substring(letterPos);

            if (AppVariables.currentMethod.capitalLetters)
                letter = letter.toUpperCase();
            else
                letter = letter.toLowerCase();

            // Comparison ignores case. Because the pool holds each letter once, a repeated letter
            // such as the two n in "banana" is entered by tapping the same button again.
            if (letter.equalsIgnoreCase(itemValue)) {
                letterPos++;
                showEnteredLetters();

                // Once the last letter matches, the answer is recorded with timeUp and errorCount
                // before the timer stops and the next job loads.
                if (letterPos == jobValue.length()) {
                    // The word id is passed in two parameters; timeUp is 1 if the countdown ran
                    // out, and errorCount holds the charged errors.
                    AppVariables.dbHelper.recordAnswer(AppVariables.selectedWord.dictId, 2, AppVariables.selectedWord.wordId, AppVariables.selectedWord.wordId, timeUp, errorCount);
                    cancelProgressTimer();

                    jobFinished = true;
                    showLastJob(false);
                    updateStatusBars();

                    prepareJob();
                }
            } else {
                // With oneErrorPerLetter, each position is charged at most once. Example: three
                // wrong taps at position 2 raise errorCount by 1 and set errorPos to 2. With it
                // off, no tap is counted here and only failed is set.
                if (AppVariables.currentMethod.oneErrorPerLetter && errorPos < letterPos) {
                    errorCount++;
                    errorPos = letterPos;
                }

                AppVariables.selectedWord.failed = true;
                showErrorHint();
                updateStatusBars();
            }
            busy = false;
        }
    };

    public View.OnTouchListener jobTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    pressed = true;

                    // For learnMode 0 with transcriptionMode 2, the transcription is shown only
                    // while the job is held, and the word's sound plays on each press.
                    if (learnMode == 0 && AppVariables.currentMethod.transcriptionMode == 2 && step >= 3) showJob(true);
                    if (step >= 3) AppVariables.playWordSound(AppVariables.selectedWord, learnMode, true);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    pressed = false;
                    if (learnMode == 0 && AppVariables.currentMethod.transcriptionMode == 2 && step >= 3) showJob(false);
                    break;
            }
            // Returning false leaves the event unconsumed, so the long-press context menu
            // registered on tvJob still works.
            return false;
        }
    };

    public View.OnTouchListener lastJobTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    if (AppVariables.currentMethod.transcriptionMode == 2)
                        showLastJob(true);

                    // Pressing the previous-word line replays its sound in direction 0, and for
                    // transcriptionMode 2 shows its transcription until release.
                    AppVariables.playWordSound(AppVariables.emptyWord, 0, true);
                   break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    if (AppVariables.currentMethod.transcriptionMode == 2) showLastJob(false);
                    break;
                default:
                    return false;
            }
            // Down, up and cancel are consumed; other actions are not.
            return true;
        }
    };

	/**
	 * Starts the loader for the given operation.
	 *
	 * @param variant minimum waiting time in seconds
	 */
	public void startTask(int condition, int variant) {
		// Codes of 10 or more get a dialog: a confirmation for 32 and 33, a spinner for 30 and 31.
		if (condition >= 10) showJobDialog(condition);
		if (condition != 32 && condition != 33) { // 32 and 33 only ask for confirmation
			if (loadTask == null) {
				loadTask = new LoadTask();
				loadTask.activity = this;
			}
			// An AsyncTask can run only once, so execute is called only while the held task is
			// still pending. variant reaches doInBackground as params[1], the pause in seconds.
			if (loadTask.getStatus() == AsyncTask.Status.PENDING) loadTask.execute(condition, variant);
		}
		// step takes the code even when no loader runs (32 and 33), which is what keeps swipes and
		// menus gated.
		step = condition;
	}

	public void startProgressTimer(boolean activate) {
		if (AppVariables.currentMethod.jobTime > 0) {
            timeBar.setVisibility(View.VISIBLE);
			if (progressTask == null)
                progressTask = new ProgressTask();
            // Relinking here lets a timer kept from a previous instance update this activity's
            // bar.
            progressTask.activity = this;
            // A new countdown starts only on request and while pending. progress passed as the
            // second argument lets it resume from the saved percentage.
            if (progressTask.getStatus() == AsyncTask.Status.PENDING && activate) {
                // Delay in whole seconds is letters times 60000 divided by jobTime, plus 2 s. A
                // 6-letter answer with jobTime 120 gives (3000 + 2000) / 1000 = 5 s. The jobTime
                // > 0 check above keeps this from dividing by zero.
                int delay = ((jobValue.length() * 60000 / AppVariables.currentMethod.jobTime) + 2000) / 1000;
                // The timer runs beside LoadTask (hint, word off/on), not in execute()'s serial queue.
                progressTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, delay, progress);
            }
		} else {
            timeBar.setVisibility(View.GONE);
		}
	}

	/**
	 * Both tasks are cancelled with false, so no thread is interrupted; their loops see
	 * isCancelled within one 200 ms tick.
	 */
	public final void cancelTasks() {
		cancelProgressTimer();
		if (loadTask != null) {
			loadTask.cancel(false);
			loadTask.activity = null;
			loadTask = null;
		}
	}

	public final void cancelProgressTimer() {
		if (progressTask != null) {
			progressTask.cancel(false);
			progressTask.activity = null;
			progressTask = null;
		}
	}

	/**
	 * The theme is saved, applied, and the menu id recorded. resumeFromSettings then finds that
	 * id, reapplies colours and prepares a new job.
	 */
	public final void changeTheme(int reqMenuId, int theme) {
		cancelTasks();
        writeInt("p_theme", theme);

        ThemeManager.applyTheme(theme);
		AppVariables.theme = theme;
        lastIntent = reqMenuId;
        resumeFromSettings();
	}

	public void showEnteredLetters() {
		if (AppVariables.selectedWord == null || AppVariables.currentDict == null) return;

        // The flags choose the answer side: P (translation) for learnMode 0 and S (word)
        // otherwise, the side the letters spell.
        String flags = learnMode != 0 ? "S" : "P";

        // The last argument is the index of the last correctly entered letter, -1 before the first
        // match.
        AppVariables.showWord(enterArea, AppVariables.currentDict, AppVariables.selectedWord, flags,
				AppVariables.currentMethod.variantAlignment, false, false, true, "", -1, -1, letterPos-1);

	}

	public void showErrorHint() {
		if (AppVariables.selectedWord == null	|| AppVariables.currentDict == null) return;

        String flags = learnMode != 0 ? "S" : "P";

		AppVariables.showWord(enterError, AppVariables.currentDict, AppVariables.selectedWord, flags,
				AppVariables.currentMethod.variantAlignment, false, false, true, "", -1, -1, errorPos);
	}

	public final int showExample() {
		scaleTextSize(job, R.dimen.method_job_example_text_size, 0, 0);

		int length = 0;

		if (AppVariables.selectedWord != null && AppVariables.currentDict != null) {
			String style;
			// exampleMode 2 always uses the example text, and 1 uses it only when learnMode is 0.
			// Every other case uses exampleTranslation, matching beginJob and LoadTask case 2.
			if (AppVariables.currentMethod.exampleMode == 2
					|| (AppVariables.currentMethod.exampleMode == 1 && learnMode == 0)) {
                length = AppVariables.selectVariant(AppVariables.selectedWord.example, AppVariables.selectedWord.exampleVariant).length();
                style = "E";
			} else {
                length = AppVariables.selectVariant(AppVariables.selectedWord.exampleTranslation, AppVariables.selectedWord.exampleVariant).length();
                style = "X";
			}
			AppVariables.showWord(job, AppVariables.currentDict, AppVariables.selectedWord, style, AppVariables.currentMethod.jobAlignment, true, false, false, "", AppVariables.currentDict.exampleLang, AppVariables.currentDict.exampleTranslationLang, 0);
			// The return value is a pause in seconds from the text length. Example: 40 characters
			// give (3280 + 900) / 1000 = 4; empty text gives 0.
			if (length > 0) length = (length * 82 + 900) / 1000;
		}		
		return length;
	}

	public final int showJob(boolean tag) {
		scaleTextSize(job, R.dimen.method_job_text_size, 0, 0);

		int length = 0;

		if (AppVariables.selectedWord != null && AppVariables.currentDict != null) {
			String style;
			if (learnMode != 0) {
				style = "P";
                length = AppVariables.selectVariant(AppVariables.selectedWord.translation, AppVariables.selectedWord.translationVariant).length();
			} else {
				// transcriptionMode 1 always adds the transcription. Mode 2 adds it only when tag
				// is true, which the touch listener passes while the job is held.
				if (AppVariables.currentMethod.transcriptionMode == 1 || (AppVariables.currentMethod.transcriptionMode == 2 && tag))
					style = "S T";
				else
					style = "S";
                length = AppVariables.selectVariant(AppVariables.selectedWord.word, AppVariables.selectedWord.wordVariant).length();
			}
			AppVariables.showWord(job, AppVariables.currentDict, AppVariables.selectedWord, style, AppVariables.currentMethod.jobAlignment, false, false, false, "", -1, -1, 0);
			// Same scale as showExample but with 800 added: 10 characters give (820 + 800) / 1000
			// = 1 second; 30 give 3.
			if (length > 0) length = (length * 82 + 800) / 1000;
		}		
		return length;
	}

	public void showLastJob(boolean tag) {
		scaleTextSize(lastJob, R.dimen.method_lastjob_text_size, 1.6f, 1.0f);

        if(AppVariables.lastWordDict == null || AppVariables.emptyWord == null) return;
        String style;
        // Same transcription rule as showJob. The previous word is drawn with its own dictionary
        // and example languages, and alignment is fixed at 0.
        if (AppVariables.currentMethod.transcriptionMode == 1 || (AppVariables.currentMethod.transcriptionMode == 2 && tag))
            style = "S T";
        else
            style = "S";
        // The style is the transcription part followed by PBE X.
        AppVariables.showWord(lastJob, AppVariables.lastWordDict, AppVariables.emptyWord, String.format("%s PBE X", style), 0, true, false, false, "", AppVariables.lastWordDict.exampleLang, AppVariables.lastWordDict.exampleTranslationLang, 0);
	}

    public void showLastJobStatus() {
        scaleTextSize(job, R.dimen.method_job_lastjob_text_size, 0, 0);
        job.setText("");
        if(AppVariables.lastWordDict == null || AppVariables.emptyWord == null) return;
        // Nothing is drawn for a previous word with an empty word text; the job view is already cleared.
        if(AppVariables.emptyWord.word.length() == 0) return;

        String style;
        if (AppVariables.currentMethod.transcriptionMode == 1 || (AppVariables.currentMethod.transcriptionMode == 2))
            style = "S T";
        else
            style = "S";
		// For learnMode 0 the word part is followed by BP; otherwise PB comes first. Transcription
		// is shown here for both modes 1 and 2.
		if (learnMode == 0)
			style = new StringBuilder(style).append("BP").toString();
		else
			style = new StringBuilder("PB").append(style).toString();

        AppVariables.showWord(job, AppVariables.lastWordDict, AppVariables.emptyWord, style, AppVariables.currentMethod.jobAlignment, false, false, false, "", -1, -1, 0);
        // The previous word's score line goes into statusJob, using the same repeat, ball and
        // error layout as updateStatusBars. updateStatusBars later overwrites it with the selected
        // word's line.
        statusJob.setText(Html.fromHtml(new StringBuilder("<i>")
				.append(AppVariables.currentMethod.repeatLearned && AppVariables.emptyWord.repeatCount != 0 ?
                        (AppVariables.currentMethod.repeatLearned && AppVariables.emptyWord.repeatCount == 4 ?
                                new StringBuilder("<font color=\"#00F000\"> <b>")
                                        .append(getString(R.string.status_bar_job_repeat_n4)).toString() :
								new StringBuilder("<font color=\"#FFFC7C\"> ")
										.append(getString(R.string.status_bar_job_repeat))
										.append("</font><font color=\"#000000\"><b>")
                                        .append(AppVariables.emptyWord.repeatCount).toString()
		                ) : new StringBuilder("<font color=\"#202020\"> ")
                                .append(getString(R.string.status_bar_job_ball))
                                .append("</font><font color=\"#0026FF\"><b>")
                                .append(AppVariables.emptyWord.ballCount).toString())
				.append("</b></font>")
                .append("<font color=\"#202020\"> ")
                .append(getString(R.string.status_bar_job_err))
                .append("</font><font color=\"#f00000\"><b>")
                .append(AppVariables.emptyWord.errorCount).append(" ")
                .append("</b></font>")
                .append("</i>")
                .toString()));
	}

	/**
	 * Tasks are cancelled first so nothing reports back to this activity after the other method's
	 * screen opens.
	 */
	public void switchMethod(int index) {
		cancelTasks();
        AppVariables.selectMethod(index);
        AppVariables.openMethodActivity(this, index);
	}

    /**
     * Prepare new job - filtering data and showing split windows (job's title, timer and job)
     */
	public final void prepareJob() {
        pressed = false;

		// jobsLeft never exceeds jobsPerLesson, and 0 makes the loader begin a new lesson.
		if (AppVariables.jobsLeft > AppVariables.currentMethod.jobsPerLesson)
			AppVariables.jobsLeft = AppVariables.currentMethod.jobsPerLesson; 
		
		// resetJob clears letters, counters and the timer before loading; the previous word's
		// status is drawn during it.
		resetJob();

		int length = 0;
		// Example: a previous word of 5 characters plus a translation of 7 gives (12 × 82 + 800) /
		// 1000 = 1, raised to 3 if lastJobPause is 3. With no previous word the pause is 0.
		if (AppVariables.emptyWord != null && (AppVariables.emptyWord.word.length() > 0 || AppVariables.emptyWord.translation.length() > 0)) {
			length = AppVariables.selectVariant(AppVariables.emptyWord.word, AppVariables.emptyWord.wordVariant).length()
					+ AppVariables.selectVariant(AppVariables.emptyWord.translation, AppVariables.emptyWord.translationVariant).length();
			// Both texts of the previous word count, and the pause is at least lastJobPause
			// seconds.
			if (length > 0) length = (length * 82 + 800) / 1000;
			if (length < AppVariables.currentMethod.lastJobPause) length = AppVariables.currentMethod.lastJobPause;
		}

		// Operation 1 loads the next word in LoadTask, which waits until at least length seconds
		// have passed before returning.
		startTask(1, length);
	}

	public final void beginJob() {
		// The first empty load opens dictionary selection and sets emptyAttempts. If the list is still
		// empty on the next pass, the session closes.
		if (AppVariables.wordListA.size() == 0) {
			if (AppVariables.emptyAttempts >= 1) {
				resetSession(); //reset databases and stop sound
				finish(); // close Spelling activity
			} else {
				AppVariables.emptyAttempts = 1;
				openDictSelect(2); // open SelectDict activity
			}
			return;
		}
		// emptyAttempts is reset once words are found.
		AppVariables.emptyAttempts = 0;

		// 1 when an example has to be shown before the job
		int side = 1;
		int gravity = AppVariables.currentMethod.exampleMode;
		// Gravity 0 never shows an example, and an empty example text also skips it. The text
		// chosen here must match showExample and LoadTask case 2.
		if (gravity == 0) {
			side = 0;
		} else if (gravity == 2 || (gravity == 1 && learnMode == 0)) {
            if (AppVariables.selectVariant(AppVariables.selectedWord.example, AppVariables.selectedWord.exampleVariant).length() <= 0)
				side = 0;
		} else {
            if (AppVariables.selectVariant(AppVariables.selectedWord.exampleTranslation, AppVariables.selectedWord.exampleVariant).length() <= 0)
				side = 0;
		}
		
		if(AppVariables.currentDict != null)
			setTitle("BX Spelling" + " [" + AppVariables.currentDict.label + "]");
		updateStatusBars();

		// sumJobWidth is the pause in seconds computed by showExample or showJob. Example: an
		// example text of 40 characters gives 4, raised to 6 if examplePause is 6.
		int sumJobWidth = side != 0 ? showExample() : showJob(false);
		if (side != 0) {
			// examplePause is the least pause in seconds for the example.
			if (sumJobWidth < AppVariables.currentMethod.examplePause) sumJobWidth = AppVariables.currentMethod.examplePause;
		} else {
			if (AppVariables.currentMethod.answerPause == 0)
				sumJobWidth = 0;
			else if (sumJobWidth < AppVariables.currentMethod.answerPause)
				sumJobWidth = AppVariables.currentMethod.answerPause;
		}

		// Operation 2 waits on the example and then leads to the job; operation 3 waits on the job
		// and then builds the letters.
		startTask(side != 0 ? 2 : 3, sumJobWidth);

	}

	public final void layoutLetters() {
		lettersLayout.removeAllViews(); //remove all child views

        LayoutInflater inflater = getLayoutInflater();
        // Rows are filled up to the display width less 10 pixels.
        int maxWidth = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getWidth() - 10;
        int sumWidth = 0;
        lettersLayout.setOrientation(LinearLayout.VERTICAL);

        LinearLayout lettersChild = new LinearLayout(this);
        lettersChild.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        lettersChild.setOrientation(LinearLayout.HORIZONTAL);
        lettersChild.setGravity(Gravity.LEFT);

        for (int i = 0; i < AppVariables.dictionaryItems.size(); i++) {
            View newView = inflater.inflate(R.layout.spelling_item, lettersLayout, false);

            TextView tvLetter = newView.findViewById(R.id.tvLetter);
            tvLetter.setBackgroundColor(getResources().getColor(ThemeColors.navColor));
            tvLetter.setTextColor(getResources().getColor(ThemeColors.cardColor));
            tvLetter.setTypeface(AppVariables.typeface);
            scaleTextSize(tvLetter, R.dimen.method_letter_text_size, 2, 0.90f);
            scaleMinWidth(tvLetter, R.dimen.method_letter_min_width, 2, 0.90f);
            tvLetter.setText(AppVariables.dictionaryItems.get(i).name);
            // The id encodes the pool index that letterClickListener reads back.
            newView.setId(1000+i);

            newView.setOnClickListener(letterClickListener);
            LinearLayout lettersItem = new LinearLayout(this);
            lettersItem.setOrientation(LinearLayout.HORIZONTAL);
            lettersItem.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
            lettersItem.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.WRAP_CONTENT, AbsListView.LayoutParams.WRAP_CONTENT));

            // Each button is measured without limits so its natural width can be summed before it
            // joins a row.
            newView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(newView.getMeasuredWidth(), LinearLayout.LayoutParams.WRAP_CONTENT);
            lettersItem.addView(newView,rowParams);
            lettersItem.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            sumWidth += newView.getMeasuredWidth();

            // When the running width reaches maxWidth, the current row is closed and this button
            // opens the next one. Example: with maxWidth 710 and buttons 100 wide, seven fit
            // (700), and the eighth makes 800, so it starts row two with sum 100.
            if (sumWidth >= maxWidth) {
                lettersLayout.addView(lettersChild);
                lettersChild = new LinearLayout(this);
                lettersChild.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                lettersChild.setOrientation(LinearLayout.HORIZONTAL);
                lettersChild.setGravity(Gravity.LEFT);
                sumWidth = lettersItem.getMeasuredWidth();
            }
            lettersChild.addView(lettersItem);
        }
        lettersLayout.addView(lettersChild);

        // The entry and error areas that resetJob hid are shown again at their scaled sizes.
        enterArea.setVisibility(View.VISIBLE);
        enterError.setVisibility(View.VISIBLE);
        scaleTextSize(enterArea, R.dimen.method_enterarea_text_size, 0, 0);
        scaleTextSize(enterError, R.dimen.method_entererror_text_size, 0, 0);

		// in auto mode reveal the word when the time is up
		// or the word has no balls, errors and repeats yet
        if((AppVariables.currentMethod.showAnswer) && timeUp == 1) {
            revealWord(true);
            showEnteredLetters();
            return;
        }

        if(AppVariables.currentMethod.showAnswer &&
				AppVariables.selectedWord.ballCount == 0 &&
				AppVariables.selectedWord.errorCount == 0 &&
				AppVariables.selectedWord.repeatCount == 0) {
            revealWord(true);
            showEnteredLetters();
            return;
        }

        // marked stays on the word, so a relayout keeps the answer shown.
        if(!AppVariables.selectedWord.marked)
            showErrorHint();
        else
            revealWord(true);
        showEnteredLetters();
	}

	@Override
	public void onBackPressed() {
        resetSession();
        super.onBackPressed();
	}

	/**
	 * Called on restart, after recreation when lastIntent is set, and from changeTheme. Each
	 * branch resets lastIntent to -1, so the following checks fail and at most one branch runs.
	 */
	public final void resumeFromSettings(){
        if (this.lastIntent == R.id.mi_setting_param
                || this.lastIntent == R.id.mi_setting_sound
                || this.lastIntent == R.id.mi_dictionary_select) {
            this.lastIntent = -1;
			// If the selected method index is no longer 2, the matching method's activity is
			// opened instead.
			if (AppVariables.selectedIndex != 2) {
                switchMethod(AppVariables.selectedIndex);
				return;
			}
	    	AppVariables.loadMethodPrefs(this, 2, true);
			applyColors();
            this.job.setTypeface(AppVariables.typeface);
            this.lastJob.setTypeface(AppVariables.typeface);
            this.enterArea.setTypeface(AppVariables.typeface);
            this.enterError.setTypeface(AppVariables.typeface);

			onScaleChanged();
			// Clearing groupList makes LoadTask case 1 reload the dictionary list and rebuild the
			// stats for the group it picks.
			AppVariables.groupList.clear();
            this.prepareJob();
		}
        // A theme change needs only new colours and a new job; prefs and dictionaries stay as they
        // are.
        if (this.lastIntent == R.id.mi_standard
                || this.lastIntent == R.id.mi_graphite
                || this.lastIntent == R.id.mi_blue
                || this.lastIntent == R.id.mi_pink) {
            lastIntent = -1;
			applyColors();
			prepareJob();
		}

		if (lastIntent == R.id.mi_dictionary_category) {
			lastIntent = -1;
			AppVariables.groupList.clear();
			prepareJob();
		}
		
		if (lastIntent == R.id.mi_about_dict) { // resume from dictionary about
			lastIntent = -1;
			prepareJob();
		}

        if (lastIntent == R.id.mi_about_app) { // resume from about App
            lastIntent = -1;
            prepareJob();
        }
	}

    /**
     * Open Category activity to choose part of dictionary
     *
     * @param methodId method passed to the activity
     * @param dictionaryId dictionary ID
     */
	public final void openCategory(int methodId, int dictionaryId) {
		cancelTasks();
		Intent intent = new Intent(this, SelectCat.class);
		intent.putExtra("meth_id", methodId);
		intent.putExtra("dict_id", dictionaryId);
		startActivity(intent);
        // On return, the category branch of resumeFromSettings clears groupList so the new choice
        // takes effect.
        lastIntent = R.id.mi_dictionary_category;
	}

    /**
     * Open SelectDict activity to initialize and select dictionary
     *
     * @param methodId method passed to the activity
     */
	public final void openDictSelect(int methodId) {
		cancelTasks();
		Intent intent = new Intent(this, SelectDict.class);
		intent.putExtra("meth_id", methodId);
		startActivity(intent);
        lastIntent = R.id.mi_dictionary_select;
	}

    /**
     * Receives the code returned by LoadTask.doInBackground; -1 and unknown codes do nothing.
     */
    public void onTaskResult(int operation) {
        // The finished loader is dropped and, for codes of 10 or more, its dialog closed, so the
        // next startTask builds a new task.
        cancelLoader(operation);
        switch (operation) {

        case 1:
            beginJob();
        break;

        case 2:
            int sumJobWidth = showJob(false);
            // answerPause 0 shows the letters without a pause; otherwise it is the least pause in
            // seconds.
            if (AppVariables.currentMethod.answerPause == 0)
                sumJobWidth = 0;
            else if (sumJobWidth < AppVariables.currentMethod.answerPause)
                sumJobWidth = AppVariables.currentMethod.answerPause;
            startTask(3, sumJobWidth);
            break;

        case 3:
            // create clickable letters and start the timer
            layoutLetters();
            startProgressTimer(true);

            // step 4 opens input and the letters context menu. splashState 0 lets onCreate's
            // fallback open SplashScreen again.
            step = 4;
            AppVariables.splashState = 0;
            break;

        // The hint action's stats reset is finished, so only the status lines are redrawn.
        case 9:
            updateStatusBars();
            step = 4;
			break;

        // The word was marked learned, so a new job is loaded.
        case 30:
            step = 0;
            cancelProgressTimer();
            prepareJob();
            break;

        case 31:
            cancelProgressTimer();
            step = 4;
            // The same word is asked again, so its answer outlives resetJob.
            String answer = jobValue;
            resetJob();
            jobValue = answer;
            beginJob();
            break;

        default:
            return;
        }
    }

	/**
	 * Also used by case 31 to rerun the same word. It resets every per-job counter, and the
	 * previous word's status line is drawn first.
	 */
	public final void resetJob() {
        showLastJobStatus();
		// The old buttons are removed and the entry areas hidden, so nothing can be tapped until
		// layoutLetters runs again.
		lettersLayout.removeAllViews();
        enterArea.setVisibility(View.GONE);
        enterError.setVisibility(View.GONE);
		jobValue = "";
		if (AppVariables.currentMethod.firstLetterError)
			errorPos = 0;
		else
			errorPos = -1;
		// With firstLetterError, errorPos starts at 0 and errorCount at 1, so a wrong tap on the first
		// letter adds nothing more. Without it they start at -1 and 0.
		errorCount = errorPos + 1;
		letterPos = 0;
		progress = 0;
		timeUp = 0;
		jobFinished = false;

		// The bar is zeroed and set back to green, and the old drawable's bounds are copied so the
		// new one draws at the same size.
		timeBar.setProgress(0);
		Drawable tmpDrawable = timeBar.getProgressDrawable();
		Rect rcTmp = tmpDrawable.getBounds();
        timeBar.setProgressDrawable(greenBar);
		tmpDrawable = timeBar.getProgressDrawable();
		tmpDrawable.setBounds(rcTmp);
		timeBar.setProgress(progress);

        LayoutInflater inflater = getLayoutInflater();

        // The calculate_item placeholder fills the letters area until layoutLetters clears it.
        View newView = inflater.inflate(R.layout.calculate_item, lettersLayout, false);
        lettersLayout.addView(newView);
	}

	/**
	 * Tasks, speech and the database are all closed together before the activity ends.
	 */
	public void resetSession() {
        cancelTasks();
        AppVariables.stopSpeech();
        AppVariables.closeDatabase();
	}

    /**
     * Creates progress dialog window for the given operation
     *
     * @param condition operation code
     */
    public void showJobDialog(int condition) {
        // A new dialog is built on each call; cancelLoader dismisses the one held in
        // progressDialog.
        progressDialog = new ProgressDialog(this);

        progressDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInt) {
                // The platform's alertTitle view is found by name so the title can use the app
                // typeface.
                int id = getApplicationContext().getResources().getIdentifier("alertTitle", "id", "android");
                TextView dialogTitleView = ((AlertDialog) dialogInt).findViewById(id);
                dialogTitleView.setTypeface(AppVariables.typeface);
            }
        });

        // The title names the side that is on screen, matching the job context menu header.
        if (learnMode == 0)
            progressDialog.setTitle(AppVariables.selectedWord.word);
        else
            progressDialog.setTitle(AppVariables.selectedWord.translation);

        // 30 and 31 only show a spinner with a Cancel button. 32 and 33 add a Yes button that
        // starts the matching action.
        switch (condition) {
        case 30:
            progressDialog.setMessage(getResources().getString(R.string.cm_job_word_off));
            break;

        case 31:
            progressDialog.setMessage(getResources().getString(R.string.cm_job_word_on));
            break;

        case 32:
            progressDialog.setMessage(getResources().getString(R.string.cm_job_word_off));
            // Yes closes this dialog, drops any loader, and starts operation 30 with a spinner of
            // its own.
            progressDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.bt_yes),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            cancelLoader(10);
                            startTask(30, 10);
                        }
                    });
            break;

        case 33:
            progressDialog.setMessage(getResources().getString(R.string.cm_job_word_on));
            progressDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.bt_yes),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            cancelLoader(10);
                            startTask(31, 10);
                        }
                    });
            break;
        }
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

        // Cancel and back both close the dialog and drop the loader. The action then never reaches
        // onTaskResult.
        progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.bt_cancel),
                new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                cancelLoader(10);
            }
        });

        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                cancelLoader(10);
            }
        });

        progressDialog.show();
        dialogShown = true;
    }

	/**
	 * Codes of 10 or more also close the dialog. Any held loader is always cancelled and unlinked.
	 */
	public void cancelLoader(int operation) {
		if (operation >= 10)
            dismissDialog();
        if (loadTask != null) {
			loadTask.cancel(false);
			loadTask.activity = null;
			loadTask = null;
		}
	}

	/**
	 * dialogShown is cleared even when no dialog is held.
	 */
	public void dismissDialog() {
		if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
		}
        dialogShown = false;
	}


	/**
	 * Reads the current ThemeColors and ThemeStyles into the views and reloads the four timer
	 * drawables, so it runs again after each theme change.
	 */
	public final void applyColors(){
        this.jobLayout.setBackgroundColor(getResources().getColor(ThemeColors.dividerColor));
        this.lettersScroll.setBackgroundColor(getResources().getColor(ThemeColors.buttonColor));
        this.lastJobLayout.setBackgroundColor(getResources().getColor(ThemeColors.hintColor));
        this.statusBarLayout.setBackgroundColor(getResources().getColor(ThemeColors.selectedColor));

        this.enterArea.setBackgroundColor(getResources().getColor(ThemeColors.headerColor));
        this.enterArea.setTextColor(getResources().getColor(ThemeColors.statusColor));
        this.enterError.setBackgroundColor(getResources().getColor(ThemeColors.footerColor));
        this.enterError.setTextColor(getResources().getColor(ThemeColors.iconTintColor));
        this.statusBar.setBackgroundColor(getResources().getColor(ThemeColors.selectedColor));
        this.statusJob.setBackgroundColor(getResources().getColor(ThemeColors.selectedTextColor));
        this.statusLastJob.setBackgroundColor(getResources().getColor(ThemeColors.errorColor));
        this.lastJob.setBackgroundColor(getResources().getColor(ThemeColors.hintColor));
         rowColors[0] = getString(ThemeStyles.primaryStyle);
         rowColors[1] = getString(ThemeStyles.secondaryStyle);
		// These drawables are compared by identity in ProgressTask, so a reload here changes which
		// one counts as current.
		redBar = getResources().getDrawable(R.drawable.pbred);
		greenBar = getResources().getDrawable(R.drawable.pbgreen);
		yellowBar = getResources().getDrawable(R.drawable.pbyellow);
		magentaBar = getResources().getDrawable(R.drawable.pbmagenta);
	}

    public void updateStatusBars() {
		scaleTextSize(statusBar, R.dimen.status_bar_text_size, 1.7f, 1.0f);
		// The second line appears only when repeatLearned is set. Each pair reads as the first
		// value over the first value plus dueInOtherDicts or dueLaterInOtherDicts.
		statusBar.setText(Html.fromHtml(new StringBuilder("<font color=\"#D0D0D0\">")
				.append(getString(R.string.status_bar_count_ok))
                .append("</font><font color=\"#00FFFF\"><b>")
				.append(AppVariables.countOk)
				.append("</b></font><font color=\"#D0D0D0\"> ")
				.append(getString(R.string.status_bar_count))
                .append("</font><font color=\"#FFD800\"><b>")
				.append(AppVariables.jobsLeft)
                .append("</b></font><font color=\"#D0D0D0\"> ")
				.append(getString(R.string.status_bar_count_errors))
				.append("</font><font color=\"#FF7F7F\"><b>")
				.append(AppVariables.countErrors)
                .append("</b></font><font color=\"#D0D0D0\"> ")
				.append(getString(R.string.status_bar_dict_ok))
                .append("</font><font color=\"#4CFF00\"><b>")
				.append(AppVariables.learnedCount)
                .append("</b></font><font color=\"#D0D0D0\">/</font><font color=\"#D0D0D0\"><b>")
				.append(AppVariables.dictWordCount)
                .append("</b></font>")
				.append(AppVariables.currentMethod.repeatLearned ?
						new StringBuilder("<br><font color=\"#D0D0D0\"> ")
                                .append(getString(R.string.status_bar_dict_repeat))
                                .append("</font><font color=\"#FF7F7F\"><b>")
								.append(AppVariables.dueCount)
								.append("/")
								.append(AppVariables.dueCount + AppVariables.dueInOtherDicts)
								.append("</b></font><font color=\"#D0D0D0\"> ")
                                .append(getString(R.string.status_bar_repeat_queue))
								.append("</font><font color=\"#FF84EE\"><b>")
								.append(AppVariables.dueLaterCount)
								.append("/")
								.append(AppVariables.dueLaterCount + AppVariables.dueLaterInOtherDicts)
								.append("</b></font>").toString() : ""
                ).toString()));
		// The selected word's line: with repeatLearned and a nonzero repeatCount it shows the
		// repeat_n4 label in green for 4, or the repeat label with the count otherwise. In every
		// other case it shows the ball count. The error count follows.
		if (AppVariables.selectedWord != null) {
			scaleTextSize(statusJob, R.dimen.status_bar_text_size, 1.7f, 1.0f);
			statusJob.setText(Html.fromHtml(new StringBuilder("<i>")
					.append(AppVariables.currentMethod.repeatLearned && AppVariables.selectedWord.repeatCount != 0 ?
                            (AppVariables.currentMethod.repeatLearned && AppVariables.selectedWord.repeatCount == 4 ?
                                    new StringBuilder("<font color=\"#00F000\"> <b>")
                                    .append(getString(R.string.status_bar_job_repeat_n4)).toString() :
                                    new StringBuilder("<font color=\"#FFFC7C\"> ")
                                    .append(getString(R.string.status_bar_job_repeat))
                                    .append("</font><font color=\"#000000\"><b>")
                                    .append(AppVariables.selectedWord.repeatCount).toString()
                            ) : new StringBuilder("<font color=\"#202020\"> ")
                                    .append(getString(R.string.status_bar_job_ball))
                                    .append("</font><font color=\"#0026FF\"><b>")
                                    .append(AppVariables.selectedWord.ballCount).toString())
					.append("</b></font>")
                    .append("<font color=\"#202020\"> ")
                    .append(getString(R.string.status_bar_job_err))
                    .append("</font><font color=\"#f00000\"><b>")
                    .append(AppVariables.selectedWord.errorCount).append(" ")
                    .append("</b></font>")
                    .append("</i>")
                    .toString()));
		}

        // The previous word, held in emptyWord, gets the same line in statusLastJob, only in a
        // darker grey.
        if (AppVariables.emptyWord != null) {
            scaleTextSize(statusLastJob, R.dimen.status_bar_text_size, 1.7f, 1.0f);
            statusLastJob.setText(Html.fromHtml(new StringBuilder("<i>")
                    .append(AppVariables.currentMethod.repeatLearned && AppVariables.emptyWord.repeatCount != 0 ?
                            (AppVariables.currentMethod.repeatLearned && AppVariables.emptyWord.repeatCount == 4 ?
                                    new StringBuilder("<font color=\"#00F000\"> <b>")
                                            .append(getString(R.string.status_bar_job_repeat_n4)).toString() :
                                    new StringBuilder("<font color=\"#FFFC7C\"> ")
                                            .append(getString(R.string.status_bar_job_repeat))
                                            .append("</font><font color=\"#000000\"><b>")
                                            .append(AppVariables.emptyWord.repeatCount).toString()
                            ) : new StringBuilder("<font color=\"#101010\"> ")
                                    .append(getString(R.string.status_bar_job_ball))
                                    .append("</font><font color=\"#0026FF\"><b>")
                                    .append(AppVariables.emptyWord.ballCount).toString())
                    .append("</b></font>")
                    .append("<font color=\"#101010\"> ")
                    .append(getString(R.string.status_bar_job_err))
                    .append("</font><font color=\"#f00000\"><b>")
                    .append(AppVariables.emptyWord.errorCount).append(" ")
                    .append("</b></font>")
                    .append("</i>")
                    .toString()));
        }
    }

    /**
     * Making answer failed and opening word in enterError window
     *
     */
	public void revealWord(boolean long_short) {
        if(long_short)
            AppVariables.selectedWord.marked = true;
        // Setting errorPos to the word length shows the whole answer in the error area. A false
        // argument shows it without setting marked on the word.
        errorPos = jobValue.length();
        showErrorHint();
	}

	/**
	 * Countdown for one job. params[0] is the length in seconds and params[1] the starting
	 * percentage. Progress goes to the bar on the UI thread.
	 */
	public static class ProgressTask extends AsyncTask <Integer, Integer, Void> {
		public MethSpelling activity;

		@Override
		public void onPreExecute() {
			super.onPreExecute();

			if (activity != null && activity.timeBar != null)
				activity.timeBar.setProgress(0);		
		}

		@Override
		public Void doInBackground(Integer ... params) {
			try {
				// The loop ticks every 200 ms, five ticks per second. Example: 5 seconds and a
				// start of 40 give ticks 10 to 24 of 25, publishing 40, 44, up to 96.
				for (int i = (params[1] * params[0] * 5 / 100); i < params[0] * 5; i++) {
					TimeUnit.MILLISECONDS.sleep(200);
					if (isCancelled())
						return null;
					publishProgress(i * 100 / (params[0] * 5));
				}
			} catch (InterruptedException iex) {
				iex.printStackTrace();
			}
			// 100 is published once the loop ends, whether it ran out or was interrupted. A
			// cancelled task returns early and publishes nothing more.
			if (params[0] > 0) {
				publishProgress(100);
			}
			return null;
		}

		@Override
		public void onPostExecute(Void result) {
			super.onPostExecute(result);

			// time is up
			try {
				if (activity != null) {
					// A cancelled task does not get onPostExecute, so a job left through
					// cancelProgressTimer is never marked as timed out.
					activity.timeUp = 1;
					// timeUp 1 marks the timeout that layoutLetters checks. This reveal does not set
					// marked on the word.
					if(AppVariables.currentMethod.showAnswer)
						activity.revealWord(false);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}

		}

        @Override
        public void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);

            try {
                if (activity != null && activity.timeBar != null)
                    if (activity.timeBar.getProgress() != values[0]) {
                        Rect rcTmp;
                        Drawable tmpDrawable = activity.timeBar.getProgressDrawable();
                        if (values[0] <= 55 && tmpDrawable != activity.greenBar) {
                            activity.timeBar.setProgress(0);
                            tmpDrawable = activity.timeBar.getProgressDrawable();
                            rcTmp = tmpDrawable.getBounds();
                            activity.timeBar.setProgressDrawable(activity.greenBar);
                            tmpDrawable = activity.timeBar.getProgressDrawable();
                            tmpDrawable.setBounds(rcTmp);
                        } else if (values[0] > 55 && values[0] <= 88  && tmpDrawable != activity.yellowBar) {
                            activity.timeBar.setProgress(0);
                            tmpDrawable = activity.timeBar.getProgressDrawable();
                            rcTmp = tmpDrawable.getBounds();
                            activity.timeBar.setProgressDrawable(activity.yellowBar);
                            tmpDrawable = activity.timeBar.getProgressDrawable();
                            tmpDrawable.setBounds(rcTmp);
                        } else if (values[0] > 88 && values[0] < 100) {
                            if (tmpDrawable != activity.redBar) {
                                activity.timeBar.setProgress(0);
                                tmpDrawable = activity.timeBar.getProgressDrawable();
                                rcTmp = tmpDrawable.getBounds();
                                activity.timeBar.setProgressDrawable(activity.redBar);
                                tmpDrawable = activity.timeBar.getProgressDrawable();
                                tmpDrawable.setBounds(rcTmp);
                            }
                        } else if (values[0] == 100) {
                            if (tmpDrawable != activity.magentaBar) {
                                activity.timeBar.setProgress(0);
                                tmpDrawable = activity.timeBar.getProgressDrawable();
                                rcTmp = tmpDrawable.getBounds();
                                activity.timeBar.setProgressDrawable(activity.magentaBar);
                                tmpDrawable = activity.timeBar.getProgressDrawable();
                                tmpDrawable.setBounds(rcTmp);
                            }
                        }
                        activity.timeBar.setProgress(values[0]);
                    }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
	}

	/**
	 * Заполняет исходными данными приложение и обеспечивает воспроизведение звука
	 * а также оформляет данные, подготовленные к отображению.
	 */
	public static class LoadTask extends AsyncTask<Integer, Integer, Object> {
		public MethSpelling activity;
		/**
		 * The direction for the job: learnMode when the task starts, then learnDirection, or a
		 * random 0 or 1 when that is 2. onPostExecute copies it back for result 1.
		 */
		public int mode;
        /**
         * The stripped answer built in case 1, copied to jobValue for result 1.
         */
        public String text = "";

        /**
         * Selects the next usable dictionary and loads its words.
         *
         * @param moveNext move to the dictionary after the last used one
         * @param reload   reinitialize the dictionary statistics
         * @return loaded words
         */
        public final ArrayList<SessionState> selectDictionary(boolean moveNext, boolean reload) {
            ArrayList<SessionState> loadedEntries = new ArrayList<>();
            // Returns an empty list when there are no groups or the task is cancelled.
            int iLength = AppVariables.groupList.size();
            if (iLength > 0) {
                int iPos;
                for (iPos = 0; iPos < iLength; iPos++) {
                    if (isCancelled()) return loadedEntries;
                    if (AppVariables.lastDictId == AppVariables.groupList.get(iPos).id) break;
                }
                // If lastDictId is not in the list, the search starts at index 0.
                if (iPos >= iLength) iPos = 0;

                // Each group is tried at most once. With moveNext the index advances before the
                // check, so the search begins after the last used dictionary. Without it the
                // current one is checked first. Only selected groups are loaded.
                for (; iLength > 0; iLength--) {
                    if (isCancelled()) return loadedEntries;
                    // Example with three groups and the last used at index 1: with moveNext the
                    // order is 2, 0, 1; without it, 1, 2, 0.
                    if (moveNext) iPos++;
                    if (iPos >= AppVariables.groupList.size()) iPos = 0;

                    if (AppVariables.groupList.get(iPos).selected) {
                        AppVariables.currentDict = AppVariables.groupList.get(iPos);

                        // The stats, category and word loading steps share one transaction. Each
                        // cancel check between them ends it with finishTransaction and returns,
                        // and commitTransaction runs only after loadWords.
                        AppVariables.dbHelper.db.beginTransaction();
                        // Stats are rebuilt only when the group differs from the method's openedDictId
                        // or a reload is asked for. Setting lastWordId to -1 then lets any word be
                        // picked first.
                        if (AppVariables.currentMethod.openedDictId != AppVariables.currentDict.id || reload) {
                            AppVariables.dbHelper.initStats(AppVariables.currentDict.id, AppVariables.selectedIndex);
                            AppVariables.currentMethod.openedDictId = AppVariables.currentDict.id;
                            AppVariables.currentMethod.lastWordId = -1;
                            if (AppVariables.currentMethod.repeatLearned)
                                AppVariables.computeTotals(AppVariables.currentDict.id);
                        }

                        if (isCancelled()) {
                            AppVariables.dbHelper.finishTransaction();
                            return loadedEntries;
                        }

                        // Category flags are rewritten only for groups with selected categories,
                        // and only after a change or on reload.
                        if (AppVariables.currentDict.hasSelectedCategories && (AppVariables.currentDict.hasChangedCategories || reload)) {
                            AppVariables.dbHelper.updateCategoryFlags(AppVariables.currentDict.id, AppVariables.selectedIndex, false);
                            AppVariables.currentDict.hasChangedCategories = false;
                        }

                        if (isCancelled()) {
                            AppVariables.dbHelper.finishTransaction();
                            return loadedEntries;
                        }

                        // With repeatLearned, the stored day is updated when it differs from
                        // today.
                        if (AppVariables.currentMethod.repeatLearned && AppVariables.julianDay != AppVariables.todayJulianDay())
                            AppVariables.updateTodayJulian();

                        if (isCancelled()) {
                            AppVariables.dbHelper.finishTransaction();
                            return loadedEntries;
                        }

                        // readyCount, reset to 0 by case 1 before the search, is read after this
                        // load to decide whether the group is usable.
                        loadedEntries = AppVariables.dbHelper.loadWords(
                                AppVariables.currentDict.id,
                                AppVariables.selectedIndex,
                                AppVariables.currentDict.hasSelectedCategories,
                                this);
                        AppVariables.dbHelper.commitTransaction();

                        if (isCancelled()) return loadedEntries;

                        // The search stops at the first group that left readyCount above zero.
                        // lastDictId is written to prefs only when it changed.
                        if (AppVariables.readyCount > 0) {
                            if (AppVariables.lastDictId != AppVariables.currentDict.id) {
                                try {
                                    // If the activity has been unlinked, this write throws and is
                                    // caught, leaving lastDictId as it was.
                                    activity.writeInt("p_last_dict_id", AppVariables.currentDict.id);
                                    AppVariables.lastDictId = AppVariables.currentDict.id;
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                            return loadedEntries;
                        }
                    }
                    if (!moveNext) iPos++;
                }
            }
            return loadedEntries;
        }

		@Override
		public void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		public Object doInBackground(Integer... params) {
            try {
                // An unlinked task returns -1 without loading.
                if (activity == null) return -1;
                mode = activity.learnMode;
            } catch (Exception ex) {
                ex.printStackTrace();
                return -1;
            }

            switch (params[0]) {
                case 1:
                    long started = System.currentTimeMillis();
                    Random random = new Random();
                    ArrayList<SessionState> loadedEntries;

                    // The previous word's sound plays first for mode and then for the other
                    // direction.
                    AppVariables.playWordSound(AppVariables.emptyWord, mode, true);
                    if (mode == 0)
                        AppVariables.playWordSound(AppVariables.emptyWord, 1, true);
                    else
                        AppVariables.playWordSound(AppVariables.emptyWord, 0, true);

                    // Counters and both lists are replaced before loading, so an empty result
                    // leaves wordListA empty for beginJob.
                    AppVariables.readyCount = 0;
                    AppVariables.wordListA = new ArrayList<>();
                    AppVariables.dictionaryItems = new ArrayList<>();

                    boolean appendGroups;
                    // An empty groupList (first start, or cleared by resumeFromSettings) is
                    // reloaded with the method's pass score and difficulty limit. appendGroups
                    // then forces selectDictionary to rebuild stats.
                    if (AppVariables.groupList.size() == 0) {
                        AppVariables.currentDict = null;
                        AppVariables.groupList = AppVariables.dbHelper.loadDictionaries(AppVariables.selectedIndex, AppVariables.currentMethod.passScore, AppVariables.currentMethod.difficultErrorCount, this);
                        appendGroups = true;
                    } else
                        appendGroups = false;

                    if (isCancelled()) return -1;

                    // A jobsLeft of 0 starts a new lesson. The current group keeps its
                    // totals, the next dictionary is taken with a full reload, and the counter is
                    // reset to jobsPerLesson.
                    if (AppVariables.jobsLeft == 0) {
                        // The finished group's due counts are stored on it before the next group
                        // is chosen.
                        if (AppVariables.currentDict != null) {
                            AppVariables.currentDict.dueCount = AppVariables.dueCount;
                            AppVariables.currentDict.laterCount = AppVariables.dueLaterCount;
                        }
                        loadedEntries = selectDictionary(true, true);
                        AppVariables.jobsLeft = AppVariables.currentMethod.jobsPerLesson;
                    } else
                        loadedEntries = selectDictionary(false, appendGroups);

                    if (isCancelled()) return -1;
                    // With no ready words, 1 is still returned, and beginJob then opens dictionary
                    // selection or ends the session.
                    if (AppVariables.readyCount == 0) return 1;

                    int iPos0;
                    boolean noMatch;

                    // When repeatLearned is set and dueCount lies between 1 and a fifth of
                    // readyCount (for example 1 to 10 out of 50), the first unseen word other than
                    // the previous one is taken. If either count is 1, the previous word is
                    // allowed. If no word qualifies, index 0 stays.
                    if (AppVariables.currentMethod.repeatLearned && AppVariables.dueCount > 0 && AppVariables.dueCount <= AppVariables.readyCount / 5) {
                        iPos0 = 0;
                        for (int i1 = 0; i1 < AppVariables.readyCount; i1++) {
                            if (loadedEntries.get(i1).repeatStatus == 0 && (loadedEntries.get(i1).wordId != AppVariables.currentMethod.lastWordId || (AppVariables.dueCount == 1 || AppVariables.readyCount == 1))) {
                                iPos0 = i1;
                                break;
                            }
                        }
                    } else {
                        // Example with readyCount 5: if the random index 3 holds the last asked
                        // word, index 0 is used. If index 0 is the repeat, index 1 is used. With
                        // one word it stays.
                        iPos0 = random.nextInt(AppVariables.readyCount);

                        if (loadedEntries.get(iPos0).wordId == AppVariables.currentMethod.lastWordId) {
                            if (iPos0 <= 0) {
                                if (AppVariables.readyCount > 1)
                                    iPos0 = 1;
                            } else
                                iPos0 = 0;
                        }
                    }
                    // Stored so the next pick can avoid the same word.
                    AppVariables.currentMethod.lastWordId = loadedEntries.get(iPos0).wordId;

                    AppVariables.selectedWord = new SessionState(loadedEntries.get(iPos0));

                    // learnDirection 0 or 1 fixes the direction; 2 picks one at random for each
                    // job.
                    mode = AppVariables.currentMethod.learnDirection;
                    if (mode == 2)
                        mode = random.nextInt(2);

                    AppVariables.randomizeSelection(AppVariables.selectedWord);
                    AppVariables.playWordSound(AppVariables.selectedWord, mode, false);

                    // The selected word is the first entry of wordListA. The letter loop later
                    // skips it by wordId because index -1 already covers it.
                    AppVariables.wordListA.add(new SessionState(AppVariables.selectedWord));

                    for (int i = 0; i < loadedEntries.size(); i++) {
                        if (isCancelled()) return -1;
                        // wordListA holds at most 9 entries: the selected word plus up to 8 others
                        // for extra letters.
                        if (AppVariables.wordListA.size() >= 9) break;
                        if (loadedEntries.get(i).wordId != AppVariables.selectedWord.wordId) {
                            noMatch = true;
                            ArrayList<String> dictLine = new ArrayList<>();
                            // A candidate is skipped when containsAnyIgnoreCase matches any key
                            // already in wordListA against the parts of its split key.
                            AppVariables.splitToList(this.wordKey(loadedEntries.get(i)), dictLine);

                            for (int ii = 0; ii <= AppVariables.wordListA.size() - 1; ii++) {
                                if (isCancelled()) return -1;
                                if (AppVariables.containsAnyIgnoreCase(this.wordKey(AppVariables.wordListA.get(ii)), dictLine))
                                    noMatch = false;
                            }
                            if (noMatch) {
                                AppVariables.randomizeSelection(loadedEntries.get(i));
                                AppVariables.wordListA.add(new SessionState(loadedEntries.get(i)));
                            }
                        }
                    }

                    int iLength = 0;
                    String s = "";
                    // Index -1 stands for the selected word itself, so all of its letters enter
                    // the pool before any other word's. Its stripped text becomes the answer
                    // handed to jobValue. With mode 0 the job shows word, so the letters come
                    // from translation, and the other way round.
                    for (int ii = -1; ii < AppVariables.wordListA.size(); ii++) {
                        if (ii == -1) {
                            if (mode != 0)
                                s = AppVariables.stripNotes(AppVariables.selectVariant(AppVariables.selectedWord.word, AppVariables.selectedWord.wordVariant));
                            else
                                s = AppVariables.stripNotes(AppVariables.selectVariant(AppVariables.selectedWord.translation, AppVariables.selectedWord.translationVariant));

                            text = s;
                        } else {
                            if (AppVariables.wordListA.get(ii).wordId == AppVariables.selectedWord.wordId)
                                continue;

                            if (mode != 0)
                                s = AppVariables.stripNotes(AppVariables.selectVariant(AppVariables.wordListA.get(ii).word, AppVariables.wordListA.get(ii).wordVariant));
                            else
                                s = AppVariables.stripNotes(AppVariables.selectVariant(AppVariables.wordListA.get(ii).translation, AppVariables.wordListA.get(ii).translationVariant));
                        }
                        // Each character becomes one item, upper- or lower-cased by capitalLetters
                        // so the pool and the tapped letter compare alike.
                        for (int i3 = 0; i3 < s.length(); i3 += 1) {
                            NamedItem tempItem = new NamedItem();
                            tempItem.name = (i3 + 1 < s.length() ? s.substring(i3, i3 + 1) : s.substring(i3));
                            if (AppVariables.currentMethod.capitalLetters)
                                tempItem.name = tempItem.name.toUpperCase();
                            else
                                tempItem.name = tempItem.name.toLowerCase();
							// Here noMatch becomes true when the letter is already in the pool, so
							// only new letters are added.
							noMatch = false;
							for (int i2 = 0; i2 <= AppVariables.dictionaryItems.size()-1; i2++) {
								if (tempItem.name.equalsIgnoreCase(AppVariables.dictionaryItems.get(i2).name)) {
									noMatch = true;
									break;
								}
							}
							if (!noMatch) AppVariables.dictionaryItems.add(tempItem);
                            // Letters from other words stop once the pool reaches (extraLettersPercent + 100)
                            // percent of the answer's distinct letters and holds at least
                            // variantCount. With 6 distinct answer letters, extraLettersPercent 50 and variantCount
                            // 8, that cap is 9 items. The ii > -1 test keeps the answer's own
                            // letters from ever being cut short.
                            if (ii > -1 && (AppVariables.dictionaryItems.size() >= (AppVariables.currentMethod.extraLettersPercent+100)*iLength/100) && AppVariables.dictionaryItems.size() >= AppVariables.currentMethod.variantCount)
                                break;
                        }
                        // iLength is the number of distinct letters in the answer. Example:
                        // "banana" gives 3. With extraLettersPercent 100 and variantCount 5, other
                        // words add letters until the pool has 6.
                        if (ii == -1) iLength = AppVariables.dictionaryItems.size();
                        // This check also runs right after the answer. With 6 distinct answer
                        // letters, extraLettersPercent 0 and variantCount 4, the pool stops there
                        // with no extra letters.
                        if ((AppVariables.dictionaryItems.size() >= (AppVariables.currentMethod.extraLettersPercent + 100) * iLength / 100) && AppVariables.dictionaryItems.size() >= AppVariables.currentMethod.variantCount)
                            break;
                    }

                    // The pool is sorted by NameComparator before the buttons are built, so button
                    // order comes from the comparator rather than from the answer.
                    Collections.sort(AppVariables.dictionaryItems, new NameComparator(this));

                    // started now holds the whole seconds spent loading.
                    started = (((System.currentTimeMillis() - started) / 1000));

                    try {
                        // Only the remaining pause is slept. Example: a pause of 4 with 1 second
                        // already spent gives 15 ticks of 200 ms, 3 seconds.
                        if ((int)started < params[1]) {
                            for (int ii= 0; ii < (params[1]-(int)started) * 5; ii++) {
                                TimeUnit.MILLISECONDS.sleep(200);
                                if (isCancelled()) return -1;
                            }
                        }

                        // A further wait of up to 50 ticks (10 seconds) while the job view is held
                        // or audio is busy. It ends at once if the activity is unlinked.
                        for (int ii = 0; ii < 50; ii++) {
                            if (activity == null || !activity.pressed && !AppVariables.isAudioBusy()) break;
                            TimeUnit.MILLISECONDS.sleep(200);
                            if (isCancelled()) return -1;
                        }
                    } catch (InterruptedException iex) {
                        iex.printStackTrace();
                    }
                    return 1;

                case 2:
                    try {
                        // Same rule as beginJob and showExample: 0 selects the example
                        // text and 1 the exampleTranslation one.
                        int selType = AppVariables.currentMethod.exampleMode != 2 && (AppVariables.currentMethod.exampleMode != 1 || mode != 0) ? 1 : 0;

                        // selType 0 plays the example's sound and 1 the translation's. Its return
                        // decides whether busy audio may extend the wait below.
                        boolean initSound = AppVariables.playExampleSound(AppVariables.selectedWord, selType, true);

                        // The full pause is slept here, with no load time to subtract.
                        for (int ii = 0; ii < params[1] * 5; ii++) {
                            TimeUnit.MILLISECONDS.sleep(200);
                            if (isCancelled()) return -1;
                        }

                        for (int ii = 0; ii < 50; ii++) {
                            if (activity == null || !activity.pressed && !(initSound && AppVariables.isAudioBusy()))
                                break;
                            TimeUnit.MILLISECONDS.sleep(200);
                            if (isCancelled()) return -1;
                        }
                    } catch (InterruptedException iex) {
                        iex.printStackTrace();
                    }
                    return 2;

                case 3:
                    try {
                        // The shown side plays first and the other side after the pause. Audio
                        // holds the final wait only when the first sound started and the pause is
                        // above 0.
                        boolean initSound = AppVariables.playWordSound(AppVariables.selectedWord, mode, true);

                        for (int ii = 0; ii < params[1] * 5; ii++) {
                            TimeUnit.MILLISECONDS.sleep(200);
                            if (isCancelled()) return -1;
                        }
                        if (mode == 0)
                            AppVariables.playWordSound(AppVariables.selectedWord, 1, false);
                        else
                            AppVariables.playWordSound(AppVariables.selectedWord, 0, false);

                        for (int ii = 0; ii < 50; ii++) {
                            if (activity == null || !activity.pressed && !(initSound && AppVariables.isAudioBusy() && params[1] > 0))
                                break;
                            TimeUnit.MILLISECONDS.sleep(200);
                            if (isCancelled()) return -1;
                        }
                    } catch (InterruptedException iex) {
                        iex.printStackTrace();
                    }
                    return 3;

                case 9:
                    // params[0] is 9 here. The ball count is zeroed and the error count kept, and
                    // the repeat count and dat are cleared on the local copy when it belongs to
                    // the current dictionary.
                    if (activity != null && AppVariables.currentDict != null && activity.contextWordId >= 0) {
                        try {
                            AppVariables.dbHelper.resetStats(AppVariables.currentDict.id, AppVariables.selectedIndex, -1, activity.contextWordId, params[0]);

                            if (AppVariables.selectedWord.dictId == AppVariables.currentDict.id) {
                                if (params[0] == 31 || (params[0] == 9 && AppVariables.selectedWord.ballCount > 0))
                                    AppVariables.selectedWord.ballCount = 0;
                                if (params[0] != 9) AppVariables.selectedWord.errorCount = 0;
                                AppVariables.selectedWord.repeatCount = 0;
                                AppVariables.selectedWord.dat = 0;
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                    return params[0];
                // Marks the context word learned in the database. onTaskResult then loads a new
                // job.
                case 30: // turn the word off
                    if (activity != null && AppVariables.currentDict != null && activity.contextWordId >= 0) {
                        try {
                            AppVariables.dbHelper.markWordLearned(AppVariables.currentDict.id, AppVariables.selectedIndex, activity.contextWordId);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                    return 30;

                case 31:
                    // The marks are cleared before the reset, so the rerun job draws the error
                    // hint instead of the revealed answer. With params[0] 31, both ball and error
                    // counts are zeroed.
                    AppVariables.selectedWord.marked = false;
                    AppVariables.selectedWord.failed = false;
                    if (activity != null && AppVariables.currentDict != null && activity.contextWordId >= 0) {
                        try {
                            AppVariables.dbHelper.resetStats(AppVariables.currentDict.id, AppVariables.selectedIndex, -1, activity.contextWordId, params[0]);

                            if (AppVariables.selectedWord.dictId == AppVariables.currentDict.id) {
                                if (params[0] == 31 || (params[0] == 9 && AppVariables.selectedWord.ballCount > 0))
                                    AppVariables.selectedWord.ballCount = 0;
                                if (params[0] != 9) AppVariables.selectedWord.errorCount = 0;
                                AppVariables.selectedWord.repeatCount = 0;
                                AppVariables.selectedWord.dat = 0;
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                    return params[0];

                // -1 makes onTaskResult do nothing.
                default:
                    return -1;
            }
        }

		@Override
		public void onPostExecute(Object args) {
			super.onPostExecute(args);

			try {
				// Only result 1 carries a new direction and answer. Other results leave learnMode
				// and jobValue as they are, which is what case 31 relies on.
				if ((int)args == 1) {
					activity.learnMode = mode;
					activity.jobValue = text;
				}
				// With the activity unlinked this throws and is caught, and the result is dropped.
				activity.onTaskResult((int)args);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

        /**
         * Builds the word;translation text that case 1 splits and compares when filtering extra
         * words.
         */
        public final String wordKey(SessionState word){
            if(AppVariables.currentMethod.useWordVariants==true)
                return word.word + ";" + word.translation;
            // Unless useWordVariants is set, semicolons inside each text become commas, so the key holds
            // only the one ';' placed between word and translation.
            return word.word.replace(";", ",") + ";" + word.translation.replace(";", ",");
        }
	}
}
