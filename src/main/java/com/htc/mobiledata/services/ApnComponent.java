/*
 * Service component that accepts boot-up and APN service-state update requests, reports
 * service-state queries as its result type, and hands each unit of work to a new ApnStateTask
 * bound to itself. Two static helpers, reachable through the access$ methods, classify a slot
 * number and map a slot number to a delay value.
 */
package com.htc.mobiledata.services;

import com.htc.apputil.ServiceRequest;
import com.htc.apputil.WorkRequest;

public class ApnComponent extends ServiceRequest._ServiceComponent {
  private static final Class[] bootRequestClasses = {ServiceRequest._ServiceComponent.BootUpRequest.class, RqojApnServiceStateUpdate.class };
  private static final Class[] stateRequestClasses = {RqojServiceStateQuery.class };
  ApnStateSession stateComponent;
  static long access$000(Integer slotId) {
    return slotDelayMillis(slotId);
  }
  static boolean access$300(int slotId) {
    return isActiveSlot(slotId);
  }
  @Override
  public String getLogTag(){
    return "MdScApnUi";
  }
  @Override
  protected Class[] getRequestTypes(){
    return bootRequestClasses;
  }
  @Override
  protected Class[] getResultTypes(){
    return stateRequestClasses;
  }
  @Override
  public WorkRequest createTask(){
    return new ApnStateTask(ApnComponent.this); 
  }
  /**
   * Only slots 0 and 2 count as active, so 1 or any other value gives false.
   */
  static boolean isActiveSlot(int slotId) {
    boolean active = false;
    switch (slotId) {
    case 0:
    case 2:
      active = true;
      break;
    default:
      break;
    }
    return active;
  }
  /**
   * A null slot gives 0, 14 gives 3, 13 gives 4, and any other number gives 2.
   */
  static long slotDelayMillis(Integer slotId) {
    long delay = 0;
    if (slotId != null) {
      switch (slotId.intValue()) {
      case 14:
        delay = 3;
        break;
      case 13:
        delay = 4;
        break;
      default:
        delay = 2;
        break;
      }
    }
    return delay;
  }  
}
