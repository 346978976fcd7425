/*
 * Sorts data-setting keys into masked and unmasked groups and returns selected groups. Two fixed
 * key tables are each split into a masked list and an unmasked list, and every list starts with a
 * null entry. getSettingEnums and getOtherEnums combine these lists. contains treats a key as on
 * when it appears in either masked list, and filterEnums uses contains to keep the masked keys,
 * the unmasked keys or both.
 */
package com.htc.mobiledata.providers;

import com.htc.mobiledata.DataSettingKey;

public class DataStateFilter
{
	/**
	 * The masked setting keys and masked other keys, joined once on first use and reused
	 * afterwards.
	 */
	private Enum[] cachedEnums;
	private Object lock = new Object();

	/**
	 * Returns null for a null key. Otherwise it returns TRUE only when the key equals an entry in
	 * the cached masked lists, skipping null entries.
	 */
	public Boolean contains(Enum state)
	{
		Boolean res = null;

		if (state != null)
		{
			res = Boolean.FALSE;

			// The lock makes the lazy build run once, and later reads use the reference already
			// set.
			synchronized (lock)
			{
				if (cachedEnums == null)
				{
					cachedEnums = concatEnums(getCoreSettingEnums(true), getCoreOtherEnums(true));
				}
			}

			Enum[] list = cachedEnums;
			
			if (list != null)
			{
				for (int i = 0; !res && i < list.length; i++)
				{
					if (list[i] != null)
					{
						if (list[i].compareTo(state) == 0)
						{
							res = Boolean.TRUE;
						}
					}
				}
			}
		}

		return res;
	}

	/**
	 * inc keeps masked keys and exc keeps unmasked ones, and exc also widens the source lists to
	 * take in the unmasked tables. So (true, false) yields 18 masked keys, 16 settings plus 2
	 * others, with the 2 null entries dropped from a 20-slot buffer. (true, true) yields both
	 * groups, and (false, false) returns null.
	 */
	public Enum[] filterEnums(boolean inc, boolean exc)
	{
		Enum[] res = null;
		Enum[] list1 = getSettingEnums(!exc);
		Enum[] list2 = getOtherEnums(!exc);
		int count = 0;

		if (list1 != null)
			count += list1.length;

		if (list2 != null)
			count += list2.length;

		if ((count > 0) && (inc || exc))
		{
			Enum[] tmp = new Enum[count];
			int idx = 0;
			
			if (list1 != null)
			{
				for (int i = 0; i < list1.length; i++)
				{
					// contains returns null only for null entries, so those are never copied.
					Boolean on = contains(list1[i]);

					if (on != null)
					{
						if ((on == inc) || (!on == exc))
						{
							tmp[idx++] = list1[i];
						}
					}
				}
			}

			if (list2 != null)
			{
				for (int i = 0; i < list2.length; i++)
				{
					Boolean on = contains(list2[i]);

					if (on != null)
					{
						if ((on == inc) || (!on == exc))
						{
							tmp[idx++] = list2[i];
						}
					}
				}
			}

			// Trims the buffer to the kept entries, or returns null when none were kept.
			if (idx == 0)
			{
				res = null;
			}
			else if (idx < tmp.length)
			{
				res = new Enum[idx];
				System.arraycopy(tmp, 0, res, 0, idx);
			}
			else
			{
				res = tmp;
			}
		}
	
		return res;
	}

	/**
	 * Null or empty inputs count as length zero. The result is null when both are empty, otherwise
	 * list1 followed by list2.
	 */
	private final static Enum[] concatEnums(Enum[] list1, Enum[] list2)
	{
		Enum[] res = null;
		int len1 = (list1 != null ? list1.length : 0);
		int len2 = (list2 != null ? list2.length : 0);
		
		if (len1 + len2 > 0)
		{
			res = new Enum[len1 + len2];

			if (len1 > 0)
				System.arraycopy(list1, 0, res, 0, len1);

			if (len2 > 0)
				System.arraycopy(list2, 0, res, len1, len2);
		}

		return res;
	}

