package com.gartavan.dao.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
* Defines primary key.
* 
*/
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Id {
/**
* Allows to mark id column as auto-incremented. Default <code>false</code>.
*/
public boolean autoIncrement() default false;
}
