/*
 * A plain holder of public result fields: names, texts, flags, codes and an error.
 */
package com.htc.apputil2;

public class ResultInfo {

    public String callerName;
    public String source;
    public String detail;
    public String extra;
    public String message;

    public Boolean fatal;
    public Boolean retryable;

    public Integer code;
    public Integer subCode;

    public Throwable error;

}
