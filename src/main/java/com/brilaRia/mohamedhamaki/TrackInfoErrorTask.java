/*
 * Removes dialog 3 from the activity and shows the unable_to_get_track_info string as a long
 * toast.
 */
package com.brilaRia.mohamedhamaki;

import android.widget.Toast;

final class TrackInfoErrorTask 
  implements Runnable 
{
	final Audioplayer_1585956637_459047ff38 activity;

	TrackInfoErrorTask(
	  Audioplayer_1585956637_459047ff38 activity)
	{
		this.activity = activity;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(3);

		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
