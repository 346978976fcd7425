/*
 * Checked Throwable subtype with no state of its own.
 */
package com.htc.apputil2.cmd;

public class RequestException extends Throwable {

}
