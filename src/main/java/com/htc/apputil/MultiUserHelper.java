/*
 * Answers Android multi-user questions through reflection on hidden platform APIs: whether several
 * users exist, whether a restriction applies to a user, which user ids are running, and whether a
 * component is enabled for a given user. It also notifies a URI change. Public methods delegate to
 * private implementations. Those build on lazy getters that load platform classes, service names,
 * constants and method handles once and cache them in fields. Every cache field is read and
 * written under the single lock object, and each handle is copied to a local before being invoked
 * outside the lock. Several paths check SDK 17 first and fall back to false, null or the public
 * API below it. On newer SDKs, missing hidden members surface as UnsupportedOperationException.
 */
package com.htc.apputil;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Build;
import android.os.Process;
import android.text.TextUtils;

public class MultiUserHelper {

	/**
	 * Lazily loaded platform classes; each stays null until first use, and a null load result is
	 * retried on the next call rather than cached.
	 */
	private Class contextClass;
	private Class userManagerClass;
	private Class iActivityManagerClass;
	private Class activityManagerNativeClass;
	private Class applicationPackageManagerClass;
	private Class iPackageManagerClass;
	private Class userHandleClass;
	private ReflectionHelper reflector;
	private Context context;
	private String userServiceName;
	private String devicePolicyServiceName;
	/**
	 * Cached owner user id, read from UserHandle.USER_OWNER or defaulted to 0, so it is never null
	 * once set.
	 */
	private Integer ownerUserId;
	/**
	 * Cached UserHandle.USER_ALL value used to notify observers in every user; stays null if the
	 * field cannot be read.
	 */
	private Integer allUsersId;
	/**
	 * Cached reflected method handles, looked up on first use; a null lookup result is retried on
	 * later calls.
	 */
	private Object getUserCountMethod;
	private Object getDefaultMethod;
	private Object getRunningUserIdsMethod;
	private Object hasBaseUserRestrictionMethod;
	private Object hasUserRestrictionMethod;
	private Object setComponentEnabledSettingMethod;
	private Object getComponentEnabledSettingMethod;
	private Object getDeviceOwnerMethod;
	/**
	 * Executable looked up on UserHandle with a null name and one int parameter, invoked
	 * statically with a user id to build the handle passed to the restriction queries.
	 */
	private Object userHandleFactory;
	private Object getUserIdMethod;
	/**
	 * Guards every lazily cached field; getters copy the cached value to a local inside the lock
	 * and invoke it outside, so slow reflective calls do not hold the lock.
	 */
	private Object lock;

	/**
	 * A null context is rejected at once because every service lookup and ComponentName built
	 * later depends on it.
	 */
	public MultiUserHelper(Context ctx) {
		if (ctx == null) {
			throw new IllegalArgumentException();
		} else {
			this.context = ctx;
			this.lock = new Object();
			this.reflector = new ReflectionHelper(ctx, null);
		}
	}

	/**
	 * Uses a fresh ReflectionHelper and no cache, so it can be called without an instance. On SDK
	 * 17+ it invokes UserManager.supportsMultipleUsers statically and throws if the method cannot
	 * be found; below 17 it answers FALSE.
	 */
	public static Boolean isMultipleUsersSupported(Context ctx) {
		Boolean ok;
		if (Build.VERSION.SDK_INT >= 17) {
			ReflectionHelper refl = new ReflectionHelper(ctx, null);
			Object supportsMultipleUsersMethod = refl.getExecutable("android.os.UserManager", "supportsMultipleUsers", new Class[0]);
			if (supportsMultipleUsersMethod != null) {
				ok = (Boolean) ReflectionHelper.invokeExecutable(supportsMultipleUsersMethod, null);
			} else {
				throw new UnsupportedOperationException("Unknown API" + Build.VERSION.SDK_INT);
			}
		} else {
			ok = Boolean.FALSE;
		}
		return ok;
	}

	public Boolean hasMultipleUsers() {
		return this.hasMultipleUsersOnDevice();
	}

	public Boolean isRestrictedForUser(int user, String restrictionId) {
		return this.checkUserRestriction(user, restrictionId);
	}

	public Integer getCallingUserId() {
		return this.getCurrentUserId();
	}

