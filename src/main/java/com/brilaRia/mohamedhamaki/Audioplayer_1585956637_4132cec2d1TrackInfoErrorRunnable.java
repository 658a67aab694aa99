/*
 * Runnable that removes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.brilaRia.mohamedhamaki;

import android.widget.Toast;

final class Audioplayer_1585956637_4132cec2d1TrackInfoErrorRunnable implements
		Runnable {
	private final Audioplayer_1585956637_4132cec2d1 outer;

	Audioplayer_1585956637_4132cec2d1TrackInfoErrorRunnable(Audioplayer_1585956637_4132cec2d1 outer) {
		this.outer = outer;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		// The owner object serves as the Context the toast needs.
		Toast.makeText(outer, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}

}
