/*
 * Stand-in for the ass-media library's AssPlayerKt (not served by any registry). Without libass
 * there is no ASS track to pull out of Matroska, so the extractors are handed back as given.
 */
package io.github.peerless2012.ass.media.kt;

import androidx.media3.extractor.ExtractorsFactory;

import io.github.peerless2012.ass.media.AssHandler;
import io.github.peerless2012.ass.media.parser.AssSubtitleParserFactory;

public final class AssPlayerKt {
    private AssPlayerKt() {}

    public static ExtractorsFactory withAssMkvSupport(ExtractorsFactory extractors,
            AssSubtitleParserFactory parsers, AssHandler handler) {
        return extractors;
    }
}
