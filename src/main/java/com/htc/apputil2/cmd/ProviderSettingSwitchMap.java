/*
 * Table from Operation ordinal to case number, built once when the class loads.
 */
package com.htc.apputil2.cmd;

import com.htc.apputil2.Operation;

/**
 * Maps {@link Operation} constants to switch case numbers.
 */
class ProviderSettingSwitchMap {

	static final int[] $SwitchMap$com$htc$apputil2$ProviderSetting = new int[Operation.values().length];

	static {
		// Each entry has its own guard, so a constant missing at run time leaves its slot 0
		// without failing class loading.
		try {
			$SwitchMap$com$htc$apputil2$ProviderSetting[Operation.PROVIDER_AUTHORITY.ordinal()] = 1;
		}
		catch (NoSuchFieldError e) {
		}
		try {
			$SwitchMap$com$htc$apputil2$ProviderSetting[Operation.PROVIDER_PATHS.ordinal()] = 2;
		}
		catch (NoSuchFieldError e) {
		}
		try {
			$SwitchMap$com$htc$apputil2$ProviderSetting[Operation.INIT.ordinal()] = 3;
		}
		catch (NoSuchFieldError e) {
		}
	}
}
