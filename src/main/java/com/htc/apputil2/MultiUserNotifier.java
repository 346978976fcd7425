/*
 * Sends a content-change notification for a Uri in a way that reaches other Android users when the
 * device has more than one. Platform members such as UserManager, UserHandle and the user-aware
 * ContentResolver.notifyChange overload are reached by reflection through ReflectionUtil. The
 * resolved classes, method handles, service name and USER_ALL value are cached lazily in fields
 * guarded by _ThreadLock. notifyChangeSafely tries three routes in turn: a broadcast to a forward
 * receiver, a notify to all users, then a plain notify. It stops at the first route that succeeds
 * and returns the failure instead of raising it.
 */
package com.htc.apputil2;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.net.Uri;
import android.text.TextUtils;

public class MultiUserNotifier{
    private Context _AppContext;
    /**
     * Guards every lazy cache below, so concurrent callers do not race while filling them.
     */
    private Object _ThreadLock;
    private ReflectionUtil _RU;

    private Class clsCXT;
    private String usrSvcName;

    private Class clsUM;
    /**
     * Cached handle for UserManager.getUserCount, invoked on the service instance.
     */
    private Object getMidUCnt;

    private Class clsUH;
    private Object getMidUID;
    /**
     * Cached UserHandle.USER_ALL value, used as the target user of the all-users notify.
     */
    private Integer usrAll;


    public MultiUserNotifier(Context context){
        if(context==null)
            throw new IllegalArgumentException();
        _AppContext=context;
        _ThreadLock=new Object();
        _RU=new ReflectionUtil(context, null);
    }
    
    
    /**
     * Returns FALSE below API 17; from 17 on, it calls UserManager.supportsMultipleUsers by
     * reflection and throws UnsupportedOperationException when that method cannot be found.
     */
    public static Boolean supportsMultipleUsers(Context context){
        Boolean multiUsr=null;
        int sdkVer=android.os.Build.VERSION.SDK_INT;
        if(sdkVer>=17){
            final ReflectionUtil ru=new ReflectionUtil(context, null);
            final Object exeMid=ru.getExecutable("android.os.UserManager", "supportsMultipleUsers" //
                    , new Class[0]);
            if(exeMid==null)
                throw new UnsupportedOperationException("Unknown API" + sdkVer);
            multiUsr=(Boolean) ReflectionUtil.invokeExecutable(exeMid, null);
        }else
            multiUsr=Boolean.FALSE;
        return multiUsr;
    }//supportsMultipleUsers
    
    
    /**
     * Throws UnsupportedOperationException when no UserManager service is available on API 17 or
     * later; a failed user count is treated as single-user.
     */
    public Boolean isMultipleUsers(){
        return checkMultipleUsers();
    }
    
    
    /**
     * Maps this process's uid to its user id; throws UnsupportedOperationException when the class
     * or method is unavailable or the call yields null.
     */
    public Integer getCurrentUserId(){
        return queryCurrentUserId();
    }
    
    
    /**
     * Returns null when some route delivered the change, otherwise the failure recorded along the
     * way.
     */
    public Throwable notifyChangeSafely(Uri 
            changeContentUri
            , Class forwardReceiverClass
            ){
        return notifyChangeInternal(
                changeContentUri
                , forwardReceiverClass
                );
    }
    
    
    private Class getContextClass(){
        synchronized(_ThreadLock){
            if(clsCXT==null)
                clsCXT=_RU.loadClass("android.content.Context"); 
            return clsCXT;
        }
    }//getContextClass


    private Class getUserHandleClass(){
        synchronized(_ThreadLock){
            if(clsUH==null)
                clsUH=_RU.loadClass("android.os.UserHandle");
            return clsUH;
        }
    }// getUserHandleClass


