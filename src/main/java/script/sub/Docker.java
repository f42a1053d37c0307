/*
 * Runs `docker ps -a` and `docker ps`, and keeps each container's ID and name in one of two maps.
 * It then writes one InfluxDB point per container: all containers go to measurement all_container,
 * running ones to running_Container. Both maps hold two parallel lists under the keys "CONTAINER
 * ID" and "NAME", where the same index means the same container. loop() must run a search before
 * its import, because the imports only read whatever the maps hold at that moment.
 */
package script.sub;

import com.influxdb.client.InfluxDBClient;
import com.influxdb.client.InfluxDBClientFactory;
import com.influxdb.client.WriteApi;
import com.influxdb.client.write.Point;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;

public class Docker {
	/**
	 * Filled from `docker ps -a`, so stopped containers are included; ps below holds only running
	 * ones.
	 */
	private HashMap<String, ArrayList<String>> ps_a;
	private HashMap<String, ArrayList<String>> ps;

	/**
	 * Seeds both maps with empty lists so the getters and loop return empty lists, not null,
	 * before the first search runs.
	 */
	public Docker() {
		ArrayList<String> container;
		ArrayList<String> names;
		//ps -a
		ps_a = new HashMap<>();
		container= new ArrayList<String>();
		names= new ArrayList<String>();
		ps_a.put("CONTAINER ID", container);
		ps_a.put("NAME", names);
		//ps
		ps = new HashMap<>();
		container = new ArrayList<String>();
		names = new ArrayList<String>();
		ps.put("CONTAINER ID", container);
		ps.put("NAME", names);
		
		
	}

	public void show_ps_a() {
		System.out.println("<<  docker ps -a  >> \n"+ps_a);		
	}
	public void show_ps() {
		System.out.println("<<  docker ps  >> \n"+ps);		
	}
	public ArrayList<String> get_ps_a(String key){
		return ps_a.get(key);
	}
	public ArrayList<String> get_ps(String key){
		return ps.get(key);
	}

	/**
	 * Each search swaps in fresh lists before the matching loop reads them, so every pass writes
	 * only containers listed in this pass.
	 */
	public void loop() {
		search_ps_a();
		search_ps();
		
		ArrayList<String> container = ps_a.get("CONTAINER ID");
		ArrayList<String> names = ps_a.get("NAME");
		// One point per row: with three containers listed, import_ps_a runs for indices 0, 1 and
		// 2.
		for(int i=0; i < container.size(); i++) {
			import_ps_a(container, names, i);
		}
		
		container = ps.get("CONTAINER ID");
		names = ps.get("NAME");
		for(int i=0; i < container.size(); i++) {
			import_ps(container, names, i);
			}
		
	}
	
	/**
	 * Opens a new client for each single point and closes it after the write; the write API is
	 * closed first by the try block, then the client.
	 */
	private void import_ps_a(ArrayList<String> container, ArrayList<String> names, int index) {
		String database = "easythem";
		String retentionPolicy = "autogen";
		
		InfluxDBClient influxDb_ps = InfluxDBClientFactory.createV1(
				"http://localhost:8086",
				"user01",
				"password".toCharArray(),
				database,
				retentionPolicy);
		
		
		try(WriteApi writeApi = influxDb_ps.getWriteApi()){	
				Point point = Point.measurement("all_container")
											.addTag("containerID", container.get(index))
											.addField("con_name", names.get(index));
				writeApi.writePoint(point);
		}
		influxDb_ps.close();
	}
	
	private void import_ps(ArrayList<String> container, ArrayList<String> names, int index) {
		String database = "easythem";
		String retentionPolicy = "autogen";
		
		InfluxDBClient influxDb_ps = InfluxDBClientFactory.createV1(
				"http://localhost:8086",
				"user01",
				"password".toCharArray(),
				database,
				retentionPolicy);
		
		
		try(WriteApi writeApi = influxDb_ps.getWriteApi()){	
				Point point = Point.measurement("running_Container")
											.addTag("containerID", container.get(index))
											.addField("con_name", names.get(index));
				writeApi.writePoint(point);
		}
		influxDb_ps.close();
	}

	// docker ps -a
	private void search_ps_a() {
		ArrayList<String> id= new ArrayList<String>();
		ArrayList<String> name= new ArrayList<String>();

		try{
			String cmd = "docker ps -a";
			Process p = Runtime.getRuntime().exec(cmd);
			BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream()));

			String s;
			//첫째줄 CONTAINER ID IMAGE        COMMAND  CREATED   STATUS  PORT  NAMES
			s = br.readLine();
			//두번째줄부터 CONTAINER ID IMAGE        COMMAND  CREATED   STATUS  PORT  NAMES
			while ((s = br.readLine()) != null) {
				// Columns are padded with runs of spaces, so a single-space split leaves empty
				// strings in the middle. The ID is still buff[0], and since split drops trailing
				// empty strings, the last element is the NAMES column, e.g. "abc123   nginx ...
				// web" gives abc123 and web.
				String[] buff = s.split(" ");
				id.add(buff[0]);
				name.add(buff[buff.length -1]);
			}
			// Reached only if reading succeeded; an exception earlier leaves the previous pass's
			// lists in place.
			ps_a.put("CONTAINER ID", id);
			ps_a.put("NAME",name);
			p.waitFor();
			p.destroy();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// docker ps
	private void search_ps() {
		ArrayList<String> id= new ArrayList<String>();
		ArrayList<String> name= new ArrayList<String>();

		try{
			String cmd = "docker ps";
			Process p = Runtime.getRuntime().exec(cmd);
			BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream()));

			String s;
			//첫째줄 CONTAINER ID IMAGE        COMMAND  CREATED   STATUS  PORT  NAMES
			s = br.readLine();
			//두번째줄부터 CONTAINER ID IMAGE        COMMAND  CREATED   STATUS  PORT  NAMES
			while ((s = br.readLine()) != null) {
				// Same single-space split as search_ps_a: first element is the ID, last is the
				// name.
				String[] buff = s.split(" ");
				id.add(buff[0]);
				name.add(buff[buff.length -1]);
			}
			// Replacing the lists drops containers that stopped since the last pass.
			ps.put("CONTAINER ID", id);
			ps.put("NAME",name);
			p.waitFor();
			p.destroy();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
