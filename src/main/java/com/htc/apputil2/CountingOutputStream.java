/*
 * Counts the bytes written and passes each write, flush and close on to an optional wrapped
 * stream; with no wrapped stream, bytes are counted and then dropped. The running total is guarded
 * by a private lock object, so getCount can be read from another thread while writes continue.
 */
package com.htc.apputil2;

import java.io.IOException;
import java.io.OutputStream;

/** The class count for bytes which has write to the output stream,<br>
 * and passes them on to the wrapped output stream when one is given.
 * */
public class CountingOutputStream extends OutputStream {
    private OutputStream delegate;
    private int count;
    private Object lock;
    public CountingOutputStream() {
        lock = new Object();
    }
    public CountingOutputStream(OutputStream os) {
        delegate = os;
        lock = new Object();
    }
    public int getCount() {
        synchronized (lock) {
            return count;
        }
    }
    @Override
    public void close() throws IOException {
        if (delegate != null) {
            delegate.close();
        }
        super.close();
    }
    @Override
    public void flush() throws IOException {
        if (delegate != null) {
            delegate.flush();
        }
        super.flush();
    }
    @Override
    public void write(byte[] buffer, int offset, int count) throws IOException {
        if (buffer != null && buffer.length > offset && offset >= 0) {
            // Only bytes inside the buffer are counted, and the count is added before forwarding,
            // so it grows even if the wrapped write then fails; e.g. length 10, offset 4, count 20
            // adds 6.
            int written = Math.min(buffer.length - offset, Math.max(0, count));
            synchronized (lock) {
                this.count += written;
            }
        }
        if (delegate != null) {
            delegate.write(buffer, offset, count);
        }
    }
    @Override
    public void write(int oneByte) throws IOException {
        synchronized (lock) {
            count ++;
        }
        if (delegate != null)
            delegate.write(oneByte);
    }
}
