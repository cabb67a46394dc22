/*
 * Keeps request headers in insertion order, with every method guarded by the object's lock, so
 * several threads may add, replace or read them. Every stored line has a non-null name because add
 * drops the others, so lookups call equalsIgnoreCase on it without a check; values may still be
 * null. HttpRequest fills one list and walks a snapshot of it when it connects.
 */
package wdm.network.http;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * An ordered list of headers. Names are compared without regard to case, and a name may appear
 * more than once (add keeps every line, setValue replaces them).
 */
public class HttpHeaders implements Iterable<HttpHeader> {

    private final ArrayList<HttpHeader> headers = new ArrayList<>();

    public HttpHeaders() {
    }

    /** A copy of the given headers; null gives an empty list. */
    public HttpHeaders(Iterable<HttpHeader> other) {
        if (other != null) {
            for (HttpHeader h : other) {
                if (h != null) {
                    add(h.getName(), h.getValue());
                }
            }
        }
    }

    public synchronized void add(HttpHeader header) {
        if (header != null && header.getName() != null) {
            headers.add(header);
        }
    }

    public void add(String name, String value) {
        add(new HttpHeader(name, value));
    }

    /** Replaces every line of this name with one line, or adds it when there is none; null removes it. */
    public synchronized void setValue(String name, String value) {
        remove(name);
        if (value != null) {
            add(name, value);
        }
    }

    public synchronized void remove(String name) {
        // A null name matches nothing, since equalsIgnoreCase(null) is false.
        headers.removeIf(h -> h.getName().equalsIgnoreCase(name));
    }

    public synchronized boolean hasHeader(String name) {
        return getHeader(name) != null;
    }

    /** The value of the first line of this name, or null. */
    public synchronized String getHeader(String name) {
        if (name == null) {
            return null;
        }
        for (HttpHeader h : headers) {
            if (h.getName().equalsIgnoreCase(name)) {
                return h.getValue();
            }
        }
        return null;
    }

    /** Writes "Name: value\r\n" for each line. */
    public synchronized void appendTo(StringBuffer sb) {
        for (HttpHeader h : headers) {
            sb.append(h.getName()).append(": ").append(h.getValue()).append("\r\n");
        }
    }

    /** Iterates over a snapshot, so the list may change during the loop. */
    @Override
    public synchronized Iterator<HttpHeader> iterator() {
        return new ArrayList<>(headers).iterator();
    }
}
