/*
 * Locates, serves and relocates app files for the op variant of the file API. For migration it
 * names its task, returns old and new directories that share APP_FILE_DIRECTORY but sit under
 * different base paths, and regenerates the app manifest afterward. serveFileAsynchronously maps
 * the request URI onto APP_BASE_PATH, refuses paths that leave it, replaces device API key
 * placeholders in the file text and writes the result with a content type chosen by extension.
 * formatLoginUserAuthorizationQuery adds one join on MdAppDetails to the inherited query.
 */
package com.me.fdaaa.mdmop.app;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.sym.server.mdm.apps.AppsUtil;
import com.me.fdaaa.core.FDAAAutil;
import com.me.fdaaa.core.GroupingKey;
import com.me.fdaaa.mdm.FdAaaMdmModule;
import com.me.fdaaa.mdm.app.FDAAAmdmAppImpl;
import com.me.fdaaa.mdmop.FDAAAMdmopApi;
import com.me.fdaaa.mdmop.MDMOpAsyncContextAuthorizer;
import com.me.mdm.core.auth.APIKey;
import com.me.mdm.core.auth.MDMDeviceAPIKeyGenerator;
import com.me.mdm.files.FileFacade;
import com.me.mdm.server.apps.constants.AppMgmtConstants;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Set;
import java.util.logging.Level;
import javax.servlet.http.HttpServletResponse;

public class FDAAAmdmOpAppImpl<T extends MDMOpAsyncContextAuthorizer, V extends GroupingKey> extends FDAAAMdmopApi<T, V> implements FDAAAmdmAppImpl<T, V> {

    @Override
    public String getTaskName() {
        return "migrateAppStaticFiles";
    }

    @Override
    public String getNewDirectory() {
        return AppMgmtConstants.APP_BASE_PATH+AppMgmtConstants.APP_FILE_DIRECTORY;
    }

    @Override
    public String getOldDirectory() {
        return AppMgmtConstants.OLD_APP_BASE_PATH+AppMgmtConstants.APP_FILE_DIRECTORY;
    }

    @Override
    public void doPostMigrationHandling() {
        AppsUtil.getInstance().regenerateManifestFile();
    }

