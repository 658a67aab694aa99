package com.brilaRia.mohamedhamaki;

/** Fills and shows the info dialog once the track info has been loaded */
final class AudioplayerActivityTrackInfoListener implements TrackInfoListener {
	final AudioplayerActivity owner;
	/** Audioitem to show */
	final AudioItem item;

	/**
	 * @param item
	 *            Audioitem to show after loaded
	 */
	AudioplayerActivityTrackInfoListener(AudioplayerActivity owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		// Removes dialog 3 before the info dialog 2 is shown.
		owner.removeDialog(3);

		owner.hideViews();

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

		// The comment is always empty on this path.
		owner.infoComment = "";

		// Other info from item
		owner.infoUrl = item.url;

		owner.populateViews();

		// Show info
		owner.showingInfo = true;
		// Runs after the info fields are filled and showingInfo is set, just before the dialog is
		// shown.
		owner.setupViews();
		owner.showDialog(2);
	}
}
