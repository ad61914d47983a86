/*
 * Stand-in for the ass-media library's AssSubtitleView (not served by any registry). libass, the
 * renderer that would draw into it, is not rebuilt: this is an empty, transparent view.
 */
package io.github.peerless2012.ass.media.widget;

import android.content.Context;
import android.view.View;

import io.github.peerless2012.ass.media.AssHandler;

public class AssSubtitleView extends View {
    public AssSubtitleView(Context context, AssHandler handler) { super(context); }
}
