package com.dev.app.aghani.chadia;

/**
 * Forwards item loads to the owning Audio491049 and keeps the HTML only for error codes -3 and -1.
 */
final class ItemLoadCallbackAdapter implements ItemLoader.ItemCallback {
	final Audio491049 this$0;
	final AudioItem item;

	ItemLoadCallbackAdapter(Audio491049 mp, AudioItem originalAudioItem) {
		this$0 = mp;
		item = originalAudioItem;
	}

	@Override
	public final void onLoaded(LoadedData loadedData) {
		Audio491049.access$3300(this$0, item, loadedData);
	}

	@Override
	public final void onError(String html, int responseCode) {
		switch (responseCode) {
		default:
			break;

		case -3: 
		case -1: 
			this$0.lastBadHtml = html;
			break;
		}
	}
}
