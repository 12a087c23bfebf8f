package am.progr.schmailzl.Blackjack;

import java.io.InputStreamReader;
import java.net.URLConnection;
import java.net.URL;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

//Asks the BukkitDev ServerMods API for the newest file of a project.
public class Update {

	public boolean noFiles = true; //True, if there is no file or the API couldn't be reached.
	public String versionName; //For example "Blackjack v1.3".
	public String versionLink; //The download URL of that file.

	public Update(int projectID, String apiKey) {
		try {
			//The system property blackjack.updateHost points the check at another server.
			URL url = new URL(System.getProperty("blackjack.updateHost", "https://api.curseforge.com") + "/servermods/files?projectIds=" + projectID);
			URLConnection conn = url.openConnection();
			// Both timeouts keep an unreachable host from holding up the caller for long.
			conn.setConnectTimeout(5000);
			conn.setReadTimeout(5000);
			conn.addRequestProperty("X-API-Key", apiKey);
			JSONArray files = (JSONArray) JSONValue.parse(new InputStreamReader(conn.getInputStream(), "UTF-8"));
			// The last file in the reply is taken as the newest one.
			if (files.size() > 0) {
				JSONObject latest = (JSONObject) files.get(files.size() - 1);
				versionName = (String) latest.get("name");
				// A file without downloadUrl leaves versionLink null.
				versionLink = (String) latest.get("downloadUrl");
				noFiles = false;
			}
		}
		catch (Exception e) {
			// Any failure, such as a timeout, a reply that is not an array or no reply, leaves the
			// "no file" state.
			noFiles = true;
		}
	}
}