    /**
     * Resolves the static getUserId(int) handle once under the lock, then invokes it outside the
     * lock with no target instance.
     */
    private Integer getUserIdForUid(int uid){
        final Class clazz=getUserHandleClass();
        if(clazz==null)
            throw new UnsupportedOperationException("no clsUH");
        Object execute=null;
        synchronized(_ThreadLock){
            if(getMidUID==null)
                getMidUID=ReflectionUtil.getStaticExecutable(clazz, "getUserId" //
                        , new Class[]{int.class}
                        );
            execute=getMidUID;
        }
        
        Integer userId=null;
        if(execute!=null){
            userId=(Integer) ReflectionUtil.invokeExecutable(execute, null//invoke-static
                    , Integer.valueOf(uid));
        }
        if(userId==null)
            throw new UnsupportedOperationException("no getUsrId");
        return userId;
    }//getUserIdForUid


    private Class getUserManagerClass(){
        synchronized(_ThreadLock){
            if(clsUM==null)
                clsUM=_RU.loadClass("android.os.UserManager");
            return clsUM;
        }
    }//getUserManagerClass


    /**
     * Returns null below API 17. The service name is read from Context.USER_SERVICE by reflection,
     * falls back to "user" when the read fails or is empty, and is cached for later calls.
     */
    private Object getUserManagerService(){
        Object userManager=null;
        int sdkVer=android.os.Build.VERSION.SDK_INT;
        
        if(sdkVer>=17){
            final Class ctxClz=getContextClass();
            if(ctxClz==null)
                throw new UnsupportedOperationException("no ct on sdk " + sdkVer);
            String service=null;
            synchronized(_ThreadLock){
                if(usrSvcName==null){
                    try{
                        usrSvcName=(String) ReflectionUtil.getStaticFieldValue(ctxClz, "USER_SERVICE", null);
                    }catch(Throwable ex){
                    }
                    if(TextUtils.isEmpty(usrSvcName))
                        usrSvcName="user";// fallback for Context.USER_SERVICE
                }// usrSvcName
                service=usrSvcName;
            }
            userManager=_AppContext.getSystemService(service);
        }
        return userManager;
    }// getUserManagerService


    /**
     * The handle is looked up once and kept; invoking it on the given service instance yields the
     * count.
     */
    private Integer getUserCount(Object userManager){
        Object mid=null;
        synchronized(_ThreadLock){
            if(getMidUCnt==null)
                getMidUCnt=ReflectionUtil.getStaticExecutable(getUserManagerClass(), "getUserCount" //
                        , new Class[0]);
            mid=getMidUCnt;
        }

        if(mid==null)
            throw new UnsupportedOperationException("no cls UM");
        return (Integer) ReflectionUtil.invokeExecutable(mid, userManager);//INVOKE-VIRTUAL
    }


    /**
     * Example: a device with one user gives count 1 and FALSE, and two users give TRUE; a lookup
     * or invocation error is swallowed, which leaves the count null and the result FALSE.
     */
    private Boolean checkMultipleUsers(){
        final int sdkVer=android.os.Build.VERSION.SDK_INT;
        Boolean multiUsr;
        if(sdkVer>=17){
            final Object userManager=getUserManagerService();
            if(userManager==null)
                throw new UnsupportedOperationException("no UM on sdk " + sdkVer);
            
            Integer usrCnt=null;
            try{
                usrCnt=getUserCount(userManager);
            }catch(Throwable ex){
            }

            multiUsr=((usrCnt!=null && usrCnt.intValue()>1)?Boolean.TRUE:Boolean.FALSE);
        }//UM: getUserCount
        else
            multiUsr=Boolean.FALSE;
        return multiUsr;
    }//checkMultipleUsers


    private Integer queryCurrentUserId(){
        return getUserIdForUid(android.os.Process.myUid());
    }// queryCurrentUserId


