/*
 * Registers one view hook for LinearLayout with a ViewHookManager. The hook is found by the name
 * held in TARGET_NAME, and its values are converted through a CustomDrawableConverter wrapped by
 * JsonModelAdapter.
 */
package com.apptimize;

import android.widget.LinearLayout;

public class LinearLayoutBinder
{

    static final String TAG = LinearLayoutBinder.class.getSimpleName();

    private static final String TARGET_NAME;

    static {
        // XOR-decodes the literal with a repeating five-value key
        char[] chars = "".toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 38;
                    break;
                case 1:
                    key = 95;
                    break;
                case 2:
                    key = 9;
                    break;
                case 3:
                    key = 17;
                    break;
                default:
                    key = 29;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        TARGET_NAME = new String(chars).intern();
    }

    public static void bindLayout(final ViewHookManager viewHookManager) {
        // A new converter and binding are created on every call and then handed to registerHook.
        viewHookManager.registerHook(HookBinding.find(TARGET_NAME, JsonModelAdapter.wrap(new CustomDrawableConverter()), LinearLayout.class));
    }
}
