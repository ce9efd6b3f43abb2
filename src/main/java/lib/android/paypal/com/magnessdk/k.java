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

    private static k bx;
    /**
     * Returned by a(CharSequence, CharSequence) when nothing differs. Being negative, it can never
     * equal a prefix length.
     */
    private static final int bH = -1000000;
    private static final String bI = "";

    private Handler bB;
    private lib.android.paypal.com.magnessdk.d bz;
    private MagnesSettings bA;

    private Context by = null;

    // Time deltas between input events, mixed with event markers
    private List<String> bC = new ArrayList<String>();
    // Keep track of the last event time
    private long bD = 0;
    // Set after a backspace so the next time delta is stored negative
    private boolean bE = false;
    // Set after a cut so the following clear is not counted
    private boolean bF = false;
    // True while the watched field has focus; longer insertions then count as auto-complete
    private boolean bG = false;

    // Flags for the kinds of input events seen in the current field
    static class b {
        /**
         * Process-wide instance, so every k reads and writes the same flags.
         */
        private static b g;
        // regular typing
        boolean a = false;
        // paste
        boolean b = false;
        // cut
        boolean c = false;
        // auto-complete
        boolean d = false;
        // pre-filled
        boolean e = false;
        // backspace
        boolean f = false;

        private b() {
        }

        static synchronized b a() {
            if (g == null) {
                g = new b();
            }
            return g;
        }
    }
    // Shared instance for event types (typing, paste, cut, etc.)
    private b bJ = ((b) null).a();

    // Watched fields by view id
    private HashMap<String,EditText> bK = new HashMap<String, EditText>();
    // Text watcher of each field by view id
    private HashMap<String,TextWatcher> bL = new HashMap<String, TextWatcher>();

    // Length of the common prefix of both sequences, or bH if they are equal
    private int a(CharSequence a, CharSequence b) {
        // Same reference counts as equal without comparing. Examples: a("abc","abd") = 2,
        // a("ab","abc") = 2, a("abc","abc") = bH.
        if (a == b) {
            return bH;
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
        return bH;
    }

    // Send the collected timings for a field, then stop watching it and reset
    private void b(String viewId, String label) {
        // Flag e is not checked here. A pre-filled event still counts through its marker in bC.
        boolean hadInput = bJ.a || bJ.b || bJ.d || bJ.c || bJ.f;
        hadInput = hadInput || !bC.isEmpty();
        if (!hadInput) {
            // No user input, so reset
            b(viewId);
            e();
        } else {
            // There was some input, so send out the batch
            JSONObject events = new JSONObject();
            try {
                events.put(lib.android.paypal.com.magnessdk.c.m.valueOf("REGULAR_TYPING_EVENT").toString(), bJ.a);
                events.put(lib.android.paypal.com.magnessdk.c.m.valueOf("PASTE_EVENT").toString(), bJ.b);
                events.put(lib.android.paypal.com.magnessdk.c.m.valueOf("AUTO_COMPLETE_EVENT").toString(), bJ.d);
                events.put(lib.android.paypal.com.magnessdk.c.m.valueOf("CUT_EVENT").toString(), bJ.c);
                events.put(lib.android.paypal.com.magnessdk.c.m.valueOf("BACKSPACE_EVENT").toString(), bJ.f);
            } catch (Exception e) {
                // A failed put is only logged, and the batch is still sent with the flags already
                // added.
                android.util.Log.d(this.getClass().getSimpleName(), e.toString(), e);
            }
            // The batch copies bC into an array, so clearing the list afterwards in e() leaves it
            // intact.
            a(new a(viewId, bC, events, label));
            // From here on, listener callbacks for this id are ignored until the field is
            // registered again.
            b(viewId);
            e();
        }
    }

    // Focus gained starts auto-complete detection, focus lost sends the batch
    private void b(String viewId, String label, boolean hasFocus) {
        // Only losing focus ends a session and sends data. Gaining focus just enables
        // auto-complete detection.
        if (!hasFocus) {
            bG = false;
            b(viewId, label);
        } else {
            bG = true;
        }
    }

    // Compute the difference between two Strings
    private String c(String prior, String latest) {
        if (prior == null) {
            return latest;
        } else if (latest == null) {
            return prior;
        } else {
            // Example: c("abc", "abXY") gives "XY". Equal strings give bI.
            int start = a((CharSequence) prior, latest);
            if (start == bH) {
                return bI;
            } else {
                return latest.substring(start);
            }
        }
    }

    // Record duration of last input event
    private void c() {
        // The first event after a reset only stamps bD, so it adds no timing. For example, keys at
        // 1000 and 1150 ms store "150". A backspace landing 150 ms later stores "-150". Zero
        // deltas are dropped.
        bJ.a = true;
        long previous = this.bD;
        long now = System.currentTimeMillis();
        if (previous == 0) {
            bD = now;
        } else {
            long timing = now - bD;
            bD = now;
            if (bE) {
                timing *= -1;
                bE = false;
            }
            if (timing != 0) {
                bC.add(String.valueOf(timing));
            }
        }
    }

    // Determine if a field/viewId is currently watched
    private boolean c(String viewId) {
        EditText e = bK.get(viewId);
        if (e != null) {
            return true;
        } else {
            return false;
        }
    }

    // Read plain text from clipboard
    private String d() {
        // Falls back to bI when the clip has no plain text or reading it throws.
        String content = bI;
        try {
            ClipboardManager cm = (ClipboardManager) by.getSystemService(Context.CLIPBOARD_SERVICE);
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
    private void e() {
        // bD = 0 makes the next keystroke start a new timing chain. bE, bF and bG are left as they
        // are.
        bJ.a = false;
        bJ.b = false;
        bJ.d = false;
        bJ.c = false;
        bJ.f = false;
        bC.clear();
        bD = 0;
    }

    // A batch of timings and event flags for one field
    class a {
        String a;
        String[] b;
        JSONObject c_3;
        String d;

        private a() {
        }

        /**
         * Copying into an array detaches the batch from later changes to the shared list.
         */
        a(String viewId, List<String> timestamps, JSONObject events, String label) {
            String[] times = a(timestamps);
            this.a = viewId;
            this.b = times;
            this.c_3 = events;
            this.d = label;
        }

        private String[] a(List<String> list) {
            String[] arr = new String[list.size()];
            for (int i = 0; i < list.size(); i++) {
                arr[i] = list.get(i);
            }
            return arr;
        }

        /**
         * The label d is not part of this JSON. The caller passes it separately.
         */
        JSONArray a() throws JSONException {
            JSONObject j = new JSONObject();
            j.put(lib.android.paypal.com.magnessdk.c.m.valueOf("FLIGHT_TIME").toString(), new JSONArray(b));
            j.put(lib.android.paypal.com.magnessdk.c.m.valueOf("TELEMETRY_EVENTS").toString(), c_3);
            j.put(lib.android.paypal.com.magnessdk.c.m.valueOf("VIEW_ID").toString(), a);

            JSONArray arr = new JSONArray();
            arr.put(j);
            return arr;
        }
    }

    /**
     * Lazily created and synchronized, so concurrent callers get one instance.
     */
    static synchronized k b() {
        if (bx == null) {
            bx = new k();
        }
        return bx;
    }

    // Start watching a field
    private void a(String viewId, EditText editText) {
        EditText e = bK.get(viewId);
        if (e == null) {
            bK.put(viewId, editText);
        }
    }

    // Stop watching a field
    private void b(String viewId) {
        EditText e = bK.get(viewId);
        if (e != null) {
            bK.remove(viewId);
        }
    }

    private void a(a batch) {
        try {
            JSONArray array = batch.a();
            // The same a("ts") result picks the payload builder and is also handed to the network
            // call. If the builder returns null, nothing is sent.
            boolean atcOn = a("ts");
            JSONObject json = atcOn ? b(batch.d, array, "ts") : a(batch.d, array, "ts");
            if (json != null) {
                new lib.android.paypal.com.magnessdk.network.b(lib.android.paypal.com.magnessdk.c.h.d.valueOf("PRODUCTION_JSON_URL"),
                        json, atcOn, this.bA, this.bB).a();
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
        this.by = context;
        // bA must already be set through a(d, MagnesSettings, Handler). If this check fails, no
        // listener is added and the field is never watched.
        if (a(bz, bA.getMagnesSource(), bk, "ts", bA.getContext())) {
            a(viewId, editText);
            TextWatcher watcher = new TextWatcher() {
                // Text before the current change
                String a = "";

                @Override
                public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
                    // Snapshots the text before the change, so onTextChanged can compute what was
                    // inserted.
                    if ((c(viewId)) && (charSequence != null)) {
                        a = charSequence.toString();
                        // Removing more than one character counts as a cut. For example, deleting
                        // a 5-character selection gives count 5, after 0, so drop is 5. A single
                        // backspace gives drop 1 and is not counted here.
                        int drop = count - after;
                        if (drop > 1) {
                            bC.add(lib.android.paypal.com.magnessdk.c.m.valueOf("CUT_EVENT").toString());
                            bD = System.currentTimeMillis();
                            bJ.c = true;
                            bF = true;
                        }
                    }
                }

                @Override
                public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                    if ((c(viewId)) && (charSequence != null)) {
                        String difference = c(a, charSequence.toString());
                        // When a cut empties the field, this consumes bF. Any other clear restamps
                        // bD, so the next delta is measured from the clear.
                        if (charSequence.length() == 0) {
                            // Field was cleared
                            if (bF) {
                                bF = false;
                            } else {
                                bD = System.currentTimeMillis();
                            }
                        } else {
                            // Check for paste event
                            String clipboard = d();
                            // A paste needs more than one inserted character, and the inserted
                            // text must equal the clipboard's plain text.
                            if ((count > 1) && (difference.equals(clipboard))) {
                                bC.add(lib.android.paypal.com.magnessdk.c.m.valueOf("PASTE_EVENT").toString());
                                bD = System.currentTimeMillis();
                                bJ.b = true;
                            } else if (difference.length() > 1) {
                                // A multi-character insert that is not a paste counts as
                                // auto-complete while focused. Otherwise it counts as pre-filled,
                                // which leaves bD unchanged.
                                if (bG) {
                                    bC.add(lib.android.paypal.com.magnessdk.c.m.valueOf("AUTO_COMPLETE_EVENT").toString());
                                    bD = System.currentTimeMillis();
                                    bJ.d = true;
                                } else if (charSequence != "") {
                                    bC.add(lib.android.paypal.com.magnessdk.c.m.valueOf("PRE_FILLED_EVENT").toString());
                                    bJ.e = true;
                                }
                            } else if (!bF) {
                                // The sign of the value indicates whether we backspaced
                                if (before > count) {
                                    bJ.f = true;
                                    bE = true;
                                }
                                c();
                            }
                            // A cut that leaves text ends with its own change, so later keystrokes count again
                            bF = false;
                        }
                    }
                }

                @Override
                public void afterTextChanged(Editable edit) {
                }
            };
            // A field registered again keeps one watcher: the one added before is taken off
            editText.removeTextChangedListener(bL.put(viewId, watcher));
            editText.addTextChangedListener(watcher);
            // With handleFocusManually set, the caller must report focus through a(String, String,
            // boolean). Otherwise this listener replaces any OnFocusChangeListener already set on
            // the view.
            if (!handleFocusManually) {
                editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View view, boolean hasFocus) {
                        if (!c(viewId)) {
                            return;
                        }
                        b(viewId, label, hasFocus);
                    }
                });
            }
        }
    }

    // Report a focus change for a watched field
    void a(String viewId, String label, boolean hasFocus) {
        // Focus reports for unwatched ids are ignored, including ids whose batch was already sent.
        if (!c(viewId)) {
            return;
        }
        b(viewId, label, hasFocus);
    }

    /**
     * Must run before a(EditText, ...) and before any batch is sent, since both read these fields.
     */
    void a(lib.android.paypal.com.magnessdk.d source, MagnesSettings settings, Handler handler) {
        this.bz = source;
        this.bA = settings;
        this.bB = handler;
    }
}
