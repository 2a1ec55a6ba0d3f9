package com.dev.app.aghani.chadia;

final class Audio491046$16
	implements StreamMetadataReader.ItemListener
{
	final Audio491046 owner;
	final AudioItem item;

    Audio491046$16(Audio491046 audio, AudioItem item)
    {
       owner = audio;
	   this.item = item;
    }

	@Override
	public final void onMetadata(StreamMetadata streamMetadata)
	{
		Audio491046.access$3300(owner, item, streamMetadata);
	}

	@Override
	public final void onError(String s, int i)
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