	public int[] getRunningUserIds() {
		return this.getRunningUserIdList();
	}

	public Boolean isComponentEnabled(Integer userId, Class activityClass) {
		return this.queryComponentEnabled(userId, activityClass);
	}

	public void setComponentEnabled(Integer userId, Class activityClass, boolean enabled) {
		this.applyComponentEnabled(userId, activityClass, enabled);
	}

	/**
	 * Hands back the failure recorded during notification instead of throwing it, so callers must
	 * inspect the result.
	 */
	public Throwable notifyChange(Uri uri) {
		return this.notifyUriChange(uri);
	}

	private Class getContextClass() {
		synchronized (this.lock) {
			if (this.contextClass == null) {
				this.contextClass = this.reflector.loadClass("android.content.Context");
			}
			return this.contextClass;
		}
	}

	private Class getUserHandleClass() {
		synchronized (this.lock) {
			if (this.userHandleClass == null) {
				this.userHandleClass = this.reflector.loadClass("android.os.UserHandle");
			}
			return this.userHandleClass;
		}
	}

	/**
	 * Treats the argument as a uid and converts it with the static UserHandle.getUserId(int). It
	 * throws UnsupportedOperationException if the class or method is unavailable or the call
	 * yields null, so callers never receive null.
	 */
	private Integer toUserId(int myUid) {
		Integer userId = null;
		Class clsUH = this.getUserHandleClass();
		if (clsUH != null) {
			Object getUserIdMethod;
			synchronized (this.lock) {
				if (this.getUserIdMethod == null) {
					this.getUserIdMethod = ReflectionHelper.getExecutable(clsUH, "getUserId", new Class[]{int.class});
				}
				getUserIdMethod = this.getUserIdMethod;
			}
			if (getUserIdMethod != null) {
				userId = (Integer) ReflectionHelper.invokeExecutable(getUserIdMethod, null, new Object[]{myUid});
			}
			if (userId == null) {
				throw new UnsupportedOperationException("no getUsrId");
			}
		} else {
			throw new UnsupportedOperationException("no clsUH");
		}
		return userId;
	}

	/**
	 * Reads the static USER_OWNER once; if the read fails or yields null the id becomes 0, and
	 * that default is cached too. It throws only when the UserHandle class itself is unavailable.
	 */
	private Integer getOwnerUserId() {
		Class clsUH = this.getUserHandleClass();
		if (clsUH != null) {
			synchronized (this.lock) {
				if (this.ownerUserId == null) {
					try {
						this.ownerUserId = (Integer) ReflectionHelper.getFieldValue(clsUH, "USER_OWNER", null);
					} catch (Throwable t) {
						// IGNORE
					}
					if (this.ownerUserId == null) {
						this.ownerUserId = Integer.valueOf(0);
					}
				}
				return this.ownerUserId;
			}
		} else {
			throw new UnsupportedOperationException("no clsUH");
		}
	}

	/**
	 * Resolves the service name from Context.DEVICE_POLICY_SERVICE, falling back to the literal
	 * "device_policy" when the field is unreadable or empty. It returns null below SDK 17.
	 */
	private Object getDevicePolicyManager() {
		int sdk = Build.VERSION.SDK_INT;
		Object dpm = null;
		if (sdk >= 17) {
			Class clsCT = this.getContextClass();
			if (clsCT != null) {
				String sDPS;
				synchronized (this.lock) {
					if (this.devicePolicyServiceName == null) {
						try {
							this.devicePolicyServiceName = (String) ReflectionHelper.getFieldValue(clsCT, "DEVICE_POLICY_SERVICE", null);
						} catch (Throwable t) {
							// IGNORE
						}
						if (TextUtils.isEmpty(this.devicePolicyServiceName)) {
							this.devicePolicyServiceName = "device_policy";
						}
					}
					sDPS = this.devicePolicyServiceName;
				}
				dpm = this.context.getSystemService(sDPS);
			} else {
				throw new UnsupportedOperationException("no ct on sdk " + sdk);
			}
		}
		return dpm;
	}

	private Class getUserManagerClass() {
		synchronized (this.lock) {
			if (this.userManagerClass == null) {
				this.userManagerClass = this.reflector.loadClass("android.os.UserManager");
			}
			return this.userManagerClass;
		}
	}

