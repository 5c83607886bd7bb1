package app.settings;

/**
 * Plain holder of display settings with public fields. A new field has to be added to both
 * constructors, or a copy made with the copy constructor will silently lose it.
 */
public class Settings {

    public int position;
    public String caption;
    public int indent;
    public int prefix;
    public int step;
    public int sub_index;
    public int char_delay;
    public int orientation;
    public int mode;
    public boolean autoscroll;
    public int tab;
    public int tab_size;
    public int filler;
    public int style;
    public int font;
    public int controls;
    public String message;
    public String suffix;
    public String menu;
    public String home_page;
    public int area_style;
    public String link_color;
    public int color;
    public String title;
    public int bkgnd;
    public int level;
    public int selection;
    public String header;
    public String footer;
    public String note;
    public String tag;
    public boolean modern_panels;
    public boolean block_nav;
    public int offset;
    public int count;
    public String extra;
    public String comment;

    public Settings() {
        // Most numbers default to 0 and strings to "", never null. The exceptions are position,
        // style (1) and selection (-1).
        position = -999999;
        caption = "";
        indent = 0;
        prefix = 0;
        step = 0;
        sub_index = 0;
        char_delay = 0;
        orientation = 0;
        mode = 0;
        autoscroll = false;
        tab = 0;
        tab_size = 0;
        filler = 0;
        style = 1;
        font = 0;
        controls = 0;
        message = "";
        suffix = "";
        menu = "";
        home_page = "";
        area_style = 0;
        link_color = "";
        color = 0;
        title = "";
        bkgnd = 0;
        level = 0;
        selection = -1;
        header = "";
        footer = "";
        note = "";
        tag = "";
        modern_panels = false;
        block_nav = false;
        offset = 0;
        count = 0;
        extra = "";
        comment = "";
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
        step = settings.step;
        sub_index = settings.sub_index;
        char_delay = settings.char_delay;
        orientation = settings.orientation;
        mode = settings.mode;
        autoscroll = settings.autoscroll;
        tab = settings.tab;
        tab_size = settings.tab_size;
        filler = settings.filler;
        style = settings.style;
        font = settings.font;
        controls = settings.controls;
        message = settings.message;
        suffix = settings.suffix;
        menu = settings.menu;
        home_page = settings.home_page;
        area_style = settings.area_style;
        link_color = settings.link_color;
        color = settings.color;
        title = settings.title;
        bkgnd = settings.bkgnd;
        level = settings.level;
        selection = settings.selection;
        header = settings.header;
        footer = settings.footer;
        note = settings.note;
        tag = settings.tag;
        modern_panels = settings.modern_panels;
        block_nav = settings.block_nav;
        offset = settings.offset;
        count = settings.count;
        extra = settings.extra;
        comment = settings.comment;
    }
}
