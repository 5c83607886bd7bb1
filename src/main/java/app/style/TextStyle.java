package app.style;

public class TextStyle {
    public int colorIndex = -1;
    public boolean bold = false;
    public boolean italic = false;
    public int sizeOffset = 0;
    public String fontFamily = "";
    public int maxSize = 100;
    public int letterSpacing = 0;
    public String shadowColor = "";
    /**
     * Alignment is held as a string, defaulting to "0", rather than as an int.
     */
    public String alignment = "0";
    public int maxTextWidth = 100;
    public int indentLevel = 0;
    public String styleTag = "";
    public int strokeWidth = 0;
    public int maxHeight = 100;
    public int lineLimit = 100;
}
