/*
 * A View subclass with only the context constructor and no behavior of its own.
 */
package com.weltatra.PasswordGuardLite;

import android.content.Context;
import android.view.View;

public class FooterView extends View {
	public FooterView(Context context) {
        super(context);
	}
}
