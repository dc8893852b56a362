/*
 * Parses multipart/form-data request bodies held in memory. boundary() takes the boundary from a
 * Content-Type header, and parse() walks the body from one delimiter to the next, turning each
 * part's headers and bytes into a Part. headerParams() reads the quoted or bare parameters that
 * boundary(), parse() and Part.text() all use.
 */
package stub.backend;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Minimal multipart/form-data parser for the stand-in server (RFC 7578 parts with CRLF line ends,
 * as OkHttp writes them). Bodies are held in memory.
 */
final class Multipart {

    /** One part: its form name, optional file name and content type, and the raw bytes. */
    static final class Part {
        final String name;
        final String filename;
        final String contentType;
        final byte[] data;

        Part(String name, String filename, String contentType, byte[] data) {
            this.name = name;
            this.filename = filename;
            this.contentType = contentType;
            this.data = data;
        }

        boolean isFile() {
            return filename != null;
        }

        /** The data as text, in the part's charset (UTF-8 unless it names another). */
        String text() {
            Charset charset = StandardCharsets.UTF_8;
            String cs = contentType == null ? null : headerParams(contentType).get("charset");
            if (cs != null) {
                try {
                    charset = Charset.forName(cs);
                } catch (RuntimeException ignored) {
                    // unknown charset: keep UTF-8
                }
            }
            return new String(data, charset);
        }
    }

    private Multipart() {
    }

    /** The boundary parameter of a multipart/form-data Content-Type, or null if it is not one. */
    static String boundary(String contentType) {
        if (contentType == null) {
            return null;
        }
        String lower = contentType.toLowerCase(Locale.ROOT).trim();
        if (!lower.startsWith("multipart/form-data")) {
            return null;
        }
        String b = headerParams(contentType).get("boundary");
        return b == null || b.isEmpty() ? null : b;
    }

    /** Splits the body into parts; throws IllegalArgumentException on a malformed body. */
    static List<Part> parse(byte[] body, String boundary) {
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] crlfDelim = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] headerEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        List<Part> parts = new ArrayList<>();

        // The first delimiter is found anywhere in the body, so it need not begin a line as RFC
        // 2046 requires, and any preamble before it is skipped. Later delimiters are matched only
        // with a leading CRLF.
        int pos = indexOf(body, delim, 0);
        if (pos < 0) {
            throw new IllegalArgumentException("no boundary in body");
        }
        while (true) {
            pos += delim.length;
            if (startsWith(body, pos, "--")) {
                return parts; // closing delimiter
            }
            // transport padding, then CRLF
            while (pos < body.length && (body[pos] == ' ' || body[pos] == '\t')) {
                pos++;
            }
            if (!startsWith(body, pos, "\r\n")) {
                throw new IllegalArgumentException("malformed delimiter line");
            }
            pos += 2;
            int hEnd = indexOf(body, headerEnd, pos);
            if (hEnd < 0) {
                throw new IllegalArgumentException("part headers not terminated");
            }
            Map<String, String> headers = parseHeaders(new String(body, pos, hEnd - pos, StandardCharsets.UTF_8));
            int dataStart = hEnd + headerEnd.length;
            int next = indexOf(body, crlfDelim, dataStart);
            if (next < 0) {
                throw new IllegalArgumentException("part not terminated");
            }
            String disposition = headers.get("content-disposition");
            if (disposition == null || !disposition.toLowerCase(Locale.ROOT).trim().startsWith("form-data")) {
                throw new IllegalArgumentException("part without form-data disposition");
            }
            Map<String, String> params = headerParams(disposition);
            String name = params.get("name");
            if (name == null) {
                throw new IllegalArgumentException("part without a name");
            }
            parts.add(new Part(name, params.get("filename"), headers.get("content-type"),
                    Arrays.copyOfRange(body, dataStart, next)));
            pos = next + 2; // at the delimiter
        }
    }

    private static Map<String, String> parseHeaders(String block) {
        Map<String, String> headers = new LinkedHashMap<>();
        for (String line : block.split("\r\n")) {
            int colon = line.indexOf(':');
            if (colon > 0) {
                headers.put(line.substring(0, colon).trim().toLowerCase(Locale.ROOT), line.substring(colon + 1).trim());
            }
        }
        return headers;
    }

    /** Parameters after the first ';' of a header value; quoted values may contain ';' and '\"'. */
    static Map<String, String> headerParams(String value) {
        Map<String, String> params = new LinkedHashMap<>();
        int i = value.indexOf(';');
        if (i < 0) {
            return params;
        }
        i++;
        int n = value.length();
        while (i < n) {
            while (i < n && (value.charAt(i) == ' ' || value.charAt(i) == '\t' || value.charAt(i) == ';')) {
                i++;
            }
            int eq = i;
            while (eq < n && value.charAt(eq) != '=' && value.charAt(eq) != ';') {
                eq++;
            }
            String key = value.substring(i, eq).trim().toLowerCase(Locale.ROOT);
            if (eq >= n || value.charAt(eq) == ';') {
                i = eq;
                continue;
            }
            i = eq + 1;
            StringBuilder v = new StringBuilder();
            if (i < n && value.charAt(i) == '"') {
                i++;
                while (i < n && value.charAt(i) != '"') {
                    char c = value.charAt(i);
                    if (c == '\\' && i + 1 < n) {
                        c = value.charAt(++i);
                    }
                    v.append(c);
                    i++;
                }
                i++; // closing quote
                while (i < n && value.charAt(i) != ';') {
                    i++;
                }
            } else {
                while (i < n && value.charAt(i) != ';') {
                    v.append(value.charAt(i++));
                }
            }
            if (!key.isEmpty()) {
                params.put(key, v.toString().trim());
            }
        }
        return params;
    }

    private static boolean startsWith(byte[] data, int pos, String ascii) {
        if (pos + ascii.length() > data.length) {
            return false;
        }
        for (int k = 0; k < ascii.length(); k++) {
            if (data[pos + k] != (byte) ascii.charAt(k)) {
                return false;
            }
        }
        return true;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int k = 0; k < pattern.length; k++) {
                if (data[i + k] != pattern[k]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
