/*
 * Fieldless event class whose type alone signals receivers.
 */
package cn.lorbevio.locker.event;

public class StopEvent {
}
