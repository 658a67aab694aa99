/*
 * Receives looked-up TrackInfo for one AudioItem, fills the owner's info fields and swaps dialog 3
 * for dialog 2. The title and description always come from the item; artist, album and genre come
 * from the result.
 */
package com.brilaRia.mohamedhamaki;

final class Audioplayer_1585956637_4132cec2d1TrackInfoListener implements
		TrackInfoListener {

	private final Audioplayer_1585956637_4132cec2d1 outer;
	private final AudioItem item;
	
	Audioplayer_1585956637_4132cec2d1TrackInfoListener(Audioplayer_1585956637_4132cec2d1 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo result) {
		outer.removeDialog(3);
	 	outer.hideViews();
	 	outer.infoTitle = item.title;
	 	// A null result blanks artist, album and genre, so values from a previous item do not
	 	// carry over.
	 	if (result != null) {
	 		outer.infoArtist = result.artist;
	 		outer.infoAlbum = result.album;
	 		outer.infoGenre = result.genre;
	 	} else {
	 		// set default 
	 		outer.infoArtist = "";
	 		outer.infoAlbum = "";
	 		outer.infoGenre = "";
	 	}
	 	outer.infoComment = "";
	 	outer.infoDescription = item.description;
		outer.populateViews();
	 	outer.showingInfo = true;
	 	outer.setupViews();
	 	outer.showDialog(2);
	}
	
}
