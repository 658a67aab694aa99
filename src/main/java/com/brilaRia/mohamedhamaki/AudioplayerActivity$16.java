package com.brilaRia.mohamedhamaki;

/** Hands load results for an audio item back to the player activity */
final class AudioplayerActivity$16 implements ResultLoader.ResultListener {
	final AudioplayerActivity owner;
	/** Item the result belongs to */
	final AudioItem item;

	/**
	 * @param item
	 *            Item the result belongs to
	 */
	AudioplayerActivity$16(AudioplayerActivity owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResult(LoadResult result) {
		// Forwards the result together with the item it was requested for.
		AudioplayerActivity.access$3300(AudioplayerActivity$16.this.owner, item, result);
	}

	@Override
	public final void onMessage(String message, int titleId) {
		// Only codes -3 and -1 keep the message
		if (titleId == -3 || titleId == -1) {
			AudioplayerActivity$16.this.owner.lastErrorMessage = message;
		}
	}
}
