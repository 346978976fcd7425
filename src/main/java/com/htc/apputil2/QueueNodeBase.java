/*
 * Per-node queue state: a sequence stamp, owning queue, and on-demand successor link.
 */
package com.htc.apputil2;

import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

class QueueNodeBase
{
    protected AtomicLong stamp = new AtomicLong();
    protected AtomicReference queue = new AtomicReference();
    protected AtomicReference next;
}
