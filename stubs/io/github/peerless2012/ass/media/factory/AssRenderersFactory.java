/*
 * Stand-in for the ass-media library's AssRenderersFactory (not served by any registry). Without
 * libass there is no styled-subtitle renderer to add, so it hands on to the factory it wraps.
 */
package io.github.peerless2012.ass.media.factory;

import android.os.Handler;

import androidx.media3.exoplayer.Renderer;
import androidx.media3.exoplayer.RenderersFactory;
import androidx.media3.exoplayer.audio.AudioRendererEventListener;
import androidx.media3.exoplayer.metadata.MetadataOutput;
import androidx.media3.exoplayer.text.TextOutput;
import androidx.media3.exoplayer.video.VideoRendererEventListener;

import io.github.peerless2012.ass.media.AssHandler;

public class AssRenderersFactory implements RenderersFactory {
    final RenderersFactory base;

    public AssRenderersFactory(AssHandler handler, RenderersFactory base) { this.base = base; }

    @Override public Renderer[] createRenderers(Handler eventHandler, VideoRendererEventListener video,
            AudioRendererEventListener audio, TextOutput text, MetadataOutput metadata) {
        return base.createRenderers(eventHandler, video, audio, text, metadata);
    }
}
