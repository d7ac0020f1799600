/*
 * Drives MainActivity under Robolectric against a build.prop written to /system, then checks the
 * toast, file contents and density fields each spinner action leaves behind. Before every test,
 * setUp writes PROP as the live file and points backup at build.prop in the app's data directory,
 * so a test that needs a backup writes it before start(). Actions run through go(), which selects
 * a spinner index and clicks Go. Toasts and dialogs are read back through Robolectric shadows.
 */
package com.fenvaBex.dpichanger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Runs each job through the real MainActivity, with the su stand-in of stubs/ on the PATH. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * Density 240 sits between two other lines, so the apply test can show that only that line
	 * changes while the rest stay byte for byte.
	 */
	private static final String PROP = "ro.build.id=TEST\nro.sf.lcd_density=240\nro.product.model=x\n";
	private final File system = new File("/system");
	private final File prop = new File(system, "build.prop");
	/**
	 * data is the parent of the files directory, so backup is data/build.prop and not a file
	 * inside files/.
	 */
	private File data, backup;
	/**
	 * mkdir returns false when /system already exists, so tearDown removes the directory only if
	 * this test made it.
	 */
	private boolean madeSystem;
	private MainActivity activity;

	@Before
	public void setUp() throws IOException {
		madeSystem = system.mkdir();
		write(prop, PROP);
		data = RuntimeEnvironment.getApplication().getFilesDir().getParentFile();
		backup = new File(data, "build.prop");
	}

	@After
	public void tearDown() {
		prop.delete();
		if (madeSystem) {
			system.delete();
		}
	}

	@Test
	@Config(qualifiers = "hdpi")
	public void startShowsDensitiesAndActions() throws IOException {
		// The backup uses 200 rather than 240, so nDpi, read from /system, and nmdpi, read from
		// the backup, can be told apart.
		write(backup, "ro.sf.lcd_density=200\n");
		start();
		assertTrue(activity.getSupportActionBar().isShowing());
		assertEquals("240", text(R.id.nDpi));
		assertEquals("200", text(R.id.nmdpi));
		Spinner actions = (Spinner) activity.findViewById(R.id.actionSpin);
		// The indices used by go() are 0 no action, 1 backup, 2 restore, 3 apply and 4 reboot.
		assertEquals(5, actions.getCount());
		assertEquals(activity.getString(R.string.spin_reboot), actions.getItemAtPosition(4));
	}

	@Test
	public void buttonsOpenTheirDialogs() {
		start();
		assertDialog(R.id.warning, R.string.warn_dpi, R.string.val_warn);
		assertDialog(R.id.HowTo, R.string.how_dpi, R.string.val_how);
	}

	@Test
	public void firstEntryDoesNothing() {
		start();
		go(0);
		assertToast(R.string.spin_noaction);
	}

	@Test
	public void backupCopiesBuildProp() throws IOException {
		start();
		go(1);
		assertToast(R.string.spin_bpsuccess);
		assertEquals(PROP, read(backup));
		// After a backup, nmdpi shows 240, read from the fresh copy rather than left empty.
		assertEquals("240", text(R.id.nmdpi));

		// With the source gone, a second backup must fail with its own toast.
		prop.delete();
		go(1);
		assertToast(R.string.spin_pbCopy);
	}

	@Test
	public void restoreWritesBackupBack() throws IOException {
		// The saved copy carries 320, so a restore shows in both the /system file and npdpi.
		String saved = PROP.replace("240", "320");
		write(backup, saved);
		start();
		go(2);
		assertToast(R.string.spin_rstsuccess);
		assertEquals(saved, read(prop));
		assertEquals("320", text(R.id.npdpi));
	}

	@Test
	public void restoreWithoutBackupFails() {
		start();
		go(2);
		assertToast(R.string.spin_pbRestore);
	}

	@Test
	public void applyRewritesOnlyTheDensityLine() throws IOException {
		new File(data, "cache").mkdir();
		start();
		apply("abc");
		assertToast(R.string.spin_dpierror);
		apply("99");
		assertToast(R.string.spin_dpierror2);
		// Neither rejected input may touch the file.
		assertEquals(PROP, read(prop));

		apply("320");
		assertToast(R.string.spin_applyok);
		assertEquals(PROP.replace("240", "320"), read(prop));
		assertEquals("320", text(R.id.npdpi));
	}

	@Test
	public void rebootReachesSu() {
		start();
		go(4);
		assertToast(R.string.spin_noroot);
	}

	@Test
	public void menuOpensWebPage() {
		start();
		shadowOf(activity).clickMenuItem(R.id.action_settings);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("http://dpichanger.example/", intent.getDataString());
	}

	/**
	 * Each call builds a new activity through create, start and resume, so any files it reads must
	 * be written before this call.
	 */
	private void start() {
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	private void apply(String density) {
		((EditText) activity.findViewById(R.id.editText1)).setText(density);
		go(3);
	}

	/**
	 * The click acts on whichever index the spinner holds, so the selection must come first.
	 */
	private void go(int action) {
		((Spinner) activity.findViewById(R.id.actionSpin)).setSelection(action);
		activity.findViewById(R.id.goButton).performClick();
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private void assertToast(int message) {
		// Only the latest toast is compared, so each check has to follow directly after its own
		// go().
		assertEquals(activity.getString(message), ShadowToast.getTextOfLatestToast());
	}

	private void assertDialog(int button, int title, int message) {
		((Button) activity.findViewById(button)).performClick();
		// Only the most recent dialog is returned, so each button is clicked just before its
		// check.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(title), shadowOf(dialog).getTitle());
		assertEquals(activity.getString(message), shadowOf(dialog).getMessage());
	}

	private static void write(File file, String text) throws IOException {
		// getBytes and the String constructor in read both use the default charset, so the ASCII
		// text of PROP round-trips unchanged.
		Files.write(file.toPath(), text.getBytes());
	}

	private static String read(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()));
	}
}
