/*
 * Stand-in for the ass-media library's AssHandler, which no registry serves. libass is a native
 * renderer and is not rebuilt here: this handler keeps no state.
 * Ass.hook loads the native library asskt before it makes one, so without libass it is never used.
 */
package io.github.peerless2012.ass.media;

import androidx.media3.exoplayer.ExoPlayer;

import io.github.peerless2012.ass.media.type.AssRenderType;

public class AssHandler {
    public AssHandler(AssRenderType renderType, AssHandlerConfig config) {}

    public void init(ExoPlayer player) {}
}
