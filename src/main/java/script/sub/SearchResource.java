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
		
		try(WriteApi writeApi = influxDb_resource.getWriteApi()){		
			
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
		}
		influxDb_resource.close();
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
			fileWriter.write(" "+System.currentTimeMillis());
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
		resource = null;  
		ArrayList<String> key = new ArrayList<String>();
	    resource = new HashMap<>(); 
		//docker stats --no-stream
		//CONTAINER ID   NAME                                                          CPU %     MEM USAGE / LIMIT     MEM %     NET I/O           BLOCK I/O       PIDS
		try{
			String cmd = "docker stats --no-stream";
			Process p = java.lang.Runtime.getRuntime().exec(cmd);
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
				String nfloatRegex ="([^[0-9]+[.][0-9]+])";
				resource.put(buff[1], new ArrayList<>());			
				key.add(buff[1]);

				data.add(buff[0]);
				data.add(buff[2].replaceAll("%",""));
				data.add(buff[3].replaceAll(nfloatRegex,""));
				data.add(buff[5].replaceAll(nfloatRegex, ""));
				data.add(buff[6].replaceAll("%", ""));
				
				data.add(buff[7].replaceAll(nfloatRegex,""));
				data.add(buff[9].replaceAll(nfloatRegex,""));
				data.add(buff[10].replaceAll(nfloatRegex,""));
				data.add(buff[12].replaceAll(nfloatRegex,""));
				data.add(buff[13]);
				
				resource.put(buff[1], data);
				data =null;			
			}	
			// keys is replaced only after every row parses; a failure leaves the previous keys.
			keys = key;		
			p.waitFor();
			p.destroy();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
}
