/*
 * Stand-in for the ass-media library's AssHandlerConfig (not served by any registry): the
 * handler's settings, of which the app uses only the defaults.
 */
package io.github.peerless2012.ass.media;

public class AssHandlerConfig {
    public AssHandlerConfig() {}
}
