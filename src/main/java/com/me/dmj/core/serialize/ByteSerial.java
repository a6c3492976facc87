package com.me.dmj.core.serialize;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a field that SerializationUtil writes; id orders the fields of one class and must be
 * non-zero and unique in it. oneByteInt and unsigned shrink an int, or a String's length, to one
 * byte.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface ByteSerial {
	int id();
	boolean oneByteInt() default false;
	boolean unsigned() default false;
}