	/**
	 * Same scheme as the device policy lookup: Context.USER_SERVICE, or "user" when unreadable or
	 * empty; null below SDK 17.
	 */
	private Object getUserManager() {
		int sdk = Build.VERSION.SDK_INT;
		Object userManager = null;
		if (sdk >= 17) {
			Class clsCT = this.getContextClass();
			if (clsCT != null) {
				String sUS;
				synchronized (this.lock) {
					if (this.userServiceName == null) {
						try {
							this.userServiceName = (String) ReflectionHelper.getFieldValue(clsCT, "USER_SERVICE", null);
						} catch (Throwable t) {
							// IGNORE
						}
						if (TextUtils.isEmpty(this.userServiceName)) {
							this.userServiceName = "user";
						}
					}
					sUS = this.userServiceName;
				}
				userManager = this.context.getSystemService(sUS);
			} else {
				throw new UnsupportedOperationException("no ct on sdk " + sdk);
			}
		}
		return userManager;
	}

	/**
	 * The receiver must be a UserManager instance from getUserManager, because getUserCount is an
	 * instance method.
	 */
	private Integer getUserCount(Object objUserManager) {
		Object getUserCountMethod;
		synchronized (this.lock) {
			if (this.getUserCountMethod == null) {
				this.getUserCountMethod = ReflectionHelper.getExecutable(this.getUserManagerClass(), "getUserCount", new Class[0]);
			}
			getUserCountMethod = this.getUserCountMethod;
		}
		if (getUserCountMethod != null) {
			return (Integer) ReflectionHelper.invokeExecutable(getUserCountMethod, objUserManager);
		} else {
			throw new UnsupportedOperationException("no cls UM");
		}
	}

	private Class getActivityManagerNativeClass() {
		synchronized (this.lock) {
			if (this.activityManagerNativeClass == null) {
				this.activityManagerNativeClass = this.reflector.loadClass("android.app.ActivityManagerNative");
			}
			return this.activityManagerNativeClass;
		}
	}

	/**
	 * Invokes the static ActivityManagerNative.getDefault; returns null when that method cannot be
	 * found.
	 */
	private Object getActivityManager() {
		Object objReturn = null;
		Object getDefaultMethod;
		synchronized (this.lock) {
			if (this.getDefaultMethod == null) {
				this.getDefaultMethod = ReflectionHelper.getExecutable(this.getActivityManagerNativeClass(), "getDefault", new Class[0]);
			}
			getDefaultMethod = this.getDefaultMethod;
		}
		if (getDefaultMethod != null) {
			return ReflectionHelper.invokeExecutable(getDefaultMethod, null);
		}
		return objReturn;
	}

	private Class getIActivityManagerClass() {
		synchronized (this.lock) {
			if (this.iActivityManagerClass == null) {
				this.iActivityManagerClass = this.reflector.loadClass("android.app.IActivityManager");
			}
			return this.iActivityManagerClass;
		}
	}

	private Class getApplicationPackageManagerClass() {
		synchronized (this.lock) {
			if (this.applicationPackageManagerClass == null) {
				this.applicationPackageManagerClass = this.reflector.loadClass("android.app.ApplicationPackageManager");
			}
			return this.applicationPackageManagerClass;
		}
	}

	private Class getIPackageManagerClass() {
		synchronized (this.lock) {
			if (this.iPackageManagerClass == null) {
				this.iPackageManagerClass = this.reflector.loadClass("android.content.pm.IPackageManager");
			}
			return this.iPackageManagerClass;
		}
	}

	/**
	 * TRUE only when the reported user count exceeds 1; for example a count of 1, or a failed
	 * count, gives FALSE. On SDK 17+ a missing UserManager throws instead of answering.
	 */
	private Boolean hasMultipleUsersOnDevice() {
		int sdk = Build.VERSION.SDK_INT;
		Boolean hasMultipleUsers = Boolean.FALSE;
		if (sdk >= 17) {
			Object objUserManager = this.getUserManager();
			if (objUserManager != null) {
				Integer userCount = null;
				try {
					userCount = this.getUserCount(objUserManager);
				} catch (Throwable t) {
					// IGNORE
				}
				if (userCount != null && userCount > 1) {
					hasMultipleUsers = Boolean.TRUE;
				} else {
					hasMultipleUsers = Boolean.FALSE;
				}
			} else {
				throw new UnsupportedOperationException("no UM on sdk " + sdk);
			}
		}
		return hasMultipleUsers;
	}

