/*
 * Receives stream-metadata results for one item. On success the result goes to the owner's
 * showTrackInfo, and some load errors record their text on the owner.
 */
package com.dev.app.aghani.chadia;

final class Audio491046_StreamInfoCallback
	implements StreamMetadataTask.Callback
{
	final Audio491046 owner;
	final AudioItem item;

    Audio491046_StreamInfoCallback(Audio491046 audio, AudioItem item)
    {
       owner = audio;
	   this.item = item;
    }

	@Override
	public final void onMetadataReady(StreamMetadata streamMetadata)
	{
		// The item captured at construction pairs the result with the track it was requested for.
		owner.showTrackInfo(item, streamMetadata);
	}

	@Override
	public final void onLoadError(String s, int i)
	{
		// Only codes -3 and -1 store the text in lastBadHtml. Other codes are ignored.
		if (i != -3 && i != -1)
		{
			return;
		} else
		{
			owner.lastBadHtml = s;
			return;
		}

	}
}
