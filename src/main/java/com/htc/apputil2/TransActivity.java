/*
 * Base Activity that makes its window translucent on create and wraps each lifecycle callback in a
 * pair of overridable hooks. The before hook runs ahead of the superclass call and returns whether
 * the matching after hook runs once that call returns; every call here passes null for
 * unhandledError. The _State field tracks the window's phase through WindowState values. Some
 * callbacks skip their hooks based on that phase: resume once ending, pause when not on display,
 * and every finish call after the first.
 */
package com.htc.apputil2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;

public class TransActivity extends Activity{
    /**
     * Current phase, null until onCreate; once finish or onDestroy sets ENDING, onResume, onPause
     * and onStop leave it in place.
     */
    private WindowState _State;

    public String getLogTag(){
        return "TransActivity";
    }

    /**
     * true prefers the window's context and falls back to the base context; false tries the base
     * context first.
     */
    public Context getContext(boolean preferAppContext){
        return resolveContext(preferAppContext);
    }

    public WindowState getState(){
        return _State;
    }


    public boolean beforeCreate(Intent intent, Bundle savedInstanceState, Throwable unhandledError){
        return true;
    }

    public void afterCreate(Intent intent, Bundle savedInstanceState, Throwable unhandledError){
    }
    

    public boolean beforeNewIntent(Intent intent, Throwable unhandledError) { return true; }

    public void afterNewIntent(Intent intent, Throwable unhandledError){
    }
    

    public boolean beforeSaveState(Bundle outState, Throwable unhandledError){
        return true;
    }

    public void afterSaveState(Bundle outState, Throwable unhandledError){
    }


    public boolean beforeRestoreState(Bundle savedInstanceState, Throwable unhandledError){
        return true;
    }

    public void afterRestoreState(Bundle savedInstanceState, Throwable unhandledError){
    }
    

    public boolean beforeResume(Throwable unhandledError){
        return true;
    }

    public void afterResume(Throwable unhandledError){
    }


    /**
     * A true result consumes the event in dispatchKeyEvent; false passes it on to the superclass.
     */
    public boolean beforeKeyEvent(KeyEvent event, Throwable unhandledError){
        return false;
    }


    public boolean beforePause(Throwable unhandledError){
        return true;
    }

    public void afterPause(Throwable unhandledError){
    }


    public boolean beforeStop(Throwable unhandledError){
        return true;
    }

    public void afterStop(Throwable unhandledError){
    }


    public boolean beforeFinish(Throwable unhandledError){
        return true;
    }

    public void afterFinish(Throwable unhandledError){
    }


    public boolean beforeDestroy(Throwable unhandledError){
        return true;
    }

    public void afterDestroy(Throwable unhandledError){
    }
    
    
    /**
     * Returns false, so onNewIntent does not log.
     */
    public static final boolean isLogEnabled(){
        return false;
    }


    protected @Override void onCreate(Bundle savedInstanceState){
        _State=WindowState.CREATED;
        final Intent intent=getIntent();
        // The before hook runs ahead of super.onCreate, so it sees the launching intent before the
        // window is configured, with _State already CREATED.
        final boolean noEx=beforeCreate(intent, savedInstanceState, null);
        super.onCreate(savedInstanceState);
        // Window attributes are changed before afterCreate runs.
        setupTranslucentWindow();
        if(noEx)
            afterCreate(intent, savedInstanceState, null);
    }


    protected @Override void onNewIntent(Intent intent){
        // Intents with a null or empty action skip both hooks but still reach the superclass.
        if(hasIntentAction(intent)){
            final boolean noEx=beforeNewIntent(intent, null);
            super.onNewIntent(intent);
            if(noEx)
                afterNewIntent(intent, null);
        }else{
            if(isLogEnabled())
                Log.w(getLogTag(), "Actiy onNewIntent failure: " + intent);
            super.onNewIntent(intent);
        }
    }


    protected @Override void onSaveInstanceState(Bundle outState){
        // A null bundle skips both hooks; the superclass call still happens.
        boolean noEx=(outState!=null);
        if(noEx)
            noEx=beforeSaveState(outState, null);
        super.onSaveInstanceState(outState);
        if(noEx)
            afterSaveState(outState, null);
    }


