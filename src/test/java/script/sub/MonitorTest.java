/*
 * Tests the Docker and SearchResource jobs against a docker command that reads rows from the file
 * named by DOCKER_CONTAINERS, and against an HTTP listener on localhost:8086 that records every
 * InfluxDB write. Each test first writes the container rows, then runs loop, setResource,
 * getResource or setFile, then compares the recorded line-protocol lines or the lists the jobs
 * kept. The listener and its two lists are static and shared by all tests, so clear() empties them
 * before each test.
 */
package script.sub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs the jobs as Mainclass joins them, against stubs/docker (first on PATH) and a listener that
 * plays InfluxDB on localhost:8086.
 */
public class MonitorTest {
	/**
	 * Size fields are derived in WEB_MONITOR: 1.944GiB becomes 1.944 × 1024 = 1990.656 MiB, 648B
	 * becomes 0.648 kB, and 4.1MB stays 4.1 MB.
	 */
	private static final String WEB = "a1b2c3d4e5f6 nginx web running 0.50% 10.5MiB 1.944GiB 0.53% 1.2kB 648B 4.1MB 0B 3";
	private static final String DB = "b2c3d4e5f6a1 postgres db running 12.25% 300MiB 2GiB 14.6% 20kB 10kB 8MB 2MB 11";
	private static final String CACHE = "0f9e8d7c6b5a redis cache exited";
	// docker stats shows -- for a container that is starting or stopping.
	private static final String STARTING = "c3d4e5f6a1b2 busybox starting running -- -- -- -- -- -- -- -- --";
	// The code parses floats, which the client writes out widened to double.
	private static final String WEB_MONITOR = "monitor,con_name=web,containerID=a1b2c3d4e5f6 Block_I_MB=4.099999904632568,"
			+ "Block_O_MB=0.0,cpu_per=0.5,limit_MiB=1990.656005859375,mem_per=0.5299999713897705,mem_usage_MiB=10.5,"
			+ "net_I_kB=1.2000000476837158,net_O_kB=0.6480000019073486,pids=3i";
	/**
	 * The values 14.6% and 12.25% show how floats widen: 14.6 is not exact as a float and prints
	 * with trailing digits, while 12.25 is exact.
	 */
	private static final String DB_MONITOR = "monitor,con_name=db,containerID=b2c3d4e5f6a1 Block_I_MB=8.0,Block_O_MB=2.0,"
			+ "cpu_per=12.25,limit_MiB=2048.0,mem_per=14.600000381469727,mem_usage_MiB=300.0,net_I_kB=20.0,net_O_kB=10.0,pids=11i";

	private static HttpServer influx;
	/**
	 * Both lists are synchronized because the server's dispatcher thread appends to them while the
	 * test thread reads them.
	 */
	private static final List<String> lines = Collections.synchronizedList(new ArrayList<>());
	private static final List<String> queries = Collections.synchronizedList(new ArrayList<>());

	@BeforeClass
	public static void startInflux() throws IOException {
		// The port is fixed at 8086, so create throws IOException if anything else, such as a
		// running InfluxWriteProxy, already holds it.
		influx = HttpServer.create(new InetSocketAddress("localhost", 8086), 0);
		influx.createContext("/api/v2/write", exchange -> {
			// The raw query is kept so tests can check the encoded bucket, where "/" arrives as
			// %2F.
			queries.add(exchange.getRequestURI().getRawQuery());
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			// A batched write sends several points, one per line, so each becomes its own entry.
			lines.addAll(Arrays.asList(body.split("\n")));
			// Status 204 with length -1 sends no body, which is a successful write.
			exchange.sendResponseHeaders(204, -1);
			exchange.close();
		});
		influx.start();
	}

	@AfterClass
	public static void stopInflux() {
		influx.stop(0);
	}

	@Before
	public void clear() {
		lines.clear();
		queries.clear();
	}

	/**
	 * Replaces the whole file with one row per argument. If DOCKER_CONTAINERS is unset, Paths.get
	 * receives null and throws.
	 */
	private static void containers(String... rows) throws IOException {
		Files.write(Paths.get(System.getenv("DOCKER_CONTAINERS")), Arrays.asList(rows));
	}

