/*
 * Model for converting a legacy URL to a modern one. It adds an isServer flag and a deprecated
 * device API key to the base fields and uses method type GET_MODERN_URL_FROM_LEGACY_URL. Both
 * extras feed equals through getAdditionalParams and hashCode through getHashCodeArgs, each built
 * on first use and then cached. toJson extends the base JSON but reports the key only as null or
 * not null.
 */
package com.me.fdaaa.mdm;

import com.me.dmj.core.serialize.ByteSerial;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

public final class GetModernUrlFromLegacyUrlModel extends FileDwnldIoModel
{

   @ByteSerial(id=1)
   private final Boolean isServer;

   @Deprecated
   @ByteSerial(id=2)
   private final String deviceApiKey;

   /**
    * Caches for getAdditionalParams and getHashCodeArgs; they stay valid for the object's life
    * because both of their inputs are final.
    */
   private String additionalParams;

   private ArrayList<Object> hashCodeArgs;

   private GetModernUrlFromLegacyUrlModel(final Builder builder)
   {
      super(builder, FdaaaMdmUtil.MdmFileDwnldGenMethodType.GET_MODERN_URL_FROM_LEGACY_URL);
      // A null builder, as for the default instance, leaves both extras null.
      this.isServer = (builder!=null) ? builder.isServer : null;
      this.deviceApiKey = (builder!=null) ? builder.deviceApiKey : null;
      additionalParams=null;
      hashCodeArgs=null;
   }

   private GetModernUrlFromLegacyUrlModel()
   {
      this(null);
   }

   private static final GetModernUrlFromLegacyUrlModel DEFAULT_INSTANCE=new GetModernUrlFromLegacyUrlModel(null);

   public static Builder newBuilder()
   {
      return DEFAULT_INSTANCE.toBuilder();
   }

   public static Builder newBuilder(final FileDwnldIoModel.Builder builder)
   {
      return DEFAULT_INSTANCE.toBuilder(builder);
   }

   @Override
   public Builder toBuilder()
   {
      return new Builder(getInput(), getOutput(), getMatchers(), isServer, deviceApiKey);
   }

   /**
    * Base fields come from the given builder, but isServer and deviceApiKey come from this
    * instance. Through newBuilder(builder) that instance is the default one, so both start null.
    */
   public Builder toBuilder(final FileDwnldIoModel.Builder builder)
   {
      return new Builder(builder.getInput(), builder.getOutput(), builder.getMatchers(), isServer, deviceApiKey);
   }

   public static class Builder extends FileDwnldIoModel.Builder
   {
      private Boolean isServer;

      @Deprecated
      private String deviceApiKey;

      private Builder(final String input, final String output, final List<FileDwnldMatchModel> matchers, final Boolean isServer, final String deviceApiKey)
      {
         super(input, output, matchers);
         this.isServer=isServer;
         this.deviceApiKey=deviceApiKey;
      }

      public Boolean getServer()
      {
         return isServer;
      }

      public String getDeviceApiKey()
      {
         return deviceApiKey;
      }

      public Builder setServer(final Boolean isServer)
      {
         this.isServer=isServer;
         return this;
      }

      @Deprecated
      public Builder setDeviceApiKey(final String deviceApiKey)
      {
         this.deviceApiKey=deviceApiKey;
         return this;
      }

      @Override
      public GetModernUrlFromLegacyUrlModel build()
      {
         return new GetModernUrlFromLegacyUrlModel(this);
      }

   }

   public Boolean getServer()
   {
      return isServer;
   }

   @Deprecated
   public String getDeviceApiKey()
   {
      return deviceApiKey;
   }

   @Override
   public String getAdditionalParams()
   {
      // Joins the two values with '|', writing a null as "null"; isServer true with no key gives
      // "true|null".
      if(additionalParams==null) {
         final StringBuilder additionalParamsBuilder=new StringBuilder();
         additionalParamsBuilder.append(isServer);
         additionalParamsBuilder.append("|"); //NO I18N
         additionalParamsBuilder.append(deviceApiKey);
         additionalParams=additionalParamsBuilder.toString();
      }
      return additionalParams;
   }

   @Override
   protected ArrayList<Object> getHashCodeArgs()
   {
      if(hashCodeArgs==null) {
         // Appended after the base fields in hashCode, isServer before the key; a null counts as 0
         // there.
         hashCodeArgs=new ArrayList<>(Arrays.asList(isServer, deviceApiKey));
      }
      return hashCodeArgs;
   }

   @Override
   public final JSONObject toJson()
   {
      final JSONObject jsonObject = super.toJson();
      jsonObject.put("isServer", isServer); //NO I18N
      // Holds null until getAdditionalParams has run, for example via equals; the key in it is
      // masked as below.
      jsonObject.put("additionalParams", (additionalParams==null)?null:(isServer+"|"+((deviceApiKey==null)?"null":"not null"))); //NO I18N
      // Only whether a key is present is written, so its value never reaches toJson or toString.
      jsonObject.put("deviceApiKey", (deviceApiKey==null)?"null":"not null"); //No i18N
      return jsonObject;
   }

}
