/*
 * Abstract model of a file-download input/output pair with final fields: an input string, an
 * output rewritten from the builder's output, a timestamp, a list of match records and a
 * generation method type supplied by the subclass. Each subclass has a Builder subtype whose build
 * passes itself to the protected constructor, which copies the values and runs sanitizeOutput.
 * equals and hashCode are final here and combine the shared fields with values each subclass
 * supplies through getAdditionalParams and getHashCodeArgs. The model is also exposed as JSON,
 * which toString pretty-prints, and as a cached byte form through ByteAble.
 */
package com.me.fdaaa.mdm;

import com.me.dmj.core.serialize.ByteAble;
import com.me.dmj.core.serialize.ByteSerial;
import com.me.dmj.core.serialize.Byter;
import com.me.dmj.core.serialize.JsonType;
import com.me.dmj.core.util.DmjUtil;
import com.me.fdaaa.core.FDAAAutil;
import com.me.fdaaa.core.factory.FdaaaFactoryProvider;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.logging.Level;

import org.json.JSONObject;

public abstract class FileDwnldIoModel implements ByteAble, JsonType
{

   /**
    * Cached result of byteObj; null until the first call, after which the same Byter is returned.
    */
   private Byter byter = null;

   @ByteSerial(id=1)
   private final String input;

   @ByteSerial(id=2)
   private final String output;

   @ByteSerial(id=3)
   private final long timeStamp;

   @ByteSerial(id=4)
   private final List<FileDwnldMatchModel> matchers;

   @ByteSerial(id=5)
   private final FileDwnldGenMethodType fileDwnldGenMethodType;

   /**
    * A null builder, as the subclasses' default instances use, leaves input, output and matchers
    * null and timeStamp -1. The output line must follow the input line because sanitizeOutput
    * reads the input field.
    */
   protected FileDwnldIoModel(final Builder builder, FileDwnldGenMethodType fileDwnldGenMethodType)
   {
      this.input = (builder!=null) ? builder.input : null;
      this.output = sanitizeOutput(builder);
      this.timeStamp = (builder!=null) ? builder.timeStamp : -1;
      this.matchers = (builder!=null) ? builder.matchers : null;
      this.fileDwnldGenMethodType=fileDwnldGenMethodType;
   }
   
   private FileDwnldIoModel()
   {
      this(null, null);
   }

   /**
    * Returns the builder's output unchanged unless output and input are both non-null and differ.
    * Otherwise it rebuilds the output character by character: a '/' opens a check window, and a
    * '?' or a non-adjacent pair of '%' closes it. An '&' inside the window may get a '?' inserted
    * before it. For "a/b&c", '/' opens the window, and at '&' the environment, given the text
    * built so far "a/b", decides between "a/b?&c" and "a/b&c".
    */
   private String sanitizeOutput(Builder builder)
   {
      String output=(builder!=null) ? builder.output : null;
      if(output!=null && input!=null && !output.equals(input)) {
         char[] charAr=output.toCharArray();
         int curParamIndex=0;
         final int [] paramIndices = {-1,-1};
         boolean eurlCheckIp=false;
         final StringBuilder fullOutputBuilder=new StringBuilder();
         for (int i=0 ; i<charAr.length ; ++i) {
            char curChar=charAr[i];
            if(curChar=='/') { //No i18n
               eurlCheckIp=true;
            } else if(curChar=='?') {
               eurlCheckIp=false;
            } else if(curChar=='%') {
               if(eurlCheckIp) {
                  paramIndices[curParamIndex]=i;
                  // Two '%' that are not adjacent, for example at 4 and 7, close the check;
                  // adjacent ones, 4 and 5, leave it open with the second as the new first.
                  if(++curParamIndex==2 && (paramIndices[1]-paramIndices[0])>1) {
                     curParamIndex=0;
                     Arrays.fill(paramIndices, -1);
                     eurlCheckIp=false;
                  } else if(curParamIndex==2) {
                     paramIndices[0]=paramIndices[1];
                     curParamIndex=1;
                  }
               }
            } else if(curChar=='&' && eurlCheckIp) {
               boolean appendQ = FdaaaFactoryProvider.getFdEnv().isQparamTobeAppended(true, fullOutputBuilder);
               if(appendQ) {
                  fullOutputBuilder.append('?');
               }
               eurlCheckIp=false;
            }
            // Every character is kept, so the result differs from the input only by inserted '?'
            // characters.
            fullOutputBuilder.append(curChar);
         }
         output=fullOutputBuilder.toString();
      } else {
         FDAAAutil.REGEX_LOGGER.log(Level.INFO, "nothing to sanitize as output is null");
      }
      return output;
   }

