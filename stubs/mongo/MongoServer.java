// Stand-in for the MongoDB server that ApiLogEventSubscriber writes to: an in-memory
// de.bwaldvogel mongo-java-server on 127.0.0.1, port 27017 unless the first argument gives another.
// It runs until stopped, and its data is gone then. Started by the README's command.
import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import org.slf4j.LoggerFactory;

public class MongoServer {

    public static void main(String[] args) throws InterruptedException {
        ((Logger) LoggerFactory.getLogger(Logger.ROOT_LOGGER_NAME)).setLevel(Level.INFO);
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 27017;
        new de.bwaldvogel.mongo.MongoServer(new MemoryBackend()).bind("127.0.0.1", port);
        System.out.println("MongoDB stand-in listening on 127.0.0.1:" + port);
        Thread.currentThread().join();
    }
}
