/*
 * Lets the user pair a typed letter with a drawn gesture and store it in the gesture file that
 * MyGestures reloads on every drawing over the password list. onCreate binds the views, opens and
 * loads that library, and then wires two listeners that share mGesture: the overlay stores the
 * gesture whenever a stroke ends, and the save button checks for a letter and a gesture before
 * adding, saving and closing the screen.
 */
package com.weltatra.PasswordGuardLite;

import android.app.Activity;
import android.app.AlertDialog;
import android.gesture.Gesture;
import android.gesture.GestureLibrary;
import android.gesture.GestureOverlayView;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

/**
 * Settings > Gestures: the user types a letter, draws it and saves it into the gestures file
 * that MyGestures reads.
 */
public class GestureBuilderActivity extends Activity {
	EditText letterEdit;
	GestureOverlayView overlay;
	Button saveBtn;
	/**
	 * Null until a stroke ends on the overlay; each ended stroke replaces it with the overlay's
	 * current gesture.
	 */
	Gesture mGesture;
	GestureLibrary mLibrary;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gesturebuilder);
		letterEdit = (EditText) findViewById(R.id.gesture_letter_edit);
		overlay = (GestureOverlayView) findViewById(R.id.gesture_overlay);
		saveBtn = (Button) findViewById(R.id.saveGesture_btn);
		// keeps the letters saved before
		mLibrary = MyGestures.openLibrary(this);
		mLibrary.load();
		SetListeners();
	}

	private void SetListeners() {
		overlay.addOnGestureListener(new GestureOverlayView.OnGestureListener() {
			@Override
			public void onGestureStarted(GestureOverlayView view, MotionEvent event) { }
			@Override
			public void onGesture(GestureOverlayView view, MotionEvent event) { }
			@Override
			public void onGestureEnded(GestureOverlayView view, MotionEvent event) {
				mGesture = view.getGesture();
			}
			@Override
			public void onGestureCancelled(GestureOverlayView view, MotionEvent event) { }
		});

		saveBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String letter = letterEdit.getText().toString().trim();
				// The text is trimmed first, so spaces alone count as no letter; longer text is
				// accepted and saved under that whole name.
				if(letter.length() == 0) {
					showMessage("Please enter a letter.");
				} else if(mGesture == null) {
					showMessage("Please draw the gesture for the letter.");
				} else {
					// GestureLibrary adds to the gestures already stored under a name, so drawing
					// a saved letter again gives it one more sample rather than replacing the old
					// one.
					mLibrary.addGesture(letter, mGesture);
					// The list's overlay reloads this file on each drawing, so the new letter
					// works there without a restart.
					mLibrary.save();
					Toast.makeText(getBaseContext(), "Gesture saved for " + letter + ".", Toast.LENGTH_SHORT).show();
					finish();
				}
			}
		});
	}

	/**
	 * A null listener on the button only dismisses the dialog, leaving the screen open for another
	 * try.
	 */
	private void showMessage(String message) {
		new AlertDialog.Builder(this)
		.setMessage(message)
		.setPositiveButton("Ok", null)
		.setTitle(R.string.Attention)
		.show();
	}
}
