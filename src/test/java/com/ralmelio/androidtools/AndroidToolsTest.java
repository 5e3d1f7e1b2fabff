/*
 * Robolectric tests call AndroidTools' md_* methods on a RunnerActivity built fresh for each test,
 * then read the effects back from Robolectric shadows and from the RunnerJNILib stub: dialogs,
 * toasts, started intents, window and device settings, and the async events sent to the game. The
 * order in startRunner matters: the activity must exist before AndroidTools is made, and the
 * static state shared across tests (mActivity and the stub's lists) is reset afterwards. Every
 * read goes through a helper that first runs the main looper's pending work, so anything posted to
 * it has happened before the test looks.
 */
package com.ralmelio.androidtools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;
import android.os.Vibrator;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.yoyogames.runner.RunnerJNILib;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.security.Permission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AndroidToolsTest {
	/**
	 * Asset name the tests expect to be copied into the files directory, and also the family name
	 * that the applied typeface must report.
	 */
	private static final String FONT = "DejaVuSansMono-Oblique.ttf";

	private Activity activity;
	private AndroidTools tools;

	@Before
	public void startRunner() throws Exception {
		// setup() takes the activity through create, start and resume, so the stub's onCreate has
		// set CurrentActivity and ViewHandler before AndroidTools is constructed.
		activity = Robolectric.buildActivity(RunnerActivity.class).setup().get();
		tools = new AndroidTools();
		// mActivity is read when the class loads, and Robolectric keeps classes loaded across tests:
		// point it at this test's activity, as a fresh runner process would.
		Field field = AndroidTools.class.getDeclaredField("mActivity");
		field.setAccessible(true);
		// The receiver is null because the field is static.
		field.set(null, activity);
		// These lists are static and outlive a test, so without clearing them eventValues would
		// also see the maps and events of earlier tests.
		RunnerJNILib.maps.clear();
		RunnerJNILib.events.clear();
	}

	/**
	 * Runs the posted work first so that the dialog has been shown; getLatestDialog returns only
	 * the most recent one, and the cast throws if that is a plain Dialog.
	 */
	private static AlertDialog latestDialog() {
		ShadowLooper.idleMainLooper();
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/**
	 * Idles after the click so that whatever the button's listener posts, such as a dismiss, an
	 * event or a new dialog, has run before the caller asserts.
	 */
	private static void press(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		ShadowLooper.idleMainLooper();
	}

	/**
	 * getNextStartedActivity removes the intent it returns from the shadow's queue, so each call
	 * consumes one started intent and gives null once none are left.
	 */
	private Intent nextStarted() {
		ShadowLooper.idleMainLooper();
		return shadowOf(activity).getNextStartedActivity();
	}

	/**
	 * Only the first metric-affecting span is checked: it is applied to a fresh TextPaint and the
	 * typeface it sets must be named FONT. Text that is not Spanned, or that has no such span,
	 * fails with a cast or index exception rather than an assertion.
	 */
	private static void assertCarriesFont(CharSequence text) {
		MetricAffectingSpan[] spans = ((Spanned) text).getSpans(0, text.length(), MetricAffectingSpan.class);
		TextPaint paint = new TextPaint();
		spans[0].updateDrawState(paint);
		assertEquals(FONT, shadowOf(paint.getTypeface()).getFontDescription().getFamilyName());
	}

	/**
	 * Collects one value per recorded event, in the order sent. It also requires every event to
	 * carry id 70, and a missing key adds null.
	 */
	private static List<Object> eventValues(String key) {
		List<Object> values = new ArrayList<>();
		for (RunnerJNILib.AsyncEvent event : RunnerJNILib.events) {
			assertEquals(70, event.id);
			values.add(event.map.get(key));
		}
		return values;
	}

	@Test
	public void exitDialogYesFinishesAndExitsWithZero() {
		tools.md_exit_dialog("Quit", "Leave the game?", "Yes", "No", "");
		AlertDialog dialog = latestDialog();
		assertEquals("Quit", shadowOf(dialog).getTitle().toString());
		assertTrue(shadowOf(dialog).isCancelable());
		// A one-element array lets the anonymous manager write the status. It starts at -1, so if
		// System.exit is never called the assertion at the end fails.
		int[] exitStatus = {-1};
		SecurityManager before = System.getSecurityManager();
		// Allowing every permission keeps the test's own setSecurityManager calls and the rest of
		// the run unblocked; only exit is intercepted.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission permission) {
			}

			@Override
			public void checkExit(int status) {
				exitStatus[0] = status;
				// Throwing keeps the JVM alive, and it also stops the click handler at
				// System.exit. So isFinishing being true below shows that finish was called before
				// the exit.
				throw new SecurityException("exit stopped by the test");
			}
		});
		try {
			press(dialog, AlertDialog.BUTTON_POSITIVE);
		} catch (RuntimeException expected) {
			// the test's security manager stopped System.exit
		} finally {
			// Restored in finally so that later tests run without the intercepting manager even if
			// the press fails some other way.
			System.setSecurityManager(before);
		}
		assertEquals(0, exitStatus[0]);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void exitDialogNoCancelsAndTheActivityStays() {
		tools.md_exit_dialog("Quit", "Leave the game?", "Yes", "No", "");
		AlertDialog dialog = latestDialog();
		// The negative button must only dismiss: the dialog closes and the activity is not
		// finishing.
		press(dialog, AlertDialog.BUTTON_NEGATIVE);
		assertFalse(dialog.isShowing());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void fontIsCopiedFromAssetsAndCarriedByTheTexts() throws Exception {
		tools.md_exit_dialog("Quit", "Leave the game?", "Yes", "No", FONT);
		AlertDialog dialog = latestDialog();
		// Byte-for-byte comparison of the bundled asset with the copy written under getFilesDir.
		try (InputStream asset = activity.getAssets().open(FONT)) {
			assertArrayEquals(asset.readAllBytes(), Files.readAllBytes(new File(activity.getFilesDir(), FONT).toPath()));
		}
		// Title, message and both button labels must each carry the font span.
		assertCarriesFont(shadowOf(dialog).getTitle());
		assertCarriesFont(shadowOf(dialog).getMessage());
		assertCarriesFont(dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText());
		assertCarriesFont(dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText());
	}

	@Test
	public void missingFontAssetLeavesNoFileAndThePlainTextsAreShown() {
		// The same missing name is tried with both dialog kinds: each must show its title as plain
		// text, and no file of that name may be left behind.
		tools.md_exit_dialog("Quit", "Leave the game?", "Yes", "No", "Missing.ttf");
		assertFalse(shadowOf(latestDialog()).getTitle() instanceof Spanned);
		tools.md_dialog("Save", "Keep your progress?", "No", "Later", "Yes", "Missing.ttf");
		assertFalse(shadowOf(latestDialog()).getTitle() instanceof Spanned);
		assertFalse(new File(activity.getFilesDir(), "Missing.ttf").exists());
	}

	@Test
	public void toastShowsTheMessageForTheLength() {
		// A length argument of 1 is expected to give Toast.LENGTH_LONG.
		tools.md_toast("Saved", 1, "");
		ShadowLooper.idleMainLooper();
		assertEquals("Saved", ShadowToast.getTextOfLatestToast());
		assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
	}

	@Test
	public void customToastShowsTheTextForTheLength() {
		tools.md_custom_toast("Level up", 1, 1);
		ShadowLooper.idleMainLooper();
		Toast toast = ShadowToast.getLatestToast();
		// The toast's view is the TextView built by the TastyToast stub, so the text can be read
		// straight from it.
		assertEquals("Level up", ((TextView) toast.getView()).getText().toString());
		assertEquals(Toast.LENGTH_LONG, toast.getDuration());
	}

	@Test
	public void linksStartTheStoreAndSocialIntents() throws Exception {
		// Each row pairs a method name with the Intent.toUri(0) form expected after calling it
		// with "p". That form puts the data URI first and then, after #Intent;, any action other
		// than VIEW, the package, component and flags. A row with no #Intent; part therefore
		// expects a plain VIEW intent on that URI.
		String[][] links = {
			{"md_bazaar_rate", "bazaar://details?id=p#Intent;action=android.intent.action.EDIT;package=com.farsitel.bazaar;end"},
			{"md_bazaar_app", "bazaar://details?id=p#Intent;package=com.farsitel.bazaar;end"},
			{"md_bazaar_developer", "bazaar://collection?slug=by_author&aid=p#Intent;package=com.farsitel.bazaar;end"},
			{"md_myket_rate", "myket://comment/#Intent;scheme=comment;package=p;end#Intent;package=ir.mservices.market;end"},
			{"md_myket_app", "myket://application/#Intent;scheme=myket;package=p;end#Intent;package=ir.mservices.market;end"},
			{"md_myket_developer", "http://myket.ir/DeveloperApps.aspx?Packagename=p#Intent;package=ir.mservices.market;end"},
			{"md_iranapps_rate", "iranapps://app/p?a=comment&r=5#Intent;package=ir.tgbs.android.iranapp;end"},
			{"md_iranapps_app", "iranapps://app/p;end#Intent;package=ir.tgbs.android.iranapp;end"},
			{"md_iranapps_developer", "iranapps://user/p#Intent;package=ir.tgbs.android.iranapp;end"},
			{"md_cando_rate", "cando://leave-review?id=p"},
			{"md_cando_app", "cando://details?id=p"},
			{"md_cando_developer", "cando://publisher?id=p"},
			{"md_parshub_rate", "parshub://comment?q=p"},
			{"md_parshub_app", "parshub://search?q=p"},
			{"md_parshub_developer", "parshub://collection?type=APP&id=p"},
			{"md_avvalmarket_rate", "market://rate?id=p#Intent;component=com.hrm.android.market/.main.view.RateActivity;end"},
			{"md_market_rate", "market://details?id=p"},
			{"md_telegram_profile", "tg://resolve?domain=p"},
			{"md_whatsapp", "smsto:p#Intent;action=android.intent.action.SENDTO;launchFlags=0x10000000;package=com.whatsapp;end"},
		};
		for (String[] link : links) {
			// getMethod finds only public methods with a single String parameter. An exception
			// thrown inside the method arrives wrapped in InvocationTargetException.
			AndroidTools.class.getMethod(link[0], String.class).invoke(tools, "p");
			// The method name is the assertion message, which names the failing row. Because
			// nextStarted consumes one intent, a method that started two would misalign every
			// later row.
			assertEquals(link[0], link[1], nextStarted().toUri(0));
		}
	}

	@Test
	public void instagramOpensTheProfileInTheApp() {
		ComponentName launcher = new ComponentName("com.instagram.android", "com.instagram.android.Main");
		ShadowPackageManager packageManager = shadowOf(activity.getPackageManager());
		// Registering a launcher activity for the package makes the app look installed to the
		// package manager; the test then expects its UrlHandlerActivity to be targeted with the
		// /_u/ profile URL.
		packageManager.addActivityIfNotPresent(launcher);
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		packageManager.addIntentFilterForActivity(launcher, filter);
		tools.md_instagram_profile("ada");
		Intent intent = nextStarted();
		assertEquals(new ComponentName("com.instagram.android", "com.instagram.android.activity.UrlHandlerActivity"), intent.getComponent());
		assertEquals("http://instagram.com/_u/ada", intent.getDataString());
	}

	@Test
	public void missingStoreOrSocialAppShowsTheToast() {
		// This call comes before checkActivities and the app is not registered, so its toast comes
		// from the missing package, not from a failed start.
		tools.md_instagram_profile("ada");
		// From here on, starting an intent that no registered activity resolves throws
		// ActivityNotFoundException, so each of the next three calls is expected to show a toast
		// instead: four toasts in all.
		shadowOf(activity.getApplication()).checkActivities(true);
		tools.md_bazaar_app("p");
		tools.md_telegram_profile("ada");
		// md_whatsapp returns a double; it must still be 1 after the failed start, compared with a
		// delta of 0.
		assertEquals(1, tools.md_whatsapp("123"), 0);
		ShadowLooper.idleMainLooper();
		assertEquals(4, ShadowToast.shownToastCount());
		// None of the attempts may leave a started intent behind.
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void shareTextStartsAChooserOverPlainText() {
		tools.md_share_text("Share", "Play this");
		ShadowLooper.idleMainLooper();
		Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals("Share", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
		// Uses the typed getParcelableExtra overload to take the wrapped ACTION_SEND intent out of
		// the chooser.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/plain", send.getType());
		assertEquals("Play this", send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void shareAppSendsTheApkOrToastsForAnUnknownPackage() {
		PackageInfo game = new PackageInfo();
		game.packageName = "com.example.game";
		game.applicationInfo = new ApplicationInfo();
		game.applicationInfo.packageName = game.packageName;
		game.applicationInfo.publicSourceDir = "/data/app/game/base.apk";
		shadowOf(activity.getPackageManager()).installPackage(game);
		tools.md_share_app("Share", "com.example.game");
		ShadowLooper.idleMainLooper();
		Intent send = shadowOf(activity).getNextStartedActivityForResult().intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(Uri.fromFile(new File("/data/app/game/base.apk")), send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class));

		tools.md_share_app("Share", "no.such.game");
		ShadowLooper.idleMainLooper();
		// For an unknown package nothing is started; the toast count is 1 because Robolectric
		// resets its shadow state between tests.
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
		assertEquals(1, ShadowToast.shownToastCount());
	}

	@Test
	public void deviceIdFallsThroughItsSources() {
		// Checks the fallback order: ANDROID_ID, then the telephony device id, then the Wi-Fi MAC,
		// and finally the error text.
		Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
		assertEquals("a1b2c3", tools.md_device_id());

		// With ANDROID_ID set to this value, the id is passed over and the telephony id is
		// returned.
		Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
		shadowOf(activity.getSystemService(TelephonyManager.class)).setDeviceId("358240051111110");
		assertEquals("358240051111110", tools.md_device_id());

		shadowOf(activity.getSystemService(TelephonyManager.class)).setDeviceId(null);
		shadowOf(activity.getSystemService(WifiManager.class).getConnectionInfo()).setMacAddress("02:00:00:00:00:01");
		assertEquals("02:00:00:00:00:01", tools.md_device_id());

		shadowOf(activity.getSystemService(TelephonyManager.class)).setReadPhoneStatePermission(false);
		// The MAC is still set here, yet the result is the error text: once read-phone-state is
		// refused, the chain does not fall through to the MAC.
		assertEquals("DEVICE_ID_ERROR", tools.md_device_id());
	}

	@Test
	public void vibrationIsReportedAndRunsForTheLength() {
		Vibrator vibrator = activity.getSystemService(Vibrator.class);
		assertEquals(1, tools.md_vibrate_supported(), 0);
		// 250.7 is expected to become 250 milliseconds: the fraction is dropped, not rounded.
		tools.md_vibrate(250.7);
		ShadowLooper.idleMainLooper();
		assertEquals(250, shadowOf(vibrator).getMilliseconds());
		shadowOf(vibrator).setHasVibrator(false);
		assertEquals(0, tools.md_vibrate_supported(), 0);
	}

	@Test
	public void orientationIsSetByCodeAndOtherValuesChangeNothing() {
		int[] orientations = {ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, ActivityInfo.SCREEN_ORIENTATION_PORTRAIT,
				ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE, ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT};
		// Codes 0 to 3 map in turn to landscape, portrait, reverse landscape and reverse portrait,
		// and each call returns 1.
		for (int code = 0; code < orientations.length; code++) {
			assertEquals(1, tools.md_set_orientation(code), 0);
			ShadowLooper.idleMainLooper();
			assertEquals(orientations[code], activity.getRequestedOrientation());
		}
		// Code 7 still returns 1 but must leave the last orientation, reverse portrait, in place.
		assertEquals(1, tools.md_set_orientation(7), 0);
		ShadowLooper.idleMainLooper();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT, activity.getRequestedOrientation());
	}

	@Test
	public void brightnessIsSetOnTheWindow() {
		assertEquals(1, tools.md_set_brightness(0.25), 0);
		ShadowLooper.idleMainLooper();
		// A delta of 0 works because 0.25 is exact as both a double and a float.
		assertEquals(0.25f, activity.getWindow().getAttributes().screenBrightness, 0);
	}

	@Test
	public void inputDialogOkSendsTheTextAndCancelSendsNothing() {
		// Type 1 must give a numeric input field. The call returns 1, and "42" confirmed with OK
		// should produce one event.
		assertEquals(1, tools.md_input_dialog(1, "Age", "How old are you?", "OK", "Cancel", "age", ""), 0);
		AlertDialog dialog = latestDialog();
		EditText input = (EditText) shadowOf(dialog).getView();
		assertEquals(InputType.TYPE_CLASS_NUMBER, input.getInputType());
		input.setText("42");
		press(dialog, AlertDialog.BUTTON_POSITIVE);

		tools.md_input_dialog(0, "Name", "Your name?", "OK", "Cancel", "name", "");
		// The second dialog is cancelled after typing, so "Ada" must never reach the game; the
		// lists below hold only the first dialog's values.
		dialog = latestDialog();
		((EditText) shadowOf(dialog).getView()).setText("Ada");
		press(dialog, AlertDialog.BUTTON_NEGATIVE);

		assertEquals(Arrays.asList("InputDialog"), eventValues("type"));
		assertEquals(Arrays.asList("42"), eventValues("result"));
	}

	@Test
	public void inputDialogOfTypeFiveWritesThePickedDateInTheFormat() {
		// Type 5 with a date pattern turns the field into a date picker: clicking it opens a
		// DatePickerDialog, and the choice is written back in that pattern.
		tools.md_input_dialog(5, "Birthday", "When?", "OK", "Cancel", "date", "yyyy-MM-dd");
		EditText input = (EditText) shadowOf(latestDialog()).getView();
		input.performClick();
		DatePickerDialog picker = (DatePickerDialog) latestDialog();
		// Months are zero-based here, so (2024, 1, 29) is 29 February, a leap day. With yyyy-MM-dd
		// it is expected back as 2024-02-29.
		picker.updateDate(2024, 1, 29);
		press(picker, DatePickerDialog.BUTTON_POSITIVE);
		assertEquals("2024-02-29", input.getText().toString());
	}

	@Test
	public void dialogButtonsSendTheirNumbersWithAndWithoutAFont() {
		// Three presses, first without a font and then with FONT, give six dialogs. Each must be
		// non-cancelable and send one event.
		int[] buttons = {AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL, AlertDialog.BUTTON_POSITIVE};
		for (String font : new String[] {"", FONT}) {
			for (int button : buttons) {
				tools.md_dialog("Save", "Keep your progress?", "No", "Later", "Yes", font);
				AlertDialog dialog = latestDialog();
				assertFalse(shadowOf(dialog).isCancelable());
				press(dialog, button);
			}
		}
		// The last dialog was made with FONT, so its title must carry the font.
		assertCarriesFont(shadowOf(ShadowDialog.getLatestDialog()).getTitle());
		// The expected numbers show negative, neutral and positive sending 1, 2 and 3.
		assertEquals(Arrays.asList(1, 2, 3, 1, 2, 3), eventValues("button"));
	}

	@Test
	public void dialogLeavesOutAButtonWithAnEmptyLabel() {
		// An empty label must hide that button (GONE), while the labelled neutral button stays
		// visible.
		tools.md_dialog("Save", "Keep your progress?", "", "Later", "", "");
		AlertDialog dialog = latestDialog();
		assertEquals(View.GONE, dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
		assertEquals(View.VISIBLE, dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getVisibility());
		assertEquals(View.GONE, dialog.getButton(AlertDialog.BUTTON_POSITIVE).getVisibility());
	}
}
