/*
 * Queues QueueNode items in one of two modes chosen at construction: a bounded power-of-two ring
 * when a preferred size is given, or an unbounded linked list with a sentinel when it is null. In
 * ring mode producers claim a slot by advancing tail with compareAndSet and publish it by writing
 * the slot's stamp. poll takes a slot only when its stamp equals head + 1, then advances that
 * stamp a full lap to free it. Producers facing an unconsumed slot sleep with backoff instead of
 * failing. Errors are returned as Throwables, not thrown.
 */
package com.htc.apputil2;

import android.util.Log;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicIntegerArray;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class NonBlockingQueue
{
    public NonBlockingQueue(Integer preferSize, String name)
    {
        init(preferSize, name);
    }

    public String getName()
    {
        return name;
    }

    /**
     * A null result means success; a hook error also comes back here even though the item was
     * queued.
     */
    public Throwable offer(QueueNode item)
    {
        return item != null ? enqueue(item) : new IllegalArgumentException("parameter required");
    }

    public QueueNode poll()
    {
        return dequeueNode();
    }

    /**
     * beforeInsert runs after the slot or link is claimed, afterInsert once the item is visible;
     * both get the new tail stamp in ring mode and 0 in linked mode.
     */
    public void beforeInsert(long stamp)
    {
    }

    public void afterInsert(long stamp)
    {
    }

    @Override
    public String toString()
    {
        // The low 12 bits of the identity hash in hex, e.g. "Que1a3", tell instances apart in
        // logs.
        return "Que" + Integer.toHexString(System.identityHashCode(this) & 0xFFF);
    }

    private void init(Integer preferSize, String name)
    {
        this.name = name != null ? name : "Que";
        if (preferSize != null)
        {
            int size = preferSize;
            // e.g. preferSize 5 moves mask through 1, 2, 4, 8, giving capacity 8 and indexMask 7;
            // any request below 3 yields capacity 4.
            size = Math.max(3, size);
            int mask = 0x000001;
            while (mask < size)
            {
                mask <<= 1;
                mask &= ~1;
            }
            capacity = mask;
            indexMask = mask - 1;
            tail = new AtomicInteger();
            stamps = new AtomicIntegerArray(capacity);
            for (int i = 0; i < capacity; ++i)
            {
                // Slot i starts with stamp i, meaning free for the producer whose tail equals i.
                stamps.set(i, i);
            }
            items = new AtomicReferenceArray(capacity);
        }
        else
        {
            // headNode tracks the newest node and tailNode the sentinel before the oldest unread
            // one, both starting at one empty sentinel; indexMask stays 0, which is how the other
            // methods select this mode.
            headNode = new AtomicReference();
            QueueNode head = new QueueNode();
            head.next = new AtomicReference();
            headNode.set(head);
            tailNode = new AtomicReference(head);
        }
        // head counts taken items in both modes; in linked mode it only supplies stamps.
        head = new AtomicInteger();
    }

    private Throwable enqueue(QueueNode item)
    {
        Throwable exc = null;
        // a node that already carries a stamp is copied before queueing
        if (item.stamp.get() != 0)
        {
            try
            {
                // QueueNode.orSelf(null) returns a fresh QueueNode; a null copy without an
                // exception is reported as an error and nothing is queued.
                item = item.orSelf(null);
            }
            catch (Throwable t)
            {
                exc = t;
                item = null;
            }
            if (item == null && exc == null)
            {
                exc = new IllegalArgumentException("copyTo() not implement");
            }
        }
        if (item != null && exc == null)
        {
            int spin = 0;
            if (indexMask > 0)
            {
                // The owning queue is recorded before the slot is claimed, so it stays set even if
                // the backoff is interrupted.
                item.queue.set(this);
                int tail = 0;
                for (; ; )
                {
                    tail = this.tail.get();
                    // determine where need add to
                    int mod = (tail & indexMask);
                    int stamp = stamps.get(mod);
                    // the slot is a waiting take
                    if (stamp < tail)
                    {
                        try
                        {
                            // e.g. capacity 8, tail 8, slot 0 still stamped 1: the producer sleeps
                            // 1, 5, then 10 ms per retry and re-reads tail.
                            Thread.sleep(BACKOFF_MILLIS[spin]);
                        }
                        catch (InterruptedException t)
                        {
                            // Interruption restores the thread's flag and returns the exception
                            // without queueing the item.
                            Thread.currentThread().interrupt();
                            return t;
                        }
                        spin++;
                        spin = Math.min(spin, BACKOFF_MILLIS.length - 1);
                        continue;
                    }

                    // try to forward tail
                    int newTail = tail + 1;
                    // A producer that loses the compareAndSet retries and overwrites this stamp
                    // with its own later value.
                    item.stamp.set(newTail);
                    if (this.tail.compareAndSet(tail, newTail))
                    {
                        // Winning gives this producer the slot exclusively; the item is stored
                        // before the stamp is published, so a poller that sees the stamp also sees
                        // the item.
                        items.set(mod, item);

                        try
                        {
                            beforeInsert(newTail);
                        }
                        catch (Throwable t)
                        {
                            exc = t;
                        }
                        if (exc != null)
                        {
                            Log.d(getName(), this + " en-queue " + tail, exc);
                        }
                        // publish it
                        stamps.set(mod, newTail);
                        try
                        {
                            afterInsert(newTail);
                        }
                        catch (Throwable t)
                        {
                            if (exc == null)
                            {
                                exc = t;
                            }
                        }
                        break;
                    }
                }
            }
            else
            {
                for (; ; )
                {
                    // next is created on demand because a new node has no successor reference.
                    if (item.next == null)
                    {
                        item.next = new AtomicReference();
                    }
                    QueueNode node = (QueueNode) headNode.get();
                    // Swinging headNode reserves this node's place after the previous newest node;
                    // the link is written only after beforeInsert, and until then poll stops at
                    // the previous node and returns null.
                    if (headNode.compareAndSet(node, item))
                    {
                        try
                        {
                            beforeInsert(0);
                        }
                        catch (Throwable t)
                        {
                            exc = t;
                        }
                        if (exc != null)
                        {
                            Log.d(getName(), this + " en-queue", exc);
                        }
                        // change the last node
                        node.next.set(item);
                        try
                        {
                            afterInsert(0);
                        }
                        catch (Throwable t)
                        {
                            if (exc == null)
                            {
                                exc = t;
                            }
                        }
                        break;
                    }
                }
            }
        }
        return exc;
    }

    private QueueNode dequeueNode()
    {
        QueueNode ret = null;
        if (indexMask > 0)
        {
            for (; ; )
            {
                int idx = head.get();
                int index = idx & indexMask;
                int canHead = idx + 1;
                // darty equals head + capacity, the stamp that frees the slot for the producer one
                // lap ahead; e.g. capacity 8, head 0 takes stamp 1 and leaves 8.
                int darty = canHead + indexMask;

                QueueNode item = (QueueNode) items.get(index);
                // The stamp compareAndSet picks one winner among competing pollers; requiring the
                // item's own stamp to be head + 1 skips a leftover from an earlier lap.
                if (item != null && item.stamp.get() == canHead && stamps.compareAndSet(index, canHead, darty))
                {
                    ret = item;
                    this.head.set(canHead); // drain
                    // clear it
                    items.compareAndSet(index, item, null);
                    break;
                }
                // One attempt only: an unpublished slot or a lost race returns null rather than
                // retrying.
                break; // empty
            }
        }
        else
        {
            // Extract out next node.
            QueueNode node = (QueueNode) tailNode.get();
            // The body runs at most once; a null next means nothing is waiting.
            while ((ret = (QueueNode) node.next.get()) != null)
            {
                int canHead = head.get() + 1;
                head.set(canHead); // drain
                // Taken nodes are stamped with the running count, so offering one again makes
                // enqueue copy it.
                ret.stamp.set(canHead);
                ret.queue.set(this);

                // separated
                tailNode.set(ret);
                // The taken node becomes the new sentinel, and the old sentinel is unlinked so it
                // holds no references.
                node.queue.set(null);
                node.next.set(null);
                break;
            }
        }
        return ret;
    }

    /**
     * Sleep lengths in milliseconds; retries past the third keep using 10.
     */
    private static final long[] BACKOFF_MILLIS = new long[] { 1, 5, 10 };

    private String name;
    private AtomicInteger tail;
    private AtomicInteger head;
    private int indexMask;
    private AtomicReference headNode;
    private AtomicReference tailNode; // also holds the last consumed node
    private AtomicReferenceArray items;
    private AtomicIntegerArray stamps;
    private int capacity;
}
