/*
 * Holds one dictionary's settings and counters as mutable public fields. The no-argument
 * constructor sets every field explicitly, and the copy constructor copies every field one by one.
 * Each field is an int, a boolean or a String, so a copy shares no mutable state with its source.
 * Counters such as learnedCount, dueCount and wordCount are plain ints with no checks, so nothing
 * here keeps them consistent with each other or non-negative.
 */
package app.settings;

/**
 * One dictionary (a bx_dict row) with its word counts. A new field has to be added to both
 * constructors, or a copy made with the copy constructor will silently lose it.
 */
public class Settings {

    public int id;
    public String website;
    public int laterCount;
    public String author;
    public int learnedCount;
    public int inProgressCount;
    public int difficultCount;
    public int wordAlignment;
    public int reviewCount;
    public boolean selected;
    public int wordLangFlag;
    public int translationLangFlag;
    public int translationAlignment;
    public int wordCharset;
    public int wordLangId;
    public int dueCount;
    public String email;
    public String formatVersion;
    public String catalog;
    public String version;
    public int translationCharset;
    public String translationFont;
    public int translationLangId;
    public String label;
    public int exampleLang;
    public int exampleTranslationLang;
    public int rowLimit;
    public String wordFont;
    public String transcriptionFont;
    public String translationLangName;
    public String wordLangName;
    public boolean hasSelectedCategories;
    public boolean hasChangedCategories;
    public int transcriptionCharset;
    public int wordCount;
    public String extra;
    public String summary;
    /**
     * gap is the last field in both the declarations and each constructor; keeping the three lists
     * in the same order makes a field missing from one of them easy to spot.
     */
    public int gap;

    public Settings() {
        // Most numbers default to 0 and strings to "", never null. The exceptions are id,
        // wordCharset (1) and rowLimit (-1).
        id = -999999;
        website = "";
        laterCount = 0;
        author = "";
        learnedCount = 0;
        inProgressCount = 0;
        difficultCount = 0;
        wordAlignment = 0;
        reviewCount = 0;
        selected = false;
        wordLangFlag = 0;
        translationLangFlag = 0;
        translationAlignment = 0;
        wordCharset = 1;
        wordLangId = 0;
        dueCount = 0;
        email = "";
        formatVersion = "";
        catalog = "";
        version = "";
        translationCharset = 0;
        translationFont = "";
        translationLangId = 0;
        label = "";
        exampleLang = 0;
        exampleTranslationLang = 0;
        rowLimit = -1;
        wordFont = "";
        transcriptionFont = "";
        translationLangName = "";
        wordLangName = "";
        hasSelectedCategories = false;
        hasChangedCategories = false;
        transcriptionCharset = 0;
        wordCount = 0;
        extra = "";
        summary = "";
        gap = 0;
    }

    /**
     * settings must not be null, since its fields are read at once. Changing the copy afterwards,
     * even giving it a new String, leaves the source as it was.
     */
    public Settings(Settings settings) {
        // id is copied as well, so the copy and its source report the same id.
        id = settings.id;
        website = settings.website;
        laterCount = settings.laterCount;
        author = settings.author;
        learnedCount = settings.learnedCount;
        inProgressCount = settings.inProgressCount;
        difficultCount = settings.difficultCount;
        wordAlignment = settings.wordAlignment;
        reviewCount = settings.reviewCount;
        selected = settings.selected;
        wordLangFlag = settings.wordLangFlag;
        translationLangFlag = settings.translationLangFlag;
        translationAlignment = settings.translationAlignment;
        wordCharset = settings.wordCharset;
        wordLangId = settings.wordLangId;
        dueCount = settings.dueCount;
        email = settings.email;
        formatVersion = settings.formatVersion;
        catalog = settings.catalog;
        version = settings.version;
        translationCharset = settings.translationCharset;
        translationFont = settings.translationFont;
        translationLangId = settings.translationLangId;
        label = settings.label;
        exampleLang = settings.exampleLang;
        exampleTranslationLang = settings.exampleTranslationLang;
        rowLimit = settings.rowLimit;
        wordFont = settings.wordFont;
        transcriptionFont = settings.transcriptionFont;
        translationLangName = settings.translationLangName;
        wordLangName = settings.wordLangName;
        hasSelectedCategories = settings.hasSelectedCategories;
        hasChangedCategories = settings.hasChangedCategories;
        transcriptionCharset = settings.transcriptionCharset;
        wordCount = settings.wordCount;
        extra = settings.extra;
        summary = settings.summary;
        gap = settings.gap;
    }
}
