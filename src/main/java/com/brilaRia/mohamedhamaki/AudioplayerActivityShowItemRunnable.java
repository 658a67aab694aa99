package com.brilaRia.mohamedhamaki;

/** Shows the info dialog with the item's own data only */
final class AudioplayerActivityShowItemRunnable implements Runnable {
	final AudioplayerActivity owner;
	/** Audioitem to show */
	final AudioItem item;

	/**
	 * @param item
	 *            Audioitem to show
	 */
	AudioplayerActivityShowItemRunnable(AudioplayerActivity owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		// Removed rather than dismissed, so the next lookup builds a new progress dialog.
		owner.removeDialog(3);

		// Also empties genre and description, which this runnable never fills.
		owner.hideViews();

		// Runs before the fields are filled, which differs from the order in
		// AudioplayerActivityTrackInfoListener.
		owner.setupViews();

		owner.infoTitle = item.title;
		// Only the title and url come from the item; the other fields are reset to empty.
		owner.infoArtist = "";
		owner.infoAlbum = "";
		owner.infoYear = "";
		owner.infoComment = "";

		// Other info from item
		owner.infoUrl = item.url;

		owner.populateViews();

		// Show info
		owner.showingInfo = true;
		// Dialog 2, once built, is reused and shows infoView's new contents.
		owner.showDialog(2);
	}
}
