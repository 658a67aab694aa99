package com.brilaRia.mohamedhamaki;

/** Shows the info dialog with the item's own data only */
final class AudioplayerActivity$18 implements Runnable {
	final AudioplayerActivity owner;
	/** Audioitem to show */
	final AudioItem item;

	/**
	 * @param item
	 *            Audioitem to show
	 */
	AudioplayerActivity$18(AudioplayerActivity owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);

		AudioplayerActivity.access$5300(owner);

		// Runs before the fields are filled, which differs from the order in
		// AudioplayerActivity$17.
		AudioplayerActivity.access$5500(owner);

		owner.infoTitle = item.title;
		// Only the title and url come from the item; the other fields are reset to empty.
		owner.infoArtist = "";
		owner.infoAlbum = "";
		owner.infoYear = "";
		owner.infoComment = "";

		// Other info from item
		owner.infoUrl = item.url;

		AudioplayerActivity.access$5100(owner);

		// Show info
		owner.showingInfo = true;
		owner.showDialog(2);
	}
}
