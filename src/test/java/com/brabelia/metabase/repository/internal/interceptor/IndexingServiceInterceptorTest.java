/*
 * Tests IndexingServiceInterceptor by calling methods of the local Repository target through a
 * ServiceInvocation whose only interceptor is the one under test. It then checks what reached the
 * indexing service and the repository log. The static block registers the shared
 * StandInIndexingService under "IndexingService" so IndexingServiceProxy finds it, and adds a
 * handler that collects the repository logger's records; setUp empties both before each test.
 * Cases cover model items, XSD-to-XMI conversion, VDB manifests, and calls or items that must pass
 * with no request and an unchanged result.
 */
package com.brabelia.metabase.repository.internal.interceptor;

import static org.junit.Assert.*;

import com.brabelia.core.proxy.ServiceInvocation;
import com.brabelia.metabase.repository.api.RepositoryCheckinResultStruct;
import com.brabelia.metabase.repository.api.RepositoryResultStruct;
import com.brabelia.metamodels.db.platform.api.IndexingServiceModelActionRequest;
import com.brabelia.metamodels.db.platform.service.StandInIndexingService;
import com.brabelia.platform.service.proxy.ServiceProxy;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;

public class IndexingServiceInterceptorTest {

    /**
     * Static because its registration in ServiceProxy's static map cannot be undone; setUp empties
     * its requests and models instead.
     */
    private static final StandInIndexingService indexing = new StandInIndexingService();

    /**
     * Records from the repository logger, in the order published; tests read the first or the last
     * one.
     */
    private static final List<LogRecord> logged = new ArrayList<>();

    /**
     * Holding the logger in a static field keeps it, and the added handler, alive, since
     * java.util.logging keeps loggers only weakly.
     */
    private static final Logger repositoryLog = Logger.getLogger("com.brabelia.metabase.repository");

    static {
        ServiceProxy.registerInstance("IndexingService", indexing);
        repositoryLog.addHandler(new Handler() {
            public void publish(LogRecord record) {
                logged.add(record);
            }

            public void flush() {
            }

            public void close() {
            }
        });
    }

    /**
     * Each request's model ID is expected to equal UUID.fromString of this string.
     */
    private static final String UUID_STRING = "6f1c1f5e-4d3a-4e0b-9f6a-2b8e7f0c1d2e";

    /**
     * Minimal XMI whose single element is in namespace urn:core; tests expect that namespace as
     * the request's model URI.
     */
    private static final String XMI = "<?xml version=\"1.0\"?><xmi:XMI xmi:version=\"2.0\" xmlns:xmi=\"http://www.omg.org/XMI\">"
        + "<core:Annotation xmlns:core=\"urn:core\"/></xmi:XMI>";

    /**
     * The value the nested lambda finally yields, "tester", is what every request is expected to
     * report as its user name.
     */
    private final IndexingServiceInterceptor interceptor = new IndexingServiceInterceptor(() -> () -> "tester");

    /** The repository target: it answers each call with the struct of an item of itemType. */
    public static class Repository {
        /**
         * Tests use 6 both for the .vdb items and for the .txt item; only the .vdb ones are
         * expected to be indexed.
         */
        int itemType;

        public RepositoryResultStruct add(String path, byte[] content) {
            RepositoryResultStruct struct = new RepositoryResultStruct();
            struct.itemType = this.itemType;
            struct.uuid = UUID_STRING;
            struct.version = "3";
            struct.resourcePath = path;
            return struct;
        }

        public RepositoryCheckinResultStruct checkin(String path, byte[] content) {
            RepositoryCheckinResultStruct struct = new RepositoryCheckinResultStruct();
            // Checkin nests the item struct in the result field, so the interceptor must look one
            // level deeper for it.
            struct.result = add(path, content);
            return struct;
        }

        public RepositoryResultStruct remove(String path) {
            // Remove passes null content, so no model bytes can be sent for it.
            return add(path, null);
        }

        /**
         * lock is not add, checkin or remove, so it is used to show that other calls pass through
         * untouched.
         */
        public RepositoryResultStruct lock(String path, byte[] content) {
            return add(path, content);
        }
    }

    @Before
    public void setUp() {
        indexing.requests.clear();
        indexing.models.clear();
        logged.clear();
    }

    private Object call(String methodName, int itemType, Object... args) throws Throwable {
        Repository repository = new Repository();
        repository.itemType = itemType;
        // Takes the first public method with that name; Repository's own method names are unique
        // and none clash with Object's.
        Method method = Arrays.stream(Repository.class.getMethods()).filter(m -> m.getName().equals(methodName)).findFirst().get();
        return new ServiceInvocation(repository, method, args, Arrays.asList(this.interceptor)).invokeNext();
    }

