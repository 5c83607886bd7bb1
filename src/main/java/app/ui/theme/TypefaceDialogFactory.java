/*
 * Layout inflater factory that creates dialog title views itself so it can give them the app's
 * shared typeface. For any other view name it returns null, which leaves creation to the
 * inflater's normal path.
 */
package app.ui.theme;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.lorronia.bxla.AppVariables;

public class TypefaceDialogFactory implements LayoutInflater.Factory {
    
    @Override
    public View onCreateView(String viewName, Context context, AttributeSet attrs) {

        // The name check ignores case. The null prefix works because the name is already fully
        // qualified.
        if (viewName.equalsIgnoreCase("com.android.internal.widget.DialogTitle")) {
            View view = null;

            try {
                LayoutInflater inf = LayoutInflater.from(context);
                view = inf.createView(viewName, null, attrs);
            } catch (InflateException e) {
                // The view is still null here, so the inflater falls back to its normal creation
                // and the title keeps its default font.
                return view;
            } catch (ClassNotFoundException e) {
                return view;
            }

            final View v = view;

            // Apply the app typeface to the dialog title after inflation
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    Typeface typeface = AppVariables.typeface;
                    // When no app typeface is set, the title keeps its default font.
                    if (typeface != null) {
                        ((TextView) v).setTypeface(typeface);
                    }
                }
            });

            return view;
        }

        return null;

    }
}
