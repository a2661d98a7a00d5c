/*
 * Parses a page into a DownloadSource by running webViewParse on the main thread, and keeps the
 * URL filter and JavaScript used for WebView-based media lookup. The capture script hooks fetch
 * and XHR, the Douyin probe script calls detail endpoints for one video id, and both push matching
 * response text into window.__VT_CAPTURE__, kept at 16 entries. The inspection script then returns
 * title, first video element, candidate URLs, captured payloads, recent diagnostics and matching
 * inline scripts as one object.
 */
package com.valnoza.mobile

import android.content.Context
import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray

object WebViewMediaParser {
    /**
     * Main.immediate runs webViewParse on the main thread, which Android WebView calls require,
     * without re-dispatching when the caller is already there.
     */
    suspend fun parse(
        context: Context,
        source: String,
        douyinVideoIds: List<String> = emptyList(),
        traceId: String
    ): DownloadSource = withContext(Dispatchers.Main.immediate) {
        webViewParse(source, context, douyinVideoIds, traceId)
    }

    // Direct video files, or Douyin/ByteDance CDN paths under /video/ or /obj/.
    internal fun isMediaCandidate(value: String): Boolean {
        if (!AndroidMediaParser.isSafeMediaUrl(value)) return false
        val uri = runCatching { Uri.parse(value) }.getOrNull() ?: return false
        // Host and path are lowercased so extension and host checks ignore case; a null path or
        // host becomes empty and matches neither rule, and a Uri.parse failure already returned
        // false.
        val path = uri.path.orEmpty().lowercase()
        val host = uri.host.orEmpty().lowercase()
        // && binds tighter than ||, and matches needs the whole path: a path /clip.MP4 matches by
        // extension, /clip.mp4/ does not; host v3.douyinvod.com with /obj/x matches, while bare
        // douyinvod.com never does.
        return Regex(""".+\.(?:mp4|m4v|mov|webm)""").matches(path) ||
            (host.endsWith(".douyinvod.com") || host.endsWith(".byteimg.com")) &&
            (path.contains("/video/") || path.contains("/obj/"))
    }

    internal fun douyinProbeScript(ids: List<String>): String {
        // JSONArray writes the ids as a JS array literal, so $jsonIds[0] is the first id, or
        // undefined for an empty list, which the digit test then skips.
        val jsonIds = JSONArray(ids).toString()
        // The id is the first all-digit 15–22 character value from the path, the first given id,
        // modal_id or vid; none means no requests and an at-once resolved Promise.all. The single
        // id gets two cookie-carrying detail requests, each pushing its text and a diagnostic
        // record, capped at 8, with zeros on failure.
        return """(()=> {
          const pathId=(location.pathname.match(/\/(?:video|share\/video)\/(\d{15,22})/)||[])[1];
          const params=new URL(location.href).searchParams;
          const id=[pathId,$jsonIds[0],params.get('modal_id'),params.get('vid')]
            .find(value=>/^\d{15,22}$/.test(value||''));
          const ids=id?[id]:[];
          const push=value=>{
            if(typeof value==='string'&&value.length<250000&&
              (value.includes('aweme')||value.includes('play_addr'))) {
              window.__VT_CAPTURE__=window.__VT_CAPTURE__||[];
              window.__VT_CAPTURE__.push(value);
              if(window.__VT_CAPTURE__.length>16) window.__VT_CAPTURE__.shift();
            }
          };
          const endpoints=ids.flatMap(id=>[
            '/aweme/v1/web/aweme/detail/?aweme_id='+encodeURIComponent(id),
            '/aweme/v1/web/aweme/detail/?aweme_id='+encodeURIComponent(id)+'&device_platform=webapp&aid=6383'
          ]);
          return Promise.all(endpoints.map(endpoint=>
            fetch(endpoint,{credentials:'include',headers:{'Accept':'application/json, text/plain, */*'}})
              .then(async response=>{
                const text=await response.text();
                push(text);
                let detail=null;
                try {
                  const root=JSON.parse(text);
                  detail=root.aweme_detail||root.awemeDetail||null;
                } catch {}
                const video=detail?.video||null;
                window.__VT_DIAG__=window.__VT_DIAG__||[];
                window.__VT_DIAG__.push({
                  status:response.status,chars:text.length,detail:!!detail,
                  video:!!video,bitrates:(video?.bit_rate||video?.bitRate||[]).length
                });
                if(window.__VT_DIAG__.length>8) window.__VT_DIAG__.shift();
              }).catch(()=>{
                window.__VT_DIAG__=window.__VT_DIAG__||[];
                window.__VT_DIAG__.push({status:0,chars:0,detail:false,video:false,bitrates:0});
                if(window.__VT_DIAG__.length>8) window.__VT_DIAG__.shift();
              })
          ));
        })()"""
    }

