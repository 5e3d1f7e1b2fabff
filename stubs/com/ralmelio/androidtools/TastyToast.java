// A small replacement for the third-party styled-toast library, which no registry here serves:
// it shows the text for the given length on a background colour chosen by the type.
package com.ralmelio.androidtools;

import android.content.Context;
import android.graphics.Color;
import android.widget.TextView;
import android.widget.Toast;

public class TastyToast {
	/** By type: 0 plain (grey), 1 success (green), 2 warning (orange), 3 error (red), 4 info (blue). */
	private static final int[] COLOURS = {0xFF616161, 0xFF2E7D32, 0xFFE65100, 0xFFC62828, 0xFF1565C0};

	/** Shows the text; length is Toast.LENGTH_SHORT or LENGTH_LONG; an unknown type is plain. */
	public static Toast makeText(Context context, String text, int length, int type) {
		TextView view = new TextView(context);
		view.setText(text);
		view.setTextColor(Color.WHITE);
		view.setPadding(32, 16, 32, 16);
		view.setBackgroundColor(COLOURS[type >= 0 && type < COLOURS.length ? type : 0]);
		Toast toast = new Toast(context);
		toast.setDuration(length);
		toast.setView(view);
		toast.show();
		return toast;
	}
}
