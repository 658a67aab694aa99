/*
 * Passes ResultLoader callbacks for a single AudioItem back to the owning
 * Audioplayer_1585956637_4132cec2d1 instance, tagging each load result with that item.
 */
package com.brilaRia.mohamedhamaki;

final class Audioplayer_1585956637_4132cec2d1ItemResultListener implements
		ResultLoader.ResultListener {

	private final Audioplayer_1585956637_4132cec2d1 outer;
	private final AudioItem item;

	Audioplayer_1585956637_4132cec2d1ItemResultListener(final Audioplayer_1585956637_4132cec2d1 outer, final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onResult(LoadResult loadResult) {
		outer.onTrackLoaded(item, loadResult);
	}
	
	@Override
	public final void onMessage(String trackName, int result) {
		// remember the track name for result codes -3 and -1
		if (result == -3 || result == -1) {
			// Other result codes are ignored, so the last stored track name stays in place.
			outer.lastErrorTrack = trackName;
		}
	}
}
