/*
 * Runs one speech-recognition session at a time for a Capacitor web app and reports the outcome to
 * the JavaScript side. The start method checks the session id, foreground state, microphone
 * permission and recognizer availability, then creates a SpeechRecognizer and holds the call as
 * pending. Listener callbacks, stop, cancel, lifecycle events and timers all end in finish, which
 * tears down the recognizer and resolves the pending call. The shared session state (pending,
 * activeId, finishing, timeout) is changed inside tasks posted to the main handler.
 */
package uk.velvitec.dexspeech;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.util.ArrayList;

@CapacitorPlugin(
    name = "DexSpeech",
    permissions = @Permission(alias = "microphone", strings = { Manifest.permission.RECORD_AUDIO })
)
public class DexSpeechPlugin extends Plugin {
    // Work is posted to this main-thread handler because SpeechRecognizer must be used from the
    // main thread, and because the session fields are then only touched from that one thread.
    private final Handler main = new Handler(Looper.getMainLooper());
    private SpeechRecognizer recognizer;
    // A non-null value means a session is running, and start refuses another until finish clears
    // it.
    private PluginCall pending;
    private Runnable timeout;
    // Callbacks and timers compare their captured id with this field, so events left over from an
    // ended session are ignored.
    private String activeId;
    private boolean foreground = true;
    // Set once a stop or end of speech has started the 8-second grace timer, so later triggers
    // don't restart it; finish resets it.
    private boolean finishing = false;

    @PluginMethod
    public void requestAccess(PluginCall call) {
        // When access is already granted, the result is reported at once without showing a prompt.
        if (getPermissionState("microphone") == PermissionState.GRANTED) {
            accessResult(call);
            return;
        }
        requestPermissionForAlias("microphone", call, "accessResult");
    }

    @PermissionCallback
    private void accessResult(PluginCall call) {
        // The state is read again after the prompt, and a refusal resolves with granted false
        // rather than rejecting.
        boolean granted = getPermissionState("microphone") == PermissionState.GRANTED;
        JSObject result = new JSObject();
        result.put("granted", granted);
        call.resolve(result);
    }

