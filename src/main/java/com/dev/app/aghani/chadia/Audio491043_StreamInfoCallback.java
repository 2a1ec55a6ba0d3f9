/*
 * Receives the result of a StreamMetadataTask for one AudioItem, passing ready metadata to the
 * owner's showTrackInfo and keeping some error texts in lastBadHtml.
 */
package com.dev.app.aghani.chadia;

final class Audio491043_StreamInfoCallback
  implements StreamMetadataTask.Callback
{
  private final Audio491043 owner;
  private final AudioItem item;
  
  Audio491043_StreamInfoCallback(Audio491043 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }
  
  @Override
  public final void onLoadError(String text, int code)
  {
    // Only codes -3 and -1 record the text.
    if ((code != -3) && (code != -1)) {
      // Other codes leave the earlier lastBadHtml in place.
      return;
    }
    owner.lastBadHtml = text;
  }
  
  @Override
  public final void onMetadataReady(StreamMetadata metadata)
  {
    owner.showTrackInfo(item, metadata);
  }
}
