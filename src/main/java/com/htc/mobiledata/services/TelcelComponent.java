/*
 * Service component for RqojTelcelClearCode requests that creates TelcelClearCodeTask work units
 * and maps failure code strings to dialog codes.
 */
package com.htc.mobiledata.services;

import com.htc.apputil.ServiceRequest;
import com.htc.apputil.WorkRequest;

public class TelcelComponent extends ServiceRequest._ServiceComponent {
  private static final Class[] requestClasses = {RqojTelcelClearCode.class };
  /**
   * Static bridge that lets the task call the private parser.
   */
  static int access$000(TelcelComponent component, String clearCode) {
    return component.parseClearCode(clearCode);
  }
  @Override
  public String getLogTag() {
    return "MdScTelcel";
  }  
  @Override
  protected Class[] getRequestTypes() {
    return requestClasses;
  }
  @Override
  public WorkRequest createTask() {
    return new TelcelClearCodeTask(this);
  }
  /**
   * A null code gives -1 and no dialog. "SERVICE_OPTION_NOT_SUBSCRIBED" gives 33, and any other
   * string, including an empty one, gives 29.
   */
  private int parseClearCode(String clearCode) { 
    if (clearCode != null) {
      if ("SERVICE_OPTION_NOT_SUBSCRIBED".equals(clearCode)) {
        return 33;
      } else {
        return 29;
      }
    }
    return -1;
  }
}
