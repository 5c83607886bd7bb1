package app.layout;

/**
 * Layout defaults come only from these field initializers. There is no copy constructor, so
 * copying an instance means assigning every public field by hand.
 */
public class LayoutOptions {
    /**
     * Each new instance starts with these values and is changed independently afterwards.
     */
    public int itemWidth = 20;
    public int itemHeight = 7;
    public int titleSize = 20;
    public int bodySize = 36;
    public int margin = 6;
    public int gap = 6;
    public int topInset = 0;
    public int bottomInset = 0;
    public boolean showHeader = true;
    public boolean showFooter = false;
    public boolean wrapText = false;
    public int sortMode = 0;
    public int maxLines = 2;
    public int minLines = 2;
    public int columnCount = 0;
    public int rowCount = 1;
    public int gravity = 0;
    public boolean animate = true;
    public boolean clickable = true;
    public boolean focusable = true;
    public boolean longPress = false;
    public int leftIconSize = 3;
    public int rightIconSize = 3;
    public int iconMode = 1;
    public int maxWidth = 40;
    public int anchor = -1;
    public int highlight = -1;
    public boolean enabled = true;
    public int density = 1;
    public int shadowLevel = 2;
    public int elevation = 4;
    public int dividerStyle = 2;
    public int listStyle = 1;
    public int cornerStyle = 2;
    public int borderStyle = 3;
    public int gridStyle = 4;
    public int pageLimit = 6;
    public boolean showTitle = true;
    public boolean showCounter = true;
    public int shape = 1;

    public int maxItems = 50;
    public boolean showDivider = true;
    public int hintPolicy = 0;
    public int lessonIndex = -1;
}
