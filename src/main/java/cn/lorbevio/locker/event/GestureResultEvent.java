package cn.lorbevio.locker.event;

/**
 * Posted by TransparentActivity when the gesture screen it started reports a verified gesture.
 */
public class GestureResultEvent {
}
