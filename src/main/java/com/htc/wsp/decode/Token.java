/*
 * Marks a decoded span from start (inclusive) to end (exclusive), with children holding the
 * decoders that matched it.
 */
package com.htc.wsp.decode;

import java.util.LinkedList;

public class Token
{
    public int start;
    public int end;

    public LinkedList children;
}
