/*
 * Logs a given stack trace now, optionally under a category, or builds trace text, either complete
 * or for the given ids and depth.
 */
package com.valbevan.fusionreactor.utils.api;

public interface IStackTraceSupplier {

	public void logStackTraceNow(String category, String stacktrace);

	public void logStackTraceNow(String stacktrace);

	public String getCompleteStackTrace();

	public String getStackTrace(long[] ids, int depth);

}
