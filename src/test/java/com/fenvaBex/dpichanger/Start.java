/*
 * Launches MainActivity through its full lifecycle under Robolectric and prints the current and
 * backed-up density fields and every action entry, for looking at rather than asserting.
 */
package com.fenvaBex.dpichanger;

import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Starts the app as Android does and prints what its screen shows: mvn test -Dtest=Start */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void start() {
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		System.out.println("Current density: " + ((TextView) a.findViewById(R.id.nDpi)).getText());
		System.out.println("Backed-up density: " + ((TextView) a.findViewById(R.id.nmdpi)).getText());
		Spinner actions = (Spinner) a.findViewById(R.id.actionSpin);
		// Walks every index up to getCount, so entries added to the spinner appear without
		// changing this loop.
		for (int i = 0; i < actions.getCount(); i++) {
			System.out.println("Action: " + actions.getItemAtPosition(i));
		}
	}
}
