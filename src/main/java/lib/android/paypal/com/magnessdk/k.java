package lib.android.paypal.com.magnessdk;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One shared instance (see b()) records input events and time deltas for watched EditTexts. It
 * sends one batch when a field loses focus. All fields share one set of flags and timings.
 */
class k extends g {

    private static k instance;
    /**
     * Returned by commonPrefixLength when nothing differs. Being negative, it can never
     * equal a prefix length.
     */
    private static final int NO_DIFFERENCE = -1000000;
    private static final String EMPTY = "";

    private Handler handler;
    private lib.android.paypal.com.magnessdk.d source;
    private MagnesSettings settings;

    private Context context = null;

    // Time deltas between input events, mixed with event markers
    private List<String> timings = new ArrayList<String>();
    // Keep track of the last event time
    private long lastEventTime = 0;
    // Set after a backspace so the next time delta is stored negative
    private boolean backspaced = false;
    // Set after a cut so the following clear is not counted
    private boolean cutPending = false;
    // True while the watched field has focus; longer insertions then count as auto-complete
    private boolean focused = false;

    // Flags for the kinds of input events seen in the current field
    static class EventFlags {
        /**
         * Process-wide instance, so every k reads and writes the same flags.
         */
        private static EventFlags shared;
        // regular typing
        boolean typing = false;
        // paste
        boolean paste = false;
        // cut
        boolean cut = false;
        // auto-complete
        boolean autoComplete = false;
        // pre-filled
        boolean preFilled = false;
        // backspace
        boolean backspace = false;

        private EventFlags() {
        }

        static synchronized EventFlags get() {
            if (shared == null) {
                shared = new EventFlags();
            }
            return shared;
        }
    }
    // Shared instance for event types (typing, paste, cut, etc.)
    private EventFlags eventFlags = EventFlags.get();

    // Watched fields by view id
    private HashMap<String,EditText> watchedFields = new HashMap<String, EditText>();
    // Text watcher of each field by view id
    private HashMap<String,TextWatcher> watchers = new HashMap<String, TextWatcher>();

    // Length of the common prefix of both sequences, or NO_DIFFERENCE if they are equal
    private int commonPrefixLength(CharSequence a, CharSequence b) {
        // Same reference counts as equal without comparing. Examples: ("abc","abd") gives 2,
        // ("ab","abc") gives 2, ("abc","abc") gives NO_DIFFERENCE.
        if (a == b) {
            return NO_DIFFERENCE;
        }
        if ((a == null) || (b == null)) {
            return 0;
        }
        // Work out the start of the prefix
        int start = 0;
        while ((start < a.length()) && (start < b.length()) && (a.charAt(start) == b.charAt(start))) {
            start++;
        }
        if ((start < b.length()) || (start < a.length())) {
            return start;
        }
        return NO_DIFFERENCE;
    }

    // Send the collected timings for a field, then stop watching it and reset
    private void sendBatch(String viewId, String label) {
        // The preFilled flag is not checked here. A pre-filled event still counts through its
        // marker in timings.
        boolean hadInput = eventFlags.typing || eventFlags.paste || eventFlags.autoComplete || eventFlags.cut || eventFlags.backspace;
        hadInput = hadInput || !timings.isEmpty();
        if (!hadInput) {
            // No user input, so reset
            unwatch(viewId);
            reset();
        } else {
            // There was some input, so send out the batch
            JSONObject events = new JSONObject();
            try {
                events.put(lib.android.paypal.com.magnessdk.c.m.valueOf("REGULAR_TYPING_EVENT").toString(), eventFlags.typing);
                events.put(lib.android.paypal.com.magnessdk.c.m.valueOf("PASTE_EVENT").toString(), eventFlags.paste);
                events.put(lib.android.paypal.com.magnessdk.c.m.valueOf("AUTO_COMPLETE_EVENT").toString(), eventFlags.autoComplete);
                events.put(lib.android.paypal.com.magnessdk.c.m.valueOf("CUT_EVENT").toString(), eventFlags.cut);
                events.put(lib.android.paypal.com.magnessdk.c.m.valueOf("BACKSPACE_EVENT").toString(), eventFlags.backspace);
            } catch (Exception e) {
                // A failed put is only logged, and the batch is still sent with the flags already
                // added.
                android.util.Log.d(this.getClass().getSimpleName(), e.toString(), e);
            }
            // The batch copies timings into an array, so clearing the list afterwards in reset()
            // leaves it intact.
            send(new Batch(viewId, timings, events, label));
            // From here on, listener callbacks for this id are ignored until the field is
            // registered again.
            unwatch(viewId);
            reset();
        }
    }

    // Focus gained starts auto-complete detection, focus lost sends the batch
    private void onFocusChanged(String viewId, String label, boolean hasFocus) {
        // Only losing focus ends a session and sends data. Gaining focus just enables
        // auto-complete detection.
        if (!hasFocus) {
            focused = false;
            sendBatch(viewId, label);
        } else {
            focused = true;
        }
    }

