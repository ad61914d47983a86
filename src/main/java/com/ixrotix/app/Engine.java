/*
 * Contract for a playback backend: open a URL with headers, a sidecar subtitle file, a preferred
 * audio language, a start offset and a surface, then control transport, list and pick audio or
 * subtitle tracks, add an external subtitle file, and release. Listener carries state, size, text
 * and frame-rate events back, and Track describes one selectable track.
 */
package com.ixrotix.app;

import android.graphics.Bitmap;
import android.view.SurfaceHolder;

import java.io.File;
import java.util.List;
import java.util.Map;

/** Playback core. */
interface Engine {

  void open(String url, Map<String, String> headers, File subs, String audioLang,
      int startMs, SurfaceHolder surface);

  void surface(SurfaceHolder surface);

  void play();

  void pause();

  boolean playing();

  void seek(long posMs);

  long pos();

  long dur();

  String name();

  List<Track> tracks(boolean subtitles);

  boolean select(boolean subtitles, String id);

  void subsOff();

  void addSubs(File subs);

  void release();

  interface Listener {
    void ready();

    void size(int w, int h, float par);

    void buffering(boolean on);

    void ended();

    void error(String msg, boolean fatal);

    void text(CharSequence plain, Bitmap bitmap, float widthFrac);

    void frameRate(float fps);
  }

  final class Track {
    final String id;
    final String label;
    final boolean on;

    Track(String id, String label, boolean on) {
      this.id = id;
      this.label = label;
      this.on = on;
    }
  }
}
