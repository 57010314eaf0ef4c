/*
 * Callback pair: collect receives each model, and stopCollection ends collecting.
 */
package com.me.fdaaa.mdm;

public interface IoCollector<T extends FileDwnldIoModel>
{
   void collect(T t);
   void stopCollection();
}
