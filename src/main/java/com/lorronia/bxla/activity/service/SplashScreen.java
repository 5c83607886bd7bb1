/*
 * Shows a themed splash activity while a static background task prepares shared state in
 * AppVariables: speech, locales, typeface, the dictionary database (copied from assets when
 * absent), a periodic VACUUM, a daily sound-cache cleanup and the version name. The task reports
 * each stage through publishProgress as a pair (message code, bar position), which
 * onProgressUpdate turns into showMessage text and a bar value. Its result is either a methodId
 * from the database, which onPostExecute uses to open the chosen activity, or a negative code: -1
 * for cancellation and -2 to -6 for the failing stage, shown as an error message. Because the task
 * is static it outlives activity recreation; each onCreate rebinds it to the current SplashScreen,
 * and saved state restores the bar and message.
 */
package com.lorronia.bxla.activity.service;

import common.view.theme.ThemeManager;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.tts.TtsInitListener;
import app.dictionary.db.DictionaryDatabase;
import app.ui.theme.ThemeColors;
import app.ui.BasePrefsActivity;

import com.lorronia.bxla.AppVariables;
import com.lorronia.bxla.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

/**
 * Заставка
 */
public class SplashScreen extends BasePrefsActivity implements View.OnClickListener {

    /**
     * Static so a running task survives the activity being recreated; onPostExecute and
     * onBackPressed set it back to null, so the next onCreate without saved state creates and
     * starts a fresh one.
     */
    public static SplashTask task;
    public RelativeLayout splashLayout;
    public TextView titleView;
    public TextView messageView;
    public ProgressBar progressBar;
    public Button nextButton;
    public Drawable progressDrawable;
    /**
     * Holds the last text set by showMessage, so onSaveInstanceState can store it under pbMessage.
     */
    public String message = "";     // сообщения вверху окна загрузки
    public Integer progress = 0;    // позиция блока загрузки
    public Boolean indeterminate = false;    // анимация загрузки
    /**
     * Set from the task result in onPostExecute or from the p_app key on restore; onClick opens
     * the activity for whatever value it holds at that moment.
     */
    public int methodId = 0;     // ID Приложения

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Получить данные из интента
        Intent intent = getIntent();
        // Defaults to 0 when the intent carries no finishIfNullPointException extra.
        AppVariables.splashState = intent.getIntExtra("finishIfNullPointException", 0);
        messageView = (TextView) findViewById(R.id.tvSplash);
        progressBar = (ProgressBar) findViewById(R.id.pbSplash);
        RelativeLayout layoutVersion = (RelativeLayout) findViewById(R.id.rlVersion);
        nextButton = (Button) findViewById(R.id.bt_next);
        splashLayout = (RelativeLayout) findViewById(R.id.rlSplash);
        titleView = (TextView) findViewById(R.id.tvTitle);
        // загрузка theme
        int i = 0;
        // prefs comes from BasePrefsActivity; when it is null the default theme 0 is used, which
        // also selects the default background below.
        if (prefs != null)
            i = prefs.getInt("p_theme", 0);
        AppVariables.theme = i;
        ThemeManager.applyTheme(i);
        titleView.setTextColor(
                getResources().getColor(ThemeColors.titleColor));
        messageView.setTextColor(
                getResources().getColor(ThemeColors.messageColor));
        // Themes 1 to 3 get their own background; 0 and any other value fall to the default
        // drawable.
        switch (AppVariables.theme) {
            case 1:
                splashLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.bxsplash_grey_bg));
                break;
            case 2:
                splashLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.bxsplash_blue_bg));
                break;
            case 3:
                splashLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.bxsplash_pink_bg));
                break;
            default:
                splashLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.bxsplash_bg));
        }

        nextButton.setOnClickListener(this);
        // Получить рисунок для блока загрузки
        progressDrawable = getResources().getDrawable(R.drawable.pbblue);
        progressBar.setProgress(0);

        // The bounds of the current progress drawable are copied onto the replacement so it is
        // drawn at the same size and position before the next layout pass.
        Rect bounds = progressBar.getProgressDrawable().getBounds();
        progressBar.setProgressDrawable(progressDrawable);
        progressBar.getProgressDrawable().setBounds(bounds);
        // Only a fresh start launches work; on recreation the bundle supplies the bar state and an
        // existing task, if still running, keeps going.
        if (savedInstanceState == null) {
            // задача статическая и может уже существовать
            if (task == null) {
                task = new SplashTask();
                task.splashScreen = this;
            }
            // An AsyncTask can be executed only once, so a task that is already running or
            // finished is left alone.
            if (task.getStatus() == AsyncTask.Status.PENDING) {
                task.execute();
            }
        }
        // Rebinds after recreation too, so progress updates and the result reach the new activity
        // rather than the destroyed one.
        if (task != null)
            task.splashScreen = this;   // привязка задачи к контексту в любом случае
    }

    /**
     * Показать сообщение вверху - кратко, как можно короче по длине,
     * 1-7 - этапы инициализации,
     * от -2 до -6 - ошибки
     */
    public void showMessage(final int level) {

        // Codes other than 1 to 7 and -2 to -6 leave message unchanged, so the previous text is
        // set again. Positive codes arrive from onProgressUpdate, negative ones from
        // onPostExecute.
        switch (level) {
            case 1:
                message = getString(R.string.splash_message1);
                break;
            case 2:
                message = getString(R.string.splash_message2);
                break;
            case 3:
                message = getString(R.string.splash_message3);
                break;
            case 4:
                message = getString(R.string.splash_message4);
                break;
            case 5:
                message = getString(R.string.splash_message5);
                break;
            case 6:
                message = getString(R.string.splash_message6);
                break;
            case 7:
                message = getString(R.string.splash_message7);
                break;
            case -2:
                message = getString(R.string.splash_message_err2);
                break;
            case -3:
                message = getString(R.string.splash_message_err3);
                break;
            case -4:
                message = getString(R.string.splash_message_err4);
                break;
            case -5:
                message = getString(R.string.splash_message_err5);
                break;
            case -6:
                message = getString(R.string.splash_message_err6);
                break;
            default:
                break;
        }
        messageView.setText(message);
    }

    /**
     * Класс ассинхронной обработки
     * запуск БД
     * установка свойств
     * выбираются ранее выбранные установки тренировок
     * инициализация Java TextToSpeech
     */
    public static class SplashTask extends AsyncTask<Void, Integer, Integer> {

        /**
         * Reassigned by each onCreate; every UI callback of the task goes through this reference,
         * and doInBackground also uses it as the Context for assets, database paths and
         * preferences.
         */
        public SplashScreen splashScreen;

        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Runs the startup stages in order and returns -1 when cancelled at any checkpoint, -2 to
         * -6 for the stage that failed, or the methodId from loadMethods on success. Bar positions
         * published are 5, 10, 70, optionally 75, then 80, 95 and 100, so the bar only moves
         * forward.
         */
        @Override
        public Integer doInBackground(Void... args) {
            // дата в Юлианах
            AppVariables.updateTodayJulian();
            // Stops any speech before a new MediaPlayer and TextToSpeech are created; the
            // TtsInitListener receives the engine's initialisation result.
            AppVariables.stopSpeech();
            // плеер
            AppVariables.mediaPlayer = new MediaPlayer();
            // локали для TTS
            AppVariables.localeSlot1 = new Locale("ru", "RU");
            AppVariables.localeSlot2 = new Locale("en", "US");
            AppVariables.localeSlot3 = new Locale("en", "GB");
            AppVariables.localeSlot4 = new Locale("de", "DE");
            AppVariables.localeSlot5 = new Locale("fr", "FR");
            AppVariables.localeSlot6 = new Locale("it", "IT");
            AppVariables.localeSlot7 = new Locale("es", "ES");
            AppVariables.localeSlot8 = new Locale("tr", "TR");
            AppVariables.localeSlot9 = new Locale("bg", "BG");
            AppVariables.localeSlot10 = new Locale("cs", "CZ");
            AppVariables.localeSlot11 = new Locale("fi", "FI");
            AppVariables.localeSlot12 = new Locale("uk", "UA");
            AppVariables.localeSlot13 = new Locale("sv", "SE");
            AppVariables.localeSlot14 = new Locale("lt", "LT");
            AppVariables.localeSlot15 = new Locale("ar", "EG");
            AppVariables.localeSlot16 = new Locale("zh", "CN");
            AppVariables.localeSlot17 = new Locale("zh", "TW");
            AppVariables.localeSlot18 = new Locale("da", "DK");
            AppVariables.localeSlot19 = new Locale("nl", "BE");
            AppVariables.localeSlot20 = new Locale("nl", "NL");
            AppVariables.localeSlot21 = new Locale("el", "GR");
            AppVariables.localeSlot22 = new Locale("iw", "IL");
            AppVariables.localeSlot23 = new Locale("hu", "HU");
            AppVariables.localeSlot24 = new Locale("hr", "HR");
            AppVariables.localeSlot25 = new Locale("hi", "IN");
            AppVariables.localeSlot26 = new Locale("ja", "JP");
            AppVariables.localeSlot27 = new Locale("lv", "LV");
            AppVariables.localeSlot28 = new Locale("nb", "NO");
            AppVariables.localeSlot29 = new Locale("pl", "PL");
            AppVariables.localeSlot30 = new Locale("pt", "BR");
            AppVariables.localeSlot31 = new Locale("pt", "PT");
            AppVariables.localeSlot32 = new Locale("ro", "RO");
            AppVariables.localeSlot33 = new Locale("sr", "RS");
            AppVariables.localeSlot34 = new Locale("sk", "SK");
            AppVariables.localeSlot35 = new Locale("th", "TH");
            AppVariables.localeSlot36 = new Locale("vi", "VN");
            AppVariables.localeSlot37 = new Locale("ko", "KR");

            AppVariables.localeSlot38 = new Locale("id", "ID");

            AppVariables.tts = new TextToSpeech(AppVariables.appContext,
                    new TtsInitListener());
            // Closes any database left open from an earlier run before it is reopened in stage 3.
            AppVariables.closeDatabase();

            if (isCancelled())
                return -1;
            publishProgress(1, 5);
            AppVariables.loadTypeface(splashScreen, true);
            if (isCancelled())
                return -1;
            publishProgress(2, 10);
            // проверка наличия БД и ее копирование
            Context context = splashScreen;
            AssetManager assets = context.getAssets();
            boolean boolDbExist = true;
            final File fileDB = context.getDatabasePath("lorronia.db");

            // A missing or zero-length file triggers a copy from the lorronia.db asset.
            if (!fileDB.exists() || (fileDB.length() <= 0)) {
                String databasesPath = fileDB.toString();
                // Takes the directory part of the path, everything before the last slash, so
                // missing parent folders can be created.
                String databasesDirectory = databasesPath.substring(0, databasesPath.lastIndexOf('/'));
                final File destPath = new File(databasesDirectory);
                try {
                    // createNewFile returns false when the file already exists, so a zero-length
                    // file left behind skips the streaming copy and goes to
                    // DictionaryDatabase.copyDatabase instead, as does a directory that cannot be
                    // created.
                    if ((!destPath.exists() && !destPath.mkdirs()) || !fileDB.createNewFile()) {
                        boolDbExist = false;
                    } else {
                        OutputStream os = new FileOutputStream(fileDB);
                        InputStream is = assets.open("lorronia.db", AssetManager.ACCESS_STREAMING);
                        byte[] buff = new byte[2048];
                        int total = 0;  // буфер заполнен на 0
                        while (true) {
                            // read may return fewer bytes than asked, so reads accumulate into the
                            // 2048-byte buffer and only a full buffer is written. Example: a
                            // 5000-byte asset is written as 2048, 2048, then the remaining 904
                            // bytes once read returns -1.
                            int delta = is.read(buff, total, 2048 - total);     // заполнить буфер
                            if (delta < 0) {
                                if (total > 0) {
                                    os.write(buff, 0, total);
                                }
                                break;
                            }
                            if (delta > 0) {
                                total += delta; // общее кол-во прочитано
                                if (total == 2048) {
                                    os.write(buff);
                                    total = 0;  // новый буфер полностью пустой
                                }
                            }
                        }

                        is.close();
                        os.close();
                    }
                } catch (IOException e1) {
                    boolDbExist = false;
                }
            }    // end DB reupload
            // Fallback copy for any failure above; if it also throws, the task ends with -2.
            if (!boolDbExist) {
                try {
                    DictionaryDatabase.copyDatabase(splashScreen);
                } catch (IOException e) {
                    e.printStackTrace();
                    return -2;
                }
            }
            if (isCancelled())
                return -1;

            // открытие БД
            publishProgress(3, 70);
            try {
                DictionaryDatabase dictionaryDatabase = new DictionaryDatabase(AppVariables.appContext);
                AppVariables.dbHelper = dictionaryDatabase;
                // The helper is built with the same file name and version 3; getWritableDatabase
                // opens the copied file, and any failure here ends the task with -3.
                dictionaryDatabase.openHelper = dictionaryDatabase.new DatabaseHelper(
                        dictionaryDatabase.context, "lorronia.db", null, 3);
                dictionaryDatabase.db = dictionaryDatabase.openHelper.getWritableDatabase();
            } catch (Exception e) {
                e.printStackTrace();
                return -3;
            }
            // Дефрагментация БД
            try {
                // The three values are stored as strings; one that does not parse throws
                // NumberFormatException, which the catch below turns into -5 after closing the
                // database.
                int defragDay = splashScreen.prefs != null
                        ? Integer.parseInt(splashScreen.prefs.getString("db_vacuum_day", "0"))
                        : 0;

                int defragCounter = splashScreen.prefs != null
                        ? Integer.parseInt(splashScreen.prefs.getString("db_vacuum_count", "0"))
                        : 0;

                int defragPeriod = splashScreen.prefs != null
                        ? Integer.parseInt(splashScreen.prefs.getString("db_vacuum_period", "3"))
                        : 3;   // через какое кол-во стартов
                splashScreen.writeString("db_vacuum_period", String.valueOf(defragPeriod));     // сохранить вновь в инициализации

                // The counter rises once per new Julian day, since db_vacuum_day is updated below.
                // Example with period 3: starts on three different days take it 0, 1, 2, 3; the
                // third runs VACUUM and resets it to 0, and further starts that same day change
                // nothing.
                if (defragDay != AppVariables.julianDay) {
                    defragCounter++;

                    if (defragCounter >= defragPeriod) {
                        defragCounter = 0;
                        if (isCancelled()) {
                            AppVariables.closeDatabase();
                            return -1;
                        }
                        publishProgress(7, 75);
                        // Progress code 7 only appears on runs that vacuum; VACUUM is skipped when
                        // no database handle is open.
                        if (AppVariables.dbHelper.db != null)
                            AppVariables.dbHelper.db.execSQL("VACUUM");
                    }
                    // счетчик и новый день дефрагментации
                    splashScreen.writeString("db_vacuum_count", String.valueOf(defragCounter));
                    splashScreen.writeString("db_vacuum_day", String.valueOf(AppVariables.julianDay));
                }
            } catch (Exception e) {
                e.printStackTrace();
                AppVariables.closeDatabase();
                return -5;
            }

            // установка языка
            int methodId;
            try {
                // The returned methodId becomes the task result; a failure here or in
                // loadLanguageSettings closes the database and returns -4.
                methodId = AppVariables.dbHelper.loadMethods();
                AppVariables.dbHelper.loadLanguageSettings(splashScreen);
            } catch (Exception e) {
                e.printStackTrace();
                AppVariables.closeDatabase();
                return -4;
            }
            if (isCancelled()) {
                AppVariables.closeDatabase();
                return -1;
            }
            publishProgress(4, 80);
            // очистка кэша звуков, если сегодня еще не делалась
            try {
                // Runs at most once per Julian day: the day is recorded only after cleanOldCache
                // returns, so a throw leaves it unrecorded and the task returns -6.
                if (Integer.parseInt(splashScreen.prefs != null
                        ? splashScreen.prefs.getString("clear_sound_cache_day", "0")
                        : "0") != AppVariables.julianDay) {
                    AppVariables.cleanOldCache();
                    splashScreen.writeString("clear_sound_cache_day", String.valueOf(AppVariables.julianDay));
                }
            } catch (Exception e) {
                e.printStackTrace();
                return -6;
            }
            if (isCancelled()) {
                AppVariables.closeDatabase();
                return -1;
            }
            publishProgress(5, 95);
            // узнать версию приложения
            try {
                // A missing package name only logs and leaves versionName unchanged; the task
                // still succeeds.
                if (splashScreen != null)
                    AppVariables.versionName =
                            splashScreen.getPackageManager().getPackageInfo(
                                    splashScreen.getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            if (isCancelled())
                return -1;
            publishProgress(6, 100);
            return methodId;
        }

        @Override
        public void onPostExecute(final Integer methodId) {
            super.onPostExecute(methodId);
            // -1 (cancelled) does nothing; 0 to 3 open the chosen activity; -2 to -6 switch the
            // bar to indeterminate and show the error text; any other positive value matches
            // neither branch and leaves the screen unchanged.
            switch (methodId) {
                case -1:
                    return;
                case 0:
                case 1:
                case 2:
                case 3:
                    if (splashScreen == null)
                        return;

                    // Clearing the static reference lets a later launch start a new task instead
                    // of finding this finished one.
                    if (task != null)
                        task.cancel(false);
                    task = null;

                    splashScreen.methodId = methodId;
                    // selectMethod runs before openMethodActivity, the same order onClick uses.
                    AppVariables.selectMethod(methodId);
                    AppVariables.openMethodActivity(splashScreen, splashScreen.methodId);

                    break;
                default:
                    if (methodId < -1) {
                        try {
                            if (splashScreen.progressBar != null) {
                                splashScreen.progressBar.setIndeterminate(true);
                                splashScreen.showMessage(methodId);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    break;
            }
        }

        /**
         * @param progress - 1-й параметр - то, что показывать, 2-й - позиция
         */
        @Override
        public void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);

            try {
                if (splashScreen.progressBar != null) {
                    // A repeated position is ignored; a new one first clears an indeterminate
                    // state, so normal progress replaces the spinner.
                    if (splashScreen.progressBar.getProgress() != progress[1]) {
                        if (splashScreen.progressBar.isIndeterminate())
                            splashScreen.progressBar.setIndeterminate(false);
                        // Only stage codes 1 to 7 change the text; the position is set regardless.
                        if (progress[0] >= 1 && progress[0] <= 7)
                            splashScreen.showMessage(progress[0]);
                        splashScreen.progressBar.setProgress(progress[1]);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onBackPressed() { // при back
        // cancel(false) does not interrupt the worker; doInBackground stops at its next
        // isCancelled check, and AsyncTask then calls onCancelled instead of onPostExecute, so no
        // activity is opened.
        if (task != null)
            task.cancel(false);
        task = null;

        // Releases speech and the database opened by the task before the activity finishes.
        AppVariables.stopSpeech();
        AppVariables.closeDatabase();
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        int buttonId = v.getId();
        if (buttonId == R.id.bt_next) {
            // methodId is set by onPostExecute or restored from saved state, and stays 0 until then.
            AppVariables.selectMethod(methodId);
            AppVariables.openMethodActivity(this, methodId);
        }
    }

    /**
     * Сохранение состояния загрузки
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Reads the live bar so the saved values match what is on screen, including the
        // indeterminate error state set in onPostExecute.
        indeterminate = progressBar.isIndeterminate();
        outState.putBoolean("pbStatus", indeterminate);
        progress = progressBar.getProgress();
        outState.putInt("pbProgress", progress);
        outState.putString("pbMessage", message);
        outState.putInt("p_app", methodId);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // Runs after onCreate, which on recreation started no task, so these values replace the
        // zero progress set there; an empty message leaves the layout's own text in place.
        indeterminate = savedInstanceState.getBoolean("pbStatus");
        progress = savedInstanceState.getInt("pbProgress");
        message = savedInstanceState.getString("pbMessage");
        progressBar.setIndeterminate(indeterminate);
        progressBar.setProgress(progress);
        if (message.length() > 0)
            messageView.setText(message);
        methodId = savedInstanceState.getInt("p_app");
    }
}
