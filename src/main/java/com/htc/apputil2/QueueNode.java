/*
 * orSelf returns the given node, or a new QueueNode when given null.
 */
package com.htc.apputil2;

public class QueueNode extends QueueNodeBase
{
    public QueueNode orSelf(QueueNode node)
    {
        return node == null ? new QueueNode() : node;
    }
}
