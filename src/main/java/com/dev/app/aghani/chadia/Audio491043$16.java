package com.dev.app.aghani.chadia;

/**
 * Passes one item's loader callbacks on to its owner. Other status codes leave the owner's
 * lastBadHtml unchanged.
 */
final class TrackItemListener
  implements Loader.ItemListener
{
  private final Audio491043 owner;
  private final AudioItem item;
  
  TrackItemListener(Audio491043 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }
  
  @Override
  public final void onStatus(String text, int code)
  {
    // Only codes -3 and -1 record the text.
    if ((code != -3) && (code != -1)) {
      return;
    }
    owner.lastBadHtml = text;
  }
  
  @Override
  public final void onMetadata(StreamMetadata metadata)
  {
    Audio491043.access$3300(owner, item, metadata);
  }
}
