package com.dev.app.aghani.chadia;

final class Audio491069_StreamInfoCallback implements StreamMetadataTask.Callback {

	final Audio491069 outer;

	final AudioItem item;

	Audio491069_StreamInfoCallback(Audio491069 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
	}

    @Override
    public final void onMetadataReady(StreamMetadata streammetadata) {
    	// The item captured at creation is passed on with the loaded metadata.
    	outer.showTrackInfo(item, streammetadata);
    }

    @Override
	public final void onLoadError(String html, int i) {

        // Only codes -3 and -1 keep the failing uri in lastBadHtml; every other code is ignored.
        switch (i) {
        case -3:
        case -1:
        	outer.lastBadHtml = html;
        	break;
        default:
        	break;
        }
    }
}
