package app.http;

import java.io.EOFException;

import ji.h_2;

import kh.l_2;

import wh.q_2;

/**
 * Reads header lines up to the first empty line.
 * The total length of all lines read is limited by {@link #remaining}.
 */
public final class HeadersReader {
    public final h_2 source;

    /**
     * The limit is on characters: 1024 * 256 = 262144 across all header lines together.
     */
    public long remaining = 1024 * 256;

    public HeadersReader(h_2 source) {
        this.source = source;
    }

    public final q_2 readHeaders() throws EOFException {
        q_2.a_2 result = new q_2.a_2();
        while (true) {
            String line = source.B(remaining);
            // The budget shrinks by every line's length, including the final empty line.
            remaining -= line.length();
            // An empty line ends the headers and is not added.
            if (line.length() == 0) break;

            // Search for the separator from index 1, so a leading ':' is not taken as one.
            int index = l_2.O0(line, ':', 1, false, 4);
            if (index != -1) {
                String name = line.substring(0, index);
                String value = line.substring(index + 1);
                result.b(name, value);
            } else if (line.charAt(0) == ':') {
                String value = line.substring(1);
                result.b("", value);
            } else {
                // A line with no ':' at all is kept whole as a value with an empty name.
                result.b("", line);
            }
        }
        return result.c();
    }
}
