/*
 * Runnable that shows an AudioItem's own title and description in dialog 2, removing dialog 3
 * first, with no looked-up track details.
 */
package com.brilaRia.mohamedhamaki;

final class Audioplayer_1585956637_4132cec2d1ShowItemRunnable implements
		Runnable {
	private final Audioplayer_1585956637_4132cec2d1 outer;
	private final AudioItem item;

	Audioplayer_1585956637_4132cec2d1ShowItemRunnable(
			Audioplayer_1585956637_4132cec2d1 outer,
			AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.hideViews();
		outer.setupViews();
		outer.infoTitle = item.title;
		// Blanked rather than left unset, since these fields persist on the owner and would
		// otherwise show the previous item's values.
		outer.infoArtist = "";
		outer.infoAlbum = "";
		outer.infoGenre = "";
		outer.infoComment = "";
		outer.infoDescription = item.description;
		outer.populateViews();
	 	outer.showingInfo = true;
	 	outer.showDialog(2);
	}
	
}
