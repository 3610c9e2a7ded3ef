/*
 * Stand-in for the transit library's @BaseTransaction annotation. Not the real library.
 */
package com.valbevan.apm.transit.txn;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface BaseTransaction
{
	/**
	 * The transaction's flavor.
	 */
	String value();
}
