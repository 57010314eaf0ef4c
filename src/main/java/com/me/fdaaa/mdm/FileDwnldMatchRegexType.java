/*
 * Contract for a regex type identified by a byte id; by default, its strictness setting for any
 * class is that id.
 */
package com.me.fdaaa.mdm;

import com.me.dmj.core.serialize.ByteAble;
import com.me.fdaaa.core.factory.FdaaaFactoryProvider;

public interface FileDwnldMatchRegexType extends ByteAble
{
   byte getRegexId();
   String getName();
   default byte getStrictnessConfig(Class<? extends ByteAble> clazz)
   {
      return getRegexId();
   }
   /**
    * Resolves the class from the environment's instance for that id.
    */
   static Class<? extends FileDwnldMatchRegexType> getImpl(byte regexId)
   {
      final FileDwnldMatchRegexType fdmr=((FdAaaMdmEnvImpl)FdaaaFactoryProvider.getFdEnv()).getFileDwnldMatchRegexType(regexId);
      return fdmr.getClass();
   }
}
