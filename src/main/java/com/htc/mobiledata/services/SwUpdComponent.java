/*
 * Service component that accepts boot-up and RqojPhoneInit requests, logs under its own tag, and
 * creates a fresh SwUpdTask bound to itself for each unit of work.
 */
package com.htc.mobiledata.services;

import com.htc.apputil.ServiceRequest;
import com.htc.apputil.WorkRequest;

public class SwUpdComponent extends ServiceRequest._ServiceComponent {
  private static final Class[] requestClasses = { ServiceRequest._ServiceComponent.BootUpRequest.class, RqojPhoneInit.class };
  @Override
  public String getLogTag() {    
    return "MdScSwUpd";
  }
  @Override
  protected Class[] getRequestTypes() {
    return requestClasses;
  }
  @Override
  public WorkRequest createTask() {    
    SwUpdTask job = new SwUpdTask(this);
    return job;
  } 
}
