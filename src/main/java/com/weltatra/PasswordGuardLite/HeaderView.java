/*
 * A View subclass with only the context constructor and no behavior of its own.
 */
package com.weltatra.PasswordGuardLite;

import android.content.Context;
import android.view.View;

public class HeaderView extends View {

	public HeaderView(Context context) {
        super(context);
	}

}
