/*
 * Concrete time-stamp provider whose table tag is TcPvTmStmp, with all other behavior inherited
 * from TimeStampProviderBase.
 */
package com.htc.telecomm.pco;

public class TimeStampProvider extends TimeStampProviderBase {
    @Override
    public String getComponentTag() {
      return "TcPvTmStmp";
    }
}
