/*
 * Runs a worker thread that keeps calling the subclass hook shouldRetry and, between calls, waits
 * on a semaphore, either without limit or with timeouts taken from a growing delay table. An int
 * state code, shared between callers and the worker, moves from 0 (not started) to 1 (started),
 * then between 3 (running) and 2 (idle), and finally to 4 (ending) and 5 (ended). Callers control
 * the thread with start and requestRunState(false). A stop stores a Throwable in the error
 * reference, which the loop checks on every pass, and releasePermit wakes a waiting pass early.
 */
package com.htc.apputil2;

import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

public class BackoffThread extends Thread{
    private Integer priority;
    private AtomicInteger stateCode;
    /**
     * Backoff waits in milliseconds; run reads the array once, when the thread begins.
     */
    private AtomicReference delays;
    /**
     * Non-null means a stop was requested; if the caller passes a reference that already holds a
     * value, the loop ends on its first pass and stop requests do nothing.
     */
    private AtomicReference error;
    /**
     * Starts with zero permits, so a waiting pass blocks until releasePermit, a stop request or
     * its timeout.
     */
    private Semaphore permits;
    /**
     * Base name without the -ending, -end and -gc suffixes that run adds through setName.
     */
    private String threadName;

    
    public BackoffThread(Integer priority //
            , long[] delays, AtomicReference error, String threadName //
            ){
        super(threadName);
        this.threadName=(threadName==null?"":threadName);
        initialize(priority, delays, error);
    }
    
    
    /**
     * Returns the live Thread name, which carries whichever suffix run applied last, not the
     * stored base name.
     */
    public String getThreadName(){
        return getName();
    }
    

    @Override
    public void start(){
        // Only the first call starts the thread; the compare-and-set from 0 to 1 turns later calls
        // into no-ops instead of an IllegalThreadStateException.
        requestRunState(true);
    }
    

    public void requestRunState(boolean run){
        // The Throwable captures the caller's stack and becomes the stop marker stored in error.
        applyRunState(run, new Throwable("call stack"));
    }
    

    public int getStateCode(){
        return stateCode.get();
    }
    

    public void releasePermit(){
        permits.release();
    }
    
    
    /**
     * Hook run on the worker once per pass, with the state code at 3 or 4; true runs another pass
     * at once with no wait, false lets the thread wait first.
     */
    public boolean shouldRetry(){
        return false;
    }
    

    public void onAttemptBegin(){
    }

    
    public void onError(Throwable ex){
    }


    /**
     * Default backoff in ms: 5, 25, 100, 700, 4000, 80000 and 1800000 (30 minutes).
     */
    private static final long[] DEFAULT_DELAYS=new long[]{5,25,100,700,4*1000,80*1000,30*60*1000}; 
    private void initialize(Integer priority //
            , long[] delays // {5,25,100,700,4*1000,80*1000,30*60*1000}
            , AtomicReference error
    ){
        this.priority=priority;
        
        permits=new Semaphore(0);
        
        // A null or empty table falls back to the defaults, so the delays[ilruTries] lookup in run
        // has at least one slot.
        if(delays==null || delays.length<=0)
            delays=DEFAULT_DELAYS;
        
        this.delays=new AtomicReference(delays);
        
        if(error==null)
            error=new AtomicReference();
        this.error=error;
        
        stateCode=new AtomicInteger(0);
    }
    

    private void applyRunState(boolean run, Throwable callStack){
        if(run){//true
            if(stateCode.compareAndSet(0, 1)){//not started -> started
                super.start();
            }
        }else{//false
            // Stop requests made before start, or once the thread is ending or ended, are ignored.
            switch(stateCode.get()){
                case 0://not started
                case 4://ending
                case 5://ended
                    break;//do nothing
                default:
                    // Only the first stop request wins; later ones find error set and do nothing.
                    // The released permit wakes a blocking acquire and the interrupt breaks a
                    // timed wait; a call from the worker itself skips the interrupt.
                    if(error.compareAndSet(null, callStack)){
                        releasePermit();
                        if(Thread.currentThread()!=this)
                            interrupt();
                    }
                    break;
            }
        }
    }// applyRunState
    

