/*
 * Keeps a registry of value bindings, keyed first by the target type's class name and then by
 * binding name. registerBinding fills the registry, and registerHook also attaches a callback to
 * the target's setter. findBinding and collectViewData walk from a view's runtime class up through
 * its superclasses, so a binding registered for a base class also applies to its subclasses. Hooks
 * can only be attached after setHookListener has supplied a listener; until then attachHook logs a
 * warning. Log text comes from a static table built through decode.
 */
package com.apptimize;

import android.graphics.drawable.Drawable;
import android.view.View;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ViewHookManager
{
    //==============================================================================================
    // Tag
    //==============================================================================================

    public static final String tag = ViewHookManager.class.getSimpleName();

    /**
     * Callers pick entries by position: 0 and 1 for unsupported drawables, 2 to 4 for view-data
     * logging, 5 in attachHook and 6 for a missing setter, so the order must be kept.
     */
    private static final String[] messages = {
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode("")
    };

    /**
     * Reverses the XOR scrambling applied to the stored message strings.
     */
    private static String decode(String encoded)
    {
        // Each character is XORed with a key that cycles every five positions by index; because
        // XOR undoes itself, the same routine maps in both directions.
        final char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++)
        {
            final int key;
            switch (index % 5)
            {
                case 0:
                    key = 117;
                    break;
                case 1:
                    key = 44;
                    break;
                case 2:
                    key = 32;
                    break;
                case 3:
                    key = 56;
                    break;
                default:
                    key = 71;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        // Interning returns the canonical pooled instance of the result.
        return new String(chars).intern();
    }

    //==============================================================================================
    // Bindings/hooks
    //==============================================================================================

    private final Map<String, Map<String, HookBinding<?, ?, ?>>> bindingsByClass;

    /**
     * Stays null until setHookListener is called; while it is null, attachHook installs nothing.
     */
    private ViewTree hookListener;

    public ViewHookManager()
    {
        bindingsByClass = new HashMap<String, Map<String, HookBinding<?, ?, ?>>>();
    }

    /**
     * Warn if a binding provides a Drawable value that is not handled for its name
     */
    private static void warnUnsupportedBinding(HookBinding<?, ?, ?> binding)
    {
        final HookCallType callType = binding.getCallType();
        final Class<?> valueClass = callType.getType();

        // Returns early unless the value type is a Drawable or CustomDrawable whose binding name
        // ImageLoader does not recognise; only that case logs a warning.
        if (!((Drawable.class.isAssignableFrom(valueClass) || CustomDrawable.class.isAssignableFrom(valueClass)) &&
              !ImageLoader.isKnownType(binding.getName())))
        {
            return;
        }
        Logger.warn(tag, messages[1] + binding.getName() + messages[0]);
    }

    /**
     * Register the specified binding
     *
     * @param binding A value binding definition
     */
    public HookBinding registerBinding(HookBinding<?, ?, ?> binding)
    {
        final boolean flag = DebugState.toggled;

        // Registry keys use Class.getName, so the hierarchy lookups below must build their keys
        // the same way.
        final String objectClassName = binding.getTarget().getType().getName();

        warnUnsupportedBinding(binding);

        // Creates each class's inner map on first use; registering the same name again for the
        // same class replaces the earlier binding.
        if (!bindingsByClass.containsKey(objectClassName))
        {
            bindingsByClass.put(objectClassName, new HashMap<String, HookBinding<?,?,?>>());
        }

        bindingsByClass.get(objectClassName).put(binding.getName(), binding);

        if (Logger.level != 0)
        {
            DebugState.toggled = !flag;
        }
        return binding;
    }

    /**
     * Installs the callback through HookInstaller first and then records the hooked method on the
     * binding.
     */
    private void attachHook(HookBinding<?, ?, ?> binding, Method method)
    {
        if (hookListener != null)
        {

            final HookCallback callback = new HookCallback(hookListener, binding, method);

            HookInstaller.registerCallback(method, callback);

            binding.setMethod(method);

            if (!DebugState.toggled)
            {
                return;
            }
        }
        Logger.warn(tag, messages[5]);
    }

    /**
     *
     * Register the specified hook
     *
     * @param binding A hook binding definition
     */
    public <S, T, V> HookBinding<S, T, V> registerHook(HookBinding<S, T, V> binding)
    {
        // The binding is recorded before the setter lookup, so it stays findable even when
        // getSetter throws NoSuchMethodException.
        registerBinding(binding);

        try
        {
            attachHook(binding, binding.getTarget().getSetter());
        }
        catch (NoSuchMethodException e)
        {
            Logger.error(tag, messages[6] + binding.getName(), e);
        }

        return binding;
    }

    /**
     * Hooks an arbitrary method instead of the target's setter, and does not add the binding to
     * the registry.
     */
    public void hookMethod(HookBinding<?, ?, ?> binding, Method method)
    {
        attachHook(binding, method);
    }

    /**
     * The view must be non-null, because its runtime class starts the lookup.
     */
    public HookBinding<?, ?, ?> findBinding(Object view, String name)
    {
        return findBindingInHierarchy(view.getClass(), name);
    }

    /**
     * Checks the exact class first and then recurses to its superclass. For a class extending
     * TextView, the order is that class, TextView, View, Object, and finally null, which ends the
     * search.
     */
    private HookBinding<?, ?, ?> findBindingInHierarchy(Class<?> clazz, String identifier)
    {
        if (clazz == null)
        {
            return null;
        }

        final Map<String, HookBinding<?, ?, ?>> klassBindings = bindingsByClass.get(clazz.getName());
        if (klassBindings != null && klassBindings.containsKey(identifier))
        {
            return klassBindings.get(identifier);
        }

        return findBindingInHierarchy(clazz.getSuperclass(), identifier);
    }

    /**
     * Collects data for all view bindings associated with a given view.
     *
     * @param view the instance of a view to collect binding data for.
     * @return an array of view data JSON objects for the given view.
     */
    public JSONArray collectViewData(View view)
    {
        // The flag is read once here, so a toggle made during registration cannot change this pass
        // halfway through.
        final boolean flag = DebugState.toggled;

        final Class<?> objectClass = view.getClass();

        final JSONArray viewInfo = new JSONArray();

        // Starts at the most specific class, so a subclass's bindings come before those of its
        // ancestors in the result.
        for (Class<?> klass = objectClass; klass != null; klass = klass.getSuperclass())
        {
            final Map<String, HookBinding<?, ?, ?>> bindings = bindingsByClass.get(klass.getName());

            if (bindings == null)
            {
                continue;
            }

            // Bindings within one class come from a HashMap and appear in no defined order.
            for (final HookBinding<?, ?, ?> binding : bindings.values())
            {
                try
                {
                    final JSONObject binddata = binding.getViewData(view);

                    if (binddata == null)
                    {
                        Logger.debug(tag, String.format(messages[3], binding.getName(), view));
                    }

                    // When the flag is set, a null result is still appended as an entry.
                    if (binddata != null || flag)
                    {
                        viewInfo.put(binddata);
                    }
                }
                catch(JSONException ex)
                {
                    Logger.severe(tag, String.format(messages[4], binding.getName(), view), ex);
                }
                catch(HookException ex)
                {
                    // Skipped hooks are only reported when the config flag is set
                    if (ex instanceof SkipHookException && !DebugConfig.active && !flag)
                    {
                        continue;
                    }
                    Logger.notice(tag, String.format(messages[2], binding.getName(), view), ex);
                }

                // When the flag is set, the loops stop after the first binding of the first class
                // that has any bindings, so the array holds at most one entry.
                if (flag)
                {
                    break;
                }
            }

            if (flag)
            {
                break;
            }
        }
        return viewInfo;
    }

    /**
     * Affects only hooks attached after this call; callbacks created earlier keep the listener
     * they were built with.
     */
    public void setHookListener(ViewTree listener)
    {
        hookListener = listener;
    }
}
