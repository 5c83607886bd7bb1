package com.lorronia.bxla.activity.service;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import app.settings.Settings;
import app.filepicker.FilePickerDialog;
import app.filepicker.RegexFileFilter;
import app.ui.theme.ThemeColors;
import app.ui.theme.ThemeStyles;
import app.ui.theme.TypefaceDialogFactory;
import app.ui.ScalableActivity;

import com.lorronia.bxla.AppVariables;
import com.lorronia.bxla.R;
import com.lorronia.bxla.params.PrefSetting;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

public class SelectDict extends ScalableActivity {

	public ProgressDialog progressDialog;
	public ScrollView scrollView;

	public int step = 0;
	public int contextDictId = -1;
	public int contextListId = -1;
	public String fileName="";
	public int lastIntentId = -1;
	public Integer  dialogProgress =0;
	public String dialogMessage ="";
	public Boolean dialogIndeterminate=false;	
	public Boolean progressShowing=false;
	public String[] rowColors = new String[2];
	
	public int methodId = 0;
	
	public static DictTask loadTask;
	
    public void setProgressMessage(int status) {
		if (progressDialog == null){
			return;
		}
		switch(status) {
		case 0:
			dialogMessage=getString(R.string.dialog_message0);			
			break;		
		case 1:
			dialogMessage=getString(R.string.dialog_message1);			
			break;
		case 2:
			dialogMessage=getString(R.string.dialog_message2);			
			break;
		case 3:
			dialogMessage=getString(R.string.dialog_message3);			
			break;
		case 4:
			dialogMessage=getString(R.string.dialog_message4);			
			break;
		case 5:
			dialogMessage=getString(R.string.dialog_message5);			
			break;
		case 6:
			dialogMessage=getString(R.string.dialog_message6);			
			break;
		case 7:
			dialogMessage=getString(R.string.dialog_message7);			
			break;
		case 8:
			dialogMessage=getString(R.string.dialog_message8);			
			break;
		case 9:
			dialogMessage=getString(R.string.dialog_message9);			
			break;			
		case 13:
			dialogMessage=getString(R.string.dialog_message13);			
			break;
		case 14:
			dialogMessage=getString(R.string.dialog_message14);			
			break;			
		case 15:
			dialogMessage=getString(R.string.dialog_message15);			
			break;			
		case 16:
			dialogMessage=getString(R.string.dialog_message16);			
			break;			
		case 17:
			dialogMessage=getString(R.string.dialog_message17);			
			break;			
		case 19:
			dialogMessage=getString(R.string.dialog_message19);			
			break;
		case 41:
			dialogMessage=getString(R.string.dialog_message41);			
			break;
		case 42:
			dialogMessage=getString(R.string.dialog_message42);			
			break;			
		case 43:
			dialogMessage=getString(R.string.dialog_message43);			
			break;			
		case 44:
			dialogMessage=getString(R.string.dialog_message44);			
			break;			
		case 45:
			dialogMessage=getString(R.string.dialog_message45);			
			break;			
		case 46:
			dialogMessage=getString(R.string.dialog_message46);			
			break;
		case 47:
			dialogMessage=getString(R.string.dialog_message47);			
			break;			
		case 61:
			dialogMessage=getString(R.string.dialog_message61);			
			break;
		case 62:
			dialogMessage=getString(R.string.dialog_message62);			
			break;			
		case 63:
			dialogMessage=getString(R.string.dialog_message63);			
			break;			
		case 64:
			dialogMessage=getString(R.string.dialog_message64);			
			break;			
		case 65:
			dialogMessage=getString(R.string.dialog_message65);			
			break;			
		case 66:
			dialogMessage=getString(R.string.dialog_message66);			
			break;	
		case 67:
			dialogMessage=getString(R.string.dialog_message67);			
			break;			
		case 68:
			dialogMessage=getString(R.string.dialog_message68);			
			break;
		case 69:
			dialogMessage=getString(R.string.dialog_message69);			
			break;			
		}		
		progressDialog.setMessage(dialogMessage);
	}
		
	public void runStep(final int step) {
		if (step>=10) {
			showProgressDialog(step);
		}		
		
		// steps 50, 70 and 69 only show a dialog and run no background task
		if (step != 50 && step != 70 && step != 69) {
			if (loadTask == null) {
				loadTask = new DictTask();
				loadTask.activity = this;
			}
			if (loadTask.getStatus()==AsyncTask.Status.PENDING) {
				loadTask.execute(step);
			}
		}
		this.step = step;
		return;
	}
	
