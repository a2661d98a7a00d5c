"""Reads a public page with yt-dlp and reports the video files GenericYtDlpParser can download.

inspect(url) returns a JSON string: {"status": "ok" | "split_only" | "no_video" | "error",
"title": str, "formats": [{"url", "width", "height"}]}. Only files that hold both picture and sound
and are fetched whole (no HLS or DASH stream) count as "ok"; separate audio and video tracks, or
streams only, give "split_only".
"""
import json

import yt_dlp


def _formats(info):
    for entry in [info] + list(info.get("entries") or []):
        if entry:
            yield from entry.get("formats") or ([entry] if entry.get("url") else [])


def _is_stream(fmt):
    url = (fmt.get("url") or "").lower().split("?")[0]
    protocol = fmt.get("protocol") or ""
    return "m3u8" in protocol or "dash" in protocol or url.endswith((".m3u8", ".mpd"))


def _is_whole_file(fmt):
    return (fmt.get("url") or "").startswith(("http://", "https://")) and not _is_stream(fmt) and \
        fmt.get("vcodec") != "none" and fmt.get("acodec") != "none"


def inspect(url):
    options = {"quiet": True, "no_warnings": True, "skip_download": True, "noplaylist": True}
    try:
        with yt_dlp.YoutubeDL(options) as ydl:
            info = ydl.extract_info(url, download=False, process=False)
    except yt_dlp.utils.DownloadError as error:
        status = "no_video" if "Unsupported URL" in str(error) else "error"
        return json.dumps({"status": status, "title": "", "formats": []})
    found = list(_formats(info or {}))
    whole = [fmt for fmt in found if _is_whole_file(fmt)]
    status = "ok" if whole else ("split_only" if found else "no_video")
    return json.dumps({
        "status": status,
        "title": (info or {}).get("title") or "",
        "formats": [
            {"url": fmt["url"], "width": int(fmt.get("width") or 0), "height": int(fmt.get("height") or 0)}
            for fmt in whole
        ],
    }, ensure_ascii=False)
