/*
 * Shows the details and learning statistics of one dictionary. onCreate reads list_id and meth_id
 * from the launching intent, styles every view and labels the translate method. It then either
 * shows an entry of AppVariables.groupList directly or gets a dictionary loaded in the background.
 * The loader is a static DictLoadTask shared across instances: it copies dictId and methodId from
 * its owner, stores the database result in AppVariables.shownDict, and hands it to owner.showDict
 * on the UI thread. On recreation the activity reuses shownDict and re-points the task's owner at
 * itself, and onBackPressed cancels and clears the task.
 */
package com.lorronia.bxla.activity.service;

import android.app.Activity;
import android.content.Intent;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.settings.Settings;
import app.ui.theme.ThemeColors;

import com.lorronia.bxla.AppVariables;
import com.lorronia.bxla.R;

/**
 * Information about dict
 *
 */
public class AboutDict extends Activity {
    // Contains items
    public RelativeLayout rootLayout;
    /**
     * Label views are bound in onCreate and only styled there; their text comes from the layout.
     */
    public TextView titleView;
    public TextView nameView;
    public TextView versionView;
    public TextView catalogView;
    public TextView authorView;
    public TextView webView;
    public TextView emailView;
    public TextView langWordLabel;
    public TextView langTranLabel;
    public TextView countLabel;
    public TextView progressLabel;
    public TextView processLabel;
    public TextView difficultLabel;
    public TextView methodLabel;
    public TextView foulLabel;
    public TextView queueLabel;
    public TextView oldLabel;
    public TextView noteView;

    /**
     * Value views that receive their text from showDict.
     */
    public TextView dictNameView;
    public TextView dictVersionView;
    public TextView dictCatalogView;
    public TextView dictAuthorView;
    public TextView dictWebView;
    public TextView dictEmailView;
    public TextView dictNoteAreaView;

    /**
     * These icons take their images from the dictionary's flag fields in showDict.
     */
    public ImageView langWordIcon;
    public ImageView langTranIcon;

    /**
     * Value views for the languages and counters; showDict fills them in, turning numbers into
     * text.
     */
    public TextView langWordView;
    public TextView langTranView;
    public TextView countView;
    public TextView progressView;
    public TextView processView;
    public TextView difficultView;
    public TextView methodView;
    public TextView foulView;
    public TextView queueView;
    public TextView oldView;

    /**
     * dictId is taken from currentDict; listId and methodId come from the launching intent.
     */
    public int listId, methodId, dictId;

    // Async Task System
    public static DictLoadTask loadTask;

