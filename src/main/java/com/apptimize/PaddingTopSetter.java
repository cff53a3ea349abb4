/*
 * A ReflectiveViewSetter that changes only a view's top padding. getSetter looks up a public View
 * method by the decoded name with four int parameters, while write calls View.setPadding directly
 * and keeps the current left, right and bottom padding. methodName is decoded once in the static
 * initializer by XOR with a five-value repeating key.
 */
package com.apptimize;

import android.view.View;

import java.lang.reflect.Method;

final class PaddingTopSetter extends ReflectiveViewSetter<Number, View> {
    private static final String methodName;

    // Decodes the string constant.
    static {
        char[] sourceChars = "".toCharArray();
        int length = sourceChars.length;
        int position = 0;
        int limit = length;
        char[] buffer = sourceChars;
        int state;
        // A one-char source starts in the decode state; otherwise state 1 first checks whether
        // chars remain.
        if (length == 1) {
            state = 0;
        } else {
            state = 1;
        }
        while (true) {
            if (state == 0) {
                char[] target = buffer;
                int index = position;
                while (true) {
                    char ch = target[index];
                    int key;
                    switch (position % 5) {
                        case 0:
                            key = 94;
                            break;
                        case 1:
                            key = 68;
                            break;
                        case 2:
                            key = 115;
                            break;
                        case 3:
                            key = 92;
                            break;
                        default:
                            key = 59;
                            break;
                    }
                    target[index] = (char) (ch ^ key);
                    position++;
                    if (limit != 0) {
                        break;
                    }
                    target = buffer;
                    index = limit;
                }
                state = 1;
                continue;
            }
            if (limit <= position) {
                String decoded = new String(buffer).intern();
                methodName = decoded;
                break;
            }
            state = 0;
        }
    }

    PaddingTopSetter(Class valueClass, Class viewClass, String name) {
        super(valueClass, viewClass, name);
    }

    @Override
    public Method getSetter() throws NoSuchMethodException {
        Class<?>[] PADDING_ARGS = new Class<?>[]{int.class, int.class, int.class, int.class};
        return View.class.getMethod(methodName, PADDING_ARGS);
    }

    @Override
    public void write(View view, Number padding) {
        // intValue truncates, so a padding of 12.7 sets 12 pixels; the other three sides are read
        // back first so they stay unchanged.
        view.setPadding(view.getPaddingLeft(), padding.intValue(), view.getPaddingRight(), view.getPaddingBottom());
    }
}
