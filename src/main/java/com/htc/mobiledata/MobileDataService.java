/*
 * Configures the shared service runtime for mobile data. getComponents first registers the boot
 * keys, a shared component and an intent component, then returns the service components in a fixed
 * order, adding the feature-gated entries only when their MobileDataFeatures check passes.
 * handleRequest consumes a start request only when it reports the boot-completed event; every
 * other request returns false so normal handling goes on.
 */
package com.htc.mobiledata;

import android.content.Intent;

import com.htc.apputil.ServiceRequest;
import com.htc.apputil.ServiceRuntime;
import com.htc.mobiledata.services.SvcpHtcSimInfo;
import com.htc.mobiledata.services.SvcpKddiCustomization;
import com.htc.mobiledata.services.SvcpOmaCP;
import com.htc.mobiledata.services.SvcpPhoneState;
import com.htc.mobiledata.services.SvcpSlotSelection;
import com.htc.mobiledata.services.ApnComponent;
import com.htc.mobiledata.services.BlockDataConfirmService;
import com.htc.mobiledata.services.BootComponent;
import com.htc.mobiledata.services.BootUiComponent;
import com.htc.mobiledata.services.DataErrorComponent;
import com.htc.mobiledata.services.MarshmallowDataErrorComponent;
import com.htc.mobiledata.services.DataRoamingRequestComponent;
import com.htc.mobiledata.services.DataNotifyComponent;
import com.htc.mobiledata.services.MobileDataServiceRequest;
import com.htc.mobiledata.services.DataSummaryComponent;
import com.htc.mobiledata.services.LteRoamingDataComponent;
import com.htc.mobiledata.services.LteRoamingWarningComponent;
import com.htc.mobiledata.services.DataEnableWhitelistComponent;
import com.htc.mobiledata.services.MobileDataRequestComponent;
import com.htc.mobiledata.services.MobileDataUiService;
import com.htc.mobiledata.services.OmaCpDecodeService;
import com.htc.mobiledata.services.OmadmService;
import com.htc.mobiledata.services.OnceService;
import com.htc.mobiledata.services.PcoStatusComponent;
import com.htc.mobiledata.services.PersistComponent;
import com.htc.mobiledata.services.MdServiceComponent;
import com.htc.mobiledata.services.PhoneTypeComponent;
import com.htc.mobiledata.services.ProviderUpdateComponent;
import com.htc.mobiledata.services.RoamingUiComponent;
import com.htc.mobiledata.services.LteCallService;
import com.htc.mobiledata.services.ServiceStateSync;
import com.htc.mobiledata.services.CompensationServiceComponent;
import com.htc.mobiledata.services.SimHistoryRequest;
import com.htc.mobiledata.services.SimQueryService;
import com.htc.mobiledata.services.SimQueryRequest;
import com.htc.mobiledata.services.SimStateComponent;
import com.htc.mobiledata.services.SimStateService;
import com.htc.mobiledata.services.SwUpdComponent;
import com.htc.mobiledata.services.TelcelComponent;

import java.util.LinkedList;

public class MobileDataService extends ServiceRuntime {
    @Override
    public String  getName() {
        return "MdService";
    }

