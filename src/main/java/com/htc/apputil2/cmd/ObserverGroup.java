package com.htc.apputil2.cmd;

import java.util.LinkedList;

/**
 * The provider component a group of content observers (ObserverBase) shares, as RegistrantGroup is
 * for its registrants: INIT initializes each observer with this group as its target.
 */
public class ObserverGroup extends RegistrantGroup {

    @Override
    public String getBasePath() {
        return "observer";
    }

    /**
     * Gets the observers to initialize on INIT.
     *
     * @return the observers (ObserverBase), or null for none.
     */
    public LinkedList loadObservers() {
        return null;
    }

    @Override
    public LinkedList loadRegistrants() {
        return loadObservers();
    }

    /**
     * Gets the observers that INIT initialized.
     */
    public LinkedList getObservers() {
        return getRegistrants();
    }
}
