package app.settings;

/**
 * Plain holder of display settings with public fields. A new field has to be added to both
 * constructors, or a copy made with the copy constructor will silently lose it.
 */
public class Settings {

    public int position;
    public String caption;
    public int indent;
    public String prefix;
    public int endOffset;
    public int lineCount;
    public int columnCount;
    public int alignment;
    public int marginLeft;
    public boolean bold;
    public int rowIndex;
    public int columnIndex;
    public int padding;
    public int style;
    public int fontSize;
    public int marginTop;
    public String description;
    public String suffix;
    public String fontName;
    public String url;
    public int weight;
    public String link;
    public int color;
    public String label;
    public int backgroundColor;
    public int scale;
    public int index;
    public String text;
    public String hint;
    public String note;
    public String tag;
    public boolean visible;
    public boolean enabled;
    public int spacing;
    public int startOffset;
    public String extra;
    public String summary;
    public int gap;

    public Settings() {
        // Most numbers default to 0 and strings to "", never null. The exceptions are position,
        // style (1) and index (-1).
        position = -999999;
        caption = "";
        indent = 0;
        prefix = "";
        endOffset = 0;
        lineCount = 0;
        columnCount = 0;
        alignment = 0;
        marginLeft = 0;
        bold = false;
        rowIndex = 0;
        columnIndex = 0;
        padding = 0;
        style = 1;
        fontSize = 0;
        marginTop = 0;
        description = "";
        suffix = "";
        fontName = "";
        url = "";
        weight = 0;
        link = "";
        color = 0;
        label = "";
        backgroundColor = 0;
        scale = 0;
        index = -1;
        text = "";
        hint = "";
        note = "";
        tag = "";
        visible = false;
        enabled = false;
        spacing = 0;
        startOffset = 0;
        extra = "";
        summary = "";
        gap = 0;
    }

    /**
     * Copies field by field. Strings are shared, but since String is immutable, later assignments
     * on one copy do not affect the other.
     */
    public Settings(Settings settings) {
        position = settings.position;
        caption = settings.caption;
        indent = settings.indent;
        prefix = settings.prefix;
        endOffset = settings.endOffset;
        lineCount = settings.lineCount;
        columnCount = settings.columnCount;
        alignment = settings.alignment;
        marginLeft = settings.marginLeft;
        bold = settings.bold;
        rowIndex = settings.rowIndex;
        columnIndex = settings.columnIndex;
        padding = settings.padding;
        style = settings.style;
        fontSize = settings.fontSize;
        marginTop = settings.marginTop;
        description = settings.description;
        suffix = settings.suffix;
        fontName = settings.fontName;
        url = settings.url;
        weight = settings.weight;
        link = settings.link;
        color = settings.color;
        label = settings.label;
        backgroundColor = settings.backgroundColor;
        scale = settings.scale;
        index = settings.index;
        text = settings.text;
        hint = settings.hint;
        note = settings.note;
        tag = settings.tag;
        visible = settings.visible;
        enabled = settings.enabled;
        spacing = settings.spacing;
        startOffset = settings.startOffset;
        extra = settings.extra;
        summary = settings.summary;
        gap = settings.gap;
    }
}