    /* (non-Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // super.onCreate must run before setContentView, and every findViewById below depends on
        // the layout being set.
        super.onCreate(savedInstanceState);
        // Display Activity
        setContentView(R.layout.about_dict);

        // Change volume control stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Get list position and method id from intent
        Intent intent = this.getIntent();
        // A missing list_id gives -1, which fails the groupList index check and leads to the
        // currentDict load path.
        listId = intent.getIntExtra("list_id", -1);
        // A missing meth_id gives -1. That matches no case in the method switch, so methodView
        // keeps its layout text, and the same -1 is later handed to the loader.
        methodId = intent.getIntExtra("meth_id", -1);

        // Without a cached group, dictId is -1; the load path below is only taken when
        // currentDict is non-null.
        Settings cachedGroup = AppVariables.currentDict;
        if (cachedGroup != null) dictId = cachedGroup.id;
        else dictId = -1;

        // Join variables with resource ids
        dictNameView = (TextView) findViewById(R.id.tvDictNameValue);
        // Every view must be bound before the styling block, since each styling call dereferences
        // its field.
        dictVersionView = (TextView) findViewById(R.id.tvDictVersionValue);
        dictCatalogView = (TextView) findViewById(R.id.tvDictCatalogValue);
        dictAuthorView = (TextView) findViewById(R.id.tvDictAuthorValue);
        dictWebView = (TextView) findViewById(R.id.tvDictWebValue);
        dictEmailView = (TextView) findViewById(R.id.tvDictEmail);
        dictNoteAreaView = (TextView) findViewById(R.id.tvDictNoteArea);
        langWordIcon = (ImageView) findViewById(R.id.ivDictLangWrd);
        langTranIcon = (ImageView) findViewById(R.id.ivDictLangTran);
        langWordView = (TextView) findViewById(R.id.tvDictLangWrdValue);
        langTranView = (TextView) findViewById(R.id.tvDictLangTranValue);
        countView = (TextView) findViewById(R.id.tvDictCountValue);
        progressView = (TextView) findViewById(R.id.tvDictProgressValue);
        processView = (TextView) findViewById(R.id.tvDictProcessValue);
        difficultView = (TextView) findViewById(R.id.tvDictDifficultValue);
        methodView = (TextView) findViewById(R.id.tvDictMethodValue);
        foulView = (TextView) findViewById(R.id.tvDictFoulValue);
        queueView = (TextView) findViewById(R.id.tvDictQueueValue);
        oldView = (TextView) findViewById(R.id.tvDictOldValue);
        rootLayout = (RelativeLayout) findViewById(R.id.rlAboutDict);
        titleView = (TextView) findViewById(R.id.tvAboutDictTitle);
        nameView = (TextView) findViewById(R.id.tvAboutDictName);
        versionView = (TextView) findViewById(R.id.tvAboutDictVersion);
        catalogView = (TextView) findViewById(R.id.tvDictCatalog);
        authorView = (TextView) findViewById(R.id.tvAuthorDict);
        webView = (TextView) findViewById(R.id.tvDictWeb);
        emailView = (TextView) findViewById(R.id.tvAboutDictEmail);
        langWordLabel = (TextView) findViewById(R.id.tvDictLangWrd);
        langTranLabel = (TextView) findViewById(R.id.tvDictLangTran);
        countLabel = (TextView) findViewById(R.id.tvDictCount);
        progressLabel = (TextView) findViewById(R.id.tvDictProgress);
        processLabel = (TextView) findViewById(R.id.tvDictProcess);
        difficultLabel = (TextView) findViewById(R.id.tvDictDifficult);
        methodLabel = (TextView) findViewById(R.id.tvDictMethod);
        foulLabel = (TextView) findViewById(R.id.tvDictFoul);
        queueLabel = (TextView) findViewById(R.id.tvDictQueue);
        oldLabel = (TextView) findViewById(R.id.tvDictOld);
        noteView = (TextView) findViewById(R.id.tvDictNote);

        // The screen title uses titleColor and has no shadow, unlike the labels below.
        titleView.setTextColor(getResources().getColor(ThemeColors.titleColor));

        nameView.setTextColor(getResources().getColor(ThemeColors.textColor));
        nameView.setShadowLayer(1, 1, 1, getResources().getColor(ThemeColors.shadowColor));
        versionView.setTextColor(getResources().getColor(ThemeColors.textColor));
        versionView.setShadowLayer(1, 1, 1, getResources().getColor(ThemeColors.shadowColor));
        catalogView.setTextColor(getResources().getColor(ThemeColors.textColor));
        catalogView.setShadowLayer(1, 1, 1, getResources().getColor(ThemeColors.shadowColor));
        authorView.setTextColor(getResources().getColor(ThemeColors.textColor));
        authorView.setShadowLayer(1, 1, 1, getResources().getColor(ThemeColors.shadowColor));
        webView.setTextColor(getResources().getColor(ThemeColors.textColor));
        webView.setShadowLayer(1, 1, 1, getResources().getColor(ThemeColors.shadowColor));
        emailView.setTextColor(getResources().getColor(ThemeColors.textColor));
        emailView.setShadowLayer(1, 1, 1, getResources().getColor(ThemeColors.shadowColor));
        langWordLabel.setTextColor(getResources().getColor(ThemeColors.textColor));
        langWordLabel.setShadowLayer(1, 1, 1, getResources().getColor(ThemeColors.shadowColor));
        langTranLabel.setTextColor(getResources().getColor(ThemeColors.textColor));
        langTranLabel.setShadowLayer(1, 1, 1, getResources().getColor(ThemeColors.shadowColor));
        countLabel.setTextColor(getResources().getColor(ThemeColors.textColor));
        countLabel.setShadowLayer(1, 1, 1, getResources().getColor(ThemeColors.shadowColor));
        progressLabel.setTextColor(getResources().getColor(ThemeColors.textColor));
        progressLabel.setShadowLayer(1, 1, 1, getResources().getColor(ThemeColors.shadowColor));
        processLabel.setTextColor(getResources().getColor(ThemeColors.textColor));
        processLabel.setShadowLayer(1, 1, 1, getResources().getColor(ThemeColors.shadowColor));
        difficultLabel.setTextColor(getResources().getColor(ThemeColors.textColor));
        difficultLabel.setShadowLayer(1, 1, 1, getResources().getColor(ThemeColors.shadowColor));
        methodLabel.setTextColor(getResources().getColor(ThemeColors.textColor));
        methodLabel.setShadowLayer(1, 1, 1, getResources().getColor(ThemeColors.shadowColor));
        foulLabel.setTextColor(getResources().getColor(ThemeColors.textColor));
        foulLabel.setShadowLayer(1, 1, 1, getResources().getColor(ThemeColors.shadowColor));
        queueLabel.setTextColor(getResources().getColor(ThemeColors.textColor));
        queueLabel.setShadowLayer(1, 1, 1, getResources().getColor(ThemeColors.shadowColor));
        oldLabel.setTextColor(getResources().getColor(ThemeColors.textColor));
        oldLabel.setShadowLayer(1, 1, 1, getResources().getColor(ThemeColors.shadowColor));
        noteView.setTextColor(getResources().getColor(ThemeColors.textColor));
        noteView.setShadowLayer(1, 1, 1, getResources().getColor(ThemeColors.shadowColor));

        // The dictionary name and the note area get textColor without a shadow. Website and email
        // use linkColor for both plain and link text.
        dictNameView.setTextColor(getResources().getColor(ThemeColors.textColor));
        dictVersionView.setTextColor(getResources().getColor(ThemeColors.textColor));
        dictVersionView.setShadowLayer(1, 1, 1, getResources().getColor(ThemeColors.shadowColor));
        dictCatalogView.setTextColor(getResources().getColor(ThemeColors.textColor));
        dictCatalogView.setShadowLayer(1, 1, 1, getResources().getColor(ThemeColors.shadowColor));
        dictAuthorView.setTextColor(getResources().getColor(ThemeColors.textColor));
        dictAuthorView.setShadowLayer(1, 1, 1, getResources().getColor(ThemeColors.shadowColor));
        dictWebView.setTextColor(getResources().getColor(ThemeColors.linkColor));
        dictWebView.setLinkTextColor(getResources().getColor(ThemeColors.linkColor));
        dictEmailView.setTextColor(getResources().getColor(ThemeColors.linkColor));
        dictEmailView.setLinkTextColor(getResources().getColor(ThemeColors.linkColor));
        langWordView.setTextColor(getResources().getColor(ThemeColors.textColor));
        langWordView.setShadowLayer(1, 1, 1, getResources().getColor(ThemeColors.shadowColor));
        langTranView.setTextColor(getResources().getColor(ThemeColors.textColor));
        langTranView.setShadowLayer(1, 1, 1, getResources().getColor(ThemeColors.shadowColor));
        countView.setTextColor(getResources().getColor(ThemeColors.textColor));
        countView.setShadowLayer(1, 1, 1, getResources().getColor(ThemeColors.shadowColor));
        progressView.setTextColor(getResources().getColor(ThemeColors.textColor));
        progressView.setShadowLayer(1, 1, 1, getResources().getColor(ThemeColors.shadowColor));
        processView.setTextColor(getResources().getColor(ThemeColors.textColor));
        processView.setShadowLayer(1, 1, 1, getResources().getColor(ThemeColors.shadowColor));
        difficultView.setTextColor(getResources().getColor(ThemeColors.textColor));
        difficultView.setShadowLayer(1, 1, 1, getResources().getColor(ThemeColors.shadowColor));
        methodView.setTextColor(getResources().getColor(ThemeColors.textColor));
        methodView.setShadowLayer(1, 1, 1, getResources().getColor(ThemeColors.shadowColor));
        foulView.setTextColor(getResources().getColor(ThemeColors.textColor));
        foulView.setShadowLayer(1, 1, 1, getResources().getColor(ThemeColors.shadowColor));
        queueView.setTextColor(getResources().getColor(ThemeColors.textColor));
        queueView.setShadowLayer(1, 1, 1, getResources().getColor(ThemeColors.shadowColor));
        oldView.setTextColor(getResources().getColor(ThemeColors.textColor));
        oldView.setShadowLayer(1, 1, 1, getResources().getColor(ThemeColors.shadowColor));
        dictNoteAreaView.setTextColor(getResources().getColor(ThemeColors.textColor));

        // Same mapping as the about screen: 1 grey, 2 blue, 3 pink, and anything else the default
        // background.
        switch (AppVariables.theme) {
            case 1:
                rootLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.bxsplash_grey_bg));

                break;
            case 2:
                rootLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.bxsplash_blue_bg));

                break;
            case 3:
                rootLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.bxsplash_pink_bg));

                break;
            default:
                rootLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.bxsplash_bg));
                break;
        }

        // Only the name, author and note take the app's shared typeface; every other view keeps
        // the layout's font.
        dictNameView.setTypeface(AppVariables.typeface);
        dictAuthorView.setTypeface(AppVariables.typeface);
        dictNoteAreaView.setTypeface(AppVariables.typeface);

        // Display translate method label
        switch (methodId) {
            // The values map as 1 mosaic, 2 spelling, 3 text and 0 variant. There is no default
            // branch, so any other id leaves the label unchanged.
            case 1:
                methodView.setText(getString(R.string.mi_mosaic));
                break;
            case 2:
                methodView.setText(getString(R.string.mi_spelling));
                break;
            case 3:
                methodView.setText(getString(R.string.mi_text));
                break;
            case 0:
                methodView.setText(getString(R.string.mi_variant));
                break;
        }

        // Check if data available
        if (listId > -1 && listId < AppVariables.groupList.size()) {
            // A valid position is shown straight from the in-memory list without touching the
            // task. For example, listId 2 with five groups shows entry 2, while listId 5 falls
            // through to the next branch.
            showDict(AppVariables.groupList.get(listId));
        } else if (AppVariables.currentDict != null) {
            // A null bundle means a fresh start rather than a recreation, and only then may a load
            // be started.
            if (savedInstanceState == null) {
                // If not exists
                if (loadTask == null) {
                    // Create new
                    loadTask = new DictLoadTask();
                    // The task is created once and kept in the static field, so a recreated
                    // activity can find it. An AsyncTask can be executed only while PENDING, which
                    // is why the status is checked before execute. A task already RUNNING or
                    // FINISHED from an earlier instance is not started again.
                    loadTask.owner = this;
                }
                // If not work yet
                if (loadTask.getStatus() == AsyncTask.Status.PENDING) {
                    // Start loading
                    loadTask.execute();

                }
            } else {
                // On recreation the last loaded result is shown at once. If the earlier load has
                // not finished, shownDict may still be null, which showDict ignores.
                showDict(AppVariables.shownDict);
            }
            // The owner is re-pointed at this instance in every currentDict path, so a load
            // started by a destroyed instance writes into the live views when it finishes.
            if (loadTask != null) {
                loadTask.owner = this;
            }
        }

    }

    /**
     * Displays dict details with TextView's
     *
     * @param dict to present
     */
    public void showDict(Settings dict) {
        // A null dictionary leaves every view as it was.
        if (dict != null) {
            dictNameView.setText(dict.label);
            dictVersionView.setText(dict.version);
            dictCatalogView.setText(dict.catalog);
            dictAuthorView.setText(dict.author);
            dictWebView.setText(dict.website);
            dictEmailView.setText(dict.email);
            dictNoteAreaView.setText(dict.summary);
            // wordLangFlag and translationLangFlag are passed as drawable resource ids.
            langWordIcon.setImageResource(dict.wordLangFlag);
            langTranIcon.setImageResource(dict.translationLangFlag);
            langWordView.setText(dict.wordLangName);
            langTranView.setText(dict.translationLangName);
            // Counts are turned into strings first, because setText with an int would treat the
            // number as a string resource id.
            countView.setText(String.valueOf(dict.wordCount));
            progressView.setText(String.valueOf(dict.learnedCount));
            processView.setText(String.valueOf(dict.inProgressCount));
            difficultView.setText(String.valueOf(dict.difficultCount));
            foulView.setText(String.valueOf(dict.dueCount));
            queueView.setText(String.valueOf(dict.laterCount));
            oldView.setText(String.valueOf(dict.reviewCount));
        }

    }

