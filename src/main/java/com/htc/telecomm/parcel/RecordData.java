/*
 * Plain data holder with a primitive id and nullable boxed and string fields, and no methods.
 */
package com.htc.telecomm.parcel;

public class RecordData {
    public long id;
    public Integer rank;
    public String title;
    public String subtitle;
    public String summary;
    public String source;
    public Integer priority;
    public String path;
    public Integer order;
    public String note;
    public Boolean visible;
    public Long size;
    public String author;
    public String url;
}
