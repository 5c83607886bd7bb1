/*
 * Runs a timed multiple-choice drill in which one word, or its translation, is shown and the user
 * taps the matching row among several variant rows. Each round moves through numbered steps:
 * nextJob starts JobTask at step 1, which loads candidate words off the UI thread and fills
 * AppVariables.wordListA. Each JobTask result comes back through onStepDone, which advances to the
 * example step (2), then the job step (3), then shows the variants and starts the ProgressTask
 * countdown (step 4). Both tasks sit in static fields, so they outlive a recreated activity and
 * are pointed back at the new instance through their activity field. Context-menu actions reuse
 * the same path with steps 9, 30 and 31 to change a word's stored state.
 */
package com.lorronia.bxla.activity.methods;

import android.app.AlertDialog;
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
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import app.ui.ScalableActivity;
import app.dictionary.db.DictionaryDatabase;
import app.settings.SessionState;
import app.ui.theme.ThemeColors;
import app.ui.theme.ThemeStyles;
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

public class MethVariant extends ScalableActivity {

    /**
     * Shared countdown task. An AsyncTask can execute only once, so cancelTimer nulls this field
     * and startTimer then builds a fresh instance for the next job.
     */
    public static ProgressTask progressTask;
    /**
     * Current step task. stopJob and cancelTasks null it after cancelling, which is what lets the
     * next startStep create and execute a new one.
     */
    public static JobTask jobTask;

    public TextView tvJob;
    public ProgressBar pbTime;
    public TextView tvStatusBar;
    public TextView tvStatusJob;
    public TextView tvStatusLastJob;
    public TextView tvLastJob;
    public LinearLayout llVariants;
    public LinearLayout llJob;
    public LinearLayout llLastJob;
    public LinearLayout llStatusBar;
    public ScrollView svVariants;

    /**
     * Menu id of the screen most recently opened from here, or -1 for none. It is saved across
     * recreation, and handleReturn reads it on the way back to decide what to reload.
     */
    public int lastIntent = -1;
    /**
     * True while a finger is down on tvJob. The JobTask wait loops poll it, so a step does not
     * advance while the word is being held.
     */
    public boolean touched = false;

    // 0 - idle
    // 1 - get task
    // 2 - show example
    // 3 - show job
    // 4 - show variants
    // 9 - hint
    //
    // 30 - word off
    // 31 - word on
    // 32 - word off dialog
    // 33 - word on dialog

    public int step = 0;
    /**
     * wordId captured when the job context menu is built. JobTask steps 9, 30 and 31 act on this
     * id and skip the database call when it is negative.
     */
    public int contextWordId = -1;
    public ProgressDialog progressDialog;
    /**
     * True while a step dialog is open. Swipe and scale handlers ignore input while it is set, and
     * onRestoreInstanceState uses it together with step ≥ 10 to reopen the dialog.
     */
    public Boolean dialogShown = false;
    public Drawable drawableRed;
    public Drawable drawableGreen;
    public Drawable drawableYellow;
    public Drawable drawableMagenta;
    /**
     * Two theme colour strings that alternate by row index parity. showVariants passes them to
     * Color.parseColor, so each must be a colour string that method accepts.
     */
    public String[] variantColors = new String[2];

    /**
     * Timer position in percent (0–100). onRestoreInstanceState restores it, and startTimer passes
     * it so ProgressTask resumes from that point instead of restarting.
     */
    public int progress = 0;
    /**
     * Set to 1 by ProgressTask.onPostExecute when time runs out. It is passed with every recorded
     * answer, and while it is 1 showVariants paints the correct row black when showAnswer is on.
     */
    public int timeUp = 0;
    /**
     * Set once the correct row is chosen, so any further taps are ignored until resetJobView
     * clears it for the next job.
     */
    public boolean answered = false;
    /**
     * 0 shows the word and asks for the matching row; any other value shows the translation
     * instead. JobTask step 1 picks it, choosing 0 or 1 at random when the method setting is 2.
     */
    public int learnDirection = 0;

