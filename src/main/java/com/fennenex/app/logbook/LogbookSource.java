/*
 * Empty marker interface; LogbookLayout2 casts the object it receives to LogbookLayout to load
 * entries.
 */
package com.fennenex.app.logbook;

public abstract interface LogbookSource {

}
