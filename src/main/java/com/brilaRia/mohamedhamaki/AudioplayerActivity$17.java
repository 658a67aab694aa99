package com.brilaRia.mohamedhamaki;

/** Fills and shows the info dialog once the track info has been loaded */
final class AudioplayerActivity$17 implements TrackInfoListener {
	final AudioplayerActivity owner;
	/** Audioitem to show */
	final AudioItem item;

	/**
	 * @param item
	 *            Audioitem to show after loaded
	 */
	AudioplayerActivity$17(AudioplayerActivity owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		// Removes dialog 3 before the info dialog 2 is shown.
		owner.removeDialog(3);

		AudioplayerActivity.access$5300(owner);

		owner.infoTitle = item.title;
		// Get data from info (if available)
		if (info != null) {
			owner.infoArtist = info.artist;
			owner.infoAlbum = info.album;
			owner.infoYear = info.year;
		}
		else {
			owner.infoArtist = "";
			owner.infoAlbum = "";
			owner.infoYear = "";
		}

		owner.infoComment = "";

		// Other info from item
		owner.infoUrl = item.url;

		AudioplayerActivity.access$5100(owner);

		// Show info
		owner.showingInfo = true;
		// Runs after the info fields are filled and showingInfo is set, just before the dialog is
		// shown.
		AudioplayerActivity.access$5500(owner);
		owner.showDialog(2);
	}
}
