/*
 * Shows and edits the sound settings of one dictionary's two languages (word language at index 0,
 * translation language at index 1), and imports or deletes a sound library catalog built from a
 * ".sae" file. Every widget listener changes a field of langSettings and passes the new value to
 * writeInt, writeString or writeBoolean under a key that ends in the selected language id. Imports
 * and deletes go through startStep, which opens a ProgressDialog and runs the static
 * SoundLangTask. That task parses the file, inserts one bx_lang_catalog row per index entry inside
 * a database transaction, and reports back through its owner field. The static currentTask
 * outlives activity recreation: onCreate reattaches it, and onSaveInstanceState and
 * onRestoreInstanceState carry the dialog state across. The updatingViews flag stops listeners
 * from writing back while loadSettingsIntoViews fills the widgets.
 */
package com.lorronia.bxla.activity.service;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import app.settings.Settings;
import app.filepicker.FilePickerDialog;
import app.filepicker.RegexFileFilter;
import app.style.TextStyle;
import app.ui.theme.ThemeColors;
import app.ui.ScalableActivity;

import com.lorronia.bxla.AppVariables;
import com.lorronia.bxla.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class SoundLang extends ScalableActivity implements View.OnClickListener, AdapterView.OnItemSelectedListener,
        CompoundButton.OnCheckedChangeListener, SeekBar.OnSeekBarChangeListener {
    /**
     * Path of the chosen .sae file. The task reads it once at start, it is saved and restored with
     * the instance state, and onPostExecute puts it back into libEdit after a successful import or
     * delete.
     */
    public String fileName = "";
    /**
     * Static, so a running import survives activity recreation; onCreate points its owner at the
     * new instance, and cancelTask sets it back to null.
     */
    public static SoundLangTask currentTask;
    /**
     * Copies of the dialog's progress, indeterminate flag and message, kept so they can be written
     * to the Bundle and reapplied after recreation.
     */
    public Integer progressValue = 0;
    public String progressMessage = "";
    public Boolean progressIndeterminate = false;
    /**
     * True from showProgressDialog until dismissProgress; while it is true, onSwipeLeft does not
     * close the screen.
     */
    public Boolean progressShowing = false;
    public ProgressDialog progressDialog;

    /**
     * Last step passed to startStep. onRestoreInstanceState reopens the dialog only for steps of
     * 10 or more.
     */
    public int currentStep = 0;

    // Views

    public LinearLayout langLayout;
    public TextView titleView;
    public RelativeLayout soundLayout, catalogLayout, libLayout, ttsLayout;
    public Spinner languageSpinner;
    public CheckBox jobCheck, exampleCheck;
    public Spinner catalogOrderSpinner, libOrderSpinner, ttsOrderSpinner;
    public EditText catalogEdit, libEdit;
    public Spinner ttsSpinner;
    public SeekBar catalogVolumeBar, libVolumeBar, ttsPitchBar, ttsSpeedBar;
    public Button catalogButton, libButton, libClearButton, catalogClearButton;

    /**
     * Set while loadSettingsIntoViews fills the widgets, so the callbacks fired by setChecked,
     * setSelection and setProgress return without writing anything.
     */
    public boolean updatingViews = false;
    /**
     * Dictionary id from groupList or currentDict; it forms the key under which the selected
     * language index is stored.
     */
    public int dictId = -1;
    public int listId = -1;
    /**
     * Kept within 0..1 and used as the index into langIds, langNames and langFlags.
     */
    public int selectedLangIndex = 0;
    /**
     * Stay -1 when neither an intent list entry nor currentDict supplies the languages.
     */
    public int[] langIds = new int[]{-1, -1};
    public String[] langNames = new String[]{"", ""};
    public int[] langFlags = new int[]{-1, -1};
    /**
     * Element langIds[selectedLangIndex] - 1 of AppVariables.langSoundSettings. Listeners change
     * its fields in place and then persist them; for example, language id 3 uses element 2.
     */
    public TextStyle langSettings;

    @Override
    public void onClick(View v) {
        // Ignores clicks while views are being filled. It then cancels any task and closes any
        // dialog before acting, so each button starts from a fresh currentTask.
        if (updatingViews) {
            return;
        }
        cancelTask(10);

        switch (v.getId()) {
            case R.id.btCatalog:
                // When storage is not writable, only the step-69 dialog opens; startStep runs no
                // task for 69.
                if (!AppVariables.isStorageWritable()) {
                    startStep(69);
                    return;
                }
                try {
                    if (catalogEdit.getText().toString() == null) {
                        break;
                    }
                    // Opens at the current catalog path in directory-only mode. The chosen folder
                    // goes into catalogEdit, whose TextWatcher then stores it.
                    FilePickerDialog fileDialog = new FilePickerDialog(this, catalogEdit.getText().toString(), null);
                    fileDialog.mode = "Directory only";
                    fileDialog.filter = new RegexFileFilter(fileDialog, fileDialog.mode);
                    fileDialog.listener = new FilePickerDialog.OnFileSelectedListener() {
                        @Override
                        public void onFileSelected(String wFileName) {
                            catalogEdit.setText(wFileName);
                        }
                    };
                    fileDialog.accessDeniedMessage = this.getString(R.string.access_denied);
                    fileDialog.fileIcon = this.getResources().getDrawable(R.drawable.file);
                    fileDialog.folderIcon = this.getResources().getDrawable(R.drawable.folder2);
                    fileDialog.show();
                } catch (Exception ignored) {
                    startStep(48);
                }
                break;
            case R.id.btCatalogClear:
                // The step-130 confirmation opens only when a catalog path is set; its delete
                // button clears the field.
                if (catalogEdit.getText().length() > 0)
                    startStep(130);
                break;
            case R.id.btLib:
                // Cleared before picking, so a picker closed without a choice leaves no earlier
                // file for the task.
                fileName = "";
                if (!AppVariables.isStorageWritable()) {
                    startStep(69);
                    return;
                }
                try {
                    // Unlike the catalog picker, the current library path goes in the third
                    // constructor argument and the filter accepts only names ending in .sae.
                    FilePickerDialog fileDialog = new FilePickerDialog(this, null, libEdit.getText().toString());
                    fileDialog.mode = ".*\\.sae";
                    fileDialog.filter = new RegexFileFilter(fileDialog, fileDialog.mode);
                    fileDialog.listener = new FilePickerDialog.OnFileSelectedListener() {
                        @Override
                        public void onFileSelected(String wFileName) {
                            // Clearing libEdit also stores an empty library path through its
                            // watcher. startStep(11) then imports the file, and on success
                            // onPostExecute puts fileName back into the field, which stores it
                            // again.
                            fileName = wFileName;
                            libEdit.setText("");
                            startStep(11);
                        }
                    };
                    fileDialog.accessDeniedMessage = this.getString(R.string.access_denied);
                    fileDialog.fileIcon = this.getResources().getDrawable(R.drawable.file);
                    fileDialog.saeIcon = this.getResources().getDrawable(R.drawable.filesae);
                    fileDialog.folderIcon = this.getResources().getDrawable(R.drawable.folder2);
                    fileDialog.show();
                } catch (Exception ignored) {
                    startStep(48);
                }
                break;
            case R.id.btLibClear:
                // The step-120 confirmation's delete button clears the library path and runs step
                // 12, which deletes the language's catalog rows.
                if (libEdit.getText().length() > 0)
                    startStep(120);
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Any exception during setup cancels and detaches the shared task and closes the activity,
        // instead of leaving a half-built screen.
        try {
            setContentView(R.layout.lang_sound);

            // Makes the hardware volume keys adjust the music stream while this screen is shown.
            setVolumeControlStream(AudioManager.STREAM_MUSIC);

            // Views

            langLayout = (LinearLayout) findViewById(R.id.LLLang);
            titleView = (TextView) findViewById(R.id.tvLangTitle);
            soundLayout = (RelativeLayout) findViewById(R.id.RLSound);
            catalogLayout = (RelativeLayout) findViewById(R.id.RLSoundCatalog);
            libLayout = (RelativeLayout) findViewById(R.id.RLSoundLib);
            ttsLayout = (RelativeLayout) findViewById(R.id.RLSoundTTS);
            langLayout.setBackgroundColor(getResources().getColor(ThemeColors.buttonTextColor));
            titleView.setBackgroundColor(getResources().getColor(ThemeColors.dividerColor));
            soundLayout.setBackgroundColor(getResources().getColor(ThemeColors.buttonColor));
            catalogLayout.setBackgroundColor(getResources().getColor(ThemeColors.buttonTextColor));
            libLayout.setBackgroundColor(getResources().getColor(ThemeColors.buttonColor));
            ttsLayout.setBackgroundColor(getResources().getColor(ThemeColors.buttonTextColor));
            languageSpinner = (Spinner) findViewById(R.id.spLang);
            jobCheck = (CheckBox) findViewById(R.id.cbSoundJob);
            jobCheck.setOnCheckedChangeListener(this);
            exampleCheck = (CheckBox) findViewById(R.id.cbSoundExample);
            exampleCheck.setOnCheckedChangeListener(this);
            catalogOrderSpinner = (Spinner) findViewById(R.id.spCatalogOrder);
            catalogOrderSpinner.setOnItemSelectedListener(this);
            libOrderSpinner = (Spinner) findViewById(R.id.spLibOrder);
            libOrderSpinner.setOnItemSelectedListener(this);
            ttsOrderSpinner = (Spinner) findViewById(R.id.spTTSOrder);
            ttsOrderSpinner.setOnItemSelectedListener(this);
            catalogEdit = (EditText) findViewById(R.id.edCatalog);
            catalogEdit.addTextChangedListener(new TextWatcher() {
                @Override
                public void afterTextChanged(Editable s) {
                    // Writes only when the text differs from the stored path. The watcher does not
                    // check updatingViews, so this comparison is what stops loadSettingsIntoViews
                    // from writing the value it just loaded.
                    if (!langSettings.catalogPath.equals(catalogEdit.getText().toString())) {
                        langSettings.catalogPath = catalogEdit.getText().toString();
                        writeString("p_sound_catalog_lang" + langIds[selectedLangIndex], langSettings.catalogPath);
                    }
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }
            });
            libEdit = (EditText) findViewById(R.id.edLib);
            libEdit.addTextChangedListener(new TextWatcher() {
                @Override
                public void afterTextChanged(Editable s) {
                    // Same compare-then-write rule as the catalog field. Clearing the field, as
                    // onFileSelected and the step-120 button do, stores an empty path.
                    if (!langSettings.libPath.equals(libEdit.getText().toString())) {
                        langSettings.libPath = libEdit.getText().toString();
                        writeString("p_sound_lib_lang" + langIds[selectedLangIndex], langSettings.libPath);
                    }
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }
            });
            ttsSpinner = (Spinner) findViewById(R.id.spTTS);
            ttsSpinner.setOnItemSelectedListener(this);
            catalogVolumeBar = (SeekBar) findViewById(R.id.sbCatalogVolume);
            catalogVolumeBar.setOnSeekBarChangeListener(this);
            libVolumeBar = (SeekBar) findViewById(R.id.sbLibVolume);
            libVolumeBar.setOnSeekBarChangeListener(this);
            ttsPitchBar = (SeekBar) findViewById(R.id.sbTTSPitch);
            ttsPitchBar.setOnSeekBarChangeListener(this);
            ttsSpeedBar = (SeekBar) findViewById(R.id.sbTTSSpeed);
            ttsSpeedBar.setOnSeekBarChangeListener(this);
            catalogButton = (Button) findViewById(R.id.btCatalog);
            catalogButton.setOnClickListener(this);
            libButton = (Button) findViewById(R.id.btLib);
            libButton.setOnClickListener(this);
            libClearButton = (Button) findViewById(R.id.btLibClear);
            libClearButton.setOnClickListener(this);
            catalogClearButton = (Button) findViewById(R.id.btCatalogClear);
            catalogClearButton.setOnClickListener(this);

            // Languages

            listId = getIntent().getIntExtra("list_id", -1);

            if (listId > -1 && listId < AppVariables.groupList.size()) {
                dictId = AppVariables.groupList.get(listId).id;
                langIds[0] = AppVariables.groupList.get(listId).wordLangId;
                langIds[1] = AppVariables.groupList.get(listId).translationLangId;
                langNames[0] = AppVariables.groupList.get(listId).wordLangName;
                langNames[1] = AppVariables.groupList.get(listId).translationLangName;
                langFlags[0] = AppVariables.groupList.get(listId).wordLangFlag;
                langFlags[1] = AppVariables.groupList.get(listId).translationLangFlag;
            } else if (AppVariables.currentDict != null) {
                Settings cachedGroup = AppVariables.currentDict;
                dictId = cachedGroup.id;
                langIds[0] = cachedGroup.wordLangId;
                langIds[1] = cachedGroup.translationLangId;
                langNames[0] = cachedGroup.wordLangName;
                langNames[1] = cachedGroup.translationLangName;
                langFlags[0] = cachedGroup.wordLangFlag;
                langFlags[1] = cachedGroup.translationLangFlag;
            }

            // The stored choice is clamped to 0 or 1 because only two languages exist; a stored 5
            // becomes 1.
            selectedLangIndex = readInt("p_sound_selection_dict" + Integer.toString(dictId), 0);
            if (selectedLangIndex < 0) {
                selectedLangIndex = 0;
            }
            if (selectedLangIndex > 1) {
                selectedLangIndex = 1;
            }

            // The adapter draws both the name and the flag of each of the two languages.
            ArrayAdapter<String> adapterLang = new LangListAdapter(this, R.layout.lang_list_item, langNames);

            languageSpinner.setAdapter(adapterLang);
            languageSpinner.setSelection(selectedLangIndex);
            // The listener is added after setSelection. The spLang case also ignores a position
            // equal to selectedLangIndex, so the initial selection does not rewrite settings.
            languageSpinner.setOnItemSelectedListener(this);
            // Must be assigned before loadSettingsIntoViews, which reads every field from it.
            langSettings = AppVariables.langSoundSettings.get(langIds[selectedLangIndex] - 1);

            loadSettingsIntoViews();

            // A task started before recreation keeps running; pointing it at this instance sends
            // its progress and result to the new dialog.
            if (currentTask != null) {
                currentTask.owner = this;
            }

            // Storage permission is requested at runtime only on Android 6.0 and later.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                AppVariables.requestStoragePermission(this);
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (currentTask != null) {
                currentTask.cancel(false);
                currentTask.owner = null;
                currentTask = null;
            }
            finish();
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        // Ignores the selections that loadSettingsIntoViews triggers. Each case below writes only
        // when the position differs from the stored value.
        if (updatingViews) {
            return;
        }
        switch (parent.getId()) {
            case R.id.spLang:
                if (selectedLangIndex != pos) {
                    // Switching language stores the choice for this dictionary, swaps langSettings
                    // to the other language's object, and refreshes every widget from it.
                    selectedLangIndex = pos;
                    writeInt("p_sound_selection_dict" + Integer.toString(dictId), selectedLangIndex);
                    langSettings = AppVariables.langSoundSettings.get(langIds[selectedLangIndex] - 1);
                    loadSettingsIntoViews();
                }
                break;
            case R.id.spCatalogOrder:
                // Order spinners store the selected position itself as the setting.
                if (langSettings.catalogOrder != pos) {
                    langSettings.catalogOrder = pos;
                    writeInt("p_sound_catalog_order_lang" + langIds[selectedLangIndex], langSettings.catalogOrder);
                }
                break;
            case R.id.spLibOrder:
                if (langSettings.libOrder != pos) {
                    langSettings.libOrder = pos;
                    writeInt("p_sound_lib_order_lang" + langIds[selectedLangIndex], langSettings.libOrder);
                }
                break;
            case R.id.spTTSOrder:
                if (langSettings.ttsOrder != pos) {
                    langSettings.ttsOrder = pos;
                    writeInt("p_sound_tts_order_lang" + langIds[selectedLangIndex], langSettings.ttsOrder);
                }
                break;
            case R.id.spTTS:
                if (langSettings.ttsLocaleIndex != pos) {
                    langSettings.ttsLocaleIndex = pos;
                    // The spinner position indexes R.array.p_sound_tts_value, so that array's
                    // order must match the spinner's entries.
                    String[] langs = getResources().getStringArray(R.array.p_sound_tts_value);
                    // The index is kept in ttsLocaleIndex and the matching value string in ttsLocale.
                    // An index outside the value array stores "".
                    langSettings.ttsLocale = (pos < langs.length && pos >= 0) ? langs[pos] : "";
                    writeString("p_sound_tts_lang" + langIds[selectedLangIndex], langSettings.ttsLocale);
                }
                break;
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int value, boolean fromUser) {
        // Fires for programmatic setProgress as well as for user drags; the updatingViews check
        // keeps loading from causing writes.
        if (updatingViews) {
            return;
        }
        switch (seekBar.getId()) {
            case R.id.sbCatalogVolume:
                // The SeekBar value is stored as is, in whatever range the layout gives the bar.
                if (langSettings.catalogVolume != value) {
                    langSettings.catalogVolume = value;
                    writeInt("p_sound_catalog_volume_lang" + langIds[selectedLangIndex], langSettings.catalogVolume);
                }
                break;
            case R.id.sbLibVolume:
                if (langSettings.libVolume != value) {
                    langSettings.libVolume = value;
                    writeInt("p_sound_lib_volume_lang" + langIds[selectedLangIndex], langSettings.libVolume);
                }
                break;
            case R.id.sbTTSPitch:
                if (langSettings.ttsPitch != value) {
                    langSettings.ttsPitch = value;
                    writeInt("p_sound_tts_pitch_lang" + langIds[selectedLangIndex], langSettings.ttsPitch);
                }
                break;
            case R.id.sbTTSSpeed:
                if (langSettings.ttsSpeed != value) {
                    langSettings.ttsSpeed = value;
                    writeInt("p_sound_tts_speed_lang" + langIds[selectedLangIndex], langSettings.ttsSpeed);
                }
                break;
        }
    }

    @Override
    public void onSwipeDown(float f, float f2) {
    }

    @Override
    public void onSwipeLeft(float f, float f2) {
        // Left swipe closes the screen only when no dialog is showing, and it cancels any task
        // first.
        if (!progressShowing && currentStep >= 0) {
            cancelTask(10);
            finish();
        }
    }

    @Override
    public void onSwipeRight(float f, float f2) {
    }

    @Override
    public void onSwipeUp(float f, float f2) {
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        fileName = savedInstanceState.getString("FILENAME");
        currentStep = savedInstanceState.getInt("step_operation");
        progressShowing = savedInstanceState.getBoolean("pd_flag");
        progressIndeterminate = savedInstanceState.getBoolean("pdStatus");
        progressValue = savedInstanceState.getInt("pdProgress");
        progressMessage = savedInstanceState.getString("pdMessage");
        // The dialog is rebuilt from the saved step. Saved progress and indeterminate state are
        // applied only for step 11; for example, an import saved at 40 reopens at 40 with a
        // determinate bar.
        if (progressShowing && currentStep >= 10) {
            showProgressDialog(currentStep);
            if (currentStep == 11 && progressDialog != null) {
                progressDialog.setIndeterminate(progressIndeterminate);
                progressDialog.setProgress(progressValue);
            }
            // A non-empty saved message replaces the default text that showProgressDialog set for
            // the step.
            if (progressMessage.length() > 0) {
                progressDialog.setMessage(progressMessage);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("FILENAME", fileName);
        outState.putInt("step_operation", currentStep);
        outState.putBoolean("pd_flag", progressShowing);
        // Real progress is captured only for a visible step-11 dialog; every other case saves 0
        // and not indeterminate.
        if (progressDialog == null || !progressShowing || currentStep != 11) {
            progressValue = 0;
            progressIndeterminate = false;
        } else {
            progressValue = progressDialog.getProgress();
            progressIndeterminate = progressDialog.isIndeterminate();
        }
        outState.putBoolean("pdStatus", progressIndeterminate);
        outState.putInt("pdProgress", progressValue);
        outState.putString("pdMessage", progressMessage);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Cancels the task after the default back handling has started closing the activity.
        cancelTask(10);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Same pattern as the spinners: ignore loads, then write only on a real change.
        if (updatingViews) {
            return;
        }
        switch (buttonView.getId()) {
            case R.id.cbSoundExample:
                if (isChecked != langSettings.exampleSoundEnabled) {
                    langSettings.exampleSoundEnabled = isChecked;
                    writeBoolean("p_sound_example_lang" + langIds[selectedLangIndex], langSettings.exampleSoundEnabled);
                }
                break;
            case R.id.cbSoundJob:
                if (isChecked != langSettings.wordSoundEnabled) {
                    langSettings.wordSoundEnabled = isChecked;
                    writeBoolean("p_sound_job_lang" + langIds[selectedLangIndex], langSettings.wordSoundEnabled);
                }
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closes the dialog window with the activity. The static task is not cancelled here, so a
        // recreated activity can pick it up in onCreate.
        dismissProgress();
    }

    /**
     * Steps of 10 or more get a dialog. Steps 120, 130 and 69 are dialog-only; any other step,
     * including 48, runs SoundLangTask with the step as its parameter.
     */
    public void startStep(int step) {
        if (step >= 10) {
            showProgressDialog(step);
        }

        if (step == 120 || step == 130 || step == 69) {
            /* Do nothing */
        } else {
            // Reuses currentTask when it exists. Since an AsyncTask runs only once, execute is
            // called only while it is PENDING; callers reset currentTask with cancelTask first, as
            // onClick and the step-120 button do.
            if (currentTask == null) {
                currentTask = new SoundLangTask();
                currentTask.owner = this;
            }
            if (currentTask.getStatus() == AsyncTask.Status.PENDING) {
                currentTask.execute(step);
            }
        }

        // Recorded even for dialog-only steps, so a saved state reopens the same dialog.
        currentStep = step;
    }

    /**
     * Static, so the task holds the activity only through owner. The result is the step number on
     * success and -1 on any failure or cancellation.
     */
    public static class SoundLangTask extends AsyncTask<Integer, Integer, Integer> {
        public SoundLang owner;
        public String langFileName;
        public int langId = -1;

        @Override
        public Integer doInBackground(Integer... params) {

            int result;
            // Initialisation

            try {
                // Language id and file name are copied once at start, so later changes on the
                // screen do not affect a running import.
                if (owner != null) {
                    langId = owner.langIds[owner.selectedLangIndex];
                    langFileName = owner.fileName;
                }
            } catch (Exception e) {
                e.printStackTrace();
                return -1;
            }

            // langIds hold 1-based positions in langSoundSettings, so only 1..size can be imported.
            if (langId > AppVariables.langSoundSettings.size() || langId < 1) {
                return -1;
            }

            switch (params[0]) {
                case 11:
                    if (isCancelled()) {
                        return -1;
                    }
                    publishProgress(0, 1);
                    // The first publishProgress switches the dialog to a determinate bar at 1
                    // percent; an empty file name then fails.
                    if (langFileName.length() == 0) {
                        return -1;
                    }
                    File saeFile = new File(langFileName);
                    // Files of 16 bytes or less are rejected, since the fixed header alone takes
                    // 16 bytes.
                    if (saeFile.length() <= 16) {
                        return -1;
                    }
                    InputStream saeStream = null;
                    try {
                        if (isCancelled()) {
                            return -1;
                        }
                        publishProgress(1, 5);
                        saeStream = new BufferedInputStream(new FileInputStream(saeFile));

                        // Prechecking

                        ByteBuffer byteBuffer = ByteBuffer.allocate(4);
                        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
                        byte[] saeArray = new byte[4];
                        saeStream.read(saeArray, 0, 4);
                        byteBuffer.put(saeArray);
                        ((Buffer) byteBuffer).position(0);
                        int contentOffset = byteBuffer.getInt();

                        saeStream.read(saeArray, 0, 4);
                        ((Buffer) byteBuffer).rewind();
                        byteBuffer.put(saeArray);
                        ((Buffer) byteBuffer).position(0);
                        int filesCount = byteBuffer.getInt();

                        saeArray = new byte[8];
                        saeStream.read(saeArray, 0, 8);
                        for (int i = 0; i < 8; i++) {
                            if (saeArray[i] != 0) {
                                return -1;
                            }
                        }

                        // Get offset for files index

                        byte[] smallArray = new byte[1];
                        byte[] subArray = new byte[4];
                        byte[] offsetArray = new byte[4];
                        ContentValues values = new ContentValues();

                        // Existing catalog rows for this language are deleted before the
                        // transaction begins, and then every entry is inserted inside one
                        // transaction.
                        AppVariables.dbHelper.deleteLanguageCatalog(langId);
                        AppVariables.dbHelper.db.beginTransaction();
                        for (int i = 0; i < filesCount; i = i + 1) {
                            // Each index entry is a 1-byte name length (read unsigned, 0..255),
                            // the name bytes decoded in the language's charset, then a 4-byte
                            // length and a 4-byte offset.
                            saeStream.read(smallArray, 0, 1);
                            int subArrayLength = smallArray[0] & 0xFF;
                            byte[] wordArray = new byte[subArrayLength];
                            saeStream.read(wordArray, 0, subArrayLength);
                            String wordFile = new String(wordArray, AppVariables.charsetForLanguage(langId));

                            // Reformat word
                            String wordString = wordFile.substring(0, subArrayLength - 4).replace('_', ' ').trim()
                                    .toLowerCase();

                            saeStream.read(subArray, 0, 4);
                            ((Buffer) byteBuffer).rewind();
                            byteBuffer.put(subArray);
                            ((Buffer) byteBuffer).position(0);
                            int subLength = byteBuffer.getInt();

                            saeStream.read(offsetArray, 0, 4);
                            ((Buffer) byteBuffer).rewind();
                            byteBuffer.put(offsetArray);
                            ((Buffer) byteBuffer).position(0);
                            // Stored offsets are relative to the header's base; a base of 1000 and
                            // an entry offset of 250 give file_offset 1250.
                            int offsetLength = byteBuffer.getInt() + contentOffset;

                            // Insert new recording
                            values.clear();
                            values.put("lang_id", Integer.valueOf(langId));
                            // Rows from this import always get catalog_type 1, together with the
                            // raw file name, length and absolute offset.
                            values.put("catalog_type", Integer.valueOf(1));
                            values.put("wrd", wordString);
                            values.put("file_name", wordFile);
                            values.put("file_len", Integer.valueOf(subLength));
                            values.put("file_offset", Integer.valueOf(offsetLength));
                            AppVariables.dbHelper.db.insert("bx_lang_catalog", null, values);

                            // On cancellation the transaction is ended without reaching
                            // commitTransaction.
                            if (isCancelled()) {
                                AppVariables.dbHelper.finishTransaction();
                                return -1;
                            }
                            // Progress runs from 5 to under 100 with message code 11; for example,
                            // 200 entries at i = 100 give 5 + 9500 / 200 = 52. With a count of 0
                            // the loop never runs, so there is no division by zero.
                            publishProgress(11, 5 + i * 95 / filesCount);
                        }

                        saeStream.close();
                        saeStream = null;
                        // Commit is reached only after every entry has been read and inserted.
                        AppVariables.dbHelper.commitTransaction();
                        result = 11;
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                        return -1;
                    } catch (IOException e) {
                        e.printStackTrace();
                        return -1;
                    } finally {
                        try {
                            if (saeStream != null) {
                                saeStream.close();
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        AppVariables.dbHelper.finishTransaction();
                    }
                    break;
                case 12:
                    // Step 12 only deletes this language's catalog rows; no file is read.
                    AppVariables.dbHelper.deleteLanguageCatalog(langId);
                    result = 12;
                    break;
                default:
                    result = -1;
            }

            return result;
        }

        @Override
        public void onPostExecute(final Integer ret) {
            super.onPostExecute(ret);

            // finishTransaction is called again here, whatever the result.
            AppVariables.dbHelper.finishTransaction();

            // AsyncTask does not call onPostExecute for a cancelled task, so these branches handle
            // only completed runs. Success closes the dialog and restores libEdit from fileName,
            // which the step-120 button has already set to "" before step 12.
            switch (ret) {
                case 12:
                case 11:
                    try {
                        owner.dismissProgress();
                        owner.libEdit.setText(owner.fileName);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
            }

            // On failure the dialog stays open with message 48 and a spinning bar, and only its
            // cancel button closes it.
            if (ret == -1) {
                try {
                    if (owner.progressDialog != null) {
                        owner.updateProgressMessage(48);

                        owner.progressDialog.setProgress(0);
                        owner.progressDialog.setIndeterminate(true);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
            try {
                if (owner.progressDialog != null) {
                    if (owner.progressDialog.getProgress() != progress[1]) {
                        if (owner.progressDialog.isIndeterminate()) {
                            owner.progressDialog.setIndeterminate(false);
                        }
                        if (progress[0] >= 0 && progress[0] <= 19) {
                            owner.updateProgressMessage(progress[0]);
                        }
                        owner.progressDialog.setProgress(progress[1]);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }
    }

    public void cancelTask(int minStep) {
        // Any value of 10 or more also closes the dialog. cancel(false) does not interrupt the
        // thread; the import stops at its next isCancelled check, and currentTask is cleared
        // either way.
        if (minStep >= 10) {
            dismissProgress();
        }
        if (currentTask != null) {
            currentTask.cancel(false);
        }
        currentTask = null;
    }

    public void dismissProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        // Resetting the copies means a later save does not reopen a dialog that was closed.
        progressValue = 0;
        progressIndeterminate = false;
        progressMessage = "";
        progressShowing = false;
    }

    public void loadSettingsIntoViews() {
        // Re-entry is ignored. The flag stays set until every widget is filled, so none of the
        // listeners write back.
        if (updatingViews) {
            return;
        }
        updatingViews = true;

        jobCheck.setChecked(langSettings.wordSoundEnabled);

        exampleCheck.setChecked(langSettings.exampleSoundEnabled);

        // Catalog order

        catalogOrderSpinner.setSelection(langSettings.catalogOrder);

        // Lib order

        libOrderSpinner.setSelection(langSettings.libOrder);

        // TTS order

        ttsOrderSpinner.setSelection(langSettings.ttsOrder);

        // Sound catalog path

        catalogEdit.setText(langSettings.catalogPath);

        // Library path

        libEdit.setText(langSettings.libPath);

        // TTS (Text to speech)

        ttsSpinner.setSelection(langSettings.ttsLocaleIndex);

        // Sound volume

        catalogVolumeBar.setProgress(langSettings.catalogVolume);

        // Sound volume

        libVolumeBar.setProgress(langSettings.libVolume);

        // Sound pitch

        ttsPitchBar.setProgress(langSettings.ttsPitch);

        // Sound speed

        ttsSpeedBar.setProgress(langSettings.ttsSpeed);

        updatingViews = false;
    }

    public void updateProgressMessage(int step) {
        if (progressDialog != null) {
            // Codes without a case keep the previous progressMessage, which is then shown again.
            switch (step) {
                case 0:
                    progressMessage = getString(R.string.dialog_message0);
                    break;
                case 1:
                    progressMessage = getString(R.string.dialog_message1);
                    break;
                case 11:
                    progressMessage = getString(R.string.dialog_message11);
                    break;
                case 12:
                    progressMessage = getString(R.string.dialog_message12);
                    break;
                case 48:
                    progressMessage = getString(R.string.dialog_message48);
                    break;
            }

            progressDialog.setMessage(progressMessage);
        }
    }

    public void showProgressDialog(int step) {
        // A new dialog is built for every call. Steps 11 and 12 use a 0..100 horizontal bar that
        // stays indeterminate until the first progress update.
        progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        switch (step) {
            case 11:
                progressDialog.setTitle(getString(R.string.dialog_title11));
                progressDialog.setMessage(getString(R.string.dialog_message11));
                progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                progressDialog.setMax(100);
                progressDialog.setIndeterminate(true);
                break;
            case 12:
                progressDialog.setTitle(getString(R.string.dialog_title12));
                progressDialog.setMessage(getString(R.string.dialog_message12));
                progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                progressDialog.setMax(100);
                progressDialog.setIndeterminate(true);
                break;
            case 69:
                progressDialog.setTitle(getString(R.string.dialog_message0));
                progressDialog.setMessage(getString(R.string.dialog_message69));
                break;
            case 120:
                progressDialog.setTitle(getString(R.string.dialog_title12));
                progressDialog.setMessage(getString(R.string.dialog_message120));
                // Button -1 is DialogInterface.BUTTON_POSITIVE. Delete clears the library file and
                // field and then runs step 12 on a fresh task.
                progressDialog.setButton(-1, getString(R.string.bt_delete), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        cancelTask(10);
                        fileName = "";
                        libEdit.setText("");
                        startStep(12);
                    }
                });
                break;
            case 130:
                progressDialog.setTitle(getString(R.string.dialog_title13));
                progressDialog.setMessage(getString(R.string.dialog_message130));
                // This delete only clears catalogEdit; its watcher stores the empty path, and no
                // task runs.
                progressDialog.setButton(-1, getString(R.string.bt_delete), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        cancelTask(10);
                        fileName = "";
                        catalogEdit.setText("");
                    }
                });
                break;
        }
        // Button -2 is BUTTON_NEGATIVE, added to every dialog; both it and closing the dialog any
        // other way cancel the task and clear the dialog state.
        progressDialog.setButton(-2, getString(R.string.bt_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                cancelTask(10);
            }
        });
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                cancelTask(10);
            }
        });
        progressDialog.show();
        progressShowing = true;
    }

    /**
     * Inner, not static, so it can read the activity's langNames and langFlags. The closed spinner
     * and its drop-down both use the same row layout.
     */
    public class LangListAdapter extends ArrayAdapter<String> {
        public LangListAdapter(Context context, int txtId, String[] textArray) {
            super(context, txtId, textArray);
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            return getCustomView(position, parent);
        }

        @Override
        public View getView(int pos, View cnvtView, ViewGroup prnt) {
            return getCustomView(pos, prnt);
        }

        public View getCustomView(int pos, ViewGroup prnt) {
            LayoutInflater inflater = getLayoutInflater();
            // A new row is inflated on every call, without reusing convertView.
            View view = inflater.inflate(R.layout.lang_list_item, prnt, false);

            TextView langNameView = (TextView) view.findViewById(R.id.tvLangName);
            langNameView.setText(langNames[pos]);

            ImageView langFlagView = (ImageView) view.findViewById(R.id.ivLangFlag);
            // The flag is set as a drawable resource id, which stays -1 when no language data was
            // found.
            langFlagView.setImageResource(langFlags[pos]);

            return view;
        }
    }
}
