/*
 * Holds one row of resource ids per theme and copies the chosen row into the static fields of
 * ThemeColors and ThemeStyles, so anything that reads those fields afterwards gets that theme's
 * ids. Each row is positional: indexes 0 to 20 are colour ids and 21 and 22 are string ids, and
 * applyTheme maps each index to its field by hand. Adding a colour means putting its id at the
 * same index in all four rows and adding the matching assignment. A row with a missing or extra
 * entry shifts every later field onto the wrong resource. The order of the rows must follow the
 * theme numbering, because the theme number is used directly as the row index.
 */
package common.view.theme;

import app.ui.theme.ThemeColors;
import app.ui.theme.ThemeStyles;

import com.lorronia.bxla.R;

/**
 * Switches the resource ids in ThemeColors and ThemeStyles to one of the themes 0 standard,
 * 1 graphite, 2 blue, 3 pink. Prefs and AppVariables.theme are left to the callers.
 */
public class ThemeManager {

    // Per theme: the 21 colour ids in the order assigned below, then the two row strings.
    private static final int[][] THEMES = {
        // 0 standard (the pinned ids)
        {
            R.color.theme_link, R.color.theme_text, R.color.theme_shadow, R.color.theme_title,
            R.color.theme_accent, R.color.theme_background, R.color.theme_highlight_text, R.color.theme_button,
            R.color.theme_selected, R.color.theme_selected_text, R.color.theme_divider, R.color.theme_hint,
            R.color.theme_button_text, R.color.theme_error, R.color.theme_footer, R.color.theme_icon_tint,
            R.color.theme_nav, R.color.theme_card, R.color.theme_highlight, R.color.theme_header,
            R.color.theme_status, R.string.theme_row_primary, R.string.theme_row_secondary
        },
        // 1 graphite
        {
            R.color.theme_graphite_link, R.color.theme_graphite_text, R.color.theme_graphite_shadow, R.color.theme_graphite_title,
            R.color.theme_graphite_accent, R.color.theme_graphite_background, R.color.theme_graphite_highlight_text, R.color.theme_graphite_button,
            R.color.theme_graphite_selected, R.color.theme_graphite_selected_text, R.color.theme_graphite_divider, R.color.theme_graphite_hint,
            R.color.theme_graphite_button_text, R.color.theme_graphite_error, R.color.theme_graphite_footer, R.color.theme_graphite_icon_tint,
            R.color.theme_graphite_nav, R.color.theme_graphite_card, R.color.theme_graphite_highlight, R.color.theme_graphite_header,
            R.color.theme_graphite_status, R.string.theme_graphite_row_primary, R.string.theme_graphite_row_secondary
        },
        // 2 blue
        {
            R.color.theme_blue_link, R.color.theme_blue_text, R.color.theme_blue_shadow, R.color.theme_blue_title,
            R.color.theme_blue_accent, R.color.theme_blue_background, R.color.theme_blue_highlight_text, R.color.theme_blue_button,
            R.color.theme_blue_selected, R.color.theme_blue_selected_text, R.color.theme_blue_divider, R.color.theme_blue_hint,
            R.color.theme_blue_button_text, R.color.theme_blue_error, R.color.theme_blue_footer, R.color.theme_blue_icon_tint,
            R.color.theme_blue_nav, R.color.theme_blue_card, R.color.theme_blue_highlight, R.color.theme_blue_header,
            R.color.theme_blue_status, R.string.theme_blue_row_primary, R.string.theme_blue_row_secondary
        },
        // 3 pink
        {
            R.color.theme_pink_link, R.color.theme_pink_text, R.color.theme_pink_shadow, R.color.theme_pink_title,
            R.color.theme_pink_accent, R.color.theme_pink_background, R.color.theme_pink_highlight_text, R.color.theme_pink_button,
            R.color.theme_pink_selected, R.color.theme_pink_selected_text, R.color.theme_pink_divider, R.color.theme_pink_hint,
            R.color.theme_pink_button_text, R.color.theme_pink_error, R.color.theme_pink_footer, R.color.theme_pink_icon_tint,
            R.color.theme_pink_nav, R.color.theme_pink_card, R.color.theme_pink_highlight, R.color.theme_pink_header,
            R.color.theme_pink_status, R.string.theme_pink_row_primary, R.string.theme_pink_row_secondary
        }
    };

    /**
     * @param theme 0..3; any other value gives theme 0
     */
    public static void applyTheme(int theme) {
        // Out-of-range input falls back to row 0: applyTheme(2) reads the blue row, while
        // applyTheme(-1) or applyTheme(4) reads the standard row. Only the index is clamped, and
        // each row is assumed to hold 23 entries.
        int[] t = THEMES[(theme >= 1 && theme <= 3) ? theme : 0];
        // Each assignment reads a fixed slot; for example, t[1] in the blue row is
        // R.color.theme_blue_text.
        ThemeColors.linkColor = t[0];
        ThemeColors.textColor = t[1];
        ThemeColors.shadowColor = t[2];
        ThemeColors.titleColor = t[3];
        ThemeColors.accentColor = t[4];
        ThemeColors.backgroundColor = t[5];
        ThemeColors.highlightTextColor = t[6];
        ThemeColors.buttonColor = t[7];
        ThemeColors.selectedColor = t[8];
        ThemeColors.selectedTextColor = t[9];
        ThemeColors.dividerColor = t[10];
        ThemeColors.hintColor = t[11];
        ThemeColors.buttonTextColor = t[12];
        ThemeColors.errorColor = t[13];
        ThemeColors.footerColor = t[14];
        ThemeColors.iconTintColor = t[15];
        ThemeColors.navColor = t[16];
        ThemeColors.cardColor = t[17];
        ThemeColors.highlightColor = t[18];
        ThemeColors.headerColor = t[19];
        // t[20] is the last colour slot, and everything after it is a string id.
        ThemeColors.statusColor = t[20];
        // messageColor has no slot of its own and always equals textColor, because it reads t[1]
        // again.
        ThemeColors.messageColor = t[1];
        // The last two slots hold string resource ids, not colours, and they go to ThemeStyles.
        ThemeStyles.primaryStyle = t[21];
        ThemeStyles.secondaryStyle = t[22];
    }
}
