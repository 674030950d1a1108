/*
 * Empty class with no fields or methods.
 */
package id.miroto.client.draivevent;

public class GS_EventInfo {
}
