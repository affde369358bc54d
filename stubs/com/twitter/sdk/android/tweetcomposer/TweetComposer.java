// Stands in for the Twitter kit's TweetComposer (com.twitter.sdk.android.tweetcomposer): a kit that
// Fabric keeps.
package com.twitter.sdk.android.tweetcomposer;

import io.fabric.sdk.android.Kit;

public class TweetComposer extends Kit {
}