    // Compute the difference between two Strings
    private String difference(String prior, String latest) {
        if (prior == null) {
            return latest;
        } else if (latest == null) {
            return prior;
        } else {
            // Example: ("abc", "abXY") gives "XY". Equal strings give EMPTY.
            int start = commonPrefixLength(prior, latest);
            if (start == NO_DIFFERENCE) {
                return EMPTY;
            } else {
                return latest.substring(start);
            }
        }
    }

    // Record duration of last input event
    private void recordTiming() {
        // The first event after a reset only stamps lastEventTime, so it adds no timing. For
        // example, keys at 1000 and 1150 ms store "150". A backspace landing 150 ms later stores
        // "-150". Zero deltas are dropped.
        eventFlags.typing = true;
        long previous = this.lastEventTime;
        long now = System.currentTimeMillis();
        if (previous == 0) {
            lastEventTime = now;
        } else {
            long timing = now - lastEventTime;
            lastEventTime = now;
            if (backspaced) {
                timing *= -1;
                backspaced = false;
            }
            if (timing != 0) {
                timings.add(String.valueOf(timing));
            }
        }
    }

    // Determine if a field/viewId is currently watched
    private boolean isWatched(String viewId) {
        EditText e = watchedFields.get(viewId);
        if (e != null) {
            return true;
        } else {
            return false;
        }
    }

