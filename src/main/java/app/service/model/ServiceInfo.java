/*
 * Holds a service's key, label and URL as public fields.
 */
package app.service.model;

public class ServiceInfo {
    public String serviceKey = null;

    public String serviceLabel = "";

    public String serviceUrl = "";
}
