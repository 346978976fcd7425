/*
 * A link whose default callbacks never block or finish; fire releases one permit on the owning
 * thread through notifyOwner.
 */
package com.htc.apputil2;

public class ServiceLink extends ThreadLink {

    public ServiceLink(String alias) {
        super(alias);
    }
    
    public String getTag() {
        return this.tag;
    }

    public void fire() {
        this.notifyOwner();
    }

    public boolean isBlocking() {
        return false;
    }

    public void onError(Throwable e) {
    }
    
    public boolean isDone() {
        return false;
    }
    
}