    private static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Builds a one-entry ZIP in memory; try-with-resources closes the stream, which writes the
     * central directory before toByteArray runs.
     */
    private static byte[] zip(String entryName, String content) throws IOException {
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry(entryName));
            out.write(bytes(content));
        }
        return zip.toByteArray();
    }

    /**
     * Entry i holds the bytes sent with request i, or null where none were sent.
     */
    private String model(int i) {
        return new String(indexing.models.get(i), StandardCharsets.UTF_8);
    }

    @Test
    public void modelCallsSendOneRequestEach() throws Throwable {
        // A real file sits at the repository path so the test can show the interceptor neither
        // removes it nor needs it.
        String path = "target/Parts.xmi";
        Files.write(Paths.get(path), bytes(XMI));
        // Item types 0, 2 and 9 are all models; the three calls must map to command types 0 add, 2
        // checkin and 1 remove.
        call("add", 0, path, bytes(XMI));
        call("checkin", 2, path, bytes(XMI));
        call("remove", 9, path);
        assertTrue("the file that the repository path names is left alone", Files.exists(Paths.get(path)));
        assertEquals(3, indexing.requests.size());
        for (int i = 0; i < 3; i++) {
            IndexingServiceModelActionRequest request = indexing.requests.get(i);
            assertEquals(Arrays.asList(0, 2, 1).get(i).intValue(), request.getCommandType());
            assertEquals(Arrays.asList("add", "checkin", "remove").get(i), request.getCommandTypeString());
            // The model name is the file name without folder or extension: "Parts".
            assertEquals(Arrays.asList("Parts", UUID.fromString(UUID_STRING), "3", path, "tester"), Arrays.asList(
                request.getModelName(), request.getModelID(), request.getModelVersion(), request.getModelRepositoryPath(), request.getUserName()));
            // Remove carries no content, so it has no model URI.
            assertEquals(i < 2 ? "urn:core" : null, request.getModelURI());
        }
        assertEquals(XMI, model(1));
        assertNull(indexing.models.get(2));
    }

    @Test
    public void xsdIsSentAsItsXmi() throws Throwable {
        // Type 1 with an .xsd path: the expected model is the schema's XMI, with schemaLocation
        // set to the path plus a leading slash.
        call("add", 1, "Models/Orders.xsd", bytes("<xsd:schema xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">"
            + "<xsd:element name=\"order\" type=\"xsd:string\"/></xsd:schema>"));
        assertEquals("Orders", indexing.requests.get(0).getModelName());
        assertTrue(model(0), model(0).contains("<xsd:XSDSchema xmi:version=\"2.0\""));
        assertTrue(model(0), model(0).contains("name=\"order\""));
        assertTrue(model(0), model(0).contains("schemaLocation=\"/Models/Orders.xsd\""));
    }

    @Test
    public void vdbSendsItsManifestModel() throws Throwable {
        // For a VDB the bytes sent are those of the ZIP entry BrabeLia-VdbManifestModel.xmi, and
        // the model name comes from the .vdb file name.
        call("checkin", 6, "/Vdbs/Sales.vdb", zip("BrabeLia-VdbManifestModel.xmi", XMI));
        assertEquals(XMI, model(0));
        assertEquals("urn:core", indexing.requests.get(0).getModelURI());
        assertEquals("Sales", indexing.requests.get(0).getModelName());

        call("add", 6, "/Vdbs/Empty.vdb", zip("Other.xmi", XMI));
        // Still 1, from the checkin above: a VDB with no manifest entry sends nothing and logs an
        // INFO message instead.
        assertEquals(1, indexing.requests.size());
        assertEquals(Level.INFO, logged.get(0).getLevel());
        assertEquals("Unable to retrieve the manifest model from VDB /Vdbs/Empty.vdb for indexing.", logged.get(0).getMessage());
    }

    @Test
    public void otherCallsAndFailuresLeaveTheResultUntouched() throws Throwable {
        // A non-indexing call, a .txt item and a bad schema under type 0 must each return the
        // repository's struct as it is.
        RepositoryResultStruct locked = (RepositoryResultStruct) call("lock", 0, "/Models/Parts.xmi", bytes(XMI));
        RepositoryResultStruct text = (RepositoryResultStruct) call("add", 6, "/Docs/readme.txt", bytes("hello"));
        RepositoryResultStruct broken = (RepositoryResultStruct) call("add", 0, "/Models/Broken.xsd", bytes("not a schema"));
        assertEquals(Arrays.asList("/Models/Parts.xmi", "/Docs/readme.txt", "/Models/Broken.xsd"),
            Arrays.asList(locked.resourcePath, text.resourcePath, broken.resourcePath));
        assertEquals(0, indexing.requests.size());
        // The schema failure is logged last, at SEVERE, and no request is sent for any of the
        // three calls.
        assertEquals(Level.SEVERE, logged.get(logged.size() - 1).getLevel());
        assertEquals("Error sending the message to the Indexing Service.", logged.get(logged.size() - 1).getMessage());
    }
}
