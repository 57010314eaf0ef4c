/*
 * Defines a download-URL generation method, identified by a byte type, whose default process runs
 * a shared pipeline around the implementation's processFdiom. The pipeline logs the input,
 * normalizes placeholder order and the getmfiles path, and asks processFdiom for a
 * FileDwnldIoModel builder. It then builds the model, hands it to the FdaaaMdmUtil instance
 * through postProc, and returns the model's output. If no model comes out, the pre-processed input
 * string is returned instead.
 */
package com.me.fdaaa.mdm;

import com.me.dmj.core.serialize.ByteAble;
import com.me.fdaaa.core.FDAAAutil;
import com.me.fdaaa.core.factory.FdaaaFactoryProvider;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.logging.Level;

public interface FileDwnldGenMethodType extends ByteAble {

    byte getType();

    FileDwnldIoModel build(FileDwnldIoModel.Builder fdiombuilder);

    default String process(final FdaaaMdmUtil instance, String str, final Object... additionalParams) {
        FileDwnldIoModel fdiom = null;
        // Passing "{0}" as the second argument leaves a placeholder for secureLog: the result
        // reads ---X call start input:{0}---, where X is this type's string.
        String logMsg = MessageFormat.format("---{0} call start input:{1}---", this, "{0}");
        FdaaaMdmUtil.secureLog(FDAAAutil.REGEX_LOGGER, "FileDwnldGenMethodType", "processA1", logMsg, str);
        FdaaaMdmUtil.secureLog(FDAAAutil.REGEX_LOGGER, "FileDwnldGenMethodType", "processA2", "additionalParams:{0}", Arrays.toString(additionalParams));
        // Example: &service=mdm%authtoken%%deviceudid% becomes &service=mdm%deviceudid%%authtoken%
        // after the first replace, then %deviceudid%&service=mdm%authtoken% after the second, so
        // the order of these two calls matters.
        str = str.replace("%authtoken%%deviceudid%", "%deviceudid%%authtoken%");
        str = str.replace("&service=mdm%deviceudid%%authtoken%", "%deviceudid%&service=mdm%authtoken%");
        if (str.contains("api/v1/mdm/getmfiles/")) {
            FDAAAutil.LOGGER.log(Level.WARNING, "input contains getmfiles");
            FdaaaMdmUtil.secureLog(FDAAAutil.LOGGER, "FileDwnldGenMethodType", "processA00", "getmfiles present : {0}", str);
            str = str.replace("api/v1/mdm/getmfiles/", "api/v1/mdm/getmemdmfiles/");
            FdaaaMdmUtil.secureLog(FDAAAutil.LOGGER, "FileDwnldGenMethodType", "processA01", "getmemdmfiles conversion : {0}", str);
        }
        logMsg = MessageFormat.format("---{0} call start general pre-processed input:{1}---", this, "{0}");
        FdaaaMdmUtil.secureLog(FDAAAutil.REGEX_LOGGER, "FileDwnldGenMethodType", "general pre-processA1", logMsg, str);
        try {
            final FileDwnldIoModel.Builder fdiomB = processFdiom(instance, str, additionalParams);
            if (fdiomB != null) {
                fdiom = fdiomB.build();
                FdaaaMdmUtil.secureLog(FDAAAutil.REGEX_LOGGER, fdiom.getClass().getName(), "FileDwnldIoModel", "{0}", fdiom);
            }
        } catch (Exception e) {
            // Exceptions from processFdiom or build leave fdiom null, so the input is returned;
            // they are logged, not rethrown.
            FDAAAutil.REGEX_LOGGER.log(Level.SEVERE, null, e);
        } finally {
            postProc(instance, fdiom);
        }
        if (fdiom != null) {
            logMsg = MessageFormat.format("---{0} call end output:{1}---", this, "{0}");
            FdaaaMdmUtil.secureLog(FDAAAutil.REGEX_LOGGER, "FileDwnldGenMethodType", "processB1", logMsg, fdiom.getOutput());
            FdaaaMdmUtil.secureLog(FDAAAutil.REGEX_LOGGER, "FileDwnldGenMethodType", "processB2", "additionalParams:{0}", Arrays.toString(additionalParams));
            return fdiom.getOutput();
        }
        return str;
    }

    <T extends FileDwnldIoModel> FileDwnldIoModel.Builder processFdiom(FdaaaMdmUtil instance, String str, final Object[] additionalParams) throws Exception;

    default <T extends FileDwnldIoModel> void postProc(final FdaaaMdmUtil instance, final T fdiom) {
        // Nothing is collected unless there is both an instance and a model, so a null instance is
        // allowed.
        if (instance != null && fdiom != null) {
            instance.collect(fdiom);
        }
    }

    @Override
    default byte getStrictnessConfig(final Class<? extends ByteAble> clazz) {
        return getType();
    }

    static Class<? extends FileDwnldGenMethodType> getImpl(final byte type) {
        // The cast requires the current environment to implement FdAaaMdmEnvImpl; the class
        // returned is that of the looked-up instance.
        final FileDwnldGenMethodType fdmgmt = ((FdAaaMdmEnvImpl) FdaaaFactoryProvider.getFdEnv()).getFileDwnldGenMethodType(type);
        return fdmgmt.getClass();
    }
}
