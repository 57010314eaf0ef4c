/*
 * Fixed set of regex types, each carrying a byte id (1 to 5, 8 and 9) that get maps back to its
 * constant.
 */
package com.me.fdaaa.mdm;

import com.me.dmj.core.serialize.Byter;

import java.io.IOException;

public enum MdmFileDwnldMatchRegex implements FileDwnldMatchRegexType
{
   LEGACY_FILE_DWNLD_CNTXT_MATCHER((byte) 1),
   MODERN_FILE_DWNLD_CNTXT_MATCHER((byte) 2),
   LEGACY_FILE_DWNLD_FULL_MATCHER((byte) 3),
   MODERN_FILE_DWNLD_FULL_MATCHER((byte) 4),
   UDID_APPENDER_MATCHER((byte) 5),
   LEGACY_FILE_DWNLD_TEMPLATE_MATCHER((byte) 8),
   MODERN_FILE_DWNLD_TEMPLATE_MATCHER((byte) 9),
   ;

   /**
    * Per-constant cache for byteObj; each constant exists once, so every user of it shares the
    * cached Byter.
    */
   private Byter byter;

   private final byte regexId;

   private MdmFileDwnldMatchRegex(final byte regexId)
   {
      this.regexId = regexId;
   }

   private MdmFileDwnldMatchRegex()
   {
      this((byte)-1);
   }

   @Override
   public byte getRegexId()
   {
      return regexId;
   }

   @Override
   public String getName()
   {
      // Returns the constant's declared name, for example UDID_APPENDER_MATCHER.
      return this.name();
   }

   @Override
   public final Byter byteObj() throws IOException
   {
      if(byter==null) {
         byter=FileDwnldMatchRegexType.super.byteObj();
      }
      return byter;
   }

   /**
    * Linear search over values(); an id with no constant, such as 6, returns null.
    */
   public static MdmFileDwnldMatchRegex get(byte regexId)
   {
      final MdmFileDwnldMatchRegex [] values=values();
      final int limit=values.length;
      for(int i=0 ; i<limit ; ++i) {
         if(values[i].regexId==regexId) {
            return values[i];
         }
      }
      return null;
   }
}