    /**
     * Returning false lets the view's own touch handling run as well, including the long press
     * that opens the context menu registered on tvJob.
     */
    public View.OnTouchListener jobTouchListener = new View.OnTouchListener() {
        // action_down - learn or test ON
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            switch (motionEvent.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    touched = true;
                    // Under transcriptionMode 2 the job is redrawn in "S T" mode only while
                    // pressed and reverted on release. The step ≥ 3 check limits this to when a
                    // job is actually on screen.
                    if (learnDirection == 0 && AppVariables.currentMethod.transcriptionMode == 2 && step >=3) {
                        showJob(true);
                    }
                    if (step >= 3) {
                        // Each press replays the current word's sound in the active direction.
                        AppVariables.playWordSound(AppVariables.selectedWord, learnDirection, true);
                    }
                    break;
                }
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL: {
                    // CANCEL is treated like UP so touched cannot stay true; otherwise each
                    // JobTask wait would run its full 50 × 200 ms, which is 10 seconds.
                    touched = false;
                    if (learnDirection == 0 && AppVariables.currentMethod.transcriptionMode == 2 && step >=3) {
                        showJob(false);
                    }
                    break;
                }
            }
            return false;
        }
    };
    /**
     * Returning true consumes the whole gesture on tvLastJob. The previous word's sound always
     * plays with direction 0 here, whatever learnDirection is.
     */
    public View.OnTouchListener lastJobTouchListener = new View.OnTouchListener() {
        // action_down - last job label ON
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            switch (motionEvent.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    if (AppVariables.currentMethod.transcriptionMode == 2) {showLastJob(true);}
                    AppVariables.playWordSound(AppVariables.emptyWord, 0, true);
                    break;
                }
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL: {
                    if (AppVariables.currentMethod.transcriptionMode == 2) {showLastJob(false);}
                    break;
                }
            }
            return true;
        }
    };

    public boolean clickBusy = false;
    /**
     * Handles a tap on one variant row. Row view ids are the list index plus 1000, as set in
     * showVariants; for example, the third row has id 1002, which maps to wordListA index 2.
     */
    public View.OnClickListener variantClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // After the correct answer the next job is already starting, so late taps must not
            // record anything.
            if (answered) {
                return;
            }
            // The flag is set and cleared within this one call on the UI thread, which keeps a
            // re-entrant click from running the body twice.
            if (clickBusy) {
                return;
            }
            clickBusy = true;
            String method = "S T";
            // Mode string for redrawing a wrong row: "S T" normally, plain "S" when
            // transcriptionMode is 0.
            if (AppVariables.currentMethod.transcriptionMode == 0) {method = "S";}
            int id = view.getId() - 1000;
            int varId = AppVariables.wordListA.get(id).wordId;
            TextView tvVar = view.findViewById(R.id.tvVariant);
            // wrong variant chosen
            if (AppVariables.selectedWord.wordId != varId) {
                AppVariables.dbHelper.recordAnswer(
                        AppVariables.wordListA.get(id).dictId, 0,
                        AppVariables.selectedWord.wordId,
                        varId,
                        timeUp,
                        0
                );
                // The wrong row is redrawn with the extra mode text. The order of "P" and method
                // is reversed with learnDirection, matching how showVariants draws failed rows.
                if (learnDirection == 0){
                    AppVariables.showWord(
                            tvVar,
                            AppVariables.currentDict,
                            AppVariables.wordListA.get(id),
                            "P - " + method, AppVariables.currentMethod.variantAlignment,
                            false, true, false, "", -1, -1, 0
                    );
                } else {
                    AppVariables.showWord(
                            tvVar,
                            AppVariables.currentDict,
                            AppVariables.wordListA.get(id),
                            method + " - P", AppVariables.currentMethod.variantAlignment,
                            false, true, false, "", -1, -1, 0
                    );
                }
                // The failed flag lives on the list entry, so a later showVariants, after an
                // alignment change or a restore, draws this row the same way and disabled.
                AppVariables.wordListA.get(id).failed = true;
                view.setEnabled(false); // to disable double choose different variant
                updateStatusBar();
            } else {
                AppVariables.dbHelper.recordAnswer(
                        AppVariables.wordListA.get(id).dictId, 0,
                        AppVariables.selectedWord.wordId,
                        varId,
                        timeUp,
                        0
                );
                // The timer is cancelled before moving on. A cancelled AsyncTask does not run
                // onPostExecute, so it cannot set timeUp or mark a row on the next job.
                cancelTimer();
                answered = true;
                // Redraws tvLastJob with plain mode before nextJob puts this word's details into
                // the previous-job view.
                showLastJob(false);
                updateStatusBar();
                nextJob();
            }
            clickBusy = false;
        }
    };

    /**
     * Starts a background step. Codes of 10 and above also show a dialog. Codes 32 and 33 only ask
     * for confirmation and start no task; their Yes button calls startStep with 30 or 31. A task
     * is created only if none exists and executed only if still PENDING, so a running task is left
     * alone and only step changes. This is why callers run stopJob first. For example,
     * startStep(3, 2) runs a job-step task that waits about two seconds.
     */
    public void startStep(int stepBase, int idleSeconds) {
        if (stepBase >= 10) {showStepDialog(stepBase);}
        if (stepBase != 32 && stepBase != 33) {
            if (jobTask == null) {
                jobTask = new JobTask();
                jobTask.activity = this;
            }
            if (jobTask.getStatus() == AsyncTask.Status.PENDING) {
                jobTask.execute(stepBase, idleSeconds);
            }
        }
        // step is set even for 32 and 33, so the value 10 or higher lets onRestoreInstanceState
        // reopen the same dialog.
        step = stepBase;
    }

    /**
     * Shows the time bar only when jobTime is positive. ProgressTask runs jobTime × 5 ticks of 200
     * ms, so jobTime counts seconds. onCreate passes false, which only sets visibility; onStepDone
     * passes true to launch the countdown.
     */
    public void startTimer(boolean estimate) {
        if (AppVariables.currentMethod.jobTime > 0) {
            pbTime.setVisibility(View.VISIBLE);
            if (progressTask == null) {
                progressTask = new ProgressTask();
            }
            progressTask.activity = this;
            if (progressTask.getStatus() == AsyncTask.Status.PENDING && estimate) {
                // The count resumes from progress, which holds a percent restored from saved
                // state. The timer runs beside JobTask (hint, word off/on), not in execute()'s serial queue.
                progressTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, AppVariables.currentMethod.jobTime, progress);
            }
        } else {
            pbTime.setVisibility(View.GONE);
        }
    }

    /**
     * cancel(false) does not interrupt the thread; the background loops notice through isCancelled
     * within one 200 ms tick. Clearing activity keeps the old task from reaching this screen
     * afterwards.
     */
    public final void cancelTasks() {
        cancelTimer();
        if (jobTask != null) {
            jobTask.cancel(false);
            jobTask.activity = null;
            jobTask = null;
        }
    }

    /**
     * Same pattern as cancelTasks, but for the countdown alone, so a running step task is left
     * untouched.
     */
    public final void cancelTimer() {
        if (progressTask != null) {
            progressTask.cancel(false);
            progressTask.activity = null;
            progressTask = null;
        }
    }

    @Override
    public void onSwipeDown(float x, float y) {
        if (dialogShown || contextMenuShown) {return;}
        if (step < 4) {return;}
        if (y < menuTop) {
            stopJob(step);
            if (x < screenSize.x / 2f) {
                AppVariables.jobsLeft = 0;
            }
            cancelTimer();
            nextJob();
        }
    }

    @Override
    public void onSwipeLeft(float x, float y) {
        if (dialogShown || contextMenuShown) {return;}
        if (step < 3) {return;}
        switchMethod(1);
    }

    @Override
    public void onSwipeRight(float x, float y) {
        if (dialogShown || contextMenuShown) {return;}
        if (step < 3) {return;}
        if (x > sideWidth) {
            switchMethod(2);
        } else
        if (y < screenSize.y / 2f) {
            openDictionaries(0);
        } else
        {
            openCategories(0, AppVariables.currentDict.id);
        }
    }

    @Override
    public void onSwipeUp(float x, float y) {
        if (dialogShown || contextMenuShown) {return;}
        if (step < 3) {return;}
        if (y > bottomBound) {
            if (x < screenSize.x / 2f) { // left half - sound settings
                cancelTasks();
                startActivity(new Intent(this, SoundLang.class));
                lastIntent = R.id.mi_setting_sound;
            } else /* right half - settings */ {
                cancelTasks();
                final Intent intent = new Intent(this, PrefSetting.class);
                intent.putExtra("meth_id", 0);
                startActivity(intent);
                lastIntent = R.id.mi_setting_param;
            }
        }
    }

    @Override
    public void onScaleChanged() {
        if (dialogShown || contextMenuShown) {return;}
        try {
            if (tvJob != null) {
                scaleTextSize(tvJob, R.dimen.method_job_text_size, 0f, 0f);
            }
            if (llVariants != null) {
                for (int i = 0; i < llVariants.getChildCount(); i++) {
                    final TextView tvVariant = llVariants.getChildAt(i).findViewById(R.id.tvVariant);
                    if (tvVariant == null) {
                        break;
                    }
                    scaleTextSize(tvVariant, R.dimen.method_variant_text_size, 0f, 0f);
                }
            }
            if (tvLastJob != null) {
                scaleTextSize(tvLastJob, R.dimen.method_lastjob_text_size, 1.6f, 1f);
            }
            if (tvStatusBar != null) {
                scaleTextSize(tvStatusBar, R.dimen.status_bar_text_size, 1.7f, 1f);
            }
            if (tvStatusJob != null) {
                scaleTextSize(tvStatusJob, R.dimen.status_bar_text_size, 1.7f, 1f);
            }
            if (tvStatusLastJob != null) {
                scaleTextSize(tvStatusLastJob, R.dimen.status_bar_text_size, 1.7f, 1f);
            }
        } catch (Exception e) {e.printStackTrace();}
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Views are looked up before anything uses them. Preferences are loaded and a first job is
        // started only on a fresh launch; on recreation, onRestoreInstanceState brings back the
        // step instead.
        super.onCreate(savedInstanceState);

        try {
            setContentView(R.layout.variant);
            setVolumeControlStream(AudioManager.STREAM_MUSIC);
            AppVariables.emptyAttempts = 0;

            tvJob = findViewById(R.id.tvJob);
            pbTime = findViewById(R.id.pbTime);
            tvLastJob = findViewById(R.id.tvLastJob);
            tvStatusBar = findViewById(R.id.tvStatusBar);
            tvStatusJob = findViewById(R.id.tvStatusJob);
            tvStatusLastJob = findViewById(R.id.tvStatusLastJob);
            llVariants = findViewById(R.id.llVariants);
            llJob = findViewById(R.id.LLJob);
            llLastJob = findViewById(R.id.LLLastJob);
            llStatusBar = findViewById(R.id.LLStatusBar);
            svVariants = findViewById(R.id.svVariants);

            tvJob.setTypeface(AppVariables.typeface);
            tvLastJob.setTypeface(AppVariables.typeface);

            tvJob.setOnTouchListener(jobTouchListener);
            tvLastJob.setOnTouchListener(lastJobTouchListener);

            registerForContextMenu(tvJob);

            // A static JobTask that outlived the old instance is pointed at this one, so its
            // onPostExecute reaches the visible screen.
            if (jobTask != null) {jobTask.activity = this;}

            if (savedInstanceState == null) {
                AppVariables.loadMethodPrefs(this, 0, false);
            }

            applyColors();
            showLastJob(false);
            updateStatusBar();
            // With estimate false this only shows or hides pbTime; the countdown itself starts in
            // onStepDone case 3.
            startTimer(false);

            if (savedInstanceState == null) {
                nextJob();
            }
        }
        catch (NullPointerException e) {
            e.printStackTrace();
            exitMethod();
            if (AppVariables.splashState == 0) {
                Intent intent = new Intent(this, SplashScreen.class);
                intent.putExtra("finishIfNullPointException", 666);
                startActivity(intent);
            }
            finish();
        }
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (step < 3) {return super.onOptionsItemSelected(menuItem);}
        int id = menuItem.getItemId();
        switch (id) {
            case R.id.mi_setting_param: {
                cancelTasks();
                Intent intent = new Intent(this, PrefSetting.class);
                intent.putExtra("meth_id", 0);
                startActivity(intent);
                lastIntent = R.id.mi_setting_param;
                break;
            }
            case R.id.mi_setting_sound: {
                cancelTasks();
                startActivity(new Intent(this, SoundLang.class));
                lastIntent = R.id.mi_setting_sound;
                break;
            }
            case R.id.mi_dictionary_about:
            case R.id.mi_about_dict: {
                cancelTasks();
                Intent intent = new Intent(this, AboutDict.class);
                intent.putExtra("meth_id", 0);
                startActivity(intent);
                lastIntent = R.id.mi_about_dict;
                break;
            }
            case R.id.mi_about_app: {
                cancelTasks();
                Intent intent = new Intent(this, About.class);
                startActivity(intent);
                lastIntent = R.id.mi_about_app;
                break;
            }
            case R.id.mi_dictionary_select: {
                openDictionaries(0);
                break;
            }
            case R.id.mi_dictionary_category: {
                openCategories(0, AppVariables.currentDict.id);
                break;
            }
            case R.id.mi_mosaic: {
                switchMethod(1);
                break;
            }
            case R.id.mi_spelling: {
                switchMethod(2);
                break;
            }
            case R.id.mi_standard: {
                // Theme items act only when the chosen theme differs from AppVariables.theme, so
                // picking the current theme does not restart the job.
                if (AppVariables.theme != 0) {changeTheme(id, 0);}
                break;
            }
            case R.id.mi_graphite: {
                if (AppVariables.theme != 1) {changeTheme(id, 1);}
                break;
            }
            case R.id.mi_blue: {
                if (AppVariables.theme != 2) {changeTheme(id, 2);}
                break;
            }
            case R.id.mi_pink: {
                if (AppVariables.theme != 3) {changeTheme(id, 3);}
                break;
            }
        }
        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * Receives each JobTask result on the UI thread. stopJob runs first so the finished task is
     * discarded and the next startStep can create a new one.
     */
    public void onStepDone(int result) {
        stopJob(result);
        switch (result) {
            case 1: {
                beginJob();
                break;
            }
            case 2: {
                // After the example, the job is shown and step 3 waits for the larger of the
                // reading estimate and answerPause. An answerPause of 0 means no wait at all. For
                // example, an estimate of 1 with answerPause 3 waits 3 seconds.
                int questLength;
                questLength = showJob(false);
                int questTimeout = AppVariables.currentMethod.answerPause;
                if (questTimeout != 0) {
                    if (questLength < questTimeout) {questLength = questTimeout;}
                } else {
                    questLength = 0;
                }
                startStep(3, questLength);
                break;
            }
            case 3: {
                // Variants appear and the countdown starts here, then step becomes 4, which
                // unlocks swipe-down and the context menus.
                showVariants();
                startTimer(true);
                step = 4;
                AppVariables.splashState = 0;
                break;
            }
            case 9: {
                // The hint row was already marked by markAnswer before step 9 ran, so only the
                // counters need refreshing.
                updateStatusBar();
                step = 4;
                break;
            }
            case 30: { // word off
                // The word was marked learned in the background; the timer stops and a new word is
                // fetched.
                step = 0;
                cancelTimer();
                nextJob();
                break;
            }
            case 31: { // word on
                // The word's stats were reset and its variant flags cleared in the background.
                // beginJob presents the same selectedWord again without reloading words.
                cancelTimer();
                step = 4;
                resetJobView();
                beginJob();
                break;
            }
            // Any other result, such as -1, changes nothing; since stopJob already dropped the
            // task, nothing runs until startStep is called again.
            default:
                break;
        }
    }
    
    /**
     * The parameter shadows the progress field and is a step code. Codes of 10 and above belong to
     * a dialog step, so the dialog is closed as well.
     */
    public void stopJob(int progress) {
        if (progress >= 10) {dismissDialog();}
        if (jobTask != null) {
            jobTask.cancel(false);
            jobTask.activity = null;
            jobTask = null;
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        if (step < 4) {
            return super.onContextItemSelected(menuItem);
        }
        stopJob(step);
        boolean refreshVars = false;
        boolean refreshJob = false;
        int menuId = menuItem.getItemId();
        switch (menuId) {
            case R.id.cm_vars_arrange_left: {
                AppVariables.currentMethod.variantAlignment = 0;
                refreshVars = true;
                break;
            }
            case R.id.cm_vars_arrange_center: {
                AppVariables.currentMethod.variantAlignment = 1;
                refreshVars = true;
                break;
            }
            case R.id.cm_vars_arrange_right: {
                AppVariables.currentMethod.variantAlignment = 2;
                refreshVars = true;
                break;
            }
            case R.id.cm_vars_arrange_set: {
                AppVariables.currentMethod.variantAlignment = 3;
                refreshVars = true;
                break;
            }
            case R.id.cm_job_arrange_left: {
                AppVariables.currentMethod.jobAlignment = 0;
                refreshJob = true;
                break;
            }
            case R.id.cm_job_arrange_center: {
                AppVariables.currentMethod.jobAlignment = 1;
                refreshJob = true;
                break;
            }
            case R.id.cm_job_arrange_right: {
                AppVariables.currentMethod.jobAlignment = 2;
                refreshJob = true;
                break;
            }
            case R.id.cm_job_arrange_set: {
                AppVariables.currentMethod.jobAlignment = 3;
                refreshJob = true;
                break;
            }
            case R.id.cm_job_next_lesson: {
                // Setting jobsLeft to 0 makes the next step 1 advance to the next dictionary, the
                // same as a swipe-down on the left half.
                AppVariables.jobsLeft = 0;
                cancelTimer();
                nextJob();
                break;
            }
            case R.id.cm_job_next_word: {
                cancelTimer();
                nextJob();
                break;
            }
            case R.id.cm_job_word_on: {
                startStep(33, 0);
                break;
            }
            case R.id.cm_job_word_off: {
                startStep(32, 0);
                break;
            }
            case R.id.cm_job_sufler: {
                // markAnswer(true) sets the marked flag, so the black highlight survives later
                // redraws. Step 9 then updates the word's stats for contextWordId.
                markAnswer(true);
                startStep(9, 0);
                break;
            }
            default:
                return super.onContextItemSelected(menuItem);
        }
        // Alignment changes are saved as strings under the method prefix with suffix "_alij" or
        // "_aliv", then redrawn right away.
        if (refreshJob) {
            writeString(AppVariables.methodPrefix(0) + "_alij", String.valueOf(AppVariables.currentMethod.jobAlignment));
            showJob(false);
        }
        if (refreshVars) {
            writeString(AppVariables.methodPrefix(0) + "_aliv", String.valueOf(AppVariables.currentMethod.variantAlignment));
            showVariants();
        }
        return true;
    }

    @Override
    public void onCreateContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo contextMenuInfo) {
        super.onCreateContextMenu(contextMenu, view, contextMenuInfo);
        if (step < 4) {
            return;
        }
        MenuInflater contextInflater = getMenuInflater();
        switch (view.getId()) {
            case R.id.tvJob: {
                contextInflater.inflate(R.menu.job_contextmenu, contextMenu);

                // The word is captured now, so the step started later from this menu acts on the
                // word that was on screen when the menu opened.
                contextWordId = AppVariables.selectedWord.wordId;
                switch(AppVariables.currentMethod.jobAlignment) {
                    case 0: {
                        contextMenu.findItem(R.id.cm_job_arrange_left).setChecked(true);
                        break;
                    }
                    case 1: {
                        contextMenu.findItem(R.id.cm_job_arrange_center).setChecked(true);
                        break;
                    }
                    case 2: {
                        contextMenu.findItem(R.id.cm_job_arrange_right).setChecked(true);
                        break;
                    }
                    case 3: {
                        contextMenu.findItem(R.id.cm_job_arrange_set).setChecked(true);
                        break;
                    }
                }
                contextMenu.setHeaderTitle(learnDirection == 0 ? AppVariables.selectedWord.word : AppVariables.selectedWord.translation);
                break;
            }
            default: {
                contextInflater.inflate(R.menu.vars_contextmenu, contextMenu);

                switch(AppVariables.currentMethod.variantAlignment) {
                    case 0: {
                        contextMenu.findItem(R.id.cm_vars_arrange_left).setChecked(true);
                        break;
                    }
                    case 1: {
                        contextMenu.findItem(R.id.cm_vars_arrange_center).setChecked(true);
                        break;
                    }
                    case 2: {
                        contextMenu.findItem(R.id.cm_vars_arrange_right).setChecked(true);
                        break;
                    }
                    case 3: {
                        contextMenu.findItem(R.id.cm_vars_arrange_set).setChecked(true);
                        break;
                    }
                }
                break;
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.method_menu, menu);
        menu.findItem(R.id.mi_variant).setChecked(true);
        switch (AppVariables.theme) {
            case 1: {
                menu.findItem(R.id.mi_graphite).setChecked(true);
                break;
            }
            case 2: {
                menu.findItem(R.id.mi_blue).setChecked(true);
                break;
            }
            case 3: {
                menu.findItem(R.id.mi_pink).setChecked(true);
                break;
            }
            default: {
                menu.findItem(R.id.mi_standard).setChecked(true);
                break;
            }
        }
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        dismissDialog();
        touched = false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        menu.findItem(R.id.mi_variant).setChecked(true);
        switch (AppVariables.theme) {
            case 1: {
                menu.findItem(R.id.mi_graphite).setChecked(true);
                break;
            }
            case 2: {
                menu.findItem(R.id.mi_blue).setChecked(true);
                break;
            }
            case 3: {
                menu.findItem(R.id.mi_pink).setChecked(true);
                break;
            }
            default: {
                menu.findItem(R.id.mi_standard).setChecked(true);
                break;
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRestart() {
        handleReturn();
        super.onRestart();
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        timeUp = savedInstanceState.getInt("p_time");
        answered = savedInstanceState.getBoolean("p_result");
        progress = savedInstanceState.getInt("p_progress");
        learnDirection = savedInstanceState.getInt("p_learn");
        lastIntent = savedInstanceState.getInt("p_last_intent");
        step = savedInstanceState.getInt("step_operation");
        dialogShown = savedInstanceState.getBoolean("pd_flag");
        contextWordId = savedInstanceState.getInt("context_wrd_id");

        // The bar colour uses the same bands as ProgressTask: up to 55 green, up to 88 yellow,
        // below 100 red, and 100 magenta. For example, 70 gives yellow. Resetting to 0, swapping
        // the drawable and reapplying the old bounds keeps the bar the same size.
        pbTime.setProgress(0);
        Rect rect = pbTime.getProgressDrawable().getBounds();
        if (progress <= 55) {
            pbTime.setProgressDrawable(drawableGreen);
        } else
        if (progress <= 88) {
            pbTime.setProgressDrawable(drawableYellow);
        } else
        if (progress < 100) {
            pbTime.setProgressDrawable(drawableRed);
        } else {
            pbTime.setProgressDrawable(drawableMagenta);
        }
        pbTime.getProgressDrawable().setBounds(rect);
        pbTime.setProgress(progress);

        // Before step 4 there are no variants yet, so a single calculate_item row fills the list.
        if (step < 4) {
            LayoutInflater inflater = getLayoutInflater();
            llVariants.removeAllViews();
            View view = inflater.inflate(R.layout.calculate_item, llVariants, false);
            view.setBackgroundColor(getResources().getColor(ThemeColors.buttonColor));
            llVariants.addView(view);
        }

        // Step 0 restarts the round. Step 1 shows the previous job while the rebound task loads.
        // Step 2 redraws the example. Step 3 and above redraw the job, and variants too once past
        // 3; dialog steps 32 and 33 also take the default path.
        switch (step) {
            case 0: {
                cancelTasks();
                nextJob();
                break;
            }
            case 1: {
                showPreviousJob();
                break;
            }
            case 2: {
                showExample();
                break;
            }
            default: {
                showJob(false);
                if (step != 3) {
                    showVariants();
                }
                break;
            }
        }
        if (AppVariables.currentDict != null) {
            setTitle("BX Variant [" + AppVariables.currentDict.label + "]");
        }

        // A dialog open at save time is rebuilt, because the old ProgressDialog belonged to the
        // destroyed instance.
        if (dialogShown && step >= 10) {
            showStepDialog(step);
        }

        if (lastIntent != -1) {handleReturn();}
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("pd_flag", dialogShown);
        outState.putInt("step_operation", step);
        outState.putInt("context_wrd_id", contextWordId);
        outState.putInt("p_time", timeUp);
        outState.putBoolean("p_result", answered);
        outState.putInt("p_progress", pbTime.getProgress());
        outState.putInt("p_learn", learnDirection);
        outState.putInt("p_last_intent", lastIntent);
    }

    /**
     * Draws the example and returns an estimated reading time in whole seconds: (900 + 82 ×
     * length) / 1000 with integer division. For example, 25 characters gives 2950 / 1000 = 2, and
     * a single character gives 0. With no word or dictionary it returns 0. Title "E" marks the
     * example side, "X" the translation side.
     */
    public final int showExample() {
        scaleTextSize(tvJob, R.dimen.method_job_example_text_size, 0f, 0f);
        int estimateTimeoutQuest = 0;
        if (AppVariables.selectedWord != null && AppVariables.currentDict != null) { // if job and dictionary not null
            String title = "X";
            String quest;
            if (AppVariables.currentMethod.exampleMode == 2 || (AppVariables.currentMethod.exampleMode == 1 && learnDirection == 0)) {
                title = "E";
                quest = AppVariables.selectVariant(AppVariables.selectedWord.example, AppVariables.selectedWord.exampleVariant);
            } else {
                quest = AppVariables.selectVariant(AppVariables.selectedWord.exampleTranslation, AppVariables.selectedWord.exampleVariant);
            }
            AppVariables.showWord(
                    tvJob, AppVariables.currentDict, AppVariables.selectedWord,
                    title, AppVariables.currentMethod.jobAlignment, true, false, false,
                    "",
                    AppVariables.currentDict.exampleLang, AppVariables.currentDict.exampleTranslationLang, 0
            );
            int questLength = quest.length();
            if (questLength > 0) {
                estimateTimeoutQuest = (900 + (82 * questLength));
                estimateTimeoutQuest = (estimateTimeoutQuest / 1000);
            }
        }
        return estimateTimeoutQuest;
    }
        /**
         * Draws the job word or its translation and returns (800 + 82 × length) / 1000 seconds, or
         * 0 when there is no word or dictionary. For example, 10 characters gives 1620 / 1000 = 1.
         * timerON matters only under transcriptionMode 2, where it adds "S T".
         */
        public final int showJob(boolean timerON) {
            scaleTextSize(tvJob, R.dimen.method_job_text_size, 0f, 0f);
            int estimateTimeoutQuest = 0;
            if (AppVariables.selectedWord == null || AppVariables.currentDict == null) {
                return estimateTimeoutQuest;
            }
            String quest;
            String method = "S";
            if (learnDirection == 0) {
                if (AppVariables.currentMethod.transcriptionMode == 2 && timerON || AppVariables.currentMethod.transcriptionMode == 1) {
                    method = "S T";
                }
                quest = AppVariables.selectVariant(AppVariables.selectedWord.word, AppVariables.selectedWord.wordVariant);
            } else {
                method = "P";
                quest = AppVariables.selectVariant(AppVariables.selectedWord.translation, AppVariables.selectedWord.translationVariant);
            }
            AppVariables.showWord(
                    tvJob, AppVariables.currentDict, AppVariables.selectedWord,
                    method, AppVariables.currentMethod.jobAlignment, false, false, false, "", -1, -1, 0
            );
            int questLength = quest.length();
            if (questLength > 0) {
                estimateTimeoutQuest = (800 + (82 * questLength));
                estimateTimeoutQuest = (estimateTimeoutQuest / 1000);
            }
            return estimateTimeoutQuest;
        }
    /**
     * Draws AppVariables.emptyWord from lastWordDict into tvLastJob, always at alignment 0 and
     * with that dictionary's example languages. Nothing is drawn if either is null.
     */
    public void showLastJob(boolean timerON) {
        scaleTextSize(tvLastJob, R.dimen.method_lastjob_text_size, 1.6f, 1f);
        // show last job
        if (AppVariables.lastWordDict != null && AppVariables.emptyWord != null) {
            String method = "S";
            if (AppVariables.currentMethod.transcriptionMode == 2 && timerON || AppVariables.currentMethod.transcriptionMode == 1) {
                method = "S T";
            }
            AppVariables.showWord(
                    tvLastJob,
                    AppVariables.lastWordDict, AppVariables.emptyWord,
                    method + " PBE X", 0,
                    true, false, false, "",
                    AppVariables.lastWordDict.exampleLang, AppVariables.lastWordDict.exampleTranslationLang, 0
            );
        }
    }
    /**
     * Used during step 1: tvJob is cleared first so the finished job does not linger, then filled
     * with emptyWord while the next word loads. "BP" goes after the mode for direction 0 and
     * before it otherwise. tvStatusJob then shows that word's counters.
     */
    public void showPreviousJob() {
        scaleTextSize(tvJob, R.dimen.method_job_lastjob_text_size, 0f, 0f);
        tvJob.setText("");
        if (AppVariables.lastWordDict == null || AppVariables.emptyWord == null) {
            return;
        }
        // nothing to show if the last word is empty
        if (AppVariables.emptyWord.word.length() == 0) {
            return;
        }
        // show last job
        String method = "S";
        if (AppVariables.currentMethod.transcriptionMode == 2 || AppVariables.currentMethod.transcriptionMode == 1) {method = "S T";}
        if (learnDirection == 0) {
            method += "BP";
        } else {
            method = "PB" + method;
        }
        AppVariables.showWord(
                tvJob, AppVariables.lastWordDict, AppVariables.emptyWord,
                method,
                AppVariables.currentMethod.jobAlignment,
                false, false, false, "", -1, -1, 0
        );
        // show job statistic
        String s_1 = "color=\"#202020\"";
        tvStatusJob.setText(Html.fromHtml(
                "<i>" +
                        (AppVariables.currentMethod.repeatLearned && AppVariables.emptyWord.repeatCount != 0 ? (
                        AppVariables.currentMethod.repeatLearned && AppVariables.emptyWord.repeatCount == 4 ? (
                                "<font color=\"#00F000\"> <b>" + getString(R.string.status_bar_job_repeat_n4) + ""
                        ) : (
                                "<font color=\"#FFFC7C\"> " + getString(R.string.status_bar_job_repeat) + "</font><font color=\"#000000\"><b>" +
                                AppVariables.emptyWord.repeatCount + ""
                        )) : (
                                "<font " + s_1 + "> " +
                                getString(R.string.status_bar_job_ball) + "</font><font color=\"#0026FF\"><b>" +
                                AppVariables.emptyWord.ballCount
                        )) + "</b></font>" +
                    "<font " + s_1 + "> " + getString(R.string.status_bar_job_err) +
                        "</font><font color=\"#f00000\"><b>" + AppVariables.emptyWord.errorCount + " </b></font>" +
                "</i>"
        ));
    }
    /**
     * Both tasks stop before leaving, because their static references would otherwise drive this
     * screen after the switch.
     */
    public void switchMethod(int menuId) {
        cancelTasks();
        AppVariables.selectMethod(menuId);
        AppVariables.openMethodActivity(this, menuId);
    }

    /**
     * jobsLeft is capped at jobsPerLesson, for example after the setting was lowered. The pause
     * for reading the previous word is (800 + 82 × combined length) / 1000, raised to at least
     * lastJobPause. For example, 6 + 8 = 14 characters gives 1948 / 1000 = 1, and with
     * lastJobPause 2 the result is 2. If emptyWord is null or both sides are empty, the pause is
     * 0.
     */
    public final void nextJob() {
        touched = false;
        if (AppVariables.jobsLeft > AppVariables.currentMethod.jobsPerLesson) {AppVariables.jobsLeft = AppVariables.currentMethod.jobsPerLesson;}
        resetJobView();
        // if last job exists
        int questTime = 0;
        if (AppVariables.emptyWord != null) {
            if (AppVariables.emptyWord.word.length() > 0 || AppVariables.emptyWord.translation.length() > 0) {
                int questLength = AppVariables.selectVariant(AppVariables.emptyWord.word, AppVariables.emptyWord.wordVariant).length() +
                        AppVariables.selectVariant(AppVariables.emptyWord.translation, AppVariables.emptyWord.translationVariant).length();
                if (questLength > 0) {
                    questTime = (800 + (82 * questLength));
                    questTime = (questTime / 1000);
                }
                if (questTime < AppVariables.currentMethod.lastJobPause) {questTime = AppVariables.currentMethod.lastJobPause;}
            }
        }
        startStep(1, questTime);
    }

    /**
     * An empty word list gets one retry: the first time it opens dictionary selection and sets
     * emptyAttempts to 1; a second empty result in a row exits. A non-empty list resets the
     * counter.
     */
    public final void beginJob() {
        if (AppVariables.wordListA.size() == 0) { // non job
            if (AppVariables.emptyAttempts >= 1) {
                exitMethod();
                finish();
            } else {
                AppVariables.emptyAttempts = 1;
                openDictionaries(0);
            }
            return;
        } else {
            AppVariables.emptyAttempts = 0;
        }
        boolean show_examples = false;
        // Example mode 0 skips examples. Mode 1 uses the example for direction 0 and its
        // translation otherwise. Mode 2 always uses the example. Any other value uses the
        // translation. In every case an example is shown only when the chosen text is not empty.
        switch (AppVariables.currentMethod.exampleMode) {
            case 0: {
                show_examples = false;
                break;
            }
            case 1: {
                if (learnDirection == 0) {
                    if (AppVariables.selectVariant(AppVariables.selectedWord.example, AppVariables.selectedWord.exampleVariant).length() > 0) {
                        show_examples = true;
                    }
                } else if (AppVariables.selectVariant(AppVariables.selectedWord.exampleTranslation, AppVariables.selectedWord.exampleVariant).length() > 0) {
                    show_examples = true;
                }
                break;
            }
            case 2: {
                if (AppVariables.selectVariant(AppVariables.selectedWord.example, AppVariables.selectedWord.exampleVariant).length() > 0) {
                    show_examples = true;
                }
                break;
            }
            default: {
                if (AppVariables.selectVariant(AppVariables.selectedWord.exampleTranslation, AppVariables.selectedWord.exampleVariant).length() > 0) {
                    show_examples = true;
                }
                break;
            }
        }
        if (AppVariables.currentDict != null) {
            setTitle("BX Variant [" + AppVariables.currentDict.label + "]");
        }
        updateStatusBar();
        // With an example, step 2 waits at least examplePause. Without one, the job is shown
        // directly and step 3 waits as in onStepDone case 2.
        if (show_examples) {
            int questTimeout = showExample();
            int btimeout = AppVariables.currentMethod.examplePause;
            if (questTimeout < btimeout) {questTimeout = btimeout;}
            startStep(2, questTimeout);
        } else {
            int questTimeout = showJob(false);
            int btimeout = AppVariables.currentMethod.answerPause;
            if (btimeout != 0) {
                if (questTimeout < btimeout) {questTimeout = btimeout;}
            } else {
                questTimeout = 0;
            }
            startStep(3, questTimeout);
        }
    }

    /**
     * Builds the spinner dialog for word on/off. 30 and 31 only inform; 32 and 33 add Yes, which
     * starts 30 or 31. Each such start shows this dialog again, without Yes, until onStepDone
     * closes it. The 10 passed there is not read by JobTask for those steps.
     */
    public void showStepDialog(int message) {
        progressDialog = new ProgressDialog(this);
        progressDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // The title view is looked up by the platform's "alertTitle" id name so the app
                // typeface applies to it as well.
                int titleId = getApplicationContext().getResources().getIdentifier("alertTitle", "id", "android");
                TextView textViewTitle = ((AlertDialog)dialog).findViewById(titleId);
                textViewTitle.setTypeface(AppVariables.typeface);
            }
        });
        if (learnDirection == 0) {
            progressDialog.setTitle(AppVariables.selectedWord.word);
        } else {
            progressDialog.setTitle(AppVariables.selectedWord.translation);
        }
        switch (message) {
            case 30: {
                progressDialog.setMessage(getResources().getString(R.string.cm_job_word_off));
                break;
            }
            case 31: {
                progressDialog.setMessage(getResources().getString(R.string.cm_job_word_on));
                break;
            }
            case 32: {
                progressDialog.setMessage(getResources().getString(R.string.cm_job_word_off));
                progressDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.bt_yes),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                MethVariant.this.stopJob(10);
                                MethVariant.this.startStep(30, 10);
                            }
                        });
                break;
            }
            case 33: {
                progressDialog.setMessage(getResources().getString(R.string.cm_job_word_on));
                progressDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.bt_yes),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                MethVariant.this.stopJob(10);
                                MethVariant.this.startStep(31, 10);
                            }
                        });
                break;
            }
        }
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // Both the Cancel button and back-key cancel just stop the step; step keeps its dialog
        // code.
        progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.bt_cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        stopJob(10);
                    }
                });
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                stopJob(10);
            }
        });
        progressDialog.show();
        dialogShown = true;
    }

    /**
     * Rebuilds the HTML status line: correct count, jobs left, errors and learned/total. With
     * repeatLearned on it adds due counts as "current/all"; for example, dueCount 3 with 5 due in
     * other dictionaries shows 3/8.
     */
    public void updateStatusBar() {
        scaleTextSize(tvStatusBar, R.dimen.status_bar_text_size, 1.7f, 1f);
        String s_1 = "color=\"#D0D0D0\"";
        tvStatusBar.setText(Html.fromHtml(
                "<font " + s_1 + ">" + getString(R.string.status_bar_count_ok) +
                        "</font><font color=\"#00FFFF\"><b>" + AppVariables.countOk +
                        "</b></font><font " + s_1 + "> " + getString(R.string.status_bar_count) +
                        "</font><font color=\"#FFD800\"><b>" + AppVariables.jobsLeft +
                        "</b></font><font " + s_1 + "> " + getString(R.string.status_bar_count_errors) +
                        "</font><font color=\"#FF7F7F\"><b>" + AppVariables.countErrors +
                        "</b></font><font " + s_1 + "> " + getString(R.string.status_bar_dict_ok) +
                        "</font><font color=\"#4CFF00\"><b>" + AppVariables.learnedCount +
                        "</b></font><font " + s_1 + ">/</font><font " + s_1 + "><b>" + AppVariables.dictWordCount + "</b></font>" +
                        (AppVariables.currentMethod.repeatLearned ? ("<br>" +
                        "<font " + s_1 + "> " + getString(R.string.status_bar_dict_repeat) +
                                "</font><font color=\"#FF7F7F\"><b>" + AppVariables.dueCount + "/" + (AppVariables.dueCount + AppVariables.dueInOtherDicts) +
                                "</b></font>" +
                        "<font " + s_1 + "> " + getString(R.string.status_bar_repeat_queue) +
                                "</font><font color=\"#FF84EE\"><b>" + AppVariables.dueLaterCount + "/" + (AppVariables.dueLaterCount + AppVariables.dueLaterInOtherDicts) +
                                "</b></font>") : "") +
                        ""
        ));
        // current job statistic
        if (AppVariables.selectedWord != null) {
            scaleTextSize(tvStatusJob, R.dimen.status_bar_text_size, 1.7f, 1f);
            String s_1_1 = "color=\"#202020\"";
            tvStatusJob.setText(Html.fromHtml(
                    "<i>" +
                            (AppVariables.currentMethod.repeatLearned && AppVariables.selectedWord.repeatCount != 0 ? (
                                    AppVariables.currentMethod.repeatLearned && AppVariables.selectedWord.repeatCount == 4 ? (
                                            "<font color=\"#00F000\"> <b>" + getString(R.string.status_bar_job_repeat_n4) + ""
                                    ) : (
                                            "<font color=\"#FFFC7C\"> " + getString(R.string.status_bar_job_repeat) + "</font><font color=\"#000000\"><b>" +
                                                    AppVariables.selectedWord.repeatCount + ""
                                    )) : (
                                            "<font " + s_1_1 + "> " +
                                            getString(R.string.status_bar_job_ball) + "</font><font color=\"#0026FF\"><b>" +
                                                    AppVariables.selectedWord.ballCount
                                    )) + "</b></font>" +
                            "<font " + s_1_1 + "> " + getString(R.string.status_bar_job_err) +
                                    "</font><font color=\"#f00000\"><b>" + AppVariables.selectedWord.errorCount + " </b></font>" +
                                    "</i>"
            ));
        }
        // The previous word's counters use the same layout as the current job's, on a darker text
        // colour.
        if (AppVariables.emptyWord != null) {
            scaleTextSize(tvStatusLastJob, R.dimen.status_bar_text_size, 1.7f, 1f);
            String s_1_1 = "color=\"#101010\"";
            tvStatusLastJob.setText(Html.fromHtml(
                    "<i>" +
                            (AppVariables.currentMethod.repeatLearned && AppVariables.emptyWord.repeatCount != 0 ? (
                                    AppVariables.currentMethod.repeatLearned && AppVariables.emptyWord.repeatCount == 4 ? (
                                            "<font color=\"#00F000\"> <b>" + getString(R.string.status_bar_job_repeat_n4) + ""
                                    ) : (
                                            "<font color=\"#FFFC7C\"> " + getString(R.string.status_bar_job_repeat) + "</font><font color=\"#000000\"><b>" +
                                                    AppVariables.emptyWord.repeatCount + ""
                                    )) : (
                                            "<font " + s_1_1 + "> " +
                                            getString(R.string.status_bar_job_ball) + "</font><font color=\"#0026FF\"><b>" +
                                                    AppVariables.emptyWord.ballCount
                                    )) + "</b></font>" +
                            "<font " + s_1_1 + "> " + getString(R.string.status_bar_job_err) +
                                    "</font><font color=\"#f00000\"><b>" + AppVariables.emptyWord.errorCount + " </b></font>" +
                                    "</i>"
            ));
        }
    }

    /**
     * Rebuilds every variant row from wordListA. transcriptionMode 0 sets ps and ts to "S". Mode 1
     * sets both to "S T". Any other mode sets ps "S" and ts "S T". Failed rows get the longer
     * text, matching the redraw in variantClickListener.
     */
    public final void showVariants() {
        llVariants.removeAllViews();
        LayoutInflater inflater = getLayoutInflater();
        String ps = "S T";
        String ts = "S";
        if (AppVariables.currentMethod.transcriptionMode == 0) {
            ps = "S";
        } else
        if (AppVariables.currentMethod.transcriptionMode == 1) {
            ts = "S T";
        } else {
            ts = "S T";
            ps = "S";
        }
        for (int i = 0; i < AppVariables.wordListA.size(); i++) {
            View view = inflater.inflate(R.layout.variant_list_item, llVariants, false);
            TextView tvVariant = view.findViewById(R.id.tvVariant);
            tvVariant.setTypeface(AppVariables.typeface);
            scaleTextSize(tvVariant, R.dimen.method_variant_text_size, 0f, 0f);
            if (learnDirection == 0) {
                if (AppVariables.wordListA.get(i).failed) {
                    AppVariables.showWord(
                            tvVariant, AppVariables.currentDict, AppVariables.wordListA.get(i),
                            "P - " + ts, AppVariables.currentMethod.variantAlignment,
                            false, true, false, variantColors[i % 2], -1, -1, 0
                    );
                } else {
                    AppVariables.showWord(
                            tvVariant, AppVariables.currentDict, AppVariables.wordListA.get(i),
                            "P", AppVariables.currentMethod.variantAlignment,
                            false, false, false, variantColors[i % 2], -1, -1, 0
                    );
                }
            } else {
                if (AppVariables.wordListA.get(i).failed) {
                    AppVariables.showWord(
                            tvVariant, AppVariables.currentDict, AppVariables.wordListA.get(i),
                            ts + " - P", AppVariables.currentMethod.variantAlignment,
                            false, true, false, variantColors[i % 2], -1, -1, 0
                    );
                } else {
                    AppVariables.showWord(
                            tvVariant, AppVariables.currentDict, AppVariables.wordListA.get(i),
                            ps, AppVariables.currentMethod.variantAlignment,
                            false, false, false, variantColors[i % 2], -1, -1, 0
                    );
                }
            }
            // A row turns black if it is marked, or if it is the correct word with showAnswer on
            // and either time ran out or its ball, error and repeat counts are all 0. Otherwise it
            // takes the colour for its index parity.
            view.setBackgroundColor(
                    (AppVariables.wordListA.get(i).wordId == AppVariables.selectedWord.wordId && AppVariables.currentMethod.showAnswer &&
                    (timeUp == 1 ||
                    (AppVariables.wordListA.get(i).ballCount == 0 && AppVariables.wordListA.get(i).errorCount == 0
                            && AppVariables.wordListA.get(i).repeatCount == 0)))
                    || AppVariables.wordListA.get(i).marked ?
                    Color.BLACK : Color.parseColor(variantColors[i % 2])
            );
            view.setPadding(1, 1, 1, 1);
            // Inflating with a parent and attachToRoot false gives the view layout params, so this
            // is not null.
            view.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
            // The index + 1000 id is how variantClickListener and markAnswer map a row back to its
            // wordListA entry.
            view.setId(i + 1000);
            view.setOnClickListener(variantClickListener);
            view.setEnabled(!AppVariables.wordListA.get(i).failed);
            registerForContextMenu(view);
            llVariants.addView(view);
        }
    }

    @Override
    public void onBackPressed() {
        exitMethod();
        super.onBackPressed();
    }

    /**
     * Clears the answer state and timer for a new job, puts the previous word into tvJob, resets
     * the bar to green at its old bounds, and fills the list with a calculate_item row.
     */
    public final void resetJobView() {
        showPreviousJob();
        llVariants.removeAllViews();
        progress = 0;
        timeUp = 0;
        answered = false;
        pbTime.setProgress(0);
        Rect rect = pbTime.getProgressDrawable().getBounds();
        pbTime.setProgressDrawable(drawableGreen);
        pbTime.getProgressDrawable().setBounds(rect);
        pbTime.setProgress(progress);

        LayoutInflater inflater = getLayoutInflater();
        View view = inflater.inflate(R.layout.calculate_item, llVariants, false);
        llVariants.addView(view);
    }

    /**
     * Tasks are cancelled before the database closes, so no background step keeps using
     * AppVariables.dbHelper.
     */
    public void exitMethod() {
        cancelTasks();
        AppVariables.stopSpeech();
        AppVariables.closeDatabase();
    }

    /**
     * Safe to call repeatedly; it also clears dialogShown when no dialog exists.
     */
    public void dismissDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        dialogShown = false;
    }
    
    /**
     * Reads every themed colour and the four bar drawables again, so a theme change reaches rows
     * and the bar. ProgressTask compares drawables by identity, so the next update swaps in the
     * new instance.
     */
    public final void applyColors() {
        llJob.setBackgroundColor(getResources().getColor(ThemeColors.dividerColor));
        svVariants.setBackgroundColor(getResources().getColor(ThemeColors.buttonColor));
        llLastJob.setBackgroundColor(getResources().getColor(ThemeColors.hintColor));
        llStatusBar.setBackgroundColor(getResources().getColor(ThemeColors.selectedColor));
        tvStatusBar.setBackgroundColor(getResources().getColor(ThemeColors.selectedColor));
        tvStatusJob.setBackgroundColor(getResources().getColor(ThemeColors.selectedTextColor));
        tvStatusLastJob.setBackgroundColor(getResources().getColor(ThemeColors.errorColor));
        tvLastJob.setBackgroundColor(getResources().getColor(ThemeColors.hintColor));
        variantColors[0] = getString(ThemeStyles.primaryStyle);
        variantColors[1] = getString(ThemeStyles.secondaryStyle);
        drawableRed = getResources().getDrawable(R.drawable.pbred);
        drawableGreen = getResources().getDrawable(R.drawable.pbgreen);
        drawableYellow = getResources().getDrawable(R.drawable.pbyellow);
        drawableMagenta = getResources().getDrawable(R.drawable.pbmagenta);
    }
    
    /**
     * Each branch sets lastIntent to -1 before acting, so a later branch or call does not reload
     * again. After settings, sound or dictionary selection, a non-zero selectedIndex switches
     * method; otherwise preferences, colours, fonts and scale are reloaded. Clearing groupList
     * makes the next step 1 reload dictionaries.
     */
    public final void handleReturn() {
        // if go from settings or data
        if (lastIntent == R.id.mi_setting_param || lastIntent == R.id.mi_setting_sound ||
                lastIntent == R.id.mi_dictionary_select) {
            lastIntent = -1;
            if (AppVariables.selectedIndex != 0) {
                switchMethod(AppVariables.selectedIndex);
                return;
            }
            AppVariables.loadMethodPrefs(this, 0, true);
            applyColors();
            tvJob.setTypeface(AppVariables.typeface);
            tvLastJob.setTypeface(AppVariables.typeface);
            onScaleChanged();
            AppVariables.groupList.clear();
            nextJob();
        }
        // if go from theme
        if (lastIntent == R.id.mi_standard || lastIntent == R.id.mi_graphite
                || lastIntent == R.id.mi_blue || lastIntent == R.id.mi_pink) {
            lastIntent = -1;
            applyColors();
            nextJob();
        }
        // if go from dictionary menu
        if (lastIntent == R.id.mi_dictionary_category) {
            lastIntent = -1;
            AppVariables.groupList.clear();
            nextJob();
        }
        // if go from dictionary info
        if (lastIntent == R.id.mi_about_dict) {
            lastIntent = -1;
            nextJob();
        }
        // if go from about menu
        if (lastIntent == R.id.mi_about_app) {
            lastIntent = -1;
            nextJob();
        }
    }

    /**
     * Category screen opened with the given tab and dictionary id; on return handleReturn clears
     * groupList and starts a new job.
     */
    public final void openCategories(int tab, int dictId) {
        cancelTasks();
        final Intent intent = new Intent(this, SelectCat.class);
        intent.putExtra("meth_id", tab);
        intent.putExtra("dict_id", dictId);
        startActivity(intent);
        lastIntent = R.id.mi_dictionary_category;
    }
    /**
     * Also used by beginJob as the first fallback for an empty list; its lastIntent routes the
     * return through the settings branch of handleReturn.
     */
    public final void openDictionaries(int tab) {
        cancelTasks();
        final Intent intent = new Intent(this, SelectDict.class);
        intent.putExtra("meth_id", tab);
        startActivity(intent);
        lastIntent = R.id.mi_dictionary_select;
    }
        /**
         * No other screen is opened: the theme is saved and applied, then handleReturn runs at
         * once with the theme's menu id, reapplying colours and starting a new job.
         */
        public final void changeTheme(int menu, int color) {
            cancelTasks();

            writeInt("p_theme", color);
            ThemeManager.applyTheme(color);
            AppVariables.theme = color;

            lastIntent = menu;
            handleReturn();
        }
    /**
     * Finds the row for the current word through its id − 1000 index and paints it black. Only the
     * hint path passes true to store marked; a timeout (false) relies on timeUp for later redraws.
     * It expects the rows built by showVariants.
     */
    public void markAnswer(boolean timerON) {
        for (int i = 0; i < llVariants.getChildCount(); i++) {
            int id = llVariants.getChildAt(i).getId() - 1000;
            if (AppVariables.wordListA.get(id).wordId == AppVariables.selectedWord.wordId) {
                llVariants.getChildAt(i).setBackgroundColor(Color.BLACK);
                if (timerON) {
                    AppVariables.wordListA.get(id).marked = true;
                }
                break;
            }
        }
    }

    /**
     * Counts down on a background thread. params[0] is jobTime in seconds and params[1] is the
     * starting percent. Each tick is 200 ms, out of jobTime × 5 ticks, and each publishes the
     * percent done.
     */
    public static class ProgressTask extends AsyncTask<Integer, Integer, Void> {
        public MethVariant activity;

        @Override
        public Void doInBackground(Integer... integers) {
            try {
                // Start tick = percent × jobTime × 5 / 100. For example, jobTime 10 with progress
                // 40 starts at tick 20 of 50, runs 30 ticks (6 seconds), and publishes 40, 42, …
                // 98.
                for (int i = ((integers[1] * integers[0]) * 5) / 100; i < integers[0] * 5; i ++) {
                    TimeUnit.MILLISECONDS.sleep(200);
                    if (isCancelled()) {
                        return null;
                    }
                    this.publishProgress(i * 100 / (integers[0] * 5));
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // The final 100 is published after the loop, which also follows an interrupted sleep,
            // so the bar ends in the magenta band.
            if (integers[0] > 0) {
                this.publishProgress(100);
            }
            return null;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            if (activity != null) {
                if (activity.pbTime != null) {
                    activity.pbTime.setProgress(0);
                }
            }
        }

        @Override
        public void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            try {
                if (activity != null && activity.pbTime != null) {
                    if (activity.pbTime.getProgress() != values[0]) {
                        Drawable drawable = activity.pbTime.getProgressDrawable();
                        if((values[0] <= 55) && (drawable != activity.drawableGreen)) {
                            activity.pbTime.setProgress(0);
                            Rect rect = activity.pbTime.getProgressDrawable().getBounds();
                            activity.pbTime.setProgressDrawable(activity.drawableGreen);
                            activity.pbTime.getProgressDrawable().setBounds(rect);
                        } else if ((values[0] > 55) && (values[0] <= 88) && (drawable != activity.drawableYellow)) {
                            activity.pbTime.setProgress(0);
                            Rect rect = activity.pbTime.getProgressDrawable().getBounds();
                            activity.pbTime.setProgressDrawable(activity.drawableYellow);
                            activity.pbTime.getProgressDrawable().setBounds(rect);
                        } else if ((values[0] > 88) && (values[0] < 100) && (drawable != activity.drawableRed)) {
                            activity.pbTime.setProgress(0);
                            Rect rect = activity.pbTime.getProgressDrawable().getBounds();
                            activity.pbTime.setProgressDrawable(activity.drawableRed);
                            activity.pbTime.getProgressDrawable().setBounds(rect);
                        } else if ((values[0] == 100) && (drawable != activity.drawableMagenta)) {
                            activity.pbTime.setProgress(0);
                            Rect rect = activity.pbTime.getProgressDrawable().getBounds();
                            activity.pbTime.setProgressDrawable(activity.drawableMagenta);
                            activity.pbTime.getProgressDrawable().setBounds(rect);
                        }
                        activity.pbTime.setProgress(values[0]);
                    }
                }
            } catch (Exception e) {e.printStackTrace();}
        }

        @Override
        public void onPostExecute(Void unused) {
            super.onPostExecute(unused);
            try {
                if (activity != null) {
                    activity.timeUp = 1;
                    if (AppVariables.currentMethod.showAnswer) {
                        activity.markAnswer(false);
                    }
                }
            } catch (Exception e) {e.printStackTrace();}
        }

    }
    /**
     * Runs one step per instance. The result goes to onStepDone, and learnDirection carries the direction
     * picked in step 1.
     */
    public static class JobTask extends AsyncTask<Integer, Void, Integer> {
        /**
         * Set by startStep and cleared on cancel; onPostExecute calls into it directly.
         */
        public MethVariant activity;
        /**
         * Copied from the activity when the task starts; step 1 may replace it, and onPostExecute
         * copies it back only for result 1.
         */
        public int learnDirection;
        
        /**
         * Finds lastDictId in groupList, using index 0 if it is absent, then visits entries
         * cyclically. forward advances before each check; otherwise it checks first and advances
         * after. For example, with 3 entries and the last one at 1, forward checks 2, 0, 1 and not
         * forward checks 1, 2, 0. The first selected entry with readyCount > 0 wins; otherwise the
         * last list loaded is returned.
         */
        public final ArrayList<SessionState> loadWords(boolean forward, boolean forceGetdict) {
            ArrayList<SessionState> userDict = new ArrayList<>();
            int categories_size = AppVariables.groupList.size();
            if (categories_size <= 0) {
                return userDict;
            }
            // select active category id in category list
            int categoryId = 0;
            // Cancellation is checked on each pass so a long list does not delay stopping.
            for (categoryId = 0; categoryId < categories_size; categoryId ++) {
                if (isCancelled()) {
                    return userDict;
                }
                if (AppVariables.lastDictId == AppVariables.groupList.get(categoryId).id) {
                    break;
                }
            }
            if (categoryId >= categories_size) {
                categoryId = 0;
            }
            // iterate all categories
            for (; categories_size > 0; categories_size--) {
                if (isCancelled()) {
                    return userDict;
                }
                if (forward) {
                    categoryId += 1;
                }
                if (categoryId >= AppVariables.groupList.size()) {
                    categoryId = 0;
                }
                if (AppVariables.groupList.get(categoryId).selected) { // is checked status
                    AppVariables.currentDict = AppVariables.groupList.get(categoryId);
                    // Every transaction begun here is ended: finishTransaction on each cancel
                    // exit, commitTransaction after loading.
                    AppVariables.dbHelper.db.beginTransaction();
                    // Stats are set up only when the dictionary changes or a reload is forced.
                    // lastWordId is reset so repeat-avoidance does not carry across dictionaries.
                    if (AppVariables.currentMethod.openedDictId != AppVariables.currentDict.id || forceGetdict)
                    {
                        AppVariables.dbHelper.initStats(AppVariables.currentDict.id, AppVariables.selectedIndex);
                        AppVariables.currentMethod.openedDictId = AppVariables.currentDict.id;
                        AppVariables.currentMethod.lastWordId = -1;
                        if (AppVariables.currentMethod.repeatLearned) {
                            AppVariables.computeTotals(AppVariables.currentDict.id);
                        }
                    }
                    if (isCancelled()) {
                        AppVariables.dbHelper.finishTransaction();
                        return userDict;
                    }
                    // Category flags are rebuilt only for dictionaries with selected categories,
                    // and only after a change or a forced reload; the change flag is then cleared.
                    if (AppVariables.currentDict.hasSelectedCategories && (AppVariables.currentDict.hasChangedCategories || forceGetdict)) {
                        AppVariables.dbHelper.updateCategoryFlags(AppVariables.currentDict.id, AppVariables.selectedIndex, false);
                        AppVariables.currentDict.hasChangedCategories = false;
                    }
                    if (isCancelled()) {
                        AppVariables.dbHelper.finishTransaction();
                        return userDict;
                    }
                    // repeat mode
                    if (AppVariables.currentMethod.repeatLearned) {
                        // In repeat mode the stored day is refreshed when the date has changed,
                        // before words are loaded.
                        if (AppVariables.julianDay != AppVariables.todayJulianDay()) {
                            AppVariables.updateTodayJulian();
                        }
                    }
                    if (isCancelled()) {
                        AppVariables.dbHelper.finishTransaction();
                        return userDict;
                    }
                    userDict = AppVariables.dbHelper.loadWords(
                            AppVariables.currentDict.id,
                            AppVariables.selectedIndex,
                            AppVariables.currentDict.hasSelectedCategories,
                            this
                    );
                    // The transaction is committed before the cancel check, so a cancelled load
                    // still keeps what was written.
                    AppVariables.dbHelper.commitTransaction();
                    if (isCancelled()) {
                        return userDict;
                    }
                    // A dictionary with ready words ends the search; its id is saved as
                    // p_last_dict_id only when it differs from lastDictId.
                    if (AppVariables.readyCount > 0) {
                        if (AppVariables.lastDictId != AppVariables.currentDict.id) {
                            try {
                                activity.writeInt("p_last_dict_id", AppVariables.currentDict.id);
                                AppVariables.lastDictId = AppVariables.currentDict.id;
                            } catch (Exception e) {e.printStackTrace();}
                        }
                        break;
                    }
                }
                if (!forward) {categoryId += 1;}
            }
            return userDict;
        }

        @Override
        public Integer doInBackground(Integer... params) {
        /*
        1 - get task
        2 - show example, wait
        3 - show job, wait
        9, 30, 31 - word state change
         */
            try {
                if (activity == null) {
                    return -1;
                }
                learnDirection = activity.learnDirection;
            } catch (Exception e) {
                e.printStackTrace();
                return -1;
            }
            // 1 - get task
            if (params[0] == 1) {
                ArrayList<SessionState> userList = new ArrayList<>();
                long startTime = System.currentTimeMillis();

                // The last job is spoken twice: once with learnDirection and once with the other direction
                // value.
                AppVariables.playWordSound(AppVariables.emptyWord, learnDirection, true);
                if (learnDirection == 0){
                    AppVariables.playWordSound(AppVariables.emptyWord, 1, true);
                } else {
                    AppVariables.playWordSound(AppVariables.emptyWord, 0, true);
                }
                AppVariables.readyCount = 0;
                userList = new ArrayList<>();
                AppVariables.wordListA = new ArrayList<>();
                boolean forcedGetDict = false;
                if (AppVariables.groupList.size() == 0) { // force get complette dict
                    AppVariables.currentDict = null;
                    AppVariables.groupList = AppVariables.dbHelper.loadDictionaries(AppVariables.selectedIndex, AppVariables.currentMethod.passScore, AppVariables.currentMethod.difficultErrorCount, this);
                    forcedGetDict = true;
                }
                if (isCancelled()) {
                    return -1;
                }
                // if list word is empty first time
                if (AppVariables.jobsLeft == 0) {
                    if (AppVariables.currentDict != null) {
                        AppVariables.currentDict.dueCount = AppVariables.dueCount;
                        AppVariables.currentDict.laterCount = AppVariables.dueLaterCount;
                    }
                    userList = loadWords(true, true); // get next dict
                    AppVariables.jobsLeft = AppVariables.currentMethod.jobsPerLesson;
                } else {
                    userList = loadWords(false, forcedGetDict); // get active dict
                }
                if (isCancelled()) {
                    return -1;
                }
                // With no words, variants stays empty and beginJob handles the empty case.
                if (AppVariables.readyCount != 0) {
                    int index;
                    // if repeats > 0 and results <= 20% in repeat mode
                    if (AppVariables.currentMethod.repeatLearned && AppVariables.dueCount > 0
                            && AppVariables.dueCount <= (AppVariables.readyCount / 5)) {
                        index = 0;
                        // force get other index
                        for (int i_1 = 0; i_1 < AppVariables.readyCount; i_1++) {
                            // This takes the first word with repeatStatus 0 that differs from the
                            // last word asked. The last word is allowed again when it is the only
                            // repeat or the only word. If nothing matches, index stays 0.
                            if (userList.get(i_1).repeatStatus == 0) {
                                if (userList.get(i_1).wordId != AppVariables.currentMethod.lastWordId || AppVariables.dueCount == 1 || AppVariables.readyCount == 1) {
                                    index = i_1;
                                    break;
                                }
                            }
                        }
                    } else {
                        // A random pick that matches the last word moves to index 0, or to 1 when
                        // it was 0 and more than one word is ready; with one word it stays.
                        index = new Random().nextInt(AppVariables.readyCount);
                        // if different words not exists / only 2 words
                        if (userList.get(index).wordId == AppVariables.currentMethod.lastWordId) {
                            if (index <= 0) {
                                if (AppVariables.readyCount > 1) {
                                    index = 1;
                                }
                            } else {
                                index = 0;
                            }
                        }
                    }

                    // The chosen word is recorded for repeat-avoidance. A copy becomes
                    // selectedWord and is always the first entry in wordListA before the list is
                    // sorted.
                    AppVariables.currentMethod.lastWordId = userList.get(index).wordId;
                    AppVariables.selectedWord = new SessionState(userList.get(index));
                    learnDirection = AppVariables.currentMethod.learnDirection;
                    // A direction setting of 2 picks 0 or 1 at random for each word.
                    if (learnDirection == 2) {
                        learnDirection = new Random().nextInt(2);
                    }
                    AppVariables.randomizeSelection(AppVariables.selectedWord);
                    AppVariables.playWordSound(AppVariables.selectedWord, learnDirection, false);
                    AppVariables.wordListA.add(new SessionState(AppVariables.selectedWord));
                    // Distractors are taken in userList order until variantCount entries exist. A
                    // candidate is skipped if AppVariables.containsAnyIgnoreCase finds any of its
                    // split word-key tokens in an entry already chosen.
                    for (int i = 0; i < userList.size(); i ++) {
                        if (isCancelled()) {
                            return -1;
                        }
                        if (AppVariables.wordListA.size() >= AppVariables.currentMethod.variantCount) {
                            break;
                        }
                        if (userList.get(i).wordId != AppVariables.selectedWord.wordId) { // other words
                            ArrayList<String> var_1_words = new ArrayList<>();
                            // split into words
                            AppVariables.splitToList(
                                    wordKey(userList.get(i)),
                                    var_1_words
                            );
                            int con_1 = 0;
                            for (int k=0; k<=AppVariables.wordListA.size()-1; k++) {
                                if (isCancelled()) {
                                    return -1;
                                }
                                if (AppVariables.containsAnyIgnoreCase(
                                        wordKey(AppVariables.wordListA.get(k)),
                                        var_1_words
                                )) {
                                    con_1 += 1;
                                }
                            }
                            if (con_1 == 0) { // no shared words, add as variant
                                AppVariables.randomizeSelection(userList.get(i));
                                AppVariables.wordListA.add(new SessionState(userList.get(i)));
                            }
                        }
                    }
                    // Ordered mode sorts by learnDirection. Otherwise each entry gets a random
                    // sortIndex below dictWordCount × 100 and is sorted with mode 2.
                    // Random.nextInt needs a positive bound, so this relies on dictWordCount being
                    // above 0.
                    if (AppVariables.currentMethod.sortVariants) { // if order
                        AppVariables.wordListA = DictionaryDatabase.sortWords(AppVariables.wordListA, learnDirection);
                    }
                    // random order
                    else {
                        Random generator = new Random();
                        for (int i=0; i<AppVariables.wordListA.size(); i++) {
                            AppVariables.wordListA.get(i).sortIndex = generator.nextInt(AppVariables.dictWordCount * 100);
                        }
                        AppVariables.wordListA = DictionaryDatabase.sortWords(AppVariables.wordListA, 2);
                    }
                    // wait time
                    long timeGet = (System.currentTimeMillis() - startTime) / 1000L;
                    try {
                        if (((int)timeGet) < params[1]) {
                            int timeWait = ((params[1] - (int)timeGet));
                            for (int i = 0; i < timeWait * 5; i++) {
                                TimeUnit.MILLISECONDS.sleep(200);
                                if (isCancelled()) {
                                    return -1;
                                }
                            }
                        }
                        // wait while the word is held or spoken
                        for (int p1_num = 0; p1_num < 50 && activity != null; p1_num ++) {
                            // At most 50 × 200 ms, or 10 seconds, is spent waiting for release or
                            // silent audio.
                            if (!activity.touched && !AppVariables.isAudioBusy()) {
                                break;
                            }
                            TimeUnit.MILLISECONDS.sleep(200);
                            if (isCancelled()) {
                                return -1;
                            }
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                // 1 is returned even when no words loaded; beginJob handles the empty list.
                return 1;
            }
            // show example
            if (params[0] == 2) {
                try {
                    int method = 1;
                    if (AppVariables.currentMethod.exampleMode == 2 || AppVariables.currentMethod.exampleMode == 1 && learnDirection == 0) {
                        method = 0;
                    }
                    boolean spoken = AppVariables.playExampleSound(AppVariables.selectedWord, method, true);
                    // wait time
                    for(int i=0; i<(params[1])*5; i ++) {
                        TimeUnit.MILLISECONDS.sleep(200);
                        if (isCancelled()) {
                            return -1;
                        }
                    }
                    for (int p2_num = 0; p2_num < 50 && activity != null; p2_num ++) {
                        if (!activity.touched && (!spoken || !AppVariables.isAudioBusy())) {
                            break;
                        }
                        TimeUnit.MILLISECONDS.sleep(200);
                        if (isCancelled()) {
                            return -1;
                        }
                    }
                } catch (InterruptedException e) {e.printStackTrace();}
                return 2;
            }
            // show job
            if (params[0] == 3) {
                try {
                    boolean spoken = AppVariables.playWordSound(AppVariables.selectedWord, learnDirection, true);
                    // wait time
                    for (int i = 0; i < params[1] * 5; i++) {
                        TimeUnit.MILLISECONDS.sleep(200);
                        if (isCancelled()) {
                            return -1;
                        }
                    }
                    if (learnDirection == 0){
                        AppVariables.playWordSound(AppVariables.selectedWord, 1, false);
                    } else {
                        AppVariables.playWordSound(AppVariables.selectedWord, 0, false);
                    }
                    for (int p3_num = 0; p3_num < 50 && activity != null; p3_num ++) {
                        if (!activity.touched && (!spoken || !AppVariables.isAudioBusy() || params[1] <= 0)) {
                            break;
                        }
                        TimeUnit.MILLISECONDS.sleep(200);
                        if (isCancelled()) {
                            return -1;
                        }
                    }
                } catch (InterruptedException e) {e.printStackTrace();}
                return 3;
            }
            
            // Hint step: stats are reset for contextWordId with code 9. If selectedWord belongs to
            // the current dictionary, a positive ballCount and repeatCount and dat are zeroed, and
            // errorCount is kept.
            if (params[0] == 9) {
                if (activity != null && AppVariables.currentDict != null) {
                    int wordId = activity.contextWordId;
                    if (wordId >= 0) {
                        try {
                            AppVariables.dbHelper.resetStats(AppVariables.currentDict.id, AppVariables.selectedIndex, -1, wordId, params[0]);
                            if (AppVariables.selectedWord.dictId == AppVariables.currentDict.id) {
                                if (params[0] == 31 || (params[0] == 9 && AppVariables.selectedWord.ballCount > 0)) {
                                    AppVariables.selectedWord.ballCount = 0;
                                }
                                if (params[0] != 9) {AppVariables.selectedWord.errorCount = 0;}
                                AppVariables.selectedWord.repeatCount = 0;
                                AppVariables.selectedWord.dat = 0;
                            }
                        } catch (Exception e) {e.printStackTrace();}
                    }
                }
                return params[0];
            }
            
            // Marks contextWordId learned in the current dictionary; onStepDone then moves to a
            // new word.
            if (params[0] == 30) {
                if (activity != null && AppVariables.currentDict != null) {
                    int wordId = activity.contextWordId;
                    if (wordId >= 0) {
                        try {AppVariables.dbHelper.markWordLearned(AppVariables.currentDict.id, AppVariables.selectedIndex, wordId);}
                        catch (Exception e) {e.printStackTrace();}
                    }
                }
                return 30;
            }
            // Clears marked and failed on every variant so the next showVariants draws them fresh.
            // It then resets the word's stats with code 31, and here errorCount is zeroed too.
            if (params[0] == 31) {
                for (int i_1 = 0; i_1 < AppVariables.wordListA.size(); i_1++) {
                    AppVariables.wordListA.get(i_1).marked = false;
                    AppVariables.wordListA.get(i_1).failed = false;
                }
                if (activity != null && AppVariables.currentDict != null) {
                    int wordId = activity.contextWordId;
                    if (wordId >= 0) {
                        try {
                            AppVariables.dbHelper.resetStats(AppVariables.currentDict.id, AppVariables.selectedIndex, -1, wordId, params[0]);
                            if (AppVariables.selectedWord.dictId == AppVariables.currentDict.id) {
                                if (params[0] == 31 || (params[0] == 9 && AppVariables.selectedWord.ballCount > 0)) {
                                    AppVariables.selectedWord.ballCount = 0;
                                }
                                if (params[0] != 9) {AppVariables.selectedWord.errorCount = 0;}
                                AppVariables.selectedWord.repeatCount = 0;
                                AppVariables.selectedWord.dat = 0;
                            }
                        } catch (Exception e) {e.printStackTrace();}
                    }
                }
                return params[0];
            }
            // Unknown step codes return -1, which onStepDone ignores.
            return -1;
        }
        /**
         * Joins word and translation with ";". Without useWordVariants, any ";" inside either
         * field becomes ",", so the only one left is the joint; for example, "a;b" and "c" give
         * "a,b;c".
         */
        public final String wordKey(SessionState session) {
            String key;
            if (AppVariables.currentMethod.useWordVariants) {
                key = session.word + ";" + session.translation;
            } else {
                key = session.word.replace(";", ",") + ";" + session.translation.replace(";",",");
            }
            return key;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        public void onPostExecute(Integer result) {
            super.onPostExecute(result);
            try {
                if (result == 1) {activity.learnDirection = learnDirection;}
                activity.onStepDone(result);
            } catch (Exception e) {e.printStackTrace();}
        }
    }
}
