package com.dev.app.aghani.chadia;

final class Audio491069_StreamInfoCallback implements StreamMetadataTask.Callback {

	final Audio491069 this$0;

	final AudioItem val$item;

	Audio491069_StreamInfoCallback(Audio491069 audio491069, AudioItem audioitem) {
        this$0 = audio491069;
        val$item = audioitem;
	}

    @Override
    public final void onMetadataReady(StreamMetadata streammetadata) {
    	// The item captured at creation is passed on with the loaded metadata.
    	this$0.showTrackInfo(val$item, streammetadata);
    }

    @Override
	public final void onLoadError(String html, int i) {

        // Only codes -3 and -1 keep the failing uri in lastBadHtml; every other code is ignored.
        switch (i) {
        case -3:
        case -1:
        	this$0.lastBadHtml = html;
        	break;
        default:
        	break;
        }
    }
}
