// Stands in for the Twitter kit's TwitterAuthConfig (com.twitter.sdk.android.core): keeps the
// consumer key and secret.
package com.twitter.sdk.android.core;

public class TwitterAuthConfig {
    private final String consumerKey;
    private final String consumerSecret;

    public TwitterAuthConfig(String consumerKey, String consumerSecret) {
        this.consumerKey = consumerKey;
        this.consumerSecret = consumerSecret;
    }
}