    /**
     * Async task for loading dict details
     */
    public static class DictLoadTask extends AsyncTask<Void, Void, Integer> {
        /**
         * Set when the task is created and replaced whenever a new activity instance takes it
         * over. Background work reads it once, and onPostExecute calls showDict on it.
         */
        public AboutDict owner;
        /**
         * These hold -1 until doInBackground copies the owner's values at the start of its run.
         */
        public int dictId = -1;
        public int methodId = -1;

        @Override
        public void onPreExecute() {
            // Does nothing beyond the base class, so the screen shows no loading indicator.
            super.onPreExecute();
        }

        @Override
        public Integer doInBackground(Void... params) {
            try {
                // A local copy ensures the null check and both field reads use the same instance,
                // even if onCreate re-points owner meanwhile.
                AboutDict current = owner;
                // If owner not available
                if (current == null) return -1;
                // Get info from owner
                dictId = current.dictId;
                methodId = current.methodId;
            } catch (Exception e) {
                e.printStackTrace();
                return -1;
            }
            // Load dict with all dependency
            AppVariables.shownDict = AppVariables.dbHelper.loadDictionary(dictId, methodId, AppVariables.currentMethod.passScore, AppVariables.currentMethod.difficultErrorCount);
            // A result of 1 tells onPostExecute that shownDict has been written.
            return 1;
        }

        @Override
        public void onPostExecute(Integer result) {
            // onPostExecute runs on the UI thread and is skipped once the task is cancelled. A
            // result of -1 leaves the views as they were.
            super.onPostExecute(result);
            // Errors thrown while showing the result, such as from a null owner, are logged and
            // swallowed.
            if (result == 1) try {
                owner.showDict(AppVariables.shownDict);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /* (non-Javadoc)
     * @see android.app.Activity#onBackPressed()
     */
    @Override
    public void onBackPressed() {
        // The base implementation finishes the activity, and the task is then dealt with.
        super.onBackPressed();
        // Stop loading if process running
        if (loadTask != null) loadTask.cancel(false);
        // Clearing the static field means the next launch creates a fresh task. cancel(false) does
        // not interrupt a load already running, so shownDict may still be written, but the result
        // is not shown.
        loadTask = null;
    }

}
