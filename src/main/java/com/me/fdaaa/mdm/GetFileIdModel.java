/*
 * File-id variant of FileDwnldIoModel with method type GET_FILE_ID and no values beyond the base
 * fields, so its equals and hashCode rest on the shared fields alone.
 */
package com.me.fdaaa.mdm;

import java.util.ArrayList;
import java.util.List;

public final class GetFileIdModel extends FileDwnldIoModel
{

   private GetFileIdModel(final FileDwnldIoModel.Builder builder)
   {
      super(builder, FdaaaMdmUtil.MdmFileDwnldGenMethodType.GET_FILE_ID);
   }

   private GetFileIdModel()
   {
      this(null);
   }

   /**
    * Empty template behind newBuilder; its null builder leaves all base fields null.
    */
   private static final GetFileIdModel DEFAULT_INSTANCE=new GetFileIdModel(null);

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
      return new Builder(getInput(), getOutput(), getMatchers());
   }

   /**
    * Copies input, output and matchers from any base builder; timeStamp is not carried over and
    * starts at 0.
    */
   public Builder toBuilder(final FileDwnldIoModel.Builder builder)
   {
      return new Builder(builder.getInput(), builder.getOutput(), builder.getMatchers());
   }

   public static class Builder extends FileDwnldIoModel.Builder
   {
      private Builder(final String input, final String output, final List<FileDwnldMatchModel> matchers)
      {
         super(input, output, matchers);
      }

      @Override
      public GetFileIdModel build()
      {
         return new GetFileIdModel(this);
      }
   }

   /**
    * This model has no additional parameters, so two of them compare null with null here.
    */
   public String getAdditionalParams()
   {
      return null;
   }

   /**
    * Null tells the base hashCode to add nothing.
    */
   @Override
   protected ArrayList<Object> getHashCodeArgs()
   {
      return null;
   }

}
