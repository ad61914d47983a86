package com.ixrotix.app;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

// Track-labelling helpers: language code spellings, codec names and
// readable track titles.
final class Labels {
    private Labels() {}


    // Language SPELLINGS that mean one language (ISO 639-1/2/B/T).
    static Set<String> langCodes(String lang) {
        final Set<String> out = new HashSet<>();
        String s = lang.toLowerCase(Locale.ROOT);
        out.add(s);
        String[][] grp = {
                {"eng", "en"}, {"spa", "es"}, {"fre", "fra", "fr"},
                {"ger", "deu", "de"}, {"ita", "it"}, {"por", "pt"},
                {"hin", "hi"}, {"jpn", "ja"}, {"kor", "ko"}
        };
        for (String[] g : grp) {
            // The groups share no spelling, so at most one group is added.
            if (Arrays.asList(g).contains(s)) out.addAll(Arrays.asList(g));
        }
        return out;
    }

    // MIME type → short codec label; picture-based subtitle formats are
    // labelled "picture", unknown types fall back to the upper-cased subtype.
    static String codec(String m) {
        if (m == null) return "";
        // This is an exact string match, so a MIME type with unlisted parameters falls to the
        // default.
        switch (m) {
            case "audio/eac3-joc":                return "Atmos";
            case "audio/vnd.dts.uhd;profile=p2":  return "DTS:X";
            case "audio/vnd.dts.hd":
            case "audio/vnd.dts.hd;profile=lbr":  return "DTS-HD";
            case "audio/vnd.dts":                 return "DTS";
            case "audio/ac3":                     return "AC3";
            case "audio/eac3":                    return "E-AC3";
            case "audio/mp4a-latm":               return "AAC";
            case "audio/ac4":                     return "AC4";
            case "audio/true-hd":                 return "TrueHD";
            case "audio/flac":                    return "FLAC";
            case "audio/opus":                    return "Opus";
            case "audio/mpeg":                    return "MP3";
            case "audio/raw":                     return "PCM";
            case "application/x-subrip":          return "SRT";
            case "text/vtt":                      return "WebVTT";
            case "text/x-ssa":                    return "ASS";
            case "application/pgs":
            case "application/dvbsubs":
            case "application/vobsub":            return "picture";
            default:
                // Only a lowercase type prefix is stripped: "video/hevc" gives "HEVC".
                return m.replaceFirst("^[a-z]+/", "").toUpperCase(Locale.ROOT);
        }
    }

    // One readable track name for the panel: "English  ·  TrueHD 5.1".
    // A label differing from the language name is shown in parentheses
    // so duplicate languages are distinguishable.
    static String track(String lang, String label, String codec, int ch, int i) {
        // "und" (undetermined) and empty count as no language.
        String name = lang == null || lang.isEmpty() || "und".equals(lang)
                ? "" : new Locale(lang).getDisplayLanguage();
        String reg = label == null || label.isEmpty() ? "" : label;
        if (!reg.isEmpty() && !reg.equalsIgnoreCase(name)) {
            name = name.isEmpty() ? reg : name + " (" + reg + ")";
        }
        String c = codec(codec);
        if (ch > 0) {
            // For example, "audio/true-hd" with 6 channels gives "TrueHD 5.1", and 3 channels
            // gives "3 ch".
            String cfg = ch == 6 ? "5.1" : ch == 8 ? "7.1"
                    : ch == 2 ? "stereo" : ch == 1 ? "mono" : ch + " ch";
            c = c + (c.isEmpty() ? "" : " ") + cfg;
        }
        // The fallback uses the caller's number i.
        if (name.isEmpty()) name = "Track " + i;
        return c.isEmpty() ? name : name + "  ·  " + c;
    }
}
