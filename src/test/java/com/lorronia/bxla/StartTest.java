/*
 * Checks the app's start through the Start rule, which resets the app before each test. In each
 * test, launch and settle play out the whole start, and the assertions then read the database
 * file, the splash screen's state and its saved preferences. The three cases are the normal path
 * to the study screen, the day number written under a fixed winter clock and time zone, and a
 * non-numeric preference that stops the start with an error.
 */
package com.lorronia.bxla;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.lorronia.bxla.activity.methods.MethVariant;
import com.lorronia.bxla.activity.service.SplashScreen;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.TimeZone;

/** S1: the start from the launcher to the study screen of the selected method. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Rule
    public final Start start = new Start();

    @Test
    public void freshInstallReachesTheSelectedStudyScreen() throws Exception {
        SplashScreen splash = (SplashScreen) start.launch();
        start.settle();
        // A non-empty database file shows that the start created and filled it.
        assertTrue(RuntimeEnvironment.getApplication().getDatabasePath("lorronia.db").length() > 0);
        assertTrue(splash.isFinishing());
        // Index 1 is the second screen opened, the one that followed the splash.
        assertEquals(MethVariant.class, start.screens.get(1).getClass());
        // The splash screen wrote this value itself, since a fresh install holds no prior
        // preference.
        assertEquals("3", splash.prefs.getString("db_vacuum_period", ""));
    }

    /** In winter no summer time is added: 23:30 in Berlin on 15 Jan 2025 is still that day, 45672. */
    @Test
    @Config(instrumentedPackages = "com.lorronia.bxla.AppVariables")   // its clock is then the one set here
    public void startCountsTheLocalDayWithoutSummerTimeInWinter() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        // The default time zone is shared by the whole JVM, so it is restored in the finally
        // block.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
        try {
            // One hour ahead in winter gives 23:30 in Berlin. With summer time's two hours it
            // would be 00:30 on the 16th, the next day.
            SystemClock.setCurrentTimeMillis(1736980200000L);   // 2025-01-15 22:30 UTC
            SplashScreen splash = (SplashScreen) start.launch();
            start.settle();
            assertEquals("45672", splash.prefs.getString("db_vacuum_day", ""));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void nonNumericVacuumPeriodShowsMaintenanceError() throws Exception {
        // commit() writes at once, so the splash screen reads "often" when it starts.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putString("db_vacuum_period", "often").commit();
        SplashScreen splash = (SplashScreen) start.launch();
        start.settle();
        // Only the splash screen opened, so the start stopped there.
        assertEquals(1, start.screens.size());
        assertEquals(splash.getString(R.string.splash_message_err5), ((TextView) splash.findViewById(R.id.tvSplash)).getText().toString());
        assertTrue(splash.progressBar.isIndeterminate());
    }
}
