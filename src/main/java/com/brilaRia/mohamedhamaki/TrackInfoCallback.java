/*
 * Receives track info for an AudioItem and fills the activity's track fields. Title and URL come
 * from the item; artist, album and image URL come from trackInfo, or are empty strings when it is
 * null. The artist URL is always empty, and the method ends by refreshing state and showing dialog
 * 2 in place of dialog 3.
 */
package com.brilaRia.mohamedhamaki;

final class TrackInfoCallback 
  implements TrackInfoListener {
	
	final Audioplayer_1585956637_459047ff38 activity;
	private final AudioItem item;

	TrackInfoCallback(
	  Audioplayer_1585956637_459047ff38 activity,
	  AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		activity.removeDialog(3);
				
		activity.setRequestedTrackDialog();
		
		activity.trackTitle = item.title;
		
		if (trackInfo != null)
		{
			activity.trackArtist = trackInfo.artist;
			activity.trackAlbum = trackInfo.album;
			activity.trackImageUrl = trackInfo.imageUrl;
		}
		else
		{
			activity.trackArtist = "";
			activity.trackAlbum = "";
			activity.trackImageUrl = "";
		}
		
		activity.trackArtistUrl = "";
		activity.trackUrl = item.url;
		
		activity.updateTrackState();
		
		activity.trackInfoShown = true;
		
		activity.setArtistImageState();
		
		activity.showDialog(2);
	}
	
}
