/*
 * Lets the UI receive error, success, progress and tariff text from Communicator.
 */
package obvavel;

public interface CommunicatorCallback {
    public void CommDisplayError(String sError);
    public void CommDisplaySuccess(String sOk);
    public void CommDisplayProgress(String sProgress);
    public void CommDisplayTariff(String tarifAside,String tarifBside);
}
