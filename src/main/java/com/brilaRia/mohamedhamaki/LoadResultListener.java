/*
 * Forwards a ResultLoader outcome for one AudioItem to the activity: results go with the item to
 * loadItemForStreaming, and messages are stored in streamErrorMessage for two status codes only.
 */
package com.brilaRia.mohamedhamaki;

final class LoadResultListener 
  implements ResultLoader.ResultListener {

	final Audioplayer_1585956637_459047ff38 activity;

	private final AudioItem item;
	
	LoadResultListener(Audioplayer_1585956637_459047ff38 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onResult(LoadResult result) 
	{
		activity.loadItemForStreaming(item, result);
	}

	@Override
	public final void onMessage(String message, int statusCode)
	{
		// the message is kept only for these status codes
		if (statusCode == -3 || statusCode == -1)
		{
			activity.streamErrorMessage = message;
		}
	}

}
