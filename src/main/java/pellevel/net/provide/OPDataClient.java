/*
 * Callback a data provider invokes on each client when values change.
 */
package pellevel.net.provide;

public interface OPDataClient {
	void dataChanged();
}
