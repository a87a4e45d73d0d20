/*
 * Boots Capacitor's BridgeActivity under Robolectric and drives the speech plugin the way page
 * JavaScript would, by posting JSON messages to the androidBridge interface. Replies are caught by
 * shadowing WebView.evaluateJavascript and stored in a static map keyed by callback id, so each
 * test reads a call's outcome with answer(). The shadow speech recognizer stands in for the
 * engine: tests fire results, errors or end of speech on it, and runFor advances the clock and
 * drains the loopers to reach timeouts. openApp registers a recognition service and grants the
 * microphone before each test, so every test starts from a working default.
 */
package uk.velvitec.dexspeech;

import static android.Manifest.permission.RECORD_AUDIO;
import static android.speech.SpeechRecognizer.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.*;
import android.os.Bundle;
import android.os.Looper;
import android.speech.RecognitionService;
import android.speech.RecognizerIntent;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import com.getcapacitor.BridgeActivity;
import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;
import java.time.Duration;
import java.util.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;

/** Runs the plugin in Capacitor's BridgeActivity and calls it as the page's JavaScript does. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DexSpeechPluginTest.Page.class)
public class DexSpeechPluginTest {
    /**
     * UUID-shaped session id; startNeedsAFreshUuidAccessAndAService shows a null or non-UUID id is
     * rejected, as is a second start with this id while the first is still pending.
     */
    private static final String ID = "0b6d3f6e-2c1a-4e8b-9f7d-5a4c3b2a1908";
    /**
     * Intent the package manager resolves to find a recognition service; openApp registers a match
     * and one test removes it to make start report unavailable.
     */
    private static final Intent SERVICE = new Intent(RecognitionService.SERVICE_INTERFACE);
    /** What the page got for each call: its data without quotes, "resolved" or "rejected: ...". */
    private static final Map<String, String> answers = new HashMap<>();
    private ActivityController<BridgeActivity> app;
    private ShadowApplication device;
    /**
     * Per-instance counter, so callback ids restart at "1" in every test; the static answers map
     * must therefore be cleared in openApp or stale replies would match.
     */
    private int calls;

    @Implements(WebView.class)
    public static class Page extends ShadowWebView {
        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            // Only Capacitor's replies use this wrapper; anything else the WebView runs is
            // ignored.
            String prefix = "window.Capacitor.fromNative(";
            if (!script.startsWith(prefix)) return;
            try {
                // Strips the prefix and the closing parenthesis to leave the reply's JSON.
                JSObject reply = new JSObject(script.substring(prefix.length(), script.length() - 1));
                // Failures keep only the error message; successes flatten the data with quotes
                // removed, e.g. {"text":"hi"} is stored as {text:hi}, and a success without data
                // becomes "resolved".
                answers.put(reply.getString("callbackId"), !reply.getBool("success") ? "rejected: " + reply.getJSObject("error").getString("message")
                    : reply.has("data") ? reply.getJSObject("data").toString().replace("\"", "") : "resolved");
            } catch (org.json.JSONException error) {
                // A reply that isn't valid JSON fails the test, showing the script.
                throw new IllegalStateException(script, error);
            }
        }
    }

    @Before
    public void openApp() {
        answers.clear();
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.android.webview";
        webView.versionName = "120.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        ResolveInfo service = new ResolveInfo();
        service.serviceInfo = new ServiceInfo();
        // An empty ResolveInfo is enough for the recognition-service lookup to find a match.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(SERVICE, service);
        device = shadowOf(RuntimeEnvironment.getApplication());
        // Granted by default so start succeeds; tests needing a denial revoke it themselves.
        device.grantPermissions(RECORD_AUDIO);
        app = Robolectric.buildActivity(BridgeActivity.class).setup();
    }

    /** Posts a call through the androidBridge interface; returns its callback id. */
    private String call(String method, String id) {
        // Pre-increment makes the first call's id "1".
        String callbackId = String.valueOf(++calls);
        // options always carries id, even null for requestAccess, which ignores it.
        JSObject message = new JSObject().put("type", "message").put("callbackId", callbackId).put("pluginId", "DexSpeech")
            .put("methodName", method).put("options", new JSObject().put("id", id));
        ((MessageHandler) shadowOf(app.get().getBridge().getWebView()).getJavascriptInterface("androidBridge"))
            .postMessage(message.toString());
        // Drains the loopers so any immediate reply is recorded before the id is returned.
        runFor(0);
        return callbackId;
    }

    /** Lets the clock run, then what is due on every looper: Capacitor's plugin thread and the main one. */
    private void runFor(int seconds) {
        // Advances the clock so delayed tasks come due, e.g. the 8-second grace after stop.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        // Several rounds over all loopers let work pass from the plugin thread to the main thread
        // and back before a test reads an answer.
        for (int round = 0; round < 3; round++) {
            for (Looper looper : ShadowLooper.getAllLoopers()) shadowOf(looper).idle();
        }
    }

    private String answer(String callbackId) {
        // "pending" means the page has had no reply yet for this call.
        return answers.getOrDefault(callbackId, "pending");
    }

    private ShadowSpeechRecognizer recognizer() {
        // Uses the most recently created recognizer, so the tests act on the one the plugin is
        // using now.
        return shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
    }

    private void results(String... candidates) {
        Bundle results = new Bundle();
        // Candidates keep their order; the plugin is expected to send the first, and no candidates
        // give an empty list.
        results.putStringArrayList(RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(candidates)));
        recognizer().triggerOnResults(results);
        runFor(0);
    }

    private String promptAnswered(int result) {
        // Denied first so the plugin has to prompt instead of answering at once.
        device.denyPermissions(RECORD_AUDIO);
        String call = call("requestAccess", null);
        ShadowActivity.PermissionsRequest prompt = shadowOf(app.get()).getLastRequestedPermission();
        assertArrayEquals(new String[] { RECORD_AUDIO }, prompt.requestedPermissions);
        // Granted before delivering the result so a later permission check agrees with the
        // dialog's answer.
        if (result == PackageManager.PERMISSION_GRANTED) device.grantPermissions(RECORD_AUDIO);
        // Delivers the dialog result through the activity, as the system would.
        app.get().onRequestPermissionsResult(prompt.requestCode, prompt.requestedPermissions, new int[] { result });
        runFor(0);
        return answer(call);
    }

    @Test
    public void requestAccessPromptsForTheMicrophone() {
        assertEquals("{granted:true}", promptAnswered(PackageManager.PERMISSION_GRANTED));
    }

    @Test
    public void startSendsTheFirstCandidate() {
        String start = call("start", ID);
        assertEquals("en-GB", recognizer().getLastRecognizerIntent().getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
        results("hello world", "yellow world");
        assertEquals("{text:hello world}", answer(start));
    }

    @Test
    public void stopStillDeliversTheResultOrTimesOut() {
        String start = call("start", ID);
        assertEquals("resolved", answer(call("stop", ID)));
        results("late words");
        assertEquals("{text:late words}", answer(start));

        start = call("start", ID);
        call("stop", ID);
        // Seven seconds after stop the start is still pending; one more second passes the grace
        // and it times out.
        runFor(7);
        assertEquals("pending", answer(start));
        runFor(1);
        assertEquals("{error:timeout}", answer(start));
    }

    @Test
    public void cancelResolvesTheStartAsCancelled() {
        String start = call("start", ID);
        assertEquals("resolved", answer(call("cancel", ID)));
        assertEquals("{cancelled:true}", answer(start));
        assertTrue(recognizer().isDestroyed());
    }

    @Test
    public void sessionsStopAfterSixtySecondsAndEndOfSpeechArmsTheGrace() {
        String start = call("start", ID);
        // The 60-second limit stops the session, which then gets the same 8-second grace, so 68
        // seconds in total.
        runFor(60);
        assertEquals("pending", answer(start));
        runFor(8);
        assertEquals("{error:timeout}", answer(start));

        start = call("start", ID);
        // End of speech arms the grace without a stop call.
        recognizer().triggerOnEndOfSpeech();
        runFor(8);
        assertEquals("{error:timeout}", answer(start));
    }

    @Test
    public void pauseCancelsUntilResume() {
        String start = call("start", ID);
        app.pause();
        runFor(0);
        assertEquals("{cancelled:true}", answer(start));
        // While paused, a new start is cancelled at once rather than rejected.
        assertEquals("{cancelled:true}", answer(call("start", ID)));
        app.resume();
        start = call("start", ID);
        results("back again");
        assertEquals("{text:back again}", answer(start));
    }

    @Test
    public void destroyReleasesTheRecognizer() {
        call("start", ID);
        ShadowSpeechRecognizer recognizer = recognizer();
        app.destroy();
        runFor(0);
        assertTrue(recognizer.isDestroyed());
    }

    @Test
    public void requestAccessSkipsThePromptOnceGrantedAndReportsADenial() {
        assertEquals("{granted:true}", answer(call("requestAccess", null)));
        assertNull(shadowOf(app.get()).getLastRequestedPermission());
        assertEquals("{granted:false}", promptAnswered(PackageManager.PERMISSION_DENIED));
    }

    @Test
    public void startNeedsAFreshUuidAccessAndAService() {
        assertEquals("rejected: unavailable", answer(call("start", null)));
        assertEquals("rejected: unavailable", answer(call("start", "not-a-session-id")));
        String first = call("start", ID);
        assertEquals("rejected: unavailable", answer(call("start", ID)));
        assertEquals("pending", answer(first));
        call("cancel", ID);
        // After cancel frees the id, start reports a denial as an error result, not a rejection.
        device.denyPermissions(RECORD_AUDIO);
        assertEquals("{error:denied}", answer(call("start", ID)));
        device.grantPermissions(RECORD_AUDIO);
        // With no recognition service resolvable, start resolves with an unavailable error.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setResolveInfosForIntent(SERVICE, List.of());
        assertEquals("{error:unavailable}", answer(call("start", ID)));
    }

    @Test
    public void recognizerErrorsAreNamedAndNoCandidatesIsEmptyText() {
        int[] errors = { ERROR_INSUFFICIENT_PERMISSIONS, ERROR_NO_MATCH, ERROR_SPEECH_TIMEOUT, ERROR_NETWORK, ERROR_NETWORK_TIMEOUT, ERROR_AUDIO };
        // Expected names, pairwise with errors: both timeout kinds give no_speech and both network
        // kinds give network.
        String[] names = { "denied", "no_speech", "no_speech", "network", "network", "unavailable" };
        for (int i = 0; i < errors.length; i++) {
            String start = call("start", ID);
            recognizer().triggerOnError(errors[i]);
            runFor(0);
            assertEquals("{error:" + names[i] + "}", answer(start));
        }
        String start = call("start", ID);
        results();
        assertEquals("{text:}", answer(start));
    }

    @Test
    public void stopAndCancelForAnotherIdLeaveTheSessionRunning() {
        String start = call("start", ID);
        // Replacing each '0' with 'f' keeps the UUID shape but gives a different id.
        String other = ID.replace('0', 'f');
        assertEquals("resolved", answer(call("stop", other)));
        assertEquals("resolved", answer(call("cancel", other)));
        // Waiting past the grace shows the other id's stop armed no timeout on this session.
        runFor(8);
        results("still here");
        assertEquals("{text:still here}", answer(start));
    }
}
