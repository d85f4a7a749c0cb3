/*
 * Runs three parts end to end and prints what each one returns. First, a ResultsMessage with three
 * part rows and a totals row is passed to StoredProcedureResultsImpl, which is made twice: before
 * and after the proxy property is set to true. Next, two query services are registered under one
 * name, each with queries for two sessions, and a QueryServiceProxy lists and cancels those
 * queries. Last, four Repository calls run through a ServiceInvocation with one
 * IndexingServiceInterceptor in front, and the requests and model bytes that the indexing service
 * collected are printed.
 */
package com.brabelia.jdbc;

import com.brabelia.common.aop.AOP;
import com.brabelia.core.proxy.ServiceInvocation;
import com.brabelia.dqp.message.RequestID;
import com.brabelia.dqp.message.ResultsMessage;
import com.brabelia.metabase.repository.api.RepositoryCheckinResultStruct;
import com.brabelia.metabase.repository.api.RepositoryResultStruct;
import com.brabelia.metabase.repository.internal.interceptor.IndexingServiceInterceptor;
import com.brabelia.metamodels.db.platform.api.IndexingServiceModelActionRequest;
import com.brabelia.metamodels.db.platform.service.StandInIndexingService;
import com.brabelia.platform.security.api.SessionToken;
import com.brabelia.platform.service.proxy.ServiceProxy;
import com.brabelia.server.query.service.QueryServiceProxy;
import com.brabelia.server.query.service.StandInQueryService;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;
import java.rmi.ConnectException;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Runs each part as its host would: the driver over a server's answer, the query-service proxy
 * over two query services, and the indexing interceptor over a small repository.
 */
public class Example {

