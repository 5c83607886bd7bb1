/*
 * Adds strikethrough for <strike> and <s> tags in Html.fromHtml output. An opening tag drops a
 * zero-width mark at the current end of the text, and the closing tag turns the latest mark into a
 * span over the text between them.
 */
package app.text;

import android.text.Editable;
import android.text.Html;
import android.text.Spannable;
import android.text.style.StrikethroughSpan;

import org.xml.sax.XMLReader;

public class StrikeTagHandler implements Html.TagHandler {

    @Override
    public void handleTag(final boolean opening, final String tag, final Editable output,
                          final XMLReader xmlReader) {
        if (tag.equalsIgnoreCase("strike") || tag.equals("s")) {
            final int len = output.length();
            if (opening) {
                // A zero-length SPAN_MARK_MARK span stays at this offset while text is appended
                // after it.
                output.setSpan(new StrikethroughSpan(), len, len, Spannable.SPAN_MARK_MARK);
            } else {
                final Object obj = getLast(output, StrikethroughSpan.class);
                final int where = output.getSpanStart(obj);

                output.removeSpan(obj);

                // A pair with nothing between, such as "<s></s>", produces no span.
                if (where != len) {
                    output.setSpan(new StrikethroughSpan(), where, len, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
        }
    }

    /**
     * Get last marked span of the specified kind.
     */
    private Object getLast(final Editable text, final Class kind) {
        /*
         * This knows that the last returned object from getSpans()
         * will be the most recently added.
         */
        final Object[] objs = text.getSpans(0, text.length(), kind);
        // Walks from the end so the most recent open mark wins, which pairs nested tags from the
        // innermost outward.
        for (int i = objs.length; i > 0; i--) {
            if (text.getSpanFlags(objs[i - 1]) == Spannable.SPAN_MARK_MARK) {
                return objs[i - 1];
            }
        }
        return null;
    }
}
