package com.lanroto.qave.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.lanroto.qave.R;
import com.lanroto.qave.common.Codes;
import com.lanroto.qave.common.FileManager;
import com.lanroto.qave.custom.CustomToast;
import com.lanroto.qave.data.format.Compass;
import com.lanroto.qave.data.format.Default;
import com.lanroto.qave.data.format.Format;
import com.lanroto.qave.data.format.Survex;
import com.lanroto.qave.data.format.Therion;
import com.lanroto.qave.data.format.VectorGraphic;
import com.lanroto.qave.data.format.Walls;
import com.lanroto.qave.db.DataSource;

import java.io.File;

/**
 * Activity with no UI of its own that runs file-picker intents to open, save or export survey
 * data. The type of job comes from the "actionType" extra. State in the static fields outlives each
 * instance.
 */
public class ImportExport extends Activity {
	private Handler handler;

	private static String filetype = "cave";
	private static final String FTYPE = "cave";
	/** Drawing of an SVG export: 1 plan, 2 section, 3 extended elevation. */
	private static int svgMode = Codes.GRAPHIC_PLAN;
	private static long surveyId;
	private static long zeroPointUid;
	
	private static String lastFolder = Environment.getExternalStorageDirectory().getAbsolutePath();
	private FileManager fileManager;
	private ImportExport root;

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.file_manager);
        
        handler = new Handler();
        root = this;
        
		fileManager = new FileManager(this);
		Bundle b = getIntent().getExtras();
		surveyId = b.getLong("surveyId");
		zeroPointUid = b.getLong("zeroPoint");
		// An "actionType" other than the three handled values opens no picker and leaves the
		// activity waiting.
		int value = b.getInt("actionType");
		
		switch(value) {
		case Codes.ACTION_SAVE_DATA:
			filetype = FTYPE;
			saveFile();
			break;
			
		case Codes.ACTION_EXPORT_DATA:
			findViewById(R.id.loader).setVisibility(View.GONE);
			findViewById(R.id.export).setVisibility(View.VISIBLE);
			
			setExportButton(R.id.export_srv, "srv", 0);
			setExportButton(R.id.export_dat, "dat", 0);
			setExportButton(R.id.export_svx, "svx", 0);
			setExportButton(R.id.export_svg, "svg", Codes.GRAPHIC_PLAN);
			setExportButton(R.id.export_svg_section, "svg", Codes.GRAPHIC_SECTION);
			setExportButton(R.id.export_svg_extended, "svg", Codes.GRAPHIC_EXTENDED_ELEVATION);
			setExportButton(R.id.export_th, "th", 0);
			break;
			
		case Codes.ACTION_IMPORT_DATA:
			openFile();
			break;
		};
	}

	private void setExportButton(int id, final String type, final int mode) {
		findViewById(id).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				findViewById(R.id.export).setVisibility(View.GONE);
				findViewById(R.id.loader).setVisibility(View.VISIBLE);
				// filetype must be set before saveFile, since saveData later uses it as the
				// file extension.
				filetype = type;
				svgMode = mode;
				saveFile();
			}
		});
	}
	
	@SuppressLint("DefaultLocale")
	private String readData(String filename) {
		File file = new File(filename);
		String data = null;
		
		if(!file.exists()) {
			showMessage(R.string.file_not_exist, Toast.LENGTH_SHORT);
			openFile();
		}else {
			// The text after the last dot, lowercased. A name with no dot yields the whole name.
			String extension = filename.split("\\.")[filename.split("\\.").length - 1].toLowerCase();
			
			if(extension.equals("cave") || extension.equals("txt")) {
				data = getCaveData(file);
			}else {
				showMessage(R.string.wrong_file_type, Toast.LENGTH_SHORT);
				openFile();
			}
		}
		
		return data;
	}

	/**
	 * Default reads cave data and falls back to sniper data itself. Returns "true" on success and
	 * null otherwise.
	 */
	private String getCaveData(File file) {
		try {
			new Default(this, surveyId).dataFromFile(file);
			return "true";
		}catch (Throwable t) {
			t.printStackTrace();
			showMessage(R.string.illegal_format, Toast.LENGTH_LONG);
		}
		return null;
	}
	
	/**
	 * Posted through the handler because readData runs on a background thread, and toasts must be
	 * shown on the UI thread.
	 */
	private void showMessage(final int msg, final int duration) {
        handler.post(new Runnable() {
            public void run() {
            	if(root != null) {
					CustomToast.makeText(root, msg, duration).show();
				}
			};
		});
	}
	
	private Format getFormat() {
		switch (filetype) {
			case "srv": return new Walls(this, surveyId);
			case "dat": return new Compass(this, surveyId);
			case "svx": return new Survex(this, surveyId);
			case "svg": return new VectorGraphic(this, surveyId);
			case "th": return new Therion(this, surveyId);
			default: return new Default(this, surveyId);
		}
	}

	/**
	 * Always finishes the activity, even after a failed write. A Therion export also writes the
	 * plan and extended elevation drawings beside the .th file.
	 */
	private void putDataToFile(File file) {
		Format format = getFormat();

		try {
			if (format instanceof VectorGraphic) {
				((VectorGraphic) format).dataToFile(file, svgMode, zeroPointUid);
			} else if (format instanceof Survex) {
				((Survex) format).dataToFile(file, zeroPointUid);
			} else {
				format.dataToFile(file);
			}
			if (format instanceof Therion) {
				// The sketch lines are kept relative to the first station, so the stations of the
				// drawings take it as origin too.
				DataSource datasource = new DataSource(this);
				datasource.open();
				long firstUid = datasource.getMeasuresForSurvey(surveyId).firstElement().getUid();
				datasource.close();
				String name = file.getPath().replaceAll("(\\.th)$", "");
				((Therion) format).dataToFileTH2(new File(name + "_plan.th2"), Codes.GRAPHIC_PLAN, firstUid);
				((Therion) format).dataToFileTH2(new File(name + "_ee.th2"), Codes.GRAPHIC_EXTENDED_ELEVATION, firstUid);
			}
			CustomToast.makeText(this, R.string.data_saved, Toast.LENGTH_SHORT).show();  
		} catch (Throwable t) {
			CustomToast.makeText(this, "Exception: " + t.toString(), Toast.LENGTH_LONG).show();  
		}
		finish();
	}
	
	private void saveData(final String filename) {
		// Appends the extension only once: "cave" and "cave.svg" both become "cave.svg".
		final File file = new File(filename.replaceAll("(\\."+filetype+")$", "")+"."+filetype);
		if (file.exists()) {
			new AlertDialog.Builder(this)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setMessage(R.string.file_exists)
				.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Cancel reopens the picker so the user can choose another name.
						saveFile();
					}
				})
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						putDataToFile(file);
					}
				})
				.setCancelable(false)
				.show();
		} else {
			putDataToFile(file);
		}
	}

	// OI File Manager pick action, starting in the folder last used. If no app handles it,
	// common/FileManager sends the user to the market listing.
	private void openFile() {
		fileManager.openFile(new File(lastFolder));
	}

	private void saveFile() {
		fileManager.saveData(new File(lastFolder));
	}

	/**
	 * Runs on the reader thread started in onActivityResult.
	 */
	private void openFileFromPath(String filename) {
		String data;
		if (filename != null) {
			if(filename.startsWith("file://")) {
				// URI format file:///sdcard/bluetooth/bt-0001.csv
				filename = filename.substring(7); // Remove file://
			}

			// Turns percent escapes back into characters, e.g. "%20" into a space.
			filename = Uri.decode(filename);
			lastFolder = new File(filename).getParent();

			data = readData(filename);
			// On null the activity stays open; readData may already have reopened the picker.
			if (data != null) {
				Intent intent = new Intent();
				setResult(RESULT_OK, intent);
				finish(); // Return to calling activity
			}
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int responseCode, final Intent data) {
		super.onActivityResult(requestCode, responseCode, data);

		switch (requestCode) {
		case Codes.ACTION_OPEN_FILE:
			//read
			((TextView)findViewById(R.id.loaderText)).setText(R.string.reading_file);
			// A result other than OK that still carries data does nothing.
			if (responseCode == RESULT_OK && data !=  null) {
				new Thread(new Runnable() {
					@Override
					public void run() {
						openFileFromPath(data.getDataString());
					}
	        	}).start();
			} else if (data == null) {
				finish();
			}
			break;
		case Codes.ACTION_SAVE_DATA:
			//write
			if (responseCode == RESULT_OK && data != null) {
				File dir;
				try {
					dir = FileManager.getFileFromPath(data.getDataString());
				} catch (Exception e) {
					// A '%' left after decoding was part of the name. It is rejected, and break
					// skips the rest of this case.
					CustomToast.makeText(this, R.string.wrong_character_in_filename, Toast.LENGTH_SHORT).show();
					saveFile();
					break;
				}
				if (dir != null) {
					if (dir.isDirectory()) {
						lastFolder = dir.getPath();
						CustomToast.makeText(this, R.string.enter_file_name, Toast.LENGTH_SHORT).show();
						saveFile();
					}else {
						lastFolder = dir.getParent();
						saveData(dir.getPath());
					}
				}
			} else if (data == null) {
				finish();
			}
			break;
		// Unknown request codes close the activity.
		default:
			finish();
		}
	}
}