    @Override
    public void run(){
        if(priority!=null)
            setPriority(priority.intValue());
        
        boolean isLive=true;
        Throwable error=null;
        // Snapshot of the table; the field is not read again during the loop.
        long[] delays=(long[]) this.delays.get();

        boolean warmup=false, isEvict=false;
        // tries counts drain passes since the last warmup; ilruTries indexes the delay table for
        // the next timed wait.
        int tries=0, ilruTries=0;
        while(isLive){
            int nextStg, se=stateCode.get();
            // Each case picks the stage to enter after the hook (nextStg) and whether that wait
            // first drains stale permits (isEvict); a stored error always diverts to ending with
            // nextStg 5.
            switch(se){
            case 1://started
                if(this.error.get()==null){
                    stateCode.set(3);//running
                    nextStg=1;
                    isEvict=true;
                }else{
                    stateCode.set(4);//ending
                    nextStg=5;
                    isEvict=false;
                    setName(threadName.concat("-ending"));
                }
                break;
            case 2://idle
                if(this.error.get()==null){
                    stateCode.set(3);//running
                    nextStg=2;
                    isEvict=true;
                }else{
                    stateCode.set(4);//ending
                    nextStg=5;
                    isEvict=false;
                    setName(threadName.concat("-ending"));
                }
                break;
            // Reached only when the previous pass asked to retry and so left the state at 3; the
            // next wait becomes a timed idle one.
            case 3://running
                if(this.error.get()==null){
                    nextStg=2;
                    isEvict=false;
                }else{
                    stateCode.set(4);//ending
                    nextStg=5;
                    isEvict=false;
                    setName(threadName.concat("-ending"));
                }
                break;
            case 4://ending
                nextStg=5;
                isEvict=false;
                break;
            default:
                nextStg=se;
                isEvict=false;
                break;
            }// switch

            try{
                // Clears an interrupt left over from a stop request or an earlier wait, so it is
                // not carried into the next wait.
                Thread.interrupted();// clear the interrupt flag
            }catch(Throwable ex){}

            // a failing attempt is not repeated; its error goes to onError
            boolean tryAgain=false;
            try{
                tryAgain=shouldRetry();
                error=null;
            }catch(Throwable ex){
                error=ex;
            }
            
            // A retry skips the state update, the hooks and the wait, and resets both counters so
            // the next quiet period starts with a drain and the shortest delay.
            if(tryAgain){
                warmup=true;
                tries=0;
                ilruTries=0;
            }else{
                stateCode.set(nextStg);
                if(nextStg==5)//ended
                    setName(threadName.concat("-end"));

                if(error!=null){
                    try{
                        onError(error);
                    }catch(Throwable ex){
                    }
                }//error
                
                // Runs once, after a streak of retries ends and just before the first wait.
                if(warmup){
                    warmup=false;
                    tries=0;
                    try{
                        onAttemptBegin();
                    }catch(Throwable ex){
                    }
                }//warmup
                
                 switch(nextStg){//if execNext
                 case 1://started
                     isLive=true;
                     try{
                         // The first wait after start or warmup drains permits released during the
                         // work instead of taking one, so another pass runs at once; later waits
                         // block until releasePermit or a stop request.
                         if(isEvict && tries<=0){
                             permits.drainPermits();
                             tries++;
                         }else
                             permits.acquire();
                     }catch(Throwable ex){
                     }//InterruptedException
                     break;
                 case 2://idle
                     isLive=true;
                     try{
                         
                         if(isEvict && tries<=0){
                             permits.drainPermits();
                             tries++;
                         }else{
                            // Example with the default table: consecutive timeouts wait 5, 25,
                            // 100, 700 ms and so on, and stay at 1800000 ms once the index reaches
                            // the last slot; any acquired permit resets the next wait to 5 ms.
                            boolean locked=permits.tryAcquire(delays[ilruTries], TimeUnit.MILLISECONDS);
                            if(locked)
                                ilruTries=0;
                            else
                                ilruTries=Math.min(ilruTries+1, delays.length-1);//overflow
                         }
                     }catch(Throwable ex){
                     }//InterruptedException
                     break;
                 case 5://ended
                     isLive=false;
                     break;
                 default:
                     isLive=true;
                     break;
                 }//switch stage
             }//execNext
            }//while
            // Marks the thread finished for getStateCode callers once the loop exits.
            stateCode.set(5);//ended
            setName(threadName.concat("-gc"));
    }// run


}//class
