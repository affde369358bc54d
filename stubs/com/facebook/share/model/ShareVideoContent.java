// Stands in for the Facebook SDK's ShareVideoContent (com.facebook.share.model): what a ShareDialog
// shares.
package com.facebook.share.model;

public class ShareVideoContent {
    private final ShareVideo video;

    private ShareVideoContent(ShareVideo video) {
        this.video = video;
    }

    public ShareVideo getVideo() {
        return video;
    }

    public static class Builder {
        private ShareVideo video;

        public Builder setVideo(ShareVideo video) {
            this.video = video;
            return this;
        }

        public ShareVideoContent build() {
            return new ShareVideoContent(video);
        }
    }
}
