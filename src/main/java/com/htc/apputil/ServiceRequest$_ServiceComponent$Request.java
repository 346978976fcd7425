package com.htc.apputil;

import android.os.Bundle;
import android.os.Messenger;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * A parcelable request descriptor exchanged between service components
 */
public class ServiceRequest$_ServiceComponent$Request implements Parcelable {

    public ServiceRequest$_ServiceComponent$Request(String name) {
        this.name = name;
    }

    Class requestClass;

    ServiceRequest$_ServiceComponent$Request peer;

    int uid;
    int pid;

    Messenger replyTo;
    int replyWhat;
    int timeSpent;

    String name;

    Object result;

    /**
     * set to true when the request is dropped
     */
    boolean dropped;
    boolean broadcast;

    /**
     * optional additional data to be delivered
     */
    public Bundle data;

    /**
     * @return the identifier of the client for a remote request
     * or null if the request has a request class set
     */
    public Integer getUid() {
        // Null here marks a local request. Deliver uses it to choose between a remote reply and
        // posting to the host.
        return requestClass == null ? uid : null;
    }



    /**
     * @return The name for the request
     */
    public String getName() {
        // Never returns null.
        return name != null ? name : "";
    }

    /**
     * @return The original request, or null if this descriptor is for a dropped request
     */
    public ServiceRequest$_ServiceComponent$Request getRequest() {
        return dropped ? null : peer;
    }

    /**
     * @return The result object if for result
     */
    public Object getResult() {
        return result;
    }

    /**
     * Get the dropped request
     * @return the dropped task descriptor
     */
	public ServiceRequest$_ServiceComponent$Request getDroppedRequest() {
        return dropped ? peer : null;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(name);

        // The reader resolves this name with Class.forName. If the name cannot be loaded,
        // requestClass stays null on the copy.
        out.writeString(requestClass != null ? requestClass.getName() : null);

        // Fields must be written in exactly the order the Parcel constructor reads them. Peer is
        // written recursively through its own writeToParcel.
        out.writeParcelable(peer, flags);
        out.writeInt(uid);
        out.writeInt(pid);

        out.writeParcelable(replyTo, flags);
        out.writeInt(replyWhat);
        out.writeInt(timeSpent);

        //note: the result object is not written to the parcel

        out.writeInt(this.broadcast ? 1 : 0);
        out.writeInt(this.dropped ? 1 : 0);

        out.writeBundle(this.data);
    }

    public static final Parcelable.Creator CREATOR = new RequestCreator();

    /**
     * The result field is never read, so it is always null on a copy.
     */
    ServiceRequest$_ServiceComponent$Request(Parcel in) {
        name = in.readString();
        String reqClassName = in.readString();
        if (reqClassName != null && reqClassName.length() > 0) {
            try {
                // When loading fails, requestClass stays null, and getUid then reports the uid as
                // if the request were remote.
                requestClass = Class.forName(reqClassName);
            } catch (Throwable t) {
                //do nothing
            }
        }

        peer = in.readParcelable(ServiceRequest$_ServiceComponent$Request.class.getClassLoader());
        uid = in.readInt();
        pid = in.readInt();

        replyTo = in.readParcelable(Messenger.class.getClassLoader());
        replyWhat = in.readInt();
        timeSpent = in.readInt();

        broadcast = in.readInt() != 0;
        dropped = in.readInt() != 0;

        this.data = in.readBundle();
    }

    @Override
    public String toString() {
        StringBuilder buf = new StringBuilder();
        boolean forUs = true;
        // The output takes three forms: "Drop$<hash> for <peer>" or "Result$<hash> for <peer>"
        // when there is a class and a peer; "<class>:" followed by the short default string; or,
        // e.g., "binder/uid:10/pid:20/bt:5/" followed by the default string.
        if (requestClass != null) {
            if (peer != null) {
                if (dropped) {
                    buf.append("Drop$");
                } else {
                    buf.append("Result$");
                }

                buf.append(Integer.toHexString(super.hashCode()));
                buf.append(" for ");
                buf.append(peer);
                forUs = false;
            } else {
                buf.append(requestClass.getCanonicalName());
                buf.append(':');
            }
        } else {
            if (replyTo != null) {
                buf.append("binder/");
            }

            buf.append("uid:");
            buf.append(uid);
            buf.append("/pid:");
            buf.append(pid);

            if (timeSpent > 0) {
                buf.append("/bt:");
                buf.append(timeSpent);
            }

            buf.append('/');
        }

        if (forUs) {
            // Object.toString gives "<class name>@<hash>". Stripping ServiceRequest's canonical
            // name leaves, e.g., "$_ServiceComponent$Request@1a2b".
            buf.append(ServiceRequest.stripPrefix(super.toString(), ServiceRequest.class.getCanonicalName()));
        }

        return buf.toString();
    }
}
