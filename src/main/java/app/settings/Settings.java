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
    public int style;
    public int wordLangId;
    public int dueCount;
    public String email;
    public String formatVersion;
    public String catalog;
    public String version;
    public int weight;
    public String link;
    public int translationLangId;
    public String label;
    public int exampleLang;
    public int exampleTranslationLang;
    public int index;
    public String text;
    public String hint;
    public String translationLangName;
    public String wordLangName;
    public boolean hasSelectedCategories;
    public boolean hasChangedCategories;
    public int spacing;
    public int wordCount;
    public String extra;
    public String summary;
    public int gap;

    public Settings() {
        // Most numbers default to 0 and strings to "", never null. The exceptions are id,
        // style (1) and index (-1).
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
        style = 1;
        wordLangId = 0;
        dueCount = 0;
        email = "";
        formatVersion = "";
        catalog = "";
        version = "";
        weight = 0;
        link = "";
        translationLangId = 0;
        label = "";
        exampleLang = 0;
        exampleTranslationLang = 0;
        index = -1;
        text = "";
        hint = "";
        translationLangName = "";
        wordLangName = "";
        hasSelectedCategories = false;
        hasChangedCategories = false;
        spacing = 0;
        wordCount = 0;
        extra = "";
        summary = "";
        gap = 0;
    }

    /**
     * Copies field by field. Strings are shared, but since String is immutable, later assignments
     * on one copy do not affect the other.
     */
    public Settings(Settings settings) {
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
        style = settings.style;
        wordLangId = settings.wordLangId;
        dueCount = settings.dueCount;
        email = settings.email;
        formatVersion = settings.formatVersion;
        catalog = settings.catalog;
        version = settings.version;
        weight = settings.weight;
        link = settings.link;
        translationLangId = settings.translationLangId;
        label = settings.label;
        exampleLang = settings.exampleLang;
        exampleTranslationLang = settings.exampleTranslationLang;
        index = settings.index;
        text = settings.text;
        hint = settings.hint;
        translationLangName = settings.translationLangName;
        wordLangName = settings.wordLangName;
        hasSelectedCategories = settings.hasSelectedCategories;
        hasChangedCategories = settings.hasChangedCategories;
        spacing = settings.spacing;
        wordCount = settings.wordCount;
        extra = settings.extra;
        summary = settings.summary;
        gap = settings.gap;
    }
}
