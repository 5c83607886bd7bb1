/*
 * A plain holder with public fields and no behaviour; name starts as an empty string and every
 * count starts at zero.
 */
package app.settings;

/**
 * One category of a dictionary with the word counts of its words for a study method.
 */
public class CategoryRow {

    public int categoryId;
    public String name = "";
    public boolean selected;
    public int totalWords;
    public int learnedWords;
    public int fixedWords;
    public int errorWords;
    public int remainWords;
    public int weekWords;
    public int monthWords;
}
