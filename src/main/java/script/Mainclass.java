package script;

import java.io.IOException;

import script.sub.Docker;
import script.sub.SearchResource;

public class Mainclass {
	public static void main(String[] args) throws IOException {
		Docker process = new Docker();
		SearchResource resource = new SearchResource();
		
		while(true) {
			process.loop();
			// setResource fills the map that getResource reads, so it must come first.
			resource.setResource();
			resource.getResource();
		}
		
	}

}
