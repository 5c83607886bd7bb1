package app.style;

public class InputState {
    public String text = "";
    public String hint = "";
    /**
     * Both ends start at -1 until a selection is recorded.
     */
    public int selectionStart = -1;
    public int selectionEnd = -1;
}
