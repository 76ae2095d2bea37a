/*
 * Base for integration tests: one in-memory MongoServer starts when the class loads, and its port
 * reaches Spring through a dynamic property. Each test starts with an empty apiLogDTO collection.
 * awaitRecords polls because the logger's records arrive asynchronously through the event bus.
 */
package com.drarenor.athena.appcore;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import java.util.List;

import org.bson.Document;
import org.junit.jupiter.api.BeforeEach;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/**
 * Runs the test application against an in-memory MongoDB on a free loopback port, and reads the
 * records that the logger saves there.
 */
@SpringBootTest(classes = TestApplication.class, properties = {"athena.logger.enable=true",
        "athena.logger.app=test", "athena.logger.ignore-in-url=/Health", "athena.logger.ignore-out-url=skipped"})
@AutoConfigureMockMvc
public abstract class MongoTestSupport {

    private static final MongoServer MONGO = new MongoServer(new MemoryBackend());

    static {
        // Port 0 lets the OS pick a free port; binding here fixes it before Spring asks for the
        // dynamic property.
        MONGO.bind("127.0.0.1", 0);
    }

    @Autowired
    protected MongoTemplate mongoTemplate;

    @DynamicPropertySource
    static void mongoProperties(DynamicPropertyRegistry registry) {
        registry.add("spring.data.mongodb.uri",
                () -> "mongodb://127.0.0.1:" + MONGO.getLocalAddress().getPort() + "/athena");
    }

    @BeforeEach
    void dropRecords() {
        // An empty Query matches every document, so no record from an earlier test is counted.
        mongoTemplate.remove(new Query(), "apiLogDTO");
    }

    /**
     * Waits up to ten seconds for the asynchronous records, then expects exactly that many.
     */
    protected List<Document> awaitRecords(int count) throws InterruptedException {
        List<Document> records = mongoTemplate.findAll(Document.class, "apiLogDTO");
        // Re-reads every 50 ms until count is reached or ten seconds pass; it stops at the first
        // read with enough records, and assertEquals then fails on too few or too many.
        for (long deadline = System.currentTimeMillis() + 10_000;
             records.size() < count && System.currentTimeMillis() < deadline; Thread.sleep(50)) {
            records = mongoTemplate.findAll(Document.class, "apiLogDTO");
        }
        assertEquals(count, records.size(), records.toString());
        return records;
    }
}
