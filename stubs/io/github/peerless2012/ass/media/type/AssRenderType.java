/*
 * Stand-in for the ass-media library's AssRenderType (not served by any registry): where styled
 * subtitles are drawn.
 */
package io.github.peerless2012.ass.media.type;

public enum AssRenderType { OVERLAY_CANVAS }
