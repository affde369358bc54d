// Stands in for the Facebook SDK's Sharer (com.facebook.share): its Result, what a finished share
// reports.
package com.facebook.share;

public interface Sharer {
    class Result {
    }
}