	/**
	 * Gives FALSE below SDK 17. On SDK 17+ it gives FALSE at once for the owner user with no
	 * device owner and at most one user; otherwise it asks hasBaseUserRestriction, then
	 * hasUserRestriction unless the base check already said TRUE. Any missing prerequisite throws
	 * UnsupportedOperationException.
	 */
	private Boolean checkUserRestriction(int objUserHandle, String strRestrKey) {
		int sdk = Build.VERSION.SDK_INT;
		Boolean disallowed = Boolean.FALSE;
		if (sdk >= 17) {
			Object objDPM = this.getDevicePolicyManager();
			if (objDPM != null) {
				Object mGetDeviceOwnerMethod;
				synchronized (this.lock) {
					if (this.getDeviceOwnerMethod == null) {
						this.getDeviceOwnerMethod = this.reflector.getExecutable("android.app.admin.DevicePolicyManager",
								"getDeviceOwner", new Class[0]);
					}
					mGetDeviceOwnerMethod = this.getDeviceOwnerMethod;
				}
				if (mGetDeviceOwnerMethod != null) {
					// A null package name means no device owner is set, which is one condition for
					// the single-user shortcut below.
					String deviceOwner = (String) ReflectionHelper.invokeExecutable(mGetDeviceOwnerMethod, objDPM);
					boolean checkRestriction = true;
					Class clsUH = this.getUserHandleClass();
					if (clsUH != null) {
						Object userHandle = null;
						Integer userId = null;
						// The int argument goes through toUserId, so it is handled as a uid; a
						// conversion failure is swallowed here and then reported by the else
						// branch below.
						try {
							userId = this.toUserId(objUserHandle);
						} catch (Throwable t) {
							// IGNORE
						}
						if (userId != null) {
							Object getUserMethod;
							synchronized (this.lock) {
								if (this.userHandleFactory == null) {
									this.userHandleFactory = ReflectionHelper.getExecutable(clsUH, null, new Class[]{int.class});
								}
								getUserMethod = this.userHandleFactory;
							}
							if (getUserMethod != null) {
								userHandle = ReflectionHelper.invokeExecutable(getUserMethod, null, new Object[]{userId});
							} else {
								throw new UnsupportedOperationException("no UH on sdk " + sdk);
							}
						} else {
							throw new UnsupportedOperationException("no getUsr on sdk " + sdk);
						}
						Integer ownerUserId = null;
						try {
							// If the owner id cannot be read it stays null, userId.equals(null) is
							// false, and the code takes the full restriction path.
							ownerUserId = this.getOwnerUserId();
						} catch (Throwable t) {
							// IGNORE
						}
						Object objUserManager = this.getUserManager();
						if (objUserManager != null) {
							// Example: no device owner, user id 0 equal to owner id 0, and a count
							// of 1 gives FALSE without touching the restriction methods. A count
							// of 2 or more, or any other user, leaves the answer undecided (null)
							// for the checks below.
							if (deviceOwner == null && userId.equals(ownerUserId)) {
								Integer userCount = null;
								try {
									userCount = this.getUserCount(objUserManager);
								} catch (Throwable t) {
									// IGNORE
								}
								// a sole owner user without device owner is never restricted
								if (userCount == null || userCount <= 1) {
									checkRestriction = false;
									disallowed = Boolean.FALSE;
								} else {
									disallowed = null;
								}
							} else {
								disallowed = null;
							}
							if (checkRestriction) {
								Object mHasBaseUserRestrictionMethod;
								synchronized (this.lock) {
									if (this.hasBaseUserRestrictionMethod == null) {
										this.hasBaseUserRestrictionMethod = ReflectionHelper.getExecutable(this.getUserManagerClass(),
												"hasBaseUserRestriction", new Class[]{String.class, clsUH});
									}
									mHasBaseUserRestrictionMethod = this.hasBaseUserRestrictionMethod;
								}
								if (mHasBaseUserRestrictionMethod != null) {
									disallowed = (Boolean) ReflectionHelper.invokeExecutable(mHasBaseUserRestrictionMethod,
											objUserManager, new Object[]{strRestrKey, userHandle});
									// A base answer of TRUE is final. FALSE goes on to
									// hasUserRestriction, and so does a null answer or a missing
									// base method, because checkRestriction stays true.
									if (disallowed != null) {
										if (!disallowed) {
											checkRestriction = true;
										} else {
											checkRestriction = false;
										}
									}
								}
								if (checkRestriction) {
									Object mHasUserRestrictionMethod;
									synchronized (this.lock) {
										if (this.hasUserRestrictionMethod == null) {
											this.hasUserRestrictionMethod = ReflectionHelper.getExecutable(this.getUserManagerClass(),
													"hasUserRestriction", new Class[]{String.class, clsUH});
										}
										mHasUserRestrictionMethod = this.hasUserRestrictionMethod;
									}
									// Unlike the base method, a missing hasUserRestriction is
									// fatal, since no other source for the answer remains.
									if (mHasUserRestrictionMethod != null) {
										disallowed = (Boolean) ReflectionHelper.invokeExecutable(mHasUserRestrictionMethod,
												objUserManager, new Object[]{strRestrKey, userHandle});
									} else {
										throw new UnsupportedOperationException("no urst on sdk " + sdk);
									}
								}
							}
						} else {
							throw new UnsupportedOperationException("no UM on sdk " + sdk);
						}
					} else {
						throw new UnsupportedOperationException("no clsUH on sdk " + sdk);
					}
				} else {
					throw new UnsupportedOperationException("no DO on sdk " + sdk);
				}
			} else {
				throw new UnsupportedOperationException("no DPM on sdk " + sdk);
			}
		}
		return disallowed;
	}

