// Test-side host for the app (used by AppConsole and the tests): starts the replacement backend
// (stubserver.StubServer) behind the JVM proxy settings (HTTP, and HTTPS trusting its certificate),
// launches the app from its launcher activity as a phone does, keeps the activity stack, drives the
// screens and describes them as text. It also plays the phone's part: SMS and calls go to the
// replacement's operator side, its replies come in.
package com.obrivex.waridmobileapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract;
import android.service.notification.StatusBarNotification;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.text.Spanned;
import android.text.style.ClickableSpan;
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
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.HttpsURLConnection;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import com.google.android.gms.location.FusedLocationProviderApi;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.squareup.picasso.Picasso;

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
    /** The radio's report for each SMS the app sends; only a sent one (RESULT_OK) reaches the operator. */
    public int smsResult = Activity.RESULT_OK;
    /** Outside intents in the order the app started them. */
    public final List<External> phone = new ArrayList<External>();
    private final List<Entry> stack = new ArrayList<Entry>();
    private final StringBuilder events = new StringBuilder();
    private final Map<Activity, Object> answered = new IdentityHashMap<Activity, Object>();
    private int toastsSeen;
    private final PhoneContacts contacts;
    // AsyncTask jobs and Picasso's downloads run one at a time, as AsyncTask.execute does,
    // counted so settle can wait
    private final AtomicInteger jobs = new AtomicInteger();
    private final ExecutorService jobThread = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS,
            new LinkedBlockingQueue<Runnable>()) {
        @Override
        public void execute(Runnable r) {
            jobs.incrementAndGet();
            super.execute(() -> {
                try {
                    r.run();
                } finally {
                    jobs.decrementAndGet();
                }
            });
        }
    };

    public AppHost() throws Exception {
        server = StubServer.start(0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(server.getTunnelPort()));
        HttpsURLConnection.setDefaultSSLSocketFactory(server.clientSocketFactory());
        ShadowPausedAsyncTask.overrideExecutor(jobThread);
        app = RuntimeEnvironment.getApplication();
        // a new Picasso for each host: Robolectric ends the old one's dispatcher thread after a test
        Field picasso = Picasso.class.getDeclaredField("singleton");
        picasso.setAccessible(true);
        picasso.set(null, null);
        Picasso.setSingletonInstance(new Picasso.Builder(app).executor(jobThread).build());
        // the phone has location; no fix until location() gives one
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION, true);
        FusedLocationProviderApi.lastLocation = null;
        // a start is a new process: no content cache in memory from an earlier one
        ResourceManager.CMSStoreHelper.clearCMSContent(app);
        contacts = Robolectric.setupContentProvider(PhoneContacts.class, ContactsContract.AUTHORITY);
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
        contacts.shutdown();
        server.stop();
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
    }

    /** The phone's last location fix, as the fused location provider hands it to the app. */
    public void location(double latitude, double longitude) {
        Location l = new Location("fused");
        l.setLatitude(latitude);
        l.setLongitude(longitude);
        FusedLocationProviderApi.lastLocation = l;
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
                if (Intent.ACTION_CALL.equals(r.intent.getAction())) {
                    call(r.intent.getData().getSchemeSpecificPart());
                }
            }
        }
        return !list.isEmpty();
    }

    /** A call to a code: the call screen covers the app, the operator (replacement) answers, the call ends. */
    private void call(String code) throws Exception {
        String msg = server.dial(PersistentData.getDataField(app, "phone"), code);
        events.append("[phone] call ended").append(msg != null ? "; operator: " + msg : "").append('\n');
        Entry t = stack.get(stack.size() - 1);
        ShadowTelephonyManager tm = shadowOf((TelephonyManager) t.c.get().getSystemService(Context.TELEPHONY_SERVICE));
        boolean covered = t.state == RESUMED && !t.c.get().isFinishing();
        if (covered) {
            t.c.topActivityResumed(false).pause().stop();
        }
        tm.setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        tm.setCallState(TelephonyManager.CALL_STATE_IDLE);
        if (covered) {
            t.c.restart().resume().topActivityResumed(true);
        }
    }

    /** The SMS the app sent: reported sent as the radio does and handed to the operator, whose replies arrive. */
    private boolean smsSent() throws Exception {
        ShadowSmsManager sm = shadowOf(SmsManager.getDefault());
        ShadowSmsManager.TextSmsParams p = sm.getLastSentTextMessageParams();
        if (p == null) {
            return false;
        }
        sm.clearLastSentTextMessageParams();
        events.append("[phone] SMS to ").append(p.getDestinationAddress()).append(": ").append(p.getText()).append('\n');
        List<StubServer.Reply> replies = smsResult != Activity.RESULT_OK ? new ArrayList<StubServer.Reply>()
                : server.sms(PersistentData.getDataField(app, "phone"), p.getDestinationAddress(), p.getText());
        if (p.getSentIntent() != null) {
            p.getSentIntent().send(app, smsResult, null);
        }
        // the app takes the sent report before the replies come
        ShadowLooper.idleMainLooper();
        for (StubServer.Reply r : replies) {
            deliverSms(r.from, r.body);
        }
        return true;
    }

    /** An incoming SMS (the sender's number and the text). */
    public void sms(String from, String text) throws Exception {
        deliverSms(from, text);
        settle();
    }

    private void deliverSms(String from, String text) {
        events.append("[phone] SMS from ").append(from).append(": ").append(text).append('\n');
        // a 3GPP SMS-DELIVER PDU: no SMSC, the sender in swapped BCD digits, UCS-2 text
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write(0);
        pdu.write(4);
        pdu.write(from.length());
        pdu.write(0x81);
        String d = from.length() % 2 == 0 ? from : from + "F";
        for (int i = 0; i < d.length(); i += 2) {
            pdu.write(Integer.parseInt(d.substring(i + 1, i + 2) + d.charAt(i), 16));
        }
        byte[] b = text.getBytes(StandardCharsets.UTF_16BE);
        // protocol 0, UCS-2, sent 2026-01-01 00:00:00 UTC, text length
        pdu.write(new byte[] {0, 8, 0x62, 0x10, 0x10, 0, 0, 0, 0, (byte) b.length}, 0, 10);
        pdu.write(b, 0, b.length);
        app.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", new Object[] {pdu.toByteArray()}).putExtra("format", "3gpp"));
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
                // as the system's answer does, this ends the request (else the next one is cancelled)
                ReflectionHelpers.setField(a, "mHasCurrentPermissionsRequest", false);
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
            if (answerPermissions() | startRequested() | popFinished() | smsSent()) {
                continue;
            }
            // delayed posts (of any looper, e.g. Picasso's batches) due within a second run, with
            // 2 s of clock time at most (this also ends endless animations)
            long next = 0;
            for (Looper l : ShadowLooper.getAllLoopers()) {
                long t = shadowOf(l).getNextScheduledTaskTime().toMillis();
                next = t > 0 && (next == 0 || t < next) ? t : next;
            }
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
            boolean idle = true;
            for (Looper l : ShadowLooper.getAllLoopers()) {
                idle &= shadowOf(l).isIdle();
            }
            if (jobs.get() > 0 || !idle) {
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

    /** Shown views of a list row with text, less those lying under an opaque part (a swipe-away front). */
    private static List<View> rowViews(View row) {
        List<View> out = new ArrayList<View>();
        for (View v : shown(row)) {
            boolean covered = false;
            for (View c = v; c != row && !covered; c = (View) c.getParent()) {
                ViewGroup g = (ViewGroup) c.getParent();
                for (int j = g.indexOfChild(c) + 1; g instanceof FrameLayout && j < g.getChildCount(); j++) {
                    View s = g.getChildAt(j);
                    covered |= s.getVisibility() == View.VISIBLE && s.getBackground() != null && s.getWidth() > 0
                            && s.getX() <= c.getX() && s.getX() + s.getWidth() >= c.getX() + c.getWidth()
                            && s.getY() <= c.getY() && s.getY() + s.getHeight() >= c.getY() + c.getHeight();
                }
            }
            if (!covered && !text(v).isEmpty()) {
                out.add(v);
            }
        }
        return out;
    }

    /** Texts of the shown TextViews of a list row. */
    private static List<String> rowTexts(View row) {
        List<String> out = new ArrayList<String>();
        for (View v : rowViews(row)) {
            out.add(text(v));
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
                        .append(String.join(" / ", rowTexts(row(av, i))))
                        .append(ad instanceof ListAdapter && !((ListAdapter) ad).isEnabled(i) ? " [disabled]" : "");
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
        GoogleMap map = a instanceof FragmentActivity ? map(((FragmentActivity) a).getSupportFragmentManager()) : null;
        s.append(map != null ? "  " + map.describe().replace("\n", "\n  ") + "\n" : "");
        return s.toString();
    }

    /** The map of a shown SupportMapFragment (the stand-in records what the app asked of it). */
    private static GoogleMap map(FragmentManager fm) {
        for (Fragment f : fm.getFragments()) {
            GoogleMap m = !f.isVisible() ? null : f instanceof SupportMapFragment ? ((SupportMapFragment) f).getMap()
                    : map(f.getChildFragmentManager());
            if (m != null) {
                return m;
            }
        }
        return null;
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
        } else if (!clickRow(target, true) && !clickRow(target, false) && !clickLink(target)) {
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
                        // the tap lands on a clickable view in the row showing the text, if any
                        View hit = null;
                        for (View t : rowViews(row)) {
                            hit = hit == null && text(t).equals(want) ? t : hit;
                        }
                        while (hit != null && hit != row && !hit.isClickable()) {
                            hit = (View) hit.getParent();
                        }
                        if (hit != null && hit != row) {
                            hit.performClick();
                        } else if (!(av.getAdapter() instanceof ListAdapter) || ((ListAdapter) av.getAdapter()).isEnabled(i)) {
                            av.performItemClick(row, i, av.getAdapter().getItemId(i));  // a disabled row takes no tap
                        }
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /** Taps a link (a clickable span) whose text is the target. */
    private boolean clickLink(String target) {
        for (View w : windows()) {
            for (View v : shown(w)) {
                CharSequence t = v instanceof TextView ? ((TextView) v).getText() : null;
                for (ClickableSpan c : t instanceof Spanned ? ((Spanned) t).getSpans(0, t.length(), ClickableSpan.class) : new ClickableSpan[0]) {
                    if (t.subSequence(((Spanned) t).getSpanStart(c), ((Spanned) t).getSpanEnd(c)).toString().equals(target)) {
                        c.onClick(v);
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /** A finger dragging the shown list row reading the text to the right, half the row's width. */
    public void swipe(String rowText) throws Exception {
        for (View w : windows()) {
            for (View v : shown(w)) {
                for (int i = 0; v instanceof AbsListView && i < ((AbsListView) v).getChildCount(); i++) {
                    View row = ((AbsListView) v).getChildAt(i);
                    if (rowTexts(row).contains(rowText)) {
                        long t = SystemClock.uptimeMillis();
                        float y = row.getHeight() / 2f, x = row.getWidth() / 10f;
                        row.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
                        row.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 2 * x, y, 0));
                        row.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_MOVE, 6 * x, y, 0));
                        row.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, 6 * x, y, 0));
                        settle();
                        return;
                    }
                }
            }
        }
        throw new IllegalArgumentException("no shown list row reads \"" + rowText + "\"");
    }

    /** A push message as the GCM service delivers it ("title|body" in the extra "alert"). */
    public void push(String alert) throws Exception {
        // no category: Robolectric registers manifest receivers with their actions only
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("alert", alert));
        settle();
        for (StatusBarNotification n : notifications().getActiveNotifications()) {
            events.append("[phone] notification \"").append(n.getNotification().extras.getCharSequence(Notification.EXTRA_TITLE))
                    .append("\": \"").append(n.getNotification().extras.getCharSequence(Notification.EXTRA_TEXT)).append("\"\n");
        }
    }

    /** Taps the latest notification: its intent is sent, and an auto-cancel one goes away. */
    public void tapNotification() throws Exception {
        StatusBarNotification[] all = notifications().getActiveNotifications();
        if (all.length == 0) {
            throw new IllegalStateException("no notification is shown");
        }
        Notification n = all[all.length - 1].getNotification();
        if ((n.flags & Notification.FLAG_AUTO_CANCEL) != 0) {
            notifications().cancel(all[all.length - 1].getTag(), all[all.length - 1].getId());
        }
        n.contentIntent.send();
        settle();
    }

    private NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** Adds a contact with its numbers to the phone's contacts (RawContacts and Data rows). */
    public void contact(String name, String... numbers) {
        ContentResolver cr = app.getContentResolver();
        long id = ContentUris.parseId(cr.insert(ContactsContract.RawContacts.CONTENT_URI, new ContentValues()));
        ContentValues v = new ContentValues();
        v.put(Data.RAW_CONTACT_ID, id);
        v.put(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
        v.put(StructuredName.DISPLAY_NAME, name);
        cr.insert(Data.CONTENT_URI, v);
        for (String n : numbers) {
            v.put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
            v.put(Phone.NUMBER, n);
            v.put(Phone.TYPE, Phone.TYPE_MOBILE);
            cr.insert(Data.CONTENT_URI, v);
        }
    }

    /** Answers the waiting contact picker (an ACTION_PICK started for a result) with the named contact. */
    public void pick(String name) throws Exception {
        External pick = null;
        for (External e : phone) {
            pick = Intent.ACTION_PICK.equals(e.intent.getAction()) && e.requestCode >= 0 ? e : pick;
        }
        if (pick == null) {
            throw new IllegalStateException("no contact picker is waiting");
        }
        Uri uri;
        try (Cursor c = app.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, new String[] {"_id"},
                ContactsContract.Contacts.DISPLAY_NAME + "=?", new String[] {name}, null)) {
            if (!c.moveToFirst()) {
                throw new IllegalArgumentException("the phone has no contact " + name);
            }
            uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, c.getLong(0));
        }
        phone.remove(pick);
        shadowOf(pick.requester).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(uri));
        settle();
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

    /** Picks an item of a Spinner, turns a RotarySelector's drum to a card as a finger would, or swipes a pager to a page. */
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
        } else if (v instanceof ViewPager) {
            ((ViewPager) v).setCurrentItem(position);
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

    /** Runs the steps while the app's requests wait unanswered (a slow network); they are answered after. */
    public void slowNetwork(Callable<?> steps) throws Exception {
        List<Runnable> waiting = new ArrayList<Runnable>();
        ShadowPausedAsyncTask.overrideExecutor(waiting::add);
        try {
            steps.call();
        } finally {
            ShadowPausedAsyncTask.overrideExecutor(jobThread);
        }
        waiting.forEach(jobThread::execute);
        settle();
    }

    /** Turns the phone: the top activity is recreated with its saved state, as for any configuration change. */
    public void rotate() throws Exception {
        Configuration c = new Configuration(top().getResources().getConfiguration());
        c.orientation = c.orientation == Configuration.ORIENTATION_LANDSCAPE ? Configuration.ORIENTATION_PORTRAIT
                : Configuration.ORIENTATION_LANDSCAPE;
        // the new instance is shown as the old one was (the controller leaves it out of the window)
        stack.get(stack.size() - 1).c.configurationChange(c).visible();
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
