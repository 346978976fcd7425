/*
 * Concrete registrant with its own log tag. Every override returns the same value as
 * BaseRegistrant's default or calls the base method directly, so path building, registrant
 * creation and request parsing behave exactly as in the base class, where parseRequest yields
 * null.
 */
package com.htc.apputil2.cmd;

import android.os.Bundle;
import android.os.Parcelable;

import com.htc.apputil2.ApiCall;

import java.util.LinkedList;

public class PrivateRegistrant extends BaseRegistrant
{
    public String getLogTag() {
        return "PrvRegistrant";
    }

    @Override
    public Class getTargetClass() {
        return null;
    }

    @Override
    public String buildPathSegment(boolean forRequest, LinkedList segments) {
        return null;
    }

    @Override
    public String getExtraPath() {
        return null;
    }

    @Override
    public String getRegistrantTag() {
        return "Rgstr";
    }

    @Override
    public Parcelable[] createRegistrants(Long time, Class[] declClasses) {
        return super.createRegistrants(time, declClasses);
    }

    @Override
    public Parcelable[] createRegistrants(Long time, ApiCall[] requests) {
        return super.createRegistrants(time, requests);
    }

    @Override
    public Parcelable[] parseRequest(Long time, Bundle extras, StringBuilder msg) {
        return super.parseRequest(time, extras, msg);
    }
}
