/*
 * Tests per-language sound: the settings screen SoundLang, the catalog folder, .sae library
 * import, and how the study screen plays a word. Each test launches the app, imports six English
 * words with Russian translations, returns to MethVariant, and presses the task text to make it
 * speak. A pressed word is first copied into a per-source cache under BX_Memo/.tmp/cache and then
 * played by AppVariables.mediaPlayer, or spoken by AppVariables.tts. The quiet() helper is called
 * after each step, because sound threads, copies and the player keep running after a press and
 * later assertions read their results. The .sae fixtures are built byte by byte by sae(), and the
 * file picker is driven by pick().
 */
package com.lorronia.bxla;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import app.style.TextStyle;
import com.lorronia.bxla.activity.methods.MethVariant;
import com.lorronia.bxla.activity.service.SelectDict;
import com.lorronia.bxla.activity.service.SoundLang;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Locale;

/** A1, A2, E1: sound settings per language, catalog folder, .sae library, playing a word. */
@RunWith(RobolectricTestRunner.class)
public class SoundTest {
    /**
     * Catalog and library fixtures are named after these words through all(), so every task word
     * has a file.
     */
    private static final String[] WORDS = {"house", "cat", "dog", "fox", "owl", "bee"};
    @Rule
    public final Start start = new Start();
    private MethVariant mv;

