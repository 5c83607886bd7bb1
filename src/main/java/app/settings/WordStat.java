/*
 * A mutable row holder whose constructor copies its ten arguments in order; only the last one, b,
 * goes into a field with a different name.
 */
package app.settings;

/**
 * One bx_stats row of the session queue, as prepareSession reads it. sortKey holds column b.
 */
public class WordStat {
    public int wordId;
    public int ball;
    public int dat;
    public int nom;
    public int err;
    public int nppd;
    public int fill;
    public int cat;
    public int n4;
    public int sortKey;

    /**
     * wordId comes first and b last, and since all the arguments are ints, a swapped pair still
     * compiles without warning.
     */
    public WordStat(int wordId, int ball, int dat, int nom, int err, int nppd, int fill, int cat, int n4, int b) {
        this.wordId = wordId;
        this.ball = ball;
        this.dat = dat;
        this.nom = nom;
        this.err = err;
        this.nppd = nppd;
        this.fill = fill;
        this.cat = cat;
        this.n4 = n4;
        this.sortKey = b;
    }
}
