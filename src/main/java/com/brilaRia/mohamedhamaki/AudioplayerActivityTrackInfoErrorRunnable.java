package com.brilaRia.mohamedhamaki;

import android.widget.Toast;

/** Lets the user know the track info couldn't be loaded */
final class AudioplayerActivityTrackInfoErrorRunnable implements Runnable {
	final AudioplayerActivity owner;

	AudioplayerActivityTrackInfoErrorRunnable(AudioplayerActivity owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		// Dialog 2 is not shown, so infoView keeps the previous track's contents.
		owner.removeDialog(3);

		// Toast to inform track info failure
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
