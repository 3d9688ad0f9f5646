/*
 * Extends Async with two blocking entry points, plus default helpers that build a fork-join pool
 * on PropagationAdvice's fork-join thread factory and open a structured task scope.
 */
package org.quarevik.core.concurrent;

import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.StructuredTaskScope;
import java.util.stream.Stream;

import org.quarevik.core.aspects.PropagationAdvice;

public interface AllAsynced extends Async{
	
	void blockOnSingleThreaded(Runnable r);
	
	void blockOnAsync(Runnable r);	
	
	default ForkJoinPool mkPool(int numThreads) {
		return new ForkJoinPool(numThreads, PropagationAdvice.getForkJoinThreadFactory(), null, false);
	}
	
	/**
	 * The joiner makes join throw if any forked subtask fails; otherwise join returns a stream of
	 * the subtasks.
	 */
	default <T> StructuredTaskScope<T, Stream<StructuredTaskScope.Subtask<T>>> openScope(){
		// forked subtasks use the propagating thread factory
		return StructuredTaskScope.open(
				StructuredTaskScope.Joiner.<T>allSuccessfulOrThrow(),cf -> cf
                .withThreadFactory(PropagationAdvice.getThreadFactory()));

	}

}
