/*
 * Lists the MDM modules that request URIs are routed to, each tying a factory key to an app-server
 * pattern and a non-app-server pattern. Only the app module has an app-server pattern, and it has
 * no non-app-server pattern; every other module has only the non-app-server one. The app module
 * can also be chosen through doCustomCheck, which accepts app repository URIs by file extension.
 * Migration is reported enabled for every module.
 */
package com.me.fdaaa.mdm;

import com.me.dmj.core.factory.DmFactoryKey;
import com.me.fdaaa.core.FDAAAutil;
import com.me.fdaaa.core.factory.FdAaaModuleType;
import com.me.fdaaa.mdm.app.FDAAAmdmAppImpl;

import java.util.logging.Level;
import java.util.regex.Pattern;

public enum FdAaaMdmModule implements FdAaaModuleType {
    /**
     * Patterns are case-sensitive, so the /MDM/ or /mdm/ prefix of each must match the request as
     * written; the digit groups capture numeric ids.
     */
    MDM_DOC_IMPL(FdAaaMdmFactoryKeys.MDM_DOC_API, null,Pattern.compile("^(/MDM/docrepository/(\\d+)/(\\d+)\\.cms)$")),
    /**
     * This pattern is unanchored and its dot matches any character, so any URI containing
     * manifest.plist, or manifest followed by any one character and then plist, matches.
     */
    MDM_APP_IMPL(FdAaaMdmFactoryKeys.MDM_APP_API, Pattern.compile("manifest.plist"),null),
    /**
     * The lookahead rejects a file name containing alert, prompt, script, confirm or void followed
     * by a parenthesis, question mark or backtick.
     */
    MDM_APP_ICON_IMPL(FdAaaMdmFactoryKeys.MDM_APPICON_API, null,Pattern.compile("^(/MDM/apprepository/(\\d+)/appupload/(\\d+)/(\\d+)/((?!.*((alert)|(prompt)|(script)|(confirm)|(void))[()\\?`])[a-zA-Z0-9_\\-():.,~@*\\s]+)\\.(PNG|png|xcf|raw|webp|jxl|bmp|xbmf|jpeg|JPEG|pct|psp|jpg|JPG|pjp|pjpeg|jfif|svg|jpe|svgz|ico|tiff|tif|drw|ai|gif))$")),
    MDM_KIOSK_IMG_IMPL(FdAaaMdmFactoryKeys.MDM_KIOSK_API, null,Pattern.compile("^(/mdm/kiosk/(\\d+)/(\\d+)\\.(PNG|png|xcf|raw|webp|jxl|bmp|xbmf|jpeg|JPEG|pct|psp|jpg|JPG|pjp|pjpeg|jfif|svg|jpe|svgz|ico|tiff|tif|drw|ai|gif))$")),
    MDM_REBRAND_IMG_IMPL(FdAaaMdmFactoryKeys.MDM_AGENTREBRAND_API, null,Pattern.compile("^(/MDM/agentrebranding/(\\d+)/(\\d+)\\.(PNG|png|xcf|raw|webp|jxl|bmp|xbmf|jpeg|JPEG|pct|psp|jpg|JPG|pjp|pjpeg|jfif|svg|jpe|svgz|ico|tiff|tif|drw|ai|gif))$")),
    MDM_WEB_CLIP_IMG_IMPL(FdAaaMdmFactoryKeys.MDM_WEBCLIPS_API, null,Pattern.compile("^(/mdm/webclips/(\\d+)/(\\d+)\\.(PNG|png|xcf|raw|webp|jxl|bmp|xbmf|jpeg|JPEG|pct|psp|jpg|JPG|pjp|pjpeg|jfif|svg|jpe|svgz|ico|tiff|tif|drw|ai|gif))$")),
    MDM_ASSET_TAG_IMG_IMPL(FdAaaMdmFactoryKeys.MDM_ASSETTAG_API, null,Pattern.compile("^(/mdm/wallpaper/(\\d+)/(defaultLockscreen|default|lock|home)\\.ioswallpaper)$")),
    MDM_WALLPAPER_IMG_IMPL(FdAaaMdmFactoryKeys.MDM_WALLPAPER_API, null,Pattern.compile("^(/mdm/wallpaper/(\\d+)/(\\d+)\\.(PNG|png|xcf|raw|webp|jxl|bmp|xbmf|jpeg|JPEG|pct|psp|jpg|JPG|pjp|pjpeg|jfif|svg|jpe|svgz|ico|tiff|tif|drw|ai|gif))$"))
    ;
    private final Pattern appServerPattern;
    private final Pattern nonAppServerPattern;
    private final DmFactoryKey<? extends FDAAAMdmImpl> key;
    FdAaaMdmModule(final DmFactoryKey<? extends FDAAAMdmImpl> key, final Pattern appServerPattern, final Pattern nonAppServerPattern) {
        this.key = key;
        this.appServerPattern = appServerPattern;
        this.nonAppServerPattern = nonAppServerPattern;
    }

    @Override
    public DmFactoryKey<?> getKey() {
        return key;
    }
    
    @Override
    public boolean isMigrationEnabled() {
        return true;
    }

    @Override
    public Pattern getAppServerPattern() {
        return appServerPattern;
    }

    @Override
    public Pattern getNonAppServerPattern() {
        return nonAppServerPattern;
    }
    /**
     * checks whether an app repository uri with an allowed extension belongs to the app module
     *
     * @param srwRequestUri
     * @return boolean true if the uri is handled by the app module
     */
    @Override
    public boolean doCustomCheck(String srwRequestUri) {
        if (equals(MDM_APP_IMPL) && srwRequestUri.contains("apprepository")) {
            // Takes the text after the last dot: /mdm/apprepository/1/app.ipa gives ipa. With no
            // dot, lastIndexOf is -1 and the whole URI is compared.
            String fileExtension = srwRequestUri.substring(srwRequestUri.lastIndexOf(".")+1); //No I18N
            if (FDAAAmdmAppImpl.APP_REPO_ALLOWED_EXTENSIONS.contains(fileExtension)) {
                FDAAAutil.LOGGER.log(Level.WARNING, "app module set from temp-work-around");
                return true;
            }
        }
        return false;
    }
}
