// Test-side host for the app (used by AppConsole and the tests): starts the replacement backend
// (stubserver.StubServer) behind the JVM proxy setting, launches the app from its launcher activity
// as a phone does, keeps the activity stack, drives the screens and describes them as text.
package com.obrivex.waridmobileapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AbsListView;
import android.widget.AbsSpinner;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

public class AppHost {
    /** An intent for something outside the app (call, contact pick, settings screen, link). */
    public static class External {
        public final Intent intent;
        /** -1 unless started for a result. */
        public final int requestCode;
        public final Activity requester;

        External(Intent intent, int requestCode, Activity requester) {
            this.intent = intent;
            this.requestCode = requestCode;
            this.requester = requester;
        }
    }

    private static final int CREATED = 0, RESUMED = 1, PAUSED = 2, STOPPED = 3;

    private static class Entry {
        final ActivityController<? extends Activity> c;
        int state = CREATED;

        Entry(ActivityController<? extends Activity> c) {
            this.c = c;
        }
    }

    public final StubServer server;
    public final Application app;
    /** Outside intents in the order the app started them. */
    public final List<External> phone = new ArrayList<External>();
    private final List<Entry> stack = new ArrayList<Entry>();
    private final StringBuilder events = new StringBuilder();
    private final Map<Activity, Object> answered = new IdentityHashMap<Activity, Object>();
    private int toastsSeen;
    // AsyncTask jobs run one at a time, as AsyncTask.execute does, counted so settle can wait
    private final AtomicInteger jobs = new AtomicInteger();
    private final ExecutorService jobThread = Executors.newSingleThreadExecutor();

    public AppHost() throws Exception {
        server = StubServer.start(0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
        ShadowPausedAsyncTask.overrideExecutor(r -> {
            jobs.incrementAndGet();
            jobThread.execute(() -> {
                try {
                    r.run();
                } finally {
                    jobs.decrementAndGet();
                }
            });
        });
        app = RuntimeEnvironment.getApplication();
        // a launch is a new process: no content cache kept from an earlier test's subscriber
        ResourceManager.CMSStoreHelper.clearCMSContent(app);
        toastsSeen = ShadowToast.shownToastCount();
        launch(AuthActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app, AuthActivity.class));
        settle();
    }

