/*
 * Robolectric tests for ShareActivity. Each test stores a 200x100 blue picture through
 * Util.addImage and registers fake image/jpeg SEND handlers with the shadow package manager. It
 * then launches the activity with the picture's uri as a string extra and checks the preview, the
 * label in each app slot, the chooser intents the slot buttons start, the result codes and the
 * page index kept in the default preferences.
 */
package com.pellevan.XnBokeh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShareActivityTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	private Uri uri;

	@Before
	public void setUp() {
		Launcher.setUpHost();
		Bitmap picture = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
		picture.eraseColor(Color.BLUE);
		// Only the returned uri is kept; start sends it as the "uri" extra, and the chooser tests
		// expect this same uri back as EXTRA_STREAM.
		uri = Util.addImage(RuntimeEnvironment.getApplication().getContentResolver(), null, 0L, null,
				tmp.getRoot().getPath(), "shared.png", picture, null, new int[1], false, 100).uri();
	}

	/**
	 * Makes the given package and class answer an image/jpeg ACTION_SEND query; the tests show
	 * that both names, the package and the activity class, decide which slot an app gets.
	 */
	private static void install(String packageName, String activityName) {
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = packageName;
		info.activityInfo.name = activityName;
		Intent send = new Intent(Intent.ACTION_SEND).setType("image/jpeg");
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(send, info);
	}

	private ActivityController<ShareActivity> start() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ShareActivity.class).putExtra("uri", uri.toString());
		ActivityController<ShareActivity> controller = Robolectric.buildActivity(ShareActivity.class, intent).setup();
		// Runs the tasks the activity posted to the main looper during setup, so views filled by
		// that work are ready for the checks.
		shadowOf(Looper.getMainLooper()).idle();
		return controller;
	}

	private static String label(Activity activity, int slot) {
		View view = activity.findViewById(slot);
		// A GONE slot yields null; any other visibility returns the slot's R.id.text, so an
		// invisible slot would still report a label.
		return view.getVisibility() == View.GONE ? null : ((TextView) view.findViewById(R.id.text)).getText().toString();
	}

	@Test
	public void showsThePictureAndOneButtonPerAppKind() {
		install("com.example.mail", "com.example.mail.Compose");
		install("com.facebook.katana", "com.facebook.Share");
		install("com.instagram.android", "com.instagram.Share");
		ShareActivity activity = start().get();

		ViewPager pager = activity.findViewById(R.id.view_pager);
		Bitmap shown = ((BitmapDrawable) ((ImageView) pager.getChildAt(0)).getDrawable()).getBitmap();
		assertEquals(Color.BLUE, shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2));
		// The shown bitmap is sized to the pager's width.
		assertEquals(pager.getWidth(), shown.getWidth());

		// Three kinds of app fill lay2, lay1 and lay3 and push Other to lay5; with two kinds, as
		// in the next tests, Other sits in lay3.
		assertEquals("Email", label(activity, R.id.lay2));
		assertEquals("Facebook", label(activity, R.id.lay1));
		assertEquals("Instagram", label(activity, R.id.lay3));
		assertEquals("Other", label(activity, R.id.lay5));
		assertNull(label(activity, R.id.lay4));
		assertNull(label(activity, R.id.lay9));
	}

	@Test
	public void aButtonStartsAChooserAimedAtTheMatchingApps() {
		install("com.facebook.katana", "com.facebook.Share");
		install("com.twitter.android", "com.twitter.Composer");
		ShareActivity activity = start().get();

		activity.findViewById(R.id.lay1).findViewById(R.id.btn).performClick();
		// Each click queues one started intent and getNextStartedActivity removes them in order,
		// so every click is read back once.
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent target = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("com.twitter.android", target.getPackage());
		assertEquals(uri, target.getParcelableExtra(Intent.EXTRA_STREAM));
		assertEquals(0, chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS).length);

		activity.findViewById(R.id.lay2).findViewById(R.id.btn).performClick();
		target = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("com.facebook.katana", target.getPackage());

		// "Other" offers every app that takes a picture: the two, and this app's own ViewActivity.
		activity.findViewById(R.id.lay3).findViewById(R.id.btn).performClick();
		Parcelable[] others = shadowOf(activity).getNextStartedActivity().getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
		assertEquals(2, others.length);
	}

	@Test
	public void aGmailAppTakesTheEmailSlotAndTwiInTheActivityNameCounts() {
		install("com.example.mail", "com.example.mail.Compose");
		install("com.google.android.gmail", "com.google.Compose");
		install("com.example.birds", "com.example.TwitterShare");
		ShareActivity activity = start().get();
		assertEquals("Email", label(activity, R.id.lay2));
		// Two mail packages still make one Email slot, and the third app earns lay1 by its
		// activity class name alone, since its package com.example.birds holds no matching word.
		assertEquals("Twitter", label(activity, R.id.lay1));
		assertEquals("Other", label(activity, R.id.lay3));
		assertNull(label(activity, R.id.lay5));
	}

	@Test
	public void backReturnsOkAndKeepsThePageHomeReturnsCanceled() {
		ActivityController<ShareActivity> controller = start();
		ShareActivity activity = controller.get();
		activity.findViewById(R.id.btnBack).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertTrue(activity.isFinishing());
		controller.pause().stop();
		// Read after pause and stop, so a write in either callback counts; the default of -1 makes
		// a missing key fail rather than look like page 0.
		assertEquals(0, PreferenceManager.getDefaultSharedPreferences(activity).getInt("frame_index", -1));

		activity = start().get();
		activity.findViewById(R.id.btnHome).performClick();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
	}

	@Test
	public void disabledButtonsLookFaded() {
		ShareActivity activity = start().get();
		ImageButton button = new ImageButton(activity);
		ShareActivity.setImageButtonEnabled(activity, false, button, R.drawable.email);
		assertFalse(button.isEnabled());
		Bitmap faded = ((BitmapDrawable) button.getDrawable()).getBitmap();
		// The disabled button gets a faded drawable whose centre alpha is 75 of 255.
		assertEquals(75, Color.alpha(faded.getPixel(faded.getWidth() / 2, faded.getHeight() / 2)));

		ShareActivity.setImageButtonEnabled2(activity, false, button, R.drawable.email);
		assertFalse(button.isEnabled());
		Bitmap gray = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
		ColorDrawable red = new ColorDrawable(Color.RED);
		red.setBounds(0, 0, 4, 4);
		// A 4x4 solid red drawable drawn through the gray-scale conversion must give exactly
		// Color.GRAY inside; a null drawable returns null.
		ShareActivity.convertDrawableToGrayScale(red).draw(new android.graphics.Canvas(gray));
		assertEquals(Color.GRAY, gray.getPixel(1, 1));
		assertNull(ShareActivity.convertDrawableToGrayScale(null));
	}
}
