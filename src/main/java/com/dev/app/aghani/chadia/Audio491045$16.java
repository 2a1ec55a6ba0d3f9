package com.dev.app.aghani.chadia;

final class Audio491045$16 implements Loader.ItemListener {

    final Audio491045 owner;
    final AudioItem item;
    
    Audio491045$16(Audio491045 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onMetadata(StreamMetadata sm) {
    	// Metadata for this item is passed on to the owner.
    	Audio491045.access$3300(owner,item,sm);
    }

    @Override
    public final void onError(String s, int i) {
        // Only codes -3 and -1 record the message. All other errors are ignored.
        if (i == -3 || i == -1) {
        	owner.lastErrorMessage = s;
        }
    }
}
