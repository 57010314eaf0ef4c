// Stand-in for the server framework (not available from any registry): marks a method of a
// DmFactoryRegApi that returns a Map.Entry of factory key -> implementation class.
package com.me.dmj.core.factory;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface DmFactoryRegIdentifier {
}
