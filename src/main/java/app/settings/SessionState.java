/*
 * A mutable record of one session word, read and written directly through its public fields. It
 * can be made three ways: with defaults, as a full copy of another record, or by a positional load
 * where the caller supplies every field except visible, slot and sortIndex.
 */
package app.settings;

/**
 * One word of a study session: its texts, the variants chosen for display, its learning stats
 * and the sound languages. A new field has to be added to all three constructors, or a copy
 * made with the copy constructor will silently lose it.
 */
public class SessionState {

    /**
     * The no-argument constructor starts both ids at -1, not at the Java default of 0.
     */
    public int dictId;
    public int wordId;
    public String word;
    public String translation;
    public String transcription;
    public String example;
    public String exampleTranslation;
    /**
     * The four variant indexes pair with the four texts above them, and -1 is their no-argument
     * default.
     */
    public int wordVariant;
    public int translationVariant;
    public int transcriptionVariant;
    public int exampleVariant;
    /**
     * Every constructor stores these counters and flags as they are given, and none of them is
     * checked or clamped here.
     */
    public int ballCount;
    public int errorCount;
    public int repeatCount;
    public int dat;
    public int repeatStatus;
    public boolean failed;
    public boolean marked;
    public boolean visible;
    public int slot;
    public int sortIndex;
    /**
     * The sound and side values are plain ints stored unchecked, and all of them default to 0.
     */
    public int soundLangA;
    public int soundLangB;
    public int exampleLangSide;
    public int extraLangSide;

    public SessionState() {
        // Strings are "", numbers 0, ids and the variant indexes -1, and visible is true.
        dictId = -1;
        wordId = -1;
        word = "";
        translation = "";
        transcription = "";
        example = "";
        exampleTranslation = "";
        wordVariant = -1;
        translationVariant = -1;
        transcriptionVariant = -1;
        exampleVariant = -1;
        ballCount = 0;
        errorCount = 0;
        repeatCount = 0;
        dat = 0;
        repeatStatus = 0;
        failed = false;
        marked = false;
        visible = true;
        slot = 0;
        sortIndex = 0;
        soundLangA = 0;
        soundLangB = 0;
        exampleLangSide = 0;
        extraLangSide = 0;
    }

    /**
     * Copies field by field, including the chosen variants, the scores, visible, slot and
     * sortIndex.
     */
    public SessionState(SessionState sessionState) {
        // Every field is a primitive or an immutable String, so after this copy a change to either
        // object never reaches the other.
        dictId = sessionState.dictId;
        wordId = sessionState.wordId;
        word = sessionState.word;
        translation = sessionState.translation;
        transcription = sessionState.transcription;
        example = sessionState.example;
        exampleTranslation = sessionState.exampleTranslation;
        wordVariant = sessionState.wordVariant;
        translationVariant = sessionState.translationVariant;
        transcriptionVariant = sessionState.transcriptionVariant;
        exampleVariant = sessionState.exampleVariant;
        ballCount = sessionState.ballCount;
        errorCount = sessionState.errorCount;
        repeatCount = sessionState.repeatCount;
        dat = sessionState.dat;
        repeatStatus = sessionState.repeatStatus;
        failed = sessionState.failed;
        marked = sessionState.marked;
        visible = sessionState.visible;
        slot = sessionState.slot;
        sortIndex = sessionState.sortIndex;
        soundLangA = sessionState.soundLangA;
        soundLangB = sessionState.soundLangB;
        exampleLangSide = sessionState.exampleLangSide;
        extraLangSide = sessionState.extraLangSide;
    }

    /**
     * A word as loaded from the database. visible starts true; slot and sortIndex start at 0.
     */
    public SessionState(int dictId, int wordId, String word, String transcription, String translation, String example,
            String exampleTranslation, int ballCount, int dat, int repeatCount, int errorCount, boolean failed,
            boolean marked, int wordVariant, int translationVariant, int transcriptionVariant, int exampleVariant,
            int repeatStatus, int soundLangA, int soundLangB, int exampleLangSide, int extraLangSide) {
        // The parameter order differs from the field order: transcription comes before
        // translation, and the counts come as ballCount, dat, repeatCount, errorCount, so
        // positional callers must follow the signature and not the field list.
        this.dictId = dictId;
        this.wordId = wordId;
        this.word = word;
        this.transcription = transcription;
        this.translation = translation;
        this.example = example;
        this.exampleTranslation = exampleTranslation;
        this.ballCount = ballCount;
        this.dat = dat;
        this.repeatCount = repeatCount;
        this.errorCount = errorCount;
        this.failed = failed;
        this.marked = marked;
        // The variant indexes are stored unchecked, so -1 or any other value passes through.
        this.wordVariant = wordVariant;
        this.translationVariant = translationVariant;
        this.transcriptionVariant = transcriptionVariant;
        this.exampleVariant = exampleVariant;
        this.repeatStatus = repeatStatus;
        this.soundLangA = soundLangA;
        this.soundLangB = soundLangB;
        this.exampleLangSide = exampleLangSide;
        this.extraLangSide = extraLangSide;
        // This assignment is needed because the field has no initializer; without it every loaded
        // word would start with visible false.
        visible = true;
    }
}
