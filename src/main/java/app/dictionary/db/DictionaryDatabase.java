/*
 * Manages the app's SQLite dictionary database. It unpacks the bundled database file, loads
 * languages, methods and dictionaries with their learning counters into AppVariables, and keeps
 * each word's learning state in bx_stats rows keyed by dictionary, method and word. A study
 * session adds stats rows for new words with initStats, then calls loadWords, which calls
 * prepareSession, which first calls refreshStats to normalise scores and dates and then reorders
 * the queue so ready words sit in its head. recordAnswer, markWordLearned, resetStats and
 * scheduleReview then change single rows or filtered groups. Importing uses saveDictionary,
 * saveWord, updateCategories and deleteDictionaryRows, which cooperate through flag_load marks,
 * and exportDictionary writes progress to a compressed, byte-rotated file that inflateText reads
 * back.
 */
package app.dictionary.db;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.AsyncTask;
import android.os.Environment;

import app.layout.LayoutOptions;
import app.prefs.util.StringUtils;
import app.settings.SessionState;
import app.settings.Settings;
import app.settings.WordStat;
import app.style.TextStyle;
import app.ui.BasePrefsActivity;

import com.lorronia.bxla.AppVariables;
import com.lorronia.bxla.R;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

public class DictionaryDatabase {

    public DatabaseHelper openHelper;
    /**
     * Never opened in this class: callers must assign an open database before any query, update or
     * transaction method runs, and all of them share this one handle.
     */
    public SQLiteDatabase db;
    /**
     * Used for string and array resources in nameFor and loadLanguageSettings and for the sound
     * language lookup.
     */
    public Context context;

    /**
     * Opening helper whose onCreate builds no tables, so the schema has to exist in the database
     * file already; only the version 1 and 2 migrations are done here.
     */
    public class DatabaseHelper extends SQLiteOpenHelper {

