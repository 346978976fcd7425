/*
 * Pairs a reflected field with its column name and a held value.
 */
package com.htc.apputil2;

import java.lang.reflect.Field;

public class FieldBinding {
    public Field field ;
    public String columnName ;
    public Object value ;
}