    protected @Override void onRestoreInstanceState(Bundle savedInstanceState){
        boolean noEx=(savedInstanceState!=null);
        if(noEx)
            noEx=beforeRestoreState(savedInstanceState, null);
        super.onRestoreInstanceState(savedInstanceState);
        if(noEx)
            afterRestoreState(savedInstanceState, null);
    }
    

    protected @Override void onResume(){
        boolean noEx=true;
        // Once ending, the state is left alone and both hooks are skipped.
        if(_State!=WindowState.ENDING)
            _State=WindowState.IN_DISPLAY;
        else
            noEx=false;
        if(noEx)
            noEx=beforeResume(null);
        super.onResume();
        if(noEx)
            afterResume(null);
    }
    

    public @Override boolean dispatchKeyEvent(KeyEvent event){
        return beforeKeyEvent(event, null) || super.dispatchKeyEvent(event);
    }
    

    protected @Override void onPause(){
        boolean noEx=true;
        // Only a window on display, or one with no state yet, moves to the background and gets the
        // hooks; for example, a pause after finish, with state ENDING, skips them.
        if(_State==null || _State==WindowState.IN_DISPLAY){
            _State=WindowState.IN_BACKGROUND;
        }else
            noEx=false;
        if(noEx)
            noEx=beforePause(null);
        super.onPause();
        if(noEx)
            afterPause(null);
    }
    

    protected @Override void onStop(){
        // Unlike pause, the stop hooks run in every state; only the state update is skipped when
        // ending.
        if(_State==null || _State!=WindowState.ENDING)
            _State=WindowState.IN_BACKGROUND;
        final boolean noEx=beforeStop(null);
        super.onStop();
        if(noEx)
            afterStop(null);
    }
    

    public @Override void finish(){
        // Repeated finish calls, or finish after onDestroy, do nothing at all, not even the
        // superclass finish.
        if(_State!=WindowState.ENDING){
            _State=WindowState.ENDING;
            final boolean noEx=beforeFinish(null);
            super.finish();
            if(noEx)
                afterFinish(null);
        }
    }

    protected @Override void onDestroy(){
        // Set before the hooks, so a finish call made from them returns without effect.
        _State=WindowState.ENDING;
        final boolean noEx=beforeDestroy(null);
        super.onDestroy();
        if(noEx)
            afterDestroy(null);
    }


    private Context getWindowContext(){
        final Window window=getWindow();
        return (window!=null?window.getContext():null);
    } 


    private Context resolveContext(boolean skipBaseCtx){
        Context context=null;
        if(skipBaseCtx){
            context=getWindowContext();
            if(context==null)
                context=getBaseContext();
        }else{
            context=getBaseContext();
            if(context==null)
                context=getWindowContext();
        }
        return context;
    }


    /**
     * Clears one mask of flag bits and sets another on the current layout parameters before
     * applying them. The translucent status and navigation flags are then looked up by name, so a
     * platform without them just skips that step.
     */
    private void setupTranslucentWindow(){
        final Window win=getWindow();
        WindowManager.LayoutParams lpm=win.getAttributes();
        if(lpm!=null){
            final int lastType=lpm.type;
            final int lastFlags=lpm.flags;
            lpm.flags&=~(0x00c20038);
            lpm.flags|=0x00040000;
            win.setAttributes(lpm);
        }
        {
            final ReflectionUtil ru=new ReflectionUtil(null, null);
            Integer ltn=null;
            Integer lts=null;
            try{
                ltn=(Integer) ru.getFieldValue("android.view.WindowManager$LayoutParams", "FLAG_TRANSLUCENT_NAVIGATION", null);
                lts=(Integer) ru.getFieldValue("android.view.WindowManager$LayoutParams", "FLAG_TRANSLUCENT_STATUS", null);
                win.addFlags(ltn.intValue() | lts.intValue());
            }catch(Throwable ex){}
        }
        // A transparent background lets whatever is behind the activity show through.
        win.setBackgroundDrawableResource(android.R.color.transparent);
    }


    private boolean hasIntentAction(Intent intent){
        return (intent!=null && !TextUtils.isEmpty(intent.getAction()));
    }


}//cls
