/*
 * Immutable record of a match count and a regex type, created only through its Builder and used as
 * an entry in FileDwnldIoModel's matchers list. newBuilder starts every builder from count 0 and
 * no regex type. equals compares both fields, and hashCode computes its value once from the same
 * two fields and keeps it. The byte form from ByteAble is likewise built once and cached.
 */
package com.me.fdaaa.mdm;

import com.adventnet.sym.server.mdm.util.MDMUtil;
import com.me.dmj.core.serialize.ByteAble;
import com.me.dmj.core.serialize.ByteSerial;
import com.me.dmj.core.serialize.Byter;
import com.me.dmj.core.serialize.JsonType;

import java.io.IOException;
import java.util.Objects;

import org.json.JSONObject;

public final class FileDwnldMatchModel implements ByteAble, JsonType
{
   private Byter byter = null;

   /**
    * Cached hash; -1 means not yet computed.
    */
   private int hashcode = -1;

   @ByteSerial(id=1)
   private final int matchCount;

   @ByteSerial(id=2)
   private final FileDwnldMatchRegexType matchRegexType;

   private FileDwnldMatchModel(final int matchCount, final FileDwnldMatchRegexType matchRegexType)
   {
      this.matchCount = matchCount;
      this.matchRegexType = matchRegexType;
   }

   private FileDwnldMatchModel()
   {
      this(-1, null);
   }

   /**
    * Template whose toBuilder seeds every newBuilder with count 0 and no regex type.
    */
   private static final FileDwnldMatchModel DEFAULT_INSTANCE=new FileDwnldMatchModel(0, null);

   public static Builder newBuilder()
   {
      return DEFAULT_INSTANCE.toBuilder();
   }

   /**
    * Creates a builder holding this instance's values, so a changed copy can be built without
    * touching the original.
    */
   public Builder toBuilder()
   {
      return new Builder(matchCount, matchRegexType);
   }

   public static class Builder
   {
      private int matchCount;
      private FileDwnldMatchRegexType matchRegexType;

      private Builder(final int matchCount, final FileDwnldMatchRegexType matchRegexType)
      {
         this.matchCount=matchCount;
         this.matchRegexType=matchRegexType;
      }

      public Builder setMatchCount(final int matchCount)
      {
         this.matchCount=matchCount;
         return this;
      }

      public Builder setMatchRegexType(final FileDwnldMatchRegexType matchRegexType)
      {
         this.matchRegexType=matchRegexType;
         return this;
      }

      public FileDwnldMatchModel build()
      {
         // No validation: any count and a null regex type are accepted.
         return new FileDwnldMatchModel(matchCount, matchRegexType);
      }
   }

   @Override
   public String toString()
   {
      return MDMUtil.getPrettyJSON(toJson());
   }

   @Override
   public JSONObject toJson()
   {
      final JSONObject jsonObject = new JSONObject();
      jsonObject.put("matchCount", matchCount); //NO I18N
      jsonObject.put("matchRegexType", matchRegexType); //NO I18N
      return jsonObject;
   }

   @Override
   public Byter byteObj() throws IOException
   {
      if(byter==null) {
         byter=ByteAble.super.byteObj();
      }
      return byter;
   }

   @Override
   public boolean equals(Object obj)
   {
      if(this==obj) {
         return true;
      } else if(obj instanceof FileDwnldMatchModel) {
         FileDwnldMatchModel fdmmObj=(FileDwnldMatchModel)obj;
         // A null matchRegexType equals only another null one.
         if(matchCount==fdmmObj.matchCount && Objects.equals(matchRegexType, fdmmObj.matchRegexType)) {
            return true;
         }
      }
      return false;
   }

   /**
    * Nested arrays are hashed recursively; a null element counts as 0.
    */
   private int getHashCode(Object[] args)
   {
      // Start at 1, and for each argument multiply by 31 and add its hash. For matchCount 3 and a
      // null type: 1*31+3 = 34, then 34*31+0 = 1054.
      int result=1, prime=31;
      for(Object arg: args) {
         int hashCode;
         if(arg instanceof Object[]) {
            hashCode=getHashCode((Object[])arg);
         } else {
            hashCode=(arg==null)?0:arg.hashCode();
         }
         result=(prime*result)+hashCode;
      }
      return result;
   }

   @Override
   public int hashCode()
   {
      // Both fields are final, so a hash computed once stays correct for the object's life.
      if(hashcode==-1) {
         hashcode=getHashCode(new Object[]{matchCount, matchRegexType});
      }
      return hashcode;
   }
}
