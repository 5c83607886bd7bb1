/*
 * Handles a tap on the path row: it moves the dialog to the parent of its current folder and
 * reloads the list using the adapter set in show().
 */
package app.filepicker;

import android.view.View;

import java.io.File;

/**
 * 返回上级目录的点击处理
 */
public class ParentDirClickListener implements View.OnClickListener {
    public final FilePickerDialog owner;

    public ParentDirClickListener(FilePickerDialog owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View view) {
        File file = new File(owner.currentPath);
        String parent = file.getParentFile() == null ? null : file.getParentFile().getPath();

        // At the root getParentFile is null, so a tap while showing "/" does nothing.
        if (parent != null) {
            owner.currentPath = parent;
            FilePickerDialog.FileListAdapter adapter = (FilePickerDialog.FileListAdapter) owner.listView.getAdapter();
            FilePickerDialog.reloadList(owner, adapter);
        }
    }
}
