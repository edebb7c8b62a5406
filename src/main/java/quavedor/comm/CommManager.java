/*
 * Keeps one process-wide registry of communication sockets keyed by their type string, so each
 * type holds at most one socket, and returns the registered socket of highest priority.
 */
package quavedor.comm;

import java.util.HashMap;

public class CommManager {

	private HashMap<String, CommSocket> mSockets = null;
	private String TYPES[] = {"usb", "bluetooth", "wifi"};


	private static CommManager instance = null;

	private CommManager(){
		mSockets = new HashMap<String, CommSocket>();
	}

	public static CommManager getManager() {
		if (instance == null)
			instance = new CommManager();
		return instance;
	}

	public void addCommSocket(CommSocket commSocket) {
		if (commSocket == null) return;
		mSockets.put(commSocket.getType(), commSocket);
	}

	public void deleteCommSocket(CommSocket commSocket){
		if (commSocket == null) return;
		mSockets.remove(commSocket.getType());
	}

	// find valid socket
	public CommSocket findValidSocket(){
		// Priority follows the TYPES order, so usb beats wifi; null when no listed type is
		// registered.
		for(int i = 0; i < TYPES.length; i++) {
			if (mSockets.containsKey(TYPES[i])) {
				return mSockets.get(TYPES[i]);
			}
		}
		return null;
	}

}
