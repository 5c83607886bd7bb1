/*
 * Robolectric tests that drive the real screens from the launcher, import one three-word
 * dictionary through Fixtures, and check what the dictionary-info and app-info screens show. The
 * helpers keep a fixed flow: launch, settle, import on SelectDict, go back to MethVariant, then
 * open a screen from a menu and read its views. Every helper settles after it acts, so the top
 * activity is read only after pending work has run.
 */
package com.lorronia.bxla;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.widget.TextView;

import com.lorronia.bxla.activity.methods.MethVariant;
import com.lorronia.bxla.activity.service.About;
import com.lorronia.bxla.activity.service.AboutDict;
import com.lorronia.bxla.activity.service.SelectDict;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

/** Jobs I1 (AboutDict) and I2 (About) run from the launcher as a user does. */
@RunWith(RobolectricTestRunner.class)
public class InfoScreensTest {

    /**
     * A per-test driver; every launch, settle, wait and top-activity lookup in this class goes
     * through it.
     */
    @Rule
    public final Start start = new Start();
    /**
     * importDictionary sets this; tests that skip that step leave it null.
     */
    SelectDict selectDict;

    /** Fresh install: the launcher leads to SelectDict; a dictionary is imported there. */
    void importDictionary() throws Exception {
        start.launch();
        start.settle();
        selectDict = (SelectDict) start.top();
        // Three rows, one of them with an example, so the word count shown later is 3.
        Fixtures.importDictionary(start, selectDict, Fixtures.write("a.bxz", Fixtures.pack("BXZ",
                Fixtures.dictionary("Animals", "ANIM-1",
                        "1\tcat\tкошка\tkæt\t\t\t1\tnouns",
                        "2\tdog\tсобака\tdog\t\t\t2\tnouns",
                        "3\tgo\tидти\tgou\tgo home\tиди домой\t3\tverbs"))));
        start.settle();
    }

    /** Back from SelectDict to the study screen, which then shows its first task. */
    MethVariant backToStudy() throws Exception {
        // The cast fails the test if back lands anywhere other than the study screen.
        selectDict.onBackPressed();
        start.settle();
        return (MethVariant) start.top();
    }

    /**
     * Selects a menu item on the given screen and returns whatever activity ends up on top, which
     * may be a new screen.
     */
    Activity menu(Activity screen, int id) throws Exception {
        screen.onOptionsItemSelected(new RoboMenuItem(id));
        start.settle();
        return start.top();
    }

    /**
     * Throws ClassCastException if the view is not a TextView, and NullPointerException if the id
     * is missing.
     */
    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static void assertDictionaryShown(Activity a) {
        assertTrue(a instanceof AboutDict);
        // The expected strings are the header values that Fixtures.dictionary writes: name,
        // version, catalog, author, site, mail and note.
        assertEquals("Animals", text(a, R.id.tvDictNameValue));
        assertEquals("1.0", text(a, R.id.tvDictVersionValue));
        assertEquals("ANIM-1", text(a, R.id.tvDictCatalogValue));
        assertEquals("Author", text(a, R.id.tvDictAuthorValue));
        assertEquals("example.org", text(a, R.id.tvDictWebValue));
        assertEquals("a@example.org", text(a, R.id.tvDictEmail));
        assertEquals("A note", text(a, R.id.tvDictNoteArea));
        assertEquals(a.getString(R.string.langGb), text(a, R.id.tvDictLangWrdValue));
        assertEquals(a.getString(R.string.langRu), text(a, R.id.tvDictLangTranValue));
        assertEquals(a.getString(R.string.mi_variant), text(a, R.id.tvDictMethodValue));
        assertEquals("3", text(a, R.id.tvDictCountValue));
        // Progress and difficulty are zero because nothing has been studied since the fresh
        // import.
        assertEquals("0", text(a, R.id.tvDictProgressValue));
        assertEquals("0", text(a, R.id.tvDictDifficultValue));
        assertNotNull(((android.widget.ImageView) a.findViewById(R.id.ivDictLangWrd)).getDrawable());
        assertNotNull(((android.widget.ImageView) a.findViewById(R.id.ivDictLangTran)).getDrawable());
    }

