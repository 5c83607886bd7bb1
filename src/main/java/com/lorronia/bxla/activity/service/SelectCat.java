/*
 * Shows one dictionary's header and its categories for a chosen training method, lets the user
 * tick categories, and runs statistic resets and review scheduling on them. Loading and
 * maintenance run in the static CategoryTask, and they form a chain. onCreate starts operation 1.
 * Its result calls refreshDictHeader(2), which starts operation 2. That result calls
 * rebuildCategoryList, which moves step to 3. Menu operations use codes 10–18 and 20–28 under a
 * progress dialog, and each ends by redrawing header and list. Results pass through AppVariables
 * (shownDict, catArray, groupList), while step, contextCatId and the dialog flag are saved across
 * recreation.
 */
package com.lorronia.bxla.activity.service;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import app.settings.CategoryRow;
import app.ui.theme.ThemeColors;
import app.ui.theme.ThemeStyles;
import app.ui.ScalableActivity;

import com.lorronia.bxla.AppVariables;
import com.lorronia.bxla.R;

import java.util.ArrayList;

/**
 *      SelectCat - Выбор категорий тренировки / Select categories of training
 */
public class SelectCat extends ScalableActivity {

  /**
   * Static so that a task still running when the activity is recreated keeps going; onCreate
   * points its act at the new instance. An AsyncTask executes only once, so cancelOperation nulls
   * this and runOperation creates a fresh one for each operation.
   */
  public static CategoryTask task = null;      // фоновый процесс выборки данных /background task load data
  public ProgressDialog progressDialog;        // дисплей состояния ожидания /progress dialog
  public Boolean pdShowing = false;            // флаг дисплея состояния ожидания /progress dialog is visible
  public LinearLayout llName;                  // заголовок: идентификатор словаря /dictionary name banner
  public ScrollView svCats;                    // список категорий словаря /all categories in dictionary
  /**
   * 0 before anything runs, 1 while the header loads, 2 while categories load, 3 once the list is
   * built; after a menu operation it holds that operation's code (10–28). Menus, context items and
   * left swipe act only at 3 or more.
   */
  public int step = 0;                         // фаза операции обслуживания БД /DB operation step counter
  public int methNo;                           // идентификатор выбранного метода тренировки /method mode of training
  public int listNo;                           // идентификатор списка /list id
  /**
   * Database _id of the category whose context menu was opened; doInBackground copies it as catId
   * for the single-category codes 10, 11, 18, 20, 21 and 28, and it is saved across recreation.
   */
  public int contextCatId = -1;                // идентификатор текущей категории для контекстного меню /context query category row id
  /**
   * Background colors for alternating category rows, read in onCreate from theme strings and
   * passed to Color.parseColor, so each must hold a color string it accepts.
   */
  public String[] colors = new String[2];      // цвета для строк списка категорий
  public int dictNo;                           // ключ словаря
  // переопределение методов ScalableActivity /работа с изменением размера шрифтов
  @Override
  public void onScaleChanged() {
      // Rescaling is skipped while the progress dialog is up or the context menu flag is set. Each
      // view is looked up and null-checked, so missing views are simply skipped.
      if (pdShowing || contextMenuShown) return;
      try {
          // dictionary name text view
          TextView dictCaption = (TextView) findViewById(R.id.tvDict);
          if ( dictCaption != null ) {
            // установка размера шрифта заголовка словаря /set size of dictionary caption text
            scaleTextSize(dictCaption, R.dimen.dict_text_size, 2, 1);
          }
          // установка размера шрифта sub-header
          TextView dictStat = (TextView) findViewById(R.id.tvStat);
          if(dictStat != null){
            scaleTextSize(dictStat, R.dimen.dict_stat_text_size, 1.7f, 1);
          }
          // Select Categories bar
          TextView catsTitle = (TextView) findViewById(R.id.tvSelectCat);
          if(catsTitle != null){
            scaleTextSize(catsTitle, R.dimen.cat_title_text_size, 1.5f, 1);
          }
          // dictionary categories list
          LinearLayout catsList = (LinearLayout) findViewById(R.id.llCats);
          if ( catsList != null ) {
                // Applies to every row the same sizes rebuildCategoryList uses, so rows stay in
                // step with the header after a scale change.
                for (int counter = 0; counter < catsList.getChildCount(); counter++) {
                    // list row of category
                    TextView catName = (TextView) catsList.getChildAt(counter).findViewById(R.id.tvCat);
                    if( catName != null ) {
                        scaleTextSize(catName, R.dimen.cat_text_size, 2, 1);
                    }
                    // sub-header for category
                    TextView catStat = (TextView) catsList.getChildAt(counter).findViewById(R.id.tvCatStat);
                    if( catStat != null ) {
                        scaleTextSize(catStat, R.dimen.cat_stat_text_size, 1.7f,1);
                    }
                }
          }
      } catch (Exception e) {
          e.printStackTrace();
      }
  }
  @Override
  public void onSwipeRight(float startX, float startY) {
  }
  @Override
  public void onSwipeLeft(float startX, float startY) {
    if (pdShowing || contextMenuShown) return;
    // Only once the category list is ready (step 3 or a finished operation code) does a left swipe
    // cancel any task, dismiss the dialog and close the screen.
    if( step >= 3 ) {
      cancelOperation(10);
      finish();
    }
  }
  @Override
  public void onSwipeUp(float startX, float startY) {
  }
  @Override
  public void onSwipeDown(float startX, float startY) {
  }
  /**
   * Rebuilds all rows from AppVariables.catArray, so operation 2 or a maintenance operation must
   * have filled it first.
   */
  public final void rebuildCategoryList() {
    llName = (LinearLayout) findViewById(R.id.llDictName);
    // A hidden banner means the header was not drawn yet (refreshDictHeader makes it visible), so
    // it is drawn here first, which needs AppVariables.shownDict.
    if(llName.getVisibility() == View.GONE) refreshDictHeader(0);
    LinearLayout linear = (LinearLayout) findViewById(R.id.llCats);
    linear.removeAllViews();
    // заполнить список категориями
    LayoutInflater inflater = getLayoutInflater();
    // One row per category in catArray order; the index becomes part of the row id, which the
    // checkbox listener and context menu use to find the category again.
    for (int count=0; count<AppVariables.catArray.size(); count++) {
      View rowCat = inflater.inflate(R.layout.cat_list_item, linear, false);
      // обработка строки списка категорий / category list item processing
      TextView tvCat = (TextView) rowCat.findViewById(R.id.tvCat);
      ProgressBar pbCat = (ProgressBar) rowCat.findViewById(R.id.pbCat);
      CheckBox cbCat = (CheckBox) rowCat.findViewById(R.id.cbCat);
      TextView tvStat = (TextView) rowCat.findViewById(R.id.tvCatStat);
      // установка шрифта / set font of category list item
      tvCat.setTypeface(AppVariables.typeface);
      // Установка размера шрифта /set size of font
      scaleTextSize(tvCat, R.dimen.cat_text_size, 2, 1);
      scaleTextSize(tvStat, R.dimen.cat_stat_text_size, 1.7f, 1);
      // наименование категории / caption
      tvCat.setText(AppVariables.catArray.get(count).name);
      // статистика
      pbCat.setProgress(0);
      // A freshly loaded drawable has empty bounds, so the old drawable's bounds are copied onto
      // it to keep the bar's drawn size.
      Rect bounds = pbCat.getProgressDrawable().getBounds();                                          // сохранить размеры прежнего drawable / keep bounds of the old drawable
      Drawable pd = getResources().getDrawable(R.drawable.pbdict);
      pbCat.setProgressDrawable(pd);
      pbCat.getProgressDrawable().setBounds( bounds );
      // Primary progress is learned words and secondary is learned plus fixed, so the fixed part
      // shows as a band beyond it; for 50 words with 10 learned and 5 fixed, primary reaches 10 of
      // 50 and secondary 15.
      pbCat.setMax(AppVariables.catArray.get(count).totalWords);
      pbCat.setProgress(AppVariables.catArray.get(count).learnedWords);
      // The text set next lists total/learned/fixed/error counts, and only when the method repeats
      // learned words adds a second line with weekWords, monthWords and remainWords.
      pbCat.setSecondaryProgress(AppVariables.catArray.get(count).learnedWords + AppVariables.catArray.get(count).fixedWords);
      // таблор из 4-х значений
      tvStat.setText( Html.fromHtml(
                                      "<font color=\"#000000\">"+AppVariables.catArray.get(count).totalWords+"</font>"
                                    +"/"
                                    +"<font color=\"#008000\"><b>"+AppVariables.catArray.get(count).learnedWords+"</b></font>"
                                    +"/"
                                    +"<font color=\"#808000\"><b>"+ AppVariables.catArray.get(count).fixedWords +"</b></font>"
                                    +"/"
                                    +"<font color=\"#800000\"><b>"+AppVariables.catArray.get(count).errorWords+"</b></font>"
                                    + ( AppVariables.methodList.get(methNo).repeatLearned
                                        ? "<br>"
                                          +"<font color=\"#FF7F7F\"><b>"+ AppVariables.catArray.get(count).weekWords    + "</b></font>"
                                          +"/"
                                          +"<font color=\"#FF00DC\"><b>"+ AppVariables.catArray.get(count).monthWords   + "</b></font>"
                                          +"/"
                                          +"<font color=\"#404040\"><b>"+ AppVariables.catArray.get(count).remainWords  + "</b></font>"
                                        : ""
                                    )
                                  )
                        );
      cbCat.setChecked(AppVariables.catArray.get(count).selected);
      cbCat.setOnCheckedChangeListener(
        new CompoundButton.OnCheckedChangeListener() {
          @Override
          public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // The checkbox's parent is the row whose id was set to 3000 plus its index, so
            // subtracting 3000 gives the catArray position; this holds only while the checkbox
            // sits directly in the row.
            int pos = ((View)buttonView.getParent()).getId() - 3000;
            AppVariables.catArray.get(pos).selected = isChecked;
            // обновление ключа категории /update category key record
            ContentValues values = new ContentValues();
            // The tick is stored in memory and written to bx_category at once on the UI thread,
            // with flag_change set too; a later allCategoryRead reads flag_select back, so the
            // tick survives rereads.
            values.put("flag_select", Boolean.valueOf(isChecked));
            values.put("flag_change", Boolean.TRUE);
            AppVariables.dbHelper.db.update("bx_category", values, "_id=" + AppVariables.catArray.get(pos).categoryId, null);
            invalidateOptionsMenu(); // group items follow the ticks
          }
        }
      );
      // Index 0, 2, 4 get colors[0] and 1, 3, 5 get colors[1].
      rowCat.setBackgroundColor(Color.parseColor(colors[(count) % 2]));
      rowCat.setPadding(1, 1, 1, 1);
      // ширина строки на полный экран / full width of list item
      rowCat.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
      // Row 0 gets id 3000, row 7 gets 3007; onCreateContextMenu and the checkbox listener
      // subtract 3000 again.
      rowCat.setId(3000 + count);
      // Long-pressing a row opens the category context menu built in onCreateContextMenu.
      registerForContextMenu (rowCat);
      linear.addView(rowCat);
    }
    invalidateOptionsMenu(); // group items follow the ticks read
    // возврат из шага 2
    if (step == 2) {
      // When this rebuild ends the initial load (operation 2), the finished task is dropped and
      // the screen is marked ready; after a maintenance operation step keeps its code, which is
      // also 3 or more.
      cancelOperation(2);
      step = 3;
    }
  }
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    try{
      setContentView(R.layout.select_cat);
      setVolumeControlStream(AudioManager.STREAM_MUSIC);
      // параметры /options passed
      Intent intent = getIntent();
      // Missing extras give -1. methNo is later used as an index into AppVariables.methodList, so it
      // has to be passed.
      methNo = intent.getIntExtra("meth_id", -1);
      listNo = intent.getIntExtra("list_id", -1);
      // dictNo selects the dictionary whose header and categories the task loads; listNo is only
      // passed on to AboutDict.
      dictNo = intent.getIntExtra("dict_id", -1);
      // рабочий заголовок /window title
      setTitle("BX Category ["+AppVariables.modeTitle(methNo)+"]");
      colors[0] = getString(ThemeStyles.primaryStyle);
      colors[1] = getString(ThemeStyles.secondaryStyle);
      // окраска баннера /paint banner of dictionary list
      llName = (LinearLayout) findViewById(R.id.llDictName);
      llName.setBackgroundColor(getResources().getColor(ThemeColors.dividerColor));
      svCats = (ScrollView) findViewById(R.id.svSelectCat);
      svCats.setBackgroundColor(getResources().getColor(ThemeColors.buttonColor));
      // обработчик контекстного меню /long click handler of dictionary header
      registerForContextMenu (llName);
      // заполнить список категорий /rebuild list of categories
      LinearLayout linear = (LinearLayout) findViewById(R.id.llCats);
      linear.removeAllViews();
      LayoutInflater inflater = getLayoutInflater();
      // Until categories are read the list holds this single calculate_item row;
      // rebuildCategoryList clears it.
      View rowCat = inflater.inflate(R.layout.calculate_item, linear, false);
      linear.addView(rowCat);
      // A fresh start runs operation 1 (the header); after recreation onRestoreInstanceState
      // decides from the saved step what to redo. A task still running from the previous instance
      // is pointed at this one so its onPostExecute updates the visible screen.
      if (savedInstanceState == null) { // инициализировать процесс обслуживания БД
        runOperation(1);
      }
      // обновляем контекст текущего потока, например, при смене ориентации
      if( task != null ) { task.act = this; }
    } catch (NullPointerException e) {
        // If a view is missing, any running task is cancelled and detached before the screen
        // closes.
        e.printStackTrace();
        if( task != null ) { task.cancel(false); task.act=null; }
        task=null;
        finish();
    }

  }
  @Override
  public void onBackPressed() {
    super.onBackPressed();
    // Code 10 makes cancelOperation dismiss any progress dialog as well as cancel the running
    // task.
    cancelOperation(10);
  }
  // фоновая операция: 1=заголовок, 2=список категорий, 10..18 - сброс, 20..28 - повторение, -1 - ошибка
  public static class CategoryTask extends AsyncTask<Integer, Object, Integer> {

    // контекст активности
    public SelectCat act;

    // параметры из контекста активности
    public int dictNo=-1;
    /**
     * Filled from the activity at the start of doInBackground, so the background work uses the
     * values current when it starts.
     */
    public int methNo=-1;
    public int catId=-1;

    /**
     * Used after every reset or review operation. It reloads the header data into shownDict, the
     * category rows into catArray and the dictionary list into groupList, all with the current
     * method's passScore and difficultErrorCount.
     */
    public void rereadDictionary() {
      AppVariables.shownDict = AppVariables.dbHelper.loadDictionary(dictNo, methNo,
        AppVariables.currentMethod.passScore,
        AppVariables.currentMethod.difficultErrorCount
      );
      allCategoryRead();
      AppVariables.groupList = AppVariables.dbHelper.loadDictionaries(AppVariables.selectedIndex, AppVariables.currentMethod.passScore, AppVariables.currentMethod.difficultErrorCount,this);
    }

    // все категории словаря /all categories of dictionary
    public void allCategoryRead() {
      // Builds one SQL query that counts, per category of dictNo, its words and their statistics
      // for method methNo, then replaces AppVariables.catArray with the rows. Which counts are
      // made depends on whether the method repeats learned words.
      int dSize = AppVariables.currentMethod.passScore;
      int err = AppVariables.currentMethod.difficultErrorCount;
      ArrayList<CategoryRow> catArray = new ArrayList<>();
      boolean repetition = AppVariables.methodList.get(methNo).repeatLearned;
      // Without repetition a word is learned when its ball reaches passScore and fixed when below
      // it. With passScore 5, ball 5 is learned, ball 3 fixed and ball 0 neither, since the fixed
      // sum also requires a non-zero ball.
      String learnedCond = "IFNULL(stat.ball,0)>=" + dSize;
      String fixedCond = "IFNULL(stat.ball,0)<" + dSize;
      String remainSum = "0, ";
      String monthSum;
      String weekSum;
      // With repetition the learned/fixed split uses nom instead: nom 4 is learned, nom 0 to 3 is
      // fixed (still requiring a non-zero ball), and the three extra counts below are computed.
      if (repetition) {
        // weekWords counts words with nom 1 to 3 whose dat is at or before julianDay.
        weekSum = "sum(CASE WHEN IFNULL(stat.dat,0)<=" + AppVariables.julianDay
                + " and IFNULL(stat.nom,0) between 1 and 3 THEN 1 ELSE 0 END), ";
        // monthWords takes the same nom range with dat after julianDay, so a word falls in at most
        // one of the two.
        monthSum = "sum(CASE WHEN IFNULL(stat.dat,0)>" + AppVariables.julianDay
                + " and IFNULL(stat.nom,0) between 1 and 3 THEN 1 ELSE 0 END) ";
        // A word counts as forgotten when nom is 4 and its dat is older than today minus
        // the method's oldAfterDays (forget interval); for example, today 100 and oldAfterDays 30 give dat < 70.
        remainSum = "sum(CASE WHEN IFNULL(stat.nom,0)=4 and IFNULL(stat.dat,0)<"
                + (AppVariables.julianDay - AppVariables.methodList.get(methNo).oldAfterDays) + " THEN 1 ELSE 0 END), ";
        learnedCond = "IFNULL(stat.nom,0)=4";
        fixedCond = "(IFNULL(stat.nom,0)=0 or IFNULL(stat.nom,0) between 1 and 3)";
      } else {
        // Without repetition the three extra columns are constant zeros, so the column positions
        // read below stay the same.
        monthSum = "0 ";
        weekSum = "0, ";
      }
      // Links categories, word-category rows and words, with a LEFT JOIN on stats so words without
      // statistics still count and their missing values read as 0. count(*) counts word-category
      // links, so a word in two categories counts in both. Error counts words whose err exceeds
      // difficultErrorCount. Selected categories sort first, then by name. Columns: 0 id, 1 name,
      // 2 flag_select, 3 total, 4 learned, 5 fixed, 6 error, 7 remain, 8 week, 9 month.
      Cursor cursor = AppVariables.dbHelper.db.rawQuery("SELECT cat._id, cat.name, cat.flag_select, count(*), sum(CASE WHEN " + learnedCond
              + " THEN 1 ELSE 0 END), sum(CASE WHEN IFNULL(stat.ball,0)<>0 and " + fixedCond
              + " THEN 1 ELSE 0 END), sum(CASE WHEN IFNULL(stat.err,0)>" + err + " THEN 1 ELSE 0 END), " + remainSum + weekSum
              + monthSum
              + "FROM bx_category cat, bx_dict_row_category rcat, bx_dict_row word LEFT JOIN bx_stats stat INDEXED BY bx_stats_i ON word.dict_id = stat.dict_id and stat.word_id = word._id and stat.meth_id = "
              + methNo + " WHERE word.dict_id = " + dictNo + " and word._id = rcat.dict_row_id  and cat.dict_id = " + dictNo
              + " and rcat.category_id = cat._id GROUP BY cat._id ORDER BY cat.flag_select DESC, cat.name", null);
      // A dictionary with no categorized words yields no rows, leaving catArray empty, which later
      // hides the group menu items.
      if (cursor.getCount() > 0) {
        cursor.moveToFirst();
        if (!cursor.isAfterLast()) {
          do {
            CategoryRow cat = new CategoryRow();
            cat.categoryId = cursor.getInt(0);
            String name = cursor.getString(1);
            // Null names become empty strings so the row caption and context menu header always
            // get text.
            if (name == null) {
              name = "";
            }
            cat.name = name;
            // flag_select counts as selected only when stored as 1.
            cat.selected = cursor.getInt(2) == 1;
            cat.totalWords = cursor.getInt(3);
            cat.learnedWords = cursor.getInt(4);
            cat.fixedWords = cursor.getInt(5);
            cat.errorWords = cursor.getInt(6);
            cat.remainWords = cursor.getInt(7);
            cat.weekWords = cursor.getInt(8);
            cat.monthWords = cursor.getInt(9);
            catArray.add(cat);
          } while (cursor.moveToNext());
        }
      }
      cursor.close();
      // Assigned after the cursor is closed, so the shared list is swapped in one step.
      AppVariables.catArray = catArray;
    }

    // console management operation ID
    @Override
    public Integer doInBackground(Integer... operation) {
      try {
        // Without an attached activity there are no parameters to read; -1 makes onPostExecute do
        // nothing.
        if( act==null ) return -1;
        // перечитать доступные данные из активности
        dictNo = act.dictNo;
        methNo = act.methNo;
        catId = act.contextCatId;
      } catch (Exception e) { // ERROR
           e.printStackTrace();
           return -1;
      }
      // Codes 1 and 2 only load data; 10–18 reset statistics and 20–28 schedule reviews, each
      // followed by rereadDictionary. The code itself is passed to resetStats and scheduleReview,
      // with catId only for the single-category codes 10, 11, 18, 20, 21 and 28 and -1 otherwise.
      switch (operation[0]) {
        case 1: // считать заголовок словаря
          AppVariables.shownDict = AppVariables.dbHelper.loadDictionary(
            dictNo, methNo,
            AppVariables.currentMethod.passScore,
            AppVariables.currentMethod.difficultErrorCount
          );
          return 1;
        case 2:  // считать список категорий / read the categories
          allCategoryRead();
          return 2;
        case 10: // сбросить всё в категории / reset all in category
          AppVariables.dbHelper.resetStats(dictNo, methNo, catId, -1, operation[0]);
          rereadDictionary();
          return 10;
        case 11:  // сбросить сложные в категории / reset difficult in category
          AppVariables.dbHelper.resetStats(dictNo, methNo, catId, -1, operation[0]);
          rereadDictionary();
          return 11;
        case 12:  // сбросить всё в выбранных категориях
          AppVariables.dbHelper.resetStats(dictNo, methNo, -1, -1, operation[0]);
          rereadDictionary();
          return 12;
        case 13:  // сбросить сложные в выбранных категориях
          AppVariables.dbHelper.resetStats(dictNo, methNo, -1, -1, operation[0]);
          rereadDictionary();
          return 13;
        case 14:  // контекстное меню словаря: сбросить всё в словаре
          AppVariables.dbHelper.resetStats(dictNo, methNo, -1, -1, operation[0]);
          rereadDictionary();
          return 14;
        case 15:  // контекстное меню словаря: сбросить сложные
          AppVariables.dbHelper.resetStats(dictNo, methNo, -1, -1, operation[0]);
          rereadDictionary();
          return 15;
        case 16:  // контекстное меню словаря: сбросить забытое
          AppVariables.dbHelper.resetStats(dictNo, methNo, -1, -1, operation[0]);
          rereadDictionary();
          return 16;
        case 17:  // сбросить забытое в выбранных категориях
          AppVariables.dbHelper.resetStats(dictNo, methNo, -1, -1, operation[0]);
          rereadDictionary();
          return 17;
        case 18:  // сбросить забытое в категории
          AppVariables.dbHelper.resetStats(dictNo, methNo, catId, -1, operation[0]);
          rereadDictionary();
          return 18;
        case 20:  // повторить всё - для контекстного меню категории
          AppVariables.dbHelper.scheduleReview(dictNo, methNo, catId, -1, 20, this);
          // The task is passed to scheduleReview. If it was cancelled meanwhile, the reread is skipped
          // and -1 is returned, which onPostExecute ignores.
          if ( !isCancelled() ) {
            rereadDictionary();
            return 20;
          } else break;
        case 21:  // повторить сложные - для контекстного меню категории
          AppVariables.dbHelper.scheduleReview(dictNo, methNo, catId, -1, 21, this);
          if ( !isCancelled() ) {
            rereadDictionary();
            return 21;
          } else break;
        case 22: // повторить всё в выбранных категориях
          AppVariables.dbHelper.scheduleReview(dictNo, methNo, -1, -1, 22, this);
          if ( !isCancelled() ) {
            rereadDictionary();
            return 22;
          } else break;
        case 23: // повторить сложные в выбранных категориях
          AppVariables.dbHelper.scheduleReview(dictNo, methNo, -1, -1, 23, this);
          if ( !isCancelled() ) {
            rereadDictionary();
            return 23;
          } else break;
        case 24: // повторить всё в словаре
          AppVariables.dbHelper.scheduleReview(dictNo, methNo, -1, -1, 24, this);
          if ( !isCancelled() ) {
            rereadDictionary();
            return 24;
          } else break;
        case 25: // повторить сложные в словаре
          AppVariables.dbHelper.scheduleReview(dictNo, methNo, -1, -1, 25, this);
          if ( !isCancelled() ) {
            rereadDictionary();
            return 25;
          } else break;
        case 26: // повторить забытое в словаре
          AppVariables.dbHelper.scheduleReview(dictNo, methNo, -1, -1, 26, this);
          if ( !isCancelled() ) {
            rereadDictionary();
            return 26;
          } else break;
        case 27: // повторить забытое в выбранных категориях
          AppVariables.dbHelper.scheduleReview(dictNo, methNo, -1, -1, 27, this);
          if ( !isCancelled() ) {
            rereadDictionary();
            return 27;
          } else break;
        case 28: // повторить забытое в категории
          AppVariables.dbHelper.scheduleReview(dictNo, methNo, catId, -1, 28, this);
          if ( !isCancelled() ) {
            rereadDictionary();
            return 28;
          } else break;
      }
      // Reached for unknown codes and for review operations cancelled during scheduling; -1 falls
      // to onPostExecute's default branch.
      return -1;
    }
    // завершение операции / post execute operations
    @Override
    public void onPostExecute(Integer operation) {
      super.onPostExecute(operation);
      try {
        // Runs on the UI thread and drives the load chain: 1 triggers the category read, 2 builds
        // the list, maintenance codes redraw everything and close the dialog. Exceptions, such as
        // one from a null act, are caught and printed.
        switch (operation) {
          case 1: // заголовок словаря, далее чтение списка категорий
            // Draws the header, drops this finished task and starts operation 2.
            act.refreshDictHeader(2);
            break;

          case 2: // список категорий
            act.rebuildCategoryList();
            break;

          case 10:
          case 11:
          case 12:
          case 13:
          case 14:
          case 15:
          case 16:
          case 17:
          case 18:
          case 20:
          case 21:
          case 22:
          case 23:
          case 24:
          case 25:
          case 26:
          case 27:
          case 28:
            // The rereads refilled shownDict and catArray, so header and list are redrawn from
            // them before the dialog closes.
            act.refreshDictHeader(0);
            act.rebuildCategoryList();
            act.dismissProgress();
            break;

          default:  // ошибка
            break;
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
  // перерисовка заголовка словаря после чтения
  public final void refreshDictHeader(int stp) {
    // find views by id
    llName = (LinearLayout) findViewById(R.id.llDictName);
    // Draws the dictionary banner from AppVariables.shownDict, which must already be loaded. With
    // stp 2 it continues the initial load; with 0 it only redraws.
    TextView tvName = (TextView) findViewById(R.id.tvDict);
    ProgressBar pbName = (ProgressBar) findViewById(R.id.pbDict);
    ImageView imwr = (ImageView) findViewById(R.id.ivWrd);
    ImageView imtr = (ImageView) findViewById(R.id.ivTran);
    TextView tvStat = (TextView) findViewById(R.id.tvStat);
    TextView catsTitle = (TextView) findViewById(R.id.tvSelectCat);
    // установка формата заголовка
    catsTitle.setBackgroundColor(Color.parseColor("#000000"));
    catsTitle.setText( Html.fromHtml("<font color=\"#FFD800\"> <i>"+ getString(R.string.select_cats) + "</i></font>"));
    // установка шрифта /set font name
    tvName.setTypeface(AppVariables.typeface);
    // Установка размера шрифта /set size of font
    scaleTextSize(tvName, R.dimen.dict_text_size, 2, 1);
    scaleTextSize(tvStat, R.dimen.dict_stat_text_size, 1.7f,1);
    scaleTextSize(catsTitle, R.dimen.cat_title_text_size,1.5f, 1);
    // заголовок /load dictionary name
    tvName.setText(AppVariables.shownDict.label);
    // статистика в заголовке /set native ProgressBar
    pbName.setProgress(0);
    // The same bounds transfer as for the category rows keeps the header bar's size.
    Rect bounds = pbName.getProgressDrawable().getBounds(); // сохранить размеры прежнего drawable / keep bounds of the old drawable
    Drawable pd = getResources().getDrawable(R.drawable.pbdict);
    pbName.setProgressDrawable(pd);
    pbName.getProgressDrawable().setBounds( bounds );
    pbName.setMax(AppVariables.shownDict.wordCount);
    pbName.setProgress(AppVariables.shownDict.learnedCount);
    // For example 200 words with 40 learned and 30 in progress give primary 40 and secondary 70.
    // The text below lists word, learned, in-progress and difficult counts, with due, later and
    // review counts on a second line only for methods that repeat learned words.
    pbName.setSecondaryProgress(AppVariables.shownDict.inProgressCount + AppVariables.shownDict.learnedCount);
    // таблор из 4-х значений/ set sub-header TextView values
    tvStat.setText( Html.fromHtml(
      "<font color=\"#000000\">"+AppVariables.shownDict.wordCount+"</font>"
      +"/"
      +"<font color=\"#008000\"><b>"+AppVariables.shownDict.learnedCount+"</b></font>"
      +"/"
      +"<font color=\"#808000\"><b>"+ AppVariables.shownDict.inProgressCount +"</b></font>"
      +"/"
      +"<font color=\"#800000\"><b>"+AppVariables.shownDict.difficultCount+"</b></font>"
      + (AppVariables.methodList.get(methNo).repeatLearned
          ? "<br>"
            +"<font color=\"#FF7F7F\"><b>"+AppVariables.shownDict.dueCount    + "</b></font>"
            +"/"
            +"<font color=\"#FF00DC\"><b>"+AppVariables.shownDict.laterCount   + "</b></font>"
            +"/"
            +"<font color=\"#404040\"><b>"+AppVariables.shownDict.reviewCount  + "</b></font>"
          : ""
      )
    ));
    // wordLangFlag and translationLangFlag are used as drawable resource ids.
    imwr.setImageResource(AppVariables.shownDict.wordLangFlag);  // иконки
    imtr.setImageResource(AppVariables.shownDict.translationLangFlag);
    // rebuildCategoryList checks for GONE to know the header has not been drawn yet, so the banner
    // is shown here.
    llName.setVisibility(View.VISIBLE);
    if (stp == 2) { // далее чтение списка категорий
      // The task that ran operation 1 cannot execute again, so it is dropped (no dialog is
      // dismissed below code 10) before a new one runs operation 2.
      cancelOperation(1);
      runOperation(2);
    }
  }
  /**
   * Codes 10 and up show a progress dialog first. A task is created only when none exists and
   * started only while still pending. A call during another running operation therefore only shows
   * the dialog, which is why menu handlers call cancelOperation first. step records the code only
   * when a task actually starts.
   */
  public void runOperation(int operation){
    if (operation >= 10) showProgressDialog(operation);
    if (task == null) {
      task = new CategoryTask(); // получить новый экземпляр
      task.act = this;
    }
    // запустить, если не выполнялась
    if (task.getStatus() == AsyncTask.Status.PENDING) {
      task.execute(operation);
      step = operation;
    }
  }
  public void showProgressDialog(int operationNo) {
    // обслуживание БД
    progressDialog = new ProgressDialog(this);
    // A new dialog is built each time, with title and message chosen by code: cm_ strings for
    // context-menu operations, mi_ for option-menu ones, learn_again for resets and repeat for
    // reviews; other codes get neither.
    switch( operationNo ) {
      case 10:
        progressDialog.setTitle(getResources().getString(R.string.cm_cat_learn_again));
        progressDialog.setMessage(getResources().getString(R.string.cm_cat_learn_again_all));
        break;
      case 11:
        progressDialog.setTitle(getResources().getString(R.string.cm_cat_learn_again));
        progressDialog.setMessage(getResources().getString(R.string.cm_cat_learn_again_difficult));
        break;
      case 12:
        progressDialog.setTitle(getResources().getString(R.string.mi_cat_learn_again));
        progressDialog.setMessage(getResources().getString(R.string.mi_cat_learn_again_all));
        break;
      case 13:
        progressDialog.setTitle(getResources().getString(R.string.mi_cat_learn_again));
        progressDialog.setMessage(getResources().getString(R.string.mi_cat_learn_again_difficult));
        break;
      case 14:
        progressDialog.setTitle(getResources().getString(R.string.cm_dict_learn_again));
        progressDialog.setMessage(getResources().getString(R.string.cm_dict_learn_again_all));
        break;
      case 15:
        progressDialog.setTitle(getResources().getString(R.string.cm_dict_learn_again));
        progressDialog.setMessage(getResources().getString(R.string.cm_dict_learn_again_difficult));
        break;
      case 16:
        progressDialog.setTitle(getResources().getString(R.string.cm_dict_learn_again));
        progressDialog.setMessage(getResources().getString(R.string.cm_dict_learn_again_old));
        break;
      case 17:
        progressDialog.setTitle(getResources().getString(R.string.mi_cat_learn_again));
        progressDialog.setMessage(getResources().getString(R.string.mi_cat_learn_again_old));
        break;
      case 18:
        progressDialog.setTitle(getResources().getString(R.string.cm_cat_learn_again));
        progressDialog.setMessage(getResources().getString(R.string.cm_cat_learn_again_old));
        break;
      case 20: //repeat all
        progressDialog.setTitle(getResources().getString(R.string.cm_cat_repeat));
        progressDialog.setMessage(getResources().getString(R.string.cm_cat_repeat_all));
        break;
      case 21: //repeat difficult
        progressDialog.setTitle(getResources().getString(R.string.cm_cat_repeat));
        progressDialog.setMessage(getResources().getString(R.string.cm_cat_repeat_difficult));
        break;
      case 22: //repeat all List
        progressDialog.setTitle(getResources().getString(R.string.mi_cat_repeat));
        progressDialog.setMessage(getResources().getString(R.string.mi_cat_repeat_all));
        break;
      case 23: //repeat failed List
        progressDialog.setTitle(getResources().getString(R.string.mi_cat_repeat));
        progressDialog.setMessage(getResources().getString(R.string.mi_cat_repeat_difficult));
        break;
      case 24: //repeat all Dict
        progressDialog.setTitle(getResources().getString(R.string.cm_dict_repeat));
        progressDialog.setMessage(getResources().getString(R.string.cm_dict_repeat_all));
        break;
      case 25: //repeat failed Dict
        progressDialog.setTitle(getResources().getString( R.string.cm_dict_repeat));
        progressDialog.setMessage(getResources().getString(R.string.cm_dict_repeat_difficult));
        break;
      case 26: //повторение для забытых
        progressDialog.setTitle(getResources().getString(R.string.cm_dict_repeat));
        progressDialog.setMessage(getResources().getString(R.string.cm_dict_repeat_old));
        break;
      case 27: // Repeat Old для общего списка
        progressDialog.setTitle(getResources().getString(R.string.mi_cat_repeat));
        progressDialog.setMessage(getResources().getString(R.string.mi_cat_repeat_old));
        break;
      case 28: // Repeat Old для категории
        progressDialog.setTitle(getResources().getString(R.string.cm_cat_repeat));
        progressDialog.setMessage(getResources().getString(R.string.cm_cat_repeat_old));
        break;
    }
    progressDialog.setProgressStyle( ProgressDialog.STYLE_SPINNER);
    // The Cancel button and cancelling the dialog both go through cancelOperation(10), which
    // closes the dialog and cancels the task without interrupting it. A cancelled AsyncTask skips
    // onPostExecute, so the screen is not redrawn afterwards.
    progressDialog.setButton( DialogInterface.BUTTON_NEGATIVE, (CharSequence) getString(R.string.bt_cancel), new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_NEGATIVE:
                cancelOperation(10);
            }
          }
        }
    );
    progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialog) {
        cancelOperation(10);
      }
    });
    progressDialog.show();
    // pdShowing is saved in onSaveInstanceState so the dialog can be reopened after recreation.
    pdShowing = true;
  }
  public void cancelOperation(int nextStep) {
    // Codes of 10 or more close the progress dialog; lower codes come from the load chain, where
    // no dialog is shown.
    if(nextStep>=10) dismissProgress();
    // The task is cancelled without interrupting its thread and always dropped, so the next
    // runOperation creates a new one.
    if( task != null) task.cancel(false);
    task = null;
  }
  public void dismissProgress() {
    // Does nothing to the dialog when none is open, and in every case clears pdShowing.
    if( progressDialog != null ) {
      progressDialog.dismiss();
      progressDialog = null;
    }
    pdShowing = false;
  }
  @Override
  public void onRestoreInstanceState(Bundle state) {
    // Redoes what the saved step says was done. Before any step it restarts at operation 1. From
    // step 2 on it redraws the header from shownDict, and from step 3 on it rebuilds the list. It
    // reopens the dialog if an operation of 10 or more was running. At steps 1 and 2 the
    // still-running static task finishes the load itself.
    super.onRestoreInstanceState(state);
    // восстановить состояние прогрессдиалог
    step = state.getInt("step_operation");
    contextCatId = state.getInt("context_cat_id");
    pdShowing = state.getBoolean("pd_flag");
    if ( step < 1 ) {
      runOperation(1);
    } else {
      if ( step > 1 ) refreshDictHeader(0);
      if ( step > 2 ) rebuildCategoryList();
      if ( pdShowing && step>=10 ) showProgressDialog(step); // если прервали в процессе обслуживания БД
    }
  }
  @Override
  public void onSaveInstanceState(Bundle outState) {
    // Only step, contextCatId and the dialog flag go into the Bundle; loaded data stays in
    // AppVariables and the task in its static field.
    super.onSaveInstanceState(outState);
    outState.putInt("step_operation", step);
    outState.putInt("context_cat_id", contextCatId);
    outState.putBoolean("pd_flag", pdShowing);
  }
  // пункты меню списка категорий
  @Override
  public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    super.onCreateContextMenu(menu, v, menuInfo);
    //create new MenuInflater
    MenuInflater inflater = getMenuInflater();
    // The dictionary banner and category rows share this handler and are told apart by view id,
    // banner first.
    if( v.getId() == R.id.llDictName ) {
      inflater.inflate(R.menu.cat_dict_contextmenu, menu);
      menu.setHeaderTitle(AppVariables.shownDict.label);
      // активация дополнительных пунктов
      if ( !AppVariables.methodList.get(methNo).repeatLearned ) return;
      // The 'old' items are made visible only for methods that repeat learned words.
      menu.findItem(R.id.cm_cat_dict_learn_again_old).setVisible(true);
      menu.findItem(R.id.cm_cat_dict_repeat_old).setVisible(true);
      return;
    }
    // For a row, the id minus 3000 gives its catArray index (id 3002 is index 2); its categoryId
    // is kept in contextCatId for the operation chosen next.
    inflater.inflate(R.menu.cat_contextmenu, menu);
    // определение id категории по позиции в списке /get id of category to working cat_id
    contextCatId = AppVariables.catArray.get( v.getId()-3000).categoryId;
    menu.setHeaderTitle(AppVariables.catArray.get( v.getId()-3000).name);
    // активация дополнительных пунктов
    if ( !AppVariables.methodList.get(methNo).repeatLearned ) return;
    menu.findItem(R.id.cm_cat_learn_again_old).setVisible(true);
    menu.findItem(R.id.cm_cat_repeat_old).setVisible(true);
  }
  @Override
  public boolean onContextItemSelected(MenuItem item) {
     // Before the list is ready (step below 3) the item is passed on unhandled. Otherwise any
     // running operation and dialog are stopped first so runOperation can start a fresh task.
     if ( step < 3 ) return super.onContextItemSelected(item);
     cancelOperation(10);
     int code = -1;

     switch (item.getItemId()) {

       // Opens AboutDict without running a database operation.
       case R.id.cm_cat_dict_about:    // открыть диалог 'о словаре'
         openDictAbout();
         return true;

       case R.id.cm_cat_learn_again_difficult:
         code = 11;
         break;
       case R.id.cm_cat_learn_again_old:
         code = 18;
         break;
       case R.id.cm_cat_learn_again_all:
         // Runs operation 10 directly, with the same effect as setting code 10.
         runOperation(10);
         return true;

       case R.id.cm_cat_repeat_difficult:
         code = 21;
         break;
       case R.id.cm_cat_repeat_old:
         code = 28;
         break;
       case R.id.cm_cat_repeat_all:
         code = 20;
         break;

       case R.id.cm_cat_dict_learn_again_difficult:
         code = 15;
         break;
       case R.id.cm_cat_dict_learn_again_old:
         code = 16;
         break;
       case R.id.cm_cat_dict_learn_again_all:
         code = 14;
         break;
       case R.id.cm_cat_dict_repeat_difficult:
         code = 25;
         break;
       case R.id.cm_cat_dict_repeat_old:
         code = 26;
         break;
       case R.id.cm_cat_dict_repeat_all:
         code = 24;
         break;

       default:
         return super.onContextItemSelected(item);
     }
     // Each item maps to one operation code; the same code selects the dialog text in
     // showProgressDialog and the branch in doInBackground.
     if (code >= 0) runOperation(code);
     return true;
  }
  // создать меню заголовка
  @Override
  public boolean onCreateOptionsMenu (Menu menu) {
    //create new MenuInflater
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.cat_menu, menu);
    // активация дополнительных пунктов
    if ( !AppVariables.methodList.get(methNo).repeatLearned ) return true;
    // As in the context menus, the 'old' items appear only when the method repeats learned words.
    menu.findItem(R.id.mi_cat_learn_again_old).setVisible(true);
    menu.findItem(R.id.mi_cat_repeat_old).setVisible(true);
    return true;
  }
  public final void openDictAbout() {
      // Passes methNo and listNo to AboutDict, not dictNo.
      Intent i = new Intent(this, AboutDict.class);
      i.putExtra("meth_id", methNo);
      i.putExtra("list_id", listNo);
      startActivity(i);
  }
  @Override
  public boolean onOptionsItemSelected(MenuItem item) { // обработчик кликов по пунктам меню
    // Same step guard and cancellation as onContextItemSelected; the About items open activities
    // without setting an operation code.
    if ( step < 3 ) return super.onOptionsItemSelected(item);
    cancelOperation(10);
    int code = -1;
    switch (item.getItemId()) {
      case R.id.mi_cat_about_app:
        Intent it = new Intent(this, About.class);
        startActivity(it);
        break;
      case R.id.mi_cat_about_dict:
        openDictAbout();
        break;
      case R.id.mi_cat_repeat_difficult:
        code = 23;
        break;
      case R.id.mi_cat_repeat_all:
        code = 22;
        break;
      case R.id.mi_cat_learn_again_difficult:
        code = 13;
        break;
      case R.id.mi_cat_learn_again_all:
        code = 12;
        break;
      case R.id.mi_cat_repeat_old:
        code = 27;
        break;
      case R.id.mi_cat_learn_again_old:
        code = 17;
        break;
    }
    if (code >= 0) runOperation(code);
    // The item is still passed to the superclass after any operation has started.
    return super.onOptionsItemSelected(item);
  }
  // пункты групповых операций видны, если выбрана хотя бы одна категория
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // Rerun on each invalidateOptionsMenu call (after a tick change or list rebuild). The group
    // repeat and reset items show only if at least one category is selected, so an empty catArray
    // hides them.
    boolean flag = false;
    for (int i = 0; i < AppVariables.catArray.size(); i++)
      if (AppVariables.catArray.get(i).selected) {flag = true; break;}
    menu.findItem(R.id.mi_cat_repeat).setVisible(flag);
    menu.findItem(R.id.mi_cat_learn_again).setVisible(flag);
    return super.onPrepareOptionsMenu(menu);
  }
  @Override
  public void onDestroy() {
    super.onDestroy();
    // Closes the dialog so it does not outlive the activity; when the activity is being recreated,
    // onSaveInstanceState has already stored pdShowing before this clears it.
    dismissProgress();
  }
}
