/*
 * Holds integer ids that screens pass to getResources().getColor when styling their views. About
 * and AboutDict read titleColor, textColor, shadowColor and linkColor from here on each onCreate.
 */
package app.ui.theme;

/**
 * Color resource ids used by the themed screens
 * */
public class ThemeColors {
    /**
     * The fields are static and not final, so assigning one changes the colour that every later
     * getColor lookup through it resolves.
     */
    public static int backgroundColor = 2131034237;
    public static int accentColor = 2131034236;
    public static int textColor = 2131034229;
    public static int shadowColor = 2131034230;
    public static int linkColor = 2131034228;
    public static int titleColor = 2131034231;
    public static int headerColor = 2131034251;
    public static int statusColor = 2131034252;
    public static int footerColor = 2131034246;
    public static int iconTintColor = 2131034247;
    public static int dividerColor = 2131034242;
    public static int hintColor = 2131034243;
    public static int navColor = 2131034248;
    public static int cardColor = 2131034249;
    public static int highlightColor = 2131034250;
    public static int highlightTextColor = 2131034238;
    public static int selectedColor = 2131034240;
    public static int selectedTextColor = 2131034241;
    public static int buttonColor = 2131034239;
    public static int buttonTextColor = 2131034244;
    public static int errorColor = 2131034245;
    /**
     * Holds the same id as textColor, so both fields resolve to the same colour.
     */
    public static int messageColor = 2131034229;
}