    @PluginMethod
    public void start(PluginCall call) {
        main.post(() -> {
            String id = call.getString("id");
            // Session ids are UUID-shaped; only one session may run at a time.
            if (id == null || !id.matches("[a-fA-F0-9-]{36}") || pending != null) {
                call.reject("unavailable");
                return;
            }
            // A start that arrives while the app is paused resolves as cancelled instead of
            // listening.
            if (!foreground) {
                call.resolve(new JSObject().put("cancelled", true));
                return;
            }
            if (getPermissionState("microphone") != PermissionState.GRANTED) {
                call.resolve(new JSObject().put("error", "denied"));
                return;
            }
            if (!SpeechRecognizer.isRecognitionAvailable(getContext())) {
                call.resolve(new JSObject().put("error", "unavailable"));
                return;
            }

            // These are set before the recognizer is created so that the catch block's call to
            // finish resolves this call.
            this.pending = call;
            this.activeId = id;
            try {
                this.recognizer = SpeechRecognizer.createSpeechRecognizer(getContext());
                this.recognizer.setRecognitionListener(new RecognitionListener() {
                    // The id captured here belongs to this session; after finish clears activeId
                    // or a newer session replaces it, every callback below does nothing.
                    private boolean isActive() {
                        return id.equals(activeId);
                    }

                    private void onTimeout() {
                        finish(null, "timeout", false);
                    }

                    @Override public void onReadyForSpeech(Bundle params) {}
                    @Override public void onBeginningOfSpeech() {}
                    @Override public void onRmsChanged(float rmsdB) {}
                    @Override public void onBufferReceived(byte[] buffer) {}
                    @Override public void onEndOfSpeech() {
                        // If stopActive has already started the grace timer, this keeps that timer
                        // rather than replacing it.
                        if (!isActive() || finishing) return;
                        finishing = true;
                        // Give the recognizer a grace period to deliver results.
                        schedule(id, 8000, this::onTimeout);
                    }
                    @Override public void onError(int error) {
                        if (!isActive()) return;
                        // Permission, no-match, speech-timeout and the two network codes get their
                        // own labels; every other code is reported as unavailable.
                        String type = error == SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS ? "denied" :
                            error == SpeechRecognizer.ERROR_NO_MATCH || error == SpeechRecognizer.ERROR_SPEECH_TIMEOUT ? "no_speech" :
                            error == SpeechRecognizer.ERROR_NETWORK || error == SpeechRecognizer.ERROR_NETWORK_TIMEOUT ? "network" : "unavailable";
                        finish(null, type, false);
                    }
                    @Override public void onResults(Bundle results) {
                        if (!isActive()) return;
                        ArrayList<String> list = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
                        // An empty or missing result list resolves with empty text rather than an
                        // error.
                        finish(list == null || list.isEmpty() ? "" : list.get(0), null, false);
                    }
                    @Override public void onPartialResults(Bundle partialResults) {}
                    @Override public void onEvent(int eventType, Bundle params) {}
                });

                Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
                intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "en-GB");
                intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
                intent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, false);
                // This caps listening at 60 seconds; when it fires, stopActive swaps in the
                // 8-second grace timer, so a silent recognizer reports a timeout after about 68
                // seconds.
                schedule(id, 60000, this::stopActive);
                recognizer.startListening(intent);
            } catch (RuntimeException error) {
                finish(null, "unavailable", false);
            }
        });
    }

    @PluginMethod
    public void stop(PluginCall call) {
        main.post(() -> {
            // An id that does not match the running session has no effect, but the stop call still
            // resolves.
            if (activeId != null && activeId.equals(call.getString("id"))) stopActive();
            call.resolve();
        });
    }

    @PluginMethod
    public void cancel(PluginCall call) {
        main.post(() -> {
            // The session's own call resolves with cancelled true, then this cancel call resolves
            // with no data.
            if (activeId != null && activeId.equals(call.getString("id"))) finish(null, null, true);
            call.resolve();
        });
    }

    @Override protected void handleOnPause() {
        // The flag is set at once, so any start still queued on the handler sees the app as
        // paused.
        foreground = false;
        main.post(() -> finish(null, null, true));
    }

    @Override protected void handleOnResume() {
        foreground = true;
    }

    @Override protected void handleOnDestroy() {
        main.post(() -> finish(null, null, true));
    }

    private void stopActive() {
        // Does nothing when no recognizer exists or a grace period is already running.
        if (recognizer == null || finishing) return;
        finishing = true;
        schedule(activeId, 8000, () -> finish(null, "timeout", false));
        try {
            recognizer.stopListening();
        } catch (RuntimeException error) {
            finish(null, "unavailable", false);
        }
    }

    // Replaces any pending timeout; the action only runs if the session is still current.
    private void schedule(String id, long delay, Runnable action) {
        // Only one timer is live at a time, so the 8-second grace timer replaces the 60-second
        // cap.
        if (timeout != null) main.removeCallbacks(timeout);
        timeout = () -> { if (id.equals(activeId)) action.run(); };
        main.postDelayed(timeout, delay);
    }

    private void finish(String text, String error, boolean cancelled) {
        // All state is taken and cleared before anything else, so a second call from a late
        // callback or lifecycle event finds nothing pending and resolves nothing twice.
        PluginCall call = pending;
        pending = null;
        activeId = null;
        finishing = false;
        if (timeout != null) main.removeCallbacks(timeout);
        timeout = null;
        SpeechRecognizer activeRecognizer = recognizer;
        recognizer = null;
        if (activeRecognizer != null) {
            try {
                // Teardown errors are ignored so that the pending call still gets resolved.
                activeRecognizer.cancel();
                activeRecognizer.destroy();
            } catch (RuntimeException ignored) {
            }
        }
        // A pause or destroy with no session running only clears state and ends here.
        if (call == null) return;
        JSObject result = new JSObject();
        // Every caller in this class passes at most one of text, error or cancelled, so the result
        // carries a single outcome.
        if (text != null) result.put("text", text);
        if (error != null) result.put("error", error);
        if (cancelled) result.put("cancelled", true);
        call.resolve(result);
    }
}
