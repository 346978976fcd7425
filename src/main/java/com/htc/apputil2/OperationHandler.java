/*
 * Contract for components that run operations on arguments and name a tag.
 */
package com.htc.apputil2;

public interface OperationHandler {

    Object invoke(Operation op, Object ... args);

    String getComponentTag();

}
