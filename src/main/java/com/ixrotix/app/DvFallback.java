/*
 * Wraps the standard video renderer so that Dolby Vision streams of the DvheDtb profile (logged as
 * profile 7) are presented as plain H.265 when the device cannot both display and decode Dolby
 * Vision, which plays the HDR10 base layer. The same map step runs in supportsFormat,
 * getDecoderInfos and onInputFormatChanged, so the capability check, the decoder choice and the
 * format given to the codec all agree. map keeps a one-entry cache of its last input and output.
 * The static used flag records that a rewrite actually reached the decoder.
 */
package com.ixrotix.app;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.util.Log;
import android.util.Pair;
import android.view.Display;

import androidx.annotation.Nullable;
import androidx.media3.common.Format;
import androidx.media3.common.MimeTypes;
import androidx.media3.exoplayer.DecoderReuseEvaluation;
import androidx.media3.exoplayer.ExoPlaybackException;
import androidx.media3.exoplayer.FormatHolder;
import androidx.media3.exoplayer.mediacodec.MediaCodecInfo;
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector;
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil;
import androidx.media3.exoplayer.video.MediaCodecVideoRenderer;

import java.util.List;

final class DvFallback extends MediaCodecVideoRenderer {
  static final String TAG = "IxroTix";

  /**
   * Set to true in onInputFormatChanged when a rewrite is applied and never cleared here; volatile
   * so other threads see the write.
   */
  static volatile boolean used;

  /**
   * Needed only by realDv to reach the DisplayManager.
   */
  final Context ctx;

  DvFallback(Context ctx, MediaCodecVideoRenderer.Builder b) {
    super(b);
    this.ctx = ctx;
  }

  @Override
  protected int supportsFormat(MediaCodecSelector selector, Format format)
      throws MediaCodecUtil.DecoderQueryException {
    // Mapping first means a profile-7 stream is rated by H.265 decoder support rather than by
    // Dolby Vision support.
    return super.supportsFormat(selector, map(format));
  }

  @Override
  protected List<MediaCodecInfo> getDecoderInfos(
      MediaCodecSelector selector, Format format, boolean requiresSecureDecoder)
      throws MediaCodecUtil.DecoderQueryException {
    // Uses the same mapping as supportsFormat, so the decoders listed match the ones that were
    // rated.
    return super.getDecoderInfos(selector, map(format), requiresSecureDecoder);
  }

  @Override
  protected DecoderReuseEvaluation onInputFormatChanged(FormatHolder holder)
      throws ExoPlaybackException {
    Format original = holder.format;
    Format mapped = map(original);
    // map returns the same instance when nothing changes, so a reference comparison is enough to
    // detect a rewrite.
    if (mapped != original) {
      // Replaced before calling super, so the codec is configured with the H.265 format.
      holder.format = mapped;
      used = true;
      Log.i(TAG, "Dolby Vision profile 7: playing the HDR10 base layer");
    }
    return super.onInputFormatChanged(holder);
  }

  /**
   * Cache keyed by identity, so the display and codec queries are not repeated when the three
   * overrides map the same Format object.
   */
  @Nullable Format lastIn;
  @Nullable Format lastOut;

  Format map(@Nullable Format f) {
    // Null and non-Dolby-Vision formats pass through unchanged and are not cached.
    if (f == null || !MimeTypes.VIDEO_DOLBY_VISION.equals(f.sampleMimeType)) return f;
    if (f == lastIn) return lastOut;
    Format out = f;
    try {
      Pair<Integer, Integer> cpl =
          MediaCodecUtil.getCodecProfileAndLevel(f);
      // cpl.first is unboxed, so this is a numeric comparison. Only the DvheDtb profile is
      // rewritten; other Dolby Vision profiles pass through.
      if (cpl != null
          && cpl.first == android.media.MediaCodecInfo.CodecProfileLevel.DolbyVisionProfileDvheDtb
          && !realDv(f)) {
        // Clearing codecs drops the Dolby Vision codec string, so the rewritten format carries
        // only the H.265 MIME type.
        out = f.buildUpon()
            .setSampleMimeType(MimeTypes.VIDEO_H265)
            .setCodecs(null)
            .build();
      }
    } catch (Throwable ignored) {
    }
    lastIn = f;
    lastOut = out;
    return out;
  }

  /** Is there a real Dolby Vision decode+output path on this device? */
  boolean realDv(Format f) {
    boolean output = false;
    try {
      DisplayManager dm =
          (DisplayManager)
              ctx.getSystemService(Context.DISPLAY_SERVICE);
      Display d = dm == null ? null : dm.getDisplay(Display.DEFAULT_DISPLAY);
      Display.HdrCapabilities caps = d == null ? null : d.getHdrCapabilities();
      if (caps != null) {
        // output becomes true only if the default display lists the Dolby Vision HDR type.
        for (int t : caps.getSupportedHdrTypes()) {
          if (t == Display.HdrCapabilities.HDR_TYPE_DOLBY_VISION) output = true;
        }
      }
      if (!output) return false;
    } catch (Throwable ignored) {
    }
    try {
      // Asks for non-secure, non-tunneling Dolby Vision decoders, and returns true at the first
      // one that can handle f.
      for (MediaCodecInfo ci : MediaCodecUtil.getDecoderInfos(
          MimeTypes.VIDEO_DOLBY_VISION, false, false)) {
        if (ci.isFormatFunctionallySupported(f)) return true;
      }
    } catch (Throwable ignored) {
    }
    // Returning false here makes map rewrite the format.
    return false;
  }
}
