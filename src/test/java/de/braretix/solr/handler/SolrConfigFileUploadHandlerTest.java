/*
 * Starts one embedded Solr for the whole class from a temporary copy of example/ and drives the
 * demo core's upload handler over HTTP. Each test sends text with a file parameter, checks the
 * reply status or the SolrException, then reads the conf directory from disk to see what was
 * written or restored. All tests share one server, client and conf directory, so files written by
 * one test remain for the others.
 */
package de.braretix.solr.handler;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.commons.io.FileUtils;
import org.apache.solr.client.solrj.SolrClient;
import org.apache.solr.client.solrj.embedded.JettyConfig;
import org.apache.solr.client.solrj.embedded.JettySolrRunner;
import org.apache.solr.client.solrj.impl.HttpSolrClient;
import org.apache.solr.client.solrj.request.ContentStreamUpdateRequest;
import org.apache.solr.common.SolrException;
import org.apache.solr.common.util.ContentStreamBase;
import org.apache.solr.common.util.NamedList;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the handler in a real Solr on a copy of example/, as Solr loads it from the example solrconfig.xml.
 */
public class SolrConfigFileUploadHandlerTest {
    /**
     * As a class rule, the folder exists before startSolr runs and is deleted after stopSolr.
     */
    @ClassRule
    public static final TemporaryFolder HOME = new TemporaryFolder();

    private static JettySolrRunner solr;
    private static SolrClient client;
    private static Path conf;

    @BeforeClass
    public static void startSolr() throws Exception {
        FileUtils.copyDirectory(new File("example"), HOME.getRoot());
        conf = HOME.getRoot().toPath().resolve("demo/conf");
        // Port 0 lets the system pick a free port, so runs don't clash over a fixed one.
        solr = new JettySolrRunner(HOME.getRoot().getPath(), JettyConfig.builder().setPort(0).build());
        solr.start();
        // Built after start, so the base URL carries the port actually chosen.
        client = new HttpSolrClient.Builder(solr.getBaseUrl() + "/demo").build();
    }

    @AfterClass
    public static void stopSolr() throws Exception {
        client.close();
        solr.stop();
    }

    private static NamedList<Object> upload(final String file, final String content) throws Exception {
        ContentStreamUpdateRequest request = new ContentStreamUpdateRequest("/upload");
        request.addContentStream(new ContentStreamBase.StringStream(content));
        request.setParam("file", file);
        return client.request(request);
    }

    private static void assertRefused(final int code, final String message, final String file) throws Exception {
        try {
            // The content is an unclosed element, so it cannot load as a config.
            upload(file, "<config>");
            // fail throws an AssertionError, not a SolrException, so the catch below does not
            // swallow it.
            fail("accepted " + file);
        } catch (SolrException e) {
            assertEquals(code, e.code());
            assertTrue(e.getMessage(), e.getMessage().contains(message));
        }
    }

    @Test
    public void uploadWritesNewFileThenReplacesIt() throws Exception {
        assertEquals("success", upload("stopwords.txt", "old\n").get("status"));
        assertEquals("success", upload("stopwords.txt", "new\n").get("status"));
        assertEquals("new\n", new String(Files.readAllBytes(conf.resolve("stopwords.txt")), StandardCharsets.UTF_8));
        // Replacing a file must leave no .bak copy behind.
        assertFalse(Files.exists(conf.resolve("stopwords.txt.bak")));
    }

    @Test
    public void missingOrEscapingFileIsRefused() throws Exception {
        byte[] coreProperties = Files.readAllBytes(conf.resolveSibling("core.properties"));
        assertRefused(400, "Parameter file is not defined", null);
        // Resolved against conf, this path points at demo/core.properties outside it, the file
        // snapshotted above.
        assertRefused(400, "Parameter file is not valid", "../core.properties");
        assertArrayEquals(coreProperties, Files.readAllBytes(conf.resolveSibling("core.properties")));
    }

    @Test
    public void brokenConfigIsRolledBack() throws Exception {
        byte[] solrconfig = Files.readAllBytes(conf.resolve("solrconfig.xml"));
        assertRefused(500, "Can not load new the config file! Old config file restored!", "solrconfig.xml");
        assertArrayEquals(solrconfig, Files.readAllBytes(conf.resolve("solrconfig.xml")));
        assertRefused(500, "Can not load new the config file! Old config file restored!", "configoverlay.json");
        // configoverlay.json did not exist before, so rolling back means it is removed.
        assertFalse(Files.exists(conf.resolve("configoverlay.json")));
        // Shows the core still answers requests after both rollbacks.
        assertNull(client.getById("any"));
    }

    @Test
    public void unwritableFileIsRefused() throws Exception {
        // The subdirectory missing does not exist under conf, so the write cannot succeed.
        assertRefused(500, "Can not save the config file to config dir successfully!", "missing/stopwords.txt");
    }
}
