/*
 * Base class for decoders that DecodeHandler instantiates per attempt, with hooks that default to
 * no text or no action. runDecode binds the instance to its handler and task; only a bound decoder
 * can start further decodes or report failure, and reportFailure does nothing otherwise. Default
 * createError returns the shared exception, so a run counts as success only when a subclass
 * returns null from it.
 */
package com.htc.decode;

import java.util.LinkedList;

public class Decoder {
	private DecodeTask task;
	private DecodeHandler handler;

	public Decoder() {
	}
	
	public String getTag() {
		return null;
	}
	
	public Throwable createError(Object input) {
		return getException();
	}

	public void reportFailure(LinkedList<?> pending, Throwable error) {
		notifyFailure(pending, error);
	}
	
	public void onDecodeFailed(long id, LinkedList<?> pending, Throwable error) {
	}
	
	public DecodeException getException() {
		return newException();
	}	
	
	public long decodeList(LinkedList<Class<? extends Decoder>> classes,
			Object input, boolean debug) {
		return dispatchList(classes, input, debug);
	}
	
	public long decodeClass(Class<? extends Decoder> decoderClass,
			Object input, boolean debug) {
		return dispatch(decoderClass, input, debug);
	}
	
	public String describe(Object input) {
		return null;
	}

	public String describeFailure(Object input,
			LinkedList<?> pending, Throwable error) {
		return null;
	}

	/**
	 * Builds a fresh handler per call and runs the task with no owning decoder, so no failure
	 * callbacks fire; returns the first decoder instance created, or null.
	 */
	public static Object decodeSingle(Class<? extends Decoder> decoderClass,
			Object input, boolean synchronous, String logTag, boolean debug) {
		return decodeSync(decoderClass, input, synchronous, logTag, debug);
	}
	
	/**
	 * Called by runLoop; a thrown exception is treated like a returned error.
	 */
	Throwable runDecode(DecodeHandler handler, DecodeTask task) {
		this.handler = handler;
		this.task = task;
		Throwable result = createError(task.input);
		
		return result;
	}
	
	/**
	 * Throws IllegalArgumentException unless runDecode has bound a handler.
	 */
	private long dispatch(Class<? extends Decoder> decoderClass,
			Object input, boolean debug) {
		long id;
		if (handler != null) {
			id = handler.enqueue(this, decoderClass, input, debug);
		} else {
			throw new IllegalArgumentException();
		}
		return id;
	}
	
	private long dispatchList(
			LinkedList<Class<? extends Decoder>> decoderClasses,
			Object input, boolean debug) {
		long id;
		if (handler != null) {
			id = handler.enqueueList(this, decoderClasses, input, debug);
		} else {
			throw new IllegalArgumentException();			
		}
		return id;
	}
	
	private void notifyFailure(LinkedList<?> pending, Throwable error) {
		if (handler != null) {
			handler.fail(task, pending, error);
		}
	}
	
	/**
	 * Unbound decoders get a new exception per call; bound ones share the handler's.
	 */
	private DecodeException newException() {
		return (handler != null) ? handler.exception : new DecodeException();
	}
	
	private static Object decodeSync(Class<? extends Decoder> decoderClass,
			Object input, boolean synchronous, String logTag, boolean debug) {
		DecodeHandler handler;	
		Object result = null;

		if (decoderClass != null && Decoder.class.isAssignableFrom(decoderClass)) {
			LinkedList<Class<? extends Decoder>> decoderClasses = new LinkedList<Class<? extends Decoder>>();
			decoderClasses.add(decoderClass);

			handler = new DecodeHandler();
			handler.init(synchronous, logTag);
			result = handler.runLoop(handler.obtainTask(null, decoderClasses, input, debug), true);
		} else {
			throw new IllegalArgumentException();
		}
		return result;
	}

}
