/*
 * Holds lesson and test options as plain mutable public fields with their defaults. Instances have
 * no behaviour, so any range or consistency between fields is up to the code that reads and writes
 * them.
 */
package app.layout;

/**
 * Method setting defaults come only from these field initializers. There is no copy constructor, so
 * copying an instance means assigning every public field by hand.
 */
public class LayoutOptions {
    public int jobsPerLesson = 20;
    public int variantCount = 7;
    public int wordsPerLesson = 20;
    public int passScore = 36;
    public int scoreStep = 6;
    public int errorPenalty = 6;
    public int jobTime = 0;
    public int penaltyMode = 0;
    public boolean recordErrors = true;
    public boolean recordHintErrors = false;
    public boolean resetOnError = false;
    public int answerPause = 0;
    public int examplePause = 2;
    public int lastJobPause = 2;
    public int learnDirection = 0;
    public int transcriptionMode = 1;
    public int exampleMode = 0;
    public boolean sortVariants = true;
    public boolean showAnswer = true;
    public boolean useWordVariants = true;
    public boolean dictionaryOrder = false;
    public int jobAlignment = 3;
    public int variantAlignment = 3;
    public int difficultErrorCount = 1;
    public int oldAfterDays = 40;
    /**
     * openedDictId, lastWordId and lessonIndex start at -1; no other numeric field starts below 0.
     */
    public int openedDictId = -1;
    public int lastWordId = -1;
    public boolean repeatLearned = true;
    /**
     * The three numbered repeat sets share one shape of days, right answers and grace days.
     * Default days run 1, 2, 4 and grace days 3, 4, 6.
     */
    public int repeat1Days = 1;
    public int repeat2Days = 2;
    public int repeat3Days = 4;
    public int repeat1RightAnswers = 2;
    public int repeat2RightAnswers = 1;
    public int repeat3RightAnswers = 2;
    public int repeat1GraceDays = 3;
    public int repeat2GraceDays = 4;
    public int repeat3GraceDays = 6;
    public boolean firstLetterError = true;
    public boolean oneErrorPerLetter = true;
    public int letterPenalty = 1;

    public int extraLettersPercent = 50;
    public boolean capitalLetters = true;
    public int hintPolicy = 0;
    public int lessonIndex = -1;
}
