/*
 * Handles a tap on a list row: a folder becomes the dialog's current path and is reloaded, while a
 * file toggles the single selection and redraws the rows.
 */
package app.filepicker;

import android.view.View;
import android.widget.AdapterView;

import java.io.File;

/**
 * 用户点击项的处理
 */
public class FileItemClickListener implements AdapterView.OnItemClickListener {
    public final FilePickerDialog owner;

    public FileItemClickListener(FilePickerDialog owner) {
        this.owner = owner;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        FilePickerDialog.FileListAdapter adapter = (FilePickerDialog.FileListAdapter) parent.getAdapter();
        File file = adapter.getItem(position);
        if (file.isDirectory()) {
            owner.currentPath = file.getPath();
            FilePickerDialog.reloadList(owner, adapter);
        } else {
            // A second tap on the selected row clears it: from selectedIndex 3, tapping row 3
            // gives -1 and tapping row 5 gives 5.
            owner.selectedIndex = ((position == owner.selectedIndex) ? -1 : position);
            adapter.notifyDataSetChanged();
        }
    }
}
