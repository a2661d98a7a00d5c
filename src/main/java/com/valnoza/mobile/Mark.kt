/*
 * Holds the icon set, with each constant carrying an SVG path-data string as path. "M" starts a
 * subpath, lowercase commands are relative, and "a" draws arcs. Consumers look an icon up by
 * constant and render its path.
 */
package com.valnoza.mobile

enum class Mark(val path: String) {
    Download("M12 3v12m-5-5 5 5 5-5M5 17v3h14v-3"),
    Home("M3 10l9-7 9 7v10a1 1 0 0 1-1 1h-5v-7H9v7H4a1 1 0 0 1-1-1z"),
    Tasks("M8 6h13M8 12h13M8 18h13M3 6h.1M3 12h.1M3 18h.1"),
    Files("M3 6a2 2 0 0 1 2-2h5l2 2h7a2 2 0 0 1 2 2v10a2 2 0 0 1-2 2H5a2 2 0 0 1-2-2z"),
    Profile("M16 8a4 4 0 1 0-8 0 4 4 0 1 0 8 0M5 21v-1a7 7 0 0 1 14 0v1z"),
    More("M5 12h.1M12 12h.1M19 12h.1"),
    Paste("M10 4h8a2 2 0 0 1 2 2v12a2 2 0 0 1-2 2h-8a2 2 0 0 1-2-2V6a2 2 0 0 1 2-2zM13 4V3H6a2 2 0 0 0-2 2v12h2M11 9h6M11 13h6M11 17h4"),
    Video("M5 5h14a2 2 0 0 1 2 2v10a2 2 0 0 1-2 2H5a2 2 0 0 1-2-2V7a2 2 0 0 1 2-2zM10 9l5 3-5 3z"),
    Check("M5 12l4 4L19 6"),
    Refresh("M20 7v5h-5M4 17v-5h5M5.6 9a7 7 0 0 1 11.7-2L20 12M4 12l2.7 5a7 7 0 0 0 11.7-2"),
    Delete("M4 7h16M10 11v6m4-6v6M6 7l1 14h10l1-14M9 7V4h6v3"),
    Error("M12 9v4m0 3h.01M22 12a10 10 0 1 0-20 0 10 10 0 1 0 20 0"),
}
