/*
 * Endlessly alternates between recording Docker container lists and recording per-container
 * resource stats into InfluxDB, with no pause between passes.
 */
package script;

import java.io.IOException;

import script.sub.Docker;
import script.sub.SearchResource;

public class Mainclass {
	public static void main(String[] args) throws IOException {
		Docker docker = new Docker();
		SearchResource resource = new SearchResource();
		
		while(true) {
			docker.loop();
			resource.setResource();
			resource.getResource();
		}
		
	}

}
