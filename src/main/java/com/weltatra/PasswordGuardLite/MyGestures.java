package com.weltatra.PasswordGuardLite;

import android.content.Context;
import android.gesture.Gesture;
import android.gesture.GestureLibraries;
import android.gesture.GestureLibrary;
import android.gesture.GestureOverlayView;
import android.gesture.Prediction;

import java.io.File;
import java.util.ArrayList;

/**
 * Filters the password list by a letter drawn on its gestures overlay. The letters are the ones
 * saved in Settings > Gestures (GestureBuilderActivity).
 */
public class MyGestures implements GestureOverlayView.OnGesturePerformedListener {
	// file in the app's files folder that holds the letter gestures
	static final String GESTURES_FILE = "gestures";
	// a prediction must score above this to count as a match
	static final double MIN_SCORE = 1.0;

	private Context mContext;
	private MyPasswordList mPasswordList;

	public MyGestures(Context context, MyPasswordList passwordList) {
		mContext = context;
		mPasswordList = passwordList;
		GestureOverlayView overlay = (GestureOverlayView)passwordList.findViewById(R.id.gestures);
		overlay.addOnGesturePerformedListener(this);
	}

	static GestureLibrary openLibrary(Context context) {
		return GestureLibraries.fromFile(new File(context.getFilesDir(), GESTURES_FILE));
	}

	@Override
	public void onGesturePerformed(GestureOverlayView overlay, Gesture gesture) {
		// loaded each time so that letters defined after the list opened count too
		GestureLibrary library = openLibrary(mContext);
		if(!library.load())
			return;
		String letter = null;
		double bestScore = MIN_SCORE;
		ArrayList<Prediction> predictions = library.recognize(gesture);
		for(Prediction prediction : predictions) {
			if(prediction.score > bestScore) {
				bestScore = prediction.score;
				letter = prediction.name;
			}
		}
		if(letter != null)
			mPasswordList.RetrievePasswordsByLetter(letter);
	}
}
