package com.ixrotix.app;

import android.content.Context;
import android.util.Log;
import android.view.View;

import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.RenderersFactory;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.extractor.ExtractorsFactory;

import io.github.peerless2012.ass.media.AssHandler;
import io.github.peerless2012.ass.media.AssHandlerConfig;
import io.github.peerless2012.ass.media.factory.AssRenderersFactory;
import io.github.peerless2012.ass.media.kt.AssPlayerKt;
import io.github.peerless2012.ass.media.parser.AssSubtitleParserFactory;
import io.github.peerless2012.ass.media.type.AssRenderType;
import io.github.peerless2012.ass.media.widget.AssSubtitleView;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;

// libass rendering of ASS subtitles through the native library asskt. If the
// native library can't be loaded, hook() returns null.
final class Ass {
  private Ass() {}

  static final class Hook {
    final View view;
    final AssHandler h;
    final AssSubtitleParserFactory parsers;

    Hook(Context c) {
      // Loaded first, so a missing library fails before any handler or view exists.
      System.loadLibrary("asskt");  // native libass
      h = new AssHandler(AssRenderType.OVERLAY_CANVAS, new AssHandlerConfig());
      parsers = new AssSubtitleParserFactory(h);
      view = new AssSubtitleView(c, h);
    }

    ExtractorsFactory extractors(ExtractorsFactory d) { return AssPlayerKt.withAssMkvSupport(d, parsers, h); }
    RenderersFactory renderers(RenderersFactory d) { return new AssRenderersFactory(h, d); }
    void sources(DefaultMediaSourceFactory f) { f.setSubtitleParserFactory(parsers); }

    // Attaches the handler to the player; false if that fails.
    boolean attach(ExoPlayer p) {
      // Throwable again, so a native failure during init leaves the player running without libass.
      try { h.init(p); return true; } catch (Throwable t) { Log.w("IxroTix", "libass attach failed: " + t); return false; }
    }
  }

  // Any failure while loading the native library gives null here instead of
  // killing the player.
  static Hook hook(Context c) {
    // Catches Throwable because a library that can't be loaded raises UnsatisfiedLinkError, an
    // Error that a catch of Exception would miss.
    try { return new Hook(c); } catch (Throwable t) { Log.w("IxroTix", "libass unavailable: " + t); return null; }
  }

  static boolean isAss(File f) {
    try (FileInputStream in = new FileInputStream(f)) {
      byte[] b = new byte[2048];
      // Only one read is checked, of up to 2048 bytes. An empty file gives -1 and so false.
      int n = in.read(b);
      return n > 0 && new String(b, 0, n, StandardCharsets.UTF_8).contains("[Script Info]");
    } catch (Exception e) { return false; }
  }
}
