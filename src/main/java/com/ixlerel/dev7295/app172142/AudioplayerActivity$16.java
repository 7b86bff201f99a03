package com.ixlerel.dev7295.app172142;

/**
 * Download listener bound to one item. Results are forwarded together with that item.
 */
final class AudioplayerActivity$16 implements DownloadResultHandler.Callback
{
    
    final Audioplayer_1582442528_2e8e340b90 this$0;
    
    AudioplayerActivity$16(Audioplayer_1582442528_2e8e340b90 parent, AudioItem item)
    {
        this$0 = parent;
        this.item = item;
    }
    
    @Override
    public final void onResult(DownloadResult result)
    {
        Audioplayer_1582442528_2e8e340b90.access$3300(this$0, item, result);
    }
    
    @Override
    public final void onStatus(String contentType, int status)
    {
        // Only statuses -3 and -1 keep contentType in lastBadHtml. All other statuses are ignored.
        if(status == -3 || status == -1)
        {
            this$0.lastErrorHtml = contentType;
            return;
        } else
        {
            return;
        }
    }
    
    final AudioItem item;
}
