/*
 * Runs one short session the way the runner would — a font toast, a store link, a three-button
 * dialog answered Yes, and a name dialog answered with Ada — and prints the results instead of
 * asserting them. Unlike AndroidToolsTest, it neither repoints mActivity nor clears the
 * RunnerJNILib lists. It therefore depends on running in a fresh process, which the single-test
 * command in its Javadoc provides.
 */
package com.ralmelio.androidtools;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.EditText;

import com.yoyogames.runner.RunnerJNILib;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: does the game runner's part under Robolectric (its activity up, then
 * new AndroidTools(), then md_* calls) and prints what a player and the game get.
 * Run it with: mvn -q test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
	@Test
	public void run() {
		Activity activity = Robolectric.buildActivity(RunnerActivity.class).setup().get();
		AndroidTools tools = new AndroidTools();

		tools.md_toast("Welcome back!", 1, "DejaVuSansMono-Oblique.ttf");
		ShadowLooper.idleMainLooper();
		// File.length gives 0 for a file that does not exist, so a printed 0 means the font was
		// not copied.
		System.out.println("toast: " + ShadowToast.getTextOfLatestToast() + " (font file copied: "
				+ new java.io.File(activity.getFilesDir(), "DejaVuSansMono-Oblique.ttf").length() + " bytes)");

		tools.md_bazaar_rate("com.example.game");
		ShadowLooper.idleMainLooper();
		System.out.println("started: " + shadowOf(activity).getNextStartedActivity().toUri(0));

		tools.md_dialog("Save", "Keep your progress?", "No", "Later", "Yes", "");
		ShadowLooper.idleMainLooper();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		System.out.println("dialog: " + shadowOf(dialog).getTitle() + " [" + dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText()
				+ "] [" + dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getText() + "] [" + dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText()
				+ "]; the player presses Yes");
		// By the numbering the tests check, this press sends an event with button 3.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();

		tools.md_input_dialog(0, "Name", "What is your name?", "OK", "Cancel", "your name", "");
		ShadowLooper.idleMainLooper();
		dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		System.out.println("dialog: " + shadowOf(dialog).getTitle() + "; the player types Ada and presses OK");
		((EditText) shadowOf(dialog).getView()).setText("Ada");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();

		// Expected: two events, the dialog's button and the typed name, each printed as "event",
		// the id and then the map.
		for (RunnerJNILib.AsyncEvent event : RunnerJNILib.events) {
			System.out.println("game gets: " + event);
		}
	}
}
