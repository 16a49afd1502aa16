/*
 * Starts a Glide bitmap load of a song's album art, chosen by its albumId, through a small chained
 * builder: its a methods set options, and a(target) begins the load.
 */
package com.valbenor.mp3player.pservices.loader;

import android.content.ContentUris;
import android.graphics.Bitmap;
import android.net.Uri;

import com.bumptech.glide.BitmapRequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.request.target.Target;
import com.valbenor.mp3player.data.models.Song;

/**
 * Loads a song's album art as a Bitmap with Glide.
 */
public class CoverLoader {
    private static final Uri ALBUM_ART = Uri.parse("content://media/external/audio/albumart");

    public static class Builder {
        private BitmapRequestBuilder<Uri, Bitmap> request;

        private Builder(BitmapRequestBuilder<Uri, Bitmap> request) {
            this.request = request;
        }

        public static Builder from(RequestManager requestManager, Song song) {
            // The album id is appended to the album-art content URI, so songs of one album share a
            // cover; an id of 7 gives that URI ending in /7.
            return new Builder(requestManager.load(ContentUris.withAppendedId(ALBUM_ART, song.albumId)).asBitmap());
        }

        /**
         * Skips the memory cache when true.
         */
        public Builder a(boolean skipMemoryCache) {
            request = request.skipMemoryCache(skipMemoryCache);
            return this;
        }

        /**
         * Shows the cover without an animation.
         */
        public Builder a() {
            request = request.dontAnimate();
            return this;
        }

        /**
         * Starts the load into the target and returns it.
         */
        public <T extends Target<Bitmap>> T a(T target) {
            // Glide loads asynchronously, so the bitmap reaches the target later.
            return request.into(target);
        }
    }
}