	private Integer getCurrentUserId() {
		return this.toUserId(Process.myUid());
	}

	/**
	 * No SDK check here: returns null when getRunningUserIds or the activity manager cannot be
	 * obtained, otherwise the array from the activity manager.
	 */
	private int[] getRunningUserIdList() {
		Object getRunningIdsMethod;
		synchronized (this.lock) {
			if (this.getRunningUserIdsMethod == null) {
				this.getRunningUserIdsMethod = ReflectionHelper.getExecutable(this.getIActivityManagerClass(), "getRunningUserIds", new Class[0]);
			}
			getRunningIdsMethod = this.getRunningUserIdsMethod;
		}
		if (getRunningIdsMethod != null) {
			Object mActivityManager = this.getActivityManager();
			if (mActivityManager != null) {
				return (int[]) ReflectionHelper.invokeExecutable(getRunningIdsMethod, mActivityManager);
			}
		}
		return null;
	}

	/**
	 * A null userId, or one equal to the caller's own user id, uses the public PackageManager; any
	 * other id goes through the hidden IPackageManager with that id. Failures are collected and
	 * rethrown unchecked at the end, checked exceptions included. Example: caller in user 0
	 * querying user 10 takes the reflective path.
	 */
	private Boolean queryComponentEnabled(Integer userId, Class activityClass) {
		ComponentName component = null;
		Integer toQueryUserId = null;
		boolean sameUser = false;
		if (activityClass != null) {
			component = new ComponentName(this.context, activityClass);
			if (userId != null) {
				Integer myId = this.toUserId(Process.myUid());
				toQueryUserId = userId;
				if (toQueryUserId == null) {
					toQueryUserId = this.getOwnerUserId();
					if (toQueryUserId == null) {
						toQueryUserId = Integer.valueOf(0);
					}
				}
				if (myId != null && toQueryUserId != null) {
					sameUser = myId.equals(toQueryUserId);
				}
			} else {
				sameUser = true;
			}
		}
		Throwable throwable = null;
		Boolean objReturn = null;
		// component is null only when activityClass was null, which ends as
		// IllegalArgumentException.
		if (component != null && (toQueryUserId != null || sameUser)) {
			PackageManager pm = this.context.getPackageManager();
			if (pm != null) {
				Integer savedValue = null;
				if (sameUser) {
					try {
						savedValue = pm.getComponentEnabledSetting(component);
					} catch (Throwable t) {
						throwable = t;
					}
				} else {
					int sdk = Build.VERSION.SDK_INT;
					if (sdk >= 17) {
						Object getComponentEnabledSettingMethod = null;
						Object mPM = null;
						Class clsADPM = this.getApplicationPackageManagerClass();
						Class clsIPM = this.getIPackageManagerClass();
						if (clsIPM != null) {
							synchronized (this.lock) {
								if (this.getComponentEnabledSettingMethod == null) {
									this.getComponentEnabledSettingMethod = ReflectionHelper.getExecutable(clsIPM, "getComponentEnabledSetting",
											new Class[]{ComponentName.class, int.class});
								}
								getComponentEnabledSettingMethod = this.getComponentEnabledSettingMethod;
							}
						}
						if (clsADPM != null && clsIPM != null && getComponentEnabledSettingMethod != null) {
							// The hidden IPackageManager is taken from the mPM field of the
							// context's ApplicationPackageManager instance, so this path needs
							// that concrete class.
							mPM = ReflectionHelper.getFieldValue(clsADPM, "mPM", pm);
						}
						if (mPM != null && getComponentEnabledSettingMethod != null) {
							savedValue = (Integer) ReflectionHelper.invokeExecutable(getComponentEnabledSettingMethod, mPM, new Object[]{
									component, toQueryUserId});
						} else {
							throwable = new UnsupportedOperationException("no iPM");
						}
					} else {
						throwable = new UnsupportedOperationException("sdk" + sdk);
					}
				}
				if (savedValue != null) {
					// DEFAULT maps to null (manifest value not overridden), ENABLED to TRUE, and
					// every other state, disabled variants included, to FALSE.
					switch (savedValue) {
						case PackageManager.COMPONENT_ENABLED_STATE_DEFAULT:
							objReturn = null;
							break;

						case PackageManager.COMPONENT_ENABLED_STATE_ENABLED:
							objReturn = Boolean.TRUE;
							break;

						default:
							objReturn = Boolean.FALSE;
							break;
					}
				} else {
					objReturn = null;
				}
			} else {
				throwable = new UnsupportedOperationException("no PM");
			}
		} else {
			throwable = new IllegalArgumentException();
		}
		if (throwable != null) {
			throw sneakyThrow(throwable);
		}
		return objReturn;
	}

