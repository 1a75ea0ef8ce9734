/*
 * Stand-in for the Solr server during runs: a real Solr (JettySolrRunner from solr-test-framework) on
 * http://localhost:8983/solr with the core "people", built from the configset given as argument in a temporary solr
 * home. Its index is not kept.
 */
package stubs.solr;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

import org.apache.solr.embedded.JettyConfig;
import org.apache.solr.embedded.JettySolrRunner;

public final class SolrServer {
    private SolrServer() {
    }

    public static void main(String[] args) throws Exception {
        final Path home = Files.createTempDirectory("solr-home");
        final Path conf = Files.createDirectories(home.resolve("people/conf"));
        Files.writeString(home.resolve("solr.xml"), "<solr/>");
        Files.writeString(home.resolve("people/core.properties"), "name=people");
        try (Stream<Path> files = Files.list(Path.of(args[0]))) {
            for (Path file : (Iterable<Path>) files::iterator) {
                // Subfolders of the configset arrive empty; only its top-level files are copied.
                Files.copy(file, conf.resolve(file.getFileName()), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        final JettySolrRunner solr = new JettySolrRunner(home.toString(),
                JettyConfig.builder().setPort(8983).setContext("/solr").build());
        solr.start();
        System.out.println("Solr ready on " + solr.getBaseUrl() + "/people");
        Thread.currentThread().join();
    }
}
