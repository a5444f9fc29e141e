/*
 * Accepts uploaded content through Solr's content-stream handling, writes it as a file into the
 * core's configuration directory, and reloads the core so the change takes effect. The request
 * parameter "file" names the target, which must resolve inside that directory. An existing file is
 * first renamed to a ".bak" sibling. After a successful write and reload the backup is deleted;
 * after a failed write or reload it is renamed back and, when that rename succeeds, the core is
 * reloaded again. A "success" status is added only when no exception was thrown.
 */
package de.braretix.solr.handler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.io.IOUtils;
import org.apache.solr.common.SolrException;
import org.apache.solr.common.util.ContentStream;
import org.apache.solr.core.SolrCore;
import org.apache.solr.core.SolrResourceLoader;
import org.apache.solr.handler.ContentStreamHandlerBase;
import org.apache.solr.handler.loader.ContentStreamLoader;
import org.apache.solr.request.SolrQueryRequest;
import org.apache.solr.response.SolrQueryResponse;
import org.apache.solr.update.processor.UpdateRequestProcessor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Each content stream of a request reaches saveConfigFile through the loader built in newLoader;
 * the update processor passed in is not used.
 */
public class SolrConfigFileUploadHandler extends ContentStreamHandlerBase {
    private static final Logger LOG = LoggerFactory.getLogger(SolrConfigFileUploadHandler.class);

    @Override
    public String getDescription() {
        return "Handler to upload solr config files to solr config folder";
    }

    @Override
    protected ContentStreamLoader newLoader(final SolrQueryRequest req, final UpdateRequestProcessor processor) {
        // Every stream in one request is handed to saveConfigFile with the same request
        // parameters, so all of them target the same file name.
        return new ContentStreamLoader() {

            @Override
            public void load(final SolrQueryRequest req, final SolrQueryResponse rsp, final ContentStream stream,
                             final UpdateRequestProcessor processor) {
                saveConfigFile(req, rsp, stream);
            }
        };
    }

    private void saveConfigFile(@Nonnull final SolrQueryRequest req, @Nonnull final SolrQueryResponse rsp,
                                @Nonnull final ContentStream stream) {
        // A relative name such as "synonyms.txt" resolves to that file in the config directory; a
        // missing parameter ends the request with 400.
        String configFilename = req.getParams().get("file", null);

        if (configFilename == null) {
            throw new SolrException(SolrException.ErrorCode.BAD_REQUEST, "Parameter file is not defined");
        }

        SolrCore core = req.getCore();
        SolrResourceLoader loader = core.getResourceLoader();

        // When this path does not exist on disk, it is looked up as a classpath resource instead.
        // A null resource, a bad URI or a non-file URL all end in 403.
        File configDir = new File(loader.getConfigDir());

        if (!configDir.exists()) {
            try {
                configDir = new File(loader.getClassLoader().getResource(loader.getConfigDir()).toURI());
            } catch (URISyntaxException | IllegalArgumentException | NullPointerException e) {
                throw new SolrException(SolrException.ErrorCode.FORBIDDEN, "Can not access configuration directory!");
            }
        }

        // For example, "lang/stopwords.txt" normalizes to a path under configDir and is accepted,
        // while "../other/x" leaves it and is rejected below.
        File file = new File(configDir, configFilename);

        // the target file must stay inside the config dir
        if (!file.toPath().normalize().startsWith(configDir.toPath().normalize())) {
            throw new SolrException(SolrException.ErrorCode.BAD_REQUEST, "Parameter file is not valid");
        }

        // The backup is taken before FileOutputStream opens the target, because opening it
        // truncates the old content. The result is null when no regular file existed yet.
        File backupFile = renameOldFileToBackup(file);

        try (InputStream streamToSave = stream.getStream();
             FileOutputStream outputStream = new FileOutputStream(file)) {

            IOUtils.copy(streamToSave, outputStream);

            // The reload runs after the copy, so the core sees the new content. If the reload
            // fails, the old file is put back, or a new file is removed, and the core is reloaded again.
            try {
                reloadCore(core);
            } catch (SolrException e) {
                // Without a backup the file was newly created by this upload, so deleting it and
                // reloading returns the core to its earlier file set. If the delete fails, that
                // reload is skipped.
                if (backupFile == null && file.delete()) {
                    reloadCore(core);
                }
                restoreBackupIfExists(core, configDir, configFilename, backupFile);
                throw new SolrException(SolrException.ErrorCode.SERVER_ERROR,
                        "Can not load new the config file! Old config file restored!", e
                );
            }

            // remove backup if solr core was reloaded and no exception thrown so far
            if (backupFile != null && !backupFile.delete()) {
                // just warn, that we were not able to delete
                LOG.warn("Unable to delete backup file: {}", backupFile);
            }
        } catch (IOException e) {
            // Reached when getting the stream, opening the target or copying fails. The old file
            // is put back in the same way as after a failed reload.
            restoreBackupIfExists(core, configDir, configFilename, backupFile);
            throw new SolrException(SolrException.ErrorCode.SERVER_ERROR,
                    "Can not save the config file to config dir successfully!", e
            );
        }

        rsp.add("status", "success");
        // Turns off HTTP caching for this response.
        rsp.setHttpCaching(false);
    }

    /**
     * Renames, for example, solrconfig.xml to solrconfig.xml.bak. A failed rename aborts with 500
     * before anything is written.
     */
    @CheckForNull
    private static File renameOldFileToBackup(@Nonnull final File file) {
        if (file.isFile() && file.exists()) {
            File backupFile = new File(file.getPath() + ".bak");
            if (!file.renameTo(backupFile)) {
                throw new SolrException(SolrException.ErrorCode.SERVER_ERROR, "Can not back up the old config file!");
            }
            return backupFile;
        }

        return null;
    }

    /**
     * The core is reloaded only when the rename back succeeds; otherwise the method returns
     * silently.
     */
    private void restoreBackupIfExists(@Nonnull final SolrCore core, @Nonnull final File configDir,
                                       @Nonnull final String configFilename, @Nullable File backupFile)
            throws SolrException {
        if (backupFile != null && backupFile.exists()) {
            if (backupFile.renameTo(new File(configDir, configFilename))) {
                reloadCore(core);
            }
        }
    }

    /**
     * Reloads the core by name through its container. A failure surfaces as a SolrException, which
     * saveConfigFile catches to roll back.
     */
    private static void reloadCore(@Nonnull final SolrCore core) throws SolrException {
        core.getCoreContainer().reload(core.getName());
    }
}
