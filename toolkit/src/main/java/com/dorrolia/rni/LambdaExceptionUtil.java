/*
 * Functional interfaces shaped like Function and BiFunction, but whose apply may throw checked
 * exceptions, so that lambdas declaring one or three exception types can be passed where a plain
 * function type would not compile.
 */
package com.dorrolia.rni;

/**
 * Lambda function that allows exception returns.
 */
public final class LambdaExceptionUtil {

	@FunctionalInterface
	public static interface FunctionWithException<T, R, E extends Exception> {
		R apply(T t) throws E;
	}

	@FunctionalInterface
	public static interface BiFunctionWithTriExceptions<T, U, R, E1 extends Exception, E2 extends Exception, E3 extends Exception> {
		R apply(T t, U u) throws E1, E2, E3;
	}
	
	@FunctionalInterface
	public static interface TriFunctionWithException<T, U, V, R, E extends Exception> {
		R apply(T t, U u, V v) throws E;
	}	

	@FunctionalInterface
	public static interface TriFunctionWithTriExceptions<T, U, V, R, E1 extends Exception, E2 extends Exception, E3 extends Exception> {
		R apply(T t, U u, V v) throws E1, E2, E3;
	}
	
}