    private Throwable notifyChangeInternal(
            Uri changeContentUri
            , Class forwardReceiverClass
            ){
        Throwable failure=null;
        
        boolean okay=true;
        ContentResolver cr=null;
        // Each later step runs only while okay is true; okay turns false either on a hard failure
        // or once a route has delivered the change.
        if(changeContentUri==null){
            failure=new IllegalArgumentException();
            okay=false;
        }
        if(okay){
            cr=_AppContext.getContentResolver();
            if(cr==null){
                failure=new UnsupportedOperationException("no cr");
                okay=false;
            }
        }
        
        
        final int sdkVer=android.os.Build.VERSION.SDK_INT;
        Boolean multiUsr=null;
        // A failure here is recorded but does not stop the plain notify at the end; multiUsr then
        // stays null and both multi-user routes are skipped.
        if(sdkVer>=17){
            try{
                multiUsr=supportsMultipleUsers(_AppContext);
            }catch(Throwable ex){
                failure=ex;
            }
        }//17
        
        
        // Forward route, API 23 and up: the receiver class must extend MultiUserForwardReceiver
        // and supply a non-empty action, which is read from a throwaway instance.
        if(okay && sdkVer>=android.os.Build.VERSION_CODES.M){
            if(multiUsr!=null && multiUsr.booleanValue() //
                    && forwardReceiverClass!=null //
                    && MultiUserForwardReceiver.class.isAssignableFrom(forwardReceiverClass) //
                    ){
                String expectedAction=null;
                try{
                    MultiUserForwardReceiver receiver=(MultiUserForwardReceiver) ReflectionUtil.instantiate(forwardReceiverClass);
                    expectedAction=receiver.getExpectedAction();
                }catch(Throwable ex){}
                if(!TextUtils.isEmpty(expectedAction)){
                    {
                        // Explicit intent limited to this package and class, carrying the Uri
                        // under the extra key notifyChange for the receiver.
                        Intent intent=new Intent(expectedAction);
                        intent.setPackage(_AppContext.getPackageName());
                        intent.setClass(_AppContext, forwardReceiverClass);
                        intent.putExtra("notifyChange", changeContentUri);
                        
                        final IntentForwarder ifd=new IntentForwarder(0, intent, 2);
                        // A non-null result is kept as the failure and the next route is tried.
                        failure=ifd.sendBroadcast(_AppContext, null, false);
                        if(failure==null){// forwarded: skip the direct notifications
                            okay=false;
                        }
                    }
                }// range
            }//multi
        }//API M

        
        Integer flagUsrAll=null;
        // All-users route: it needs both UserHandle.USER_ALL and the four-argument notifyChange
        // overload; if either is missing, the plain notify runs instead.
        if(okay && sdkVer>=17){
            if(multiUsr!=null && multiUsr.booleanValue()){
                Class clsUH=null;
                try{
                    clsUH=getUserHandleClass();
                }catch(Throwable ex){
                    clsUH=null;
                    failure=ReflectionUtil.unwrapThrowable(ex);
                }
                
                if(clsUH!=null){
                    synchronized(_ThreadLock){
                        // USER_ALL is read once and cached; a failed read leaves it null, so the
                        // next call tries again.
                        if(usrAll==null){
                            try{
                                usrAll=(Integer) ReflectionUtil.getStaticFieldValue(clsUH, "USER_ALL", null);
                            }catch(Throwable ex){
                                failure=ReflectionUtil.unwrapThrowable(ex);
                            }
                        }// usrAll
                        flagUsrAll=usrAll;
                    }// {}
                }// if has clsUH
                Object notifyChange=null;
                if(flagUsrAll!=null){
                    notifyChange=_RU.getExecutable("android.content.ContentResolver", "notifyChange", new Class[]{Uri.class, ContentObserver.class, boolean.class, int.class});
                }
                if(notifyChange!=null){
                    try{
                        // Arguments: no observer, no network sync, target user USER_ALL.
                        ReflectionUtil.invokeExecutable(notifyChange, cr, changeContentUri, null, Boolean.FALSE, flagUsrAll);
                        // Success clears any earlier failure, such as one from the forward route,
                        // and skips the plain notify.
                        okay=false;
                        failure=null;
                    }catch(Throwable ex){
                        if(failure==null)// keep previous error
                            failure=ReflectionUtil.unwrapThrowable(ex);
                    }
                }// ct
            }//multi
        }//api 17

        // Plain single-user notify, reached below API 17, when multi-user is off, or when no
        // earlier route delivered; success clears earlier failures.
        if(okay){
            try{
                cr.notifyChange(changeContentUri, null, false);
                failure=null;
            }catch(Throwable ex){
                if(failure==null)// keep previous error
                    failure=ReflectionUtil.unwrapThrowable(ex);
            }
        }//default
        
        return failure;
    }// notifyChangeInternal


}//class
