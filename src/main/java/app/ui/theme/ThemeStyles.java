/*
 * Holds two predefined style ids as mutable static int fields.
 */
package app.ui.theme;

public class ThemeStyles {

    //----------Predefined styles-------------
    public static int primaryStyle = 2131558541;

    public static int secondaryStyle = 2131558542;
}
