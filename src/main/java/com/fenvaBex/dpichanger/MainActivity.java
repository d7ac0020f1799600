/*
 * Lets the owner of a rooted device view and change the screen density stored in
 * /system/build.prop. The activity binds its widgets when the options menu is created. It then
 * shows the current density, and the density saved in a backup copy of build.prop kept in the app
 * data dir. A spinner picks one of five actions, which the go button runs: nothing, back up,
 * restore, apply a new ro.sf.lcd_density value, or reboot. Privileged steps run through su shells,
 * and execCmd turns each command's exit code into a toast and keeps the new-density label in step.
 */
package com.fenvaBex.dpichanger;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends ActionBarActivity {
	private Button Warning, howTo, go;
	/**
	 * Density read from the backup copy by updateBack; it stays null until a backup containing a
	 * ro.sf.lcd_density line has been read.
	 */
	private String backDensity;
	private DisplayMetrics metrics;
	private int densityDpi;
	private EditText textDpi;
	private TextView nDpi, nmDpi;
	/**
	 * Static so that the static execCmd can set it after a successful apply; it shows the density
	 * last written or restored.
	 */
	private static TextView npDpi;
	/**
	 * Density entered for the latest apply, reset to 0 each time the menu is built and read by
	 * execCmd on success.
	 */
	private static int iDPI;
	private Spinner aSpin;
	/**
	 * The activity itself, used as the Context inside the anonymous listeners, where this would
	 * mean the listener.
	 */
	final Context context = this;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		// On recreation the fragment manager restores the existing fragment, so adding one here
		// only on a fresh start avoids a duplicate.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.add(R.id.container, new PlaceholderFragment()).commit();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Widget lookups and listener setup happen here rather than in onCreate, so every widget
		// field is null until the menu is first created.
		AdView adView = (AdView) this.findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder().build();
		adView.loadAd(adRequest);

		getMenuInflater().inflate(R.menu.main, menu);
		howTo = (Button) findViewById(R.id.HowTo);
		Warning = (Button) findViewById(R.id.warning);
		go = (Button) findViewById(R.id.goButton);
		textDpi = (EditText) findViewById(R.id.editText1);
		nDpi = (TextView) findViewById(R.id.nDpi);
		nmDpi = (TextView) findViewById(R.id.nmdpi);
		npDpi = (TextView) findViewById(R.id.npdpi);
		aSpin = (Spinner) findViewById(R.id.actionSpin);
		iDPI = 0;
		metrics = getResources().getDisplayMetrics();
		// DENSITY_DEFAULT is 160, so a density factor of 2.0 gives 320; the cast drops any
		// fraction.
		densityDpi = (int) (metrics.density * DisplayMetrics.DENSITY_DEFAULT);
		nDpi.setText("" + densityDpi);
		updateBack();
		// The order of these entries fixes the spinner positions 0 to 4 that the switch in
		// goButton relies on.
		List<String> spinListe = new ArrayList<String>();
		spinListe.add(getString(R.string.spin_base));
		spinListe.add(getString(R.string.spin_backup));
		spinListe.add(getString(R.string.spin_restore));
		spinListe.add(getString(R.string.spin_apply));
		spinListe.add(getString(R.string.spin_reboot));
		fillActionSpinner(spinListe);
		warningButton();
		goButton();
		howButton();
		return true;
	}

	// load the density from the backed-up build.prop in the app data dir
	public void updateBack() {
		// The backup sits in the parent of the files dir, which is where the backup action copies
		// it.
		String origFile = context.getFilesDir().getParentFile().getPath()
				+ "/build.prop";
		try {
			BufferedReader in = new BufferedReader(new FileReader(origFile));
			while (true) {
				String line = in.readLine();
				if (line == null) {
					break;
				}
				// Splitting on = keeps only the text between the first and second =. Every
				// matching line overwrites the label, so the last one wins. A missing backup
				// throws an IOException that is only logged, leaving the label and backDensity
				// unchanged.
				String[] params = line.split("=");
				if ("ro.sf.lcd_density".equalsIgnoreCase(params[0])) {
					nmDpi.setText(params[1]);
					backDensity = params[1];
				}
			}
			in.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	// fills the action spinner with the given entries
	public void fillActionSpinner(List<String> list) {
		aSpin = (Spinner) findViewById(R.id.actionSpin);
		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, list);
		dataAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		aSpin.setAdapter(dataAdapter);
	}

	// warning button
	public void warningButton() {
		Warning.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
						context);

				alertDialogBuilder.setTitle(R.string.warn_dpi);

				// set message and positive button
				alertDialogBuilder.setMessage(R.string.val_warn)
						.setCancelable(false)
						.setPositiveButton(R.string.ok_warn,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int id) {
										dialog.cancel();
									}
								});
				AlertDialog alertDialog = alertDialogBuilder.create();
				alertDialog.show();
			}
		});
	}

	// howTo button
	public void howButton() {
		howTo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {

				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
						context);

				alertDialogBuilder.setTitle(R.string.how_dpi);

				// set message and positive button
				alertDialogBuilder.setMessage(R.string.val_how)
						.setCancelable(false)
						.setPositiveButton(R.string.ok_how,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int id) {
										dialog.cancel();
									}
								});
				AlertDialog alertDialog = alertDialogBuilder.create();
				alertDialog.show();
			}
		});
	}

	// acton button
	public void goButton() {
		go.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Positions match the list built in onCreateOptionsMenu: 0 base, 1 backup, 2
				// restore, 3 apply, 4 reboot.
				switch (aSpin.getSelectedItemPosition()) {
				case 0: { // base content
					Toast.makeText(getApplicationContext(),
							R.string.spin_noaction, Toast.LENGTH_SHORT).show();
					break;
				}
				case 1: { // Backup
					// Copies the live build.prop into the app data dir, replacing any earlier
					// backup. It then rereads the copy so the backup label matches.
					String youFilePath = "/system/build.prop";
					File src = new File(youFilePath);
					youFilePath = context.getFilesDir().getParentFile()
							.getPath() + "/build.prop";
					File dst = new File(youFilePath);
					try {
						copy(src, dst);
						Toast.makeText(getApplicationContext(),
								R.string.spin_bpsuccess, Toast.LENGTH_SHORT)
								.show();
						updateBack();
					} catch (IOException e) {
						Toast.makeText(getApplicationContext(),
								R.string.spin_pbCopy, Toast.LENGTH_SHORT)
								.show();
					}
					break;
				}
				case 2: { // restore
					// we remount RW /system
					String cmd = "mount -o rw,remount -t ext3 /dev/block/mmcblk1p21 /system";
					try {
						// The remount runs in its own su shell. Writing exit ends that shell so
						// waitFor returns before the copy back starts.
						Process q = Runtime.getRuntime().exec("su");
						DataOutputStream os = new DataOutputStream(
								q.getOutputStream());
						os.writeBytes(cmd + "\n");
						os.writeBytes("exit\n");
						os.flush();
						q.waitFor();
						cmd = "cat "
								+ context.getFilesDir().getParentFile()
										.getPath() + "/build.prop > /system/build.prop";
						// The new-density label takes the backed-up value only when the su cat
						// command exits with 0.
						if (execCmd(cmd, getApplicationContext(), R.string.spin_rstsuccess, R.string.spin_pbRestore)) {
							npDpi.setText(backDensity);
						}
					} catch (IOException | InterruptedException e1) {
						e1.printStackTrace();
					}
					break;
				}
				case 3: { // apply
					boolean go = false;
					try {
						iDPI = Integer.parseInt(textDpi.getText().toString());
						// Values below 100 are refused: 99 shows the range error, and text that is
						// not an integer shows the parse error instead.
						if (iDPI > 99) {
							go = true;
						} else {
							Toast.makeText(getApplicationContext(),
									R.string.spin_dpierror2,
									Toast.LENGTH_SHORT).show();
						}
					} catch (Exception e) {
						Toast.makeText(getApplicationContext(),
								R.string.spin_dpierror, Toast.LENGTH_SHORT)
								.show();
					}
					if (go) {
						// we start to backup the ROM file
						String youFilePath = "/system/build.prop";
						File src = new File(youFilePath);
						youFilePath = context.getFilesDir().getParentFile()
								.getPath() + "/cache/build.prop";
						File dst = new File(youFilePath);
						try {
							copy(src, dst);
						} catch (IOException e) {
							Toast.makeText(getApplicationContext(),
									R.string.spin_pbCopy, Toast.LENGTH_SHORT)
									.show();
						}
						// we backup the ROM file for a second time ........
						youFilePath = "/system/build.prop";
						src = new File(youFilePath);
						youFilePath = context.getFilesDir().getParentFile()
								.getPath() + "/cache/build.prop2";
						dst = new File(youFilePath);
						try {
							copy(src, dst);
						} catch (IOException e) {
							Toast.makeText(getApplicationContext(),
									R.string.spin_pbCopy, Toast.LENGTH_SHORT)
									.show();
						}
						// we remount RW /system
						try {
							String cmd = "mount -o rw,remount -t ext3 /dev/block/mmcblk1p21 /system";
							Process q = Runtime.getRuntime().exec("su");
							DataOutputStream os = new DataOutputStream(
									q.getOutputStream());
							os.writeBytes(cmd + "\n");
							os.flush();

							// build.prop2 is the source that is read, and build.propn receives the
							// edited lines that are later copied over /system/build.prop.
							String origFile = context.getFilesDir()
									.getParentFile().getPath()
									+ "/cache/build.prop2";
							String propFile = context.getFilesDir()
									.getParentFile().getPath()
									+ "/cache/build.propn";
							try {
								DataOutputStream oss = new DataOutputStream(
										q.getOutputStream());
								oss.writeBytes("chmod 777 "
										+ context.getFilesDir()
												.getParentFile().getPath()
										+ "/cache/build.propn\n");
								BufferedReader in = new BufferedReader(
										new FileReader(origFile));
								PrintWriter out = new PrintWriter(new File(
										propFile));
								while (true) {
									String line = in.readLine();
									if (line == null) {
										break;
									}
									// Only the density line is rewritten, keeping the key's own
									// case. With 320 entered, ro.sf.lcd_density=240 becomes
									// ro.sf.lcd_density=320. Every other line is written out
									// unchanged.
									String[] params = line.split("=");
									if ("ro.sf.lcd_density"
											.equalsIgnoreCase(params[0])) {
										out.println(params[0] + "=" + iDPI);
										continue;
									}
									out.println(line);
								}
								out.flush();
								out.close();
								in.close();
								oss.flush();
								oss.close();

								try {
									// A fresh su shell repeats the remount and exits, and waitFor
									// holds the cat below until the remount has finished.
									q = Runtime.getRuntime().exec("su");
									DataOutputStream os2 = new DataOutputStream(
											q.getOutputStream());
									os2.writeBytes(cmd + "\n");
									os2.writeBytes("exit\n");
									os2.flush();
									q.waitFor();
									
									cmd = "cat "
											+ context.getFilesDir()
													.getParentFile().getPath()
											+ "/cache/build.propn > /system/build.prop";
									// Passing spin_applyok makes execCmd set the new-density label
									// to iDPI when the cat succeeds.
									execCmd(cmd, getApplicationContext(), R.string.spin_applyok, R.string.spin_applynok);

								} catch (IOException | InterruptedException e1) {
									e1.printStackTrace();
								}
							} catch (IOException e1) {
								e1.printStackTrace();
								Toast.makeText(getApplicationContext(),
										R.string.spin_applynok, Toast.LENGTH_SHORT)
										.show();
							}
						} catch (IOException e1) {
							e1.printStackTrace();
							Toast.makeText(getApplicationContext(),
									R.string.spin_applynok, Toast.LENGTH_SHORT)
									.show();
						}
					}
					break;
				}
				case 4: { // reboot
					
					String cmd = "reboot now";
					 // Both outcomes show the same spin_noroot toast, so the result of the reboot
					 // command is not reported separately.
					 execCmd(cmd, getApplicationContext(), R.string.spin_noroot, R.string.spin_noroot);
					break;
				}
				}
			}
		});
	}

	// execute Command in root
	public static boolean execCmd(String command, Context c, int good, int nogood) {
		// Runs the command through su -c in its own process and waits for its exit code. Code 0
		// shows the good toast and returns true, and any other code shows the nogood toast and
		// returns false. A failed start or an interrupted wait returns false without a toast.
		Process process = null;
		try {
			process = Runtime.getRuntime().exec(
					new String[] { "su", "-c", command });
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		int result = 0;
		try {
			result = process.waitFor();
		} catch (InterruptedException e1) {
			e1.printStackTrace();
			return false;
		}
		if (result != 0) {
			Toast.makeText(c,
					nogood,
					Toast.LENGTH_SHORT).show();
			return false;
		} else {
			Toast.makeText(c,
					good,
					Toast.LENGTH_SHORT).show();
			// Only the apply action passes spin_applyok, so the label changes only after a
			// successful apply.
			if (R.string.spin_applyok == good){
				npDpi.setText("" + iDPI);
			}
			return true;
		}
		
	}
	
	// file -> file
	public void copy(File src, File dst) throws IOException {
		// Reads in 1024-byte chunks until read returns -1. FileOutputStream truncates dst, so an
		// existing file is replaced rather than appended to.
		InputStream in = new FileInputStream(src);
		OutputStream out = new FileOutputStream(dst);

		byte[] buf = new byte[1024];
		int len;
		while ((len = in.read(buf)) > 0) {
			out.write(buf, 0, len);
		}
		in.close();
		out.close();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// The settings item opens a web page in the browser; all other items go to the default
		// handling.
		if (id == R.id.action_settings) {
			Intent browserIntent = new Intent(Intent.ACTION_VIEW,
					Uri.parse("http://dpichanger.example/"));
			startActivity(browserIntent);
			return true;
		}
		return super.onOptionsItemSelected(item);
		
	}

	/**
	 * Only inflates fragment_main; the activity finds the widgets through its own findViewById
	 * once the menu is created.
	 */
	public static class PlaceholderFragment extends Fragment {

		public PlaceholderFragment() {
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			View rootView = inflater.inflate(R.layout.fragment_main, container,
					false);
			return rootView;
		}
	}

}