    // Hooks fetch and XHR so the latest responses mentioning aweme/play_addr are kept in the page.
    private const val CAPTURE_SCRIPT = """(()=> {
      if (window.__VT_CAPTURE_READY__) return;
      window.__VT_CAPTURE_READY__ = true;
      window.__VT_CAPTURE__ = [];
      const push = value => {
        if (typeof value === 'string' && value.length < 750000 &&
            (value.includes('aweme') || value.includes('play_addr'))) {
          window.__VT_CAPTURE__.push(value);
          if (window.__VT_CAPTURE__.length > 16) window.__VT_CAPTURE__.shift();
        }
      };
      const originalFetch = window.fetch;
      window.fetch = async (...args) => {
        const response = await originalFetch(...args);
        try { response.clone().text().then(push).catch(() => {}); } catch {}
        return response;
      };
      const originalOpen = XMLHttpRequest.prototype.open;
      const originalSend = XMLHttpRequest.prototype.send;
      XMLHttpRequest.prototype.open = function(method, url, ...rest) {
        this.__vtUrl = url;
        return originalOpen.call(this, method, url, ...rest);
      };
      XMLHttpRequest.prototype.send = function(...args) {
        this.addEventListener('load', () => { try { push(String(this.responseText || '')); } catch {} });
        return originalSend.apply(this, args);
      };
    })()"""

    /**
     * compact walks from newest to oldest, skipping non-strings and values over 750000 chars or
     * the remaining budget, then restores order; budget 1500000 with sizes 600000, 700000, 500000
     * keeps the last two. On douyin.com hosts urls stays empty, and ${'$'} inserts the regex end
     * anchor.
     */
    private const val INSPECT_SCRIPT = """(()=>{
      const compact=(values,budget)=>{
        const out=[];
        for(let i=values.length-1;i>=0&&budget>0;i--){
          const value=values[i];
          if(typeof value!=='string'||value.length>750000||value.length>budget) continue;
          out.push(value); budget-=value.length;
        }
        return out.reverse();
      };
      const isDouyin=/(\.|^)douyin\.com${'$'}/i.test(location.hostname);
      return ({
      title:document.querySelector('meta[property="og:title"]')?.content||document.title||'',
      video:(()=>{const v=document.querySelector('video');return v?{
        url:v.currentSrc||v.src||v.getAttribute('src')||'',
        width:v.videoWidth||0,height:v.videoHeight||0,
        duration:Number.isFinite(v.duration)?v.duration:0,readyState:v.readyState||0
      }:null})(),
      urls:isDouyin?[]:[
        ...Array.from(document.querySelectorAll('video,source'))
          .flatMap(e=>[e.currentSrc,e.src,e.getAttribute('src'),e.getAttribute('data-src')])
          .filter(Boolean),
        ...performance.getEntriesByType('resource').slice(-40).map(e=>e.name)
      ],
      payloads:compact(window.__VT_CAPTURE__||[],1500000),
      diagnostics:(window.__VT_DIAG__||[]).slice(-4),
      scripts:compact(Array.from(document.scripts)
        .map(s=>s.textContent||'')
        .filter(s=>s.includes('aweme')||s.includes('play_addr')),1500000)
      });
    })()"""
}
