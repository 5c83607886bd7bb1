package com.lorronia.bxla;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;
import android.widget.TextView;

import com.lorronia.bxla.activity.methods.MethVariant;
import com.lorronia.bxla.activity.service.SplashScreen;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** S1: the start from the launcher to the study screen of the selected method. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Rule
    public final Start start = new Start();

    @Test
    public void freshInstallReachesTheSelectedStudyScreen() throws Exception {
        SplashScreen splash = (SplashScreen) start.launch();
        start.settle();
        assertTrue(RuntimeEnvironment.getApplication().getDatabasePath("lorronia.db").length() > 0);
        assertTrue(splash.isFinishing());
        assertEquals(MethVariant.class, start.screens.get(1).getClass());
        assertEquals("3", splash.prefs.getString("db_vacuum_period", ""));
    }

    @Test
    public void nonNumericVacuumPeriodShowsMaintenanceError() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putString("db_vacuum_period", "often").commit();
        SplashScreen splash = (SplashScreen) start.launch();
        start.settle();
        assertEquals(1, start.screens.size());
        assertEquals(splash.getString(R.string.splash_message_err5), ((TextView) splash.findViewById(R.id.tvSplash)).getText().toString());
        assertTrue(splash.progressBar.isIndeterminate());
    }
}
