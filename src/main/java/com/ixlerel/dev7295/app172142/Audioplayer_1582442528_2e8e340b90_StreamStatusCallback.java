/*
 * Links a download to one activity and one audio item. A status update may store the stream URL in
 * the owner's lastErrorHtml. The final result is passed to showTrackInfo together with the item
 * this callback was created for.
 */
package com.ixlerel.dev7295.app172142;

final class Audioplayer_1582442528_2e8e340b90_StreamStatusCallback implements DownloadResultHandler.Callback
{

    final Audioplayer_1582442528_2e8e340b90 owner;
    final AudioItem item;

    @Override
    public final void onStatus(String streamUrl, int status)
    {
        // Keeps the stream URL only for codes -3 and -1. Other codes leave lastErrorHtml unchanged.
        if (status == -3 || status == -1)
        {
            owner.lastErrorHtml = streamUrl;
        }
    }

    @Override
    public final void onResult(DownloadResult downloadResult)
    {
        // Uses the item captured at construction, so each result is shown for the track that asked
        // for it.
        owner.showTrackInfo(item, downloadResult);
    }

    Audioplayer_1582442528_2e8e340b90_StreamStatusCallback(Audioplayer_1582442528_2e8e340b90 activity, AudioItem audioItem)
    {
        owner = activity;
        item = audioItem;
    }
}
