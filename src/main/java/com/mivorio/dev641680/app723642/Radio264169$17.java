package com.mivorio.dev641680.app723642;

final class Radio264169$17
  implements Runnable
{
  final Radio264169 this$0;
  final AudioItem val$item;

  Radio264169$17(Radio264169 radio, AudioItem item)
  {
    this.this$0 = radio;
    this.val$item = item;
  }

  /**
   * Same result as the callback with no track info: item title and description only, other fields
   * blank.
   */
  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    Radio264169.access$5200(this.this$0);
    // Called before the fields are set, unlike the callback, which calls it after setting the
    // flag.
    Radio264169.access$5400(this.this$0);
    this.this$0.trackInfoTitle = this.val$item.title;
    this.this$0.trackInfoArtist = "";
    this.this$0.trackInfoAlbum = "";
    this.this$0.trackInfoYear = "";
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$item.description;
    Radio264169.access$5000(this.this$0);
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(2);
  }
}
