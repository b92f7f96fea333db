/*
 * Keeps a push token in private preferences until it can be sent to the server through the
 * logged-in WebView session. savePendingToken must run first, because tryRegister returns early
 * while no pending token is stored. tryRegister checks the session cookies for the current page,
 * then injects JavaScript that posts to push_status and, unless the server reports this client_id
 * as existing and the pending token equals the stored registered token, posts to push_register.
 * markRegistered writes the value that later tryRegister calls pass in as `registered`. The same
 * persisted client_id is sent in both requests.
 */
package fi.dordenix.nabu.notifications

import android.content.Context
import android.util.Log
import android.webkit.CookieManager
import android.webkit.WebView
import java.util.UUID

object PushTokenRegistrar {

    private const val TAG = "NABU_PUSH"
    private const val PREFS = "nabu_push"

    private const val KEY_TOKEN_PENDING = "token_pending"
    private const val KEY_TOKEN_REGISTERED = "token_registered"
    private const val KEY_CLIENT_ID = "client_id"

    fun savePendingToken(context: Context, token: String) {
        // The token is trimmed and blank input is ignored, so an empty value never replaces a
        // stored pending token, while any non-blank save replaces the previous one.
        val t = token.trim()
        if (t.isBlank()) return

        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_TOKEN_PENDING, t)
            .apply()

