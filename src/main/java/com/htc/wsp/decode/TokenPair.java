/*
 * A WspDecoder subclass with two plain lists, items and extras, and no behaviour of its own.
 */
package com.htc.wsp.decode;

import java.util.LinkedList;

public class TokenPair extends WspDecoder
{
    public LinkedList items;
    public LinkedList extras;
}
