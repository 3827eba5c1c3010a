/*
 * Type-level marker with SOURCE retention that carries one Port value. It is discarded at compile
 * time.
 */
package com.belrinex.BioRes.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.SOURCE)
@Target({ ElementType.TYPE }) 
public @interface Ported {
	public Port value();
}
