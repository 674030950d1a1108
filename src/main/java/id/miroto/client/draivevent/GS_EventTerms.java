/*
 * Empty class; Event_TicketInfo fills a list with ten instances of it.
 */
package id.miroto.client.draivevent;

public class GS_EventTerms {
}
