package com.lorronia.bxla;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.text.Html;
import android.view.Gravity;
import android.widget.TextView;

import app.dictionary.db.DictionaryDatabase;
import app.settings.CategoryRow;
import app.settings.Choice;
import app.settings.SessionState;
import app.settings.Settings;
import app.layout.LayoutOptions;
import app.style.InputState;
import app.style.TextStyle;
import app.text.NamedItem;
import app.text.StrikeTagHandler;
import app.ui.BasePrefsActivity;
import common.view.theme.ThemeManager;

import com.lorronia.bxla.activity.methods.MethMosaic;
import com.lorronia.bxla.activity.methods.MethSpelling;
import com.lorronia.bxla.activity.methods.MethVariant;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class AppVariables extends Application {

	public static Context appContext = null;

	@Override
	public void onCreate() {
		super.onCreate();
		
		// Must be set before modeTitle runs, since it reads strings through this context.
		appContext = getApplicationContext();
		urlSites = appContext.getResources().getStringArray(R.array.p_url_sites);
		// defaultUrlSite stays null when the array is empty.
		if (urlSites.length > 0) defaultUrlSite = urlSites[0];
	}

	// Empty word data
	public static SessionState emptyWord = new SessionState();
	// Word data kept for the current screen
	public static SessionState selectedWord;
	
	public static String versionName = "0.0";
	
	// All study methods
	public static ArrayList<LayoutOptions> methodList = new ArrayList<LayoutOptions>();
	
	// Currently selected study method
	public static LayoutOptions currentMethod = null;
	
	// Index of the currently selected study method
	public static int selectedIndex = 0;
	
	// Dictionaries: of the last answered word, being studied, shown in AboutDict and SelectCat
	public static Settings lastWordDict = new Settings();
	public static Settings currentDict;
	public static Settings shownDict;
	
	// All groups of the current method
	public static ArrayList<Settings> groupList = new ArrayList<Settings>();

	// All categories
	public static ArrayList<CategoryRow> catArray = new ArrayList<CategoryRow>();

	public static ArrayList<NamedItem> dictionaryItems;

	// Jobs left in the lesson; the method settings fill it from the job count while it is -1
	public static int jobsLeft = -1;
	
	public static int lastSelectedIndex = -1;
	public static int lastPlayedIndex = -1;
	public static int lastDictId = -1;
	
	public static int readyCount;
	public static int dueCount;
	public static int dueLaterCount;
	public static int learnedCount;
	public static int countOk;
	public static int splashState;
	public static int countErrors;
	public static int emptyAttempts;
	
	// Sound settings of the languages
	public static ArrayList<TextStyle> langSoundSettings = null;
	
	// Variables for words generator...
	public static int dictWordCount = 0;
	public static ArrayList<SessionState> wordListA = null;
	public static ArrayList<SessionState> wordListB = null;
	public static ArrayList<SessionState> wordListC = null;
	
	// Application theme
	public static int theme = 0;

	// Font used for word texts
	public static Typeface typeface;

	// Dictionary database
	public static DictionaryDatabase dbHelper;

	// List of punctuation (without space character)
	public static char[] punctuationChars = 
		{'.', ',', '?', '!', ';', ':', '(', ')', '{', '}', '\'', '[', ']', '\\', '/', '|', '"', '%', '$',
				'#', '@', '^', '&', '*', '+', '=', '_', '~', '`', '<', '>', '\u2116', '\u00A1', '\u00BF'};
	// ... and with added space char
	public static char[] punctuationAndSpace = 
		{' ', '.', ',', '?', '!', ';', ':', '(', ')', '{', '}', '\'', '[', ']', '\\', '/', '|', '"', '%', '$',
			'#', '@', '^', '&', '*', '+', '=', '_', '~', '`', '<', '>', '\u2116', '\u00A1', '\u00BF'};
	
	// Indicator that a sound play thread is already running or is about to run
	public static boolean soundPlaying = false;
	// Indicator that a SoundDownloadTask is copying a sound
	public static boolean soundDownloadBusy = false;
	// Indicator of sound file copy from catalog
	public static boolean catalogCopyBusy = false;
	
	// Font color of the 'S' field [HTML presentation]
	public static String colorSyllable = "#000000";
	// Font color of the 'P' field [HTML presentation]
	public static String colorPhonetic = "#000088";
	// Font color for 'Transcription' field [HTML presentation]
	public static String colorTranscription = "#008800";
	// Font color for 'Example' field [HTML presentation]
	public static String colorExample = "#800000";
	// Font color for 'Extra' field [HTML presentation]
	public static String colorExtra = "#000000";

	public static String[] storagePermissions = {"android.permission.READ_EXTERNAL_STORAGE",
			"android.permission.WRITE_EXTERNAL_STORAGE"};
	
	// First of the configured sites
	public static String defaultUrlSite;
	// Configured sites
	public static String[] urlSites = null;
	
	// Local day number of today
	public static int julianDay = 0;
	
	/**
	 * Stores the local day number of today
	 */
	public static void updateTodayJulian() {
		long curTimeMillis = System.currentTimeMillis();
		int localOffset = TimeZone.getDefault().getOffset(curTimeMillis);
		// Adds the local offset in force at that instant (summer time only when it applies) before
		// whole days are counted; integer division truncates.
		long totalTimeSec = (curTimeMillis + localOffset)/1000;
		totalTimeSec = totalTimeSec / 60 / 60 / 24;
		// For example, 86,400,000 ms with zero offsets gives 1 day, so the result is 25570.
		julianDay = (int)(25569 + totalTimeSec);
	}
	
	/**
	 * Local day number of today
	 */
	public static int todayJulianDay() {
		// Same computation as updateTodayJulian, but julianDay is not updated.
		long curTimeMillis = System.currentTimeMillis();
		int localOffset = TimeZone.getDefault().getOffset(curTimeMillis);
		long totalTimeSec = (curTimeMillis + localOffset)/1000;
		totalTimeSec = totalTimeSec / 60 / 60 / 24;
		return (int)(25569 + totalTimeSec);
	}
	
	// System default TTS instance
	public static TextToSpeech tts = null;
	// media player
	public static MediaPlayer mediaPlayer = null;
	// Status of TTS module
	public static boolean speechEnabled = false;
	
	public static Locale localeSlot1 = null;
	public static Locale localeSlot2 = null;
	public static Locale localeSlot3 = null;
	public static Locale localeSlot4 = null;
	public static Locale localeSlot5 = null;
	public static Locale localeSlot6 = null;
	public static Locale localeSlot7 = null;
	public static Locale localeSlot8 = null;
	public static Locale localeSlot9 = null;
	public static Locale localeSlot10 = null;
	public static Locale localeSlot11 = null;
	public static Locale localeSlot12 = null;
	public static Locale localeSlot13 = null;
	public static Locale localeSlot14 = null;
	public static Locale localeSlot15 = null;
	public static Locale localeSlot16 = null;
	public static Locale localeSlot17 = null;
	public static Locale localeSlot18 = null;
	public static Locale localeSlot19 = null;
	public static Locale localeSlot20 = null;
	public static Locale localeSlot21 = null;
	public static Locale localeSlot22 = null;
	public static Locale localeSlot23 = null;
	public static Locale localeSlot24 = null;
	public static Locale localeSlot25 = null;
	public static Locale localeSlot26 = null;
	public static Locale localeSlot27 = null;
	public static Locale localeSlot28 = null;
	public static Locale localeSlot29 = null;
	public static Locale localeSlot30 = null;
	public static Locale localeSlot31 = null;
	public static Locale localeSlot32 = null;
	public static Locale localeSlot33 = null;
	public static Locale localeSlot34 = null;
	public static Locale localeSlot35 = null;
	public static Locale localeSlot36 = null;
	public static Locale localeSlot37 = null;
	public static Locale localeSlot38 = null;

	/**
	 * TTS locale for language id
	 * 
	 * @param id language id
     * @return locale (NULL if not supported)
	 */
	public static Locale getLocale(int id) {
		// Only ids 1..38 map to a slot; any other id, and any unset slot, gives null.
		switch (id) {
		case 1: return localeSlot1;
		case 2: return localeSlot2;
		case 3: return localeSlot3;
		case 4: return localeSlot4;
		case 5: return localeSlot5;
		case 6: return localeSlot6;
		case 7: return localeSlot7;
		case 8: return localeSlot8;
		case 9: return localeSlot9;
		case 10: return localeSlot10;
		case 11: return localeSlot11;
		case 12: return localeSlot12;
		case 13: return localeSlot13;
		case 14: return localeSlot14;
		case 15: return localeSlot15;
		case 16: return localeSlot16;
		case 17: return localeSlot17;
		case 18: return localeSlot18;
		case 19: return localeSlot19;
		case 20: return localeSlot20;
		case 21: return localeSlot21;
		case 22: return localeSlot22;
		case 23: return localeSlot23;
		case 24: return localeSlot24;
		case 25: return localeSlot25;
		case 26: return localeSlot26;
		case 27: return localeSlot27;
		case 28: return localeSlot28;
		case 29: return localeSlot29;
		case 30: return localeSlot30;
		case 31: return localeSlot31;
		case 32: return localeSlot32;
		case 33: return localeSlot33;
		case 34: return localeSlot34;
		case 35: return localeSlot35;
		case 36: return localeSlot36;
		case 37: return localeSlot37;
		case 38: return localeSlot38;
		default: break;
		}
		return null;
	}
	
	/**
	 * Mapping different lang_id to default encoding of source data
	 * 
	 * @param language language id
     * @return charset encoding
	 */
	public static String charsetForLanguage(int language) {
		// Any id not listed, including 0 and negatives, gets windows-1251.
		switch (language) {
		  case 2:
		  case 4:
		  case 5:
		  case 6:
		  case 38:
			return "windows-1252";
		  case 3:
		  case 9:
		  case 17:
		  case 23:
		  case 28:
		  case 29:
		  case 37:
		  case 39:
		  case 41:
		  case 43:
			return "windows-1250";
		  case 7:
		  case 20:
			return "windows-1254";
		  case 10:
		  case 15:
		  case 16:
		  case 22:
		  case 24:
		  case 33:
		  case 35:
			return "windows-1257";
		  case 18:
		  case 36:
			return "windows-1256";
		  case 25:
			return "windows-1253";
		  case 27:
			return "windows-1255";
		  case 45:
			return "windows-1258";
		  default:
			return "windows-1251";
		}
	}
	
	/**
	 * Hex-encoded MD5 of a string
	 * 
	 * @param s
     * @return hex-encoded MD5
	 */
	public static String md5Hex(final String s) {
		// The result is always 32 lowercase hex characters and names the cached sound files, so
		// equal text always maps to the same file.
		final byte messageDigest[];
		try {
			// Create MD5 Hash
			messageDigest = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException("Huh, MD5 should be supported?", e);
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException("Huh, UTF-8 should be supported?", e);
		}
			
		// Create Hex String
		final StringBuilder md5Hex = new StringBuilder(messageDigest.length * 2);
		for (byte b : messageDigest) {
			// Masking avoids sign extension: byte -1 gives "ff" instead of "ffffffff".
			int value = (b & 0xFF);
			if (value < 16) {
				// toHexString cuts the leading zero
				md5Hex.append('0');
			}
			md5Hex.append(Integer.toHexString(value));
		}
		return md5Hex.toString();
	}
	
	/**
	 * Return parameter prefix for each study method according to its index
	 * 
	 * @param idx  method index
     * @return prefix
	 */
	public static String methodPrefix(int idx) {
		// Indexes other than 1..3, including 0, give "p_method". Changing these strings detaches
		// settings already stored under the old keys.
		String name = "p_method";
		if (idx == 3) name = "p_method_3"; else
		if (idx == 2) name = "p_method_2"; else
		if (idx == 1) name = "p_method_1";
		return name;
	}
	
	/**
	 * Select new current study method by index
	 * 
	 * @param idx  method index
	 */
	public static void selectMethod(int idx) {
		// An index at or past the list size changes nothing.
		if (methodList.size() > idx) {
			
			// Update the database
			// Sets the flag on the row whose _id equals the list index and clears all others, so
			// list order must match _id. dbHelper must be open.
			String sql = "UPDATE bx_method SET flag_select=CASE WHEN _id=" + idx + " THEN 1 ELSE 0 END";
			dbHelper.db.execSQL(sql);
			// Set new object
			int previousLesson = -1;
			// The lesson index is carried over from the previous method; it is -1 when there was
			// none.
			if (currentMethod != null) previousLesson = currentMethod.lessonIndex;
			
			currentMethod = methodList.get(idx);
			selectedIndex = idx;
			
			// Groups belong to the previous method and are reloaded for the new one.
			groupList.clear();
			
			// Keep the previous lesson
			currentMethod.lessonIndex = previousLesson;
			
			// Reset job count snapshot
			jobsLeft = -1;
			
		}
	}

	/**
	 * Plays the sound of the example (field 0) or of the extra text (field 1)
	 * 
	 * @param word  word data
	 * @param field  0 for example, otherwise extra
	 * @param play  play the sound, not only prepare it
	 * @return whether example sounds are enabled for the language
	 */
	public static boolean playExampleSound(SessionState word, int field, boolean play) {
		if (word == null) return false;
		int lang;
		// A language side of 0 selects sound language A, any other value B. Ids below 1 mean no
		// sound.
		if (field == 0 ? word.exampleLangSide == 0 : word.extraLangSide == 0) lang = word.soundLangA;
		else lang = word.soundLangB;
		if (lang < 1) return false;
		
		// langSoundSettings is indexed by language id - 1 and must hold at least that many entries.
		boolean enabled = langSoundSettings.get(lang - 1).exampleSoundEnabled;
		if (enabled) {
			String text = stripNotes(selectVariant(field == 0 ? word.example : word.exampleTranslation, word.exampleVariant));
			// The thread is started even when play is false, so the sound file is cached for
			// later. The return value does not tell whether a sound was found.
			new SoundPlayThread(text.trim(), lang, play).start();
		}
		return enabled;
	}

	/**
	 * Plays the sound of the first (side 0) or second word
	 * 
	 * @param word  word data
	 * @param side  0 for the first word, otherwise the second
	 * @param play  play the sound, not only prepare it
	 * @return whether word sounds are enabled for the language
	 */
	public static boolean playWordSound(SessionState word, int side, boolean play) {
		if (word == null) return false;
		int lang;
		if (side == 0) lang = word.soundLangA;
		else lang = word.soundLangB;
		if (lang < 1) return false;
		
		boolean enabled = langSoundSettings.get(lang - 1).wordSoundEnabled;
		if (enabled) {
			String text;
			if (side == 0) text = selectVariant(word.word, word.wordVariant);
			else text = selectVariant(word.translation, word.translationVariant);
			text = stripNotes(text);
			new SoundPlayThread(text.trim(), lang, play).start();
		}
		return enabled;
	}

	/**
	 * Asks for the storage permissions if writing is not granted
	 * 
	 * @param activity  requesting activity
	 */
	public static void requestStoragePermission(Activity activity) {
		if (activity.checkPermission("android.permission.WRITE_EXTERNAL_STORAGE", android.os.Process.myPid(),
				android.os.Process.myUid()) != PackageManager.PERMISSION_GRANTED) {
			String[] permissions = storagePermissions;
			// Runtime permission requests exist from API 23. Only WRITE is checked, but both
			// permissions are requested with code 1.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				if (activity instanceof a.c.b.b_2.b_3) {
					((a.c.b.b_2.b_3) activity).a(1);
				}
				activity.requestPermissions(permissions, 1);
			} else if (activity instanceof a.c.b.b_2.a_2) {
				new Handler(Looper.getMainLooper()).post(new a.c.b.a_2(permissions, activity, 1));
			}
		}
	}

	/**
	 * Shows the word fields in a text view as HTML, in the order given by the format
	 * (S, P - words, T - transcription, E - example, X - extra, B - line break, ' ' and '-')
	 */
	public static void showWord(TextView view, Settings group, SessionState word, String format, int alignment,
			boolean highlight, boolean strikeFirst, boolean partial, String backgroundColor, int exampleSource,
			int extraSource, int revealPosition) {
		// Does nothing if the group, word or view is null; format and backgroundColor must not be
		// null.
		if (group != null && word != null && view != null) {
			String html = "";
			
			String transcription = "";
			if (format.indexOf('T') >= 0) {
				// Brackets are stripped and added back, so "[abc]" and "abc" both show as "[abc]".
				String trsc = selectVariant(word.transcription, word.transcriptionVariant).replace("[", "").replace("]", "");
				if (trsc.length() != 0) transcription = "[" + trsc + "]";
			}
			
			String textA;
			String plainA;
			// The first word is still computed when it is not in the format if highlighting uses
			// it as the example or extra source, because plainA is needed for bolding.
			if (format.indexOf('S') < 0 && (!highlight || exampleSource != 0 && extraSource != 0)) {
				textA = "";
				plainA = "";
			} else {
				textA = selectVariant(word.word, word.wordVariant);
				plainA = stripNotes(textA);
				// Partial reveal shows revealPosition + 1 letters of the text without notes. For
				// "house": 1 gives "ho", 4 or more gives "house", and -1 gives "".
				if (partial) {
					// Show only the first letters
					if (revealPosition < 0) textA = "";
					else if (revealPosition < plainA.length() - 1) textA = plainA.substring(0, revealPosition + 1);
					else textA = plainA;
				}
			}
			
			String textB;
			String plainB;
			if (format.indexOf('P') < 0 && (!highlight || exampleSource != 1 && extraSource != 1)) {
				textB = "";
				plainB = "";
			} else {
				textB = selectVariant(word.translation, word.translationVariant);
				plainB = stripNotes(textB);
				if (partial) {
					if (revealPosition < 0) textB = "";
					else if (revealPosition < plainB.length() - 1) textB = plainB.substring(0, revealPosition + 1);
					else textB = plainB;
				}
			}
			
			String example = "";
			if (format.indexOf('E') >= 0) example = selectVariant(word.example, word.exampleVariant);
			String extra = "";
			// Extra text uses the example's variant index.
			if (format.indexOf('X') >= 0) extra = selectVariant(word.exampleTranslation, word.exampleVariant);
			
			// Mark the word inside example and extra texts
			if (highlight) {
				if (example.length() > 0) {
					if (exampleSource == 0) {
						if (plainA.length() > 0) example = boldMatches(example, plainA);
					} else if (plainB.length() > 0) example = boldMatches(example, plainB);
				}
				if (extra.length() > 0) {
					if (extraSource == 0) {
						if (plainA.length() > 0) extra = boldMatches(extra, plainA);
					} else if (plainB.length() > 0) extra = boldMatches(extra, plainB);
				}
			}
			
			// An empty color leaves the background unchanged.
			if (backgroundColor.length() > 0) view.setBackgroundColor(Color.parseColor(backgroundColor));
			
			// Alignment 3 takes the group's alignment of the first field
			if (alignment == 3) {
				if (format.charAt(0) == 'S') alignment = group.wordAlignment;
				else if (format.charAt(0) == 'P') alignment = group.translationAlignment;
				else alignment = 0;
			}
			// Alignment values other than 0..2 leave the gravity unchanged.
			if (alignment == 0) view.setGravity(Gravity.LEFT);
			else if (alignment == 1) view.setGravity(Gravity.CENTER);
			else if (alignment == 2) view.setGravity(Gravity.RIGHT);
			
			for (int i = 0; i < format.length(); i++) {
				if (format.charAt(i) == 'S') {
					// Striking applies only when S or P is the first format character, and shows
					// it in red.
					if (strikeFirst && i == 0)
						html = html + "<font color=\"#FF0000\"><s>" + textA + "</s></font>";
					else
						html = html + "<font color=\"" + colorSyllable + "\">" + textA + "</font>";
				}
				if (format.charAt(i) == 'P') {
					if (strikeFirst && i == 0)
						html = html + "<font color=\"#FF0000\"><s>" + textB + "</s></font>";
					else
						html = html + "<font color=\"" + colorPhonetic + "\">" + textB + "</font>";
				}
				if (format.charAt(i) == 'T') html = html + "<font color=\"" + colorTranscription + "\">" + transcription + "</font>";
				if (format.charAt(i) == 'B') html = html + "<br>";
				if (format.charAt(i) == ' ') html = html + " ";
				if (format.charAt(i) == '-') html = html + "-";
				if (format.charAt(i) == 'E') html = html + "<font color=\"" + colorExample + "\">" + example + "</font>";
				if (format.charAt(i) == 'X') html = html + "<font color=\"" + colorExtra + "\">" + extra + "</font>";
			}
			view.setText(Html.fromHtml(html, null, new StrikeTagHandler()));
		}
	}

	/**
	 * Loads the word font: an external .ttf file if set and found, otherwise the bundled one
	 * 
	 * @param activity  preferences activity
	 * @param reload  load even if a font is already loaded
	 */
	public static void loadTypeface(BasePrefsActivity activity, boolean reload) {
		if (!reload && typeface != null) return;
		
		File file = null;
		typeface = null;
		String name = "";
		SharedPreferences preferences = activity.prefs;
		if (preferences != null) name = preferences.getString("external_font", "");
		
		boolean loaded = false;
		// Only a name ending in ".ttf" (any case) on writable storage is tried.
		if (name.length() >= 4 && name.substring(name.length() - 4).equalsIgnoreCase(".ttf")
				&& Environment.getExternalStorageDirectory().canWrite()) {
			String path = Environment.getExternalStorageDirectory().getPath();
			try {
				String separator = File.separator;
				boolean exists;
				// Full path, then the program folder, then the storage root
				if (name.contains(separator)) {
					file = new File(name);
					exists = file.exists();
				} else exists = false;
				if (!exists) {
					file = new File(path + separator + "BX_Memo" + separator + name);
					exists = file.exists();
				}
				if (!exists) {
					file = new File(path + separator + name);
					exists = file.exists();
				}
				if (exists) {
					try {
						typeface = Typeface.createFromFile(file.getPath());
						loaded = true;
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// The bundled font is used whenever the external one was not found or failed to load.
		if (!loaded) typeface = Typeface.createFromAsset(activity.getAssets(), "lucide_u.ttf");
	}

	/**
	 * Reads the settings of a study method into the current method and writes them back
	 * 
	 * @param activity  preferences activity
	 * @param method  method index
	 * @param reloadFont  reload the font even if loaded
	 */
	public static void loadMethodPrefs(BasePrefsActivity activity, int method, boolean reloadFont) {
		// currentMethod must be set. Every value is written back after reading, so missing keys
		// are stored with their defaults. A stored non-numeric string makes parseInt throw.
		String prefix = methodPrefix(method);
		currentMethod.jobsPerLesson = Integer.parseInt(activity.readString(prefix + "_count_job", String.valueOf(defaultPrefValue("_count_job", method))));
		activity.writeString(prefix + "_count_job", String.valueOf(currentMethod.jobsPerLesson));
		// The snapshot is taken only on the first load after selectMethod reset it to -1.
		if (jobsLeft == -1) jobsLeft = currentMethod.jobsPerLesson;
		currentMethod.variantCount = Integer.parseInt(activity.readString(prefix + "_count", String.valueOf(defaultPrefValue("_count", method))));
		activity.writeString(prefix + "_count", String.valueOf(currentMethod.variantCount));
		currentMethod.wordsPerLesson = Integer.parseInt(activity.readString(prefix + "_pull", String.valueOf(defaultPrefValue("_pull", method))));
		activity.writeString(prefix + "_pull", String.valueOf(currentMethod.wordsPerLesson));
		currentMethod.passScore = Integer.parseInt(activity.readString(prefix + "_max_ball", String.valueOf(defaultPrefValue("_max_ball", method))));
		activity.writeString(prefix + "_max_ball", String.valueOf(currentMethod.passScore));
		currentMethod.scoreStep = Integer.parseInt(activity.readString(prefix + "_add", String.valueOf(defaultPrefValue("_add", method))));
		activity.writeString(prefix + "_add", String.valueOf(currentMethod.scoreStep));
		currentMethod.errorPenalty = Integer.parseInt(activity.readString(prefix + "_sub", String.valueOf(defaultPrefValue("_sub", method))));
		activity.writeString(prefix + "_sub", String.valueOf(currentMethod.errorPenalty));
		currentMethod.jobTime = Integer.parseInt(activity.readString(prefix + "_tim", String.valueOf(defaultPrefValue("_tim", method))));
		activity.writeString(prefix + "_tim", String.valueOf(currentMethod.jobTime));
		currentMethod.answerPause = Integer.parseInt(activity.readString(prefix + "_pause", "0"));
		activity.writeString(prefix + "_pause", String.valueOf(currentMethod.answerPause));
		currentMethod.examplePause = Integer.parseInt(activity.readString(prefix + "_pause_example", "2"));
		activity.writeString(prefix + "_pause_example", String.valueOf(currentMethod.examplePause));
		currentMethod.lastJobPause = Integer.parseInt(activity.readString(prefix + "_pause_last_job", "2"));
		activity.writeString(prefix + "_pause_last_job", String.valueOf(currentMethod.lastJobPause));
		currentMethod.penaltyMode = Integer.parseInt(activity.readString(prefix + "_straf", "0"));
		activity.writeString(prefix + "_straf", String.valueOf(currentMethod.penaltyMode));
		currentMethod.recordErrors = activity.readBoolean(prefix + "_erra", true);
		activity.writeBoolean(prefix + "_erra", currentMethod.recordErrors);
		currentMethod.recordHintErrors = activity.readBoolean(prefix + "_errt", false);
		activity.writeBoolean(prefix + "_errt", currentMethod.recordHintErrors);
		currentMethod.resetOnError = activity.readBoolean(prefix + "_nul", false);
		activity.writeBoolean(prefix + "_nul", currentMethod.resetOnError);
		currentMethod.difficultErrorCount = Integer.parseInt(activity.readString(prefix + "_difficult", "1"));
		activity.writeString(prefix + "_difficult", String.valueOf(currentMethod.difficultErrorCount));
		currentMethod.oldAfterDays = Integer.parseInt(activity.readString(prefix + "_old", "40"));
		activity.writeString(prefix + "_old", String.valueOf(currentMethod.oldAfterDays));
		currentMethod.learnDirection = Integer.parseInt(activity.readString(prefix + "_learn", String.valueOf(defaultPrefValue("_learn", method))));
		activity.writeString(prefix + "_learn", String.valueOf(currentMethod.learnDirection));
		currentMethod.transcriptionMode = Integer.parseInt(activity.readString(prefix + "_trsc", "2"));
		activity.writeString(prefix + "_trsc", String.valueOf(currentMethod.transcriptionMode));
		currentMethod.exampleMode = Integer.parseInt(activity.readString(prefix + "_tesr", "0"));
		activity.writeString(prefix + "_tesr", String.valueOf(currentMethod.exampleMode));
		currentMethod.sortVariants = activity.readBoolean(prefix + "_sort", false);
		activity.writeBoolean(prefix + "_sort", currentMethod.sortVariants);
		currentMethod.showAnswer = activity.readBoolean(prefix + "_sufl", true);
		activity.writeBoolean(prefix + "_sufl", currentMethod.showAnswer);
		currentMethod.useWordVariants = activity.readBoolean(prefix + "_vari", true);
		activity.writeBoolean(prefix + "_vari", currentMethod.useWordVariants);
		currentMethod.dictionaryOrder = activity.readBoolean(prefix + "_npp", true);
		activity.writeBoolean(prefix + "_npp", currentMethod.dictionaryOrder);
		currentMethod.firstLetterError = activity.readBoolean(prefix + "_sufl_first_letter", true);
		activity.writeBoolean(prefix + "_sufl_first_letter", currentMethod.firstLetterError);
		currentMethod.oneErrorPerLetter = activity.readBoolean(prefix + "_sufl_error_letter", true);
		activity.writeBoolean(prefix + "_sufl_error_letter", currentMethod.oneErrorPerLetter);
		currentMethod.letterPenalty = Integer.parseInt(activity.readString(prefix + "_sub_letter", "1"));
		activity.writeString(prefix + "_sub_letter", String.valueOf(currentMethod.letterPenalty));
		currentMethod.extraLettersPercent = Integer.parseInt(activity.readString(prefix + "_letter_adds", "50"));
		activity.writeString(prefix + "_letter_adds", String.valueOf(currentMethod.extraLettersPercent));
		currentMethod.capitalLetters = activity.readBoolean(prefix + "_letter_caps", true);
		activity.writeBoolean(prefix + "_letter_caps", currentMethod.capitalLetters);
		currentMethod.jobAlignment = Integer.parseInt(activity.readString(prefix + "_alij", "3"));
		activity.writeString(prefix + "_alij", String.valueOf(currentMethod.jobAlignment));
		currentMethod.variantAlignment = Integer.parseInt(activity.readString(prefix + "_aliv", "3"));
		activity.writeString(prefix + "_aliv", String.valueOf(currentMethod.variantAlignment));
		SharedPreferences preferences = activity.prefs;
		// Read only; unlike the method values, it is not written back.
		lastDictId = preferences != null ? preferences.getInt("p_last_dict_id", -1) : -1;
		currentMethod.repeatLearned = activity.readBoolean(prefix + "_repeating", true);
		activity.writeBoolean(prefix + "_repeating", currentMethod.repeatLearned);
		currentMethod.repeat1Days = Integer.parseInt(activity.readString(prefix + "_repeat_N1", String.valueOf(defaultPrefValue("_repeat_N1", method))));
		activity.writeString(prefix + "_repeat_N1", String.valueOf(currentMethod.repeat1Days));
		currentMethod.repeat2Days = Integer.parseInt(activity.readString(prefix + "_repeat_N2", String.valueOf(defaultPrefValue("_repeat_N2", method))));
		activity.writeString(prefix + "_repeat_N2", String.valueOf(currentMethod.repeat2Days));
		currentMethod.repeat3Days = Integer.parseInt(activity.readString(prefix + "_repeat_N3", String.valueOf(defaultPrefValue("_repeat_N3", method))));
		activity.writeString(prefix + "_repeat_N3", String.valueOf(currentMethod.repeat3Days));
		currentMethod.repeat1RightAnswers = Integer.parseInt(activity.readString(prefix + "_repeat_K1", String.valueOf(defaultPrefValue("_repeat_K1", method))));
		activity.writeString(prefix + "_repeat_K1", String.valueOf(currentMethod.repeat1RightAnswers));
		currentMethod.repeat2RightAnswers = Integer.parseInt(activity.readString(prefix + "_repeat_K2", "1"));
		activity.writeString(prefix + "_repeat_K2", String.valueOf(currentMethod.repeat2RightAnswers));
		currentMethod.repeat3RightAnswers = Integer.parseInt(activity.readString(prefix + "_repeat_K3", String.valueOf(defaultPrefValue("_repeat_K3", method))));
		activity.writeString(prefix + "_repeat_K3", String.valueOf(currentMethod.repeat3RightAnswers));
		currentMethod.repeat1GraceDays = Integer.parseInt(activity.readString(prefix + "_foul_N1", String.valueOf(defaultPrefValue("_foul_N1", method))));
		activity.writeString(prefix + "_foul_N1", String.valueOf(currentMethod.repeat1GraceDays));
		currentMethod.repeat2GraceDays = Integer.parseInt(activity.readString(prefix + "_foul_N2", String.valueOf(defaultPrefValue("_foul_N2", method))));
		activity.writeString(prefix + "_foul_N2", String.valueOf(currentMethod.repeat2GraceDays));
		currentMethod.repeat3GraceDays = Integer.parseInt(activity.readString(prefix + "_foul_N3", String.valueOf(defaultPrefValue("_foul_N3", method))));
		activity.writeString(prefix + "_foul_N3", String.valueOf(currentMethod.repeat3GraceDays));
		
		int themeId = 0;
		SharedPreferences themePreferences = activity.prefs;
		if (themePreferences != null) themeId = themePreferences.getInt("p_theme", 0);
		activity.writeInt("p_theme", themeId);
		ThemeManager.applyTheme(themeId);
		theme = themeId;
		// The font is loaded last, after the theme.
		loadTypeface(activity, reloadFont);
	}

	/**
	 * Starts the activity of a study method and finishes the current one
	 * 
	 * @param activity  current activity
	 * @param method  method index
	 */
	public static void openMethodActivity(Activity activity, int method) {
		// Any method other than 1 or 2, including 0, opens MethVariant.
		Intent intent = new Intent(activity, MethVariant.class);
		if (method == 1) intent = new Intent(activity, MethMosaic.class);
		else if (method == 2) intent = new Intent(activity, MethSpelling.class);
		activity.startActivity(intent);
		// The current activity is finished so that only one method screen stays open.
		activity.finish();
	}

	/**
	 * Wraps the whole-word matches of a word in the text into bold tags
	 * 
	 * @param text  text to mark
	 * @param word  word to search
	 * @return marked text
	 */
	public static String boldMatches(String text, String word) {
		// An empty word or text is returned unchanged.
		if (word.length() != 0 && text.length() != 0) {
			ArrayList<Integer> positions = new ArrayList<Integer>();
			// Match positions come from the lower-cased text and are applied to the original text.
			// This relies on lower-casing keeping the length.
			String lowerText = text.toLowerCase();
			String lowerWord = word.toLowerCase();
			int length = lowerWord.length();
			int index = lowerText.indexOf(lowerWord);
			
			while (index >= 0) {
				// A match counts only if it is not surrounded by letters
				boolean startOk;
				if (index == 0) startOk = true;
				else {
					String before = lowerText.substring(index - 1, index);
					// A neighbour character counts as a boundary when its lower and upper forms
					// are equal: spaces, digits, punctuation and caseless letters.
					startOk = before.toLowerCase().compareTo(before.toUpperCase()) == 0;
				}
				if (startOk) {
					int end = index + length;
					boolean endOk;
					if (end != lowerText.length()) {
						String after = lowerText.substring(end, end + 1);
						endOk = after.toLowerCase().compareTo(after.toUpperCase()) == 0;
					} else endOk = true;
					if (endOk) positions.add(index);
				}
				// The search resumes after the match, so overlapping matches are not found. For
				// example, "Cat scatter cat" with "cat" gives positions 0 and 12; the match inside
				// "scatter" is rejected because 's' has case.
				index = lowerText.indexOf(lowerWord, index + length);
			}
			
			if (positions.size() > 0) {
				String result = "";
				int match = 0;
				// The opening tag goes at a match start and the closing tag at start + length - 1.
				// A one-letter word gets both in the same step. The match counter advances only
				// after a closing tag, and never past the last match.
				for (int i = 0; i < text.length(); i++) {
					if (i == positions.get(match)) {
						result = result + "<b>" + text.charAt(i);
						if (length != 1) continue;
						result = result + "</b>";
						if (match >= positions.size() - 1) continue;
					} else {
						int last = positions.get(match) + length - 1;
						if (i != last) {
							result = result + text.charAt(i);
							continue;
						}
						result = result + text.charAt(i) + "</b>";
						if (match >= positions.size() - 1) continue;
					}
					match++;
				}
				text = result;
			}
			return text;
		}
		return text;
	}

	/**
	 * Stops and releases TTS and the media player
	 */
	public static void stopSpeech() {
		// speechEnabled is cleared first so sound threads stop using TTS. The catch covers the
		// field being nulled between the check and shutdown, and both fields end up null either
		// way.
		try {
			speechEnabled = false;
			TextToSpeech speech = tts;
			if (speech != null) {
				speech.stop();
				tts.shutdown();
			}
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
		tts = null;
		try {
			MediaPlayer player = mediaPlayer;
			if (player != null) {
				player.reset();
				mediaPlayer.release();
			}
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
		mediaPlayer = null;
	}
	
	/**
	 * Splits ';'-separated text into choices
	 * 
	 * @param text  source text
	 * @param options  list the parts are added to
	 * @return number of parts
	 */
	public static int splitIntoParts(String text, ArrayList<Choice> options) {
		// Empty text yields one empty part, so the result is never below 1. "a;b" and "a;b;" both
		// give 2 parts, and "a;;b" gives 3 with an empty middle one. Parts are appended; the list
		// is not cleared.
		if (text.length() <= 0) text = ";";
		if (text.charAt(text.length() - 1) != ';') text += ";";
		
		int count = 0;
		
		// Count the number of fields
		int divider = text.indexOf(";");
		while (divider >= 0) {
			count++;
			String part = text.substring(0, divider);
			options.add(new Choice(part, false, false));

			// Cut the processed part
			if (divider < text.length() - ";".length()) {
				text = text.substring(divider + ";".length());
				// Search new delimiter
				divider = text.indexOf(";");
			} else
				// Reached the end
				divider = -1;
		}
		
		return count;
	}
	
	// Sums over the groups
	public static int dueInOtherDicts = 0;
	public static int dueLaterInOtherDicts = 0;
	
	/**
	 * Sums the counts of all groups except the given one
	 * 
	 * @param id  group to skip
	 */
	public static void computeTotals(int id) {
		dueInOtherDicts = 0;
		dueLaterInOtherDicts = 0;
		for (int i = 0; i < groupList.size(); i++) {
			// Passing an id no group has sums all groups.
			if (groupList.get(i).id != id) {
				dueInOtherDicts += groupList.get(i).dueCount;
				dueLaterInOtherDicts += groupList.get(i).laterCount;
			}
		}
	}
	
	/**
	 * Randomly chooses the variants of the word fields to show, keeping
	 * the <Wn> and <Tn> links between the fields.
	 * 
	 * @param word  word to randomize inner fields
	 */
	public static void randomizeSelection(SessionState word) {
		
		ArrayList<Choice> wrdA = new ArrayList<Choice>();
		ArrayList<Choice> wrdB = new ArrayList<Choice>();
		ArrayList<Choice> c = new ArrayList<Choice>();
		ArrayList<Choice> e = new ArrayList<Choice>();
		
		// Returns before touching the word, so with dictWordCount 0 the word keeps its previous
		// variants.
		if (dictWordCount == 0) return;
		
		Random r = new Random();
		int exp = splitIntoParts(word.example, e);
		
		if (!currentMethod.useWordVariants) {
			// Without variants only the example is chosen
			word.wordVariant = -1;
			word.translationVariant = -1;
			word.transcriptionVariant = -1;
			// exp is at least 1, so nextInt is never given 0. Variants A, B and transcription are
			// set to -1, which selectVariant reads as the whole text.
			word.exampleVariant = r.nextInt(exp) + 1;
			
			return;
		}
		int wa = splitIntoParts(word.word, wrdA);
		int wb = splitIntoParts(word.translation, wrdB);
		int trc2 = splitIntoParts(word.transcription, c);
		
		// Step one. Random variant of the first word
		int ixw;
		if (wa > 1) ixw = r.nextInt(wa) + 1;
		else ixw = wa;
		
		wrdA.get(ixw - 1).selected = true;
		wrdA.get(ixw - 1).locked = true;
		
		// Step two. Mark the variants of the other fields at the same position,
		// or all from that position to the end for the last one
		if (ixw < wa) {
			wrdB.get((ixw <= wb ? ixw : wb) - 1).selected = true;
			c.get((ixw <= trc2 ? ixw : trc2) - 1).selected = true;
			e.get((ixw <= exp ? ixw : exp) - 1).selected = true;
		} else {
			if (wa < wb) {
				for (int i = wa - 1; i <= wb - 1; i++)
					wrdB.get(i).selected = true;
			} else wrdB.get(wb - 1).selected = true;
			if (wa < trc2) {
				for (int i = wa - 1; i <= trc2 - 1; i++)
					c.get(i).selected = true;
			} else c.get(trc2 - 1).selected = true;
			if (wa < exp) {
				for (int i = wa - 1; i <= exp - 1; i++)
					e.get(i).selected = true;
			} else e.get(exp - 1).selected = true;
		}
		
		// A mark on an empty variant moves to the previous one
		for (int i = wrdA.size() - 2; i >= 0; i--) {
			if (wrdA.get(i+1).selected && wrdA.get(i+1).text.length() == 0) {
				wrdA.get(i+1).selected = false;
				wrdA.get(i).selected = true;
				ixw = i + 1;
			}
		}
		for (int i = wrdB.size() - 2; i >= 0; i--) {
			if (wrdB.get(i+1).selected && wrdB.get(i+1).text.length() == 0) {
				wrdB.get(i+1).selected = false;
				wrdB.get(i).selected = true;
			}
		}
		for (int i = c.size() - 2; i >= 0; i--) {
			if (c.get(i+1).selected && c.get(i+1).text.length() == 0) {
				c.get(i+1).selected = false;
				c.get(i).selected = true;
			}
		}
		for (int i = e.size() - 2; i >= 0; i--) {
			if (e.get(i+1).selected && e.get(i+1).text.length() == 0) {
				e.get(i+1).selected = false;
				e.get(i).selected = true;
			}
		}
		
		// Step three. Variants linked by <Wn> are selected only for the chosen first word
		for (int i = 0; i < wrdB.size(); i++)
			if (wrdB.get(i).text.toUpperCase().indexOf("<W") >= 0) wrdB.get(i).selected = false;
		for (int i = 0; i < c.size(); i++)
			if (c.get(i).text.toUpperCase().indexOf("<W") >= 0) c.get(i).selected = false;
		for (int i = 0; i < e.size(); i++)
			if (e.get(i).text.toUpperCase().indexOf("<W") >= 0) e.get(i).selected = false;
		
		for (int i = 0; i < wrdB.size(); i++)
			if (wrdB.get(i).text.toUpperCase().indexOf("<W"+ixw+">") >= 0) {
				wrdB.get(i).selected = true; wrdB.get(i).locked = true; }
		for (int i = 0; i < c.size(); i++)
			if (c.get(i).text.toUpperCase().indexOf("<W"+ixw+">") >= 0) {
				c.get(i).selected = true; c.get(i).locked = true; }
		for (int i = 0; i < e.size(); i++)
			if (e.get(i).text.toUpperCase().indexOf("<W"+ixw+">") >= 0) {
				e.get(i).selected = true; e.get(i).locked = true; }
		
		// Choose the transcription: a linked variant if any, otherwise a selected one
		int locked = 0;
		int selected = 0;
		for (int i = 0; i < c.size(); i++) {
			if (c.get(i).locked) locked++;
			if (c.get(i).selected) selected++;
		}
		int trc = 0;
		if (locked > 0) {
			int index = locked > 1 ? r.nextInt(locked) + 1 : 1;
			for (int k = 0; k < c.size(); k++)
				if (c.get(k).locked && --index == 0) trc = k + 1;
		} else if (selected > 0) {
			int index = selected > 1 ? r.nextInt(selected) + 1 : 1;
			for (int k = 0; k < c.size(); k++)
				if (c.get(k).selected && --index == 0) trc = k + 1;
		}
		
		// Step four. Second word variants linked by <Tn> follow the chosen transcription
		for (int i = 0; i < wrdB.size(); i++)
			if (wrdB.get(i).text.toUpperCase().indexOf("<T") >= 0) { wrdB.get(i).locked = false; wrdB.get(i).selected = false; }
		for (int i = 0; i < wrdB.size(); i++)
			if (wrdB.get(i).text.toUpperCase().indexOf("<T"+trc+">") >= 0) wrdB.get(i).locked = true;

		locked = 0;
		selected = 0;
		for (int i = 0; i < wrdB.size(); i++) {
			if (wrdB.get(i).locked) locked++;
			if (wrdB.get(i).selected) selected++;
		}
		int ixwb = 0;
		if (locked > 0) {
			int index = locked > 1 ? r.nextInt(locked) + 1 : 1;
			for (int k = 0; k < wrdB.size(); k++)
				if (wrdB.get(k).locked && --index == 0) ixwb = k + 1;
		} else if (selected > 0) {
			int index = selected > 1 ? r.nextInt(selected) + 1 : 1;
			for (int k = 0; k < wrdB.size(); k++)
				if (wrdB.get(k).selected && --index == 0) ixwb = k + 1;
		}
		
		// Step five. Example variants linked by <Tn> follow the chosen second word
		for (int i = 0; i < e.size(); i++)
			if (e.get(i).text.toUpperCase().indexOf("<T") >= 0) { e.get(i).locked = false; e.get(i).selected = false; }
		for (int i = 0; i < e.size(); i++)
			if (e.get(i).text.toUpperCase().indexOf("<T"+ixwb+">") >= 0) e.get(i).locked = true;

		locked = 0;
		selected = 0;
		for (int i = 0; i < e.size(); i++) {
			if (e.get(i).locked) locked++;
			if (e.get(i).selected) selected++;
		}
		int ixex = 0;
		if (locked > 0) {
			int index = 1;
			if (locked > 1) index = 1 + r.nextInt(locked);
			for (int k = 0; k < e.size(); k++)
				if (e.get(k).locked && --index == 0) ixex = k + 1;
		} else if (selected > 0) {
			int index = 1;
			if (selected > 1) index = 1 + r.nextInt(selected);
			for (int k = 0; k < e.size(); k++)
				if (e.get(k).selected && --index == 0) ixex = k + 1;
		}
		
		// All four are 1-based; 0 means none was chosen, and selectVariant returns "" for 0.
		word.wordVariant = ixw;
		word.translationVariant = ixwb;
		word.transcriptionVariant = trc;
		word.exampleVariant = ixex;
		
	}
	
	/**
	 * Closes the database
	 */
	public static void closeDatabase() {
		// Repeated calls do nothing once dbHelper is null; after this the database must be opened
		// again before use.
		DictionaryDatabase helper = dbHelper;
		if (helper != null) {
			SQLiteOpenHelper openHelper = helper.openHelper;
			if (openHelper != null) openHelper.close();
			helper.openHelper = null;
			helper.db = null;
			dbHelper = null;
		}
	}
	
	/**
	 * Deletes cached files older than 30 days
	 */
	public static void cleanOldCache() {
		// Nothing is cleaned when storage is not writable.
		File externalDir = Environment.getExternalStorageDirectory();
		if (externalDir.canWrite()) {
			
			String mainDirName = externalDir.getPath() + File.separator + "BX_Memo" + File.separator + ".tmp" + File.separator + "cache";
			
			deleteExpiredFiles(mainDirName, System.currentTimeMillis());
		}
	}

	/**
	 * True if a user have a writable SD card
	 * 
     * @return success or not
	 */
	public static boolean isStorageWritable() {
		File externalDir = Environment.getExternalStorageDirectory();
		return externalDir.canWrite();
	}
	
	/**
	 * Title of a study mode
	 * 
	 * @param mode  mode index
     * @return label, empty for an unknown mode
	 */
	public static String modeTitle(int mode) {
		int id;
		switch (mode) {
		case 0: id = R.string.mi_variant; break;
		case 1: id = R.string.mi_mosaic; break;
		case 2: id = R.string.mi_spelling; break;
		case 3: id = R.string.mi_text; break;
		default: return "";
		}
		return appContext.getString(id);
	}
	
	/**
	 * Return defaults for different parameters
	 * 
	 * @param param  parameters key name
	 * @param source  study method index from which we obtain parameters
     * @return default values for possible parameters
	 */
	public static int defaultPrefValue(String param, int source) {
		// Key matching ignores case, and an unknown key gives 0. For example, "_count" gives 5, 6
		// for method 1, and 9 for method 2.
		int val = 0;
		if (param.equalsIgnoreCase("_count_job")) {
			val = 20;
			if (source == 2) val = 6;
		} else
		if (param.equalsIgnoreCase("_count")) {
			val = 5;
			if (source == 1) val = 6;
			if (source == 2) val = 9;
		} else
		if (param.equalsIgnoreCase("_pull")) {
			val = 20;
			if (source == 2) val = 10;
		} else
		if (param.equalsIgnoreCase("_max_ball")) {
			val = 36;
			if (source == 1) val = 32;
		} else
		if (param.equalsIgnoreCase("_add")) {
			val = 6;
			if (source == 1) val = 4;
			if (source == 2) val = 12;
		} else
		if (param.equalsIgnoreCase("_sub")) {
			val = 6;
			if (source == 1) val = 4;
			if (source == 2) val = 10;
		} else
		if (param.equalsIgnoreCase("_tim")) {
			val = 5;
			if (source == 2) val = 50;
		} else
		if (param.equalsIgnoreCase("_learn")) {
			val = 2;
			if (source == 2) val = 1;
		} else
		if (param.equalsIgnoreCase("_repeat_N1")) {
			val = 1;
			if (source == 2) val = 2;
		} else
		if (param.equalsIgnoreCase("_repeat_N2")) {
			val = 2;
			if (source == 2) val = 4;
		} else
		if (param.equalsIgnoreCase("_repeat_N3")) {
			val = 4;
			if (source == 1) val = 5; else
			if (source == 2) val = 7;
		} else
		if (param.equalsIgnoreCase("_repeat_K1")) {
			val = 1;
			if (source == 0) val = 2;
		} else
		if (param.equalsIgnoreCase("_repeat_K3")) {
			val = 2;
			if (source == 2) val = 1;
		} else
		if (param.equalsIgnoreCase("_foul_N1")) {
			val = 3;
			if (source == 2) val = 4;
		} else
		if (param.equalsIgnoreCase("_foul_N2")) {
			val = 4;
			if (source == 2) val = 6;
		} else
		if (param.equalsIgnoreCase("_foul_N3")) {
			val = 6;
			if (source == 1) val = 7; else
			if (source == 2) val = 9;
		}

		return val;
	}
	
	/**
	 * Returns min of two integers
	 * 
	 * @param a first integer
	 * @param b second integer
     * @return minimum
	 */
	public static int min(int a, int b) {
		// Returns a when the two are equal.
		if (a > b) return b;
		return a;
	}

	/**
	 * Default sound language of a language id
	 * 
	 * @param context  context for resources
	 * @param id  language id
	 * @return default value, "0" if out of range
	 */
	public static String getSoundLangValue(Context context, int id) {
		String[] values = context.getResources().getStringArray(R.array.p_sound_lang_default_value);
		// The id is 1-based; for 3 values, id 3 gives the third and id 4 gives "0".
		if (id <= values.length && id > 0) return values[id - 1];
		return "0";
	}
	
	/**
	 * Selects one variant (variants are separated by ;) with the link marks removed
	 * 
	 * @param source source text to parse variants
	 * @param index number of variant to return (0 gives "", a negative number the whole text)
     * @return resulted string
	 */
	public static String selectVariant(String source, int index) {
		// Remove <Wn> and <Tn> marks
		for (int i = 1; i <= 20; i++) {
			if (source.indexOf("<W") >= 0 || source.indexOf("<w") >= 0 || source.indexOf("<T") >= 0 || source.indexOf("<t") >= 0) {
				source = source.replace("<w"+i+">", "");
				source = source.replace("<W"+i+">", "");

				source = source.replace("<t"+i+">", "");
				source = source.replace("<T"+i+">", "");
			}
		}
		
		String val = source.trim();
		// An empty text or index 0 gives "". A negative index returns the whole text without link
		// marks.
		if (val.length() == 0 || index == 0) return "";
		
		if (index > 0) {
			
			source = val + ";";
			val = "";
			
			int c = 1;
			int pos = source.indexOf(";");
			
			// The last non-empty variant up to the index is taken
			while (pos >= 0 && c <= index) {
				String var = source.substring(0, pos);
				if (var.length() > 0) val = var;
				
				if (c == index) break;
				
				if (pos < source.length() - 1) {
					source = source.substring(pos + 1);
				} else {
					source = "";
				}
				pos = source.indexOf(";");
				
				c++;
				
			}
			
		}
		
		return val.trim();
	}

	/**
	 * Removes notes in () and <> from the source string
	 * 
     * @param source input text to strip notes from
     * @return text without notes
	 */
	public static String stripNotes(String source) {
		
		source = source.trim();
		if (source.length() == 0) return "";
		
		// Remove notes in ( )
		int count = 0;
		String val = "";
		// Parentheses are counted, so nested notes are removed whole. An unmatched '(' drops the
		// rest of the text, while a stray ')' is kept.
		for (int i = 0; i < source.length(); i++) {
			if (source.charAt(i) == '(') count++;
			if (count == 0) val += source.charAt(i);
			if (source.charAt(i) == ')' && count > 0) count--;
		}
		source = val.trim();
		if (source.length() == 0) return "";
		
		// Remove notes in < >
		count = 0;
		val = "";
		for (int i = 0; i < source.length(); i++) {
			if (source.charAt(i) == '<') count++;
			if (count == 0) val += source.charAt(i);
			if (source.charAt(i) == '>' && count > 0) count--;
		}
		
		// Two passes collapse runs of up to 4 spaces into one. For example, "go (went) <W1> home"
		// leaves "go   home", which becomes "go home".
		val = val.replace("  ", " ");
		val = val.replace("  ", " ");
		val = val.trim();
		
		if (val.length() > 0) return val; else return "";
	}
	
	/**
	 * Splits ';'-separated values, strips their notes and adds the non-empty ones to the list
	 * 
     * @param source values
     * @param list destination list
	 */
	public static void splitToList(String source, ArrayList<String> list) {
		source = source + ";";
		
		int pos = source.indexOf(";");
		
		while (pos >= 0) {
			// Get the synonym and clean notes
			String var = source.substring(0, pos);
			// Values that are empty after removing notes are skipped.
			var = stripNotes(var);
			
			if (var.length() > 0) list.add(new String(var));
			
			if (pos < source.length() - 1) {
				source = source.substring(pos + 1);
				pos = source.indexOf(";");
			} else pos = -1;
		}
	}
	
	/**
	 * Checks that there is any part of source String equals any in the ArrayList
	 * 
     * @param source
     * @param conditions
     * @return success or not
	 */
	public static boolean containsAnyIgnoreCase(String source, ArrayList<String> conditions) {
		// Get splitted parts
		ArrayList<String> parts = new ArrayList<String>();
		// Parts have their notes stripped, and each is compared whole to a condition, ignoring
		// case. An empty source gives false.
		splitToList(source, parts);
		for (int i = 0; i < parts.size(); i++)
			for (int j = 0; j < conditions.size(); j++)
				if (parts.get(i).compareToIgnoreCase(conditions.get(j)) == 0) return true;
		
		return false;
	}
	
	/**
	 * Plays the sound of a text with the sound settings of a language: cached catalog
	 * or library sounds, else TTS, in the order set for the language
	 */
	public static class SoundPlayThread extends Thread {

		public String text = null;
		public int entryIndex = 0;
		public boolean playAudio = false;

		@Override
		public void run() {

			try {
				
				// Busy state is captured before waiting, so the extra pause below happens only
				// when audio was already busy when this thread started.
				boolean totalBusy = isAudioBusy();
				
				// Wait while any sound is being prepared or played
				int deferredCount = 0;
				// Waits at most 25 × 200 ms = 5 s for a running sound or a busy player or TTS.
				// After that the thread gives up rather than wait longer.
				while (deferredCount < 25 && (soundPlaying || isAudioBusy())) {
					deferredCount++;
					try {
						TimeUnit.MILLISECONDS.sleep(200);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				
				if (playAudio && totalBusy) {
					try {
						TimeUnit.MILLISECONDS.sleep(300);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				// quit if still busy
				if (soundPlaying) return;
				if (playAudio && isAudioBusy()) return;
			} catch (NullPointerException e) {
				e.printStackTrace();
				return;
			}
			
			// Checked and set in one step, so of two threads that passed the check above only one
			// goes on. Held until the end of the run, so other play threads and
			// playExampleSound/playWordSound calls wait on it.
			synchronized (SoundPlayThread.class) {
				if (soundPlaying) return;
				soundPlaying = true;
			}
			
			String word = text;
			int index = entryIndex;
			boolean play = playAudio;
			
			// The entry index is 1-based; out-of-range values play nothing.
			if (index <= langSoundSettings.size() && index >= 1) {
				
				TextStyle match = langSoundSettings.get(index - 1);

				int volume = 100;
				String download = "";
				// Steps k = 1..4 give the source priority. Catalog, library and TTS are each tried
				// at the step equal to their order value (catalogOrder, libOrder, ttsOrder).
				// A source whose value is outside 1..4 is never tried.
				for (int k = 1; k <= 4; k++) {
					
					boolean proceed;
					
					// Catalog sound
					if (match.catalogOrder == k) {
						String language = match.catalogPath;
						String folder = match.cacheFolder;
						if (word.length() != 0 && language.length() != 0) {
							String directory = cacheDirectory("Catalog", folder);
							if (directory.length() != 0) {
								String md5 = md5Hex(word);
								File dlFile = new File(directory + "/" + md5 + ".mp3");
								// A missing file has length 0, so anything of 4 bytes or less
								// counts as not cached. The .mp3 is checked first, then dlFile is
								// reassigned to the .ogg.
								if (dlFile.length() <= 4 && (dlFile = new File(directory + "/" + md5 + ".ogg")).length() <= 4) {
									// Not cached yet
									(new SoundDownloadTask()).execute(new String[] { word, language, directory + "/" + md5 });
									download = "";
								} else {
									// Mark the cached file as recently used
									dlFile.setLastModified(System.currentTimeMillis());
									download = dlFile.toString();
								}
							} else download = "";
						} else download = "";
						
						// Volume is a percentage, mapped to 0..1.0 for the player.
						volume = match.catalogVolume;
						proceed = download.length() > 0;
					} else proceed = false;
					
					// Library sound
					if (!proceed && match.libOrder == k) {
						String language = match.libPath;
						String folder = match.cacheFolder;
						if (word.length() != 0 && language.length() != 0) {
							String directory = cacheDirectory("Lib", folder);
							if (directory.length() != 0) {
								String md5 = md5Hex(word);
								File dlFile = new File(directory + "/" + md5 + ".mp3");
								if (dlFile.length() <= 4 && (dlFile = new File(directory + "/" + md5 + ".ogg")).length() <= 4) {
									// Not cached yet
									(new CatalogCopyTask()).execute(new String[] { word, language, directory + "/" + md5,
																				   String.valueOf(index) });
									download = "";
								} else {
									// Mark the cached file as recently used
									dlFile.setLastModified(System.currentTimeMillis());
									download = dlFile.toString();
								}
							} else download = "";
						} else download = "";
						
						volume = match.libVolume;
						proceed = download.length() > 0;
					}
					
					// TTS
					if (!proceed && match.ttsOrder == k) {
						boolean spoken = false;
						if (speechEnabled) {
							int langId = match.ttsLocaleIndex;
							if (langId > 0) {
								try {
									Locale lang = getLocale(langId);
									// Non-negative results of isLanguageAvailable mean the
									// language is available. With play false this still counts as
									// spoken and ends the search without speaking.
									if (tts.isLanguageAvailable(lang) >= 0) {
										if (play) {
											tts.stop();
											// Settings are percentages, so 100 maps to the normal
											// pitch and rate of 1.0.
											tts.setPitch(match.ttsPitch / 100f);
											tts.setSpeechRate(match.ttsSpeed / 100f);
											tts.setLanguage(lang);
											tts.speak(word, TextToSpeech.QUEUE_FLUSH, null);
										}
										spoken = true;
									}
								} catch (NullPointerException e) {
									e.printStackTrace();
								}
							}
						}
						if (spoken) break;
					}
					
					if (proceed) {
						if (play) {
							
							MediaPlayer player = mediaPlayer;
							// Without a media player the search stops entirely; no later source is
							// tried.
							if (player == null) break;
							
							try {
								player.reset();
								mediaPlayer.setDataSource(download);
								mediaPlayer.prepare();
								mediaPlayer.setVolume(volume / 100f, volume / 100f);
								mediaPlayer.start();
							} catch (NullPointerException e) {
								e.printStackTrace();
							} catch (IllegalArgumentException e) {
								e.printStackTrace();
							} catch (SecurityException e) {
								e.printStackTrace();
							} catch (IllegalStateException e) {
								e.printStackTrace();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
						// Leaves the loop at the first source that has a file, even when only
						// preparing.
						break;
					}
				}
			}
			
			soundPlaying = false;
			
		}
		
	    public SoundPlayThread(String wrd, int index, boolean play) {
	        this.text = wrd;
	        this.entryIndex = index;
	        this.playAudio = play;
        }

    }
	
	/**
	 * Copies the .mp3 or .ogg sound of a word from a sound folder into the cache
	 * (params: word, folder, destination path without extension)
	 */
	public static class SoundDownloadTask extends AsyncTask<String, Void, Void> {
		
		@Override
		protected Void doInBackground(String... params) {
			
			// Same single-task rule as CatalogCopyTask: a request arriving while a copy runs is
			// dropped.
			if (soundDownloadBusy) return null; else soundDownloadBusy = true;
			
			// Produces the file name. For example, "ice cream!" becomes "ice cream" after
			// normalizing, then "ice_cream".
			String word = normalizeWord(stripNotes(params[0])).replace(' ', '_');
			
			boolean embedded = false;
			
			try {
				String conf = params[1];
				if (conf.substring(conf.length()-1).equals("/")) conf = conf.substring(0, conf.length()-1);
				// Try to obtain MP3
				File source = new File(conf + "/" + word + ".mp3");
				if (source.length() > 0) {
					File destination = new File(params[2] + ".mp3");
					copyFile(source, destination);
					// Copies of 4 bytes or less are deleted to match the threshold SoundPlayThread
					// uses for a cached file. The .ogg is tried only if no .mp3 was kept.
					if (destination.length() <= 4) destination.delete(); else embedded = true;
				} 
				// If mp3 doesn't exist...
				if (!embedded) {
					// Try to obtain OGG
					File oggSource = new File(conf + "/" + word + ".ogg");
					if (oggSource.length() > 0) {
						File oggDestination = new File(params[2] + ".ogg");
						copyFile(oggSource, oggDestination);
						if (oggDestination.length() <= 4) oggDestination.delete();
					}
				}
			} catch (NullPointerException e) {
				e.printStackTrace();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			soundDownloadBusy = false;
			
			return null;
		}
		
	}
	
	/**
	 * Copies a sound of a word out of the language's sound library file into the cache
	 * (params: word, library, destination path without extension, language index)
	 */
	public static class CatalogCopyTask extends AsyncTask<String, Void, Void> {

		@Override
		protected Void doInBackground(String... params) {
			
			// A second copy started while one runs does nothing. The sound is requested again by a
			// later play call.
			if (catalogCopyBusy) return null; else catalogCopyBusy = true;
			
			int index = Integer.valueOf(params[3]);
			TextStyle from = langSoundSettings.get(index - 1);

			DictionaryDatabase helper = dbHelper;
			int langId = from.langId;
			// The file name in the catalog is looked up by the normalized word, with underscores
			// turned back into spaces and lowercased. Only the first matching row is used.
			String word = normalizeWord(stripNotes(params[0]));

			// Phrases are stored with spaces instead of underscores
	    	Cursor cursor = helper.db.rawQuery("SELECT wrd, file_name, file_len, file_offset FROM bx_lang_catalog WHERE " +
	    		"lang_id=" + langId + " AND catalog_type=1"
	    		+ " AND wrd=?",
	    		new String[] { word.replace('_', ' ').trim().toLowerCase() });
			InputState entry = null;
			if (cursor.getCount() > 0) {

				cursor.moveToFirst();
				if (!cursor.isAfterLast()) {
					entry = new InputState();
					String proper = cursor.getString(0);
					entry.word = proper == null ? "" : proper;
					proper = cursor.getString(1);
					entry.fileName = proper != null ? proper : "";
					// file_len goes into fileLength and file_offset into fileOffset.
					entry.fileLength = cursor.getInt(2);
					entry.fileOffset = cursor.getInt(3);
				}
			}
			cursor.close();
			
			if (entry != null) {
				
				int offset = entry.fileOffset;
				int length = entry.fileLength;
				
				String path = entry.fileName;
				String ext = path.substring(path.length() - 4);
				
				try {
					
					File sample = new File(from.libPath);
					InputStream streamCopy = null;
					OutputStream streamPaste = null;
					
					try {
						streamCopy = new BufferedInputStream(new FileInputStream(sample));
						streamPaste = new FileOutputStream(params[2] + ext);
						
						// Copy the sound bytes at the offset
						if (offset == streamCopy.skip(offset)) {
							byte[] read = new byte[length];
							if (length == streamCopy.read(read))
								streamPaste.write(read, 0, length);
						}

					} catch (NullPointerException e) {
						e.printStackTrace();
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
					
					if (streamCopy != null) streamCopy.close();
					if (streamPaste != null) streamPaste.close();
					
				} catch (NullPointerException e) {
					e.printStackTrace();
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				
			}
			
			catalogCopyBusy = false;
			
			return null;
		}
		
	}
	
	/**
	 * Deletes files in the folder and its subfolders that were modified more than 30 days before the given time
	 * 
     * @param path folder path
     * @param timeLimit current time in milliseconds
	 */
	public static void deleteExpiredFiles(String path, long timeLimit) {
		
		File target = new File(path);
		
		if (target.exists() && target.isDirectory()) {
			
			for (File aim : target.listFiles())
				if (aim.isFile()) { 
					// 2592000000 ms = 30 × 24 × 60 × 60 × 1000, i.e. 30 days. Only files are
					// deleted; folders are kept.
					if (aim.lastModified() + 2592000000L < timeLimit) aim.delete();
				}
				else deleteExpiredFiles(aim.getPath(), timeLimit);
			
		}
	}

	/**
	 * Cache folder BX_Memo/.tmp/cache/cacheKey/aId, created if needed
	 * 
     * @param cacheKey string to determine cache location
     * @param aId id variable depends on every key
     * @return path to the folder, empty if not available
	 */
	public static String cacheDirectory(String cacheKey, String aId) {
		
		File externalDir = Environment.getExternalStorageDirectory();
		if (externalDir.canWrite()) {

			String mainDirName = externalDir + File.separator + "BX_Memo";
			File BXDirectory = new File(mainDirName);
			
			// Each folder level is created only if missing, and the first failure gives "". For
			// example, ("Catalog", "x") yields <storage>/BX_Memo/.tmp/cache/Catalog/x.
			if (BXDirectory.exists() || BXDirectory.mkdirs()) {
				
				String tmpLangDirName = BXDirectory.getPath() + File.separator + ".tmp";
				File tmpLangDirectory = new File(tmpLangDirName);

				if (tmpLangDirectory.exists() || tmpLangDirectory.mkdirs()) {
					
					String cacheDirName = tmpLangDirectory.getPath() + File.separator + "cache";
					File cacheDirectory = new File(cacheDirName);
					
					if (cacheDirectory.exists() || cacheDirectory.mkdirs()) {
						
						String keyDirName = cacheDirectory.getPath() + File.separator + cacheKey;
						File mKeyDirectory = new File(keyDirName);
						
						if (mKeyDirectory.exists() || mKeyDirectory.mkdirs()) {
							
							String resDirName = mKeyDirectory.getPath() + File.separator + aId;
							File resDirectory = new File(resDirName);
							
							if (resDirectory.exists() || resDirectory.mkdirs())
								// Done!
								return resDirectory.getPath();
						
						}

					}
					
				}
				
			}
			
		}
		
		return "";
	}
	
	public static boolean isAudioBusy() {
		boolean ttsBusy = false;
		try {
			
			// Reports busy only when speech is enabled and both the TTS and the player exist. The
			// catch covers stopSpeech nulling them between the check and the calls.
			if (speechEnabled && tts != null && mediaPlayer != null) {
				
				ttsBusy = tts.isSpeaking() || mediaPlayer.isPlaying();
				return ttsBusy;
				
			} else return false;
			
		} catch (NullPointerException e) {
			
			e.printStackTrace();
			return false;
			
		}
	}

	public static void copyFile(File in, File out) throws IOException {
	    try (FileInputStream fis  = new FileInputStream  (in);
	         FileOutputStream fos = new FileOutputStream (out)) {
	        byte[] buf = new byte[1024];
	        int i = 0;
	        while ((i = fis.read (buf)) > 0) {
	            fos.write(buf, 0, i);
	        }
	    }
	}
	
	public static boolean containsChar(char[] array, char value) {
		for (int i = 0; i < array.length; i++) {
			if (array[i] == value) return true;
		}
		return false;
	}
	
	// Punctuation at the end or before a space or punctuation is dropped, other punctuation becomes a space
    public static String normalizeWord(String source) {
		
		if (source.length() == 0) return "";
		
		StringBuilder result = new StringBuilder();
		
		for (int i = 0; i < source.length(); i++) {
			
			char r = source.charAt(i);
			
			// Punctuation at the end or before a space or other punctuation is dropped; otherwise
			// it becomes a space. For example, "don't!" becomes "don t", and "a,,b" becomes "a b".
			if (containsChar(punctuationChars, r)) {
				
				int j = i+1;
				if (j == source.length() || containsChar(punctuationAndSpace, source.charAt(j))) continue;
				
				r = ' ';
				
			}
			
            result.append(r);
			
		}
		
		return result.toString();
	}

}