    public static void main(String[] args) throws Throwable {
        System.out.println("== JDBC: stored procedure results ==");
        // The fourth row carries only TOTAL, the sum of the three quantities: 120 + 80 + 45 = 245.
        // The two string arrays give the column names and their JDBC type names, matched by
        // position.
        ResultsMessage msg = new ResultsMessage(Arrays.asList(
            Arrays.asList("bolt", 120, null), Arrays.asList("nut", 80, null), Arrays.asList("washer", 45, null),
            Arrays.asList(null, null, 245)), new String[] {"PART", "QTY", "TOTAL"}, new String[] {"VARCHAR", "INTEGER", "INTEGER"});
        // This is four rows in all, the totals row included. Left unset, getFinalRow would answer
        // -1.
        msg.setFinalRow(4);
        // TOTAL is the third column, and 3 is the index read back below through
        // getOutputParamValue.
        msg.setParameters(Arrays.asList("TOTAL"));
        StoredProcedureResultsImpl results = StoredProcedureResultsImpl.newInstance(null, new ResultsImpl(msg, null), 3, 1, msg, null);
        while (results.next()) {
            System.out.println("row " + results.getRow() + ": " + results.getCurrentRecord() + (results.isLast() ? " (last)" : ""));
        }
        System.out.println("OUT TOTAL = " + results.getOutputParamValue(3));
        System.out.println("metadata columns: " + results.getMetaData().getColumnCount());
        System.out.println("made with proxies off: " + results.getClass().getName());
        // AOP.useproxy() reads this property with Boolean.getBoolean, so only the text "true", in
        // any case, turns it on. The property stays set for the rest of the run, and the second
        // newInstance comes after it so the two printed class names can be compared.
        System.setProperty(AOP.USE_PROXY_PROPERTY, "true");
        results = StoredProcedureResultsImpl.newInstance(null, new ResultsImpl(msg, null), 3, 1, msg, null);
        System.out.println("made with proxies on: " + results.getClass().getName());

        System.out.println("== Server: query-service proxy ==");
        StandInQueryService first = new StandInQueryService();
        StandInQueryService second = new StandInQueryService();
        // Both services go under the one name "QueryService" before the proxy connects. Each
        // service starts queries for both sessions, so the printed lists cover both services.
        ServiceProxy.registerInstance("QueryService", first);
        ServiceProxy.registerInstance("QueryService", second);
        SessionToken alice = new SessionToken("s1", "alice");
        SessionToken bob = new SessionToken("s2", "bob");
        first.start(new RequestID("c1", 1), alice);
        first.start(new RequestID("c2", 1), bob);
        second.start(new RequestID("c1", 2), alice);
        second.start(new RequestID("c2", 2), bob);
        QueryServiceProxy proxy = new QueryServiceProxy();
        proxy.connect();
        System.out.println("all queries: " + proxy.getAllQueries());
        System.out.println("alice's queries: " + proxy.getQueriesForSession(alice));
        // Only the second service started c1.2. RequestID equality compares the connection and
        // execution number, so a fresh object with the same two values names that query.
        proxy.cancelQuery(new RequestID("c1", 2), false, false);
        System.out.println("after cancelling c1.2: " + proxy.getAllQueries());
        proxy.cancelQueries(bob, false, false);
        System.out.println("after cancelling bob's: " + proxy.getAllQueries());
        proxy.clearCache(alice);
        System.out.println("cache sizes after clearCache: " + first.getCacheSize() + ", " + second.getCacheSize());
        // c1.3 is started on the second service, which is then given a ConnectException through
        // fail and later null. getAllQueries is printed after each of these steps.
        second.start(new RequestID("c1", 3), alice);
        second.fail(new ConnectException("second query service is down"));
        System.out.println("with the second down: " + proxy.getAllQueries());
        second.fail(null);
        System.out.println("the second back up, still left out: " + proxy.getAllQueries());

        System.out.println("== Repository: indexing interceptor ==");
        StandInIndexingService indexing = new StandInIndexingService();
        ServiceProxy.registerInstance("IndexingService", indexing);
        // The list holds one interceptor. Its argument is a lambda that returns a second lambda,
        // which returns "admin".
        List interceptors = Arrays.asList(new IndexingServiceInterceptor(() -> () -> "admin"));
        Repository repository = new Repository();
        String xmi = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<xmi:XMI xmi:version=\"2.0\" xmlns:xmi=\"http://www.omg.org/XMI\""
            + " xmlns:relational=\"http://www.brabelia.com/metamodels/Relational\"><relational:Table name=\"Parts\"/></xmi:XMI>";
        String xsd = "<xsd:schema xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" targetNamespace=\"urn:orders\">"
            + "<xsd:element name=\"order\" type=\"xsd:string\"/></xsd:schema>";
        ByteArrayOutputStream vdb = new ByteArrayOutputStream();
        // The .vdb content is a zip with a single manifest entry. Closing the ZipOutputStream at
        // the end of this block writes the archive's end records before toByteArray is read below.
        try (ZipOutputStream zip = new ZipOutputStream(vdb)) {
            zip.putNextEntry(new ZipEntry("BrabeLia-VdbManifestModel.xmi"));
            // The replacements run in order and are case-sensitive. So <relational:Table
            // name="Parts"/> becomes <vdb:VirtualDatabase name="Parts"/>, and the namespace prefix
            // declaration and the end of its URI are renamed to match.
            zip.write(xmi.replace("relational", "vdb").replace("Relational", "VirtualDatabase").replace("Table", "VirtualDatabase").getBytes("UTF-8"));
        }
        // Each row is a method name, a repository path and the content. lock gets null content.
        Object[][] calls = {{"add", "/Models/Parts.xmi", xmi.getBytes("UTF-8")}, {"add", "/Models/Orders.xsd", xsd.getBytes("UTF-8")},
            {"checkin", "/Vdbs/Sales.vdb", vdb.toByteArray()}, {"lock", "/Models/Parts.xmi", null}};
        for (Object[] call : calls) {
            // All three Repository methods take (String, byte[]), so the same lookup finds each
            // one.
            Method method = Repository.class.getMethod((String) call[0], String.class, byte[].class);
            // A fresh ServiceInvocation is made for each call, because its interceptor counter
            // only moves forward. invokeNext runs the interceptor first and reaches the Repository
            // method only once the list is used up, rethrowing that method's own exception
            // unwrapped.
            Object result = new ServiceInvocation(repository, method, new Object[] {call[1], call[2]}, interceptors).invokeNext();
            System.out.println(call[0] + " " + call[1] + " returned " + result.getClass().getSimpleName());
        }
        for (int i = 0; i < indexing.requests.size(); i++) {
            IndexingServiceModelActionRequest request = indexing.requests.get(i);
            String model = new String(indexing.models.get(i), "UTF-8");
            // The slice starts just past the XML declaration's "?>" and stops at 120 characters or
            // at the end of the model, whichever comes first.
            System.out.println("indexed " + request.getCommandTypeString() + " " + request.getModelName() + " v" + request.getModelVersion()
                + " at " + request.getModelRepositoryPath() + " by " + request.getUserName() + ", id " + request.getModelID()
                + ", metamodel " + request.getModelURI() + ", " + model.length() + " bytes: "
                + model.substring(model.indexOf("?>") + 2, Math.min(model.length(), 120)).trim());
        }
    }

    /**
     * A small repository: it stores nothing, and answers for each item as the real one would.
     */
    public static class Repository {

        public RepositoryResultStruct add(String path, byte[] content) {
            RepositoryResultStruct struct = new RepositoryResultStruct();
            // Paths ending in .vdb get item type 6, and any other path gets 0.
            struct.itemType = path.endsWith(".vdb") ? 6 : 0;
            // nameUUIDFromBytes is deterministic, so the same path always yields the same uuid,
            // whichever method asked. getBytes here uses the platform charset.
            struct.uuid = UUID.nameUUIDFromBytes(path.getBytes()).toString();
            struct.version = "1";
            struct.resourcePath = path;
            return struct;
        }

        public RepositoryCheckinResultStruct checkin(String path, byte[] content) {
            RepositoryCheckinResultStruct struct = new RepositoryCheckinResultStruct();
            struct.result = add(path, content);
            // add returns a fresh struct on each call, so raising its version from "1" to "2"
            // touches nothing else.
            struct.result.version = "2";
            return struct;
        }

        /**
         * This returns a String rather than a result struct, and ignores content; the loop passes
         * null for it.
         */
        public String lock(String path, byte[] content) {
            return "locked " + path;
        }
    }
}
