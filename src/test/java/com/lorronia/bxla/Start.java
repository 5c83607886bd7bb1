/*
 * Plays the launcher and the system for the app under Robolectric. launch resolves the manifest's
 * launcher intent and passes it to open, which sets aside the current top, sets up the new
 * activity and records it in both screens and stack. settle and runUntil then pump the main looper
 * in a loop: they open every activity the app starts, and they pop finished activities and bring
 * back the one underneath. screens and stack are shared by all of these, so launch must come
 * before settle. As a JUnit rule, before resets the app's static state and after shuts its
 * background work down.
 */
package com.lorronia.bxla;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;

import app.settings.SessionState;
import app.settings.Settings;
import com.lorronia.bxla.activity.methods.MethMosaic;
import com.lorronia.bxla.activity.methods.MethSpelling;
import com.lorronia.bxla.activity.methods.MethVariant;
import com.lorronia.bxla.activity.service.AboutDict;
import com.lorronia.bxla.activity.service.SelectCat;
import com.lorronia.bxla.activity.service.SelectDict;
import com.lorronia.bxla.activity.service.SoundLang;
import com.lorronia.bxla.activity.service.SplashScreen;
import common.view.theme.ThemeManager;

import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The start of the app under Robolectric, playing the launcher's part: it sends the launcher intent that the manifest
 * declares, lets the main looper and the background tasks run, starts each screen that the app asks for, and saves
 * a PNG of every screen it shows under target/screens/. Run it with: mvn test -Dtest=Start
 * As a test rule it gives each test a fresh process of the app and ends it afterwards.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start extends ExternalResource {

    /** The screens open so far, in the order the app opened them. */
    public final List<Activity> screens = new ArrayList<>();
    /** The task's back stack, the top last. */
    public final List<ActivityController<? extends Activity>> stack = new ArrayList<>();

    @Test
    public void start() throws Exception {
        launch();
        settle();
        // Files are numbered from 01 in the order the screens opened, so a MethVariant opened
        // second is saved as 02-MethVariant.png, and %02d keeps the names sorted up to 99.
        for (int i = 0; i < screens.size(); i++)
            screenshot(screens.get(i), String.format("%02d-%s", i + 1, screens.get(i).getClass().getSimpleName()));
    }

    @Override
    protected void before() {
        // Static fields keep their values between tests that share a Robolectric sandbox, so every
        // test that holds Start as a @Rule is reset here first.
        freshProcess();
    }

    @Override
    protected void after() {
        // ExternalResource calls this from a finally block, so the shutdown also runs when the
        // test fails.
        endProcess();
    }

    /** What a new process of the app starts with: no task and no state left from an earlier test. */
    public static void freshProcess() {
        // A null task field stands for a task that was never started, so each one is cleared here
        // and each global is set back by hand.
        SplashScreen.task = null;
        SelectDict.loadTask = null;
        SelectCat.task = null;
        AboutDict.loadTask = null;
        SoundLang.currentTask = null;
        MethVariant.jobTask = null;
        MethVariant.progressTask = null;
        MethMosaic.jobTask = null;
        MethMosaic.progressTask = null;
        MethSpelling.loadTask = null;
        MethSpelling.progressTask = null;
        AppVariables.groupList = new ArrayList<>();
        AppVariables.catArray = new ArrayList<>();
        AppVariables.emptyWord = new SessionState();
        AppVariables.lastWordDict = new Settings();
        AppVariables.selectedWord = null;
        AppVariables.currentDict = null;
        AppVariables.shownDict = null;
        AppVariables.currentMethod = null;
        AppVariables.jobsLeft = -1;
        AppVariables.lastDictId = -1;
        AppVariables.countOk = AppVariables.countErrors = AppVariables.emptyAttempts = AppVariables.splashState = 0;
        AppVariables.soundPlaying = AppVariables.soundDownloadBusy = AppVariables.catalogCopyBusy = false;
        AppVariables.theme = 0;
        // The stored theme and the applied theme are both set to 0 so that they agree.
        ThemeManager.applyTheme(0);
    }

    /** Ends what the end of the app's process ends: its background tasks, speech and the database. */
    public static void endProcess() {
        // The array takes the fields as they are now, and null entries are skipped. cancel(true)
        // also interrupts a task whose doInBackground is already running.
        for (AsyncTask<?, ?, ?> task : new AsyncTask<?, ?, ?>[]{SplashScreen.task, SelectDict.loadTask, SelectCat.task, AboutDict.loadTask,
                SoundLang.currentTask, MethVariant.jobTask, MethVariant.progressTask, MethMosaic.jobTask, MethMosaic.progressTask,
                MethSpelling.loadTask, MethSpelling.progressTask})
            if (task != null)
                task.cancel(true);
        AppVariables.stopSpeech();
        try {   // every task still queued has ended when this one has run
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... none) {
                    return null;
                }
            }.execute().get(30, TimeUnit.SECONDS);
        } catch (Exception e) {
            // A timeout, interruption or failure is only logged, so the database below is still
            // closed.
            System.out.println("Start: background work still running: " + e);
        }
        // The database is closed last, once the queue has drained, so a task still queued never
        // finds it closed.
        AppVariables.closeDatabase();
    }

    /** Starts the activity that the manifest names for the launcher, as the home screen does. */
    public Activity launch() {
        Application app = RuntimeEnvironment.getApplication();
        // If the manifest declares no launcher activity, this gives null and open then fails on
        // intent.getComponent().
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return open(intent);
    }

    /** Creates, starts and resumes the activity of an intent and shows it, as the system does. */
    public Activity open(Intent intent) {
        try {
            // The class comes from the component name, so the intent must be explicit. runUntil
            // skips intents that have no component before they reach this line.
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            // The old top is paused, has its state saved and is stopped, as when a new activity
            // covers it. A top that is already finishing is left to runUntil, which destroys it.
            if (!stack.isEmpty() && !top().isFinishing())
                stack.get(stack.size() - 1).pause().saveInstanceState(new Bundle()).stop();
            // setup() runs create, start, postCreate, resume and visible in turn.
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
            stack.add(controller);
            // screens keeps every activity ever opened, even after it leaves stack, so an index
            // into screens is the opening order.
            screens.add(controller.get());
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The activity on top of the back stack. */
    public Activity top() {
        // This throws IndexOutOfBoundsException on an empty stack, so callers check isEmpty first.
        return stack.get(stack.size() - 1).get();
    }

    /** Runs the app until it has opened no new screen for two seconds. */
    public void settle() throws InterruptedException {
        // One-element arrays let the lambda update values that it captures.
        long[] last = {System.currentTimeMillis()};
        int[] count = {screens.size()};
        runUntil(() -> {
            if (screens.size() != count[0]) {
                count[0] = screens.size();
                last[0] = System.currentTimeMillis();
            }
            // If the last screen opened 5 s in, this holds at the first check after 7 s. If
            // screens keep opening, runUntil stops at its 30 s limit instead.
            return System.currentTimeMillis() - last[0] > 2000;
        }, 30000);
    }

    /** Runs the main looper and waits for background work, opening every activity that the app starts. */
    public void runUntil(java.util.function.BooleanSupplier done, long millis) throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            // idle runs every main-looper message that is due, including the results that finished
            // background tasks post back.
            shadowOf(Looper.getMainLooper()).idle();
            // getNextStartedActivity also removes the intent from the queue, so each start is
            // handled only once.
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null) {
                if (next.getComponent() == null) {
                    System.out.println("Start: no activity of the app for " + next);
                    continue;
                }
                // The loop continues without sleeping, so the new activity's posted work runs
                // before done is asked.
                open(next);
                continue;
            }
            if (!stack.isEmpty() && top().isFinishing()) {
                ActivityController<? extends Activity> gone = stack.remove(stack.size() - 1);
                // A finishing activity may already be destroyed, and destroying it a second time
                // is avoided.
                if (!gone.get().isDestroyed())
                    gone.pause().stop().destroy();
                if (!stack.isEmpty() && !top().isFinishing())
                    stack.get(stack.size() - 1).restart().resume().visible();
                continue;
            }
            // done is asked only in a round in which nothing opened or closed, so settle's timer
            // has already seen every new screen.
            if (done.getAsBoolean())
                return;
            // The sleep gives background threads time to work. If done never holds, the method
            // simply returns at the deadline, so callers must check the outcome themselves.
            Thread.sleep(20);
        }
    }

    /** Draws the window of a screen into target/screens/NAME.png. */
    public static File screenshot(Activity activity, String name) throws Exception {
        // Pending messages are run first so the view is laid out and up to date before drawing.
        shadowOf(Looper.getMainLooper()).idle();
        View view = activity.getWindow().getDecorView();
        // createBitmap throws for a zero width or height, as with a view that was never laid out,
        // so each side is at least 1 pixel.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + name + ".png");
        // The path is relative to the working directory, and an existing file of the same name is
        // overwritten.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
