/*
 * Drives gestures end to end with synthetic touches. draw() sends one stroke as 31 events, shaped
 * as a Z or as a near-full circle. A letter saved in GestureBuilderActivity and then drawn on the
 * list's overlay narrows the list to the names that start with it, and the clear button or the
 * clear menu item brings back the full list. A drawing that matches no saved letter above
 * MIN_SCORE leaves the list as it was.
 */
package com.weltatra.PasswordGuardLite;

import static org.junit.Assert.assertEquals;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GestureTest {
	// a Z (or a circle) of 31 points, 200 px wide, moved by jitter on every other point
	private static void draw(View overlay, boolean circle, int jitter) {
		long time = SystemClock.uptimeMillis();
		for (int i = 0; i <= 30; i++) {
			// segment is i/10 capped at 2: i 0 to 9 draw the top bar, 10 to 19 the diagonal and 20
			// to 30 the bottom bar. Capping keeps i=30 at segment 2 with part 1.0, ending at
			// x=250, y=250.
			int segment = Math.min(i / 10, 2);
			float part = (i - segment * 10) / 10f;
			// The circle steps 0.2 rad per point, covering 6 rad over 31 points, just short of a
			// full turn.
			float x = circle ? 150 + 100 * (float) Math.cos(i * 0.2) : segment == 1 ? 250 - 200 * part : 50 + 200 * part;
			float y = circle ? 150 + 100 * (float) Math.sin(i * 0.2) : segment == 0 ? 50 : segment == 1 ? 50 + 200 * part : 250;
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 30 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			// Events are 20 ms apart, and the jitter shifts x on odd points only, so the shape
			// stays a Z.
			overlay.dispatchTouchEvent(MotionEvent.obtain(time, time + i * 20, action, x + jitter * (i % 2), y, 0));
		}
		TestSupport.idleFor(1000);
	}

	private static GestureBuilderActivity builder(String letter) {
		GestureBuilderActivity screen = TestSupport.start(GestureBuilderActivity.class, null).get();
		screen.letterEdit.setText(letter);
		return screen;
	}

	private static MyPasswordList listWithEntries(String key) {
		TestSupport.addEntry(key, "Zoo", "user", "secret", "");
		TestSupport.addEntry(key, "Bank", "user", "secret", "");
		TestSupport.addEntry(key, "Pizza", "user", "secret", "");
		return TestSupport.openList(key).get();
	}

	@Test
	public void savedLetterDrawnOnListFiltersItAndClearBringsAllBack() {
		TestSupport.mountStorage();
		GestureBuilderActivity screen = builder("Z");
		draw(screen.overlay, false, 0);
		screen.saveBtn.performClick();
		assertEquals("Gesture saved for Z.", TestSupport.toastText());
		MyPasswordList list = listWithEntries("GestureKey");
		View overlay = list.findViewById(R.id.gestures);
		// A jitter of 6 against a sample drawn with none shows that recognition still scores above
		// MIN_SCORE for a slightly different stroke.
		draw(overlay, false, 6);
		assertEquals(1, list.getListAdapter().getCount());
		// Zoo is the only entry whose name starts with Z.
		assertEquals("Zoo", TestSupport.rowText(list.mListView, 1, R.id.name));
		assertEquals(View.VISIBLE, list.mClearSearch.getVisibility());
		list.mClearSearch.performClick();
		assertEquals(3, list.getListAdapter().getCount());
		draw(overlay, false, 5);
		assertEquals(1, list.getListAdapter().getCount());
		// The menu item clears the filter just as the button does.
		list.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, R.id.menu_clear, 0);
		assertEquals(3, list.getListAdapter().getCount());
	}

	@Test
	public void builderNeedsLetterAndDrawingAndUnknownDrawingKeepsList() {
		TestSupport.mountStorage();
		GestureBuilderActivity screen = builder("");
		screen.saveBtn.performClick();
		assertEquals("Please enter a letter.", TestSupport.alertText());
		screen = builder("Z");
		screen.saveBtn.performClick();
		assertEquals("Please draw the gesture for the letter.", TestSupport.alertText());
		// A Z is saved first so that the library loads and holds a letter; the circle then fails
		// on score alone.
		draw(screen.overlay, false, 0);
		screen.saveBtn.performClick();
		MyPasswordList list = listWithEntries("CircleKey");
		draw(list.findViewById(R.id.gestures), true, 0);
		assertEquals(3, list.getListAdapter().getCount());
		// With no match, no filter is applied and the clear button stays hidden.
		assertEquals(View.INVISIBLE, list.mClearSearch.getVisibility());
	}
}
