/*
 * Builds an AlertDialog for choosing a file or folder, with a title showing the current path, a
 * row for going up and a list of the folder's entries. The dialog's public fields are state shared
 * with the adapter and the two click listeners. Each navigation sets currentPath and then calls
 * reloadList, which relists the folder, clears the selection and redraws the title. The list is
 * filled only in show(). OK reports either currentPath or the selected entry's path to the
 * listener.
 */
package app.filepicker;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lorronia.bxla.R;

import app.prefs.util.StringUtils;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FilePickerDialog extends AlertDialog.Builder {
    /**
     * The folder on display. Navigation changes it first and then calls reloadList to list it and
     * update the title.
     */
    public String currentPath = "/";

    /**
     * Backing list handed to FileListAdapter in show(). reloadList edits it in place, so the
     * adapter picks up the new entries after notifyDataSetChanged.
     */
    public List<File> files = new ArrayList<File>();
    public TextView titleView;
    public Context context;
    public OnFileSelectedListener listener;
    public FilenameFilter filter;
    public ListView listView;
    /**
     * Row position of the selected file, or -1 for none. It indexes into files, so reloadList
     * resets it whenever the list is replaced.
     */
    public int selectedIndex = -1;
    public Drawable folderIcon;
    public Drawable fileIcon;
    public Drawable zipIcon;
    public Drawable bsmIcon;
    public Drawable saeIcon;
    /**
     * Compared with "Directory only" when OK is pressed; any other value makes OK report the
     * selected file instead.
     */
    public String mode;
    /**
     * Toast text for a folder that cannot be listed.
     */
    public String accessDeniedMessage = "Access denied";

    public interface OnFileSelectedListener {
        public void onFileSelected(String filename);
    }

    /**
     * Picks the start folder in this order: the parent of the path given as filter if it exists,
     * then option if that path exists, then external storage when mounted (else "/"), stepping
     * into its BX_Memo subfolder when present. The filter argument is only a path here and is not
     * the FilenameFilter field.
     */
    public FilePickerDialog(Context context, String option, String filter) {
        super(context);
        File uri = null;
        this.context = context;

        // For example, "/sdcard/lists/words.bxz" starts in "/sdcard/lists" if that folder exists;
        // a path with no parent leaves uri null.
        if (filter != null && filter.length() > 0) {
            File f = new File(filter);
            uri = f.getParentFile();
            if (uri != null && uri.exists()) currentPath = uri.getPath();
            else uri = null;
        }
        if (option != null && option.length() > 0) {
            // Option is tried only when filter gave no usable folder.
            if (uri == null) {
                uri = new File(option);
                if (uri.exists()) currentPath = option;
                else uri = null;
            }
        }
        if (uri == null) {
            if (Environment.getExternalStorageState().equals(
                    Environment.MEDIA_MOUNTED)) {
                currentPath = Environment.getExternalStorageDirectory().getPath();
            }
            File f = new File(currentPath + File.separator + "BX_Memo");
            if (f.exists()) currentPath = f.getPath();
        }
        // The title view must exist before updateTitle, which measures text with this view's
        // Paint.
        TextView customView = createItemView(context, android.R.style.TextAppearance);
        customView.setTextColor(context.getResources().getColor(R.color.holo_blue_dark));
        titleView = customView;
        updateTitle();

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        // The minimum height is the full display height in pixels, so the body stays tall even for
        // an empty folder.
        final int screenSize = screenSize(context).y;
        layout.setMinimumHeight(screenSize);
        layout.setBackgroundColor(context.getResources().getColor(android.R.color.darker_gray));

        TextView pathTextView = createItemView(context, android.R.style.TextAppearance);
        Drawable icon = this.context.getResources().getDrawable(R.drawable.icon_up);
        // A Drawable needs bounds before setCompoundDrawables; 60x60 px matches the row icons in
        // setIcon.
        icon.setBounds(0, 0, 60, 60);
        pathTextView.setCompoundDrawables(icon, null, null, null);

        pathTextView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        pathTextView.setOnClickListener(new ParentDirClickListener(this));
        layout.addView(pathTextView);

        ListView fileListView = new ListView(context);
        fileListView.setOnItemClickListener(new FileItemClickListener(this));
        listView = fileListView;
        layout.addView(fileListView);

        setCustomTitle(customView)
                .setView(layout)
                .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                if (listener != null) {
                                    // In "Directory only" mode the open folder is the result
                                    // whether or not a row is selected; otherwise OK with nothing
                                    // selected reports nothing.
                                    if (mode.equals("Directory only")) {
                                        listener.onFileSelected(currentPath);
                                    } else {
                                        if (selectedIndex > -1) {
                                            // The item is a File, so toString gives its path.
                                            listener.onFileSelected(listView.getItemAtPosition(selectedIndex).toString());
                                        }
                                    }

                                }
                            }
                        }
                )
                .setNegativeButton(android.R.string.cancel, null);
    }

    /**
     * Row height comes from the theme's listPreferredItemHeightSmall, turned from a complex
     * dimension into pixels with the display metrics. It is used as both the layout height and the
     * minimum height.
     */
    public final TextView createItemView(Context context, int resource) {
        TextView pathView = new TextView(context);
        pathView.setTextAppearance(context, resource);
        TypedValue value = new TypedValue();
        DisplayMetrics metrics = new DisplayMetrics();
        context.getTheme().resolveAttribute(android.R.attr.listPreferredItemHeightSmall, value, true);
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);

        final int value1 = (int) TypedValue.complexToDimension(value.data, metrics);


        pathView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, value1));
        pathView.setMinHeight(value1);
        pathView.setGravity(Gravity.CENTER_VERTICAL);
        pathView.setPadding(15, 0, 0, 0);
        return pathView;
    }

    @Override
    public AlertDialog show() {
        // Files are listed only when the dialog is shown, so a path or filter set after
        // construction still applies. reloadList lists them, so a folder that cannot be listed
        // gets its toast and the dialog is still shown.
        FileListAdapter adapter = new FileListAdapter(context, files);
        listView.setAdapter(adapter);
        reloadList(this, adapter);
        return super.show();
    }

    /**
     * Shows currentPath when it fits within 99% of the display width; otherwise shows "..."
     * followed by as much of the path's tail as fits.
     */
    public final void updateTitle() {
        String titleText = currentPath;

        final int widthByScreen = (int) (screenSize(context).x * 0.99);
        if (measureWidth(titleText, titleView.getPaint()) <= widthByScreen) {
            titleView.setText(titleText);
            return;
        }

        // Each pass drops the leading segment but keeps its slash. "/storage/emulated/0/BX_Memo"
        // finds "/" at 8 and becomes "/emulated/0/BX_Memo", then "/0/BX_Memo", then "/BX_Memo".
        // Once no slash lies past index 1, two characters are cut per pass.
        while (measureWidth(StringUtils.concat("...", titleText), titleView.getPaint()) > widthByScreen) {
            int offset = titleText.indexOf("/", 2);
            if (offset <= 0) offset = 2;
            titleText = titleText.substring(offset);
        }
        titleText = StringUtils.concat("...", titleText);
        titleView.setText(titleText);
    }

    public static Point screenSize(Context context) {
        Point screenSize = new Point();
        screenSize.x = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getWidth();
        screenSize.y = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getHeight();
        return screenSize;
    }

    /**
     * 文件列表的适配器
     */
    public class FileListAdapter extends ArrayAdapter<File> {

        /**
         * Rows use the platform one-line layout, whose root is the TextView that getView casts and
         * relabels.
         */
        public FileListAdapter(Context context, List<File> list) {
            super(context, android.R.layout.simple_list_item_1, list);
        }

        /**
         * The selected row gets its own view type, so ListView reuses its highlighted view only
         * for the selected row. Directory rows, which never set a background, always get type 0
         * views.
         */
        @Override
        public int getItemViewType(int position) {
            return (selectedIndex == position) ? 1 : 0;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView view = (TextView) super.getView(position, convertView, parent);
            File file = getItem(position);
            if (view != null) {
                // Shows only the entry name, while OK still reports the File's full path.
                view.setText(file.getName());
                if (file.isDirectory()) {
                    setIcon(view, folderIcon);
                } else {
                    Drawable icon;
                    boolean selected = selectedIndex == position;
                    // The extension checks ignore case and match anywhere after the first
                    // character, in this order. "Notes.BXZ" and "a.bxz.txt" both get zipIcon,
                    // while a name that is just ".bxz" gets fileIcon.
                    if (file.getName().toLowerCase().indexOf(".bxz") > 0) icon = zipIcon;
                    else if (file.getName().toLowerCase().indexOf(".bsm") > 0) icon = bsmIcon;
                    else if (file.getName().toLowerCase().indexOf(".sae") > 0) icon = saeIcon;
                    else icon = fileIcon;
                    setIcon(view, icon);
                    // Only file rows set a background, since only a file can be selected.
                    int color = selected ?
                            getContext().getResources().getColor(R.color.holo_blue_dark) :
                            getContext().getResources().getColor(android.R.color.transparent);
                    view.setBackgroundColor(color);
                }
            }
            return view;
        }

        /**
         * One Drawable is shared by every row of its kind, so its bounds are set to 60x60 px on
         * each call. A null icon removes any icon left on a recycled view.
         */
        public final void setIcon(TextView view, Drawable icon) {
            if (icon != null) {
                icon.setBounds(0, 0, 60, 60);
                view.setCompoundDrawables(icon, null, null, null);
            } else {
                view.setCompoundDrawables(null, null, null, null);
            }
        }
    }

    /**
     * Width test used by updateTitle: the right edge of the text's bounds plus a fixed 80 px, so a
     * title fits only if it leaves that much room.
     */
    public int measureWidth(String text, Paint paint) {
        Rect bounds = new Rect();
        paint.getTextBounds(text, 0, text.length(), bounds);
        return 80 + bounds.left + bounds.width();
    }

    /**
     * Reloads currentPath. If the folder cannot be listed, listSortedFiles throws NullPointerException
     * and only a toast is shown; currentPath keeps its new value.
     */
    public static void reloadList(FilePickerDialog dialog, ArrayAdapter<File> adapter) {
        try {
            // The folder is listed before files is touched, so if listing throws, the old entries
            // and selection stay on screen.
            List<File> list = dialog.listSortedFiles(dialog.currentPath);
            dialog.files.clear();
            dialog.selectedIndex = -1;
            dialog.files.addAll(list);
            adapter.notifyDataSetChanged();
            dialog.updateTitle();
        } catch (NullPointerException e) {
            Resources resource = dialog.context.getResources();
            String emptyText = resource.getString(android.R.string.unknownName);
            // An empty accessDeniedMessage falls back to the platform's unknownName string.
            emptyText = dialog.accessDeniedMessage.equals("") ? emptyText : dialog.accessDeniedMessage;
            Toast.makeText(dialog.context, emptyText, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 从给定路径中获取文件，目录排在前面
     *
     * @param path 给定路径
     * @return 过滤并排序后的文件
     */
    public final List<File> listSortedFiles(String path) {
        File root = new File(path);
        // listFiles applies filter to each entry, and a null filter keeps every entry.
        // Arrays.asList wraps the array, so the sort below works in place.
        List<File> list = Arrays.asList(root.listFiles(filter));
        Collections.sort(list, new Comparator<File>() {
            @Override
            public int compare(File file, File file2) {
                // Directories come before files. Within a group, full paths are compared with
                // case-sensitive String.compareTo, so "/d/Zeta" sorts before "/d/alpha".
                if (file.isDirectory() && file2.isFile()) return -1;
                else if (file.isFile() && file2.isDirectory()) return 1;
                else return file.getPath().compareTo(file2.getPath());
            }
        });
        return list;
    }
}
