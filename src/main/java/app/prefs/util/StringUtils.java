/*
 * Static helpers that build strings by plain concatenation or by appending to a caller's
 * StringBuilder. The builder-based helpers change the builder they are given, so any text already
 * in it leads each result and the appended text stays in it afterwards.
 */
package app.prefs.util;

import android.preference.Preference;

import com.lorronia.bxla.params.PrefSetting;

import org.xmlpull.v1.XmlPullParser;

public class StringUtils {

    /**
     * The key looked up is the builder's existing text followed by prefix and suffix, so a builder
     * that is not empty yields a longer key.
     */
    public static Preference appendAndFind(StringBuilder builder, String prefix, String suffix, PrefSetting settings) {
        return settings.findPreference(builder.append(prefix).append(suffix).toString());
    }

    public static String concatInt(String prefix, int value) {
        return prefix + value;
    }

    public static String concat(String left, String right) {
        return left + right;
    }

    public static String concatThree(String first, String second, String third) {
        return first + second + third;
    }

    public static String parserDescription(XmlPullParser parser, StringBuilder builder, String eventName) {
        return builder.append(parser.getPositionDescription()).append(eventName).toString();
    }

    public static StringBuilder newBuilder(String initial) {
        return new StringBuilder().append(initial);
    }

    /**
     * The whole builder content is compared, so leftover text from earlier appends makes the match
     * fail unless expected begins with it too.
     */
    public static boolean appendAndEquals(StringBuilder builder, String prefix, String suffix, String expected) {
        return expected.equals(builder.append(prefix).append(suffix).toString());
    }
}