	@Test
	public void loopRecordsAllAndRunningContainers() throws IOException {
		containers(WEB, CACHE);
		Docker docker = new Docker();
		docker.loop();

		// get_ps_a keeps every row, including the exited cache, while get_ps keeps only running
		// rows.
		assertEquals(Arrays.asList("a1b2c3d4e5f6", "0f9e8d7c6b5a"), docker.get_ps_a("CONTAINER ID"));
		assertEquals(Arrays.asList("web", "cache"), docker.get_ps_a("NAME"));
		assertEquals(Arrays.asList("a1b2c3d4e5f6"), docker.get_ps("CONTAINER ID"));
		assertEquals(Arrays.asList("web"), docker.get_ps("NAME"));
		assertEquals(Arrays.asList("all_container,containerID=a1b2c3d4e5f6 con_name=\"web\"",
				"all_container,containerID=0f9e8d7c6b5a con_name=\"cache\"",
				"running_Container,containerID=a1b2c3d4e5f6 con_name=\"web\""), lines);
		// If no write was made, the loop checks nothing; the equality assertion on lines above is
		// what guarantees writes happened.
		for (String query : queries) {
			assertTrue(query, query.contains("bucket=easythem%2Fautogen"));
		}
	}

	@Test
	public void getResourceWritesOneMonitorPointPerRunningContainer() throws IOException {
		// Only WEB and DB may produce points: CACHE has exited, and STARTING shows "--" in place
		// of numbers.
		containers(WEB, CACHE, STARTING, DB);
		SearchResource resource = new SearchResource();
		resource.setResource();
		resource.getResource();

		assertEquals(Arrays.asList(WEB_MONITOR, DB_MONITOR), lines);
	}

	@Test
	public void setFileAppendsOneLineProtocolLinePerCall() throws IOException {
		// data.txt is relative to the working directory. It is deleted first so the two appends
		// start from an empty file.
		Path data = Paths.get("data.txt");
		Files.deleteIfExists(data);
		containers(WEB);
		SearchResource resource = new SearchResource();
		resource.setResource();
		resource.setFile(0);
		resource.setFile(0);

		List<String> written = Files.readAllLines(data);
		Files.delete(data);
		assertEquals(2, written.size());
		// The trailing \d+ matches the timestamp. Values here print in the float's short form
		// (1990.656), not widened to a double.
		assertTrue(written.get(0), written.get(0).matches("resource,containerID=a1b2c3d4e5f6,con_name=web cpu_per=0.5,"
				+ "mem_usage_MiB=10.5,limit_MiB=1990.656,mem_per=0.53,net_I_kB=1.2,net_O_kB=0.648,Block_I_MB=4.1,Block_O_MB=0.0,pids=3 \\d+"));
	}

	@Test
	public void stoppedContainerDropsOutOfTheNextPass() throws IOException {
		containers(WEB, DB);
		Docker docker = new Docker();
		SearchResource resource = new SearchResource();
		docker.loop();
		resource.setResource();

		containers(WEB, "b2c3d4e5f6a1 postgres db exited");
		docker.loop();
		resource.setResource();
		// Clearing here drops the all_container and running_Container points from both loop calls,
		// so only getResource's points are compared.
		lines.clear();
		resource.getResource();

		assertEquals(Arrays.asList("a1b2c3d4e5f6", "b2c3d4e5f6a1"), docker.get_ps_a("CONTAINER ID"));
		assertEquals(Arrays.asList("a1b2c3d4e5f6"), docker.get_ps("CONTAINER ID"));
		assertEquals(Arrays.asList("web"), resource.keys);
		assertEquals(Arrays.asList(WEB_MONITOR), lines);
	}

	@Test
	public void unparsableStatsRowEndsThePassWithTheRowsBefore() throws IOException {
		containers(WEB);
		SearchResource resource = new SearchResource();
		resource.setResource();

		// The web row is cut off after its memory column. Only the DB row read before it is
		// expected to survive, and the earlier pass's web entry is gone.
		containers(DB, "a1b2c3d4e5f6 nginx web running 0.50% 10.5MiB");
		resource.setResource();
		resource.getResource();

		assertEquals(Arrays.asList("db"), resource.keys);
		assertEquals(Arrays.asList(DB_MONITOR), lines);
	}
}
