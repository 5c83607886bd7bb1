package app.settings;

/**
 * A text option that records whether it is selected and whether it is locked.
 */
public class Choice {
    public String text;
    public boolean selected;
    public boolean locked;

    public Choice(String text, boolean selected, boolean locked) {
        this.text = text;
        this.selected = selected;
        this.locked = locked;
    }
}
