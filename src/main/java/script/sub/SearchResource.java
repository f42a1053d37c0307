package script.sub;

import com.influxdb.client.InfluxDBClient;
import com.influxdb.client.InfluxDBClientFactory;
import com.influxdb.client.WriteApi;
import com.influxdb.client.write.Point;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Holds the latest docker stats figures per container name; keys keeps the names in output order
 * for index lookup.
 */
public class SearchResource {
	private HashMap<String, ArrayList<String>> resource;
	ArrayList<String> keys = new ArrayList<String>();
	
	/**
	 * Call setResource first: resource is null until then, and the indexes here go into keys.
	 */
	public void getResource() {
		for(int i=0; i < resource.size(); i++) {
			importData(i);
		}
	}
	
	public void importData(int index) {
		String database = "easythem";
		String retentionPolicy = "autogen";
		
		InfluxDBClient influxDb_resource = InfluxDBClientFactory.createV1(
				"http://localhost:8086",
				"user01",
				"password".toCharArray(),
				database,
				retentionPolicy);
		
		// The order of curr is fixed by setResource: 0 ID, 1 CPU %, 2 mem usage, 3 limit, 4 mem %,
		// 5 net in, 6 net out, 7 block in, 8 block out, 9 PIDs.
		ArrayList<String> curr = resource.get(keys.get(index));
		
		try(influxDb_resource; WriteApi writeApi = influxDb_resource.getWriteApi()){		
			
				Point point = Point.measurement("monitor")
											.addTag("containerID", curr.get(0))
											.addTag("con_name", keys.get(index))
											.addField("cpu_per", Float.parseFloat(curr.get(1)))
											.addField("mem_usage_MiB", Float.parseFloat(curr.get(2)))
											.addField("limit_MiB", Float.parseFloat(curr.get(3)))
											.addField("mem_per", Float.parseFloat(curr.get(4)))
											.addField("net_I_kB", Float.parseFloat(curr.get(5)))
											.addField("net_O_kB", Float.parseFloat(curr.get(6)))
											.addField("Block_I_MB", Float.parseFloat(curr.get(7)))
											.addField("Block_O_MB", Float.parseFloat(curr.get(8)))
											.addField("pids", Integer.parseInt(curr.get(9)));
				writeApi.writePoint(point);	
		} catch (NumberFormatException e) {
			// docker stats shows -- for a container that is starting or stopping: no point this pass.
			e.printStackTrace();
		}
	}

	//influxDB format
	//<measurement>[,<tag-key>=<tag-value>...] <field-key>=<field-value>[,<field2-key>=<field2-value>...] [unix-nano-timestamp]

	public void setFile(int index) {
		String filePath = "data.txt";
		PrintWriter fileWriter = null;
		
		ArrayList<String> curr = resource.get(keys.get(index));
		
		try {
			// Opens in append mode, so each call adds one line to data.txt.
			fileWriter = new PrintWriter(new FileWriter(filePath, true)); 
			//measurement and tag
			fileWriter.write("resource,"+"containerID="+curr.get(0) +","+"con_name="+keys.get(index) +" ");
			//fields
			fileWriter.write("cpu_per="+Float.parseFloat(curr.get(1)) + "," + "mem_usage_MiB=" + Float.parseFloat(curr.get(2)) + "," + "limit_MiB=" + Float.parseFloat(curr.get(3)) + "," + "mem_per=" + Float.parseFloat(curr.get(4)) + "," + "net_I_kB=" + Float.parseFloat(curr.get(5)));
			fileWriter.write("," + "net_O_kB=" + Float.parseFloat(curr.get(6)) + "," + "Block_I_MB=" + Float.parseFloat(curr.get(7)) + "," + "Block_O_MB=" + Float.parseFloat(curr.get(8)) + "," + "pids=" + Integer.parseInt(curr.get(9)));
			//timestamp
			fileWriter.write(" "+System.currentTimeMillis() * 1000000);
			fileWriter.write("\n");
		}catch(FileNotFoundException e1) {
			e1.printStackTrace();
			return;
		} catch (IOException e2) {
			e2.printStackTrace();
			return;
		} finally {
			if (fileWriter != null) {
				fileWriter.close();
			}
		}
	}
	
	public void setResource() {
		// Rebuilt on each pass so containers that stopped drop out.
		ArrayList<String> key = new ArrayList<String>();
	    resource = new HashMap<>(); 
		//docker stats --no-stream
		//CONTAINER ID   NAME                                                          CPU %     MEM USAGE / LIMIT     MEM %     NET I/O           BLOCK I/O       PIDS
		try{
			String cmd = "docker stats --no-stream";
			Process p = Runtime.getRuntime().exec(cmd);
			BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream()));
			String s;
			//첫째줄 헤더
			s = br.readLine();
			//두번째줄부터 컨테이너별 데이터
			while ((s = br.readLine()) != null) {
			    ArrayList<String> data = new ArrayList<>();
				// Splitting on runs of spaces turns a row like abc123 web 0.50% 10MiB / 1.9GiB
				// 0.53% 1kB / 0B 0B / 0B 3 into 14 tokens; tokens 4, 8 and 11 are the slash
				// separators and are skipped.
				String[] buff = s.split(" +");

				data.add(buff[0]);
				data.add(buff[2].replaceAll("%",""));
				data.add(inUnit(buff[3], "MiB"));
				data.add(inUnit(buff[5], "MiB"));
				data.add(buff[6].replaceAll("%", ""));
				
				data.add(inUnit(buff[7], "kB"));
				data.add(inUnit(buff[9], "kB"));
				data.add(inUnit(buff[10], "MB"));
				data.add(inUnit(buff[12], "MB"));
				data.add(buff[13]);
				
				resource.put(buff[1], data);
				key.add(buff[1]);
			}	
			p.waitFor();
			p.destroy();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// keys names the rows that parsed, as resource holds them; a failure ends the pass with the rows before it.
		keys = key;

	}

	private static final Pattern SIZE = Pattern.compile("([0-9.]+)([kKMGTPE]?i?B)");

	// A docker stats size such as 1.944GiB or 648B in unit (MiB, kB or MB); anything else, such as --, stays as it is.
	private static String inUnit(String size, String unit) {
		Matcher m = SIZE.matcher(size);
		return m.matches() ? String.valueOf(Double.parseDouble(m.group(1)) * bytes(m.group(2)) / bytes(unit)) : size;
	}

	// B, kB, MB, GB... count in 1000s; KiB, MiB, GiB... in 1024s.
	private static double bytes(String unit) {
		return Math.pow(unit.contains("i") ? 1024 : 1000, "BKMGTPE".indexOf(Character.toUpperCase(unit.charAt(0))));
	}
}
