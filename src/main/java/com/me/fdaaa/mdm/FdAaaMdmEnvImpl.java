/*
 * Resolves byte codes to the MDM file-download generation-method and match-regex types by
 * delegating to the MDM lookup tables, as defaults of the environment API.
 */
package com.me.fdaaa.mdm;

import com.me.fdaaa.core.GroupingKey;
import com.me.fdaaa.core.factory.FdAaaEnvAPI;
import com.me.fdaaa.core.serve.AsyncContextAuthorizer;

public interface FdAaaMdmEnvImpl<T extends AsyncContextAuthorizer, U extends MDMAsyncContextAuthorizer, V extends GroupingKey> extends FdAaaEnvAPI<T, U, V> {

    default FileDwnldGenMethodType getFileDwnldGenMethodType(byte type) {
        return FdaaaMdmUtil.MdmFileDwnldGenMethodType.get(type);
    }

    default FileDwnldMatchRegexType getFileDwnldMatchRegexType(byte regexId) {
        return MdmFileDwnldMatchRegex.get(regexId);
    }
}