    /** I1: the dictionary row's context menu shows that row; the study menu loads the current one in the background. */
    @Test
    public void dictionaryInfoShowsTheImportedDictionary() throws Exception {
        importDictionary();
        // performLongClick returns true only if the row handled the press, which here means it
        // opened its context menu.
        assertTrue(selectDict.findViewById(2000).performLongClick());
        selectDict.onContextItemSelected(new RoboMenuItem(R.id.cm_dict_about));
        start.settle();
        assertDictionaryShown(start.top());
        start.top().onBackPressed();
        start.settle();

        MethVariant study = backToStudy();
        // A second route to the same screen, this time from the study screen's menu for the
        // current dictionary.
        assertDictionaryShown(menu(study, R.id.mi_about_dict));
        // back cancels and drops the load task, so the next visit loads again
        start.top().onBackPressed();
        start.settle();
        // Checked between the two visits: after back, the static task field must be cleared and
        // not left holding a finished task.
        assertNull(AboutDict.loadTask);
        assertDictionaryShown(menu(study, R.id.mi_about_dict));
    }

    /** I1 with no dictionary: no row and no current dictionary leave the fields empty, only the method is named. */
    @Test
    public void dictionaryInfoWithoutDictionaryStaysEmpty() throws Exception {
        start.launch();
        start.settle();
        assertNull(AppVariables.currentDict);
        // the intent MethMosaic's menu sends
        Activity a = start.open(new Intent(RuntimeEnvironment.getApplication(), AboutDict.class).putExtra("meth_id", 1));
        start.settle();
        assertSame(a, start.top());
        // With no current dictionary, no load task is ever started.
        assertNull(AboutDict.loadTask);
        assertEquals("", text(a, R.id.tvDictNameValue));
        assertEquals("", text(a, R.id.tvDictCountValue));
        assertEquals("", text(a, R.id.tvDictNoteArea));
        assertEquals(a.getString(R.string.mi_mosaic), text(a, R.id.tvDictMethodValue));
    }

    /** I2: version, site, mail links; the social icons open the browser, or toast no_browser when there is none. */
    @Test
    public void appInfoShowsVersionAndOpensLinks() throws Exception {
        importDictionary();
        Activity about = menu(backToStudy(), R.id.mi_about_app);
        assertTrue(about instanceof About);
        // The expected version comes from the package manager, so the test does not hard-code it.
        String version = about.getPackageManager().getPackageInfo(about.getPackageName(), 0).versionName;
        assertNotNull(version);
        assertEquals(version, text(about, R.id.tvAppVersionNumber));
        assertEquals(about.getResources().getStringArray(R.array.p_url_sites)[0], text(about, R.id.tvWebValue));
        // The mail subject is the app name, then " v", then the version; both mail links reuse it.
        String subject = about.getString(R.string.app_name) + " v" + version;

        TextView mail = (TextView) about.findViewById(R.id.tvEmailValue);
        URLSpan[] spans = ((Spanned) mail.getText()).getSpans(0, mail.length(), URLSpan.class);
        // The link text carries a URLSpan whose URL is built from two string resources plus the
        // subject, with spaces left unencoded.
        assertEquals("mailto:" + about.getString(R.string.about_email_value) + "?cc="
                + about.getString(R.string.about_email_copy_value) + "&subject=" + subject, spans[0].getURL());
        // Clicking the span starts an ACTION_VIEW intent, which Robolectric records instead of
        // opening.
        spans[0].onClick(mail);
        Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, sent.getAction());
        assertEquals("mailto", sent.getData().getScheme());
        TextView ui = (TextView) about.findViewById(R.id.tvInterfaceValue);
        // The interface link uses a separate address, adds " Interface" to the subject, and has no
        // cc.
        assertEquals("mailto:" + about.getString(R.string.about_translate_email_value) + "?subject=" + subject + " Interface",
                ((Spanned) ui.getText()).getSpans(0, ui.length(), URLSpan.class)[0].getURL());

        // Each social icon must start a view intent whose data is exactly its link resource.
        about.findViewById(R.id.ivFB).performClick();
        sent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, sent.getAction());
        assertEquals(about.getString(R.string.about_fb_link), sent.getDataString());
        about.findViewById(R.id.ivVK).performClick();
        sent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(about.getString(R.string.about_vk_link), sent.getDataString());

        // no browser installed: the start fails and a toast tells so
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // With activity checking on, Robolectric throws ActivityNotFoundException for an intent
        // nothing can handle, so no start is recorded.
        about.findViewById(R.id.ivVK).performClick();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertEquals(about.getString(R.string.no_browser), ShadowToast.getTextOfLatestToast());
        // The screen must catch the failed start and stay open.
        assertFalse(about.isFinishing());
    }
}