	private final static Enum[] getCoreSettingEnums(boolean masking)
	{
		Enum[] res;
		
		if (masking)
		{
			res = new Enum[] {
					null,

					DataSettingKey.BLOCK_DATA_UNTIL_USER_CONFIRM,
					DataSettingKey.BLOCK_DATA_USER_RESPONSE,
					DataSettingKey.DATA_SUMMARY_STATUS,
					DataSettingKey.GRAYOUT_DATA_SETTING,
					DataSettingKey.RENEWING_DATA_SETTING,
					DataSettingKey.SETTING_DATA_HOME,
					DataSettingKey.HIDE_ROAMING_SETTING,
					DataSettingKey.LTE_DATA_ROAMING_DOMESTIC,
					DataSettingKey.LTE_DATA_ROAMING_INTERNATIONAL,
					DataSettingKey.LTE_DATA_WARNING_DOMESTIC,
					DataSettingKey.LTE_DATA_WARNING_INTERNATIONAL,
					DataSettingKey.CPA_CONNECT_STATE,
					DataSettingKey.SRLTE_STATE,
					DataSettingKey.APN_SERVICE_STATE,
					DataSettingKey.HIDE_ROAMING_GUARD,
					DataSettingKey.CONTROL_MOBILE_DATA_SYS_PROP
			};
		}
		else
		{
			res = new Enum[] {
					null,

					DataSettingKey.BOOTUP,
					DataSettingKey.BOOTUP_WARNING,
					DataSettingKey.DATA_ERROR_LTE_ESM,
					DataSettingKey.DATA_ERROR_LTE_EMM,
					DataSettingKey.DATA_ERROR_EHRPD,
					DataSettingKey.DATA_ERROR_MIP,
					DataSettingKey.FORWARD_DATA_ERROR_MIP,
					DataSettingKey.DATA_ERROR_IN_DISPLAY,
					DataSettingKey.ROAMING_STATE,
					DataSettingKey.REQUEST_ROAMING_SETTING_NUMERIC,
					DataSettingKey.ROAMING_SETTING_MENU,
					DataSettingKey.HAS_PENDING_ROAMING_WARNING,
					DataSettingKey.MOBILE_DATA_IN_DISPLAY,
					DataSettingKey.SOFTWARE_VERSION,
					DataSettingKey.PENDING_SUMMARY_STATUS,
					DataSettingKey.DUAL_SIM_DATA_SETTING_DB_UPGRADE,
					DataSettingKey.DATA_MIGRATION_DONE,
					DataSettingKey.WORKAROUND_20150320,
					DataSettingKey.DUAL_SIM_SLOT_SELECTION_WAITING,
					DataSettingKey.CDMA_ERI_ID,
					DataSettingKey.HAS_PENDING_VZW_CHARGE_WARNING,
					DataSettingKey.PCO_STATUS_BEFORE_BOOT,
					DataSettingKey.PCO_STATUS,
					DataSettingKey.PCO_ENABLE_DATA_REQUEST,
					DataSettingKey.PCO_OVERRIDE_DATA_STATE,
					DataSettingKey.PCO_PENDING_DATA_REQUEST,
					DataSettingKey.DATA_ERROR_LTE_EMM_ALLOW
			};
		}

		return res;
	}

	private final static Enum[] getCoreOtherEnums(boolean masking)
	{
		Enum[] res;
		
		if (masking)
		{
			res = new Enum[] {
					null,

					DataSettingKey.SETTING_REQ_COMPL_IDX,
					DataSettingKey.RUNNING_OMACP
			};
		}
		else
		{
			res = new Enum[] {
					null,
			
					DataSettingKey.ENABLE_WHITELIST_LOADING_TIMES,
					DataSettingKey.SETTING_PER_TRIP_ROAMING
			};
		}

		return res;
	}

	/**
	 * The masked list is always included. Without masking, the unmasked list goes in front of it,
	 * which leaves two null entries in the result.
	 */
	public static final Enum[] getSettingEnums(boolean masking)
	{
		Enum[] list1 = getCoreSettingEnums(true);
		Enum[] list2 = null;

		if (!masking)
		{
			list2 = getCoreSettingEnums(false);
		}

		return concatEnums(list2, list1);
	}

	/**
	 * Same layout as getSettingEnums, applied to the other key tables.
	 */
	public static final Enum[] getOtherEnums(boolean masking)
	{
		Enum[] list1 = getCoreOtherEnums(true);
		Enum[] list2 = null;

		if (!masking)
		{
			list2 = getCoreOtherEnums(false);
		}

		return concatEnums(list2, list1);
	}

}