	/**
	 * Routes exactly like queryComponentEnabled: the public API for the caller's own user, the
	 * hidden per-user setComponentEnabledSetting otherwise. Both pass DONT_KILL_APP so the app
	 * keeps running when the state changes. Passing false writes DISABLED, never DEFAULT, so the
	 * manifest value is not restored.
	 */
	private void applyComponentEnabled(Integer userId, Class activityClass, boolean enabled) {
		ComponentName component = null;
		Integer toQueryUserId = null;
		boolean sameUser = false;
		if (activityClass != null) {
			component = new ComponentName(this.context, activityClass);
			if (userId != null) {
				Integer myId = this.toUserId(Process.myUid());
				toQueryUserId = userId;
				if (toQueryUserId == null) {
					toQueryUserId = this.getOwnerUserId();
					if (toQueryUserId == null) {
						toQueryUserId = Integer.valueOf(0);
					}
				}
				if (myId != null && toQueryUserId != null) {
					sameUser = myId.equals(toQueryUserId);
				}
			} else {
				sameUser = true;
			}
		}
		Throwable throwable = null;
		if (component != null && (toQueryUserId != null || sameUser)) {
			PackageManager pm = this.context.getPackageManager();
			if (pm != null) {
				if (sameUser) {
					int savedValue = enabled? PackageManager.COMPONENT_ENABLED_STATE_ENABLED: PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
					try {
						pm.setComponentEnabledSetting(component, savedValue, PackageManager.DONT_KILL_APP);
					} catch (Throwable t) {
						throwable = t;
					}
				} else {
					int sdk = Build.VERSION.SDK_INT;
					if (sdk >= 17) {
						Object setComponentEnabledSettingMethod = null;
						Object mPM = null;
						Class clsADPM = this.getApplicationPackageManagerClass();
						Class clsIPM = this.getIPackageManagerClass();
						if (clsIPM != null) {
							synchronized (this.lock) {
								if (this.setComponentEnabledSettingMethod == null) {
									this.setComponentEnabledSettingMethod = ReflectionHelper.getExecutable(clsIPM, "setComponentEnabledSetting",
											new Class[]{ComponentName.class, int.class, int.class, int.class});
								}
								setComponentEnabledSettingMethod = this.setComponentEnabledSettingMethod;
							}
						}
						if (clsADPM != null && clsIPM != null && setComponentEnabledSettingMethod != null) {
							mPM = ReflectionHelper.getFieldValue(clsADPM, "mPM", pm);
						}
						if (mPM != null && setComponentEnabledSettingMethod != null) {
							int enableVal = (enabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED);
							// Argument order matches the four-int-style signature looked up above:
							// component, new state, flags, then target user id.
							ReflectionHelper.invokeExecutable(setComponentEnabledSettingMethod, mPM, component, enableVal, PackageManager.DONT_KILL_APP, toQueryUserId);
						} else {
							throwable = new UnsupportedOperationException("no iPM");
						}
					} else {
						throwable = new UnsupportedOperationException("sdk" + sdk);
					}
				}
			} else {
				throwable = new UnsupportedOperationException("no PM");
			}
		} else {
			throwable = new IllegalArgumentException();
		}
		if (throwable != null) {
			throw sneakyThrow(throwable);
		}
	}