        Log.d(TAG, "Saved pending token (len=${t.length}).")
    }

    /**
     * Injects JS into the WebView that checks the push status and registers the pending token.
     * It will only attempt registration when:
     * - we have a pending token
     * - we have auth cookies (nabu_sessid/nabu_sessuser/nabu_sesshash)
     */
    fun tryRegister(context: Context, webView: WebView) {
        val sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Missing keys become "", and pending is non-blank past the check below, so an unset
        // registered value never equals it and the JavaScript then always posts push_register.
        val pending = sp.getString(KEY_TOKEN_PENDING, null)?.trim() ?: ""
        val registered = sp.getString(KEY_TOKEN_REGISTERED, null)?.trim() ?: ""
        // This runs before the pending check, so even a call that skips registration creates and
        // stores a client_id on first use.
        val clientId = getOrCreateClientId(context)

        if (pending.isBlank()) {
            Log.d(TAG, "No pending token yet; skipping.")
            return
        }

        val curUrl = webView.url ?: ""
        // A null cookie string becomes "", so all three checks below fail and registration waits
        // for a later call.
        val cookies = CookieManager.getInstance().getCookie(curUrl.ifBlank { "" }).orEmpty()

        // These are substring tests on the cookie header, so they prove only that the names
        // appear, not that the values are valid.
        val hasSessId = cookies.contains("nabu_sessid=")
        val hasSessUser = cookies.contains("nabu_sessuser=")
        val hasSessHash = cookies.contains("nabu_sesshash=")

        Log.d(
            TAG,
            "tryRegister url=$curUrl hasSessId=$hasSessId hasSessUser=$hasSessUser hasSessHash=$hasSessHash cookies.len=${cookies.length} pendingEqRegistered=${pending == registered}"
        )

        if (!(hasSessId && hasSessUser && hasSessHash)) {
            Log.d(TAG, "Auth cookies missing; skipping register for now.")
            return
        }

        // The backslash is escaped first so that backslashes added by the later replacements are
        // not doubled, e.g. a"b becomes "a\"b". Only these four characters are escaped before
        // embedding in the script.
        fun jsonString(s: String): String {
            val escaped = s
                .replace("\\", "\\\\")
                .replace("\"", "\\\"")
                .replace("\n", "\\n")
                .replace("\r", "\\r")
            return "\"$escaped\""
        }

        // Two-step handshake:
        // 1) POST push_status (server confirms session; 'exists' check for this client_id)
        // 2) Unless it already exists and the token is the registered one, POST push_register
        val js = """
            (function(){
              try {
                var token = ${jsonString(pending)};
                var registered = ${jsonString(registered)};
                var clientId = ${jsonString(clientId)};

                function log(msg) {
                  try { console.log(msg); } catch (e) {}
                }

                function postStatus() {
                  return fetch('/ajax/push_status.php', {
                    method: 'POST',
                    headers: {
                      'Content-Type': 'application/x-www-form-urlencoded; charset=UTF-8',
                      'X-Requested-With': 'XMLHttpRequest'
                    },
                    credentials: 'include',
                    body: 'type=app&client_id=' + encodeURIComponent(clientId)
                  });
                }

                function postRegister() {
                  return fetch('/ajax/push_register.php', {
                    method: 'POST',
                    headers: {
                      'Content-Type': 'application/x-www-form-urlencoded; charset=UTF-8',
                      'X-Requested-With': 'XMLHttpRequest'
                    },
                    credentials: 'include',
                    body:
                      'token=' + encodeURIComponent(token) +
                      '&type=app' +
                      '&client_id=' + encodeURIComponent(clientId)
                  });
                }

                postStatus()
                  .then(function(r){
                    return r.text().then(function(t){
                      var json = null;
                      try { json = JSON.parse(t); } catch (e) { /* ignore */ }
                      log('NABU_PUSH_STATUS token=' + token + ' status=' + r.status + ' body=' + t.substring(0, 200));
                      if (!(r.status >= 200 && r.status < 300) || !json || json.ok !== true) {
                        throw new Error('push_status_failed');
                      }
                      var exists = (json.exists === true);
                      if (exists && token === registered) {
                        log('NABU_PUSH_ALREADY_OK ' + token);
                        return null;
                      }
                      return postRegister().then(function(rr){
                        return rr.text().then(function(tt){
                          var head = tt.substring(0, 200);
                          log('NABU_PUSH_RESULT ' + token + ' status=' + rr.status + ' ' + head);
                          if (rr.status >= 200 && rr.status < 300 && tt.indexOf('"ok":true') !== -1) {
                            log('NABU_PUSH_OK ' + token);
                            return null;
                          }
                          throw new Error('push_register_failed');
                        });
                      });
                    });
                  })
                  .catch(function(e){
                    log('NABU_PUSH_RESULT ' + token + ' ERR ' + (e && e.message ? e.message : e));
                  });

              } catch(e) {
                try {
                  console.log('NABU_PUSH_RESULT ERR ' + (e && e.message ? e.message : e));
                } catch (_) {}
              }
            })();
        """.trimIndent()

        // The null callback means Kotlin learns nothing about the outcome, which appears only in
        // console logs, and nothing here writes the registered key. The fetch paths are relative,
        // so they go to the origin of the page loaded in this WebView.
        webView.evaluateJavascript(js, null)
        Log.d(TAG, "WebView push status/register attempt injected.")
    }

    /**
     * A blank token is ignored. Storing a token here makes a later tryRegister skip push_register
     * only when push_status also returns exists true.
     */
    fun markRegistered(context: Context, token: String) {
        val t = token.trim()
        if (t.isBlank()) return

        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_TOKEN_REGISTERED, t)
            .apply()

        Log.d(TAG, "Token marked as registered (len=${t.length}).")
    }

    /**
     * A stored id is reused only if it has 8 to 128 letters, digits, underscores or hyphens;
     * otherwise it is replaced. A UUID without dashes is 32 hex characters, so it matches the
     * pattern and later calls reuse it.
     */
    private fun getOrCreateClientId(context: Context): String {
        val sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val existing = sp.getString(KEY_CLIENT_ID, null)?.trim().orEmpty()
        if (existing.isNotBlank() && existing.matches(Regex("^[A-Za-z0-9_-]{8,128}$"))) {
            return existing
        }

        val gen = UUID.randomUUID().toString().replace("-", "")
        sp.edit().putString(KEY_CLIENT_ID, gen).apply()
        Log.d(TAG, "Generated app client_id.")
        return gen
    }
}