    public void close() {
        for (Entry e : stack) {
            e.c.get().finish();
        }
        popFinished();
        jobThread.shutdownNow();
        server.stop();
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    /** The activity on top, or null once the app is closed. */
    public Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).c.get();
    }

    private void launch(Class<? extends Activity> cls, Intent intent) throws Exception {
        int f = intent.getFlags();
        int from = stack.size();
        if ((f & Intent.FLAG_ACTIVITY_NEW_TASK) != 0 && (f & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            from = 0;
        } else if ((f & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
            // standard launch mode: the old instance goes with all above it, a new one is made
            for (int i = 0; i < stack.size(); i++) {
                from = stack.get(i).c.get().getClass() == cls ? i : from;
            }
        }
        for (int i = 0; i < stack.size(); i++) {
            Entry e = stack.get(i);
            if (i >= from) {
                e.c.get().finish();
            }
            if (e.state == RESUMED) {
                e.c.topActivityResumed(false).pause();
                e.state = PAUSED;
            }
        }
        Entry n = new Entry(Robolectric.buildActivity(cls, intent));
        n.c.create();
        if (!n.c.get().isFinishing()) {
            n.c.start().postCreate(null).resume().visible().topActivityResumed(true);
            n.state = RESUMED;
        }
        for (Entry e : stack) {
            if (e.state == PAUSED) {
                e.c.stop();
                e.state = STOPPED;
                ActivityInfo ai = app.getPackageManager().getActivityInfo(e.c.get().getComponentName(), 0);
                if ((ai.flags & ActivityInfo.FLAG_NO_HISTORY) != 0) {
                    e.c.get().finish();
                }
            }
        }
        stack.add(n);
        popFinished();
    }

    /** Takes finished activities off the stack and resumes the one now on top. */
    private boolean popFinished() {
        List<Entry> gone = new ArrayList<Entry>();
        for (Entry e : new ArrayList<Entry>(stack)) {
            if (e.c.get().isFinishing()) {
                gone.add(e);
                stack.remove(e);
                if (e.state == RESUMED) {
                    e.c.topActivityResumed(false).pause();
                    e.state = PAUSED;
                }
            }
        }
        if (!gone.isEmpty() && !stack.isEmpty()) {
            Entry t = stack.get(stack.size() - 1);
            if (t.state == STOPPED) {
                t.c.restart();
            }
            if (t.state != RESUMED) {
                t.c.resume().topActivityResumed(true);
                t.state = RESUMED;
            }
        }
        for (Entry e : gone) {
            if (e.state == PAUSED) {
                e.c.stop();
            }
            e.c.destroy();
        }
        return !gone.isEmpty();
    }

    /** Launches the app's own started activities; keeps and reports the others. */
    private boolean startRequested() throws Exception {
        ShadowApplication sa = shadowOf(app);
        List<ShadowActivity.IntentForResult> list = new ArrayList<ShadowActivity.IntentForResult>();
        for (ShadowActivity.IntentForResult r; (r = sa.getNextStartedActivityForResult()) != null; ) {
            list.add(0, r);
        }
        sa.clearNextStartedActivities();
        for (ShadowActivity.IntentForResult r : list) {
            ComponentName cn = r.intent.getComponent();
            if ("android.content.pm.action.REQUEST_PERMISSIONS".equals(r.intent.getAction())) {
                continue;  // the permission dialog: answerPermissions taps Allow
            } else if (cn != null && cn.getPackageName().equals(app.getPackageName())) {
                launch(Class.forName(cn.getClassName()).asSubclass(Activity.class), r.intent);
            } else {
                phone.add(new External(r.intent, r.requestCode, top()));
                events.append("[phone] ").append(r.intent.getAction())
                        .append(r.intent.getData() != null ? " " + r.intent.getData() : "")
                        .append(r.requestCode >= 0 ? " (waiting for a result)\n" : "\n");
            }
        }
        return !list.isEmpty();
    }

    /** Grants runtime permission requests as a user tapping Allow. */
    private boolean answerPermissions() {
        boolean any = false;
        for (Entry e : new ArrayList<Entry>(stack)) {
            Activity a = e.c.get();
            ShadowActivity.PermissionsRequest r = shadowOf(a).getLastRequestedPermission();
            if (r != null && answered.get(a) != r) {
                answered.put(a, r);
                shadowOf(app).grantPermissions(r.requestedPermissions);
                int[] granted = new int[r.requestedPermissions.length];
                Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
                a.onRequestPermissionsResult(r.requestCode, r.requestedPermissions, granted);
                events.append("[phone] allowed ").append(Arrays.toString(r.requestedPermissions)).append('\n');
                any = true;
            }
        }
        return any;
    }

    /** Runs the main looper and background jobs until nothing is left to do (at most 30 s). */
    public void settle() throws Exception {
        long end = System.currentTimeMillis() + 30000;
        long advanced = 0;
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        for (int round = 0; round < 200 && System.currentTimeMillis() < end; round++) {
            waitQuiet(end, round == 0 ? 100 : 20);
            // what drawing a frame does for scroll animations (drawer, pager); nothing draws here
            for (View w : windows()) {
                for (View v : shown(w)) {
                    v.computeScroll();
                }
            }
            if (answerPermissions() | startRequested() | popFinished()) {
                continue;
            }
            // delayed posts due within a second run, with 2 s of clock time at most (this also
            // ends endless animations)
            long next = main.getNextScheduledTaskTime().toMillis();
            long wait = next - SystemClock.uptimeMillis();
            if (next == 0 || wait > 1000 || advanced >= 2000) {
                break;
            }
            wait = Math.max(wait, 100);
            main.idleFor(wait, TimeUnit.MILLISECONDS);
            advanced += wait;
        }
    }

    private void waitQuiet(long end, long quietMs) throws InterruptedException {
        long since = -1;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            long now = System.currentTimeMillis();
            if (jobs.get() > 0 || !shadowOf(Looper.getMainLooper()).isIdle()) {
                since = -1;
            } else if (since < 0) {
                since = now;
            } else if (now - since >= quietMs) {
                return;
            }
            Thread.sleep(5);
        }
    }

    /** Showing dialogs of the top activity, the topmost last. */
    public List<Dialog> dialogs() {
        List<Dialog> out = new ArrayList<Dialog>();
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            out.remove(d);
            Context c = d.getContext();
            while (c instanceof ContextWrapper && !(c instanceof Activity)) {
                c = ((ContextWrapper) c).getBaseContext();
            }
            if (d.isShowing() && c == top()) {
                out.add(d);
            }
        }
        return out;
    }

    /** Windows, topmost first: dialogs, then the activity. */
    private List<View> windows() {
        List<View> w = new ArrayList<View>();
        for (Dialog d : dialogs()) {
            w.add(0, d.getWindow().getDecorView());
        }
        if (top() != null) {
            w.add(top().getWindow().getDecorView());
        }
        return w;
    }

    /** Shown views in tree order; rows of lists, other pager pages and covered content left out. */
    private static List<View> shown(View v) {
        List<View> out = new ArrayList<View>();
        if (v.getVisibility() != View.VISIBLE) {
            return out;
        }
        out.add(v);
        if (!(v instanceof ViewGroup) || v instanceof AdapterView) {
            return out;
        }
        ViewGroup g = (ViewGroup) v;
        boolean drawerOpen = false;
        for (int i = 0; g instanceof DrawerLayout && i < g.getChildCount(); i++) {
            drawerOpen |= drawer(g.getChildAt(i)) && g.getChildAt(i).getVisibility() == View.VISIBLE;
        }
        for (int i = 0; i < g.getChildCount(); i++) {
            View c = g.getChildAt(i);
            boolean page = g instanceof ViewPager && g.getWidth() > 0
                    && !((ViewPager.LayoutParams) c.getLayoutParams()).isDecor;
            if ((!page || (c.getLeft() <= g.getScrollX() && g.getScrollX() < c.getRight()))
                    && (!drawerOpen || drawer(c))) {
                out.addAll(shown(c));
            }
        }
        return out;
    }

    private static boolean drawer(View c) {
        return c.getParent() instanceof DrawerLayout
                && ((DrawerLayout.LayoutParams) c.getLayoutParams()).gravity != Gravity.NO_GRAVITY;
    }

    /** The view's id name; framework ids only for texts (dialog title, message, buttons). */
    private static String idName(View v) {
        try {
            if (v.getId() == View.NO_ID || v.getId() == 0 || !(v instanceof TextView)
                    && "android".equals(v.getResources().getResourcePackageName(v.getId()))) {
                return null;
            }
            return v.getResources().getResourceEntryName(v.getId());
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static String text(View v) {
        String t = v instanceof TextView ? ((TextView) v).getText().toString().trim().replace("\n", "\\n") : "";
        return t.length() > 160 ? t.substring(0, 157) + "..." : t;
    }

    /** Texts of the shown TextViews of a list row. */
    private static List<String> rowTexts(View row) {
        List<String> out = new ArrayList<String>();
        for (View v : shown(row)) {
            if (!text(v).isEmpty()) {
                out.add(text(v));
            }
        }
        return out;
    }

    /** The row's view when the list shows it, else a fresh one from the adapter. */
    private static View row(AdapterView<?> av, int i) {
        View c = av instanceof AbsListView ? av.getChildAt(i - av.getFirstVisiblePosition()) : null;
        if (c != null && c.getBottom() > 0 && c.getTop() < av.getHeight()) {
            return c;
        }
        return av.getAdapter().getView(i, null, av);
    }

    private static void describe(View v, String indent, StringBuilder s) {
        String id = idName(v);
        String t = text(v);
        if (id == null && t.isEmpty() && !(v instanceof AdapterView)) {
            return;
        }
        s.append(indent).append(id != null ? id + " " : "").append(v.getClass().getSimpleName());
        if (!t.isEmpty() || v instanceof EditText) {
            s.append(" \"").append(t).append('"');
        }
        if (t.isEmpty() && v instanceof TextView && ((TextView) v).getHint() != null) {
            s.append(" hint=\"").append(((TextView) v).getHint()).append('"');
        }
        s.append(v instanceof Checkable && ((Checkable) v).isChecked() ? " [checked]" : "");
        s.append(v instanceof TextView && v.isSelected() ? " [selected]" : "");
        s.append(v.isEnabled() ? "" : " [disabled]");
        if (v instanceof AdapterView) {
            AdapterView<?> av = (AdapterView<?>) v;
            Adapter ad = av.getAdapter();
            int n = ad == null ? 0 : ad.getCount();
            s.append(av instanceof AbsListView ? "" : " selected=" + av.getSelectedItemPosition());
            s.append(" (").append(n).append(" rows)");
            for (int i = 0; i < n && i < 60; i++) {
                s.append('\n').append(indent).append("  [").append(i).append("] ")
                        .append(String.join(" / ", rowTexts(row(av, i))));
            }
        }
        s.append('\n');
    }

    /** The screen as text: activity and title, dialogs, new toasts and phone events, then the views. */
    public String screen() {
        StringBuilder s = new StringBuilder();
        Activity a = top();
        if (a == null) {
            s.append("== (no activity: the app has closed)\n");
        } else {
            View title = a.findViewById(R.id.activity_title);
            s.append("== ").append(a.getClass().getSimpleName()).append(" \"")
                    .append(title instanceof TextView ? text(title) : a.getTitle()).append("\"\n");
        }
        for (Dialog d : dialogs()) {
            s.append("[dialog]\n");
            for (View v : shown(d.getWindow().getDecorView())) {
                describe(v, "    ", s);
            }
        }
        if (ShadowToast.shownToastCount() > toastsSeen) {
            toastsSeen = ShadowToast.shownToastCount();
            s.append("[toast] \"").append(ShadowToast.getTextOfLatestToast()).append("\"\n");
        }
        s.append(events);
        events.setLength(0);
        for (View v : a == null ? new ArrayList<View>() : shown(a.getWindow().getDecorView())) {
            describe(v, "  ", s);
        }
        return s.toString();
    }

    /** pass 0: a dialog button by text, 1: a view by id name, 2: a view by shown text. */
    private View find(String target, int firstPass, int lastPass) {
        List<View> wins = windows();
        for (int pass = firstPass; pass <= lastPass; pass++) {
            for (int w = 0; w < wins.size() - (pass == 0 && top() != null ? 1 : 0); w++) {
                for (View v : shown(wins.get(w))) {
                    if (pass == 0 ? v instanceof Button && text(v).equalsIgnoreCase(target)
                            : pass == 1 ? target.equals(idName(v)) : text(v).equals(target)) {
                        return v;
                    }
                }
            }
        }
        return null;
    }

    private View need(String idName) {
        View v = find(idName, 1, 1);
        if (v == null) {
            throw new IllegalArgumentException("no view with id " + idName + " is shown");
        }
        return v;
    }

    /**
     * Taps a dialog button, a view (by id name or shown text) or a list row showing the text
     * ("&lt;list id name&gt; &lt;text&gt;" for a row of that list).
     */
    public void click(String target) throws Exception {
        View v = find(target, 0, 2);
        if (v != null) {
            View c = v;
            while (c != null && !c.isClickable()) {
                ViewParent p = c.getParent();
                c = p instanceof View ? (View) p : null;
            }
            if (c != null) {
                c.performClick();
            } else {
                // not clickable: a finger tap for the touch listeners
                long t = SystemClock.uptimeMillis();
                v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, v.getWidth() / 2f, v.getHeight() / 2f, 0));
                v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, v.getWidth() / 2f, v.getHeight() / 2f, 0));
            }
        } else if (!clickRow(target, true) && !clickRow(target, false)) {
            throw new IllegalArgumentException("nothing shown is named or reads \"" + target + "\"");
        }
        settle();
    }

    private boolean clickRow(String target, boolean exact) {
        for (View w : windows()) {
            for (View v : shown(w)) {
                if (!(v instanceof AdapterView) || v instanceof AbsSpinner || v instanceof RotarySelector) {
                    continue;
                }
                AdapterView<?> av = (AdapterView<?>) v;
                // "<list id name> <text>" picks a row of that list only
                String want = target.startsWith(idName(v) + " ") ? target.substring(idName(v).length() + 1) : target;
                for (int i = 0; av.getAdapter() != null && i < av.getAdapter().getCount(); i++) {
                    View row = row(av, i);
                    List<String> texts = rowTexts(row);
                    if (exact ? texts.contains(want) : String.join(" / ", texts).contains(want)) {
                        av.performItemClick(row, i, av.getAdapter().getItemId(i));
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public void type(String idName, String text) throws Exception {
        View v = need(idName);
        if (!(v instanceof EditText)) {
            throw new IllegalArgumentException(idName + " is no text field");
        }
        v.requestFocus();
        ((EditText) v).setText(text);
        ((EditText) v).setSelection(text.length());
        settle();
    }

    /** Picks an item of a Spinner, or turns a RotarySelector's drum to a card as a finger would. */
    public void select(String idName, int position) throws Exception {
        View v = need(idName);
        if (v instanceof RotarySelector) {
            RotarySelector rs = (RotarySelector) v;
            int n = rs.getAdapter().getCount();
            for (int k = 0; k < 2 * n && rs.getSelectedItemPosition() != position; k++) {
                int up = ((position - rs.getSelectedItemPosition()) % n + n) % n;
                drag(rs, (up <= n - up ? -90 : 90) * rs.getResources().getDisplayMetrics().density);
            }
            if (rs.getSelectedItemPosition() != position) {
                throw new IllegalStateException(idName + " stopped at card " + rs.getSelectedItemPosition());
            }
        } else if (v instanceof AdapterView) {
            ((AdapterView<?>) v).setSelection(position);
            settle();
        } else {
            throw new IllegalArgumentException(idName + " is no selector");
        }
    }

    /** One slow drag across the drum: one card on, laid out before the finger lifts, no fling. */
    private void drag(View v, float dx) throws Exception {
        long t = SystemClock.uptimeMillis();
        float x = v.getWidth() / 2f, y = v.getHeight() / 2f;
        v.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x + dx, y, 0));
        settle();
        // the finger rests before it lifts, so the lift carries no speed (settle may pass less time)
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        long t2 = SystemClock.uptimeMillis();
        v.onTouchEvent(MotionEvent.obtain(t, t2, MotionEvent.ACTION_MOVE, x + dx, y, 0));
        v.onTouchEvent(MotionEvent.obtain(t, t2, MotionEvent.ACTION_UP, x + dx, y, 0));
        settle();
    }

    /** The back key, to the topmost dialog or else the top activity. */
    public void back() throws Exception {
        List<Dialog> ds = dialogs();
        for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            KeyEvent k = new KeyEvent(action, KeyEvent.KEYCODE_BACK);
            if (!ds.isEmpty()) {
                ds.get(ds.size() - 1).dispatchKeyEvent(k);
            } else if (top() != null) {
                top().dispatchKeyEvent(k);
            }
        }
        settle();
    }

    /** Draws the top activity and its dialogs into a PNG (needs native graphics). */
    public void shot(File file) throws Exception {
        View root = top().getWindow().getDecorView();
        Bitmap b = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        root.draw(c);
        for (Dialog d : dialogs()) {
            View dv = d.getWindow().getDecorView();
            c.drawColor(0x99000000);
            c.save();
            c.translate((b.getWidth() - dv.getWidth()) / 2f, (b.getHeight() - dv.getHeight()) / 2f);
            dv.draw(c);
            c.restore();
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