    // Read plain text from clipboard
    private String clipboardText() {
        // Falls back to EMPTY when the clip has no plain text or reading it throws.
        String content = EMPTY;
        try {
            ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            ClipDescription description = cm.getPrimaryClipDescription();
            if ((description != null) && (description.hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN))) {
                // Handle pulling the text off the clipboard
                ClipData cd = cm.getPrimaryClip();
                if ((cd != null) && (cd.getItemCount() > 0)) {
                    ClipData.Item item = cd.getItemAt(0);
                    if ((item != null) && (item.getText() != null)) {
                        content = item.getText().toString();
                    }
                }
            }
        } catch (Exception e) {
            android.util.Log.d(lib.android.paypal.com.magnessdk.b.class.getSimpleName(), e.toString(), e);
        }
        return content;
    }

    // Clear all event flags and timings
    private void reset() {
        // lastEventTime = 0 makes the next keystroke start a new timing chain. backspaced,
        // cutPending and focused are left as they are.
        eventFlags.typing = false;
        eventFlags.paste = false;
        eventFlags.autoComplete = false;
        eventFlags.cut = false;
        eventFlags.backspace = false;
        timings.clear();
        lastEventTime = 0;
    }

    // A batch of timings and event flags for one field
    class Batch {
        String viewId;
        String[] times;
        JSONObject events;
        String label;

        private Batch() {
        }

        /**
         * Copying into an array detaches the batch from later changes to the shared list.
         */
        Batch(String viewId, List<String> timestamps, JSONObject events, String label) {
            String[] times = toArray(timestamps);
            this.viewId = viewId;
            this.times = times;
            this.events = events;
            this.label = label;
        }

        private String[] toArray(List<String> list) {
            String[] arr = new String[list.size()];
            for (int i = 0; i < list.size(); i++) {
                arr[i] = list.get(i);
            }
            return arr;
        }

        /**
         * The label is not part of this JSON. The caller passes it separately.
         */
        JSONArray toJson() throws JSONException {
            JSONObject j = new JSONObject();
            j.put(lib.android.paypal.com.magnessdk.c.m.valueOf("FLIGHT_TIME").toString(), new JSONArray(times));
            j.put(lib.android.paypal.com.magnessdk.c.m.valueOf("TELEMETRY_EVENTS").toString(), events);
            j.put(lib.android.paypal.com.magnessdk.c.m.valueOf("VIEW_ID").toString(), viewId);

            JSONArray arr = new JSONArray();
            arr.put(j);
            return arr;
        }
    }

    /**
     * Lazily created and synchronized, so concurrent callers get one instance.
     */
    static synchronized k b() {
        if (instance == null) {
            instance = new k();
        }
        return instance;
    }

    // Start watching a field
    private void watch(String viewId, EditText editText) {
        EditText e = watchedFields.get(viewId);
        if (e == null) {
            watchedFields.put(viewId, editText);
        }
    }

    // Stop watching a field
    private void unwatch(String viewId) {
        EditText e = watchedFields.get(viewId);
        if (e != null) {
            watchedFields.remove(viewId);
        }
    }

    private void send(Batch batch) {
        try {
            JSONArray array = batch.toJson();
            // The same a("ts") result picks the payload builder and is also handed to the network
            // call. If the builder returns null, nothing is sent.
            boolean atcOn = a("ts");
            JSONObject json = atcOn ? b(batch.label, array, "ts") : a(batch.label, array, "ts");
            if (json != null) {
                new lib.android.paypal.com.magnessdk.network.b(lib.android.paypal.com.magnessdk.c.h.d.valueOf("PRODUCTION_JSON_URL"),
                        json, atcOn, this.settings, this.handler).a();
            }
        } catch (Exception e) {
            // Any failure while building or sending is only logged, never rethrown.
            android.util.Log.d(getClass().getSimpleName(), e.toString(), e);
        }
    }

    @Override
    JSONObject a() {
        return null;
    }

    @Override
    JSONObject a(MagnesSettings settings, lib.android.paypal.com.magnessdk.d source, lib.android.paypal.com.magnessdk.e context) {
        return null;
    }

    @Override
    void a(int id, MagnesSettings settings) {
    }

    // Watch an EditText for typing, paste, cut, auto-complete and pre-filled input
    void a(EditText editText, String viewId, String label, Context context, boolean handleFocusManually) {
        this.context = context;
        // settings must already be set through a(d, MagnesSettings, Handler). If this check fails, no
        // listener is added and the field is never watched.
        if (a(source, settings.getMagnesSource(), bk, "ts", settings.getContext())) {
            watch(viewId, editText);
            TextWatcher watcher = new TextWatcher() {
                // Text before the current change
                String priorText = "";

                @Override
                public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
                    // Snapshots the text before the change, so onTextChanged can compute what was
                    // inserted.
                    if ((isWatched(viewId)) && (charSequence != null)) {
                        priorText = charSequence.toString();
                        // Removing more than one character counts as a cut. For example, deleting
                        // a 5-character selection gives count 5, after 0, so drop is 5. A single
                        // backspace gives drop 1 and is not counted here.
                        int drop = count - after;
                        if (drop > 1) {
                            timings.add(lib.android.paypal.com.magnessdk.c.m.valueOf("CUT_EVENT").toString());
                            lastEventTime = System.currentTimeMillis();
                            eventFlags.cut = true;
                            cutPending = true;
                        }
                    }
                }

                @Override
                public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                    if ((isWatched(viewId)) && (charSequence != null)) {
                        String difference = difference(priorText, charSequence.toString());
                        // When a cut empties the field, this consumes cutPending. Any other clear
                        // restamps lastEventTime, so the next delta is measured from the clear.
                        if (charSequence.length() == 0) {
                            // Field was cleared
                            if (cutPending) {
                                cutPending = false;
                            } else {
                                lastEventTime = System.currentTimeMillis();
                            }
                        } else {
                            // Check for paste event
                            String clipboard = clipboardText();
                            // A paste needs more than one inserted character, and the inserted
                            // text must equal the clipboard's plain text.
                            if ((count > 1) && (difference.equals(clipboard))) {
                                timings.add(lib.android.paypal.com.magnessdk.c.m.valueOf("PASTE_EVENT").toString());
                                lastEventTime = System.currentTimeMillis();
                                eventFlags.paste = true;
                            } else if (difference.length() > 1) {
                                // A multi-character insert that is not a paste counts as
                                // auto-complete while focused. Otherwise it counts as pre-filled,
                                // which leaves lastEventTime unchanged.
                                if (focused) {
                                    timings.add(lib.android.paypal.com.magnessdk.c.m.valueOf("AUTO_COMPLETE_EVENT").toString());
                                    lastEventTime = System.currentTimeMillis();
                                    eventFlags.autoComplete = true;
                                } else if (charSequence != "") {
                                    timings.add(lib.android.paypal.com.magnessdk.c.m.valueOf("PRE_FILLED_EVENT").toString());
                                    eventFlags.preFilled = true;
                                }
                            } else if (!cutPending) {
                                // The sign of the value indicates whether we backspaced
                                if (before > count) {
                                    eventFlags.backspace = true;
                                    backspaced = true;
                                }
                                recordTiming();
                            }
                            // A cut that leaves text ends with its own change, so later keystrokes count again
                            cutPending = false;
                        }
                    }
                }

                @Override
                public void afterTextChanged(Editable edit) {
                }
            };
            // A field registered again keeps one watcher: the one added before is taken off
            editText.removeTextChangedListener(watchers.put(viewId, watcher));
            editText.addTextChangedListener(watcher);
            // With handleFocusManually set, the caller must report focus through a(String, String,
            // boolean). Otherwise this listener replaces any OnFocusChangeListener already set on
            // the view.
            if (!handleFocusManually) {
                editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View view, boolean hasFocus) {
                        if (!isWatched(viewId)) {
                            return;
                        }
                        onFocusChanged(viewId, label, hasFocus);
                    }
                });
            }
        }
    }

    // Report a focus change for a watched field
    void a(String viewId, String label, boolean hasFocus) {
        // Focus reports for unwatched ids are ignored, including ids whose batch was already sent.
        if (!isWatched(viewId)) {
            return;
        }
        onFocusChanged(viewId, label, hasFocus);
    }

    /**
     * Must run before a(EditText, ...) and before any batch is sent, since both read these fields.
     */
    void a(lib.android.paypal.com.magnessdk.d source, MagnesSettings settings, Handler handler) {
        this.source = source;
        this.settings = settings;
        this.handler = handler;
    }
}