        public DatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
            // The factory argument is ignored and null is passed, so cursors come from SQLite's
            // default factory.
            super(context, name, null, version);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Only a version 1 database gets the language catalog table. Its NOT NULL columns use
            // ON CONFLICT IGNORE, so an insert that leaves one of them null is dropped silently
            // instead of failing. The index covers language, type and word, the order lookups
            // would filter in.
            if (oldVersion==1 & newVersion>1) {
                db.execSQL("CREATE TABLE bx_lang_catalog (lang_id INTEGER NOT NULL ON CONFLICT IGNORE CONSTRAINT bx_lang_catalog_lang_fk REFERENCES bx_lang(_id) ON DELETE CASCADE ON UPDATE CASCADE, catalog_type INTEGER NOT NULL ON CONFLICT IGNORE DEFAULT 0, wrd VARCHAR2(2000) NOT NULL ON CONFLICT IGNORE, file_name VARCHAR2(255) NOT NULL ON CONFLICT IGNORE, file_len INTEGER DEFAULT 0, file_offset INTEGER DEFAULT 0)");
                db.execSQL("CREATE INDEX bx_lang_catalog_i ON bx_lang_catalog (lang_id ASC, catalog_type ASC, wrd ASC)");
            }
            // Versions 1 and 2 both get the rnd column, so a version 1 database receives the table
            // and the column in one upgrade. Existing rows get abs(random())%100000, a value from
            // 0 to 99999, which initStats later copies into nppd when a method does not use
            // dictionary order.
            if (oldVersion<=2 & newVersion>1) {
                db.execSQL("ALTER TABLE bx_dict_row ADD COLUMN rnd INTEGER");
                db.execSQL("UPDATE bx_dict_row SET rnd=abs(random())%100000");
            }
        }
    }

    public DictionaryDatabase(Context context) {
        super();
        this.context = context;
    }

    /**
     * Quicksort on a new list. sort 0 orders by the selected translation variant, 1 by the
     * selected word variant (both case-insensitive), and 2 by sortIndex, all ascending. A list of
     * 0 or 1 items is returned as the same object, not a copy.
     */
    public static ArrayList<SessionState> sortWords(ArrayList<SessionState> items, int sort) {
        if (items.size()<=1)
            return items;

        // The middle element is the pivot, and every item, the pivot included, is compared against
        // it.
        int k = items.size()/2;
        ArrayList<SessionState> less = new ArrayList<SessionState>();
        ArrayList<SessionState> greater = new ArrayList<SessionState>();
        ArrayList<SessionState> andMore = new ArrayList<SessionState>();

        // Each branch also tests sort, so an item equal to the pivot, the pivot itself, and every
        // item under an unknown sort value fall through to andMore, which is not recursed into.
        // The pivot always lands there, so less and greater are each strictly smaller than items
        // and the recursion ends. With an unknown sort value the input order comes back unchanged.
        for (SessionState item : items) {
            if (AppVariables.selectVariant(item.translation, item.translationVariant).compareToIgnoreCase(AppVariables.selectVariant(items.get(k).translation, items.get(k).translationVariant))>0 && sort==0) {
                greater.add(item);
            }
            else if (AppVariables.selectVariant(item.translation, item.translationVariant).compareToIgnoreCase(AppVariables.selectVariant(items.get(k).translation, items.get(k).translationVariant))<0 && sort==0) {
                less.add(item);
            }
            else if (AppVariables.selectVariant(item.word, item.wordVariant).compareToIgnoreCase(AppVariables.selectVariant(items.get(k).word, items.get(k).wordVariant))>0 && sort==1) {
                greater.add(item);
            }
            else if (AppVariables.selectVariant(item.word, item.wordVariant).compareToIgnoreCase(AppVariables.selectVariant(items.get(k).word, items.get(k).wordVariant))<0 && sort==1) {
                less.add(item);
            }
            else if (item.sortIndex>items.get(k).sortIndex && sort==2) {
                greater.add(item);
            }
            else if (item.sortIndex<items.get(k).sortIndex && sort==2) {
                less.add(item);
            }
            else {
                andMore.add(item);
            }
        }

        // andMore goes after the sorted smaller items, keeping the input order of ties. Example
        // with sort 2 and sortIndex 5, 1, 5, 3: the pivot is index 2 (5), less becomes [1, 3],
        // andMore [5, 5], greater stays empty, and the result is 1, 3, 5, 5.
        less = sortWords(less, sort);
        for (int i=0; i<andMore.size(); i++) {
            less.add(andMore.get(i));
        }

        greater = sortWords(greater, sort);
        ArrayList<SessionState> res = new ArrayList<SessionState>();
        for (SessionState item : less) {
            res.add(item);
        }
        for (SessionState item : greater) {
            res.add(item);
        }

        return res;
    }

    /**
     * Unpacks the gzip asset lorronia.dbz into the app's lorronia.db, only when that file is missing
     * or empty. An existing database is never overwritten.
     */
    public static void copyDatabase(Context context) throws IOException {
        // The path comes from the platform's database location for this file name.
        File f = context.getDatabasePath("lorronia.db");

        if ((!f.exists()) || (f.length()==0)) {
            String path = f.toString();
            // The parent folder is everything before the last '/' and is created when missing,
            // because FileOutputStream does not create folders.
            String dirfile = path.substring(0, path.lastIndexOf('/'));
            File dirf = new File(dirfile);
            if (!dirf.exists()) {
                dirf.mkdirs();
            }

            // Open the packed database asset as the input stream
            InputStream myInput = context.getAssets().open("lorronia.dbz", AssetManager.ACCESS_STREAMING);
            BufferedInputStream zInput = new BufferedInputStream(myInput);
            GZIPInputStream mZinput = new GZIPInputStream(zInput);

            // Transfer bytes from the inputfile to the outputfile
            OutputStream myOutput = new FileOutputStream(path);
            byte[] buffer = new byte[1024];
            int length;
            // Decompressed bytes are copied in 1 KB chunks until read signals the end of the gzip
            // data.
            while ((length = mZinput.read(buffer))>0){
                myOutput.write(buffer, 0, length);
            }

            // Close the streams
            myOutput.flush();
            // Streams are closed only on the success path. An IOException from opening, reading or
            // writing propagates to the caller.
            myOutput.close();
            mZinput.close();
            zInput.close();
            myInput.close();
        }
    }

    /**
     * Converts text typed in one of four legacy font encodings into Unicode by character
     * substitution, choosing the table by an exact match on sfont. Any other font name returns
     * word unchanged. Each table replaces every occurrence of smful[j] with smfui[j].
     */
    public String transliterate(String word, String sfont) {
        String tword;

        // Phonetic Symbols

        if (sfont.equals("PhoneticTM")) {
            // The multi-character replacements run first, so the letters they insert, such as the
            // S of tS or the Z of dZ, are converted again by the single-character table below.
            tword = word.replace("C", "tS").replace("G", "dZ").replace("H", "u:").replace("J", "i:").replace("L", "O:")
                    .replace("R", "Q:").replace("W", "q:");
            char[] smful = {'"', '\'', '(', ')', ',', '-', '.', ':', ';', 'A', 'D', 'E', 'F', 'G', 'I', 'N', 'O', 'P', 'Q',
                    'S', 'T', 'T', 'V', 'V', 'Z', '[', ']', '`', 'a', 'b', 'd', 'e', 'f', 'g', 'h', 'i', 'j', 'k', 'l', 'm',
                    'n', 'o', 'p', 'q', 'r', 's', 't', 'u', 'v', 'w', 'x', 'z', '\'', 'I', ',', '_', 'y', ':', '"', 'T',
                    'q'};
            char[] smfui = {'\u02cc', '\'', '(', ')', ',', '-', '.', '\u02d0', ';', '\u028c', '\u00f0', '\u025c', '\u025b',
                    '\u02a4', '\u026a', '\u014b', '\u0254', '\u0252', '\u0251', '\u0283', '\u03b8', '\u019f', '\u028b',
                    '\u028a', '\u0292', '[', ']', '`', 'a', 'b', 'd', 'e', 'f', 'g', 'h', 'i', 'j', 'k', 'l', 'm', 'n', 'o',
                    'p', '\u0259', 'r', 's', 't', 'u', 'v', 'w', '\u00e6', 'z', '\u0374', '\u0131', '\u0375', '\u035c',
                    '\u028f', ':', '\u0375', '\u04e8', '\u01dd'};

            // Pairs are applied in index order to the whole string, so a character produced by an
            // earlier pair is converted again if it also appears later in smful. The bound reads
            // entries 0 through 60 of both arrays.
            for (int j = 0; j <= 60; j++) {
                tword = tword.replace(smful[j], smfui[j]);
            }
        } else {
            // Non-phonetic fonts pass the word on to the character-set checks below. Their names
            // differ, so at most one table runs for a given sfont.
            tword = word;
        }


        // Tajik Character Set

        if (sfont.equals("Times New Roman Tj")) {
            char[] smful = {'\u0403', '\u0453', '\u040e', '\u045e', '\u040c', '\u045c', '\u040a', '\u045a', '\u0409',
                    '\u0459', '\u0407', '\u0457'};
            char[] smfui = {'\u0492', '\u0493', '\u04ee', '\u04ef', '\u049a', '\u049b', '\u04b2', '\u04b3', '\u04b6',
                    '\u04b7', '\u04e2', '\u04e3'};

            for (int j = 0; j <= 11; j++) {
                tword = tword.replace(smful[j], smfui[j]);
            }
        }

        // Uzbek Character Set

        if (sfont.equals("UZ Times New Roman")) {
            char[] smful = {'\u0403', '\u0453', '\u040a', '\u045a', '\u040c', '\u045c'};
            char[] smfui = {'\u0492', '\u0493', '\u04b2', '\u04b3', '\u049a', '\u049b'};

            for (int j = 0; j <= 5; j++) {
                tword = tword.replace(smful[j], smfui[j]);
            }
        }

        // Kazakh Character Set

        if (sfont.equals("KZ Times New Roman")) {
            char[] smful = {'\u0404', '\u0454', '\u040a', '\u045a', '\u0403', '\u0453', '\u2021', '\u2030', '\u00a6',
                    '\u00b1', '\u040c', '\u045c', '\u00a4', '\u00b5', '\u040b', '\u045b'};
            char[] smfui = {'\u04d8', '\u04d9', '\u04a2', '\u04a3', '\u0492', '\u0493', '\u04ae', '\u04af', '\u04b0',
                    '\u04b1', '\u049a', '\u049b', '\u04e8', '\u04e9', '\u04ba', '\u04bb'};

            for (int j = 0; j <= 15; j++) {
                tword = tword.replace(smful[j], smfui[j]);
            }
        }

        return tword;
    }

    /**
     * Builds one TextStyle per bx_lang row, in _id order, from preferences keyed by name plus
     * language id (for example p_sound_job_lang3). Replaces AppVariables.langSoundSettings with the
     * list.
     */
    public void loadLanguageSettings(BasePrefsActivity p) {
        // Preferences are read through the activity p, and each language's settings are keyed by a
        // fixed prefix plus its id.
        Cursor langRecords = null;
        ArrayList<TextStyle> usrCatalog = new ArrayList<TextStyle>();
        TextStyle sli = null;
        String catStr = null;
        int catValue = 0;
        String catQuery = "SELECT _id FROM bx_lang ORDER BY _id ASC";

        langRecords = db.rawQuery(catQuery, null);
        // An empty bx_lang still replaces langSoundSettings, with an empty list rather than null.
        if (langRecords.getCount()>0) {
            langRecords.moveToFirst();
            while (!langRecords.isAfterLast()) {
                sli = new TextStyle();
                sli.langId = langRecords.getInt(0);
                // Defaults when a key is absent: word sound on, example sound off, source order 1
                // for catalog, 2 for library and 3 for TTS, volume, pitch and speed 100, and empty
                // paths.
                catStr = "p_sound_job_lang"+Integer.toString(sli.langId);
                sli.wordSoundEnabled = p.readBoolean(catStr, true);
                catStr = "p_sound_example_lang"+Integer.toString(sli.langId);
                sli.exampleSoundEnabled = p.readBoolean(catStr, false);
                catStr = "p_sound_catalog_order_lang"+Integer.toString(sli.langId);
                sli.catalogOrder = p.readInt(catStr, 1);
                catStr = "p_sound_catalog_lang"+Integer.toString(sli.langId);
                sli.catalogPath = p.readString(catStr, "");
                catStr = "p_sound_catalog_volume_lang"+Integer.toString(sli.langId);
                sli.catalogVolume = p.readInt(catStr, 100);
                catStr = "p_sound_lib_order_lang"+Integer.toString(sli.langId);
                sli.libOrder = p.readInt(catStr, 2);
                catStr = "p_sound_lib_lang"+Integer.toString(sli.langId);
                sli.libPath = p.readString(catStr, "");
                // The cache folder and the default TTS locale both come from the same
                // sound-language lookup for this id.
                sli.cacheFolder = AppVariables.getSoundLangValue(context, sli.langId);
                catStr = "p_sound_lib_volume_lang"+Integer.toString(sli.langId);
                sli.libVolume = p.readInt(catStr, 100);
                catStr = "p_sound_tts_order_lang"+Integer.toString(sli.langId);
                sli.ttsOrder = p.readInt(catStr, 3);
                catStr = StringUtils.concatInt("p_sound_tts_lang", sli.langId);
                String soundLang = AppVariables.getSoundLangValue(context, sli.langId);
                // A sound-language value of "0" yields an empty default locale instead of the
                // literal "0".
                sli.ttsLocale = p.readString(catStr, soundLang.equals("0") ? "" : soundLang);
                sli.ttsLocaleIndex = 0;
                // ttsLocaleIndex is the locale's position in the p_sound_tts_value array. The
                // search starts at 1, so entry 0 is never matched and stays the result when
                // nothing matches.
                String[] ttsValues = context.getResources().getStringArray(R.array.p_sound_tts_value);
                for (catValue=1; catValue<ttsValues.length; catValue++) {
                    if (ttsValues[catValue].equals(sli.ttsLocale)) {
                        sli.ttsLocaleIndex = catValue;
                        break;
                    }
                }
                catStr = "p_sound_tts_pitch_lang"+Integer.toString(sli.langId);
                sli.ttsPitch = p.readInt(catStr, 100);
                catStr = "p_sound_tts_speed_lang"+Integer.toString(sli.langId);
                sli.ttsSpeed = p.readInt(catStr, 100);
                usrCatalog.add(sli);

                langRecords.moveToNext();
            }
        }
        AppVariables.langSoundSettings = usrCatalog;
        langRecords.close();
    }

    /**
     * Writes one score record for a word given by its import number wrdid. cv belongs to the
     * caller, is cleared here and is left holding the update values.
     */
    public void upsertStat(int dict, int meth, int item, int wrdid, int ball, int nom, int dat, int err, ContentValues cv) {
        Cursor words = db.rawQuery("SELECT _id FROM bx_dict_row WHERE dict_id=? and wrdid=?", new String[]{String.valueOf(dict), String.valueOf(wrdid)});
        int exid = -1;
        if (words.getCount()>0) {
            words.moveToFirst();
            // The loop breaks after its first pass, so when several rows share dict and wrdid only
            // the first row id is used. When none matches, exid stays -1 and nothing is written.
            while (!words.isAfterLast()) {
                exid = words.getInt(0);
                break;
            }
        }
        words.close();
        if (exid>=0) {
            cv.clear();
            cv.put("dict_id", dict);
            cv.put("word_id", exid);
            cv.put("meth_id", meth);
            cv.put("npp", item);
            cv.put("ball", ball);
            cv.put("nom", nom);
            cv.put("dat", dat);
            cv.put("err", err);
            // db.insert returns -1 on a constraint error instead of throwing. The following update
            // writes the same score fields to the row with this dict_id, word_id and meth_id, so
            // that row ends with these values whether it was just inserted or already existed.
            db.insert("bx_stats", null, cv);
            cv.clear();
            cv.put("npp", item);
            cv.put("ball", ball);
            cv.put("nom", nom);
            cv.put("dat", dat);
            cv.put("err", err);
            db.update("bx_stats", cv, "dict_id=? and word_id=? and meth_id=?", new String[]{String.valueOf(dict), String.valueOf(exid), String.valueOf(meth)});
        }
    }

    /**
     * Loads one dictionary with its counters for method meth. The inner join with bx_dict_row
     * yields no group for a dictionary without words, so the result is then a Settings with its
     * default fields.
     */
    public Settings loadDictionary(int i, int meth, int ball0, int err0) {
        Settings sli = null;
        Cursor langRecords = null;
        String cStr = null;
        boolean longMemory = AppVariables.methodList.get(meth).repeatLearned;

        sli = new Settings();
        // Without long memory a word counts as learned when its ball is at least ball0, and as in
        // progress when its ball is nonzero and below ball0.
        String ballFilter = StringUtils.concatInt("IFNULL(stat.ball,0)>=", ball0);
        String openFilter = StringUtils.concatInt("IFNULL(stat.ball,0)<", ball0);
        String reviewSum = "0, ";
        String dueSum;
        String laterSum;
        // In long memory, learned means stage nom 4, due counts stages 1 to 3 dated today or
        // earlier, later counts those dated after today, and review counts stage 4 rows older than
        // oldAfterDays. Example: julianDay 1000 and oldAfterDays 30 count stage 4 rows with dat
        // below 970. The in-progress filter is inserted unparenthesised and AND binds before OR,
        // so it counts a nonzero ball at stage 0 plus every row at stages 1 to 3.
        if (longMemory) {
            dueSum = StringUtils.newBuilder("sum(CASE WHEN IFNULL(stat.dat,0)<=").append(AppVariables.julianDay)
                    .append(" and IFNULL(stat.nom,0) between 1 and 3 THEN 1 ELSE 0 END), ").toString();
            laterSum = StringUtils.newBuilder("sum(CASE WHEN IFNULL(stat.dat,0)>").append(AppVariables.julianDay)
                    .append(" and IFNULL(stat.nom,0) between 1 and 3 THEN 1 ELSE 0 END), ").toString();
            reviewSum = StringUtils.newBuilder("sum(CASE WHEN IFNULL(stat.nom,0)=4 and IFNULL(stat.dat,0)<")
                    .append(AppVariables.julianDay - AppVariables.methodList.get(meth).oldAfterDays).append(" THEN 1 ELSE 0 END), ").toString();
            ballFilter = "IFNULL(stat.nom,0)=4";
            openFilter = "IFNULL(stat.nom,0)=0 or IFNULL(stat.nom,0) between 1 and 3";
        } else {
            dueSum = "0, ";
            laterSum = "0, ";
        }
        // The column order fixes the cursor indexes read below: 9 word total, 10 learned, 11 in
        // progress, 12 difficult (err above err0), 13 review, 14 due, 15 later, and 16 to 21 the
        // text fields. The LEFT JOIN keeps words without a stats row for this method, and IFNULL
        // counts them as 0 in every sum.
        cStr = "SELECT dict._id, dict.name, dict.flag_select, dict.lang_wrd_id, dict.lang_trn_id, dict.lang_tesr, dict.lang_testr, dict.ali_wrd, dict.ali_trn, "+
            "count(*), sum(CASE WHEN "+ballFilter+" THEN 1 ELSE 0 END), sum(CASE WHEN IFNULL(stat.ball,0)<>0 and "+openFilter+" THEN 1 ELSE 0 END), sum(CASE WHEN IFNULL(stat.err,0)>"+Integer.toString(err0)+" THEN 1 ELSE 0 END), "+
            reviewSum+
            dueSum+
            laterSum+
            "dict.catalog, dict.author, dict.vers, dict.www, dict.email, dict.note FROM bx_dict dict, bx_dict_row word LEFT JOIN bx_stats stat INDEXED BY bx_stats_i ON word.dict_id = stat.dict_id and stat.word_id = word._id and stat.meth_id = "+Integer.toString(meth)+
            " WHERE word.dict_id = dict._id and dict._id = "+Integer.toString(i)+" GROUP BY dict._id";

        langRecords = db.rawQuery(cStr, null);
        if (langRecords.getCount()>0) {
            langRecords.moveToFirst();
            while (!langRecords.isAfterLast()) {
                sli.id = langRecords.getInt(0);
                sli.label = langRecords.getString(1);
                if (sli.label==null) sli.label="";
                sli.selected = langRecords.getInt(2)==1;
                sli.wordLangId = langRecords.getInt(3);
                sli.translationLangId = langRecords.getInt(4);
                sli.wordLangFlag = flagFor(langRecords.getInt(3));
                sli.translationLangFlag = flagFor(langRecords.getInt(4));
                sli.wordLangName = nameFor(langRecords.getInt(3));
                sli.translationLangName = nameFor(langRecords.getInt(4));
                sli.exampleLang = langRecords.getInt(5);
                sli.exampleTranslationLang = langRecords.getInt(6);
                sli.wordAlignment = langRecords.getInt(7);
                sli.translationAlignment = langRecords.getInt(8);
                sli.wordCount = langRecords.getInt(9);
                sli.learnedCount = langRecords.getInt(10);
                sli.inProgressCount = langRecords.getInt(11);
                sli.difficultCount = langRecords.getInt(12);
                sli.reviewCount = langRecords.getInt(13);
                sli.dueCount = langRecords.getInt(14);
                sli.laterCount = langRecords.getInt(15);
                sli.catalog = langRecords.getString(16);
                if (sli.catalog==null) sli.catalog="";
                sli.author = langRecords.getString(17);
                if (sli.author==null) sli.author="";
                sli.version = langRecords.getString(18);
                if (sli.version==null) sli.version="";
                sli.website = langRecords.getString(19);
                if (sli.website==null) sli.website="";
                sli.email = langRecords.getString(20);
                if (sli.email==null) sli.email="";
                sli.summary = langRecords.getString(21);
                if (sli.summary==null) sli.summary="";

                // The filter on one id plus GROUP BY yields at most one row, so the loop reads a
                // single row.
                break;
            }
        }
        langRecords.close();

        return sli;
    }

    /**
     * Selects the categories of dictionary i from a serialised filter. cats holds ';'-separated
     * name lists, one per position, separated by NBSP plus ';'. A position applies only when
     * ifmask[k] matches sf (byte 48 with sf 0, 49 with 1, 50 with 2), cm[k+1] is not 48 and its
     * list is non-empty.
     */
    public void applyCategoryFilter(int i, int sf, byte[] ifmask, String cats, byte[] cm) {
        String[] catStr = cats.split("\u00A0\\;", -1);

        ContentValues cv = new ContentValues();
        // Every category of the dictionary is first deselected and marked changed, so afterwards
        // only names from passing positions are selected.
        cv.put("flag_select", false);
        cv.put("flag_change", true);
        db.update("bx_category", cv, StringUtils.concatInt("dict_id=", i), null);

        int k = 0;
        for (k=0; k<ifmask.length; k++) {
            // Stops before cm[k+1] would read past the end of cm.
            if (k>=cm.length-1)
                break;

            cv.clear();

            int mI = -1;
            byte bI = ifmask[k];
            switch (bI) {
                case 48:
                    if (sf==0) mI = 0;
                    break;
                case 49:
                    if (sf==1) mI = 1;
                    break;
                case 50:
                    if (sf==2) mI = 2;
                    break;
            }

            if (mI!=-1 && cm[k+1]!=48 && catStr[k].length()!=0) {
                cv.put("flag_select", true);

                String cName;
                cName = catStr[k];
                cName = ";"+cName;
                cName = cName.replace(";;", ";\u00A0;");
                cName = cName.substring(1);
                cName = cName.substring(0, cName.length()-1);
                String[] catDict2;
                String qs = "";

                catDict2 = cName.split("\\;");
                for (int j=0; j<catDict2.length; j++) {
                    qs = StringUtils.concat(qs, ",?");
                }
                // One "?" per name with the leading comma removed. Three names give "?,?,?".
                qs = qs.substring(1);
                // Names are bound as arguments, so quotes or commas inside a name are matched
                // literally.
                db.update("bx_category", cv, "dict_id="+Integer.toString(i)+" and name in ("+qs+")", catDict2);
            }
        }
    }

    /**
     * Builds the list of all dictionaries with the same counters as loadDictionary for method i.
     * Selected dictionaries come first, then the list is ordered by word language id, translation
     * language id and name. Dictionaries without words are left out by the inner join.
     */
    public ArrayList<Settings> loadDictionaries(int i, int ball0, int err0, AsyncTask cancel) {
        ArrayList<Settings> usrCatalog = new ArrayList<Settings>();
        Settings sli = null;
        Cursor langRecords = null;
        String cStr = null;
        boolean longMemory = AppVariables.methodList.get(i).repeatLearned;
        AsyncTask cancelTask = cancel;

        String ballFilter = StringUtils.concatInt("IFNULL(stat.ball,0)>=", ball0);
        String openFilter = StringUtils.concatInt("IFNULL(stat.ball,0)<", ball0);
        String reviewSum = "0, ";
        String dueSum;
        String laterSum;
        if (longMemory) {
            dueSum = StringUtils.newBuilder("sum(CASE WHEN IFNULL(stat.dat,0)<=").append(AppVariables.julianDay)
                    .append(" and IFNULL(stat.nom,0) between 1 and 3 THEN 1 ELSE 0 END), ").toString();
            laterSum = StringUtils.newBuilder("sum(CASE WHEN IFNULL(stat.dat,0)>").append(AppVariables.julianDay)
                    .append(" and IFNULL(stat.nom,0) between 1 and 3 THEN 1 ELSE 0 END), ").toString();
            reviewSum = StringUtils.newBuilder("sum(CASE WHEN IFNULL(stat.nom,0)=4 and IFNULL(stat.dat,0)<")
                    .append(AppVariables.julianDay - AppVariables.methodList.get(i).oldAfterDays).append(" THEN 1 ELSE 0 END), ").toString();
            ballFilter = "IFNULL(stat.nom,0)=4";
            openFilter = "IFNULL(stat.nom,0)=0 or IFNULL(stat.nom,0) between 1 and 3";
        } else {
            dueSum = "0, ";
            laterSum = "0, ";
        }

        cStr = "SELECT dict._id, dict.name, dict.flag_select, dict.lang_wrd_id, dict.lang_trn_id, dict.lang_tesr, dict.lang_testr, dict.ali_wrd, dict.ali_trn, "+
            "count(*), sum(CASE WHEN "+ballFilter+" THEN 1 ELSE 0 END), sum(CASE WHEN IFNULL(stat.ball,0)<>0 and "+openFilter+" THEN 1 ELSE 0 END), sum(CASE WHEN IFNULL(stat.err,0)>"+Integer.toString(err0)+" THEN 1 ELSE 0 END), "+
            reviewSum+
            dueSum+
            laterSum+
            "dict.catalog, dict.author, dict.vers, dict.www, dict.email, dict.note FROM bx_dict dict, bx_dict_row word LEFT JOIN bx_stats stat INDEXED BY bx_stats_i ON word.dict_id = stat.dict_id and stat.word_id = word._id and stat.meth_id = "+Integer.toString(i)+
            " WHERE word.dict_id = dict._id GROUP BY dict._id ORDER BY dict.flag_select DESC, dict.lang_wrd_id ASC, dict.lang_trn_id ASC, dict.name ASC";

        langRecords = db.rawQuery(cStr, null);
        if (langRecords.getCount()>0) {
            langRecords.moveToFirst();
            while (!langRecords.isAfterLast()) {
                // cancel must not be null here. On cancel the previously stored
                // AppVariables.groupList is returned instead of the partial list.
                if (cancelTask.isCancelled()) {
                    langRecords.close();
                    return AppVariables.groupList;
                }

                sli = new Settings();
                sli.id = langRecords.getInt(0);
                sli.label = langRecords.getString(1);
                if (sli.label==null) sli.label="";
                sli.selected = langRecords.getInt(2)==1;
                sli.wordLangId = langRecords.getInt(3);
                sli.translationLangId = langRecords.getInt(4);
                sli.wordLangFlag = flagFor(langRecords.getInt(3));
                sli.translationLangFlag = flagFor(langRecords.getInt(4));
                sli.wordLangName = nameFor(langRecords.getInt(3));
                sli.translationLangName = nameFor(langRecords.getInt(4));
                sli.exampleLang = langRecords.getInt(5);
                sli.exampleTranslationLang = langRecords.getInt(6);
                sli.wordAlignment = langRecords.getInt(7);
                sli.translationAlignment = langRecords.getInt(8);
                sli.wordCount = langRecords.getInt(9);
                sli.learnedCount = langRecords.getInt(10);
                sli.inProgressCount = langRecords.getInt(11);
                sli.difficultCount = langRecords.getInt(12);
                sli.reviewCount = langRecords.getInt(13);
                sli.dueCount = langRecords.getInt(14);
                sli.laterCount = langRecords.getInt(15);
                sli.catalog = langRecords.getString(16);
                if (sli.catalog==null) sli.catalog="";
                sli.author = langRecords.getString(17);
                if (sli.author==null) sli.author="";
                sli.version = langRecords.getString(18);
                if (sli.version==null) sli.version="";
                sli.website = langRecords.getString(19);
                if (sli.website==null) sli.website="";
                sli.email = langRecords.getString(20);
                if (sli.email==null) sli.email="";
                sli.summary = langRecords.getString(21);
                if (sli.summary==null) sli.summary="";

                // An aggregate without GROUP BY always returns one row, so a dictionary without
                // categories reaches the first branch with NULL sums.
                Cursor cRecords = db.rawQuery("SELECT sum(flag_select), sum(flag_change) FROM bx_category WHERE dict_id=?", new String[]{String.valueOf(sli.id)});
                if (cRecords.getCount()>0) {
                    cRecords.moveToFirst();
                    sli.hasSelectedCategories = cRecords.getInt(0)>0;
                    sli.hasChangedCategories = cRecords.getInt(1)>0;
                }
                else {
                    sli.hasSelectedCategories = false;
                    sli.hasChangedCategories = false;
                }
                cRecords.close();

                usrCatalog.add(sli);

                langRecords.moveToNext();
            }
        }
        langRecords.close();

        return usrCatalog;
    }

    /**
     * Normalises the stats of dictionary i for method meth in one transaction and returns how many
     * words are ready for a session. range0 is the session size (the head is npp below it) and
     * range1 the pass score. Also sets AppVariables.dictWordCount to the stats row count,
     * learnedCount to passed words, dueCount to due words and dueLaterCount to words due later. The last
     * two are only counted in long-memory mode.
     */
    public int refreshStats(int i, int meth, int range0, int range1, boolean regenerate, boolean longMemory, AsyncTask cancel) {
        int ready = 0;
        ContentValues cv = new ContentValues();
        Cursor langRecords = null;
        int item, ball, nom, dat, n4, fill, cat;
        // today is read once, so every row of this run is judged against the same day.
        int today = AppVariables.julianDay;
        boolean changed = false;
        AsyncTask cancelTask = cancel;

        // Each stage n from 1 to 3 has a day interval, a number of right answers and grace days. A
        // due word's ball is lowered by scoreStep times that number, and a word more than the
        // grace days past its date is moved down a stage.
        int scoreStep = AppVariables.methodList.get(meth).scoreStep;
        int repeat1Days = AppVariables.methodList.get(meth).repeat1Days;
        int repeat2Days = AppVariables.methodList.get(meth).repeat2Days;
        int repeat3Days = AppVariables.methodList.get(meth).repeat3Days;
        int repeat1RightAnswers = AppVariables.methodList.get(meth).repeat1RightAnswers;
        int repeat2RightAnswers = AppVariables.methodList.get(meth).repeat2RightAnswers;
        int repeat3RightAnswers = AppVariables.methodList.get(meth).repeat3RightAnswers;
        int repeat1GraceDays = AppVariables.methodList.get(meth).repeat1GraceDays;
        int repeat2GraceDays = AppVariables.methodList.get(meth).repeat2GraceDays;
        int repeat3GraceDays = AppVariables.methodList.get(meth).repeat3GraceDays;

        // The global counters are reset before counting. A cancel or an exception leaves them
        // holding partial values.
        AppVariables.learnedCount = 0;
        AppVariables.dueCount = 0;
        AppVariables.dueLaterCount = 0;
        // Every stats row of the dictionary and method is selected. Columns 2 to 6 are compared
        // afterwards with the new values to decide which columns to write.
        String sqlStr = "SELECT stat.rowid, stat.npp, stat.ball, stat.nom, stat.dat, n4, b, fill, cat FROM bx_stats stat INDEXED BY bx_stats_i WHERE stat.dict_id="+Integer.toString(i)+" and stat.meth_id="+Integer.toString(meth);
        langRecords = db.rawQuery(sqlStr, null);
        // dictWordCount is assigned inside the condition, so it is updated even when the
        // dictionary has no stats rows.
        if ((AppVariables.dictWordCount = langRecords.getCount())>0) {
            langRecords.moveToFirst();
            if (!langRecords.isAfterLast()) {
                int bonusST = 0;
                int bonusDays = 0;
                // All updates share one transaction. bonusST and bonusDays persist across rows to
                // spread first repetitions.
                db.beginTransaction();
                try {
                    while (true) {
                        // A cancel returns from inside try, so finally ends the transaction
                        // without success and every update of this run is rolled back.
                        if (cancelTask!=null && cancelTask.isCancelled()) {
                            langRecords.close();
                            return 0;
                        }

                        item = langRecords.getInt(1);
                        ball = langRecords.getInt(2);
                        nom = langRecords.getInt(3);
                        dat = langRecords.getInt(4);
                        n4 = langRecords.getInt(5);
                        langRecords.getInt(6);
                        fill = langRecords.getInt(7);
                        cat = langRecords.getInt(8);

                        if (longMemory) {
                            // Stage and date are kept consistent: a stage without a date or a date
                            // without a stage is cleared, and nom is clamped to 0..4.
                            if (nom>0 && dat<=0) nom = 0;
                            if (dat>0 && nom<=0) dat = 0;
                            if (nom>4) nom = 4;
                            if (nom<0) nom = 0;

                            // spread newly learned words over the following days
                            if (nom<=0 && dat<=0 && ball>=range1) {
                                // A word that reaches the pass score for the first time enters
                                // stage 1. The first 75 such words are dated today plus
                                // repeat1Days, the next 65 one day later, the next 50 two days
                                // later and the 191st three days later. After that the formula
                                // adds a day for each further 40 words, so the 231st gets four
                                // extra days.
                                if (bonusST==75 || bonusST==140 || bonusST==190) { bonusDays++; }
                                else if (bonusST>190) { bonusDays = (bonusST-190)/40 + 3; }
                                bonusST = bonusST + 1;
                                ball = range1;
                                dat = today+bonusDays+repeat1Days;
                                nom = 1;
                            }
                            // For head words (item below range0) below stage 4, a future date pins
                            // the ball at pass and any higher ball is capped at pass. A due word
                            // at pass drops to pass minus scoreStep times the stage's right
                            // answers. Example: pass 10, scoreStep 2 and repeat2RightAnswers 3
                            // give ball 4 for a due stage 2 word.
                            if (dat>today && item<range0 && nom<4) ball = range1;
                            if (ball>=range1 && item<range0) ball = range1;
                            if (ball>=range1 && dat<=today && nom<4 && item<range0) {
                                if (nom==1) ball = range1 - scoreStep*repeat1RightAnswers;
                                if (nom==2) ball = range1 - scoreStep*repeat2RightAnswers;
                                if (nom==3) ball = range1 - scoreStep*repeat3RightAnswers;
                            }
                            // Tail words in a stage are held at pass. Their ball is lowered only
                            // when prepareSession swaps them into the head.
                            if (nom>0 && ball!=range1 && item>=range0) ball = range1;
                            // Demotion runs from stage 3 down, so one run can drop a word several
                            // stages. Example: today 100, stage 3 dated 80, grace 5, repeat3Days
                            // 10 gives date 95 and stage 2. With stage 2 grace 2, 97 is still
                            // below 100, so the stage 2 check fires as well. A word that misses
                            // stage 1 loses its schedule, and in the tail its ball drops one step
                            // below pass.
                            if (nom==3 && dat+repeat3GraceDays<today) { dat = dat+repeat3Days+repeat3GraceDays; if (dat>today) dat = today; nom = 2; }
                            if (nom==2 && dat+repeat2GraceDays<today) { dat = dat+repeat2Days+repeat2GraceDays; if (dat>today) dat = today; nom = 1; }
                            if (nom==1 && dat+repeat1GraceDays<today) { if (item>=range0) ball = range1-scoreStep; nom = 0; dat = 0; }

                            // n4 classifies the row: 1 unscheduled, 0 due today or earlier, 2 due
                            // later, 4 long learned. Only filled words count toward dueCount and
                            // dueLaterCount.
                            n4 = 1;
                            if (nom>=1) {
                                if (nom==4) n4 = 4;
                                else if (dat<=today) n4 = 0;
                                else n4 = 2;
                            }
                            if (n4==0 && fill==1) {AppVariables.dueCount++;}
                            if (n4==2 && fill==1) {AppVariables.dueLaterCount++;}
                        }

                        int b;
                        // b is the stored sort key. A tail word with a partial score gets the
                        // negative score, so ascending b puts the tail words closest to pass
                        // first, ahead of unscored ones. Example: balls 7, 3 and 0 give b values
                        // -7, -3 and 0 in that order.
                        if (ball>0 && ball<range1 && item>=range0) {
                            b = -ball;
                        } else {
                            b = ball;
                        }

                        // && binds before ||, so a filled word is ready when it is below pass and
                        // regenerate is off or its cat is 1. In long memory it is also ready when
                        // it is a started head word below pass or a due tail word. prepareSession
                        // applies the same head test.
                        if (fill==1
                                && ((regenerate && cat==1 || !regenerate)
                                && ball<range1
                                || longMemory
                                && ((item<range0 && nom>0 && ball<range1)
                                || (item>=range0 && n4==0))
                                )) {
                            ready++;
                        }

                        // learnedCount counts words at pass without long memory and only stage 4
                        // words with it.
                        if ((ball>=range1 && !longMemory)
                                || (longMemory && n4==4)) {
                            AppVariables.learnedCount++;
                        }

                        cv.clear();
                        changed = false;
                        // Each new value is compared with the value read, and the row is updated
                        // by rowid only when one differs, so rows that are already in shape cost
                        // no write.
                        if (ball!=langRecords.getInt(2))
                        {cv.put("ball", ball); changed = true;}
                        if (nom!=langRecords.getInt(3))
                        {cv.put("nom", nom); changed = true;}
                        if (dat!=langRecords.getInt(4))
                        {cv.put("dat", dat); changed = true;}
                        if (n4!=langRecords.getInt(5))
                        {cv.put("n4", n4); changed = true;}
                        if (b!=langRecords.getInt(6))
                        {cv.put("b", b); changed = true;}
                        if (changed) {
                            int recordId = langRecords.getInt(0);
                            db.update("bx_stats", cv, "rowid=?", new String[]{String.valueOf(recordId)});
                        }

                        if (!langRecords.moveToNext()) break;
                    }
                    db.setTransactionSuccessful();
                }
                catch (Exception ex) {
                    // the transaction is rolled back
                }
                finally {
                    db.endTransaction();
                }
            }
        }
        langRecords.close();

        return ready;
    }

    /**
     * Clears the learning state of matching stats rows for dictionary i and method meth_id in one
     * UPDATE. By default it sets ball, dat, nom and err to 0, and sf chooses a variant.
     */
    public void resetStats(int i, int meth_id, int catId, int item, int sf) {
        String extra = "";
        String updateFilter = "";
        String errReset = ", err=0";
        String catFilter = "ball=0";

        // sf 9 keeps negative balls and err. sf 12, 13 and 17 limit the reset to words in a
        // selected category, and sf 14 also moves the rows to npp 1000.
        switch (sf) {
            case 9:
                catFilter = "ball=(case when ball<0 then ball else 0 end)";
                errReset = "";
                break;
            case 12:
            case 13:
            case 17:
                updateFilter = " and word_id in (select c.dict_row_id from bx_dict_row_category c where c.dict_id="+Integer.toString(i)+
                        " and c.category_id in (select a._id from bx_category a where a.dict_id="+Integer.toString(i)+" and a.flag_select=1))";
                break;
            case 14:
                // npp 1000 is the value initStats gives new rows. Such rows sit past the tail
                // until prepareSession's renumbering puts them back in sequence.
                extra = ", npp=1000";
                break;
            default:
                break;
        }

        // sf 11, 13 and 15 limit the reset to words with err above the current method's
        // difficultErrorCount. sf 16, 17 and 18 limit it to stage 4 words dated more than
        // oldAfterDays ago. Example: sf 13 resets the difficult words of selected categories.
        if (sf==11 || sf==13 || sf==15) {
            updateFilter = updateFilter + " and err>"+AppVariables.currentMethod.difficultErrorCount;
        }
        if (sf==18 || sf==17 || sf==16) {
            updateFilter = updateFilter + " and nom=4 and dat<"+Integer.toString(AppVariables.julianDay - AppVariables.methodList.get(meth_id).oldAfterDays);
        }
        // A non-negative item limits the reset to one word, and a non-negative catId to one
        // category. -1 disables each.
        if (item>=0) {
            updateFilter = updateFilter + " and word_id="+Integer.toString(item);
        }

        // The SET part is built first and the accumulated filters are appended after the WHERE
        // clause.
        String sqlStr = "UPDATE bx_stats SET "+catFilter+", dat=0, nom=0" + errReset + extra + " WHERE dict_id="+Integer.toString(i)+
            " and meth_id="+Integer.toString(meth_id);

        if (catId>=0) {
            updateFilter = updateFilter + " and word_id in (select c.dict_row_id from bx_dict_row_category c where c.dict_id="+Integer.toString(i)+" and c.category_id="+Integer.toString(catId)+")";
        }

        sqlStr = sqlStr + updateFilter;

        db.execSQL(sqlStr);
    }

    /**
     * Sends learned words of dictionary i back into repetition. Filters follow the sf codes 21 to
     * 28 in the same pattern as resetStats' codes 11 to 18, plus item and catId when non-negative.
     */
    public void scheduleReview(int i, int meth_id, int catId, int item, int sf, AsyncTask cancel) {
        int today = AppVariables.todayJulianDay();
        boolean longMemory = AppVariables.methodList.get(meth_id).repeatLearned;

        // Learned means a ball at least the current method's passScore, or stage 4 in long memory,
        // where the ball filter is replaced.
        String updateFilter = StringUtils.newBuilder(" and ball>=").append(AppVariables.currentMethod.passScore).toString();

        if (longMemory)
            updateFilter = " and nom=4";

        if (sf==22 || sf==23 || sf==27) {
            updateFilter = updateFilter + " and word_id in (select c.dict_row_id from bx_dict_row_category c where c.dict_id="+Integer.toString(i)+
                    " and c.category_id in (select a._id from bx_category a where a.dict_id="+Integer.toString(i)+" and a.flag_select=1))";
        }
        if (sf==21 || sf==23 || sf==25) {
            updateFilter = updateFilter + " and err>"+AppVariables.currentMethod.difficultErrorCount;
        }
        if (sf==28 || sf==27 || sf==26) {
            updateFilter = updateFilter + " and dat<"+Integer.toString(AppVariables.julianDay - AppVariables.methodList.get(meth_id).oldAfterDays);
        }
        if (item>=0) {
            updateFilter = updateFilter + " and word_id="+Integer.toString(item);
        }
        if (catId>=0) {
            updateFilter = updateFilter + " and word_id in (select c.dict_row_id from bx_dict_row_category c where c.dict_id="+Integer.toString(i)+" and c.category_id="+Integer.toString(catId)+")";
        }

        if (longMemory) {
            String selectStr = "SELECT rowid FROM bx_stats WHERE dict_id="+Integer.toString(i)+" and meth_id="+Integer.toString(meth_id)+updateFilter;
            Cursor records = db.rawQuery(selectStr, null);
            ContentValues cv = new ContentValues();
            // Each matched row becomes stage 3, dated so the due days are spread: rows 1 to 100
            // today, 101 to 180 tomorrow, 181 to 250 in two days. After that it is three days plus
            // one per further 50 rows, so the 301st row is due in four days.
            int pC = 0;
            int dAdd = 0;
            int sD = 3;
            if (records.getCount()>0) {
                records.moveToFirst();
                if (!records.isAfterLast()) {
                    db.beginTransaction();
                    try {
                        while (!records.isAfterLast()) {
                            // cancel must not be null in long memory. A cancel returns from inside
                            // try, so the transaction is rolled back.
                            if (cancel.isCancelled()) {
                                records.close();
                                return;
                            }

                            // spread the words over the following days
                            if (pC==100 || pC==180 || pC==250) {
                                dAdd = dAdd+1;
                            }
                            if (pC>250) {
                                dAdd = sD + (pC-250)/50;
                            }
                            pC = pC + 1;
                            int dat0 = today+dAdd;

                            cv.clear();
                            cv.put("nom", 3);
                            cv.put("dat", dat0);
                            int recordId = records.getInt(0);
                            db.update("bx_stats", cv, "rowid=?", new String[]{String.valueOf(recordId)});
                            records.moveToNext();
                        }
                        db.setTransactionSuccessful();
                    }
                    catch (Exception ex) {
                        // the transaction is rolled back
                    }
                    finally {
                        db.endTransaction();
                    }
                }
            }
            records.close();
        }
        else {
            // Without long memory the ball is set one scoreStep below passScore. Example:
            // passScore 10 and scoreStep 2 give ball 8, so one answer without hints brings the
            // word back to pass.
            String sqlStr = "UPDATE bx_stats SET ball="+Integer.toString(AppVariables.currentMethod.passScore-AppVariables.currentMethod.scoreStep)+", dat=0, nom=0" + " WHERE dict_id="+Integer.toString(i)+
                " and meth_id="+Integer.toString(meth_id);

            sqlStr = sqlStr + updateFilter;

            db.execSQL(sqlStr);
        }
    }

    /**
     * Only flag_select is read: methodList gets one default LayoutOptions per bx_method row in _id
     * order. The result is the index of the selected row, the last one when several are selected,
     * 0 when none is and -1 for an empty table.
     */
    public int loadMethods() {
        int res = -1;
        int count = 0;
        boolean selected = false;
        ArrayList<LayoutOptions> usrMethodList = new ArrayList<LayoutOptions>();

        Cursor langRecords = null;
        String sqlStr = "SELECT flag_select FROM bx_method ORDER BY _id";
        langRecords = db.rawQuery(sqlStr, null);
        if (langRecords.getCount()>0) {
            langRecords.moveToFirst();
            while (!langRecords.isAfterLast()) {
                selected = langRecords.getInt(0)==1;

                usrMethodList.add(new LayoutOptions());
                if (selected)
                    res = count;

                count = count + 1;
                langRecords.moveToNext();
            }
        }
        // An empty table leaves the old methodList in place and returns -1.
        if (count>0) {
            if (res<0) res = 0;

            AppVariables.methodList = usrMethodList;
        }
        langRecords.close();

        return res;
    }

    public void updateFillFlags(int i) {
        // fill becomes 0 when the word or its translation is an empty string and 1 otherwise, for
        // methods 0, 1 and 2 of the dictionary.
        String sqlStr = "UPDATE bx_stats set fill=(SELECT CASE WHEN word.wrd='' or word.tran='' THEN 0 ELSE 1 END FROM bx_dict_row word WHERE word._id=bx_stats.word_id) WHERE bx_stats.dict_id="+
            Integer.toString(i)+" and bx_stats.meth_id in (0,1,2)";
        db.execSQL(sqlStr);
    }

    public int findDictionaryId(String catStr) {
        // Returns the id of the first dictionary with this catalog, or -1 when none has it.
        int res = -1;
        Cursor dictionaries = db.rawQuery("SELECT _id FROM bx_dict WHERE catalog=?", new String[]{catStr});
        if (dictionaries.getCount()>0) {
            dictionaries.moveToFirst();
            res = dictionaries.getInt(0);
        }
        dictionaries.close();

        return res;
    }

    /**
     * Maps language ids 1 to 46 to flag drawables. Any other id, including 0, gets the unknown
     * flag.
     */
    public final int flagFor(int langId) {
        switch (langId) {
            case 1:
                return R.drawable.ru;
            case 2:
                return R.drawable.gb;
            case 3:
                return R.drawable.de;
            case 4:
                return R.drawable.fr;
            case 5:
                return R.drawable.it;
            case 6:
                return R.drawable.es;
            case 7:
                return R.drawable.tr;
            case 8:
                return R.drawable.bg;
            case 9:
                return R.drawable.cz;
            case 10:
                return R.drawable.fi;
            case 11:
                return R.drawable.kz;
            case 12:
                return R.drawable.tj;
            case 13:
                return R.drawable.ua;
            case 14:
                return R.drawable.by;
            case 15:
                return R.drawable.se;
            case 16:
                return R.drawable.lt;
            case 17:
                return R.drawable.al;
            case 18:
                return R.drawable.sa;
            case 19:
                return R.drawable.am;
            case 20:
                return R.drawable.az;
            case 21:
                return R.drawable.cn;
            case 22:
                return R.drawable.dk;
            case 23:
                return R.drawable.nl;
            case 24:
                return R.drawable.ee;
            case 25:
                return R.drawable.gr;
            case 26:
                return R.drawable.ge;
            case 27:
                return R.drawable.il;
            case 28:
                return R.drawable.hu;
            case 29:
                return R.drawable.hr;
            case 30:
                return R.drawable.in;
            case 31:
                return R.drawable.jp;
            case 32:
                return R.drawable.kg;
            case 33:
                return R.drawable.lv;
            case 34:
                return R.drawable.mn;
            case 35:
                return R.drawable.no;
            case 36:
                return R.drawable.ir;
            case 37:
                return R.drawable.pl;
            case 38:
                return R.drawable.pt;
            case 39:
                return R.drawable.ro;
            case 40:
                return R.drawable.rs;
            case 41:
                return R.drawable.sk;
            case 42:
                return R.drawable.th;
            case 43:
                return R.drawable.tm;
            case 44:
                return R.drawable.uz;
            case 45:
                return R.drawable.vn;
            case 46:
                return R.drawable.kr;
            default:
                return R.drawable.unknw;
        }
    }

    /**
     * Maps the same language ids as flagFor to localised names through context, with the unknown
     * name for any other id.
     */
    public final String nameFor(int langId) {
        int resId;
        switch (langId) {
            case 1:
                resId = R.string.langRu;
                break;
            case 2:
                resId = R.string.langGb;
                break;
            case 3:
                resId = R.string.langDe;
                break;
            case 4:
                resId = R.string.langFr;
                break;
            case 5:
                resId = R.string.langIt;
                break;
            case 6:
                resId = R.string.langEs;
                break;
            case 7:
                resId = R.string.langTr;
                break;
            case 8:
                resId = R.string.langBg;
                break;
            case 9:
                resId = R.string.langCz;
                break;
            case 10:
                resId = R.string.langFi;
                break;
            case 11:
                resId = R.string.langKz;
                break;
            case 12:
                resId = R.string.langTj;
                break;
            case 13:
                resId = R.string.langUa;
                break;
            case 14:
                resId = R.string.langBy;
                break;
            case 15:
                resId = R.string.langSe;
                break;
            case 16:
                resId = R.string.langLt;
                break;
            case 17:
                resId = R.string.langAl;
                break;
            case 18:
                resId = R.string.langSa;
                break;
            case 19:
                resId = R.string.langAm;
                break;
            case 20:
                resId = R.string.langAz;
                break;
            case 21:
                resId = R.string.langCn;
                break;
            case 22:
                resId = R.string.langDk;
                break;
            case 23:
                resId = R.string.langNl;
                break;
            case 24:
                resId = R.string.langEe;
                break;
            case 25:
                resId = R.string.langGr;
                break;
            case 26:
                resId = R.string.langGe;
                break;
            case 27:
                resId = R.string.langIl;
                break;
            case 28:
                resId = R.string.langHu;
                break;
            case 29:
                resId = R.string.langHr;
                break;
            case 30:
                resId = R.string.langIn;
                break;
            case 31:
                resId = R.string.langJp;
                break;
            case 32:
                resId = R.string.langKg;
                break;
            case 33:
                resId = R.string.langLv;
                break;
            case 34:
                resId = R.string.langMn;
                break;
            case 35:
                resId = R.string.langNo;
                break;
            case 36:
                resId = R.string.langIr;
                break;
            case 37:
                resId = R.string.langPl;
                break;
            case 38:
                resId = R.string.langPt;
                break;
            case 39:
                resId = R.string.langRo;
                break;
            case 40:
                resId = R.string.langRs;
                break;
            case 41:
                resId = R.string.langSk;
                break;
            case 42:
                resId = R.string.langTh;
                break;
            case 43:
                resId = R.string.langTm;
                break;
            case 44:
                resId = R.string.langUz;
                break;
            case 45:
                resId = R.string.langVn;
                break;
            case 46:
                resId = R.string.langKr;
                break;
            default:
                resId = R.string.langUnknw;
                break;
        }
        return context.getString(resId);
    }

    /**
     * Prepares the queue and returns the filled head words of dictionary i as SessionState in npp
     * order. Returns an empty list when no word is ready or the task is cancelled, and a cancel
     * also sets readyCount to 0.
     */
    public ArrayList loadWords(int i, int meth_id, boolean regenerate, AsyncTask cancel) {
        ArrayList<SessionState> q = new ArrayList<SessionState>();
        int range0 = AppVariables.methodList.get(meth_id).wordsPerLesson;
        String sqlStr = null;
        Cursor words = null;
        AsyncTask cancelTask = cancel;

        // prepareSession rewrites the queue order and sets readyCount. The query below depends on
        // that new npp order.
        prepareSession(i, meth_id, range0, AppVariables.methodList.get(meth_id).passScore, regenerate, AppVariables.methodList.get(meth_id).repeatLearned, cancel);

        if (AppVariables.readyCount==0)
            return q;

        if (cancelTask!=null && cancelTask.isCancelled()) {AppVariables.readyCount=0; return q;}

        // The head read here is never smaller than the method's variantCount. Example:
        // wordsPerLesson 10 with variantCount 15 reads npp 0..14.
        int statRange = (range0>AppVariables.currentMethod.variantCount) ? range0 : AppVariables.currentMethod.variantCount;
        // Only filled rows inside the head range are read, joined with their word and dictionary
        // and ordered by npp, so the list follows the queue.
        sqlStr = "SELECT word._id, word.wrd, word.trsc, word.tran, word.tes, word.testr, stat.ball, stat.dat, stat.nom, stat.err, stat.n4, "+
                "dict.lang_wrd_id, dict.lang_trn_id, dict.lang_tesr, dict.lang_testr FROM "+
                "bx_dict dict, bx_dict_row word, bx_stats stat INDEXED BY bx_stats_i WHERE stat.dict_id="+Integer.toString(i)+
                " and stat.meth_id="+Integer.toString(meth_id)+" and stat.word_id=word._id and dict._id=stat.dict_id and word.dict_id=stat.dict_id and stat.npp<"+statRange+
                " and stat.fill=1 order by stat.npp";
        words = db.rawQuery(sqlStr, null);
        if (words.getCount()>0) {
            words.moveToFirst();
            while (!words.isAfterLast()) {
                if (cancelTask!=null && cancelTask.isCancelled()) {words.close(); AppVariables.readyCount=0; return q;}

                int wordId = words.getInt(0);
                String wrd = words.getString(1);
                // Null text columns become empty strings so SessionState never holds null text.
                if (wrd==null) wrd="";
                String trsc = words.getString(2);
                if (trsc==null) trsc="";
                String tran = words.getString(3);
                if (tran==null) tran="";
                String tes = words.getString(4);
                if (tes==null) tes="";
                String testr = words.getString(5);
                if (testr==null) testr="";
                int ball = words.getInt(6);
                int dat = words.getInt(7);
                int nom = words.getInt(8);
                int err = words.getInt(9);
                int n4 = words.getInt(10);
                int langWrd = words.getInt(11);
                int langTrn = words.getInt(12);
                int langTesr = words.getInt(13);
                int langTestr = words.getInt(14);

                q.add(new SessionState(i, wordId, wrd, trsc, tran, tes, testr, ball, dat, nom, err, false, false, -1, -1, -1, -1,
                        n4, langWrd, langTrn, langTesr, langTestr));

                words.moveToNext();
            }
        }
        // readyCount cannot exceed the number of words returned.
        if (AppVariables.readyCount>q.size()) AppVariables.readyCount=q.size();
        words.close();

        return q;
    }

    /**
     * Rebuilds the session queue of one dictionary and method in bx_stats. Rows with npp below
     * range0 form the head that the session draws from. Rows from range0 up to 197 form the tail
     * that ready words are pulled from. range1 is the pass score. When it finishes,
     * AppVariables.readyCount holds the number of ready words in the head.
     */
    public void prepareSession(int i, int meth_id, int range0, int range1, boolean regenerate, boolean longMemory, AsyncTask cancel) {
        // head of the queue (npp<range0) and its tail (range0<=npp<198)
        ArrayList<WordStat> q = new ArrayList<WordStat>();
        // Both lists are rebuilt on every pass and written back in their new order at the end of
        // the pass.
        ArrayList<WordStat> q2 = new ArrayList<WordStat>();
        ContentValues cv = new ContentValues();
        Cursor words = null;
        String sqlStr = "";
        int scoreStep = AppVariables.methodList.get(meth_id).scoreStep;
        int repeat1RightAnswers = AppVariables.methodList.get(meth_id).repeat1RightAnswers;
        int repeat2RightAnswers = AppVariables.methodList.get(meth_id).repeat2RightAnswers;
        int repeat3RightAnswers = AppVariables.methodList.get(meth_id).repeat3RightAnswers;
        // order puts cat 1 rows first only with regenerate. order3 orders the head: in long memory
        // with regenerate, rows with cat 1 or due rows (n4 0) come first. order4 orders the tail
        // in long memory, due rows first and then by date.
        String order = ", stat.cat desc";
        String order3;
        String order4 = "";

        if (regenerate) {
            if (longMemory) order3 = ", (CASE WHEN stat.cat=1 OR stat.n4=0 THEN 1 ELSE 0 END) desc";
            else order3 = order;
        } else {
            order = "";
            order3 = order;
        }
        if (longMemory) order4 = ", stat.n4 asc, stat.dat asc";

        if (cancel!=null && cancel.isCancelled()) {return;}

        // Refresh stats
        int pr = refreshStats(i, meth_id, range0, range1, regenerate, longMemory, cancel);
        // iTS keeps refreshStats' due count to compare with the due words found in head and tail.
        int iTS = AppVariables.dueCount;

        if (cancel!=null && cancel.isCancelled()) {return;}
        // With no ready word there is nothing to move, and readyCount is set to 0.
        if (pr==0) {AppVariables.readyCount = 0; return;}

        int pass = 0;
        // Runs at most twice. After the first pass the rows past the head may be renumbered and
        // the head checked again, and the second pass always returns.
        while (true) {
            q.clear();
            q2.clear();
            AppVariables.readyCount = 0;
            // Head rows are read with filled rows first, then by order3, then by b ascending.
            sqlStr = "SELECT stat.word_id, stat.ball, stat.dat, stat.nom, stat.err, stat.nppd, stat.fill, stat.cat, stat.n4, stat.b "+
            "FROM bx_stats stat INDEXED BY bx_stats_i WHERE stat.dict_id="+Integer.toString(i)+" and stat.meth_id="+Integer.toString(meth_id)+" and stat.npp<"+Integer.toString(range0)+
            " order by stat.fill desc"+order3+", stat.b asc";

            words = db.rawQuery(sqlStr, null);
            int headCount = words.getCount();
            int firstOpen = -1;
            int headUnseen = 0;
            boolean headChanged = false;
            if (headCount>0) {
                words.moveToFirst();
                while (!words.isAfterLast()) {
                    if (cancel!=null && cancel.isCancelled()) {words.close(); return;}

                    int wordId = words.getInt(0);
                    int ball = words.getInt(1);
                    int dat = words.getInt(2);
                    int nom = words.getInt(3);
                    int err = words.getInt(4);
                    int nppd = words.getInt(5);
                    int fill = words.getInt(6);
                    int cat = words.getInt(7);
                    int n4 = words.getInt(8);
                    int b = words.getInt(9);
                    q.add(new WordStat(wordId, ball, dat, nom, err, nppd, fill, cat, n4, b));
                    // A row that fails the ready test marks the head as changed, and the first
                    // failing index becomes firstOpen, the slot where swapping starts.
                    if (fill==1 && ((regenerate && cat==1 || !regenerate) && ball<range1 || longMemory && nom>0 && ball<range1)) {
                        AppVariables.readyCount++;
                    }
                    else {
                        if (firstOpen==-1) firstOpen = q.size()-1;
                        headChanged = true;
                    }
                    if (longMemory && fill==1 && n4==0) headUnseen++;

                    words.moveToNext();
                }
            }
            // With every head row ready, firstOpen is headCount. firstOpen equal to pr means the
            // rows before the first open slot number exactly refreshStats' ready count, and the
            // head counts as unchanged. A head shorter than min(range0, dictWordCount) always
            // counts as changed, so it gets filled up.
            if (firstOpen==-1) firstOpen = headCount;
            if (firstOpen==pr) headChanged = false;
            if (headCount<AppVariables.min(range0, AppVariables.dictWordCount)) headChanged = true;
            // headAllUnseen is true when the head holds all due words counted by refreshStats or
            // consists only of due words.
            boolean headAllUnseen = headUnseen==iTS || headUnseen==headCount;
            words.close();
            if (cancel!=null && cancel.isCancelled()) {return;}

            int tailCount = 0;
            int firstReady = -1;
            int tailUnseen = 0;
            boolean tailChanged = false;
            boolean tailDone = true;
            // The tail is read only when the head needs work, or in long memory when due words are
            // not all in the head.
            if (headChanged || (longMemory && !headAllUnseen)) {
                sqlStr = "SELECT stat.word_id, stat.ball, stat.dat, stat.nom, stat.err, stat.nppd, stat.fill, stat.cat, stat.n4, stat.b "+
                "FROM bx_stats stat INDEXED BY bx_stats_i WHERE stat.dict_id="+Integer.toString(i)+" and stat.meth_id="+Integer.toString(meth_id)+" and stat.npp>="+Integer.toString(range0)+
                " and stat.npp<198 order by stat.fill desc"+order4+order+", stat.b asc, stat.nppd asc";

                words = db.rawQuery(sqlStr, null);
                tailCount = words.getCount();
                if (tailCount>0) {
                    words.moveToFirst();
                    while (!words.isAfterLast()) {
                        if (cancel!=null && cancel.isCancelled()) {words.close(); return;}

                        int wordId = words.getInt(0);
                        int ball = words.getInt(1);
                        int dat = words.getInt(2);
                        int nom = words.getInt(3);
                        int err = words.getInt(4);
                        int nppd = words.getInt(5);
                        int fill = words.getInt(6);
                        int cat = words.getInt(7);
                        int n4 = words.getInt(8);
                        int b = words.getInt(9);
                        q2.add(new WordStat(wordId, ball, dat, nom, err, nppd, fill, cat, n4, b));
                        // A tail row fails when it is unfilled, or when it is at pass or, with
                        // regenerate, outside the selected categories, unless long memory marks it
                        // due (n4 0). firstReady is the first failing index, so rows before it are
                        // the candidates to move into the head.
                        if (fill!=1 || ((!regenerate || cat!=1) && regenerate || ball>=range1) && (!longMemory || n4!=0)) {
                            if (firstReady==-1) firstReady = q2.size()-1;
                            tailChanged = true;
                        }
                        if (longMemory && fill==1 && n4==0) tailUnseen++;

                        words.moveToNext();
                    }
                }
                // tailChanged is cleared when the candidates number exactly pr minus firstOpen or
                // cover every open head slot. It is forced when head and tail together hold fewer
                // than min(198, dictWordCount) rows.
                if (firstReady==-1) firstReady = tailCount;
                if (firstReady==pr-firstOpen) tailChanged = false;
                if (firstReady>=headCount-firstOpen) tailChanged = false;
                // tailDone holds when the tail's due rows equal the due rows outside the head,
                // make up the whole tail, or number at least the head's non-due rows.
                if (headCount+tailCount<AppVariables.min(198, AppVariables.dictWordCount)) tailChanged = true;
                tailDone = !(tailUnseen!=iTS-headUnseen && tailUnseen!=tailCount && tailUnseen<headCount-headUnseen);
                words.close();
            }
            // When the tail was not read, tailCount is 0, so firstReady is 0 and no swap happens.
            if (firstReady==-1) firstReady = tailCount;

            // swap words that are not ready out of the head for ready words of the tail
            int pos;
            boolean wrapped;
            // In long memory, when due words remain outside a fully ready head that is not all
            // due, swapping starts at slot 0 in wrapped mode. There only due tail rows replace
            // non-due head rows. Otherwise it starts at firstOpen.
            if (longMemory && !headAllUnseen && tailUnseen>0 && firstOpen==headCount && headUnseen<headCount) {
                pos = 0;
                wrapped = true;
            } else {
                pos = firstOpen;
                wrapped = false;
            }
            int swaps = 0;
            // Candidates are taken in tail order, each swapping places with the head row at pos.
            // In wrapped mode the loop stops at the first non-due candidate, skips head rows that
            // are already due, and stops on reaching firstOpen.
            for (int k1=0; k1<firstReady && pos<headCount; k1++) {
                if (cancel!=null && cancel.isCancelled()) {return;}
                if (wrapped && q2.get(k1).n4>0) break;
                for (; wrapped && pos<firstOpen && q.get(pos).n4==0; pos++) {}
                if (wrapped && pos==firstOpen) break;

                WordStat head = q.get(pos);
                WordStat tail = q2.get(k1);
                int bA = head.ball;
                // The row leaving the head gets its negative partial score as sort key, the same
                // rule refreshStats uses for b. In long memory the row entering the head gets its
                // ball and key lowered for its stage, as refreshStats does for due head words.
                if (bA>0 && bA<range1) bA = -bA;
                head.sortKey = bA;
                if (longMemory) {
                    int nom = tail.nom;
                    if (nom==1) tail.sortKey = tail.ball = range1 - scoreStep*repeat1RightAnswers;
                    if (nom==2) tail.sortKey = tail.ball = range1 - scoreStep*repeat2RightAnswers;
                    if (nom==3) tail.sortKey = tail.ball = range1 - scoreStep*repeat3RightAnswers;
                }
                q.set(pos, tail);
                q2.set(k1, head);
                swaps++;
                // readyCount rises only for swaps into open slots, because rows replaced in
                // wrapped mode were already ready.
                if (pos>=firstOpen) AppVariables.readyCount++;
                pos++;
                // Once the open slots are used up in long memory, swapping continues from slot 0
                // in wrapped mode.
                if (longMemory && firstOpen>0 && pos==headCount && !wrapped) {
                    pos = 0;
                    wrapped = true;
                }
            }

            // The head, and the tail when anything moved, are deleted and reinserted in list
            // order. Head rows get npp 0 to headCount-1 and tail rows follow from headCount. A
            // cancel returns inside try, so finally rolls the rewrite back.
            db.beginTransaction();
            try {
                if (headCount>0) {
                    db.delete("bx_stats", "dict_id="+Integer.toString(i)+" and meth_id="+Integer.toString(meth_id)+
                        " and npp<"+Integer.toString(range0), null);
                }
                if (cancel!=null && cancel.isCancelled()) {return;}
                if (swaps>0) {
                    db.delete("bx_stats", "dict_id="+Integer.toString(i)+" and meth_id="+Integer.toString(meth_id)+
                        " and npp>="+Integer.toString(range0)+" and npp<198", null);
                }
                if (cancel!=null && cancel.isCancelled()) {return;}

                for (int k1=0; k1<headCount; k1++) {
                    if (cancel!=null && cancel.isCancelled()) {return;}

                    cv.clear();
                    cv.put("dict_id", i);
                    cv.put("meth_id", meth_id);
                    cv.put("npp", k1);
                    cv.put("word_id", q.get(k1).wordId);
                    cv.put("ball", q.get(k1).ball);
                    cv.put("dat", q.get(k1).dat);
                    cv.put("nom", q.get(k1).nom);
                    cv.put("err", q.get(k1).err);
                    cv.put("nppd", q.get(k1).nppd);
                    cv.put("fill", q.get(k1).fill);
                    cv.put("cat", q.get(k1).cat);
                    cv.put("n4", q.get(k1).n4);
                    cv.put("b", q.get(k1).sortKey);
                    db.insert("bx_stats", null, cv);
                }
                if (swaps>0) {
                    for (int k1=0; k1<tailCount; k1++) {
                        if (cancel!=null && cancel.isCancelled()) {return;}
                        cv.clear();
                        cv.put("dict_id", i);
                        cv.put("meth_id", meth_id);
                        cv.put("npp", k1+headCount);
                        cv.put("word_id", q2.get(k1).wordId);
                        cv.put("ball", q2.get(k1).ball);
                        cv.put("dat", q2.get(k1).dat);
                        cv.put("nom", q2.get(k1).nom);
                        cv.put("err", q2.get(k1).err);
                        cv.put("nppd", q2.get(k1).nppd);
                        cv.put("fill", q2.get(k1).fill);
                        cv.put("cat", q2.get(k1).cat);
                        cv.put("n4", q2.get(k1).n4);
                        cv.put("b", q2.get(k1).sortKey);
                        db.insert("bx_stats", null, cv);
                    }
                }
                db.setTransactionSuccessful();
            } catch (Exception ex) {
                // the transaction is rolled back
            } finally {
                db.endTransaction();
            }

            // Stops unless the tail changed or, in long memory, the due words are not settled.
            // Only the first pass can go on.
            if (!tailChanged && (!longMemory || tailDone)) return;
            if (pass!=0) return;

            // renumber the rest of the queue once and run again
            sqlStr = "SELECT stat.rowid FROM bx_stats stat INDEXED BY bx_stats_i WHERE stat.dict_id="+Integer.toString(i)+" and stat.meth_id="+Integer.toString(meth_id)+" and stat.npp>="+Integer.toString(headCount)+
            " order by stat.fill desc"+order4+order+", b asc, stat.nppd asc";
            // Every row from headCount up is renumbered in tail order, including rows parked at
            // npp 1000 by initStats or resetStats, so the second pass can draw from them.
            words = db.rawQuery(sqlStr, null);
            if (words.getCount()>0) {
                words.moveToFirst();
                if (!words.isAfterLast()) {
                    db.beginTransaction();
                    try {
                        while (true) {
                            if (cancel!=null && cancel.isCancelled()) {words.close(); return;}

                            cv.clear();
                            cv.put("npp", headCount);
                            int recordId0 = words.getInt(0);
                            db.update("bx_stats", cv, "rowid=?", new String[]{String.valueOf(recordId0)});

                            // headCount is reused as the next npp value to assign.
                            headCount = headCount + 1;

                            if (!words.moveToNext()) {
                                // The renumbering is committed only after its last row. A cancel
                                // or an exception rolls all of it back.
                                db.setTransactionSuccessful();
                                break;
                            }
                        }
                    } catch (Exception ex) {
                        // the transaction is rolled back
                    } finally {
                        db.endTransaction();
                    }
                }
            }
            words.close();
            pass = 1;
        }
    }

    public int saveDictionary(Settings settings) {
        Settings oi = settings;
        ContentValues cv = new ContentValues();

        cv.clear();
        cv.put("name", oi.label);
        cv.put("lang_wrd_id", oi.wordLangId);
        cv.put("lang_trn_id", oi.translationLangId);
        cv.put("lang_tesr", oi.exampleLang);
        cv.put("lang_testr", oi.exampleTranslationLang);
        cv.put("ali_wrd", oi.wordAlignment);
        cv.put("ali_trn", oi.translationAlignment);
        cv.put("catalog", oi.catalog);
        // A rowLimit of -1 is stored as an empty string, any other value as its decimal text.
        cv.put("pass_npp", (oi.rowLimit==-1) ? "" : Integer.toString(oi.rowLimit));
        cv.put("author", oi.author);
        cv.put("version", oi.formatVersion);
        cv.put("font_word", oi.wordFont);
        cv.put("charset_word", oi.wordCharset);
        cv.put("font_trsl", oi.translationFont);
        cv.put("charset_trsl", oi.translationCharset);
        cv.put("font_trsc", oi.transcriptionFont);
        cv.put("charset_trsc", oi.transcriptionCharset);
        cv.put("nextval", oi.gap);
        cv.put("vers", oi.version);
        cv.put("www", oi.website);
        cv.put("email", oi.email);
        cv.put("note", oi.summary);

        // db.insert returns -1 on a constraint error instead of throwing. The update then writes
        // the same values to every dictionary with this catalog, and the id is looked up by
        // catalog, giving -1 when neither call stored a row.
        db.insert("bx_dict", null, cv);
        db.update("bx_dict", cv, "catalog=?", new String[]{oi.catalog});

        return findDictionaryId(oi.catalog);
    }

    public void updateCategories(int i, AsyncTask cancel) {
        AsyncTask cancelTask = cancel;
        ContentValues cv = new ContentValues();

        // All word-to-category links of the dictionary are rebuilt from each word's cat text.
        // cancel must not be null.
        db.delete("bx_dict_row_category", "dict_id = "+Integer.toString(i), null);
        Cursor dictionaryRows = db.rawQuery("SELECT _id, cat FROM bx_dict_row WHERE dict_id = "+Integer.toString(i), null);

        if (dictionaryRows.getCount()>0) {
            dictionaryRows.moveToFirst();
            while (!dictionaryRows.isAfterLast()) {
                // A ';' is appended and the last split element skipped. Example: "A; b" yields the
                // names "a" and "b" after lower-casing and trimming, while an empty cat yields one
                // empty name.
                String catStr = dictionaryRows.getString(1)+";";
                String[] catDict = catStr.split(";", -1);
                for (int j=0; j<(catDict.length-1); j++) {
                    if (cancelTask.isCancelled()) {
                        dictionaryRows.close();
                        return;
                    }

                    String catName = catDict[j];
                    catName = catName.toLowerCase();
                    catName = catName.trim();
                    if (catName.length()==0) {
                        // Empty names are stored as a single NBSP, the placeholder that
                        // applyCategoryFilter also builds and getCategoryNames removes.
                        catName = "\u00A0";
                    }
                    cv.clear();
                    cv.put("dict_id", i);
                    cv.put("name", catName);
                    // Insert followed by an update marks the category as loaded and changed,
                    // whether it was new or already stored.
                    cv.put("flag_load", true);
                    cv.put("flag_change", true);
                    db.insert("bx_category", null, cv);

                    cv.clear();
                    cv.put("flag_load", true);
                    cv.put("flag_change", true);
                    db.update("bx_category", cv, "dict_id=? and name=?", new String[]{String.valueOf(i), catName});

                    Cursor categoryRows = db.query("bx_category", new String[]{"_id"}, "dict_id=? and name=?", new String[]{String.valueOf(i), catName}, null, null, null);
                    // A link is written only when exactly one category row has this name.
                    if (categoryRows.getCount()==1) {
                        categoryRows.moveToFirst();
                        cv.clear();
                        cv.put("dict_id", i);
                        cv.put("dict_row_id", dictionaryRows.getInt(0));
                        cv.put("category_id", categoryRows.getInt(0));
                        db.insert("bx_dict_row_category", null, cv);
                    }
                    categoryRows.close();
                }

                dictionaryRows.moveToNext();
            }
        }
        dictionaryRows.close();
        // Categories not seen in this load still have flag_load 0 and are deleted. The remaining
        // ones are then reset to 0, ready for the next load.
        db.delete("bx_category", "dict_id="+Integer.toString(i)+" and flag_load=0", null);

        cv.clear();
        cv.put("flag_load", false);
        db.update("bx_category", cv, StringUtils.concatInt("dict_id=", i), null);
    }

    public void saveWord(int dicid, int iindex, String wrd, String tran, String trsc, String tes, String testr, String npp, String cat, int rnd, ContentValues cv) {
        ContentValues cw = cv;

        cw.clear();
        cw.put("dict_id", dicid);
        cw.put("wrdid", iindex);
        cw.put("wrd", wrd);
        cw.put("tran", tran);
        cw.put("trsc", trsc);
        cw.put("tes", tes);
        cw.put("testr", testr);
        cw.put("cat", cat);
        cw.put("npp", npp);
        cw.put("flag_load", true);
        cw.put("rnd", rnd);

        // Insert followed by an update keyed by dict and wrdid. rnd is only in the insert values,
        // so an existing word keeps its random value. flag_load marks the word as present in this
        // load for deleteDictionaryRows.
        db.insert("bx_dict_row", null, cw);
        cw.clear();
        cw.put("wrd", wrd);
        cw.put("tran", tran);
        cw.put("trsc", trsc);
        cw.put("tes", tes);
        cw.put("testr", testr);
        cw.put("cat", cat);
        cw.put("npp", npp);
        cw.put("flag_load", true);
        db.update("bx_dict_row", cw, "dict_id=? and wrdid=?", new String[]{String.valueOf(dicid), String.valueOf(iindex)});
    }

    public void deleteLanguageCatalog(int langId) {
        // Removes only catalog_type 1 entries of the language.
        db.delete("bx_lang_catalog", "lang_id="+Integer.toString(langId)+" and catalog_type=1", null);
    }

    public void deleteDictionaryRows(int i) {
        // Meant to run after a load's saveWord calls: words not marked in that load are deleted,
        // then the marks are cleared. Stats rows whose word id no longer exists in bx_dict_row are
        // removed last.
        db.delete("bx_dict_row", "dict_id="+Integer.toString(i)+" and flag_load=0", null);
        ContentValues cv = new ContentValues();
        cv.put("flag_load", false);
        db.update("bx_dict_row", cv, StringUtils.concatInt("dict_id=", i), null);
        db.delete("bx_stats", "dict_id="+Integer.toString(i)+" and word_id not in (select _id from bx_dict_row)", null);
    }

    public void deleteDictionary(int i) {
        // Dependent tables are cleared before the bx_dict row itself.
        db.delete("bx_dict_row_category", "dict_id="+Integer.toString(i), null);
        db.delete("bx_category", "dict_id="+Integer.toString(i), null);
        db.delete("bx_stats", "dict_id="+Integer.toString(i), null);
        db.delete("bx_dict_row", "dict_id="+Integer.toString(i), null);
        db.delete("bx_dict", "_id="+Integer.toString(i), null);
    }

    public void markWordLearned(int i, int meth_id, int item) {
        // Sets the ball to the pass score. In long memory the word also goes to stage 4 dated
        // today, otherwise to stage 0 with date 0.
        int range1 = AppVariables.methodList.get(meth_id).passScore;
        boolean longMemory = AppVariables.methodList.get(meth_id).repeatLearned;
        int today = 0;
        int n4 = 0;

        if (longMemory) {
            today = AppVariables.todayJulianDay();
            n4 = 4;
        }
        String sqlStr = "UPDATE bx_stats SET ball="+Integer.toString(range1)+", dat="+Integer.toString(today)+", nom="+Integer.toString(n4)+" WHERE dict_id="+Integer.toString(i)+
                " and meth_id="+Integer.toString(meth_id)+" and word_id="+Integer.toString(item);
        db.execSQL(sqlStr);

    }

    public void recordAnswer(int i, int meth_id, int item, int tempt, int answered, int hints) {
        int pEffective = AppVariables.methodList.get(meth_id).scoreStep;     // score step
        int pAnswered = AppVariables.methodList.get(meth_id).errorPenalty;   // wrong answer penalty
        int pIncorrect = AppVariables.methodList.get(meth_id).hintPolicy;    // no score change after a hint
        int pFalse = AppVariables.methodList.get(meth_id).penaltyMode;         // which rows a wrong answer marks
        boolean id1 = AppVariables.methodList.get(meth_id).recordErrors;
        boolean correctWarnings = AppVariables.methodList.get(meth_id).recordHintErrors;
        boolean erase = AppVariables.methodList.get(meth_id).resetOnError;
        boolean longMemory = AppVariables.methodList.get(meth_id).repeatLearned;
        // Example: scoreStep 3, letterPenalty 1 and 2 hints give a gain of 1. More hints make it
        // negative.
        int ballCommon = pEffective-AppVariables.methodList.get(meth_id).letterPenalty*hints;

        // item is the asked word and tempt the word the answer matched, so equal ids mean a
        // correct answer. Counters and selectedWord change in memory, then one UPDATE is written.
        // A negative item or tempt does nothing.
        if (item>=0 && tempt>=0) {
        String sqlStr = "";                                         // SQL query
        String result = "";
        String fields = "";                                         // updated fields
        String rows = "";
        String setting = "";
        if (item==tempt) {
            // With a hint (answered non-zero) and a hintPolicy other than 0, the ball stays.
            // Otherwise ballCommon is added in memory and the new total is written as a literal
            // value, not as an increment.
            if (answered!=0 && pIncorrect!=0) {
                result = "ball=ball";
            } else {
                AppVariables.selectedWord.ballCount = AppVariables.selectedWord.ballCount+ballCommon;
                result = StringUtils.newBuilder("ball=").append(AppVariables.selectedWord.ballCount).toString();
            }
            // In method 2 a word already marked failed records an error when recordErrors is set
            // and loses its stage and date. Its ball drops to 0 with resetOnError or when it went
            // negative.
            if (meth_id==2 && AppVariables.selectedWord.failed) {
                if (id1) {
                    AppVariables.selectedWord.errorCount = AppVariables.selectedWord.errorCount + 1;
                    fields = StringUtils.newBuilder(", err=").append(AppVariables.selectedWord.errorCount).toString();
                }
                AppVariables.selectedWord.repeatCount = 0;
                AppVariables.selectedWord.dat = 0;
                if (erase || AppVariables.selectedWord.ballCount<0) {
                    AppVariables.selectedWord.ballCount = 0;
                    result = "ball=0";
                }
            }
            // Stage checks run from highest to lowest, so a word advances one stage per answer: 0
            // to 1, 1 to 2 and 2 to 3 with their repeat days, and above 2 to 4 dated today. They
            // apply only when the ball reaches pass and the word is due.
            if (longMemory) {
                if (AppVariables.selectedWord.ballCount>=AppVariables.methodList.get(meth_id).passScore && AppVariables.selectedWord.dat<=AppVariables.julianDay) {
                    if (AppVariables.selectedWord.repeatCount>2) {AppVariables.selectedWord.repeatCount = 4; AppVariables.selectedWord.dat = AppVariables.julianDay;}
                    if (AppVariables.selectedWord.repeatCount==2) {AppVariables.selectedWord.repeatCount = 3; AppVariables.selectedWord.dat = AppVariables.julianDay+AppVariables.methodList.get(meth_id).repeat3Days;}
                    if (AppVariables.selectedWord.repeatCount==1) {AppVariables.selectedWord.repeatCount = 2; AppVariables.selectedWord.dat = AppVariables.julianDay+AppVariables.methodList.get(meth_id).repeat2Days;}
                    if (AppVariables.selectedWord.repeatCount<1) {AppVariables.selectedWord.repeatCount = 1; AppVariables.selectedWord.dat = AppVariables.julianDay+AppVariables.methodList.get(meth_id).repeat1Days;}
                }
            } else {
                AppVariables.selectedWord.repeatCount = 0;
                AppVariables.selectedWord.dat = 0;
            }
            setting = StringUtils.newBuilder(", nom=").append(AppVariables.selectedWord.repeatCount).append(", dat=").append(AppVariables.selectedWord.dat).toString();
            // A hint counts as an error when both error recording and hint-error recording are on.
            if (id1 && correctWarnings && answered==1) {
                AppVariables.selectedWord.errorCount = AppVariables.selectedWord.errorCount + 1;
                fields = StringUtils.newBuilder(", err=").append(AppVariables.selectedWord.errorCount).toString();
            }
            if (AppVariables.selectedWord.failed) {
                AppVariables.countErrors++;
            }
            // A clean correct answer (no error written, not failed, and no hint or hints allowed)
            // is counted in countOk and lowers jobsLeft, which never goes below 0.
            if (fields.length()==0 && !AppVariables.selectedWord.failed && (answered==0 || pIncorrect==0)) {
                AppVariables.countOk++;
                if (AppVariables.jobsLeft>0) AppVariables.jobsLeft = AppVariables.jobsLeft - 1;
            }
            sqlStr = "UPDATE bx_stats SET "+result+fields+setting+" WHERE dict_id = "+Integer.toString(i)+" and meth_id = "+Integer.toString(meth_id)+" and word_id = "+Integer.toString(item);
            // emptyWord gets a copy taken after the update. lastWordDict is replaced when it is
            // missing or belongs to another dictionary than currentDict.
            AppVariables.emptyWord = new SessionState(AppVariables.selectedWord);
            if (AppVariables.lastWordDict==null) AppVariables.lastWordDict = new Settings(AppVariables.currentDict);
            if (AppVariables.lastWordDict.id!=AppVariables.currentDict.id) {
                AppVariables.lastWordDict = new Settings(AppVariables.currentDict);
            }
        } else {
            // result is an SQL expression: the stored ball minus errorPenalty, or 0 with
            // resetOnError. The stored ball drops even for penalty modes that leave the in-memory
            // ball unchanged.
            result = StringUtils.concatInt("ball-", pAnswered);
            if (pFalse==0 || pFalse==2) {
                AppVariables.selectedWord.ballCount = AppVariables.selectedWord.ballCount-pAnswered;
            }
            if (erase) {
                if (pFalse==0 || pFalse==2) {AppVariables.selectedWord.ballCount = 0;}
                result = "0";
            }
            AppVariables.selectedWord.repeatCount = 0;
            AppVariables.selectedWord.dat = 0;
            rows = "";
            // penaltyMode chooses the rows: 0 the asked word, 1 the word answered, 2 both.
            // Example: item 5, tempt 8 and mode 2 give "5,8".
            if (pFalse==0 || pFalse==2) rows = StringUtils.concatInt("", item);
            if (pFalse==2) rows = StringUtils.concat(rows,",");
            if (pFalse==1 || pFalse==2) rows = StringUtils.concatInt(rows, tempt);
            // err=err+1 applies to every listed row, while the in-memory error count and failed
            // flag change only when the asked word is listed.
            if (id1) {
                if (pFalse==0 || pFalse==2) {
                    AppVariables.selectedWord.errorCount = AppVariables.selectedWord.errorCount + 1;
                    AppVariables.selectedWord.failed = true;
                }
                fields = ", err=err+1";
            }
            // Any wrong answer clears stage and date of the listed rows.
            sqlStr = "UPDATE bx_stats SET ball="+result+fields+", nom=0, dat=0 WHERE dict_id = "+Integer.toString(i)+" and meth_id = "+Integer.toString(meth_id)+" and word_id in ("+rows+")";
        }
        db.execSQL(sqlStr);
        }

    }

    public String inflateText(byte[] data) {
        StringBuilder text = new StringBuilder();

        // swap the scrambled bytes back
        int key = (data[3]-48)*10 + data[4]-48;
        // data is changed in place, so after the call the caller's array no longer holds the
        // original file bytes.
        byte tmp = data[key];
        data[key] = data[key+2];
        data[key/3*4] = data[key*8+2];
        data[key*9-4] = data[key*5+3];
        data[key/2*11] = data[key*7-1];
        data[key/3*20+1] = data[key*3-1];
        data[key/2*5+2] = tmp;
        try {
            // Inflation starts after the 5-byte header and collects output in 2 KB chunks, which
            // are then decoded as UTF-16LE. On an IOException the trace is printed and an empty
            // string is returned.
            ByteArrayInputStream bais = new ByteArrayInputStream(data, 5, data.length-5);
            InflaterInputStream iis = new InflaterInputStream(bais);
            ByteArrayOutputStream baos = new ByteArrayOutputStream(2048);
            byte[] buffer = new byte[2048];
            while (true) {
                int read = iis.read(buffer, 0, 2048);
                if (read==-1) {
                    break;
                }
                baos.write(buffer, 0, read);
            }
            iis.close();
            baos.close();
            byte[] plain = baos.toByteArray();
            text.append(new String(plain, 0, plain.length, "UTF-16LE"));
        } catch (IOException e) {
            e.printStackTrace();
        }
        return text.toString();
    }

    public void finishTransaction() {
        // Ends an open transaction without marking it successful, so its changes are rolled back.
        // It does nothing when db is null or no transaction is open.
        if (db!=null && db.inTransaction()) db.endTransaction();
    }

    public void startTransaction() {
        // Pair with commitTransaction to keep the changes or finishTransaction to discard them.
        db.beginTransaction();
    }

    /**
     * Writes the progress of groupList entry i (a list index, not a dictionary id) for methods 0
     * to 2 to a file on external storage and returns whether the write finished.
     */
    public boolean exportDictionary(int i) {
        // Header lines end in CRLF: a format number, the catalog, two fixed identifier lines, the
        // category lists, the flags, -1 and EndOfTitle.
        String titleData = "";
        String prefixStr;

        // Version ID
        titleData = "6\r\n";

        // Catalog
        titleData = titleData.concat(AppVariables.groupList.get(i).catalog)+"\r\n";

        //Version ID
        prefixStr="012";
        titleData = titleData.concat(prefixStr)+"\r\n";

        prefixStr="APK BX_Memo Version#"+AppVariables.versionName;
        titleData = titleData.concat(prefixStr)+"\r\n";

        // Selected categories of the three methods and their flags
        String cats = getCategoryNames(AppVariables.groupList.get(i).id);
        // The three category lists are joined with NBSP plus ';', the separator
        // applyCategoryFilter splits on. flags ends up four characters long: "00" or "01", then
        // one digit per further list, 1 when that list is non-empty, for example "0111".
        String flags = (cats.length()==0) ? "00" : "01";
        prefixStr = StringUtils.concat(cats, "\u00A0;");
        cats = getCategoryNames(AppVariables.groupList.get(i).id);
        flags = flags + ((cats.length()==0) ? "0" : "1");
        prefixStr = StringUtils.concatThree(prefixStr, cats, "\u00A0;");
        cats = getCategoryNames(AppVariables.groupList.get(i).id);
        flags = flags + ((cats.length()==0) ? "0" : "1");
        titleData = titleData.concat(StringUtils.concat(prefixStr, cats))+"\r\n";
        titleData = titleData.concat(flags)+"\r\n";

        prefixStr="-1";
        titleData = titleData.concat(prefixStr)+"\r\n";

        //EOH
        prefixStr="EndOfTitle";
        titleData = titleData.concat(prefixStr)+"\r\n";

        Cursor pas0Words, acqWords, rtnWords;
        // One query per method 0, 1 and 2. The LEFT JOIN gives every word of the dictionary a row
        // even without stats, with zeros from IFNULL.
        String words0Query = "SELECT word.wrdid, IFNULL(stat.ball,0), IFNULL(stat.nom,0), IFNULL(stat.dat,0), IFNULL(stat.err,0) FROM bx_dict_row word LEFT JOIN bx_stats stat INDEXED BY bx_stats_i ON word.dict_id=stat.dict_id and stat.word_id=word._id and stat.meth_id=0 WHERE word.dict_id="+Integer.toString(AppVariables.groupList.get(i).id)+" ORDER BY IFNULL(stat.npp,0) ASC";
        String acqWordsQuery = "SELECT word.wrdid, IFNULL(stat.ball,0), IFNULL(stat.nom,0), IFNULL(stat.dat,0), IFNULL(stat.err,0) FROM bx_dict_row word LEFT JOIN bx_stats stat INDEXED BY bx_stats_i ON word.dict_id=stat.dict_id and stat.word_id=word._id and stat.meth_id=1 WHERE word.dict_id="+Integer.toString(AppVariables.groupList.get(i).id)+" ORDER BY IFNULL(stat.npp,0) ASC";
        String rtnWordsQuery = "SELECT word.wrdid, IFNULL(stat.ball,0), IFNULL(stat.nom,0), IFNULL(stat.dat,0), IFNULL(stat.err,0) FROM bx_dict_row word LEFT JOIN bx_stats stat INDEXED BY bx_stats_i ON word.dict_id=stat.dict_id and stat.word_id=word._id and stat.meth_id=2 WHERE word.dict_id="+Integer.toString(AppVariables.groupList.get(i).id)+" ORDER BY IFNULL(stat.npp,0) ASC";
        pas0Words = db.rawQuery(words0Query, null);
        acqWords = db.rawQuery(acqWordsQuery, null);
        rtnWords = db.rawQuery(rtnWordsQuery, null);
        if (pas0Words.getCount()>0 && acqWords.getCount()>0 && rtnWords.getCount()>0) {
            pas0Words.moveToFirst();
            acqWords.moveToFirst();
            rtnWords.moveToFirst();
            // The three cursors are walked together, one line of 15 '|'-separated numbers per
            // step: wrdid, ball, nom, dat and err for each method. Each query orders by its own
            // npp, so every group carries its own wrdid. The walk stops as soon as any cursor
            // ends.
            while (!pas0Words.isAfterLast() && !acqWords.isAfterLast() && !rtnWords.isAfterLast()) {
                // Read values
                titleData = titleData.concat(pas0Words.getInt(0)+"|"+pas0Words.getInt(1)+"|"+pas0Words.getInt(2)+"|"+pas0Words.getInt(3)+"|"+pas0Words.getInt(4)+"|"+
                                        acqWords.getInt(0)+"|"+acqWords.getInt(1)+"|"+acqWords.getInt(2)+"|"+acqWords.getInt(3)+"|"+acqWords.getInt(4)+"|"+
                                        rtnWords.getInt(0)+"|"+rtnWords.getInt(1)+"|"+rtnWords.getInt(2)+"|"+rtnWords.getInt(3)+"|"+rtnWords.getInt(4))+"\r\n";

                // Get next  record
                if (pas0Words.moveToNext() && acqWords.moveToNext() && rtnWords.moveToNext())
                    continue;
                break;
            }
        }
        pas0Words.close();
        acqWords.close();
        rtnWords.close();

        byte[] compressed = null;
        ByteArrayOutputStream outBaos = new ByteArrayOutputStream();
        DeflaterOutputStream outDos;

        byte[] tbuffer0;
        try {
            // The text is UTF-16LE before compression, matching what inflateText reads back.
            tbuffer0 = titleData.getBytes("UTF-16LE");

            // Compression uses the Deflater defaults, and closing the stream writes the final
            // compressed block.
            Deflater outDeflater = new Deflater();
            outDos = new DeflaterOutputStream(outBaos, outDeflater);

            outDos.write(tbuffer0);
            outDos.close();
        } catch (IOException e3) {
            e3.printStackTrace();
        }

        compressed = outBaos.toByteArray();
        byte[] tbuffer1;
        // The 5-byte header BSM06 stays uncompressed. inflateText skips exactly these 5 bytes
        // before inflating.
        tbuffer1 = new byte[compressed.length+5];
        tbuffer1[0] = (byte)'B';
        tbuffer1[1] = (byte)'S';
        tbuffer1[2] = (byte)'M';
        tbuffer1[3] = (byte)'0';
        tbuffer1[4] = (byte)'6';

        for (int j=0; j<compressed.length; j++) {tbuffer1[j+5] = compressed[j];}

        // swapping bytes sequentially
        byte tmp;
        // The key comes from the header digits '0' and '6', so it is 6. The moves below rotate the
        // bytes at indexes 6, 17, 41, 33, 50 and 8 one step, and inflateText rotates them back. All
        // these indexes lie past the header, and the buffer needs at least 51 bytes.
        int tbufferI = (tbuffer1[3]-48)*10+tbuffer1[4]-48;
        tmp = tbuffer1[tbufferI];
        tbuffer1[tbufferI] = tbuffer1[tbufferI/2*5+2];
        tbuffer1[tbufferI*3-1] = tbuffer1[tbufferI/3*20+1];
        tbuffer1[tbufferI*7-1] = tbuffer1[tbufferI/2*11];
        tbuffer1[tbufferI*5+3] = tbuffer1[tbufferI*9-4];
        tbuffer1[tbufferI*8+2] = tbuffer1[tbufferI/3*4];
        tbuffer1[tbufferI+2] = tmp;

        // The file goes into a fixed folder on external storage, created when missing. When
        // external storage is not writable or mkdirs fails, false is returned.
        File extDir = Environment.getExternalStorageDirectory();
        boolean ok1 = false;
        if (extDir.canWrite()) {
            try {
                File targetDirector = new File(extDir.getPath() + File.separator + "BX_Memo");
                if (!targetDirector.exists()) {if (!targetDirector.mkdirs())
                    return false;}

                String fileName = AppVariables.groupList.get(i).label + "_" + AppVariables.groupList.get(i).catalog + ".bsm";
                // Characters not allowed in file names become '_'. Example: label "A/B" and
                // catalog "x" give "A_B_x.bsm". An existing file of that name is overwritten.
                fileName = fileName.replaceAll("[|?*<\":>+\\[\\]/\']", "_");

                File f = new File(targetDirector, fileName);
                if (!f.exists()) f.createNewFile();
                FileOutputStream fo;
                try {
                    fo = new FileOutputStream(f);
                    fo.write(tbuffer1);
                    fo.flush();
                    fo.close();
                    ok1 = true;
                } catch (FileNotFoundException e3) {
                    e3.printStackTrace();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return ok1;
    }

    /**
     * Commits only when a transaction is open. A call without startTransaction does nothing.
     */
    public void commitTransaction() {
        if (db.inTransaction()) {
            db.setTransactionSuccessful();
            db.endTransaction();
        }
    }

    public void initStats(int i, int meth_id) {
        // Adds a stats row for each word of dictionary i that has none for meth_id. npp 1000 parks
        // it past the tail until prepareSession renumbers, scores start at 0, fill follows the
        // word text, and cat -1 marks the row for updateCategoryFlags.
        String sqlStr = "INSERT INTO bx_stats (dict_id, meth_id, npp, word_id, ball, dat, nom, err, nppd, fill, cat) SELECT "+
        "word.dict_id, "+Integer.toString(meth_id)+" meth_id, 1000 npp, word._id word_id, 0 ball, 0 dat, 0 nom, 0 err, word.npp nppd, "+
        "CASE WHEN word.wrd='' or word.tran='' THEN 0 ELSE 1 END fill, -1 cat "+
        "FROM bx_dict_row word WHERE word.dict_id="+Integer.toString(i)+" and "+
        "NOT EXISTS (SELECT 1 FROM bx_stats stat INDEXED BY bx_stats_i WHERE stat.dict_id=word.dict_id and stat.meth_id="+Integer.toString(meth_id)+" and stat.word_id=word._id)";
        db.execSQL(sqlStr);
        // Add mode resolves only the cat -1 rows, so existing rows keep their category flag.
        updateCategoryFlags(i, meth_id, true);
        // nppd, the tie-break order in the tail, is copied from the word's npp in dictionary order
        // or from its rnd value otherwise. This covers every row of the method, not only the new
        // ones.
        sqlStr = "UPDATE bx_stats set nppd=(SELECT word."+(AppVariables.methodList.get(meth_id).dictionaryOrder ? "npp" : "rnd")+
        " FROM bx_dict_row word WHERE word._id=bx_stats.word_id) WHERE bx_stats.dict_id="+
        Integer.toString(i)+" and bx_stats.meth_id="+Integer.toString(meth_id);
        db.execSQL(sqlStr);
    }

    public void updateCategoryFlags(int i, int meth_id, boolean add) {
        String sqlStr;
        String sqlStr1 = "";

        // A negative meth_id updates the rows of every method.
        if (meth_id>=0) {
            sqlStr1 = StringUtils.concatInt(" and meth_id=", meth_id);
        }

        if (add) {
            // Add mode sets cat 1 on unresolved rows whose word is in a selected category, and the
            // second statement sets the remaining unresolved rows to 0.
            sqlStr = "UPDATE bx_stats INDEXED BY bx_stats_i SET cat=1 WHERE dict_id="+Integer.toString(i)+sqlStr1+
            " and cat=-1 and EXISTS (SELECT 1 FROM bx_dict_row_category rcat, bx_category cat "+
            "WHERE cat.dict_id=bx_stats.dict_id and cat.flag_select=1 and rcat.dict_row_id=bx_stats.word_id and rcat.category_id=cat._id)";
            db.execSQL(sqlStr);
            sqlStr = "UPDATE bx_stats INDEXED BY bx_stats_i SET cat=0 WHERE dict_id="+Integer.toString(i)+sqlStr1+
            " and cat=-1";
        } else {
            // Full mode recomputes cat for all rows and then clears flag_change on every category,
            // so loadDictionaries stops reporting changed categories.
            sqlStr = "UPDATE bx_stats INDEXED BY bx_stats_i SET cat=0 WHERE dict_id="+Integer.toString(i)+sqlStr1;
            db.execSQL(sqlStr);

            sqlStr = "UPDATE bx_stats INDEXED BY bx_stats_i SET cat=1 WHERE dict_id="+Integer.toString(i)+sqlStr1+
            " and EXISTS (SELECT 1 FROM bx_dict_row_category rcat, bx_category cat "+
            "WHERE cat.dict_id=bx_stats.dict_id and cat.flag_select=1 and rcat.dict_row_id=bx_stats.word_id and rcat.category_id=cat._id)";
        }

        db.execSQL(sqlStr);

        if (!add) {
            ContentValues cv = new ContentValues();
            cv.put("flag_change", false);
            db.update("bx_category", cv, StringUtils.concatInt("dict_id=", i), null);
        }
    }

    public String getCategoryNames(int i) {
        String res = "";

        // Returns the names of selected categories, each followed by ';', in no guaranteed order,
        // or an empty string when none is selected.
        Cursor records = db.query("bx_category", new String[]{"name"}, "dict_id="+Integer.toString(i)+" and flag_select=1", null, null, null, null);
        if (records.getCount()>0) {
            records.moveToFirst();
            while (!records.isAfterLast()) {
                String s = records.getString(0);
                if (s==null) s="";
                // Removing NBSP turns the empty-name placeholder into an empty entry. Example: "a"
                // and the placeholder give "a;;".
                s = s.replace("\u00A0", "");
                res = StringUtils.newBuilder(res).append(s).append(";").toString();

                records.moveToNext();
            }
        }
        records.close();

        return res;
    }
}
