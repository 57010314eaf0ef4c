/*
 * Authorizer base for the MDM module that runs the subclass's file-extension validation whenever
 * the module is set.
 */
package com.me.fdaaa.mdm;

import com.me.fdaaa.core.factory.FDAAAmoduleAPI;
import com.me.fdaaa.core.factory.FdAaaModuleType;
import com.me.fdaaa.core.serve.AsyncContextAuthorizer;

import javax.servlet.AsyncContext;

public abstract class MDMAsyncContextAuthorizer extends AsyncContextAuthorizer
{

   protected MDMAsyncContextAuthorizer(final FdAaaModuleType module, final AsyncContextAuthorizer asyncContextAuthorizer)
   {
      super(module, asyncContextAuthorizer);
   }

   public MDMAsyncContextAuthorizer(final FdAaaModuleType module, final Long loginId, final AsyncContext asyncContext, final Long requestedAt)
   {
      super(module, loginId, asyncContext, requestedAt);
   }

   protected abstract void validateFileExtensionBasedOnModule(final FDAAAMdmImpl mdmImpl);

   /**
    * Final so every subclass gets the check. The module from the superclass is cast to
    * FDAAAMdmImpl, passed to validateFileExtensionBasedOnModule, then returned; a module of
    * another class fails the cast with ClassCastException.
    */
   @Override
   final protected <T extends FDAAAmoduleAPI> T setModule(final FdAaaModuleType fdAaaModuleType)
   {
      final T fmImpl=super.setModule(fdAaaModuleType);
      validateFileExtensionBasedOnModule((FDAAAMdmImpl)fmImpl);
      return fmImpl;
   }

}
