package com.brilaRia.mohamedhamaki;

/** Hands load results for an audio item back to the player activity */
final class AudioplayerActivityItemResultListener implements ResultLoader.ResultListener {
	final AudioplayerActivity owner;
	/** Item the result belongs to */
	final AudioItem item;

	/**
	 * @param item
	 *            Item the result belongs to
	 */
	AudioplayerActivityItemResultListener(AudioplayerActivity owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	/**
	 * result may be null, and onTrackLoaded shows that as the error toast.
	 */
	@Override
	public final void onResult(LoadResult result) {
		// Forwards the result together with the item it was requested for.
		owner.onTrackLoaded(item, result);
	}

	@Override
	public final void onMessage(String message, int code) {
		// Only codes -3 and -1 keep the message
		if (code == -3 || code == -1) {
			// Messages for other codes are dropped; a later -1 or -3 overwrites the earlier
			// message.
			owner.lastErrorMessage = message;
		}
	}
}
