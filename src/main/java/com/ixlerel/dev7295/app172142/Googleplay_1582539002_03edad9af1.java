package com.ixlerel.dev7295.app172142;

import android.content.Context;
import android.widget.Toast;

public class Googleplay_1582539002_03edad9af1
{
    public Googleplay_1582539002_03edad9af1()
    {
    }

    /*
     * Start the intent.
     */
    public void runIntent( Context context )
    {
        // The application context is only used to read the resource; the caller's context goes to
        // openUri and Toast.
        Context ctx = context.getApplicationContext();

        String sublink = ctx.getResources().getString(
                R.string.Googleplay_1582539002_03edad9af1_sublink );

        if( IntentLinkHelper.isAmazonStore() )
        {
            // Amazon market link
            String marketKey = sublink;
            marketKey = IntentLinkHelper.getAmazonMarketKey( marketKey );
            if( marketKey.length() > 0 )
            {
                // local market URI
                IntentLinkHelper.openUri( context, "amzn://apps/" + marketKey, "http://www.amazon.com/gp/mas/dl/" + marketKey );
            }
            else
            {
                // Show toast: unable to open market link
                Toast.makeText( context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT ).show();
            }
        }
        else if( IntentLinkHelper.isAlternativeStore() )
        {
            // Get market link from sublink
            String marketKey = sublink;
            marketKey = IntentLinkHelper.getMarketLink( context, marketKey );
            // A null or empty link opens nothing and, unlike the Amazon branch, shows no toast.
            if( marketKey != null && !marketKey.equals( "" ) )
            {
                IntentLinkHelper.openUri( context, marketKey, marketKey );
            }
        }
        else
        {
            // Google Play
            // local market URI
            String url_sublink = sublink;
            String url_market = "market://" + sublink;

            // expand shorthand details link to a full one
            String url_urlbase = "http://play.google.com/store/";
            if( url_sublink.startsWith( "details?" ) || url_sublink.startsWith( "developer?" ) )
            {
                url_urlbase += "apps/";
            }
            else if( url_sublink.startsWith( "dev?" ) )
            {
                url_urlbase = "https://play.google.com/store/apps/";
            }
            String url_http = url_urlbase + url_sublink;

            IntentLinkHelper.openUri( context, url_market, url_http );
        }
    }
}
