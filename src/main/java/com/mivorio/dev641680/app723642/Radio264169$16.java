package com.mivorio.dev641680.app723642;

final class Radio264169$16
  implements TrackInfoCallback
{
  final Radio264169 this$0;
  final AudioItem val$item;

  Radio264169$16(Radio264169 radio, AudioItem item)
  {
    this.this$0 = radio;
    this.val$item = item;
  }

  /**
   * Fills the track-info fields, using empty strings when no track info arrived, then closes
   * dialog 3 and opens dialog 2.
   */
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.this$0.removeDialog(3);
    Radio264169.access$5200(this.this$0);
    this.this$0.trackInfoTitle = this.val$item.title;
    if (trackInfo != null)
    {
      this.this$0.trackInfoArtist = trackInfo.artist;
      this.this$0.trackInfoAlbum = trackInfo.album;
      this.this$0.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
    }
    // The Shoutcast field is always blank for this item.
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$item.description;
    Radio264169.access$5000(this.this$0);
    // Set before showDialog(2) so code run while building that dialog already sees the flag.
    this.this$0.showingTrackInfo = true;
    Radio264169.access$5400(this.this$0);
    this.this$0.showDialog(2);
  }
}
