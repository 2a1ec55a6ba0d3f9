package com.dev.app.aghani.chadia;

/**
 * Forwards item loads to the owning Audio491049 and records the failing stream uri in lastBadHtml
 * only for error codes -3 and -1.
 */
final class ItemLoadCallbackAdapter implements StreamMetadataTask.Callback {
	final Audio491049 outer;
	final AudioItem item;

	ItemLoadCallbackAdapter(Audio491049 mp, AudioItem originalAudioItem) {
		outer = mp;
		item = originalAudioItem;
	}

	@Override
	public final void onMetadataReady(StreamMetadata loadedData) {
		outer.showTrackInfo(item, loadedData);
	}

	@Override
	public final void onLoadError(String html, int responseCode) {
		switch (responseCode) {
		default:
			break;

		case -3: 
		case -1: 
			outer.lastBadHtml = html;
			break;
		}
	}
}
