package com.htc.apputil2.cmd;

import com.htc.apputil2.Operation;

import java.util.LinkedList;

/**
 * The provider component a group of registrants (BaseRegistrant.target) shares: their base path,
 * expected package and access check, as IntentHandler is for its receivers.
 */
public class RegistrantGroup extends PermissionProvider {

    private LinkedList registrants;

    public String getLogTag() {
        return "RgstrGroup";
    }

    @Override
    public String getBasePath() {
        return "registrant";
    }

    /**
     * Gets the registrants to initialize on INIT.
     *
     * @return the registrants, or null for none.
     */
    public LinkedList loadRegistrants() {
        return null;
    }

    /**
     * Gets the registrants that INIT initialized, each with this group as its target.
     */
    public LinkedList<PrivateRegistrant> getRegistrants() {
        return registrants;
    }

    @Override
    public Object invoke(Operation operation, Object... args) {
        if (operation == Operation.INIT) {
            LinkedList loaded = loadRegistrants();
            LinkedList ready = new LinkedList();
            if (loaded != null) {
                for (Object o : loaded) {
                    BaseRegistrant registrant = (BaseRegistrant)o;
                    if (registrant != null) {
                        registrant.target = this;
                        registrant.invoke(Operation.INIT, args);
                        ready.add(registrant);
                    }
                }
            }
            registrants = ready;
        }
        return super.invoke(operation, args);
    }
}