    @Override
    public void serveFileAsynchronously(T asyncContextAuthorizer) {
        FDAAAutil.LOGGER.log(Level.INFO, "inside method of serveFileAsynchronously for {0}", asyncContextAuthorizer);
        // AsyncContext.start hands the work to a container thread and this method returns at once,
        // so the task itself must complete the async context, which the finally block below does.
        asyncContextAuthorizer.getAsyncContext().start(() ->{
            FDAAAutil.LOGGER.log(Level.INFO, "started serveFileAsynchronously for {0}", asyncContextAuthorizer);
                    OutputStream os = null;
                    // Registered with SecurityUtil on the thread running the task, before any
                    // work, since it need not be the thread that received the request.
                    SecurityUtil.setCurrentRequest(asyncContextAuthorizer.getRequest());
                    try{
                        
                        // Requests for any other module are completed without a body.
                        if (FdAaaMdmModule.MDM_APP_IMPL.equals(asyncContextAuthorizer.getModule())) {

                            String baseFilePath = AppMgmtConstants.APP_BASE_PATH;
                            String requestURI = asyncContextAuthorizer.getRequest().getRequestURI();
                            // The URI starts with a slash, so joining leaves a doubled separator
                            // that the next line folds: base /b and URI /apps/x.txt give
                            // /b//apps/x.txt, then /b/apps/x.txt where the separator is a slash.
                            baseFilePath = baseFilePath + File.separator + requestURI;
                            baseFilePath = baseFilePath.replace("//", File.separator);
                            // Both paths are made absolute and normalized first, so
                            // /b/apps/../../etc/f becomes /etc/f and fails the check;
                            // Path.startsWith compares whole name elements, so /b2 is not inside
                            // /b. The forbidden return still passes through finally, which
                            // completes the context.
                            Path baseDir = Paths.get(AppMgmtConstants.APP_BASE_PATH).toAbsolutePath().normalize();
                            Path filePath = Paths.get(baseFilePath).toAbsolutePath().normalize();
                            if (!filePath.startsWith(baseDir)) {
                                FDAAAutil.LOGGER.log(Level.WARNING, "serveFileAsynchronously - requested path is outside the app base directory");
                                asyncContextAuthorizer.getResponse().setStatus(HttpServletResponse.SC_FORBIDDEN);
                                return;
                            }
                            FDAAAutil.LOGGER.log(Level.INFO, "serveFileAsynchronously - reading file as byte array");
                            byte[] bytes = Files.readAllBytes(filePath);
                            FDAAAutil.LOGGER.log(Level.INFO, "serveFileAsynchronously - read file as byte array");
                            // Decoding here and encoding later both use ISO-8859-1, which maps every
                            // byte to one char and back, so bytes outside the placeholders are kept.
                            String bytesArray = new String(bytes, StandardCharsets.ISO_8859_1);
                            FDAAAutil.LOGGER.log(Level.INFO, "serveFileAsynchronously - extract key");
                            // The API key is taken from the request map and, with the device UDID,
                            // fills the placeholders; the returned text replaces the file content.
                            APIKey key = MDMDeviceAPIKeyGenerator.getInstance().getAPIKeyFromMap(asyncContextAuthorizer.getRequestMap());
                            FDAAAutil.LOGGER.log(Level.INFO, "serveFileAsynchronously - extracted key");
                            bytesArray = MDMDeviceAPIKeyGenerator.getInstance().replaceDeviceAPIKeyPlaceHolder(bytesArray, key, true, asyncContextAuthorizer.getDeviceUDID());
                            FDAAAutil.LOGGER.log(Level.INFO, "serveFileAsynchronously - done setting and replacing");
                            bytes = bytesArray.getBytes(StandardCharsets.ISO_8859_1);
                            String extension = FileFacade.getInstance().getFileExtension(baseFilePath);
                            String contentType = FileFacade.getInstance().getContentTypeFromFileExtension(extension);
                            asyncContextAuthorizer.getResponse().setContentType(contentType);
                            FDAAAutil.LOGGER.log(Level.INFO, "serveFileAsynchronously - getting os");
                            os = asyncContextAuthorizer.getResponse().getOutputStream();
                            FDAAAutil.LOGGER.log(Level.INFO, "serveFileAsynchronously - got os... going to start writing now");
                            os.write(bytes);
                            FDAAAutil.LOGGER.log(Level.INFO, "serveFileAsynchronously - got os... finished writing");

                            asyncContextAuthorizer.getResponse().setStatus(HttpServletResponse.SC_OK);
                            os.flush();
                        }else{
                            asyncContextAuthorizer.complete();
                        }
                    }catch(Exception ex){
                        asyncContextAuthorizer.getResponse().setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                        FDAAAutil.LOGGER.log(Level.SEVERE,"Exception in serving file asynchronously ",ex);
                    }finally{
                        try {
                            if(os != null){
                                os.close();
                            }
                        } catch (IOException e) {
                            FDAAAutil.LOGGER.log(Level.SEVERE,"Exception in closing output stream ",e);
                        }
                    asyncContextAuthorizer.completeAsyncContext();
                    }
                }); 
    }
    
        /**
         * The inherited default builds the base query; then one join is added:
         * LoginUserCustomerMapping on CUSTOMER_ID when needsLoginUserCustomerMappingJoin() is
         * true, otherwise AaaLogin with a criterion from getCriForList matching fileIDs against
         * MdAppDetails.APP_ID.
         */
        @Override
    public SelectQuery formatLoginUserAuthorizationQuery(SelectQuery sq, Set<Long> fileIDs, Set<String> loginConcatFilters) {
        sq = FDAAAmdmAppImpl.super.formatLoginUserAuthorizationQuery(sq, fileIDs, loginConcatFilters);
        if (needsLoginUserCustomerMappingJoin()) {
            sq.addJoin(new Join("LoginUserCustomerMapping", "MdAppDetails", new String[]{"CUSTOMER_ID"}, new String[]{"CUSTOMER_ID"}, Join.INNER_JOIN));
        } else {
            sq.addJoin(new Join("AaaLogin", "MdAppDetails", FDAAAutil.getCriForList(fileIDs, Column.getColumn("MdAppDetails", "APP_ID")), Join.INNER_JOIN));
        }
        return sq;
    }
      
}
