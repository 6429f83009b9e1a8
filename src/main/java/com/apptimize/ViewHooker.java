package com.apptimize;

import android.view.View;
import android.view.ViewGroup;

import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class ViewHooker
{
    static final String TAG = ViewHooker.class.getSimpleName();

    /**
     * <p>
     * Weak map of views to their ids.
     */
    final Map<Object, Integer> viewIds = new WeakHashMap<Object, Integer>();

    /**
     * <p>
     * List of view-id listeners.
     */
    final List<ViewIdListener> listeners = new CopyOnWriteArrayList<ViewIdListener>();

    /**
     * <p>
     * The factory this hooker was created with.
     */
    BindingFactory config;

    /**
     * <p>
     * The settings taken from the factory.
     */
    HookSettings settings;

    /**
     * <p>
     * Flag set to true once warned.
     */
    private boolean warned = false;

    /**
     * <p>
     * Flag set to true once hooked.
     */
    private boolean initialized = false;

    /**
     * <p>
     * Decoded string table.
     */
    private static final String[] STRINGS;

    static
    {
        String[] encoded = { "", "", "", "", "", "", "", "", "", "", "" };
        STRINGS = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++)
        {
            STRINGS[index] = decode(encoded[index]);
        }
    }

    /**
     * <p>
     * XORs each character with a five-entry rotating key.
     */
    private static String decode(String encoded)
    {
        char[] chars = encoded.toCharArray();
        if (chars.length == 0)
        {
            return "";
        }
        int position = 0;
        do
        {
            int key;
            switch (position % 5)
            {
                case 0:
                    key = 76;
                    break;
                case 1:
                    key = 36;
                    break;
                case 2:
                    key = 26;
                    break;
                case 3:
                    key = 92;
                    break;
                default:
                    key = 49;
                    break;
            }
            chars[position] = (char) (chars[position] ^ key);
            position++;
        }
        while (position < chars.length);
        return new String(chars).intern();
    }

    /**
     * <p>
     * Verify that the target class exists, and report it otherwise.
     */
    private static void verifyPresence(ParseContext parseContext)
    {
        try
        {
            Class.forName(STRINGS[2]);
            Logger.debug(TAG, STRINGS[1]);
        }
        catch (ClassNotFoundException e)
        {
            parseContext.getReporter().report(Event.CLASS_NOT_FOUND);
        }
    }

    public ViewHooker(BindingFactory config, ClassLoader classLoader, ParseContext parseContext)
    {
        this.config = config;
        this.settings = config.getSettings();
        verifyPresence(parseContext);
        hookClasses(classLoader);
    }

    /**
     * <p>
     * Determine if a given view instance matches the hooked view class.
     */
    public static boolean hasMarker(View view)
    {
        return ReflectionUtils.matchesClass(view, STRINGS[0]);
    }

    /**
     * <p>
     * Register a view.
     * <p>
     * Only views accepted by <a href='#hasMarker(View)'>hasMarker(View)</a> get their class hooked.
     */
    synchronized public void registerView(View view)
    {
        if (ViewHooker.hasMarker(view))
        {
            Constants.hookMethodByName(view.getClass(), STRINGS[3], new ViewMethodHook(this));
        }
    }

    /**
     * <p>
     * Install hooks for customisation.
     */
    private void hookClasses(ClassLoader classLoader)
    {
        if (initialized)
        {
            return;
        }
        initialized = true;
        String[] classes = {
                STRINGS[7],
                STRINGS[5],
                STRINGS[4],
                STRINGS[6]
        };

        for (String className : classes)
        {
            try
            {
                Class<?> clazz = classLoader.loadClass(className);
                hookClass(clazz);
            }
            catch (ClassNotFoundException e)
            {
                // Classes that cannot be loaded are skipped.
            }
        }
    }

    private void hookClass(Class<?> clazz)
    {
        try
        {
            Constants.hookMethod(ReflectionUtils.findMethod(clazz, STRINGS[10], ViewGroup.class, int.class), new ClassMethodHook(this));
        }
        catch (NoSuchMethodException e)
        {
            warnOnce();
            Logger.warnException(TAG, STRINGS[9], e);
        }
    }

    /**
     * Add a listener.
     */
    public void addListener(ViewIdListener listener)
    {
        listeners.add(listener);
    }

    /**
     * <p>
     * Get the view id for a given view, or null if none is stored.
     */
    public Integer getViewId(Object view)
    {
        return viewIds.get(view);
    }

    /**
     * <p>
     * Issue a warning, but only once.
     */
    private void warnOnce()
    {
        if (!warned)
        {
            Logger.warn(TAG, STRINGS[8]);
            warned = true;
        }
    }
}
