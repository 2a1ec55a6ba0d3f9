/*
 * Receives stream-metadata results for one item; metadata that is ready goes with the item to the
 * owner's showTrackInfo, while onLoadError only records a string and leaves the owner's dialogs as
 * they are.
 */
package com.dev.app.aghani.chadia;

final class Audio491045_StreamInfoCallback implements StreamMetadataTask.Callback {

    final Audio491045 owner;
    final AudioItem item;
    
    Audio491045_StreamInfoCallback(Audio491045 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onMetadataReady(StreamMetadata sm) {
    	owner.showTrackInfo(item,sm);
    }

    @Override
    public final void onLoadError(String s, int i) {
        // Only codes -3 and -1 record the uri. All other errors are ignored.
        if (i == -3 || i == -1) {
        	owner.lastBadHtml = s;
        }
    }
}
