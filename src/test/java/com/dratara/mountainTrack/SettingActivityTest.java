/*
 * Checks the settings screen: the defaults shown on a fresh install, the stored values shown when
 * present, and what Save and Cancel write to shared preferences, with buttons found by their label
 * as a user would find them.
 */
package com.dratara.mountainTrack;

import static com.dratara.mountainTrack.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {
	private SettingActivity activity;

	private EditText field(int id) {
		return (EditText) activity.findViewById(id);
	}

	private void open() {
		activity = Robolectric.setupActivity(SettingActivity.class);
	}

	@Test
	public void saveRaisesValuesUnderMinimumsStoresThemAndOffersTheLink() {
		prefs().edit().putString("sessionID", "abcdef01").putString("androidUser", "Anna").commit();
		open();
		// Defaults when nothing is stored: event mountain, accuracy 200, interval 60, realtime lag
		// 60 and displacement 10.
		assertEquals("mountain", field(R.id.eventIDOption).getText().toString());
		assertEquals("200", field(R.id.AccuracyOption).getText().toString());
		assertEquals("60", field(R.id.IntervalOption).getText().toString());
		assertEquals("60", field(R.id.realtimeOption).getText().toString());
		assertEquals("10", field(R.id.DisplacementOption).getText().toString());

		field(R.id.eventIDOption).setText("alps");
		field(R.id.AccuracyOption).setText("3");
		field(R.id.IntervalOption).setText("5");
		field(R.id.realtimeOption).setText("30");
		field(R.id.DisplacementOption).setText("2");
		field(R.id.EmailOption).setText("hiker@example.org");
		((CheckBox) activity.findViewById(R.id.DebugOption)).setChecked(true);
		button(activity, "Save").performClick();

		// Values below a minimum are raised rather than refused. Accuracy 3 and displacement 2
		// become 10, interval 5 becomes 10, and realtime lag 30 becomes 60; the raised accuracy is
		// also written back into its field.
		SharedPreferences prefs = prefs();
		assertEquals("alps", prefs.getString("eventID", null));
		assertEquals(10, prefs.getInt("accuracy", 0));
		assertEquals(10, prefs.getInt("IntervalInSeconds", 0));
		assertEquals(60, prefs.getInt("RealtimeLag", 0));
		assertEquals(10, prefs.getInt("Displacement", 0));
		assertEquals("hiker@example.org", prefs.getString("email", null));
		assertTrue(prefs.getBoolean("debug", false));
		assertEquals("10", field(R.id.AccuracyOption).getText().toString());
		assertEquals("Debug mode is on", ShadowToast.getTextOfLatestToast());
		// With a session and user stored, Save offers the tracking link by mail and then finishes
		// the screen.
		Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT)
				.contains("http://team.example/track.php?sessionID=abcdef01&phoneNumber=Anna"));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void storedValuesAreShownBlankOrShortFieldsKeepThemAndCancelChangesNothing() {
		prefs().edit().putInt("accuracy", 25).putInt("RealtimeLag", 120)
				.putString("email", "old@example.org").putBoolean("debug", true).commit();
		open();
		assertEquals("25", field(R.id.AccuracyOption).getText().toString());
		assertEquals("120", field(R.id.realtimeOption).getText().toString());
		assertTrue(((CheckBox) activity.findViewById(R.id.DebugOption)).isChecked());
		// A short address and a blank field both keep the stored values, and no mail is offered.
		field(R.id.EmailOption).setText("a@b.c");
		field(R.id.realtimeOption).setText("");
		button(activity, "Save").performClick();
		assertEquals("old@example.org", prefs().getString("email", null));
		assertEquals(120, prefs().getInt("RealtimeLag", 0));
		assertNull(shadowOf(activity).getNextStartedActivity());

		open();
		field(R.id.AccuracyOption).setText("50");
		// Cancel finishes the screen without writing the changed accuracy.
		button(activity, "Cancel").performClick();
		assertTrue(activity.isFinishing());
		assertEquals(25, prefs().getInt("accuracy", 0));
	}
}
