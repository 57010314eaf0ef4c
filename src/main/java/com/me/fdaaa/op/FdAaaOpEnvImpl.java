/*
 * Narrows the core environment API so its first two type parameters share one authorizer type T,
 * with V as the grouping key.
 */
package com.me.fdaaa.op;

import com.me.fdaaa.core.FdAaaCoreEnvApi;
import com.me.fdaaa.core.GroupingKey;
import com.me.fdaaa.core.serve.AsyncContextAuthorizer;

public abstract class FdAaaOpEnvImpl<T extends AsyncContextAuthorizer, V extends GroupingKey>
    extends FdAaaCoreEnvApi<T, T, V> {

  public String getInternalRedirectPath(String requestPath) {
    throw new UnsupportedOperationException("not yet implemented");
  }

}
