/*
 * Stand-in for the ass-media library's AssSubtitleParserFactory (not served by any registry). It
 * hands every format on to media3's own DefaultSubtitleParserFactory, which parses SSA/ASS as
 * plain cues.
 */
package io.github.peerless2012.ass.media.parser;

import androidx.media3.common.Format;
import androidx.media3.extractor.text.DefaultSubtitleParserFactory;
import androidx.media3.extractor.text.SubtitleParser;

import io.github.peerless2012.ass.media.AssHandler;

public class AssSubtitleParserFactory implements SubtitleParser.Factory {
    final SubtitleParser.Factory base = new DefaultSubtitleParserFactory();

    public AssSubtitleParserFactory(AssHandler handler) {}

    @Override public boolean supportsFormat(Format format) { return base.supportsFormat(format); }

    @Override public int getCueReplacementBehavior(Format format) {
        return base.getCueReplacementBehavior(format);
    }

    @Override public SubtitleParser create(Format format) { return base.create(format); }
}
