/*
 * Drives the SDK's visual-change engine on Robolectric views. A started session's StateManager is
 * handed snapshots whose RuleSets are bound to view paths. The tests check that views take the
 * changed values, keep them across pause and resume or the app's own writes, and get their
 * originals back when the changes go away. Other tests cover the view-tree JSON and run events,
 * the editor preview's versioning, fragment and adapter views, widget property reads and writes,
 * the image cache and its retries, and hooked calls made through Invoker. Helpers idle the main
 * looper after acting, so work posted there runs before each assertion.
 */
package com.apptimize;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.NumberPicker;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URI;
import java.util.*;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import com.apptimize.stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class VisualChangesTest {
    /**
     * Gravity values used as change values; BOTTOM_RIGHT combines a vertical and a horizontal
     * flag.
     */
    private static final int CENTER = Gravity.CENTER;
    private static final int BOTTOM_RIGHT = Gravity.BOTTOM | Gravity.RIGHT;

    private StubServer server;
    private ApptimizeSession session;
    private StateManager engine;
    private ExperimentManager manager;
    private ImageLoader images;
    private ActivityController<Activity> screen;
    /**
     * Names heard by the experiment-run listener; tests count its entries to see start and end
     * events.
     */
    private final List<String> runs = new ArrayList<>();

    /** An analytics object of the host app, whose methods the SDK hooks. */
    public static class Analytics {
        /**
         * The bodies are empty, so whatever callsThroughInvokerReachTheirHooks finds in the
         * session was recorded by the SDK's hooks.
         */
        public void put(Object key, Object value) {}
        public void send(Map<?, ?> properties) {}
        public void identify(Object plan) {}
        public void init() {}
        public void track(String name, Map<String, Object> properties) {}
    }

    /**
     * A second Activity class, so a test can move to another screen and back.
     */
    public static class OtherActivity extends Activity {}

    @Before
    public void start() throws Exception {
        server = new StubServer();
        begin();
    }

    /** Starts the SDK and finds the parts its start made. */
    private void begin() throws Exception {
        // begin also runs mid-test to start the SDK again; each call replaces session, engine,
        // manager and images.
        session = SdkTestSupport.start(server);
        session.addExperimentRunListener((name, variant, first) -> runs.add(name));
        engine = (StateManager) get(session.getCore(), "stateManager");
        // The manager is whichever callback is an ExperimentManager, the last one if there are
        // several; with none, manager stays null and the next line fails.
        for (StateListener listener : engine.callbacks) {
            if (listener instanceof ExperimentManager) {
                manager = (ExperimentManager) listener;
            }
        }
        images = (ImageLoader) get(manager, "images");
        // Lets work posted to the main looper during the start run before the test goes on.
        idle();
    }

    @After
    public void stop() throws Exception {
        server.close();
    }

    private static Object get(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Checks every 20 ms for up to 5 seconds, idling the main looper between checks so posted
        // work can make the condition true; the final assert turns a timeout into a failure.
        for (long end = System.currentTimeMillis() + 5000; !condition.getAsBoolean() && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
            idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private static LinearLayout layout() {
        return new LinearLayout(RuntimeEnvironment.getApplication());
    }

    /** Shows the view as an Activity's content; the SDK binds the screen when the Activity starts. */
    private Activity show(View content) {
        // The content is set before start, so it is in place when the SDK binds the screen.
        screen = Robolectric.buildActivity(Activity.class).create();
        screen.get().setContentView(content);
        screen.start().resume().visible();
        idle();
        return screen.get();
    }

    private Binding binding(View view) {
        // The binding kept for the view by the hooker's config; its path is what a RuleSet uses to
        // find the view.
        return manager.hooker.config.bindingFor(view);
    }

    /** A visual change that sets the one property the registry can name ("") of the view, found by its path. */
    private RuleSet change(View view, Object value) {
        // A single item carries the value, so whether it applies depends on its type, as the
        // boolean given to a LinearLayout shows.
        return new RuleSet(List.of(new RuleItem("", value)), binding(view).getPath());
    }

    /**
     * The engine's snapshot now carries these visual changes, and the engine tells its listeners. (A config can't
     * carry them here: its JSON keys and the property names all come from the empty string tables.)
     */
    private void experiment(RuleSet... changes) throws Exception {
        // The old snapshot is kept so the task can compare old and new; the field is set first, so
        // listeners reading the engine see the new snapshot.
        StateSnapshot old = engine.getSnapshot();
        // Only the visual changes are filled; calling experiment with no arguments gives an empty
        // list, which ends all earlier changes.
        StateSnapshot now = new StateSnapshot(null, Map.of(), Map.of(), Map.of(), Set.of(), Set.of(), List.of(changes));
        Field field = StateManager.class.getDeclaredField("snapshot");
        field.setAccessible(true);
        field.set(engine, now);
        // Runs the task at once on the test thread instead of scheduling it.
        new SnapshotChangeTask(engine, old, now, ChangeReason.REMOTE).run();
        idle();
    }

    @Test
    public void experimentChangesViewsKeepsThemAppliedAndRestoresThemWhenItEnds() throws Exception {
        LinearLayout outer = layout(), inner = layout(), third = layout();
        outer.addView(inner);
        outer.addView(third);
        show(outer);
        int original = outer.getGravity();

        experiment(change(outer, CENTER), change(inner, BOTTOM_RIGHT), change(third, true));
        assertEquals(CENTER, outer.getGravity());
        assertEquals(BOTTOM_RIGHT, inner.getGravity());
        assertEquals("a boolean is no gravity", original, third.getGravity());

        // The app overwrites the change; stopping and then restarting the screen must bring CENTER
        // back.
        outer.setGravity(Gravity.LEFT);
        screen.pause().stop();
        screen.restart().resume();
        idle();
        assertEquals("applied again when the app comes back", CENTER, outer.getGravity());

        // With no changes left, every view returns to its original gravity, including third, which
        // never took its change.
        experiment();
        assertEquals(original, outer.getGravity());
        assertEquals(original, inner.getGravity());
        assertEquals(original, third.getGravity());
    }

    @Test
    public void appsOwnWriteUnderAChangeIsTheValueThatComesBack() throws Exception {
        LinearLayout view = layout(), other = layout();
        view.addView(other);
        show(view);
        experiment(change(view, CENTER));

        // The app's own writes, which the hook engine hands to the setter's hook.
        Method setGravity = LinearLayout.class.getMethod("setGravity", int.class);
        // Each setter call is repeated through call(), which hands it to the setter's hook the way
        // the hook engine would.
        view.setGravity(Gravity.LEFT);
        call(setGravity, view, Gravity.LEFT);
        other.setGravity(Gravity.RIGHT);
        call(setGravity, other, Gravity.RIGHT);
        idle();
        assertEquals(CENTER, view.getGravity());
        // The other view has no change, so the app's RIGHT stands, and LinearLayout adds TOP
        // because no vertical gravity was given.
        assertEquals("no change of its own", Gravity.RIGHT | Gravity.TOP, other.getGravity());

        experiment();
        // When the change ends, the view takes the app's last write, LEFT with the added TOP, not
        // its original gravity.
        assertEquals(Gravity.LEFT | Gravity.TOP, view.getGravity());
        assertEquals(Gravity.RIGHT | Gravity.TOP, other.getGravity());
    }

    @Test
    public void viewTreeJsonAndStartAndEndEvents() throws Exception {
        LinearLayout view = layout();
        show(view);
        experiment(change(view, CENTER));
        // Applying the change on the shown screen gives one run event.
        assertEquals(1, runs.size());

        // The first view binder's JSON is built only to show that building it doesn't throw.
        manager.getViewBinders().get(0).toJson();
        JSONObject property = binding(view).toJson().getJSONArray("").getJSONObject(0);
        // Gravity is described with the kind "integer".
        assertEquals("integer", property.get("kind"));
        // The name and the value stand under the same (empty) table key, so the name reads as the value and finds no
        // setting: the view's current value is what the JSON shows.
        assertEquals(CENTER, property.get(""));

        ActivityController<OtherActivity> other = Robolectric.buildActivity(OtherActivity.class).setup();
        screen.pause().stop();
        // Stopping the first screen after the new one is set up gives an end event, so runs reach
        // two.
        assertEquals("end event on the new screen", 2, runs.size());
        other.pause().stop();
        screen.restart();
        // Restarting the first screen gives a start event, for three runs in all.
        assertEquals("start event", 3, runs.size());
    }

    @Test
    public void editorPreviewShowsOnlyItsNewestChanges() throws Exception {
        LinearLayout view = layout();
        show(view);
        int original = view.getGravity();
        // The stale version is taken first; the newer one goes to the CENTER task, so the
        // BOTTOM_RIGHT task, scheduled later, is ignored.
        int stale = manager.styleStore.nextVersion();
        manager.notifier.schedule(new StyleUpdateTask(manager, manager.styleStore.nextVersion(), List.of(change(view, CENTER))));
        manager.notifier.schedule(new StyleUpdateTask(manager, stale, List.of(change(view, BOTTOM_RIGHT))));
        idle();
        assertEquals(CENTER, view.getGravity());

        // Every editor message type is "", so over the socket each reads as a screenshot request: the image answer
        // and the preview are handed to the start's parts. An image message's type, URI and data are one value, so
        // the image is stored under that value; a preview's changes stand under that key too, so it carries none.
        images.handleImageResponse(new JSONObject("{\"\":\"\"}"));
        assertTrue(images.imageCache.contains(URI.create("")));
        manager.setWysiwyg(screen.get(), new JSONObject("{\"\":\"\"}"));
        idle();
        // The preview carries no changes, so the earlier preview's CENTER is removed and the view
        // returns to its original gravity.
        assertEquals(original, view.getGravity());
    }

    @Test
    public void fragmentViewGetsItsChangesAndGivesThemBackWhenHidden() throws Exception {
        // What the fragment lifecycle hooks hand in (their method names are in the empty tables).
        Object fragment = new Object();
        LinearLayout root = layout(), child = layout();
        root.addView(child);
        // Registers the fragment's root view as the lifecycle hooks would; the root is never shown
        // on a screen.
        manager.onFragmentViewCreated(fragment, root, 2);
        idle();
        int original = child.getGravity();

        experiment(change(child, CENTER));
        assertEquals(CENTER, child.getGravity());

        // Hiding the fragment and then creating its view again must leave the child at its
        // original gravity.
        manager.setFragmentVisible(fragment, false);
        manager.onFragmentViewCreated(fragment, root, 2);
        idle();
        assertEquals(original, child.getGravity());
    }

    @Test
    public void adapterViewItemsGetChangesByPosition() throws Exception {
        BaseAdapter adapter = new BaseAdapter() {
            // Three items; getView ignores convertView, so every layout pass makes new item views.
            @Override public int getCount() { return 3; }
            @Override public Object getItem(int position) { return position; }
            @Override public long getItemId(int position) { return position; }
            @Override public View getView(int position, View convertView, ViewGroup parent) {
                LinearLayout item = layout();
                item.setMinimumHeight(10);
                return item;
            }
        };
        ListView list = new ListView(RuntimeEnvironment.getApplication());
        list.setAdapter(adapter);
        show(list);
        // The change is bound to the item at position 1 through that item's path.
        experiment(change(list.getChildAt(1), CENTER));
        assertEquals(CENTER, ((LinearLayout) list.getChildAt(1)).getGravity());

        adapter.notifyDataSetChanged();
        // Letting the main looper run for 100 ms gives the list time to lay out again, with new
        // views from getView.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        assertEquals("a new view at that position gets it too", CENTER, ((LinearLayout) list.getChildAt(1)).getGravity());
        // The change follows the position: the item at position 0 stays untouched.
        assertNotEquals(CENTER, ((LinearLayout) list.getChildAt(0)).getGravity());
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void widgetPropertiesReadAndWrite() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        PickerConfigurator registry = manager.hooker.config.getConfigurator();
        LinearLayout view = layout();
        // The setting found for a LinearLayout is gravity, as the writes and reads below show.
        PickerSetting<?, ?, ?> gravity = registry.findSetting(view, "");
        gravity.write(view, CENTER);
        assertEquals(CENTER, gravity.read(view));
        assertEquals(CENTER, registry.describeProperties(view).getJSONObject(0).get(""));
        // Writing a String, or writing to a view that isn't a LinearLayout, throws
        // ApptimizeException.
        assertThrows(ApptimizeException.class, () -> gravity.write(view, "center"));
        assertThrows(ApptimizeException.class, () -> gravity.write(new ImageView(context), CENTER));

        // The other widgets' getters and setters are named by the (empty) string tables: only their kinds show.
        assertEquals(PropertyKind.INT_RANGE, registry.findSetting(new NumberPicker(context), "").getKind());
        assertEquals(PropertyKind.TEXT, registry.findSetting(new AutoCompleteTextView(context), "").getKind());
        assertEquals(PropertyKind.BOOLEAN, registry.findSetting(new ImageView(context), "").getKind());
        assertEquals(PropertyKind.DRAWABLE, registry.findSetting(new ColorDrawable(), "").getKind());

        // At xhdpi the density is 2, so wrap halves pixels: 100 gives 50, and 3 gives 1.5, which
        // comes back as 2; unwrap doubles 50 back to 100.
        DensityConverter dp = DensityConverter.forDensity(context.getResources());
        assertEquals(50, dp.wrap(100));
        assertEquals(2, dp.wrap(3));
        assertEquals(100, dp.unwrap(50));
        IntegerConverter ints = new IntegerConverter();
        // An int wraps to a ConvertedValue whose first part is null, and unwrap gives the same
        // Integer back.
        assertEquals(new ConvertedValue(null, 7), ints.wrap(7));
        assertEquals(Integer.valueOf(7), ints.unwrap(ints.wrap(7)));
    }

    /**
     * Builds a 2 by 2 RGB PNG in memory for the server to hand out.
     */
    private static byte[] png() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    @Test
    public void imageThatFailsHoldsNoChangeIsFetchedAgainAndHandedOutFromTheCache() throws Exception {
        URI uri = URI.create(server.httpUrl() + "/images/a.png");
        // A file that no image owns, placed in the cache directory; after the restart it must be
        // deleted.
        File stray = new File(ImageCache.resolveDir(images.imageCache.cacheDir), "stray");
        assertTrue(stray.createNewFile());
        LinearLayout outer = layout(), inner = layout();
        outer.addView(inner);
        show(outer);
        List<RuleSet> uses = List.of(change(inner, uri.toString()));
        // The empty scheme names keep the loader from downloading it: its load ends at once, and the changes apply.
        experiment(change(outer, CENTER), uses.get(0));
        screen.pause().stop();
        screen.restart().resume();
        idle();
        assertEquals(CENTER, outer.getGravity());
        await(() -> !stray.exists());

        // The server has no a.png yet, so this fetch fails and leaves exactly one entry in the
        // failed map.
        images.imageCache.fetch(uri, 0);
        Map<?, ?> failed = (Map<?, ?>) get(images.imageCache, "failed");
        await(() -> failed.size() == 1);
        assertFalse("not there yet", images.isCached(uses));

        // Another download works: the failed one is tried again; once it is stored, the changes apply afresh.
        server.putImage("a.png", png());
        server.putImage("b.png", png());
        outer.setGravity(Gravity.LEFT);
        images.imageCache.fetch(URI.create(server.httpUrl() + "/images/b.png"), 0);
        // This loop only sleeps and never idles the main looper; the idle after it runs any
        // main-thread work before the gravity is checked.
        for (long end = System.currentTimeMillis() + 5000; !images.isCached(uses) && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
        }
        idle();
        assertEquals(CENTER, outer.getGravity());
        assertTrue(images.imageCache.contains(uri));

        // Only getRuleSets is overridden, so the loader sees just the image change.
        ExperimentSpec config = new ExperimentSpec() {
            @Override public List<RuleSet> getRuleSets() {
                return uses;
            }
        };
        // One flag for each callback: fetchResources sets the first and loadCachedResources the
        // second.
        boolean[] done = {false, false};
        images.fetchResources(config, new BaseRunnable() {
            @Override public void run() {
                done[0] = true;
            }
        });
        await(() -> done[0]);

        // Starting again gives a new ImageLoader; its callback has run by the time the call
        // returns, and it finds the image in the disk cache.
        begin();
        images.loadCachedResources(config, new BaseRunnable() {
            @Override public void run() {
                done[1] = true;
            }
        });
        assertTrue(done[1]);
        assertTrue("from the disk cache of the last start", images.isCached(uses));
        // Three requests: the failed a.png, b.png, and the retried a.png; fetchResources made
        // none, since a.png was already cached.
        assertEquals(3, server.imageRequests.size());

        // An image already loaded (by another process): waiting for it returns at once.
        URI loaded = URI.create(server.httpUrl() + "/images/c.png");
        // Marked finished before anyone waits, so a later await must not block.
        images.loadLatches.markFinished(loaded);
        Thread waiter = new Thread(() -> images.loadLatches.awaitLatch(loaded));
        // A daemon thread, so a waiter that never returns can't keep the JVM running; the join
        // waits at most 5 seconds.
        waiter.setDaemon(true);
        waiter.start();
        waiter.join(5000);
        assertFalse("still waiting", waiter.isAlive());
    }

    /** A call of a hooked method as the hook engine hands it over. */
    private static void call(Method method, Object receiver, Object... args) {
        // Pads the arguments with nulls to the seven slots Invoker.invoke takes after the
        // receiver; any arguments past seven are dropped.
        Object[] a = Arrays.copyOf(args, 7);
        Invoker.invoke(method, 1, receiver, a[0], a[1], a[2], a[3], a[4], a[5], a[6]);
    }

    @Test
    public void callsThroughInvokerReachTheirHooks() throws Exception {
        Analytics analytics = new Analytics();
        Method put = Analytics.class.getMethod("put", Object.class, Object.class);
        Method send = Analytics.class.getMethod("send", Map.class);
        Method identify = Analytics.class.getMethod("identify", Object.class);
        Method init = Analytics.class.getMethod("init");
        PropertyTracker tracker = manager.propertyTracker;
        // put is tracked as a property source, send as events of type APP_IN_FOREGROUND, identify
        // as the user attribute "plan", and init is only watched.
        tracker.trackProperties(put);
        tracker.trackEvents(send, EventType.APP_IN_FOREGROUND);
        tracker.trackAttribute(identify, Namespace.USER, "plan");
        manager.hookManager.watch(init);

        call(put, analytics, "screen", "home");
        call(send, analytics, Map.of("step", 1));
        call(identify, analytics, "gold");
        call(init, analytics);
        // track isn't registered above, yet its call still shows up as an event named signup whose
        // value is 1.0.
        call(Analytics.class.getMethod("track", String.class, Map.class), analytics, "signup", null);

        // Events are keyed by name, so a later event with the same name replaces an earlier one.
        Map<Object, Map<String, Object>> events = new HashMap<>();
        for (Map<String, Object> event : session.getCore().getEventsByTime().values()) {
            events.put(event.get("name"), event);
        }
        // put's pair and send's map both end up in the properties of a single event named after
        // the Analytics class.
        assertEquals(Map.of("screen", "home", "step", 1), events.get(Analytics.class.getName()).get("properties"));
        assertEquals(1.0, events.get("signup").get("value"));
        assertEquals("gold", session.getCore().getUserAttributes().get("plan"));
    }
}
