/*
 * Passes download results and stream statuses for one audio item to the owner. A result is shown
 * together with the item through showTrackInfo. Status -3 or -1 stores the stream URL in the
 * owner's lastErrorHtml.
 */
package com.ixlerel.dev7295.app172142;

final class AudioplayerActivity_StreamStatusCallback implements DownloadResultHandler.Callback
{
    
    final Audioplayer_1582442528_2e8e340b90 owner;
    
    AudioplayerActivity_StreamStatusCallback(Audioplayer_1582442528_2e8e340b90 parent, AudioItem item)
    {
        owner = parent;
        this.item = item;
    }
    
    @Override
    public final void onResult(DownloadResult result)
    {
        owner.showTrackInfo(item, result);
    }
    
    @Override
    public final void onStatus(String streamUrl, int status)
    {
        // Only statuses -3 and -1 keep streamUrl in lastErrorHtml. All other statuses are ignored.
        if(status == -3 || status == -1)
        {
            owner.lastErrorHtml = streamUrl;
        }
    }
    
    /**
     * Fixed at construction and passed along with every result.
     */
    final AudioItem item;
}
