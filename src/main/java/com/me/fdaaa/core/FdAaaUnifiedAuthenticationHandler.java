/*
 * Decides for each incoming request whether one of the environment's modules claims the request
 * URI. On a match the result is stored as a request attribute under FDAAA_MODULE_SR.
 * authentication checks batched mode first and then calls matchModule with the request's URI,
 * method and "type" parameter; it returns true only on a match. authorization always returns true.
 * One instance, created on the first getInstance call, is shared.
 */
package com.me.fdaaa.core;

import com.adventnet.iam.security.SecurityRequestWrapper;
import com.adventnet.iam.security.SecurityUtil;
import com.me.dmj.core.util.DmjUtil;
import com.me.ems.framework.common.factory.UnifiedAuthenticationService;
import com.me.fdaaa.core.factory.FdAaaModuleType;
import com.me.fdaaa.core.factory.FdaaaCoreModule;
import com.me.fdaaa.core.factory.FdaaaFactoryProvider;

import java.io.File;
import java.text.MessageFormat;
import java.util.logging.Level;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import static com.me.fdaaa.core.FDAAAutil.REGEX_LOGGER;

public class FdAaaUnifiedAuthenticationHandler implements UnifiedAuthenticationService {


    private static FdAaaUnifiedAuthenticationHandler fdAaaUnifiedAuthenticationHandler = null;

    private FdAaaUnifiedAuthenticationHandler() {

    }

    public static FdAaaUnifiedAuthenticationHandler getInstance() {
        if (fdAaaUnifiedAuthenticationHandler == null) {
            fdAaaUnifiedAuthenticationHandler = new FdAaaUnifiedAuthenticationHandler();
        }
        return fdAaaUnifiedAuthenticationHandler;
    }


    public void init() {
    }

    /**
     * A null pattern never matches. matches() requires the whole URI to fit the pattern, not just
     * part of it. Only hits are logged.
     */
    private boolean isAuthApplicable(final Pattern pattern, String srwRequestUri) {
        boolean matched = false;
        try {
            if (pattern != null) {
                matched = pattern.matcher(srwRequestUri).matches();
            }
        } finally {
            if (matched) {
                REGEX_LOGGER.log(Level.INFO, "srwRequestUri:{0} matched for pattern:{1}", new Object[]{srwRequestUri, pattern}); //No i18n
            }
        }
        return matched;
    }

    //<editor-fold defaultstate="collapsed" desc="matchModule">
    public FdaaaModuleSearchResult matchModule(String srwRequestUri, String method, String typeParam) {
        FdaaaModuleSearchResult fmsr = null;
        try {
            // Turns platform separators into "/", and the next step adds a leading "/"; on Windows
            // "files\a.txt" becomes "/files/a.txt".
            srwRequestUri = srwRequestUri.replace(File.separator, "/");
            srwRequestUri = srwRequestUri.startsWith("/") ? srwRequestUri : MessageFormat.format("/{0}", srwRequestUri); //No i18n
            REGEX_LOGGER.log(Level.INFO, "matching module search for:{0}, method:{1}, typeParam:{2}", new Object[]{srwRequestUri, method, typeParam}); //No i18n
            // A null or empty method asks the environment for its module list with
            // forUnifiedFilter set to false.
            boolean forUnifiedFilter = true;
            if (DmjUtil.isStringEmpty(method)) {
                forUnifiedFilter = false;
            }
            final FdAaaModuleType[] modules = FdaaaFactoryProvider.getFdEnv().getModules(forUnifiedFilter);
            if (modules != null) {

                // The loop never breaks, so if several modules match, the last one wins. For each
                // module the tests run in order: non-app-server pattern, app-server pattern,
                // custom check; the first test that hits decides for that module.
                for (FdAaaModuleType module : modules) {
                    if (module != null) {
                        if (isAuthApplicable(module.getNonAppServerPattern(), srwRequestUri)) {
                            // For the generic module, a non-app-server match also needs the
                            // environment's method and type check. If that check fails, nothing is
                            // recorded and the app-server pattern is not tried for this module.
                            if (module.equals(FdaaaCoreModule.GENERIC_MODULE) && !FdaaaFactoryProvider.getFdEnv().isMethodAndParamCheckPassForNonAppServerPattern(method, typeParam)) {
                                REGEX_LOGGER.log(Level.INFO, "despite module match:{0}, method:{1} and typeParam:{2} check have not", new Object[]{srwRequestUri, method, typeParam});
                            } else {
                                fmsr = new FdaaaModuleSearchResult(srwRequestUri, module, false);
                            }
                        } else if (isAuthApplicable(module.getAppServerPattern(), srwRequestUri)) {
                            fmsr = new FdaaaModuleSearchResult(srwRequestUri, module, true);
                        } else if (module.doCustomCheck(srwRequestUri)) {
                            // A custom-check hit is served from the app server only when the URI
                            // ends in "manifest.plist".
                            fmsr = new FdaaaModuleSearchResult(srwRequestUri, module, srwRequestUri.endsWith("manifest.plist"));
                        }
                    }else{
                        REGEX_LOGGER.log(Level.WARNING, "modulesLen:{0}, module is null", modules.length); //No i18n
                    }
                }
            }else{
                REGEX_LOGGER.log(Level.WARNING, "modules is null"); //No i18n
            }
        } finally {
            // Logs the outcome in every case, including "null" when nothing matched.
            REGEX_LOGGER.log(Level.INFO, "fmsr : {0}", String.valueOf(fmsr)); //No i18n
        }
        return fmsr;
    }
    //</editor-fold>

    //returns true and stores the search result as request attribute when the request matches an fdaaa module
    public boolean authentication(final HttpServletRequest httpServletRequest, final HttpServletResponse httpServletResponse) {
        try {
            // With batched mode off, no matching is tried and the request is not claimed.
            if (!FdaaaFactoryProvider.getFdEnv().isBatchedModeOn()) {
                return false;
            }
            final SecurityRequestWrapper srw = DmjUtil.getInstance().getSecurityRequestWrapper(httpServletRequest);
            final String srwRequestUri = SecurityUtil.getRequestURI(srw);
            final String method = httpServletRequest.getMethod();
            final FdaaaModuleSearchResult result = matchModule(srwRequestUri, method, httpServletRequest.getParameter("type"));
            if (result == null) {
                return false;
            }
            httpServletRequest.setAttribute(FdAaaConstants.FDAAA_MODULE_SR, result);
            return true;
        } catch (Exception e) {
            REGEX_LOGGER.log(Level.WARNING, "exception in matching module for the request uri .. this will result an un-necessary additional authentication", e);//No i18n
            return false;
        }
    }

    public boolean authorization(final HttpServletRequest httpServletRequest, final HttpServletResponse httpServletResponse) {
        return true;
    }

}
