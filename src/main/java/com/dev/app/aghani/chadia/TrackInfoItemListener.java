package com.dev.app.aghani.chadia;

final class TrackInfoItemListener
		implements StreamMetadataTask.Callback
{
	final Audio491058 outer;
	final AudioItem item;

	TrackInfoItemListener(Audio491058 activity, AudioItem audioItem)
	{
		this.outer = activity;
		this.item = audioItem;
	}

	@Override
	public final void onMetadataReady(StreamMetadata streammetadata)
	{
		outer.showTrackInfo(item, streammetadata);
	}

	@Override
	public final void onLoadError(String html, int l)
	{
		// Only the codes -3 and -1 store the failing uri. Any other value leaves lastHtml unchanged.
		if (l == -3)
		{
			outer.lastHtml = html;
		} else

		if (l == -1)
		{
			outer.lastHtml = html;
		}
	}
}
