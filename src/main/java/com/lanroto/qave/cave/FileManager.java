package com.lanroto.qave.cave;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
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
import com.lanroto.qave.commons.CustomToast;
import com.lanroto.qave.data.DataFormat;
import com.lanroto.qave.db.DataSource;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStreamReader;

/**
 * Activity with no UI of its own that runs file-picker intents to open, save or export survey
 * data. The type of job comes from the "type" extra. State in the static fields outlives each
 * instance.
 */
public class FileManager extends Activity {
	private Handler handler;
	
	public final static int OPEN_FILE = 400;
	public final static int SAVE_DATA = 401;
	public final static int READ_DATA = 402;
	public final static int EXPORT_SVG = 410;
	
	protected static final int REQUEST_CODE_OPEN = 444;
	protected static final int REQUEST_CODE_SAVE = 445;
	protected static final int REQUEST_CODE_SAVE_SVG = 446;

	private static String filetype = "cave";
	private static final String CAVEDATA = "cave_data.cave";
	private static final String FTYPE = "cave";
	/**
	 * Index 0 holds the main content and index 1 the second SVG. Both must be filled before the
	 * picker returns, because they are read in onActivityResult.
	 */
	private static String[] datatosave = new String[] {"", ""};
	
	private static String lastFolder = Environment.getExternalStorageDirectory().getAbsolutePath();
	private DataFormat df;
	private FileManager root;

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.file_manager);
        
        handler = new Handler();
        root = this;
        
		df = new DataFormat(this);
		Bundle b = getIntent().getExtras();
		// A "type" other than the three handled values opens no picker and leaves the activity
		// waiting.
		int value = b.getInt("type");
		
		switch(value) {
		case SAVE_DATA:
			filetype = FTYPE;
			datatosave[0] = df.resultsToString();
			saveFile(REQUEST_CODE_SAVE);
			break;
			
		case EXPORT_SVG:
			final long zeroPointUid = b.getLong("zeroPoint");
			findViewById(R.id.loader).setVisibility(View.GONE);
			findViewById(R.id.export).setVisibility(View.VISIBLE);
			
			findViewById(R.id.export_svg).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					findViewById(R.id.export).setVisibility(View.GONE);
					findViewById(R.id.loader).setVisibility(View.VISIBLE);
					// filetype must be set before saveFile, since saveData later uses it as the
					// file extension.
					filetype = "svg";
					datatosave[0] = df.resultsToSvg(0, zeroPointUid);
					datatosave[1] = df.resultsToSvg(1, zeroPointUid);
					saveFile(REQUEST_CODE_SAVE_SVG);
				}
			});
			
			findViewById(R.id.export_srv).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					findViewById(R.id.export).setVisibility(View.GONE);
					findViewById(R.id.loader).setVisibility(View.VISIBLE);
					filetype = "srv";
					datatosave[0] = df.resultsToSrv();
					saveFile(REQUEST_CODE_SAVE);
				}
			});
			
			findViewById(R.id.export_dat).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					findViewById(R.id.export).setVisibility(View.GONE);
					findViewById(R.id.loader).setVisibility(View.VISIBLE);
					filetype = "dat";
					datatosave[0] = df.resultsToDat();
					saveFile(REQUEST_CODE_SAVE);
				}
			});
			
			findViewById(R.id.export_svx).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					findViewById(R.id.export).setVisibility(View.GONE);
					findViewById(R.id.loader).setVisibility(View.VISIBLE);
					filetype = "svx";
					datatosave[0] = df.resultsToSvx(zeroPointUid);
					saveFile(REQUEST_CODE_SAVE);
				}
			});
			
			break;
			
		case READ_DATA:
			openFile();
			break;
		};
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
				data = getCaveData(file, true);
			}else {
				showMessage(R.string.wrong_file_type, Toast.LENGTH_SHORT);
				openFile();
			}
		}
		
		return data;
	}

	/**
	 * Parses as cave data first and on any failure retries once as sniper data. Returns "true" on
	 * success and null otherwise; a missing file gives null with no message.
	 */
	private String getCaveData(File file, boolean tryAgain) {
		try {
			FileInputStream in = new FileInputStream(file);
			BufferedReader reader = null;
			if(in != null) {
				InputStreamReader tmp = new InputStreamReader(in);
				reader = new BufferedReader(tmp);
				if(tryAgain)
					df.translateCaveDataLine(reader);
				else
					df.translateSniperDataLine(reader);
				in.close();
	          }
			return "true";
		}catch (FileNotFoundException e) {
		}catch (Throwable t) {
			t.printStackTrace();
			if(tryAgain) {
				return getCaveData(file, false);
			}else {
				DataSource datasource = new DataSource(this);
        		datasource.open();
        		// When both formats fail, a point with zero values is still added to the current
        		// survey.
        		datasource.createMeasurePoint(MainSurvey.surveyId, -1L, "0", "", 0.0, 0.0, 0.0, 0.0, false, true, false);
				datasource.close();
				showMessage(R.string.illegal_format, Toast.LENGTH_LONG);
			}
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
	
	/**
	 * Always finishes the activity, even after a failed write. For SVG export this runs twice, and
	 * the second file is still written.
	 */
	private void putDataToFile(String data, File file) {
		byte[] content = (new String(data)).getBytes();

		try {
			FileOutputStream fos = new FileOutputStream(file);
			fos.write(content);
			fos.flush();
			fos.close();  
			CustomToast.makeText(this, R.string.data_saved, Toast.LENGTH_SHORT).show();  
		} catch (Throwable t) {
			CustomToast.makeText(this, "Exception: " + t.toString(), Toast.LENGTH_LONG).show();  
		}
		finish();
	}
	
	private void saveData(final String data, final String filename, final int requestCode) {
		saveData(data, filename, requestCode, false);
	}
	
	private void saveData(final String data, final String filename, final int requestCode, boolean forceOverwrite) {
		// Appends the extension only once: "cave" and "cave.svg" both become "cave.svg".
		final File file = new File(filename.replaceAll("(\\."+filetype+")$", "")+"."+filetype);
		if (file.exists() && !forceOverwrite) {
			new AlertDialog.Builder(this)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setMessage(R.string.file_exists)
				.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Cancel reopens the picker with the same request code so the user can
						// choose another name.
						saveFile(requestCode);
					}
				})
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						putDataToFile(data, file);
						if (REQUEST_CODE_SAVE_SVG == requestCode) {
							// Only the first file is checked for existence. The section file
							// "x_PLAN" becomes "x_PRZEKROJ.svg" and is overwritten without asking.
							File file2 = new File(filename.replaceAll("(_PLAN)$", "_PRZEKROJ")+"."+filetype);
							putDataToFile(datatosave[1], file2);
						}
					}
				})
				.setCancelable(false)
				.show();
		} else {
			putDataToFile(data, file);
			if (REQUEST_CODE_SAVE_SVG == requestCode && !forceOverwrite) {
				File file2 = new File(filename.replaceAll("(_PLAN)$", "_PRZEKROJ")+"."+filetype);
				putDataToFile(datatosave[1], file2);
			}
		}
	}

	private void openFile() {
		String fileName;
		
		if (lastFolder != "") {
			fileName = lastFolder;
		}else {
			fileName = CAVEDATA;
		}
		
	    // OI File Manager pick action. If no app handles it, the user is sent to the market
	    // listing.
	    Intent intent = new Intent("org.openintents.action.PICK_FILE");
	    intent.setData(Uri.parse("file://" + fileName));

	    intent.putExtra("org.openintents.extra.TITLE", getString(R.string.open_title));
	    intent.putExtra("org.openintents.extra.BUTTON_TEXT", getString(R.string.open));
	    try {
	        startActivityForResult(intent, REQUEST_CODE_OPEN);
	    } catch (ActivityNotFoundException e) {
	    	installOiFileManager();
	    }
	}

	private void saveFile(int requestCode) {
		String fileName;
		
		if (lastFolder != "") {
			fileName = lastFolder;
		}else {
			fileName = CAVEDATA;
		}
		
	    Intent intent = new Intent("org.openintents.action.PICK_FILE");
	    intent.setData(Uri.parse("file://" + fileName));

	    intent.putExtra("org.openintents.extra.TITLE", getString(R.string.save_title));

	    intent.putExtra("org.openintents.extra.BUTTON_TEXT", getString(R.string.save));
	    try {
	        startActivityForResult(intent, requestCode);
	    } catch (ActivityNotFoundException e) {
	    	installOiFileManager();
	    }
	}
	
	private void installOiFileManager() {
		CustomToast.makeText(this, R.string.no_filemanager_installed, Toast.LENGTH_LONG).show();
	    Intent marketIntent = new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=org.openintents.filemanager"));
	    // If no market app exists either, nothing happens and the activity stays open.
	    try {
	    	startActivity(marketIntent);
	    } catch (ActivityNotFoundException e) {
	    }
	}

	/**
	 * Runs on the reader thread started in onActivityResult.
	 */
	private void openFileFromPath(String filename) {
		String data;
		if (filename != null) {
			lastFolder = filename;
			if(filename.startsWith("file://")) {
				// URI format file:///sdcard/bluetooth/bt-0001.csv
				filename = filename.substring(7); // Remove file://
			}

			// Turns percent escapes back into characters, e.g. "%20" into a space.
			filename = Uri.decode(filename);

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
		case REQUEST_CODE_OPEN:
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
		case REQUEST_CODE_SAVE:
		case REQUEST_CODE_SAVE_SVG:
			//write
			if (responseCode == RESULT_OK && data != null) {
				String filename = data.getDataString();
				if (filename != null) {
					lastFolder = filename;
					if(filename.startsWith("file://")) {
						// URI format file:///sdcard/bluetooth/bt-0001.csv
						filename = filename.substring(7); // Remove file://
					}
					filename = Uri.decode(filename);
					// A '%' left after decoding was part of the name. It is rejected, and break
					// skips the rest of this case.
					if(filename.indexOf('%') != -1) {
						CustomToast.makeText(this, R.string.wrong_character_in_filename, Toast.LENGTH_SHORT).show();
						saveFile(requestCode);
						break;
					}
					File dir = new File(filename);
					if (dir.isDirectory()) {
						CustomToast.makeText(this, R.string.enter_file_name, Toast.LENGTH_SHORT).show();
						saveFile(requestCode);
					}else {
						if (REQUEST_CODE_SAVE_SVG == requestCode) {
							// SVG export writes two files from one name: "cave" gives
							// "cave_PLAN.svg" and "cave_PRZEKROJ.svg".
							saveData(datatosave[0], filename+"_PLAN", requestCode);
						} else {
							saveData(datatosave[0], filename, requestCode);
						}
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
