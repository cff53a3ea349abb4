/*
 * Parses a status line into a three-digit code and a reason phrase, and formats it back as the
 * code followed by the reason. parse accepts two prefixes: a longer one whose space sits at index
 * 8, and a four-character one. Any malformed line is reported as a ProtocolException that is
 * thrown without being declared.
 */
package com.apptimize;

import java.net.ProtocolException;

public final class StatusLine
{

    public final int statusCode;
    public final String reason;
    private static final String[] STRINGS;

    static {
        // XOR-decodes each literal with a repeating five-value key
        String[] strings = { "", "", "", "", "", "", "" };
        for (int index = 0; index < strings.length; index++) {
            char[] chars = strings[index].toCharArray();
            for (int i = 0; i < chars.length; i++) {
                int key;
                switch (i % 5) {
                    case 0:
                        key = 84;
                        break;
                    case 1:
                        key = 41;
                        break;
                    case 2:
                        key = 82;
                        break;
                    case 3:
                        key = 3;
                        break;
                    default:
                        key = 6;
                        break;
                }
                chars[i] = (char) (chars[i] ^ key);
            }
            strings[index] = new String(chars).intern();
        }
        STRINGS = strings;
    }

    public StatusLine(int statusCode, String reason) {
        this.statusCode = statusCode;
        this.reason = reason;
    }

    public static StatusLine parse(String statusLine) {
        try {
            int codeStart;
            // Null input yields null rather than an exception.
            if (statusLine == null) {
                return null;
            }

            if (statusLine.startsWith(STRINGS[4])) {
                // The longer prefix needs at least nine characters and a space at index 8, so its
                // code starts at index 9.
                if (statusLine.length() < 9 || statusLine.charAt(8) != ' ') {
                    throw new ProtocolException(STRINGS[1] + statusLine);
                }
                codeStart = 9;

            } else {

                if (statusLine.startsWith(STRINGS[0])) {
                    // The shorter prefix puts the code directly at index 4.
                    codeStart = 4;
                } else {
                    throw new ProtocolException(STRINGS[3] + statusLine);
                }
            }

            // The three code digits must all be present; for example, with codeStart 9 the line
            // needs at least 12 characters.
            if (statusLine.length() < codeStart + 3) {
                throw new ProtocolException(STRINGS[6] + statusLine);
            }

            final int statusCode;
            String reason = "";
            try {
                // parseInt accepts a leading sign, so a code substring such as "+20" parses as 20.
                statusCode = Integer.parseInt(statusLine.substring(codeStart, codeStart + 3));
                // If nothing follows the code, the reason stays empty. Otherwise the next
                // character must be a space, and the reason is everything after it. For example,
                // with codeStart 4 and a 10-character line, characters 4 to 6 are the code, index
                // 7 is the space, and the reason is the text from index 8.
                if (statusLine.length() > codeStart + 3) {
                    if (statusLine.charAt(codeStart + 3) == ' ') {
                        reason = statusLine.substring(codeStart + 4);
                    } else {
                        throw new ProtocolException(STRINGS[2] + statusLine);
                    }
                }
            } catch (NumberFormatException e) {
                throw new ProtocolException(STRINGS[5] + statusLine);
            }

            return new StatusLine(statusCode, reason);
        } catch (ProtocolException e) {
            // The signature declares no checked exceptions, so the protocol error is thrown unchecked
            throw sneakyThrow(e);
        }
    }

    @Override
    public String toString() {
        StringBuilder result = new StringBuilder();
        result.append(statusCode);
        // An empty reason from parse is non-null, so it still adds a space, which gives for
        // example "200 ".
        if (reason != null) {
            result.append(' ');
            result.append(reason);
        }
        return result.toString();
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