	/**
	 * On SDK 17+ it first tries the hidden notifyChange overload with UserHandle.USER_ALL so
	 * observers in every user are told. If that is unavailable or fails, it falls back to the
	 * public three-argument notifyChange. Failures are unwrapped and returned, a later one
	 * overwriting an earlier one. A null uri returns IllegalArgumentException with nothing
	 * notified.
	 */
	private Throwable notifyUriChange(Uri uri) {
		Throwable throwable = null;
		ContentResolver cr = null;
		boolean ok = false;
		if (uri == null) {
			ok = false;
			throwable = new IllegalArgumentException();
		} else {
			ok = true;
		}
		if (ok) {
			cr = this.context.getContentResolver();
			if (cr == null) {
				ok = false;
				throwable = new UnsupportedOperationException("no cr");
			}
		}
		int sdk = Build.VERSION.SDK_INT;
		if (ok && sdk >= 17) {
			Class clsUH = null;
			try {
				clsUH = this.getUserHandleClass();
			} catch (Throwable t) {
				throwable = ReflectionHelper.unwrapThrowable(t);
			}
			Integer userId = null;
			if (clsUH != null) {
				synchronized (this.lock) {
					if (this.allUsersId == null) {
						try {
							this.allUsersId = (Integer) ReflectionHelper.getFieldValue(clsUH, "USER_ALL", null);
						} catch (Throwable t) {
							throwable = ReflectionHelper.unwrapThrowable(t);
						}
					}
					userId = this.allUsersId;
				}
			}
			Object myFallbackNotify = null;
			if (userId != null) {
				myFallbackNotify = this.reflector.getExecutable("android.content.ContentResolver", "notifyChange",
						new Class[]{Uri.class, ContentObserver.class, boolean.class, int.class});
			}
			if (myFallbackNotify != null) {
				try {
					ReflectionHelper.invokeExecutable(myFallbackNotify, cr, uri, null, false, userId);
					// Clearing ok after the cross-user call succeeds skips the public call below,
					// so observers are not notified twice.
					ok = false;
				} catch (Throwable t) {
					throwable = ReflectionHelper.unwrapThrowable(t);
				}
			}
		}
		if (ok) {
			try {
				cr.notifyChange(uri, null, false);
			} catch (Throwable t) {
				throwable = ReflectionHelper.unwrapThrowable(t);
			}
		}
		return throwable;
	}

	// Rethrows any throwable, checked ones included, without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// Declaring a RuntimeException return lets callers write "throw sneakyThrow(t)" so the
		// compiler sees the branch end; the cast to T is erased, so no runtime check stops a
		// checked throwable.
		throw (T) thrown;
	}
}
