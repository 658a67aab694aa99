/*
 * Fills the activity's track fields from an AudioItem alone, leaving artist, album and both URLs
 * empty. It then refreshes track state and shows dialog 2 after removing dialog 3.
 */
package com.brilaRia.mohamedhamaki;

final class ShowTrackDialogTask
  implements Runnable {
	  
	final Audioplayer_1585956637_459047ff38 activity;
	private final AudioItem item;
	ShowTrackDialogTask(Audioplayer_1585956637_459047ff38 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}
	@Override
	public final void run()
	{
		activity.removeDialog(3);				
		
		// Fields are assigned before updateTrackState and showDialog run.
		activity.setRequestedTrackDialog();
		
		// no track info available: show the item with empty details
		activity.trackTitle = item.title;
		activity.trackArtist = "";
		activity.trackAlbum = "";
		activity.trackImageUrl = "";
		activity.trackArtistUrl = "";
		activity.trackUrl = item.url;
		activity.updateTrackState();
		
		activity.trackInfoShown = true;
		
		activity.setArtistImageState();
		
		activity.showDialog(2);
	}
	
}
