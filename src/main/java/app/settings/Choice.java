package app.settings;

/**
 * A keyed option that records whether it is selected and whether it may be removed.
 */
public class Choice {
    public String key;
    public boolean selected;
    public boolean removable;

    public Choice(String key, boolean selected, boolean removable) {
        this.key = key;
        this.selected = selected;
        this.removable = removable;
    }
}
