/*
 * Decides which entries the picker lists: names containing .mp3 or .ogg and hidden folders are
 * dropped, files must match pattern, and other folders are kept.
 */
package app.filepicker;

import java.io.File;
import java.io.FilenameFilter;

public class RegexFileFilter implements FilenameFilter {
    public final String pattern;

    public RegexFileFilter(FilePickerDialog dialog, String pattern) {
        this.pattern = pattern;
    }

    @Override
    public boolean accept(File dir, String name) {
        if (name.toLowerCase().indexOf(".mp3") > 0) return false;
        else if (name.toLowerCase().indexOf(".ogg") > 0) return false;
        else {
            final String format = String.format("%s/%s", dir.getPath(), name);
            File f = new File(format);
            // matches needs the whole name to fit, so with ".*\.bxz" the name "w.bxz" passes but
            // "w.bxz.bak" fails.
            if (f.isDirectory() && f.getName().indexOf(".") == 0) return false;
            else if (f.isFile()) return f.getName().matches(pattern);
            else return true;
        }
    }
}