   /**
    * Extra values appended to hashCode's inputs; null or an empty list adds nothing.
    */
   protected abstract ArrayList<Object> getHashCodeArgs();

   public abstract Builder toBuilder();

   public static class Builder {
      private String input;
      private String output;
      private long timeStamp;
      private List<FileDwnldMatchModel> matchers;

      /**
       * A null matchers list is replaced by a new empty one so addMatcher can always add to it.
       * timeStamp starts at 0 unless setTimeStamp is called.
       */
      protected Builder(final String input, final String output, List<FileDwnldMatchModel> matchers)
      {
         this.input=input;
         this.output=output;
         if(matchers==null) {
            matchers=new ArrayList<>();
         }
         this.matchers=matchers;
      }
      public String getInput()
      {
         return input;
      }
      public String getOutput()
      {
         return output;
      }
      public long getTimeStamp()
      {
         return timeStamp;
      }
      public List<FileDwnldMatchModel> getMatchers()
      {
         return matchers;
      }
      /**
       * Null is ignored, so setInput and setOutput can replace a value but never clear it.
       */
      public Builder setInput(final String input)
      {
         if(input!=null) {
            this.input=input;
         }
         return this;
      }
      public Builder setOutput(final String output)
      {
         if(output!=null) {
            this.output=output;
         }
         return this;
      }
      public Builder setTimeStamp(final long timeStamp)
      {
         this.timeStamp=timeStamp;
         return this;
      }
      /**
       * Converts the matcher's count and regex type into a new FileDwnldMatchModel and appends it;
       * a null matcher is skipped.
       */
      public Builder addMatcher(FdaaaMdmUtil.FileDwnldUrlMatcherApi matcher)
      {
         if(matcher!=null) {
            matchers.add(FileDwnldMatchModel.newBuilder().setMatchCount(matcher.getMatchCount()).setMatchRegexType(matcher.getMatchRegexType()).build());
         }
         return this;
      }

      public FileDwnldIoModel build() {
         return null;
      }

   }

   /**
    * Subclass-specific value compared by equals; two nulls count as equal.
    */
   public abstract String getAdditionalParams();

   public String getInput()
   {
      return input;
   }

   public String getOutput()
   {
      return output;
   }

   public long getTimeStamp()
   {
      return timeStamp;
   }

   public List<FileDwnldMatchModel> getMatchers()
   {
      return matchers;
   }

   public FileDwnldGenMethodType getFileDwnldGenMethodType()
   {
      return fileDwnldGenMethodType;
   }

   /**
    * Combines input, output, matchers, the method type and any subclass args: start at 1, and for
    * each value multiply by 31 and add its hash, with null counting as 0. timeStamp and
    * getAdditionalParams are not used. With all four base fields null and no extras, the result
    * goes 31, 961, 29791, then 923521.
    */
   @Override
   public final int hashCode()
   {
      final ArrayList<Object> args=new ArrayList<>(Arrays.asList(input, output, matchers, fileDwnldGenMethodType));
      final ArrayList<Object> additionalArgs=getHashCodeArgs();
      if(additionalArgs!=null && !additionalArgs.isEmpty()) {
         args.addAll(additionalArgs);
      }
      int result=1, prime=31;
      for(Object arg: args) {
         int hashCode=(arg==null)?0:arg.hashCode();
         result=(prime*result)+hashCode;
      }
      return result;
   }

   @Override
   public final boolean equals(Object obj)
   {
      if(this==obj) {
         return true;
      } else if(obj instanceof FileDwnldIoModel) {
         FileDwnldIoModel fdiomObj=(FileDwnldIoModel)obj;
         // Null fields compare equal only to null, as in hashCode; timeStamp is not compared.
         if(Objects.equals(input, fdiomObj.input) && Objects.equals(output, fdiomObj.output) && Objects.equals(matchers, fdiomObj.matchers) && Objects.equals(getAdditionalParams(), fdiomObj.getAdditionalParams()) && Objects.equals(fileDwnldGenMethodType, fdiomObj.fileDwnldGenMethodType)) {
            return true;
         }
      }
      return false;
   }

   @Override
   public JSONObject toJson()
   {
      final JSONObject jsonObject = new JSONObject();
      jsonObject.put("input", input);
      jsonObject.put("output", output);
      jsonObject.put("hashcode", hashCode());
      jsonObject.put("matchers", JsonType.toJsonAr(matchers));
      jsonObject.put("fileDwnldGenMethodType", fileDwnldGenMethodType);
      return jsonObject;
   }

   @Override
   public final String toString()
   {
      return DmjUtil.getPrettyJSON(toJson());
   }

   @Override
   public final Byter byteObj() throws IOException
   {
      if(byter==null) {
         byter=ByteAble.super.byteObj();
      }
      return byter;
   }
}