    @Before
    public void device() {
        // Mounted storage lets the catalog, the library and the cache live in BX_Memo.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // the device plays any file for 50 ms
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(50, 0));
        // words are asked for, not translations; no answer time, so a slow run keeps its job
        prefs().edit().putString("p_method_learn", "0").putString("p_method_tim", "0").commit();
    }

    @After
    public void soundsEnd() throws Exception {
        // Lets any sound thread or copy finish, so it cannot run into the next test.
        quiet();
    }

    /** Launch, import English words (language id 2) with Russian translations (id 1), back to the study screen. */
    private void study() throws Exception {
        study(false);
    }

    /**
     * engineReady reports a successful TextToSpeech init, so TTS can speak from the first task on.
     */
    private void study(boolean engineReady) throws Exception {
        start.launch();
        start.settle();
        if (engineReady)
            shadowOf(AppVariables.tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        // The launch opens the study screen first and then the dictionary list; the list is taken
        // from the recorded screens.
        SelectDict sd = (SelectDict) start.screens.get(2);
        String[] ru = {"дом", "кошка", "собака", "лиса", "сова", "пчела"};
        String[] r = new String[6];
        // Row fields: id, word, translation, empty transcription, example "a <word> here", empty
        // field, order, and an empty category.
        for (int i = 0; i < 6; i++) r[i] = (i + 1) + "\t" + WORDS[i] + "\t" + ru[i] + "\t\ta " + WORDS[i] + " here\t\t" + (i + 1) + "\t";
        Fixtures.importDictionary(start, sd, Fixtures.write("t.bxz", Fixtures.pack("BXZ", Fixtures.dictionary("Animals", "ANIM-1", r))));
        // Leaving the list returns to MethVariant, which shows a task from the new words.
        sd.onBackPressed();
        start.settle();
        mv = (MethVariant) start.top();
        // Waits out the sound started by showing the first task.
        quiet();
    }

    private SoundLang soundScreen() throws Exception {
        // Opens the sound settings from the study screen's menu item.
        mv.onOptionsItemSelected(new RoboMenuItem(R.id.mi_setting_sound));
        start.settle();
        return (SoundLang) start.top();
    }

    private void leave(SoundLang sl) throws Exception {
        // Leaving SoundLang is what stores its settings; the test reads prefs only after this.
        sl.onBackPressed();
        start.settle();
        quiet();
    }

    /** Waits until no sound thread or copy runs and the player has finished. */
    private void quiet() throws Exception {
        // The short sleep lets a thread started just before become visible to the check.
        Thread.sleep(300);
        start.runUntil(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t instanceof AppVariables.SoundPlayThread)
                && !AppVariables.soundPlaying && !AppVariables.soundDownloadBusy && !AppVariables.catalogCopyBusy, 10000);
        // Advances the main looper by 200 ms, longer than the 50 ms every file plays for, so
        // completion callbacks run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    private String task() {
        return AppVariables.selectedWord.word;
    }

    /** A press on the task speaks it (T12 → E1). */
    private void pressTask() throws Exception {
        // A down and an up at the same point make one press.
        mv.tvJob.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        mv.tvJob.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
        quiet();
    }

    /** Presses until the copy made by the first press is in the cache, then once more. */
    private void playCached(File copy) throws Exception {
        pressTask();
        // The first press copies the file into the cache; more than 4 bytes means the copy is
        // complete, since files of 4 bytes or less count as no sound.
        start.runUntil(() -> copy.length() > 4, 20000);
        quiet();
        // The second press finds the copy in the cache and plays it.
        pressTask();
    }

    private static void idle() {
        // Runs everything already posted to the main looper, such as dialogs opened by a click.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** In the open file picker: tap the entries named, in turn, then OK. */
    private static void pick(String... names) {
        // The picker must already be open as the latest dialog.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = find(dialog.getWindow().getDecorView());
        for (String name : names)
            for (int i = 0; i < list.getCount(); i++)
                if (((File) list.getItemAtPosition(i)).getName().equals(name)) {
                    // Names are tapped in turn, so a folder entered by one name changes the list
                    // before the next name is searched; with no names, only OK is pressed.
                    list.performItemClick(null, i, i);
                    break;
                }
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static ListView find(View v) {
        if (v instanceof ListView) return (ListView) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            ListView l = find(((ViewGroup) v).getChildAt(i));
            if (l != null) return l;
        }
        return null;
    }

    /**
     * libButton opens the picker, and the chosen .sae is read by SoundLang.currentTask, which must
     * reach FINISHED.
     */
    private void importSae(SoundLang sl, String name) throws Exception {
        sl.libButton.performClick();
        idle();
        pick(name);
        start.runUntil(() -> SoundLang.currentTask.getStatus() == AsyncTask.Status.FINISHED, 10000);
    }

    /**
     * Presses the positive button of the latest dialog, then runs what that posts.
     */
    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static File cache(String kind, String text, String ext) {
        // A copy lives under its source kind and the en_GB folder and is named by md5Hex of the
        // word as shown, plus the file extension.
        return new File(Environment.getExternalStorageDirectory(), "BX_Memo/.tmp/cache/" + kind + "/en_GB/" + AppVariables.md5Hex(text) + ext);
    }

    private static File catalogFolder(String... files) throws Exception {
        File folder = new File(Environment.getExternalStorageDirectory(), "BX_Memo/voice");
        folder.mkdirs();
        // Each catalog file holds "CAT " plus its name, so a played copy shows which file it came
        // from.
        for (String f : files) Files.write(new File(folder, f).toPath(), ("CAT " + f).getBytes());
        return folder;
    }

    /** A .sae file: content offset, count, 8 reserved bytes, per entry (length byte, name, length, offset), data. */
    private static byte[] sae(int reserved, String... names) {
        // The index is built first, because the header needs the index size to point at the data.
        ByteBuffer index = ByteBuffer.allocate(4096).order(ByteOrder.LITTLE_ENDIAN);
        StringBuilder data = new StringBuilder();
        for (String n : names) {
            String d = "LIB " + n;
            // The length byte is a signed cast, so a 200-byte name is stored as a negative byte
            // that the reader must treat as unsigned (see libraryNameOfOver127BytesIsImported);
            // the offset counts from the start of the data.
            index.put((byte) n.length()).put(n.getBytes()).putInt(d.length()).putInt(data.length());
            data.append(d);
        }
        // For sae(0, "house.mp3"): the entry takes 1 + 9 + 4 + 4 = 18 bytes and the data "LIB
        // house.mp3" takes 13, so the file has 16 + 18 + 13 = 47 bytes and its first int is 34.
        ByteBuffer b = ByteBuffer.allocate(16 + index.position() + data.length()).order(ByteOrder.LITTLE_ENDIAN);
        b.putInt(16 + index.position()).putInt(names.length).putInt(reserved).putInt(0).put(index.array(), 0, index.position());
        return b.put(data.toString().getBytes()).array();
    }

    private static String[] all(String ext) {
        String[] r = new String[WORDS.length];
        for (int i = 0; i < r.length; i++) r[i] = WORDS[i] + ext;
        return r;
    }

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    private static int libRows() {
        // Library rows for language id 2, English.
        android.database.Cursor c = AppVariables.dbHelper.db.rawQuery("SELECT * FROM bx_lang_catalog WHERE lang_id=2", null);
        int n = c.getCount();
        c.close();
        return n;
    }

    private static DataSource played() {
        return shadowOf(AppVariables.mediaPlayer).getDataSource();
    }

    private static DataSource source(File file) {
        return DataSource.toDataSource(file.getPath());
    }

    /**
     * Shows that each language keeps its own sound settings in prefs keys suffixed with the
     * language id, and that the settings are loaded both at once and on the next start.
     */
    @Test
    public void soundSettingsAreKeptPerLanguage() throws Exception {
        study();
        SoundLang sl = soundScreen();
        // English, id 2, is the first language in the spinner.
        assertEquals(2, sl.langIds[0]);
        assertEquals(3, sl.ttsSpinner.getSelectedItemPosition());   // en_GB by default for English
        sl.exampleCheck.performClick();
        sl.catalogOrderSpinner.setSelection(3);
        sl.ttsOrderSpinner.setSelection(1);
        sl.ttsSpinner.setSelection(2);
        sl.catalogVolumeBar.setProgress(40);
        sl.ttsPitchBar.setProgress(150);
        idle();
        // Switching to Russian shows Russian's own defaults and holds English's changes until
        // leave.
        sl.languageSpinner.setSelection(1);
        idle();
        assertFalse(sl.exampleCheck.isChecked());   // Russian keeps its defaults
        assertEquals(1, sl.catalogOrderSpinner.getSelectedItemPosition());
        leave(sl);
        assertSame(mv, start.top());
        SharedPreferences p = prefs();
        assertTrue(p.getBoolean("p_sound_example_lang2", false));
        assertEquals(3, p.getInt("p_sound_catalog_order_lang2", 0));
        assertEquals(1, p.getInt("p_sound_tts_order_lang2", 0));
        // The stored value is the locale of spinner position 2, which is en_US.
        assertEquals("en_US", p.getString("p_sound_tts_lang2", ""));
        assertEquals(40, p.getInt("p_sound_catalog_volume_lang2", 0));
        assertEquals(150, p.getInt("p_sound_tts_pitch_lang2", 0));
        // Russian's settings were never changed, so no key was written for it.
        assertFalse(p.contains("p_sound_example_lang1"));
        // Entry 1 of langSoundSettings holds English here and is updated on leave, without a
        // restart.
        TextStyle english = AppVariables.langSoundSettings.get(1);   // used by E1 at once
        assertTrue(english.exampleSoundEnabled);
        assertEquals(2, english.ttsLocaleIndex);
        sl = soundScreen();
        assertEquals(1, sl.selectedLangIndex);   // last choice kept per dictionary
        sl.languageSpinner.setSelection(0);
        idle();
        assertTrue(sl.exampleCheck.isChecked());
        assertEquals(3, sl.catalogOrderSpinner.getSelectedItemPosition());
        assertEquals(2, sl.ttsSpinner.getSelectedItemPosition());
        assertEquals(150, sl.ttsPitchBar.getProgress());
        // Reloads from prefs, as the next start would, and gets the same values back.
        AppVariables.dbHelper.loadLanguageSettings(sl);   // as the next start reads them
        english = AppVariables.langSoundSettings.get(1);
        assertEquals(1, english.ttsOrder);
        assertEquals(2, english.ttsLocaleIndex);
        assertEquals(40, english.catalogVolume);
    }

    @Test
    public void catalogWordPlaysFromItsCachedCopy() throws Exception {
        study();
        File folder = catalogFolder(all(".mp3"));
        SoundLang sl = soundScreen();
        sl.catalogButton.performClick();
        idle();
        // Enters the voice folder; OK then takes the current folder as the catalog.
        pick("voice");   // enter the folder, OK takes it
        assertEquals(folder.getPath(), prefs().getString("p_sound_catalog_lang2", ""));
        sl.catalogVolumeBar.setProgress(40);
        leave(sl);
        File copy = cache("Catalog", task(), ".mp3");
        playCached(copy);
        assertEquals("CAT " + task() + ".mp3", new String(Files.readAllBytes(copy.toPath())));
        ShadowMediaPlayer player = shadowOf(AppVariables.mediaPlayer);
        assertEquals(DataSource.toDataSource(copy.getPath()), player.getDataSource());
        // Volume 40 on the bar plays at 0.4.
        assertEquals(0.4f, player.getLeftVolume(), 0.001);
    }

    @Test
    public void libraryWordIsCutFromTheSae() throws Exception {
        study();
        // A library holding all six words, so any task word is in it.
        Fixtures.write("voice.sae", sae(0, all(".mp3")));
        SoundLang sl = soundScreen();
        importSae(sl, "voice.sae");
        String path = new File(Environment.getExternalStorageDirectory(), "BX_Memo/voice.sae").getPath();
        assertEquals(path, sl.libEdit.getText().toString());
        assertEquals(path, prefs().getString("p_sound_lib_lang2", ""));
        // One bx_lang_catalog row per library entry.
        assertEquals(6, libRows());
        leave(sl);
        File copy = cache("Lib", task(), ".mp3");
        playCached(copy);
        // The copy holds the slice of the .sae data for that word.
        assertEquals("LIB " + task() + ".mp3", new String(Files.readAllBytes(copy.toPath())));
        assertEquals(source(copy), played());
    }

    @Test
    public void ttsSpeaksWhenNoFileHasTheWord() throws Exception {
        ShadowTextToSpeech.addLanguageAvailability(new Locale("en", "GB"));
        // Turns on the example sound for English and sets the question mode that shows the example
        // first.
        prefs().edit().putString("p_method_tesr", "2").putBoolean("p_sound_example_lang2", true).commit();
        study(true);
        start.runUntil(() -> shadowOf(AppVariables.tts).getSpokenTextList().size() > 1, 10000);
        // the task shows its example first (step 2), then the word (step 3); both are spoken
        assertEquals(Arrays.asList("a " + task() + " here", task()), shadowOf(AppVariables.tts).getSpokenTextList());
        pressTask();
        assertEquals(task(), shadowOf(AppVariables.tts).getLastSpokenText());
        // The engine speaks in the en_GB locale chosen by default for English.
        assertEquals(new Locale("en", "GB"), shadowOf(AppVariables.tts).getCurrentLanguage());
    }

    @Test
    public void wrongSaeGivesMessage48() throws Exception {
        study();
        // A good library goes in first, so it can be checked that a bad one does not remove it.
        Fixtures.write("voice.sae", sae(0, "house.mp3"));
        Fixtures.write("bad.sae", sae(7, "house.mp3"));   // reserved bytes not 0
        Fixtures.write("short.sae", new byte[16]);   // 16 bytes or less
        SoundLang sl = soundScreen();
        importSae(sl, "voice.sae");
        for (String bad : new String[]{"bad.sae", "short.sae"}) {
            importSae(sl, bad);
            // Both bad files stop at dialog_message48, and the dialog stays open.
            assertEquals(sl.getString(R.string.dialog_message48), sl.progressMessage);
            assertTrue(sl.progressDialog.isShowing());
            // The library path pref is cleared even though the old rows stay.
            assertEquals("", prefs().getString("p_sound_lib_lang2", null));
            assertEquals(1, libRows());   // rejected before the old rows go
        }
    }

    @Test
    public void theOrderOfTheLanguageDecidesTheSource() throws Exception {
        // The catalog path is set before launch, so it is active from the first task.
        prefs().edit().putString("p_sound_catalog_lang2", catalogFolder(all(".mp3")).getPath()).commit();
        ShadowTextToSpeech.addLanguageAvailability(new Locale("en", "GB"));
        study();
        Fixtures.write("voice.sae", sae(0, all(".mp3")));
        SoundLang sl = soundScreen();
        importSae(sl, "voice.sae");
        sl.libVolumeBar.setProgress(70);
        leave(sl);
        String word = task();
        cache("Catalog", word, ".mp3").delete();   // made if the word was shown before the library was set; then the library is never tried
        playCached(cache("Lib", word, ".mp3"));   // both copies are in the cache now
        // With the default order, the catalog (1) plays before the library (2).
        assertEquals(source(cache("Catalog", word, ".mp3")), played());   // catalog 1, library 2
        TextStyle english = AppVariables.langSoundSettings.get(1);
        english.catalogOrder = 2;
        english.libOrder = 1;
        pressTask();
        // After the orders are swapped the library copy plays, at volume 70, which is 0.7.
        assertEquals(source(cache("Lib", word, ".mp3")), played());
        assertEquals(0.7f, shadowOf(AppVariables.mediaPlayer).getLeftVolume(), 0.001);
        english.libOrder = 0;   // off: never tried
        cache("Catalog", word, ".mp3").setLastModified(0);
        pressTask();
        // The used copy's time is renewed, which keeps it safe from the 30-day cleanup.
        assertTrue(cache("Catalog", word, ".mp3").lastModified() > System.currentTimeMillis() - 60000);   // touched when used
        assertEquals(source(cache("Catalog", word, ".mp3")), played());
        shadowOf(AppVariables.tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        english.ttsOrder = 1;
        // A reset player stays IDLE unless a file is set, so the next assertion can show that TTS
        // took the press.
        AppVariables.mediaPlayer.reset();
        pressTask();
        assertEquals(word, shadowOf(AppVariables.tts).getLastSpokenText());
        // TTS at order 1 comes before both files, so nothing is given to the player.
        assertEquals(ShadowMediaPlayer.State.IDLE, shadowOf(AppVariables.mediaPlayer).getState());   // TTS first: no file played
        english.wordSoundEnabled = false;   // word sound off for the language
        shadowOf(AppVariables.tts).clearLastSpokenText();
        pressTask();
        // With word sound off, the press speaks nothing.
        assertNull(shadowOf(AppVariables.tts).getLastSpokenText());
    }

    @Test
    public void fileRulesOfCatalogAndLibrary() throws Exception {
        File folder = catalogFolder("ice_cream.ogg");
        // A 3-byte mp3 counts as no sound, so the ogg of the same word is chosen.
        Files.write(new File(folder, "ice_cream.mp3").toPath(), new byte[3]);   // 4 bytes or less: no sound
        prefs().edit().putString("p_sound_catalog_lang2", folder.getPath()).commit();
        File old = cache("Catalog", "old", ".mp3"), recent = cache("Catalog", "recent", ".mp3");
        old.getParentFile().mkdirs();
        for (File f : new File[]{old, recent}) Files.write(f.toPath(), new byte[8]);
        long day = 24L * 3600 * 1000;
        // Ages of 31 and 29 days lie on either side of the 30-day limit used at start.
        old.setLastModified(System.currentTimeMillis() - 31 * day);
        recent.setLastModified(System.currentTimeMillis() - 29 * day);
        study();
        assertFalse(old.exists());   // the start removes copies older than 30 days
        assertTrue(recent.exists());
        SoundLang sl = soundScreen();
        // The library name keeps its underscore; the lookup turns _ into a space, so "big dog" is
        // found.
        Fixtures.write("voice.sae", sae(0, "house.mp3", "big_dog.ogg"));
        importSae(sl, "voice.sae");
        assertEquals(2, libRows());
        leave(sl);
        AppVariables.selectedWord.word = "ice cream!";   // file name: notes and end punctuation dropped, space → _
        playCached(cache("Catalog", "ice cream!", ".ogg"));
        // The mp3 that was too small was never copied.
        assertFalse(cache("Catalog", "ice cream!", ".mp3").exists());
        assertEquals(source(cache("Catalog", "ice cream!", ".ogg")), played());
        AppVariables.selectedWord.word = "(the) big dog";   // library word: _ → space
        playCached(cache("Lib", "big dog", ".ogg"));
        assertEquals("LIB big_dog.ogg", new String(Files.readAllBytes(cache("Lib", "big dog", ".ogg").toPath())));
        assertEquals(source(cache("Lib", "big dog", ".ogg")), played());
        sl = soundScreen();
        // Clearing the library asks for confirmation, runs as a task, and removes all English rows
        // and the path.
        sl.libClearButton.performClick();
        idle();
        confirm();
        start.runUntil(() -> SoundLang.currentTask.getStatus() == AsyncTask.Status.FINISHED, 10000);
        assertEquals(0, libRows());
        assertEquals("", prefs().getString("p_sound_lib_lang2", null));
        // Clearing the catalog also asks for confirmation, but runs with no task.
        sl.catalogClearButton.performClick();
        idle();
        confirm();
        assertEquals("", prefs().getString("p_sound_catalog_lang2", null));
    }

    @Test
    public void libraryNameOfOver127BytesIsImported() throws Exception {
        study();
        // A name of 196 + 4 = 200 bytes, longer than a signed byte can hold.
        Fixtures.write("voice.sae", sae(0, "o".repeat(196) + ".mp3", "house.mp3"));   // length byte 200
        SoundLang sl = soundScreen();
        importSae(sl, "voice.sae");
        assertEquals(2, libRows());
    }

    @Test
    public void libraryPickerOpensFromANameWithoutFolder() throws Exception {
        study();
        Fixtures.write("voice.sae", sae(0, "house.mp3"));
        SoundLang sl = soundScreen();
        // The picker still opens, so the name alone is enough to start from.
        sl.libEdit.setText("voice.sae");   // a name with no folder part
        importSae(sl, "voice.sae");
        assertEquals(1, libRows());
    }

    @Test
    public void catalogPickerOpensFromAFilePath() throws Exception {
        study();
        SoundLang sl = soundScreen();
        File file = Fixtures.write("notes.txt", new byte[8]);
        sl.catalogEdit.setText(file.getPath());   // exists, but is no folder to list
        sl.catalogButton.performClick();
        idle();
        // The text field's path cannot be listed, so access_denied is shown while the picker
        // opens.
        assertEquals(sl.getString(R.string.access_denied), ShadowToast.getTextOfLatestToast());
        ListView list = find(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        ((ViewGroup) list.getParent()).getChildAt(0).performClick();   // up to its folder
        // OK with no entry tapped takes the folder the picker is in.
        pick();
        assertEquals(file.getParent(), prefs().getString("p_sound_catalog_lang2", ""));
    }
}
