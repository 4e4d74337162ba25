package heatmap;

/**
 * Definition for objects that provide location updates of the current device. After
 * being started, a location provider gives location updates to the assigned
 * ILocationProviderCallback.
 */
public interface ILocationProvider {

    /**
     * Starts the location provider.
     *
     * @param callback The ILocationProviderCallback to receive location updates.
     * @return Boolean value depending on whether the provider was successfully started.
     */
    boolean start(ILocationProviderCallback callback);

    /**
     * Stops the location provider.
     */
    void stop();
}