	@Override
	public void onSwipeDown(float val1, float val2) {
		return;
	}
	@Override
	public void onSwipeUp(float val1, float val2) {
		return;
	}
	@Override
	public void onSwipeLeft(float val1, float val2) {
		if (!progressShowing && !contextMenuShown && step >= 2) {
			cancelOperation(10);
			finish();
		}
		return;
	}
	@Override
	public void onSwipeRight(float val1, float val2) {
		return;
	}	
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		cancelOperation(10);
	}	

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		if (step < 2) return;
		int id = v.getId()-2000;
		if (id>=AppVariables.groupList.size()||id<0) return;
		LayoutInflater inflater = getLayoutInflater();
		if (inflater.getFactory() == null) inflater.setFactory(new TypefaceDialogFactory());
		MenuInflater menuI = getMenuInflater();
		menuI.inflate(R.menu.dict_contextmenu, menu);		
		contextDictId = AppVariables.groupList.get(id).id;
		contextListId = id;
		menu.setHeaderTitle(AppVariables.groupList.get(id).label);  // the dictionary name becomes the title of the context menu
		if (AppVariables.methodList.get(methodId).repeatLearned) {
			menu.findItem(R.id.cm_dict_learn_again_old).setVisible(true);
			menu.findItem(R.id.cm_dict_repeat_old).setVisible(true);
		}		
	}
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		if (step < 2) return super.onContextItemSelected(item);
		cancelOperation(10);
	    switch (item.getItemId()) {
        	case R.id.cm_dict_category:  // open the category selection
        		int selectedMethod = methodId;
        		int selectedDict = contextDictId;
        		int dictRow = contextListId;
        		Intent intentSelectCat = new Intent(this, SelectCat.class);
        		intentSelectCat.putExtra("meth_id", selectedMethod);
        		intentSelectCat.putExtra("dict_id", selectedDict);
        		intentSelectCat.putExtra("list_id", dictRow);
        		startActivity(intentSelectCat);
        		lastIntentId = item.getItemId();
        		return true;

	        case R.id.cm_dict_learn_again_all:
	        	runStep(14);
	        	return true;
	        case R.id.cm_dict_learn_again_difficult:
	        	runStep(15);
	        	return true;
	        case R.id.cm_dict_learn_again_old:
	        	runStep(16);
	        	return true;
	            
	        case R.id.cm_dict_repeat_all:
	        	runStep(24);
	        	return true;
	        case R.id.cm_dict_repeat_difficult:
	        	runStep(25);
	        	return true;
	        case R.id.cm_dict_repeat_old:
	        	runStep(26);
	        	return true;
	        
	        case R.id.cm_dict_about:
	        	Intent intentAbout = new Intent(SelectDict.this, AboutDict.class);
	        	intentAbout.putExtra("meth_id", methodId);
	        	intentAbout.putExtra("list_id", contextListId);
	        	startActivity(intentAbout);
	        	return true;
	            
	        case R.id.cm_dict_stat_export:
	        	runStep(70);
	        	return true;
				
	        case R.id.cm_dict_delete:
	        	runStep(50);
	        	return true;
	            
	        default:
	            return super.onContextItemSelected(item);
	    }		
	}	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
	        setContentView(R.layout.select_dict);
	        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
	        methodId = this.getIntent().getIntExtra("meth_id", -1);
			rowColors[0]=getString(ThemeStyles.primaryStyle);
			rowColors[1]=getString(ThemeStyles.secondaryStyle);
	        scrollView = (ScrollView) findViewById(R.id.svSelectDict);
			int backgroundColor = getResources().getColor(ThemeColors.buttonColor);
	        scrollView.setBackgroundColor(backgroundColor);
	        showLoadingList(methodId);
	        if (savedInstanceState == null) runStep(1);
	        if (loadTask != null) loadTask.activity = this;              
	        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				AppVariables.requestStoragePermission(this);
			}
		}
		catch (NullPointerException e) {
			e.printStackTrace();
			if (loadTask != null) {
				loadTask.cancel(false);
				loadTask.activity = null;
			}
			loadTask = null;
			finish();
		}
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.dict_menu, menu);
		return true;
	}
	
	@Override
	public boolean onPrepareOptionsMenu  (Menu menu) {
		MenuItem mi = menu.findItem(R.id.mi_dictionary_variant);

		switch(methodId) {
			case 0:
				mi = menu.findItem(R.id.mi_dictionary_variant);
				break;
			case 1:
				mi = menu.findItem(R.id.mi_dictionary_mosaic);
				break;
			case 2:
				mi = menu.findItem(R.id.mi_dictionary_spelling);
				break;
			case 3:
				mi = menu.findItem(R.id.m_dictionaryi_text);
				break;								
		}
		mi.setChecked(true);
		return super.onPrepareOptionsMenu(menu);
		
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (step < 2) return super.onOptionsItemSelected(item);
		cancelOperation(10);
		boolean needMaintenance = false;
	    switch (item.getItemId()) {
	    	case R.id.mi_dictionary_spelling:
	    		if (methodId != 2)  needMaintenance = true;
	    		methodId = 2;
	            break;
	    	case R.id.mi_dictionary_mosaic:
	    		if (methodId != 1)  needMaintenance = true;
	    		methodId = 1;
	            break;
	    	case R.id.m_dictionaryi_text:
	    		if (methodId != 3)  needMaintenance = true;
	    		methodId = 3;
	            break;
	    	case R.id.mi_dictionary_variant:
	    		if (methodId != 0)  needMaintenance = true;
	    		methodId = 0;
	            break;
	    	case R.id.mi_dictionary_setting:	            
	            Intent intent = new Intent(SelectDict.this, PrefSetting.class);
	            intent.putExtra("meth_id", methodId);
	            startActivity(intent);
	            lastIntentId = item.getItemId();
	            break;
	    	case R.id.mi_dictionary_download:
	    		try {
	    		    String url = AppVariables.defaultUrlSite+"/downloaddic";
	    		    Intent i = new Intent(Intent.ACTION_VIEW);
	    		    i.setData(Uri.parse(url));
	    		    startActivity(i);
		        }
	    		catch(ActivityNotFoundException e) {
	    			Toast.makeText(this, getString(R.string.no_browser), Toast.LENGTH_LONG).show();
		           	e.printStackTrace();
	    		}  

	            break;
		    case R.id.mi_dictionary_load:
		    	fileName="";
				if (AppVariables.isStorageWritable()) {
					try {
						FilePickerDialog dialog = new FilePickerDialog(this, null, null);
						dialog.mode = ".*\\.bxz";
						dialog.filter = new RegexFileFilter(dialog, ".*\\.bxz");
						dialog.listener = new FilePickerDialog.OnFileSelectedListener() {
							@Override
							public void onFileSelected(String selectedFile) {
								fileName = selectedFile;
								runStep(40);
							}        	
						};
						dialog.accessDeniedMessage = getString(R.string.access_denied);
						dialog.fileIcon = getResources().getDrawable(R.drawable.file);
						dialog.zipIcon = getResources().getDrawable(R.drawable.filebxz);
						dialog.folderIcon = getResources().getDrawable(R.drawable.folder2);
					  	dialog.show();
					}
					catch (Exception e) {
						runStep(69);
					}
				}
				else {
					runStep(69);
				}
	            break; 			
	    	case R.id.mi_dictionary_about_app:
	            Intent intentAboutApp = new Intent(SelectDict.this, About.class);
	            startActivity(intentAboutApp);
	            break;
		    case R.id.mi_dictionary_stat_import:
		    	fileName="";
				if (AppVariables.isStorageWritable()) {
					try {
						FilePickerDialog dialog = new FilePickerDialog(this, null, null);
						dialog.mode = ".*\\.bsm";
						dialog.filter = new RegexFileFilter(dialog, ".*\\.bsm");
						dialog.listener = new FilePickerDialog.OnFileSelectedListener() {
							@Override
							public void onFileSelected(String selectedFile) {
								fileName = selectedFile;
								runStep(60);
							}        	
						};
						dialog.accessDeniedMessage = getString(R.string.access_denied);
						dialog.fileIcon = getResources().getDrawable(R.drawable.file);
						dialog.bsmIcon = getResources().getDrawable(R.drawable.filebsm);
						dialog.folderIcon = getResources().getDrawable(R.drawable.folder2);
						dialog.show();
					}
					catch (Exception e) {
						runStep(69);
					}
				}
				else {
					runStep(69);
				}
	            break;			
	    }	    
		if (needMaintenance) {
			AppVariables.selectMethod(methodId);
			showLoadingList(methodId); 
			AppVariables.loadMethodPrefs(this, methodId, true);
			this.onScaleChanged();
			runStep(1);
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override 
	public void onDestroy() { 
	    super.onDestroy(); 
	    dismissProgressDialog();
	}	
	
	@Override
	public void onScaleChanged() {
		if (!progressShowing && !contextMenuShown) {
			try {
				LinearLayout llDicts = (LinearLayout) SelectDict.this.findViewById(R.id.llDicts);
				for(int k=0; k<llDicts.getChildCount();k++) {
			        TextView tvDict = (TextView)llDicts.getChildAt(k).findViewById(R.id.tvDict);	
			        TextView tvStat = (TextView)llDicts.getChildAt(k).findViewById(R.id.tvStat);
			        if (tvDict == null || tvStat == null) {
			        	return;
			        }
		        	scaleTextSize(tvDict, R.dimen.dict_text_size, 2.0f, 1.0f );
		        	scaleTextSize(tvStat, R.dimen.dict_stat_text_size, 1.7f, 1.0f );
				}
			}
			catch(Exception e) {
				e.printStackTrace();
			}	
		}
	}
		
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
	    super.onSaveInstanceState(savedInstanceState);

	    savedInstanceState.putString("FILENAME", fileName);
	    savedInstanceState.putInt("step_operation", step);	    
	    savedInstanceState.putInt("context_dict_id", contextDictId);
	    savedInstanceState.putInt("context_list_id", contextListId);
	    
	    savedInstanceState.putBoolean("pd_flag", progressShowing);	
	    savedInstanceState.putInt("p_last_intent", lastIntentId);

	    if (progressDialog != null && progressShowing) {
	    	if (step==40||step==60) {
	    		dialogProgress=progressDialog.getProgress();
	    		dialogIndeterminate=progressDialog.isIndeterminate();	
	    	}
	    	else {
	    		dialogProgress=0;
	    		dialogIndeterminate=false;	
	    	}
		}
	    else {
    		dialogProgress=0;
    		dialogIndeterminate=false;	    		
	    }	    		    
	    savedInstanceState.putBoolean("pdStatus", dialogIndeterminate.booleanValue());		
	    savedInstanceState.putInt("pdProgress", dialogProgress);	   			
	    savedInstanceState.putString("pdMessage", dialogMessage);	    
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
	    super.onRestoreInstanceState(savedInstanceState);

	    fileName=savedInstanceState.getString("FILENAME");	    
	    step = savedInstanceState.getInt("step_operation");
	    contextDictId = savedInstanceState.getInt("context_dict_id");	
	    contextListId = savedInstanceState.getInt("context_list_id");
	    
	    progressShowing=savedInstanceState.getBoolean("pd_flag");
	    dialogIndeterminate=savedInstanceState.getBoolean("pdStatus");
	    dialogProgress=savedInstanceState.getInt("pdProgress");
	    dialogMessage=savedInstanceState.getString("pdMessage");
		lastIntentId = savedInstanceState.getInt("p_last_intent");
	    
	    if (step<1) {
			runStep(1);
		}
		else {
			if (step>1) populateDictList ();
			if (progressShowing && step>=10) {
				showProgressDialog(step);
				if (step==40||step==60) {				
					if (progressDialog!=null) {
						progressDialog.setIndeterminate(dialogIndeterminate);
						progressDialog.setProgress(dialogProgress);					
					}
				}
				if (dialogMessage.length()>0) {
					progressDialog.setMessage(dialogMessage);
				}

			}
		}	
		
		if (lastIntentId != -1)	handleRestart();
	}		

	public final void handleRestart() {
		if (lastIntentId == R.id.cm_dict_category) {
			lastIntentId = -1;			
			populateDictList ();
		}		
		if (lastIntentId == R.id.mi_dictionary_setting) {
			lastIntentId = -1;
            AppVariables.loadMethodPrefs(this, methodId, true);
			this.onScaleChanged();
			runStep(1);
		}		
		super.onRestart();
	}
	
	public void cancelOperation(int status) {

		if (status>=10) {
			dismissProgressDialog();
		}
		
		if (loadTask != null) {
			loadTask.cancel(false);	
			loadTask.activity = null;
		}
        loadTask = null;

	}	
	
	@Override
	public void onRestart() {
		handleRestart();		
		super.onRestart();
	}		

    public void showProgressDialog(int status) {
        progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

		if (status==40) {
			progressDialog.setTitle(getString(R.string.dialog_title40));
			progressDialog.setMessage(getString(R.string.dialog_message40));	
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progressDialog.setMax(100);
			progressDialog.setIndeterminate(true);
		}		
		else if (status==60) {  
			progressDialog.setTitle(getString(R.string.dialog_title60));
			progressDialog.setMessage(getString(R.string.dialog_message60));
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progressDialog.setMax(100);
			progressDialog.setIndeterminate(true);
		}	
		else if (status==55) {  
			progressDialog.setTitle(getString(R.string.dialog_title55));
			progressDialog.setMessage(AppVariables.groupList.get(contextListId).label);
		}		
		else if (status==75) {  
			progressDialog.setTitle(getString(R.string.dialog_title75));
			progressDialog.setMessage(AppVariables.groupList.get(contextListId).label);
		}		
		else if (status==69) {  
			progressDialog.setTitle(getString(R.string.dialog_message0));
			progressDialog.setMessage(getString(R.string.dialog_message69));
		}		
		else if (status==50) {
			progressDialog.setTitle(getString(R.string.dialog_title50));	
			progressDialog.setMessage(AppVariables.groupList.get(contextListId).label);
			progressDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.bt_delete), 
				        new android.content.DialogInterface.OnClickListener() {
           					@Override
           					public void onClick(DialogInterface dialog, int which) {
				            	cancelOperation(10);
				            	runStep(55);	
							}
						});			
		}
		else if (status==70) {
			progressDialog.setTitle(getString(R.string.dialog_title70));	
			progressDialog.setMessage(AppVariables.groupList.get(contextListId).label);
			progressDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.bt_export), 
				        new android.content.DialogInterface.OnClickListener() {
           					@Override
           					public void onClick(DialogInterface dialog, int which) {
				            	cancelOperation(10);
				            	runStep(75);	
							}
						});			
		}
		else if (status==14) {
			progressDialog.setTitle(getResources().getString(R.string.cm_dict_learn_again));
			progressDialog.setMessage(getResources().getString(R.string.cm_dict_learn_again_all));
		}
		else if (status==15) {
			progressDialog.setTitle(getResources().getString(R.string.cm_dict_learn_again));
			progressDialog.setMessage(getResources().getString(R.string.cm_dict_learn_again_difficult));
		}
		else if (status==16) {
			progressDialog.setTitle(getResources().getString(R.string.cm_dict_learn_again));
			progressDialog.setMessage(getResources().getString(R.string.cm_dict_learn_again_old));
		}
		else if (status==24) {
			progressDialog.setTitle(getResources().getString(R.string.cm_dict_repeat));
			progressDialog.setMessage(getResources().getString(R.string.cm_dict_repeat_all));
		}
		else if (status==25) {
			progressDialog.setTitle(getResources().getString(R.string.cm_dict_repeat));
			progressDialog.setMessage(getResources().getString(R.string.cm_dict_repeat_difficult));
		}
		else if (status==26) {
			progressDialog.setTitle(getResources().getString(R.string.cm_dict_repeat));
			progressDialog.setMessage(getResources().getString(R.string.cm_dict_repeat_old));
		}
		
        progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.bt_cancel), 
        new android.content.DialogInterface.OnClickListener() {
           @Override
           public void onClick(DialogInterface dialog, int which) {
            	cancelOperation(10);
            	runStep(1);
			}
        });     
        
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
            	cancelOperation(10);
            	runStep(1);
            }
        });
        
        progressDialog.show();
        progressShowing=true;
		return;
	}
	
	public void dismissProgressDialog(){
		if (progressDialog!=null){
			progressDialog.dismiss();
			progressDialog=null;
		}
		dialogProgress=0;
		dialogIndeterminate=false;
		dialogMessage="";
		progressShowing=false;
		return;
	}	
	
	public static class DictTask extends AsyncTask<Integer,Integer,Integer> {
		
		public SelectDict activity;	
		public int dictId = -1; 
		public int listId = -1;
		public int methodId = -1; 
		public String filePath;

		public void refreshDictList() {
			AppVariables.groupList = AppVariables.dbHelper.loadDictionaries(AppVariables.selectedIndex, 
					AppVariables.currentMethod.passScore, AppVariables.currentMethod.difficultErrorCount, this);
		}

		@Override
	    public void onPreExecute() {
	       super.onPreExecute();
		   // do nothing
	    }
	 
		@Override
	    public void onPostExecute(Integer operation) {         
	        super.onPostExecute(operation);
			
			switch(operation) {
				case 14: case 15: case 16: case 24: case 25: case 26: case 1: case 40: case 60: 
			    case 55: case 75:				
		        	try {
		        		activity.populateDictList();
		                if (operation>1) {
		                	activity.dismissProgressDialog();
		                }
		        	}
		        	catch(Exception e) {
		            	e.printStackTrace();
		            }
		            break;
    		}
			
			if ((operation >= 41 && operation <=47) || (operation >= 61 && operation<=69)) {
				try {
					if (activity.progressDialog != null) {
			        	activity.setProgressMessage(operation);						
						activity.progressDialog.setProgress(0);
						activity.progressDialog.setIndeterminate(true);
					}
				}
	        	catch(Exception e) {
	            	e.printStackTrace();
	            }
			}
	    }	 
		
	    
		@Override
	    public void onProgressUpdate(Integer... values) {
	        super.onProgressUpdate(values);
	        try {
	            if (activity.progressDialog != null && activity.progressDialog.getProgress() != values[1].intValue()) {
            		if (activity.progressDialog.isIndeterminate()){
    	            	activity.progressDialog.setIndeterminate(false);
            		}
	            	if (values[0] >=0 && values[0]<=19) activity.setProgressMessage(values[0]);
	            	activity.progressDialog.setProgress(values[1]);
	            }
	        }
        	catch(Exception e) {
            	e.printStackTrace();
            }
	    }
	    

	    @SuppressWarnings("ResultOfMethodCallIgnored")
		@Override
		public Integer doInBackground(Integer... params) {		
	    	try {
		    	if (activity != null) {
		    		dictId = activity.contextDictId;
		    		methodId = activity.methodId;
		    		listId = activity.contextListId;
		    		filePath = activity.fileName;
				}    		    	    	 
	    	}
	    	catch(Exception e) {	    		
	        	e.printStackTrace();
	    		return -1;
	    	}
	    	int step = params[0];
						
			switch(step) {
				case 1:
		    		refreshDictList();
					return 1;		
				
				case 40:
		    		try (InputStream is = new BufferedInputStream(new FileInputStream(filePath))) {
			            int size = is.available();
			            if(isCancelled()){
			            	is.close();
			                return -1;
			            }
			            publishProgress(0,1);
			            
			        	int result;
			        	if (size>50 && size<800000) {
			        		byte[] buffer = new byte[size];
			        		is.read(buffer, 0, is.available());
				            is.close();
				            if(isCancelled()){
				                return -1;
				            }
				            publishProgress(1,3);	

				            if (buffer[0] == 66 && buffer[1] == 88 && buffer[2] == 90) {	// checking the signature of the bxz file
					            if(isCancelled()){
					                return -1;
					            }
					            publishProgress(2,4);
					            
					            String items = AppVariables.dbHelper.inflateText(buffer);
					            
								if (items.length() > 0) {
									String[] buffer1 = items.split("\r\n",-1);	 
									
						            if(isCancelled()){
						                return -1;
						            }
						            publishProgress(3,8);										
							        	
									if (buffer1.length <= 5024) {	// at most 5024 rows
										if (buffer1.length > 23) { // longer than the header
											Settings settings = new Settings();
											int col = 0;
											
											settings.label = buffer1[col++]; 
											settings.author = buffer1[col++]; 
											settings.formatVersion = buffer1[col++]; 
											
											if(isCancelled()){
												return -1;
											}
								            publishProgress(4,9);								    

								            
											if (Integer.valueOf(settings.formatVersion).intValue() >= 6) {			// check version of the bxz format
												settings.wordFont = buffer1[col++]; 
												settings.wordCharset = Integer.parseInt(buffer1[col++]);
												settings.translationFont = buffer1[col++]; 
												settings.translationCharset = Integer.parseInt(buffer1[col++]);
												settings.transcriptionFont = buffer1[col++]; 
												settings.transcriptionCharset = Integer.parseInt(buffer1[col++]);
												settings.exampleLang = Integer.parseInt(buffer1[col++]);
												
												settings.wordLangId = Integer.parseInt(buffer1[col++]) + 1;	  
												if (settings.wordLangId==1) settings.wordLangId=2;
												else if (settings.wordLangId==2) settings.wordLangId=1;
												
												settings.translationLangId = Integer.parseInt(buffer1[col++]) + 1;	
												if (settings.translationLangId==1) settings.translationLangId=2;
												else if (settings.translationLangId==2) settings.translationLangId=1;

												settings.wordAlignment = Integer.parseInt(buffer1[col++]);
												settings.translationAlignment = Integer.parseInt(buffer1[col++]);
												settings.gap = Integer.parseInt(buffer1[col++]);
												settings.exampleTranslationLang = Integer.parseInt(buffer1[col++]);												
												settings.catalog = buffer1[col++]; 
												String index = buffer1[col++]; 
												if (index.equals("")) {
													settings.rowLimit = -1;
												}
												else {
													settings.rowLimit = Integer.parseInt(index);
												}
												settings.version = buffer1[col++]; 
												settings.website = buffer1[col++]; 
												settings.email = buffer1[col++]; 
												settings.summary = buffer1[col++].replace('\u0001', '\r');; 
																								

												for(; col<buffer1.length; col++) {
													if (buffer1[col].equals("EndOfTitle")) {
														col++;
														break;
													}
												}
			
												AppVariables.dbHelper.startTransaction(); 
										        settings.id = AppVariables.dbHelper.saveDictionary(settings);
												if(isCancelled()){
													AppVariables.dbHelper.finishTransaction();
													return -1;
												}
							            		publishProgress(5,10);
												if (settings.id > 0) {
													ContentValues cv = new ContentValues();
													Random rn = new Random();
									
													for(int j=col; j<buffer1.length-1; j++) {
														if (settings.rowLimit != -1 && (j-col)>=settings.rowLimit) break;
														
														String[] subRecords = buffer1[j].split("\t",-1);			
													    if (subRecords.length >= 8) {
										            		int q = rn.nextInt(100000);											    	
															AppVariables.dbHelper.saveWord(settings.id, Integer.parseInt(subRecords[0]), 
																	AppVariables.dbHelper.transliterate(subRecords[1].trim(), settings.wordFont), 
																	AppVariables.dbHelper.transliterate(subRecords[2].trim(), settings.translationFont),
																	AppVariables.dbHelper.transliterate(subRecords[3].trim(), settings.transcriptionFont),
																	AppVariables.dbHelper.transliterate(subRecords[4].trim(), settings.exampleLang==0?settings.wordFont:settings.translationFont),
																	AppVariables.dbHelper.transliterate(subRecords[5].trim(), settings.exampleTranslationLang==0?settings.wordFont:settings.translationFont),
																	subRecords[6].trim(), AppVariables.dbHelper.transliterate(subRecords[7].trim(), settings.translationFont), 
																	q, cv);

														    if(isCancelled()){
														    	AppVariables.dbHelper.finishTransaction();
														        return -1;
														    }
												            publishProgress(6,10+80*(j-col+1)/(buffer1.length-col));								    
													    

													    }
													}														

													AppVariables.dbHelper.deleteDictionaryRows(settings.id);												
											        if(isCancelled()){
											        	AppVariables.dbHelper.finishTransaction();
											            return -1;
											        }
										            publishProgress(7,91);

										            AppVariables.dbHelper.updateCategories (settings.id, this);

											        if(isCancelled()){
											        	AppVariables.dbHelper.finishTransaction();
											            return -1;
											        }
										            publishProgress(7,95);

											        AppVariables.dbHelper.updateFillFlags(settings.id);
											        
											        if (isCancelled()) {
											                AppVariables.dbHelper.finishTransaction();
											                return -1;
											        }
											        publishProgress(8,97);
													AppVariables.dbHelper.commitTransaction();																			
											        if(isCancelled()){
											            return -1;
											        }										        
											        publishProgress(9, 100);
											        result = 40;
											    }
												else {
													result = 44;
												}
											}
											else {
												result = 42;
											}
										}
							            
										else {
											result = 43;
										}
								        
									}
										
									else {
										result = 47;
									}
					    		}
								else {
									result = 42;
								}
				            }
				    		else {
				    			result = 41;
				    		}
			        	}
			        	else {
			        		result = 46;
			        	}
			        	is.close();
			        	if (result > 40) {
			        		AppVariables.dbHelper.finishTransaction();
			        	}
			        	if (result == 40) {
			        		refreshDictList();
			        	}
			        	return result;
					} 
		    		catch (FileNotFoundException e) {
		            	e.printStackTrace(); 
		            } 
		    		catch (IOException e) {
		            	e.printStackTrace();
		            }  	
		    		catch (NumberFormatException e) {	// a non-numeric field: the file is damaged
		            	e.printStackTrace();
		            	AppVariables.dbHelper.finishTransaction();
		            }
		    		return 45;
				case 55:  
			         AppVariables.dbHelper.deleteDictionary(dictId);		        
		    		 refreshDictList();		             
		             return 55;
				case 60:  // Dictionary stat import
		    		try (InputStream is = new BufferedInputStream(new FileInputStream(filePath))) {
			            int size = is.available();
			            if(isCancelled()){
			            	is.close();
			                return -1;
			            }
			            publishProgress(0,1);
			            
			            int result = 66;
			        	if (size>50 && size<800000) {
			        		byte[] buffer = new byte[size];
			        		is.read(buffer, 0, is.available());
				            is.close();
				            if(isCancelled()){
				                return -1;
				            }
				            publishProgress(1,3);	

							// checking the signature of the bsm file
							if (buffer[0] == 66 && buffer[1] == 83) {
					            if(isCancelled()){
					                return -1;
					            }
					            publishProgress(2,4);
					            
					            String items = AppVariables.dbHelper.inflateText(buffer);
					            
								if (items.length() > 0) {
									String[] buffer1 = items.split("\r\n",-1);	 
									
						            if(isCancelled()){
						                return -1;
						            }
						            publishProgress(13,8);										
							        	
									if (buffer1.length <= 5009) {	// at most 5009 rows
									    if (buffer1.length > 8) { // longer than the header
											String name = buffer1[0]; 
											String dict_name = buffer1[1]; 
											String category_keys = buffer1[2]; 
											String category_values = buffer1[4];
											String category_colors = buffer1[5];
											
											if(isCancelled()){
												return -1;
											}
								            publishProgress(14,9);								    

								            
											if (Integer.valueOf(name).intValue() >= 6) {			// check version of the bsm format
												int col = 7;
												for(; col<buffer1.length; col++) {
													if (buffer1[col].equals("EndOfTitle")) {
														col++;
														break;
													}
												}
			
												int dict_id = AppVariables.dbHelper.findDictionaryId(dict_name);
												if (dict_id > 0) {
													AppVariables.dbHelper.startTransaction(); 
											        if(isCancelled()){
											        	AppVariables.dbHelper.finishTransaction();
											            return -1;
											        }
												    publishProgress(15, 10);	
												    
													ContentValues cv = new ContentValues();

													int q=0;
													
													for(int j=col; j<buffer1.length-1; j++) {														
														String[] subRecords = buffer1[j].split("\\|",-1);			
													    if (subRecords.length >= 5 * category_keys.length()) {
													    	for(int category_index=0; category_index<category_keys.length(); category_index++) {
													    		int x;
													    		if(category_keys.getBytes()[category_index] == '0') {
													    			x=0;
													    		}
													    		else {
														    		x=-1;
													    		}
													    		if(category_keys.getBytes()[category_index]=='1') {
													    			x=1;
													    		}
													    		if(category_keys.getBytes()[category_index]=='2') {
													    			x=2;
													    		}
													    		if (x != -1) {
														    		AppVariables.dbHelper.upsertStat(dict_id, x, q, 
														    				Integer.parseInt(subRecords[5*category_index + 0]), Integer.parseInt(subRecords[5*category_index + 1]), 
														    				Integer.parseInt(subRecords[5*category_index + 2]), Integer.parseInt(subRecords[5*category_index + 3]), 
														    				Integer.parseInt(subRecords[5*category_index + 4]), cv);
													    		}

															    if(isCancelled()){
															    	AppVariables.dbHelper.finishTransaction();
															        return -1;
															    }				
													    	}
														    q++;
													        if(isCancelled()){
													        	AppVariables.dbHelper.finishTransaction();
													            return -1;
													        }
												            publishProgress(16,10+80*(j-col+1)/(buffer1.length-col));								    
													    }
													}														

											        if(isCancelled()){
											        	AppVariables.dbHelper.finishTransaction();
											            return -1;
											        }
										            publishProgress(17,91);

										            AppVariables.dbHelper.applyCategoryFilter(dict_id, methodId, category_keys.getBytes(), category_values, category_colors.getBytes());
											        AppVariables.dbHelper.updateFillFlags(dict_id);
											        
											        if (isCancelled()) {
											                AppVariables.dbHelper.finishTransaction();
											                return -1;
											        }
											        publishProgress(8,97);
													AppVariables.dbHelper.commitTransaction();																			
											        if(isCancelled()){
											            return -1;
											        }										        
											        publishProgress(19, 100);
											        result = 60;
											    }
												else {
													result = 64;
												}
											}
											else {
												result = 62;
											}
								    	}
										else {
											result = 63;
										}
							        }
								    else {
								    	result = 67;
								    }
					    		}
								else {
									result = 62;
								}
				            }
				    		else {
				    			result = 68;
				    		}
			        	}
			        	is.close();
			        	if (result > 60) {
			        		AppVariables.dbHelper.finishTransaction();
			        	}
			        	if (result == 60) {
			        		refreshDictList();
			        	}
			        	return result;
					}
					catch(FileNotFoundException e) {
		            	e.printStackTrace(); 					
					}
		    		catch(IOException e) {
		            	e.printStackTrace(); 
		            }  	
		    		catch(NumberFormatException e) {	// a non-numeric field: the file is damaged
		            	e.printStackTrace(); 
		            	AppVariables.dbHelper.finishTransaction();
		            }
		            return 65;

		        case 75:	// Dictionary stat export
		    		if (AppVariables.isStorageWritable()) {
				         if (AppVariables.dbHelper.exportDictionary(listId)) {
				        	 return 75;
				         }
				         return 61;
		    		}
		    		else {
		    			return 69;
		    		}

		        case 14:  // reset statistics (reset statuses)
		    		AppVariables.dbHelper.resetStats(dictId, methodId, -1, -1, 14);			                
		    		refreshDictList();		             
		             return 14;
		        case 15:  // reset statistics (reset statuses)
		    		AppVariables.dbHelper.resetStats(dictId, methodId, -1, -1, 15);			                
		    		refreshDictList();		             
		             return 15;
		        case 16:  // reset statistics (reset statuses)
		    		AppVariables.dbHelper.resetStats(dictId, methodId, -1, -1, 16);			                
		        	refreshDictList();		             
		             return 16;
		             
		        case 24:  // schedule all words for review
			    	AppVariables.dbHelper.scheduleReview(dictId, methodId, -1, -1, 24, this);										
		            if(isCancelled()){
				    	return -1;
				    }
		    		refreshDictList();			             
		             return 24;
		        case 25:  // schedule difficult words for review
			    	AppVariables.dbHelper.scheduleReview(dictId, methodId, -1, -1, 25, this);										
		            if(isCancelled()){
				    	return -1;
				    }
	        		refreshDictList();			    		
		             return 25;
		        case 26:  // schedule old words for review
			    	AppVariables.dbHelper.scheduleReview(dictId, methodId, -1, -1, 26, this);										
		            if(isCancelled()){
				    	return -1;
				    }
	        		refreshDictList();			    						             
		             return 26;              
	    		}
	    	
	    	return -1;			
			
		}
	} 	
    
    public final void populateDictList() {   		

		ProgressBar pbDict;
		ImageView ivWrd;
		ImageView ivTran;
		TextView tvDict;
		TextView tvStat;
		CheckBox cbDict;
		final LinearLayout llDicts = (LinearLayout) findViewById(R.id.llDicts);
	    llDicts.removeAllViews();
		LayoutInflater inflater = getLayoutInflater(); 

    	View dictRow= null;
		for(int k=0;k<AppVariables.groupList.size();k++){
    	    dictRow = inflater.inflate(R.layout.dict_list_item, llDicts, false);
			tvDict = (TextView)dictRow.findViewById(R.id.tvDict);	
			pbDict = (ProgressBar)dictRow.findViewById(R.id.pbDict);
			cbDict = (CheckBox)dictRow.findViewById(R.id.cbDict);
			ivWrd = (ImageView)dictRow.findViewById(R.id.ivWrd);
			ivTran = (ImageView)dictRow.findViewById(R.id.ivTran);
			tvStat = (TextView)dictRow.findViewById(R.id.tvStat);
		    tvDict.setTypeface(AppVariables.typeface); 
	    	scaleTextSize(tvDict, R.dimen.dict_text_size, 2.0f, 1.0f );

	    	scaleTextSize(tvStat, R.dimen.dict_stat_text_size, 1.7f, 1.0f );
			
		    tvDict.setText(AppVariables.groupList.get(k).label);
		    pbDict.setProgress(0);       
		    
		    Rect pbBounds = pbDict.getProgressDrawable ().getBounds();      
		    pbDict.setProgressDrawable(getResources().getDrawable(R.drawable.pbdict));  
		    pbDict.getProgressDrawable ().setBounds(pbBounds);
		    pbDict.setMax(AppVariables.groupList.get(k).wordCount);			    
		    pbDict.setProgress(AppVariables.groupList.get(k).learnedCount);
		    pbDict.setSecondaryProgress(AppVariables.groupList.get(k).learnedCount + AppVariables.groupList.get(k).inProgressCount);  
		    StringBuilder messageText = new StringBuilder()
		    		.append("<font color=\"#000000\">").append(AppVariables.groupList.get(k).wordCount).append("</font>").append("/")
		    		.append("<font color=\"#008000\"><b>").append(AppVariables.groupList.get(k).learnedCount).append("</b></font>").append("/")
		    		.append("<font color=\"#808000\"><b>").append(AppVariables.groupList.get(k).inProgressCount).append("</b></font>").append("/")
		    		.append("<font color=\"#800000\"><b>").append(AppVariables.groupList.get(k).difficultCount).append("</b></font>");
		    if (AppVariables.methodList.get(methodId).repeatLearned) {
			    messageText.append("<br>").append("<font color=\"#FF7F7F\"><b>").append(AppVariables.groupList.get(k).dueCount).append("</b></font>").append("/")
			           .append("<font color=\"#FF00DC\"><b>").append(AppVariables.groupList.get(k).laterCount).append("</b></font>").append("/")
			           .append("<font color=\"#404040\"><b>").append(AppVariables.groupList.get(k).reviewCount).append("</b></font>");
		    }
		    tvStat.setText(Html.fromHtml(messageText.toString()));
		   
		    ivWrd.setImageResource(AppVariables.groupList.get(k).wordLangFlag);
		    ivTran.setImageResource(AppVariables.groupList.get(k).translationLangFlag);
		    		    
		    cbDict.setChecked(AppVariables.groupList.get(k).selected);
			cbDict.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
		    	@Override
		    	public void onCheckedChanged(CompoundButton buttonView,  boolean isChecked) {
					if (step < 2) {
						return;
					}
		    		int buttonId = ((View)buttonView.getParent()).getId() - 2000;
		    		
					if (buttonId >= AppVariables.groupList.size() || buttonId < 0) return;
					
		    		AppVariables.groupList.get(buttonId).selected = isChecked;
		    		int dictId = AppVariables.groupList.get(buttonId).id;
		    		ContentValues values = new ContentValues();
		    		values.put("flag_select", Boolean.valueOf(isChecked));
					AppVariables.dbHelper.db.update("bx_dict", values, "_id=" + dictId, null);
			    }
			});	
			dictRow.setBackgroundColor(Color.parseColor(rowColors[k % 2]));	
			dictRow.setPadding(1, 1, 1, 1);
			dictRow.getLayoutParams().width =  LayoutParams.MATCH_PARENT;
			dictRow.setId(k+2000);
			registerForContextMenu(dictRow);
	        llDicts.addView(dictRow);	
		}
		if (step==1) {
			cancelOperation(1);
			step=2;
		}	
    }
    
    
    public final void showLoadingList(int methodId) {
    	String s = "BX Dictionary [" + AppVariables.modeTitle(methodId) + "]";
    	setTitle(s);
		LinearLayout llDicts = (LinearLayout) findViewById(R.id.llDicts);
	    llDicts.removeAllViews();
		LayoutInflater inflater = getLayoutInflater(); 
    	View wordRow = inflater.inflate(R.layout.calculate_item, llDicts, false);
        llDicts.addView(wordRow);
    }    
}
