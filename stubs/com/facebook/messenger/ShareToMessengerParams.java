// Stands in for the Facebook Messenger SDK's ShareToMessengerParams (com.facebook.messenger): the
// file and its MIME type.
package com.facebook.messenger;

import android.net.Uri;

/**
 * Holds just URI and MIME type; the SDK also keeps metadata and external URI.
 */
public class ShareToMessengerParams {
    public final Uri uri;
    public final String mimeType;

    private ShareToMessengerParams(Uri uri, String mimeType) {
        this.uri = uri;
        this.mimeType = mimeType;
    }

    public static Builder newBuilder(Uri uri, String mimeType) {
        return new Builder(uri, mimeType);
    }

    public static class Builder {
        private final Uri uri;
        private final String mimeType;

        Builder(Uri uri, String mimeType) {
            this.uri = uri;
            this.mimeType = mimeType;
        }

        public ShareToMessengerParams build() {
            return new ShareToMessengerParams(uri, mimeType);
        }
    }
}
