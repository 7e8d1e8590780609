/*
 * Receives device keys: an initial set, then each key added or removed.
 */
package rcp.tcptransport;

import java.util.List;

public interface ICallback {

	public void init(List<String> parameters);

	public void put(String key);

	public void remove(String key);
}
