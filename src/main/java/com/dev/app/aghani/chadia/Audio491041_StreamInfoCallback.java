package com.dev.app.aghani.chadia;

final class Audio491041_StreamInfoCallback implements StreamMetadataTask.Callback {
	final Audio491041 outer;
	final AudioItem item;

	Audio491041_StreamInfoCallback(Audio491041 audio, AudioItem audioItem) {
		outer = audio;
		item = audioItem;
	}

	@Override
	public final void onMetadataReady(StreamMetadata metadata) {
		outer.showTrackInfo(item, metadata);
	}

	@Override
	public final void onLoadError(String json, int resultCode) {
		// Only result codes -3 and -1 record the failing uri. Every other code is ignored.
		if (resultCode != -3) {
			if (resultCode != -1)
				return;
		}
		// Kept on the outer activity for later use. The latest error overwrites any earlier one.
		outer.lastBadHtml = json;
	}
}
