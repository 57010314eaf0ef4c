package com.me.fdaaa.core;

public class FdAaaConstants {
    //request attribute key holding the FdaaaModuleSearchResult of the matched module
    public static final String FDAAA_MODULE_SR = "FDAAA_MODULE_SR"; //No i18n
}