    @Override
    public LinkedList  getComponents() {
        // Boot keys, the shared PhoneServiceState and OnceService are registered through the
        // runtime before the list is built. OnceService is passed to replaceIntentComponent() and is
        // not part of the returned list.
        setBootKeys((String)null, "bootup");
        replaceSharedComponent(new MdServiceComponent());
        replaceIntentComponent(new OnceService());

        // The list always holds exactly one of MarshmallowDataErrorComponent and DataErrorComponent, and
        // exactly one of the two SIM component groups. PersistComponent is always the last entry.
        LinkedList  list = new LinkedList();
        list.add(new SwUpdComponent());
        list.add(new BootComponent());
        // Request, summary and notify components need Lollipop or later, or a build where mobile
        // data is home-only; the next group of four needs Lollipop alone.
        if (MobileDataFeatures.isLollipopOrLater() || MobileDataFeatures.isMobileDataOnlyForHome()) {
            list.add(new MobileDataServiceRequest());
            list.add(new DataSummaryComponent());
            list.add(new DataNotifyComponent());
        }
        if (MobileDataFeatures.isLollipopOrLater()) {
            list.add(new MobileDataUiService());
            list.add(new DataRoamingRequestComponent());
            list.add(new SvcpSlotSelection());
            list.add(new RoamingUiComponent());
        }
        list.add(new DataEnableWhitelistComponent());
        list.add(new MobileDataRequestComponent());
        // The Marshmallow feature flag, not the OS version check used for the SIM group, picks the
        // error component.
        if (MobileDataFeatures.isMarshmallowFeatureEnabled()) {
            list.add(new MarshmallowDataErrorComponent());
        } else {
            list.add(new DataErrorComponent());
        }
        list.add(new ServiceStateSync());
        list.add(new PhoneTypeComponent());
        list.add(new TelcelComponent());
        // BlockDataConfirmService is added only when the Wi-Fi disconnect feature is enabled.
        if (MobileDataFeatures.wifiDisconnectFeature.isEnabled()) {
            list.add(new BlockDataConfirmService());
        }
        // Marshmallow or later gets four SIM entries: state service, SIM info, history request and
        // query request. Older versions get the state component and the query service.
        if (MobileDataFeatures.isMarshmallowOrLater()) {
            list.add(new SimStateService());
            list.add(new SvcpHtcSimInfo());
            list.add(new SimHistoryRequest());
            list.add(new SimQueryRequest());
        } else {
            list.add(new SimStateComponent());
            list.add(new SimQueryService());
        }
        list.add(new SvcpPhoneState());
        // BootUiComponent depends on API 21 support.
        if (MobileDataFeatures.isApi21Supported()) {
            list.add(new BootUiComponent());
        }
        list.add(new CompensationServiceComponent());

        list.add(new SvcpOmaCP());
        list.add(new OmaCpDecodeService());
        // OmadmService is added only when CDMA chameleon is enabled.
        if (MobileDataFeatures.isCdmaChameleonEnabled()) {
            list.add(new OmadmService());
        }

        // Both LTE roaming components come and go together under the noneFeature switch.
        if (MobileDataFeatures.noneFeature.isEnabled()) {
            list.add(new LteRoamingDataComponent());
            list.add(new LteRoamingWarningComponent());
        }
        list.add(new ProviderUpdateComponent());
        list.add(new SvcpKddiCustomization());
        list.add(new LteCallService());
        // PcoStatusComponent needs CDMA subscription support, and ApnComponent below needs
        // isAlwaysAvailable().
        if (MobileDataFeatures.isCdmaSubscriptionSupported()) {
            list.add(new PcoStatusComponent());
        }
        if (MobileDataFeatures.isAlwaysAvailable()) {
            list.add(new ApnComponent());
        }
        list.add(new PersistComponent());

        return  list;
    }

    @Override
    public boolean  handleRequest(ServiceRequest._ServiceComponent.Request  request) {
        // A null request, a missing "onStartCommand" intent or a missing extra all fall through to
        // false.
        if (request != null) {
            Intent  onStartIntent = (Intent)request.data.getParcelable("onStartCommand");
            if (onStartIntent != null) {
                // A missing "event" extra reads as 0, which never matches. With event 2 and a
                // "brief" of Intent.ACTION_BOOT_COMPLETED the method returns true; event 2 with
                // any other brief returns false.
                int  event = onStartIntent.getIntExtra("event", 0);
                if (event == 2) {
                    String  brief = onStartIntent.getStringExtra("brief");
                    if (Intent.ACTION_BOOT_COMPLETED.equals(brief)) {
                        return  true;
                    }
                }
            }
        }
        return  false; // not handled, just work as usual
    }
}
