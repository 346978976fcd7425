/*
 * Public holder pairing a reflected Field with its value and column name.
 */
package com.htc.apputil;

import java.lang.reflect.Field;

public class FieldInfo {

    public Field field;

    public Object value;

    public String columnName;

}
