/*
 * Mutable holder for a nullable Integer code and a raw items List.
 */
package com.htc.apputil;

import java.util.List;

public class ResultHolder {
    public Integer code;

    public List items;
}
